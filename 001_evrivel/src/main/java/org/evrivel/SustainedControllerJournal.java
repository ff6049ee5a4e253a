/*
 * Persists one Entry as a flat JSON object in a fixed file inside a directory and reads it back
 * under strict validation. Entry.create hashes a canonical string of all fields into an entry id,
 * then hashes that string plus the id into a checksum. The Entry constructor recomputes both, so
 * every instance, whether created or parsed, carries matching values. recover() checks size,
 * schema, exact key set, field syntax and redundant vector identities before building the Entry,
 * and maps each failure to an Integrity code instead of throwing. write() first recovers the
 * current file and only replaces it with a higher revision under the same binding.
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
import java.util.Objects;
import java.util.Optional;

/**
 * Schema-versioned, self-checksummed journal for one sustained owner. It holds a closed lifecycle
 * state plus the bounded bindings and vectors required to reconstruct the safe state and detect
 * divergence.
 */
final class SustainedControllerJournal implements SustainedRuntimeController.JournalSink {

    /**
     * Resolved against the directory given to the constructor, so each directory holds at most one
     * journal.
     */
    static final String FILE_NAME = "sustained-controller-journal.json";
    /**
     * Version stamped by Entry.create and the only one whose canonical form includes
     * provenanceIdentity.
     */
    static final int SCHEMA_VERSION = 2;
    /**
     * Still accepted by recover and the Entry constructor; such files carry 24 keys, without
     * provenanceIdentity, and the binding is rebuilt with an empty provenance.
     */
    static final int LEGACY_SCHEMA_VERSION = 1;
    /**
     * 65536 bytes, checked against the reported file size, the bytes actually read, and the
     * encoded form before writing.
     */
    static final int MAX_BYTES = 64 * 1024;

    /**
     * Outcome of recover: VALID is the only value paired with an entry, ABSENT means no file,
     * UNREADABLE covers non-regular paths and IO failures, and MALFORMED covers structural
     * problems that are not id or checksum mismatches.
     */
    enum Integrity { ABSENT, VALID, CORRUPT_CHECKSUM, MALFORMED, UNSUPPORTED_SCHEMA, UNREADABLE }

