/*
 * Runs one autonomous quarantine commit. It re-checks the preflight against the initial facts,
 * requires a fresh capture with the same identity and reads the event log and receipt store. It
 * then either appends a new quarantine event followed by its receipt, or reconciles an event
 * already stored under the request identity. Because the event id is the request identity, a
 * repeated call routes to reconcile instead of appending twice. Every outcome goes through done,
 * which stores it in last for snapshot.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Commit boundary for autonomous trusted-strategy quarantine.
 *
 * <p>The boundary revalidates the preflight and a fresh capture, appends the quarantine event with matching
 * provenance, then records the correlated receipt, reconciling an earlier event that lacks one.</p>
 */
public final class TrustedStrategyQuarantineCommitBoundary {
    /**
     * COMMITTED and ALREADY_COMMITTED follow the event append status. RECONCILED means a stored
     * event gained its receipt on this call. RECONCILIATION_REQUIRED means the event is stored but
     * its receipt is not.
     */
    public enum Status { COMMITTED, ALREADY_COMMITTED, RECONCILED, RECONCILIATION_REQUIRED, STALE_DISCARDED, BLOCKED, HEALTH_FAILURE }
    public record Inputs(TrustedStrategyQuarantineAuthorityPolicy.Result preflight, Capture initial, Supplier<Capture> recapture, CandidateDispositionEventStore events, CorrectiveChildTrustReceiptStore receipts, long epochMs, boolean partialScopeRevocationRequested) {}
    /**
     * The compact constructor rejects any identity not derived from facts.identity() and
     * lifecycleBase, so comparing two capture identities compares both parts at once; create is
     * the way to build a valid one.
     */
    public record Capture(TrustedStrategyQuarantineAuthorityFacts facts, String lifecycleBase, String identity) { public Capture { if(!id(facts,lifecycleBase).equals(identity))throw new IllegalArgumentException("capture mismatch");} public static Capture create(TrustedStrategyQuarantineAuthorityFacts f,String b){return new Capture(f,b,id(f,b));} private static String id(TrustedStrategyQuarantineAuthorityFacts f,String b){return "sha256:"+ContractValues.sha256(f.identity()+"|"+b);}}
    /**
     * provenance is always the same constant and the last six flags are always false; the two
     * retained flags are true only when materialized succeeds.
     */
    public record Result(Status status,String requestIdentity,String eventIdentity,String eventHash,String receiptStatus,String materializedDisposition,String currentAuthorityScope,String provenance,long eventCount,boolean historicalTrustRetained,boolean causalEvidenceRetained,boolean parentReleased,boolean rehabilitationAttempted,boolean correctiveGenerationAttempted,boolean executionTriggered,boolean p2cAttempted,boolean permanentApplied){}

    private final CandidateDispositionEventCodec codec = new CandidateDispositionEventCodec();
    /**
     * Written on every return path of commit, including the null-input case, and read without the
     * lock by snapshot; it starts as the NOT_RUN result.
     */
    private volatile Result last = empty();

