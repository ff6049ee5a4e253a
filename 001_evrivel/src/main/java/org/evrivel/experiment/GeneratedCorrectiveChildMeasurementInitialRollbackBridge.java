/*
 * Carries a corrective child from a successful physical apply into measurement with initial
 * rollback. measure accepts only a clean APPLIED result with exactly one physical application. It
 * recovers the admission and child registration from that result's start provenance and hands them
 * to one shared GeneratedAppliedMeasurementInitialRollbackBridge. The delegate also gets a
 * freshness check that recaptures runtime state and runs exact, so any drift in session, epoch,
 * registry or parent lineage makes the check fail. The delegate's status is renamed, and both its
 * result and the input are kept in the returned Result.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

public final class GeneratedCorrectiveChildMeasurementInitialRollbackBridge {
  /**
   * ROLLING_BACK and ALREADY_ROLLING_BACK mirror the delegate's MEASUREMENT_READY and
   * ALREADY_READY; BLOCKED also comes from this class's own guards.
   */
  public enum Status { ROLLING_BACK, ALREADY_ROLLING_BACK, BLOCKED, INSUFFICIENT }

  public record Result(Status status, ExperimentCoordinator.WindowEvidence measurement,
      boolean baselineRestored, long physicalApplications, boolean causalFinalized,
      boolean evidenceWrite, boolean trustWrite, String detail,
      GeneratedAppliedMeasurementInitialRollbackBridge.Result measured,
      GeneratedCorrectiveChildPhysicalApplyBridge.Result applied) {}

  /**
   * One delegate per bridge instance; measure is synchronized, so calls on one instance reach it
   * one at a time.
   */
  private final GeneratedAppliedMeasurementInitialRollbackBridge measurement =
      new GeneratedAppliedMeasurementInitialRollbackBridge();

  public synchronized Result measure(GeneratedCorrectiveChildPhysicalApplyBridge.Result applied,
      ExperimentCoordinator coordinator, FriendlyByteBufPilotIntervention pilot,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      BooleanSupplier fresh, Runnable advance, int maxTicks, int minimumSamples,
      int minimumTickPairs, long minimumExposure) {
    // A missing collaborator, or any sign the apply already went further, gives BLOCKED before
    // measuring; for example physicalApplications of 2, or a causal finalization, is rejected.
    if (applied == null
        || applied.status()
            != GeneratedCorrectiveChildPhysicalApplyBridge.Status.APPLIED
        || applied.physical() == null || applied.started() == null || !applied.applied()
        || applied.physicalApplications() != 1L || applied.causalFinalized()
        || applied.evidenceWrite() || applied.trustWrite() || coordinator == null
        || pilot == null || recapture == null || fresh == null || advance == null) {
      return blocked("exact corrective APPLIED required", coordinator);
    }
    var started = applied.started();
    var ready = started.ready();
    // Each hop tolerates null, so a broken provenance chain ends as BLOCKED rather than an
    // exception.
    var armed = ready == null ? null : ready.armed();
    var admission = armed == null ? null : armed.admission();
    var reservation = armed == null ? null : armed.reservation();
    var child = reservation == null || reservation.handoff() == null
        ? null : reservation.handoff().registration();
    if (child == null || admission == null) {
      return blocked("corrective measurement provenance absent", coordinator);
    }
    var measured = measurement.measure(applied.physical(), started.start(), admission, child,
        coordinator, pilot, () -> {
          // The caller's gate is consulted first; a recapture that throws a RuntimeException
          // counts as stale instead of escaping the delegate.
          if (!fresh.getAsBoolean()) {
            return false;
          }
          GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c;
          try {
            c = recapture.get();
          } catch (RuntimeException exception) {
            return false;
          }
          return exact(applied, child, c);
        }, advance, maxTicks, minimumSamples, minimumTickPairs, minimumExposure);
    var status = switch (measured.status()) {
      case MEASUREMENT_READY -> Status.ROLLING_BACK;
      case ALREADY_READY -> Status.ALREADY_ROLLING_BACK;
      case INSUFFICIENT -> Status.INSUFFICIENT;
      case BLOCKED -> Status.BLOCKED;
    };
    // physicalApplications is read from the coordinator at return time, not copied from the input;
    // the three write flags are always false here.
    return new Result(status, measured.measurement(), measured.baselineRestored(),
        coordinator.runtimeSnapshot().physicalApplications(), false, false, false,
        measured.detail(), measured, applied);
  }

  // Recaptured state must still match the reserved child and its quarantined parent.
  private static boolean exact(
      GeneratedCorrectiveChildPhysicalApplyBridge.Result applied,
      GeneratedCandidateRegistration child,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c) {
    // A null capture is stale, and only schema version 2 children pass.
    if (c == null || child.schemaVersion() != 2) {
      return false;
    }
    var started = applied.started();
    var armed = started.ready().armed();
    var token = armed.armBridge().provenance();
    // The arm token pins session, reload epoch, registry chain head, current context and
    // registration identity, and every one must equal the recapture.
    if (token == null || token.serverSessionId() != c.serverSessionId()
        || token.reloadEpoch() != c.reloadEpoch()
        || !token.registryChainHead().equals(c.registry().health().chainHead())
        || !token.currentContextIdentity().equals(c.current().canonicalIdentity())
        || !token.registrationIdentity().equals(child.registrationIdentity())) {
      return false;
    }
    var current = c.registry().registrations().get(child.candidate().candidateId().value());
    // The parent is the first registration whose spec identity equals the child's first listed
    // parent identity; it must stay QUARANTINED and share context, side and adapter source with
    // the unchanged child.
    var parentSpec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst()
        .orElse("");
    var parent = c.registry().registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(parentSpec)).findFirst().orElse(null);
    var lifecycle = parent == null ? null : c.coherent().lifecycle().candidates()
        .get(parent.candidate().candidateId().value());
    return current != null && current.equals(child)
        && started.childCandidateId().equals(child.candidate().candidateId().value())
        && parent != null && lifecycle != null
        && lifecycle.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        && child.canonicalRuntimeContext().equals(c.current().canonicalIdentity())
        && child.canonicalRuntimeContext().equals(parent.canonicalRuntimeContext())
        && child.runtimeSide().equals(parent.runtimeSide())
        && child.adapterSourceIdentity().equals(parent.adapterSourceIdentity());
  }

  private static Result blocked(String d, ExperimentCoordinator c) {
    return new Result(Status.BLOCKED, null, false, c == null ? 0L : c.runtimeSnapshot().physicalApplications(),
        false, false, false, d, null, null);
  }
}
