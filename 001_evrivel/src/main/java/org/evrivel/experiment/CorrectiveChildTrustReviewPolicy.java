/*
 * Decides whether a promoted corrective child may go on to the productive trust gate, comparing
 * the facts recorded at readiness time with the current values captured in
 * CorrectiveChildTrustReviewFacts. evaluate runs ordered checks and returns at the first one that
 * fails, so when several problems are present, the earlier check picks the decision. NO_ACTION
 * cases come first, then staleness blocks, then evidence and verdict rejections, then runtime,
 * binding and parent-quarantine blocks. Every Result comes from out, which reports all six attempt
 * and grant flags as false and hashes the policy version, facts identity, decision, reason and
 * scope into a review identity.
 */
package org.evrivel.experiment;

import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;

/** Stateless trust-eligibility policy. It never grants trust or mutates lifecycle. */
public final class CorrectiveChildTrustReviewPolicy {
    /**
     * Part of every review identity, so changing it changes the identity produced for identical
     * facts.
     */
    public static final String POLICY_VERSION = "ao-corrective-child-trust-review-v1";
    public enum Decision { ELIGIBLE_FOR_PRODUCTIVE_TRUST_GATE, NEEDS_MORE_EVIDENCE, REJECT_TRUST_REVIEW, BLOCKED, NO_ACTION }
    public enum Reason { EXACT_CURRENT_TRUST_REVIEW, READINESS_NOT_READY, ALREADY_TRUSTED, CHILD_NOT_EXPERIMENTAL,
        WRONG_CHILD, STALE_READINESS, STALE_PROMOTION_OR_LIFECYCLE, STALE_SPEC_REGISTRY_OR_EVIDENCE,
        LATE_NEGATIVE_OR_CONFLICT, NEW_UNCERTAINTY, FOREIGN_EVIDENCE, CORRECTNESS_OR_SAFETY_FAILURE,
        RECOVERY_FAILURE, RUNTIME_OR_SCOPE_DRIFT, BINDING_OR_CONTEXT_DRIFT, PARENT_NOT_QUARANTINED }

    /**
     * reviewIdentity is derived in out; the six trailing flags are always false in results built
     * here.
     */
    public record Result(Decision decision, Reason reason, String effectiveScope, String reviewIdentity,
            boolean productiveTrustAttempted, boolean lifecycleWriteAttempted, boolean trustedGranted,
            boolean parentReleased, boolean p2cAttempted, boolean permanentApplied) {}

