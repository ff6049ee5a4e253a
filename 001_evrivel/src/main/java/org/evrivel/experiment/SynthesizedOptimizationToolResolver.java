/*
 * Picks, for each tool identity in the stored snapshot, the first stored support that the current
 * registry and coherent snapshot still back. All inputs must be present, the snapshot ready and
 * neither store degraded; otherwise the result is BLOCKED with an empty map. A support is live
 * only when every one of its candidates is registered, TRUSTED with an authority scope and
 * disposition events, produced by one of the tool's strategies, and stable by the stable check.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/** Resolves active tools from stored tool support and one current coherent read. */
public final class SynthesizedOptimizationToolResolver {

    public enum Status { ACTIVE, NONE_ACTIVE, BLOCKED }

    public record Result(
            Status status,
            SortedMap<String, SynthesizedOptimizationTool> activeTools,
            int supportsExamined,
            String detail) {}

    public Result resolve(
            SynthesizedOptimizationToolStore.Snapshot stored,
            CoherentDecisionInputSnapshot coherent,
            GeneratedCandidateRegistry.Snapshot registry) {
        // Null target and group select every stored support instead of one target and group slice.
        return resolve(stored, coherent, registry, null, null);
    }

    public Result resolve(
            SynthesizedOptimizationToolStore.Snapshot stored,
            CoherentDecisionInputSnapshot coherent,
            GeneratedCandidateRegistry.Snapshot registry,
            String exactTarget,
            String exactGroup) {
        if (stored == null || coherent == null || registry == null || !coherent.ready()) {
            return blocked("coherent inputs required");
        }
        if (stored.health().status() == SynthesizedOptimizationToolStore.Status.DEGRADED
                || registry.health().status() == GeneratedCandidateRegistry.Status.DEGRADED) {
            return blocked("tool or candidate registry degraded");
        }
        // Filtering needs both target and group to be non-null; if only one is given, all supports
        // are used.
        SortedMap<String, List<SynthesizedOptimizationTool>> source =
                exactTarget != null && exactGroup != null
                        ? stored.supportsFor(exactTarget, exactGroup)
                        : stored.supportsByToolIdentity();
        var active = new TreeMap<String, SynthesizedOptimizationTool>();
        int examined = 0;
        // The first live support for each identity wins and the rest are skipped, so examined
        // counts only supports actually checked; for example, three supports where the second is
        // live add two.
        for (Map.Entry<String, List<SynthesizedOptimizationTool>> entry : source.entrySet()) {
            for (var support : entry.getValue()) {
                examined++;
                if (supportLive(support, coherent, registry)) {
                    active.put(entry.getKey(), support);
                    break;
                }
            }
        }
        if (active.isEmpty()) {
            return new Result(
                    Status.NONE_ACTIVE, Collections.unmodifiableSortedMap(active),
                    examined, "no synthesized tool has currently live TRUSTED support");
        }
        return new Result(
                Status.ACTIVE, Collections.unmodifiableSortedMap(active), examined,
                "synthesized tools are backed by current existing lifecycle/knowledge authority");
    }

    private static boolean supportLive(
            SynthesizedOptimizationTool tool,
            CoherentDecisionInputSnapshot coherent,
            GeneratedCandidateRegistry.Snapshot registry) {
        // A support with no candidates is never live; otherwise a single failing candidate makes
        // the whole support not live.
        if (tool == null || tool.supportingCandidateIds().isEmpty()) {
            return false;
        }
        for (var candidateId : tool.supportingCandidateIds()) {
            var registration = registry.registrations().get(candidateId);
            var lifecycle = coherent.lifecycle().candidates().get(candidateId);
            var knowledge = coherent.knowledge().candidates().get(candidateId);
            if (registration == null || lifecycle == null || knowledge == null
                    || lifecycle.effectiveDisposition()
                    != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                    || lifecycle.authorityScope() == null
                    || lifecycle.dispositionEventIds().isEmpty()
                    || !tool.supportingStrategyIdentities()
                    .contains(registration.strategySpec().identity().value())
                    || !stable(knowledge.global())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires at least two eligible and two positive experiments across at least two independent
     * sessions, with no negative results, no unsafe, semantic or rollback hazards, and no
     * direction conflict of any kind. For example, 3 eligible, 3 positive and 2 sessions with
     * everything else zero passes, while one negative result fails.
     */
    static boolean stable(CandidateKnowledgeSnapshot.GlobalCandidateKnowledge global) {
        if (global == null) return false;
        var support = global.support();
        var hazards = global.hazards();
        var direction = global.direction();
        return support.eligibleExperiments() >= 2L
                && support.positiveEligible() >= 2L
                && support.negativeEligible() == 0L
                && support.independentSessions() >= 2L
                && hazards.unsafe() == 0L
                && hazards.semanticFailures() == 0L
                && hazards.rollbackFailures() == 0L
                && direction.negativeEligible() == 0L
                && direction.conflictedUnits() == 0L
                && !direction.withinContextConflict()
                && !direction.crossContextHeterogeneity()
                && direction.conflictRate() == 0d;
    }

    /**
     * Blocked results carry an empty map and zero supports examined, because they return before
     * any support is checked.
     */
    private static Result blocked(String detail) {
        return new Result(
                Status.BLOCKED, Collections.unmodifiableSortedMap(new TreeMap<>()),
                0, detail);
    }
}
