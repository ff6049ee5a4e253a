/*
 * Decides whether an applied and rolled-back candidate is ready for recovery finalization by
 * cross-checking six authority inputs against each other and against the current decision
 * generation. evaluate runs its checks in a fixed order and returns on the first failure, so the
 * order sets precedence. Missing facts give INSUFFICIENT and an unfinished settle gives NOT_READY;
 * a contradictory execution chain gives BLOCKED and drift from the recorded provenance gives
 * STALE. Identity mismatches or a terminal run give BLOCKED, and a coordinator outside RECOVERY
 * gives NOT_READY. Every Result is built by out, which only reads its inputs and leaves every
 * effect flag false.
 */
package org.evrivel.experiment;

/** Recombines current-state authorities into exact typed recovery/finalization readiness only. */
public final class RecoveryFinalizationReadinessAuthorityContract {
  public enum Status {
    READY_FOR_RECOVERY_FINALIZATION,
    NOT_READY,
    STALE,
    INSUFFICIENT,
    BLOCKED
  }

  /** Complete structural authority set; every absent authority is insufficient. */
  public record Inputs(
      GeneratedRollingBackPostRollbackSettlingBridge.Result settling,
      GeneratedAppliedMeasurementInitialRollbackBridge.Result measurement,
      ReservationReplayPhysicalApplyOrchestrationBridge.PostApplyHandoff postApply,
      ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance provenance,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
      ExperimentCoordinator coordinator) {}

  /** No capability beyond the single immutable readiness fact is exposed. */
  public record Result(
      Status status,
      String candidateId,
      String experimentId,
      long coherentGeneration,
      long leaseGeneration,
      long serverSessionId,
      long reloadEpoch,
      boolean ready,
      boolean recoverySuccessAsserted,
      boolean recoverySamplesRead,
      boolean recoveryAdvanced,
      boolean finalized,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean promotion,
      boolean storeWrite,
      String detail) {}

