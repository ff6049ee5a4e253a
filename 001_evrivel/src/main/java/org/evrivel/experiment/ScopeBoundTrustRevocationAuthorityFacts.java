/*
 * Records the facts behind a scope-bound trust revocation, together with a canonical string and
 * its sha256 identity. capture first re-runs the regression response policy on the given facts and
 * requires the result to equal the one supplied, then builds the canonical form and identity. The
 * constructor recomputes the canonical form from the fields and rejects any record whose stored
 * form or identity disagrees. So every instance, whether captured or rebuilt, carries an identity
 * that matches its fields.
 */
package org.evrivel.experiment;

/** Identity-checked facts behind a scope-bound trust revocation. */
public record ScopeBoundTrustRevocationAuthorityFacts(
        TrustedStrategyRegressionResponseFacts responseFacts,
        TrustedStrategyRegressionResponsePolicy.Result responseResult,
        String expectedResponseIdentity,
        String trustProvenanceIdentity,
        String currentTrustProvenanceIdentity,
        String affectedScope,
        String remainingScope,
        boolean remainingScopeRepresentable,
        String causalEvidenceIdentity,
        String currentCausalEvidenceIdentity,
        String lifecycleBaseIdentity,
        String currentLifecycleBaseIdentity,
        String currentRegistryHead,
        boolean runtimeSideExact,
        boolean contextExact,
        String canonicalForm,
        String identity) {
    /**
     * Only the identities of responseFacts and responseResult enter the canonical form, not the
     * whole objects. A null responseFacts or responseResult throws here.
     */
    public ScopeBoundTrustRevocationAuthorityFacts {
        var expectedCanonical = canonical(
                responseFacts.identity(),
                responseResult.responseIdentity(),
                expectedResponseIdentity,
                trustProvenanceIdentity,
                currentTrustProvenanceIdentity,
                affectedScope,
                remainingScope,
                remainingScopeRepresentable,
                causalEvidenceIdentity,
                currentCausalEvidenceIdentity,
                lifecycleBaseIdentity,
                currentLifecycleBaseIdentity,
                currentRegistryHead,
                runtimeSideExact,
                contextExact);
        // Changing any field without recomputing both canonicalForm and identity fails this check.
        if (!expectedCanonical.equals(canonicalForm)
                || !("sha256:" + ContractValues.sha256(expectedCanonical)).equals(identity)) {
            throw new IllegalArgumentException("revocation authority facts mismatch");
        }
    }

    public static ScopeBoundTrustRevocationAuthorityFacts capture(
            TrustedStrategyRegressionResponseFacts responseFacts,
            TrustedStrategyRegressionResponsePolicy.Result responseResult,
            String expectedResponseIdentity,
            String trustProvenanceIdentity,
            String currentTrustProvenanceIdentity,
            String affectedScope,
            String remainingScope,
            boolean remainingScopeRepresentable,
            String causalEvidenceIdentity,
            String currentCausalEvidenceIdentity,
            String lifecycleBaseIdentity,
            String currentLifecycleBaseIdentity,
            String currentRegistryHead,
            boolean runtimeSideExact,
            boolean contextExact) {
        // A fresh policy evaluation must equal the supplied result under its equals, so a result
        // computed from other facts is rejected.
        if (!new TrustedStrategyRegressionResponsePolicy().evaluate(responseFacts).equals(responseResult)) {
            throw new IllegalArgumentException("exact response required");
        }
        // The argument order must match the constructor's call to canonical, because a different
        // order changes the v0, v1 labels and therefore the identity.
        var canonical = canonical(
                responseFacts.identity(),
                responseResult.responseIdentity(),
                expectedResponseIdentity,
                trustProvenanceIdentity,
                currentTrustProvenanceIdentity,
                affectedScope,
                remainingScope,
                remainingScopeRepresentable,
                causalEvidenceIdentity,
                currentCausalEvidenceIdentity,
                lifecycleBaseIdentity,
                currentLifecycleBaseIdentity,
                currentRegistryHead,
                runtimeSideExact,
                contextExact);
        return new ScopeBoundTrustRevocationAuthorityFacts(
                responseFacts,
                responseResult,
                expectedResponseIdentity,
                trustProvenanceIdentity,
                currentTrustProvenanceIdentity,
                affectedScope,
                remainingScope,
                remainingScopeRepresentable,
                causalEvidenceIdentity,
                currentCausalEvidenceIdentity,
                lifecycleBaseIdentity,
                currentLifecycleBaseIdentity,
                currentRegistryHead,
                runtimeSideExact,
                contextExact,
                canonical,
                "sha256:" + ContractValues.sha256(canonical));
    }

    /**
     * Starts from a versioned prefix and appends each value under its position label v0, v1 and
     * onward. String.valueOf renders null as "null" and booleans as "true" or "false".
     */
    private static String canonical(Object... values) {
        var builder = new StringBuilder(
                "scope-bound-trust-revocation-authority-facts-v1|");
        for (var index = 0; index < values.length; index++) {
            ContractValues.appendCanonical(builder, "v" + index, String.valueOf(values[index]));
        }
        return builder.toString();
    }
}
