/*
 * Streams a newline-delimited JSON causal ledger and checks each line's envelope against its
 * decoded record. Records go to an optional consumer, and the scan returns a fingerprint: the
 * SHA-256 of the bytes read, their length and the record count. The file is stamped with size,
 * modification time and file key before and after the scan, and any difference fails it. The last
 * fingerprint is kept per path and stamp, and scans without a consumer reuse it while the stamp is
 * unchanged.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Streaming causal-ledger fingerprinter. Reads the ledger up to the size captured before the
 * scan, validates every line, and rejects the scan if the file changed while it was read.
 */
final class CandidateKnowledgeLedgerReader {
  private static final int LEDGER_SCHEMA_VERSION = 1;
  /**
   * That is 2,097,152 bytes, newline excluded. Because the size is checked before each write, a
   * line may hold exactly this many bytes, and the next non-newline byte throws.
   */
  private static final int MAX_LINE_BYTES = 2 * 1024 * 1024;

  private final CausalLearningRecordCodec codec = new CausalLearningRecordCodec();
  private Path cachedPath;
  private SourceStamp cachedStamp;
  private Fingerprint cachedFingerprint;

  record Fingerprint(String sha256, long byteLength, long recordCount) {}

  /** Cheap identity for the ledger file; any observable change defeats the cache. */
  private record SourceStamp(
      boolean present, long size, FileTime modified, String fileKey) {}

  static final class LedgerChangedException extends IOException {
    LedgerChangedException() { super("causal ledger changed during knowledge scan"); }
  }

  Fingerprint scan(Path ledger, Consumer<CausalLearningRecord> consumer) throws IOException {
    if (ledger == null || ledger.getFileName() == null) {
      throw new IllegalArgumentException("ledger path must name a file");
    }
    // A null consumer is replaced by a no-op, but cache eligibility below still tests the original
    // argument.
    Consumer<CausalLearningRecord> sink = consumer == null ? ignored -> {} : consumer;
    // Normalizing to an absolute path lets different spellings of the same file share the cache
    // entry.
    var path = ledger.toAbsolutePath().normalize();
    var before = stamp(path);
    // Only scans without a consumer may be answered from the cache.
    if (consumer == null && path.equals(cachedPath) && before.equals(cachedStamp)
        && cachedFingerprint != null) {
      return cachedFingerprint;
    }
    // A missing file yields the hash of zero bytes with length 0 and 0 records, and that result is
    // cached like any other.
    if (!before.present()) {
      var fingerprint = new Fingerprint(hash(new byte[0]), 0, 0);
      cache(path, before, fingerprint);
      return fingerprint;
    }
    // Reading stops at the size captured in the stamp, so bytes appended during the scan are never
    // consumed; the later stamp comparison reports the growth instead.
    long expectedLength = before.size();
    var digest = sha256();
    var line = new ByteArrayOutputStream(1024);
    Set<String> experimentIds = new HashSet<>();
    long bytes = 0;
    long records = 0;
    try (var channel = FileChannel.open(path, StandardOpenOption.READ)) {
      var buffer = ByteBuffer.allocate(16 * 1024);
      while (bytes < expectedLength) {
        buffer.clear();
        // The limit never exceeds the captured bytes still to read. With 20,000 left, one read is
        // capped at 16,384 and the next at 3,616. The int cast cannot overflow because the min is
        // at most 16,384.
        buffer.limit((int) Math.min(buffer.capacity(), expectedLength - bytes));
        int read = channel.read(buffer);
        // A file truncated during the scan returns end of stream before the captured boundary.
        if (read < 0) throw new IOException("ledger ended before captured boundary");
        if (read == 0) continue;
        bytes += read;
        buffer.flip();
        byte[] chunk = new byte[read];
        buffer.get(chunk);
        // Newlines are included in the digest, so the fingerprint is the SHA-256 of exactly the
        // first expectedLength bytes of the file.
        digest.update(chunk);
        for (byte value : chunk) {
          if (value == '\n') {
            // A leading newline or two consecutive newlines form an empty line and fail the scan.
            if (line.size() == 0) throw new IOException("empty ledger line");
            var record = decodeLine(line.toByteArray());
            // Records before a failing line have already reached the consumer, so when scan
            // throws, the consumer may have seen part of the ledger.
            if (!experimentIds.add(record.experimentId().value())) {
              throw new IOException("duplicate ExperimentId in causal ledger");
            }
            sink.accept(record);
            records++;
            line.reset();
          } else {
            if (line.size() >= MAX_LINE_BYTES) throw new IOException("causal ledger line bound exceeded");
            line.write(value);
          }
        }
      }
    }
    // The captured content must end in a newline; trailing bytes without one fail the scan.
    if (line.size() != 0) throw new IOException("unterminated causal ledger line");
    var after = stamp(path);
    // Because the stamp includes modification time and file key, a rewrite that keeps the same
    // size is still detected when either of those changes.
    if (!after.equals(before)) throw new LedgerChangedException();
    var fingerprint = new Fingerprint("sha256:" + hex(digest.digest()), expectedLength, records);
    cache(path, after, fingerprint);
    return fingerprint;
  }

