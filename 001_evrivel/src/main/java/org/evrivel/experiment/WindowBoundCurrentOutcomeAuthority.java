/*
 * Decides the current outcome for a closed surveillance observation window. First it rejects
 * incomplete input, then it revalidates the live owner through the registry and checks that the
 * window, provenance, definition, registration, benchmark key and runtime bundle all agree. From
 * these it builds one CaptureKey, reads the Source twice, and classifies the outcome as
 * CURRENT_COMPLETE, CURRENT_PARTIAL, STALE or BLOCKED. Per-dimension identities hash key, state
 * and evidence, and an overall identity hashes the key with all four of them. Across this class,
 * only productiveAoEligible can be true in a Result; every write and call flag stays false.
 */
package org.evrivel.experiment;

public final class WindowBoundCurrentOutcomeAuthority {

   public Result capture(
      SurveillanceObservationWindowStateMachine.Result completed,
      SurveillanceOwnershipContracts.OwnershipDefinition definition,
      GeneratedCandidateRegistration registration,
      RealTimeOptimizationBenchmarkLongitudinal.Key benchmarkKey,
      String benchmarkWindowIdentity,
      SurveillanceLiveOwnerRegistry registry,
      SurveillanceOwnershipDefinitionStore store,
      GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle,
      WindowBoundCurrentOutcomeAuthority.Source source
   ) {
      // A window that is not CLOSED, any null input, or a null, empty or whitespace-only benchmark
      // window identity yields BLOCKED before the registry is consulted.
      if (completed == null
         || completed.status() != SurveillanceObservationWindowStateMachine.Status.CLOSED
         || completed.window() == null
         || completed.provenance() == null
         || definition == null
         || registration == null
         || benchmarkKey == null
         || registry == null
         || store == null
         || bundle == null
         || source == null
         || blank(benchmarkWindowIdentity)) {
         return blocked("complete live window capture required");
      } else {
         SurveillanceObservationWindowStateMachine.Window window = completed.window();
         SurveillanceOwnershipContracts.ObservationProvenance provenance = completed.provenance();
         // The owner is revalidated against the bundle and store. Losing the owner yields STALE
         // rather than BLOCKED, which separates an expired lease from bad input.
         SurveillanceLiveOwnerRegistry.Result callback = registry.validateForCallback(window.ownerIdentity(), bundle, store);
         if (callback.status() != SurveillanceLiveOwnerRegistry.Status.CALLBACK_VALID || callback.owner() == null) {
            return stale("live owner is no longer current");
         } else {
            SurveillanceLiveOwnerRegistry.LiveOwner owner = callback.owner();
            // The lease generation must agree across owner, window and provenance, and the
            // session, reload epoch and runtime must agree between window and bundle. The
            // definition fields are receivers of equals here, so they must be non-null.
            boolean coherent = definition.identity().equals(window.definitionIdentity())
               && definition.identity().equals(provenance.definitionIdentity())
               && owner.ownerIdentity().equals(window.ownerIdentity())
               && owner.leaseGeneration() == window.leaseGeneration()
               && provenance.leaseGeneration() == window.leaseGeneration()
               && definition.trustReceiptIdentity().equals(provenance.trustReceiptIdentity())
               && definition.trustRequestIdentity().equals(provenance.trustRequestIdentity())
               && definition.candidateId().equals(registration.candidate().candidateId().value())
               && definition.registrationIdentity().equals(registration.registrationIdentity())
               && definition.strategyIdentity().equals(registration.strategySpec().identity().value())
               && definition.context().equals(benchmarkKey.canonicalContext())
               && definition.runtimeSide().equals(benchmarkKey.runtimeSide())
               && definition.candidateId().equals(benchmarkKey.candidateId())
               && definition.strategyIdentity().equals(benchmarkKey.strategyIdentity())
               && registration.adapterSourceIdentity().equals(bundle.recapture().sourceIdentity())
               && window.serverSessionId() == bundle.serverSessionId()
               && window.reloadEpoch() == bundle.reloadEpoch()
               && window.runtimeIdentity().equals(bundle.runtimeIdentity());
            if (!coherent) {
               return blocked("window, trust, registration, benchmark or runtime drift");
            } else {
               // Because coherence has already held, the window's session, epoch and runtime equal
               // the bundle's values, so the key records one consistent partition.
               WindowBoundCurrentOutcomeAuthority.CaptureKey key = new WindowBoundCurrentOutcomeAuthority.CaptureKey(
                  window.identity(),
                  provenance.identity(),
                  owner.ownerIdentity(),
                  owner.leaseGeneration(),
                  definition.candidateId(),
                  definition.strategyIdentity(),
                  definition.registrationIdentity(),
                  definition.context(),
                  definition.runtimeSide(),
                  benchmarkKey.activity(),
                  registration.adapterSourceIdentity(),
                  definition.scopeIdentity(),
                  definition.trustReceiptIdentity(),
                  definition.trustRequestIdentity(),
                  window.serverSessionId(),
                  window.reloadEpoch(),
                  window.runtimeIdentity(),
                  benchmarkWindowIdentity
               );
               WindowBoundCurrentOutcomeAuthority.CurrentObservation before = source.capture(key);
               // This second read is independent of any double read inside the Source, so a Source
               // that rereads internally is sampled four times per capture.
               WindowBoundCurrentOutcomeAuthority.CurrentObservation after = source.capture(key);
               if (before != null && after != null) {
                  // If before equals after, then both carry the same key, so checking after.key()
                  // is enough to detect an observation bound to a different key.
                  if (!before.equals(after) || !key.equals(after.key())) {
                     return stale("current outcome changed during recapture");
                  } else if (after.ownership() != WindowBoundCurrentOutcomeAuthority.Ownership.AO_OWNED) {
                     return after.ownership() == WindowBoundCurrentOutcomeAuthority.Ownership.UNKNOWN
                        ? blocked("exact ownership is unknown")
                        : partial(key, after, "foreign observation is read-only");
                  } else {
                     String c = id("correctness", key, after.correctness(), after.correctnessEvidenceIdentity());
                     String s = id("safety", key, after.safety(), after.safetyEvidenceIdentity());
                     String r = id("rollback", key, after.rollback(), after.rollbackEvidenceIdentity());
                     String e = id("recovery", key, after.recovery(), after.recoveryEvidenceIdentity());
                     // Verified means known, not passed: correctness FAIL with safety PASS and
                     // both rollback and recovery HEALTHY is CURRENT_COMPLETE with
                     // productiveAoEligible true. AVAILABLE or NOT_VERIFIED in any dimension
                     // leaves the result partial.
                     boolean complete = verifiedCorrectness(after.correctness())
                        && verifiedSafety(after.safety())
                        && after.rollback() == WindowBoundCurrentOutcomeAuthority.State.HEALTHY
                        && after.recovery() == WindowBoundCurrentOutcomeAuthority.State.HEALTHY;
                     // Chains the key and the four per-dimension identities, so a change to any
                     // state, evidence or key component changes the overall identity.
                     String identity = "sha256:" + ContractValues.sha256(key + "|" + c + "|" + s + "|" + r + "|" + e);
                     return new WindowBoundCurrentOutcomeAuthority.Result(
                        complete
                           ? WindowBoundCurrentOutcomeAuthority.Status.CURRENT_COMPLETE
                           : WindowBoundCurrentOutcomeAuthority.Status.CURRENT_PARTIAL,
                        key,
                        after.correctness(),
                        after.safety(),
                        after.rollback(),
                        after.recovery(),
                        c,
                        s,
                        r,
                        e,
                        identity,
                        after.ownership(),
                        complete,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        complete ? "current window outcome complete" : "current window outcome remains partially verified"
                     );
                  }
               } else {
                  // Either read being null gives a partial result that still carries the key, with
                  // every state NOT_VERIFIED and ownership UNKNOWN.
                  return partial(key, null, "current outcome observation unavailable");
               }
            }
         }
      }
   }

