/*
 * Immutable summary of tick durations for one provenance, whose constructor rejects any
 * inconsistent combination of values. An unavailable summary must hold zero in every value except
 * the threshold. An available one must have at least one sample and ordered percentiles.
 */
package org.evrivel.experiment;

import org.evrivel.observation.TickDurationProvenance;

public record ServerTickStatistics(
    TickDurationProvenance provenance,
    EvidenceAvailability availability,
    int count,
    double meanNs,
    long p50Ns,
    long p95Ns,
    long p99Ns,
    long maximumNs,
    long overBudgetThresholdNs,
    double overBudgetFraction01,
    double sampleVarianceNs2,
    double lagOneAutocorrelation,
    double effectiveSampleSize) {

    public ServerTickStatistics {
        if (provenance == null || availability == null) {
            throw new IllegalArgumentException("provenance and availability are required");
        }
        // Every value must be finite and non-negative, with the over-budget fraction in [0, 1],
        // the autocorrelation in [-1, 1] and the effective sample size no larger than count; an
        // unavailable summary has a count of zero, so its effective size must also be zero.
        if (count < 0 || !Double.isFinite(meanNs) || meanNs < 0.0d
            || p50Ns < 0L || p95Ns < 0L || p99Ns < 0L || maximumNs < 0L
            || overBudgetThresholdNs < 0L
            || !Double.isFinite(overBudgetFraction01) || overBudgetFraction01 < 0.0d
            || overBudgetFraction01 > 1.0d
            || !Double.isFinite(sampleVarianceNs2) || sampleVarianceNs2 < 0.0d
            || !Double.isFinite(lagOneAutocorrelation) || lagOneAutocorrelation < -1.0d
            || lagOneAutocorrelation > 1.0d
            || !Double.isFinite(effectiveSampleSize) || effectiveSampleSize < 0.0d
            || effectiveSampleSize > count) {
            throw new IllegalArgumentException("invalid tick statistics");
        }
        if (availability == EvidenceAvailability.UNAVAILABLE
            && (count != 0 || meanNs != 0.0d || p50Ns != 0L || p95Ns != 0L || p99Ns != 0L
            || maximumNs != 0L || overBudgetFraction01 != 0.0d || sampleVarianceNs2 != 0.0d
            || lagOneAutocorrelation != 0.0d || effectiveSampleSize != 0.0d)) {
            throw new IllegalArgumentException("unavailable statistics cannot contain values");
        }
        // Requires p50 ≤ p95 ≤ p99 ≤ maximum, which holds when all four are read from the same
        // sorted array.
        if (availability == EvidenceAvailability.AVAILABLE
            && (count == 0 || p50Ns > p95Ns || p95Ns > p99Ns || p99Ns > maximumNs)) {
            throw new IllegalArgumentException("available statistics are inconsistent");
        }
    }

    public boolean isAvailable() {
        return availability == EvidenceAvailability.AVAILABLE;
    }
}
