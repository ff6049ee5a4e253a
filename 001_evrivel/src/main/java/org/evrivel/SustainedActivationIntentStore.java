/*
 * Keeps an ordered, size-bounded history of sustained activation intents in a single JSON file and
 * reads it back with strict validation. recover() reads the file and checks, in order, size,
 * schema, exact field layout, per-intent decoding, uniqueness and a digest over the record ids,
 * reporting the first failing check as an Integrity value with an empty intent list. append()
 * first runs recover() and refuses to touch a store that is neither ABSENT nor VALID. It then
 * requires a new intent id and a strictly higher activation generation, rewrites the whole
 * snapshot, and recovers again to confirm the write. diagnostics() turns any Recovery into a flat
 * JSON report, and every ordering uses ORDER.
 */
package org.evrivel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.evrivel.experiment.CandidateId;
import org.evrivel.experiment.TrustedSustainedIntentProvenanceHandoff;

/** Bounded snapshot of sustained activation intents. */
final class SustainedActivationIntentStore {
    static final String FILE_NAME = "sustained-activation-intents.json";
    static final int SCHEMA_VERSION = 2;
    static final int LEGACY_SCHEMA_VERSION = 1;
    /**
     * Upper bound on stored intents: append drops the lowest-ordered records beyond it, and
     * recover treats a larger intents array as MALFORMED.
     */
    static final int MAX_RECORDS = 64;
    /**
     * 256 KiB bound checked both on read and before write, so append never writes a snapshot that
     * recover would then reject as MALFORMED.
     */
    private static final int MAX_BYTES = 256 * 1024;
    private static final Gson GSON = new Gson();
    /**
     * Sorts by activation generation and breaks ties by intent id, so latest() picks the highest
     * generation and index 0 of a sorted list holds the oldest intent.
     */
    private static final Comparator<SustainedActivationIntent> ORDER =
            Comparator.comparingLong(SustainedActivationIntent::activationGeneration)
                    .thenComparing(SustainedActivationIntent::intentId);
    /**
     * Exact key sets used by the layout check; a missing or extra key anywhere makes the snapshot
     * DUPLICATE_OR_CONFLICTING.
     */
    private static final Set<String> ROOT_FIELDS = Set.of("schemaVersion", "intents", "payloadHash");
    private static final Set<String> INTENT_FIELDS = Set.of("schemaVersion", "intentId", "activationGeneration",
            "expectedOwnerGeneration", "candidateId", "candidateImplementationVersion", "catalogDefinitionIdentity",
            "sustainedExecutorBindingIdentity", "physicalVector", "originatingDecisionIdentity",
            "sourceEvidenceIdentity", "environmentBindingIdentity", "createdAtEpochMs", "predecessorIntentId");
    /**
     * Schema 2 intents carry every schema 1 key plus provenance; Set.copyOf makes the result
     * immutable.
     */
    private static final Set<String> INTENT_FIELDS_V2 = Set.copyOf(new java.util.HashSet<>(INTENT_FIELDS) {{
        add("provenance");
    }});
    /**
     * Provenance keys; candidateId and vectorIdentity also occur outside provenance, which the raw
     * key counting must add in.
     */
    private static final Set<String> PROVENANCE_FIELDS = Set.of("candidateId", "strategyIdentity",
            "registrationIdentity", "context", "runtimeSide", "sourceIdentity", "scopeIdentity",
            "scopeCanonical", "trustEventIdentity", "trustRequestIdentity", "trustReceiptIdentity",
            "reconstructionIdentity", "registryChainHead", "implementationIdentity", "vectorIdentity",
            "coherentGeneration", "coherentSourceIdentity", "lifecycleIdentity", "canonicalForm", "identity");
    private static final Set<String> VECTOR_FIELDS = Set.of("schemaVersion", "fbbEnabled",
            "varIntFastPathEnabled", "cap", "vectorIdentity");
    private final Path path;

