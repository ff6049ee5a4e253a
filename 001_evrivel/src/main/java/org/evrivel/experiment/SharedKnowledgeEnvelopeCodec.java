/*
 * Turns a KnowledgeEnvelope into one JSON line that wraps the envelope with the schema version,
 * the identity and a checksum of the envelope's JSON, and decode reverses those checks. The
 * checksum is taken over GSON's rendering of the envelope object, and decode hashes a fresh
 * rendering of the parsed object. Both sides therefore depend on the same GSON settings.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Canonical schema-versioned encoding for non-authoritative knowledge envelopes. */
final class SharedKnowledgeEnvelopeCodec {
    /**
     * HTML escaping is off, so characters like < or = stay literal in both the output and the
     * checksummed text.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private SharedKnowledgeEnvelopeCodec() {}

    static String encode(SharedKnowledgeBoundary.KnowledgeEnvelope envelope) {
        var payload = GSON.toJsonTree(envelope, SharedKnowledgeBoundary.KnowledgeEnvelope.class)
                .getAsJsonObject();
        String canonicalPayload = GSON.toJson(payload);
        var record = new JsonObject();
        record.addProperty("schemaVersion", SharedKnowledgeBoundary.SCHEMA_VERSION);
        record.addProperty("knowledgeIdentity", envelope.knowledgeIdentity());
        record.add("envelope", payload);
        record.addProperty("payloadChecksum", "sha256:" + ContractValues.sha256(canonicalPayload));
        return GSON.toJson(record) + "\n";
    }

    static SharedKnowledgeBoundary.KnowledgeEnvelope decode(String encoded) {
        var record = JsonParser.parseString(encoded).getAsJsonObject();
        // Exactly four top-level properties are accepted, so a record with any extra field is
        // rejected.
        if (record.size() != 4
                || record.get("schemaVersion").getAsInt() != SharedKnowledgeBoundary.SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported export record schema");
        }
        String payload = GSON.toJson(record.getAsJsonObject("envelope"));
        String expectedChecksum = "sha256:" + ContractValues.sha256(payload);
        if (!expectedChecksum.equals(record.get("payloadChecksum").getAsString())) {
            throw new IllegalArgumentException("export payload checksum mismatch");
        }
        var envelope = GSON.fromJson(record.get("envelope"),
                SharedKnowledgeBoundary.KnowledgeEnvelope.class);
        // Envelopes that list stripped authority are refused, so only exports made without
        // incoming authority can be decoded.
        if (!record.get("knowledgeIdentity").getAsString().equals(envelope.knowledgeIdentity())
                || !envelope.strippedAuthority().isEmpty() || envelope.grantsProductiveAuthority()) {
            throw new IllegalArgumentException("export record identity or authority violation");
        }
        return envelope;
    }
}
