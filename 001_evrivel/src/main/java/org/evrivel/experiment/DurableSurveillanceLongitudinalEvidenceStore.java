/*
 * Keeps longitudinal comparison evidence in an append-only, newline-delimited JSON log whose
 * records form a hash chain starting from a fixed genesis value. Each line stores a sequence
 * number, the previous record hash, its own record hash, the semantic identity, a payload hash and
 * the codec-encoded payload in base64. append first re-reads and checks the whole log through
 * readStrict, reports an existing identity as ALREADY_COMMITTED or CONFLICT, and otherwise writes
 * one line chained to the current head and forces it to disk. readStrict rebuilds the snapshot by
 * checking every line's sequence, links and hashes, and turns any defect into a
 * CorruptEvidenceLogException. Both methods are synchronized on the store instance, so calls
 * through one store object never interleave.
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
import java.util.Set;

/**
 * Durable append-only store for exact longitudinal comparison results.
 */
public final class DurableSurveillanceLongitudinalEvidenceStore {
    public static final int EVIDENCE_SCHEMA_VERSION = 1;
    private static final int LOG_SCHEMA_VERSION = 1;
    /**
     * Upper bound for one log line in bytes, not counting its terminating newline; readStrict
     * rejects longer lines.
     */
    private static final int MAX_LINE_BYTES = 4 * 1024 * 1024;
    /**
     * Chain head of a missing or empty log, and the previousHash that the record with sequence 1
     * must carry.
     */
    private static final String GENESIS_HASH = "sha256:" + "0".repeat(64);

    private final Path path;
    private final DurableSurveillanceLongitudinalEvidenceCodec codec =
            new DurableSurveillanceLongitudinalEvidenceCodec();

    public DurableSurveillanceLongitudinalEvidenceStore(Path path) {
        // getFileName() is null for a root path, so a root path is rejected here.
        if (path == null || path.getFileName() == null) {
            throw new IllegalArgumentException("longitudinal evidence log path required");
        }
        // Normalizing once keeps path() and every file operation pointing at the same absolute
        // location.
        this.path = path.toAbsolutePath().normalize();
    }

    public Path path() {
        return path;
    }

