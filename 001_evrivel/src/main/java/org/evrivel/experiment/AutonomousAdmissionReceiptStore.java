/*
 * Keeps an append-only, newline-delimited JSON log of admission receipts and the provenance and
 * lease-seed records attached to them, and serves lookups from an in-memory view rebuilt from that
 * log. Each public method except path() first calls ensureLoaded, which replays the file line by
 * line through accept and checks each record's sequence and previous hash against the chain built
 * so far. Writes go through appendDurably. The in-memory lists and dedupe map change only after
 * the bytes are forced to disk, and any write failure clears the view so the next call reloads it.
 * The methods that touch state are synchronized on the store, which guards the shared lists, map
 * and counters.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Authoritative append-only hash-chain and exclusive consumption ledger. */
public final class AutonomousAdmissionReceiptStore {
    /**
     * Points inside appendDurably where the fault injector is called: before the file is opened,
     * between the two halves of the write, and after the data is forced.
     */
    public enum CommitPoint { BEFORE_APPEND, MID_APPEND, AFTER_FORCE }

    /**
     * Called at each CommitPoint; throwing IOException there makes that append fail at that point,
     * and the callers' catch blocks then drop the in-memory view. NONE does nothing.
     */
    @FunctionalInterface
    public interface FaultInjector { void at(CommitPoint point) throws IOException; FaultInjector NONE = point -> {}; }

    /**
     * COMMITTED and ALREADY_TERMINAL are returned by the append methods; REJECTED_CORRUPT is only
     * stored in lastStatus when corrupt() is called.
     */
    public enum AppendStatus { COMMITTED, ALREADY_TERMINAL, REJECTED_CORRUPT }

    public record AppendResult(AppendStatus status, AutonomousAdmissionReceipt receipt, String detail) {}
    /**
     * receipts counts admission receipts only, dedupeKeys counts distinct keys, and chainHead is
     * the hash of the last record of any type; the duplicate and corrupt counters are not reset by
     * a reload.
     */
    public record Health(long receipts, long dedupeKeys, long duplicatesSuppressed, long corruptRecords,
                         String chainHead, String lastStatus) {}
    /**
     * attachment is null for every lease-seed append and for the early BLOCKED return of
     * appendStaticProvenance.
     */
    public record ProvenanceCommit(AdmissionLogRecordEnvelope.AppendStatus status,
                                   AdmissionLogRecordEnvelope.ProvenanceAttachment attachment, String detail) {}

    /**
     * Caps one line's content at 1 MiB; ensureLoaded rejects a longer line before buffering more
     * of it.
     */
    private static final int MAX_LINE_BYTES = 1 << 20;
    /**
     * Caps the whole file at 256 MiB; a larger file fails the load before any line is read.
     */
    private static final long MAX_LOG_BYTES = 256L << 20;
    /**
     * Only the newest 128 receipts are returned by diagnosticReceipts.
     */
    private static final int MAX_DIAGNOSTIC_RECEIPTS = 128;

    private final Path path;
    private final FaultInjector faults;
    /**
     * Admission receipts in log order; attachment records are kept only in logRecords.
     */
    private final List<AutonomousAdmissionReceipt> receipts = new ArrayList<>();
    /**
     * Every record in log order, receipts wrapped as envelopes plus attachments; its size and last
     * hash give the next sequence and the chain head.
     */
    private final List<AdmissionLogRecordEnvelope> logRecords = new ArrayList<>();
    /**
     * Newest receipt for each dedupe key, so a later terminal receipt replaces the earlier grant.
     */
    private final Map<String, AutonomousAdmissionReceipt> latestByDedupe = new HashMap<>();
    /**
     * False until a load completes, and set back to false after a failed write so the next call
     * rereads the file.
     */
    private boolean loaded;
    /**
     * Counts appendInitial calls refused because their key was already used.
     */
    private long duplicates;
    private long corrupt;
    /**
     * Name of the last outcome: an AppendStatus name, NONE, PROVENANCE_ATTACHED or
     * LEASE_SEED_ATTACHED.
     */
    private String lastStatus = "NONE";

