/*
 * Defines the trend, diagnosis-kind and evidence-locality enums shared with
 * GroupDiagnosisSnapshot, and an immutable per-target diagnosis record. The constructor floors
 * counts and timestamps at 0 and clamps shares, fractions and confidence to [0,1]. It also maps
 * null enums to SPORADIC, UNKNOWN and NONE and null strings to empty. Unlike the group record,
 * every field has an accessor except the timestamps and evidence. toJson writes each field once,
 * except the sample count, sample share and recent share, which each appear under two keys with
 * the same value.
 */
package org.evrivel.diagnosis;

import com.google.gson.JsonObject;

import org.evrivel.target.TargetIdentity;

public final class TargetDiagnosisSnapshot {
  /**
   * SPORADIC is the fallback whenever the constructor is given a null trend.
   */
  public enum Trend { EMERGING, PERSISTENT, DISAPPEARING, SPORADIC }
  /**
   * UNKNOWN is the fallback for a null diagnosis.
   */
  public enum DiagnosisKind { CPU_COMPUTE, LOCK_WAIT, IO_WAIT, ALLOCATION_SUSPECT, MIXED, UNKNOWN }
  /**
   * NONE is the fallback for a null locality.
   */
  public enum EvidenceLocality { TARGET_LOCAL, GLOBAL_CONTEXT, NONE }

  /**
   * This may be null; it is the only field not replaced by a default, and toJson then leaves out
   * the "identity" key.
   */
  private final TargetIdentity identity;
  /**
   * A null role becomes an empty string, so the accessor and JSON never carry null.
   */
  private final String threadRole;
  private final long sampleCount;
  private final double sampleShare;
  private final double recentShare;
  private final double runnableFraction;
  private final double lockWaitFraction;
  private final double ioWaitFraction;
  private final int presentWindows;
  private final int consecutiveWindows;
  private final Trend trend;
  private final DiagnosisKind diagnosis;
  private final double confidence01;
  private final EvidenceLocality locality;
  private final long firstObservedEpochMs;
  private final long lastObservedEpochMs;
  private final String evidence;

  public TargetDiagnosisSnapshot(
      TargetIdentity identity,
      String threadRole,
      long sampleCount,
      double sampleShare,
      double recentShare,
      double runnableFraction,
      double lockWaitFraction,
      double ioWaitFraction,
      int presentWindows,
      int consecutiveWindows,
      Trend trend,
      DiagnosisKind diagnosis,
      double confidence01,
      EvidenceLocality locality,
      long firstObservedEpochMs,
      long lastObservedEpochMs,
      String evidence) {
    this.identity = identity;
    this.threadRole = threadRole == null ? "" : threadRole;
    // For example, -5 becomes 0; a count is never negative after construction.
    this.sampleCount = Math.max(0L, sampleCount);
    this.sampleShare = clamp01(sampleShare);
    this.recentShare = clamp01(recentShare);
    this.runnableFraction = clamp01(runnableFraction);
    this.lockWaitFraction = clamp01(lockWaitFraction);
    this.ioWaitFraction = clamp01(ioWaitFraction);
    // Window counts are floored separately, and nothing ties consecutiveWindows to presentWindows.
    this.presentWindows = Math.max(0, presentWindows);
    this.consecutiveWindows = Math.max(0, consecutiveWindows);
    this.trend = trend == null ? Trend.SPORADIC : trend;
    this.diagnosis = diagnosis == null ? DiagnosisKind.UNKNOWN : diagnosis;
    this.confidence01 = clamp01(confidence01);
    this.locality = locality == null ? EvidenceLocality.NONE : locality;
    // The first and last timestamps are not checked against each other.
    this.firstObservedEpochMs = Math.max(0L, firstObservedEpochMs);
    this.lastObservedEpochMs = Math.max(0L, lastObservedEpochMs);
    this.evidence = evidence == null ? "" : evidence;
  }

  public TargetIdentity identity() { return identity; }
  public String threadRole() { return threadRole; }
  public long sampleCount() { return sampleCount; }
  public double sampleShare() { return sampleShare; }
  public double recentShare() { return recentShare; }
  public double runnableFraction() { return runnableFraction; }
  public double lockWaitFraction() { return lockWaitFraction; }
  public double ioWaitFraction() { return ioWaitFraction; }
  public int presentWindows() { return presentWindows; }
  public int consecutiveWindows() { return consecutiveWindows; }
  public Trend trend() { return trend; }
  public DiagnosisKind diagnosis() { return diagnosis; }
  public double confidence01() { return confidence01; }
  public EvidenceLocality locality() { return locality; }

  public JsonObject toJson() {
    JsonObject out = new JsonObject();
    // Readers must treat "identity" as optional.
    if (identity != null) out.add("identity", identity.toJson());
    out.addProperty("threadRole", threadRole);
    out.addProperty("sampleCount", sampleCount);
    // The "exact" key repeats the same value as sampleCount, so both keys must stay in step if
    // either source changes.
    out.addProperty("exactSampleCount", sampleCount);
    out.addProperty("sampleShare", sampleShare);
    // This key is a copy of sampleShare and holds the same clamped number.
    out.addProperty("exactSampleShare", sampleShare);
    out.addProperty("recentShare", recentShare);
    // This key is a copy of recentShare under a second name.
    out.addProperty("recentExactSampleShare", recentShare);
    out.addProperty("runnableFraction", runnableFraction);
    out.addProperty("lockWaitFraction", lockWaitFraction);
    out.addProperty("ioWaitFraction", ioWaitFraction);
    out.addProperty("presentWindows", presentWindows);
    out.addProperty("consecutiveWindows", consecutiveWindows);
    out.addProperty("trend", trend.name());
    out.addProperty("diagnosis", diagnosis.name());
    // The confidence is written under a different key than the field name.
    out.addProperty("diagnosisConfidence01", confidence01);
    out.addProperty("evidenceLocality", locality.name());
    out.addProperty("firstObservedEpochMs", firstObservedEpochMs);
    out.addProperty("lastObservedEpochMs", lastObservedEpochMs);
    out.addProperty("evidence", evidence);
    return out;
  }

  /**
   * Clamps to [0,1]: 0.4 stays 0.4, 2.0 becomes 1.0, and NaN or any infinity becomes 0.
   */
  private static double clamp01(double value) {
    if (!Double.isFinite(value) || value <= 0.0D) return 0.0D;
    return value >= 1.0D ? 1.0D : value;
  }
}
