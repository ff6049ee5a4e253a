/*
 * Decides whether a sealed trust-authority facts record allows a scope-bound trust request for a
 * child candidate. `evaluate` runs a fixed sequence of checks and returns at the first one that
 * fails, so the earliest failing check chooses the reported reason. Only when every check passes
 * does it return ALLOW_TRUST_REQUEST, along with a request identity hashed over the child, the
 * evidence, the promotion, the parent's quarantine, the scope and the runtime side. Every result
 * passes through `out`, which adds a decision identity and fixes the target disposition to TRUSTED
 * with all effect flags false. The policy keeps no state between calls.
 */
package org.evrivel.experiment;

/** Decides whether an eligible trust review may become a scope-bound trust request. */
public final class CorrectiveChildTrustAuthorityPolicy {
    /**
     * The version string is the first element of both the request hash and the decision hash, so
     * changing it changes every identity this policy produces.
     */
    public static final String POLICY_VERSION =
            "ao-corrective-child-productive-trust-authority-v1";

    public enum Decision {
        ALLOW_TRUST_REQUEST,
        DEFER,
        BLOCK,
        NO_ACTION
    }

    public enum Reason {
        EXACT_SCOPE_BOUND_TRUST_REQUEST,
        REVIEW_NOT_ELIGIBLE,
        STALE_REVIEW,
        WRONG_CHILD,
        ALREADY_TRUSTED,
        TRUST_SCOPE_UNKNOWN,
        CHILD_NOT_EXPERIMENTAL,
        STALE_SPEC_REGISTRY_LIFECYCLE_OR_EVIDENCE,
        STALE_PROMOTION_OR_QUARANTINE,
        LATE_RISK_OR_FOREIGN_EVIDENCE,
        CORRECTNESS_SAFETY_OR_RECOVERY_FAILURE,
        RUNTIME_OR_SCOPE_INVALID,
        BINDING_OR_CONTEXT_DRIFT,
        PARENT_NOT_QUARANTINED
    }

