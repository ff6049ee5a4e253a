/*
 * Compares a reference window summary with a comparison window summary and returns a
 * ConfounderReport with a finding for each confounder kind it checks. Metric kinds take either the
 * larger peak across both windows (GC activity) or the absolute gap between window means, and test
 * it against a limit from the policy or the validity contract. Sampling health, selected target
 * presence, workload shares and start/end context markers each feed further findings. Every helper
 * is static, no state is kept between calls, and each severity is clamped to [0,1] before it
 * reaches a finding.
 */
package org.evrivel.experiment;

import java.util.EnumMap;
import java.util.Map;

/**
 * Has no fields, so separate detect calls cannot affect one another.
 */
public final class ConfounderDetector {
    /**
     * Any null argument throws IllegalArgumentException before any metric is read; results go into
     * an EnumMap, so the report lists kinds in enum declaration order whatever the insertion
     * order.
     */
    public ConfounderReport detect(
            WindowSummary reference,
            WindowSummary comparison,
            ValidityContract validity,
            ComparabilityPolicy policy) {
        if (reference == null || comparison == null || validity == null || policy == null) {
            throw new IllegalArgumentException("reference, comparison, validity and policy are required");
        }
        EnumMap<ConfounderKind, ConfounderFinding> out = new EnumMap<>(ConfounderKind.class);
        // GC activity is judged on the absolute peak in either window, not on a shift, so heavy GC
        // in just one window is enough to trigger it.
        out.put(ConfounderKind.GC_ACTIVITY, absoluteLevel(
                ConfounderKind.GC_ACTIVITY, reference, comparison,
                MetricSignal.GC_ACTIVITY, policy.maxGcActivity01()));
        out.put(ConfounderKind.HEAP_PRESSURE_SHIFT, shift(
                ConfounderKind.HEAP_PRESSURE_SHIFT, reference, comparison,
                MetricSignal.HEAP_PRESSURE, policy.maxHeapPressureShift01()));
        out.put(ConfounderKind.ROLE_CPU_SHIFT, shift(
                ConfounderKind.ROLE_CPU_SHIFT, reference, comparison,
                MetricSignal.ROLE_CPU, policy.maxRoleCpuDrift01()));
        // Global pressure is the one metric shift whose limit comes from the validity contract's
        // context-drift bound rather than from the comparability policy.
        out.put(ConfounderKind.GLOBAL_PRESSURE_SHIFT, shift(
                ConfounderKind.GLOBAL_PRESSURE_SHIFT, reference, comparison,
                MetricSignal.GLOBAL_PRESSURE, validity.maxContextDrift01()));
        out.put(ConfounderKind.LOCK_CONTENTION_SHIFT, shift(
                ConfounderKind.LOCK_CONTENTION_SHIFT, reference, comparison,
                MetricSignal.LOCK_CONTENTION, policy.maxLockContentionShift01()));
        out.put(ConfounderKind.NETWORK_ACTIVITY_BURST, shift(
                ConfounderKind.NETWORK_ACTIVITY_BURST, reference, comparison,
                MetricSignal.NETWORK_ACTIVITY, policy.maxNetworkActivityShift01()));

        // Relative change in sample density, e.g. 40 and 50 samples per second give |40-50|/50 =
        // 0.2.
        double densityDrift = densityDrift(reference, comparison);
        // Sampling modes are compared with equals, so any difference in the mode values between
        // the two windows counts as a change.
        boolean modeChangedBetween = !reference.samplingHealth().modes()
                .equals(comparison.samplingHealth().modes());
        // Severity is the largest of both loss fractions, both queue pressures, the density drift,
        // and 1.0 when modes differ; e.g. losses 0.02/0.05, queue 0.1/0.3, drift 0.2 and equal
        // modes give 0.3.
        double samplingSeverity = Math.max(Math.max(
                Math.max(reference.samplingHealth().lossFraction01(),
                        comparison.samplingHealth().lossFraction01()),
                Math.max(reference.samplingHealth().maxQueuePressure01(),
                        comparison.samplingHealth().maxQueuePressure01())),
                Math.max(densityDrift, modeChangedBetween ? 1.0 : 0.0));
        // Besides severity exceeding the larger of the two limits, any single window over its own
        // limit triggers; any missing thread info, degraded identity resolution or mode change
        // (within either window or between them) triggers whatever the severity, and density drift
        // is measured against the sampling-loss limit.
        boolean samplingTriggered = samplingSeverity > Math.max(
                policy.maxSamplingLoss01(), policy.maxQueuePressure01())
                || reference.samplingHealth().lossFraction01() > policy.maxSamplingLoss01()
                || comparison.samplingHealth().lossFraction01() > policy.maxSamplingLoss01()
                || reference.samplingHealth().maxQueuePressure01() > policy.maxQueuePressure01()
                || comparison.samplingHealth().maxQueuePressure01() > policy.maxQueuePressure01()
                || reference.samplingHealth().threadInfoMissing() > 0
                || comparison.samplingHealth().threadInfoMissing() > 0
                || reference.samplingHealth().identityResolutionDegraded() > 0
                || comparison.samplingHealth().identityResolutionDegraded() > 0
                || reference.samplingHealth().modeChanged()
                || comparison.samplingHealth().modeChanged()
                || modeChangedBetween
                || densityDrift > policy.maxSamplingLoss01();
        out.put(ConfounderKind.SAMPLING_DEGRADED, available(
                ConfounderKind.SAMPLING_DEGRADED, samplingTriggered, samplingSeverity,
                "loss/queue/missing identity or sampling-mode continuity"));

        // Exact target share is used when the validity contract requires target presence,
        // otherwise the broader group share.
        double beforePresence = selectedPresence(reference, validity.requireTargetPresence());
        double afterPresence = selectedPresence(comparison, validity.requireTargetPresence());
        // Only a drop across the minimum counts: with minimum 0.5, presence 0.6 before and 0.4
        // after triggers with severity 0.2, while a target that appears or stays below the minimum
        // does not trigger.
        boolean disappeared = beforePresence >= policy.minimumTargetPresence01()
                && afterPresence < policy.minimumTargetPresence01();
        out.put(ConfounderKind.TARGET_DISAPPEARED, available(
                ConfounderKind.TARGET_DISAPPEARED, disappeared,
                clamp01(beforePresence - afterPresence),
                "selected workload presence crossed minimum"));

        // Drift takes the larger of both share changes, whichever share the presence check used;
        // exact 0.8→0.7 and group 0.9→0.6 give 0.3.
        double workloadDrift = Math.max(
                Math.abs(reference.workloadPresence().exactTargetPresenceShare01()
                        - comparison.workloadPresence().exactTargetPresenceShare01()),
                Math.abs(reference.workloadPresence().groupPresenceShare01()
                        - comparison.workloadPresence().groupPresenceShare01()));
        out.put(ConfounderKind.WORKLOAD_DRIFT, available(
                ConfounderKind.WORKLOAD_DRIFT, workloadDrift > validity.maxWorkloadDrift01(),
                workloadDrift, "absolute selected presence-share drift"));
        // Fills the five context kinds, all unavailable or all available together.
        putContextFindings(out, reference, comparison);
        // These two kinds are always reported unavailable, which the finding record requires to be
        // untriggered with zero severity.
        out.put(ConfounderKind.AUTOSAVE, ConfounderFinding.unavailable(
                ConfounderKind.AUTOSAVE, "no reliable source signal in Macro 4"));
        out.put(ConfounderKind.CHUNK_GENERATION, ConfounderFinding.unavailable(
                ConfounderKind.CHUNK_GENERATION, "no reliable source signal in Macro 4"));
        return new ConfounderReport(out);
    }

