/*
 * Wraps the parent-supersession review policy and records a flattened, string-only Snapshot of the
 * most recently evaluated facts, together with the decision, reason and review identity they
 * produced. evaluate is synchronized, so the policy call and the snapshot write happen as one
 * step. snapshot reads the volatile field without locking and can be called at any time.
 */
package org.evrivel.experiment;

public final class QuarantinedParentSupersessionReviewPreflight {
	private final QuarantinedParentSupersessionReviewPolicy policy =
		new QuarantinedParentSupersessionReviewPolicy();
	/**
	 * Starts as a placeholder snapshot, so snapshot() returns non-null even before the first
	 * evaluate; a null facts argument leaves the previous snapshot unchanged.
	 */
	private volatile Snapshot last = empty();

	public synchronized QuarantinedParentSupersessionReviewPolicy.Result evaluate(
		QuarantinedParentSupersessionReviewFacts facts
	) {
		var result = policy.evaluate(facts);
		if (facts != null) {
			var current = facts.currentFacts();
			// The scope lists are comma-joined, so scopes a and b become "a,b" and an empty list
			// becomes an empty string. The seven action flags are recorded as false, matching the
			// policy result.
			last = new Snapshot(
				current.parent().value(), current.child().value(), current.lineageIdentity(),
				current.parentDisposition().name(), current.childDisposition().name(),
				current.quarantineProvenance(), current.trustProvenance(),
				current.parentEvidenceSetIdentity(), current.childEvidenceSetIdentity(),
				current.coverage().health().name(), String.join(",", current.coverage().coveredScopes()),
				String.join(",", current.coverage().uncoveredScopes()),
				current.childTrustedScope().effectiveScope(), result.decision().name(),
				result.reason().name(), result.reviewIdentity(), false, false, false, false, false, false,
				false
			);
		}
		return result;
	}

	public Snapshot snapshot() { return last; }

	private static Snapshot empty() {
		// Placeholder values are blank identities, UNKNOWN for both dispositions and for coverage
		// health, and NO_ACTION with APPROVAL_NOT_ELIGIBLE as the decision and reason.
		return new Snapshot(
			"", "", "", "UNKNOWN", "UNKNOWN", "", "", "", "", "UNKNOWN", "", "", "", "NO_ACTION",
			"APPROVAL_NOT_ELIGIBLE", "", false, false, false, false, false, false, false
		);
	}

	public record Snapshot(
		String parent,
		String child,
		String lineageIdentity,
		String parentDisposition,
		String childDisposition,
		String quarantineProvenance,
		String trustProvenance,
		String harmfulEvidenceSet,
		String trustedEvidenceSet,
		String coverageHealth,
		String coveredScopes,
		String uncoveredScopes,
		String trustedScope,
		String decision,
		String reason,
		String reviewIdentity,
		boolean parentReleased,
		boolean parentSuperseded,
		boolean parentRehabilitated,
		boolean lifecycleWriteAttempted,
		boolean p2cAttempted,
		boolean executionTriggered,
		boolean permanentApplied
	) {}
}
