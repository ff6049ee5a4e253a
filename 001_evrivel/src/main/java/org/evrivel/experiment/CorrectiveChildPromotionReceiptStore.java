/*
 * Keeps an append-only log of promotion receipts as newline-delimited JSON, holding at most one
 * receipt per promotion request identity. inspect reads the whole file and rebuilds each line
 * through the Receipt constructor, which re-validates hashes and recomputes the canonical form and
 * identity; the result is reported as ABSENT, READY or CORRUPT. append runs inspect first, refuses
 * to write to a corrupt store and settles duplicates without writing. Otherwise it appends one
 * encoded line and forces it to disk, calling the fault injector at three commit points. Both
 * public methods synchronize on the instance, so within one store object an append never
 * interleaves with an inspection.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class CorrectiveChildPromotionReceiptStore {
  private final Path path;
  private final FaultInjector faults;

  public CorrectiveChildPromotionReceiptStore(Path path) {
    this(path, FaultInjector.NONE);
  }

  public CorrectiveChildPromotionReceiptStore(Path path, FaultInjector faults) {
    // Stored as an absolute, normalized path, so getParent() in append names a real directory
    // unless the path is a filesystem root.
    this.path = Objects.requireNonNull(path).toAbsolutePath().normalize();
    // A null injector falls back to NONE, so every faults.at call can run without a null check.
    this.faults = faults == null ? FaultInjector.NONE : faults;
  }

  /**
   * Any parse, decode, validation or I/O exception becomes CORRUPT with the exception message as
   * detail. An empty file passes the tail check and splits to one blank line, so it is READY with
   * no receipts.
   */
  public synchronized Inspection inspect() {
    if (!Files.exists(path))
      return new Inspection(Health.ABSENT, Map.of(), "absent");
    TreeMap<String, Receipt> out = new TreeMap<>();
    try {
      byte[] b = Files.readAllBytes(path);
      // A partial last line, for example one left after a failure between the two halves in
      // append, has no final newline. The whole store then reads as CORRUPT instead of silently
      // dropping the tail.
      if (b.length > 0 && b[b.length - 1] != '\n')
        throw new IOException("truncated tail");
      for (String line : new String(b, StandardCharsets.UTF_8).split("\n")) {
        if (line.isEmpty())
          continue;
        // Decoding goes through the Receipt constructor, so a line with an edited field fails the
        // recomputed identity check and marks the store CORRUPT.
        Receipt r = decode(JsonParser.parseString(line).getAsJsonObject());
        // A second line with the same request identity is corruption even if it is byte-for-byte
        // identical, because append never writes a duplicate key.
        if (out.putIfAbsent(r.promotionRequestIdentity(), r) != null)
          throw new IOException("duplicate receipt");
      }
      return new Inspection(Health.READY, out, "ready");
    } catch (Exception e) {
      return new Inspection(Health.CORRUPT, Map.of(), e.getMessage());
    }
  }

  /**
   * Idempotent per request identity. The same request with an equal receipt identity returns
   * ALREADY_COMMITTED, and a different one returns CONFLICT. Both return the stored identity and
   * write nothing. An ABSENT store is handled like READY, and the file is created on first write.
   */
  public synchronized AppendResult append(Receipt r) throws IOException {
    Inspection i = inspect();
    if (i.health() == Health.CORRUPT)
      throw new IOException("corrupt receipt store");
    Receipt old = i.receipts().get(r.promotionRequestIdentity());
    if (old != null)
      return new AppendResult(old.identity().equals(r.identity()) ? AppendStatus.ALREADY_COMMITTED
          : AppendStatus.CONFLICT, old.identity());
    // Gson emits compact JSON with any newline inside a value escaped, so the added "\n" is the
    // only line break in the record.
    byte[] b = (encode(r) + "\n").getBytes(StandardCharsets.UTF_8);
    Files.createDirectories(path.getParent());
    // Fires after the directories exist but before the file is opened, so a throw here leaves the
    // log unchanged.
    faults.at(CommitPoint.BEFORE_APPEND);
    try (FileChannel c = FileChannel.open(path, StandardOpenOption.CREATE,
        StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
      // written in two halves so a fault can be injected mid-append
      int n = Math.max(1, b.length / 2);
      write(c, ByteBuffer.wrap(b, 0, n));
      faults.at(CommitPoint.MID_APPEND);
      write(c, ByteBuffer.wrap(b, n, b.length - n));
      // force(true) flushes both content and metadata before COMMITTED can be reported.
      c.force(true);
    }
    // A throw here reaches the caller after the line is already durable. A retry with the same
    // receipt then returns ALREADY_COMMITTED.
    faults.at(CommitPoint.AFTER_FORCE);
    return new AppendResult(AppendStatus.COMMITTED, r.identity());
  }

  private static String encode(Receipt r) {
    JsonObject o = new JsonObject();
    o.addProperty("promotionRequestIdentity", r.promotionRequestIdentity());
    o.addProperty("candidateId", r.candidateId());
    o.addProperty("authorityDecisionIdentity", r.authorityDecisionIdentity());
    o.addProperty("authorityFactsIdentity", r.authorityFactsIdentity());
    o.addProperty("reviewIdentity", r.reviewIdentity());
    o.addProperty("evidenceSetIdentity", r.evidenceSetIdentity());
    o.addProperty("lifecycleBaseIdentity", r.lifecycleBaseIdentity());
    o.addProperty("eventIdentity", r.eventIdentity());
    o.addProperty("eventHash", r.eventHash());
    o.addProperty("targetDisposition", r.targetDisposition());
    o.addProperty("effectiveScope", r.effectiveScope());
    o.addProperty("runtimeSide", r.runtimeSide());
    o.addProperty("policyVersion", r.policyVersion());
    o.addProperty("canonicalForm", r.canonicalForm());
    o.addProperty("identity", r.identity());
    return o.toString();
  }

  private static Receipt decode(JsonObject o) {
    return new Receipt(string(o, "promotionRequestIdentity"), string(o, "candidateId"),
        string(o, "authorityDecisionIdentity"), string(o, "authorityFactsIdentity"), string(o, "reviewIdentity"),
        string(o, "evidenceSetIdentity"), string(o, "lifecycleBaseIdentity"), string(o, "eventIdentity"),
        string(o, "eventHash"), string(o, "targetDisposition"), string(o, "effectiveScope"), string(o, "runtimeSide"),
        string(o, "policyVersion"), string(o, "canonicalForm"), string(o, "identity"));
  }

  /**
   * Each value is labelled by its position (v0, v1, ...), so the argument order defines the
   * canonical form. Callers must pass fields in the same order as the constructor does.
   */
  private static String canonical(String... values) {
    StringBuilder b = new StringBuilder(1024);
    for (int i = 0; i < values.length; i++)
      ContractValues.appendCanonical(b, "v" + i, values[i]);
    return b.toString();
  }

  /**
   * Rejects a missing key explicitly, so a line lacking a field is reported as "missing <key>" in
   * the inspection detail.
   */
  private static String string(JsonObject o, String k) {
    if (!o.has(k))
      throw new IllegalArgumentException("missing " + k);
    return o.get(k).getAsString();
  }
  private static String text(String v) {
    return ContractValues.requireText(v, "text");
  }
  /**
   * Accepts only "sha256:" followed by exactly 64 lowercase hex digits. An uppercase digest or a
   * bare hex string is rejected.
   */
  private static String hash(String v) {
    v = text(v);
    if (!v.matches("sha256:[0-9a-f]{64}"))
      throw new IllegalArgumentException("hash required");
    return v;
  }

  /**
   * FileChannel.write may write fewer bytes than remain, so the loop repeats until the buffer is
   * drained.
   */
  private static void write(FileChannel c, ByteBuffer b) throws IOException {
    while (b.hasRemaining())
      c.write(b);
  }

  /**
   * The points in append at which the fault injector is called, in the order they are reached.
   */
  public enum CommitPoint {
    BEFORE_APPEND, MID_APPEND, AFTER_FORCE
  }

  public enum AppendStatus {
    COMMITTED, ALREADY_COMMITTED, CONFLICT
  }

  public enum Health {
    ABSENT, READY, CORRUPT
  }

  @FunctionalInterface
  public interface FaultInjector {
    FaultInjector NONE = p -> {
    };

    void at(CommitPoint point) throws IOException;
  }

  public record Receipt(String promotionRequestIdentity, String candidateId,
      String authorityDecisionIdentity, String authorityFactsIdentity, String reviewIdentity,
      String evidenceSetIdentity, String lifecycleBaseIdentity, String eventIdentity,
      String eventHash, String targetDisposition, String effectiveScope, String runtimeSide,
      String policyVersion, String canonicalForm, String identity) {
    /**
     * The canonical form and identity are not normalized. They must exactly equal the values
     * recomputed from the other thirteen validated fields.
     */
    public Receipt {
      promotionRequestIdentity = hash(promotionRequestIdentity);
      candidateId = text(candidateId);
      authorityDecisionIdentity = hash(authorityDecisionIdentity);
      authorityFactsIdentity = hash(authorityFactsIdentity);
      reviewIdentity = hash(reviewIdentity);
      evidenceSetIdentity = hash(evidenceSetIdentity);
      lifecycleBaseIdentity = hash(lifecycleBaseIdentity);
      eventIdentity = hash(eventIdentity);
      eventHash = hash(eventHash);
      targetDisposition = text(targetDisposition);
      effectiveScope = text(effectiveScope);
      runtimeSide = text(runtimeSide);
      policyVersion = text(policyVersion);
      // Every receipt targets EXPERIMENTAL, so a decoded line with any other disposition makes the
      // store CORRUPT.
      if (!"EXPERIMENTAL".equals(targetDisposition))
        throw new IllegalArgumentException("target must be EXPERIMENTAL");
      // The canonical form covers thirteen fields and excludes canonicalForm and identity
      // themselves. The identity is "sha256:" plus the digest of that form.
      var expected = canonical(promotionRequestIdentity, candidateId, authorityDecisionIdentity,
          authorityFactsIdentity, reviewIdentity, evidenceSetIdentity, lifecycleBaseIdentity,
          eventIdentity, eventHash, targetDisposition, effectiveScope, runtimeSide, policyVersion);
      if (!expected.equals(canonicalForm)
          || !("sha256:" + ContractValues.sha256(expected)).equals(identity))
        throw new IllegalArgumentException("receipt identity mismatch");
    }

    /**
     * Computes the canonical form and identity from the same values and order the constructor
     * uses, so a receipt built here passes the identity check. The disposition is fixed to
     * EXPERIMENTAL.
     */
    public static Receipt create(String request, String candidate, String decision, String facts,
        String review, String evidence, String lifecycle, String event, String eventHash,
        String scope, String side, String policy) {
      var c = canonical(request, candidate, decision, facts, review, evidence, lifecycle, event,
          eventHash, "EXPERIMENTAL", scope, side, policy);
      return new Receipt(request, candidate, decision, facts, review, evidence, lifecycle, event,
          eventHash, "EXPERIMENTAL", scope, side, policy, c,
          "sha256:" + ContractValues.sha256(c));
    }
  }

  /**
   * The receipts are copied into a TreeMap and wrapped as unmodifiable, so they iterate in
   * request-identity order and the caller cannot change the store's view.
   */
  public record Inspection(Health health, Map<String, Receipt> receipts, String detail) {
    public Inspection {
      receipts = Collections.unmodifiableMap(new TreeMap<>(receipts));
    }
  }

  /**
   * For COMMITTED this is the new receipt's identity. For ALREADY_COMMITTED and CONFLICT it is the
   * identity already on disk.
   */
  public record AppendResult(AppendStatus status, String receiptIdentity) {
  }
}
