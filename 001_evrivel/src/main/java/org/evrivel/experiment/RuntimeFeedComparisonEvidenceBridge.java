/*
 * Turns two lists of runtime feed results, a baseline and a treatment, into a net-benefit
 * comparison and, when that comparison is assessable, into captured scoped evidence. bridge first
 * checks sample counts and then partitions each side. A partition requires accepted samples that
 * share the first sample's feed domain and that each have a complete authoritative effect, which
 * replaces the sample's own effect before ingestion into a fresh benchmark history. Both
 * partitions must agree on identity fields and domain before the comparison runs, and evidence
 * capture reuses that same comparison input.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Map;

/**
 * Connects a runtime feed to the scoped comparison engine using authoritative per-sample effects.
 */
public final class RuntimeFeedComparisonEvidenceBridge {
    /**
     * BLOCKED marks structurally incompatible input or a blocked comparison; INSUFFICIENT_EVIDENCE
     * marks missing samples, effects or overhead, or a comparison that is not assessable.
     */
    public enum Status { EVIDENCE_CAPTURED, INSUFFICIENT_EVIDENCE, BLOCKED }

    public record AuthoritativeEffect(String sampleIdentity, MetricReading optimizationEffect, String attributionIdentity) {
        /**
         * Null identities become empty strings and the others are trimmed, so complete() only has
         * to test for blank text; a null reading fails here at construction rather than later in
         * partition.
         */
        public AuthoritativeEffect {
            sampleIdentity = text(sampleIdentity);
            attributionIdentity = text(attributionIdentity);
            if (optimizationEffect == null) throw new IllegalArgumentException("effect required");
        }
        /**
         * An incomplete effect makes its partition insufficient rather than blocked, so missing
         * attribution never reports as an incompatibility.
         */
        boolean complete() { return !sampleIdentity.isBlank() && !attributionIdentity.isBlank() && optimizationEffect.isAvailable(); }
    }

    public record Input(List<NaturalRuntimeMetricsFeed.Result> baseline,
                        List<NaturalRuntimeMetricsFeed.Result> treatment,
                        Map<String, AuthoritativeEffect> authoritativeEffects,
                        MetricReading optimizationOverhead) {
        /**
         * Null lists or maps become empty immutable copies, so bridge can call size() without null
         * checks; List.copyOf and Map.copyOf throw NullPointerException on a null element, key or
         * value.
         */
        public Input {
            baseline = List.copyOf(baseline == null ? List.of() : baseline);
            treatment = List.copyOf(treatment == null ? List.of() : treatment);
            authoritativeEffects = Map.copyOf(authoritativeEffects == null ? Map.of() : authoritativeEffects);
            if (optimizationOverhead == null) throw new IllegalArgumentException("overhead required");
        }
    }

    /**
     * The six boolean flags are false on every path through result(); comparison and evidence stay
     * null when bridge stops before those stages.
     */
    public record Result(Status status, RealTimeOptimizationBenchmarkComparison.Result comparison,
                         ScopedBenchmarkMeasurementEvidence.Result evidence,
                         boolean correlationElevatedWithoutAuthority, boolean persistenceWrite,
                         boolean lifecycleWrite, boolean trustWrite, boolean promotionWrite,
                         boolean executionWrite, String detail) {}

