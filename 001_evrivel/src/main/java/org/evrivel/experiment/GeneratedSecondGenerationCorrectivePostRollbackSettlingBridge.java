/*
 * Adapts the post-rollback settling step for a second-generation corrective child, called child2
 * here. It admits only a measurement result that is rolling back, has its baseline restored and
 * has exactly one physical application. It then takes one recapture and checks the child, parent
 * and grandparent lineage against it. After that it hands off to the first-generation child
 * settling bridge, whose status it maps one-to-one. The instance owns a single delegate, and
 * `settle` is synchronized, so settling calls on one bridge never overlap.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Exact child2 settlement adapter; it never writes causal evidence, lifecycle or trust. */
public final class GeneratedSecondGenerationCorrectivePostRollbackSettlingBridge {
  public enum Status { RECOVERY_OPEN, ALREADY_OPEN, BLOCKED }

  public record Result(
      Status status,
      boolean baselineRestored,
      boolean recoveryOpened,
      boolean recoverySampled,
      long physicalApplications,
      boolean causalFinalized,
      boolean evidenceWrite,
      boolean lifecycleWrite,
      boolean trustWrite,
      String detail,
      GeneratedCorrectiveChildPostRollbackSettlingBridge.Result settled,
      GeneratedSecondGenerationCorrectiveMeasurementInitialRollbackBridge.Result measured) {}

  private final GeneratedCorrectiveChildPostRollbackSettlingBridge delegate =
      new GeneratedCorrectiveChildPostRollbackSettlingBridge();

  public synchronized Result settle(
      GeneratedSecondGenerationCorrectiveMeasurementInitialRollbackBridge.Result measured,
      ExperimentCoordinator coordinator,
      FriendlyByteBufPilotIntervention pilot,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      BooleanSupplier fresh,
      Runnable advance,
      int maxTicks) {
    // Because && binds tighter than ||, the status test passes only for ROLLING_BACK or
    // ALREADY_ROLLING_BACK. Every other failed precondition, including a null recapture, returns
    // BLOCKED before any recapture is taken.
    if (measured == null
        || measured.status() != GeneratedSecondGenerationCorrectiveMeasurementInitialRollbackBridge.Status.ROLLING_BACK
            && measured.status() != GeneratedSecondGenerationCorrectiveMeasurementInitialRollbackBridge.Status.ALREADY_ROLLING_BACK
        || measured.measured() == null || !measured.baselineRestored()
        || measured.physicalApplications() != 1L || recapture == null) {
      return blocked("exact child2 ROLLING_BACK required", coordinator);
    }
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c;
    // A RuntimeException from the recapture becomes null, and `exact` rejects null, so a failed
    // capture yields BLOCKED instead of propagating.
    try { c = recapture.get(); } catch (RuntimeException e) { c = null; }
    if (!exact(measured, c)) return blocked("child2 settling lineage or rollback identity drift", coordinator);
    // The lambda needs an effectively final copy. Handing the delegate this already-checked
    // capture, instead of the raw supplier, means it settles against the exact state that passed
    // the lineage check rather than a later one.
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture authoritative = c;
    var r = delegate.settle(measured.measured(), coordinator, pilot, () -> authoritative, fresh, advance, maxTicks);
    Status s = switch (r.status()) {
      case RECOVERY_OPEN -> Status.RECOVERY_OPEN;
      case ALREADY_OPEN -> Status.ALREADY_OPEN;
      case BLOCKED -> Status.BLOCKED;
    };
    // Only the settling fields come from the delegate. The causal-finalized, evidence, lifecycle
    // and trust flags are written as false whatever the delegate reports.
    return new Result(s, r.baselineRestored(), r.recoveryOpened(), r.recoverySampled(),
        r.physicalApplications(), false, false, false, false, r.detail(), r, measured);
  }

  /**
   * Looks up the child named by the applied start in the capture's registry and walks two parent
   * steps. It requires the child's canonical runtime context to equal the current identity, its
   * runtime side and adapter source to equal the parent's, and both ancestors to be QUARANTINED in
   * the capture's lifecycle.
   */
  private static boolean exact(GeneratedSecondGenerationCorrectiveMeasurementInitialRollbackBridge.Result m,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c) {
    if (c == null || c.registry() == null || m.applied() == null || m.applied().started() == null) return false;
    GeneratedCandidateRegistration child = c.registry().registrations().get(m.applied().started().childCandidateId());
    GeneratedCandidateRegistration parent = child == null ? null : parent(child, c.registry());
    GeneratedCandidateRegistration original = parent == null ? null : parent(parent, c.registry());
    if (child == null || parent == null || original == null
        || !child.canonicalRuntimeContext().equals(c.current().canonicalIdentity())
        || !child.runtimeSide().equals(parent.runtimeSide())
        || !child.adapterSourceIdentity().equals(parent.adapterSourceIdentity())) return false;
    var s = c.coherent().lifecycle().candidates();
    var p = s.get(parent.candidate().candidateId().value()); var o = s.get(original.candidate().candidateId().value());
    return p != null && o != null
        && p.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        && o.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
  }
  /**
   * Takes the first listed parent spec identity and returns the first registration whose spec
   * identity equals it, or null when none does.
   */
  private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot r) {
    String spec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return r.registrations().values().stream().filter(x -> x.strategySpec().identity().value().equals(spec)).findFirst().orElse(null);
  }
  private static Result blocked(String d, ExperimentCoordinator c) {
    // Physical applications are read from the coordinator's runtime snapshot, or 0 when the
    // coordinator is null, so even a blocked result reports the current count.
    return new Result(Status.BLOCKED, false, false, false, c == null ? 0L : c.runtimeSnapshot().physicalApplications(),
        false, false, false, false, d, null, null);
  }
}
