/*
 * A stateless policy that maps scheduling facts to a decision, a reason and a hashed scheduling
 * identity. Checks run in a fixed order: stale classification, drift between the classified facts
 * and the current facts, unknown requirement, unsupported or blocked requirement, and finally an
 * exact boundary match. Only a match yields one of the three READY decisions.
 */
package org.evrivel.experiment;

/** Schedules restart-required candidates only when the requested boundary exactly matches the classification. */
public final class RestartRequiredExperimentSchedulingPolicy {

    public enum Decision {
        READY_FOR_LIVE_EXPERIMENT,
        READY_FOR_WORLD_RELOAD_SCHEDULE,
        READY_FOR_PROCESS_RESTART_SCHEDULE,
        DEFER,
        BLOCK,
        NO_ACTION
    }

    public enum Reason {
        EXACT_LIVE_BOUNDARY,
        EXACT_WORLD_RELOAD_BOUNDARY,
        EXACT_PROCESS_RESTART_BOUNDARY,
        UNKNOWN_REQUIREMENT,
        UNSUPPORTED_REQUIREMENT,
        STALE_CLASSIFICATION,
        FACT_DRIFT,
        BOUNDARY_MISMATCH
    }

    public record Result(
            Decision decision,
            Reason reason,
            String schedulingIdentity,
            boolean reservationAttempted,
            boolean armAttempted,
            boolean restartRequested,
            boolean worldReloadRequested,
            boolean applyAttempted,
            boolean lifecycleWriteAttempted,
            boolean executionTriggered,
            boolean permanentApplied) {}

    public Result evaluate(RestartRequiredExperimentSchedulingFacts x) {
        // Missing facts block as stale, and the identity is hashed over "missing".
        if (x == null) {
            return out(null, Decision.BLOCK, Reason.STALE_CLASSIFICATION);
        }
        var f = x.classificationFacts();
        // The classification must still be the current one before anything else is compared.
        if (!x.classification().identity().equals(x.currentClassificationIdentity())) {
            return out(x, Decision.BLOCK, Reason.STALE_CLASSIFICATION);
        }
        // Any of the six current values differing from the classification-time facts counts as
        // drift.
        if (!f.currentSpecIdentity().equals(x.currentSpecIdentity())
                || !f.currentFingerprint().equals(x.currentFingerprint())
                || f.runtimeSide() != x.currentSide()
                || !f.currentContextScope().equals(x.currentContext())
                || f.currentLifecycle() != x.currentLifecycle()
                || !f.currentBindingTarget().equals(x.currentBindingTarget())) {
            return out(x, Decision.BLOCK, Reason.FACT_DRIFT);
        }
        var d = x.classification().decision();
        if (d == RestartRequiredCandidatePolicy.Decision.UNKNOWN) {
            return out(x, Decision.DEFER, Reason.UNKNOWN_REQUIREMENT);
        }
        if (d == RestartRequiredCandidatePolicy.Decision.UNSUPPORTED_RESTART_REQUIREMENT
                || d == RestartRequiredCandidatePolicy.Decision.BLOCKED) {
            return out(x, Decision.BLOCK, Reason.UNSUPPORTED_REQUIREMENT);
        }
        // Only the three applicable decisions map to a boundary; default catches any other value
        // and leads to a mismatch.
        var expected = switch (d) {
            case LIVE_APPLICABLE -> RestartRequiredExperimentSchedulingFacts.Boundary.LIVE;
            case WORLD_RELOAD_REQUIRED -> RestartRequiredExperimentSchedulingFacts.Boundary.WORLD_RELOAD;
            case PROCESS_RESTART_REQUIRED -> RestartRequiredExperimentSchedulingFacts.Boundary.PROCESS_RESTART;
            default -> null;
        };
        // For example, WORLD_RELOAD_REQUIRED with PROCESS_RESTART requested blocks with
        // BOUNDARY_MISMATCH, because a larger boundary is not accepted as a substitute.
        if (expected == null || expected != x.requestedBoundary()) {
            return out(x, Decision.BLOCK, Reason.BOUNDARY_MISMATCH);
        }
        return switch (expected) {
            case LIVE -> out(x, Decision.READY_FOR_LIVE_EXPERIMENT, Reason.EXACT_LIVE_BOUNDARY);
            case WORLD_RELOAD -> out(x, Decision.READY_FOR_WORLD_RELOAD_SCHEDULE,
                    Reason.EXACT_WORLD_RELOAD_BOUNDARY);
            case PROCESS_RESTART -> out(x, Decision.READY_FOR_PROCESS_RESTART_SCHEDULE,
                    Reason.EXACT_PROCESS_RESTART_BOUNDARY);
        };
    }

    private static Result out(
            RestartRequiredExperimentSchedulingFacts f, Decision d, Reason r) {
        // The identity depends only on the facts identity, decision and reason, so equal facts
        // always give equal Results, which RestartRequiredExperimentBoundary.persist relies on.
        var id = "sha256:" + ContractValues.sha256("ao-restart-required-experiment-scheduling-policy-v1|"
                + (f == null ? "missing" : f.identity()) + "|" + d + "|" + r);
        // Every action flag is false, because the policy only decides and never acts.
        return new Result(d, r, id, false, false, false, false, false, false, false, false);
    }
}
