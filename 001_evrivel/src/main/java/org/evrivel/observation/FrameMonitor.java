package org.evrivel.observation;

import com.google.gson.JsonObject;

public final class FrameMonitor {
  private final FrameStats stats = new FrameStats();
  private volatile long lastFrameNs;
  private volatile long lastHeartbeatNs;
  // lightweight hook for frame duration; can be called from hot path with minimal overhead
  public void onFrame(long nowNs) {
    onFrameEnd(nowNs);
  }

  /**
   * Frame duration is the gap between successive calls; the first call only sets the baseline, and
   * a timestamp of 0 is also treated as no baseline. Non-positive gaps from repeated or backwards
   * timestamps are dropped. Example: calls at 1_000_000 and 17_666_666 ns record one 16_666_666 ns
   * frame.
   */
  public void onFrameEnd(long nowNs) {
    long last = lastFrameNs;
    lastFrameNs = nowNs;
    if (last == 0) return;
    long frame = nowNs - last; if (frame <= 0) return;
    StreamingEstimator.updateFrame(stats, frame);
  }

  // heartbeat with monotonic nanos; throttled to at most one per 50 ms
  @SuppressWarnings("unused") public void onHeartbeat(String reason, long nowNs) {
    if (nowNs <= 0) return;
    long last = lastHeartbeatNs;
    // A beat less than 50 ms after the last accepted one is ignored, so lastHeartbeatNs only
    // advances on accepted beats.
    if (last != 0 && nowNs - last < 50_000_000L) return;
    lastHeartbeatNs = nowNs;
  }

  /**
   * Returns the live stats object, so later frames change what the caller sees.
   */
  public FrameStats snapshot() { return stats; }
  public void resetStats() { stats.reset(); }
  public long samples() { return stats.samples; }
  // Stability heuristic based on EMA and absolute deviation
  public double stability01() {
    double emaDev = stats.emaAbsDevNs();
    // The 1 ns floor keeps the ratio finite before any frame. Example: EMA 16 ms with deviation 4
    // ms gives 0.75; a deviation at or above the EMA gives 0.
    double ema = Math.max(1.0, stats.emaFrameNs());
    double ratio = emaDev / ema;
    double s = 1.0 - ratio; if (s < 0) s = 0; if (s > 1) s = 1; return s;
  }

  public JsonObject toJson() {
    var s = snapshot();
    JsonObject o = new JsonObject();
    o.addProperty("emaFrameNs", s.emaFrameNs());
    o.addProperty("emaAbsDevNs", s.emaAbsDevNs());
    o.addProperty("p50Ns", s.p50Ns());
    o.addProperty("p95Ns", s.p95Ns());
    o.addProperty("p99Ns", s.p99Ns());
    o.addProperty("worstNs", s.worstNs());
    o.addProperty("lastNs", s.lastNs());
    o.addProperty("samples", s.samples());
    return o;
  }
  
}
