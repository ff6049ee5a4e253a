/*
 * Runs at most one modern decision reevaluation for a candidate whose AVAILABLE lifecycle commit
 * has been made. It first requires a commit result of AVAILABLE_COMMITTED or ALREADY_COMMITTED
 * with materialized data. It then resolves current decision capabilities, and only when they are
 * available with a bundle does it pass the bundle's registry, catalog, executors, snapshots and
 * recapture to the reevaluator. The reevaluator's status is mapped one to one into this bridge's
 * status. The Result records how many times each collaborator was called and reports every write
 * and activation flag as false.
 */
package org.evrivel.experiment;

public final class ReservationReplayAvailableModernReevaluationBridge {
    public enum Status { ELIGIBLE, NOT_ELIGIBLE, INSUFFICIENT, BLOCKED }
    /**
     * capabilityCalls and reevaluationCalls are each 0 or 1. They show how far evaluate() got
     * before stopping, and out() fixes all six boolean flags to false.
     */
    public record Result(Status status,
                         GeneratedCandidateCurrentDecisionCapabilityBridge.Status capabilityStatus,
                         GeneratedAvailableLifecycleModernDecisionReevaluationBridge.Result reevaluation,
                         int capabilityCalls, int reevaluationCalls,
                         boolean lifecycleWrite, boolean dispositionWrite, boolean trust,
                         boolean promotion, boolean surveillance, boolean execution,
                         String detail) {}

    /**
     * Both collaborators are created once per bridge instance and reused on every evaluate() call.
     */
    private final GeneratedCandidateCurrentDecisionCapabilityBridge capabilities =
            new GeneratedCandidateCurrentDecisionCapabilityBridge();
    private final GeneratedAvailableLifecycleModernDecisionReevaluationBridge reevaluator =
            new GeneratedAvailableLifecycleModernDecisionReevaluationBridge();

    public Result evaluate(GeneratedInitialAvailableLifecycleCommitBridge.Result available,
                           GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
                           GeneratedCandidateRegistration currentRegistration,
                           ExperimentCoordinator coordinator,
                           CanonicalModernExecutorWiring executors,
                           GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial,
                           GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
        // Without transfer hints, the reevaluator receives null for them.
        return evaluate(available, knowledge, currentRegistration, coordinator, executors, initial,
                current, null);
    }

    public Result evaluate(GeneratedInitialAvailableLifecycleCommitBridge.Result available,
                           GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
                           GeneratedCandidateRegistration currentRegistration,
                           ExperimentCoordinator coordinator,
                           CanonicalModernExecutorWiring executors,
                           GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial,
                           GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
                           FederatedKnowledgePriorityHints.Result transferHints) {
        // An already-committed result is accepted as well as a fresh commit, so repeating the call
        // after a commit still reaches reevaluation. No collaborator has been called yet, so both
        // counts are 0.
        if (available == null || available.materialized() == null
                || (available.status() != GeneratedInitialAvailableLifecycleCommitBridge.Status
                .AVAILABLE_COMMITTED
                && available.status() != GeneratedInitialAvailableLifecycleCommitBridge.Status
                .ALREADY_COMMITTED)) {
            return out(Status.BLOCKED, null, null, 0, 0, "AVAILABLE commit result required");
        }

        var capability = capabilities.resolve(knowledge, currentRegistration, coordinator,
                executors, initial, current);
        // The capability bridge was called once. If it reports anything other than available, or
        // gives no bundle, the result is blocked with its status and detail, and the reevaluator
        // is never called.
        if (capability.status() != GeneratedCandidateCurrentDecisionCapabilityBridge.Status
                .DECISION_CAPABILITIES_AVAILABLE || capability.bundle() == null) {
            return out(Status.BLOCKED, capability.status(), null, 1, 0, capability.detail());
        }
        var bundle = capability.bundle();
        // Every decision input comes from the bundle and none from the raw captures. The
        // knowledge, registration and materialized data come straight from this call's arguments.
        var reevaluation = reevaluator.evaluate(available.materialized(), knowledge,
                currentRegistration, bundle.registry(), bundle.catalog(),
                bundle.wiring().executors(), bundle.coherent(), bundle.current(),
                bundle.recapture(), transferHints);
        // The switch covers all four reevaluation statuses with no default, so adding a constant
        // to that enum stops this code from compiling until it is mapped.
        Status status = switch (reevaluation.status()) {
            case ELIGIBLE -> Status.ELIGIBLE;
            case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
            case INSUFFICIENT -> Status.INSUFFICIENT;
            case BLOCKED -> Status.BLOCKED;
        };
        // When the reevaluator returns BLOCKED, the result is BLOCKED but still carries the
        // reevaluation, with both counts at 1.
        return out(status, capability.status(), reevaluation, 1, 1,
                "AVAILABLE modern reevaluation completed once");
    }

    private static Result out(Status status,
            GeneratedCandidateCurrentDecisionCapabilityBridge.Status capabilityStatus,
            GeneratedAvailableLifecycleModernDecisionReevaluationBridge.Result reevaluation,
            int capabilityCalls, int reevaluationCalls, String detail) {
        return new Result(status, capabilityStatus, reevaluation, capabilityCalls,
                reevaluationCalls, false, false, false, false, false, false, detail);
    }
}
