/*
 * Runs the disposition policy and returns its result unchanged. It also keeps a flattened,
 * string-based snapshot of the last non-null evaluation for observation.
 */
package org.evrivel.experiment;

/** Passive disposition-preflight observation; it never releases, supersedes, rehabilitates, or attempts lifecycle writes. */
public final class QuarantinedParentDispositionPreflight {
    private final QuarantinedParentDispositionPolicy policy=new QuarantinedParentDispositionPolicy();
    /**
     * Volatile so that snapshot(), which takes no lock, sees the latest record written by the
     * synchronized evaluate.
     */
    private volatile Snapshot last=empty();
    /**
     * A null fact record still gets a BLOCKED result but leaves the previous snapshot in place.
     * Scope lists are joined with commas. childCurrentHealth combines registry, specs,
     * correctness, safety and late regression only, without binding or applicability.
     */
    public synchronized QuarantinedParentDispositionPolicy.Result evaluate(QuarantinedParentDispositionFacts f){ final var r=policy.evaluate(f); if(f!=null) last=new Snapshot(f.parent().value(),f.child().value(),f.lineageIdentity(),f.parentDisposition().name(),f.childDisposition().name(),f.quarantineProvenance(),f.trustProvenance(),f.parentEvidenceSetIdentity(),f.childEvidenceSetIdentity(),String.join(",",f.coverage().harmfulScopes()),f.childTrustedScope().effectiveScope(),String.join(",",f.coverage().coveredScopes()),String.join(",",f.coverage().uncoveredScopes()),f.coverage().health().name(),f.parentNegativeHistory(),f.registryHealthy()&&f.specsUnchanged()&&f.correctnessHealthy()&&f.safetyHealthy()&&!f.childLateRegression(),f.parentOwnNewEvidence()&&f.historicalCauseNoLongerApplies(),r.decision().name(),r.reason().name(),r.reviewIdentity(),false,false,false,false,false,false,false); return r; }
    /**
     * Before any evaluation, snapshot() returns this placeholder with empty strings, UNKNOWN
     * dispositions and NO_ACTION.
     */
    public Snapshot snapshot(){return last;} private static Snapshot empty(){return new Snapshot("","","", "UNKNOWN","UNKNOWN","","","","","","","","","UNKNOWN","",false,false,"NO_ACTION","IDENTITY_OR_LINEAGE_MISMATCH","",false,false,false,false,false,false,false);}
    /**
     * The seven trailing action flags are always false, because both evaluate and empty set them
     * that way.
     */
    public record Snapshot(String parent,String child,String lineageIdentity,String parentDisposition,String childDisposition,String quarantineProvenance,String trustProvenance,String parentEvidenceSet,String childEvidenceSet,String harmfulScopes,String trustedScope,String coveredScopes,String uncoveredScopes,String coverageHealth,String parentNegativeHistory,boolean childCurrentHealth,boolean rehabilitationEvidencePresent,String decision,String reason,String reviewIdentity,boolean parentReleased,boolean parentSuperseded,boolean parentRehabilitated,boolean lifecycleWriteAttempted,boolean p2cAttempted,boolean executionTriggered,boolean permanentApplied){}
}
