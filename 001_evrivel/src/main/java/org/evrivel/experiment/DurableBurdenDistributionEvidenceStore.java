/*
 * Keeps an append-only log of burden evidence with one JSON line per record. Each line carries a
 * sequence number, the previous record's hash and its own hash over sequence, previous hash,
 * semantic identity and payload hash. append first re-reads and verifies the whole log through
 * readStrict, refuses a second payload under an identity already used, then writes and forces one
 * line and its directory. readStrict replays every line from the first, rechecking the chain, and
 * fails on any drift instead of skipping or repairing a record. Evidence binds a semantic identity
 * and a derived record identity to one observation.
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
 * Append-only, hash-chained ledger of complete historical burden evidence. Exactness is immutable:
 * identity binds to canonical bytes. Recovery never repairs torn or corrupted records.
 */
public final class DurableBurdenDistributionEvidenceStore {
  public static final int EVIDENCE_SCHEMA_VERSION = 1;
  private static final int LOG_SCHEMA_VERSION = 1;
  /**
   * Upper bound, 4,194,304 bytes, on one log line not counting its newline; readStrict treats a
   * longer line as corruption.
   */
  private static final int MAX_LINE_BYTES = 4_194_304;
  /**
   * Chain head used as the previous hash of the first record, and reported for an empty or absent
   * log.
   */
  private static final String GENESIS_HASH = "sha256:" + "0".repeat(64);

  /**
   * Absolute, normalized log file; append also needs it to have a parent directory.
   */
  private final Path path;
  private final DurableBurdenDistributionEvidenceCodec codec =
      new DurableBurdenDistributionEvidenceCodec();

  /**
   * Rejects a null path or one with no file-name element, such as a filesystem root.
   */
  public DurableBurdenDistributionEvidenceStore(Path path) {
    if (path == null || path.getFileName() == null) {
      throw new IllegalArgumentException("evidence log path required");
    }
    this.path = path.toAbsolutePath().normalize();
  }

  public Path path() {
    return path;
  }

  /**
   * Synchronized on this instance, so reads and writes through the same store object run one at a
   * time. A null evidence returns BLOCKED with sequence 0 and the genesis head without touching
   * the file. A corrupt log surfaces as CorruptEvidenceLogException from readStrict before
   * anything is written.
   */
  public synchronized AppendResult append(Evidence evidence) throws IOException {
    if (evidence == null) {
      return result(AppendStatus.BLOCKED, null, 0L, GENESIS_HASH, "evidence required");
    }
    Snapshot existing = readStrict();
    byte[] payload = codec.encode(evidence);
    String payloadHash = hash(payload);
    // Linear scan by semantic identity: the same identity with a byte-identical canonical encoding
    // is ALREADY_COMMITTED, any other encoding is CONFLICT, and both return sequence 0 with the
    // unchanged chain head and write nothing.
    for (Evidence old : existing.evidence()) {
      if (old.semanticIdentity().equals(evidence.semanticIdentity())) {
        boolean same = Arrays.equals(codec.encode(old), payload);
        return result(
            same ? AppendStatus.ALREADY_COMMITTED : AppendStatus.CONFLICT,
            evidence,
            0L,
            existing.chainHead(),
            same
                ? "exact evidence already committed"
                : "semantic identity already bound to different payload");
      }
    }
    // With two records already committed, nextSequence is 3 and chainHead is the second record's
    // hash, so the new record hash covers the text "3|<head>|<identity>|<payloadHash>".
    long sequence = existing.nextSequence();
    String recordHash =
        recordHash(sequence, existing.chainHead(), evidence.semanticIdentity(), payloadHash);
    byte[] line =
        line(
            sequence,
            existing.chainHead(),
            recordHash,
            evidence.semanticIdentity(),
            payloadHash,
            payload);
    // The parent is checked before any directory is created, so a path without one returns BLOCKED
    // and leaves the filesystem untouched.
    Path parent = path.getParent();
    if (parent == null) {
      return result(AppendStatus.BLOCKED, evidence, 0L, existing.chainHead(), "log has no parent");
    }
    Files.createDirectories(parent);
    // APPEND places the line at the current end of the file, and CREATE lets the first append
    // start a new log.
    try (FileChannel channel =
        FileChannel.open(
            path,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.APPEND)) {
      ByteBuffer source = ByteBuffer.wrap(line);
      // A single write may consume only part of the buffer, so it repeats until the whole line is
      // out.
      while (source.hasRemaining()) {
        channel.write(source);
      }
      // force(true) flushes both content and file metadata before COMMITTED is returned.
      channel.force(true);
    }
    // Forcing the parent directory makes the directory entry of a newly created log file durable
    // as well.
    forceDirectory(parent);
    return result(
        AppendStatus.COMMITTED, evidence, sequence, recordHash, "evidence durably appended");
  }

