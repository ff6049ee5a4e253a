/*
 * Groups observation samples into bounded partitions, each keyed by one exact window key, and
 * summarizes a partition after every insert. ingest checks the key and that the sample's fields
 * equal it. It then finds or creates the partition under the partition cap, rejects a repeated
 * sample identity, evicts the oldest sample when the partition is full, and recomputes averages
 * from every retained sample. The status it returns depends on the retained count against
 * minimumSamples and on whether attributable samples carry effect values. All state lives in one
 * map that the synchronized ingest guards.
 */
package org.evrivel.experiment;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Bounded aggregation of semantically compatible benchmark observation samples.
 */
public final class RealTimeOptimizationBenchmarkHistory {
  private final Budget budget;
  public enum Status { BENCHMARK_WINDOW_READY, INSUFFICIENT_EVIDENCE, DUPLICATE, BLOCKED }

  /**
   * Both caps must lie in 1..256, and minimumSamples in 2..maxSamplesPerPartition, so a partition
   * can always reach the count threshold; for example (4, 3, 5) throws because five samples could
   * never be retained.
   */
  public record Budget(int maxPartitions, int maxSamplesPerPartition, int minimumSamples) {
    public Budget {
      if (maxPartitions < 1 || maxPartitions > 256 || maxSamplesPerPartition < 1
          || maxSamplesPerPartition > 256 || minimumSamples < 2
          || minimumSamples > maxSamplesPerPartition) {
        throw new IllegalArgumentException("bounded history budget required");
      }
    }

    public static Budget v1() {
      return new Budget(64, 64, 2);
    }
  }

  /**
   * Text fields are trimmed and null becomes empty, so map equality treats " a " and "a" alike;
   * blank text is allowed here and is rejected later by complete().
   */
  public record WindowKey(String candidateId, String strategyIdentity, String canonicalContext,
      String runtimeSide, RealTimeOptimizationBenchmarkObservationContract.Activity activity,
      long windowStartNs, long windowEndNs) {
    public WindowKey {
      candidateId = text(candidateId);
      strategyIdentity = text(strategyIdentity);
      canonicalContext = text(canonicalContext);
      runtimeSide = text(runtimeSide);
      // windowEndNs may equal windowStartNs, so a zero-length window is a valid key.
      if (activity == null || windowStartNs < 0 || windowEndNs < windowStartNs) {
        throw new IllegalArgumentException("complete window key required");
      }
    }

    boolean complete() {
      return !candidateId.isBlank() && !strategyIdentity.isBlank()
          && !canonicalContext.isBlank() && !runtimeSide.isBlank();
    }
  }

  public record Summary(boolean available, int sampleCount, double average) {
    /**
     * With no count the summary is unavailable with average 0.0; otherwise the average is total
     * over count, for example total 9.0 over 3 samples gives 3.0.
     */
    static Summary of(double total, int count) {
      return count == 0 ? new Summary(false, 0, 0.0)
          : new Summary(true, count, total / count);
    }
  }

  /**
   * Aggregations built by aggregate always set the three write flags false.
   */
  public record Aggregation(WindowKey key, int sampleCount, Summary workload,
      Summary attributableEffect, Summary aoObserverOverhead, boolean causalEvidence,
      boolean attributionInsufficient, boolean lifecycleWrite,
      boolean trustWrite, boolean executionWrite) {}

  public record Result(Status status, Aggregation aggregation, int retainedPartitions,
      int retainedSamples, String detail) {}

  /**
   * samples keeps insertion order for FIFO eviction; identities mirrors the identities of the
   * retained samples, so duplicates are detected only among samples still held.
   */
  private static final class Partition {
    final ArrayDeque<RealTimeOptimizationBenchmarkObservationContract.Sample> samples = new ArrayDeque<>();
    final LinkedHashSet<String> identities = new LinkedHashSet<>();
  }

  /**
   * Partitions are never removed, so once maxPartitions keys exist, every sample for a new key is
   * blocked.
   */
  private final LinkedHashMap<WindowKey, Partition> partitions = new LinkedHashMap<>();

  /**
   * A null budget falls back to Budget.v1().
   */
  public RealTimeOptimizationBenchmarkHistory(Budget budget) {
    this.budget = budget == null ? Budget.v1() : budget;
  }

