/*
 * Records a scoped trust grant for a corrective child as an event in the disposition event store,
 * then writes a matching receipt, and reports each outcome as a Result. commit re-checks the
 * preflight result and a fresh capture, reads both stores, and sends a request whose event already
 * exists to reconcile, which checks that event and repairs a missing receipt. Every exit goes
 * through done, which also keeps the Result for snapshot. commit is synchronized, so one instance
 * runs one commit at a time.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Supplier;

/** Commits a scoped trust event first and its deterministic receipt second. */
public final class CorrectiveChildTrustCommitBoundary {
    /**
     * RECONCILIATION_REQUIRED marks an event that was written while its receipt write failed; a
     * later commit carrying the same request identity takes the reconcile path.
     */
    public enum Status {COMMITTED, ALREADY_COMMITTED, RECONCILED, RECONCILIATION_REQUIRED, STALE_DISCARDED, BLOCKED, HEALTH_FAILURE}
    public enum Reconciliation {NONE, BOTH_MATCH, EVENT_WITHOUT_RECEIPT, EVENT_WITHOUT_RECEIPT_REPAIRED, RECEIPT_WITHOUT_EVENT, MISMATCH, CORRUPT}

    /**
     * Identity is "sha256:" plus the hash of the facts identity, a bar and the lifecycle base, so
     * two captures match only when both parts match; a null lifecycleBase is hashed as the text
     * null.
     */
    public record Capture(CorrectiveChildTrustAuthorityFacts facts, String lifecycleBase, String identity) {
        public Capture {Objects.requireNonNull(facts); if (!id(facts, lifecycleBase).equals(identity)) {throw new IllegalArgumentException("capture mismatch");}}
        public static Capture create(CorrectiveChildTrustAuthorityFacts f, String l) {return new Capture(f, l, id(f, l));}
        private static String id(CorrectiveChildTrustAuthorityFacts f, String l) {return "sha256:" + ContractValues.sha256(f.identity() + "|" + l);}
    }
    /**
     * recapture is called once per commit, after the preflight check, and a RuntimeException from
     * it counts as a null capture; epochMs is both the event time and the append time.
     */
    public record Inputs(CorrectiveChildTrustAuthorityPolicy.Result preflight, Capture initial, Supplier<Capture> recapture,
                         CandidateDispositionEventStore events, CorrectiveChildTrustReceiptStore receipts, long epochMs) {}
    /**
     * The recapture field holds the reason code passed to done, and receiptState holds either a
     * receipt identity or a state name; the last four flags are false in every result built here.
     */
    public record Result(Status status, String request, String parent, String child, String review, String base, String scope,
                         String scopeIdentity, String scopeHealth, String runtimeSide, String evidence, String promotion,
                         String quarantine, String recapture, String eventIdentity, String eventHash, String receiptState,
                         Reconciliation reconciliation, long eventCount, String materializedDisposition,
                         String materializedScopeIdentity, boolean trustedGranted, boolean parentReleased,
                         boolean p2cAttempted, boolean executionTriggered, boolean permanentApplied) {}

    private final CandidateDispositionReducer reducer = new CandidateDispositionReducer();
    private final CandidateDispositionEventCodec codec = new CandidateDispositionEventCodec();
    /**
     * Volatile, so snapshot reads the latest Result without taking the commit lock.
     */
    private volatile Result last = empty();

