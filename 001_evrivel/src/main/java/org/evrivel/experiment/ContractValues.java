/*
 * Static helpers that contract identities are built from: a length-prefixed canonical field
 * encoding, the SHA-256 hex of that text, and argument checks for text, unit-range numbers and
 * string maps. Every check reports bad input with IllegalArgumentException, naming the field the
 * caller passes.
 */
package org.evrivel.experiment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/** Shared checks and the canonical text and hash that contract identities are built from. */
public final class ContractValues {
    /**
     * Private constructor: the class is used only through its static methods.
     */
    private ContractValues() {
    }

    /**
     * Appends one field as "&lt;key length&gt;:&lt;key&gt;=&lt;value length&gt;:&lt;value&gt;;".
     * Both parts carry their length, so no key or value text can make two different field
     * sequences give the same canonical form. Fields are appended in call order, repeats included.
     * A null value is written as the empty value.
     */
    public static void appendCanonical(StringBuilder out, String key, String value) {
        if (out == null || key == null) {
            throw new IllegalArgumentException("canonical key is required");
        }
        // Because null is written as "", a null value and an empty value give the same canonical
        // text.
        String text = value == null ? "" : value;
        // Example: key "policy" with value "v1" appends "6:policy=2:v1;". The lengths are
        // String.length values, which count UTF-16 units, not UTF-8 bytes.
        out.append(key.length()).append(':').append(key)
                .append('=').append(text.length()).append(':').append(text).append(';');
    }

    /** Lowercase hex SHA-256 of the UTF-8 bytes of text, without a "sha256:" prefix. */
    public static String sha256(String text) {
        if (text == null) {
            throw new IllegalArgumentException("hash input is required");
        }
        try {
            // HexFormat.of() formats lowercase, so the result is always 64 lowercase hex
            // characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this branch only wraps the
            // checked exception.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Whitespace-only values are rejected, and accepted values are returned trimmed.
     */
    public static String requireText(String value, String field) {
        // String.trim strips only characters up to U+0020, so other Unicode spaces count as text.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        return value.trim();
    }

    /** Accepts a finite value in the closed range [0, 1] and returns it unchanged. */
    public static double unit(double value, String field) {
        // NaN and infinities fail the isFinite test. A value of -0.0 passes, because -0.0 < 0.0 is
        // false, and it is returned unchanged as -0.0.
        if (!Double.isFinite(value) || value < 0.0 || value > 1.0) {
            throw new IllegalArgumentException(field + " must be within [0, 1]");
        }
        return value;
    }

    /**
     * Returns an unmodifiable copy sorted by key. A null map becomes empty; a null key or value
     * is rejected.
     */
    public static SortedMap<String, String> immutableSorted(Map<String, String> values, String field) {
        TreeMap<String, String> copy = new TreeMap<>();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // Because the check runs before each put, a bad entry throws before any copy is
                // returned.
                if (entry.getKey() == null || entry.getValue() == null) {
                    throw new IllegalArgumentException(field + " contains a null key or value");
                }
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableSortedMap(copy);
    }
}
