/*
 * Immutable, hash-sealed description of an experiment target in schema version 1 or 2. The
 * canonical constructor turns nulls into defaults and forbids schema-2 fields in schema 1. For
 * schema 2 it recomputes the stable target identity, and for both versions the descriptor hash,
 * and it throws on any mismatch. `capture` builds a schema-2 descriptor from an
 * ExperimentTargetReference by computing both digests with the same private functions before
 * calling the constructor. Both digests hash a labelled canonical string through ContractValues,
 * and the field order in `hash` is part of the contract.
 */
package org.evrivel.experiment;

import org.evrivel.target.AttributionGroup;
import org.evrivel.target.TargetIdentity;

public record TargetDescriptor(
        int schemaVersion,
        ExperimentTargetKey targetKey,
        ExperimentGroupKey groupKey,
        String threadRole,
        TargetIdentity.Origin origin,
        String ownerId,
        String modId,
        String modVersion,
        String className,
        String methodName,
        String methodDescriptor,
        TargetIdentity.Subsystem subsystem,
        AttributionGroup.Family semanticFamily,
        String moduleName,
        String loader,
        String minecraftVersion,
        TargetIdentity.OwnershipProvenance ownershipProvenance,
        double ownershipConfidence01,
        String sourceStableKey,
        String stableTargetIdentity,
        String descriptorHash) {
    /**
     * Schema 1 omits modVersion, methodDescriptor, minecraftVersion, sourceStableKey and
     * stableTargetIdentity from both its content and its hash.
     */
    public static final int LEGACY_SCHEMA_VERSION = 1;
    public static final int SCHEMA_VERSION = 2;

    /** Constructor without the schema-two fields; they are left empty. */
    public TargetDescriptor(int schemaVersion, ExperimentTargetKey targetKey,
            ExperimentGroupKey groupKey, String threadRole,
            TargetIdentity.Origin origin, String ownerId, String modId,
            String className, String methodName, TargetIdentity.Subsystem subsystem,
            AttributionGroup.Family semanticFamily, String moduleName, String loader,
            TargetIdentity.OwnershipProvenance ownershipProvenance,
            double ownershipConfidence01, String descriptorHash) {
        // The five schema-2 fields are passed as "", so this form works for schema 1. With schema
        // 2 it passes only when className or methodName is blank, because otherwise the recomputed
        // stable identity is a digest and cannot equal "".
        this(schemaVersion, targetKey, groupKey, threadRole, origin, ownerId,
                modId, "", className, methodName, "", subsystem, semanticFamily,
                moduleName, loader, "", ownershipProvenance, ownershipConfidence01,
                "", "", descriptorHash);
    }

    /**
     * The caller's descriptorHash is never trusted; it must equal the hash recomputed here from
     * the normalized fields, or construction throws.
     */
    public TargetDescriptor(int schemaVersion, ExperimentTargetKey targetKey,
            ExperimentGroupKey groupKey, String threadRole,
            TargetIdentity.Origin origin, String ownerId, String modId,
            String modVersion, String className, String methodName,
            String methodDescriptor, TargetIdentity.Subsystem subsystem,
            AttributionGroup.Family semanticFamily, String moduleName, String loader,
            String minecraftVersion, TargetIdentity.OwnershipProvenance ownershipProvenance,
            double ownershipConfidence01, String sourceStableKey,
            String stableTargetIdentity, String descriptorHash) {
        // Only versions 1 and 2 are accepted; any other number, such as 0 or 3, throws.
        if (schemaVersion != LEGACY_SCHEMA_VERSION && schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported target descriptor schema");
        }
        if (targetKey == null || groupKey == null) {
            throw new IllegalArgumentException("target/group key is required");
        }
        // threadRole alone goes through ContractValues.requireText instead of being defaulted to
        // "".
        threadRole = ContractValues.requireText(threadRole, "threadRole");
        // Defaults are applied before hashing, so a null field and its default (UNKNOWN, NONE,
        // UNRESOLVED or "") produce the same hash.
        origin = origin == null ? TargetIdentity.Origin.UNKNOWN : origin;
        ownerId = ownerId == null ? "" : ownerId;
        modId = modId == null ? "" : modId;
        modVersion = modVersion == null ? "" : modVersion;
        className = className == null ? "" : className;
        methodName = methodName == null ? "" : methodName;
        methodDescriptor = methodDescriptor == null ? "" : methodDescriptor;
        subsystem = subsystem == null ? TargetIdentity.Subsystem.UNKNOWN : subsystem;
        semanticFamily = semanticFamily == null ? AttributionGroup.Family.NONE : semanticFamily;
        moduleName = moduleName == null ? "" : moduleName;
        loader = loader == null ? "" : loader;
        minecraftVersion = minecraftVersion == null ? "" : minecraftVersion;
        ownershipProvenance = ownershipProvenance == null
                ? TargetIdentity.OwnershipProvenance.UNRESOLVED : ownershipProvenance;
        // The confidence is hashed in the form returned by ContractValues.unit, so the hash check
        // sees the same value that is stored.
        ownershipConfidence01 = ContractValues.unit(ownershipConfidence01, "ownershipConfidence01");
        sourceStableKey = sourceStableKey == null ? "" : sourceStableKey;
        stableTargetIdentity = stableTargetIdentity == null ? "" : stableTargetIdentity;
        // The schema-1 hash leaves these fields out. If they were allowed, two schema-1
        // descriptors differing only in them would share one hash.
        if (schemaVersion == LEGACY_SCHEMA_VERSION && (!modVersion.isEmpty()
                || !methodDescriptor.isEmpty() || !minecraftVersion.isEmpty()
                || !sourceStableKey.isEmpty() || !stableTargetIdentity.isEmpty())) {
            throw new IllegalArgumentException("schema1 target descriptor cannot contain schema2 fields");
        }
        // For schema 2 the stable identity must equal the digest of origin, mod, class, method,
        // descriptor and subsystem, or "" when class or method is blank.
        if (schemaVersion == SCHEMA_VERSION) {
            String expectedStable = stableIdentity(origin, modId, className,
                    methodName, methodDescriptor, subsystem);
            if (!expectedStable.equals(stableTargetIdentity)) {
                throw new IllegalArgumentException("stable target identity mismatch");
            }
        }
        // The hash covers every field except descriptorHash itself, using the normalized values
        // assigned above.
        String expected = hash(schemaVersion, targetKey, groupKey, threadRole, origin, ownerId, modId,
                modVersion, className, methodName, methodDescriptor, subsystem, semanticFamily,
                moduleName, loader, minecraftVersion, ownershipProvenance, ownershipConfidence01,
                sourceStableKey, stableTargetIdentity);
        if (!expected.equals(descriptorHash)) {
            throw new IllegalArgumentException("target descriptor hash mismatch");
        }
        this.schemaVersion = schemaVersion;
        this.targetKey = targetKey;
        this.groupKey = groupKey;
        this.threadRole = threadRole;
        this.origin = origin;
        this.ownerId = ownerId;
        this.modId = modId;
        this.modVersion = modVersion;
        this.className = className;
        this.methodName = methodName;
        this.methodDescriptor = methodDescriptor;
        this.subsystem = subsystem;
        this.semanticFamily = semanticFamily;
        this.moduleName = moduleName;
        this.loader = loader;
        this.minecraftVersion = minecraftVersion;
        this.ownershipProvenance = ownershipProvenance;
        this.ownershipConfidence01 = ownershipConfidence01;
        this.sourceStableKey = sourceStableKey;
        this.stableTargetIdentity = stableTargetIdentity;
        this.descriptorHash = descriptorHash;
    }

    /**
     * Always produces schema 2. Both digests are computed from the reference's own values with the
     * same functions the constructor uses, and then passed in for it to verify.
     */
    public static TargetDescriptor capture(ExperimentTargetReference target) {
        if (target == null) {
            throw new IllegalArgumentException("target is required");
        }
        // Provenance is read once and the same value feeds both the hash and the constructor.
        TargetIdentity.OwnershipProvenance ownershipProvenance =
                target.ownershipProvenance();
        String stableIdentity = stableIdentity(target.origin(), target.modId(),
                target.className(), target.methodName(), target.methodDescriptor(),
                target.subsystem());
        String hash = hash(SCHEMA_VERSION, target.targetKey(), target.groupKey(), target.threadRole(),
                target.origin(), target.ownerId(), target.modId(), target.modVersion(), target.className(),
                target.methodName(), target.methodDescriptor(), target.subsystem(), target.semanticFamily(),
                target.moduleName(), target.loader(), target.minecraftVersion(), ownershipProvenance,
                target.ownershipConfidence01(), target.sourceStableKey(), stableIdentity);
        return new TargetDescriptor(SCHEMA_VERSION, target.targetKey(), target.groupKey(),
                target.threadRole(), target.origin(), target.ownerId(), target.modId(),
                target.modVersion(), target.className(), target.methodName(),
                target.methodDescriptor(), target.subsystem(),
                target.semanticFamily(), target.moduleName(), target.loader(),
                target.minecraftVersion(), ownershipProvenance,
                target.ownershipConfidence01(), target.sourceStableKey(),
                stableIdentity, hash);
    }

    /**
     * Appends labelled values in a fixed order: 15 for schema 1 and 20 for schema 2, where the
     * five schema-2 fields are added only when the version is at least 2. Reordering or
     * relabelling any entry changes every digest, so previously built hashes would no longer pass
     * the constructor check.
     */
    private static String hash(int schemaVersion, ExperimentTargetKey targetKey, ExperimentGroupKey groupKey,
            String threadRole, TargetIdentity.Origin origin, String ownerId, String modId,
            String modVersion, String className, String methodName, String methodDescriptor,
            TargetIdentity.Subsystem subsystem, AttributionGroup.Family family, String moduleName,
            String loader, String minecraftVersion, TargetIdentity.OwnershipProvenance ownershipProvenance,
            double ownershipConfidence01, String sourceStableKey, String stableTargetIdentity) {
        StringBuilder canonical = new StringBuilder(320);
        ContractValues.appendCanonical(canonical, "schemaVersion", Integer.toString(schemaVersion));
        ContractValues.appendCanonical(canonical, "targetKey", targetKey.value());
        ContractValues.appendCanonical(canonical, "groupKey", groupKey.value());
        ContractValues.appendCanonical(canonical, "threadRole", threadRole);
        ContractValues.appendCanonical(canonical, "origin", origin.name());
        ContractValues.appendCanonical(canonical, "ownerId", ownerId);
        ContractValues.appendCanonical(canonical, "modId", modId);
        if (schemaVersion >= SCHEMA_VERSION) {
            ContractValues.appendCanonical(canonical, "modVersion", modVersion);
        }
        ContractValues.appendCanonical(canonical, "className", className);
        ContractValues.appendCanonical(canonical, "methodName", methodName);
        if (schemaVersion >= SCHEMA_VERSION) {
            ContractValues.appendCanonical(canonical, "methodDescriptor", methodDescriptor);
        }
        ContractValues.appendCanonical(canonical, "subsystem", subsystem.name());
        ContractValues.appendCanonical(canonical, "semanticFamily", family.name());
        ContractValues.appendCanonical(canonical, "moduleName", moduleName);
        ContractValues.appendCanonical(canonical, "loader", loader);
        if (schemaVersion >= SCHEMA_VERSION) {
            ContractValues.appendCanonical(canonical, "minecraftVersion", minecraftVersion);
        }
        ContractValues.appendCanonical(canonical, "ownershipProvenance", ownershipProvenance.name());
        // The confidence is hashed through its Double.toString text, for example 0.5 as "0.5", so
        // the digest depends on that exact form.
        ContractValues.appendCanonical(canonical, "ownershipConfidence01", Double.toString(ownershipConfidence01));
        if (schemaVersion >= SCHEMA_VERSION) {
            ContractValues.appendCanonical(canonical, "sourceStableKey", sourceStableKey);
            ContractValues.appendCanonical(canonical, "stableTargetIdentity", stableTargetIdentity);
        }
        // The "sha256:" prefix is part of the stored value that descriptorHash must match exactly.
        return "sha256:" + ContractValues.sha256(canonical.toString());
    }

    /**
     * Leaves out the experiment keys, thread role, owner, module, loader, version fields and
     * provenance. The same method in the same mod, origin and subsystem therefore keeps one
     * identity across descriptors that differ in those fields.
     */
    private static String stableIdentity(TargetIdentity.Origin origin,
            String modId, String className, String methodName,
            String methodDescriptor, TargetIdentity.Subsystem subsystem) {
        // Without a non-blank class and method there is no identity, and "" is returned instead of
        // a digest.
        if (className == null || className.isBlank()
                || methodName == null || methodName.isBlank()) {
            return "";
        }
        StringBuilder canonical = new StringBuilder(192);
        // A fixed identitySchema tag is hashed first, so a different tag would give different
        // identities for the same target.
        ContractValues.appendCanonical(canonical, "identitySchema", "ao-target-context-v1");
        ContractValues.appendCanonical(canonical, "origin", origin.name());
        ContractValues.appendCanonical(canonical, "modId", modId);
        ContractValues.appendCanonical(canonical, "className", className);
        ContractValues.appendCanonical(canonical, "methodName", methodName);
        ContractValues.appendCanonical(canonical, "methodDescriptor", methodDescriptor);
        ContractValues.appendCanonical(canonical, "subsystem", subsystem.name());
        return "sha256:" + ContractValues.sha256(canonical.toString());
    }
}
