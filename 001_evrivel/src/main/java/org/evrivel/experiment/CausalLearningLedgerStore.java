/*
 * Keeps an append-only JSONL ledger holding at most one causal record per experiment id. It also
 * keeps an in-memory index that is rebuilt from the file on the first call that needs it. Ingest
 * checks the caller's hash, then checks the index for a replay or conflict, and only then appends
 * the line and forces it to disk. Loading validates each newline-terminated line; the first bad,
 * oversized or unterminated line and all bytes after it are copied to a quarantine file and cut
 * off. The strict read and selection return records only while no corruption has been counted, and
 * every method touching the index is synchronized.
 */
package org.evrivel.experiment;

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
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Durable, idempotent ledger for candidate-scoped causal records. The file is
 * JSONL for inspection, but every line carries a canonical byte payload and its
 * expected SHA-256. An experiment identity is immutable: replaying the same
 * record is successful exactly once, while replaying a changed record is an
 * explicit conflict.
 */
public final class CausalLearningLedgerStore {

  private static final int LEDGER_SCHEMA_VERSION = 1;
  /**
   * A line that reaches 2 * 1024 * 1024 = 2,097,152 bytes without a newline is treated as corrupt
   * during load, which bounds the line buffer.
   */
  private static final int MAX_LINE_BYTES = 2 * 1024 * 1024;

  /**
   * Where appendDurably calls the fault hook: before the file is opened, after only the first half
   * of the line is written, and after the file is forced but before its directory is.
   */
  public enum CommitPoint {
    BEFORE_APPEND,
    MID_APPEND,
    AFTER_FORCE,
  }

  public enum IngestStatus {
    COMMITTED,
    ALREADY_COMMITTED,
    CONFLICT,
    REJECTED_CORRUPT,
  }

  @FunctionalInterface
  public interface FaultInjector {
    FaultInjector NONE = ignored -> {};

    void at(CommitPoint point) throws IOException;
  }

  public record IngestResult(
      IngestStatus status, String experimentId, String recordHash, String detail) {}

  /**
   * ledgerRecords counts lines accepted at load plus commits since then; duplicates, conflicts and
   * corruptRecords count events seen by this instance and are not stored in the file.
   */
  public record Health(
      long ledgerRecords,
      long uniqueExperimentIds,
      long duplicatesSuppressed,
      long conflicts,
      long corruptRecords,
      String lastIngestStatus) {}

  public enum ReadHealth {
    READY,
    ABSENT,
    CORRUPT,
  }

  public record StrictReadResult(
      ReadHealth health,
      List<CausalLearningRecord> records,
      String identity,
      String detail) {}

  public enum SelectionHealth {
    READY,
    INSUFFICIENT,
    FOREIGN,
    CORRUPT,
  }

  public record AuthorizedSelection(
      SelectionHealth health,
      List<CausalLearningRecord> records,
      String identity,
      String detail) {}

  private final Path path;
  private final FaultInjector faults;
  private final CausalLearningRecordCodec codec = new CausalLearningRecordCodec();
  /**
   * Maps experiment id to its record hash; a key here is what makes a later ingest a duplicate or
   * a conflict.
   */
  private final Map<String, String> committed = new HashMap<>();
  private final Map<String, CausalLearningRecord> decoded = new LinkedHashMap<>();

  /**
   * False until ensureLoaded has scanned the file; set back to false after a failed append so the
   * next call rescans from disk.
   */
  private boolean loaded;
  private long records;
  private long duplicates;
  private long conflicts;
  private long corruptRecords;
  private String lastStatus = "NONE";

  public CausalLearningLedgerStore(Path path) {
    this(path, FaultInjector.NONE);
  }

  public CausalLearningLedgerStore(Path path, FaultInjector faults) {
    if (path == null || path.getFileName() == null) {
      throw new IllegalArgumentException("ledger path must name a file");
    }
    this.path = path.toAbsolutePath().normalize();
    this.faults = faults == null ? FaultInjector.NONE : faults;
  }

  public Path path() {
    return path;
  }

