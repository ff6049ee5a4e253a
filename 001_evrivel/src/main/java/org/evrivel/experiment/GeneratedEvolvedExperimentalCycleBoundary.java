/*
 * Runs one admitted evolved child through two stages: the arm boundary, then the experimental
 * execution boundary. Each stage is first fed state from the earlier step and then evaluated
 * against the same current capture and recapture supplier. Every outcome is stored in `last` and
 * updates the attempt, arm and start counters. The public methods are synchronized and share those
 * counters, `last` and the two boundary instances. observeRuntime later refreshes the stored
 * result from the execution boundary, but only while the last outcome is STARTED.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Drives one admitted evolved child through arming and experimental start.
 *
 * <p>The boundary never constructs reservations. It revalidates the exact re-entry against the
 * current capture before arming, reuses the same capture for execution, and maps arm rejection and
 * stale outcomes to fail-closed statuses.
 */
public final class GeneratedEvolvedExperimentalCycleBoundary {
  /**
   * STALE_DISCARDED covers both a stale arm outcome and an execution STALE_DISARMED outcome.
   * FAILED_SAFE covers every other non-started execution outcome and a candidate mismatch seen in
   * observeRuntime. NO_ADMITTED_CHILD is also the initial state of `last`.
   */
  public enum Status {
    NO_ADMITTED_CHILD,
    ARM_REJECTED,
    ARMED_NOT_STARTED,
    STARTED,
    STALE_DISCARDED,
    FAILED_SAFE
  }

  /** Immutable inputs required for one exact re-entry attempt. */
  public record Inputs(
      GeneratedEvolutionReentryBoundary.Result reentry,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      String runtimeBindingIdentity,
      GeneratedCandidateArmBoundary.SeedRevalidator seedRevalidator,
      GeneratedCandidateArmBoundary.ArmSink armSink,
      Runnable cancelReservation,
      GeneratedCandidateExperimentalExecutionBoundary.ContextFactory contextFactory,
      DeterministicExperimentSources sources,
      DeterministicExperimentConfig config,
      Path journalPath,
      GeneratedCandidateExperimentalExecutionBoundary.StartSink startSink) {
    /**
     * Every component except reentry is null-checked here. A null reentry is allowed and makes
     * start report NO_ADMITTED_CHILD through validReentry. runtimeBindingIdentity is replaced by
     * whatever ContractValues.requireText returns.
     */
    public Inputs {
      Objects.requireNonNull(current);
      Objects.requireNonNull(recapture);
      runtimeBindingIdentity =
          ContractValues.requireText(runtimeBindingIdentity, "runtimeBindingIdentity");
      Objects.requireNonNull(seedRevalidator);
      Objects.requireNonNull(armSink);
      Objects.requireNonNull(cancelReservation);
      Objects.requireNonNull(contextFactory);
      Objects.requireNonNull(sources);
      Objects.requireNonNull(config);
      Objects.requireNonNull(journalPath);
      Objects.requireNonNull(startSink);
    }
  }

  /** Immutable, safe current fact. */
  public record Result(
      Status status,
      String parentCandidateId,
      int parentGeneration,
      String evolutionIntentIdentity,
      String childCandidateId,
      int childGeneration,
      String registrationIdentity,
      String opportunityIdentity,
      String selectionIdentity,
      String admissionRequestIdentity,
      String reservationIdentity,
      String armStatus,
      String experimentIdentity,
      String phase,
      int applyCount,
      int rollbackCount,
      String rollbackStatus,
      boolean neutralVerified,
      String causalResultIdentity,
      String causalResultStatus,
      boolean childEvidencePersisted,
      boolean parentEvidenceChanged,
      boolean permanentApplied,
      boolean secondEvolutionAttempted) {
    /**
     * Any of the last three flags set to true throws. from, copy and empty always pass false for
     * all three, so results built in this class never trip this check.
     */
    public Result {
      if (parentEvidenceChanged || permanentApplied || secondEvolutionAttempted)
        throw new IllegalArgumentException("cycle authority overflow");
    }
  }

