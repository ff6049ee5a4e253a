/*
 * Keeps a file of quarantine receipts, one JSON object per line, and returns at most one receipt
 * for each request identity. Reading and appending both begin with inspect(), which parses and
 * re-checks the whole file; any bad line marks the entire store CORRUPT. append() writes a new
 * receipt only when no receipt exists yet for its request, forces it to disk and reports
 * COMMITTED, ALREADY_COMMITTED or CONFLICT. A FaultInjector can throw at three points inside
 * append so tests can imitate crashes. Both public methods synchronize on the store instance,
 * which orders calls only within this object.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Durable append-only receipts keyed by exact request. */
public final class AutonomousQuarantineReceiptStore {
    /**
     * Each construction checks itself, so a receipt decoded from disk is verified the same way as
     * one made by create: field formats, the fixed QUARANTINED target, and agreement of
     * canonicalForm and identity with the other fields.
     */
    public record Receipt(
            String requestIdentity,
            String candidateId,
            String preflightDecisionIdentity,
            String factsIdentity,
            String lifecycleBaseIdentity,
            String eventIdentity,
            String eventHash,
            String targetDisposition,
            String policyVersion,
            String canonicalForm,
            String identity) {
        /**
         * The seven identity fields are replaced by the values hash returns, so later checks and
         * the canonical text use those values.
         */
        public Receipt {
            requestIdentity = hash(requestIdentity);
            candidateId = hash(candidateId);
            preflightDecisionIdentity = hash(preflightDecisionIdentity);
            factsIdentity = hash(factsIdentity);
            lifecycleBaseIdentity = hash(lifecycleBaseIdentity);
            eventIdentity = hash(eventIdentity);
            eventHash = hash(eventHash);
            // requireText runs before the QUARANTINED comparison, so the error for bad text comes
            // first.
            targetDisposition = ContractValues.requireText(targetDisposition, "targetDisposition");
            policyVersion = ContractValues.requireText(policyVersion, "policyVersion");
            if (!"QUARANTINED".equals(targetDisposition)) {
                throw new IllegalArgumentException("receipt target must be QUARANTINED");
            }
            // The canonical text is rebuilt from the checked fields and never taken from the
            // caller. Two equal receipts therefore always have equal identities.
            String expected =
                    canonical(
                            requestIdentity,
                            candidateId,
                            preflightDecisionIdentity,
                            factsIdentity,
                            lifecycleBaseIdentity,
                            eventIdentity,
                            eventHash,
                            targetDisposition,
                            policyVersion);
            // Both stored values must match. Editing any one field of a stored line, or changing
            // the field order in canonical, makes that line fail here and turns the whole store
            // CORRUPT.
            if (!expected.equals(canonicalForm)
                    || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
                throw new IllegalArgumentException("receipt identity mismatch");
            }
        }

        /**
         * Computes the canonical form and its digest and then passes them to the constructor,
         * which rebuilds and checks them again. The target is always QUARANTINED and the caller
         * cannot choose another.
         */
        public static Receipt create(
                String request,
                String candidate,
                String decision,
                String facts,
                String lifecycle,
                String event,
                String eventHash,
                String policy) {
            String form =
                    canonical(
                            request,
                            candidate,
                            decision,
                            facts,
                            lifecycle,
                            event,
                            eventHash,
                            "QUARANTINED",
                            policy);
            return new Receipt(
                    request,
                    candidate,
                    decision,
                    facts,
                    lifecycle,
                    event,
                    eventHash,
                    "QUARANTINED",
                    policy,
                    form,
                    "sha256:" + ContractValues.sha256(form));
        }

        /**
         * The labels and their order define the identity. Reordering or renaming them changes the
         * digest of every receipt, and receipts already on disk then fail verification.
         */
        private static String canonical(
                String request,
                String candidate,
                String decision,
                String facts,
                String lifecycle,
                String event,
                String eventHash,
                String target,
                String policy) {
            StringBuilder out = new StringBuilder(512);
            ContractValues.appendCanonical(out, "request", request);
            ContractValues.appendCanonical(out, "candidate", candidate);
            ContractValues.appendCanonical(out, "decision", decision);
            ContractValues.appendCanonical(out, "facts", facts);
            ContractValues.appendCanonical(out, "lifecycle", lifecycle);
            ContractValues.appendCanonical(out, "event", event);
            ContractValues.appendCanonical(out, "eventHash", eventHash);
            ContractValues.appendCanonical(out, "target", target);
            ContractValues.appendCanonical(out, "policy", policy);
            return out.toString();
        }

        /**
         * The message names only "identity" for all seven fields, so the failing field cannot be
         * told from the error.
         */
        private static String hash(String value) {
            value = ContractValues.requireText(value, "identity");
            // The value must be the prefix followed by exactly 64 lowercase hex digits. Uppercase
            // digits or a missing prefix are rejected.
            if (!value.matches("sha256:[0-9a-f]{64}")) {
                throw new IllegalArgumentException("SHA-256 required");
            }
            return value;
        }
    }

