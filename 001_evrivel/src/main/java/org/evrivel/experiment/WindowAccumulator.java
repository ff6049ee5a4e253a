/*
 * Collects measurement samples for one phase and scope whose timestamps fall in the half-open
 * range start to end, keeping at most maximumSamples of them. It also gathers optional per-sample
 * historical evidence and at most one server tick snapshot. add and attachServerTickSnapshot
 * belong before the single call to close or closeWithEvidence. After that call, add returns
 * CLOSED, while attaching a snapshot or closing again throws. Closing sorts the samples by
 * monotonic time and builds the MeasurementWindow, plus the evidence list when every accepted
 * sample had evidence.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.evrivel.observation.ServerTickSnapshot;

public final class WindowAccumulator {
    private final WindowPhase phase;
    private final MeasurementScope scope;
    private final long startMonotonicNs;
    private final long endMonotonicNs;
    private final long subwindowDurationNs;
    private final int maximumSamples;
    private final ArrayList<MeasurementSample> samples = new ArrayList<>();
    private final ArrayList<HistoricalRuntimeSampleEvidence> historicalEvidence = new ArrayList<>();
    /**
     * Counts samples refused for capacity; it stops at Long.MAX_VALUE instead of wrapping.
     */
    private long capacityRejectedSamples;
    /**
     * Set as soon as one accepted sample lacks evidence. The evidence list is then shorter than
     * samples and its indices no longer line up, so closing drops all evidence.
     */
    private boolean historicalEvidenceUnavailable;
    private ServerTickSnapshot serverTickSnapshot;
    private long serverTickOverBudgetThresholdNs;
    private boolean closed;

    public WindowAccumulator(
            WindowPhase phase,
            MeasurementScope scope,
            long startMonotonicNs,
            long endMonotonicNs,
            long subwindowDurationNs,
            int maximumSamples) {
        if (phase == null) throw new IllegalArgumentException("phase is required");
        if (scope == null) throw new IllegalArgumentException("scope is required");
        // A start of zero is allowed, but the range must be non-empty: start 1000 with end 1000
        // throws.
        if (startMonotonicNs < 0 || endMonotonicNs <= startMonotonicNs) {
            throw new IllegalArgumentException("window must have a positive monotonic range");
        }
        // The subwindow must be positive and no longer than the window; for start 1000 and end
        // 2000, any value from 1 to 1000 passes.
        if (subwindowDurationNs <= 0 || subwindowDurationNs > endMonotonicNs - startMonotonicNs) {
            throw new IllegalArgumentException("subwindowDurationNs must fit inside the window");
        }
        if (maximumSamples < 1) throw new IllegalArgumentException("maximumSamples must be positive");
        this.phase = phase;
        this.scope = scope;
        this.startMonotonicNs = startMonotonicNs;
        this.endMonotonicNs = endMonotonicNs;
        this.subwindowDurationNs = subwindowDurationNs;
        this.maximumSamples = maximumSamples;
    }

    /**
     * Wraps a bare sample as a legacy capture, so it goes through the same checks.
     */
    public WindowAddResult add(MeasurementSample sample) {
        return add(org.evrivel.experiment.ExperimentSampleCapture.legacy(sample));
    }

    public WindowAddResult add(ExperimentSampleCapture capture) {
        if (capture == null) throw new IllegalArgumentException("sample capture is required");
        MeasurementSample sample = capture.sample();
        if (sample == null) throw new IllegalArgumentException("sample is required");
        // The null checks come first, so a null sample still throws even after the window is
        // closed.
        if (closed) return WindowAddResult.CLOSED;
        // The range is half-open: with start 1000 and end 2000, samples at 1000 and 1999 are added
        // and one at 2000 is OUTSIDE_WINDOW.
        if (sample.monotonicNs() < startMonotonicNs || sample.monotonicNs() >= endMonotonicNs) {
            return WindowAddResult.OUTSIDE_WINDOW;
        }
        // Capacity is tested after the range, so out-of-window samples never count as capacity
        // rejections.
        if (samples.size() >= maximumSamples) {
            if (capacityRejectedSamples < Long.MAX_VALUE) {
                capacityRejectedSamples++;
            }
            return WindowAddResult.CAPACITY_REACHED;
        }
        samples.add(sample);
        if (capture.historicalEvidence() == null) {
            historicalEvidenceUnavailable = true;
        } else {
            historicalEvidence.add(capture.historicalEvidence());
        }
        return WindowAddResult.ADDED;
    }

    public void attachServerTickSnapshot(
            org.evrivel.observation.ServerTickSnapshot snapshot,
            long overBudgetThresholdNs) {
        if (closed) throw new IllegalStateException("window already closed");
        if (snapshot == null) throw new IllegalArgumentException("snapshot is required");
        if (overBudgetThresholdNs < 0) {
            throw new IllegalArgumentException("overBudgetThresholdNs must be non-negative");
        }
        // Only one snapshot may be attached; a second attempt throws rather than replacing the
        // first.
        if (serverTickSnapshot != null) {
            throw new IllegalStateException("server tick snapshot already attached");
        }
        serverTickSnapshot = snapshot;
        serverTickOverBudgetThresholdNs = overBudgetThresholdNs;
    }

    public MeasurementWindow close() {
        return closeWithEvidence().window();
    }

    public MeasurementWindowEvidence closeWithEvidence() {
        if (closed) throw new IllegalStateException("window already closed");
        closed = true;
        // Sorts indices rather than samples so each sample stays paired with its evidence.
        // List.sort is stable, so equal timestamps keep their arrival order; for times 30, 10, 20
        // the order is 1, 2, 0.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < samples.size(); i++) order.add(i);
        order.sort(Comparator.comparingLong(i -> samples.get(i).monotonicNs()));
        ArrayList<MeasurementSample> orderedSamples = new ArrayList<>();
        ArrayList<HistoricalRuntimeSampleEvidence> orderedEvidence = new ArrayList<>();
        for (int index : order) {
            orderedSamples.add(samples.get(index));
            // Evidence is copied only when every accepted sample carried one, keeping the two
            // lists the same length.
            if (!historicalEvidenceUnavailable) orderedEvidence.add(historicalEvidence.get(index));
        }
        // If no snapshot was attached, null and a threshold of zero are passed on.
        MeasurementWindow window = new MeasurementWindow(
                phase,
                scope,
                startMonotonicNs,
                endMonotonicNs,
                subwindowDurationNs,
                capacityRejectedSamples,
                orderedSamples,
                serverTickSnapshot,
                serverTickOverBudgetThresholdNs);
        return new MeasurementWindowEvidence(window,
                historicalEvidenceUnavailable ? List.of() : orderedEvidence);
    }

    public boolean isClosed() {
        return closed;
    }

    public int acceptedSamples() {
        return samples.size();
    }
}
