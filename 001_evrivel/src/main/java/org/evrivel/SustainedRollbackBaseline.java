/*
 * Pairs an owner binding with a captured physical vector under a sha256 id derived from both.
 * capture computes the id. The canonical constructor recomputes it and rejects any supplied id
 * that differs, so a baseline rebuilt from fields that no longer agree with its id cannot be
 * constructed.
 */
package org.evrivel;

import java.util.Objects;

/** Exact physical baseline captured for an owner binding, identified by its hash. */
public record SustainedRollbackBaseline(SustainedOwnerBinding binding,
                                        PhysicalVectorSpec vector,
                                        String baselineId) {
    public SustainedRollbackBaseline {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(vector, "vector");
        // Recomputes the id from the binding and the vector; equals also rejects a null
        // baselineId.
        String expected = identity(binding, vector);
        if (!expected.equals(baselineId)) {
            throw new IllegalArgumentException("rollback baseline identity mismatch");
        }
    }

    public static SustainedRollbackBaseline capture(SustainedOwnerBinding binding,
                                                   PhysicalVectorSpec vector) {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(vector, "vector");
        return new SustainedRollbackBaseline(binding, vector, identity(binding, vector));
    }

    /**
     * Labelled fields are appended in a fixed order and the result is hashed. Changing the order
     * or any label changes every id, and previously stored baselines would then fail the
     * constructor check. Provenance is appended only when non-empty. The binding's vector identity
     * and the captured vector's identity go under separate labels, so a baseline whose captured
     * vector differs from the bound one still gets a distinct id.
     */
    private static String identity(SustainedOwnerBinding binding, PhysicalVectorSpec vector) {
        StringBuilder value = new StringBuilder(256);
        PhysicalVectorSpec.append(value, "mechanism", binding.mechanism());
        PhysicalVectorSpec.append(value, "ownerGeneration", Long.toString(binding.ownerGeneration()));
        PhysicalVectorSpec.append(value, "intentId", binding.intentId());
        PhysicalVectorSpec.append(value, "activationGeneration", Long.toString(binding.activationGeneration()));
        PhysicalVectorSpec.append(value, "boundVectorIdentity", binding.vectorIdentity());
        PhysicalVectorSpec.append(value, "transitionId", binding.transitionId());
        if (!binding.provenanceIdentity().isEmpty()) {
            PhysicalVectorSpec.append(value, "provenanceIdentity", binding.provenanceIdentity());
        }
        PhysicalVectorSpec.append(value, "vectorIdentity", vector.vectorIdentity());
        return "sha256:" + PhysicalVectorSpec.sha256(value.toString());
    }
}
