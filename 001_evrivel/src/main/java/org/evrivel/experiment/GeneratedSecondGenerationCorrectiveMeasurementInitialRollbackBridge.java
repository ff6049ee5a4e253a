/*
 * Measures a second-generation corrective candidate after its physical APPLY, then hands the
 * INITIAL window and rollback to GeneratedCorrectiveChildMeasurementInitialRollbackBridge. Input
 * must be an APPLIED result that recorded exactly one physical application. A single fresh capture
 * is then taken and checked for the child's registration, runtime identity and two-level lineage,
 * with both ancestors Quarantined. That capture is passed to the delegate together with the
 * coordinator, pilot and tick and sample limits. The delegate's status maps one to one, and the
 * evidence, lifecycle, trust and causal flags are reported false here.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Measures child2 through the child Measurement/INITIAL/Rollback bridge after checking its lineage. */
public final class GeneratedSecondGenerationCorrectiveMeasurementInitialRollbackBridge {
  public enum Status {
    ROLLING_BACK,
    ALREADY_ROLLING_BACK,
    BLOCKED,
    INSUFFICIENT
  }

  /**
   * causalFinalized, evidenceWrite, lifecycleWrite and trustWrite are always false when built
   * here. measured and applied are null on results from blocked.
   */
  public record Result(
      Status status,
      ExperimentCoordinator.WindowEvidence measurement,
      boolean baselineRestored,
      long physicalApplications,
      boolean causalFinalized,
      boolean evidenceWrite,
      boolean lifecycleWrite,
      boolean trustWrite,
      String detail,
      GeneratedCorrectiveChildMeasurementInitialRollbackBridge.Result measured,
      GeneratedSecondGenerationCorrectivePhysicalApplyBridge.Result applied) {}

  /**
   * Shared by every call on this instance; the synchronized measure keeps those calls sequential.
   */
  private final GeneratedCorrectiveChildMeasurementInitialRollbackBridge delegate =
      new GeneratedCorrectiveChildMeasurementInitialRollbackBridge();

  public synchronized Result measure(
      GeneratedSecondGenerationCorrectivePhysicalApplyBridge.Result applied,
      ExperimentCoordinator coordinator,
      FriendlyByteBufPilotIntervention pilot,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      BooleanSupplier fresh,
      Runnable advance,
      int maxTicks,
      int minimumSamples,
      int minimumTickPairs,
      long minimumExposure) {
    // physicalApplications must be exactly 1. A result reporting 0 or 2 applications is blocked
    // even when its status is APPLIED.
    if (applied == null
        || applied.status()
            != GeneratedSecondGenerationCorrectivePhysicalApplyBridge.Status.APPLIED
        || applied.physical() == null
        || !applied.applied()
        || applied.physicalApplications() != 1L
        || recapture == null) {
      return blocked("exact child2 APPLIED required", coordinator);
    }
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture;
    // A failing supplier is treated like an absent capture, which exact rejects, so the caller
    // gets BLOCKED rather than an exception.
    try {
      capture = recapture.get();
    } catch (RuntimeException ignored) {
      capture = null;
    }
    if (!exact(applied, capture)) {
      return blocked("child2 measurement lineage or APPLY identity drift", coordinator);
    }
    // The effectively final copy lets the lambda hand the delegate the already checked capture, so
    // its identity checks see the same facts.
    var authoritative = capture;
    var r =
        delegate.measure(
            applied.physical(),
            coordinator,
            pilot,
            () -> authoritative,
            fresh,
            advance,
            maxTicks,
            minimumSamples,
            minimumTickPairs,
            minimumExposure);
    Status s =
        switch (r.status()) {
          case ROLLING_BACK -> Status.ROLLING_BACK;
          case ALREADY_ROLLING_BACK -> Status.ALREADY_ROLLING_BACK;
          case BLOCKED -> Status.BLOCKED;
          case INSUFFICIENT -> Status.INSUFFICIENT;
        };
    return new Result(
        s,
        r.measurement(),
        r.baselineRestored(),
        r.physicalApplications(),
        false,
        false,
        false,
        false,
        r.detail(),
        r,
        applied);
  }

  private static boolean exact(
      GeneratedSecondGenerationCorrectivePhysicalApplyBridge.Result a,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c) {
    // The child candidate id is read from started, so a result without it cannot be traced.
    if (c == null || c.registry() == null || a.started() == null) {
      return false;
    }
    var child = c.registry().registrations().get(a.started().childCandidateId());
    var p = child == null ? null : parent(child, c.registry());
    var o = p == null ? null : parent(p, c.registry());
    // Parent and grandparent are found through the first parent identity. The child must match the
    // current canonical identity and share runtime side and adapter source with its parent.
    if (child == null
        || p == null
        || o == null
        || !child.canonicalRuntimeContext().equals(c.current().canonicalIdentity())
        || !child.runtimeSide().equals(p.runtimeSide())
        || !child.adapterSourceIdentity().equals(p.adapterSourceIdentity())) {
      return false;
    }
    var s = c.coherent().lifecycle().candidates();
    var ps = s.get(p.candidate().candidateId().value());
    var os = s.get(o.candidate().candidateId().value());
    // Each link is also confirmed by contains on the lineage list, and both ancestors must be
    // QUARANTINED in the captured lifecycle.
    return child.strategySpec().lineage().parentSpecIdentities().contains(p.strategySpec().identity().value())
        && p.strategySpec().lineage().parentSpecIdentities().contains(o.strategySpec().identity().value())
        && ps != null
        && os != null
        && ps.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        && os.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
  }

  /**
   * Takes the first parent identity only and returns the first registration whose spec identity
   * equals it, or null.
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
   * Even when blocked, the result reports the coordinator's current physical application count, or
   * 0 when no coordinator is given.
   */
  private static Result blocked(String d, ExperimentCoordinator c) {
    return new Result(
        Status.BLOCKED, null, false, c == null ? 0 : c.runtimeSnapshot().physicalApplications(),
        false, false, false, false, d, null, null);
  }
}