  /**
   * Checks run in a fixed order. A hash mismatch is caught first, so a bad payload never reaches
   * the index; then a duplicate or conflict by experiment id; only then the append. A null
   * expectedHash fails equals and is rejected as corrupt. The commit time also stamps the
   * quarantine file if this call triggers the first load.
   */
  public synchronized IngestResult ingest(
      CausalLearningRecord record, String expectedHash, long committedAtEpochMs)
      throws IOException {
    if (record == null) {
      throw new IllegalArgumentException("record is required");
    }
    if (committedAtEpochMs < 0) {
      throw new IllegalArgumentException("commit time must be non-negative");
    }
    ensureLoaded(committedAtEpochMs);
    String actualHash = codec.recordHash(record);
    String experimentId = record.experimentId().value();
    if (!actualHash.equals(expectedHash)) {
      corruptRecords++;
      lastStatus = IngestStatus.REJECTED_CORRUPT.name();
      return new IngestResult(
          IngestStatus.REJECTED_CORRUPT,
          experimentId,
          actualHash,
          "expected record hash does not match canonical payload");
    }
    // An id already bound to the same hash is a harmless replay; bound to another hash it is
    // refused, and neither case writes to the file.
    String existing = committed.get(experimentId);
    if (existing != null) {
      if (existing.equals(actualHash)) {
        duplicates++;
        lastStatus = IngestStatus.ALREADY_COMMITTED.name();
        return new IngestResult(
            IngestStatus.ALREADY_COMMITTED,
            experimentId,
            actualHash,
            "same experiment and canonical hash already committed");
      }
      conflicts++;
      lastStatus = IngestStatus.CONFLICT.name();
      return new IngestResult(
          IngestStatus.CONFLICT,
          experimentId,
          actualHash,
          "experimentId is already bound to a different canonical hash");
    }

    byte[] line = encodeLine(record, actualHash, committedAtEpochMs);
    try {
      appendDurably(line);
    } catch (IOException uncertainCommit) {
      // A failed force may still have produced a torn tail or an incompletely
      // visible index. Do not trust the old in-memory summary; recovery will
      // classify whatever bytes survived.
      loaded = false;
      committed.clear();
      decoded.clear();
      records = 0;
      throw uncertainCommit;
    }
    // The index changes only after appendDurably returns, so a record appears here only once its
    // line has been forced.
    committed.put(experimentId, actualHash);
    decoded.put(experimentId, record);
    records++;
    lastStatus = IngestStatus.COMMITTED.name();
    return new IngestResult(IngestStatus.COMMITTED, experimentId, actualHash, "committed");
  }

  public synchronized Health health(long recoveryEpochMs) throws IOException {
    ensureLoaded(Math.max(0L, recoveryEpochMs));
    return new Health(
        records,
        committed.size(),
        duplicates,
        conflicts,
        corruptRecords,
        lastStatus);
  }

  public synchronized StrictReadResult inspectStrict(long recoveryEpochMs) throws IOException {
    boolean existed = Files.exists(path);
    ensureLoaded(Math.max(0L, recoveryEpochMs));
    // Any counted corruption makes the whole read CORRUPT, including a hash-rejected ingest on
    // this instance that never reached the file, and the counter is never reset.
    if (corruptRecords > 0) {
      return new StrictReadResult(
          ReadHealth.CORRUPT, List.of(), "", "ledger contained an invalid or torn record");
    }
    List<CausalLearningRecord> out =
        Collections.unmodifiableList(new ArrayList<>(decoded.values()));
    // The identity hashes a fixed prefix followed by each experiment id and record hash, fed in
    // ledger order.
    StringBuilder canonical = new StringBuilder("causal-ledger-strict-read-v1|");
    for (CausalLearningRecord record : out) {
      ContractValues.appendCanonical(
          canonical, record.experimentId().value(), codec.recordHash(record));
    }
    return new StrictReadResult(
        existed ? ReadHealth.READY : ReadHealth.ABSENT,
        out,
        "sha256:" + ContractValues.sha256(canonical.toString()),
        existed ? "validated" : "store absent");
  }

  /**
   * The identities are record hashes, not experiment ids, since byHash is keyed by
   * codec.recordHash. They are walked in sorted order, so the result list and identity do not
   * depend on the caller's set order. An empty or absent store yields INSUFFICIENT for any
   * request.
   */
  public synchronized AuthorizedSelection selectStrict(
      CandidateId owner, Set<String> recordIdentities, long recoveryEpochMs)
      throws IOException {
    if (owner == null || recordIdentities == null || recordIdentities.isEmpty()) {
      return new AuthorizedSelection(
          SelectionHealth.INSUFFICIENT, List.of(), "", "authorized identities required");
    }
    StrictReadResult read = inspectStrict(recoveryEpochMs);
    if (read.health() == ReadHealth.CORRUPT) {
      return new AuthorizedSelection(
          SelectionHealth.CORRUPT, List.of(), "", read.detail());
    }
    Map<String, CausalLearningRecord> byHash = new HashMap<>();
    for (CausalLearningRecord record : read.records()) {
      String hash = codec.recordHash(record);
      // Two experiment ids with the same canonical hash would make a hash lookup ambiguous, so the
      // whole selection is refused.
      if (byHash.putIfAbsent(hash, record) != null) {
        return new AuthorizedSelection(
            SelectionHealth.CORRUPT, List.of(), "", "ambiguous record identity");
      }
    }
    ArrayList<CausalLearningRecord> selected = new ArrayList<>();
    for (String identity : new TreeSet<>(recordIdentities)) {
      CausalLearningRecord record = byHash.get(identity);
      if (record == null) {
        return new AuthorizedSelection(
            SelectionHealth.INSUFFICIENT, List.of(), "", "authorized record absent");
      }
      if (!record.candidateId().equals(owner)) {
        return new AuthorizedSelection(
            SelectionHealth.FOREIGN, List.of(), "", "record belongs to another candidate");
      }
      selected.add(record);
    }
    // TreeSet.toString renders the sorted identities as "[a, b]", so owner c1 with identities {h2,
    // h1} hashes "c1|[h1, h2]|" followed by the strict read identity.
    String canonical =
        owner.value()
            + "|"
            + new TreeSet<>(recordIdentities)
            + "|"
            + read.identity();
    return new AuthorizedSelection(
        SelectionHealth.READY,
        Collections.unmodifiableList(selected),
        "sha256:" + ContractValues.sha256(canonical),
        "exact authorized selection");
  }

