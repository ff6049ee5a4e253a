/*
 * Holds one immutable verdict on a single burden dimension. Its constructor makes the three
 * assessed statuses carry a finite value and bound, unit, bound identity, range, source and
 * provenance. Every other status must carry no value, bound, range or bound identity. The
 * assessment identity goes through ContractValues.requireText, and no instance can hold refinement
 * authority.
 */
package org.evrivel.experiment;

import java.util.Objects;

public record BurdenDimensionContributionAssessment(
        Status status,
        Dimension dimension,
        String unit,
        Double value,
        String boundIdentity,
        Double boundValue,
        BoundRange boundRange,
        String sourceIdentity,
        String provenanceIdentity,
        String assessmentIdentity,
        boolean currentCostRefinementAuthority,
        String detail) {

    /**
     * WITHIN_BOUND, ELEVATED and EXCEEDS_BOUND count as assessed; the others record why no
     * comparison was made.
     */
    public enum Status { UNAVAILABLE, WITHIN_BOUND, ELEVATED, EXCEEDS_BOUND, NOT_APPLICABLE, BLOCKED }

    /**
     * Differs from BurdenDimension: it adds observer overhead, exposure and recovery, and omits
     * allocations, lock contention, network, rollback resource and recovery resource.
     */
    public enum Dimension {
        TICK,
        FRAME,
        HEAP_MEMORY,
        GC,
        OBSERVER_OVERHEAD,
        EXPOSURE,
        RECOVERY,
        IO,
        CPU_WORK
    }

    public enum BoundRange { MAXIMUM_INCLUSIVE }

    public BurdenDimensionContributionAssessment {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(dimension, "dimension");
        // Nulls become empty so the blank checks below cannot fail on null.
        unit = unit == null ? "" : unit;
        boundIdentity = boundIdentity == null ? "" : boundIdentity;
        sourceIdentity = sourceIdentity == null ? "" : sourceIdentity;
        provenanceIdentity = provenanceIdentity == null ? "" : provenanceIdentity;
        assessmentIdentity = ContractValues.requireText(assessmentIdentity, "assessmentIdentity");
        detail = detail == null ? "" : detail;
        // Any true value throws, so every instance holds false.
        if (currentCostRefinementAuthority) {
            throw new IllegalArgumentException("dimension assessment cannot grant current cost refinement authority");
        }
        boolean assessed = status == Status.WITHIN_BOUND || status == Status.ELEVATED || status == Status.EXCEEDS_BOUND;
        if (assessed
                && (value == null
                        || !Double.isFinite(value)
                        || boundValue == null
                        || !Double.isFinite(boundValue)
                        || unit.isBlank()
                        || boundIdentity.isBlank()
                        || boundRange == null
                        || sourceIdentity.isBlank()
                        || provenanceIdentity.isBlank())) {
            throw new IllegalArgumentException("assessed dimension requires complete value, bound, source, and provenance");
        }
        // For example, UNAVAILABLE with value 3.0 throws. Bound identity must be exactly empty
        // here, while source, provenance and detail may still be set.
        if (!assessed && (value != null || boundValue != null || boundRange != null || !boundIdentity.isEmpty())) {
            throw new IllegalArgumentException("non-assessed dimension cannot imply a bound comparison");
        }
    }
}
