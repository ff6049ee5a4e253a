/*
 * Holds the facts that the restart policies compare about one candidate, sealed by a canonical
 * string and its SHA-256 identity. capture derives the operation list from the spec and computes
 * canonicalForm and identity from nineteen values. The compact constructor rebuilds the same
 * string from the fields and rejects any record whose stored form or identity disagrees. The
 * spec's semantic fingerprint is recomputed from the spec in both places, alongside the supplied
 * currentFingerprint.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Objects;

/** Semantic facts describing a generated candidate's runtime applicability domain. */
public record RestartRequiredCandidateFacts(
    CandidateId candidateId,
    StrategySpec spec,
    String currentSpecIdentity,
    String currentFingerprint,
    List<String> primitiveOperations,
    String bindingTarget,
    String currentBindingTarget,
    CorrectiveChildPromotionReviewFacts.RuntimeSideDomain runtimeSide,
    CorrectiveChildPromotionReviewFacts.RuntimeSideDomain targetRuntimeSide,
    String contextScope,
    String currentContextScope,
    CandidateLifecycleSnapshot.CandidateDisposition lifecycle,
    CandidateLifecycleSnapshot.CandidateDisposition currentLifecycle,
    ActivationSemantics activation,
    RollbackSemantics rollback,
    boolean liveApplyDemonstrated,
    boolean liveRollbackDemonstrated,
    boolean restartBoundaryCausallyModelled,
    String canonicalForm,
    String identity) {

  public enum ActivationSemantics { LIVE, WORLD_RELOAD, PROCESS_BOOTSTRAP, RESTART_UNMODELED, UNKNOWN }
  public enum RollbackSemantics { LIVE, WORLD_RELOAD, PROCESS_RESTART, UNSUPPORTED, UNKNOWN }

  /**
   * Only these eight fields are null-checked. The other strings may be null and then enter the
   * canonical string as "null" through String.valueOf.
   */
  public RestartRequiredCandidateFacts {
    Objects.requireNonNull(candidateId); Objects.requireNonNull(spec);
    Objects.requireNonNull(runtimeSide); Objects.requireNonNull(targetRuntimeSide);
    Objects.requireNonNull(lifecycle); Objects.requireNonNull(currentLifecycle);
    Objects.requireNonNull(activation); Objects.requireNonNull(rollback);
    // A null list becomes empty, and the copy means later changes to the caller's list cannot
    // alter a sealed record. List.copyOf also rejects null elements.
    primitiveOperations = List.copyOf(primitiveOperations == null ? List.of() : primitiveOperations);
    // This argument order must match capture exactly, since canonical keys each value by its
    // position. List order counts too, so a record built directly with operations in a different
    // order than its stored form fails the check.
    String actual = canonical(candidateId, spec.identity().value(), currentSpecIdentity,
        GeneratedCandidateSemanticFingerprint.of(spec), currentFingerprint, primitiveOperations, bindingTarget,
        currentBindingTarget, runtimeSide, targetRuntimeSide, contextScope, currentContextScope, lifecycle,
        currentLifecycle, activation, rollback, liveApplyDemonstrated, liveRollbackDemonstrated,
        restartBoundaryCausallyModelled);
    // Both the form and its hash must match, so no field can be edited while an old identity is
    // kept.
    if (!actual.equals(canonicalForm) || !("sha256:"+ContractValues.sha256(actual)).equals(identity))
      throw new IllegalArgumentException("restart facts identity mismatch");
  }

  public static RestartRequiredCandidateFacts capture(CandidateId candidateId, StrategySpec spec,
      String currentSpecIdentity, String currentFingerprint, String bindingTarget, String currentBindingTarget,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain runtimeSide,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain targetRuntimeSide,
      String contextScope, String currentContextScope, CandidateLifecycleSnapshot.CandidateDisposition lifecycle,
      CandidateLifecycleSnapshot.CandidateDisposition currentLifecycle, ActivationSemantics activation,
      RollbackSemantics rollback, boolean liveApplyDemonstrated, boolean liveRollbackDemonstrated,
      boolean restartBoundaryCausallyModelled) {
    // Sorting the primitives' kind values means two specs listing the same kinds in a different
    // order give the same list and canonical form.
    List<String> operations = spec.primitives().stream().map(p -> p.kind().value()).sorted().toList();
    String canonical = canonical(candidateId, spec.identity().value(), currentSpecIdentity,
        GeneratedCandidateSemanticFingerprint.of(spec), currentFingerprint, operations, bindingTarget,
        currentBindingTarget, runtimeSide, targetRuntimeSide, contextScope, currentContextScope, lifecycle,
        currentLifecycle, activation, rollback, liveApplyDemonstrated, liveRollbackDemonstrated,
        restartBoundaryCausallyModelled);
    return new RestartRequiredCandidateFacts(candidateId, spec, currentSpecIdentity, currentFingerprint,
        operations, bindingTarget, currentBindingTarget, runtimeSide, targetRuntimeSide, contextScope,
        currentContextScope, lifecycle, currentLifecycle, activation, rollback, liveApplyDemonstrated,
        liveRollbackDemonstrated, restartBoundaryCausallyModelled, canonical, "sha256:"+ContractValues.sha256(canonical));
  }

  /**
   * Values go after a versioned prefix under positional keys. capture passes nineteen values, so
   * the keys run from v0 to v18, and the list is rendered by its toString.
   */
  private static String canonical(Object... v) {
    StringBuilder b = new StringBuilder("restart-required-candidate-facts-v1|");
    for (int i=0;i<v.length;i++) ContractValues.appendCanonical(b, "v"+i, String.valueOf(v[i]));
    return b.toString();
  }
}