    /**
     * Validated on construction, so no Entry exists whose entryId and checksum disagree with its
     * fields; build fresh entries with create rather than computing hashes by hand.
     */
    record Entry(
            int schemaVersion,
            long revision,
            SustainedRuntimeController.State state,
            SustainedOwnerBinding binding,
            PhysicalVectorSpec expectedVector,
            SustainedRollbackBaseline rollbackBaseline,
            boolean physicallyApplied,
            SustainedRuntimeController.Drift drift,
            SustainedRuntimeController.RevocationReason revocationReason,
            long updatedAtEpochMs,
            String entryId,
            String checksum) {

        Entry {
            if (schemaVersion != SCHEMA_VERSION
                    && schemaVersion != LEGACY_SCHEMA_VERSION) {
                throw new IllegalArgumentException("unsupported entry schema");
            }
            if (revision < 0 || updatedAtEpochMs < 0) {
                throw new IllegalArgumentException("negative revision/timestamp");
            }
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(binding, "binding");
            Objects.requireNonNull(expectedVector, "expectedVector");
            Objects.requireNonNull(rollbackBaseline, "rollbackBaseline");
            Objects.requireNonNull(drift, "drift");
            Objects.requireNonNull(revocationReason, "revocationReason");
            // The baseline must belong to the same binding, and the expected vector's identity
            // must equal the one the binding names; recover reports either mismatch as MALFORMED.
            if (!binding.equals(rollbackBaseline.binding())) {
                throw new IllegalArgumentException("journal baseline binding mismatch");
            }
            if (!binding.vectorIdentity().equals(expectedVector.vectorIdentity())) {
                throw new IllegalArgumentException("journal expected vector binding mismatch");
            }
            // Schema is part of the hashed input, so identical fields give different hashes under
            // schema 1 and schema 2.
            String canonical = canonical(schemaVersion, revision, state, binding, expectedVector,
                    rollbackBaseline, physicallyApplied, drift, revocationReason, updatedAtEpochMs);
            String expectedId = "sha256:" + PhysicalVectorSpec.sha256(canonical);
            // This message and the checksum message below are matched by text in recover to choose
            // CORRUPT_CHECKSUM, so rewording either changes how a damaged file is classified.
            if (!expectedId.equals(entryId)) {
                throw new IllegalArgumentException("journal entry identity mismatch");
            }
            // The checksum chains over the id as well, and unlike the id check above it is
            // compared with constantEquals.
            String expectedChecksum = "sha256:" + PhysicalVectorSpec.sha256(canonical + "entryId=" + entryId);
            if (!constantEquals(expectedChecksum, checksum)) {
                throw new IllegalArgumentException("journal checksum mismatch");
            }
        }

        /**
         * Always stamps SCHEMA_VERSION; the constructor then recomputes both hashes, so this path
         * cannot yield a mismatched entry.
         */
        static Entry create(long revision, SustainedRuntimeController.State state,
                SustainedOwnerBinding binding, PhysicalVectorSpec expected,
                SustainedRollbackBaseline baseline, boolean physicallyApplied,
                SustainedRuntimeController.Drift drift,
                SustainedRuntimeController.RevocationReason reason, long nowMs) {
            String canonical = canonical(SCHEMA_VERSION, revision, state, binding, expected, baseline,
                    physicallyApplied, drift, reason, nowMs);
            String id = "sha256:" + PhysicalVectorSpec.sha256(canonical);
            String checksum = "sha256:" + PhysicalVectorSpec.sha256(canonical + "entryId=" + id);
            return new Entry(SCHEMA_VERSION, revision, state, binding, expected, baseline,
                    physicallyApplied, drift, reason, nowMs, id, checksum);
        }
    }

    record Recovery(Optional<Entry> entry, Integrity integrity, String detail, long byteLength) {
        /**
         * An entry is present exactly when integrity is VALID, and a null detail becomes an empty
         * string.
         */
        Recovery {
            entry = Objects.requireNonNull(entry, "entry");
            integrity = Objects.requireNonNull(integrity, "integrity");
            detail = detail == null ? "" : detail;
            if (byteLength < 0) {
                throw new IllegalArgumentException("negative byte length");
            }
            if ((integrity == Integrity.VALID) != entry.isPresent()) {
                throw new IllegalArgumentException("only valid recovery may contain an entry");
            }
        }
    }

    /**
     * 25 names matching what encode writes; for schema 1 provenanceIdentity is skipped, giving 24.
     * Adding a field to encode without listing it here makes every new journal recover as
     * MALFORMED because the key count would no longer match.
     */
    private static final String[] REQUIRED_KEYS = {
            "schemaVersion", "revision", "state", "mechanism", "ownerGeneration", "intentId",
            "activationGeneration", "transitionId", "provenanceIdentity",
            "expectedFbbEnabled", "boundVectorIdentity",
            "expectedVarIntFastPathEnabled", "expectedCap", "expectedVectorIdentity",
            "baselineFbbEnabled", "baselineVarIntFastPathEnabled", "baselineCap",
            "baselineVectorIdentity", "baselineId", "physicallyApplied", "drift",
            "revocationReason", "updatedAtEpochMs", "entryId", "checksum"
    };

    /**
     * Used only to serialize; parsing goes through JsonParser.
     */
    private static final Gson GSON = new Gson();

    private final Path path;

    /**
     * Only resolves the path; nothing is read or created on disk until recover or write.
     */
    SustainedControllerJournal(Path owningDirectory) {
        path = Objects.requireNonNull(owningDirectory, "directory").resolve(FILE_NAME);
    }

    Path path() {
        return path;
    }