    /**
     * Marks where append can be interrupted. BEFORE_APPEND comes before the file is opened,
     * MID_APPEND after half the line is written, and AFTER_FORCE after the line is on disk.
     */
    public enum CommitPoint {
        BEFORE_APPEND,
        MID_APPEND,
        AFTER_FORCE
    }

    /**
     * An IOException thrown from at() stops append at that point and propagates to the caller.
     * Nothing is rolled back.
     */
    @FunctionalInterface
    public interface FaultInjector {
        /**
         * NONE is the default whenever a store is built without an injector or with a null one.
         */
        FaultInjector NONE = ignored -> {};

        void at(CommitPoint point) throws java.io.IOException;
    }

    /**
     * ABSENT means no file exists and still counts as a usable empty store. CORRUPT means the file
     * exists but some part of it could not be verified.
     */
    public enum HealthStatus {
        ABSENT,
        READY,
        CORRUPT
    }

    public enum AppendStatus {
        COMMITTED,
        ALREADY_COMMITTED,
        CONFLICT
    }

    /**
     * For ALREADY_COMMITTED and CONFLICT the identity belongs to the receipt already stored, not
     * to the one passed in.
     */
    public record AppendResult(AppendStatus status, String receiptIdentity) {}

    public record Inspection(
            HealthStatus health, Map<String, Receipt> receipts, String detail) {
        public Inspection {
            // Copies the map into one sorted by request identity and makes the copy read-only. A
            // null map fails here.
            receipts = Collections.unmodifiableMap(new TreeMap<>(receipts));
        }
    }

    private final Path path;
    private final FaultInjector faults;

    public AutonomousQuarantineReceiptStore(Path path) {
        this(path, FaultInjector.NONE);
    }

    public AutonomousQuarantineReceiptStore(Path path, FaultInjector faults) {
        // A path with no file name, such as a filesystem root, is rejected. Every accepted path
        // therefore has a parent directory that append can create.
        if (path == null || path.getFileName() == null) {
            throw new IllegalArgumentException("receipt file required");
        }
        // The path is made absolute once, so later changes to the working directory do not move
        // the store.
        this.path = path.toAbsolutePath().normalize();
        this.faults = faults == null ? FaultInjector.NONE : faults;
    }

