/*
 * Settles an experiment that is rolling back. It first checks that the measured rollback result,
 * the apply, start and admission handoffs, the candidate registration and the coordinator all name
 * the same candidate and experiment, with exactly one physical application. It then ticks the
 * coordinator until it enters recovery. Both public entry points reduce their admission data to a
 * private AdmissionFacts record and delegate to one static core routine. Every Result reports
 * causal finalization, trust, promotion and permanent apply as false.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

public final class GeneratedRollingBackPostRollbackSettlingBridge {
    /**
     * POST_ROLLBACK_READY means this call's ticking reached recovery, ALREADY_READY means the
     * coordinator was in RECOVERY on entry, and BLOCKED covers every other outcome.
     */
    public enum Status { POST_ROLLBACK_READY, ALREADY_READY, BLOCKED }

    public record Result(Status status, String candidateId, String experimentId, boolean baselineRestored,
            boolean recoveryOpened, boolean causalResultFinalized, boolean trusted, boolean promoted,
            boolean permanentApply, long physicalApplications, String detail) {}

    /**
     * Synchronization is on this bridge instance, so it serializes only calls that go through the
     * same instance.
     */
    public synchronized Result settle(GeneratedAppliedMeasurementInitialRollbackBridge.Result measured,
            GeneratedPrePhysicalApplyBridge.Result applied,
            GeneratedReadyToApplyStartAuthorityHandoff.Result start,
            GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission,
            GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator,
            FriendlyByteBufPilotIntervention pilot, BooleanSupplier freshIdentity,
            Runnable advanceEvidence, int maxTicks) {
        return settleCore(measured, applied, start, facts(admission), registration, coordinator, pilot,
                freshIdentity, advanceEvidence, maxTicks);
    }

    public synchronized Result settle(GeneratedAppliedMeasurementInitialRollbackBridge.Result measured,
            ReservationReplayPhysicalApplyOrchestrationBridge.PostApplyHandoff handoff,
            GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator,
            FriendlyByteBufPilotIntervention pilot, BooleanSupplier freshIdentity,
            Runnable advanceEvidence, int maxTicks) {
        // A null handoff turns into null applied, start and admission values, so settleCore
        // returns BLOCKED instead of throwing.
        return settleCore(measured, handoff == null ? null : handoff.applied(), handoff == null ? null : handoff.start(),
                handoff == null ? null : facts(handoff.admissionView()), registration, coordinator, pilot,
                freshIdentity, advanceEvidence, maxTicks);
    }

    private static Result settleCore(GeneratedAppliedMeasurementInitialRollbackBridge.Result measured,
            GeneratedPrePhysicalApplyBridge.Result applied,
            GeneratedReadyToApplyStartAuthorityHandoff.Result start, AdmissionFacts admission,
            GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator,
            FriendlyByteBufPilotIntervention pilot, BooleanSupplier freshIdentity,
            Runnable advanceEvidence, int maxTicks) {
        // Short-circuiting means freshIdentity is asked at most once, and only after the identity
        // and argument checks pass; a maxTicks of zero or less blocks before any tick.
        if (!exact(measured, start, admission, registration, coordinator) || applied == null || applied.baseline() == null
                || pilot == null || freshIdentity == null || advanceEvidence == null || maxTicks < 1
                || !freshIdentity.getAsBoolean() || measured == null || !measured.baselineRestored() || measured.measurement() == null) {
            return out(Status.BLOCKED,start,coordinator,false,"stale rollback identity");
        }
        // Drift is checked before the coordinator state, so a coordinator already in recovery is
        // still reported BLOCKED when the live snapshot no longer matches the baseline.
        if (!measuredBaseline(measured, applied, pilot)) return out(Status.BLOCKED,start,coordinator,false,"physical baseline drift");
        // Returns without running advanceEvidence or ticking, so repeating the call after success
        // has no side effects.
        if (coordinator.state() == ExperimentCoordinatorState.RECOVERY)
            return out(Status.ALREADY_READY,start,coordinator,true,"post-rollback recovery already open");
        if (coordinator.state() != ExperimentCoordinatorState.ROLLING_BACK)
            return out(Status.BLOCKED,start,coordinator,true,"not rolling back");
        // Tick the coordinator until it reaches recovery, bailing out if the physical baseline drifts.
        for (int i=0;i<maxTicks && coordinator.autonomousExperimentActive();i++) { advanceEvidence.run(); coordinator.tickRuntimeAutonomous();
            if (!measuredBaseline(measured, applied, pilot)) return out(Status.BLOCKED,start,coordinator,false,"baseline changed during settling");
            if (coordinator.state()==ExperimentCoordinatorState.RECOVERY) return out(Status.POST_ROLLBACK_READY,start,coordinator,true,"existing settling complete; recovery open without samples"); }
        // Reached when ticks run out, or when the experiment stops being active before recovery;
        // restored is still reported true.
        return out(Status.BLOCKED,start,coordinator,true,"post-rollback readiness not reached within bound");
    }

    /**
     * Re-checks the measured restored flag and requires the applied baseline to equal the pilot's
     * current snapshot under equals.
     */
    private static boolean measuredBaseline(GeneratedAppliedMeasurementInitialRollbackBridge.Result m, GeneratedPrePhysicalApplyBridge.Result a, FriendlyByteBufPilotIntervention p) { return m.baselineRestored() && a.baseline().equals(p.snapshot()); }
    // All handoffs must refer to the same candidate, experiment and runtime context, with exactly one physical application.
    private static boolean exact(GeneratedAppliedMeasurementInitialRollbackBridge.Result m, GeneratedReadyToApplyStartAuthorityHandoff.Result start, AdmissionFacts admission, GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator) {
        // Only MEASUREMENT_READY or ALREADY_READY measurements and schema version 2 registrations
        // qualify; the null side check guards the name() call below.
        if (m == null || (m.status()!=GeneratedAppliedMeasurementInitialRollbackBridge.Status.MEASUREMENT_READY && m.status()!=GeneratedAppliedMeasurementInitialRollbackBridge.Status.ALREADY_READY) || start == null || admission == null || registration == null || registration.schemaVersion() != 2 || coordinator == null || admission.side() == null) return false;
        ExperimentCoordinator.RuntimeSnapshot runtime = coordinator.runtimeSnapshot();
        String candidateId = registration.candidate().candidateId().value();
        // The admission side enum is compared by name() with the registration's runtimeSide
        // string, and a non-null outcome verdict means the experiment already has a result and is
        // rejected.
        return candidateId.equals(m.candidateId()) && candidateId.equals(start.candidateId()) && candidateId.equals(admission.candidateId()) && candidateId.equals(runtime.candidateId()) &&
        m.experimentId().equals(start.experimentId()) && m.experimentId().equals(runtime.experimentId()) && m.context().equals(registration.canonicalRuntimeContext()) && m.side().equals(registration.runtimeSide()) && admission.context().equals(registration.canonicalRuntimeContext()) && admission.side().name().equals(registration.runtimeSide()) && admission.sourceIdentity().equals(registration.adapterSourceIdentity()) && runtime.physicalApplications()==1L && runtime.outcome().verdict() == null;
    }
    /**
     * recoveryOpened comes from a fresh snapshot taken at return time, so it reflects the
     * coordinator after any ticks.
     */
    private static Result out(Status s, GeneratedReadyToApplyStartAuthorityHandoff.Result start, ExperimentCoordinator c, boolean restored, String detail) {
        ExperimentCoordinator.RuntimeSnapshot runtime = c == null ? null : c.runtimeSnapshot();
        // A missing start handoff yields empty identifiers, and a missing coordinator reports zero
        // physical applications.
        return new Result(s, start == null ? "" : start.candidateId(), start == null ? "" : start.experimentId(), restored,
                runtime != null && runtime.state() == ExperimentCoordinatorState.RECOVERY, false, false, false, false,
                runtime == null ? 0L : runtime.physicalApplications(), detail);
    }

    /**
     * Holds only the admission fields that exact() compares, so both handoff shapes are checked
     * the same way.
     */
    private record AdmissionFacts(String candidateId, String context, CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side, String sourceIdentity) {}
    private static AdmissionFacts facts(GeneratedOpportunityAdmissionReadOnlyHandoff.Result handoff) { return handoff == null ? null : new AdmissionFacts(handoff.candidateId(), handoff.context(), handoff.side(), handoff.sourceIdentity()); }
    /**
     * The view's adapterSourceIdentity fills the sourceIdentity slot that the other handoff
     * supplies directly.
     */
    private static AdmissionFacts facts(PhysicalApplyAdmissionView view) { return view == null ? null : new AdmissionFacts(view.candidateId(), view.context(), view.side(), view.adapterSourceIdentity()); }
}
