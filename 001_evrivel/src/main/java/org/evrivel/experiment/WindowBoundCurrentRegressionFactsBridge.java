/*
 * Turns an attributable regression signal plus a current window authority into the authoritative
 * facts and evidence facts used downstream. derive checks the regression against the expected key,
 * reads the authority supplier twice and requires equal results. It then requires a
 * CURRENT_COMPLETE or CURRENT_PARTIAL status, AO_OWNED ownership, the same partition and non-blank
 * identities for each dimension. The authority's dimension states are mapped onto correctness,
 * safety and health verdicts, and each derived authority id is a hash over the policy version and
 * its inputs. Unfit caller input gives BLOCKED, missing or unusable authority gives INSUFFICIENT,
 * and differing reads give STALE.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

/**
 * Derives regression facts from the exact current window authority, recaptured twice.
 * The bridge fails closed on staleness or missing authority.
 */
public final class WindowBoundCurrentRegressionFactsBridge {
    /**
     * Prefix of every hash made here; altering it changes all identities carried by READY results.
     */
    public static final String POLICY_VERSION = "window-bound-current-regression-facts-v1";

    public enum Status {
        READY,
        INSUFFICIENT,
        STALE,
        BLOCKED
    }

    public record Result(
            Status status,
            RuntimeRegressionEvidenceEnvelope.AuthoritativeFacts authoritativeFacts,
            RuntimeRegressionSurveillanceEvidenceAdapter.EvidenceFacts evidenceFacts,
            String currentAuthorityIdentity,
            String identity,
            String detail) {
        /**
         * Keeps READY and the derived fields in step: READY needs both fact objects plus non-blank
         * authority and result identities, while any other status must lack at least one of them.
         * For example, READY with identity "" throws, and so does STALE with everything set. A
         * null detail becomes empty.
         */
        public Result {
            if (status == null) {
                throw new IllegalArgumentException("status required");
            }
            detail = detail == null ? "" : detail;
            final boolean ready = status == Status.READY;
            if (ready != (authoritativeFacts != null && evidenceFacts != null
                    && currentAuthorityIdentity != null && !currentAuthorityIdentity.isBlank()
                    && identity != null && !identity.isBlank())) {
                throw new IllegalArgumentException("READY alone carries derived current facts");
            }
        }
    }

    public Result derive(
            final RealTimeOptimizationBenchmarkLongitudinal.Key expectedKey,
            final RealTimeOptimizationBenchmarkRegressionSignal.Result regression,
            final Supplier<WindowBoundCurrentOutcomeAuthority.Result> currentSource) {
        // Only an attributable REGRESSION_SIGNAL keyed exactly to expectedKey can proceed;
        // anything else, including any null input, is BLOCKED.
        if (expectedKey == null || regression == null || currentSource == null
                || regression.key() == null || !expectedKey.equals(regression.key())
                || regression.signal()
                != RealTimeOptimizationBenchmarkRegressionSignal.Signal.REGRESSION_SIGNAL
                || !regression.attributable()) {
            return blocked("exact attributable regression and current source required");
        }
        WindowBoundCurrentOutcomeAuthority.Result first;
        WindowBoundCurrentOutcomeAuthority.Result fresh;
        // Both reads happen before any check, so a supplier that throws on either read gives
        // INSUFFICIENT.
        try {
            first = currentSource.get();
            fresh = currentSource.get();
        } catch (final Throwable unavailable) {
            return insufficient("current window authority recapture unavailable");
        }
        if (first == null || fresh == null) {
            return insufficient("current window authority unavailable");
        }
        // Relies on the authority result's equals: any difference between the two reads is STALE,
        // even when both reads would pass the later checks.
        if (!first.equals(fresh)) {
            return stale("current window authority changed during recapture");
        }
        if ((fresh.status() != WindowBoundCurrentOutcomeAuthority.Status.CURRENT_COMPLETE
                && fresh.status() != WindowBoundCurrentOutcomeAuthority.Status.CURRENT_PARTIAL)
                || fresh.key() == null
                || fresh.ownership() != WindowBoundCurrentOutcomeAuthority.Ownership.AO_OWNED) {
            return insufficient("current AO-owned window authority required");
        }
        // Runs after the status check, so an authority that is both unusable and from another
        // partition reports INSUFFICIENT, not BLOCKED.
        if (!samePartition(expectedKey, fresh.key())) {
            return blocked("current window authority belongs to another regression partition");
        }
        // Each of the four dimension identities and the overall authority identity is copied into
        // the derived facts, so every one must be non-blank.
        if (blank(fresh.correctnessAuthorityIdentity())
                || blank(fresh.safetyAuthorityIdentity())
                || blank(fresh.rollbackAuthorityIdentity())
                || blank(fresh.recoveryAuthorityIdentity())
                || blank(fresh.authorityIdentity())) {
            return insufficient("all current dimension authority identities required");
        }
        // PASS and FAIL map directly for correctness and safety, and HEALTHY and UNHEALTHY for
        // rollback and recovery. Any other state, including null, becomes NOT_VERIFIED or UNKNOWN
        // instead of failing.
        final SemanticVerdict correctness = correctness(fresh.correctness());
        final SafetyVerdict safety = safety(fresh.safety());
        final TrustedStrategySurveillanceFacts.Health rollback = health(fresh.rollback());
        final TrustedStrategySurveillanceFacts.Health recovery = health(fresh.recovery());
        // The facts carry expectedKey, which samePartition has just shown agrees with the window
        // key on the partition fields.
        final RuntimeRegressionEvidenceEnvelope.AuthoritativeFacts authoritative =
                new RuntimeRegressionEvidenceEnvelope.AuthoritativeFacts(
                        expectedKey,
                        correctness,
                        fresh.correctnessAuthorityIdentity(),
                        safety,
                        fresh.safetyAuthorityIdentity(),
                        rollback,
                        fresh.rollbackAuthorityIdentity(),
                        recovery,
                        fresh.recoveryAuthorityIdentity());
        // Signal and causal ids hash the same inputs under different kind tags, so the two always
        // differ; freshness hashes the window identity instead of the regression identity.
        final String signalAuthority = id("signal", regression.identity(), fresh.authorityIdentity());
        final String causalAuthority = id("causal", regression.identity(), fresh.authorityIdentity());
        final String freshnessAuthority = id("freshness", fresh.key().windowIdentity(), fresh.authorityIdentity());
        // The signal is fixed to REGRESSED and both Boolean fields to TRUE; the gate at the top of
        // derive admits only an attributable REGRESSION_SIGNAL.
        final RuntimeRegressionSurveillanceEvidenceAdapter.EvidenceFacts evidence =
                new RuntimeRegressionSurveillanceEvidenceAdapter.EvidenceFacts(
                        expectedKey,
                        TrustedStrategySurveillanceFacts.Signal.REGRESSED,
                        signalAuthority,
                        Boolean.TRUE,
                        causalAuthority,
                        Boolean.TRUE,
                        freshnessAuthority);
        // The result identity covers every input and derived value, so a change in any verdict or
        // authority id yields a different identity.
        final String identity = "sha256:" + ContractValues.sha256(
                POLICY_VERSION + "|" + expectedKey + "|" + regression.identity() + "|"
                        + fresh.authorityIdentity() + "|" + correctness + "|" + safety
                        + "|" + rollback + "|" + recovery + "|" + signalAuthority
                        + "|" + causalAuthority + "|" + freshnessAuthority);
        return new Result(Status.READY, authoritative, evidence,
                fresh.authorityIdentity(), identity,
                "current window authority derived regression facts without caller-fed policy claims");
    }

