/*
 * Turns one facts snapshot about a corrective child candidate into a single decision and reason
 * through an ordered chain of checks, where the first failing check decides. Freshness checks come
 * first, comparing recorded identities, session and epoch against their current values. Then come
 * registry health, spec drift, current verdicts and evidence, bindings, lineage, runtime side,
 * recorded verdicts, recovery, evidence counts and finally scope. Every result is built by out,
 * which hashes the policy version, the facts identity, the decision, the reason and the scope into
 * a decision identity. The Result constructor rejects any authority flag, and out always passes
 * false.
 */
package org.evrivel.experiment;

public final class CorrectiveChildPromotionReviewPolicy {
  /**
   * Part of every decision identity hash, so changing this string changes the identity of every
   * result.
   */
  public static final String POLICY_VERSION =
      "ao-corrective-child-promotion-review-v1-preflight";

  public enum Decision {
    ELIGIBLE_FOR_PRODUCTIVE_PROMOTION_GATE,
    NEEDS_MORE_EVIDENCE,
    REJECT_PROMOTION_REVIEW,
    BLOCKED,
    NO_ACTION
  }

  public enum Reason {
    ELIGIBLE_BROAD_SCOPE,
    ELIGIBLE_EXACT_CONTEXT,
    READINESS_NOT_READY,
    STALE_READINESS,
    STALE_GOVERNANCE,
    STALE_CAUSAL_STATE,
    STALE_LIFECYCLE,
    SOURCE_OR_RUNTIME_DRIFT,
    REGISTRY_UNHEALTHY,
    REGISTRY_HEAD_DRIFT,
    REGISTRATION_DRIFT,
    SPEC_OR_FINGERPRINT_DRIFT,
    CONTEXT_DRIFT,
    RUNTIME_SIDE_UNKNOWN,
    RUNTIME_SIDE_MISMATCH,
    WRONG_CANDIDATE,
    FOREIGN_EVIDENCE,
    PARENT_QUARANTINE_NOT_CURRENT,
    CHILD_LIFECYCLE_INELIGIBLE,
    LINEAGE_MISMATCH,
    BINDING_UNAVAILABLE,
    APPLICABILITY_MISMATCH,
    NEGATIVE_EVIDENCE,
    CONFLICTING_EVIDENCE,
    UNCERTAIN_EVIDENCE,
    INCONCLUSIVE_EVIDENCE,
    HETEROGENEOUS_CONTEXTS,
    RECOVERY_UNHEALTHY,
    CORRECTNESS_FAILURE,
    SAFETY_FAILURE,
    SCOPE_UNREPRESENTABLE,
    INSUFFICIENT_REPEATABILITY
  }

  /**
   * A record that can only report a review outcome. All six authority flags must be false, or
   * construction throws.
   */
  public record Result(
      Decision decision,
      Reason reason,
      String scope,
      String decisionIdentity,
      boolean productivePromotionAttempted,
      boolean lifecycleWriteAttempted,
      boolean trustedGranted,
      boolean parentReleased,
      boolean p2cAttempted,
      boolean permanentApplied) {
    public Result {
      if (productivePromotionAttempted
          || lifecycleWriteAttempted
          || trustedGranted
          || parentReleased
          || p2cAttempted
          || permanentApplied) {
        throw new IllegalArgumentException("promotion review cannot grant authority");
      }
    }
  }

