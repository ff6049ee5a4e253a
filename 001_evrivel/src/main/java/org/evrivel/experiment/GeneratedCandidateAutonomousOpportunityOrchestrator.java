/*
 * Turns one initial runtime capture into at most one call to the admission sink per evaluation.
 * The caller's capture is first checked for readiness. A repeat of the same input identity for the
 * same runtime key is then suppressed. Registrations are walked in registry iteration order: each
 * gets an executor set and an opportunity verdict from the source. The walk ends at the first
 * stale verdict, or at the first observable trial, which yields a non-proposing selection, a
 * duplicate fence or an admission request. Counters, the last result and two insertion-ordered
 * bounded maps are instance state, touched only inside synchronized methods and read back through
 * snapshot.
 */
package org.evrivel.experiment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Turns refreshed platform inputs into at most one capped reservation request.
 *
 * <p>Same-runtime repeats of an unchanged material input are suppressed before
 * candidate work. Admission is requested only for an opportunity and bounded
 * selector proposal; the synchronous admission contract does not itself arm
 * generated execution.
 */
public final class GeneratedCandidateAutonomousOpportunityOrchestrator {
  /**
   * Caps the registrations inspected in one call; those skipped by the required-candidate filter
   * do not count toward it.
   */
  public static final int MAX_CANDIDATES_INSPECTED = 32;
  /**
   * Also reused as the cap on how many runtime keys keep a remembered input identity.
   */
  public static final int MAX_OPPORTUNITIES = 8;
  public static final int MAX_PROPOSALS = 1;
  public static final int MAX_ADMISSION_ATTEMPTS = 1;
  /**
   * Once more fences than this are held, the oldest inserted fence is evicted, so a very old
   * opportunity can be attempted again.
   */
  private static final int MAX_MATERIAL_FENCES = 64;

  private final GeneratedCandidateExperimentOpportunitySource source;

  public enum Status {
    INPUT_NOT_READY,
    UNCHANGED_MATERIAL_INPUT,
    NO_GENERATED_CANDIDATE,
    NO_OPPORTUNITY,
    NO_ACTION,
    STALE_DISCARDED,
    DUPLICATE_SUPPRESSED,
    ADMISSION_REQUESTED,
    FAILED
  }

  public record Capture(
      GeneratedCandidateRegistry.Snapshot registry,
      CandidateCatalog catalog,
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      String observedTargetKey,
      long serverSessionId,
      long reloadEpoch) {
    /**
     * A null target key becomes "", which later makes ready() false rather than failing here. Zero
     * identities pass construction, but ready() still demands a positive session id.
     */
    public Capture {
      Objects.requireNonNull(registry, "registry");
      Objects.requireNonNull(catalog, "catalog");
      Objects.requireNonNull(coherent, "coherent");
      Objects.requireNonNull(current, "current");
      observedTargetKey = observedTargetKey == null ? "" : observedTargetKey;
      if (serverSessionId < 0 || reloadEpoch < 0) {
        throw new IllegalArgumentException("runtime identities must be non-negative");
      }
    }

    /**
     * All five conditions must hold; a degraded registry, an unready coherent snapshot, an
     * undescribed context, a blank target or session id 0 each yields INPUT_NOT_READY.
     */
    boolean ready() {
      return registry.health().status() != GeneratedCandidateRegistry.Status.DEGRADED
          && coherent.ready()
          && current.availability() == CurrentDecisionContext.Availability.DESCRIBED
          && !observedTargetKey.isBlank()
          && serverSessionId > 0;
    }
  }

  @FunctionalInterface
  public interface AdmissionSink {
    /**
     * Called at most once per evaluation, and only after the material fence for that opportunity
     * has been recorded.
     */
    AutonomousAdmissionReservationResult request(
        GeneratedCandidateRegistration registration,
        GeneratedCandidateExperimentOpportunitySource.Result opportunity,
        ExperimentSelection selection,
        AutonomousExperimentAdmissionRequest request,
        long reservationTtlNanos);
  }