    public synchronized AppendResult append(Evidence evidence) throws IOException {
        if (evidence == null) {
            // A null argument is reported as BLOCKED with sequence 0 and the genesis head, and the
            // log is not read.
            return result(AppendStatus.BLOCKED, null, 0L, GENESIS_HASH, "evidence required");
        }
        // The whole log is validated before anything is written, so a corrupt log throws here and
        // nothing is appended after it.
        Snapshot snapshot = readStrict();
        byte[] payload = codec.encode(evidence);
        String payloadHash = hash(payload);
        // readStrict guarantees semantic identities are unique, so at most one old record can
        // match.
        for (Evidence old : snapshot.evidence()) {
            if (!old.semanticIdentity().equals(evidence.semanticIdentity())) {
                continue;
            }
            // Equality is judged on canonical encoded bytes: the same identity with byte-identical
            // content is ALREADY_COMMITTED, any other content is CONFLICT, and in both cases the
            // head is unchanged and the sequence is 0.
            boolean same = Arrays.equals(codec.encode(old), payload);
            return result(
                    same ? AppendStatus.ALREADY_COMMITTED : AppendStatus.CONFLICT,
                    evidence,
                    0L,
                    snapshot.chainHead(),
                    same
                            ? "exact longitudinal evidence already committed"
                            : "comparison identity already bound to different longitudinal payload");
        }
        // nextSequence is one more than the number of valid lines, so a log with 3 records gives
        // sequence 4.
        long sequence = snapshot.nextSequence();
        // The record hash binds the sequence, the current head, the identity and the payload hash;
        // it becomes the previousHash of the next append.
        String recordHash = recordHash(sequence, snapshot.chainHead(), evidence.semanticIdentity(), payloadHash);
        byte[] line = line(sequence, snapshot.chainHead(), recordHash, evidence.semanticIdentity(), payloadHash,
                payload);
        Path parent = path.getParent();
        if (parent == null) {
            return result(AppendStatus.BLOCKED, evidence, 0L, snapshot.chainHead(),
                    "longitudinal evidence log has no parent");
        }
        Files.createDirectories(parent);
        // CREATE makes the first append start a new file, and APPEND puts every write at the
        // current end.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            ByteBuffer buffer = ByteBuffer.wrap(line);
            // A single write may be partial, so the loop runs until the whole line is in the
            // channel.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            // Contents and metadata are forced before COMMITTED is returned.
            channel.force(true);
        }
        // Syncing the parent directory makes the directory entry of a newly created file durable
        // as well.
        forceDirectory(parent);
        return result(AppendStatus.COMMITTED, evidence, sequence, recordHash,
                "raw longitudinal surveillance evidence durably appended");
    }

    public synchronized Snapshot readStrict() throws IOException {
        if (!Files.exists(path)) {
            return new Snapshot(List.of(), 1L, GENESIS_HASH);
        }
        byte[] bytes = Files.readAllBytes(path);
        // A non-empty log must end with a newline. A partial last line, such as one left by an
        // interrupted write, is reported as corruption and not skipped. An empty file yields an
        // empty snapshot.
        if (bytes.length > 0 && bytes[bytes.length - 1] != '\n') {
            throw new CorruptEvidenceLogException("truncated longitudinal evidence log tail");
        }
        List<Evidence> records = new ArrayList<>();
        Set<String> semantic = new HashSet<>();
        long expected = 1L;
        String previous = GENESIS_HASH;
        int start = 0;
        try {
            // Lines are split on the byte '\n'. This is safe for UTF-8, where that byte never
            // occurs inside a multibyte character.
            for (int offset = 0; offset < bytes.length; offset++) {
                if (bytes[offset] != '\n') {
                    continue;
                }
                int length = offset - start;
                // Length 0 means two adjacent newlines, so blank lines are corruption too.
                if (length <= 0 || length > MAX_LINE_BYTES) {
                    throw new CorruptEvidenceLogException("invalid longitudinal evidence line length");
                }
                JsonObject object = JsonParser
                        .parseString(new String(bytes, start, length, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // Sequences must run 1, 2, 3 with no gaps or repeats, and every line must carry
                // the same log schema version.
                if (integer(object, "schemaVersion") != LOG_SCHEMA_VERSION
                        || number(object, "sequence") != expected) {
                    throw new CorruptEvidenceLogException("schema or sequence drift");
                }
                String prior = text(object, "previousHash");
                String record = text(object, "recordHash");
                String semanticIdentity = text(object, "semanticIdentity");
                String payloadHash = text(object, "payloadHash");
                byte[] payload = Base64.getDecoder().decode(text(object, "payloadBase64"));
                // Three checks per line: the link to the preceding record hash, the payload hash
                // recomputed from the decoded bytes, and the record hash recomputed from this
                // line's fields.
                if (!prior.equals(previous)
                        || !payloadHash.equals(hash(payload))
                        || !record.equals(recordHash(expected, prior, semanticIdentity, payloadHash))) {
                    throw new CorruptEvidenceLogException("checksum or hash-chain mismatch");
                }
                Evidence evidence = codec.decode(payload);
                // The stored identity must match the one inside the decoded payload, and it may
                // appear only once in the whole log.
                if (!semanticIdentity.equals(evidence.semanticIdentity())
                        || !semantic.add(semanticIdentity)) {
                    throw new CorruptEvidenceLogException("duplicate or malformed semantic identity");
                }
                records.add(evidence);
                previous = record;
                expected++;
                start = offset + 1;
            }
            // For an empty file this returns sequence 1 and the genesis head. Otherwise it returns
            // count + 1 and the last record hash.
            return new Snapshot(records, expected, previous);
        } catch (CorruptEvidenceLogException failure) {
            throw failure;
        } catch (RuntimeException failure) {
            throw new CorruptEvidenceLogException("malformed longitudinal evidence log", failure);
        }
    }

    /**
     * Builds one log line as compact JSON followed by a newline, UTF-8 encoded. readStrict reads
     * the same field names back.
     */
    private static byte[] line(
            long sequence, String previous, String record, String id, String payloadHash, byte[] payload) {
        JsonObject object = new JsonObject();
        object.addProperty("schemaVersion", LOG_SCHEMA_VERSION);
        object.addProperty("sequence", sequence);
        object.addProperty("previousHash", previous);
        object.addProperty("recordHash", record);
        object.addProperty("semanticIdentity", id);
        object.addProperty("payloadHash", payloadHash);
        object.addProperty("payloadBase64", Base64.getEncoder().encodeToString(payload));
        return (object + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static String recordHash(
            long sequence, String previous, String id, String payloadHash) {
        // The digest input is pipe-joined, for example "4|<previous>|<id>|<payloadHash>", and gets
        // the same "sha256:" prefix as the genesis value.
        return "sha256:" + ContractValues.sha256(
                sequence + "|" + previous + "|" + id + "|" + payloadHash);
    }

    /**
     * The digest is taken over the base64 text of the bytes, not the raw bytes. readStrict
     * recomputes it the same way from the decoded payload.
     */
    private static String hash(byte[] bytes) {
        return "sha256:" + ContractValues.sha256(
                new String(Base64.getEncoder().encode(bytes), StandardCharsets.US_ASCII));
    }

    private static void forceDirectory(Path path) throws IOException {
        // On platforms that cannot open or force a directory handle, the sync is skipped and the
        // append still succeeds.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (UnsupportedOperationException | AccessDeniedException ignored) {
            // Platform filesystem does not expose directory handles.
        }
    }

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
     * An absent or JSON-null field throws IllegalArgumentException, which readStrict wraps as a
     * malformed log.
     */
    private static void require(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IllegalArgumentException("missing " + key);
        }
    }

    private static AppendResult result(
            AppendStatus status, Evidence evidence, long sequence, String chainHead, String detail) {
        // Every result from this store reports all four write flags as false.
        return new AppendResult(status, evidence, sequence, chainHead, detail,
                false, false, false, false);
    }

    public enum AppendStatus {
        COMMITTED,
        ALREADY_COMMITTED,
        CONFLICT,
        BLOCKED
    }

    public record Evidence(
            int schemaVersion,
            String semanticIdentity,
            String recordIdentity,
            SurveillanceRuntimeLongitudinalComparison.Comparison comparison) {
        public Evidence {
            // Only evidence schema version 1 and a non-null comparison are accepted, including
            // when decoding from the log.
            if (schemaVersion != EVIDENCE_SCHEMA_VERSION || comparison == null) {
                throw new IllegalArgumentException("supported complete longitudinal comparison required");
            }
            semanticIdentity = ContractValues.requireText(
                    semanticIdentity, "semanticIdentity");
            recordIdentity = ContractValues.requireText(recordIdentity, "recordIdentity");
            // The semantic identity must equal the comparison's own identity, which is what append
            // and readStrict use for de-duplication.
            if (!semanticIdentity.equals(comparison.identity())) {
                throw new IllegalArgumentException("semantic identity must be exact comparison identity");
            }
            // recordIdentity must equal the digest derived from the comparison, so it cannot be
            // supplied independently.
            String expected = identity(comparison);
            if (!recordIdentity.equals(expected)) {
                throw new IllegalArgumentException("longitudinal evidence record identity mismatch");
            }
            // Comparisons that carry any classification or any lifecycle, trust or execution write
            // flag are rejected from the store.
            if (comparison.regressionClassified()
                    || comparison.safetyClassified()
                    || comparison.correctnessClassified()
                    || comparison.recoveryClassified()
                    || comparison.lifecycleWrite()
                    || comparison.trustWrite()
                    || comparison.executionWrite()) {
                throw new IllegalArgumentException(
                        "durable longitudinal evidence must remain authority-neutral");
            }
        }

        /**
         * The normal way to build evidence: both identities are derived from the comparison, so
         * the constructor checks pass.
         */
        public static Evidence create(
                SurveillanceRuntimeLongitudinalComparison.Comparison comparison) {
            if (comparison == null) {
                throw new IllegalArgumentException("comparison required");
            }
            return new Evidence(EVIDENCE_SCHEMA_VERSION, comparison.identity(),
                    identity(comparison), comparison);
        }

        private static String identity(
                SurveillanceRuntimeLongitudinalComparison.Comparison comparison) {
            // The canonical string covers a fixed prefix, the schema, the comparison identity and
            // both record identities, and is then digested with a "sha256:" prefix.
            StringBuilder out = new StringBuilder(
                    "durable-surveillance-longitudinal-evidence-v1|");
            ContractValues.appendCanonical(out, "schema",
                    Integer.toString(EVIDENCE_SCHEMA_VERSION));
            ContractValues.appendCanonical(out, "comparison", comparison.identity());
            ContractValues.appendCanonical(
                    out, "previousRecord", comparison.previousRecordIdentity());
            ContractValues.appendCanonical(
                    out, "currentRecord", comparison.currentRecordIdentity());
            return "sha256:" + ContractValues.sha256(out.toString());
        }
    }

    public record Snapshot(List<Evidence> evidence, long nextSequence, String chainHead) {
        public Snapshot {
            // The snapshot holds an unmodifiable copy, so later changes to the caller's list do
            // not reach it.
            evidence = List.copyOf(evidence);
        }
    }

    public record AppendResult(
            AppendStatus status,
            Evidence evidence,
            long sequence,
            String chainHead,
            String detail,
            boolean regressionWrite,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean executionWrite) {}

    /**
     * Extends IOException, so corruption surfaces through the throws IOException of append and
     * readStrict.
     */
    public static final class CorruptEvidenceLogException extends IOException {
        CorruptEvidenceLogException(String message) {
            super(message);
        }

        CorruptEvidenceLogException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
