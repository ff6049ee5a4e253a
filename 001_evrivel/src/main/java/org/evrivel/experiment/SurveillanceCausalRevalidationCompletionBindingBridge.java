/*
 * Decides whether a started surveillance causal-revalidation experiment has a complete,
 * self-consistent result, and if so records it as an immutable Binding keyed by a SHA-256
 * identity. The bind method takes the intent result, the start result, and the completed
 * experiment, measurement and causal record. It checks them in a fixed order, and each failed
 * check returns a Result whose status says whether to wait, treat the data as stale, or stop. The
 * instance remembers only the most recent binding, which lets a repeated call be reported as
 * ALREADY_BOUND. Every Result and Binding built here carries false for all regression and write
 * flags, and both constructors reject any true value.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import org.evrivel.observation.TickDurationProvenance;

/** binds a completed experiment to its exact causal question without deriving lifecycle authority. */
public final class SurveillanceCausalRevalidationCompletionBindingBridge {
  /**
   * Only COMPLETION_BOUND and ALREADY_BOUND may carry a Binding; the Result constructor enforces
   * this in both directions.
   */
  public enum Status {
    COMPLETION_BOUND,
    ALREADY_BOUND,
    WAITING_FOR_COMPLETION,
    STALE_OR_MISMATCHED_COMPLETION,
    BLOCKED
  }

  /**
   * The compact constructor recomputes the identity from all other fields and rejects any
   * mismatch, so a Binding can exist only with the identity its own normalized contents hash to.
   */
  public record Binding(
      String identity,
      String intentIdentity,
      String qualificationEnvelopeIdentity,
      String latestEvidenceRecordIdentity,
      String latestComparisonIdentity,
      String requestIdentity,
      String candidateId,
      String registrationIdentity,
      String trustedScopeIdentity,
      String leaseIdentity,
      long leaseGeneration,
      String executionCapabilityIdentity,
      String experimentId,
      String causalRecordIdentity,
      long serverSessionId,
      String evidenceHash,
      String causalEffectVectorIdentity,
      SortedMap<String, String> authoritativeCausalDeltaIdentities,
      ExperimentVerdict verdict,
      LearningEligibility learningEligibility,
      PerformanceVerdict performance,
      SafetyVerdict safety,
      SemanticVerdict semantics,
      ComparabilityVerdict comparability,
      EvidenceQuality evidenceQuality,
      boolean rollbackValid,
      boolean exposureSufficient,
      long preStartNs,
      long preEndNs,
      long treatmentStartNs,
      long treatmentEndNs,
      long recoveryStartNs,
      long recoveryEndNs,
      boolean regressionClassified,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean revocationWrite,
      boolean quarantineWrite,
      boolean correctiveWrite) {
    public Binding {
      identity = ContractValues.requireText(identity, "completion binding identity");
      intentIdentity = ContractValues.requireText(intentIdentity, "intent identity");
      qualificationEnvelopeIdentity =
          ContractValues.requireText(qualificationEnvelopeIdentity, "qualification envelope identity");
      latestEvidenceRecordIdentity =
          ContractValues.requireText(latestEvidenceRecordIdentity, "latest evidence record identity");
      latestComparisonIdentity =
          ContractValues.requireText(latestComparisonIdentity, "latest comparison identity");
      requestIdentity = ContractValues.requireText(requestIdentity, "request identity");
      candidateId = ContractValues.requireText(candidateId, "candidateId");
      registrationIdentity = ContractValues.requireText(registrationIdentity, "registration identity");
      trustedScopeIdentity = ContractValues.requireText(trustedScopeIdentity, "trusted scope identity");
      leaseIdentity = ContractValues.requireText(leaseIdentity, "lease identity");
      executionCapabilityIdentity =
          ContractValues.requireText(executionCapabilityIdentity, "execution capability identity");
      experimentId = ContractValues.requireText(experimentId, "experimentId");
      causalRecordIdentity = ContractValues.requireText(causalRecordIdentity, "causal record identity");
      evidenceHash = ContractValues.requireText(evidenceHash, "causal evidence hash");
      // A missing effect vector is stored as the empty string; bind passes the same value, so the
      // recomputed hash agrees whether or not a vector exists.
      causalEffectVectorIdentity = causalEffectVectorIdentity == null ? "" : causalEffectVectorIdentity;
      // The TreeMap copy fixes key order and detaches the record from later changes to the
      // caller's map; a null map fails with NullPointerException rather than
      // IllegalArgumentException.
      authoritativeCausalDeltaIdentities =
          Collections.unmodifiableSortedMap(new TreeMap<>(Objects.requireNonNull(
              authoritativeCausalDeltaIdentities, "authoritative causal delta identities")));
      Objects.requireNonNull(verdict, "verdict");
      Objects.requireNonNull(learningEligibility, "learningEligibility");
      Objects.requireNonNull(performance, "performance");
      Objects.requireNonNull(safety, "safety");
      Objects.requireNonNull(semantics, "semantics");
      Objects.requireNonNull(comparability, "comparability");
      Objects.requireNonNull(evidenceQuality, "evidenceQuality");
      // The windows must be non-empty and in order pre, treatment, recovery, and a window may
      // start exactly where the previous one ended. For example, pre 0..10, treatment 10..20 and
      // recovery 20..30 pass, while pre 5..5 fails. Any true regression or write flag also fails,
      // so a Binding cannot express lifecycle authority.
      if (leaseGeneration <= 0
          || serverSessionId <= 0
          || preStartNs < 0
          || preEndNs <= preStartNs
          || treatmentStartNs < preEndNs
          || treatmentEndNs <= treatmentStartNs
          || recoveryStartNs < treatmentEndNs
          || recoveryEndNs <= recoveryStartNs
          || regressionClassified
          || lifecycleWrite
          || trustWrite
          || revocationWrite
          || quarantineWrite
          || correctiveWrite) {
        throw new IllegalArgumentException("authority-neutral exact completion binding required");
      }
      // qualified: the identity() accessor would otherwise hide the outer static method
      String expected = SurveillanceCausalRevalidationCompletionBindingBridge.identity(
          intentIdentity, qualificationEnvelopeIdentity, latestEvidenceRecordIdentity, latestComparisonIdentity,
          requestIdentity, candidateId, registrationIdentity, trustedScopeIdentity, leaseIdentity,
          leaseGeneration, executionCapabilityIdentity, experimentId, causalRecordIdentity,
          serverSessionId, evidenceHash, causalEffectVectorIdentity, authoritativeCausalDeltaIdentities,
          verdict, learningEligibility, performance, safety, semantics, comparability, evidenceQuality,
          rollbackValid, exposureSufficient, preStartNs, preEndNs, treatmentStartNs, treatmentEndNs,
          recoveryStartNs, recoveryEndNs);
      // The comparison runs after normalization, so the caller must supply the hash of the sorted
      // delta map and of the empty-string vector when no vector is present.
      if (!identity.equals(expected)) {
        throw new IllegalArgumentException("completion binding identity mismatch");
      }
    }

    /**
     * Returns false both when the record had no effect vector and when the vector held no deltas.
     */
    public boolean hasAuthoritativeCausalDelta() {
      return !authoritativeCausalDeltaIdentities.isEmpty();
    }
  }

