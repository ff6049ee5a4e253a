/*
 * Causes an ExperimentOutcome can record; outcomes keep them in declaration order.
 */
package org.evrivel.experiment;

public enum ExperimentReason {
    INVALID_CONTEXT,
    INSUFFICIENT_EVIDENCE,
    CONFOUNDED,
    TARGET_DISAPPEARED,
    SAMPLING_DEGRADED,
    RESTART,
    APPLY_FAILED,
    ROLLBACK_FAILED,
    SEMANTIC_FAILURE,
    SAFETY_VIOLATION,
    BASELINE_UNSTABLE,
    WORKLOAD_DRIFT
}
