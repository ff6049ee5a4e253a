/*
 * Rebuilds a comparison result after a restart from evidence held in the durable comparison
 * journal under the given root. reconstruct loads the evidence, recaptures it from its own
 * baseline and treatment, then reassesses the comparison. It returns RECONSTRUCTED_ASSESSABLE only
 * when the recapture is equal and the assessment is net-benefit assessable with the stored
 * comparison identity.
 */
package org.evrivel.experiment;

import java.nio.file.Path;

public final class DurableComparisonEvidenceRestartReconstruction {
  private final DurableComparisonEvidenceJournal journal;

  public enum Status {
    RECONSTRUCTED_ASSESSABLE,
    BLOCKED
  }

  public record Result(
      Status status,
      ScopedBenchmarkMeasurementEvidence.Evidence evidence,
      RealTimeOptimizationBenchmarkComparison.Result comparison,
      boolean rawSamplesReconstructed,
      boolean rawHistoryReconstructed,
      boolean derivedArtifactPersisted,
      boolean filesystemWrite,
      boolean selfOverheadWrite,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean executionWrite,
      String detail) {}

  public DurableComparisonEvidenceRestartReconstruction(Path aoRoot) {
    journal = new DurableComparisonEvidenceJournal(aoRoot);
  }

  public Result reconstruct(String evidenceIdentity) {
    // load already returns BLOCKED for missing, corrupt or invalid files, so any status other than
    // LOADED stops here.
    DurableComparisonEvidenceJournal.Result loaded = journal.load(evidenceIdentity);
    if (loaded.status() != DurableComparisonEvidenceJournal.Status.LOADED
        || loaded.evidence() == null) {
      return blocked("durable CLOSED evidence unavailable or invalid");
    }
    ScopedBenchmarkMeasurementEvidence.Evidence e = loaded.evidence();
    RealTimeOptimizationBenchmarkComparison.Input input =
        new RealTimeOptimizationBenchmarkComparison.Input(
            e.baseline(), e.treatment(), e.metricDomain(), e.metricDomain(),
            e.optimizationOverhead());
    // Repeats the recapture check that the journal's valid already ran during load; the same input
    // then feeds the assessment.
    ScopedBenchmarkMeasurementEvidence.Result recaptured =
        new ScopedBenchmarkMeasurementEvidence().captureFromValidatedComparisonInput(input);
    if (recaptured.status() != ScopedBenchmarkMeasurementEvidence.Status.CAPTURED
        || !e.equals(recaptured.evidence())) return blocked("scoped evidence no longer recaptures exactly");
    RealTimeOptimizationBenchmarkComparison.Result comparison =
        new RealTimeOptimizationBenchmarkComparison().assess(input);
    // The reassessment must reach NET_BENEFIT_ASSESSABLE and carry the comparison identity
    // recorded in the evidence; any other outcome blocks.
    if (comparison.status() != RealTimeOptimizationBenchmarkComparison.Status.NET_BENEFIT_ASSESSABLE
        || !e.comparisonIdentity().equals(comparison.identity()))
      return blocked("durable evidence contradicts CLOSED comparison");
    // All eight boolean flags are false here, as they are in blocked.
    return new Result(
        Status.RECONSTRUCTED_ASSESSABLE,
        e,
        comparison,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        "authoritative comparison reconstructed after restart");
  }

  /**
   * Blocked results carry neither evidence nor a comparison.
   */
  private Result blocked(String detail) {
    return new Result(
        Status.BLOCKED, null, null, false, false, false, false, false, false, false, false, detail);
  }
}