  public record Result(
      Status status,
      Binding binding,
      String detail,
      boolean regressionCalled,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean revocationWrite,
      boolean quarantineWrite,
      boolean correctiveWrite) {
    public Result {
      Objects.requireNonNull(status, "status");
      detail = detail == null ? "" : detail;
      // The status and the binding must agree: for example, BLOCKED with a non-null binding
      // throws, and so does COMPLETION_BOUND with a null binding.
      boolean bound = status == Status.COMPLETION_BOUND || status == Status.ALREADY_BOUND;
      if (bound != (binding != null)
          || regressionCalled
          || lifecycleWrite
          || trustWrite
          || revocationWrite
          || quarantineWrite
          || correctiveWrite) {
        throw new IllegalArgumentException("completion binding result authority overflow");
      }
    }

    /**
     * Returns empty for every status except COMPLETION_BOUND and ALREADY_BOUND.
     */
    public Optional<Binding> bound() {
      return Optional.ofNullable(binding);
    }
  }

  /**
   * Only the most recent successful binding is kept. For example, binding A, then B, then A yields
   * COMPLETION_BOUND three times, because the third call is compared only with B.
   */
  private String lastBindingIdentity = "";
  private Binding lastBinding;

  /**
   * Synchronized because the duplicate check and the update of the last-binding fields must not
   * interleave between threads. No exception escapes from the checks shown: each failure becomes a
   * Result.
   */
  public synchronized Result bind(
      SurveillanceCausalRevalidationIntentBridge.Result source,
      SurveillanceCausalRevalidationStartBridge.Result start,
      ExperimentCoordinator.CompletedRuntimeExperiment completed,
      ExperimentCoordinator.CompletedRuntimeMeasurement measurement,
      CausalLearningRecord causalRecord) {
    // The intent must be INTENT_READY with an intent present, and the start result must report
    // that the experiment started; otherwise nothing later can be trusted.
    if (source == null
        || source.status() != SurveillanceCausalRevalidationIntentBridge.Status.INTENT_READY
        || source.intent() == null
        || start == null
        || !start.experimentStarted()) {
      return out(Status.BLOCKED, null, "exact started surveillance causal-revalidation provenance required");
    }
    SurveillanceCausalRevalidationIntent intent = source.intent();
    // Reporting experimentStarted is not enough on its own; the start status must also be STARTED
    // or ALREADY_STARTED.
    if (start.status() != SurveillanceCausalRevalidationStartBridge.Status.STARTED
        && start.status() != SurveillanceCausalRevalidationStartBridge.Status.ALREADY_STARTED) {
      return out(Status.BLOCKED, null, "causal revalidation has not started");
    }
    // The start result must still describe the same intent, candidate, registration and scope, and
    // must name a non-blank experiment, because later steps match the completion against that
    // experiment id.
    if (!start.intentIdentity().equals(intent.identity())
        || !start.candidateId().equals(intent.candidateId())
        || !start.registrationIdentity().equals(intent.registrationIdentity())
        || !start.trustedScopeIdentity().equals(intent.scopeIdentity())
        || start.experimentId().isBlank()) {
      return out(Status.BLOCKED, null, "START provenance no longer matches the surveillance causal question");
    }
    // A missing completion part is treated as not ready yet rather than as an error, so the caller
    // can call again later with the same intent and start.
    if (completed == null || measurement == null || causalRecord == null) {
      return out(Status.WAITING_FOR_COMPLETION, null,
          "causal revalidation is started but the complete runtime result is not available yet");
    }
    // A completion for a different experiment id is treated as an older run still being reported,
    // so it also waits rather than failing.
    if (!start.experimentId().equals(completed.experimentId())) {
      return out(Status.WAITING_FOR_COMPLETION, null,
          "latest completed runtime experiment belongs to an earlier experiment");
    }
    // Here the completion does belong to the started experiment, but the measurement or causal
    // record names another experiment, so the three parts cannot be combined.
    if (!completed.experimentId().equals(measurement.experimentId())
        || !completed.experimentId().equals(causalRecord.experimentId().value())) {
      return out(Status.STALE_OR_MISMATCHED_COMPLETION, null,
          "completed experiment, measurement and causal record identities differ");
    }
    String causalIdentity;
    // The record hash is recomputed from the record itself rather than taken from the completion.
    // Any runtime failure while encoding becomes BLOCKED.
    try {
      causalIdentity = new CausalLearningRecordCodec().recordHash(causalRecord);
    } catch (RuntimeException malformed) {
      return out(Status.BLOCKED, null, "completed causal record is malformed");
    }
    // The recomputed hash must match the identity stored in both the completion and the
    // measurement, and the candidate and session must match the intent. Each result axis must be
    // equal in the completion and the record. The measurement is compared only on verdict and
    // learning eligibility.
    if (!causalIdentity.equals(completed.causalRecordIdentity())
        || !causalIdentity.equals(measurement.causalRecordIdentity())
        || !causalRecord.candidateId().value().equals(intent.candidateId())
        || causalRecord.serverSessionId() != intent.serverSessionId()
        || completed.serverSessionId() != intent.serverSessionId()
        || completed.verdict() != causalRecord.experimentVerdict()
        || completed.verdict() != measurement.verdict()
        || completed.learningEligibility() != causalRecord.learningEligibility()
        || completed.learningEligibility() != measurement.learningEligibility()
        || completed.performance() != causalRecord.performanceVerdict()
        || completed.safety() != causalRecord.safetyVerdict()
        || completed.semantics() != causalRecord.semanticVerdict()
        || completed.comparability() != causalRecord.comparabilityVerdict()
        || completed.evidenceQuality() != causalRecord.evidenceQuality()) {
      return out(Status.STALE_OR_MISMATCHED_COMPLETION, null,
          "causal result axes, candidate, session or canonical record hash mismatch");
    }
    MeasurementWindow pre = measurement.pre();
    MeasurementWindow treatment = measurement.treatment();
    MeasurementWindow recovery = measurement.recovery();
    // Each window must carry its expected phase, and the physical apply must fall strictly after
    // the pre window and no later than the treatment start. For example, pre end 100, apply 101
    // and treatment start 101 pass, while an apply at 100 fails.
    if (pre.phase() != WindowPhase.PRE
        || treatment.phase() != WindowPhase.EXPERIMENT
        || recovery.phase() != WindowPhase.RECOVERY
        || measurement.preEndNs() != pre.endMonotonicNs()
        || measurement.physicalApplyTimestampNs() <= pre.endMonotonicNs()
        || treatment.startMonotonicNs() < measurement.physicalApplyTimestampNs()) {
      return out(Status.BLOCKED, null, "completed causal measurement boundaries are invalid");
    }
    // Without an effect vector these stay empty, matching the normalization in the Binding
    // constructor.
    String vectorIdentity = "";
    TreeMap<String, String> deltaIdentities = new TreeMap<>();
    if (causalRecord.effectVectorOptional().isPresent()) {
      CausalEffectVector vector = causalRecord.effectVectorOptional().orElseThrow();
      vectorIdentity = vector.vectorHash();
      for (Map.Entry<TickDurationProvenance, AuthoritativeCausalDelta> entry
          : vector.causalDeltas().entrySet()) {
        // Keys are the enum constant names, so the TreeMap orders deltas by name text rather than
        // by declaration order.
        deltaIdentities.put(entry.getKey().name(), entry.getValue().identity());
      }
    }
    // This uses the same arguments that the Binding constructor passes to its own recomputation,
    // so a mismatch can come only from normalization inside the constructor.
    String identity = identity(
        intent.identity(), intent.qualificationEnvelopeIdentity(), intent.latestEvidenceRecordIdentity(),
        intent.latestComparisonIdentity(), start.requestIdentity(), intent.candidateId(),
        intent.registrationIdentity(), intent.scopeIdentity(), start.leaseIdentity(), start.leaseGeneration(),
        start.executionCapabilityIdentity(), start.experimentId(), causalIdentity, intent.serverSessionId(),
        causalRecord.evidenceHash(), vectorIdentity, deltaIdentities,
        completed.verdict(), completed.learningEligibility(), completed.performance(), completed.safety(),
        completed.semantics(), completed.comparability(), completed.evidenceQuality(), completed.rollbackValid(),
        completed.exposureSufficient(), pre.startMonotonicNs(), pre.endMonotonicNs(),
        treatment.startMonotonicNs(), treatment.endMonotonicNs(), recovery.startMonotonicNs(),
        recovery.endMonotonicNs());
    Binding binding;
    // The constructor also applies the checks not made above, such as positive lease generation
    // and session and the order of the treatment and recovery windows. Any rejection it raises
    // becomes BLOCKED.
    try {
      binding = new Binding(
          identity, intent.identity(), intent.qualificationEnvelopeIdentity(),
          intent.latestEvidenceRecordIdentity(), intent.latestComparisonIdentity(),
          start.requestIdentity(), intent.candidateId(), intent.registrationIdentity(),
          intent.scopeIdentity(), start.leaseIdentity(), start.leaseGeneration(),
          start.executionCapabilityIdentity(), start.experimentId(), causalIdentity,
          intent.serverSessionId(), causalRecord.evidenceHash(), vectorIdentity, deltaIdentities,
          completed.verdict(), completed.learningEligibility(), completed.performance(), completed.safety(),
          completed.semantics(), completed.comparability(), completed.evidenceQuality(),
          completed.rollbackValid(), completed.exposureSufficient(), pre.startMonotonicNs(), pre.endMonotonicNs(),
          treatment.startMonotonicNs(), treatment.endMonotonicNs(), recovery.startMonotonicNs(),
          recovery.endMonotonicNs(), false, false, false, false, false, false);
    } catch (RuntimeException invalid) {
      return out(Status.BLOCKED, null, "exact causal completion could not be bound canonically");
    }
    // A repeat of the last binding returns the stored instance rather than the newly built one, so
    // callers see one object per completion.
    if (binding.identity().equals(lastBindingIdentity) && lastBinding != null) {
      return out(Status.ALREADY_BOUND, lastBinding,
          "same causal revalidation completion already bound; no duplicate result");
    }
    // The state changes only after every check has passed, so failed calls leave the previous
    // binding in place for duplicate detection.
    lastBindingIdentity = binding.identity();
    lastBinding = binding;
    return out(Status.COMPLETION_BOUND, binding,
        "completed deterministic causal experiment bound exactly to its surveillance question");
  }

