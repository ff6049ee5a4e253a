/*
 * Commits a request to supersede a quarantined parent candidate with its trusted child as two
 * writes: first a SUPERSEDE event appended to the candidate disposition event log, then a matching
 * receipt in the receipt store. commit re-runs the review and authority policies on the captured
 * facts and compares the result with the preflight. It then re-captures and requires the same
 * capture identity, and reads both stores. An event already stored under the request identity goes
 * to reconcile, which checks it and then verifies or repairs its receipt. Every outcome is built
 * by done, which also keeps it as the latest Result that snapshot returns.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Supplier;

public final class QuarantinedParentSupersessionCommitBoundary {
  public enum Status { COMMITTED, ALREADY_COMMITTED, RECONCILED, RECONCILIATION_REQUIRED, STALE_DISCARDED, BLOCKED, HEALTH_FAILURE }
  public enum Reconciliation { NONE, BOTH_MATCH, EVENT_WITHOUT_RECEIPT, EVENT_WITHOUT_RECEIPT_REPAIRED, RECEIPT_WITHOUT_EVENT, MISMATCH, CORRUPT }
  /**
   * The identity is "sha256:" plus the hash of the facts identity, a bar and the lifecycle base,
   * so equal capture identities mean both parts matched; create derives it and the constructor
   * rejects any other value.
   */
  public record Capture(QuarantinedParentSupersessionReviewFacts facts, String lifecycleBase, String identity) { public Capture { Objects.requireNonNull(facts); if (!id(facts,lifecycleBase).equals(identity)) throw new IllegalArgumentException("capture mismatch"); } public static Capture create(QuarantinedParentSupersessionReviewFacts facts, String lifecycleBase){ return new Capture(facts,lifecycleBase,id(facts,lifecycleBase)); } private static String id(QuarantinedParentSupersessionReviewFacts f,String b){ return "sha256:"+ContractValues.sha256(f.identity()+"|"+b); } }
  public record Inputs(QuarantinedParentSupersessionAuthorityPolicy.Result preflight,Capture initial,Supplier<Capture> recapture,CandidateDispositionEventStore events,QuarantinedParentSupersessionReceiptStore receipts,long epochMs){}
  /**
   * Of the trailing flags only parentSuperseded ever varies; done and empty set the other six to
   * false in every Result.
   */
  public record Result(Status status,String request,String parent,String child,String review,String base,String coverage,String scope,String recapture,String eventIdentity,String eventHash,String receiptState,Reconciliation reconciliation,long eventCount,String parentDisposition,String childDisposition,boolean parentSuperseded,boolean parentReleased,boolean parentRehabilitated,boolean parentDeleted,boolean p2cAttempted,boolean executionTriggered,boolean permanentApplied){}

  private final CandidateDispositionReducer reducer=new CandidateDispositionReducer();
  private final CandidateDispositionEventCodec codec=new CandidateDispositionEventCodec();
  /**
   * Starts as the BLOCKED/NOT_RUN result from empty and is replaced on every done call; volatile
   * lets snapshot read the latest value without taking the lock that commit holds.
   */
  private volatile Result last=empty();

  public synchronized Result commit(Inputs in){
    var p=in.preflight(); var c=in.initial(); var f=c.facts();
    // The preflight must allow the request and must equal a fresh evaluation of the same facts, so
    // a preflight that does not match those facts is blocked before any store is read.
    if(p.decision()!=QuarantinedParentSupersessionAuthorityPolicy.Decision.ALLOW_SUPERSESSION_REQUEST || !new QuarantinedParentSupersessionAuthorityPolicy().evaluate(f,new QuarantinedParentSupersessionReviewPolicy().evaluate(f)).equals(p)) return done(Status.BLOCKED,p,c,"PREFLIGHT_MISMATCH","","","NOT_ATTEMPTED",Reconciliation.NONE,0,"","",false);
    // A supplier that throws any RuntimeException is treated like one that returns null, and the
    // capture counts as stale.
    Capture fresh; try{fresh=in.recapture().get();}catch(RuntimeException error){fresh=null;}
    if(fresh==null||!fresh.identity().equals(c.identity())) return done(Status.STALE_DISCARDED,p,c,"STALE","","","NOT_ATTEMPTED",Reconciliation.NONE,0,"","",false);
    CandidateDispositionEventStore.StrictReadResult es; QuarantinedParentSupersessionReceiptStore.Inspection rs;
    // An IOException from either read stops the commit before any write; eventCount is 0 because
    // no event list was obtained.
    try{es=in.events().inspectStrict();rs=in.receipts().inspect();}catch(IOException error){return done(Status.HEALTH_FAILURE,p,c,"STORE_UNAVAILABLE","","","UNAVAILABLE",Reconciliation.MISMATCH,0,"","",false);}
    // A corrupt receipt file is inspected as an empty map, so a missing receipt could not be told
    // apart from an absent one.
    if(rs.health()==QuarantinedParentSupersessionReceiptStore.Health.CORRUPT) return done(Status.HEALTH_FAILURE,p,c,"CORRUPT_RECEIPTS","","","CORRUPT",Reconciliation.CORRUPT,es.events().size(),"","",false);
    // Events are found by an eventId equal to the request identity, which is the same value used
    // as eventId when the event is written below, so a repeated commit of the same request finds
    // its earlier event.
    var x=f.currentFacts(); var old=es.events().stream().filter(e -> e.eventId().equals(p.supersessionRequestIdentity())).findFirst().orElse(null); var receipt=rs.receipts().get(p.supersessionRequestIdentity());
    // An existing event goes to reconcile whatever the receipt state, so an event whose receipt
    // write failed on an earlier call is repaired there.
    if(old!=null) return reconcile(in,p,c,old,receipt,es.events().size());
    // A receipt with no event means the receipt store is ahead of the log; this is reported and no
    // second event is written.
    if(receipt!=null) return done(Status.HEALTH_FAILURE,p,c,"RECEIPT_WITHOUT_EVENT","","",receipt.identity(),Reconciliation.RECEIPT_WITHOUT_EVENT,es.events().size(),"","",false);
    var pd=reducer.effectiveDisposition(x.parent(),es.events()); var cd=reducer.effectiveDisposition(x.child(),es.events());
    // The parent was superseded by an event with a different id, so the call counts as done and
    // writes nothing for this request.
    if(pd==CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED) return done(Status.ALREADY_COMMITTED,p,c,"ALREADY_SUPERSEDED","","","NOT_REQUIRED",Reconciliation.BOTH_MATCH,es.events().size(),"SUPERSEDED",cd.name(),true);
    // Writing needs a QUARANTINED parent, a TRUSTED child and a log hash equal to the captured
    // lifecycle base; an append to the log after the capture changes that hash, and the request is
    // discarded as drift.
    if(pd!=CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED||cd!=CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED||!es.sha256().equals(c.lifecycleBase())) return done(Status.STALE_DISCARDED,p,c,"LIFECYCLE_DRIFT","","","NOT_ATTEMPTED",Reconciliation.NONE,es.events().size(),pd.name(),cd.name(),false);
    // The provenance records the captured lifecycle base, and reconcile reads it back to rebuild
    // the exact receipt this commit expects.
    var prov=new AutonomousCorrectiveSupersessionEventProvenance(p.supersessionRequestIdentity(),new QuarantinedParentSupersessionReviewPolicy().evaluate(f).reviewIdentity(),f.identity(),x.lineageIdentity(),x.quarantineRequestIdentity(),x.trustRequestIdentity(),x.quarantineProvenance(),x.trustProvenance(),x.parentEvidenceSetIdentity(),x.childEvidenceSetIdentity(),x.coverage().identity(),x.childTrustedScope().identity(),c.lifecycleBase(),"ao-quarantined-parent-productive-supersession-authority-v1");
    var event=new CandidateDispositionEvent(6,p.supersessionRequestIdentity(),x.parent(),CandidateDispositionEvent.EventType.SUPERSEDE,CandidateDispositionEvent.Reason.REPLACED_BY_SUCCESSOR,x.parentEvidenceSetIdentity(),in.epochMs(),CandidateDispositionEvent.Source.AUTONOMOUS_CORRECTIVE_SUPERSESSION,x.child(),null,null,null,null,prov); var hash=codec.eventHash(event);
    // Both COMMITTED and ALREADY_COMMITTED from the log are accepted; any other status or an
    // IOException ends the call before a receipt is written, so a receipt is only ever appended
    // after its event.
    CandidateDispositionEventStore.AppendResult a; try{a=in.events().append(event,hash,in.epochMs()); if(a.status()!=CandidateDispositionEventStore.AppendStatus.COMMITTED&&a.status()!=CandidateDispositionEventStore.AppendStatus.ALREADY_COMMITTED) return done(Status.HEALTH_FAILURE,p,c,a.status().name(),event.eventId(),hash,"NOT_ATTEMPTED",Reconciliation.MISMATCH,es.events().size(),"","",false);}catch(IOException error){return done(Status.HEALTH_FAILURE,p,c,"EVENT_WRITE_FAILED",event.eventId(),hash,"NOT_ATTEMPTED",Reconciliation.NONE,es.events().size(),"","",false);}
    // If the receipt write throws, the event stays and the result is RECONCILIATION_REQUIRED; the
    // next commit of the request then reaches reconcile, which appends the same receipt. The final
    // status follows the event append status.
    var expected=receipt(p,c,event,hash); try{var ra=in.receipts().append(expected); if(ra.status()==QuarantinedParentSupersessionReceiptStore.AppendStatus.CONFLICT) return done(Status.HEALTH_FAILURE,p,c,"RECEIPT_CONFLICT",event.eventId(),hash,ra.identity(),Reconciliation.MISMATCH,es.events().size()+1,"SUPERSEDED","TRUSTED",true); return done(a.status()==CandidateDispositionEventStore.AppendStatus.COMMITTED?Status.COMMITTED:Status.ALREADY_COMMITTED,p,c,a.status().name(),event.eventId(),hash,ra.status().name(),Reconciliation.BOTH_MATCH,es.events().size()+1,"SUPERSEDED","TRUSTED",true);}catch(IOException error){return done(Status.RECONCILIATION_REQUIRED,p,c,"EVENT_COMMITTED",event.eventId(),hash,"WRITE_FAILED",Reconciliation.EVENT_WITHOUT_RECEIPT,es.events().size()+1,"SUPERSEDED","TRUSTED",true);}
  }

  /**
   * A stored event is accepted only as an autonomous corrective SUPERSEDE of this parent by this
   * child with provenance. The expected receipt uses a hash recomputed from that event and the
   * lifecycle base its provenance records, and an existing receipt must match it exactly.
   */
  private Result reconcile(Inputs in,QuarantinedParentSupersessionAuthorityPolicy.Result p,Capture c,CandidateDispositionEvent e,QuarantinedParentSupersessionReceiptStore.Receipt r,long n){var x=c.facts().currentFacts(); var h=codec.eventHash(e); if(e.eventType()!=CandidateDispositionEvent.EventType.SUPERSEDE||e.source()!=CandidateDispositionEvent.Source.AUTONOMOUS_CORRECTIVE_SUPERSESSION||!e.candidateId().equals(x.parent())||!e.supersedingCandidateId().equals(x.child())||e.autonomousCorrectiveSupersessionProvenance()==null) return done(Status.HEALTH_FAILURE,p,c,"EVENT_MISMATCH",e.eventId(),h,r==null?"MISSING":r.identity(),Reconciliation.MISMATCH,n,"","",false); var expected=receipt(p,Capture.create(c.facts(),e.autonomousCorrectiveSupersessionProvenance().lifecycleBaseIdentity()),e,h); if(r!=null) return r.identity().equals(expected.identity())?done(Status.ALREADY_COMMITTED,p,c,"NO_OP",e.eventId(),h,"READY",Reconciliation.BOTH_MATCH,n,"SUPERSEDED","TRUSTED",true):done(Status.HEALTH_FAILURE,p,c,"RECEIPT_MISMATCH",e.eventId(),h,r.identity(),Reconciliation.MISMATCH,n,"","",false); try{var a=in.receipts().append(expected); if(a.status()==QuarantinedParentSupersessionReceiptStore.AppendStatus.CONFLICT) return done(Status.HEALTH_FAILURE,p,c,"RECEIPT_CONFLICT",e.eventId(),h,a.identity(),Reconciliation.MISMATCH,n,"SUPERSEDED","TRUSTED",true); return done(Status.RECONCILED,p,c,"RECEIPT_REPAIRED",e.eventId(),h,a.status().name(),Reconciliation.EVENT_WITHOUT_RECEIPT_REPAIRED,n,"SUPERSEDED","TRUSTED",true);}catch(IOException error){return done(Status.RECONCILIATION_REQUIRED,p,c,"RECEIPT_WRITE_FAILED",e.eventId(),h,"WRITE_FAILED",Reconciliation.EVENT_WITHOUT_RECEIPT,n,"SUPERSEDED","TRUSTED",true);}}
  /**
   * The 17 values must stay in the receipt store's field order, because the canonical form and the
   * identity are derived by position.
   */
  private static QuarantinedParentSupersessionReceiptStore.Receipt receipt(QuarantinedParentSupersessionAuthorityPolicy.Result p,Capture c,CandidateDispositionEvent e,String h){var f=c.facts(); var x=f.currentFacts(); return QuarantinedParentSupersessionReceiptStore.Receipt.create(p.supersessionRequestIdentity(),x.parent().value(),x.child().value(),p.decisionIdentity(),f.identity(),new QuarantinedParentSupersessionReviewPolicy().evaluate(f).reviewIdentity(),c.lifecycleBase(),e.eventId(),h,x.lineageIdentity(),x.quarantineProvenance(),x.trustProvenance(),x.parentEvidenceSetIdentity(),x.childEvidenceSetIdentity(),x.coverage().identity(),x.childTrustedScope().identity(),"ao-quarantined-parent-productive-supersession-authority-v1");}
  /**
   * Parent, child, coverage and scope come from the captured facts even on failure paths, so every
   * Result names the request it refers to.
   */
  private Result done(Status s,QuarantinedParentSupersessionAuthorityPolicy.Result p,Capture c,String rec,String event,String hash,String receipt,Reconciliation r,long n,String pd,String cd,boolean superseded){var f=c.facts(); var x=f.currentFacts(); last=new Result(s,p.supersessionRequestIdentity(),x.parent().value(),x.child().value(),new QuarantinedParentSupersessionReviewPolicy().evaluate(f).reviewIdentity(),c.lifecycleBase(),x.coverage().identity(),x.childTrustedScope().identity(),rec,event,hash,receipt,r,n,pd,cd,superseded,false,false,false,false,false,false); return last;} public Result snapshot(){return last;} private static Result empty(){return new Result(Status.BLOCKED,"", "", "", "", "", "", "", "NOT_RUN", "", "", "NOT_RUN", Reconciliation.NONE, 0L, "", "", false,false,false,false,false,false,false);} 
}