    public synchronized Result commit(Inputs in) {
        CorrectiveChildTrustAuthorityPolicy.Result p = in.preflight();
        Capture initial = in.initial();
        CorrectiveChildTrustAuthorityFacts facts = initial.facts();
        // The preflight must allow the request and must equal a fresh evaluation of the captured
        // facts, so a result computed from other facts is refused before any store is read.
        if (p.decision() != CorrectiveChildTrustAuthorityPolicy.Decision.ALLOW_TRUST_REQUEST
                || !new CorrectiveChildTrustAuthorityPolicy().evaluate(facts).equals(p)) {return done(Status.BLOCKED, p, initial, "PREFLIGHT_MISMATCH", "", "", "NOT_ATTEMPTED", Reconciliation.NONE, 0, "", "", false);}
        Capture now; try {now = in.recapture().get();} catch (RuntimeException e) {now = null;}
        // A change in either the facts identity or the lifecycle base between the two captures
        // discards the request.
        if (now == null || !now.identity().equals(initial.identity())) {return done(Status.STALE_DISCARDED, p, initial, "STALE", "", "", "NOT_ATTEMPTED", Reconciliation.NONE, 0, "", "", false);}
        CandidateDispositionEventStore.StrictReadResult read;
        CorrectiveChildTrustReceiptStore.Inspection receipts;
        try {read = in.events().inspectStrict(); receipts = in.receipts().inspect();}
        catch (IOException e) {return done(Status.HEALTH_FAILURE, p, initial, "STORE_UNAVAILABLE", "", "", "UNAVAILABLE", Reconciliation.MISMATCH, 0, "", "", false);}
        if (receipts.health() == CorrectiveChildTrustReceiptStore.Health.CORRUPT) {return done(Status.HEALTH_FAILURE, p, initial, "CORRUPT_RECEIPTS", "", "", "CORRUPT", Reconciliation.CORRUPT, read.events().size(), "", "", false);}
        // Events and receipts are both keyed by the trust request identity, so a retry of the same
        // request finds its own earlier writes.
        CandidateDispositionEvent existing = read.events().stream().filter(e -> e.eventId().equals(p.trustRequestIdentity())).findFirst().orElse(null);
        CorrectiveChildTrustReceiptStore.Receipt receipt = receipts.receipts().get(p.trustRequestIdentity());
        if (existing != null) {return reconcile(in, p, initial, existing, receipt, read.events().size());}
        // A receipt whose event is absent is reported and nothing is written.
        if (receipt != null) {return done(Status.HEALTH_FAILURE, p, initial, "RECEIPT_WITHOUT_EVENT", "", "", receipt.identity(), Reconciliation.RECEIPT_WITHOUT_EVENT, read.events().size(), "", "", false);}
        CandidateLifecycleSnapshot.CandidateDisposition d = reducer.effectiveDisposition(facts.currentChild(), read.events());
        if (d == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED) {
            // reduce((a,b)->b) keeps the last scoped event for the child in read order, and that
            // event's scope decides.
            CandidateDispositionEvent cur = read.events().stream().filter(e -> e.candidateId().equals(facts.currentChild())&&e.trustedAuthorityScope()!=null).reduce((a,b)->b).orElse(null);
            if (cur != null && cur.trustedAuthorityScope().identity().equals(facts.requestedScope().identity())) {return done(Status.ALREADY_COMMITTED, p, initial, "ALREADY_TRUSTED_EXACT_SCOPE", "", codec.eventHash(cur), "NOT_REQUIRED", Reconciliation.BOTH_MATCH, read.events().size(), "TRUSTED", facts.requestedScope().identity(), true);}
            return done(Status.BLOCKED, p, initial, "ALREADY_TRUSTED_DIFFERENT_OR_UNKNOWN_SCOPE", "", "", "NOT_ATTEMPTED", Reconciliation.MISMATCH, read.events().size(), "TRUSTED", cur == null?"":cur.trustedAuthorityScope().identity(), false);
        }
        // A write happens only for an EXPERIMENTAL child whose event log hash still equals the
        // base that was captured.
        if (d != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL || !read.sha256().equals(initial.lifecycleBase())) {return done(Status.STALE_DISCARDED, p, initial, "LIFECYCLE_DRIFT", "", "", "NOT_ATTEMPTED", Reconciliation.NONE, read.events().size(), d.name(), "", false);}
        // The event id is the trust request identity, which is what the lookup above matches on a
        // retry.
        CandidateDispositionEvent event = new CandidateDispositionEvent(5, p.trustRequestIdentity(), facts.currentChild(), CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION, CandidateDispositionEvent.Reason.VERIFIED_SCOPE_REPRESENTATION, facts.currentEvidenceSet(), in.epochMs(), CandidateDispositionEvent.Source.AUTONOMOUS_CORRECTIVE_TRUST, null, null, null, null, facts.requestedScope());
        String hash = codec.eventHash(event);
        CandidateDispositionEventStore.AppendResult append;
        try {append = in.events().append(event, hash, in.epochMs());} catch (IOException e) {return done(Status.HEALTH_FAILURE, p, initial, "EVENT_WRITE_FAILED", event.eventId(), hash, "NOT_ATTEMPTED", Reconciliation.NONE, read.events().size(), "", "", false);}
        // The event store may answer ALREADY_COMMITTED as well as COMMITTED; any other status name
        // becomes the reason code.
        if (append.status() != CandidateDispositionEventStore.AppendStatus.COMMITTED && append.status() != CandidateDispositionEventStore.AppendStatus.ALREADY_COMMITTED) {return done(Status.HEALTH_FAILURE, p, initial, append.status().name(), event.eventId(), hash, "NOT_ATTEMPTED", Reconciliation.MISMATCH, read.events().size(), "", "", false);}
        // The receipt is written only after the event append succeeded.
        CorrectiveChildTrustReceiptStore.Receipt expected = receipt(p, initial, event, hash);
        CorrectiveChildTrustReceiptStore.AppendResult receiptAppend;
        // The event is stored but its receipt is not, so trustedGranted is true and the count
        // includes the new event: 4 events read are reported as 5.
        try {receiptAppend = in.receipts().append(expected);} catch (IOException e) {return done(Status.RECONCILIATION_REQUIRED, p, initial, "EVENT_COMMITTED", event.eventId(), hash, "WRITE_FAILED", Reconciliation.EVENT_WITHOUT_RECEIPT, read.events().size()+1, "TRUSTED", facts.requestedScope().identity(), true);}
        if (receiptAppend.status() == CorrectiveChildTrustReceiptStore.AppendStatus.CONFLICT) {return done(Status.HEALTH_FAILURE, p, initial, "RECEIPT_CONFLICT", event.eventId(), hash, receiptAppend.identity(), Reconciliation.MISMATCH, read.events().size()+1, "TRUSTED", facts.requestedScope().identity(), true);}
        // The overall status follows the event append, not the receipt append.
        Status s = append.status()==CandidateDispositionEventStore.AppendStatus.COMMITTED ? Status.COMMITTED : Status.ALREADY_COMMITTED;
        return done(s, p, initial, append.status().name(), event.eventId(), hash, receiptAppend.status().name(), Reconciliation.BOTH_MATCH, read.events().size()+1, "TRUSTED", facts.requestedScope().identity(), true);
    }

