/*
 * Decides whether a causal revalidation intent could be admitted as a MANUAL_RETEST right now, and
 * reports that as a Result without acting on it. evaluate runs a fixed chain of gates in order:
 * intent status, the resolved capture pair, the same runtime in both captures, the intent matching
 * that runtime, an unchanged registration, the catalog entry, a reconstructed durable TRUSTED
 * scope, the executor binding, the dry-run admission, the lifecycle, the decision and the lease
 * seed. The first gate that fails returns early through out with a status and detail. The only
 * instance state is the trust reconstruction helper that exactTrustedScope uses.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;

/**
 * Exact admission re-preflight.
 *
 * <p>This facade evaluates the existing admission policy for an already lifecycle-eligible causal
 * retest, but it does not create an admission request, reservation, lease, attempt, regression
 * request, lifecycle transition, trust promotion, or strategy execution. It is evaluation evidence
 * only.
 */
public final class SurveillanceCausalRevalidationAdmissionPreflight {
  /**
   * NO_INTENT means there is no question to evaluate, and STALE means the evidence no longer
   * matches the intent. DEFERRED is used only for a policy DEFER decision, and BLOCKED covers
   * missing dependencies, failures and other refusals.
   */
  public enum Status {
    READY_FOR_RESERVATION,
    NO_INTENT,
    DEFERRED,
    STALE,
    BLOCKED
  }

  /**
   * Every constructed Result has all seven authority flags false, and it carries a lease seed
   * exactly when the status is READY_FOR_RESERVATION.
   */
  public record Result(
      Status status,
      String intentIdentity,
      String candidateId,
      String registrationIdentity,
      String trustedScopeIdentity,
      String leaseSeedIdentity,
      ManualExperimentAdmissionPolicy.LeaseSeed leaseSeed,
      String admissionDecision,
      List<String> admissionReasons,
      String detail,
      boolean reservationCreated,
      boolean armed,
      boolean experimentStarted,
      boolean regressionClassified,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean executionWrite) {
    /**
     * Null strings become "" and a null reason list becomes an empty list, so callers never see
     * null in these fields. List.copyOf makes the stored list unmodifiable and throws on null
     * elements.
     */
    public Result {
      if (status == null) throw new IllegalArgumentException("status required");
      intentIdentity = text(intentIdentity);
      candidateId = text(candidateId);
      registrationIdentity = text(registrationIdentity);
      trustedScopeIdentity = text(trustedScopeIdentity);
      leaseSeedIdentity = text(leaseSeedIdentity);
      admissionDecision = text(admissionDecision);
      admissionReasons = List.copyOf(admissionReasons == null ? List.of() : admissionReasons);
      detail = text(detail);
      if (reservationCreated
          || armed
          || experimentStarted
          || regressionClassified
          || lifecycleWrite
          || trustWrite
          || executionWrite) {
        // out always passes false for these flags, so this check only rejects a Result built
        // directly with a true flag.
        throw new IllegalArgumentException("admission preflight cannot grant productive authority");
      }
      // A READY status without a seed, or a seed on any other status, is rejected in both
      // directions.
      if ((status == Status.READY_FOR_RESERVATION) != (leaseSeed != null)) {
        throw new IllegalArgumentException("lease seed exists only for READY_FOR_RESERVATION");
      }
      // out derives leaseSeedIdentity from the seed itself, so this check passes for every Result
      // that out builds.
      if (leaseSeed != null && !leaseSeed.leaseSeedIdentity().equals(leaseSeedIdentity)) {
        throw new IllegalArgumentException("lease seed identity mismatch");
      }
    }
  }

  /**
   * Shared across evaluate calls; exactTrustedScope uses it to rebuild trusted requests from
   * committed receipts.
   */
  private final DurableTrustCommitReconstructionAuthority trustReconstruction =
      new DurableTrustCommitReconstructionAuthority();

