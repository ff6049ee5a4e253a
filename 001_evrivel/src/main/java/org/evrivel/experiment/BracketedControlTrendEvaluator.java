/*
 * Decides whether a tick-duration change in an experiment window can be separated from background
 * drift, using a pre window and a recovery window on either side as controls. bucketize groups raw
 * samples into at most five time buckets per window. evaluate checks bucket counts and density,
 * requires the experiment midpoint to lie between the control midpoints, and runs
 * evaluateProvenance once on Forge event spans and once on Minecraft-recorded durations. Each run
 * fits a line to log duration over time through the control buckets and rejects curved, stepped or
 * over-drifting trends before predicting the experiment value. Causal deltas are attached only
 * when both measures pass and their drifts agree.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.evrivel.observation.ServerTickSample;
import org.evrivel.observation.TickDurationProvenance;

/**
 * Models trend with bounded pre and recovery controls, rejecting non-interpolation, nonlinearity,
 * discontinuity, and provenance disagreement rather than issuing corrected values for all inputs.
 */
public final class BracketedControlTrendEvaluator {

    /**
     * evaluate reports the first failed check, in this order: buckets, interpolation, per-measure
     * nonlinearity, discontinuity and drift, then cross-measure disagreement.
     */
    public enum Status {
        MODELABLE,
        INSUFFICIENT_BUCKETS,
        NONLINEAR,
        DISCONTINUITY,
        PROVENANCE_DISAGREEMENT,
        EXCESSIVE_DRIFT,
        NOT_INTERPOLATION
    }

    /**
     * At least two buckets are required so each control fit has a slope. Every fraction must be
     * finite and within 0 to 1. The residual, slope and discontinuity limits are in natural-log
     * units.
     */
    public record Policy(
            int minimumBucketsPerControl,
            int minimumSamplesPerBucket,
            double maximumResidualLogFraction,
            double maximumSlopeDifferenceAcrossBracket,
            double maximumControlDiscontinuityLogFraction,
            double maximumModelableDriftFraction,
            double maximumProvenanceDriftDifferenceFraction) {
        public Policy {
            if (minimumBucketsPerControl < 2
                    || minimumSamplesPerBucket < 1
                    || !unit(maximumResidualLogFraction)
                    || !unit(maximumSlopeDifferenceAcrossBracket)
                    || !unit(maximumControlDiscontinuityLogFraction)
                    || !unit(maximumModelableDriftFraction)
                    || !unit(maximumProvenanceDriftDifferenceFraction)) {
                throw new IllegalArgumentException("invalid bracketed-control policy");
            }
        }

        /**
         * Four buckets of at least ten samples each, and an RMS log residual up to 0.04. Slope
         * change across the bracket and control mismatch are each capped at 0.10, raw drift at
         * 30%, and the Forge-versus-Minecraft log-drift gap at 0.05.
         */
        public static Policy conservativeDefaults() {
            return new Policy(4, 10, 0.04, 0.10, 0.10, 0.30, 0.05);
        }

        private static boolean unit(double value) {
            return Double.isFinite(value) && value >= 0 && value <= 1;
        }
    }

    /**
     * Means must be finite and strictly positive because fit takes their logarithm.
     */
    public record TickBucket(long centerMonotonicNs, int sampleCount, double forgeMeanNs, double minecraftMeanNs) {
        public TickBucket {
            if (centerMonotonicNs < 0
                    || sampleCount < 1
                    || !positive(forgeMeanNs)
                    || !positive(minecraftMeanNs)) {
                throw new IllegalArgumentException("invalid tick bucket");
            }
        }
    }

    /**
     * End must be strictly after start. A null bucket list becomes empty, and the list is copied
     * unmodifiable so later changes to the caller's list do not reach it.
     */
    public record BucketedWindow(long startMonotonicNs, long endMonotonicNs, List<TickBucket> buckets) {
        public BucketedWindow {
            if (startMonotonicNs < 0 || endMonotonicNs <= startMonotonicNs) {
                throw new IllegalArgumentException("invalid bucketed window bounds");
            }
            buckets = List.copyOf(buckets == null ? List.of() : buckets);
        }

