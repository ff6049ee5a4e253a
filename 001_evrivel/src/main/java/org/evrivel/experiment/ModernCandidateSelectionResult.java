/*
 * Holds the outcome of ranking candidates against coherent input. It carries a status and reason,
 * input identity metadata, the count of evaluated candidates, an optional selected candidate and
 * an ordered shortlist of RankedCandidate entries, each with a RankVector. The canonical
 * constructor turns null strings and a null shortlist into empty values, then checks that the
 * selection, the shortlist length and the truncation flag agree. Both the result and each ranked
 * candidate return false from allowedToRun unconditionally, so no instance grants execution.
 */
package org.evrivel.experiment;

import java.util.EnumSet;
import java.util.List;

/** Immutable, evidence-ranked, non-executing shortlist. Selection is not permission to run. */
public record ModernCandidateSelectionResult(
        Status status,
        ResultReason reason,
        long coherentGenerationId,
        String coherentSourceIdentity,
        String currentContextIdentity,
        int evaluatedCandidateCount,
        boolean candidateUniverseTruncated,
        CandidateId selectedCandidateId,
        List<RankedCandidate> shortlist,
        boolean shortlistTruncated,
        String detail
) {
    /**
     * Only SELECTED may carry selectedCandidateId; every other status requires it to be null.
     */
    public enum Status { SELECTED, NO_ACTION, INSUFFICIENT_INFORMATION, DEGRADED_INPUT }

    public enum ResultReason {
        SELECTED_BEST_ELIGIBLE,
        NO_CANDIDATES,
        NO_SELECTABLE_CANDIDATE,
        NO_MEANINGFUL_DIFFERENCE,
        INPUT_INFORMATION_INSUFFICIENT,
        COHERENT_INPUT_NOT_READY,
        CURRENT_CONTEXT_UNAVAILABLE
    }

    public enum CandidateDisposition { SELECTABLE, INSUFFICIENT_INFORMATION, EXCLUDED }

    public enum CandidateReason {
        CANDIDATE_ELIGIBLE,
        KNOWLEDGE_ABSENT,
        LIFECYCLE_ABSENT,
        EFFECTIVE_QUARANTINE,
        EFFECTIVE_REJECTED,
        EFFECTIVE_SUPERSEDED,
        DESCRIPTIVE_QUARANTINE_RECOMMENDATION,
        CANDIDATE_UNRESOLVED,
        EXECUTOR_UNBOUND,
        CAPABILITY_UNAVAILABLE,
        ROLLBACK_UNRELIABLE,
        TARGET_INCOMPATIBLE,
        TARGET_COMPATIBILITY_UNKNOWN,
        APPLICABILITY_MISMATCH,
        APPLICABILITY_UNKNOWN,
        CONTEXTS_TRUNCATED,
        NO_CONTEXT_EVIDENCE,
        NO_ELIGIBLE_EVIDENCE,
        NO_POSITIVE_CAUSAL_EVIDENCE,
        NEGATIVE_OR_CONTESTED_EVIDENCE,
        SEMANTIC_HAZARD,
        SAFETY_HAZARD,
        ROLLBACK_HAZARD,
        SEMANTIC_SUPPORT_UNKNOWN,
        SAFETY_SUPPORT_UNKNOWN,
        LOW_REPEATABILITY,
        CONTEXT_BREADTH_GAP,
        TARGET_BREADTH_GAP
    }

    public record RankVector(
            int evidenceStateStrength,
            int applicabilityStrength,
            long positiveEligible,
            long negativeEligible,
            long improved,
            long regressed,
            long noEffect,
            boolean effectMagnitudeAvailable,
            double conservativeMeanEffectFraction,
            boolean heterogeneous,
            int informationGapCount,
            long independentSessions,
            long independentExactContexts,
            long independentTargets,
            double conflictRate
    ) {
        /**
         * Counts must be non-negative and conflictRate must lie in [0, 1].
         * conservativeMeanEffectFraction only has to be finite, so a negative mean passes, while
         * NaN or an infinite value throws.
         */
        public RankVector {
            if (evidenceStateStrength < 0 || applicabilityStrength < 0
                    || positiveEligible < 0 || negativeEligible < 0
                    || improved < 0 || regressed < 0 || noEffect < 0
                    || independentSessions < 0 || independentExactContexts < 0
                    || independentTargets < 0 || informationGapCount < 0
                    || !Double.isFinite(conservativeMeanEffectFraction)
                    || !Double.isFinite(conflictRate) || conflictRate < 0.0D || conflictRate > 1.0D) {
                throw new IllegalArgumentException("invalid rank vector");
            }
        }
    }

    public record RankedCandidate(
            CandidateId candidateId,
            CandidateDisposition disposition,
            List<CandidateReason> reasons,
            RankVector rankVector,
            OptimizationValue value
    ) {
        public RankedCandidate {
            if (candidateId == null || disposition == null || rankVector == null || value == null) {
                throw new IllegalArgumentException("ranked candidate fields are required");
            }
            // The EnumSet collapses duplicates and emits reasons in enum declaration order,
            // whatever the input order. For example, [SAFETY_HAZARD, KNOWLEDGE_ABSENT,
            // SAFETY_HAZARD] becomes [KNOWLEDGE_ABSENT, SAFETY_HAZARD].
            EnumSet<CandidateReason> ordered = EnumSet.noneOf(CandidateReason.class);
            if (reasons != null) ordered.addAll(reasons);
            reasons = List.copyOf(ordered);
            // A null reasons list becomes empty at this point and is then rejected, so every
            // ranked candidate carries at least one reason.
            if (reasons.isEmpty()) throw new IllegalArgumentException("candidate reasons required");
        }

        /**
         * Fixed at false whatever the disposition, including SELECTABLE.
         */
        public boolean allowedToRun() { return false; }
    }

    public ModernCandidateSelectionResult {
        if (status == null || reason == null) throw new IllegalArgumentException("status/reason required");
        // Null identities and a null detail become empty strings, and the shortlist is replaced by
        // an immutable copy. Accessors therefore never return null for these fields, and a null
        // shortlist element makes List.copyOf throw.
        coherentSourceIdentity = coherentSourceIdentity == null ? "" : coherentSourceIdentity;
        currentContextIdentity = currentContextIdentity == null ? "" : currentContextIdentity;
        shortlist = List.copyOf(shortlist == null ? List.of() : shortlist);
        detail = detail == null ? "" : detail;
        if (coherentGenerationId < 0 || evaluatedCandidateCount < 0) {
            throw new IllegalArgumentException("negative selection metadata");
        }
        if ((status == Status.SELECTED) != (selectedCandidateId != null)) {
            throw new IllegalArgumentException("only SELECTED may carry selected candidate");
        }
        // shortlistTruncated must be true exactly when the shortlist is shorter than
        // evaluatedCandidateCount. For example, 5 evaluated with 3 listed requires true, and 3 of
        // 3 requires false. With 0 evaluated, the shortlist must be empty and untruncated.
        if (shortlist.size() > evaluatedCandidateCount) {
            throw new IllegalArgumentException("shortlist exceeds evaluated candidates");
        }
        if (shortlistTruncated != (shortlist.size() < evaluatedCandidateCount)) {
            throw new IllegalArgumentException("shortlist truncation mismatch");
        }
        // A selected id must match the first shortlist entry, and that entry must be SELECTABLE,
        // so the winner always sits at index 0.
        if (selectedCandidateId != null
                && (shortlist.isEmpty() || !selectedCandidateId.equals(shortlist.get(0).candidateId())
                || shortlist.get(0).disposition() != CandidateDisposition.SELECTABLE)) {
            throw new IllegalArgumentException("selected candidate must lead shortlist");
        }
    }

    /**
     * The whole result also never authorizes execution, even when the status is SELECTED.
     */
    public boolean allowedToRun() { return false; }
}
