/*
 * Closes a rolled-back generated experiment by driving the coordinator's recovery phase until it
 * records a causal verdict. The two `finish` entry points validate different authority inputs: one
 * takes freshness and recovery-sufficiency checks, the other a canonical READY readiness result
 * plus a post-apply handoff. Both normalize admission data into `AdmissionFacts` and delegate to
 * `finishCore`. `finishCore` reports `ALREADY_FINALIZED` if a verdict already exists and the
 * identities still agree. Otherwise it requires the exact recovery identity and state, then
 * alternates `advance` and coordinator ticks until a verdict appears, the pilot drifts from the
 * applied baseline, or the tick budget runs out.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

public final class GeneratedRecoveryCausalFinalizationBridge {

    public enum Status { CAUSAL_FINALIZED, ALREADY_FINALIZED, BLOCKED }

    public record Result(
            Status status,
            String candidateId,
            String experimentId,
            String verdict,
            boolean baselineRestored,
            boolean causalResultFinalized,
            boolean trusted,
            boolean promotion,
            boolean permanentApply,
            String detail
    ) {}

    /**
     * Null admission yields null facts, which `basic` rejects. Since `basic` confirms `fresh` is
     * non-null before the suppliers are evaluated, both suppliers are invoked only once the basic
     * shape is valid.
     */
    public synchronized Result finish(
            GeneratedRollingBackPostRollbackSettlingBridge.Result settled,
            GeneratedPrePhysicalApplyBridge.Result applied,
            GeneratedReadyToApplyStartAuthorityHandoff.Result start,
            GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission,
            GeneratedCandidateRegistration registration,
            ExperimentCoordinator coordinator,
            FriendlyByteBufPilotIntervention pilot,
            BooleanSupplier fresh,
            BooleanSupplier recoverySufficient,
            Runnable advance,
            int maxTicks
    ) {
        AdmissionFacts facts = facts(admission);
        if (!basic(settled, applied, start, facts, registration, coordinator, pilot, fresh, advance, maxTicks)
                || recoverySufficient == null || !fresh.getAsBoolean() || !recoverySufficient.getAsBoolean()
                || !applied.baseline().equals(pilot.snapshot())) {
            // Blocked results from this entry report the baseline as not restored.
            return out(Status.BLOCKED, start, coordinator, false, "stale, insufficient, or baseline drift");
        }
        return finishCore(settled, applied, start, facts, registration, coordinator, pilot, advance, maxTicks);
    }

    /**
     * Consumes the existing canonical READY result rather than re-deriving
     * rollback or recovery-window authority.
     */
    public synchronized Result finish(
            RecoveryFinalizationReadinessAuthorityContract.Result readiness,
            GeneratedRollingBackPostRollbackSettlingBridge.Result settled,
            ReservationReplayPhysicalApplyOrchestrationBridge.PostApplyHandoff handoff,
            GeneratedCandidateRegistration registration,
            ExperimentCoordinator coordinator,
            FriendlyByteBufPilotIntervention pilot,
            BooleanSupplier fresh,
            Runnable advance,
            int maxTicks
    ) {
        // The readiness result must be READY and must not report any recovery, finalization,
        // lifecycle, trust, promotion or store action already taken, and the handoff must exist.
        if (readiness == null
                || readiness.status() != RecoveryFinalizationReadinessAuthorityContract.Status.READY_FOR_RECOVERY_FINALIZATION
                || !readiness.ready() || readiness.recoverySuccessAsserted() || readiness.recoverySamplesRead()
                || readiness.recoveryAdvanced() || readiness.finalized() || readiness.lifecycleWrite()
                || readiness.trustWrite() || readiness.promotion() || readiness.storeWrite() || handoff == null) {
            // `start` comes from the handoff when one is present, so the blocked result can still
            // carry the candidate and experiment ids.
            return out(Status.BLOCKED, handoff == null ? null : handoff.start(), coordinator, false,
                    "READY recovery/finalization authority required");
        }
        var applied = handoff.applied();
        var start = handoff.start();
        var facts = facts(handoff.admissionView());
        // Beyond the basic checks, the readiness result must name the same candidate and
        // experiment as the handoff's start result.
        if (!basic(settled, applied, start, facts, registration, coordinator, pilot, fresh, advance, maxTicks)
                || !fresh.getAsBoolean() || !applied.baseline().equals(pilot.snapshot())
                || !readiness.candidateId().equals(start.candidateId())
                || !readiness.experimentId().equals(start.experimentId())) {
            return out(Status.BLOCKED, start, coordinator, false, "stale READY authority or baseline drift");
        }
        return finishCore(settled, applied, start, facts, registration, coordinator, pilot, advance, maxTicks);
    }

    private static Result finishCore(
            GeneratedRollingBackPostRollbackSettlingBridge.Result settled,
            GeneratedPrePhysicalApplyBridge.Result applied,
            GeneratedReadyToApplyStartAuthorityHandoff.Result start,
            AdmissionFacts admission,
            GeneratedCandidateRegistration registration,
            ExperimentCoordinator coordinator,
            FriendlyByteBufPilotIntervention pilot,
            Runnable advance,
            int maxTicks
    ) {

        // Exact restart after causal completion must be closed, not re-armed.
        ExperimentCoordinator.RuntimeSnapshot completed = coordinator.runtimeSnapshot();
        // When a verdict is already recorded, nothing is ticked. The call is judged only on
        // whether the completed run's identities still line up.
        if (completed.outcome().verdict() != null) {
            String id = registration.candidate().candidateId().value();
            // The settled experiment id must equal the latest completed runtime experiment's id.
            // When there is none, the comparison is against "", which blocks any non-empty settled
            // id.
            if (!id.equals(start.candidateId()) || !id.equals(admission.candidateId())
                    || !id.equals(completed.candidateId()) || !settled.experimentId().equals(start.experimentId())
                    || !settled.experimentId().equals(coordinator.latestCompletedRuntimeExperiment()
                            .map(ExperimentCoordinator.CompletedRuntimeExperiment::experimentId).orElse(""))
                    || !admission.context().equals(registration.canonicalRuntimeContext())
                    || !admission.side().name().equals(registration.runtimeSide())
                    || !admission.sourceIdentity().equals(registration.adapterSourceIdentity())) {
                return out(Status.BLOCKED, start, coordinator, true, "completed identity mismatch");
            }
            return out(Status.ALREADY_FINALIZED, start, coordinator, true, "existing causal result");
        }
        // Without a recorded verdict, the settled result must be `POST_ROLLBACK_READY` and every
        // identity must agree, see `exact`.
        if (!exact(settled, start, admission, registration, coordinator)) {
            return out(Status.BLOCKED, start, coordinator, true, "active recovery identity mismatch");
        }
        // The snapshot is read again after the identity check, so a verdict recorded in the
        // meantime is reported as `ALREADY_FINALIZED`, not ticked over.
        ExperimentCoordinator.RuntimeSnapshot snap = coordinator.runtimeSnapshot();
        if (snap.outcome().verdict() != null) return out(Status.ALREADY_FINALIZED, start, coordinator, true, "existing causal result");
        if (snap.state() != ExperimentCoordinatorState.RECOVERY) return out(Status.BLOCKED, start, coordinator, true, "recovery not open");

        // The loop stops after `maxTicks` iterations or as soon as the coordinator reports no
        // active autonomous experiment. With `maxTicks` = 3 there are at most three `advance`/tick
        // pairs.
        for (int i = 0; i < maxTicks && coordinator.autonomousExperimentActive(); i++) {
            // `advance` runs before each tick, and the pilot is compared with the baseline right
            // after the tick.
            advance.run();
            coordinator.tickRuntimeAutonomous();
            // Any difference between the pilot snapshot and the applied baseline after a tick ends
            // the call at once, reporting the baseline as not restored.
            if (!applied.baseline().equals(pilot.snapshot())) return out(Status.BLOCKED, start, coordinator, false, "baseline drift");
            snap = coordinator.runtimeSnapshot();
            if (snap.outcome().verdict() != null) return out(Status.CAUSAL_FINALIZED, start, coordinator, true, "one CLOSED causal result");
        }
        // Reached when the experiment becomes inactive or the tick budget runs out with no verdict
        // recorded.
        return out(Status.BLOCKED, start, coordinator, true, "finalization not reached");

    }

    private static boolean basic(
            GeneratedRollingBackPostRollbackSettlingBridge.Result settled,
            GeneratedPrePhysicalApplyBridge.Result applied,
            GeneratedReadyToApplyStartAuthorityHandoff.Result start,
            AdmissionFacts admission,
            GeneratedCandidateRegistration registration,
            ExperimentCoordinator coordinator,
            FriendlyByteBufPilotIntervention pilot,
            BooleanSupplier fresh,
            Runnable advance,
            int maxTicks
    ) {
        // Requires a registration with schema version 2 and a tick budget of at least one, besides
        // non-null inputs, a non-null admission side and a non-null applied baseline.
        return settled != null && start != null && admission != null && admission.side() != null && registration != null
                && registration.schemaVersion() == 2 && coordinator != null
                && applied != null && applied.baseline() != null && pilot != null && fresh != null
                && advance != null && maxTicks >= 1;
    }

    private static boolean exact(
            GeneratedRollingBackPostRollbackSettlingBridge.Result s, GeneratedReadyToApplyStartAuthorityHandoff.Result start,
            AdmissionFacts a, GeneratedCandidateRegistration g, ExperimentCoordinator c
    ) {
        // A settled result is accepted only in `POST_ROLLBACK_READY`, and its experiment must be
        // the coordinator's current one.
        if (s == null || s.status() != GeneratedRollingBackPostRollbackSettlingBridge.Status.POST_ROLLBACK_READY
                || start == null || a == null || g == null || c == null) return false;
        var x = c.runtimeSnapshot();
        String id = g.candidate().candidateId().value();
        return id.equals(s.candidateId()) && id.equals(start.candidateId()) && id.equals(a.candidateId())
                && id.equals(x.candidateId())
                && s.experimentId().equals(start.experimentId()) && s.experimentId().equals(x.experimentId())
                && a.context().equals(g.canonicalRuntimeContext())
                && a.side().name().equals(g.runtimeSide())
                && a.sourceIdentity().equals(g.adapterSourceIdentity())
                && x.physicalApplications() == 1L;
    }

    /**
     * Common view of the two admission sources, so `finishCore` checks the same fields whichever
     * entry point was used.
     */
    private record AdmissionFacts(String candidateId, String context,
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side, String sourceIdentity) {}

    private static AdmissionFacts facts(GeneratedOpportunityAdmissionReadOnlyHandoff.Result a) {
        return a == null ? null : new AdmissionFacts(a.candidateId(), a.context(), a.side(), a.sourceIdentity());
    }

    /**
     * The admission view's `adapterSourceIdentity` fills the `sourceIdentity` field here.
     */
    private static AdmissionFacts facts(PhysicalApplyAdmissionView a) {
        return a == null ? null : new AdmissionFacts(a.candidateId(), a.context(), a.side(), a.adapterSourceIdentity());
    }

    /**
     * The verdict is read from the coordinator's live snapshot, so even a `BLOCKED` result can
     * carry a verdict. `causalResultFinalized` is true exactly when that verdict is non-blank.
     * `trusted`, `promotion` and `permanentApply` are always false.
     */
    private static Result out(Status s, GeneratedReadyToApplyStartAuthorityHandoff.Result start,
            ExperimentCoordinator c, boolean restored, String d) {
        var x = c == null ? null : c.runtimeSnapshot();
        String v = x != null && x.outcome().verdict() != null ? x.outcome().verdict() : "";
        return new Result(s, start == null ? "" : start.candidateId(), start == null ? "" : start.experimentId(), v,
                restored, !v.isBlank(), false, false, false, d);
    }
}
