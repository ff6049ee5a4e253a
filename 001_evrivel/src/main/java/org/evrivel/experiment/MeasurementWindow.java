/*
 * Turns a fixed list of timestamped measurement samples into an immutable window summary, computed
 * once in the constructor. The summary pairs one aggregate slice over every sample with
 * consecutive subwindow slices over the half-open range [start, end). A single slice routine
 * builds both: it counts sampling health, workload presence and per-signal metric readings, and
 * attaches server tick measurements taken from the shared snapshot. The aggregate's presence data
 * is then rebuilt with the latest non-empty subwindow and a cross-subwindow trend. Context
 * continuity and per-confounder observations are derived from that result.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.evrivel.observation.ServerTickSample;
import org.evrivel.observation.ServerTickSnapshot;

/**
 * Instances do not change after construction: the sample list is copied and the summary is fixed
 * when the constructor runs.
 */
public final class MeasurementWindow {
    private final WindowPhase phase;
    private final MeasurementScope scope;
    private final long startMonotonicNs;
    private final long endMonotonicNs;
    private final long subwindowDurationNs;
    /**
     * Samples turned away before reaching the list; they are added to the dropped count only in a
     * slice whose bounds equal the window's bounds.
     */
    private final long capacityRejectedSamples;
    private final List<MeasurementSample> samples;
    private final ServerTickSnapshot serverTickSnapshot;
    /**
     * Passed unchanged to the tick adapter for every slice, so the aggregate and each subwindow
     * use the same over-budget limit.
     */
    private final long serverTickOverBudgetThresholdNs;
    private final WindowSummary summary;

    MeasurementWindow(
            WindowPhase phase,
            MeasurementScope scope,
            long startMonotonicNs,
            long endMonotonicNs,
            long subwindowDurationNs,
            long capacityRejectedSamples,
            List<MeasurementSample> samples,
            ServerTickSnapshot serverTickSnapshot,
            long serverTickOverBudgetThresholdNs) {
        this.phase = phase;
        this.scope = scope;
        this.startMonotonicNs = startMonotonicNs;
        this.endMonotonicNs = endMonotonicNs;
        this.subwindowDurationNs = subwindowDurationNs;
        this.capacityRejectedSamples = capacityRejectedSamples;
        // List.copyOf returns an unmodifiable copy and throws on null elements, so later changes
        // to the caller's list cannot reach the summary.
        this.samples = List.copyOf(samples);
        this.serverTickSnapshot = serverTickSnapshot;
        this.serverTickOverBudgetThresholdNs = serverTickOverBudgetThresholdNs;
        // Must stay last: summarize reads the samples, the window bounds, the capacity count, the
        // tick snapshot and the threshold, so each of these has to be assigned first.
        this.summary = summarize();
    }

    public WindowPhase phase() {
        return phase;
    }

    public MeasurementScope scope() {
        return scope;
    }

    public ExperimentTargetKey targetKey() {
        return scope.targetKey();
    }

    public ExperimentGroupKey groupKey() {
        return scope.groupKey();
    }

    public String threadRole() {
        return scope.threadRole();
    }

    public long startMonotonicNs() {
        return startMonotonicNs;
    }

    public long endMonotonicNs() {
        return endMonotonicNs;
    }

    public long subwindowDurationNs() {
        return subwindowDurationNs;
    }

    public List<MeasurementSample> samples() {
        return samples;
    }

    public WindowSummary summary() {
        return summary;
    }

