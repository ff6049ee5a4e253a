/*
 * Commits a corrective-child promotion as one lifecycle event plus one binding receipt, but only
 * after checking that the preflight policy result still matches a fresh policy run and a fresh
 * capture of state. commit works down a fixed ladder and returns at the first check that fails:
 * exact preflight, policy re-evaluation, recapture comparison, strict inspection of both stores,
 * routing for an existing event or receipt, lifecycle eligibility, log staleness, event append,
 * then receipt append. A retry after the event was stored but its receipt was not goes to
 * reconcile, which appends only the missing receipt once the stored event has been verified. Every
 * returned outcome passes through finish, which builds the Result and keeps a Snapshot copy for
 * snapshot().
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Commits only an authority-allowed corrective-child promotion request into
 * experimental lifecycle authority. The boundary performs pure preflight before
 * any write, source recapture after preflight, one tagged event append, then one
 * binding receipt append. Reconciliation can only repair an event-without-receipt
 * state from a matching verified event; trusted authority, parent release, P2C,
 * execution and permanent apply remain unavailable.
 */
public final class CorrectiveChildPromotionCommitBoundary {

    /**
     * Outcome of one commit call. COMMITTED and ALREADY_COMMITTED come from the normal append
     * path, mirroring the event store's own status; reconcile also returns ALREADY_COMMITTED when
     * the event and receipt already match. RECONCILED comes only from reconcile appending a
     * missing receipt. RECONCILIATION_REQUIRED means the event is stored but its receipt is not,
     * and a later call for the same request routes to reconcile.
     */
    public enum Status {
        COMMITTED,
        ALREADY_COMMITTED,
        RECONCILED,
        STALE_DISCARDED,
        ALREADY_AT_TARGET,
        BLOCKED,
        EVENT_WRITE_FAILED,
        RECONCILIATION_REQUIRED,
        HEALTH_FAILURE
    }

    /**
     * How event and receipt relate for the request. NONE is reported on paths that end before any
     * store write succeeded. MISMATCH also covers an unreadable store and an event append with an
     * unexpected status, so it does not always mean two stored records disagree.
     */
    public enum Reconciliation {
        NONE,
        BOTH_MATCH,
        EVENT_WITHOUT_RECEIPT_REPAIRED,
        EVENT_WITHOUT_RECEIPT,
        RECEIPT_WITHOUT_EVENT,
        MISMATCH,
        CORRUPT_RECEIPTS
    }

    /** Immutable capture used as the recapture source after preflight. */
    public record Capture(
            CorrectiveChildPromotionAuthorityFacts facts,
            String lifecycleBaseIdentity,
            String canonicalIdentity) {
        /**
         * Requires facts, passes the base through ContractValues.requireText, and insists it has
         * the sha256 digest form. It then requires canonicalIdentity to equal the value recomputed
         * from facts and base, so a Capture cannot carry an identity that disagrees with its
         * contents.
         */
        public Capture {
            Objects.requireNonNull(facts);
            lifecycleBaseIdentity =
                    hash(lifecycleBaseIdentity);
            // The base has already been validated here, so a malformed base fails with "hash
            // required" before any identity comparison happens.
            var expected = identityOf(facts, lifecycleBaseIdentity);
            if (!expected.equals(canonicalIdentity)) {
                throw new IllegalArgumentException("capture identity mismatch");
            }
        }

        /**
         * Derives canonicalIdentity itself, so the constructor's equality check always passes; an
         * ill-formed base still fails in the constructor's format check.
         */
        public static Capture create(
                CorrectiveChildPromotionAuthorityFacts facts,
                String lifecycleBaseIdentity) {
            return new Capture(
                    facts,
                    lifecycleBaseIdentity,
                    identityOf(facts, lifecycleBaseIdentity));
        }

        /**
         * Hashes the facts identity and the base joined by "|", then adds the "sha256:" prefix.
         * For example, facts identity F and base B give "sha256:" plus the digest of "F|B".
         * Because of this, the recapture comparison in commit notices a change to either input.
         */
        private static String identityOf(
                CorrectiveChildPromotionAuthorityFacts facts,
                String lifecycleBaseIdentity) {
            return "sha256:"
                    + ContractValues.sha256(
                            facts.identity()
                                    + "|"
                                    + lifecycleBaseIdentity);
        }

        /**
         * Accepts only the prefix "sha256:" followed by exactly 64 lowercase hex characters.
         * Uppercase digits, a shorter digest and a missing prefix are all rejected.
         */
        private static String hash(String value) {
            value = ContractValues.requireText(value, "lifecycle");
            if (!value.matches("sha256:[0-9a-f]{64}")) {
                throw new IllegalArgumentException("hash required");
            }
            return value;
        }
    }