    /**
     * An existing event must be a scoped trust representation from the autonomous corrective
     * source with the requested scope identity; after that, its receipt is compared with one
     * rebuilt from the stored event and its hash, or appended if absent.
     */
    private Result reconcile(Inputs in, CorrectiveChildTrustAuthorityPolicy.Result p, Capture c, CandidateDispositionEvent e,
                             CorrectiveChildTrustReceiptStore.Receipt r, long count) {
        CorrectiveChildTrustAuthorityFacts f = c.facts();
        String hash = codec.eventHash(e);
        if (e.eventType()!=CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION || e.source()!=CandidateDispositionEvent.Source.AUTONOMOUS_CORRECTIVE_TRUST || e.trustedAuthorityScope()==null || !e.trustedAuthorityScope().identity().equals(f.requestedScope().identity())) {return done(Status.HEALTH_FAILURE, p, c, "EVENT_MISMATCH", e.eventId(), hash, r==null?"MISSING":r.identity(), Reconciliation.MISMATCH, count, "", "", false);}
        CorrectiveChildTrustReceiptStore.Receipt expected = receipt(p, c, e, hash);
        // A stored receipt is never rewritten: a matching identity is a no-op, and a different one
        // is a health failure with trustedGranted false.
        if (r != null) {return r.identity().equals(expected.identity()) ? done(Status.ALREADY_COMMITTED, p, c, "NO_OP", e.eventId(), hash, "READY", Reconciliation.BOTH_MATCH, count, "TRUSTED", f.requestedScope().identity(), true) : done(Status.HEALTH_FAILURE, p, c, "RECEIPT_MISMATCH", e.eventId(), hash, r.identity(), Reconciliation.MISMATCH, count, "", "", false);}
        // Only an event without a receipt reaches here. A conflict is a health failure as in commit;
        // otherwise the receipt append status name is recorded as given.
        try {CorrectiveChildTrustReceiptStore.AppendResult a = in.receipts().append(expected);
            if (a.status() == CorrectiveChildTrustReceiptStore.AppendStatus.CONFLICT) {return done(Status.HEALTH_FAILURE, p, c, "RECEIPT_CONFLICT", e.eventId(), hash, a.identity(), Reconciliation.MISMATCH, count, "TRUSTED", f.requestedScope().identity(), true);}
            return done(Status.RECONCILED, p, c, "RECEIPT_REPAIRED", e.eventId(), hash, a.status().name(), Reconciliation.EVENT_WITHOUT_RECEIPT_REPAIRED, count, "TRUSTED", f.requestedScope().identity(), true);}
        catch (IOException x) {return done(Status.RECONCILIATION_REQUIRED, p, c, "RECEIPT_WRITE_FAILED", e.eventId(), hash, "WRITE_FAILED", Reconciliation.EVENT_WITHOUT_RECEIPT, count, "TRUSTED", f.requestedScope().identity(), true);}
    }