    public AutonomousAdmissionReceiptStore(Path path) { this(path, FaultInjector.NONE); }
    /**
     * The path is made absolute and normalized so appendDurably can take its parent directory; a
     * path with no file name, such as a root, is rejected.
     */
    public AutonomousAdmissionReceiptStore(Path path, FaultInjector faults) {
        if (path == null || path.getFileName() == null) throw new IllegalArgumentException("receipt path must name a file");
        this.path = path.toAbsolutePath().normalize(); this.faults = faults == null ? FaultInjector.NONE : faults;
    }

    public Path path() { return path; }

    /**
     * True once a key has any receipt, terminal ones included, so a key stays consumed for good.
     */
    public synchronized boolean contains(String dedupeKey) throws IOException {
        ensureLoaded(); return latestByDedupe.containsKey(dedupeKey);
    }

    public synchronized AutonomousAdmissionReceipt latest(String dedupeKey) throws IOException {
        ensureLoaded(); return latestByDedupe.get(dedupeKey);
    }

    /**
     * Records the first decision for a dedupe key. A key already present, whatever its state, is
     * not written again: the call counts a duplicate and returns the stored receipt. The new
     * receipt takes the next sequence and current chain head, so it has to be built after
     * ensureLoaded.
     */
    public synchronized AppendResult appendInitial(AutonomousExperimentAdmissionRequest request,
                                                   AutonomousAdmissionReceipt.Decision decision, String policyDecision,
                                                   List<String> policyReasons, String policyEvidenceIdentity,
                                                   String leaseIdentity, long recordedAtEpochMs) throws IOException {
        if (request == null || decision == null) throw new IllegalArgumentException("receipt inputs required");
        ensureLoaded();
        AutonomousAdmissionReceipt existing = latestByDedupe.get(request.dedupeKey());
        if (existing != null) {
            duplicates++; lastStatus = AppendStatus.ALREADY_TERMINAL.name();
            return new AppendResult(AppendStatus.ALREADY_TERMINAL, existing, "dedupe key already consumed");
        }
        var receipt = AutonomousAdmissionReceipt.create(nextSequence(), chainHead(), request, decision,
                policyDecision, policyReasons, policyEvidenceIdentity, leaseIdentity, recordedAtEpochMs);
        return append(receipt);
    }

    /**
     * Moves a key from a non-terminal receipt to EXPIRED, CANCELLED or CANCELLED_RESTART by
     * appending a transition receipt. An unknown key or any other decision throws; a key that is
     * already terminal returns ALREADY_TERMINAL without writing or counting a duplicate.
     */
    public synchronized AppendResult appendTerminal(String dedupeKey, AutonomousAdmissionReceipt.Decision decision,
                                                    long recordedAtEpochMs) throws IOException {
        ensureLoaded();
        AutonomousAdmissionReceipt prior = latestByDedupe.get(dedupeKey);
        if (prior == null) throw new IllegalArgumentException("unknown dedupe key");
        if (terminal(prior.decision())) return new AppendResult(AppendStatus.ALREADY_TERMINAL, prior, "receipt is already terminal");
        if (decision != AutonomousAdmissionReceipt.Decision.EXPIRED
                && decision != AutonomousAdmissionReceipt.Decision.CANCELLED
                && decision != AutonomousAdmissionReceipt.Decision.CANCELLED_RESTART) {
            throw new IllegalArgumentException("invalid terminal transition");
        }
        var transition = AutonomousAdmissionReceipt.transition(nextSequence(), chainHead(), prior, decision, recordedAtEpochMs);
        return append(transition);
    }

