/*
 * Immutable record of one corrective reentry intent for a quarantined parent, carrying its own
 * canonical form and sha256 identity. create copies the review identity, the quarantine
 * provenance, lineage and recovery data, and the strategy context out of intent facts, and fixes
 * the budget at one. The constructor rejects any instance whose fields do not reproduce the stored
 * canonical form and identity.
 */
package org.evrivel.experiment;

public record CorrectiveReentryIntent(
        String reviewIdentity,
        CandidateId quarantinedParent,
        String quarantineRequestIdentity,
        String quarantineProvenanceIdentity,
        String priorTrustedScopeIdentity,
        String priorTrustProvenanceIdentity,
        String regressionEvidenceIdentity,
        String lineageIdentity,
        String rollbackStatus,
        String recoveryStatus,
        String strategyIdentity,
        String semanticFingerprint,
        String runtimeSide,
        String contextIdentity,
        int descendantIntentBudget,
        String policyVersion,
        String canonicalForm,
        String identity) {

    /**
     * Rebuilds the canonical form from the fields, so direct construction must supply the exact
     * string and its "sha256:"-prefixed hash; any budget other than 1 is refused as well.
     */
    public CorrectiveReentryIntent {
        var c = canonical(
                reviewIdentity,
                quarantinedParent,
                quarantineRequestIdentity,
                quarantineProvenanceIdentity,
                priorTrustedScopeIdentity,
                priorTrustProvenanceIdentity,
                regressionEvidenceIdentity,
                lineageIdentity,
                rollbackStatus,
                recoveryStatus,
                strategyIdentity,
                semanticFingerprint,
                runtimeSide,
                contextIdentity,
                descendantIntentBudget,
                policyVersion);
        if (descendantIntentBudget != 1
                || !c.equals(canonicalForm)
                || !("sha256:" + ContractValues.sha256(c)).equals(identity)) {
            throw new IllegalArgumentException("corrective reentry intent mismatch");
        }
    }

    /**
     * The review's reentry identity becomes reviewIdentity and the quarantine event's candidate
     * becomes the parent. The provenance supplies the request, scope, trust and failure-evidence
     * identities, and the rollback and recovery statuses are stored by name.
     */
    public static CorrectiveReentryIntent create(CorrectiveReentryIntentFacts f) {
        var e = f.reviewFacts().quarantineEvent();
        var p = e.autonomousTrustedStrategyQuarantineProvenance();
        var s = f.reviewFacts();
        // The constructor rebuilds this string from the stored fields and requires it to be equal,
        // so the value order here must match the order there.
        var c = canonical(
                f.reviewResult().reentryIdentity(),
                e.candidateId(),
                p.requestIdentity(),
                p.identity(),
                p.trustedScopeIdentity(),
                p.trustProvenanceIdentity(),
                p.failureEvidenceIdentity(),
                s.lineageIdentity(),
                s.rollbackStatus(),
                s.recoveryStatus(),
                f.strategyIdentity(),
                f.semanticFingerprint(),
                f.runtimeSide(),
                f.contextIdentity(),
                1,
                CorrectiveReentryIntentPolicy.POLICY_VERSION);
        return new CorrectiveReentryIntent(
                f.reviewResult().reentryIdentity(),
                e.candidateId(),
                p.requestIdentity(),
                p.identity(),
                p.trustedScopeIdentity(),
                p.trustProvenanceIdentity(),
                p.failureEvidenceIdentity(),
                s.lineageIdentity(),
                s.rollbackStatus().name(),
                s.recoveryStatus().name(),
                f.strategyIdentity(),
                f.semanticFingerprint(),
                f.runtimeSide(),
                f.contextIdentity(),
                1,
                CorrectiveReentryIntentPolicy.POLICY_VERSION,
                c,
                "sha256:" + ContractValues.sha256(c));
    }

    /**
     * Each value is appended after String.valueOf under a key v0, v1 and so on, in argument order.
     * A null therefore becomes "null", and reordering the arguments changes both the form and the
     * identity.
     */
    private static String canonical(Object... v) {
        var b = new StringBuilder("corrective-reentry-intent-v1|");
        for (int i = 0; i < v.length; i++) {
            ContractValues.appendCanonical(b, "v" + i, String.valueOf(v[i]));
        }
        return b.toString();
    }
}
