/*
 * Turns an allowed revocation preflight into a stored disposition event plus a matching receipt,
 * and is idempotent across retries. commit re-checks the preflight by re-running the pure policy,
 * compares a fresh capture's identity, then reads both stores. A stored event carrying the request
 * identity is handed to reconcile; otherwise the lifecycle base and the current trust are checked
 * before the event is appended, then the receipt. Successful paths re-read the log and materialize
 * the candidate into the result. Every outcome is stored in last, which snapshot reads.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

public final class ScopeBoundTrustRevocationCommitBoundary {
  private final CandidateDispositionEventCodec codec = new CandidateDispositionEventCodec();
  private volatile Result last = empty();

  public synchronized Result commit(Inputs in) {
    if (in == null || in.preflight() == null || in.initial() == null) { last = empty(); return last; }
    var p = in.preflight(); var c = in.initial(); var f = c.facts();
    // Because the policy is pure, the same facts must reproduce an equal Result; a preflight that
    // was altered or came from other facts fails equals and is blocked.
    if (p.decision() != ScopeBoundTrustRevocationAuthorityPolicy.Decision.ALLOW_SCOPE_REVOCATION_REQUEST
        || !new ScopeBoundTrustRevocationAuthorityPolicy().evaluate(f).equals(p)
        || p.request() == null) return done(Status.BLOCKED, p, "", "NOT_ATTEMPTED", "", "", 0L, false);
    // A recapture that throws counts as stale, not as a health failure.
    Capture fresh; try { fresh = in.recapture().get(); } catch (RuntimeException e) { fresh = null; }
    if (fresh == null || !fresh.identity().equals(c.identity()))
      return done(Status.STALE_DISCARDED, p, "", "NOT_ATTEMPTED", "", "", 0L, false);
    // An empty remaining scope means the whole target is revoked, which also needs the caller's
    // representability flag.
    if (p.request().remainingScope().isEmpty() && !in.fullTargetRepresentable())
      return done(Status.BLOCKED, p, "", "FULL_TARGET_UNREPRESENTABLE", "", "", 0L, false);
    // Any IOException or RuntimeException from the stores or from materialization that reaches the
    // outer catch becomes HEALTH_FAILURE with an event count of 0.
    try {
      var es = in.events().inspectStrict(); var rs = in.receipts().inspect();
      if (rs.health() == CorrectiveChildTrustReceiptStore.Health.CORRUPT) return done(Status.HEALTH_FAILURE, p, "", "CORRUPT_RECEIPTS", "", "", es.events().size(), false);
      // The request identity doubles as the event id, so a retried commit finds the event it wrote
      // before.
      CandidateDispositionEvent old = es.events().stream().filter(e -> e.eventId().equals(p.request().identity())).findFirst().orElse(null);
      var receipt = rs.receipts().get(p.request().identity());
      if (old != null) return reconcile(in, p, c, old, receipt, es.events().size());
      // A receipt with no matching event cannot be repaired from here and is reported rather than
      // overwritten.
      if (receipt != null) return done(Status.HEALTH_FAILURE, p, "", "ORPHAN_RECEIPT", "", "", es.events().size(), false);
      // The lifecycle base is only enforced for new writes; an existing event was written against
      // an earlier base, so reconcile does not check it.
      if (!es.sha256().equals(c.lifecycleBase())) return done(Status.STALE_DISCARDED, p, "", "LIFECYCLE_DRIFT", "", "", es.events().size(), false);
      // Current state is rebuilt by replaying the full event log over an empty knowledge snapshot;
      // the candidate must still be TRUSTED under the same scope identity as the request.
      var entry = new CandidateLifecycleMaterializer().materialize(new CandidateKnowledgeSnapshot(Map.of()), es.events()).candidates().get(p.request().candidateId().value());
      if (entry == null || entry.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
          || entry.authorityScope()==null || !entry.authorityScope().identity().equals(p.request().trustedScopeIdentity()))
        return done(Status.STALE_DISCARDED, p, "", "CURRENT_TRUST_DRIFT", "", "", es.events().size(), false);
      var prov = AutonomousScopeTrustRevocationProvenance.create(f, p);
      var ev = new CandidateDispositionEvent(7, p.request().identity(), p.request().candidateId(), CandidateDispositionEvent.EventType.AUTONOMOUS_SCOPE_TRUST_REVOCATION, CandidateDispositionEvent.Reason.VERIFIED_SCOPE_TRUST_REVOCATION, p.request().causalEvidenceIdentity(), in.epochMs(), CandidateDispositionEvent.Source.AUTONOMOUS_SCOPE_TRUST_REVOCATION, null,null,null,null,null,null,prov);
      // The codec hash computed here is stored in the receipt and returned in the result.
      var eh = codec.eventHash(ev); var appended = in.events().append(ev, eh, in.epochMs());
      // Both COMMITTED and ALREADY_COMMITTED continue on to the receipt; any other append status
      // stops before a receipt is written.
      if (appended.status()!=CandidateDispositionEventStore.AppendStatus.COMMITTED && appended.status()!=CandidateDispositionEventStore.AppendStatus.ALREADY_COMMITTED)
        return done(Status.HEALTH_FAILURE,p,ev.eventId(),appended.status().name(),"","",es.events().size(),false);
      var expected = receipt(p,c,ev,eh);
      // If the receipt append throws, the event is stored but has no receipt;
      // RECONCILIATION_REQUIRED signals this, and the next commit finds the event and lets
      // reconcile write the receipt.
      try {
        var ra = in.receipts().append(expected);
        // The count is the pre-append event count plus one; the log is not re-read on this path.
        if (ra.status()==CorrectiveChildTrustReceiptStore.AppendStatus.CONFLICT) return done(Status.HEALTH_FAILURE,p,ev.eventId(),"RECEIPT_CONFLICT","","",es.events().size()+1,false);
        return materialized(in,p,appended.status()==CandidateDispositionEventStore.AppendStatus.COMMITTED?Status.COMMITTED:Status.ALREADY_COMMITTED,ev,eh,ra.status().name());
      } catch (IOException x) { return materialized(in,p,Status.RECONCILIATION_REQUIRED,ev,eh,"EVENT_WITHOUT_RECEIPT"); }
    } catch (IOException | RuntimeException e) { return done(Status.HEALTH_FAILURE,p,"","STORE_OR_MATERIALIZATION_FAILURE","","",0L,false); }
  }

  /**
   * Repairs or confirms a commit whose event already exists. The event must be a scope-trust
   * revocation whose provenance names this request. A receipt equal to the rebuilt one gives
   * ALREADY_COMMITTED, a different receipt is a mismatch, and a missing receipt is appended and
   * reported as RECONCILED.
   */
  private Result reconcile(Inputs in, ScopeBoundTrustRevocationAuthorityPolicy.Result p, Capture c,
      CandidateDispositionEvent e, CorrectiveChildTrustReceiptStore.Receipt r, long n) {
    String h = codec.eventHash(e);
    if (e.eventType()!=CandidateDispositionEvent.EventType.AUTONOMOUS_SCOPE_TRUST_REVOCATION
        || e.autonomousScopeTrustRevocationProvenance()==null || !e.autonomousScopeTrustRevocationProvenance().requestIdentity().equals(p.request().identity()))
      return done(Status.HEALTH_FAILURE,p,e.eventId(),"EVENT_MISMATCH","","",n,false);
    var expected = receipt(p,c,e,h);
    // Receipts are compared by identity against one rebuilt from the current preflight, capture
    // and stored event.
    if (r!=null) return r.identity().equals(expected.identity())
        ? materialized(in,p,Status.ALREADY_COMMITTED,e,h,"NO_OP")
        : done(Status.HEALTH_FAILURE,p,e.eventId(),"RECEIPT_MISMATCH","","",n,false);
    try {
      var ra = in.receipts().append(expected);
      if (ra.status()==CorrectiveChildTrustReceiptStore.AppendStatus.CONFLICT) return done(Status.HEALTH_FAILURE,p,e.eventId(),"RECEIPT_CONFLICT","","",n,false);
      return materialized(in,p,Status.RECONCILED,e,h,"RECEIPT_REPAIRED");
    }
    catch (IOException x) { return materialized(in,p,Status.RECONCILIATION_REQUIRED,e,h,"EVENT_WITHOUT_RECEIPT"); }
  }

  /**
   * Re-reads the log so the reported disposition and scope reflect what was stored. If the
   * candidate is missing, the exception is caught and the call ends as MATERIALIZATION_FAILURE.
   */
  private Result materialized(Inputs in, ScopeBoundTrustRevocationAuthorityPolicy.Result p, Status s,
      CandidateDispositionEvent e, String h, String receipt) {
    try { var read = in.events().inspectStrict(); var m = new CandidateLifecycleMaterializer().materialize(new CandidateKnowledgeSnapshot(Map.of()), read.events()).candidates().get(p.request().candidateId().value());
      var r = done(s,p,e.eventId(),receipt,m.effectiveDisposition().name(),m.authorityScope()==null?"":m.authorityScope().effectiveScope(),read.events().size(),true);
      // done puts the event id in the eventHash slot, so the Result is rebuilt here with the real
      // codec hash h.
      last = new Result(r.status(),r.requestIdentity(),r.eventIdentity(),h,r.receiptStatus(),r.materializedDisposition(),r.materializedScope(),r.provenance(),r.eventCount(),r.historicalTrustRetained(),r.causalEvidenceRetained(),r.quarantineAttempted(),r.executionTriggered(),r.p2cAttempted(),r.permanentApplied()); return last;
    } catch (Exception x) { return done(Status.HEALTH_FAILURE,p,e.eventId(),"MATERIALIZATION_FAILURE","","",0L,false); }
  }
  /**
   * Binds the request, authority identity, facts identity, lifecycle base, event id and hash,
   * scopes and policy version into one receipt, whose identity reconcile compares.
   */
  private static CorrectiveChildTrustReceiptStore.Receipt receipt(
      ScopeBoundTrustRevocationAuthorityPolicy.Result p, Capture c, CandidateDispositionEvent e, String hash) {
    var q=p.request(); return CorrectiveChildTrustReceiptStore.Receipt.create(q.identity(),q.candidateId().value(),p.authorityIdentity(),c.facts().identity(),q.regressionResponseIdentity(),c.lifecycleBase(),e.eventId(),hash,q.causalEvidenceIdentity(),q.trustedScopeIdentity(),q.affectedScope(),q.runtimeSide(),q.remainingScope(),"AUTONOMOUS_SCOPE_TRUST_REVOCATION",ScopeBoundTrustRevocationAuthorityPolicy.POLICY_VERSION);
  }
  private Result done(Status s, ScopeBoundTrustRevocationAuthorityPolicy.Result p, String event,
      String receipt, String disposition, String scope, long n, boolean retained) {
    // Only the materialized path passes retained=true, so historicalTrustRetained and
    // causalEvidenceRetained are false for every blocked, stale or failed outcome.
    last = new Result(s,p==null||p.request()==null?"":p.request().identity(),event,event.isEmpty()?"":event,receipt,disposition,scope,"AUTONOMOUS_SCOPE_TRUST_REVOCATION",n,retained,retained,false,false,false,false); return last; }
  /**
   * Before any commit, and after a commit with missing inputs, snapshot reports BLOCKED with
   * receipt status NOT_RUN.
   */
  public Result snapshot(){return last;} private static Result empty(){return new Result(Status.BLOCKED,"","","","NOT_RUN","","","AUTONOMOUS_SCOPE_TRUST_REVOCATION",0L,false,false,false,false,false,false);}  
  public enum Status { COMMITTED,ALREADY_COMMITTED,RECONCILED,RECONCILIATION_REQUIRED,STALE_DISCARDED,BLOCKED,HEALTH_FAILURE }
  /**
   * The compact constructor rejects any identity that is not the hash of the facts identity and
   * the lifecycle base, so comparing two captures' identities compares both values.
   */
  public record Capture(ScopeBoundTrustRevocationAuthorityFacts facts,String lifecycleBase,String identity){ public Capture{ if(!id(facts,lifecycleBase).equals(identity)) throw new IllegalArgumentException("capture mismatch");} public static Capture create(ScopeBoundTrustRevocationAuthorityFacts f,String b){return new Capture(f,b,id(f,b));} private static String id(ScopeBoundTrustRevocationAuthorityFacts f,String b){return "sha256:"+ContractValues.sha256(f.identity()+"|"+b);} }
  /**
   * recapture is called at most once per commit, and only after the preflight has been
   * re-verified.
   */
  public record Inputs(ScopeBoundTrustRevocationAuthorityPolicy.Result preflight,Capture initial,Supplier<Capture> recapture,CandidateDispositionEventStore events,CorrectiveChildTrustReceiptStore receipts,long epochMs,boolean fullTargetRepresentable){}
  public record Result(Status status,String requestIdentity,String eventIdentity,String eventHash,String receiptStatus,String materializedDisposition,String materializedScope,String provenance,long eventCount,boolean historicalTrustRetained,boolean causalEvidenceRetained,boolean quarantineAttempted,boolean executionTriggered,boolean p2cAttempted,boolean permanentApplied){}
}
