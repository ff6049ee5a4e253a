/*
 * Holds the signal map as a sorted, unmodifiable copy and derives content hashes from it. Each
 * Opportunity hashes its three fields in a fixed order, and the record hashes candidate id and
 * opportunity hash pairs in key order. ExperimentSelectionDiagnostics reads both the map and each
 * opportunity's hash.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Already-observed evidence-gap signals supplied to selection, keyed by candidate id.
 * The record is descriptive and carries no score, threshold, quota or cooldown.
 */
public record ExperimentSelectionSignals(Map<String, Opportunity> opportunities) {
    public enum Kind {
        FIRST_OBSERVABLE_TRIAL,
        REPEATABILITY_IN_NEW_SESSION,
        SAMPLING_CONDITION_RECOVERED,
        EXPOSURE_CONDITION_CHANGED,
        NEW_CANONICAL_CONTEXT,
        SURVEILLANCE_CAUSAL_REVALIDATION
    }

    public record Opportunity(Kind kind, String observedDiscriminatorIdentity, String evidenceGapIdentity) {
        public Opportunity {
            if (kind == null) {
                throw new IllegalArgumentException("opportunity kind is required");
            }
            observedDiscriminatorIdentity = ContractValues.requireText(
                observedDiscriminatorIdentity, "observedDiscriminatorIdentity"
            );
            evidenceGapIdentity = ContractValues.requireText(evidenceGapIdentity, "evidenceGapIdentity");
        }

        /**
         * Fields are appended in a fixed order and hashed with sha256 behind a "sha256:" prefix,
         * so opportunities with equal fields share an identity.
         */
        public String canonicalIdentity() {
            StringBuilder out = new StringBuilder(192);
            ContractValues.appendCanonical(out, "kind", kind.name());
            ContractValues.appendCanonical(out, "observedDiscriminatorIdentity", observedDiscriminatorIdentity);
            ContractValues.appendCanonical(out, "evidenceGapIdentity", evidenceGapIdentity);
            return "sha256:" + ContractValues.sha256(out.toString());
        }
    }

    public ExperimentSelectionSignals {
        // TreeMap sorts keys, so canonicalIdentity does not depend on the caller map's iteration
        // order. A null key makes putAll throw NullPointerException, and a null map gives an empty
        // copy.
        TreeMap<String, Opportunity> copy = new TreeMap<>();
        if (opportunities != null) {
            copy.putAll(opportunities);
        }
        for (Map.Entry<String, Opportunity> entry : copy.entrySet()) {
            ContractValues.requireText(entry.getKey(), "candidateId");
            if (entry.getValue() == null) {
                throw new IllegalArgumentException("null opportunity");
            }
        }
        opportunities = Collections.unmodifiableMap(copy);
    }

    /**
     * A signal set with no opportunities.
     */
    public static ExperimentSelectionSignals none() {
        return new ExperimentSelectionSignals(Map.of());
    }

    public String canonicalIdentity() {
        StringBuilder out = new StringBuilder(256);
        // Embeds each opportunity's own hash, so changing any field of any opportunity changes
        // this identity.
        opportunities.forEach((candidate, opportunity) ->
            ContractValues.appendCanonical(out, candidate, opportunity.canonicalIdentity())
        );
        return "sha256:" + ContractValues.sha256(out.toString());
    }
}
