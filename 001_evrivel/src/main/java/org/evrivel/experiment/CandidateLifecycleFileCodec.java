/*
 * Builds, writes and reads back a JSON envelope around a materialized candidate lifecycle
 * snapshot. create hashes the snapshot's canonical Gson bytes and records where the snapshot came
 * from: the knowledge store's health figures and the disposition log's hash, length and event
 * count. encode checks the view and writes metadata plus the payload as Base64. decode works in
 * reverse and accepts only a payload whose bytes re-serialize identically and whose stated hash
 * matches. Every failure in decode is reported as an InvalidViewException with a reason.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/** Canonical JSON envelope for a derived lifecycle view. */
final class CandidateLifecycleFileCodec {
    static final int SCHEMA_VERSION = 1;
    /**
     * HTML escaping is off so that characters such as '<' or '=' stay literal in the canonical
     * bytes. The payload hash is computed over those exact bytes.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Each constant names the decode check that failed. INVARIANT marks a payload that does not
     * re-serialize to the same bytes. Failures in validate and other runtime errors surface as
     * MALFORMED.
     */
    enum InvalidReason { MALFORMED, UNKNOWN_SCHEMA, UNKNOWN_ALGORITHM, PAYLOAD_HASH, INVARIANT }
    static final class InvalidViewException extends Exception {
        private final InvalidReason reason;
        InvalidViewException(InvalidReason reason, String message) {
            super(message); this.reason = reason;
        }
        InvalidViewException(InvalidReason reason, String message, Throwable cause) {
            super(message, cause); this.reason = reason;
        }
        InvalidReason reason() { return reason; }
    }

    /**
     * Holds the envelope's fields in flattened form. encode nests the sourceKnowledge and
     * sourceDispositionEvents groups, and decode flattens them again.
     */
    record MaterializedView(
            int schemaVersion, String algorithmVersion, String evaluatorAlgorithmVersion,
            String dispositionReducerVersion, String sourceKnowledgePayloadHash,
            long sourceKnowledgeCandidateCount, String sourceLedgerSha256,
            long sourceLedgerByteLength, long sourceLedgerRecordCount,
            String sourceDispositionLogSha256, long sourceDispositionLogByteLength,
            long sourceDispositionEventCount, long candidateCount, long generatedAtEpochMs,
            String payloadHash, CandidateLifecycleMaterializedSnapshot snapshot) {}

    /**
     * Metadata comes from the knowledge health record and the disposition log arguments.
     * candidateCount is taken from the snapshot's map size. validate is not run here, so a view
     * that breaks its rules fails only later, in encode.
     */
    MaterializedView create(
            CandidateLifecycleMaterializedSnapshot snapshot, CandidateKnowledgeStore.Health knowledge,
            String eventLogHash, long eventLogBytes, long eventCount, long generatedAtEpochMs) {
        if (snapshot == null || knowledge == null || eventLogHash == null
                || eventLogBytes < 0 || eventCount < 0 || generatedAtEpochMs < 0) {
            throw new IllegalArgumentException("complete lifecycle view input required");
        }
        byte[] payload = encodePayload(snapshot);
        var view = new MaterializedView(SCHEMA_VERSION,
                CandidateLifecycleMaterializer.ALGORITHM_VERSION,
                "candidate-lifecycle-evidence-v1",
                CandidateLifecycleMaterializer.DISPOSITION_REDUCER_VERSION,
                knowledge.payloadHash(), knowledge.candidateCount(),
                knowledge.sourceLedgerHash(), knowledge.sourceLedgerByteLength(),
                knowledge.sourceRecordCount(), eventLogHash, eventLogBytes, eventCount,
                snapshot.candidates().size(), generatedAtEpochMs, hash(payload), snapshot);
        return view;
    }

