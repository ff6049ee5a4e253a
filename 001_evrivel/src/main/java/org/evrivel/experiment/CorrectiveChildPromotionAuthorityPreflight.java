/*
 * Runs the promotion authority policy and keeps a flattened string snapshot of the most recent
 * evaluation that had non-null facts. evaluate is synchronized, so snapshots are replaced one at a
 * time, in call order. last is volatile, so snapshot() can read the latest value without taking
 * the lock. Until the first non-null evaluation, snapshot() returns the empty() placeholder.
 */
package org.evrivel.experiment;

public final class CorrectiveChildPromotionAuthorityPreflight {
  public record Snapshot(
      String parent,
      String reviewedChildIdentity,
      String currentChildIdentity,
      String quarantineIdentity,
      String reviewedReviewIdentity,
      String currentReviewIdentity,
      String parentCurrentDisposition,
      String reviewedEffectiveScope,
      String currentEffectiveScope,
      String currentDisposition,
      String targetDisposition,
      String evidenceIdentity,
      String evidenceSummary,
      String runtimeSide,
      String decision,
      String reason,
      String promotionRequestIdentity,
      boolean writeAttempted,
      boolean eventPersisted,
      boolean trustedGranted,
      boolean parentReleased,
      boolean p2cAttempted,
      boolean permanentApplied) {}

  private final CorrectiveChildPromotionAuthorityPolicy policy =
      new CorrectiveChildPromotionAuthorityPolicy();
  private volatile Snapshot last = empty();

  public synchronized CorrectiveChildPromotionAuthorityPolicy.Result evaluate(
      CorrectiveChildPromotionAuthorityFacts facts) {
    CorrectiveChildPromotionAuthorityPolicy.Result result = policy.evaluate(facts);
    // Null facts are still passed to the policy, which returns a BLOCK result, but the previous
    // snapshot is kept unchanged.
    if (facts != null) {
      CorrectiveChildPromotionReviewFacts r = facts.review();
      // The current and target dispositions come from the result, not the facts, so they match
      // what the policy reported; the other fields are copied from the facts and review.
      last =
          new Snapshot(
              r.parentCandidateId().value(),
              r.childCandidateId().value(),
              facts.currentChildCandidateId().value(),
              r.quarantineRequestIdentity(),
              r.identity(),
              facts.currentReviewIdentity(),
              facts.currentParentDisposition().name(),
              facts.reviewResult().scope(),
              facts.currentEffectiveReviewScope(),
              result.currentDisposition().name(),
              result.requestedTarget().name(),
              facts.evidenceSetIdentity(),
              facts.evidenceSummary(),
              r.currentRuntimeSide().name(),
              result.decision().name(),
              result.reason().name(),
              result.promotionRequestIdentity(),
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
    return last;
  }

  /**
   * Placeholder shown before any non-null evaluation: AVAILABLE to EXPERIMENTAL with NO_ACTION and
   * REVIEW_NOT_ELIGIBLE, and all mutation flags false.
   */
  private static Snapshot empty() {
    return new Snapshot(
        "", "", "", "", "", "", "AVAILABLE", "", "", "AVAILABLE", "EXPERIMENTAL", "",
        "0 experiments", "UNKNOWN", "NO_ACTION", "REVIEW_NOT_ELIGIBLE", "",
        false, false, false, false, false, false);
  }
}
