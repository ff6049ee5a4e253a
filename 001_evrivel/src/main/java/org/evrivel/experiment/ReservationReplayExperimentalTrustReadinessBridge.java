/*
 * Checks whether a candidate whose EXPERIMENTAL promotion was committed is ready for trust. It
 * requires a successful commit, resolves current decision capabilities, confirms the candidate's
 * current lifecycle is EXPERIMENTAL, and builds canonical decision evidence. It then hands all of
 * these to the readiness bridge and maps that verdict onto its own status. The three call counters
 * record how far the sequence got, and every write, trust and execution flag is reported false.
 */
package org.evrivel.experiment;

/** Evaluates trust readiness for a replay-committed EXPERIMENTAL candidate. */
public final class ReservationReplayExperimentalTrustReadinessBridge {
    public enum Status { READY, INSUFFICIENT, NOT_ELIGIBLE, BLOCKED }
    public record Result(Status status, GeneratedExperimentalTrustReadinessBridge.Result readiness, ModernDecisionEvidence evidence, long coherentGeneration, int capabilityCalls, int evidenceCalls, int readinessCalls, boolean lifecycleWrite, boolean dispositionWrite, boolean evidenceWrite, boolean trust, boolean trustPreview, boolean surveillance, boolean execution, String detail) {}
    private final GeneratedCandidateCurrentDecisionCapabilityBridge capabilities = new GeneratedCandidateCurrentDecisionCapabilityBridge();
    private final GeneratedExperimentalTrustReadinessBridge readiness = new GeneratedExperimentalTrustReadinessBridge();
    public Result evaluate(ReservationReplayPromotionProductiveCommitBridge.Result promotion, GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge, GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator, CanonicalModernExecutorWiring wiring, GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured, GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
        // Both COMMITTED and ALREADY_COMMITTED are accepted, so a replayed commit is evaluated the
        // same way as a new one; nothing has been called yet, so all counters are 0.
        if (promotion == null || (promotion.status() != ReservationReplayPromotionProductiveCommitBridge.Status.COMMITTED && promotion.status() != ReservationReplayPromotionProductiveCommitBridge.Status.ALREADY_COMMITTED) || promotion.commit() == null) return out(Status.BLOCKED, null, null, 0, 0, 0, 0, "successful EXPERIMENTAL commit required");
        var resolved = capabilities.resolve(knowledge, registration, coordinator, wiring, captured, current);
        // The capability bundle supplies the coherent snapshot, registry, selector and recapture
        // used in every later step, so without it the evaluation stops with capabilityCalls 1 and
        // the resolver's detail.
        if (resolved.status() != GeneratedCandidateCurrentDecisionCapabilityBridge.Status.DECISION_CAPABILITIES_AVAILABLE || resolved.bundle() == null) return out(Status.BLOCKED, null, null, 0, 1, 0, 0, resolved.detail());
        var bundle = resolved.bundle();
        // The candidate is found by its ID value in the coherent lifecycle snapshot; the effective
        // disposition, not the committed one, must still be EXPERIMENTAL.
        var entry = bundle.coherent().lifecycle().candidates().get(registration.candidate().candidateId().value());
        if (entry == null || entry.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL) return out(Status.BLOCKED, null, null, bundle.coherent().generationId(), 1, 0, 0, "exact current EXPERIMENTAL lifecycle required");
        ModernDecisionEvidence evidence;
        // A failure while building evidence is reported with its message and counted as one
        // evidence call; the readiness bridge is not reached.
        try { evidence = new ModernDecisionEvidenceFactory(bundle.wiring().selector()).create(bundle.coherent(), bundle.current(), registration.candidate().candidateId()).evidence(); } catch (RuntimeException failure) { return out(Status.BLOCKED, null, null, bundle.coherent().generationId(), 1, 1, 0, "canonical evidence unavailable: " + failure.getMessage()); }
        var value = readiness.evaluate(promotion.commit(), registration, bundle.registry(), bundle.coherent(), bundle.current(), bundle.recapture(), evidence);
        // ELIGIBLE is renamed READY and the other verdicts pass through; the readiness detail
        // becomes this result's detail.
        return out(switch (value.status()) { case ELIGIBLE -> Status.READY; case INSUFFICIENT -> Status.INSUFFICIENT; case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE; case BLOCKED -> Status.BLOCKED; }, value, evidence, bundle.coherent().generationId(), 1, 1, 1, value.detail());
    }
    private static Result out(Status status, GeneratedExperimentalTrustReadinessBridge.Result readiness, ModernDecisionEvidence evidence, long generation, int capabilityCalls, int evidenceCalls, int readinessCalls, String detail) { return new Result(status, readiness, evidence, generation, capabilityCalls, evidenceCalls, readinessCalls, false, false, false, false, false, false, false, detail); }
}
