/*
 * Holds one burden dimension's observation, where the availability decides whether a value, unit
 * and source may be present. Null strings become empty, and combinations that contradict the
 * availability are rejected.
 */
package org.evrivel.experiment;

import java.util.Objects;
import java.util.OptionalDouble;

/**
 * One decomposition axis.
 */
public record DimensionObservation(
    Availability availability,
    OptionalDouble rawObservation,
    OptionalDouble recognizedCausalDelta,
    String unit,
    String sourceIdentity) {

  public enum Availability { KNOWN, UNAVAILABLE, NOT_APPLICABLE }

  public DimensionObservation {
    Objects.requireNonNull(availability, "availability");
    // The Optional containers must not be null themselves; absence is expressed by an empty
    // OptionalDouble.
    rawObservation = Objects.requireNonNull(rawObservation, "rawObservation");
    recognizedCausalDelta = Objects.requireNonNull(recognizedCausalDelta, "recognizedCausalDelta");
    // Normalizing before the checks means a null unit or source is treated as empty by the rules
    // below.
    unit = unit == null ? "" : unit;
    sourceIdentity = sourceIdentity == null ? "" : sourceIdentity;
    // UNAVAILABLE and NOT_APPLICABLE must carry nothing; a whitespace-only unit fails here,
    // because isEmpty is false for it.
    if (availability != Availability.KNOWN
        && (rawObservation.isPresent() || recognizedCausalDelta.isPresent()
            || !unit.isEmpty() || !sourceIdentity.isEmpty())) {
      throw new IllegalArgumentException("unavailable dimension cannot carry observed facts");
    }
    // KNOWN needs a raw value or a causal delta, plus a non-blank unit and source; a delta with no
    // raw value would pass this check.
    if (availability == Availability.KNOWN
        && ((rawObservation.isEmpty() && recognizedCausalDelta.isEmpty())
            || unit.isBlank() || sourceIdentity.isBlank())) {
      throw new IllegalArgumentException("known dimension requires value, unit, and source");
    }
  }

  /**
   * This factory produces UNAVAILABLE only; a NOT_APPLICABLE observation has to be built through
   * the constructor.
   */
  public static DimensionObservation unavailable() {
    return new DimensionObservation(
        Availability.UNAVAILABLE,
        OptionalDouble.empty(),
        OptionalDouble.empty(),
        "",
        "");
  }

  public static DimensionObservation known(double raw, String unit, String source) {
    return new DimensionObservation(
        Availability.KNOWN, OptionalDouble.of(raw), OptionalDouble.empty(), unit, source);
  }

  /**
   * Like the three-argument form, but it also records a recognized causal delta.
   */
  public static DimensionObservation known(
      double raw, double delta, String unit, String source) {
    return new DimensionObservation(
        Availability.KNOWN,
        OptionalDouble.of(raw),
        OptionalDouble.of(delta),
        unit,
        source);
  }
}
