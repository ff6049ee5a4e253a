/*
 * Turns a submitted REVIEW_READY bound review into at most one commit. route rebuilds the review
 * from the live inputs and requires it to equal the submitted result. A REVOKE_SCOPE verdict then
 * goes to the scope-revocation bridge and a QUARANTINE verdict to the quarantine bridge. Each
 * bridge's outcome is mapped onto this wrapper's own Status, and the result carries the identities
 * plus call counts showing which bridge ran.
 */
package org.evrivel.experiment;

/** Routes one exact enclosed bound review to its revocation or quarantine commit. */
public final class BoundReviewProductiveRoutingWrapper {
    /**
     * Outcome of one route call; ALREADY_APPLIED covers a bridge that found the commit already
     * present or reconciled it.
     */
    public enum Status {
        REVOCATION_ROUTED,
        QUARANTINE_ROUTED,
        ALREADY_APPLIED,
        STALE_LIVE_AUTHORITY,
        BLOCKED
    }

    public enum Action {
        REVOCATION,
        QUARANTINE,
        NONE
    }

    /**
     * Identity fields are empty strings and both bridge results are null whenever no bridge ran;
     * otherwise exactly one of revocationCalls and quarantineCalls is 1 and only the matching
     * bridge result is set.
     */
    public record Result(
            Status status,
            Action action,
            String boundReviewIdentity,
            String trustOwnerBindingIdentity,
            String regressionResponseIdentity,
            String downstreamRequestIdentity,
            int revocationCalls,
            int quarantineCalls,
            GeneratedScopeRevocationCommitBridge.Result revocation,
            GeneratedTrustedStrategyQuarantineCommitBridge.Result quarantine,
            String detail) {}

    public Result route(
            BoundEvidenceLiveRegressionReviewWrapper.Result submitted,
            BoundSurveillanceEvidenceAdapter.Result bound,
            SurveillanceObservationWindowStateMachine.Result completed,
            SurveillanceOwnershipContracts.OwnershipDefinition definition,
            ReconstructedTrustSurveillanceLiveEnrollmentWrapper.Result enrollment,
            GeneratedCandidateRegistration registration,
            SurveillanceLiveOwnerRegistry owners,
            SurveillanceOwnershipDefinitionStore ownerStore,
            GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current,
            CandidateDispositionEventStore events,
            CorrectiveChildTrustReceiptStore receipts,
            long epochMs) {
        // The commit stores and a non-negative clock are checked here because the recapture below
        // does not take them; the other authorities are judged by that recapture.
        if (submitted == null
                || submitted.status() != BoundEvidenceLiveRegressionReviewWrapper.Status.REVIEW_READY
                || submitted.binding() == null
                || submitted.review() == null
                || events == null
                || receipts == null
                || epochMs < 0L) {
            return blocked("exact REVIEW_READY and commit authorities required");
        }
        // Re-runs the review from the live inputs instead of reusing submitted, so ownership or
        // decision changes since submission are caught.
        BoundEvidenceLiveRegressionReviewWrapper.Result recaptured =
                new BoundEvidenceLiveRegressionReviewWrapper().review(
                        bound, completed, definition, enrollment, registration, owners, ownerStore, current);
        // A stale live authority is reported as stale rather than blocked, and keeps the
        // recapture's detail.
        if (recaptured.status() == BoundEvidenceLiveRegressionReviewWrapper.Status.STALE_LIVE_AUTHORITY) {
            return stale(recaptured.detail());
        }
        // Record equality compares every component, so any drift in binding, review or detail
        // between submission and recapture blocks the route.
        if (recaptured.status() != BoundEvidenceLiveRegressionReviewWrapper.Status.REVIEW_READY
                || !recaptured.equals(submitted)) {
            return blocked("bound review recapture mismatch");
        }
        GeneratedTrustRegressionReviewBridge.Result review = recaptured.review();
        if (review.status() == GeneratedTrustRegressionReviewBridge.Status.REVOKE_SCOPE) {
            // The registry and recapture come from the same current bundle that the recapture
            // above was checked against.
            GeneratedScopeRevocationCommitBridge.Result result =
                    new GeneratedScopeRevocationCommitBridge().commit(
                            review, registration, current.registry(), current.recapture(),
                            events, receipts, epochMs);
            // For example, a STALE_DISCARDED commit becomes STALE_LIVE_AUTHORITY, and any bridge
            // status not listed falls to BLOCKED.
            Status status = switch (result.status()) {
                case COMMITTED -> Status.REVOCATION_ROUTED;
                case ALREADY_COMMITTED, RECONCILED -> Status.ALREADY_APPLIED;
                case STALE_DISCARDED -> Status.STALE_LIVE_AUTHORITY;
                default -> Status.BLOCKED;
            };
            return new Result(status, Action.REVOCATION, recaptured.binding().identity(),
                    recaptured.binding().ownerIdentity(), review.responseIdentity(),
                    result.requestIdentity(), 1, 0, result, null, result.detail());
        }
        if (review.status() == GeneratedTrustRegressionReviewBridge.Status.QUARANTINE) {
            GeneratedTrustedStrategyQuarantineCommitBridge.Result result =
                    new GeneratedTrustedStrategyQuarantineCommitBridge().commit(
                            review, registration, current.registry(), current.recapture(),
                            events, receipts, epochMs);
            // Same mapping as the revocation branch, except that COMMITTED is reported as
            // QUARANTINE_ROUTED.
            Status status = switch (result.status()) {
                case COMMITTED -> Status.QUARANTINE_ROUTED;
                case ALREADY_COMMITTED, RECONCILED -> Status.ALREADY_APPLIED;
                case STALE_DISCARDED -> Status.STALE_LIVE_AUTHORITY;
                default -> Status.BLOCKED;
            };
            return new Result(status, Action.QUARANTINE, recaptured.binding().identity(),
                    recaptured.binding().ownerIdentity(), review.responseIdentity(),
                    result.requestIdentity(), 0, 1, null, result, result.detail());
        }
        // Any review status other than REVOKE_SCOPE or QUARANTINE reaches this point, and nothing
        // is committed.
        return blocked("enclosed CLOSED review has no productive route");
    }

    /**
     * Stale and blocked results share the empty-identity, zero-call shape and differ only in
     * status.
     */
    private static Result stale(String d) {
        return new Result(Status.STALE_LIVE_AUTHORITY, Action.NONE, "", "", "", "", 0, 0,
                null, null, d);
    }

    private static Result blocked(String d) {
        return new Result(Status.BLOCKED, Action.NONE, "", "", "", "", 0, 0, null, null, d);
    }
}
