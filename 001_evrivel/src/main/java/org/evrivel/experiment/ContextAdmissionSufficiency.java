/*
 * Rates how far a candidate's current decision context supports admission. A fully described
 * context wins outright and an unavailable one is insufficient; any other availability also needs
 * both environment and target. STRUCTURALLY_VERIFIED_PARTIAL additionally requires a resolved
 * candidate, a compatible target, an available executor, a ready probe and a described
 * live-runtime capability.
 */
package org.evrivel.experiment;

public enum ContextAdmissionSufficiency {
    FULLY_DESCRIBED, STRUCTURALLY_VERIFIED_PARTIAL, INSUFFICIENT, UNKNOWN;

    static ContextAdmissionSufficiency derive(
            DecisionCandidateAssessment assessment,
            ManualAdmissionFacts facts) {
        CurrentDecisionContext context = assessment.currentContext();
        if (context.availability() == CurrentDecisionContext.Availability.DESCRIBED) {
            return FULLY_DESCRIBED;
        }
        if (context.availability() == CurrentDecisionContext.Availability.UNAVAILABLE) {
            return INSUFFICIENT;
        }
        if (context.environment() == null || context.target() == null) return INSUFFICIENT;
        // Unknown facts are checked before resolution status, so an unknown target, executor or
        // probe yields UNKNOWN even for an unresolved candidate.
        if (facts.target() == ManualAdmissionFacts.TargetFact.UNKNOWN
                || facts.executor() == ManualAdmissionFacts.ExecutorFact.UNKNOWN
                || facts.physicalProbe() == ManualAdmissionFacts.ProbeFact.UNKNOWN) {
            return UNKNOWN;
        }
        ExecutionCapability capability = assessment.resolution().capability();
        return assessment.resolution().status() == CandidateResolution.Status.RESOLVED
                && facts.target() == ManualAdmissionFacts.TargetFact.COMPATIBLE
                && facts.executor() == ManualAdmissionFacts.ExecutorFact.AVAILABLE
                && facts.physicalProbe() == ManualAdmissionFacts.ProbeFact.READY
                && capability.availability()
                == ExecutionCapability.Availability.DESCRIBED
                && capability.lifecycleType()
                == ExecutionCapability.LifecycleType.LIVE_RUNTIME
                ? STRUCTURALLY_VERIFIED_PARTIAL : INSUFFICIENT;
    }
}
