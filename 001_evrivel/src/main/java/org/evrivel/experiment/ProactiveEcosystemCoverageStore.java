/*
 * Persists coverage events for ecosystem surfaces in an append-only JSONL journal. Each line is an
 * envelope holding a Base64 JSON event, a 1-based sequence, and the previous line's hash, so the
 * lines form a hash chain. The constructor loads and validates the whole journal once into an
 * immutable Snapshot. append() then writes the next envelope and derives the next Snapshot
 * incrementally. A Snapshot tracks the current state per (semanticKey, packExactId) revision, the
 * latest state per semantic key, and stage counts over current revisions. Any load failure gives
 * an empty DEGRADED snapshot, and append() refuses to write until the store is reloaded.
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
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/** Durable, hash-chained ecosystem coverage ledger; the journal is fully validated on load. */
public final class ProactiveEcosystemCoverageStore {
    public static final String FILE_NAME = "proactive-ecosystem-coverage.jsonl";
    public static final int STORE_SCHEMA_VERSION = 1;
    /**
     * Caps both sides: load() rejects the whole journal once a line would exceed it, while
     * append() returns DEGRADED without changing the store's health.
     */
    public static final int MAX_EVENTS = 131_072;

    /**
     * ABSENT means no journal exists yet, READY means it was validated or appended to, and
     * DEGRADED means the load failed.
     */
    public enum Status { READY, ABSENT, DEGRADED }
    public enum AppendResult { APPENDED, IDEMPOTENT, CONFLICT, DEGRADED }
    public enum Stage { DISCOVERED, OBSERVED, PARTIALLY_UNDERSTOOD, HYPOTHESIS_AVAILABLE,
            EXPERIMENTED, OPTIMIZED, NEEDS_REVALIDATION }

    /**
     * The identity hashes stage, surface, environment, session, reload epoch, context and
     * evidence, but not observedAtEpochMs or detail. Re-observing the same thing with a different
     * time or detail therefore collides and append() reports CONFLICT.
     */
    public record Event(int schemaVersion, String eventIdentity, Stage stage,
            ProactiveEcosystemSurface surface, String environmentIdentity, String sessionIdentity,
            long reloadEpoch, String contextIdentity, SortedSet<String> evidenceIdentities,
            long observedAtEpochMs, String detail) {
        public static final int SCHEMA_VERSION = 1;
        /**
         * Normalizes fields, then recomputes the identity and rejects any mismatch. load()
         * rebuilds each stored event through this constructor, so tampered payloads fail
         * validation.
         */
        public Event {
            if (schemaVersion != SCHEMA_VERSION) throw new IllegalArgumentException("unsupported ecosystem coverage event schema");
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(surface, "surface");
            environmentIdentity = ContractValues.requireText(environmentIdentity, "environmentIdentity");
            sessionIdentity = ContractValues.requireText(sessionIdentity, "sessionIdentity");
            if (reloadEpoch < 0 || observedAtEpochMs < 0) throw new IllegalArgumentException("negative coverage provenance");
            // Null context and detail become "", and identity() maps a null context the same way,
            // so null and "" produce one identity.
            contextIdentity = contextIdentity == null ? "" : contextIdentity;
            // Evidence is copied into a sorted, duplicate-free, unmodifiable set. Each entry must
            // be text, and null becomes an empty set.
            evidenceIdentities = immutable(evidenceIdentities);
            detail = detail == null ? "" : detail;
            String expected = identity(stage, surface, environmentIdentity, sessionIdentity, reloadEpoch,
                    contextIdentity, evidenceIdentities);
            if (!expected.equals(eventIdentity)) throw new IllegalArgumentException("coverage event identity mismatch");
        }
        public static Event create(Stage stage, ProactiveEcosystemSurface surface, String environmentIdentity,
                String sessionIdentity, long reloadEpoch, String contextIdentity,
                Collection<String> evidenceIdentities, long observedAtEpochMs, String detail) {
            SortedSet<String> evidence = immutable(evidenceIdentities);
            return new Event(SCHEMA_VERSION, identity(stage, surface, environmentIdentity, sessionIdentity,
                    reloadEpoch, contextIdentity, evidence), stage, surface, environmentIdentity, sessionIdentity,
                    reloadEpoch, contextIdentity, evidence, observedAtEpochMs, detail);
        }
        private static String identity(Stage stage, ProactiveEcosystemSurface surface,
                String environment, String session, long reload, String context, Collection<String> evidence) {
            StringBuilder out = new StringBuilder(1024);
            ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
            ContractValues.appendCanonical(out, "stage", stage.name());
            ContractValues.appendCanonical(out, "surface", surface.surfaceIdentity());
            ContractValues.appendCanonical(out, "environment", environment);
            ContractValues.appendCanonical(out, "session", session);
            ContractValues.appendCanonical(out, "reload", Long.toString(reload));
            ContractValues.appendCanonical(out, "context", context == null ? "" : context);
            // Sorting makes evidence order irrelevant: ["b","a"] and ["a","b"] yield the same hash
            // input and identity.
            new TreeSet<>(evidence).forEach(value -> ContractValues.appendCanonical(out, "evidence", value));
            return "ecosystem-coverage-event:sha256:" + ContractValues.sha256(out.toString());
        }
    }

