/*
 * Holds the immutable result of one finished measurement window. This covers its phase, scope,
 * timing, sample counts, per-signal metrics and subwindows, plus optional start and end contexts,
 * a continuity summary, confounder readings, observer overhead and a server tick measurement. The
 * package-private constructor takes copies of the two maps and the subwindow list, so later
 * changes by the caller do not reach the summary; every other argument is stored as given. Most
 * accessors return stored fields. A few read through scope or contextContinuity, wrap contexts in
 * Optional, or compute durationNs.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** One completed phase window. */
public final class WindowSummary {
    private final WindowPhase phase;
    private final MeasurementScope scope;
    private final long startMonotonicNs;
    private final long endMonotonicNs;
    private final int sampleCount;
    private final int validSampleCount;
    private final WorkloadPresenceSnapshot workloadPresence;
    private final SamplingHealthSummary samplingHealth;
    private final Map<MetricSignal, MetricSummary> metrics;
    private final List<SubwindowSummary> subwindows;
    private final WindowContextMarker startContext;
    private final WindowContextMarker endContext;
    private final ContextContinuitySummary contextContinuity;
    private final Map<ConfounderKind, WindowConfounderObservation> confounderObservations;
    private final long observerOverheadTotalNs;
    private final long observerOverheadMaxNs;
    private final ServerTickWindowMeasurement serverTickMeasurement;

    WindowSummary(
            WindowPhase phase,
            MeasurementScope scope,
            long startMonotonicNs,
            long endMonotonicNs,
            int sampleCount,
            int validSampleCount,
            WorkloadPresenceSnapshot workloadPresence,
            SamplingHealthSummary samplingHealth,
            Map<MetricSignal, MetricSummary> metrics,
            List<SubwindowSummary> subwindows,
            WindowContextMarker startContext,
            WindowContextMarker endContext,
            ContextContinuitySummary contextContinuity,
            Map<ConfounderKind, WindowConfounderObservation> confounderObservations,
            long observerOverheadTotalNs,
            long observerOverheadMaxNs,
            ServerTickWindowMeasurement serverTickMeasurement) {
        this.phase = phase;
        this.scope = scope;
        this.startMonotonicNs = startMonotonicNs;
        this.endMonotonicNs = endMonotonicNs;
        this.sampleCount = sampleCount;
        this.validSampleCount = validSampleCount;
        this.workloadPresence = workloadPresence;
        this.samplingHealth = samplingHealth;
        // Copying into an EnumMap keeps entries in MetricSignal declaration order and rejects null
        // keys. A null metrics map throws NullPointerException here.
        EnumMap<MetricSignal, MetricSummary> metricCopy =
                new EnumMap<>(MetricSignal.class);
        metricCopy.putAll(metrics);
        this.metrics = Collections.unmodifiableMap(metricCopy);
        // List.copyOf throws NullPointerException for a null list or any null element, so a
        // summary never holds null subwindows.
        this.subwindows = List.copyOf(subwindows);
        this.startContext = startContext;
        this.endContext = endContext;
        this.contextContinuity = contextContinuity;
        // This uses the same copy-then-wrap as the metrics, so the confounder map is read-only and
        // ordered by ConfounderKind declaration.
        EnumMap<ConfounderKind, WindowConfounderObservation> observationCopy =
                new EnumMap<>(ConfounderKind.class);
        observationCopy.putAll(confounderObservations);
        this.confounderObservations = Collections.unmodifiableMap(observationCopy);
        this.observerOverheadTotalNs = observerOverheadTotalNs;
        this.observerOverheadMaxNs = observerOverheadMaxNs;
        this.serverTickMeasurement = serverTickMeasurement;
    }

    public WindowPhase phase() {
        return phase;
    }

    public MeasurementScope scope() {
        return scope;
    }

    /**
     * These three delegate to scope, which the constructor does not check, so a null scope
     * surfaces here as NullPointerException.
     */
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

    /**
     * Computed on each call: a start of 1_000 and an end of 51_000 give 50_000 ns.
     */
    public long durationNs() {
        return endMonotonicNs - startMonotonicNs;
    }

    public int sampleCount() {
        return sampleCount;
    }

    public int validSampleCount() {
        return validSampleCount;
    }

    public WorkloadPresenceSnapshot workloadPresence() {
        return workloadPresence;
    }

    public SamplingHealthSummary samplingHealth() {
        return samplingHealth;
    }

    /**
     * Returns null when the window has no summary for that signal, and also for a null argument,
     * since EnumMap.get accepts null.
     */
    public MetricSummary metric(MetricSignal signal) {
        return metrics.get(signal);
    }

    /**
     * The returned map is the read-only wrapper, so put or remove throws
     * UnsupportedOperationException.
     */
    public Map<MetricSignal, MetricSummary> metrics() {
        return metrics;
    }

    public List<SubwindowSummary> subwindows() {
        return subwindows;
    }

    /**
     * Either context may have been stored as null, which is why they are returned as Optional.
     */
    public Optional<WindowContextMarker> startContext() {
        return Optional.ofNullable(startContext);
    }

    public Optional<WindowContextMarker> endContext() {
        return Optional.ofNullable(endContext);
    }

    /** Whether the lifecycle stayed active throughout, as reported by the context continuity summary. */
    public boolean activeLifecycleThroughout() {
        // Delegates to contextContinuity, which is not null-checked either.
        return contextContinuity.activeLifecycleThroughout();
    }

    public ContextContinuitySummary contextContinuity() {
        return contextContinuity;
    }

    public Map<ConfounderKind, WindowConfounderObservation> confounderObservations() {
        return confounderObservations;
    }

    public long observerOverheadTotalNs() {
        return observerOverheadTotalNs;
    }

    public long observerOverheadMaxNs() {
        return observerOverheadMaxNs;
    }

    public ServerTickWindowMeasurement serverTickMeasurement() {
        return serverTickMeasurement;
    }
}
