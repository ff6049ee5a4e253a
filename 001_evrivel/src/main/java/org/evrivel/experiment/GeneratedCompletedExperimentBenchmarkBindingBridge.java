/*
 * Checks a completed runtime measurement against a generated execution snapshot, that snapshot's
 * historical v2 provenance and the current generated registry, and when all of them agree, packs
 * their fields into one Binding whose identity is a SHA-256 over a canonical text of those fields.
 * bind runs a fixed ladder of checks and returns at the first failure, with that Status, a detail
 * message and no binding. The Binding constructor recomputes the same hash and throws on a
 * differing bindingIdentity, so bind and the record must feed canonical the same values in the
 * same order. The class holds no fields and writes no state.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

/** Binds completed v2 measurement, historical execution provenance, generated registry, strategy and physical vector; it never authorizes. */
public final class GeneratedCompletedExperimentBenchmarkBindingBridge {
  /**
   * Each value except READY and BLOCKED names one rung of bind's ladder; BLOCKED is shared by
   * provenance that disagrees with its snapshot and by a missing or non-READY registry.
   */
  public enum Status {
    READY, NO_COMPLETED_MEASUREMENT, NO_GENERATED_EXECUTION_SNAPSHOT, EXPERIMENT_ID_MISMATCH,
    CAUSAL_IDENTITY_MISMATCH, HISTORICAL_V2_PROVENANCE_UNAVAILABLE, REGISTRATION_NOT_CURRENT,
    REGISTRATION_NOT_V2, STRATEGY_MISMATCH, CONTEXT_SIDE_MISMATCH, PHYSICAL_BINDING_MISMATCH,
    INVALID_WINDOWS, BLOCKED
  }
  /**
   * Experiment and causal identities come from the measurement; candidate, registration and
   * strategy identities from the execution snapshot; context, side, source and provenance identity
   * from the historical provenance; implementation key and vector from the strategy's physical
   * binding.
   */
  public record Binding(String experimentId, String causalRecordIdentity,
      String candidateId, String registrationIdentity, String strategySpecIdentity,
      StrategySpec strategySpec, String canonicalRuntimeContext, String runtimeSide,
      String adapterSourceIdentity, String implementationKey,
      SortedMap<String, String> physicalVector, MeasurementWindow pre,
      MeasurementWindow treatment, MeasurementWindow recovery, long preEndNs,
      long physicalApplyTimestampNs, ExperimentVerdict verdict,
      LearningEligibility learningEligibility, String executionProvenanceIdentity,
      String bindingIdentity) {
    public Binding {
      experimentId = ContractValues.requireText(experimentId, "experimentId");
      causalRecordIdentity = ContractValues.requireText(causalRecordIdentity,
          "causalRecordIdentity");
      candidateId = ContractValues.requireText(candidateId, "candidateId");
      registrationIdentity = ContractValues.requireText(registrationIdentity,
          "registrationIdentity");
      strategySpecIdentity = ContractValues.requireText(strategySpecIdentity,
          "strategySpecIdentity");
      Objects.requireNonNull(strategySpec, "strategySpec");
      canonicalRuntimeContext = ContractValues.requireText(canonicalRuntimeContext,
          "canonicalRuntimeContext");
      runtimeSide = ContractValues.requireText(runtimeSide, "runtimeSide");
      adapterSourceIdentity = ContractValues.requireText(adapterSourceIdentity,
          "adapterSourceIdentity");
      implementationKey = ContractValues.requireText(implementationKey,
          "implementationKey");
      // Copying into a TreeMap fixes iteration to key order, which canonical depends on: {b=2,
      // a=1} is always hashed as physical.a then physical.b, whatever map type the caller passed.
      physicalVector = Collections.unmodifiableSortedMap(new TreeMap<>(Objects
          .requireNonNull(physicalVector, "physicalVector")));
      Objects.requireNonNull(pre, "pre");
      Objects.requireNonNull(treatment, "treatment");
      Objects.requireNonNull(recovery, "recovery");
      Objects.requireNonNull(verdict, "verdict");
      Objects.requireNonNull(learningEligibility, "learningEligibility");
      executionProvenanceIdentity = ContractValues.requireText(
          executionProvenanceIdentity, "executionProvenanceIdentity");
      // The strategySpec object itself is not hashed, only its identity string; every other
      // component is, so a Binding always carries the hash of exactly its own contents.
      String expected = canonical(experimentId, causalRecordIdentity, candidateId,
          registrationIdentity, strategySpecIdentity, canonicalRuntimeContext,
          runtimeSide, adapterSourceIdentity, implementationKey, physicalVector, pre,
          treatment, recovery, preEndNs, physicalApplyTimestampNs, verdict,
          learningEligibility, executionProvenanceIdentity);
      if (!expected.equals(bindingIdentity))
        throw new IllegalArgumentException("benchmark binding identity mismatch");
    }
  }
  /**
   * Null detail is normalised to an empty string, and READY must carry a binding while every other
   * status must carry null.
   */
  public record Result(Status status, Binding binding, String detail) {
    public Result {
      Objects.requireNonNull(status, "status");
      detail = detail == null ? "" : detail;
      if ((status == Status.READY) != (binding != null))
        throw new IllegalArgumentException("READY alone carries a binding");
    }
    public Optional<Binding> readyBinding() {
      return Optional.ofNullable(binding);
    }
  }

