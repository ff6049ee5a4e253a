/*
 * Compares one committed surveillance evidence record against the history held in the durable
 * runtime evidence store. It accepts only COMMITTED or ALREADY_COMMITTED results from the runtime
 * evidence commit bridge. It reads a strict snapshot, delegates to
 * SurveillanceRuntimeLongitudinalComparison and maps that result's status. Nothing is written, and
 * the Result constructor rejects any true write flag.
 */
package org.evrivel.experiment;

import java.io.IOException;

public final class ProductiveSurveillanceLongitudinalComparisonBridge {

  public enum Status {
    COMPARISON_READY,
    INSUFFICIENT_HISTORY,
    BLOCKED,
    STORE_FAILURE
  }

  public record Result(
      Status status,
      SurveillanceRuntimeLongitudinalComparison.Comparison comparison,
      String currentRecordIdentity,
      boolean durableComparisonWrite,
      boolean regressionCalled,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean executionWrite,
      String detail) {
    /**
     * Requires a status and turns a null identity or detail into "". Any true write or call flag
     * throws.
     */
    public Result {
      if (status == null) {
        throw new IllegalArgumentException("status required");
      }
      currentRecordIdentity = currentRecordIdentity == null ? "" : currentRecordIdentity;
      detail = detail == null ? "" : detail;
      if (durableComparisonWrite || regressionCalled || lifecycleWrite || trustWrite || executionWrite) {
        throw new IllegalArgumentException("longitudinal comparison bridge is read-only");
      }
    }
  }

  /**
   * A single comparison instance is created per bridge and reused by each evaluate call.
   */
  private final SurveillanceRuntimeLongitudinalComparison comparison =
      new SurveillanceRuntimeLongitudinalComparison();

  public Result evaluate(
      ProductiveSurveillanceRuntimeEvidenceCommitBridge.Result committed,
      DurableSurveillanceRuntimeEvidenceStore store) {
    // && binds tighter than ||, so the last clause blocks when the status is neither COMMITTED nor
    // ALREADY_COMMITTED.
    if (committed == null
        || store == null
        || committed.evidence() == null
        || committed.status()
            != ProductiveSurveillanceRuntimeEvidenceCommitBridge.Status.COMMITTED
            && committed.status()
            != ProductiveSurveillanceRuntimeEvidenceCommitBridge.Status.ALREADY_COMMITTED) {
      // This result has no record identity because the committed evidence may be null here.
      return out(Status.BLOCKED, null, "", "exact durable surveillance commit required");
    }
    try {
      DurableSurveillanceRuntimeEvidenceStore.Snapshot snapshot = store.readStrict();
      SurveillanceRuntimeLongitudinalComparison.Result compared =
          comparison.compare(snapshot, committed.evidence());
      // The switch covers all three comparison statuses with no default. Only COMPARISON_READY
      // carries the comparison object.
      return switch (compared.status()) {
        case COMPARISON_READY -> out(Status.COMPARISON_READY, compared.comparison(),
            committed.evidence().recordIdentity(), compared.detail());
        case INSUFFICIENT_HISTORY -> out(Status.INSUFFICIENT_HISTORY, null,
            committed.evidence().recordIdentity(), compared.detail());
        case BLOCKED -> out(Status.BLOCKED, null, committed.evidence().recordIdentity(),
            compared.detail());
      };
    } catch (IOException | RuntimeException failure) {
      // Any IOException or runtime failure from reading or comparing becomes STORE_FAILURE. The
      // record identity is still reported, because the evidence was checked non-null above.
      return out(Status.STORE_FAILURE, null, committed.evidence().recordIdentity(),
          "durable surveillance history unavailable for read-only comparison");
    }
  }

  /**
   * Every write and call flag is passed as false, so the Result constructor's read-only check
   * always passes.
   */
  private static Result out(
      Status status,
      SurveillanceRuntimeLongitudinalComparison.Comparison comparison,
      String currentRecordIdentity,
      String detail) {
    return new Result(status, comparison, currentRecordIdentity, false, false, false, false,
        false, detail);
  }
}