  public Result evaluate(
      SurveillanceCausalRevalidationIntentBridge.Result source,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
      ExperimentCoordinator coordinator,
      FbbPhysicalStateProbe physicalProbe) {
    // A null source yields NO_INTENT with empty identities.
    if (source == null) return out(Status.NO_INTENT, null, null, null, null, null, "", List.of(), "causal revalidation intent absent");
    if (source.status() == SurveillanceCausalRevalidationIntentBridge.Status.BLOCKED) {
      // Unlike the NO_INTENT cases, BLOCKED still records the intent identity and candidate id.
      return out(Status.BLOCKED, source.intent(), null, null, null, null, "", List.of(), "blocked causal intent cannot enter admission preflight");
    }
    // Any status other than INTENT_READY, or a ready status with a null intent, counts as having
    // no question.
    if (source.status() != SurveillanceCausalRevalidationIntentBridge.Status.INTENT_READY || source.intent() == null) {
      return out(Status.NO_INTENT, null, null, null, null, null, "", List.of(), "no current causal revalidation question");
    }
    // An empty Optional becomes null, which is reported as STALE because the exact target cannot
    // be observed.
    GeneralTrustedSurveillanceRuntimeResolver.Pair exactPair =
        GeneralTrustedSurveillanceRuntimeResolver.pairOrSupplied(
                captured,
                current,
                source.intent().candidateId())
            .orElse(null);
    if (exactPair == null) {
      return out(Status.STALE, source.intent(), null, null, null, null, "", List.of(), "exact trusted target is not currently observable");
    }
    // From here on, the resolved pair replaces the supplied captures for every check.
    captured = exactPair.captured();
    current = exactPair.current();
    // captured == current compares references, so passing one capture object as both arguments is
    // BLOCKED even if it is ready.
    if (captured == null
        || current == null
        || coordinator == null
        || physicalProbe == null
        || !captured.ready()
        || !current.ready()
        || captured == current) {
      return out(Status.BLOCKED, source.intent(), null, null, null, null, "", List.of(), "two independent current captures and admission dependencies required");
    }
    // sameRuntime also compares coherent source identity, which the intent check below does not
    // cover.
    if (!sameRuntime(captured, current)) {
      return out(Status.STALE, source.intent(), null, null, null, null, "", List.of(), "runtime changed between admission-preflight captures");
    }
    SurveillanceCausalRevalidationIntent intent = source.intent();
    String runtimeIdentity = runtimeIdentity(current);
    // Each field the intent recorded must equal the current capture, including the joined runtime
    // identity string.
    if (intent.serverSessionId() != current.serverSessionId()
        || intent.reloadEpoch() != current.reloadEpoch()
        || !intent.context().equals(current.current().canonicalIdentity())
        || !intent.observedTarget().equals(current.observedTargetKey())
        || !intent.runtimeIdentity().equals(runtimeIdentity)) {
      return out(Status.STALE, intent, null, null, null, null, "", List.of(), "surveillance intent no longer matches current runtime");
    }
    // The registration is read from both captures. It must be present in both, equal between them,
    // at schema version 2 and match the intent's provenance, or the result is STALE.
    GeneratedCandidateRegistration registration =
        current.registry().registrations().get(intent.candidateId());
    GeneratedCandidateRegistration capturedRegistration =
        captured.registry().registrations().get(intent.candidateId());
    if (registration == null
        || capturedRegistration == null
        || registration.schemaVersion() != 2
        || !registration.equals(capturedRegistration)
        || !registration.registrationIdentity().equals(intent.registrationIdentity())
        || !registration.candidate().candidateId().value().equals(intent.candidateId())
        || !registration.canonicalRuntimeContext().equals(intent.context())
        || !registration.runtimeSide().equals(intent.runtimeSide())) {
      return out(Status.STALE, intent, registration, null, null, null, "", List.of(), "candidate registration or runtime provenance changed");
    }
    // A registration with no catalog entry is BLOCKED rather than STALE.
    CandidateCatalogEntry entry =
        current.catalog().find(registration.candidate().candidateId()).orElse(null);
    if (entry == null) {
      return out(Status.BLOCKED, intent, registration, null, null, null, "", List.of(), "current catalog no longer contains exact trusted candidate");
    }
    DurableTrustCommitReconstructionAuthority.Result trusted =
        exactTrustedScope(intent, registration, current, coordinator);
    // A null result, a failed reconstruction or a scope identity other than the intent's all map
    // to STALE.
    if (trusted == null
        || trusted.status()
            != DurableTrustCommitReconstructionAuthority.Status.RECONSTRUCTED
        || trusted.request() == null
        || trusted.commit() == null
        || !trusted.request().trustedScope().identity().equals(intent.scopeIdentity())) {
      return out(Status.STALE, intent, registration, trusted, null, null, "", List.of(), "exact current durable TRUSTED scope no longer matches surveillance intent");
    }
    // The registry holds only the binding for this candidate's implementation key; any runtime
    // exception while building it is BLOCKED.
    CandidateExecutorRegistry executors;
    try {
      executors = new CandidateExecutorRegistry(
          java.util.List.of(
              CandidateExecutorBinding.fromCatalog(
                  entry,
                  registration.strategySpec().binding().implementationKey())));
    } catch (RuntimeException unavailable) {
      return out(Status.BLOCKED, intent, registration, trusted, null, null, "", List.of(), "exact current executor binding unavailable");
    }
    ManualExperimentAdmissionDryRunService.Result evaluated;
    try {
      ManualExperimentAdmissionDryRunService service =
          new ManualExperimentAdmissionDryRunService(current.catalog(), executors, physicalProbe);
      // The intent identity serves as the request id, which the seed check later requires the seed
      // to echo.
      evaluated = service.dryRunCandidate(
          registration.candidate().candidateId(),
          intent.identity(),
          ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_RETEST,
          current.coherent(),
          current.current(),
          coordinator.admissionFacts());
    } catch (RuntimeException failure) {
      return out(Status.BLOCKED, intent, registration, trusted, null, null, "", List.of(), "existing retest admission policy could not be evaluated");
    }
    // A status other than EVALUATED, or a missing decision or assessment, is BLOCKED and carries
    // no decision name or reasons.
    if (evaluated.status()
            != ManualExperimentAdmissionDryRunService.Status.EVALUATED
        || evaluated.decision() == null
        || evaluated.assessment() == null) {
      return out(Status.BLOCKED, intent, registration, trusted, evaluated, null, "", List.of(), "exact MANUAL_RETEST admission evaluation unavailable");
    }
    DecisionCandidateAssessment.LifecycleView lifecycle = evaluated.assessment().lifecycle();
    // From this gate on, results include the policy decision name and reason codes, even when the
    // outcome is not READY.
    if (!lifecycle.present()
        || lifecycle.effectiveDisposition()
            != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED) {
      return out(Status.STALE, intent, registration, trusted, evaluated, null,
          evaluated.decision().decision().name(), reasonNames(evaluated), "candidate is no longer current TRUSTED at admission preflight");
    }
    if (!evaluated.decision().allowed()) {
      // Only a DEFER decision maps to DEFERRED; any other disallowed decision maps to BLOCKED.
      Status status = evaluated.decision().decision()
              == ManualExperimentAdmissionPolicy.AdmissionDecision.DEFER
          ? Status.DEFERRED : Status.BLOCKED;
      return out(status, intent, registration, trusted, evaluated, null,
          evaluated.decision().decision().name(), reasonNames(evaluated),
          "existing admission policy did not authorize current causal retest preflight");
    }
    ManualExperimentAdmissionPolicy.LeaseSeed seed =
        evaluated.decision().leaseSeed().orElse(null);
    // An allowed decision must still supply a seed whose purpose, candidate, request id, context
    // and disposition all match this intent, or the result is BLOCKED.
    if (seed == null
        || seed.purpose()
            != ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_RETEST
        || !seed.candidateId().equals(registration.candidate().candidateId())
        || !seed.requestId().equals(intent.identity())
        || !seed.currentContextIdentity().equals(intent.context())
        || seed.effectiveDisposition()
            != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED) {
      return out(Status.BLOCKED, intent, registration, trusted, evaluated, null,
          evaluated.decision().decision().name(), reasonNames(evaluated), "allowed retest did not mint an exact current TRUSTED lease seed");
    }
    // The only path that passes a non-null seed to out, which the Result invariant requires for
    // READY_FOR_RESERVATION.
    return out(Status.READY_FOR_RESERVATION, intent, registration, trusted, evaluated,
        seed, evaluated.decision().decision().name(), reasonNames(evaluated),
        "existing MANUAL_RETEST policy approved exact current TRUSTED causal revalidation; no reservation created");
  }

