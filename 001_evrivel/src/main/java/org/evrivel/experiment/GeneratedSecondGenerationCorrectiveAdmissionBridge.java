/*
 * Checks that a productive second-generation child still has a two-step lineage in the captured
 * registry, then hands reservation to the first-generation corrective reentry bridge. reserve
 * looks up the child by its id and the parent by the raw result's parent id, and finds the
 * original by following the parent's first lineage identity. Each link must appear in the lineage
 * of the one below it. Only then is the reentry bridge called, and its status and flags are copied
 * through, with trusted always false.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

/** Checks second-generation lineage, then delegates admission to the corrective child reentry route. */
public final class GeneratedSecondGenerationCorrectiveAdmissionBridge {
  /**
   * Mirrors the reentry bridge's statuses one to one.
   */
  public enum Status {
    ALLOW_RESERVED,
    BLOCKED,
    DEFERRED,
    DUPLICATE_SUPPRESSED,
    NO_OPPORTUNITY,
    STALE_DISCARDED,
    FAILED
  }

  /**
   * admission holds the delegate's full result, and it is null only when this class blocks before
   * delegating.
   */
  public record Result(
      Status status,
      String childCandidateId,
      String reservationIdentity,
      boolean reserved,
      boolean armed,
      boolean applied,
      boolean experimentStarted,
      boolean trusted,
      boolean parentModified,
      String detail,
      GeneratedCorrectiveChildAutonomousReentryBridge.Result admission) {}

  public Result reserve(
      GeneratedSecondGenerationSelfHealingProductiveBridge.Result productive,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      GeneratedCandidateAutonomousOpportunityOrchestrator.AdmissionSink sink,
      long ttlNanos) {
    // ttlNanos is not checked here and passes straight to the delegate.
    if (productive == null
        || productive.productive() == null
        || initial == null
        || initial.registry() == null)
      return blocked("registered second-generation child required");
    CorrectiveReentryProductiveSynthesisRegistrationBoundary.Result raw =
        productive.productive().productive();
    GeneratedCandidateRegistration child = initial.registry().registrations()
        .get(productive.childCandidateId());
    // A missing raw productive result leaves parent null, which the lineage check below turns into
    // BLOCKED.
    GeneratedCandidateRegistration parent = raw == null
        ? null
        : initial.registry().registrations().get(raw.parentCandidateId());
    GeneratedCandidateRegistration original = parent == null
        ? null
        : parent(parent, initial.registry());
    // Both links are tested by membership: the child's lineage must list the parent's spec
    // identity, and the parent's lineage must list the original's.
    if (child == null
        || parent == null
        || original == null
        || !child.strategySpec().lineage().parentSpecIdentities().contains(parent.strategySpec().identity().value())
        || !parent.strategySpec().lineage().parentSpecIdentities().contains(original.strategySpec().identity().value()))
      return blocked("second-generation lineage recapture drift");
    // The recapture supplier is not called here; it is passed on with the initial capture.
    var reentry = new GeneratedCorrectiveChildAutonomousReentryBridge().reserve(
        productive.productive(), initial, recapture, sink, ttlNanos);
    Status status = switch (reentry.status()) {
      case ALLOW_RESERVED -> Status.ALLOW_RESERVED;
      case BLOCKED -> Status.BLOCKED;
      case DEFERRED -> Status.DEFERRED;
      case DUPLICATE_SUPPRESSED -> Status.DUPLICATE_SUPPRESSED;
      case NO_OPPORTUNITY -> Status.NO_OPPORTUNITY;
      case STALE_DISCARDED -> Status.STALE_DISCARDED;
      case FAILED -> Status.FAILED;
    };
    // parentModified is filled from the delegate's parentReleased flag.
    return new Result(
        status,
        reentry.childCandidateId(),
        reentry.reservationIdentity(),
        reentry.reserved(),
        reentry.armed(),
        reentry.applied(),
        reentry.experimentStarted(),
        false,
        reentry.parentReleased(),
        reentry.detail(),
        reentry);
  }

  /**
   * Follows only the first listed parent spec identity and returns the first registration whose
   * spec identity equals it, or null when none does.
   */
  private static GeneratedCandidateRegistration parent(
      GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot registry) {
    String spec = child.strategySpec().lineage().parentSpecIdentities().stream()
        .findFirst().orElse("");
    return registry.registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(spec))
        .findFirst().orElse(null);
  }

  /**
   * The null admission marks a result that never reached the reentry bridge.
   */
  private static Result blocked(String d) {
    return new Result(Status.BLOCKED, "", "", false, false, false, false, false, false, d, null);
  }
}
