/*
 * Removes secrets and identifying details from JSON trees and free text bound for a diagnostic
 * export, and supplies the SHA-256 helper also used for boundary identities. redact walks a JSON
 * tree in sorted key order: values under secret-like keys become a fixed placeholder, primitives
 * under identity-like keys become hashes, and remaining strings go through sanitizeText.
 * sanitizeText replaces the configured user home, Bearer or Basic credentials, JWT-like tokens,
 * Windows absolute paths and Unix home paths, in that order.
 */
package org.evrivel.diagnostics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** Conservative structural redactor and privacy identity helper for diagnostic exports only. */
public final class DiagnosticRedactor {
    /**
     * Used with find, so any key containing one of these words matches, e.g. "accessToken" or
     * "dbPassword".
     */
    private static final Pattern SECRET_KEY = Pattern.compile(
            "(?i)(password|passwd|secret|token|cookie|authorization|api[-_]?key|credential|private[-_]?key)");
    /**
     * Used with matches, so the whole key must fit, e.g. "worldName", "saveId" or
     * "serverSessionId", but not "worldNameLength".
     */
    private static final Pattern IDENTITY_KEY = Pattern.compile(
            "(?i)(world(identity|name)?|levelname|save(name|id)?|server(session)?id|sessionid)");
    /**
     * Needs at least eight credential characters; the scheme word is captured and kept in the
     * replacement.
     */
    private static final Pattern BEARER = Pattern.compile(
            "(?i)\\b(Bearer|Basic)\\s+[A-Za-z0-9._~+/=-]{8,}");
    /**
     * Matches two or three dot-separated segments of at least eight characters each, the first
     * starting with "eyJ".
     */
    private static final Pattern JWT = Pattern.compile(
            "\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}(?:\\.[A-Za-z0-9_-]{8,})?\\b");
    /**
     * Alternatives are tried in order, so "C:\Users\bob\logs" matches only "C:\Users\bob", leaving
     * "<ABSOLUTE_PATH>\logs"; another drive path runs to a line break or quote, spaces included.
     */
    private static final Pattern WINDOWS_PATH = Pattern.compile(
            "(?i)(?:[A-Z]:\\\\Users\\\\[^\\\\\"'\\s]+|[A-Z]:\\\\[^\\r\\n\"']+)");
    /**
     * Only the account segment is replaced: "/home/alice/logs" becomes "<USER_HOME>/logs".
     */
    private static final Pattern UNIX_HOME = Pattern.compile("/(?:home|Users)/[^/\\s\"']+");

    /**
     * Never null; an empty value turns off literal home replacement.
     */
    private final String userHome;

    public DiagnosticRedactor() {
        this(System.getProperty("user.home", ""));
    }

    DiagnosticRedactor(String userHome) {
        this.userHome = userHome == null ? "" : userHome;
    }

    public JsonElement redact(JsonElement input) {
        return redact(null, input);
    }

    /**
     * The secret-key check runs before the type check, so a whole object or array under such a key
     * collapses to one "<REDACTED>" string. Array elements inherit the parent key, and top-level
     * values have none.
     */
    private JsonElement redact(String key, JsonElement input) {
        if (input == null || input.isJsonNull()) return JsonNull.INSTANCE;
        if (key != null && SECRET_KEY.matcher(key).find()) return new JsonPrimitive("<REDACTED>");
        if (input.isJsonObject()) {
            // Sort keys so the output order is deterministic rather than Gson's incidental map ordering.
            var out = new JsonObject();
            var ordered = new TreeMap<String, JsonElement>();
            input.getAsJsonObject().entrySet().forEach(entry -> ordered.put(entry.getKey(), entry.getValue()));
            ordered.forEach((name, element) -> out.add(name, redact(name, element)));
            return out;
        }
        if (input.isJsonArray()) {
            var out = new JsonArray();
            for (var value : input.getAsJsonArray()) out.add(redact(key, value));
            return out;
        }

        JsonPrimitive primitive = input.getAsJsonPrimitive();
        // Numbers and booleans under an identity key are hashed as text too, e.g. saveId 42
        // becomes "sha256:" plus the hash of "42"; a blank string falls through unchanged.
        if (key != null && IDENTITY_KEY.matcher(key).matches()) {
            String identity = primitive.getAsString();
            if (!identity.isBlank()) return new JsonPrimitive("sha256:" + sha256(identity));
        }
        // Non-string primitives outside identity keys are copied unchanged.
        if (!primitive.isString()) return primitive.deepCopy();
        String value = primitive.getAsString();
        return new JsonPrimitive(sanitizeText(value));
    }

    /**
     * Null gives "" and empty is returned as is. The literal home runs first, so with home
     * "C:\Users\bob" the text "C:\Users\bob\x" becomes "<USER_HOME>\x" and the Windows path
     * pattern no longer matches it.
     */
    public String sanitizeText(String value) {
        if (value == null || value.isEmpty()) return value == null ? "" : value;
        String out = value;
        if (!userHome.isBlank()) out = replaceIgnoreCase(out, userHome, "<USER_HOME>");
        out = BEARER.matcher(out).replaceAll("$1 <REDACTED>");
        out = JWT.matcher(out).replaceAll("<REDACTED_JWT>");
        out = WINDOWS_PATH.matcher(out).replaceAll("<ABSOLUTE_PATH>");
        out = UNIX_HOME.matcher(out).replaceAll("<USER_HOME>");
        return out;
    }

    /**
     * Null or blank values give UNKNOWN rather than a hash.
     */
    public String privacyIdentity(String value) {
        if (value == null || value.isBlank()) return "UNKNOWN";
        return "sha256:" + sha256(value);
    }

    /**
     * Returns 64 lowercase hex digits of the UTF-8 bytes; every Java platform must provide
     * SHA-256, so the catch is not expected to run.
     */
    static String sha256(String value) {
        try {
            var digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            var out = new StringBuilder(64);
            for (byte b : digest) out.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Searches lowercased copies but copies text from the original, so unmatched text keeps its
     * case: with needle "/home/bob", "/HOME/Bob/x" becomes "<USER_HOME>/x".
     */
    private static String replaceIgnoreCase(String source, String needle, String replacement) {
        if (needle.isEmpty()) return source;
        var lowerSource = source.toLowerCase(java.util.Locale.ROOT);
        var lowerNeedle = needle.toLowerCase(java.util.Locale.ROOT);
        var out = new StringBuilder(source.length());
        int from = 0;
        int at;
        while ((at = lowerSource.indexOf(lowerNeedle, from)) >= 0) {
            out.append(source, from, at).append(replacement);
            // Resuming after the match keeps matches from overlapping and never rescans inserted
            // replacement text.
            from = at + needle.length();
        }
        return out.append(source, from, source.length()).toString();
    }
}
