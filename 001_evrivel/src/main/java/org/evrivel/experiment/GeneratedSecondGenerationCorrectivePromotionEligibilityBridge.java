/*
 * Checks promotion eligibility for a second-generation corrective child. The input must be a
 * non-BLOCKED modern-decision result with no lifecycle, trust or promotion flags set. Its outer
 * status must agree with the nested first-generation decision status, and child, parent and
 * grandparent must resolve with both ancestors QUARANTINED. It then delegates to a new
 * first-generation eligibility bridge and cross-checks the evidence counts against the coherent
 * knowledge snapshot. Unlike the settling bridge, `evaluate` is not synchronized and keeps no
 * state between calls.
 */
package org.evrivel.experiment;

/** Exact child2 eligibility adapter; it grants no promotion request, commit, lifecycle, trust, or execution authority. */
public final class GeneratedSecondGenerationCorrectivePromotionEligibilityBridge {
  public enum Status { ELIGIBLE, NOT_ELIGIBLE, INSUFFICIENT, BLOCKED }

  public record Result(
      Status status, String candidateId, String classification, long positiveEvidence, long negativeEvidence,
      boolean promotionRequest, boolean promotionCommit, boolean lifecycleWrite, boolean trustWrite,
      boolean reservation, boolean arm, boolean apply, String detail,
      GeneratedCorrectiveChildPromotionEligibilityBridge.Result eligibility,
      GeneratedSecondGenerationCorrectiveModernDecisionReevaluationBridge.Result decision) {}

  public Result evaluate(
      GeneratedSecondGenerationCorrectiveModernDecisionReevaluationBridge.Result decision,
      GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog, CandidateExecutorRegistry executors,
      CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
    // A decision that already carries a write or promotion flag is treated as used and refused.
    if (decision == null || decision.status()
        == GeneratedSecondGenerationCorrectiveModernDecisionReevaluationBridge.Status.BLOCKED
        || decision.decision() == null || decision.lifecycleWrite() || decision.trustWrite()
        || decision.promotionRequest() || decision.promotionCommit())
      return blocked("exact child2 modern decision required");
    GeneratedCandidateRegistration child = registry == null ? null : registry.registrations().get(decision.candidateId());
    GeneratedCandidateRegistration p = child == null ? null : parent(child, registry);
    GeneratedCandidateRegistration o = p == null ? null : parent(p, registry);
    // `matches` compares both decision layers through the same mapping. For example, outer
    // SELECTABLE with inner SELECTABLE gives ELIGIBLE on both sides and passes, while outer
    // SELECTABLE with inner EXCLUDED gives ELIGIBLE against NOT_ELIGIBLE and blocks.
    if (child == null || p == null || o == null || coherent == null || !matches(decision.status(),
        decision.decision().status())) return blocked("child2 decision provenance drift");
    var states = coherent.lifecycle().candidates();
    var pl = states.get(p.candidate().candidateId().value());
    var ol = states.get(o.candidate().candidateId().value());
    if (pl == null || ol == null || pl.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        || ol.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
      return blocked("ancestor lifecycle drift");
    var r = new GeneratedCorrectiveChildPromotionEligibilityBridge().evaluate(
        decision.decision(), registry, catalog, executors, coherent, current, recapture);
    // The mapped status is computed here but is used only if the evidence check below passes.
    Status s = switch (r.status()) {
      case ELIGIBLE -> Status.ELIGIBLE;
      case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
      case INSUFFICIENT -> Status.INSUFFICIENT;
      case BLOCKED -> Status.BLOCKED;
    };
    // The delegate's positive and negative counts must equal the child's global eligible direction
    // counts in the coherent knowledge snapshot. A missing knowledge entry or any difference
    // overrides the delegate's status with BLOCKED.
    var k = coherent.knowledge().candidates().get(child.candidate().candidateId().value());
    if (k == null
        || r.positiveEvidence() != k.global().direction().positiveEligible()
        || r.negativeEvidence() != k.global().direction().negativeEligible())
      return blocked("causal evidence counts changed");
    // Evidence counts and classification pass through, and all seven authority flags are written
    // as false.
    return new Result(s, r.candidateId(), r.classification(), r.positiveEvidence(), r.negativeEvidence(),
        false, false, false, false, false, false, false, r.detail(), r, decision);
  }

  /**
   * Maps the reevaluation status to an eligibility status: SELECTABLE becomes ELIGIBLE, EXCLUDED
   * becomes NOT_ELIGIBLE, INSUFFICIENT_INFORMATION becomes INSUFFICIENT, and BLOCKED stays
   * BLOCKED.
   */
  public static Status map(GeneratedSecondGenerationCorrectiveModernDecisionReevaluationBridge.Status s) {
    return switch (s) {
      case SELECTABLE -> Status.ELIGIBLE;
      case EXCLUDED -> Status.NOT_ELIGIBLE;
      case INSUFFICIENT_INFORMATION -> Status.INSUFFICIENT;
      case BLOCKED -> Status.BLOCKED;
    };
  }
  /**
   * The inner switch mirrors `map` for the first-generation status type, so the two enums are
   * compared through their eligibility meanings.
   */
  private static boolean matches(GeneratedSecondGenerationCorrectiveModernDecisionReevaluationBridge.Status a,
      GeneratedCorrectiveChildModernDecisionReevaluationBridge.Status b) {
    return map(a) == switch (b) {
      case SELECTABLE -> Status.ELIGIBLE;
      case EXCLUDED -> Status.NOT_ELIGIBLE;
      case INSUFFICIENT_INFORMATION -> Status.INSUFFICIENT;
      case BLOCKED -> Status.BLOCKED;
    };
  }
  /**
   * Finds the registration whose spec identity equals the child's first listed parent spec
   * identity, or null.
   */
  private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration c,
      GeneratedCandidateRegistry.Snapshot r) {
    String s = c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return r.registrations().values().stream().filter(x -> x.strategySpec().identity().value().equals(s)).findFirst().orElse(null);
  }
  /**
   * A blocked result has empty id, classification BLOCKED, zero evidence counts and no nested
   * results.
   */
  private static Result blocked(String d) {
    return new Result(Status.BLOCKED, "", "BLOCKED", 0, 0, false, false, false, false, false, false, false, d, null, null);
  }
}
