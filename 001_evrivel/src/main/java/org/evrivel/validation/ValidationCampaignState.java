package org.evrivel.validation;

/**
 * States of the trusted-evidence validation campaign, in the order RuntimeValidationOrchestrator
 * moves through them, followed by the five outcomes.
 */
public enum ValidationCampaignState {
    PREFLIGHT,
    WAITING_QUIESCENCE_1,
    ARMING_EXPERIMENT_1,
    WAITING_EXPERIMENT_1,
    WAITING_WORLD_SESSION_CHANGE,
    WAITING_QUIESCENCE_2,
    ARMING_EXPERIMENT_2,
    WAITING_EXPERIMENT_2,
    EVALUATING_TRUSTED,
    COMMITTING_TRUSTED,
    PASS,
    FAILED,
    BLOCKED,
    EVIDENCE_MISSING,
    CANCELLED;

    /** The five outcomes; every other state is an active campaign. */
    public boolean terminal() {
        return this == PASS || this == FAILED || this == BLOCKED || this == EVIDENCE_MISSING || this == CANCELLED;
    }

    /**
     * The states a finished call always moves past: the two single-use ARM reservations, the
     * single-use authority commit reservation and PREFLIGHT, the same set tick() fails as an
     * unresolved fence.
     */
    public boolean replayFence() {
        return this == PREFLIGHT || this == ARMING_EXPERIMENT_1 || this == ARMING_EXPERIMENT_2
            || this == COMMITTING_TRUSTED;
    }
}
