/*
 * Produces RECOVERY telemetry for one fixed capture key. It reads the sustained state, the
 * provenance result and the recovery readiness twice through the suppliers and compares the two
 * hashed snapshots. capture rejects any other key, and snapshot requires the verifier to report
 * VALID_CURRENT and the readiness, controller binding, baseline and handoff to agree with the key.
 * Only two identical snapshots yield AVAILABLE_ONLY telemetry; every other path gives UNAVAILABLE,
 * or null when the key itself is null. The positive flag is false on every path.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

import org.evrivel.OperationalTransferService;
import org.evrivel.SustainedRuntimeProvenanceVerifier;

/**
 * Exposes recovery readiness only when it is recaptured identically for the exact bound window.
 * Readiness is reported as availability only, never as positive recovery proof.
 */
public final class WindowBoundCurrentRecoveryReadinessProvider
        implements
        WindowBoundCurrentObservationTelemetryProducer.Provider {
    /**
     * Version tag mixed into both the snapshot identity and the evidence hash, so changing it
     * changes every emitted evidence value.
     */
    public static final String POLICY_VERSION =
            "window-bound-current-recovery-readiness-available-v1";

    /**
     * The only key this provider answers for; set once and compared by equals in capture.
     */
    private final WindowBoundCurrentOutcomeAuthority.CaptureKey boundKey;
    /**
     * Each supplier is read again on every snapshot, so the two snapshots taken in one capture can
     * observe different values.
     */
    private final Supplier<OperationalTransferService.CurrentSustainedState> current;
    private final Supplier<TrustedSustainedIntentProvenanceProducer.Result> authority;
    private final Supplier<OperationalTransferService.RecoveryReadiness> readiness;

    public WindowBoundCurrentRecoveryReadinessProvider(
            final WindowBoundCurrentOutcomeAuthority.CaptureKey boundKey,
            final Supplier<OperationalTransferService.CurrentSustainedState> current,
            final Supplier<TrustedSustainedIntentProvenanceProducer.Result> authority,
            final Supplier<OperationalTransferService.RecoveryReadiness> readiness) {
        // All four sources are required at construction, so capture never has to handle a missing
        // source.
        if (boundKey == null || current == null || authority == null || readiness == null) {
            throw new IllegalArgumentException(
                    "exact window, sustained authority and recovery readiness required");
        }
        this.boundKey = boundKey;
        this.current = current;
        this.authority = authority;
        this.readiness = readiness;
    }

    @Override
    public WindowBoundCurrentObservationTelemetryProducer.Telemetry capture(
            final WindowBoundCurrentOutcomeAuthority.CaptureKey key) {
        // A foreign key gets UNAVAILABLE telemetry for that key rather than an error; a null key
        // yields null because unavailable has no key to bind.
        if (key == null || !boundKey.equals(key)) {
            return unavailable(key);
        }
        // Two back-to-back snapshots: if any input changes between them, for example a new
        // recovery identity on the second read, the identities differ and the result is
        // UNAVAILABLE.
        final Snapshot first = snapshot(key);
        final Snapshot fresh = snapshot(key);
        if (first == null || fresh == null || !first.identity.equals(fresh.identity)) {
            return unavailable(key);
        }
        // Evidence rehashes the policy and key around the already hashed snapshot identity,
        // binding the published value to this exact window.
        final String evidence = "sha256:" + ContractValues.sha256(
                POLICY_VERSION + "|" + key + "|" + fresh.identity);
        // AVAILABLE_ONLY with the positive flag false reports readiness as present, not as proof
        // of recovery.
        return WindowBoundCurrentObservationTelemetryProducer.Telemetry.create(
                WindowBoundCurrentObservationTelemetryProducer.Dimension.RECOVERY,
                key,
                WindowBoundCurrentObservationTelemetryProducer.Level.AVAILABLE_ONLY,
                evidence,
                false);
    }

    private Snapshot snapshot(
            final WindowBoundCurrentOutcomeAuthority.CaptureKey key) {
        try {
            final OperationalTransferService.CurrentSustainedState state = current.get();
            final TrustedSustainedIntentProvenanceProducer.Result exact = authority.get();
            final OperationalTransferService.RecoveryReadiness recovery = readiness.get();
            // A new verifier is built for each snapshot and receives the state and provenance
            // result exactly as just supplied.
            final SustainedRuntimeProvenanceVerifier.Result validation =
                    new SustainedRuntimeProvenanceVerifier().verify(state, exact);
            // Any failing condition discards the snapshot. The state must be VALID_CURRENT and
            // readiness must be addressable. Readiness must carry the verifier's provenance
            // identity, the controller binding's transition id and the controller baseline's id.
            // The handoff must match the key on every field that matches compares.
            if (validation.status()
                    != SustainedRuntimeProvenanceVerifier.Status.VALID_CURRENT
                    || exact == null || exact.handoff() == null || state == null
                    || state.controller() == null || state.controller().baseline() == null
                    || recovery == null || !recovery.addressable()
                    || !validation.provenanceIdentity().equals(recovery.provenanceIdentity())
                    || !recovery.transitionId().equals(state.controller().binding().transitionId())
                    || !recovery.baselineIdentity().equals(
                            state.controller().baseline().baselineId())
                    || !matches(key, exact.handoff())) {
                return null;
            }
            // The snapshot identity covers the key, the verifier's reference identity and the
            // readiness identity, so a change in any of them between the two reads is detected.
            final String identity = "sha256:" + ContractValues.sha256(
                    POLICY_VERSION + "|" + key + "|" + validation.referenceIdentity()
                            + "|" + recovery.identity());
            return new Snapshot(identity);
        } catch (final Throwable unavailable) {
            return null;
        }
    }

    /**
     * Compares the nine identity fields that the key shares with the handoff; every one must be
     * equal.
     */
    private static boolean matches(
            final WindowBoundCurrentOutcomeAuthority.CaptureKey key,
            final TrustedSustainedIntentProvenanceHandoff.Handoff handoff) {
        return key.candidateId().equals(handoff.candidateId())
                && key.strategyIdentity().equals(handoff.strategyIdentity())
                && key.registrationIdentity().equals(handoff.registrationIdentity())
                && key.context().equals(handoff.context())
                && key.runtimeSide().equals(handoff.runtimeSide())
                && key.sourceIdentity().equals(handoff.sourceIdentity())
                && key.scopeIdentity().equals(handoff.scopeIdentity())
                && key.trustReceiptIdentity().equals(handoff.trustReceiptIdentity())
                && key.trustRequestIdentity().equals(handoff.trustRequestIdentity());
    }

    /**
     * Shared negative result with empty evidence and positive false, or null when there is no key
     * to report against.
     */
    private static WindowBoundCurrentObservationTelemetryProducer.Telemetry unavailable(
            final WindowBoundCurrentOutcomeAuthority.CaptureKey key) {
        return key == null ? null : WindowBoundCurrentObservationTelemetryProducer.Telemetry.create(
                WindowBoundCurrentObservationTelemetryProducer.Dimension.RECOVERY,
                key,
                WindowBoundCurrentObservationTelemetryProducer.Level.UNAVAILABLE,
                "",
                false);
    }

    /**
     * Holds only the hashed identity, so the two snapshots compare by a single string.
     */
    private record Snapshot(String identity) {
    }
}