    /**
     * Cancels each reservation still in ALLOW_RESERVED and returns how many were cancelled. Keys
     * are first copied into a sorted list, which fixes the order of the new sequence numbers and
     * leaves the map unchanged while it is streamed. appendTerminal re-enters this object's
     * monitor, which Java allows. If one append fails, earlier cancellations stay on disk and the
     * exception ends the loop.
     */
    public synchronized int reconcileRestart(long recordedAtEpochMs) throws IOException {
        ensureLoaded(); int changed = 0;
        var pending = latestByDedupe.entrySet().stream()
                .filter(entry -> entry.getValue().decision() == AutonomousAdmissionReceipt.Decision.ALLOW_RESERVED)
                .map(Map.Entry::getKey).sorted().toList();
        for (String dedupe : pending) {
            appendTerminal(dedupe, AutonomousAdmissionReceipt.Decision.CANCELLED_RESTART, recordedAtEpochMs);
            changed++;
        }
        return changed;
    }

    public synchronized List<AutonomousAdmissionReceipt> diagnosticReceipts() throws IOException {
        // With 300 receipts, from is 172 and the copy holds indexes 172 to 299; with 128 or fewer,
        // from is 0 and all are returned.
        ensureLoaded(); int from = Math.max(0, receipts.size() - MAX_DIAGNOSTIC_RECEIPTS);
        return Collections.unmodifiableList(new ArrayList<>(receipts.subList(from, receipts.size())));
    }

    public synchronized Health health() throws IOException {
        ensureLoaded();
        return new Health(receipts.size(), latestByDedupe.size(), duplicates, corrupt, chainHead(), lastStatus);
    }

    /**
     * Writes a static provenance record only when the reservation result is ALLOW_RESERVED and
     * matches the parent receipt on hash, request identity, candidate and lease identity, and
     * matches the provenance on lease generation. Any mismatch or null input returns BLOCKED
     * without writing. Further checks, and the record itself, come from
     * AdmissionLogRecordEnvelope.attach over the current log.
     */
    public synchronized ProvenanceCommit appendStaticProvenance(AutonomousAdmissionReceipt parent,
            AutonomousAdmissionReservationResult original,
            ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance provenance) throws IOException {
        ensureLoaded();
        if (original == null || original.status() != AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED
                || parent == null || !original.receiptHash().equals(parent.receiptHash())
                || !original.requestIdentity().equals(parent.requestIdentity())
                || !original.candidateId().equals(parent.candidateId())
                || !original.leaseIdentity().equals(parent.leaseIdentity())
                || provenance == null || original.leaseGeneration() != provenance.leaseGeneration())
            return new ProvenanceCommit(AdmissionLogRecordEnvelope.AppendStatus.BLOCKED, null,
                    "exact original reservation required");
        var result = AdmissionLogRecordEnvelope.attach(logRecords, parent, provenance);
        if (result.status() != AdmissionLogRecordEnvelope.AppendStatus.APPENDED)
            return new ProvenanceCommit(result.status(), result.record() == null ? null : result.record().provenance(),
                    result.detail());
        var envelope = result.record();
        // The record is written as a typed envelope and added to logRecords only after
        // appendDurably returns, so a failed write never leaves it in memory.
        try { appendDurably((encodeEnvelope(envelope) + "\n").getBytes(StandardCharsets.UTF_8)); }
        catch (IOException uncertain) {
            // Same reset as append: the line may or may not be on disk, so the view is dropped and
            // rebuilt from the file on next use.
            loaded = false; receipts.clear(); logRecords.clear(); latestByDedupe.clear(); throw uncertain;
        }
        logRecords.add(envelope); lastStatus = "PROVENANCE_ATTACHED";
        return new ProvenanceCommit(result.status(), envelope.provenance(), result.detail());
    }

