/*
 * Holds the identities that tie an autonomous quarantine event to its request, preflight decision,
 * facts, lifecycle base and causal record; construction rejects any identity not in sha256 form
 * and any blank policy version.
 */
package org.evrivel.experiment;

/** Provenance for the autonomous quarantine event. */
public record AutonomousQuarantineEventProvenance(
        String requestIdentity,
        String preflightDecisionIdentity,
        String factsIdentity,
        String lifecycleBaseIdentity,
        String causalRecordIdentity,
        String policyVersion
) {
    public AutonomousQuarantineEventProvenance {
        requestIdentity = hash(requestIdentity);
        preflightDecisionIdentity = hash(preflightDecisionIdentity);
        factsIdentity = hash(factsIdentity);
        lifecycleBaseIdentity = hash(lifecycleBaseIdentity);
        causalRecordIdentity = hash(causalRecordIdentity);
        policyVersion = ContractValues.requireText(policyVersion, "policyVersion");
    }
    /**
     * Only the format is checked and the value is returned unchanged; uppercase hex or a missing
     * "sha256:" prefix is rejected.
     */
    private static String hash(String value) {
        value = ContractValues.requireText(value, "identity");
        if (!value.matches("sha256:[0-9a-f]{64}")) throw new IllegalArgumentException("SHA-256 identity required");
        return value;
    }
}
