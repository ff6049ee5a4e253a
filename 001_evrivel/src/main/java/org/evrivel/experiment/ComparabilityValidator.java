/*
 * Decides whether a set of measurement windows can be compared, returning VALID, INSUFFICIENT or
 * INVALID together with reasons, drift numbers and evidence strings. One window is chosen as the
 * reference. Every window is then checked on its own for scope, server session, sample counts,
 * subwindow spread, sampling health and required signals. Each other window is run through the
 * ConfounderDetector against the reference, and the findings are merged per kind. Triggered
 * findings and low target presence add further reasons, and any invalid check outranks any
 * insufficient one when the final status is chosen.
 */
package org.evrivel.experiment;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public final class ComparabilityValidator {
    /**
     * Only held for calls to detect; each validate call builds its own maps, so the instance
     * carries no per-call state.
     */
    private final ConfounderDetector detector;

    public ComparabilityValidator() {
        this(new ConfounderDetector());
    }

    public ComparabilityValidator(ConfounderDetector detector) {
        if (detector == null) throw new IllegalArgumentException("detector is required");
        this.detector = detector;
    }

    /**
     * Reference is still picked by phase, not by argument order, so if only the second window is
     * PRE it becomes the reference.
     */
    public ComparabilityResult validate(WindowSummary reference, WindowSummary comparison,
                                       ValidityContract validity, ComparabilityPolicy policy) {
        return validate(List.of(reference, comparison), validity, policy);
    }

    public ComparabilityResult validate(List<WindowSummary> windows, ValidityContract validity,
                                       ComparabilityPolicy policy) {
        if (windows == null || validity == null || policy == null)
            throw new IllegalArgumentException("windows, validity and policy are required");
        // Null arguments throw, but fewer than two windows or a null element returns an
        // INSUFFICIENT result with empty drifts and an empty confounder report.
        if (windows.size() < 2 || windows.stream().anyMatch(Objects::isNull)) return insufficient("at least two non-null windows are required");
        // The first PRE window in list order is the reference; without any PRE window the first
        // window is used, and the phase check below then marks the result insufficient.
        WindowSummary reference = windows.stream().filter(w -> w.phase() == WindowPhase.PRE).findFirst().orElse(windows.get(0));
        // EnumSet drops duplicate reasons, TreeMap keeps drift keys sorted, and LinkedHashMap
        // keeps evidence in insertion order; two windows with the same phase write the same keys,
        // so the later one overwrites the earlier.
        EnumSet<ExperimentReason> reasons = EnumSet.noneOf(ExperimentReason.class);
        TreeMap<String, Double> drifts = new TreeMap<>();
        LinkedHashMap<String, String> evidence = new LinkedHashMap<>();
        // The flags are only combined at the end, so every check runs and all reasons are gathered
        // instead of stopping at the first failure.
        boolean insufficient = false, invalid = false;
        if (windows.stream().noneMatch(w -> w.phase()==WindowPhase.PRE) || windows.stream().noneMatch(w -> w.phase()==WindowPhase.EXPERIMENT)) {
            insufficient = true; reasons.add(ExperimentReason.INSUFFICIENT_EVIDENCE); evidence.put("phases", "PRE and EXPERIMENT are required");
        }
        if (validity.requireComparableRecovery() && windows.stream().noneMatch(w -> w.phase()==WindowPhase.RECOVERY)) {
            insufficient = true; reasons.add(ExperimentReason.INSUFFICIENT_EVIDENCE); evidence.put("recovery", "required but absent");
        }
        for (WindowSummary window : windows) {
            // The reference is also compared with itself here, which always passes the scope and
            // session checks.
            if (!reference.scope().equals(window.scope())) {
                invalid = true; reasons.add(ExperimentReason.INVALID_CONTEXT); evidence.put(window.phase()+".identity", "target/group/thread role/environment fingerprint changed");
            }
            long referenceTickSession = reference.serverTickMeasurement().sessionId();
            long windowTickSession = window.serverTickMeasurement().sessionId();
            // Session ids are compared only when both are positive, so a zero or negative id on
            // either side counts as unknown and never flags a change.
            if (referenceTickSession > 0 && windowTickSession > 0 && referenceTickSession != windowTickSession) {
                invalid = true; reasons.add(ExperimentReason.INVALID_CONTEXT); evidence.put(window.phase()+".serverTickSession", "server session changed");
            }
            if (window.validSampleCount() < validity.minimumEligibleSamples()) {
                insufficient = true; reasons.add(ExperimentReason.INSUFFICIENT_EVIDENCE); evidence.put(window.phase()+".samples", window.validSampleCount()+" < "+validity.minimumEligibleSamples());
            }
            // Only subwindows holding at least one valid sample count toward the required number.
            long populatedSubwindows = window.subwindows().stream().filter(part -> part.validSampleCount() > 0).count();
            if (populatedSubwindows < policy.requiredSubwindows()) {
                insufficient = true; reasons.add(ExperimentReason.INSUFFICIENT_EVIDENCE); evidence.put(window.phase()+".subwindows", populatedSubwindows+" < "+policy.requiredSubwindows());
            }
            // The range is recorded for every window; above the limit, a PRE window is reported as
            // BASELINE_UNSTABLE and any other phase as WORKLOAD_DRIFT.
            double subwindowRange = subwindowPresenceRange(window);
            drifts.put(window.phase() + ".subwindowPresenceRange", subwindowRange);
            if (subwindowRange > policy.maxSubwindowPresenceRange01()) {
                invalid = true; reasons.add(window.phase() == WindowPhase.PRE ? ExperimentReason.BASELINE_UNSTABLE : ExperimentReason.WORKLOAD_DRIFT);
            }
            // When healthy sampling is required, any one of these five conditions is enough to
            // mark the window SAMPLING_DEGRADED.
            if (validity.requireHealthySampling() && (window.samplingHealth().lossFraction01() > policy.maxSamplingLoss01()
                    || window.samplingHealth().maxQueuePressure01() > policy.maxQueuePressure01()
                    || window.samplingHealth().threadInfoMissing() > 0
                    || window.samplingHealth().identityResolutionDegraded() > 0
                    || window.samplingHealth().modeChanged())) {
                invalid = true; reasons.add(ExperimentReason.SAMPLING_DEGRADED);
            }
            for (MetricSignal required : policy.requiredSignals()) {
                MetricSummary metric = window.metric(required);
                boolean complete = requiredSignalAvailable(window, required, metric);
                if (!complete) { insufficient = true; reasons.add(ExperimentReason.INSUFFICIENT_EVIDENCE); evidence.put(window.phase()+".missing."+required, "UNAVAILABLE"); }
            }
        }
        // Holds one finding per kind across all pairwise comparisons, chosen by merge.
        EnumMap<ConfounderKind, ConfounderFinding> merged = new EnumMap<>(ConfounderKind.class);
        for (WindowSummary comparison : windows) {
            // Skips by reference identity, so only the exact reference object is excluded from
            // pairwise checks.
            if (comparison == reference) continue;
            // Each comparison window is checked against the same reference, for example PRE
            // against EXPERIMENT and PRE against RECOVERY.
            ConfounderReport r = detector.detect(reference, comparison, validity, policy);
            merge(merged, r);
            recordDrifts(drifts, reference, comparison);
        }
        ConfounderReport confounders = new ConfounderReport(merged);
        // Any triggered finding sets invalid, even a kind that falls to the default branch and
        // adds no reason.
        for (ConfounderFinding f : merged.values()) {
            if (!f.triggered()) continue;
            invalid = true;
            switch (f.kind()) {
                case SAMPLING_DEGRADED -> reasons.add(ExperimentReason.SAMPLING_DEGRADED);
                case WORKLOAD_DRIFT, PLAYER_COUNT_BUCKET_CHANGE, ENTITY_OR_WORKLOAD_BUCKET_CHANGE -> reasons.add(ExperimentReason.WORKLOAD_DRIFT);
                case TARGET_DISAPPEARED -> reasons.add(ExperimentReason.TARGET_DISAPPEARED);
                case WARMUP_OR_LIFECYCLE, WORLD_OR_DIMENSION_CHANGE, RELOAD_EPOCH_CHANGE -> reasons.add(ExperimentReason.INVALID_CONTEXT);
                case GC_ACTIVITY, HEAP_PRESSURE_SHIFT, ROLE_CPU_SHIFT, GLOBAL_PRESSURE_SHIFT, LOCK_CONTENTION_SHIFT, NETWORK_ACTIVITY_BURST -> reasons.add(ExperimentReason.CONFOUNDED);
                default -> { }
            }
        }
        // Low exact target presence in the reference means an unstable baseline; in any other
        // window it means the target disappeared.
        if (validity.requireTargetPresence()) for (WindowSummary w : windows) {
            if (w.workloadPresence().exactTargetPresenceShare01() < policy.minimumTargetPresence01()) {
                invalid = true; reasons.add(w == reference ? ExperimentReason.BASELINE_UNSTABLE : ExperimentReason.TARGET_DISAPPEARED);
            }
        }
        // Invalid wins over insufficient, for example a result that is both becomes INVALID.
        ComparabilityStatus status = invalid ? ComparabilityStatus.INVALID : insufficient ? ComparabilityStatus.INSUFFICIENT : ComparabilityStatus.VALID;
        evidence.put("status", status.name());
        evidence.put("windows", Integer.toString(windows.size()));
        return new ComparabilityResult(status, reasons, drifts, evidence, confounders);
    }

    /**
     * Decides whether a required signal counts as present in one window; the rule differs by
     * signal.
     */
    private static boolean requiredSignalAvailable(WindowSummary window, MetricSignal signal, MetricSummary metric) {
        ServerTickWindowMeasurement ticks = window.serverTickMeasurement();
        // The plain tick-duration signal is judged only from the tick measurement, ignoring the
        // metric summary.
        if (signal == MetricSignal.SERVER_TICK_DURATION) {
            return ticks.hasCompleteSamples() && ticks.samplingEvidenceComplete();
        }
        // The two recorded tick signals need an available summary and also complete tick sampling
        // evidence.
        if (signal == MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN
                || signal == MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION) {
            return metric != null && metric.isAvailable() && ticks.samplingEvidenceComplete();
        }
        // Other signals must cover every valid sample, for example a count of 95 against 100 valid
        // samples is treated as unavailable.
        return metric != null && metric.isAvailable() && metric.count() >= window.validSampleCount();
    }

    /**
     * Keeps, per kind, the candidate with the higher rank, breaking ties by higher severity; with
     * equal rank and equal severity the first stored finding stays.
     */
    private static void merge(Map<ConfounderKind, ConfounderFinding> target, ConfounderReport source) {
        for (ConfounderFinding candidate : source.findings().values()) {
            ConfounderFinding current = target.get(candidate.kind());
            if (current == null || rank(candidate) > rank(current)
                    || (rank(candidate) == rank(current) && candidate.severity01() > current.severity01())) target.put(candidate.kind(), candidate);
        }
    }
    /**
     * Triggered ranks 2, untriggered but available ranks 1, anything else ranks 0.
     */
    private static int rank(ConfounderFinding finding) {
        if (finding.triggered()) return 2;
        return finding.availability() == EvidenceAvailability.AVAILABLE ? 1 : 0;
    }
    /**
     * Keys look like PRE_TO_EXPERIMENT.exactPresence; all values are absolute differences, and a
     * signal missing or unavailable on either side is left out.
     */
    private static void recordDrifts(Map<String, Double> drifts, WindowSummary reference, WindowSummary comparison) {
        String prefix = reference.phase()+"_TO_"+comparison.phase()+".";
        drifts.put(prefix+"exactPresence", Math.abs(reference.workloadPresence().exactTargetPresenceShare01()-comparison.workloadPresence().exactTargetPresenceShare01()));
        drifts.put(prefix+"groupPresence", Math.abs(reference.workloadPresence().groupPresenceShare01()-comparison.workloadPresence().groupPresenceShare01()));
        for (MetricSignal signal : MetricSignal.values()) {
            MetricSummary a = reference.metric(signal), b = comparison.metric(signal);
            if (a == null || b == null || !a.isAvailable() || !b.isAvailable()) continue;
            drifts.put(prefix+signal, Math.abs(a.mean()-b.mean()));
        }
    }
    /**
     * Largest spread of presence shares across populated subwindows, for example exact shares 0.4
     * and 0.7 with group shares 0.5 and 0.6 give max(0.3, 0.1) = 0.3.
     */
    private static double subwindowPresenceRange(WindowSummary window) {
        double exactMin = 1d, exactMax = 0d, groupMin = 1d, groupMax = 0d; int count = 0;
        for (SubwindowSummary part : window.subwindows()) {
            if (part.validSampleCount() == 0) continue;
            double exact = part.workloadPresence().exactTargetPresenceShare01();
            double group = part.workloadPresence().groupPresenceShare01();
            exactMin = Math.min(exactMin, exact); exactMax = Math.max(exactMax, exact);
            groupMin = Math.min(groupMin, group); groupMax = Math.max(groupMax, group); count++;
        }
        // With fewer than two populated subwindows there is no spread to measure, so the range is
        // 0.
        return count < 2 ? 0d : Math.max(exactMax-exactMin, groupMax-groupMin);
    }
    /**
     * Early-exit result: one INSUFFICIENT_EVIDENCE reason, no drifts, and the message under the
     * key validation.
     */
    private static ComparabilityResult insufficient(String message) {
        ConfounderReport empty = new ConfounderReport(Map.of());
        return new ComparabilityResult(ComparabilityStatus.INSUFFICIENT, Set.of(ExperimentReason.INSUFFICIENT_EVIDENCE), Map.of(), Map.of("validation", message), empty);
    }
}
