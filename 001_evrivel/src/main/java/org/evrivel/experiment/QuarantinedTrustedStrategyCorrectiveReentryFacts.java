/*
 * Immutable capture of the evidence a corrective-reentry review needs about a quarantined trusted
 * strategy: the quarantine event and expected identities, auditability, lineage, recovery statuses
 * and eight freshness flags. All fields except canonicalForm and identity are serialized by
 * canonical, and identity is "sha256:" plus the hash of that form. capture computes both values,
 * so its records pass the constructor check. Direct construction must supply matching values or it
 * throws.
 */
package org.evrivel.experiment;

public record QuarantinedTrustedStrategyCorrectiveReentryFacts(
	CandidateDispositionEvent quarantineEvent,
	String expectedQuarantineEventIdentity,
	CandidateLifecycleSnapshot.CandidateDisposition currentDisposition,
	String currentQuarantineRequestIdentity,
	String currentQuarantineProvenanceIdentity,
	String currentRegressionEvidenceIdentity,
	boolean trustHistoryAuditable,
	boolean trustedScopeAuditable,
	String lineageIdentity,
	String currentLineageIdentity,
	RecoveryStatus rollbackStatus,
	RecoveryStatus recoveryStatus,
	boolean activeDescendantAmbiguity,
	boolean foreignEvidence,
	boolean specFresh,
	boolean fingerprintFresh,
	boolean registryFresh,
	boolean sourceFresh,
	boolean sessionFresh,
	boolean reloadFresh,
	boolean contextFresh,
	boolean runtimeFresh,
	String canonicalForm,
	String identity
) {
	/**
	 * The reentry policy checks for UNSAFE before UNKNOWN, so UNSAFE takes precedence when the two
	 * statuses differ.
	 */
	public enum RecoveryStatus { SUFFICIENT, UNKNOWN, UNSAFE }

	public QuarantinedTrustedStrategyCorrectiveReentryFacts {
		// Recomputes the canonical form from the component values, using an empty string as the
		// event id when there is no event. A changed field or a wrongly ordered argument changes
		// this string, and the check below then rejects the record.
		var expected = canonical(quarantineEvent == null ? "" : quarantineEvent.eventId(),
			expectedQuarantineEventIdentity, currentDisposition, currentQuarantineRequestIdentity,
			currentQuarantineProvenanceIdentity, currentRegressionEvidenceIdentity,
			trustHistoryAuditable, trustedScopeAuditable, lineageIdentity, currentLineageIdentity,
			rollbackStatus, recoveryStatus, activeDescendantAmbiguity, foreignEvidence, specFresh,
			fingerprintFresh, registryFresh, sourceFresh, sessionFresh, reloadFresh, contextFresh,
			runtimeFresh);
		if (!expected.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
			throw new IllegalArgumentException("reentry facts mismatch");
		}
	}

	public static QuarantinedTrustedStrategyCorrectiveReentryFacts capture(
		CandidateDispositionEvent event, String expected,
		CandidateLifecycleSnapshot.CandidateDisposition disposition, String request,
		String provenance, String evidence, boolean history, boolean scope, String lineage,
		String currentLineage, RecoveryStatus rollback, RecoveryStatus recovery,
		boolean activeChild, boolean foreign, boolean spec, boolean fingerprint,
		boolean registry, boolean source, boolean session, boolean reload, boolean context,
		boolean runtime
	) {
		var canonical = canonical(event == null ? "" : event.eventId(), expected, disposition,
			request, provenance, evidence, history, scope, lineage, currentLineage, rollback,
			recovery, activeChild, foreign, spec, fingerprint, registry, source, session, reload,
			context, runtime);
		return new QuarantinedTrustedStrategyCorrectiveReentryFacts(event, expected, disposition,
			request, provenance, evidence, history, scope, lineage, currentLineage, rollback,
			recovery, activeChild, foreign, spec, fingerprint, registry, source, session, reload,
			context, runtime, canonical, "sha256:" + ContractValues.sha256(canonical));
	}

	/**
	 * Each value goes through String.valueOf, so null becomes "null" and enums and booleans become
	 * their names. Each is appended under a positional key v0, v1 and so on. Argument order
	 * therefore defines the format, and capture and the constructor must pass values in the same
	 * order.
	 */
	private static String canonical(Object... values) {
		var builder = new StringBuilder(
			"quarantined-trusted-corrective-reentry-facts-v1|");
		for (int i = 0; i < values.length; i++) {
			ContractValues.appendCanonical(builder, "v" + i, String.valueOf(values[i]));
		}
		return builder.toString();
	}
}
