/*
 * Builds an applicability assessment by comparing a current decision context with historical
 * context and emitting one DimensionMatch per compared dimension. Both public assess overloads
 * reject a null current context, return a fixed hash-only result when history lacks descriptors,
 * and otherwise fill a fresh list with environment comparisons followed by target comparisons, in
 * a fixed order, before passing it to ApplicabilityAssessment.from. Private helpers each classify
 * a value pair as EXACT, PARTIAL, MISMATCH or UNKNOWN according to the kind of comparison. The
 * class holds no fields, so calls share no state.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.evrivel.target.TargetIdentity;

/** Compares a current decision context with historical context, dimension by dimension. */
public final class ContextApplicabilityMatcher {
  /** Compares the current context against a historical learning record. */
  public ApplicabilityAssessment assess(
      CurrentDecisionContext current, CausalLearningRecord historical) {
    // Preconditions are checked before any comparison, so a null argument fails fast with
    // IllegalArgumentException rather than producing a partial list.
    if (current == null) throw new IllegalArgumentException("current context is required");
    if (historical == null) {
      throw new IllegalArgumentException("historical record is required");
    }
    // The schema version is tested before the descriptors are read, so a schema 1 record never
    // reaches the comparison helpers, whatever its descriptor accessors return.
    if (historical.schemaVersion() == 1) {
      // Schema 1 records carry no descriptors, so only hash-level history is available.
      return hashOnly();
    }
    // A new list per call keeps assessments independent; environment entries are always appended
    // before target entries.
    List<DimensionMatch> matches = new ArrayList<>();
    compareEnvironment(matches, current.environment(), historical.environmentDescriptor());
    compareTarget(matches, current.target(), historical.targetDescriptor());
    // The outcome depends only on the collected matches; this class does no scoring of its own.
    return ApplicabilityAssessment.from(matches);
  }

  /** Compares current context against a descriptor-bearing historical experiment snapshot. */
  public ApplicabilityAssessment assess(
      CurrentDecisionContext current,
      EnvironmentDescriptor historicalEnvironment,
      TargetDescriptor historicalTarget,
      CandidateKnowledgeSnapshot.ContextRichness richness) {
    if (current == null) throw new IllegalArgumentException("current context is required");
    if (richness == null) {
      throw new IllegalArgumentException("context richness is required");
    }
    // HASH_ONLY richness gives the same fixed result as a schema 1 record, including the
    // "historical-schema1" provenance. Null descriptors with any other richness still go through
    // the comparisons and come back as HISTORICAL_VALUE_UNAVAILABLE entries.
    if (richness == CandidateKnowledgeSnapshot.ContextRichness.HASH_ONLY) return hashOnly();
    List<DimensionMatch> matches = new ArrayList<>();
    compareEnvironment(matches, current.environment(), historicalEnvironment);
    compareTarget(matches, current.target(), historicalTarget);
    return ApplicabilityAssessment.from(matches);
  }

  /** Reports the mod fingerprint and target identity as unknown for hash-only history. */
  private static ApplicabilityAssessment hashOnly() {
    // Only two entries are produced, both critical UNKNOWN with HASH_ONLY_HISTORY: mod fingerprint
    // and target identity. No other dimension is reported for such history.
    return ApplicabilityAssessment.from(
        List.of(
            unknown(
                ContextDimension.MOD_FINGERPRINT,
                true,
                DimensionMatch.ReasonCode.HASH_ONLY_HISTORY,
                "historical-schema1"),
            unknown(
                ContextDimension.TARGET_IDENTITY,
                true,
                DimensionMatch.ReasonCode.HASH_ONLY_HISTORY,
                "historical-schema1")));
  }

