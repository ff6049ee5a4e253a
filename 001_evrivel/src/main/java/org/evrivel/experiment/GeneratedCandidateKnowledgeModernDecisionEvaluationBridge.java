/*
 * Runs one modern decision evaluation for a refreshed generated candidate. Capabilities are
 * resolved first. Only when they are available and bundled does it try to read optional federated
 * priority hints from the journal store's parent directory, and then it calls the input bridge
 * exactly once. A capability failure returns without evaluating and records zero calls. The result
 * wraps the inner decision and reports the call count plus write and execution flags copied from
 * that decision.
 */
package org.evrivel.experiment;

/** Binds one fresh refresh result to current facts and delegates one pure modern evaluation. */
public final class GeneratedCandidateKnowledgeModernDecisionEvaluationBridge {
    public enum Status { EVALUATED, CAPABILITIES_UNAVAILABLE, BLOCKED }
    public record Result(Status status, GeneratedCandidateCurrentDecisionCapabilityBridge.Status capabilityStatus,
                         GeneratedCandidateModernDecisionInputBridge.Result decision, int evaluationCalls,
                         boolean knowledgeRefresh, boolean lifecycleWrite, boolean dispositionWrite,
                         boolean trustWrite, boolean promotion, boolean execution, String detail) {}

    private final GeneratedCandidateCurrentDecisionCapabilityBridge capabilities = new GeneratedCandidateCurrentDecisionCapabilityBridge();
    private final GeneratedCandidateModernDecisionInputBridge evaluator = new GeneratedCandidateModernDecisionInputBridge();

    public Result evaluate(GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
                           GeneratedCandidateRegistration registration,
                           ExperimentCoordinator coordinator,
                           CanonicalModernExecutorWiring wiring,
                           GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
                           GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
        var resolved = capabilities.resolve(knowledge, registration, coordinator, wiring, captured, current);
        // Both conditions are needed: an available status with a null bundle still counts as
        // unavailable, so b below is never null.
        if (resolved.status() != GeneratedCandidateCurrentDecisionCapabilityBridge.Status.DECISION_CAPABILITIES_AVAILABLE
                || resolved.bundle() == null) {
            return new Result(Status.CAPABILITIES_UNAVAILABLE, resolved.status(), null, 0, false, false, false,
                    false, false, false, resolved.detail());
        }
        GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle b = resolved.bundle();
        // Hints are optional. A missing store, a store path with no parent directory, a transfer
        // that is not HINTS_READY or a runtime exception all leave them null, and evaluation
        // proceeds without them.
        FederatedKnowledgePriorityHints.Result externalHints = null;
        try {
            ExperimentJournalStore store = coordinator.journalStore();
            if (store != null && store.path().getParent() != null) {
                DurableImportedKnowledgeSource source = DurableImportedKnowledgeSource.fromAoStateRoot(store.path().getParent());
                FederatedKnowledgeRuntimeTransferBridge.Result transfer = new FederatedKnowledgeRuntimeTransferBridge()
                        .capture(source, b.coherent(), b.current(), registration.candidate().candidateId().value());
                if (transfer.status() == FederatedKnowledgeRuntimeTransferBridge.Status.HINTS_READY) {
                    externalHints = transfer.hints();
                }
            }
        } catch (RuntimeException ignored) {
            externalHints = null;
        }
        var decision = evaluator.evaluate(knowledge, registration, b.registry(), b.catalog(), b.wiring().executors(),
                b.coherent(), b.current(), b.recapture(), externalHints);
        // Only a BLOCKED inner status maps to BLOCKED; ELIGIBLE, NOT_ELIGIBLE and INSUFFICIENT all
        // become EVALUATED. knowledgeRefresh and dispositionWrite are fixed false, while
        // lifecycleWrite, trustWrite, promotion and execution come from the decision, whose
        // builder out() sets them all false.
        return new Result(decision.status() == GeneratedCandidateModernDecisionInputBridge.Status.BLOCKED
                ? Status.BLOCKED : Status.EVALUATED, resolved.status(), decision, 1, false,
                decision.lifecycleWrite(), false, decision.trusted(), decision.promotionCommitted(),
                decision.executed(), "modern decision evaluated once");
    }
}
