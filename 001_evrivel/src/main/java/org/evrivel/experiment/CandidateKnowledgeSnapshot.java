/*
 * Holds an immutable snapshot of what is known about each candidate, layered from exact contexts
 * through targets up to one global summary per candidate. Each record checks its inputs in its
 * compact constructor and throws IllegalArgumentException on a broken rule, so a built instance
 * always meets those rules. Every map component is passed through sorted, which turns null into an
 * empty map and keeps a private, unmodifiable copy ordered by key. The shared static helpers
 * require, validFiniteTriple and sorted carry the common checks, and building the records needs no
 * particular order.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.evrivel.observation.TickDurationProvenance;

/**
 * Candidates are keyed by string and kept in key order. The key is not compared with the
 * candidateId stored in each value.
 */
public record CandidateKnowledgeSnapshot(Map<String, CandidateKnowledge> candidates) {
    public CandidateKnowledgeSnapshot {
        // A null argument becomes an empty map. Later changes to the caller's map do not reach
        // this snapshot, because sorted copies the entries.
        candidates = sorted(candidates);
    }

    /**
     * HASH_ONLY forbids descriptors and DESCRIBED requires them, checked where the records below
     * use the field. MIXED places no constraint on descriptors.
     */
    public enum ContextRichness { HASH_ONLY, DESCRIBED, MIXED }

    /**
     * No code in this file compares this value with the effect fields.
     */
    public enum EffectRichness { AXES_ONLY, EFFECT_COMPLETE, MIXED }

    public record EvidenceSupport(
        long rawExperiments,
        long eligibleExperiments,
        long sessions,
        long positiveEligible,
        long negativeEligible,
        long inconclusive,
        long aborted,
        long independentExactContexts,
        long independentTargets,
        long independentSessions
    ) {
        /**
         * Only checks that each count is zero or more. Relations between counts, such as eligible
         * against raw, or positive plus negative against eligible, are not checked here.
         */
        public EvidenceSupport {
            if (rawExperiments < 0 || eligibleExperiments < 0 || sessions < 0
                || positiveEligible < 0 || negativeEligible < 0 || inconclusive < 0 || aborted < 0
                || independentExactContexts < 0 || independentTargets < 0 || independentSessions < 0) {
                throw new IllegalArgumentException("negative knowledge support");
            }
        }
    }

    /** Count distributions per evidence axis; every bucket is a count, not a probability. */
    public record AxisDistributions(
        Map<String, Long> performance,
        Map<String, Long> safety,
        Map<String, Long> semantics,
        Map<String, Long> comparability,
        Map<String, Long> evidenceQuality
    ) {
        /**
         * Each axis map may be null and then becomes empty. The bucket counts are not checked for
         * sign.
         */
        public AxisDistributions {
            performance = sorted(performance);
            safety = sorted(safety);
            semantics = sorted(semantics);
            comparability = sorted(comparability);
            evidenceQuality = sorted(evidenceQuality);
        }
    }

    public record EvidenceHazards(
        long unsafe,
        long semanticFailures,
        long rollbackFailures,
        long restartAborts,
        Map<String, Long> reasonCounts
    ) {
        /**
         * The four scalar counts must be zero or more. Values in reasonCounts are copied as given,
         * without a sign check.
         */
        public EvidenceHazards {
            if (unsafe < 0 || semanticFailures < 0 || rollbackFailures < 0 || restartAborts < 0) {
                throw new IllegalArgumentException("negative hazard count");
            }
            reasonCounts = sorted(reasonCounts);
        }

        /**
         * Only unsafe feeds this flag. rollbackFailures and restartAborts feed neither flag.
         */
        public boolean safetyHazardPresent() {
            return unsafe > 0;
        }

        public boolean semanticHazardPresent() {
            return semanticFailures > 0;
        }
    }

    /** Direction counts only; there is no scalar direction score. */
    public record DirectionSummary(
        long positiveEligible,
        long negativeEligible,
        long positiveUnits,
        long negativeUnits,
        long conflictedUnits,
        double conflictRate,
        boolean withinContextConflict,
        boolean crossContextHeterogeneity
    ) {
        /**
         * conflictRate must be finite and lie in the closed range from 0.0 to 1.0. NaN fails
         * Double.isFinite, so 1.0 passes while NaN or 1.0000001 throw. The two boolean flags are
         * not derived from or checked against the counts.
         */
        public DirectionSummary {
            if (positiveEligible < 0 || negativeEligible < 0 || positiveUnits < 0
                || negativeUnits < 0 || conflictedUnits < 0
                || !Double.isFinite(conflictRate) || conflictRate < 0.0 || conflictRate > 1.0) {
                throw new IllegalArgumentException("invalid direction summary");
            }
        }
    }

