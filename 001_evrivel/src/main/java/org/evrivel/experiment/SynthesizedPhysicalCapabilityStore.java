/*
 * Keeps an append-only, hash-chained JSONL log of physical capability definitions, plus an
 * in-memory snapshot of the definitions that are currently active. The constructor runs load,
 * which replays every envelope and checks its schema, sequence and link to the previous record
 * hash. It then rebuilds each definition and folds definitions that share an executable key down
 * to the lexically smallest identity; any failure gives an empty DEGRADED snapshot. append writes
 * one envelope chained to the current head, then replaces the snapshot, updating the history sets
 * and record count under the instance lock. Snapshot scope queries go through two static LRU
 * caches keyed by chain head and record count.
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/** Non-destructive physical capability database with independent JSONL authority and derived snapshot index. */
public final class SynthesizedPhysicalCapabilityStore {
    public static final String FILE_NAME = "synthesized-physical-capabilities.jsonl";
    public static final int STORE_SCHEMA_VERSION = 1;
    /** Ordinary active capability materialisation bound; historical records are retained beyond this. */
    public static final int MAX_DEFINITIONS = 8_192;
    /** Absolute emergency bound on the active working set. */
    public static final int EMERGENCY_MAX_DEFINITIONS = 131_072;

    /**
     * READY follows a valid load or append, ABSENT means no store exists yet, and DEGRADED follows
     * any load failure; a DEGRADED snapshot makes every later append refuse.
     */
    public enum Status { READY, ABSENT, DEGRADED }
    /**
     * APPENDED means a record was written; IDEMPOTENT means an equal definition was already known
     * under that identity; CONFLICT means the identity is known with different content; DEGRADED
     * covers a refused or failed write.
     */
    public enum AppendResult { APPENDED, IDEMPOTENT, CONFLICT, DEGRADED }
    /**
     * definitionCount holds the number of history records, capped at Integer.MAX_VALUE, not the
     * active count; chainHead is the last record hash, or "" when the chain is empty or unusable.
     */
    public record Health(Status status, int definitionCount, String chainHead, String detail) {}
    public record Snapshot(SortedMap<String, SynthesizedPhysicalCapabilityDefinition> definitions, Health health) {
        /**
         * The definitions are copied into a fresh TreeMap, so later changes to the caller's map
         * cannot reach the snapshot; a null map becomes empty, while a null health is rejected.
         */
        public Snapshot { definitions = Collections.unmodifiableSortedMap(new TreeMap<>(definitions == null ? Map.of() : definitions)); Objects.requireNonNull(health, "health"); }
        /**
         * Returns the active definitions whose exact target, group and pack all match, in
         * definition-identity order; any null argument yields an empty list instead of a lookup.
         */
        public List<SynthesizedPhysicalCapabilityDefinition> definitionsFor(String target, String group, String pack) {
            if (target == null || group == null || pack == null) return List.of();
            return scopedDefinitions(this).getOrDefault(scopeKey(target, group, pack), List.of());
        }

        /** Canonical scope view with semantically duplicate definitions folded by lexical identity. */
        public List<SynthesizedPhysicalCapabilityDefinition> activeDefinitionsFor(String target,
                                                                                  String group, String pack) {
            if (target == null || group == null || pack == null) return List.of();
            // Same scope lookup as definitionsFor, but within a scope the list is ordered by
            // executable key, with one definition per key.
            return activeScopedDefinitions(this).getOrDefault(scopeKey(target, group, pack), List.of());
        }

        /**
         * Merges every scope's canonical list and re-sorts by identity, so the result is
         * independent of scope-key order.
         */
        public List<SynthesizedPhysicalCapabilityDefinition> activeDefinitions() {
            final ArrayList<SynthesizedPhysicalCapabilityDefinition> out = new ArrayList<>();
            activeScopedDefinitions(this).values().forEach(out::addAll);
            out.sort(Comparator.comparing(SynthesizedPhysicalCapabilityDefinition::definitionIdentity));
            return List.copyOf(out);
        }
        public int activeDefinitionCount() { return definitions.size(); }
        /**
         * Retired count is history records minus active entries, clamped at zero; for example, 10
         * records with 7 active give 3.
         */
        public int retiredDefinitionCount() { return Math.max(0, health.definitionCount() - activeDefinitionCount()); }
    }

