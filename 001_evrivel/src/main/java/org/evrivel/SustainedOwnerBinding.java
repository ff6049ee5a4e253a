/*
 * Ties an activation intent to an owner generation and an ownership transition through hash-form
 * identities, all validated at construction. bind builds a binding from an intent. exactlyBinds
 * compares only the intent-derived fields, so one intent matches bindings across owner generations
 * and transition ids. Only the mechanism "FBB_VARINT_VECTOR" is accepted.
 */
package org.evrivel;

import java.util.Objects;

/** Stable, revision-independent binding from an activation intent to ownership. */
public record SustainedOwnerBinding(String mechanism,
                                    long ownerGeneration,
                                    String intentId,
                                    long activationGeneration,
                                    String vectorIdentity,
                                    String transitionId,
                                    String provenanceIdentity) {
    /** Binding without a provenance identity; it is stored as the empty string. */
    public SustainedOwnerBinding(String mechanism,
                                 long ownerGeneration,
                                 String intentId,
                                 long activationGeneration,
                                 String vectorIdentity,
                                 String transitionId) {
        // Passes "" as the provenance, which the compact constructor exempts from the hash check.
        this(mechanism, ownerGeneration, intentId, activationGeneration,
                vectorIdentity, transitionId, "");
    }

    /**
     * A generation of 0 or below is rejected. Each id must be "sha256:" followed by 64 lowercase
     * hex digits. The provenance may be empty or have the same form.
     */
    public SustainedOwnerBinding {
        if (!"FBB_VARINT_VECTOR".equals(mechanism)) {
            throw new IllegalArgumentException("unsupported mechanism");
        }
        if (ownerGeneration <= 0 || activationGeneration <= 0) {
            throw new IllegalArgumentException("owner/activation generations must be positive");
        }
        requireHash(intentId, "intentId");
        requireHash(vectorIdentity, "vectorIdentity");
        requireHash(transitionId, "transitionId");
        if (!provenanceIdentity.isEmpty()) requireHash(provenanceIdentity, "provenanceIdentity");
    }

    /**
     * The constructor still validates the copied fields. An intent with a non-hash id, or a
     * transitionId not in sha256 form, throws IllegalArgumentException.
     */
    public static SustainedOwnerBinding bind(long ownerGeneration,
                                             SustainedActivationIntent intent,
                                             String transitionId) {
        Objects.requireNonNull(intent, "intent");
        return new SustainedOwnerBinding("FBB_VARINT_VECTOR", ownerGeneration, intent.intentId(),
                intent.activationGeneration(), intent.vectorIdentity(), transitionId,
                intent.provenanceIdentity());
    }

    /**
     * Returns false for a null intent. ownerGeneration and transitionId are not compared; callers
     * needing those use equals, as recovery does.
     */
    public boolean exactlyBinds(SustainedActivationIntent intent) {
        return intent != null
                && "FBB_VARINT_VECTOR".equals(mechanism)
                && intentId.equals(intent.intentId())
                && activationGeneration == intent.activationGeneration()
                && vectorIdentity.equals(intent.vectorIdentity())
                && provenanceIdentity.equals(intent.provenanceIdentity());
    }

    private static void requireHash(String value, String field) {
        // String.matches requires the whole value to match, so uppercase hex, a different prefix
        // or any length other than 64 digits is rejected.
        if (value == null || !value.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException(field + " must be sha256");
        }
    }
}