  public record Inputs(
      Capture initial,
      Supplier<Capture> recapture,
      AdmissionSink admission,
      long reservationTtlNanos) {
    /**
     * The TTL is not interpreted here; it is handed unchanged to the admission sink.
     */
    public Inputs {
      Objects.requireNonNull(initial, "initial");
      Objects.requireNonNull(recapture, "recapture");
      Objects.requireNonNull(admission, "admission");
      if (reservationTtlNanos <= 0L) {
        throw new IllegalArgumentException("positive reservation TTL required");
      }
    }
  }

  public record Result(
      Status status,
      int candidatesInspected,
      int opportunitiesFound,
      String candidateId,
      String registrationIdentity,
      String opportunityIdentity,
      String selectionIdentity,
      String admissionRequestIdentity,
      AutonomousAdmissionReservationResult reservation,
      String detail) {
    /**
     * Null identity and detail strings become "", so readers such as snapshot() can test isEmpty()
     * without null checks.
     */
    public Result {
      Objects.requireNonNull(status, "status");
      candidateId = text(candidateId);
      registrationIdentity = text(registrationIdentity);
      opportunityIdentity = text(opportunityIdentity);
      selectionIdentity = text(selectionIdentity);
      admissionRequestIdentity = text(admissionRequestIdentity);
      detail = text(detail);
    }

    public boolean pendingReservationPresent() {
      return reservation != null
          && reservation.status() == AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED;
    }

    /**
     * These three flags return false whatever the reservation status is; an allowed reservation
     * only shows up through pendingReservationPresent().
     */
    public boolean armed() {
      return false;
    }

    public boolean executionStarted() {
      return false;
    }

    public boolean authorityGranted() {
      return false;
    }
  }

  public record Snapshot(
      long invocations,
      long materialEvaluations,
      long candidatesInspected,
      long opportunities,
      long proposals,
      long admissionAttempts,
      long reservations,
      long staleDiscards,
      long suppressedDuplicates,
      String lastStatus,
      String selectedCandidate,
      String registrationIdentity,
      String opportunityIdentity,
      String selectorResult,
      String admissionRequestIdentity,
      String admissionResult,
      boolean pendingReservationPresent,
      boolean armed,
      boolean executionStarted,
      boolean authorityGranted,
      String detail) {}

  /**
   * Used as a bounded set (values are always TRUE); insertion order decides which fence putFence
   * evicts first.
   */
  private final LinkedHashMap<String, Boolean> materialFences = new LinkedHashMap<>();
  /**
   * Maps a runtime key (context identity, session, reload epoch) to the input identity last
   * evaluated under it.
   */
  private final LinkedHashMap<String, String> lastInputByRuntime = new LinkedHashMap<>();
  private long invocations;
  private long materialEvaluations;
  private long candidatesInspected;
  private long opportunities;
  private long proposals;
  private long admissionAttempts;
  private long reservations;
  private long staleDiscards;
  private long suppressedDuplicates;
  /**
   * Gives snapshot() a defined last result before evaluate has ever been called.
   */
  private Result last = result(Status.INPUT_NOT_READY, 0, 0, null, null, null, null, null, null,
      "not invoked");

  public GeneratedCandidateAutonomousOpportunityOrchestrator() {
    this(new GeneratedCandidateExperimentOpportunitySource());
  }

  /**
   * Package-private so an alternative opportunity source can be supplied; the public constructor
   * uses a default one.
   */
  GeneratedCandidateAutonomousOpportunityOrchestrator(
      GeneratedCandidateExperimentOpportunitySource source) {
    this.source = Objects.requireNonNull(source, "source");
  }

  public synchronized Result evaluate(Inputs inputs) {
    return evaluateCandidate(inputs, null);
  }