    /**
     * One JSONL line: payloadBase64 is the Base64 of the definition's UTF-8 JSON, and recordHash
     * covers the schema, sequence, previousHash and payload, linking each record to the one
     * before.
     */
    private record Envelope(int schemaVersion, long sequence, String previousHash, String payloadBase64, String recordHash) {}

    private final Path path;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Every identity ever loaded or appended, including retired ones; append consults it so that a
     * folded identity is never reactivated.
     */
    private final Set<String> historicalDefinitionIdentities = new HashSet<>();
    /**
     * Content kept per historical identity; load keeps the first occurrence and append stores the
     * newly written one, and both sets are cleared when load fails.
     */
    private final Map<String, SynthesizedPhysicalCapabilityDefinition> historicalDefinitions = new HashMap<>();
    /**
     * Number of envelopes in the chain; the next append uses this plus one as its sequence.
     */
    private long historyRecordCount;
    /**
     * Volatile because configureActiveBudget writes it without the instance lock, while append
     * reads it under that lock.
     */
    private volatile int activeBudget = MAX_DEFINITIONS;
    private Snapshot snapshot;

    public SynthesizedPhysicalCapabilityStore(Path path) {
        if (path == null || path.getFileName() == null) throw new IllegalArgumentException("physical capability store path required");
        this.path = path.toAbsolutePath().normalize();
        this.snapshot = load();
        // The budget starts at MAX_DEFINITIONS and is raised to the loaded active count when a
        // store already exceeds it, capped at the emergency bound; 10,000 active entries give a
        // budget of 10,000.
        this.activeBudget = Math.min(EMERGENCY_MAX_DEFINITIONS,
                Math.max(MAX_DEFINITIONS, snapshot.activeDefinitionCount()));
    }

    public synchronized Snapshot snapshot() { return snapshot; }
    public int activeBudget() { return activeBudget; }
    public void configureActiveBudget(int budget) {
        // Clamped to the range 1 to EMERGENCY_MAX_DEFINITIONS, so 0 becomes 1 and 200,000 becomes
        // 131,072; the current active count is not consulted, so a lower budget only blocks new
        // contracts.
        activeBudget = Math.max(1, Math.min(EMERGENCY_MAX_DEFINITIONS, budget));
    }

    /**
     * Linear scan for the active definition with the same executable key, which may carry a
     * different, smaller identity than the argument; returns null when no such definition exists.
     */
    public synchronized SynthesizedPhysicalCapabilityDefinition canonicalDefinitionFor(
            SynthesizedPhysicalCapabilityDefinition definition) {
        if (definition == null) return null;
        final String key = executableKey(definition);
        return snapshot.definitions().values().stream()
                .filter(active -> executableKey(active).equals(key)).findFirst().orElse(null);
    }

