package org.evrivel.experiment;

/** Creates the pilot context from live runtime facts. */
public final class RuntimeFbbPilotContextFactory {
    /**
     * Static helpers only. Pass the same facts to both methods so that the context and the
     * fingerprint describe one runtime.
     */
    private RuntimeFbbPilotContextFactory() {}

    /** Builds the canonical experiment context from runtime facts. */
    public static ExperimentContext create(
            String experimentId,
            FbbCanonicalRuntimeContext.RuntimeFacts facts
    ) {
        return FbbCanonicalRuntimeContext.experiment(experimentId, facts);
    }

    /** Builds the environment fingerprint for the same runtime facts. */
    public static EnvironmentFingerprint environmentFingerprint(
            FbbCanonicalRuntimeContext.RuntimeFacts facts
    ) {
        return FbbCanonicalRuntimeContext.environment(facts);
    }
}
