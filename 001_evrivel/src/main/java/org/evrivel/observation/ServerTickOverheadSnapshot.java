/*
 * Immutable view of sampled handler and record-write costs in nanoseconds; a mean is 0 when its
 * count is 0.
 */
package org.evrivel.observation;

public record ServerTickOverheadSnapshot(
  boolean enabled,
  long startHandlerCount,
  double startHandlerMeanNs,
  long startHandlerMaxNs,
  long endHandlerCount,
  double endHandlerMeanNs,
  long endHandlerMaxNs,
  long recordWriteCount,
  double recordWriteMeanNs,
  long recordWriteMaxNs) {}