    /**
     * Context findings need start and end markers from both windows; each finding is binary, with
     * severity 1.0 when triggered and 0.0 otherwise.
     */
    private static void putContextFindings(
            Map<ConfounderKind, ConfounderFinding> out,
            WindowSummary first,
            WindowSummary second) {
        WindowContextMarker firstStart = first.startContext().orElse(null);
        WindowContextMarker firstEnd = first.endContext().orElse(null);
        WindowContextMarker secondStart = second.startContext().orElse(null);
        WindowContextMarker secondEnd = second.endContext().orElse(null);
        // With any marker missing, all five context kinds become unavailable and the method
        // returns, so the comparisons below never read a null marker.
        if (firstStart == null || firstEnd == null
                || secondStart == null || secondEnd == null) {
            for (ConfounderKind kind : new ConfounderKind[] {
                    ConfounderKind.WARMUP_OR_LIFECYCLE,
                    ConfounderKind.WORLD_OR_DIMENSION_CHANGE,
                    ConfounderKind.RELOAD_EPOCH_CHANGE,
                    ConfounderKind.PLAYER_COUNT_BUCKET_CHANGE,
                    ConfounderKind.ENTITY_OR_WORKLOAD_BUCKET_CHANGE}) {
                out.put(kind, ConfounderFinding.unavailable(
                        kind, "window has no context-bearing samples"));
            }
            return;
        }
        // Epochs are compared along the chain first start, first end, second start, second end;
        // equality at every link means all four markers share one epoch.
        boolean lifecycle =
                !first.contextContinuity().activeLifecycleThroughout()
                        || !second.contextContinuity().activeLifecycleThroughout()
                        || !first.contextContinuity().lifecycleEpochStable()
                        || !second.contextContinuity().lifecycleEpochStable()
                        || firstStart.lifecycleEpoch() != firstEnd.lifecycleEpoch()
                        || firstEnd.lifecycleEpoch() != secondStart.lifecycleEpoch()
                        || secondStart.lifecycleEpoch() != secondEnd.lifecycleEpoch();
        out.put(ConfounderKind.WARMUP_OR_LIFECYCLE, available(
                ConfounderKind.WARMUP_OR_LIFECYCLE, lifecycle, lifecycle ? 1.0 : 0.0,
                "active lifecycle and epoch continuity"));
        // World and dimension each trigger unless the first window's start value equals the other
        // three markers' values.
        boolean world =
                !first.contextContinuity().worldAndDimensionStable()
                        || !second.contextContinuity().worldAndDimensionStable()
                        || differs(firstStart.worldIdentity(), firstEnd.worldIdentity(),
                        secondStart.worldIdentity(), secondEnd.worldIdentity())
                        || differs(firstStart.dimension(), firstEnd.dimension(),
                        secondStart.dimension(), secondEnd.dimension());
        out.put(ConfounderKind.WORLD_OR_DIMENSION_CHANGE, available(
                ConfounderKind.WORLD_OR_DIMENSION_CHANGE, world, world ? 1.0 : 0.0,
                "world/dimension boundary continuity"));
        boolean reload =
                !first.contextContinuity().reloadEpochStable()
                        || !second.contextContinuity().reloadEpochStable()
                        || differs(firstStart.reloadEpoch(), firstEnd.reloadEpoch(),
                        secondStart.reloadEpoch(), secondEnd.reloadEpoch());
        out.put(ConfounderKind.RELOAD_EPOCH_CHANGE, available(
                ConfounderKind.RELOAD_EPOCH_CHANGE, reload, reload ? 1.0 : 0.0,
                "reload epoch continuity"));
        boolean players =
                !first.contextContinuity().playerCountBucketStable()
                        || !second.contextContinuity().playerCountBucketStable()
                        || differs(firstStart.playerCountBucket(), firstEnd.playerCountBucket(),
                        secondStart.playerCountBucket(), secondEnd.playerCountBucket());
        out.put(ConfounderKind.PLAYER_COUNT_BUCKET_CHANGE, available(
                ConfounderKind.PLAYER_COUNT_BUCKET_CHANGE, players, players ? 1.0 : 0.0,
                "player-count bucket continuity"));
        boolean workload =
                !first.contextContinuity().workloadBucketStable()
                        || !second.contextContinuity().workloadBucketStable()
                        || differs(firstStart.workloadBucket(), firstEnd.workloadBucket(),
                        secondStart.workloadBucket(), secondEnd.workloadBucket());
        out.put(ConfounderKind.ENTITY_OR_WORKLOAD_BUCKET_CHANGE, available(
                ConfounderKind.ENTITY_OR_WORKLOAD_BUCKET_CHANGE, workload,
                workload ? 1.0 : 0.0, "entity/workload bucket continuity"));
    }

