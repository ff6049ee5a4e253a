/*
 * Holds the thresholds a measurement must meet to count as valid: a sample minimum of at least
 * one, two drift limits checked by ContractValues.unit, and three requirement flags.
 */
package org.evrivel.experiment;

public record ValidityContract(int minimumEligibleSamples, double maxWorkloadDrift01, double maxContextDrift01,
        boolean requireTargetPresence, boolean requireHealthySampling, boolean requireComparableRecovery) {
    public ValidityContract {
        if (minimumEligibleSamples < 1) throw new IllegalArgumentException("minimumEligibleSamples must be positive");
        maxWorkloadDrift01 = ContractValues.unit(maxWorkloadDrift01, "maxWorkloadDrift01");
        maxContextDrift01 = ContractValues.unit(maxContextDrift01, "maxContextDrift01");
    }
}
