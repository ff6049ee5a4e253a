/*
 * Decides whether one autonomous experiment request may reserve an admission lease, by re-checking
 * every identity the request was built from against freshly supplied inputs and signals. `request`
 * runs a fixed sequence of checks: dedupe, fresh-input capture, session and reload epoch, signals,
 * opportunity, coherent input, context, re-selection, dry-run admission, cost authority, caller
 * cost hint, policy decision and lease seed. The first failing check ends the call. Denials after
 * the dedupe check are written through the coordinator's denial recorder, while a passing request
 * goes to the coordinator's reservation call. Exceptions become result objects rather than
 * propagating, except the argument checks made before the `try`.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/** Synchronously revalidates the entire reasoning chain and reserves at most one lease. */
public final class AutonomousExperimentAdmissionGate {
  /**
   * All three collaborators are required and fixed at construction; the gate keeps no other state,
   * so any dedupe memory lives in the coordinator.
   */
  private final ModernAutonomousExperimentSelector selector;
  private final ManualExperimentAdmissionDryRunService admission;
  private final ExperimentCoordinator coordinator;

  /** Current caller-sourced economics hint; only an upper-bound risk hint. */
  public record ExperimentEconomics(boolean available, double experimentCost01, String identity) {
    /**
     * Sentinel identity for "no hint supplied". It lacks the "sha256:" prefix that `identity`
     * always produces, so it can never equal a computed identity.
     */
    private static final String NOT_PROVIDED_IDENTITY = "caller-economics:not-provided:v1";
    public ExperimentEconomics {
      // NaN and infinities fail `isFinite`, so only finite costs from 0 to 1 inclusive are
      // accepted.
      if (!Double.isFinite(experimentCost01) || experimentCost01 < 0d || experimentCost01 > 1d) {
        throw new IllegalArgumentException("bounded experiment economics required");
      }
      // Only the exact triple (false, 0, sentinel) skips the hash check. Any other record must
      // carry the hash of its own fields, so `new ExperimentEconomics(true, 0.5,
      // known(0.4).identity())` throws a mismatch.
      boolean notProvided =
          !available && experimentCost01 == 0d && NOT_PROVIDED_IDENTITY.equals(identity);
      String expected = identity(available, experimentCost01);
      if (!notProvided && !expected.equals(identity)) {
        throw new IllegalArgumentException("experiment economics identity mismatch");
      }
    }

    /**
     * Unlike `unknown()`, this carries the sentinel, so `provided()` is false and the gate ignores
     * the hint entirely.
     */
    public static ExperimentEconomics notProvided() {
      return new ExperimentEconomics(false, 0d, NOT_PROVIDED_IDENTITY);
    }

    /**
     * Unavailable but hashed, so `provided()` is true. At the caller-hint check in `request` this
     * makes the request defer with EXPERIMENT_COST_UNAVAILABLE.
     */
    public static ExperimentEconomics unknown() {
      return create(false, 0d);
    }

    public static ExperimentEconomics known(double experimentCost01) {
      return create(true, experimentCost01);
    }

    /**
     * Decided by identity alone; `available` and the cost play no part.
     */
    public boolean provided() {
      return !NOT_PROVIDED_IDENTITY.equals(identity);
    }

    private static ExperimentEconomics create(boolean available, double cost) {
      return new ExperimentEconomics(available, cost, identity(available, cost));
    }

    /**
     * The identity is a SHA-256 over a canonical encoding of both fields, with the cost written
     * through `Double.toString`. Equal field values therefore always give equal identities.
     */
    private static String identity(boolean available, double cost) {
      StringBuilder canonical = new StringBuilder(96);
      ContractValues.appendCanonical(canonical, "available", Boolean.toString(available));
      ContractValues.appendCanonical(canonical, "cost", Double.toString(cost));
      return "sha256:" + ContractValues.sha256(canonical.toString());
    }
  }