    /**
     * Everything one commit needs: the preflight result to honour and the capture taken with it.
     * It also holds a supplier that recaptures current state, both stores, and the timestamp
     * written into the event.
     */
    public record Inputs(
            CorrectiveChildPromotionAuthorityPolicy.Result preflight,
            Capture initial,
            Supplier<Capture> recapture,
            CandidateDispositionEventStore eventStore,
            CorrectiveChildPromotionReceiptStore receiptStore,
            long commitEpochMs) {
        public Inputs {
            Objects.requireNonNull(preflight);
            Objects.requireNonNull(initial);
            Objects.requireNonNull(recapture);
            Objects.requireNonNull(eventStore);
            Objects.requireNonNull(receiptStore);
            // Zero is an accepted epoch; only negative values are rejected.
            if (commitEpochMs < 0) {
                throw new IllegalArgumentException("commit epoch");
            }
        }
    }

    /**
     * Outcome returned by commit. The compact constructor refuses any result that claims trusted
     * authority, parent release, P2C, execution or permanent apply, or that names a target other
     * than EXPERIMENTAL. finish always passes false for the flags and EXPERIMENTAL for the target,
     * so results built in this class pass the check.
     */
    public record Result(
            Status status,
            String parent,
            String child,
            String promotionRequestIdentity,
            String reviewIdentity,
            String evidenceSetIdentity,
            String lifecycleBase,
            String currentDisposition,
            String targetDisposition,
            String runtimeSide,
            String effectiveScope,
            String recaptureResult,
            String commitResult,
            String eventIdentity,
            String eventHash,
            String receiptStatus,
            Reconciliation reconciliation,
            long eventCount,
            boolean trustedGranted,
            boolean parentReleased,
            boolean p2cAttempted,
            boolean executionTriggered,
            boolean permanentApplied) {
        public Result {
            if (trustedGranted
                    || parentReleased
                    || p2cAttempted
                    || executionTriggered
                    || permanentApplied
                    || !"EXPERIMENTAL".equals(targetDisposition)) {
                throw new IllegalArgumentException("authority overflow");
            }
        }
    }

    /**
     * Copy of the last Result with reconciliation held as its enum name. It carries no constructor
     * checks, which is why empty() can build it with placeholder values.
     */
    public record Snapshot(
            String parent,
            String child,
            String promotionRequestIdentity,
            String reviewIdentity,
            String evidenceSetIdentity,
            String lifecycleBase,
            String currentDisposition,
            String targetDisposition,
            String runtimeSide,
            String effectiveScope,
            String recaptureResult,
            String commitResult,
            String eventIdentity,
            String eventHash,
            String receiptStatus,
            String reconciliation,
            long eventCount,
            boolean trustedGranted,
            boolean parentReleased,
            boolean p2cAttempted,
            boolean executionTriggered,
            boolean permanentApplied) {}

