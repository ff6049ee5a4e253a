/*
 * Decides whether a reconstructed trust commit can be enrolled for surveillance under the current
 * runtime. evaluate validates the reconstruction and its observations, then resolves decision
 * capabilities once. Next it cross-checks the receipt, request, registration, lifecycle entry and
 * runtime identity against each other. Only when all of these agree does it call enrollment, once.
 * Each result records how many capability and enrollment calls were made, and its four write flags
 * are false. Both bridges are created per wrapper instance and reused across calls.
 */
package org.evrivel.experiment;

/**
 * Bridge from already reconstructed trust to the current decision capabilities
 * and the existing narrow enrollment. It performs no receipt, lifecycle or trust
 * write and takes no surveillance ownership.
 */
public final class ReconstructedTrustSurveillanceLiveEnrollmentWrapper {
    public enum Status { ELIGIBLE_FOR_SURVEILLANCE_NOW, STALE_LIVE_AUTHORITY, BLOCKED }

    /**
     * capabilityCalls and enrollmentCalls are each 0 or 1, and show how far evaluation got before
     * returning.
     */
    public record Result(Status status,
                         GeneratedTrustedSurveillanceEnrollmentBridge.Result enrollment,
                         String reconstructionIdentity, String runtimeIdentity,
                         int capabilityCalls, int enrollmentCalls,
                         boolean receiptWrite, boolean lifecycleWrite, boolean trustWrite,
                         boolean surveillanceOwnership, String detail) {}

    private final GeneratedCandidateCurrentDecisionCapabilityBridge capabilities =
            new GeneratedCandidateCurrentDecisionCapabilityBridge();
    private final GeneratedTrustedSurveillanceEnrollmentBridge enrollment =
            new GeneratedTrustedSurveillanceEnrollmentBridge();

    public Result evaluate(DurableTrustCommitReconstructionAuthority.Result reconstruction,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
            GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator,
            CanonicalModernExecutorWiring wiring,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
        // knowledge, coordinator and wiring are not checked here; they go straight to the
        // capability bridge.
        if (reconstruction == null || reconstruction.status()
                != DurableTrustCommitReconstructionAuthority.Status.RECONSTRUCTED
                || reconstruction.commit() == null || reconstruction.request() == null
                || reconstruction.receipt() == null || registration == null
                || captured == null || current == null) {
            return out(Status.BLOCKED, null, reconstruction, "", 0, 0,
                    "exact receipt-backed reconstruction required");
        }
        // Only the same object passed twice is rejected. Two distinct but equal captures pass this
        // check.
        if (captured == current) return out(Status.BLOCKED, null, reconstruction, "", 0, 0,
                "independent captured/current runtime observations required");
        GeneratedCandidateCurrentDecisionCapabilityBridge.Result resolved =
                capabilities.resolve(knowledge, registration, coordinator, wiring, captured, current);
        if (resolved.status() != GeneratedCandidateCurrentDecisionCapabilityBridge.Status.DECISION_CAPABILITIES_AVAILABLE
                || resolved.bundle() == null) {
            // Only RUNTIME_NOT_CURRENT is reported as stale; any other failure, or a missing
            // bundle, is BLOCKED. Either way the one capability call is counted.
            Status status = resolved.status() == GeneratedCandidateCurrentDecisionCapabilityBridge.Status.RUNTIME_NOT_CURRENT
                    ? Status.STALE_LIVE_AUTHORITY : Status.BLOCKED;
            return out(status, null, reconstruction, "", 1, 0, resolved.detail());
        }
        var bundle = resolved.bundle();
        TrustedCommitReceiptStore.Receipt receipt = reconstruction.receipt();
        GeneralTrustedScopeRequest request = reconstruction.request();
        // The lifecycle entry is looked up by the receipt's candidate id and may be null. The
        // chain below checks for null before reading it.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle =
                bundle.coherent().lifecycle().candidates().get(receipt.candidateId());
        // The checks run in order and stop at the first mismatch. Commit, receipt and request must
        // agree on request identity. The receipt must match the registration, and the recaptured
        // context and side. The scope must equal context joined to the side name by "|". The
        // lifecycle entry must be TRUSTED under the receipt's scope. The bundle must carry the
        // current session and epoch, compared with ==, and the current target. The runtime
        // identity must be session:epoch:target:canonical identity.
        boolean exact = reconstruction.commit().requestIdentity().equals(receipt.requestIdentity())
                && reconstruction.commit().requestIdentity().equals(request.requestIdentity())
                && receipt.requestBinding().equals(request.requestIdentity())
                && receipt.registrationIdentity().equals(registration.registrationIdentity())
                && receipt.candidateId().equals(registration.candidate().candidateId().value())
                && receipt.sourceIdentity().equals(registration.adapterSourceIdentity())
                && receipt.context().equals(bundle.recapture().context())
                && receipt.runtimeSide().equals(bundle.recapture().side().name())
                && receipt.scopeIdentity().equals(request.trustedScope().identity())
                && request.trustedScope().effectiveScope().equals(bundle.recapture().context()
                        + "|" + bundle.recapture().side().name())
                && lifecycle != null
                && lifecycle.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                && lifecycle.authorityScope() != null
                && lifecycle.authorityScope().identity().equals(receipt.scopeIdentity())
                && bundle.serverSessionId() == current.serverSessionId()
                && bundle.reloadEpoch() == current.reloadEpoch()
                && bundle.observedTargetKey().equals(current.observedTargetKey())
                && bundle.runtimeIdentity().equals(current.serverSessionId() + ":"
                        + current.reloadEpoch() + ":" + current.observedTargetKey()
                        + ":" + current.current().canonicalIdentity());
        // Any mismatch is treated as stale rather than blocked, and the result keeps the bundle's
        // runtime identity for diagnosis.
        if (!exact) return out(Status.STALE_LIVE_AUTHORITY, null, reconstruction,
                bundle.runtimeIdentity(), 1, 0, "reconstructed trust is not live-current");
        // Enrollment uses the registry, recapture, coherent and current views from the bundle just
        // verified, not the caller's captures.
        var enrolled = enrollment.enroll(reconstruction.commit(), registration, bundle.registry(),
                bundle.recapture(), bundle.coherent(), bundle.current());
        // A failed enrollment still returns its result, so the caller can see the enrollment
        // detail alongside a BLOCKED status.
        if (enrolled.status() != GeneratedTrustedSurveillanceEnrollmentBridge.Status.SURVEILLANCE_ENROLLED) {
            return out(Status.BLOCKED, enrolled, reconstruction, bundle.runtimeIdentity(), 1, 1, enrolled.detail());
        }
        return out(Status.ELIGIBLE_FOR_SURVEILLANCE_NOW, enrolled, reconstruction, bundle.runtimeIdentity(), 1, 1,
                "reconstructed trust is currently eligible for surveillance evaluation");
    }

    private static Result out(Status status,
            GeneratedTrustedSurveillanceEnrollmentBridge.Result enrollment,
            DurableTrustCommitReconstructionAuthority.Result reconstruction,
            String runtimeIdentity, int capabilityCalls, int enrollmentCalls, String detail) {
        // A null reconstruction yields an empty reconstruction identity, so this helper also
        // serves the first guard.
        return new Result(status, enrollment, reconstruction == null ? "" : reconstruction.reconstructionIdentity(),
                runtimeIdentity, capabilityCalls, enrollmentCalls,
                false, false, false, false, detail);
    }
}
