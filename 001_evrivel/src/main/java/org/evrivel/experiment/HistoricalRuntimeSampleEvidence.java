/*
 * Pairs one measurement sample with the runtime observation taken alongside it and binds them with
 * a SHA-256 identity computed over a canonical key/value rendering of both. capture computes the
 * identity and constructs the record. The compact constructor recomputes the identity and rejects
 * any mismatch, so an instance exists only when its identity matches its contents.
 */
package org.evrivel.experiment;

import java.util.Objects;

/** Canonical sampler evidence for one measurement sample and its runtime observation. */
@SuppressWarnings("PMD.CompactConstructorMissingLocalValidation")
public record HistoricalRuntimeSampleEvidence(MeasurementSample sample,
        ExperimentRuntimeObservation runtimeObservation, String identity) {
    /**
     * A null or stale identity never equals the freshly computed "sha256:" string, so it is
     * rejected with IllegalArgumentException.
     */
    public HistoricalRuntimeSampleEvidence {
        Objects.requireNonNull(sample, "sample");
        Objects.requireNonNull(runtimeObservation, "runtimeObservation");
        if (!canonical(sample, runtimeObservation).equals(identity)) {
            throw new IllegalArgumentException("historical sample evidence identity mismatch");
        }
    }

    /**
     * Computes the identity once here; the constructor then computes it again to verify it.
     */
    public static HistoricalRuntimeSampleEvidence capture(MeasurementSample sample,
            ExperimentRuntimeObservation observation) {
        return new HistoricalRuntimeSampleEvidence(sample, observation, canonical(sample, observation));
    }

    /**
     * These null checks matter for capture, which calls this method before the constructor runs
     * its own. The order and names of the appended keys are part of the digest, so adding,
     * removing or reordering any of them changes every identity.
     */
    private static String canonical(MeasurementSample sample, ExperimentRuntimeObservation observation) {
        Objects.requireNonNull(sample, "sample");
        Objects.requireNonNull(observation, "observation");
        final StringBuilder out = new StringBuilder(1024);
        append(out, "sample.monotonicNs", sample.monotonicNs());
        final WindowContextMarker context = sample.context();
        append(out, "sample.world", context.worldIdentity());
        append(out, "sample.dimension", context.dimension());
        append(out, "sample.reloadEpoch", context.reloadEpoch());
        append(out, "sample.lifecycleEpoch", context.lifecycleEpoch());
        append(out, "sample.lifecycleState", context.lifecycleState().name());
        append(out, "sample.playerBucket", context.playerCountBucket());
        append(out, "sample.workloadBucket", context.workloadBucket());
        final SamplingObservation sampling = sample.sampling();
        append(out, "sample.sampling.eligible", sampling.eligible());
        append(out, "sample.sampling.dropped", sampling.droppedSamples());
        append(out, "sample.sampling.queue", sampling.queuePressure01());
        append(out, "sample.sampling.thread", sampling.threadInfoAvailable());
        append(out, "sample.sampling.identity", sampling.identityResolutionHealthy());
        append(out, "sample.sampling.mode", sampling.mode());
        append(out, "sample.exactTarget", sample.exactTargetPresent());
        append(out, "sample.group", sample.groupPresent());
        // Covers every signal in enum declaration order except the two skipped below, whose
        // readings never affect the identity; a new signal changes the identity of all later
        // captures.
        for (final MetricSignal signal : MetricSignal.values()) {
            if (signal == MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN
                    || signal == MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION) {
                continue;
            }
            final MetricReading reading = sample.metric(signal);
            append(out, "sample.metric." + signal + ".availability", reading.availability().name());
            append(out, "sample.metric." + signal + ".value", reading.value());
        }
        // A missing provenance is written as "ABSENT" rather than the "null" that append would
        // produce.
        append(out, "sample.serverTickDurationProvenance",
                sample.serverTickDurationProvenance() == null ? "ABSENT"
                        : sample.serverTickDurationProvenance().name());
        append(out, "sample.observerOverheadNs", sample.observerOverheadNs());
        // Runtime observation fields follow all sample fields under a "runtime." prefix, so a
        // sample key and a runtime key never collide.
        append(out, "runtime.capturedAtEpochMs", observation.capturedAtEpochMs());
        append(out, "runtime.capturedAtMonotonicNs", observation.capturedAtMonotonicNs());
        append(out, "runtime.serverSessionId", observation.serverSessionId());
        append(out, "runtime.lastServerTickSequence", observation.lastServerTickSequence());
        append(out, "runtime.lifecycleActive", observation.lifecycleActive());
        append(out, "runtime.world", observation.worldIdentity());
        append(out, "runtime.dimension", observation.dimension());
        append(out, "runtime.reloadEpoch", observation.reloadEpoch());
        append(out, "runtime.playerCount", observation.playerCount());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    // Null values are written as "null" into the canonical evidence image.
    private static void append(StringBuilder out, String key, Object value) {
        ContractValues.appendCanonical(out, key, String.valueOf(value));
    }
}
