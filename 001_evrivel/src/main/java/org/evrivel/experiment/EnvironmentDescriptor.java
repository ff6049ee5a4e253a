/*
 * Validates and carries a versioned copy of an environment fingerprint together with its canonical
 * text and hash. capture copies every accessor of an EnvironmentFingerprint into the record
 * constructor. The constructor rejects a wrong schema, missing text, negative buckets and
 * oversized attributes. It then rebuilds the canonical text with canonical() and requires both the
 * supplied canonicalForm and its "sha256:" hash to equal it. canonical() writes the same field
 * keys in the same order as EnvironmentFingerprint.buildCanonicalForm, so a descriptor assembled
 * with altered facts fails the identity check.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Versioned environment description preserving concrete and bucketed values.
 *
 * <p>{@code canonicalForm} and {@code fingerprintHash} are derived, mutually
 * verified fields bound to the complete source facts and schema version.
 */
public record EnvironmentDescriptor(
        int schemaVersion,
        String minecraftVersion,
        String runtimeIdentity,
        String worldIdentity,
        String worldGeneration,
        String dimension,
        String side,
        String threadRole,
        int playerCountBucket,
        int entityWorkloadBucket,
        long reloadEpoch,
        SortedMap<String, String> stableAttributes,
        String canonicalForm,
        String fingerprintHash)
{
    public static final int SCHEMA_VERSION = 1;
    /**
     * These limits are checked here on top of whatever EnvironmentFingerprint enforces, so capture
     * throws for a fingerprint with 257 attributes or a 5000-character attribute value.
     */
    private static final int MAX_ATTRIBUTES = 256;
    private static final int MAX_ATTRIBUTE_CHARS = 4096;
    private static final int MAX_CANONICAL_CHARS = 65_536;

    /**
     * The checks run in order of cost: field validation and attribute sizes come first, so
     * oversized input throws before any canonical text is built or hashed.
     */
    public EnvironmentDescriptor {
        // Only version 1 is accepted; a descriptor with schemaVersion 2 throws even if its
        // canonical form and hash agree.
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported environment descriptor schema");
        }
        minecraftVersion = ContractValues.requireText(minecraftVersion, "minecraftVersion");
        runtimeIdentity = ContractValues.requireText(runtimeIdentity, "runtimeIdentity");
        worldIdentity = ContractValues.requireText(worldIdentity, "worldIdentity");
        // A null worldGeneration becomes empty text, as in EnvironmentFingerprint, so null and ""
        // yield the same canonical form and hash.
        worldGeneration = worldGeneration == null ? "" : worldGeneration;
        dimension = ContractValues.requireText(dimension, "dimension");
        side = ContractValues.requireText(side, "side");
        threadRole = ContractValues.requireText(threadRole, "threadRole");
        // Zero passes for both buckets and the epoch; any negative value throws.
        if (playerCountBucket < 0 || entityWorkloadBucket < 0 || reloadEpoch < 0) {
            throw new IllegalArgumentException("environment buckets/epoch must be non-negative");
        }
        stableAttributes = ContractValues.immutableSorted(stableAttributes, "stableAttributes");
        if (stableAttributes.size() > MAX_ATTRIBUTES) {
            throw new IllegalArgumentException("too many stable environment attributes");
        }
        for (Map.Entry<String, String> entry : stableAttributes.entrySet()) {
            if (entry.getKey().length() > MAX_ATTRIBUTE_CHARS
                    || entry.getValue().length() > MAX_ATTRIBUTE_CHARS) {
                throw new IllegalArgumentException("environment attribute is too large");
            }
        }
        // The canonical text is rebuilt from the validated components rather than taken from the
        // caller, so the supplied canonicalForm serves only as a value to compare against.
        String expectedCanonical = canonical(schemaVersion, minecraftVersion, runtimeIdentity,
                worldIdentity, worldGeneration, dimension, side, threadRole,
                playerCountBucket, entityWorkloadBucket, reloadEpoch, stableAttributes);
        if (expectedCanonical.length() > MAX_CANONICAL_CHARS) {
            throw new IllegalArgumentException("environment descriptor is too large");
        }
        // Both derived fields must match: a correct canonicalForm with a stale hash throws the
        // same mismatch error as wrong text.
        if (!expectedCanonical.equals(canonicalForm)
                || !("sha256:" + ContractValues.sha256(expectedCanonical)).equals(fingerprintHash)) {
            throw new IllegalArgumentException("environment descriptor identity mismatch");
        }
    }

    /**
     * Null is rejected here; every other check, including the comparison of the fingerprint's own
     * canonicalForm and hash with the rebuilt ones, is left to the record constructor.
     */
    public static EnvironmentDescriptor capture(EnvironmentFingerprint environment) {
        if (environment == null) {
            throw new IllegalArgumentException("environment is required");
        }
        return new EnvironmentDescriptor(SCHEMA_VERSION, environment.minecraftVersion(),
                environment.runtimeIdentity(), environment.worldIdentity(), environment.worldGeneration(),
                environment.dimension(), environment.side(), environment.threadRole(),
                environment.playerCountBucket(), environment.entityWorkloadBucket(),
                environment.reloadEpoch(), environment.stableAttributes(),
                environment.canonicalForm(), environment.fingerprintHash());
    }

    /**
     * Key names and order must stay identical to EnvironmentFingerprint.buildCanonicalForm,
     * because renaming or reordering any entry here makes capture fail the identity check.
     */
    private static String canonical(
            int schemaVersion,
            String minecraftVersion,
            String runtimeIdentity,
            String worldIdentity,
            String worldGeneration,
            String dimension,
            String side,
            String threadRole,
            int playerCountBucket,
            int entityWorkloadBucket,
            long reloadEpoch,
            Map<String, String> stableAttributes)
    {
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "schemaVersion", Integer.toString(schemaVersion));
        ContractValues.appendCanonical(out, "minecraftVersion", minecraftVersion);
        ContractValues.appendCanonical(out, "runtimeIdentity", runtimeIdentity);
        ContractValues.appendCanonical(out, "worldIdentity", worldIdentity);
        ContractValues.appendCanonical(out, "worldGeneration", worldGeneration);
        ContractValues.appendCanonical(out, "dimension", dimension);
        ContractValues.appendCanonical(out, "side", side);
        ContractValues.appendCanonical(out, "threadRole", threadRole);
        ContractValues.appendCanonical(out, "playerCountBucket", Integer.toString(playerCountBucket));
        ContractValues.appendCanonical(out, "entityWorkloadBucket", Integer.toString(entityWorkloadBucket));
        ContractValues.appendCanonical(out, "reloadEpoch", Long.toString(reloadEpoch));
        // Copying into a new TreeMap imposes natural key order whatever comparator the stored map
        // has, so attribute.a is written before attribute.b.
        for (Map.Entry<String, String> entry : new TreeMap<>(stableAttributes).entrySet()) {
            ContractValues.appendCanonical(out, "attribute." + entry.getKey(), entry.getValue());
        }
        return out.toString();
    }

}
