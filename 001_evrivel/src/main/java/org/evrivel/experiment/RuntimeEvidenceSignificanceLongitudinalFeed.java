/*
 * Turns a list of scoped benchmark evidence entries into one longitudinal assessment. assess
 * rejects empty or incomplete lists, sorts a copy by window bounds and evidence identity, and
 * requires every entry to share a single longitudinal key. Each entry is recaptured and
 * re-compared from its own baseline and treatment, then classified with its own policy and
 * confidence. The entries are ingested in order into a tracker built fresh for the call, and the
 * final result and latest window are wrapped in a projection envelope. Each Result has all of its
 * persistence and write flags false.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Adapts scoped evidence and explicit thresholds into the existing longitudinal authority. */
public final class RuntimeEvidenceSignificanceLongitudinalFeed {
  public enum Status {
    RUNTIME_STABLE_MEANINGFUL,
    RUNTIME_STABLE_NEGLIGIBLE,
    RUNTIME_STABLE_REGRESSION,
    RUNTIME_UNSTABLE,
    RUNTIME_INSUFFICIENT_EVIDENCE,
    BLOCKED
  }

  /**
   * Each entry carries its own significance policy and confidence, so thresholds can differ
   * between windows in one series.
   */
  public record Entry(
      ScopedBenchmarkMeasurementEvidence.Evidence evidence,
      RealTimeOptimizationBenchmarkSignificance.Policy policy,
      RealTimeOptimizationBenchmarkSignificance.Confidence confidence) {}

  public record Result(
      Status status,
      RealTimeOptimizationBenchmarkLongitudinal.Assessment assessment,
      RuntimeLongitudinalProjectionEnvelope.Envelope projectionEnvelope,
      BenchmarkObservationIdentity latestObservationIdentity,
      boolean derivedArtifactPersisted,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean promotionWrite,
      boolean executionWrite,
      String detail) {}

  public Result assess(List<Entry> entries) {
    if (entries == null || entries.isEmpty())
      return result(Status.RUNTIME_INSUFFICIENT_EVIDENCE, null, "runtime scoped evidence required");
    // Sorting a copy leaves the caller's list in its original order.
    var ordered = new ArrayList<>(entries);
    if (ordered.stream()
        .anyMatch(
            entry ->
                entry == null
                    || entry.evidence() == null
                    || entry.policy() == null
                    || entry.confidence() == null))
      return result(
          Status.RUNTIME_INSUFFICIENT_EVIDENCE,
          null,
          "authoritative evidence, policy, and confidence required");
    // Example: two entries whose treatment windows both start at 100, one ending at 200 and one at
    // 150, are ordered with the one ending at 150 first. Baseline bounds and then evidence
    // identity break any remaining ties.
    ordered.sort(
        Comparator.comparingLong((Entry entry) -> entry.evidence().treatmentWindow().windowStartNs())
            .thenComparingLong(entry -> entry.evidence().treatmentWindow().windowEndNs())
            .thenComparingLong(entry -> entry.evidence().baselineWindow().windowStartNs())
            .thenComparingLong(entry -> entry.evidence().baselineWindow().windowEndNs())
            .thenComparing(entry -> entry.evidence().identity()));
    // The key is taken from the first sorted entry, and one entry with a different key blocks the
    // whole batch.
    var key = key(ordered.get(0).evidence());
    if (ordered.stream().anyMatch(entry -> !key.equals(key(entry.evidence()))))
      return result(Status.BLOCKED, null, "runtime evidence crosses longitudinal partitions");

    // A new tracker per call means no history carries over between assess calls.
    var longitudinal = new RealTimeOptimizationBenchmarkLongitudinal(
        RealTimeOptimizationBenchmarkLongitudinal.Budget.v1());
    RealTimeOptimizationBenchmarkLongitudinal.Result last = null;
    RealTimeOptimizationBenchmarkLongitudinal.Window latest = null;
    BenchmarkObservationIdentity latestObservation = null;
    for (var entry : ordered) {
      var evidence = entry.evidence();
      // The evidence's single metric domain fills both domain parameters of the comparison input.
      var input =
          new RealTimeOptimizationBenchmarkComparison.Input(
              evidence.baseline(),
              evidence.treatment(),
              evidence.metricDomain(),
              evidence.metricDomain(),
              evidence.optimizationOverhead());
      // Evidence must be reproducible exactly from its own inputs, and an entry that is not
      // CAPTURED or not equal blocks.
      var recaptured = new ScopedBenchmarkMeasurementEvidence().captureFromValidatedComparisonInput(input);
      if (recaptured.status() != ScopedBenchmarkMeasurementEvidence.Status.CAPTURED
          || !evidence.equals(recaptured.evidence()))
        return result(Status.BLOCKED, null, "runtime evidence is not exact CLOSED scoped evidence");
      var comparison = new RealTimeOptimizationBenchmarkComparison().assess(input);
      if (!evidence.comparisonIdentity().equals(comparison.identity()))
        return result(Status.BLOCKED, null, "comparison identity mismatch");
      var significance =
          new RealTimeOptimizationBenchmarkSignificance()
              .classify(comparison, entry.policy(), entry.confidence());
      // These are overwritten on each pass, so after the loop they describe the last entry in
      // sorted order.
      latestObservation = BenchmarkObservationIdentity.create(evidence, comparison, significance);
      latest = new RealTimeOptimizationBenchmarkLongitudinal.Window(comparison, significance);
      last = longitudinal.ingest(key, latest);
      // A blocked ingest stops the loop at once, and no later entry is processed.
      if (last.status() == RealTimeOptimizationBenchmarkLongitudinal.Status.BLOCKED)
        return result(Status.BLOCKED, null, last.detail());
    }
    if (last == null)
      return result(Status.RUNTIME_INSUFFICIENT_EVIDENCE, null, "no runtime evidence assessed");
    // The envelope pairs the final assessment with the latest window, and a failed capture blocks
    // the result.
    var envelope =
        new RuntimeLongitudinalProjectionEnvelope().capture(last.assessment(), latest);
    if (envelope.status() != RuntimeLongitudinalProjectionEnvelope.Status.CAPTURED)
      return result(Status.BLOCKED, null, envelope.detail());
    return result(map(last.status()), last.assessment(), envelope.envelope(), latestObservation, last.detail());
  }

