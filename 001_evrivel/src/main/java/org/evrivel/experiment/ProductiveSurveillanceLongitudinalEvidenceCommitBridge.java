/*
 * Persists a ready longitudinal comparison as evidence in the durable longitudinal store. It
 * accepts only COMPARISON_READY results whose comparison has no classification and no write flag
 * set. It builds Evidence from the comparison, appends it and maps the append status. Only a fresh
 * COMMITTED reports the store's sequence; every other append outcome reports 0.
 */
package org.evrivel.experiment;

import java.io.IOException;

public final class ProductiveSurveillanceLongitudinalEvidenceCommitBridge {

  public enum Status {
    COMMITTED,
    ALREADY_COMMITTED,
    CONFLICT,
    BLOCKED,
    STORE_FAILURE
  }

  public record Result(
      Status status,
      SurveillanceRuntimeLongitudinalComparison.Comparison comparison,
      DurableSurveillanceLongitudinalEvidenceStore.Evidence evidence,
      long sequence,
      String chainHead,
      boolean regressionCalled,
      boolean significanceClassified,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean executionWrite,
      String detail) {}

  public Result commit(
      ProductiveSurveillanceLongitudinalComparisonBridge.Result compared,
      DurableSurveillanceLongitudinalEvidenceStore store) {
    if (compared == null
        || store == null
        || compared.status()
            != ProductiveSurveillanceLongitudinalComparisonBridge.Status.COMPARISON_READY
        || compared.comparison() == null) {
      return out(Status.BLOCKED, null, null, 0, "",
          "exact ready raw longitudinal comparison required");
    }
    SurveillanceRuntimeLongitudinalComparison.Comparison comparison = compared.comparison();
    // Any set classification or authority flag rejects the comparison. Only raw, unclassified
    // comparisons reach the store.
    if (comparison.regressionClassified()
        || comparison.safetyClassified()
        || comparison.correctnessClassified()
        || comparison.recoveryClassified()
        || comparison.lifecycleWrite()
        || comparison.trustWrite()
        || comparison.executionWrite()) {
      return out(Status.BLOCKED, comparison, null, 0, "",
          "classified or authority-bearing longitudinal input rejected");
    }
    try {
      // Evidence.create sits inside the try, so a runtime failure while building it also yields
      // STORE_FAILURE.
      DurableSurveillanceLongitudinalEvidenceStore.Evidence evidence =
          DurableSurveillanceLongitudinalEvidenceStore.Evidence.create(comparison);
      DurableSurveillanceLongitudinalEvidenceStore.AppendResult appended = store.append(evidence);
      return switch (appended.status()) {
        // Replay, conflict and blocked outcomes report sequence 0, but they still carry the
        // store's chain head and the evidence that was offered.
        case COMMITTED -> out(Status.COMMITTED, comparison, evidence, appended.sequence(),
            appended.chainHead(), "raw longitudinal comparison committed exactly once");
        case ALREADY_COMMITTED -> out(Status.ALREADY_COMMITTED, comparison, evidence, 0,
            appended.chainHead(), "exact longitudinal comparison replay suppressed");
        case CONFLICT -> out(Status.CONFLICT, comparison, evidence, 0, appended.chainHead(),
            "comparison identity payload conflict");
        case BLOCKED -> out(Status.BLOCKED, comparison, evidence, 0, appended.chainHead(),
            appended.detail());
      };
    } catch (IOException | RuntimeException failure) {
      // The comparison is returned, but the evidence and chain head are dropped because the append
      // may not have completed.
      return out(Status.STORE_FAILURE, comparison, null, 0, "",
          "durable longitudinal surveillance store failed closed");
    }
  }

  /**
   * The regression, significance, lifecycle, trust and execution flags are all fixed at false.
   */
  private static Result out(
      Status status,
      SurveillanceRuntimeLongitudinalComparison.Comparison comparison,
      DurableSurveillanceLongitudinalEvidenceStore.Evidence evidence,
      long sequence,
      String chainHead,
      String detail) {
    return new Result(status, comparison, evidence, sequence, chainHead, false, false, false,
        false, false, detail);
  }
}