    /**
     * File content and IO problems come back as a Recovery without an entry rather than as
     * exceptions.
     */
    Recovery recover() {
        if (!Files.exists(path)) {
            return empty(Integrity.ABSENT, "journal absent", 0);
        }
        if (!Files.isRegularFile(path)) {
            return empty(Integrity.UNREADABLE, "journal is not a regular file", 0);
        }
        try {
            long size = Files.size(path);
            // A zero-length file counts as malformed, not absent, since it cannot hold the
            // required object.
            if (size <= 0 || size > MAX_BYTES) {
                return empty(Integrity.MALFORMED, "journal size outside bound", size);
            }
            byte[] all = Files.readAllBytes(path);
            // Repeated on the bytes actually read, because the file can change between the size
            // query and the read.
            if (all.length <= 0 || all.length > MAX_BYTES) {
                return empty(Integrity.MALFORMED, "journal payload outside bound", all.length);
            }
            String encoded = new String(all, StandardCharsets.UTF_8);
            // A non-object root such as an array throws here and lands in the outer catch as
            // MALFORMED, with the exception class name as detail.
            JsonObject json = JsonParser.parseString(encoded).getAsJsonObject();
            // Read first because the schema decides the expected key count and whether provenance
            // is parsed.
            int schema = integer(json, "schemaVersion");
            if (schema != SCHEMA_VERSION && schema != LEGACY_SCHEMA_VERSION) {
                return empty(Integrity.UNSUPPORTED_SCHEMA, "unsupported journal schema", all.length);
            }
            // JsonObject keeps only one value for duplicate names. This lexical key count rejects
            // duplicate names that Gson collapses, while the size check still rejects unknown fields.
            if (!hasExactlyRequiredKeys(encoded, schema)) {
                return empty(Integrity.MALFORMED, "duplicate, missing, or unknown fields", all.length);
            }
            // Both generations must be at least 1, and the other binding strings must be non-blank
            // and at most 512 characters. Failures here are outside the inner try, so they reach
            // the outer catch as MALFORMED.
            SustainedOwnerBinding binding = new SustainedOwnerBinding(
                    string(json, "mechanism"), positiveLong(json, "ownerGeneration"),
                    string(json, "intentId"), positiveLong(json, "activationGeneration"),
                    string(json, "boundVectorIdentity"), string(json, "transitionId"),
                    schema == LEGACY_SCHEMA_VERSION
                            ? "" : optionalString(json, "provenanceIdentity"));
            // Only the three raw settings are read here; the stored identity strings are compared
            // separately below.
            PhysicalVectorSpec expected = vector(json, "expected");
            PhysicalVectorSpec baselineVector = vector(json, "baseline");
            SustainedRollbackBaseline baseline = new SustainedRollbackBaseline(binding, baselineVector,
                    string(json, "baselineId"));
            // The canonical identities are derived from the parsed vectors. These redundant
            // fields catch semantic mutation even before the outer checksum is interpreted.
            String assertedExpectedId = string(json, "expectedVectorIdentity");
            String assertedBaselineId = string(json, "baselineVectorIdentity");
            // For example, if expectedCap was edited but expectedVectorIdentity was not, and the
            // identity computed from the edited values differs, the file is reported MALFORMED
            // before any checksum is compared.
            if (!expected.vectorIdentity().equals(assertedExpectedId)
                    || !baselineVector.vectorIdentity().equals(assertedBaselineId)) {
                return empty(Integrity.MALFORMED, "vector identity mismatch", all.length);
            }
            Entry entry;
            // Argument parsing runs inside this try, so its IllegalArgumentException messages,
            // including unknown enum names, go through the same text test below.
            try {
                entry = new Entry(schema, nonNegativeLong(json, "revision"),
                        enumValue(json, "state", SustainedRuntimeController.State.class),
                        binding, expected, baseline, bool(json, "physicallyApplied"),
                        enumValue(json, "drift", SustainedRuntimeController.Drift.class),
                        enumValue(json, "revocationReason", SustainedRuntimeController.RevocationReason.class),
                        nonNegativeLong(json, "updatedAtEpochMs"),
                        string(json, "entryId"), string(json, "checksum"));
            } catch (IllegalArgumentException rejected) {
                // A null message cannot signal a checksum case; it falls to MALFORMED and Recovery
                // turns the null detail into an empty string.
                if (rejected.getMessage() != null
                        && (rejected.getMessage().contains("checksum")
                        || rejected.getMessage().contains("entry identity"))) {
                    return empty(Integrity.CORRUPT_CHECKSUM, "journal checksum mismatch", all.length);
                }
                return empty(Integrity.MALFORMED, rejected.getMessage(), all.length);
            }
            return new Recovery(Optional.of(entry), Integrity.VALID, "valid sustained controller journal", all.length);
        } catch (IOException | RuntimeException exception) {
            // IOException means the bytes could not be obtained; any other runtime failure means
            // they could not be interpreted.
            Integrity integrity = exception instanceof IOException
                    ? Integrity.UNREADABLE : Integrity.MALFORMED;
            // Size is looked up again because the failure may have occurred before it was known.
            return empty(integrity, exception.getClass().getSimpleName(), safeSize());
        }
    }

