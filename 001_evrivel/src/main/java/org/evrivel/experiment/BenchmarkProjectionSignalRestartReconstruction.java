/*
 * Rebuilds each partition's current strategy projection and regression signal on top of the
 * longitudinal reconstruction. For every partition, it takes the highest-sequence seed for that
 * key and reconstructs that seed's comparison evidence. It checks the recorded classification
 * input hash, and checks that the partition's last classification equals a new one. It then
 * projects the longitudinal state with that window and derives a signal from the projection. Any
 * missing piece, rejected projection or BLOCKED signal returns a BLOCKED result with no
 * partitions; on success all eight flags are false.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rebuilds current projection and regression signal read-only from validated seed lineage.
 */
public final class BenchmarkProjectionSignalRestartReconstruction
{
  public enum Status
  {
    RECONSTRUCTED,
    BLOCKED
  }

  private final Path root;

  public BenchmarkProjectionSignalRestartReconstruction(Path aoRoot)
  {
    if (aoRoot == null) throw new IllegalArgumentException("AO root required");
    this.root = aoRoot.toAbsolutePath().normalize();
  }

  public Result reconstruct()
  {
    // If the longitudinal replay fails, nothing else is attempted.
    var longitudinal = new BenchmarkLongitudinalRestartReconstruction(root).reconstruct();
    if (longitudinal.status() != BenchmarkLongitudinalRestartReconstruction.Status
        .RECONSTRUCTED_LONGITUDINAL)
      return blocked("longitudinal restart reconstruction unavailable");
    // The journal is listed again here, separately from the listing inside the longitudinal
    // reconstruction, and the latest-seed map is built from this second listing.
    var discovery = new DurableLongitudinalSeedJournal(root).listValidated();
    if (discovery.status() != DurableLongitudinalSeedJournal.DiscoveryStatus.LISTED)
      return blocked("validated seed discovery unavailable");
    Map<RealTimeOptimizationBenchmarkLongitudinal.Key, DurableLongitudinalSeedJournal.Seed> latest =
        new HashMap<>();
    for (var seed : discovery.seeds())
      latest.merge(seed.key(), seed, (a, b) -> a.sequence() > b.sequence() ? a : b);
    Map<RealTimeOptimizationBenchmarkLongitudinal.Key, PartitionResult> out = new LinkedHashMap<>();
    // One projector instance is reused for every partition.
    var projector = new RealTimeOptimizationBenchmarkStateProjection(
        RealTimeOptimizationBenchmarkStateProjection.Budget.v1());
    for (var entry : longitudinal.partitions().entrySet())
    {
      var seed = latest.get(entry.getKey());
      var p = entry.getValue();
      // A partition known to the longitudinal result but absent from this listing, or one with no
      // classifications, blocks the run.
      if (seed == null || p.classifications().isEmpty())
        return blocked("latest durable seed or classification missing");
      var comparison = new DurableComparisonEvidenceRestartReconstruction(root).reconstruct(
          seed.comparisonEvidenceIdentity());
      if (comparison.status()
          != DurableComparisonEvidenceRestartReconstruction.Status.RECONSTRUCTED_ASSESSABLE)
        return blocked("latest comparison evidence unavailable");
      // Classifications were appended in ascending sequence order, so the last one belongs to the
      // highest-sequence seed picked above.
      var classification = p.classifications().get(p.classifications().size() - 1);
      String expected = "sha256:" + ContractValues.sha256(comparison.comparison().identity() + "|"
          + seed.policy() + "|" + seed.confidence());
      // The stored input hash must match the reconstructed comparison, and the stored
      // classification must equal a new classify call on that comparison with the seed's policy
      // and confidence.
      if (!seed.classificationInputIdentity().equals(expected)
          || !classification.equals(new RealTimeOptimizationBenchmarkSignificance().classify(
              comparison.comparison(), seed.policy(), seed.confidence())))
        return blocked("latest classification facts contradict durable seed");
      var window = new RealTimeOptimizationBenchmarkLongitudinal.Window(comparison.comparison(),
          classification);
      // Projection combines the full longitudinal result with only the latest window.
      var projected = projector.project(entry.getKey(), p.longitudinal(), window);
      if (projected.status() != RealTimeOptimizationBenchmarkStateProjection.Status.PROJECTED
          || projected.projection() == null)
        return blocked("CLOSED strategy projection rejected reconstructed facts");
      var signal = new RealTimeOptimizationBenchmarkRegressionSignal()
          .derive(entry.getKey(), projected.projection());
      // Only the BLOCKED signal value stops the run; every other signal is kept.
      if (signal.signal() == RealTimeOptimizationBenchmarkRegressionSignal.Signal.BLOCKED)
        return blocked("CLOSED regression signal rejected projection");
      out.put(entry.getKey(), new PartitionResult(entry.getKey(), projected, signal));
    }
    // All eight persistence and write flags are false.
    return new Result(Status.RECONSTRUCTED, out, false, false, false, false, false, false, false,
        false, "projection and regression signal reconstructed read-only");
  }

  private Result blocked(String detail)
  {
    return new Result(Status.BLOCKED, Map.of(), false, false, false, false, false, false, false,
        false, detail);
  }

  public record PartitionResult(
      RealTimeOptimizationBenchmarkLongitudinal.Key key,
      RealTimeOptimizationBenchmarkStateProjection.Result projection,
      RealTimeOptimizationBenchmarkRegressionSignal.Result signal)
  {
  }

  public record Result(
      Status status,
      Map<RealTimeOptimizationBenchmarkLongitudinal.Key, PartitionResult> partitions,
      boolean projectionPersisted,
      boolean signalPersisted,
      boolean healthStatePersisted,
      boolean filesystemWrite,
      boolean selfOverheadWrite,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean executionWrite,
      String detail)
  {
    public Result
    {
      partitions = Map.copyOf(partitions);
    }
  }
}
