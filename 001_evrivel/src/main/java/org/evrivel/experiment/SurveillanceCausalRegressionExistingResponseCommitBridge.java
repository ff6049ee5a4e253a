/*
 * Commits a reviewed surveillance regression response as either a scope revocation or a quarantine
 * by handing it to the matching existing commit bridge. The commit method screens the review
 * status, re-resolves the runtime capture for the reviewed candidate, and checks that the
 * candidate's registration still matches what was reviewed. It then builds a recapture and an
 * existing-style review result, calls GeneratedScopeRevocationCommitBridge or
 * GeneratedTrustedStrategyQuarantineCommitBridge, and maps that bridge's status into this class's
 * Result. The event and receipt stores pass through unchanged, and the instance holds no state
 * between calls.
 */
package org.evrivel.experiment;

/** Composes reviewed existing trust response with exact generated runtime capture. */
public final class SurveillanceCausalRegressionExistingResponseCommitBridge {
    /**
     * The productive statuses carry identities and event counts from the delegate bridge; the
     * other outcomes are built by the helpers at the end with empty identities and zero events.
     */
    public enum Status { REVOCATION_COMMITTED, QUARANTINE_COMMITTED, ALREADY_COMMITTED, RECONCILED,
                         NO_ACTION, STALE_OR_MISMATCHED, BLOCKED, HEALTH_FAILURE }

    public record Result(Status status, String reviewIdentity, String responseIdentity,
                         String requestIdentity, String disposition, String remainingScope,
                         long eventCount, boolean lifecycleWrite, boolean revocationCommitted,
                         boolean quarantineCommitted, boolean executionTriggered, String detail) {
        /**
         * Null text fields become empty strings, so readers never see null. A negative event
         * count, both commit flags set at once, or executionTriggered set all throw, so a delegate
         * that reports execution makes construction fail instead of returning.
         */
        public Result { if (status == null) throw new IllegalArgumentException("status required");
            reviewIdentity = text(reviewIdentity); responseIdentity = text(responseIdentity);
            requestIdentity = text(requestIdentity); disposition = text(disposition);
            remainingScope = text(remainingScope); detail = text(detail);
            if (eventCount < 0) throw new IllegalArgumentException("eventCount must be non-negative");
            if (revocationCommitted && quarantineCommitted) throw new IllegalArgumentException("one minimum response only");
            if (executionTriggered) throw new IllegalArgumentException("response commit cannot execute corrective work");
        }
    }