        public long centerMonotonicNs() {
            // Adding half the width to start avoids summing two large timestamps. The result
            // rounds down, e.g. 10 and 21 give 15.
            return startMonotonicNs + (endMonotonicNs - startMonotonicNs) / 2;
        }
    }

    /**
     * Net fractions are 1 minus observed over predicted. A measure that never reached the
     * prediction step reports 0. Null maps become empty.
     */
    public record Result(
            Status status,
            double forgeNetEffectFraction,
            double minecraftNetEffectFraction,
            Map<String, String> evidence,
            Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas) {
        public Result {
            if (status == null) {
                throw new IllegalArgumentException("status is required");
            }
            evidence = Map.copyOf(evidence == null ? Map.of() : evidence);
            causalDeltas = Map.copyOf(causalDeltas == null ? Map.of() : causalDeltas);
        }

        public boolean modelable() {
            return status == Status.MODELABLE;
        }
    }

    /**
     * x is bucket center minus the origin, so the intercept is the fitted log duration at the
     * origin; the last component repeats it.
     */
    private record Fit(double slopePerNs, double intercept, double rmsResidual, double predictedAtExperimentNs) {}

    /**
     * discontinuity stays 0 when the linearity check fails first; delta is non-null only for
     * MODELABLE.
     */
    private record ProvenanceResult(
            Status status,
            double rawDriftFraction,
            double netEffectFraction,
            double combinedSlopePerNs,
            double residual,
            double discontinuity,
            AuthoritativeCausalDelta delta) {}

    /**
     * Every return goes through result, so early exits still carry the bucket counts recorded
     * above plus the final status and reason.
     */
    public Result evaluate(
            BucketedWindow pre, BucketedWindow experiment, BucketedWindow recovery, Policy policy) {
        if (pre == null || experiment == null || recovery == null || policy == null) {
            throw new IllegalArgumentException("complete bracketed-control input is required");
        }
        var evidence = new LinkedHashMap<String, String>();
        evidence.put("drift.modelVersion", "bracketed-log-linear-v1");
        evidence.put("drift.preBucketCount", Integer.toString(pre.buckets().size()));
        evidence.put("drift.experimentBucketCount", Integer.toString(experiment.buckets().size()));
        evidence.put("drift.recoveryBucketCount", Integer.toString(recovery.buckets().size()));
        // Each window needs the minimum bucket count, and every present bucket needs the minimum
        // sample count. An empty window passes allDense but fails the count. This guard also keeps
        // fit and weightedMean from dividing by zero.
        if (pre.buckets().size() < policy.minimumBucketsPerControl()
                || recovery.buckets().size() < policy.minimumBucketsPerControl()
                || experiment.buckets().size() < policy.minimumBucketsPerControl()
                || !allDense(pre, policy)
                || !allDense(experiment, policy)
                || !allDense(recovery, policy)) {
            return result(Status.INSUFFICIENT_BUCKETS, 0, 0, evidence);
        }
        long center = experiment.centerMonotonicNs();
        // Strictly between, so the control line interpolates rather than extrapolates; windows
        // given out of time order stop here.
        if (center <= pre.centerMonotonicNs() || center >= recovery.centerMonotonicNs()) {
            return result(Status.NOT_INTERPOLATION, 0, 0, evidence);
        }
        var forge = evaluateProvenance(pre, experiment, recovery, center, policy, true);
        var minecraft = evaluateProvenance(pre, experiment, recovery, center, policy, false);
        append(evidence, "forge", forge);
        append(evidence, "minecraft", minecraft);
        // Forge's failure takes precedence. Minecraft's own status reaches the result only when
        // Forge is MODELABLE, though both are in the evidence.
        Status status = worse(forge.status(), minecraft.status());
        if (status == Status.MODELABLE) {
            // Drifts under 0.01 in magnitude are not compared by sign. With defaults, forge +0.03
            // and minecraft -0.02 disagree in sign, and forge +0.08 and minecraft +0.01 differ by
            // 0.07 > 0.05; both give PROVENANCE_DISAGREEMENT.
            double forgeLogDrift = signedLogDrift(pre, recovery, true);
            double minecraftLogDrift = signedLogDrift(pre, recovery, false);
            boolean meaningfulForge = Math.abs(forgeLogDrift) > 0.01;
            boolean meaningfulMinecraft = Math.abs(minecraftLogDrift) > 0.01;
            if ((meaningfulForge
                            && meaningfulMinecraft
                            && Math.signum(forgeLogDrift) != Math.signum(minecraftLogDrift))
                    || Math.abs(forgeLogDrift - minecraftLogDrift)
                            > policy.maximumProvenanceDriftDifferenceFraction()) {
                status = Status.PROVENANCE_DISAGREEMENT;
            }
        }
        // Net fractions are still passed through when disagreement was found; only the deltas are
        // withheld.
        var deltas = status == Status.MODELABLE
                ? java.util.Map.of(
                        TickDurationProvenance.FORGE_EVENT_SPAN,
                        forge.delta(),
                        TickDurationProvenance.MINECRAFT_RECORDED,
                        minecraft.delta())
                : java.util.Map.<TickDurationProvenance, AuthoritativeCausalDelta>of();
        return result(status, forge.netEffectFraction(), minecraft.netEffectFraction(), evidence, deltas);
    }

