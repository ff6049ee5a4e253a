package org.evrivel.experiment;

/** Continuity flags of the context together with the availability of that evidence. */
public record ContextContinuitySummary(
    EvidenceAvailability availability,
    boolean activeLifecycleThroughout,
    boolean lifecycleEpochStable,
    boolean worldAndDimensionStable,
    boolean reloadEpochStable,
    boolean playerCountBucketStable,
    boolean workloadBucketStable) {
  public ContextContinuitySummary {
    // Availability is always required, even when every flag is false.
    if (availability == null) throw new IllegalArgumentException("availability is required");
    // Unavailable evidence cannot report any flag as stable.
    if (availability == EvidenceAvailability.UNAVAILABLE
        && (activeLifecycleThroughout
            || lifecycleEpochStable
            || worldAndDimensionStable
            || reloadEpochStable
            || playerCountBucketStable
            || workloadBucketStable)) {
      // An unavailable summary may only carry all-false flags. Any other availability accepts any
      // combination.
      throw new IllegalArgumentException("unavailable context cannot claim continuity");
    }
  }

  /** True only when the evidence is available and every continuity flag holds. */
  public boolean isFullyStable() {
    // Any availability other than AVAILABLE yields false, even with all flags true.
    return availability == EvidenceAvailability.AVAILABLE
        && activeLifecycleThroughout
        && lifecycleEpochStable
        && worldAndDimensionStable
        && reloadEpochStable
        && playerCountBucketStable
        && workloadBucketStable;
  }
}
