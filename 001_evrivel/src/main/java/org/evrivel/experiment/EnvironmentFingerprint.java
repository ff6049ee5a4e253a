/*
 * Builds an immutable fingerprint of the environment a sample runs in. The constructor validates
 * the text fields, rejects negative buckets and epoch, and stores the attribute map from
 * ContractValues.immutableSorted. It then derives canonicalForm and the "sha256:"-prefixed hash
 * from the stored fields, so those fields must be assigned first. Equality and hashCode use only
 * the two derived strings, so two instances built from the same facts compare equal.
 * EnvironmentDescriptor.capture copies these accessors and rebuilds the same canonical text to
 * verify them.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

/**
 * Immutable fingerprint of the runtime environment in which a sample is observed.
 *
 * <p>Equality is defined by the canonical form and its hash.
 */
public final class EnvironmentFingerprint {
    /**
     * The schema number is written into the canonical form. If it changes,
     * EnvironmentDescriptor.capture fails until EnvironmentDescriptor.SCHEMA_VERSION holds the
     * same number.
     */
    public static final int SCHEMA_VERSION = 1;

    private final String minecraftVersion;
    private final String runtimeIdentity;
    private final String worldIdentity;
    private final String worldGeneration;
    private final String dimension;
    private final String side;
    private final String threadRole;
    private final int playerCountBucket;
    private final int entityWorkloadBucket;
    private final long reloadEpoch;
    private final SortedMap<String, String> stableAttributes;
    private final String canonicalForm;
    private final String fingerprintHash;

    public EnvironmentFingerprint(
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
        this.minecraftVersion = ContractValues.requireText(minecraftVersion, "minecraftVersion");
        this.runtimeIdentity = ContractValues.requireText(runtimeIdentity, "runtimeIdentity");
        this.worldIdentity = ContractValues.requireText(worldIdentity, "worldIdentity");
        // A null worldGeneration is stored as empty text, so a fingerprint built with null equals
        // one built with "".
        this.worldGeneration = worldGeneration == null ? "" : worldGeneration;
        this.dimension = ContractValues.requireText(dimension, "dimension");
        this.side = ContractValues.requireText(side, "side");
        this.threadRole = ContractValues.requireText(threadRole, "threadRole");
        // Each bound is checked separately so the message names the field at fault; zero passes.
        if (playerCountBucket < 0) {
            throw new IllegalArgumentException("playerCountBucket must be non-negative");
        }
        if (entityWorkloadBucket < 0) {
            throw new IllegalArgumentException("entityWorkloadBucket must be non-negative");
        }
        if (reloadEpoch < 0) {
            throw new IllegalArgumentException("reloadEpoch must be non-negative");
        }
        this.playerCountBucket = playerCountBucket;
        this.entityWorkloadBucket = entityWorkloadBucket;
        this.reloadEpoch = reloadEpoch;
        // The attribute map must be stored before buildCanonicalForm runs, because that method
        // iterates this map.
        this.stableAttributes = ContractValues.immutableSorted(stableAttributes, "stableAttributes");
        this.canonicalForm = buildCanonicalForm();
        // The hash is computed once from the finished canonical text; the accessor, equals and
        // hashCode reuse the stored value.
        this.fingerprintHash = "sha256:" + ContractValues.sha256(canonicalForm);
    }

    public String minecraftVersion() {
        return minecraftVersion;
    }

    public String runtimeIdentity() {
        return runtimeIdentity;
    }

    public String worldIdentity() {
        return worldIdentity;
    }

    public String worldGeneration() {
        return worldGeneration;
    }

    public String dimension() {
        return dimension;
    }

    public String side() {
        return side;
    }

    public String threadRole() {
        return threadRole;
    }

    public int playerCountBucket() {
        return playerCountBucket;
    }

    public int entityWorkloadBucket() {
        return entityWorkloadBucket;
    }

    public long reloadEpoch() {
        return reloadEpoch;
    }

    public SortedMap<String, String> stableAttributes() {
        return stableAttributes;
    }

    /** Stable canonical representation usable as a comparison key. */
    public String canonicalForm() {
        return canonicalForm;
    }

    /** "sha256:"-prefixed SHA-256 over {@link #canonicalForm()}. */
    public String fingerprintHash() {
        return fingerprintHash;
    }

    /**
     * Writes one appendCanonical entry per field in a fixed order, with the schema version first
     * and the attributes last as attribute.<key>. The attributes follow the stored map's iteration
     * order.
     */
    private String buildCanonicalForm() {
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "schemaVersion", Integer.toString(SCHEMA_VERSION));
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
        // Each attribute key gets the "attribute." prefix, so an attribute named side is written
        // as attribute.side and stays apart from the side field.
        for (Map.Entry<String, String> entry : stableAttributes.entrySet()) {
            ContractValues.appendCanonical(out, "attribute." + entry.getKey(), entry.getValue());
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EnvironmentFingerprint that)) {
            return false;
        }
        // The hash is derived from canonicalForm in the constructor, so comparing the canonical
        // text decides the result and the hash comparison agrees with it.
        return canonicalForm.equals(that.canonicalForm) && fingerprintHash.equals(that.fingerprintHash);
    }

    @Override
    public int hashCode() {
        // This combines the same two fields that equals compares, so equal fingerprints produce
        // equal hash codes.
        return Objects.hash(canonicalForm, fingerprintHash);
    }
}
