/*
 * Binds the facts behind quarantining a trusted strategy to one SHA-256 identity. create takes the
 * request, the authority result and the facts identity, builds canonical text from twelve values
 * and stores that text with its digest. The compact constructor rebuilds the text from the
 * record's own fields and throws when the stored form or identity disagrees, so every instance is
 * internally consistent.
 */
package org.evrivel.experiment;

/** Provenance root for trusted-strategy quarantine. */
public record AutonomousTrustedStrategyQuarantineProvenance(
        String requestIdentity,
        String authorityIdentity,
        String authorityFactsIdentity,
        String regressionResponseIdentity,
        String trustedScopeIdentity,
        String trustProvenanceIdentity,
        String failureEvidenceIdentity,
        String lifecycleBaseIdentity,
        String correctnessState,
        String safetyState,
        String recoveryState,
        String policyVersion,
        String canonicalForm,
        String identity) {

    /**
     * The correctness, safety and recovery states are part of the hash, so a change in any of them
     * gives a new identity. Scope identity comes before trust provenance here, the reverse of the
     * order in the revocation provenance.
     */
    public AutonomousTrustedStrategyQuarantineProvenance {
        String c =
                canonical(
                        requestIdentity,
                        authorityIdentity,
                        authorityFactsIdentity,
                        regressionResponseIdentity,
                        trustedScopeIdentity,
                        trustProvenanceIdentity,
                        failureEvidenceIdentity,
                        lifecycleBaseIdentity,
                        correctnessState,
                        safetyState,
                        recoveryState,
                        policyVersion);
        // The digest is recomputed and compared as "sha256:" plus the hash of the rebuilt text.
        // Any mismatch rejects the record.
        if (!c.equals(canonicalForm)
                || !("sha256:" + ContractValues.sha256(c)).equals(identity)) {
            throw new IllegalArgumentException(
                    "trusted quarantine provenance mismatch");
        }
    }

    /**
     * The policy version is always the fixed v1 authority label. The facts identity fills
     * authorityFactsIdentity, and the other identity and state fields are copied unchanged from
     * the result's request.
     */
    public static AutonomousTrustedStrategyQuarantineProvenance create(
            TrustedStrategyQuarantineAuthorityFacts facts,
            TrustedStrategyQuarantineAuthorityPolicy.Result result) {
        TrustedStrategyQuarantineRequest request = result.request();
        String canonicalText =
                canonical(
                        request.identity(),
                        result.authorityIdentity(),
                        facts.identity(),
                        request.regressionResponseIdentity(),
                        request.trustedScopeIdentity(),
                        request.trustProvenanceIdentity(),
                        request.failureEvidenceIdentity(),
                        request.lifecycleBaseIdentity(),
                        request.correctnessState(),
                        request.safetyState(),
                        request.recoveryState(),
                        "ao-trusted-strategy-quarantine-authority-v1");
        return new AutonomousTrustedStrategyQuarantineProvenance(
                request.identity(),
                result.authorityIdentity(),
                facts.identity(),
                request.regressionResponseIdentity(),
                request.trustedScopeIdentity(),
                request.trustProvenanceIdentity(),
                request.failureEvidenceIdentity(),
                request.lifecycleBaseIdentity(),
                request.correctnessState(),
                request.safetyState(),
                request.recoveryState(),
                "ao-trusted-strategy-quarantine-authority-v1",
                canonicalText,
                "sha256:" + ContractValues.sha256(canonicalText));
    }

    /**
     * Values are labelled only by position after a fixed prefix. Reordering the arguments changes
     * the identity, and null becomes the text "null".
     */
    private static String canonical(Object... values) {
        StringBuilder builder =
                new StringBuilder(
                        "autonomous-trusted-strategy-quarantine-v1|");
        for (int i = 0; i < values.length; i++) {
            ContractValues.appendCanonical(
                    builder, "v" + i, String.valueOf(values[i]));
        }
        return builder.toString();
    }
}