    /**
     * Compares candidate, strategy, context, runtime side and activity only; the window identity
     * is not part of the partition.
     */
    private static boolean samePartition(
            final RealTimeOptimizationBenchmarkLongitudinal.Key key,
            final WindowBoundCurrentOutcomeAuthority.CaptureKey current) {
        return key.candidateId().equals(current.candidateId())
                && key.strategyIdentity().equals(current.strategyIdentity())
                && key.canonicalContext().equals(current.context())
                && key.runtimeSide().equals(current.runtimeSide())
                && key.activity() == current.activity();
    }

    private static SemanticVerdict correctness(
            final WindowBoundCurrentOutcomeAuthority.State state) {
        if (state == WindowBoundCurrentOutcomeAuthority.State.PASS) return SemanticVerdict.PASS;
        if (state == WindowBoundCurrentOutcomeAuthority.State.FAIL) return SemanticVerdict.FAIL;
        return SemanticVerdict.NOT_VERIFIED;
    }

    private static SafetyVerdict safety(
            final WindowBoundCurrentOutcomeAuthority.State state) {
        if (state == WindowBoundCurrentOutcomeAuthority.State.PASS) return SafetyVerdict.SAFE;
        if (state == WindowBoundCurrentOutcomeAuthority.State.FAIL) return SafetyVerdict.UNSAFE;
        return SafetyVerdict.UNKNOWN;
    }

    private static TrustedStrategySurveillanceFacts.Health health(
            final WindowBoundCurrentOutcomeAuthority.State state) {
        if (state == WindowBoundCurrentOutcomeAuthority.State.HEALTHY)
            return TrustedStrategySurveillanceFacts.Health.VERIFIED;
        if (state == WindowBoundCurrentOutcomeAuthority.State.UNHEALTHY)
            return TrustedStrategySurveillanceFacts.Health.FAILED;
        return TrustedStrategySurveillanceFacts.Health.UNKNOWN;
    }

    /**
     * Shared helper for the three authority ids: the policy, kind and two inputs are joined with
     * "|" and hashed.
     */
    private static String id(final String kind, final String left, final String right) {
        return "sha256:" + ContractValues.sha256(POLICY_VERSION + "|" + kind + "|" + left + "|" + right);
    }

    /**
     * Null and whitespace-only values count as missing alike.
     */
    private static boolean blank(final String value) {
        return value == null || value.isBlank();
    }

    /**
     * The non-READY factories pass null facts and empty identities, which satisfies the Result
     * constructor's rule for any status other than READY.
     */
    private static Result insufficient(final String detail) {
        return new Result(Status.INSUFFICIENT, null, null, "", "", detail);
    }

    private static Result stale(final String detail) {
        return new Result(Status.STALE, null, null, "", "", detail);
    }

    private static Result blocked(final String detail) {
        return new Result(Status.BLOCKED, null, null, "", "", detail);
    }
}
