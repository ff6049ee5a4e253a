/*
 * Turns a completed binding and its per-sample runtime evidence into an ordered list of selection
 * inputs, one per historical sample, taking the pre, treatment and recovery windows in that order.
 * bind checks for the same experiment, identical windows and complete sidecars. append then walks
 * each window, rejecting samples out of order, identities already seen in any window, and inputs
 * whose capture throws. Any failure yields BLOCKED with an empty list; windowIdentity is shared
 * with HistoricalWindowActivityAuthority.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Binds every completed historical sidecar sample and identity to ordered historical selection inputs. */
public final class HistoricalWindowSampleSelectionAdapter {
    public enum Status { READY, BLOCKED }
    @SuppressWarnings("PMD.CompactConstructorMissingLocalValidation")
    public record Result(Status status, List<HistoricalWindowSampleSelectionInput> inputs, String detail) {
        /**
         * A null list becomes empty, and List.copyOf makes it immutable and throws on null
         * elements.
         */
        public Result { inputs = List.copyOf(inputs == null ? List.of() : inputs); }
    }

    public Result bind(GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding,
            ExperimentCoordinator.CompletedRuntimeSampleEvidence samples, NaturalRuntimeMetricsFeed.Domain requestedDomain) {
        if (binding == null || samples == null || requestedDomain == null
                || !binding.experimentId().equals(samples.experimentId())) {
            return blocked("complete same-experiment authorities required");
        }
        // Every completed window must match the binding's window exactly.
        if (!same(binding.pre(), samples.pre().window())
                || !same(binding.treatment(), samples.treatment().window())
                || !same(binding.recovery(), samples.recovery().window())) {
            return blocked("completed windows differ");
        }
        // Sidecar completeness is checked only after all three windows are known to match.
        if (!samples.complete()) return blocked("complete one-to-one historical sidecars required");
        final ArrayList<HistoricalWindowSampleSelectionInput> out = new ArrayList<>();
        // One seen set spans all three windows, so an identity repeated between, say, pre and
        // recovery blocks the whole result.
        final Set<String> seen = new HashSet<>();
        // Evaluation stops at the first failing window, and any partial output is discarded
        // because blocked returns an empty list.
        if (!append(out, seen, binding, samples.pre(), requestedDomain)
                || !append(out, seen, binding, samples.treatment(), requestedDomain)
                || !append(out, seen, binding, samples.recovery(), requestedDomain)) {
            return blocked("orphan, duplicate, or invalid historical sample");
        }
        return new Result(Status.READY, out, "ordered historical selection inputs ready");
    }

    private static boolean append(List<HistoricalWindowSampleSelectionInput> out, Set<String> seen,
            GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding, MeasurementWindowEvidence evidence,
            NaturalRuntimeMetricsFeed.Domain domain) {
        final MeasurementWindow window = evidence.window();
        final String windowIdentity = windowIdentity(evidence);
        // The index passed to capture is the sample's position within its own window, not across
        // all three windows.
        for (int i = 0; i < evidence.samples().size(); i++) {
            final HistoricalRuntimeSampleEvidence historical = evidence.samples().get(i);
            if (!historical.sample().equals(window.samples().get(i)) || !seen.add(historical.identity())) return false;
            try {
                out.add(HistoricalWindowSampleSelectionInput.capture(binding, window.phase(), windowIdentity,
                        window.startMonotonicNs(), window.endMonotonicNs(), i, historical.identity(), domain));
            } catch (RuntimeException invalid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Windows that are the same reference, or both null, count as equal; otherwise phase, keys,
     * thread role, bounds and the full sample lists must all match.
     */
    private static boolean same(MeasurementWindow a, MeasurementWindow b) {
        return a == b || (a != null && b != null && a.phase() == b.phase()
                && a.targetKey().equals(b.targetKey()) && a.groupKey().equals(b.groupKey())
                && a.threadRole().equals(b.threadRole()) && a.startMonotonicNs() == b.startMonotonicNs()
                && a.endMonotonicNs() == b.endMonotonicNs() && a.samples().equals(b.samples()));
    }

    /**
     * Unlike HistoricalBurdenObservationAdapter.windowId, this digest covers target, group, thread
     * role and each historical sample identity by index, so a change to any sample's evidence
     * changes the window identity.
     */
    static String windowIdentity(MeasurementWindowEvidence evidence) {
        final MeasurementWindow w = evidence.window(); final StringBuilder out = new StringBuilder(512);
        ContractValues.appendCanonical(out, "phase", w.phase().name()); ContractValues.appendCanonical(out, "target", w.targetKey().value());
        ContractValues.appendCanonical(out, "group", w.groupKey().value()); ContractValues.appendCanonical(out, "thread", w.threadRole());
        ContractValues.appendCanonical(out, "start", Long.toString(w.startMonotonicNs()));
        ContractValues.appendCanonical(out, "end", Long.toString(w.endMonotonicNs()));
        ContractValues.appendCanonical(out, "samples", Integer.toString(w.samples().size()));
        for (int i = 0; i < evidence.samples().size(); i++) {
            ContractValues.appendCanonical(out, "historical." + i, evidence.samples().get(i).identity());
        }
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    private static Result blocked(String detail) { return new Result(Status.BLOCKED, List.of(), detail); }
}
