/*
 * Exchanges reusable knowledge between installations through a directory pool under the user home,
 * where each installation writes under its own subdirectory and reads from the others. An exchange
 * pass exports a bounded, cursor-rotated slice of four local snapshots as records, writes each
 * record once per identity, and may also publish a budget transfer file. It then reads a bounded
 * rotating slice of other installations' JSON files, rebuilds and filters them, appends them to a
 * local accepted store, and derives exploration hints from that store. budgetHint separately scans
 * other installations' budget files and returns medians of the best-priority matching transfers.
 * The export, source and per-file cursors are instance state kept between calls, and the public
 * methods are synchronized so those cursors advance consistently.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

/** Bounded, authority-free knowledge exchange between Minecraft environments sharing a pool under the user home. */
public final class CrossEnvironmentReusableKnowledgeExchangeBridge {
    /**
     * First canonical entry in the exploration hint identity built by deriveHints, so changing
     * this text changes every derived hint identity.
     */
    public static final String POLICY_VERSION = "cross-environment-reusable-knowledge-v1";
    /**
     * Per-pass caps: up to 16 records exported per kind, 8 installation directories visited (for
     * both import and budgetHint), 48 files read per visited directory, and 256 store records
     * considered when deriving hints.
     */
    private static final int MAX_EXPORT_PER_KIND = 16;
    private static final int MAX_SOURCE_PACKS_PER_PASS = 8;
    private static final int MAX_IMPORT_FILES_PER_PACK = 48;
    private static final int MAX_HINT_RECORDS = 256;

    /**
     * exchange picks EXCHANGED when something was both published and imported, PUBLISHED_ONLY or
     * IMPORTED_ONLY when only one happened, NO_CHANGE when neither did, and BLOCKED on incomplete
     * input or any exception.
     */
    public enum Status { EXCHANGED, PUBLISHED_ONLY, IMPORTED_ONLY, NO_CHANGE, BLOCKED }

    /**
     * Priority follows deriveHints: 5 when a record came from the same exact pack, 4 from the same
     * pack family, 2 otherwise.
     */
    public record Hint(int priority, SortedSet<String> sourcePackExactIds,
                       SortedSet<String> knowledgeIdentities, SortedSet<String> signals) {
        public Hint {
            // Priority 0 is not a valid Hint, so a missing hint is represented by null, which
            // callers turn into priority 0.
            if (priority < 1 || priority > 5) throw new IllegalArgumentException("hint priority out of range");
            // boundedImmutable keeps the sorted set and drops its largest entries, so only the 32
            // smallest pack ids and 64 smallest identities survive; signals have no bound.
            sourcePackExactIds = boundedImmutable(sourcePackExactIds, 32);
            knowledgeIdentities = boundedImmutable(knowledgeIdentities, 64);
            signals = immutable(signals);
            // The check runs after the copies, so a null set counts as empty and makes
            // construction fail.
            if (sourcePackExactIds.isEmpty() || knowledgeIdentities.isEmpty() || signals.isEmpty()) {
                throw new IllegalArgumentException("complete exploration hint required");
            }
        }
    }

    public record BudgetHint(int priority, int toolBudget, int miniOptimizerBudget,
                             int physicalCapabilityBudget, SortedSet<String> sourcePackExactIds,
                             SortedSet<String> knowledgeIdentities, String identity) {
        public BudgetHint {
            // Priority 0 is the neutral state: it forces all three budgets to zero whatever was
            // passed. Priorities 1 to 5 require every budget to be positive.
            if (priority < 0 || priority > 5) throw new IllegalArgumentException("budget hint priority out of range");
            if (priority == 0) {
                toolBudget = miniOptimizerBudget = physicalCapabilityBudget = 0;
            } else if (toolBudget <= 0 || miniOptimizerBudget <= 0 || physicalCapabilityBudget <= 0) {
                throw new IllegalArgumentException("positive imported budget hint required");
            }
            sourcePackExactIds = immutable(sourcePackExactIds);
            knowledgeIdentities = immutable(knowledgeIdentities);
            identity = ContractValues.requireText(identity, "budget hint identity");
        }
        public boolean available() { return priority > 0; }
        /**
         * The identity hashes a fixed text, so every empty budget hint carries the same identity.
         */
        public static BudgetHint empty() { return new BudgetHint(0, 0, 0, 0, new TreeSet<>(), new TreeSet<>(), "adaptive-budget-hint:sha256:" + ContractValues.sha256("empty")); }
    }

    /**
     * Hints keyed two ways: by semantic surface key, and by the "target|group" string that
     * targetGroup builds from exact target and group keys.
     */
    public record ExplorationHints(SortedMap<String, Hint> bySemanticSurface,
                                   SortedMap<String, Hint> byExactTargetGroup,
                                   String identity) {
        public ExplorationHints {
            // Null maps become empty, and both are copied into sorted unmodifiable maps, so later
            // changes to the caller's maps do not reach this record.
            bySemanticSurface = Collections.unmodifiableSortedMap(new TreeMap<>(bySemanticSurface == null ? Map.of() : bySemanticSurface));
            byExactTargetGroup = Collections.unmodifiableSortedMap(new TreeMap<>(byExactTargetGroup == null ? Map.of() : byExactTargetGroup));
            identity = ContractValues.requireText(identity, "exploration hint identity");
        }
        public static ExplorationHints empty() {
            return new ExplorationHints(new TreeMap<>(), new TreeMap<>(),
                    "sha256:" + ContractValues.sha256("cross-environment-exploration-hints-v1|empty"));
        }
        /**
         * Looks up both maps and skips the exact lookup when either exact key is blank. When both
         * lookups hit, merge combines them. For example, a semantic hint with priority 2 and an
         * exact hint with priority 5 give priority 5 with the union of their sets, re-bounded by
         * the Hint constructor.
         */
        public Hint forSurface(ProactiveEcosystemSurface surface) {
            if (surface == null) return null;
            Hint semantic = bySemanticSurface.get(surface.semanticKey());
            Hint exact = surface.exactTargetKey().isBlank() || surface.exactGroupKey().isBlank()
                    ? null : byExactTargetGroup.get(targetGroup(surface.exactTargetKey(), surface.exactGroupKey()));
            if (semantic == null) return exact;
            if (exact == null) return semantic;
            return merge(semantic, exact);
        }
        /**
         * Returns 0 when neither map has a hint for the surface, or when the surface is null.
         */
        public int priority(ProactiveEcosystemSurface surface) {
            Hint hint = forSurface(surface);
            return hint == null ? 0 : hint.priority();
        }
        public SortedSet<String> evidenceIdentities(ProactiveEcosystemSurface surface) {
            Hint hint = forSurface(surface);
            // The empty fallback is unmodifiable, like the sets held inside a Hint.
            return hint == null ? Collections.unmodifiableSortedSet(new TreeSet<>()) : hint.knowledgeIdentities();
        }
    }