    public synchronized AdmissionLogRecordEnvelope.ProvenanceAttachment staticProvenance(String parentReceiptHash)
            throws IOException {
        // Linear scan in log order; returns the first static provenance whose parent hash matches,
        // or null.
        ensureLoaded(); return logRecords.stream().filter(r -> r.type()
                == AdmissionLogRecordEnvelope.Type.RESERVATION_STATIC_PROVENANCE
                && r.provenance().parentReceiptHash().equals(parentReceiptHash))
                .map(AdmissionLogRecordEnvelope::provenance).findFirst().orElse(null);
    }
    /**
     * Works like appendStaticProvenance, but leaves all matching of parent, reservation and seed
     * to attachSeed, and its result never carries an attachment.
     */
    public synchronized ProvenanceCommit appendLeaseSeed(AutonomousAdmissionReceipt parent,
            AutonomousAdmissionReservationResult original,
            org.evrivel.experiment.ManualExperimentAdmissionPolicy.LeaseSeed seed)
            throws IOException {
        ensureLoaded();
        var result = AdmissionLogRecordEnvelope.attachSeed(logRecords, parent, original, seed);
        if (result.status() != AdmissionLogRecordEnvelope.AppendStatus.APPENDED)
            return new ProvenanceCommit(result.status(), null, result.detail());
        var e = result.record();
        try { appendDurably((encodeEnvelope(e) + "\n").getBytes(StandardCharsets.UTF_8)); }
        catch (IOException x) { loaded = false; receipts.clear(); logRecords.clear(); latestByDedupe.clear(); throw x; }
        logRecords.add(e); lastStatus = "LEASE_SEED_ATTACHED";
        return new ProvenanceCommit(result.status(), null, result.detail());
    }
    public synchronized AdmissionLogRecordEnvelope.LeaseSeedAttachment leaseSeed(String parentReceiptHash) throws IOException {
        ensureLoaded();
        // Linear scan in log order; returns the first lease seed whose parent hash matches, or
        // null.
        return logRecords.stream().filter(r -> r.type()
                == AdmissionLogRecordEnvelope.Type.RESERVATION_LEASE_SEED
                && r.leaseSeed().parentReceiptHash().equals(parentReceiptHash))
                .map(AdmissionLogRecordEnvelope::leaseSeed).findFirst().orElse(null);
    }

    /**
     * Writes the receipt as bare JSON with no envelope; decodeEnvelope reads such lines back
     * through its branch for lines without recordType.
     */
    private AppendResult append(AutonomousAdmissionReceipt receipt) throws IOException {
        try { appendDurably((encode(receipt) + "\n").getBytes(StandardCharsets.UTF_8)); }
        catch (IOException exception) {
            // The bytes can be disk-durable even though the append reported failure.
            // Never let this store continue serving from an unproven in-memory view.
            loaded = false; receipts.clear(); logRecords.clear(); latestByDedupe.clear();
            throw exception;
        }
        receipts.add(receipt); logRecords.add(AdmissionLogRecordEnvelope.legacy(receipt));
        latestByDedupe.put(receipt.dedupeKey(), receipt);
        lastStatus = AppendStatus.COMMITTED.name();
        return new AppendResult(AppendStatus.COMMITTED, receipt, "committed");
    }

    /**
     * Rebuilds all in-memory state from the file, and a missing file means an empty log. Bytes are
     * read one at a time into a line buffer, and each newline ends one record. Bytes after the
     * last newline mean a torn write, such as a failure at MID_APPEND can leave, and the load
     * fails instead of dropping them. On any failure loaded stays false, so the next call starts
     * again from the top.
     */
    private void ensureLoaded() throws IOException {
        if (loaded) return;
        // Cleared first so a retry after a failed load keeps no records from the partial pass.
        receipts.clear(); logRecords.clear(); latestByDedupe.clear();
        if (!Files.exists(path)) { loaded = true; return; }
        long size = Files.size(path);
        if (size > MAX_LOG_BYTES) throw corrupt("receipt log bound exceeded");
        // offset counts bytes consumed and is used only in the truncated-tail message.
        long offset = 0L; var line = new ByteArrayOutputStream(2048);
        try (InputStream input = Files.newInputStream(path)) {
            int value; while ((value = input.read()) >= 0) {
                offset++;
                if (value == '\n') {
                    // Two newlines in a row give an empty line, which counts as corruption.
                    if (line.size() <= 0 || line.size() > MAX_LINE_BYTES) throw corrupt("invalid receipt line length");
                    accept(line.toByteArray()); line.reset(); continue;
                }
                if (line.size() >= MAX_LINE_BYTES) throw corrupt("receipt line too large");
                line.write(value);
            }
        }
        // Example: a file with one complete line of 100 bytes plus its newline, then 5 more bytes,
        // fails here with offset 106.
        if (line.size() != 0) throw corrupt("truncated receipt tail at " + offset);
        loaded = true;
    }

