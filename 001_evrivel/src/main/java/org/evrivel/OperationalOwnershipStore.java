/*
 * Keeps a single JSON record of which owner, LEGACY or MODERN, holds operational ownership, with
 * its generation counters and binding identities, protected by a SHA-256 checksum over a
 * newline-joined canonical form. recover reads the file through the RecordReader and turns a
 * missing, oversized, unparsable, duplicated, wrongly checksummed or rule-breaking record into a
 * Recovery value instead of throwing. A path that is not a regular file yields an enabled LEGACY
 * default, and every rejected record yields a write-disabled fail-safe LEGACY value. persist
 * always writes the schema 3 layout, then calls recover and requires the result to equal what it
 * wrote, while schema 1 and 2 files stay readable.
 */
package org.evrivel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

final class OperationalOwnershipStore {
    /**
     * Version that persist writes; recover checks the literals 1 and 2 and duplicates checks the
     * literal 3, while recoverLegacyV1 and the four-argument checksum derive the v1 number as
     * SCHEMA_VERSION - 2, so these must stay consistent with each other.
     */
    static final int SCHEMA_VERSION = 3;
    static final String FILE_NAME = "operational-ownership.json";
    /**
     * 16 KiB bound, checked against the file size before reading, against the bytes actually read,
     * and against the serialized output in persist; a zero-length file is rejected as well.
     */
    private static final int MAX_BYTES = 16 * 1024;
    private static final Gson GSON = new Gson();
    private final Path path;
    /**
     * Source of the raw bytes; the one-argument constructor uses Files::readAllBytes, and the
     * two-argument constructor accepts any other reader.
     */
    private final RecordReader reader;

    @FunctionalInterface
    interface RecordReader {
        byte[] read(Path file) throws IOException;
    }

    /**
     * Outcome of recover: ABSENT only when no regular file exists, VALID for an accepted record,
     * and each other constant names the check that rejected it; persist accepts only VALID values.
     */
    enum Integrity {
        ABSENT,
        VALID,
        CORRUPT_CHECKSUM,
        MALFORMED,
        UNSUPPORTED_SCHEMA,
        DUPLICATE_OR_CONFLICTING,
        UNREADABLE
    }

    /**
     * Result of recover and argument of persist; the compact constructor rejects impossible
     * combinations, so every Recovery that exists meets the owner rules below, and record equality
     * compares every component including source and integrity.
     */
    record Recovery(
        OperationalOwnershipBoundary.Owner owner,
        long generation,
        long recordRevision,
        boolean writesEnabled,
        String intentId,
        long activationGeneration,
        String vectorIdentity,
        String transitionId,
        String provenanceIdentity,
        OperationalOwnershipBoundary.Source source,
        Integrity integrity
    ) {
        // Convenience constructor with an empty provenance identity.
        Recovery(
            OperationalOwnershipBoundary.Owner owner,
            long generation,
            long recordRevision,
            boolean writesEnabled,
            String intentId,
            long activationGeneration,
            String vectorIdentity,
            String transitionId,
            OperationalOwnershipBoundary.Source source,
            Integrity integrity
        ) {
            this(
                owner,
                generation,
                recordRevision,
                writesEnabled,
                intentId,
                activationGeneration,
                vectorIdentity,
                transitionId,
                "",
                source,
                integrity
            );
        }

        Recovery {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(source);
            Objects.requireNonNull(integrity);
            // Null strings become empty and a string over 512 characters throws, so the identity
            // fields are never null after construction.
            intentId = bounded(intentId);
            vectorIdentity = bounded(vectorIdentity);
            transitionId = bounded(transitionId);
            provenanceIdentity = bounded(provenanceIdentity);
            // All three counters must be zero or positive; a negative value parsed from a file
            // throws here and recover reports it as MALFORMED.
            if (generation < 0
                || recordRevision < 0
                || activationGeneration < 0) {
                throw new IllegalArgumentException(
                    "negative ownership counters"
                );
            }
            // A MODERN owner must be fully bound: positive generation and activation generation,
            // writes enabled, and non-blank intent, vector and transition identities; provenance
            // may stay empty.
            if (owner == OperationalOwnershipBoundary.Owner.MODERN
                && (generation == 0
                    || !writesEnabled
                    || intentId.isBlank()
                    || activationGeneration == 0
                    || vectorIdentity.isBlank()
                    || transitionId.isBlank())) {
                throw new IllegalArgumentException(
                    "MODERN requires exact enabled binding"
                );
            }
            // A LEGACY owner may carry no intent, vector or activation generation, but may keep a
            // transition identity and provenance and may have writes disabled, as fenced values
            // do.
            if (owner == OperationalOwnershipBoundary.Owner.LEGACY
                && (
                    !intentId.isBlank()
                        || activationGeneration != 0
                        || !vectorIdentity.isBlank()
                )) {
                throw new IllegalArgumentException(
                    "LEGACY cannot retain modern binding"
                );
            }
        }

        /**
         * Default for a missing file: LEGACY at generation 0 with writes still enabled, unlike the
         * write-disabled values from fenced.
         */
        static Recovery absentLegacy() {
            return new Recovery(
                OperationalOwnershipBoundary.Owner.LEGACY,
                0,
                0,
                true,
                "",
                0,
                "",
                "",
                OperationalOwnershipBoundary.Source.DEFAULT_ABSENT,
                Integrity.ABSENT
            );
        }
    }

