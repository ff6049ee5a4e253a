/*
 * Immutable record of one window: its bounds, the session, the contained samples, the monitor's
 * counters and one summary per provenance. The constructor rejects invalid bounds and negative
 * counters. It also replaces the sample list with an unmodifiable copy, so later changes to the
 * caller's list do not show here.
 */
package org.evrivel.experiment;

import java.util.List;

import org.evrivel.observation.ServerTickSample;

/**
 * One observation window with both provenance summaries.
 */
public record ServerTickWindowMeasurement(
    long windowStartNs,
    long windowEndNs,
    long sessionId,
    List<ServerTickSample> containedSamples,
    int boundaryDiscardedSamples,
    long lostBeforeCursorCount,
    long monitorOverwrittenSampleCount,
    long monitorAnomalyCount,
    long monitorIncompletePairCount,
    long monitorThreadViolationCount,
    ServerTickStatistics forgeServerTickEventSpan,
    ServerTickStatistics minecraftRecordedServerTickDuration) {

    public ServerTickWindowMeasurement {
        if (windowStartNs < 0L || windowEndNs <= windowStartNs
            || sessionId < 0L || boundaryDiscardedSamples < 0 || lostBeforeCursorCount < 0L
            || monitorOverwrittenSampleCount < 0L || monitorAnomalyCount < 0L
            || monitorIncompletePairCount < 0L || monitorThreadViolationCount < 0L) {
            throw new IllegalArgumentException("invalid tick window measurement");
        }
        // List.copyOf throws on a null list or a null element, and this runs before the summaries
        // are checked for null.
        containedSamples = List.copyOf(containedSamples);
        if (forgeServerTickEventSpan == null || minecraftRecordedServerTickDuration == null) {
            throw new IllegalArgumentException("both provenance summaries are required");
        }
    }

    /**
     * True only when both summaries are available and counted the same number of samples.
     */
    public boolean hasCompleteSamples() {
        return forgeServerTickEventSpan.isAvailable()
            && minecraftRecordedServerTickDuration.isAvailable()
            && forgeServerTickEventSpan.count() == minecraftRecordedServerTickDuration.count();
    }

    /**
     * Tests four of the monitor counters; the overwritten-sample count and the boundary-discarded
     * count are not part of this check.
     */
    public boolean samplingEvidenceComplete() {
        return lostBeforeCursorCount == 0L && monitorAnomalyCount == 0L
            && monitorIncompletePairCount == 0L && monitorThreadViolationCount == 0L;
    }
}
