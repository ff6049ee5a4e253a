/*
 * Tears down live surveillance for an ownership definition once a regression review has been
 * durably routed to revocation or quarantine. The routing result, bound review, ownership
 * definition, candidate registration and the review's surveillance facts must first agree on every
 * identity; then the live-owner registry is checked for a conflicting owner, and only then is the
 * scheduler called. Mismatches return BLOCKED and conflicting authority returns
 * STALE_LIVE_AUTHORITY, both with empty identities and zero call counts and before any
 * invalidation is attempted.
 */
package org.evrivel.experiment;

import java.util.Optional;

/**
 * Invalidates the surveillance owner bound to a durably routed regression review, once routing, trust and
 * ownership definition are shown to bind exactly.
 */
public final class PostCommitSurveillanceInvalidationWrapper {
    public enum Status {
        COMMITTED_AND_INVALIDATED,
        ALREADY_APPLIED_AND_INVALIDATED,
        NOTHING_LIVE_TO_INVALIDATE,
        STALE_LIVE_AUTHORITY,
        BLOCKED
    }

    public record Result(
            Status status,
            String definitionIdentity,
            String ownerIdentity,
            String boundReviewIdentity,
            String downstreamRequestIdentity,
            int invalidationCalls,
            int cancelCalls,
            boolean ownerWasLive,
            String detail) {}

    public Result invalidate(
            BoundReviewProductiveRoutingWrapper.Result routed,
            BoundEvidenceLiveRegressionReviewWrapper.Result boundReview,
            SurveillanceOwnershipContracts.OwnershipDefinition definition,
            GeneratedCandidateRegistration registration,
            SurveillanceLiveOwnerRegistry owners,
            SurveillanceSchedulerAdapter scheduler) {
        if (routed == null
                || boundReview == null
                || definition == null
                || registration == null
                || owners == null
                || scheduler == null) {
            return blocked("complete post-commit binding required");
        }
        if (routed.status() == BoundReviewProductiveRoutingWrapper.Status.STALE_LIVE_AUTHORITY) {
            return stale("routing authority was stale");
        }
        // Only REVOCATION_ROUTED, QUARANTINE_ROUTED and ALREADY_APPLIED count as durably applied;
        // any other routing status blocks at the next check.
        boolean pipelineApplied = routed.status()
                        == BoundReviewProductiveRoutingWrapper.Status.REVOCATION_ROUTED
                || routed.status() == BoundReviewProductiveRoutingWrapper.Status.QUARANTINE_ROUTED
                || routed.status() == BoundReviewProductiveRoutingWrapper.Status.ALREADY_APPLIED;
        if (!pipelineApplied || boundReview.status() != BoundEvidenceLiveRegressionReviewWrapper.Status.REVIEW_READY
                || boundReview.binding() == null
                || boundReview.review() == null) {
            return blocked("durably applied bound review required");
        }
        var binding = boundReview.binding();
        var review = boundReview.review();
        // Revocation and quarantine exclude each other: each needs its own downstream object
        // present, the other absent, the matching review status, and the routed request identity
        // equal to that object's request identity.
        boolean revocation = routed.action() == BoundReviewProductiveRoutingWrapper.Action.REVOCATION
                && routed.revocation() != null
                && routed.quarantine() == null
                && review.status() == GeneratedTrustRegressionReviewBridge.Status.REVOKE_SCOPE
                && routed.downstreamRequestIdentity()
                        .equals(routed.revocation().requestIdentity());
        boolean quarantine = routed.action() == BoundReviewProductiveRoutingWrapper.Action.QUARANTINE
                && routed.quarantine() != null
                && routed.revocation() == null
                && review.status() == GeneratedTrustRegressionReviewBridge.Status.QUARANTINE
                && routed.downstreamRequestIdentity()
                        .equals(routed.quarantine().requestIdentity());
        // Absent response facts leave sf null, which makes the exact check fail instead of
        // throwing, because sf is tested before it is used.
        var sf = review.responseFacts() == null ? null : review.responseFacts().surveillanceFacts();
        // Chains routing to binding, binding to definition, definition to a schema-version-2
        // registration, and the surveillance facts to definition. The effective scope must be
        // context and runtime side joined by "|", so context "c" with side "s" must give "c|s".
        boolean exact = (revocation || quarantine)
                && routed.boundReviewIdentity().equals(binding.identity())
                && routed.trustOwnerBindingIdentity().equals(binding.ownerIdentity())
                && routed.regressionResponseIdentity()
                        .equals(review.responseIdentity())
                && binding.definitionIdentity().equals(definition.identity())
                && binding.trustReceiptIdentity().equals(definition.trustReceiptIdentity())
                && binding.trustRequestIdentity().equals(definition.trustRequestIdentity())
                && registration.schemaVersion() == 2
                && definition.candidateId()
                        .equals(registration.candidate().candidateId().value())
                && definition.registrationIdentity()
                        .equals(registration.registrationIdentity())
                && definition.strategyIdentity()
                        .equals(registration.strategySpec().identity().value())
                && definition.context().equals(registration.canonicalRuntimeContext())
                && definition.runtimeSide().equals(registration.runtimeSide())
                && sf != null
                && sf.candidateId().equals(registration.candidate().candidateId())
                && sf.trustedScope().identity().equals(definition.scopeIdentity())
                && sf.trustedScope()
                        .effectiveScope()
                        .equals(definition.context() + "|" + definition.runtimeSide())
                && sf.contextIdentity().equals(definition.context());
        if (!exact) {
            return blocked("routing, trust or ownership definition binding mismatch");
        }
        // A live owner must be the one this binding names; having no live owner at all is
        // accepted, and the scheduler is still asked to invalidate.
        Optional<SurveillanceLiveOwnerRegistry.LiveOwner> live = owners.current(definition.identity());
        if (live.isPresent() && !live.get().ownerIdentity().equals(binding.ownerIdentity())) {
            return stale("a different surveillance owner is current");
        }
        boolean wasLive = live.isPresent();
        // The reason passed to the scheduler records the routed action and the downstream request
        // identity.
        var invalidated = scheduler.invalidate(
                definition.identity(),
                "durable " + routed.action() + " request " + routed.downstreamRequestIdentity());
        if (invalidated.status()
                != SurveillanceSchedulerAdapter.Status.INVALIDATED) {
            return blocked("existing surveillance teardown rejected invalidation");
        }
        // ALREADY_APPLIED routing takes precedence over liveness; otherwise the status tells
        // whether an owner was live before invalidation.
        Status status = routed.status()
                        == BoundReviewProductiveRoutingWrapper.Status.ALREADY_APPLIED
                ? Status.ALREADY_APPLIED_AND_INVALIDATED
                : (wasLive ? Status.COMMITTED_AND_INVALIDATED : Status.NOTHING_LIVE_TO_INVALIDATE);
        // invalidationCalls is 1 because this path makes exactly one scheduler call; cancelCalls
        // and detail come from the scheduler's answer.
        return new Result(
                status,
                definition.identity(),
                binding.ownerIdentity(),
                binding.identity(),
                routed.downstreamRequestIdentity(),
                1,
                invalidated.cancelCalls(),
                wasLive,
                invalidated.detail());
    }

    private static Result stale(String d) {
        return new Result(Status.STALE_LIVE_AUTHORITY, "", "", "", "", 0, 0, false, d);
    }

    private static Result blocked(String d) {
        return new Result(Status.BLOCKED, "", "", "", "", 0, 0, false, d);
    }
}
