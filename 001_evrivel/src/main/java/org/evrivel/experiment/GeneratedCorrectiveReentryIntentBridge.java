/*
 * Turns an ELIGIBLE quarantined corrective reentry review into a corrective reentry intent. It
 * first confirms that the registration still matches the registry snapshot and the recapture. It
 * then captures intent facts from the review's quarantine provenance and lets
 * CorrectiveReentryIntentPreflight decide. Null inputs, drift or a preflight rejection give
 * BLOCKED, and a review with any other status gives NO_INTENT.
 */
package org.evrivel.experiment;

/** Converts an eligible corrective reentry review into a bounded corrective reentry intent. */
public final class GeneratedCorrectiveReentryIntentBridge {
    public enum Status { INTENT_READY, NO_INTENT, BLOCKED }

    /**
     * budget holds the preflight's maximum descendant intents on success and 1 otherwise.
     * trustInherited, evidenceInherited, reservationCreated and rehabilitationAttempted are false
     * in every result built here.
     */
    public record Result(Status status, CorrectiveReentryIntent intent, String decisionIdentity,
        CorrectiveReentryIntentFacts intentFacts,
        CorrectiveReentryIntentPolicy.Result intentResult, int budget,
        boolean trustInherited, boolean evidenceInherited, boolean lifecycleWrite,
        boolean childRegistration, boolean reservationCreated, boolean executionTriggered,
        boolean releaseAttempted, boolean rehabilitationAttempted, String detail) {}

    public Result preview(GeneratedQuarantinedCorrectiveReentryReviewBridge.Result review,
            GeneratedCandidateRegistration registration, GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
        if (review == null || registration == null || registry == null || recapture == null)
            return blocked("complete corrective intent facts required");
        if (review.status() != GeneratedQuarantinedCorrectiveReentryReviewBridge.Status.ELIGIBLE)
            return noIntent("only ELIGIBLE review can produce an intent");
        if (review.reviewFacts() == null || review.reviewResult() == null)
            return blocked("review authority facts unavailable");
        GeneratedCandidateRegistration current = registry.registrations()
            .get(registration.candidate().candidateId().value());
        // The registration must equal the registry's current entry for its candidate. It must also
        // agree with the recapture on registration identity, candidate id, runtime context, side
        // name and adapter source. Finally, the review's identity must equal its result's reentry
        // identity.
        boolean exact = registration.equals(current)
            && registration.registrationIdentity().equals(recapture.registrationIdentity())
            && registration.candidate().candidateId().value().equals(recapture.candidateId())
            && registration.canonicalRuntimeContext().equals(recapture.context())
            && registration.runtimeSide().equals(recapture.side().name())
            && registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
            && review.reviewIdentity().equals(review.reviewResult().reentryIdentity());
        if (!exact) return blocked("corrective intent recapture drift");
        var p = review.reviewFacts().quarantineEvent().autonomousTrustedStrategyQuarantineProvenance();
        String strategy = registration.strategySpec().identity().value();
        String fingerprint = GeneratedCandidateSemanticFingerprint.of(registration.strategySpec());
        // Strategy identity and semantic fingerprint are each passed twice from the one
        // registration. Side and context pair the registration's values with the recapture's,
        // which the exact check above already equated.
        var facts = CorrectiveReentryIntentFacts.capture(review.reviewFacts(), review.reviewResult(),
            review.reviewIdentity(), p.identity(), p.failureEvidenceIdentity(), p.trustedScopeIdentity(),
            review.reviewFacts().lineageIdentity(), strategy, strategy, fingerprint, fingerprint,
            registration.runtimeSide(), recapture.side().name(), registration.canonicalRuntimeContext(),
            recapture.context(), 1, 0, false, false);
        var result = new CorrectiveReentryIntentPreflight().evaluate(facts);
        // Any outcome other than ALLOW_CORRECTIVE_REENTRY_INTENT with a non-null intent is
        // BLOCKED, not NO_INTENT.
        if (result.decision() != CorrectiveReentryIntentPolicy.Decision.ALLOW_CORRECTIVE_REENTRY_INTENT
                || result.intent() == null) return blocked("existing corrective intent gate rejected facts");
        // The lifecycle write, child registration, execution and release flags are copied from the
        // preflight result rather than fixed false.
        return new Result(Status.INTENT_READY, result.intent(), result.decisionIdentity(), facts, result,
            result.maximumDescendantIntents(), false, false, result.lifecycleWriteAttempted(),
            result.childRegistrationAttempted(), false, result.executionTriggered(),
            result.releaseAttempted(), false, "existing bounded corrective intent ready");
    }

    private static Result noIntent(String d) {
        return new Result(Status.NO_INTENT, null, "", null, null, 1, false, false,
            false, false, false, false, false, false, d);
    }
    private static Result blocked(String d) {
        return new Result(Status.BLOCKED, null, "", null, null, 1, false, false,
            false, false, false, false, false, false, d);
    }
}
