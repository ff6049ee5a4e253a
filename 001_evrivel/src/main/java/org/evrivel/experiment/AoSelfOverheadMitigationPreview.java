/*
 * Turns an AO self-overhead signal into a mitigation recommendation and changes nothing at
 * runtime. preview blocks when the key or signal is missing, the keys differ, or the signal
 * identity is blank or null. Otherwise it maps the signal kind to a recommendation. Only
 * REDUCE_OBSERVER_WORK_PREVIEW gets OBSERVER_BOOKKEEPING work and the scoped and bounded flags,
 * and every mutation flag stays false.
 */
package org.evrivel.experiment;

/** Pure AO self-overhead mitigation recommendation; no runtime behavior is changed. */
public final class AoSelfOverheadMitigationPreview {
  public enum Recommendation { NO_ACTION, OBSERVE_MORE, REDUCE_OBSERVER_WORK_PREVIEW, INSUFFICIENT, BLOCKED }
  public enum WorkClass { NONE, OBSERVER_BOOKKEEPING }
  public record Result(Recommendation recommendation, String identity,
      RealTimeOptimizationBenchmarkLongitudinal.Key key, String sourceSignalIdentity,
      WorkClass workClass, boolean partitionScoped, boolean boundedReductionOnly,
      boolean disableAo, boolean samplingMutation, boolean profilingMutation,
      boolean workerMutation, boolean persistenceMutation, boolean snapshotMutation,
      boolean diagnosticsMutation, boolean benchmarkFrequencyMutation,
      boolean candidateMutation, boolean lifecycleWrite, boolean trustWrite,
      boolean executionWrite, String detail) {}

  public Result preview(RealTimeOptimizationBenchmarkLongitudinal.Key key,
      AoSelfOverheadSignal.Result signal) {
    if (key == null || signal == null || !key.equals(signal.key()) || signal.identity() == null || signal.identity().isBlank())
      return result(Recommendation.BLOCKED, "", key, signal, WorkClass.NONE, false, false, "cross partition or incomplete source");
    Recommendation r = switch (signal.signal()) {
      case HEALTHY_OVERHEAD -> Recommendation.NO_ACTION;
      case WATCH_OVERHEAD -> Recommendation.OBSERVE_MORE;
      // A regression not attributable to AO yields INSUFFICIENT rather than BLOCKED; the preflight
      // then reports that as INSUFFICIENT.
      case SELF_OVERHEAD_REGRESSION -> signal.aoAttributable() ? Recommendation.REDUCE_OBSERVER_WORK_PREVIEW : Recommendation.INSUFFICIENT;
      case INSUFFICIENT_EVIDENCE -> Recommendation.INSUFFICIENT;
      case BLOCKED -> Recommendation.BLOCKED;
    };
    // Ties the work class to the recommendation, so the preflight's OBSERVER_BOOKKEEPING
    // requirement holds only for a reduce recommendation.
    WorkClass work = r == Recommendation.REDUCE_OBSERVER_WORK_PREVIEW ? WorkClass.OBSERVER_BOOKKEEPING : WorkClass.NONE;
    // The hash covers key, signal identity, recommendation and work class, so the same signal
    // under another partition key gets a different id.
    String id = "sha256:" + ContractValues.sha256(key + "|" + signal.identity() + "|" + r + "|" + work);
    return result(r, id, key, signal, work, r == Recommendation.REDUCE_OBSERVER_WORK_PREVIEW,
        r == Recommendation.REDUCE_OBSERVER_WORK_PREVIEW, "preview only; preserve all required AO functions");
  }

  private Result result(Recommendation r, String id,
      RealTimeOptimizationBenchmarkLongitudinal.Key key,
      AoSelfOverheadSignal.Result signal, WorkClass work, boolean scoped,
      boolean bounded, String detail) {
    // A null signal leaves the source identity empty.
    return new Result(r, id, key, signal == null ? "" : signal.identity(), work, scoped,
        bounded, false, false, false, false, false, false, false, false, false,
        false, false, false, detail);
  }
}
