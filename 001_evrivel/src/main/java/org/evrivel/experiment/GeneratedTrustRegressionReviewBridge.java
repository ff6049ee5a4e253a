/*
 * Reviews a generated strategy that is already in trusted surveillance against a fresh evidence
 * list, and maps the existing regression response policy's decision onto a small status set.
 * review first needs every input present, a ready and non-stale coherent snapshot, and an
 * enrollment in SURVEILLANCE_ENROLLED. It then checks that registration, registry, recapture,
 * current context and lifecycle entry all name the same candidate, scope and side. Only then does
 * it capture surveillance facts, run the surveillance preflight, derive failure flags from the
 * evidence and run the response preflight. Each Result reports all five write, commit, execution
 * and ownership flags as false; the revocation preview is only passed through.
 */
package org.evrivel.experiment;

import java.util.List;

/** Read-only regression review for a generated strategy enrolled in trusted-strategy surveillance. */
public final class GeneratedTrustRegressionReviewBridge {
  /**
   * Both NO_ACTION and BLOCKED from the response policy become BLOCKED, so BLOCKED can mean either
   * a failed precondition or a policy that declined to act.
   */
  public enum Status {
    CONTINUE,
    REVOKE_SCOPE,
    QUARANTINE,
    INSUFFICIENT,
    BLOCKED
  }

  /**
   * A guard-blocked Result has empty identities and null preview, facts and response, so callers
   * must check status before they dereference those fields.
   */
  public record Result(
      Status status,
      String surveillanceIdentity,
      String responseIdentity,
      TrustedScopeRevocationRequest revocationPreview,
      TrustedStrategyRegressionResponseFacts responseFacts,
      TrustedStrategyRegressionResponsePolicy.Result responseResult,
      boolean lifecycleWrite,
      boolean revocationCommitted,
      boolean quarantineCommitted,
      boolean executionTriggered,
      boolean ownershipGranted,
      String detail) {}

  public Result review(
      GeneratedTrustedSurveillanceEnrollmentBridge.Result enrollment,
      GeneratedCandidateRegistration registration,
      GeneratedCandidateRegistry.Snapshot registry,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      List<TrustedStrategySurveillanceFacts.Evidence> evidence) {
    // Uses an empty unaffected scope.
    return review(enrollment, registration, registry, recapture, coherent, current, evidence, "");
  }