    public record Result(Status status, int published, int alreadyPublished, int imported,
                         int alreadyImported, int rejected, int scanned, ExplorationHints hints, String detail) {
        public Result {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(hints, "hints");
            detail = ContractValues.requireText(detail, "detail");
            // All six counters must be zero or more. blocked passes zeros, and exchange passes
            // Counts fields that only ever increase.
            if (published < 0 || alreadyPublished < 0 || imported < 0 || alreadyImported < 0 || rejected < 0 || scanned < 0) {
                throw new IllegalArgumentException("negative exchange counters");
            }
        }
        /**
         * Both flags are constants, so no exchange result, whatever its status, reports authority
         * or executable definitions.
         */
        public boolean grantsAuthority() { return false; }
        public boolean importsExecutableDefinitions() { return false; }
    }

    /**
     * HTML escaping is off, so characters such as '<', '>' and '=' are written literally into the
     * shared JSON and budget files.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Start offset into the sorted list of installation directories for the next import pass. It
     * is kept modulo the list size, so a shrinking pool still maps it to a valid start.
     */
    private int sourceCursor;
    /**
     * Same role as sourceCursor, but for the directory list that budgetHint scans.
     */
    private int budgetSourceCursor;
    /**
     * Each export method continues from its cursor, so repeated passes work through snapshots
     * larger than the 16-per-kind cap.
     */
    private int toolCursor, miniCursor, physicalCursor, coverageCursor;
    /**
     * Keyed by source directory name. It holds where the next pass starts in that source's sorted
     * list of JSON files.
     */
    private final Map<String, Integer> fileCursors = new TreeMap<>();

    public synchronized Result exchange(Path aoStateRoot, CurrentDecisionContext current,
                                        SynthesizedOptimizationToolStore.Snapshot tools,
                                        GeneratedMiniOptimizerStore.Snapshot miniOptimizers,
                                        SynthesizedPhysicalCapabilityStore.Snapshot physicalCapabilities,
                                        ProactiveEcosystemCoverageStore.Snapshot coverage,
                                        long nowMs) {
        // With a null budget profile, publishBudget returns at once and no budget file is written.
        return exchange(aoStateRoot, current, tools, miniOptimizers, physicalCapabilities, coverage, null, nowMs);
    }

    /** Also publishes the local working-set budget profile, when supplied and learned, as a hashed transfer record. */
    public synchronized Result exchange(Path aoStateRoot, CurrentDecisionContext current,
                                        SynthesizedOptimizationToolStore.Snapshot tools,
                                        GeneratedMiniOptimizerStore.Snapshot miniOptimizers,
                                        SynthesizedPhysicalCapabilityStore.Snapshot physicalCapabilities,
                                        ProactiveEcosystemCoverageStore.Snapshot coverage,
                                        AdaptiveWorkingSetBudgetProfile localBudget,
                                        long nowMs) {
        // Any missing snapshot, an unavailable context or a negative clock returns BLOCKED before
        // the file system is touched, so no cursor moves.
        if (aoStateRoot == null || current == null || current.environment() == null
                || current.availability() == CurrentDecisionContext.Availability.UNAVAILABLE
                || tools == null || miniOptimizers == null || physicalCapabilities == null || coverage == null || nowMs < 0L) {
            return blocked("complete current environment and reusable knowledge snapshots required");
        }
        try {
            // Throws when any of the three identity attributes is not a "sha256:" value with 64
            // hex digits. The catch below turns that into BLOCKED.
            SourceEnvironment local = SourceEnvironment.from(current);
            Path pool = sharedPoolRoot();
            Files.createDirectories(pool);
            Counts counts = new Counts();
            ArrayList<CrossEnvironmentReusableKnowledgeStore.Record> outgoing = new ArrayList<>();
            // Cursors advance here, before any file is written, so a pass that later fails still
            // moves the export window on.
            exportTools(outgoing, tools, local, nowMs);
            exportMiniOptimizers(outgoing, miniOptimizers, local, nowMs);
            exportPhysicalCapabilities(outgoing, physicalCapabilities, local, nowMs);
            exportCoverage(outgoing, coverage, local, nowMs);
            // Local records are written before other installations are read. Import skips this
            // installation's own directory in any case, so the order does not affect what is
            // imported.
            publish(pool, outgoing, counts);
            publishBudget(pool, localBudget, local, nowMs);
            // The accepted store lives under the caller's state root. The shared pool is only a
            // transport area.
            CrossEnvironmentReusableKnowledgeStore accepted = new CrossEnvironmentReusableKnowledgeStore(aoStateRoot);
            importFromOtherInstallations(pool, accepted, local, counts);
            // Hints come from the whole accepted snapshot, including records imported in earlier
            // passes, not just this pass's imports.
            ExplorationHints hints = deriveHints(accepted.snapshot(), local);
            // For example, published 3 and imported 0 gives PUBLISHED_ONLY. Already-published,
            // already-imported and rejected counts never affect the status.
            Status status = counts.published > 0 && counts.imported > 0 ? Status.EXCHANGED
                    : counts.published > 0 ? Status.PUBLISHED_ONLY
                    : counts.imported > 0 ? Status.IMPORTED_ONLY : Status.NO_CHANGE;
            return new Result(status, counts.published, counts.alreadyPublished, counts.imported,
                    counts.alreadyImported, counts.rejected, counts.scanned, hints,
                    "authority-free reusable knowledge exchange completed");
        } catch (Exception failure) {
            // Only the exception's simple class name enters the detail, and the cursors keep
            // whatever progress was made before the failure.
            return blocked("reusable knowledge exchange failed closed: " + failure.getClass().getSimpleName());
        }
    }