  /**
   * A read-only view of the three counters plus every field of `last`. The last three flags are
   * hard-coded to false in snapshot().
   */
  public record Snapshot(
      long attempts,
      long arms,
      long starts,
      String parentCandidateId,
      int parentGeneration,
      String evolutionIntentIdentity,
      String childCandidateId,
      int childGeneration,
      String registrationIdentity,
      String opportunityIdentity,
      String selectionIdentity,
      String admissionRequestIdentity,
      String reservationIdentity,
      String armStatus,
      String experimentIdentity,
      String phase,
      int applyCount,
      int rollbackCount,
      String rollbackStatus,
      boolean neutralVerified,
      String causalResultIdentity,
      String causalResultStatus,
      boolean childEvidencePersisted,
      boolean parentEvidenceChanged,
      boolean permanentApplied,
      boolean secondEvolutionAttempted) {}

  /**
   * Each boundary instance is owned by this object and reused across calls, so state fed in by
   * observeReservation or observeArmed stays with it for the following evaluate.
   */
  private final GeneratedCandidateArmBoundary armBoundary = new GeneratedCandidateArmBoundary();
  private final GeneratedCandidateExperimentalExecutionBoundary executionBoundary =
      new GeneratedCandidateExperimentalExecutionBoundary();
  /**
   * Counts every start call, including calls with null or invalid inputs. Like arms and starts, it
   * is guarded by the method locks rather than volatile.
   */
  private long attempts;
  /**
   * Incremented only when the arm boundary returns ARMED_NOT_STARTED.
   */
  private long arms;
  /**
   * Incremented only when the final status is STARTED.
   */
  private long starts;
  /**
   * Written only through remember, inside synchronized methods. Being volatile, it can be read
   * without the lock.
   */
  private volatile Result last = empty(Status.NO_ADMITTED_CHILD);

  /**
   * Every path ends in remember, so the returned result always becomes the new `last`. Arming is
   * attempted only after validReentry passes, and execution only after arming reports
   * ARMED_NOT_STARTED.
   */
  public synchronized Result start(Inputs inputs) {
    attempts++;
    // An invalid re-entry yields an all-empty result, so the re-entry's identities are not
    // recorded in `last`.
    if (inputs == null || !validReentry(inputs.reentry(), inputs.current()))
      return remember(empty(Status.NO_ADMITTED_CHILD));

    GeneratedEvolutionReentryBoundary.Result reentry = inputs.reentry();
    GeneratedEvolutionReentryBoundary.AdmissionHandoff handoff = reentry.handoff();
    // Hands the reservation parts from the validated handoff to the arm boundary, with the runtime
    // binding identity, before evaluate is called on the same instance.
    armBoundary.observeReservation(handoff.registration(), handoff.opportunity(),
        handoff.selection(), handoff.request(), handoff.reservation(), handoff.capture(),
        inputs.runtimeBindingIdentity());

    GeneratedCandidateArmBoundary.Result armed = armBoundary.evaluate(
        new GeneratedCandidateArmBoundary.Inputs(inputs.current(), inputs.runtimeBindingIdentity(),
            inputs.recapture(), inputs.seedRevalidator(), inputs.armSink(),
            inputs.cancelReservation()));
    // Any arm status other than ARMED_NOT_STARTED stops here. STALE_DISCARDED passes through
    // unchanged and every other status becomes ARM_REJECTED. No execution result is passed, so
    // from fills in the not-started defaults.
    if (armed.status() != GeneratedCandidateArmBoundary.Status.ARMED_NOT_STARTED) {
      Status mapped = armed.status() == GeneratedCandidateArmBoundary.Status.STALE_DISCARDED
          ? Status.STALE_DISCARDED
          : Status.ARM_REJECTED;
      return remember(from(reentry, armed, null, mapped));
    }
    arms++;

    // The execution boundary receives the provenance the arm boundary just armed before it
    // evaluates. The runtime binding identity is passed as a supplier that reads the record
    // component.
    executionBoundary.observeArmed(armBoundary.armedProvenanceForExecution());
    GeneratedCandidateExperimentalExecutionBoundary.Result started = executionBoundary.evaluate(
        new GeneratedCandidateExperimentalExecutionBoundary.Inputs(inputs.current(),
            inputs.recapture(), inputs::runtimeBindingIdentity, inputs.seedRevalidator(),
            inputs.contextFactory(), inputs.sources(), inputs.config(), inputs.journalPath(),
            inputs.startSink(), inputs.cancelReservation()));
    // Maps STARTED to STARTED and STALE_DISARMED to STALE_DISCARDED. Any other execution status,
    // for example a rejected start, becomes FAILED_SAFE.
    Status finalStatus =
        started.status() == GeneratedCandidateExperimentalExecutionBoundary.Status.STARTED
            ? Status.STARTED
            : started.status() == GeneratedCandidateExperimentalExecutionBoundary.Status.STALE_DISARMED
                ? Status.STALE_DISCARDED
                : Status.FAILED_SAFE;
    if (finalStatus == Status.STARTED)
      starts++;
    return remember(from(reentry, armed, started, finalStatus));
  }

