/*
 * Tracks at most one live surveillance owner per ownership definition, keyed by definition
 * identity, and remembers every owner identity that has been fenced. acquire captures a lease from
 * the issued definition and settles conflicts by lease generation. validateForCallback rechecks a
 * named owner against the durable definition store and the current capability bundle, and fences
 * it on drift. invalidate removes an owner on request. All public methods are synchronized on the
 * instance, so the map and the fenced set change together.
 */
package org.evrivel.experiment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class SurveillanceLiveOwnerRegistry {
  /**
   * Definition identity to its current owner. Each acquire replaces or keeps at most one entry per
   * key.
   */
  private final Map<String, LiveOwner> active = new HashMap<>();

  /**
   * Entries are added and never removed, so a fenced owner identity fails validateForCallback for
   * the life of this registry, even if the same identity is later acquired again.
   */
  private final Set<String> fencedOwnerIdentities = new HashSet<>();

  public synchronized Result acquire(
      SurveillanceOwnershipContracts.OwnershipDefinition definition,
      SurveillanceOwnershipDefinitionStore.Entry issued,
      GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
    // The caller's definition must equal the one stored in the issued entry, and the issued
    // generation must not be negative, before a lease is captured.
    if (definition == null
        || issued == null
        || !definition.equals(issued.definition())
        || issued.lastIssuedLeaseGeneration() < 0L) {
      return out(
          Status.BLOCKED, null, false, false, false, "exact issued definition generation required");
    }

    SurveillanceOwnershipContracts.LiveLease lease;

    // Any RuntimeException from capture becomes BLOCKED, with the exception message as the detail
    // and no change to registry state.
    try {
      lease =
          SurveillanceOwnershipContracts.LiveLease.capture(
              definition, bundle, captured, current, issued.lastIssuedLeaseGeneration());
    } catch (RuntimeException invalid) {
      return out(Status.BLOCKED, null, false, false, false, invalid.getMessage());
    }

    LiveOwner next = owner(definition, lease);
    LiveOwner old = active.get(definition.identity());

    // Generations are compared against the active owner. With old 5 and next 4 the result is
    // STALE_GENERATION. With old and next both 4, an equal record gives ALREADY_ACTIVE and a
    // different one gives BLOCKED. With old 3 and next 4, the old owner is fenced and replaced.
    if (old != null) {
      if (old.leaseGeneration() > next.leaseGeneration()) {
        return out(
            Status.STALE_GENERATION,
            old,
            false,
            false,
            false,
            "issued generation is older than active owner");
      }
      if (old.leaseGeneration() == next.leaseGeneration()) {
        return old.equals(next)
            ? out(Status.ALREADY_ACTIVE, old, false, false, false, "exact owner already active")
            : out(Status.BLOCKED, old, false, false, false, "same generation owner conflict");
      }
      // The old identity is fenced before the new owner is stored, so callbacks still carrying the
      // old identity are rejected after replacement.
      fencedOwnerIdentities.add(old.ownerIdentity());
      active.put(definition.identity(), next);
      return out(
          Status.REPLACED_OLDER_GENERATION,
          next,
          true,
          true,
          false,
          "older owner fenced before replacement");
    }

    active.put(definition.identity(), next);
    return out(Status.ACQUIRED, next, false, false, false, "live owner acquired");
  }

  public synchronized Optional<LiveOwner> current(String definitionIdentity) {
    return Optional.ofNullable(active.get(definitionIdentity));
  }

  public synchronized Result validateForCallback(
      String ownerIdentity,
      GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current,
      SurveillanceOwnershipDefinitionStore store) {
    // A null argument, or an identity already in the fenced set, is rejected before any lookup.
    if (ownerIdentity == null
        || current == null
        || store == null
        || fencedOwnerIdentities.contains(ownerIdentity)) {
      return out(
          Status.STALE_GENERATION, null, false, false, false, "owner is fenced or incomplete");
    }

    // Scans the active owners one by one, because the map is keyed by definition identity, not
    // owner identity.
    LiveOwner owner = active.values().stream()
        .filter(candidate -> candidate.ownerIdentity().equals(ownerIdentity))
        .findFirst()
        .orElse(null);

    if (owner == null) {
      return out(Status.STALE_GENERATION, null, false, false, false, "owner is not active");
    }

    SurveillanceOwnershipDefinitionStore.Inspection inspection = store.inspect();
    SurveillanceOwnershipDefinitionStore.Entry durable =
        inspection.entries().get(owner.definitionIdentity());
    // If the store has no durable entry for the owner's definition, the state is treated as
    // BLOCKED, which leads to fencing below.
    SurveillanceOwnershipContracts.State state =
        durable == null
            ? SurveillanceOwnershipContracts.State.BLOCKED
            : SurveillanceOwnershipContracts.assessLease(
                durable.definition(),
                owner.lease(),
                current,
                durable.lastIssuedLeaseGeneration(),
                false);

    // Any state other than LIVE_LEASE_ACTIVE fences and unregisters the owner, so the next
    // callback for it fails at the fenced-set check.
    if (state != SurveillanceOwnershipContracts.State.LIVE_LEASE_ACTIVE) {
      fenceAndRemove(owner);
      return out(
          Status.STALE_GENERATION,
          owner,
          true,
          true,
          false,
          "generation or live capability drift fenced owner");
    }

    return out(Status.CALLBACK_VALID, owner, false, false, true, "callback authority current");
  }

  /**
   * Returns INVALIDATED even when no owner is present, so repeat calls are harmless. A null reason
   * is reported as "unspecified".
   */
  public synchronized Result invalidate(String definitionIdentity, String reason) {
    LiveOwner owner = active.get(definitionIdentity);

    if (owner == null) {
      return out(Status.INVALIDATED, null, false, false, false, "owner already absent");
    }

    fenceAndRemove(owner);

    return out(
        Status.INVALIDATED,
        owner,
        true,
        true,
        false,
        "owner invalidated: " + (reason == null ? "unspecified" : reason));
  }

  /**
   * The two-argument remove only drops the entry while it still maps to this exact owner, so a
   * newer owner stored under the same key stays.
   */
  private void fenceAndRemove(LiveOwner owner) {
    fencedOwnerIdentities.add(owner.ownerIdentity());
    active.remove(owner.definitionIdentity(), owner);
  }

  private static LiveOwner owner(
      SurveillanceOwnershipContracts.OwnershipDefinition definition,
      SurveillanceOwnershipContracts.LiveLease lease) {
    // The identity depends only on definition identity and lease generation. Two acquires of the
    // same generation therefore get the same owner identity, which is why equal generations fall
    // through to the record equality check.
    String id =
        "sha256:"
            + ContractValues.sha256(
                "surveillance-live-owner-v1|"
                    + definition.identity()
                    + "|"
                    + lease.leaseGeneration());

    return new LiveOwner(
        definition.identity(),
        lease.leaseGeneration(),
        lease,
        id,
        definition.context(),
        definition.runtimeSide(),
        definition.scopeIdentity(),
        lease.serverSessionId(),
        lease.reloadEpoch(),
        lease.runtimeIdentity(),
        lease.observedTarget());
  }

  private static Result out(
      Status status,
      LiveOwner owner,
      boolean fenced,
      boolean removed,
      boolean accepted,
      String detail) {
    // persisted and scheduled are false in every Result this registry returns.
    return new Result(status, owner, fenced, removed, accepted, false, false, detail);
  }

  public enum Status {
    ACQUIRED,
    ALREADY_ACTIVE,
    REPLACED_OLDER_GENERATION,
    CALLBACK_VALID,
    STALE_GENERATION,
    INVALIDATED,
    BLOCKED
  }

  public record LiveOwner(
      String definitionIdentity,
      long leaseGeneration,
      SurveillanceOwnershipContracts.LiveLease lease,
      String ownerIdentity,
      String context,
      String runtimeSide,
      String scopeIdentity,
      long serverSessionId,
      long reloadEpoch,
      String runtimeIdentity,
      String observedTarget) {

    /**
     * Recomputes the owner identity using the same formula as owner, and rejects a null lease, a
     * lease for another definition or generation, or an identity that does not match.
     */
    public LiveOwner {
      String expected =
          "sha256:"
              + ContractValues.sha256(
                  "surveillance-live-owner-v1|" + definitionIdentity + "|" + leaseGeneration);

      if (lease == null
          || !lease.definitionIdentity().equals(definitionIdentity)
          || lease.leaseGeneration() != leaseGeneration
          || !expected.equals(ownerIdentity)) {
        throw new IllegalArgumentException("live surveillance owner mismatch");
      }
    }
  }

  public record Result(
      Status status,
      LiveOwner owner,
      boolean previousFenced,
      boolean unregistered,
      boolean callbackAccepted,
      boolean persisted,
      boolean scheduled,
      String detail) {}
}