    /**
     * Computes the event hash that is stored with the event and bound into the receipt. reconcile
     * recomputes it from the stored event, so both paths depend on this codec hashing the same
     * event the same way.
     */
    private final CandidateDispositionEventCodec codec =
            new CandidateDispositionEventCodec();
    /**
     * Folds the strict event list into the child's effective disposition, which is judged from the
     * log rather than from the preflight.
     */
    private final CandidateDispositionReducer reducer =
            new CandidateDispositionReducer();
    /**
     * Written by finish inside the synchronized commit and read by snapshot without the lock;
     * volatile makes the newest value visible to other threads.
     */
    private volatile Snapshot last = empty();

    /**
     * Synchronized so that two commits on this instance cannot interleave their
     * inspect-then-append steps. The lock does not cover stores that other instances or processes
     * share.
     */
    public synchronized Result commit(Inputs in) {
        var p = in.preflight();
        var initial = in.initial();
        var f = initial.facts();
        var r = f.review();
        // Exact preflight gate. The policy must have allowed the request, produced a non-blank
        // request identity, recorded no write or authority side effects, and seen AVAILABLE moving
        // to EXPERIMENTAL. Any other preflight is refused before either store is read.
        if (p.decision() != CorrectiveChildPromotionAuthorityPolicy.Decision.ALLOW_PROMOTION_REQUEST
                || p.promotionRequestIdentity().isBlank()
                || p.writeAttempted()
                || p.eventPersisted()
                || p.trustedGranted()
                || p.parentReleased()
                || p.p2cAttempted()
                || p.permanentApplied()
                || p.currentDisposition()
                        != CandidateLifecycleSnapshot
                                .CandidateDisposition.AVAILABLE
                || p.requestedTarget()
                        != CandidateLifecycleSnapshot
                                .CandidateDisposition.EXPERIMENTAL) {
            return finish(
                    Status.BLOCKED,
                    p,
                    initial,
                    "NOT_RUN",
                    "PREFLIGHT_NOT_EXACT",
                    "",
                    "",
                    "NOT_ATTEMPTED",
                    Reconciliation.NONE,
                    0);
        }
        // Re-evaluates the policy on the same initial facts and requires an equal result. A
        // preflight that was altered, or that came from other facts, is therefore blocked.
        var recomputed =
                new CorrectiveChildPromotionAuthorityPolicy().evaluate(f);
        if (!recomputed.equals(p)) {
            return finish(
                    Status.BLOCKED,
                    p,
                    initial,
                    "NOT_RUN",
                    "PREFLIGHT_MISMATCH",
                    "",
                    "",
                    "NOT_ATTEMPTED",
                    Reconciliation.NONE,
                    0);
        }
        // A supplier that throws is treated the same as one that returns null; both count as stale
        // and end with zero writes.
        Capture fresh;
        try {
            fresh = in.recapture().get();
        } catch (RuntimeException e) {
            fresh = null;
        }
        // Comparing canonical identities compares the facts identity and the lifecycle base
        // together, so a change to either since the initial capture discards the request.
        if (fresh == null
                || !fresh.canonicalIdentity().equals(initial.canonicalIdentity())) {
            return finish(
                    Status.STALE_DISCARDED,
                    p,
                    initial,
                    "STALE",
                    "ZERO_WRITE",
                    "",
                    "",
                    "NOT_ATTEMPTED",
                    Reconciliation.NONE,
                    0);
        }

        // Both stores are read before any write. The event list serves for duplicate detection,
        // eligibility, the base check and the reported count.
        final CandidateDispositionEventStore.StrictReadResult events;
        final CorrectiveChildPromotionReceiptStore.Inspection receipts;
        try {
            events = in.eventStore().inspectStrict();
            receipts = in.receiptStore().inspect();
        } catch (IOException e) {
            // If either inspection fails the call ends here with count 0, because the event list
            // may never have been read.
            return finish(
                    Status.HEALTH_FAILURE,
                    p,
                    initial,
                    "CURRENT",
                    "STORE_UNAVAILABLE",
                    "",
                    "",
                    "UNAVAILABLE",
                    Reconciliation.MISMATCH,
                    0);
        }
        // Checked before any routing, so a corrupt receipt store blocks reconciliation as well as
        // new commits.
        if (receipts.health()
                == CorrectiveChildPromotionReceiptStore.Health.CORRUPT) {
            return finish(
                    Status.HEALTH_FAILURE,
                    p,
                    initial,
                    "CURRENT",
                    "CORRUPT_RECEIPTS",
                    "",
                    "",
                    "CORRUPT",
                    Reconciliation.CORRUPT_RECEIPTS,
                    events.events().size());
        }
        // A promotion event's id is its promotion request identity, as set in the event built
        // below. Finding that id therefore means an earlier call already stored this request's
        // event.
        var existingEvent =
                events.events().stream()
                        .filter(event -> event.eventId()
                                .equals(p.promotionRequestIdentity()))
                        .findFirst()
                        .orElse(null);
        var existingReceipt =
                receipts.receipts().get(p.promotionRequestIdentity());
        // An existing event always goes to reconcile, whatever its receipt state; reconcile
        // verifies the event before acting on it.
        if (existingEvent != null) {
            return reconcile(
                    in,
                    p,
                    initial,
                    existingEvent,
                    existingReceipt,
                    events.events().size());
        }
        // This class writes a receipt only after its event, so a receipt with no event is never
        // repaired here and is reported as a health failure.
        if (existingReceipt != null) {
            return finish(
                    Status.HEALTH_FAILURE,
                    p,
                    initial,
                    "CURRENT",
                    "RECEIPT_WITHOUT_EVENT",
                    "",
                    "",
                    existingReceipt.identity(),
                    Reconciliation.RECEIPT_WITHOUT_EVENT,
                    events.events().size());
        }

        // EXPERIMENTAL or TRUSTED in the log means there is nothing to do. Any state other than
        // AVAILABLE blocks the request.
        var effective =
                reducer.effectiveDisposition(
                        r.childCandidateId(), events.events());
        if (effective == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                || effective
                        == CandidateLifecycleSnapshot
                                .CandidateDisposition.TRUSTED) {
            return finish(
                    Status.ALREADY_AT_TARGET,
                    p,
                    initial,
                    "CURRENT",
                    "NO_ACTION",
                    "",
                    "",
                    "NOT_ATTEMPTED",
                    Reconciliation.NONE,
                    events.events().size());
        }
        if (effective
                != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE) {
            return finish(
                    Status.BLOCKED,
                    p,
                    initial,
                    "CURRENT",
                    "LIFECYCLE_INELIGIBLE",
                    "",
                    "",
                    "NOT_ATTEMPTED",
                    Reconciliation.NONE,
                    events.events().size());
        }
        // Checked after eligibility, so a log that has already moved the child to EXPERIMENTAL
        // reports ALREADY_AT_TARGET rather than stale. A log that changed while leaving the child
        // AVAILABLE discards the request without writing.
        if (!events.sha256().equals(initial.lifecycleBaseIdentity())) {
            return finish(
                    Status.STALE_DISCARDED,
                    p,
                    initial,
                    "CURRENT",
                    "LIFECYCLE_ADVANCED",
                    "",
                    "",
                    "NOT_ATTEMPTED",
                    Reconciliation.NONE,
                    events.events().size());
        }
        // Provenance records the request, decision, facts, review, evidence set, lifecycle base
        // and scope used now. reconcile later reads the request identity, facts identity and base
        // back from it to verify the event and rebuild its receipt.
        var provenance =
                new AutonomousCorrectivePromotionEventProvenance(
                        p.promotionRequestIdentity(),
                        p.decisionIdentity(),
                        f.identity(),
                        r.identity(),
                        f.evidenceSetIdentity(),
                        initial.lifecycleBaseIdentity(),
                        p.effectiveScope(),
                        r.currentRuntimeSide().name(),
                        r.parentCandidateId().value(),
                        r.quarantineRequestIdentity(),
                        "ao-corrective-child-productive-promotion-authority-v1-r1");
        // Setting the event id to the promotion request identity lets a retried commit find this
        // event and reconcile, instead of appending a second event.
        var event =
                new CandidateDispositionEvent(
                        4,
                        p.promotionRequestIdentity(),
                        r.childCandidateId(),
                        CandidateDispositionEvent.EventType
                                .AUTONOMOUS_CORRECTIVE_PROMOTION,
                        CandidateDispositionEvent.Reason
                                .VERIFIED_CORRECTIVE_PROMOTION,
                        f.evidenceSetIdentity(),
                        in.commitEpochMs(),
                        CandidateDispositionEvent.Source
                                .AUTONOMOUS_CORRECTIVE_PROMOTION,
                        null,
                        null,
                        null,
                        provenance);
        // The hash is computed once and passed to both the event store and the receipt, so the two
        // record the same value.
        String eventHash = codec.eventHash(event);
        CandidateDispositionEventStore.AppendResult appended;
        try {
            appended = in.eventStore().append(event, eventHash, in.commitEpochMs());
        } catch (IOException e) {
            // A failed event write reports the event id and hash without attempting a receipt.
            // Whether the event reached the store is not rechecked here.
            return finish(
                    Status.EVENT_WRITE_FAILED,
                    p,
                    initial,
                    "CURRENT",
                    "EVENT_WRITE_FAILED",
                    event.eventId(),
                    eventHash,
                    "NOT_ATTEMPTED",
                    Reconciliation.NONE,
                    events.events().size());
        }
        // Any append status other than COMMITTED or ALREADY_COMMITTED stops before the receipt, so
        // no receipt is bound to an event the store did not accept.
        if (appended.status()
                        != CandidateDispositionEventStore.AppendStatus.COMMITTED
                && appended.status()
                        != CandidateDispositionEventStore.AppendStatus
                                .ALREADY_COMMITTED) {
            return finish(
                    Status.HEALTH_FAILURE,
                    p,
                    initial,
                    "CURRENT",
                    appended.status().name(),
                    event.eventId(),
                    eventHash,
                    "NOT_ATTEMPTED",
                    Reconciliation.MISMATCH,
                    events.events().size());
        }
        // The receipt binds the initial capture's base, which was just checked equal to the log
        // hash and is the same base written into the event provenance.
        var expectedReceipt =
                receipt(p, f, initial, event, eventHash);
        try {
            var receiptResult = in.receiptStore().append(expectedReceipt);
            // CONFLICT is reported as a health failure carrying the receipt identity the store
            // returned, and it is not retried.
            if (receiptResult.status()
                    == CorrectiveChildPromotionReceiptStore.AppendStatus.CONFLICT) {
                return finish(
                        Status.HEALTH_FAILURE,
                        p,
                        initial,
                        "CURRENT",
                        "RECEIPT_CONFLICT",
                        event.eventId(),
                        eventHash,
                        receiptResult.receiptIdentity(),
                        Reconciliation.MISMATCH,
                        events.events().size() + 1);
            }
            // The count is the pre-append size plus one for this event. The status mirrors whether
            // the event store newly committed the event or already held it.
            return finish(
                    appended.status() == CandidateDispositionEventStore.AppendStatus.COMMITTED
                            ? Status.COMMITTED : Status.ALREADY_COMMITTED,
                    p,
                    initial,
                    "CURRENT",
                    appended.status().name(),
                    event.eventId(),
                    eventHash,
                    receiptResult.status().name(),
                    Reconciliation.BOTH_MATCH,
                    events.events().size() + 1);
        } catch (IOException e) {
            // The event is stored but its receipt write failed. A later commit for the same
            // request finds the event by its id, and reconcile appends the receipt.
            return finish(
                    Status.RECONCILIATION_REQUIRED,
                    p,
                    initial,
                    "CURRENT",
                    "EVENT_COMMITTED",
                    event.eventId(),
                    eventHash,
                    "WRITE_FAILED",
                    Reconciliation.EVENT_WITHOUT_RECEIPT,
                    events.events().size() + 1);
        }
    }

