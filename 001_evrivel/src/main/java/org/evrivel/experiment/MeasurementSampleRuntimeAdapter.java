/*
 * Assembles a MeasurementSample by unpacking a PressureReadings into the six pressure metrics and
 * passing the other arguments through. The shorter overload forwards with null provenance, and the
 * longer one does the work, after which MeasurementSample's constructor applies all its range and
 * presence checks.
 */
package org.evrivel.experiment;

import org.evrivel.observation.TickDurationProvenance;

/**
 * Builds a {@link MeasurementSample} from pressure readings; missing frame and tick readings become unavailable.
 */
public final class MeasurementSampleRuntimeAdapter {
    private MeasurementSampleRuntimeAdapter() {
    }

    public static MeasurementSample adapt(
            long monotonicNs,
            WindowContextMarker context,
            SamplingObservation sampling,
            boolean exactTargetPresent,
            boolean groupPresent,
            PressureReadings pressure,
            MetricReading frameIntervalMs,
            MetricReading serverTickDurationMs,
            long observerOverheadNs) {
        // Null provenance means the tick-duration provenance rule can never fail through this
        // overload.
        return adapt(monotonicNs, context, sampling, exactTargetPresent, groupPresent, pressure,
                frameIntervalMs, serverTickDurationMs, null, observerOverheadNs);
    }

    public static MeasurementSample adapt(
            long monotonicNs,
            WindowContextMarker context,
            SamplingObservation sampling,
            boolean exactTargetPresent,
            boolean groupPresent,
            PressureReadings pressure,
            MetricReading frameIntervalMs,
            MetricReading serverTickDurationMs,
            TickDurationProvenance serverTickDurationProvenance,
            long observerOverheadNs) {
        // Only pressure itself is null-checked here, and null pressure components still reach
        // MeasurementSample, which rejects them.
        if (pressure == null) throw new IllegalArgumentException("pressure is required");
        // Null frame or tick readings are replaced by unavailable ones, so callers may pass null
        // where MeasurementSample would throw; a null tick reading with non-null provenance still
        // throws there.
        return new MeasurementSample(
                monotonicNs,
                context,
                sampling,
                exactTargetPresent,
                groupPresent,
                pressure.roleCpu01(),
                pressure.globalPressure01(),
                pressure.gcActivity01(),
                pressure.heapPressure01(),
                pressure.lockContention01(),
                pressure.networkActivity01(),
                frameIntervalMs == null ? MetricReading.unavailable() : frameIntervalMs,
                serverTickDurationMs == null ? MetricReading.unavailable() : serverTickDurationMs,
                serverTickDurationProvenance,
                observerOverheadNs);
    }
}
