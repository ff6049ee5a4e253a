/*
 * Commits a scope-authorized trust request to the installed disposition event store after
 * rechecking live authority, and calls the commit boundary at most once per call. commitInternal
 * checks the inputs and gets the coordinator's commit capability. It then reads the event store
 * strictly, to find an earlier event with the request identity and to pick a timestamp later than
 * every stored one. Next it resolves the current decision capabilities and recomputes the preview,
 * which must yield an equal request. A receipt is prepared in a sibling file before the boundary
 * call and finalized afterwards, and decision inputs are marked dirty only on a fresh commit.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Rechecks live authority for a scope-authorized trust preview against a stable request, then enters
 * the autonomous trust boundary once. A committed trust event is paired with a forward-only receipt
 * and invalidates the coordinator's decision inputs.
 */
public final class LiveTrustCommitCoordinatorWrapper {
    /**
     * STALE_LIVE_AUTHORITY covers three cases: the runtime is not current, the recomputed preview
     * differs, or the boundary discards the request as stale; every other refusal is BLOCKED.
     */
    public enum Status { COMMITTED_AND_INVALIDATED, ALREADY_COMMITTED, BLOCKED, STALE_LIVE_AUTHORITY }

    /**
     * The five call counters are each 0 or 1 and show how far the sequence got before returning.
     * trustWrite and lifecycleWrite are true only when commit has status COMMITTED; the other four
     * flags are always false.
     */
    public record Result(Status status,
                         GeneralAutonomousTrustCommitBoundary.Result commit,
                         EvidenceBackedTrustScopePreviewBridge.Result recapturedPreview,
                         int capabilityCalls,
                         int currentBundleCalls,
                         int previewCalls,
                         int commitCalls,
                         int invalidationCalls,
                         boolean trustWrite,
                         boolean lifecycleWrite,
                         boolean evidenceWrite,
                         boolean promotion,
                         boolean surveillance,
                         boolean execution,
                         String detail) { }

    private final GeneratedCandidateCurrentDecisionCapabilityBridge currentCapabilities =
            new GeneratedCandidateCurrentDecisionCapabilityBridge();
    private final EvidenceBackedTrustScopePreviewBridge previewBridge =
            new EvidenceBackedTrustScopePreviewBridge();
    private final GeneralAutonomousTrustCommitBoundary boundary =
            new GeneralAutonomousTrustCommitBoundary();

    /**
     * Package-private variant without a runtime scope: it passes null and false, so the
     * runtime-scope check is skipped and the four-argument preview is used.
     */
    Result commit(EvidenceBackedTrustScopePreviewBridge.Result authorizedPreview,
                  ReservationReplayExperimentalTrustReadinessBridge.Result readiness,
                  GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
                  GeneratedCandidateRegistration registration,
                  ExperimentCoordinator coordinator,
                  CanonicalModernExecutorWiring wiring,
                  GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
                  GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
        return commitInternal(authorizedPreview, readiness, knowledge, registration, coordinator,
                wiring, captured, current, null, false);
    }

    /**
     * Public variant that requires an AUTHORIZED runtime scope and forwards it to the recomputed
     * preview.
     */
    public Result commit(EvidenceBackedTrustScopePreviewBridge.Result authorizedPreview,
                  ReservationReplayExperimentalTrustReadinessBridge.Result readiness,
                  GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
                  GeneratedCandidateRegistration registration,
                  ExperimentCoordinator coordinator,
                  CanonicalModernExecutorWiring wiring,
                  GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
                  GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
                  GeneratedRuntimeEffectScopeAuthority.Result runtimeScope) {
        return commitInternal(authorizedPreview, readiness, knowledge, registration, coordinator,
                wiring, captured, current, runtimeScope, true);
    }