    /**
     * Outcome of recover; every value other than VALID comes with an empty intent list.
     */
    enum Integrity { ABSENT, VALID, CORRUPT_CHECKSUM, MALFORMED, UNSUPPORTED_SCHEMA,
        DUPLICATE_OR_CONFLICTING, UNREADABLE }
    enum AppendStatus { APPENDED, ALREADY_PRESENT, CONFLICT, STORE_UNAVAILABLE }

    /**
     * Result of one recover() pass; byteLength is the file size when known, otherwise 0.
     */
    record Recovery(List<SustainedActivationIntent> intents, Integrity integrity,
            String detail, long byteLength) {
        /**
         * Null intents and detail become empties, the list is copied unmodifiable, and a negative
         * length or more than MAX_RECORDS intents is rejected.
         */
        Recovery {
            intents = List.copyOf(intents == null ? List.of() : intents);
            Objects.requireNonNull(integrity, "integrity");
            detail = detail == null ? "" : detail;
            if (byteLength < 0) throw new IllegalArgumentException("negative byteLength");
            if (intents.size() > MAX_RECORDS) throw new IllegalArgumentException("unbounded recovery");
        }
        /**
         * ABSENT counts as available so the first append can create the file; every damaged or
         * unreadable state blocks writing.
         */
        boolean available() { return integrity == Integrity.ABSENT || integrity == Integrity.VALID; }
        /**
         * Empty when there are no intents, otherwise the intent with the highest activation
         * generation.
         */
        Optional<SustainedActivationIntent> latest() { return intents.stream().max(ORDER); }
    }

    record AppendResult(AppendStatus status, Recovery recovery, String detail) {
        AppendResult { Objects.requireNonNull(status, "status"); Objects.requireNonNull(recovery, "recovery");
            detail = detail == null ? "" : detail; }
    }

    /**
     * Stores the absolute, normalized path so path() reports the exact location that reads and
     * writes use.
     */
    SustainedActivationIntentStore(Path path) {
        this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
    }

    Path path() { return path; }
    /**
     * Gives callers an ABSENT recovery without touching the file system.
     */
    static Recovery absentRecovery() { return empty(Integrity.ABSENT, "store not initialized", 0L); }

    Recovery recover() {
        // A missing file is ABSENT rather than an error, so a new store starts empty and
        // appendable.
        if (!Files.exists(path)) return empty(Integrity.ABSENT, "store absent", 0L);
        if (!Files.isRegularFile(path))
            return empty(Integrity.UNREADABLE, "store path is not a regular file", 0L);
        try {
            long size = Files.size(path);
            // An empty file (size 0) is MALFORMED, not ABSENT, because the file exists but holds
            // no snapshot.
            if (size <= 0 || size > MAX_BYTES)
                return empty(Integrity.MALFORMED, "store size outside bound", Math.max(0L, size));
            byte[] data = Files.readAllBytes(path);
            // Checked again after reading because the file can change between the size() call and
            // readAllBytes().
            if (data.length <= 0 || data.length > MAX_BYTES)
                return empty(Integrity.MALFORMED, "store payload outside bound", data.length);
            String raw = new String(data, StandardCharsets.UTF_8);
            // A non-object top level throws here and ends in the RuntimeException handler as
            // MALFORMED.
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            int schema = integer(root, "schemaVersion");
            if (schema != SCHEMA_VERSION && schema != LEGACY_SCHEMA_VERSION)
                return empty(Integrity.UNSUPPORTED_SCHEMA, "unsupported store schema", data.length);
            // Null when the key is absent; a non-array value throws from the cast and is reported
            // as MALFORMED.
            JsonArray records = root.getAsJsonArray("intents");
            if (records == null || records.size() > MAX_RECORDS)
                return empty(Integrity.MALFORMED, "invalid intent collection", data.length);
            // The layout check runs before decoding, so repeated or unknown keys are reported as
            // DUPLICATE_OR_CONFLICTING instead of being ignored by decode.
            if (hasDuplicateOrUnexpectedFields(raw, root, records))
                return empty(Integrity.DUPLICATE_OR_CONFLICTING,
                        "duplicate or unexpected snapshot fields", data.length);
            ArrayList<SustainedActivationIntent> decoded = new ArrayList<>(records.size());
            for (JsonElement element : records) decoded.add(decode(element.getAsJsonObject()));
            // Sorting first gives the uniqueness check and the returned list the same ORDER that
            // append and latest() rely on.
            decoded.sort(ORDER);
            if (!unique(decoded))
                return empty(Integrity.DUPLICATE_OR_CONFLICTING,
                        "duplicate identity or activation generation", data.length);
            // Checked last; the digest is recomputed from the decoded intents using the file's own
            // root schema, so a legacy root is hashed with 1.
            String asserted = string(root, "payloadHash");
            if (!payloadHash(decoded, schema).equals(asserted))
                return empty(Integrity.CORRUPT_CHECKSUM, "payload hash mismatch", data.length);
            return new Recovery(decoded, Integrity.VALID, "valid intent snapshot", data.length);
        } catch (IOException unreadable) {
            return empty(Integrity.UNREADABLE, unreadable.getClass().getSimpleName(), 0L);
        } catch (RuntimeException malformed) {
            return empty(Integrity.MALFORMED, malformed.getClass().getSimpleName(), safeSize());
        }
    }

