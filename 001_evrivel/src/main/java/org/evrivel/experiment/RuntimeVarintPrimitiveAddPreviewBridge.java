/*
 * Turns one coherent runtime decision snapshot into at most one preview of a child strategy that
 * adds a VARINT_FAST primitive to an eligible parent. `evaluate` first checks that the snapshot,
 * the current context and the detection all agree on generation, sources and context. It then
 * walks candidates in sorted id order, keeping only parents that pass the structural filter and
 * have stable-positive exact-context knowledge. For each such parent it builds a hypothesis, binds
 * it through the authority, synthesizes a child and wraps it as a preview plus a chain. The first
 * pair not emitted before wins, and `emitted` keeps that dedupe memory across calls.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.target.TargetIdentity;

public final class RuntimeVarintPrimitiveAddPreviewBridge {
    public static final String ADAPTER_IDENTITY =
            "ao:runtime-varint-primitive-add-bound-v1";

    /**
     * BLOCKED comes from missing or stale inputs, INSUFFICIENT_EVIDENCE means no chain was
     * produced, and PREVIEW_GENERATED means exactly one chain and preview were produced.
     */
    public enum Status {
        PREVIEW_GENERATED,
        INSUFFICIENT_EVIDENCE,
        BLOCKED
    }

    public record Result(
            Status status,
            RuntimeOptimizationHypothesisBridge.Result delegate,
            String detail,
            int proposalsEvaluated
    ) {
        /**
         * A null status or delegate throws NullPointerException, a null detail becomes the empty
         * string, and a negative count is rejected.
         */
        public Result {
            status = Objects.requireNonNull(status, "status");
            delegate = Objects.requireNonNull(delegate, "delegate");
            detail = detail == null ? "" : detail;
            if (proposalsEvaluated < 0) {
                throw new IllegalArgumentException("negative proposals");
            }
        }
    }

    /**
     * One authority instance lives for the bridge's lifetime and is reused on every evaluate call.
     */
    private final FbbVarintPrimitiveAddAuthority authority =
            new FbbVarintPrimitiveAddAuthority();
    /**
     * Holds "hypothesisIdentity|childIdentity" keys in insertion order across calls, so a pair
     * already previewed is skipped later. Only evaluate touches it, and evaluate is synchronized.
     */
    private final LinkedHashSet<String> emitted = new LinkedHashSet<>();

    /**
     * The method is synchronized because it reads and trims the shared emitted set. Every exit
     * returns a Result; when inputs are missing or stale it returns BLOCKED rather than throwing.
     */
    public synchronized Result evaluate(
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            ExperimentOpportunityDetection detection,
            Map<String, StrategySpec> strategiesByCandidateId,
            String actionId,
            TargetIdentity.Subsystem subsystem
    ) {
        // Any missing argument blocks the call with zero proposals evaluated, before any candidate
        // is inspected.
        if (coherent == null || current == null || detection == null
                || strategiesByCandidateId == null || actionId == null
                || subsystem == null) {
            return blocked("incomplete VARINT_FAST structural input");
        }
        // The detection must describe this exact snapshot. Its generation must equal the
        // snapshot's, its source identity must equal one recomputed from the snapshot sources, and
        // its context identity must equal the current one. It must also carry a non-blank runtime
        // binding identity, because every chain is bound to it.
        if (!coherent.ready()
                || current.availability()
                != CurrentDecisionContext.Availability.DESCRIBED
                || detection.status()
                != ExperimentOpportunityDetection.Status.READY
                || detection.coherentGeneration() != coherent.generationId()
                || !detection.coherentSourceIdentity().equals(
                        ModernDecisionEvidence.coherentSourceIdentity(
                                coherent.sources()))
                || !detection.contextIdentity().equals(
                        current.canonicalIdentity())
                || detection.runtimeBindingIdentity().isBlank()) {
            return blocked("stale or incomplete VARINT_FAST structural freshness");
        }
        // Builds a duplicate-free lookup of all offered specs keyed by identity string, which
        // GenerativeIntent.from uses later. If two distinct specs share an identity value, the
        // later one in sorted order overwrites the earlier one in the map.
        var pool = strategiesByCandidateId.values().stream()
                .distinct()
                .sorted(Comparator.comparing(value -> value.identity().value()))
                .toList();
        Map<String, StrategySpec> poolByIdentity = new TreeMap<>();
        pool.forEach(value -> poolByIdentity.put(
                value.identity().value(), value));
        ArrayList<RuntimeOptimizationHypothesisBridge.Chain> chains =
                new ArrayList<>();
        ArrayList<GeneratedCandidatePreview> previews = new ArrayList<>();
        int proposals = 0;
        // Copying into a TreeMap makes the scan order deterministic by candidate id, so the same
        // inputs always pick the same first child. A null candidate id makes the copy throw.
        for (var entry : new TreeMap<String, StrategySpec>(
                strategiesByCandidateId).entrySet()) {
            String candidateId = entry.getKey();
            StrategySpec parent = entry.getValue();
            if (!eligibleParent(parent)) continue;
            CandidateKnowledgeSnapshot.CandidateKnowledge knowledge =
                    coherent.knowledge().candidates().get(candidateId);
            if (knowledge == null) continue;
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact =
                    knowledge.exactContexts().get(CandidateKnowledgeAccumulator.exactContextKey(current));
            if (!stablePositive(exact)) continue;
            // Counts candidates that reach hypothesis building, even if binding, synthesis or
            // dedupe later rejects them. Example: ids a, b and c, where a and b are
            // stable-positive, a fails binding and b succeeds; the loop breaks at b with proposals
            // = 2.
            proposals++;
            String observationIdentity = observation(
                    parent, candidateId, current, coherent, detection, exact);
            String evidenceGap = gap(parent, candidateId, current);
            String provenance = "runtime-varint-primitive-add:"
                    + detection.detectionIdentity();
            // The freshness binding copies the detection's generation, source identity, server
            // session and reload epoch, so the hypothesis stays tied to the snapshot that was
            // validated above.
            OptimizationHypothesis hypothesis = OptimizationHypothesis.create(
                    Set.of(observationIdentity), parent.target(),
                    current.canonicalIdentity(), Set.of(parent.identity().value()),
                    candidateId, evidenceGap,
                    Set.of(
                            "stable-positive-exact-context",
                            "varint-fast-structural-gap"),
                    OptimizationHypothesis.TransformationClass.PRIMITIVE_ADD,
                    OptimizationHypothesis.Direction.INFORMATION_SEEKING,
                    1.0, 0.0,
                    Set.of(
                            OptimizationHypothesis.Reason.EXPLICIT_EVIDENCE_GAP,
                            OptimizationHypothesis.Reason.INFORMATION_GAIN,
                            OptimizationHypothesis.Reason.BOUNDED_EXPERIMENT_COST,
                            OptimizationHypothesis.Reason
                                    .BOTTLENECK_CAPABILITY_MATCH),
                    provenance,
                    new OptimizationHypothesis.FreshnessBinding(
                            Long.toString(detection.coherentGeneration()),
                            detection.coherentSourceIdentity(),
                            Long.toString(detection.serverSessionId()),
                            detection.reloadEpoch()),
                    "primitive", "VARINT_FAST");
            FbbVarintPrimitiveAddAuthority.Result bound =
                    authority.bind(parent, hypothesis);
            // A parent the authority refuses is skipped quietly and the scan moves on to the next
            // candidate id.
            if (bound.status()
                    != FbbVarintPrimitiveAddAuthority.Status.BOUND) continue;
            StrategySpec child = bound.strategySpec();
            GenerativeCandidateSynthesizer.Result synthesized =
                    new GenerativeCandidateSynthesizer()
                            .synthesize(child, actionId, subsystem);
            if (!synthesized.synthesized()) continue;
            var candidate = synthesized.candidate().candidate();
            GenerativeIntent intent = GenerativeIntent.from(
                    hypothesis, poolByIdentity);
            // The preview records whether the child validates, its blast radius and its rollback
            // level, with both trailing flags fixed to false.
            GeneratedCandidatePreview preview = new GeneratedCandidatePreview(
                    candidate.candidateId().value(), child.identity().value(),
                    new TreeSet<>(
                            child.lineage().parentSpecIdentities()),
                    hypothesis.identity(), hypothesis.identity(),
                    child.binding().state(),
                    new StrategySpecValidator().validate(child).valid(),
                    child.safety().maximumBlastRadius().name(),
                    child.rollback().level().name(),
                    false, false);
            GeneratedCandidatePreviewService.Result delegate =
                    new GeneratedCandidatePreviewService.Result(
                            true,
                            GeneratedCandidatePreviewService.Reason
                                    .PREVIEW_READY,
                            intent,
                            child,
                            candidate,
                            preview);
            // The dedupe check comes after binding and synthesis, so a repeated pair still pays
            // for that work before it is skipped in favour of the next candidate.
            String dedupe = hypothesis.identity() + "|" + child.identity().value();
            if (!emitted.add(dedupe)) continue;
            // Keep only the most recent emitted keys, dropping the oldest first.
            while (emitted.size() > 128) {
                // The iterator's first element is the oldest insertion, and the key just added is
                // last. With the cap at 128, the new key is never the one evicted.
                emitted.remove(emitted.iterator().next());
            }
            previews.add(preview);
            chains.add(RuntimeOptimizationHypothesisBridge.Chain.create(
                    questionForChain(observationIdentity, parent, candidateId,
                            current, detection, evidenceGap, provenance,
                            hypothesis),
                    hypothesis,
                    delegate,
                    detection.runtimeBindingIdentity()));
            // Stops at the first emitted child, so each call yields at most one preview and one
            // chain.
            break;
        }
        // Reports how many candidates were tried even when none produced a chain, which separates
        // "nothing eligible" (0) from "eligible but bound, synthesized or deduped away" (>0).
        if (chains.isEmpty()) {
            return new Result(
                    Status.INSUFFICIENT_EVIDENCE,
                    new RuntimeOptimizationHypothesisBridge.Result(
                            RuntimeOptimizationHypothesisBridge.Status
                                    .NO_HYPOTHESIS,
                            Set.of(RuntimeOptimizationHypothesisBridge.Reason
                                    .ENGINE_NO_HYPOTHESIS),
                            List.of(),
                            List.of()),
                    "no stable-positive exact FBB false-state is ready for VARINT_FAST primitive add",
                    proposals);
        }
        return new Result(Status.PREVIEW_GENERATED,
                new RuntimeOptimizationHypothesisBridge.Result(
                        RuntimeOptimizationHypothesisBridge.Status
                                .PREVIEW_GENERATED,
                        Set.of(RuntimeOptimizationHypothesisBridge.Reason
                                .PREVIEWS_READY),
                        List.copyOf(previews),
                        List.copyOf(chains)),
                "exact executable VARINT_FAST structural child generated",
                proposals);
    }

    /**
     * A parent qualifies only if all of these hold: it is bound to the fixed physical-state
     * implementation key, it has EXACT rollback, its lineage generation is below 8 (0 to 7), it
     * validates, it has a boolean varintFast parameter equal to "false", and it has a BATCH
     * primitive but no VARINT_FAST primitive.
     */
    private static boolean eligibleParent(StrategySpec parent) {
        if (parent == null
                || parent.binding().state()
                != StrategySpec.BindingState.BOUND
                || !("org.evrivel.FriendlyByteBufPilotIntervention"
                        + "#physical-state-v1").equals(
                        parent.binding().implementationKey())
                || parent.rollback() == null
                || parent.rollback().level() != StrategySpec.RollbackLevel.EXACT
                || parent.lineage().generation() >= 8
                || !new StrategySpecValidator().validate(parent).valid()) {
            return false;
        }
        // A missing parameter, a non-boolean type, or any value other than the exact string
        // "false" (including "FALSE") disqualifies the parent.
        var fast = parent.parameters().get("varintFast");
        if (fast == null || fast.type() != StrategySpec.ParameterType.BOOLEAN
                || !"false".equals(fast.value())) return false;
        boolean hasBatch = false;
        // A VARINT_FAST primitive disqualifies the parent wherever it appears in the list, even
        // after a BATCH has been seen.
        for (var primitive : parent.primitives()) {
            if ("VARINT_FAST".equals(primitive.kind().value())) return false;
            if ("BATCH".equals(primitive.kind().value())) hasBatch = true;
        }
        return hasBatch;
    }

    /**
     * Demands unanimous, hazard-free evidence. There must be at least one positive and zero
     * negative eligible units, at least two independent sessions, no unsafe, semantic or rollback
     * failures, and no conflicts. Example: 5 positive units from 1 session fails on the session
     * count alone.
     */
    private static boolean stablePositive(
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact
    ) {
        if (exact == null) return false;
        var support = exact.support();
        var hazards = exact.hazards();
        var direction = exact.direction();
        return support.positiveEligible() > 0L
                && support.negativeEligible() == 0L
                && support.independentSessions() >= 2L
                && hazards.unsafe() == 0L
                && hazards.semanticFailures() == 0L
                && hazards.rollbackFailures() == 0L
                && direction.negativeEligible() == 0L
                && direction.conflictedUnits() == 0L
                && !direction.withinContextConflict()
                && direction.conflictRate() == 0D;
    }

    /**
     * Hashes the candidate, strategy, context, generation, source and the support summary's text
     * form. Any change in generation or in the support counts gives a new observation identity,
     * even for the same parent and candidate.
     */
    private static String observation(
            StrategySpec parent,
            String candidateId,
            CurrentDecisionContext current,
            CoherentDecisionInputSnapshot coherent,
            ExperimentOpportunityDetection detection,
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact
    ) {
        StringBuilder out = new StringBuilder(512);
        ContractValues.appendCanonical(out, "kind",
                "fbb-varint-primitive-add-v1");
        ContractValues.appendCanonical(out, "candidate", candidateId);
        ContractValues.appendCanonical(out, "strategy",
                parent.identity().value());
        ContractValues.appendCanonical(out, "context",
                current.canonicalIdentity());
        ContractValues.appendCanonical(out, "generation",
                Long.toString(coherent.generationId()));
        ContractValues.appendCanonical(out, "source",
                detection.coherentSourceIdentity());
        ContractValues.appendCanonical(out, "support",
                exact.support().toString());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Unlike the observation, this hash leaves out generation and support. The same candidate,
     * strategy and context therefore name the same evidence gap across snapshots.
     */
    private static String gap(
            StrategySpec parent,
            String candidateId,
            CurrentDecisionContext current
    ) {
        StringBuilder out = new StringBuilder(320);
        ContractValues.appendCanonical(out, "kind",
                "unmeasured-varint-fast-primitive");
        ContractValues.appendCanonical(out, "candidate", candidateId);
        ContractValues.appendCanonical(out, "strategy",
                parent.identity().value());
        ContractValues.appendCanonical(out, "context",
                current.canonicalIdentity());
        ContractValues.appendCanonical(out, "primitive", "VARINT_FAST");
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Restates the hypothesis as a question for the chain: the same observation, gap, target,
     * context and provenance, the hypothesis freshness, and a single PRIMITIVE_ADD proposal that
     * points back at the hypothesis identity.
     */
    private static ObservedOptimizationQuestion questionForChain(
            String observationIdentity,
            StrategySpec parent,
            String candidateId,
            CurrentDecisionContext current,
            ExperimentOpportunityDetection detection,
            String evidenceGap,
            String provenance,
            OptimizationHypothesis hypothesis
    ) {
        ObservedOptimizationQuestion.Proposal proposal =
                new ObservedOptimizationQuestion.Proposal(
                        OptimizationHypothesis.TransformationClass
                                .PRIMITIVE_ADD,
                        Set.of(parent.identity().value()),
                        "primitive", "VARINT_FAST",
                        OptimizationHypothesis.Direction.INFORMATION_SEEKING,
                        1.0, 0.0, false, candidateId, hypothesis.identity());
        return new ObservedOptimizationQuestion(
                observationIdentity,
                parent.target(),
                current.canonicalIdentity(),
                evidenceGap,
                Set.of(
                        "stable-positive-exact-context",
                        "varint-fast-structural-gap"),
                Set.of("target:" + parent.target()),
                Set.of(
                        "exact-context-causal-knowledge",
                        "exact-fbb-physical-readback"),
                Set.of(current.canonicalIdentity()),
                true, false, false, provenance, hypothesis.freshness(),
                List.of(proposal));
    }

    /**
     * Pairs the outer BLOCKED status with a DEGRADED_INPUT delegate and empty preview and chain
     * lists. The proposal count is fixed at zero because no candidate was examined.
     */
    private static Result blocked(String detail) {
        return new Result(
                Status.BLOCKED,
                new RuntimeOptimizationHypothesisBridge.Result(
                        RuntimeOptimizationHypothesisBridge.Status
                                .DEGRADED_INPUT,
                        Set.of(RuntimeOptimizationHypothesisBridge.Reason
                                .SOURCE_DEGRADED),
                        List.of(),
                        List.of()),
                detail,
                0);
    }
}