    /**
     * commit and reconcile both build receipts here, so the receipt written and the one compared
     * against draw on the same fields and the same fixed contract label.
     */
    private static CorrectiveChildTrustReceiptStore.Receipt receipt(CorrectiveChildTrustAuthorityPolicy.Result p, Capture c,
                                                                    CandidateDispositionEvent e, String hash) {
        CorrectiveChildTrustAuthorityFacts f = c.facts();
        return CorrectiveChildTrustReceiptStore.Receipt.create(p.trustRequestIdentity(), f.currentChild().value(), p.decisionIdentity(), f.identity(), f.currentReviewIdentity(), c.lifecycleBase(), e.eventId(), hash, f.currentEvidenceSet(), f.requestedScope().identity(), f.effectiveScope(), f.runtimeSide().name(), f.reviewFacts().readinessFacts().parentCandidateId().value(), f.currentQuarantineIdentity(), "ao-corrective-child-productive-trust-authority-v1");
    }

    /**
     * The parent, child, review and scope fields come from the captured facts, not from the
     * stores, and the result is stored before it is returned.
     */
    private Result done(Status s, CorrectiveChildTrustAuthorityPolicy.Result p, Capture c, String rc, String event, String hash, String receipt, Reconciliation recon, long count, String disposition, String scope, boolean trusted) {
        CorrectiveChildTrustAuthorityFacts f = c.facts();
        last = new Result(s, p.trustRequestIdentity(), f.reviewFacts().readinessFacts().parentCandidateId().value(), f.currentChild().value(), f.currentReviewIdentity(), c.lifecycleBase(), f.effectiveScope(), f.requestedScope().identity(), f.requestedScope().health().name(), f.runtimeSide().name(), f.currentEvidenceSet(), f.currentPromotion(), f.currentQuarantineIdentity(), rc, event, hash, receipt, recon, count, disposition, scope, trusted, false, false, false, false);
        return last;
    }
    /**
     * Returns the Result of the most recent commit, or the NOT_RUN result from empty if no commit
     * has run.
     */
    public Result snapshot() {return last;}
    private static Result empty() {return new Result(Status.BLOCKED, "", "", "", "", "", "", "", "UNKNOWN", "UNKNOWN", "", "", "", "NOT_RUN", "", "", "NOT_RUN", Reconciliation.NONE, 0, "", "", false, false, false, false, false);}
}
