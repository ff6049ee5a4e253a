/*
 * Immutable set of comparability thresholds. Each ratio is passed through ContractValues.unit
 * together with its field name, the subwindow count must be at least 1, and the required signals
 * are copied into an unmodifiable EnumSet. The getters return the stored values without further
 * checks.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Thresholds and required signals used to judge whether measurements are comparable.
 */
public final class ComparabilityPolicy {
    private final double minimumTargetPresence01;
    private final double maxRoleCpuDrift01;
    private final double maxSamplingLoss01;
    private final double maxQueuePressure01;
    private final int requiredSubwindows;
    private final double maxSubwindowPresenceRange01;
    private final double maxGcActivity01;
    private final double maxHeapPressureShift01;
    private final double maxLockContentionShift01;
    private final double maxNetworkActivityShift01;
    /**
     * Stored as an unmodifiable view over a private EnumSet copy, so later changes to the caller's
     * set do not reach the policy, and iteration follows MetricSignal declaration order.
     */
    private final Set<MetricSignal> requiredSignals;

    public ComparabilityPolicy(
            double minimumTargetPresence01,
            double maxRoleCpuDrift01,
            double maxSamplingLoss01,
            double maxQueuePressure01,
            int requiredSubwindows,
            double maxSubwindowPresenceRange01,
            double maxGcActivity01,
            double maxHeapPressureShift01,
            double maxLockContentionShift01,
            double maxNetworkActivityShift01,
            Set<MetricSignal> requiredSignals
    ) {
        this.minimumTargetPresence01 = ContractValues.unit(minimumTargetPresence01, "minimumTargetPresence01");
        this.maxRoleCpuDrift01 = ContractValues.unit(maxRoleCpuDrift01, "maxRoleCpuDrift01");
        this.maxSamplingLoss01 = ContractValues.unit(maxSamplingLoss01, "maxSamplingLoss01");
        this.maxQueuePressure01 = ContractValues.unit(maxQueuePressure01, "maxQueuePressure01");
        // Zero or negative counts are rejected; one subwindow is the smallest accepted value.
        if (requiredSubwindows < 1) {
            throw new IllegalArgumentException("requiredSubwindows must be positive");
        }
        this.requiredSubwindows = requiredSubwindows;
        this.maxSubwindowPresenceRange01 =
                ContractValues.unit(maxSubwindowPresenceRange01, "maxSubwindowPresenceRange01");
        this.maxGcActivity01 = ContractValues.unit(maxGcActivity01, "maxGcActivity01");
        this.maxHeapPressureShift01 =
                ContractValues.unit(maxHeapPressureShift01, "maxHeapPressureShift01");
        this.maxLockContentionShift01 =
                ContractValues.unit(maxLockContentionShift01, "maxLockContentionShift01");
        this.maxNetworkActivityShift01 =
                ContractValues.unit(maxNetworkActivityShift01, "maxNetworkActivityShift01");
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so null and
        // empty inputs take the noneOf branch and mean that no signals are required.
        EnumSet<MetricSignal> copy = requiredSignals == null || requiredSignals.isEmpty()
                ? EnumSet.noneOf(MetricSignal.class) : EnumSet.copyOf(requiredSignals);
        this.requiredSignals = Collections.unmodifiableSet(copy);
    }

    public double minimumTargetPresence01() { return minimumTargetPresence01; }
    public double maxRoleCpuDrift01() { return maxRoleCpuDrift01; }
    public double maxSamplingLoss01() { return maxSamplingLoss01; }
    public double maxQueuePressure01() { return maxQueuePressure01; }
    public int requiredSubwindows() { return requiredSubwindows; }
    public double maxSubwindowPresenceRange01() { return maxSubwindowPresenceRange01; }
    public double maxGcActivity01() { return maxGcActivity01; }
    public double maxHeapPressureShift01() { return maxHeapPressureShift01; }
    public double maxLockContentionShift01() { return maxLockContentionShift01; }
    public double maxNetworkActivityShift01() { return maxNetworkActivityShift01; }
    /**
     * Returns the shared unmodifiable set, so any attempt to modify it throws
     * UnsupportedOperationException.
     */
    public Set<MetricSignal> requiredSignals() { return requiredSignals; }
}
