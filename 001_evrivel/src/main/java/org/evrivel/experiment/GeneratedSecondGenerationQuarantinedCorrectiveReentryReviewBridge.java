/*
 * Decides whether an enrolled second-generation corrective child whose quarantine has been
 * committed may be reviewed for re-entry, by checking freshness, lineage and dispositions before
 * delegating to the first-generation re-entry review bridge. Here the child itself must be
 * QUARANTINED along with its parent and grandparent. Rollback and recovery statuses pass unchecked
 * to the inner bridge, whose status is relabelled, and every action flag in the result stays
 * false.
 */
package org.evrivel.experiment;

/** Reviews only an enrolled + quarantined second-generation corrective child. */
public final class GeneratedSecondGenerationQuarantinedCorrectiveReentryReviewBridge {
    public enum Status {
        ELIGIBLE,
        NOT_ELIGIBLE,
        INSUFFICIENT,
        BLOCKED
    }

    public record Result(
            Status status,
            String reviewIdentity,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean intentCreated,
            boolean synthesis,
            boolean registration,
            boolean reservation,
            boolean arm,
            boolean apply,
            String detail,
            GeneratedQuarantinedCorrectiveChildReentryReviewBridge.Result review) {}

    public Result review(
            GeneratedSecondGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedSecondGenerationCorrectiveTrustedQuarantineCommitBridge.Result quarantine,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent,
            CandidateDispositionEventStore events,
            org.evrivel.experiment.QuarantinedTrustedStrategyCorrectiveReentryFacts
                            .RecoveryStatus
                    rollback,
            org.evrivel.experiment.QuarantinedTrustedStrategyCorrectiveReentryFacts
                            .RecoveryStatus
                    recovery) {
        // A stale coherent snapshot is rejected together with missing inputs, so the review only
        // runs on a fresh recapture; the quarantine result must also carry its inner commit, which
        // a blocked quarantine result never does.
        if (enrolled == null
                || enrolled.enrollment() == null
                || quarantine == null
                || quarantine.committed() == null
                || registry == null
                || coherent == null
                || coherent.stale()) {
            return blocked("fresh child2 quarantine recapture required");
        }
        // Nulls are carried through each step instead of returning early, so every failure reaches
        // the one combined check below.
        var child = registry.registrations().get(enrolled.candidateId());
        var parent = child == null ? null : parent(child, registry);
        var grandparent = parent == null ? null : parent(parent, registry);
        var states = coherent.lifecycle().candidates();
        var childLifecycle = child == null ? null : states.get(child.candidate().candidateId().value());
        var parentLifecycle =
                parent == null ? null : states.get(parent.candidate().candidateId().value());
        var grandparentLifecycle =
                grandparent == null
                        ? null
                        : states.get(grandparent.candidate().candidateId().value());
        // parent != null implies the child was found, so child is never dereferenced when absent.
        // Each link is also confirmed with contains on the whole parent list, not only the first
        // entry used by the lookup.
        boolean lineage =
                parent != null
                        && grandparent != null
                        && child.strategySpec()
                                .lineage()
                                .parentSpecIdentities()
                                .contains(parent.strategySpec().identity().value())
                        && parent.strategySpec()
                                .lineage()
                                .parentSpecIdentities()
                                .contains(grandparent.strategySpec().identity().value());
        // All three dispositions must be QUARANTINED; a child still TRUSTED blocks here.
        if (!lineage
                || childLifecycle == null
                || parentLifecycle == null
                || grandparentLifecycle == null
                || childLifecycle.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || parentLifecycle.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || grandparentLifecycle.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return blocked("child2 re-entry lineage or lifecycle drift");
        }
        // The inner review receives the first-generation enrollment and quarantine commit nested
        // in the outer results, plus the event store and both recovery statuses.
        var child1 =
                new GeneratedQuarantinedCorrectiveChildReentryReviewBridge()
                        .review(
                                enrolled.enrollment(),
                                quarantine.committed(),
                                registry,
                                recapture,
                                coherent,
                                events,
                                rollback,
                                recovery);
        // One-to-one mapping; a new inner status fails compilation until it is added.
        Status status =
                switch (child1.status()) {
                    case ELIGIBLE -> Status.ELIGIBLE;
                    case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
                    case INSUFFICIENT -> Status.INSUFFICIENT;
                    case BLOCKED -> Status.BLOCKED;
                };
        return new Result(
                status,
                child1.reviewIdentity(),
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                child1.detail(),
                child1);
    }

    /**
     * Follows only the first listed parent spec identity and returns the first registration
     * carrying it, or null.
     */
    private static GeneratedCandidateRegistration parent(
            GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot registry) {
        String parentIdentity =
                child.strategySpec().lineage().parentSpecIdentities().stream()
                        .findFirst()
                        .orElse("");
        return registry.registrations().values().stream()
                .filter(x -> x.strategySpec().identity().value().equals(parentIdentity))
                .findFirst()
                .orElse(null);
    }

    private static Result blocked(String detail) {
        return new Result(
                Status.BLOCKED, "", false, false, false, false, false, false, false, false, detail, null);
    }
}
