/*
 * Stores causal evidence for learning: a session id, an eligibility, a key-sorted copy of string
 * evidence values, optional per-provenance causal deltas and an evidence hash. The capture
 * factories compute the hash from their inputs, v1 over the evidence only and v2 over the evidence
 * plus the deltas. The constructors store a supplied hash without checking it, so integrityValid
 * is where the stored hash is recomputed from the stored fields and compared. The schema version
 * decides which formula computeEvidenceHash applies.
 */
package org.evrivel.experiment;

import static org.evrivel.experiment.ContractValues.appendCanonical;
import static org.evrivel.experiment.ContractValues.immutableSorted;
import static org.evrivel.experiment.ContractValues.requireText;
import static org.evrivel.experiment.ContractValues.sha256;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.SortedMap;

import org.evrivel.observation.TickDurationProvenance;

/** Stored evidence metadata with an integrity hash for causal learning. */
public final class CausalEvidenceMetadata {
    public static final int LEGACY_SCHEMA_VERSION = 1;
    /** v2 binds per-domain causal deltas into the evidence hash. */
    public static final int SCHEMA_VERSION = 2;

    private final int schemaVersion;
    private final long serverSessionId;
    private final LearningEligibility storedEligibility;
    private final SortedMap<String, String> evidenceValues;
    /**
     * Kept exactly as supplied; it only needs to be non-empty text, and whether it matches the
     * contents is checked by integrityValid.
     */
    private final String evidenceHash;
    private final Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas;

    /** Creates a legacy v1 record without causal deltas. */
    public CausalEvidenceMetadata(
            final long serverSessionId,
            final LearningEligibility storedEligibility,
            final Map<String, String> evidenceValues,
            final String evidenceHash) {
        // Legacy records always get v1 and an empty delta map.
        this(
                LEGACY_SCHEMA_VERSION,
                serverSessionId,
                storedEligibility,
                evidenceValues,
                Map.of(),
                evidenceHash);
    }

    /** Creates a strictly-versioned integrity record. */
    public CausalEvidenceMetadata(
            final int schemaVersion,
            final long serverSessionId,
            final LearningEligibility storedEligibility,
            final Map<String, String> evidenceValues,
            final Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas,
            final String evidenceHash) {
        // Only v1 and v2 are accepted, the session id must be zero or more, and an eligibility is
        // required.
        if (schemaVersion != LEGACY_SCHEMA_VERSION && schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported causal evidence schema");
        }
        if (serverSessionId < 0) {
            throw new IllegalArgumentException("serverSessionId must be non-negative");
        }
        if (storedEligibility == null) {
            throw new IllegalArgumentException("storedEligibility is required");
        }
        this.schemaVersion = schemaVersion;
        this.serverSessionId = serverSessionId;
        this.storedEligibility = storedEligibility;
        // The evidence is held sorted by key, which gives the hash a stable order whatever order
        // the caller's map had.
        this.evidenceValues = immutableSorted(evidenceValues, "evidenceValues");
        final var ordered = new EnumMap<TickDurationProvenance, AuthoritativeCausalDelta>(
                TickDurationProvenance.class);
        // Null deltas are treated as empty; any subset of provenances may be present, but each
        // value must report its own key's provenance.
        if (causalDeltas != null) ordered.putAll(causalDeltas);
        for (final var entry : ordered.entrySet()) {
            if (entry.getValue() == null || entry.getValue().provenance() != entry.getKey()) {
                throw new IllegalArgumentException("causal delta provenance mismatch");
            }
        }
        // Deltas need v2, because the v1 hash formula ignores them.
        if (schemaVersion == LEGACY_SCHEMA_VERSION && !ordered.isEmpty()) {
            throw new IllegalArgumentException("legacy evidence cannot contain causal deltas");
        }
        this.causalDeltas = Collections.unmodifiableMap(ordered);
        // Unlike CausalEffectVector, only the presence of text is checked here and its format is
        // not.
        this.evidenceHash = requireText(evidenceHash, "evidenceHash");
    }

