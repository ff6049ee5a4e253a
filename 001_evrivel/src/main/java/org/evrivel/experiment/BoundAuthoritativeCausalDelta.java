/*
 * Binds one causal delta from a causal record's effect vector to a completed experiment binding,
 * producing an immutable authority whose identity is a hash of every bound fact. bind checks the
 * inputs in a fixed order and returns the first failing Status with no authority, so callers can
 * tell which check failed. On success it copies the vector's own delta entry and builds the record
 * through the canonical constructor. The constructor enforces non-blank text, finite positive
 * means and ordered windows, then recomputes the identity and rejects any record whose identity
 * does not match.
 */
package org.evrivel.experiment;

import org.evrivel.observation.TickDurationProvenance;

/** Exact v2/v3 causal delta bound to one generated completed-experiment binding. */
public record BoundAuthoritativeCausalDelta(
    String experimentId,
    String causalRecordIdentity,
    String recordHash,
    String vectorHash,
    TickDurationProvenance provenance,
    String deltaIdentity,
    String modelEvidenceIdentity,
    String sourceEvidenceHash,
    AuthoritativeCausalDelta.Unit unit,
    AuthoritativeCausalDelta.Direction direction,
    AuthoritativeCausalDelta.Mode mode,
    double counterfactualMeanNs,
    double observedTreatmentMeanNs,
    double causalDeltaNs,
    long preStartNs,
    long preEndNs,
    long treatmentStartNs,
    long treatmentEndNs,
    long recoveryStartNs,
    long recoveryEndNs,
    String bindingIdentity,
    String identity) {

  /**
   * Each status except BOUND names the first check in bind that failed; BLOCKED covers missing
   * inputs and a record hash that cannot be recomputed.
   */
  public enum Status { BOUND, RECORD_BINDING_MISMATCH, VECTOR_NOT_AUTHORITATIVE, DELTA_NOT_MEMBER, DELTA_IDENTITY_MISMATCH, TEMPORAL_BOUNDS_MISMATCH, SOURCE_EVIDENCE_MISMATCH, UNSUPPORTED_VERSION, BLOCKED }
  /**
   * authority is non-null only when status is BOUND, because out always passes null.
   */
  public record Result(Status status, BoundAuthoritativeCausalDelta authority, String detail) {}

  /**
   * Every instance, whether built by bind or by a caller, passes these checks, so a held instance
   * always carries a self-consistent identity.
   */
  public BoundAuthoritativeCausalDelta {
    experimentId = req(experimentId); causalRecordIdentity = req(causalRecordIdentity); recordHash = req(recordHash);
    vectorHash = req(vectorHash); deltaIdentity = req(deltaIdentity); modelEvidenceIdentity = req(modelEvidenceIdentity);
    sourceEvidenceHash = req(sourceEvidenceHash); bindingIdentity = req(bindingIdentity);
    // Windows must be non-negative, each non-empty and in pre, treatment, recovery order; adjacent
    // windows may touch. For example pre 0..100, treatment 100..200 and recovery 200..300 pass,
    // but a treatment starting at 99 fails. causalDeltaNs only needs to be finite, so it may be
    // zero or negative, unlike the two means.
    if (provenance == null || unit == null || direction == null || mode == null
        || !Double.isFinite(counterfactualMeanNs) || counterfactualMeanNs <= 0
        || !Double.isFinite(observedTreatmentMeanNs) || observedTreatmentMeanNs <= 0 || !Double.isFinite(causalDeltaNs)
        || preStartNs < 0 || preEndNs <= preStartNs || treatmentStartNs < preEndNs || treatmentEndNs <= treatmentStartNs
        || recoveryStartNs < treatmentEndNs || recoveryEndNs <= recoveryStartNs) {
      throw new IllegalArgumentException("complete bound causal delta required");
    }
    // The identity is derived from all other components, so changing any field without recomputing
    // it makes construction fail.
    String expected = id(experimentId, causalRecordIdentity, recordHash, vectorHash, provenance, deltaIdentity,
        modelEvidenceIdentity, sourceEvidenceHash, unit, direction, mode, counterfactualMeanNs, observedTreatmentMeanNs,
        causalDeltaNs, preStartNs, preEndNs, treatmentStartNs, treatmentEndNs, recoveryStartNs, recoveryEndNs,
        bindingIdentity);
    if (!expected.equals(identity)) throw new IllegalArgumentException("bound delta identity mismatch");
  }

  /**
   * Checks run in a fixed order: presence, schema versions, record hash, binding membership,
   * vector membership, source evidence, delta membership, delta identity, then time windows.
   */
  public static Result bind(CausalLearningRecord record, CausalEffectVector vector, TickDurationProvenance provenance,
      AuthoritativeCausalDelta delta, GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding) {
    if (record == null || vector == null || provenance == null || delta == null || binding == null) return out(Status.BLOCKED, "complete authorities required");
    // The record must be at the current schema, while the vector may be at either the base or the
    // cross-side schema.
    if (record.schemaVersion() != CausalLearningRecord.SCHEMA_VERSION || (vector.schemaVersion() != CausalEffectVector.SCHEMA_VERSION
        && vector.schemaVersion() != CausalEffectVector.CROSS_SIDE_SCHEMA_VERSION)) return out(Status.UNSUPPORTED_VERSION, "record v3/vector v2-or-v3 required");
    String recordHash;
    // The record hash is recomputed from the record instead of read from it, and a codec failure
    // becomes BLOCKED instead of propagating.
    try { recordHash = new CausalLearningRecordCodec().recordHash(record); }
    catch (RuntimeException invalid) { return out(Status.BLOCKED, "record identity cannot be recaptured"); }
    // The binding's causal record identity must equal the recomputed record hash, which is why
    // that hash later fills both the causalRecordIdentity and recordHash fields.
    if (!record.experimentId().value().equals(binding.experimentId()) || !recordHash.equals(binding.causalRecordIdentity())) return out(Status.RECORD_BINDING_MISMATCH, "record does not belong to completed binding");
    // The same instance is accepted without calling equals; otherwise structural equality is
    // required.
    if (record.effectVector() != vector && !record.effectVector().equals(vector)) return out(Status.VECTOR_NOT_AUTHORITATIVE, "vector is not the record member");
    if (!record.effectVector().vectorHash().equals(vector.vectorHash())) return out(Status.VECTOR_NOT_AUTHORITATIVE, "vector hash mismatch");
    if (!record.evidenceHash().equals(vector.sourceEvidenceHash())) return out(Status.SOURCE_EVIDENCE_MISMATCH, "source evidence mismatch");
    // Deltas are keyed by provenance in the vector, so at most one member can match a given
    // provenance.
    AuthoritativeCausalDelta member = vector.causalDeltas().get(provenance);
    if (member == null) return out(Status.DELTA_NOT_MEMBER, "provenance has no absolute delta");
    // The supplied delta's provenance is compared by reference with the requested key, not with
    // equals.
    if (delta.provenance() != provenance) return out(Status.DELTA_NOT_MEMBER, "delta provenance key mismatch");
    // Identity equality ties the supplied delta to the vector entry; the bound values below are
    // then taken from the vector entry, not from the supplied delta.
    if (!member.identity().equals(delta.identity())) return out(Status.DELTA_IDENTITY_MISMATCH, "delta is not exact vector member");
    // All six window bounds of the supplied delta must equal the binding's monotonic window bounds
    // exactly.
    if (delta.preStartNs() != binding.pre().startMonotonicNs() || delta.preEndNs() != binding.pre().endMonotonicNs()
        || delta.treatmentStartNs() != binding.treatment().startMonotonicNs() || delta.treatmentEndNs() != binding.treatment().endMonotonicNs()
        || delta.recoveryStartNs() != binding.recovery().startMonotonicNs() || delta.recoveryEndNs() != binding.recovery().endMonotonicNs()) return out(Status.TEMPORAL_BOUNDS_MISMATCH, "delta windows differ from completed binding");
    // The identity is computed with the same argument order as the constructor call below, so the
    // constructor's recomputation matches it.
    String id = id(record.experimentId().value(), recordHash, recordHash, vector.vectorHash(), provenance, member.identity(),
        member.modelEvidenceIdentity(), vector.sourceEvidenceHash(), member.unit(), member.direction(), member.mode(),
        member.counterfactualMeanNs(), member.observedTreatmentMeanNs(), member.causalDeltaNs(), member.preStartNs(),
        member.preEndNs(), member.treatmentStartNs(), member.treatmentEndNs(), member.recoveryStartNs(), member.recoveryEndNs(),
        binding.bindingIdentity());
    BoundAuthoritativeCausalDelta authority = new BoundAuthoritativeCausalDelta(record.experimentId().value(), recordHash,
        recordHash, vector.vectorHash(), provenance, member.identity(), member.modelEvidenceIdentity(), vector.sourceEvidenceHash(),
        member.unit(), member.direction(), member.mode(), member.counterfactualMeanNs(), member.observedTreatmentMeanNs(),
        member.causalDeltaNs(), member.preStartNs(), member.preEndNs(), member.treatmentStartNs(), member.treatmentEndNs(),
        member.recoveryStartNs(), member.recoveryEndNs(), binding.bindingIdentity(), id);
    return new Result(Status.BOUND, authority, "exact causal delta member bound to completed experiment");
  }
  private static Result out(Status s, String d) { return new Result(s, null, d); }
  private static String req(String x) { return ContractValues.requireText(x, "bound delta fact"); }
  /**
   * Field labels and order are part of the identity: reordering or renaming any append changes
   * every identity, and instances built from stored values would then fail the constructor check.
   */
  private static String id(String experiment, String causal, String record, String vector, TickDurationProvenance provenance,
      String delta, String model, String source, AuthoritativeCausalDelta.Unit unit, AuthoritativeCausalDelta.Direction direction,
      AuthoritativeCausalDelta.Mode mode, double counterfactual, double observed, double causalDelta, long ps, long pe, long ts,
      long te, long rs, long re, String binding) {
    // The leading schema label versions the canonical layout separately from the record and vector
    // schemas.
    StringBuilder out = new StringBuilder(768); ContractValues.appendCanonical(out, "schema", "1");
    ContractValues.appendCanonical(out, "experiment", experiment); ContractValues.appendCanonical(out, "causalRecord", causal);
    ContractValues.appendCanonical(out, "recordHash", record); ContractValues.appendCanonical(out, "vectorHash", vector);
    // Enum-like values contribute their name(), so renaming a constant changes the identity.
    ContractValues.appendCanonical(out, "provenance", provenance.name()); ContractValues.appendCanonical(out, "delta", delta);
    ContractValues.appendCanonical(out, "model", model); ContractValues.appendCanonical(out, "sourceEvidence", source);
    ContractValues.appendCanonical(out, "unit", unit.name()); ContractValues.appendCanonical(out, "direction", direction.name());
    // Double.toString fixes the text, for example a mean of 1500 is written as 1500.0.
    ContractValues.appendCanonical(out, "mode", mode.name()); ContractValues.appendCanonical(out, "counterfactualMeanNs", Double.toString(counterfactual));
    ContractValues.appendCanonical(out, "observedTreatmentMeanNs", Double.toString(observed));
    ContractValues.appendCanonical(out, "causalDeltaNs", Double.toString(causalDelta));
    // Each window is written as start:end, for example a pre window from 0 to 100 becomes 0:100.
    ContractValues.appendCanonical(out, "pre", ps + ":" + pe); ContractValues.appendCanonical(out, "treatment", ts + ":" + te);
    ContractValues.appendCanonical(out, "recovery", rs + ":" + re); ContractValues.appendCanonical(out, "binding", binding);
    // The prefix marks the digest algorithm in the identity string.
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
