package org.evrivel;

import org.evrivel.experiment.CandidateId;
import org.evrivel.experiment.TrustedSustainedIntentProvenanceHandoff;

/**
 * Immutable intent to sustain one physical vector for one candidate. Schema 1 intents carry no
 * provenance; schema 2 intents carry the trusted provenance handoff they were created from.
 */
public record SustainedActivationIntent(int schemaVersion,
                                        String intentId,
                                        long activationGeneration,
                                        long expectedOwnerGeneration,
                                        CandidateId candidateId,
                                        String candidateImplementationVersion,
                                        String catalogDefinitionIdentity,
                                        String sustainedExecutorBindingIdentity,
                                        PhysicalVectorSpec vector,
                                        String originatingDecisionIdentity,
                                        String sourceEvidenceIdentity,
                                        String environmentBindingIdentity,
                                        long createdAtEpochMs,
                                        String predecessorIntentId,
                                        TrustedSustainedIntentProvenanceHandoff.Handoff provenance) {
    public enum ProvenanceStatus { EXACT_BOUND, LEGACY_UNBOUND }

    /**
     * intentId must equal the hash recomputed from every other field, so an intent whose stored
     * fields were changed without its id is rejected.
     */
    public SustainedActivationIntent {
        String expected = intentIdentity(schemaVersion, activationGeneration, expectedOwnerGeneration,
                candidateId, candidateImplementationVersion, catalogDefinitionIdentity,
                sustainedExecutorBindingIdentity, vector, originatingDecisionIdentity,
                sourceEvidenceIdentity, environmentBindingIdentity, createdAtEpochMs,
                predecessorIntentId, provenance == null ? "" : provenance.identity());
        if (!expected.equals(intentId)) {
            throw new IllegalArgumentException("intent identity mismatch");
        }
    }

    /** Restores a legacy schema-1 intent, which has no provenance. */
    static SustainedActivationIntent restore(long activationGeneration, long expectedOwnerGeneration,
            CandidateId candidateId, String candidateImplementationVersion, String catalogDefinitionIdentity,
            String sustainedExecutorBindingIdentity, PhysicalVectorSpec vector,
            String originatingDecisionIdentity, String sourceEvidenceIdentity,
            String environmentBindingIdentity, long createdAtEpochMs, String predecessorIntentId,
            String intentId) {
        return new SustainedActivationIntent(1, intentId, activationGeneration, expectedOwnerGeneration,
                candidateId, candidateImplementationVersion, catalogDefinitionIdentity,
                sustainedExecutorBindingIdentity, vector, originatingDecisionIdentity, sourceEvidenceIdentity,
                environmentBindingIdentity, createdAtEpochMs, predecessorIntentId, null);
    }

    /** Restores a schema-2 intent bound to its trusted provenance. */
    static SustainedActivationIntent restoreTrusted(long activationGeneration, long expectedOwnerGeneration,
            CandidateId candidateId, String candidateImplementationVersion, String catalogDefinitionIdentity,
            String sustainedExecutorBindingIdentity, PhysicalVectorSpec vector,
            String originatingDecisionIdentity, String sourceEvidenceIdentity,
            String environmentBindingIdentity, long createdAtEpochMs, String predecessorIntentId,
            String intentId, TrustedSustainedIntentProvenanceHandoff.Handoff provenance) {
        return new SustainedActivationIntent(2, intentId, activationGeneration, expectedOwnerGeneration,
                candidateId, candidateImplementationVersion, catalogDefinitionIdentity,
                sustainedExecutorBindingIdentity, vector, originatingDecisionIdentity, sourceEvidenceIdentity,
                environmentBindingIdentity, createdAtEpochMs, predecessorIntentId, provenance);
    }

    public String vectorIdentity() {
        return vector.vectorIdentity();
    }

    /** The provenance identity, or "" for a legacy intent. */
    public String provenanceIdentity() {
        return provenance == null ? "" : provenance.identity();
    }

    public ProvenanceStatus provenanceStatus() {
        return provenance == null ? ProvenanceStatus.LEGACY_UNBOUND : ProvenanceStatus.EXACT_BOUND;
    }

    /**
     * "sha256:" plus the hash of every field in a fixed order. The vector enters through its
     * identity; schema 2 adds the provenance identity as a last field.
     */
    static String intentIdentity(int schemaVersion, long activationGeneration, long expectedOwnerGeneration,
            CandidateId candidateId, String candidateImplementationVersion, String catalogDefinitionIdentity,
            String sustainedExecutorBindingIdentity, PhysicalVectorSpec vector,
            String originatingDecisionIdentity, String sourceEvidenceIdentity,
            String environmentBindingIdentity, long createdAtEpochMs, String predecessorIntentId,
            String provenanceIdentity) {
        StringBuilder c = new StringBuilder(1024);
        PhysicalVectorSpec.append(c, "schemaVersion", Integer.toString(schemaVersion));
        PhysicalVectorSpec.append(c, "activationGeneration", Long.toString(activationGeneration));
        PhysicalVectorSpec.append(c, "expectedOwnerGeneration", Long.toString(expectedOwnerGeneration));
        PhysicalVectorSpec.append(c, "candidateId", candidateId.value());
        PhysicalVectorSpec.append(c, "candidateImplementationVersion", candidateImplementationVersion);
        PhysicalVectorSpec.append(c, "catalogDefinitionIdentity", catalogDefinitionIdentity);
        PhysicalVectorSpec.append(c, "sustainedExecutorBindingIdentity", sustainedExecutorBindingIdentity);
        PhysicalVectorSpec.append(c, "vectorIdentity", vector.vectorIdentity());
        PhysicalVectorSpec.append(c, "originatingDecisionIdentity", originatingDecisionIdentity);
        PhysicalVectorSpec.append(c, "sourceEvidenceIdentity", sourceEvidenceIdentity);
        PhysicalVectorSpec.append(c, "environmentBindingIdentity", environmentBindingIdentity);
        PhysicalVectorSpec.append(c, "createdAtEpochMs", Long.toString(createdAtEpochMs));
        PhysicalVectorSpec.append(c, "predecessorIntentId", predecessorIntentId);
        if (schemaVersion >= 2) {
            PhysicalVectorSpec.append(c, "provenanceIdentity", provenanceIdentity);
        }
        return "sha256:" + PhysicalVectorSpec.sha256(c.toString());
    }
}