    /**
     * The check order matters. For example, a child that is already TRUSTED but has stale evidence
     * reports ALREADY_TRUSTED, because the disposition check runs before the staleness checks.
     */
    public Result evaluate(CorrectiveChildTrustAuthorityFacts x) {
        // A null input has no facts to reference, so `out` records AVAILABLE as the current
        // disposition and uses "missing" in place of the facts identity.
        if (x == null) return out(null, Decision.BLOCK, Reason.STALE_REVIEW, "");
        CorrectiveChildTrustReviewFacts f = x.reviewFacts();
        // A review that is not eligible ends with NO_ACTION before any current-state comparison is
        // made.
        if (x.reviewResult().decision()
                != CorrectiveChildTrustReviewPolicy.Decision
                        .ELIGIBLE_FOR_PRODUCTIVE_TRUST_GATE)
            return out(x, Decision.NO_ACTION, Reason.REVIEW_NOT_ELIGIBLE, "");
        // The review identity in the policy result must still be the one read from the current
        // state; otherwise the review is treated as stale.
        if (!x.reviewResult().reviewIdentity().equals(x.currentReviewIdentity()))
            return out(x, Decision.BLOCK, Reason.STALE_REVIEW, "");
        if (!f.currentChildId().equals(x.currentChild()))
            return out(x, Decision.BLOCK, Reason.WRONG_CHILD, "");
        // A trusted child is not an error. The reason reflects scope health: KNOWN gives
        // ALREADY_TRUSTED, and any other health gives TRUST_SCOPE_UNKNOWN.
        if (x.currentDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED)
            return out(
                    x,
                    Decision.NO_ACTION,
                    x.requestedScope().health() == TrustedAuthorityScope.Health.KNOWN
                            ? Reason.ALREADY_TRUSTED
                            : Reason.TRUST_SCOPE_UNKNOWN,
                    "");
        // TRUSTED has already been handled, so this blocks every disposition other than
        // EXPERIMENTAL.
        if (x.currentDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)
            return out(x, Decision.BLOCK, Reason.CHILD_NOT_EXPERIMENTAL, "");
        // Each review-time value in the review facts must equal its current reading. In addition,
        // the registry must be READY and the fresh flag must be set.
        if (!f.currentStrategyIdentity().equals(x.currentStrategy())
                || !f.currentSemanticFingerprint().equals(x.currentFingerprint())
                || !f.currentRegistrationIdentity().equals(x.currentRegistration())
                || !f.currentRegistryHead().equals(x.currentRegistryHead())
                || x.registryStatus() != GeneratedCandidateRegistry.Status.READY
                || !f.currentLifecycleBase().equals(x.currentLifecycleBase())
                || !f.currentEvidenceSetIdentity().equals(x.currentEvidenceSet())
                || !x.fresh()) return out(x, Decision.BLOCK, Reason.STALE_SPEC_REGISTRY_LIFECYCLE_OR_EVIDENCE, "");
        if (!f.currentPromotionProvenance().equals(x.currentPromotion())
                || !f.parentQuarantineIdentity().equals(x.currentQuarantineIdentity()))
            return out(x, Decision.BLOCK, Reason.STALE_PROMOTION_OR_QUARANTINE, "");
        // Late negative evidence, conflict or evidence not owned by the child blocks outright.
        // Because this runs before the uncertainty check, a conflicted and uncertain case blocks
        // rather than defers.
        if (x.lateNegative() || x.conflict() || !x.childOwned())
            return out(x, Decision.BLOCK, Reason.LATE_RISK_OR_FOREIGN_EVIDENCE, "");
        // Uncertainty on its own is the only path that returns DEFER.
        if (x.uncertainty()) return out(x, Decision.DEFER, Reason.LATE_RISK_OR_FOREIGN_EVIDENCE, "");
        if (x.correctness() != SemanticVerdict.PASS
                || x.safety() != SafetyVerdict.SAFE
                || x.rollback() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
                || x.recovery() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED)
            return out(x, Decision.BLOCK, Reason.CORRECTNESS_SAFETY_OR_RECOVERY_FAILURE, "");
        // The effective scope and runtime side must agree three ways: between the requested scope,
        // these facts and the review facts. The side must also be COMPATIBLE, and repeatability
        // and breadth must be unchanged since the review.
        if (x.requestedScope().health() != TrustedAuthorityScope.Health.KNOWN
                || !x.requestedScope().effectiveScope().equals(x.effectiveScope())
                || x.requestedScope().runtimeSide() != x.runtimeSide()
                || !f.currentEffectiveScope().equals(x.effectiveScope())
                || f.runtimeSide() != x.runtimeSide()
                || x.sideCompatibility()
                        != CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility
                                .COMPATIBLE
                || x.currentRepeatability() != f.currentRepeatability()
                || x.currentBreadth() != f.currentBreadth())
            return out(x, Decision.BLOCK, Reason.RUNTIME_OR_SCOPE_INVALID, "");
        // Binding and applicability are compared as literal strings with the literal as receiver,
        // so a null value fails the check instead of throwing. Source, session, reload epoch and
        // context must all match the review facts.
        if (!"BOUND".equals(x.binding())
                || !"COMPATIBLE".equals(x.applicability())
                || !f.coherentSourceIdentity().equals(x.source())
                || f.sessionId() != x.session()
                || f.reloadEpoch() != x.reload()
                || !f.contextStateIdentity().equals(x.context()))
            return out(x, Decision.BLOCK, Reason.BINDING_OR_CONTEXT_DRIFT, "");
        // The parent must be QUARANTINED; this is checked last, after every child-side condition.
        if (x.parentDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
            return out(x, Decision.BLOCK, Reason.PARENT_NOT_QUARANTINED, "");
        // The fixed literals "EXPERIMENTAL|TRUSTED" and "QUARANTINED" bind the requested
        // transition and the parent's state into the hash. As a result, the same inputs always
        // produce the same request identity.
        String request =
                "sha256:"
                        + ContractValues.sha256(
                                POLICY_VERSION
                                        + "|"
                                        + x.reviewResult().reviewIdentity()
                                        + "|"
                                        + x.identity()
                                        + "|"
                                        + x.currentChild()
                                        + "|EXPERIMENTAL|TRUSTED|"
                                        + x.currentEvidenceSet()
                                        + "|"
                                        + x.currentPromotion()
                                        + "|"
                                        + f.readinessFacts().parentCandidateId()
                                        + "|"
                                        + x.currentQuarantineIdentity()
                                        + "|QUARANTINED|"
                                        + x.requestedScope().identity()
                                        + "|"
                                        + x.effectiveScope()
                                        + "|"
                                        + x.runtimeSide());
        return out(x, Decision.ALLOW_TRUST_REQUEST, Reason.EXACT_SCOPE_BOUND_TRUST_REQUEST, request);
    }

    /**
     * Every result is built here. A null facts record gives AVAILABLE as the current disposition
     * and empty scope strings. Non-allowing outcomes pass an empty request, so their decision hash
     * input ends in a trailing "|".
     */
    private static Result out(
            CorrectiveChildTrustAuthorityFacts f,
            Decision d,
            Reason r,
            String request) {
        CandidateLifecycleSnapshot.CandidateDisposition current =
                f == null
                        ? CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
                        : f.currentDisposition();
        String scope = f == null ? "" : f.effectiveScope();
        String sid = f == null ? "" : f.requestedScope().identity();
        // The decision identity covers the facts identity, the decision, the reason and the
        // request. Two results from the same facts therefore share an identity only if the outcome
        // is also the same.
        String id =
                "sha256:"
                        + ContractValues.sha256(
                                POLICY_VERSION
                                        + "|"
                                        + (f == null ? "missing" : f.identity())
                                        + "|"
                                        + d
                                        + "|"
                                        + r
                                        + "|"
                                        + request);
        // The target is always TRUSTED, and all seven effect flags are false, because the policy
        // only computes a decision.
        return new Result(
                d,
                r,
                current,
                CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED,
                scope,
                sid,
                request,
                id,
                false,
                false,
                false,
                false,
                false,
                false,
                false);
    }

    public record Result(
            Decision decision,
            Reason reason,
            CandidateLifecycleSnapshot.CandidateDisposition currentDisposition,
            CandidateLifecycleSnapshot.CandidateDisposition targetDisposition,
            String effectiveScope,
            String scopeIdentity,
            String trustRequestIdentity,
            String decisionIdentity,
            boolean writeAttempted,
            boolean eventPersisted,
            boolean trustedGranted,
            boolean parentReleased,
            boolean p2cAttempted,
            boolean executionTriggered,
            boolean permanentApplied) {}
}
