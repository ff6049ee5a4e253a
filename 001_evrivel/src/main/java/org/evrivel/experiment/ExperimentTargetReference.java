/*
 * Carries experiment target and group keys together with a flattened copy of a target identity's
 * fields, so attribution can be recomputed without holding the identity object. The compact
 * constructor rejects missing keys and requires a thread role. It replaces every other null with
 * an empty string or a fallback enum, so accessors never return null. The short constructor and
 * capture both pass through it.
 */
package org.evrivel.experiment;

import org.evrivel.target.AttributionGroup;
import org.evrivel.target.TargetIdentity;

/** Canonical target identity accompanied by recomputable graph/subsystem attribution. */
public record ExperimentTargetReference(
    ExperimentTargetKey targetKey,
    ExperimentGroupKey groupKey,
    String threadRole,
    TargetIdentity.Origin origin,
    String ownerId,
    String modId,
    String modVersion,
    String className,
    String methodName,
    String methodDescriptor,
    TargetIdentity.Subsystem subsystem,
    AttributionGroup.Family semanticFamily,
    String moduleName,
    String loader,
    String minecraftVersion,
    TargetIdentity.OwnershipProvenance ownershipProvenance,
    double ownershipConfidence01,
    String sourceStableKey) {

  /**
   * Shorter form for callers without identity details: version, class, method, descriptor, module,
   * loader and source key become empty, provenance becomes UNRESOLVED and confidence 0.0.
   */
  public ExperimentTargetReference(
      ExperimentTargetKey targetKey,
      ExperimentGroupKey groupKey,
      String threadRole,
      TargetIdentity.Origin origin,
      String ownerId,
      String modId,
      TargetIdentity.Subsystem subsystem,
      AttributionGroup.Family semanticFamily) {
    this(targetKey, groupKey, threadRole, origin, ownerId, modId, "", "", "", "", subsystem, semanticFamily,
        "", "", "", TargetIdentity.OwnershipProvenance.UNRESOLVED, 0.0, "");
  }

  public ExperimentTargetReference {
    // Only the two keys and the thread role are hard requirements; every other field falls back to
    // a default below.
    if (targetKey == null) throw new IllegalArgumentException("targetKey is required");
    if (groupKey == null) throw new IllegalArgumentException("groupKey is required");
    threadRole = ContractValues.requireText(threadRole, "threadRole");
    origin = origin == null ? TargetIdentity.Origin.UNKNOWN : origin;
    ownerId = ownerId == null ? "" : ownerId;
    modId = modId == null ? "" : modId;
    modVersion = modVersion == null ? "" : modVersion;
    className = className == null ? "" : className;
    methodName = methodName == null ? "" : methodName;
    methodDescriptor = methodDescriptor == null ? "" : methodDescriptor;
    subsystem = subsystem == null ? TargetIdentity.Subsystem.UNKNOWN : subsystem;
    semanticFamily = semanticFamily == null ? AttributionGroup.Family.NONE : semanticFamily;
    moduleName = moduleName == null ? "" : moduleName;
    loader = loader == null ? "" : loader;
    minecraftVersion = minecraftVersion == null ? "" : minecraftVersion;
    ownershipProvenance = ownershipProvenance == null ? TargetIdentity.OwnershipProvenance.UNRESOLVED : ownershipProvenance;
    // Confidence goes through ContractValues.unit, unlike the other fields, which are only
    // null-defaulted.
    ownershipConfidence01 = ContractValues.unit(ownershipConfidence01, "ownershipConfidence01");
    sourceStableKey = sourceStableKey == null ? "" : sourceStableKey;
  }

  /**
   * Copies each identity field into the record, while the keys, thread role, owner and semantic
   * family come from the caller; the record's source stable key is the identity's stableKey.
   */
  public static ExperimentTargetReference capture(
      ExperimentTargetKey targetKey,
      ExperimentGroupKey groupKey,
      String threadRole,
      String ownerId,
      AttributionGroup.Family semanticFamily,
      TargetIdentity identity) {
    // A null identity fails here, before the first accessor call would throw a
    // NullPointerException.
    if (identity == null) throw new IllegalArgumentException("identity is required");
    return new ExperimentTargetReference(targetKey, groupKey, threadRole, identity.origin(), ownerId,
        identity.modId(), identity.modVersion(), identity.className(), identity.methodName(),
        identity.methodDescriptor(), identity.subsystem(), semanticFamily, identity.moduleName(),
        identity.loader(), identity.minecraftVersion(), identity.provenance(),
        identity.ownershipConfidence01(), identity.stableKey());
  }
}
