/*
 * Cuts a monitor snapshot down to the samples that lie wholly inside one monotonic window, then
 * summarizes their durations twice, once per duration provenance, into a window measurement.
 * measure checks the window, counts samples that only overlap its edges as discarded, and copies
 * the snapshot's counters through unchanged. It then hands the kept samples to summarize, which
 * computes the mean, nearest-rank percentiles, variance, lag-one autocorrelation and an effective
 * sample size. A null snapshot or an empty selection yields summaries marked unavailable with
 * zeroed values.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evrivel.observation.ServerTickSample;
import org.evrivel.observation.ServerTickSnapshot;
import org.evrivel.observation.TickDurationProvenance;

/**
 * Converts a monitor snapshot into a provenance-explicit measurement for one
 * monotonic interval. Reported counters are passed through as evidence rather
 * than being "corrected" here.
 */
public final class ServerTickMeasurementAdapter {
    /**
     * Holds only static helpers, so no instances are made.
     */
    private ServerTickMeasurementAdapter() {
    }

    public static ServerTickWindowMeasurement measure(ServerTickSnapshot snapshot,
                                                      long windowStartNs,
                                                      long windowEndNs,
                                                      long overBudgetThresholdNs) {
        // The window is half-open [start, end) and must be non-empty; a start of zero is allowed,
        // a negative one is not.
        if (windowStartNs < 0L || windowEndNs <= windowStartNs) {
            throw new IllegalArgumentException("window must have a positive monotonic range");
        }
        if (overBudgetThresholdNs < 0L) {
            throw new IllegalArgumentException("overBudgetThresholdNs must be non-negative");
        }

        // A missing snapshot is not an error: it gives a measurement with session zero, no
        // samples, zero counters and both summaries unavailable.
        if (snapshot == null) {
            return unavailable(windowStartNs, windowEndNs, overBudgetThresholdNs);
        }

        ArrayList<ServerTickSample> selected = new ArrayList<>();
        int boundaryDiscarded = 0;
        for (ServerTickSample sample : snapshot.samples()) {
            // A sample is kept only if it starts at or after the window start and ends strictly
            // before the window end. With a window of [100, 200), a sample spanning [150, 199] is
            // kept, while [150, 200] or [90, 110] only touches the window and is counted as
            // boundary-discarded; a sample wholly outside is skipped without being counted.
            if (sample.eventStartNs() >= windowStartNs && sample.eventEndNs() < windowEndNs) {
                selected.add(sample);
            } else if (intervalsTouch(sample.eventStartNs(), sample.eventEndNs(),
                windowStartNs, windowEndNs)) {
                boundaryDiscarded++;
            }
        }

        // Both summaries are built from the same selected list, so each sees the same samples in
        // snapshot order and differs only in which duration it reads.
        return new ServerTickWindowMeasurement(windowStartNs, windowEndNs, snapshot.sessionId(),
            selected, boundaryDiscarded, snapshot.lostBeforeCursorCount(),
            snapshot.overwrittenSampleCount(), snapshot.anomalyCount(),
            snapshot.incompletePairCount(), snapshot.threadViolationCount(),
            summarize(selected, TickDurationProvenance.FORGE_EVENT_SPAN, overBudgetThresholdNs),
            summarize(selected, TickDurationProvenance.MINECRAFT_RECORDED, overBudgetThresholdNs));
    }

    private static boolean intervalsTouch(long firstStart, long firstEnd,
                                          long secondStart, long secondEnd) {
        // True when the two intervals overlap, treating the first as closed and the second as
        // half-open, so a sample that ends exactly at the window start still counts as touching.
        return firstEnd >= secondStart && firstStart < secondEnd;
    }

    private static ServerTickWindowMeasurement unavailable(long windowStartNs, long windowEndNs,
                                                           long overBudgetThresholdNs) {
        return new ServerTickWindowMeasurement(windowStartNs, windowEndNs, 0L, List.of(), 0,
            0L, 0L, 0L, 0L, 0L,
            unavailable(TickDurationProvenance.FORGE_EVENT_SPAN, overBudgetThresholdNs),
            unavailable(TickDurationProvenance.MINECRAFT_RECORDED, overBudgetThresholdNs));
    }

