/*
 * Checks that an applied candidate's identities all agree, then ticks the experiment coordinator
 * until it reaches ROLLING_BACK, and finally confirms that the pilot's physical state equals the
 * applied baseline and that the measured window evidence meets the minimums. Both public entry
 * points reduce their admission input to AdmissionFacts and share measureCore, and both are
 * synchronized on the bridge instance. Before each coordinator tick, the caller's advanceEvidence
 * runnable runs. Every Result built here has causalResultFinalized, trusted, promoted and
 * permanentApply set to false.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/**
 * Drives an already-applied candidate to its CLOSED measurement barrier, detected as the
 * coordinator reaching ROLLING_BACK, and checks that the pilot's physical state was restored
 * to the applied baseline. The caller supplies the evidence advance and owns the coordinator;
 * this bridge only ticks it within the given bound and reports the measured window evidence.
 */
public final class GeneratedAppliedMeasurementInitialRollbackBridge {
  /**
   * MEASUREMENT_READY means ROLLING_BACK was reached during this call's ticks. ALREADY_READY means
   * it was reached before any tick. BLOCKED covers identity mismatch, an exhausted bound, or a
   * missing baseline or evidence. INSUFFICIENT means evidence is present but below a minimum.
   */
  public enum Status { MEASUREMENT_READY, ALREADY_READY, BLOCKED, INSUFFICIENT }

  /**
   * measurement is the coordinator's current experiment evidence when the result is built, and may
   * be null on blocked paths.
   */
  public record Result(Status status, String candidateId, String experimentId,
      String context, String side, ExperimentCoordinator.WindowEvidence measurement,
      boolean baselineRestored, boolean causalResultFinalized, boolean trusted,
      boolean promoted, boolean permanentApply, String detail) {}

  /**
   * A null admission becomes null facts, so measureCore blocks it in exact.
   */
  public synchronized Result measure(GeneratedPrePhysicalApplyBridge.Result applied,
      GeneratedReadyToApplyStartAuthorityHandoff.Result start,
      GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission,
      GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator,
      FriendlyByteBufPilotIntervention pilot, BooleanSupplier freshIdentity,
      Runnable advanceEvidence, int maxTicks, int minimumSamples,
      int minimumTickPairs, long minimumExposure) {
    return measureCore(applied, start, facts(admission), registration, coordinator, pilot,
        freshIdentity, advanceEvidence, maxTicks, minimumSamples, minimumTickPairs,
        minimumExposure);
  }

  /**
   * A null handoff makes applied, start and admission all null, which exact rejects before
   * anything is ticked.
   */
  public synchronized Result measure(
      ReservationReplayPhysicalApplyOrchestrationBridge.PostApplyHandoff handoff,
      GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator,
      FriendlyByteBufPilotIntervention pilot, BooleanSupplier freshIdentity,
      Runnable advanceEvidence, int maxTicks, int minimumSamples,
      int minimumTickPairs, long minimumExposure) {
    return measureCore(handoff == null ? null : handoff.applied(),
        handoff == null ? null : handoff.start(),
        handoff == null ? null : facts(handoff.admissionView()), registration, coordinator,
        pilot, freshIdentity, advanceEvidence, maxTicks, minimumSamples,
        minimumTickPairs, minimumExposure);
  }

  private static Result measureCore(GeneratedPrePhysicalApplyBridge.Result applied,
      GeneratedReadyToApplyStartAuthorityHandoff.Result start,
      AdmissionFacts admission,
      GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator,
      FriendlyByteBufPilotIntervention pilot, BooleanSupplier freshIdentity,
      Runnable advanceEvidence, int maxTicks, int minimumSamples,
      int minimumTickPairs, long minimumExposure) {
    // Every precondition is checked before any evidence advance. Each threshold must be at least
    // 1. freshIdentity is evaluated last, and only when everything else passes.
    if (!exact(applied, start, admission, registration, coordinator) || pilot == null
        || freshIdentity == null || advanceEvidence == null || maxTicks < 1
        || minimumSamples < 1 || minimumTickPairs < 1 || minimumExposure < 1
        || !freshIdentity.getAsBoolean()) {
      return out(Status.BLOCKED, start, admission, coordinator, false,
          "stale or mismatched applied identity");
    }
    // applied is non-null here because exact returned true.
    FriendlyByteBufPilotIntervention.PhysicalState baseline = applied.baseline();
    ExperimentCoordinator.RuntimeSnapshot snapshot = coordinator.runtimeSnapshot();
    // If the coordinator is already rolling back, no tick runs and the result is ALREADY_READY.
    if (snapshot.state() == ExperimentCoordinatorState.ROLLING_BACK) {
      return ready(snapshot, baseline, pilot, start, admission, coordinator,
          minimumSamples, minimumTickPairs, minimumExposure, Status.ALREADY_READY);
    }
    // The loop also stops once the coordinator reports no active autonomous experiment. For
    // example, with maxTicks 3 at most three advance-then-tick pairs run.
    for (int tick = 0; tick < maxTicks && coordinator.autonomousExperimentActive(); tick++) {
      // Evidence is advanced before the tick so that the tick can see it.
      advanceEvidence.run();
      coordinator.tickRuntimeAutonomous();
      snapshot = coordinator.runtimeSnapshot();
      if (snapshot.state() == ExperimentCoordinatorState.ROLLING_BACK) {
        return ready(snapshot, baseline, pilot, start, admission, coordinator, minimumSamples,
            minimumTickPairs, minimumExposure, Status.MEASUREMENT_READY);
      }
    }
    // This is reached when the bound runs out, or when the experiment goes inactive without
    // entering ROLLING_BACK.
    return out(Status.BLOCKED, start, admission, coordinator, false,
        "closed measurement not reached within bound");
  }

