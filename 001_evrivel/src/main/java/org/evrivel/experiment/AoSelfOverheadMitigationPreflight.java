/*
 * Decides whether a mitigation preview and a proposed plan are ready for a bounded mitigation,
 * without performing it. check blocks on missing inputs or a key mismatch. It then requires a
 * REDUCE_OBSERVER_WORK_PREVIEW recommendation: an INSUFFICIENT recommendation yields INSUFFICIENT,
 * and any other yields BLOCKED. Finally it demands every scope and reversibility condition on both
 * the preview and the plan. result copies preview and plan fields into the Result, with all
 * authority and write flags false.
 */
package org.evrivel.experiment;

public final class AoSelfOverheadMitigationPreflight {
  public enum Status { READY_FOR_BOUNDED_MITIGATION, BLOCKED, INSUFFICIENT }

  /**
   * The compact constructor turns a null neutral state into "" and trims it, and it rejects NaN,
   * infinities, negatives and values above 0.50. For example, 0.5 is accepted and 0.51 throws. A
   * fraction of 0 constructs, but check still blocks it.
   */
  public record Plan(double reductionFraction, boolean reversible,
      String neutralStateIdentity, boolean requiredObservabilityPreserved,
      boolean partitionScoped, boolean globalEffect) {
    public Plan { neutralStateIdentity = neutralStateIdentity == null ? "" : neutralStateIdentity.trim();
      if (!Double.isFinite(reductionFraction) || reductionFraction < 0 || reductionFraction > 0.50)
        throw new IllegalArgumentException("bounded reduction fraction required"); } }

  public record Result(Status status, String identity,
      RealTimeOptimizationBenchmarkLongitudinal.Key key, String previewIdentity,
      AoSelfOverheadMitigationPreview.WorkClass workClass, double reductionFraction,
      String neutralStateIdentity, boolean reversible,
      boolean requiredObservabilityPreserved, boolean partitionScoped,
      boolean globalEffect, boolean authorityGranted, boolean samplingWrite,
      boolean profilingWrite, boolean workerWrite, boolean persistenceWrite,
      boolean snapshotWrite, boolean diagnosticsWrite,
      boolean benchmarkFrequencyWrite, boolean candidateWrite,
      boolean lifecycleWrite, boolean trustWrite, boolean executionWrite,
      String detail) {}

  public Result check(RealTimeOptimizationBenchmarkLongitudinal.Key key,
      AoSelfOverheadMitigationPreview.Result preview, Plan plan) {
    // Missing or cross-partition input yields an empty identity.
    if (key == null || preview == null || plan == null || !key.equals(preview.key()))
      return result(Status.BLOCKED, "", key, preview, plan, "cross partition or missing proof");
    // The plan enters the hash through its record string form, so every plan component, including
    // the trimmed neutral state, changes the id; it is computed before the recommendation gate, so
    // later BLOCKED and INSUFFICIENT results carry it.
    String id = "sha256:" + ContractValues.sha256(key + "|" + preview.identity() + "|" + plan);
    if (preview.recommendation() != AoSelfOverheadMitigationPreview.Recommendation
        .REDUCE_OBSERVER_WORK_PREVIEW) return result(preview.recommendation() ==
        AoSelfOverheadMitigationPreview.Recommendation.INSUFFICIENT
        ? Status.INSUFFICIENT : Status.BLOCKED, id, key, preview, plan,
        "exact regression preview required");
    // Example: an OBSERVER_BOOKKEEPING preview that is scoped and bounded, with a plan of fraction
    // 0.2, reversible, neutral "n1", observability preserved, partition scoped and no global
    // effect, gives READY; set globalEffect to true and the result becomes BLOCKED.
    boolean bounded = preview.workClass() == AoSelfOverheadMitigationPreview.WorkClass
        .OBSERVER_BOOKKEEPING && preview.partitionScoped()
        && preview.boundedReductionOnly() && plan.reductionFraction() > 0
        && plan.reversible() && !plan.neutralStateIdentity().isBlank()
        && plan.requiredObservabilityPreserved() && plan.partitionScoped()
        && !plan.globalEffect();
    return result(bounded ? Status.READY_FOR_BOUNDED_MITIGATION : Status.BLOCKED, id, key,
        preview, plan, bounded ? "read-only readiness; zero authority granted"
        : "bounded reversibility, neutral state, observability, and exact scope required");
  }

  private Result result(Status status, String id,
      RealTimeOptimizationBenchmarkLongitudinal.Key key,
      AoSelfOverheadMitigationPreview.Result preview, Plan plan, String detail) {
    // A null plan reports a fraction of 0, an empty neutral state and false for its flags; a null
    // preview reports WorkClass.NONE.
    return new Result(status, id, key, preview == null ? "" : preview.identity(),
        preview == null ? AoSelfOverheadMitigationPreview.WorkClass.NONE : preview.workClass(),
        plan == null ? 0 : plan.reductionFraction(),
        plan == null ? "" : plan.neutralStateIdentity(), plan != null && plan.reversible(),
        plan != null && plan.requiredObservabilityPreserved(), plan != null && plan.partitionScoped(),
        plan != null && plan.globalEffect(), false, false, false, false, false, false,
        false, false, false, false, false, false, detail); }
}