  public Result bind(ExperimentCoordinator.CompletedRuntimeMeasurement measurement,
      GeneratedCandidateExperimentalExecutionBoundary.Snapshot execution,
      GeneratedCandidateRegistry.Snapshot registry) {
    // Null inputs are rejected first so the identity comparisons below can dereference the
    // measurement and snapshot.
    if (measurement == null) return unavailable(Status.NO_COMPLETED_MEASUREMENT,
        "no completed runtime measurement");
    if (execution == null) return unavailable(Status.NO_GENERATED_EXECUTION_SNAPSHOT,
        "no generated execution snapshot");
    if (!measurement.experimentId().equals(execution.experimentId()))
      return unavailable(Status.EXPERIMENT_ID_MISMATCH,
          "measurement and execution experiment identities differ");
    if (!measurement.causalRecordIdentity().equals(execution.causalRecordIdentity()))
      return unavailable(Status.CAUSAL_IDENTITY_MISMATCH,
          "measurement and execution causal identities differ");
    GeneratedExecutionV2Provenance provenance = execution.executionProvenance();
    if (provenance == null)
      return unavailable(Status.HISTORICAL_V2_PROVENANCE_UNAVAILABLE,
          "execution has no historical v2 provenance");
    // The provenance must name the same experiment, candidate, registration and strategy as the
    // snapshot it is attached to; any one difference yields BLOCKED.
    if (!provenance.experimentId().equals(execution.experimentId())
        || !provenance.candidateId().equals(execution.candidateId())
        || !provenance.registrationIdentity().equals(execution.registrationIdentity())
        || !provenance.strategySpecIdentity().equals(execution.strategySpecIdentity()))
      return unavailable(Status.BLOCKED, "execution provenance does not match snapshot");
    if (registry == null || registry.health() == null
        || registry.health().status() != GeneratedCandidateRegistry.Status.READY)
      return unavailable(Status.BLOCKED, "generated registry is unavailable or degraded");
    // The registration is looked up by the executed candidate id and must carry the very
    // registration identity that was executed, so a candidate re-registered since then yields
    // REGISTRATION_NOT_CURRENT.
    GeneratedCandidateRegistration registration =
        registry.registrations().get(execution.candidateId());
    if (registration == null
        || !registration.registrationIdentity().equals(execution.registrationIdentity()))
      return unavailable(Status.REGISTRATION_NOT_CURRENT,
          "exact generated registration is not current");
    if (registration.schemaVersion() != 2)
      return unavailable(Status.REGISTRATION_NOT_V2, "exact registration is not v2");
    if (!registration.candidate().candidateId().value()
        .equals(execution.candidateId())
        || !registration.strategySpec().identity().value()
            .equals(execution.strategySpecIdentity()))
      return unavailable(Status.STRATEGY_MISMATCH,
          "candidate or strategy identity does not match execution");
    // What matches compares is defined by the provenance type; a false answer is reported as
    // CONTEXT_SIDE_MISMATCH.
    if (!provenance.matches(registration))
      return unavailable(Status.CONTEXT_SIDE_MISMATCH,
          "current v2 registration does not match historical execution provenance");
    StrategySpec strategy = registration.strategySpec();
    StrategySpec.Binding physical = strategy.binding();
    // A usable physical binding needs BOUND state, a non-blank implementation key, a non-empty
    // vector and a spec that passes a fresh StrategySpecValidator run; any one failing yields
    // PHYSICAL_BINDING_MISMATCH.
    if (physical.state() != StrategySpec.BindingState.BOUND
        || physical.implementationKey().isBlank() || physical.physicalVector().isEmpty()
        || !new StrategySpecValidator().validate(strategy).valid())
      return unavailable(Status.PHYSICAL_BINDING_MISMATCH,
          "strategy has no exact valid physical binding");
    if (!validWindows(measurement))
      return unavailable(Status.INVALID_WINDOWS,
          "completed measurement windows or boundaries are invalid");
    SortedMap<String, String> physicalVector = new TreeMap<>(physical.physicalVector());
    // The argument order here matches the Binding constructor's call to canonical; if they ever
    // differ, the constructor throws IllegalArgumentException instead of bind returning a Result.
    String identity = canonical(measurement.experimentId(),
        measurement.causalRecordIdentity(), execution.candidateId(),
        execution.registrationIdentity(), execution.strategySpecIdentity(),
        provenance.canonicalRuntimeContext(), provenance.runtimeSide(),
        provenance.adapterSourceIdentity(), physical.implementationKey(),
        physicalVector, measurement.pre(), measurement.treatment(),
        measurement.recovery(), measurement.preEndNs(),
        measurement.physicalApplyTimestampNs(), measurement.verdict(),
        measurement.learningEligibility(), provenance.identity());
    return new Result(Status.READY, new Binding(measurement.experimentId(),
        measurement.causalRecordIdentity(), execution.candidateId(),
        execution.registrationIdentity(), execution.strategySpecIdentity(), strategy,
        provenance.canonicalRuntimeContext(), provenance.runtimeSide(),
        provenance.adapterSourceIdentity(), physical.implementationKey(),
        physicalVector, measurement.pre(), measurement.treatment(),
        measurement.recovery(), measurement.preEndNs(),
        measurement.physicalApplyTimestampNs(), measurement.verdict(),
        measurement.learningEligibility(), provenance.identity(), identity),
        "exact generated completed experiment binding");
  }

