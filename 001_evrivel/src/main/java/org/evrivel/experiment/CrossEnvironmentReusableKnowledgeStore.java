/*
 * Keeps a set of validated knowledge records, keyed by their content-derived identity, and
 * persists them as one JSON envelope per line. Each envelope carries a sequence number, the
 * previous envelope's hash, the Base64 JSON of the record and a hash over all three. The
 * constructor replays and verifies the whole file once to build an in-memory snapshot. Afterwards
 * `append` checks the new record against that snapshot, writes one linked envelope and swaps in a
 * new snapshot. Any defect found while loading leaves the store DEGRADED, and it then refuses
 * every append.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Append-only hash-chained store for source-abstracted reusable knowledge
 * imports. Store-owned provenance, schema, monotone sequence, and record hash
 * fences are enforced at read/write time.
 */
public final class CrossEnvironmentReusableKnowledgeStore {
    public static final String FILE_NAME = "reusable-knowledge-imports.jsonl";
    public static final int STORE_SCHEMA_VERSION = 1;
    /**
     * Upper bound on distinct records. `append` refuses a new identity once the snapshot holds
     * this many, and `load` rejects a file with a line beyond this bound.
     */
    public static final int MAX_RECORDS = 32_768;

    public enum Kind { TOOL_PATTERN, MINI_OPTIMIZER_PATTERN, PHYSICAL_CAPABILITY_PATTERN, ECOSYSTEM_COVERAGE }
    public enum Status { READY, ABSENT, DEGRADED }
    /**
     * APPENDED means a new line was written. IDEMPOTENT means an equal record already exists and
     * nothing was written. CONFLICT means the identity exists with differing fields. DEGRADED
     * covers a null record, a degraded or full store, and a write failure.
     */
    public enum AppendResult { APPENDED, IDEMPOTENT, CONFLICT, DEGRADED }