  /**
   * Same bounded evaluation, restricted to the required candidate when one is given.
   */
  public synchronized Result evaluateCandidate(Inputs inputs, CandidateId requiredCandidate) {
    Objects.requireNonNull(inputs, "inputs");
    // Counted on every call, including calls that stop at the readiness or unchanged-input checks.
    invocations++;
    Capture initial = inputs.initial();
    if (!initial.ready()) {
      return remember(result(Status.INPUT_NOT_READY, 0, 0, null, null, null, null, null, null,
          "coherent generated runtime input unavailable"));
    }

    // For example, context identity "ctx", session 7 and reload epoch 2 give the key "ctx|7|2".
    String runtimeKey = initial.current().canonicalIdentity()
        + "|" + initial.serverSessionId() + "|" + initial.reloadEpoch();
    String inputIdentity = inputIdentity(initial);
    // A match means nothing that feeds inputIdentity has changed since the last evaluation under
    // this runtime. Only the invocation counter moves.
    if (inputIdentity.equals(lastInputByRuntime.get(runtimeKey))) {
      return remember(result(Status.UNCHANGED_MATERIAL_INPUT, 0, 0, null, null, null, null,
          null, null, "same generated material input"));
    }
    // Stored before any candidate work, so an input that ended in FAILED, NO_OPPORTUNITY or an
    // empty registry is also suppressed when repeated unchanged.
    lastInputByRuntime.put(runtimeKey, inputIdentity);
    // Re-putting an existing key keeps its original insertion position, so eviction removes the
    // key first inserted, not the one least recently refreshed.
    while (lastInputByRuntime.size() > MAX_OPPORTUNITIES) {
      lastInputByRuntime.remove(lastInputByRuntime.keySet().iterator().next());
    }
    if (initial.registry().registrations().isEmpty()) {
      return remember(result(Status.NO_GENERATED_CANDIDATE, 0, 0, null, null, null, null, null,
          null, "generated registry is empty"));
    }

    materialEvaluations++;
    int inspected = 0;
    int found = 0;
    try {
      for (GeneratedCandidateRegistration registration
          : initial.registry().registrations().values()) {
        // The filter runs before the cap check, so non-matching registrations never consume the
        // inspection budget.
        if (requiredCandidate != null
            && !registration.candidate().candidateId().equals(requiredCandidate)) {
          continue;
        }
        if (inspected >= MAX_CANDIDATES_INSPECTED || found >= MAX_OPPORTUNITIES) {
          break;
        }
        inspected++;
        candidatesInspected++;
        // A registration with no catalog entry still goes to the source, but with an empty
        // executor registry.
        CandidateCatalogEntry entry =
            initial.catalog().find(registration.candidate().candidateId()).orElse(null);
        CandidateExecutorRegistry executors = exactExecutors(registration, entry);
        // The freshness lambda lets the source trigger a recapture; the caller's recapture
        // supplier runs only if the source asks for freshness.
        GeneratedCandidateExperimentOpportunitySource.Result opportunity =
            source.evaluate(registration, initial.registry(), initial.catalog(), initial.coherent(),
                initial.current(), executors, initial.observedTargetKey(),
                initial.serverSessionId(), initial.reloadEpoch(),
                () -> recapturedFreshness(inputs.recapture(), registration));
        // A stale verdict for any one candidate ends the whole evaluation instead of moving on to
        // the next registration.
        if (opportunity.status()
            == GeneratedCandidateExperimentOpportunitySource.Status.STALE_DISCARDED) {
          staleDiscards++;
          return remember(result(Status.STALE_DISCARDED, inspected, found,
              registration.candidate().candidateId().value(), registration.registrationIdentity(),
              "", "", "", null, opportunity.reasons().toString()));
        }
        // Every status other than FIRST_OBSERVABLE_TRIAL, besides STALE_DISCARDED above, skips
        // this registration.
        if (opportunity.status()
            != GeneratedCandidateExperimentOpportunitySource.Status.FIRST_OBSERVABLE_TRIAL) {
          continue;
        }
        found++;
        opportunities++;
        // From here every branch returns, so the first observable trial found is the only one
        // acted on in a call.
        ExperimentSelection selection = opportunity.select(initial.current());
        if (selection.status() != ExperimentSelection.Status.PROPOSE_EXPERIMENT) {
          return remember(result(Status.NO_ACTION, inspected, found,
              registration.candidate().candidateId().value(), registration.registrationIdentity(),
              opportunity.opportunityIdentity(), selection.canonicalIdentity(), "", null,
              selection.status().name() + ":" + selection.reason().name()));
        }
        proposals++;
        // Built before the fence check so a DUPLICATE_SUPPRESSED result can still report the
        // request identity.
        AutonomousExperimentAdmissionRequest request =
            AutonomousExperimentAdmissionRequest.from(selection, opportunity.signals(),
                initial.serverSessionId(), initial.reloadEpoch());
        // The fence changes if the registration, the context, the evidence gap, the session or the
        // reload epoch changes, so any of these re-opens admission.
        String fence = materialFence(registration, opportunity, initial);
        if (materialFences.containsKey(fence)) {
          suppressedDuplicates++;
          return remember(result(Status.DUPLICATE_SUPPRESSED, inspected, found,
              registration.candidate().candidateId().value(), registration.registrationIdentity(),
              opportunity.opportunityIdentity(), selection.canonicalIdentity(),
              request.requestIdentity(), null,
              "same material generated opportunity already attempted"));
        }
        // Recorded before the sink runs; if the sink throws, the call ends FAILED but the fence
        // stays, and the same opportunity is later suppressed.
        putFence(fence);
        admissionAttempts++;
        AutonomousAdmissionReservationResult reservation =
            inputs.admission().request(registration, opportunity, selection, request,
                inputs.reservationTtlNanos());
        // The result status is ADMISSION_REQUESTED whatever the sink answered; only an
        // ALLOW_RESERVED answer increments the reservation counter.
        if (reservation.status()
            == AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED) {
          reservations++;
        }
        return remember(result(Status.ADMISSION_REQUESTED, inspected, found,
            registration.candidate().candidateId().value(), registration.registrationIdentity(),
            opportunity.opportunityIdentity(), selection.canonicalIdentity(),
            request.requestIdentity(), reservation,
            reservation.status().name() + ":" + reservation.reason()));
      }
      return remember(result(found == 0 ? Status.NO_OPPORTUNITY : Status.NO_ACTION, inspected,
          found, null, null, null, null, null, null,
          found == 0 ? "no legitimate generated opportunity" : "no proposal"));
    } catch (Throwable failure) {
      return remember(result(Status.FAILED, inspected, found, null, null, null, null, null, null,
          failure.getClass().getSimpleName()));
    }
  }