    private void exportTools(List<CrossEnvironmentReusableKnowledgeStore.Record> out,
                             SynthesizedOptimizationToolStore.Snapshot snapshot,
                             SourceEnvironment local, long now) {
        ArrayList<SynthesizedOptimizationTool> values = new ArrayList<>(snapshot.canonicalSupports());
        if (values.isEmpty()) return;
        // Rotating window. With 20 tools and a cursor of 10, indices 10 to 19 and then 0 to 5 are
        // exported, and the cursor becomes 26 % 20 = 6. floorMod keeps the start non-negative.
        int start = Math.floorMod(toolCursor, values.size());
        int count = Math.min(MAX_EXPORT_PER_KIND, values.size());
        for (int i = 0; i < count; i++) {
            SynthesizedOptimizationTool tool = values.get((start + i) % values.size());
            // A null entry is skipped but still uses one of the window's slots.
            if (tool == null) continue;
            // Prefixes keep signals from different sources apart in one sorted set, and they stay
            // apart when hints union signals across records.
            TreeSet<String> signals = new TreeSet<>();
            tool.primitiveKinds().forEach(value -> signals.add("primitive:" + value));
            tool.requiredSafetyInvariants().forEach(value -> signals.add("invariant:" + value));
            TreeMap<String, String> facts = new TreeMap<>();
            facts.put("runtimeCapability", tool.runtimeCapability().name());
            facts.put("rollbackLevel", tool.rollbackLevel().name());
            facts.put("origin", tool.origin().name());
            // The semantic surface key is empty, so tool records feed only the exact target/group
            // hint map in deriveHints.
            out.add(CrossEnvironmentReusableKnowledgeStore.Record.create(
                    CrossEnvironmentReusableKnowledgeStore.Kind.TOOL_PATTERN,
                    local.installationId, local.packFamilyId, local.packExactId, local.minecraftVersion,
                    local.runtimeSide, tool.supportIdentity(), "", tool.target(), tool.group(),
                    signals, facts, now));
        }
        toolCursor = (start + count) % values.size();
    }

    private void exportMiniOptimizers(List<CrossEnvironmentReusableKnowledgeStore.Record> out,
                                      GeneratedMiniOptimizerStore.Snapshot snapshot,
                                      SourceEnvironment local, long now) {
        ArrayList<GeneratedMiniOptimizerProgram> values = new ArrayList<>(snapshot.activePrograms());
        if (values.isEmpty()) return;
        int start = Math.floorMod(miniCursor, values.size());
        int count = Math.min(MAX_EXPORT_PER_KIND, values.size());
        for (int i = 0; i < count; i++) {
            GeneratedMiniOptimizerProgram program = values.get((start + i) % values.size());
            if (program == null) continue;
            TreeSet<String> signals = new TreeSet<>();
            program.requiredCapabilityIdentities().forEach(value -> signals.add("capability:" + value));
            program.triggerFacts().forEach(value -> signals.add("trigger:" + value));
            TreeMap<String, String> facts = new TreeMap<>();
            facts.put("runtimeCapability", program.runtimeCapability().name());
            facts.put("rollbackLevel", program.rollbackLevel().name());
            // The link back to the source tool travels only as a fact. It is not a signal, so it
            // never reaches the hint signals.
            facts.put("sourceToolIdentity", program.sourceToolIdentity());
            // Like tools, mini optimizer records carry no semantic surface key and can only
            // produce exact target/group hints.
            out.add(CrossEnvironmentReusableKnowledgeStore.Record.create(
                    CrossEnvironmentReusableKnowledgeStore.Kind.MINI_OPTIMIZER_PATTERN,
                    local.installationId, local.packFamilyId, local.packExactId, local.minecraftVersion,
                    local.runtimeSide, program.programIdentity(), "", program.target(), program.group(),
                    signals, facts, now));
        }
        miniCursor = (start + count) % values.size();
    }

    private void exportPhysicalCapabilities(List<CrossEnvironmentReusableKnowledgeStore.Record> out,
                                            SynthesizedPhysicalCapabilityStore.Snapshot snapshot,
                                            SourceEnvironment local, long now) {
        // Same rotation as exportTools, with its own cursor.
        ArrayList<SynthesizedPhysicalCapabilityDefinition> values = new ArrayList<>(snapshot.activeDefinitions());
        if (values.isEmpty()) return;
        int start = Math.floorMod(physicalCursor, values.size());
        int count = Math.min(MAX_EXPORT_PER_KIND, values.size());
        for (int i = 0; i < count; i++) {
            SynthesizedPhysicalCapabilityDefinition definition = values.get((start + i) % values.size());
            if (definition == null) continue;
            TreeSet<String> signals = new TreeSet<>();
            signals.add("mechanism:" + definition.mechanismIdentity());
            signals.add("primitive:" + definition.primitiveKind());
            definition.resources().forEach(value -> signals.add("resource:" + value));
            TreeMap<String, String> facts = new TreeMap<>();
            facts.put("domain", definition.domain().name());
            facts.put("runtimeCapability", definition.runtimeCapability().name());
            facts.put("rollbackLevel", definition.rollbackLevel().name());
            facts.put("playerIntentPolicyVersion", definition.playerIntentPolicyVersion());
            // Physical capability records carry both a semantic surface key and exact target/group
            // keys, so one record can feed both hint maps.
            out.add(CrossEnvironmentReusableKnowledgeStore.Record.create(
                    CrossEnvironmentReusableKnowledgeStore.Kind.PHYSICAL_CAPABILITY_PATTERN,
                    local.installationId, local.packFamilyId, local.packExactId, local.minecraftVersion,
                    local.runtimeSide, definition.definitionIdentity(), definition.semanticSurfaceKey(),
                    definition.exactTargetKey(), definition.exactGroupKey(), signals, facts, now));
        }
        physicalCursor = (start + count) % values.size();
    }