  /**
   * Returns null when commit capability is unavailable, when receipt inspection throws or reports
   * CORRUPT, or when no committed receipt both matches and reconstructs. Otherwise it returns the
   * first reconstructed receipt in the store's entry order whose request has the current
   * registration identity. The caller treats null as STALE.
   */
  private DurableTrustCommitReconstructionAuthority.Result exactTrustedScope(
      SurveillanceCausalRevalidationIntent intent,
      GeneratedCandidateRegistration registration,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
      ExperimentCoordinator coordinator) {
    ExperimentCoordinator.ProductivePromotionCommitCapabilityResult capability =
        coordinator.productivePromotionCommitCapability();
    if (capability.status() != ExperimentCoordinator.ProductivePromotionCommitCapabilityStatus.COMMIT_CAPABILITY_AVAILABLE
        || capability.capability() == null) return null;
    CandidateDispositionEventStore events = capability.capability().eventStore();
    // The receipt store path is derived from the event store path, so both stores come from the
    // same capability.
    TrustedCommitReceiptStore receipts =
        new TrustedCommitReceiptStore(LiveTrustCommitCoordinatorWrapper.receiptPath(events.path()));
    TrustedCommitReceiptStore.Inspection inspection;
    try {
      inspection = receipts.inspect();
    } catch (RuntimeException failure) {
      return null;
    }
    // Only CORRUPT stops the search; every other health value goes on to scan the entries.
    if (inspection.health() == TrustedCommitReceiptStore.Health.CORRUPT) return null;
    for (TrustedCommitReceiptStore.Entry entry : inspection.entries().values()) {
      // Pending or receiptless entries are skipped, so only COMMITTED receipts can prove a trusted
      // scope.
      if (entry.state() != TrustedCommitReceiptStore.State.COMMITTED
          || entry.receipt() == null) continue;
      TrustedCommitReceiptStore.Receipt receipt = entry.receipt();
      // All five receipt fields must equal the intent's fields before reconstruction is tried.
      if (!receipt.candidateId().equals(intent.candidateId())
          || !receipt.registrationIdentity().equals(intent.registrationIdentity())
          || !receipt.scopeIdentity().equals(intent.scopeIdentity())
          || !receipt.context().equals(intent.context())
          || !receipt.runtimeSide().equals(intent.runtimeSide())) continue;
      DurableTrustCommitReconstructionAuthority.Result reconstructed =
          trustReconstruction.reconstruct(receipt.requestIdentity(), events, receipts, current.coherent());
      // A receipt that fails to reconstruct, or that rebuilds a request for another registration,
      // does not end the loop; later receipts are still tried.
      if (reconstructed.status() == DurableTrustCommitReconstructionAuthority.Status.RECONSTRUCTED
          && reconstructed.request() != null
          && reconstructed.request().registrationIdentity().equals(
              registration.registrationIdentity())) return reconstructed;
    }
    return null;
  }

