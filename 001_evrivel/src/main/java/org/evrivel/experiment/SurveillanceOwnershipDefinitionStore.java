/*
 * Keeps an append-only log of ownership definitions and their lease generation counters in one
 * file, with one JSON record per line. Each read replays the whole log to rebuild the current
 * entry for every definition identity. define and issue first check the definition against the
 * reconstruction, registration and coherent snapshot. They then hold a per-path monitor and an
 * exclusive file lock, re-read and validate the log, append one checksummed record and force it to
 * disk. inspect replays the log under a shared lock. Any broken transition, bad checksum or
 * missing trailing newline makes the log CORRUPT, which blocks every later write.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.evrivel.experiment.SurveillanceOwnershipContracts.OwnershipDefinition;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** Durable restart authority for current ownership definitions and their issued lease generations. */
public final class SurveillanceOwnershipDefinitionStore {
    /**
     * 32 << 20 is 33,554,432 bytes; larger logs are rejected before any buffer is allocated, which
     * also keeps the int cast in readBytes in range.
     */
    private static final int MAX_BYTES = 32 << 20;
    /**
     * One monitor per normalized path, shared by every instance in the JVM; it keeps two threads
     * of the same JVM from requesting overlapping FileLocks, which Java reports as an exception
     * rather than making the second one wait.
     */
    private static final ConcurrentHashMap<Path, Object> PATH_LOCKS = new ConcurrentHashMap<>();
    private final Path path;

    /** Closed store outcomes. */
    public enum Status {
        DEFINED,
        ALREADY_DEFINED,
        GENERATION_ISSUED,
        BLOCKED
    }

    /** Physical state of the store. */
    public enum Health {
        ABSENT,
        READY,
        CORRUPT
    }

    /** Current definition plus its monotonic generation watermark. */
    public record Entry(
            OwnershipDefinition definition,
            long lastIssuedLeaseGeneration,
            long revision) {
    }

    /** Immutable inspected state. */
    public record Inspection(
            Health health,
            Map<String, Entry> entries,
            String detail) {
        public Inspection {
            // Copies into a TreeMap so entries are sorted by identity and later changes to the
            // caller's map cannot reach the inspection.
            entries = Collections.unmodifiableMap(new TreeMap<>(entries));
        }
    }

    /** One store result. */
    public record Result(
            Status status,
            Entry entry,
            String detail) {
    }

    /** Creates one ownership store for one absolute normalized path. */
    public SurveillanceOwnershipDefinitionStore(Path path) {
        // A root path has no file name and so no parent directory for locked to create.
        if (path == null || path.getFileName() == null) {
            throw new IllegalArgumentException("ownership path required");
        }
        // Different spellings of the same file map to one key, so they share one monitor in
        // PATH_LOCKS.
        this.path = path.toAbsolutePath().normalize();
    }

    public Path path() {
        return path;
    }

    /** Defines a current ownership only from exact consumer authorities without issuing a generation. */
    public Result define(
            OwnershipDefinition definition,
            DurableTrustCommitReconstructionAuthority.Result reconstruction,
            GeneratedCandidateRegistration registration,
            CoherentDecisionInputSnapshot coherent) {
        if (!valid(definition, reconstruction, registration, coherent)) {
            return blocked("exact current trust required");
        }
        try {
            // The lambda runs with both locks held, on a replayed and valid log, with the channel
            // at end of file.
            return locked((channel, inspection) -> {
                Entry old = inspection.entries().get(definition.identity());
                // Repeating an identical definition is idempotent and writes nothing; different
                // content under the same identity is refused.
                if (old != null) {
                    return old.definition().equals(definition)
                            ? new Result(Status.ALREADY_DEFINED, old, "exact definition already durable")
                            : blocked("definition identity conflict");
                }
                // A new entry starts at generation -1 and revision 0, so the first issue yields
                // generation 0 and revision 1; readBytes accepts a DEFINE record only with these
                // values.
                Entry created = new Entry(definition, -1L, 0L);
                append(channel, "DEFINE", created);
                return new Result(Status.DEFINED, created, "ownership definition durable");
            });
        } catch (IOException failure) {
            // A corrupt log reaches here as an IOException, so it also ends as BLOCKED with a null
            // entry.
            return blocked("definition store unavailable: " + failure.getMessage());
        }
    }