    /**
     * Every instance passes the compact constructor's checks, whether it comes from `create` or is
     * rebuilt from disk, so holding a Record implies its identity and provenance match its fields.
     */
    public record Record(
            int schemaVersion,
            String knowledgeIdentity,
            Kind kind,
            String sourceInstallationId,
            String sourcePackFamilyId,
            String sourcePackExactId,
            String minecraftVersion,
            String runtimeSide,
            String sourceObjectIdentity,
            String semanticSurfaceKey,
            String exactTargetKey,
            String exactGroupKey,
            SortedSet<String> signals,
            SortedMap<String, String> facts,
            long publishedAtEpochMs,
            String provenanceIdentity) {
        public static final int SCHEMA_VERSION = 1;

        /**
         * The constructor recomputes both derived hashes from the normalized fields and rejects
         * the record unless the supplied `knowledgeIdentity` and `provenanceIdentity` equal them
         * exactly. Callers therefore cannot pick identities freely and should build records
         * through `create`.
         */
        public Record {
            if (schemaVersion != SCHEMA_VERSION) {
                throw new IllegalArgumentException("unsupported reusable knowledge schema");
            }
            kind = Objects.requireNonNull(kind, "kind");
            sourceInstallationId = hash(sourceInstallationId, "sourceInstallationId");
            sourcePackFamilyId = hash(sourcePackFamilyId, "sourcePackFamilyId");
            sourcePackExactId = hash(sourcePackExactId, "sourcePackExactId");
            minecraftVersion = ContractValues.requireText(minecraftVersion, "minecraftVersion");
            runtimeSide = ContractValues.requireText(runtimeSide, "runtimeSide");
            if (!allowedSide(runtimeSide)) {
                throw new IllegalArgumentException("unsupported runtime side");
            }
            sourceObjectIdentity = ContractValues.requireText(
                    sourceObjectIdentity, "sourceObjectIdentity");
            // Null keys become empty strings before the identity check, matching the null handling
            // inside `identity`, so null and "" give the same hash.
            semanticSurfaceKey = semanticSurfaceKey == null ? "" : semanticSurfaceKey;
            exactTargetKey = exactTargetKey == null ? "" : exactTargetKey;
            exactGroupKey = exactGroupKey == null ? "" : exactGroupKey;
            // The sets and maps are replaced by sorted, unmodifiable copies, so the record's own
            // fields no longer follow later changes to the caller's collections.
            signals = texts(signals);
            facts = map(facts);
            if (signals.isEmpty()) {
                throw new IllegalArgumentException("reusable knowledge requires at least one signal");
            }
            // A semantic surface on its own is enough; otherwise target and group must both be
            // non-blank. For example, surface "" with target "t" and group "" is rejected.
            if (semanticSurfaceKey.isBlank()
                    && (exactTargetKey.isBlank() || exactGroupKey.isBlank())) {
                throw new IllegalArgumentException(
                        "reusable knowledge requires semantic surface or exact target/group");
            }
            if (publishedAtEpochMs < 0) {
                throw new IllegalArgumentException("negative publication time");
            }
            // `publishedAtEpochMs` is not part of the identity, so the same knowledge published at
            // two different times hashes the same.
            String expected = identity(kind, sourceInstallationId, sourcePackFamilyId,
                    sourcePackExactId, minecraftVersion, runtimeSide, sourceObjectIdentity,
                    semanticSurfaceKey, exactTargetKey, exactGroupKey, signals, facts);
            if (!expected.equals(knowledgeIdentity)) {
                throw new IllegalArgumentException("reusable knowledge identity mismatch");
            }
            String expectedProvenance = provenance(
                    knowledgeIdentity, sourcePackExactId, sourceObjectIdentity);
            if (!expectedProvenance.equals(provenanceIdentity)) {
                throw new IllegalArgumentException("reusable knowledge provenance mismatch");
            }
        }

        /**
         * Canonicalizes the signals and facts, derives the identity and then the provenance from
         * it, and passes both to the validating constructor. As a result, re-validation always
         * succeeds for well-formed inputs.
         */
        public static Record create(Kind kind,
                String sourceInstallationId,
                String sourcePackFamilyId,
                String sourcePackExactId,
                String minecraftVersion,
                String runtimeSide,
                String sourceObjectIdentity,
                String semanticSurfaceKey,
                String exactTargetKey,
                String exactGroupKey,
                Collection<String> signals,
                Map<String, String> facts,
                long publishedAtEpochMs) {
            // Sorting and de-duplicating here makes the identity independent of input order. For
            // example, signals ["b","a","a"] become {a,b}.
            SortedSet<String> canonicalSignals = texts(signals);
            SortedMap<String, String> canonicalFacts = map(facts);
            String identity = identity(kind, sourceInstallationId, sourcePackFamilyId,
                    sourcePackExactId, minecraftVersion, runtimeSide, sourceObjectIdentity,
                    semanticSurfaceKey, exactTargetKey, exactGroupKey, canonicalSignals,
                    canonicalFacts);
            return new Record(SCHEMA_VERSION, identity, kind, sourceInstallationId,
                    sourcePackFamilyId, sourcePackExactId, minecraftVersion, runtimeSide,
                    sourceObjectIdentity, semanticSurfaceKey, exactTargetKey, exactGroupKey,
                    canonicalSignals, canonicalFacts, publishedAtEpochMs,
                    provenance(identity, sourcePackExactId, sourceObjectIdentity));
        }

        /**
         * Labeled fields are appended in a fixed order, followed by each signal and each
         * "fact."-prefixed key in sorted order, and the resulting string is SHA-256 hashed.
         * Reordering or renaming any label changes every identity and would make existing stored
         * records fail validation on load.
         */
        private static String identity(Kind kind,
                String sourceInstallationId,
                String sourcePackFamilyId,
                String sourcePackExactId,
                String minecraftVersion,
                String runtimeSide,
                String sourceObjectIdentity,
                String semanticSurfaceKey,
                String exactTargetKey,
                String exactGroupKey,
                Collection<String> signals,
                Map<String, String> facts) {
            StringBuilder out = new StringBuilder(1024);
            ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
            ContractValues.appendCanonical(out, "kind", kind.name());
            ContractValues.appendCanonical(out, "installation",
                    hash(sourceInstallationId, "sourceInstallationId"));
            ContractValues.appendCanonical(out, "packFamily",
                    hash(sourcePackFamilyId, "sourcePackFamilyId"));
            ContractValues.appendCanonical(out, "packExact",
                    hash(sourcePackExactId, "sourcePackExactId"));
            ContractValues.appendCanonical(out, "minecraft",
                    ContractValues.requireText(minecraftVersion, "minecraftVersion"));
            ContractValues.appendCanonical(out, "side",
                    ContractValues.requireText(runtimeSide, "runtimeSide"));
            ContractValues.appendCanonical(out, "sourceObject",
                    ContractValues.requireText(sourceObjectIdentity, "sourceObjectIdentity"));
            ContractValues.appendCanonical(out, "surface",
                    semanticSurfaceKey == null ? "" : semanticSurfaceKey);
            ContractValues.appendCanonical(out, "target",
                    exactTargetKey == null ? "" : exactTargetKey);
            ContractValues.appendCanonical(out, "group",
                    exactGroupKey == null ? "" : exactGroupKey);
            // Re-sorting here keeps the hash canonical even when a caller passes an unsorted
            // collection.
            new TreeSet<>(signals == null ? Set.of() : signals).forEach(
                    value -> ContractValues.appendCanonical(out, "signal", value));
            new TreeMap<>(facts == null ? Map.of() : facts).forEach(
                    (key, value) -> ContractValues.appendCanonical(out, "fact." + key, value));
            return "sha256:" + ContractValues.sha256(out.toString());
        }

        /**
         * Provenance hashes the identity together with the exact pack and source object, so it
         * depends on the identity and must be computed after it.
         */
        private static String provenance(String knowledgeIdentity,
                String sourcePackExactId,
                String sourceObjectIdentity) {
            StringBuilder out = new StringBuilder(256);
            ContractValues.appendCanonical(out, "knowledge", knowledgeIdentity);
            ContractValues.appendCanonical(out, "packExact", sourcePackExactId);
            ContractValues.appendCanonical(out, "sourceObject", sourceObjectIdentity);
            return "sha256:" + ContractValues.sha256(out.toString());
        }
    }

