/*
 * Decides whether a captured bridge fact set may go on to the existing corrective synthesis
 * registration pipeline. It checks, in order, the intent result, freshness against current state,
 * budget and descendant conflicts, the pipeline target, identity and lineage flags, and requested
 * inheritance or promotion; the first failure decides. Every Result names the fixed target, allows
 * at most one descendant intent and reports all seven attempt flags as false.
 */
package org.evrivel.experiment;

public final class CorrectiveReentryPipelineBridgePreflight {
    public static final String POLICY_VERSION = "ao-corrective-reentry-pipeline-bridge-v1";
    public static final String PIPELINE_TARGET = "EXISTING_CORRECTIVE_SYNTHESIS_REGISTRATION_PIPELINE_V1";
    public enum Decision { READY_FOR_EXISTING_CORRECTIVE_PIPELINE, DEFER, BLOCK, NO_ACTION }
    public enum Reason { EXACT_SAFE_HANDOFF, INTENT_NOT_READY, INTENT_DEFERRED, STALE_OR_MISMATCH, BUDGET_OR_DESCENDANT_CONFLICT, PIPELINE_MISMATCH, IDENTITY_OR_LINEAGE_INVALID, AUTHORITY_INHERITANCE_OR_PROMOTION }
    public record Result(Decision decision, Reason reason, String bridgeIdentity, String pipelineTarget, int maximumDescendantIntents, boolean synthesisAttempted, boolean registrationAttempted, boolean lifecycleWriteAttempted, boolean trustInherited, boolean evidenceInherited, boolean releaseAttempted, boolean executionTriggered) {}

    public Result evaluate(CorrectiveReentryPipelineBridgeFacts f) {
        if (f == null) return out(null, Decision.BLOCK, Reason.STALE_OR_MISMATCH);
        // The intent policy is re-run here instead of trusting the stored result, and any
        // difference blocks as stale. The intent may be null; it is used only after the ALLOW
        // check below.
        CorrectiveReentryIntentPolicy.Result ir = new CorrectiveReentryIntentPolicy().evaluate(f.intentFacts());
        CorrectiveReentryIntent i = ir.intent();
        if (!ir.equals(f.intentResult())) return out(f, Decision.BLOCK, Reason.STALE_OR_MISMATCH);
        if (ir.decision() == CorrectiveReentryIntentPolicy.Decision.NO_ACTION) return out(f, Decision.NO_ACTION, Reason.INTENT_NOT_READY);
        if (ir.decision() == CorrectiveReentryIntentPolicy.Decision.DEFER) return out(f, Decision.DEFER, Reason.INTENT_DEFERRED);
        // Any intent decision other than NO_ACTION, DEFER or ALLOW blocks, and so does an ALLOW
        // without an intent.
        if (ir.decision() != CorrectiveReentryIntentPolicy.Decision.ALLOW_CORRECTIVE_REENTRY_INTENT || i == null) return out(f, Decision.BLOCK, Reason.INTENT_NOT_READY);
        // Freshness compares the intent's recorded identities with the current values captured in
        // the facts. The parent must also still be QUARANTINED.
        boolean fresh = i.identity().equals(f.expectedIntentIdentity())
                && f.currentParentDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                && i.quarantineProvenanceIdentity().equals(f.currentQuarantineProvenanceIdentity())
                && i.regressionEvidenceIdentity().equals(f.currentRegressionEvidenceIdentity())
                && i.lineageIdentity().equals(f.currentLineageIdentity())
                && i.strategyIdentity().equals(f.currentStrategyIdentity())
                && i.semanticFingerprint().equals(f.currentSemanticFingerprint())
                && i.runtimeSide().equals(f.currentRuntimeSide())
                && i.contextIdentity().equals(f.currentContextIdentity());
        if (!fresh) return out(f, Decision.BLOCK, Reason.STALE_OR_MISMATCH);
        // The budget must be exactly 1; a budget of 0 or 2 blocks.
        if (f.budget() != 1 || f.activeDescendantAmbiguity()) return out(f, Decision.BLOCK, Reason.BUDGET_OR_DESCENDANT_CONFLICT);
        // Matching the expected value alone is not enough: the target must also equal
        // PIPELINE_TARGET, so changing both fields together still blocks.
        if (!f.pipelineTarget().equals(PIPELINE_TARGET) || !f.pipelineTarget().equals(f.expectedPipelineTarget())) return out(f, Decision.BLOCK, Reason.PIPELINE_MISMATCH);
        if (!f.futureCandidateIdDistinct() || !f.futureLineagePreservesParent()) return out(f, Decision.BLOCK, Reason.IDENTITY_OR_LINEAGE_INVALID);
        if (f.trustInheritanceRequested() || f.evidenceInheritanceRequested() || f.quarantineInheritanceRequested() || f.directLifecyclePromotionRequested()) return out(f, Decision.BLOCK, Reason.AUTHORITY_INHERITANCE_OR_PROMOTION);
        return out(f, Decision.READY_FOR_EXISTING_CORRECTIVE_PIPELINE, Reason.EXACT_SAFE_HANDOFF);
    }
    private static Result out(CorrectiveReentryPipelineBridgeFacts f, Decision d, Reason r) {
        // Unlike the outcome policy, the hashed text here also includes the pipeline target. A
        // null fact set contributes an empty facts part.
        String c = (f == null ? "" : f.identity()) + "|" + d + "|" + r + "|" + PIPELINE_TARGET + "|" + POLICY_VERSION;
        return new Result(d, r, "sha256:" + ContractValues.sha256(c), PIPELINE_TARGET, 1, false, false, false, false, false, false, false);
    }
}
