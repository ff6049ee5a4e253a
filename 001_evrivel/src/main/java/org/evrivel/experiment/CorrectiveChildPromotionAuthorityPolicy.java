/*
 * Decides whether a corrective child candidate may be asked to move to its requested target
 * disposition, by checking live facts against a stored promotion review. evaluate runs a fixed
 * chain of checks, and the first check that fails returns its decision and reason. Only when every
 * check passes does it build a promotion request identity and allow the request. Every outcome
 * goes through out, which fills in defaults for null facts and hashes a decision identity. The
 * Result constructor rejects any true mutation flag, so a Result only describes a decision and
 * never records a state change.
 */
package org.evrivel.experiment;

public final class CorrectiveChildPromotionAuthorityPolicy {
  /**
   * Both hashes begin with this string, so changing it changes every request identity and decision
   * identity that the policy produces.
   */
  public static final String POLICY_VERSION =
      "ao-corrective-child-productive-promotion-authority-v1-r1";
  public enum Decision {
    ALLOW_PROMOTION_REQUEST,
    DEFER,
    BLOCK,
    NO_ACTION
  }

  public enum Reason {
    ELIGIBLE_MINIMUM_EXPERIMENTAL_REQUEST,
    REVIEW_NOT_ELIGIBLE,
    STALE_REVIEW,
    WRONG_CHILD,
    ALREADY_AT_OR_BEYOND_TARGET,
    CHILD_INELIGIBLE,
    LATE_NEGATIVE_EVIDENCE,
    LATE_CONFLICT,
    LATE_UNCERTAINTY,
    EFFECTIVE_SCOPE_DRIFT,
    SPEC_OR_FINGERPRINT_DRIFT,
    REGISTRY_UNHEALTHY,
    REGISTRY_OR_REGISTRATION_DRIFT,
    LIFECYCLE_DRIFT,
    EVIDENCE_OR_CONTEXT_DRIFT,
    READINESS_OR_GOVERNANCE_DRIFT,
    CORRECTNESS_OR_SAFETY_FAILURE,
    RECOVERY_UNHEALTHY,
    BINDING_OR_APPLICABILITY_DRIFT,
    SOURCE_OR_RUNTIME_DRIFT,
    PARENT_NOT_QUARANTINED,
    RUNTIME_SCOPE_INVALID
  }

  public record Result(
      Decision decision,
      Reason reason,
      CandidateLifecycleSnapshot.CandidateDisposition currentDisposition,
      CandidateLifecycleSnapshot.CandidateDisposition requestedTarget,
      String effectiveScope,
      String evidenceSetIdentity,
      String promotionRequestIdentity,
      String decisionIdentity,
      boolean writeAttempted,
      boolean eventPersisted,
      boolean trustedGranted,
      boolean parentReleased,
      boolean p2cAttempted,
      boolean permanentApplied) {
    /**
     * Throws if any of the six flags is set, so a Result can only describe a check that changed
     * nothing; out always passes six false values, so results built here never throw.
     */
    public Result {
      if (writeAttempted
          || eventPersisted
          || trustedGranted
          || parentReleased
          || p2cAttempted
          || permanentApplied)
        throw new IllegalArgumentException("preflight cannot mutate state");
    }
  }