    public Result bridge(Input input) {
        // Each side needs at least two samples; a baseline of one sample returns
        // INSUFFICIENT_EVIDENCE before any partitioning. This check also makes values.get(0) in
        // partition safe.
        if (input == null || input.baseline().size() < 2 || input.treatment().size() < 2) {
            return result(Status.INSUFFICIENT_EVIDENCE, null, null, "baseline and treatment samples required");
        }
        Partition left = partition(input.baseline(), input.authoritativeEffects());
        Partition right = partition(input.treatment(), input.authoritativeEffects());
        // Blocked is tested before insufficient, so a malformed treatment paired with a baseline
        // that lacks effects still reports BLOCKED.
        if (left.blocked || right.blocked) return result(Status.BLOCKED, null, null, "incompatible feed partition or metric domain");
        if (left.insufficient || right.insufficient || !input.optimizationOverhead().isAvailable()) {
            return result(Status.INSUFFICIENT_EVIDENCE, null, null, "authoritative attribution or overhead unavailable");
        }
        // Keys are compared on identity fields only, not window bounds, so baseline and treatment
        // windows may cover different time ranges.
        if (!compatible(left.key, right.key) || !left.domain.equals(right.domain)) {
            return result(Status.BLOCKED, null, null, "cross identity, context, side, activity, or domain comparison");
        }
        // The single overhead reading applies to the comparison as a whole, not per side.
        RealTimeOptimizationBenchmarkComparison.Input comparisonInput =
                new RealTimeOptimizationBenchmarkComparison.Input(left.aggregation, right.aggregation,
                        left.domain, right.domain, input.optimizationOverhead());
        RealTimeOptimizationBenchmarkComparison.Result comparison =
                new RealTimeOptimizationBenchmarkComparison().assess(comparisonInput);
        // A blocked comparison maps to BLOCKED; any other status except NET_BENEFIT_ASSESSABLE
        // maps to INSUFFICIENT_EVIDENCE. In both cases the comparison's own detail is passed
        // through.
        if (comparison.status() == RealTimeOptimizationBenchmarkComparison.Status.BLOCKED) {
            return result(Status.BLOCKED, comparison, null, comparison.detail());
        }
        if (comparison.status() != RealTimeOptimizationBenchmarkComparison.Status.NET_BENEFIT_ASSESSABLE) {
            return result(Status.INSUFFICIENT_EVIDENCE, comparison, null, comparison.detail());
        }
        ScopedBenchmarkMeasurementEvidence.Result evidence =
                new ScopedBenchmarkMeasurementEvidence().captureFromValidatedComparisonInput(comparisonInput);
        return evidence.status() == ScopedBenchmarkMeasurementEvidence.Status.CAPTURED
                ? result(Status.EVIDENCE_CAPTURED, comparison, evidence, "scoped evidence captured from authoritative effects")
                : result(Status.INSUFFICIENT_EVIDENCE, comparison, evidence, evidence.detail());
    }

    /**
     * The key, including the window bounds, and the domain come from the first sample alone; later
     * samples only have to match its feed domain.
     */
    private Partition partition(List<NaturalRuntimeMetricsFeed.Result> values,
                                Map<String, AuthoritativeEffect> effects) {
        NaturalRuntimeMetricsFeed.Result first = values.get(0);
        if (first.sample() == null || first.domain() == null) return Partition.blockedPartition();
        RealTimeOptimizationBenchmarkObservationContract.Sample identity = first.sample();
        RealTimeOptimizationBenchmarkHistory.WindowKey key =
                new RealTimeOptimizationBenchmarkHistory.WindowKey(identity.candidateId(), identity.strategyIdentity(),
                        identity.canonicalContext(), identity.runtimeSide(), identity.activity(),
                        identity.windowStartNs(), identity.windowEndNs());
        RealTimeOptimizationBenchmarkComparison.MetricDomain domain = domain(first.domain());
        // A new history is built for each side on each call, so no aggregation state carries over
        // between bridge calls.
        RealTimeOptimizationBenchmarkHistory history =
                new RealTimeOptimizationBenchmarkHistory(RealTimeOptimizationBenchmarkHistory.Budget.v1());
        RealTimeOptimizationBenchmarkHistory.Result latest = null;
        for (NaturalRuntimeMetricsFeed.Result value : values) {
            // Any non-accepted sample, or any sample from another feed domain, blocks the whole
            // partition; the first sample is checked here too.
            if (value.status() != NaturalRuntimeMetricsFeed.Status.ACCEPTED || value.sample() == null
                    || value.domain() != first.domain()) return Partition.blockedPartition();
            AuthoritativeEffect effect = effects.get(value.sample().identity());
            // The equality test rejects an effect stored under one key but naming another sample,
            // e.g. key "s1" mapped to an effect for "s2" gives an insufficient partition.
            if (effect == null || !effect.complete() || !effect.sampleIdentity().equals(value.sample().identity())) {
                return Partition.insufficientPartition(key, domain);
            }
            RealTimeOptimizationBenchmarkObservationContract.Sample causal = causal(value.sample(), effect.optimizationEffect());
            // Only the last ingest result is kept, so non-blocked statuses from earlier ingests
            // are overwritten and do not matter.
            latest = history.ingest(key, causal);
            if (latest.status() == RealTimeOptimizationBenchmarkHistory.Status.BLOCKED) return Partition.blockedPartition();
        }
        // The partition is ready only if the final ingest reports BENCHMARK_WINDOW_READY.
        // Otherwise it is insufficient but still keeps the key and domain.
        return latest != null && latest.status() == RealTimeOptimizationBenchmarkHistory.Status.BENCHMARK_WINDOW_READY
                ? new Partition(key, domain, latest.aggregation(), false, false)
                : Partition.insufficientPartition(key, domain);
    }

