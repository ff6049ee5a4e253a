package org.evrivel.experiment;

/**
 * Canonical bounded context for one sample boundary.
 *
 * <p>This carries the information used by context continuity, validity, and active
 * lifecycle checks.
 */
public record WindowContextMarker(
        String worldIdentity,
        String dimension,
        long reloadEpoch,
        long lifecycleEpoch,
        LifecycleState lifecycleState,
        int playerCountBucket,
        int workloadBucket) {

    /**
     * World identity and dimension go through requireText, and the record stores the returned
     * values. Epochs and buckets accept zero; only negative values are rejected.
     */
    public WindowContextMarker {
        worldIdentity = ContractValues.requireText(worldIdentity, "worldIdentity");
        dimension = ContractValues.requireText(dimension, "dimension");
        if (reloadEpoch < 0L) throw new IllegalArgumentException("reloadEpoch must be non-negative");
        if (lifecycleEpoch < 0L) throw new IllegalArgumentException("lifecycleEpoch must be non-negative");
        if (lifecycleState == null) throw new IllegalArgumentException("lifecycleState is required");
        if (playerCountBucket < 0) {
            throw new IllegalArgumentException("playerCountBucket must be non-negative");
        }
        if (workloadBucket < 0) {
            throw new IllegalArgumentException("workloadBucket must be non-negative");
        }
    }

    /** True only for the ACTIVE lifecycle state. */
    public boolean isActiveGameplay() {
        // Every lifecycle state other than ACTIVE returns false.
        return lifecycleState == LifecycleState.ACTIVE;
    }
}