  /**
   * The order of checks decides which reason is reported: a stale review that also has a late
   * conflict returns STALE_REVIEW. Null facts return BLOCK with REVIEW_NOT_ELIGIBLE, but a
   * non-eligible review returns NO_ACTION.
   */
  public Result evaluate(CorrectiveChildPromotionAuthorityFacts f) {
    if (f == null) return out(null, Decision.BLOCK, Reason.REVIEW_NOT_ELIGIBLE, "");
    CorrectiveChildPromotionReviewFacts r = f.review();
    if (f.reviewResult().decision()
        != CorrectiveChildPromotionReviewPolicy.Decision.ELIGIBLE_FOR_PRODUCTIVE_PROMOTION_GATE)
      return out(f, Decision.NO_ACTION, Reason.REVIEW_NOT_ELIGIBLE, "");
    if (!r.identity().equals(f.currentReviewIdentity()))
      return out(f, Decision.BLOCK, Reason.STALE_REVIEW, "");
    if (!r.childCandidateId().equals(f.currentChildCandidateId()))
      return out(f, Decision.BLOCK, Reason.WRONG_CHILD, "");
    // This check comes before the AVAILABLE check, so a child that is already EXPERIMENTAL or
    // TRUSTED gets NO_ACTION and not CHILD_INELIGIBLE.
    if (f.currentChildDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
        || f.currentChildDisposition()
            == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED)
      return out(f, Decision.NO_ACTION, Reason.ALREADY_AT_OR_BEYOND_TARGET, "");
    // Both the live disposition and the disposition recorded in the review must be AVAILABLE; any
    // other state, such as QUARANTINED, blocks.
    if (f.currentChildDisposition()
            != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
        || r.childDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE)
      return out(f, Decision.BLOCK, Reason.CHILD_INELIGIBLE, "");
    // Only an increase blocks: if the review saw 2 negatives and 3 now exist, the result is BLOCK,
    // while 2 or fewer passes.
    if (f.currentNegativeCount() > r.currentNegativeCount())
      return out(f, Decision.BLOCK, Reason.LATE_NEGATIVE_EVIDENCE, "");
    if (f.currentConflict()) return out(f, Decision.BLOCK, Reason.LATE_CONFLICT, "");
    // This is the only check that can return DEFER, and it runs after the conflict check, so
    // conflict plus uncertainty gives BLOCK.
    if (f.currentUncertainty()) return out(f, Decision.DEFER, Reason.LATE_UNCERTAINTY, "");
    if (!f.reviewResult().scope().equals(f.currentEffectiveReviewScope()))
      return out(f, Decision.BLOCK, Reason.EFFECTIVE_SCOPE_DRIFT, "");
    // This reason is also returned by the causal and context check further down, so it alone
    // doesn't tell which identity changed.
    if (!f.evidenceSetIdentity().equals(f.currentEvidenceSetIdentity()))
      return out(f, Decision.BLOCK, Reason.EVIDENCE_OR_CONTEXT_DRIFT, "");
    if (!r.currentChildStrategyIdentity().equals(f.currentChildStrategyIdentity())
        || !r.currentChildSemanticFingerprint().equals(f.currentChildSemanticFingerprint()))
      return out(f, Decision.BLOCK, Reason.SPEC_OR_FINGERPRINT_DRIFT, "");
    if (f.currentRegistryStatus() != GeneratedCandidateRegistry.Status.READY)
      return out(f, Decision.BLOCK, Reason.REGISTRY_UNHEALTHY, "");
    if (!r.currentRegistryHead().equals(f.currentRegistryHead())
        || !r.currentRegistrationIdentity().equals(f.currentRegistrationIdentity()))
      return out(f, Decision.BLOCK, Reason.REGISTRY_OR_REGISTRATION_DRIFT, "");
    if (!r.currentLifecycleStateIdentity().equals(f.currentLifecycleStateIdentity()))
      return out(f, Decision.BLOCK, Reason.LIFECYCLE_DRIFT, "");
    if (!r.currentCausalStateIdentity().equals(f.currentCausalStateIdentity())
        || !r.currentContextStateIdentity().equals(f.currentContextStateIdentity()))
      return out(f, Decision.BLOCK, Reason.EVIDENCE_OR_CONTEXT_DRIFT, "");
    if (!r.currentReadinessFactsIdentity().equals(f.currentReadinessFactsIdentity())
        || !r.currentReadinessDecisionIdentity().equals(f.currentReadinessDecisionIdentity())
        || !r.currentGovernanceFactsIdentity().equals(f.currentGovernanceFactsIdentity())
        || !r.currentGovernanceDecisionIdentity()
            .equals(f.currentGovernanceDecisionIdentity()))
      return out(f, Decision.BLOCK, Reason.READINESS_OR_GOVERNANCE_DRIFT, "");
    if (f.currentCorrectness() != SemanticVerdict.PASS
        || f.currentSafety() != SafetyVerdict.SAFE)
      return out(f, Decision.BLOCK, Reason.CORRECTNESS_OR_SAFETY_FAILURE, "");
    if (f.currentRollbackStatus() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
        || f.currentRecoveryStatus() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED)
      return out(f, Decision.BLOCK, Reason.RECOVERY_UNHEALTHY, "");
    // The literal comes first, so a null binding state or applicability counts as drift and
    // doesn't throw.
    if (!"BOUND".equals(f.currentBindingState())
        || !"COMPATIBLE".equals(f.currentApplicability()))
      return out(f, Decision.BLOCK, Reason.BINDING_OR_APPLICABILITY_DRIFT, "");
    // The source identity, session and reload epoch must all match the review; a change in any one
    // of them blocks.
    if (!r.currentCoherentSourceIdentity().equals(f.currentCoherentSourceIdentity())
        || r.currentSessionId() != f.currentSessionId()
        || r.currentReloadEpoch() != f.currentReloadEpoch())
      return out(f, Decision.BLOCK, Reason.SOURCE_OR_RUNTIME_DRIFT, "");
    // The parent must still be QUARANTINED; any other disposition blocks the child's promotion.
    if (f.currentParentDisposition()
        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
      return out(f, Decision.BLOCK, Reason.PARENT_NOT_QUARANTINED, "");
    if (r.runtimeSideCompatibility()
            != CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility.COMPATIBLE
        || r.currentRuntimeSide()
            == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN)
      return out(f, Decision.BLOCK, Reason.RUNTIME_SCOPE_INVALID, "");
    // The request identity joins review, facts, child, dispositions, scope, evidence, parent and
    // quarantine request with "|" and hashes the result. Only this allow path builds one, so every
    // other decision carries an empty request.
    String request =
        "sha256:"
            + ContractValues.sha256(
                POLICY_VERSION
                    + "|"
                    + r.identity()
                    + "|"
                    + f.identity()
                    + "|"
                    + r.childCandidateId()
                    + "|"
                    + f.currentChildDisposition()
                    + "|"
                    + f.requestedTarget()
                    + "|"
                    + f.currentEffectiveReviewScope()
                    + "|"
                    + f.evidenceSetIdentity()
                    + "|"
                    + r.parentCandidateId()
                    + "|"
                    + r.quarantineRequestIdentity()
                    + "|"
                    + f.currentParentDisposition());
    return out(
        f, Decision.ALLOW_PROMOTION_REQUEST, Reason.ELIGIBLE_MINIMUM_EXPERIMENTAL_REQUEST, request);
  }

  /**
   * With null facts, current is AVAILABLE, target is EXPERIMENTAL, scope and evidence are empty
   * and the identity part is "missing". The decision identity covers the decision, reason and
   * request as well as the facts, so the same facts with a different outcome get a different
   * identity.
   */
  private static Result out(
      CorrectiveChildPromotionAuthorityFacts f, Decision d, Reason reason, String request) {
    CandidateLifecycleSnapshot.CandidateDisposition current =
        f == null
            ? CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
            : f.currentChildDisposition();
    CandidateLifecycleSnapshot.CandidateDisposition target =
        f == null ? CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL : f.requestedTarget();
    String scope = f == null ? "" : f.currentEffectiveReviewScope();
    String evidence = f == null ? "" : f.evidenceSetIdentity();
    String id =
        "sha256:"
            + ContractValues.sha256(
                POLICY_VERSION
                    + "|"
                    + (f == null ? "missing" : f.identity())
                    + "|"
                    + d
                    + "|"
                    + reason
                    + "|"
                    + current
                    + "|"
                    + target
                    + "|"
                    + scope
                    + "|"
                    + evidence
                    + "|"
                    + request);
    return new Result(d, reason, current, target, scope, evidence, request, id,
        false, false, false, false, false, false);
  }
}
