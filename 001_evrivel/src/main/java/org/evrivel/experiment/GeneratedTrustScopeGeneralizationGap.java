/*
 * Diagnoses whether an ELIGIBLE trust-readiness result for a generated candidate can carry its
 * requested authority scope over the given route. diagnose blocks on null inputs, on any
 * registration and recapture mismatch, or on a blank readiness evidence identity. Otherwise
 * non-ELIGIBLE readiness gives NO_DIAGNOSIS, an EXISTING_SCOPE_BOUND route with a KNOWN scope
 * gives SCOPE_REPRESENTABLE, and every other case gives TRUST_SCOPE_UNREPRESENTABLE. Non-blocked
 * results carry a SHA-256 diagnostic identity over the inputs and status, and the four write flags
 * are false in every result.
 */
package org.evrivel.experiment;

/** Diagnosis of whether trust readiness can represent the requested scope. */
public final class GeneratedTrustScopeGeneralizationGap {
  public enum RouteCapability {
    GENERAL_UNSCOPED,
    EXISTING_SCOPE_BOUND
  }

  public enum Status {
    TRUST_SCOPE_UNREPRESENTABLE,
    SCOPE_REPRESENTABLE,
    NO_DIAGNOSIS,
    BLOCKED
  }

  public record Result(
      Status status,
      String candidateId,
      String context,
      String side,
      String readinessIdentity,
      String diagnosticIdentity,
      boolean lifecycleWrite,
      boolean evidenceWrite,
      boolean trustWrite,
      boolean executionWrite,
      String detail) {}

  public Result diagnose(
      GeneratedExperimentalTrustReadinessBridge.Result readiness,
      GeneratedCandidateRegistration registration,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      TrustedAuthorityScope requestedScope,
      RouteCapability route) {
    if (readiness == null
        || registration == null
        || recapture == null
        || requestedScope == null
        || route == null) {
      return blocked("complete gap facts required");
    }
    // Registration and recapture must agree on identity, candidate, context, side and source, and
    // readiness must carry a non-blank evidence identity that goes into the diagnostic hash.
    var exact = registration.registrationIdentity().equals(recapture.registrationIdentity())
        && registration.candidate().candidateId().value().equals(recapture.candidateId())
        && registration.canonicalRuntimeContext().equals(recapture.context())
        && registration.runtimeSide().equals(recapture.side().name())
        && registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
        && !readiness.evidenceIdentity().isBlank();
    if (!exact) {
      return blocked("trust scope gap identity drift");
    }
    // Eligibility is checked before route and scope, so an ineligible readiness gives NO_DIAGNOSIS
    // even when the scope is KNOWN.
    if (readiness.status() != GeneratedExperimentalTrustReadinessBridge.Status.ELIGIBLE) {
      return result(Status.NO_DIAGNOSIS, readiness, registration, recapture, requestedScope, route,
          "trust readiness is not ELIGIBLE");
    }
    // GENERAL_UNSCOPED always falls through to unrepresentable, and so does an existing
    // scope-bound route whose scope health is not KNOWN.
    if (route == RouteCapability.EXISTING_SCOPE_BOUND
        && requestedScope.health() == TrustedAuthorityScope.Health.KNOWN) {
      return result(Status.SCOPE_REPRESENTABLE, readiness, registration, recapture, requestedScope, route,
          "existing route carries exact scope authority");
    }
    return result(Status.TRUST_SCOPE_UNREPRESENTABLE, readiness, registration, recapture, requestedScope, route,
        "general TRUSTED decision cannot encode scope; UNKNOWN is not authority");
  }

  private static Result result(
      Status status,
      GeneratedExperimentalTrustReadinessBridge.Result readiness,
      GeneratedCandidateRegistration registration,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      TrustedAuthorityScope scope,
      RouteCapability route,
      String detail) {
    // Fields are joined with "|" in a fixed order ending in route and status, e.g.
    // "c1|x|S|<evidence>|<decision>|<scope>|EXISTING_SCOPE_BOUND|SCOPE_REPRESENTABLE". The same
    // inputs with a different status hash differently.
    var canonical = registration.candidate().candidateId().value()
        + '|' + recapture.context()
        + '|' + recapture.side().name()
        + '|' + readiness.evidenceIdentity()
        + '|' + readiness.decisionIdentity()
        + '|' + scope.identity()
        + '|' + route.name()
        + '|' + status.name();
    return new Result(
        status,
        registration.candidate().candidateId().value(),
        recapture.context(),
        recapture.side().name(),
        readiness.evidenceIdentity(),
        "sha256:" + ContractValues.sha256(canonical),
        false,
        false,
        false,
        false,
        detail);
  }

  /**
   * Blocked results carry no candidate, context or diagnostic identity.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, "", "", "", "", "", false, false, false, false, detail);
  }
}
