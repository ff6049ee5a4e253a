/*
 * Maps a readiness facts record to a decision and a reason by applying gates in a fixed order,
 * where the first gate that matches wins. The blocking gates come first: staleness, governance,
 * parent quarantine, ownership, lineage, binding, recovery, and correctness or safety. The
 * evidence outcome is judged after them. Every Result gets a decision identity hashed from the
 * policy version, the facts identity, the decision, the reason and the scope. Every authority flag
 * is false, and the Result constructor enforces this.
 */
package org.evrivel.experiment;

public final class CorrectiveRepairReadinessPolicy {
    public static final String POLICY_VERSION = "ao-corrective-repair-readiness-v1";

    /**
     * The order decides which reason is reported. For example, a stale record that also contains
     * regressions reports STALE_FACTS. A null facts record is reported as stale instead of
     * throwing.
     */
    public Result evaluate(CorrectiveRepairReadinessFacts f) {
        if (f == null
                || !f.coherentSourceIdentity().equals(f.currentCoherentSourceIdentity())
                || f.sessionId() != f.currentSessionId()
                || f.reloadEpoch() != f.currentReloadEpoch()) {
            return out(f, Decision.BLOCKED, Reason.STALE_FACTS, "");
        }
        if (f.governanceDecision()
                != SuccessfulCorrectiveOutcomeGovernancePolicy.Decision.CONSIDER_CHILD) {
            return out(f, Decision.NOT_READY, Reason.GOVERNANCE_NOT_CONSIDERED, "");
        }
        if (f.parentDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return out(f, Decision.BLOCKED, Reason.PARENT_NOT_QUARANTINED, "");
        }
        if (!f.exactChildOwnership()) {
            return out(f, Decision.BLOCKED, Reason.FOREIGN_EVIDENCE, "");
        }
        if (!f.lineageMatches()) {
            return out(f, Decision.BLOCKED, Reason.LINEAGE_MISMATCH, "");
        }
        // Only the exact string BOUND passes.
        if (!"BOUND".equals(f.bindingState())) {
            return out(f, Decision.BLOCKED, Reason.BINDING_UNAVAILABLE, "");
        }
        if (f.rollbackStatus() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
                || f.recoveryStatus() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED) {
            return out(f, Decision.BLOCKED, Reason.RECOVERY_UNHEALTHY, "");
        }
        if (f.correctness() != SemanticVerdict.PASS || f.safety() != SafetyVerdict.SAFE) {
            return out(f, Decision.BLOCKED, Reason.CORRECTNESS_OR_SAFETY_FAILURE, "");
        }
        // Any negative record rejects, even when positives exist. CONFLICTING_EVIDENCE is reported
        // when both kinds are present, otherwise REGRESSION_PRESENT.
        if (f.conflict() || f.negativeCount() > 0) {
            return out(
                    f,
                    Decision.REJECTED,
                    f.conflict() ? Reason.CONFLICTING_EVIDENCE : Reason.REGRESSION_PRESENT,
                    "");
        }
        if (f.inconclusiveCount() > 0) {
            return out(f, Decision.READY_FOR_MORE_TESTING, Reason.INCONCLUSIVE_PRESENT, "");
        }
        if (f.uncertainty()) {
            return out(f, Decision.READY_FOR_MORE_TESTING, Reason.UNCERTAIN_EVIDENCE, "");
        }
        if (f.positiveCount() == 0) {
            return out(f, Decision.NOT_READY, Reason.NO_POSITIVE_EVIDENCE, "");
        }
        // This is the first branch that passes a scope to out. Example: positive 1, eligible 1,
        // scope CONTEXT_EXACT and one context c1 gives READY_FOR_MORE_TESTING, SINGLE_POSITIVE and
        // scope c1.
        if (f.positiveCount() == 1 || f.eligibleCount() < 2) {
            return out(f, Decision.READY_FOR_MORE_TESTING, Reason.SINGLE_POSITIVE, scope(f));
        }
        // An empty context set passes this check.
        if (f.contextIdentities().size() > 1) {
            return out(f, Decision.READY_FOR_MORE_TESTING, Reason.HETEROGENEOUS_CONTEXTS, "");
        }
        // Example: positive 3, eligible 3, contexts {c1} and scope CONTEXT_EXACT give
        // READY_FOR_PROMOTION_REVIEW with scope c1. Any other scope reaches REPEATED_POSITIVE with
        // an empty scope.
        if (f.scope() == CorrectiveOutcomeGovernanceFacts.Scope.CONTEXT_EXACT) {
            return out(
                    f,
                    Decision.READY_FOR_PROMOTION_REVIEW,
                    Reason.CONTEXT_SCOPED_REPEATABILITY,
                    scope(f));
        }
        return out(f, Decision.READY_FOR_PROMOTION_REVIEW, Reason.REPEATED_POSITIVE, "");
    }

    /**
     * The scope is the single context identity only when the facts are CONTEXT_EXACT and hold
     * exactly one context; otherwise it is empty.
     */
    private static String scope(CorrectiveRepairReadinessFacts f) {
        return f.scope() == CorrectiveOutcomeGovernanceFacts.Scope.CONTEXT_EXACT
                        && f.contextIdentities().size() == 1
                ? f.contextIdentities().first()
                : "";
    }

    /**
     * The hashed text repeats POLICY_VERSION and writes "missing" in place of the identity when
     * the facts are null.
     */
    private static Result out(
            CorrectiveRepairReadinessFacts f, Decision d, Reason r, String scope) {
        var id = "sha256:"
                + ContractValues.sha256("ao-corrective-repair-readiness-v1|"
                        + (f == null ? "missing" : f.identity())
                        + "|"
                        + d
                        + "|"
                        + r
                        + "|"
                        + scope);
        return new Result(d, r, scope, id, false, false, false, false, false);
    }

    public enum Decision {
        NOT_READY,
        READY_FOR_MORE_TESTING,
        READY_FOR_PROMOTION_REVIEW,
        REJECTED,
        BLOCKED
    }

    public enum Reason {
        GOVERNANCE_NOT_CONSIDERED,
        SINGLE_POSITIVE,
        REPEATED_POSITIVE,
        CONTEXT_SCOPED_REPEATABILITY,
        REGRESSION_PRESENT,
        CONFLICTING_EVIDENCE,
        INCONCLUSIVE_PRESENT,
        UNCERTAIN_EVIDENCE,
        HETEROGENEOUS_CONTEXTS,
        RECOVERY_UNHEALTHY,
        CORRECTNESS_OR_SAFETY_FAILURE,
        STALE_FACTS,
        FOREIGN_EVIDENCE,
        PARENT_NOT_QUARANTINED,
        LINEAGE_MISMATCH,
        BINDING_UNAVAILABLE,
        NO_POSITIVE_EVIDENCE
    }

    public record Result(
            Decision decision,
            Reason reason,
            String scopedContext,
            String decisionIdentity,
            boolean promotionAttempted,
            boolean trustedGranted,
            boolean parentReleased,
            boolean lifecycleWriteAttempted,
            boolean permanentApplied) {
        /**
         * Every Result must deny all five authorities, so a readiness outcome can never carry a
         * promotion or lifecycle change.
         */
        public Result {
            if (promotionAttempted
                    || trustedGranted
                    || parentReleased
                    || lifecycleWriteAttempted
                    || permanentApplied) {
                throw new IllegalArgumentException("readiness cannot grant authority");
            }
        }
    }
}