    public record EffectDistribution(
        long sourceUnits,
        long observations,
        long finiteEffectSourceUnits,
        long finiteEffectObservations,
        long finiteRecoverySourceUnits,
        long finiteRecoveryObservations,
        Double meanEffectFraction,
        Double minimumEffectFraction,
        Double maximumEffectFraction,
        Double meanRecoveryDeviationFraction,
        Double minimumRecoveryDeviationFraction,
        Double maximumRecoveryDeviationFraction,
        Map<String, Long> performanceClassifications
    ) {
        /**
         * Unlike the cross-side distribution, sourceUnits and observations must both be at least
         * one, so no empty effect distribution exists. validFiniteTriple ties each trio of Doubles
         * to its own source-unit count. With finiteEffectSourceUnits of 0, all three effect values
         * must be null. With 3, all three must be present, finite, and have minimum no greater
         * than maximum. The observation counts do not affect which values must be present.
         */
        public EffectDistribution {
            if (sourceUnits <= 0 || observations <= 0
                || finiteEffectSourceUnits < 0 || finiteEffectObservations < 0
                || finiteRecoverySourceUnits < 0 || finiteRecoveryObservations < 0
                || !validFiniteTriple(
                    finiteEffectSourceUnits, meanEffectFraction, minimumEffectFraction, maximumEffectFraction)
                || !validFiniteTriple(
                    finiteRecoverySourceUnits,
                    meanRecoveryDeviationFraction,
                    minimumRecoveryDeviationFraction,
                    maximumRecoveryDeviationFraction)) {
                throw new IllegalArgumentException("invalid effect distribution");
            }
            performanceClassifications = sorted(performanceClassifications);
        }
    }

    /** Distribution over source comparison units; an empty distribution carries no effect values. */
    public record CrossSideFrameEffectDistribution(
        long sourceUnits,
        long observations,
        Double meanMeanEffectFraction,
        Double minimumMeanEffectFraction,
        Double maximumMeanEffectFraction,
        Double meanP95EffectFraction,
        Double minimumP95EffectFraction,
        Double maximumP95EffectFraction,
        Double meanMeanRecoveryDeviationFraction,
        Double meanP95RecoveryDeviationFraction,
        Map<String, Long> classifications
    ) {
        /**
         * Counts come first, so the empty case below can rely on sourceUnits being zero or more.
         */
        public CrossSideFrameEffectDistribution {
            if (sourceUnits < 0 || observations < 0) {
                throw new IllegalArgumentException("negative cross-side frame support");
            }
            // With zero source units, every effect value must be null and observations must be
            // zero, while classifications may still hold entries. Otherwise observations must be
            // positive and all eight values must be finite. The finite checks come before the
            // comparisons, so the short-circuiting || stops before unboxing a null Double. Effect
            // fractions may be negative, but recovery deviations must be zero or more.
            if (sourceUnits == 0) {
                if (observations != 0 || meanMeanEffectFraction != null || minimumMeanEffectFraction != null
                    || maximumMeanEffectFraction != null || meanP95EffectFraction != null
                    || minimumP95EffectFraction != null || maximumP95EffectFraction != null
                    || meanMeanRecoveryDeviationFraction != null
                    || meanP95RecoveryDeviationFraction != null) {
                    throw new IllegalArgumentException("empty cross-side distribution cannot invent effects");
                }
            } else if (observations <= 0 || !finite(meanMeanEffectFraction)
                || !finite(minimumMeanEffectFraction) || !finite(maximumMeanEffectFraction)
                || !finite(meanP95EffectFraction) || !finite(minimumP95EffectFraction)
                || !finite(maximumP95EffectFraction)
                || !finite(meanMeanRecoveryDeviationFraction) || !finite(meanP95RecoveryDeviationFraction)
                || minimumMeanEffectFraction > maximumMeanEffectFraction
                || minimumP95EffectFraction > maximumP95EffectFraction
                || meanMeanRecoveryDeviationFraction < 0.0
                || meanP95RecoveryDeviationFraction < 0.0) {
                throw new IllegalArgumentException("invalid cross-side frame distribution");
            }
            classifications = sorted(classifications);
        }

        /**
         * The shared default for the short constructors and for a null cross-side argument. It
         * passes the zero-support branch above.
         */
        public static CrossSideFrameEffectDistribution empty() {
            return new CrossSideFrameEffectDistribution(
                0, 0, null, null, null, null, null, null, null, null, Map.of());
        }

        /**
         * A null value counts as not finite, so the non-empty branch rejects missing values
         * through this check.
         */
        private static boolean finite(Double value) {
            return value != null && Double.isFinite(value);
        }
    }