    /**
     * Handles a request whose event is already stored. The event is refused unless it is an
     * autonomous corrective promotion whose provenance names this request and these authority
     * facts. Otherwise it rebuilds the receipt the original commit would have written, then
     * confirms a matching receipt, reports a differing one, or appends a missing one. It never
     * appends an event, so count passes through unchanged.
     */
    private Result reconcile(
            Inputs in,
            CorrectiveChildPromotionAuthorityPolicy.Result p,
            Capture c,
            CandidateDispositionEvent event,
            CorrectiveChildPromotionReceiptStore.Receipt existing,
            long count) {
        var provenance =
                event.autonomousCorrectivePromotionProvenance();
        if (event.eventType()
                        != CandidateDispositionEvent.EventType
                                .AUTONOMOUS_CORRECTIVE_PROMOTION
                || provenance == null
                || !provenance.promotionRequestIdentity()
                        .equals(p.promotionRequestIdentity())
                || !provenance.authorityFactsIdentity()
                        .equals(c.facts().identity())) {
            return finish(
                    Status.HEALTH_FAILURE,
                    p,
                    c,
                    "CURRENT",
                    "EVENT_MISMATCH",
                    event.eventId(),
                    codec.eventHash(event),
                    existing == null ? "MISSING" : existing.identity(),
                    Reconciliation.MISMATCH,
                    count);
        }
        // Capture.create on the provenance base rejects a base that is not in sha256 form with
        // IllegalArgumentException. That exception leaves commit as a thrown exception rather than
        // a Result.
        String eventHash = codec.eventHash(event);
        // The expected receipt binds the lifecycle base recorded in the event's provenance, the one
        // the original commit used, not the retry capture's base, which is the current log hash.
        var expected = receipt(p, c.facts(),
                Capture.create(c.facts(), provenance.lifecycleBaseIdentity()), event, eventHash);
        // Receipts are compared by identity only; an equal identity is taken as the original
        // commit's receipt.
        if (existing != null) {
            if (!existing.identity().equals(expected.identity())) {
                return finish(
                        Status.HEALTH_FAILURE,
                        p,
                        c,
                        "CURRENT",
                        "RECEIPT_MISMATCH",
                        event.eventId(),
                        eventHash,
                        existing.identity(),
                        Reconciliation.MISMATCH,
                        count);
            }
            return finish(
                    Status.ALREADY_COMMITTED,
                    p,
                    c,
                    "CURRENT",
                    "NO_OP",
                    event.eventId(),
                    eventHash,
                    "READY",
                    Reconciliation.BOTH_MATCH,
                    count);
        }
        // For a missing receipt, the rebuilt one is appended. CONFLICT is turned into an
        // IOException so that it shares the write-failure outcome and leaves the request in
        // RECONCILIATION_REQUIRED.
        try {
            var appended = in.receiptStore().append(expected);
            if (appended.status()
                    == CorrectiveChildPromotionReceiptStore.AppendStatus.CONFLICT) {
                throw new IOException("conflict");
            }
            return finish(
                    Status.RECONCILED,
                    p,
                    c,
                    "CURRENT",
                    "RECEIPT_REPAIRED",
                    event.eventId(),
                    eventHash,
                    appended.status().name(),
                    Reconciliation.EVENT_WITHOUT_RECEIPT_REPAIRED,
                    count);
        } catch (IOException e) {
            return finish(
                    Status.RECONCILIATION_REQUIRED,
                    p,
                    c,
                    "CURRENT",
                    "RECEIPT_WRITE_FAILED",
                    event.eventId(),
                    eventHash,
                    "WRITE_FAILED",
                    Reconciliation.EVENT_WITHOUT_RECEIPT,
                    count);
        }
    }

