/*
 * Builds a read-only preview of a request to move an AVAILABLE candidate to EXPERIMENTAL. preview
 * first recomputes the eligibility facts from the recapture inputs, and it requires the fresh
 * evidence identity to equal the one in the given eligibility before looking at that eligibility's
 * status. From the fresh evidence it builds a manual-review request and runs
 * ModernCandidateDecisionPolicy. Only an ALLOW outcome that carries a decision produces
 * PREVIEW_READY, and every Result reports its four write flags as false.
 */
package org.evrivel.experiment;

/**
 * Converts only a freshly recaptured eligibility proof into an
 * experimental-promotion request preview evaluated by the existing modern
 * decision policy.
 */
public final class GeneratedEligiblePromotionRequestPreviewBridge {
    public enum Status {
        PREVIEW_READY,
        NO_REQUEST,
        BLOCKED
    }

    /**
     * The request and decisionPreview fields are set only for PREVIEW_READY. logicalIdentity is
     * then the decision id, and it is blank otherwise.
     */
    public record Result(Status status,
                         ModernCandidateDecisionPolicy.Request request,
                         ModernCandidateDecision decisionPreview,
                         String logicalIdentity,
                         boolean lifecycleWrite,
                         boolean evidenceWrite,
                         boolean trustWrite,
                         boolean executionWrite,
                         String detail) { }

    public Result preview(GeneratedAvailablePromotionEligibilityFactsBridge.Result eligibility,
                          GeneratedAvailableLifecycleModernDecisionReevaluationBridge.Result ready,
                          GeneratedCandidateRegistration registration,
                          GeneratedCandidateRegistry.Snapshot registry,
                          CandidateCatalog catalog,
                          CandidateExecutorRegistry executors,
                          CoherentDecisionInputSnapshot coherent,
                          CurrentDecisionContext current,
                          GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
                          long timestampEpochMs) {
        // A negative timestamp blocks the preview, while zero is accepted.
        if (eligibility == null || ready == null || registration == null || registry == null
                || catalog == null || executors == null || coherent == null || current == null
                || recapture == null || timestampEpochMs < 0) return blocked("complete promotion preview recapture required");
        // The supplied eligibility contributes only its evidence identity and its status. All
        // other facts come from this fresh evaluation.
        GeneratedAvailablePromotionEligibilityFactsBridge.Result fresh =
                new GeneratedAvailablePromotionEligibilityFactsBridge().evaluate(
                        ready, registration, registry, catalog, executors, coherent, current, recapture);
        // Staleness is checked before eligibility. A stale input that is not ELIGIBLE therefore
        // reports BLOCKED rather than NO_REQUEST.
        if (fresh.status() == GeneratedAvailablePromotionEligibilityFactsBridge.Status.BLOCKED
                || fresh.evidence() == null || eligibility.evidence() == null
                || !fresh.evidence().evidenceIdentity().equals(
                        eligibility.evidence().evidenceIdentity())) return blocked("stale or mismatched promotion eligibility facts");
        if (eligibility.status() != GeneratedAvailablePromotionEligibilityFactsBridge.Status.ELIGIBLE) {
            return noRequest("only ELIGIBLE evidence can produce a promotion request preview");
        }
        // The request is built from the fresh evidence, not from the evidence in the supplied
        // eligibility.
        ModernDecisionEvidence evidence = fresh.evidence();
        // Blocks the preview if the candidate has left AVAILABLE or if the evidence describes a
        // different candidate from the registration.
        if (evidence.currentDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
                || !evidence.candidateId().equals(registration.candidate().candidateId())) {
            return blocked("promotion preview requires the exact AVAILABLE candidate");
        }
        // Targets EXPERIMENTAL with the manual-review reason and actor, and passes null for the
        // final field.
        ModernCandidateDecisionPolicy.Request request = new ModernCandidateDecisionPolicy.Request(
                evidence,
                CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL,
                ModernCandidateDecision.Reason.MANUAL_EXPERIMENTAL_REVIEW,
                ModernCandidateDecision.Actor.MANUAL_REVIEW,
                timestampEpochMs,
                null);
        ModernCandidateDecisionPolicy.Result evaluated = new ModernCandidateDecisionPolicy().evaluate(request);
        // Any outcome other than ALLOW, or an ALLOW without a decision, is reported as BLOCKED
        // with the policy's reason appended.
        if (evaluated.outcome() != ModernCandidateDecisionPolicy.Outcome.ALLOW
                || evaluated.decision() == null) {
            return blocked("existing modern decision policy rejected promotion preview: " + evaluated.reason());
        }
        return new Result(Status.PREVIEW_READY, request, evaluated.decision(),
                evaluated.decision().decisionId(), false, false, false, false,
                "read-only existing 6G AVAILABLE to EXPERIMENTAL request preview");
    }

    /**
     * Builds a NO_REQUEST result with no request, no decision and a blank identity.
     */
    private static Result noRequest(String detail) {
        return new Result(Status.NO_REQUEST, null, null, "", false, false, false, false, detail);
    }

    /**
     * Builds a BLOCKED result with no request, no decision and a blank identity.
     */
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, null, null, "", false, false, false, false, detail);
    }
}
