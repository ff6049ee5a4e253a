/*
 * Turns a candidate knowledge snapshot into a self-checking JSON file and reads it back. create
 * derives the metadata from a snapshot and a ledger fingerprint, hashing the Gson bytes of the
 * snapshot. encode rechecks that metadata and hash, then writes an envelope that holds the payload
 * as Base64. decode reverses this and reports each rejection as an InvalidViewException with a
 * reason. The payload hash and the ledger hash both take the form "sha256:" followed by 64
 * lowercase hex digits.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * File codec for the versioned candidate knowledge view.
 */
final class CandidateKnowledgeFileCodec {
  static final int SCHEMA_VERSION = 1;
  static final String ALGORITHM_VERSION = "candidate-knowledge-core-v2";

  enum InvalidReason { MALFORMED, UNKNOWN_SCHEMA, UNKNOWN_ALGORITHM, PAYLOAD_HASH, INVARIANT }

  static final class InvalidViewException extends Exception {
    private final InvalidReason reason;
    InvalidViewException(InvalidReason reason, String message) { super(message); this.reason = reason; }
    InvalidViewException(InvalidReason reason, String message, Throwable cause) { super(message, cause); this.reason = reason; }
    InvalidReason reason() { return reason; }
  }

  record MaterializedView(
      int schemaVersion,
      String algorithmVersion,
      String sourceLedgerSha256,
      long sourceLedgerByteLength,
      long sourceRecordCount,
      long candidateCount,
      long generatedAtEpochMs,
      String payloadHash,
      CandidateKnowledgeSnapshot snapshot) {}

  /**
   * decode demands that payload bytes equal a fresh encoding by this same Gson instance, so
   * changing its settings, such as HTML escaping, would change the canonical bytes and invalidate
   * existing files.
   */
  private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  MaterializedView create(
      CandidateKnowledgeSnapshot snapshot, CandidateKnowledgeLedgerReader.Fingerprint source, long generatedAtEpochMs) {
    // A timestamp of zero is accepted; only negative values are refused.
    if (snapshot == null || source == null || generatedAtEpochMs < 0) {
      throw new IllegalArgumentException("complete materialized view input is required");
    }
    var payload = encodePayload(snapshot);
    return new MaterializedView(SCHEMA_VERSION, ALGORITHM_VERSION, source.sha256(), source.byteLength(),
        source.recordCount(), snapshot.candidates().size(), generatedAtEpochMs, hash(payload), snapshot);
  }

  byte[] encode(MaterializedView view) {
    // The snapshot is re-serialized and compared with the stored hash, so a view whose snapshot no
    // longer matches its payloadHash is refused.
    validateMetadata(view);
    var payload = encodePayload(view.snapshot());
    if (!hash(payload).equals(view.payloadHash())) {
      throw new IllegalArgumentException("materialized payload hash mismatch");
    }
    var root = new JsonObject();
    root.addProperty("schemaVersion", view.schemaVersion());
    root.addProperty("algorithmVersion", view.algorithmVersion());
    var source = new JsonObject();
    source.addProperty("sha256", view.sourceLedgerSha256());
    source.addProperty("byteLength", view.sourceLedgerByteLength());
    source.addProperty("recordCount", view.sourceRecordCount());
    root.add("sourceLedger", source);
    root.addProperty("candidateCount", view.candidateCount());
    root.addProperty("generatedAtEpochMs", view.generatedAtEpochMs());
    root.addProperty("payloadHash", view.payloadHash());
    root.addProperty("canonicalPayloadBase64", Base64.getEncoder().encodeToString(payload));
    // JsonObject.toString writes compact JSON, and the file ends with one newline.
    return (root + "\n").getBytes(StandardCharsets.UTF_8);
  }

