/*
 * Turns a runtime opportunity detection into at most one information-seeking experiment that
 * removes the VARINT_FAST primitive from a bound BATCH+VARINT_FAST parent strategy. evaluate first
 * checks that the coherent snapshot, current context and detection are present and agree with one
 * another, and returns BLOCKED if they do not. It then walks candidates in sorted id order, keeps
 * parents that pass eligibleParent and have stable-positive exact-context knowledge, and builds a
 * hypothesis for each. The authority binds that hypothesis into a child spec, and the synthesizer
 * lowers the child into a candidate and preview. The emitted key set is shared across calls and
 * guarded by the synchronized evaluate, so a chain already emitted is skipped on later calls.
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

/** Runtime adapter for parent-bound VARINT_FAST primitive-remove ablation. */
public final class RuntimeVarintPrimitiveRemovePreviewBridge {
    public static final String ADAPTER_IDENTITY = "ao:runtime-varint-primitive-remove-bound-v1";

    public enum Status {
        PREVIEW_GENERATED,
        INSUFFICIENT_EVIDENCE,
        BLOCKED
    }

    /**
     * Outcome of one evaluate call: the bridge status, the hypothesis-bridge result that carries
     * previews and chains, a human-readable detail, and how many candidates reached hypothesis
     * construction.
     */
    public record Result(
            Status status,
            RuntimeOptimizationHypothesisBridge.Result delegate,
            String detail,
            int proposalsEvaluated) {
        /**
         * A null detail becomes the empty string, while a null status or delegate and a negative
         * proposal count are rejected.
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
     * Turns a parent spec plus a PRIMITIVE_REMOVE hypothesis into a bound child spec, and is
     * reused for every call on this bridge.
     */
    private final FbbVarintPrimitiveRemoveAuthority authority = new FbbVarintPrimitiveRemoveAuthority();
    /**
     * Holds "hypothesisIdentity|childIdentity" keys in insertion order across calls, so the oldest
     * key is evicted first once the cap is passed.
     */
    private final LinkedHashSet<String> emitted = new LinkedHashSet<>();

    /**
     * Returns PREVIEW_GENERATED with exactly one preview and chain, INSUFFICIENT_EVIDENCE when no
     * candidate survives every filter, or BLOCKED for missing or stale input.
     */
    public synchronized Result evaluate(
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            ExperimentOpportunityDetection detection,
            Map<String, StrategySpec> strategiesByCandidateId,
            String actionId,
            TargetIdentity.Subsystem subsystem) {
        // Any null argument yields BLOCKED with zero proposals evaluated, before any state is read
        // or changed.
        if (coherent == null || current == null || detection == null || strategiesByCandidateId == null
                || actionId == null || subsystem == null) {
            return blocked("incomplete VARINT_FAST ablation input");
        }
        // The detection must describe the same coherent generation, the same source identity
        // (recomputed here from the snapshot's sources), and the same canonical context, and it
        // needs a non-blank runtime binding. Otherwise the evidence could belong to an older
        // snapshot.
        if (!coherent.ready() || current.availability() != CurrentDecisionContext.Availability.DESCRIBED
                || detection.status() != ExperimentOpportunityDetection.Status.READY
                || detection.coherentGeneration() != coherent.generationId()
                || !detection.coherentSourceIdentity().equals(
                        ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()))
                || !detection.contextIdentity().equals(current.canonicalIdentity())
                || detection.runtimeBindingIdentity().isBlank()) {
            return blocked("stale or incomplete VARINT_FAST ablation freshness");
        }

        // The pool passed to GenerativeIntent holds each distinct strategy once, sorted by
        // identity value. When two distinct specs share an identity value, the one later in sorted
        // order replaces the earlier one in poolByIdentity.
        var executablePool = strategiesByCandidateId.values().stream()
                .distinct()
                .sorted(Comparator.comparing(strategy -> strategy.identity().value()))
                .toList();
        var poolByIdentity = new TreeMap<String, StrategySpec>();
        executablePool.forEach(strategy -> poolByIdentity.put(strategy.identity().value(), strategy));
        var chains = new ArrayList<RuntimeOptimizationHypothesisBridge.Chain>();
        var previews = new ArrayList<GeneratedCandidatePreview>();
        int proposalsEvaluated = 0;
        // Copying into a TreeMap visits candidate ids in natural string order, so with eligible
        // candidates "a" and "b", "a" is always tried first. A null candidate id throws here.
        for (var entry : new TreeMap<>(strategiesByCandidateId).entrySet()) {
            var parent = entry.getValue();
            if (!eligibleParent(parent)) {
                continue;
            }
            var candidateId = entry.getKey();
            var knowledge = coherent.knowledge().candidates().get(candidateId);
            if (knowledge == null) {
                continue;
            }
            // Exact-context knowledge is looked up under the accumulator's key for the current
            // context.
            var exact = knowledge.exactContexts().get(CandidateKnowledgeAccumulator.exactContextKey(current));
            if (!stablePositive(exact)) {
                continue;
            }
            // Counts candidates that passed eligibility, knowledge and stability checks, even when
            // binding, synthesis or deduplication later skips them.
            proposalsEvaluated++;
            // Both values are content hashes, so the same parent, candidate and context always
            // yield the same gap. The observation additionally changes with generation, source and
            // support.
            var chainObservation = observation(parent, candidateId, current, coherent, detection, exact);
            var evidenceGap = gap(parent, candidateId, current);
            var provenance = "runtime-varint-primitive-remove:" + detection.detectionIdentity();
            // The hypothesis names the parent as its only source strategy and VARINT_FAST as both
            // of its primitive arguments. Its freshness binding is copied from the detection's
            // generation, source identity, server session and reload epoch.
            var hypothesis = OptimizationHypothesis.create(
                    Set.of(chainObservation),
                    parent.target(),
                    current.canonicalIdentity(),
                    Set.of(parent.identity().value()),
                    candidateId,
                    evidenceGap,
                    Set.of("stable-positive-exact-context", "varint-fast-ablation-gap"),
                    OptimizationHypothesis.TransformationClass.PRIMITIVE_REMOVE,
                    OptimizationHypothesis.Direction.INFORMATION_SEEKING,
                    1.0,
                    0.0,
                    Set.of(
                            OptimizationHypothesis.Reason.EXPLICIT_EVIDENCE_GAP,
                            OptimizationHypothesis.Reason.INFORMATION_GAIN,
                            OptimizationHypothesis.Reason.BOUNDED_EXPERIMENT_COST,
                            OptimizationHypothesis.Reason.BOTTLENECK_CAPABILITY_MATCH),
                    provenance,
                    new OptimizationHypothesis.FreshnessBinding(
                            Long.toString(detection.coherentGeneration()),
                            detection.coherentSourceIdentity(),
                            Long.toString(detection.serverSessionId()),
                            detection.reloadEpoch()),
                    "VARINT_FAST",
                    "VARINT_FAST");
            // Any status other than BOUND drops this candidate and moves to the next one.
            var bound = authority.bind(parent, hypothesis);
            if (bound.status() != FbbVarintPrimitiveRemoveAuthority.Status.BOUND) {
                continue;
            }
            var child = bound.strategySpec();
            // A fresh synthesizer lowers the child into a concrete candidate for this action and
            // subsystem, and an unsynthesized child is skipped.
            var lowered = new GenerativeCandidateSynthesizer().synthesize(child, actionId, subsystem);
            if (!lowered.synthesized()) {
                continue;
            }
            var candidate = lowered.candidate().candidate();
            var intent = GenerativeIntent.from(hypothesis, poolByIdentity);
            // The child's validation outcome is recorded in the preview but does not stop the
            // preview from being emitted.
            var preview = new GeneratedCandidatePreview(
                    candidate.candidateId().value(),
                    child.identity().value(),
                    new TreeSet<>(child.lineage().parentSpecIdentities()),
                    hypothesis.identity(),
                    hypothesis.identity(),
                    child.binding().state(),
                    new StrategySpecValidator().validate(child).valid(),
                    child.safety().maximumBlastRadius().name(),
                    child.rollback().level().name(),
                    false,
                    false);
            var delegate = new GeneratedCandidatePreviewService.Result(
                    true,
                    GeneratedCandidatePreviewService.Reason.PREVIEW_READY,
                    intent,
                    child,
                    candidate,
                    preview);
            // A key already present, including one from an earlier call, skips to the next
            // candidate rather than ending the loop.
            var dedupe = hypothesis.identity() + "|" + child.identity().value();
            if (!emitted.add(dedupe)) {
                continue;
            }
            // Evicts the oldest keys until at most 128 remain, so after eviction a long-evicted
            // chain can be emitted again.
            while (emitted.size() > 128) {
                emitted.remove(emitted.iterator().next());
            }
            previews.add(preview);
            chains.add(RuntimeOptimizationHypothesisBridge.Chain.create(
                    questionForChain(chainObservation, parent, candidateId, current, detection,
                            evidenceGap, provenance, hypothesis),
                    hypothesis,
                    delegate,
                    detection.runtimeBindingIdentity()));
            // Only the first newly emitted chain is kept per call.
            break;
        }
        // Even with no chain, proposalsEvaluated still reports how many candidates reached
        // hypothesis construction.
        if (chains.isEmpty()) {
            return new Result(
                    Status.INSUFFICIENT_EVIDENCE,
                    new RuntimeOptimizationHypothesisBridge.Result(
                            RuntimeOptimizationHypothesisBridge.Status.NO_HYPOTHESIS,
                            Set.of(RuntimeOptimizationHypothesisBridge.Reason.ENGINE_NO_HYPOTHESIS),
                            List.of(),
                            List.of()),
                    "no stable-positive exact BATCH+VARINT_FAST parent is ready for executable ablation",
                    proposalsEvaluated);
        }
        return new Result(
                Status.PREVIEW_GENERATED,
                new RuntimeOptimizationHypothesisBridge.Result(
                        RuntimeOptimizationHypothesisBridge.Status.PREVIEW_GENERATED,
                        Set.of(RuntimeOptimizationHypothesisBridge.Reason.PREVIEWS_READY),
                        List.copyOf(previews),
                        List.copyOf(chains)),
                "exact executable VARINT_FAST primitive-remove child generated",
                proposalsEvaluated);
    }