    @Override
    public void write(Entry entry) throws IOException {
        Objects.requireNonNull(entry, "entry");
        if (Files.exists(path)) {
            Recovery current = recover();
            // A path that is not a regular file recovers as UNREADABLE, so it is refused here as
            // well, and a damaged journal is left in place rather than replaced.
            if (current.integrity() != Integrity.VALID || current.entry().isEmpty()) {
                throw new IOException("refusing to overwrite invalid sustained journal");
            }
            Entry previous = current.entry().orElseThrow();
            if (entry.revision() <= previous.revision()) {
                throw new IOException("journal revision must increase monotonically");
            }
            if (!entry.binding().equals(previous.binding())) {
                throw new IOException("journal binding replacement requires future owner transition");
            }
        }
        // Checked on the encoded bytes against the same bound recover enforces, so anything
        // written can be read back within size.
        byte[] encoded = encode(entry);
        if (encoded.length > MAX_BYTES) {
            throw new IOException("journal exceeds size bound");
        }
        EvriVel.atomicWritePlain(path, encoded);
    }

    /**
     * Writes the flat key set listed in REQUIRED_KEYS, always including provenanceIdentity;
     * entryId and checksum are copied from the entry, not recomputed.
     */
    static byte[] encode(Entry entry) {
        JsonObject json = new JsonObject();
        json.addProperty("schemaVersion", entry.schemaVersion());
        json.addProperty("revision", entry.revision());
        json.addProperty("state", entry.state().name());
        json.addProperty("mechanism", entry.binding().mechanism());
        json.addProperty("ownerGeneration", entry.binding().ownerGeneration());
        json.addProperty("intentId", entry.binding().intentId());
        json.addProperty("activationGeneration", entry.binding().activationGeneration());
        json.addProperty("boundVectorIdentity", entry.binding().vectorIdentity());
        json.addProperty("transitionId", entry.binding().transitionId());
        json.addProperty("provenanceIdentity", entry.binding().provenanceIdentity());
        addVector(json, "expected", entry.expectedVector());
        addVector(json, "baseline", entry.rollbackBaseline().vector());
        json.addProperty("baselineId", entry.rollbackBaseline().baselineId());
        json.addProperty("physicallyApplied", entry.physicallyApplied());
        json.addProperty("drift", entry.drift().name());
        json.addProperty("revocationReason", entry.revocationReason().name());
        json.addProperty("updatedAtEpochMs", entry.updatedAtEpochMs());
        json.addProperty("entryId", entry.entryId());
        json.addProperty("checksum", entry.checksum());
        return GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Adds four keys per prefix; prefix expected gives expectedFbbEnabled,
     * expectedVarIntFastPathEnabled, expectedCap and expectedVectorIdentity.
     */
    private static void addVector(JsonObject json, String prefix, PhysicalVectorSpec vector) {
        json.addProperty(prefix + "FbbEnabled", vector.fbbEnabled());
        json.addProperty(prefix + "VarIntFastPathEnabled", vector.varIntFastPathEnabled());
        json.addProperty(prefix + "Cap", vector.cap());
        json.addProperty(prefix + "VectorIdentity", vector.vectorIdentity());
    }

    /**
     * Reads three of the four keys; Cap goes through integer, so it must lie between 0 and
     * Integer.MAX_VALUE.
     */
    private static PhysicalVectorSpec vector(JsonObject json, String prefix) {
        return new PhysicalVectorSpec(bool(json, prefix + "FbbEnabled"),
                bool(json, prefix + "VarIntFastPathEnabled"), integer(json, prefix + "Cap"));
    }

    /**
     * Fields are appended in a fixed order independent of JSON key order; changing the order,
     * names or formatting changes every id and checksum and makes existing journals recover as
     * CORRUPT_CHECKSUM. The capacity of 768 is only an initial size.
     */
    private static String canonical(int schema, long revision, SustainedRuntimeController.State state,
            SustainedOwnerBinding binding, PhysicalVectorSpec expected, SustainedRollbackBaseline baseline,
            boolean physicallyApplied, SustainedRuntimeController.Drift drift,
            SustainedRuntimeController.RevocationReason revocation, long updatedAtEpochMs) {
        StringBuilder out = new StringBuilder(768);
        PhysicalVectorSpec.append(out, "schemaVersion", Integer.toString(schema));
        PhysicalVectorSpec.append(out, "revision", Long.toString(revision));
        PhysicalVectorSpec.append(out, "state", state.name());
        PhysicalVectorSpec.append(out, "mechanism", binding.mechanism());
        PhysicalVectorSpec.append(out, "ownerGeneration", Long.toString(binding.ownerGeneration()));
        PhysicalVectorSpec.append(out, "intentId", binding.intentId());
        PhysicalVectorSpec.append(out, "activationGeneration", Long.toString(binding.activationGeneration()));
        PhysicalVectorSpec.append(out, "boundVectorIdentity", binding.vectorIdentity());
        PhysicalVectorSpec.append(out, "transitionId", binding.transitionId());
        // Schema 1 keeps its canonical form without provenance. Schema 2 authenticates the
        // provenance binding as an additional field.
        if (schema >= SCHEMA_VERSION) {
            PhysicalVectorSpec.append(out, "provenanceIdentity", binding.provenanceIdentity());
        }
        PhysicalVectorSpec.append(out, "expectedVector", expected.canonicalForm());
        PhysicalVectorSpec.append(out, "baselineVector", baseline.vector().canonicalForm());
        PhysicalVectorSpec.append(out, "baselineId", baseline.baselineId());
        PhysicalVectorSpec.append(out, "physicallyApplied", Boolean.toString(physicallyApplied));
        PhysicalVectorSpec.append(out, "drift", drift.name());
        PhysicalVectorSpec.append(out, "revocationReason", revocation.name());
        PhysicalVectorSpec.append(out, "updatedAtEpochMs", Long.toString(updatedAtEpochMs));
        return out.toString();
    }

    /**
     * Rejects duplicate names that a plain parse would hide. For example, a file listing revision
     * twice plus the other 24 keys parses to 25 distinct names, so the count passes, but the
     * quoted name occurs twice and the check fails. Any unknown extra key makes the size 26 and
     * fails the count.
     */
    private static boolean hasExactlyRequiredKeys(String encoded, int schema) {
        JsonObject parsed;
        try {
            // Parsed again, so a parse failure here reports false instead of throwing.
            parsed = JsonParser.parseString(encoded).getAsJsonObject();
        } catch (RuntimeException rejected) {
            return false;
        }
        int expectedCount = REQUIRED_KEYS.length
                - (schema == LEGACY_SCHEMA_VERSION ? 1 : 0);
        if (parsed.size() != expectedCount) {
            return false;
        }
        for (String required : REQUIRED_KEYS) {
            if (schema == LEGACY_SCHEMA_VERSION
                    && "provenanceIdentity".equals(required)) {
                continue;
            }
            String quoted = "\"" + required + "\"";
            if (!parsed.has(required) || occurrences(encoded, quoted) != 1) {
                return false;
            }
        }
        return true;
    }

    private static int occurrences(String source, String needle) {
        int count = 0;
        // Counts non-overlapping matches: the search resumes after each match, so "aa" in "aaa"
        // counts once.
        for (int from = 0; (from = source.indexOf(needle, from)) >= 0; from += needle.length()) {
            count++;
        }
        return count;
    }

    /**
     * Requires a JSON string that is non-blank and at most 512 characters; a number or boolean in
     * its place is rejected, not converted.
     */
    private static String string(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive()
                || !json.getAsJsonPrimitive(key).isString()) {
            throw new IllegalArgumentException(key + " must be a string");
        }
        String value = json.get(key).getAsString();
        if (value.isBlank() || value.length() > 512) {
            throw new IllegalArgumentException(key);
        }
        return value;
    }

