/*
 * Commits a previewed promotion decision, but only after checking that the same decision has not
 * already been stored. An incomplete preview returns INSUFFICIENT, and missing or non-ELIGIBLE
 * inputs return BLOCKED. Otherwise the coordinator's commit capability is fetched and its event
 * store is read strictly for an event with the preview's decision id. If no such event exists,
 * current decision capabilities are resolved, an AVAILABLE lifecycle is required, and the handoff
 * commits to that event store. The coordinator's decision inputs are marked dirty only after a
 * fresh commit.
 */
package org.evrivel.experiment;

import java.io.IOException;

/** Commits a previewed promotion request through the productive commit capability and invalidates decision inputs on commit. */
public final class ReservationReplayPromotionProductiveCommitBridge {
  /** Overall commit outcome by value. */
  public enum Status {
    COMMITTED,
    ALREADY_COMMITTED,
    BLOCKED,
    INSUFFICIENT
  }

  /** Committed proof, explicit one-shot invocation counts, and every forbidden effect by value. */
  public record Result(
      Status status,
      GeneratedPromotionRequestProductiveCommitHandoff.Result commit,
      int decisionCapabilityCalls,
      int commitCapabilityCalls,
      int commitCalls,
      int invalidationCalls,
      boolean dispositionWrite,
      boolean lifecycleWrite,
      boolean trust,
      boolean promotion,
      boolean surveillance,
      boolean execution,
      String detail) {}

  /**
   * Resolves current decision capabilities anew on each commit call; it is only consulted when no
   * retained event matches the decision.
   */
  private final GeneratedCandidateCurrentDecisionCapabilityBridge decisions;
  private final GeneratedPromotionRequestProductiveCommitHandoff handoff;

  public ReservationReplayPromotionProductiveCommitBridge() {
    decisions = new GeneratedCandidateCurrentDecisionCapabilityBridge();
    handoff = new GeneratedPromotionRequestProductiveCommitHandoff();
  }

