/*
 * Runs the promotion review policy and keeps a flattened, string-only copy of the most recent
 * non-null evaluation for later reading. `evaluate` passes the facts to the policy, builds a
 * `Snapshot` from the facts and the policy result, and returns the result unchanged. `evaluate` is
 * synchronized, so snapshot writes happen one at a time. `last` is volatile, so `snapshot()` can
 * read it without the lock and still see a fully built record. Until the first non-null
 * evaluation, readers get the placeholder from `empty()`.
 */
package org.evrivel.experiment;

/** Evaluates productive-promotion reviews and keeps the latest result as a snapshot. */
public final class CorrectiveChildPromotionReviewPreflight {
    public CorrectiveChildPromotionReviewPreflight() {
        policy = new CorrectiveChildPromotionReviewPolicy();
        // Starting from the placeholder means `snapshot()` never returns null, even before any
        // evaluation.
        last = empty();
    }

    /**
     * Null facts still go to the policy, and its result is returned, but the stored snapshot is
     * left as it was.
     */
    public synchronized CorrectiveChildPromotionReviewPolicy.Result evaluate(
            CorrectiveChildPromotionReviewFacts facts) {
        CorrectiveChildPromotionReviewPolicy.Result result = policy.evaluate(facts);
        // The facts are dereferenced below, so this guard is what lets a null input leave the
        // previous snapshot in place.
        if (facts != null) {
            // The evidence summary is built from the counts. For example, 3, 3, 2, 1, 0 becomes "3
            // experiments / 3 eligible / 2 positive / 1 negative / 0 inconclusive". Repeatability
            // is REPEATED_POSITIVE from two positives upward, so 2 gives REPEATED_POSITIVE and 1
            // gives INSUFFICIENT. The breadth scope falls back to the facts' review scope name
            // when the policy scope is blank. The six trailing flags are false in every snapshot
            // written here.
            last =
                    new Snapshot(
                            facts.parentCandidateId().value(),
                            facts.childCandidateId().value(),
                            facts.quarantineRequestIdentity(),
                            facts.governanceDecisionIdentity(),
                            facts.readinessDecisionIdentity(),
                            facts.experimentCount()
                                    + " experiments / "
                                    + facts.eligibleCount()
                                    + " eligible / "
                                    + facts.positiveCount()
                                    + " positive / "
                                    + facts.negativeCount()
                                    + " negative / "
                                    + facts.inconclusiveCount()
                                    + " inconclusive",
                            facts.positiveCount() >= 2 ? "REPEATED_POSITIVE" : "INSUFFICIENT",
                            result.scope().isBlank()
                                    ? facts.reviewScope().name()
                                    : result.scope(),
                            facts.candidateRuntimeSide().name(),
                            facts.evidenceRuntimeSide().name(),
                            facts.currentRuntimeSide().name(),
                            facts.runtimeSideCompatibility().name(),
                            facts.effectiveReviewScope(),
                            facts.correctness().name(),
                            facts.safety().name(),
                            facts.childDisposition().name(),
                            result.decision().name(),
                            result.reason().name(),
                            false,
                            false,
                            false,
                            false,
                            false,
                            false);
        }
        return result;
    }

    /**
     * This read is not synchronized; the volatile field gives visibility of the latest assignment.
     */
    public Snapshot snapshot() {
        return last;
    }

    /**
     * The placeholder has empty identities, a zero-experiment summary, NONE repeatability, UNKNOWN
     * for every enum-derived field, and a NO_ACTION / READINESS_NOT_READY outcome.
     */
    private static Snapshot empty() {
        return new Snapshot(
                "",
                "",
                "",
                "",
                "",
                "0 experiments",
                "NONE",
                "UNKNOWN",
                "UNKNOWN",
                "UNKNOWN",
                "UNKNOWN",
                "UNKNOWN",
                "UNKNOWN",
                "UNKNOWN",
                "UNKNOWN",
                "UNKNOWN",
                "NO_ACTION",
                "READINESS_NOT_READY",
                false,
                false,
                false,
                false,
                false,
                false);
    }

    /**
     * Every enum is stored by its name, so the record holds only strings and booleans.
     */
    public record Snapshot(
            String parent,
            String child,
            String quarantineIdentity,
            String governanceIdentity,
            String readinessIdentity,
            String evidenceSummary,
            String repeatability,
            String breadthScope,
            String candidateRuntimeSide,
            String evidenceRuntimeSide,
            String currentRuntimeSide,
            String runtimeSideCompatibility,
            String effectiveReviewScope,
            String correctness,
            String safety,
            String lifecycleEligibility,
            String decision,
            String reason,
            boolean productivePromotionAttempted,
            boolean lifecycleWriteAttempted,
            boolean trustedGranted,
            boolean parentReleased,
            boolean p2cAttempted,
            boolean permanentApplied) {}

    private final CorrectiveChildPromotionReviewPolicy policy;
    private volatile Snapshot last;
}