  /**
   * All regression and write flags are false here, so the only Result check that can fail is
   * status against binding.
   */
  private static Result out(Status status, Binding binding, String detail) {
    return new Result(status, binding, detail, false, false, false, false, false, false);
  }

  /**
   * Builds a canonical text made of a version prefix followed by labelled fields in a fixed order,
   * then hashes it. Enum axes are written by their constant names and booleans as true or false,
   * so any change to the order or labels here changes every identity.
   */
  private static String identity(
      String intent, String envelope, String latestRecord, String latestComparison, String request,
      String candidate, String registration, String trustedScope, String lease, long leaseGeneration,
      String capability, String experiment, String causalRecord, long session, String evidence,
      String vector, Map<String, String> deltas, ExperimentVerdict verdict,
      LearningEligibility eligibility,
      PerformanceVerdict performance,
      SafetyVerdict safety,
      SemanticVerdict semantics,
      ComparabilityVerdict comparability,
      EvidenceQuality quality,
      boolean rollback, boolean exposure, long preStart, long preEnd,
      long treatmentStart, long treatmentEnd, long recoveryStart, long recoveryEnd) {
    StringBuilder out = new StringBuilder("surveillance-causal-revalidation-completion-binding-v1|");
    ContractValues.appendCanonical(out, "intent", intent);
    ContractValues.appendCanonical(out, "envelope", envelope);
    ContractValues.appendCanonical(out, "latestRecord", latestRecord);
    ContractValues.appendCanonical(out, "latestComparison", latestComparison);
    ContractValues.appendCanonical(out, "request", request);
    ContractValues.appendCanonical(out, "candidate", candidate);
    ContractValues.appendCanonical(out, "registration", registration);
    ContractValues.appendCanonical(out, "trustedScope", trustedScope);
    ContractValues.appendCanonical(out, "lease", lease);
    ContractValues.appendCanonical(out, "leaseGeneration", Long.toString(leaseGeneration));
    ContractValues.appendCanonical(out, "capability", capability);
    ContractValues.appendCanonical(out, "experiment", experiment);
    ContractValues.appendCanonical(out, "causalRecord", causalRecord);
    ContractValues.appendCanonical(out, "session", Long.toString(session));
    ContractValues.appendCanonical(out, "evidence", evidence);
    ContractValues.appendCanonical(out, "vector", vector);
    // A sorted copy keeps the hash independent of the caller's map order: keys B then A are
    // written as delta.A, then delta.B.
    for (Map.Entry<String, String> entry : new TreeMap<>(deltas).entrySet()) {
      ContractValues.appendCanonical(out, "delta." + entry.getKey(), entry.getValue());
    }
    ContractValues.appendCanonical(out, "verdict", verdict.name());
    ContractValues.appendCanonical(out, "eligibility", eligibility.name());
    ContractValues.appendCanonical(out, "performance", performance.name());
    ContractValues.appendCanonical(out, "safety", safety.name());
    ContractValues.appendCanonical(out, "semantics", semantics.name());
    ContractValues.appendCanonical(out, "comparability", comparability.name());
    ContractValues.appendCanonical(out, "quality", quality.name());
    ContractValues.appendCanonical(out, "rollback", Boolean.toString(rollback));
    ContractValues.appendCanonical(out, "exposure", Boolean.toString(exposure));
    // Each window is written as start and end joined by a colon; for example, pre 0..10 becomes
    // "0:10".
    ContractValues.appendCanonical(out, "pre", preStart + ":" + preEnd);
    ContractValues.appendCanonical(out, "treatment", treatmentStart + ":" + treatmentEnd);
    ContractValues.appendCanonical(out, "recovery", recoveryStart + ":" + recoveryEnd);
    // The "sha256:" prefix is part of the identity that the Binding constructor compares against.
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
