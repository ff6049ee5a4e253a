/*
 * Runs an APPLY preflight from a live ARM, replays it from an ARM handoff, and then replays START
 * from a READY replay. preflight checks that the ARM is current, feeds ARM provenance into this
 * instance's execution boundary, and runs that boundary's preflight. replayPreflight invokes the
 * Authority seam, which defaults to this instance's preflight. replayStart proceeds only from an
 * APPLY_PREFLIGHT_READY replay and calls the StartAuthority seam. Every result built here sets its
 * boolean flags to false; only statuses, ids, nested results and detail vary.
 */
package org.evrivel.experiment;

import java.nio.file.Path;

/**
 * Chains a current ARM to a side-effect-free APPLY preflight, and replays that preflight
 * and the START authority from a live ARM handoff.
 */
public final class GeneratedArmedApplyPreflightBridge {
  public enum Status { READY_TO_APPLY, BLOCKED }
  /**
   * BLOCKED is for a malformed handoff or a null authority result. STALE_OR_BLOCKED is for a
   * preflight that ran but returned BLOCKED.
   */
  public enum ReplayStatus {
    APPLY_PREFLIGHT_READY,
    ALREADY_APPLIED_OR_STARTED,
    STALE_OR_BLOCKED,
    BLOCKED
  }
  /**
   * These map from the handoff's START_AUTHORIZED, DUPLICATE_SUPPRESSED and BLOCKED statuses, in
   * that order.
   */
  public enum StartStatus {
    START_PREPARED,
    ALREADY_STARTED,
    STALE_OR_BLOCKED,
    BLOCKED
  }
  public record Result(Status status, String candidateId, String experimentId,
      boolean authorityDuplicated, boolean physicalWrite, boolean applied,
      boolean experimentStarted, boolean lifecycleWrite, boolean evidenceWrite,
      boolean trustWrite, String detail) {}

  public record ReplayResult(ReplayStatus status, Result preflight,
      boolean provenanceCopied, boolean admissionRecaptured, boolean reservationRecaptured,
      boolean seedRecaptured, boolean applyExecuted, boolean startExecuted,
      boolean reserveOrRenew, boolean lifecycleWrite, boolean evidenceWrite,
      boolean trustWrite, String detail) {}

  public record StartResult(StartStatus status,
      GeneratedReadyToApplyStartAuthorityHandoff.Result start,
      boolean armRepeated, boolean preflightRepeated, boolean physicalApply,
      boolean lifecycleWrite, boolean evidenceWrite, boolean trustWrite, String detail) {}
  /** Package-private seam; the public constructor delegates to {@link #preflight}. */
  interface Authority {
    Result run(GeneratedPendingReservationArmBridge armBridge,
        GeneratedPendingReservationArmBridge.Result armed,
        ExperimentCoordinator coordinator,
        GeneratedCandidateExperimentalExecutionBoundary.PreflightInputs execution);
  }
  /**
   * Seam for the START step. The default creates a new GeneratedReadyToApplyStartAuthorityHandoff
   * on each call and unpacks armed.bridge() and armed.result().
   */
  interface StartAuthority {
    GeneratedReadyToApplyStartAuthorityHandoff.Result run(Result preflight,
        DurableReservationReplayArmBridge.ArmHandoff armed,
        ExperimentCoordinator coordinator,
        GeneratedCandidateExperimentalExecutionBoundary.PreflightInputs inputs,
        DeterministicExperimentSources sources, DeterministicExperimentConfig config,
        Path journal);
  }

  private final Authority authority;
  private final StartAuthority startAuthority;
  /**
   * A single execution boundary per bridge instance. It receives observeArmed on every preflight
   * that passes the currency checks, so its state carries across calls.
   */
  private final GeneratedCandidateExperimentalExecutionBoundary execution
      = new GeneratedCandidateExperimentalExecutionBoundary();

  /**
   * The default authority is bound to this instance's preflight, so the replay path shares the
   * same execution boundary.
   */
  public GeneratedArmedApplyPreflightBridge() {
    authority = this::preflight;
    startAuthority = (preflight, armed, coordinator, inputs, sources, config, journal) ->
        new GeneratedReadyToApplyStartAuthorityHandoff()
            .start(preflight, armed.bridge(), armed.result(), coordinator, inputs, sources,
                config, journal);
  }

  /**
   * Replaces only the preflight authority and keeps the default START step.
   */
  GeneratedArmedApplyPreflightBridge(Authority authority) {
    this.authority = authority;
    this.startAuthority = (preflight, armed, coordinator, inputs, sources, config, journal) ->
        new GeneratedReadyToApplyStartAuthorityHandoff()
            .start(preflight, armed.bridge(), armed.result(), coordinator, inputs, sources,
                config, journal);
  }

  GeneratedArmedApplyPreflightBridge(Authority authority, StartAuthority startAuthority) {
    this.authority = authority;
    this.startAuthority = startAuthority;
  }

