/*
 * Holds one metric value with its availability. Construction rejects a missing availability and
 * non-finite values, and an unavailable reading must carry 0.0, so an unavailable reading never
 * carries a stray number into a summary.
 */
package org.evrivel.experiment;

public record MetricReading(EvidenceAvailability availability, double value) {
    public MetricReading {
        if (availability == null) throw new IllegalArgumentException("availability is required");
        if (!Double.isFinite(value)) throw new IllegalArgumentException("value must be finite");
        if (availability == EvidenceAvailability.UNAVAILABLE && value != 0.0) {
            throw new IllegalArgumentException("unavailable readings must use neutral value 0");
        }
    }

    public static MetricReading available(double value) {
        return new MetricReading(EvidenceAvailability.AVAILABLE, value);
    }

    public static MetricReading unavailable() {
        return new MetricReading(EvidenceAvailability.UNAVAILABLE, 0.0);
    }

    public boolean isAvailable() {
        return availability == EvidenceAvailability.AVAILABLE;
    }
}
