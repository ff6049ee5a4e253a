/*
 * Turns one pushed runtime measurement event into a benchmark observation for a single metric
 * domain and reports the outcome with this class's own status. push checks the event, picks the
 * domain's reading through selection and descriptor, and checks that the domain fits the observed
 * side. It then passes a side-partitioned copy of the measurement to the observation contract as a
 * correlational-only input. The contract's status is mapped back, and ACCEPTED is lowered when the
 * selected reading is unavailable. Every Result built here sets all seven boolean flags to false.
 */
package org.evrivel.experiment;

import org.evrivel.experiment.RealTimeOptimizationBenchmarkObservationContract.Activity;
import org.evrivel.experiment.RealTimeOptimizationBenchmarkObservationContract.Attribution;
import org.evrivel.experiment.RealTimeOptimizationBenchmarkObservationContract.Causality;
import org.evrivel.experiment.RealTimeOptimizationBenchmarkObservationContract.Sample;
import org.evrivel.observation.TickDurationProvenance;

public final class NaturalRuntimeMetricsFeed {

    /**
     * Each domain reads one MeasurementSample field; FRAME_INTERVAL_MS and FRAME_SPIKE_MS read the
     * same frameIntervalMs reading and differ only in their metric domain identity.
     */
    public enum Domain {
        FRAME_INTERVAL_MS,
        FRAME_SPIKE_MS,
        SERVER_TICK_MSPT,
        MEMORY_PRESSURE_01,
        GC_ACTIVITY_01,
        IO_LOADING_01
    }

    /**
     * INSUFFICIENT_EVIDENCE is used both when the contract reports it and when the contract
     * accepts a sample but the selected domain reading is unavailable.
     */
    public enum Status {
        ACCEPTED,
        DUPLICATE,
        INSUFFICIENT_EVIDENCE,
        BLOCKED
    }

    /**
     * nanosecondsPerUnit is 1,000,000 for the millisecond domains and 1.0 for the 0..1 ratio
     * domains; every descriptor built in this class sets lowerIsBetter to true.
     */
    public record Descriptor(
            String metricIdentity,
            String metricDomainIdentity,
            String unit,
            double nanosecondsPerUnit,
            boolean lowerIsBetter) {}

    /**
     * Carries the reading together with the descriptor fields; the tick provenance is taken from
     * the measurement only for SERVER_TICK_MSPT and is null for every other domain.
     */
    public record Selection(
            MetricReading reading,
            String metricIdentity,
            String metricDomainIdentity,
            String unit,
            double nanosecondsPerUnit,
            boolean lowerIsBetter,
            TickDurationProvenance serverTickDurationProvenance) {}

    /**
     * observedSide is matched as an exact string against CLIENT, INTEGRATED_SERVER,
     * DEDICATED_SERVER and CROSS_SIDE; any other value, or null, gets BLOCKED from push.
     */
    public record Event(
            Attribution attribution,
            String observedContext,
            String observedSide,
            long windowStartNs,
            long windowEndNs,
            Activity activity,
            ExperimentRuntimeObservation runtime,
            MeasurementSample measurement,
            Domain domain) {}

    /**
     * naturalMetric holds the selected domain reading, and sample holds whatever the contract
     * returned, which is null on both early BLOCKED paths.
     */
    public record Result(
            Status status,
            Domain domain,
            MetricReading naturalMetric,
            Sample sample,
            boolean pollingIntroduced,
            boolean dedicatedThreadIntroduced,
            boolean causalEffectClaimed,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean promotionWrite,
            boolean executionWrite,
            String detail) {}

    /**
     * DUPLICATE and the other contract outcomes come from this object, so any per-observation
     * bookkeeping lives in the contract and not in this feed.
     */
    private final RealTimeOptimizationBenchmarkObservationContract contract;

