/*
 * Collects diagnostic sources under an allowed root into bounded, redacted byte payloads. Each is
 * wrapped in a Result that records status, original size, SHA-256, truncation and whether the
 * source changed while it was read. Each collector first validates the path and fingerprints the
 * source, using file attributes and a hash, or segmented-store metrics and a logical hash. Where
 * it builds a payload, it then runs the afterPayloadRead hook, fingerprints again and compares.
 * JSON documents are read whole; JSONL files and selected log lines keep a sliding tail bounded by
 * line count and redacted bytes. Errors come back as FAILED results instead of exceptions.
 */
package org.evrivel.diagnostics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

final class DiagnosticSourceCollector {
  /**
   * Lines whose UTF-8 encoding exceeds 2,097,152 bytes are never parsed or redacted; a fixed
   * TRUNCATED_OVERSIZE_LINE marker takes their place in the tail.
   */
  private static final int MAX_INPUT_LINE_BYTES = 2 * 1024 * 1024;
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  private final DiagnosticRedactor redactor;
  /**
   * Runs after the payload is built and before the second fingerprint, so anything it changes in
   * the source is reported as a change during capture; a null hook becomes a no-op.
   */
  private final Runnable afterPayloadRead;

  DiagnosticSourceCollector(DiagnosticRedactor redactor) {
    this(redactor, () -> {});
  }

  DiagnosticSourceCollector(DiagnosticRedactor redactor, Runnable afterPayloadRead) {
    this.redactor = redactor;
    this.afterPayloadRead = afterPayloadRead == null ? () -> {} : afterPayloadRead;
  }

  Result collectJson(
      Path allowedRoot, Path source, long maxBytes, String entry, String role, boolean required) {
    try {
      Path path = validate(allowedRoot, source);
      // Combined with the symlink check in validate, a link or directory never passes here and
      // yields a MISSING result.
      if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
        return Result.missing(entry, role, required, "source missing");

      BasicFileAttributes beforeAttributes = attributes(path);
      // Fingerprinting before the read is what lets the later comparison catch writes that happen
      // during capture.
      String beforeHash = sha256(path);
      // An oversize file gets no payload but is still hashed twice, so a file growing past the
      // limit reports both TRUNCATED and changed; e.g. maxBytes 1000 with a 1500-byte file gives
      // selection METADATA_ONLY.
      if (beforeAttributes.size() > maxBytes) {
        BasicFileAttributes afterAttributes = attributes(path);
        String afterHash = sha256(path);
        boolean changed =
            changed(beforeAttributes, afterAttributes) || !beforeHash.equals(afterHash);
        return new Result(
            entry,
            role,
            required,
            null,
            "TRUNCATED",
            beforeAttributes.size(),
            beforeHash,
            true,
            true,
            changed,
            "METADATA_ONLY",
            java.util.List.of("source exceeds JSON byte limit: " + entry));
      }
      byte[] rawPayload = Files.readAllBytes(path);
      // Invalid JSON throws here and ends in the catch below as a FAILED result.
      JsonElement parsed =
          JsonParser.parseString(new String(rawPayload, java.nio.charset.StandardCharsets.UTF_8));
      // Decoding comes before redaction so the redactor also sees the content hidden inside Base64
      // canonical fields.
      JsonElement decodedView = decodeCanonicalPayload(parsed);
      // The payload is the re-serialized redacted tree plus the platform line separator, not the
      // raw bytes; originalBytes and originalSha256 still describe the raw file.
      byte[] payload =
          (GSON.toJson(redactor.redact(decodedView)) + System.lineSeparator())
              .getBytes(java.nio.charset.StandardCharsets.UTF_8);
      afterPayloadRead.run();
      BasicFileAttributes after = attributes(path);
      String afterHash = sha256(path);
      // The hash comparison catches rewrites that keep the same size, timestamp and file key; a
      // changed source still returns its payload, with a warning.
      boolean changed = changed(beforeAttributes, after) || !beforeHash.equals(afterHash);
      return new Result(
          entry,
          role,
          required,
          payload,
          changed ? "CHANGED_DURING_CAPTURE" : "READY",
          beforeAttributes.size(),
          beforeHash,
          true,
          false,
          changed,
          "FULL",
          changed ? java.util.List.of("source changed during capture: " + entry) : java.util.List.of());
    } catch (Throwable non_fatal) {
      // Errors from validation, reading, parsing, hashing or redaction all end here; the warning
      // names only the exception class, not its message.
      return Result.failed(entry, role, required, non_fatal);
    }
  }

