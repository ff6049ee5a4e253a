/*
 * Classifies the tested outcome of a child repair whose parent is quarantined into a decision, a
 * reason and a readiness label, and grants no authority. evaluate runs an ordered chain of checks
 * and returns at the first one that fires. The chain starts with stale or mismatched identities,
 * then checks parent state, ownership, lineage, binding and recovery. It then checks the causal
 * verdict, correctness and safety, and evidence quality, and ends with scope and positive count.
 * Every path goes through out, which hashes the policy version, the facts identity, the decision
 * and the reason into a decision identity.
 */
package org.evrivel.experiment;

public final class SuccessfulCorrectiveOutcomeGovernancePolicy {
    /**
     * Part of every decision identity hash, so changing this string changes the identity produced
     * for the same facts and decision.
     */
    public static final String POLICY_VERSION = "ao-corrective-outcome-governance-v1-preflight";

    public enum Decision { CONSIDER_CHILD, NEED_MORE_EVIDENCE, REJECT_REPAIR, RETAIN_QUARANTINE, NO_ACTION }

    public enum Reason {
        PROMISING_SINGLE_RESULT, REPEATED_POSITIVE, CONTEXT_EXACT_PROMISE,
        INCONCLUSIVE_RESULT, NO_EFFECT_RESULT, REGRESSED_RESULT,
        EVIDENCE_CONFLICT, UNCERTAIN_EVIDENCE, RECOVERY_NOT_VERIFIED,
        CORRECTNESS_OR_SAFETY_FAILURE, STALE_FACTS, WRONG_EVIDENCE_OWNER,
        PARENT_NOT_QUARANTINED, LINEAGE_MISMATCH, BINDING_UNAVAILABLE,
        SCOPE_UNREPRESENTABLE
    }

    public record Result(Decision decision, Reason reason, String readiness, String consideredContext,
                         String decisionIdentity, boolean parentReleased, boolean childPromoted,
                         boolean trustedGranted, boolean permanentApplied, boolean productiveWriteAttempted) {
        /**
         * Rejects a Result with any authority flag set to true by throwing
         * IllegalArgumentException, so every Result that exists reports that none of these actions
         * happened.
         */
        public Result {
            if (parentReleased || childPromoted || trustedGranted || permanentApplied || productiveWriteAttempted) {
                throw new IllegalArgumentException("policy cannot grant authority");
            }
        }
    }