  /**
   * Scans the file byte by byte and hands each complete line to acceptDurableLine. lineStart is
   * where the current line begins, which is the length of the valid prefix if that line fails.
   * Example: a valid 100-byte line and newline, a valid 50-byte line and newline, then 30 bytes
   * with no newline. lineStart ends at 152, so bytes 152 to 181 are quarantined and the file is
   * cut to 152 bytes. Lines after a bad one are quarantined too, even if valid.
   */
  private void ensureLoaded(long recoveryEpochMs) throws IOException {
    if (loaded) {
      return;
    }
    Path parent = path.getParent();
    if (parent == null) {
      throw new IOException("ledger has no parent directory");
    }
    Files.createDirectories(parent);
    if (!Files.exists(path)) {
      loaded = true;
      return;
    }
    long lineStart = 0;
    long offset = 0;
    ByteArrayOutputStream line = new ByteArrayOutputStream(1024);
    try (InputStream input = Files.newInputStream(path)) {
      int value;
      while ((value = input.read()) >= 0) {
        offset++;
        if (value == '\n') {
          if (line.size() > 0 && !acceptDurableLine(line.toByteArray())) {
            isolateSuffix(lineStart, recoveryEpochMs);
            loaded = true;
            return;
          }
          line.reset();
          lineStart = offset;
          continue;
        }
        // The size check runs before the write, so a line of exactly MAX_LINE_BYTES followed by a
        // newline is still accepted; one more byte before the newline triggers quarantine.
        if (line.size() >= MAX_LINE_BYTES) {
          isolateSuffix(lineStart, recoveryEpochMs);
          loaded = true;
          return;
        }
        line.write(value);
      }
    }
    if (line.size() > 0) {
      // No final newline is the classic torn append. Quarantine only the live
      // suffix; all previous acknowledged records remain intact.
      isolateSuffix(lineStart, recoveryEpochMs);
    }
    loaded = true;
  }

  /**
   * Validates one line and adds it to the index only if every check passes. Any runtime failure
   * from JSON parsing, Base64, the codec or a wrong field type counts as corrupt. A second line
   * for an id already loaded is corrupt even if its hash matches.
   */
  private boolean acceptDurableLine(byte[] bytes) {
    try {
      JsonObject line =
          JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
      if (requiredInt(line, "schemaVersion") != LEDGER_SCHEMA_VERSION) {
        return corrupt();
      }
      String experimentId = requiredString(line, "experimentId");
      String recordHash = requiredString(line, "recordHash");
      if (!recordHash.matches("sha256:[0-9a-f]{64}")) {
        return corrupt();
      }
      byte[] canonical =
          Base64.getDecoder().decode(requiredString(line, "canonicalRecordBase64"));
      CausalLearningRecord record = codec.decode(canonical);
      if (requiredInt(line, "recordSchemaVersion") != record.schemaVersion()) {
        return corrupt();
      }
      if (!line.has("committedAtEpochMs")
          || line.get("committedAtEpochMs").getAsLong() < 0) {
        return corrupt();
      }
      // The stored id and hash must both agree with the decoded payload, so an edited field is
      // caught even when the JSON is well formed.
      if (!experimentId.equals(record.experimentId().value())
          || !recordHash.equals(codec.recordHash(record))) {
        return corrupt();
      }
      String previous = committed.putIfAbsent(experimentId, recordHash);
      if (previous != null) {
        return corrupt();
      }
      decoded.put(experimentId, record);
      records++;
      return true;
    } catch (RuntimeException malformed) {
      return corrupt();
    }
  }

  private boolean corrupt() {
    lastStatus = IngestStatus.REJECTED_CORRUPT.name();
    return false;
  }

