/*
 * Turns a `READY_TO_APPLY` preflight result into a started autonomous experiment while forbidding
 * physical apply. `start` validates the inputs and the arm provenance, then builds execution
 * inputs that pass the coordinator's start and cancel methods as callbacks. It counts the
 * coordinator's physical applications before and after the execution boundary's evaluation. A
 * changed count throws. Otherwise a `STARTED` evaluation becomes `START_AUTHORIZED` and any other
 * outcome is classified from the coordinator snapshot.
 */
package org.evrivel.experiment;

import java.nio.file.Path;

public final class GeneratedReadyToApplyStartAuthorityHandoff {

    public enum Status { START_AUTHORIZED, BLOCKED, DUPLICATE_SUPPRESSED }

    public record Result(
            Status status,
            String candidateId,
            String experimentId,
            boolean startIntent,
            boolean physicalApply,
            boolean evidenceWrite,
            boolean trustWrite,
            boolean promotion,
            String detail
    ) {}

    /**
     * Synchronized so that concurrent start attempts on one handoff instance run one at a time,
     * and the before/after application counts are not interleaved.
     */
    public synchronized Result start(
            GeneratedArmedApplyPreflightBridge.Result ready,
            GeneratedPendingReservationArmBridge armBridge,
            GeneratedPendingReservationArmBridge.Result armed,
            ExperimentCoordinator coordinator,
            GeneratedCandidateExperimentalExecutionBoundary.PreflightInputs preflight,
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journal
    ) {
        // Any null input, a status other than `READY_TO_APPLY`, or an unarmed reservation blocks
        // with empty candidate and experiment ids.
        if (ready == null || ready.status() != GeneratedArmedApplyPreflightBridge.Status.READY_TO_APPLY
                || armBridge == null || armed == null || !armed.armed() || coordinator == null
                || preflight == null || sources == null || config == null || journal == null) {
            return out(Status.BLOCKED, "", "", false, "invalid READY_TO_APPLY");
        }
        GeneratedCandidateArmBoundary.ReservationProvenance provenance = armBridge.provenance();
        // The armed provenance must name the same candidate as the ready result, and the
        // experiment id must start with "generated-experiment-". For example,
        // "generated-experiment-7" passes and "experiment-7" is blocked.
        if (provenance == null || !ready.candidateId().equals(provenance.candidateId())
                || !ready.experimentId().startsWith("generated-experiment-")) {
            return out(Status.BLOCKED, "", "", false, "ARM identity drift");
        }
        // This count is taken before any execution work so that the check after evaluation can
        // detect a physical apply done during it.
        long before = coordinator.runtimeSnapshot().physicalApplications();
        var execution = new GeneratedCandidateExperimentalExecutionBoundary();
        // The boundary is given the arm provenance before it evaluates the inputs.
        execution.observeArmed(provenance);
        // The coordinator's start and cancel admission methods are passed as callbacks, so the
        // boundary decides whether to call them.
        var inputs = new GeneratedCandidateExperimentalExecutionBoundary.Inputs(
                preflight.current(),
                preflight.recapture(),
                preflight.runtimeBindingIdentity(),
                preflight.seedRevalidator(),
                preflight.contextFactory(),
                sources,
                config,
                journal,
                coordinator::startAutonomousExperiment,
                coordinator::cancelAutonomousAdmission
        );
        var started = execution.evaluate(inputs);
        long after = coordinator.runtimeSnapshot().physicalApplications();
        // A change in the physical application count is treated as an invariant violation and
        // thrown, not returned as a status.
        if (after != before) throw new IllegalStateException("start authority performed physical APPLY");
        if (started.status() == GeneratedCandidateExperimentalExecutionBoundary.Status.STARTED) {
            return out(Status.START_AUTHORIZED, started.candidateId(), started.experimentId(), true, started.detail());
        }
        // A non-STARTED outcome counts as DUPLICATE_SUPPRESSED when the coordinator has already
        // started this same experiment, otherwise BLOCKED.
        Status status = coordinator.runtimeSnapshot().experimentsStarted() > 0L
                && ready.experimentId().equals(coordinator.runtimeSnapshot().experimentId())
                ? Status.DUPLICATE_SUPPRESSED : Status.BLOCKED;
        return out(status, started.candidateId(), started.experimentId(), false, started.detail());
    }

    /**
     * Every result reports no physical apply, evidence write, trust write or promotion; only
     * `startIntent` varies.
     */
    private static Result out(Status s, String c, String e, boolean start, String d) {
        return new Result(s, c, e, start, false, false, false, false, d);
    }
}