    /**
     * Synchronized so two appends on this instance cannot both read the old snapshot and overwrite
     * each other; separate instances or processes are not coordinated.
     */
    synchronized AppendResult append(SustainedActivationIntent intent) throws IOException {
        Objects.requireNonNull(intent, "intent");
        Recovery current = recover();
        if (!current.available())
            return new AppendResult(AppendStatus.STORE_UNAVAILABLE, current,
                    "invalid store is preserved and cannot be overwritten");
        // A matching id returns ALREADY_PRESENT without comparing other fields, while a matching
        // generation under another id is a CONFLICT; records are visited in ORDER, so the first
        // match decides.
        for (SustainedActivationIntent existing : current.intents()) {
            if (existing.intentId().equals(intent.intentId()))
                return new AppendResult(AppendStatus.ALREADY_PRESENT, current,
                        "same immutable intent already present");
            if (existing.activationGeneration() == intent.activationGeneration())
                return new AppendResult(AppendStatus.CONFLICT, current,
                        "activation generation is already bound");
        }
        // An empty store yields 0, so the first intent needs generation 1 or more; e.g. with
        // latest generation 7, an unused generation 5 is a CONFLICT here and 8 proceeds.
        long latestGeneration = current.latest().map(SustainedActivationIntent::activationGeneration)
                .orElse(0L);
        if (intent.activationGeneration() <= latestGeneration)
            return new AppendResult(AppendStatus.CONFLICT, current,
                    "activation generation must advance monotonically");
        ArrayList<SustainedActivationIntent> next = new ArrayList<>(current.intents());
        // The new intent has the highest generation, so it sorts last, and trimming removes from
        // index 0; e.g. 64 stored plus one new drops the lowest generation and keeps 64.
        next.add(intent); next.sort(ORDER);
        while (next.size() > MAX_RECORDS) next.remove(0);
        // The root is always written as schema 2, so a legacy store is upgraded on its next append
        // while each intent keeps its own schemaVersion.
        byte[] encoded = encode(next);
        // Refused before writing, because recover would report an oversized file as MALFORMED and
        // block every later append.
        if (encoded.length > MAX_BYTES) throw new IOException("intent store exceeds byte bound");
        EvriVel.atomicWritePlain(path, encoded);
        // Reads the file back through full validation; a non-VALID result, or one that lacks the
        // new id, is raised as IOException rather than returned as a status.
        Recovery recovered = recover();
        if (recovered.integrity() != Integrity.VALID
                || recovered.intents().stream().noneMatch(value -> value.intentId().equals(intent.intentId())))
            throw new IOException("intent store failed post-write verification");
        return new AppendResult(AppendStatus.APPENDED, recovered, "intent appended atomically");
    }

