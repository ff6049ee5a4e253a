/*
 * Classifies a catalog entry's required subsystem against the current context's target subsystem.
 * It returns UNKNOWN when either side is unknown or missing, COMPATIBLE when they are equal, and
 * INCOMPATIBLE when they differ.
 */
package org.evrivel.experiment;

import org.evrivel.target.TargetIdentity;

/** Compares a catalog entry's target subsystem with the current decision context. */
public final class TargetContractCompatibility {
    public enum Result {
        COMPATIBLE, UNKNOWN, INCOMPATIBLE
    }

    private TargetContractCompatibility() {}

    public static Result assess(CandidateCatalogEntry entry,
            CurrentDecisionContext context) {
        // Only a null entry throws; a null context or target yields UNKNOWN.
        if (entry == null) {
            throw new IllegalArgumentException("catalog entry is required");
        }
        TargetIdentity.Subsystem required = entry.targetCompatibility().subsystem();
        if (required == TargetIdentity.Subsystem.UNKNOWN || context == null
                || context.target() == null) {
            return Result.UNKNOWN;
        }
        TargetIdentity.Subsystem current = context.target().subsystem();
        if (current == null || current == TargetIdentity.Subsystem.UNKNOWN) {
            return Result.UNKNOWN;
        }
        return current == required ? Result.COMPATIBLE : Result.INCOMPATIBLE;
    }
}
