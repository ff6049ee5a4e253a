/*
 * Enrolls a generated candidate whose general autonomous trust commit has landed into
 * trusted-strategy surveillance, without writing anything. enroll accepts a commit in COMMITTED or
 * ALREADY_COMMITTED and needs a ready, non-stale coherent snapshot. It checks that commit,
 * registration, registry, recapture, current context and lifecycle entry agree on candidate,
 * source, TRUSTED disposition and a KNOWN scope bound to the recaptured context and side. It then
 * captures surveillance facts with no evidence and runs the surveillance preflight. The assessment
 * identity becomes the enrollment identity, and the returned candidate id and scope identity are
 * checked again by the regression review.
 */
package org.evrivel.experiment;

import java.util.List;

/** Existing surveillance enrollment seam for generated strategies that reach TRUSTED. */
public final class GeneratedTrustedSurveillanceEnrollmentBridge {
  public enum Status {
    SURVEILLANCE_ENROLLED,
    BLOCKED
  }

  public record Result(
      Status status,
      String candidateId,
      String scopeIdentity,
      String enrollmentIdentity,
      String surveillanceDecision,
      boolean lifecycleWrite,
      boolean evidenceWrite,
      boolean executionTriggered,
      boolean sustainedOwnership,
      boolean permanentAuthority,
      String detail) {}

  public Result enroll(
      GeneralAutonomousTrustCommitBoundary.Result commit,
      GeneratedCandidateRegistration registration,
      GeneratedCandidateRegistry.Snapshot registry,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current) {
    // ALREADY_COMMITTED is accepted alongside COMMITTED, so a rerun after an idempotent trust
    // commit still enrolls.
    if (commit == null
        || (commit.status() != GeneralAutonomousTrustCommitBoundary.Status.COMMITTED
            && commit.status() != GeneralAutonomousTrustCommitBoundary.Status.ALREADY_COMMITTED)
        || registration == null
        || registry == null
        || recapture == null
        || coherent == null
        || current == null
        || !coherent.ready()
        || coherent.stale()
        || coherent.lifecycle() == null
        || current.environment() == null) {
      return blocked("complete current TRUSTED enrollment facts required");
    }
    var durable = registry.registrations().get(registration.candidate().candidateId().value());
    var entry = coherent.lifecycle().candidates()
        .get(registration.candidate().candidateId().value());
    // The commit must come from AUTONOMOUS_GENERAL_TRUST with disposition TRUSTED. The lifecycle
    // entry's KNOWN scope must have the commit's scope identity and the effective scope
    // "context|side", e.g. "c1|S".
    var exact = registration.equals(durable)
        && commit.candidateId().equals(registration.candidate().candidateId().value())
        && commit.source().equals(CandidateDispositionEvent.Source.AUTONOMOUS_GENERAL_TRUST.name())
        && commit.disposition().equals(CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED.name())
        && registration.registrationIdentity().equals(recapture.registrationIdentity())
        && registration.candidate().candidateId().value().equals(recapture.candidateId())
        && registration.canonicalRuntimeContext().equals(recapture.context())
        && registration.runtimeSide().equals(recapture.side().name())
        && registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
        && registration.canonicalRuntimeContext().equals(current.canonicalIdentity())
        && entry != null
        && entry.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
        && entry.authorityScope() != null
        && entry.authorityScope().health() == TrustedAuthorityScope.Health.KNOWN
        && entry.authorityScope().identity().equals(commit.scopeIdentity())
        && entry.authorityScope().effectiveScope()
            .equals(recapture.context() + "|" + recapture.side().name());
    if (!exact) {
      return blocked("generated TRUSTED surveillance enrollment drift");
    }
    // Each current value is passed twice to capture in paired positions, so each pair holds
    // identical values.
    var registryHead = registry.health().chainHead();
    var coherentSource = ModernDecisionEvidence.coherentSourceIdentity(coherent.sources());
    var session = coherent.generationId();
    var reload = current.environment().reloadEpoch();
    // The evidence list is empty at enrollment; regression evidence is supplied later to the
    // review bridge.
    var facts = TrustedStrategySurveillanceFacts.capture(
        registration.candidate().candidateId(),
        CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED,
        entry.authorityScope(),
        commit.scopeIdentity(),
        registration.strategySpec().identity().value(),
        registration.strategySpec().identity().value(),
        GeneratedCandidateSemanticFingerprint.of(registration.strategySpec()),
        GeneratedCandidateSemanticFingerprint.of(registration.strategySpec()),
        registration.registrationIdentity(),
        registration.registrationIdentity(),
        registryHead,
        registryHead,
        coherentSource,
        coherentSource,
        session,
        session,
        reload,
        reload,
        recapture.context(),
        recapture.context(),
        List.of());
    var surveillance = new TrustedStrategySurveillancePreflight().evaluate(facts);
    // Only BLOCKED and NO_ACTION reject enrollment. Any other decision is accepted, and its name
    // is recorded as surveillanceDecision.
    if (surveillance.decision() == TrustedStrategySurveillancePolicy.Decision.BLOCKED
        || surveillance.decision() == TrustedStrategySurveillancePolicy.Decision.NO_ACTION) {
      return blocked("existing surveillance rejected enrollment: " + surveillance.reason());
    }
    // All five write and authority flags are false, so enrollment grants no productive authority.
    return new Result(
        Status.SURVEILLANCE_ENROLLED,
        registration.candidate().candidateId().value(),
        commit.scopeIdentity(),
        surveillance.assessmentIdentity(),
        surveillance.decision().name(),
        false,
        false,
        false,
        false,
        false,
        "existing trusted-strategy surveillance enrolled without productive authority");
  }

  /**
   * surveillanceDecision reads "BLOCKED" even when the preflight never ran.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, "", "", "", "BLOCKED",
        false, false, false, false, false, detail);
  }
}
