/*
 * Orchestrates recovery in two stages: readiness evaluation, then causal finalization. Both stages
 * sit behind replaceable function interfaces; the public constructor wires them to the readiness
 * contract and the causal finalizer. run is synchronized and remembers the last readiness result
 * that was ready, keyed by equal Inputs. A repeat call with equal inputs therefore skips readiness
 * and goes straight to finalization. Each non-null finalization result is paired with a fixed
 * causal-consumer audit, and every effect flag is reported false.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Runs recovery finalization readiness, then causal finalization, and reports a causal-consumer audit. */
public final class ReservationReplayRecoveryFinalizationOrchestrationBridge {
  /** Overall finalize/block strategy by value. */
  public enum Status {
    FINALIZATION_COMPLETED,
    ALREADY_FINALIZED,
    NOT_READY,
    STALE,
    INSUFFICIENT,
    BLOCKED
  }

  /** Conclusion of the causal-consumer audit by value. */
  public enum ConsumerConclusion {
    CAUSAL_CONTINUATION_READY,
    CAUSAL_HANDOFF_GAP_IDENTIFIED,
    CAUSAL_DURABILITY_GAP_IDENTIFIED,
    BLOCKED
  }

  /** Explicitly audited causal-consumer dependency roles by value. */
  public enum Dependency {
    FINALIZATION_RESULT,
    REGISTRATION_V2,
    CAUSAL_LEDGER_PATH,
    KNOWLEDGE_STORE,
    EPOCH_MS
  }

  /** Availability modes for causal-consumer dependencies by value. */
  public enum Availability {
    AVAILABLE_FROM_FINALIZATION_RESULT,
    AVAILABLE_FROM_SETTLING_RESULT,
    AVAILABLE_FROM_POST_APPLY_HANDOFF,
    AVAILABLE_FROM_LIVE_CALLER,
    AVAILABLE_DURABLY,
    MISSING_LIVE_CAPABILITY,
    MISSING_DURABLE_FACT,
    NOT_REQUIRED,
    BLOCKED
  }

  /** Source-owned readiness inputs plus explicit causal capabilities by value. */
  public record Inputs(
      GeneratedRollingBackPostRollbackSettlingBridge.Result settling,
      GeneratedAppliedMeasurementInitialRollbackBridge.Result measurement,
      ReservationReplayPhysicalApplyOrchestrationBridge.PostApplyHandoff postApply,
      ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance provenance,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
      GeneratedCandidateRegistration registration,
      ExperimentCoordinator coordinator,
      FriendlyByteBufPilotIntervention pilot,
      BooleanSupplier freshIdentity,
      Runnable advanceEvidence,
      int maxTicks) {}

  /** Audited consumer dependency graph, held as an unmodifiable enum-map copy. */
  public record CausalConsumerAudit(
      String boundary, ConsumerConclusion conclusion, Map<Dependency, Availability> inputs) {
    /**
     * Copies into an EnumMap so later changes to the caller's map do not show through. A null map
     * throws, as does an empty map that is not itself an EnumMap.
     */
    public CausalConsumerAudit {
      inputs = Collections.unmodifiableMap(new EnumMap<>(inputs));
    }
  }

  /** Prior stages and final result plus explicit readiness/finalize call counts and false effects by value. */
  public record Result(
      Status status,
      RecoveryFinalizationReadinessAuthorityContract.Result readiness,
      GeneratedRecoveryCausalFinalizationBridge.Result finalization,
      CausalConsumerAudit consumerAudit,
      int readinessCalls,
      int finalizationCalls,
      boolean legacySupplierUsed,
      boolean reapplied,
      boolean remeasured,
      boolean resettled,
      boolean admissionReconstructed,
      boolean knowledgeRefresh,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean promotion,
      String detail) {}

  /**
   * A seam so the package-private constructor can substitute readiness evaluation.
   */
  interface Readiness {
    RecoveryFinalizationReadinessAuthorityContract.Result run(Inputs inputs);
  }

  interface Finalization {
    GeneratedRecoveryCausalFinalizationBridge.Result run(
        RecoveryFinalizationReadinessAuthorityContract.Result readiness,
        Inputs inputs);
  }

  private final Readiness readiness;
  private final Finalization finalization;
  /**
   * Holds the inputs behind the last READY result; it is read and written only inside the
   * synchronized run.
   */
  private Inputs cachedInputs;
  private RecoveryFinalizationReadinessAuthorityContract.Result cachedReadiness;

  public ReservationReplayRecoveryFinalizationOrchestrationBridge() {
    RecoveryFinalizationReadinessAuthorityContract readinessContract = new RecoveryFinalizationReadinessAuthorityContract();
    GeneratedRecoveryCausalFinalizationBridge finalizerModule = new GeneratedRecoveryCausalFinalizationBridge();
    // Readiness receives settling, measurement, postApply, provenance, current and coordinator.
    // Registration, pilot, the supplier, the runnable and maxTicks affect only finalization.
    readiness = inputs -> readinessContract.evaluate(new RecoveryFinalizationReadinessAuthorityContract.Inputs(
        inputs.settling(),
        inputs.measurement(),
        inputs.postApply(),
        inputs.provenance(),
        inputs.current(),
        inputs.coordinator()));
    // Finalization receives the readiness result as proof, along with the causal capabilities
    // taken from the inputs.
    finalization = (result, inputs) -> finalizerModule.finish(
        result,
        inputs.settling(),
        inputs.postApply(),
        inputs.registration(),
        inputs.coordinator(),
        inputs.pilot(),
        inputs.freshIdentity(),
        inputs.advanceEvidence(),
        inputs.maxTicks());
  }

