/*
 * Holds one immutable catalog definition: a candidate id with its canonical form, family,
 * execution capability, rollback requirement, physical parameter vector and compatible target. The
 * constructor checks that every required part is present, that the id is the sha256 of the
 * canonical form, and that availability, physical vector and rollback agree with each other. Only
 * after all checks does it compute definitionHash, which the catalog hashes into its own identity.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.SortedMap;

import org.evrivel.target.TargetIdentity;

/** Immutable catalog definition of a candidate and its execution capability. */
public final class CandidateCatalogEntry {
  private final CandidateId candidateId;
  private final String candidateCanonicalForm;
  private final String candidateFamily;
  private final ExecutionCapability capability;
  /**
   * When true on a LIVE_RUNTIME capability, the constructor demands a rollback capability other
   * than NONE or UNKNOWN.
   */
  private final boolean transactionalRollbackRequired;
  private final SortedMap<String, String> physicalVector;
  private final TargetCompatibility targetCompatibility;
  private final String definitionHash;

  public CandidateCatalogEntry(
      CandidateId candidateId,
      String candidateCanonicalForm,
      String candidateFamily,
      ExecutionCapability capability,
      boolean transactionalRollbackRequired,
      Map<String, String> physicalVector,
      TargetCompatibility targetCompatibility) {
    if (candidateId == null) {
      throw new IllegalArgumentException("candidateId is required");
    }
    this.candidateId = candidateId;
    this.candidateCanonicalForm =
        ContractValues.requireText(candidateCanonicalForm, "candidateCanonicalForm");
    // The id must be exactly "sha256:" followed by the hash of the canonical form, so an id and
    // form taken from different specs are rejected.
    if (!("sha256:" + ContractValues.sha256(candidateCanonicalForm))
        .equals(candidateId.value())) {
      throw new IllegalArgumentException("candidate canonical identity mismatch");
    }
    this.candidateFamily =
        ContractValues.requireText(candidateFamily, "candidateFamily");
    if (capability == null) {
      throw new IllegalArgumentException("capability is required");
    }
    this.capability = capability;
    this.transactionalRollbackRequired = transactionalRollbackRequired;
    // Stored as an immutable sorted map, which also gives the hash a fixed key order.
    this.physicalVector = ContractValues.immutableSorted(physicalVector, "physicalVector");
    if (targetCompatibility == null) {
      throw new IllegalArgumentException("targetCompatibility is required");
    }
    this.targetCompatibility = targetCompatibility;
    // DESCRIBED requires at least one physical entry and NOT_EXECUTABLE forbids any; other
    // availabilities accept either.
    if (capability.availability() == ExecutionCapability.Availability.DESCRIBED
        && this.physicalVector.isEmpty()) {
      throw new IllegalArgumentException("described implementation requires physical vector");
    }
    if (capability.availability() == ExecutionCapability.Availability.NOT_EXECUTABLE
        && !this.physicalVector.isEmpty()) {
      throw new IllegalArgumentException("unavailable implementation cannot expose physical vector");
    }
    // The rollback rule applies only when both the rollback flag is set and the lifecycle is
    // LIVE_RUNTIME.
    if (transactionalRollbackRequired
        && capability.lifecycleType() == ExecutionCapability.LifecycleType.LIVE_RUNTIME
        && (capability.rollback() == ExecutionCapability.RollbackCapability.NONE
            || capability.rollback() == ExecutionCapability.RollbackCapability.UNKNOWN)) {
      throw new IllegalArgumentException("live transactional implementation requires rollback");
    }
    // Computed last, after all fields are set and validated; since every field is final, the hash
    // stays in step with them.
    definitionHash = computeDefinitionHash();
  }

  public CandidateId candidateId() {
    return candidateId;
  }

  public String candidateCanonicalForm() {
    return candidateCanonicalForm;
  }

  public String candidateFamily() {
    return candidateFamily;
  }

  public ExecutionCapability capability() {
    return capability;
  }

  public boolean transactionalRollbackRequired() {
    return transactionalRollbackRequired;
  }

  public SortedMap<String, String> physicalVector() {
    return physicalVector;
  }

  public TargetCompatibility targetCompatibility() {
    return targetCompatibility;
  }

  public String definitionHash() {
    return definitionHash;
  }

  /**
   * Covers every field, so any change to capability, vector or target changes the hash and thus
   * the catalog identity.
   */
  private String computeDefinitionHash() {
    StringBuilder out = new StringBuilder(384);
    ContractValues.appendCanonical(out, "candidateId", candidateId.value());
    ContractValues.appendCanonical(out, "candidateCanonicalForm", candidateCanonicalForm);
    ContractValues.appendCanonical(out, "candidateFamily", candidateFamily);
    ContractValues.appendCanonical(out, "availability", capability.availability().name());
    ContractValues.appendCanonical(out, "lifecycle", capability.lifecycleType().name());
    ContractValues.appendCanonical(out, "rollback", capability.rollback().name());
    ContractValues.appendCanonical(out, "reason", capability.reason().name());
    // Ownership lane and executor are optional; when absent their keys are left out instead of
    // hashed as empty values.
    if (capability.ownershipLane() != null) {
      ContractValues.appendCanonical(out, "owner", capability.ownershipLane().owner());
      ContractValues.appendCanonical(out, "lane", capability.ownershipLane().lane());
      ContractValues.appendCanonical(out, "exclusive",
          Boolean.toString(capability.ownershipLane().exclusive()));
    }
    if (capability.executor() != null) {
      ContractValues.appendCanonical(out, "executorId", capability.executor().executorId());
      ContractValues.appendCanonical(out, "executorVersion",
          capability.executor().implementationVersion());
    }
    ContractValues.appendCanonical(out, "transactionalRollbackRequired",
        Boolean.toString(transactionalRollbackRequired));
    // Physical keys are prefixed "physical." and appended in sorted key order.
    physicalVector.forEach((key, value) ->
        ContractValues.appendCanonical(out, "physical." + key, value));
    ContractValues.appendCanonical(out, "targetKey",
        targetCompatibility.targetKey().value());
    ContractValues.appendCanonical(out, "groupKey",
        targetCompatibility.groupKey().value());
    ContractValues.appendCanonical(out, "subsystem",
        targetCompatibility.subsystem().name());
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  /** Declared compatible target and group; a missing subsystem defaults to UNKNOWN. */
  public record TargetCompatibility(
      ExperimentTargetKey targetKey,
      ExperimentGroupKey groupKey,
      TargetIdentity.Subsystem subsystem) {
    /**
     * A null subsystem becomes UNKNOWN, so the hashed subsystem name is always present.
     */
    public TargetCompatibility {
      if (targetKey == null || groupKey == null) {
        throw new IllegalArgumentException("target/group key is required");
      }
      subsystem = subsystem == null ? TargetIdentity.Subsystem.UNKNOWN : subsystem;
    }
  }
}
