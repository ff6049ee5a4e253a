/*
 * Updates running frame or tick estimates in place from one sample: an exponential mean, the mean
 * absolute deviation from it, three approximate percentiles and the maximum. The smoothing factor
 * starts near 0.09 and decays toward 0.01 as samples accumulate.
 */
package org.evrivel.observation;

final class StreamingEstimator {
  private StreamingEstimator(){}

  static void updateFrame(FrameStats s, double value){
    s.samples++;
    s.lastNs = value;
    // Sample 1 gives about 0.0898, sample 500 gives 0.05 and sample 4500 about 0.018; a zero
    // estimate is reseeded directly from the value.
    double alpha = clamp01(0.01 + 0.08 / (1.0 + s.samples * 0.002));
    if (s.emaFrameNs <= 0) s.emaFrameNs = value; else s.emaFrameNs += alpha * (value - s.emaFrameNs);
    double dev = Math.abs(value - s.emaFrameNs);
    if (s.emaAbsDevNs <= 0) s.emaAbsDevNs = dev; else s.emaAbsDevNs += alpha * (dev - s.emaAbsDevNs);
    s.p50Ns = percentileUpdate(s.p50Ns, value, 0.5, s.samples);
    s.p95Ns = percentileUpdate(s.p95Ns, value, 0.95, s.samples);
    s.p99Ns = percentileUpdate(s.p99Ns, value, 0.99, s.samples);
    if (value > s.worstNs) s.worstNs = value;
  }

  static void updateTick(TickStats s, double value){
    s.samples++;
    // Same scheme as updateFrame with faster decay (sample 1000 gives 0.03), and no last value is
    // stored.
    double alpha = clamp01(0.01 + 0.08 / (1.0 + s.samples * 0.003));
    if (s.emaTickNs <= 0) s.emaTickNs = value; else s.emaTickNs += alpha * (value - s.emaTickNs);
    double dev = Math.abs(value - s.emaTickNs);
    if (s.emaAbsDevNs <= 0) s.emaAbsDevNs = dev; else s.emaAbsDevNs += alpha * (dev - s.emaAbsDevNs);
    s.p50Ns = percentileUpdate(s.p50Ns, value, 0.5, s.samples);
    s.p95Ns = percentileUpdate(s.p95Ns, value, 0.95, s.samples);
    s.p99Ns = percentileUpdate(s.p99Ns, value, 0.99, s.samples);
    if (value > s.worstNs) s.worstNs = value;
  }

  private static double percentileUpdate(double currentEstimate, double value, double quantile, long samples){
    // The first seven samples move 25% toward the value, so an estimate of 100 and a value of 200
    // give 125.
    if (samples < 8) {
      return currentEstimate <= 0 ? value : currentEstimate + 0.25 * (value - currentEstimate);
    }
    // At sample 100 the rate is 0.004. An estimate of 1000 with a value of 2000 first steps to
    // 1000.008, then the p95 pull adds about 3.8, reaching about 1003.8.
    double baseRate = clamp01(0.002 + 0.02 / Math.sqrt(samples));
    double sign = value > currentEstimate ? 1.0 : -1.0;
    double scale = 1.0 + Math.abs(value - currentEstimate) / Math.max(1.0, currentEstimate);
    double updated = currentEstimate + baseRate * sign * scale;
    // The proportional pull does most of the moving: values above the estimate pull it weighted by
    // the quantile, values below weighted by its complement, so each quantile settles at its own level.
    if (value > updated) {
      updated += baseRate * quantile * Math.abs(value - updated);
    } else if (value < updated) {
      updated -= baseRate * (1.0 - quantile) * Math.abs(value - updated);
    }
    if (updated <= 0) {
      updated = value;
    }
    return updated;
  }

  private static double clamp01(double x){ return x < 0 ? 0 : (x > 1 ? 1 : x); }
}
