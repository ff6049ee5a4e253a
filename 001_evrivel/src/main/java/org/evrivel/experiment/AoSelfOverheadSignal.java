/*
 * Classifies the latest AO observer overhead in one partition's benchmark projection against a
 * policy given by the caller. evaluate blocks when the keys differ. It reports
 * INSUFFICIENT_EVIDENCE when the overhead summary is missing or unavailable, when the projection
 * flags insufficient evidence, when uncertainty exceeds the policy, or when there are too few
 * windows or repetitions. Otherwise it places the average overhead in a healthy, watch or
 * regression band. Every write flag in Result is false.
 */
package org.evrivel.experiment;

/**
 * Classifies AO observer overhead only.  It does not attribute AO cost to
 * workload or optimization-candidate behavior.
 */
public final class AoSelfOverheadSignal {

    public enum Signal {
        HEALTHY_OVERHEAD,
        WATCH_OVERHEAD,
        SELF_OVERHEAD_REGRESSION,
        INSUFFICIENT_EVIDENCE,
        BLOCKED
    }

    /**
     * Requires a finite positive healthy limit, a finite watch band from zero up to but not
     * including that limit, finite non-negative uncertainty, and 2 to 256 repeated windows. The
     * band being smaller than the limit keeps the lower watch edge above zero.
     */
    public record Policy(
            double maximumHealthyOverhead,
            double watchBand,
            double maximumUncertainty,
            int minimumRepeatedWindows) {
        public Policy {
            if (!Double.isFinite(maximumHealthyOverhead)
                    || maximumHealthyOverhead <= 0.0
                    || !Double.isFinite(watchBand) || watchBand < 0.0
                    || watchBand >= maximumHealthyOverhead
                    || !Double.isFinite(maximumUncertainty)
                    || maximumUncertainty < 0.0
                    || minimumRepeatedWindows < 2
                    || minimumRepeatedWindows > 256) {
                throw new IllegalArgumentException(
                        "explicit bounded overhead policy required");
            }
        }
    }

    public record Result(
            Signal signal,
            String identity,
            RealTimeOptimizationBenchmarkLongitudinal.Key key,
            double aoObserverOverhead,
            double uncertainty,
            int repeatedWindows,
            boolean aoAttributable,
            boolean samplingWrite,
            boolean workerWrite,
            boolean profilingWrite,
            boolean persistenceWrite,
            boolean candidateWrite,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean executionWrite,
            String detail) {}

    public Result evaluate(
            final RealTimeOptimizationBenchmarkLongitudinal.Key
                    expectedKey,
            final
            RealTimeOptimizationBenchmarkStateProjection.Projection
                    projection,
            final Policy policy) {
        // A null policy throws instead of returning BLOCKED.
        if (policy == null) {
            throw new IllegalArgumentException(
                    "caller-authorized policy required");
        }
        // A key mismatch returns BLOCKED with an empty identity and zero values.
        if (expectedKey == null || projection == null
                || !expectedKey.equals(projection.key())) {
            return result(
                    Signal.BLOCKED, "", expectedKey, 0.0, 0.0, 0,
                    false, "cross partition");
        }
        final RealTimeOptimizationBenchmarkHistory.Summary overhead =
                projection.latestAoObserverOverhead();
        // The record toString of the policy is part of the digest, so changing any policy
        // component changes the identity. It is computed before the sufficiency check, so
        // INSUFFICIENT_EVIDENCE results carry it too.
        final String id = "sha256:" + ContractValues.sha256(
                expectedKey + "|" + projection.identity() + "|"
                        + policy);
        // minimumRepeatedWindows is applied both to the window count and to the latest repetition
        // count.
        if (overhead == null || !overhead.available()
                || projection.evidenceInsufficient()
                || projection.latestUncertainty()
                        > policy.maximumUncertainty()
                || projection.windowCount()
                        < policy.minimumRepeatedWindows()
                || projection.latestRepetitions()
                        < policy.minimumRepeatedWindows()) {
            // The average is still reported when the summary exists but is unavailable;
            // aoAttributable stays false.
            return result(
                    Signal.INSUFFICIENT_EVIDENCE, id, expectedKey,
                    overhead == null ? 0.0 : overhead.average(),
                    projection.latestUncertainty(),
                    projection.windowCount(), false,
                    "AO attribution or repeated evidence insufficient");
        }
        final double value = overhead.average();
        final Signal signal;
        // With a healthy limit of 0.05 and a band of 0.01, an average of 0.07 is a regression,
        // 0.05 is watch, and 0.03 is healthy. Both band edges fall inside the watch range.
        if (value > policy.maximumHealthyOverhead()
                + policy.watchBand()) {
            signal = Signal.SELF_OVERHEAD_REGRESSION;
        } else if (value >= policy.maximumHealthyOverhead()
                - policy.watchBand()) {
            signal = Signal.WATCH_OVERHEAD;
        } else {
            signal = Signal.HEALTHY_OVERHEAD;
        }
        return result(
                signal, id, expectedKey, value,
                projection.latestUncertainty(),
                projection.windowCount(), true,
                "AO observer overhead only; no workload/candidate attribution");
    }

    /**
     * Fills all nine write flags with false.
     */
    private Result result(
            final Signal s, final String id,
            final RealTimeOptimizationBenchmarkLongitudinal.Key k,
            final double overhead, final double uncertainty,
            final int windows, final boolean attributable,
            final String detail) {
        return new Result(
                s, id, k, overhead, uncertainty, windows, attributable,
                false, false, false, false, false, false, false, false,
                detail);
    }
}
