/*
 * Reserves a corrective reentry for a registered productive child by first proving, in `exact`,
 * that the child and its parent agree with a capture of the current runtime. It then hands the
 * productive result, the vetted capture and a re-checking recapture supplier to
 * `CorrectiveReentryAutonomousAdmissionBoundary`. The boundary's status is folded into this
 * class's smaller `Status` set. The boundary's flags and handoff are copied into the `Result`. Any
 * failed precondition returns a `BLOCKED` result with empty identities, all flags false and no
 * handoff.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

/**
 * Bridges a registered productive corrective child into the existing corrective reentry admission.
 * A child remains the only execution subject; the parent must stay quarantined and share the child's runtime provenance.
 */
public final class GeneratedCorrectiveChildAutonomousReentryBridge {
  /**
   * `NO_ACTION` and `ADMISSION_DENIED` from the boundary both surface as `DEFERRED`, and
   * `NO_REGISTERED_CHILD` surfaces as `BLOCKED`.
   */
  public enum Status { ALLOW_RESERVED, BLOCKED, DEFERRED, DUPLICATE_SUPPRESSED, NO_OPPORTUNITY, STALE_DISCARDED, FAILED }
  /**
   * The flags mirror the boundary's `reservationCreated`, `armed`, `applyAttempted`,
   * `executionStarted` and `parentReleased`, and `handoff` is null whenever the boundary produced
   * no reentry.
   */
  public record Result(Status status, String childCandidateId, String registrationIdentity, String reservationIdentity,
      boolean reserved, boolean armed, boolean applied, boolean experimentStarted, boolean parentReleased,
      String detail, GeneratedEvolutionReentryBoundary.AdmissionHandoff handoff) {}

  public Result reserve(GeneratedAuthoritativeSelfHealingProductiveBridge.Result productive,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      GeneratedCandidateAutonomousOpportunityOrchestrator.AdmissionSink admission, long ttlNanos) {
    // A non-positive TTL such as 0 is treated like a missing argument and blocks before any
    // capture is inspected.
    if (productive == null || initial == null || recapture == null || admission == null || ttlNanos <= 0)
      return blocked("registered productive child required");
    if (productive.status() != GeneratedAuthoritativeSelfHealingProductiveBridge.Status.REGISTERED
        || productive.productive() == null || productive.bridgeFacts() == null || productive.bridgeResult() == null)
      return blocked("registered productive child required");
    // The caller's capture is replaced by whatever the resolver yields for the child id, and an
    // empty resolver result becomes null so the next check blocks with the drift detail.
    initial = GeneralTrustedSurveillanceRuntimeResolver.exactOrSupplied(initial, productive.childCandidateId()).orElse(null);
    if (initial == null || !exact(productive, initial)) return blocked("child/parent runtime provenance drift");
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture exactInitial=initial;
    CorrectiveReentryAutonomousAdmissionBoundary.Inputs inputs=new CorrectiveReentryAutonomousAdmissionBoundary.Inputs(
        productive.productive(), productive.bridgeFacts(), productive.bridgeResult(), exactInitial, () -> {
          // Each recapture asks the resolver first and falls back to the caller's supplier only
          // when the resolver returns empty.
          GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh=
             GeneralTrustedSurveillanceRuntimeResolver.capture(productive.childCandidateId()).orElseGet(recapture);
          // A fresh capture that no longer passes `exact` reaches the boundary as null rather than
          // as a drifted capture.
          return exact(productive,fresh)?fresh:null;
        }, admission, ttlNanos);
    CorrectiveReentryAutonomousAdmissionBoundary.Result result=new CorrectiveReentryAutonomousAdmissionBoundary().evaluate(inputs);
    // This switch expression has no default, so it must name every boundary status, and adding a
    // constant there stops this class from compiling until it is mapped.
    Status outcome=switch(result.status()){
      case ALLOW_RESERVED -> Status.ALLOW_RESERVED;
      case DUPLICATE_SUPPRESSED -> Status.DUPLICATE_SUPPRESSED;
      case NO_OPPORTUNITY -> Status.NO_OPPORTUNITY;
      case STALE_DISCARDED -> Status.STALE_DISCARDED;
      case NO_ACTION, ADMISSION_DENIED -> Status.DEFERRED;
      case NO_REGISTERED_CHILD -> Status.BLOCKED;
      case FAILED -> Status.FAILED;
    };
    return new Result(outcome,result.childCandidateId(),result.registrationIdentity(),result.reservationIdentity(),
        result.reservationCreated(),result.armed(),result.applyAttempted(),result.executionStarted(),result.parentReleased(),
        "existing corrective admission: "+result.status(),result.reentry()==null?null:result.reentry().handoff());
  }

  /**
   * True only when the registry is not `DEGRADED` and holds both child and parent, and the child
   * is schema 2 with the productive result's registration identity, spec identity and fingerprint.
   * The child's lineage must list the parent spec, and the child must share the parent's runtime
   * context, side and adapter source. That context must also equal the current canonical identity,
   * and the parent's effective disposition must be `QUARANTINED`.
   */
  private static boolean exact(GeneratedAuthoritativeSelfHealingProductiveBridge.Result productiveResult,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
    if (capture == null || capture.registry() == null || capture.coherent() == null || capture.current() == null
        || capture.registry().health().status() == GeneratedCandidateRegistry.Status.DEGRADED) return false;
    // The parent id comes from the raw productive result, not from the child's lineage, so the
    // lineage check below ties the two together.
    CorrectiveReentryProductiveSynthesisRegistrationBoundary.Result raw=productiveResult.productive();
    GeneratedCandidateRegistration child=capture.registry().registrations().get(productiveResult.childCandidateId());
    var parent=capture.registry().registrations().get(raw.parentCandidateId());
    return child!=null&&parent!=null&&child.schemaVersion()==2
        &&productiveResult.registrationIdentity().equals(child.registrationIdentity())
        &&productiveResult.childSpecIdentity().equals(child.strategySpec().identity().value())
        &&productiveResult.childFingerprint().equals(GeneratedCandidateSemanticFingerprint.of(child.strategySpec()))
        &&child.strategySpec().lineage().parentSpecIdentities().contains(parent.strategySpec().identity().value())
        &&child.canonicalRuntimeContext().equals(parent.canonicalRuntimeContext())
        &&child.runtimeSide().equals(parent.runtimeSide())
        &&child.adapterSourceIdentity().equals(parent.adapterSourceIdentity())
        &&child.canonicalRuntimeContext().equals(capture.current().canonicalIdentity())
        &&capture.coherent().lifecycle().candidates().get(raw.parentCandidateId())!=null
        &&capture.coherent().lifecycle().candidates().get(raw.parentCandidateId()).effectiveDisposition()
            ==CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
  }
  /**
   * The detail is the only content of a blocked result.
   */
  private static Result blocked(String detail){return new Result(Status.BLOCKED,"","","",false,false,false,false,false,detail,null);}
}
