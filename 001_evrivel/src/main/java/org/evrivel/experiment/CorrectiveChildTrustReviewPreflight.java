/*
 * Wraps the trust review policy so that evaluations run one at a time and the outcome of the
 * latest one can be read. evaluate returns the policy's result unchanged and, for non-null facts,
 * stores a Snapshot of selected facts together with that result. snapshot returns the stored value
 * without taking the lock. A null argument is still evaluated but leaves the previous snapshot in
 * place, and before the first non-null call the placeholder from empty is returned.
 */
package org.evrivel.experiment;

/** Serialized observational wiring for post-promotion trust review. */
public final class CorrectiveChildTrustReviewPreflight {
    private final CorrectiveChildTrustReviewPolicy policy = new CorrectiveChildTrustReviewPolicy();
    /**
     * volatile so that snapshot, which is not synchronized, sees the most recently assigned
     * Snapshot.
     */
    private volatile Snapshot last = empty();
    public synchronized CorrectiveChildTrustReviewPolicy.Result evaluate(CorrectiveChildTrustReviewFacts f) {
        CorrectiveChildTrustReviewPolicy.Result r = policy.evaluate(f);
        // The scope comes from the result, not the facts; for non-null facts out copies it from
        // currentEffectiveScope, so the two are the same.
        if (f != null) last = new Snapshot(f.readinessFacts().parentCandidateId().value(), f.currentChildId().value(),
                f.currentChildDisposition().name(), f.currentReadinessIdentity(), f.readinessResult().decision().name(),
                f.currentPromotionProvenance(), f.currentEvidenceSetIdentity(), f.currentRepeatability(), f.currentBreadth(),
                f.lateNegative(), f.conflict(), f.uncertainty(), f.runtimeSide().name(), r.effectiveScope(), f.correctness().name(),
                f.safety().name(), f.rollback().name(), f.recovery().name(), r.decision().name(), r.reason().name(),
                r.reviewIdentity(), false, false, false, false, false, false);
        return r;
    }
    public Snapshot snapshot() { return last; }
    /**
     * Placeholder reported before any evaluation: blank identities, zero counts, NO_ACTION with
     * READINESS_NOT_READY, and every flag false.
     */
    private static Snapshot empty() { return new Snapshot("", "", "AVAILABLE", "", "NO_ACTION", "", "", 0, 0, false, false, false, "UNKNOWN", "", "NOT_VERIFIED", "UNKNOWN", "UNKNOWN", "UNKNOWN", "NO_ACTION", "READINESS_NOT_READY", "", false, false, false, false, false, false); }
    public record Snapshot(String parent, String child, String currentDisposition, String readinessIdentity, String readinessStatus,
            String promotionProvenance, String evidenceSetIdentity, int repeatability, int breadth, boolean lateNegative,
            boolean conflict, boolean uncertainty, String runtimeSide, String effectiveScope, String correctness, String safety,
            String rollback, String recovery, String decision, String reason, String trustReviewIdentity,
            boolean productiveTrustAttempted, boolean lifecycleWriteAttempted, boolean trustedGranted,
            boolean parentReleased, boolean p2cAttempted, boolean permanentApplied) {}
}
