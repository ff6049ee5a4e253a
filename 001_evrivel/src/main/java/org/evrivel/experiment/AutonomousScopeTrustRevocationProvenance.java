/*
 * Binds the facts behind a scoped trust revocation to one SHA-256 identity. create copies the
 * request's fields, the authority identity and the facts identity into the record, then computes
 * the canonical text and digest. The constructor rebuilds that text and rejects any record whose
 * stored canonicalForm or identity disagrees, so a record built by hand passes only when it is
 * consistent.
 */
package org.evrivel.experiment;

/** Provenance root for a scoped trust revocation. */
public record AutonomousScopeTrustRevocationProvenance(
        String requestIdentity,
        String authorityIdentity,
        String authorityFactsIdentity,
        String regressionResponseIdentity,
        String trustProvenanceIdentity,
        String priorScopeIdentity,
        String affectedScope,
        String remainingScope,
        String evidenceIdentity,
        String lifecycleBaseIdentity,
        String policyVersion,
        String canonicalForm,
        String identity) {

    /**
     * Checks eleven values in a fixed order. A null field becomes the text "null" through
     * canonical, so nulls are hashed instead of rejected here.
     */
    public AutonomousScopeTrustRevocationProvenance {
        String c =
                canonical(
                        requestIdentity,
                        authorityIdentity,
                        authorityFactsIdentity,
                        regressionResponseIdentity,
                        trustProvenanceIdentity,
                        priorScopeIdentity,
                        affectedScope,
                        remainingScope,
                        evidenceIdentity,
                        lifecycleBaseIdentity,
                        policyVersion);
        // Comparing both canonicalForm and identity makes a change to any field detectable unless
        // both stored values are recomputed together.
        if (!c.equals(canonicalForm)
                || !("sha256:" + ContractValues.sha256(c)).equals(identity)) {
            throw new IllegalArgumentException(
                    "revocation provenance mismatch");
        }
    }

    /**
     * priorScopeIdentity comes from the request's trusted scope identity, and the policy version
     * is always the fixed v1 label. The argument order here must match the constructor's, or every
     * created record fails its own check.
     */
    public static AutonomousScopeTrustRevocationProvenance create(
            ScopeBoundTrustRevocationAuthorityFacts facts,
            ScopeBoundTrustRevocationAuthorityPolicy.Result result) {
        ScopeBoundTrustRevocationRequest request = result.request();
        String canonicalText =
                canonical(
                        request.identity(),
                        result.authorityIdentity(),
                        facts.identity(),
                        request.regressionResponseIdentity(),
                        request.trustProvenanceIdentity(),
                        request.trustedScopeIdentity(),
                        request.affectedScope(),
                        request.remainingScope(),
                        request.causalEvidenceIdentity(),
                        request.lifecycleBaseIdentity(),
                        "ao-scope-bound-trust-revocation-authority-v1");
        return new AutonomousScopeTrustRevocationProvenance(
                request.identity(),
                result.authorityIdentity(),
                facts.identity(),
                request.regressionResponseIdentity(),
                request.trustProvenanceIdentity(),
                request.trustedScopeIdentity(),
                request.affectedScope(),
                request.remainingScope(),
                request.causalEvidenceIdentity(),
                request.lifecycleBaseIdentity(),
                "ao-scope-bound-trust-revocation-authority-v1",
                canonicalText,
                "sha256:" + ContractValues.sha256(canonicalText));
    }

    /**
     * Fields are labelled only by position (v0, v1, ...), so the meaning of each value depends
     * entirely on argument order. String.valueOf turns a null value into the text "null".
     */
    private static String canonical(Object... values) {
        StringBuilder builder =
                new StringBuilder(
                        "autonomous-scope-trust-revocation-v1|");
        for (int i = 0; i < values.length; i++) {
            ContractValues.appendCanonical(
                    builder, "v" + i, String.valueOf(values[i]));
        }
        return builder.toString();
    }
}
