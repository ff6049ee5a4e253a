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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/** Hash-chained, schema-versioned store of validated executable Mini-O artifacts. */
public final class GeneratedMiniOptimizerStore {
    public static final String FILE_NAME = "generated-mini-optimizers.jsonl";
    public static final int STORE_SCHEMA_VERSION = 1;
    /** Default active working-set budget; a store that already holds more active programs starts with that count. */
    public static final int MAX_PROGRAMS = 1024;
    public static final int EMERGENCY_MAX_PROGRAMS = 32768;

    public enum Status { READY, ABSENT, DEGRADED }
    public enum AppendResult { APPENDED, IDEMPOTENT, CONFLICT, DEGRADED }
    public record Health(Status status, int programCount, String chainHead, String detail) {}
    public record Snapshot(SortedMap<String, GeneratedMiniOptimizerProgram> programs, Health health) {
        public List<GeneratedMiniOptimizerProgram> programsFor(String target, String group) {
            if (target == null || group == null)
                return List.of();
            return scopedPrograms(this).getOrDefault(scopeKey(target, group), List.of());
        }

        /** Executable working set after exact semantic deduplication. */
        public List<GeneratedMiniOptimizerProgram> activePrograms() {
            final ArrayList<GeneratedMiniOptimizerProgram> out = new ArrayList<>();
            scopedPrograms(this).values().forEach(out::addAll);
            out.sort(Comparator.comparing(GeneratedMiniOptimizerProgram::programIdentity));
            return List.copyOf(out);
        }

        public int activeProgramCount() {
            int count = 0;
            for (List<GeneratedMiniOptimizerProgram> programs : scopedPrograms(this).values())
                count += programs.size();
            return count;
        }

        public int retiredProgramCount() {
            return Math.max(0, health.programCount() - activeProgramCount());
        }
    }

    private record Envelope(int schemaVersion, long sequence, String previousHash, String payloadBase64,
                            String recordHash) {}

    private final Path path;
    private final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
    private Snapshot snapshot;
    private long lastSequence;
    private volatile int activeBudget = MAX_PROGRAMS;

    public GeneratedMiniOptimizerStore(Path path) {
        if (path == null || path.getFileName() == null) throw new IllegalArgumentException("mini optimizer store file required");
        this.path = path.toAbsolutePath().normalize();
        this.snapshot = load();
        this.activeBudget = Math.min(EMERGENCY_MAX_PROGRAMS, Math.max(MAX_PROGRAMS, snapshot.activeProgramCount()));
    }

    public synchronized Snapshot snapshot() { return snapshot; }
    public int activeBudget() { return activeBudget; }

    /** Set the active working-set budget, clamped to between 1 and the emergency maximum. */
    public void configureActiveBudget(int budget) {
        activeBudget = Math.max(1, Math.min(EMERGENCY_MAX_PROGRAMS, budget));
    }

    public synchronized AppendResult append(GeneratedMiniOptimizerProgram program) {
        if (program == null || snapshot.health().status() == Status.DEGRADED) return AppendResult.DEGRADED;
        final GeneratedMiniOptimizerProgram current = snapshot.programs().get(program.programIdentity());
        if (current != null)
            return sameExecutableProgram(current, program)
                    ? AppendResult.IDEMPOTENT : AppendResult.CONFLICT;
        final boolean alreadyRepresented = snapshot.programsFor(program.target(), program.group()).stream()
                .anyMatch(active -> executableKey(active).equals(executableKey(program)));
        if (!alreadyRepresented && snapshot.activeProgramCount() >= activeBudget)
            return AppendResult.DEGRADED;
        try {
            Files.createDirectories(path.getParent());
            final String payload = Base64.getEncoder().encodeToString(gson.toJson(program).getBytes(StandardCharsets.UTF_8));
            final long sequence = lastSequence + 1L;
            final String previous = snapshot.health().chainHead();
            final String hash = recordHash(sequence, previous, payload);
            AdaptiveSegmentedJsonlStore.appendLine(path, gson.toJson(new Envelope(STORE_SCHEMA_VERSION, sequence, previous, payload, hash)));
            final TreeMap<String, GeneratedMiniOptimizerProgram> next = new TreeMap<>(snapshot.programs());
            next.put(program.programIdentity(), program);
            snapshot = snap(next, Status.READY, hash, "validated+appended");
            lastSequence = sequence;
            return AppendResult.APPENDED;
        } catch (IOException | RuntimeException failure) {
            return AppendResult.DEGRADED;
        }
    }