    /** Issues the next lease generation for one exact durable definition. */
    public Result issue(
            OwnershipDefinition definition,
            DurableTrustCommitReconstructionAuthority.Result reconstruction,
            GeneratedCandidateRegistration registration,
            CoherentDecisionInputSnapshot coherent) {
        if (!valid(definition, reconstruction, registration, coherent)) {
            return blocked("exact current trust required");
        }
        try {
            return locked((channel, inspection) -> {
                Entry old = inspection.entries().get(definition.identity());
                if (old == null || !old.definition().equals(definition)) {
                    return blocked("durable definition absent or conflicting");
                }
                // Stops the +1 below from overflowing to a negative generation.
                if (old.lastIssuedLeaseGeneration() == Long.MAX_VALUE) {
                    return blocked("lease generation exhausted");
                }
                // For example, an entry at generation 4 and revision 5 becomes generation 5 and
                // revision 6.
                Entry issued = new Entry(
                        definition,
                        old.lastIssuedLeaseGeneration() + 1L,
                        old.revision() + 1L);
                // The result is built only after the record is written and forced; if either step
                // throws, the caller gets BLOCKED instead.
                append(channel, "ISSUE", issued);
                return new Result(
                        Status.GENERATION_ISSUED,
                        issued,
                        "definition-local lease generation issued");
            });
        } catch (IOException failure) {
            return blocked("generation authority unavailable: " + failure.getMessage());
        }
    }

    /**
     * I/O failures come back as a CORRUPT inspection with no entries instead of an exception.
     */
    public Inspection inspect() {
        try {
            return read();
        } catch (IOException failure) {
            return new Inspection(Health.CORRUPT, Map.of(), failure.getMessage());
        }
    }

    /**
     * Passes only when the definition equals the one that OwnershipDefinition.create derives from
     * the reconstruction and registration, and the snapshot lists its candidate as TRUSTED with a
     * scope identity equal to the definition's. An exception thrown by create counts as a failure.
     */
    private boolean valid(
            OwnershipDefinition definition,
            DurableTrustCommitReconstructionAuthority.Result reconstruction,
            GeneratedCandidateRegistration registration,
            CoherentDecisionInputSnapshot coherent) {
        if (definition == null || reconstruction == null || registration == null || coherent == null
                || !coherent.ready() || coherent.stale() || coherent.lifecycle() == null) {
            return false;
        }
        try {
            OwnershipDefinition expected = OwnershipDefinition.create(reconstruction, registration);
            if (!definition.equals(expected)) {
                return false;
            }
        } catch (RuntimeException invalid) {
            return false;
        }
        var entry = coherent.lifecycle().candidates().get(definition.candidateId());
        return entry != null
                && entry.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                && entry.authorityScope() != null
                && entry.authorityScope().identity().equals(definition.scopeIdentity());
    }

    private Result locked(LockedOperation operation) throws IOException {
        // The parent is never null here, because the path is absolute and has a file name.
        Files.createDirectories(path.getParent());
        synchronized (PATH_LOCKS.computeIfAbsent(path, ignored -> new Object())) {
            try (FileChannel channel = FileChannel.open(path,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.READ,
                    StandardOpenOption.WRITE);
                    FileLock ignored = channel.lock()) {
                // The log is re-read after locking, so each decision sees appends made by other
                // threads or processes since the last read.
                Inspection inspection = readBytes(channel);
                if (inspection.health() == Health.CORRUPT) {
                    throw new IOException(inspection.detail());
                }
                // readBytes leaves the position wherever reading stopped; setting it to the size
                // makes the append follow the last record.
                channel.position(channel.size());
                return operation.run(channel, inspection);
            }
        }
    }

