/*
 * Turns one ALLOW_RESERVED corrective-child reservation with its v2 registration into a pending
 * ARM. It reruns the admission dry run against the current capture to get a fresh decision and
 * lease seed. From that decision and the child registration it rebuilds the durable opportunity,
 * admission and reservation results that GeneratedPendingReservationArmBridge.arm consumes. The
 * bridge's status is folded into this class's smaller Status set. The Result keeps the bridge
 * instance, its result, the seed and the reservation, which
 * GeneratedCorrectiveChildApplyPreflightHandoffBridge later requires and reuses.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

/** Converts one reserved corrective child into a pending ARM through the
 * generated pending reservation arm bridge. */
public final class GeneratedCorrectiveChildArmHandoffBridge {
  /**
   * Each status except BLOCKED mirrors a same-named arm-bridge outcome, with ARMED standing for
   * ARMED_NOT_STARTED.
   */
  public enum Status { ARMED, ALREADY_ARMED, BLOCKED, STALE_DISCARDED, EXPIRED, CANCELLED, FAILED }

  /**
   * armBridge, armResult, seed and reservation are what the apply preflight handoff checks before
   * it will proceed.
   */
  public record Result(Status status, String childCandidateId, String reservationIdentity,
      boolean armed, boolean applied, boolean experimentStarted, String detail,
      GeneratedPendingReservationArmBridge armBridge,
      GeneratedPendingReservationArmBridge.Result armResult,
      ManualExperimentAdmissionPolicy.LeaseSeed seed,
      GeneratedCorrectiveChildAutonomousReentryBridge.Result reservation,
      GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission) {}

  public Result arm(GeneratedCorrectiveChildAutonomousReentryBridge.Result reservation,
      GeneratedCandidateRegistration child,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      String runtimeBinding, ExperimentCoordinator coordinator,
      ManualExperimentAdmissionDryRunService.SuppliedFacts supplied,
      FbbPhysicalStateProbe physicalProbe) {
    // runtimeBinding is passed through unchecked here; every other input must be present, the
    // reservation must be ALLOW_RESERVED with a handoff, and the child must be schema version 2.
    if (reservation == null || child == null || current == null || recapture == null
        || coordinator == null || supplied == null || physicalProbe == null
        || reservation.status() != GeneratedCorrectiveChildAutonomousReentryBridge.Status.ALLOW_RESERVED
        || reservation.handoff() == null
        || child.schemaVersion() != 2)
      return blocked("exact corrective reservation required");
    var handoff = reservation.handoff();
    if (!exact(reservation, child, current, handoff))
      return blocked("child/reservation provenance drift");
    var opportunity = handoff.opportunity();
    // The dry run reuses the opportunity's selector catalog, executors and input, but evaluates
    // against current.current() rather than the capture the opportunity came from.
    var policyService = new ManualExperimentAdmissionDryRunService(
        opportunity.selectorCatalog(), opportunity.selectorExecutors(), physicalProbe);
    var evaluation = policyService.dryRunCandidate(handoff.request().candidateId(),
        handoff.request().requestIdentity(), handoff.request().policyPurpose(),
        opportunity.selectorInput(), current.current(), supplied);
    // Any dry-run status other than EVALUATED yields BLOCKED, so arm is only reached with a fresh
    // evaluation.
    if (evaluation.status() != ManualExperimentAdmissionDryRunService.Status.EVALUATED)
      return blocked("fresh admission seed unavailable");
    // Candidate, strategy, fingerprint, registration, lineage, context, side and source all come
    // from the child registration; Enum.valueOf throws IllegalArgumentException if runtimeSide is
    // not a RuntimeSideDomain constant name.
    var durable = new DurableGeneratedCandidateOpportunityBridge.Result(
        DurableGeneratedCandidateOpportunityBridge.Status.EVALUATED, opportunity,
        child.candidate().candidateId().value(), child.strategySpec().identity().value(),
        GeneratedCandidateSemanticFingerprint.of(child.strategySpec()),
        child.registrationIdentity(), lineage(child.strategySpec()),
        child.canonicalRuntimeContext(),
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(child.runtimeSide()),
        child.adapterSourceIdentity(), false, false, false, false, false, false,
        "exact corrective child");
    // The admission decision is taken from the fresh evaluation, while opportunity and request
    // identities come from the original handoff.
    var durableAdmission = new GeneratedOpportunityAdmissionReadOnlyHandoff.Result(
        GeneratedOpportunityAdmissionReadOnlyHandoff.Status.EVALUATED, evaluation.decision().decision(),
        opportunity.opportunityIdentity(), handoff.request().requestIdentity(),
        child.candidate().candidateId().value(), child.canonicalRuntimeContext(),
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(child.runtimeSide()),
        child.adapterSourceIdentity(),
        false, false, false, false, false, false, false, "exact corrective admission",
        handoff.request(), evaluation, durable);
    var reservationResult = new GeneratedAdmissionReservationBridge.Result(
        handoff.reservation(), true, false, false, false, false, false, false, "exact corrective lease");
    // The instance is returned in the Result because the apply preflight later calls
    // GeneratedArmedApplyPreflightBridge with this same armBridge.
    var armBridge = new GeneratedPendingReservationArmBridge();
    var result = armBridge.arm(durableAdmission, reservationResult, child, current, recapture,
        runtimeBinding, coordinator);
    // The switch expression has no default, so a new arm-bridge status fails to compile until it
    // is mapped here. PREFLIGHT_READY, NO_RESERVATION and RESTART_REQUIRED_NOT_HOT_ARMED all
    // become BLOCKED.
    Status status = switch (result.status()) {
      case ARMED_NOT_STARTED -> Status.ARMED;
      case ALREADY_ARMED -> Status.ALREADY_ARMED;
      case STALE_DISCARDED -> Status.STALE_DISCARDED;
      case EXPIRED -> Status.EXPIRED;
      case CANCELLED -> Status.CANCELLED;
      case FAILED -> Status.FAILED;
      case NO_RESERVATION, PREFLIGHT_READY, RESTART_REQUIRED_NOT_HOT_ARMED -> Status.BLOCKED;
    };
    // The seed is null when the decision has no lease seed, and the apply preflight's exact check
    // then rejects this result.
    return new Result(status, child.candidate().candidateId().value(),
        handoff.reservation().leaseIdentity(), result.armed(), result.applied(),
        result.experimentStarted(), result.detail(), armBridge, result,
        evaluation.decision().leaseSeed().orElse(null), reservation, durableAdmission);
  }

