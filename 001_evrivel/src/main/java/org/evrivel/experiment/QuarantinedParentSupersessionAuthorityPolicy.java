/*
 * Turns an eligible supersession review into a request identity for moving the parent from
 * QUARANTINED to SUPERSEDED. It re-evaluates the review itself and accepts the supplied review
 * result only when that result equals the replay. A result not produced from these exact facts is
 * therefore blocked, and every returned action flag is false.
 */
package org.evrivel.experiment;

/** Request admission only: it computes a supersession request identity and performs no write. */
public final class QuarantinedParentSupersessionAuthorityPolicy {
    public static final String POLICY_VERSION = "ao-quarantined-parent-productive-supersession-authority-v1";
    public enum Decision { ALLOW_SUPERSESSION_REQUEST, BLOCK, NO_ACTION }
    public enum Reason { EXACT_PRODUCTIVE_SUPERSESSION_REQUEST, REVIEW_NOT_ELIGIBLE, REVIEW_REPLAY_MISMATCH }
    public record Result(Decision decision, Reason reason, String supersessionRequestIdentity, String decisionIdentity,
                         boolean writeAttempted, boolean parentReleased, boolean parentRehabilitated, boolean parentDeleted,
                         boolean p2cAttempted, boolean executionTriggered, boolean permanentApplied) {}
    /** Replays the supersession review exactly, then admits only its productive gate-eligible output; flags fixed false. */
    public Result evaluate(QuarantinedParentSupersessionReviewFacts f, QuarantinedParentSupersessionReviewPolicy.Result r){
        // A null argument, and below it a result unequal to the replay, both block with
        // REVIEW_REPLAY_MISMATCH and an empty request identity.
        if(f==null||r==null) return out(f,Decision.BLOCK,Reason.REVIEW_REPLAY_MISMATCH,"");
        // A fresh policy instance recomputes the review from the facts alone.
        final var exact=new QuarantinedParentSupersessionReviewPolicy().evaluate(f);
        if(!exact.equals(r)) return out(f,Decision.BLOCK,Reason.REVIEW_REPLAY_MISMATCH,"");
        // Any other review decision yields NO_ACTION rather than BLOCK, even when the replay
        // matched.
        if(r.decision()!=QuarantinedParentSupersessionReviewPolicy.Decision.ELIGIBLE_FOR_PRODUCTIVE_SUPERSESSION_GATE) return out(f,Decision.NO_ACTION,Reason.REVIEW_NOT_ELIGIBLE,"");
        final var x=f.currentFacts();
        // The request identity binds the review identity, the review facts identity and the
        // current facts' candidates, lineage, requests, provenance, evidence sets, coverage,
        // harmful scopes, trusted scope and strategy fingerprints. It also binds the fixed
        // transition from QUARANTINED to SUPERSEDED, so a change in any of these produces a
        // different request.
        final var request="sha256:"+ContractValues.sha256(POLICY_VERSION+"|"+r.reviewIdentity()+"|"+f.identity()
                +"|"+x.parent()+"|"+x.child()+"|"+x.lineageIdentity()+"|"+x.quarantineRequestIdentity()+"|"+x.trustRequestIdentity()
                +"|"+x.quarantineProvenance()+"|"+x.trustProvenance()+"|"+x.parentEvidenceSetIdentity()+"|"+x.childEvidenceSetIdentity()
                +"|"+x.coverage().identity()+"|"+String.join(",",x.coverage().harmfulScopes())+"|"+x.childTrustedScope().identity()
                +"|QUARANTINED|SUPERSEDED|"+x.parentStrategyIdentity()+"|"+x.parentFingerprint()+"|"+x.childStrategyIdentity()+"|"+x.childFingerprint());
        return out(f,Decision.ALLOW_SUPERSESSION_REQUEST,Reason.EXACT_PRODUCTIVE_SUPERSESSION_REQUEST,request);
    }
    private static Result out(QuarantinedParentSupersessionReviewFacts f,Decision d,Reason r,String q){
        // The decision identity includes the request identity, which is empty for BLOCK and
        // NO_ACTION.
        final var id="sha256:"+ContractValues.sha256(POLICY_VERSION+"|"+(f==null?"missing":f.identity())+"|"+d+"|"+r+"|"+q);
        return new Result(d,r,q,id,false,false,false,false,false,false,false);
    }
}