  Result collectJsonl(
      Path allowedRoot,
      Path source,
      int maxLines,
      long maxRedactedBytes,
      String entry,
      String role,
      boolean required) {
    // Accept-all selector with JSON handling on: every line is redacted as JSON, or as text if it
    // fails to parse.
    return collectLines(
        allowedRoot,
        source,
        maxLines,
        maxRedactedBytes,
        entry,
        role,
        required,
        line -> true,
        true);
  }

  Result collectAdaptiveJsonl(
      Path allowedRoot,
      Path source,
      int maxLines,
      long maxRedactedBytes,
      String entry,
      String role,
      boolean required) {
    try {
      // Reads through AdaptiveSegmentedJsonlStore's logical stream instead of the file bytes;
      // change detection uses the store's stateIdentity and a hash of that logical stream.
      Path path = validate(allowedRoot, source);
      if (!org.evrivel.experiment.AdaptiveSegmentedJsonlStore.exists(path))
        return Result.missing(entry, role, required, "source missing");
      org.evrivel.experiment.AdaptiveSegmentedJsonlStore.Metrics before =
          org.evrivel.experiment.AdaptiveSegmentedJsonlStore.metrics(path);
      String beforeHash = sha256Logical(path);
      java.util.ArrayDeque<byte[]> retained = new java.util.ArrayDeque<>();
      long retainedBytes = 0L;
      long nonEmpty = 0L;
      long dropped = 0L;
      java.util.List<String> warnings = new java.util.ArrayList<>();
      try (java.io.BufferedReader reader =
          new java.io.BufferedReader(
              new java.io.InputStreamReader(
                  org.evrivel.experiment.AdaptiveSegmentedJsonlStore
                      .openInputStream(path),
                  java.nio.charset.StandardCharsets.UTF_8),
              64 * 1024)) {
        String logicalLine;
        while ((logicalLine = reader.readLine()) != null) {
          // Counts every line read, empty ones included, and is reported as matched in the
          // truncation warning.
          nonEmpty++;
          byte[] redacted =
              logicalLine.getBytes(java.nio.charset.StandardCharsets.UTF_8).length
                      > MAX_INPUT_LINE_BYTES
                  ? "{\"status\":\"TRUNCATED_OVERSIZE_LINE\"}\n"
                      .getBytes(java.nio.charset.StandardCharsets.UTF_8)
                  : redactJsonLine(logicalLine, entry, warnings);
          // Same size test as above, repeated only to record the warning.
          if (logicalLine.getBytes(java.nio.charset.StandardCharsets.UTF_8).length
              > MAX_INPUT_LINE_BYTES)
            warnings.add("oversize line omitted from " + entry);
          retained.addLast(redacted);
          retainedBytes += redacted.length;
          // Evicts oldest lines until both limits hold; e.g. maxLines 3, cap 25 bytes and 10-byte
          // lines: the third line brings the total to 30, so the first is dropped, leaving 2 lines
          // and 20 bytes. A single line larger than the cap evicts itself, leaving an empty tail.
          while (retained.size() > maxLines || retainedBytes > maxRedactedBytes) {
            retainedBytes -= retained.removeFirst().length;
            dropped++;
          }
        }
      }
      byte[] logical = join(retained, retainedBytes);
      afterPayloadRead.run();
      org.evrivel.experiment.AdaptiveSegmentedJsonlStore.Metrics afterMetrics =
          org.evrivel.experiment.AdaptiveSegmentedJsonlStore.metrics(path);
      String afterHash = sha256Logical(path);
      boolean changed =
          !before.stateIdentity().equals(afterMetrics.stateIdentity())
              || !beforeHash.equals(afterHash);
      // Also marked truncated when nothing was dropped but the store's uncompressed size exceeds
      // the redacted-byte cap, since redaction can shrink lines enough for all to fit.
      boolean truncated = dropped > 0L || before.equivalentUncompressedBytes() > maxRedactedBytes;
      if (truncated)
        warnings.add(
            "bounded logical tail selected for "
                + entry
                + " (included="
                + retained.size()
                + ", matched="
                + nonEmpty
                + ")");
      if (changed) warnings.add("segmented source changed during capture: " + entry);
      return new Result(
          entry,
          role,
          required,
          logical,
          changed ? "CHANGED_DURING_CAPTURE" : "READY",
          before.equivalentUncompressedBytes(),
          beforeHash,
          true,
          truncated,
          changed,
          truncated ? "LOGICAL_TAIL" : "LOGICAL_FULL",
          warnings);
    } catch (Throwable non_fatal) {
      return Result.failed(entry, role, required, non_fatal);
    }
  }