  /**
   * The key combines five treatment-window fields with the metric domain identity; baseline
   * windows are not part of it.
   */
  private static RealTimeOptimizationBenchmarkLongitudinal.Key key(
      ScopedBenchmarkMeasurementEvidence.Evidence evidence) {
    var window = evidence.treatmentWindow();
    return new RealTimeOptimizationBenchmarkLongitudinal.Key(
        window.candidateId(),
        window.strategyIdentity(),
        window.canonicalContext(),
        window.runtimeSide(),
        window.activity(),
        evidence.metricDomain().identity());
  }

  /**
   * DUPLICATE is folded into insufficient evidence rather than reported separately.
   */
  private static Status map(RealTimeOptimizationBenchmarkLongitudinal.Status status) {
    return switch (status) {
      case STABLE_MEANINGFUL -> Status.RUNTIME_STABLE_MEANINGFUL;
      case STABLE_NEGLIGIBLE -> Status.RUNTIME_STABLE_NEGLIGIBLE;
      case STABLE_REGRESSION -> Status.RUNTIME_STABLE_REGRESSION;
      case UNSTABLE -> Status.RUNTIME_UNSTABLE;
      case INSUFFICIENT_EVIDENCE, DUPLICATE -> Status.RUNTIME_INSUFFICIENT_EVIDENCE;
      case BLOCKED -> Status.BLOCKED;
    };
  }

  /**
   * Shorthand used for early exits that carry no envelope or observation identity.
   */
  private static Result result(
      Status status, RealTimeOptimizationBenchmarkLongitudinal.Assessment assessment, String detail) {
    return result(status, assessment, null, null, detail);
  }

  private static Result result(
      Status status,
      RealTimeOptimizationBenchmarkLongitudinal.Assessment assessment,
      RuntimeLongitudinalProjectionEnvelope.Envelope envelope,
      BenchmarkObservationIdentity latestObservationIdentity,
      String detail) {
    return new Result(
        status, assessment, envelope, latestObservationIdentity, false, false, false, false, false, detail);
  }
}
