/*
 * Holds the phase tick counts, window lengths, sample capacity and evidence thresholds for a live
 * experiment, and rejects inconsistent values when the record is built. The two factory methods
 * supply identical numbers and differ only in the metric signals their comparability policy
 * compares: a frame-interval signal in one, three server tick signals in the other.
 */
package org.evrivel.experiment;

import java.util.EnumSet;
import java.util.Objects;

/** Explicit live-experiment execution contract. */
public record DeterministicExperimentConfig(
    int preTicks,
    int stabilizingTicks,
    int experimentTicks,
    int rollbackSettlingTicks,
    int recoveryTicks,
    long measurementWindowDurationNs,
    long subwindowDurationNs,
    int maximumSamples,
    long serverTickOverBudgetThresholdNs,
    long minimumExposureDelta,
    PilotPerformanceEvaluator.Thresholds performanceThresholds,
    ComparabilityPolicy comparabilityPolicy) {

  public DeterministicExperimentConfig {
    // Pre, experiment and recovery phases need at least one tick, while stabilizing and rollback
    // settling may be zero.
    if (preTicks < 1 || stabilizingTicks < 0 || experimentTicks < 1 || rollbackSettlingTicks < 0 || recoveryTicks < 1)
      throw new IllegalArgumentException("phase tick counts are invalid");
    // A subwindow may equal the measurement window but not exceed it; with the defaults, a 10 s
    // window holds 2 s subwindows.
    if (measurementWindowDurationNs <= 0 || subwindowDurationNs <= 0
        || subwindowDurationNs > measurementWindowDurationNs)
      throw new IllegalArgumentException("window durations are invalid");
    // Capacity must fit the longest of the pre, experiment and recovery phases; with the defaults,
    // max(200, 200, 200) = 200 ≤ 512. Stabilizing and settling ticks are not part of this bound.
    if (maximumSamples < Math.max(preTicks, Math.max(experimentTicks, recoveryTicks)))
      throw new IllegalArgumentException("maximumSamples cannot hold a complete window");
    // A zero over-budget threshold is accepted, but the exposure delta must be at least 1.
    if (serverTickOverBudgetThresholdNs < 0 || minimumExposureDelta < 1)
      throw new IllegalArgumentException("evidence thresholds are invalid");
    Objects.requireNonNull(performanceThresholds, "performanceThresholds");
    Objects.requireNonNull(comparabilityPolicy, "comparabilityPolicy");
  }

  /**
   * The durations are in nanoseconds: 10_000_000_000 is 10 s, 2_000_000_000 is 2 s, and 50_000_000
   * is 50 ms.
   */
  public static DeterministicExperimentConfig clientFrameDefaults() {
    return new DeterministicExperimentConfig(
        200,
        40,
        200,
        40,
        200,
        10_000_000_000L,
        2_000_000_000L,
        512,
        50_000_000L,
        120L,
        new PilotPerformanceEvaluator.Thresholds(120, 0.03D, 0.10D),
        new ComparabilityPolicy(
            0.20D,
            0.20D,
            0.10D,
            0.50D,
            4,
            0.40D,
            0.20D,
            0.20D,
            0.20D,
            0.20D,
            EnumSet.of(MetricSignal.FRAME_INTERVAL)));
  }

  public static DeterministicExperimentConfig fbbPilotDefaults() {
    // Same windows and thresholds as the client defaults, compared on server tick signals.
    return new DeterministicExperimentConfig(
        200,
        40,
        200,
        40,
        200,
        10_000_000_000L,
        2_000_000_000L,
        512,
        50_000_000L,
        120L,
        new PilotPerformanceEvaluator.Thresholds(120, 0.03D, 0.10D),
        new ComparabilityPolicy(
            0.20D,
            0.20D,
            0.10D,
            0.50D,
            4,
            0.40D,
            0.20D,
            0.20D,
            0.20D,
            0.20D,
            EnumSet.of(
                MetricSignal.SERVER_TICK_DURATION,
                MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN,
                MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION)));
  }
}