  /**
   * Gson renders the object compactly on one line and escapes any newline inside strings, so the
   * trailing newline is the only one and marks the line complete for ensureLoaded.
   */
  private byte[] encodeLine(
      CausalLearningRecord record, String recordHash, long epochMs) {
    JsonObject out = new JsonObject();
    out.addProperty("schemaVersion", LEDGER_SCHEMA_VERSION);
    out.addProperty("experimentId", record.experimentId().value());
    out.addProperty("recordHash", recordHash);
    out.addProperty("recordSchemaVersion", record.schemaVersion());
    out.addProperty("committedAtEpochMs", epochMs);
    out.addProperty(
        "canonicalRecordBase64", Base64.getEncoder().encodeToString(codec.encode(record)));
    return (out + "\n").getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The line is written in two halves so the MID_APPEND hook can stop after a torn write. A
   * 301-byte line goes out as 150 then 151 bytes, and split is at least 1. The directory is forced
   * after the file so a newly created ledger's entry also survives. If AFTER_FORCE throws, the
   * bytes are already durable: ingest fails, yet the next load finds the record and a replay
   * returns ALREADY_COMMITTED.
   */
  private void appendDurably(byte[] bytes) throws IOException {
    Path parent = path.getParent();
    if (parent == null) {
      throw new IOException("ledger has no parent directory");
    }
    Files.createDirectories(parent);
    faults.at(CommitPoint.BEFORE_APPEND);
    try (FileChannel channel =
        FileChannel.open(
            path,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.APPEND)) {
      int split = Math.max(1, bytes.length / 2);
      writeFully(channel, ByteBuffer.wrap(bytes, 0, split));
      faults.at(CommitPoint.MID_APPEND);
      writeFully(channel, ByteBuffer.wrap(bytes, split, bytes.length - split));
      channel.force(true);
    }
    faults.at(CommitPoint.AFTER_FORCE);
    forceDirectoryIfSupported(parent);
  }

  /**
   * Copies the bytes from validBytes to the end into a new sibling file and forces it, then
   * truncates the ledger, so the tail exists elsewhere before it is cut. One quarantine counts as
   * one corrupt record, however many lines it holds.
   */
  private void isolateSuffix(long validBytes, long epochMs) throws IOException {
    long size = Files.size(path);
    if (validBytes >= size) {
      return;
    }
    // Colons are replaced for file-name use, so epoch 0 gives the stamp 1970-01-01T00-00-00Z. A
    // name already taken gets -1, -2 and so on.
    String stamp = Instant.ofEpochMilli(Math.max(0L, epochMs)).toString().replace(':', '-');
    Path quarantine = path.resolveSibling(path.getFileName() + ".corrupt-tail-" + stamp);
    int suffix = 0;
    while (Files.exists(quarantine)) {
      quarantine =
          path.resolveSibling(path.getFileName() + ".corrupt-tail-" + stamp + "-" + ++suffix);
    }
    try (FileChannel source = FileChannel.open(path, StandardOpenOption.READ);
        FileChannel target =
            FileChannel.open(quarantine, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
      long position = validBytes;
      long remaining = size - validBytes;
      while (remaining > 0) {
        long transferred = source.transferTo(position, remaining, target);
        if (transferred <= 0) {
          throw new IOException("could not quarantine corrupt ledger tail");
        }
        position += transferred;
        remaining -= transferred;
      }
      target.force(true);
    }
    try (FileChannel ledger = FileChannel.open(path, StandardOpenOption.WRITE)) {
      ledger.truncate(validBytes);
      ledger.force(true);
    }
    corruptRecords++;
    lastStatus = IngestStatus.REJECTED_CORRUPT.name();
  }

  /**
   * FileChannel.write may write fewer bytes than remain, so it is repeated until the buffer is
   * drained.
   */
  private static void writeFully(FileChannel channel, ByteBuffer buffer) throws IOException {
    while (buffer.hasRemaining()) {
      channel.write(buffer);
    }
  }

  private static void forceDirectoryIfSupported(Path directory) throws IOException {
    try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
      channel.force(true);
    } catch (UnsupportedOperationException | AccessDeniedException ignored) {
      // Some operating systems do not expose directory forcing as a file
      // operation.
    }
  }

  /**
   * The IllegalArgumentException thrown here is a RuntimeException, so acceptDurableLine turns it
   * into a corrupt line.
   */
  private static String requiredString(JsonObject in, String key) {
    if (!in.has(key) || in.get(key).isJsonNull()) {
      throw new IllegalArgumentException("missing " + key);
    }
    return in.get(key).getAsString();
  }

  private static int requiredInt(JsonObject in, String key) {
    if (!in.has(key) || in.get(key).isJsonNull()) {
      throw new IllegalArgumentException("missing " + key);
    }
    return in.get(key).getAsInt();
  }
}