  Result collectAoLog(
      Path allowedRoot, Path source, int maxLines, long maxRedactedBytes, String entry, String role) {
    // Never required; keeps only lines containing "[AO2" (case-sensitive) or
    // "adaptive_optimization" in any case, and sanitizes them as plain text.
    return collectLines(
        allowedRoot,
        source,
        maxLines,
        maxRedactedBytes,
        entry,
        role,
        false,
        line -> line.contains("[AO2") || line.toLowerCase(java.util.Locale.ROOT).contains("adaptive_optimization"),
        false);
  }

  private Result collectLines(
      Path allowedRoot,
      Path source,
      int maxLines,
      long maxRedactedBytes,
      String entry,
      String role,
      boolean required,
      java.util.function.Predicate<String> selector,
      boolean jsonl) {
    try {
      Path path = validate(allowedRoot, source);
      if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
        return Result.missing(entry, role, required, "source missing");
      BasicFileAttributes before = attributes(path);
      String beforeHash = sha256(path);
      java.util.ArrayDeque<byte[]> retained = new java.util.ArrayDeque<>();
      long retainedBytes = 0L;
      long matches = 0L;
      long dropped = 0L;
      java.util.List<String> warnings = new java.util.ArrayList<>();
      try (java.io.BufferedReader reader = Files.newBufferedReader(path, java.nio.charset.StandardCharsets.UTF_8)) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Unselected lines are skipped before counting, so maxLines and matches apply only to
          // lines the selector accepts.
          if (!selector.test(line)) continue;
          matches++;
          byte[] redactedLine;
          if (line.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > MAX_INPUT_LINE_BYTES) {
            redactedLine = "{\"status\":\"TRUNCATED_OVERSIZE_LINE\"}\n"
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
            warnings.add("oversize line omitted from " + entry);
          } else if (jsonl) {
            redactedLine = redactJsonLine(line, entry, warnings);
          } else {
            // Text lines go through sanitizeText and get the platform line separator, matching the
            // framing of redacted JSON lines.
            redactedLine = (redactor.sanitizeText(line) + System.lineSeparator()).getBytes(java.nio.charset.StandardCharsets.UTF_8);
          }
          retained.addLast(redactedLine);
          retainedBytes += redactedLine.length;
          while (retained.size() > maxLines || retainedBytes > maxRedactedBytes) {
            retainedBytes -= retained.removeFirst().length;
            dropped++;
          }
        }
      }
      // Tail lines are joined oldest first, preserving file order.
      byte[] payload = join(retained, retainedBytes);
      afterPayloadRead.run();
      BasicFileAttributes afterAttributes = attributes(path);
      String afterHash = sha256(path);
      boolean changed = changed(before, afterAttributes) || !beforeHash.equals(afterHash);
      // Compares the raw file size against the redacted cap; e.g. a 5000-byte file with a
      // 4000-byte cap gives TAIL even if every matching line was kept.
      boolean truncated = dropped > 0L || before.size() > maxRedactedBytes;
      if (truncated) warnings.add("bounded tail selected for " + entry + " (included=" + retained.size() + ", matched=" + matches + ")");
      if (changed) warnings.add("source changed during capture: " + entry);
      return new Result(
          entry,
          role,
          required,
          payload,
          changed ? "CHANGED_DURING_CAPTURE" : "READY",
          before.size(),
          beforeHash,
          true,
          truncated,
          changed,
          truncated ? "TAIL" : "FULL",
          warnings);
    } catch (Throwable non_fatal) {
      return Result.failed(entry, role, required, non_fatal);
    }
  }

  /**
   * Falls back to text sanitizing on any runtime error from parsing, decoding or redaction, so one
   * bad line adds a warning instead of failing the whole collection.
   */
  private byte[] redactJsonLine(String line, String entry, java.util.List<String> warnings) {
    try {
      JsonElement parsedLine = JsonParser.parseString(line);
      JsonElement decodedLine = decodeCanonicalPayload(parsedLine);
      return (GSON.toJson(redactor.redact(decodedLine)) + System.lineSeparator())
          .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    } catch (RuntimeException malformed) {
      warnings.add("malformed JSONL line sanitized as text in " + entry);
      return (redactor.sanitizeText(line) + System.lineSeparator())
          .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
  }

  /**
   * Non-objects pass through untouched; objects are deep-copied so the caller's parsed tree is
   * never altered, and only the three top-level canonical fields are decoded.
   */
  private JsonElement decodeCanonicalPayload(JsonElement element) {
    if (!element.isJsonObject()) return element;
    JsonObject original = element.getAsJsonObject();
    JsonObject copy = original.deepCopy();
    decodeField(copy, "canonicalRecordBase64", "canonicalRecordRedacted");
    decodeField(copy, "canonicalEventBase64", "canonicalEventRedacted");
    decodeField(copy, "canonicalPayloadBase64", "canonicalPayloadRedacted");
    return copy;
  }

  /**
   * Once present and non-null, the encoded field is always removed; success adds the parsed JSON
   * under the decoded name, and either way a Status field records DECODED_REDACTED_VIEW or
   * INVALID_OR_UNKNOWN.
   */
  private void decodeField(JsonObject object, String encodedField, String decodedField) {
    if (!object.has(encodedField) || object.get(encodedField).isJsonNull()) return;
    String encoded = object.remove(encodedField).getAsString();
    try {
      byte[] decoded = java.util.Base64.getDecoder().decode(encoded);
      object.add(
          decodedField,
          JsonParser.parseString(
              new String(decoded, java.nio.charset.StandardCharsets.UTF_8)));
      object.addProperty(encodedField + "Status", "DECODED_REDACTED_VIEW");
    } catch (RuntimeException malformed) {
      // Covers both Base64 that fails to decode and decoded text that is not JSON; in both cases
      // only the status remains.
      object.addProperty(encodedField + "Status", "INVALID_OR_UNKNOWN");
    }
  }

  /**
   * Both paths are made absolute and normalized before a per-element prefix check; e.g. root /data
   * rejects /data/../etc/x, which normalizes to /etc/x, and also rejects /data2/x, because element
   * "data2" differs from "data".
   */
  private static Path validate(Path allowedRoot, Path source) throws IOException {
    if (allowedRoot == null || source == null) throw new IOException("source/root required");
    Path root = allowedRoot.toAbsolutePath().normalize();
    Path candidate = source.toAbsolutePath().normalize();
    if (!candidate.startsWith(root))
      throw new IOException("source escapes allowlisted root");
    // Only the final path element is tested for being a symbolic link.
    if (Files.isSymbolicLink(candidate)) throw new IOException("symbolic-link source rejected");
    return candidate;
  }

  private static BasicFileAttributes attributes(Path path) throws IOException {
    // NOFOLLOW_LINKS makes size, timestamp and file key describe the path itself rather than any
    // link target.
    return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
  }

  private static boolean changed(BasicFileAttributes before, BasicFileAttributes after) {
    // The fileKey comparison detects a file replaced by another at the same path; Objects.equals
    // handles platforms where fileKey is null.
    return before.size() != after.size()
        || !before.lastModifiedTime().equals(after.lastModifiedTime())
        || !java.util.Objects.equals(before.fileKey(), after.fileKey());
  }

  private static byte[] join(java.util.ArrayDeque<byte[]> retained, long retainedBytes) throws IOException {
    // retainedBytes must equal the summed lengths of the retained arrays, or the copy below would
    // overrun or leave trailing zero bytes.
    if (retainedBytes > Integer.MAX_VALUE) throw new IOException("bounded payload exceeds array limit");
    byte[] output = new byte[(int) retainedBytes];
    int offset = 0;
    for (byte[] line : retained) {
      System.arraycopy(line, 0, output, offset, line.length);
      offset += line.length;
    }
    return output;
  }

  /**
   * Hashes the store's logical byte stream so the result compares equal across reads of unchanged
   * data.
   */
  private static String sha256Logical(Path path) throws IOException {
    try {
      java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
      try (java.io.InputStream raw =
          org.evrivel.experiment.AdaptiveSegmentedJsonlStore.openInputStream(path);
          java.security.DigestInputStream input = new java.security.DigestInputStream(raw, digest)) {
        byte[] buffer = new byte[64 * 1024];
        while (input.read(buffer) >= 0) {
          // Streaming digest update only; no payload is retained.
        }
      }
      return "sha256:" + hex(digest.digest());
    } catch (java.security.NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Streams the file in 64 KiB chunks through the digest, so memory use stays fixed regardless of
   * file size.
   */
  static String sha256(Path path) throws IOException {
    try {
      java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
      try (java.io.InputStream raw = Files.newInputStream(path);
          java.security.DigestInputStream input = new java.security.DigestInputStream(raw, digest)) {
        byte[] buffer = new byte[64 * 1024];
        while (input.read(buffer) >= 0) {
          // Streaming digest update only; no payload is retained.
        }
      }
      return "sha256:" + hex(digest.digest());
    } catch (java.security.NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Uses the same "sha256:" prefix and lowercase hex as the stream variants, so all three produce
   * directly comparable strings.
   */
  static String sha256(byte[] bytes) {
    try {
      return "sha256:"
          + hex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (java.security.NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder output = new StringBuilder(bytes.length * 2);
    // Masking with 0xff gives 0..255, printed as two lowercase hex digits; a 32-byte digest
    // becomes 64 characters.
    for (byte value : bytes) output.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
    return output.toString();
  }

  /**
   * originalBytes and originalSha256 describe the source before redaction; sourceStatus and
   * selection are plain strings such as READY, TAIL or NONE.
   */
  record Result(
      String entryName,
      String role,
      boolean required,
      byte[] payload,
      String sourceStatus,
      long originalBytes,
      String originalSha256,
      boolean redacted,
      boolean truncated,
      boolean changedDuringCapture,
      String selection,
      java.util.List<String> warnings) {
    Result {
      // Copies on the way in so later changes to the caller's array cannot alter the stored
      // payload.
      payload = payload == null ? null : payload.clone();
      // List.copyOf throws on a null list or null element, so callers must pass a non-null
      // warnings list with no null entries.
      warnings = java.util.List.copyOf(warnings);
    }

    public byte[] payload() {
      // Returns a fresh copy each call; callers may modify it without affecting the record.
      return payload == null ? null : payload.clone();
    }

    boolean available() {
      // False for MISSING, FAILED and metadata-only TRUNCATED results, which carry no payload.
      return payload != null;
    }

    static Result missing(String entry, String role, boolean required, String status) {
      // A missing source reports size 0, hash UNKNOWN and not redacted, since nothing was read.
      return new Result(
          entry,
          role,
          required,
          null,
          "MISSING",
          0L,
          "UNKNOWN",
          false,
          false,
          false,
          "NONE",
          java.util.List.of(status + ": " + entry));
    }

    static Result failed(String entry, String role, boolean required, Throwable failure) {
      // Shares the shape of a missing result, but the warning names the failure's exception class.
      return new Result(
          entry,
          role,
          required,
          null,
          "FAILED",
          0L,
          "UNKNOWN",
          false,
          false,
          false,
          "NONE",
          java.util.List.of("could not collect " + entry + ": " + failure.getClass().getSimpleName()));
    }
  }
}
