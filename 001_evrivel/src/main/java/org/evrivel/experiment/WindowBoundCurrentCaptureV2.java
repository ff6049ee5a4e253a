/*
 * Wraps the authority's capture with two extra checks around a benchmark observation. Before
 * delegating, it requires the observation to agree with both the ownership definition's partition
 * and the benchmark key. After delegating, it requires any returned key to carry the observation's
 * identity as its benchmark window identity. Either mismatch, or a null definition, key or
 * observation, yields a BLOCKED result with no key, no states and UNKNOWN ownership.
 */
package org.evrivel.experiment;

public final class WindowBoundCurrentCaptureV2 {

   private final WindowBoundCurrentOutcomeAuthority authority = new WindowBoundCurrentOutcomeAuthority();

   public WindowBoundCurrentOutcomeAuthority.Result capture(
      SurveillanceObservationWindowStateMachine.Result completed,
      SurveillanceOwnershipContracts.OwnershipDefinition definition,
      GeneratedCandidateRegistration registration,
      RealTimeOptimizationBenchmarkLongitudinal.Key benchmarkKey,
      BenchmarkObservationIdentity observation,
      SurveillanceLiveOwnerRegistry owners,
      SurveillanceOwnershipDefinitionStore store,
      GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current,
      WindowBoundCurrentOutcomeAuthority.Source source) {
      // Only these three inputs are checked here, because matches needs them; nulls among the
      // remaining inputs are turned into BLOCKED by the authority itself.
      if (definition == null || benchmarkKey == null || observation == null) {
         return blocked("complete current and benchmark observation binding required");
      } else {
         boolean bound = matches(
            definition.candidateId(),
            definition.strategyIdentity(),
            definition.context(),
            definition.runtimeSide(),
            benchmarkKey,
            observation
         );
         if (!bound) {
            return blocked("benchmark observation and current authority partition mismatch");
         } else {
            WindowBoundCurrentOutcomeAuthority.Result result = this.authority.capture(
               completed,
               definition,
               registration,
               benchmarkKey,
               observation.identity(),
               owners,
               store,
               current,
               source
            );
            // Blocked and stale results carry a null key and pass through unchanged. A key whose
            // benchmarkWindowIdentity differs from observation.identity() is replaced by BLOCKED,
            // even when the authority reported CURRENT_COMPLETE.
            return result.key() != null && !observation.identity().equals(result.key().benchmarkWindowIdentity())
               ? blocked("benchmark observation identity was not preserved")
               : result;
         }
      }
   }

   /**
    * Compares the four partition strings against the observation, then the benchmark key's four
    * fields and activity against the same observation, so all three views must agree. Activity is
    * compared with ==. A null observation or key gives false, but the four strings must be
    * non-null because equals is called on them.
    */
   static boolean matches(
      String candidate,
      String strategy,
      String context,
      String side,
      RealTimeOptimizationBenchmarkLongitudinal.Key benchmarkKey,
      BenchmarkObservationIdentity observation
   ) {
      return observation != null
         && benchmarkKey != null
         && candidate.equals(observation.candidateId())
         && strategy.equals(observation.strategyIdentity())
         && context.equals(observation.canonicalContext())
         && side.equals(observation.runtimeSide())
         && benchmarkKey.candidateId().equals(observation.candidateId())
         && benchmarkKey.strategyIdentity().equals(observation.strategyIdentity())
         && benchmarkKey.canonicalContext().equals(observation.canonicalContext())
         && benchmarkKey.runtimeSide().equals(observation.runtimeSide())
         && benchmarkKey.activity() == observation.activity();
   }

   /**
    * Builds the same empty BLOCKED shape as the authority's private helper: a null key and states,
    * empty identities, UNKNOWN ownership and every flag false.
    */
   private static WindowBoundCurrentOutcomeAuthority.Result blocked(String detail) {
      return new WindowBoundCurrentOutcomeAuthority.Result(
         WindowBoundCurrentOutcomeAuthority.Status.BLOCKED,
         null,
         null,
         null,
         null,
         null,
         "",
         "",
         "",
         "",
         "",
         WindowBoundCurrentOutcomeAuthority.Ownership.UNKNOWN,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         detail
      );
   }
}
