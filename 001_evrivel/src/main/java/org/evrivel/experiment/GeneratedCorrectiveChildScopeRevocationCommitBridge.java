/*
 * Commits a REVOKE_SCOPE decision for a corrective child enrolled in trusted surveillance, after
 * confirming that the regression review said REVOKE_SCOPE and that the child's parent is still
 * QUARANTINED. The revocation itself is delegated to GeneratedScopeRevocationCommitBridge. The
 * delegate receives the review's inner result, the child registration, and both the event and
 * receipt stores. Its status, disposition, remaining scope and event count are passed through.
 */
package org.evrivel.experiment;

/** Commits an exact corrective REVOKE_SCOPE decision. */
public final class GeneratedCorrectiveChildScopeRevocationCommitBridge {
    public enum Status { COMMITTED, ALREADY_COMMITTED, RECONCILED, NO_REVOCATION,
        BLOCKED, STALE_DISCARDED, HEALTH_FAILURE }
    public record Result(Status status, String disposition, String remainingScope,
            long eventCount, boolean lifecycleWrite, boolean quarantineCommitted,
            boolean correctiveSynthesis, boolean reservation, boolean arm,
            boolean apply, String detail) {}

    public Result commit(
            GeneratedCorrectiveChildTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedCorrectiveChildTrustRegressionReviewBridge.Result review,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent, CandidateDispositionEventStore events,
            CorrectiveChildTrustReceiptStore receipts, long epochMs) {
        // Any review status other than REVOKE_SCOPE, such as CONTINUE or QUARANTINE, is rejected
        // here as BLOCKED. NO_REVOCATION can therefore only come from the delegate.
        if (enrolled == null || enrolled.commit() == null
                || enrolled.commit().readiness() == null || review == null
                || review.status() != GeneratedCorrectiveChildTrustRegressionReviewBridge
                .Status.REVOKE_SCOPE || review.review() == null || registry == null
                || coherent == null) return blocked("exact corrective REVOKE_SCOPE preview required");
        // The child registration is taken from the enrollment's commit, readiness and promotion
        // chain, back to the registration handoff.
        GeneratedCandidateRegistration child = enrolled.commit().readiness().promotion().preview()
                .eligibility().decision().knowledge().finalized().settled().correctiveMeasured()
                .applied().started().ready().armed().reservation().handoff().registration();
        GeneratedCandidateRegistration parent = parent(child, registry);
        // Parent quarantine is checked again at commit time, since the lifecycle snapshot passed
        // here may differ from the one the review saw.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry parentLife = parent == null ? null : coherent.lifecycle()
                .candidates().get(parent.candidate().candidateId().value());
        if (parentLife == null || parentLife.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return blocked("corrective parent quarantine drift");
        }
        GeneratedScopeRevocationCommitBridge.Result r = new
                GeneratedScopeRevocationCommitBridge().commit(review.review(),
                child, registry, recapture, events, receipts, epochMs);
        // Statuses map one to one, including RECONCILED, which this bridge only passes on.
        Status status = switch (r.status()) {
            case COMMITTED -> Status.COMMITTED;
            case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
            case RECONCILED -> Status.RECONCILED;
            case NO_REVOCATION -> Status.NO_REVOCATION;
            case BLOCKED -> Status.BLOCKED;
            case STALE_DISCARDED -> Status.STALE_DISCARDED;
            case HEALTH_FAILURE -> Status.HEALTH_FAILURE;
        };
        // lifecycleWrite comes from the delegate. quarantineCommitted and the synthesis,
        // reservation, arm and apply flags are always false here.
        return new Result(status, r.disposition(), r.remainingScope(), r.eventCount(),
                r.lifecycleWrite(), false, false, false, false, false, r.detail());
    }

    /**
     * Uses the first lineage parent spec identity only, and returns the first registration with
     * that spec identity or null.
     */
    private static GeneratedCandidateRegistration parent(
            GeneratedCandidateRegistration child,
            GeneratedCandidateRegistry.Snapshot registry) {
        String spec = child.strategySpec().lineage().parentSpecIdentities().stream()
                .findFirst().orElse("");
        return registry.registrations().values().stream().filter(r ->
                r.strategySpec().identity().value().equals(spec)).findFirst().orElse(null);
    }

    private static Result blocked(String d) {
        return new Result(Status.BLOCKED, "", "", 0, false, false, false, false, false,
                false, d);
    }
}
