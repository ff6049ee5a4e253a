/*
 * Decides whether a quarantined trusted strategy may be reviewed for corrective reentry by running
 * the reentry facts through an ordered chain of checks and returning at the first one that fails.
 * Provenance is checked first, then the quarantined disposition, regression evidence, trust
 * auditability, lineage, descendant ambiguity, foreign evidence, freshness, and finally rollback
 * and recovery status. Every Result is built by out, which hashes the facts identity, decision,
 * reason and policy version, and sets every attempted or applied flag to false.
 */
package org.evrivel.experiment;

/** Evidence-only review gate; no action can be requested by this result. */
public final class QuarantinedTrustedStrategyCorrectiveReentryPolicy {

	public static final String POLICY_VERSION =
		"ao-quarantined-trusted-strategy-corrective-reentry-review-v1";

	public enum Decision {
		ELIGIBLE_FOR_CORRECTIVE_REENTRY,
		RETAIN_QUARANTINE,
		NEEDS_MORE_EVIDENCE,
		BLOCKED,
		NO_ACTION
	}

	public enum Reason {
		EXACT_RECOVERABLE_REGRESSION,
		UNSAFE_RECOVERY,
		RECOVERY_UNKNOWN,
		NOT_QUARANTINED,
		PROVENANCE_DRIFT,
		TRUST_HISTORY_MISSING,
		EVIDENCE_DRIFT,
		LINEAGE_CONFLICT,
		ACTIVE_DESCENDANT_AMBIGUITY,
		FOREIGN_EVIDENCE,
		STALE_STATE
	}

	public record Result(
		Decision decision,
		Reason reason,
		String reentryIdentity,
		boolean childRegistrationAttempted,
		boolean releaseAttempted,
		boolean trustRestoreAttempted,
		boolean lifecycleWriteAttempted,
		boolean executionTriggered,
		boolean p2cAttempted,
		boolean permanentApplied
	) {}

	public Result evaluate(QuarantinedTrustedStrategyCorrectiveReentryFacts facts) {
		// Without facts or a quarantine event nothing can be matched, so both cases block as
		// provenance drift; null facts hash an empty identity.
		if (facts == null || facts.quarantineEvent() == null) {
			return out(facts, Decision.BLOCKED, Reason.PROVENANCE_DRIFT);
		}
		var event = facts.quarantineEvent();
		var provenance = event.autonomousTrustedStrategyQuarantineProvenance();
		// The event must be an autonomous trusted-strategy quarantine that carries provenance. Its
		// id, the provenance request identity and the provenance identity must each equal the
		// current value recorded in the facts.
		if (event.eventType() != CandidateDispositionEvent.EventType.AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE
			|| provenance == null
			|| !event.eventId().equals(facts.expectedQuarantineEventIdentity())
			|| !provenance.requestIdentity().equals(facts.currentQuarantineRequestIdentity())
			|| !provenance.identity().equals(facts.currentQuarantineProvenanceIdentity())) {
			return out(facts, Decision.BLOCKED, Reason.PROVENANCE_DRIFT);
		}
		// A strategy that is no longer quarantined yields NO_ACTION rather than a block.
		if (facts.currentDisposition()
			!= CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
			return out(facts, Decision.NO_ACTION, Reason.NOT_QUARANTINED);
		}
		if (!provenance.failureEvidenceIdentity()
			.equals(facts.currentRegressionEvidenceIdentity())) {
			return out(facts, Decision.BLOCKED, Reason.EVIDENCE_DRIFT);
		}
		// A gap in the audit trail asks for more evidence instead of blocking.
		if (!facts.trustHistoryAuditable() || !facts.trustedScopeAuditable()) {
			return out(facts, Decision.NEEDS_MORE_EVIDENCE, Reason.TRUST_HISTORY_MISSING);
		}
		if (!facts.lineageIdentity().equals(facts.currentLineageIdentity())) {
			return out(facts, Decision.BLOCKED, Reason.LINEAGE_CONFLICT);
		}
		if (facts.activeDescendantAmbiguity()) {
			return out(facts, Decision.BLOCKED, Reason.ACTIVE_DESCENDANT_AMBIGUITY);
		}
		if (facts.foreignEvidence()) return out(facts, Decision.BLOCKED, Reason.FOREIGN_EVIDENCE);
		// All eight freshness flags must hold; a single stale flag blocks.
		if (!(facts.specFresh() && facts.fingerprintFresh() && facts.registryFresh()
			&& facts.sourceFresh() && facts.sessionFresh() && facts.reloadFresh()
			&& facts.contextFresh() && facts.runtimeFresh())) {
			return out(facts, Decision.BLOCKED, Reason.STALE_STATE);
		}
		var unsafe = QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus.UNSAFE;
		// Order matters here: a rollback status of UNSAFE with a recovery status of UNKNOWN gives
		// RETAIN_QUARANTINE, because the unsafe check runs first.
		if (facts.rollbackStatus() == unsafe || facts.recoveryStatus() == unsafe) {
			return out(facts, Decision.RETAIN_QUARANTINE, Reason.UNSAFE_RECOVERY);
		}
		var unknown = QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus.UNKNOWN;
		if (facts.rollbackStatus() == unknown || facts.recoveryStatus() == unknown) {
			return out(facts, Decision.NEEDS_MORE_EVIDENCE, Reason.RECOVERY_UNKNOWN);
		}
		// This is reached only when every earlier check passed and neither status is UNSAFE or
		// UNKNOWN.
		return out(facts, Decision.ELIGIBLE_FOR_CORRECTIVE_REENTRY,
			Reason.EXACT_RECOVERABLE_REGRESSION);
	}

	private static Result out(
		QuarantinedTrustedStrategyCorrectiveReentryFacts facts, Decision decision, Reason reason
	) {
		var value = (facts == null ? "" : facts.identity()) + "|" + decision + "|" + reason
			+ "|" + POLICY_VERSION;
		return new Result(decision, reason, "sha256:" + ContractValues.sha256(value), false, false,
			false, false, false, false, false);
	}
}
