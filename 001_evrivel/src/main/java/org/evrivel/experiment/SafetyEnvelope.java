/*
 * Limits that must hold while an experiment is admitted: an observer cost in nanoseconds, three
 * fractional cost and regression ceilings, and whether semantic verification is required.
 */
package org.evrivel.experiment;

/** Conditions which must hold while an experiment is admitted. */
public record SafetyEnvelope(
        long maxObserverCostNs,
        double maxAoCost01,
        double maxFrameRegression01,
        double maxServerTickRegression01,
        boolean semanticVerificationRequired) {
    /**
     * A negative nanosecond budget is rejected, and each fractional limit is stored as returned by
     * ContractValues.unit.
     */
    public SafetyEnvelope {
        if (maxObserverCostNs < 0) {
            throw new IllegalArgumentException("maxObserverCostNs must be non-negative");
        }
        maxAoCost01 = ContractValues.unit(maxAoCost01, "maxAoCost01");
        maxFrameRegression01 = ContractValues.unit(maxFrameRegression01, "maxFrameRegression01");
        maxServerTickRegression01 = ContractValues.unit(maxServerTickRegression01, "maxServerTickRegression01");
    }
}