    /**
     * Projection of the newest event for one surface revision. It is rebuilt on load and replaced
     * on append.
     */
    public record SurfaceState(String semanticKey, String packExactId, String surfaceIdentity,
            Stage stage, String lastEventIdentity, String sessionIdentity, long reloadEpoch,
            long observedAtEpochMs, String detail) {
        public SurfaceState {
            semanticKey = ContractValues.requireText(semanticKey, "semanticKey");
            packExactId = ContractValues.requireText(packExactId, "packExactId");
            surfaceIdentity = ContractValues.requireText(surfaceIdentity, "surfaceIdentity");
            Objects.requireNonNull(stage, "stage");
            lastEventIdentity = ContractValues.requireText(lastEventIdentity, "lastEventIdentity");
            sessionIdentity = ContractValues.requireText(sessionIdentity, "sessionIdentity");
            detail = detail == null ? "" : detail;
        }
    }

    public record Health(Status status, int eventCount, int surfaceRevisionCount,
            String chainHead, String detail) {}

    /**
     * Maps are copied into fresh TreeMaps and wrapped unmodifiable, so neither callers nor the
     * builder maps passed in can alter a published snapshot.
     */
    public record Snapshot(SortedMap<String, Event> events,
            SortedMap<String, SurfaceState> currentByRevision,
            SortedMap<String, SurfaceState> latestBySemanticKey,
            SortedMap<Stage, Integer> stageCounts, Health health) {
        public Snapshot {
            events = Collections.unmodifiableSortedMap(new TreeMap<>(events));
            currentByRevision = Collections.unmodifiableSortedMap(new TreeMap<>(currentByRevision));
            latestBySemanticKey = Collections.unmodifiableSortedMap(new TreeMap<>(latestBySemanticKey));
            stageCounts = Collections.unmodifiableSortedMap(new TreeMap<>(stageCounts));
            Objects.requireNonNull(health, "health");
        }
        /**
         * Returns null when that revision has no state. Blank arguments throw from revisionKey().
         */
        public SurfaceState state(String semanticKey, String packExactId) {
            return currentByRevision.get(revisionKey(semanticKey, packExactId));
        }
    }

    /**
     * One journal line. recordHash covers the schema, sequence, previousHash and the encoded
     * payload.
     */
    private record Envelope(int schemaVersion, long sequence, String previousHash,
            String payloadBase64, String recordHash) {}

    private final Path path;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private Snapshot snapshot;
    /**
     * Sequence of the last valid line. It stays 0 for an absent or degraded store, so the first
     * append writes sequence 1.
     */
    private long lastSequence;

    public ProactiveEcosystemCoverageStore(Path path) {
        // getFileName() is null for a root path, which cannot name a journal file.
        if (path == null || path.getFileName() == null) throw new IllegalArgumentException("coverage store file required");
        this.path = path.toAbsolutePath().normalize();
        // The journal is read only here; lines written to the file by anything else afterwards are
        // not reflected.
        this.snapshot = load();
    }

    public synchronized Snapshot snapshot() { return snapshot; }

