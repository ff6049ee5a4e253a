/*
 * Drives causal finalization of a corrective child's recovery window that is open but not yet
 * sampled, delegating to one GeneratedRecoveryCausalFinalizationBridge held by the instance.
 * finish validates the settling result and every callback, then pulls the applied, started, armed
 * and admission records from the corrective measurement chain and hands them, with the settled
 * measurement, to that bridge. The supplier it passes wraps the caller's fresh check: it also
 * recaptures runtime state and requires the arm provenance token, the child registration, the
 * runtime context and the quarantined parent to still match. The physical application count in the
 * result is read live from the coordinator.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Finalizes one unsampled corrective RECOVERY through the exact recovery finalization bridge. */
public final class GeneratedCorrectiveChildRecoveryCausalFinalizationBridge {
  public enum Status { CAUSAL_FINALIZED, ALREADY_FINALIZED, BLOCKED }

  public record Result(Status status, String verdict, boolean baselineRestored,
      long physicalApplications, boolean causalFinalized, boolean knowledgeWrite,
      boolean lifecycleWrite, boolean trustWrite, String detail,
      GeneratedRecoveryCausalFinalizationBridge.Result finalized,
      GeneratedCorrectiveChildPostRollbackSettlingBridge.Result settled) {}

  /**
   * Shared across calls; because finish is synchronized, calls made through this instance reach it
   * one at a time.
   */
  private final GeneratedRecoveryCausalFinalizationBridge finalization =
      new GeneratedRecoveryCausalFinalizationBridge();

  public synchronized Result finish(GeneratedCorrectiveChildPostRollbackSettlingBridge.Result settled,
      ExperimentCoordinator coordinator, FriendlyByteBufPilotIntervention pilot,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture, BooleanSupplier fresh,
      BooleanSupplier recoverySufficient, Runnable advance, int maxTicks) {
    // Only RECOVERY_OPEN or ALREADY_OPEN qualifies, with the baseline restored, recovery opened
    // and nothing sampled, finalized or written yet. All six collaborators must also be non-null.
    if (settled == null || (settled.status()
        != GeneratedCorrectiveChildPostRollbackSettlingBridge.Status.RECOVERY_OPEN
        && settled.status()
        != GeneratedCorrectiveChildPostRollbackSettlingBridge.Status.ALREADY_OPEN)
        || settled.settled() == null || !settled.baselineRestored() || !settled.recoveryOpened()
        || settled.recoverySampled() || settled.causalFinalized() || settled.evidenceWrite()
        || settled.trustWrite() || coordinator == null || pilot == null || recapture == null
        || fresh == null || recoverySufficient == null || advance == null) {
      // The coordinator may be null at this point; blocked handles that by reporting 0
      // applications.
      return blocked("exact unsampled corrective RECOVERY required", coordinator);
    }
    var measured = settled.settled();
    // Reads the corrective measurement that the settling result carries; without it and its
    // applied record, the physical and start data below cannot be reached.
    var correctiveMeasured = findMeasured(settled);
    if (correctiveMeasured == null || correctiveMeasured.applied() == null) {
      return blocked("corrective finalization provenance absent", coordinator);
    }
    var applied = correctiveMeasured.applied(); var started = applied.started();
    var armed = started.ready().armed(); var admission = armed.admission();
    GeneratedCandidateRegistration child = armed.reservation().handoff().registration();
    var finalized = finalization.finish(measured, applied.physical(), started.start(), admission,
        child, coordinator, pilot, () -> {
          // If the caller's fresh check fails, no recapture is attempted. A RuntimeException from
          // recapture counts as not fresh instead of propagating.
          if (!fresh.getAsBoolean()) return false;
          GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture;
          try { capture = recapture.get(); } catch (RuntimeException rejected) { return false; }
          return exact(applied, child, capture);
        }, recoverySufficient, advance, maxTicks);
    Status mapped = switch (finalized.status()) {
      case CAUSAL_FINALIZED -> Status.CAUSAL_FINALIZED;
      case ALREADY_FINALIZED -> Status.ALREADY_FINALIZED;
      case BLOCKED -> Status.BLOCKED;
    };
    // Report the coordinator's current physical application count.
    var live = coordinator.runtimeSnapshot();
    return new Result(mapped, finalized.verdict(), finalized.baselineRestored(),
        live.physicalApplications(), finalized.causalResultFinalized(), false, false, false,
        finalized.detail(), finalized, settled);
  }

  /**
   * Both helpers simply return settled.correctiveMeasured().
   */
  private static GeneratedCorrectiveChildMeasurementInitialRollbackBridge.Result findMeasured(
      GeneratedCorrectiveChildPostRollbackSettlingBridge.Result settled) { return settledChain(settled); }
  private static GeneratedCorrectiveChildMeasurementInitialRollbackBridge.Result settledChain(
      GeneratedCorrectiveChildPostRollbackSettlingBridge.Result settled) {
    return settled.correctiveMeasured();
  }

  /**
   * Every condition must hold. For example, a capture whose reloadEpoch differs from the token's,
   * or whose parent is no longer QUARANTINED, returns false.
   */
  private static boolean exact(GeneratedCorrectiveChildPhysicalApplyBridge.Result applied,
      GeneratedCandidateRegistration child,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
    if (capture == null) return false;
    // The token is the provenance recorded by the arm bridge when the child was armed.
    var token = applied.started().ready().armed().armBridge().provenance();
    // The registry entry for the child id must equal the child record held here, so any change to
    // the registration fails the check.
    var current = capture.registry().registrations().get(child.candidate().candidateId().value());
    // The parent is re-resolved from the recaptured registry using the first parent spec identity,
    // not taken from the earlier snapshot.
    String parentSpec = child.strategySpec().lineage().parentSpecIdentities().stream()
        .findFirst().orElse("");
    var parent = capture.registry().registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(parentSpec)).findFirst().orElse(null);
    var lifecycle = parent == null ? null
        : capture.coherent().lifecycle().candidates().get(parent.candidate().candidateId().value());
    return token != null && token.serverSessionId() == capture.serverSessionId()
        && token.reloadEpoch() == capture.reloadEpoch()
        && token.registryChainHead().equals(capture.registry().health().chainHead())
        && current != null && current.equals(child)
        && child.canonicalRuntimeContext().equals(capture.current().canonicalIdentity())
        && parent != null && lifecycle != null
        && lifecycle.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        && child.runtimeSide().equals(parent.runtimeSide())
        && child.adapterSourceIdentity().equals(parent.adapterSourceIdentity());
  }
  /**
   * Reads the coordinator's current count when one is supplied, so a blocked result still reports
   * real applications.
   */
  private static Result blocked(String d, ExperimentCoordinator c) {
    return new Result(Status.BLOCKED, "", false, c == null ? 0L : c.runtimeSnapshot().physicalApplications(),
        false, false, false, false, d, null, null);
  }
}