  /**
   * Order decides the reason. For example, facts with stale readiness and a safety failure yield
   * BLOCKED/STALE_READINESS, because freshness is checked before any verdict.
   */
  public Result evaluate(CorrectiveChildPromotionReviewFacts f) {
    // Missing facts are blocked as stale readiness, and the identity hashes "missing" in place of
    // a facts identity.
    if (f == null) return out(null, Decision.BLOCKED, Reason.STALE_READINESS, "");
    // Readiness that is not READY_FOR_PROMOTION_REVIEW gives NO_ACTION, not BLOCKED, and it is
    // checked before any staleness test.
    if (f.readinessDecision()
        != CorrectiveRepairReadinessPolicy.Decision.READY_FOR_PROMOTION_REVIEW)
      return out(f, Decision.NO_ACTION, Reason.READINESS_NOT_READY, "");
    if (!f.readinessFactsIdentity().equals(f.currentReadinessFactsIdentity())
        || !f.readinessDecisionIdentity().equals(f.currentReadinessDecisionIdentity()))
      return out(f, Decision.BLOCKED, Reason.STALE_READINESS, "");
    if (!f.governanceFactsIdentity().equals(f.currentGovernanceFactsIdentity())
        || !f.governanceDecisionIdentity().equals(f.currentGovernanceDecisionIdentity()))
      return out(f, Decision.BLOCKED, Reason.STALE_GOVERNANCE, "");
    // A governance decision other than CONSIDER_CHILD is reported under the same STALE_GOVERNANCE
    // reason as identity drift.
    if (f.governanceDecision() != SuccessfulCorrectiveOutcomeGovernancePolicy.Decision.CONSIDER_CHILD)
      return out(f, Decision.BLOCKED, Reason.STALE_GOVERNANCE, "");
    if (!f.causalStateIdentity().equals(f.currentCausalStateIdentity()))
      return out(f, Decision.BLOCKED, Reason.STALE_CAUSAL_STATE, "");
    if (!f.contextStateIdentity().equals(f.currentContextStateIdentity()))
      return out(f, Decision.BLOCKED, Reason.CONTEXT_DRIFT, "");
    if (!f.lifecycleStateIdentity().equals(f.currentLifecycleStateIdentity()))
      return out(f, Decision.BLOCKED, Reason.STALE_LIFECYCLE, "");
    if (!f.coherentSourceIdentity().equals(f.currentCoherentSourceIdentity())
        || f.sessionId() != f.currentSessionId()
        || f.reloadEpoch() != f.currentReloadEpoch())
      return out(f, Decision.BLOCKED, Reason.SOURCE_OR_RUNTIME_DRIFT, "");
    if (f.registryStatus() != GeneratedCandidateRegistry.Status.READY)
      return out(f, Decision.BLOCKED, Reason.REGISTRY_UNHEALTHY, "");
    if (!f.registryHead().equals(f.currentRegistryHead()))
      return out(f, Decision.BLOCKED, Reason.REGISTRY_HEAD_DRIFT, "");
    if (!f.registrationIdentity().equals(f.currentRegistrationIdentity()))
      return out(f, Decision.BLOCKED, Reason.REGISTRATION_DRIFT, "");
    if (!f.childStrategyIdentity().equals(f.currentChildStrategyIdentity())
        || !f.childSemanticFingerprint().equals(f.currentChildSemanticFingerprint()))
      return out(f, Decision.BLOCKED, Reason.SPEC_OR_FINGERPRINT_DRIFT, "");
    // The current verdicts and evidence are checked here, before the binding checks. The recorded
    // verdicts and evidence are checked again further down, so either set can reject.
    if (f.currentCorrectness() != org.evrivel.experiment.SemanticVerdict.PASS)
      return out(f, Decision.REJECT_PROMOTION_REVIEW, Reason.CORRECTNESS_FAILURE, "");
    if (f.currentSafety() != org.evrivel.experiment.SafetyVerdict.SAFE)
      return out(f, Decision.REJECT_PROMOTION_REVIEW, Reason.SAFETY_FAILURE, "");
    // When conflict and negative evidence are both present, the reason is CONFLICTING_EVIDENCE.
    if (f.currentConflict() || f.currentNegativeCount() > 0)
      return out(f, Decision.REJECT_PROMOTION_REVIEW,
          f.currentConflict() ? Reason.CONFLICTING_EVIDENCE : Reason.NEGATIVE_EVIDENCE, "");
    // Uncertainty outranks inconclusive results: with both present the reason is
    // UNCERTAIN_EVIDENCE.
    if (f.currentUncertainty())
      return out(f, Decision.NEEDS_MORE_EVIDENCE, Reason.UNCERTAIN_EVIDENCE, "");
    if (f.currentInconclusiveCount() > 0)
      return out(f, Decision.NEEDS_MORE_EVIDENCE, Reason.INCONCLUSIVE_EVIDENCE, "");
    if (!f.exactCandidateBinding())
      return out(f, Decision.BLOCKED, Reason.WRONG_CANDIDATE, "");
    // The parent must be QUARANTINED both in the recorded snapshot and now.
    if (f.parentDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        || f.currentParentDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
      return out(f, Decision.BLOCKED, Reason.PARENT_QUARANTINE_NOT_CURRENT, "");
    // Only an AVAILABLE or EXPERIMENTAL child may proceed.
    if (f.childDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
        && f.childDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)
      return out(f, Decision.BLOCKED, Reason.CHILD_LIFECYCLE_INELIGIBLE, "");
    if (!f.exactEvidenceBinding() || !f.exactChildOwnership() || !f.currentExactChildOwnership())
      return out(f, Decision.BLOCKED, Reason.FOREIGN_EVIDENCE, "");
    // Besides both lineage flags, the recorded parent strategy must appear among the lineage's
    // parent identities.
    if (!f.lineageMatches()
        || !f.currentLineageMatches()
        || !f.lineageParentIdentities().contains(f.parentStrategyIdentity()))
      return out(f, Decision.BLOCKED, Reason.LINEAGE_MISMATCH, "");
    if (!"BOUND".equals(f.bindingState()) || !"BOUND".equals(f.currentBindingState()))
      return out(f, Decision.BLOCKED, Reason.BINDING_UNAVAILABLE, "");
    if (!"COMPATIBLE".equals(f.applicability()))
      return out(f, Decision.BLOCKED, Reason.APPLICABILITY_MISMATCH, "");
    // UNKNOWN compatibility gets its own reason, checked before every other non-COMPATIBLE value.
    if (f.runtimeSideCompatibility()
        == CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility.UNKNOWN)
      return out(f, Decision.BLOCKED, Reason.RUNTIME_SIDE_UNKNOWN, "");
    if (f.runtimeSideCompatibility()
        != CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility.COMPATIBLE)
      return out(f, Decision.BLOCKED, Reason.RUNTIME_SIDE_MISMATCH, "");
    if (f.correctness() != org.evrivel.experiment.SemanticVerdict.PASS)
      return out(f, Decision.REJECT_PROMOTION_REVIEW, Reason.CORRECTNESS_FAILURE, "");
    if (f.safety() != org.evrivel.experiment.SafetyVerdict.SAFE)
      return out(f, Decision.REJECT_PROMOTION_REVIEW, Reason.SAFETY_FAILURE, "");
    // All four statuses, both recorded and current rollback and recovery, must be VERIFIED.
    if (f.rollbackStatus() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
        || f.recoveryStatus() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
        || f.currentRollbackStatus() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
        || f.currentRecoveryStatus() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED)
      return out(f, Decision.BLOCKED, Reason.RECOVERY_UNHEALTHY, "");
    if (f.conflict())
      return out(f, Decision.REJECT_PROMOTION_REVIEW, Reason.CONFLICTING_EVIDENCE, "");
    if (f.negativeCount() > 0)
      return out(f, Decision.REJECT_PROMOTION_REVIEW, Reason.NEGATIVE_EVIDENCE, "");
    if (f.uncertainty())
      return out(f, Decision.NEEDS_MORE_EVIDENCE, Reason.UNCERTAIN_EVIDENCE, "");
    if (f.inconclusiveCount() > 0)
      return out(f, Decision.NEEDS_MORE_EVIDENCE, Reason.INCONCLUSIVE_EVIDENCE, "");
    // Each count must be at least 2. For example, positive 2, eligible 2 and experiments 1 gives
    // NEEDS_MORE_EVIDENCE/INSUFFICIENT_REPEATABILITY.
    if (f.positiveCount() < 2 || f.eligibleCount() < 2 || f.experimentCount() < 2)
      return out(f, Decision.NEEDS_MORE_EVIDENCE, Reason.INSUFFICIENT_REPEATABILITY, "");
    if (!f.currentScopeRepresentable()
        || f.reviewScope()
            == CorrectiveChildPromotionReviewFacts.ReviewScope.UNREPRESENTABLE_OR_UNKNOWN)
      return out(f, Decision.BLOCKED, Reason.SCOPE_UNREPRESENTABLE, "");
    // An exact-context scope needs a non-blank scoped context and exactly one context identity
    // equal to it. For example, contexts {A} with scope A is eligible, while {A, B} is blocked.
    if (f.reviewScope()
        == CorrectiveChildPromotionReviewFacts.ReviewScope.EXACT_CONTEXT_ONLY) {
      if (f.scopedContext().isBlank()
          || f.contextIdentities().size() != 1
          || !f.contextIdentities().contains(f.scopedContext()))
        return out(f, Decision.BLOCKED, Reason.SCOPE_UNREPRESENTABLE, "");
      return out(
          f,
          Decision.ELIGIBLE_FOR_PRODUCTIVE_PROMOTION_GATE,
          Reason.ELIGIBLE_EXACT_CONTEXT,
          f.effectiveReviewScope());
    }
    // Broad scope with more than one context, or current heterogeneity, needs more evidence. An
    // empty context set passes this check.
    if (f.currentHeterogeneousContexts() || f.contextIdentities().size() > 1)
      return out(f, Decision.NEEDS_MORE_EVIDENCE, Reason.HETEROGENEOUS_CONTEXTS, "");
    // Only the two eligible outcomes carry the facts' effective scope. Every other result uses an
    // empty scope.
    return out(
        f,
        Decision.ELIGIBLE_FOR_PRODUCTIVE_PROMOTION_GATE,
        Reason.ELIGIBLE_BROAD_SCOPE,
        f.effectiveReviewScope());
  }

  /**
   * The identity is the digest of "version|factsIdentity|DECISION|REASON|scope", with the enum
   * names as written. An empty scope leaves a trailing "|".
   */
  private static Result out(
      CorrectiveChildPromotionReviewFacts facts, Decision decision, Reason reason, String scope) {
    String identity =
        "sha256:"
            + ContractValues.sha256(
                POLICY_VERSION
                    + "|"
                    + (facts == null ? "missing" : facts.identity())
                    + "|"
                    + decision
                    + "|"
                    + reason
                    + "|"
                    + scope);
    return new Result(
        decision, reason, scope, identity, false, false, false, false, false, false);
  }
}