    /**
     * Checks run in order: degraded store, then existing identity, then capacity. Replaying a
     * known event therefore still returns IDEMPOTENT or CONFLICT when the store is full.
     */
    public synchronized AppendResult append(Event event) {
        if (event == null || snapshot.health().status() == Status.DEGRADED) return AppendResult.DEGRADED;
        Event prior = snapshot.events().get(event.eventIdentity());
        if (prior != null) return prior.equals(event) ? AppendResult.IDEMPOTENT : AppendResult.CONFLICT;
        if (snapshot.events().size() >= MAX_EVENTS) return AppendResult.DEGRADED;
        try {
            Files.createDirectories(path.getParent());
            // Encoding the event JSON as Base64 keeps arbitrary detail text inside one envelope
            // field, and the hash is taken over this encoded form.
            String payload = Base64.getEncoder().encodeToString(gson.toJson(event).getBytes(StandardCharsets.UTF_8));
            // Sequence numbers are 1-based. The next one is the last line's plus one, matching the
            // counter used by load().
            long sequence = lastSequence + 1L;
            // For a new store the chain head is "", matching the "" that load() expects as the
            // first line's previousHash.
            String previous = snapshot.health().chainHead();
            String hash = recordHash(sequence, previous, payload);
            // Snapshot and lastSequence change only after the line is written. A thrown failure
            // returns DEGRADED but leaves health READY, so a later append can retry with the same
            // sequence.
            AdaptiveSegmentedJsonlStore.appendLine(path, gson.toJson(new Envelope(1, sequence, previous, payload, hash)));
            snapshot = appendSnapshot(snapshot, event, hash);
            lastSequence = sequence;
            return AppendResult.APPENDED;
        } catch (IOException | RuntimeException failure) {
            return AppendResult.DEGRADED;
        }
    }

    /**
     * Incremental form of snapshot(): it moves one count from the revision's previous stage to its
     * new stage instead of replaying the whole journal.
     */
    private static Snapshot appendSnapshot(Snapshot base, Event event, String chainHead) {
        TreeMap<String, Event> events = new TreeMap<>(base.events());
        events.put(event.eventIdentity(), event);
        TreeMap<String, SurfaceState> current = new TreeMap<>(base.currentByRevision());
        TreeMap<String, SurfaceState> latestBySemantic = new TreeMap<>(base.latestBySemanticKey());
        TreeMap<Stage, Integer> counts = new TreeMap<>(base.stageCounts());
        String key = revisionKey(event.surface().semanticKey(), event.surface().packExactId());
        SurfaceState previous = current.get(key);
        // For example, a revision moving from OBSERVED to EXPERIMENTED turns counts OBSERVED 3,
        // EXPERIMENTED 1 into 2 and 2. Math.max keeps a count from going below zero.
        if (previous != null) counts.put(previous.stage(), Math.max(0, counts.getOrDefault(previous.stage(), 0) - 1));
        SurfaceState updated = new SurfaceState(event.surface().semanticKey(), event.surface().packExactId(),
                event.surface().surfaceIdentity(), event.stage(), event.eventIdentity(),
                event.sessionIdentity(), event.reloadEpoch(), event.observedAtEpochMs(), event.detail());
        current.put(key, updated);
        // The semantic-key view keeps whichever pack revision of that key was appended last.
        latestBySemantic.put(event.surface().semanticKey(), updated);
        counts.put(event.stage(), counts.getOrDefault(event.stage(), 0) + 1);
        // Keeps every stage present as a key even if the base snapshot lacked one.
        for (Stage stage : Stage.values()) counts.putIfAbsent(stage, 0);
        return new Snapshot(events, current, latestBySemantic, counts,
                new Health(Status.READY, events.size(), current.size(), chainHead, "validated+appended"));
    }