    private WindowSummary summarize() {
        // The aggregate takes every sample regardless of its timestamp, while each subwindow below
        // takes only the samples inside its own bounds.
        Slice aggregate = slice(samples, startMonotonicNs, endMonotonicNs);
        ArrayList<SubwindowSummary> subwindows = new ArrayList<>();
        int sequence = 0;
        // Cuts the window into consecutive pieces of subwindowDurationNs, with the last piece
        // shortened to fit. With start 0, end 25 s and 10 s pieces, this yields [0,10), [10,20)
        // and [20,25) with sequence numbers 0, 1 and 2. A window with start not below end yields
        // no subwindows.
        for (long start = startMonotonicNs; start < endMonotonicNs; ) {
            long end = start + Math.min(subwindowDurationNs, endMonotonicNs - start);
            ArrayList<MeasurementSample> contained = new ArrayList<>();
            for (MeasurementSample sample : samples) {
                // Half-open test: a sample exactly on a boundary belongs to the later subwindow,
                // and a sample at endMonotonicNs belongs to none.
                if (sample.monotonicNs() >= start && sample.monotonicNs() < end) {
                    contained.add(sample);
                }
            }
            // Each subwindow is a full slice over its own bounds, so it also gets its own tick
            // measurement and per-signal metric summaries.
            Slice part = slice(contained, start, end);
            subwindows.add(new SubwindowSummary(
                    sequence++,
                    start,
                    end,
                    contained.size(),
                    part.validCount,
                    part.workload,
                    part.sampling,
                    part.metrics));
            // Advancing to the previous end keeps the pieces contiguous, with no gap or overlap.
            start = end;
        }
        // Latest shares come from the last subwindow with at least one eligible sample, found by
        // scanning backwards; they stay 0.0 when no subwindow has any.
        double latestExact = 0.0;
        double latestGroup = 0.0;
        for (int i = subwindows.size() - 1; i >= 0; i--) {
            if (subwindows.get(i).validSampleCount() > 0) {
                latestExact = subwindows.get(i).workloadPresence().exactTargetPresenceShare01();
                latestGroup = subwindows.get(i).workloadPresence().groupPresenceShare01();
                break;
            }
        }
        // Rebuilt because slice fills the latest shares with its window-wide shares and fixes the
        // trend at 1.0; here those three fields get the real latest values and the measured trend.
        WorkloadPresenceSnapshot workload = new WorkloadPresenceSnapshot(
                aggregate.workload.exactTargetPresences(),
                aggregate.workload.groupPresences(),
                aggregate.workload.eligibleSamples(),
                aggregate.workload.roleSamples(),
                aggregate.workload.exactTargetPresenceShare01(),
                aggregate.workload.groupPresenceShare01(),
                latestExact,
                latestGroup,
                aggregate.workload.roleCpuWeightedExactPresenceProxy01(),
                aggregate.workload.roleCpuWeightedGroupPresenceProxy01(),
                trendConsistency(subwindows));
        // First and last follow list order, not timestamp order; both are null for an empty
        // window.
        WindowContextMarker first = samples.isEmpty() ? null : samples.get(0).context();
        WindowContextMarker last =
                samples.isEmpty() ? null : samples.get(samples.size() - 1).context();
        long overhead = 0;
        long maxOverhead = 0;
        for (MeasurementSample sample : samples) {
            // The total is capped at Long.MAX_VALUE instead of wrapping; the maximum starts at 0,
            // so it is 0 for an empty window.
            overhead = saturatingAdd(overhead, sample.observerOverheadNs());
            maxOverhead = Math.max(maxOverhead, sample.observerOverheadNs());
        }
        // Continuity and confounders are judged over the whole window only; subwindow summaries
        // carry neither.
        ContextContinuitySummary context = contextContinuity(samples);
        Map<ConfounderKind, WindowConfounderObservation> confounders =
                confounderObservations(aggregate, workload, context);
        return new WindowSummary(
                phase,
                scope,
                startMonotonicNs,
                endMonotonicNs,
                samples.size(),
                aggregate.validCount,
                workload,
                aggregate.sampling,
                aggregate.metrics,
                subwindows,
                first,
                last,
                context,
                confounders,
                overhead,
                maxOverhead,
                aggregate.serverTicks);
    }

