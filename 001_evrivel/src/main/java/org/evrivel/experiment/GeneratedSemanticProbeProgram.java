/*
 * Immutable, self-checking description of a semantic probe: its kind, mechanism, sorted invariant
 * and forbidden-effect sets, and sample budget. The probe identity is a SHA-256 over a canonical
 * encoding of these fields, and the provenance identity hashes the probe identity. The constructor
 * recomputes both and rejects any mismatch. The streamIdentity and cacheIdentity factories fix the
 * budget at 3 or 4 and compute both identities before constructing.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

public record GeneratedSemanticProbeProgram(
        int schemaVersion, String probeIdentity, ProbeKind kind,
        String mechanismIdentity, SortedSet<String> invariants,
        SortedSet<String> forbiddenEffects, int sampleBudget,
        String provenanceIdentity) {

    public static final int SCHEMA_VERSION = 1;
    public enum ProbeKind { STREAM_BYTE_IDENTITY, CACHE_IDENTITY }

    /**
     * Sets are normalized before hashing, so identity checks see sorted, validated values. A null
     * probeIdentity or provenanceIdentity fails its equality test and throws a mismatch.
     */
    public GeneratedSemanticProbeProgram {
        if (schemaVersion != SCHEMA_VERSION) throw new IllegalArgumentException("unsupported semantic probe schema");
        Objects.requireNonNull(kind, "kind");
        mechanismIdentity = ContractValues.requireText(mechanismIdentity, "mechanismIdentity");
        invariants = immutable(invariants, "invariant");
        forbiddenEffects = immutable(forbiddenEffects, "forbiddenEffect");
        // The budget must lie between 1 and 64 inclusive, so 0 or 65 is rejected.
        if (sampleBudget < 1 || sampleBudget > 64) throw new IllegalArgumentException("semantic probe sample budget");
        String expected = identity(kind, mechanismIdentity, invariants, forbiddenEffects, sampleBudget);
        if (!expected.equals(probeIdentity)) throw new IllegalArgumentException("semantic probe identity mismatch");
        String expectedProv = provenance(probeIdentity);
        if (!expectedProv.equals(provenanceIdentity)) throw new IllegalArgumentException("semantic probe provenance mismatch");
    }

    public static GeneratedSemanticProbeProgram streamIdentity(
            String mechanismIdentity, Collection<String> invariants, Collection<String> forbiddenEffects) {
        return create(ProbeKind.STREAM_BYTE_IDENTITY, mechanismIdentity, invariants, forbiddenEffects, 3);
    }

    public static GeneratedSemanticProbeProgram cacheIdentity(
            String mechanismIdentity, Collection<String> invariants, Collection<String> forbiddenEffects) {
        return create(ProbeKind.CACHE_IDENTITY, mechanismIdentity, invariants, forbiddenEffects, 4);
    }

    private static GeneratedSemanticProbeProgram create(
            ProbeKind kind, String mechanism, Collection<String> invariants,
            Collection<String> forbidden, int budget) {
        SortedSet<String> i = immutable(invariants, "invariant");
        SortedSet<String> f = immutable(forbidden, "forbiddenEffect");
        String id = identity(kind, mechanism, i, f, budget);
        return new GeneratedSemanticProbeProgram(SCHEMA_VERSION, id, kind, mechanism,
                i, f, budget, provenance(id));
    }

    /**
     * Fields are appended in a fixed order: schema, kind, mechanism, each invariant, each
     * forbidden effect, then budget. Copying into a TreeSet makes the hash independent of input
     * order and collapses duplicates, so [b, a, a] hashes like [a, b].
     */
    private static String identity(ProbeKind kind, String mechanism,
            Collection<String> invariants, Collection<String> forbidden, int budget) {
        StringBuilder out = new StringBuilder(512);
        ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "kind", kind.name());
        ContractValues.appendCanonical(out, "mechanism", mechanism);
        new TreeSet<>(invariants).forEach(v -> ContractValues.appendCanonical(out, "invariant", v));
        new TreeSet<>(forbidden).forEach(v -> ContractValues.appendCanonical(out, "forbidden", v));
        ContractValues.appendCanonical(out, "budget", Integer.toString(budget));
        return "semantic-probe:sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Depends only on the probe identity with a fixed generated prefix, so any field change alters
     * both identities.
     */
    private static String provenance(String id) {
        return "semantic-probe-provenance:sha256:" + ContractValues.sha256(
                "generated|" + id);
    }

    /**
     * A null collection becomes an empty set. Each element must pass requireText under the given
     * field name, duplicates collapse, and the caller receives an unmodifiable sorted view.
     */
    private static SortedSet<String> immutable(Collection<String> source, String field) {
        TreeSet<String> out = new TreeSet<>();
        if (source != null) for (String value : source) out.add(ContractValues.requireText(value, field));
        return Collections.unmodifiableSortedSet(out);
    }
}