    private void exportCoverage(List<CrossEnvironmentReusableKnowledgeStore.Record> out,
                                ProactiveEcosystemCoverageStore.Snapshot snapshot,
                                SourceEnvironment local, long now) {
        ArrayList<ProactiveEcosystemCoverageStore.SurfaceState> values = new ArrayList<>();
        // Surfaces still at DISCOVERED and null entries are dropped before the window is computed,
        // so the window counts only exportable states.
        for (ProactiveEcosystemCoverageStore.SurfaceState state : snapshot.latestBySemanticKey().values()) {
            if (state != null && state.stage() != ProactiveEcosystemCoverageStore.Stage.DISCOVERED) values.add(state);
        }
        if (values.isEmpty()) return;
        int start = Math.floorMod(coverageCursor, values.size());
        int count = Math.min(MAX_EXPORT_PER_KIND, values.size());
        for (int i = 0; i < count; i++) {
            ProactiveEcosystemCoverageStore.SurfaceState state = values.get((start + i) % values.size());
            TreeSet<String> signals = new TreeSet<>();
            signals.add("coverage-stage:" + state.stage().name());
            TreeMap<String, String> facts = new TreeMap<>();
            facts.put("stage", state.stage().name());
            facts.put("sourceSurfaceIdentity", state.surfaceIdentity());
            // The record's object identity is the surface's last event identity. Target and group
            // are empty, so coverage records only produce semantic surface hints.
            out.add(CrossEnvironmentReusableKnowledgeStore.Record.create(
                    CrossEnvironmentReusableKnowledgeStore.Kind.ECOSYSTEM_COVERAGE,
                    local.installationId, local.packFamilyId, local.packExactId, local.minecraftVersion,
                    local.runtimeSide, state.lastEventIdentity(), state.semanticKey(), "", "",
                    signals, facts, now));
        }
        coverageCursor = (start + count) % values.size();
    }

