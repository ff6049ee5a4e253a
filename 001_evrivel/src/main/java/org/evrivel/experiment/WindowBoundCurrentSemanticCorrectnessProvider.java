/*
 * Turns a semantic probe invocation into CORRECTNESS telemetry for whatever key it is given.
 * capture asks the Source twice for the same key and requires equal results bound to that key. It
 * then maps the invocation status to a telemetry level and hashes the sealed identity together
 * with the verification evidence. Every rejection returns null rather than UNAVAILABLE telemetry.
 */
package org.evrivel.experiment;

/**
 * Adapts one sealed current invocation, captured twice, into exact-window correctness telemetry.
 */
public final class WindowBoundCurrentSemanticCorrectnessProvider
        implements
        WindowBoundCurrentObservationTelemetryProducer.Provider {
    @FunctionalInterface
    public interface Source {
        WindowBoundSemanticProbeInvocation.Result capture(
                WindowBoundCurrentOutcomeAuthority.CaptureKey key);
    }

    private final Source source;

    public WindowBoundCurrentSemanticCorrectnessProvider(final Source source) {
        if (source == null) {
            throw new IllegalArgumentException("sealed invocation source required");
        }
        this.source = source;
    }

    @Override
    public WindowBoundCurrentObservationTelemetryProducer.Telemetry capture(
            final WindowBoundCurrentOutcomeAuthority.CaptureKey key) {
        if (key == null) {
            return null;
        }
        final WindowBoundSemanticProbeInvocation.Result first = source.capture(key);
        final WindowBoundSemanticProbeInvocation.Result fresh = source.capture(key);
        // Both results must be non-null and equal, and their window key must equal the requested
        // key; otherwise nothing is published.
        if (first == null || fresh == null || !first.equals(fresh) || first.windowKey() == null
                || !key.equals(first.windowKey())) {
            return null;
        }
        final WindowBoundCurrentObservationTelemetryProducer.Level level =
                switch (first.status()) {
                    case VERIFIED_CURRENT ->
                            WindowBoundCurrentObservationTelemetryProducer.Level.POSITIVE_VERIFIED;
                    case FAILED_CURRENT ->
                            WindowBoundCurrentObservationTelemetryProducer.Level.NEGATIVE_VERIFIED;
                    case NOT_VERIFIED ->
                            WindowBoundCurrentObservationTelemetryProducer.Level.NOT_VERIFIED;
                    case NOT_APPLICABLE ->
                            WindowBoundCurrentObservationTelemetryProducer.Level.UNAVAILABLE;
                    // STALE and BLOCKED invocations publish nothing at all.
                    case STALE, BLOCKED -> null;
                };
        if (level == null) {
            return null;
        }
        final boolean proof = first.status()
                == WindowBoundSemanticProbeInvocation.Status.VERIFIED_CURRENT;
        final String evidence = first.verification() == null
                ? "" : first.verification().evidenceIdentity();
        // A verified or failed result must carry a non-blank sealed identity and non-blank
        // evidence; without them it is dropped, not downgraded.
        if ((proof || first.status() == WindowBoundSemanticProbeInvocation.Status.FAILED_CURRENT)
                && (first.sealedIdentity() == null || first.sealedIdentity().isBlank()
                || evidence.isBlank())) {
            return null;
        }
        // Empty evidence stays empty, as with NOT_APPLICABLE and no verification, which gives
        // UNAVAILABLE and "". Otherwise the evidence is rehashed with the sealed identity to bind
        // it to this invocation.
        final String boundEvidence = evidence.isBlank() ? "" : "sha256:"
                + ContractValues.sha256("window-bound-semantic-correctness-v1|"
                + first.sealedIdentity() + "|" + evidence);
        // The proof flag is true only for VERIFIED_CURRENT.
        return WindowBoundCurrentObservationTelemetryProducer.Telemetry.create(
                WindowBoundCurrentObservationTelemetryProducer.Dimension.CORRECTNESS,
                key,
                level,
                boundEvidence,
                proof);
    }
}