  /**
   * The runtime facts are always forwarded to the execution boundary, but `last` changes only
   * while it is STARTED. After one mismatch turns it into FAILED_SAFE, later calls return that
   * result unchanged.
   */
  public synchronized Result observeRuntime(ExperimentCoordinator.RuntimeSnapshot runtime,
      ExperimentCoordinator.CompletedRuntimeExperiment completed) {
    executionBoundary.observeRuntime(runtime, completed);
    if (last.status() != Status.STARTED)
      return last;
    GeneratedCandidateExperimentalExecutionBoundary.Snapshot snapshot = executionBoundary.snapshot();
    // The execution snapshot must still describe the child recorded at start. Otherwise its fields
    // are copied in under FAILED_SAFE.
    if (!snapshot.candidateId().equals(last.childCandidateId()))
      return remember(copy(last, Status.FAILED_SAFE, snapshot));
    return remember(copy(last, Status.STARTED, snapshot));
  }

  /**
   * Reads `last` and the counters under the lock, so the counters and fields come from the same
   * moment.
   */
  public synchronized Snapshot snapshot() {
    return new Snapshot(
        attempts,
        arms,
        starts,
        last.parentCandidateId(),
        last.parentGeneration(),
        last.evolutionIntentIdentity(),
        last.childCandidateId(),
        last.childGeneration(),
        last.registrationIdentity(),
        last.opportunityIdentity(),
        last.selectionIdentity(),
        last.admissionRequestIdentity(),
        last.reservationIdentity(),
        last.armStatus(),
        last.experimentIdentity(),
        last.phase(),
        last.applyCount(),
        last.rollbackCount(),
        last.rollbackStatus(),
        last.neutralVerified(),
        last.causalResultIdentity(),
        last.causalResultStatus(),
        last.childEvidencePersisted(),
        false,
        false,
        false);
  }

  /**
   * The re-entry must be ALLOW_RESERVED, still pending, not armed, not started and carrying a
   * handoff. Then the child must be registered in the current capture's registry under the same
   * registration identity. Every handoff part must name the same child id, and the reservation
   * must be ALLOW_RESERVED with a lease equal to the re-entry's reservation identity. current is
   * assumed non-null, which Inputs guarantees.
   */
  private static boolean validReentry(
      GeneratedEvolutionReentryBoundary.Result reentry,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
    if (reentry == null
        || reentry.status() != GeneratedEvolutionReentryBoundary.Status.ALLOW_RESERVED
        || !reentry.pending()
        || reentry.armed()
        || reentry.executionStarted()
        || reentry.handoff() == null)
      return false;
    GeneratedEvolutionReentryBoundary.AdmissionHandoff handoff = reentry.handoff();
    // Looks the child up in the current registry rather than trusting the handoff's own
    // registration; a missing entry fails the check.
    GeneratedCandidateRegistration registered =
        current.registry().registrations().get(reentry.childCandidateId());
    return registered != null
        && registered.registrationIdentity().equals(reentry.registrationIdentity())
        && handoff.registration().registrationIdentity().equals(reentry.registrationIdentity())
        && handoff.registration().candidate().candidateId().value()
            .equals(reentry.childCandidateId())
        && handoff.opportunity().candidateId().value().equals(reentry.childCandidateId())
        && handoff.selection().proposedCandidateId().value()
            .equals(reentry.childCandidateId())
        && handoff.request().candidateId().value().equals(reentry.childCandidateId())
        && handoff.reservation().candidateId().equals(reentry.childCandidateId())
        && handoff.reservation().status()
            == AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED
        && handoff.reservation().leaseIdentity().equals(reentry.reservationIdentity())
        && registered.hypothesisIdentity().equals(reentry.evolutionIntentIdentity());
  }