    /**
     * Slices are half-open, so a sample ending exactly at windowEndNs lands in no bucket; a 0 to
     * 1000 ns window gives [0,200), [200,400) and so on. Empty slices are dropped, so fewer than
     * five buckets can return. Each slice rescans every contained sample.
     */
    public static BucketedWindow bucketize(ServerTickWindowMeasurement measurement) {
        if (measurement == null) {
            throw new IllegalArgumentException("measurement is required");
        }
        long width = measurement.windowEndNs() - measurement.windowStartNs();
        var buckets = new ArrayList<TickBucket>();
        for (int index = 0; index < BUCKET_COUNT; index++) {
            // Multiplying before dividing spreads the remainder, e.g. width 1003 gives boundaries
            // 0, 200, 401, 601, 802, 1003.
            long start = measurement.windowStartNs() + (width * index / BUCKET_COUNT);
            long end = measurement.windowStartNs() + (width * (index + 1L) / BUCKET_COUNT);
            long forgeSum = 0;
            long minecraftSum = 0;
            long timeSum = 0;
            int count = 0;
            for (ServerTickSample sample :
                    measurement.containedSamples()) {
                if (sample.eventEndNs() >= start && sample.eventEndNs() < end) {
                    forgeSum += sample.forgeServerTickEventSpanNs();
                    minecraftSum += sample.minecraftRecordedServerTickDurationNs();
                    timeSum += sample.eventEndNs();
                    count++;
                }
            }
            // The center is the integer mean of sample end times, not the slice midpoint. A slice
            // whose mean duration is zero makes TickBucket throw.
            if (count > 0) {
                buckets.add(new TickBucket(
                        timeSum / count, count,
                        (double) forgeSum / count,
                        (double) minecraftSum / count));
            }
        }
        return new BucketedWindow(
                measurement.windowStartNs(), measurement.windowEndNs(), buckets);
    }

