/*
 * Checks that a trust-commit handoff and the exact commit result describe the same trusted child
 * and scope, then runs surveillance and regression response preflights and maps the outcome to a
 * status. Any request flag for revocation, quarantine, execution, p2c or permanent apply gives
 * FORBIDDEN before anything else is looked at. Control stops with BLOCKED or NO_ACTION when
 * surveillance says so or when response facts cannot be captured. Otherwise the response decision
 * picks the status. Results hash an identity from the request, the event, the facts, and the
 * assessment and response identities, and report which evaluations ran.
 */
package org.evrivel.experiment;

import java.util.Objects;

/** Immutable, analysis-only bridge from exact trust commit to surveillance response. */
public final class CorrectiveReentryTrustedSurveillanceLoopBridge {
    public enum Status {
        HEALTHY, CONTINUE_SURVEILLANCE, NEEDS_MORE_EVIDENCE, SCOPE_REVOCATION_GATE,
        QUARANTINE_GATE, BLOCKED, NO_ACTION, FORBIDDEN
    }

    /** Response facts supplied explicitly by the caller. */
    public record ResponseState(String currentEvidenceIdentity, String expectedEvidenceIdentity,
            boolean runtimeSideExact, boolean correctnessFailure, boolean safetyFailure,
            boolean rollbackRecoveryUnsafe, boolean crossScopeHarm,
            boolean compatibilityCorruption, boolean foreignEvidence,
            boolean partialRevocationRepresentable, String unaffectedScope) {}

    public record Inputs(
            CorrectiveReentryProductiveTrustCommitBridge.Result handoff,
            CorrectiveChildTrustCommitBoundary.Result exactCommit,
            TrustedStrategySurveillanceFacts surveillanceFacts,
            ResponseState responseState,
            String lineageIdentity, String currentLineageIdentity,
            boolean revocationCommitRequested, boolean quarantineCommitRequested,
            boolean executionRequested, boolean p2cRequested,
            boolean permanentApplyRequested) {
        /**
         * The handoff, commit, surveillance facts and response state are required; the lineage
         * strings are not checked here.
         */
        public Inputs {
            Objects.requireNonNull(handoff);
            Objects.requireNonNull(exactCommit);
            Objects.requireNonNull(surveillanceFacts);
            Objects.requireNonNull(responseState);
        }
    }

    public record Result(Status status, String bridgeIdentity,
            TrustedStrategySurveillancePolicy.Result surveillance,
            TrustedStrategyRegressionResponsePolicy.Result response,
            boolean surveillanceEvaluated, boolean responseEvaluated,
            boolean lifecycleWriteAttempted, boolean revocationAttempted,
            boolean quarantineAttempted, boolean parentReleased,
            boolean evidenceInherited, boolean executionTriggered,
            boolean p2cAttempted, boolean permanentApplied) {}