    /**
     * Several fields are fixed constants for every recovery; the latest-intent fields fall back to
     * "", 0 or NO_INTENT when no intent is held, which is the case for every non-VALID integrity.
     */
    static JsonObject diagnostics(Recovery recovery) {
        Objects.requireNonNull(recovery, "recovery");
        JsonObject json = new JsonObject();
        json.addProperty("storedIntentCount", recovery.intents().size());
        json.addProperty("integrity", recovery.integrity().name());
        json.addProperty("integrityDetail", recovery.detail());
        json.addProperty("storeByteLength", recovery.byteLength());
        json.addProperty("productionActivationReachable", false);
        json.addProperty("activeIntentPointerPresent", false);
        json.addProperty("semanticStatus", "SEMANTIC_NOT_VERIFIED");
        Optional<SustainedActivationIntent> latest = recovery.latest();
        json.addProperty("latestIntentIdentity", latest.map(SustainedActivationIntent::intentId).orElse(""));
        json.addProperty("mechanism", latest.map(value -> "FBB_VARINT_VECTOR").orElse(""));
        json.addProperty("activationGeneration", latest.map(
                SustainedActivationIntent::activationGeneration).orElse(0L));
        json.addProperty("vectorIdentity", latest.map(SustainedActivationIntent::vectorIdentity).orElse(""));
        json.addProperty("structuralValidity", latest.isPresent() ? "STRUCTURALLY_VALID" : "NO_INTENT");
        json.addProperty("environmentBindingStatus", latest.isPresent() ? "NOT_EVALUATED" : "NO_INTENT");
        return json;
    }