  /**
   * Cumulative counters come from the instance, the remaining fields from the last remembered
   * result; the selector field is PROPOSE_EXPERIMENT whenever that result carries a selection
   * identity.
   */
  public synchronized Snapshot snapshot() {
    AutonomousAdmissionReservationResult reservation = last.reservation();
    return new Snapshot(invocations, materialEvaluations, candidatesInspected, opportunities,
        proposals, admissionAttempts, reservations, staleDiscards, suppressedDuplicates,
        last.status().name(), last.candidateId(), last.registrationIdentity(),
        last.opportunityIdentity(),
        last.selectionIdentity().isEmpty() ? "" : "PROPOSE_EXPERIMENT",
        last.admissionRequestIdentity(),
        reservation == null ? "" : reservation.status().name(),
        last.pendingReservationPresent(), false, false, false, last.detail());
  }

  /**
   * Yields no executors when the catalog has no entry or the strategy binding is not BOUND.
   * Otherwise it yields exactly one binding, built from the catalog entry and the spec's
   * implementation key.
   */
  private static CandidateExecutorRegistry exactExecutors(
      GeneratedCandidateRegistration registration, CandidateCatalogEntry entry) {
    if (entry == null
        || registration.strategySpec().binding().state()
            != StrategySpec.BindingState.BOUND) {
      return new CandidateExecutorRegistry(List.of());
    }
    return new CandidateExecutorRegistry(List.of(
        CandidateExecutorBinding.fromCatalog(
            entry, registration.strategySpec().binding().implementationKey())));
  }

