/*
 * Arms a second-generation child after checking that the child's parent and original can still be
 * found from the current registry. The check follows each registration's first lineage identity
 * and confirms both links. The generic child1 ARM handoff then does the work, and its status and
 * flags are copied into this class's result.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

/** Child2 ARM route reusing the generic child1 ARM handoff after lineage recapture. */
public final class GeneratedSecondGenerationCorrectiveArmHandoffBridge {
  /**
   * Mirrors the child1 ARM handoff's statuses one to one.
   */
  public enum Status {
    ARMED,
    ALREADY_ARMED,
    BLOCKED,
    STALE_DISCARDED,
    EXPIRED,
    CANCELLED,
    FAILED
  }

  /**
   * arm holds the delegate's result, and it is null only when this class blocks before delegating.
   */
  public record Result(
      Status status,
      String childCandidateId,
      String reservationIdentity,
      boolean armed,
      boolean applied,
      boolean experimentStarted,
      boolean trusted,
      boolean ancestorModified,
      String detail,
      GeneratedCorrectiveChildArmHandoffBridge.Result arm) {}

  public Result arm(
      GeneratedSecondGenerationCorrectiveAdmissionBridge.Result reservation,
      GeneratedCandidateRegistration child,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      String binding,
      ExperimentCoordinator coordinator,
      ManualExperimentAdmissionDryRunService.SuppliedFacts supplied,
      FbbPhysicalStateProbe probe) {
    // The reservation must carry the delegate admission result, because that result, not the
    // wrapper, is what the child1 handoff consumes.
    if (reservation == null || reservation.admission() == null || child == null
        || current == null || current.registry() == null)
      return blocked("exact child2 reservation required");
    // The child is the caller's registration and is not looked up itself; only the parent and the
    // original come from the current registry.
    GeneratedCandidateRegistration parent = parent(child, current.registry());
    GeneratedCandidateRegistration original = parent == null ? null : parent(parent, current.registry());
    // Both lineage links must be listed; a missing ancestor or a link absent from the lineage
    // blocks before any arming.
    if (parent == null || original == null
        || !child.strategySpec().lineage().parentSpecIdentities()
            .contains(parent.strategySpec().identity().value())
        || !parent.strategySpec().lineage().parentSpecIdentities()
            .contains(original.strategySpec().identity().value()))
      return blocked("child2 lineage recapture drift");
    // The recapture supplier, binding, coordinator, supplied facts and probe are all passed
    // through unchanged.
    var armResult = new GeneratedCorrectiveChildArmHandoffBridge()
        .arm(reservation.admission(), child, current, recapture, binding, coordinator, supplied, probe);
    // The switch has no default, so a new delegate status fails compilation until it is mapped.
    Status status = switch (armResult.status()) {
      case ARMED -> Status.ARMED;
      case ALREADY_ARMED -> Status.ALREADY_ARMED;
      case BLOCKED -> Status.BLOCKED;
      case STALE_DISCARDED -> Status.STALE_DISCARDED;
      case EXPIRED -> Status.EXPIRED;
      case CANCELLED -> Status.CANCELLED;
      case FAILED -> Status.FAILED;
    };
    // Never reported as trusted, and ancestors are never reported as modified.
    return new Result(
        status,
        armResult.childCandidateId(),
        armResult.reservationIdentity(),
        armResult.armed(),
        armResult.applied(),
        armResult.experimentStarted(),
        false,
        false,
        armResult.detail(),
        armResult);
  }

  /**
   * Follows only the first listed parent identity and returns the first registration with that
   * spec identity, or null when none does.
   */
  private static GeneratedCandidateRegistration parent(
      GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot registry) {
    String spec = child.strategySpec().lineage().parentSpecIdentities().stream()
        .findFirst().orElse("");
    return registry.registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(spec))
        .findFirst()
        .orElse(null);
  }

  private static Result blocked(String d) {
    return new Result(Status.BLOCKED, "", "", false, false, false, false, false, d, null);
  }
}
