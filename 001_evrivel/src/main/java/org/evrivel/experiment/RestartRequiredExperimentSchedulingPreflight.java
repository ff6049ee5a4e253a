/*
 * Wraps the scheduling policy and keeps its most recent result. The field is volatile so that
 * snapshot on another thread sees the latest value, which is null before the first evaluate.
 */
package org.evrivel.experiment;

/** Evaluates scheduling facts and keeps the latest result for snapshots. */
public final class RestartRequiredExperimentSchedulingPreflight {
    private final RestartRequiredExperimentSchedulingPolicy policy =
            new RestartRequiredExperimentSchedulingPolicy();
    private volatile RestartRequiredExperimentSchedulingPolicy.Result last;

    public RestartRequiredExperimentSchedulingPolicy.Result evaluate(
            RestartRequiredExperimentSchedulingFacts facts) {
        return last = policy.evaluate(facts);
    }

    public RestartRequiredExperimentSchedulingPolicy.Result snapshot() {
        return last;
    }
}