    private static ServerTickStatistics summarize(List<ServerTickSample> samples,
                                                  TickDurationProvenance provenance,
                                                  long overBudgetThresholdNs) {
        if (samples.isEmpty()) {
            return unavailable(provenance, overBudgetThresholdNs);
        }

        long[] durations = new long[samples.size()];
        double sum = 0.0d;
        double welfordMean = 0.0d;
        double squaredDeviations = 0.0d;
        int overBudget = 0;
        for (int i = 0; i < samples.size(); i++) {
            long duration = samples.get(i).durationNs(provenance);
            durations[i] = duration;
            sum += duration;
            // Welford's update: after the loop welfordMean holds the mean and squaredDeviations
            // the sum of squared differences from it, and the autocorrelation step reuses both.
            double delta = duration - welfordMean;
            welfordMean += delta / (i + 1.0d);
            squaredDeviations += delta * (duration - welfordMean);
            // Over budget means strictly greater than the threshold, so a duration equal to it is
            // not counted.
            if (duration > overBudgetThresholdNs) {
                overBudget++;
            }
        }

        // Sample variance divides by n - 1; a single sample gives zero instead of dividing by
        // zero.
        double variance = samples.size() < 2
            ? 0.0d : squaredDeviations / (samples.size() - 1.0d);
        double lagOne = lagOneAutocorrelation(samples, provenance, welfordMean, squaredDeviations);
        double effectiveSamples = effectiveSampleSize(samples.size(), lagOne);
        // Sorting comes after the autocorrelation, which reads durations from the list in sample
        // order, not from this array.
        Arrays.sort(durations);
        return new ServerTickStatistics(provenance, EvidenceAvailability.AVAILABLE,
            durations.length, sum / durations.length,
            percentile(durations, 0.50d), percentile(durations, 0.95d),
            percentile(durations, 0.99d), durations[durations.length - 1],
            overBudgetThresholdNs, (double) overBudget / durations.length,
            variance, lagOne, effectiveSamples);
    }

    private static ServerTickStatistics unavailable(TickDurationProvenance provenance,
                                                    long overBudgetThresholdNs) {
        return new ServerTickStatistics(provenance, EvidenceAvailability.UNAVAILABLE,
            0, 0.0d, 0L, 0L, 0L, 0L, overBudgetThresholdNs, 0.0d, 0.0d, 0.0d, 0.0d);
    }

    /**
     * Sums the products of consecutive deviations from the mean, divides by the total squared
     * deviation and clamps the result to [-1, 1]. Fewer than three samples, or all durations
     * equal, give zero.
     */
    private static double lagOneAutocorrelation(List<ServerTickSample> samples,
                                                TickDurationProvenance provenance,
                                                double mean,
                                                double squaredDeviations) {
        if (samples.size() < 3 || squaredDeviations == 0.0d) {
            return 0.0d;
        }
        double covariance = 0.0d;
        for (int i = 1; i < samples.size(); i++) {
            double previous = samples.get(i - 1).durationNs(provenance) - mean;
            double current = samples.get(i).durationNs(provenance) - mean;
            covariance += previous * current;
        }
        return Math.max(-1.0d, Math.min(1.0d, covariance / squaredDeviations));
    }

    private static double effectiveSampleSize(int n, double lagOne) {
        if (n == 0) {
            return 0.0d;
        }
        // Only positive correlation shrinks the count, with r capped at 0.99, and the result n(1 -
        // r)/(1 + r) is kept within [1, n]. For n = 100 and r = 0.5 this is 100 * 0.5 / 1.5, about
        // 33.3, while a negative r leaves 100.
        double positivePersistence = Math.max(0.0d, Math.min(0.99d, lagOne));
        return Math.max(1.0d, Math.min(n,
            n * (1.0d - positivePersistence) / (1.0d + positivePersistence)));
    }

    private static long percentile(long[] sortedDurations, double quantile) {
        // Nearest-rank percentile on the sorted array, with rank ceil(q * n) - 1. For n = 10, q =
        // 0.95 gives ceil(9.5) - 1 = 9, the maximum, and q = 0.50 gives ceil(5) - 1 = 4, the fifth
        // smallest.
        int rank = Math.max(0,
            (int) Math.ceil(quantile * sortedDurations.length) - 1);
        return sortedDurations[Math.min(rank, sortedDurations.length - 1)];
    }
}