    /**
     * Unavailable when either window lacks the metric or marks it unavailable; otherwise maxima
     * 0.4 and 0.7 against limit 0.5 trigger with severity 0.7, and a level exactly at the limit
     * does not trigger.
     */
    private static ConfounderFinding absoluteLevel(
            ConfounderKind kind,
            WindowSummary first,
            WindowSummary second,
            MetricSignal signal,
            double threshold) {
        MetricSummary firstMetric = first.metric(signal);
        MetricSummary secondMetric = second.metric(signal);
        if (firstMetric == null || secondMetric == null
                || !firstMetric.isAvailable() || !secondMetric.isAvailable()) {
            return ConfounderFinding.unavailable(kind, signal + " unavailable");
        }
        double level = Math.max(firstMetric.maximum(), secondMetric.maximum());
        return available(kind, level > threshold, clamp01(level),
                "maximum " + signal + " level");
    }

    /**
     * Uses the absolute difference of means, so direction is ignored: means 0.30 and 0.45 give
     * delta 0.15, which triggers against limit 0.1 but not against 0.15.
     */
    private static ConfounderFinding shift(
            ConfounderKind kind,
            WindowSummary first,
            WindowSummary second,
            MetricSignal signal,
            double threshold) {
        MetricSummary firstMetric = first.metric(signal);
        MetricSummary secondMetric = second.metric(signal);
        if (firstMetric == null || secondMetric == null
                || !firstMetric.isAvailable() || !secondMetric.isAvailable()) {
            return ConfounderFinding.unavailable(kind, signal + " unavailable");
        }
        double delta = Math.abs(firstMetric.mean() - secondMetric.mean());
        return available(kind, delta > threshold, clamp01(delta),
                "absolute mean shift in " + signal);
    }

