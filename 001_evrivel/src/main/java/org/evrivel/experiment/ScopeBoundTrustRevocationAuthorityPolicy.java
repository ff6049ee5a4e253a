/*
 * Decides whether an exact scope-trust revocation request may be issued, and builds that request
 * only when it is allowed. The policy re-runs the regression response policy on the supplied
 * response facts and requires the caller's recorded result, identities and registry head to match
 * before it looks at trust, scope health, the response decision or scope shapes. The checks run in
 * a fixed order and the first failure returns its own decision and reason. Every outcome passes
 * through out, which hashes the facts, decision, reason, request and version into an authority
 * identity and sets every side-effect flag to false.
 */
package org.evrivel.experiment;

/** Pure predecessor-bound authority gate for an exact scope-trust revocation request. */
public final class ScopeBoundTrustRevocationAuthorityPolicy {
  /**
   * Folded into every authority identity and every request canonical form, so changing this string
   * changes all derived hashes.
   */
  public static final String POLICY_VERSION =
      "ao-scope-bound-trust-revocation-authority-v1";

  public enum Decision { ALLOW_SCOPE_REVOCATION_REQUEST, DEFER, BLOCK, NO_ACTION }

  public enum Reason {
    EXACT_SCOPE_REVOCATION,
    RESPONSE_NOT_ELIGIBLE,
    QUARANTINE_PATH_ONLY,
    STALE_OR_MISMATCH,
    NOT_TRUSTED,
    UNKNOWN_SCOPE,
    AFFECTED_SCOPE_MISMATCH,
    SCOPE_REVOCATION_UNREPRESENTABLE,
    REMAINING_SCOPE_INVALID
  }

  public record Result(
      Decision decision,
      Reason reason,
      String authorityIdentity,
      ScopeBoundTrustRevocationRequest request,
      boolean trustMutationAttempted,
      boolean lifecycleWriteAttempted,
      boolean quarantineAttempted,
      boolean executionTriggered,
      boolean p2cAttempted,
      boolean permanentApplied) {}

  public Result evaluate(ScopeBoundTrustRevocationAuthorityFacts f) {
    // Null facts contribute an empty segment to the identity material, so the hash still depends
    // on the decision, reason and version.
    if (f == null) {
      return out(null, Decision.BLOCK, Reason.STALE_OR_MISMATCH, null);
    }
    TrustedStrategyRegressionResponseFacts rf = f.responseFacts();
    TrustedStrategySurveillanceFacts s = rf.surveillanceFacts();
    // Recomputed here instead of trusting f.responseResult(), so a recorded result that differs
    // from what the current facts produce is caught by the equals check below.
    TrustedStrategyRegressionResponsePolicy.Result expected =
        new TrustedStrategyRegressionResponsePolicy().evaluate(rf);
    // Staleness is checked first, so the trust, scope and decision reasons below are only reported
    // for facts that are current.
    if (!expected.equals(f.responseResult())
        || !expected.responseIdentity().equals(f.expectedResponseIdentity())
        || !f.trustProvenanceIdentity().equals(f.currentTrustProvenanceIdentity())
        || !f.causalEvidenceIdentity().equals(f.currentCausalEvidenceIdentity())
        || !f.lifecycleBaseIdentity().equals(f.currentLifecycleBaseIdentity())
        || !s.registryHead().equals(f.currentRegistryHead())
        || !f.runtimeSideExact()
        || !f.contextExact()) {
      return out(f, Decision.BLOCK, Reason.STALE_OR_MISMATCH, null);
    }
    if (s.disposition() != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED) {
      return out(f, Decision.BLOCK, Reason.NOT_TRUSTED, null);
    }
    if (s.trustedScope().health() != TrustedAuthorityScope.Health.KNOWN) {
      return out(f, Decision.BLOCK, Reason.UNKNOWN_SCOPE, null);
    }
    // The order of these decision checks matters: a quarantine-path response is blocked, a
    // response that needs more evidence is deferred, and any other non-revocation decision yields
    // NO_ACTION.
    if (expected.decision()
        == TrustedStrategyRegressionResponsePolicy.Decision.ELIGIBLE_FOR_QUARANTINE_GATE) {
      return out(f, Decision.BLOCK, Reason.QUARANTINE_PATH_ONLY, null);
    }
    if (expected.decision()
        == TrustedStrategyRegressionResponsePolicy.Decision.NEEDS_MORE_EVIDENCE) {
      return out(f, Decision.DEFER, Reason.RESPONSE_NOT_ELIGIBLE, null);
    }
    if (expected.decision()
        != TrustedStrategyRegressionResponsePolicy.Decision
            .ELIGIBLE_FOR_SCOPE_TRUST_REVOCATION_GATE) {
      return out(f, Decision.NO_ACTION, Reason.RESPONSE_NOT_ELIGIBLE, null);
    }
    // The affected scope must match both the response's revocation request and the trusted scope's
    // effective scope exactly.
    if (expected.revocationRequest() == null
        || !f.affectedScope().equals(expected.revocationRequest().affectedScope())
        || !f.affectedScope().equals(s.trustedScope().effectiveScope())) {
      return out(f, Decision.BLOCK, Reason.AFFECTED_SCOPE_MISMATCH, null);
    }
    if (!f.remainingScopeRepresentable()) {
      return out(f, Decision.BLOCK, Reason.SCOPE_REVOCATION_UNREPRESENTABLE, null);
    }
    // An empty remaining scope passes, meaning the whole trusted scope is revoked. A non-empty one
    // must differ from the affected scope and equal the request's unaffected scope. For example,
    // affected "A" with remaining "A" is blocked, and remaining "B" passes only if unaffectedScope
    // is "B".
    if (!f.remainingScope().isEmpty()
        && (f.remainingScope().equals(f.affectedScope())
            || !f.remainingScope()
                .equals(expected.revocationRequest().unaffectedScope()))) {
      return out(f, Decision.BLOCK, Reason.REMAINING_SCOPE_INVALID, null);
    }
    ScopeBoundTrustRevocationRequest q = ScopeBoundTrustRevocationRequest.create(f);
    return out(f, Decision.ALLOW_SCOPE_REVOCATION_REQUEST,
        Reason.EXACT_SCOPE_REVOCATION, q);
  }

  private static Result out(
      ScopeBoundTrustRevocationAuthorityFacts f,
      Decision d,
      Reason r,
      ScopeBoundTrustRevocationRequest q) {
    String c = (f == null ? "" : f.identity()) + "|" + d + "|" + r + "|"
        + (q == null ? "" : q.identity()) + "|" + POLICY_VERSION;
    return new Result(d, r, "sha256:" + ContractValues.sha256(c), q,
        false, false, false, false, false, false);
  }
}