  /** Compares all structured environment dimensions shared by historical contexts. */
  private static void compareEnvironment(
      List<DimensionMatch> out, EnvironmentDescriptor current, EnvironmentDescriptor historical) {
    // When either descriptor is null, no field can be compared. The reason names the current side
    // first, so if both are null the result is CURRENT_VALUE_UNAVAILABLE.
    if (current == null || historical == null) {
      DimensionMatch.ReasonCode reason =
          current == null
              ? DimensionMatch.ReasonCode.CURRENT_VALUE_UNAVAILABLE
              : DimensionMatch.ReasonCode.HISTORICAL_VALUE_UNAVAILABLE;
      // This branch reports five dimensions, all marked critical, and then returns before any
      // field-level comparison runs.
      out.add(unknown(ContextDimension.MINECRAFT_VERSION, true, reason, "environment"));
      out.add(unknown(ContextDimension.RUNTIME_IDENTITY, true, reason, "environment"));
      out.add(unknown(ContextDimension.MOD_FINGERPRINT, true, reason, "environment"));
      out.add(unknown(ContextDimension.LOGICAL_SIDE, true, reason, "environment"));
      out.add(unknown(ContextDimension.DIMENSION, true, reason, "environment"));
      return;
    }
    // Minecraft version and runtime identity use version semantics. A difference such as "1.20.1"
    // against "1.20.4" gives PARTIAL with VERSION_DRIFT rather than MISMATCH, and both are passed
    // as noncritical.
    out.add(
        version(
            ContextDimension.MINECRAFT_VERSION,
            current.minecraftVersion(),
            historical.minecraftVersion(),
            false,
            "environment.minecraftVersion"));
    out.add(
        version(
            ContextDimension.RUNTIME_IDENTITY,
            current.runtimeIdentity(),
            historical.runtimeIdentity(),
            false,
            "environment.runtimeIdentity"));
    // Side, dimension and thread role are critical exact comparisons, so any differing non-empty
    // string is a MISMATCH.
    out.add(
        exactOrMismatch(
            ContextDimension.LOGICAL_SIDE,
            current.side(),
            historical.side(),
            true,
            "environment.side"));
    out.add(
        exactOrMismatch(
            ContextDimension.DIMENSION,
            current.dimension(),
            historical.dimension(),
            true,
            "environment.dimension"));
    out.add(
        exactOrMismatch(
            ContextDimension.THREAD_ROLE,
            current.threadRole(),
            historical.threadRole(),
            true,
            "environment.threadRole"));
    // World identity can differ between the two contexts without a mismatch; it is reported at
    // most as a noncritical PARTIAL.
    out.add(
        noncritical(
            ContextDimension.WORLD,
            current.worldIdentity(),
            historical.worldIdentity(),
            "environment.worldIdentity"));
    // World generation differences are reported as noncritical.
    out.add(
        noncritical(
            ContextDimension.WORLD_GENERATION,
            current.worldGeneration(),
            historical.worldGeneration(),
            "environment.worldGeneration"));
    // The fingerprint is read from stable attributes under the key "modSetFingerprint". If that
    // key is absent, get returns null and the dimension becomes UNKNOWN.
    out.add(
        noncritical(
            ContextDimension.MOD_FINGERPRINT,
            current.stableAttributes().get("modSetFingerprint"),
            historical.stableAttributes().get("modSetFingerprint"),
            "environment.modSetFingerprint"));
    // Relevant mod versions are compared as a whole map rather than one dimension per mod, so any
    // per-mod difference collapses into a single entry.
    out.add(relevantMods(current.stableAttributes(), historical.stableAttributes()));
  }