    public record ExactContextKnowledge(
        String contextKey,
        String targetIdentityKey,
        String targetKey,
        String environmentFingerprintHash,
        TargetDescriptor targetDescriptor,
        EnvironmentDescriptor environmentDescriptor,
        ContextRichness contextRichness,
        EffectRichness effectRichness,
        EvidenceSupport support,
        AxisDistributions axes,
        EvidenceHazards hazards,
        DirectionSummary direction,
        Map<TickDurationProvenance, EffectDistribution> effectsByProvenance,
        CrossSideFrameEffectDistribution crossSideFrameEffects
    ) {
        /**
         * Older-shaped callers without cross-side data go through here. The result equals passing
         * CrossSideFrameEffectDistribution.empty() explicitly.
         */
        public ExactContextKnowledge(
            String contextKey,
            String targetIdentityKey,
            String targetKey,
            String environmentFingerprintHash,
            TargetDescriptor targetDescriptor,
            EnvironmentDescriptor environmentDescriptor,
            ContextRichness contextRichness,
            EffectRichness effectRichness,
            EvidenceSupport support,
            AxisDistributions axes,
            EvidenceHazards hazards,
            DirectionSummary direction,
            Map<TickDurationProvenance, EffectDistribution> effectsByProvenance
        ) {
            this(
                contextKey,
                targetIdentityKey,
                targetKey,
                environmentFingerprintHash,
                targetDescriptor,
                environmentDescriptor,
                contextRichness,
                effectRichness,
                support,
                axes,
                hazards,
                direction,
                effectsByProvenance,
                CrossSideFrameEffectDistribution.empty()
            );
        }

        public ExactContextKnowledge {
            // The four keys must be non-null and contain a non-whitespace character. Descriptor
            // nullness is decided by contextRichness below, not here.
            require(contextKey, "contextKey");
            require(targetIdentityKey, "targetIdentityKey");
            require(targetKey, "targetKey");
            require(environmentFingerprintHash, "environmentFingerprintHash");
            if (contextRichness == null || effectRichness == null || support == null
                || axes == null || hazards == null || direction == null) {
                throw new IllegalArgumentException("incomplete exact-context knowledge");
            }
            // HASH_ONLY allows neither descriptor, while DESCRIBED needs both. MIXED accepts any
            // combination, including one descriptor alone.
            if (contextRichness == ContextRichness.HASH_ONLY
                && (targetDescriptor != null || environmentDescriptor != null)) {
                throw new IllegalArgumentException("hash-only context cannot invent descriptors");
            }
            if (contextRichness == ContextRichness.DESCRIBED
                && (targetDescriptor == null || environmentDescriptor == null)) {
                throw new IllegalArgumentException("described context requires descriptors");
            }
            effectsByProvenance = sorted(effectsByProvenance);
            // Replacing null here means the accessor never returns null, so readers can query the
            // distribution without a null check.
            crossSideFrameEffects = crossSideFrameEffects == null
                ? CrossSideFrameEffectDistribution.empty()
                : crossSideFrameEffects;
        }
    }

    /**
     * Only the target side is described here. HASH_ONLY still forbids a descriptor, but DESCRIBED
     * does not demand one, unlike ExactContextKnowledge.
     */
    public record TargetKnowledge(
        String targetIdentityKey,
        String targetKey,
        TargetDescriptor targetDescriptor,
        ContextRichness contextRichness,
        EffectRichness effectRichness,
        EvidenceSupport support,
        AxisDistributions axes,
        EvidenceHazards hazards,
        DirectionSummary direction,
        Map<TickDurationProvenance, EffectDistribution> effectsByProvenance,
        CrossSideFrameEffectDistribution crossSideFrameEffects
    ) {
        public TargetKnowledge(
            String targetIdentityKey,
            String targetKey,
            TargetDescriptor targetDescriptor,
            ContextRichness contextRichness,
            EffectRichness effectRichness,
            EvidenceSupport support,
            AxisDistributions axes,
            EvidenceHazards hazards,
            DirectionSummary direction,
            Map<TickDurationProvenance, EffectDistribution> effectsByProvenance
        ) {
            this(
                targetIdentityKey,
                targetKey,
                targetDescriptor,
                contextRichness,
                effectRichness,
                support,
                axes,
                hazards,
                direction,
                effectsByProvenance,
                CrossSideFrameEffectDistribution.empty()
            );
        }

        public TargetKnowledge {
            require(targetIdentityKey, "targetIdentityKey");
            require(targetKey, "targetKey");
            if (contextRichness == null || effectRichness == null || support == null
                || axes == null || hazards == null || direction == null) {
                throw new IllegalArgumentException("incomplete target knowledge");
            }
            // This is the only descriptor rule for targets, so DESCRIBED or MIXED accept a null
            // targetDescriptor.
            if (contextRichness == ContextRichness.HASH_ONLY && targetDescriptor != null) {
                throw new IllegalArgumentException("hash-only target cannot invent descriptor");
            }
            effectsByProvenance = sorted(effectsByProvenance);
            crossSideFrameEffects = crossSideFrameEffects == null
                ? CrossSideFrameEffectDistribution.empty()
                : crossSideFrameEffects;
        }
    }

