/*
 * Pairs candidates whose exact-context knowledge is stable-positive and whose strategies differ,
 * then tries to turn each pair into one composed child strategy and a generated candidate preview.
 * Input is first checked for completeness and freshness against the coherent snapshot; failure
 * returns BLOCKED with zero pairs. Pairs are visited in sorted candidate-id order. For each, a
 * composition hypothesis is built, the recombination authority binds a child strategy, the
 * synthesizer makes a candidate, and a preview plus a question-hypothesis chain is packaged. The
 * first pair giving a preview not seen before is returned. A bounded, insertion-ordered set of
 * emitted keys is instance state, guarded by the synchronized evaluate. If no pair succeeds, the
 * result is INSUFFICIENT_EVIDENCE.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.target.TargetIdentity;

/**
 * Recombines independently proven stable-positive FBB traits of sibling candidates
 * into generated candidate previews. Outputs are previews and never apply changes.
 */
public final class RuntimeFbbTraitRecombinationPreviewBridge {
    public static final String ADAPTER_IDENTITY = "ao:runtime-fbb-trait-recombination-bound-v1";

    /** Terminal recombination state. */
    public enum Status { PREVIEW_GENERATED, INSUFFICIENT_EVIDENCE, BLOCKED }

    /** Outcome of one recombination evaluation plus the bound preview result. */
    public record Result(
            Status status,
            RuntimeOptimizationHypothesisBridge.Result delegate,
            String detail,
            int pairsEvaluated
    ) {
        /**
         * Status and delegate are required, a null detail becomes empty, and a negative pair count
         * is rejected.
         */
        public Result {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(delegate, "delegate");
            detail = detail == null ? "" : detail;
            if (pairsEvaluated < 0) throw new IllegalArgumentException("negative pair count");
        }
    }

    /**
     * One authority per bridge instance, shared by every evaluate call.
     */
    private final FbbTraitRecombinationAuthority authority = new FbbTraitRecombinationAuthority();
    /**
     * Insertion order lets the oldest key be evicted first once the set passes 128 entries.
     */
    private final LinkedHashSet<String> emitted = new LinkedHashSet<>();

    /** Evaluates candidate pairs in order and returns the first newly generated recombination preview. */
    public synchronized Result evaluate(
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            ExperimentOpportunityDetection detection,
            Map<String, StrategySpec> strategiesByCandidateId,
            String actionId,
            TargetIdentity.Subsystem subsystem
    ) {
        // Any null input is blocked at once and reports zero pairs evaluated.
        if (coherent == null || current == null || detection == null
                || strategiesByCandidateId == null || actionId == null
                || subsystem == null) return blocked("incomplete FBB trait-recombination input");
        // The detection must match the coherent snapshot's generation and recomputed source
        // identity and the current context's canonical identity, and it must carry a binding
        // identity; otherwise the inputs count as stale.
        if (!coherent.ready()
                || current.availability() != CurrentDecisionContext.Availability.DESCRIBED
                || detection.status() != ExperimentOpportunityDetection.Status.READY
                || detection.coherentGeneration() != coherent.generationId()
                || !detection.coherentSourceIdentity().equals(
                        ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()))
                || !detection.contextIdentity().equals(current.canonicalIdentity())
                || detection.runtimeBindingIdentity().isBlank()) return blocked(
                        "stale or incomplete FBB trait-recombination freshness");

