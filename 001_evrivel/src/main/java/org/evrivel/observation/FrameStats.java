/*
 * Plain mutable holder of frame-timing estimates that StreamingEstimator writes directly through
 * package-private fields; the public accessors only read, and reset zeroes every field so the
 * estimators reseed from the next sample.
 */
package org.evrivel.observation;

public final class FrameStats {
  double emaFrameNs; double emaAbsDevNs; double p50Ns; double p95Ns; double p99Ns; double worstNs; double lastNs; long samples;

  void reset() {
    emaFrameNs = emaAbsDevNs = p50Ns = p95Ns = p99Ns = worstNs = lastNs = 0.0;
    samples = 0L;
  }

  public double emaFrameNs() {
    return emaFrameNs;
  }

  public double emaAbsDevNs() {
    return emaAbsDevNs;
  }

  public double p50Ns() {
    return p50Ns;
  }

  public double p95Ns() {
    return p95Ns;
  }

  public double p99Ns() {
    return p99Ns;
  }

  public double worstNs() {
    return worstNs;
  }

  public double lastNs() {
    return lastNs;
  }

  public long samples() {
    return samples;
  }
}