    public Result evaluate(CorrectiveChildTrustReviewFacts x) {
        // Null facts give BLOCKED with an identity hashed over the text "missing" and an empty
        // scope.
        if (x == null) return out(null, Decision.BLOCKED, Reason.STALE_READINESS);
        CorrectiveChildTrustReadinessFacts f = x.readinessFacts();
        CorrectiveChildTrustReadinessPolicy.Result rr = x.readinessResult();
        // Reads the decision already stored in the facts; it is not recomputed here, because
        // capture compared it with a fresh evaluation.
        if (rr.decision() != CorrectiveChildTrustReadinessPolicy.Decision.READY_FOR_TRUST_REVIEW)
            return out(x, Decision.NO_ACTION, Reason.READINESS_NOT_READY);
        // TRUSTED is tested before EXPERIMENTAL, so an already trusted child gives NO_ACTION
        // rather than BLOCKED.
        if (x.currentChildDisposition() == CandidateDisposition.TRUSTED) return out(x, Decision.NO_ACTION, Reason.ALREADY_TRUSTED);
        if (x.currentChildDisposition() != CandidateDisposition.EXPERIMENTAL) return out(x, Decision.BLOCKED, Reason.CHILD_NOT_EXPERIMENTAL);
        if (!f.childCandidateId().equals(x.currentChildId())) return out(x, Decision.BLOCKED, Reason.WRONG_CHILD);
        if (!f.identity().equals(x.currentReadinessIdentity())) return out(x, Decision.BLOCKED, Reason.STALE_READINESS);
        if (!f.promotionProvenanceIdentity().equals(x.currentPromotionProvenance())
                || !f.lifecycleBaseIdentity().equals(x.currentLifecycleBase()))
            return out(x, Decision.BLOCKED, Reason.STALE_PROMOTION_OR_LIFECYCLE);
        // A registry status other than READY, or stale evidence, is reported under the same reason
        // as an identity mismatch.
        if (!f.strategyIdentity().equals(x.currentStrategyIdentity()) || !f.semanticFingerprint().equals(x.currentSemanticFingerprint())
                || !f.registrationIdentity().equals(x.currentRegistrationIdentity()) || !f.registryHead().equals(x.currentRegistryHead())
                || x.registryStatus() != GeneratedCandidateRegistry.Status.READY
                || !f.evidenceSetIdentity().equals(x.currentEvidenceSetIdentity()) || !x.evidenceFresh())
            return out(x, Decision.BLOCKED, Reason.STALE_SPEC_REGISTRY_OR_EVIDENCE);
        // Checked before uncertainty, so facts with both a conflict and new uncertainty are
        // rejected instead of asking for more evidence.
        if (x.lateNegative() || x.conflict()) return out(x, Decision.REJECT_TRUST_REVIEW, Reason.LATE_NEGATIVE_OR_CONFLICT);
        if (x.uncertainty()) return out(x, Decision.NEEDS_MORE_EVIDENCE, Reason.NEW_UNCERTAINTY);
        if (!x.childOwnedEvidence()) return out(x, Decision.REJECT_TRUST_REVIEW, Reason.FOREIGN_EVIDENCE);
        if (x.correctness() != SemanticVerdict.PASS || x.safety() != SafetyVerdict.SAFE)
            return out(x, Decision.REJECT_TRUST_REVIEW, Reason.CORRECTNESS_OR_SAFETY_FAILURE);
        if (x.rollback() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
                || x.recovery() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED)
            return out(x, Decision.REJECT_TRUST_REVIEW, Reason.RECOVERY_FAILURE);
        // Repeat count and context breadth must equal the recorded values exactly, so an increase
        // counts as drift just as a decrease does.
        if (x.runtimeSide() != f.runtimeSide() || x.sideCompatibility() != CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility.COMPATIBLE
                || !f.effectiveScope().equals(x.currentEffectiveScope()) || !x.scopeRepresentable()
                || x.currentRepeatability() != f.comparableRepeatCount() || x.currentBreadth() != f.compatibleContextCount())
            return out(x, Decision.BLOCKED, Reason.RUNTIME_OR_SCOPE_DRIFT);
        // Constant-first equals makes a null binding or applicability a mismatch instead of an
        // exception.
        if (!"BOUND".equals(x.binding()) || !"COMPATIBLE".equals(x.applicability())
                || !f.coherentSourceIdentity().equals(x.coherentSourceIdentity()) || f.sessionId() != x.sessionId()
                || f.reloadEpoch() != x.reloadEpoch() || !f.contextStateIdentity().equals(x.contextStateIdentity()))
            return out(x, Decision.BLOCKED, Reason.BINDING_OR_CONTEXT_DRIFT);
        if (x.currentParentDisposition() != CandidateDisposition.QUARANTINED)
            return out(x, Decision.BLOCKED, Reason.PARENT_NOT_QUARANTINED);
        return out(x, Decision.ELIGIBLE_FOR_PRODUCTIVE_TRUST_GATE, Reason.EXACT_CURRENT_TRUST_REVIEW);
    }
    /**
     * The enums here declare no toString, so d and r hash as their names; for null facts the
     * hashed text is "ao-corrective-child-trust-review-v1|missing|BLOCKED|STALE_READINESS|".
     */
    private static Result out(CorrectiveChildTrustReviewFacts f, Decision d, Reason r) {
        String scope = f == null ? "" : f.currentEffectiveScope();
        String id = "sha256:" + ContractValues.sha256(POLICY_VERSION + "|" + (f == null ? "missing" : f.identity()) + "|" + d + "|" + r + "|" + scope);
        return new Result(d, r, scope, id, false, false, false, false, false, false);
    }
}
