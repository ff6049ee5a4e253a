/*
 * Tracks delivery of one encoded learning record through an outbox, from an empty slot to a
 * pending delivery and then to one terminal result. pending stores the codec's bytes as Base64
 * together with the record hash and schema, and nextAttempt counts retries. acknowledged, conflict
 * and failedInvalid each end the delivery and are allowed only from PENDING. Every transition
 * builds a new immutable entry, and toJson and fromJson persist it field by field, with the
 * constructor rechecking the rules on load.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;

import java.util.Base64;

/** Delivery state for exactly one canonical record. */
public record CausalOutboxEntry(
        int schemaVersion, CausalOutboxStatus status, int recordSchemaVersion,
        String experimentId, String recordHash, String canonicalRecordBase64,
        int attempts, String detail) {
    public static final int SCHEMA_VERSION = 1;

    public CausalOutboxEntry {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported outbox schema");
        }
        if (status == null) {
            throw new IllegalArgumentException("outbox status is required");
        }
        // Identity text is trimmed and null becomes empty, so the checks below only need to test
        // for emptiness.
        experimentId = text(experimentId);
        recordHash = text(recordHash);
        canonicalRecordBase64 = text(canonicalRecordBase64);
        detail = detail == null ? "" : detail;
        if (attempts < 0) {
            throw new IllegalArgumentException("outbox attempts must be non-negative");
        }
        // NONE must carry no delivery data at all: record schema 0, zero attempts and empty
        // identity fields.
        if (status == CausalOutboxStatus.NONE) {
            if (recordSchemaVersion != 0 || !experimentId.isEmpty()
                    || !recordHash.isEmpty() || !canonicalRecordBase64.isEmpty()
                    || attempts != 0) {
                throw new IllegalArgumentException("empty outbox contains delivery data");
            }
        } else if (status == CausalOutboxStatus.FAILED_INVALID) {
            // FAILED_INVALID entries need not carry a complete delivery identity.
        } else if (recordSchemaVersion < 1 || experimentId.isEmpty()
                || !recordHash.matches("sha256:[0-9a-f]{64}")
                || canonicalRecordBase64.isEmpty()) {
            // This branch is reached for PENDING, ACKNOWLEDGED and FAILED_CONFLICT, which each
            // need a record schema of at least 1, an experiment id, a sha256: hash of 64 lowercase
            // hex digits and a payload.
            throw new IllegalArgumentException("outbox delivery identity is incomplete");
        } else {
            // The payload is decoded here only to prove it is Base64; a malformed string is
            // reported with the decoder's error as its cause.
            try {
                Base64.getDecoder().decode(canonicalRecordBase64);
            } catch (IllegalArgumentException malformed) {
                throw new IllegalArgumentException("outbox record is not valid base64",
                        malformed);
            }
        }
    }

    public static CausalOutboxEntry none() {
        return new CausalOutboxEntry(SCHEMA_VERSION, CausalOutboxStatus.NONE,
                0, "", "", "", 0, "");
    }

    /**
     * Encodes the record once and stores the bytes with the codec's hash, starting at zero
     * attempts; the constructor rejects the entry if that hash does not fit the sha256 pattern.
     */
    public static CausalOutboxEntry pending(CausalLearningRecord record,
            CausalLearningRecordCodec codec) {
        byte[] bytes = codec.encode(record);
        return new CausalOutboxEntry(SCHEMA_VERSION, CausalOutboxStatus.PENDING,
                record.schemaVersion(), record.experimentId().value(),
                codec.recordHash(record), Base64.getEncoder().encodeToString(bytes),
                0, "");
    }

    /**
     * Builds a FAILED_INVALID entry with schema 0 and no hash or payload, which only this status
     * allows.
     */
    public static CausalOutboxEntry invalid(String experimentId, String detail) {
        return new CausalOutboxEntry(SCHEMA_VERSION,
                CausalOutboxStatus.FAILED_INVALID, 0, text(experimentId),
                "", "", 0, detail);
    }

    /**
     * Returns an empty array when there is no payload, as for NONE or an invalid() entry, instead
     * of decoding an empty string.
     */
    public byte[] canonicalRecordBytes() {
        return canonicalRecordBase64.isEmpty() ? new byte[0]
                : Base64.getDecoder().decode(canonicalRecordBase64);
    }

    /**
     * Only pending entries may retry; the MAX_VALUE check stops attempts + 1 from wrapping to a
     * negative count, which the constructor would reject.
     */
    public CausalOutboxEntry nextAttempt() {
        if (status != CausalOutboxStatus.PENDING) {
            throw new IllegalStateException("outbox is not pending");
        }
        if (attempts == Integer.MAX_VALUE) {
            throw new IllegalStateException("outbox attempts exhausted");
        }
        return new CausalOutboxEntry(schemaVersion, status, recordSchemaVersion,
                experimentId, recordHash, canonicalRecordBase64, attempts + 1, detail);
    }

    public CausalOutboxEntry acknowledged(String deliveryDetail) {
        return terminal(CausalOutboxStatus.ACKNOWLEDGED, deliveryDetail);
    }

    public CausalOutboxEntry conflict(String deliveryDetail) {
        return terminal(CausalOutboxStatus.FAILED_CONFLICT, deliveryDetail);
    }

    /**
     * Unlike invalid(), this keeps the pending entry's hash, payload and attempt count, replacing
     * only the status and the detail.
     */
    public CausalOutboxEntry failedInvalid(String deliveryDetail) {
        if (status != CausalOutboxStatus.PENDING) {
            throw new IllegalStateException("outbox is not pending");
        }
        return new CausalOutboxEntry(schemaVersion, CausalOutboxStatus.FAILED_INVALID,
                recordSchemaVersion, experimentId, recordHash,
                canonicalRecordBase64, attempts, deliveryDetail);
    }

    /**
     * Shared by acknowledged and conflict. Because every transition requires PENDING, a terminal
     * entry can never move again, and a null detail is stored as an empty string.
     */
    private CausalOutboxEntry terminal(CausalOutboxStatus next, String deliveryDetail) {
        if (status != CausalOutboxStatus.PENDING) {
            throw new IllegalStateException("outbox is not pending");
        }
        return new CausalOutboxEntry(schemaVersion, next,
                recordSchemaVersion, experimentId, recordHash,
                canonicalRecordBase64, attempts, deliveryDetail);
    }

    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        out.addProperty("schemaVersion", schemaVersion);
        out.addProperty("status", status.name());
        out.addProperty("recordSchemaVersion", recordSchemaVersion);
        out.addProperty("experimentId", experimentId);
        out.addProperty("recordHash", recordHash);
        out.addProperty("canonicalRecordBase64", canonicalRecordBase64);
        out.addProperty("attempts", attempts);
        out.addProperty("detail", detail);
        return out;
    }

    /**
     * A null object loads as an empty outbox. Otherwise every field must be present and non-null,
     * an unknown status name makes valueOf throw, and the constructor rechecks the state rules.
     */
    public static CausalOutboxEntry fromJson(JsonObject in) {
        if (in == null) {
            return none();
        }
        return new CausalOutboxEntry(requiredInt(in, "schemaVersion"),
                CausalOutboxStatus.valueOf(requiredString(in, "status")),
                requiredInt(in, "recordSchemaVersion"),
                requiredString(in, "experimentId"),
                requiredString(in, "recordHash"),
                requiredString(in, "canonicalRecordBase64"),
                requiredInt(in, "attempts"), requiredString(in, "detail"));
    }

    /**
     * Gson's getAsString also turns a number or boolean into text, so only a missing or null value
     * is reported as missing here.
     */
    private static String requiredString(JsonObject in, String key) {
        if (!in.has(key) || in.get(key).isJsonNull()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return in.get(key).getAsString();
    }

    private static int requiredInt(JsonObject in, String key) {
        if (!in.has(key) || in.get(key).isJsonNull()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return in.get(key).getAsInt();
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }
}
