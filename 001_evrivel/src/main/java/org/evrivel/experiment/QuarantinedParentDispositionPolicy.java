/*
 * Maps a sealed disposition fact record to one review decision and reason by checking gates in a
 * fixed order, where the first failing gate wins. It seals the outcome with a review identity, and
 * no result it returns reports a release, supersession, rehabilitation or write.
 */
package org.evrivel.experiment;

/** Fail-closed disposition review; every action flag remains false. */
public final class QuarantinedParentDispositionPolicy {
    /**
     * This string is part of every review identity, so changing it changes the identity of every
     * result.
     */
    public static final String POLICY_VERSION = "ao-quarantined-parent-post-repair-disposition-review-v1";
    public enum Decision { RETAIN_QUARANTINE, ELIGIBLE_FOR_SUPERSESSION_REVIEW, ELIGIBLE_FOR_REHABILITATION_REVIEW, NEEDS_MORE_EVIDENCE, BLOCKED, NO_ACTION }
    public enum Reason { FULL_EXACT_COVERAGE, PARENT_OWN_CAUSE_CHANGE_EVIDENCE, PARTIAL_OR_NO_COVERAGE, UNKNOWN_COVERAGE, IDENTITY_OR_LINEAGE_MISMATCH, PARENT_NOT_QUARANTINED, CHILD_NOT_SCOPE_BOUND_TRUSTED, CHILD_HEALTH_OR_DRIFT, FOREIGN_OR_STALE_EVIDENCE }
    /** Read-only disposition decision; all action booleans are invariantly false. */
    public record Result(Decision decision, Reason reason, String coverageIdentity, String reviewIdentity, boolean parentReleased,
                         boolean parentSuperseded, boolean parentRehabilitated, boolean lifecycleWriteAttempted,
                         boolean p2cAttempted, boolean executionTriggered, boolean permanentApplied) {}
    /**
     * Gate order decides the outcome. A record that is both not quarantined and stale gets
     * NO_ACTION rather than BLOCKED. Parent evidence that the historical cause no longer applies
     * yields rehabilitation review before coverage is consulted, even when coverage is FULL. Child
     * binding and applicability count as child health here. The final switch has no default, so it
     * must name every coverage health constant to compile.
     */
    public Result evaluate(QuarantinedParentDispositionFacts f) { if(f==null) return out(null,Decision.BLOCKED,Reason.IDENTITY_OR_LINEAGE_MISMATCH); if(!f.exactLineage()||blank(f.lineageIdentity())||blank(f.correctiveRegistrationIdentity())||blank(f.quarantineRequestIdentity())||blank(f.quarantineProvenance())||blank(f.trustRequestIdentity())||blank(f.trustProvenance())) return out(f,Decision.BLOCKED,Reason.IDENTITY_OR_LINEAGE_MISMATCH); if(f.parentDisposition()!=CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) return out(f,Decision.NO_ACTION,Reason.PARENT_NOT_QUARANTINED); if(f.childDisposition()!=CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED||f.childTrustedScope().health()!=TrustedAuthorityScope.Health.KNOWN) return out(f,Decision.RETAIN_QUARANTINE,Reason.CHILD_NOT_SCOPE_BOUND_TRUSTED); if(!f.registryHealthy()||!f.specsUnchanged()||!f.bindingValid()||!f.applicabilityValid()||!f.correctnessHealthy()||!f.safetyHealthy()||f.childLateRegression()) return out(f,Decision.RETAIN_QUARANTINE,Reason.CHILD_HEALTH_OR_DRIFT); if(f.foreignEvidence()||!f.freshContext()||!f.sourceCurrent()||!f.sessionCurrent()||!f.reloadCurrent()) return out(f,Decision.BLOCKED,Reason.FOREIGN_OR_STALE_EVIDENCE); if(f.parentOwnNewEvidence()&&f.historicalCauseNoLongerApplies()) return out(f,Decision.ELIGIBLE_FOR_REHABILITATION_REVIEW,Reason.PARENT_OWN_CAUSE_CHANGE_EVIDENCE); return switch(f.coverage().health()){case FULL->out(f,Decision.ELIGIBLE_FOR_SUPERSESSION_REVIEW,Reason.FULL_EXACT_COVERAGE);case UNKNOWN->out(f,Decision.NEEDS_MORE_EVIDENCE,Reason.UNKNOWN_COVERAGE);case PARTIAL,NONE->out(f,Decision.RETAIN_QUARANTINE,Reason.PARTIAL_OR_NO_COVERAGE);}; }
    /**
     * Null, empty and whitespace-only identities all count as blank.
     */
    private static boolean blank(String s){return s==null||s.isBlank();}
    /**
     * For null facts the coverage identity is empty, and the word "missing" replaces the facts
     * identity in the hashed review string.
     */
    private static Result out(QuarantinedParentDispositionFacts f,Decision d,Reason r){final var cov=f==null?"":f.coverage().identity(); final var id="sha256:"+ContractValues.sha256(POLICY_VERSION+"|"+(f==null?"missing":f.identity())+"|"+cov+"|"+d+"|"+r); return new Result(d,r,cov,id,false,false,false,false,false,false,false);}
}