  public Result review(
      GeneratedTrustedSurveillanceEnrollmentBridge.Result enrollment,
      GeneratedCandidateRegistration registration,
      GeneratedCandidateRegistry.Snapshot registry,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      List<TrustedStrategySurveillanceFacts.Evidence> evidence,
      String unaffectedScope) {
    // Any missing, unready or stale input returns early, so the identity checks below can
    // dereference all inputs and the lifecycle map without null checks.
    if (enrollment == null
        || enrollment.status() != GeneratedTrustedSurveillanceEnrollmentBridge.Status.SURVEILLANCE_ENROLLED
        || registration == null
        || registry == null
        || recapture == null
        || coherent == null
        || current == null
        || evidence == null
        || !coherent.ready()
        || coherent.stale()
        || coherent.lifecycle() == null
        || current.environment() == null) {
      return blocked("complete current surveillance review facts required");
    }
    // The lifecycle entry may be absent; exact treats null as drift.
    var entry = coherent.lifecycle().candidates().get(registration.candidate().candidateId().value());
    // Every clause must hold. The registration must equal the registry's durable copy, and the
    // enrollment and recapture must name the same candidate, context, side and source. The
    // lifecycle entry must still be TRUSTED with a KNOWN scope whose identity is the enrolled one.
    // Its effective scope must be context and side name joined by "|": context "c1" and side S
    // give "c1|S".
    var exact = registration.equals(registry.registrations().get(registration.candidate().candidateId().value()))
        && enrollment.candidateId().equals(registration.candidate().candidateId().value())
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
        && entry.authorityScope().identity().equals(enrollment.scopeIdentity())
        && entry.authorityScope().effectiveScope()
            .equals(recapture.context() + "|" + recapture.side().name());
    if (!exact) {
      return blocked("generated surveillance response recapture drift");
    }
    // These four current values are each passed twice to capture in paired positions, so each pair
    // holds identical values.
    var head = registry.health().chainHead();
    var source = ModernDecisionEvidence.coherentSourceIdentity(coherent.sources());
    var session = coherent.generationId();
    var reload = current.environment().reloadEpoch();
    var facts = TrustedStrategySurveillanceFacts.capture(
        registration.candidate().candidateId(),
        CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED,
        entry.authorityScope(),
        enrollment.scopeIdentity(),
        registration.strategySpec().identity().value(),
        registration.strategySpec().identity().value(),
        GeneratedCandidateSemanticFingerprint.of(registration.strategySpec()),
        GeneratedCandidateSemanticFingerprint.of(registration.strategySpec()),
        registration.registrationIdentity(),
        registration.registrationIdentity(),
        head,
        head,
        source,
        source,
        session,
        session,
        reload,
        reload,
        recapture.context(),
        recapture.context(),
        evidence);
    var surveillance = new TrustedStrategySurveillancePreflight().evaluate(facts);
    // Evidence identities are sorted before hashing, so the identity does not depend on list
    // order; duplicates stay in, and an empty list hashes the text "[]".
    var evidenceIdentity = "sha256:" + ContractValues.sha256(evidence.stream()
        .map(TrustedStrategySurveillanceFacts.Evidence::identity).sorted().toList().toString());
    // Each flag is true when any single evidence item fails that check; an empty evidence list
    // leaves all four false.
    var correctness = evidence.stream().anyMatch(e -> e.correctness() != SemanticVerdict.PASS);
    var safety = evidence.stream().anyMatch(e -> e.safety() != SafetyVerdict.SAFE);
    var recovery = evidence.stream().anyMatch(e -> e.rollback() != TrustedStrategySurveillanceFacts.Health.VERIFIED
        || e.recovery() != TrustedStrategySurveillanceFacts.Health.VERIFIED);
    var compatibility = evidence.stream().anyMatch(
        e -> e.signal() == TrustedStrategySurveillanceFacts.Signal.MATERIAL_INCOMPATIBILITY);
    // Evidence whose candidate identity differs from this registration's candidate id marks the
    // response facts as foreign.
    var foreign = evidence.stream().anyMatch(
        e -> !registration.candidate().candidateId().value().equals(e.candidateIdentity()));
    // A null unaffected scope is normalized to an empty string before capture.
    var responseFacts = TrustedStrategyRegressionResponseFacts.capture(
        facts,
        surveillance,
        surveillance.assessmentIdentity(),
        evidenceIdentity,
        evidenceIdentity,
        true,
        correctness,
        safety,
        recovery,
        false,
        compatibility,
        foreign,
        true,
        unaffectedScope == null ? "" : unaffectedScope);
    var response = new TrustedStrategyRegressionResponsePreflight().evaluate(responseFacts);
    // The switch expression must cover every decision, so a new decision constant stops
    // compilation until it is mapped here.
    var status = switch (response.decision()) {
      case RETAIN_TRUST -> Status.CONTINUE;
      case ELIGIBLE_FOR_SCOPE_TRUST_REVOCATION_GATE -> Status.REVOKE_SCOPE;
      case ELIGIBLE_FOR_QUARANTINE_GATE -> Status.QUARANTINE;
      case NEEDS_MORE_EVIDENCE -> Status.INSUFFICIENT;
      case NO_ACTION, BLOCKED -> Status.BLOCKED;
    };
    // The surveillance identity comes from the surveillance assessment, and the response identity
    // comes from the response preflight.
    return new Result(
        status,
        surveillance.assessmentIdentity(),
        response.responseIdentity(),
        response.revocationRequest(),
        responseFacts,
        response,
        false,
        false,
        false,
        false,
        false,
        "existing scope-bound trust regression review: " + response.reason());
  }

  /**
   * No identities, facts or response are attached, only the reason.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, "", "", null, null, null, false, false, false, false, false, detail);
  }
}
