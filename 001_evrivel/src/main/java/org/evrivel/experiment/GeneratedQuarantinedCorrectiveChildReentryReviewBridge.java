/*
 * Checks whether a quarantined corrective child candidate may re-enter, confirming its lineage and
 * quarantine state before delegating to GeneratedQuarantinedCorrectiveReentryReviewBridge. review
 * follows the enrollment result's nested chain back to the child's registration. It finds the
 * parent registration in the registry by the child's first parent spec identity, and requires both
 * candidates to be QUARANTINED in the coherent lifecycle snapshot. The delegate's status is mapped
 * one-to-one, its full result is attached, and all seven action flags are false.
 */
package org.evrivel.experiment;

public final class GeneratedQuarantinedCorrectiveChildReentryReviewBridge {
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
            boolean reservation,
            boolean arm,
            boolean apply,
            String detail,
            GeneratedQuarantinedCorrectiveReentryReviewBridge.Result review) {}

    public Result review(
            GeneratedCorrectiveChildTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedCorrectiveChildTrustedQuarantineCommitBridge.Result quarantine,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent,
            CandidateDispositionEventStore events,
            QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus rollback,
            QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus recovery) {
        // Only the first links of the enrollment chain are null-checked; a stale coherent snapshot
        // blocks like a missing input.
        if (enrolled == null
                || enrolled.commit() == null
                || enrolled.commit().readiness() == null
                || quarantine == null
                || quarantine.quarantine() == null
                || registry == null
                || coherent == null
                || coherent.stale()) return blocked("fresh corrective-child recapture required");
        // Each step reads a record component, so a null link after readiness throws
        // NullPointerException, which this method does not catch.
        GeneratedCandidateRegistration child =
                enrolled.commit()
                        .readiness()
                        .promotion()
                        .preview()
                        .eligibility()
                        .decision()
                        .knowledge()
                        .finalized()
                        .settled()
                        .correctiveMeasured()
                        .applied()
                        .started()
                        .ready()
                        .armed()
                        .reservation()
                        .handoff()
                        .registration();
        // Null when no registration in the registry has the child's first parent spec identity.
        GeneratedCandidateRegistration parent = parent(child, registry);
        // The lifecycle snapshot is keyed by the candidate id's string value.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry childLife =
                coherent.lifecycle().candidates().get(child.candidate().candidateId().value());
        CandidateLifecycleMaterializedSnapshot.CandidateEntry parentLife =
                parent == null
                        ? null
                        : coherent.lifecycle()
                                .candidates()
                                .get(parent.candidate().candidateId().value());
        // True only when a parent was found and its spec identity is among the child's parent spec
        // identities.
        boolean lineage =
                parent != null
                        && child.strategySpec()
                                .lineage()
                                .parentSpecIdentities()
                                .contains(parent.strategySpec().identity().value());
        // Child and parent must both currently be QUARANTINED; any other disposition or a missing
        // lifecycle entry blocks before the delegate is called.
        if (!lineage
                || childLife == null
                || childLife.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || parentLife == null
                || parentLife.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
            return blocked("corrective lineage or quarantine lifecycle drift");
        // rollback, recovery, recapture and events pass to the delegate unchanged and unchecked
        // here, along with the child's registration and the quarantine record.
        GeneratedQuarantinedCorrectiveReentryReviewBridge.Result reviewed =
                new GeneratedQuarantinedCorrectiveReentryReviewBridge()
                        .review(
                                quarantine.quarantine(),
                                child,
                                registry,
                                recapture,
                                events,
                                rollback,
                                recovery);
        // Every delegate status has a same-named counterpart; adding a status there stops this
        // switch from compiling.
        Status status =
                switch (reviewed.status()) {
                    case ELIGIBLE -> Status.ELIGIBLE;
                    case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
                    case INSUFFICIENT -> Status.INSUFFICIENT;
                    case BLOCKED -> Status.BLOCKED;
                };
        return new Result(
                status,
                reviewed.reviewIdentity(),
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                reviewed.detail(),
                reviewed);
    }

    /**
     * Only the first parent spec identity in the lineage's iteration order is used. If several
     * registrations share that identity, the first in the registry's value order is returned.
     */
    private static GeneratedCandidateRegistration parent(
            GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot registry) {
        String spec =
                child.strategySpec().lineage().parentSpecIdentities().stream()
                        .findFirst()
                        .orElse("");
        return registry.registrations().values().stream()
                .filter(x -> x.strategySpec().identity().value().equals(spec))
                .findFirst()
                .orElse(null);
    }

    /**
     * Carries no review identity and no delegate result.
     */
    private static Result blocked(String detail) {
        return new Result(
                Status.BLOCKED,
                "",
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
