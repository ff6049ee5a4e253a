/*
 * Turns a map of mod ids to versions into a compact identity. capture normalizes each entry,
 * writes the entries in id order into a canonical string under a schema tag, hashes it, and keeps
 * versions only for requested ids that are present. The record constructor then bounds the mod
 * count and the relevant map, and requires the hash to be sha256: followed by 64 lowercase hex
 * digits.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Canonical mod-set identity: a bounded mod count, a SHA-256 digest of the normalized mod set,
 * and a small bounded map of relevant mod versions.
 */
public record ModEnvironmentFingerprint(
    int modCount,
    String fingerprintHash,
    SortedMap<String, String> relevantVersions
) {
    public static final int MAX_MODS = 4_096;
    public static final int MAX_RELEVANT_MODS = 32;
    private static final int MAX_FIELD_CHARS = 256;

    /**
     * These checks also apply to records built directly, not only to those built through capture.
     */
    public ModEnvironmentFingerprint {
        if (modCount < 0 || modCount > MAX_MODS) throw new IllegalArgumentException("modCount out of bounds");
        fingerprintHash = ContractValues.requireText(fingerprintHash, "fingerprintHash");
        if (!fingerprintHash.matches("sha256:[0-9a-f]{64}")) throw new IllegalArgumentException("invalid mod fingerprint");
        relevantVersions = ContractValues.immutableSorted(relevantVersions, "relevantVersions");
        if (relevantVersions.size() > MAX_RELEVANT_MODS) throw new IllegalArgumentException("too many relevant mods");
    }

    /** @param mods modId -> version; ids are trimmed and lower-cased, versions trimmed. */
    public static ModEnvironmentFingerprint capture(
        Map<String, String> mods, Collection<String> relevantModIds
    ) {
        if (mods == null) throw new IllegalArgumentException("mods are required");
        if (mods.size() > MAX_MODS) throw new IllegalArgumentException("mod set exceeds bound");
        TreeMap<String, String> normalized = new TreeMap<>();
        for (Map.Entry<String, String> entry : mods.entrySet()) {
            String id = normalizeId(entry.getKey());
            String version = normalizeVersion(entry.getValue());
            // Ids are compared after trimming and lower-casing, so keys "Foo " and "foo" collide
            // and the capture fails instead of one replacing the other.
            if (normalized.putIfAbsent(id, version) != null) {
                throw new IllegalArgumentException("duplicate normalized mod id " + id);
            }
        }
        // Reserves about 48 chars per mod, capped at 1,048,576; at the 4,096-mod bound that is
        // 196,608 chars, below the cap.
        StringBuilder canonical = new StringBuilder(Math.min(1 << 20, normalized.size() * 48));
        ContractValues.appendCanonical(canonical, "schema", "ao-mod-set-v1");
        // The TreeMap iterates in id order, so the digest does not depend on the input map's
        // order.
        for (Map.Entry<String, String> entry : normalized.entrySet()) {
            ContractValues.appendCanonical(canonical, "mod." + entry.getKey(), entry.getValue());
        }
        TreeMap<String, String> relevant = new TreeMap<>();
        if (relevantModIds != null) for (String raw : relevantModIds) {
            String id = normalizeId(raw);
            // Requested ids absent from the mod set are skipped and repeated ids count once; the
            // check runs after each insert, so the 33rd distinct present id throws.
            if (normalized.containsKey(id)) relevant.put(id, normalized.get(id));
            if (relevant.size() > MAX_RELEVANT_MODS) throw new IllegalArgumentException(
                "too many relevant mods");
        }
        // Because duplicates throw above, the stored count equals the input map size.
        return new ModEnvironmentFingerprint(normalized.size(),
            "sha256:" + ContractValues.sha256(canonical.toString()), relevant);
    }

    private static String normalizeId(String value) {
        // Locale.ROOT keeps lower-casing independent of the default locale; the length bound
        // applies after trimming.
        String normalized = ContractValues.requireText(value, "modId").trim()
            .toLowerCase(Locale.ROOT);
        if (normalized.length() > MAX_FIELD_CHARS) throw new IllegalArgumentException("modId too large");
        return normalized;
    }

    private static String normalizeVersion(String value) {
        String normalized = ContractValues.requireText(value, "modVersion").trim();
        if (normalized.length() > MAX_FIELD_CHARS) throw new IllegalArgumentException("modVersion too large");
        return normalized;
    }
}