    private Slice slice(List<MeasurementSample> source, long startNs, long endNs) {
        // One reading list per signal is created up front, so every signal gets a summary, which
        // is unavailable when no eligible sample fed it.
        EnumMap<MetricSignal, List<MetricReading>> readings = new EnumMap<>(MetricSignal.class);
        for (MetricSignal signal : MetricSignal.values()) {
            readings.put(signal, new ArrayList<>());
        }
        int valid = 0;
        long exact = 0;
        long group = 0;
        long dropped = 0;
        int missingThread = 0;
        int identityUnhealthy = 0;
        double maxQueue = 0.0;
        double exactRoleCpu = 0.0;
        double groupRoleCpu = 0.0;
        int roleSamples = 0;
        TreeSet<String> modes = new TreeSet<>();
        // Sampling health fields count every sample, eligible or not; presence, metric readings
        // and role CPU use only eligible ones.
        for (MeasurementSample sample : source) {
            SamplingObservation observation = sample.sampling();
            dropped = saturatingAdd(dropped, observation.droppedSamples());
            maxQueue = Math.max(maxQueue, observation.queuePressure01());
            if (!observation.threadInfoAvailable()) {
                missingThread++;
            }
            if (!observation.identityResolutionHealthy()) {
                identityUnhealthy++;
            }
            // Sorted set: each distinct mode is listed once, in natural string order.
            modes.add(observation.mode());
            if (!sample.eligible()) {
                continue;
            }
            valid++;
            if (sample.exactTargetPresent()) {
                exact++;
            }
            if (sample.groupPresent()) {
                group++;
            }
            for (MetricSignal signal : MetricSignal.values()) {
                readings.get(signal).add(sample.metric(signal));
            }
            // Role CPU sums include only samples where the target or group was present, but they
            // divide by all role-CPU samples. This gives a presence-weighted proxy: four samples
            // at 0.5, with the exact target present in two, give (0.5 + 0.5) / 4 = 0.25.
            if (sample.roleCpu01().isAvailable()) {
                roleSamples++;
                if (sample.exactTargetPresent()) {
                    exactRoleCpu += sample.roleCpu01().value();
                }
                if (sample.groupPresent()) {
                    groupRoleCpu += sample.roleCpu01().value();
                }
            }
        }
        // Duration is floored at 1 ns so the rate never divides by zero; 50 valid samples over
        // 5_000_000_000 ns give 10 per second.
        double seconds = Math.max(1L, endNs - startNs) / 1_000_000_000.0;
        // Capacity-rejected samples are only attributed to the full window, not to subwindows.
        if (startNs == startMonotonicNs && endNs == endMonotonicNs) {
            dropped = saturatingAdd(dropped, capacityRejectedSamples);
        }
        SamplingHealthSummary sampling = new SamplingHealthSummary(
                source.size(),
                valid,
                dropped,
                missingThread,
                identityUnhealthy,
                maxQueue,
                valid / seconds,
                modes);
        // Eligible and role sample counts both receive the valid count, and the latest shares
        // repeat this slice's own shares with trend fixed at 1.0. Summarize overrides these for
        // the aggregate but keeps them for subwindows.
        WorkloadPresenceSnapshot workload = new WorkloadPresenceSnapshot(
                exact,
                group,
                valid,
                valid,
                share(exact, valid),
                share(group, valid),
                share(exact, valid),
                share(group, valid),
                roleSamples == 0 ? 0.0 : exactRoleCpu / roleSamples,
                roleSamples == 0 ? 0.0 : groupRoleCpu / roleSamples,
                1.0);
        EnumMap<MetricSignal, MetricSummary> summaries = new EnumMap<>(MetricSignal.class);
        for (MetricSignal signal : MetricSignal.values()) {
            summaries.put(signal, MetricSummary.summarize(readings.get(signal)));
        }
        // Server tick data comes from the snapshot over this slice's bounds, not from the samples.
        ServerTickWindowMeasurement ticks = ServerTickMeasurementAdapter.measure(
                serverTickSnapshot, startNs, endNs, serverTickOverBudgetThresholdNs);
        // Replaces the summaries built from sample readings for these two signals with summaries
        // built from the tick snapshot.
        summaries.put(MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN, pointMetric(ticks, true));
        summaries.put(
                MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION, pointMetric(ticks, false));
        return new Slice(valid, workload, sampling, summaries, ticks);
    }

    /**
     * The boolean picks the event span field when true and the recorded duration field otherwise;
     * every contained tick becomes an available reading.
     */
    private static MetricSummary pointMetric(ServerTickWindowMeasurement measurement, boolean forge) {
        ArrayList<MetricReading> readings = new ArrayList<>();
        for (ServerTickSample sample : measurement.containedSamples()) {
            long nanoseconds =
                    forge
                            ? sample.forgeServerTickEventSpanNs()
                            : sample.minecraftRecordedServerTickDurationNs();
            // Nanoseconds become milliseconds, so 50_000_000 ns reads as 50.0.
            readings.add(MetricReading.available(nanoseconds / 1_000_000.0));
        }
        return MetricSummary.summarize(readings);
    }

