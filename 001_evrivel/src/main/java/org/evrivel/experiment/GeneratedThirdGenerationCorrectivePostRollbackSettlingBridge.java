/*
 * Opens post-rollback recovery for a third-generation child, but only when the measurement bridge
 * reports a rollback under way. The baseline must be restored, after exactly one physical
 * application. A fresh recapture must resolve the child and three parents, tie the child to the
 * current canonical identity and show all three parents QUARANTINED. A shared second-generation
 * settling bridge then receives the measured result and that pinned capture. Its status maps by
 * name, and the causal, knowledge, evidence, lifecycle and trust flags are false in every result.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Opens post-rollback recovery for exactly the rolled-back child3 target. */
public final class GeneratedThirdGenerationCorrectivePostRollbackSettlingBridge {
  public enum Status { RECOVERY_OPEN, ALREADY_OPEN, BLOCKED }

  /**
   * baselineRestored through physicalApplications come from the delegate's result when it ran;
   * settled is null when this class blocks.
   */
  public record Result(Status status, boolean baselineRestored, boolean recoveryOpened,
                       boolean recoverySampled, long physicalApplications,
                       boolean causalFinalized, boolean knowledgeWrite, boolean evidenceWrite,
                       boolean lifecycleWrite, boolean trustWrite, String detail,
                       GeneratedSecondGenerationCorrectivePostRollbackSettlingBridge.Result settled) {}

  /**
   * Shared across calls; settle is synchronized, so calls on one bridge instance reach it one at a
   * time.
   */
  private final GeneratedSecondGenerationCorrectivePostRollbackSettlingBridge delegate =
      new GeneratedSecondGenerationCorrectivePostRollbackSettlingBridge();

  public synchronized Result settle(
      GeneratedThirdGenerationCorrectiveMeasurementInitialRollbackBridge.Result measured,
      ExperimentCoordinator coordinator, FriendlyByteBufPilotIntervention pilot,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      BooleanSupplier typedRuntimeFreshness, Runnable recoveryAdvancerWithoutAdministrativeClosure,
      int recoveryTickLimit) {
    // Both ROLLING_BACK and ALREADY_ROLLING_BACK pass, so a repeated call is accepted.
    // physicalApplications must be exactly 1; a count of 0 or 2 blocks.
    if (measured == null || (measured.status()
            != GeneratedThirdGenerationCorrectiveMeasurementInitialRollbackBridge
            .Status.ROLLING_BACK
        && measured.status() != GeneratedThirdGenerationCorrectiveMeasurementInitialRollbackBridge
            .Status.ALREADY_ROLLING_BACK) || measured.measured() == null
        || !measured.baselineRestored() || measured.physicalApplications() != 1L
        || recapture == null) {
      return blocked("exact child3 ROLLING_BACK required", coordinator);
    }
    // A throwing recapture becomes null and fails exact, turning the exception into a blocked
    // result.
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture;
    try {
      capture = recapture.get();
    } catch (RuntimeException rejected) {
      capture = null;
    }
    if (!exact(measured, capture)) {
      return blocked("child3 settling lineage or rollback drift", coordinator);
    }
    // Pins the delegate's supplier to the capture exact just approved, so the delegate cannot see
    // a different snapshot.
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture authoritative = capture;
    GeneratedSecondGenerationCorrectivePostRollbackSettlingBridge.Result settled =
        delegate.settle(measured.measured(), coordinator, pilot, () -> authoritative,
            typedRuntimeFreshness, recoveryAdvancerWithoutAdministrativeClosure, recoveryTickLimit);
    // The switch has no default, so a new delegate status breaks compilation instead of being
    // mapped silently.
    Status status = switch (settled.status()) {
      case RECOVERY_OPEN -> Status.RECOVERY_OPEN;
      case ALREADY_OPEN -> Status.ALREADY_OPEN;
      case BLOCKED -> Status.BLOCKED;
    };
    return new Result(status, settled.baselineRestored(), settled.recoveryOpened(),
        settled.recoverySampled(), settled.physicalApplications(), false, false, false, false,
        false, settled.detail(), settled);
  }

  /**
   * Reaches the child id through the applied and started results nested in the measurement; if
   * either is absent, the check fails before any registry lookup.
   */
  private static boolean exact(
      GeneratedThirdGenerationCorrectiveMeasurementInitialRollbackBridge.Result measurement,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
    if (capture == null || capture.registry() == null
        || measurement.measured().applied() == null
        || measurement.measured().applied().started() == null) {
      return false;
    }
    GeneratedCandidateRegistration child = capture.registry().registrations().get(
        measurement.measured().applied().started().childCandidateId());
    GeneratedCandidateRegistration middle =
        child == null ? null : parent(child, capture.registry());
    GeneratedCandidateRegistration ancestor =
        middle == null ? null : parent(middle, capture.registry());
    GeneratedCandidateRegistration origin =
        ancestor == null ? null : parent(ancestor, capture.registry());
    if (child == null || middle == null || ancestor == null || origin == null) {
      return false;
    }
    // Runtime side and adapter source are not compared here. Only the canonical context, the
    // lineage links and the three QUARANTINED forebears matter, and a missing entry fails.
    Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> entries =
        capture.coherent().lifecycle().candidates();
    CandidateLifecycleMaterializedSnapshot.CandidateEntry middleEntry =
        entries.get(middle.candidate().candidateId().value());
    CandidateLifecycleMaterializedSnapshot.CandidateEntry ancestorEntry =
        entries.get(ancestor.candidate().candidateId().value());
    CandidateLifecycleMaterializedSnapshot.CandidateEntry originEntry =
        entries.get(origin.candidate().candidateId().value());
    return child.canonicalRuntimeContext()
        .equals(capture.current().canonicalIdentity())
        && child.strategySpec().lineage().parentSpecIdentities()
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
   * Reports the coordinator's live application count, or 0 without a coordinator; all other flags
   * are false and no nested result is attached.
   */
  private static Result blocked(String detail, ExperimentCoordinator coordinator) {
    return new Result(Status.BLOCKED, false, false, false,
        coordinator == null ? 0L : coordinator.runtimeSnapshot().physicalApplications(), false,
        false, false, false, false, detail, null);
  }
}