    /**
     * Accepts only a parent whose binding is BOUND to the FriendlyByteBuf physical-state
     * implementation key, whose rollback is EXACT, and whose lineage generation is below 8 (7
     * passes, 8 fails). It must also validate, have a BOOLEAN varintFast parameter equal to
     * "true", and have exactly the BATCH and VARINT_FAST primitives, with VARINT_FAST depending
     * only on BATCH.
     */
    private static boolean eligibleParent(StrategySpec parent) {
        if (parent == null || parent.binding().state() != StrategySpec.BindingState.BOUND
                || !"org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
                        .equals(parent.binding().implementationKey())) {
            return false;
        }
        if (parent.rollback() == null || parent.rollback().level() != StrategySpec.RollbackLevel.EXACT
                || parent.lineage().generation() >= 8
                || !new StrategySpecValidator().validate(parent).valid()) {
            return false;
        }
        var fast = parent.parameters().get("varintFast");
        if (fast == null || fast.type() != StrategySpec.ParameterType.BOOLEAN
                || !"true".equals(fast.value())) {
            return false;
        }
        // Primitives are keyed by kind value, so duplicate kinds collapse, with the last one seen
        // winning before the exact key-set comparison.
        var primitives = new TreeMap<String, StrategySpec.Primitive>();
        for (var primitive : parent.primitives()) {
            primitives.put(primitive.kind().value(), primitive);
        }
        var varint = primitives.get("VARINT_FAST");
        return primitives.keySet().equals(Set.of("BATCH", "VARINT_FAST"))
                && varint != null
                && varint.dependsOn().equals(Set.of("BATCH"));
    }