    /**
     * Same type and length rules as string, but an empty or blank value is allowed.
     */
    private static String optionalString(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive()
                || !json.getAsJsonPrimitive(key).isString()) {
            throw new IllegalArgumentException(key + " must be a string");
        }
        String value = json.get(key).getAsString();
        if (value.length() > 512) {
            throw new IllegalArgumentException(key);
        }
        return value;
    }

    /**
     * Negatives cannot reach here because numeric rejects a sign; 2147483648 passes numeric but
     * fails this bound.
     */
    private static int integer(JsonObject json, String key) {
        long value = numeric(json, key);
        if (value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(key);
        }
        return (int) value;
    }

    /**
     * Requires a JSON boolean literal; the string "true" is rejected.
     */
    private static boolean bool(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive()
                || !json.getAsJsonPrimitive(key).isBoolean()) {
            throw new IllegalArgumentException(key + " must be boolean");
        }
        return json.get(key).getAsBoolean();
    }

    /**
     * Zero is rejected, so generations start at 1.
     */
    private static long positiveLong(JsonObject json, String key) {
        long value = numeric(json, key);
        if (value <= 0) {
            throw new IllegalArgumentException(key);
        }
        return value;
    }

    /**
     * numeric already forbids a minus sign, so no further bound is needed.
     */
    private static long nonNegativeLong(JsonObject json, String key) {
        return numeric(json, key);
    }

    private static long numeric(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive()
                || !json.getAsJsonPrimitive(key).isNumber()) {
            throw new IllegalArgumentException(key + " must be an integer number");
        }
        String lexical = json.getAsJsonPrimitive(key).getAsString();
        // Checks the number exactly as written: 0 and 42 pass, while 007, -1, 1.0 and 1e3 fail. Up
        // to 19 digits pass the pattern, so 9223372036854775808 reaches parseLong and is rejected
        // there.
        if (!lexical.matches("0|[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException(key + " must be canonical non-negative integer");
        }
        try {
            return Long.parseLong(lexical);
        } catch (NumberFormatException rejected) {
            throw new IllegalArgumentException(key, rejected);
        }
    }

    /**
     * Case-sensitive exact match on the constant name; an unknown name makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    private static <E extends Enum<E>> E enumValue(JsonObject json, String key, Class<E> type) {
        return Enum.valueOf(type, string(json, key));
    }

    /**
     * MessageDigest.isEqual takes time independent of where the arrays first differ; a null actual
     * is simply unequal.
     */
    private static boolean constantEquals(String expected, String actual) {
        return actual != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.US_ASCII),
                actual.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Clamps the size so Recovery's non-negative check never throws while reporting a failure.
     */
    private Recovery empty(Integrity integrity, String detail, long size) {
        return new Recovery(Optional.empty(), integrity, detail, Math.max(0, size));
    }

    /**
     * Reports 0 for a missing or non-regular path, or when the size lookup itself fails.
     */
    private long safeSize() {
        try {
            return Files.isRegularFile(path) ? Math.max(0, Files.size(path)) : 0;
        } catch (IOException ignored) {
            return 0;
        }
    }
}