  /**
   * Reads the coordinator's runtime snapshot once and checks everything else against the
   * provenance record, which is the reference for generations, session, reload epoch and candidate
   * identity.
   */
  public Result evaluate(Inputs input) {
    if (input == null
        || input.settling() == null
        || input.measurement() == null
        || input.postApply() == null
        || input.provenance() == null
        || input.current() == null
        || input.coordinator() == null) {
      // A null input still yields a Result, because out substitutes empty identities and zero
      // generations for the missing parts.
      return out(Status.INSUFFICIENT, input, "complete current-state authority required");
    }
    var settling = input.settling();
    var measurement = input.measurement();
    var handoff = input.postApply();
    var provenance = input.provenance();
    var current = input.current();
    // Taking the snapshot once means every runtime check below sees the same state.
    var runtime = input.coordinator().runtimeSnapshot();
    if (!ReservationProvenanceFactOwnershipContract.validStatic(provenance)
        || handoff.applied() == null
        || handoff.start() == null
        || handoff.admissionView() == null
        || runtime == null) {
      return out(Status.INSUFFICIENT, input, "required CLOSED fact unavailable");
    }

    // Only a completed or already completed settle passes. Any other settling status counts as not
    // yet ready rather than contradictory, and it is tested before the chain checks.
    if (settling.status()
            != GeneratedRollingBackPostRollbackSettlingBridge.Status.POST_ROLLBACK_READY
        && settling.status()
            != GeneratedRollingBackPostRollbackSettlingBridge.Status.ALREADY_READY) {
      return out(Status.NOT_READY, input, "settling not complete");
    }

    // Exact accepted source chain and mutation ledger; no trusted or promoted edge exists.
    if (!settling.baselineRestored()
        || !settling.recoveryOpened()
        || settling.causalResultFinalized()
        || settling.trusted()
        || settling.promoted()
        || settling.permanentApply()
        || settling.physicalApplications() != 1L
        || (measurement.status()
                != GeneratedAppliedMeasurementInitialRollbackBridge.Status.MEASUREMENT_READY
            && measurement.status()
                != GeneratedAppliedMeasurementInitialRollbackBridge.Status.ALREADY_READY)
        || !measurement.baselineRestored()
        || measurement.measurement() == null
        || handoff.applied().status()
                != GeneratedPrePhysicalApplyBridge.Status.APPLIED
        || !handoff.applied().applied()
        || handoff.applied().physicalApplications() != 1L
        || handoff.start().status()
            != GeneratedReadyToApplyStartAuthorityHandoff.Status.START_AUTHORIZED) {
      return out(Status.BLOCKED, input, "contradictory execution chain");
    }

    // One complete current generation must still present the same coherent scope and registry.
    if (current.coherent() == null || current.registry() == null || current.current() == null) {
      return out(Status.INSUFFICIENT, input, "current decision facts unavailable");
    }
    // Degradation is tested before staleness, so a degraded generation reports INSUFFICIENT even
    // if its generation id also differs.
    if (current.coherent().status() == CoherentDecisionInputSnapshot.Status.DEGRADED) {
      return out(Status.INSUFFICIENT, input, "current coherent generation degraded");
    }
    String candidateId = provenance.candidateId();
    // The experiment id comes from the start handoff, and settling, measurement and runtime must
    // match it later.
    String experimentId = handoff.start().experimentId();
    // For example, if provenance recorded coherent generation 7 while the current capture is at 8,
    // the ids differ and the result is STALE.
    if (current.coherent().status() == CoherentDecisionInputSnapshot.Status.STALE
        || current.coherent().generationId() != provenance.coherentGeneration()) {
      return out(Status.STALE, input, "coherent generation is stale");
    }
    if (current.serverSessionId() != provenance.serverSessionId()
        || current.reloadEpoch() != provenance.reloadEpoch()) {
      return out(Status.STALE, input, "current session/reload is stale");
    }
    if (!current.current().canonicalIdentity().equals(provenance.currentContextIdentity())) {
      return out(Status.STALE, input, "current context is stale");
    }
    // The registry must still have the recorded chain head and must still hold a registration
    // under the candidate id.
    if (!current.registry().health().chainHead().equals(provenance.registryChainHead())
        || current.registry().registrations().get(candidateId) == null) {
      return out(Status.STALE, input, "registry generation is stale");
    }
    // Session and reload are compared with the coordinator only when it reports a server
    // observation; otherwise this check is skipped.
    if (runtime.serverObservationAvailable()
        && (runtime.serverSessionId() != provenance.serverSessionId()
            || runtime.reloadEpoch() != provenance.reloadEpoch())) {
      return out(Status.STALE, input, "coordinator session/reload is stale");
    }
    // The arm generation is boxed and may be missing. A missing value counts as stale, as does any
    // value that differs from the lease generation.
    if (runtime.armGeneration() == null
        || runtime.armGeneration().longValue() != provenance.leaseGeneration()) {
      return out(Status.STALE, input, "execution generation is stale");
    }
    // Identity agreement is checked after all freshness checks, so an input that is both stale and
    // mismatched reports STALE.
    if (!candidateId.equals(settling.candidateId())
        || !candidateId.equals(measurement.candidateId())
        || !candidateId.equals(handoff.start().candidateId())
        || !candidateId.equals(handoff.admissionView().candidateId())
        || !candidateId.equals(runtime.candidateId())
        || !experimentId.equals(settling.experimentId())
        || !experimentId.equals(measurement.experimentId())
        || !experimentId.equals(runtime.experimentId())) {
      return out(Status.BLOCKED, input, "candidate/experiment chain contradiction");
    }
    // A non-null verdict means the run already has an outcome. The coordinator must also report
    // exactly one physical application, matching the settling and apply records.
    if (runtime.outcome().verdict() != null || runtime.physicalApplications() != 1L) {
      return out(Status.BLOCKED, input, "terminal or incompatible execution state");
    }
    // The coordinator phase is tested last, so only an otherwise consistent and current chain can
    // report NOT_READY for this reason.
    if (runtime.state() != ExperimentCoordinatorState.RECOVERY) {
      return out(Status.NOT_READY, input, "coordinator recovery phase not open");
    }
    return out(
        Status.READY_FOR_RECOVERY_FINALIZATION,
        input,
        "exact pre-loop recovery/finalization readiness");
  }

  /**
   * Copies identities and generations from provenance and the start handoff when present, and uses
   * empty strings and zero otherwise. ready is true only for READY_FOR_RECOVERY_FINALIZATION, and
   * the remaining eight flags are always false.
   */
  private static Result out(Status status, Inputs input, String detail) {
    var p =
        input == null
            ? null
            : input.provenance();
    var h =
        input == null
            ? null
            : input.postApply();
    return new Result(
        status,
        p == null ? "" : p.candidateId(),
        h == null || h.start() == null ? "" : h.start().experimentId(),
        p == null ? 0L : p.coherentGeneration(),
        p == null ? 0L : p.leaseGeneration(),
        p == null ? 0L : p.serverSessionId(),
        p == null ? 0L : p.reloadEpoch(),
        status == Status.READY_FOR_RECOVERY_FINALIZATION,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        detail);
  }
}