    private Snapshot load() {
        final TreeMap<String, GeneratedMiniOptimizerProgram> programs = new TreeMap<>();
        if (!AdaptiveSegmentedJsonlStore.exists(path)) return snap(programs, Status.ABSENT, "", "store absent");
        String previous = "";
        long expected = 1L;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                AdaptiveSegmentedJsonlStore.openInputStream(path), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank()) throw new IllegalArgumentException("invalid mini optimizer store record");
                final Envelope envelope = gson.fromJson(line, Envelope.class);
                if (envelope == null || envelope.schemaVersion() != STORE_SCHEMA_VERSION
                        || envelope.sequence() != expected || !Objects.equals(previous, envelope.previousHash())
                        || !recordHash(envelope.sequence(), envelope.previousHash(), envelope.payloadBase64())
                        .equals(envelope.recordHash())) {
                    throw new IllegalArgumentException("invalid mini optimizer hash chain");
                }
                final GeneratedMiniOptimizerProgram raw = gson.fromJson(new String(
                        Base64.getDecoder().decode(envelope.payloadBase64()), StandardCharsets.UTF_8),
                        GeneratedMiniOptimizerProgram.class);
                final GeneratedMiniOptimizerProgram program = new GeneratedMiniOptimizerProgram(
                        raw.schemaVersion(), raw.programIdentity(), raw.target(), raw.group(),
                        raw.sourceToolIdentity(), raw.sourceSupportIdentity(), raw.requiredCapabilityIdentities(),
                        raw.requiredSafetyInvariants(), raw.runtimeCapability(), raw.rollbackLevel(),
                        raw.triggerFacts(), raw.effectScopes(), raw.componentProgramIdentities(),
                        raw.coherentGeneration(), raw.provenanceIdentity());
                final GeneratedMiniOptimizerProgram collision = programs.putIfAbsent(program.programIdentity(), program);
                if (collision != null && !collision.equals(program))
                    throw new IllegalArgumentException("mini optimizer identity collision");
                previous = envelope.recordHash();
                expected += 1L;
            }
            final Snapshot loaded = snap(programs, Status.READY, previous, "validated");
            if (loaded.activeProgramCount() > EMERGENCY_MAX_PROGRAMS)
                throw new IllegalArgumentException("active mini optimizer emergency working-set bound exceeded");
            lastSequence = expected - 1L;
            return loaded;
        } catch (Exception invalid) {
            return snap(new TreeMap<>(), Status.DEGRADED, "", invalid.getMessage());
        }
    }

    private Snapshot snap(TreeMap<String, GeneratedMiniOptimizerProgram> programs, Status status,
                          String head, String detail) {
        return new Snapshot(Collections.unmodifiableSortedMap(new TreeMap<>(programs)),
                new Health(status, programs.size(), head, detail == null ? "" : detail));
    }

    private static final Map<String, SortedMap<String, List<GeneratedMiniOptimizerProgram>>> SCOPE_INDEX_CACHE =
            Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<String, SortedMap<String, List<GeneratedMiniOptimizerProgram>>> eldest) {
                    return size() > 32;
                }
            });

    private static SortedMap<String, List<GeneratedMiniOptimizerProgram>> scopedPrograms(Snapshot snapshot) {
        final String key = snapshot.health().chainHead() + "|" + snapshot.health().programCount();
        synchronized (SCOPE_INDEX_CACHE) {
            final SortedMap<String, List<GeneratedMiniOptimizerProgram>> cached = SCOPE_INDEX_CACHE.get(key);
            if (cached != null)
                return cached;
            final TreeMap<String, TreeMap<String, GeneratedMiniOptimizerProgram>> canonical = new TreeMap<>();
            snapshot.programs().values().forEach(program -> {
        final String scope = scopeKey(program.target(), program.group());
        final String semantic = executableKey(program);
        final GeneratedMiniOptimizerProgram prior = canonical.computeIfAbsent(scope, ignored -> new TreeMap<>())
                .get(semantic);
        if (prior == null || prefer(program, prior))
            canonical.get(scope).put(semantic, program);
            });
            final TreeMap<String, List<GeneratedMiniOptimizerProgram>> immutable = new TreeMap<>();
            canonical.forEach((scope, values) -> immutable.put(scope, values.values().stream()
                    .sorted(Comparator.comparing(GeneratedMiniOptimizerProgram::programIdentity)).toList()));
            final SortedMap<String, List<GeneratedMiniOptimizerProgram>> result =
                    Collections.unmodifiableSortedMap(immutable);
            SCOPE_INDEX_CACHE.put(key, result);
            return result;
        }
    }

    private static boolean sameExecutableProgram(GeneratedMiniOptimizerProgram a,
                                                 GeneratedMiniOptimizerProgram b) {
        return a.programIdentity().equals(b.programIdentity())
                && a.target().equals(b.target())
                && a.group().equals(b.group())
                && a.sourceToolIdentity().equals(b.sourceToolIdentity())
                && a.requiredCapabilityIdentities().equals(b.requiredCapabilityIdentities())
                && a.requiredSafetyInvariants().equals(b.requiredSafetyInvariants())
                && a.runtimeCapability() == b.runtimeCapability()
                && a.rollbackLevel() == b.rollbackLevel()
                && a.triggerFacts().equals(b.triggerFacts())
                && a.effectScopes().equals(b.effectScopes())
                && a.componentProgramIdentities().equals(b.componentProgramIdentities());
    }

    /** Newest coherent generation wins; identity breaks exact ties deterministically. */
    private static boolean prefer(GeneratedMiniOptimizerProgram candidate,
                                  GeneratedMiniOptimizerProgram prior) {
        final int generation = Long.compare(candidate.coherentGeneration(), prior.coherentGeneration());
        return generation > 0 || generation == 0
                && candidate.programIdentity().compareTo(prior.programIdentity()) < 0;
    }

    private static String executableKey(GeneratedMiniOptimizerProgram program) {
        final StringBuilder out = new StringBuilder(768);
        ContractValues.appendCanonical(out, "target", program.target());
        ContractValues.appendCanonical(out, "group", program.group());
        ContractValues.appendCanonical(out, "tool", program.sourceToolIdentity());
        ContractValues.appendCanonical(out, "runtime", program.runtimeCapability().name());
        ContractValues.appendCanonical(out, "rollback", program.rollbackLevel().name());
        program.requiredCapabilityIdentities().forEach(v -> ContractValues.appendCanonical(out, "capability", v));
        program.requiredSafetyInvariants().forEach(v -> ContractValues.appendCanonical(out, "invariant", v));
        program.effectScopes().forEach(v -> ContractValues.appendCanonical(out, "scope", v));
        program.componentProgramIdentities().forEach(v -> ContractValues.appendCanonical(out, "component", v));
        return "mini-active:sha256:" + ContractValues.sha256(out.toString());
    }

    private static String scopeKey(String target, String group) {
        return target + "\u0000" + group;
    }

    private static String recordHash(long sequence, String previous, String payload) {
        final StringBuilder out = new StringBuilder();
        ContractValues.appendCanonical(out, "schema", Integer.toString(STORE_SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "sequence", Long.toString(sequence));
        ContractValues.appendCanonical(out, "previous", previous == null ? "" : previous);
        ContractValues.appendCanonical(out, "payload", payload);
        return "sha256:" + ContractValues.sha256(out.toString());
    }
}
