/*
 * Moves a corrective child from measurement with rollback into post-rollback settling, where
 * recovery is opened. settle accepts only a ROLLING_BACK or ALREADY_ROLLING_BACK measurement
 * result with its measurement present, baseline restored and no causal, evidence or trust write.
 * It then rebuilds the start, admission and child from the apply result carried inside. One shared
 * GeneratedRollingBackPostRollbackSettlingBridge does the settling under a freshness check that
 * recaptures state and runs exact. Afterwards the coordinator snapshot supplies the application
 * count and whether recovery has samples.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

public final class GeneratedCorrectiveChildPostRollbackSettlingBridge {
  public enum Status { RECOVERY_OPEN, ALREADY_OPEN, BLOCKED }

  public record Result(Status status, boolean baselineRestored, boolean recoveryOpened,
      boolean recoverySampled, long physicalApplications, boolean causalFinalized,
      boolean evidenceWrite, boolean trustWrite, String detail,
      GeneratedRollingBackPostRollbackSettlingBridge.Result settled,
      GeneratedCorrectiveChildMeasurementInitialRollbackBridge.Result correctiveMeasured) {}

  /**
   * One settling delegate per instance; settle is synchronized, so calls on one instance reach it
   * one at a time.
   */
  private final GeneratedRollingBackPostRollbackSettlingBridge settling =
      new GeneratedRollingBackPostRollbackSettlingBridge();

  public synchronized Result settle(
      GeneratedCorrectiveChildMeasurementInitialRollbackBridge.Result measured,
      ExperimentCoordinator coordinator, FriendlyByteBufPilotIntervention pilot,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      BooleanSupplier fresh, Runnable advance, int maxTicks) {
    // Status alone is not enough: baselineRestored must be true, so a rolled-back measurement that
    // did not restore the baseline blocks.
    if (measured == null
        || (measured.status()
            != GeneratedCorrectiveChildMeasurementInitialRollbackBridge.Status.ROLLING_BACK
            && measured.status()
                != GeneratedCorrectiveChildMeasurementInitialRollbackBridge.Status.ALREADY_ROLLING_BACK)
        || measured.measured() == null || measured.measured().measurement() == null
        || !measured.baselineRestored() || measured.causalFinalized()
        || measured.evidenceWrite() || measured.trustWrite() || coordinator == null
        || pilot == null || recapture == null || fresh == null || advance == null) {
      return blocked("exact corrective ROLLING_BACK required", coordinator);
    }
    var applied = measured.measured();
    var correctiveApplied = measured.applied();
    if (correctiveApplied == null) {
      return blocked("corrective rollback provenance absent", coordinator);
    }
    // These hops are not null-checked; the measurement bridge returns a non-BLOCKED status only
    // after finding the admission and child along this same chain.
    var started = correctiveApplied.started();
    var armed = started.ready().armed();
    var admission = armed.admission();
    var child = armed.reservation().handoff().registration();
    // The delegate gets the inner measurement result and the original physical apply outcome, not
    // the corrective wrappers.
    var outcome = settling.settle(applied, correctiveApplied.physical(), started.start(), admission,
        child, coordinator, pilot, () -> {
          // A false gate or a recapture that throws a RuntimeException reads as stale rather than
          // escaping settle.
          if (!fresh.getAsBoolean()) {
            return false;
          }
          GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c;
          try {
            c = recapture.get();
          } catch (RuntimeException exception) {
            return false;
          }
          return exact(correctiveApplied, child, c);
        }, advance, maxTicks);
    var status = switch (outcome.status()) {
      case POST_ROLLBACK_READY -> Status.RECOVERY_OPEN;
      case ALREADY_READY -> Status.ALREADY_OPEN;
      case BLOCKED -> Status.BLOCKED;
    };
    var snapshot = coordinator.runtimeSnapshot();
    // recoverySampled needs a recovery record with a non-null sample count above zero; for
    // example, a count of 0 or no record gives false, while 3 gives true.
    var sampled = snapshot.recovery() != null && snapshot.recovery().samples() != null
        && snapshot.recovery().samples() > 0;
    // The snapshot is taken after settling returns, so physicalApplications is the coordinator's
    // count at that moment.
    return new Result(status, outcome.baselineRestored(), outcome.recoveryOpened(), sampled,
        snapshot.physicalApplications(), false, false, false, outcome.detail(), outcome, measured);
  }

  // Recaptured state must still match the reserved child and its quarantined parent.
  private static boolean exact(GeneratedCorrectiveChildPhysicalApplyBridge.Result applied,
      GeneratedCandidateRegistration child,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c) {
    if (c == null) {
      return false;
    }
    // The token compares session, reload epoch and chain head. The child must equal its registry
    // entry and the current context, and have a QUARANTINED parent with the same side and adapter
    // source.
    var token = applied.started().ready().armed().armBridge().provenance();
    var current = c.registry().registrations().get(child.candidate().candidateId().value());
    var parentSpec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst()
        .orElse("");
    var parent = c.registry().registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(parentSpec)).findFirst().orElse(null);
    var lifecycle = parent == null ? null : c.coherent().lifecycle().candidates()
        .get(parent.candidate().candidateId().value());
    return token != null && token.serverSessionId() == c.serverSessionId()
        && token.reloadEpoch() == c.reloadEpoch()
        && token.registryChainHead().equals(c.registry().health().chainHead()) && current != null
        && current.equals(child) && child.canonicalRuntimeContext().equals(c.current().canonicalIdentity())
        && parent != null && lifecycle != null
        && lifecycle.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        && child.runtimeSide().equals(parent.runtimeSide())
        && child.adapterSourceIdentity().equals(parent.adapterSourceIdentity());
  }

  private static Result blocked(String d, ExperimentCoordinator c) {
    // A null coordinator reports 0 applications rather than failing.
    return new Result(Status.BLOCKED, false, false, false,
        c == null ? 0L : c.runtimeSnapshot().physicalApplications(), false, false, false, d, null, null);
  }
}
