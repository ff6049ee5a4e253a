/*
 * Turns an ELIGIBLE trust readiness and a KNOWN trusted scope into an in-memory
 * GeneralTrustedScopeRequest. It first requires the registration, recapture and scope to agree on
 * identity, candidate, context, side and source. Missing inputs or any mismatch give BLOCKED, an
 * ineligible readiness or unknown scope gives NO_REQUEST, and every write flag in Result is false.
 */
package org.evrivel.experiment;

/** Binds eligible readiness to a separate known-scope request. No sinks are invoked. */
public final class GeneratedEligibleTrustScopeRequestBridge {
  public enum Status {
    REQUEST_READY,
    NO_REQUEST,
    BLOCKED
  }

  public record Result(
      Status status,
      GeneralTrustedScopeRequest request,
      boolean lifecycleWrite,
      boolean evidenceWrite,
      boolean trustWrite,
      boolean executionWrite,
      String detail) {}

  public Result preview(
      GeneratedExperimentalTrustReadinessBridge.Result readiness,
      GeneratedCandidateRegistration registration,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      TrustedAuthorityScope scope) {
    if (readiness == null || registration == null || recapture == null)
      return blocked("complete request facts required");
    // Readiness is checked before scope, so an ineligible readiness reports NO_REQUEST even when
    // scope is null.
    if (readiness.status() != GeneratedExperimentalTrustReadinessBridge.Status.ELIGIBLE) {
      return noRequest("only ELIGIBLE trust readiness can produce a request");
    }
    if (scope == null || scope.health() != TrustedAuthorityScope.Health.KNOWN) {
      return noRequest("known trusted scope is required");
    }
    // The registration must match the recapture field by field, with the side compared by enum
    // name. effectiveScope must be the context and side name joined by "|", so context C with side
    // S needs "C|S". The evidence and decision identities must also be non-blank.
    boolean exact =
        registration.registrationIdentity().equals(recapture.registrationIdentity())
            && registration.candidate().candidateId().value().equals(recapture.candidateId())
            && registration.canonicalRuntimeContext().equals(recapture.context())
            && registration.runtimeSide().equals(recapture.side().name())
            && registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
            && scope.effectiveScope()
                .equals(recapture.context() + "|" + recapture.side().name())
            && scope.runtimeSide() == recapture.side()
            && !readiness.evidenceIdentity().isBlank()
            && !readiness.decisionIdentity().isBlank();
    if (!exact) return blocked("scope request identity or authority drift");
    // Context, side and source come from recapture, which the check above has just tied to the
    // registration and scope.
    var request =
        GeneralTrustedScopeRequest.create(
            registration.candidate().candidateId(),
            registration.registrationIdentity(),
            recapture.context(),
            recapture.side(),
            recapture.sourceIdentity(),
            readiness.evidenceIdentity(),
            readiness.decisionIdentity(),
            scope);
    return new Result(
        Status.REQUEST_READY,
        request,
        false,
        false,
        false,
        false,
        "in-memory scope-bound request representation; no authority granted");
  }

  private static Result noRequest(String detail) {
    return new Result(Status.NO_REQUEST, null, false, false, false, false, detail);
  }

  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, null, false, false, false, false, detail);
  }
}