   static String id(
      String dimension,
      WindowBoundCurrentOutcomeAuthority.CaptureKey key,
      WindowBoundCurrentOutcomeAuthority.State state,
      String evidenceIdentity
   ) {
      // String concatenation renders a null state or evidence as "null", so the hash is always
      // computed.
      return "sha256:" + ContractValues.sha256(dimension + "|" + key + "|" + state + "|" + evidenceIdentity);
   }

   /**
    * verifiedCorrectness and verifiedSafety currently accept the same two states; changing one
    * does not affect the other.
    */
   private static boolean verifiedCorrectness(WindowBoundCurrentOutcomeAuthority.State state) {
      return state == WindowBoundCurrentOutcomeAuthority.State.PASS
         || state == WindowBoundCurrentOutcomeAuthority.State.FAIL;
   }

   private static boolean verifiedSafety(WindowBoundCurrentOutcomeAuthority.State state) {
      return state == WindowBoundCurrentOutcomeAuthority.State.PASS
         || state == WindowBoundCurrentOutcomeAuthority.State.FAIL;
   }

   /**
    * Authority identities are left empty, so partial results never carry per-dimension or overall
    * identities.
    */
   private static WindowBoundCurrentOutcomeAuthority.Result partial(
      WindowBoundCurrentOutcomeAuthority.CaptureKey key,
      WindowBoundCurrentOutcomeAuthority.CurrentObservation observation,
      String detail
   ) {
      return new WindowBoundCurrentOutcomeAuthority.Result(
         WindowBoundCurrentOutcomeAuthority.Status.CURRENT_PARTIAL,
         key,
         observation == null ? WindowBoundCurrentOutcomeAuthority.State.NOT_VERIFIED : observation.correctness(),
         observation == null ? WindowBoundCurrentOutcomeAuthority.State.NOT_VERIFIED : observation.safety(),
         observation == null ? WindowBoundCurrentOutcomeAuthority.State.NOT_VERIFIED : observation.rollback(),
         observation == null ? WindowBoundCurrentOutcomeAuthority.State.NOT_VERIFIED : observation.recovery(),
         "",
         "",
         "",
         "",
         "",
         observation == null ? WindowBoundCurrentOutcomeAuthority.Ownership.UNKNOWN : observation.ownership(),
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

   private static WindowBoundCurrentOutcomeAuthority.Result stale(String detail) {
      return empty(WindowBoundCurrentOutcomeAuthority.Status.STALE, detail);
   }

   private static WindowBoundCurrentOutcomeAuthority.Result blocked(String detail) {
      return empty(WindowBoundCurrentOutcomeAuthority.Status.BLOCKED, detail);
   }

   /**
    * Shared by STALE and BLOCKED: no key, null states, empty identities, UNKNOWN ownership and
    * every flag false.
    */
   private static WindowBoundCurrentOutcomeAuthority.Result empty(
      WindowBoundCurrentOutcomeAuthority.Status status,
      String detail
   ) {
      return new WindowBoundCurrentOutcomeAuthority.Result(
         status,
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

   private static boolean blank(String value) {
      return value == null || value.isBlank();
   }

   public static enum Ownership {
      AO_OWNED,
      FOREIGN,
      UNKNOWN;
   }

   /**
    * The producer yields PASS and FAIL for correctness and safety, and HEALTHY, UNHEALTHY and
    * AVAILABLE for rollback and recovery; NOT_VERIFIED and UNAVAILABLE occur in all four
    * dimensions.
    */
   public static enum State {
      PASS,
      FAIL,
      HEALTHY,
      UNHEALTHY,
      AVAILABLE,
      NOT_VERIFIED,
      UNAVAILABLE;
   }

   public static enum Status {
      CURRENT_COMPLETE,
      CURRENT_PARTIAL,
      STALE,
      BLOCKED;
   }

   /**
    * Record equals and toString cover all 18 components, and toString feeds every identity hash,
    * so changing any component changes every derived identity.
    */
   public static record CaptureKey(
      String windowIdentity,
      String provenanceIdentity,
      String ownerIdentity,
      long generation,
      String candidateId,
      String strategyIdentity,
      String registrationIdentity,
      String context,
      String runtimeSide,
      RealTimeOptimizationBenchmarkObservationContract.Activity activity,
      String sourceIdentity,
      String scopeIdentity,
      String trustReceiptIdentity,
      String trustRequestIdentity,
      long sessionId,
      long reloadEpoch,
      String runtimeIdentity,
      String benchmarkWindowIdentity
   ) {
   }

   public static record CurrentObservation(
      WindowBoundCurrentOutcomeAuthority.CaptureKey key,
      WindowBoundCurrentOutcomeAuthority.State correctness,
      WindowBoundCurrentOutcomeAuthority.State safety,
      WindowBoundCurrentOutcomeAuthority.State rollback,
      WindowBoundCurrentOutcomeAuthority.State recovery,
      String correctnessEvidenceIdentity,
      String safetyEvidenceIdentity,
      String rollbackEvidenceIdentity,
      String recoveryEvidenceIdentity,
      WindowBoundCurrentOutcomeAuthority.Ownership ownership
   ) {
   }

   /**
    * status decides which fields are filled. BLOCKED and STALE carry no key or states,
    * CURRENT_PARTIAL carries a key, except from the V2 wrapper's blocked path, but no identities,
    * and CURRENT_COMPLETE carries everything. productiveAoEligible equals complete.
    */
   public static record Result(
      WindowBoundCurrentOutcomeAuthority.Status status,
      WindowBoundCurrentOutcomeAuthority.CaptureKey key,
      WindowBoundCurrentOutcomeAuthority.State correctness,
      WindowBoundCurrentOutcomeAuthority.State safety,
      WindowBoundCurrentOutcomeAuthority.State rollback,
      WindowBoundCurrentOutcomeAuthority.State recovery,
      String correctnessAuthorityIdentity,
      String safetyAuthorityIdentity,
      String rollbackAuthorityIdentity,
      String recoveryAuthorityIdentity,
      String authorityIdentity,
      WindowBoundCurrentOutcomeAuthority.Ownership ownership,
      boolean productiveAoEligible,
      boolean persisted,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean benchmarkWrite,
      boolean governanceCalled,
      boolean commitCalled,
      String detail
   ) {
   }

   /**
    * Returning null signals that no observation is available; a non-null observation must carry
    * exactly the key it was given.
    */
   public interface Source {
      WindowBoundCurrentOutcomeAuthority.CurrentObservation capture(WindowBoundCurrentOutcomeAuthority.CaptureKey key
      );
   }
}
