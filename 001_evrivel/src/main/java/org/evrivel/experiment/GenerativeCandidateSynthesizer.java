/*
 * Decides whether a child strategy from mutation or composition becomes a materialized candidate,
 * and reports in Reason where it stopped. The two adapter overloads turn a null result, or one
 * whose created flag is false, into a null child, which ends as NO_CHILD.
 */
package org.evrivel.experiment;

import java.util.Optional;

import org.evrivel.target.TargetIdentity;

public final class GenerativeCandidateSynthesizer {
  public enum Reason { SYNTHESIZED, NO_CHILD, CHILD_INVALID, NOT_MATERIALIZABLE }
  public record Result(boolean synthesized, Reason reason, StrategySpec strategy,
      GenerativeCandidateMaterializer.Materialized candidate) {}

  public Result synthesize(StrategySpec child, String actionId, TargetIdentity.Subsystem subsystem) {
    if (child == null) return new Result(false, Reason.NO_CHILD, null, null);
    if (!new StrategySpecValidator().validate(child).valid()) return new Result(false, Reason.CHILD_INVALID, child, null);
    // Only bound children face the player-intent policy, and a refusal is reported as
    // CHILD_INVALID, the same reason as a validation failure.
    if (child.binding().state() == StrategySpec.BindingState.BOUND && !new PlayerIntentProtectionPolicy().evaluate(child).allowed()) return new Result(false, Reason.CHILD_INVALID, child, null);
    Optional<GenerativeCandidateMaterializer.Materialized> value = new GenerativeCandidateMaterializer().materialize(child, actionId, subsystem);
    // A valid but unbound child gets past the checks above, but materialize refuses anything not
    // BOUND, so it ends as NOT_MATERIALIZABLE.
    return value.map(v -> new Result(true, Reason.SYNTHESIZED, child, v)).orElseGet(() -> new Result(false, Reason.NOT_MATERIALIZABLE, child, null));
  }
  public Result synthesize(StrategyMutationEngine.Result mutation, String actionId, TargetIdentity.Subsystem subsystem) {
    return synthesize(mutation == null || !mutation.created() ? null : mutation.child(), actionId, subsystem);
  }
  public Result synthesize(StrategyCompositionEngine.Result composition, String actionId, TargetIdentity.Subsystem subsystem) {
    return synthesize(composition == null || !composition.created() ? null : composition.child(), actionId, subsystem);
  }
}
