/*
 * Performs the physical apply for a corrective child whose start authority handoff reached PRE.
 * apply rejects anything but an untouched PRE result. It extracts the admission, child
 * registration, raw start and raw ready from the result's provenance and passes them to one shared
 * GeneratedPrePhysicalApplyBridge with a readiness check. That check consults the caller's gate,
 * recaptures runtime state and runs exact, so readiness holds only while the arm token and parent
 * lineage still match. The outcome is wrapped together with the input, letting the measurement
 * stage walk back to the same start and admission.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

public final class GeneratedCorrectiveChildPhysicalApplyBridge {
  /**
   * ROLLED_BACK_ON_FAILURE is the delegate's FAILED_SAFE renamed.
   */
  public enum Status { APPLIED, ALREADY_APPLIED, BLOCKED, ROLLED_BACK_ON_FAILURE }

  public record Result(Status status, FriendlyByteBufPilotIntervention.PhysicalState baseline, boolean applied,
      boolean measurementStarted, boolean causalFinalized, boolean evidenceWrite,
      boolean trustWrite, long physicalApplications, String detail,
      GeneratedPrePhysicalApplyBridge.Result physical,
      GeneratedCorrectiveChildStartAuthorityHandoffBridge.Result started) {}

  private final GeneratedPrePhysicalApplyBridge physical = new GeneratedPrePhysicalApplyBridge();

  public synchronized Result apply(GeneratedCorrectiveChildStartAuthorityHandoffBridge.Result started,
      ExperimentCoordinator coordinator, FriendlyByteBufPilotIntervention pilot,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      BooleanSupplier readiness, Runnable advanceEvidence, int maxTicks) {
    // maxTicks below 1 is refused here, as is a PRE result that already reports a physical apply
    // or any evidence or trust write.
    if (started == null || started.status()
            != GeneratedCorrectiveChildStartAuthorityHandoffBridge.Status.PRE
        || started.start() == null || started.ready() == null || started.physicalApply()
        || started.evidenceWrite() || started.trustWrite() || coordinator == null
        || pilot == null || recapture == null || readiness == null
        || advanceEvidence == null || maxTicks < 1) {
      return blocked("exact corrective PRE required", coordinator);
    }
    var arm = started.ready().armed();
    // start and ready were checked above, so only the arm chain needs guarding here.
    if (arm == null || arm.admission() == null || arm.reservation() == null
        || arm.reservation().handoff() == null) {
      return blocked("corrective APPLY provenance absent", coordinator);
    }
    var child = arm.reservation().handoff().registration();
    // rawReady is the inner ready inside the ready wrapper; the wrapper itself is what holds the
    // arm.
    var rawReady = started.ready().ready();
    var rawStart = started.start();
    var outcome = physical.apply(rawStart, rawReady, arm.admission(), child, coordinator, pilot,
        () -> {
          if (!readiness.getAsBoolean()) {
            return false;
          }
          GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
          try {
            // A throwing recapture reads as not ready rather than escaping apply.
            fresh = recapture.get();
          } catch (RuntimeException exception) {
            return false;
          }
          return exact(started, child, fresh);
        }, advanceEvidence, maxTicks);
    var status = switch (outcome.status()) {
      case APPLIED -> Status.APPLIED;
      case ALREADY_APPLIED -> Status.ALREADY_APPLIED;
      case BLOCKED -> Status.BLOCKED;
      case FAILED_SAFE -> Status.ROLLED_BACK_ON_FAILURE;
    };
    // measurementStarted, evidenceWrite and trustWrite are fixed false. applied, causal
    // finalization and the count come from the delegate, and the measurement bridge later demands
    // a count of exactly 1.
    return new Result(status, outcome.baseline(), outcome.applied(), false,
        outcome.causalResultFinalized(), false, false, outcome.physicalApplications(),
        outcome.detail(), outcome, started);
  }

  // Recaptured state must still match the reserved child and its quarantined parent.
  private static boolean exact(
      GeneratedCorrectiveChildStartAuthorityHandoffBridge.Result s,
      GeneratedCandidateRegistration child,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c) {
    if (c == null || child.schemaVersion() != 2) {
      return false;
    }
    var arm = s.ready().armed();
    // A missing arm or arm bridge makes the token null, so the check fails instead of throwing.
    var token = arm == null || arm.armBridge() == null ? null : arm.armBridge().provenance();
    if (token == null || token.serverSessionId() != c.serverSessionId()
        || token.reloadEpoch() != c.reloadEpoch()
        || !token.registryChainHead().equals(c.registry().health().chainHead())
        || !token.currentContextIdentity().equals(c.current().canonicalIdentity())
        || !token.registrationIdentity().equals(child.registrationIdentity())) {
      return false;
    }
    var current = c.registry().registrations().get(child.candidate().candidateId().value());
    // The parent lookup uses the first listed parent spec identity. The child must equal its
    // registry entry and the started candidate id, and share context, side and adapter source with
    // a QUARANTINED parent.
    var parentSpec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst()
        .orElse("");
    var parent = c.registry().registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(parentSpec)).findFirst()
        .orElse(null);
    var lifecycle = parent == null ? null : c.coherent().lifecycle().candidates()
        .get(parent.candidate().candidateId().value());
    return current != null && current.equals(child)
        && s.childCandidateId().equals(child.candidate().candidateId().value())
        && parent != null && lifecycle != null
        && lifecycle.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        && child.canonicalRuntimeContext().equals(c.current().canonicalIdentity())
        && child.canonicalRuntimeContext().equals(parent.canonicalRuntimeContext())
        && child.runtimeSide().equals(parent.runtimeSide())
        && child.adapterSourceIdentity().equals(parent.adapterSourceIdentity());
  }

  private static Result blocked(String d, ExperimentCoordinator c) {
    return new Result(Status.BLOCKED, null, false, false, false, false, false,
        c == null ? 0L : c.runtimeSnapshot().physicalApplications(), d, null, null);
  }
}
