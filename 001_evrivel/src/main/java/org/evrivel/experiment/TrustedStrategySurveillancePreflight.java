/*
 * Runs the surveillance policy under a lock and keeps a flattened string snapshot of the last
 * non-null evaluation, readable without locking. Null facts still return the BLOCKED result but
 * leave the snapshot unchanged.
 */
package org.evrivel.experiment;

public final class TrustedStrategySurveillancePreflight {
    private final TrustedStrategySurveillancePolicy policy = new TrustedStrategySurveillancePolicy();
    /**
     * Before any evaluation, the snapshot reports BLOCKED, IDENTITY_DRIFT and side UNKNOWN, so
     * readers never get null.
     */
    private volatile Snapshot last = new Snapshot("","","UNKNOWN","","BLOCKED","IDENTITY_DRIFT","",0,false,false,false,false,false,false);
    public synchronized TrustedStrategySurveillancePolicy.Result evaluate(TrustedStrategySurveillanceFacts f) {
        TrustedStrategySurveillancePolicy.Result r=policy.evaluate(f);
        // The snapshot's six action flags are written as false rather than copied from the result.
        if(f!=null) last=new Snapshot(f.candidateId().value(),f.trustedScope().identity(),f.trustedScope().runtimeSide().name(),f.identity(),r.decision().name(),r.reason().name(),r.assessmentIdentity(),r.ownedNewEvidence(),false,false,false,false,false,false);
        return r;
    }
    public Snapshot snapshot(){return last;}
    public record Snapshot(String candidate,String trustedScope,String runtimeSide,String factsIdentity,String decision,String reason,String assessmentIdentity,int ownedNewEvidence,boolean trustRevocationCommitted,boolean quarantineWritten,boolean lifecycleWriteAttempted,boolean p2cAttempted,boolean executionTriggered,boolean permanentApplied){}
}