    /**
     * Checks one line against the chain so far and then adds it. The sequence must equal the log
     * size plus one, and previousHash must equal the last record's hash, which is empty for the
     * first record. Any RuntimeException from parsing, decoding or these checks becomes an
     * IOException counted as corrupt.
     */
    private void accept(byte[] bytes) throws IOException {
        try {
            var json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            var envelope = decodeEnvelope(json);
            if (envelope.sequence() != nextSequence() || !envelope.previousHash().equals(chainHead()))
                throw new IllegalArgumentException("receipt chain mismatch");
            // An attachment is checked by replaying the attach call used when writing, against the
            // records before it; the line is kept only if that call yields an APPENDED record
            // equal to it.
            if (envelope.type() != AdmissionLogRecordEnvelope.Type.ADMISSION_RECEIPT) {
                String parentHash = envelope.type()
                        == AdmissionLogRecordEnvelope.Type.RESERVATION_STATIC_PROVENANCE
                        ? envelope.provenance().parentReceiptHash() : envelope.leaseSeed().parentReceiptHash();
                var parent = receipts.stream().filter(r -> r.receiptHash().equals(parentHash)).findFirst().orElse(null);
                AdmissionLogRecordEnvelope.AppendResult check;
                if (envelope.type() == AdmissionLogRecordEnvelope.Type.RESERVATION_STATIC_PROVENANCE)
                    check = AdmissionLogRecordEnvelope.attach(logRecords, parent,
                            envelope.provenance().staticProvenance());
                else {
                    var s = envelope.leaseSeed();
                    // The reservation result is rebuilt from the seed and its parent. Its
                    // constructor needs a non-empty leaseIdentity for ALLOW_RESERVED, and a
                    // missing parent throws here; both end up reported as malformed.
                    var original = new AutonomousAdmissionReservationResult(
                            org.evrivel.experiment.AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED,
                            "DURABLE", s.requestIdentity(), parent.dedupeKey(), s.candidateId(),
                            s.leaseIdentity(), s.leaseGeneration(), parent.receiptHash(), List.of(), "durable seed");
                    check = AdmissionLogRecordEnvelope.attachSeed(logRecords, parent, original, s.seed());
                }
                if (check.status() != AdmissionLogRecordEnvelope.AppendStatus.APPENDED
                        || !check.record().equals(envelope))
                    throw new IllegalArgumentException("invalid attachment");
                logRecords.add(envelope); return;
            }
            var receipt = envelope.admission();
            AutonomousAdmissionReceipt prior = latestByDedupe.get(receipt.dedupeKey());
            // A terminal receipt needs an earlier receipt for the same key, and a second
            // ALLOW_RESERVED for a key already seen is refused, so each key holds at most one
            // grant.
            if (prior == null && terminal(receipt.decision()))
                throw new IllegalArgumentException("terminal receipt without grant");
            if (prior != null && receipt.decision()
                    == AutonomousAdmissionReceipt.Decision.ALLOW_RESERVED)
                throw new IllegalArgumentException("duplicate grant receipt");
            receipts.add(receipt); logRecords.add(envelope); latestByDedupe.put(receipt.dedupeKey(), receipt);
        }
        catch (RuntimeException malformed) { throw corrupt("malformed receipt", malformed); }
    }

    private static boolean terminal(AutonomousAdmissionReceipt.Decision decision) {
        return decision == AutonomousAdmissionReceipt.Decision.EXPIRED
                || decision == AutonomousAdmissionReceipt.Decision.CANCELLED
                || decision == AutonomousAdmissionReceipt.Decision.CANCELLED_RESTART;
    }