    /**
     * The inspection reads the whole file every time. The Inspection it returns is a snapshot, and
     * later appends do not change it.
     */
    public synchronized Inspection inspect() {
        if (!Files.exists(path)) {
            return new Inspection(HealthStatus.ABSENT, Map.of(), "absent healthy empty store");
        }
        TreeMap<String, Receipt> out = new TreeMap<>();
        try {
            byte[] bytes = Files.readAllBytes(path);
            // A non-empty file must end with a newline. A line cut short by an interrupted append
            // therefore makes the store CORRUPT before any JSON is parsed.
            if (bytes.length > 0 && bytes[bytes.length - 1] != '\n') {
                throw new java.io.IOException("truncated receipt tail");
            }
            String content = new String(bytes, StandardCharsets.UTF_8);
            // Empty segments are skipped, so an empty file or blank lines give READY with no
            // receipts.
            for (String line : content.split("\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                Receipt parsed =
                        decode(JsonParser.parseString(line).getAsJsonObject());
                // A second line for the same request makes the store CORRUPT, even if both
                // receipts are identical.
                if (out.putIfAbsent(parsed.requestIdentity(), parsed) != null) {
                    throw new java.io.IOException("duplicate request receipt");
                }
            }
            return new Inspection(HealthStatus.READY, out, "ready");
        } catch (Exception failure) {
            return new Inspection(HealthStatus.CORRUPT, Map.of(), failure.getMessage());
        }
    }

    /**
     * Makes at most one write per request identity. Calling it again with an equal receipt is safe
     * and returns ALREADY_COMMITTED without writing.
     */
    public synchronized AppendResult append(Receipt receipt) throws java.io.IOException {
        Inspection before = inspect();
        // Refuses to write onto a damaged file. An ABSENT store is treated as empty.
        if (before.health() == HealthStatus.CORRUPT) {
            throw new java.io.IOException(
                    "corrupt receipt store: " + before.detail());
        }
        // If the request already has a receipt, nothing is written. A different receipt for the
        // same request gives CONFLICT and leaves the first receipt in place.
        Receipt old = before.receipts().get(receipt.requestIdentity());
        if (old != null) {
            return new AppendResult(
                    old.identity().equals(receipt.identity())
                            ? AppendStatus.ALREADY_COMMITTED
                            : AppendStatus.CONFLICT,
                    old.identity());
        }
        // Gson's compact output keeps each receipt on one line, which the newline split in inspect
        // relies on.
        byte[] bytes =
                (encode(receipt) + "\n").getBytes(StandardCharsets.UTF_8);
        Path parent = path.getParent();
        // The parent directory is created before the file is opened, because the CREATE option
        // makes the file but not missing directories.
        Files.createDirectories(parent);
        // A fault here leaves the file untouched, so a retry behaves like a first attempt.
        faults.at(CommitPoint.BEFORE_APPEND);
        try (FileChannel channel =
                FileChannel.open(
                        path,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.APPEND)) {
            // Splits the line into two writes so MID_APPEND can fall between them. For a 901-byte
            // line, 450 bytes go first and 451 follow. The max keeps the first write non-empty for
            // a one-byte line. A fault at MID_APPEND leaves a tail without a newline, which
            // inspect reports as CORRUPT.
            int split = Math.max(1, bytes.length / 2);
            write(channel, ByteBuffer.wrap(bytes, 0, split));
            faults.at(CommitPoint.MID_APPEND);
            write(channel, ByteBuffer.wrap(bytes, split, bytes.length - split));
            // The line is forced to the device, together with file metadata, before COMMITTED can
            // be returned.
            channel.force(true);
        }
        // A fault here reaches the caller even though the receipt is already durable. A retry with
        // the same receipt then returns ALREADY_COMMITTED.
        faults.at(CommitPoint.AFTER_FORCE);
        return new AppendResult(AppendStatus.COMMITTED, receipt.identity());
    }

    /**
     * The key names must match those read in decode. Renaming one makes every stored line fail to
     * decode.
     */
    private static String encode(Receipt receipt) {
        JsonObject object = new JsonObject();
        object.addProperty("requestIdentity", receipt.requestIdentity());
        object.addProperty("candidateId", receipt.candidateId());
        object.addProperty(
                "preflightDecisionIdentity", receipt.preflightDecisionIdentity());
        object.addProperty("factsIdentity", receipt.factsIdentity());
        object.addProperty("lifecycleBaseIdentity", receipt.lifecycleBaseIdentity());
        object.addProperty("eventIdentity", receipt.eventIdentity());
        object.addProperty("eventHash", receipt.eventHash());
        object.addProperty("targetDisposition", receipt.targetDisposition());
        object.addProperty("policyVersion", receipt.policyVersion());
        object.addProperty("canonicalForm", receipt.canonicalForm());
        object.addProperty("identity", receipt.identity());
        return object.toString();
    }

    /**
     * Sends each decoded line through the Receipt constructor, so a stored receipt is verified on
     * every inspection.
     */
    private static Receipt decode(JsonObject object) {
        return new Receipt(
                text(object, "requestIdentity"),
                text(object, "candidateId"),
                text(object, "preflightDecisionIdentity"),
                text(object, "factsIdentity"),
                text(object, "lifecycleBaseIdentity"),
                text(object, "eventIdentity"),
                text(object, "eventHash"),
                text(object, "targetDisposition"),
                text(object, "policyVersion"),
                text(object, "canonicalForm"),
                text(object, "identity"));
    }

    /**
     * A missing key or a JSON null is rejected. Other values are read as text and then face the
     * Receipt checks.
     */
    private static String text(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return object.get(key).getAsString();
    }

    /**
     * FileChannel.write may write only part of the buffer, so the loop repeats until the buffer is
     * empty.
     */
    private static void write(FileChannel channel, ByteBuffer buffer)
            throws java.io.IOException {
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }
}