    /**
     * Forbidden requests are rejected even when the commit would not match, so FORBIDDEN takes
     * precedence over BLOCKED.
     */
    public Result evaluate(Inputs in) {
        if (in.revocationCommitRequested() || in.quarantineCommitRequested()
                || in.executionRequested() || in.p2cRequested()
                || in.permanentApplyRequested()) {
            return out(Status.FORBIDDEN, in, null, null);
        }
        var handoff = in.handoff();
        var exact = in.exactCommit();
        var fact = in.surveillanceFacts();
        // Because && binds tighter than ||, the three status comparisons form one term: only
        // COMMITTED, ALREADY_COMMITTED or RECONCILED pass. The commit event identity must equal
        // the request identity, the event hash must be non-blank, and the runtime side is compared
        // by enum name.
        if (!handoff.trustedGranted()
                || handoff.status()
                == CorrectiveReentryProductiveTrustCommitBridge.Status.BLOCKED
                || exact.status() != CorrectiveChildTrustCommitBoundary.Status.COMMITTED
                && exact.status()
                != CorrectiveChildTrustCommitBoundary.Status.ALREADY_COMMITTED
                && exact.status()
                != CorrectiveChildTrustCommitBoundary.Status.RECONCILED
                || !exact.trustedGranted()
                || !"TRUSTED".equals(exact.materializedDisposition())
                || !handoff.trustRequestIdentity().equals(exact.request())
                || !handoff.child().equals(exact.child())
                || !handoff.scopeIdentity().equals(exact.scopeIdentity())
                || !handoff.materializedScopeIdentity()
                .equals(exact.materializedScopeIdentity())
                || !exact.child().equals(fact.candidateId().value())
                || !exact.scopeIdentity().equals(fact.trustedScope().identity())
                || !exact.runtimeSide().equals(fact.trustedScope().runtimeSide().name())
                || !exact.eventIdentity().equals(exact.request())
                || exact.eventHash().isBlank()
                || fact.disposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                || !in.lineageIdentity().equals(in.currentLineageIdentity())) {
            return out(Status.BLOCKED, in, null, null);
        }
        // BLOCKED and NO_ACTION from surveillance stop here with no response result; every other
        // decision goes on to capture response facts.
        var surveillanceResult = new TrustedStrategySurveillancePreflight()
                .evaluate(fact);
        if (surveillanceResult.decision()
                == TrustedStrategySurveillancePolicy.Decision.BLOCKED) {
            return out(Status.BLOCKED, in, surveillanceResult, null);
        }
        if (surveillanceResult.decision()
                == TrustedStrategySurveillancePolicy.Decision.NO_ACTION) {
            return out(Status.NO_ACTION, in, surveillanceResult, null);
        }
        var rs = in.responseState();
        TrustedStrategyRegressionResponseFacts responseFacts;
        try {
            responseFacts = TrustedStrategyRegressionResponseFacts.capture(fact,
                    surveillanceResult, surveillanceResult.assessmentIdentity(),
                    rs.currentEvidenceIdentity(), rs.expectedEvidenceIdentity(),
                    rs.runtimeSideExact(), rs.correctnessFailure(), rs.safetyFailure(),
                    rs.rollbackRecoveryUnsafe(), rs.crossScopeHarm(),
                    rs.compatibilityCorruption(), rs.foreignEvidence(),
                    rs.partialRevocationRepresentable(), rs.unaffectedScope());
        } catch (RuntimeException invalid) {
            // The surveillance result is kept, so surveillanceEvaluated is true while
            // responseEvaluated is false.
            return out(Status.BLOCKED, in, surveillanceResult, null);
        }
        var response = new TrustedStrategyRegressionResponsePreflight().evaluate(responseFacts);
        // This switch expression has no default, so a new constant in the response decision enum
        // will not compile until it is mapped. NEEDS_MORE_EVIDENCE becomes CONTINUE_SURVEILLANCE
        // only when surveillance itself asked to continue.
        var status = switch (response.decision()) {
            case RETAIN_TRUST -> Status.HEALTHY;
            case NEEDS_MORE_EVIDENCE -> surveillanceResult.decision()
                    == TrustedStrategySurveillancePolicy.Decision.CONTINUE_SURVEILLANCE
                    ? Status.CONTINUE_SURVEILLANCE : Status.NEEDS_MORE_EVIDENCE;
            case ELIGIBLE_FOR_SCOPE_TRUST_REVOCATION_GATE -> Status.SCOPE_REVOCATION_GATE;
            case ELIGIBLE_FOR_QUARANTINE_GATE -> Status.QUARANTINE_GATE;
            case NO_ACTION -> Status.NO_ACTION;
            case BLOCKED -> Status.BLOCKED;
        };
        return out(status, in, surveillanceResult, response);
    }

    /**
     * A null surveillance or response adds an empty segment and clears its evaluated flag; a
     * FORBIDDEN result, for example, has both segments empty and both flags false.
     */
    private static Result out(Status status, Inputs in,
            TrustedStrategySurveillancePolicy.Result surveillance,
            TrustedStrategyRegressionResponsePolicy.Result response) {
        String id = "sha256:" + ContractValues.sha256(
                "ao-reentry-trusted-surveillance-loop-bridge-v1|"
                        + in.handoff().trustRequestIdentity() + "|"
                        + in.exactCommit().eventIdentity() + "|"
                        + in.surveillanceFacts().identity() + "|"
                        + (surveillance == null ? "" : surveillance.assessmentIdentity())
                        + "|" + (response == null ? "" : response.responseIdentity())
                        + "|" + status);
        return new Result(status, id, surveillance, response,
                surveillance != null, response != null, false, false, false, false,
                false, false, false, false);
    }
}
