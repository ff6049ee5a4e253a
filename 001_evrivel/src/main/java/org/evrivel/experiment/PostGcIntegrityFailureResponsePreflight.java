/*
 * Wraps the response policy, serializing calls to `evaluate` and recording the latest non-null
 * evaluation as a flat `Snapshot` of strings and booleans. `snapshot()` is unsynchronized and
 * relies on the volatile field to see the most recent recording.
 */
package org.evrivel.experiment;

public final class PostGcIntegrityFailureResponsePreflight {
  private final PostGcIntegrityFailureResponsePolicy policy =
      new PostGcIntegrityFailureResponsePolicy();
  /**
   * Holds a placeholder from `empty()` until the first evaluation with non-null facts; a later
   * null-facts call leaves the previous snapshot in place.
   */
  private volatile Snapshot lastSnapshot = empty();

  public synchronized PostGcIntegrityFailureResponsePolicy.Result evaluate(
      PostGcIntegrityFailureResponseFacts facts) {
    var result = policy.evaluate(facts);
    if (facts != null) {
      var integrity = facts.integrityFacts();
      // Copies enum values as their names and mirrors the result's decision, reason, quarantine
      // flag and response identity; all six attempt flags are recorded as false.
      lastSnapshot =
          new Snapshot(
              facts.integrityResult().integrityVerificationIdentity(),
              integrity.gcRequestIdentity(),
              integrity.deletedArtifactIdentity(),
              integrity.category().name(),
              facts.failureClass().name(),
              facts.affectedDomains(),
              facts.reconstructionViable(),
              facts.exactDurableAuthoritativeSourceAvailable(),
              result.gcPathQuarantineRecommended(),
              result.decision().name(),
              result.reason().name(),
              result.responseIdentity(),
              false,
              false,
              false,
              false,
              false,
              false);
    }
    return result;
  }

  public Snapshot snapshot() {
    return lastSnapshot;
  }

  /**
   * Defaults mirror a no-action, already-verified outcome with empty identities and `UNKNOWN`
   * category and failure class.
   */
  private static Snapshot empty() {
    return new Snapshot(
        "",
        "",
        "",
        "UNKNOWN",
        "UNKNOWN",
        "",
        false,
        false,
        false,
        "NO_ACTION",
        "INTEGRITY_ALREADY_VERIFIED",
        "",
        false,
        false,
        false,
        false,
        false,
        false);
  }

  public record Snapshot(
      String integrityVerificationIdentity,
      String gcRequestIdentity,
      String artifact,
      String category,
      String failureClass,
      String affectedDomains,
      boolean reconstructionViable,
      boolean authoritativeSourceAvailable,
      boolean gcPathQuarantineRecommended,
      String decision,
      String reason,
      String responseIdentity,
      boolean repairAttempted,
      boolean rollbackAttempted,
      boolean lifecycleWriteAttempted,
      boolean historyMutationAttempted,
      boolean gcMutationAttempted,
      boolean executionTriggered) {}
}
