/*
 * Runs the trust-readiness policy and keeps a flattened, string-valued snapshot of the most recent
 * evaluated facts and their outcome for later inspection. Evaluation is synchronized, so the
 * policy call and the snapshot update happen as one step per caller. Readers take the snapshot
 * without locking through a volatile field.
 */
package org.evrivel.experiment;

public final class CorrectiveChildTrustReadinessPreflight {
  public record Snapshot(String parent, String child, String currentDisposition,
      String promotionProvenance, String evidenceSetIdentity, int eligibleExperimentCount,
      int positiveCount, int negativeCount, int inconclusiveCount, int repeatability,
      int breadth, boolean lateNegative, boolean conflict, boolean uncertainty,
      String correctness, String safety, String rollback, String recovery,
      String runtimeSide, String effectiveScope, String decision, String reason,
      String readinessIdentity, boolean trustReviewAttempted, boolean lifecycleWriteAttempted,
      boolean trustedGranted, boolean parentReleased, boolean p2cAttempted, boolean permanentApplied) {}
  private final CorrectiveChildTrustReadinessPolicy policy = new CorrectiveChildTrustReadinessPolicy();
  /**
   * Volatile lets snapshot() see the latest write without taking the evaluate lock. It starts as a
   * placeholder until the first non-null evaluation.
   */
  private volatile Snapshot last = empty();

  public synchronized CorrectiveChildTrustReadinessPolicy.Result evaluate(CorrectiveChildTrustReadinessFacts facts) {
    var result = policy.evaluate(facts);
    // Null facts still return the policy's BLOCKED result but leave the previous snapshot in
    // place.
    if (null != facts) {
      // The snapshot's repeatability comes from comparableRepeatCount and its breadth from
      // compatibleContextCount. The six trailing flags are always false, matching the policy's
      // results.
      last = new Snapshot(facts.parentCandidateId().value(), facts.childCandidateId().value(),
          facts.childDisposition().name(), facts.promotionProvenanceIdentity(),
          facts.evidenceSetIdentity(), facts.eligibleCount(), facts.positiveCount(),
          facts.negativeCount(), facts.inconclusiveCount(), facts.comparableRepeatCount(),
          facts.compatibleContextCount(), facts.lateNegative(), facts.conflict(),
          facts.uncertainty(), facts.correctness().name(), facts.safety().name(),
          facts.rollbackStatus().name(), facts.recoveryStatus().name(),
          facts.runtimeSide().name(), result.effectiveScope(), result.decision().name(),
          result.reason().name(), result.decisionIdentity(), false, false, false, false, false, false);
    }
    return result;
  }

  public Snapshot snapshot() { return last; }
  private static Snapshot empty() {
    // The placeholder reports NO_ACTION and NOT_EXPERIMENTAL with zero counts and empty
    // identities.
    return new Snapshot("", "", "AVAILABLE", "", "", 0, 0, 0, 0, 0, 0, false, false,
        false, "NOT_VERIFIED", "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN", "",
        "NO_ACTION", "NOT_EXPERIMENTAL", "", false, false, false, false, false, false);
  }
}
