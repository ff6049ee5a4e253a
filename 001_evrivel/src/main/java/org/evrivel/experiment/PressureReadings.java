/*
 * Bundles six metric readings with warmup availability and an observed flag, rejecting nulls and
 * the contradictory case of UNAVAILABLE warmup marked observed.
 */
package org.evrivel.experiment;

public record PressureReadings(MetricReading roleCpu01, MetricReading globalPressure01,
                               MetricReading gcActivity01, MetricReading heapPressure01,
                               MetricReading lockContention01, MetricReading networkActivity01,
                               EvidenceAvailability warmupAvailability, boolean warmupObserved) {
    public PressureReadings {
        if (roleCpu01 == null || globalPressure01 == null || gcActivity01 == null || heapPressure01 == null
                || lockContention01 == null || networkActivity01 == null || warmupAvailability == null)
            throw new IllegalArgumentException("all pressure fields are required");
        // Every other combination is accepted, including UNAVAILABLE with warmupObserved false.
        if (warmupAvailability == EvidenceAvailability.UNAVAILABLE && warmupObserved)
            throw new IllegalArgumentException("unavailable warmup cannot be observed");
    }
}
