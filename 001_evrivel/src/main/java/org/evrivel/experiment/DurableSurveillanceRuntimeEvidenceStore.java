/*
 * Keeps surveillance evidence in an append-only log file, one JSON line per record, where each
 * line's record hash covers its sequence number, the previous line's hash, the window identity and
 * the payload hash. `append` first replays and checks the whole file through `readStrict`, so a
 * damaged log stops any write. It refuses a second record for a window identity that is already
 * stored, then writes one line and forces it and its directory to disk. `readStrict` re-checks
 * every line, starting at sequence 1 and the genesis hash, and rebuilds the chain head and the
 * next sequence number. Both methods are synchronized on the instance, so one store object
 * serializes its own reads and appends.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

public final class DurableSurveillanceRuntimeEvidenceStore {
    /**
     * Only `COMMITTED` writes a line. `ALREADY_COMMITTED` means the stored record for that window
     * encodes to the same bytes. `CONFLICT` means the window identity is already bound to
     * different bytes. `BLOCKED` means nothing was read or written.
     */
    public enum AppendStatus {
        COMMITTED, ALREADY_COMMITTED, CONFLICT, BLOCKED
    }

    public static final int EVIDENCE_SCHEMA_VERSION = 1;
    private static final int LOG_SCHEMA_VERSION = 1;
    /**
     * The limit is 4 * 1024 * 1024 = 4,194,304 bytes per line, not counting the newline. Only
     * `readStrict` checks it.
     */
    private static final int MAX_LINE_BYTES = 4 * 1024 * 1024;
    /**
     * This is the `previousHash` of sequence 1 and the chain head of a missing or empty log.
     */
    private static final String GENESIS_HASH = "sha256:" + "0".repeat(64);

    public record Evidence(int schemaVersion, String semanticIdentity, String recordIdentity,
            SurveillanceRuntimeObservationPayload payload,
            SurveillanceOwnershipContracts.ObservationProvenance provenance) {
        /**
         * The constructor recomputes and checks every derived field. So evidence that the codec
         * decodes cannot carry a window identity, provenance or record identity that differs from
         * its payload.
         */
        public Evidence {
            if (schemaVersion != EVIDENCE_SCHEMA_VERSION || payload == null || provenance == null) {
                throw new IllegalArgumentException("supported complete surveillance evidence required");
            }
            semanticIdentity = ContractValues.requireText(semanticIdentity, "semanticIdentity");
            recordIdentity = ContractValues.requireText(recordIdentity, "recordIdentity");
            if (!semanticIdentity.equals(payload.windowIdentity())) {
                throw new IllegalArgumentException("semantic identity must be exact window identity");
            }
            if (!exact(payload, provenance)) {
                throw new IllegalArgumentException("payload/provenance binding mismatch");
            }
            var expected = identity(payload, provenance);
            if (!recordIdentity.equals(expected)) {
                throw new IllegalArgumentException("surveillance evidence record identity mismatch");
            }
        }

        /**
         * Both identities are derived here, so the constructor's checks pass as long as payload
         * and provenance match field by field.
         */
        public static Evidence create(SurveillanceRuntimeObservationPayload payload,
                SurveillanceOwnershipContracts.ObservationProvenance provenance) {
            if (payload == null || provenance == null) {
                throw new IllegalArgumentException("payload and close provenance required");
            }
            return new Evidence(EVIDENCE_SCHEMA_VERSION, payload.windowIdentity(),
                    identity(payload, provenance), payload, provenance);
        }

        /**
         * Compares fifteen fields pairwise, the primitives by `==` and the rest by `equals`. The
         * payload's `canonicalPayloadHash` must equal the provenance's `evidencePayloadHash`.
         */
        private static boolean exact(SurveillanceRuntimeObservationPayload p,
                SurveillanceOwnershipContracts.ObservationProvenance o) {
            return p.definitionIdentity().equals(o.definitionIdentity())
                    && p.leaseGeneration() == o.leaseGeneration()
                    && p.candidateId().equals(o.candidateId())
                    && p.registrationIdentity().equals(o.registrationIdentity())
                    && p.context().equals(o.context())
                    && p.runtimeSide().equals(o.runtimeSide())
                    && p.scopeIdentity().equals(o.scopeIdentity())
                    && p.serverSessionId() == o.serverSessionId()
                    && p.reloadEpoch() == o.reloadEpoch()
                    && p.observedTarget().equals(o.observedTarget())
                    && p.runtimeIdentity().equals(o.runtimeIdentity())
                    && p.windowIdentity().equals(o.windowIdentity())
                    && p.openBindingHash().equals(o.openBindingHash())
                    && p.closeBindingHash().equals(o.closeBindingHash())
                    && p.canonicalPayloadHash().equals(o.evidencePayloadHash());
        }

        /**
         * The identity covers the schema version, window identity, payload hash and provenance
         * identity, under a versioned prefix. A change to any of them gives a different record
         * identity.
         */
        private static String identity(SurveillanceRuntimeObservationPayload payload,
                SurveillanceOwnershipContracts.ObservationProvenance provenance) {
            var out = new StringBuilder("durable-surveillance-runtime-evidence-v1|");
            ContractValues.appendCanonical(out, "schema", Integer.toString(EVIDENCE_SCHEMA_VERSION));
            ContractValues.appendCanonical(out, "window", payload.windowIdentity());
            ContractValues.appendCanonical(out, "payload", payload.canonicalPayloadHash());
            ContractValues.appendCanonical(out, "provenance", provenance.identity());
            return "sha256:" + ContractValues.sha256(out.toString());
        }
    }

    /**
     * The four write flags are false on every result built by `result`.
     */
    public record AppendResult(AppendStatus status, Evidence evidence, long sequence, String chainHead, String detail,
            boolean lifecycleWrite, boolean trustWrite, boolean regressionWrite,
            boolean executionWrite) {}

    /**
     * `nextSequence` is one more than the number of records, and `chainHead` is the last line's
     * record hash. `List.copyOf` makes the list unmodifiable and rejects null elements.
     */
    public record Snapshot(List<Evidence> evidence, long nextSequence, String chainHead) {
        public Snapshot {
            evidence = List.copyOf(evidence);
        }
    }

    public static final class CorruptEvidenceLogException extends IOException {
        CorruptEvidenceLogException(String message) {
            super(message);
        }

        CorruptEvidenceLogException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final Path path;
    private final DurableSurveillanceRuntimeEvidenceCodec codec =
            new DurableSurveillanceRuntimeEvidenceCodec();

    /**
     * A path with no file name, such as a filesystem root, is refused. The stored path is absolute
     * and normalized.
     */
    public DurableSurveillanceRuntimeEvidenceStore(Path path) {
        if (path == null || path.getFileName() == null) {
            throw new IllegalArgumentException("surveillance evidence log path required");
        }
        this.path = path.toAbsolutePath().normalize();
    }

    public Path path() {
        return path;
    }

    /**
     * Each call reads and verifies the whole log before writing. A corrupt log makes this throw
     * `CorruptEvidenceLogException` instead of appending.
     */
    public synchronized AppendResult append(Evidence evidence) throws IOException {
        if (evidence == null) {
            return result(AppendStatus.BLOCKED, null, 0, GENESIS_HASH, "evidence required");
        }
        var snapshot = readStrict();
        var payload = codec.encode(evidence);
        String payloadHash = hash(payload);
        for (var old : snapshot.evidence()) {
            if (old.semanticIdentity().equals(evidence.semanticIdentity())) {
                // A duplicate window is judged by its encoded bytes. Equal bytes count as an
                // idempotent retry, and anything else is a conflict.
                boolean same = Arrays.equals(codec.encode(old), payload);
                // Results that write nothing report sequence 0 and the current chain head.
                return result(same ? AppendStatus.ALREADY_COMMITTED : AppendStatus.CONFLICT, evidence,
                        0, snapshot.chainHead(), same
                                ? "exact surveillance evidence already committed"
                                : "window identity already bound to different surveillance payload");
            }
        }
        // For an empty log this gives sequence 1, chained to `GENESIS_HASH`.
        long sequence = snapshot.nextSequence();
        var recordHash = recordHash(sequence, snapshot.chainHead(), evidence.semanticIdentity(),
                payloadHash);
        var line = line(sequence, snapshot.chainHead(), recordHash, evidence.semanticIdentity(),
                payloadHash, payload);
        var parent = path.getParent();
        if (parent == null) {
            return result(AppendStatus.BLOCKED, evidence, 0, snapshot.chainHead(),
                    "surveillance evidence log has no parent");
        }
        Files.createDirectories(parent);
        // `APPEND` puts the line at the end of the file. The loop covers partial writes, and
        // `force(true)` flushes content and metadata before success is returned.
        try (var channel = FileChannel.open(path, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            var buffer = ByteBuffer.wrap(line);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            channel.force(true);
        }
        // Forcing the directory makes a newly created file's entry durable as well.
        forceDirectory(parent);
        // The returned chain head is the new record's hash, which the next append will use as
        // `previousHash`.
        return result(AppendStatus.COMMITTED, evidence, sequence, recordHash,
                "raw surveillance evidence durably appended");
    }

    /**
     * A missing file and a zero-byte file both give an empty snapshot at sequence 1 with the
     * genesis head.
     */
    public synchronized Snapshot readStrict() throws IOException {
        if (!Files.exists(path)) {
            return new Snapshot(List.of(), 1, GENESIS_HASH);
        }
        var bytes = Files.readAllBytes(path);
        // A last byte other than a newline means a partial final write. The whole log is rejected,
        // not trimmed.
        if (bytes.length > 0 && bytes[bytes.length - 1] != '\n') {
            throw new CorruptEvidenceLogException("truncated surveillance evidence log tail");
        }
        var records = new ArrayList<Evidence>();
        var semantic = new HashSet<String>();
        long expected = 1;
        var previous = GENESIS_HASH;
        int start = 0;
        try {
            // Each newline ends a line running from `start` to the byte before `offset`, so a
            // blank line gives length 0 and is rejected.
            for (int offset = 0; offset < bytes.length; offset++) {
                if (bytes[offset] != '\n') continue;
                int length = offset - start;
                if (length <= 0 || length > MAX_LINE_BYTES) {
                    throw new CorruptEvidenceLogException("invalid surveillance evidence line length");
                }
                var object = JsonParser.parseString(
                        new String(bytes, start, length, StandardCharsets.UTF_8)).getAsJsonObject();
                // The stored sequence must equal the running count. Lines must therefore read 1,
                // 2, 3 with no gap or reordering.
                if (integer(object, "schemaVersion") != LOG_SCHEMA_VERSION
                        || number(object, "sequence") != expected) {
                    throw new CorruptEvidenceLogException("schema or sequence drift");
                }
                String prior = text(object, "previousHash");
                String record = text(object, "recordHash");
                String semanticIdentity = text(object, "semanticIdentity");
                String payloadHash = text(object, "payloadHash");
                byte[] payload = Base64.getDecoder().decode(text(object, "payloadBase64"));
                // Three checks run here: `previousHash` must link to the prior record, the payload
                // hash is recomputed from the decoded bytes, and the record hash is recomputed
                // using the expected sequence, not the stored one.
                if (!prior.equals(previous) || !payloadHash.equals(hash(payload))
                        || !record.equals(recordHash(expected, prior, semanticIdentity, payloadHash))) {
                    throw new CorruptEvidenceLogException("checksum or hash-chain mismatch");
                }
                var evidence = codec.decode(payload);
                // The line's identity must equal the decoded evidence's, and `add` returns false
                // for a window identity already seen.
                if (!semanticIdentity.equals(evidence.semanticIdentity())
                        || !semantic.add(semanticIdentity)) {
                    throw new CorruptEvidenceLogException("duplicate or malformed surveillance semantic identity");
                }
                records.add(evidence);
                previous = record;
                expected++;
                start = offset + 1;
            }
            // After n valid lines, `expected` is n + 1 and `previous` is line n's record hash.
            return new Snapshot(records, expected, previous);
        } catch (CorruptEvidenceLogException failure) {
            // The specific corruption message is rethrown as it is, without the generic wrapper
            // below.
            throw failure;
        } catch (RuntimeException failure) {
            // Gson parse errors, a non-object line, bad Base64, a missing key or a rejected
            // `Evidence` all arrive here as runtime exceptions and are reported as corruption.
            throw new CorruptEvidenceLogException("malformed surveillance evidence log", failure);
        }
    }

    /**
     * Gson prints the object on one line and escapes control characters inside strings. So the
     * only raw newline is the one added at the end, which the reader depends on to split lines.
     */
    private static byte[] line(long sequence, String previous, String record,
            String semanticIdentity, String payloadHash, byte[] payload) {
        var object = new JsonObject();
        object.addProperty("schemaVersion", LOG_SCHEMA_VERSION);
        object.addProperty("sequence", sequence);
        object.addProperty("previousHash", previous);
        object.addProperty("recordHash", record);
        object.addProperty("semanticIdentity", semanticIdentity);
        object.addProperty("payloadHash", payloadHash);
        object.addProperty("payloadBase64", Base64.getEncoder().encodeToString(payload));
        return (object + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Fields are joined with `|` in a fixed order. `append` and `readStrict` must build this
     * string identically, or every existing line fails the check.
     */
    private static String recordHash(long sequence, String previous, String semanticIdentity,
            String payloadHash) {
        return "sha256:" + ContractValues.sha256(
                sequence + "|" + previous + "|" + semanticIdentity + "|" + payloadHash);
    }

    /**
     * This hashes the Base64 text of the bytes, not the raw bytes. Writers and readers must agree
     * on this.
     */
    private static String hash(byte[] bytes) {
        return "sha256:" + ContractValues.sha256(
                new String(Base64.getEncoder().encode(bytes), StandardCharsets.US_ASCII));
    }

    private static void forceDirectory(Path parent) throws IOException {
        try (var channel = FileChannel.open(parent, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (UnsupportedOperationException | AccessDeniedException ignored) {
            // Directory force is best-effort; platforms that refuse it are tolerated.
        }
    }

    /**
     * A value that is not a JSON primitive throws a runtime exception, which `readStrict` wraps as
     * corruption.
     */
    private static String text(JsonObject object, String key) {
        require(object, key);
        return object.get(key).getAsString();
    }

    private static int integer(JsonObject object, String key) {
        require(object, key);
        return object.get(key).getAsInt();
    }

    private static long number(JsonObject object, String key) {
        require(object, key);
        return object.get(key).getAsLong();
    }

    /**
     * An absent key and a JSON null are rejected alike.
     */
    private static void require(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IllegalArgumentException("missing " + key);
        }
    }

    /**
     * Every result reports no lifecycle, trust, regression or execution write.
     */
    private static AppendResult result(AppendStatus status, Evidence evidence, long sequence,
            String head, String detail) {
        return new AppendResult(status, evidence, sequence, head, detail,
                false, false, false, false);
    }
}