  /**
   * Takes the parent from the handoff registration's first lineage parent; that registration must
   * equal the child and belong to an ALLOW_RESERVED reservation. The parent must be QUARANTINED
   * and share the child's context, side and source.
   */
  private static boolean exact(
      final GeneratedCorrectiveChildAutonomousReentryBridge.Result reservation,
      final GeneratedCandidateRegistration child,
      final GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture,
      final GeneratedEvolutionReentryBoundary.AdmissionHandoff handoff) {
    var parentSpec = handoff.registration().strategySpec().lineage().parentSpecIdentities()
        .stream().findFirst().orElse("");
    var parent = capture.registry().registrations().values().stream()
        .filter(entry -> entry.strategySpec().identity().value().equals(parentSpec))
        .findFirst().orElse(null);
    return handoff.registration().equals(child)
        && reservation.childCandidateId().equals(child.candidate().candidateId().value())
        && reservation.registrationIdentity().equals(child.registrationIdentity())
        && handoff.reservation().status() == AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED
        && parent != null && child.canonicalRuntimeContext().equals(parent.canonicalRuntimeContext())
        && child.runtimeSide().equals(parent.runtimeSide())
        && child.adapterSourceIdentity().equals(parent.adapterSourceIdentity())
        && child.canonicalRuntimeContext().equals(capture.current().canonicalIdentity())
        && capture.coherent().lifecycle().candidates().get(parent.candidate().candidateId().value()) != null
        && capture.coherent().lifecycle().candidates().get(parent.candidate().candidateId().value())
        .effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
  }

  /**
   * The hash covers the lineage's toString text, so it changes whenever that text format changes.
   */
  private static String lineage(final StrategySpec spec) {
    return "sha256:" + ContractValues.sha256(spec.lineage().toString());
  }

  /**
   * Ids are empty strings, every flag is false, and every nested object is null.
   */
  private static Result blocked(final String detail) {
    return new Result(Status.BLOCKED, "", "", false, false, false, detail,
        null, null, null, null, null);
  }
}