    /**
     * `chainHead` is the hash of the last verified or appended envelope, and "" when there is
     * none. The next append links to it.
     */
    public record Health(Status status, int recordCount, String chainHead, String detail) {}

    public record Snapshot(SortedMap<String, Record> records, Health health) {
        public Snapshot {
            // The map is copied into a new TreeMap and wrapped unmodifiable, so neither the
            // caller's map nor readers of the snapshot can change it.
            records = Collections.unmodifiableSortedMap(
                    new TreeMap<>(records == null ? Map.of() : records));
            Objects.requireNonNull(health, "health");
        }
    }

    /**
     * One line of the file. `recordHash` covers the store schema, the sequence, the previous hash
     * and the encoded payload, which links each line to all lines before it.
     */
    private record Envelope(int schemaVersion,
                            long sequence,
                            String previousHash,
                            String payloadBase64,
                            String recordHash) {}

    private final Path path;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Both this field and `lastSequence` are replaced only inside synchronized `append` or during
     * construction. A Snapshot is immutable, so readers can keep a returned reference safely.
     */
    private Snapshot snapshot;
    /**
     * Sequence number of the last line on disk. It stays 0 for an absent or empty store, so the
     * first append writes sequence 1 with previous hash "", which is exactly what `load` expects
     * of a first line.
     */
    private long lastSequence;

    /**
     * The file lives at <root>/shared-knowledge/reusable-knowledge-imports.jsonl under the
     * normalized absolute root. It is loaded eagerly, so construction reflects the file as it is
     * at that moment.
     */
    public CrossEnvironmentReusableKnowledgeStore(Path aoStateRoot) {
        if (aoStateRoot == null) throw new IllegalArgumentException("AO state root required");
        this.path = aoStateRoot.toAbsolutePath().normalize()
                .resolve("shared-knowledge")
                .resolve(FILE_NAME);
        snapshot = load();
    }

    public Path path() {
        return path;
    }

    public synchronized Snapshot snapshot() {
        return snapshot;
    }

