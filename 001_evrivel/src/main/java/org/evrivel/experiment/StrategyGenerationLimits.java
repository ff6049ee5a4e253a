/*
 * Holds constant caps for strategy generation; composition checks lineage depth and parent count
 * against them, and mutation constraints check fan-out.
 */
package org.evrivel.experiment;

/** Fixed hard bounds for strategy-generation inputs and outputs. */
public final class StrategyGenerationLimits {
  public static final int MAX_LINEAGE_DEPTH = 8;
  public static final int MAX_COMPOSITION_PARENTS = 4;
  public static final int MAX_PRIMITIVES = 16;
  public static final int MAX_PARAMETERS = 32;
  public static final int MAX_MUTATION_FAN_OUT = 16;
  public static final int MAX_CONDITIONS = 64;
  public static final int MAX_CANONICAL_CHARS = 65536;

  /**
   * Only the constants are used, so instances are prevented.
   */
  private StrategyGenerationLimits() {}
}
