/*
 * Describes one proposed change to a parent strategy, tied to the evidence and causal result
 * behind it, and seals it with a canonical text and a sha256 identity. create takes the
 * generations and the safety-bounds identity from a StrategySpec, builds the canonical text and
 * passes everything to the record constructor. The constructor rebuilds that text from the
 * components and rejects the record unless both the text and the identity match. mutationIntent
 * then turns any intent other than a composition into a single-parent MutationIntent that carries
 * this intent's identity.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

public record EvolutionIntent(
    int schemaVersion,
    CandidateId parentCandidateId,
    StrategySpec.Identity parentStrategyIdentity,
    SortedSet<String> evidenceIdentities,
    String causalResultIdentity,
    String canonicalContext,
    Transformation transformation,
    String targetField,
    String proposedValue,
    String reason,
    int parentGeneration,
    int requestedGeneration,
    String safetyBoundsIdentity,
    SortedSet<String> compositionParentIdentities,
    String canonicalForm,
    String identity) {
  /**
   * The constructor accepts only this version, and create always writes it.
   */
  public static final int SCHEMA_VERSION = 1;

  public enum Transformation {
    PARAMETER,
    CONTEXT_SPECIALIZATION,
    ADD_PRIMITIVE,
    REMOVE_PRIMITIVE,
    REORDER_PRIMITIVE,
    COMPOSITION,
  }

  /**
   * Checks run in a fixed order: required components, owned evidence, text fields, generation
   * step, composition parents, then the sealed identity. The first check that fails throws
   * IllegalArgumentException.
   */
  public EvolutionIntent {
    if (schemaVersion != SCHEMA_VERSION
        || parentCandidateId == null
        || parentStrategyIdentity == null
        || transformation == null) {
      throw new IllegalArgumentException("complete evolution intent required");
    }
    // Normalising before the emptiness check means a null evidence collection becomes an empty set
    // and is rejected as missing evidence.
    evidenceIdentities = immutable(evidenceIdentities);
    if (evidenceIdentities.isEmpty()) {
      throw new IllegalArgumentException("owned evidence required");
    }
    causalResultIdentity = ContractValues.requireText(causalResultIdentity, "causalResultIdentity");
    canonicalContext = ContractValues.requireText(canonicalContext, "canonicalContext");
    targetField = ContractValues.requireText(targetField, "targetField");
    // A null proposed value is stored as an empty string, the same value canonical writes for
    // null, so an intent created with a null value still passes the identity check.
    proposedValue = proposedValue == null ? "" : proposedValue;
    reason = ContractValues.requireText(reason, "reason");
    safetyBoundsIdentity =
        ContractValues.requireText(safetyBoundsIdentity, "safetyBoundsIdentity");
    // Composition parents may be empty for every transformation except COMPOSITION.
    compositionParentIdentities = immutable(compositionParentIdentities);
    // The requested generation must be exactly one above the parent and at most 8. Parent 3 with
    // requested 4 passes, parent 3 with requested 5 fails, and parent 8 can never advance because
    // 9 exceeds the cap.
    if (parentGeneration < 0
        || requestedGeneration != parentGeneration + 1
        || requestedGeneration > 8) {
      throw new IllegalArgumentException("invalid evolution generation");
    }
    if (transformation == Transformation.COMPOSITION && compositionParentIdentities.size() < 2) {
      throw new IllegalArgumentException("composition parents required");
    }
    // Rebuilding the canonical text from the normalised components ties canonicalForm and identity
    // to the field values. Changing any component, or the order of appends in canonical, makes
    // forms built earlier fail this comparison.
    String expected =
        canonical(
            schemaVersion,
            parentCandidateId,
            parentStrategyIdentity,
            evidenceIdentities,
            causalResultIdentity,
            canonicalContext,
            transformation,
            targetField,
            proposedValue,
            reason,
            parentGeneration,
            requestedGeneration,
            safetyBoundsIdentity,
            compositionParentIdentities);
    if (!expected.equals(canonicalForm)
        || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
      throw new IllegalArgumentException("evolution identity mismatch");
    }
  }

  /**
   * The generation comes from the spec's lineage, so a spec at generation 8 yields a requested
   * generation of 9 and the constructor throws.
   */
  public static EvolutionIntent create(
      CandidateId candidateId,
      StrategySpec spec,
      Collection<String> evidence,
      String resultIdentity,
      String context,
      Transformation transformation,
      String field,
      String value,
      String reason,
      Collection<String> compositionParents) {
    // The same sorting and per-item checks as in the constructor apply here, so the canonical text
    // computed below matches the one the constructor rebuilds.
    SortedSet<String> evidenceIds = immutable(evidence);
    SortedSet<String> parentIds = immutable(compositionParents);
    String bounds = boundsIdentity(spec);
    int next = spec.lineage().generation() + 1;
    String canonical =
        canonical(
            SCHEMA_VERSION,
            candidateId,
            spec.identity(),
            evidenceIds,
            resultIdentity,
            context,
            transformation,
            field,
            value,
            reason,
            spec.lineage().generation(),
            next,
            bounds,
            parentIds);
    return new EvolutionIntent(
        SCHEMA_VERSION,
        candidateId,
        spec.identity(),
        evidenceIds,
        resultIdentity,
        context,
        transformation,
        field,
        value,
        reason,
        spec.lineage().generation(),
        next,
        bounds,
        parentIds,
        canonical,
        "sha256:" + ContractValues.sha256(canonical));
  }

  /**
   * Passes this intent's own identity into MutationIntent.create. Kind.valueOf needs a Kind
   * constant with the same name as the transformation; if there is none, it throws
   * IllegalArgumentException.
   */
  MutationIntent mutationIntent() {
    // Composition must never be collapsed into a one-parent mutation.
    if (transformation == Transformation.COMPOSITION) {
      throw new IllegalStateException("composition");
    }
    return MutationIntent.create(
        parentStrategyIdentity,
        MutationIntent.Kind.valueOf(transformation.name()),
        targetField,
        proposedValue,
        reason,
        identity,
        canonicalContext,
        requestedGeneration);
  }

  /**
   * Hashes a fixed limits string followed by the spec's maximum blast radius, so two specs that
   * differ only in that radius get different bounds identities.
   */
  private static String boundsIdentity(StrategySpec spec) {
    String value =
        "depth=8;parents=4;primitives=16;parameters=32;fanout=16;conditions=64;chars=65536;radius="
            + spec.safety().maximumBlastRadius();
    return "sha256:" + ContractValues.sha256(value);
  }

  /**
   * Writes each value under its label in a fixed order. Both callers pass evidence and parents as
   * sorted sets, so the same identifiers supplied in any order produce the same text and the same
   * hash.
   */
  private static String canonical(
      int schema,
      CandidateId candidate,
      StrategySpec.Identity spec,
      Collection<String> evidence,
      String result,
      String context,
      Transformation transformation,
      String field,
      String value,
      String reason,
      int generation,
      int requested,
      String bounds,
      Collection<String> parents) {
    StringBuilder out = new StringBuilder(1024);
    ContractValues.appendCanonical(out, "schema", Integer.toString(schema));
    ContractValues.appendCanonical(out, "candidate", candidate.value());
    ContractValues.appendCanonical(out, "spec", spec.value());
    evidence.forEach(v -> ContractValues.appendCanonical(out, "evidence", v));
    ContractValues.appendCanonical(out, "result", result);
    ContractValues.appendCanonical(out, "context", context);
    ContractValues.appendCanonical(out, "transformation", transformation.name());
    ContractValues.appendCanonical(out, "field", field);
    ContractValues.appendCanonical(out, "value", value == null ? "" : value);
    ContractValues.appendCanonical(out, "reason", reason);
    ContractValues.appendCanonical(out, "generation", Integer.toString(generation));
    ContractValues.appendCanonical(out, "requested", Integer.toString(requested));
    ContractValues.appendCanonical(out, "bounds", bounds);
    parents.forEach(v -> ContractValues.appendCanonical(out, "compositionParent", v));
    return out.toString();
  }

  /**
   * Copies the values into a TreeSet, so duplicates collapse and iteration follows natural string
   * order. Each item passes through ContractValues.requireText under the label identity, and a
   * null collection yields an empty set. The set is wrapped read-only, and later changes to the
   * caller's collection do not reach the record.
   */
  private static SortedSet<String> immutable(Collection<String> values) {
    TreeSet<String> copy = new TreeSet<>();
    if (values != null) {
      for (String value : values) {
        copy.add(ContractValues.requireText(value, "identity"));
      }
    }
    return Collections.unmodifiableSortedSet(copy);
  }
}
