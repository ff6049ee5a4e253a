/*
 * Holds sampler health counts for an experiment, immutably, and derives from them a loss fraction
 * and whether the sampling mode changed. All values are fixed at construction, and the accessors
 * return the stored fields.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/** Experiment-visible consequence of sampler degradation. */
public final class SamplingHealthSummary {
    private final int observedSamples;
    private final int eligibleSamples;
    private final long droppedSamples;
    private final int threadInfoMissing;
    private final int identityResolutionDegraded;
    private final double maxQueuePressure01;
    private final double sampleDensityPerSecond;
    private final double lossFraction01;
    private final SortedSet<String> modes;

    /**
     * Package-private, so only code in this package builds summaries.
     */
    SamplingHealthSummary(
            int observedSamples,
            int eligibleSamples,
            long droppedSamples,
            int threadInfoMissing,
            int identityResolutionDegraded,
            double maxQueuePressure01,
            double sampleDensityPerSecond,
            SortedSet<String> modes) {
        this.observedSamples = observedSamples;
        this.eligibleSamples = eligibleSamples;
        this.droppedSamples = droppedSamples;
        this.threadInfoMissing = threadInfoMissing;
        this.identityResolutionDegraded = identityResolutionDegraded;
        this.maxQueuePressure01 = maxQueuePressure01;
        this.sampleDensityPerSecond = sampleDensityPerSecond;
        // Loss counts ineligible observed samples plus dropped ones over observed plus dropped.
        // For example, observed 10, eligible 7 and dropped 5 give (3 + 5) / 15 ≈ 0.533. Zero
        // opportunities gives 0.0, and the result is capped at 1.0.
        long opportunities = Math.max(0L, observedSamples) + Math.max(0L, droppedSamples);
        lossFraction01 = opportunities == 0L ? 0.0
                : Math.min(1.0,
                        (Math.max(0, observedSamples - eligibleSamples) + droppedSamples) / (double) opportunities);
        // The modes are copied into a sorted set and wrapped read-only, so later changes to the
        // caller's set do not show through. A null set throws.
        this.modes = Collections.unmodifiableSortedSet(new TreeSet<>(modes));
    }

    public int observedSamples() {
        return observedSamples;
    }

    public int eligibleSamples() {
        return eligibleSamples;
    }

    public long droppedSamples() {
        return droppedSamples;
    }

    public int threadInfoMissing() {
        return threadInfoMissing;
    }

    public int identityResolutionDegraded() {
        return identityResolutionDegraded;
    }

    public double maxQueuePressure01() {
        return maxQueuePressure01;
    }

    public double sampleDensityPerSecond() {
        return sampleDensityPerSecond;
    }

    public double lossFraction01() {
        return lossFraction01;
    }

    public SortedSet<String> modes() {
        return modes;
    }

    /**
     * True when more than one distinct mode was recorded.
     */
    public boolean modeChanged() {
        return modes.size() > 1;
    }
}
