/*
 * Decides whether a runtime regression signal may open a scoped corrective review, accepting
 * supplied values only when a freshly rederived signal matches them exactly. evaluate checks that
 * the bridge result is complete and belongs to the expected key's partition, rederives the signal
 * from the projection, and checks the bridge status against it before handing scalar facts to
 * evaluateFacts. evaluateFacts rederives the signal again from those facts and maps it to a
 * Decision. Only an attributable regression with a known runtime side yields a ReviewScope. Each
 * call builds its own signal deriver, so no state is shared between calls.
 */
package org.evrivel.experiment;

/** Pure preflight only: readiness is an existing-authority handshake, not a promotion, lifecycle, trust, quarantine, rollback, or synthesis grant. */
public final class BoundedRuntimeGovernancePreflight {
 public enum Decision { NO_ACTION, CONTINUE_OBSERVATION, READY_FOR_BOUNDED_CORRECTIVE_REVIEW, INSUFFICIENT_EVIDENCE, BLOCKED }
 public record ReviewScope(String identity, CandidateId candidateId, String strategyIdentity, String context, CorrectiveChildPromotionReviewFacts.RuntimeSideDomain runtimeSide, RealTimeOptimizationBenchmarkObservationContract.Activity activity, String metricDomain, String regressionSignalIdentity, String surveillancePolicyVersion, String correctiveAuthority) {}
 /**
  * On every path the proof and write flags are false, so a Result only reports a decision and
  * never records a write.
  */
 public record Result(Decision decision, String identity, ReviewScope reviewScope, boolean importedHintUsedAsCausalProof, boolean governancePersisted, boolean lifecycleWrite, boolean trustWrite, boolean quarantineWrite, boolean rollbackWrite, boolean correctiveSynthesis, boolean executionWrite, String detail) {}
 public Result evaluate(RuntimeLongitudinalStrategyProjectionRegressionSignalBridge.Result runtime, RealTimeOptimizationBenchmarkLongitudinal.Key expectedKey, boolean sharedOrImportedHintPresent) {
  // Missing input or a BLOCKED bridge is reported as incomplete. A null projection, a null signal
  // or a key mismatch on either side is reported as cross-partition, so another partition's signal
  // can't answer for the expected key.
  if (runtime == null || expectedKey == null || runtime.status()==RuntimeLongitudinalStrategyProjectionRegressionSignalBridge.Status.BLOCKED || runtime.projection()==null || runtime.projection().projection()==null || runtime.signal()==null || !expectedKey.equals(runtime.projection().projection().key()) || !expectedKey.equals(runtime.signal().key())) return blocked(runtime == null || expectedKey == null || runtime.status()==RuntimeLongitudinalStrategyProjectionRegressionSignalBridge.Status.BLOCKED ? "complete runtime governance input required" : "cross-partition runtime governance input");
  // This returns before the recapture check below, so a non-attributable regression is reported as
  // insufficient even if its signal would not rederive.
  if (runtime.status() == RuntimeLongitudinalStrategyProjectionRegressionSignalBridge.Status.RUNTIME_REGRESSION_SIGNAL && !runtime.signal().attributable()) return out(Decision.INSUFFICIENT_EVIDENCE, expectedKey, runtime.signal(), null, "regression attribution insufficient");
  // Record equality compares every field of the recomputed signal with the bridge's signal, not
  // just its enum value.
  var derived = new RealTimeOptimizationBenchmarkRegressionSignal().derive(expectedKey, runtime.projection().projection());
  if (!derived.equals(runtime.signal())) return blocked("runtime signal does not recapture CLOSED projection");
  // Expected bridge status for each signal value. For example, a derived WATCH signal requires the
  // bridge to report RUNTIME_WATCH, otherwise the result is blocked.
  RuntimeLongitudinalStrategyProjectionRegressionSignalBridge.Status expectedStatus = switch(derived.signal()){case HEALTHY->RuntimeLongitudinalStrategyProjectionRegressionSignalBridge.Status.RUNTIME_HEALTHY;case WATCH->RuntimeLongitudinalStrategyProjectionRegressionSignalBridge.Status.RUNTIME_WATCH;case REGRESSION_SIGNAL->RuntimeLongitudinalStrategyProjectionRegressionSignalBridge.Status.RUNTIME_REGRESSION_SIGNAL;case INSUFFICIENT_EVIDENCE->RuntimeLongitudinalStrategyProjectionRegressionSignalBridge.Status.RUNTIME_INSUFFICIENT;case BLOCKED->RuntimeLongitudinalStrategyProjectionRegressionSignalBridge.Status.BLOCKED;};
  if (runtime.status()!=expectedStatus) return blocked("runtime status does not recapture CLOSED signal");
  return evaluateFacts(expectedKey, runtime.projection().projection().identity(), runtime.projection().projection().longitudinalStatus(), runtime.projection().projection().evidenceInsufficient(), runtime.signal(), sharedOrImportedHintPresent);}