    /**
     * Check order decides the outcome. For example, an INCONCLUSIVE result with failing safety
     * returns NEED_MORE_EVIDENCE, because the inconclusive check comes before the correctness and
     * safety check. Null facts or a null result return STALE_FACTS, and out records "missing" as
     * the facts identity.
     */
    public Result evaluate(CorrectiveOutcomeGovernanceFacts facts, CausalLearningRecord result) {
        // The facts are current only if all of these hold: the recomputed hash of the causal
        // record equals the stored identity, that identity equals the current one, the record's
        // candidate is the child, and the coherent source, session and reload epoch are still
        // current.
        if (facts == null || result == null
                || !new CausalLearningRecordCodec().recordHash(result).equals(facts.causalResultIdentity())
                || !facts.causalResultIdentity().equals(facts.currentCausalResultIdentity())
                || !result.candidateId().equals(facts.childCandidateId())
                || !facts.coherentSourceIdentity().equals(facts.currentCoherentSourceIdentity())
                || facts.sessionId() != facts.currentSessionId()
                || facts.reloadEpoch() != facts.currentReloadEpoch()) {
            return out(facts, Decision.RETAIN_QUARANTINE, Reason.STALE_FACTS, "BLOCKED", "");
        }
        // NO_ACTION rather than RETAIN_QUARANTINE, since there is no quarantine on the parent to
        // keep.
        if (facts.parentDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return out(facts, Decision.NO_ACTION, Reason.PARENT_NOT_QUARANTINED, "NOT_APPLICABLE", "");
        }
        if (!facts.exactChildOwnership()) {
            return out(facts, Decision.RETAIN_QUARANTINE, Reason.WRONG_EVIDENCE_OWNER, "BLOCKED", "");
        }
        // The child's lineage must list the parent strategy identity exactly, or the evidence
        // cannot be tied to this parent.
        if (!facts.lineageParentIdentities().contains(facts.parentStrategyIdentity())) {
            return out(facts, Decision.RETAIN_QUARANTINE, Reason.LINEAGE_MISMATCH, "BLOCKED", "");
        }
        // Calling equals on the constant means a null binding state counts as unbound instead of
        // throwing.
        if (!"BOUND".equals(facts.bindingState())) {
            return out(facts, Decision.RETAIN_QUARANTINE, Reason.BINDING_UNAVAILABLE, "BLOCKED", "");
        }
        // Both rollback and recovery must be VERIFIED; either one failing keeps the parent
        // quarantined.
        if (facts.rollbackStatus() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
                || facts.recoveryStatus() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED) {
            return out(facts, Decision.RETAIN_QUARANTINE, Reason.RECOVERY_NOT_VERIFIED, "BLOCKED", "");
        }
        if (facts.causalResult() == PerformanceVerdict.INCONCLUSIVE) {
            return out(facts, Decision.NEED_MORE_EVIDENCE, Reason.INCONCLUSIVE_RESULT, "INSUFFICIENT", "");
        }
        if (facts.correctness() != SemanticVerdict.PASS || facts.safety() != SafetyVerdict.SAFE) {
            return out(facts, Decision.REJECT_REPAIR, Reason.CORRECTNESS_OR_SAFETY_FAILURE, "REJECTED", "");
        }
        if (facts.evidenceConflict()) {
            return out(facts, Decision.NEED_MORE_EVIDENCE, Reason.EVIDENCE_CONFLICT, "CONFLICTING", "");
        }
        // Zero eligible evidence is treated the same as flagged uncertainty.
        if (facts.uncertainty() || facts.eligibleEvidenceCount() == 0) {
            return out(facts, Decision.NEED_MORE_EVIDENCE, Reason.UNCERTAIN_EVIDENCE, "INSUFFICIENT", "");
        }
        if (facts.causalResult() == PerformanceVerdict.REGRESSED) {
            return out(facts, Decision.REJECT_REPAIR, Reason.REGRESSED_RESULT, "REJECTED", "");
        }
        // With two or more eligible pieces of evidence, a no-effect result rejects the repair as
        // REJECTED. With exactly one, it asks for more evidence as INSUFFICIENT. Zero has already
        // returned at the uncertainty check.
        if (facts.causalResult() == PerformanceVerdict.NO_EFFECT) {
            return out(facts, facts.eligibleEvidenceCount() > 1
                            ? Decision.REJECT_REPAIR : Decision.NEED_MORE_EVIDENCE,
                    Reason.NO_EFFECT_RESULT,
                    facts.eligibleEvidenceCount() > 1 ? "REJECTED" : "INSUFFICIENT", "");
        }
        // Even a positive result cannot be considered when its scope cannot be represented.
        if (facts.scope() == CorrectiveOutcomeGovernanceFacts.Scope.UNREPRESENTABLE) {
            return out(facts, Decision.NEED_MORE_EVIDENCE, Reason.SCOPE_UNREPRESENTABLE, "INSUFFICIENT", "");
        }
        // For an exact-context scope the reason stays CONTEXT_EXACT_PROMISE whatever the count.
        // Only the readiness label follows positiveCount, and the context identity is returned as
        // the considered context.
        if (facts.scope() == CorrectiveOutcomeGovernanceFacts.Scope.CONTEXT_EXACT) {
            return out(facts, Decision.CONSIDER_CHILD, Reason.CONTEXT_EXACT_PROMISE,
                    facts.positiveCount() > 1 ? "REPEATED_POSITIVE" : "WORTH_FURTHER_TESTING",
                    facts.contextIdentity());
        }
        // Every other verdict that reaches here is treated as positive. A positiveCount of 2 gives
        // REPEATED_POSITIVE, and 1 or less gives PROMISING_SINGLE_RESULT with
        // WORTH_FURTHER_TESTING.
        return out(facts, Decision.CONSIDER_CHILD,
                facts.positiveCount() > 1 ? Reason.REPEATED_POSITIVE : Reason.PROMISING_SINGLE_RESULT,
                facts.positiveCount() > 1 ? "REPEATED_POSITIVE" : "WORTH_FURTHER_TESTING",
                facts.contextIdentity());
    }

    /**
     * The identity hash covers only the version, the facts identity, the decision and the reason.
     * Readiness and considered context are not hashed, so two results that differ only in context
     * share an identity.
     */
    private static Result out(CorrectiveOutcomeGovernanceFacts facts, Decision decision,
                              Reason reason, String readiness, String context) {
        String factsIdentity = facts == null ? "missing" : facts.identity();
        String identity = "sha256:" + ContractValues.sha256(POLICY_VERSION + "|" + factsIdentity
                + "|" + decision + "|" + reason);
        return new Result(decision, reason, readiness, context, identity,
                false, false, false, false, false);
    }
}
