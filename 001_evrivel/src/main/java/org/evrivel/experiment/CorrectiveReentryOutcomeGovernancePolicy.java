/*
 * Turns one set of re-entry outcome facts into a decision and reason through a fixed series of
 * checks, where the first failing check decides. Each outcome is wrapped in a Result whose
 * identity hashes the facts' identity, the decision, the reason and the policy version. The policy
 * only decides: every Result it returns reports all eight attempt flags as false.
 */
package org.evrivel.experiment;

public final class CorrectiveReentryOutcomeGovernancePolicy {
    public static final String POLICY_VERSION = "ao-corrective-reentry-outcome-governance-v1";
    public enum Decision { CONSIDER_REENTRY_CHILD, NEEDS_MORE_EVIDENCE, REJECT_REENTRY_CHILD, QUARANTINE_REENTRY_CHILD_REVIEW, NO_ACTION, BLOCKED }
    public enum Reason { CLEAN_IMPROVEMENT, NO_EFFECT_REQUIRES_EVIDENCE, INCONCLUSIVE_REQUIRES_EVIDENCE, CAUSAL_REGRESSION, SAFETY_CORRECTNESS_OR_RECOVERY_FAILURE, CYCLE_NOT_FINALIZED, STALE_OR_MISMATCH, FOREIGN_EVIDENCE }
    public record Result(Decision decision, Reason reason, String governanceIdentity, boolean promotionAttempted, boolean trustAttempted, boolean quarantineWriteAttempted, boolean newChildAttempted, boolean executionTriggered, boolean parentReleased, boolean p2cAttempted, boolean permanentApplied) {}
    public Result evaluate(CorrectiveReentryOutcomeGovernanceFacts f) {
        if (f == null) return out(null, Decision.BLOCKED, Reason.STALE_OR_MISMATCH);
        CorrectiveReentryControlledExperimentalCycleBoundary.Result c = f.cycle();
        // A cycle counts as finalized only with persisted child evidence, a non-blank causal
        // result identity and verified rollback. Anything short of that is NO_ACTION, not BLOCKED.
        if (c == null || !c.childEvidencePersisted() || c.causalResultIdentity().isBlank() || !c.rollbackVerified()) return out(f, Decision.NO_ACTION, Reason.CYCLE_NOT_FINALIZED);
        // Staleness checks run before any verdict is read. The cycle must match the expected
        // handoff, child, registration and causal result, and each recorded identity must equal
        // its current counterpart. The parent must still be QUARANTINED, the registry READY, and
        // the causal result owned by this child.
        if (!c.handoffIdentity().equals(f.expectedHandoffIdentity()) || !c.childCandidateId().equals(f.childCandidateId()) || !c.registrationIdentity().equals(f.registrationIdentity()) || !c.causalResultIdentity().equals(f.causalResultIdentity()) || !f.causalResultIdentity().equals(f.currentCausalResultIdentity()) || f.parentDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED || !f.strategyIdentity().equals(f.currentStrategyIdentity()) || !f.semanticFingerprint().equals(f.currentSemanticFingerprint()) || f.registryStatus() != GeneratedCandidateRegistry.Status.READY || !f.childEvidenceSetIdentity().equals(f.currentChildEvidenceSetIdentity()) || !f.lineageIdentity().equals(f.currentLineageIdentity()) || !f.runtimeIdentity().equals(f.currentRuntimeIdentity()) || !f.contextIdentity().equals(f.currentContextIdentity()) || !f.runtimeSide().equals(f.currentRuntimeSide()) || !c.causalResultOwner().equals(f.childCandidateId())) return out(f, Decision.BLOCKED, Reason.STALE_OR_MISMATCH);
        if (f.foreignEvidence()) return out(f, Decision.BLOCKED, Reason.FOREIGN_EVIDENCE);
        // Any correctness, safety or recovery failure overrides performance, so an IMPROVED child
        // that fails safety still goes to review quarantine.
        if (f.correctness() != SemanticVerdict.PASS || f.safety() != SafetyVerdict.SAFE || f.recovery() != CorrectiveOutcomeGovernanceFacts.Status.VERIFIED) return out(f, Decision.QUARANTINE_REENTRY_CHILD_REVIEW, Reason.SAFETY_CORRECTNESS_OR_RECOVERY_FAILURE);
        // With no default, this switch expression must name every performance verdict.
        // INCONCLUSIVE and UNCERTAIN_NEAR_THRESHOLD share one outcome.
        return switch (f.performance()) {
            case IMPROVED -> out(f, Decision.CONSIDER_REENTRY_CHILD, Reason.CLEAN_IMPROVEMENT);
            case NO_EFFECT -> out(f, Decision.NEEDS_MORE_EVIDENCE, Reason.NO_EFFECT_REQUIRES_EVIDENCE);
            case REGRESSED -> out(f, Decision.REJECT_REENTRY_CHILD, Reason.CAUSAL_REGRESSION);
            case INCONCLUSIVE, UNCERTAIN_NEAR_THRESHOLD -> out(f, Decision.NEEDS_MORE_EVIDENCE, Reason.INCONCLUSIVE_REQUIRES_EVIDENCE);
        };
    }
    private static Result out(CorrectiveReentryOutcomeGovernanceFacts f, Decision d, Reason r) {
        // Null facts give an empty facts part, so those results differ only by decision and
        // reason. For foreign evidence, for example, the hashed text is the facts identity
        // followed by |BLOCKED|FOREIGN_EVIDENCE| and the policy version.
        String id = "sha256:" + ContractValues.sha256((f == null ? "" : f.identity()) + "|" + d + "|" + r + "|" + POLICY_VERSION);
        return new Result(d, r, id, false, false, false, false, false, false, false, false);
    }
}
