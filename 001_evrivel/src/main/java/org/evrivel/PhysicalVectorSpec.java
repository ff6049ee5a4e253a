package org.evrivel;

import org.evrivel.experiment.ContractValues;

/**
 * The FBB/VarInt physical vector: the FBB flag, the VarInt fast-path flag and the VarInt cap.
 * Equality compares all three values.
 */
public record PhysicalVectorSpec(boolean fbbEnabled, boolean varIntFastPathEnabled, int cap) {
    private static final String MECHANISM = "FBB_VARINT_VECTOR";

    /** The cap must be in 8..1024, the bounds FriendlyByteBufPilotIntervention enforces. */
    public PhysicalVectorSpec {
        if (cap < 8 || cap > 1024) {
            throw new IllegalArgumentException("VarInt cap outside physical bounds");
        }
    }

    public String mechanism() {
        return MECHANISM;
    }

    /** Active when either flag is on; the cap alone does not make a vector active. */
    public boolean active() {
        return fbbEnabled || varIntFastPathEnabled;
    }

    /** Schema, mechanism and the three values, in that fixed order. */
    public String canonicalForm() {
        StringBuilder out = new StringBuilder(160);
        append(out, "schemaVersion", "1");
        append(out, "mechanism", MECHANISM);
        append(out, "fbbEnabled", Boolean.toString(fbbEnabled));
        append(out, "varIntFastPathEnabled", Boolean.toString(varIntFastPathEnabled));
        append(out, "cap", Integer.toString(cap));
        return out.toString();
    }

    /** "sha256:" plus the hash of the canonical form, so any changed value changes it. */
    public String vectorIdentity() {
        return "sha256:" + sha256(canonicalForm());
    }

    /** Appends one canonical field in the shared contract format. */
    public static void append(StringBuilder out, String key, String value) {
        ContractValues.appendCanonical(out, key, value);
    }

    /** Lowercase hex SHA-256 of the UTF-8 text, without a prefix. */
    public static String sha256(String text) {
        return ContractValues.sha256(text);
    }
}
