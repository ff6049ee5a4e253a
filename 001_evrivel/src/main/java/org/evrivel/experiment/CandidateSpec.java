/*
 * Builds an immutable candidate description whose identity is a SHA-256 digest of a canonical text
 * form. The constructor checks the three required text fields and keeps a sorted, immutable copy
 * of the parameters. It then builds the canonical form from the fields and hashes it, so both
 * derived values are fixed once construction ends. Equality and hashing rest only on those two
 * derived values, never on the individual fields.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;

/**
 * Canonical content-addressed candidate identity. The id includes stable parameters,
 * action/version/magnitude, references, but never mutable pools, bridges, or executors.
 */
public final class CandidateSpec {
    /**
     * Written first into the canonical form, so changing it changes every candidate id, even for
     * identical inputs.
     */
    public static final int SCHEMA_VERSION = 1;
    private final String actionId;
    private final String implementationVersion;
    private final String magnitude;
    private final VariantReference variantReference;
    private final PlanReference planReference;
    /**
     * Sorted so that parameters always append in key order; two specs built from maps with the
     * same entries in a different insertion order get the same canonical form and id.
     */
    private final SortedMap<String, String> parameters;
    private final String canonicalForm;
    private final CandidateId candidateId;

    public CandidateSpec(String actionId, String implementationVersion, String magnitude,
            VariantReference variantReference, PlanReference planReference, Map<String, String> parameters) {
        this.actionId = ContractValues.requireText(actionId, "actionId");
        this.implementationVersion = ContractValues.requireText(implementationVersion, "implementationVersion");
        this.magnitude = ContractValues.requireText(magnitude, "magnitude");
        this.variantReference = variantReference;
        this.planReference = planReference;
        this.parameters = ContractValues.immutableSorted(parameters, "parameters");
        // Must run after every field above is assigned, because buildCanonicalForm reads them; the
        // id is then hashed from the finished text.
        canonicalForm = buildCanonicalForm();
        candidateId = new CandidateId("sha256:" + ContractValues.sha256(canonicalForm));
    }

    public String actionId() { return actionId; }
    public String implementationVersion() { return implementationVersion; }
    public String magnitude() { return magnitude; }
    public Optional<VariantReference> variantReference() { return Optional.ofNullable(variantReference); }
    public Optional<PlanReference> planReference() { return Optional.ofNullable(planReference); }
    public SortedMap<String, String> parameters() { return parameters; }
    public String canonicalForm() { return canonicalForm; }
    public CandidateId candidateId() { return candidateId; }

    private String buildCanonicalForm() {
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "schemaVersion", Integer.toString(SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "actionId", actionId);
        ContractValues.appendCanonical(out, "implementationVersion", implementationVersion);
        ContractValues.appendCanonical(out, "magnitude", magnitude);
        // An absent reference is written as an empty value rather than skipped, so the key always
        // appears and the field order stays fixed.
        ContractValues.appendCanonical(out, "variantReference",
                variantReference == null ? "" : variantReference.value());
        ContractValues.appendCanonical(out, "planReference", planReference == null ? "" : planReference.value());
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Each parameter key gets the parameter. prefix, which keeps it apart from the fixed
            // keys above; for example, key threads becomes parameter.threads.
            ContractValues.appendCanonical(out, "parameter." + entry.getKey(), entry.getValue());
        }
        return out.toString();
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CandidateSpec that)) return false;
        return candidateId.equals(that.candidateId) && canonicalForm.equals(that.canonicalForm);
    }

    @Override public int hashCode() { return Objects.hash(candidateId, canonicalForm); }
    @Override public String toString() { return "CandidateSpec[" + candidateId.value() + ", actionId=" + actionId + "]"; }
}
