/*
 * Performs the physical APPLY for a second-generation corrective candidate by handing a PRE start
 * handoff to GeneratedCorrectiveChildPhysicalApplyBridge. A single fresh capture is taken and
 * verified first. The child must be registered under the current canonical identity, share runtime
 * side and adapter source with its parent, and link to parent and grandparent through its lineage.
 * Both ancestors must also be Quarantined. The verified capture then goes to the delegate along
 * with the coordinator, pilot, readiness check and tick limit. Statuses map one to one, and
 * measurement, evidence, lifecycle and trust flags are false here.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Applies child2 through the child physical APPLY bridge after checking its lineage against a fresh capture. */
public final class GeneratedSecondGenerationCorrectivePhysicalApplyBridge {
  public enum Status {
    APPLIED,
    ALREADY_APPLIED,
    BLOCKED,
    ROLLED_BACK_ON_FAILURE
  }

  /**
   * measurementStarted through trustWrite are always false when built here; baseline and applied
   * come from the delegate. physical and started are null on blocked results.
   */
  public record Result(
      Status status,
      FriendlyByteBufPilotIntervention.PhysicalState baseline,
      boolean applied,
      boolean measurementStarted,
      boolean causalFinalized,
      boolean evidenceWrite,
      boolean lifecycleWrite,
      boolean trustWrite,
      long physicalApplications,
      String detail,
      GeneratedCorrectiveChildPhysicalApplyBridge.Result physical,
      GeneratedSecondGenerationCorrectiveStartHandoffBridge.Result started) {}

  /**
   * Used by every call on this instance; apply is synchronized, so these calls run one at a time.
   */
  private final GeneratedCorrectiveChildPhysicalApplyBridge delegate =
      new GeneratedCorrectiveChildPhysicalApplyBridge();

  public synchronized Result apply(
      GeneratedSecondGenerationCorrectiveStartHandoffBridge.Result started,
      ExperimentCoordinator coordinator,
      FriendlyByteBufPilotIntervention pilot,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      BooleanSupplier readiness,
      Runnable advanceEvidence,
      int maxTicks) {
    // Only a PRE handoff that carries its start result is accepted.
    if (started == null
        || started.status() != GeneratedSecondGenerationCorrectiveStartHandoffBridge.Status.PRE
        || started.start() == null
        || recapture == null) {
      return blocked("exact child2 PRE required", coordinator);
    }
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
    // A RuntimeException from the supplier becomes a null capture, which exact rejects, yielding
    // BLOCKED.
    try {
      fresh = recapture.get();
    } catch (RuntimeException ignored) {
      fresh = null;
    }
    if (!exact(started, fresh)) {
      return blocked("child2 APPLY lineage or authoritative identity drift", coordinator);
    }
    // fresh is assigned in try and catch, so it is not effectively final; the copy lets the
    // delegate receive the capture exact has just verified.
    var authoritative = fresh;
    var r =
        delegate.apply(
            started.start(), coordinator, pilot, () -> authoritative, readiness, advanceEvidence, maxTicks);
    Status s =
        switch (r.status()) {
          case APPLIED -> Status.APPLIED;
          case ALREADY_APPLIED -> Status.ALREADY_APPLIED;
          case BLOCKED -> Status.BLOCKED;
          case ROLLED_BACK_ON_FAILURE -> Status.ROLLED_BACK_ON_FAILURE;
        };
    return new Result(
        s,
        r.baseline(),
        r.applied(),
        false,
        false,
        false,
        false,
        false,
        r.physicalApplications(),
        r.detail(),
        r,
        started);
  }

  private static boolean exact(
      GeneratedSecondGenerationCorrectiveStartHandoffBridge.Result s,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c) {
    // Without a capture or its registry no lineage can be checked.
    if (c == null || c.registry() == null) {
      return false;
    }
    // The parent and grandparent come from each level's first parent identity. The child's context
    // must equal the capture's current canonical identity, with side and adapter source equal to
    // its parent's.
    var child = c.registry().registrations().get(s.childCandidateId());
    var p = child == null ? null : parent(child, c.registry());
    var o = p == null ? null : parent(p, c.registry());
    if (child == null
        || p == null
        || o == null
        || !child.canonicalRuntimeContext().equals(c.current().canonicalIdentity())
        || !child.runtimeSide().equals(p.runtimeSide())
        || !child.adapterSourceIdentity().equals(p.adapterSourceIdentity())) {
      return false;
    }
    var lifecycle = c.coherent().lifecycle().candidates();
    var pl = lifecycle.get(p.candidate().candidateId().value());
    var ol = lifecycle.get(o.candidate().candidateId().value());
    // contains re-confirms each lineage link, and both ancestors must be QUARANTINED in the
    // captured lifecycle.
    return child.strategySpec().lineage().parentSpecIdentities().contains(p.strategySpec().identity().value())
        && p.strategySpec().lineage().parentSpecIdentities().contains(o.strategySpec().identity().value())
        && pl != null
        && ol != null
        && pl.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        && ol.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
  }

  /**
   * Linear scan returning the first registration whose spec identity equals the first parent
   * identity, or null.
   */
  private static GeneratedCandidateRegistration parent(
      GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot registry) {
    String s =
        child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return registry.registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(s))
        .findFirst()
        .orElse(null);
  }

  /**
   * The count comes from the coordinator's runtime snapshot at the time of blocking, or 0 when no
   * coordinator is given.
   */
  private static Result blocked(String d, ExperimentCoordinator c) {
    return new Result(
        Status.BLOCKED, null, false, false, false, false, false, false,
        c == null ? 0 : c.runtimeSnapshot().physicalApplications(), d, null, null);
  }
}