  public synchronized Result preflight(GeneratedPendingReservationArmBridge armBridge,
      GeneratedPendingReservationArmBridge.Result armed,
      ExperimentCoordinator coordinator,
      GeneratedCandidateExperimentalExecutionBoundary.PreflightInputs inputs) {
    // "Current" means the ARM result is armed, the coordinator's admission snapshot is armed, the
    // state is OBSERVING and no experiment has started. Any failure blocks the call before
    // provenance is read.
    if (armBridge == null || armed == null || !armed.armed() || coordinator == null
        || inputs == null || !coordinator.autonomousAdmissionSnapshot().armed()
        || coordinator.state() != ExperimentCoordinatorState.OBSERVING
        || coordinator.runtimeSnapshot().experimentsStarted() != 0) {
      return blocked("ARM not current");
    }
    GeneratedCandidateArmBoundary.ReservationProvenance provenance = armBridge.provenance();
    if (provenance == null) {
      return blocked("ARM provenance absent");
    }
    // Feed the live ARM provenance to the execution boundary, then run its APPLY preflight.
    execution.observeArmed(provenance);
    GeneratedCandidateExperimentalExecutionBoundary.Result ready = execution.preflight(inputs);
    // Any boundary status other than PREFLIGHT_READY becomes BLOCKED, carrying the boundary's
    // detail.
    if (ready.status()
        != GeneratedCandidateExperimentalExecutionBoundary.Status.PREFLIGHT_READY) {
      return blocked(ready.detail());
    }
    // The candidate and experiment ids come from the boundary result.
    return new Result(Status.READY_TO_APPLY, ready.candidateId(), ready.experimentId(),
        false, false, false, false, false, false, false, ready.detail());
  }

  /** Replays the APPLY preflight authority from one exact live ARM handoff; stores nothing. */
  public ReplayResult replayPreflight(
      DurableReservationReplayArmBridge.ArmHandoff armed, ExperimentCoordinator coordinator,
      GeneratedCandidateExperimentalExecutionBoundary.PreflightInputs inputs) {
    // Coordinator and inputs are not checked here; they are passed to the authority, which checks
    // them itself.
    if (armed == null || armed.bridge() == null || armed.result() == null
        || !armed.result().armed()) {
      return replay(ReplayStatus.BLOCKED, null, "exact live ARM handoff required");
    }
    // An already applied or started ARM short-circuits without running the preflight.
    if (armed.result().applied() || armed.result().experimentStarted()) {
      return replay(ReplayStatus.ALREADY_APPLIED_OR_STARTED, null,
          "execution already observed");
    }
    // A null result from the authority is reported as BLOCKED with no nested preflight.
    Result preflight = authority.run(armed.bridge(), armed.result(), coordinator, inputs);
    if (preflight == null) {
      return replay(ReplayStatus.BLOCKED, null, "preflight authority unavailable");
    }
    return preflight.status() == Status.READY_TO_APPLY
        ? replay(ReplayStatus.APPLY_PREFLIGHT_READY, preflight, preflight.detail())
        : replay(ReplayStatus.STALE_OR_BLOCKED, preflight, preflight.detail());
  }

  /** Starts execution only from exact reconstructed READY state and one live ARM handoff. */
  public StartResult replayStart(ReplayResult replayed,
      DurableReservationReplayArmBridge.ArmHandoff armed, ExperimentCoordinator coordinator,
      GeneratedCandidateExperimentalExecutionBoundary.PreflightInputs inputs,
      DeterministicExperimentSources sources, DeterministicExperimentConfig config,
      Path journal) {
    // Only APPLY_PREFLIGHT_READY with a nested preflight is accepted, so
    // ALREADY_APPLIED_OR_STARTED and STALE_OR_BLOCKED replays are rejected here. armed() is not
    // rechecked at this step.
    if (replayed == null || replayed.status() != ReplayStatus.APPLY_PREFLIGHT_READY
        || replayed.preflight() == null || armed == null || armed.bridge() == null
        || armed.result() == null) {
      return start(StartStatus.BLOCKED, null, "exact READY and live ARM handoff required");
    }
    GeneratedReadyToApplyStartAuthorityHandoff.Result started = startAuthority.run(
        replayed.preflight(), armed, coordinator, inputs, sources, config, journal);
    if (started == null) {
      return start(StartStatus.BLOCKED, null, "START authority unavailable");
    }
    // This switch has no default and must cover every handoff status to compile.
    StartStatus status = switch (started.status()) {
      case START_AUTHORIZED -> StartStatus.START_PREPARED;
      case DUPLICATE_SUPPRESSED -> StartStatus.ALREADY_STARTED;
      case BLOCKED -> StartStatus.STALE_OR_BLOCKED;
    };
    return start(status, started, started.detail());
  }

  /**
   * Every flag is false; only the status, the optional preflight and the detail vary.
   */
  private static ReplayResult replay(ReplayStatus status, Result preflight, String detail) {
    return new ReplayResult(status, preflight, false, false, false, false, false, false,
        false, false, false, false, detail);
  }

  private static StartResult start(StartStatus status,
      GeneratedReadyToApplyStartAuthorityHandoff.Result start, String detail) {
    return new StartResult(status, start, false, false, false, false, false, false, detail);
  }

  /**
   * Ids are left empty because no preflight produced them.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, "", "", false, false, false, false, false,
        false, false, detail);
  }
}