    public synchronized AppendResult append(SynthesizedPhysicalCapabilityDefinition definition) {
        // Refusing writes on a DEGRADED snapshot keeps new records from being chained onto a log
        // that failed verification.
        if (definition == null || snapshot.health().status() == Status.DEGRADED) return AppendResult.DEGRADED;
        final SynthesizedPhysicalCapabilityDefinition prior = snapshot.definitions().get(definition.definitionIdentity());
        // An active entry under the same identity decides the result at once, without writing
        // anything.
        if (prior != null) return prior.equals(definition) ? AppendResult.IDEMPOTENT : AppendResult.CONFLICT;
        // An identity seen in history but not active was folded into a lexically smaller identity
        // with the same executable contract. It is reported as already present when its content
        // equals the stored record, else as a conflict, and nothing is written, so a retired
        // identity never comes back.
        if (historicalDefinitionIdentities.contains(definition.definitionIdentity()))
            return definition.equals(historicalDefinitions.get(definition.definitionIdentity()))
                    ? AppendResult.IDEMPOTENT : AppendResult.CONFLICT;
        // A definition whose contract is already active cannot grow the active set, so it may
        // still be recorded when the budget is full.
        final boolean alreadyRepresented = snapshot.definitions().values().stream()
                .anyMatch(active -> executableKey(active).equals(executableKey(definition)));
        // Only a new contract that would add an active entry is refused at the budget; the result
        // is DEGRADED but the snapshot stays READY.
        if (!alreadyRepresented && snapshot.activeDefinitionCount() >= activeBudget) return AppendResult.DEGRADED;
        try {
            Files.createDirectories(path.getParent());
            final String payload = Base64.getEncoder().encodeToString(gson.toJson(definition).getBytes(StandardCharsets.UTF_8));
            // The sequence and previous head continue the loaded chain; an ABSENT store starts at
            // sequence 1 with "" as the previous hash.
            final long sequence = historyRecordCount + 1L;
            final String previous = snapshot.health().chainHead();
            final String hash = recordHash(sequence, previous, payload);
            // The line is written before any in-memory state changes, so when appendLine fails the
            // history sets, count and snapshot stay as they were.
            AdaptiveSegmentedJsonlStore.appendLine(path, gson.toJson(new Envelope(STORE_SCHEMA_VERSION, sequence, previous, payload, hash)));
            final TreeMap<String, SynthesizedPhysicalCapabilityDefinition> defs = new TreeMap<>(snapshot.definitions());
            historicalDefinitionIdentities.add(definition.definitionIdentity());
            historicalDefinitions.put(definition.definitionIdentity(), definition);
            historyRecordCount++;
            final String semantic = executableKey(definition);
            final SynthesizedPhysicalCapabilityDefinition active = defs.values().stream()
                    .filter(existing -> executableKey(existing).equals(semantic)).findFirst().orElse(null);
            // The new definition takes over only when no active entry shares its contract or its
            // identity sorts lower. With "b" active, an append of "a" makes "a" active and retires
            // "b"; an append of "c" leaves "b" active and records "c" only in history.
            if (active == null
                    || definition.definitionIdentity().compareTo(active.definitionIdentity()) < 0) {
                if (active != null) defs.remove(active.definitionIdentity());
                defs.put(definition.definitionIdentity(), definition);
            }
            // A fresh Snapshot replaces the old one instead of being mutated, so readers holding
            // the previous snapshot keep a consistent view; the new chain head also makes the
            // scope caches build new entries.
            snapshot = new Snapshot(defs, new Health(Status.READY,
                    (int) Math.min(Integer.MAX_VALUE, historyRecordCount), hash, "validated+appended"));
            return AppendResult.APPENDED;
        } catch (IOException | RuntimeException failure) {
            return AppendResult.DEGRADED;
        }
    }