  /** Fresh data captured by the integrator immediately before synchronous admission. */
  public record FreshInputs(
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext context,
      ManualExperimentAdmissionDryRunService.SuppliedFacts admissionFacts,
      ExperimentEconomics economics,
      long serverSessionId,
      long reloadEpoch) {
    /**
     * Every reference must be non-null, the session id must be at least 1, and the reload epoch
     * may be 0.
     */
    public FreshInputs {
      if (coherent == null
          || context == null
          || admissionFacts == null
          || economics == null
          || serverSessionId <= 0L
          || reloadEpoch < 0L) {
        throw new IllegalArgumentException("fresh admission inputs required");
      }
    }

    /**
     * Defaults the economics to `notProvided()`, so inputs built this way leave the effective cost
     * to the cost authority alone.
     */
    public FreshInputs(
        CoherentDecisionInputSnapshot coherent,
        CurrentDecisionContext context,
        ManualExperimentAdmissionDryRunService.SuppliedFacts admissionFacts,
        long serverSessionId,
        long reloadEpoch) {
      this(
          coherent,
          context,
          admissionFacts,
          ExperimentEconomics.notProvided(),
          serverSessionId,
          reloadEpoch);
    }
  }

  /** Creates the gate from its selector, dry-run admission service and coordinator. */
  public AutonomousExperimentAdmissionGate(
      ModernAutonomousExperimentSelector selector,
      ManualExperimentAdmissionDryRunService admission,
      ExperimentCoordinator coordinator) {
    // Null collaborators fail here with a `NullPointerException` naming the argument, instead of
    // later inside `request`.
    this.selector = Objects.requireNonNull(selector, "selector");
    this.admission = Objects.requireNonNull(admission, "admission");
    this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
  }

