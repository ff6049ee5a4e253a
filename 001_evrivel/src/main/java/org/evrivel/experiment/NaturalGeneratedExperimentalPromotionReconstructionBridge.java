/*
 * Rebuilds, without any write, the promotion result for a generated candidate that is already
 * EXPERIMENTAL, by finding its AVAILABLE-to-EXPERIMENTAL decision in the disposition event store.
 * reconstruct runs a fixed chain of checks: complete coherent current facts, a registration and
 * runtime context matching the registry, a lifecycle disposition of EXPERIMENTAL, an available
 * commit capability, and an event store whose hash, length and count equal the coherent sources.
 * Only then does it reduce the events and search for the promotion event. Each failure returns
 * early through out with a status that separates drift, a candidate that is not experimental and a
 * broken authority.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Comparator;

/** Reconstructs the durable AVAILABLE-to-EXPERIMENTAL authority for the SAME natural generated
 * candidate from the current event store. It performs no write, no trust snapshot capture, no
 * assignment and no execution. A current EXPERIMENTAL disposition without its accepted promotion event
 * is reported as a health failure rather than permission to manufacture authority from live state. */
public final class NaturalGeneratedExperimentalPromotionReconstructionBridge {
  public enum Status {
    RECONSTRUCTED,
    NOT_EXPERIMENTAL,
    STALE_OR_MISMATCHED,
    HEALTH_FAILURE
  }

  /**
   * The four write and execution flags are false in every result built here, since all paths go
   * through out.
   */
  public record Result(
      Status status,
      ReservationReplayPromotionProductiveCommitBridge.Result promotion,
      String candidateId,
      String promotionEventIdentity,
      long authorityEventCount,
      boolean lifecycleWrite,
      boolean dispositionWrite,
      boolean trustWrite,
      boolean execution,
      String detail) {}

