/*
 * Turns a loosely checked RuntimeSnapshot and an optional current TargetIdentity into a
 * CurrentDecisionContext for the FBB target. It does this by handing environment and target
 * sources to CurrentDecisionContextCapture. Unlike FbbCanonicalRuntimeContext, the thread role and
 * side come from the snapshot instead of fixed values.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.evrivel.target.AttributionGroup;
import org.evrivel.target.TargetIdentity;

/** Fail-closed context provider for the FBB target. */
public final class FbbDecisionContextProvider {
  private FbbDecisionContextProvider() {}

  /**
   * Only the mod map, relevant mod ids and stable attributes are normalised here; the text fields
   * and counters are passed on as given.
   */
  public record RuntimeSnapshot(String minecraftVersion, String forgeVersion, String javaRuntime, String worldIdentity,
      String worldGeneration, String dimension, String side, String threadRole, int playerCountBucket,
      int entityWorkloadBucket, long reloadEpoch, Map<String, String> mods, Collection<String> relevantModIds,
      SortedMap<String, String> stableAttributes, long capturedAtEpochMs) {
    public RuntimeSnapshot { mods = Map.copyOf(mods == null ? Map.of() : mods);
      relevantModIds = ListCopy.copy(relevantModIds); stableAttributes = ContractValues.immutableSorted(stableAttributes, "stableAttributes"); }
  }

  /**
   * Fails on a null snapshot; the mod set is fingerprinted first, so the environment source
   * carries the summary rather than the raw map.
   */
  public static CurrentDecisionContext capture(RuntimeSnapshot snapshot, TargetIdentity currentTarget) {
    if (snapshot == null) throw new IllegalArgumentException("runtime snapshot is required");
    ModEnvironmentFingerprint mods = ModEnvironmentFingerprint.capture(snapshot.mods(), snapshot.relevantModIds());
    CurrentDecisionContextCapture.EnvironmentSource environment =
        new CurrentDecisionContextCapture.EnvironmentSource(snapshot.minecraftVersion(), snapshot.forgeVersion(),
            snapshot.javaRuntime(), snapshot.worldIdentity(), snapshot.worldGeneration(), snapshot.dimension(),
            snapshot.side(), snapshot.threadRole(), snapshot.playerCountBucket(), snapshot.entityWorkloadBucket(),
            snapshot.reloadEpoch(), mods, snapshot.stableAttributes());
    // A null current target yields a null target source; the keys and owner id match
    // FbbCanonicalRuntimeContext.targetReference.
    CurrentDecisionContextCapture.TargetSource target = currentTarget == null ? null : new CurrentDecisionContextCapture.TargetSource(
        new ExperimentTargetKey("ao:fbb-varint-hook"), new ExperimentGroupKey("ao:fbb-network"), snapshot.threadRole(),
        "evrivel", AttributionGroup.Family.NONE, currentTarget);
    return CurrentDecisionContextCapture.capture(environment, target, snapshot.capturedAtEpochMs());
  }
  /**
   * A null collection becomes an empty list; List.copyOf rejects null elements.
   */
  private static final class ListCopy { private static <T> List<T> copy(Collection<T> values) {
    return values == null ? List.of() : List.copyOf(values); } }
}
