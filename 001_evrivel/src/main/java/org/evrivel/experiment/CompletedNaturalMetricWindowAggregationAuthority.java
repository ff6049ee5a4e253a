/*
 * Checks that a list of per-sample metric selections lines up exactly with one completed
 * historical measurement window and, when it does, averages the selected workload values and the
 * recorded observer overhead into an immutable aggregate. aggregate walks the selections and the
 * historical samples by index in lockstep and stops at the first disagreement with a specific
 * Status. On success it derives a SHA-256 content identity from every field through id. The
 * compact constructor recomputes that identity and throws on any difference, so an aggregate
 * cannot be built unless its identity matches its fields.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.evrivel.observation.TickDurationProvenance;

/** Aggregate for one exact observational benchmark window. */
public record CompletedNaturalMetricWindowAggregationAuthority(String experimentId, String causalRecordIdentity,
                                                               String bindingIdentity, WindowPhase phase,
                                                               String windowIdentity, long windowStartNs,
                                                               long windowEndNs,
                                                               List<String> historicalSampleIdentities,
                                                               List<String> selectionIdentities, int sampleCount,
                                                               NaturalRuntimeMetricsFeed.Domain requestedDomain,
                                                               String selectedMetricIdentity,
                                                               String metricDomainIdentity, String unit,
                                                               double nanosecondsPerUnit,
                                                               CompletedNaturalMetricSelection.Direction direction,
                                                               TickDurationProvenance serverTickDurationProvenance,
                                                               RealTimeOptimizationBenchmarkHistory.Summary workload,
                                                               RealTimeOptimizationBenchmarkHistory.Summary aoObserverOverhead,
                                                               String identity) {
    // AGGREGATED and INSUFFICIENT_SAMPLES come back with an aggregate attached; every other status
    // that aggregate returns is produced through out and carries a null authority.
    public enum Status { AGGREGATED, INSUFFICIENT_SAMPLES, WINDOW_MISMATCH, SAMPLE_COUNT_MISMATCH,
        SAMPLE_ORDER_MISMATCH, SELECTION_MISMATCH, METRIC_MISMATCH, PROVENANCE_MISMATCH,
        OBSERVER_EVIDENCE_INCOMPLETE, BLOCKED }
    public record Result(Status status, CompletedNaturalMetricWindowAggregationAuthority authority, String detail) {}

    // Required text fields go through req, and both identity lists are copied with List.copyOf, so
    // later edits to the caller's lists cannot change a built aggregate.
    public CompletedNaturalMetricWindowAggregationAuthority {
        experimentId = req(experimentId); causalRecordIdentity = req(causalRecordIdentity);
        bindingIdentity = req(bindingIdentity); windowIdentity = req(windowIdentity);
        selectedMetricIdentity = req(selectedMetricIdentity); metricDomainIdentity = req(metricDomainIdentity);
        unit = req(unit); historicalSampleIdentities = List.copyOf(historicalSampleIdentities);
        selectionIdentities = List.copyOf(selectionIdentities);
        // Invariants: at least one sample, a sample count equal to both identity lists and to both
        // summaries' sample counts, an end strictly after the start, and a finite positive scale.
        // Server tick provenance is allowed to be null.
        if (phase == null || windowStartNs < 0 || windowEndNs <= windowStartNs || sampleCount < 1
                || sampleCount != historicalSampleIdentities.size()
                || sampleCount != selectionIdentities.size() || requestedDomain == null || direction == null
                || !Double.isFinite(nanosecondsPerUnit) || nanosecondsPerUnit <= 0 || workload == null
                || aoObserverOverhead == null || !workload.available() || !aoObserverOverhead.available()
                || workload.sampleCount() != sampleCount || aoObserverOverhead.sampleCount() != sampleCount) {
            throw new IllegalArgumentException("complete observational window aggregation required");
        }
        // The identity is recomputed from the fields rather than trusted, so a caller that changes
        // any field must also supply the matching hash or construction fails.
        String expected = id(experimentId, causalRecordIdentity, bindingIdentity, phase, windowIdentity,
                windowStartNs, windowEndNs, historicalSampleIdentities, selectionIdentities, sampleCount,
                requestedDomain, selectedMetricIdentity, metricDomainIdentity, unit, nanosecondsPerUnit,
                direction, serverTickDurationProvenance, workload, aoObserverOverhead);
        if (!expected.equals(identity)) throw new IllegalArgumentException("observational aggregation identity mismatch");
    }

    public static Result aggregate(MeasurementWindowEvidence evidence,
                                   List<CompletedNaturalMetricSelection> selections) {
        // An empty list is blocked here, which also keeps get(0) and the later division by count
        // from failing.
        if (evidence == null || selections == null || selections.isEmpty()) {
            return out(Status.BLOCKED, "complete window and selections required");
        }
        // Completeness of the evidence is checked before sizes, so incomplete evidence reports
        // OBSERVER_EVIDENCE_INCOMPLETE even when the counts also differ.
        if (!evidence.complete()) return out(Status.OBSERVER_EVIDENCE_INCOMPLETE, "historical sidecars incomplete");
        MeasurementWindow w = evidence.window();
        // Equal sizes keep evidence.samples().get(index) in range for every selection index in the
        // loop.
        if (selections.size() != evidence.samples().size()) {
            return out(Status.SAMPLE_COUNT_MISMATCH, "selection count differs from historical samples");
        }
        // The window identity comes from the evidence, not from the selections; each selection
        // must carry exactly this value.
        String classifiedWindowIdentity =
                HistoricalWindowSampleSelectionAdapter.windowIdentity(evidence);
        // The first selection is the reference for binding, metric and provenance; at index 0 it
        // is compared with itself and always passes those checks.
        CompletedNaturalMetricSelection first = selections.get(0);
        if (first == null) return out(Status.SELECTION_MISMATCH, "null selection");
        ArrayList<String> historicalIds = new ArrayList<>();
        ArrayList<String> selectionIds = new ArrayList<>();
        HashSet<String> seenHistorical = new HashSet<>();
        HashSet<String> seenSelections = new HashSet<>();
        // Running sums, divided by the sample count only after every pair has passed all checks.
        double workloadTotal = 0, observerTotal = 0;
        for (int index = 0; index < selections.size(); index++) {
            CompletedNaturalMetricSelection selected = selections.get(index);
            HistoricalRuntimeSampleEvidence historical = evidence.samples().get(index);
            if (selected == null) return out(Status.SELECTION_MISMATCH, "null selection");
            // Position and identity must both agree: for example, a selection at list index 1 with
            // sampleIndex 2 yields SAMPLE_ORDER_MISMATCH.
            if (selected.sampleIndex() != index
                    || !selected.historicalSampleIdentity().equals(historical.identity())) {
                return out(Status.SAMPLE_ORDER_MISMATCH, "selection does not match historical sample order");
            }
            // HashSet.add returns false for a repeated identity, so the same historical sample or
            // selection appearing twice is rejected.
            if (!seenHistorical.add(historical.identity()) || !seenSelections.add(selected.identity())) {
                return out(Status.SAMPLE_ORDER_MISMATCH, "duplicate historical sample or selection");
            }
            // Phase, window identity and both nanosecond bounds must equal the evidence window
            // exactly, with no tolerance.
            if (selected.phase() != w.phase() || !selected.windowIdentity().equals(classifiedWindowIdentity)
                    || selected.windowStartNs() != w.startMonotonicNs()
                    || selected.windowEndNs() != w.endMonotonicNs()) {
                return out(Status.WINDOW_MISMATCH, "selection differs from exact historical window");
            }
            if (!sameBinding(first, selected)) {
                return out(Status.SELECTION_MISMATCH, "selection experiment or binding differs");
            }
            if (!sameMetric(first, selected)) return out(Status.METRIC_MISMATCH, "selection metric semantics differ");
            // Provenance is compared by reference, so two null provenances count as equal.
            if (first.serverTickDurationProvenance() != selected.serverTickDurationProvenance()) {
                return out(Status.PROVENANCE_MISMATCH, "selection provenance differs");
            }
            // The workload total uses the selection's value, while the observer total uses the
            // overhead recorded on the paired historical sample.
            workloadTotal += selected.selectedValue();
            observerTotal += historical.sample().observerOverheadNs();
            historicalIds.add(historical.identity());
            selectionIds.add(selected.identity());
        }
        int count = selections.size();
        // Plain arithmetic means: selected values 10.0 and 14.0 give a total of 24.0, a count of 2
        // and a workload mean of 12.0.
        RealTimeOptimizationBenchmarkHistory.Summary workload =
                new RealTimeOptimizationBenchmarkHistory.Summary(true, count, workloadTotal / count);
        RealTimeOptimizationBenchmarkHistory.Summary observer =
                new RealTimeOptimizationBenchmarkHistory.Summary(true, count, observerTotal / count);
        // The identity is computed from exactly the arguments passed to the constructor below, so
        // the constructor's recomputation produces the same hash.
        String identity = id(first.experimentId(), first.causalRecordIdentity(), first.bindingIdentity(),
                w.phase(), classifiedWindowIdentity, w.startMonotonicNs(), w.endMonotonicNs(), historicalIds,
                selectionIds, count, first.requestedDomain(), first.selectedMetricIdentity(),
                first.metricDomainIdentity(), first.unit(), first.nanosecondsPerUnit(), first.direction(),
                first.serverTickDurationProvenance(), workload, observer);
        var authority = new CompletedNaturalMetricWindowAggregationAuthority(first.experimentId(),
                first.causalRecordIdentity(), first.bindingIdentity(), w.phase(), classifiedWindowIdentity,
                w.startMonotonicNs(), w.endMonotonicNs(), historicalIds, selectionIds, count,
                first.requestedDomain(), first.selectedMetricIdentity(), first.metricDomainIdentity(),
                first.unit(), first.nanosecondsPerUnit(), first.direction(),
                first.serverTickDurationProvenance(), workload, observer, identity);
        // A single sample still yields a complete aggregate, but it is labelled
        // INSUFFICIENT_SAMPLES rather than AGGREGATED.
        return new Result(count < 2 ? Status.INSUFFICIENT_SAMPLES : Status.AGGREGATED, authority,
                count < 2 ? "real sample count below comparison minimum" : "exact observational window aggregated");
    }
    // Experiment, causal record and binding identities must all match for two selections to count
    // as one binding.
    private static boolean sameBinding(CompletedNaturalMetricSelection a, CompletedNaturalMetricSelection b) {
        return a.experimentId().equals(b.experimentId())
                && a.causalRecordIdentity().equals(b.causalRecordIdentity())
                && a.bindingIdentity().equals(b.bindingIdentity());
    }
    // The scale is compared through doubleToLongBits, so equality is bitwise rather than numeric.
    private static boolean sameMetric(CompletedNaturalMetricSelection a, CompletedNaturalMetricSelection b) {
        return a.requestedDomain() == b.requestedDomain()
                && a.selectedMetricIdentity().equals(b.selectedMetricIdentity())
                && a.metricDomainIdentity().equals(b.metricDomainIdentity()) && a.unit().equals(b.unit())
                && Double.doubleToLongBits(a.nanosecondsPerUnit())
                == Double.doubleToLongBits(b.nanosecondsPerUnit()) && a.direction() == b.direction();
    }
    // Builds a failure result that carries no aggregate.
    private static Result out(Status status, String detail) { return new Result(status, null, detail); }
    private static String req(String value) {
        return ContractValues.requireText(value, "observational aggregation fact");
    }
    // The key names and their order define the hash, and both the constructor and aggregate depend
    // on this one routine producing identical text for identical fields.
    private static String id(String experiment, String causal, String binding, WindowPhase phase, String window,
                             long start, long end, List<String> historical, List<String> selections, int count,
                             NaturalRuntimeMetricsFeed.Domain domain, String metric, String mapped, String unit,
                             double scale, CompletedNaturalMetricSelection.Direction direction,
                             TickDurationProvenance provenance, RealTimeOptimizationBenchmarkHistory.Summary workload,
                             RealTimeOptimizationBenchmarkHistory.Summary observer) {
        StringBuilder out = new StringBuilder(1024);
        ContractValues.appendCanonical(out, "schema", "1");
        ContractValues.appendCanonical(out, "experiment", experiment);
        ContractValues.appendCanonical(out, "causal", causal);
        ContractValues.appendCanonical(out, "binding", binding);
        ContractValues.appendCanonical(out, "phase", phase.name());
        ContractValues.appendCanonical(out, "window", window);
        ContractValues.appendCanonical(out, "bounds", start + ":" + end);
        // Historical and selection identities are interleaved by index, so swapping two samples
        // gives a different identity even when the sets of identities are unchanged.
        for (int index = 0; index < count; index++) {
            ContractValues.appendCanonical(out, "historical." + index, historical.get(index));
            ContractValues.appendCanonical(out, "selection." + index, selections.get(index));
        }
        ContractValues.appendCanonical(out, "count", Integer.toString(count));
        ContractValues.appendCanonical(out, "domain", domain.name());
        ContractValues.appendCanonical(out, "metric", metric);
        ContractValues.appendCanonical(out, "mapped", mapped);
        ContractValues.appendCanonical(out, "unit", unit);
        // The scale enters the hash as Double.toString text, for example 1000.0 becomes "1000.0".
        ContractValues.appendCanonical(out, "scale", Double.toString(scale));
        ContractValues.appendCanonical(out, "direction", direction.name());
        // A null provenance is written as ABSENT so the text stays defined when it is missing.
        ContractValues.appendCanonical(out, "provenance", provenance == null ? "ABSENT" : provenance.name());
        // The summaries' toString text is hashed, so any change to how Summary renders itself
        // changes every identity.
        ContractValues.appendCanonical(out, "workload", workload.toString());
        ContractValues.appendCanonical(out, "observer", observer.toString());
        // The hex digest is prefixed with "sha256:", and the constructor compares the whole
        // prefixed string.
        return "sha256:" + ContractValues.sha256(out.toString());
    }
}
