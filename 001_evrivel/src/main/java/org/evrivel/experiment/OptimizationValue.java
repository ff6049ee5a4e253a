/*
 * Bundles the evidence about one optimization into ten required dimension records. Each record
 * checks its own fields in its compact constructor, so a value that has been built is consistent
 * within itself. Counts must be non-negative, and optional text is turned into empty strings.
 * Rules that span fields (veto agreement, lifecycle presence, effect availability) throw
 * IllegalArgumentException when broken. Experiment cost and duplication cooldown can only hold the
 * UNAVAILABLE status, and the whole value reports itself non-authoritative.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.evrivel.observation.TickDurationProvenance;

/** Evidence-backed local optimization value, split into dimensions. It is data and never authoritative. */
public record OptimizationValue(
        Performance performance,
        Confidence confidence,
        Applicability applicability,
        SemanticSafety semanticSafety,
        Recovery recovery,
        Execution execution,
        Lifecycle lifecycle,
        Information information,
        UnavailableDimension experimentCost,
        UnavailableDimension recentDuplicationCooldown) {
    public enum DimensionAvailability { AVAILABLE, UNKNOWN }

    /**
     * A null dimension is rejected outright. Missing evidence is instead expressed inside each
     * dimension, through its availability enum or an UNAVAILABLE status.
     */
    public OptimizationValue {
        if (performance == null || confidence == null || applicability == null
                || semanticSafety == null || recovery == null
                || execution == null || lifecycle == null || information == null
                || experimentCost == null || recentDuplicationCooldown == null) {
            throw new IllegalArgumentException("optimization value dimensions are required");
        }
    }

    /**
     * Constant false; no field affects it.
     */
    public boolean authoritative() {
        return false;
    }

    public record Performance(
            DimensionAvailability availability,
            long improved,
            long regressed,
            long noEffect,
            long inconclusive,
            long positiveEligible,
            long negativeEligible,
            SortedMap<TickDurationProvenance, Effect> effectsByProvenance) {
        /**
         * Only availability and the six counts are checked. The counts are not compared with each
         * other or with the entries in the map.
         */
        public Performance {
            if (availability == null) throw new IllegalArgumentException("availability is required");
            nonNegative(improved, regressed, noEffect, inconclusive, positiveEligible, negativeEligible);
            // Copies into a fresh TreeMap, which orders entries by the keys' natural ordering and
            // turns a null map into an empty one. Later changes to the caller's map therefore do
            // not show through the read-only view stored here.
            TreeMap<TickDurationProvenance, Effect> copy = new TreeMap<>();
            if (effectsByProvenance != null) copy.putAll(effectsByProvenance);
            effectsByProvenance = Collections.unmodifiableSortedMap(copy);
        }
    }

    /**
     * Summarises the effect seen under one provenance. The three fractions are present exactly
     * when finiteEffectSourceUnits is positive.
     */
    public record Effect(long sourceUnits, long observations, long finiteEffectSourceUnits,
            Double meanEffectFraction, Double minimumEffectFraction, Double maximumEffectFraction) {
        public Effect {
            nonNegative(sourceUnits, observations, finiteEffectSourceUnits);
            // Zero finite units means no summary, so all three fractions must be null. Otherwise
            // each fraction must be non-null and finite, with minimum no greater than maximum: min
            // 0.1 and max 0.05 throws. The mean is not checked against that range.
            if (finiteEffectSourceUnits == 0) {
                if (meanEffectFraction != null || minimumEffectFraction != null || maximumEffectFraction != null) {
                    throw new IllegalArgumentException("unavailable effect cannot carry values");
                }
            } else if (!finite(meanEffectFraction) || !finite(minimumEffectFraction)
                    || !finite(maximumEffectFraction) || minimumEffectFraction > maximumEffectFraction) {
                throw new IllegalArgumentException("invalid finite effect summary");
            }
        }
        /**
         * Derived only from finiteEffectSourceUnits, which the constructor keeps in step with the
         * fractions.
         */
        public boolean available() { return finiteEffectSourceUnits > 0; }
    }

    public record Confidence(
            DimensionAvailability availability, long rawExperiments, long eligibleExperiments,
            long independentSessions, long independentExactContexts, long independentTargets,
            long positiveUnits, long negativeUnits, long conflictedUnits, double conflictRate,
            boolean withinContextConflict, boolean crossContextHeterogeneity) {
        public Confidence {
            if (availability == null) throw new IllegalArgumentException("availability is required");
            nonNegative(rawExperiments, eligibleExperiments, independentSessions,
                    independentExactContexts, independentTargets, positiveUnits, negativeUnits, conflictedUnits);
            // The rate must lie in [0, 1], and NaN fails isFinite. It is not cross-checked against
            // conflictedUnits.
            if (!Double.isFinite(conflictRate) || conflictRate < 0 || conflictRate > 1) {
                throw new IllegalArgumentException("invalid conflict rate");
            }
        }
    }

    public record Applicability(
            ApplicabilityClassification bestClassification, String bestContextKey,
            int exact, int strongMatch, int partial, int unknown, int mismatch,
            int totalContexts, boolean contextsTruncated) {
        public Applicability {
            // A null key becomes empty. A non-empty key needs a classification, but a
            // classification with an empty key is accepted.
            bestContextKey = bestContextKey == null ? "" : bestContextKey;
            if (bestClassification == null && !bestContextKey.isEmpty()) {
                throw new IllegalArgumentException("context key requires classification");
            }
            nonNegative(exact, strongMatch, partial, unknown, mismatch, totalContexts);
            // The five buckets may sum to less than totalContexts. For example, 2 exact plus 1
            // partial with 5 total passes, while 4 exact plus 3 mismatch with 5 total throws.
            if (exact + strongMatch + partial + unknown + mismatch > totalContexts) {
                throw new IllegalArgumentException("applicability counts exceed contexts");
            }
        }
    }

    public record SemanticSafety(
            DimensionAvailability availability,
            long semanticPass, long semanticNotVerified, long semanticFail,
            long safetySafe, long safetyUnknown, long safetyUnsafe,
            long semanticHazards, long unsafeHazards, boolean veto) {
        public SemanticSafety {
            if (availability == null) throw new IllegalArgumentException("availability is required");
            nonNegative(semanticPass, semanticNotVerified, semanticFail, safetySafe, safetyUnknown,
                    safetyUnsafe, semanticHazards, unsafeHazards);
            // veto must be true exactly when any of the four failure or hazard counts is positive.
            // semanticFail 1 with veto false throws, and all four at zero with veto true also
            // throws. The pass, not-verified, safe and unknown counts play no part.
            if (veto != (semanticHazards > 0 || unsafeHazards > 0 || semanticFail > 0 || safetyUnsafe > 0)) {
                throw new IllegalArgumentException("semantic/safety veto mismatch");
            }
        }
    }

    public record Recovery(ExecutionCapability.RollbackCapability capability, long rollbackFailures, long restartAborts,
            Reliability reliability) {
        public enum Reliability { RELIABLE, UNRELIABLE, UNKNOWN }
        /**
         * Capability and reliability are required, and both failure counts must be non-negative.
         */
        public Recovery {
            if (capability == null || reliability == null) throw new IllegalArgumentException("recovery fields are required");
            nonNegative(rollbackFailures, restartAborts);
        }
    }

    public record Execution(
            CandidateResolution.Status resolutionStatus,
            ExecutionCapability.Availability availability,
            ExecutionCapability.LifecycleType lifecycleType,
            CandidateExecutorRegistry.Status bindingStatus,
            CandidateExecutorRegistry.Reason bindingReason,
            TargetContractCompatibility.Result targetCompatibility,
            String executorId,
            String executorImplementationVersion,
            String ownershipOwner,
            String ownershipLane,
            boolean transactionalRollbackRequired,
            String catalogIdentity) {
        /**
         * All six enum-typed fields are required.
         */
        public Execution {
            if (resolutionStatus == null || availability == null || lifecycleType == null
                    || bindingStatus == null || bindingReason == null || targetCompatibility == null) {
                throw new IllegalArgumentException("execution fields are required");
            }
            // The executor and ownership strings simply default to empty. catalogIdentity is
            // instead run through ContractValues.requireText and replaced by its return value.
            executorId = executorId == null ? "" : executorId;
            executorImplementationVersion = executorImplementationVersion == null
                    ? "" : executorImplementationVersion;
            ownershipOwner = ownershipOwner == null ? "" : ownershipOwner;
            ownershipLane = ownershipLane == null ? "" : ownershipLane;
            catalogIdentity = ContractValues.requireText(catalogIdentity, "catalogIdentity");
        }
    }

    public record Lifecycle(
            boolean present, CandidateLifecycleSnapshot.CandidateEvidenceState evidenceState,
            CandidateLifecycleSnapshot.CandidateDisposition recommendedDisposition,
            CandidateLifecycleSnapshot.CandidateDisposition effectiveDisposition, String supersededByCandidateId) {
        /**
         * A present lifecycle needs an effective disposition, though evidence state and
         * recommended disposition may still be null. An absent lifecycle must carry no values at
         * all, including an empty superseded-by id.
         */
        public Lifecycle {
            supersededByCandidateId = supersededByCandidateId == null ? "" : supersededByCandidateId;
            if (present && effectiveDisposition == null) {
                throw new IllegalArgumentException("present lifecycle requires effective disposition");
            }
            if (!present && (evidenceState != null || recommendedDisposition != null
                    || effectiveDisposition != null || !supersededByCandidateId.isEmpty())) {
                throw new IllegalArgumentException("absent lifecycle cannot carry values");
            }
        }
    }

    public record Information(
            Availability availability,
            long rawExperiments,
            long eligibleExperiments,
            boolean repeatabilityGap,
            boolean contextBreadthGap,
            boolean targetBreadthGap,
            String reason) {
        public enum Availability { AVAILABLE, EVIDENCE_GAP, UNKNOWN }

        /**
         * The reason is run through ContractValues.requireText. Raw and eligible experiment counts
         * are not compared with each other.
         */
        public Information {
            if (availability == null) throw new IllegalArgumentException("availability is required");
            nonNegative(rawExperiments, eligibleExperiments);
            reason = ContractValues.requireText(reason, "reason");
        }
    }

    public record UnavailableDimension(String status, String reason) {
        /**
         * Both texts go through requireText first. After that, only the exact status "UNAVAILABLE"
         * is accepted.
         */
        public UnavailableDimension {
            status = ContractValues.requireText(status, "status");
            reason = ContractValues.requireText(reason, "reason");
            if (!"UNAVAILABLE".equals(status)) {
                throw new IllegalArgumentException("unknown dimension must remain UNAVAILABLE");
            }
        }
        /**
         * Supplies the single accepted status, so callers pass only the reason.
         */
        public static UnavailableDimension unavailable(String reason) {
            return new UnavailableDimension("UNAVAILABLE", reason);
        }
    }

    /**
     * Reads a counter from a map. A null map, a missing key or a null value yields 0, and negative
     * values are clamped to 0, so {"improved": -3} gives 0 for "improved".
     */
    static long count(Map<String, Long> values, String key) {
        if (values == null) return 0;
        Long value = values.get(key);
        return value == null ? 0 : Math.max(0, value);
    }

    /**
     * Null counts as not finite, so the Effect check rejects missing fractions as well as NaN and
     * infinities.
     */
    private static boolean finite(Double value) {
        return value != null && Double.isFinite(value);
    }

    private static void nonNegative(long... values) {
        // Stops at the first negative value. The message does not name which field was negative.
        for (long value : values) if (value < 0) throw new IllegalArgumentException("dimension count must be non-negative");
    }
}
