/*
 * Summarises a nanosecond latency distribution together with whether any measurement exists at
 * all, and rejects values that contradict that flag.
 */
package org.evrivel.experiment;

/** Explicitly availability-aware latency distribution summary. */
public record CausalMeasurementSummary(
        EvidenceAvailability availability, int count, double meanNs,
        long p50Ns, long p95Ns, long p99Ns, long maximumNs,
        double overBudgetFraction01) {
    public CausalMeasurementSummary {
        if (availability == null) {
            throw new IllegalArgumentException("availability is required");
        }
        // These bounds hold for every availability: counts and times are non-negative, the mean is
        // finite, and the over-budget fraction is a finite share from 0 to 1.
        if (count < 0 || !Double.isFinite(meanNs) || meanNs < 0.0
                || p50Ns < 0L || p95Ns < 0L || p99Ns < 0L
                || maximumNs < 0L
                || !Double.isFinite(overBudgetFraction01)
                || overBudgetFraction01 < 0.0
                || overBudgetFraction01 > 1.0) {
            throw new IllegalArgumentException("invalid causal measurement summary");
        }
        // An UNAVAILABLE summary must be all zeros, which leaves unavailable() as its only valid
        // form.
        if (availability == EvidenceAvailability.UNAVAILABLE
                && (count != 0 || meanNs != 0.0 || p50Ns != 0L || p95Ns != 0L
                || p99Ns != 0L || maximumNs != 0L
                || overBudgetFraction01 != 0.0)) {
            throw new IllegalArgumentException(
                    "unavailable measurement cannot contain values");
        }
        // AVAILABLE needs at least one sample and ordered percentiles: p50 120, p95 300, p99 450
        // and max 900 pass, but p99 450 with max 400 fails.
        if (availability == EvidenceAvailability.AVAILABLE
                && (count == 0 || p50Ns > p95Ns || p95Ns > p99Ns || p99Ns > maximumNs)) {
            throw new IllegalArgumentException("available measurement is inconsistent");
        }
    }

    public static CausalMeasurementSummary unavailable() {
        return new CausalMeasurementSummary(EvidenceAvailability.UNAVAILABLE,
                0, 0.0d, 0L, 0L, 0L, 0L, 0.0d);
    }
}
