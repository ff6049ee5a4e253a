/*
 * Re-checks an armed corrective child against a fresh registry and lifecycle capture, then hands
 * it to GeneratedArmedApplyPreflightBridge with preflight inputs wired so that each recapture is
 * re-checked by the same rule. A failed check, or any status from that bridge other than
 * READY_TO_APPLY, yields BLOCKED with empty ids and false flags. On success the ids and flags are
 * copied from the armed preflight result, which is kept alongside the armed input and the built
 * inputs. The class holds no state.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

/** Delegates an exact armed corrective child to the generated armed apply preflight;
 * anything that is not an exact live corrective ARM is blocked. */
public final class GeneratedCorrectiveChildApplyPreflightHandoffBridge {
  public enum Status { READY_TO_APPLY, BLOCKED }

  /**
   * The ready, armed and preflightInputs components are null on BLOCKED and set on READY_TO_APPLY.
   */
  public record Result(Status status, String childCandidateId, String experimentId,
      boolean authorityDuplicated, boolean physicalWrite, boolean applied,
      boolean experimentStarted, String detail,
      GeneratedArmedApplyPreflightBridge.Result ready,
      GeneratedCorrectiveChildArmHandoffBridge.Result armed,
      GeneratedCandidateExperimentalExecutionBoundary.PreflightInputs preflightInputs) {}

  public Result preflight(GeneratedCorrectiveChildArmHandoffBridge.Result armed,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      String runtimeBinding,
      GeneratedCandidateExperimentalExecutionBoundary.ContextFactory contextFactory,
      ExperimentCoordinator coordinator) {
    // A blank or null runtime binding, a missing factory or coordinator, or an armed result that
    // no longer matches the current capture all block before any preflight work.
    if (!exact(armed, current) || recapture == null || runtimeBinding == null
        || runtimeBinding.isBlank() || contextFactory == null || coordinator == null)
      return blocked("exact live corrective ARM required");
    var inputs =
        new GeneratedCandidateExperimentalExecutionBoundary.PreflightInputs(current,
            () -> {
              // Any capture the supplier returns, or a RuntimeException it throws, comes back as
              // null unless the capture passes the same exact check as the current one.
              final GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
              try {
                fresh = recapture.get();
              } catch (RuntimeException ignored) {
                return null;
              }
              return exact(armed, fresh) ? fresh : null;
            }, () -> runtimeBinding,
            (ignoredOpportunity, ignoredSeed, ignoredRuntime, ignoredContext) ->
                armed.seed(), contextFactory);
    var armedPreflight =
        new GeneratedArmedApplyPreflightBridge().preflight(armed.armBridge(),
            armed.armResult(), coordinator, inputs);
    // The downstream detail is forwarded so the caller sees why the armed preflight refused.
    if (armedPreflight.status() != GeneratedArmedApplyPreflightBridge.Status.READY_TO_APPLY)
      return blocked(armedPreflight.detail());
    return new Result(Status.READY_TO_APPLY, armedPreflight.candidateId(),
        armedPreflight.experimentId(), armedPreflight.authorityDuplicated(),
        armedPreflight.physicalWrite(), armedPreflight.applied(),
        armedPreflight.experimentStarted(), armedPreflight.detail(), armedPreflight, armed, inputs);
  }

  /**
   * Requires an armed result that has not applied or started and carries its bridge, arm result,
   * seed and reservation handoff; the child in the capture must be v2, equal the handed-off
   * registration, and belong to the same reservation lease.
   */
  private static boolean exact(final GeneratedCorrectiveChildArmHandoffBridge.Result armed,
      final GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
    if (armed == null || capture == null || !armed.armed() || armed.applied()
        || armed.experimentStarted() || armed.armBridge() == null || armed.armResult() == null
        || armed.seed() == null || armed.reservation() == null
        || armed.reservation().handoff() == null) return false;
    final var child = capture.registry().registrations().get(armed.childCandidateId());
    final var expected = armed.reservation().handoff().registration();
    if (child == null || child.schemaVersion() != 2 || !child.equals(expected)
        || !armed.reservationIdentity().equals(armed.reservation().handoff().reservation().leaseIdentity()))
      return false;
    // The parent is the registration whose strategy spec is the child's first lineage parent.
    final var parentSpec = child.strategySpec().lineage().parentSpecIdentities().stream()
        .findFirst().orElse("");
    // If several registrations share the parent spec identity, the first in the map's iteration
    // order is used.
    final var parent = capture.registry().registrations().values().stream()
        .filter(entry -> entry.strategySpec().identity().value().equals(parentSpec))
        .findFirst().orElse(null);
    final var lifecycle = parent == null ? null
        : capture.coherent().lifecycle().candidates().get(parent.candidate().candidateId().value());
    // The parent must be QUARANTINED in the captured lifecycle, and the child must share the
    // parent's context, side and adapter source and match the capture's current canonical context.
    return parent != null && lifecycle != null
        && lifecycle.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        && child.canonicalRuntimeContext().equals(parent.canonicalRuntimeContext())
        && child.runtimeSide().equals(parent.runtimeSide())
        && child.adapterSourceIdentity().equals(parent.adapterSourceIdentity())
        && child.canonicalRuntimeContext().equals(capture.current().canonicalIdentity());
  }

  /**
   * Ids are empty strings, and every flag is false.
   */
  private static Result blocked(final String detail) {
    return new Result(Status.BLOCKED, "", "", false, false, false, false, detail,
        null, null, null);
  }
}
