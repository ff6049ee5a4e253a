/*
 * Holds one tick's observation: a timestamp, the window context, the sampling state, two presence
 * flags, eight metric readings, optional provenance for the server tick duration, and the observer
 * overhead. The compact constructor rejects null or out-of-range values when the record is built.
 * The shorter constructor delegates with null provenance. metric(...) lets callers read a reading
 * by MetricSignal instead of by field.
 */
package org.evrivel.experiment;

import org.evrivel.observation.TickDurationProvenance;

/**
 * One experiment observation tick.
 */
public record MeasurementSample(
        long monotonicNs,
        WindowContextMarker context,
        SamplingObservation sampling,
        boolean exactTargetPresent,
        boolean groupPresent,
        MetricReading roleCpu01,
        MetricReading globalPressure01,
        MetricReading gcActivity01,
        MetricReading heapPressure01,
        MetricReading lockContention01,
        MetricReading networkActivity01,
        MetricReading frameIntervalMs,
        MetricReading serverTickDurationMs,
        TickDurationProvenance serverTickDurationProvenance,
        long observerOverheadNs) {

    /** Constructor without server tick duration provenance. */
    public MeasurementSample(
            long monotonicNs,
            WindowContextMarker context,
            SamplingObservation sampling,
            boolean exactTargetPresent,
            boolean groupPresent,
            MetricReading roleCpu01,
            MetricReading globalPressure01,
            MetricReading gcActivity01,
            MetricReading heapPressure01,
            MetricReading lockContention01,
            MetricReading networkActivity01,
            MetricReading frameIntervalMs,
            MetricReading serverTickDurationMs,
            long observerOverheadNs) {
        // Null provenance always passes the provenance check, so this form works whether or not
        // the tick duration is available.
        this(monotonicNs, context, sampling, exactTargetPresent, groupPresent, roleCpu01, globalPressure01,
                gcActivity01, heapPressure01, lockContention01, networkActivity01, frameIntervalMs,
                serverTickDurationMs, null, observerOverheadNs);
    }

    /** Requires all readings; available 0..1 readings must be unit values and durations non-negative. */
    public MeasurementSample {
        // Checks run in declaration order, so the first failing field names the exception, while
        // the two presence flags carry no constraint.
        if (monotonicNs < 0) throw new IllegalArgumentException("monotonicNs must be non-negative");
        if (context == null) throw new IllegalArgumentException("context is required");
        if (sampling == null) throw new IllegalArgumentException("sampling is required");
        // Every reading must be non-null even when it holds nothing; absence is expressed with an
        // unavailable MetricReading, not null.
        roleCpu01 = require(roleCpu01, "roleCpu01");
        globalPressure01 = require(globalPressure01, "globalPressure01");
        gcActivity01 = require(gcActivity01, "gcActivity01");
        heapPressure01 = require(heapPressure01, "heapPressure01");
        lockContention01 = require(lockContention01, "lockContention01");
        networkActivity01 = require(networkActivity01, "networkActivity01");
        frameIntervalMs = require(frameIntervalMs, "frameIntervalMs");
        serverTickDurationMs = require(serverTickDurationMs, "serverTickDurationMs");
        // The unit check is skipped for unavailable readings, so their value is never inspected.
        requireUnitIfAvailable(roleCpu01, "roleCpu01");
        requireUnitIfAvailable(globalPressure01, "globalPressure01");
        requireUnitIfAvailable(gcActivity01, "gcActivity01");
        requireUnitIfAvailable(heapPressure01, "heapPressure01");
        requireUnitIfAvailable(lockContention01, "lockContention01");
        requireUnitIfAvailable(networkActivity01, "networkActivity01");
        // The two millisecond readings have no upper bound, only a floor of zero when they are
        // available.
        if (frameIntervalMs.isAvailable() && frameIntervalMs.value() < 0.0) {
            throw new IllegalArgumentException("frameIntervalMs must be non-negative");
        }
        if (serverTickDurationMs.isAvailable() && serverTickDurationMs.value() < 0.0) {
            throw new IllegalArgumentException("serverTickDurationMs must be non-negative");
        }
        // Provenance is optional for an available duration but forbidden for an unavailable one,
        // so an available duration with null provenance is accepted.
        if (!serverTickDurationMs.isAvailable() && serverTickDurationProvenance != null) {
            throw new IllegalArgumentException("unavailable server tick duration cannot have provenance");
        }
        if (observerOverheadNs < 0) throw new IllegalArgumentException("observerOverheadNs must be non-negative");
    }

    /**
     * All three sampling flags must hold, so a sample can carry valid readings and still be
     * ineligible.
     */
    public boolean eligible() {
        return sampling.eligible() && sampling.threadInfoAvailable() && sampling.identityResolutionHealthy();
    }

    public MetricReading metric(MetricSignal signal) {
        return switch (signal) {
            case ROLE_CPU -> roleCpu01;
            case GLOBAL_PRESSURE -> globalPressure01;
            case GC_ACTIVITY -> gcActivity01;
            case HEAP_PRESSURE -> heapPressure01;
            case LOCK_CONTENTION -> lockContention01;
            case NETWORK_ACTIVITY -> networkActivity01;
            case FRAME_INTERVAL -> frameIntervalMs;
            case SERVER_TICK_DURATION -> serverTickDurationMs;
            // This record never backs these two signals, and they always read as unavailable, even
            // when serverTickDurationMs holds a value.
            case FORGE_SERVER_TICK_EVENT_SPAN, MINECRAFT_RECORDED_SERVER_TICK_DURATION ->
                    MetricReading.unavailable();
        };
    }

    private static MetricReading require(MetricReading reading, String field) {
        if (reading == null) throw new IllegalArgumentException(field + " is required");
        return reading;
    }

    /**
     * Hands the range check to ContractValues.unit, passing the field name along.
     */
    private static void requireUnitIfAvailable(MetricReading reading, String field) {
        if (reading.isAvailable()) ContractValues.unit(reading.value(), field);
    }
}