  /** Remembers the fingerprint computed for the given path and stamp. */
  private void cache(Path path, SourceStamp stamp, Fingerprint fingerprint) {
    cachedPath = path;
    cachedStamp = stamp;
    cachedFingerprint = fingerprint;
  }

  private static SourceStamp stamp(Path ledger) throws IOException {
    if (!Files.exists(ledger)) return new SourceStamp(false, 0L, FileTime.fromMillis(0L), "");
    var attributes = Files.readAttributes(ledger, BasicFileAttributes.class);
    var key = attributes.fileKey();
    return new SourceStamp(true, attributes.size(), attributes.lastModifiedTime(),
        key == null ? "" : key.toString());
  }

  /**
   * Any RuntimeException from parsing, Base64 or the record codec becomes an IOException, so scan
   * fails with a single exception type.
   */
  private CausalLearningRecord decodeLine(byte[] raw) throws IOException {
    try {
      var root = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
      if (requiredInt(root, "schemaVersion") != LEDGER_SCHEMA_VERSION) {
        throw new IllegalArgumentException("unknown ledger schema");
      }
      var experimentId = requiredString(root, "experimentId");
      var recordHash = requiredString(root, "recordHash");
      if (!recordHash.matches("sha256:[0-9a-f]{64}")) throw new IllegalArgumentException("invalid hash");
      var canonical = Base64.getDecoder().decode(requiredString(root, "canonicalRecordBase64"));
      var record = codec.decode(canonical);
      // The envelope must agree with the decoded record: same schema version and experiment id, a
      // recordHash equal to the codec's hash of the record, and a present, non-negative commit
      // time.
      if (requiredInt(root, "recordSchemaVersion") != record.schemaVersion()
          || !root.has("committedAtEpochMs") || root.get("committedAtEpochMs").getAsLong() < 0
          || !experimentId.equals(record.experimentId().value())
          || !recordHash.equals(codec.recordHash(record))) {
        throw new IllegalArgumentException("ledger envelope mismatch");
      }
      return record;
    } catch (RuntimeException exception) {
      throw new IOException("invalid causal ledger line", exception);
    }
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static String hash(byte[] bytes) { return "sha256:" + hex(sha256().digest(bytes)); }

  private static String hex(byte[] bytes) {
    var builder = new StringBuilder(bytes.length * 2);
    for (var value : bytes) builder.append("%02x".formatted(value & 0xff));
    return builder.toString();
  }

  private static String requiredString(JsonObject root, String field) {
    if (!root.has(field) || root.get(field).isJsonNull()) {
      throw new IllegalArgumentException("missing " + field);
    }
    return root.get(field).getAsString();
  }

  private static int requiredInt(JsonObject root, String field) {
    if (!root.has(field) || root.get(field).isJsonNull()) {
      throw new IllegalArgumentException("missing " + field);
    }
    return root.get(field).getAsInt();
  }
}
