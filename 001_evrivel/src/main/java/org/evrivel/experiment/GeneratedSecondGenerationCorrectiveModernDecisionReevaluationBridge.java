/*
 * Decides whether a second-generation corrective candidate is selectable once its initial
 * lifecycle is Available. It accepts only an AVAILABLE or ALREADY_AVAILABLE lifecycle result
 * together with refreshed knowledge, a registry and a ready coherent snapshot. It rebuilds the
 * child, parent and grandparent chain from the registry and checks their dispositions in that
 * snapshot. Only then does it pass everything to a new
 * GeneratedCorrectiveChildModernDecisionReevaluationBridge. Unlike the other bridges, evaluate is
 * not synchronized and keeps no state between calls.
 */
package org.evrivel.experiment;

/** Reevaluates child2 eligibility once child2 is Available and parent and original remain Quarantined. */
public final class GeneratedSecondGenerationCorrectiveModernDecisionReevaluationBridge {
  public enum Status {
    SELECTABLE,
    EXCLUDED,
    INSUFFICIENT_INFORMATION,
    BLOCKED
  }

  /**
   * The seven booleans from lifecycleWrite to apply are always false here; modernStatus and reason
   * are copied from the delegate.
   */
  public record Result(
      Status status,
      String candidateId,
      String modernStatus,
      String reason,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean promotionRequest,
      boolean promotionCommit,
      boolean reservation,
      boolean arm,
      boolean apply,
      String detail,
      GeneratedCorrectiveChildModernDecisionReevaluationBridge.Result decision,
      GeneratedSecondGenerationCorrectiveInitialLifecycleBridge.Result lifecycle,
      GeneratedSecondGenerationCorrectiveCandidateKnowledgeRefreshBridge.Result knowledge) {}

  public Result evaluate(
      GeneratedSecondGenerationCorrectiveInitialLifecycleBridge.Result lifecycle,
      GeneratedSecondGenerationCorrectiveCandidateKnowledgeRefreshBridge.Result knowledge,
      GeneratedCandidateRegistry.Snapshot registry,
      CandidateCatalog catalog,
      CandidateExecutorRegistry executors,
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      GeneratedCandidateModernDecisionInputBridge.Recapture recaptureCurrentCandidate) {
    // Because && binds tighter than ||, the two status comparisons form one clause that is true
    // only when the status is neither AVAILABLE nor ALREADY_AVAILABLE.
    if (lifecycle == null
        || lifecycle.status()
            != GeneratedSecondGenerationCorrectiveInitialLifecycleBridge.Status.AVAILABLE && lifecycle.status()
            != GeneratedSecondGenerationCorrectiveInitialLifecycleBridge.Status.ALREADY_AVAILABLE
        || lifecycle.materialized() == null
        || knowledge == null
        || knowledge.refreshed() == null
        || registry == null
        || coherent == null
        || !coherent.ready()) {
      return blocked("exact child2 AVAILABLE required");
    }
    // The child is looked up by the knowledge result's candidate id, not by the lifecycle
    // result's.
    var child = registry.registrations().get(knowledge.candidateId());
    var p = child == null ? null : parent(child, registry);
    var o = p == null ? null : parent(p, registry);
    if (child == null || p == null || o == null) {
      return blocked("child2 decision lineage absent");
    }
    // All three states come from the given coherent snapshot. The child must be AVAILABLE and both
    // ancestors QUARANTINED; a missing entry blocks.
    var s = coherent.lifecycle().candidates();
    var cl = s.get(child.candidate().candidateId().value());
    var pl = s.get(p.candidate().candidateId().value());
    var ol = s.get(o.candidate().candidateId().value());
    if (cl == null
        || cl.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
        || pl == null
        || ol == null
        || pl.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        || ol.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
      return blocked("child2 decision lifecycle drift");
    }
    // A new delegate is built per call, so nothing carries over between evaluations.
    var r =
        new GeneratedCorrectiveChildModernDecisionReevaluationBridge()
            .evaluate(
                lifecycle.materialized(),
                knowledge.refreshed(),
                registry,
                catalog,
                executors,
                coherent,
                current,
                recaptureCurrentCandidate);
    Status status =
        switch (r.status()) {
          case SELECTABLE -> Status.SELECTABLE;
          case EXCLUDED -> Status.EXCLUDED;
          case INSUFFICIENT_INFORMATION -> Status.INSUFFICIENT_INFORMATION;
          case BLOCKED -> Status.BLOCKED;
        };
    return new Result(
        status,
        r.candidateId(),
        r.modernStatus(),
        r.reason(),
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        r.detail(),
        r,
        lifecycle,
        knowledge);
  }

  /**
   * Follows the first parent identity only, returning the first matching registration in iteration
   * order or null.
   */
  private static GeneratedCandidateRegistration parent(
      GeneratedCandidateRegistration c, GeneratedCandidateRegistry.Snapshot r) {
    String s = c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return r.registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(s))
        .findFirst()
        .orElse(null);
  }

  /**
   * Blocked results carry empty strings, false flags and no inner results.
   */
  private static Result blocked(String d) {
    return new Result(Status.BLOCKED, "", "", "", false, false, false, false, false, false, false, d, null, null, null);
  }
}