    private Inspection read() throws IOException {
        // Checked first because opening with READ alone fails on a missing file, and inspect must
        // not create one.
        if (!Files.exists(path)) {
            return new Inspection(Health.ABSENT, Map.of(), "absent");
        }
        synchronized (PATH_LOCKS.computeIfAbsent(path, ignored -> new Object())) {
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
                    FileLock ignored = channel.lock(0, Long.MAX_VALUE, true)) {
                return readBytes(channel);
            }
        }
    }

    private Inspection readBytes(FileChannel channel) throws IOException {
        long size = channel.size();
        if (size > MAX_BYTES) {
            throw new IOException("ownership log bound exceeded");
        }
        ByteBuffer buffer = ByteBuffer.allocate((int) size);
        channel.position(0L);
        // A single read may return fewer bytes than asked, so reading loops until the buffer is
        // full or end of file.
        while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
        }
        byte[] bytes = buffer.array();
        // A crash during an append leaves a final line with no newline; the whole log is then
        // reported as corrupt rather than silently dropping that line.
        if (bytes.length > 0 && bytes[bytes.length - 1] != '\n') {
            return corrupt("truncated ownership log");
        }
        TreeMap<String, Entry> entries = new TreeMap<>();
        try {
            for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                String type = o.get("type").getAsString();
                Entry next = decode(o);
                // The previous state is looked up before the record is checked, so each record is
                // judged against the records before it.
                Entry old = entries.get(next.definition().identity());
                if ("DEFINE".equals(type)) {
                    if (old != null || next.lastIssuedLeaseGeneration() != -1L
                            || next.revision() != 0L) {
                        return corrupt("invalid definition transition");
                    }
                } else if ("ISSUE".equals(type)) {
                    // An ISSUE record must follow an entry with the same definition and raise both
                    // counters by exactly one; after DEFINE (-1, 0), the first ISSUE must carry
                    // (0, 1).
                    if (old == null
                            || !old.definition().equals(next.definition())
                            || next.lastIssuedLeaseGeneration()
                                    != old.lastIssuedLeaseGeneration() + 1L
                            || next.revision() != old.revision() + 1L) {
                        return corrupt("invalid generation transition");
                    }
                } else {
                    return corrupt("unknown ownership record type");
                }
                entries.put(next.definition().identity(), next);
            }
        } catch (RuntimeException malformed) {
            return corrupt("malformed ownership log");
        }
        return new Inspection(Health.READY, entries, "ready");
    }

    private void append(FileChannel channel, String type, Entry entry) throws IOException {
        JsonObject o = encode(type, entry);
        // Gson prints compact JSON and escapes newlines inside strings, so each record stays on a
        // single line, as readBytes expects.
        byte[] bytes = (o + "\n").getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
        // force(true) flushes both file content and metadata before the method returns.
        channel.force(true);
    }

    private static JsonObject encode(String type, Entry entry) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        OwnershipDefinition d = entry.definition();
        // The 14 definition fields are stored as v0 to v13 in this fixed order; decode must
        // rebuild them in the same order.
        String[] v = {
                d.trustReceiptIdentity(), d.trustRequestIdentity(), d.trustEventIdentity(),
                d.reconstructionIdentity(), d.candidateId(), d.registrationIdentity(),
                d.strategyIdentity(), d.semanticFingerprint(), d.context(),
                d.runtimeSide(), d.scopeIdentity(), d.scopeCanonical(),
                d.canonicalForm(), d.identity()};
        for (int i = 0; i < v.length; i++) {
            o.addProperty("v" + i, v[i]);
        }
        o.addProperty("generation", entry.lastIssuedLeaseGeneration());
        o.addProperty("revision", entry.revision());
        // The checksum covers the type, identity, canonical form, generation and revision, not
        // every v field one by one.
        String checksum = checksum(type, entry);
        o.addProperty("checksum", checksum);
        return o;
    }

    private static Entry decode(JsonObject o) {
        // Must match the 14 fields written by encode; a missing field makes get return null and
        // the read fails.
        String[] v = new String[14];
        for (int i = 0; i < v.length; i++) {
            v[i] = o.get("v" + i).getAsString();
        }
        OwnershipDefinition d = new OwnershipDefinition(
                v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9],
                v[10], v[11], v[12], v[13]);
        Entry e = new Entry(
                d,
                o.get("generation").getAsLong(),
                o.get("revision").getAsLong());
        // The checksum is recomputed from the decoded values, and any difference throws so that
        // readBytes marks the log malformed.
        if (!checksum(o.get("type").getAsString(), e).equals(o.get("checksum").getAsString())) {
            throw new IllegalArgumentException("ownership checksum mismatch");
        }
        return e;
    }

    private static String checksum(String type, Entry e) {
        // The version tag and separators in the hashed text keep, for example, records of
        // different types from hashing alike.
        return "sha256:" + ContractValues.sha256(
                "surveillance-ownership-store-v1|" + type + "|" + e.definition().identity()
                        + "|" + e.definition().canonicalForm() + "|"
                        + e.lastIssuedLeaseGeneration() + "|" + e.revision());
    }

    private static Inspection corrupt(String detail) {
        // Corruption returns no entries at all, so callers never act on a partly replayed log.
        return new Inspection(Health.CORRUPT, Map.of(), detail);
    }

    private static Result blocked(String detail) {
        // A blocked result never carries an entry.
        return new Result(Status.BLOCKED, null, detail);
    }

    @FunctionalInterface
    private interface LockedOperation {
        /**
         * Runs while the monitor and the exclusive file lock are both held; the channel is already
         * positioned at end of file.
         */
        Result run(FileChannel channel, Inspection inspection) throws IOException;
    }
}