  private static Result ready(ExperimentCoordinator.RuntimeSnapshot snapshot,
      FriendlyByteBufPilotIntervention.PhysicalState baseline,
      FriendlyByteBufPilotIntervention pilot,
      GeneratedReadyToApplyStartAuthorityHandoff.Result start,
      AdmissionFacts admission,
      ExperimentCoordinator coordinator, int minimumSamples, int minimumTickPairs,
      long minimumExposure, Status readyStatus) {
    // A null baseline counts as not restored. Otherwise the applied baseline must equal the
    // pilot's current snapshot.
    boolean restored = baseline != null && baseline.equals(pilot.snapshot());
    ExperimentCoordinator.WindowEvidence evidence = snapshot.experiment();
    // Restoration is checked before the thresholds, and the result reports the restored flag as
    // computed.
    if (!restored || evidence == null || evidence.samples() == null
        || evidence.tickPairs() == null || evidence.exposure() == null) {
      return out(Status.BLOCKED, start, admission, coordinator, restored,
          "rollback or measurement provenance unavailable");
    }
    // The boxed counts are non-null by this point. For example, minimumSamples 10 with samples 8
    // yields INSUFFICIENT even when tickPairs and exposure suffice.
    if (evidence.samples() < minimumSamples
        || evidence.tickPairs() < minimumTickPairs
        || evidence.exposure() < minimumExposure) {
      return out(Status.INSUFFICIENT, start, admission, coordinator, true,
          "measurement evidence insufficient samples=" + evidence.samples()
              + " tickPairs=" + evidence.tickPairs() + " exposure=" + evidence.exposure());
    }
    // readyStatus carries through the distinction between ALREADY_READY and MEASUREMENT_READY
    // chosen by the caller.
    return out(readyStatus, start, admission, coordinator, true,
        "CLOSED measurement and initial rollback complete");
  }

  private static boolean exact(GeneratedPrePhysicalApplyBridge.Result applied,
      GeneratedReadyToApplyStartAuthorityHandoff.Result start,
      AdmissionFacts admission,
      GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator) {
    // Structural gate: the applied result must be APPLIED, flagged applied, and have exactly one
    // physical application. Start must be START_AUTHORIZED, and the registration schema version
    // must be 2.
    if (applied == null || applied.status()
        != GeneratedPrePhysicalApplyBridge.Status.APPLIED || !applied.applied()
        || applied.physicalApplications() != 1L || start == null
        || start.status() != GeneratedReadyToApplyStartAuthorityHandoff.Status.START_AUTHORIZED
        || admission == null || registration == null
        || registration.schemaVersion() != 2 || coordinator == null
        || admission.side() == null) {
      return false;
    }
    // Cross-checks against the live snapshot. The registration's candidate must match start,
    // admission and snapshot, and the experiment id must match. Context, the side's enum name
    // versus the runtimeSide string, and source identity must agree. The snapshot must show one
    // physical application and no verdict yet.
    ExperimentCoordinator.RuntimeSnapshot snapshot = coordinator.runtimeSnapshot();
    String candidate = registration.candidate().candidateId().value();
    return candidate.equals(start.candidateId()) && candidate.equals(admission.candidateId())
        && candidate.equals(snapshot.candidateId())
        && start.experimentId().equals(snapshot.experimentId())
        && admission.context().equals(registration.canonicalRuntimeContext())
        && admission.side().name().equals(registration.runtimeSide())
        && admission.sourceIdentity().equals(registration.adapterSourceIdentity())
        && snapshot.physicalApplications() == 1L
        && snapshot.outcome().verdict() == null;
  }

  private static Result out(Status status, GeneratedReadyToApplyStartAuthorityHandoff.Result start,
      AdmissionFacts admission,
      ExperimentCoordinator coordinator, boolean restored, String detail) {
    // Tolerates a null start, admission or coordinator, filling in empty strings or null evidence
    // so that early rejections can still be reported.
    ExperimentCoordinator.RuntimeSnapshot snapshot = coordinator == null
        ? null : coordinator.runtimeSnapshot();
    return new Result(status, start == null ? "" : start.candidateId(),
        start == null ? "" : start.experimentId(), admission == null ? "" : admission.context(),
        admission == null || admission.side() == null ? "" : admission.side().name(),
        snapshot == null ? null : snapshot.experiment(), restored, false, false,
        false, false, detail);
  }

  /**
   * Admission tuple plus source identity. Any mismatch or absence blocks measurement
   * before evidence advancement.
   */
  private record AdmissionFacts(String candidateId, String context,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side, String sourceIdentity) {}

  /**
   * Takes source identity from the admission's sourceIdentity.
   */
  private static AdmissionFacts facts(
      GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission) {
    return admission == null ? null : new AdmissionFacts(admission.candidateId(),
        admission.context(), admission.side(), admission.sourceIdentity());
  }

  /**
   * This variant takes source identity from adapterSourceIdentity instead.
   */
  private static AdmissionFacts facts(PhysicalApplyAdmissionView admission) {
    return admission == null ? null : new AdmissionFacts(admission.candidateId(),
        admission.context(), admission.side(), admission.adapterSourceIdentity());
  }
}