  /**
   * True only when session, reload epoch, observed target, canonical context and coherent source
   * identity all match.
   */
  private static boolean sameRuntime(
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture first,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
    return first.serverSessionId() == current.serverSessionId()
        && first.reloadEpoch() == current.reloadEpoch()
        && first.observedTargetKey().equals(current.observedTargetKey())
        && first.current().canonicalIdentity().equals(current.current().canonicalIdentity())
        && ModernDecisionEvidence.coherentSourceIdentity(first.coherent().sources()).equals(
            ModernDecisionEvidence.coherentSourceIdentity(current.coherent().sources()));
  }

  /**
   * Joins the four values with colons; for example, session 7, epoch 3, target t and context c
   * give "7:3:t:c". Coherent sources are not part of this string.
   */
  private static String runtimeIdentity(
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
    return capture.serverSessionId() + ":" + capture.reloadEpoch()
        + ":" + capture.observedTargetKey() + ":" + capture.current().canonicalIdentity();
  }

  /**
   * Keeps the policy's reason order and returns an unmodifiable list, or an empty list when there
   * is no decision.
   */
  private static List<String> reasonNames(ManualExperimentAdmissionDryRunService.Result result) {
    if (result == null || result.decision() == null) return List.of();
    ArrayList<String> out = new ArrayList<>();
    for (ManualExperimentAdmissionPolicy.AdmissionReasonCode reason : result.decision().reasons()) {
      out.add(reason.name());
    }
    return List.copyOf(out);
  }

  /**
   * Every evaluate outcome is built here. Null inputs become "" identities, the trusted scope
   * identity comes from the reconstructed request, and all authority flags are false.
   */
  private static Result out(Status status, SurveillanceCausalRevalidationIntent intent,
      GeneratedCandidateRegistration registration,
      DurableTrustCommitReconstructionAuthority.Result trusted,
      ManualExperimentAdmissionDryRunService.Result evaluated,
      ManualExperimentAdmissionPolicy.LeaseSeed seed, String decision,
      List<String> reasons, String detail) {
    return new Result(status,
        intent == null ? "" : intent.identity(),
        intent == null ? "" : intent.candidateId(),
        registration == null ? "" : registration.registrationIdentity(),
        trusted == null || trusted.request() == null ? "" : trusted.request().trustedScope().identity(),
        seed == null ? "" : seed.leaseSeedIdentity(), seed, decision, reasons, detail,
        false, false, false, false, false, false, false);
  }

  /**
   * Turns null into "" and leaves every other value unchanged.
   */
  private static String text(String value) {
    return value == null ? "" : value;
  }
}