    /**
     * Builds the receipt from the policy result, the facts and review, the capture's base, and the
     * event's id and hash. The trailing tag is the same literal written into the event provenance.
     * reconcile gets an equal receipt only by passing the same inputs the original commit used.
     */
    private static CorrectiveChildPromotionReceiptStore.Receipt receipt(
            CorrectiveChildPromotionAuthorityPolicy.Result p,
            CorrectiveChildPromotionAuthorityFacts f,
            Capture c,
            CandidateDispositionEvent event,
            String eventHash) {
        return CorrectiveChildPromotionReceiptStore.Receipt.create(
                p.promotionRequestIdentity(),
                f.review().childCandidateId().value(),
                p.decisionIdentity(),
                f.identity(),
                f.review().identity(),
                f.evidenceSetIdentity(),
                c.lifecycleBaseIdentity(),
                event.eventId(),
                eventHash,
                p.effectiveScope(),
                f.review().currentRuntimeSide().name(),
                "ao-corrective-child-productive-promotion-authority-v1-r1");
    }

    /**
     * Single exit for both commit and reconcile. Identity fields come from the capture and its
     * review, the five authority flags are fixed false and the target is fixed EXPERIMENTAL. In
     * reconcile the reported lifecycle base is the current capture's, not the one in the
     * provenance.
     */
    private Result finish(
            Status status,
            CorrectiveChildPromotionAuthorityPolicy.Result p,
            Capture c,
            String recapture,
            String commit,
            String event,
            String hash,
            String receipt,
            Reconciliation reconciliation,
            long count) {
        var f = c.facts();
        var r = f.review();
        var result =
                new Result(
                        status,
                        r.parentCandidateId().value(),
                        r.childCandidateId().value(),
                        p.promotionRequestIdentity(),
                        r.identity(),
                        f.evidenceSetIdentity(),
                        c.lifecycleBaseIdentity(),
                        p.currentDisposition().name(),
                        CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL.name(),
                        r.currentRuntimeSide().name(),
                        p.effectiveScope(),
                        recapture,
                        commit,
                        event,
                        hash,
                        receipt,
                        reconciliation,
                        count,
                        false,
                        false,
                        false,
                        false,
                        false);
        // Copies each Result field, turning reconciliation into its name. It is replaced on every
        // exit, so snapshot() shows only the latest call.
        last =
                new Snapshot(
                        result.parent(),
                        result.child(),
                        result.promotionRequestIdentity(),
                        result.reviewIdentity(),
                        result.evidenceSetIdentity(),
                        result.lifecycleBase(),
                        result.currentDisposition(),
                        result.targetDisposition(),
                        result.runtimeSide(),
                        result.effectiveScope(),
                        result.recaptureResult(),
                        result.commitResult(),
                        result.eventIdentity(),
                        result.eventHash(),
                        result.receiptStatus(),
                        result.reconciliation().name(),
                        result.eventCount(),
                        false,
                        false,
                        false,
                        false,
                        false);
        return result;
    }

    /**
     * Returns the outcome of the most recent completed finish, or the empty placeholder before the
     * first commit. A read during a running commit shows the previous outcome until finish
     * replaces it.
     */
    public Snapshot snapshot() {
        return last;
    }

    /**
     * Placeholder shown before any commit: blank identities, UNKNOWN disposition and runtime side,
     * NOT_RUN stages, NONE reconciliation, a count of zero and all flags false. The target is
     * still EXPERIMENTAL, matching every Result.
     */
    private static Snapshot empty() {
        return new Snapshot(
                "",
                "",
                "",
                "",
                "",
                "",
                "UNKNOWN",
                CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL.name(),
                "UNKNOWN",
                "",
                "NOT_RUN",
                "NOT_RUN",
                "",
                "",
                "NOT_RUN",
                "NONE",
                0,
                false,
                false,
                false,
                false,
                false);
    }
}
