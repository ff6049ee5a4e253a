/*
 * Immutable outcome of one comparability check. The constructor requires a status and a confounder
 * report and copies the reasons into an unmodifiable EnumSet. It copies drift metrics into a
 * key-sorted map after passing each key through ContractValues.requireText and checking that each
 * value is finite. The evidence summary goes to ContractValues.immutableSorted, and
 * asExperimentAxis translates the status into the experiment-level verdict.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/** Status, reasons, drift metrics and evidence backing one comparability decision. */
public final class ComparabilityResult {
    private final ComparabilityStatus status;
    private final Set<ExperimentReason> reasons;
    private final SortedMap<String, Double> driftMetrics;
    private final SortedMap<String, String> evidenceSummary;
    private final ConfounderReport confounders;

    public ComparabilityResult(
            ComparabilityStatus status,
            Set<ExperimentReason> reasons,
            Map<String, Double> driftMetrics,
            Map<String, String> evidenceSummary,
            ConfounderReport confounders
    ) {
        if (status == null) throw new IllegalArgumentException("status is required");
        if (confounders == null) throw new IllegalArgumentException("confounders is required");
        this.status = status;
        // Null or empty reasons become an empty set, because EnumSet.copyOf cannot infer the enum
        // type from an empty collection that is not an EnumSet.
        EnumSet<ExperimentReason> reasonCopy = reasons == null || reasons.isEmpty()
                ? EnumSet.noneOf(ExperimentReason.class) : EnumSet.copyOf(reasons);
        this.reasons = Collections.unmodifiableSet(reasonCopy);
        // The TreeMap keeps metric names in natural string order, so iteration is stable whatever
        // the input map's order; a null map simply yields no metrics.
        TreeMap<String, Double> drifts = new TreeMap<>();
        if (driftMetrics != null) {
            for (Map.Entry<String, Double> entry : driftMetrics.entrySet()) {
                String key = ContractValues.requireText(entry.getKey(), "drift metric key");
                Double value = entry.getValue();
                // Null, NaN and infinite values are rejected, so every stored drift is a finite
                // number.
                if (value == null || !Double.isFinite(value)) {
                    throw new IllegalArgumentException("drift metric must be finite");
                }
                drifts.put(key, value);
            }
        }
        this.driftMetrics = Collections.unmodifiableSortedMap(drifts);
        this.evidenceSummary = ContractValues.immutableSorted(evidenceSummary, "evidenceSummary");
        this.confounders = confounders;
    }

    public ComparabilityStatus status() { return status; }
    public Set<ExperimentReason> reasons() { return reasons; }
    public SortedMap<String, Double> driftMetrics() { return driftMetrics; }
    public SortedMap<String, String> evidenceSummary() { return evidenceSummary; }
    public ConfounderReport confounders() { return confounders; }

    /**
     * The switch expression has no default branch, so adding a ComparabilityStatus constant stops
     * compilation here until the new constant is mapped.
     */
    public ComparabilityVerdict asExperimentAxis() {
        return switch (status) {
            case VALID -> ComparabilityVerdict.VALID;
            case INVALID -> ComparabilityVerdict.INVALID;
            case INSUFFICIENT -> ComparabilityVerdict.UNKNOWN;
        };
    }
}