    /**
     * Scores how steady group presence is across subwindows that have eligible samples, as 1 minus
     * the spread of their shares: shares 0.8, 0.5 and 0.7 give 1 - 0.3 = 0.7. Fewer than two such
     * subwindows give 1.0.
     */
    private static double trendConsistency(List<SubwindowSummary> subwindows) {
        double minimum = 1.0;
        double maximum = 0.0;
        int comparable = 0;
        for (SubwindowSummary subwindow : subwindows) {
            if (subwindow.validSampleCount() == 0) continue;
            double value = subwindow.workloadPresence().groupPresenceShare01();
            minimum = Math.min(minimum, value);
            maximum = Math.max(maximum, value);
            comparable++;
        }
        return comparable < 2 ? 1.0 : Math.max(0.0, 1.0 - (maximum - minimum));
    }

    /**
     * Each flag stays true only if every sample matches the first sample's marker on that field,
     * or for the active flag, only if every sample is in active gameplay. An empty list is
     * reported as unavailable with all flags false.
     */
    private static ContextContinuitySummary contextContinuity(List<MeasurementSample> samples) {
        if (samples.isEmpty()) {
            return new ContextContinuitySummary(
                    EvidenceAvailability.UNAVAILABLE, false, false, false, false, false, false);
        }
        WindowContextMarker first = samples.get(0).context();
        boolean active = true;
        boolean lifecycle = true;
        boolean world = true;
        boolean reload = true;
        boolean players = true;
        boolean workload = true;
        for (MeasurementSample sample : samples) {
            WindowContextMarker current = sample.context();
            active &= current.isActiveGameplay();
            lifecycle &= current.lifecycleEpoch() == first.lifecycleEpoch();
            world &=
                    current.worldIdentity().equals(first.worldIdentity())
                            && current.dimension().equals(first.dimension());
            reload &= current.reloadEpoch() == first.reloadEpoch();
            players &= current.playerCountBucket() == first.playerCountBucket();
            workload &= current.workloadBucket() == first.workloadBucket();
        }
        return new ContextContinuitySummary(
                EvidenceAvailability.AVAILABLE, active, lifecycle, world, reload, players, workload);
    }

    /**
     * Fills sixteen confounder entries: six from metric maxima, three from sampling and presence
     * figures, five from context continuity and two that are always unavailable.
     */
    private static Map<ConfounderKind, WindowConfounderObservation> confounderObservations(
            Slice slice,
            WorkloadPresenceSnapshot workload,
            ContextContinuitySummary context) {
        EnumMap<ConfounderKind, WindowConfounderObservation> observations =
                new EnumMap<>(ConfounderKind.class);
        putMetricObservation(
                observations,
                ConfounderKind.GC_ACTIVITY,
                slice.metrics.get(MetricSignal.GC_ACTIVITY));
        putMetricObservation(
                observations,
                ConfounderKind.HEAP_PRESSURE_SHIFT,
                slice.metrics.get(MetricSignal.HEAP_PRESSURE));
        putMetricObservation(
                observations,
                ConfounderKind.ROLE_CPU_SHIFT,
                slice.metrics.get(MetricSignal.ROLE_CPU));
        putMetricObservation(
                observations,
                ConfounderKind.GLOBAL_PRESSURE_SHIFT,
                slice.metrics.get(MetricSignal.GLOBAL_PRESSURE));
        putMetricObservation(
                observations,
                ConfounderKind.LOCK_CONTENTION_SHIFT,
                slice.metrics.get(MetricSignal.LOCK_CONTENTION));
        putMetricObservation(
                observations,
                ConfounderKind.NETWORK_ACTIVITY_BURST,
                slice.metrics.get(MetricSignal.NETWORK_ACTIVITY));
        // Degradation is the worse of the loss fraction and the peak queue pressure: loss 0.1 with
        // a queue peak of 0.4 gives 0.4.
        double lossPressure =
                Math.max(slice.sampling.lossFraction01(), slice.sampling.maxQueuePressure01());
        observations.put(
                ConfounderKind.SAMPLING_DEGRADED,
                new WindowConfounderObservation(
                        ConfounderKind.SAMPLING_DEGRADED,
                        EvidenceAvailability.AVAILABLE,
                        lossPressure,
                        "window-local loss/queue pressure"));
        // An exact-target presence share of 0.75 gives 0.25; an empty window has share 0.0 and so
        // scores 1.0.
        observations.put(
                ConfounderKind.TARGET_DISAPPEARED,
                new WindowConfounderObservation(
                        ConfounderKind.TARGET_DISAPPEARED,
                        EvidenceAvailability.AVAILABLE,
                        1.0 - workload.exactTargetPresenceShare01(),
                        "inverse exact-target presence"));
        // A trend consistency of 0.7 gives a drift of 0.3; fewer than two comparable subwindows
        // give 0.0.
        observations.put(
                ConfounderKind.WORKLOAD_DRIFT,
                new WindowConfounderObservation(
                        ConfounderKind.WORKLOAD_DRIFT,
                        EvidenceAvailability.AVAILABLE,
                        1.0 - workload.trendConsistency01(),
                        "within-window presence inconsistency"));
        // Lifecycle counts as stable only when gameplay stayed active and the lifecycle epoch
        // never changed.
        putContextObservation(
                observations,
                ConfounderKind.WARMUP_OR_LIFECYCLE,
                context.availability(),
                context.activeLifecycleThroughout() && context.lifecycleEpochStable());
        putContextObservation(
                observations,
                ConfounderKind.WORLD_OR_DIMENSION_CHANGE,
                context.availability(),
                context.worldAndDimensionStable());
        putContextObservation(
                observations,
                ConfounderKind.RELOAD_EPOCH_CHANGE,
                context.availability(),
                context.reloadEpochStable());
        putContextObservation(
                observations,
                ConfounderKind.PLAYER_COUNT_BUCKET_CHANGE,
                context.availability(),
                context.playerCountBucketStable());
        putContextObservation(
                observations,
                ConfounderKind.ENTITY_OR_WORKLOAD_BUCKET_CHANGE,
                context.availability(),
                context.workloadBucketStable());
        // Autosave and chunk generation are always reported as unavailable with value 0.0.
        observations.put(
                ConfounderKind.AUTOSAVE,
                new WindowConfounderObservation(
                        ConfounderKind.AUTOSAVE,
                        EvidenceAvailability.UNAVAILABLE,
                        0.0,
                        "no reliable source signal"));
        observations.put(
                ConfounderKind.CHUNK_GENERATION,
                new WindowConfounderObservation(
                        ConfounderKind.CHUNK_GENERATION,
                        EvidenceAvailability.UNAVAILABLE,
                        0.0,
                        "no reliable source signal"));
        return observations;
    }