    /**
     * The payload is serialized again and compared with the stored payloadHash. A view whose hash
     * does not match its snapshot is refused rather than written with a stale hash.
     */
    byte[] encode(MaterializedView view) {
        validate(view);
        byte[] payload = encodePayload(view.snapshot());
        if (!hash(payload).equals(view.payloadHash()))
            throw new IllegalArgumentException("lifecycle payload hash mismatch");
        JsonObject out = new JsonObject();
        out.addProperty("schemaVersion", view.schemaVersion());
        out.addProperty("algorithmVersion", view.algorithmVersion());
        out.addProperty("evaluatorAlgorithmVersion", view.evaluatorAlgorithmVersion());
        out.addProperty("dispositionReducerVersion", view.dispositionReducerVersion());
        JsonObject knowledge = new JsonObject();
        knowledge.addProperty("payloadHash", view.sourceKnowledgePayloadHash());
        knowledge.addProperty("candidateCount", view.sourceKnowledgeCandidateCount());
        knowledge.addProperty("ledgerSha256", view.sourceLedgerSha256());
        knowledge.addProperty("ledgerByteLength", view.sourceLedgerByteLength());
        knowledge.addProperty("ledgerRecordCount", view.sourceLedgerRecordCount());
        out.add("sourceKnowledge", knowledge);
        JsonObject dispositions = new JsonObject();
        dispositions.addProperty("sha256", view.sourceDispositionLogSha256());
        dispositions.addProperty("byteLength", view.sourceDispositionLogByteLength());
        dispositions.addProperty("eventCount", view.sourceDispositionEventCount());
        out.add("sourceDispositionEvents", dispositions);
        out.addProperty("candidateCount", view.candidateCount());
        out.addProperty("generatedAtEpochMs", view.generatedAtEpochMs());
        out.addProperty("payloadHash", view.payloadHash());
        out.addProperty("canonicalPayloadBase64", Base64.getEncoder().encodeToString(payload));
        // The JsonObject's string form is compact, with properties in the order they were added,
        // and the trailing newline ends the file.
        return (out + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Runs its checks cheapest first: schema number, version strings, payload hash, canonical
     * round trip, then full validate. A wrong schema or algorithm is reported before any payload
     * work is done.
     */
    MaterializedView decode(byte[] encoded) throws InvalidViewException {
        try {
            JsonObject in = JsonParser.parseString(new String(encoded, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            int schema = integer(in, "schemaVersion");
            if (schema != SCHEMA_VERSION)
                throw new InvalidViewException(InvalidReason.UNKNOWN_SCHEMA, "unknown lifecycle schema");
            String algorithm = string(in, "algorithmVersion");
            String evaluator = string(in, "evaluatorAlgorithmVersion");
            String reducer = string(in, "dispositionReducerVersion");
            if (!CandidateLifecycleMaterializer.ALGORITHM_VERSION.equals(algorithm)
                    || !"candidate-lifecycle-evidence-v1".equals(evaluator)
                    || !CandidateLifecycleMaterializer.DISPOSITION_REDUCER_VERSION.equals(reducer))
                throw new InvalidViewException(InvalidReason.UNKNOWN_ALGORITHM, "unknown lifecycle algorithm");
            JsonObject knowledge = object(in, "sourceKnowledge");
            JsonObject dispositions = object(in, "sourceDispositionEvents");
            // An invalid Base64 string throws IllegalArgumentException here, which is reported as
            // MALFORMED.
            byte[] payload = Base64.getDecoder().decode(string(in, "canonicalPayloadBase64"));
            String payloadHash = string(in, "payloadHash");
            if (!hash(payload).equals(payloadHash))
                throw new InvalidViewException(InvalidReason.PAYLOAD_HASH, "lifecycle payload hash mismatch");
            var snapshot = gson.fromJson(new String(payload, StandardCharsets.UTF_8),
                    CandidateLifecycleMaterializedSnapshot.class);
            // The parsed snapshot must re-serialize to exactly the stored bytes. Added whitespace
            // or a reordered key would leave the hash valid but fail here with INVARIANT.
            if (snapshot == null || !Arrays.equals(payload, encodePayload(snapshot)))
                throw new InvalidViewException(InvalidReason.INVARIANT, "lifecycle payload is not canonical");
            var view = new MaterializedView(schema, algorithm, evaluator, reducer,
                    string(knowledge, "payloadHash"), longValue(knowledge, "candidateCount"),
                    string(knowledge, "ledgerSha256"), longValue(knowledge, "ledgerByteLength"),
                    longValue(knowledge, "ledgerRecordCount"), string(dispositions, "sha256"),
                    longValue(dispositions, "byteLength"), longValue(dispositions, "eventCount"),
                    longValue(in, "candidateCount"), longValue(in, "generatedAtEpochMs"), payloadHash, snapshot);
            // validate throws IllegalArgumentException for any rule it finds broken, and the catch
            // below turns that into MALFORMED.
            validate(view); return view;
        } catch (InvalidViewException known) { throw known; }
        catch (RuntimeException invalid) {
            throw new InvalidViewException(InvalidReason.MALFORMED, "malformed lifecycle view", invalid);
        }
    }

    byte[] encodePayload(CandidateLifecycleMaterializedSnapshot snapshot) {
        if (snapshot == null) throw new IllegalArgumentException("snapshot required");
        return gson.toJson(snapshot).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The disposition event ids are summed over every snapshot entry. For entries holding 2 and 3
     * ids the total is 5, and sourceDispositionEventCount must equal it. addExact throws
     * ArithmeticException on overflow instead of wrapping.
     */
    private static void validate(MaterializedView view) {
        long summarizedEvents = 0;
        if (view != null && view.snapshot() != null) {
            for (var entry : view.snapshot().candidates().values()) {
                summarizedEvents = Math.addExact(summarizedEvents, entry.dispositionEventIds().size());
            }
        }
        if (view == null || view.schemaVersion() != SCHEMA_VERSION
                || !CandidateLifecycleMaterializer.ALGORITHM_VERSION.equals(view.algorithmVersion())
                || !"candidate-lifecycle-evidence-v1".equals(view.evaluatorAlgorithmVersion())
                || !CandidateLifecycleMaterializer.DISPOSITION_REDUCER_VERSION.equals(view.dispositionReducerVersion())
                || !hashPattern(view.sourceKnowledgePayloadHash()) || !hashPattern(view.sourceLedgerSha256())
                || !hashPattern(view.sourceDispositionLogSha256()) || !hashPattern(view.payloadHash())
                || view.sourceKnowledgeCandidateCount() < 0 || view.sourceLedgerByteLength() < 0
                || view.sourceLedgerRecordCount() < 0 || view.sourceDispositionLogByteLength() < 0
                || view.sourceDispositionEventCount() < 0
                || view.candidateCount() < 0 || view.generatedAtEpochMs() < 0 || view.snapshot() == null
                || view.candidateCount() != view.snapshot().candidates().size()
                || view.sourceKnowledgeCandidateCount() > view.candidateCount()
                || summarizedEvents != view.sourceDispositionEventCount()
                || (view.sourceLedgerRecordCount() > 0 && view.sourceLedgerByteLength() == 0)
                || (view.sourceDispositionEventCount() > 0 && view.sourceDispositionLogByteLength() == 0))
            throw new IllegalArgumentException("invalid lifecycle metadata");
    }

    private static boolean hashPattern(String value) {
        // The whole string must match: the lowercase "sha256:" prefix followed by exactly 64
        // lowercase hex digits.
        return value != null && value.matches("sha256:[0-9a-f]{64}");
    }

    private static String hash(byte[] bytes) { return "sha256:" + ContractValues.sha256(new String(bytes, StandardCharsets.UTF_8)); }
    private static JsonObject object(JsonObject in, String key) {
        if (!in.has(key) || !in.get(key).isJsonObject()) throw new IllegalArgumentException("missing " + key);
        return in.getAsJsonObject(key);
    }
    private static String string(JsonObject in, String key) {
        if (!in.has(key) || in.get(key).isJsonNull()) throw new IllegalArgumentException("missing " + key);
        return in.get(key).getAsString();
    }
    private static int integer(JsonObject in, String key) { return in.get(key).getAsInt(); }
    private static long longValue(JsonObject in, String key) { return in.get(key).getAsLong(); }
}