    private Result commitInternal(EvidenceBackedTrustScopePreviewBridge.Result authorizedPreview,
                          ReservationReplayExperimentalTrustReadinessBridge.Result readiness,
                          GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
                          GeneratedCandidateRegistration registration,
                          ExperimentCoordinator coordinator,
                          CanonicalModernExecutorWiring wiring,
                          GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
                          GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
                          GeneratedRuntimeEffectScopeAuthority.Result runtimeScope,
                          boolean requireRuntimeScope) {
        // knowledge, wiring and both captures are not checked here; they go straight to the
        // capability resolver.
        if (authorizedPreview == null || authorizedPreview.status() != EvidenceBackedTrustScopePreviewBridge.Status.PREVIEW_READY
                || authorizedPreview.preview() == null
                || authorizedPreview.preview().request() == null
                || readiness == null || registration == null || coordinator == null
                || (requireRuntimeScope && (runtimeScope == null
                        || runtimeScope.status() != GeneratedRuntimeEffectScopeAuthority.Status.AUTHORIZED))) {
            return out(Status.BLOCKED, null, null, 0, 0, 0, 0, 0,
                    "complete scope-authorized trust preview required");
        }
        // From here on every result reports capabilityCalls = 1.
        ExperimentCoordinator.ProductivePromotionCommitCapabilityResult capability = coordinator.productivePromotionCommitCapability();
        if (capability.status() != ExperimentCoordinator.ProductivePromotionCommitCapabilityStatus.COMMIT_CAPABILITY_AVAILABLE
                || capability.capability() == null) return out(Status.BLOCKED, null, null, 1, 0, 0, 0, 0, capability.detail());

        ExperimentCoordinator.ProductivePromotionCommitCapability installed = capability.capability();
        GeneralTrustedScopeRequest request = authorizedPreview.preview().request();
        // Starting timestamp for the commit; it can only be raised by the strict read below.
        long commitEpoch = installed.commitEpochMs();
        CandidateDispositionEvent existing = null;
        TrustedCommitReceiptStore.Entry pendingReceipt = null;
        // Receipts are kept beside the event file, at the path built by receiptPath.
        TrustedCommitReceiptStore receiptStore = new TrustedCommitReceiptStore(
                receiptPath(installed.eventStore().path()));
        try {
            CandidateDispositionEventStore.StrictReadResult strict = installed.eventStore().inspectStrict();
            // The request identity is also the event id of the event this call writes, so a match
            // means the request was already written.
            existing = strict.events().stream().filter(event -> event.eventId().equals(request.requestIdentity())).findFirst().orElse(null);
            if (existing != null) {
                // Reusing an identity is allowed only when the stored event matches exactly on
                // type, source, candidate, evidence reference and scope identity.
                if (!exact(existing, request)) return out(Status.BLOCKED, null, null, 1, 0, 0, 0, 0,
                        "trust request identity is bound to different authority");
                TrustedCommitReceiptStore.Inspection receipts = receiptStore.inspect();
                if (receipts.health() == TrustedCommitReceiptStore.Health.CORRUPT) return out(Status.BLOCKED,
                        null, null, 1, 0, 0, 0, 0, "trusted commit receipt authority corrupt");
                TrustedCommitReceiptStore.Entry receipt = receipts.entries().get(request.requestIdentity());
                // A missing receipt (legacy event) or a finalized one returns a synthesized
                // ALREADY_COMMITTED without calling the boundary. A receipt that is only prepared
                // is kept, so this attempt can go on and finalize it.
                if (receipt == null || receipt.state() == TrustedCommitReceiptStore.State.COMMITTED) {
                    // The replay reports the current number of stored events and no writes.
                    GeneralAutonomousTrustCommitBoundary.Result replay = new GeneralAutonomousTrustCommitBoundary.Result(
                            GeneralAutonomousTrustCommitBoundary.Status.ALREADY_COMMITTED, request.requestIdentity(),
                            request.candidateId().value(), CandidateDispositionEvent.Source.AUTONOMOUS_GENERAL_TRUST.name(),
                            "TRUSTED", request.trustedScope().identity(), strict.events().size(), false, false, false,
                            false, false, receipt == null ? "legacy trust event has no forward-only receipt"
                            : "exact general scope-bound trust event already committed");
                    return out(Status.ALREADY_COMMITTED, replay, authorizedPreview, 1, 0, 0, 0, 0, replay.detail());
                }
                pendingReceipt = receipt;
            }
            // Example: installed epoch 1000 and newest stored event 1500 give commitEpoch 1501;
            // newest 800 keeps 1000. An empty store yields -1, so the installed epoch stands.
            long lastEpoch = strict.events().stream().mapToLong(CandidateDispositionEvent::timestampEpochMs).max().orElse(-1L);
            // Stops lastEpoch + 1 from wrapping to Long.MIN_VALUE.
            if (lastEpoch == Long.MAX_VALUE) return out(Status.BLOCKED, null, null, 1, 0, 0, 0, 0,
                    "disposition authority timestamp bound exhausted");
            commitEpoch = Math.max(commitEpoch, lastEpoch + 1L);
        } catch (IOException | RuntimeException failure) {
            return out(Status.BLOCKED, null, null, 1, 0, 0, 0, 0, "productive disposition authority unavailable: "
                    + failure.getMessage());
        }

        // Capabilities are resolved only after the store read has passed, and they supply the
        // bundle used by both the preview and the boundary.
        GeneratedCandidateCurrentDecisionCapabilityBridge.Result resolved = currentCapabilities.resolve(
                knowledge, registration, coordinator, wiring, captured, current);
        // Only RUNTIME_NOT_CURRENT is treated as stale; every other resolver failure blocks.
        if (resolved.status() != GeneratedCandidateCurrentDecisionCapabilityBridge.Status.DECISION_CAPABILITIES_AVAILABLE
                || resolved.bundle() == null) return out(
                        resolved.status() == GeneratedCandidateCurrentDecisionCapabilityBridge.Status.RUNTIME_NOT_CURRENT
                                ? Status.STALE_LIVE_AUTHORITY : Status.BLOCKED,
                        null, null, 1, 1, 0, 0, 0, resolved.detail());
        GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle = resolved.bundle();
        // Recomputes the preview from the recaptured authority and the current bundle. Any
        // difference in the resulting request means live authority moved since authorization.
        EvidenceBackedTrustScopePreviewBridge.Result freshPreview = requireRuntimeScope
                ? previewBridge.preview(authorizedPreview.recapturedAuthority(), readiness, registration,
                bundle, runtimeScope, coordinator)
                : previewBridge.preview(authorizedPreview.recapturedAuthority(), readiness, registration, bundle);
        if (freshPreview.status() != EvidenceBackedTrustScopePreviewBridge.Status.PREVIEW_READY
                || !authorizedPreview.preview().request().equals(freshPreview.preview().request())) {
            return out(Status.STALE_LIVE_AUTHORITY, null, freshPreview, 1, 1, 1, 0, 0,
                    "scope-authorized trust preview changed");
        }

        // This event is built only to hash it into a new receipt; it uses the request identity as
        // its id and the chosen commitEpoch.
        CandidateDispositionEvent predictedEvent = new CandidateDispositionEvent(
                5, request.requestIdentity(), request.candidateId(),
                CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION,
                CandidateDispositionEvent.Reason.VERIFIED_SCOPE_REPRESENTATION,
                request.readinessEvidenceIdentity(), commitEpoch,
                CandidateDispositionEvent.Source.AUTONOMOUS_GENERAL_TRUST, null, null, null, null,
                request.trustedScope());
        // A pending receipt is reused as it is, so its stored hash stays the one prepared by the
        // earlier attempt.
        TrustedCommitReceiptStore.Receipt receipt = pendingReceipt == null
                ? TrustedCommitReceiptStore.Receipt.create(request, bundle.coherent(),
                new CandidateDispositionEventCodec().eventHash(predictedEvent)) : pendingReceipt.receipt();
        try {
            // The receipt is prepared before the event write. If the process stops after the
            // write, the next call finds the event with a prepared receipt and resumes through the
            // branch above.
            if (receiptStore.prepare(receipt) == TrustedCommitReceiptStore.WriteStatus.CONFLICT) {
                return out(Status.BLOCKED, null, freshPreview, 1, 1, 1, 0, 0,
                        "trust commit receipt identity conflict");
            }
        } catch (IOException failure) {
            return out(Status.BLOCKED, null, freshPreview, 1, 1, 1, 0, 0,
                    "trust commit receipt prepare unavailable");
        }
        // The boundary receives the same commitEpoch that went into the receipt hash.
        GeneralAutonomousTrustCommitBoundary.Result committed = boundary.commit(freshPreview.preview(),
                readiness.readiness(), registration, bundle.recapture(), bundle.coherent(),
                installed.eventStore(), commitEpoch);
        // Exhaustive switch over the boundary's statuses; a new boundary status will not compile
        // until it is mapped here.
        Status status = switch (committed.status()) {
            case COMMITTED -> Status.COMMITTED_AND_INVALIDATED;
            case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
            case STALE_DISCARDED -> Status.STALE_LIVE_AUTHORITY;
            case BLOCKED, HEALTH_FAILURE -> Status.BLOCKED;
        };
        int invalidations = 0;
        // Both COMMITTED and ALREADY_COMMITTED finalize the receipt. If finalizing fails after a
        // fresh commit, the result is BLOCKED, yet out still reports trustWrite as true.
        if (committed.status() == GeneralAutonomousTrustCommitBoundary.Status.COMMITTED
                || committed.status() == GeneralAutonomousTrustCommitBoundary.Status.ALREADY_COMMITTED) {
            try {
                if (receiptStore.commit(receipt, installed.eventStore()) == TrustedCommitReceiptStore.WriteStatus.CONFLICT) {
                    return out(Status.BLOCKED, committed, freshPreview, 1, 1, 1, 1, 0,
                            "trust commit receipt finalize conflict");
                }
            } catch (IOException failure) {
                return out(Status.BLOCKED, committed, freshPreview, 1, 1, 1, 1, 0,
                        "trust event committed but receipt reconciliation required");
            }
        }
        // Only a fresh write invalidates decision inputs; a replayed commit leaves them untouched.
        if (committed.status() == GeneralAutonomousTrustCommitBoundary.Status.COMMITTED) {
            coordinator.markDecisionInputsDirty("trust-experimental-to-scoped-trusted");
            invalidations = 1;
        }
        return out(status, committed, freshPreview, 1, 1, 1, 1, invalidations, committed.detail());
    }

