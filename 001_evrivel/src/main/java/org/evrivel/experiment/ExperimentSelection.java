/*
 * Describes the result of choosing among candidate experiments. It holds an overall status and
 * reason, identities of the inputs the choice used, an optional proposed candidate, and one
 * assessment per candidate with disposition, reasons and a five-dimension Value. Compact
 * constructors copy the collections and replace null strings with empty or "UNKNOWN" defaults. A
 * candidate id is present exactly when the status is PROPOSE_EXPERIMENT, and both allowedToRun
 * methods return false unconditionally.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Result of selecting among evidence gaps. It never authorizes runs. */
public record ExperimentSelection(
        Status status, Reason reason, long coherentGeneration, String coherentSourceIdentity,
        String currentContextIdentity, String signalsIdentity, CandidateId proposedCandidateId,
        List<CandidateAssessment> assessments, String canonicalIdentity, String detail) {
    /**
     * PROPOSE_EXPERIMENT is the only status allowed to carry a proposedCandidateId; the
     * constructor does not check which Reason accompanies which Status.
     */
    public enum Status { PROPOSE_EXPERIMENT, NO_ACTION, INSUFFICIENT_INFORMATION, DEFER, DEGRADED_INPUT }
    public enum Reason { BEST_OBSERVABLE_EVIDENCE_GAP, NO_CANDIDATES, NO_OBSERVABLE_EVIDENCE_GAP,
        ALL_CANDIDATES_BLOCKED, INFORMATION_MISSING, REPEAT_COOLDOWN, COHERENT_INPUT_DEGRADED,
        CURRENT_CONTEXT_UNAVAILABLE, INDETERMINATE_LEADERS }
    public enum CandidateDisposition { PROPOSABLE, NO_ACTION, INSUFFICIENT_INFORMATION, DEFERRED }
    public enum CandidateReason { OBSERVABLE_EVIDENCE_GAP, FIRST_TRIAL_QUESTION,
        REPEATABILITY_QUESTION, SAMPLING_RECOVERY_OBSERVED, EXPOSURE_CHANGE_OBSERVED,
        NEW_CONTEXT_OBSERVED,
        SURVEILLANCE_CAUSAL_REVALIDATION, KNOWLEDGE_ABSENT, LIFECYCLE_ABSENT, LIFECYCLE_INCOMPATIBLE,
        EFFECTIVE_QUARANTINE, EFFECTIVE_SUPERSEDED, CANDIDATE_UNRESOLVED,
        CAPABILITY_UNAVAILABLE, EXECUTOR_UNBOUND, ROLLBACK_UNRELIABLE, TARGET_INCOMPATIBLE,
        TARGET_UNKNOWN, APPLICABILITY_MISMATCH, APPLICABILITY_UNKNOWN, CONTEXTS_TRUNCATED,
        SEMANTIC_HAZARD, SAFETY_HAZARD, ROLLBACK_HAZARD, ROBUST_NEGATIVE_COVERED, CONTESTED_EVIDENCE,
        ROBUST_POSITIVE_ALREADY_COVERED, UNCERTAIN_NEAR_THRESHOLD_COOLDOWN,
        LOW_ESS_REQUIRES_OBSERVED_RECOVERY, EXPOSURE_MISMATCH_REQUIRES_OBSERVED_CHANGE,
        REPEATED_INCONCLUSIVE_COOLDOWN, NO_OBSERVABLE_OPPORTUNITY, OPPORTUNITY_NOT_APPLICABLE }
    public enum OptimizationGain { SUPPORTED, UNKNOWN, NON_POSITIVE }
    public enum InformationGain { RESOLVABLE, NONE, UNKNOWN }
    public enum Risk { LOW, BLOCKED, UNKNOWN }
    public enum ExperimentCost { MODERATE, HIGH, UNKNOWN }
    public enum EvidenceGap { FIRST_TRIAL, REPEATABILITY, SAMPLING, EXPOSURE, NEW_CONTEXT, CAUSAL_REVALIDATION, NONE }

    /**
     * All five dimensions are mandatory; there is no default, so callers must choose UNKNOWN or
     * NONE explicitly.
     */
    public record Value(OptimizationGain optimizationGain, InformationGain informationGain, Risk risk,
                        ExperimentCost experimentCost, EvidenceGap evidenceGap) {
        public Value {
            if (optimizationGain == null || informationGain == null || risk == null
                    || experimentCost == null || evidenceGap == null) {
                throw new IllegalArgumentException("selection value dimensions are required");
            }
        }
    }

    public record CandidateAssessment(CandidateId candidateId, CandidateDisposition disposition,
            Set<CandidateReason> reasons, Value value, String opportunityIdentity, String contextKey,
            String effectiveLifecycleDisposition, String applicability, String bindingStatus) {
        public CandidateAssessment {
            if (candidateId == null || disposition == null || value == null) {
                throw new IllegalArgumentException("candidate assessment fields are required");
            }
            // Copying into an EnumSet removes duplicates and orders reasons by declaration. A null
            // element makes addAll throw NullPointerException.
            EnumSet<CandidateReason> copy = EnumSet.noneOf(CandidateReason.class);
            if (reasons != null) {
                copy.addAll(reasons);
            }
            reasons = copy.isEmpty() ? Set.of() : Collections.unmodifiableSet(copy);
            // The check runs after the copy, so a null set and an empty set are rejected alike. At
            // least one reason is always present.
            if (reasons.isEmpty()) {
                throw new IllegalArgumentException("candidate reasons required");
            }
            // Opportunity identity and context key default to empty strings, while the three
            // status-like strings below default to "UNKNOWN".
            opportunityIdentity = opportunityIdentity == null ? "" : opportunityIdentity;
            contextKey = contextKey == null ? "" : contextKey;
            effectiveLifecycleDisposition = effectiveLifecycleDisposition == null
                    ? "UNKNOWN" : effectiveLifecycleDisposition;
            applicability = applicability == null ? "UNKNOWN" : applicability;
            bindingStatus = bindingStatus == null ? "UNKNOWN" : bindingStatus;
        }

        /**
         * False for every disposition, PROPOSABLE included, so an assessment never grants a run.
         */
        public boolean allowedToRun() {
            return false;
        }
    }

    public ExperimentSelection {
        if (status == null || reason == null) {
            throw new IllegalArgumentException("status/reason required");
        }
        // Zero is an accepted generation; only negative values are rejected.
        if (coherentGeneration < 0L) {
            throw new IllegalArgumentException("negative generation");
        }
        coherentSourceIdentity = ContractValues.requireText(coherentSourceIdentity, "coherentSourceIdentity");
        currentContextIdentity = ContractValues.requireText(currentContextIdentity, "currentContextIdentity");
        signalsIdentity = ContractValues.requireText(signalsIdentity, "signalsIdentity");
        // A null list becomes empty. List.copyOf throws NullPointerException on null elements, and
        // later changes to the caller's list are not seen.
        assessments = List.copyOf(assessments == null ? List.of() : assessments);
        canonicalIdentity = ContractValues.requireText(canonicalIdentity, "canonicalIdentity");
        detail = detail == null ? "" : detail;
        // Both directions are enforced: NO_ACTION with a candidate id throws, and
        // PROPOSE_EXPERIMENT without one also throws.
        if ((status == Status.PROPOSE_EXPERIMENT) != (proposedCandidateId != null)) {
            throw new IllegalArgumentException("only PROPOSE_EXPERIMENT carries a candidate");
        }
    }

    /** A selection is a proposal, never a launch decision. */
    public boolean allowedToRun() {
        return false;
    }
}