    private Snapshot load() {
        TreeMap<String, Event> events = new TreeMap<>();
        ArrayList<Event> ordered = new ArrayList<>();
        if (!AdaptiveSegmentedJsonlStore.exists(path)) return snapshot(events, ordered, Status.ABSENT, "", "store absent");
        long expected = 1L;
        String previous = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                AdaptiveSegmentedJsonlStore.openInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line, or more lines than MAX_EVENTS, rejects the whole journal.
                if (line.isBlank() || ordered.size() >= MAX_EVENTS) throw new IllegalArgumentException("invalid coverage journal bound");
                Envelope envelope = gson.fromJson(line, Envelope.class);
                if (envelope == null || envelope.schemaVersion() != STORE_SCHEMA_VERSION
                        || envelope.sequence() != expected || !Objects.equals(previous, envelope.previousHash())
                        || !recordHash(envelope.sequence(), envelope.previousHash(), envelope.payloadBase64()).equals(envelope.recordHash()))
                    throw new IllegalArgumentException("invalid coverage hash chain");
                Event parsed = gson.fromJson(new String(Base64.getDecoder().decode(envelope.payloadBase64()), StandardCharsets.UTF_8), Event.class);
                Event event = new Event(parsed.schemaVersion(), parsed.eventIdentity(), parsed.stage(),
                        parsed.surface(), parsed.environmentIdentity(), parsed.sessionIdentity(),
                        parsed.reloadEpoch(), parsed.contextIdentity(), parsed.evidenceIdentities(),
                        parsed.observedAtEpochMs(), parsed.detail());
                // An identical repeated event is tolerated, keeping the first copy in the map. It
                // is still added to ordered, so replay applies it again in file order with the
                // same resulting state.
                Event collision = events.putIfAbsent(event.eventIdentity(), event);
                if (collision != null && !collision.equals(event)) throw new IllegalArgumentException("coverage event collision");
                ordered.add(event);
                previous = envelope.recordHash();
                expected++;
            }
            // After a clean read, expected is one past the last sequence, so this equals the
            // number of lines.
            lastSequence = expected - 1L;
            return snapshot(events, ordered, Status.READY, previous, "validated");
        } catch (Exception invalid) {
            return snapshot(new TreeMap<>(), new ArrayList<>(), Status.DEGRADED, "", invalid.getMessage());
        }
    }

    /**
     * Replays events in file order so later events override earlier ones for the same revision.
     * Stage counts are then taken from the final current states, counting each revision once.
     */
    private Snapshot snapshot(TreeMap<String, Event> events, List<Event> ordered,
            Status status, String head, String detail) {
        TreeMap<String, SurfaceState> current = new TreeMap<>();
        TreeMap<String, SurfaceState> latestBySemantic = new TreeMap<>();
        for (Event event : ordered) {
            SurfaceState state = new SurfaceState(event.surface().semanticKey(), event.surface().packExactId(),
                    event.surface().surfaceIdentity(), event.stage(), event.eventIdentity(),
                    event.sessionIdentity(), event.reloadEpoch(), event.observedAtEpochMs(), event.detail());
            current.put(revisionKey(event.surface().semanticKey(), event.surface().packExactId()), state);
            latestBySemantic.put(event.surface().semanticKey(), state);
        }
        TreeMap<Stage, Integer> counts = new TreeMap<>();
        for (Stage stage : Stage.values()) counts.put(stage, 0);
        for (SurfaceState state : current.values()) counts.put(state.stage(), counts.get(state.stage()) + 1);
        return new Snapshot(events, current, latestBySemantic, counts,
                new Health(status, events.size(), current.size(), head, detail == null ? "" : detail));
    }

    /**
     * Produces "semanticKey|packExactId". Blank parts throw rather than producing a partial key.
     */
    public static String revisionKey(String semanticKey, String packExactId) {
        return ContractValues.requireText(semanticKey, "semanticKey") + "|"
                + ContractValues.requireText(packExactId, "packExactId");
    }
    private static SortedSet<String> immutable(Collection<String> values) {
        TreeSet<String> out = new TreeSet<>();
        if (values != null) for (String value : values) out.add(ContractValues.requireText(value, "evidenceIdentity"));
        return Collections.unmodifiableSortedSet(out);
    }

    /**
     * Chains each line to its predecessor by hashing the store schema, sequence, previous hash
     * (null treated as "") and Base64 payload.
     */
    private static String recordHash(long sequence, String previous, String payload) {
        StringBuilder out = new StringBuilder();
        ContractValues.appendCanonical(out, "schema", Integer.toString(STORE_SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "sequence", Long.toString(sequence));
        ContractValues.appendCanonical(out, "previous", previous == null ? "" : previous);
        ContractValues.appendCanonical(out, "payload", payload);
        return "sha256:" + ContractValues.sha256(out.toString());
    }
}