    OperationalOwnershipStore(Path path) {
        this(path, Files::readAllBytes);
    }

    /**
     * The path is stored absolute and normalized, so path() returns that form rather than the
     * argument as given.
     */
    OperationalOwnershipStore(Path path, RecordReader reader) {
        this.path = Objects.requireNonNull(path)
            .toAbsolutePath().normalize();
        this.reader = Objects.requireNonNull(reader);
    }

    Path path() {
        return path;
    }

    /**
     * Bad content never escapes as an exception: each check returns a classified Recovery, and any
     * IOException or RuntimeException raised while reading, parsing or building the result is
     * caught as UNREADABLE or MALFORMED.
     */
    Recovery recover() {
        // A missing path, or one that is a directory, counts as absent and yields the enabled
        // LEGACY default rather than a fenced value.
        if (!Files.isRegularFile(path)) {
            return Recovery.absentLegacy();
        }
        try {
            long size = Files.size(path);
            // Size is checked before reading so an oversized file is never loaded; an empty file
            // is MALFORMED, not ABSENT.
            if (size <= 0 || size > MAX_BYTES) {
                return fenced(Integrity.MALFORMED);
            }
            byte[] data = reader.read(path);
            // Checked again on the bytes the reader actually returned, since that length need not
            // match what Files.size reported.
            if (data.length == 0 || data.length > MAX_BYTES) {
                return fenced(Integrity.MALFORMED);
            }
            String raw = new String(
                data,
                StandardCharsets.UTF_8
            );
            // Parse errors throw, and getAsJsonObject throws for arrays or scalars; both reach the
            // RuntimeException catch as MALFORMED.
            JsonObject json = JsonParser.parseString(raw)
                .getAsJsonObject();
            int schema = integer(json, "schemaVersion");
            // Schema 1 has a different field set and checksum form, so it branches off before the
            // key-count check used for schemas 2 and 3.
            if (schema == 1) {
                return recoverLegacyV1(raw, json);
            }
            if (schema != SCHEMA_VERSION && schema != 2) {
                return fenced(Integrity.UNSUPPORTED_SCHEMA);
            }
            // Runs on the raw text before any field is read, so a key repeated in the file is
            // rejected however the parser would combine the copies.
            if (duplicates(raw, schema)) {
                return fenced(Integrity.DUPLICATE_OR_CONFLICTING);
            }
            String mechanism = required(json, "mechanism");
            // valueOf throws IllegalArgumentException for an unknown owner name, which the catch
            // reports as MALFORMED.
            OperationalOwnershipBoundary.Owner owner =
                OperationalOwnershipBoundary.Owner.valueOf(
                    required(json, "owner")
                );
            long generation =
                number(json, "ownerGeneration");
            long revision =
                number(json, "recordRevision");
            boolean enabled =
                bool(json, "writesEnabled");
            String intent =
                optional(json, "intentId");
            long activation =
                number(json, "activationGeneration");
            String vector =
                optional(json, "vectorIdentity");
            String transition =
                optional(json, "transitionId");
            // Schema 2 records must not contain provenanceIdentity (duplicates enforces this), so
            // it is taken as empty and left out of that record's checksum.
            String provenance = schema == 2
                ? ""
                : optional(json, "provenanceIdentity");
            String actual = required(json, "checksum");
            // Only the FBB_VARINT_VECTOR mechanism is accepted; any other non-blank value is
            // MALFORMED.
            if (!OperationalOwnershipBoundary
                .Mechanism
                .FBB_VARINT_VECTOR
                .name()
                .equals(mechanism)) {
                return fenced(Integrity.MALFORMED);
            }
            // Recomputed from the parsed values with the file's own schema number, so a schema 2
            // record hashes ten lines and a schema 3 record eleven.
            String expected = checksum(
                schema,
                mechanism,
                owner.name(),
                generation,
                revision,
                enabled,
                intent,
                activation,
                vector,
                transition,
                provenance
            );
            // MessageDigest.isEqual compares the two strings as bytes in time that does not depend
            // on where they first differ.
            if (!MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.US_ASCII),
                actual.getBytes(StandardCharsets.US_ASCII)
            )) {
                return fenced(Integrity.CORRUPT_CHECKSUM);
            }
            // Building the Recovery re-applies the owner rules, so a record with a matching
            // checksum that breaks them still ends as MALFORMED through the catch.
            return new Recovery(
                owner,
                generation,
                revision,
                enabled,
                intent,
                activation,
                vector,
                transition,
                provenance,
                OperationalOwnershipBoundary.Source
                    .RECOVERED,
                Integrity.VALID
            );
        } catch (IOException ignored) {
            // Only Files.size and the reader throw IOException on this path.
            return fenced(Integrity.UNREADABLE);
        } catch (RuntimeException ignored) {
            return fenced(Integrity.MALFORMED);
        }
    }

    /**
     * Accepts a schema 1 record, which carries only mechanism, owner, generation and a four-line
     * checksum, and maps it to LEGACY with revision 0 and writes enabled; a v1 record naming any
     * owner other than LEGACY is MALFORMED.
     */
    private static Recovery recoverLegacyV1(
        String raw,
        JsonObject json
    ) {
        String[] names = {
            "schemaVersion",
            "mechanism",
            "owner",
            "generation",
            "checksum"
        };
        // Each of the five v1 keys must appear exactly once as a quoted name in the raw text; keys
        // outside this list are not counted.
        for (String n : names) {
            if (occurrences(
                raw,
                "\"" + n + "\""
            ) != 1) {
                return fenced(
                    Integrity.DUPLICATE_OR_CONFLICTING
                );
            }
        }

        String mechanism =
            required(json, "mechanism");
        String owner =
            required(json, "owner");
        // v1 stores the counter under generation, not the ownerGeneration key used by schemas 2
        // and 3.
        long generation =
            number(json, "generation");
        String actual =
            required(json, "checksum");

        // Besides mechanism and owner, a negative generation is rejected here as MALFORMED before
        // the constructor would throw for it.
        if (!OperationalOwnershipBoundary
            .Mechanism
            .FBB_VARINT_VECTOR
            .name()
            .equals(mechanism)
            || !OperationalOwnershipBoundary
                .Owner
                .LEGACY
                .name()
                .equals(owner)
            || generation < 0) {
            return fenced(Integrity.MALFORMED);
        }

        String expected = legacyChecksum(
            SCHEMA_VERSION - 2,
            mechanism,
            owner,
            generation
        );

        if (!MessageDigest.isEqual(
            expected.getBytes(
                StandardCharsets.US_ASCII
            ),
            actual.getBytes(
                StandardCharsets.US_ASCII
            )
        )) {
            return fenced(
                Integrity.CORRUPT_CHECKSUM
            );
        }

        // A valid v1 record recovers as the
        // LEGACY owner with no modern binding.
        return new Recovery(
            OperationalOwnershipBoundary
                .Owner
                .LEGACY,
            generation,
            0,
            true,
            "",
            0,
            "",
            "",
            OperationalOwnershipBoundary
                .Source
                .RECOVERED,
            Integrity.VALID
        );
    }

    /**
     * Serializes a VALID value in the schema 3 layout, hands the bytes to
     * EvriVel.atomicWritePlain, then reads the file back with recover and returns that value only
     * if it equals the input; synchronized so concurrent persists on one store do not interleave.
     */
    synchronized Recovery persist(Recovery value)
        throws IOException {
        // Fenced and absent values are refused before anything is written, since their integrity
        // is not VALID.
        if (value == null
            || value.integrity() != Integrity.VALID) {
            throw new IllegalArgumentException(
                "valid owner record required"
            );
        }
        // The mechanism is always FBB_VARINT_VECTOR, the only one recover accepts.
        String mechanism = OperationalOwnershipBoundary
            .Mechanism
            .FBB_VARINT_VECTOR
            .name();
        // Every schema 3 key is written exactly once, including provenanceIdentity, matching what
        // duplicates requires for schema 3.
        JsonObject json = new JsonObject();
        json.addProperty(
            "schemaVersion",
            SCHEMA_VERSION
        );
        json.addProperty(
            "mechanism",
            mechanism
        );
        json.addProperty(
            "owner",
            value.owner().name()
        );
        json.addProperty(
            "ownerGeneration",
            value.generation()
        );
        json.addProperty(
            "recordRevision",
            value.recordRevision()
        );
        json.addProperty(
            "writesEnabled",
            value.writesEnabled()
        );
        json.addProperty(
            "intentId",
            value.intentId()
        );
        json.addProperty(
            "activationGeneration",
            value.activationGeneration()
        );
        json.addProperty(
            "vectorIdentity",
            value.vectorIdentity()
        );
        json.addProperty(
            "transitionId",
            value.transitionId()
        );
        json.addProperty(
            "provenanceIdentity",
            value.provenanceIdentity()
        );
        // Covers the same eleven values in the same order that recover passes to checksum, with
        // the schema fixed at 3.
        json.addProperty(
            "checksum",
            checksum(
                SCHEMA_VERSION,
                mechanism,
                value.owner().name(),
                value.generation(),
                value.recordRevision(),
                value.writesEnabled(),
                value.intentId(),
                value.activationGeneration(),
                value.vectorIdentity(),
                value.transitionId(),
                value.provenanceIdentity()
            )
        );
        byte[] bytes = GSON.toJson(json)
            .getBytes(StandardCharsets.UTF_8);
        // Checked before writing so an oversized record never reaches disk, where recover would
        // reject it as MALFORMED.
        if (bytes.length > MAX_BYTES) {
            throw new IOException(
                "ownership record exceeds bound"
            );
        }
        EvriVel.atomicWritePlain(
            path,
            bytes
        );
        // Equality covers every component, so the input must carry source RECOVERED and integrity
        // VALID, as values from valid() do, to match what recover returns.
        Recovery verified = recover();
        if (!value.equals(verified)) {
            throw new IOException(
                "ownership post-read mismatch"
            );
        }
        return verified;
    }

    /**
     * Records LEGACY ownership at the given generation with revision 1, writes enabled and no
     * binding or provenance; a negative generation throws IllegalArgumentException before anything
     * is written.
     */
    void persistLegacy(long generation)
        throws IOException {
        persist(valid(
            OperationalOwnershipBoundary.Owner.LEGACY,
            generation,
            1,
            true,
            "",
            0,
            "",
            ""
        ));
    }

    /**
     * Builds a VALID, RECOVERED value with empty provenance, the form that persist can read back
     * as equal; the owner rules still apply and throw for inconsistent input.
     */
    static Recovery valid(
        OperationalOwnershipBoundary.Owner owner,
        long generation,
        long recordRevision,
        boolean writesEnabled,
        String intentId,
        long activationGeneration,
        String vectorIdentity,
        String transitionId
    ) {
        return new Recovery(
            owner,
            generation,
            recordRevision,
            writesEnabled,
            intentId,
            activationGeneration,
            vectorIdentity,
            transitionId,
            OperationalOwnershipBoundary.Source.RECOVERED,
            Integrity.VALID
        );
    }

    /**
     * Same as the eight-argument form but with an explicit provenance identity, which schema 3
     * records store and hash.
     */
    static Recovery valid(
        OperationalOwnershipBoundary.Owner owner,
        long generation,
        long recordRevision,
        boolean writesEnabled,
        String intentId,
        long activationGeneration,
        String vectorIdentity,
        String transitionId,
        String provenanceIdentity
    ) {
        return new Recovery(
            owner,
            generation,
            recordRevision,
            writesEnabled,
            intentId,
            activationGeneration,
            vectorIdentity,
            transitionId,
            provenanceIdentity,
            OperationalOwnershipBoundary.Source.RECOVERED,
            Integrity.VALID
        );
    }

    /**
     * Result for every rejected record: LEGACY at generation 0 with writes disabled and source
     * FAIL_SAFE, tagged with the integrity check that failed.
     */
    private static Recovery fenced(Integrity integrity) {
        return new Recovery(
            OperationalOwnershipBoundary.Owner.LEGACY,
            0,
            0,
            false,
            "",
            0,
            "",
            "",
            OperationalOwnershipBoundary.Source.FAIL_SAFE,
            integrity
        );
    }

    /**
     * Requires each schema 2 and 3 key to appear exactly once as a quoted name in the raw text;
     * including the quotes keeps "owner" from matching inside "ownerGeneration".
     */
    private static boolean duplicates(
        String raw,
        int schema
    ) {
        String[] names = {
            "schemaVersion",
            "mechanism",
            "owner",
            "ownerGeneration",
            "recordRevision",
            "writesEnabled",
            "intentId",
            "activationGeneration",
            "vectorIdentity",
            "transitionId",
            "checksum"
        };
        for (String n : names) {
            if (occurrences(raw, "\"" + n + "\"") != 1) {
                return true;
            }
        }
        // provenanceIdentity must appear once for schema 3 and not at all for schema 2.
        return occurrences(
            raw,
            "\"provenanceIdentity\""
        ) != (schema == 3 ? 1 : 0);
    }

    /**
     * Counts non-overlapping matches by resuming the search just past each hit; for example "aa"
     * in "aaaa" counts 2, not 3.
     */
    private static int occurrences(
        String raw,
        String needle
    ) {
        int count = 0;
        for (int at = 0;
            (at = raw.indexOf(needle, at)) >= 0;
            at += needle.length()) {
            count++;
        }
        return count;
    }

    /**
     * A missing key throws with the key as its message, and getAsInt throws for values it cannot
     * convert; recover reports both as MALFORMED.
     */
    private static int integer(JsonObject j, String k) {
        if (!j.has(k)) {
            throw new IllegalArgumentException(k);
        }
        return j.get(k).getAsInt();
    }

    private static long number(
        JsonObject j,
        String k
    ) {
        if (!j.has(k)) {
            throw new IllegalArgumentException(k);
        }
        return j.get(k).getAsLong();
    }

    private static boolean bool(
        JsonObject j,
        String k
    ) {
        if (!j.has(k)) {
            throw new IllegalArgumentException(k);
        }
        return j.get(k).getAsBoolean();
    }

    /**
     * Also rejects values that are empty or whitespace only, which optional lets through.
     */
    private static String required(
        JsonObject j,
        String k
    ) {
        String v = optional(j, k);
        if (v.isBlank()) {
            throw new IllegalArgumentException(k);
        }
        return v;
    }

    /**
     * The key must be present and not JSON null; only an empty string value is allowed, so
     * optional means the value may be empty, not that the key may be missing.
     */
    private static String optional(
        JsonObject j,
        String k
    ) {
        if (!j.has(k) || j.get(k).isJsonNull()) {
            throw new IllegalArgumentException(k);
        }
        return bounded(j.get(k).getAsString());
    }

    /**
     * Maps null to empty and enforces 512 characters at most by throwing rather than truncating.
     */
    private static String bounded(String v) {
        String x = v == null ? "" : v;
        if (x.length() > 512) {
            throw new IllegalArgumentException(
                "unbounded field"
            );
        }
        return x;
    }

    /**
     * Ten-value form that hashes an empty provenance, which for schema 3 still appends an empty
     * final line.
     */
    static String checksum(
        int schema,
        String mechanism,
        String owner,
        long generation,
        long revision,
        boolean enabled,
        String intent,
        long activation,
        String vector,
        String transition
    ) {
        return checksum(
            schema,
            mechanism,
            owner,
            generation,
            revision,
            enabled,
            intent,
            activation,
            vector,
            transition,
            ""
        );
    }

    /**
     * Joins the values with a newline after each and hashes the UTF-8 bytes with SHA-256,
     * returning "sha256:" plus 64 lowercase hex digits; the provenance line is included only when
     * schema is 3 or higher.
     */
    static String checksum(
        int schema,
        String mechanism,
        String owner,
        long generation,
        long revision,
        boolean enabled,
        String intent,
        long activation,
        String vector,
        String transition,
        String provenance
    ) {
        try {
            String canonical = schema + "\n"
                + mechanism + "\n"
                + owner + "\n"
                + generation + "\n"
                + revision + "\n"
                + enabled + "\n"
                + intent + "\n"
                + activation + "\n"
                + vector + "\n"
                + transition + "\n"
                + (schema >= SCHEMA_VERSION
                    ? provenance + "\n"
                    : "");
            // HexFormat.of() yields lowercase hex, and recover compares the stored checksum byte
            // for byte against this form.
            return "sha256:" + HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8))
            );
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String checksum(
        int schema,
        String mechanism,
        String owner,
        long generation
    ) {
        if (schema == SCHEMA_VERSION - 2) {
            return legacyChecksum(
                schema,
                mechanism,
                owner,
                generation
            );
        }
        return checksum(
            schema,
            mechanism,
            owner,
            generation,
            0L,
            true,
            "",
            0L,
            "",
            ""
        );
    }

    /**
     * v1 canonical form of only four newline-terminated lines, without the revision, enable flag
     * or binding fields.
     */
    private static String legacyChecksum(
        int schema,
        String mechanism,
        String owner,
        long generation
    ) {
        try {
            String canonical = schema
                + "\n"
                + mechanism
                + "\n"
                + owner
                + "\n"
                + generation
                + "\n";
            return "sha256:"
                + HexFormat.of().formatHex(
                    MessageDigest.getInstance(
                        "SHA-256"
                    ).digest(
                        canonical.getBytes(
                            StandardCharsets.UTF_8
                        )
                    )
                );
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
