/*
 * Re-runs the existing modern decision for a corrective child whose lifecycle has become
 * AVAILABLE, granting no authority. evaluate validates the lifecycle and knowledge results and
 * recovers the child registration through the knowledge result's provenance chain. It then
 * confirms in the coherent lifecycle snapshot that the child is AVAILABLE and its parent
 * QUARANTINED. Only then does it delegate to a
 * GeneratedAvailableLifecycleModernDecisionReevaluationBridge built fresh on each call. Every
 * write, promotion, reservation, arm and apply flag in the Result is false.
 */
package org.evrivel.experiment;

public final class GeneratedCorrectiveChildModernDecisionReevaluationBridge {
  public enum Status { SELECTABLE, EXCLUDED, INSUFFICIENT_INFORMATION, BLOCKED }
  public record Result(Status status, String candidateId, String modernStatus, String reason,
      boolean lifecycleWrite, boolean trustWrite, boolean promotionRequest, boolean promotionCommit,
      boolean reservation, boolean arm, boolean apply, String detail,
      GeneratedAvailableLifecycleModernDecisionReevaluationBridge.Result decision,
      GeneratedCorrectiveChildInitialLifecycleBridge.Result lifecycle,
      GeneratedCorrectiveChildCandidateKnowledgeRefreshBridge.Result knowledge) {}

  public Result evaluate(GeneratedCorrectiveChildInitialLifecycleBridge.Result lifecycle,
      GeneratedCorrectiveChildCandidateKnowledgeRefreshBridge.Result knowledge,
      GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog,
      CandidateExecutorRegistry executors, CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
    // Both AVAILABLE and ALREADY_AVAILABLE lifecycle results pass. The coherent snapshot must
    // report ready because its lifecycle map drives the drift check below.
    if (lifecycle == null || (lifecycle.status()
        != GeneratedCorrectiveChildInitialLifecycleBridge.Status.AVAILABLE
        && lifecycle.status()
            != GeneratedCorrectiveChildInitialLifecycleBridge.Status.ALREADY_AVAILABLE)
        || lifecycle.materialized() == null || knowledge == null
        || knowledge.refreshed() == null || knowledge.finalized() == null
        || registry == null
        || coherent == null || !coherent.ready()) {
      return blocked("exact corrective AVAILABLE required");
    }
    // This chain has no null checks; it relies on the finalized knowledge carrying a complete
    // corrective provenance.
    var child = knowledge.finalized().settled().correctiveMeasured().applied().started()
        .ready().armed().reservation().handoff().registration();
    var childLife = coherent.lifecycle().candidates()
        .get(child.candidate().candidateId().value());
    // The parent is the first registration whose spec identity equals the child's first listed
    // parent spec identity.
    var parentSpec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst()
        .orElse("");
    var parent = registry.registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(parentSpec)).findFirst().orElse(null);
    var parentLife = parent == null ? null : coherent.lifecycle().candidates()
        .get(parent.candidate().candidateId().value());
    // Child AVAILABLE with parent still QUARANTINED is the only accepted pairing; for example, a
    // parent that is no longer QUARANTINED is treated as drift and blocks.
    if (childLife == null
        || childLife.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
        || parentLife == null
        || parentLife.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
      return blocked("corrective lifecycle provenance drift");
    }
    var decision = new GeneratedAvailableLifecycleModernDecisionReevaluationBridge().evaluate(
        lifecycle.materialized(), knowledge.refreshed(), child, registry, catalog, executors,
        coherent, current, recapture);
    // ELIGIBLE maps to SELECTABLE and NOT_ELIGIBLE to EXCLUDED, so callers see selection wording
    // rather than the delegate's.
    var status = switch (decision.status()) {
      case ELIGIBLE -> Status.SELECTABLE;
      case NOT_ELIGIBLE -> Status.EXCLUDED;
      case INSUFFICIENT -> Status.INSUFFICIENT_INFORMATION;
      case BLOCKED -> Status.BLOCKED;
    };
    // The delegate's detail becomes reason, while detail carries a fixed note.
    return new Result(status, decision.candidateId(), decision.modernStatus(), decision.detail(),
        false, false, false, false, false, false, false,
        "existing modern decision re-evaluated without authority", decision, lifecycle, knowledge);
  }

  private static Result blocked(String d) {
    return new Result(Status.BLOCKED, "", "", "", false, false, false, false, false, false, false,
        d, null, null, null);
  }
}
