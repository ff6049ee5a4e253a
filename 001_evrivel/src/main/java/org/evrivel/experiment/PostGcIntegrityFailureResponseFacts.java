/*
 * Records the facts of a post-GC integrity failure together with their canonical string and its
 * SHA-256 identity. capture re-evaluates the integrity facts with a fresh
 * PostGcKnowledgeIntegrityPolicy, requires the supplied result to equal that outcome, builds the
 * canonical form and hands it to the constructor. The constructor recomputes the same form from
 * its own arguments and throws unless both the stored form and the identity match, so no instance
 * can be built whose fields disagree with its identity.
 */
package org.evrivel.experiment;

/**
 * Integrity failure facts bound to an exact integrity result and identified by the SHA-256 of their canonical form.
 */
public record PostGcIntegrityFailureResponseFacts(
        PostGcKnowledgeIntegrityFacts integrityFacts,
        PostGcKnowledgeIntegrityPolicy.Result integrityResult,
        String expectedIntegrityVerificationIdentity,
        String expectedGcRequestIdentity,
        PostGcIntegrityFailureClass failureClass,
        String affectedDomains,
        boolean reconstructionViable,
        boolean exactDurableAuthoritativeSourceAvailable,
        boolean gcPathUnsafe,
        String dependencyFacts,
        String reconstructionFacts,
        String canonicalForm,
        String identity) {
    public PostGcIntegrityFailureResponseFacts(
            PostGcKnowledgeIntegrityFacts integrityFacts,
            PostGcKnowledgeIntegrityPolicy.Result integrityResult,
            String expectedIntegrityVerificationIdentity,
            String expectedGcRequestIdentity,
            PostGcIntegrityFailureClass failureClass,
            String affectedDomains,
            boolean reconstructionViable,
            boolean exactDurableAuthoritativeSourceAvailable,
            boolean gcPathUnsafe,
            String dependencyFacts,
            String reconstructionFacts,
            String canonicalForm,
            String identity) {
        // Integrity facts, result and failure class must be present; the plain string fields are
        // not checked and may be null.
        if (integrityFacts == null || integrityResult == null || failureClass == null) {
            throw new IllegalArgumentException("complete failure response facts required");
        }
        // Only the identities of the integrity facts and result enter the form, not their full
        // contents. The argument order must match capture's array, or every capture throws.
        String c = canonical(
                integrityFacts.identity(),
                integrityResult.integrityVerificationIdentity(),
                expectedIntegrityVerificationIdentity,
                expectedGcRequestIdentity,
                failureClass,
                affectedDomains,
                reconstructionViable,
                exactDurableAuthoritativeSourceAvailable,
                gcPathUnsafe,
                dependencyFacts,
                reconstructionFacts);
        // The identity must be "sha256:" followed by the hash of the canonical form; a mismatch in
        // either the form or the identity throws.
        if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity)) {
            throw new IllegalArgumentException("failure response facts identity mismatch");
        }
        this.integrityFacts = integrityFacts;
        this.integrityResult = integrityResult;
        this.expectedIntegrityVerificationIdentity = expectedIntegrityVerificationIdentity;
        this.expectedGcRequestIdentity = expectedGcRequestIdentity;
        this.failureClass = failureClass;
        this.affectedDomains = affectedDomains;
        this.reconstructionViable = reconstructionViable;
        this.exactDurableAuthoritativeSourceAvailable = exactDurableAuthoritativeSourceAvailable;
        this.gcPathUnsafe = gcPathUnsafe;
        this.dependencyFacts = dependencyFacts;
        this.reconstructionFacts = reconstructionFacts;
        this.canonicalForm = canonicalForm;
        this.identity = identity;
    }

    public static PostGcIntegrityFailureResponseFacts capture(
            PostGcKnowledgeIntegrityFacts f,
            PostGcKnowledgeIntegrityPolicy.Result r,
            String expectedVerification,
            String expectedRequest,
            PostGcIntegrityFailureClass failure,
            String domains,
            boolean reconstructionViable,
            boolean sourceAvailable,
            boolean pathUnsafe,
            String dependencies,
            String reconstruction) {
        // Only equality with a fresh evaluation of the same facts is accepted, so a result
        // computed from other facts is rejected.
        if (!new PostGcKnowledgeIntegrityPolicy().evaluate(f).equals(r)) {
            throw new IllegalArgumentException("exact integrity result required");
        }
        Object[] v = new Object[] {
            f.identity(),
            r.integrityVerificationIdentity(),
            expectedVerification,
            expectedRequest,
            failure,
            domains,
            reconstructionViable,
            sourceAvailable,
            pathUnsafe,
            dependencies,
            reconstruction
        };
        String c = canonical(v);
        return new PostGcIntegrityFailureResponseFacts(
                f,
                r,
                expectedVerification,
                expectedRequest,
                failure,
                domains,
                reconstructionViable,
                sourceAvailable,
                pathUnsafe,
                dependencies,
                reconstruction,
                c,
                "sha256:" + ContractValues.sha256(c));
    }

    /**
     * Prefixes a version tag and appends each value under a positional key v0, v1 and so on, so a
     * value's meaning rests on its position. String.valueOf turns null into "null" and booleans
     * into "true" or "false".
     */
    private static String canonical(Object... v) {
        StringBuilder b = new StringBuilder("post-gc-integrity-failure-response-facts-v1|");
        for (int i = 0; i < v.length; i++) {
            ContractValues.appendCanonical(b, "v" + i, String.valueOf(v[i]));
        }
        return b.toString();
    }
}
