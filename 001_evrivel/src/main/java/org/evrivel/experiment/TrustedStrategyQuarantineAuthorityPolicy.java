/*
 * Turns quarantine authority facts into a decision through an ordered series of checks, where the
 * first one that fails chooses the outcome. Only when every check passes does it build a
 * quarantine request. Each result carries a hash identity over the facts, decision, reason,
 * request and policy version.
 */
package org.evrivel.experiment;

/** Deterministic preflight policy for quarantine requests. */
public final class TrustedStrategyQuarantineAuthorityPolicy {
	public static final String POLICY_VERSION = "ao-trusted-strategy-quarantine-authority-v1";
	public enum Decision { ALLOW_QUARANTINE_REQUEST, DEFER, BLOCK, NO_ACTION }
	public enum Reason { EXACT_MATERIAL_RISK, UNCERTAIN, NOT_APPLICABLE, WRONG_RESPONSE_PATH, STALE_OR_MISMATCH, NOT_TRUSTED, UNKNOWN_SCOPE, FOREIGN_EVIDENCE, MATERIAL_FAILURE_NOT_PRESENT }
	/**
	 * The six attempted and applied flags are always false here, because evaluating never writes
	 * anything.
	 */
	public record Result(Decision decision, Reason reason, String authorityIdentity, TrustedStrategyQuarantineRequest request,
			boolean quarantineWriteAttempted, boolean trustMutationAttempted, boolean lifecycleWriteAttempted,
			boolean executionTriggered, boolean p2cAttempted, boolean permanentApplied) { }
	public Result evaluate(TrustedStrategyQuarantineAuthorityFacts f) {
		if (f == null) return out(null, Decision.BLOCK, Reason.STALE_OR_MISMATCH, null);
		TrustedStrategyRegressionResponseFacts rf = f.responseFacts();
		TrustedStrategySurveillanceFacts s = rf.surveillanceFacts();
		TrustedStrategyRegressionResponsePolicy.Result expected = new TrustedStrategyRegressionResponsePolicy().evaluate(rf);
		// Re-evaluating the response policy here catches facts whose stored result was built
		// directly, without capture. Any mismatch between recorded and current identities, or any
		// freshness flag that is false, blocks the request before trust or scope is looked at.
		if (!expected.equals(f.responseResult()) || !expected.responseIdentity().equals(f.expectedResponseIdentity()) || !f.lifecycleBaseIdentity().equals(f.currentLifecycleBaseIdentity()) || !f.trustProvenanceIdentity().equals(f.currentTrustProvenanceIdentity()) || !f.failureEvidenceIdentity().equals(f.currentFailureEvidenceIdentity()) || !f.registryFresh() || !f.sourceFresh() || !f.sessionFresh() || !f.reloadFresh() || !f.contextFresh() || !f.runtimeFresh()) return out(f, Decision.BLOCK, Reason.STALE_OR_MISMATCH, null);
		if (s.disposition() != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED) return out(f, Decision.BLOCK, Reason.NOT_TRUSTED, null);
		if (s.trustedScope().health() != TrustedAuthorityScope.Health.KNOWN) return out(f, Decision.BLOCK, Reason.UNKNOWN_SCOPE, null);
		if (f.foreignEvidence()) return out(f, Decision.BLOCK, Reason.FOREIGN_EVIDENCE, null);
		// NEEDS_MORE_EVIDENCE defers instead of blocking. This check is reached only after the
		// staleness, trust, scope and foreign-evidence checks have passed.
		if (expected.decision() == TrustedStrategyRegressionResponsePolicy.Decision.NEEDS_MORE_EVIDENCE) return out(f, Decision.DEFER, Reason.UNCERTAIN, null);
		if (expected.decision() == TrustedStrategyRegressionResponsePolicy.Decision.RETAIN_TRUST || expected.decision() == TrustedStrategyRegressionResponsePolicy.Decision.NO_ACTION) return out(f, Decision.NO_ACTION, Reason.NOT_APPLICABLE, null);
		if (expected.decision() != TrustedStrategyRegressionResponsePolicy.Decision.ELIGIBLE_FOR_QUARANTINE_GATE) return out(f, Decision.BLOCK, Reason.WRONG_RESPONSE_PATH, null);
		// At least one of the five material flags must be set. For example, fresh matching facts
		// on a trusted, known scope with ELIGIBLE_FOR_QUARANTINE_GATE and only crossScopeHarm true
		// reach ALLOW_QUARANTINE_REQUEST with EXACT_MATERIAL_RISK.
		if (!(f.materialCorrectness() || f.materialSafety() || f.unsafeRecovery() || f.crossScopeHarm() || f.compatibilityCorruption())) return out(f, Decision.BLOCK, Reason.MATERIAL_FAILURE_NOT_PRESENT, null);
		TrustedStrategyQuarantineRequest q = TrustedStrategyQuarantineRequest.create(f);
		return out(f, Decision.ALLOW_QUARANTINE_REQUEST, Reason.EXACT_MATERIAL_RISK, q);
	}
	/**
	 * Null facts or a null request contribute an empty string, so the hashed text for null facts
	 * is "|BLOCK|STALE_OR_MISMATCH||" plus the version.
	 */
	private static Result out(TrustedStrategyQuarantineAuthorityFacts f, Decision d, Reason r, TrustedStrategyQuarantineRequest q) { String c = (f == null ? "" : f.identity()) + "|" + d + "|" + r + "|" + (q == null ? "" : q.identity()) + "|" + POLICY_VERSION; return new Result(d, r, "sha256:" + ContractValues.sha256(c), q, false, false, false, false, false, false); }
}
