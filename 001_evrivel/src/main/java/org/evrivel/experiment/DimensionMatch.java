/*
 * Records how one context dimension compared, with its status, criticality, reason and provenance.
 * The constructor rejects any status and reason code that contradict each other.
 */
package org.evrivel.experiment;

public record DimensionMatch(
    ContextDimension dimension,
    Status status,
    boolean critical,
    ReasonCode reason,
    String provenance) {

  public enum Status { EXACT, COMPATIBLE, PARTIAL, UNKNOWN, MISMATCH }
  public enum ReasonCode {
    VALUE_EQUAL,
    COMPATIBILITY_RULE,
    PARTIAL_INFORMATION,
    CURRENT_VALUE_UNAVAILABLE,
    HISTORICAL_VALUE_UNAVAILABLE,
    HASH_ONLY_HISTORY,
    VERSION_DRIFT,
    NONCRITICAL_DIFFERENCE,
    VALUE_INCOMPATIBLE
  }

  /**
   * The provenance passes through ContractValues.requireText, and the field is set to that call's
   * result.
   */
  public DimensionMatch {
    if (dimension == null) throw new IllegalArgumentException("dimension is required");
    if (status == null) throw new IllegalArgumentException("status is required");
    if (reason == null) throw new IllegalArgumentException("reason is required");
    provenance = ContractValues.requireText(provenance, "provenance");
    // UNKNOWN pairs only with a missing current or historical value or with hash-only history;
    // UNKNOWN with VERSION_DRIFT, for example, is rejected. EXACT, COMPATIBLE and PARTIAL accept
    // any reason.
    if (status == Status.UNKNOWN
        && reason != ReasonCode.CURRENT_VALUE_UNAVAILABLE
        && reason != ReasonCode.HISTORICAL_VALUE_UNAVAILABLE
        && reason != ReasonCode.HASH_ONLY_HISTORY) {
      throw new IllegalArgumentException("UNKNOWN requires an unavailable/hash-only reason");
    }
    // The rule runs one way: MISMATCH demands VALUE_INCOMPATIBLE, but VALUE_INCOMPATIBLE is not
    // limited to MISMATCH.
    if (status == Status.MISMATCH && reason != ReasonCode.VALUE_INCOMPATIBLE) {
      throw new IllegalArgumentException("MISMATCH requires VALUE_INCOMPATIBLE");
    }
  }
}
