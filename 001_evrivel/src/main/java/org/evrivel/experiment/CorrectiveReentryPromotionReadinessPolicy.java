/*
 * Classifies whether a reentry child is ready for promotion review by running its facts through an
 * ordered chain of checks, where the first check that fails fixes both the decision and the
 * reason. It first re-runs the outcome governance policy on the embedded governance facts and
 * requires that fresh result to equal the supplied one and to say CONSIDER_REENTRY_CHILD. It then
 * checks identity bindings, evidence contamination, safety and recovery, regressions and conflicts
 * before counting evidence. Every result is built by one helper that sets all side-effect flags
 * false and hashes a readiness identity from the facts, the decision, the reason and the policy
 * version.
 */
package org.evrivel.experiment;

/**
 * Side-effect-free policy classifying promotion readiness of a reentry child. It only
 * reports review readiness and never attempts promotion or trust.
 */
public final class CorrectiveReentryPromotionReadinessPolicy {

    public static final String POLICY_VERSION =
            "ao-corrective-reentry-promotion-readiness-v1";

    public enum Decision {
        READY_FOR_PROMOTION_REVIEW,
        READY_FOR_MORE_TESTING,
        NOT_READY,
        REJECTED,
        BLOCKED
    }

    public enum Reason {
        REPEATED_COHERENT_CHILD_EVIDENCE,
        SINGLE_IMPROVEMENT,
        INSUFFICIENT_OR_INCONCLUSIVE,
        LATE_REGRESSION,
        SAFETY_CORRECTNESS_OR_RECOVERY_FAILURE,
        CONFLICT_OR_UNCERTAINTY,
        FOREIGN_EVIDENCE,
        STALE_OR_MISMATCH,
        GOVERNANCE_NOT_CONSIDER
    }

    /**
     * The seven attempted/applied flags are always false, because out is the only place a Result
     * is built here and it hard-codes them.
     */
    public record Result(Decision decision, Reason reason, String readinessIdentity,
                         boolean promotionAttempted, boolean trustAttempted,
                         boolean quarantineWriteAttempted, boolean executionTriggered,
                         boolean parentReleased, boolean p2cAttempted,
                         boolean permanentApplied) {}

    /**
     * Check order matters: a child with both a binding mismatch and a safety failure reports
     * BLOCKED/STALE_OR_MISMATCH, because the binding check runs first; null facts short-circuit to
     * the same pair.
     */
    public Result evaluate(CorrectiveReentryPromotionReadinessFacts facts) {
        if (facts == null) return out(null, Decision.BLOCKED, Reason.STALE_OR_MISMATCH);
        // The governance result is recomputed rather than taken on trust, so a supplied result
        // that differs in any record component gives NOT_READY, as does a matching result whose
        // decision is anything other than CONSIDER_REENTRY_CHILD.
        CorrectiveReentryOutcomeGovernancePolicy.Result gov =
                new CorrectiveReentryOutcomeGovernancePolicy()
                        .evaluate(facts.governanceFacts());
        if (!gov.equals(facts.governanceResult())
                || gov.decision() != CorrectiveReentryOutcomeGovernancePolicy
                .Decision.CONSIDER_REENTRY_CHILD) {
            return out(facts, Decision.NOT_READY, Reason.GOVERNANCE_NOT_CONSIDER);
        }
        // exact lineage / registration / parent-quarantine / current binding
        if (!gov.governanceIdentity().equals(facts.expectedGovernanceIdentity())
                || facts.parentDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || !facts.childCandidateId().equals(
                facts.governanceFacts().childCandidateId())
                || !facts.registrationIdentity().equals(
                facts.currentRegistrationIdentity())
                || !facts.lineageIdentity().equals(facts.currentLineageIdentity())
                || !facts.strategyIdentity().equals(facts.currentStrategyIdentity())
                || !facts.semanticFingerprint().equals(facts.currentSemanticFingerprint())
                || facts.registryStatus() != GeneratedCandidateRegistry.Status.READY
                || !facts.evidenceSetIdentity().equals(facts.currentEvidenceSetIdentity())
                || !facts.runtimeIdentity().equals(facts.currentRuntimeIdentity())
                || !facts.contextIdentity().equals(facts.currentContextIdentity())
                || !facts.runtimeSide().equals(facts.currentRuntimeSide())) {
            return out(facts, Decision.BLOCKED, Reason.STALE_OR_MISMATCH);
        }
        // Contamination by parent or sibling evidence is only looked at once every identity is
        // bound to the current state, so it always blocks rather than rejects.
        if (facts.parentEvidenceContamination() || facts.siblingEvidenceContamination()) {
            return out(facts, Decision.BLOCKED, Reason.FOREIGN_EVIDENCE);
        }
        // Any single failed safety, correctness, rollback, recovery or scope flag rejects
        // outright, and this outranks regression counts and conflicts.
        if (!facts.correctnessClean() || !facts.safetyClean()
                || !facts.rollbackVerified() || !facts.recoveryVerified()
                || !facts.exactScopeRepresentable()) {
            return out(facts, Decision.REJECTED,
                    Reason.SAFETY_CORRECTNESS_OR_RECOVERY_FAILURE);
        }
        // One regressed record is enough to reject, however many improved records exist; for
        // example eligible 4, improved 3, regressed 1 gives REJECTED/LATE_REGRESSION.
        if (facts.regressedEvidence() > 0) {
            return out(facts, Decision.REJECTED, Reason.LATE_REGRESSION);
        }
        if (facts.unresolvedConflict() || facts.materialUncertainty()) {
            return out(facts, Decision.NOT_READY, Reason.CONFLICT_OR_UNCERTAINTY);
        }
        // Worked case: eligible 3, improved 2, inconclusive 0 reaches review; the same counts with
        // inconclusive 1 fall through, skip the single-improvement case and end as
        // READY_FOR_MORE_TESTING/INSUFFICIENT_OR_INCONCLUSIVE.
        if (facts.eligibleOwnedEvidence() >= 2 && facts.coherentImprovedEvidence() >= 2
                && facts.inconclusiveEvidence() == 0) {
            return out(facts, Decision.READY_FOR_PROMOTION_REVIEW,
                    Reason.REPEATED_COHERENT_CHILD_EVIDENCE);
        }
        // Only exactly one eligible and one improved record earn SINGLE_IMPROVEMENT; eligible 1
        // with improved 0, or eligible 2 with improved 1, both reach the final fallback.
        if (facts.eligibleOwnedEvidence() == 1
                && facts.coherentImprovedEvidence() == 1) {
            return out(facts, Decision.READY_FOR_MORE_TESTING, Reason.SINGLE_IMPROVEMENT);
        }
        return out(facts, Decision.READY_FOR_MORE_TESTING,
                Reason.INSUFFICIENT_OR_INCONCLUSIVE);
    }

    /**
     * Null facts hash as an empty string, so every null-facts result has the same identity;
     * otherwise the identity changes whenever the facts identity, decision, reason or
     * POLICY_VERSION changes.
     */
    private static Result out(CorrectiveReentryPromotionReadinessFacts facts,
                               Decision decision, Reason reason) {
        return new Result(decision, reason,
                "sha256:" + ContractValues.sha256(
                        (facts == null ? "" : facts.identity()) + "|" + decision + "|"
                                + reason + "|" + POLICY_VERSION),
                false, false, false, false, false, false, false);
    }
}
