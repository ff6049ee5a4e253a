/*
 * Decides whether an existing experiment boundary can take an already computed restart-required
 * scheduling result, and returns a Result whose only varying parts are decision, reason and
 * handoff identity. evaluate blocks on missing inputs, then re-runs the scheduling policy on the
 * facts and checks that every current value still matches, and only then maps the scheduling
 * decision onto the matching capability flag.
 */
package org.evrivel.experiment;

/** Fail-closed bridge from restart-required scheduling to an existing experiment boundary. */
public final class RestartBoundaryExistingExperimentPipelinePreflight {
  public enum Decision { READY_FOR_EXISTING_LIVE_BOUNDARY, READY_PENDING_WORLD_RELOAD_BOUNDARY, READY_PENDING_PROCESS_RESTART_BOUNDARY, BLOCK }
  public enum Reason { EXACT_EXISTING_BOUNDARY, RESTART_BOUNDARY_HANDOFF_UNREPRESENTABLE, STALE_OR_DRIFT, UNSUPPORTED_SCHEDULING }

  public record ExistingCapabilities(boolean liveBoundary, boolean worldReloadPendingState, boolean processRestartPendingState,
      String experimentTargetIdentity) {}

  /**
   * out sets all nine boolean flags false on every path, so a Result reports a decision and
   * records no action.
   */
  public record Result(Decision decision, Reason reason, String handoffIdentity, boolean reservationAttempted,
      boolean armAttempted, boolean restartRequested, boolean worldReloadRequested, boolean applyAttempted, boolean lifecycleWriteAttempted,
      boolean executionTriggered, boolean p2cAttempted, boolean permanentApplied) {}

  public Result evaluate(RestartRequiredExperimentSchedulingFacts facts,
      RestartRequiredExperimentSchedulingPolicy.Result scheduling, String currentSchedulingIdentity,
      String currentCandidate, String currentSpec, String currentFingerprint, String currentBinding,
      CandidateLifecycleSnapshot.CandidateDisposition currentLifecycle,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain currentSide, String currentContext,
      ExistingCapabilities capabilities) {
    // A null scheduling still reaches out, which hashes it as an empty scheduling identity, while
    // null facts hash as "missing".
    if (facts == null || scheduling == null || capabilities == null) return out(null, scheduling, Decision.BLOCK, Reason.STALE_OR_DRIFT);
    RestartRequiredCandidateFacts c = facts.classificationFacts();
    // Recomputing the scheduling from the facts catches a passed result that no longer matches
    // them. Any single mismatch, including the facts' existing experiment target against the
    // capabilities' target, gives STALE_OR_DRIFT before the decision is read.
    if (!new RestartRequiredExperimentSchedulingPolicy().evaluate(facts).equals(scheduling)
        || !scheduling.schedulingIdentity().equals(currentSchedulingIdentity) || !c.candidateId().value().equals(currentCandidate)
        || !facts.currentSpecIdentity().equals(currentSpec) || !facts.currentFingerprint().equals(currentFingerprint)
        || !facts.currentBindingTarget().equals(currentBinding) || facts.currentLifecycle() != currentLifecycle
        || facts.currentSide() != currentSide || !facts.currentContext().equals(currentContext)
        || !facts.existingExperimentTarget().equals(capabilities.experimentTargetIdentity())) return out(facts, scheduling, Decision.BLOCK, Reason.STALE_OR_DRIFT);
    // Each ready decision needs its own capability flag. For example,
    // READY_FOR_WORLD_RELOAD_SCHEDULE with worldReloadPendingState false gives BLOCK with
    // RESTART_BOUNDARY_HANDOFF_UNREPRESENTABLE, and any other scheduling decision gives
    // UNSUPPORTED_SCHEDULING.
    return switch (scheduling.decision()) {
      case READY_FOR_LIVE_EXPERIMENT -> capabilities.liveBoundary()
          ? out(facts, scheduling, Decision.READY_FOR_EXISTING_LIVE_BOUNDARY, Reason.EXACT_EXISTING_BOUNDARY)
          : out(facts, scheduling, Decision.BLOCK, Reason.RESTART_BOUNDARY_HANDOFF_UNREPRESENTABLE);
      case READY_FOR_WORLD_RELOAD_SCHEDULE -> capabilities.worldReloadPendingState()
          ? out(facts, scheduling, Decision.READY_PENDING_WORLD_RELOAD_BOUNDARY, Reason.EXACT_EXISTING_BOUNDARY)
          : out(facts, scheduling, Decision.BLOCK, Reason.RESTART_BOUNDARY_HANDOFF_UNREPRESENTABLE);
      case READY_FOR_PROCESS_RESTART_SCHEDULE -> capabilities.processRestartPendingState()
          ? out(facts, scheduling, Decision.READY_PENDING_PROCESS_RESTART_BOUNDARY, Reason.EXACT_EXISTING_BOUNDARY)
          : out(facts, scheduling, Decision.BLOCK, Reason.RESTART_BOUNDARY_HANDOFF_UNREPRESENTABLE);
      default -> out(facts, scheduling, Decision.BLOCK, Reason.UNSUPPORTED_SCHEDULING);
    };
  }
  private static Result out(RestartRequiredExperimentSchedulingFacts f, RestartRequiredExperimentSchedulingPolicy.Result s, Decision d, Reason r) {
    // The handoff id hashes a fixed label with the facts identity, the scheduling identity, the
    // decision and the reason, so the same inputs and outcome give the same id and a changed
    // decision or reason changes it.
    String id = "sha256:" + ContractValues.sha256("ao-restart-boundary-existing-experiment-pipeline-bridge-v1|" + (f==null?"missing":f.identity()) + "|" + (s==null?"":s.schedulingIdentity()) + "|" + d + "|" + r);
    return new Result(d, r, id, false,false,false,false,false,false,false,false,false);
  }
}