    private Snapshot load() {
        TreeMap<String, SynthesizedPhysicalCapabilityDefinition> defs = new TreeMap<>();
        if (!AdaptiveSegmentedJsonlStore.exists(path)) {
            historyRecordCount = 0L;
            return new Snapshot(defs, new Health(Status.ABSENT, 0, "", "store absent"));
        }
        // The chain must start at sequence 1 with an empty previous hash; each accepted record
        // advances both values.
        long sequence = 1L; String previous = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                AdaptiveSegmentedJsonlStore.openInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line is treated as corruption rather than skipped, so any gap in the
                // file fails the whole load.
                if (line.isBlank()) throw new IllegalArgumentException("invalid physical capability store record");
                final Envelope env = gson.fromJson(line, Envelope.class);
                // Rejects a record whose schema differs, whose sequence skips or repeats, whose
                // previous hash does not match the prior record hash, or whose recomputed hash
                // differs from the stored one.
                if (env == null || env.schemaVersion() != STORE_SCHEMA_VERSION || env.sequence() != sequence
                        || !Objects.equals(previous, env.previousHash())
                        || !recordHash(env.sequence(), env.previousHash(), env.payloadBase64()).equals(env.recordHash()))
                    throw new IllegalArgumentException("invalid physical capability hash chain");
                final SynthesizedPhysicalCapabilityDefinition raw = gson.fromJson(
                        new String(Base64.getDecoder().decode(env.payloadBase64()), StandardCharsets.UTF_8),
                        SynthesizedPhysicalCapabilityDefinition.class);
                if (raw == null || raw.semanticProbe() == null) throw new IllegalArgumentException("missing generated semantic probe");
                final var rp = raw.semanticProbe();
                // The probe and definition are rebuilt through their constructors from the parsed
                // fields, so whatever checks those constructors make apply to stored data as well.
                final GeneratedSemanticProbeProgram probe = new GeneratedSemanticProbeProgram(rp.schemaVersion(),
                        rp.probeIdentity(), rp.kind(), rp.mechanismIdentity(), rp.invariants(),
                        rp.forbiddenEffects(), rp.sampleBudget(), rp.provenanceIdentity());
                final SynthesizedPhysicalCapabilityDefinition def = new SynthesizedPhysicalCapabilityDefinition(
                        raw.schemaVersion(), raw.definitionIdentity(), raw.latentCapabilityIdentity(),
                        raw.mechanismIdentity(), raw.driverIdentity(), raw.implementationKey(),
                        raw.primitiveKind(), raw.domain(), raw.runtimeCapability(), raw.rollbackLevel(),
                        raw.effectScopes(), raw.resources(), raw.defaultPhysicalVector(), probe,
                        raw.semanticSurfaceKey(), raw.exactTargetKey(), raw.exactGroupKey(), raw.packExactId(),
                        raw.sourceGapIdentity(), raw.sourceSeedIdentity(), raw.playerIntentPolicyVersion(),
                        raw.provenanceIdentity());
                historicalDefinitionIdentities.add(def.definitionIdentity());
                historicalDefinitions.putIfAbsent(def.definitionIdentity(), def);
                // A repeated identity with equal content is tolerated and keeps the first copy;
                // the same identity with different content fails the entire load.
                final SynthesizedPhysicalCapabilityDefinition collision = defs.putIfAbsent(def.definitionIdentity(), def);
                if (collision != null && !collision.equals(def)) throw new IllegalArgumentException("physical capability collision");
                previous = env.recordHash(); sequence++;
            }
            // After the loop, sequence is one past the last accepted record, so the count of
            // accepted records is sequence minus one.
            historyRecordCount = sequence - 1L;
            // Historical identities stay recorded, but only the lexically smallest
            // identity of each executable contract remains active.
            defs = canonicalizeActiveDefinitions(defs);
            final Snapshot loaded = new Snapshot(defs, new Health(Status.READY, (int) Math.min(Integer.MAX_VALUE, historyRecordCount), previous, "validated"));
            // A store whose folded active set exceeds the emergency bound is not opened; it
            // becomes DEGRADED through the catch below.
            if (loaded.activeDefinitionCount() > EMERGENCY_MAX_DEFINITIONS)
                throw new IllegalArgumentException("active physical capability emergency working-set bound exceeded");
            return loaded;
        } catch (Exception invalid) {
            historyRecordCount = 0L;
            historicalDefinitionIdentities.clear();
            historicalDefinitions.clear();
            return new Snapshot(new TreeMap<>(), new Health(Status.DEGRADED, 0, "", invalid.getMessage()));
        }
    }

    /** Materialises the canonical active definitions from the append-only history. */
    private static TreeMap<String, SynthesizedPhysicalCapabilityDefinition> canonicalizeActiveDefinitions(
            Map<String, SynthesizedPhysicalCapabilityDefinition> source) {
        // Groups by executable key and keeps the lowest identity of each group, then re-keys the
        // survivors by identity; identities "x2" and "x1" sharing a key leave only "x1".
        final TreeMap<String, SynthesizedPhysicalCapabilityDefinition> bySemantic = new TreeMap<>();
        source.values().forEach(def -> {
            final String key = executableKey(def);
            final SynthesizedPhysicalCapabilityDefinition prior = bySemantic.get(key);
            if (prior == null || def.definitionIdentity().compareTo(prior.definitionIdentity()) < 0) {
                bySemantic.put(key, def);
            }
        });
        final TreeMap<String, SynthesizedPhysicalCapabilityDefinition> active = new TreeMap<>();
        bySemantic.values().forEach(def -> active.put(def.definitionIdentity(), def));
        return active;
    }

    /** Bounded exact-scope index cache keyed by chain head and record count. */
    private static final Map<String, SortedMap<String, List<SynthesizedPhysicalCapabilityDefinition>>>
            SCOPE_INDEX_CACHE = Collections.synchronizedMap(
            new LinkedHashMap<>(16, 0.75F, true) {
                @Override protected boolean removeEldestEntry(
                        Map.Entry<String, SortedMap<String,
                                List<SynthesizedPhysicalCapabilityDefinition>>> eldest) {
                    return size() > 32;
                }
            });

    /** Builds, on first query after a snapshot transition, a deterministic exact-scope partition. */
    private static SortedMap<String, List<SynthesizedPhysicalCapabilityDefinition>> scopedDefinitions(
            Snapshot snapshot) {
        // Snapshots with the same head and record count share a cache entry; empty ABSENT and
        // DEGRADED snapshots both map to the key "|0".
        final String key = snapshot.health().chainHead() + "|" + snapshot.health().definitionCount();
        // Locking the synchronized map's own monitor makes the lookup, build and put one atomic
        // step, so two threads do not both build the same index.
        synchronized (SCOPE_INDEX_CACHE) {
            final SortedMap<String, List<SynthesizedPhysicalCapabilityDefinition>> cached =
                    SCOPE_INDEX_CACHE.get(key);
            if (cached != null) return cached;
            final TreeMap<String, List<SynthesizedPhysicalCapabilityDefinition>> byScope = new TreeMap<>();
            // The definitions are visited in identity order, so each scope list stays sorted by
            // identity.
            snapshot.definitions().values().forEach(def -> byScope.computeIfAbsent(
                    scopeKey(def.exactTargetKey(), def.exactGroupKey(), def.packExactId()),
                    ignored -> new ArrayList<>()).add(def));
            final TreeMap<String, List<SynthesizedPhysicalCapabilityDefinition>> immutable = new TreeMap<>();
            byScope.forEach((scope, values) -> immutable.put(scope, List.copyOf(values)));
            final SortedMap<String, List<SynthesizedPhysicalCapabilityDefinition>> result =
                    Collections.unmodifiableSortedMap(immutable);
            SCOPE_INDEX_CACHE.put(key, result);
            return result;
        }
    }

    /** Bounded canonical-scope index cache keyed by chain head and record count. */
    private static final Map<String, SortedMap<String, List<SynthesizedPhysicalCapabilityDefinition>>>
            ACTIVE_SCOPE_INDEX_CACHE = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String,
                SortedMap<String, List<SynthesizedPhysicalCapabilityDefinition>>> eldest) {
            return size() > 32;
        }
    });

    /**
     * Builds per-scope canonical lists, keeping the lowest identity for each executable key inside
     * a scope and ordering the list by executable key; the result is cached like the exact-scope
     * index.
     */
    private static SortedMap<String, List<SynthesizedPhysicalCapabilityDefinition>>
            activeScopedDefinitions(Snapshot snapshot) {
        final String key = snapshot.health().chainHead() + "|" + snapshot.health().definitionCount();
        synchronized (ACTIVE_SCOPE_INDEX_CACHE) {
            final SortedMap<String, List<SynthesizedPhysicalCapabilityDefinition>> cached =
                    ACTIVE_SCOPE_INDEX_CACHE.get(key);
            if (cached != null) return cached;
            final TreeMap<String, TreeMap<String, SynthesizedPhysicalCapabilityDefinition>> canonical =
                    new TreeMap<>();
            snapshot.definitions().values().forEach(def -> {
                final String scope = scopeKey(def.exactTargetKey(), def.exactGroupKey(), def.packExactId());
                final String semantic = executableKey(def);
                final SynthesizedPhysicalCapabilityDefinition prior =
                        canonical.computeIfAbsent(scope, ignored -> new TreeMap<>()).get(semantic);
                if (prior == null || def.definitionIdentity().compareTo(prior.definitionIdentity()) < 0) {
                    canonical.get(scope).put(semantic, def);
                }
            });
            final TreeMap<String, List<SynthesizedPhysicalCapabilityDefinition>> immutable = new TreeMap<>();
            canonical.forEach((scope, values) -> immutable.put(scope, List.copyOf(values.values())));
            final SortedMap<String, List<SynthesizedPhysicalCapabilityDefinition>> result =
                    Collections.unmodifiableSortedMap(immutable);
            ACTIVE_SCOPE_INDEX_CACHE.put(key, result);
            return result;
        }
    }

    /**
     * Hashes everything that decides execution, in a fixed order, while leaving out
     * definitionIdentity, schemaVersion, source gap, seed and provenance identities, and every
     * probe field except probeIdentity. Definitions that differ only in the left-out fields share
     * a key and are folded together; scope, resource and vector entries are hashed in their
     * iteration order.
     */
    private static String executableKey(SynthesizedPhysicalCapabilityDefinition def) {
        final StringBuilder out = new StringBuilder(1024);
        ContractValues.appendCanonical(out, "latent", def.latentCapabilityIdentity());
        ContractValues.appendCanonical(out, "mechanism", def.mechanismIdentity());
        ContractValues.appendCanonical(out, "driver", def.driverIdentity());
        ContractValues.appendCanonical(out, "implementation", def.implementationKey());
        ContractValues.appendCanonical(out, "primitive", def.primitiveKind());
        ContractValues.appendCanonical(out, "domain", def.domain().name());
        ContractValues.appendCanonical(out, "runtime", def.runtimeCapability().name());
        ContractValues.appendCanonical(out, "rollback", def.rollbackLevel().name());
        def.effectScopes().forEach(v -> ContractValues.appendCanonical(out, "scope", v));
        def.resources().forEach(v -> ContractValues.appendCanonical(out, "resource", v));
        def.defaultPhysicalVector().forEach((k, v) -> {
            ContractValues.appendCanonical(out, "vectorKey", k); ContractValues.appendCanonical(out, "vectorValue", v);
        });
        ContractValues.appendCanonical(out, "probe", def.semanticProbe().probeIdentity());
        ContractValues.appendCanonical(out, "surface", def.semanticSurfaceKey());
        ContractValues.appendCanonical(out, "target", def.exactTargetKey());
        ContractValues.appendCanonical(out, "group", def.exactGroupKey());
        ContractValues.appendCanonical(out, "pack", def.packExactId());
        ContractValues.appendCanonical(out, "playerIntent", def.playerIntentPolicyVersion());
        return "physical-active:sha256:" + ContractValues.sha256(out.toString());
    }

    private static String scopeKey(String target, String group, String pack) {
        // The NUL separator keeps scopes distinct, so target "a" with group "bc" gives a different
        // key from target "ab" with group "c".
        return target + "\0" + group + "\0" + pack;
    }
    /**
     * A null previous hash is hashed as "", so a null and an empty previous hash give the same
     * record hash.
     */
    private static String recordHash(long sequence, String previous, String payload) {
        final StringBuilder out = new StringBuilder();
        ContractValues.appendCanonical(out, "schema", Integer.toString(STORE_SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "sequence", Long.toString(sequence));
        ContractValues.appendCanonical(out, "previous", previous == null ? "" : previous);
        ContractValues.appendCanonical(out, "payload", payload);
        return "sha256:" + ContractValues.sha256(out.toString());
    }
}