    /**
     * Carries no keys or descriptors, so only the six summary parts are required and nothing is
     * checked against contextRichness.
     */
    public record GlobalCandidateKnowledge(
        ContextRichness contextRichness,
        EffectRichness effectRichness,
        EvidenceSupport support,
        AxisDistributions axes,
        EvidenceHazards hazards,
        DirectionSummary direction,
        Map<TickDurationProvenance, EffectDistribution> effectsByProvenance,
        CrossSideFrameEffectDistribution crossSideFrameEffects
    ) {
        public GlobalCandidateKnowledge(
            ContextRichness contextRichness,
            EffectRichness effectRichness,
            EvidenceSupport support,
            AxisDistributions axes,
            EvidenceHazards hazards,
            DirectionSummary direction,
            Map<TickDurationProvenance, EffectDistribution> effectsByProvenance
        ) {
            this(
                contextRichness,
                effectRichness,
                support,
                axes,
                hazards,
                direction,
                effectsByProvenance,
                CrossSideFrameEffectDistribution.empty()
            );
        }

        public GlobalCandidateKnowledge {
            if (contextRichness == null || effectRichness == null || support == null
                || axes == null || hazards == null || direction == null) {
                throw new IllegalArgumentException("incomplete global candidate knowledge");
            }
            effectsByProvenance = sorted(effectsByProvenance);
            crossSideFrameEffects = crossSideFrameEffects == null
                ? CrossSideFrameEffectDistribution.empty()
                : crossSideFrameEffects;
        }
    }

    public record CandidateKnowledge(
        String candidateId,
        Map<String, CandidateDescriptor> describedCandidateVariants,
        Map<String, ExactContextKnowledge> exactContexts,
        Map<String, TargetKnowledge> targets,
        GlobalCandidateKnowledge global
    ) {
        /**
         * Keys in describedCandidateVariants, exactContexts and targets are not compared with the
         * keys stored inside the values. The maps may be empty, but the global summary may not be
         * null.
         */
        public CandidateKnowledge {
            require(candidateId, "candidateId");
            describedCandidateVariants = sorted(describedCandidateVariants);
            exactContexts = sorted(exactContexts);
            targets = sorted(targets);
            if (global == null) throw new IllegalArgumentException("global knowledge is required");
        }
    }

    /**
     * Whitespace-only strings such as "  " are rejected like null. The message names the field
     * that failed.
     */
    private static void require(String value, String name) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(name + " is required");
    }

    /**
     * Zero units means no value may be present. Any positive count requires all three values,
     * finite, with minimum no greater than maximum. The mean is not compared with the bounds.
     */
    private static boolean validFiniteTriple(long units, Double mean, Double minimum, Double maximum) {
        if (units == 0) return mean == null && minimum == null && maximum == null;
        return mean != null && minimum != null && maximum != null
            && Double.isFinite(mean) && Double.isFinite(minimum) && Double.isFinite(maximum)
            && minimum <= maximum;
    }

    /**
     * Uses the keys' natural ordering, so iteration and equality follow key order rather than
     * insertion order. TreeMap.putAll throws NullPointerException on a null key, while null values
     * are copied through. The unmodifiable view wraps a map no one else references, so the
     * contents cannot change after construction.
     */
    private static <K extends Comparable<? super K>, V> Map<K, V> sorted(Map<K, V> values) {
        var copy = new TreeMap<K, V>();
        if (values != null) copy.putAll(values);
        return Collections.unmodifiableMap(copy);
    }
}
