/*
 * Condenses metric readings into count, mean, minimum, maximum and nearest-rank 95th and 99th
 * percentiles over the available values only. The constructor requires an unavailable summary to
 * be all zeros, and an available one to hold at least one value with ordered statistics. Summarize
 * sorts the values before reading the extremes and ranks, so its mean lies between the minimum and
 * maximum and the percentiles are ordered.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record MetricSummary(
        EvidenceAvailability availability,
        int count,
        double mean,
        double minimum,
        double maximum,
        double p95,
        double p99) {
    public MetricSummary {
        if (availability == null) throw new IllegalArgumentException("availability is required");
        if (count < 0) throw new IllegalArgumentException("count must be non-negative");
        if (!Double.isFinite(mean)
                || !Double.isFinite(minimum)
                || !Double.isFinite(maximum)
                || !Double.isFinite(p95)
                || !Double.isFinite(p99)) {
            throw new IllegalArgumentException("summary values must be finite");
        }
        if (availability == EvidenceAvailability.UNAVAILABLE) {
            if (count != 0
                    || mean != 0.0
                    || minimum != 0.0
                    || maximum != 0.0
                    || p95 != 0.0
                    || p99 != 0.0) {
                throw new IllegalArgumentException("unavailable summary cannot contain values");
            }
        } else {
            if (count == 0) throw new IllegalArgumentException("available summary must contain values");
            // Relative tolerance for floating-point rounding in the consistency checks.
            double epsilon =
                    1.0e-12 * Math.max(1.0, Math.max(Math.abs(minimum), Math.max(Math.abs(mean), Math.abs(maximum))));
            // Tolerance scales with the largest magnitude, so values near 1e6 allow 1e-6 of
            // rounding slack, while values below 1 allow 1e-12.
            if (minimum - epsilon > mean
                    || mean > maximum + epsilon
                    || p95 < minimum - epsilon
                    || p95 > maximum + epsilon
                    || p99 < p95 - epsilon
                    || p99 > maximum + epsilon) {
                throw new IllegalArgumentException("summary statistics are inconsistent");
            }
        }
    }

    public static MetricSummary summarize(List<MetricReading> readings) {
        ArrayList<Double> values = new ArrayList<>();
        if (readings != null) {
            for (MetricReading reading : readings) {
                // Null and unavailable readings are skipped; with none left, the result is the
                // all-zero unavailable summary.
                if (reading != null && reading.isAvailable()) values.add(reading.value());
            }
        }
        if (values.isEmpty()) {
            return new MetricSummary(EvidenceAvailability.UNAVAILABLE, 0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }
        Collections.sort(values);
        double sum = 0.0;
        for (double value : values) sum += value;
        return new MetricSummary(
                EvidenceAvailability.AVAILABLE,
                values.size(),
                sum / values.size(),
                values.get(0),
                values.get(values.size() - 1),
                percentile(values, 0.95),
                percentile(values, 0.99));
    }

    public boolean isAvailable() {
        return availability == EvidenceAvailability.AVAILABLE;
    }

    private static double percentile(List<Double> sorted, double quantile) {
        // Nearest rank: for 10 values, p95 uses index ceil(9.5) - 1 = 9, which is the maximum; for
        // 100 values it uses index 94. The max with 0 and the min with size - 1 keep the index
        // inside the list.
        int index = Math.max(0, (int) Math.ceil(quantile * sorted.size()) - 1);
        return sorted.get(Math.min(index, sorted.size() - 1));
    }
}
