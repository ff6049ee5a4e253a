/*
 * Builds and publishes a single CoherentDecisionInputSnapshot that ties a ledger scan, a
 * CandidateKnowledge load, a disposition event log read and a CandidateLifecycle load to one
 * generation number. refresh runs these steps in that order and checks each load's recorded source
 * hashes against the scanned boundaries. It then rescans both files and retries the whole attempt
 * on any mismatch or exception. Readers call snapshot or currentKnowledgeLoadResult without
 * locking. The state-changing methods are synchronized and share one generation counter, so each
 * publication, whether READY, STALE or DEGRADED, gets a larger id than the last.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/** Loads ledger, Knowledge, event log and lifecycle in order and publishes one coherent generation or a degraded snapshot. */
public final class CoherentDecisionInputPublisher {
    /**
     * Used by the public constructor; it has to stay within the [1,8] range that the full
     * constructor enforces.
     */
    private static final int DEFAULT_MAX_ATTEMPTS = 3;

    private final Path ledgerPath;
    private final Path eventLogPath;
    private final CandidateKnowledgeStore knowledgeStore;
    private final CandidateLifecycleStore lifecycleStore;
    /**
     * One reader instance serves every ledger scan, both at the start of each attempt and at its
     * final verification.
     */
    private final CandidateKnowledgeLedgerReader ledgerReader = new CandidateKnowledgeLedgerReader();
    private final FaultInjector faults;
    private final int maxAttempts;
    /**
     * Never null: it starts as a DEGRADED generation-0 snapshot and is replaced whole on each
     * publication, so a reader gets either the old snapshot or the new one.
     */
    private final AtomicReference<CoherentDecisionInputSnapshot> published;
    /**
     * Null until the first READY publication, and left in place by later STALE or DEGRADED
     * publications, which is why currentKnowledgeLoadResult checks it against the current
     * snapshot.
     */
    private final AtomicReference<CandidateKnowledgeStore.LoadResult> publishedKnowledge = new AtomicReference<>();
    /**
     * The last generation id handed out; it starts at 0, so the first id from nextGeneration is 1,
     * and it is only advanced from synchronized methods.
     */
    private long nextGeneration;

    /** Points during a refresh at which the fault injector is invoked. */
    public enum RefreshPoint {
        /**
         * Listed in the order refresh reaches them within one attempt; a Knowledge or lifecycle
         * result that is not ready returns before the later points are reached.
         */
        AFTER_LEDGER_BOUNDARY,
        AFTER_KNOWLEDGE,
        AFTER_EVENT_BOUNDARY,
        AFTER_LIFECYCLE,
        BEFORE_FINAL_VERIFY
    }
    /**
     * Called at each RefreshPoint; an IOException or RuntimeException thrown from here ends that
     * attempt and refresh retries, while NONE does nothing.
     */
    @FunctionalInterface
    public interface FaultInjector { FaultInjector NONE = point -> {}; void at(RefreshPoint point) throws IOException; }

    /**
     * Uses no fault injection and DEFAULT_MAX_ATTEMPTS attempts per refresh.
     */
    public CoherentDecisionInputPublisher(
            Path ledgerPath,
            Path eventLogPath,
            CandidateKnowledgeStore knowledgeStore,
            CandidateLifecycleStore lifecycleStore
    ) { this(ledgerPath, eventLogPath, knowledgeStore, lifecycleStore, FaultInjector.NONE, DEFAULT_MAX_ATTEMPTS); }

