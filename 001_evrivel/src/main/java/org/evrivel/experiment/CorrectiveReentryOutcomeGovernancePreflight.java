/*
 * Runs the re-entry outcome governance policy and keeps its most recent result in a volatile
 * field, which snapshot returns, or null before any evaluation.
 */
package org.evrivel.experiment;

public final class CorrectiveReentryOutcomeGovernancePreflight {
    private final CorrectiveReentryOutcomeGovernancePolicy policy = new CorrectiveReentryOutcomeGovernancePolicy();
    private volatile CorrectiveReentryOutcomeGovernancePolicy.Result last;
    public CorrectiveReentryOutcomeGovernancePolicy.Result evaluate(CorrectiveReentryOutcomeGovernanceFacts facts) { return last = policy.evaluate(facts); }
    public CorrectiveReentryOutcomeGovernancePolicy.Result snapshot() { return last; }
}
