/*
 * Looks for pairs of sibling Strategies that specialize the same single parent, share an identical
 * bound physical binding and otherwise match except in their context constraints, and that each
 * hold stable positive exact-context evidence for some context the other lacks. For each such pair
 * covering the current context, evaluate builds a composition question, asks the hypothesis engine
 * for hypotheses, previews each one, and keeps only previews whose child is the exact union of the
 * parents. Freshness of the coherent snapshot, the detection and the current context is checked
 * first, and stale input blocks the whole call. A bounded, insertion-ordered set shared across
 * calls ensures that the same question, hypothesis and child spec produce a chain only once.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.target.TargetIdentity;

/**
 * Derives exact-context composition previews from stable positive sibling specializations.
 *
 * <p>The bridge accepts only two sibling Strategies that share one exact physical binding and
 * each carry stable positive exact-context knowledge for contexts the other lacks. The
 * generated child is a preview carrying the union of both Strategies' context constraints.
 */
public final class RuntimeContextCompositionPreviewBridge {
    public static final String ADAPTER_IDENTITY = "ao:runtime-context-composition-v1";
    /**
     * Caps the pairs counted per call; a pair is counted only after it passes every filter up to
     * the current-context check.
     */
    private static final int MAX_PAIRS = 4;

    public enum Status { PREVIEW_GENERATED, INSUFFICIENT_EVIDENCE, BLOCKED }

    /**
     * Null detail is normalized to an empty string. Null status or delegate and a negative pair
     * count are rejected.
     */
    public record Result(
            Status status,
            RuntimeOptimizationHypothesisBridge.Result delegate,
            String detail,
            int pairsEvaluated) {
        public Result {
            if (status == null || delegate == null) throw new IllegalArgumentException(
                    "result fields required");
            detail = detail == null ? "" : detail;
            if (pairsEvaluated < 0) throw new IllegalArgumentException("negative pair count");
        }
    }

    private final OptimizationHypothesisEngine engine = new OptimizationHypothesisEngine();
    private final GeneratedCandidatePreviewService previewService =
            new GeneratedCandidatePreviewService();
    /**
     * Dedupe keys persist across calls and are evicted oldest-first past 128 entries. Repeating
     * evaluate with unchanged inputs yields INSUFFICIENT_EVIDENCE once every key has been emitted.
     */
    private final LinkedHashSet<String> emitted = new LinkedHashSet<>();

    /**
     * Synchronized because the engine, the preview service and the emitted set are shared instance
     * state.
     */
    public synchronized Result evaluate(CoherentDecisionInputSnapshot coherent,
                                        CurrentDecisionContext current,
                                        ExperimentOpportunityDetection detection,
                                        Map<String, StrategySpec> strategiesByCandidateId,
                                        String actionId,
                                        TargetIdentity.Subsystem subsystem) {
        // Any null input returns BLOCKED with zero pairs before any evidence is read.
        if (coherent == null || current == null || detection == null
                || strategiesByCandidateId == null || actionId == null || subsystem == null)
            return blocked("incomplete context-composition input");
        // Detection must be READY and tied to this snapshot's generation, source identity and
        // current context identity, and must carry a non-blank runtime binding identity; any
        // mismatch blocks as stale.
        if (!coherent.ready()
                || current.availability() != CurrentDecisionContext.Availability.DESCRIBED
                || detection.status() != ExperimentOpportunityDetection.Status.READY
                || detection.coherentGeneration() != coherent.generationId()
                || !detection.coherentSourceIdentity().equals(
                        ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()))
                || !detection.contextIdentity().equals(current.canonicalIdentity())
                || detection.runtimeBindingIdentity().isBlank())
            return blocked("stale or incomplete context-composition freshness");

