/*
 * Snapshot of server runtime state at one moment, with its counters validated on construction.
 */
package org.evrivel.experiment;

public record ExperimentRuntimeObservation(
    long capturedAtEpochMs,
    long capturedAtMonotonicNs,
    long serverSessionId,
    long lastServerTickSequence,
    boolean lifecycleActive,
    String worldIdentity,
    String dimension,
    long reloadEpoch,
    int playerCount
) {
    public ExperimentRuntimeObservation {
        // Every counter must be non-negative except serverSessionId, which must be at least 1.
        // Null world identity and dimension become empty strings.
        if (capturedAtEpochMs < 0L || capturedAtMonotonicNs < 0L
            || serverSessionId <= 0L || lastServerTickSequence < 0L
            || reloadEpoch < 0L || playerCount < 0) {
            throw new IllegalArgumentException("invalid runtime observation counters");
        }
        worldIdentity = worldIdentity == null ? "" : worldIdentity;
        dimension = dimension == null ? "" : dimension;
    }
}