    /**
     * Requires at least one positive eligible unit, support from two or more independent sessions,
     * and zero negatives, hazards and conflicts of every kind counted here. A single negative or a
     * conflict rate of 0.01 therefore rejects the context.
     */
    private static boolean stablePositive(CandidateKnowledgeSnapshot.ExactContextKnowledge exact) {
        if (exact == null) {
            return false;
        }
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
                && direction.conflictRate() == 0.0;
    }

    /**
     * Hashes a canonical payload of candidate, strategy, context, generation, source and the
     * support's string form, so new support counts or a new generation give a new observation
     * identity.
     */
    private static String observation(
            StrategySpec parent,
            String candidateId,
            CurrentDecisionContext current,
            CoherentDecisionInputSnapshot coherent,
            ExperimentOpportunityDetection detection,
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact) {
        var payload = new StringBuilder(512);
        ContractValues.appendCanonical(payload, "kind", "fbb-varint-primitive-remove-v1");
        ContractValues.appendCanonical(payload, "candidate", candidateId);
        ContractValues.appendCanonical(payload, "strategy", parent.identity().value());
        ContractValues.appendCanonical(payload, "context", current.canonicalIdentity());
        ContractValues.appendCanonical(payload, "generation", Long.toString(coherent.generationId()));
        ContractValues.appendCanonical(payload, "source", detection.coherentSourceIdentity());
        ContractValues.appendCanonical(payload, "support", exact.support().toString());
        return "sha256:" + ContractValues.sha256(payload.toString());
    }

