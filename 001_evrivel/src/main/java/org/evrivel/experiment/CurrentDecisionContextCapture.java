/*
 * Builds a CurrentDecisionContext from caller-supplied environment and target snapshots, so no
 * platform calls happen here. The two nested records validate and normalise raw values when they
 * are constructed. capture then turns them into an EnvironmentDescriptor and an optional
 * TargetDescriptor and records a sorted provenance map that says how complete each part was. When
 * the environment is missing, the target is dropped and an unavailable context is returned
 * instead.
 */
package org.evrivel.experiment;

import static org.evrivel.experiment.ContractValues.immutableSorted;
import static org.evrivel.experiment.ContractValues.requireText;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.evrivel.target.AttributionGroup;
import org.evrivel.target.TargetIdentity;

/** Captures source facts without coupling decision runtime to Forge or JVM APIs. */
public final class CurrentDecisionContextCapture {
  private CurrentDecisionContextCapture() {}

  public record EnvironmentSource(
      String minecraftVersion,
      String forgeVersion,
      String javaRuntime,
      String worldIdentity,
      String worldGeneration,
      String dimension,
      String side,
      String threadRole,
      int playerCountBucket,
      int entityWorkloadBucket,
      long reloadEpoch,
      ModEnvironmentFingerprint mods,
      SortedMap<String, String> stableAttributes) {
    /**
     * Required text fields go through requireText, while a null worldGeneration becomes "" and is
     * accepted. A null mods fingerprint is rejected here because captureEnvironment reads it
     * without a check.
     */
    public EnvironmentSource {
      minecraftVersion = requireText(minecraftVersion, "minecraftVersion");
      forgeVersion = requireText(forgeVersion, "forgeVersion");
      javaRuntime = requireText(javaRuntime, "javaRuntime");
      worldIdentity = requireText(worldIdentity, "worldIdentity");
      worldGeneration = worldGeneration == null ? "" : worldGeneration;
      dimension = requireText(dimension, "dimension");
      side = requireText(side, "side");
      threadRole = requireText(threadRole, "threadRole");
      if (playerCountBucket < 0 || entityWorkloadBucket < 0 || reloadEpoch < 0) {
        throw new IllegalArgumentException("environment buckets/epoch must be non-negative");
      }
      if (mods == null) {
        throw new IllegalArgumentException("mods are required");
      }
      stableAttributes = immutableSorted(stableAttributes, "stableAttributes");
    }
  }

  /**
   * ownerId and semanticFamily are optional and default to "" and Family.NONE. identity is not
   * checked here, and a null identity makes captureTarget return no descriptor.
   */
  public record TargetSource(
      ExperimentTargetKey targetKey,
      ExperimentGroupKey groupKey,
      String threadRole,
      String ownerId,
      AttributionGroup.Family semanticFamily,
      TargetIdentity identity) {
    public TargetSource {
      if (targetKey == null || groupKey == null) {
        throw new IllegalArgumentException("target/group key is required");
      }
      threadRole = requireText(threadRole, "threadRole");
      ownerId = ownerId == null ? "" : ownerId;
      semanticFamily = semanticFamily == null ? AttributionGroup.Family.NONE : semanticFamily;
    }
  }

  /**
   * Validation order matters: a negative timestamp throws even when both sources are null.
   */
  public static CurrentDecisionContext capture(
      EnvironmentSource environment, TargetSource target, long capturedAtEpochMs) {
    if (capturedAtEpochMs < 0) {
      throw new IllegalArgumentException("capturedAtEpochMs must be non-negative");
    }
    // Without an environment, the target is never captured, even if one is supplied. The
    // provenance only says whether a target was offered.
    if (environment == null) {
      var provenance = Map.of(
          "environment", "unavailable",
          "target", target == null ? "unavailable" : "not-retained-without-environment");
      return CurrentDecisionContext.unavailable(capturedAtEpochMs, provenance);
    }

    EnvironmentDescriptor environmentDescriptor = captureEnvironment(environment);
    TargetDescriptor targetDescriptor = captureTarget(target);
    var provenance = new TreeMap<String, String>();
    provenance.put("environment", "explicit-snapshot");
    provenance.put("modSet", environment.mods().fingerprintHash());
    // The three outcomes for "target" are: no usable target source gives "unavailable", a
    // descriptor with an empty stable identity gives "incomplete", and otherwise "described".
    provenance.put(
        "target",
        targetDescriptor == null
            ? "unavailable"
            : targetDescriptor.stableTargetIdentity().isEmpty() ? "incomplete" : "described");
    return CurrentDecisionContext.capture(
        environmentDescriptor, targetDescriptor, capturedAtEpochMs, provenance);
  }

  private static EnvironmentDescriptor captureEnvironment(EnvironmentSource source) {
    // The caller's attributes are copied into a new TreeMap, and derived keys are then written
    // over them. A caller entry named forgeVersion, modCount, modSetFingerprint or
    // relevantMod.<id> is therefore replaced by the value derived from the mods fingerprint.
    var attributes = new TreeMap<>(source.stableAttributes());
    attributes.put("forgeVersion", source.forgeVersion());
    attributes.put("modCount", Integer.toString(source.mods().modCount()));
    attributes.put("modSetFingerprint", source.mods().fingerprintHash());
    source
        .mods()
        .relevantVersions()
        .forEach((modId, version) -> attributes.put("relevantMod." + modId, version));
    EnvironmentFingerprint fingerprint =
        new EnvironmentFingerprint(
            source.minecraftVersion(),
            source.javaRuntime() + "|forge:" + source.forgeVersion(),
            source.worldIdentity(),
            source.worldGeneration(),
            source.dimension(),
            source.side(),
            source.threadRole(),
            source.playerCountBucket(),
            source.entityWorkloadBucket(),
            source.reloadEpoch(),
            attributes);
    return EnvironmentDescriptor.capture(fingerprint);
  }

  private static TargetDescriptor captureTarget(TargetSource source) {
    // A missing source or a missing identity produces null rather than a partial descriptor, and
    // capture reports that as "unavailable".
    if (source == null || source.identity() == null) {
      return null;
    }
    ExperimentTargetReference reference =
        ExperimentTargetReference.capture(
            source.targetKey(),
            source.groupKey(),
            source.threadRole(),
            source.ownerId(),
            source.semanticFamily(),
            source.identity());
    return TargetDescriptor.capture(reference);
  }
}
