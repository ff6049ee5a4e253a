/*
 * Keeps a JSON lifecycle view on disk, derived from a READY knowledge load and the disposition
 * event log. loadOrRebuild refuses to run on unready knowledge, then reads the event log strictly.
 * It reuses the stored view only when the view's recorded knowledge payload and ledger fingerprint
 * match the knowledge health, and its event-log hash, length and event count match the strict
 * read. Otherwise it materializes a new snapshot from the knowledge snapshot and the events,
 * encodes it and writes it atomically. The ready health also aggregates disposition counts and
 * splits candidates by whether evidence is available. Loads are synchronized per instance.
 */
package org.evrivel.experiment;

import org.evrivel.EvriVel;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/**
 * Derived lifecycle view: candidate-lifecycle.json, materialized from READY CandidateKnowledge and
 * the disposition event log. The file is reused while it names the same Knowledge payload and the
 * exact event log hash, length and count; otherwise it is rebuilt and rewritten. Failures are
 * reported as a DEGRADED result, never thrown.
 */
public final class CandidateLifecycleStore {
    public enum Status { READY, DEGRADED }

    public record Health(
            Status status,
            long candidateCount,
            String payloadHash,
            String sourceKnowledgePayloadHash,
            long sourceKnowledgeCandidateCount,
            long generatedAtEpochMs,
            String sourceDispositionLogHash,
            String algorithmVersion,
            long sourceDispositionLogByteLength,
            Map<CandidateDisposition, Long> dispositionCounts,
            long sourceDispositionEventCount,
            long evidenceCandidateCount,
            long dispositionOnlyCandidateCount,
            String action,
            String detail) {}

    public record LoadResult(Health health, CandidateLifecycleMaterializedSnapshot snapshot) {
        public boolean ready() {
            return health.status() == Status.READY && snapshot != null;
        }
    }

    private final Path path;
    private final CandidateLifecycleFileCodec codec = new CandidateLifecycleFileCodec();

    public CandidateLifecycleStore(Path file) {
        this.path = file.toAbsolutePath().normalize();
    }

    public Path path() { return path; }

    public synchronized LoadResult loadOrRebuild(
            CandidateKnowledgeStore.LoadResult knowledge, Path eventLogPath, long epochMs) {
        // Checked before any file access, so an unready knowledge load never reads the event log
        // or touches the lifecycle file.
        if (!knowledge.ready()) {
            return degraded("candidate knowledge is not ready");
        }
        try {
            // The hash, byte length and event list from this one read are used both to validate
            // the stored view and to stamp a rebuilt one, so both paths see the same log state.
            var strict = new CandidateDispositionEventStore(eventLogPath).inspectStrict();
            var source = knowledge.health();
            if (Files.exists(path)) {
                try {
                    var view = codec.decode(Files.readAllBytes(path));
                    // The ledger values are compared through the knowledge health, so a ledger
                    // change is caught here even when the knowledge payload hash happens to stay
                    // the same.
                    if (view.sourceKnowledgePayloadHash().equals(source.payloadHash())
                            && view.sourceKnowledgeCandidateCount() == source.candidateCount()
                            && view.sourceLedgerSha256().equals(source.sourceLedgerHash())
                            && view.sourceLedgerByteLength() == source.sourceLedgerByteLength()
                            && view.sourceLedgerRecordCount() == source.sourceRecordCount()
                            && view.sourceDispositionLogSha256().equals(strict.sha256())
                            && view.sourceDispositionLogByteLength() == strict.byteLength()
                            && view.sourceDispositionEventCount() == strict.events().size()) {
                        return ready(view, "loaded", "candidate lifecycle bound to current knowledge and events");
                    }
                } catch (CandidateLifecycleFileCodec.InvalidViewException invalid) {
                    // The file is a derived view, so an unreadable one is simply rebuilt.
                }
            }
            // Events are passed as read above; the materializer decides how candidates that appear
            // only in events are represented.
            var snapshot = new CandidateLifecycleMaterializer().materialize(knowledge.snapshot(), strict.events());
            // The view records the knowledge health it came from and the event-log fingerprint,
            // which are the values the reuse check compares next time.
            var view = codec.create(snapshot, source, strict.sha256(), strict.byteLength(),
                    strict.events().size(), epochMs);
            EvriVel.atomicWritePlain(path, codec.encode(view));
            return ready(view, "rebuilt", "candidate lifecycle rebuilt from knowledge and event authority");
        } catch (IOException | RuntimeException failure) {
            return degraded(failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
    }

    private static LoadResult ready(CandidateLifecycleFileCodec.MaterializedView view, String action, String detail) {
        // The TreeMap sorts by CandidateDisposition declaration order, so the counts iterate in a
        // fixed order.
        var counts = new TreeMap<CandidateDisposition, Long>();
        long evidence = 0;
        for (var entry : view.snapshot().candidates().values()) {
            // Example: effective dispositions TRUSTED, TRUSTED and REJECTED give {TRUSTED=2,
            // REJECTED=1}; dispositions that no candidate has are absent rather than zero.
            counts.merge(entry.effectiveDisposition(), 1L, Long::sum);
            if (entry.evidenceAvailable()) evidence++;
        }
        return new LoadResult(new Health(Status.READY, view.candidateCount(), view.payloadHash(),
                view.sourceKnowledgePayloadHash(), view.sourceKnowledgeCandidateCount(),
                view.generatedAtEpochMs(), view.sourceDispositionLogSha256(), view.algorithmVersion(),
                view.sourceDispositionLogByteLength(), counts, view.sourceDispositionEventCount(),
                evidence, view.candidateCount() - evidence, action, detail), view.snapshot());
    }

    private static LoadResult degraded(String detail) {
        // The degraded health uses zero counts, empty hashes and an empty count map, but keeps the
        // materializer's algorithm version.
        return new LoadResult(new Health(Status.DEGRADED, 0L, "", "", 0L, 0L, "",
                CandidateLifecycleMaterializer.ALGORITHM_VERSION, 0L, Map.of(), 0L, 0L, 0L,
                "degraded", detail), null);
    }
}