    /**
     * Example: /data/events.jsonl resolves to /data/events.jsonl.trusted-commit-receipts.jsonl in
     * the same directory.
     */
    static Path receiptPath(Path eventPath) {
        return eventPath.resolveSibling(eventPath.getFileName() + ".trusted-commit-receipts.jsonl");
    }

    /**
     * The scope comparison uses identity() rather than whole-object equality, and an event with no
     * scope never matches.
     */
    private static boolean exact(CandidateDispositionEvent event, GeneralTrustedScopeRequest request) {
        return event.eventType() == CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION
                && event.source() == CandidateDispositionEvent.Source.AUTONOMOUS_GENERAL_TRUST
                && event.candidateId().equals(request.candidateId())
                && event.evidenceReference().equals(request.readinessEvidenceIdentity())
                && event.trustedAuthorityScope() != null
                && event.trustedAuthorityScope().identity().equals(request.trustedScope().identity());
    }

    /**
     * Derives the write flags from the boundary result alone, so every early exit with a null
     * commit reports no writes.
     */
    private static Result out(Status status, GeneralAutonomousTrustCommitBoundary.Result commit,
                              EvidenceBackedTrustScopePreviewBridge.Result preview,
                              int capabilityCalls, int currentCalls, int previewCalls, int commitCalls,
                              int invalidationCalls, String detail) {
        boolean write = commit != null && commit.status() == GeneralAutonomousTrustCommitBoundary.Status.COMMITTED;
        return new Result(status, commit, preview, capabilityCalls, currentCalls, previewCalls, commitCalls,
                invalidationCalls, write, write, false, false, false, false, detail);
    }
}