  MaterializedView decode(byte[] bytes) throws InvalidViewException {
    try {
      var root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
      var schema = integer(root, "schemaVersion");
      // The checks run in order: schema, algorithm, payload hash, canonical form, then metadata. A
      // missing schemaVersion makes root.get return null, and the resulting NullPointerException
      // is reported as MALFORMED.
      if (schema != SCHEMA_VERSION) throw new InvalidViewException(InvalidReason.UNKNOWN_SCHEMA, "unknown candidate knowledge schema");
      var algorithm = string(root, "algorithmVersion");
      if (!ALGORITHM_VERSION.equals(algorithm)) throw new InvalidViewException(InvalidReason.UNKNOWN_ALGORITHM, "unknown candidate knowledge algorithm");
      var source = root.getAsJsonObject("sourceLedger");
      // This exception, like bad Base64 or unparsable JSON, is a RuntimeException and so is turned
      // into MALFORMED by the catch below.
      if (source == null) throw new IllegalArgumentException("missing sourceLedger");
      var payload = Base64.getDecoder().decode(string(root, "canonicalPayloadBase64"));
      var payloadHash = string(root, "payloadHash");
      if (!hash(payload).equals(payloadHash)) {
        throw new InvalidViewException(InvalidReason.PAYLOAD_HASH, "candidate knowledge payload hash mismatch");
      }
      var snapshot = gson.fromJson(new String(payload, StandardCharsets.UTF_8), CandidateKnowledgeSnapshot.class);
      // The hash only proves the bytes match the stored hash. A payload with extra whitespace or a
      // different field order still passes it, but fails this re-encoding comparison.
      if (snapshot == null || !Arrays.equals(payload, encodePayload(snapshot))) {
        throw new InvalidViewException(InvalidReason.INVARIANT, "candidate knowledge payload is not canonical");
      }
      var view = new MaterializedView(schema, algorithm, string(source, "sha256"), longValue(source, "byteLength"),
          longValue(source, "recordCount"), longValue(root, "candidateCount"), longValue(root, "generatedAtEpochMs"),
          payloadHash, snapshot);
      // validateMetadata throws IllegalArgumentException, so count or format mismatches surface as
      // MALFORMED rather than INVARIANT.
      validateMetadata(view);
      return view;
    } catch (InvalidViewException invalid) {
      throw invalid;
    } catch (RuntimeException exception) {
      throw new InvalidViewException(InvalidReason.MALFORMED, "malformed candidate knowledge view", exception);
    }
  }

  byte[] encodePayload(CandidateKnowledgeSnapshot snapshot) {
    if (snapshot == null) throw new IllegalArgumentException("snapshot is required");
    return gson.toJson(snapshot).getBytes(StandardCharsets.UTF_8);
  }

  private static void validateMetadata(MaterializedView view) {
    // Sums rawExperiments over all candidates with addExact, so an overflow throws
    // ArithmeticException. The sum must equal sourceRecordCount: two candidates with 3 and 4 raw
    // experiments need a record count of 7.
    long supportRecordCount = 0;
    if (view != null && view.snapshot() != null) {
      for (var knowledge : view.snapshot().candidates().values()) {
        supportRecordCount = Math.addExact(supportRecordCount,
            knowledge.global().support().rawExperiments());
      }
    }
    // Also rejects a nonzero record count with a zero byte length, because records imply ledger
    // bytes.
    if (view == null || view.schemaVersion() != SCHEMA_VERSION
        || !ALGORITHM_VERSION.equals(view.algorithmVersion())
        || view.sourceLedgerSha256() == null || !view.sourceLedgerSha256().matches("sha256:[0-9a-f]{64}")
        || view.sourceLedgerByteLength() < 0 || view.sourceRecordCount() < 0 || view.candidateCount() < 0
        || view.generatedAtEpochMs() < 0 || view.payloadHash() == null
        || !view.payloadHash().matches("sha256:[0-9a-f]{64}") || view.snapshot() == null
        || view.candidateCount() != view.snapshot().candidates().size()
        || supportRecordCount != view.sourceRecordCount()
        || (view.sourceRecordCount() > 0 && view.sourceLedgerByteLength() == 0)) {
      throw new IllegalArgumentException("invalid candidate knowledge metadata");
    }
  }

  private static String hash(byte[] bytes) {
    try {
      var digest = MessageDigest.getInstance("SHA-256").digest(bytes);
      // SHA-256 yields 32 bytes, so the capacity is 7 + 64 = 71. value & 0xff turns a signed byte
      // such as -1 into 255, printed as "ff".
      var result = new StringBuilder("sha256:".length() + digest.length * 2).append("sha256:");
      for (var value : digest) result.append("%02x".formatted(value & 0xff));
      return result.toString();
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static String string(JsonObject root, String name) {
    if (!root.has(name) || root.get(name).isJsonNull()) throw new IllegalArgumentException("missing " + name);
    return root.get(name).getAsString();
  }

  /**
   * Unlike string, these two helpers do not check for presence. A missing field gives a
   * NullPointerException and a non-numeric one a runtime exception, and decode reports both as
   * MALFORMED.
   */
  private static int integer(JsonObject root, String name) { return root.get(name).getAsInt(); }

  private static long longValue(JsonObject root, String name) { return root.get(name).getAsLong(); }
}
