/*
 * Tracks, per key, the sequence of significance classifications across benchmark windows and
 * judges whether they agree. ingest validates the key and window, and requires that re-running the
 * significance classifier on the window's comparison reproduces its classification and that the
 * treatment key and metric domain match the key. The classification then goes into a bounded FIFO
 * partition with identity-based duplicate rejection. After each insert, the retained
 * classifications go to assessFacts, which counts each kind and picks a stable, unstable or
 * insufficient status. The minimum window count comes from the incoming classification's policy on
 * each call, not from the budget.
 */
package org.evrivel.experiment;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Detects sustained or unstable benchmark behavior across compatible windows.
 */
public final class RealTimeOptimizationBenchmarkLongitudinal {
  public enum Status {
    STABLE_MEANINGFUL,
    STABLE_NEGLIGIBLE,
    STABLE_REGRESSION,
    UNSTABLE,
    INSUFFICIENT_EVIDENCE,
    DUPLICATE,
    BLOCKED
  }

  /**
   * Partitions are capped at 1..256, and windows per partition at 2..256.
   */
  public record Budget(int maxPartitions, int maxWindowsPerPartition) {
    public Budget {
      if (maxPartitions < 1
          || maxPartitions > 256
          || maxWindowsPerPartition < 2
          || maxWindowsPerPartition > 256) {
        throw new IllegalArgumentException("bounded longitudinal budget required");
      }
    }

    public static Budget v1() {
      return new Budget(64, 64);
    }
  }

  /**
   * Unlike a history window key it has no window bounds but adds a metric domain, so one partition
   * spans many windows for the same strategy, context, side, activity and domain.
   */
  public record Key(
      String candidateId,
      String strategyIdentity,
      String canonicalContext,
      String runtimeSide,
      RealTimeOptimizationBenchmarkObservationContract.Activity activity,
      String metricDomain) {
    public Key {
      candidateId = text(candidateId);
      strategyIdentity = text(strategyIdentity);
      canonicalContext = text(canonicalContext);
      runtimeSide = text(runtimeSide);
      metricDomain = text(metricDomain);
      if (activity == null) {
        throw new IllegalArgumentException("activity required");
      }
    }

    boolean complete() {
      return !candidateId.isBlank()
          && !strategyIdentity.isBlank()
          && !canonicalContext.isBlank()
          && !runtimeSide.isBlank()
          && !metricDomain.isBlank();
    }
  }

  /**
   * assessFacts always sets the five write flags false.
   */
  public record Assessment(
      Status status,
      Key key,
      int windowCount,
      int meaningfulCount,
      int negligibleCount,
      int regressionCount,
      int insufficientCount,
      boolean causal,
      boolean promotionWrite,
      boolean trustWrite,
      boolean quarantineWrite,
      boolean rollbackWrite,
      boolean executionWrite) {}

  public record Window(
      RealTimeOptimizationBenchmarkComparison.Result comparison,
      RealTimeOptimizationBenchmarkSignificance.Result classification) {}

  public record Result(
      Status status, Assessment assessment, int retainedPartitions, int retainedWindows, String detail) {}

  /**
   * windows holds full significance results in insertion order; identities mirrors exactly the
   * retained ones.
   */
  private static final class Partition {
    final ArrayDeque<RealTimeOptimizationBenchmarkSignificance.Result> windows = new ArrayDeque<>();
    final LinkedHashSet<String> identities = new LinkedHashSet<>();
  }

  private final Budget budget;
  private final LinkedHashMap<Key, Partition> partitions = new LinkedHashMap<>();

  public RealTimeOptimizationBenchmarkLongitudinal(Budget budget) {
    this.budget = budget == null ? Budget.v1() : budget;
  }

  /**
   * Order of steps: validate, check consistency, find or create the partition under the cap,
   * reject a duplicate identity, evict the oldest window when full, append, then assess.
   */
  public synchronized Result ingest(Key key, Window window) {
    if (key == null || !key.complete() || window == null || window.comparison() == null
        || window.classification() == null) {
      return result(Status.BLOCKED, null, "complete key and classification required");
    }
    var classification = window.classification();
    if (!matches(key, window)) {
      return result(Status.BLOCKED, null,
          "cross strategy, context, side, activity, domain, or classification");
    }
    var partition = partitions.get(key);
    if (partition == null) {
      if (partitions.size() >= budget.maxPartitions()) {
        return result(Status.BLOCKED, null, "bounded partition capacity reached");
      }
      partition = new Partition();
      partitions.put(key, partition);
    }
    // The duplicate path still assesses, using the minimum from the rejected window's own policy.
    if (partition.identities.contains(classification.identity())) {
      return result(Status.DUPLICATE, assess(key, partition,
          classification.policy().minimumRepetitions()), "window identity already retained");
    }
    // The oldest window is evicted with its identity, so that identity can be ingested again
    // later.
    if (partition.windows.size() == budget.maxWindowsPerPartition()) {
      var evicted = partition.windows.removeFirst();
      partition.identities.remove(evicted.identity());
    }
    partition.windows.addLast(classification);
    partition.identities.add(classification.identity());
    // Since the minimum comes from the latest window's policy, the same retained windows can be
    // judged differently if a later window carries a different minimumRepetitions.
    var assessment = assess(key, partition, classification.policy().minimumRepetitions());
    // The detail text is just the status name.
    return result(assessment.status(), assessment, assessment.status().name());
  }

