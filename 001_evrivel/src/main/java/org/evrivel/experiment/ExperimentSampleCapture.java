/*
 * Pairs a measurement sample with optional historical evidence; when the evidence is present it
 * must describe that same sample.
 */
package org.evrivel.experiment;

import java.util.Objects;

public record ExperimentSampleCapture(
    MeasurementSample sample,
    HistoricalRuntimeSampleEvidence historicalEvidence
) {
    public ExperimentSampleCapture {
        Objects.requireNonNull(sample, "sample");
        // The match uses equals on the evidence's own sample, not reference identity. legacy
        // builds a capture with no evidence.
        if (historicalEvidence != null && !historicalEvidence.sample().equals(sample)) {
            throw new IllegalArgumentException("historical evidence belongs to another sample");
        }
    }

    public static ExperimentSampleCapture legacy(MeasurementSample sample) {
        return new ExperimentSampleCapture(sample, null);
    }
}