    public synchronized AppendResult append(Record record) {
        // A degraded store never writes, because appending after a broken chain would produce
        // lines that fail verification anyway.
        if (record == null || snapshot.health().status() == Status.DEGRADED) {
            return AppendResult.DEGRADED;
        }
        // Lookup by identity comes first, so re-appending known knowledge returns IDEMPOTENT even
        // when the store is full.
        Record prior = snapshot.records().get(record.knowledgeIdentity());
        if (prior != null) {
            // `sameKnowledge` ignores `publishedAtEpochMs`, so a record differing only in
            // publication time counts as IDEMPOTENT and the stored time is kept.
            return sameKnowledge(prior, record)
                    ? AppendResult.IDEMPOTENT
                    : AppendResult.CONFLICT;
        }
        if (snapshot.records().size() >= MAX_RECORDS) {
            return AppendResult.DEGRADED;
        }
        try {
            Files.createDirectories(path.getParent());
            String payload = Base64.getEncoder().encodeToString(
                    gson.toJson(record).getBytes(StandardCharsets.UTF_8));
            // Both the sequence and the previous hash are taken from the current in-memory state,
            // which is why `append` is synchronized. Two concurrent appends could otherwise write
            // the same sequence.
            long sequence = lastSequence + 1L;
            String previousHash = snapshot.health().chainHead();
            String hash = recordHash(sequence, previousHash, payload);
            AdaptiveSegmentedJsonlStore.appendLine(path, gson.toJson(new Envelope(
                    STORE_SCHEMA_VERSION, sequence, previousHash, payload, hash)));
            // Memory state changes only after `appendLine` returns normally. A thrown failure
            // leaves the snapshot and `lastSequence` exactly as they were and yields DEGRADED for
            // that call alone.
            TreeMap<String, Record> records = new TreeMap<>(snapshot.records());
            records.put(record.knowledgeIdentity(), record);
            snapshot = new Snapshot(records,
                    new Health(Status.READY, records.size(), hash, "validated+appended"));
            lastSequence = sequence;
            return AppendResult.APPENDED;
        } catch (IOException | RuntimeException failure) {
            return AppendResult.DEGRADED;
        }
    }

