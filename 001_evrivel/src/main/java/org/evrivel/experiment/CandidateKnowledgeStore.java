/*
 * Keeps a JSON view of candidate knowledge on disk and reuses it only while the SHA-256, byte
 * length and record count it records match a fresh scan of the ledger. loadOrRebuild scans the
 * ledger once just to fingerprint it, then tries to decode the stored view and compares the three
 * values. On a mismatch or an unreadable view, it scans the ledger a second time, feeding every
 * record into an accumulator builder. It then builds a new view through the codec and writes it
 * atomically. Calls are synchronized per store instance, so two loads through one store never
 * interleave.
 */
package org.evrivel.experiment;

import org.evrivel.EvriVel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Derived view of the causal ledger: candidate-knowledge.json. The file is reused while it is
 * bound to the ledger's hash, length and record count; otherwise it is rebuilt from the ledger
 * and rewritten. Failures are reported as a DEGRADED result, never thrown.
 */
public final class CandidateKnowledgeStore {
    public enum Status { READY, DEGRADED }

    public record Health(
            Status status,
            long candidateCount,
            long sourceRecordCount,
            String sourceLedgerHash,
            long sourceLedgerByteLength,
            String payloadHash,
            String algorithmVersion,
            String action,
            String detail) {}

    public record LoadResult(Health health, CandidateKnowledgeSnapshot snapshot) {
        public boolean ready() {
            // Both conditions are required: a DEGRADED result always carries a null snapshot, and
            // a READY one comes only from a decoded or freshly built view.
            return health.status() == Status.READY && snapshot != null;
        }
    }

    private final Path path;
    private final CandidateKnowledgeFileCodec codec = new CandidateKnowledgeFileCodec();
    private final CandidateKnowledgeLedgerReader ledgerReader = new CandidateKnowledgeLedgerReader();

    public CandidateKnowledgeStore(Path file) {
        // The path is made absolute and normalized once, so path() reports the same location
        // however the caller spelled it.
        this.path = file.toAbsolutePath().normalize();
    }

    public Path path() { return path; }

    public synchronized LoadResult loadOrRebuild(Path ledgerPath, long epochMs) {
        try {
            // A null consumer means this scan only computes the fingerprint and feeds no records
            // anywhere.
            var fingerprint = ledgerReader.scan(ledgerPath, null);
            if (Files.exists(path)) {
                try {
                    var view = codec.decode(Files.readAllBytes(path));
                    // All three values must match; a ledger that was only appended to changes its
                    // hash, length and count.
                    if (view.sourceLedgerSha256().equals(fingerprint.sha256())
                            && view.sourceLedgerByteLength() == fingerprint.byteLength()
                            && view.sourceRecordCount() == fingerprint.recordCount()) {
                        return ready(view, "loaded", "candidate knowledge bound to current ledger");
                    }
                } catch (CandidateKnowledgeFileCodec.InvalidViewException invalid) {
                    // The file is a derived view, so an unreadable one is simply rebuilt.
                }
            }
            var builder = new CandidateKnowledgeAccumulator().newBuilder();
            // This second scan produces the fingerprint stored in the rebuilt view, so the view is
            // bound to the ledger as it was read here, not during the first scan.
            var source = ledgerReader.scan(ledgerPath, builder::accept);
            var view = codec.create(builder.finish(), source, epochMs);
            EvriVel.atomicWritePlain(path, codec.encode(view));
            return ready(view, "rebuilt", "candidate knowledge rebuilt from authoritative ledger");
        } catch (IOException | RuntimeException failure) {
            // Counts are zero and hashes empty, but the codec's algorithm version is still
            // reported, so callers can tell which version failed.
            return new LoadResult(new Health(Status.DEGRADED, 0L, 0L, "", 0L, "",
                    CandidateKnowledgeFileCodec.ALGORITHM_VERSION, "degraded",
                    failure.getClass().getSimpleName() + ": " + failure.getMessage()), null);
        }
    }

    private static LoadResult ready(CandidateKnowledgeFileCodec.MaterializedView view, String action, String detail) {
        return new LoadResult(new Health(Status.READY, view.candidateCount(), view.sourceRecordCount(),
                view.sourceLedgerSha256(), view.sourceLedgerByteLength(), view.payloadHash(),
                view.algorithmVersion(), action, detail), view.snapshot());
    }
}
