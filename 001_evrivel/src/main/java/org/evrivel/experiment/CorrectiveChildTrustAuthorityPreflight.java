/*
 * Runs the trust authority policy and keeps a flattened copy of the latest non-null evaluation for
 * readers. `evaluate` is synchronized and overwrites the volatile `last`. `snapshot()` reads that
 * field without locking, and a null input returns the policy's BLOCK result without touching the
 * stored snapshot.
 */
package org.evrivel.experiment;

/** Evaluates productive-trust authority and keeps the latest result as a snapshot. */
public final class CorrectiveChildTrustAuthorityPreflight {
    private final CorrectiveChildTrustAuthorityPolicy policy =
            new CorrectiveChildTrustAuthorityPolicy();
    /**
     * Initialising the field with the placeholder means readers never see null before the first
     * evaluation.
     */
    private volatile Snapshot last = empty();

    /**
     * The policy result is returned unchanged; the snapshot only records it alongside the facts.
     */
    public synchronized CorrectiveChildTrustAuthorityPolicy.Result evaluate(
            CorrectiveChildTrustAuthorityFacts f) {
        CorrectiveChildTrustAuthorityPolicy.Result r = policy.evaluate(f);
        if (f != null) {
            // The parent id is read through the review facts' readiness facts, because the
            // authority facts have no parent id of their own. Both the facts' effective scope and
            // the requested scope's effective scope are stored, so a scope mismatch behind
            // RUNTIME_OR_SCOPE_INVALID can be seen side by side. The seven trailing flags are
            // false in every snapshot written here.
            last =
                    new Snapshot(
                            f.reviewFacts().readinessFacts().parentCandidateId().value(),
                            f.currentChild().value(),
                            f.currentReviewIdentity(),
                            f.currentDisposition().name(),
                            r.targetDisposition().name(),
                            f.currentEvidenceSet(),
                            f.currentPromotion(),
                            f.currentQuarantineIdentity(),
                            f.currentRepeatability(),
                            f.currentBreadth(),
                            f.lateNegative(),
                            f.conflict(),
                            f.uncertainty(),
                            f.runtimeSide().name(),
                            f.effectiveScope(),
                            f.requestedScope().effectiveScope(),
                            f.requestedScope().identity(),
                            f.requestedScope().health().name(),
                            f.correctness().name(),
                            f.safety().name(),
                            f.rollback().name(),
                            f.recovery().name(),
                            r.decision().name(),
                            r.reason().name(),
                            r.trustRequestIdentity(),
                            false,
                            false,
                            false,
                            false,
                            false,
                            false,
                            false);
        }
        return r;
    }

    /**
     * This read is not synchronized and relies on the volatile field for visibility.
     */
    public Snapshot snapshot() {
        return last;
    }

    /**
     * The placeholder shows an AVAILABLE child targeting TRUSTED, zero counts, UNKNOWN states,
     * NOT_VERIFIED correctness, a NO_ACTION / REVIEW_NOT_ELIGIBLE outcome and an empty request
     * identity.
     */
    private static Snapshot empty() {
        return new Snapshot(
                "",
                "",
                "",
                "AVAILABLE",
                "TRUSTED",
                "",
                "",
                "",
                0,
                0,
                false,
                false,
                false,
                "UNKNOWN",
                "",
                "",
                "",
                "UNKNOWN",
                "NOT_VERIFIED",
                "UNKNOWN",
                "UNKNOWN",
                "UNKNOWN",
                "NO_ACTION",
                "REVIEW_NOT_ELIGIBLE",
                "",
                false,
                false,
                false,
                false,
                false,
                false,
                false);
    }

    /**
     * Enums are stored by name, so the record holds only strings, ints and booleans.
     */
    public record Snapshot(
            String parent,
            String child,
            String trustReviewIdentity,
            String currentDisposition,
            String targetDisposition,
            String evidenceSetIdentity,
            String promotionProvenance,
            String quarantineProvenance,
            int repeatability,
            int breadth,
            boolean lateNegative,
            boolean conflict,
            boolean uncertainty,
            String runtimeSide,
            String contextScope,
            String trustedAuthorityScope,
            String scopeIdentity,
            String scopeHealth,
            String correctness,
            String safety,
            String rollback,
            String recovery,
            String decision,
            String reason,
            String trustRequestIdentity,
            boolean writeAttempted,
            boolean eventPersisted,
            boolean trustedGranted,
            boolean parentReleased,
            boolean p2cAttempted,
            boolean executionTriggered,
            boolean permanentApplied) {}
}