  /** Compares the stable method and code-location target fields of two contexts. */
  private static void compareTarget(
      List<DimensionMatch> out, TargetDescriptor current, TargetDescriptor historical) {
    // Same fallback as for the environment: a missing descriptor on either side yields four
    // critical UNKNOWN entries, with the current side taking precedence in the reason.
    if (current == null || historical == null) {
      var reason =
          current == null
              ? DimensionMatch.ReasonCode.CURRENT_VALUE_UNAVAILABLE
              : DimensionMatch.ReasonCode.HISTORICAL_VALUE_UNAVAILABLE;
      out.add(unknown(ContextDimension.TARGET_IDENTITY, true, reason, "target"));
      out.add(unknown(ContextDimension.TARGET_MOD_ID, true, reason, "target"));
      out.add(unknown(ContextDimension.TARGET_CLASS, true, reason, "target"));
      out.add(unknown(ContextDimension.TARGET_METHOD, true, reason, "target"));
      return;
    }
    // Origin and subsystem are enums whose UNKNOWN constant counts as missing, so a recorded
    // UNKNOWN never counts as agreement.
    out.add(
        enumMatch(
            ContextDimension.TARGET_ORIGIN,
            current.origin(),
            historical.origin(),
            TargetIdentity.Origin.UNKNOWN,
            true,
            "target.origin"));
    out.add(
        exactOrMismatch(
            ContextDimension.TARGET_MOD_ID,
            current.modId(),
            historical.modId(),
            true,
            "target.modId"));
    out.add(
        noncritical(
            ContextDimension.TARGET_OWNER,
            current.ownerId(),
            historical.ownerId(),
            "target.ownerId"));
    // Target mod version follows version semantics, so an upgraded mod is surfaced as drift
    // instead of disqualifying the history.
    out.add(
        version(
            ContextDimension.TARGET_MOD_VERSION,
            current.modVersion(),
            historical.modVersion(),
            false,
            "target.modVersion"));
    out.add(
        exactOrMismatch(
            ContextDimension.TARGET_CLASS,
            current.className(),
            historical.className(),
            true,
            "target.className"));
    out.add(
        exactOrMismatch(
            ContextDimension.TARGET_METHOD,
            current.methodName(),
            historical.methodName(),
            true,
            "target.methodName"));
    out.add(
        exactOrMismatch(
            ContextDimension.TARGET_METHOD_DESCRIPTOR,
            current.methodDescriptor(),
            historical.methodDescriptor(),
            true,
            "target.methodDescriptor"));
    out.add(
        enumMatch(
            ContextDimension.TARGET_SUBSYSTEM,
            current.subsystem(),
            historical.subsystem(),
            TargetIdentity.Subsystem.UNKNOWN,
            true,
            "target.subsystem"));
    // The stable identity is only compared when class, method and descriptor exist on both sides.
    boolean identityIncomplete =
        missing(current.className())
            || missing(historical.className())
            || missing(current.methodName())
            || missing(historical.methodName())
            || missing(current.methodDescriptor())
            || missing(historical.methodDescriptor());
    // For example, a current side of class "A", method "m" and descriptor "()V" against a
    // historical side with an empty descriptor gives HISTORICAL_VALUE_UNAVAILABLE. If the current
    // side lacks any of the three, CURRENT_VALUE_UNAVAILABLE is reported even when the historical
    // side is also incomplete.
    if (identityIncomplete) {
      // A complete current side means the historical side is the one lacking values.
      out.add(
          unknown(
              ContextDimension.TARGET_IDENTITY,
              true,
              !missing(current.methodDescriptor())
                      && !missing(current.className())
                      && !missing(current.methodName())
                  ? DimensionMatch.ReasonCode.HISTORICAL_VALUE_UNAVAILABLE
                  : DimensionMatch.ReasonCode.CURRENT_VALUE_UNAVAILABLE,
              "target.stableTargetIdentity"));
    } else {
      // The stable identity strings are compared only after class, method and descriptor are
      // confirmed present on both sides, so an UNKNOWN here cannot hide behind an equal but
      // partial identity.
      out.add(
          exactOrMismatch(
              ContextDimension.TARGET_IDENTITY,
              current.stableTargetIdentity(),
              historical.stableTargetIdentity(),
              true,
              "target.stableTargetIdentity"));
    }
    // The source key, module and loader are noncritical, so differences in where the code came
    // from never produce a MISMATCH.
    out.add(
        noncritical(
            ContextDimension.TARGET_SOURCE_STABLE_KEY,
            current.sourceStableKey(),
            historical.sourceStableKey(),
            "target.sourceStableKey"));
    // Module and loader metadata are compared as noncritical dimensions.
    out.add(
        noncritical(
            ContextDimension.TARGET_MODULE,
            current.moduleName(),
            historical.moduleName(),
            "target.moduleName"));
    out.add(
        noncritical(
            ContextDimension.TARGET_LOADER,
            current.loader(),
            historical.loader(),
            "target.loader"));
  }

