/*
 * Durably records that a verified mitigation is kept, by appending two lines to an existing
 * per-key ".mitigation" file. commit re-runs the authority preflight on the same directory and
 * continues only if the result equals the supplied preflight and every input says KEEP. It then
 * hashes the verification, mitigation receipt, boundary, rollback identity, key and reduction
 * fraction into an intent identity, and derives a receipt identity from that. Under a per-path
 * lock it refuses after a rollback, reports ALREADY_KEPT for an identical earlier keep, and
 * otherwise appends the intent and receipt lines. I/O errors yield BLOCKED.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class AoSelfOverheadKeepMitigationCommit {
  /**
   * One monitor per absolute file path, shared by every instance in this JVM; entries are never
   * removed, and other processes are not covered.
   */
  private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();
  private final Path directory;

  public AoSelfOverheadKeepMitigationCommit(Path directory) {
    if (directory == null) throw new IllegalArgumentException("existing mitigation directory required");
    // Normalizing keeps different spellings of the same directory on the same lock key.
    this.directory = directory.toAbsolutePath().normalize();
  }

  public Result commit(RealTimeOptimizationBenchmarkLongitudinal.Key key,
      AoSelfOverheadMitigationEffectVerification.Result verification,
      AoSelfOverheadMitigationOutcomeRoutingPreview.Result routing,
      AoSelfOverheadMitigationCommit.Result mitigation,
      AoSelfOverheadMitigationCommitBoundary.Result boundary,
      AoSelfOverheadVerifiedOutcomeAuthorityPreflight.Result preflight) {
    // Any missing fact blocks; the result still carries the key, which may itself be null.
    if (key == null || verification == null || routing == null || mitigation == null
        || boundary == null || preflight == null) return blocked(key, "complete CLOSED facts required");
    // The preflight is recomputed outside the lock and must equal the caller's copy, so a
    // preflight taken from an older directory state does not pass.
    var recaptured = new AoSelfOverheadVerifiedOutcomeAuthorityPreflight(directory)
        .evaluate(key, verification, routing, mitigation, boundary);
    if (!recaptured.equals(preflight)
        || preflight.status() != AoSelfOverheadVerifiedOutcomeAuthorityPreflight.Status.READY_TO_KEEP_MITIGATION
        || verification.verdict()
            != AoSelfOverheadMitigationEffectVerification.Verdict.MITIGATION_HELPED
        || routing.route()
            != AoSelfOverheadMitigationOutcomeRoutingPreview.Route.KEEP_MITIGATION_PREVIEW) {
      return blocked(key, "exact KEEP readiness required");
    }
    // The key's string form and the default double text of the fraction are part of the hash, so
    // any change in them gives a different intent and later counts as a conflict.
    String intent = "sha256:" + ContractValues.sha256("KEEP_INTENT|"
        + verification.identity() + "|" + mitigation.receiptIdentity() + "|"
        + boundary.boundary().identity() + "|" + mitigation.rollbackIdentity() + "|"
        + key + "|" + mitigation.reductionFraction());
    String receipt = "sha256:" + ContractValues.sha256(intent + "|MITIGATION_KEPT");
    // Identities are Base64-encoded so no field can contain '|'; the fraction is written as plain
    // text.
    String intentLine = "KEEP_INTENT|" + encodeText(intent) + "|" + encodeText(verification.identity()) + "|"
        + encodeText(mitigation.receiptIdentity()) + "|" + encodeText(boundary.boundary().identity()) + "|"
        + encodeText(mitigation.rollbackIdentity()) + "|" + mitigation.reductionFraction();
    String receiptLine = "KEEP_RECEIPT|" + encodeText(receipt) + "|" + encodeText(intent);
    Path path = directory.resolve(ContractValues.sha256(key.toString()) + ".mitigation");
    synchronized (LOCKS.computeIfAbsent(path, k -> new Object())) {
      try {
        // Files.readString throws if the file is missing, so commit never creates it and returns
        // BLOCKED instead.
        String content = Files.readString(path, StandardCharsets.UTF_8);
        // The trailing separator stops a match on a longer encoded identity that begins with the
        // same characters.
        if (content.contains("ROLLBACK_RECEIPT|" + encodeText(mitigation.rollbackIdentity()) + "|")) {
          return blocked(key, "rollback already completed");
        }
        var keepReceipts = content.lines().filter(x -> x.startsWith("KEEP_RECEIPT|")).toList();
        if (!keepReceipts.isEmpty()) {
          // This is idempotent only for an exact repeat: exactly one receipt plus both identical
          // lines. Any other existing receipt blocks.
          return keepReceipts.size() == 1 && content.contains(intentLine)
              && content.contains(receiptLine)
              ? result(Status.ALREADY_KEPT, intent, receipt, key, verification, mitigation, boundary, "exact KEEP already durable")
              : blocked(key, "conflicting KEEP receipt");
        }
        // The intent line is forced before the receipt. If the receipt append fails, the next call
        // sees no receipt and writes both lines again, leaving one receipt.
        append(path, intentLine);
        append(path, receiptLine);
        return result(Status.MITIGATION_KEPT, intent, receipt, key, verification, mitigation, boundary,
            "exact verified mitigation accepted as current");
      } catch (IOException e) {
        return blocked(key, "KEEP commit failed closed");
      }
    }
  }

  private void append(Path path, String line) throws IOException {
    // WRITE and APPEND without CREATE, so a missing file fails. The loop handles partial writes,
    // and force(true) flushes data and metadata before returning.
    try (FileChannel c = FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
      var b = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8));
      while (b.hasRemaining()) c.write(b);
      c.force(true);
    }
  }

  /** Encodes a field as unpadded URL-safe Base64 so it cannot contain the '|' separator. */
  private String encodeText(String s) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  private Result result(Status s, String intent, String receipt,
      RealTimeOptimizationBenchmarkLongitudinal.Key key,
      AoSelfOverheadMitigationEffectVerification.Result v,
      AoSelfOverheadMitigationCommit.Result m,
      AoSelfOverheadMitigationCommitBoundary.Result b, String detail) {
    // Successful results always set rollbackCapable to true and every other effect flag to false.
    return new Result(s, intent, receipt, v.identity(), m.receiptIdentity(),
        b.boundary().identity(), m.rollbackIdentity(), key, m.reductionFraction(),
        m.workClass(), true, false, false, false, false, false, false, false, false, detail);
  }

  private Result blocked(RealTimeOptimizationBenchmarkLongitudinal.Key key, String detail) {
    // Identities are cleared, the fraction is 0.0, the work class is NONE and every flag is false,
    // so no blocked result looks like a kept one.
    return new Result(Status.BLOCKED, "", "", "", "", "", "", key, 0.0,
        AoSelfOverheadMitigationPreview.WorkClass.NONE, false, false, false, false,
        false, false, false, false, false, detail);
  }

  public enum Status { MITIGATION_KEPT, ALREADY_KEPT, BLOCKED }

  public record Result(Status status, String keepIntentIdentity,
      String keepReceiptIdentity, String verificationIdentity,
      String mitigationReceiptIdentity, String boundaryIdentity,
      String rollbackIdentity, RealTimeOptimizationBenchmarkLongitudinal.Key key,
      double reductionFraction,
      AoSelfOverheadMitigationPreview.WorkClass workClass, boolean rollbackCapable,
      boolean mitigationReapplied, boolean reductionChanged, boolean secondThrottle,
      boolean lifecycleWrite, boolean trustWrite, boolean quarantineWrite,
      boolean candidatePromotion, boolean executionWrite, String detail) {}
}
