/*
 * Pairs a measurement window with optional historical evidence for its samples. A null or empty
 * list is accepted; otherwise it must hold exactly one entry per window sample, in the same order,
 * each wrapping an equal sample.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Objects;

public record MeasurementWindowEvidence(
        MeasurementWindow window, List<HistoricalRuntimeSampleEvidence> samples) {
    public MeasurementWindowEvidence {
        Objects.requireNonNull(window, "window");
        samples = List.copyOf(samples == null ? List.of() : samples);
        if (!samples.isEmpty()) {
            if (samples.size() != window.samples().size()) {
                throw new IllegalArgumentException("historical evidence is not one-to-one");
            }
            for (int index = 0; index < samples.size(); index++) {
                if (!samples.get(index).sample().equals(window.samples().get(index))) {
                    throw new IllegalArgumentException("historical evidence order mismatch");
                }
            }
        }
    }

    /**
     * Also true when the window has no samples and the list is empty.
     */
    public boolean complete() {
        return samples.size() == window.samples().size();
    }
}
