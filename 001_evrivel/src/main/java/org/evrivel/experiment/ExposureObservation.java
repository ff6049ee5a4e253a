package org.evrivel.experiment;

/** Exposure with a non-negative duration and a non-blank source identity. */
public record ExposureObservation(long durationNs, String sourceIdentity) {
  /**
   * A zero duration is accepted. A negative duration or a blank source identity throws.
   */
  public ExposureObservation {
    if (durationNs < 0L || sourceIdentity == null || sourceIdentity.isBlank()) {
      throw new IllegalArgumentException("exact exposure required");
    }
  }
}
