/*
 * Guards a quarantine commit for a second-generation corrective child, then delegates it to the
 * first-generation quarantine commit bridge and relabels the result. The caller passes the
 * second-generation enrollment and the regression review built from it, and the review must point
 * back to that same enrollment. Before delegating, the child must still be TRUSTED and its parent
 * and grandparent QUARANTINED in the coherent snapshot; otherwise the call returns BLOCKED and
 * never passes the event or receipt stores on.
 */
package org.evrivel.experiment;

/**
 * Commits a second-generation trust regression quarantine through the first-generation corrective
 * child commit bridge.
 */
public final class GeneratedSecondGenerationCorrectiveTrustedQuarantineCommitBridge {
    public enum Status {
        COMMITTED,
        ALREADY_COMMITTED,
        RECONCILED,
        NO_QUARANTINE,
        BLOCKED,
        STALE_DISCARDED,
        HEALTH_FAILURE
    }

    /**
     * ancestorsModified, thirdGenerationStarted, reservation, arm and apply are false in every
     * result from this class; committed holds the inner result and is null only when this class
     * blocks.
     */
    public record Result(
            Status status,
            String disposition,
            long eventCount,
            boolean lifecycleWrite,
            boolean historyRetained,
            boolean evidenceRetained,
            boolean ancestorsModified,
            boolean thirdGenerationStarted,
            boolean reservation,
            boolean arm,
            boolean apply,
            String detail,
            GeneratedCorrectiveChildTrustedQuarantineCommitBridge.Result committed) {}

    /**
     * synchronized serializes calls on one instance, so two commits through the same bridge cannot
     * interleave their checks with the inner call; calls on different instances are not ordered by
     * it.
     */
    public synchronized Result commit(
            GeneratedSecondGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedSecondGenerationCorrectiveTrustRegressionReviewBridge.Result review,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent,
            CandidateDispositionEventStore events,
            CorrectiveChildTrustReceiptStore receipts,
            long nowEpochMillis) {
        // Record equality ties the review to this enrollment: every component of
        // review.enrollment() must equal the given result, so a review made from another
        // enrollment is rejected.
        if (enrolled == null
                || enrolled.enrollment() == null
                || review == null
                || review.review() == null
                || !enrolled.equals(review.enrollment())
                || registry == null
                || coherent == null)
            return blocked("complete child2 quarantine facts required");
        // A missing child or ancestor is not reported on its own here; the null chain leaves its
        // lifecycle null, which falls into the same lineage-drift block below.
        var child =
                registry.registrations().get(enrolled.candidateId());
        var parent = child == null ? null : parent(child, registry);
        var grandparent = parent == null ? null : parent(parent, registry);
        var states = coherent.lifecycle().candidates();
        var childLifecycle =
                child == null ? null : states.get(child.candidate().candidateId().value());
        var parentLifecycle =
                parent == null ? null : states.get(parent.candidate().candidateId().value());
        var grandparentLifecycle =
                grandparent == null ? null : states.get(grandparent.candidate().candidateId().value());
        // Dispositions are checked as they stand before the commit: the child still TRUSTED and
        // both ancestors already QUARANTINED.
        if (childLifecycle == null
                || childLifecycle.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                || parentLifecycle == null
                || grandparentLifecycle == null
                || parentLifecycle.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || grandparentLifecycle.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return blocked("child2 quarantine lineage drift");
        }
        // The inner bridge receives the first-generation enrollment and review nested in the
        // second-generation arguments, together with both stores and the caller's clock reading.
        var childResult =
                new GeneratedCorrectiveChildTrustedQuarantineCommitBridge()
                        .commit(
                                enrolled.enrollment(),
                                review.review(),
                                registry,
                                recapture,
                                coherent,
                                events,
                                receipts,
                                nowEpochMillis);
        // One-to-one mapping over all seven statuses; with no default, a new inner constant must
        // be added here before this compiles.
        var status =
                switch (childResult.status()) {
                    case COMMITTED -> Status.COMMITTED;
                    case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
                    case RECONCILED -> Status.RECONCILED;
                    case NO_QUARANTINE -> Status.NO_QUARANTINE;
                    case BLOCKED -> Status.BLOCKED;
                    case STALE_DISCARDED -> Status.STALE_DISCARDED;
                    case HEALTH_FAILURE -> Status.HEALTH_FAILURE;
                };
        // Disposition, event count, lifecycle write and the two retention flags come from the
        // inner result; the five flags after them are fixed to false.
        return new Result(
                status,
                childResult.disposition(),
                childResult.eventCount(),
                childResult.lifecycleWrite(),
                childResult.historyRetained(),
                childResult.evidenceRetained(),
                false,
                false,
                false,
                false,
                false,
                childResult.detail(),
                childResult);
    }

    /**
     * Same first-parent lookup as the review bridge: the first listed parent identity, then the
     * first registration with that spec identity, else null.
     */
    private static GeneratedCandidateRegistration parent(
            GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot registry) {
        String specIdentity =
                child.strategySpec().lineage().parentSpecIdentities().stream()
                        .findFirst()
                        .orElse("");
        return registry.registrations().values().stream()
                .filter(x -> x.strategySpec().identity().value().equals(specIdentity))
                .findFirst()
                .orElse(null);
    }

    /**
     * BLOCKED with an empty disposition, zero events, every flag false and no inner result.
     */
    private static Result blocked(String detail) {
        return new Result(
                Status.BLOCKED,
                "",
                0,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                detail,
                null);
    }
}