    public Result commit(SurveillanceCausalRegressionExistingResponseReviewBridge.Result reviewed,
                         GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
                         CandidateDispositionEventStore events,
                         CorrectiveChildTrustReceiptStore receipts, long epochMs) {
        // Missing collaborators or a negative epoch return BLOCKED rather than throwing.
        if (reviewed == null || current == null || events == null || receipts == null || epochMs < 0)
            return blocked("complete response commit inputs required");
        // Reviews that found no response needed, or too little evidence, end as NO_ACTION and keep
        // the review's detail text.
        if (reviewed.status() == SurveillanceCausalRegressionExistingResponseReviewBridge.Status.NO_RESPONSE_REQUIRED
            || reviewed.status() == SurveillanceCausalRegressionExistingResponseReviewBridge.Status.INSUFFICIENT_EVIDENCE)
            return noAction(reviewed.detail());
        if (reviewed.status() == SurveillanceCausalRegressionExistingResponseReviewBridge.Status.STALE_OR_MISMATCHED)
            return stale(reviewed.detail());
        var review = reviewed.review();
        // The capture is swapped for the exact capture resolved for the reviewed candidate before
        // any readiness check. An empty Optional becomes null, which the next check turns into
        // BLOCKED.
        if (review != null) current = GeneralTrustedSurveillanceRuntimeResolver
                .exactOrSupplied(current, review.candidateId()).orElse(null);
        // The capture must be ready, its coherent view ready and not stale, and a current runtime
        // present; otherwise nothing is committed.
        if (review == null || current == null || !current.ready() || current.coherent() == null
            || !current.coherent().ready() || current.coherent().stale() || current.current() == null)
            return blocked("exact reviewed response and fresh generated runtime capture required");
        var registration = current.registry().registrations().get(review.candidateId());
        // Schema version 2, the registration identity, the candidate id and the canonical runtime
        // context must all still equal what was reviewed. Any change between review and commit
        // yields STALE_OR_MISMATCHED.
        if (registration == null || registration.schemaVersion() != 2
            || !registration.registrationIdentity().equals(review.registrationIdentity())
            || !registration.candidate().candidateId().value().equals(review.candidateId())
            || !registration.canonicalRuntimeContext().equals(current.current().canonicalIdentity()))
            return stale("registration/context changed after response review");
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side;
        // valueOf throws for an unknown or null side name, and both cases are caught as
        // RuntimeException and reported as BLOCKED.
        try { side = CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(registration.runtimeSide()); }
        catch (RuntimeException invalid) { return blocked("registration runtime side is not representable by CLOSED commit authority"); }
        // The recapture is assembled only from the freshly checked registration and the reviewed
        // candidate id, so the delegate validates against current data.
        var recapture = new GeneratedCandidateModernDecisionInputBridge.Recapture(
            registration.registrationIdentity(), review.candidateId(), registration.canonicalRuntimeContext(),
            side, registration.adapterSourceIdentity());
        GeneratedTrustRegressionReviewBridge.Status existingStatus;
        // The review status and the policy decision must agree. For example,
        // SCOPE_REVOCATION_REVIEW_READY paired with a quarantine decision is blocked as drift, and
        // any other review status is blocked.
        if (reviewed.status() == SurveillanceCausalRegressionExistingResponseReviewBridge.Status.SCOPE_REVOCATION_REVIEW_READY) {
            if (review.responseResult().decision() != TrustedStrategyRegressionResponsePolicy.Decision
                .ELIGIBLE_FOR_SCOPE_TRUST_REVOCATION_GATE) return blocked("scope-revocation review decision drift");
            existingStatus = GeneratedTrustRegressionReviewBridge.Status.REVOKE_SCOPE;
        } else if (reviewed.status() == SurveillanceCausalRegressionExistingResponseReviewBridge.Status.QUARANTINE_REVIEW_READY) {
            if (review.responseResult().decision() != TrustedStrategyRegressionResponsePolicy.Decision
                .ELIGIBLE_FOR_QUARANTINE_GATE) return blocked("quarantine review decision drift");
            existingStatus = GeneratedTrustRegressionReviewBridge.Status.QUARANTINE;
        } else return blocked("review is not eligible for a productive existing response commit");
        // The five false flags mark the synthesized review as not yet committed and not executing.
        // The delegate receives the surveillance assessment identity in place of its own review
        // identity.
        var existingReview = new GeneratedTrustRegressionReviewBridge.Result(existingStatus,
            review.surveillanceResult().assessmentIdentity(), review.responseResult().responseIdentity(),
            review.responseResult().revocationRequest(), review.responseFacts(), review.responseResult(),
            false, false, false, false, false, "surveillance causal response delegated to existing CLOSED commit authority");
        // Scope revocation path; its remaining scope is copied from the delegate.
        if (existingStatus == GeneratedTrustRegressionReviewBridge.Status.REVOKE_SCOPE) {
            var committed = new GeneratedScopeRevocationCommitBridge().commit(existingReview, registration,
                current.registry(), recapture, events, receipts, epochMs);
            return switch (committed.status()) {
                // Only a fresh commit passes through the delegate's lifecycleWrite flag.
                case COMMITTED -> new Result(Status.REVOCATION_COMMITTED, review.identity(),
                    review.responseResult().responseIdentity(), committed.requestIdentity(),
                    committed.disposition(), committed.remainingScope(), committed.eventCount(),
                    committed.lifecycleWrite(), true, false, false, committed.detail());
                // Already committed and reconciled outcomes report no lifecycle write but still
                // mark the revocation as committed.
                case ALREADY_COMMITTED -> new Result(Status.ALREADY_COMMITTED, review.identity(),
                    review.responseResult().responseIdentity(), committed.requestIdentity(),
                    committed.disposition(), committed.remainingScope(), committed.eventCount(),
                    false, true, false, false, committed.detail());
                case RECONCILED -> new Result(Status.RECONCILED, review.identity(),
                    review.responseResult().responseIdentity(), committed.requestIdentity(),
                    committed.disposition(), committed.remainingScope(), committed.eventCount(),
                    false, true, false, false, committed.detail());
                // Non-productive delegate statuses map one-to-one onto this class's helper
                // results, keeping the delegate's detail.
                case STALE_DISCARDED -> stale(committed.detail());
                case NO_REVOCATION -> noAction(committed.detail());
                case BLOCKED -> blocked(committed.detail());
                case HEALTH_FAILURE -> health(committed.detail());
            };
        }
        // Quarantine path, reached only when existingStatus is QUARANTINE; quarantine has no
        // remaining scope, so that field is left empty.
        var committed = new GeneratedTrustedStrategyQuarantineCommitBridge().commit(existingReview,
            registration, current.registry(), recapture, events, receipts, epochMs);
        return switch (committed.status()) {
            // executionTriggered is copied from the delegate, so a true value there makes the
            // Result constructor throw.
            case COMMITTED -> new Result(Status.QUARANTINE_COMMITTED, review.identity(),
                review.responseResult().responseIdentity(), committed.requestIdentity(),
                committed.disposition(), "", committed.eventCount(), committed.lifecycleWrite(),
                false, true, committed.executionTriggered(), committed.detail());
            // As with revocation, a repeat or reconciled quarantine reports no lifecycle write.
            case ALREADY_COMMITTED -> new Result(Status.ALREADY_COMMITTED, review.identity(),
                review.responseResult().responseIdentity(), committed.requestIdentity(),
                committed.disposition(), "", committed.eventCount(), false, false, true,
                committed.executionTriggered(), committed.detail());
            case RECONCILED -> new Result(Status.RECONCILED, review.identity(),
                review.responseResult().responseIdentity(), committed.requestIdentity(),
                committed.disposition(), "", committed.eventCount(), false, false, true,
                committed.executionTriggered(), committed.detail());
            // The delegate's NO_QUARANTINE maps to NO_ACTION, just as NO_REVOCATION does on the
            // revocation path.
            case STALE_DISCARDED -> stale(committed.detail());
            case NO_QUARANTINE -> noAction(committed.detail());
            case BLOCKED -> blocked(committed.detail());
            case HEALTH_FAILURE -> health(committed.detail());
        };
    }
    /**
     * Builds a non-productive result with empty identities, zero events and every flag false,
     * keeping only the detail text.
     */
    private static Result noAction(String d) { return new Result(Status.NO_ACTION,"","","","","",0,false,false,false,false,d); }
    private static Result stale(String d) { return new Result(Status.STALE_OR_MISMATCHED,"","","","","",0,false,false,false,false,d); }
    private static Result blocked(String d) { return new Result(Status.BLOCKED,"","","","","",0,false,false,false,false,d); }
    private static Result health(String d) { return new Result(Status.HEALTH_FAILURE,"","","","","",0,false,false,false,false,d); }
    /**
     * Maps null to the empty string and leaves other values unchanged.
     */
    private static String text(String v) { return v == null ? "" : v; }
}
