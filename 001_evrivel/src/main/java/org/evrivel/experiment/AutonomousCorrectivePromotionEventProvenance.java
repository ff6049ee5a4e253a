/*
 * Holds the provenance of an autonomous corrective promotion event and validates it on
 * construction. Seven identity fields must be references of the form "sha256:" followed by 64
 * lowercase hex digits. The scope, runtime side, parent candidate id and policy version need only
 * pass ContractValues.requireText, and the values it returns are stored.
 */
package org.evrivel.experiment;

public record AutonomousCorrectivePromotionEventProvenance(
        String promotionRequestIdentity,
        String authorityDecisionIdentity,
        String authorityFactsIdentity,
        String reviewIdentity,
        String evidenceSetIdentity,
        String lifecycleBaseIdentity,
        String effectiveScope,
        String runtimeSide,
        String parentCandidateId,
        String quarantineRequestIdentity,
        String policyVersion) {
    public AutonomousCorrectivePromotionEventProvenance {
        promotionRequestIdentity = hash(promotionRequestIdentity);
        authorityDecisionIdentity = hash(authorityDecisionIdentity);
        authorityFactsIdentity = hash(authorityFactsIdentity);
        reviewIdentity = hash(reviewIdentity);
        evidenceSetIdentity = hash(evidenceSetIdentity);
        lifecycleBaseIdentity = hash(lifecycleBaseIdentity);
        effectiveScope = ContractValues.requireText(effectiveScope, "effectiveScope");
        runtimeSide = ContractValues.requireText(runtimeSide, "runtimeSide");
        parentCandidateId = ContractValues.requireText(parentCandidateId, "parentCandidateId");
        quarantineRequestIdentity = hash(quarantineRequestIdentity);
        policyVersion = ContractValues.requireText(policyVersion, "policyVersion");
    }
    /**
     * Text is required first, then the full-string pattern, so uppercase hex or any missing prefix
     * throws.
     */
    private static String hash(String v) {
        v = ContractValues.requireText(v, "identity");
        if (!v.matches("sha256:[0-9a-f]{64}")) throw new IllegalArgumentException("SHA-256 required");
        return v;
    }
}
