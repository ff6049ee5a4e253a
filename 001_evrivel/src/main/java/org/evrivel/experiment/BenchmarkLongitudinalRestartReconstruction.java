/*
 * Rebuilds each partition's longitudinal state by replaying its validated seeds, in sequence
 * order, through a fresh longitudinal tracker. Journal seeds are grouped by partition key. For
 * each seed, the referenced comparison evidence is reconstructed and classified again, and the
 * recomputed classification input hash and partition key must match what the seed recorded before
 * the window is ingested. The first failure of any kind ends the whole run with a BLOCKED result
 * and an empty partition map: an unlisted or empty discovery, a repeated sequence, missing or
 * mismatched evidence, or a BLOCKED or DUPLICATE ingest. On success every write flag in the result
 * is false.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rebuilds longitudinal state read-only from validated seed streams. */
public final class BenchmarkLongitudinalRestartReconstruction
{
  public enum Status
  {
    RECONSTRUCTED_LONGITUDINAL,
    BLOCKED
  }

  private final Path root;

  public BenchmarkLongitudinalRestartReconstruction(Path aoRoot)
  {
    if (aoRoot == null) throw new IllegalArgumentException("AO root required");
    // The absolute, normalized root is the path given to the seed journal and to every evidence
    // reconstruction below, so relative or dotted inputs resolve to one location.
    this.root = aoRoot.toAbsolutePath().normalize();
  }

  public Result reconstruct()
  {
    var discovery = new DurableLongitudinalSeedJournal(root).listValidated();
    if (discovery.status() != DurableLongitudinalSeedJournal.DiscoveryStatus.LISTED
        || discovery.seeds().isEmpty())
      return blocked("no complete validated seed stream available");
    // Insertion order keeps partitions in the order their first seed was listed, so the first
    // failing partition in that order decides the BLOCKED detail.
    Map<RealTimeOptimizationBenchmarkLongitudinal.Key, List<DurableLongitudinalSeedJournal.Seed>> grouped =
        new LinkedHashMap<>();
    for (var seed : discovery.seeds())
      grouped.computeIfAbsent(seed.key(), k -> new ArrayList<>()).add(seed);
    Map<RealTimeOptimizationBenchmarkLongitudinal.Key, PartitionResult> out = new LinkedHashMap<>();
    for (var entry : grouped.entrySet())
    {
      var seeds = entry.getValue();
      // Ingest order must follow sequence. For example, seeds listed as 3, 1, 2 are replayed as 1,
      // 2, 3.
      seeds.sort(Comparator.comparingLong(DurableLongitudinalSeedJournal.Seed::sequence));
      // Sorting first means a single pass over adjacent pairs finds any repeat: [1, 2, 2] fails at
      // i = 2.
      for (int i = 1; i < seeds.size(); i++)
        if (seeds.get(i - 1).sequence() == seeds.get(i).sequence()) return blocked("duplicate partition sequence");
      // A new tracker per partition keeps windows of different keys from sharing longitudinal
      // state.
      var longitudinal = new RealTimeOptimizationBenchmarkLongitudinal(
          RealTimeOptimizationBenchmarkLongitudinal.Budget.v1());
      List<Long> sequences = new ArrayList<>();
      List<RealTimeOptimizationBenchmarkSignificance.Result> classifications = new ArrayList<>();
      // Each group holds at least one seed, so this is set before it is stored below.
      RealTimeOptimizationBenchmarkLongitudinal.Result latest = null;
      for (var seed : seeds)
      {
        var reconstructed =
            new DurableComparisonEvidenceRestartReconstruction(root).reconstruct(
                seed.comparisonEvidenceIdentity());
        // Both conditions are needed. The evidence must rebuild to an assessable state, and its
        // comparison identity must be the one the seed recorded.
        if (reconstructed.status() != DurableComparisonEvidenceRestartReconstruction.Status
            .RECONSTRUCTED_ASSESSABLE || !seed.comparisonIdentity().equals(reconstructed.comparison().identity()))
          return blocked("referenced comparison evidence unavailable or mismatched");
        var classification =
            new RealTimeOptimizationBenchmarkSignificance().classify(reconstructed.comparison(),
                seed.policy(), seed.confidence());
        // The hash input is the comparison identity, policy and confidence joined with "|". It
        // must equal the identity stored in the seed, and the partition key derived from the
        // evidence must equal the seed's key.
        String inputIdentity = "sha256:" + ContractValues.sha256(
            reconstructed.comparison().identity() + "|" + seed.policy() + "|" + seed.confidence());
        if (!inputIdentity.equals(seed.classificationInputIdentity())
            || !seed.key().equals(key(reconstructed.evidence())))
          return blocked("classification input or partition fingerprint mismatch");
        latest = longitudinal.ingest(seed.key(),
            new RealTimeOptimizationBenchmarkLongitudinal.Window(reconstructed.comparison(),
                classification));
        if (latest.status() == RealTimeOptimizationBenchmarkLongitudinal.Status.BLOCKED
            || latest.status() == RealTimeOptimizationBenchmarkLongitudinal.Status.DUPLICATE)
          return blocked("CLOSED longitudinal rejected reconstructed stream");
        // Sequences and classifications are appended only after an accepted ingest, so index i in
        // both lists refers to the same seed.
        sequences.add(seed.sequence());
        classifications.add(classification);
      }
      out.put(entry.getKey(),
          new PartitionResult(entry.getKey(), sequences, classifications, latest));
    }
    // All nine write and persistence flags are false.
    return new Result(Status.RECONSTRUCTED_LONGITUDINAL, out, false, false, false, false, false,
        false, false, false, false,
        "significance and longitudinal state reconstructed read-only");
  }

  /**
   * The key uses only the treatment window's partition fields plus the metric domain identity; the
   * baseline window is not read.
   */
  private RealTimeOptimizationBenchmarkLongitudinal.Key key(
      ScopedBenchmarkMeasurementEvidence.Evidence evidence)
  {
    var window = evidence.treatmentWindow();
    return new RealTimeOptimizationBenchmarkLongitudinal.Key(window.candidateId(),
        window.strategyIdentity(), window.canonicalContext(), window.runtimeSide(),
        window.activity(), evidence.metricDomain().identity());
  }

  /**
   * Failures carry no partial partitions. Every flag is false, and only the detail text tells the
   * failures apart.
   */
  private Result blocked(String detail)
  {
    return new Result(Status.BLOCKED, Map.of(), false, false, false, false, false, false, false,
        false, false, detail);
  }

  public record PartitionResult(
      RealTimeOptimizationBenchmarkLongitudinal.Key key,
      List<Long> sequences,
      List<RealTimeOptimizationBenchmarkSignificance.Result> classifications,
      RealTimeOptimizationBenchmarkLongitudinal.Result longitudinal)
  {
    public PartitionResult
    {
      // List.copyOf makes unmodifiable copies and throws NullPointerException on a null list or
      // element.
      sequences = List.copyOf(sequences);
      classifications = List.copyOf(classifications);
    }
  }

  public record Result(
      Status status,
      Map<RealTimeOptimizationBenchmarkLongitudinal.Key, PartitionResult> partitions,
      boolean rawSamplesFabricated,
      boolean classificationPersisted,
      boolean longitudinalPersisted,
      boolean projectionPersisted,
      boolean filesystemWrite,
      boolean selfOverheadWrite,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean executionWrite,
      String detail)
  {
    public Result
    {
      // Map.copyOf gives an unmodifiable map that does not keep the insertion order built above,
      // and it rejects null keys or values.
      partitions = Map.copyOf(partitions);
    }
  }
}
