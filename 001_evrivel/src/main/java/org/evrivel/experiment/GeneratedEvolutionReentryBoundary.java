/*
 * Re-enters a freshly registered evolved child into the generated-candidate opportunity path.
 * provenance() checks that the registration result, the single evolution descendant and the
 * child's current registry entry agree. evaluate() then delegates to the orchestrator for that
 * child through a sink that wraps the caller's admission sink and captures the handoff. The
 * orchestrator status is mapped, counters are bumped, and remember() stores a Snapshot and builds
 * the Result. evaluate, snapshot and admittedHandoff share the instance lock, so the counters,
 * snapshot and handoff move together.
 */
package org.evrivel.experiment;

import java.util.Objects;
import java.util.function.Supplier;

/** Evaluates a present, current direct child on the existing generated-candidate selector path. */
public final class GeneratedEvolutionReentryBoundary {
  private final GeneratedCandidateAutonomousOpportunityOrchestrator orchestrator;
  /**
   * Cumulative counters across evaluate calls, changed only under the instance lock and never
   * reset.
   */
  private long attempts;
  private long reservations;
  private long stales;
  private long duplicates;

  public enum Status {
    ALLOW_RESERVED,
    NO_REGISTERED_CHILD,
    STALE_DISCARDED,
    NO_OPPORTUNITY,
    NO_ACTION,
    ADMISSION_DENIED,
    DUPLICATE_SUPPRESSED,
    FAILED
  }

  public record Inputs(
      GeneratedEvolutionRegistrationBoundary.Result registrationResult,
      GeneratedStrategyEvolutionFeedbackEngine.Result evolutionResult,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      GeneratedCandidateAutonomousOpportunityOrchestrator.AdmissionSink admission,
      long reservationTtlNanos) {
    /**
     * registrationResult and evolutionResult may be null; provenance() then yields
     * NO_REGISTERED_CHILD. The TTL must be positive.
     */
    public Inputs {
      Objects.requireNonNull(initial, "initial");
      Objects.requireNonNull(recapture, "recapture");
      Objects.requireNonNull(admission, "admission");
      if (reservationTtlNanos <= 0) throw new IllegalArgumentException("ttl");
    }
  }

  public record Result(
      Status status,
      String parentCandidateId,
      String evolutionIntentIdentity,
      String childCandidateId,
      String registrationIdentity,
      String opportunityIdentity,
      String selectorResult,
      String admissionResult,
      String reservationIdentity,
      int generation,
      boolean pending,
      boolean childEvidenceInherited,
      boolean armed,
      boolean executionStarted,
      AdmissionHandoff handoff) {
    /**
     * Setting any of these flags throws, so no Result can report inherited evidence, arming or
     * started execution.
     */
    public Result {
      if (childEvidenceInherited || armed || executionStarted)
        throw new IllegalArgumentException("reentry authority overflow");
    }
  }

  public record AdmissionHandoff(
      org.evrivel.experiment.GeneratedCandidateRegistration registration,
      GeneratedCandidateExperimentOpportunitySource.Result opportunity,
      ExperimentSelection selection,
      AutonomousExperimentAdmissionRequest request,
      AutonomousAdmissionReservationResult reservation,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
    public AdmissionHandoff {
      Objects.requireNonNull(registration);
      Objects.requireNonNull(opportunity);
      Objects.requireNonNull(selection);
      Objects.requireNonNull(request);
      Objects.requireNonNull(reservation);
      Objects.requireNonNull(capture);
    }
  }

  public record Snapshot(
      long attempts,
      long admissionAttempts,
      long reservations,
      long staleDiscards,
      long duplicateSuppressions,
      String status,
      String parentCandidateId,
      String evolutionIntentIdentity,
      String evolvedChildId,
      String registrationIdentity,
      String opportunityIdentity,
      String selectorResult,
      String admissionResult,
      String reservationIdentity,
      int generation,
      boolean pending,
      boolean childEvidenceInherited,
      boolean armed,
      boolean executionStarted) {}

  private volatile Snapshot last = empty();
  private volatile AdmissionHandoff lastHandoff;

