/*
 * Captures every fact the quarantine authority policy reads: the regression-response facts and
 * their result, pairs of recorded and current identities, state labels, material-failure flags and
 * freshness flags. The record binds them under a canonical text and "sha256:" identity. The
 * constructor checks only that identity, while capture also rejects a response result that does
 * not match a fresh evaluation of the response facts.
 */
package org.evrivel.experiment;

public record TrustedStrategyQuarantineAuthorityFacts(
		TrustedStrategyRegressionResponseFacts responseFacts, TrustedStrategyRegressionResponsePolicy.Result responseResult,
		String expectedResponseIdentity, String lifecycleBaseIdentity, String currentLifecycleBaseIdentity,
		String trustProvenanceIdentity, String currentTrustProvenanceIdentity, String failureEvidenceIdentity,
		String currentFailureEvidenceIdentity, String correctnessState, String safetyState, String recoveryState,
		boolean materialCorrectness, boolean materialSafety, boolean unsafeRecovery, boolean crossScopeHarm,
		boolean compatibilityCorruption, boolean foreignEvidence, boolean registryFresh, boolean sourceFresh,
		boolean sessionFresh, boolean reloadFresh, boolean contextFresh, boolean runtimeFresh,
		String canonicalForm, String identity) {
	/**
	 * The nested objects enter the canonical text only through responseFacts.identity() and
	 * responseResult.responseIdentity(). A null responseFacts or responseResult therefore throws a
	 * NullPointerException rather than this mismatch error. The booleans appear as "true" or
	 * "false".
	 */
	public TrustedStrategyQuarantineAuthorityFacts { String c = canonical(responseFacts.identity(), responseResult.responseIdentity(), expectedResponseIdentity, lifecycleBaseIdentity, currentLifecycleBaseIdentity, trustProvenanceIdentity, currentTrustProvenanceIdentity, failureEvidenceIdentity, currentFailureEvidenceIdentity, correctnessState, safetyState, recoveryState, materialCorrectness, materialSafety, unsafeRecovery, crossScopeHarm, compatibilityCorruption, foreignEvidence, registryFresh, sourceFresh, sessionFresh, reloadFresh, contextFresh, runtimeFresh); if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity)) { throw new IllegalArgumentException("trusted quarantine authority facts mismatch"); } }
	/**
	 * Re-runs the regression response policy on the given facts and requires an equal result, so
	 * the captured result cannot be swapped for another one. The values array must keep the same
	 * 24-item order as the constructor's call to canonical, or every built record would fail its
	 * own check.
	 */
	public static TrustedStrategyQuarantineAuthorityFacts capture(TrustedStrategyRegressionResponseFacts response, TrustedStrategyRegressionResponsePolicy.Result responseResult, String expectedResponse, String lifecycleBase, String currentLifecycleBase, String trustProvenance, String currentTrustProvenance, String failureEvidence, String currentFailureEvidence, String correctness, String safety, String recovery, boolean materialCorrectness, boolean materialSafety, boolean unsafeRecovery, boolean crossScopeHarm, boolean compatibilityCorruption, boolean foreignEvidence, boolean registryFresh, boolean sourceFresh, boolean sessionFresh, boolean reloadFresh, boolean contextFresh, boolean runtimeFresh) { if (!new TrustedStrategyRegressionResponsePolicy().evaluate(response).equals(responseResult)) { throw new IllegalArgumentException("exact response required"); } Object[] v = new Object[] { response.identity(), responseResult.responseIdentity(), expectedResponse, lifecycleBase, currentLifecycleBase, trustProvenance, currentTrustProvenance, failureEvidence, currentFailureEvidence, correctness, safety, recovery, materialCorrectness, materialSafety, unsafeRecovery, crossScopeHarm, compatibilityCorruption, foreignEvidence, registryFresh, sourceFresh, sessionFresh, reloadFresh, contextFresh, runtimeFresh }; String c = canonical(v); return new TrustedStrategyQuarantineAuthorityFacts(response, responseResult, expectedResponse, lifecycleBase, currentLifecycleBase, trustProvenance, currentTrustProvenance, failureEvidence, currentFailureEvidence, correctness, safety, recovery, materialCorrectness, materialSafety, unsafeRecovery, crossScopeHarm, compatibilityCorruption, foreignEvidence, registryFresh, sourceFresh, sessionFresh, reloadFresh, contextFresh, runtimeFresh, c, "sha256:" + ContractValues.sha256(c)); }
	/**
	 * Each value is keyed by its position, so v0 is the response identity and v23 is runtimeFresh.
	 */
	private static String canonical(Object... v) { StringBuilder b = new StringBuilder("trusted-strategy-quarantine-authority-facts-v1|"); for (int i = 0; i < v.length; i++) { ContractValues.appendCanonical(b, "v" + i, String.valueOf(v[i])); } return b.toString(); }
}