  /**
   * Builds a result from re-entry identities plus optional execution facts. When execution is
   * null, the experiment id and causal fields are "", the phase is NOT_STARTED, the counts are 0,
   * rollback is NOT_REQUIRED, neutralVerified is true and evidence is not persisted. These are the
   * same defaults empty uses.
   */
  private static Result from(
      GeneratedEvolutionReentryBoundary.Result reentry,
      GeneratedCandidateArmBoundary.Result arm,
      GeneratedCandidateExperimentalExecutionBoundary.Result execution,
      Status status) {
    GeneratedEvolutionReentryBoundary.AdmissionHandoff handoff = reentry.handoff();
    // The parent generation is derived as child minus one, floored at zero. For example, child 3
    // gives parent 2, and child 0 gives parent 0 instead of -1.
    int child = reentry.generation();
    return new Result(
        status,
        reentry.parentCandidateId(),
        Math.max(0, child - 1),
        reentry.evolutionIntentIdentity(),
        reentry.childCandidateId(),
        child,
        reentry.registrationIdentity(),
        reentry.opportunityIdentity(),
        handoff.selection().canonicalIdentity(),
        handoff.request().requestIdentity(),
        reentry.reservationIdentity(),
        arm.status().name(),
        execution == null ? "" : execution.experimentId(),
        execution == null ? "NOT_STARTED" : execution.executionPhase(),
        execution == null ? 0 : execution.applyCount(),
        execution == null ? 0 : execution.rollbackCount(),
        execution == null ? "NOT_REQUIRED" : execution.rollbackStatus(),
        execution == null || execution.neutralVerified(),
        execution == null ? "" : execution.causalRecordIdentity(),
        execution == null ? "" : execution.causalResult(),
        execution != null && execution.evidencePersisted(),
        false,
        false,
        false);
  }

  /**
   * Keeps the identity and arm fields from base and replaces every execution-derived field with
   * the boundary's latest snapshot.
   */
  private static Result copy(
      Result base, Status status, GeneratedCandidateExperimentalExecutionBoundary.Snapshot s) {
    return new Result(
        status,
        base.parentCandidateId(),
        base.parentGeneration(),
        base.evolutionIntentIdentity(),
        base.childCandidateId(),
        base.childGeneration(),
        base.registrationIdentity(),
        base.opportunityIdentity(),
        base.selectionIdentity(),
        base.admissionRequestIdentity(),
        base.reservationIdentity(),
        base.armStatus(),
        s.experimentId(),
        s.executionPhase(),
        s.applyCount(),
        s.rollbackCount(),
        s.rollbackStatus(),
        s.neutralVerified(),
        s.causalRecordIdentity(),
        s.causalResult(),
        s.evidencePersisted(),
        false,
        false,
        false);
  }

  /**
   * The only writer of `last`.
   */
  private Result remember(Result result) {
    last = result;
    return result;
  }

  /**
   * The placeholder result used for NO_ADMITTED_CHILD and as the initial `last`; every identity is
   * empty and the counts are zero.
   */
  private static Result empty(Status status) {
    return new Result(status, "", 0, "", "", 0, "", "", "", "", "", "", "", "NOT_STARTED",
        0, 0, "NOT_REQUIRED", true, "", "", false, false, false, false);
  }
}