  public GeneratedEvolutionReentryBoundary() {
    this(new GeneratedCandidateAutonomousOpportunityOrchestrator());
  }

  GeneratedEvolutionReentryBoundary(
      GeneratedCandidateAutonomousOpportunityOrchestrator orchestrator) {
    this.orchestrator = Objects.requireNonNull(orchestrator);
  }

  public synchronized Result evaluate(Inputs inputs) {
    // Counts every call, including those that end with no registered child.
    attempts++;
    var found = provenance(inputs);
    if (found == null) return remember(Status.NO_REGISTERED_CHILD, null, null, null);
    // A one-element array lets the lambda store the handoff, since captured locals must be
    // effectively final. It stays null if the orchestrator never calls the sink.
    AdmissionHandoff[] captured = new AdmissionHandoff[1];
    GeneratedCandidateAutonomousOpportunityOrchestrator.AdmissionSink sink =
        (registration, opportunity, selection, request, ttl) -> {
          var reservation =
              inputs.admission().request(registration, opportunity, selection, request, ttl);
          captured[0] =
              new AdmissionHandoff(
                  registration, opportunity, selection, request, reservation, inputs.initial());
          return reservation;
        };
    var delegated =
        orchestrator.evaluateCandidate(
            new GeneratedCandidateAutonomousOpportunityOrchestrator.Inputs(
                inputs.initial(), inputs.recapture(), sink, inputs.reservationTtlNanos()),
            found.descendant.candidate().candidateId());

    var status =
        switch (delegated.status()) {
          // A requested admission counts as reserved only when the orchestrator reports a pending
          // reservation; otherwise it is ADMISSION_DENIED.
          case ADMISSION_REQUESTED ->
              delegated.pendingReservationPresent()
                  ? Status.ALLOW_RESERVED
                  : Status.ADMISSION_DENIED;
          case STALE_DISCARDED -> Status.STALE_DISCARDED;
          case DUPLICATE_SUPPRESSED, UNCHANGED_MATERIAL_INPUT -> Status.DUPLICATE_SUPPRESSED;
          case NO_OPPORTUNITY, NO_GENERATED_CANDIDATE -> Status.NO_OPPORTUNITY;
          case NO_ACTION -> Status.NO_ACTION;
          // Input that is not ready is reported as stale rather than given its own status.
          case INPUT_NOT_READY -> Status.STALE_DISCARDED;
          case FAILED -> Status.FAILED;
        };
    // If the orchestrator reports a different candidate than the found child, the outcome is
    // discarded as stale. An empty id skips this check.
    if (!delegated.candidateId().isEmpty()
        && !delegated.candidateId().equals(found.descendant.candidate().candidateId().value())) {
      status = Status.STALE_DISCARDED;
    }
    // lastHandoff is replaced only on ALLOW_RESERVED, so it keeps the latest reserved handoff
    // across later calls that do not reserve.
    if (status == Status.ALLOW_RESERVED) {
      reservations++;
      lastHandoff = captured[0];
    }
    if (status == Status.STALE_DISCARDED) stales++;
    if (status == Status.DUPLICATE_SUPPRESSED) duplicates++;
    return remember(status, found, delegated, captured[0]);
  }

  public synchronized Snapshot snapshot() {
    return last;
  }

  public synchronized AdmissionHandoff admittedHandoff() {
    return lastHandoff;
  }