  public Result reconstruct(
      final GeneratedCandidateRegistration registration,
      final GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
      final ExperimentCoordinator coordinator) {
    // Missing or stale inputs are treated as drift, not as a health problem, so the caller can
    // retry with fresher facts.
    if (registration == null
        || current == null
        || coordinator == null
        || !current.ready()
        || current.coherent() == null
        || !current.coherent().ready()
        || current.coherent().stale())
      return out(Status.STALE_OR_MISMATCHED, null, registration, "", 0L, "complete current generated/coherent facts required");
    // The registration passed in must equal the one the registry holds under the same candidate
    // id; a null lookup also fails this test.
    final var durable = current.registry().registrations().get(registration.candidate().candidateId().value());
    final CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle =
        current.coherent().lifecycle() == null
            ? null
            : current.coherent().lifecycle().candidates().get(registration.candidate().candidateId().value());
    // A changed runtime context counts as drift even when the registration itself is unchanged.
    if (!registration.equals(durable)
        || !registration.canonicalRuntimeContext().equals(current.current().canonicalIdentity()))
      return out(Status.STALE_OR_MISMATCHED, null, registration, "", 0L, "registration or current runtime context drifted");
    if (lifecycle == null
        || lifecycle.effectiveDisposition()
            != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)
      return out(Status.NOT_EXPERIMENTAL, null, registration, "", 0L, "candidate is not current EXPERIMENTAL");
    // Without the installed commit capability the event store cannot be read, which is reported as
    // a health failure.
    final var capability = coordinator.productivePromotionCommitCapability();
    if (capability.status()
            != ExperimentCoordinator.ProductivePromotionCommitCapabilityStatus.COMMIT_CAPABILITY_AVAILABLE
        || capability.capability() == null)
      return out(Status.HEALTH_FAILURE, null, registration, "", 0L, "installed disposition authority unavailable: " + capability.detail());
    final CandidateDispositionEventStore.StrictReadResult strict;
    // Both I/O errors and runtime errors from the strict read become a health failure carrying the
    // error message.
    try {
      strict = capability.capability().eventStore().inspectStrict();
    } catch (final IOException | RuntimeException failure) {
      return out(Status.HEALTH_FAILURE, null, registration, "", 0L, "disposition authority inspection failed: " + failure.getMessage());
    }
    final var sources = current.coherent().sources();
    // Hash, byte length and event count must all match the coherent snapshot; any change means new
    // events arrived after the snapshot was taken.
    if (!strict.sha256().equals(sources.eventLogHash())
        || strict.byteLength() != sources.eventLogByteLength()
        || strict.events().size() != sources.eventCount())
      return out(Status.STALE_OR_MISMATCHED, null, registration, "", strict.events().size(), "coherent disposition source advanced");
    CandidateLifecycleSnapshot.CandidateDisposition reduced;
    try {
      // The event log is reduced again rather than trusting the lifecycle view, and a reducer
      // exception means the log failed validation.
      reduced = new CandidateDispositionReducer().effectiveDisposition(registration.candidate().candidateId(), strict.events());
    } catch (final RuntimeException corrupt) {
      return out(Status.HEALTH_FAILURE, null, registration, "", strict.events().size(), "disposition authority failed validation");
    }
    if (reduced != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)
      return out(Status.STALE_OR_MISMATCHED, null, registration, "", strict.events().size(), "durable disposition does not match coherent EXPERIMENTAL");
    // Only a modern decision from AVAILABLE to EXPERIMENTAL for this candidate, with the manual
    // experimental review reason, qualifies. The latest timestamp wins, and event id breaks ties
    // so the choice is repeatable.
    final var promotion = strict.events().stream()
        .filter(event -> event.candidateId().equals(registration.candidate().candidateId()))
        .filter(event -> event.eventType() == CandidateDispositionEvent.EventType.MODERN_DECISION)
        .filter(event -> event.modernDecision() != null)
        .filter(event -> event.modernDecision().previousDisposition()
            == CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE)
        .filter(event -> event.modernDecision().requestedDisposition()
            == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)
        .filter(event -> event.modernDecision().reason()
            == ModernCandidateDecision.Reason.MANUAL_EXPERIMENTAL_REVIEW)
        .max(Comparator.comparingLong(CandidateDispositionEvent::timestampEpochMs)
            .thenComparing(CandidateDispositionEvent::eventId))
        .orElse(null);
    // EXPERIMENTAL state with no such event is a health failure, so live state alone never stands
    // in for the missing authority.
    if (promotion == null)
      return out(Status.HEALTH_FAILURE, null, registration, "", strict.events().size(), "current EXPERIMENTAL candidate has no durable AVAILABLE-to-EXPERIMENTAL authority event");
    // The found event id is reported as ALREADY_COMMITTED with the current event count and all
    // flags false, marking it as existing authority rather than a new commit.
    final var commit = new GeneratedPromotionRequestProductiveCommitHandoff.Result(
        GeneratedPromotionRequestProductiveCommitHandoff.Status.ALREADY_COMMITTED,
        promotion.eventId(),
        registration.candidate().candidateId().value(),
        CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL.name(),
        strict.events().size(),
        false,
        false,
        false,
        false,
        false,
        "durable AVAILABLE-to-EXPERIMENTAL authority reconstructed from current event store");
    final var wrapper = new ReservationReplayPromotionProductiveCommitBridge.Result(
        ReservationReplayPromotionProductiveCommitBridge.Status.ALREADY_COMMITTED,
        commit,
        0,
        1,
        0,
        0,
        false,
        false,
        false,
        false,
        false,
        false,
        "authoritative existing EXPERIMENTAL promotion reconstructed for natural trust evaluation");
    return out(Status.RECONSTRUCTED, wrapper, registration, promotion.eventId(), strict.events().size(), "durable promotion reconstructed without writes");
  }

  /**
   * Copies the candidate id and normalizes null event identity and detail to empty strings, so
   * callers never read null text fields.
   */
  private static Result out(
      final Status status,
      final ReservationReplayPromotionProductiveCommitBridge.Result promotion,
      final GeneratedCandidateRegistration registration,
      final String eventIdentity,
      final long count,
      final String detail) {
    return new Result(
        status,
        promotion,
        registration == null ? "" : registration.candidate().candidateId().value(),
        eventIdentity == null ? "" : eventIdentity,
        count,
        false,
        false,
        false,
        false,
        detail == null ? "" : detail);
  }
}
