/*
 * Maps an approved and a freshly recaptured quarantined-parent disposition result to a
 * supersession-review decision and reason. evaluate first requires the approved result to have
 * been eligible, then branches on the current result. Every outcome passes through out, which
 * hashes the policy version, the facts identity, the decision and the reason into a review
 * identity. Every Result has all seven action flags set to false.
 */
package org.evrivel.experiment;

/** Complete-coverage gate only; it never supersedes or rehabilitates. */
public final class QuarantinedParentSupersessionReviewPolicy {

	public static final String POLICY_VERSION = "ao-quarantined-parent-supersession-review-v1";

	public enum Decision {
		ELIGIBLE_FOR_PRODUCTIVE_SUPERSESSION_GATE,
		NEEDS_MORE_EVIDENCE,
		RETAIN_QUARANTINE,
		BLOCKED,
		NO_ACTION
	}

	public enum Reason {
		EXACT_CURRENT_FULL_COVERAGE,
		APPROVAL_NOT_ELIGIBLE,
		COVERAGE_UNKNOWN,
		COVERAGE_INCOMPLETE,
		CHILD_NO_LONGER_HEALTHY,
		RECAPTURE_IDENTITY_DRIFT
	}

	public record Result(
		Decision decision,
		Reason reason,
		String reviewIdentity,
		boolean parentReleased,
		boolean parentSuperseded,
		boolean parentRehabilitated,
		boolean lifecycleWriteAttempted,
		boolean p2cAttempted,
		boolean executionTriggered,
		boolean permanentApplied
	) {}

	public Result evaluate(QuarantinedParentSupersessionReviewFacts facts) {
		// Missing facts still produce a hashed result, with the literal "missing" used in place of
		// a facts identity.
		if (facts == null) return out(null, Decision.BLOCKED, Reason.RECAPTURE_IDENTITY_DRIFT);
		if (facts.approvedResult().decision() != QuarantinedParentDispositionPolicy.Decision
			.ELIGIBLE_FOR_SUPERSESSION_REVIEW) {
			return out(facts, Decision.NO_ACTION, Reason.APPROVAL_NOT_ELIGIBLE);
		}
		// Only the current result's decision picks the branch; a current NEEDS_MORE_EVIDENCE is
		// reported with the reason COVERAGE_UNKNOWN.
		return switch (facts.currentResult().decision()) {
			case NEEDS_MORE_EVIDENCE -> out(facts, Decision.NEEDS_MORE_EVIDENCE, Reason.COVERAGE_UNKNOWN);
			// A current RETAIN_QUARANTINE despite FULL coverage health is read as the child no
			// longer being healthy, and it blocks; any other coverage health keeps the quarantine
			// with the reason COVERAGE_INCOMPLETE.
			case RETAIN_QUARANTINE -> facts.currentFacts().coverage().health()
				== ParentSupersessionScope.Coverage.FULL
				? out(facts, Decision.BLOCKED, Reason.CHILD_NO_LONGER_HEALTHY)
				: out(facts, Decision.RETAIN_QUARANTINE, Reason.COVERAGE_INCOMPLETE);
			// Eligibility passes only if the approved and current captures have equal identities;
			// any difference counts as recapture drift and blocks.
			case ELIGIBLE_FOR_SUPERSESSION_REVIEW ->
				facts.approvedFacts().identity().equals(facts.currentFacts().identity())
					? out(
						facts, Decision.ELIGIBLE_FOR_PRODUCTIVE_SUPERSESSION_GATE,
						Reason.EXACT_CURRENT_FULL_COVERAGE)
					: out(facts, Decision.BLOCKED, Reason.RECAPTURE_IDENTITY_DRIFT);
			// Any other current decision blocks with the same drift reason that is used for null
			// facts.
			default -> out(facts, Decision.BLOCKED, Reason.RECAPTURE_IDENTITY_DRIFT);
		};
	}

	private static Result out(QuarantinedParentSupersessionReviewFacts facts, Decision decision, Reason reason) {
		String id = "sha256:" + ContractValues.sha256(
			POLICY_VERSION + "|" + (facts == null ? "missing" : facts.identity()) + "|" + decision + "|"
				+ reason);
		return new Result(decision, reason, id, false, false, false, false, false, false, false);
	}
}