  /**
   * An absent file yields an empty snapshot with next sequence 1 and the genesis head; an existing
   * empty file gives the same result because the loop meets no newline.
   */
  public synchronized Snapshot readStrict() throws IOException {
    if (!Files.exists(path)) {
      return new Snapshot(List.of(), 1L, GENESIS_HASH);
    }
    byte[] bytes = Files.readAllBytes(path);
    // A last byte other than a newline means the final line may be only partly written, and the
    // whole log is rejected rather than trimmed.
    if (bytes.length > 0 && bytes[bytes.length - 1] != '\n') {
      throw new CorruptEvidenceLogException("truncated evidence log tail");
    }
    List<Evidence> records = new ArrayList<>();
    Set<String> semantic = new HashSet<>();
    long expected = 1L;
    String previous = GENESIS_HASH;
    int start = 0;
    try {
      // Scans byte by byte, treating each newline as the end of the line that began at start;
      // start then moves just past it.
      for (int offset = 0; offset < bytes.length; offset++) {
        if (bytes[offset] != '\n') {
          continue;
        }
        int length = offset - start;
        // A zero length comes from two adjacent newlines or a leading newline, and is rejected
        // like an oversized line.
        if (length <= 0 || length > MAX_LINE_BYTES) {
          throw new CorruptEvidenceLogException("invalid evidence line length");
        }
        JsonObject o =
            JsonParser.parseString(new String(bytes, start, length, StandardCharsets.UTF_8))
                .getAsJsonObject();
        // The sequence must equal the running counter, which starts at 1 and rises by one per
        // accepted line, so gaps, repeats and reordering all fail.
        if (integer(o, "schemaVersion") != LOG_SCHEMA_VERSION || number(o, "sequence") != expected) {
          throw new CorruptEvidenceLogException("schema or sequence drift");
        }
        String prior = text(o, "previousHash");
        String record = text(o, "recordHash");
        String id = text(o, "semanticIdentity");
        String payloadHash = text(o, "payloadHash");
        // Malformed Base64, missing fields or wrong JSON types raise runtime exceptions that the
        // catch below turns into CorruptEvidenceLogException.
        byte[] payload = Base64.getDecoder().decode(text(o, "payloadBase64"));
        // Each line must link to the hash of the line before it, its payload must hash to the
        // stored payload hash, and its record hash must match one recomputed from the expected
        // sequence.
        if (!prior.equals(previous)
            || !payloadHash.equals(hash(payload))
            || !record.equals(recordHash(expected, prior, id, payloadHash))) {
          throw new CorruptEvidenceLogException("checksum or hash-chain mismatch");
        }
        Evidence evidence = codec.decode(payload);
        // The decoded payload must name the same identity as the line, and semantic.add returns
        // false for an identity already seen, so a duplicate anywhere in the log fails the whole
        // read.
        if (!id.equals(evidence.semanticIdentity()) || !semantic.add(id)) {
          throw new CorruptEvidenceLogException("duplicate or malformed semantic identity");
        }
        records.add(evidence);
        previous = record;
        expected++;
        start = offset + 1;
      }
      // expected is already one past the last accepted sequence, so it is the next sequence as is.
      return new Snapshot(records, expected, previous);
    } catch (CorruptEvidenceLogException error) {
      throw error;
    } catch (RuntimeException error) {
      throw new CorruptEvidenceLogException("malformed evidence log", error);
    }
  }