    /**
     * Clamps again so a raw severity such as density drift or 1.0 from a mode change reaches the
     * record already inside [0,1].
     */
    private static ConfounderFinding available(ConfounderKind kind, boolean triggered,
            double severity, String evidence) {
        return new ConfounderFinding(kind, EvidenceAvailability.AVAILABLE, triggered,
                clamp01(severity), evidence);
    }

    private static double selectedPresence(WindowSummary summary, boolean exactRequired) {
        return exactRequired
                ? summary.workloadPresence().exactTargetPresenceShare01()
                : summary.workloadPresence().groupPresenceShare01();
    }

    /**
     * A non-positive larger density returns 0.0 instead of dividing by zero; for non-negative
     * densities the result stays within [0,1].
     */
    private static double densityDrift(WindowSummary first, WindowSummary second) {
        double firstDensity = first.samplingHealth().sampleDensityPerSecond();
        double secondDensity = second.samplingHealth().sampleDensityPerSecond();
        double scale = Math.max(firstDensity, secondDensity);
        return scale <= 0.0 ? 0.0 : Math.abs(firstDensity - secondDensity) / scale;
    }

    /**
     * True unless the second, third and fourth values all equal the first under the first value's
     * equals.
     */
    private static boolean differs(Object first, Object second, Object third, Object fourth) {
        return !first.equals(second) || !first.equals(third) || !first.equals(fourth);
    }

    /**
     * Primitive overload used for the long reload epochs, compared with != instead of equals.
     */
    private static boolean differs(long first, long second, long third, long fourth) {
        return first != second || first != third || first != fourth;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
