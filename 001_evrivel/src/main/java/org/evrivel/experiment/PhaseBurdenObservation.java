/*
 * Records the burden of one phase: an optional exact latency, one reading for every
 * BurdenDimension, and the identity of the latency's source. Dimensions not supplied are filled
 * with DimensionObservation.unavailable(), so the read-only map holds one entry for each enum
 * constant.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalLong;

public record PhaseBurdenObservation(
        OptionalLong exactLatencyNs,
        Map<BurdenDimension, DimensionObservation> resourceDimensions,
        String sourceIdentity) {
    public PhaseBurdenObservation {
        exactLatencyNs = exactLatencyNs == null ? OptionalLong.empty() : exactLatencyNs;
        EnumMap<BurdenDimension, DimensionObservation> copy = new EnumMap<>(BurdenDimension.class);
        if (resourceDimensions != null) copy.putAll(resourceDimensions);
        for (BurdenDimension d : BurdenDimension.values()) copy.putIfAbsent(d, DimensionObservation.unavailable());
        resourceDimensions = Collections.unmodifiableMap(copy);
        sourceIdentity = sourceIdentity == null ? "" : sourceIdentity;
        // A present latency must be non-negative and come with a non-blank source, so 1200 ns with
        // an empty source throws. An empty latency with a blank source is allowed.
        if (exactLatencyNs.isPresent() && (exactLatencyNs.getAsLong() < 0 || sourceIdentity.isBlank())) {
            throw new IllegalArgumentException("known latency requires exact source");
        }
    }
}
