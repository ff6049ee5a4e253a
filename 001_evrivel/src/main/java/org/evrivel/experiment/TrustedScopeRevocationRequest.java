/*
 * Holds a self-verifying request to revoke a trusted scope: content fields plus a canonical text
 * and a "sha256:" identity derived from them.
 */
package org.evrivel.experiment;

public record TrustedScopeRevocationRequest(CandidateId candidateId, TrustedAuthorityScope currentScope, String affectedScope,
		String unaffectedScope, String surveillanceIdentity, String causalEvidenceIdentity, String reason, String policyVersion,
		String canonicalForm, String identity) {
	/**
	 * Rejects the request unless canonicalForm and identity match the eight content fields
	 * exactly.
	 */
	public TrustedScopeRevocationRequest { String c = canonical(candidateId, currentScope, affectedScope, unaffectedScope, surveillanceIdentity, causalEvidenceIdentity, reason, policyVersion); if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity)) throw new IllegalArgumentException("revocation request mismatch"); }
	/**
	 * Takes affectedScope from scope.effectiveScope() and fixes the policy version, so callers
	 * cannot choose either.
	 */
	public static TrustedScopeRevocationRequest create(CandidateId id, TrustedAuthorityScope scope, String unaffected, String surveillance, String evidence, String reason) { String version = "ao-trusted-strategy-regression-response-review-v1"; String c = canonical(id, scope, scope.effectiveScope(), unaffected, surveillance, evidence, reason, version); return new TrustedScopeRevocationRequest(id, scope, scope.effectiveScope(), unaffected, surveillance, evidence, reason, version, c, "sha256:" + ContractValues.sha256(c)); }
	/**
	 * candidateId and currentScope enter the text through String.valueOf, so their own string
	 * forms take part in the identity.
	 */
	private static String canonical(Object... v) { StringBuilder b = new StringBuilder("trusted-scope-revocation-request-v1|"); for (int i = 0; i < v.length; i++) ContractValues.appendCanonical(b, "v" + i, String.valueOf(v[i])); return b.toString(); }
}
