/*
 * Gates a physical apply of a third-generation child behind a fresh recapture. The start handoff
 * must be in PRE, and the recaptured registry must resolve the child and three parents. The child
 * must match the current canonical identity and share runtime side and adapter source with its
 * parent, and all three parents must be QUARANTINED. The validated capture then goes to a shared
 * second-generation apply bridge, whose status is mapped by name. Measurement, causal, evidence,
 * lifecycle and trust flags are false in every result from this class.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Applies exactly child3 through the second-generation physical apply bridge. */
public final class GeneratedThirdGenerationCorrectivePhysicalApplyBridge {
  public enum Status { APPLIED, ALREADY_APPLIED, BLOCKED, ROLLED_BACK_ON_FAILURE }

  /**
   * physical is null only when this class blocks; in that case physicalApplications comes from the
   * coordinator rather than the delegate.
   */
  public record Result(Status status, FriendlyByteBufPilotIntervention.PhysicalState baseline,
                       boolean applied, boolean measurementStarted, boolean causalFinalized,
                       boolean evidenceWrite, boolean lifecycleWrite, boolean trustWrite,
                       long physicalApplications, String detail,
                       GeneratedSecondGenerationCorrectivePhysicalApplyBridge.Result physical) {}

  /**
   * One delegate is shared by every call on this bridge; apply is synchronized, so calls on one
   * instance reach it one at a time.
   */
  private final GeneratedSecondGenerationCorrectivePhysicalApplyBridge delegate =
      new GeneratedSecondGenerationCorrectivePhysicalApplyBridge();

  public synchronized Result apply(
      GeneratedThirdGenerationCorrectiveStartHandoffBridge.Result started,
      ExperimentCoordinator coordinator, FriendlyByteBufPilotIntervention pilot,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      BooleanSupplier typedRuntimeFreshness,
      Runnable recoveryAdvancerWithoutAdministrativeClosure, int recoveryTickLimit) {
    // Coordinator and pilot are not checked here; a null coordinator only makes a blocked result
    // report 0 applications.
    if (started == null
        || started.status() != GeneratedThirdGenerationCorrectiveStartHandoffBridge.Status.PRE
        || started.start() == null || recapture == null) {
      return blocked("exact child3 PRE required", coordinator);
    }
    // A recapture that throws any RuntimeException is treated as no capture, so exact fails and
    // the call returns BLOCKED rather than propagating the exception.
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
    try {
      fresh = recapture.get();
    } catch (RuntimeException rejected) {
      fresh = null;
    }
    if (!exact(started, fresh)) {
      return blocked("child3 APPLY lineage or identity drift", coordinator);
    }
    // The delegate receives a supplier fixed to the capture just validated, so every call it makes
    // yields that same snapshot rather than a new one that skipped these checks.
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture authoritative = fresh;
    GeneratedSecondGenerationCorrectivePhysicalApplyBridge.Result physical =
        delegate.apply(started.start(), coordinator, pilot, () -> authoritative,
            typedRuntimeFreshness, recoveryAdvancerWithoutAdministrativeClosure, recoveryTickLimit);
    // The switch has no default, so a new delegate status breaks compilation instead of being
    // mapped silently.
    Status status = switch (physical.status()) {
      case APPLIED -> Status.APPLIED;
      case ALREADY_APPLIED -> Status.ALREADY_APPLIED;
      case BLOCKED -> Status.BLOCKED;
      case ROLLED_BACK_ON_FAILURE -> Status.ROLLED_BACK_ON_FAILURE;
    };
    return new Result(status, physical.baseline(), physical.applied(), false, false, false, false,
        false, physical.physicalApplications(), physical.detail(), physical);
  }

  /**
   * Validates the fresh capture against the child id carried by the start handoff; a null capture
   * or registry fails at once.
   */
  private static boolean exact(
      GeneratedThirdGenerationCorrectiveStartHandoffBridge.Result started,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
    if (capture == null || capture.registry() == null) {
      return false;
    }
    GeneratedCandidateRegistration child =
        capture.registry().registrations().get(started.childCandidateId());
    GeneratedCandidateRegistration middle =
        child == null ? null : parent(child, capture.registry());
    GeneratedCandidateRegistration ancestor =
        middle == null ? null : parent(middle, capture.registry());
    GeneratedCandidateRegistration origin =
        ancestor == null ? null : parent(ancestor, capture.registry());
    if (child == null || middle == null || ancestor == null || origin == null) {
      return false;
    }
    // The child must belong to the capture's current canonical identity and share runtime side and
    // adapter source identity with its direct parent.
    if (!child.canonicalRuntimeContext().equals(capture.current().canonicalIdentity())
        || !child.runtimeSide().equals(middle.runtimeSide())
        || !child.adapterSourceIdentity().equals(middle.adapterSourceIdentity())) {
      return false;
    }
    // The child's own disposition is not consulted here; only the three forebears must be
    // QUARANTINED, and a missing entry fails the check.
    Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> candidates =
        capture.coherent().lifecycle().candidates();
    CandidateLifecycleMaterializedSnapshot.CandidateEntry middleEntry =
        candidates.get(middle.candidate().candidateId().value());
    CandidateLifecycleMaterializedSnapshot.CandidateEntry ancestorEntry =
        candidates.get(ancestor.candidate().candidateId().value());
    CandidateLifecycleMaterializedSnapshot.CandidateEntry originEntry =
        candidates.get(origin.candidate().candidateId().value());
    return child.strategySpec().lineage().parentSpecIdentities()
        .contains(middle.strategySpec().identity().value())
        && middle.strategySpec().lineage().parentSpecIdentities()
            .contains(ancestor.strategySpec().identity().value())
        && ancestor.strategySpec().lineage().parentSpecIdentities()
            .contains(origin.strategySpec().identity().value()) && middleEntry != null
        && ancestorEntry != null && originEntry != null && middleEntry.effectiveDisposition()
            == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        && ancestorEntry.effectiveDisposition()
            == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        && originEntry.effectiveDisposition()
            == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
  }

  /**
   * Follows only the first listed parent identity and returns null when no registration's spec
   * identity matches it.
   */
  private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration candidate,
      GeneratedCandidateRegistry.Snapshot registry) {
    String identity = candidate.strategySpec().lineage().parentSpecIdentities().stream().findFirst()
        .orElse("");
    return registry.registrations().values().stream().filter(
        registration -> registration.strategySpec().identity().value().equals(identity))
        .findFirst().orElse(null);
  }

  /**
   * Reads the live count from the coordinator, so a blocked result still reports how many physical
   * applications have happened, or 0 when there is no coordinator.
   */
  private static Result blocked(String detail, ExperimentCoordinator coordinator) {
    return new Result(Status.BLOCKED, null, false, false, false, false, false, false,
        coordinator == null ? 0L : coordinator.runtimeSnapshot().physicalApplications(), detail,
        null);
  }
}