    /**
     * Copies every field of the sample but swaps in the authoritative effect reading, sets
     * causality to ATTRIBUTABLE_EFFECT and passes false for the three trailing flags.
     */
    private static RealTimeOptimizationBenchmarkObservationContract.Sample causal(
            RealTimeOptimizationBenchmarkObservationContract.Sample value, MetricReading effect) {
        return new RealTimeOptimizationBenchmarkObservationContract.Sample(value.identity(), value.candidateId(), value.strategyIdentity(),
                value.canonicalContext(), value.runtimeSide(), value.capturedAtEpochMs(), value.windowStartNs(), value.windowEndNs(),
                value.activity(), value.workloadPerformance(), effect, value.aoObserverOverheadNs(),
                RealTimeOptimizationBenchmarkObservationContract.Causality.ATTRIBUTABLE_EFFECT, false, false, false);
    }

    /**
     * Millisecond domains get a scale of 1_000_000.0 and the 0–1 domains get 1.0, all with true as
     * the third argument. The exhaustive switch expression forces a case for every feed domain
     * constant.
     */
    private static RealTimeOptimizationBenchmarkComparison.MetricDomain domain(NaturalRuntimeMetricsFeed.Domain domain) {
        return switch (domain) {
            case FRAME_INTERVAL_MS -> new RealTimeOptimizationBenchmarkComparison.MetricDomain("frame_interval_ms", 1_000_000.0, true);
            case FRAME_SPIKE_MS -> new RealTimeOptimizationBenchmarkComparison.MetricDomain("frame_spike_ms", 1_000_000.0, true);
            case SERVER_TICK_MSPT -> new RealTimeOptimizationBenchmarkComparison.MetricDomain("server_tick_ms", 1_000_000.0, true);
            case MEMORY_PRESSURE_01 -> new RealTimeOptimizationBenchmarkComparison.MetricDomain("memory_pressure_01", 1.0, true);
            case GC_ACTIVITY_01 -> new RealTimeOptimizationBenchmarkComparison.MetricDomain("gc_activity_01", 1.0, true);
            case IO_LOADING_01 -> new RealTimeOptimizationBenchmarkComparison.MetricDomain("io_loading_01", 1.0, true);
        };
    }

    /**
     * Window start and end are deliberately not compared; activity is compared by ==, the other
     * fields by equals.
     */
    private static boolean compatible(RealTimeOptimizationBenchmarkHistory.WindowKey left,
                                      RealTimeOptimizationBenchmarkHistory.WindowKey right) {
        return left.candidateId().equals(right.candidateId()) && left.strategyIdentity().equals(right.strategyIdentity())
                && left.canonicalContext().equals(right.canonicalContext()) && left.runtimeSide().equals(right.runtimeSide())
                && left.activity() == right.activity();
    }

    /**
     * A blocked partition carries no key, domain or aggregation, and an insufficient one keeps key
     * and domain without aggregation. bridge reads key and domain only after ruling out both
     * flags.
     */
    private record Partition(RealTimeOptimizationBenchmarkHistory.WindowKey key,
                             RealTimeOptimizationBenchmarkComparison.MetricDomain domain,
                             RealTimeOptimizationBenchmarkHistory.Aggregation aggregation,
                             boolean insufficient, boolean blocked) {
        static Partition blockedPartition() { return new Partition(null, null, null, false, true); }
        static Partition insufficientPartition(RealTimeOptimizationBenchmarkHistory.WindowKey key,
                                               RealTimeOptimizationBenchmarkComparison.MetricDomain domain) {
            return new Partition(key, domain, null, true, false);
        }
    }
    /**
     * Fixes all six boolean flags of Result to false.
     */
    private static Result result(Status status, RealTimeOptimizationBenchmarkComparison.Result comparison,
                                 ScopedBenchmarkMeasurementEvidence.Result evidence, String detail) {
        return new Result(status, comparison, evidence, false, false, false, false, false, false, detail);
    }
    /**
     * Null becomes "" and other text is trimmed, e.g. " s1 " becomes "s1".
     */
    private static String text(String value) { return value == null ? "" : value.trim(); }
}
