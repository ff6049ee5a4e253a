/*
 * Drives the single physical apply of a generated candidate through the coordinator's autonomous
 * runtime ticks. apply first turns an admission handoff into a PhysicalApplyAdmissionView, and
 * applyMinimal takes a view directly. Both feed commit, which checks that start, ready, admission,
 * registration and coordinator agree and reads the coordinator's physical-application counter. It
 * then requires a neutral pilot baseline and a passing final recapture, and alternates
 * advanceEvidence with tickRuntimeAutonomous until the counter leaves zero, the experiment stops
 * or maxTicks runs out. The public methods are synchronized on the bridge, so two calls on one
 * instance cannot interleave the counter check and the tick loop.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

public final class GeneratedPrePhysicalApplyBridge {
    public enum Status {
        APPLIED,
        ALREADY_APPLIED,
        BLOCKED,
        FAILED_SAFE
    }

    public enum MinimalStatus {
        APPLY_COMMITTED,
        ALREADY_APPLIED,
        STALE_OR_BLOCKED,
        BLOCKED
    }

    /**
     * physicalApplications is the coordinator counter read when the result is built, or 0 without
     * a coordinator; trusted, permanentApply and causalResultFinalized are false in every result
     * built here.
     */
    public record Result(
            Status status,
            FriendlyByteBufPilotIntervention.PhysicalState baseline,
            boolean applied,
            boolean trusted,
            boolean permanentApply,
            boolean causalResultFinalized,
            long physicalApplications,
            String detail) {}

    /**
     * As built by applyMinimal, all seven booleans are false and detail repeats the delegate's
     * detail.
     */
    public record MinimalResult(
            MinimalStatus status,
            Result delegate,
            boolean admissionReconstructed,
            boolean startAttempted,
            boolean reserveOrRenew,
            boolean armRepeated,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean evidenceWrite,
            String detail) {}

    public synchronized Result apply(
            GeneratedReadyToApplyStartAuthorityHandoff.Result start,
            GeneratedArmedApplyPreflightBridge.Result ready,
            GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission,
            GeneratedCandidateRegistration registration,
            ExperimentCoordinator coordinator,
            FriendlyByteBufPilotIntervention pilot,
            BooleanSupplier finalRecapture,
            Runnable advanceEvidence,
            int maxTicks) {
        // A null view is not rejected here; commit sees it through exact and returns BLOCKED.
        PhysicalApplyAdmissionView view = admissionView(admission);
        return commit(
                start,
                ready,
                view,
                registration,
                coordinator,
                pilot,
                finalRecapture,
                advanceEvidence,
                maxTicks);
    }

    /**
     * Returns null when the handoff or its side is null, or when reading its components or
     * building the view throws a RuntimeException.
     */
    private static PhysicalApplyAdmissionView admissionView(
            GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission) {
        try {
            return admission == null || admission.side() == null
                    ? null
                    : new PhysicalApplyAdmissionView(
                            admission.candidateId(),
                            admission.context(),
                            admission.side(),
                            admission.sourceIdentity());
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    public synchronized MinimalResult applyMinimal(
            GeneratedReadyToApplyStartAuthorityHandoff.Result start,
            GeneratedArmedApplyPreflightBridge.Result ready,
            PhysicalApplyAdmissionView view,
            GeneratedCandidateRegistration registration,
            ExperimentCoordinator coordinator,
            FriendlyByteBufPilotIntervention pilot,
            BooleanSupplier finalRecapture,
            Runnable advanceEvidence,
            int maxTicks) {
        Result delegate = commit(
                start,
                ready,
                view,
                registration,
                coordinator,
                pilot,
                finalRecapture,
                advanceEvidence,
                maxTicks);
        // Failures are renamed: FAILED_SAFE becomes BLOCKED and BLOCKED becomes STALE_OR_BLOCKED.
        MinimalStatus status =
                switch (delegate.status()) {
                    case APPLIED -> MinimalStatus.APPLY_COMMITTED;
                    case ALREADY_APPLIED -> MinimalStatus.ALREADY_APPLIED;
                    case FAILED_SAFE -> MinimalStatus.BLOCKED;
                    case BLOCKED -> MinimalStatus.STALE_OR_BLOCKED;
                };
        return new MinimalResult(
                status,
                delegate,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                delegate.detail());
    }

    private Result commit(
            GeneratedReadyToApplyStartAuthorityHandoff.Result start,
            GeneratedArmedApplyPreflightBridge.Result ready,
            PhysicalApplyAdmissionView view,
            GeneratedCandidateRegistration registration,
            ExperimentCoordinator coordinator,
            FriendlyByteBufPilotIntervention pilot,
            BooleanSupplier finalRecapture,
            Runnable advanceEvidence,
            int maxTicks) {
        // Every precondition, including a null pilot or maxTicks below 1, yields the same "stale
        // PRE identity" detail.
        if (!exact(start, ready, view, registration, coordinator)
                || pilot == null
                || finalRecapture == null
                || advanceEvidence == null
                || maxTicks < 1) return out(Status.BLOCKED, null, false, coordinator, "stale PRE identity");
        // The counter is read before any snapshot or recapture. A value of 1 means an earlier
        // apply, so the call returns at once with applied true and the pilot's current state, with
        // no recapture and no ticks.
        long before = coordinator.runtimeSnapshot().physicalApplications();
        if (before == 1) return out(Status.ALREADY_APPLIED, pilot.snapshot(), true, coordinator, "already applied");
        // Any other nonzero count, for example 2 or a negative value, is refused.
        if (before != 0) return out(Status.BLOCKED, null, false, coordinator, "invalid apply count");
        // The baseline is taken before the recapture and is reported in every later result of this
        // call.
        FriendlyByteBufPilotIntervention.PhysicalState baseline = pilot.snapshot();
        // The recapture runs only when the baseline is neutral, because the check short-circuits.
        if (!baseline.neutral() || !finalRecapture.getAsBoolean())
            return out(Status.BLOCKED, baseline, false, coordinator, "final recapture/readiness failed");
        try {
            // The loop stops at whichever comes first: maxTicks iterations, the experiment
            // becoming inactive, or the counter leaving 0. With maxTicks 3 and the counter
            // reaching 1 on the second tick, the body runs twice.
            for (int i = 0;
                    i < maxTicks
                            && coordinator.autonomousExperimentActive()
                            && coordinator.runtimeSnapshot().physicalApplications() == 0;
                    i++) {
                // Evidence is advanced before each tick, not after it.
                advanceEvidence.run();
                coordinator.tickRuntimeAutonomous();
            }
            // Only a count of exactly 1 counts as APPLIED; 0 after the bound, or a jump to 2, is
            // reported BLOCKED.
            long applied = coordinator.runtimeSnapshot().physicalApplications();
            return applied == 1
                    ? out(Status.APPLIED, baseline, true, coordinator, "one CLOSED physical APPLY")
                    : out(Status.BLOCKED, baseline, false, coordinator, "APPLY not reached within bound");
        } catch (Throwable failure) {
            return out(Status.FAILED_SAFE, baseline, false, coordinator, failure.getClass().getSimpleName());
        }
    }

    /**
     * Requires start to be START_AUTHORIZED with a start intent and no physical apply, ready to be
     * READY_TO_APPLY, the registration to be schema 2, and the coordinator to be active. The
     * candidate id must agree across start, ready, registration and admission. The admission's
     * context, side name and adapter source must match the registration, and start and ready must
     * share an experiment id.
     */
    private static boolean exact(
            GeneratedReadyToApplyStartAuthorityHandoff.Result start,
            GeneratedArmedApplyPreflightBridge.Result ready,
            PhysicalApplyAdmissionView admission,
            GeneratedCandidateRegistration registration,
            ExperimentCoordinator coordinator) {
        return start != null
                && start.status()
                        == GeneratedReadyToApplyStartAuthorityHandoff.Status.START_AUTHORIZED
                && start.startIntent()
                && !start.physicalApply()
                && ready != null
                && ready.status() == GeneratedArmedApplyPreflightBridge.Status.READY_TO_APPLY
                && admission != null
                && registration != null
                && registration.schemaVersion() == 2
                && coordinator != null
                && coordinator.autonomousExperimentActive()
                && start.candidateId().equals(ready.candidateId())
                && start.candidateId().equals(registration.candidate().candidateId().value())
                && admission.candidateId().equals(start.candidateId())
                && admission.context().equals(registration.canonicalRuntimeContext())
                && admission.side().name().equals(registration.runtimeSide())
                && admission.adapterSourceIdentity()
                        .equals(registration.adapterSourceIdentity())
                && start.experimentId().equals(ready.experimentId());
    }

    /**
     * The counter is read again when the result is built, so it shows the state after the tick
     * loop.
     */
    private static Result out(
            Status status,
            FriendlyByteBufPilotIntervention.PhysicalState baseline,
            boolean applied,
            ExperimentCoordinator coordinator,
            String detail) {
        return new Result(
                status,
                baseline,
                applied,
                false,
                false,
                false,
                coordinator == null ? 0 : coordinator.runtimeSnapshot().physicalApplications(),
                detail);
    }
}