    /**
     * Verifies every line in order and fails the whole load on the first problem, rather than
     * keeping a valid prefix.
     */
    private Snapshot load() {
        TreeMap<String, Record> records = new TreeMap<>();
        // A missing file is ABSENT rather than DEGRADED, so appends are still allowed and will
        // create it.
        if (!AdaptiveSegmentedJsonlStore.exists(path)) {
            return new Snapshot(records, new Health(Status.ABSENT, 0, "", "store absent"));
        }
        // Expected values for the first line: sequence 1 and previous hash "". Each verified line
        // advances both.
        long sequence = 1L;
        String previous = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                AdaptiveSegmentedJsonlStore.openInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line anywhere, including a trailing one, is treated as corruption.
                if (line.isBlank() || records.size() >= MAX_RECORDS) {
                    throw new IllegalArgumentException("invalid reusable knowledge store bound");
                }
                Envelope env = gson.fromJson(line, Envelope.class);
                // The stored hash is recomputed from the envelope's own fields. For example, an
                // edited payload, a skipped sequence number or a previous hash not equal to the
                // prior line's record hash each fail here.
                if (env == null || env.schemaVersion() != STORE_SCHEMA_VERSION
                        || env.sequence() != sequence
                        || !Objects.equals(previous, env.previousHash())
                        || !recordHash(env.sequence(), env.previousHash(), env.payloadBase64())
                                .equals(env.recordHash())) {
                    throw new IllegalArgumentException("invalid reusable knowledge hash chain");
                }
                byte[] payload = Base64.getDecoder().decode(env.payloadBase64());
                Record raw = gson.fromJson(
                        new String(payload, StandardCharsets.UTF_8), Record.class);
                // Rebuilding through the canonical constructor re-runs every validation, so a
                // payload whose fields no longer match its identity or provenance fails the load.
                Record record = new Record(raw.schemaVersion(), raw.knowledgeIdentity(),
                        raw.kind(), raw.sourceInstallationId(), raw.sourcePackFamilyId(),
                        raw.sourcePackExactId(), raw.minecraftVersion(), raw.runtimeSide(),
                        raw.sourceObjectIdentity(), raw.semanticSurfaceKey(),
                        raw.exactTargetKey(), raw.exactGroupKey(), raw.signals(), raw.facts(),
                        raw.publishedAtEpochMs(), raw.provenanceIdentity());
                // A repeated identity is accepted only when the knowledge is equal. The first
                // occurrence is kept, and `records.size()` does not grow.
                Record collision = records.putIfAbsent(record.knowledgeIdentity(), record);
                if (collision != null && !sameKnowledge(collision, record)) {
                    throw new IllegalArgumentException("reusable knowledge collision");
                }
                previous = env.recordHash();
                sequence++;
            }
            // The counter is one past the last line read. For example, three valid lines leave it
            // at 4, giving `lastSequence` 3; an empty file gives 0 and READY with an empty chain
            // head.
            lastSequence = sequence - 1L;
            return new Snapshot(records,
                    new Health(Status.READY, records.size(), previous, "validated"));
        } catch (Exception invalid) {
            return new Snapshot(new TreeMap<>(),
                    new Health(Status.DEGRADED, 0, "", String.valueOf(invalid.getMessage())));
        }
    }

    /**
     * Compares every stored field except `publishedAtEpochMs` and `schemaVersion`. Because the
     * identity is a hash of most of these fields, equal identities normally already imply equal
     * values.
     */
    private static boolean sameKnowledge(Record left, Record right) {
        return left.knowledgeIdentity().equals(right.knowledgeIdentity())
                && left.kind() == right.kind()
                && left.sourceInstallationId().equals(right.sourceInstallationId())
                && left.sourcePackFamilyId().equals(right.sourcePackFamilyId())
                && left.sourcePackExactId().equals(right.sourcePackExactId())
                && left.minecraftVersion().equals(right.minecraftVersion())
                && left.runtimeSide().equals(right.runtimeSide())
                && left.sourceObjectIdentity().equals(right.sourceObjectIdentity())
                && left.semanticSurfaceKey().equals(right.semanticSurfaceKey())
                && left.exactTargetKey().equals(right.exactTargetKey())
                && left.exactGroupKey().equals(right.exactGroupKey())
                && left.signals().equals(right.signals())
                && left.facts().equals(right.facts())
                && left.provenanceIdentity().equals(right.provenanceIdentity());
    }

    /**
     * The previous hash is hashed as "" when null, so the first line's link is well defined. The
     * payload is hashed in its Base64 form, so verification never needs to re-serialize the
     * record.
     */
    private static String recordHash(long sequence, String previous, String payload) {
        StringBuilder out = new StringBuilder();
        ContractValues.appendCanonical(out, "schema", Integer.toString(STORE_SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "sequence", Long.toString(sequence));
        ContractValues.appendCanonical(out, "previous", previous == null ? "" : previous);
        ContractValues.appendCanonical(out, "payload", payload);
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Accepts only the literal prefix "sha256:" followed by exactly 64 lowercase hex digits.
     * Uppercase hex or any other length is rejected.
     */
    private static String hash(String value, String field) {
        value = ContractValues.requireText(value, field);
        if (!value.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException(field + " must be sha256 identity");
        }
        return value;
    }

    /**
     * Matching is exact and case-sensitive against these four values; for example, "client" is
     * rejected.
     */
    private static boolean allowedSide(String side) {
        return "CLIENT".equals(side)
                || "INTEGRATED_SERVER".equals(side)
                || "DEDICATED_SERVER".equals(side)
                || "CROSS_SIDE".equals(side);
    }

    /**
     * Every element passes `requireText` under the label "signal", and duplicates collapse in the
     * set. A null collection yields an empty set, which the Record constructor then rejects.
     */
    private static SortedSet<String> texts(Collection<String> values) {
        TreeSet<String> out = new TreeSet<>();
        if (values != null) {
            for (String value : values) out.add(ContractValues.requireText(value, "signal"));
        }
        return Collections.unmodifiableSortedSet(out);
    }

    /**
     * Both keys and values pass `requireText`. The result is sorted by key, so fact order never
     * affects the identity hash.
     */
    private static SortedMap<String, String> map(Map<String, String> values) {
        TreeMap<String, String> out = new TreeMap<>();
        if (values != null) {
            values.forEach((key, value) -> out.put(
                    ContractValues.requireText(key, "fact key"),
                    ContractValues.requireText(value, "fact value")));
        }
        return Collections.unmodifiableSortedMap(out);
    }
}