    /**
     * The first failure returns, in order: nonlinear, discontinuity, excessive drift. All three
     * fits use the experiment midpoint as origin, so each intercept is that fit's log prediction
     * there.
     */
    private static ProvenanceResult evaluateProvenance(
            BucketedWindow pre,
            BucketedWindow experiment,
            BucketedWindow recovery,
            long experimentCenter,
            Policy policy,
            boolean forge) {
        var controls = new ArrayList<TickBucket>(pre.buckets());
        controls.addAll(recovery.buckets());
        Fit combined = fit(controls, experimentCenter, forge);
        Fit preFit = fit(pre.buckets(), experimentCenter, forge);
        Fit recoveryFit = fit(recovery.buckets(), experimentCenter, forge);
        double bracketNs = recovery.centerMonotonicNs() - pre.centerMonotonicNs();
        // Example of the slope test: control slopes of 1e-10 and 3e-10 per ns over a 1e9 ns
        // bracket differ by 0.2 log units, above the 0.10 default.
        if (combined.rmsResidual() > policy.maximumResidualLogFraction()
                || Math.abs(preFit.slopePerNs() - recoveryFit.slopePerNs()) * bracketNs
                        > policy.maximumSlopeDifferenceAcrossBracket()) {
            return new ProvenanceResult(
                    Status.NONLINEAR, rawDrift(pre, recovery, forge), 0, combined.slopePerNs(),
                    combined.rmsResidual(), 0, null);
        }
        // Both separate control fits are extrapolated to the experiment midpoint. For example,
        // 17.00 and 17.15 differ by 0.15, above the 0.10 default.
        double discontinuity = Math.abs(
                preFit.predictedAtExperimentNs() - recoveryFit.predictedAtExperimentNs());
        if (discontinuity > policy.maximumControlDiscontinuityLogFraction()) {
            return new ProvenanceResult(
                    Status.DISCONTINUITY, rawDrift(pre, recovery, forge), 0, combined.slopePerNs(),
                    combined.rmsResidual(), discontinuity, null);
        }
        // Relative change of the sample-weighted means, e.g. 50 ms to 60 ms gives 0.20.
        double drift = rawDrift(pre, recovery, forge);
        if (drift > policy.maximumModelableDriftFraction()) {
            return new ProvenanceResult(
                    Status.EXCESSIVE_DRIFT, drift, 0, combined.slopePerNs(),
                    combined.rmsResidual(), discontinuity, null);
        }
        // Back to nanoseconds. A prediction of 50,000,000 ns against 45,000,000 ns observed gives
        // net 0.10; a negative net means the experiment ran above the baseline.
        double predicted = Math.exp(combined.predictedAtExperimentNs());
        double observed = weightedMean(experiment, forge);
        double net = 1.0 - (observed / predicted);
        var provenance = forge
                ? TickDurationProvenance.FORGE_EVENT_SPAN
                : TickDurationProvenance.MINECRAFT_RECORDED;
        // The digest input includes the toString of the fit and of all three windows, so any
        // change to a bucket or bound changes the hash.
        var delta = AuthoritativeCausalDelta.capture(
                provenance,
                AuthoritativeCausalDelta.Mode.BRACKETED_CONTROL,
                predicted,
                observed,
                pre.startMonotonicNs(),
                pre.endMonotonicNs(),
                experiment.startMonotonicNs(),
                experiment.endMonotonicNs(),
                recovery.startMonotonicNs(),
                recovery.endMonotonicNs(),
                "sha256:"
                        + org.evrivel.experiment.ContractValues.sha256(
                                "bracketed-log-linear-v1|" + provenance
                                        + "|" + combined + "|" + pre + "|"
                                        + experiment + "|" + recovery));
        return new ProvenanceResult(
                Status.MODELABLE, drift, net, combined.slopePerNs(),
                combined.rmsResidual(), discontinuity, delta);
    }

    /**
     * Ordinary least squares of log duration against time offset. Callers pass at least two
     * buckets. If all centers coincide, variance is zero, the slope is 0 and the intercept is the
     * mean log value.
     */
    private static Fit fit(List<TickBucket> buckets, long origin, boolean forge) {
        double meanX = 0;
        double meanY = 0;
        for (var bucket : buckets) {
            // Subtracting in long arithmetic before converting keeps x near zero, instead of
            // rounding large raw timestamps to double.
            meanX += (double) (bucket.centerMonotonicNs() - origin);
            meanY += Math.log(value(bucket, forge));
        }
        meanX /= buckets.size();
        meanY /= buckets.size();
        double covariance = 0;
        double variance = 0;
        for (var bucket : buckets) {
            double x = (double) (bucket.centerMonotonicNs() - origin);
            double y = Math.log(value(bucket, forge));
            covariance += (x - meanX) * (y - meanY);
            variance += (x - meanX) * (x - meanX);
        }
        double slope = variance == 0 ? 0 : covariance / variance;
        double intercept = meanY - slope * meanX;
        double squared = 0;
        for (var bucket : buckets) {
            double predicted = intercept
                    + slope * (double) (bucket.centerMonotonicNs() - origin);
            double residual = Math.log(value(bucket, forge)) - predicted;
            squared += residual * residual;
        }
        return new Fit(
                slope, intercept, Math.sqrt(squared / buckets.size()), intercept);
    }

