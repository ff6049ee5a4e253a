/*
 * Records one observation's sampling facts, rejecting negative drop counts and requiring mode
 * text.
 */
package org.evrivel.experiment;

/** Safety-relevant measurement facts for one observation. */
public record SamplingObservation(
        boolean eligible,
        long droppedSamples,
        double queuePressure01,
        boolean threadInfoAvailable,
        boolean identityResolutionHealthy,
        String mode) {
    public SamplingObservation {
        if (droppedSamples < 0) {
            throw new IllegalArgumentException("droppedSamples must be non-negative");
        }
        queuePressure01 = ContractValues.unit(queuePressure01, "queuePressure01");
        mode = ContractValues.requireText(mode, "mode");
    }

    /**
     * Builds an eligible observation with no drops, no queue pressure, and healthy thread and
     * identity data.
     */
    public static SamplingObservation healthy(String mode) {
        return new SamplingObservation(true, 0L, 0.0, true, true, mode);
    }

    /**
     * Queue pressure and mode are not part of this health test.
     */
    public boolean isHealthy() {
        return eligible && droppedSamples == 0L && threadInfoAvailable && identityResolutionHealthy;
    }
}
