/*
 * Produces SAFETY telemetry for one fixed capture key from the current runtime bundle and the
 * experiment guard snapshot. captureCurrent reads both and requires exact to confirm that the
 * bundle, its recapture, its registry entry and the guard agree with the key. It then hashes a
 * canonical record of the key plus generation, guard session, continuity and safety values.
 * capture takes two such captures and publishes a verified level only when their identities match,
 * the context is continuous and the guard's verdict is known. A foreign key gives UNAVAILABLE;
 * failed, unstable or undecided captures give NOT_VERIFIED.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

/**
 * Publishes safety state only when the guard snapshot and the current runtime bundle, captured
 * twice, still match the bound observation window.
 */
public final class WindowBoundCurrentSafetyProofProvider
        implements
        WindowBoundCurrentObservationTelemetryProducer.Provider {
    public static final String POLICY_VERSION = "window-bound-current-safety-proof-v1";

    /**
     * The only key this provider answers for; any other key receives UNAVAILABLE.
     */
    private final WindowBoundCurrentOutcomeAuthority.CaptureKey boundKey;
    /**
     * Read afresh on each capture, like the guard source, so the two captures in one call may see
     * different runtime states.
     */
    private final Supplier<GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle> current;
    private final DeterministicExperimentSources.ExperimentGuardSource guards;

    public WindowBoundCurrentSafetyProofProvider(
            final WindowBoundCurrentOutcomeAuthority.CaptureKey boundKey,
            final Supplier<GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle> current,
            final DeterministicExperimentSources.ExperimentGuardSource guards) {
        if (boundKey == null || current == null || guards == null) {
            throw new IllegalArgumentException(
                    "exact window, current runtime and guard source required");
        }
        this.boundKey = boundKey;
        this.current = current;
        this.guards = guards;
    }

    @Override
    public WindowBoundCurrentObservationTelemetryProducer.Telemetry capture(
            final WindowBoundCurrentOutcomeAuthority.CaptureKey key) {
        // A null key returns null through unavailable, which has no key to report against.
        if (key == null || !boundKey.equals(key)) {
            return unavailable(key);
        }
        // Two captures: if, for example, the coherent generation id moves between them, the
        // canonical strings differ, so do the hashes, and the result is NOT_VERIFIED.
        final Capture first = captureCurrent(key);
        final Capture fresh = captureCurrent(key);
        if (first == null || fresh == null || !first.identity.equals(fresh.identity)) {
            return notVerified(key);
        }
        // Continuity and verdict are read from the second capture; because both enter the hashed
        // identity, the first capture agreed on them.
        if (!fresh.guard.contextContinuous()) {
            return notVerified(key);
        }
        final SafetyVerdict verdict = fresh.guard.safety();
        // UNKNOWN means the guard has no verdict, so it is reported as NOT_VERIFIED rather than
        // negative.
        if (verdict == SafetyVerdict.UNKNOWN) {
            return notVerified(key);
        }
        // SAFE gives POSITIVE_VERIFIED with the positive flag true; any other known verdict, such
        // as UNSAFE, gives NEGATIVE_VERIFIED with the flag false.
        final WindowBoundCurrentObservationTelemetryProducer.Level level =
                verdict == SafetyVerdict.SAFE
                        ? WindowBoundCurrentObservationTelemetryProducer.Level.POSITIVE_VERIFIED
                        : WindowBoundCurrentObservationTelemetryProducer.Level.NEGATIVE_VERIFIED;
        final boolean positive = verdict == SafetyVerdict.SAFE;
        // Evidence rehashes the policy and key around the capture identity, so it changes whenever
        // the canonical record does.
        final String evidence = "sha256:" + ContractValues.sha256(
                POLICY_VERSION + "|" + key + "|" + fresh.identity);
        return WindowBoundCurrentObservationTelemetryProducer.Telemetry.create(
                WindowBoundCurrentObservationTelemetryProducer.Dimension.SAFETY,
                key,
                level,
                evidence,
                positive);
    }

    private Capture captureCurrent(
            final WindowBoundCurrentOutcomeAuthority.CaptureKey key) {
        try {
            final GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle =
                    current.get();
            final DeterministicExperimentSources.GuardSnapshot guard = guards.snapshot();
            // exact runs before hashing, so a mismatched bundle or guard produces no identity at
            // all.
            if (!exact(key, bundle, guard)) {
                return null;
            }
            // Labelled fields are appended in a fixed order that is part of the hash input, so
            // reordering or adding a field changes every identity; the initial capacity is only a
            // sizing hint.
            final StringBuilder canonical = new StringBuilder(1_536);
            ContractValues.appendCanonical(canonical, "policy", POLICY_VERSION);
            ContractValues.appendCanonical(canonical, "window", key.windowIdentity());
            ContractValues.appendCanonical(canonical, "provenance", key.provenanceIdentity());
            ContractValues.appendCanonical(canonical, "candidate", key.candidateId());
            ContractValues.appendCanonical(canonical, "registration", key.registrationIdentity());
            ContractValues.appendCanonical(canonical, "strategy", key.strategyIdentity());
            ContractValues.appendCanonical(canonical, "context", key.context());
            ContractValues.appendCanonical(canonical, "side", key.runtimeSide());
            ContractValues.appendCanonical(canonical, "source", key.sourceIdentity());
            ContractValues.appendCanonical(canonical, "scope", key.scopeIdentity());
            ContractValues.appendCanonical(canonical, "session", Long.toString(key.sessionId()));
            ContractValues.appendCanonical(canonical, "reload", Long.toString(key.reloadEpoch()));
            ContractValues.appendCanonical(canonical, "runtime", key.runtimeIdentity());
            // The generation and guard fields make the identity follow live runtime state, not
            // just the key.
            ContractValues.appendCanonical(canonical, "coherentGeneration",
                    Long.toString(bundle.coherent().generationId()));
            ContractValues.appendCanonical(canonical, "guardSession",
                    Long.toString(guard.serverSessionId()));
            ContractValues.appendCanonical(canonical, "contextContinuous",
                    Boolean.toString(guard.contextContinuous()));
            ContractValues.appendCanonical(canonical, "safety", guard.safety().name());
            final String identity = "sha256:" + ContractValues.sha256(canonical.toString());
            return new Capture(bundle, guard, identity);
        } catch (final Throwable unavailable) {
            return null;
        }
    }

    private static boolean exact(
            final WindowBoundCurrentOutcomeAuthority.CaptureKey key,
            final GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle,
            final DeterministicExperimentSources.GuardSnapshot guard) {
        // The bundle must be coherent, ready and not stale, and its current environment, recapture
        // and registry must all be present.
        if (bundle == null || guard == null || bundle.coherent() == null
                || !bundle.coherent().ready() || bundle.coherent().stale()
                || bundle.current() == null || bundle.current().environment() == null
                || bundle.recapture() == null || bundle.registry() == null) {
            return false;
        }
        final GeneratedCandidateRegistration registration =
                bundle.registry().registrations().get(key.candidateId());
        // Only registrations with schema version 2 are accepted; a candidate missing from the
        // registry fails as well.
        if (registration == null || registration.schemaVersion() != 2) {
            return false;
        }
        final CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side;
        // The key's runtime side string must parse to a RuntimeSideDomain so it can be compared
        // with the recapture's side; a parse failure means no match.
        try {
            side = CorrectiveChildPromotionReviewFacts.RuntimeSideDomain
                    .from(key.runtimeSide());
        } catch (final RuntimeException invalid) {
            return false;
        }
        // Every source must agree with the key. The bundle must match on session, both of its
        // reload epochs, runtime and context. The recapture must match on candidate, registration,
        // context, side and source. The registration must match on candidate, registration,
        // strategy, context, side and adapter source, and the guard on session. Window, provenance
        // and scope identities are not compared here and only enter the hash.
        return bundle.serverSessionId() == key.sessionId()
                && bundle.reloadEpoch() == key.reloadEpoch()
                && bundle.runtimeIdentity().equals(key.runtimeIdentity())
                && bundle.current().canonicalIdentity().equals(key.context())
                && bundle.current().environment().reloadEpoch() == key.reloadEpoch()
                && bundle.current().environment().side().equals(key.runtimeSide())
                && bundle.recapture().candidateId().equals(key.candidateId())
                && bundle.recapture().registrationIdentity().equals(key.registrationIdentity())
                && bundle.recapture().context().equals(key.context())
                && bundle.recapture().side() == side
                && bundle.recapture().sourceIdentity().equals(key.sourceIdentity())
                && registration.candidate().candidateId().value().equals(key.candidateId())
                && registration.registrationIdentity().equals(key.registrationIdentity())
                && registration.strategySpec().identity().value()
                .equals(key.strategyIdentity())
                && registration.canonicalRuntimeContext().equals(key.context())
                && registration.runtimeSide().equals(key.runtimeSide())
                && registration.adapterSourceIdentity().equals(key.sourceIdentity())
                && guard.serverSessionId() == key.sessionId();
    }

    /**
     * Result for unstable, discontinuous or undecided captures: empty evidence and positive false.
     */
    private static WindowBoundCurrentObservationTelemetryProducer.Telemetry notVerified(
            final WindowBoundCurrentOutcomeAuthority.CaptureKey key) {
        return key == null ? null : WindowBoundCurrentObservationTelemetryProducer.Telemetry.create(
                WindowBoundCurrentObservationTelemetryProducer.Dimension.SAFETY,
                key,
                WindowBoundCurrentObservationTelemetryProducer.Level.NOT_VERIFIED,
                "",
                false);
    }

    /**
     * Used only when the requested key is not the bound key.
     */
    private static WindowBoundCurrentObservationTelemetryProducer.Telemetry unavailable(
            final WindowBoundCurrentOutcomeAuthority.CaptureKey key) {
        return key == null ? null : WindowBoundCurrentObservationTelemetryProducer.Telemetry.create(
                WindowBoundCurrentObservationTelemetryProducer.Dimension.SAFETY,
                key,
                WindowBoundCurrentObservationTelemetryProducer.Level.UNAVAILABLE,
                "",
                false);
    }

    /**
     * Keeps the guard snapshot next to its identity, so capture reads continuity and verdict from
     * the same capture that was hashed.
     */
    private record Capture(
            GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle,
            DeterministicExperimentSources.GuardSnapshot guard,
            String identity) {
    }
}