    /**
     * Paths are stored absolute and normalized, a null injector becomes NONE, and attempt counts
     * outside [1,8] are rejected. The initial snapshot is DEGRADED, with unavailable sources and
     * generation 0, so no READY data exists until a refresh succeeds.
     */
    CoherentDecisionInputPublisher(
            Path ledgerPath,
            Path eventLogPath,
            CandidateKnowledgeStore knowledgeStore,
            CandidateLifecycleStore lifecycleStore,
            FaultInjector faults,
            int maxAttempts
    ) {
        this.ledgerPath = named(ledgerPath, "ledgerPath");
        this.eventLogPath = named(eventLogPath, "eventLogPath");
        this.knowledgeStore = Objects.requireNonNull(knowledgeStore, "knowledgeStore");
        this.lifecycleStore = Objects.requireNonNull(lifecycleStore, "lifecycleStore");
        this.faults = faults == null ? FaultInjector.NONE : faults;
        if (maxAttempts < 1 || maxAttempts > 8) throw new IllegalArgumentException("refresh attempts must be in [1,8]");
        this.maxAttempts = maxAttempts;
        CandidateKnowledgeStore.Health knowledge = degradedKnowledge("not-initialized");
        CandidateLifecycleStore.Health lifecycle = degradedLifecycle("not-initialized");
        this.published = new AtomicReference<>(new CoherentDecisionInputSnapshot(
                CoherentDecisionInputSnapshot.Status.DEGRADED, 0, CoherentDecisionInputSnapshot.SourceTuple.unavailable(), knowledge, lifecycle, null, null,
                "not-initialized", 0, 0, 0, "coherent decision input startup integration has not run"));
    }

    /**
     * Lock-free read of whatever was last published; the result may be READY, STALE or DEGRADED.
     */
    public CoherentDecisionInputSnapshot snapshot() { return published.get(); }

    /**
     * Returns the Knowledge load result behind the currently published ready snapshot, or null when
     * no ready snapshot is published or the stored result does not match it.
     */
    public CandidateKnowledgeStore.LoadResult currentKnowledgeLoadResult() {
        // A match needs the current snapshot to be READY and to hold the very
        // CandidateKnowledgeSnapshot instance from the stored result. After markRefreshNeeded
        // moves to STALE, or a refresh degrades, this returns null even though publishedKnowledge
        // still holds the old result.
        CoherentDecisionInputSnapshot current = published.get();
        CandidateKnowledgeStore.LoadResult knowledge = publishedKnowledge.get();
        return current.ready()
                && knowledge != null
                && knowledge.ready()
                && current.knowledgeHealth().equals(knowledge.health())
                && current.knowledge() == knowledge.snapshot()
                ? knowledge
                : null;
    }

    /**
     * Downgrades the published generation without reading any source. A READY or STALE snapshot
     * holding both data snapshots becomes STALE and keeps its data, sources and refreshedAt;
     * anything else becomes DEGRADED with no data. Example: READY generation 4 becomes STALE 5
     * with lastReady 4, and a second call gives STALE 6, still with lastReady 4.
     */
    public synchronized CoherentDecisionInputSnapshot markRefreshNeeded(String reason, long epochMs) {
        CoherentDecisionInputSnapshot current = published.get();
        String normalized = reason == null ? "source-dirty" : reason;
        if ((current.status() != CoherentDecisionInputSnapshot.Status.READY
                && current.status() != CoherentDecisionInputSnapshot.Status.STALE)
                || current.knowledge() == null || current.lifecycle() == null) {
            // Unlike refresh, this path clamps a negative epochMs to 0 instead of rejecting it,
            // and it records 0 attempts because no refresh ran.
            CoherentDecisionInputSnapshot degraded = new CoherentDecisionInputSnapshot(
                    CoherentDecisionInputSnapshot.Status.DEGRADED, nextGeneration(), current.sources(), current.knowledgeHealth(), current.lifecycleHealth(),
                    null, null, normalized, Math.max(0L, epochMs), 0, current.lastReadyGenerationId(),
                    "refresh required while no ready generation is published");
            published.set(degraded);
            return degraded;
        }
        // Carrying the last READY id forward keeps repeated marks pointing at the generation that
        // the retained data came from.
        long lastReady = current.status() == CoherentDecisionInputSnapshot.Status.READY
                ? current.generationId() : current.lastReadyGenerationId();
        CoherentDecisionInputSnapshot stale = new CoherentDecisionInputSnapshot(
            CoherentDecisionInputSnapshot.Status.STALE, nextGeneration(), current.sources(), current.knowledgeHealth(), current.lifecycleHealth(),
            current.knowledge(), current.lifecycle(), normalized, current.refreshedAtEpochMs(), 0,
            lastReady,
            "refresh required after durable source change");
        published.set(stale);
        return stale;
    }

