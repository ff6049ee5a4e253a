/*
 * Rechecks a corrective child's modern decision reevaluation and turns it into a
 * promotion-eligibility result through GeneratedAvailablePromotionEligibilityFactsBridge. evaluate
 * rejects a decision that is BLOCKED, is missing any part, or already claims a lifecycle write,
 * trust write, promotion request or promotion commit. It then requires the child's first-listed
 * parent to be QUARANTINED and the corrective status to agree with the wrapped lifecycle decision
 * status. After the facts bridge runs, its status is mapped one to one, and its positive and
 * negative evidence counts must equal the child's global direction counts in the coherent
 * knowledge snapshot.
 */
package org.evrivel.experiment;

public final class GeneratedCorrectiveChildPromotionEligibilityBridge {
  public enum Status { ELIGIBLE, NOT_ELIGIBLE, INSUFFICIENT, BLOCKED }

  /**
   * Every result this class builds sets all of the promotion, lifecycle, trust, reservation, arm
   * and apply flags to false.
   */
  public record Result(Status status, String candidateId, String classification, long positiveEvidence,
      long negativeEvidence, boolean promotionRequest, boolean promotionCommit, boolean lifecycleWrite,
      boolean trustWrite, boolean reservation, boolean arm, boolean apply, String detail,
      GeneratedAvailablePromotionEligibilityFactsBridge.Result eligibility,
      GeneratedCorrectiveChildModernDecisionReevaluationBridge.Result decision) {}

  public Result evaluate(GeneratedCorrectiveChildModernDecisionReevaluationBridge.Result decision,
      GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog, CandidateExecutorRegistry executors,
      CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
    if (decision == null || decision.status()
        == GeneratedCorrectiveChildModernDecisionReevaluationBridge.Status.BLOCKED
        || decision.decision() == null || decision.lifecycle() == null || decision.knowledge() == null
        || decision.lifecycleWrite() || decision.trustWrite() || decision.promotionRequest()
        || decision.promotionCommit()) {
      return blocked("exact corrective modern decision required");
    }
    // The child registration is reached by walking the knowledge chain from finalization back to
    // the reservation handoff.
    GeneratedCandidateRegistration child = decision.knowledge().finalized().settled().correctiveMeasured()
        .applied().started().ready().armed().reservation().handoff().registration();
    GeneratedCandidateRegistration parent = parent(child, registry);
    var parentLife = parent == null || coherent == null ? null
        : coherent.lifecycle().candidates().get(parent.candidate().candidateId().value());
    // Example: a corrective SELECTABLE maps to ELIGIBLE and passes only when the lifecycle
    // decision is also ELIGIBLE; EXCLUDED paired with ELIGIBLE blocks as provenance drift.
    if (parentLife == null || parentLife.effectiveDisposition()
        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        || !matches(decision.status(), decision.decision().status())) {
      return blocked("corrective decision provenance drift");
    }
    var evaluation = new GeneratedAvailablePromotionEligibilityFactsBridge()
        .evaluate(decision.decision(), child, registry, catalog, executors, coherent, current, recapture);
    // The facts bridge's status is copied unchanged, so a BLOCKED from it comes back as BLOCKED
    // but keeps that bridge's detail and results.
    Status mapped = switch (evaluation.status()) {
      case ELIGIBLE -> Status.ELIGIBLE;
      case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
      case INSUFFICIENT -> Status.INSUFFICIENT;
      case BLOCKED -> Status.BLOCKED;
    };
    // When there is no evidence, both counts are 0 and the comparison with recorded knowledge
    // below is skipped entirely.
    long positive = evaluation.evidence() == null ? 0L : evaluation.evidence().positiveEligible();
    long negative = evaluation.evidence() == null ? 0L : evaluation.evidence().negativeEligible();
    // Evidence counts must match the child's recorded global direction counts.
    var knowledge = coherent == null ? null
        : coherent.knowledge().candidates().get(child.candidate().candidateId().value());
    // Example: evidence of 3 positive and 1 negative against recorded counts of 3 and 2 blocks.
    // Evidence present with no knowledge entry for the child also blocks.
    if (evaluation.evidence() != null && (knowledge == null
        || positive != knowledge.global().direction().positiveEligible()
        || negative != knowledge.global().direction().negativeEligible())) {
      return blocked("causal evidence counts changed");
    }
    return new Result(mapped, child.candidate().candidateId().value(), evaluation.candidateClassification(),
        positive, negative, false, false, false, false, false, false, false, evaluation.detail(),
        evaluation, decision);
  }

  /**
   * Package-visible translation of corrective reevaluation statuses into eligibility statuses;
   * matches uses it for provenance checks.
   */
  static Status map(GeneratedCorrectiveChildModernDecisionReevaluationBridge.Status status) {
    return switch (status) {
      case SELECTABLE -> Status.ELIGIBLE;
      case EXCLUDED -> Status.NOT_ELIGIBLE;
      case INSUFFICIENT_INFORMATION -> Status.INSUFFICIENT;
      case BLOCKED -> Status.BLOCKED;
    };
  }
  /**
   * True only when both statuses reduce to the same eligibility status; the lifecycle status enum
   * is translated by name.
   */
  private static boolean matches(GeneratedCorrectiveChildModernDecisionReevaluationBridge.Status correctiveStatus,
      GeneratedAvailableLifecycleModernDecisionReevaluationBridge.Status lifecycleStatus) {
    Status mapped = map(correctiveStatus);
    Status lifecycleMapped = switch (lifecycleStatus) {
      case ELIGIBLE -> Status.ELIGIBLE;
      case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
      case INSUFFICIENT -> Status.INSUFFICIENT;
      case BLOCKED -> Status.BLOCKED;
    };
    return mapped == lifecycleMapped;
  }

  /**
   * Takes the first parent spec identity, or the empty string when there is none, and returns the
   * first registration with that identity, or null.
   */
  private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child,
      GeneratedCandidateRegistry.Snapshot registry) {
    if (child == null || registry == null) return null;
    String spec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return registry.registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(spec)).findFirst().orElse(null);
  }
  /**
   * Blocked results carry an empty id, classification BLOCKED and zero evidence, so callers cannot
   * mistake them for an evaluated candidate.
   */
  private static Result blocked(String d) {
    return new Result(Status.BLOCKED, "", "BLOCKED", 0L, 0L, false, false, false,
        false, false, false, false, d, null, null);
  }
}