    private static double rawDrift(
            BucketedWindow pre, BucketedWindow recovery, boolean forge) {
        double baseline = weightedMean(pre, forge);
        return Math.abs(weightedMean(recovery, forge) - baseline) / baseline;
    }

    /**
     * Positive when recovery runs longer than pre, e.g. 60/50 gives ln 1.2 ≈ 0.182.
     */
    private static double signedLogDrift(BucketedWindow pre, BucketedWindow recovery, boolean forge) {
        return Math.log(weightedMean(recovery, forge) / weightedMean(pre, forge));
    }

    /**
     * Weighting by sample count reproduces the mean over every sample in the window's buckets; an
     * empty window would give NaN.
     */
    private static double weightedMean(BucketedWindow window, boolean forge) {
        double sum = 0;
        long count = 0;
        for (var bucket : window.buckets()) {
            sum += value(bucket, forge) * bucket.sampleCount();
            count += bucket.sampleCount();
        }
        return sum / count;
    }

    private static boolean allDense(BucketedWindow window, Policy policy) {
        return window.buckets().stream()
                .allMatch(bucket -> bucket.sampleCount() >= policy.minimumSamplesPerBucket());
    }

    private static double value(TickBucket bucket, boolean forge) {
        return forge ? bucket.forgeMeanNs() : bucket.minecraftMeanNs();
    }

    private static boolean positive(double value) {
        return Double.isFinite(value) && value > 0;
    }

    private static void append(
            Map<String, String> evidence, String prefix, ProvenanceResult result) {
        evidence.put("drift." + prefix + ".status", result.status().name());
        evidence.put(
                "drift." + prefix + ".rawRecoveryDeviationFraction",
                Double.toString(result.rawDriftFraction()));
        evidence.put(
                "drift." + prefix + ".netEffectFraction",
                Double.toString(result.netEffectFraction()));
        evidence.put(
                "drift." + prefix + ".slopePerNs", Double.toString(result.combinedSlopePerNs()));
        evidence.put(
                "drift." + prefix + ".rmsLogResidual", Double.toString(result.residual()));
        evidence.put(
                "drift." + prefix + ".controlDiscontinuityLogFraction",
                Double.toString(result.discontinuity()));
    }

    private static Result result(
            Status status,
            double forgeNet,
            double minecraftNet,
            Map<String, String> evidence) {
        return result(status, forgeNet, minecraftNet, evidence, Map.of());
    }

    /**
     * Works on a copy, so the caller's map is unchanged.
     */
    private static Result result(
            Status status,
            double forgeNet,
            double minecraftNet,
            Map<String, String> evidence,
            Map<TickDurationProvenance, AuthoritativeCausalDelta> deltas) {
        var copy = new LinkedHashMap<String, String>(evidence);
        copy.put("drift.status", status.name());
        copy.put("drift.reason", diagnostic(status));
        return new Result(status, forgeNet, minecraftNet, copy, deltas);
    }

    /**
     * Argument order decides which failure is reported.
     */
    private static Status worse(Status first, Status second) {
        return first == Status.MODELABLE ? second : first;
    }

    /**
     * With no default branch, adding a Status constant fails compilation until a reason code is
     * added here.
     */
    private static String diagnostic(Status status) {
        return switch (status) {
            case MODELABLE -> "DRIFT_MODELABLE";
            case INSUFFICIENT_BUCKETS -> "DRIFT_MODEL_INSUFFICIENT_BUCKETS";
            case NONLINEAR -> "DRIFT_MODEL_NONLINEAR";
            case DISCONTINUITY -> "DRIFT_MODEL_DISCONTINUITY";
            case PROVENANCE_DISAGREEMENT -> "DRIFT_MODEL_PROVENANCE_DISAGREEMENT";
            case EXCESSIVE_DRIFT -> "DRIFT_MAGNITUDE_EXCESSIVE";
            case NOT_INTERPOLATION -> "DRIFT_MODEL_NOT_INTERPOLATION";
        };
    }

    /**
     * With the default minimum of four buckets, at most one slice per window may be empty.
     */
    static final int BUCKET_COUNT = 5;
}
