/*
 * Derives and verifies a chain of hashed identities for one running environment. capture requires
 * the installation, pack family and world identities to be already in "sha256:" plus 64 lowercase
 * hex form. It hashes the loader and normalized mod list into packExactId, hashes installation,
 * world and side into serverId, then hashes serverId with the runtime session number into
 * sessionId. The canonical text of all seven values is hashed once more into identity. The record
 * constructor repeats the format checks, normalizes the side and rebuilds that text, rejecting any
 * record whose canonicalForm or identity does not match.
 */
package org.evrivel.experiment;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Hierarchy of hashed identities for one running experiment environment.
 *
 * <p>The hierarchy separates installation, pack family, exact pack, world, server
 * incarnation, runtime session and physical side. Capture derives the exact pack,
 * server and session identities through SHA-256.
 */
public record EnvironmentIdentityHierarchy(
        int schemaVersion,
        String installationId,
        String packFamilyId,
        String packExactId,
        String worldId,
        String serverId,
        String sessionId,
        String runtimeSide,
        String canonicalForm,
        String identity)
{
    public static final int SCHEMA_VERSION = 1;

    /**
     * Records built by capture also pass through this constructor, so each identity that capture
     * derives must itself pass hash(). That holds only if ContractValues.sha256 yields 64
     * lowercase hex characters.
     */
    public EnvironmentIdentityHierarchy {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported environment identity hierarchy schema");
        }
        installationId = hash(installationId, "installationId");
        packFamilyId = hash(packFamilyId, "packFamilyId");
        packExactId = hash(packExactId, "packExactId");
        worldId = hash(worldId, "worldId");
        serverId = hash(serverId, "serverId");
        sessionId = hash(sessionId, "sessionId");
        // The side is normalized before the rebuild, so canonicalForm must contain the enum
        // constant name rather than the raw input text.
        runtimeSide = side(runtimeSide);
        String expected = canonical(
                installationId,
                packFamilyId,
                packExactId,
                worldId,
                serverId,
                sessionId,
                runtimeSide);
        // Either mismatch throws the same error: a correct canonical text with a stale identity,
        // or an identity computed over different text.
        if (!expected.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
            throw new IllegalArgumentException("environment identity hierarchy mismatch");
        }
    }

    public static EnvironmentIdentityHierarchy capture(
            String installationId,
            String packFamilyId,
            String minecraftVersion,
            String loaderId,
            String loaderVersion,
            Map<String, String> mods,
            String worldId,
            long runtimeSession,
            String runtimeSide)
    {
        // These three inputs are not hashed again. They must already be lowercase sha256
        // identities, so plain text throws.
        installationId = hash(installationId, "installationId");
        packFamilyId = hash(packFamilyId, "packFamilyId");
        worldId = hash(worldId, "worldId");
        minecraftVersion = text(minecraftVersion, "minecraftVersion");
        // Only loaderId is lowercased, so loaderVersion values "Beta" and "beta" give different
        // pack identities.
        loaderId = text(loaderId, "loaderId").toLowerCase(Locale.ROOT);
        loaderVersion = text(loaderVersion, "loaderVersion");
        runtimeSide = side(runtimeSide);
        // Zero and negative session numbers throw; the smallest accepted value is 1.
        if (runtimeSession <= 0L) {
            throw new IllegalArgumentException("positive runtime session is required");
        }
        TreeMap<String, String> normalized = normalizeMods(mods);
        // The capacity allows about 48 characters per mod with a floor of 256; 10 mods reserve
        // 480.
        StringBuilder exact = new StringBuilder(Math.max(256, normalized.size() * 48));
        // The pack identity leaves out the installation, world and session, so two installations
        // with the same loader and normalized mod set share a packExactId.
        ContractValues.appendCanonical(exact, "schema", "ao-pack-exact-v1");
        ContractValues.appendCanonical(exact, "minecraftVersion", minecraftVersion);
        ContractValues.appendCanonical(exact, "loaderId", loaderId);
        ContractValues.appendCanonical(exact, "loaderVersion", loaderVersion);
        // Mods are written in TreeMap key order, so the iteration order of the caller's map does
        // not change the hash.
        normalized.forEach((id, version) -> ContractValues.appendCanonical(exact, "mod." + id, version));
        String packExactId = "sha256:" + ContractValues.sha256(exact.toString());

        // serverId binds the installation, world and side but no session number, so it stays the
        // same for any runtimeSession value while sessionId changes.
        StringBuilder server = new StringBuilder(256);
        ContractValues.appendCanonical(server, "schema", "ao-server-id-v1");
        ContractValues.appendCanonical(server, "installationId", installationId);
        ContractValues.appendCanonical(server, "worldId", worldId);
        ContractValues.appendCanonical(server, "runtimeSide", runtimeSide);
        String serverId = "sha256:" + ContractValues.sha256(server.toString());

        // Chaining serverId into the session text ties each sessionId to one installation, world
        // and side as well as the session number.
        StringBuilder session = new StringBuilder(256);
        ContractValues.appendCanonical(session, "schema", "ao-session-id-v1");
        ContractValues.appendCanonical(session, "serverId", serverId);
        ContractValues.appendCanonical(session, "runtimeSession", Long.toString(runtimeSession));
        String sessionId = "sha256:" + ContractValues.sha256(session.toString());

        String canonical = canonical(
                installationId,
                packFamilyId,
                packExactId,
                worldId,
                serverId,
                sessionId,
                runtimeSide);
        // The constructor recomputes the canonical text and identity from these components and
        // checks them against the two values passed here.
        return new EnvironmentIdentityHierarchy(
                SCHEMA_VERSION,
                installationId,
                packFamilyId,
                packExactId,
                worldId,
                serverId,
                sessionId,
                runtimeSide,
                canonical,
                "sha256:" + ContractValues.sha256(canonical));
    }

    private static String canonical(
            String installationId,
            String packFamilyId,
            String packExactId,
            String worldId,
            String serverId,
            String sessionId,
            String runtimeSide)
    {
        StringBuilder out = new StringBuilder(512);
        ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "installationId", installationId);
        ContractValues.appendCanonical(out, "packFamilyId", packFamilyId);
        ContractValues.appendCanonical(out, "packExactId", packExactId);
        ContractValues.appendCanonical(out, "worldId", worldId);
        ContractValues.appendCanonical(out, "serverId", serverId);
        ContractValues.appendCanonical(out, "sessionId", sessionId);
        ContractValues.appendCanonical(out, "runtimeSide", runtimeSide);
        return out.toString();
    }

    /**
     * A null map throws. An empty map is accepted and adds no mod entries to the pack hash.
     */
    private static TreeMap<String, String> normalizeMods(Map<String, String> mods) {
        if (mods == null) {
            throw new IllegalArgumentException("mods are required");
        }
        TreeMap<String, String> out = new TreeMap<>();
        for (Map.Entry<String, String> entry : mods.entrySet()) {
            // Keys are trimmed and lowercased and values are only trimmed, so " Foo " with version
            // " 1.0 " becomes foo mapped to 1.0.
            String id = text(entry.getKey(), "modId").trim().toLowerCase(Locale.ROOT);
            String version = text(entry.getValue(), "modVersion").trim();
            // A key that collides after normalization throws instead of overwriting: "Foo" and
            // "foo " both become "foo".
            if (out.putIfAbsent(id, version) != null) {
                throw new IllegalArgumentException("duplicate normalized mod id " + id);
            }
        }
        return out;
    }

    /**
     * Only input that RuntimeSideDomain.from maps to a constant other than UNKNOWN passes, and the
     * stored form is that constant's name.
     */
    private static String side(String value) {
        String normalized = text(value, "runtimeSide");
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side =
                CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(normalized);
        if (side == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) {
            throw new IllegalArgumentException("exact runtime side is required");
        }
        return side.name();
    }

    private static String hash(String value, String name) {
        value = text(value, name);
        // The pattern must match the whole value. Uppercase hex, a missing prefix, surrounding
        // spaces or any length other than 64 hex characters all throw, because no trimming or case
        // folding happens here.
        if (!value.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " must be a lowercase sha256 identity");
        }
        return value;
    }

    private static String text(String value, String name) {
        return ContractValues.requireText(value, name);
    }
}
