/*
 * Pairs a corrective reentry review and its result with values recorded at review time and their
 * current counterparts, plus descendant-intent counters and flags. The whole record is sealed by a
 * canonical form and a sha256 identity. capture re-runs the review policy on the given facts and
 * requires an equal result, then builds the canonical form; the constructor rebuilds that form to
 * check the seal. Recorded and current values are compared by CorrectiveReentryIntentPolicy, not
 * here.
 */
package org.evrivel.experiment;

public record CorrectiveReentryIntentFacts(
        QuarantinedTrustedStrategyCorrectiveReentryFacts reviewFacts,
        QuarantinedTrustedStrategyCorrectiveReentryPolicy.Result reviewResult,
        String expectedReviewIdentity,
        String currentQuarantineProvenanceIdentity,
        String currentRegressionEvidenceIdentity,
        String currentTrustedScopeIdentity,
        String currentLineageIdentity,
        String strategyIdentity,
        String currentStrategyIdentity,
        String semanticFingerprint,
        String currentSemanticFingerprint,
        String runtimeSide,
        String currentRuntimeSide,
        String contextIdentity,
        String currentContextIdentity,
        int maximumDescendantIntents,
        int consumedDescendantIntents,
        boolean activeDescendantAmbiguity,
        boolean foreignEvidence,
        String canonicalForm,
        String identity) {

    /**
     * Only the review facts identity and the result's reentry identity enter the form, not the
     * whole objects, so both objects must be non-null or this dereference throws.
     */
    public CorrectiveReentryIntentFacts {
        var c = canonical(
                reviewFacts.identity(),
                reviewResult.reentryIdentity(),
                expectedReviewIdentity,
                currentQuarantineProvenanceIdentity,
                currentRegressionEvidenceIdentity,
                currentTrustedScopeIdentity,
                currentLineageIdentity,
                strategyIdentity,
                currentStrategyIdentity,
                semanticFingerprint,
                currentSemanticFingerprint,
                runtimeSide,
                currentRuntimeSide,
                contextIdentity,
                currentContextIdentity,
                maximumDescendantIntents,
                consumedDescendantIntents,
                activeDescendantAmbiguity,
                foreignEvidence);
        // Negative counters are refused here; whether they fit the budget is decided by the
        // policy.
        if (maximumDescendantIntents < 0
                || consumedDescendantIntents < 0
                || !c.equals(canonicalForm)
                || !("sha256:" + ContractValues.sha256(c)).equals(identity)) {
            throw new IllegalArgumentException("reentry intent facts mismatch");
        }
    }

    public static CorrectiveReentryIntentFacts capture(
            QuarantinedTrustedStrategyCorrectiveReentryFacts f,
            QuarantinedTrustedStrategyCorrectiveReentryPolicy.Result r,
            String expected,
            String provenance,
            String evidence,
            String scope,
            String lineage,
            String strategy,
            String currentStrategy,
            String fingerprint,
            String currentFingerprint,
            String runtime,
            String currentRuntime,
            String context,
            String currentContext,
            int maximum,
            int consumed,
            boolean active,
            boolean foreign) {
        // The supplied result must equal a fresh evaluation of the same facts, so a result
        // produced from other facts is refused before anything is built.
        if (!new QuarantinedTrustedStrategyCorrectiveReentryPolicy().evaluate(f).equals(r)) {
            throw new IllegalArgumentException("exact review required");
        }
        // The order must match the constructor's canonical call exactly; shifting one slot yields
        // a different form, and the constructor then throws "reentry intent facts mismatch".
        var v = new Object[] {
            f.identity(),
            r.reentryIdentity(),
            expected,
            provenance,
            evidence,
            scope,
            lineage,
            strategy,
            currentStrategy,
            fingerprint,
            currentFingerprint,
            runtime,
            currentRuntime,
            context,
            currentContext,
            maximum,
            consumed,
            active,
            foreign
        };
        var c = canonical(v);
        return new CorrectiveReentryIntentFacts(
                f,
                r,
                expected,
                provenance,
                evidence,
                scope,
                lineage,
                strategy,
                currentStrategy,
                fingerprint,
                currentFingerprint,
                runtime,
                currentRuntime,
                context,
                currentContext,
                maximum,
                consumed,
                active,
                foreign,
                c,
                "sha256:" + ContractValues.sha256(c));
    }

    /**
     * Uses the same keyed layout as the intent's canonical form but a different prefix, so a facts
     * string can never equal an intent string.
     */
    private static String canonical(Object... v) {
        var b = new StringBuilder("corrective-reentry-intent-facts-v1|");
        for (int i = 0; i < v.length; i++) {
            ContractValues.appendCanonical(b, "v" + i, String.valueOf(v[i]));
        }
        return b.toString();
    }
}