  public synchronized Result ingest(WindowKey key,
      RealTimeOptimizationBenchmarkObservationContract.Sample sample) {
    if (key == null || !key.complete() || sample == null) {
      return result(Status.BLOCKED, null, "complete compatible sample required");
    }
    if (!matches(key, sample)) {
      return result(Status.BLOCKED, null,
          "cross strategy, context, side, activity, or window sample");
    }
    // Capacity is checked only for unseen keys, so existing keys keep accepting samples when the
    // map is at its cap.
    var partition = partitions.get(key);
    if (partition == null) {
      if (partitions.size() >= budget.maxPartitions()) {
        return result(Status.BLOCKED, null, "bounded partition capacity reached");
      }
      partition = new Partition();
      partitions.put(key, partition);
    }
    // A duplicate leaves the partition unchanged but still reports its current aggregation.
    if (partition.identities.contains(sample.identity())) {
      return result(Status.DUPLICATE, aggregate(key, partition), "sample identity already retained");
    }
    // Eviction drops the oldest sample together with its identity, so that identity can come back;
    // with a cap of 3 holding a, b and c, ingesting d evicts a, after which a is accepted as new.
    if (partition.samples.size() == budget.maxSamplesPerPartition()) {
      var evicted = partition.samples.removeFirst();
      partition.identities.remove(evicted.identity());
    }
    partition.samples.addLast(sample);
    partition.identities.add(sample.identity());
    var aggregation = aggregate(key, partition);
    // The count gate comes first: with minimumSamples 2, the first sample in any partition returns
    // INSUFFICIENT_EVIDENCE whatever its causality.
    if (aggregation.sampleCount() < budget.minimumSamples()) {
      return result(Status.INSUFFICIENT_EVIDENCE, aggregation, "minimum sample count not reached");
    }
    // Ready needs at least one attributable sample and no attributable sample without an effect
    // value; a partition of only correlational samples stays INSUFFICIENT_EVIDENCE.
    return aggregation.causalEvidence() && !aggregation.attributionInsufficient()
        ? result(Status.BENCHMARK_WINDOW_READY, aggregation, "bounded window aggregation ready")
        : result(Status.INSUFFICIENT_EVIDENCE, aggregation,
            "attributable evidence unavailable or incomplete");
  }

  public Budget budget() {
    return budget;
  }

  /**
   * Sums are rebuilt from scratch over the retained samples, so eviction needs no running-total
   * adjustment.
   */
  private Aggregation aggregate(WindowKey key, Partition partition) {
    double workload = 0.0;
    double effect = 0.0;
    double overhead = 0.0;
    int workloadCount = 0;
    int effectCount = 0;
    int overheadCount = 0;
    var causal = 0;
    var insufficient = false;
    for (var sample : partition.samples) {
      if (sample.workloadPerformance().isAvailable()) {
        workload += sample.workloadPerformance().value();
        workloadCount++;
      }
      // Overhead counts every sample, so its summary is available whenever the partition is
      // non-empty, unlike workload, which counts only available readings.
      overhead += sample.aoObserverOverheadNs();
      overheadCount++;
      // Effect values come only from attributable samples; one attributable sample lacking an
      // effect marks the whole partition insufficient until it is evicted.
      if (sample.causality()
          == RealTimeOptimizationBenchmarkObservationContract.Causality.ATTRIBUTABLE_EFFECT) {
        causal++;
        if (sample.optimizationEffect().isAvailable()) {
          effect += sample.optimizationEffect().value();
          effectCount++;
        } else {
          insufficient = true;
        }
      }
    }
    return new Aggregation(key, partition.samples.size(), Summary.of(workload, workloadCount),
        Summary.of(effect, effectCount), Summary.of(overhead, overheadCount),
        causal > 0, insufficient, false, false, false);
  }

  private boolean matches(WindowKey key,
      RealTimeOptimizationBenchmarkObservationContract.Sample sample) {
    return key.candidateId().equals(sample.candidateId())
        && key.strategyIdentity().equals(sample.strategyIdentity())
        && key.canonicalContext().equals(sample.canonicalContext())
        && key.runtimeSide().equals(sample.runtimeSide())
        && key.activity() == sample.activity()
        && key.windowStartNs() == sample.windowStartNs()
        && key.windowEndNs() == sample.windowEndNs();
  }

  /**
   * Retained totals are summed across all partitions on every call, blocked calls included.
   */
  private Result result(Status status, Aggregation aggregation, String detail) {
    var count = 0;
    for (var partition : partitions.values()) {
      count += partition.samples.size();
    }
    return new Result(status, aggregation, partitions.size(), count, detail);
  }

  private static String text(String value) {
    return value == null ? "" : value.trim();
  }
}
