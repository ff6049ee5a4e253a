/*
 * Commits a previewed AVAILABLE-to-EXPERIMENTAL promotion request into the candidate disposition
 * event store. commit takes the caller's PREVIEW_READY preview and rebuilds a fresh one from the
 * current inputs, requiring the same logical identity and request. The fresh request is applied
 * through ManualCandidateAuthorityService under ModernCandidateDecisionPolicy, and the service
 * status is mapped onto this class's Status. The store is then read strictly to report the event
 * count and the candidate's effective disposition. Only a COMMITTED result reports lifecycleWrite
 * true; the evidence, trust, execution and permanent-authority flags are always false.
 */
package org.evrivel.experiment;

import java.io.IOException;

public final class GeneratedPromotionRequestProductiveCommitHandoff {
    public enum Status {
        COMMITTED,
        ALREADY_COMMITTED,
        NO_OP,
        BLOCKED,
        FAILED_CLOSED
    }

    public record Result(
            Status status,
            String requestIdentity,
            String candidateId,
            String effectiveDisposition,
            long authorityEventCount,
            boolean lifecycleWrite,
            boolean evidenceWrite,
            boolean trusted,
            boolean executionTriggered,
            boolean permanentAuthority,
            String detail) {}

    public Result commit(
            GeneratedEligiblePromotionRequestPreviewBridge.Result preview,
            GeneratedAvailablePromotionEligibilityFactsBridge.Result eligibility,
            GeneratedAvailableLifecycleModernDecisionReevaluationBridge.Result ready,
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot registry,
            CandidateCatalog catalog,
            CandidateExecutorRegistry executors,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CandidateDispositionEventStore authority,
            long recoveryEpochMs) {
        // The preview must be PREVIEW_READY with both its request and decision preview, and
        // recoveryEpochMs must not be negative.
        if (preview == null
                || preview.status()
                        != GeneratedEligiblePromotionRequestPreviewBridge.Status.PREVIEW_READY
                || preview.request() == null
                || preview.decisionPreview() == null
                || authority == null
                || recoveryEpochMs < 0) return blocked("complete ALLOW promotion preview and authority are required");
        // The preview request's own timestamp is reused, so the fresh preview is built for the
        // same instant as the one it is compared with.
        GeneratedEligiblePromotionRequestPreviewBridge.Result fresh =
                new GeneratedEligiblePromotionRequestPreviewBridge()
                        .preview(
                                eligibility,
                                ready,
                                registration,
                                registry,
                                catalog,
                                executors,
                                coherent,
                                current,
                                recapture,
                                preview.request().timestampEpochMs());
        // Both the logical identity and the full request must be equal; a change in any input that
        // alters either blocks the commit.
        if (fresh.status() != GeneratedEligiblePromotionRequestPreviewBridge.Status.PREVIEW_READY
                || !preview.logicalIdentity().equals(fresh.logicalIdentity())
                || !preview.request().equals(fresh.request()))
            return blocked("promotion request preview is stale or mismatched");
        ModernCandidateDecisionPolicy.Request request = fresh.request();
        // Any other transition is refused here, before the authority service is reached.
        if (request.evidence().currentDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
                || request.requestedDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)
            return blocked("only AVAILABLE to EXPERIMENTAL can be committed");
        // The optimization value identity comes from the request's own evidence, not from a
        // separate input.
        ManualCandidateAuthorityService.Result applied =
                new ManualCandidateAuthorityService(authority, new ModernCandidateDecisionPolicy())
                        .apply(
                                request,
                                coherent,
                                request.evidence().optimizationValueIdentity(),
                                recoveryEpochMs);
        // DEFERRED and BLOCKED both become BLOCKED, so only applied.detail tells them apart.
        Status status =
                switch (applied.status()) {
                    case COMMITTED -> Status.COMMITTED;
                    case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
                    case NO_OP -> Status.NO_OP;
                    case DEFERRED, BLOCKED -> Status.BLOCKED;
                    case FAILED_CLOSED -> Status.FAILED_CLOSED;
                };
        // The reported disposition is re-read from the authority store after the apply.
        String disposition = "UNAVAILABLE";
        // These defaults stay in the result when the read fails after a non-commit status.
        long events = 0;
        try {
            // inspectStrict may throw IOException, which the catch below handles together with
            // runtime failures.
            CandidateDispositionEventStore.StrictReadResult inspected = authority.inspectStrict();
            events = inspected.events().size();
            // The disposition comes from reducing every event in the store for this candidate's
            // id.
            disposition =
                    new CandidateDispositionReducer()
                            .effectiveDisposition(registration.candidate().candidateId(), inspected.events())
                            .name();
        } catch (IOException | RuntimeException ignored) {
            // An unreadable authority after a commit fails closed.
            if (status == Status.COMMITTED || status == Status.ALREADY_COMMITTED)
                return failed(preview, "committed authority could not be recaptured");
        }
        // NO_OP and ALREADY_COMMITTED report no lifecycle write; only a new commit does.
        boolean wrote = status == Status.COMMITTED;
        return new Result(
                status,
                preview.logicalIdentity(),
                registration.candidate().candidateId().value(),
                disposition,
                events,
                wrote,
                false,
                false,
                false,
                false,
                applied.detail());
    }

    /**
     * Identities are empty, and the disposition reads UNAVAILABLE with zero events.
     */
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, "", "", "UNAVAILABLE", 0, false, false, false, false, false, detail);
    }

    /**
     * Keeps the preview's logical identity but leaves the candidate id empty and reports zero
     * events.
     */
    private static Result failed(
            GeneratedEligiblePromotionRequestPreviewBridge.Result preview, String detail) {
        return new Result(
                Status.FAILED_CLOSED,
                preview.logicalIdentity(),
                "",
                "UNAVAILABLE",
                0,
                false,
                false,
                false,
                false,
                false,
                detail);
    }
}
