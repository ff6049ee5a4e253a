/*
 * Runs GcPathQuarantineReviewPolicy and keeps a Snapshot of the latest evaluation whose facts were
 * non-null. evaluate is synchronized, so snapshots are written in call order. The volatile field
 * lets snapshot() return the latest one without locking.
 */
package org.evrivel.experiment;

/** Derives a decision without changing quarantine, GC, repair, or execution state. */
public final class GcPathQuarantineReviewPreflight {
  private final GcPathQuarantineReviewPolicy policy = new GcPathQuarantineReviewPolicy();
  private volatile Snapshot last = empty();

  public synchronized GcPathQuarantineReviewPolicy.Result evaluate(
      GcPathQuarantineReviewFacts facts) {
    var result = policy.evaluate(facts);
    // Null facts still get the policy's BLOCKED result but leave the previous snapshot in place.
    if (facts != null) {
      var f = facts.responseFacts();
      // All six attempt flags are recorded as false, matching what the policy returns.
      last = new Snapshot(
          facts.responseResult().responseIdentity(), f.integrityResult().integrityVerificationIdentity(),
          f.integrityFacts().gcRequestIdentity(), f.integrityFacts().deletedArtifactIdentity(),
          f.integrityFacts().category().name(), f.failureClass().name(), f.affectedDomains(),
          result.decision().name(), result.reason().name(), result.quarantineReviewIdentity(),
          false, false, false, false, false, false);
    }
    return result;
  }

  public Snapshot snapshot() { return last; }

  private static Snapshot empty() {
    // Before any evaluation, the snapshot reports empty identities, an UNKNOWN category and
    // failure class, and a no-action decision.
    return new Snapshot("", "", "", "", "UNKNOWN", "UNKNOWN", "", "NO_ACTION",
        "PASS_OR_NO_ACTION", "", false, false, false, false, false, false);
  }

  public record Snapshot(
      String responseIdentity,
      String integrityVerificationIdentity,
      String gcRequestIdentity,
      String item,
      String category,
      String failureClass,
      String affectedDomains,
      String decision,
      String reason,
      String reviewIdentity,
      boolean quarantinePersisted,
      boolean gcMutationAttempted,
      boolean repairAttempted,
      boolean lifecycleWriteAttempted,
      boolean historyMutationAttempted,
      boolean executionTriggered) {}
}