    public NaturalRuntimeMetricsFeed(
            RealTimeOptimizationBenchmarkObservationContract sampleContract) {
        // A null argument is replaced with a contract built from null, so push can always call
        // observe.
        this.contract = sampleContract == null
                ? new RealTimeOptimizationBenchmarkObservationContract(null)
                : sampleContract;
    }

    public Result push(Event event) {
        // Only domain and measurement are checked here; a null observedSide is caught by
        // sideSupports below, which must run before partitioned because partitioned calls equals
        // on the side.
        if (event == null || event.domain() == null || event.measurement() == null) {
            return result(Status.BLOCKED, event == null ? null : event.domain(),
                    MetricReading.unavailable(), null, "complete pushed event required");
        }
        // The reading is selected before the side check so that a BLOCKED result for an
        // incompatible side still reports the reading.
        Selection metric = selection(event.domain(), event.measurement());
        if (!sideSupports(event.domain(), event.observedSide())) {
            return result(Status.BLOCKED, event.domain(), metric.reading(),
                    null, "metric domain incompatible with runtime side");
        }

        // The contract gets an unavailable natural metric and a fixed CORRELATIONAL_ONLY
        // causality; the selected reading only affects the status mapping below.
        RealTimeOptimizationBenchmarkObservationContract.Input input =
                new RealTimeOptimizationBenchmarkObservationContract.Input(
                        event.attribution(),
                        event.observedContext(),
                        event.observedSide(),
                        event.windowStartNs(),
                        event.windowEndNs(),
                        event.activity(),
                        event.runtime(),
                        partitioned(event),
                        MetricReading.unavailable(),
                        Causality.CORRELATIONAL_ONLY);
        RealTimeOptimizationBenchmarkObservationContract.Result observed = contract.observe(input);
        // For example, the contract accepts a sample but the measurement's serverTickDurationMs is
        // unavailable, so SERVER_TICK_MSPT yields INSUFFICIENT_EVIDENCE with the contract's sample
        // and detail.
        Status status = switch (observed.status()) {
            case ACCEPTED -> metric.reading().isAvailable()
                    ? Status.ACCEPTED
                    : Status.INSUFFICIENT_EVIDENCE;
            case DUPLICATE -> Status.DUPLICATE;
            case INSUFFICIENT_EVIDENCE -> Status.INSUFFICIENT_EVIDENCE;
            case BLOCKED -> Status.BLOCKED;
        };
        return result(status, event.domain(), metric.reading(),
                observed.sample(), observed.detail());
    }

    /**
     * Throws on null instead of returning BLOCKED; push rules out both nulls before it calls this.
     */
    static Selection selection(Domain domain, MeasurementSample measurement) {
        if (domain == null || measurement == null) {
            throw new IllegalArgumentException("domain and measurement required");
        }
        Descriptor descriptor = descriptor(domain);
        return switch (domain) {
            case FRAME_INTERVAL_MS, FRAME_SPIKE_MS ->
                    selected(measurement.frameIntervalMs(), descriptor, null);
            case SERVER_TICK_MSPT ->
                    selected(measurement.serverTickDurationMs(),
                            descriptor,
                            measurement.serverTickDurationProvenance());
            case MEMORY_PRESSURE_01 ->
                    selected(measurement.heapPressure01(), descriptor, null);
            case GC_ACTIVITY_01 ->
                    selected(measurement.gcActivity01(), descriptor, null);
            // IO_LOADING_01 is fed from the globalPressure01 reading, as the descriptor's metric
            // identity states.
            case IO_LOADING_01 ->
                    selected(measurement.globalPressure01(), descriptor, null);
        };
    }

