/*
 * Runs the child2 apply preflight by first checking that the child, its parent and the original
 * form an unbroken two-step lineage in the current registry. It then reuses the child1 handoff,
 * keeping only READY_TO_APPLY and blocking on every other outcome.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

/** Child2 preflight route reusing the child1 apply preflight handoff after lineage recapture. */
public final class GeneratedSecondGenerationCorrectiveApplyPreflightBridge {
  /**
   * Any handoff status other than READY_TO_APPLY is reported as BLOCKED.
   */
  public enum Status {READY_TO_APPLY, BLOCKED}

  public record Result(
      Status status, String childCandidateId, String experimentId, boolean authorityDuplicated,
      boolean lifecycleWrite, boolean trustWrite, boolean physicalWrite, boolean applied,
      boolean experimentStarted, String detail,
      GeneratedCorrectiveChildApplyPreflightHandoffBridge.Result preflight) {}

  public Result preflight(
      GeneratedSecondGenerationCorrectiveArmHandoffBridge.Result armed,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      String binding,
      GeneratedCandidateExperimentalExecutionBoundary.ContextFactory contextFactory,
      ExperimentCoordinator coordinator) {
    // The child id comes from the ARM result, but the registration itself is taken from the
    // current capture.
    if (armed == null || armed.arm() == null || current == null || current.registry() == null)
      return blocked("exact child2 ARM required");
    var child = current.registry().registrations().get(armed.childCandidateId());
    var parent = child == null ? null : parent(child, current.registry());
    // The original is the parent's parent, found by the same first-lineage-identity lookup.
    var original = parent == null ? null : parent(parent, current.registry());
    // Each link is tested by membership in the lineage of the registration below it. A missing
    // registration at any level blocks.
    if (child == null || parent == null || original == null
        || !child.strategySpec().lineage().parentSpecIdentities().contains(parent.strategySpec().identity().value())
        || !parent.strategySpec().lineage().parentSpecIdentities().contains(original.strategySpec().identity().value()))
      return blocked("child2 preflight lineage drift");
    var handoff = new GeneratedCorrectiveChildApplyPreflightHandoffBridge().preflight(
        armed.arm(), current, recapture, binding, contextFactory, coordinator);
    // The handoff's own detail becomes the blocked detail, so the cause stays visible.
    if (handoff.status() != GeneratedCorrectiveChildApplyPreflightHandoffBridge.Status.READY_TO_APPLY)
      return blocked(handoff.detail());
    // lifecycleWrite and trustWrite are always false here, and the other flags are copied from the
    // handoff.
    return new Result(Status.READY_TO_APPLY, handoff.childCandidateId(), handoff.experimentId(),
        handoff.authorityDuplicated(), false, false, handoff.physicalWrite(),
        handoff.applied(), handoff.experimentStarted(), handoff.detail(), handoff);
  }

  /**
   * Returns the first registration whose spec identity equals the child's first listed parent
   * identity, or null when none does.
   */
  private static org.evrivel.experiment.GeneratedCandidateRegistration parent(
      org.evrivel.experiment.GeneratedCandidateRegistration child,
      org.evrivel.experiment.GeneratedCandidateRegistry.Snapshot registry) {
    String spec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return registry.registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(spec)).findFirst().orElse(null);
  }
  private static Result blocked(String d) {
    return new Result(Status.BLOCKED,"","",false,false,false,false,false,false,d,null);
  }
}