 public Result evaluateFacts(RealTimeOptimizationBenchmarkLongitudinal.Key expectedKey, String projectionIdentity, RealTimeOptimizationBenchmarkLongitudinal.Status longitudinalStatus, boolean evidenceInsufficient, RealTimeOptimizationBenchmarkRegressionSignal.Result supplied, boolean sharedOrImportedHintPresent) {
  // A blank projection identity is treated like a missing one.
  if (expectedKey==null||projectionIdentity==null||projectionIdentity.isBlank()||longitudinalStatus==null||supplied==null) return blocked("complete governance facts required");
  // Rederives from the scalar facts alone, so a direct caller without a bridge result is held to
  // the same recapture rule.
  var derived = new RealTimeOptimizationBenchmarkRegressionSignal().deriveFacts(expectedKey, projectionIdentity, longitudinalStatus, evidenceInsufficient);
  if(!derived.equals(supplied)) return blocked("signal does not recapture CLOSED projection facts");
  if (derived.signal()==RealTimeOptimizationBenchmarkRegressionSignal.Signal.REGRESSION_SIGNAL && !derived.attributable()) return out(Decision.INSUFFICIENT_EVIDENCE, expectedKey, derived, null, "regression attribution insufficient");
  return switch(derived.signal()){
   case HEALTHY->out(Decision.NO_ACTION, expectedKey, derived, null, "runtime healthy");
   case WATCH->out(Decision.CONTINUE_OBSERVATION, expectedKey, derived, null, "runtime watch remains observational");
   case REGRESSION_SIGNAL->{
    var side = CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(expectedKey.runtimeSide());
    // Without a known runtime side there is no review authority to bind the scope to, so the
    // result is blocked rather than returned without a scope.
    if(side==CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) yield blocked("runtime side cannot bind existing review authority");
    // The scope identity hashes the key's string form, the signal identity, the policy and the
    // authority, so a change to any of these gives a different scope identity.
    var material = expectedKey+"|"+derived.identity()+"|ao-trusted-strategy-long-term-regression-surveillance-v1|GeneratedStrategySelfHealingEngine";
    var scope = new ReviewScope("sha256:"+ContractValues.sha256(material),new CandidateId(expectedKey.candidateId()),expectedKey.strategyIdentity(),expectedKey.canonicalContext(),side,expectedKey.activity(),expectedKey.metricDomain(),derived.identity(),"ao-trusted-strategy-long-term-regression-surveillance-v1","GeneratedStrategySelfHealingEngine");
    yield out(Decision.READY_FOR_BOUNDED_CORRECTIVE_REVIEW, expectedKey, derived, scope, "scoped readiness only; existing authorities must recapture their own facts");}
   case INSUFFICIENT_EVIDENCE->out(Decision.INSUFFICIENT_EVIDENCE, expectedKey, derived, null, "runtime evidence insufficient");
   case BLOCKED->blocked("blocked runtime state");
  };}

 /**
  * The result identity also includes the decision and the scope identity, using an empty string
  * when there is no scope, so the same signal hashes differently under different decisions.
  */
 private static Result out(Decision decision, RealTimeOptimizationBenchmarkLongitudinal.Key key, RealTimeOptimizationBenchmarkRegressionSignal.Result signal, ReviewScope scope, String detail){var id="sha256:"+ContractValues.sha256(key+"|"+signal.identity()+"|"+decision+"|"+(scope==null?"":scope.identity()));return new Result(decision,id,scope,false,false,false,false,false,false,false,false,detail);} 
 /**
  * Blocked results carry an empty identity and no scope, so callers can't mistake them for hashed
  * decisions.
  */
 private static Result blocked(String detail){return new Result(Decision.BLOCKED,"",null,false,false,false,false,false,false,false,false,detail);} }
