/*
 * Keeps the current entry of an ownership transfer as a checksummed JSON file: write serializes an
 * Entry, stores it through EvriVel.atomicWritePlain and immediately reads it back, and recover
 * parses the file into a Recovery that holds an entry only when checksum, schema and fields all
 * check out. Each write replaces the whole file, so only the latest state is kept, and Entry.next
 * builds the successor by raising the revision while carrying the decision and baseline forward.
 * The checksum is taken over Gson's serialization of the JSON object itself rather than over a
 * separate canonical string.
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
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;

final class OperationalTransferJournal {
    static final int SCHEMA_VERSION = 1;
    static final String FILE_NAME = "operational-transfer-journal.json";
    /**
     * 32 KiB bound, enforced on the serialized output in write and on the bytes read in recover.
     */
    private static final int MAX_BYTES = 32 * 1024;
    private static final Gson GSON = new Gson();
    private final Path path;

    enum State {
        PREPARED,
        OWNER_COMMITTED,
        APPLYING,
        VERIFIED,
        SUSTAINED,
        REVOKING,
        ROLLBACK_STARTED,
        HANDBACK_VERIFIED,
        LEGACY_FENCED,
        CACHE_RECONCILED,
        COMPLETE,
        FAILED_SAFE
    }

    enum Integrity {
        ABSENT,
        VALID,
        CORRUPT,
        MALFORMED,
        UNREADABLE
    }

    /**
     * entry is present only when integrity is VALID; ABSENT and every failure carry an empty
     * Optional.
     */
    record Recovery(Optional<Entry> entry, Integrity integrity) {}

    record Entry(
        long revision,
        State state,
        OperationalActivationDecision decision,
        PhysicalVectorSpec baseline,
        boolean initialApplyMayHaveOccurred,
        String failureReason,
        long updatedAtEpochMs
    ) {
        /**
         * Revision must be at least 1 and the timestamp not negative; an over-long failure reason
         * is cut to 512 characters rather than rejected, so the stored text can be shorter than
         * the argument.
         */
        Entry {
            if (revision <= 0
                || state == null
                || decision == null
                || baseline == null
                || updatedAtEpochMs < 0) {
                throw new IllegalArgumentException("invalid transfer entry");
            }
            failureReason = failureReason == null ? "" : failureReason;
            if (failureReason.length() > 512) {
                failureReason = failureReason.substring(0, 512);
            }
        }

        /**
         * Copies decision and baseline unchanged and raises revision by one; at Long.MAX_VALUE the
         * increment wraps negative and the constructor throws.
         */
        Entry next(
            State next,
            boolean mayApply,
            String failure,
            long now
        ) {
            return new Entry(
                revision + 1L,
                next,
                decision,
                baseline,
                mayApply,
                failure,
                now
            );
        }
    }

    OperationalTransferJournal(Path path) {
        this.path = Objects.requireNonNull(path)
            .toAbsolutePath()
            .normalize();
    }

    Path path() {
        return path;
    }

    /**
     * Members are added in a fixed order before the checksum, and that order is part of what the
     * checksum hashes.
     */
    synchronized void write(Entry e) throws IOException {
        JsonObject j = new JsonObject();
        j.addProperty("schemaVersion", SCHEMA_VERSION);
        j.addProperty("revision", e.revision());
        j.addProperty("state", e.state().name());
        j.add("decision", decisionJson(e.decision()));
        j.add("baseline", vectorJson(e.baseline()));
        j.addProperty(
            "initialApplyMayHaveOccurred",
            e.initialApplyMayHaveOccurred()
        );
        j.addProperty("failureReason", e.failureReason());
        j.addProperty("updatedAtEpochMs", e.updatedAtEpochMs());
        // Computed over the object before the checksum member exists, the same content recover
        // hashes after removing that member from its copy.
        j.addProperty("checksum", checksum(j));
        byte[] bytes = GSON.toJson(j)
            .getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) {
            throw new IOException("transfer journal exceeds bound");
        }
        // The file is read back and must hold an entry equal to e; the nested recover call does
        // not block because Java monitors are reentrant.
        EvriVel.atomicWritePlain(path, bytes);
        Recovery r = recover();
        if (r.integrity() != Integrity.VALID
            || r.entry().isEmpty()
            || !r.entry().get().equals(e)) {
            throw new IOException("transfer journal post-read mismatch");
        }
    }

    /**
     * Synchronized with write; bad content is classified rather than thrown, and missing keys or
     * wrong types surface as RuntimeException and are reported as MALFORMED.
     */
    synchronized Recovery recover() {
        if (!Files.isRegularFile(path)) {
            return new Recovery(
                Optional.empty(),
                Integrity.ABSENT
            );
        }

        try {
            byte[] b = Files.readAllBytes(path);
            if (b.length == 0 || b.length > MAX_BYTES) {
                return bad(Integrity.MALFORMED);
            }

            JsonObject j = JsonParser
                .parseString(
                    new String(
                        b,
                        StandardCharsets.UTF_8
                    )
                )
                .getAsJsonObject();

            // A missing checksum member makes get return null and this call throw, which ends as
            // MALFORMED.
            String actual =
                j.get("checksum").getAsString();

            // The hash is recomputed from the parsed object, so whitespace in the file does not
            // affect it but member order and values do; any edit without a matching new checksum
            // is CORRUPT.
            if (!actual.equals(checksum(j))) {
                return bad(Integrity.CORRUPT);
            }

            // Schema is checked only after the checksum, and any other version is reported as
            // MALFORMED since this journal has no unsupported-schema state.
            if (j.get("schemaVersion")
                .getAsInt() != SCHEMA_VERSION) {
                return bad(Integrity.MALFORMED);
            }

            // Constructing the Entry re-applies its checks, so an unknown state name, revision
            // below 1 or negative timestamp also becomes MALFORMED.
            Entry e = new Entry(
                j.get("revision").getAsLong(),
                State.valueOf(
                    j.get("state").getAsString()
                ),
                decision(
                    j.getAsJsonObject("decision")
                ),
                vector(
                    j.getAsJsonObject("baseline")
                ),
                j.get("initialApplyMayHaveOccurred")
                    .getAsBoolean(),
                j.get("failureReason").getAsString(),
                j.get("updatedAtEpochMs")
                    .getAsLong()
            );

            return new Recovery(
                Optional.of(e),
                Integrity.VALID
            );
        } catch (IOException ignored) {
            return bad(Integrity.UNREADABLE);
        } catch (RuntimeException ignored) {
            return bad(Integrity.MALFORMED);
        }
    }

    private static Recovery bad(Integrity i) {
        return new Recovery(
            Optional.empty(),
            i
        );
    }

    /**
     * Writes each decision component under its own key; decision() reads back the same sixteen
     * keys, so a key renamed on one side makes recover fail with MALFORMED.
     */
    private static JsonObject decisionJson(
        OperationalActivationDecision d
    ) {
        JsonObject j = new JsonObject();

        j.addProperty(
            "mechanism",
            d.mechanism()
        );
        j.addProperty(
            "candidateId",
            d.candidateId()
        );
        j.addProperty(
            "intentId",
            d.intentId()
        );
        j.addProperty(
            "activationGeneration",
            d.activationGeneration()
        );
        j.addProperty(
            "expectedOwnerGeneration",
            d.expectedOwnerGeneration()
        );
        j.addProperty(
            "targetOwnerGeneration",
            d.targetOwnerGeneration()
        );
        j.addProperty(
            "vectorIdentity",
            d.vectorIdentity()
        );
        j.addProperty(
            "transitionId",
            d.transitionId()
        );
        j.addProperty(
            "manualActor",
            d.manualActor()
        );
        j.addProperty(
            "reason",
            d.reason()
        );
        j.addProperty(
            "environmentIdentity",
            d.environmentIdentity()
        );
        j.addProperty(
            "serverSessionId",
            d.serverSessionId()
        );
        j.addProperty(
            "reloadEpoch",
            d.reloadEpoch()
        );
        j.addProperty(
            "semanticEvidenceIdentity",
            d.semanticEvidenceIdentity()
        );
        j.addProperty(
            "createdAtEpochMs",
            d.createdAtEpochMs()
        );
        j.addProperty(
            "decisionIdentity",
            d.decisionIdentity()
        );

        return j;
    }

    /**
     * Rebuilds the decision from the keys decisionJson writes; a missing key makes get return null
     * and the call throw.
     */
    private static OperationalActivationDecision decision(
        JsonObject j
    ) {
        return new OperationalActivationDecision(
            j.get("mechanism").getAsString(),
            j.get("candidateId").getAsString(),
            j.get("intentId").getAsString(),
            j.get("activationGeneration")
                .getAsLong(),
            j.get("expectedOwnerGeneration")
                .getAsLong(),
            j.get("targetOwnerGeneration")
                .getAsLong(),
            j.get("vectorIdentity")
                .getAsString(),
            j.get("transitionId")
                .getAsString(),
            j.get("manualActor")
                .getAsString(),
            j.get("reason")
                .getAsString(),
            j.get("environmentIdentity")
                .getAsString(),
            j.get("serverSessionId")
                .getAsLong(),
            j.get("reloadEpoch")
                .getAsLong(),
            j.get("semanticEvidenceIdentity")
                .getAsString(),
            j.get("createdAtEpochMs")
                .getAsLong(),
            j.get("decisionIdentity")
                .getAsString()
        );
    }

    /**
     * Stores the physical vector under the short keys fbb, varint and cap, which vector() reads
     * back.
     */
    private static JsonObject vectorJson(
        PhysicalVectorSpec v
    ) {
        JsonObject j = new JsonObject();

        j.addProperty(
            "fbb",
            v.fbbEnabled()
        );
        j.addProperty(
            "varint",
            v.varIntFastPathEnabled()
        );
        j.addProperty(
            "cap",
            v.cap()
        );

        return j;
    }

    private static PhysicalVectorSpec vector(
        JsonObject j
    ) {
        return new PhysicalVectorSpec(
            j.get("fbb").getAsBoolean(),
            j.get("varint").getAsBoolean(),
            j.get("cap").getAsInt()
        );
    }

    /**
     * Hashes a copy so the caller's object keeps its checksum member; the digest covers Gson's
     * compact output, whose member order follows insertion order on write and file order on read.
     */
    private static String checksum(JsonObject j) {
        try {
            JsonObject c = j.deepCopy();
            c.remove("checksum");

            return "sha256:" + HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(
                    GSON.toJson(c)
                        .getBytes(StandardCharsets.UTF_8)
                )
            );
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
