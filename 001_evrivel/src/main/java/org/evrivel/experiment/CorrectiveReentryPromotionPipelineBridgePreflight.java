/*
 * Decides whether a bridge fact set may go to the existing promotion pipeline. It checks in a
 * fixed order: that the readiness result is consistent, the readiness decision, each recorded
 * identity against its current value, rollback and recovery verification, and finally any
 * inheritance or authority request. The first failing check fixes the decision and reason, so
 * facts with both a stale identity and an execution request report STALE_OR_MISMATCH. Every Result
 * has all eight attempted or inherited flags set to false.
 */
package org.evrivel.experiment;

public final class CorrectiveReentryPromotionPipelineBridgePreflight {
    public static final String POLICY_VERSION = "ao-corrective-reentry-promotion-pipeline-bridge-v1";
    public enum Decision {READY_FOR_EXISTING_PROMOTION_PIPELINE, NEEDS_MORE_EVIDENCE, BLOCK, NO_ACTION}
    public enum Reason {EXACT_SECOND_GENERATION_HANDOFF, READINESS_REQUIRES_EVIDENCE, READINESS_NOT_ACTIONABLE,
        STALE_OR_MISMATCH, ROLLBACK_OR_RECOVERY_DEGRADED, INHERITANCE_OR_AUTHORITY_ATTEMPT}
    public record Result(Decision decision, Reason reason, String bridgeIdentity, boolean promotionAttempted,
            boolean lifecycleWriteAttempted, boolean trustInherited, boolean evidenceInherited,
            boolean executionTriggered, boolean parentReleased, boolean p2cAttempted,
            boolean permanentApplied) {}

    public Result evaluate(CorrectiveReentryPromotionPipelineBridgeFacts f){
        if(f==null) return out(null,Decision.BLOCK,Reason.STALE_OR_MISMATCH);
        CorrectiveReentryPromotionReadinessPolicy.Result r=new CorrectiveReentryPromotionReadinessPolicy().evaluate(f.readinessFacts());
        // The readiness policy is re-run rather than taken from the facts, so a stored result that
        // no longer matches its facts blocks.
        if(!r.equals(f.readinessResult())) return out(f,Decision.BLOCK,Reason.STALE_OR_MISMATCH);
        if(r.decision()==CorrectiveReentryPromotionReadinessPolicy.Decision.READY_FOR_MORE_TESTING)
            return out(f,Decision.NEEDS_MORE_EVIDENCE,Reason.READINESS_REQUIRES_EVIDENCE);
        if(r.decision()!=CorrectiveReentryPromotionReadinessPolicy.Decision.READY_FOR_PROMOTION_REVIEW)
            return out(f,Decision.NO_ACTION,Reason.READINESS_NOT_ACTIONABLE);
        // Requires the parent to still be QUARANTINED, the registry READY, the child id unchanged,
        // and each recorded identity equal to its current value. Because eq counts a null as a
        // mismatch, missing identities block rather than matching each other.
        if(!(r.readinessIdentity().equals(f.expectedReadinessIdentity()) && f.currentParentDisposition()==CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
            && f.currentChildCandidateId().equals(f.readinessFacts().childCandidateId()) && eq(f.reentryIntentIdentity(),f.currentReentryIntentIdentity())
            && eq(f.initialPipelineBridgeIdentity(),f.currentInitialPipelineBridgeIdentity()) && eq(f.synthesisRegistrationIdentity(),f.currentSynthesisRegistrationIdentity())
            && eq(f.admissionReservationIdentity(),f.currentAdmissionReservationIdentity()) && eq(f.experimentalCycleIdentity(),f.currentExperimentalCycleIdentity())
            && eq(f.outcomeGovernanceIdentity(),f.currentOutcomeGovernanceIdentity()) && eq(f.evidenceSetIdentity(),f.currentEvidenceSetIdentity())
            && eq(f.lineageIdentity(),f.currentLineageIdentity()) && eq(f.registrationIdentity(),f.currentRegistrationIdentity())
            && f.registryStatus()==GeneratedCandidateRegistry.Status.READY && eq(f.strategyIdentity(),f.currentStrategyIdentity())
            && eq(f.semanticFingerprint(),f.currentSemanticFingerprint()) && eq(f.runtimeIdentity(),f.currentRuntimeIdentity())
            && eq(f.contextIdentity(),f.currentContextIdentity()) && eq(f.runtimeSide(),f.currentRuntimeSide())))
            return out(f,Decision.BLOCK,Reason.STALE_OR_MISMATCH);
        if(!f.rollbackVerified() || !f.recoveryVerified()) return out(f,Decision.BLOCK,Reason.ROLLBACK_OR_RECOVERY_DEGRADED);
        if(f.parentEvidenceInheritanceRequested() || f.oldTrustInheritanceRequested() || f.directPromotionRequested()
                || f.executionRequested() || f.parentReleaseRequested()) return out(f,Decision.BLOCK,Reason.INHERITANCE_OR_AUTHORITY_ATTEMPT);
        return out(f,Decision.READY_FOR_EXISTING_PROMOTION_PIPELINE,Reason.EXACT_SECOND_GENERATION_HANDOFF);
    }
    /**
     * Returns false when a is null and, through String.equals, when b is null, so two nulls never
     * count as equal.
     */
    private static boolean eq(String a,String b){return a!=null&&a.equals(b);}
    private static Result out(CorrectiveReentryPromotionPipelineBridgeFacts f,Decision d,Reason r){
        // Hashes the facts identity, or an empty string for null facts, joined by bars with the
        // decision, reason and policy version. The same facts therefore get a different bridge
        // identity for each outcome or POLICY_VERSION.
        return new Result(d,r,"sha256:"+ContractValues.sha256((f==null?"":f.identity())+"|"+d+"|"+r+"|"+POLICY_VERSION),false,false,false,false,false,false,false,false);}
}
