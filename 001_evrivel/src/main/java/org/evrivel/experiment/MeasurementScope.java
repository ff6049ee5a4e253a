/*
 * Identifies what a measurement belongs to; the compact constructor rejects null keys and routes
 * both text fields through ContractValues.requireText, keeping whatever value it returns.
 */
package org.evrivel.experiment;

/** Target, group, thread role and environment fingerprint a measurement is attributed to. */
public record MeasurementScope(
        ExperimentTargetKey targetKey,
        ExperimentGroupKey groupKey,
        String threadRole,
        String environmentFingerprintHash) {
    public MeasurementScope {
        if (targetKey == null) throw new IllegalArgumentException("targetKey is required");
        if (groupKey == null) throw new IllegalArgumentException("groupKey is required");
        threadRole = ContractValues.requireText(threadRole, "threadRole");
        environmentFingerprintHash = ContractValues.requireText(environmentFingerprintHash,
                "environmentFingerprintHash");
    }
}