  /** Performs all fresh checks before creating a receipt or reserving a unique lease. */
  public AutonomousAdmissionReservationResult request(
      AutonomousExperimentAdmissionRequest request,
      ExperimentSelectionSignals observedSignals,
      Supplier<FreshInputs> freshInputs,
      long ttlNanos) {
    // These checks sit outside the `try`, so null arguments or a non-positive TTL throw to the
    // caller instead of becoming a result.
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(observedSignals, "observedSignals");
    Objects.requireNonNull(freshInputs, "freshInputs");
    if (ttlNanos <= 0L) {
      throw new IllegalArgumentException("positive TTL required");
    }
    try {
      // Runs before the supplier is called. A seen key returns DUPLICATE_SUPPRESSED directly
      // through `result`, without recording a new denial.
      if (coordinator.autonomousAdmissionDedupeSeen(request.dedupeKey())) {
        return result(
            AutonomousAdmissionReservationResult.Status.DUPLICATE_SUPPRESSED,
            "DEDUPE_KEY_CONSUMED",
            request,
            null,
            "same opportunity already decided");
      }
      // The supplier is invoked exactly once per call. If it throws, the `Throwable` handler turns
      // that into a BLOCKED result, and a null return is recorded as stale.
      FreshInputs fresh = freshInputs.get();
      if (fresh == null) {
        return deny(
            request,
            AutonomousAdmissionReceipt.Decision.STALE_SELECTION,
            AutonomousAdmissionReservationResult.Status.STALE_SELECTION,
            "FRESH_INPUT_UNAVAILABLE",
            null);
      }
      // The request must come from the same server session and reload epoch as the fresh capture.
      if (request.serverSessionId() != fresh.serverSessionId()
          || request.reloadEpoch() != fresh.reloadEpoch()) {
        return deny(
            request,
            AutonomousAdmissionReceipt.Decision.SESSION_MISMATCH,
            AutonomousAdmissionReservationResult.Status.SESSION_MISMATCH,
            "SESSION_OR_RELOAD_CHANGED",
            null);
      }
      // Signals are compared by canonical identity only. Any change to the observed signals since
      // the request was built makes it stale.
      if (!request.signalsIdentity().equals(observedSignals.canonicalIdentity())) {
        return deny(
            request,
            AutonomousAdmissionReceipt.Decision.STALE_SELECTION,
            AutonomousAdmissionReservationResult.Status.STALE_SELECTION,
            "SIGNALS_IDENTITY_CHANGED",
            null);
      }
      // The opportunity is looked up by the candidate id's value. Its kind, evidence-gap identity
      // and canonical identity must all still match what the request recorded.
      ExperimentSelectionSignals.Opportunity requestedOpportunity =
          observedSignals.opportunities().get(request.candidateId().value());
      if (requestedOpportunity == null
          || requestedOpportunity.kind() != request.opportunityKind()
          || !requestedOpportunity
              .evidenceGapIdentity()
              .equals(request.evidenceGapIdentity())
          || !requestedOpportunity.canonicalIdentity().equals(request.opportunityIdentity())) {
        return deny(
            request,
            AutonomousAdmissionReceipt.Decision.STALE_SELECTION,
            AutonomousAdmissionReservationResult.Status.STALE_SELECTION,
            "OPPORTUNITY_OR_GAP_IDENTITY_CHANGED",
            null);
      }
      // Both the coherent snapshot's generation id and the identity derived from its sources must
      // equal the request's values. A new generation with identical sources still fails.
      String freshSource = ModernDecisionEvidence.coherentSourceIdentity(fresh.coherent().sources());
      if (request.coherentGeneration() != fresh.coherent().generationId()
          || !request.coherentSourceIdentity().equals(freshSource)) {
        return deny(
            request,
            AutonomousAdmissionReceipt.Decision.STALE_SELECTION,
            AutonomousAdmissionReservationResult.Status.STALE_SELECTION,
            "COHERENT_INPUT_CHANGED",
            null);
      }
      // A context change gets its own CONTEXT_MISMATCH decision rather than STALE_SELECTION.
      if (!request.currentContextIdentity().equals(fresh.context().canonicalIdentity())) {
        return deny(
            request,
            AutonomousAdmissionReceipt.Decision.CONTEXT_MISMATCH,
            AutonomousAdmissionReservationResult.Status.CONTEXT_MISMATCH,
            "CURRENT_CONTEXT_CHANGED",
            null);
      }
      // Re-runs the selector on the fresh data. The request survives only if the selector still
      // proposes an experiment, for the same candidate, with a byte-identical selection identity.
      ExperimentSelection recomputed =
          selector.select(fresh.coherent(), fresh.context(), observedSignals);
      if (recomputed.status() != ExperimentSelection.Status.PROPOSE_EXPERIMENT
          || !request.selectionIdentity().equals(recomputed.canonicalIdentity())
          || !request.candidateId().equals(recomputed.proposedCandidateId())) {
        return deny(
            request,
            AutonomousAdmissionReceipt.Decision.STALE_SELECTION,
            AutonomousAdmissionReservationResult.Status.STALE_SELECTION,
            "SELECTION_NO_LONGER_EXACT",
            null);
      }
      // Dry-run admission is evaluated against the fresh snapshot, context and supplied facts, not
      // against anything carried in the request.
      ManualExperimentAdmissionDryRunService.Result evaluated =
          admission.dryRunCandidate(
              request.candidateId(),
              request.requestIdentity(),
              request.policyPurpose(),
              fresh.coherent(),
              fresh.context(),
              fresh.admissionFacts());
      // A non-EVALUATED status passes `null` as the evaluation, so the recorded denial has empty
      // policy decision, reasons and evidence.
      if (evaluated.status()
          != ManualExperimentAdmissionDryRunService.Status.EVALUATED) {
        return deny(
            request,
            AutonomousAdmissionReceipt.Decision.BLOCKED,
            AutonomousAdmissionReservationResult.Status.BLOCKED,
            "ADMISSION_EVALUATION_FAILED",
            null);
      }
      // A new cost authority is created for each call. A BLOCKED status blocks, while an
      // unavailable cost only defers.
      CurrentExperimentCostAuthority.Decision economics =
          new CurrentExperimentCostAuthority().evaluate(request, recomputed, evaluated);
      if (economics.status() == CurrentExperimentCostAuthority.Status.BLOCKED) {
        return economicsBlock(
            request, economics, fresh.economics(), "EXPERIMENT_COST_AUTHORITY_BLOCKED");
      }
      if (!economics.available()) {
        return economicsDefer(
            request, economics, fresh.economics(), "EXPERIMENT_COST_UNAVAILABLE");
      }
      // A hint built with `unknown()` defers even when the authority has a cost. A `notProvided()`
      // hint skips this check.
      if (fresh.economics().provided() && !fresh.economics().available()) {
        return economicsDefer(
            request, economics, fresh.economics(), "EXPERIMENT_COST_UNAVAILABLE");
      }
      // The limit is exclusive: an effective cost of exactly 0.75 passes, and 0.76 defers. With an
      // authority cost of 0.5 and a hint of `known(0.8)`, the effective cost is 0.8, so the
      // request defers.
      double effectiveExperimentCost01 = effectiveCost(economics, fresh.economics());
      if (effectiveExperimentCost01 > 0.75) {
        return economicsDefer(request, economics, fresh.economics(), "HIGH_EXPERIMENT_COST");
      }
      // The policy decision is consulted only after the economics checks pass, so a policy denial
      // is recorded with policy evidence that includes the effective cost.
      ManualExperimentAdmissionPolicy.Decision decision = evaluated.decision();
      if (!decision.allowed()) {
        // A DEFER policy decision maps to DEFERRED; every other non-allowed decision maps to
        // BLOCKED.
        AutonomousAdmissionReceipt.Decision receiptDecision =
            decision.decision() == ManualExperimentAdmissionPolicy.AdmissionDecision.DEFER
                ? AutonomousAdmissionReceipt.Decision.DEFERRED
                : AutonomousAdmissionReceipt.Decision.BLOCKED;
        AutonomousAdmissionReservationResult.Status status =
            decision.decision() == ManualExperimentAdmissionPolicy.AdmissionDecision.DEFER
                ? AutonomousAdmissionReservationResult.Status.DEFERRED
                : AutonomousAdmissionReservationResult.Status.BLOCKED;
        return coordinator.recordAutonomousAdmissionDenial(
            request,
            receiptDecision,
            status,
            decision.decision().name(),
            names(decision),
            policyEvidence(evaluated, economics, fresh.economics()),
            decision.primaryReason().name());
      }
      // An allowed decision must carry a lease seed for the requested candidate. Otherwise the
      // request is blocked, and the evaluation and economics are recorded as evidence.
      ManualExperimentAdmissionPolicy.LeaseSeed seed = decision.leaseSeed().orElse(null);
      if (seed == null || !seed.candidateId().equals(request.candidateId())) {
        return deny(
            request,
            AutonomousAdmissionReceipt.Decision.BLOCKED,
            AutonomousAdmissionReservationResult.Status.BLOCKED,
            "ALLOW_SEED_MISSING_OR_MISMATCHED",
            evaluated,
            economics,
            fresh.economics());
      }
      // The only path that reserves a lease. The fresh session id and reload epoch are passed on,
      // and they equal the request's values because of the earlier session check.
      return coordinator.reserveAutonomousAdmission(
          request,
          seed,
          fresh.serverSessionId(),
          fresh.reloadEpoch(),
          ttlNanos,
          decision.decision().name(),
          names(decision),
          policyEvidence(evaluated, economics, fresh.economics()));
    } catch (IOException failure) {
      // I/O failures, including those from recording a denial, become PERSISTENCE_FAILED. Nothing
      // further is recorded, and only the exception's simple class name is kept as detail.
      return result(
          AutonomousAdmissionReservationResult.Status.PERSISTENCE_FAILED,
          "RECEIPT_PERSISTENCE_FAILED",
          request,
          null,
          failure.getClass().getSimpleName());
    } catch (Throwable failure) {
      // Any other throwable, including errors, becomes BLOCKED with the class name as detail, so
      // callers never receive an exception from inside the `try`.
      return result(
          AutonomousAdmissionReservationResult.Status.BLOCKED,
          "ADMISSION_GATE_EXCEPTION",
          request,
          null,
          failure.getClass().getSimpleName());
    }
  }