    /**
     * Sequences start at 1 and count records of every type. Example: after two receipts and one
     * provenance record, the next sequence is 4.
     */
    private long nextSequence() { return logRecords.size() + 1L; }
    private String chainHead() {
        return logRecords.isEmpty() ? "" : logRecords.get(logRecords.size() - 1).recordHash();
    }

    private IOException corrupt(String message) { return corrupt(message, null); }
    /**
     * Building the exception also increments corrupt and sets lastStatus, so each call counts as
     * one corruption.
     */
    private IOException corrupt(String message, Throwable cause) {
        corrupt++; lastStatus = AppendStatus.REJECTED_CORRUPT.name();
        return cause == null ? new IOException(message) : new IOException(message, cause);
    }

    /**
     * Appends the bytes and forces them to the device before returning. The write is split in two
     * with the MID_APPEND hook between the halves, so an injected fault can leave half a line on
     * disk. After the file, the parent directory is also forced so the entry of a newly created
     * file persists; failures to open or force the directory that are unsupported or access-denied
     * are ignored.
     */
    private void appendDurably(byte[] bytes) throws IOException {
        Path parent = path.getParent(); if (parent == null) throw new IOException("receipt log has no parent");
        Files.createDirectories(parent); faults.at(CommitPoint.BEFORE_APPEND);
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.APPEND)) {
            // Example: 11 bytes split at 5, giving writes of 5 and 6 bytes; a 1-byte buffer splits
            // at 1, leaving an empty second write.
            int split = Math.max(1, bytes.length / 2);
            write(channel, ByteBuffer.wrap(bytes, 0, split)); faults.at(CommitPoint.MID_APPEND);
            write(channel, ByteBuffer.wrap(bytes, split, bytes.length - split)); channel.force(true);
        }
        faults.at(CommitPoint.AFTER_FORCE);
        try (FileChannel directory = FileChannel.open(parent, StandardOpenOption.READ)) { directory.force(true); }
        catch (UnsupportedOperationException | AccessDeniedException ignored) { /* directory fsync unavailable */ }
    }

    /**
     * FileChannel.write may write fewer bytes than remain, so the loop runs until the buffer is
     * drained.
     */
    private static void write(FileChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) channel.write(buffer);
    }

    /**
     * Field names here must match decode; policyReasons is written as a JSON array of strings.
     */
    private static String encode(AutonomousAdmissionReceipt r) {
        var json = new JsonObject();
        json.addProperty("schemaVersion", r.schemaVersion());
        json.addProperty("sequence", r.sequence());
        json.addProperty("previousReceiptHash", r.previousReceiptHash());
        json.addProperty("receiptHash", r.receiptHash());
        json.addProperty("dedupeKey", r.dedupeKey());
        json.addProperty("requestIdentity", r.requestIdentity());
        json.addProperty("selectionIdentity", r.selectionIdentity());
        json.addProperty("candidateId", r.candidateId());
        json.addProperty("signalsIdentity", r.signalsIdentity());
        json.addProperty("opportunityIdentity", r.opportunityIdentity());
        json.addProperty("coherentGeneration", r.coherentGeneration());
        json.addProperty("coherentSourceIdentity", r.coherentSourceIdentity());
        json.addProperty("currentContextIdentity", r.currentContextIdentity());
        json.addProperty("decision", r.decision().name());
        json.addProperty("policyDecision", r.policyDecision());
        var reasons = new JsonArray(); r.policyReasons().forEach(reasons::add); json.add("policyReasons", reasons);
        json.addProperty("policyEvidenceIdentity", r.policyEvidenceIdentity());
        json.addProperty("serverSessionId", r.serverSessionId());
        json.addProperty("reloadEpoch", r.reloadEpoch());
        json.addProperty("leaseIdentity", r.leaseIdentity());
        json.addProperty("recordedAtEpochMs", r.recordedAtEpochMs());
        return json.toString();
    }
    /**
     * Admission receipts are nested in the same form encode produces, while attachments are
     * serialized by Gson reflection.
     */
    private static String encodeEnvelope(AdmissionLogRecordEnvelope e) {
        var j = new JsonObject();
        j.addProperty("schemaVersion", e.schemaVersion());
        j.addProperty("recordType", e.type().name());
        j.addProperty("sequence", e.sequence());
        j.addProperty("previousHash", e.previousHash());
        j.addProperty("recordHash", e.recordHash());
        if (e.type() == AdmissionLogRecordEnvelope.Type.ADMISSION_RECEIPT)
            j.add("admission", JsonParser.parseString(encode(e.admission())));
        else if (e.type() == AdmissionLogRecordEnvelope.Type.RESERVATION_STATIC_PROVENANCE)
            j.add("provenance", new Gson().toJsonTree(e.provenance()));
        else j.add("leaseSeed", new Gson().toJsonTree(e.leaseSeed()));
        return j.toString();
    }
    /**
     * A line without recordType is a bare receipt. Any type other than the first two is read as a
     * lease seed. An unknown type name throws from valueOf and a missing field throws on access;
     * accept reports both as malformed.
     */
    private static AdmissionLogRecordEnvelope decodeEnvelope(JsonObject j) {
        if (!j.has("recordType")) return AdmissionLogRecordEnvelope.legacy(decode(j));
        var type = AdmissionLogRecordEnvelope.Type.valueOf(j.get("recordType").getAsString());
        if (type == AdmissionLogRecordEnvelope.Type.ADMISSION_RECEIPT)
            return new AdmissionLogRecordEnvelope(j.get("schemaVersion").getAsInt(), type,
                    j.get("sequence").getAsLong(), j.get("previousHash").getAsString(),
                    j.get("recordHash").getAsString(), decode(j.getAsJsonObject("admission")), null, null);
        if (type == AdmissionLogRecordEnvelope.Type.RESERVATION_STATIC_PROVENANCE) {
            var p = new Gson().fromJson(j.get("provenance"),
                    AdmissionLogRecordEnvelope.ProvenanceAttachment.class);
            return new AdmissionLogRecordEnvelope(j.get("schemaVersion").getAsInt(), type,
                    j.get("sequence").getAsLong(), j.get("previousHash").getAsString(),
                    j.get("recordHash").getAsString(), null, p, null);
        }
        var s = new Gson().fromJson(j.get("leaseSeed"),
                AdmissionLogRecordEnvelope.LeaseSeedAttachment.class);
        return new AdmissionLogRecordEnvelope(j.get("schemaVersion").getAsInt(), type,
                j.get("sequence").getAsLong(), j.get("previousHash").getAsString(),
                j.get("recordHash").getAsString(), null, null, s);
    }
    /**
     * Every field is required: a missing one throws NullPointerException, which accept reports as
     * malformed.
     */
    private static AutonomousAdmissionReceipt decode(JsonObject j) {
        var reasons = new ArrayList<String>(); j.getAsJsonArray("policyReasons").forEach(value -> reasons.add(value.getAsString()));
        return new AutonomousAdmissionReceipt(j.get("schemaVersion").getAsInt(), j.get("sequence").getAsLong(),
                j.get("previousReceiptHash").getAsString(), j.get("receiptHash").getAsString(),
                j.get("dedupeKey").getAsString(), j.get("requestIdentity").getAsString(),
                j.get("selectionIdentity").getAsString(), j.get("candidateId").getAsString(),
                j.get("signalsIdentity").getAsString(), j.get("opportunityIdentity").getAsString(), j.get("coherentGeneration").getAsLong(),
                j.get("coherentSourceIdentity").getAsString(), j.get("currentContextIdentity").getAsString(),
                AutonomousAdmissionReceipt.Decision.valueOf(j.get("decision").getAsString()),
                j.get("policyDecision").getAsString(), reasons, j.get("policyEvidenceIdentity").getAsString(),
                j.get("serverSessionId").getAsLong(), j.get("reloadEpoch").getAsLong(),
                j.get("leaseIdentity").getAsString(), j.get("recordedAtEpochMs").getAsLong());
    }
}
