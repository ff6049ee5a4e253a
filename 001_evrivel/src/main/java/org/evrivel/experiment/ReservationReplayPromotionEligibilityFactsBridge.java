/*
 * Checks that a replay reevaluation found the candidate currently AVAILABLE, then refreshes
 * decision capabilities once and evaluates promotion eligibility once. The chain has three gates:
 * reevaluation, capability refresh, and an exact lifecycle entry for the candidate. Failing any
 * gate returns `BLOCKED` with the number of calls made so far. Both collaborators are created per
 * instance and reused on every call.
 */
package org.evrivel.experiment;

/** Refreshes current decision capabilities and evaluates promotion facts exactly once. */
public final class ReservationReplayPromotionEligibilityFactsBridge {

    public enum Status { ELIGIBLE, NOT_ELIGIBLE, INSUFFICIENT, BLOCKED }

    /**
     * The call counts show how far evaluation got: (0,0) for a reevaluation failure, (1,0) after
     * the capability gates, and (1,1) once eligibility ran. Every boolean flag is always false.
     */
    public record Result(Status status,
                         GeneratedAvailablePromotionEligibilityFactsBridge.Result eligibility,
                         int capabilityCalls, int eligibilityCalls, boolean preview,
                         boolean lifecycleWrite, boolean dispositionWrite,
                         boolean evidenceWrite, boolean trust, boolean promotion,
                         boolean surveillance, boolean execution, String detail) { }

    /**
     * Created once with the bridge and reused by every `evaluate` call. `evaluate` is not
     * synchronized.
     */
    private final GeneratedCandidateCurrentDecisionCapabilityBridge capabilities =
            new GeneratedCandidateCurrentDecisionCapabilityBridge();
    private final GeneratedAvailablePromotionEligibilityFactsBridge evaluator =
            new GeneratedAvailablePromotionEligibilityFactsBridge();

    public Result evaluate(
            ReservationReplayAvailableModernReevaluationBridge.Result reevaluation,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
            GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator,
            CanonicalModernExecutorWiring wiring,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
        // The reevaluation must be non-blocked and present, must report the lifecycle as
        // available, and must carry no absent-lifecycle reason. Otherwise no collaborator is
        // called.
        if (reevaluation == null || reevaluation.status()
                == ReservationReplayAvailableModernReevaluationBridge.Status.BLOCKED
                || reevaluation.reevaluation() == null
                || !reevaluation.reevaluation().lifecycleAvailable()
                || reevaluation.reevaluation().lifecycleAbsentReason()) {
            return out(Status.BLOCKED, null, 0, 0, "current AVAILABLE reevaluation required");
        }
        GeneratedCandidateCurrentDecisionCapabilityBridge.Result refreshed =
                capabilities.resolve(knowledge, registration, coordinator, wiring, captured, current);
        // Both the available status and a non-null bundle are needed, because every later step
        // reads from the bundle.
        if (refreshed.status() != GeneratedCandidateCurrentDecisionCapabilityBridge.Status.DECISION_CAPABILITIES_AVAILABLE
                || refreshed.bundle() == null) {
            return out(Status.BLOCKED, null, 1, 0, refreshed.detail());
        }
        GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle b = refreshed.bundle();
        // The candidate's entry is looked up by id in the coherent lifecycle snapshot. An entry is
        // required, and its effective disposition must be AVAILABLE, not just the reevaluation
        // flag.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry coherentCandidateEntry =
                b.coherent().lifecycle().candidates().get(registration.candidate().candidateId().value());
        if (coherentCandidateEntry == null
                || coherentCandidateEntry.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE) {
            return out(Status.BLOCKED, null, 1, 0,
                    "exact current AVAILABLE lifecycle required");
        }
        // All evaluator inputs besides the reevaluation and registration come from the refreshed
        // bundle, so eligibility sees the same capability state that passed the gates.
        GeneratedAvailablePromotionEligibilityFactsBridge.Result eligibility =
                evaluator.evaluate(reevaluation.reevaluation(), registration, b.registry(), b.catalog(),
                        b.wiring().executors(), b.coherent(), b.current(), b.recapture());
        // The mapping is one-to-one with the evaluator's status, and the result is returned with
        // counts (1,1).
        Status mapped = switch (eligibility.status()) {
            case ELIGIBLE -> Status.ELIGIBLE;
            case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
            case INSUFFICIENT -> Status.INSUFFICIENT;
            case BLOCKED -> Status.BLOCKED;
        };
        return out(mapped, eligibility, 1, 1,
                "current promotion eligibility facts evaluated once");
    }

    private static Result out(Status status,
            GeneratedAvailablePromotionEligibilityFactsBridge.Result eligibility,
            int capabilityCalls, int eligibilityCalls, String detail) {
        // The detail is passed through unchanged. Unlike the two other bridges, this one does not
        // replace a null detail.
        return new Result(status, eligibility, capabilityCalls, eligibilityCalls, false, false,
                false, false, false, false, false, false, detail);
    }
}