        // The TreeMap orders entries by candidate id, so pairs are visited in a deterministic
        // order, and i < j visits each unordered pair once (4 entries give 6 pairs).
        List<Map.Entry<String, StrategySpec>> entries =
                new TreeMap<>(strategiesByCandidateId).entrySet().stream().toList();
        // The pool is deduplicated and sorted by identity value, so the engine and the preview
        // service see the same order on every call.
        List<StrategySpec> strategyPool = strategiesByCandidateId.values().stream()
                .distinct().sorted(Comparator.comparing(v -> v.identity().value())).toList();
        ArrayList<RuntimeOptimizationHypothesisBridge.Chain> chains = new ArrayList<>();
        ArrayList<GeneratedCandidatePreview> previews = new ArrayList<>();
        int pairs = 0;

        outer:
        for (int i = 0; i < entries.size(); i++) {
            for (int j = i + 1; j < entries.size(); j++) {
                // Checked before each pair. A counted pair uses up budget even if it yields no
                // chain, and the loop also stops once 8 chains exist.
                if (pairs >= MAX_PAIRS || chains.size() >= 8) break outer;
                String candidateA = entries.get(i).getKey();
                String candidateB = entries.get(j).getKey();
                StrategySpec a = entries.get(i).getValue();
                StrategySpec b = entries.get(j).getValue();
                if (!eligibleSiblingPair(a, b)) continue;
                // A candidate without knowledge gives a null entry, which stableBoundContexts
                // turns into an empty set, and the pair is skipped.
                CandidateKnowledgeSnapshot.CandidateKnowledge knowledgeA =
                        coherent.knowledge().candidates().get(candidateA);
                CandidateKnowledgeSnapshot.CandidateKnowledge knowledgeB =
                        coherent.knowledge().candidates().get(candidateB);
                SortedSet<String> contextsA = stableBoundContexts(a, knowledgeA);
                SortedSet<String> contextsB = stableBoundContexts(b, knowledgeB);
                if (contextsA.isEmpty() || contextsB.isEmpty()) continue;
                // Each side must add a context the other lacks. Example: A={c1,c2} and B={c2,c3}
                // give uniqueA={c1}, uniqueB={c3} and a combined set {c1,c2,c3}. If A were
                // {c1,c2,c3}, uniqueA={c1} but uniqueB would be empty, and the pair is skipped.
                TreeSet<String> uniqueA = new TreeSet<>(contextsA);
                uniqueA.removeAll(contextsB);
                TreeSet<String> uniqueB = new TreeSet<>(contextsB);
                uniqueB.removeAll(contextsA);
                if (uniqueA.isEmpty() || uniqueB.isEmpty()) continue;
                TreeSet<String> combinedContexts = new TreeSet<>(contextsA);
                combinedContexts.addAll(contextsB);
                // Only pairs whose stable contexts include the context being decided are composed.
                if (!combinedContexts.contains(current.canonicalIdentity())) continue;
                pairs++;

                String relationship = relationship(a, b, candidateA, candidateB, current, coherent,
                        combinedContexts);
                // Hashes the sorted combined contexts joined by newlines, so the same context set
                // always gives the same proposed value.
                String proposedValue = "sha256:" + ContractValues.sha256(
                        String.join("\n", combinedContexts));
                var proposal = new ObservedOptimizationQuestion.Proposal(
                        OptimizationHypothesis.TransformationClass.COMPOSITION,
                        Set.of(a.identity().value(), b.identity().value()),
                        "contextConstraints", proposedValue,
                        OptimizationHypothesis.Direction.INFORMATION_SEEKING,
                        1D, 0D, true, candidateA, relationship);
                ObservedOptimizationQuestion question = question(a, b, candidateA, candidateB,
                        current, coherent, detection, combinedContexts, proposal, relationship);
                // The engine receives the pair's question, the whole strategy pool and an empty
                // third list.
                var generated = engine.generate(question, strategyPool, List.of());
                for (OptimizationHypothesis hypothesis : generated.hypotheses()) {
                    GeneratedCandidatePreviewService.Result preview = previewService.preview(
                            hypothesis, strategyPool, new StrategyMutationConstraints(Set.of(),
                                    Set.of(), Set.of(), Set.of(), 1), actionId, subsystem);
                    // Hypotheses whose preview is not ready or whose child does not match the
                    // exact parent union are dropped silently.
                    if (!validBoundComposition(a, b, combinedContexts, hypothesis, preview))
                        continue;
                    // Uses the question identity, which includes generation and source, so a new
                    // coherent generation gives new keys and can emit the same composition again.
                    String dedupe = question.identity() + "|" + hypothesis.identity()
                            + "|" + preview.strategySpec().identity().value();
                    if (!emitted.add(dedupe)) continue;
                    // Keep the dedupe history bounded, evicting the oldest entries first.
                    while (emitted.size() > 128) emitted.remove(emitted.iterator().next());
                    previews.add(preview.preview());
                    chains.add(RuntimeOptimizationHypothesisBridge.Chain.create(question,
                            hypothesis, preview, detection.runtimeBindingIdentity()));
                }
            }
        }
        // Also reached when pairs were counted but every hypothesis was rejected or already
        // emitted.
        if (chains.isEmpty())
            return new Result(Status.INSUFFICIENT_EVIDENCE,
                    new RuntimeOptimizationHypothesisBridge.Result(
                            RuntimeOptimizationHypothesisBridge.Status.NO_HYPOTHESIS,
                            Set.of(RuntimeOptimizationHypothesisBridge.Reason.ENGINE_NO_HYPOTHESIS),
                            List.of(), List.of()),
                    "no stable-positive sibling context specializations with an identical exact binding", pairs);
        return new Result(Status.PREVIEW_GENERATED,
                new RuntimeOptimizationHypothesisBridge.Result(
                        RuntimeOptimizationHypothesisBridge.Status.PREVIEW_GENERATED,
                        Set.of(RuntimeOptimizationHypothesisBridge.Reason.PREVIEWS_READY),
                        List.copyOf(previews), List.copyOf(chains)),
                "context-specialization siblings composed with the exact existing physical binding", pairs);
    }

    /**
     * Siblings must both be valid SPECIALIZATION children of the same single parent at the same
     * generation, below 8. Rollback level is checked only on a, but the later rollback equality
     * carries it to b.
     */
    private static boolean eligibleSiblingPair(StrategySpec a, StrategySpec b) {
        if (a == null || b == null || a.identity().equals(b.identity())
                || !new StrategySpecValidator().validate(a).valid()
                || !new StrategySpecValidator().validate(b).valid()
                || a.lineage().relation() != StrategySpec.LineageRelation.SPECIALIZATION
                || b.lineage().relation() != StrategySpec.LineageRelation.SPECIALIZATION
                || a.lineage().parentSpecIdentities().size() != 1
                || !a.lineage().parentSpecIdentities().equals(
                        b.lineage().parentSpecIdentities())
                || a.lineage().generation() != b.lineage().generation()
                || a.lineage().generation() >= 8) return false;
        return a.binding().state() == StrategySpec.BindingState.BOUND
                && a.binding().equals(b.binding())
                && a.rollback() != null
                && a.rollback().level() == StrategySpec.RollbackLevel.EXACT
                && Objects.equals(a.family(), b.family())
                && a.target().equals(b.target()) && a.group().equals(b.group())
                && a.scope().equals(b.scope()) && a.primitives().equals(b.primitives())
                && a.parameters().equals(b.parameters())
                && a.activationConditions().equals(b.activationConditions())
                && a.invalidationConditions().equals(b.invalidationConditions())
                && Objects.equals(a.safety(), b.safety())
                && Objects.equals(a.rollback(), b.rollback())
                && a.compatibilityRequirements().equals(b.compatibilityRequirements())
                // Siblings must differ in their context constraints.
                && !a.contextConstraints().equals(b.contextConstraints());
    }

    /**
     * Returns, as an unmodifiable set, the contexts that are both in the strategy's own
     * constraints and backed by stable positive exact knowledge.
     */
    private static SortedSet<String> stableBoundContexts(StrategySpec strategy,
                                                         CandidateKnowledgeSnapshot.CandidateKnowledge knowledge) {
        TreeSet<String> out = new TreeSet<>();
        if (strategy == null || knowledge == null) return Collections.unmodifiableSortedSet(out);
        for (var exact : knowledge.exactContexts().values()) {
            // Exact-context keys hash the target and environment identities, so the context
            // identity is rebuilt from the descriptors the entry carries.
            String context = exact.targetDescriptor() == null || exact.environmentDescriptor() == null ? ""
                    : CurrentDecisionContext.capture(exact.environmentDescriptor(), exact.targetDescriptor(),
                            0L, Map.of()).canonicalIdentity();
            // Entries missing either descriptor become blank and are skipped.
            if (!context.isBlank() && strategy.contextConstraints().contains(context)
                    && stablePositive(exact)) out.add(context);
        }
        return Collections.unmodifiableSortedSet(out);
    }

    /**
     * Requires unanimous positive evidence from at least two independent sessions with no hazards
     * or conflicts. Example: 3 positive, 0 negative and 2 sessions passes; the same with 1 session
     * fails.
     */
    private static boolean stablePositive(CandidateKnowledgeSnapshot.ExactContextKnowledge exact) {
        if (exact == null) return false;
        var support = exact.support();
        var hazards = exact.hazards();
        var direction = exact.direction();
        return support.positiveEligible() > 0L
                && support.negativeEligible() == 0L
                && support.independentSessions() >= 2L
                && hazards.unsafe() == 0L && hazards.semanticFailures() == 0L
                && hazards.rollbackFailures() == 0L
                && direction.negativeEligible() == 0L
                && direction.conflictedUnits() == 0L && !direction.withinContextConflict()
                && direction.conflictRate() == 0D;
    }

    /**
     * The child must be a COMPOSED, valid, BOUND composition of exactly these two parents that
     * keeps a's binding, primitives, parameters, safety and rollback.
     */
    private static boolean validBoundComposition(StrategySpec a, StrategySpec b,
                                                 Set<String> evidenceContexts,
                                                 OptimizationHypothesis hypothesis,
                                                 GeneratedCandidatePreviewService.Result preview) {
        if (preview == null || !preview.ready() || preview.strategySpec() == null
                || hypothesis == null
                || hypothesis.transformationClass()
                != OptimizationHypothesis.TransformationClass.COMPOSITION) return false;
        StrategySpec child = preview.strategySpec();
        // Expected constraints are the union of both parents' full constraints, not only the
        // evidence-backed contexts, so a child that drops any parent constraint is rejected.
        TreeSet<String> expectedContexts = new TreeSet<>(a.contextConstraints());
        expectedContexts.addAll(b.contextConstraints());
        return "COMPOSED".equals(child.origin().value())
                && child.lineage().relation() == StrategySpec.LineageRelation.COMPOSITION
                && child.lineage().parentSpecIdentities().equals(Set.of(
                        a.identity().value(), b.identity().value()))
                && child.binding().state() == StrategySpec.BindingState.BOUND
                && child.binding().equals(a.binding())
                && child.primitives().equals(a.primitives())
                && child.parameters().equals(a.parameters())
                && child.contextConstraints().equals(expectedContexts)
                && child.contextConstraints().containsAll(evidenceContexts)
                && Objects.equals(child.safety(), a.safety())
                && Objects.equals(child.rollback(), a.rollback())
                && new StrategySpecValidator().validate(child).valid();
    }

    /**
     * Builds two hashed canonical descriptions: the observation, tied to generation, source and
     * relationship, and the evidence gap, tied only to the parents and contexts.
     */
    private static ObservedOptimizationQuestion question(StrategySpec a, StrategySpec b,
                                                         String candidateA, String candidateB,
                                                         CurrentDecisionContext current,
                                                         CoherentDecisionInputSnapshot coherent,
                                                         ExperimentOpportunityDetection detection,
                                                         Set<String> combinedContexts,
                                                         ObservedOptimizationQuestion.Proposal proposal,
                                                         String relationship) {
        StringBuilder observation = new StringBuilder(640);
        ContractValues.appendCanonical(observation, "kind", "sibling-context-composition-v1");
        ContractValues.appendCanonical(observation, "candidateA", candidateA);
        ContractValues.appendCanonical(observation, "candidateB", candidateB);
        ContractValues.appendCanonical(observation, "strategyA", a.identity().value());
        ContractValues.appendCanonical(observation, "strategyB", b.identity().value());
        combinedContexts.forEach(v -> ContractValues.appendCanonical(observation, "context", v));
        ContractValues.appendCanonical(observation, "generation",
                Long.toString(coherent.generationId()));
        ContractValues.appendCanonical(observation, "source", detection.coherentSourceIdentity());
        ContractValues.appendCanonical(observation, "relationship", relationship);
        String observationIdentity = "sha256:" + ContractValues.sha256(observation.toString());
        StringBuilder gap = new StringBuilder(480);
        ContractValues.appendCanonical(gap, "kind", "combined-context-coverage-unmeasured");
        ContractValues.appendCanonical(gap, "parentA", a.identity().value());
        ContractValues.appendCanonical(gap, "parentB", b.identity().value());
        combinedContexts.forEach(v -> ContractValues.appendCanonical(gap, "context", v));
        String evidenceGap = "sha256:" + ContractValues.sha256(gap.toString());
        // The freshness binding carries the detection's generation, source, server session and
        // reload epoch, tying the question to the snapshot it was built from.
        return new ObservedOptimizationQuestion(
                observationIdentity, a.target(), current.canonicalIdentity(), evidenceGap,
                Set.of("stable-positive-sibling-specializations",
                        "identical-physical-binding"),
                Set.of("target:" + a.target()), Set.of("exact-context-causal-knowledge",
                "exact-physical-binding"), combinedContexts, true, false, true,
                "runtime-context-composition:" + detection.detectionIdentity(),
                new OptimizationHypothesis.FreshnessBinding(Long.toString(
                        detection.coherentGeneration()), detection.coherentSourceIdentity(),
                        Long.toString(detection.serverSessionId()), detection.reloadEpoch()),
                List.of(proposal));
    }

    /**
     * Includes the current context and generation, so the same pair evaluated for another context
     * or generation yields a different relationship hash.
     */
    private static String relationship(StrategySpec a, StrategySpec b, String candidateA,
                                       String candidateB, CurrentDecisionContext current,
                                       CoherentDecisionInputSnapshot coherent,
                                       Set<String> contexts) {
        StringBuilder out = new StringBuilder(512);
        ContractValues.appendCanonical(out, "kind", "context-composition-v1");
        ContractValues.appendCanonical(out, "candidateA", candidateA);
        ContractValues.appendCanonical(out, "candidateB", candidateB);
        ContractValues.appendCanonical(out, "parentA", a.identity().value());
        ContractValues.appendCanonical(out, "parentB", b.identity().value());
        ContractValues.appendCanonical(out, "currentContext", current.canonicalIdentity());
        ContractValues.appendCanonical(out, "generation",
                Long.toString(coherent.generationId()));
        contexts.forEach(v -> ContractValues.appendCanonical(out, "context", v));
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Blocked results always report DEGRADED_INPUT with SOURCE_DEGRADED, no previews and a pair
     * count of zero.
     */
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED,
                new RuntimeOptimizationHypothesisBridge.Result(
                        RuntimeOptimizationHypothesisBridge.Status.DEGRADED_INPUT,
                        Set.of(RuntimeOptimizationHypothesisBridge.Reason.SOURCE_DEGRADED),
                        List.of(), List.of()), detail, 0);
    }
}
