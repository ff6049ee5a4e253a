/*
 * Carries the permitted primitive kinds, observed context identities, binding-supported parameter
 * keys and a fan-out limit, all normalised when the record is built.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** Closed, observed permissions consulted by the bounded mutation engine. */
public record StrategyMutationConstraints(
    Set<String> knownSafePrimitives,
    Set<String> removablePrimitives,
    Set<String> observedContextIdentities,
    Set<String> bindingSupportedParameters,
    int fanOutLimit) {
  /**
   * Each set is replaced by a sorted unmodifiable copy, and a fan-out limit outside 1 to
   * MAX_MUTATION_FAN_OUT (16) throws IllegalArgumentException.
   */
  public StrategyMutationConstraints {
    knownSafePrimitives = immutable(knownSafePrimitives);
    removablePrimitives = immutable(removablePrimitives);
    observedContextIdentities = immutable(observedContextIdentities);
    bindingSupportedParameters = immutable(bindingSupportedParameters);
    if (fanOutLimit < 1 || fanOutLimit > StrategyGenerationLimits.MAX_MUTATION_FAN_OUT) {
      throw new IllegalArgumentException("fan-out limit out of bounds");
    }
  }

  /**
   * A null set becomes empty; each element goes through requireText, and any failure there escapes
   * the constructor.
   */
  private static Set<String> immutable(Set<String> source) {
    TreeSet<String> copy = new TreeSet<>();
    if (source != null) {
      for (String value : source) copy.add(ContractValues.requireText(value, "constraint"));
    }
    return Collections.unmodifiableSet(copy);
  }
}