    /**
     * A null or unavailable summary yields an unavailable entry with value 0.0; otherwise the
     * maximum is clamped into [0, 1], so 1.7 becomes 1.0 and -0.2 becomes 0.0.
     */
    private static void putMetricObservation(
            Map<ConfounderKind, WindowConfounderObservation> observations,
            ConfounderKind kind,
            MetricSummary metric) {
        boolean available = metric != null && metric.isAvailable();
        observations.put(
                kind,
                new WindowConfounderObservation(
                        kind,
                        available
                                ? EvidenceAvailability.AVAILABLE
                                : EvidenceAvailability.UNAVAILABLE,
                        available ? Math.max(0.0, Math.min(1.0, metric.maximum())) : 0.0,
                        available
                                ? "window-local metric summary"
                                : "source signal unavailable"));
    }

    /**
     * Reports 1.0 only when context was available and the field changed; an unavailable context
     * reports 0.0 and keeps its unavailable status.
     */
    private static void putContextObservation(
            Map<ConfounderKind, WindowConfounderObservation> observations,
            ConfounderKind kind,
            EvidenceAvailability availability,
            boolean stable) {
        observations.put(
                kind,
                new WindowConfounderObservation(
                        kind,
                        availability,
                        availability == EvidenceAvailability.AVAILABLE && !stable ? 1.0 : 0.0,
                        "window-local context continuity"));
    }

    /**
     * Returns 0.0 for a non-positive denominator and caps the ratio at 1.0.
     */
    private static double share(long numerator, long denominator) {
        return denominator <= 0 ? 0.0 : Math.min(1.0, (double) numerator / denominator);
    }

    /**
     * Caps at Long.MAX_VALUE for non-negative operands: a = Long.MAX_VALUE - 5 and b = 10 give
     * MAX_VALUE - a = 5 < 10, so the result is Long.MAX_VALUE.
     */
    private static long saturatingAdd(long a, long b) {
        return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b;
    }

    /**
     * Result of one slice over a range; it carries the tick measurement so the aggregate can pass
     * it to the window summary.
     */
    private record Slice(
            int validCount,
            WorkloadPresenceSnapshot workload,
            SamplingHealthSummary sampling,
            Map<MetricSignal, MetricSummary> metrics,
            ServerTickWindowMeasurement serverTicks) {}
}