    /**
     * Only a READY snapshot short-circuits; STALE and DEGRADED both run a full refresh with the
     * caller's reason.
     */
    public synchronized CoherentDecisionInputSnapshot refreshIfNeeded(String reason, long epochMs) {
        CoherentDecisionInputSnapshot current = published.get();
        return current.status() == CoherentDecisionInputSnapshot.Status.READY
                ? current
                : refresh(reason, epochMs);
    }

    /**
     * Each attempt ends in one of three ways: it publishes READY, it publishes DEGRADED at once
     * when a store reports not ready, or it records a failure and retries. After maxAttempts
     * failures, a DEGRADED snapshot carries the last failure text. Example: with 3 attempts, a
     * ledger that changes during attempt 1 and then settles yields READY with refreshAttempts 2.
     */
    public synchronized CoherentDecisionInputSnapshot refresh(String reason, long epochMs) {
        if (epochMs < 0) throw new IllegalArgumentException("epoch must be non-negative");
        String normalizedReason = reason == null ? "refresh" : reason;
        // Placeholder health values, so the exhaustion snapshot is well-formed even when every
        // attempt threw before any store returned.
        CandidateKnowledgeStore.Health lastKnowledge = degradedKnowledge("refresh-not-started");
        CandidateLifecycleStore.Health lastLifecycle = degradedLifecycle("refresh-not-started");
        String failure = "refresh attempts exhausted";
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                // Fingerprint taken before the load, so the Knowledge's recorded ledger source can
                // be compared with what was on disk when the attempt began.
                CandidateKnowledgeLedgerReader.Fingerprint ledgerStart = scanLedger();
                faults.at(RefreshPoint.AFTER_LEDGER_BOUNDARY);
                CandidateKnowledgeStore.LoadResult knowledge =
                        knowledgeStore.loadOrRebuild(ledgerPath, epochMs);
                lastKnowledge = knowledge.health();
                faults.at(RefreshPoint.AFTER_KNOWLEDGE);
                // A Knowledge result that is not ready is final and is not retried; the lifecycle
                // is still loaded so that its health appears in the DEGRADED snapshot.
                if (!knowledge.ready()) {
                    lastLifecycle = lifecycleStore.loadOrRebuild(knowledge, eventLogPath, epochMs).health();
                    return publishDegraded(normalizedReason, epochMs, attempt, lastKnowledge, lastLifecycle,
                            "CandidateKnowledge degraded: " + lastKnowledge.detail());
                }
                // Knowledge built from a ledger state other than the start scan means the ledger
                // moved, so the attempt restarts from a fresh scan.
                if (!matches(ledgerStart, lastKnowledge)) {
                    failure = "ledger changed before compatible CandidateKnowledge was captured";
                    continue;
                }
                // The event boundary is captured before the lifecycle load, so the lifecycle's
                // recorded log hash, length and count can be checked against it.
                EventBoundary eventStart = captureStableEvents();
                faults.at(RefreshPoint.AFTER_EVENT_BOUNDARY);
                CandidateLifecycleStore.LoadResult lifecycle =
                        lifecycleStore.loadOrRebuild(knowledge, eventLogPath, epochMs);
                lastLifecycle = lifecycle.health();
                faults.at(RefreshPoint.AFTER_LIFECYCLE);
                if (!lifecycle.ready()) {
                    return publishDegraded(normalizedReason, epochMs, attempt, lastKnowledge, lastLifecycle,
                            "CandidateLifecycle degraded: " + lastLifecycle.detail());
                }
                // The lifecycle must derive from this Knowledge payload and from this event log
                // state; otherwise the two stores are out of step and the attempt is retried.
                if (!matches(lastKnowledge, eventStart.strict(), lastLifecycle)) {
                    failure = "lifecycle bindings differ from captured Knowledge/event boundaries";
                    continue;
                }
                faults.at(RefreshPoint.BEFORE_FINAL_VERIFY);
                // Both sources are rescanned after all loads. Equality with the start boundaries
                // shows nothing changed while the stores loaded, and the rechecks tie both loads
                // to the final state.
                CandidateKnowledgeLedgerReader.Fingerprint ledgerEnd = scanLedger();
                EventBoundary eventEnd = captureStableEvents();
                if (!ledgerStart.equals(ledgerEnd) || !eventStart.equals(eventEnd)
                        || !matches(ledgerEnd, lastKnowledge)
                        || !matches(lastKnowledge, eventEnd.strict(), lastLifecycle)) {
                    failure = "authoritative source changed during coherent refresh";
                    continue;
                }
                // The tuple records the verified end boundaries plus both payload hashes, and it
                // is published as the identity of the data.
                CoherentDecisionInputSnapshot.SourceTuple tuple = new CoherentDecisionInputSnapshot.SourceTuple(
                        ledgerEnd.sha256(), ledgerEnd.byteLength(), ledgerEnd.recordCount(),
                        lastKnowledge.payloadHash(), eventEnd.strict().sha256(),
                        eventEnd.strict().byteLength(), eventEnd.strict().events().size(),
                        lastLifecycle.payloadHash());
                long generation = nextGeneration();
                CoherentDecisionInputSnapshot ready = new CoherentDecisionInputSnapshot(
                    CoherentDecisionInputSnapshot.Status.READY, generation, tuple, lastKnowledge, lastLifecycle,
                    knowledge.snapshot(), lifecycle.snapshot(), normalizedReason, epochMs, attempt, generation,
                    "published one compatible Knowledge/Lifecycle generation");
                // Written before published. Readers load published first, so a reader that sees
                // this READY snapshot also sees this result. A reader that sees an older snapshot
                // alongside this result fails the identity check and gets null.
                publishedKnowledge.set(knowledge);
                published.set(ready);
                return ready;
            } catch (IOException | RuntimeException refreshFailure) {
                // Any IO or runtime failure ends only this attempt, including one from the
                // injector or from an event log that never settles. Its class name and message
                // become the detail if no later attempt succeeds.
                failure = refreshFailure.getClass().getSimpleName() + ": " + refreshFailure.getMessage();
            }
        }
        // Reached only when every attempt hit a mismatch or an exception, so the recorded attempt
        // count equals maxAttempts.
        return publishDegraded(normalizedReason, epochMs, maxAttempts, lastKnowledge, lastLifecycle, failure);
    }

    private CandidateKnowledgeLedgerReader.Fingerprint scanLedger() throws IOException {
        return ledgerReader.scan(ledgerPath, null);
    }

    /**
     * Reads the strict event log until two consecutive reads are equal, with at most three reads.
     * Example: reads A, A return at the second read; A, B, B return at the third; A, B, C throw
     * IOException, which refresh counts as a failed attempt.
     */
    private EventBoundary captureStableEvents() throws IOException {
        CandidateDispositionEventStore.StrictReadResult previous = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            CandidateDispositionEventStore.StrictReadResult current =
                    new CandidateDispositionEventStore(eventLogPath).inspectStrict();
            if (previous != null && previous.equals(current)) return new EventBoundary(current);
            previous = current;
        }
        throw new IOException("could not capture stable disposition event boundary");
    }

    /**
     * Publishes a snapshot with no data and unavailable sources, while lastReady keeps pointing at
     * the most recent READY generation; publishedKnowledge is left unchanged.
     */
    private CoherentDecisionInputSnapshot publishDegraded(
            String reason,
            long epochMs,
            int attempts,
            CandidateKnowledgeStore.Health knowledge,
            CandidateLifecycleStore.Health lifecycle,
            String detail
    ) {
        CoherentDecisionInputSnapshot prior = published.get();
        long lastReady = prior.status() == CoherentDecisionInputSnapshot.Status.READY
                ? prior.generationId() : prior.lastReadyGenerationId();
        CoherentDecisionInputSnapshot degraded = new CoherentDecisionInputSnapshot(
                CoherentDecisionInputSnapshot.Status.DEGRADED, nextGeneration(),
                CoherentDecisionInputSnapshot.SourceTuple.unavailable(), knowledge, lifecycle, null, null,
                reason, epochMs, attempts, lastReady, detail);
        published.set(degraded);
        return degraded;
    }

    /**
     * Pre-increments, so ids start at 1 and strictly increase. At Long.MAX_VALUE it throws instead
     * of wrapping to a negative id, which the snapshot constructor would reject.
     */
    private long nextGeneration() {
        if (nextGeneration == Long.MAX_VALUE) throw new IllegalStateException("generation exhausted");
        return ++nextGeneration;
    }

    /**
     * Knowledge is bound to a ledger state only when the hash, byte length and record count it
     * recorded all equal the scan.
     */
    private static boolean matches(CandidateKnowledgeLedgerReader.Fingerprint ledger,
            CandidateKnowledgeStore.Health knowledge) {
        return knowledge.sourceLedgerHash().equals(ledger.sha256())
                && knowledge.sourceLedgerByteLength() == ledger.byteLength()
                && knowledge.sourceRecordCount() == ledger.recordCount();
    }

    /**
     * A lifecycle is bound only when it recorded this Knowledge payload hash and the event log
     * hash, byte length and event count from the strict read.
     */
    private static boolean matches(CandidateKnowledgeStore.Health knowledge,
            CandidateDispositionEventStore.StrictReadResult events,
            CandidateLifecycleStore.Health lifecycle) {
        return lifecycle.sourceKnowledgePayloadHash().equals(knowledge.payloadHash())
                && lifecycle.sourceDispositionLogHash().equals(events.sha256())
                && lifecycle.sourceDispositionLogByteLength() == events.byteLength()
                && lifecycle.sourceDispositionEventCount() == events.events().size();
    }

    /**
     * Placeholder health with zero counts and empty hashes, used at startup and before any load
     * returns; the detail says why.
     */
    private static CandidateKnowledgeStore.Health degradedKnowledge(String detail) {
        return new CandidateKnowledgeStore.Health(CandidateKnowledgeStore.Status.DEGRADED, 0, 0, "", 0,
                "", "candidate-knowledge-core-v2", "degraded", detail);
    }

    /**
     * Lifecycle counterpart of degradedKnowledge, with zero counts, empty hashes and an empty map.
     */
    private static CandidateLifecycleStore.Health degradedLifecycle(String detail) {
        return new CandidateLifecycleStore.Health(CandidateLifecycleStore.Status.DEGRADED, 0, "", "", 0,
                0, "", "candidate-lifecycle-materialized-v2",
                0, Map.of(), 0, 0, 0, "degraded", detail);
    }

    /**
     * Rejects null and any path with no file-name element, such as a filesystem root, then keeps
     * the absolute normalized form.
     */
    private static Path named(Path path, String field) {
        if (path == null || path.getFileName() == null) throw new IllegalArgumentException(field + " must name a file");
        return path.toAbsolutePath().normalize();
    }

    /**
     * Record equality delegates to StrictReadResult.equals, and the start-against-end boundary
     * comparison in refresh relies on it.
     */
    private record EventBoundary(CandidateDispositionEventStore.StrictReadResult strict) { }
}