  /**
   * Economics denials record a fixed "DEFER" or "BLOCK" policy string and the reason as the sole
   * reason entry. Their evidence is `economicsEvidence`, not the policy evidence.
   */
  private AutonomousAdmissionReservationResult economicsDefer(
      AutonomousExperimentAdmissionRequest request,
      CurrentExperimentCostAuthority.Decision economics,
      ExperimentEconomics callerHint,
      String reason)
      throws IOException {
    return coordinator.recordAutonomousAdmissionDenial(
        request,
        AutonomousAdmissionReceipt.Decision.DEFERRED,
        AutonomousAdmissionReservationResult.Status.DEFERRED,
        "DEFER",
        List.of(reason),
        economicsEvidence(economics, callerHint, reason),
        reason);
  }

  private AutonomousAdmissionReservationResult economicsBlock(
      AutonomousExperimentAdmissionRequest request,
      CurrentExperimentCostAuthority.Decision economics,
      ExperimentEconomics callerHint,
      String reason)
      throws IOException {
    return coordinator.recordAutonomousAdmissionDenial(
        request,
        AutonomousAdmissionReceipt.Decision.BLOCKED,
        AutonomousAdmissionReservationResult.Status.BLOCKED,
        "BLOCK",
        List.of(reason),
        economicsEvidence(economics, callerHint, reason),
        reason);
  }