    private void publishBudget(Path pool, AdaptiveWorkingSetBudgetProfile profile,
                               SourceEnvironment local, long now) throws IOException {
        // Publishes only a learned profile whose installation, pack family and exact pack match
        // the local environment. Because && binds tighter than ||, the final clause rejects a
        // profile only when its runtime side differs from the local side and is also not
        // CROSS_SIDE.
        if (profile == null || !profile.learned() || !profile.installationId().equals(local.installationId)
                || !profile.packFamilyId().equals(local.packFamilyId) || !profile.packExactId().equals(local.packExactId)
                || !profile.runtimeSide().equals(local.runtimeSide) && !"CROSS_SIDE".equals(profile.runtimeSide())) return;
        BudgetTransfer transfer = BudgetTransfer.create(local.minecraftVersion, profile, now);
        // Budget files go in the installation's own pool directory, next to the kind directories.
        // import reads only .json files, so it never picks them up.
        Path dir = pool.resolve(stripHash(local.installationId)).resolve("adaptive-budgets");
        Files.createDirectories(dir);
        // One file per pack family and runtime side. Different exact packs of the same family, or
        // a newer profile, replace the same file.
        String key = stripHash(profile.packFamilyId()) + "-" + profile.runtimeSide().toLowerCase(Locale.ROOT) + ".budget";
        Path target = dir.resolve(key), tmp = dir.resolve(key + ".tmp");
        // A rewrite is skipped when the stored transfer identity matches. That identity leaves out
        // the publish time, so an unchanged profile is not rewritten just to refresh the
        // timestamp.
        if (Files.exists(target)) {
            try {
                BudgetTransfer existing = BudgetTransfer.reconstruct(gson.fromJson(Files.readString(target, StandardCharsets.UTF_8), BudgetTransfer.class));
                if (existing.transferIdentity().equals(transfer.transferIdentity())) return;
            } catch (RuntimeException | IOException _ownOrTamperedAreRejectedByImport) {}
        }
        // Write to a temporary file, force it to disk, then rename it over the target. budgetHint
        // lists only "*.budget", so readers never see the .tmp file. A file system that cannot
        // move atomically falls back to a plain replacing move.
        Files.writeString(tmp, gson.toJson(transfer) + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.WRITE)) { channel.force(true); }
        try { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException unsupported) { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING); }
    }

    /**
     * Fails closed: a missing or unavailable context, a missing pool, or any exception outside the
     * per-file handling yields BudgetHint.empty().
     */
    public synchronized BudgetHint budgetHint(CurrentDecisionContext current) {
        if (current == null || current.environment() == null
                || current.availability() == CurrentDecisionContext.Availability.UNAVAILABLE) return BudgetHint.empty();
        try {
            SourceEnvironment local = SourceEnvironment.from(current);
            Path pool = sharedPoolRoot();
            if (!Files.isDirectory(pool)) return BudgetHint.empty();
            ArrayList<Path> sources = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(pool)) {
                // This installation's own directory is excluded by name before the window is
                // chosen, so it never uses one of the 8 slots here, unlike during import.
                for (Path path : stream) if (Files.isDirectory(path)
                        && !path.getFileName().toString().equals(stripHash(local.installationId))) sources.add(path);
            }
            sources.sort(Comparator.comparing(Path::toString));
            int bestPriority = 0;
            ArrayList<Integer> tools = new ArrayList<>(), minis = new ArrayList<>(), physical = new ArrayList<>();
            TreeSet<String> packs = new TreeSet<>(), knowledge = new TreeSet<>();
            // Rotating window over other installations. With 10 sources and a cursor of 6,
            // directories 6 to 9 and 0 to 3 are inspected, and the cursor becomes 14 % 10 = 4.
            int start = sources.isEmpty() ? 0 : Math.floorMod(budgetSourceCursor, sources.size());
            int inspected = Math.min(MAX_SOURCE_PACKS_PER_PASS, sources.size());
            for (int i = 0; i < inspected; i++) {
                Path source = sources.get((start + i) % sources.size());
                Path budgets = source.resolve("adaptive-budgets");
                if (!Files.isDirectory(budgets)) continue;
                try (DirectoryStream<Path> files = Files.newDirectoryStream(budgets, "*.budget")) {
                    for (Path file : files) {
                        try {
                            BudgetTransfer raw = gson.fromJson(Files.readString(file, StandardCharsets.UTF_8), BudgetTransfer.class);
                            BudgetTransfer transfer = BudgetTransfer.reconstruct(raw);
                            // Skips a transfer when the game version differs, or when the runtime
                            // sides differ and neither side is CROSS_SIDE.
                            if (!transfer.minecraftVersion().equals(local.minecraftVersion)
                                    || !transfer.runtimeSide().equals(local.runtimeSide)
                                    && !"CROSS_SIDE".equals(transfer.runtimeSide()) && !"CROSS_SIDE".equals(local.runtimeSide)) continue;
                            int priority = transfer.packExactId().equals(local.packExactId) ? 5
                                    : transfer.packFamilyId().equals(local.packFamilyId) ? 4 : 2;
                            // Transfers with no evidence add nothing, not even to bestPriority.
                            if (transfer.evidenceCount() <= 0L) continue;
                            // A higher priority discards everything collected so far, so only
                            // transfers at the best priority reached contribute. For example, two
                            // family matches at 4 followed by an exact match at 5 leave only the
                            // exact match.
                            if (priority > bestPriority) { bestPriority = priority; tools.clear(); minis.clear(); physical.clear(); packs.clear(); knowledge.clear(); }
                            if (priority != bestPriority) continue;
                            // The three budget lists are always appended together, so they have
                            // the same length and the medians below are taken over the same
                            // transfers.
                            tools.add(transfer.toolBudget()); minis.add(transfer.miniOptimizerBudget()); physical.add(transfer.physicalCapabilityBudget());
                            packs.add(transfer.packExactId()); knowledge.add(transfer.transferIdentity()); knowledge.add(transfer.sourceProfileIdentity());
                            if (transfer.sourceHintIdentity() != null && !transfer.sourceHintIdentity().isBlank()) knowledge.add(transfer.sourceHintIdentity());
                        } catch (RuntimeException | IOException _invalidRecordIsPerFile) {}
                    }
                }
            }
            // The cursor advances even when nothing matched, so the next call inspects the next
            // window.
            if (!sources.isEmpty()) budgetSourceCursor = (start + inspected) % sources.size();
            if (bestPriority == 0 || tools.isEmpty()) return BudgetHint.empty();
            // Each budget dimension takes its median on its own, so the three values can come from
            // different transfers.
            int tool = median(tools), mini = median(minis), cap = median(physical);
            // The hint identity covers the priority, the three medians and every contributing pack
            // and knowledge identity in sorted order.
            StringBuilder id = new StringBuilder(512);
            ContractValues.appendCanonical(id, "priority", Integer.toString(bestPriority));
            ContractValues.appendCanonical(id, "tools", Integer.toString(tool));
            ContractValues.appendCanonical(id, "mini", Integer.toString(mini));
            ContractValues.appendCanonical(id, "physical", Integer.toString(cap));
            packs.forEach(value -> ContractValues.appendCanonical(id, "pack", value));
            knowledge.forEach(value -> ContractValues.appendCanonical(id, "knowledge", value));
            return new BudgetHint(bestPriority, tool, mini, cap, packs, knowledge,
                    "adaptive-budget-hint:sha256:" + ContractValues.sha256(id.toString()));
        } catch (RuntimeException | IOException _failClosedToNeutralBudgets) { return BudgetHint.empty(); }
    }

    /**
     * Returns the upper middle for even sizes. For example, [3, 9, 4, 7] sorts to [3, 4, 7, 9] and
     * index 4 / 2 = 2 gives 7. The list must be non-empty, which budgetHint ensures through its
     * tools.isEmpty() check.
     */
    private static int median(List<Integer> values) {
        ArrayList<Integer> copy = new ArrayList<>(values);
        copy.sort(Integer::compareTo);
        return copy.get(copy.size() / 2);
    }

    private void publish(Path pool, List<CrossEnvironmentReusableKnowledgeStore.Record> records, Counts counts) throws IOException {
        for (CrossEnvironmentReusableKnowledgeStore.Record record : records) {
            // Layout is pool/<installation>/<kind in lower case>/<identity>.json, with a "sha256:"
            // prefix removed or colons replaced by stripHash.
            Path dir = pool.resolve(stripHash(record.sourceInstallationId())).resolve(record.kind().name().toLowerCase(Locale.ROOT));
            Files.createDirectories(dir);
            Path file = dir.resolve(stripHash(record.knowledgeIdentity()) + ".json");
            // A published file is never rewritten. An identity that exists already only counts as
            // alreadyPublished.
            if (Files.exists(file)) { counts.alreadyPublished++; continue; }
            try {
                // CREATE_NEW makes the write fail when another writer created the file after the
                // exists check. That case is counted as already published, not as an error.
                Files.writeString(file, gson.toJson(record), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                counts.published++;
            } catch (FileAlreadyExistsException raced) { counts.alreadyPublished++; }
        }
    }

    private void importFromOtherInstallations(Path pool, CrossEnvironmentReusableKnowledgeStore accepted,
                                              SourceEnvironment local, Counts counts) throws IOException {
        ArrayList<Path> sources = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(pool)) {
            // The listing includes this installation's own directory. It takes one of the 8 slots
            // and is skipped inside the loop.
            for (Path path : stream) if (Files.isDirectory(path)) sources.add(path);
        }
        sources.sort(Comparator.comparing(path -> path.getFileName().toString()));
        if (sources.isEmpty()) return;
        int start = Math.floorMod(sourceCursor, sources.size());
        int inspectedSources = Math.min(MAX_SOURCE_PACKS_PER_PASS, sources.size());
        for (int i = 0; i < inspectedSources; i++) {
            Path sourceDir = sources.get((start + i) % sources.size());
            if (sourceDir.getFileName().toString().equals(stripHash(local.installationId))) continue;
            int importedFromSource = 0;
            // A walk depth of 3 reaches files inside each kind subdirectory. Budget files in
            // adaptive-budgets are excluded by the .json filter.
            try (Stream<Path> files = Files.walk(sourceDir, 3)) {
                ArrayList<Path> listed = new ArrayList<>(files.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().endsWith(".json"))
                        .sorted(Comparator.comparing(Path::toString)).toList());
                String sourceName = sourceDir.getFileName().toString();
                // The cursor is stored before any file is read, so a failure while reading still
                // moves it on. For example, with 100 files and a cursor of 90, files 90 to 99 and
                // 0 to 37 are read, and the cursor becomes 138 % 100 = 38.
                int fileStart = listed.isEmpty() ? 0 : Math.floorMod(fileCursors.getOrDefault(sourceName, 0), listed.size());
                int fileCount = Math.min(MAX_IMPORT_FILES_PER_PACK, listed.size());
                fileCursors.put(sourceName, listed.isEmpty() ? 0 : (fileStart + fileCount) % listed.size());
                Collections.rotate(listed, -fileStart);
                Iterator<Path> iterator = listed.iterator();
                // The per-source cap counts every file read, whether it is imported, already
                // present or rejected. Files are walked in sorted path order from a per-source
                // cursor, so successive passes rotate through all of that source's files.
                while (iterator.hasNext() && importedFromSource < MAX_IMPORT_FILES_PER_PACK) {
                    Path file = iterator.next(); counts.scanned++; importedFromSource++;
                    try {
                        CrossEnvironmentReusableKnowledgeStore.Record raw = gson.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                                CrossEnvironmentReusableKnowledgeStore.Record.class);
                        // Rebuild through the canonical constructor so shared JSON is validated rather than accepted as-is.
                        CrossEnvironmentReusableKnowledgeStore.Record record = new CrossEnvironmentReusableKnowledgeStore.Record(
                                raw.schemaVersion(), raw.knowledgeIdentity(), raw.kind(), raw.sourceInstallationId(),
                                raw.sourcePackFamilyId(), raw.sourcePackExactId(), raw.minecraftVersion(), raw.runtimeSide(),
                                raw.sourceObjectIdentity(), raw.semanticSurfaceKey(), raw.exactTargetKey(), raw.exactGroupKey(),
                                raw.signals(), raw.facts(), raw.publishedAtEpochMs(), raw.provenanceIdentity());
                        // Records that pass validation can still be rejected here for coming from
                        // this installation, a different game version or an incompatible runtime
                        // side.
                        if (!compatible(record, local)) { counts.rejected++; continue; }
                        CrossEnvironmentReusableKnowledgeStore.AppendResult result = accepted.append(record);
                        // Any append result other than APPENDED or IDEMPOTENT counts as rejected.
                        if (result == CrossEnvironmentReusableKnowledgeStore.AppendResult.APPENDED) counts.imported++;
                        else if (result == CrossEnvironmentReusableKnowledgeStore.AppendResult.IDEMPOTENT) counts.alreadyImported++;
                        else counts.rejected++;
                    } catch (RuntimeException | IOException invalid) { counts.rejected++; }
                }
            }
        }
        // Advances by the number of slots inspected, including the skipped own directory.
        // Math.max(1, …) only guards the modulus, since an empty list has already returned.
        sourceCursor = (start + inspectedSources) % Math.max(1, sources.size());
    }

    private ExplorationHints deriveHints(CrossEnvironmentReusableKnowledgeStore.Snapshot snapshot, SourceEnvironment local) {
        // A degraded store produces no hints at all, not hints from a partial record set.
        if (snapshot.health().status() == CrossEnvironmentReusableKnowledgeStore.Status.DEGRADED) return ExplorationHints.empty();
        TreeMap<String, MutableHint> semantic = new TreeMap<>(), exact = new TreeMap<>();
        int count = 0;
        for (CrossEnvironmentReusableKnowledgeStore.Record record : snapshot.records().values()) {
            // The counter includes incompatible records, so only the first 256 records in the
            // snapshot's iteration order are looked at, whether or not they are used.
            if (count++ >= MAX_HINT_RECORDS) break;
            if (!compatible(record, local)) continue;
            // 5 for the same exact pack, 4 for the same pack family, 2 for any other compatible
            // record.
            int priority = record.sourcePackExactId().equals(local.packExactId) ? 5
                    : record.sourcePackFamilyId().equals(local.packFamilyId) ? 4 : 2;
            // One record can add to both maps when it has a semantic key and both exact keys, as
            // physical capability records do.
            if (!record.semanticSurfaceKey().isBlank()) semantic.computeIfAbsent(record.semanticSurfaceKey(), _k -> new MutableHint()).add(priority, record);
            if (!record.exactTargetKey().isBlank() && !record.exactGroupKey().isBlank()) {
                exact.computeIfAbsent(targetGroup(record.exactTargetKey(), record.exactGroupKey()), _k -> new MutableHint()).add(priority, record);
            }
        }
        // The hint identity is a hash over the policy version plus every surface and target entry
        // with its own hint identity, in sorted key order.
        TreeMap<String, Hint> semanticOut = freeze(semantic), exactOut = freeze(exact);
        StringBuilder id = new StringBuilder();
        ContractValues.appendCanonical(id, "policy", POLICY_VERSION);
        semanticOut.forEach((k, v) -> ContractValues.appendCanonical(id, "surface." + k, hintIdentity(v)));
        exactOut.forEach((k, v) -> ContractValues.appendCanonical(id, "target." + k, hintIdentity(v)));
        return new ExplorationHints(semanticOut, exactOut, "sha256:" + ContractValues.sha256(id.toString()));
    }

    private static TreeMap<String, Hint> freeze(Map<String, MutableHint> source) {
        TreeMap<String, Hint> out = new TreeMap<>();
        // Each MutableHint becomes a Hint here, so the bounds and non-empty checks in Hint's
        // constructor run at this point.
        source.forEach((key, value) -> out.put(key, value.freeze()));
        return out;
    }
    /**
     * The sets are iterated in their sorted order, so equal hints always give the same identity.
     */
    private static String hintIdentity(Hint hint) {
        StringBuilder out = new StringBuilder();
        ContractValues.appendCanonical(out, "priority", Integer.toString(hint.priority()));
        hint.sourcePackExactIds().forEach(value -> ContractValues.appendCanonical(out, "pack", value));
        hint.knowledgeIdentities().forEach(value -> ContractValues.appendCanonical(out, "knowledge", value));
        hint.signals().forEach(value -> ContractValues.appendCanonical(out, "signal", value));
        return "sha256:" + ContractValues.sha256(out.toString());
    }
    private static Hint merge(Hint a, Hint b) {
        TreeSet<String> packs = new TreeSet<>(a.sourcePackExactIds()); packs.addAll(b.sourcePackExactIds());
        TreeSet<String> knowledge = new TreeSet<>(a.knowledgeIdentities()); knowledge.addAll(b.knowledgeIdentities());
        TreeSet<String> signals = new TreeSet<>(a.signals()); signals.addAll(b.signals());
        // The merged hint goes through the Hint constructor again, so the 32-pack and 64-identity
        // bounds still hold after the union.
        return new Hint(Math.max(a.priority(), b.priority()), packs, knowledge, signals);
    }
    private static boolean compatible(CrossEnvironmentReusableKnowledgeStore.Record record, SourceEnvironment local) {
        // Records that originate from this installation are never accepted back, even when another
        // installation's directory holds a copy.
        if (record.sourceInstallationId().equals(local.installationId)) return false;
        if (!record.minecraftVersion().equals(local.minecraftVersion)) return false;
        // Runtime sides match when they are equal or either one is CROSS_SIDE. For example, a
        // CROSS_SIDE record is compatible with any local side of the same version.
        return record.runtimeSide().equals(local.runtimeSide)
                || "CROSS_SIDE".equals(record.runtimeSide()) || "CROSS_SIDE".equals(local.runtimeSide);
    }
    private static Path sharedPoolRoot() {
        // Falls back to the working directory when user.home is unset. The path is made absolute
        // and normalized before the fixed subdirectories are added.
        String home = System.getProperty("user.home", ".");
        return Path.of(home).toAbsolutePath().normalize().resolve(".evrivel")
                .resolve("shared-knowledge").resolve("reusable-v1");
    }
    /**
     * A value such as "sha256:<hex>" becomes "<hex>". Any other value has every ':' replaced by
     * '_', so "a:b" becomes "a_b".
     */
    private static String stripHash(String value) { return value.startsWith("sha256:") ? value.substring(7) : value.replace(':', '_'); }
    /**
     * Must match in deriveHints and forSurface, since the two build keys for the same map.
     */
    private static String targetGroup(String target, String group) { return target + "|" + group; }
    private static SortedSet<String> boundedImmutable(Collection<String> source, int max) {
        TreeSet<String> out = new TreeSet<>(); if (source != null) out.addAll(source);
        while (out.size() > max) out.pollLast();
        return Collections.unmodifiableSortedSet(out);
    }
    private static SortedSet<String> immutable(Collection<String> source) {
        TreeSet<String> out = new TreeSet<>(); if (source != null) out.addAll(source);
        return Collections.unmodifiableSortedSet(out);
    }
    private Result blocked(String detail) {
        // Every counter is zero and the hints are the shared empty instance.
        return new Result(Status.BLOCKED, 0, 0, 0, 0, 0, 0, ExplorationHints.empty(), detail);
    }
    private static final class Counts { int published, alreadyPublished, imported, alreadyImported, rejected, scanned; }
    /**
     * Priority starts at 0 and only rises to the highest priority among the records added.
     */
    private static final class MutableHint {
        int priority; final TreeSet<String> packs = new TreeSet<>(); final TreeSet<String> knowledge = new TreeSet<>(); final TreeSet<String> signals = new TreeSet<>();
        void add(int p, CrossEnvironmentReusableKnowledgeStore.Record record) {
            priority = Math.max(priority, p); packs.add(record.sourcePackExactId()); knowledge.add(record.knowledgeIdentity()); signals.addAll(record.signals());
        }
        Hint freeze() { return new Hint(priority, packs, knowledge, signals); }
    }

    /**
     * JSON shape of a budget file. Every field except publishedAtEpochMs feeds transferIdentity,
     * so a file only reconstructs if its content still matches its identity.
     */
    private record BudgetTransfer(int schemaVersion, String minecraftVersion, String sourceInstallationId,
            String packFamilyId, String packExactId, String runtimeSide, int toolBudget,
            int miniOptimizerBudget, int physicalCapabilityBudget, long evidenceCount,
            long adjustmentCount, long publishedAtEpochMs, String sourceProfileIdentity,
            String sourceHintIdentity, SortedSet<String> influenceSourcePackExactIds,
            SortedSet<String> influenceKnowledgeIdentities, String transferIdentity) {
        private static final int SCHEMA_VERSION = 1;
        BudgetTransfer {
            // Null influence sets become empty sorted unmodifiable sets.
            influenceSourcePackExactIds = immutable(influenceSourcePackExactIds);
            influenceKnowledgeIdentities = immutable(influenceKnowledgeIdentities);
        }
        /**
         * The publish time is clamped to zero or more. It is not part of the identity, which is
         * computed from the profile values alone.
         */
        static BudgetTransfer create(String minecraft, AdaptiveWorkingSetBudgetProfile profile, long now) {
            return new BudgetTransfer(SCHEMA_VERSION, ContractValues.requireText(minecraft, "minecraftVersion"),
                    profile.installationId(), profile.packFamilyId(), profile.packExactId(),
                    profile.runtimeSide(), profile.toolBudget(), profile.miniOptimizerBudget(),
                    profile.physicalCapabilityBudget(), profile.evidenceCount(), profile.adjustmentCount(),
                    Math.max(0L, now), profile.profileIdentity(), profile.sourceHintIdentity(),
                    profile.influenceSourcePackExactIds(), profile.influenceKnowledgeIdentities(),
                    identity(minecraft, profile.installationId(), profile.packFamilyId(), profile.packExactId(),
                            profile.runtimeSide(), profile.toolBudget(), profile.miniOptimizerBudget(),
                            profile.physicalCapabilityBudget(), profile.evidenceCount(), profile.adjustmentCount(),
                            profile.profileIdentity(), profile.sourceHintIdentity(),
                            profile.influenceSourcePackExactIds(), profile.influenceKnowledgeIdentities()));
        }
        static BudgetTransfer reconstruct(BudgetTransfer raw) {
            // Rejects a wrong schema, budgets outside 1 to 65536 for tools, 1 to 32768 for mini
            // optimizers and 1 to 131072 for physical capabilities, negative counts, more
            // adjustments than evidence, and malformed identities. It also rejects a runtime side
            // that maps to UNKNOWN. A blank or null source hint identity is allowed.
            if (raw == null || raw.schemaVersion != SCHEMA_VERSION || raw.toolBudget <= 0 || raw.miniOptimizerBudget <= 0
                    || raw.physicalCapabilityBudget <= 0 || raw.toolBudget > 65536
                    || raw.miniOptimizerBudget > 32768
                    || raw.physicalCapabilityBudget > 131072
                    || raw.evidenceCount < 0L || raw.adjustmentCount < 0L || raw.adjustmentCount > raw.evidenceCount
                    || raw.publishedAtEpochMs < 0L || !hashIdentity(raw.sourceInstallationId) || !hashIdentity(raw.packFamilyId)
                    || !hashIdentity(raw.packExactId) || !knowledgeIdentity(raw.sourceProfileIdentity)
                    || raw.sourceHintIdentity != null && !raw.sourceHintIdentity.isBlank()
                            && !knowledgeIdentity(raw.sourceHintIdentity)
                    || raw.influenceSourcePackExactIds.stream().anyMatch(v -> !hashIdentity(v))
                    || raw.influenceKnowledgeIdentities.stream().anyMatch(v -> !knowledgeIdentity(v))
                    || CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(raw.runtimeSide)
                    == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) {
                throw new IllegalArgumentException("invalid adaptive budget transfer");
            }
            // The identity is recomputed from the stored fields and must equal the stored
            // transferIdentity. Any edited field therefore makes the file invalid.
            String expected = identity(raw.minecraftVersion, raw.sourceInstallationId, raw.packFamilyId,
                    raw.packExactId, raw.runtimeSide, raw.toolBudget, raw.miniOptimizerBudget,
                    raw.physicalCapabilityBudget, raw.evidenceCount, raw.adjustmentCount,
                    raw.sourceProfileIdentity, raw.sourceHintIdentity, raw.influenceSourcePackExactIds,
                    raw.influenceKnowledgeIdentities);
            if (!expected.equals(raw.transferIdentity)) throw new IllegalArgumentException("adaptive budget transfer identity mismatch");
            return raw;
        }
        private static boolean hashIdentity(String value) { return value != null && value.matches("sha256:[0-9a-f]{64}"); }
        /**
         * Allows optional lower-case prefixes before the hash, as in
         * "adaptive-budget-transfer:sha256:" followed by 64 hex digits.
         */
        private static boolean knowledgeIdentity(String value) { return value != null && value.matches("(?:[a-z0-9-]+:)*sha256:[0-9a-f]{64}"); }
        /**
         * Influence collections are copied into sorted sets before hashing, so input order does
         * not matter. A null source hint hashes the same as an empty one.
         */
        private static String identity(String minecraft, String installation, String family, String exact,
                String side, int tools, int minis, int physical, long evidence, long adjustments,
                String profile, String hint, Collection<String> influencePacks,
                Collection<String> influenceKnowledge) {
            StringBuilder out = new StringBuilder(768);
            ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
            ContractValues.appendCanonical(out, "minecraft", ContractValues.requireText(minecraft, "minecraftVersion"));
            ContractValues.appendCanonical(out, "installation", ContractValues.requireText(installation, "installationId"));
            ContractValues.appendCanonical(out, "family", ContractValues.requireText(family, "packFamilyId"));
            ContractValues.appendCanonical(out, "exact", ContractValues.requireText(exact, "packExactId"));
            ContractValues.appendCanonical(out, "side", ContractValues.requireText(side, "runtimeSide"));
            ContractValues.appendCanonical(out, "tools", Integer.toString(tools));
            ContractValues.appendCanonical(out, "mini", Integer.toString(minis));
            ContractValues.appendCanonical(out, "physical", Integer.toString(physical));
            ContractValues.appendCanonical(out, "evidence", Long.toString(evidence));
            ContractValues.appendCanonical(out, "adjustments", Long.toString(adjustments));
            ContractValues.appendCanonical(out, "profile", ContractValues.requireText(profile, "sourceProfileIdentity"));
            ContractValues.appendCanonical(out, "sourceHint", hint == null ? "" : hint);
            new TreeSet<>(influencePacks == null ? Set.of() : influencePacks).forEach(value -> ContractValues.appendCanonical(out, "influencePack", value));
            new TreeSet<>(influenceKnowledge == null ? Set.of() : influenceKnowledge).forEach(value -> ContractValues.appendCanonical(out, "influenceKnowledge", value));
            return "adaptive-budget-transfer:sha256:" + ContractValues.sha256(out.toString());
        }
    }

    private record SourceEnvironment(String installationId, String packFamilyId, String packExactId,
                                     String minecraftVersion, String runtimeSide) {
        /**
         * Identity attributes must be "sha256:" values with 64 hex digits. The game version and
         * side are taken from the environment as they are.
         */
        static SourceEnvironment from(CurrentDecisionContext current) {
            Map<String, String> attrs = current.environment().stableAttributes();
            return new SourceEnvironment(requiredHash(attrs, "installationId"),
                    requiredHash(attrs, "packFamilyId"), requiredHash(attrs, "packExactId"),
                    current.environment().minecraftVersion(), current.environment().side());
        }
        private static String requiredHash(Map<String, String> attrs, String key) {
            String value = attrs.get(key);
            // A missing attribute and a malformed one raise the same "missing" error.
            if (value == null || !value.matches("sha256:[0-9a-f]{64}"))
                throw new IllegalArgumentException("missing " + key);
            return value;
        }
    }
}
