package org.evrivel.experiment;

/** Whether a piece of evidence is available. */
public enum EvidenceAvailability {
  /**
   * There are two states only, with no partial value.
   */
  AVAILABLE,
  UNAVAILABLE,
}
