/*
 * Immutable, self-checking record of what a hypothesis asks the generator to produce. The compact
 * constructor normalizes the inputs, recomputes the canonical form and rejects any canonicalForm
 * or identity that does not match it, so an instance cannot exist with inconsistent fields. from
 * derives generation and context and computes both values with the same canonical helper.
 * toMutationIntent converts single-parent, non-composition intents into a MutationIntent.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

public record GenerativeIntent(
    int schemaVersion,
    String hypothesisIdentity,
    OptimizationHypothesis.TransformationClass transformationClass,
    SortedSet<String> parentStrategyIdentities,
    String targetField,
    String proposedValue,
    String observedContextIdentity,
    int requestedGeneration,
    String canonicalForm,
    String identity) {
  public static final int SCHEMA_VERSION = 1;

  public GenerativeIntent {
    if (schemaVersion != SCHEMA_VERSION || transformationClass == null) {
      throw new IllegalArgumentException("intent schema");
    }
    hypothesisIdentity = ContractValues.requireText(hypothesisIdentity, "hypothesisIdentity");
    // Copying into a TreeSet sorts the parents and drops duplicates before they are canonicalized.
    parentStrategyIdentities =
        Collections.unmodifiableSortedSet(new TreeSet<>(parentStrategyIdentities));
    targetField = ContractValues.requireText(targetField, "targetField");
    // Null proposedValue and context become "" before canonicalization, so null and empty yield
    // the same identity.
    proposedValue = proposedValue == null ? "" : proposedValue;
    observedContextIdentity = observedContextIdentity == null ? "" : observedContextIdentity;
    // Generation must lie in 1..8.
    if (requestedGeneration < 1 || requestedGeneration > 8) {
      throw new IllegalArgumentException("generation");
    }
    String expected =
        canonical(
            hypothesisIdentity,
            transformationClass,
            parentStrategyIdentities,
            targetField,
            proposedValue,
            observedContextIdentity,
            requestedGeneration);
    // identity must be "sha256:" plus ContractValues.sha256 of the recomputed canonical form.
    if (!expected.equals(canonicalForm)
        || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
      throw new IllegalArgumentException("intent identity");
    }
  }

  /**
   * Generation is one more than the highest lineage generation among the parents found in the
   * pool; parents missing from the pool are ignored, and if none is found the result is 1. For
   * example, parents at generations 2 and 3 give 4; a parent at 8 gives 9, which the constructor
   * rejects.
   */
  public static GenerativeIntent from(OptimizationHypothesis h, Map<String, StrategySpec> pool) {
    int generation =
        h.parentStrategyIdentities().stream()
                .map(pool::get)
                .filter(Objects::nonNull)
                .mapToInt(p -> p.lineage().generation())
                .max()
                .orElse(0)
            + 1;
    // Only CONTEXT_SPECIALIZATION carries a context, namely the proposed value; every other class
    // uses "".
    String context =
        h.transformationClass() == OptimizationHypothesis.TransformationClass.CONTEXT_SPECIALIZATION
            ? h.proposedValue()
            : "";
    String c =
        canonical(
            h.identity(),
            h.transformationClass(),
            h.parentStrategyIdentities(),
            h.targetField(),
            h.proposedValue(),
            context,
            generation);
    return new GenerativeIntent(
        SCHEMA_VERSION, h.identity(), h.transformationClass(), h.parentStrategyIdentities(),
        h.targetField(), h.proposedValue(), context, generation, c,
        "sha256:" + ContractValues.sha256(c));
  }

  /**
   * Only a single parent qualifies. COMPOSITION is refused up front, and the switch's default
   * refuses any other class without a mapping. The hypothesis identity is passed for two
   * arguments.
   */
  public MutationIntent toMutationIntent() {
    if (parentStrategyIdentities.size() != 1
        || transformationClass == OptimizationHypothesis.TransformationClass.COMPOSITION) {
      throw new IllegalStateException("not a mutation");
    }
    MutationIntent.Kind kind =
        switch (transformationClass) {
          case PARAMETER_REFINEMENT -> MutationIntent.Kind.PARAMETER;
          case CONTEXT_SPECIALIZATION -> MutationIntent.Kind.CONTEXT_SPECIALIZATION;
          case PRIMITIVE_ADD -> MutationIntent.Kind.ADD_PRIMITIVE;
          case PRIMITIVE_REMOVE -> MutationIntent.Kind.REMOVE_PRIMITIVE;
          case PRIMITIVE_REORDER -> MutationIntent.Kind.REORDER_PRIMITIVE;
          default -> throw new IllegalStateException("unsupported v1 mutation");
        };
    return MutationIntent.create(
        new StrategySpec.Identity(parentStrategyIdentities.first()), kind, targetField,
        proposedValue, hypothesisIdentity, hypothesisIdentity, observedContextIdentity,
        requestedGeneration);
  }

  /**
   * Fields are appended in a fixed order with parents re-sorted, so any parent ordering yields the
   * same string. The schema version is part of the string, so changing SCHEMA_VERSION changes
   * every identity.
   */
  private static String canonical(
      String hypothesis,
      OptimizationHypothesis.TransformationClass kind,
      Collection<String> parents,
      String field,
      String value,
      String context,
      int generation) {
    StringBuilder out = new StringBuilder();
    ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
    ContractValues.appendCanonical(out, "hypothesis", hypothesis);
    ContractValues.appendCanonical(out, "class", kind.name());
    for (String p : new TreeSet<>(parents)) {
      ContractValues.appendCanonical(out, "parent", p);
    }
    ContractValues.appendCanonical(out, "field", field);
    ContractValues.appendCanonical(out, "value", value);
    ContractValues.appendCanonical(out, "context", context);
    ContractValues.appendCanonical(out, "generation", Integer.toString(generation));
    return out.toString();
  }
}
