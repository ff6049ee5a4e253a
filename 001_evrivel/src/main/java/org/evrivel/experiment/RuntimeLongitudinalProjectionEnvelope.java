/*
 * Turns a longitudinal assessment and its latest window into a read-only envelope, but only after
 * checking that they agree. The window's treatment key must fall in the assessment's partition,
 * and the four category counts must add up to a positive window count. The envelope gets a sha256
 * identity built from the key, the assessment, both result identities and the observer overhead.
 * Every write flag is false. A failed check returns BLOCKED with a null envelope.
 */
package org.evrivel.experiment;

public final class RuntimeLongitudinalProjectionEnvelope {
  public enum Status {
    CAPTURED,
    BLOCKED
  }

  /**
   * The write flags are always false in envelopes built by capture; the identity lets a later
   * recapture detect any changed component.
   */
  public record Envelope(
      String identity,
      RealTimeOptimizationBenchmarkLongitudinal.Key key,
      RealTimeOptimizationBenchmarkLongitudinal.Assessment assessment,
      RealTimeOptimizationBenchmarkLongitudinal.Window latestWindow,
      double latestUncertainty,
      int latestRepetitions,
      boolean attributable,
      RealTimeOptimizationBenchmarkHistory.Summary latestAoObserverOverhead,
      boolean persistenceWrite,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean quarantineWrite,
      boolean promotionWrite,
      boolean executionWrite) {}

  public record Result(Status status, Envelope envelope, String detail) {}

  public Result capture(
      RealTimeOptimizationBenchmarkLongitudinal.Assessment assessment,
      RealTimeOptimizationBenchmarkLongitudinal.Window latestWindow) {
    // Checks every nested reference used below before it is dereferenced, so incomplete input
    // becomes BLOCKED rather than a NullPointerException.
    if (assessment == null
        || assessment.key() == null
        || latestWindow == null
        || latestWindow.comparison() == null
        || latestWindow.classification() == null
        || latestWindow.comparison().assessment() == null
        || latestWindow.comparison().assessment().treatment() == null) {
      return blocked("assessment and exact latest CLOSED window required");
    }
    RealTimeOptimizationBenchmarkLongitudinal.Key key = assessment.key();
    RealTimeOptimizationBenchmarkComparison.Result comparison = latestWindow.comparison();
    RealTimeOptimizationBenchmarkSignificance.Result classification = latestWindow.classification();
    RealTimeOptimizationBenchmarkHistory.WindowKey source =
        comparison.assessment().treatment().key();
    // The treatment window must share candidate, strategy, canonical context, runtime side and
    // activity with the assessment key, and the metric domain must come from the comparison.
    boolean partition =
        key.candidateId().equals(source.candidateId())
            && key.strategyIdentity().equals(source.strategyIdentity())
            && key.canonicalContext().equals(source.canonicalContext())
            && key.runtimeSide().equals(source.runtimeSide())
            && key.activity() == source.activity()
            && key.metricDomain().equals(comparison.assessment().metricDomain());
    // For example, 2 meaningful, 1 negligible, 0 regression and 1 insufficient give 4, which must
    // equal windowCount; a windowCount of 0 is blocked even though all counts are zero.
    int total =
        assessment.meaningfulCount()
            + assessment.negligibleCount()
            + assessment.regressionCount()
            + assessment.insufficientCount();
    if (!partition || total != assessment.windowCount() || assessment.windowCount() < 1) {
      return blocked("assessment/window partition or counts mismatch");
    }
    var overhead = comparison.assessment().treatment().aoObserverOverhead();
    // The identity is built from the string forms of the key, the assessment and the overhead, so
    // any change in how those print changes the identity.
    String identity =
        "sha256:"
            + ContractValues.sha256(
                key
                    + "|"
                    + assessment
                    + "|"
                    + comparison.identity()
                    + "|"
                    + classification.identity()
                    + "|"
                    + overhead);
    Envelope envelope =
        new Envelope(
            identity,
            key,
            assessment,
            latestWindow,
            classification.confidence().uncertainty(),
            classification.confidence().repetitions(),
            classification.causal() && comparison.assessment().causal(),
            overhead,
            false,
            false,
            false,
            false,
            false,
            false);
    return new Result(
        Status.CAPTURED, envelope, "exact latest CLOSED window retained read-only");
  }

  /**
   * Blocked results never carry an envelope.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, null, detail);
  }
}
