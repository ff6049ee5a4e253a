/*
 * Reports whether rollback is available for one bound window key, as ROLLBACK telemetry. capture
 * reads each of the three suppliers once, checks the current sustained state against the trusted
 * intent provenance with a new SustainedRuntimeProvenanceVerifier, and requires an addressable
 * rollback with the same provenance identity and a handoff matching the key field by field.
 * Success yields AVAILABLE_ONLY with sha256 evidence; any failed check yields UNAVAILABLE, and a
 * null key yields null.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

import org.evrivel.OperationalTransferService;
import org.evrivel.SustainedRuntimeProvenanceVerifier;

public final class WindowBoundSustainedRollbackAvailabilityProvider
        implements WindowBoundCurrentObservationTelemetryProducer.Provider {
    /**
     * The only key this provider answers for; the constructor accepts nulls and capture treats any
     * null collaborator as unavailable.
     */
    private final WindowBoundCurrentOutcomeAuthority.CaptureKey boundKey;
    private final Supplier<OperationalTransferService.CurrentSustainedState> current;
    private final Supplier<TrustedSustainedIntentProvenanceProducer.Result> authority;
    private final Supplier<OperationalTransferService.RollbackAddressability> addressability;

    public WindowBoundSustainedRollbackAvailabilityProvider(
            WindowBoundCurrentOutcomeAuthority.CaptureKey boundKey,
            Supplier<OperationalTransferService.CurrentSustainedState> current,
            Supplier<TrustedSustainedIntentProvenanceProducer.Result> authority,
            Supplier<OperationalTransferService.RollbackAddressability> addressability) {
        this.boundKey = boundKey; this.current = current; this.authority = authority; this.addressability = addressability;
    }
    @Override public WindowBoundCurrentObservationTelemetryProducer.Telemetry capture(
            WindowBoundCurrentOutcomeAuthority.CaptureKey key) {
        // Runs before any supplier is called, so a foreign or missing key never triggers state
        // reads.
        if (key == null || boundKey == null || !boundKey.equals(key) || current == null
                || authority == null || addressability == null) return unavailable(key);
        // Each supplier is read once, so every check below works on the same snapshot.
        OperationalTransferService.CurrentSustainedState c = current.get();
        TrustedSustainedIntentProvenanceProducer.Result exact = authority.get();
        OperationalTransferService.RollbackAddressability a = addressability.get();
        SustainedRuntimeProvenanceVerifier.Result v = new SustainedRuntimeProvenanceVerifier().verify(c, exact);
        // Any one failed condition gives UNAVAILABLE; the provenance identity must match so the
        // addressable rollback belongs to the verified state.
        if (v.status() != SustainedRuntimeProvenanceVerifier.Status.VALID_CURRENT || exact == null
                || exact.handoff() == null || a == null || !a.addressable()
                || !v.provenanceIdentity().equals(a.provenanceIdentity()) || !matches(key, exact.handoff()))
            return unavailable(key);
        // The versioned prefix, the key's string form, the verified reference identity and the
        // rollback identity all feed the hash, so a change in any of them changes the evidence.
        String evidence = "sha256:" + ContractValues.sha256(
                "window-bound-sustained-rollback-available-v1|" + key + "|" + v.referenceIdentity()
                        + "|" + a.identity());
        return WindowBoundCurrentObservationTelemetryProducer.Telemetry.create(
                WindowBoundCurrentObservationTelemetryProducer.Dimension.ROLLBACK,
                key, WindowBoundCurrentObservationTelemetryProducer.Level.AVAILABLE_ONLY, evidence, false);
    }
    /**
     * Nine identity fields must match, including scope and both trust identities, so a handoff for
     * another scope or trust receipt is rejected.
     */
    private static boolean matches(WindowBoundCurrentOutcomeAuthority.CaptureKey key,
                                   TrustedSustainedIntentProvenanceHandoff.Handoff h) {
        return key.candidateId().equals(h.candidateId())
                && key.strategyIdentity().equals(h.strategyIdentity())
                && key.registrationIdentity().equals(h.registrationIdentity())
                && key.context().equals(h.context()) && key.runtimeSide().equals(h.runtimeSide())
                && key.sourceIdentity().equals(h.sourceIdentity())
                && key.scopeIdentity().equals(h.scopeIdentity())
                && key.trustReceiptIdentity().equals(h.trustReceiptIdentity())
                && key.trustRequestIdentity().equals(h.trustRequestIdentity());
    }
    private static WindowBoundCurrentObservationTelemetryProducer.Telemetry unavailable(
            WindowBoundCurrentOutcomeAuthority.CaptureKey key) {
        // A null key has nothing to attach telemetry to, so null is returned instead of an
        // UNAVAILABLE record.
        return key == null ? null : WindowBoundCurrentObservationTelemetryProducer.Telemetry.create(
                WindowBoundCurrentObservationTelemetryProducer.Dimension.ROLLBACK, key,
                WindowBoundCurrentObservationTelemetryProducer.Level.UNAVAILABLE, "", false);
    }
}
