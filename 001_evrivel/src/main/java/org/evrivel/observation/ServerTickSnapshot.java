/*
 * Immutable result of one cursor read: the retained sequence window, the counts lost before the
 * cursor and overwritten, anomaly counters, the samples and the overhead view. Validation rejects
 * a non-positive session id, any negative cursor or counter, and a null overhead.
 */
package org.evrivel.observation;

import java.util.List;

public record ServerTickSnapshot(long sessionId, boolean active,
    long requestedAfterSequence, long firstAvailableSequence,
    long lastAvailableSequence, long lostBeforeCursorCount,
    long overwrittenSampleCount, long anomalyCount, long incompletePairCount,
    long threadViolationCount, List<ServerTickSample> samples,
    ServerTickOverheadSnapshot overhead) {
  public ServerTickSnapshot(long sessionId, boolean active,
      long requestedAfterSequence, long firstAvailableSequence,
      long lastAvailableSequence, long lostBeforeCursorCount,
      long overwrittenSampleCount, long anomalyCount, long incompletePairCount,
      long threadViolationCount, List<ServerTickSample> samples,
      ServerTickOverheadSnapshot overhead) {
    // Copying first makes the stored list unmodifiable; List.copyOf throws NullPointerException
    // for a null list or a null element.
    samples = List.copyOf(samples);
    if (sessionId <= 0 || requestedAfterSequence < 0 || firstAvailableSequence < 0
        || lastAvailableSequence < 0 || lostBeforeCursorCount < 0
        || overwrittenSampleCount < 0 || anomalyCount < 0
        || incompletePairCount < 0 || threadViolationCount < 0) {
      throw new IllegalArgumentException("invalid server tick snapshot counters");
    }
    if (overhead == null) throw new IllegalArgumentException("overhead is required");
    this.sessionId = sessionId;
    this.active = active;
    this.requestedAfterSequence = requestedAfterSequence;
    this.firstAvailableSequence = firstAvailableSequence;
    this.lastAvailableSequence = lastAvailableSequence;
    this.lostBeforeCursorCount = lostBeforeCursorCount;
    this.overwrittenSampleCount = overwrittenSampleCount;
    this.anomalyCount = anomalyCount;
    this.incompletePairCount = incompletePairCount;
    this.threadViolationCount = threadViolationCount;
    this.samples = samples;
    this.overhead = overhead;
  }

  /**
   * True when samples after the cursor were overwritten before being read, leaving a gap in the
   * caller's stream.
   */
  public boolean lostBeforeCursor() { return lostBeforeCursorCount > 0L; }
}
