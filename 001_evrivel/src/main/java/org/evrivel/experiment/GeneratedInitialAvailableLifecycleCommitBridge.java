/*
 * Turns an initial AVAILABLE capability result into a lifecycle commit through the initial
 * lifecycle materializer. On a fresh commit it tells the coordinator to invalidate its decision
 * inputs. Inputs are screened in order: a null or NOT_ELIGIBLE decision gives INSUFFICIENT before
 * any BLOCKED check runs.
 */
package org.evrivel.experiment;

/** Commits only a non-NOT_ELIGIBLE initial AVAILABLE fact and invalidates coherence on commit. */
public final class GeneratedInitialAvailableLifecycleCommitBridge {
  public enum Status {
    AVAILABLE_COMMITTED,
    ALREADY_COMMITTED,
    INSUFFICIENT,
    BLOCKED
  }

  /**
   * coherentInvalidated is true only on a fresh AVAILABLE_COMMITTED. The six flags after it are
   * always false.
   */
  public record Result(
      Status status,
      GeneratedRegistrationInitialLifecycleMaterializationBridge.Result materialized,
      boolean coherentInvalidated,
      boolean reevaluation,
      boolean dispositionWrite,
      boolean trustWrite,
      boolean promotion,
      boolean surveillance,
      boolean execution,
      String detail) {}

  /**
   * One materializer per bridge instance, reused for every commit call.
   */
  private final GeneratedRegistrationInitialLifecycleMaterializationBridge materializer =
      new GeneratedRegistrationInitialLifecycleMaterializationBridge();

  public Result commit(
      GeneratedCandidateModernDecisionInputBridge.Result decision,
      ExperimentCoordinator.InitialAvailableCapabilityResult capability,
      ExperimentCoordinator coordinator) {
    // A null decision is reported as INSUFFICIENT, not BLOCKED.
    if (decision == null
        || decision.status() == GeneratedCandidateModernDecisionInputBridge.Status.NOT_ELIGIBLE)
      return out(Status.INSUFFICIENT, null, false, "NOT_ELIGIBLE candidate cannot be forced to lifecycle");
    // Requires a non-blocked decision, a capability result with
    // INITIAL_AVAILABLE_CAPABILITIES_AVAILABLE status and non-null capabilities, and a
    // coordinator.
    if (decision.status() == GeneratedCandidateModernDecisionInputBridge.Status.BLOCKED
        || capability == null
        || capability.status()
            != ExperimentCoordinator.InitialAvailableCapabilityStatus.INITIAL_AVAILABLE_CAPABILITIES_AVAILABLE
        || capability.capabilities() == null
        || coordinator == null)
      return out(Status.BLOCKED, null, false, "exact initial AVAILABLE capabilities required");
    ExperimentCoordinator.InitialAvailableCapabilities exact = capability.capabilities();
    GeneratedRegistrationInitialLifecycleMaterializationBridge.Result lifecycle =
        materializer.materialize(
            exact.registration(),
            exact.registry(),
            exact.knowledge(),
            exact.dispositionEventPath(),
            exact.lifecycleStore(),
            exact.recapture(),
            exact.epochMs());
    // A blocked materialization passes through with its detail, and nothing is invalidated.
    if (lifecycle.status()
        == GeneratedRegistrationInitialLifecycleMaterializationBridge.Status.BLOCKED)
      return out(Status.BLOCKED, lifecycle, false, lifecycle.detail());
    // Any non-blocked materializer status other than AVAILABLE_COMMITTED is reported as
    // ALREADY_COMMITTED.
    boolean committed =
        lifecycle.status()
            == GeneratedRegistrationInitialLifecycleMaterializationBridge.Status
                .AVAILABLE_COMMITTED;
    // Invalidation runs only after a fresh commit, so a repeat of an existing commit leaves the
    // coordinator's decision inputs untouched.
    if (committed) coordinator.invalidateDecisionInputsAfterInitialAvailable();
    return out(
        committed ? Status.AVAILABLE_COMMITTED : Status.ALREADY_COMMITTED,
        lifecycle,
        committed,
        lifecycle.detail());
  }

  /**
   * The invalidated flag becomes coherentInvalidated, and the six remaining flags are fixed to
   * false.
   */
  private static Result out(
      Status status,
      GeneratedRegistrationInitialLifecycleMaterializationBridge.Result lifecycle,
      boolean invalidated,
      String detail) {
    return new Result(
        status, lifecycle, invalidated, false, false, false, false, false, false, detail);
  }
}
