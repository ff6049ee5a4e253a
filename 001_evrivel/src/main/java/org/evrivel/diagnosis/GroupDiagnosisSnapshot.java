/*
 * Holds an immutable record of one attribution group's diagnosis and turns it into Gson JSON,
 * using the Trend, DiagnosisKind and EvidenceLocality enums nested in TargetDiagnosisSnapshot. The
 * constructor cleans every argument except group: counts are floored at 0, shares, fractions and
 * confidence are clamped to [0,1], null enums get defaults and null evidence becomes empty. Only
 * six fields have accessors; the window counts, fractions, trend, locality and timestamps reach
 * callers only through toJson.
 */
package org.evrivel.diagnosis;

import com.google.gson.JsonObject;

import org.evrivel.diagnosis.TargetDiagnosisSnapshot.DiagnosisKind;
import org.evrivel.diagnosis.TargetDiagnosisSnapshot.EvidenceLocality;
import org.evrivel.diagnosis.TargetDiagnosisSnapshot.Trend;
import org.evrivel.target.AttributionGroup;

public final class GroupDiagnosisSnapshot {
  /**
   * This is the only field left unchecked; it may be null, and toJson then leaves out the "group"
   * key.
   */
  private final AttributionGroup group;
  private final long presenceCount;
  private final double presenceShare;
  private final double recentPresenceShare;
  /**
   * Each of the three fractions is clamped on its own; nothing forces them to sum to 1 or below.
   */
  private final double runnableFraction;
  private final double lockWaitFraction;
  private final double ioWaitFraction;
  /**
   * Both window counts are floored at 0, but nothing checks that consecutiveWindows is at most
   * presentWindows.
   */
  private final int presentWindows;
  private final int consecutiveWindows;
  private final Trend trend;
  private final DiagnosisKind diagnosis;
  private final double confidence01;
  private final EvidenceLocality locality;
  /**
   * Both timestamps are floored at 0 separately, so nothing ensures first is not later than last.
   */
  private final long firstObservedEpochMs;
  private final long lastObservedEpochMs;
  private final String evidence;

  public GroupDiagnosisSnapshot(
      AttributionGroup group,
      long presenceCount,
      double presenceShare,
      double recentPresenceShare,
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
    this.group = group;
    this.presenceCount = Math.max(0L, presenceCount);
    this.presenceShare = clamp01(presenceShare);
    this.recentPresenceShare = clamp01(recentPresenceShare);
    this.runnableFraction = clamp01(runnableFraction);
    this.lockWaitFraction = clamp01(lockWaitFraction);
    this.ioWaitFraction = clamp01(ioWaitFraction);
    this.presentWindows = Math.max(0, presentWindows);
    this.consecutiveWindows = Math.max(0, consecutiveWindows);
    // The defaults SPORADIC, UNKNOWN and NONE let toJson call name() without a null check.
    this.trend = trend == null ? Trend.SPORADIC : trend;
    this.diagnosis = diagnosis == null ? DiagnosisKind.UNKNOWN : diagnosis;
    this.confidence01 = clamp01(confidence01);
    this.locality = locality == null ? EvidenceLocality.NONE : locality;
    this.firstObservedEpochMs = Math.max(0L, firstObservedEpochMs);
    this.lastObservedEpochMs = Math.max(0L, lastObservedEpochMs);
    this.evidence = evidence == null ? "" : evidence;
  }

  public AttributionGroup group() { return group; }
  public long presenceCount() { return presenceCount; }
  public double presenceShare() { return presenceShare; }
  public double recentPresenceShare() { return recentPresenceShare; }
  public DiagnosisKind diagnosis() { return diagnosis; }
  public double confidence01() { return confidence01; }

  public JsonObject toJson() {
    JsonObject out = new JsonObject();
    // Consumers must treat "group" as optional, since it is absent whenever the group is null.
    if (group != null) out.add("group", group.toJson());
    out.addProperty("presenceCount", presenceCount);
    out.addProperty("presenceShare", presenceShare);
    out.addProperty("recentPresenceShare", recentPresenceShare);
    out.addProperty("runnableFraction", runnableFraction);
    out.addProperty("lockWaitFraction", lockWaitFraction);
    out.addProperty("ioWaitFraction", ioWaitFraction);
    out.addProperty("presentWindows", presentWindows);
    out.addProperty("consecutiveWindows", consecutiveWindows);
    out.addProperty("trend", trend.name());
    out.addProperty("diagnosis", diagnosis.name());
    // The JSON key differs from the field name, so a rename on either side must keep this mapping.
    out.addProperty("diagnosisConfidence01", confidence01);
    out.addProperty("evidenceLocality", locality.name());
    out.addProperty("firstObservedEpochMs", firstObservedEpochMs);
    out.addProperty("lastObservedEpochMs", lastObservedEpochMs);
    out.addProperty("evidence", evidence);
    return out;
  }

  /**
   * This is the same clamp as in the other snapshot classes, and NaN or any infinity yields 0.
   */
  private static double clamp01(double value) {
    if (!Double.isFinite(value) || value <= 0.0D) return 0.0D;
    return value >= 1.0D ? 1.0D : value;
  }
}
