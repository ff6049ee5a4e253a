/*
 * Commits one autonomous quarantine disposition event for a candidate, then records a matching
 * receipt, but only after a chain of checks. commit validates the preflight result, re-runs the
 * policy on the captured facts and recaptures state through the supplier to catch staleness. It
 * then reads both stores and either reconciles an event already stored under the request identity
 * or appends a new event followed by its receipt. Every exit goes through finish, which builds the
 * Result and publishes a Snapshot with the running counters. commit is synchronized so counters
 * and snapshot change together, while snapshot() reads the volatile field without the lock.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Supplier;

public final class AutonomousQuarantineCommitBoundary {
    /**
     * BLOCKED covers a failed or mismatched preflight and a SUPERSEDED candidate; STALE_DISCARDED
     * covers a changed or failed recapture and an advanced lifecycle.
     */
    public enum Status { COMMITTED, ALREADY_COMMITTED, RECONCILED, STALE_DISCARDED, ALREADY_QUARANTINED,
        BLOCKED, EVENT_WRITE_FAILED, RECONCILIATION_REQUIRED, HEALTH_FAILURE }
    /**
     * Describes how the event log and the receipt store agree for the request identity at the end
     * of one commit call.
     */
    public enum Reconciliation { NONE, BOTH_MATCH, EVENT_WITHOUT_RECEIPT_REPAIRED, EVENT_WITHOUT_RECEIPT,
        RECEIPT_WITHOUT_EVENT, MISMATCH, CORRUPT_RECEIPTS }

    /**
     * The canonical constructor recomputes the identity from the contents and rejects a mismatch,
     * so no Capture can exist whose canonicalIdentity disagrees with its facts, causal record,
     * registry head or health flag.
     */
    public record Capture(AutonomousQuarantineFacts facts, CausalLearningRecord causalRecord,
                          String registryHeadIdentity, boolean registryHealthy, String canonicalIdentity) {
        public Capture { Objects.requireNonNull(facts); Objects.requireNonNull(causalRecord);
            // The registry head is only checked to be "sha256:" plus 64 lowercase hex characters
            // and is kept unchanged; it is not hashed again.
            registryHeadIdentity = hash(registryHeadIdentity);
            String expected = identityOf(facts, causalRecord, registryHeadIdentity, registryHealthy);
            if (!expected.equals(canonicalIdentity)) throw new IllegalArgumentException("capture identity mismatch"); }
        /**
         * Computes the identity and then passes it to the constructor, which computes it a second
         * time and compares the two.
         */
        public static Capture create(AutonomousQuarantineFacts facts, CausalLearningRecord causal,
                                     String registryHead, boolean healthy) {
            return new Capture(facts, causal, registryHead, healthy,
                    identityOf(facts, causal, registryHead, healthy)); }
        private static String identityOf(AutonomousQuarantineFacts facts, CausalLearningRecord causal,
                                         String head, boolean healthy) {
            // The material joins the facts identity, causal record hash, head and "true" or
            // "false" with "|", so flipping only the health flag yields a different identity.
            String material = facts.identity() + "|" + new CausalLearningRecordCodec().recordHash(causal)
                    + "|" + head + "|" + healthy;
            return "sha256:" + ContractValues.sha256(material); }
        private static String hash(String value) {
            value = ContractValues.requireText(value, "registryHead");
            if (!value.matches("sha256:[0-9a-f]{64}")) throw new IllegalArgumentException("registry head hash required");
            return value; }
    }

    /**
     * recapture is called at most once per commit, and only after both preflight checks pass;
     * commitEpochMs becomes the event timestamp and append time, and 0 is accepted.
     */
    public record Inputs(AutonomousQuarantinePolicy.Result preflight, Capture initial,
                         Supplier<Capture> recapture, CandidateDispositionEventStore eventStore,
                         AutonomousQuarantineReceiptStore receiptStore,
                         CandidateKnowledgeSnapshot knowledge, long commitEpochMs) {
        public Inputs { Objects.requireNonNull(preflight); Objects.requireNonNull(initial);
            Objects.requireNonNull(recapture); Objects.requireNonNull(eventStore);
            Objects.requireNonNull(receiptStore); Objects.requireNonNull(knowledge);
            if (commitEpochMs < 0L) throw new IllegalArgumentException("commit epoch"); }
    }

    public record Result(Status status, String candidateId, String preflightIdentity, String requestIdentity,
                         String lifecycleBase, String recaptureIdentity, String recaptureStatus,
                         boolean commitAttempted, String eventIdentity, String eventHash,
                         String receiptIdentity, String receiptStatus,
                         String dispositionBefore, String dispositionAfter, boolean replay,
                         Reconciliation reconciliation, long writeCount, String targetDisposition,
                         boolean releaseAuthority, boolean selfHealingTriggered, boolean executionTriggered) {
        /**
         * finish always passes false for all three flags and "QUARANTINED", so this check never
         * throws for results built in this class.
         */
        public Result { if (releaseAuthority || selfHealingTriggered || executionTriggered
                || !"QUARANTINED".equals(targetDisposition)) throw new IllegalArgumentException("authority overflow"); }
    }
    /**
     * The counters are cumulative for the lifetime of this instance; the remaining fields copy the
     * latest Result.
     */
    public record Snapshot(long attempts, long commits, long replays, long staleDiscards, long healthFailures,
                           String candidate, String preflightIdentity, String requestIdentity, String lifecycleBase,
                           String recaptureIdentity, String recaptureStatus, boolean commitAttempted,
                           String eventIdentity, String eventHash, String receiptIdentity, String receiptStatus,
                           String dispositionBefore, String dispositionAfter, boolean replay,
                           String reconciliationStatus, long writeCount, String targetDisposition,
                           boolean releaseAuthority, boolean selfHealingTriggered, boolean executionTriggered) { }

    private final CandidateDispositionEventCodec codec = new CandidateDispositionEventCodec();
    private final CandidateDispositionReducer reducer = new CandidateDispositionReducer();
    /**
     * attempts rises on every call; commits and writes rise together only when the event store
     * reports COMMITTED, so they stay equal. BLOCKED, ALREADY_QUARANTINED, EVENT_WRITE_FAILED and
     * RECONCILIATION_REQUIRED outcomes raise no counter other than attempts.
     */
    private long attempts; private long commits; private long replays; private long stales;
    /**
     * Starts with NOT_RUN markers; volatile so readers see the latest Snapshot published under the
     * lock.
     */
    private long healthFailures; private long writes; private volatile Snapshot last = empty();

    /**
     * The checks run in a fixed order: preflight flags, policy recompute, recapture, store reads,
     * existing event, current disposition, lifecycle hash, event append, receipt append. Nothing
     * is written before the last two steps, and a receipt is appended only after the event store
     * confirms the event.
     */
    public synchronized Result commit(Inputs in) {
        attempts++; AutonomousQuarantinePolicy.Result p = in.preflight(); Capture initial = in.initial();
        AutonomousQuarantineFacts facts = initial.facts();
        // The preflight must allow quarantine, carry a non-blank request identity, and report no
        // earlier write, persisted event or release attempt.
        if (p.decision() != AutonomousQuarantinePolicy.Decision.ALLOW_QUARANTINE
                || p.quarantineRequestIdentity().isBlank() || p.writeAttempted() || p.eventPersisted()
                || p.releaseAttempted()) return finish(Status.BLOCKED, p, initial, null, "PREFLIGHT_NOT_ALLOW",
                false, "", "", "", "NOT_ATTEMPTED", "UNKNOWN", "UNKNOWN", false, Reconciliation.NONE);
        // Recomputing the policy from the initial facts and causal record rejects a preflight
        // result that does not belong to them, because both the decision identity and the request
        // identity must match.
        AutonomousQuarantinePolicy.Result expected = new AutonomousQuarantinePolicy()
                .evaluate(facts, initial.causalRecord());
        if (expected.decision() != AutonomousQuarantinePolicy.Decision.ALLOW_QUARANTINE
                || !expected.decisionIdentity().equals(p.decisionIdentity())
                || !expected.quarantineRequestIdentity().equals(p.quarantineRequestIdentity()))
            return finish(Status.BLOCKED, p, initial, null, "PREFLIGHT_MISMATCH", false, "", "", "",
                    "NOT_ATTEMPTED", "UNKNOWN", "UNKNOWN", false, Reconciliation.NONE);
        // Any RuntimeException from the supplier counts as a null capture and ends as
        // STALE_DISCARDED; an Error still propagates.
        Capture fresh; try { fresh = in.recapture().get(); } catch (RuntimeException failure) { fresh = null; }
        // Equal canonical identities imply equal health flags, so an initial capture taken while
        // the registry was unhealthy always ends here as stale.
        if (fresh == null || !fresh.canonicalIdentity().equals(initial.canonicalIdentity())
                || !fresh.registryHealthy()) { stales++; return finish(Status.STALE_DISCARDED, p, initial,
                fresh, "STALE", false, "", "", "", "NOT_ATTEMPTED", "UNKNOWN", "UNKNOWN", false,
                Reconciliation.NONE); }
        AutonomousQuarantineReceiptStore.Inspection receipts;
        CandidateDispositionEventStore.StrictReadResult events;
        // Both stores are read before any write; an IOException from either read ends as
        // HEALTH_FAILURE with receipt status UNAVAILABLE.
        try { events = in.eventStore().inspectStrict(); receipts = in.receiptStore().inspect(); }
        catch (IOException failure) { healthFailures++; return finish(Status.HEALTH_FAILURE, p, initial, fresh,
                "CURRENT", false, "", "", "", "UNAVAILABLE", "UNKNOWN", "UNKNOWN", false,
                Reconciliation.MISMATCH); }
        // A corrupt receipt store stops the commit before any matching, so no event or receipt can
        // be written on top of it.
        if (receipts.health() == AutonomousQuarantineReceiptStore.HealthStatus.CORRUPT) {
            healthFailures++; return finish(Status.HEALTH_FAILURE, p, initial, fresh, "CURRENT", false, "",
                    "", "", "CORRUPT", "UNKNOWN", "UNKNOWN", false, Reconciliation.CORRUPT_RECEIPTS); }
        // Events are stored with the request identity as their id (see the event built below), so
        // this finds an earlier commit of the same request; only the first match is used.
        CandidateDispositionEvent event = events.events().stream()
                .filter(e -> e.eventId().equals(p.quarantineRequestIdentity())).findFirst().orElse(null);
        AutonomousQuarantineReceiptStore.Receipt receipt = receipts.receipts().get(p.quarantineRequestIdentity());
        // An existing event sends the call to reconciliation instead of appending, which makes
        // repeated calls with the same request idempotent.
        if (event != null) return reconcileExisting(in, p, initial, fresh, events, event, receipt);
        // A receipt with no event is reported but not repaired.
        if (receipt != null) { healthFailures++; return finish(Status.HEALTH_FAILURE, p, initial, fresh,
                "CURRENT", false, "", "", receipt.identity(), "RECEIPT_WITHOUT_EVENT", "UNKNOWN", "UNKNOWN",
                false, Reconciliation.RECEIPT_WITHOUT_EVENT); }
        // The disposition is derived from the candidate's whole event history as read above.
        CandidateLifecycleSnapshot.CandidateDisposition before = reducer.effectiveDisposition(
                facts.candidateId(), events.events());
        // The candidate is already quarantined by some other event, so nothing is written and the
        // result is marked as a replay.
        if (before == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
            return finish(Status.ALREADY_QUARANTINED, p, initial, fresh, "CURRENT", false, "", "", "",
                    "NOT_ATTEMPTED", before.name(), before.name(), true, Reconciliation.NONE);
        if (before == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED)
            return finish(Status.BLOCKED, p, initial, fresh, "CURRENT", false, "", "", "",
                    "NOT_ATTEMPTED", before.name(), before.name(), false, Reconciliation.NONE);
        // The event store's content hash must still equal the lifecycle base the facts were taken
        // against; any event appended since, for any candidate, makes the commit stale.
        if (!events.sha256().equals(facts.lifecycleBaseIdentity())) { stales++;
            return finish(Status.STALE_DISCARDED, p, initial, fresh, "LIFECYCLE_ADVANCED", false, "", "", "",
                    "NOT_ATTEMPTED", before.name(), before.name(), false, Reconciliation.NONE); }
        // The provenance constructor rejects any identity that is not in sha256 form, so malformed
        // fact identities fail here with an exception instead of a Result.
        AutonomousQuarantineEventProvenance provenance = new AutonomousQuarantineEventProvenance(
                p.quarantineRequestIdentity(), p.decisionIdentity(), facts.identity(),
                facts.lifecycleBaseIdentity(), facts.causalRecordIdentity(), "ao-autonomous-quarantine-v1-preflight");
        // The event id is the request identity, which the lookup above relies on; the two null
        // arguments leave the remaining event fields empty.
        CandidateDispositionEvent candidateEvent = new CandidateDispositionEvent(3,
                p.quarantineRequestIdentity(), facts.candidateId(),
                CandidateDispositionEvent.EventType.AUTONOMOUS_QUARANTINE,
                eventReason(facts), facts.causalRecordIdentity(), in.commitEpochMs(),
                CandidateDispositionEvent.Source.AUTONOMOUS_QUARANTINE, null, null, provenance);
        // The hash is computed once and reused for both the event append and the receipt.
        String eventHash = codec.eventHash(candidateEvent);
        CandidateDispositionEventStore.AppendResult appended;
        // An append IOException returns EVENT_WRITE_FAILED with commitAttempted true; no receipt
        // is attempted.
        try { appended = in.eventStore().append(candidateEvent, eventHash, in.commitEpochMs()); }
        catch (IOException failure) { return finish(Status.EVENT_WRITE_FAILED, p, initial, fresh, "CURRENT", true,
                candidateEvent.eventId(), eventHash, "", "NOT_ATTEMPTED", before.name(), before.name(), false,
                Reconciliation.NONE); }
        // Any append status other than COMMITTED or ALREADY_COMMITTED is treated as a store health
        // failure.
        if (appended.status() != CandidateDispositionEventStore.AppendStatus.COMMITTED
                && appended.status() != CandidateDispositionEventStore.AppendStatus.ALREADY_COMMITTED) {
            healthFailures++; return finish(Status.HEALTH_FAILURE, p, initial, fresh, "CURRENT", true,
                    candidateEvent.eventId(), eventHash, "", appended.status().name(), before.name(),
                    before.name(), false, Reconciliation.MISMATCH); }
        // ALREADY_COMMITTED means the store already held this event: it is not counted as a write,
        // and the result below reports it as a replay.
        if (appended.status() == CandidateDispositionEventStore.AppendStatus.COMMITTED) { commits++; writes++; }
        // Built from the same inputs as reconcileExisting uses, so a later repair computes the
        // same receipt for this event.
        AutonomousQuarantineReceiptStore.Receipt newReceipt = receipt(p, facts, candidateEvent, eventHash);
        // If the receipt append throws, the event stays without a receipt and the result is
        // RECONCILIATION_REQUIRED. The next commit for the same request finds the event, and
        // reconcileExisting appends the missing receipt.
        try {
            AutonomousQuarantineReceiptStore.AppendResult receiptAppend = in.receiptStore().append(newReceipt);
            // CONFLICT means the receipt store holds a different receipt for this request; the
            // event is already stored, so the disposition after is reported as QUARANTINED.
            if (receiptAppend.status() == AutonomousQuarantineReceiptStore.AppendStatus.CONFLICT) {
                healthFailures++; return finish(Status.HEALTH_FAILURE, p, initial, fresh, "CURRENT", true,
                        candidateEvent.eventId(), eventHash, receiptAppend.receiptIdentity(), "CONFLICT",
                        before.name(), "QUARANTINED", false, Reconciliation.MISMATCH);
            }
            return finish(appended.status() == CandidateDispositionEventStore.AppendStatus.COMMITTED
                    ? Status.COMMITTED : Status.ALREADY_COMMITTED, p, initial, fresh, "CURRENT", true,
                    candidateEvent.eventId(), eventHash, newReceipt.identity(), receiptAppend.status().name(),
                    before.name(), "QUARANTINED", appended.status() != CandidateDispositionEventStore.AppendStatus.COMMITTED,
                    Reconciliation.BOTH_MATCH);
        } catch (IOException failure) { return finish(Status.RECONCILIATION_REQUIRED, p, initial, fresh,
                "CURRENT", true, candidateEvent.eventId(), eventHash, newReceipt.identity(), "WRITE_FAILED",
                before.name(), "QUARANTINED", false, Reconciliation.EVENT_WITHOUT_RECEIPT); }
    }

    /**
     * Checks that the stored event is an autonomous quarantine whose provenance names this
     * request, this preflight decision and these facts, then either compares the stored receipt or
     * writes the missing one. No event is written here, and the writes counter is never changed.
     */
    private Result reconcileExisting(Inputs in, AutonomousQuarantinePolicy.Result p, Capture initial, Capture fresh,
                                     CandidateDispositionEventStore.StrictReadResult events,
                                     CandidateDispositionEvent event,
                                     AutonomousQuarantineReceiptStore.Receipt receipt) {
        AutonomousQuarantineEventProvenance q = event.autonomousQuarantineProvenance();
        // A mismatch means the existing event came from a different decision or different facts,
        // so the dispositions are reported as UNKNOWN.
        if (event.eventType() != CandidateDispositionEvent.EventType.AUTONOMOUS_QUARANTINE || q == null
                || !q.requestIdentity().equals(p.quarantineRequestIdentity())
                || !q.preflightDecisionIdentity().equals(p.decisionIdentity())
                || !q.factsIdentity().equals(initial.facts().identity())) { healthFailures++;
            return finish(Status.HEALTH_FAILURE, p, initial, fresh, "CURRENT", false, event.eventId(),
                    codec.eventHash(event), receipt == null ? "" : receipt.identity(), "MISMATCH",
                    "UNKNOWN", "UNKNOWN", true, Reconciliation.MISMATCH); }
        String hash = codec.eventHash(event);
        // The expected receipt is rebuilt from the current preflight, the facts and the stored
        // event's hash, then compared with the stored one by identity.
        AutonomousQuarantineReceiptStore.Receipt expected = receipt(p, initial.facts(), event, hash);
        // A matching receipt means a full earlier commit: this counts as a replay with no write.
        if (receipt != null) { if (!receipt.identity().equals(expected.identity())) { healthFailures++;
            return finish(Status.HEALTH_FAILURE, p, initial, fresh, "CURRENT", false, event.eventId(),
                    hash, receipt.identity(), "MISMATCH", "QUARANTINED", "QUARANTINED", true,
                    Reconciliation.MISMATCH); } replays++;
            return finish(Status.ALREADY_COMMITTED, p, initial, fresh, "CURRENT", false, event.eventId(),
                    hash, receipt.identity(), "READY", "QUARANTINED", "QUARANTINED", true,
                    Reconciliation.BOTH_MATCH); }
        try {
            // A CONFLICT is turned into an IOException so it takes the same
            // RECONCILIATION_REQUIRED path as a failed write.
            AutonomousQuarantineReceiptStore.AppendResult appended = in.receiptStore().append(expected);
            if (appended.status() == AutonomousQuarantineReceiptStore.AppendStatus.CONFLICT)
                throw new IOException("receipt conflict");
            replays++;
            return finish(Status.RECONCILED, p, initial, fresh, "CURRENT", false, event.eventId(), hash,
                    expected.identity(), appended.status().name(), "QUARANTINED", "QUARANTINED", true,
                    Reconciliation.EVENT_WITHOUT_RECEIPT_REPAIRED);
        } catch (IOException failure) {
            return finish(Status.RECONCILIATION_REQUIRED, p, initial, fresh, "CURRENT", false, event.eventId(),
                    hash, expected.identity(), "WRITE_FAILED", "QUARANTINED", "QUARANTINED", true,
                    Reconciliation.EVENT_WITHOUT_RECEIPT);
        }
    }

    /**
     * The receipt links the request, candidate, decision, facts, lifecycle base, event id and
     * event hash under the same policy version string as the provenance.
     */
    private static AutonomousQuarantineReceiptStore.Receipt receipt(AutonomousQuarantinePolicy.Result p,
                                                                    AutonomousQuarantineFacts f,
                                                                    CandidateDispositionEvent e, String hash) {
        return AutonomousQuarantineReceiptStore.Receipt.create(p.quarantineRequestIdentity(),
                f.candidateId().value(), p.decisionIdentity(), f.identity(), f.lifecycleBaseIdentity(),
                e.eventId(), hash, "ao-autonomous-quarantine-v1-preflight");
    }

    private static CandidateDispositionEvent.Reason eventReason(AutonomousQuarantineFacts f) {
        // The switch expression has no default, so adding a reason constant without a mapping
        // fails compilation. Two reasons share UNSAFE_OBSERVED.
        return switch (f.quarantineReason()) {
            case CAUSAL_REGRESSION, UNSAFE_BEHAVIOR -> CandidateDispositionEvent.Reason.UNSAFE_OBSERVED;
            case CORRECTNESS_VIOLATION -> CandidateDispositionEvent.Reason.SEMANTIC_FAILURE;
            case ROLLBACK_INCIDENT -> CandidateDispositionEvent.Reason.ROLLBACK_FAILURE; };
    }

    /**
     * This is the single exit for commit and reconcileExisting; callers update the counters first
     * because the Snapshot copies them. writeCount is the cumulative write total, not the writes
     * made by this call.
     */
    private Result finish(Status status, AutonomousQuarantinePolicy.Result p, Capture initial, Capture fresh,
                          String recapture, boolean attempted, String event, String eventHash, String receipt,
                          String receiptStatus, String before, String after, boolean replay,
                          Reconciliation reconciliation) {
        // recaptureIdentity is empty when the recapture failed or returned null.
        Result r = new Result(status, initial.facts().candidateId().value(), p.decisionIdentity(),
                p.quarantineRequestIdentity(), initial.facts().lifecycleBaseIdentity(),
                fresh == null ? "" : fresh.canonicalIdentity(), recapture, attempted, event, eventHash, receipt,
                receiptStatus, before, after, replay, reconciliation, writes, "QUARANTINED", false, false, false);
        last = new Snapshot(attempts, commits, replays, stales, healthFailures, r.candidateId(),
                r.preflightIdentity(), r.requestIdentity(), r.lifecycleBase(), r.recaptureIdentity(),
                r.recaptureStatus(), r.commitAttempted(), r.eventIdentity(), r.eventHash(), r.receiptIdentity(),
                r.receiptStatus(), r.dispositionBefore(), r.dispositionAfter(), r.replay(),
                r.reconciliation().name(), r.writeCount(), "QUARANTINED", false, false, false);
        return r;
    }

    /**
     * Returns the latest published Snapshot without locking, which may be the NOT_RUN one before
     * the first commit.
     */
    public Snapshot snapshot() { return last; }
    private static Snapshot empty() { return new Snapshot(0, 0, 0, 0, 0, "", "", "", "", "", "NOT_RUN",
            false, "", "", "", "NOT_RUN", "UNKNOWN", "UNKNOWN", false, "NONE", 0, "QUARANTINED", false,
            false, false); }
}
