/*
 * Builds a non-committing promotion request preview and binds it to the coordinator's preview
 * clock. NOT_ELIGIBLE and INSUFFICIENT eligibility pass straight through without any calls.
 * Missing inputs block. Then decision capabilities are resolved, the candidate's lifecycle must be
 * AVAILABLE, and the clock is read. Its timestamp and the capability bundle go to the previewer.
 * The result's call counts show how far this sequence got, and every effect flag is false.
 */
package org.evrivel.experiment;

/** Reserves one current promotion clock capability only after exact eligibility and AVAILABLE lifecycle validate. */
public final class ReservationReplayPromotionRequestPreviewBridge {
  /** Overall non-authority preview outcome by value. */
  public enum Status {
    PREVIEW_READY,
    NOT_ELIGIBLE,
    INSUFFICIENT,
    BLOCKED
  }

  /** Optional retained preview, exact clock proof, explicit call counts, and false effects by value. */
  public record Result(
      Status status,
      GeneratedEligiblePromotionRequestPreviewBridge.Result preview,
      long capturedAtEpochMs,
      int capabilityCalls,
      int clockCalls,
      int previewCalls,
      boolean productiveCommit,
      boolean lifecycleWrite,
      boolean dispositionWrite,
      boolean trust,
      boolean promotion,
      boolean surveillance,
      boolean execution,
      String detail) {}

  /**
   * Resolves the registry, catalog, executors and snapshots that the previewer needs; it is
   * consulted once per call that passes the input checks.
   */
  private final GeneratedCandidateCurrentDecisionCapabilityBridge capabilities;
  private final GeneratedEligiblePromotionRequestPreviewBridge previewer;

  public ReservationReplayPromotionRequestPreviewBridge() {
    capabilities = new GeneratedCandidateCurrentDecisionCapabilityBridge();
    previewer = new GeneratedEligiblePromotionRequestPreviewBridge();
  }

  /** Previews an eligible promotion request after resolving decision capabilities and an AVAILABLE lifecycle. */
  public Result preview(
      ReservationReplayPromotionEligibilityFactsBridge.Result eligibility,
      ReservationReplayAvailableModernReevaluationBridge.Result reevaluation,
      GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
      GeneratedCandidateRegistration registration,
      ExperimentCoordinator coordinator,
      CanonicalModernExecutorWiring wiring,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
    // A null eligibility blocks before its status is mapped. The order below keeps NOT_ELIGIBLE
    // and INSUFFICIENT distinct from BLOCKED.
    if (eligibility == null) return result(Status.BLOCKED, null, 0, 0, 0, 0, "eligibility result required");
    if (eligibility.status() == ReservationReplayPromotionEligibilityFactsBridge.Status.NOT_ELIGIBLE)
      return result(Status.NOT_ELIGIBLE, null, 0, 0, 0, 0, "NOT_ELIGIBLE creates no preview");
    if (eligibility.status() == ReservationReplayPromotionEligibilityFactsBridge.Status.INSUFFICIENT)
      return result(Status.INSUFFICIENT, null, 0, 0, 0, 0, "INSUFFICIENT creates no preview");
    if (eligibility.status() != ReservationReplayPromotionEligibilityFactsBridge.Status.ELIGIBLE
        || eligibility.eligibility() == null || reevaluation == null || reevaluation.reevaluation() == null
        || coordinator == null) return result(Status.BLOCKED, null, 0, 0, 0, 0,
            "exact ELIGIBLE facts and reevaluation required");
    var decisionResult = capabilities.resolve(
        knowledge,
        registration,
        coordinator,
        wiring,
        captured,
        current);
    // From here, capabilityCalls is 1 in every returned result.
    if (decisionResult.status()
        != GeneratedCandidateCurrentDecisionCapabilityBridge.Status.DECISION_CAPABILITIES_AVAILABLE
        || decisionResult.bundle() == null) return result(Status.BLOCKED, null, 0, 1, 0, 0, decisionResult.detail());
    var bundle = decisionResult.bundle();
    var lifecycle = bundle.coherent().lifecycle().candidates().get(registration.candidate().candidateId().value());
    if (lifecycle == null || lifecycle.effectiveDisposition()
        != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE) return result(
            Status.BLOCKED, null, 0, 1, 0, 0, "exact current AVAILABLE lifecycle required");
    // The clock is read only after the lifecycle check, so a non-AVAILABLE candidate consumes no
    // clock call.
    var clockResult = coordinator.promotionPreviewClock();
    // An unavailable clock still counts one clock call, and capturedAt stays 0.
    if (clockResult.status()
        != ExperimentCoordinator.PromotionPreviewClockStatus.PREVIEW_CLOCK_AVAILABLE
        || clockResult.clock() == null) return result(Status.BLOCKED, null, 0, 1, 1, 0,
            "promotion preview clock unavailable");
    // The same instant is passed to the previewer and returned as capturedAtEpochMs, so callers
    // can see which time the preview was bound to.
    long capturedAt = clockResult.clock().capturedAtEpochMs();
    var preview = previewer.preview(
        eligibility.eligibility(),
        reevaluation.reevaluation(),
        registration,
        bundle.registry(),
        bundle.catalog(),
        bundle.wiring().executors(),
        bundle.coherent(),
        bundle.current(),
        bundle.recapture(),
        capturedAt);
    // Any previewer status other than PREVIEW_READY is reported as BLOCKED; the previewer's own
    // result and detail are kept for diagnosis.
    Status status = preview.status() == GeneratedEligiblePromotionRequestPreviewBridge.Status.PREVIEW_READY
        ? Status.PREVIEW_READY
        : Status.BLOCKED;
    return result(status, preview, capturedAt, 1, 1, 1, preview.detail());
  }

  /**
   * Early returns pass 0 for capturedAt. All seven effect flags are fixed at false.
   */
  private static Result result(
      Status status, GeneratedEligiblePromotionRequestPreviewBridge.Result preview,
      long capturedAt, int capabilities, int clocks, int previews, String detail) {
    return new Result(status, preview, capturedAt, capabilities, clocks, previews,
        false, false, false, false, false, false, false, detail);
  }
}
