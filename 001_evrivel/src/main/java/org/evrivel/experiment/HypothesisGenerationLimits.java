/*
 * Groups six fixed integer caps as public compile-time constants; the private constructor keeps
 * the class from being instantiated.
 */
package org.evrivel.experiment;

public final class HypothesisGenerationLimits {
  public static final int MAX_HYPOTHESES_PER_OBSERVATION = 8;
  public static final int MAX_PARENTS_CONSIDERED = 8;
  public static final int MAX_PARAMETER_PROPOSALS_PER_PARENT = 3;
  public static final int MAX_PRIMITIVE_PROPOSALS = 4;
  public static final int MAX_COMPOSITION_PAIRS_EVALUATED = 4;
  public static final int MAX_SOURCE_IDENTITIES = 16;

  private HypothesisGenerationLimits() {}
}