    /**
     * Writes records in the given order; the digest does not depend on it because payloadHash
     * re-sorts.
     */
    private static byte[] encode(List<SustainedActivationIntent> intents) {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        JsonArray records = new JsonArray();
        for (SustainedActivationIntent intent : intents) records.add(encode(intent));
        root.add("intents", records);
        root.addProperty("payloadHash", payloadHash(intents, SCHEMA_VERSION));
        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Emits exactly the keys recover expects: the intent fields, a schema 1 physicalVector and,
     * when provenance is set, a provenance object.
     */
    private static JsonObject encode(SustainedActivationIntent intent) {
        JsonObject json = new JsonObject();
        json.addProperty("schemaVersion", intent.schemaVersion());
        json.addProperty("intentId", intent.intentId());
        json.addProperty("activationGeneration", intent.activationGeneration());
        json.addProperty("expectedOwnerGeneration", intent.expectedOwnerGeneration());
        json.addProperty("candidateId", intent.candidateId().value());
        json.addProperty("candidateImplementationVersion", intent.candidateImplementationVersion());
        json.addProperty("catalogDefinitionIdentity", intent.catalogDefinitionIdentity());
        json.addProperty("sustainedExecutorBindingIdentity",
                intent.sustainedExecutorBindingIdentity());
        JsonObject vector = new JsonObject();
        // Must stay 1, since decode rejects any other vector schema.
        vector.addProperty("schemaVersion", 1);
        vector.addProperty("fbbEnabled", intent.vector().fbbEnabled());
        vector.addProperty("varIntFastPathEnabled", intent.vector().varIntFastPathEnabled());
        vector.addProperty("cap", intent.vector().cap());
        // On read this stored identity is compared with the one recomputed from fbbEnabled,
        // varIntFastPathEnabled and cap.
        vector.addProperty("vectorIdentity", intent.vectorIdentity());
        json.add("physicalVector", vector);
        json.addProperty("originatingDecisionIdentity", intent.originatingDecisionIdentity());
        json.addProperty("sourceEvidenceIdentity", intent.sourceEvidenceIdentity());
        json.addProperty("environmentBindingIdentity", intent.environmentBindingIdentity());
        json.addProperty("createdAtEpochMs", intent.createdAtEpochMs());
        json.addProperty("predecessorIntentId", intent.predecessorIntentId());
        // Written only when provenance is non-null; its key names must equal PROVENANCE_FIELDS, or
        // decode rejects the record.
        if (intent.provenance() != null) { var p = intent.provenance(); var x = new JsonObject();
            x.addProperty("candidateId",p.candidateId()); x.addProperty("strategyIdentity",p.strategyIdentity());
            x.addProperty("registrationIdentity",p.registrationIdentity()); x.addProperty("context",p.context());
            x.addProperty("runtimeSide",p.runtimeSide()); x.addProperty("sourceIdentity",p.sourceIdentity());
            x.addProperty("scopeIdentity",p.scopeIdentity()); x.addProperty("scopeCanonical",p.scopeCanonical());
            x.addProperty("trustEventIdentity",p.trustEventIdentity());
            x.addProperty("trustRequestIdentity",p.trustRequestIdentity());
            x.addProperty("trustReceiptIdentity",p.trustReceiptIdentity());
            x.addProperty("reconstructionIdentity",p.reconstructionIdentity());
            x.addProperty("registryChainHead",p.registryChainHead());
            x.addProperty("implementationIdentity",p.implementationIdentity());
            x.addProperty("vectorIdentity",p.vectorIdentity());
            x.addProperty("coherentGeneration",p.coherentGeneration());
            x.addProperty("coherentSourceIdentity",p.coherentSourceIdentity());
            x.addProperty("lifecycleIdentity",p.lifecycleIdentity());
            x.addProperty("canonicalForm",p.canonicalForm()); x.addProperty("identity",p.identity());
            json.add("provenance", x); }
        return json;
    }

    /**
     * Every failure throws, so one bad record makes recover report the whole snapshot MALFORMED
     * instead of skipping it.
     */
    private static SustainedActivationIntent decode(JsonObject json) {
        int intentSchema = integer(json, "schemaVersion");
        if (intentSchema != SCHEMA_VERSION && intentSchema != LEGACY_SCHEMA_VERSION)
            throw new IllegalArgumentException("unsupported intent schema");
        JsonObject vectorJson = json.getAsJsonObject("physicalVector");
        if (vectorJson == null || integer(vectorJson, "schemaVersion") != 1) {
            throw new IllegalArgumentException("unsupported vector schema");
        }
        var vector = new PhysicalVectorSpec(
                bool(vectorJson, "fbbEnabled"), bool(vectorJson, "varIntFastPathEnabled"),
                integer(vectorJson, "cap"));
        // Rebuilding the spec and comparing identities ensures the stored identity matches the
        // three stored vector settings.
        if (!vector.vectorIdentity().equals(string(vectorJson, "vectorIdentity")))
            throw new IllegalArgumentException("vector identity mismatch");
        // Schema 1 intents are restored without provenance; schema 2 intents continue below and
        // must carry provenance.
        if (intentSchema == LEGACY_SCHEMA_VERSION) return SustainedActivationIntent.restore(longValue(json, "activationGeneration"),
            longValue(json, "expectedOwnerGeneration"), new CandidateId(string(json, "candidateId")),
            string(json, "candidateImplementationVersion"), string(json, "catalogDefinitionIdentity"),
            string(json, "sustainedExecutorBindingIdentity"), vector,
            string(json, "originatingDecisionIdentity"), string(json, "sourceEvidenceIdentity"),
            string(json, "environmentBindingIdentity"), longValue(json, "createdAtEpochMs"),
            optionalString(json, "predecessorIntentId"), string(json, "intentId"));
        // Requires the exact key set, so missing and extra provenance keys both fail.
        JsonObject p=json.getAsJsonObject("provenance"); if(p==null||!p.keySet().equals(PROVENANCE_FIELDS))
            throw new IllegalArgumentException("exact provenance required");
        var provenance=new TrustedSustainedIntentProvenanceHandoff.Handoff(
            string(p,"candidateId"),string(p,"strategyIdentity"),string(p,"registrationIdentity"),
            string(p,"context"),string(p,"runtimeSide"),string(p,"sourceIdentity"),string(p,"scopeIdentity"),
            string(p,"scopeCanonical"),string(p,"trustEventIdentity"),string(p,"trustRequestIdentity"),
            string(p,"trustReceiptIdentity"),string(p,"reconstructionIdentity"),string(p,"registryChainHead"),
            string(p,"implementationIdentity"),string(p,"vectorIdentity"),longValue(p,"coherentGeneration"),
            string(p,"coherentSourceIdentity"),string(p,"lifecycleIdentity"),string(p,"canonicalForm"),
            string(p,"identity"));
        return SustainedActivationIntent.restoreTrusted(longValue(json, "activationGeneration"),
            longValue(json, "expectedOwnerGeneration"), new CandidateId(string(json, "candidateId")),
            string(json, "candidateImplementationVersion"), string(json, "catalogDefinitionIdentity"),
            string(json, "sustainedExecutorBindingIdentity"), vector,
            string(json, "originatingDecisionIdentity"), string(json, "sourceEvidenceIdentity"),
            string(json, "environmentBindingIdentity"), longValue(json, "createdAtEpochMs"),
            optionalString(json, "predecessorIntentId"), string(json, "intentId"), provenance);
    }

    /**
     * Requires distinct ids and distinct generations across all records; Set.add returning false
     * marks the first repeat.
     */
    private static boolean unique(List<SustainedActivationIntent> intents) {
        Set<String> ids = new HashSet<>(); Set<Long> generations = new HashSet<>();
        for (SustainedActivationIntent intent : intents) {
            if (!ids.add(intent.intentId()) || !generations.add(intent.activationGeneration())) return false;
        }
        return true;
    }

    // Counts raw key occurrences so duplicate keys collapsed by the parser are still rejected.
    private static boolean hasDuplicateOrUnexpectedFields(String raw, JsonObject root,
            JsonArray records) {
        // The root must hold exactly schemaVersion, intents and payloadHash.
        if (!root.keySet().equals(ROOT_FIELDS)) return true;
        // v2 counts the schema 2 records; each one adds a provenance object and with it one extra
        // candidateId key and one extra vectorIdentity key.
        int count = records.size(); int v2=0;
        for (JsonElement element : records) if (element.isJsonObject() && integer(element.getAsJsonObject(), "schemaVersion") == SCHEMA_VERSION) v2++;
        // Each record adds schemaVersion twice, once on the intent and once in physicalVector,
        // plus one at the root; e.g. 3 records expect 7.
        if (occurrences(raw, "\"schemaVersion\"") != 1 + 2 * count
                || occurrences(raw, "\"intents\"") != 1 || occurrences(raw, "\"payloadHash\"") != 1)
            return true;
        for (String field : INTENT_FIELDS) {
            if ("schemaVersion".equals(field)) continue;
            // candidateId appears once per intent plus once per provenance; e.g. 3 records, 2 of
            // them schema 2, expect 5.
            int expected = count + ("candidateId".equals(field) ? v2 : 0);
            if (occurrences(raw, "\"" + field + "\"") != expected) return true;
        }
        for (String field : VECTOR_FIELDS) {
            if ("schemaVersion".equals(field)) continue;
            // vectorIdentity appears once per physicalVector plus once per provenance, the same
            // total as candidateId.
            int expected = count + ("vectorIdentity".equals(field) ? v2 : 0);
            if (occurrences(raw, "\"" + field + "\"") != expected) return true;
        }
        if (occurrences(raw, "\"provenance\"") != v2) return true;
        // Keys found only in provenance expect v2 occurrences; the shared candidateId and
        // vectorIdentity expect count plus v2, matching the loops above.
        for (String field : PROVENANCE_FIELDS) { var e=v2; if("candidateId".equals(field)||"vectorIdentity".equals(field)) e+=count;
            if (occurrences(raw, "\"" + field + "\"") != e) return true; }
        // Beyond the raw totals, each record's own key set must match its schema, which catches a
        // key moved between objects that counts alone would miss.
        for (JsonElement element : records) {
            if (!element.isJsonObject()) return true;
            JsonObject intent = element.getAsJsonObject();
            int schema=integer(intent,"schemaVersion");
            // Schema 1 needs exactly INTENT_FIELDS and schema 2 exactly INTENT_FIELDS_V2; any
            // other schema fails.
            if(schema==LEGACY_SCHEMA_VERSION ? !intent.keySet().equals(INTENT_FIELDS)
                    : schema!=SCHEMA_VERSION || !intent.keySet().equals(INTENT_FIELDS_V2)) return true;
            JsonObject vector = intent.getAsJsonObject("physicalVector");
            if (vector == null || !vector.keySet().equals(VECTOR_FIELDS)) return true;
        }
        return false;
    }

    private static int occurrences(String source, String needle) {
        int count = 0;
        // Counts non-overlapping matches by jumping past each hit; because needles include the
        // quotes, "cap" does not match inside "capacity".
        for (int at = 0; (at = source.indexOf(needle, at)) >= 0; at += needle.length()) count++;
        return count;
    }

    /**
     * The canonical text holds the schema version, the record count and each intent id keyed by
     * its position in ORDER, hashed with PhysicalVectorSpec.sha256 and prefixed with sha256:.
     */
    private static String payloadHash(List<SustainedActivationIntent> intents,int schemaVersion) {
        ArrayList<SustainedActivationIntent> ordered = new ArrayList<>(intents);
        // Re-sorting keeps the digest independent of the order in which callers pass intents.
        ordered.sort(ORDER);
        StringBuilder canonical = new StringBuilder(128 + ordered.size() * 96);
        PhysicalVectorSpec.append(canonical, "schemaVersion", Integer.toString(schemaVersion));
        PhysicalVectorSpec.append(canonical, "count", Integer.toString(ordered.size()));
        for (int index = 0; index < ordered.size(); index++) {
            SustainedActivationIntent intent = ordered.get(index);
            PhysicalVectorSpec.append(canonical, "intent." + index, intent.intentId());
        }
        return "sha256:" + PhysicalVectorSpec.sha256(canonical.toString());
    }

    private static Recovery empty(Integrity integrity, String detail, long byteLength) {
        return new Recovery(List.of(), integrity, detail, byteLength);
    }

    /**
     * Best-effort length for MALFORMED reports: 0 when the path is not a regular file or its size
     * cannot be read.
     */
    private long safeSize() {
        try { return Files.isRegularFile(path) ? Math.max(0L, Files.size(path)) : 0L; }
        catch (IOException ignored) { return 0L; }
    }
    /**
     * Required text: an absent, JSON null or blank value throws IllegalArgumentException naming
     * the key, which recover reports as MALFORMED.
     */
    private static String string(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) throw new IllegalArgumentException(key);
        String value = json.get(key).getAsString();
        if (value == null || value.isBlank()) throw new IllegalArgumentException(key);
        return value;
    }
    /**
     * An absent key or a JSON null yields an empty string; unlike string(), blank values pass
     * through.
     */
    private static String optionalString(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) return "";
        return json.get(key).getAsString();
    }
    /**
     * The numeric and boolean helpers throw for absent or null keys, and Gson's conversion throws
     * for values of the wrong type.
     */
    private static int integer(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) throw new IllegalArgumentException(key);
        return json.get(key).getAsInt();
    }
    private static long longValue(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) throw new IllegalArgumentException(key);
        return json.get(key).getAsLong();
    }
    private static boolean bool(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) throw new IllegalArgumentException(key);
        return json.get(key).getAsBoolean();
    }
}