    /**
     * The metricIdentity strings match the MeasurementSample accessor that selection reads for the
     * same domain.
     */
    static Descriptor descriptor(Domain domain) {
        if (domain == null) throw new IllegalArgumentException("domain required");
        return switch (domain) {
            case FRAME_INTERVAL_MS -> new Descriptor(
                    "frameIntervalMs", "frame_interval_ms",
                    "MILLISECONDS", 1_000_000.0d, true);
            case FRAME_SPIKE_MS -> new Descriptor(
                    "frameIntervalMs", "frame_spike_ms",
                    "MILLISECONDS", 1_000_000.0d, true);
            case SERVER_TICK_MSPT -> new Descriptor(
                    "serverTickDurationMs", "server_tick_ms",
                    "MILLISECONDS", 1_000_000.0d, true);
            case MEMORY_PRESSURE_01 -> new Descriptor(
                    "heapPressure01", "memory_pressure_01",
                    "RATIO_01", 1.0d, true);
            case GC_ACTIVITY_01 -> new Descriptor(
                    "gcActivity01", "gc_activity_01",
                    "RATIO_01", 1.0d, true);
            case IO_LOADING_01 -> new Descriptor(
                    "globalPressure01", "io_loading_01",
                    "RATIO_01", 1.0d, true);
        };
    }

    /**
     * Copies the descriptor into a Selection and keeps the provenance only when the caller passes
     * one.
     */
    private static Selection selected(
            MetricReading reading,
            Descriptor descriptor,
            TickDurationProvenance tickProvenance) {
        return new Selection(reading, descriptor.metricIdentity(),
                descriptor.metricDomainIdentity(), descriptor.unit(),
                descriptor.nanosecondsPerUnit(), descriptor.lowerIsBetter(),
                tickProvenance);
    }

    // Drops the frame metric on server sides and the tick metric on the client side.
    private static MeasurementSample partitioned(Event event) {
        // CROSS_SIDE is neither client nor server here, so it keeps both the frame and the tick
        // readings.
        MeasurementSample source = event.measurement();
        boolean clientSide = event.observedSide().equals("CLIENT");
        boolean serverSide = event.observedSide().equals("INTEGRATED_SERVER")
                || event.observedSide().equals("DEDICATED_SERVER");
        MetricReading frame = serverSide
                ? MetricReading.unavailable()
                : source.frameIntervalMs();
        MetricReading tick = clientSide
                ? MetricReading.unavailable()
                : source.serverTickDurationMs();
        // Every other field is copied unchanged, and the tick provenance is dropped on the client
        // together with the tick reading.
        return new MeasurementSample(
                source.monotonicNs(), source.context(), source.sampling(),
                source.exactTargetPresent(), source.groupPresent(),
                source.roleCpu01(), source.globalPressure01(), source.gcActivity01(),
                source.heapPressure01(), source.lockContention01(),
                source.networkActivity01(), frame, tick,
                clientSide ? null : source.serverTickDurationProvenance(),
                source.observerOverheadNs());
    }

    /**
     * CROSS_SIDE is accepted for every domain; frame domains reject both server sides, and
     * SERVER_TICK_MSPT rejects CLIENT.
     */
    static boolean sideSupports(Domain domain, String observedSide) {
        if (observedSide == null) return false;
        return switch (domain) {
            case FRAME_INTERVAL_MS, FRAME_SPIKE_MS ->
                    observedSide.equals("CLIENT") || observedSide.equals("CROSS_SIDE");
            case SERVER_TICK_MSPT ->
                    observedSide.equals("INTEGRATED_SERVER")
                            || observedSide.equals("DEDICATED_SERVER")
                            || observedSide.equals("CROSS_SIDE");
            case MEMORY_PRESSURE_01, GC_ACTIVITY_01, IO_LOADING_01 ->
                    observedSide.equals("CLIENT")
                            || observedSide.equals("INTEGRATED_SERVER")
                            || observedSide.equals("DEDICATED_SERVER")
                            || observedSide.equals("CROSS_SIDE");
        };
    }

    /**
     * Every result built here reports no polling, no dedicated thread, no causal claim and no
     * lifecycle, trust, promotion or execution write.
     */
    private static Result result(
            Status status,
            Domain domain,
            MetricReading metric,
            Sample sample,
            String detail) {
        return new Result(status, domain, metric, sample, false,
                false, false, false, false, false, false, detail);
    }
}