  /** Reports an exact match or a mismatch; missing values are unknown. */
  private static DimensionMatch exactOrMismatch(
      ContextDimension dimension,
      String current,
      String historical,
      boolean critical,
      String provenance) {
    // The current side is checked first, so when both values are missing the reason is
    // CURRENT_VALUE_UNAVAILABLE. Empty strings count as missing, just like null.
    if (missing(current))
      return unknown(
          dimension, critical, DimensionMatch.ReasonCode.CURRENT_VALUE_UNAVAILABLE, provenance);
    if (missing(historical))
      return unknown(
          dimension, critical, DimensionMatch.ReasonCode.HISTORICAL_VALUE_UNAVAILABLE, provenance);
    // Equality is case-sensitive String.equals, so "Foo" against "foo" is a MISMATCH with
    // VALUE_INCOMPATIBLE.
    return current.equals(historical)
        ? match(
            dimension,
            DimensionMatch.Status.EXACT,
            critical,
            DimensionMatch.ReasonCode.VALUE_EQUAL,
            provenance)
        : match(
            dimension,
            DimensionMatch.Status.MISMATCH,
            critical,
            DimensionMatch.ReasonCode.VALUE_INCOMPATIBLE,
            provenance);
  }

  /** A runtime or mod-version difference is surfaced as nonexact partial evidence. */
  private static DimensionMatch version(
      ContextDimension dimension,
      String current,
      String historical,
      boolean critical,
      String provenance) {
    if (missing(current))
      return unknown(
          dimension, critical, DimensionMatch.ReasonCode.CURRENT_VALUE_UNAVAILABLE, provenance);
    if (missing(historical))
      return unknown(
          dimension, critical, DimensionMatch.ReasonCode.HISTORICAL_VALUE_UNAVAILABLE, provenance);
    // This differs from exactOrMismatch only in the unequal case, which yields PARTIAL with
    // VERSION_DRIFT. Strings are compared whole; no version ordering or parsing is applied.
    return current.equals(historical)
        ? match(
            dimension,
            DimensionMatch.Status.EXACT,
            critical,
            DimensionMatch.ReasonCode.VALUE_EQUAL,
            provenance)
        : match(
            dimension,
            DimensionMatch.Status.PARTIAL,
            critical,
            DimensionMatch.ReasonCode.VERSION_DRIFT,
            provenance);
  }

  /** A difference in a noncritical value is reported as partial, never as a mismatch. */
  private static DimensionMatch noncritical(
      ContextDimension dimension, String current, String historical, String provenance) {
    if (missing(current))
      return unknown(
          dimension, false, DimensionMatch.ReasonCode.CURRENT_VALUE_UNAVAILABLE, provenance);
    if (missing(historical))
      return unknown(
          dimension, false, DimensionMatch.ReasonCode.HISTORICAL_VALUE_UNAVAILABLE, provenance);
    // The criticality flag is fixed to false here, whatever the dimension, so callers cannot make
    // a noncritical difference critical.
    return current.equals(historical)
        ? match(
            dimension,
            DimensionMatch.Status.EXACT,
            false,
            DimensionMatch.ReasonCode.VALUE_EQUAL,
            provenance)
        : match(
            dimension,
            DimensionMatch.Status.PARTIAL,
            false,
            DimensionMatch.ReasonCode.NONCRITICAL_DIFFERENCE,
            provenance);
  }

  /** Compares enum values, treating the given unknown constant as a missing value. */
  private static <E extends Enum<E>> DimensionMatch enumMatch(
      ContextDimension dimension,
      E current,
      E historical,
      E unknown,
      boolean critical,
      String provenance) {
    // The unknown check uses reference identity against the supplied constant, which is exact for
    // enum constants; the current side is checked first, as in the string helpers.
    if (current == unknown)
      return unknown(
          dimension, critical, DimensionMatch.ReasonCode.CURRENT_VALUE_UNAVAILABLE, provenance);
    if (historical == unknown)
      return unknown(
          dimension, critical, DimensionMatch.ReasonCode.HISTORICAL_VALUE_UNAVAILABLE, provenance);
    // Two known but different constants are a MISMATCH, not PARTIAL, because enum values carry no
    // notion of drift.
    return current == historical
        ? match(
            dimension,
            DimensionMatch.Status.EXACT,
            critical,
            DimensionMatch.ReasonCode.VALUE_EQUAL,
            provenance)
        : match(
            dimension,
            DimensionMatch.Status.MISMATCH,
            critical,
            DimensionMatch.ReasonCode.VALUE_INCOMPATIBLE,
            provenance);
  }