  /**
   * Null collaborators are accepted here; run then returns BLOCKED with zero calls.
   */
  ReservationReplayRecoveryFinalizationOrchestrationBridge(Readiness readinessAuthority, Finalization finalization) {
    readiness = readinessAuthority;
    this.finalization = finalization;
  }

  /** Caches and reuses readiness for one exact input boundary before finalizing ready proof. */
  public synchronized Result run(Inputs inputs) {
    if (inputs == null || readiness == null || finalization == null) return result(
        Status.BLOCKED, null, null, null, 0, 0, "inputs required");
    // Example: a first call with inputs A evaluates readiness (readinessCalls 1). A second call
    // with an equal A reuses it (readinessCalls 0).
    boolean reused = cachedInputs != null && cachedInputs.equals(inputs) && cachedReadiness != null;
    var ready = reused ? cachedReadiness : readiness.run(inputs);
    int readinessCalls = reused ? 0 : 1;
    if (ready == null) return result(Status.BLOCKED, null, null, null, readinessCalls, 0, "readiness unavailable");
    // Non-ready results are not cached, so the next call with the same inputs evaluates readiness
    // again. The READY branch in the switch is unreachable and exists only to make the switch
    // exhaustive.
    if (ready.status()
        != RecoveryFinalizationReadinessAuthorityContract.Status.READY_FOR_RECOVERY_FINALIZATION) {
      Status mapped = switch (ready.status()) {
        case NOT_READY -> Status.NOT_READY;
        case STALE -> Status.STALE;
        case INSUFFICIENT -> Status.INSUFFICIENT;
        case BLOCKED -> Status.BLOCKED;
        case READY_FOR_RECOVERY_FINALIZATION -> throw new IllegalStateException();
      };
      return result(mapped, ready, null, null, readinessCalls, 0, ready.detail());
    }
    // The cache is replaced only by a new ready result, so a non-ready call with inputs B leaves
    // A's entry in place.
    if (!reused) {
      cachedInputs = inputs;
      cachedReadiness = ready;
    }
    // Finalization runs on each ready call, even a reused one, and finalizationCalls is 1 even
    // when it returns null.
    var finalized = finalization.run(ready, inputs);
    if (finalized == null) return result(Status.BLOCKED, ready, null, null, readinessCalls, 1,
        "finalization unavailable");
    // The audit is constant and is attached whenever finalization returns a result, even a BLOCKED
    // one.
    var audit = audit();
    Status status = switch (finalized.status()) {
      case CAUSAL_FINALIZED -> Status.FINALIZATION_COMPLETED;
      case ALREADY_FINALIZED -> Status.ALREADY_FINALIZED;
      case BLOCKED -> Status.BLOCKED;
    };
    return result(status, ready, finalized, audit, readinessCalls, 1, finalized.detail());
  }

  /**
   * Registration is durable and the finalization result comes from finalization. The ledger path,
   * knowledge store and epoch are marked missing as live capabilities, which yields
   * CAUSAL_HANDOFF_GAP_IDENTIFIED.
   */
  static CausalConsumerAudit audit() {
    var dependencies = new EnumMap<Dependency, Availability>(Dependency.class);
    dependencies.put(Dependency.FINALIZATION_RESULT, Availability.AVAILABLE_FROM_FINALIZATION_RESULT);
    dependencies.put(Dependency.REGISTRATION_V2, Availability.AVAILABLE_DURABLY);
    dependencies.put(Dependency.CAUSAL_LEDGER_PATH, Availability.MISSING_LIVE_CAPABILITY);
    dependencies.put(Dependency.KNOWLEDGE_STORE, Availability.MISSING_LIVE_CAPABILITY);
    dependencies.put(Dependency.EPOCH_MS, Availability.MISSING_LIVE_CAPABILITY);
    return new CausalConsumerAudit(
        "GeneratedCausalResultCandidateKnowledgeRefreshBridge.refresh(...)",
        ConsumerConclusion.CAUSAL_HANDOFF_GAP_IDENTIFIED,
        dependencies);
  }

  private static Result result(
      Status status,
      RecoveryFinalizationReadinessAuthorityContract.Result readiness,
      GeneratedRecoveryCausalFinalizationBridge.Result finalization,
      CausalConsumerAudit audit,
      int readinessCalls,
      int finalizationCalls,
      String detail) {
    // A null detail becomes an empty string. All nine effect flags are false.
    return new Result(status, readiness, finalization, audit, readinessCalls, finalizationCalls,
        false, false, false, false, false, false, false, false, false, detail == null ? "" : detail);
  }
}
