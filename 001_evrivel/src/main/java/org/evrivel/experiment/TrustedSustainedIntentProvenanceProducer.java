/*
 * Finds the single registration that is trusted right now by scanning committed trust receipts. It
 * uses two runtime captures that must describe the same session, epoch, target, context, chain
 * head and side. It takes the event store from the productive commit capability and opens the
 * receipt store next to it. For each committed receipt it reconstructs trust, builds an ownership
 * definition and a current decision bundle, and asks TrustedSustainedIntentProvenanceHandoff for a
 * handoff. Candidates that fail any step are skipped silently; exactly one READY handoff is
 * returned, and zero or several give BLOCKED.
 */
package org.evrivel.experiment;

import java.util.ArrayList;

public final class TrustedSustainedIntentProvenanceProducer {
    public enum Status { READY, NOT_TRUSTED, STALE, INCOMPLETE, BLOCKED }

    public record Result(Status status, TrustedSustainedIntentProvenanceHandoff.Handoff handoff,
            GeneratedCandidateRegistration registration, boolean intentWrite, boolean lifecycleWrite,
            boolean trustWrite, boolean registryWrite, String detail) {}

    public Result produce(ExperimentRuntimeObservationBridge.SustainedIntentRuntimeCapture initial,
            ExperimentRuntimeObservationBridge.SustainedIntentRuntimeCapture current,
            ExperimentCoordinator coordinator, CanonicalModernExecutorWiring wiring) {
        if (initial == null || current == null || coordinator == null || wiring == null
                || initial.generated() == null || current.generated() == null
                || !wiring.exactProductiveReference())
            return out(Status.INCOMPLETE, "complete current runtime authorities required");
        var initialCapture = initial.generated();
        var currentCapture = current.generated();
        // The two captures must be different objects yet agree on session, reload epoch, observed
        // target, context identity, registry chain head and runtime side, so one capture passed
        // twice counts as STALE.
        if (initialCapture == currentCapture
                || initialCapture.serverSessionId() != currentCapture.serverSessionId()
                || initialCapture.reloadEpoch() != currentCapture.reloadEpoch()
                || !initialCapture.observedTargetKey().equals(currentCapture.observedTargetKey())
                || !initialCapture.current().canonicalIdentity().equals(currentCapture.current().canonicalIdentity())
                || initialCapture.registry().health() == null || currentCapture.registry().health() == null
                || !initialCapture.registry().health().chainHead().equals(currentCapture.registry().health().chainHead())
                || initial.runtimeSide() != current.runtimeSide())
            return out(Status.STALE, "independent current runtime recapture drift");
        // The current capture's coherent input must be ready and not stale, because it is handed
        // on to both reconstruction and the handoff.
        if (!currentCapture.coherent().ready() || currentCapture.coherent().stale())
            return out(Status.STALE, "coherent decision input is not current");
        var commitCapability = coordinator.productivePromotionCommitCapability();
        if (commitCapability.status() != ExperimentCoordinator.ProductivePromotionCommitCapabilityStatus.COMMIT_CAPABILITY_AVAILABLE
                || commitCapability.capability() == null)
            return out(Status.INCOMPLETE, "productive trust event authority unavailable");
        var events = commitCapability.capability().eventStore();
        // The receipt store is opened at a path derived from the event store's path by
        // LiveTrustCommitCoordinatorWrapper.receiptPath.
        var receipts = new TrustedCommitReceiptStore(LiveTrustCommitCoordinatorWrapper.receiptPath(events.path()));
        var inspection = receipts.inspect();
        // Only CORRUPT health stops the scan; with any other health value the committed entries
        // are still examined.
        if (inspection.health() == TrustedCommitReceiptStore.Health.CORRUPT)
            return out(Status.BLOCKED, "trusted receipt authority corrupt");
        ArrayList<Result> ready = new ArrayList<>();
        for (var entry : inspection.entries().values()) {
            if (entry.state() != TrustedCommitReceiptStore.State.COMMITTED) continue;
            var receipt = entry.receipt();
            // Looks up, in the current registry, the registration whose identity the receipt
            // names; a receipt with no match is skipped.
            var registration = currentCapture.registry().registrations().values().stream()
                    .filter(r -> r.registrationIdentity().equals(receipt.registrationIdentity()))
                    .findFirst().orElse(null);
            // Skips receipts whose registration is not schema 2 or was registered for a different
            // runtime side or context than the current capture.
            if (registration == null || registration.schemaVersion() != 2
                    || !registration.runtimeSide().equals(current.runtimeSide().name())
                    || !registration.canonicalRuntimeContext().equals(currentCapture.current().canonicalIdentity()))
                continue;
            // A receipt whose request cannot be reconstructed from the events and receipts is
            // skipped, and so is one whose definition cannot be built.
            var reconstruction = new DurableTrustCommitReconstructionAuthority().reconstruct(
                    receipt.requestIdentity(), events, receipts, currentCapture.coherent());
            if (reconstruction.status() != DurableTrustCommitReconstructionAuthority.Status.RECONSTRUCTED)
                continue;
            SurveillanceOwnershipContracts.OwnershipDefinition definition;
            try { definition = SurveillanceOwnershipContracts.OwnershipDefinition.create(reconstruction, registration); }
            catch (RuntimeException mismatch) { continue; }
            // The recapture is built from the registration itself, so the handoff's recapture
            // checks pass by construction; receipt sources, bindings, trusted scope and the
            // physical vector still filter.
            var recapture = new GeneratedCandidateModernDecisionInputBridge.Recapture(
                    registration.registrationIdentity(), registration.candidate().candidateId().value(),
                    registration.canonicalRuntimeContext(), current.runtimeSide(),
                    registration.adapterSourceIdentity());
            // The final argument joins session, epoch, target and context with colons, for example
            // 7:2:t:c for session 7, epoch 2, target t and context c.
            var bundle = new GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle(
                    currentCapture.coherent(), wiring, currentCapture.registry(), currentCapture.catalog(),
                    currentCapture.current(), recapture, currentCapture.serverSessionId(),
                    currentCapture.reloadEpoch(), currentCapture.observedTargetKey(),
                    currentCapture.serverSessionId() + ":" + currentCapture.reloadEpoch() + ":"
                    + currentCapture.observedTargetKey() + ":" + currentCapture.current().canonicalIdentity());
            // currentCapture.registry() is passed both as the registry and inside the bundle,
            // which satisfies the handoff's same-object check.
            var handoff = new TrustedSustainedIntentProvenanceHandoff().create(reconstruction,
                    registration, currentCapture.registry(), bundle, definition);
            if (handoff.status() == TrustedSustainedIntentProvenanceHandoff.Status.READY)
                ready.add(new Result(Status.READY, handoff.handoff(), registration,
                        false, false, false, false, "exact current trusted registration discovered"));
        }
        if (ready.isEmpty()) return out(Status.BLOCKED, "no exact current trusted registration");
        // Ambiguity is refused rather than resolved: two READY receipts give BLOCKED with no
        // handoff.
        if (ready.size() != 1) return out(Status.BLOCKED, "trusted sustained registration is ambiguous");
        return ready.get(0);
    }
    /**
     * Non-ready result: no handoff, no registration, and all write flags false.
     */
    private static Result out(Status status, String detail) {
        return new Result(status, null, null, false, false, false, false, detail);
    }
}
