/*
 * Pairs a field-free authority with a telemetry producer built from the given providers, and
 * routes assembly through either the authority directly or the V2 observation-bound capture.
 * Shorter constructors pass null for the missing providers, which then read as NOT_VERIFIED. The
 * two-provider form lacks safety and recovery, and the three-provider form lacks recovery, so
 * neither can ever reach CURRENT_COMPLETE.
 */
package org.evrivel.experiment;

public final class WindowBoundCurrentOutcomeAssembler {

   private final WindowBoundCurrentOutcomeAuthority authority;
   /**
    * One producer is shared by every call; it holds only its final providers.
    */
   private final WindowBoundCurrentObservationTelemetryProducer telemetry;

   public WindowBoundCurrentOutcomeAssembler(
      WindowBoundCurrentObservationTelemetryProducer.Provider correctness,
      WindowBoundCurrentObservationTelemetryProducer.Provider rollback
   ) {
      this(correctness, null, rollback, null);
   }

   public WindowBoundCurrentOutcomeAssembler(
      WindowBoundCurrentObservationTelemetryProducer.Provider correctness,
      WindowBoundCurrentObservationTelemetryProducer.Provider safety,
      WindowBoundCurrentObservationTelemetryProducer.Provider rollback
   ) {
      this(correctness, safety, rollback, null);
   }

   public WindowBoundCurrentOutcomeAssembler(
      WindowBoundCurrentObservationTelemetryProducer.Provider correctness,
      WindowBoundCurrentObservationTelemetryProducer.Provider safety,
      WindowBoundCurrentObservationTelemetryProducer.Provider rollback,
      WindowBoundCurrentObservationTelemetryProducer.Provider recovery
   ) {
      this.authority = new WindowBoundCurrentOutcomeAuthority();
      this.telemetry = new WindowBoundCurrentObservationTelemetryProducer(correctness, safety, rollback, recovery);
   }

   /**
    * Passes a raw window identity string straight to the authority, without the
    * observation-to-partition binding or the post-check that assembleV2 adds through
    * WindowBoundCurrentCaptureV2.
    */
   @Deprecated
   public WindowBoundCurrentOutcomeAuthority.Result assemble(
      SurveillanceObservationWindowStateMachine.Result completed,
      SurveillanceOwnershipContracts.OwnershipDefinition definition,
      GeneratedCandidateRegistration registration,
      RealTimeOptimizationBenchmarkLongitudinal.Key benchmarkKey,
      String benchmarkWindowIdentity,
      SurveillanceLiveOwnerRegistry registry,
      SurveillanceOwnershipDefinitionStore store,
      GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle
   ) {
      return this.authority
         .capture(completed, definition, registration, benchmarkKey, benchmarkWindowIdentity, registry, store, bundle, this.telemetry);
   }

   public WindowBoundCurrentOutcomeAuthority.Result assembleV2(
      SurveillanceObservationWindowStateMachine.Result completed,
      SurveillanceOwnershipContracts.OwnershipDefinition definition,
      GeneratedCandidateRegistration registration,
      RealTimeOptimizationBenchmarkLongitudinal.Key benchmarkKey,
      BenchmarkObservationIdentity observation,
      SurveillanceLiveOwnerRegistry owners,
      SurveillanceOwnershipDefinitionStore store,
      GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current
   ) {
      // A fresh V2 wrapper, and therefore a fresh authority, is created on each call; neither
      // holds state across calls.
      return new WindowBoundCurrentCaptureV2()
         .capture(
            completed,
            definition,
            registration,
            benchmarkKey,
            observation,
            owners,
            store,
            current,
            this.telemetry
         );
   }

   /**
    * Calls the producer directly, skipping the authority's input, owner and coherence checks.
    */
   WindowBoundCurrentOutcomeAuthority.CurrentObservation captureForTest(
      WindowBoundCurrentOutcomeAuthority.CaptureKey key
   ) {
      return this.telemetry.capture(key);
   }
}