  /**
   * Builds the line append writes; its property names must stay in step with the ones readStrict
   * reads.
   */
  private static byte[] line(
      long sequence,
      String previous,
      String record,
      String semanticIdentity,
      String payloadHash,
      byte[] payload) {
    JsonObject o = new JsonObject();
    o.addProperty("schemaVersion", LOG_SCHEMA_VERSION);
    o.addProperty("sequence", sequence);
    o.addProperty("previousHash", previous);
    o.addProperty("recordHash", record);
    o.addProperty("semanticIdentity", semanticIdentity);
    o.addProperty("payloadHash", payloadHash);
    o.addProperty("payloadBase64", Base64.getEncoder().encodeToString(payload));
    // The trailing newline ends the record; readStrict relies on it both to split lines and to
    // detect a torn tail.
    return (o + "\n").getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Joins the fields with '|' before hashing; the first record, for example, hashes "1|<genesis
   * head>|<identity>|<payloadHash>".
   */
  private static String recordHash(
      long sequence, String previous, String semanticIdentity, String payloadHash) {
    return "sha256:"
        + ContractValues.sha256(
            sequence + "|" + previous + "|" + semanticIdentity + "|" + payloadHash);
  }

  /**
   * Hashes the Base64 text of the bytes rather than the raw bytes, so stored payload hashes only
   * compare equal to values computed the same way.
   */
  private static String hash(byte[] bytes) {
    return "sha256:"
        + ContractValues.sha256(
            new String(Base64.getEncoder().encode(bytes), StandardCharsets.US_ASCII));
  }

  private static void forceDirectory(Path parent) throws IOException {
    try (FileChannel channel = FileChannel.open(parent, StandardOpenOption.READ)) {
      channel.force(true);
    } catch (UnsupportedOperationException | AccessDeniedException ignored) {
      // Some filesystems reject forcing a directory; the appended data was already forced.
    }
  }

  private static String text(JsonObject o, String k) {
    require(o, k);
    return o.get(k).getAsString();
  }

  private static int integer(JsonObject o, String k) {
    require(o, k);
    return o.get(k).getAsInt();
  }

  private static long number(JsonObject o, String k) {
    require(o, k);
    return o.get(k).getAsLong();
  }

  /**
   * Absent keys and JSON nulls both fail as IllegalArgumentException, which readStrict reports as
   * a malformed log.
   */
  private static void require(JsonObject o, String k) {
    if (!o.has(k) || o.get(k).isJsonNull()) {
      throw new IllegalArgumentException("missing " + k);
    }
  }

  /**
   * Every result built here has all four write flags false.
   */
  private static AppendResult result(
      AppendStatus status, Evidence evidence, long sequence, String head, String detail) {
    return new AppendResult(
        status, evidence, sequence, head, detail, false, false, false, false);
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
      HistoricalBurdenObservation observation,
      String freshnessIdentity,
      String comparabilityIdentity) {
    /**
     * Rejects any schema other than EVIDENCE_SCHEMA_VERSION and a null observation, turns null
     * optional identities into empty strings, and requires the given record identity to equal the
     * one derived from the observation and both optional identities, so a hand-built record cannot
     * disagree with create.
     */
    public Evidence {
      if (schemaVersion != EVIDENCE_SCHEMA_VERSION || observation == null) {
        throw new IllegalArgumentException("supported complete observation required");
      }
      semanticIdentity = required(semanticIdentity);
      recordIdentity = required(recordIdentity);
      freshnessIdentity = optionalIdentity(freshnessIdentity);
      comparabilityIdentity = optionalIdentity(comparabilityIdentity);
      if (!semanticIdentity.equals(observation.observationIdentity())) {
        throw new IllegalArgumentException("semantic identity must be exact observation identity");
      }
      String expected = identity(observation, freshnessIdentity, comparabilityIdentity);
      if (!recordIdentity.equals(expected)) {
        throw new IllegalArgumentException("record identity mismatch");
      }
    }

    /**
     * Derives both identities from the observation so they match what the constructor recomputes;
     * a null observation fails here with a NullPointerException rather than the constructor's
     * IllegalArgumentException.
     */
    public static Evidence create(
        HistoricalBurdenObservation observation,
        String freshnessIdentity,
        String comparabilityIdentity) {
      String f = optionalIdentity(freshnessIdentity);
      String c = optionalIdentity(comparabilityIdentity);
      return new Evidence(
          EVIDENCE_SCHEMA_VERSION,
          observation.observationIdentity(),
          identity(observation, f, c),
          observation,
          f,
          c);
    }

    /**
     * Hashes the canonical text of the schema version, observation identity and both optional
     * identities; changing any of them changes the record identity.
     */
    private static String identity(
        HistoricalBurdenObservation o, String freshness, String comparability) {
      StringBuilder b = new StringBuilder();
      ContractValues.appendCanonical(b, "schema", Integer.toString(EVIDENCE_SCHEMA_VERSION));
      ContractValues.appendCanonical(b, "observation", o.observationIdentity());
      ContractValues.appendCanonical(b, "freshness", freshness);
      ContractValues.appendCanonical(b, "comparability", comparability);
      return "sha256:" + ContractValues.sha256(b.toString());
    }

    private static String required(String value) {
      return ContractValues.requireText(value, "evidence identity");
    }

    /**
     * Null becomes empty, whitespace-only text is rejected, and any other text is kept exactly as
     * given.
     */
    private static String optionalIdentity(String value) {
      value = value == null ? "" : value;
      if (!value.isEmpty() && value.isBlank()) {
        throw new IllegalArgumentException("blank decision identity");
      }
      return value;
    }
  }

  public record Snapshot(List<Evidence> evidence, long nextSequence, String chainHead) {
    public Snapshot {
      // List.copyOf makes an unmodifiable copy and rejects null elements, so later changes to the
      // source list never reach the snapshot.
      evidence = List.copyOf(evidence);
    }
  }

  public record AppendResult(
      AppendStatus status,
      Evidence evidence,
      long sequence,
      String chainHead,
      String detail,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean executionWrite,
      boolean admissionWrite) {}

  /**
   * Extends IOException so it passes through the throws clauses of append and readStrict; its
   * constructors are package-private, so only code in this package creates it.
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