  /** Requests the commit capability only after exact inputs; an already-committed decision returns before any commit. */
  public Result commit(
      ReservationReplayPromotionRequestPreviewBridge.Result preview,
      ReservationReplayPromotionEligibilityFactsBridge.Result eligibility,
      ReservationReplayAvailableModernReevaluationBridge.Result reevaluation,
      GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
      GeneratedCandidateRegistration registration,
      ExperimentCoordinator coordinator,
      CanonicalModernExecutorWiring wiring,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
    // Checked before the other inputs, so an incomplete preview reports INSUFFICIENT rather than
    // BLOCKED, with every call count at zero.
    if (preview == null || preview.status()
        == ReservationReplayPromotionRequestPreviewBridge.Status.INSUFFICIENT) return result(
        Status.INSUFFICIENT, null, 0, 0, 0, 0, "complete promotion preview required");
    if (preview.status() != ReservationReplayPromotionRequestPreviewBridge.Status.PREVIEW_READY
        || preview.preview() == null || eligibility == null || eligibility.status()
        != ReservationReplayPromotionEligibilityFactsBridge.Status.ELIGIBLE
        || eligibility.eligibility() == null || reevaluation == null || reevaluation.reevaluation() == null
        || coordinator == null) return result(Status.BLOCKED, null, 0, 0, 0, 0,
            "exact current promotion inputs required");
    // From here on, every result reports commitCapabilityCalls as 1, including the BLOCKED result
    // when the capability is unavailable.
    var capabilityResult = coordinator.productivePromotionCommitCapability();
    if (capabilityResult.status()
        != ExperimentCoordinator.ProductivePromotionCommitCapabilityStatus.COMMIT_CAPABILITY_AVAILABLE
        || capabilityResult.capability() == null) return result(Status.BLOCKED, null, 0, 1, 0, 0,
            capabilityResult.detail());
    var capability = capabilityResult.capability();
    try {
      // Strict inspection may throw IOException; it and any RuntimeException from the search
      // become BLOCKED below.
      var strict = capability.eventStore().inspectStrict();
      // Takes the first stored event whose id equals the previewed decision id, so the id alone
      // decides whether a prior commit exists.
      var retained = strict.events().stream()
          .filter(event -> event.eventId().equals(preview.preview().decisionPreview().decisionId())).findFirst()
          .orElse(null);
      if (retained != null) {
        // A matching id bound to a different decision blocks, rather than being treated as the
        // same commit.
        if (!preview.preview().decisionPreview().equals(retained.modernDecision()))
          return result(Status.BLOCKED, null, 0, 1, 0, 0, "promotion decision identity is bound to different authority");
        // The same decision is already retained: report it without committing again.
        var replay = new GeneratedPromotionRequestProductiveCommitHandoff.Result(
            GeneratedPromotionRequestProductiveCommitHandoff.Status.ALREADY_COMMITTED,
            preview.preview().logicalIdentity(),
            registration.candidate().candidateId().value(),
            "EXPERIMENTAL",
            strict.events().size(),
            false, false, false, false, false,
            "same decision already committed");
        // Because the replay status is ALREADY_COMMITTED rather than COMMITTED, result() leaves
        // both write flags false. No decision capability or commit call is counted.
        return result(Status.ALREADY_COMMITTED, replay, 0, 1, 0, 0, replay.detail());
      }
    } catch (IOException | RuntimeException failure) {
      // A null exception message is concatenated as the text "null".
      return result(Status.BLOCKED, null, 0, 1, 0, 0, "productive disposition authority unavailable: " + failure.getMessage());
    }
    // Only reached when no retained event matched, so this is the first point where
    // decisionCapabilityCalls becomes 1.
    var decisionResult = decisions.resolve(
        knowledge,
        registration,
        coordinator,
        wiring,
        captured,
        current);
    if (decisionResult.status()
        != GeneratedCandidateCurrentDecisionCapabilityBridge.Status.DECISION_CAPABILITIES_AVAILABLE
        || decisionResult.bundle() == null) return result(Status.BLOCKED, null, 1, 1, 0, 0, decisionResult.detail());
    var bundle = decisionResult.bundle();
    // Looks up the lifecycle by the candidate id string; a missing entry blocks the same way a
    // non-AVAILABLE disposition does.
    var lifecycle = bundle.coherent().lifecycle().candidates().get(registration.candidate().candidateId().value());
    if (lifecycle == null || lifecycle.effectiveDisposition()
        != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE) return result(
            Status.BLOCKED, null, 1, 1, 0, 0, "exact current AVAILABLE lifecycle required");
    var committed = handoff.commit(
        preview.preview(),
        eligibility.eligibility(),
        reevaluation.reevaluation(),
        registration,
        bundle.registry(),
        bundle.catalog(),
        bundle.wiring().executors(),
        bundle.coherent(),
        bundle.current(),
        bundle.recapture(),
        capability.eventStore(),
        capability.commitEpochMs());
    // NO_OP, BLOCKED and FAILED_CLOSED all collapse to BLOCKED; the handoff's detail is what tells
    // them apart.
    Status status = switch (committed.status()) {
      case COMMITTED -> Status.COMMITTED;
      case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
      case NO_OP, BLOCKED, FAILED_CLOSED -> Status.BLOCKED;
    };
    int invalidations = 0;
    // Only a fresh COMMITTED invalidates. ALREADY_COMMITTED from the handoff leaves
    // invalidationCalls at 0.
    if (committed.status() == GeneratedPromotionRequestProductiveCommitHandoff.Status.COMMITTED) {
      coordinator.markDecisionInputsDirty("promotion-available-to-experimental");
      invalidations = 1;
    }
    return result(status, committed, 1, 1, 1, invalidations, committed.detail());
  }

  private static Result result(
      Status status, GeneratedPromotionRequestProductiveCommitHandoff.Result commit,
      int decisions, int commitCapabilities, int commits, int invalidations, String detail) {
    // Both disposition and lifecycle write flags track a COMMITTED handoff; trust, promotion,
    // surveillance and execution are reported false on every path.
    boolean write = commit != null
        && commit.status() == GeneratedPromotionRequestProductiveCommitHandoff.Status.COMMITTED;
    return new Result(status, commit, decisions, commitCapabilities, commits, invalidations,
        write, write, false, false, false, false, detail);
  }
}
