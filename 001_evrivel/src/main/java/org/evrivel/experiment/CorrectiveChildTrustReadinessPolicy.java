/*
 * Decides whether an experimental child candidate, whose parent is quarantined, is ready for trust
 * review, and returns one decision and reason for each facts snapshot. The checks run in a fixed
 * order and the first one that fails decides the result. Lifecycle gates come first, then
 * evidence-quality rejections, then blocks for stale or incompatible state, then softer retain or
 * needs-more outcomes, and finally readiness. Each result carries a SHA-256 decision identity, so
 * equal facts and outcomes always give equal identities.
 */
package org.evrivel.experiment;

public final class CorrectiveChildTrustReadinessPolicy {
  public static final String POLICY_VERSION = "ao-corrective-child-trust-readiness-v1";
  public enum Decision { READY_FOR_TRUST_REVIEW, NEEDS_MORE_EVIDENCE, RETAIN_EXPERIMENTAL, REJECT_TRUST, BLOCKED, NO_ACTION }
  public enum Reason { STRONG_CHILD_OWNED_LONGITUDINAL_EVIDENCE, INSUFFICIENT_REPEATABILITY,
    INSUFFICIENT_EVIDENCE, MATERIAL_UNCERTAINTY, INCONCLUSIVE_EVIDENCE, NEGATIVE_OR_DELAYED_REGRESSION,
    CORRECTNESS_OR_SAFETY_FAILURE, ROLLBACK_OR_RECOVERY_UNRELIABLE, CONFLICTING_EVIDENCE,
    FOREIGN_EVIDENCE, NOT_EXPERIMENTAL, PARENT_NOT_QUARANTINED, STALE_OR_UNHEALTHY_STATE,
    TRUST_SCOPE_UNREPRESENTABLE, RUNTIME_SCOPE_INVALID, BINDING_OR_APPLICABILITY_INVALID }
  public record Result(Decision decision, Reason reason, String effectiveScope, String factsIdentity,
      String decisionIdentity, boolean trustReviewAttempted, boolean lifecycleWriteAttempted,
      boolean trustedGranted, boolean parentReleased, boolean p2cAttempted, boolean permanentApplied) {}
  /**
   * Rejections are checked before staleness, so a child with one negative run and a non-READY
   * registry is rejected for regression rather than blocked as stale.
   */
  public Result evaluate(CorrectiveChildTrustReadinessFacts facts) {
    // Null facts still get a result: out records the facts identity as "missing" and the scope as
    // empty.
    if (null == facts) return out(null, Decision.BLOCKED, Reason.STALE_OR_UNHEALTHY_STATE);
    if (facts.childDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)
      return out(facts, Decision.NO_ACTION, Reason.NOT_EXPERIMENTAL);
    if (facts.parentDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
      return out(facts, Decision.BLOCKED, Reason.PARENT_NOT_QUARANTINED);
    if (!facts.childOwnedEvidence()) return out(facts, Decision.REJECT_TRUST, Reason.FOREIGN_EVIDENCE);
    if (facts.correctness() != SemanticVerdict.PASS || facts.safety() != SafetyVerdict.SAFE)
      return out(facts, Decision.REJECT_TRUST, Reason.CORRECTNESS_OR_SAFETY_FAILURE);
    if (facts.rollbackStatus() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
        || facts.recoveryStatus() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED)
      return out(facts, Decision.REJECT_TRUST, Reason.ROLLBACK_OR_RECOVERY_UNRELIABLE);
    // A single negative or a late negative rejects the child, whatever the positive count.
    if (facts.negativeCount() > 0 || facts.lateNegative())
      return out(facts, Decision.REJECT_TRUST, Reason.NEGATIVE_OR_DELAYED_REGRESSION);
    if (facts.conflict()) return out(facts, Decision.REJECT_TRUST, Reason.CONFLICTING_EVIDENCE);
    if (facts.registryStatus() != GeneratedCandidateRegistry.Status.READY || !facts.evidenceFresh())
      return out(facts, Decision.BLOCKED, Reason.STALE_OR_UNHEALTHY_STATE);
    if (!"BOUND".equals(facts.bindingState()) || !"COMPATIBLE".equals(facts.applicability()))
      return out(facts, Decision.BLOCKED, Reason.BINDING_OR_APPLICABILITY_INVALID);
    if (facts.runtimeSide() == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
        || facts.sideCompatibility() != CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility.COMPATIBLE)
      return out(facts, Decision.BLOCKED, Reason.RUNTIME_SCOPE_INVALID);
    // An unrepresentable scope asks for more evidence instead of blocking, and it is checked ahead
    // of uncertainty and the count thresholds.
    if (!facts.scopeRepresentable()) return out(facts, Decision.NEEDS_MORE_EVIDENCE, Reason.TRUST_SCOPE_UNREPRESENTABLE);
    // Material uncertainty keeps the child experimental rather than rejecting it.
    if (facts.uncertainty()) return out(facts, Decision.RETAIN_EXPERIMENTAL, Reason.MATERIAL_UNCERTAINTY);
    if (facts.inconclusiveCount() > 0) return out(facts, Decision.RETAIN_EXPERIMENTAL, Reason.INCONCLUSIVE_EVIDENCE);
    // Both counts need at least two. For example, eligible 3 with positive 1 gives
    // NEEDS_MORE_EVIDENCE and INSUFFICIENT_EVIDENCE.
    if (facts.eligibleCount() < 2 || facts.positiveCount() < 2)
      return out(facts, Decision.NEEDS_MORE_EVIDENCE, Reason.INSUFFICIENT_EVIDENCE);
    // Reached only once the counts pass. A comparable repeat count of 1 gives
    // INSUFFICIENT_REPEATABILITY.
    if (facts.comparableRepeatCount() < 2)
      return out(facts, Decision.NEEDS_MORE_EVIDENCE, Reason.INSUFFICIENT_REPEATABILITY);
    return out(facts, Decision.READY_FOR_TRUST_REVIEW, Reason.STRONG_CHILD_OWNED_LONGITUDINAL_EVIDENCE);
  }

  /**
   * Builds every Result, with all six attempted, granted, released and applied flags set to false,
   * so the policy only ever reports a decision.
   */
  private static Result out(CorrectiveChildTrustReadinessFacts input, Decision d, Reason r) {
    String factsIdentity = input == null ? "missing" : input.identity();
    String scope = input == null ? "" : input.effectiveScope();
    // The hash input joins the policy version, facts identity, decision, reason and scope with
    // "|". Changing POLICY_VERSION therefore changes every decision identity.
    String id = "sha256:" + ContractValues.sha256(POLICY_VERSION + "|" + factsIdentity + "|" + d + "|" + r + "|" + scope);
    return new Result(d, r, scope, factsIdentity, id, false, false, false, false, false, false);
  }
}