    /** Captures v1 metadata and computes its evidence hash. */
    public static CausalEvidenceMetadata capture(
            final long serverSessionId,
            final LearningEligibility storedEligibility,
            final Map<String, String> evidenceValues) {
        // The hash comes from the caller's map, so integrityValid holds for the new record.
        return new CausalEvidenceMetadata(
                serverSessionId,
                storedEligibility,
                evidenceValues,
                computeEvidenceHash(evidenceValues));
    }

    /** Captures v2 metadata with causal deltas and computes its evidence hash. */
    public static CausalEvidenceMetadata capture(
            final long serverSessionId,
            final LearningEligibility storedEligibility,
            final Map<String, String> evidenceValues,
            final Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas) {
        // The same schema version goes into both the record and the hash, so integrityValid
        // recomputes with the same formula.
        return new CausalEvidenceMetadata(
                SCHEMA_VERSION,
                serverSessionId,
                storedEligibility,
                evidenceValues,
                causalDeltas,
                computeEvidenceHash(SCHEMA_VERSION, evidenceValues, causalDeltas));
    }

    /** Computes the v1 hash over the evidence values in sorted key order. */
    public static String computeEvidenceHash(final Map<String, String> evidenceValues) {
        // For evidence {b=2, a=1}, the text is schemaVersion=1, then evidence.a, then evidence.b,
        // whatever the input order.
        final var ordered = immutableSorted(evidenceValues, "evidenceValues");
        final var canonical = new StringBuilder(256);
        appendCanonical(canonical, "schemaVersion", Integer.toString(LEGACY_SCHEMA_VERSION));
        for (final var entry : ordered.entrySet()) {
            appendCanonical(canonical, "evidence." + entry.getKey(), entry.getValue());
        }
        return "sha256:" + sha256(canonical.toString());
    }

    /** Computes a schema-bound hash; causal deltas are hashed in provenance order. */
    public static String computeEvidenceHash(
            final int schemaVersion,
            final Map<String, String> evidenceValues,
            final Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas) {
        // Delegating keeps v1 hashes identical whichever overload computes them.
        if (schemaVersion == LEGACY_SCHEMA_VERSION) {
            return computeEvidenceHash(evidenceValues);
        }
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported evidence schema");
        }
        final var ordered = immutableSorted(evidenceValues, "evidenceValues");
        final var canonical = new StringBuilder(512);
        appendCanonical(canonical, "schemaVersion", Integer.toString(schemaVersion));
        for (final var entry : ordered.entrySet()) {
            appendCanonical(canonical, "evidence." + entry.getKey(), entry.getValue());
        }
        // Deltas are appended after all evidence in enum order and absent ones are skipped. With
        // no deltas, a v2 hash differs from v1 only in the schemaVersion value.
        final var deltas = causalDeltas == null ? Map.<TickDurationProvenance, AuthoritativeCausalDelta>of() : causalDeltas;
        for (final var provenance : TickDurationProvenance.values()) {
            final var delta = deltas.get(provenance);
            if (delta != null) {
                appendCanonical(canonical, "causalDelta." + provenance.name(), delta.identity());
            }
        }
        return "sha256:" + sha256(canonical.toString());
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public long serverSessionId() {
        return serverSessionId;
    }

    public LearningEligibility storedEligibility() {
        return storedEligibility;
    }

    /** Immutable evidence snapshot sorted by key. */
    public SortedMap<String, String> evidenceValues() {
        return evidenceValues;
    }

    public String evidenceHash() {
        return evidenceHash;
    }

    public Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas() {
        return causalDeltas;
    }

    /**
     * Recomputes the hash with the stored version, evidence and deltas. The result is false when a
     * caller passed a hash computed from other values or with another schema version.
     */
    public boolean integrityValid() {
        return evidenceHash.equals(computeEvidenceHash(schemaVersion, evidenceValues, causalDeltas));
    }
}
