/*
 * Describes one attribution bucket: who owns sampled work (origin and owner mod id), which thread
 * role ran it, and its subsystem and semantic family. The constructor normalises every input and
 * then derives a versioned, length-prefixed stable key from the normalised fields. Equality and
 * hashing use the same five fields, so two groups with equal keys also compare equal.
 */
package org.evrivel.target;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;

public final class AttributionGroup {
    /**
     * Prefix of every stable key, so keys built under a different layout cannot collide with
     * these.
     */
    private static final String STABLE_KEY_VERSION = "ao-group-v1";

    public enum Family {
        NONE,
        JDK_FILESYSTEM,
        JDK_COLLECTIONS,
        JVM_REFLECTION,
        NATIVE_GRAPHICS,
        COMMAND_EXECUTION,
        SCHEDULED_TICKING,
        LIBRARY_UNKNOWN
    }

    private final TargetIdentity.Origin origin;
    private final String ownerModId;
    private final String threadRole;
    private final TargetIdentity.Subsystem subsystem;
    private final Family family;
    private final String stableKey;

    public AttributionGroup(
            TargetIdentity.Origin origin,
            String ownerModId,
            String threadRole,
            TargetIdentity.Subsystem subsystem,
            Family family
    ) {
        // Null enums fall back to UNKNOWN or NONE, and null strings become empty, so no getter
        // ever returns null.
        this.origin = origin == null ? TargetIdentity.Origin.UNKNOWN : origin;
        // The owner id is trimmed and lower-cased so owners that differ only in case or spacing
        // share one group; the thread role is only trimmed.
        this.ownerModId = clean(ownerModId).toLowerCase(Locale.ROOT);
        this.threadRole = clean(threadRole);
        this.subsystem = subsystem == null ? TargetIdentity.Subsystem.UNKNOWN : subsystem;
        this.family = family == null ? Family.NONE : family;
        // Built last, from the already-normalised fields, so the key matches what equals compares.
        this.stableKey = buildStableKey();
    }

    public TargetIdentity.Origin origin() {
        return origin;
    }

    public String ownerModId() {
        return ownerModId;
    }

    public String threadRole() {
        return threadRole;
    }

    public TargetIdentity.Subsystem subsystem() {
        return subsystem;
    }

    public Family family() {
        return family;
    }

    public String stableKey() {
        return stableKey;
    }

    /**
     * Only the JDK_FILESYSTEM family answers true.
     */
    public boolean excludesCpuComputeWithoutLocalEvidence() {
        return family == Family.JDK_FILESYSTEM;
    }

    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        out.addProperty("origin", origin.name());
        out.addProperty("ownerModId", ownerModId);
        out.addProperty("threadRole", threadRole);
        out.addProperty("subsystem", subsystem.name());
        out.addProperty("family", family.name());
        out.addProperty("stableKey", stableKey);
        return out;
    }

    /**
     * Example: VANILLA, "minecraft", "server", UNKNOWN, NONE gives
     * "ao-group-v1:7:VANILLA:9:minecraft:6:server:7:UNKNOWN:4:NONE".
     */
    private String buildStableKey() {
        StringBuilder out = new StringBuilder(96).append(STABLE_KEY_VERSION);
        append(out, origin.name());
        append(out, ownerModId);
        append(out, threadRole);
        append(out, subsystem.name());
        append(out, family.name());
        return out.toString();
    }

    private static void append(StringBuilder out, String value) {
        String clean = value == null ? "" : value;
        // The length before each value keeps keys unambiguous even when a value itself contains
        // ':'.
        out.append(':').append(clean.length()).append(':').append(clean);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof AttributionGroup that) {
            return origin == that.origin
                    && ownerModId.equals(that.ownerModId)
                    && threadRole.equals(that.threadRole)
                    && subsystem == that.subsystem
                    && family == that.family;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, keeping hash-based collections consistent.
        return Objects.hash(origin, ownerModId, threadRole, subsystem, family);
    }

    @Override
    public String toString() {
        return stableKey;
    }
}
