/*
 * Classifies one candidate's facts as live, world reload, process restart, unsupported, unknown or
 * blocked, through ordered checks that return at the first one that fires. Drift and spec checks
 * come first and block. Unmodelled restart, then unknown semantics, are judged next. Only a fully
 * demonstrated live path is live, process restart beats world reload, and anything left over is
 * UNKNOWN. Every Result has its nine flags false and an identity hashed from the facts identity,
 * decision and reason.
 */
package org.evrivel.experiment;

/** Fail-closed applicability policy for a concrete candidate. */
public final class RestartRequiredCandidatePolicy {
  public enum Decision { LIVE_APPLICABLE, WORLD_RELOAD_REQUIRED, PROCESS_RESTART_REQUIRED, UNSUPPORTED_RESTART_REQUIREMENT, UNKNOWN, BLOCKED }
  public enum Reason { PROVEN_LIVE_APPLY_AND_ROLLBACK, WORLD_BOUND_STATE, PROCESS_BOOTSTRAP_STATE,
    UNMODELED_RESTART_BOUNDARY, UNKNOWN_ACTIVATION_OR_ROLLBACK, IDENTITY_OR_SCOPE_DRIFT, BINDING_OR_LIFECYCLE_DRIFT, UNBOUND_OR_UNSAFE_SPEC }
  public record Result(Decision decision, Reason reason, String identity,
      boolean restartRequested, boolean worldReloadRequested, boolean armAttempted, boolean applyAttempted,
      boolean rollbackAttempted, boolean lifecycleWriteAttempted, boolean executionTriggered,
      boolean p2cAttempted, boolean permanentApplied) {}

  public Result evaluate(RestartRequiredCandidateFacts f) {
    if (f == null) return out(null, Decision.BLOCKED, Reason.IDENTITY_OR_SCOPE_DRIFT);
    var spec = f.spec();
    // Identity and scope are tested before binding, so a candidate that drifted in both reports
    // IDENTITY_OR_SCOPE_DRIFT.
    if (!spec.identity().value().equals(f.currentSpecIdentity())
        || !GeneratedCandidateSemanticFingerprint.of(spec).equals(f.currentFingerprint())
        || f.runtimeSide() != f.targetRuntimeSide() || f.contextScope() == null
        || !f.contextScope().equals(f.currentContextScope()))
      return out(f, Decision.BLOCKED, Reason.IDENTITY_OR_SCOPE_DRIFT);
    if (f.bindingTarget() == null || !f.bindingTarget().equals(f.currentBindingTarget())
        || f.lifecycle() != f.currentLifecycle())
      return out(f, Decision.BLOCKED, Reason.BINDING_OR_LIFECYCLE_DRIFT);
    // The null safety check here is what lets the later runtimeCapability calls run.
    // primitiveOperations is never null after the record's constructor.
    if (spec.binding().state() != StrategySpec.BindingState.BOUND || spec.safety() == null
        || spec.rollback() == null || f.primitiveOperations().isEmpty())
      return out(f, Decision.BLOCKED, Reason.UNBOUND_OR_UNSAFE_SPEC);
    // && binds tighter than ||, so the causally modelled flag matters only for WORLD_RELOAD and
    // PROCESS_BOOTSTRAP activation. Because this runs before the UNKNOWN check, UNKNOWN activation
    // with UNSUPPORTED rollback is reported as unsupported.
    if (f.activation() == RestartRequiredCandidateFacts.ActivationSemantics.RESTART_UNMODELED
        || !f.restartBoundaryCausallyModelled() && (f.activation() == RestartRequiredCandidateFacts.ActivationSemantics.WORLD_RELOAD
          || f.activation() == RestartRequiredCandidateFacts.ActivationSemantics.PROCESS_BOOTSTRAP)
        || f.rollback() == RestartRequiredCandidateFacts.RollbackSemantics.UNSUPPORTED)
      return out(f, Decision.UNSUPPORTED_RESTART_REQUIREMENT, Reason.UNMODELED_RESTART_BOUNDARY);
    if (f.activation() == RestartRequiredCandidateFacts.ActivationSemantics.UNKNOWN
        || f.rollback() == RestartRequiredCandidateFacts.RollbackSemantics.UNKNOWN)
      return out(f, Decision.UNKNOWN, Reason.UNKNOWN_ACTIVATION_OR_ROLLBACK);
    // Live needs all five conditions. For example, LIVE activation and rollback with
    // liveApplyDemonstrated false and a non-RESTART_REQUIRED capability match no later check and
    // end as UNKNOWN.
    if (spec.safety().runtimeCapability() == StrategySpec.RuntimeCapability.LIVE_RUNTIME
        && f.activation() == RestartRequiredCandidateFacts.ActivationSemantics.LIVE
        && f.rollback() == RestartRequiredCandidateFacts.RollbackSemantics.LIVE
        && f.liveApplyDemonstrated() && f.liveRollbackDemonstrated())
      return out(f, Decision.LIVE_APPLICABLE, Reason.PROVEN_LIVE_APPLY_AND_ROLLBACK);
    // Because this is checked before world reload, WORLD_RELOAD activation with PROCESS_RESTART
    // rollback yields PROCESS_RESTART_REQUIRED.
    if (f.activation() == RestartRequiredCandidateFacts.ActivationSemantics.PROCESS_BOOTSTRAP
        || f.rollback() == RestartRequiredCandidateFacts.RollbackSemantics.PROCESS_RESTART
        || spec.safety().runtimeCapability() == StrategySpec.RuntimeCapability.RESTART_REQUIRED)
      return out(f, Decision.PROCESS_RESTART_REQUIRED, Reason.PROCESS_BOOTSTRAP_STATE);
    // Reached, for instance, with LIVE activation and WORLD_RELOAD rollback, giving
    // WORLD_RELOAD_REQUIRED even when live apply was demonstrated.
    if (f.activation() == RestartRequiredCandidateFacts.ActivationSemantics.WORLD_RELOAD
        || f.rollback() == RestartRequiredCandidateFacts.RollbackSemantics.WORLD_RELOAD)
      return out(f, Decision.WORLD_RELOAD_REQUIRED, Reason.WORLD_BOUND_STATE);
    return out(f, Decision.UNKNOWN, Reason.UNKNOWN_ACTIVATION_OR_ROLLBACK);
  }
  private static Result out(RestartRequiredCandidateFacts f, Decision d, Reason r){
    return new Result(d, r, "sha256:" + ContractValues.sha256("ao-restart-required-candidate-policy-v1|" + (f==null?"missing":f.identity()) + "|" + d + "|" + r), false,false,false,false,false,false,false,false,false);
  }
}
