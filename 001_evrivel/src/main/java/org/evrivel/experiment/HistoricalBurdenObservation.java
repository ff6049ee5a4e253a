/*
 * Records one historical burden measurement together with the runtime identities it was taken
 * under. The constructor accepts only schema version 1, routes every identity field through
 * ContractValues.requireText, and freezes copies of both maps. Any dimension the caller omits is
 * filled in as unavailable. It requires the four derived parts and recomputes the observation
 * identity with HistoricalBurdenObservationAdapter.identity over the normalized values, rejecting
 * any supplied identity that differs. A constructed observation therefore always carries an entry
 * for every BurdenDimension and an identity consistent with its contents.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public record HistoricalBurdenObservation(
        int schemaVersion,
        String observationIdentity,
        String candidateIdentity,
        String strategySpecIdentity,
        String contextIdentity,
        String runtimeSide,
        String sessionIdentity,
        long reloadGeneration,
        String environmentIdentity,
        String coherentSourceIdentity,
        String implementationKey,
        String bindingIdentity,
        String physicalVectorIdentity,
        String sourceExperimentIdentity,
        String sourceMeasurementIdentity,
        Map<WindowPhase, String> sourceWindowIdentities,
        Map<BurdenDimension, DimensionObservation> dimensions,
        DimensionObservation observerOverhead,
        ExposureObservation actualExposure,
        PhaseBurdenObservation rollback,
        PhaseBurdenObservation recovery,
        String provenanceIdentity
) {
    public static final int SCHEMA_VERSION = 1;
    public HistoricalBurdenObservation {
        if (schemaVersion != SCHEMA_VERSION) { throw new IllegalArgumentException("unsupported schema"); }
        candidateIdentity = text(candidateIdentity); strategySpecIdentity = text(strategySpecIdentity); contextIdentity = text(contextIdentity); runtimeSide = text(runtimeSide);
        sessionIdentity = text(sessionIdentity); environmentIdentity = text(environmentIdentity); coherentSourceIdentity = text(coherentSourceIdentity);
        implementationKey = text(implementationKey); bindingIdentity = text(bindingIdentity); physicalVectorIdentity = text(physicalVectorIdentity);
        sourceExperimentIdentity = text(sourceExperimentIdentity); sourceMeasurementIdentity = text(sourceMeasurementIdentity); provenanceIdentity = text(provenanceIdentity);
        // The source window map must be non-null, and an empty map that is not already an EnumMap
        // is also rejected by the EnumMap copy constructor.
        sourceWindowIdentities = Collections.unmodifiableMap(new EnumMap<>(sourceWindowIdentities));
        final EnumMap<BurdenDimension, DimensionObservation> copy = new EnumMap<>(BurdenDimension.class);
        if (dimensions != null) { copy.putAll(dimensions); }
        // Filling in missing dimensions means that callers such as the comparability authority
        // always find an entry, which reads as UNAVAILABLE rather than null.
        for (BurdenDimension d : BurdenDimension.values()) { copy.putIfAbsent(d, DimensionObservation.unavailable()); }
        dimensions = Collections.unmodifiableMap(copy);
        if (observerOverhead == null || actualExposure == null || rollback == null || recovery == null) {
            throw new IllegalArgumentException("complete derived observation required");
        }
        // The identity is computed after normalization and the fill-in above, so a caller's
        // observationIdentity must be derived from the same normalized values, including the
        // unavailable placeholders.
        final String expected = HistoricalBurdenObservationAdapter.identity(schemaVersion, candidateIdentity, strategySpecIdentity,
                contextIdentity, runtimeSide, sessionIdentity, reloadGeneration, environmentIdentity, coherentSourceIdentity,
                implementationKey, bindingIdentity, physicalVectorIdentity, sourceExperimentIdentity, sourceMeasurementIdentity,
                sourceWindowIdentities, dimensions, observerOverhead, actualExposure, rollback, recovery, provenanceIdentity);
        if (!expected.equals(observationIdentity)) { throw new IllegalArgumentException("observation identity mismatch"); }
    }
    private static String text(String v) { return ContractValues.requireText(v, "identity field"); }
}
