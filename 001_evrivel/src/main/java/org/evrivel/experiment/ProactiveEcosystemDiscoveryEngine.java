/*
 * Runs one bounded discovery pulse per evaluate call over the surfaces of the running mod
 * ecosystem. Each pulse checks its inputs and builds a sorted inventory: root surfaces cached per
 * pack and side, plus observed targets and the exact current target. It then walks a window of
 * that inventory starting at a rotating cursor. For each surface it appends coverage events (drift
 * reopening, first discovery, stage advancement) and a mini optimizer seed when none exists. It
 * ends by building a hashed directive for an exact executable surface that is not yet optimized.
 * The cursor and the root-inventory cache are instance state, changed only inside the synchronized
 * evaluate overloads.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.target.TargetIdentity;

public final class ProactiveEcosystemDiscoveryEngine {
    /**
     * Caps how many inventory entries one pulse visits. With 30 surfaces, a pulse visits 24, and
     * the next pulse starts at index 24.
     */
    public static final int MAX_SURFACES_PER_PULSE = 24;
    /**
     * Caps how many observed targets become surfaces per pulse. The inventory loop stops once 64
     * have been taken, so later targets in the collection are ignored.
     */
    public static final int MAX_HOTSPOT_TARGETS = 64;
    /**
     * Start index of the next pulse's window. It is reduced with floorMod against the current
     * inventory size, so it stays valid even when the inventory shrank since the last pulse.
     */
    private int cursor;

    /**
     * BLOCKED comes from rejected input or a seed journal rejection. UPDATED means at least one
     * coverage or seed write happened. NO_CHANGE covers everything else, including an empty
     * inventory.
     */
    public enum Status { UPDATED, NO_CHANGE, BLOCKED }

    /**
     * Each text component is replaced by the value ContractValues.requireText returns for it, and
     * the stage must be non-null.
     */
    public record Directive(
            String directiveIdentity, String seedIdentity, String semanticSurfaceKey,
            String surfaceIdentity, String exactTargetKey, String exactGroupKey,
            ProactiveEcosystemCoverageStore.Stage currentStage, String contextIdentity,
            String environmentIdentity, String packExactId, String runtimeSide, String reason) {
        public Directive {
            directiveIdentity = ContractValues.requireText(directiveIdentity, "directiveIdentity");
            seedIdentity = ContractValues.requireText(seedIdentity, "seedIdentity");
            semanticSurfaceKey = ContractValues.requireText(semanticSurfaceKey, "semanticSurfaceKey");
            surfaceIdentity = ContractValues.requireText(surfaceIdentity, "surfaceIdentity");
            exactTargetKey = ContractValues.requireText(exactTargetKey, "exactTargetKey");
            exactGroupKey = ContractValues.requireText(exactGroupKey, "exactGroupKey");
            Objects.requireNonNull(currentStage, "currentStage");
            contextIdentity = ContractValues.requireText(contextIdentity, "contextIdentity");
            environmentIdentity = ContractValues.requireText(environmentIdentity, "environmentIdentity");
            packExactId = ContractValues.requireText(packExactId, "packExactId");
            runtimeSide = ContractValues.requireText(runtimeSide, "runtimeSide");
            reason = ContractValues.requireText(reason, "reason");
        }
        /**
         * Directives only point discovery at a surface; they never carry execution authority.
         */
        public boolean grantsAuthority() { return false; }
    }

    /**
     * A null packExactId or detail becomes an empty string, and any negative counter rejects
     * construction with IllegalArgumentException.
     */
    public record Result(
            Status status, int inventorySize, int surfacesExamined, int coverageWrites,
            int seedWrites, int driftReopens, Directive directive,
            String packExactId, String detail) {
        public Result {
            Objects.requireNonNull(status, "status");
            packExactId = packExactId == null ? "" : packExactId;
            detail = detail == null ? "" : detail;
            if (inventorySize < 0 || surfacesExamined < 0 || coverageWrites < 0
                    || seedWrites < 0 || driftReopens < 0) {
                throw new IllegalArgumentException("negative ecosystem discovery counters");
            }
        }
    }

    /**
     * Key of the cached root surfaces, built as packExactId + "|" + runtimeSide. It starts empty,
     * so the first pulse always builds the roots.
     */
    private String cachedStaticInventoryKey = "";
    private List<ProactiveEcosystemSurface> cachedStaticInventory = List.of();

    /**
     * Convenience overload that runs the full evaluation with empty cross-environment hints.
     */
    public synchronized Result evaluate(CurrentDecisionContext current,
            Map<String, String> modVersions, Collection<TargetIdentity> observedTargets,
            CoherentDecisionInputSnapshot coherent,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedMiniOptimizerStore.Snapshot miniOptimizers,
            ExperimentOpportunityDetection detection,
            ProactiveEcosystemCoverageStore coverageStore,
            ProactiveMiniOptimizerSeedStore seedStore,
            long nowMs) {
        return evaluate(current, modVersions, observedTargets, coherent, registry,
                miniOptimizers, detection,
                CrossEnvironmentReusableKnowledgeExchangeBridge.ExplorationHints.empty(),
                coverageStore, seedStore, nowMs);
    }

    public synchronized Result evaluate(CurrentDecisionContext current,
            Map<String, String> modVersions, Collection<TargetIdentity> observedTargets,
            CoherentDecisionInputSnapshot coherent,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedMiniOptimizerStore.Snapshot miniOptimizers,
            ExperimentOpportunityDetection detection,
            CrossEnvironmentReusableKnowledgeExchangeBridge.ExplorationHints externalHints,
            ProactiveEcosystemCoverageStore coverageStore,
            ProactiveMiniOptimizerSeedStore seedStore,
            long nowMs) {
        // Any missing collaborator or a negative clock returns BLOCKED before state is touched.
        // detection alone may be null; it only adds evidence later.
        if (current == null || modVersions == null || observedTargets == null
                || coherent == null || registry == null || miniOptimizers == null
                || externalHints == null
                || coverageStore == null || seedStore == null || nowMs < 0L) {
            return blocked("incomplete proactive ecosystem discovery input");
        }
        // Discovery runs only against a coherent, described runtime with a known environment and
        // target. It is refused whenever the registry or either journal reports DEGRADED.
        if (!coherent.ready()
                || current.availability() != CurrentDecisionContext.Availability.DESCRIBED
                || current.environment() == null || current.target() == null
                || registry.health().status() == GeneratedCandidateRegistry.Status.DEGRADED
                || coverageStore.snapshot().health().status()
                == ProactiveEcosystemCoverageStore.Status.DEGRADED
                || seedStore.snapshot().health().status()
                == ProactiveMiniOptimizerSeedStore.Status.DEGRADED) {
            return blocked("proactive ecosystem discovery requires coherent described runtime");
        }
        // Derives pack, session and environment identities once, so every event and surface in
        // this pulse shares them.
        EnvironmentIdentity env = environment(current);
        List<ProactiveEcosystemSurface> inventory = inventory(current, modVersions,
                observedTargets, env, externalHints);
        // Nothing to examine, so the cursor is left unchanged and no directive is produced.
        if (inventory.isEmpty()) {
            return new Result(Status.NO_CHANGE, 0, 0, 0, 0, 0, null,
                    env.packExactId(), "ecosystem inventory empty");
        }
        ProactiveEcosystemCoverageStore.Snapshot coverage = coverageStore.snapshot();
        // Each pulse examines a bounded window of the inventory, resuming where the last one stopped.
        int start = Math.floorMod(cursor, inventory.size());
        // Window length is the inventory size when that is smaller, so a 10-surface inventory is
        // visited in full and each surface exactly once per pulse.
        int count = Math.min(MAX_SURFACES_PER_PULSE, inventory.size());
        int writes = 0, seeds = 0, drift = 0;
        // Remembers the last exact executable surface seen in the window; it becomes the directive
        // candidate.
        ProactiveEcosystemSurface exactCurrent = null;
        for (int offset = 0; offset < count; offset++) {
            ProactiveEcosystemSurface surface = inventory.get((start + offset)
                    % inventory.size());
            if (surface.exactExecutableSurface()) exactCurrent = surface;
            ProactiveEcosystemCoverageStore.SurfaceState currentRevision =
                    coverage.state(surface.semanticKey(), surface.packExactId());
            ProactiveEcosystemCoverageStore.SurfaceState previousSemantic =
                    coverage.latestBySemanticKey().get(surface.semanticKey());
            // Pack drift case: no record exists for this semantic key under the current pack, but
            // an earlier record under another pack and a different surface identity does. Only
            // that semantic branch is reopened as NEEDS_REVALIDATION, with drift-from evidence
            // naming the old surface.
            if (currentRevision == null && previousSemantic != null
                    && !previousSemantic.packExactId().equals(surface.packExactId())
                    && !previousSemantic.surfaceIdentity().equals(surface.surfaceIdentity())) {
                if (appendCoverage(coverageStore,
                        ProactiveEcosystemCoverageStore.Stage.NEEDS_REVALIDATION,
                        surface, env, current,
                        withExternalEvidence(surface, externalHints,
                                Set.of("drift-from:" + previousSemantic.surfaceIdentity())),
                        nowMs,
                        "pack/mod surface changed; only this semantic coverage branch is reopened")) {
                    // The snapshot is refreshed after every successful write, so later lookups in
                    // this pulse see the new event.
                    writes++; drift++; coverage = coverageStore.snapshot();
                }
            } else if (currentRevision != null
                    && surface.kind() == ProactiveEcosystemSurface.Kind.OBSERVED_TARGET
                    && currentRevision.reloadEpoch()
                    != current.environment().reloadEpoch()
                    && currentRevision.stage()
                    != ProactiveEcosystemCoverageStore.Stage.NEEDS_REVALIDATION
                    && appendCoverage(coverageStore,
                        ProactiveEcosystemCoverageStore.Stage.NEEDS_REVALIDATION, surface,
                        env, current,
                        withExternalEvidence(surface, externalHints,
                                Set.of("reload-drift:" + currentRevision.reloadEpoch()
                                        + "->" + current.environment().reloadEpoch())),
                        nowMs,
                        "runtime reload changed; affected observed scope reopened without discarding unrelated coverage")) {
                writes++; drift++; coverage = coverageStore.snapshot();
            }
            // Re-read after any drift write. A DISCOVERED event is appended only if this pack
            // still has no record for the surface.
            currentRevision = coverage.state(surface.semanticKey(), surface.packExactId());
            if (currentRevision == null
                    && appendCoverage(coverageStore,
                        ProactiveEcosystemCoverageStore.Stage.DISCOVERED, surface, env,
                        current, withExternalEvidence(surface, externalHints,
                                surface.evidenceIdentities()), nowMs,
                        externalHints.priority(surface) > 0
                                ? "surface discovered with cross-environment reusable"
                                        + " knowledge priority; external knowledge grants no authority"
                                : "surface discovered without performance trigger")) {
                writes++; coverage = coverageStore.snapshot();
            }
            // Seeds are keyed by semantic key and exact pack, so each surface gets at most one
            // seed per pack.
            if (seedStore.snapshot().exactSurface(surface.semanticKey(), surface.packExactId())
                    .isEmpty()) {
                ProactiveMiniOptimizerSeed seed = ProactiveMiniOptimizerSeed.from(surface, nowMs);
                ProactiveMiniOptimizerSeedStore.AppendResult seedResult = seedStore.append(seed);
                // CONFLICT or DEGRADED aborts the whole pulse as BLOCKED. Events appended earlier
                // in the pulse stay journaled, but the cursor does not move, so the same window is
                // retried next pulse.
                if (seedResult == ProactiveMiniOptimizerSeedStore.AppendResult.APPENDED) seeds++;
                else if (seedResult
                        == ProactiveMiniOptimizerSeedStore.AppendResult.CONFLICT
                        || seedResult == ProactiveMiniOptimizerSeedStore.AppendResult.DEGRADED) {
                    return blocked("proactive mini optimizer seed journal rejected ecosystem surface");
                }
            }
            // Computes the highest stage that current runtime facts support. The state is read
            // from a fresh store snapshot rather than the local copy.
            ProactiveEcosystemCoverageStore.Stage supported = supportedStage(surface, current, coherent,
                    registry, miniOptimizers, detection);
            currentRevision = coverageStore.snapshot().state(surface.semanticKey(), surface.packExactId());
            if (supported != null
                    && shouldAdvance(currentRevision == null ? null : currentRevision.stage(), supported)) {
                // Advancement evidence is the surface's own evidence plus external hints and, when
                // present, the detection identity.
                TreeSet<String> evidence = new TreeSet<>(withExternalEvidence(surface, externalHints,
                        surface.evidenceIdentities()));
                if (detection != null)
                    evidence.add("detection:" + detection.detectionIdentity());
                if (appendCoverage(coverageStore, supported, surface, env, current, evidence, nowMs,
                        "coverage advanced from runtime reality; performance degradation is not required")) {
                    writes++; coverage = coverageStore.snapshot();
                }
            }
        }
        // Moves the window forward with wraparound. With 30 surfaces, start 24 and count 24, the
        // next start is 48 % 30 = 18. Math.max only keeps the divisor non-zero.
        cursor = (start + count) % Math.max(1, inventory.size());
        // When the window held no exact executable surface, the first one in the whole sorted
        // inventory is used. The sort places such surfaces ahead of others with the same hint
        // priority.
        if (exactCurrent == null) exactCurrent = inventory.stream()
                .filter(ProactiveEcosystemSurface::exactExecutableSurface).findFirst().orElse(null);
        Directive directive = directive(exactCurrent, current, env,
                coverageStore.snapshot(), seedStore.snapshot(), externalHints);
        // Drift reopenings count within writes, so they alone are enough for UPDATED.
        Status status = writes + seeds > 0 ? Status.UPDATED : Status.NO_CHANGE;
        return new Result(status, inventory.size(), count, writes, seeds, drift, directive,
                env.packExactId(), "bounded proactive ecosystem discovery ran independently"
                        + " of lag; observation seeds have no execution authority");
    }

    /**
     * Maps runtime facts to a coverage stage. Non-observed surfaces stay DISCOVERED and observed
     * non-exact surfaces reach OBSERVED. Exact executable surfaces are judged from registrations
     * whose strategy target and group equal the surface's exact keys.
     */
    private static ProactiveEcosystemCoverageStore.Stage supportedStage(
            ProactiveEcosystemSurface surface, CurrentDecisionContext current,
            CoherentDecisionInputSnapshot coherent,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedMiniOptimizerStore.Snapshot miniOptimizers,
            ExperimentOpportunityDetection detection) {
        if (surface.kind() != ProactiveEcosystemSurface.Kind.OBSERVED_TARGET) {
            return ProactiveEcosystemCoverageStore.Stage.DISCOVERED;
        }
        ProactiveEcosystemCoverageStore.Stage stage =
                ProactiveEcosystemCoverageStore.Stage.OBSERVED;
        if (!surface.exactExecutableSurface()) return stage;
        // Flags accumulate across all matching registrations, so one trusted candidate is enough
        // to report OPTIMIZED.
        boolean candidate = false, experimented = false, trusted = false;
        for (GeneratedCandidateRegistration registration
                : registry.registrations().values()) {
            StrategySpec spec = registration.strategySpec();
            if (spec == null || !surface.exactTargetKey().equals(spec.target())
                    || !surface.exactGroupKey().equals(spec.group())) continue;
            candidate = true;
            String candidateId = registration.candidate().candidateId().value();
            CandidateKnowledgeSnapshot.CandidateKnowledge knowledge =
                    coherent.knowledge().candidates().get(candidateId);
            // Knowledge counts only for the exact current context, keyed as the accumulator keys
            // it. Evidence from other contexts never raises the stage.
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact = knowledge == null
                    ? null : knowledge.exactContexts().get(
                            CandidateKnowledgeAccumulator.exactContextKey(current));
            // Any raw experiment recorded for the exact current context marks the surface as
            // experimented.
            if (exact != null && exact.support().rawExperiments() > 0L)
                experimented = true;
            CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle =
                    coherent.lifecycle().candidates().get(candidateId);
            // Trust needs both a TRUSTED effective lifecycle disposition and stable positive
            // evidence in this exact context.
            if (lifecycle != null
                    && lifecycle.effectiveDisposition()
                    == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                    && exact != null && ProactiveEcosystemDiscoveryEngine
                            .stablePositive(exact)) trusted = true;
        }
        // Any mini optimizer program for the exact target and group counts as an available
        // hypothesis, even without a registered candidate.
        boolean program = !miniOptimizers.programsFor(surface.exactTargetKey(),
                surface.exactGroupKey()).isEmpty();
        // Checks run from strongest to weakest, so a trusted candidate wins over experiments,
        // which win over bare hypotheses.
        if (trusted) return ProactiveEcosystemCoverageStore.Stage.OPTIMIZED;
        if (experimented) return ProactiveEcosystemCoverageStore.Stage.EXPERIMENTED;
        if (candidate || program) return ProactiveEcosystemCoverageStore.Stage.HYPOTHESIS_AVAILABLE;
        return ProactiveEcosystemCoverageStore.Stage.PARTIALLY_UNDERSTOOD;
    }

    /**
     * Evidence is stable and positive only with no hazards, no negative or conflicting direction,
     * and at least two independent sessions. For example, one session with three positive units
     * fails on the session count alone.
     */
    private static boolean stablePositive(CandidateKnowledgeSnapshot.ExactContextKnowledge exact) {
        if (exact == null) return false;
        CandidateKnowledgeSnapshot.EvidenceSupport support = exact.support();
        CandidateKnowledgeSnapshot.EvidenceHazards hazards = exact.hazards();
        CandidateKnowledgeSnapshot.DirectionSummary direction = exact.direction();
        return support.positiveEligible() > 0L && support.negativeEligible() == 0L
                && support.independentSessions() >= 2L && hazards.unsafe() == 0L
                && hazards.semanticFailures() == 0L && hazards.rollbackFailures() == 0L
                && direction.negativeEligible() == 0L && direction.conflictedUnits() == 0L
                && !direction.withinContextConflict() && direction.conflictRate() == 0.0D;
    }

    /**
     * Decides whether a supported stage may replace the recorded one. A missing record always
     * advances and an unchanged stage never does.
     */
    private static boolean shouldAdvance(ProactiveEcosystemCoverageStore.Stage current,
            ProactiveEcosystemCoverageStore.Stage next) {
        if (current == null) return true;
        if (current == next) return false;
        // Leaving revalidation allows any stage except plain DISCOVERED, so a reopened surface
        // waits for runtime evidence before being re-confirmed.
        if (current == ProactiveEcosystemCoverageStore.Stage.NEEDS_REVALIDATION) {
            return next != ProactiveEcosystemCoverageStore.Stage.DISCOVERED;
        }
        // Otherwise coverage only moves up by rank; for example, EXPERIMENTED (5) is never
        // replaced by OBSERVED (2).
        if (next == ProactiveEcosystemCoverageStore.Stage.NEEDS_REVALIDATION) return true;
        return rank(next) > rank(current);
    }

    /**
     * NEEDS_REVALIDATION ranks lowest, so reaching it is handled explicitly above rather than by
     * rank.
     */
    private static int rank(ProactiveEcosystemCoverageStore.Stage stage) {
        return switch (stage) {
            case DISCOVERED -> 1; case OBSERVED -> 2; case PARTIALLY_UNDERSTOOD -> 3;
            case HYPOTHESIS_AVAILABLE -> 4; case EXPERIMENTED -> 5; case OPTIMIZED -> 6;
            case NEEDS_REVALIDATION -> 0;
        };
    }

    /**
     * Returns null when the surface is missing, not exact executable, already OPTIMIZED, or has no
     * seed for this pack. Otherwise it points at the surface with its current stage, treating a
     * missing coverage record as DISCOVERED.
     */
    private static Directive directive(ProactiveEcosystemSurface surface,
            CurrentDecisionContext current, EnvironmentIdentity env,
            ProactiveEcosystemCoverageStore.Snapshot coverage,
            ProactiveMiniOptimizerSeedStore.Snapshot seeds,
            CrossEnvironmentReusableKnowledgeExchangeBridge.ExplorationHints externalHints) {
        if (surface == null || !surface.exactExecutableSurface()) return null;
        ProactiveEcosystemCoverageStore.SurfaceState state = coverage.state(
                surface.semanticKey(), surface.packExactId());
        if (state != null
                && state.stage() == ProactiveEcosystemCoverageStore.Stage.OPTIMIZED) return null;
        ProactiveMiniOptimizerSeed seed = seeds.exactSurface(surface.semanticKey(),
                surface.packExactId()).orElse(null);
        if (seed == null) return null;
        ProactiveEcosystemCoverageStore.Stage stage = state == null
                ? ProactiveEcosystemCoverageStore.Stage.DISCOVERED : state.stage();
        // Revalidation takes precedence as the reason; a positive external hint comes next, and
        // any other case is a plain coverage gap.
        String reason = stage == ProactiveEcosystemCoverageStore.Stage.NEEDS_REVALIDATION
                ? "ecosystem-drift-revalidation"
                : externalHints != null && externalHints.priority(surface) > 0
                        ? "cross-environment-reusable-knowledge-priority"
                        : "proactive-coverage-gap";
        // The identity hashes the seed, surface, stage, context, environment and reason. Repeated
        // pulses with no change in any of these therefore yield the same directive identity.
        StringBuilder out = new StringBuilder(512);
        ContractValues.appendCanonical(out, "seed", seed.seedIdentity());
        ContractValues.appendCanonical(out, "surface", surface.surfaceIdentity());
        ContractValues.appendCanonical(out, "stage", stage.name());
        ContractValues.appendCanonical(out, "context", current.canonicalIdentity());
        ContractValues.appendCanonical(out, "environment", env.environmentIdentity());
        ContractValues.appendCanonical(out, "reason", reason);
        return new Directive("ecosystem-directive:sha256:"
                + ContractValues.sha256(out.toString()), seed.seedIdentity(),
                surface.semanticKey(), surface.surfaceIdentity(), surface.exactTargetKey(),
                surface.exactGroupKey(), stage, current.canonicalIdentity(),
                env.environmentIdentity(), env.packExactId(), env.runtimeSide(), reason);
    }

    /**
     * Merges base evidence with hint identities prefixed cross-environment-reusable: into a
     * sorted, unmodifiable set, so evidence order is deterministic. A null base or null hints
     * contribute nothing.
     */
    private static SortedSet<String> withExternalEvidence(ProactiveEcosystemSurface surface,
            CrossEnvironmentReusableKnowledgeExchangeBridge.ExplorationHints externalHints,
            Collection<String> base) {
        TreeSet<String> evidence = new TreeSet<>();
        if (base != null) evidence.addAll(base);
        if (externalHints != null) for (String identity : externalHints.evidenceIdentities(surface)) {
            evidence.add("cross-environment-reusable:" + identity);
        }
        return Collections.unmodifiableSortedSet(evidence);
    }

    /**
     * Builds one event from the surface, environment identities, reload epoch and context. Only
     * APPENDED counts as a write; any other append result leaves the caller's counters unchanged.
     */
    private static boolean appendCoverage(ProactiveEcosystemCoverageStore store,
            ProactiveEcosystemCoverageStore.Stage stage, ProactiveEcosystemSurface surface,
            EnvironmentIdentity env, CurrentDecisionContext current,
            Collection<String> evidence, long nowMs, String detail) {
        ProactiveEcosystemCoverageStore.Event event = ProactiveEcosystemCoverageStore.Event.create(
                stage, surface, env.environmentIdentity(), env.sessionIdentity(),
                current.environment().reloadEpoch(), current.canonicalIdentity(),
                evidence, nowMs, detail);
        ProactiveEcosystemCoverageStore.AppendResult result = store.append(event);
        return result == ProactiveEcosystemCoverageStore.AppendResult.APPENDED;
    }

    /**
     * Builds the pulse inventory keyed by semantic key, where the first surface added for a key
     * wins. It sorts the result by external hint priority, then kind priority, then semantic key.
     */
    private List<ProactiveEcosystemSurface> inventory(CurrentDecisionContext current,
            Map<String, String> mods, Collection<TargetIdentity> observedTargets,
            EnvironmentIdentity env,
            CrossEnvironmentReusableKnowledgeExchangeBridge.ExplorationHints externalHints) {
        LinkedHashMap<String, ProactiveEcosystemSurface> out = new LinkedHashMap<>();
        SortedSet<String> primitives = ProactiveEcosystemSurface.baselineObservationPrimitives();
        // Root surfaces are rebuilt only when the exact pack or runtime side changes.
        String staticKey = env.packExactId() + "|" + env.runtimeSide();
        if (!staticKey.equals(cachedStaticInventoryKey)) {
            // Roots are the ecosystem root, the minecraft and forge modules, twelve subsystem
            // domains and one module per mod. On later calls with the same key, the mod map and
            // versions passed in are not consulted.
            LinkedHashMap<String, ProactiveEcosystemSurface> roots = new LinkedHashMap<>();
            String ecosystemKey = scopedSemantic(env.runtimeSide(), "ecosystem");
            add(roots, ProactiveEcosystemSurface.create(ecosystemKey,
                    ProactiveEcosystemSurface.Kind.ECOSYSTEM_ROOT,
                    "ecosystem", "", ProactiveEcosystemSurface.Domain.ECOSYSTEM,
                    "", "", "", env.runtimeSide(), env.packFamilyId(),
                    env.packExactId(), primitives, Set.of(env.environmentIdentity())));
            String mcVersion = current.environment().minecraftVersion();
            add(roots, ProactiveEcosystemSurface.create(
                    scopedSemantic(env.runtimeSide(), "module:minecraft"),
                    ProactiveEcosystemSurface.Kind.VANILLA_ROOT, "minecraft", mcVersion,
                    ProactiveEcosystemSurface.Domain.MODULE, ecosystemKey, "", "",
                    env.runtimeSide(), env.packFamilyId(), env.packExactId(), primitives,
                    Set.of("minecraft:" + mcVersion)));
            // A missing forgeVersion attribute yields version unknown and evidence forge:unknown.
            String forgeVersion = current.environment().stableAttributes()
                    .getOrDefault("forgeVersion", "unknown");
            add(roots, ProactiveEcosystemSurface.create(
                    scopedSemantic(env.runtimeSide(), "module:forge"),
                    ProactiveEcosystemSurface.Kind.LOADER_ROOT, "forge", forgeVersion,
                    ProactiveEcosystemSurface.Domain.LOADER, ecosystemKey, "", "",
                    env.runtimeSide(), env.packFamilyId(), env.packExactId(), primitives,
                    Set.of("forge:" + forgeVersion)));
            for (ProactiveEcosystemSurface.Domain domain : List.of(
                    ProactiveEcosystemSurface.Domain.SCHEDULER_TICK,
                    ProactiveEcosystemSurface.Domain.CHUNK,
                    ProactiveEcosystemSurface.Domain.ENTITY,
                    ProactiveEcosystemSurface.Domain.BLOCK_ENTITY,
                    ProactiveEcosystemSurface.Domain.NETWORK,
                    ProactiveEcosystemSurface.Domain.IO,
                    ProactiveEcosystemSurface.Domain.RESOURCE,
                    ProactiveEcosystemSurface.Domain.EVENT,
                    ProactiveEcosystemSurface.Domain.PATHFINDING,
                    ProactiveEcosystemSurface.Domain.RENDER,
                    ProactiveEcosystemSurface.Domain.MEMORY_GC,
                    ProactiveEcosystemSurface.Domain.JVM)) {
                String key = scopedSemantic(env.runtimeSide(),
                        "subsystem:" + domain.name().toLowerCase(Locale.ROOT));
                add(roots, ProactiveEcosystemSurface.create(key,
                        ProactiveEcosystemSurface.Kind.SUBSYSTEM_ROOT, "ecosystem",
                        "", domain, ecosystemKey, "", "",
                        env.runtimeSide(), env.packFamilyId(), env.packExactId(),
                        primitives, Set.of("primitive-domain:" + domain.name())));
            }
            // Sorting mod ids makes root order deterministic. Ids are trimmed and lower-cased, so
            // two entries that normalize alike keep only the first in sorted order. A mod named
            // minecraft or forge is dropped because those module keys already exist.
            TreeMap<String, String> orderedMods = new TreeMap<>();
            orderedMods.putAll(mods);
            for (Map.Entry<String, String> mod : orderedMods.entrySet()) {
                String id = mod.getKey().trim().toLowerCase(Locale.ROOT);
                if (id.isBlank()) continue;
                add(roots, ProactiveEcosystemSurface.create(
                        scopedSemantic(env.runtimeSide(), "module:" + id),
                        ProactiveEcosystemSurface.Kind.MOD_ROOT, id, mod.getValue(),
                        ProactiveEcosystemSurface.Domain.MODULE, ecosystemKey, "", "",
                        env.runtimeSide(), env.packFamilyId(), env.packExactId(),
                        primitives, Set.of("mod:" + id + "@" + mod.getValue())));
            }
            cachedStaticInventory = List.copyOf(roots.values());
            cachedStaticInventoryKey = staticKey;
        }
        // Cached roots go in first, so an observed surface cannot replace a root with the same
        // semantic key.
        for (ProactiveEcosystemSurface surface : cachedStaticInventory) add(out, surface);
        int targetCount = 0;
        for (TargetIdentity target : observedTargets) {
            // The counter is checked before incrementing, so exactly the first 64 targets are
            // taken; a null entry ends the scan.
            if (target == null || targetCount++ >= MAX_HOTSPOT_TARGETS) break;
            String semantic = scopedSemantic(env.runtimeSide(), targetSemantic(target));
            // Targets without a mod id belong to minecraft when their origin is VANILLA and to
            // unknown otherwise. Their parent is that owner's module key.
            String owner = target.modId().isBlank()
                    ? target.origin() == TargetIdentity.Origin.VANILLA ? "minecraft" : "unknown"
                    : target.modId();
            String parent = scopedSemantic(env.runtimeSide(), "module:" + owner);
            add(out, ProactiveEcosystemSurface.create(semantic,
                    ProactiveEcosystemSurface.Kind.OBSERVED_TARGET, owner,
                    target.modVersion(), ProactiveEcosystemSurface.from(target.subsystem()),
                    parent, targetKey(target, env.runtimeSide()),
                    groupKey(target, env.runtimeSide()), env.runtimeSide(),
                    env.packFamilyId(), env.packExactId(), primitives,
                    Set.of("runtime-target:" + target.stableKey())));
        }
        // The exact current target gets its own exact: semantic key. Its owner falls back from mod
        // id to owner id to unknown, and it uses the descriptor's own target and group keys.
        TargetDescriptor exact = current.target();
        if (exact != null) {
            String semantic = scopedSemantic(env.runtimeSide(),
                    "exact:" + exact.stableTargetIdentity());
            String owner = !exact.modId().isBlank() ? exact.modId()
                    : !exact.ownerId().isBlank() ? exact.ownerId() : "unknown";
            add(out, ProactiveEcosystemSurface.create(semantic,
                    ProactiveEcosystemSurface.Kind.OBSERVED_TARGET, owner,
                    exact.modVersion(), ProactiveEcosystemSurface.from(exact.subsystem()),
                    scopedSemantic(env.runtimeSide(), "module:" + owner), exact.targetKey().value(),
                    exact.groupKey().value(), env.runtimeSide(), env.packFamilyId(),
                    env.packExactId(), primitives,
                    Set.of("exact-target:" + exact.descriptorHash(),
                            "context:" + current.canonicalIdentity())));
        }
        ArrayList<ProactiveEcosystemSurface> values = new ArrayList<>(out.values());
        // Priority is negated so higher hint priority sorts first. For two unhinted surfaces, an
        // exact executable one (0) precedes a subsystem root (2); semantic key breaks the
        // remaining ties.
        values.sort(Comparator
                .comparingInt((ProactiveEcosystemSurface hinted) -> -(externalHints == null
                        ? 0 : externalHints.priority(hinted)))
                .thenComparingInt(ProactiveEcosystemDiscoveryEngine::priority)
                .thenComparing(ProactiveEcosystemSurface::semanticKey));
        return List.copyOf(values);
    }

    /**
     * Lower sorts earlier: exact executable, then other observed targets, subsystem roots, fixed
     * roots, and mod roots last.
     */
    private static int priority(ProactiveEcosystemSurface surface) {
        if (surface.exactExecutableSurface()) return 0;
        if (surface.kind() == ProactiveEcosystemSurface.Kind.OBSERVED_TARGET) return 1;
        if (surface.kind() == ProactiveEcosystemSurface.Kind.SUBSYSTEM_ROOT) return 2;
        if (surface.kind() == ProactiveEcosystemSurface.Kind.ECOSYSTEM_ROOT
                || surface.kind() == ProactiveEcosystemSurface.Kind.VANILLA_ROOT
                || surface.kind() == ProactiveEcosystemSurface.Kind.LOADER_ROOT) return 3;
        return 4;
    }

    /**
     * putIfAbsent keeps the first surface for a semantic key; later duplicates are discarded.
     */
    private static void add(Map<String, ProactiveEcosystemSurface> out,
            ProactiveEcosystemSurface surface) {
        out.putIfAbsent(surface.semanticKey(), surface);
    }

    /**
     * Only the CLIENT side is prefixed, so module:forge becomes side:client:module:forge there and
     * stays unchanged on any other side.
     */
    private static String scopedSemantic(String runtimeSide, String semantic) {
        String exact = ContractValues.requireText(semantic, "semantic");
        return CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.CLIENT.name()
                .equals(runtimeSide) ? "side:client:" + exact : exact;
    }

    /**
     * Client and non-client runtimes derive target keys through different runtime contexts, so
     * observed keys match what each side registers.
     */
    private static String targetKey(TargetIdentity target, String runtimeSide) {
        return CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.CLIENT.name()
                .equals(runtimeSide)
                ? ClientObservedTargetRuntimeContext.targetKey(target).value()
                : GeneratedObservedTargetRuntimeContext.targetKey(target).value();
    }

    /**
     * Group keys follow the same side split as target keys.
     */
    private static String groupKey(TargetIdentity target, String runtimeSide) {
        return CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.CLIENT.name()
                .equals(runtimeSide)
                ? ClientObservedTargetRuntimeContext.groupKey(target).value()
                : GeneratedObservedTargetRuntimeContext.groupKey(target).value();
    }

    /**
     * Hashes the target's origin, mod, stable key and subsystem, so the same target always gets
     * the same semantic key within one runtime side.
     */
    private static String targetSemantic(TargetIdentity target) {
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "origin", target.origin().name());
        ContractValues.appendCanonical(out, "mod", target.modId());
        ContractValues.appendCanonical(out, "stable", target.stableKey());
        ContractValues.appendCanonical(out, "subsystem", target.subsystem().name());
        return "runtime-target:sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Each attribute is used only when it is a well-formed sha256 hash. Otherwise the family
     * hashes the mod-set fingerprint (or the environment fingerprint), the session hashes the
     * runtime and world identities, and the exact pack and identity use the fingerprint hash.
     */
    private static EnvironmentIdentity environment(CurrentDecisionContext current) {
        Map<String, String> attributes = current.environment().stableAttributes();
        String family = validHash(attributes.get("packFamilyId"))
                ? attributes.get("packFamilyId")
                : "sha256:" + ContractValues.sha256("family|"
                + attributes.getOrDefault("modSetFingerprint",
                        current.environment().fingerprintHash()));
        String exact = validHash(attributes.get("packExactId"))
                ? attributes.get("packExactId") : current.environment().fingerprintHash();
        String session = validHash(attributes.get("sessionId"))
                ? attributes.get("sessionId") : "sha256:" + ContractValues.sha256("session|"
                + current.environment().runtimeIdentity() + "|"
                + current.environment().worldIdentity());
        String identity = validHash(attributes.get("environmentHierarchy"))
                ? attributes.get("environmentHierarchy") : current.environment().fingerprintHash();
        // runtimeSide is taken as given, without hash validation, falling back to the
        // environment's side.
        String side = attributes.getOrDefault("runtimeSide", current.environment().side());
        return new EnvironmentIdentity(identity, family, exact, session, side);
    }

    /**
     * Accepts only the prefix sha256: followed by exactly 64 lowercase hex digits; uppercase
     * digits fail.
     */
    private static boolean validHash(String value) {
        return value != null && value.matches("sha256:[0-9a-f]{64}");
    }

    /**
     * Identities derived once per pulse and shared by every surface, event and directive built in
     * it.
     */
    private record EnvironmentIdentity(String environmentIdentity, String packFamilyId,
            String packExactId, String sessionIdentity, String runtimeSide) {}

    /**
     * Blocked results carry zero counters, no directive and an empty pack id.
     */
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, 0, 0, 0, 0, 0, null, "", detail);
    }
}
