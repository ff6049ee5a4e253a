/*
 * Holds the summary of one indexed sub-window of measurement: monotonic start and end times, total
 * and valid sample counts, workload presence, sampling health, and a per-signal metric summary.
 * All state is set once by the package-private constructor. The metrics map is copied into an
 * EnumMap and wrapped unmodifiable, so later changes to the caller's map do not show through, and
 * iteration follows the signals' declaration order.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class SubwindowSummary {

  private final int index;
  private final long startMonotonicNs;
  private final long endMonotonicNs;
  private final int sampleCount;
  private final int validSampleCount;
  private final WorkloadPresenceSnapshot workloadPresence;
  private final SamplingHealthSummary samplingHealth;
  private final Map<MetricSignal, MetricSummary> metrics;

  SubwindowSummary(final int index, final long startMonotonicNs, final long endMonotonicNs, final int sampleCount, final int validSampleCount, final WorkloadPresenceSnapshot workloadPresence, final SamplingHealthSummary samplingHealth, final Map<MetricSignal, MetricSummary> metrics) {
    this.index = index;
    this.startMonotonicNs = startMonotonicNs;
    this.endMonotonicNs = endMonotonicNs;
    this.sampleCount = sampleCount;
    this.validSampleCount = validSampleCount;
    this.workloadPresence = workloadPresence;
    this.samplingHealth = samplingHealth;
    final EnumMap<MetricSignal, MetricSummary> copy = new EnumMap<MetricSignal, MetricSummary>(MetricSignal.class);
    copy.putAll(metrics);
    this.metrics = Collections.unmodifiableMap(copy);
  }

  public int index() { return index; }
  public long startMonotonicNs() { return startMonotonicNs; }
  public long endMonotonicNs() { return endMonotonicNs; }
  /**
   * Plain difference of the two monotonic stamps; nothing checks that end is at least start, so
   * reversed stamps give a negative duration.
   */
  public long durationNs() { return endMonotonicNs - startMonotonicNs; }
  public int sampleCount() { return sampleCount; }
  public int validSampleCount() { return validSampleCount; }
  public WorkloadPresenceSnapshot workloadPresence() { return workloadPresence; }
  public SamplingHealthSummary samplingHealth() { return samplingHealth; }
  /**
   * Returns null for a signal that has no summary in this sub-window.
   */
  public MetricSummary metric(final MetricSignal signal) { return metrics.get(signal); }
  public Map<MetricSignal, MetricSummary> metrics() { return metrics; }
}
