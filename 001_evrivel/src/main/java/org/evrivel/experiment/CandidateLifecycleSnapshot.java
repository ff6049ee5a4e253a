/*
 * Immutable records that hold each candidate's lifecycle at three scopes: exact contexts, targets
 * and global. Each scope carries an evidence state, reasons, a recommended disposition and
 * richness and support values. The compact constructors copy maps into sorted, unmodifiable maps
 * and copy reason sets into enum-ordered sets. As a result, two snapshots with equal content
 * iterate, and therefore encode, in the same order whatever collections the caller passed in.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Evidence lifecycle of every candidate, as CandidateLifecycleEvaluator derives it from
 * CandidateKnowledge. Keys are candidate ids.
 */
public record CandidateLifecycleSnapshot(Map<String, CandidateLifecycle> candidates) {
    /**
     * Sorted by candidate id, so iteration does not depend on the caller's map type. A null map
     * becomes empty.
     */
    public CandidateLifecycleSnapshot {
        // Reassigning the parameter in the compact constructor makes the record store the sorted
        // copy, not the caller's map.
        candidates = sorted(candidates);
    }

    /** Effective disposition of a candidate; the names are persisted in the disposition event log. */
    public enum CandidateDisposition { AVAILABLE, EXPERIMENTAL, TRUSTED, REJECTED, QUARANTINED, SUPERSEDED }

    /** State of the causal evidence for one scope. */
    public enum CandidateEvidenceState {
        /**
         * The order here is also the iteration order of any EnumSet or sorted map keyed by this
         * enum.
         */
        NEW, EXPERIMENTAL, PROMISING, TRUSTED, CONTEXT_DEPENDENT, CONTESTED, REJECTED
    }

    /**
     * Each assessment names one of these scopes; CandidateLifecycle keeps exact-context and target
     * assessments in maps and the global one as a single field.
     */
    public enum Scope { EXACT_CONTEXT, TARGET, GLOBAL }

    /** Why an evidence state was reached; persisted by name in the lifecycle view. */
    public enum EvidenceReason {
        NO_CAUSAL_HISTORY,
        NO_ELIGIBLE_EVIDENCE,
        INCONCLUSIVE_ONLY_HISTORY,
        ABORTED_ONLY_HISTORY,
        RESTART_ABORT_IS_NON_QUARANTINING,
        QUARANTINE_HAZARD_PRESENT,
        POSITIVE_CAUSAL_EVIDENCE_PRESENT,
        ELIGIBLE_ACCEPT_AND_REJECT_IN_SAME_SCOPE,
        TRUST_REQUIREMENTS_SATISFIED,
        NEGATIVE_CAUSAL_EVIDENCE_PRESENT,
        REJECTION_REQUIREMENTS_SATISFIED,
        INSUFFICIENT_REPEATABILITY,
        MODERN_DESCRIBED_CONTEXT_REQUIRED,
        EFFECT_COMPLETE_EVIDENCE_REQUIRED,
        SEMANTIC_PASS_SUPPORT_INSUFFICIENT,
        SAFETY_SAFE_SUPPORT_INSUFFICIENT,
        CHILD_SCOPE_CONTESTED,
        CROSS_CONTEXT_HETEROGENEITY,
        INSUFFICIENT_CONTEXT_BREADTH,
        CROSS_TARGET_HETEROGENEITY,
        CANDIDATE_APPLICABILITY_SCOPE_GAP,
        GLOBAL_TRUST_UNAVAILABLE,
        GLOBAL_REJECTION_UNAVAILABLE
    }

    /** Hazards behind a QUARANTINED recommendation. */
    public enum DispositionReason { UNSAFE_OBSERVED, SEMANTIC_FAIL_OBSERVED, ROLLBACK_FAILURE_OBSERVED }

    /**
     * Assessment of one scope. scopeKey is the context key, the target identity key or the
     * candidate id, depending on scope.
     */
    public record CandidateLifecycleAssessment(
            Scope scope,
            String scopeKey,
            CandidateEvidenceState evidenceState,
            Set<EvidenceReason> evidenceReasons,
            CandidateDisposition recommendedDisposition,
            Set<DispositionReason> dispositionReasons,
            CandidateKnowledgeSnapshot.ContextRichness contextRichness,
            CandidateKnowledgeSnapshot.EffectRichness effectRichness,
            CandidateKnowledgeSnapshot.EvidenceSupport support) {
        /**
         * Reason sets are normalized to enum order, so a decoded view re-encodes to the same
         * bytes. EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the
         * empty check first.
         */
        public CandidateLifecycleAssessment {
            // A null set and an empty set both become the same immutable empty set, so they are
            // not distinguishable after construction.
            evidenceReasons = evidenceReasons == null || evidenceReasons.isEmpty()
                    ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(evidenceReasons));
            dispositionReasons = dispositionReasons == null || dispositionReasons.isEmpty()
                    ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(dispositionReasons));
        }
    }

    /** Lifecycle of one candidate: exact contexts by context key, targets by target key, and global. */
    public record CandidateLifecycle(
            String candidateId,
            Map<String, CandidateLifecycleAssessment> exactContexts,
            Map<String, CandidateLifecycleAssessment> targets,
            CandidateLifecycleAssessment global) {
        /**
         * Only the two maps are normalized; candidateId and global are stored as given, without a
         * null check.
         */
        public CandidateLifecycle {
            exactContexts = sorted(exactContexts);
            targets = sorted(targets);
        }
    }

    /**
     * A TreeMap with natural String ordering sorts by UTF-16 code units, so "Z" comes before "a".
     * A null key in the input makes putAll throw. Example: keys "b" and "a" iterate as "a", "b".
     */
    private static <V> Map<String, V> sorted(Map<String, V> values) {
        var copy = new TreeMap<String, V>();
        if (values != null) copy.putAll(values);
        return Collections.unmodifiableMap(copy);
    }
}