    /**
     * Omits generation and support, so the gap identity stays the same across snapshots for one
     * candidate, strategy and context.
     */
    private static String gap(StrategySpec parent, String candidateId, CurrentDecisionContext current) {
        var payload = new StringBuilder(320);
        ContractValues.appendCanonical(payload, "kind", "unmeasured-varint-fast-ablation");
        ContractValues.appendCanonical(payload, "candidate", candidateId);
        ContractValues.appendCanonical(payload, "strategy", parent.identity().value());
        ContractValues.appendCanonical(payload, "context", current.canonicalIdentity());
        ContractValues.appendCanonical(payload, "primitive", "VARINT_FAST");
        return "sha256:" + ContractValues.sha256(payload.toString());
    }

    /**
     * Builds the question for the chain from the same values as the hypothesis, including its
     * freshness and a single proposal that carries the hypothesis identity.
     */
    private static ObservedOptimizationQuestion questionForChain(
            String observationIdentity,
            StrategySpec parent,
            String candidateId,
            CurrentDecisionContext current,
            ExperimentOpportunityDetection detection,
            String evidenceGap,
            String provenance,
            OptimizationHypothesis hypothesis) {
        var proposal = new ObservedOptimizationQuestion.Proposal(
                OptimizationHypothesis.TransformationClass.PRIMITIVE_REMOVE,
                Set.of(parent.identity().value()),
                "VARINT_FAST",
                "VARINT_FAST",
                OptimizationHypothesis.Direction.INFORMATION_SEEKING,
                1.0,
                0.0,
                false,
                candidateId,
                hypothesis.identity());
        return new ObservedOptimizationQuestion(
                observationIdentity,
                parent.target(),
                current.canonicalIdentity(),
                evidenceGap,
                Set.of("stable-positive-exact-context", "varint-fast-ablation-gap"),
                Set.of("target:" + parent.target()),
                Set.of("exact-context-causal-knowledge", "exact-fbb-physical-readback"),
                Set.of(current.canonicalIdentity()),
                true,
                false,
                false,
                provenance,
                hypothesis.freshness(),
                List.of(proposal));
    }

    /**
     * Blocked results always report zero proposals and a DEGRADED_INPUT delegate with no previews
     * or chains.
     */
    private static Result blocked(String detail) {
        return new Result(
                Status.BLOCKED,
                new RuntimeOptimizationHypothesisBridge.Result(
                        RuntimeOptimizationHypothesisBridge.Status.DEGRADED_INPUT,
                        Set.of(RuntimeOptimizationHypothesisBridge.Reason.SOURCE_DEGRADED),
                        List.of(),
                        List.of()),
                detail,
                0);
    }
}
