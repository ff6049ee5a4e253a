package org.evrivel.experiment;

/** Decides whether an experiment outcome is eligible for learning. */
public final class CausalLearningGate {
    private CausalLearningGate() {}

    /**
     * Eligible only for an ACCEPT or REJECT verdict with valid comparability, sufficient evidence
     * and no learning-invalidating reason.
     */
    public static LearningEligibility evaluate(final ExperimentOutcome outcome) {
        // A null outcome is an error rather than NOT_ELIGIBLE.
        if (outcome == null) {
            throw new IllegalArgumentException("outcome is required");
        }
        final var terminalLearnableVerdict = outcome.verdict() == ExperimentVerdict.ACCEPT
                || outcome.verdict() == ExperimentVerdict.REJECT;
        final var causallyUsable = outcome.comparabilityVerdict() == ComparabilityVerdict.VALID
                && outcome.evidenceQuality() == EvidenceQuality.SUFFICIENT
                && !ExperimentVerdictResolver.hasLearningInvalidatingReason(outcome.reasons());
        // All four conditions are required. A verdict other than ACCEPT or REJECT is never
        // eligible, however good the evidence.
        return terminalLearnableVerdict && causallyUsable
                ? LearningEligibility.ELIGIBLE
                : LearningEligibility.NOT_ELIGIBLE;
    }

    public static boolean isEligible(final ExperimentOutcome outcome) {
        return evaluate(outcome) == LearningEligibility.ELIGIBLE;
    }
}