  /**
   * Example: preEndNs 100, pre ending at 100, apply at 150 and treatment starting at 150 passes;
   * apply at 100 fails because it must be strictly after preEndNs, and treatment starting at 149
   * fails because it must not precede apply. Recovery's timing is not checked, only its phase.
   */
  private static boolean validWindows(ExperimentCoordinator.CompletedRuntimeMeasurement measurement) {
    MeasurementWindow pre = measurement.pre();
    MeasurementWindow treatment = measurement.treatment();
    MeasurementWindow recovery = measurement.recovery();
    return pre != null && treatment != null && recovery != null
        && pre.phase() == WindowPhase.PRE && treatment.phase() == WindowPhase.EXPERIMENT
        && recovery.phase() == WindowPhase.RECOVERY
        && pre.endMonotonicNs() == measurement.preEndNs()
        && measurement.physicalApplyTimestampNs() > measurement.preEndNs()
        && treatment.startMonotonicNs() >= measurement.physicalApplyTimestampNs();
  }

  /**
   * Keys are appended in a fixed order, starting with schema "1", so equal inputs always produce
   * the same text and hash.
   */
  private static String canonical(String experimentId, String causalRecordIdentity,
      String candidateId, String registrationIdentity, String strategySpecIdentity,
      String context, String side, String source, String implementationKey,
      SortedMap<String, String> physicalVector, MeasurementWindow pre,
      MeasurementWindow treatment, MeasurementWindow recovery, long preEndNs,
      long applyNs, ExperimentVerdict verdict, LearningEligibility eligibility,
      String provenanceIdentity) {
    StringBuilder out = new StringBuilder(1024);
    ContractValues.appendCanonical(out, "schema", "1");
    ContractValues.appendCanonical(out, "experimentId", experimentId);
    ContractValues.appendCanonical(out, "causalRecordIdentity", causalRecordIdentity);
    ContractValues.appendCanonical(out, "candidateId", candidateId);
    ContractValues.appendCanonical(out, "registrationIdentity", registrationIdentity);
    ContractValues.appendCanonical(out, "strategySpecIdentity", strategySpecIdentity);
    ContractValues.appendCanonical(out, "context", context);
    ContractValues.appendCanonical(out, "side", side);
    ContractValues.appendCanonical(out, "source", source);
    ContractValues.appendCanonical(out, "implementationKey", implementationKey);
    // Vector entries follow the map's iteration order, which is key order because both callers
    // pass a TreeMap.
    physicalVector.forEach((key, value) ->
        ContractValues.appendCanonical(out, "physical." + key, value));
    appendWindow(out, "pre", pre);
    appendWindow(out, "treatment", treatment);
    appendWindow(out, "recovery", recovery);
    ContractValues.appendCanonical(out, "preEndNs", Long.toString(preEndNs));
    ContractValues.appendCanonical(out, "physicalApplyTimestampNs", Long.toString(applyNs));
    ContractValues.appendCanonical(out, "verdict", verdict.name());
    ContractValues.appendCanonical(out, "learningEligibility", eligibility.name());
    ContractValues.appendCanonical(out, "executionProvenance", provenanceIdentity);
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  /**
   * Only the sample count enters the hash, not the sample values.
   */
  private static void appendWindow(StringBuilder out, String name, MeasurementWindow window) {
    ContractValues.appendCanonical(out, name + ".phase", window.phase().name());
    ContractValues.appendCanonical(out, name + ".target", window.targetKey().value());
    ContractValues.appendCanonical(out, name + ".group", window.groupKey().value());
    ContractValues.appendCanonical(out, name + ".thread", window.threadRole());
    ContractValues.appendCanonical(out, name + ".start", Long.toString(window.startMonotonicNs()));
    ContractValues.appendCanonical(out, name + ".end", Long.toString(window.endMonotonicNs()));
    ContractValues.appendCanonical(out, name + ".samples", Integer.toString(window.samples().size()));
  }

  /**
   * Non-READY results always carry a null binding, which Result's constructor requires.
   */
  private static Result unavailable(Status status, String detail) {
    return new Result(status, null, detail);
  }
}