  /**
   * Returns null unless registration succeeded without inherited evidence and the evolution
   * yielded exactly one descendant under EVOLUTION_PREVIEW. The registration result's parent,
   * intent identity, descendant id and spec identity must then all match that descendant.
   */
  private static Provenance provenance(Inputs inputs) {
    if (inputs == null
        || inputs.registrationResult() == null
        || inputs.evolutionResult() == null
        || inputs.registrationResult().status()
            != GeneratedEvolutionRegistrationBoundary.Status.REGISTERED
        || inputs.registrationResult().childEvidenceInherited()
        || inputs.evolutionResult().decision()
            != GeneratedStrategyEvolutionFeedbackEngine.Decision.EVOLUTION_PREVIEW
        || inputs.evolutionResult().descendants().size() != 1) return null;
    var descendant = inputs.evolutionResult().descendants().get(0);
    var intent = descendant.intent();
    var registrationResult = inputs.registrationResult();
    if (!registrationResult.parentCandidateId().equals(intent.parentCandidateId().value())
        || !registrationResult.evolutionIntentIdentity().equals(intent.identity())
        || !registrationResult
            .descendantCandidateId()
            .equals(descendant.candidate().candidateId().value())
        || !registrationResult
            .descendantSpecIdentity()
            .equals(descendant.strategySpec().identity().value())) return null;
    // The child is looked up in the initial capture's registry, not through the recapture
    // supplier.
    var current =
        inputs
            .initial()
            .registry()
            .registrations()
            .get(descendant.candidate().candidateId().value());
    // The current entry must match the promotion's registration identity, the descendant's
    // candidate and spec canonical forms, the intent as hypothesis, the transformation identity
    // and the semantic fingerprint. It must also be BOUND and pass validation; any miss means no
    // registered child.
    if (current == null
        || !current
            .registrationIdentity()
            .equals(registrationResult.promotion().registrationIdentity())
        || !current
            .candidate()
            .canonicalForm()
            .equals(descendant.candidate().canonicalForm())
        || !current
            .strategySpec()
            .canonicalForm()
            .equals(descendant.strategySpec().canonicalForm())
        || !current.hypothesisIdentity().equals(intent.identity())
        || !current
            .transformationIdentity()
            .equals(descendant.strategySpec().lineage().transformationIdentity())
        || !GeneratedCandidateSemanticFingerprint.of(current.strategySpec())
            .equals(registrationResult.semanticFingerprint())
        || current.strategySpec().binding().state() != StrategySpec.BindingState.BOUND
        || !new StrategySpecValidator().validate(current.strategySpec()).valid()) return null;
    return new Provenance(intent, descendant, current);
  }

  /**
   * A missing provenance or delegated result leaves the matching fields empty or zero. The
   * selector result and admission attempts are read from the orchestrator's own snapshot.
   */
  private Result remember(
      Status status,
      Provenance found,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Result delegated,
      AdmissionHandoff handoff) {
    var parent = found == null ? "" : found.intent.parentCandidateId().value();
    var intent = found == null ? "" : found.intent.identity();
    var child = found == null ? "" : found.descendant.candidate().candidateId().value();
    var registration = found == null ? "" : found.registration.registrationIdentity();
    var opportunity = delegated == null ? "" : delegated.opportunityIdentity();
    var selector = delegated == null ? "" : orchestrator.snapshot().selectorResult();
    var admission =
        delegated == null || delegated.reservation() == null
            ? ""
            : delegated.reservation().status().name();
    var reservation =
        delegated == null || delegated.reservation() == null
            ? ""
            : delegated.reservation().leaseIdentity();
    int generation =
        found == null ? 0 : found.descendant.strategySpec().lineage().generation();
    // pending, like the attached handoff, is set only for ALLOW_RESERVED.
    boolean pending = status == Status.ALLOW_RESERVED;
    long admissionAttempts = orchestrator.snapshot().admissionAttempts();
    last =
        new Snapshot(
            attempts,
            admissionAttempts,
            reservations,
            stales,
            duplicates,
            status.name(),
            parent,
            intent,
            child,
            registration,
            opportunity,
            selector,
            admission,
            reservation,
            generation,
            pending,
            false,
            false,
            false);
    return new Result(
        status,
        parent,
        intent,
        child,
        registration,
        opportunity,
        selector,
        admission,
        reservation,
        generation,
        pending,
        false,
        false,
        false,
        status == Status.ALLOW_RESERVED ? handoff : null);
  }

  private static Snapshot empty() {
    return new Snapshot(
        0, 0, 0, 0, 0, "NOT_EVALUATED", "", "", "", "", "", "", "", "", 0, false, false, false,
        false);
  }

  private record Provenance(
      EvolutionIntent intent,
      GeneratedStrategyEvolutionFeedbackEngine.Descendant descendant,
      GeneratedCandidateRegistration registration) {}
}
