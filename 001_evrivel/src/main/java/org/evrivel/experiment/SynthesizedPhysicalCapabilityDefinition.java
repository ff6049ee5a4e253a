/*
 * Describes a generated physical capability as a versioned record that checks itself. create sorts
 * and checks the scopes, resources and physical vector, fixes the runtime to LIVE_RUNTIME and
 * rollback to EXACT, takes the target, group and pack keys from the seed and the gap event, and
 * derives two hashes: the definition identity, from a canonical encoding of every field, and the
 * provenance, from that identity plus the probe's provenance. The compact constructor recomputes
 * both hashes and throws on any mismatch, so a changed field with a stale identity cannot be
 * built. texts and map normalize inputs the same way for both paths.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public record SynthesizedPhysicalCapabilityDefinition(
        int schemaVersion,
        String definitionIdentity,
        String latentCapabilityIdentity,
        String mechanismIdentity,
        String driverIdentity,
        String implementationKey,
        String primitiveKind,
        ProactiveEcosystemSurface.Domain domain,
        StrategySpec.RuntimeCapability runtimeCapability,
        StrategySpec.RollbackLevel rollbackLevel,
        SortedSet<String> effectScopes,
        SortedSet<String> resources,
        SortedMap<String, String> defaultPhysicalVector,
        GeneratedSemanticProbeProgram semanticProbe,
        String semanticSurfaceKey,
        String exactTargetKey,
        String exactGroupKey,
        String packExactId,
        String sourceGapIdentity,
        String sourceSeedIdentity,
        String playerIntentPolicyVersion,
        String provenanceIdentity) {

    /**
     * The constructor rejects any other schemaVersion, and this value is also the first entry in
     * the identity encoding, so raising it changes every identity.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * The checks run in a fixed order. Each requireText result replaces its field, and
     * semanticProbe is null-checked before its mechanism is read. definitionIdentity and
     * provenanceIdentity are only checked by comparing them with recomputed values.
     */
    public SynthesizedPhysicalCapabilityDefinition {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported physical capability schema");
        }
        latentCapabilityIdentity = ContractValues.requireText(latentCapabilityIdentity, "latentCapabilityIdentity");
        mechanismIdentity = ContractValues.requireText(mechanismIdentity, "mechanismIdentity");
        driverIdentity = ContractValues.requireText(driverIdentity, "driverIdentity");
        implementationKey = ContractValues.requireText(implementationKey, "implementationKey");
        primitiveKind = ContractValues.requireText(primitiveKind, "primitiveKind");
        Objects.requireNonNull(domain, "domain");
        Objects.requireNonNull(runtimeCapability, "runtimeCapability");
        Objects.requireNonNull(rollbackLevel, "rollbackLevel");
        Objects.requireNonNull(semanticProbe, "semanticProbe");
        // The probe must belong to the same mechanism as this definition. Otherwise a probe built
        // for one mechanism could be attached to another.
        if (!semanticProbe.mechanismIdentity().equals(mechanismIdentity)) {
            throw new IllegalArgumentException("semantic probe mechanism mismatch");
        }
        // Re-normalizing here means a record built directly, not through create, still holds
        // sorted, unmodifiable copies. A null collection becomes empty and is then rejected below.
        effectScopes = texts(effectScopes, "effectScope");
        resources = texts(resources, "resource");
        defaultPhysicalVector = map(defaultPhysicalVector);
        semanticSurfaceKey = ContractValues.requireText(semanticSurfaceKey, "semanticSurfaceKey");
        exactTargetKey = ContractValues.requireText(exactTargetKey, "exactTargetKey");
        exactGroupKey = ContractValues.requireText(exactGroupKey, "exactGroupKey");
        packExactId = ContractValues.requireText(packExactId, "packExactId");
        sourceGapIdentity = ContractValues.requireText(sourceGapIdentity, "sourceGapIdentity");
        sourceSeedIdentity = ContractValues.requireText(sourceSeedIdentity, "sourceSeedIdentity");
        playerIntentPolicyVersion = ContractValues.requireText(playerIntentPolicyVersion, "playerIntentPolicyVersion");
        // The runtime capability is only null-checked, but rollback must be EXACT. At least one
        // effect scope, one resource and one vector entry are required.
        if (rollbackLevel != StrategySpec.RollbackLevel.EXACT
                || effectScopes.isEmpty() || resources.isEmpty() || defaultPhysicalVector.isEmpty()) {
            throw new IllegalArgumentException("generated physical capability requires exact bounded contract");
        }
        // The identity is computed from the normalized fields, so two calls that list the same
        // scopes in a different order get the same hash.
        String expected = identity(latentCapabilityIdentity, mechanismIdentity, driverIdentity,
                implementationKey, primitiveKind, domain, runtimeCapability, rollbackLevel, effectScopes,
                resources, defaultPhysicalVector, semanticProbe.probeIdentity(), semanticSurfaceKey,
                exactTargetKey, exactGroupKey, packExactId, sourceGapIdentity, sourceSeedIdentity,
                playerIntentPolicyVersion);
        if (!expected.equals(definitionIdentity)) {
            throw new IllegalArgumentException("physical capability identity mismatch");
        }
        // The provenance depends on the already-checked definitionIdentity, so it can only match
        // once the identity matches.
        String expectedProv = provenance(definitionIdentity, semanticProbe.provenanceIdentity());
        if (!expectedProv.equals(provenanceIdentity)) {
            throw new IllegalArgumentException("physical capability provenance mismatch");
        }
    }

    /**
     * Computes the identity first and then calls the constructor, which recomputes it. A null
     * probe, seed or gap throws when its getters are called, before construction.
     */
    public static SynthesizedPhysicalCapabilityDefinition create(
            String latentCapabilityIdentity,
            String mechanismIdentity,
            String driverIdentity,
            String implementationKey,
            String primitiveKind,
            ProactiveEcosystemSurface.Domain domain,
            Collection<String> effectScopes,
            Collection<String> resources,
            Map<String, String> physicalVector,
            GeneratedSemanticProbeProgram probe,
            ProactiveMiniOptimizerSeed seed,
            AutonomousCapabilityGapStore.Event gap) {
        SortedSet<String> scopes = texts(effectScopes, "effectScope");
        SortedSet<String> res = texts(resources, "resource");
        SortedMap<String, String> vector = map(physicalVector);
        // The policy literal here must stay identical to the one passed to the constructor.
        // Otherwise the recomputed identity differs and construction fails.
        String id = identity(latentCapabilityIdentity, mechanismIdentity, driverIdentity,
                implementationKey, primitiveKind, domain, StrategySpec.RuntimeCapability.LIVE_RUNTIME,
                StrategySpec.RollbackLevel.EXACT, scopes, res, vector, probe.probeIdentity(),
                seed.semanticSurfaceKey(), seed.exactTargetKey(), seed.exactGroupKey(),
                seed.packExactId(), gap.eventIdentity(), seed.seedIdentity(),
                "ao-player-intent-v2");
        return new SynthesizedPhysicalCapabilityDefinition(SCHEMA_VERSION, id,
                latentCapabilityIdentity, mechanismIdentity, driverIdentity, implementationKey,
                primitiveKind, domain, StrategySpec.RuntimeCapability.LIVE_RUNTIME,
                StrategySpec.RollbackLevel.EXACT, scopes, res, vector, probe,
                seed.semanticSurfaceKey(), seed.exactTargetKey(), seed.exactGroupKey(),
                seed.packExactId(), gap.eventIdentity(), seed.seedIdentity(),
                "ao-player-intent-v2",
                provenance(id, probe.provenanceIdentity()));
    }

    /**
     * Writes every field as a labelled canonical entry in a fixed order. Reordering or renaming
     * any label changes all identities, and definitions stored earlier would then fail
     * verification.
     */
    private static String identity(String latent, String mechanism, String driver,
            String implementation, String primitive, ProactiveEcosystemSurface.Domain domain,
            StrategySpec.RuntimeCapability runtime, StrategySpec.RollbackLevel rollback,
            Collection<String> scopes, Collection<String> resources,
            Map<String, String> vector, String probe, String surface, String target,
            String group, String pack, String gap, String seed, String policy) {
        StringBuilder out = new StringBuilder(1024);
        ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "latent", latent);
        ContractValues.appendCanonical(out, "mechanism", mechanism);
        ContractValues.appendCanonical(out, "driver", driver);
        ContractValues.appendCanonical(out, "implementation", implementation);
        ContractValues.appendCanonical(out, "primitive", primitive);
        ContractValues.appendCanonical(out, "domain", domain.name());
        ContractValues.appendCanonical(out, "runtime", runtime.name());
        ContractValues.appendCanonical(out, "rollback", rollback.name());
        // Copying into a TreeSet sorts the entries and drops duplicates even when the input is a
        // plain collection. For example, scopes ["b","a","b"] are encoded as a, then b.
        new TreeSet<>(scopes).forEach(v -> ContractValues.appendCanonical(out, "scope", v));
        new TreeSet<>(resources).forEach(v -> ContractValues.appendCanonical(out, "resource", v));
        // The entries are encoded in key order, with each key followed by its value, so a key can
        // be paired with another entry's value only if the encoding itself changes.
        new TreeMap<>(vector).forEach((k, v) -> {
            ContractValues.appendCanonical(out, "vectorKey", k);
            ContractValues.appendCanonical(out, "vectorValue", v);
        });
        ContractValues.appendCanonical(out, "probe", probe);
        ContractValues.appendCanonical(out, "surface", surface);
        ContractValues.appendCanonical(out, "target", target);
        ContractValues.appendCanonical(out, "group", group);
        ContractValues.appendCanonical(out, "pack", pack);
        ContractValues.appendCanonical(out, "gap", gap);
        ContractValues.appendCanonical(out, "seed", seed);
        ContractValues.appendCanonical(out, "policy", policy);
        // The hash is prefixed with a kind tag, so this identity can be told apart from the
        // provenance string below.
        return "generated-physical-capability:sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * The definition and probe provenance are combined under their own labels, so swapping the two
     * arguments produces a different hash.
     */
    private static String provenance(String definition, String probe) {
        StringBuilder out = new StringBuilder();
        ContractValues.appendCanonical(out, "definition", definition);
        ContractValues.appendCanonical(out, "probe", probe);
        return "generated-physical-capability-provenance:sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Shared by create and the constructor. Each element must pass requireText, and a null source
     * yields an empty set rather than an exception.
     */
    private static SortedSet<String> texts(Collection<String> source, String field) {
        TreeSet<String> out = new TreeSet<>();
        if (source != null) {
            for (String v : source) {
                // Duplicates collapse here as well: ["x","x"] becomes {x}, and a blank element
                // throws with this field name.
                out.add(ContractValues.requireText(v, field));
            }
        }
        return Collections.unmodifiableSortedSet(out);
    }

    /**
     * Keys and values are both checked and sorted by key. A null map becomes empty, which the
     * constructor then rejects because the vector must not be empty.
     */
    private static SortedMap<String, String> map(Map<String, String> source) {
        TreeMap<String, String> out = new TreeMap<>();
        if (source != null) {
            // When a source key repeats after requireText, put keeps the last value it sees.
            source.forEach((k, v) -> out.put(ContractValues.requireText(k, "vectorKey"), ContractValues.requireText(v, "vectorValue")));
        }
        return Collections.unmodifiableSortedMap(out);
    }
}
