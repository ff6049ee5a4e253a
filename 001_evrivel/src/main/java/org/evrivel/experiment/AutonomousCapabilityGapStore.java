/*
 * Keeps an append-only, hash-chained JSON-lines log of capability gap events, along with an
 * in-memory snapshot built from it. The constructor replays the file once through load. Load
 * checks each envelope's sequence number, previous hash and record hash, then rebuilds every event
 * so the event constructor re-derives and checks its identity. Any failure during load yields an
 * empty DEGRADED snapshot, and a DEGRADED store refuses all appends. append writes one envelope
 * chained to the current head and only then swaps in a new snapshot, so snapshot and lastSequence
 * change together under the object's lock.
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
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public final class AutonomousCapabilityGapStore {
    public static final String FILE_NAME = "autonomous-capability-gaps.jsonl";
    public static final int STORE_SCHEMA_VERSION = 1;
    /**
     * Caps the number of distinct events: load rejects the whole file once this many are held and
     * another line follows, and append returns DEGRADED at this size.
     */
    public static final int MAX_EVENTS = 65_536;

    public enum Status { READY, ABSENT, DEGRADED }
    public enum State { EXECUTABLE_READY, DESCRIBED_NEEDS_MODERN_EXECUTOR, CAPABILITY_UNDISCOVERED }
    public enum AppendResult { APPENDED, IDEMPOTENT, CONFLICT, DEGRADED }

    public record Event(
            int schemaVersion,
            String eventIdentity,
            String semanticSurfaceKey,
            String packExactId,
            ProactiveEcosystemSurface.Domain domain,
            State state,
            SortedSet<String> describedCapabilities,
            SortedSet<String> executableCapabilities,
            String coverageIdentity,
            String playerIntentPolicyVersion,
            long observedAtEpochMs,
            String detail) {
        public static final int SCHEMA_VERSION = 1;
        /**
         * Capability sets become sorted, unmodifiable copies with every entry required as text,
         * and a null detail becomes empty. The identity is then recomputed from the content, so
         * events sharing an identity can differ only in observedAtEpochMs and detail.
         */
        public Event {
            if (schemaVersion != SCHEMA_VERSION) throw new IllegalArgumentException("unsupported capability gap schema");
            semanticSurfaceKey = ContractValues.requireText(semanticSurfaceKey, "semanticSurfaceKey");
            packExactId = ContractValues.requireText(packExactId, "packExactId");
            Objects.requireNonNull(domain, "domain"); Objects.requireNonNull(state, "state");
            describedCapabilities = immutable(describedCapabilities); executableCapabilities = immutable(executableCapabilities);
            coverageIdentity = ContractValues.requireText(coverageIdentity, "coverageIdentity");
            playerIntentPolicyVersion = ContractValues.requireText(playerIntentPolicyVersion, "playerIntentPolicyVersion");
            if (observedAtEpochMs < 0L) throw new IllegalArgumentException("negative observedAtEpochMs");
            detail = detail == null ? "" : detail;
            // The identity must be derivable from the event's own content.
            String expected = identity(semanticSurfaceKey, packExactId, domain, state, describedCapabilities, executableCapabilities, coverageIdentity, playerIntentPolicyVersion);
            if (!expected.equals(eventIdentity)) throw new IllegalArgumentException("capability gap identity mismatch");
        }
        /**
         * Maps the coverage kind one-to-one onto a State and a fixed detail text. The same policy
         * string goes into both the identity and the event, so the constructor's identity check
         * passes.
         */
        public static Event create(ProactiveMiniOptimizerSeed seed, GeneratedCapabilityKernel.CoverageAssessment coverage, long nowMs) {
            State state = switch (coverage.coverage()) {
                case EXECUTABLE -> State.EXECUTABLE_READY;
                case DESCRIBED_ONLY -> State.DESCRIBED_NEEDS_MODERN_EXECUTOR;
                case UNDISCOVERED -> State.CAPABILITY_UNDISCOVERED;
            };
            String detail = switch (state) {
                case EXECUTABLE_READY -> "safe modern executable capability exists; ordinary governance still required";
                case DESCRIBED_NEEDS_MODERN_EXECUTOR -> "optimization mechanism known but modern binder/readback/semantic executor not closed";
                case CAPABILITY_UNDISCOVERED -> "ecosystem surface discovered before a safe executable capability exists";
            };
            String id = identity(seed.semanticSurfaceKey(), seed.packExactId(), seed.domain(), state, coverage.templateIdentities(), coverage.executableTemplateIdentities(), coverage.identity(), "ao-player-intent-v2");
            return new Event(SCHEMA_VERSION, id, seed.semanticSurfaceKey(), seed.packExactId(), seed.domain(), state, coverage.templateIdentities(), coverage.executableTemplateIdentities(), coverage.identity(), "ao-player-intent-v2", nowMs, detail);
        }
    }

    /**
     * chainHead is the recordHash of the last valid record, or empty when the store is absent or
     * degraded.
     */
    public record Health(Status status, int eventCount, int surfaceCount, String chainHead, String detail) {}
    public record Snapshot(SortedMap<String, Event> events, SortedMap<String, Event> latestBySurfaceRevision, Health health) {
        /**
         * Both maps are copied into new TreeMaps before wrapping, so later changes to the caller's
         * maps do not show through the snapshot.
         */
        public Snapshot {
            events = Collections.unmodifiableSortedMap(new TreeMap<>(events));
            latestBySurfaceRevision = Collections.unmodifiableSortedMap(new TreeMap<>(latestBySurfaceRevision));
            Objects.requireNonNull(health, "health");
        }
    }

    /**
     * One line on disk: the payload is the Base64 of the event's JSON, and recordHash covers the
     * schema, sequence, previous hash and payload.
     */
    private record Envelope(int schemaVersion, long sequence, String previousHash, String payloadBase64, String recordHash) {}
    private final Path path;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * snapshot and lastSequence are read and replaced only inside synchronized methods or the
     * constructor.
     */
    private Snapshot snapshot;
    private long lastSequence;

    public AutonomousCapabilityGapStore(Path path) {
        // getFileName is null for a root path, which is rejected here along with null.
        if (path == null || path.getFileName() == null) throw new IllegalArgumentException("capability gap file required");
        this.path = path.toAbsolutePath().normalize();
        this.snapshot = load();
    }

    public synchronized Snapshot snapshot() { return snapshot; }
    public synchronized AppendResult append(Event event) {
        if (event == null || snapshot.health().status() == Status.DEGRADED) return AppendResult.DEGRADED;
        Event prior = snapshot.events().get(event.eventIdentity());
        // Same identity and equal content gives IDEMPOTENT and writes nothing. Same identity but a
        // different timestamp or detail gives CONFLICT, because record equality compares every
        // component.
        if (prior != null) return prior.equals(event) ? AppendResult.IDEMPOTENT : AppendResult.CONFLICT;
        if (snapshot.events().size() >= MAX_EVENTS) return AppendResult.DEGRADED;
        try {
            Files.createDirectories(path.getParent());
            String payload = Base64.getEncoder().encodeToString(gson.toJson(event).getBytes(StandardCharsets.UTF_8));
            // An ABSENT store has an empty chainHead and lastSequence 0, so the first record gets
            // sequence 1 and previous "", exactly what load expects.
            long seq = lastSequence + 1L; String previous = snapshot.health().chainHead();
            String hash = recordHash(seq, previous, payload);
            // The line is written before the snapshot changes. If writing throws, snapshot and
            // lastSequence stay as they were and DEGRADED is returned without marking the store
            // degraded.
            AdaptiveSegmentedJsonlStore.appendLine(path, gson.toJson(new Envelope(STORE_SCHEMA_VERSION, seq, previous, payload, hash)));
            TreeMap<String, Event> events = new TreeMap<>(snapshot.events()); events.put(event.eventIdentity(), event);
            // Keyed by surface and pack, so a newer event for the same pair replaces the older one
            // regardless of state.
            TreeMap<String, Event> latest = new TreeMap<>(snapshot.latestBySurfaceRevision()); latest.put(revision(event.semanticSurfaceKey(), event.packExactId()), event);
            snapshot = new Snapshot(events, latest, new Health(Status.READY, events.size(), latest.size(), hash, "validated+appended"));
            lastSequence = seq;
            return AppendResult.APPENDED;
        } catch (RuntimeException | IOException failure) { return AppendResult.DEGRADED; }
    }

    /**
     * Any exception, including a failed check, bad JSON or bad Base64, discards everything read so
     * far rather than keeping a partial prefix.
     */
    private Snapshot load() {
        TreeMap<String, Event> events = new TreeMap<>(); TreeMap<String, Event> latest = new TreeMap<>();
        if (!AdaptiveSegmentedJsonlStore.exists(path))
            return new Snapshot(events, latest, new Health(Status.ABSENT, 0, 0, "", "store absent"));
        long seq = 1L; String previous = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(AdaptiveSegmentedJsonlStore.openInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line anywhere, or a further line once MAX_EVENTS events are held,
                // invalidates the entire file.
                if (line.isBlank() || events.size() >= MAX_EVENTS) throw new IllegalArgumentException("invalid capability gap bound");
                Envelope envelope = gson.fromJson(line, Envelope.class);
                // Each record must continue the sequence and hash chain of the one before it.
                if (envelope == null || envelope.schemaVersion() != STORE_SCHEMA_VERSION || envelope.sequence() != seq || !Objects.equals(previous, envelope.previousHash()) || !recordHash(envelope.sequence(), envelope.previousHash(), envelope.payloadBase64()).equals(envelope.recordHash()))
                    throw new IllegalArgumentException("invalid capability gap hash chain");
                // The decoded fields are passed through the canonical constructor, which
                // re-applies every check, including the identity derivation.
                Event raw = gson.fromJson(new String(Base64.getDecoder().decode(envelope.payloadBase64()), StandardCharsets.UTF_8), Event.class);
                Event event = new Event(raw.schemaVersion(), raw.eventIdentity(), raw.semanticSurfaceKey(), raw.packExactId(), raw.domain(), raw.state(), raw.describedCapabilities(), raw.executableCapabilities(), raw.coverageIdentity(), raw.playerIntentPolicyVersion(), raw.observedAtEpochMs(), raw.detail());
                // A repeated identical event is tolerated and the first copy is kept; the same
                // identity with different content fails the load.
                Event collision = events.putIfAbsent(event.eventIdentity(), event);
                if (collision != null && !collision.equals(event)) throw new IllegalArgumentException("capability gap collision");
                // In file order, so the last record for a surface and pack pair wins, matching
                // append.
                latest.put(revision(event.semanticSurfaceKey(), event.packExactId()), event);
                previous = envelope.recordHash(); seq++;
            }
            // seq ends one past the last record read; three valid lines leave seq at 4 and
            // lastSequence at 3.
            lastSequence = seq - 1L;
            return new Snapshot(events, latest, new Health(Status.READY, events.size(), latest.size(), previous, "validated"));
        } catch (Exception invalid) { return new Snapshot(new TreeMap<>(), new TreeMap<>(), new Health(Status.DEGRADED, 0, 0, "", invalid.getMessage())); }
    }

    private static String revision(String surface, String exact) { return surface + "|" + exact; }
    /**
     * Fields are appended in a fixed order with both capability sets sorted, so input order does
     * not change the hash. observedAtEpochMs and detail are left out.
     */
    private static String identity(String surface, String exact, ProactiveEcosystemSurface.Domain domain, State state, Collection<String> described, Collection<String> executable, String coverage, String policy) {
        StringBuilder out = new StringBuilder(); ContractValues.appendCanonical(out, "schema", Integer.toString(STORE_SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "surface", surface); ContractValues.appendCanonical(out, "packExact", exact); ContractValues.appendCanonical(out, "domain", domain.name()); ContractValues.appendCanonical(out, "state", state.name());
        new TreeSet<>(described).forEach(v -> ContractValues.appendCanonical(out, "described", v));
        new TreeSet<>(executable).forEach(v -> ContractValues.appendCanonical(out, "executable", v));
        ContractValues.appendCanonical(out, "coverage", coverage); ContractValues.appendCanonical(out, "policy", policy);
        return "capability-gap-event:sha256:" + ContractValues.sha256(out.toString());
    }
    private static String recordHash(long sequence, String previous, String payload) {
        StringBuilder out = new StringBuilder(); ContractValues.appendCanonical(out, "schema", Integer.toString(STORE_SCHEMA_VERSION)); ContractValues.appendCanonical(out, "sequence", Long.toString(sequence));
        // A null previous hashes the same as an empty one.
        ContractValues.appendCanonical(out, "previous", previous == null ? "" : previous); ContractValues.appendCanonical(out, "payload", payload); return "sha256:" + ContractValues.sha256(out.toString());
    }
    /**
     * A null source gives an empty set, duplicates collapse, and each entry must pass requireText.
     */
    private static SortedSet<String> immutable(Collection<String> source) { TreeSet<String> out = new TreeSet<>(); if (source != null) for (String v : source) out.add(ContractValues.requireText(v, "capability")); return Collections.unmodifiableSortedSet(out); }
}