  /**
   * Used for denials made before economics are known. It passes a null authority and the
   * `notProvided()` hint, so the evidence omits the effective cost.
   */
  private AutonomousAdmissionReservationResult deny(
      AutonomousExperimentAdmissionRequest request,
      AutonomousAdmissionReceipt.Decision receiptDecision,
      AutonomousAdmissionReservationResult.Status status,
      String reason,
      ManualExperimentAdmissionDryRunService.Result evaluated)
      throws IOException {
    return deny(
        request, receiptDecision, status, reason, evaluated, null, ExperimentEconomics.notProvided());
  }

  private AutonomousAdmissionReservationResult deny(
      AutonomousExperimentAdmissionRequest request,
      AutonomousAdmissionReceipt.Decision receiptDecision,
      AutonomousAdmissionReservationResult.Status status,
      String reason,
      ManualExperimentAdmissionDryRunService.Result evaluated,
      CurrentExperimentCostAuthority.Decision economics,
      ExperimentEconomics callerHint)
      throws IOException {
    // With no evaluation, the policy decision and evidence are empty strings and the reasons list
    // is empty. The economics arguments are then unused.
    String policyDecision = evaluated == null ? "" : evaluated.decision().decision().name();
    List<String> reasons = evaluated == null ? List.of() : names(evaluated.decision());
    String evidence = evaluated == null ? "" : policyEvidence(evaluated, economics, callerHint);
    return coordinator.recordAutonomousAdmissionDenial(
        request, receiptDecision, status, policyDecision, reasons, evidence, reason);
  }

  /**
   * Keeps the policy's own reason order. `toList()` yields an unmodifiable list.
   */
  private static List<String> names(ManualExperimentAdmissionPolicy.Decision decision) {
    return decision.reasons().stream()
        .map(Enum::name)
        .toList();
  }

