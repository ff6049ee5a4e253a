/*
 * An immutable request to bind a TRUSTED disposition to a known authority scope, whose
 * requestIdentity is a SHA-256 content hash over all its other fields. create computes that
 * identity. The canonical constructor recomputes it and throws on any mismatch, so no instance can
 * carry an identity that disagrees with its fields.
 */
package org.evrivel.experiment;

public record GeneralTrustedScopeRequest(
    CandidateId candidateId,
    String registrationIdentity,
    String context,
    CorrectiveChildPromotionReviewFacts.RuntimeSideDomain runtimeSide,
    String sourceIdentity,
    String readinessEvidenceIdentity,
    String readinessDecisionIdentity,
    TrustedAuthorityScope trustedScope,
    String requestIdentity) {
  public GeneralTrustedScopeRequest {
    // The scope's health must be KNOWN; a null candidate, side or scope is rejected before any
    // text checks.
    if (candidateId == null || runtimeSide == null || trustedScope == null
        || trustedScope.health() != TrustedAuthorityScope.Health.KNOWN) {
      throw new IllegalArgumentException("known scope-bound TRUSTED request required");
    }
    // Each text field is reassigned to the value requireText returns, so the identity check below
    // hashes the validated values.
    registrationIdentity = ContractValues.requireText(registrationIdentity, "registrationIdentity");
    context = ContractValues.requireText(context, "context");
    sourceIdentity = ContractValues.requireText(sourceIdentity, "sourceIdentity");
    readinessEvidenceIdentity = ContractValues.requireText(readinessEvidenceIdentity, "readinessEvidenceIdentity");
    readinessDecisionIdentity = ContractValues.requireText(readinessDecisionIdentity, "readinessDecisionIdentity");
    String expected = identity(candidateId, registrationIdentity, context, runtimeSide, sourceIdentity,
        readinessEvidenceIdentity, readinessDecisionIdentity, trustedScope);
    if (!expected.equals(requestIdentity)) throw new IllegalArgumentException("general TRUSTED scope request identity mismatch");
  }

  public static GeneralTrustedScopeRequest create(
      CandidateId candidateId,
      String registrationIdentity,
      String context,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
      String source,
      String readinessEvidence,
      String readinessDecision,
      TrustedAuthorityScope scope) {
    return new GeneralTrustedScopeRequest(candidateId, registrationIdentity, context, side, source,
        readinessEvidence, readinessDecision, scope,
        identity(candidateId, registrationIdentity, context, side, source, readinessEvidence, readinessDecision, scope));
  }

  private static String identity(
      CandidateId candidateId,
      String registration,
      String context,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
      String source,
      String evidence,
      String decision,
      TrustedAuthorityScope scope) {
    // Fields are joined with "|" after a versioned prefix; the side contributes its string form
    // and the scope only its identity, so two scopes sharing an identity yield the same request
    // identity.
    return "sha256:" + ContractValues.sha256("general-trusted-scope-request-v1|" +
        candidateId.value() + "|" + registration + "|" + context + "|" + side + "|" +
        source + "|" + evidence + "|" + decision + "|" + scope.identity());
  }
}
