/*
 * Turns a runtime longitudinal envelope into a state projection and a regression signal, without
 * writing anything. The envelope is first rebuilt through capture and must equal the original
 * exactly. It is then projected under the v1 budget, and the projection must keep the envelope's
 * counts and latest-window facts. Its signal is mapped to a runtime status, and a regression that
 * lacks attribution from either side is downgraded to insufficient. Each result has every write
 * flag false.
 */
package org.evrivel.experiment;

public final class RuntimeLongitudinalStrategyProjectionRegressionSignalBridge {
  public enum Status {
    RUNTIME_HEALTHY,
    RUNTIME_WATCH,
    RUNTIME_REGRESSION_SIGNAL,
    RUNTIME_INSUFFICIENT,
    BLOCKED
  }

  public record Result(
      Status status,
      RealTimeOptimizationBenchmarkStateProjection.Result projection,
      RealTimeOptimizationBenchmarkRegressionSignal.Result signal,
      boolean derivedArtifactPersisted,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean quarantineWrite,
      boolean promotionWrite,
      boolean executionWrite,
      String detail) {}

  public Result bridge(RuntimeLongitudinalProjectionEnvelope.Envelope envelope) {
    if (envelope == null) return blocked("runtime longitudinal projection envelope required");
    // Rebuilding from the assessment and latest window, then requiring record equality over every
    // component including the identity, rejects an envelope whose fields were altered or
    // mismatched.
    RuntimeLongitudinalProjectionEnvelope.Result recaptured =
        new RuntimeLongitudinalProjectionEnvelope()
            .capture(envelope.assessment(), envelope.latestWindow());
    if (recaptured.status() != RuntimeLongitudinalProjectionEnvelope.Status.CAPTURED
        || !envelope.equals(recaptured.envelope()))
      return blocked("tampered or cross-partition envelope");
    var assessment = envelope.assessment();
    // Wraps the envelope's single assessment in a longitudinal result so the projection can
    // consume it.
    var longitudinal =
        new RealTimeOptimizationBenchmarkLongitudinal.Result(
            assessment.status(), assessment, 1, assessment.windowCount(), "exact runtime envelope");
    var projected =
        new RealTimeOptimizationBenchmarkStateProjection(
                RealTimeOptimizationBenchmarkStateProjection.Budget.v1())
            .project(envelope.key(), longitudinal, envelope.latestWindow());
    if (projected.status() != RealTimeOptimizationBenchmarkStateProjection.Status.PROJECTED
        || projected.projection() == null)
      return blocked("CLOSED projection rejected exact runtime envelope");
    var projection = projected.projection();
    // The projection must echo every count and latest-window fact exactly; Double.compare treats
    // NaN as equal to NaN but 0.0 as different from -0.0.
    if (projection.windowCount() != assessment.windowCount()
        || projection.meaningfulCount() != assessment.meaningfulCount()
        || projection.negligibleCount() != assessment.negligibleCount()
        || projection.regressionCount() != assessment.regressionCount()
        || projection.insufficientCount() != assessment.insufficientCount()
        || Double.compare(projection.latestUncertainty(), envelope.latestUncertainty()) != 0
        || projection.latestRepetitions() != envelope.latestRepetitions()
        || !projection.latestAoObserverOverhead().equals(envelope.latestAoObserverOverhead()))
      return blocked("projection failed to preserve runtime envelope facts");
    var signal =
        new RealTimeOptimizationBenchmarkRegressionSignal().derive(envelope.key(), projection);
    // A blocked signal ends the bridge early with no projection or signal attached.
    if (signal.signal()
        == RealTimeOptimizationBenchmarkRegressionSignal.Signal.BLOCKED)
      return blocked("CLOSED signal rejected exact projection");
    Status status =
        switch (signal.signal()) {
          case HEALTHY -> Status.RUNTIME_HEALTHY;
          case WATCH -> Status.RUNTIME_WATCH;
          case REGRESSION_SIGNAL -> Status.RUNTIME_REGRESSION_SIGNAL;
          case INSUFFICIENT_EVIDENCE -> Status.RUNTIME_INSUFFICIENT;
          case BLOCKED -> Status.BLOCKED;
        };
    // A regression is reported only when both the envelope and the signal are attributable;
    // otherwise it becomes RUNTIME_INSUFFICIENT, still carrying the projection and signal.
    if (status == Status.RUNTIME_REGRESSION_SIGNAL
        && (!envelope.attributable() || !signal.attributable()))
      return new Result(
          Status.RUNTIME_INSUFFICIENT,
          projected,
          signal,
          false,
          false,
          false,
          false,
          false,
          false,
          "regression lacks authoritative attribution");
    return new Result(
        status,
        projected,
        signal,
        false,
        false,
        false,
        false,
        false,
        false,
        "read-only runtime projection and signal");
  }

  /**
   * Blocked results carry neither a projection nor a signal.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, null, null, false, false, false, false, false, false, detail);
  }
}
