/*
 * Holds an immutable, point-in-time set of scored pressure signals, exactly one per SignalKind,
 * and turns it into Gson JSON. The constructor cleans its inputs: a negative timestamp or window
 * becomes 0, and any kind missing from the given map gets an unavailable placeholder. As a result,
 * signal(kind) and toJson find an entry for every kind. Each Signal clamps its score to [0,1],
 * turns a non-finite value into 0 and turns null strings into empty ones.
 */
package org.evrivel.diagnosis;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class GlobalPressureSnapshot {

  /**
   * toJson writes signals in this declaration order, and the constructor fills any new constant
   * with a placeholder, so adding a kind needs no other change here.
   */
  public enum SignalKind {
    GC_PAUSE,
    HEAP_GROWTH,
    CLIENT_CPU,
    SERVER_CPU,
    LOCK_WAIT_CLIENT,
    LOCK_WAIT_SERVER,
    NETWORK_SERIALIZATION_ACTIVITY,
    IO_ACTIVITY_OBSERVED,
    WARMUP
  }

  /**
   * One immutable measurement: score01 is always in [0,1], while value keeps the raw finite
   * number.
   */
  public static final class Signal {
    private final boolean available;
    private final double score01;
    private final double value;
    private final String evidence;
    private final String provenance;

    public Signal(boolean available, double score01, double value, String evidence, String provenance) {
      this.available = available;
      // For example, 1.7 becomes 1.0, while -0.2 and NaN both become 0.
      this.score01 = clamp01(score01);
      this.value = Double.isFinite(value) ? value : 0.0D;
      this.evidence = evidence == null ? "" : evidence;
      this.provenance = provenance == null ? "" : provenance;
    }

    public boolean available() { return available; }
    public double score01() { return score01; }
    public double value() { return value; }
    public String evidence() { return evidence; }
    public String provenance() { return provenance; }

    /**
     * The kind is passed in because a Signal does not store the key it is filed under.
     */
    JsonObject toJson(SignalKind kind) {
      JsonObject out = new JsonObject();
      out.addProperty("kind", kind.name());
      out.addProperty("available", available);
      out.addProperty("score01", score01);
      out.addProperty("value", value);
      out.addProperty("evidence", evidence);
      out.addProperty("provenance", provenance);
      return out;
    }
  }

  private final long capturedAtEpochMs;
  private final long windowMs;
  private final Map<SignalKind, Signal> signals;

  public GlobalPressureSnapshot(long capturedAtEpochMs, long windowMs, Map<SignalKind, Signal> signals) {
    this.capturedAtEpochMs = Math.max(0L, capturedAtEpochMs);
    this.windowMs = Math.max(0L, windowMs);
    // Copying into a fresh EnumMap detaches the snapshot from later changes to the caller's map.
    EnumMap<SignalKind, Signal> copy = new EnumMap<>(SignalKind.class);
    if (signals != null) copy.putAll(signals);
    for (SignalKind kind : SignalKind.values()) {
      // putIfAbsent also replaces a key the caller mapped to null, so no stored value is null.
      copy.putIfAbsent(kind, new Signal(false, 0.0D, 0.0D, "", "UNAVAILABLE"));
    }
    this.signals = Collections.unmodifiableMap(copy);
  }

  public long capturedAtEpochMs() { return capturedAtEpochMs; }
  public long windowMs() { return windowMs; }
  public Signal signal(SignalKind kind) { return signals.get(kind); }
  public Map<SignalKind, Signal> signals() { return signals; }

  public JsonObject toJson() {
    JsonObject out = new JsonObject();
    out.addProperty("capturedAtEpochMs", capturedAtEpochMs);
    out.addProperty("windowMs", windowMs);
    JsonArray values = new JsonArray();
    // get cannot return null here because the constructor filled every kind.
    for (SignalKind kind : SignalKind.values()) values.add(signals.get(kind).toJson(kind));
    out.add("signals", values);
    return out;
  }

  /**
   * Positive infinity maps to 0, not 1, because the finiteness check runs first; 0.35 is returned
   * unchanged.
   */
  private static double clamp01(double value) {
    if (!Double.isFinite(value) || value <= 0.0D) return 0.0D;
    return value >= 1.0D ? 1.0D : value;
  }
}