        // Sorting by candidate id makes pair order, and so which preview is returned first,
        // independent of the caller's map order.
        TreeMap<String, StrategySpec> ordered = new TreeMap<>(strategiesByCandidateId);
        TreeMap<String, StrategySpec> pool = new TreeMap<>();
        // Null and equal strategies are dropped. Strategies sharing an identity value keep only
        // the last one in candidate-id order. The pool is used only to build the generative
        // intent.
        ordered.values().stream().filter(Objects::nonNull).distinct()
                .forEach(strategy -> pool.put(strategy.identity().value(), strategy));
        List<Map.Entry<String, StrategySpec>> entries = new ArrayList<>(ordered.entrySet());
        int pairs = 0;
        // Visits each unordered pair once with a below b: ids c1, c2, c3 give (c1,c2), (c1,c3),
        // (c2,c3).
        for (int a = 0; a < entries.size(); a++) {
            for (int b = a + 1; b < entries.size(); b++) {
                Map.Entry<String, StrategySpec> first = entries.get(a);
                Map.Entry<String, StrategySpec> second = entries.get(b);
                // Skips pairs with a missing strategy, pairs whose two strategies share an
                // identity, and pairs where either candidate is not stable-positive in the current
                // exact context.
                if (first.getValue() == null || second.getValue() == null
                        || first.getValue().identity().equals(second.getValue().identity())
                        || !stablePositive(coherent, first.getKey(), current)
                        || !stablePositive(coherent, second.getKey(), current)) continue;
                // Counts every pair that passed the filter, including those later rejected by the
                // authority, the synthesizer or the emitted-key check.
                pairs++;
                String observationIdentity = observationIdentity(first, second, current, coherent, detection);
                String evidenceGap = evidenceGap(first, second, current);
                // Provenance ties every artifact from this pair to the detection that allowed it.
                String provenance = "runtime-fbb-trait-recombination:" + detection.detectionIdentity();
                // The hypothesis target comes from the first strategy. Both strategy identities
                // are its members. The lexicographically smaller candidate id is the one passed
                // beside the evidence gap.
                OptimizationHypothesis baseHypothesis = OptimizationHypothesis.create(
                        Set.of(observationIdentity),
                        first.getValue().target(), current.canonicalIdentity(),
                        Set.of(first.getValue().identity().value(), second.getValue().identity().value()),
                        min(first.getKey(), second.getKey()), evidenceGap,
                        Set.of("stable-positive-independent-siblings",
                                "complementary-fbb-traits"),
                        OptimizationHypothesis.TransformationClass.COMPOSITION,
                        OptimizationHypothesis.Direction.INFORMATION_SEEKING,
                        1.0d, 0.0d,
                        Set.of(OptimizationHypothesis.Reason.EXPLICIT_EVIDENCE_GAP,
                                OptimizationHypothesis.Reason.INFORMATION_GAIN,
                                OptimizationHypothesis.Reason.COMPLEMENTARY_MECHANISMS,
                                OptimizationHypothesis.Reason.NOVEL_NON_DUPLICATE,
                                OptimizationHypothesis.Reason.BOUNDED_EXPERIMENT_COST),
                        provenance,
                new OptimizationHypothesis.FreshnessBinding(
                        Long.toString(detection.coherentGeneration()),
                        detection.coherentSourceIdentity(),
                        Long.toString(detection.serverSessionId()),
                        detection.reloadEpoch()),
                        "fbbTraits", "refined-cap+varint-fast");
                FbbTraitRecombinationAuthority.Result bound = authority.combine(
                        first.getValue(), second.getValue(), baseHypothesis);
                // A pair the authority cannot bind is skipped, and the next pair is tried.
                if (bound.status() != FbbTraitRecombinationAuthority.Status.BOUND) continue;
                StrategySpec child = bound.strategySpec();
                GenerativeCandidateSynthesizer.Result synthesized =
                        new GenerativeCandidateSynthesizer().synthesize(child, actionId, subsystem);
                if (!synthesized.synthesized() || synthesized.candidate() == null) continue;
                CandidateSpec generated = synthesized.candidate().candidate();
                GenerativeIntent intent = GenerativeIntent.from(baseHypothesis, pool);
                // The preview records the child's parents as a sorted set and runs the validator
                // on the child strategy.
                GeneratedCandidatePreview preview = new GeneratedCandidatePreview(
                        generated.candidateId().value(), child.identity().value(),
                        new TreeSet<>(child.lineage().parentSpecIdentities()),
                        baseHypothesis.identity(), child.lineage().transformationIdentity(),
                        child.binding().state(), new StrategySpecValidator().validate(child).valid(),
                        child.safety().maximumBlastRadius().name(), child.rollback().level().name(),
                        false, false);
                GeneratedCandidatePreviewService.Result delegate = new GeneratedCandidatePreviewService.Result(
                        true, GeneratedCandidatePreviewService.Reason.PREVIEW_READY,
                        intent, child, generated, preview);
                // Keyed on hypothesis and child identity.
                String dedupe = baseHypothesis.identity() + "|" + child.identity().value();
                // An already-emitted preview makes the loop try later pairs, so repeated calls
                // with the same inputs move through the pairs and end in INSUFFICIENT_EVIDENCE
                // once all are emitted. The following line then evicts the oldest keys to keep at
                // most 128.
                if (!emitted.add(dedupe)) continue;
                while (emitted.size() > 128) emitted.remove(emitted.iterator().next());
                ObservedOptimizationQuestion question = questionForChain(
                        observationIdentity, evidenceGap, provenance, first, second,
                        current, detection, baseHypothesis);
                RuntimeOptimizationHypothesisBridge.Chain chain =
                        RuntimeOptimizationHypothesisBridge.Chain.create(
                                question, baseHypothesis, delegate, detection.runtimeBindingIdentity());
                // Returns on the first new preview, so later pairs are not evaluated and the pair
                // count covers only pairs reached so far.
                return new Result(Status.PREVIEW_GENERATED,
                        new RuntimeOptimizationHypothesisBridge.Result(
                                RuntimeOptimizationHypothesisBridge.Status.PREVIEW_GENERATED,
                                Set.of(RuntimeOptimizationHypothesisBridge.Reason.PREVIEWS_READY),
                                List.of(preview), List.of(chain)),
                        "independently proven cap and VARINT_FAST sibling traits recombined", pairs);
            }
        }
        // Reached when no pair yields a new bound, synthesized preview; pairs tells whether any
        // pair even passed the stability filter.
        return new Result(Status.INSUFFICIENT_EVIDENCE,
                new RuntimeOptimizationHypothesisBridge.Result(
                        RuntimeOptimizationHypothesisBridge.Status.NO_HYPOTHESIS,
                        Set.of(RuntimeOptimizationHypothesisBridge.Reason.ENGINE_NO_HYPOTHESIS),
                        List.of(), List.of()),
                "no complementary stable-positive FBB mutation siblings are ready for recombination",
                pairs);
    }

    /**
     * A missing candidate or a missing exact-context entry counts as not stable. Stable requires at
     * least one positive outcome, at least two independent sessions, and zero negatives, hazards
     * and conflicts.
     */
    private static boolean stablePositive(CoherentDecisionInputSnapshot coherent,
                                          String candidateId, CurrentDecisionContext current) {
        var candidate = coherent.knowledge().candidates().get(candidateId);
        if (candidate == null) return false;
        // The key comes from the current decision context, so evidence recorded in other exact
        // contexts is ignored.
        var exact = candidate.exactContexts().get(CandidateKnowledgeAccumulator.exactContextKey(current));
        if (exact == null) return false;
        var support = exact.support(); var hazards = exact.hazards();
        var direction = exact.direction();
        // The conflict rate must equal 0.0 exactly, besides the zero counts and no within-context
        // conflict.
        return support.positiveEligible() > 0L
                && support.negativeEligible() == 0L
                && support.independentSessions() >= 2L
                && hazards.unsafe() == 0L && hazards.semanticFailures() == 0L
                && hazards.rollbackFailures() == 0L
                && direction.negativeEligible() == 0L
                && direction.conflictedUnits() == 0L
                && !direction.withinContextConflict()
                && direction.conflictRate() == 0.0d;
    }

    private static String observationIdentity(
            Map.Entry<String, StrategySpec> first,
            Map.Entry<String, StrategySpec> second,
            CurrentDecisionContext current,
            CoherentDecisionInputSnapshot coherent,
            ExperimentOpportunityDetection detection
    ) {
        // Both candidate ids and strategy identities, the context, the coherent generation and the
        // source identity are hashed. A new generation therefore gives a new observation identity
        // for the same pair.
        StringBuilder canonical = new StringBuilder(640);
        ContractValues.appendCanonical(canonical, "kind", "fbb-trait-recombination-v1");
        ContractValues.appendCanonical(canonical, "candidateA", first.getKey());
        ContractValues.appendCanonical(canonical, "candidateB", second.getKey());
        ContractValues.appendCanonical(canonical, "strategyA", first.getValue().identity().value());
        ContractValues.appendCanonical(canonical, "strategyB", second.getValue().identity().value());
        ContractValues.appendCanonical(canonical, "context", current.canonicalIdentity());
        ContractValues.appendCanonical(canonical, "generation", Long.toString(coherent.generationId()));
        ContractValues.appendCanonical(canonical, "source", detection.coherentSourceIdentity());
        return "sha256:" + ContractValues.sha256(canonical.toString());
    }

    private static String evidenceGap(
            Map.Entry<String, StrategySpec> first,
            Map.Entry<String, StrategySpec> second,
            CurrentDecisionContext current
    ) {
        // Only the two strategy identities and the context are hashed, so the same strategy pair
        // in the same context keeps one gap identity across generations and candidate ids.
        StringBuilder canonical = new StringBuilder(420);
        ContractValues.appendCanonical(canonical, "kind", "unmeasured-combined-fbb-traits");
        ContractValues.appendCanonical(canonical, "strategyA", first.getValue().identity().value());
        ContractValues.appendCanonical(canonical, "strategyB", second.getValue().identity().value());
        ContractValues.appendCanonical(canonical, "context", current.canonicalIdentity());
        return "sha256:" + ContractValues.sha256(canonical.toString());
    }

    private static ObservedOptimizationQuestion questionForChain(
            String observationIdentity, String evidenceGap, String provenance,
            Map.Entry<String, StrategySpec> first,
            Map.Entry<String, StrategySpec> second,
            CurrentDecisionContext current,
            ExperimentOpportunityDetection detection,
            OptimizationHypothesis baseHypothesis
    ) {
        // Mirrors the hypothesis's composition proposal and references its identity, so the
        // question and the hypothesis describe the same pair.
        ObservedOptimizationQuestion.Proposal proposal =
                new ObservedOptimizationQuestion.Proposal(
                        OptimizationHypothesis.TransformationClass.COMPOSITION,
                        Set.of(first.getValue().identity().value(), second.getValue().identity().value()),
                        "fbbTraits", "refined-cap+varint-fast",
                        OptimizationHypothesis.Direction.INFORMATION_SEEKING,
                        1.0d, 0.0d, false,
                        min(first.getKey(), second.getKey()), baseHypothesis.identity());
        // Reuses the hypothesis's freshness binding, so the question is as fresh as the detection
        // that produced it.
        return new ObservedOptimizationQuestion(
                observationIdentity, first.getValue().target(), current.canonicalIdentity(),
                evidenceGap, Set.of("stable-positive-independent-siblings",
                        "complementary-fbb-traits"),
                Set.of("target:" + first.getValue().target()),
                Set.of("exact-context-causal-knowledge", "exact-fbb-physical-binding"),
                Set.of(current.canonicalIdentity()), true, false, false, provenance,
                baseHypothesis.freshness(), List.of(proposal));
    }

    private static String min(String left, String right) {
        // Plain lexicographic comparison; on a tie the left argument is returned.
        return left.compareTo(right) <= 0 ? left : right;
    }

    private static Result blocked(String detail) {
        // Blocked results carry a degraded-input delegate with no previews or chains, and report
        // zero pairs evaluated.
        return new Result(Status.BLOCKED,
                new RuntimeOptimizationHypothesisBridge.Result(
                        RuntimeOptimizationHypothesisBridge.Status.DEGRADED_INPUT,
                        Set.of(RuntimeOptimizationHypothesisBridge.Reason.SOURCE_DEGRADED),
                        List.of(), List.of()), detail, 0);
    }
}