  public Budget budget() {
    return budget;
  }

  /**
   * Only the classification value of each retained result is assessed; identities and confidences
   * play no part.
   */
  private Assessment assess(Key key, Partition partition, int minimum) {
    return assessFacts(
        key,
        partition.windows.stream()
            .map(RealTimeOptimizationBenchmarkSignificance.Result::classification)
            .toList(),
        minimum);
  }

  /** Assesses longitudinal behavior from classification facts. */
  public static Assessment assessFacts(
      Key key,
      List<RealTimeOptimizationBenchmarkSignificance.Classification> classifications,
      int minimum) {
    // minimum must be at least 1, and a null element anywhere in the list throws.
    if (key == null || !key.complete() || classifications == null || minimum < 1) {
      throw new IllegalArgumentException("complete longitudinal facts required");
    }
    var window = 0;
    var meaningful = 0;
    var negligible = 0;
    var regression = 0;
    var insufficient = 0;
    for (var classification : classifications) {
      if (classification == null) {
        throw new IllegalArgumentException("classification required");
      }
      window++;
      // A classification outside these four still raises the window count, so with enough windows
      // and no insufficient one it makes the run UNSTABLE.
      switch (classification) {
        case MEANINGFUL_IMPROVEMENT -> meaningful++;
        case NEGLIGIBLE_GAIN -> negligible++;
        case REGRESSION -> regression++;
        case INSUFFICIENT_EVIDENCE -> insufficient++;
        default -> {}
      }
    }
    // Checks in order: too few windows, any insufficient window, then unanimity. With minimum 3,
    // [MEANINGFUL_IMPROVEMENT, MEANINGFUL_IMPROVEMENT] is INSUFFICIENT_EVIDENCE, three
    // MEANINGFUL_IMPROVEMENT is STABLE_MEANINGFUL, and [MEANINGFUL_IMPROVEMENT, NEGLIGIBLE_GAIN,
    // MEANINGFUL_IMPROVEMENT] is UNSTABLE.
    var status = window < minimum ? Status.INSUFFICIENT_EVIDENCE
        : insufficient > 0 ? Status.INSUFFICIENT_EVIDENCE
        : meaningful == window ? Status.STABLE_MEANINGFUL
        : negligible == window ? Status.STABLE_NEGLIGIBLE
        : regression == window ? Status.STABLE_REGRESSION
        : Status.UNSTABLE;
    // causal is true exactly when no window was insufficient, even when the count is below the
    // minimum.
    return new Assessment(
        status, key, window, meaningful, negligible, regression, insufficient, insufficient == 0,
        false, false, false, false, false);
  }

  /**
   * A missing assessment or treatment fails the match, so ingest blocks the window instead of
   * throwing.
   */
  private boolean matches(Key key, Window window) {
    var comparison = window.comparison();
    var assessment = comparison.assessment();
    if (assessment == null || assessment.treatment() == null) {
      return false;
    }
    var source = assessment.treatment().key();
    // Re-classifies the comparison with a fresh classifier using the window's own policy and
    // confidence; a classification that this comparison does not reproduce fails the equality and
    // is blocked.
    var expected = new RealTimeOptimizationBenchmarkSignificance().classify(
        comparison, window.classification().policy(), window.classification().confidence());
    return expected.equals(window.classification())
        && key.candidateId().equals(source.candidateId())
        && key.strategyIdentity().equals(source.strategyIdentity())
        && key.canonicalContext().equals(source.canonicalContext())
        && key.runtimeSide().equals(source.runtimeSide())
        && key.activity() == source.activity()
        && key.metricDomain().equals(assessment.metricDomain());
  }

  /**
   * Retained windows are summed across all partitions on every call.
   */
  private Result result(Status status, Assessment assessment, String detail) {
    var windows = 0;
    for (var partition : partitions.values()) {
      windows += partition.windows.size();
    }
    return new Result(status, assessment, partitions.size(), windows, detail);
  }

  private static String text(String value) {
    return value == null ? "" : value.trim();
  }
}
