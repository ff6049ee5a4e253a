/*
 * Holds supersession provenance as fourteen strings and rejects construction if any of them fails
 * ContractValues.requireText.
 */
package org.evrivel.experiment;

public record AutonomousCorrectiveSupersessionEventProvenance(
        String supersessionRequestIdentity, String reviewIdentity, String reviewFactsIdentity,
        String lineageIdentity, String quarantineRequestIdentity, String trustRequestIdentity,
        String quarantineProvenance, String trustProvenance, String parentEvidenceSetIdentity,
        String childEvidenceSetIdentity, String coverageIdentity, String trustedScopeIdentity,
        String lifecycleBaseIdentity, String policyVersion) {
    public AutonomousCorrectiveSupersessionEventProvenance {
        // Only the check is applied and the returned values are not assigned, so fields keep what
        // was passed. No SHA-256 format check is made here.
        for (String v : new String[] { supersessionRequestIdentity, reviewIdentity, reviewFactsIdentity, lineageIdentity, quarantineRequestIdentity, trustRequestIdentity, quarantineProvenance, trustProvenance, parentEvidenceSetIdentity, childEvidenceSetIdentity, coverageIdentity, trustedScopeIdentity, lifecycleBaseIdentity, policyVersion }) ContractValues.requireText(v, "supersession provenance value");
    }
}