  private static double effectiveCost(
      CurrentExperimentCostAuthority.Decision authority, ExperimentEconomics callerHint) {
    // An unavailable authority counts as cost 0. The caller hint can only raise the result: with
    // an authority cost of 0.3 and `known(0.1)`, the result stays 0.3.
    double authoritative =
        authority.available() ? authority.experimentCost01() : 0d;
    if (callerHint != null && callerHint.provided() && callerHint.available()) {
      return Math.max(authoritative, callerHint.experimentCost01());
    }
    return authoritative;
  }

  private static String policyEvidence(
      ManualExperimentAdmissionDryRunService.Result evaluated,
      CurrentExperimentCostAuthority.Decision economics,
      ExperimentEconomics callerHint) {
    // The hash covers the labelled fields in this exact order, so reordering, renaming or adding a
    // field changes every evidence identity produced.
    StringBuilder canonical = new StringBuilder(512);
    ContractValues.appendCanonical(canonical, "policy", "ao-manual-admission-policy-v1");
    ContractValues.appendCanonical(
        canonical, "version", Integer.toString(1));
    ContractValues.appendCanonical(
        canonical, "decision", evaluated.decision().decision().name());
    ContractValues.appendCanonical(
        canonical, "reasons", String.join(",", names(evaluated.decision())));
    ContractValues.appendCanonical(
        canonical, "catalog", evaluated.facts().catalogIdentity());
    ContractValues.appendCanonical(
        canonical, "binding", evaluated.facts().executorBindingIdentity());
    ContractValues.appendCanonical(
        canonical, "probe", evaluated.facts().physicalProbeIdentity());
    ContractValues.appendCanonical(
        canonical, "economicsAuthority", economics == null ? "" : economics.decisionIdentity());
    ContractValues.appendCanonical(
        canonical, "callerHint", callerHint == null ? "" : callerHint.identity());
    // The effective cost is hashed only when the authority reports one, so evidence with and
    // without an available cost cannot collide on this field.
    if (economics != null && economics.available()) {
      ContractValues.appendCanonical(
          canonical,
          "effectiveExperimentCost01",
          Double.toString(effectiveCost(economics, callerHint)));
    }
    return "sha256:" + ContractValues.sha256(canonical.toString());
  }

  private static String economicsEvidence(
      CurrentExperimentCostAuthority.Decision economics,
      ExperimentEconomics callerHint,
      String reason) {
    // Uses its own policy label, unlike `policyEvidence`, so economics evidence and policy
    // evidence hash different inputs.
    StringBuilder canonical = new StringBuilder(320);
    ContractValues.appendCanonical(
        canonical, "policy", "ao-autonomous-admission-current-experiment-cost-v1");
    ContractValues.appendCanonical(
        canonical, "authority", economics == null ? "" : economics.decisionIdentity());
    ContractValues.appendCanonical(
        canonical, "callerHint", callerHint == null ? "" : callerHint.identity());
    if (economics != null && economics.available()) {
      ContractValues.appendCanonical(
          canonical,
          "effectiveExperimentCost01",
          Double.toString(effectiveCost(economics, callerHint)));
    }
    // The reason is part of the hash, so HIGH_EXPERIMENT_COST and EXPERIMENT_COST_UNAVAILABLE with
    // the same inputs yield different evidence.
    ContractValues.appendCanonical(canonical, "reason", reason);
    return "sha256:" + ContractValues.sha256(canonical.toString());
  }

  private static AutonomousAdmissionReservationResult result(
      AutonomousAdmissionReservationResult.Status status,
      String reason,
      AutonomousExperimentAdmissionRequest request,
      AdmissionLease lease,
      String detail) {
    // Built directly without going through the coordinator. Every caller passes a null lease, so
    // the lease identity is empty, the arm generation is 0, and the remaining fields are empty.
    return new AutonomousAdmissionReservationResult(
        status,
        reason,
        request.requestIdentity(),
        request.dedupeKey(),
        request.candidateId().value(),
        lease == null ? "" : lease.leaseIdentity(),
        lease == null ? 0L : lease.armGeneration(),
        "",
        List.of(),
        detail);
  }
}