  /**
   * Returns null when the recapture yields nothing, the candidate vanished or its registration
   * identity differs. Otherwise the freshness is computed from the fresh capture, not the initial
   * one.
   */
  private static GeneratedCandidateExperimentOpportunitySource.Freshness recapturedFreshness(
      Supplier<Capture> recapture, GeneratedCandidateRegistration registration) {
    Capture fresh = recapture.get();
    if (fresh == null) {
      return null;
    }
    GeneratedCandidateRegistration current =
        fresh.registry().registrations().get(registration.candidate().candidateId().value());
    if (current == null
        || !current.registrationIdentity().equals(registration.registrationIdentity())) {
      return null;
    }
    return GeneratedCandidateExperimentOpportunitySource.freshness(current,
        fresh.registry(), fresh.coherent(), fresh.current(),
        fresh.serverSessionId(), fresh.reloadEpoch());
  }

  private static String materialFence(GeneratedCandidateRegistration registration,
      GeneratedCandidateExperimentOpportunitySource.Result opportunity, Capture capture) {
    // Capacity is only a sizing hint; longer content still fits.
    StringBuilder out = new StringBuilder(512);
    ContractValues.appendCanonical(out, "registration", registration.registrationIdentity());
    ContractValues.appendCanonical(out, "candidate", registration.candidate().candidateId().value());
    ContractValues.appendCanonical(out, "context", capture.current().canonicalIdentity());
    ContractValues.appendCanonical(out, "gap", opportunity.evidenceGapIdentity());
    ContractValues.appendCanonical(out, "session", Long.toString(capture.serverSessionId()));
    ContractValues.appendCanonical(out, "reload", Long.toString(capture.reloadEpoch()));
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  /**
   * The registry's chain head and registration count, the coherent generation, the coherent
   * sources, the context, the target and the runtime ids all feed the hash. A change in any one
   * makes the next evaluation run in full.
   */
  private static String inputIdentity(Capture capture) {
    StringBuilder out = new StringBuilder(384);
    ContractValues.appendCanonical(out, "registry", capture.registry().health().chainHead());
    ContractValues.appendCanonical(out, "count",
        Integer.toString(capture.registry().registrations().size()));
    ContractValues.appendCanonical(out, "generation",
        Long.toString(capture.coherent().generationId()));
    ContractValues.appendCanonical(out, "source",
        ModernDecisionEvidence.coherentSourceIdentity(capture.coherent().sources()));
    ContractValues.appendCanonical(out, "context", capture.current().canonicalIdentity());
    ContractValues.appendCanonical(out, "target", capture.observedTargetKey());
    ContractValues.appendCanonical(out, "session", Long.toString(capture.serverSessionId()));
    ContractValues.appendCanonical(out, "reload", Long.toString(capture.reloadEpoch()));
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  private void putFence(String identity) {
    materialFences.put(identity, Boolean.TRUE);
    while (materialFences.size() > MAX_MATERIAL_FENCES) {
      materialFences.remove(materialFences.keySet().iterator().next());
    }
  }

  /**
   * Every return path of evaluateCandidate goes through here, so snapshot() always reflects the
   * latest outcome.
   */
  private Result remember(Result result) {
    last = result;
    return result;
  }

  private static Result result(Status status, int inspected, int opportunities, String candidate,
      String registration, String opportunity, String selection, String request,
      AutonomousAdmissionReservationResult reservation, String detail) {
    return new Result(status, inspected, opportunities, candidate, registration, opportunity,
        selection, request, reservation, detail);
  }

  private static String text(String value) {
    return value == null ? "" : value;
  }
}
