/*
 * Names eleven burden categories, from tick and frame timing to rollback and recovery resources.
 */
package org.evrivel.experiment;

public enum BurdenDimension {
    TICK,
    FRAME,
    HEAP_MEMORY,
    GC,
    CPU_WORK,
    ALLOCATIONS,
    IO,
    LOCK_CONTENTION,
    NETWORK,
    ROLLBACK_RESOURCE,
    RECOVERY_RESOURCE
}
