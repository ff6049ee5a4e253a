/*
 * Holds one exact environment's learned budgets, evidence counters and influence provenance as an
 * immutable, validated record. Its profileIdentity is a SHA-256 over a canonical serialization of
 * every other field. The compact constructor normalizes each field and rejects the record if the
 * supplied identity does not match the recomputed one. create normalizes the inputs and computes
 * that identity for the caller. scopeIdentity hashes only installation, exact pack and side, so it
 * stays the same across budget updates.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Versioned per-exact-environment capacity profile for adaptive working sets. The profile
 * identity is a hash over all of its fields and is verified on construction.
 */
public record AdaptiveWorkingSetBudgetProfile(
        int schemaVersion,
        String installationId,
        String packFamilyId,
        String packExactId,
        String runtimeSide,
        int toolBudget,
        int miniOptimizerBudget,
        int physicalCapabilityBudget,
        long evidenceCount,
        long adjustmentCount,
        long updatedAtEpochMs,
        SortedSet<String> influenceSourcePackExactIds,
        SortedSet<String> influenceKnowledgeIdentities,
        String sourceHintIdentity,
        String profileIdentity) {
    /**
     * The constructor rejects any other version, and identity hashes this value, so changing it
     * changes every profile identity.
     */
    public static final int SCHEMA_VERSION = 1;

    public AdaptiveWorkingSetBudgetProfile {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported adaptive budget schema");
        }
        installationId = hash(installationId, "installationId");
        packFamilyId = hash(packFamilyId, "packFamilyId");
        packExactId = hash(packExactId, "packExactId");
        // The side is normalized to its enum name before hashing, so equal sides written
        // differently still produce one identity.
        runtimeSide = side(runtimeSide);
        if (toolBudget <= 0 || miniOptimizerBudget <= 0 || physicalCapabilityBudget <= 0) {
            throw new IllegalArgumentException("positive adaptive budgets required");
        }
        // These caps equal the emergency values the controller passes to environmentCeiling, so
        // any budget it computes fits here.
        if (toolBudget > 65_536
                || miniOptimizerBudget > 32_768
                || physicalCapabilityBudget > 131_072) {
            throw new IllegalArgumentException("adaptive budget exceeds emergency ceiling");
        }
        // Adjustments may not exceed evidence; the controller raises both by one on each write.
        if (evidenceCount < 0
                || adjustmentCount < 0
                || adjustmentCount > evidenceCount
                || updatedAtEpochMs < 0) {
            throw new IllegalArgumentException("invalid adaptive budget evidence counters");
        }
        // Both sets are rebuilt as sorted, unmodifiable copies with duplicates removed, so the
        // record does not hold the caller's collections.
        influenceSourcePackExactIds =
                hashSet(influenceSourcePackExactIds, "influenceSourcePackExactId");
        influenceKnowledgeIdentities = identitySet(influenceKnowledgeIdentities);
        sourceHintIdentity = optionalIdentity(sourceHintIdentity);
        // Any edited field, or a stored identity computed over different values, makes this
        // comparison fail and the record unconstructible.
        String expected =
                identity(
                        installationId,
                        packFamilyId,
                        packExactId,
                        runtimeSide,
                        toolBudget,
                        miniOptimizerBudget,
                        physicalCapabilityBudget,
                        evidenceCount,
                        adjustmentCount,
                        updatedAtEpochMs,
                        influenceSourcePackExactIds,
                        influenceKnowledgeIdentities,
                        sourceHintIdentity);
        if (!expected.equals(profileIdentity)) {
            throw new IllegalArgumentException("adaptive budget profile identity mismatch");
        }
    }

    /**
     * Normalizes the collections and hint once, then passes the same values to identity and the
     * constructor. The constructor recomputes and compares the identity anyway.
     */
    public static AdaptiveWorkingSetBudgetProfile create(
            String installationId,
            String packFamilyId,
            String packExactId,
            String runtimeSide,
            int toolBudget,
            int miniOptimizerBudget,
            int physicalCapabilityBudget,
            long evidenceCount,
            long adjustmentCount,
            long updatedAtEpochMs,
            Collection<String> influenceSourcePackExactIds,
            Collection<String> influenceKnowledgeIdentities,
            String sourceHintIdentity) {
        SortedSet<String> packs = hashSet(influenceSourcePackExactIds, "influenceSourcePackExactId");
        SortedSet<String> knowledge = identitySet(influenceKnowledgeIdentities);
        String hint = optionalIdentity(sourceHintIdentity);
        return new AdaptiveWorkingSetBudgetProfile(
                SCHEMA_VERSION,
                installationId,
                packFamilyId,
                packExactId,
                runtimeSide,
                toolBudget,
                miniOptimizerBudget,
                physicalCapabilityBudget,
                evidenceCount,
                adjustmentCount,
                updatedAtEpochMs,
                packs,
                knowledge,
                hint,
                identity(
                        installationId,
                        packFamilyId,
                        packExactId,
                        runtimeSide,
                        toolBudget,
                        miniOptimizerBudget,
                        physicalCapabilityBudget,
                        evidenceCount,
                        adjustmentCount,
                        updatedAtEpochMs,
                        packs,
                        knowledge,
                        hint));
    }

    /**
     * Leaves out family, budgets, counters and provenance, so this value stays fixed for one exact
     * environment across updates.
     */
    public String scopeIdentity() {
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "installation", installationId);
        ContractValues.appendCanonical(out, "packExact", packExactId);
        ContractValues.appendCanonical(out, "runtimeSide", runtimeSide);
        return "adaptive-budget-scope:sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * True only after at least one recorded adjustment; create is called with evidence and
     * adjustment counts of 1 or more.
     */
    public boolean learned() {
        return adjustmentCount > 0L && evidenceCount > 0L;
    }

    /**
     * Fields go in a fixed order, and sets are iterated sorted, so the identity does not depend on
     * input order: {"b","a"} and {"a","b"} hash the same.
     */
    private static String identity(
            String installationId,
            String packFamilyId,
            String packExactId,
            String runtimeSide,
            int toolBudget,
            int miniBudget,
            int physicalBudget,
            long evidenceCount,
            long adjustmentCount,
            long updatedAtEpochMs,
            Collection<String> influencePacks,
            Collection<String> influenceKnowledge,
            String sourceHintIdentity) {
        StringBuilder out = new StringBuilder(768);
        ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "installation", hash(installationId, "installationId"));
        ContractValues.appendCanonical(out, "packFamily", hash(packFamilyId, "packFamilyId"));
        ContractValues.appendCanonical(out, "packExact", hash(packExactId, "packExactId"));
        ContractValues.appendCanonical(out, "runtimeSide", side(runtimeSide));
        ContractValues.appendCanonical(out, "tools", Integer.toString(toolBudget));
        ContractValues.appendCanonical(out, "mini", Integer.toString(miniBudget));
        ContractValues.appendCanonical(out, "physical", Integer.toString(physicalBudget));
        ContractValues.appendCanonical(out, "evidence", Long.toString(evidenceCount));
        ContractValues.appendCanonical(out, "adjustments", Long.toString(adjustmentCount));
        ContractValues.appendCanonical(out, "updated", Long.toString(updatedAtEpochMs));
        // Each element is appended as its own entry in sorted order, re-validated through the same
        // normalizers the constructor uses.
        hashSet(influencePacks, "influenceSourcePackExactId")
                .forEach(v -> ContractValues.appendCanonical(out, "influencePack", v));
        identitySet(influenceKnowledge).forEach(v -> ContractValues.appendCanonical(out, "influenceKnowledge", v));
        ContractValues.appendCanonical(out, "sourceHint", optionalIdentity(sourceHintIdentity));
        return "adaptive-budget-profile:sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * A null collection gives an empty set. The limit of 32 applies after duplicates collapse.
     */
    private static SortedSet<String> hashSet(Collection<String> values, String name) {
        TreeSet<String> out = new TreeSet<>();
        if (values != null) {
            for (String value : values) {
                out.add(hash(value, name));
            }
        }
        if (out.size() > 32) {
            throw new IllegalArgumentException("too many adaptive budget influence packs");
        }
        return Collections.unmodifiableSortedSet(out);
    }

    /**
     * Accepts values of lowercase, digit or hyphen segments ending in "sha256:" plus 64 hex
     * digits. That includes this record's own "adaptive-budget-profile:sha256:..." identities,
     * which the controller stores as family influence. The limit is 64 after duplicates are
     * removed.
     */
    private static SortedSet<String> identitySet(Collection<String> values) {
        TreeSet<String> out = new TreeSet<>();
        if (values != null) {
            for (String value : values) {
                value = ContractValues.requireText(value, "influenceKnowledgeIdentity");
                if (!value.matches("(?:[a-z0-9-]+:)*sha256:[0-9a-f]{64}")) {
                    throw new IllegalArgumentException("invalid influence knowledge identity");
                }
                out.add(value);
            }
        }
        if (out.size() > 64) {
            throw new IllegalArgumentException("too many adaptive budget influence identities");
        }
        return Collections.unmodifiableSortedSet(out);
    }

    /**
     * Requires exactly "sha256:" followed by 64 lowercase hex digits; uppercase hex or a different
     * prefix is rejected.
     */
    private static String hash(String value, String name) {
        value = ContractValues.requireText(value, name);
        if (!value.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " must be lowercase sha256");
        }
        return value;
    }

    /**
     * Any side that parses to UNKNOWN is rejected, so stored profiles carry only recognised side
     * names.
     */
    private static String side(String value) {
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side =
                CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(
                        ContractValues.requireText(value, "runtimeSide"));
        if (side == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) {
            throw new IllegalArgumentException("exact runtime side required");
        }
        return side.name();
    }

    /**
     * Null or blank becomes the empty string, which the controller supplies when there is no hint.
     * Anything else is trimmed and then must match the same identity pattern as identitySet.
     */
    private static String optionalIdentity(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        value = value.trim();
        if (!value.matches("(?:[a-z0-9-]+:)*sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid source hint identity");
        }
        return value;
    }
}