  /** Compares the relevant mod versions recorded in the stable attributes. */
  private static DimensionMatch relevantMods(
      SortedMap<String, String> current, SortedMap<String, String> historical) {
    // Both maps are filtered and stripped of their prefix before comparison, so unrelated
    // attributes such as the fingerprint cannot affect this result.
    TreeMap<String, String> currentMods = relevant(current);
    TreeMap<String, String> historicalMods = relevant(historical);
    // An empty filtered map is treated as unavailable, not as "no relevant mods", so a context
    // with no relevantMod keys yields UNKNOWN rather than EXACT.
    if (currentMods.isEmpty())
      return unknown(
          ContextDimension.RELEVANT_MOD_VERSIONS,
          false,
          DimensionMatch.ReasonCode.CURRENT_VALUE_UNAVAILABLE,
          "environment.relevantMods");
    if (historicalMods.isEmpty()) {
      return unknown(
          ContextDimension.RELEVANT_MOD_VERSIONS,
          false,
          DimensionMatch.ReasonCode.HISTORICAL_VALUE_UNAVAILABLE,
          "environment.relevantMods");
    }
    // TreeMap equality requires the same key set with equal values. For example, current {a=1.0}
    // against historical {a=1.0, b=2.0} is PARTIAL with VERSION_DRIFT, the same as a changed
    // version.
    return currentMods.equals(historicalMods)
        ? match(
            ContextDimension.RELEVANT_MOD_VERSIONS,
            DimensionMatch.Status.EXACT,
            false,
            DimensionMatch.ReasonCode.VALUE_EQUAL,
            "environment.relevantMods")
        : match(
            ContextDimension.RELEVANT_MOD_VERSIONS,
            DimensionMatch.Status.PARTIAL,
            false,
            DimensionMatch.ReasonCode.VERSION_DRIFT,
            "environment.relevantMods");
  }

  /** Extracts the deterministically ordered subset of relevant mod version keys. */
  private static TreeMap<String, String> relevant(Map<String, String> attributes) {
    // A TreeMap gives a key-sorted result regardless of the input map's iteration order.
    TreeMap<String, String> result = new TreeMap<>();
    attributes.forEach(
        (key, value) -> {
          // The prefix is removed before storing, so the key "relevantMod.foo" with value "1.0"
          // becomes foo=1.0; keys without the prefix are dropped.
          if (key.startsWith("relevantMod.")) result.put(key.substring("relevantMod.".length()), value);
        });
    return result;
  }

  /** Treats both null and empty strings as unavailable. */
  private static boolean missing(String value) {
    // Whitespace-only strings are not empty, so " " counts as a present value and is compared
    // literally.
    return value == null || value.isEmpty();
  }

  /** Creates an unknown comparison while retaining the dimension and criticality metadata. */
  private static DimensionMatch unknown(
      ContextDimension dimension,
      boolean critical,
      DimensionMatch.ReasonCode reason,
      String provenance) {
    // UNKNOWN results keep the caller's criticality, so a critical dimension with missing data
    // remains flagged as critical for the assessment.
    return match(dimension, DimensionMatch.Status.UNKNOWN, critical, reason, provenance);
  }

  /** Builds a dimension match from its parts. */
  private static DimensionMatch match(
      ContextDimension dimension,
      DimensionMatch.Status status,
      boolean critical,
      DimensionMatch.ReasonCode reason,
      String provenance) {
    // Every helper funnels through this factory, so this is the only place a DimensionMatch is
    // constructed and any validation its constructor performs applies uniformly.
    return new DimensionMatch(dimension, status, critical, reason, provenance);
  }
}