    public synchronized Result commit(Inputs in) {
        if (in == null || in.preflight()==null || in.initial()==null) return last = empty();
        var p=in.preflight(); var c=in.initial(); var f=c.facts();
        // Re-running the policy on the initial facts must reproduce the preflight exactly, so a
        // preflight built from other facts is refused; a partial-scope revocation request is
        // always blocked here.
        if (in.partialScopeRevocationRequested() || p.decision()!=TrustedStrategyQuarantineAuthorityPolicy.Decision.ALLOW_QUARANTINE_REQUEST
                || !new TrustedStrategyQuarantineAuthorityPolicy().evaluate(f).equals(p) || p.request()==null) return done(Status.BLOCKED,p,"", "NOT_ATTEMPTED","","",0,false);
        Capture fresh=null; try{fresh=in.recapture().get();}catch(RuntimeException e){}
        if(fresh==null||!fresh.identity().equals(c.identity())) return done(Status.STALE_DISCARDED,p,"", "STALE","","",0,false);
        try{
            var es=in.events().inspectStrict(); var rs=in.receipts().inspect();
            if(rs.health()==CorrectiveChildTrustReceiptStore.Health.CORRUPT) return done(Status.HEALTH_FAILURE,p,"","CORRUPT_RECEIPTS","","",es.events().size(),false);
            var old=es.events().stream().filter(e->e.eventId().equals(p.request().identity())).findFirst().orElse(null);
            var receipt=rs.receipts().get(p.request().identity());
            // The existing-event check runs before the lifecycle base comparison, so a retry whose
            // event is already stored is reconciled instead of being compared with the capture's
            // base.
            if(old!=null) return reconcile(in,p,c,old,receipt,es.events().size());
            if(receipt!=null) return done(Status.HEALTH_FAILURE,p,"","ORPHAN_RECEIPT","","",es.events().size(),false);
            if(!es.sha256().equals(c.lifecycleBase())) return done(Status.STALE_DISCARDED,p,"","LIFECYCLE_DRIFT","","",es.events().size(),false);
            var m=new CandidateLifecycleMaterializer().materialize(new CandidateKnowledgeSnapshot(Map.of()),es.events()).candidates().get(p.request().candidateId().value());
            // Example: if the replay shows the candidate as TRUSTED but under a scope whose
            // identity differs from the request's trustedScopeIdentity, the commit is discarded as
            // CURRENT_TRUST_DRIFT and nothing is appended.
            if(m==null||m.effectiveDisposition()!=CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED||m.authorityScope()==null||!m.authorityScope().identity().equals(p.request().trustedScopeIdentity()))return done(Status.STALE_DISCARDED,p,"","CURRENT_TRUST_DRIFT","","",es.events().size(),false);
            var prov=AutonomousTrustedStrategyQuarantineProvenance.create(f,p);
            var event=new CandidateDispositionEvent(8,p.request().identity(),p.request().candidateId(),CandidateDispositionEvent.EventType.AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE,CandidateDispositionEvent.Reason.VERIFIED_TRUSTED_STRATEGY_REGRESSION,p.request().failureEvidenceIdentity(),in.epochMs(),CandidateDispositionEvent.Source.AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE,null,null,null,null,null,null,null,prov);
            String hash=codec.eventHash(event); var ea=in.events().append(event,hash,in.epochMs());
            if(ea.status()!=CandidateDispositionEventStore.AppendStatus.COMMITTED&&ea.status()!=CandidateDispositionEventStore.AppendStatus.ALREADY_COMMITTED) return done(Status.HEALTH_FAILURE,p,event.eventId(),ea.status().name(),"","",es.events().size(),false);
            // After the event is accepted, a receipt CONFLICT reports the event count as size plus
            // one. An IOException on the receipt still returns a materialized view, with
            // RECONCILIATION_REQUIRED, so a later call can add the receipt.
            var expected=receipt(p,c,event,hash); try{var ra=in.receipts().append(expected); if(ra.status()==CorrectiveChildTrustReceiptStore.AppendStatus.CONFLICT)return done(Status.HEALTH_FAILURE,p,event.eventId(),"RECEIPT_CONFLICT","","",es.events().size()+1,false); return materialized(in,p,ea.status()==CandidateDispositionEventStore.AppendStatus.COMMITTED?Status.COMMITTED:Status.ALREADY_COMMITTED,event,hash,ra.status().name());}catch(IOException io){return materialized(in,p,Status.RECONCILIATION_REQUIRED,event,hash,"EVENT_WITHOUT_RECEIPT");}
        }catch(IOException|RuntimeException e){return done(Status.HEALTH_FAILURE,p,"","STORE_OR_MATERIALIZATION_FAILURE","","",0,false);}
    }
    /**
     * Accepts a stored event only if it is a quarantine event whose provenance names this request.
     * An existing receipt must match the rebuilt one by identity (NO_OP), and a missing one is
     * appended (RECEIPT_REPAIRED). The hash comes from the stored event.
     */
    private Result reconcile(Inputs in,TrustedStrategyQuarantineAuthorityPolicy.Result p,Capture c,CandidateDispositionEvent e,CorrectiveChildTrustReceiptStore.Receipt r,long n){String h=codec.eventHash(e);if(e.eventType()!=CandidateDispositionEvent.EventType.AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE||e.autonomousTrustedStrategyQuarantineProvenance()==null||!e.autonomousTrustedStrategyQuarantineProvenance().requestIdentity().equals(p.request().identity()))return done(Status.HEALTH_FAILURE,p,e.eventId(),"EVENT_MISMATCH","","",n,false);var want=receipt(p,c,e,h);if(r!=null)return r.identity().equals(want.identity())?materialized(in,p,Status.ALREADY_COMMITTED,e,h,"NO_OP"):done(Status.HEALTH_FAILURE,p,e.eventId(),"RECEIPT_MISMATCH","","",n,false);try{var ra=in.receipts().append(want);if(ra.status()==CorrectiveChildTrustReceiptStore.AppendStatus.CONFLICT)return done(Status.HEALTH_FAILURE,p,e.eventId(),"RECEIPT_CONFLICT","","",n,false);return materialized(in,p,Status.RECONCILED,e,h,"RECEIPT_REPAIRED");}catch(IOException x){return materialized(in,p,Status.RECONCILIATION_REQUIRED,e,h,"EVENT_WITHOUT_RECEIPT");}}
    /**
     * Re-reads and replays the log after the write to report the resulting disposition and scope;
     * any exception here, including a missing candidate, turns the result into HEALTH_FAILURE with
     * a count of zero.
     */
    private Result materialized(Inputs in,TrustedStrategyQuarantineAuthorityPolicy.Result p,Status s,CandidateDispositionEvent e,String h,String receipt){try{var read=in.events().inspectStrict();var m=new CandidateLifecycleMaterializer().materialize(new CandidateKnowledgeSnapshot(Map.of()),read.events()).candidates().get(p.request().candidateId().value());return done(s,p,e.eventId(),h,receipt,m.effectiveDisposition().name(),m.authorityScope()==null?"":m.authorityScope().identity(),read.events().size(),true);}catch(Exception x){return done(Status.HEALTH_FAILURE,p,e.eventId(),"MATERIALIZATION_FAILURE","","",0,false);}}
    /**
     * Binds the request fields, the preflight's authority identity, the capture's facts identity
     * and lifecycle base, and the event id and hash into one receipt.
     */
    private static CorrectiveChildTrustReceiptStore.Receipt receipt(TrustedStrategyQuarantineAuthorityPolicy.Result p,Capture c,CandidateDispositionEvent e,String h){var q=p.request();return CorrectiveChildTrustReceiptStore.Receipt.create(q.identity(),q.candidateId().value(),p.authorityIdentity(),c.facts().identity(),q.regressionResponseIdentity(),c.lifecycleBase(),e.eventId(),h,q.failureEvidenceIdentity(),q.trustedScopeIdentity(),q.correctnessState(),q.runtimeSide(),q.safetyState(),q.recoveryState(),"ao-trusted-strategy-quarantine-authority-v1");}
    /**
     * Short form fills both eventIdentity and eventHash with the event argument.
     */
    private Result done(Status s,TrustedStrategyQuarantineAuthorityPolicy.Result p,String event,String receipt,String disposition,String scope,long n,boolean retained){return done(s,p,event,event,receipt,disposition,scope,n,retained);}
    /**
     * The request identity is blank when the preflight or its request is null.
     */
    private Result done(Status s,TrustedStrategyQuarantineAuthorityPolicy.Result p,String event,String hash,String receipt,String disposition,String scope,long n,boolean retained){return last=new Result(s,p!=null&&p.request()!=null?p.request().identity():"",event,hash,receipt,disposition,scope,"AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE",n,retained,retained,false,false,false,false,false,false);}
    public Result snapshot(){return last;} private static Result empty(){return new Result(Status.BLOCKED,"","","","NOT_RUN","","","AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE",0,false,false,false,false,false,false,false,false);}
}
