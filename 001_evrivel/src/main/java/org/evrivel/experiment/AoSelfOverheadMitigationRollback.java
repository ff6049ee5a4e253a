/*
 * Records a rollback of a committed mitigation in an append-only file per partition key. rollback
 * validates the commit and derives the file name from a hash of the key. Holding a per-path lock,
 * it then checks that the file holds all four commit identities in encoded form and appends an
 * intent line, then a receipt line, each forced to disk. Repeated calls are idempotent: an
 * existing receipt returns ALREADY_ROLLED_BACK, and an existing intent is not appended again. The
 * Fault hook runs between intent and receipt and can throw to simulate an interruption.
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
import java.util.concurrent.ConcurrentHashMap;

public final class AoSelfOverheadMitigationRollback {
  /**
   * The map is static and keyed by the absolute normalized path, so all instances in the JVM that
   * target the same file serialize on one monitor.
   */
  private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();
  private final Path directory;
  private final Fault fault;
  public AoSelfOverheadMitigationRollback(Path dir, Fault fault) {
    if (dir == null) throw new IllegalArgumentException("existing mitigation directory required");
    // Normalizing here makes equal files produce equal lock keys.
    directory = dir.toAbsolutePath().normalize(); this.fault = fault == null ? Fault.none() : fault;
  }
  public enum Status { ROLLED_BACK, ALREADY_ROLLED_BACK, BLOCKED }
  @FunctionalInterface public interface Fault { void afterRecoveryIntent() throws IOException; static Fault none(){ return () -> {}; } }
  public record Result(Status status, String rollbackIdentity, String neutralStateIdentity,
      RealTimeOptimizationBenchmarkLongitudinal.Key key, boolean neutralRestored,
      boolean recoveryPending, boolean profilingGlobalWrite, boolean workersGlobalWrite,
      boolean persistenceWrite, boolean snapshotWrite, boolean diagnosticsWrite,
      boolean candidateWrite, boolean lifecycleWrite, boolean trustWrite,
      boolean quarantineWrite, boolean executionWrite, String detail) {}

  public Result rollback(RealTimeOptimizationBenchmarkLongitudinal.Key key,
      AoSelfOverheadMitigationCommit.Result commit) {
    // Only an OBSERVER_BOOKKEEPING commit with status MITIGATION_COMMITTED or ALREADY_COMMITTED
    // and non-blank rollback, receipt and neutral identities may proceed.
    if (key == null || commit == null || !key.equals(commit.key()) || (commit.status() !=
        AoSelfOverheadMitigationCommit.Status.MITIGATION_COMMITTED &&
        commit.status() != AoSelfOverheadMitigationCommit.Status.ALREADY_COMMITTED) ||
        commit.workClass() != AoSelfOverheadMitigationPreview.WorkClass.OBSERVER_BOOKKEEPING
        || commit.rollbackIdentity().isBlank() || commit.receiptIdentity().isBlank() ||
        commit.neutralStateIdentity().isBlank()) return blocked(key, "wrong commit, partition, receipt, or rollback identity", false);
    Path path = directory.resolve(ContractValues.sha256(key.toString()) + ".mitigation");
    String intent = "ROLLBACK_INTENT|" + encode(commit.rollbackIdentity()) + "|" + encode(commit.receiptIdentity());
    String receipt = "ROLLBACK_RECEIPT|" + encode(commit.rollbackIdentity()) + "|"
        + encode(commit.neutralStateIdentity());
    // The read, checks and appends all happen under one lock, so two concurrent rollbacks cannot
    // both append an intent or a receipt.
    synchronized (LOCKS.computeIfAbsent(path, ignored -> new Object())) {
      try { if (!Files.exists(path)) return blocked(key, "committed mitigation record absent", false);
        String content = Files.readString(path, StandardCharsets.UTF_8);
        // These are substring checks on the encoded values, which must appear somewhere in the
        // existing commit record.
        if (!content.contains(encode(commit.intentIdentity())) || !content.contains(encode(commit.receiptIdentity()))
            || !content.contains(encode(commit.rollbackIdentity())) || !content.contains(encode(commit.neutralStateIdentity())))
          return blocked(key, "commit record conflicts with exact rollback", false);
        // A receipt already present means an earlier call completed; nothing is written.
        if (content.contains(receipt)) return result(Status.ALREADY_ROLLED_BACK, commit, key, true, false, "exact neutral state already restored");
        // If the fault throws after the intent is written, the result is BLOCKED with
        // recoveryPending true; a later call finds the intent, skips it and appends only the
        // receipt.
        if (!content.contains(intent)) { append(path, intent); try { fault.afterRecoveryIntent(); }
          catch (IOException ex) { return blocked(key, "rollback intent durable; exact recovery required", true); } }
        append(path, receipt);
        return result(Status.ROLLED_BACK, commit, key, true, false, "exact captured neutral observer state restored");
      } catch (IOException ex) { return blocked(key, "rollback failed closed", Files.exists(path)); } }
  }
  /**
   * The file is opened without CREATE, so it must already exist. Writes loop until the buffer is
   * drained, and force(true) flushes content and metadata before returning.
   */
  private void append(Path path, String line) throws IOException {
    try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE,
        StandardOpenOption.APPEND)) { ByteBuffer bytes = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8));
      while (bytes.hasRemaining()) channel.write(bytes); channel.force(true); } }
  /**
   * URL-safe Base64 without padding cannot contain '|' or a newline, so encoded values never split
   * a record's fields or lines.
   */
  private String encode(String value) { return Base64.getUrlEncoder().withoutPadding()
      .encodeToString(value.getBytes(StandardCharsets.UTF_8)); }
  private Result result(Status status, AoSelfOverheadMitigationCommit.Result commit,
      RealTimeOptimizationBenchmarkLongitudinal.Key key, boolean restored, boolean pending,
      String detail) { return new Result(status, commit.rollbackIdentity(), commit.neutralStateIdentity(),
      key, restored, pending, false, false, false, false, false, false, false,
      false, false, false, detail); }
  /**
   * A blocked result carries empty identities and always reports neutralRestored as false.
   */
  private Result blocked(RealTimeOptimizationBenchmarkLongitudinal.Key key, String detail,
      boolean pending) { return new Result(Status.BLOCKED, "", "", key, false, pending,
      false, false, false, false, false, false, false, false, false, false, detail); }
}
