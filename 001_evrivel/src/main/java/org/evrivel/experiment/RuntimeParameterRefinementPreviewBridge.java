/*
 * Turns stable-positive exact-context evidence for bound parent strategies into small
 * parameter-refinement previews, each tied to a bound child strategy and a synthesized candidate.
 * evaluate first requires the coherent snapshot, the current context and the opportunity detection
 * to agree on generation, source and context identity. It then walks candidates in key order and
 * keeps usable parents. For each integer parameter of those parents it proposes the adjacent
 * values one below and one above, and builds a question from them. Each engine hypothesis is
 * previewed, rebound against its parent, synthesized and recorded as a chain. The emitted set is
 * instance state kept across synchronized calls, so a question, hypothesis and child triple
 * already produced is not produced again.
 */
package org.evrivel.experiment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.target.TargetIdentity;

public final class RuntimeParameterRefinementPreviewBridge {
    /**
     * PREVIEW_GENERATED means at least one chain was recorded. INSUFFICIENT_EVIDENCE means the
     * inputs were fresh but nothing survived. BLOCKED means the input was missing or stale.
     */
    public enum Status { PREVIEW_GENERATED, INSUFFICIENT_EVIDENCE, BLOCKED }

    public record Result(Status status, RuntimeOptimizationHypothesisBridge.Result delegate,
        String detail, int proposalsEvaluated) {
        /**
         * A null detail becomes the empty string, while a null status or delegate and a negative
         * count are rejected.
         */
        public Result {
            if (status == null || delegate == null) throw new IllegalArgumentException("result fields required");
            detail = detail == null ? "" : detail;
            if (proposalsEvaluated < 0) throw new IllegalArgumentException("negative proposal count");
        }
    }

    /**
     * Counts recorded chains, not tried values, and is checked only before each parameter and each
     * proposed value.
     */
    private static final int MAX_PROPOSALS_PER_PARENT = 3;

    private final OptimizationHypothesisEngine engine = new OptimizationHypothesisEngine();
    public static final String ADAPTER_IDENTITY = "ao:runtime-parameter-refinement-bound-v1";
    private final GeneratedCandidatePreviewService previewService = new GeneratedCandidatePreviewService();
    private final FbbParameterRefinementBindingAuthority bindingAuthority = new FbbParameterRefinementBindingAuthority();
    /**
     * Insertion order lets the trim below drop the oldest keys first, holding at most 128 entries
     * across calls.
     */
    private final LinkedHashSet<String> emitted = new LinkedHashSet<>();

    /**
     * All inputs are required and must describe the same coherent generation. proposalsEvaluated
     * in the returned Result counts every adjacent value tried, including those that produced no
     * chain.
     */
    public synchronized Result evaluate(CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current, ExperimentOpportunityDetection detection,
            Map<String, StrategySpec> strategiesByCandidateId,
            StrategyMutationConstraints constraints, String actionId,
            TargetIdentity.Subsystem subsystem) {
        if (coherent == null || current == null || detection == null || constraints == null
                || strategiesByCandidateId == null || actionId == null || subsystem == null)
            return blocked("incomplete parameter-refinement input");
        // The source identity is recomputed from the snapshot's sources rather than trusted from
        // the detection. The runtime binding identity must be non-blank because it is attached to
        // every chain created below.
        if (!coherent.ready() || current.availability() != CurrentDecisionContext.Availability.DESCRIBED
                || detection.status() != ExperimentOpportunityDetection.Status.READY
                || detection.coherentGeneration() != coherent.generationId()
                || !detection.coherentSourceIdentity()
                    .equals(ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()))
                || !detection.contextIdentity().equals(current.canonicalIdentity())
                || detection.runtimeBindingIdentity().isBlank())
            return blocked("stale or incomplete parameter-refinement freshness");

        final ArrayList<RuntimeOptimizationHypothesisBridge.Chain> chains = new ArrayList<>();
        final ArrayList<GeneratedCandidatePreview> previews = new ArrayList<>();
        int proposals = 0;
        // Distinct strategies are sorted by identity, so the engine and the preview service see
        // the same order whatever order the input map has.
        final List<StrategySpec> strategyPool = strategiesByCandidateId.values().stream()
            .distinct().sorted(Comparator.comparing(v -> v.identity().value())).toList();
        // The TreeMap copy visits candidate ids in sorted order, making output and dedupe order
        // deterministic. With natural ordering, a null key throws NullPointerException here.
        for (Map.Entry<String, StrategySpec> entry
                : new TreeMap<>(strategiesByCandidateId).entrySet()) {
            // The limit of eight chains is checked only before each candidate, not inside the
            // parameter and hypothesis loops below.
            if (chains.size() >= 8) break;
            final String candidateId = entry.getKey();
            final StrategySpec parent = entry.getValue();
            // A parent is usable only if it is bound, has a safety profile, has EXACT rollback and
            // has a lineage generation below 8.
            if (parent == null || parent.binding().state() != StrategySpec.BindingState.BOUND
                    || parent.safety() == null || parent.rollback() == null
                    || parent.rollback().level() != StrategySpec.RollbackLevel.EXACT
                    || parent.lineage().generation() >= 8) continue;
            final CandidateKnowledgeSnapshot.CandidateKnowledge knowledge
                = coherent.knowledge().candidates().get(candidateId);
            if (knowledge == null) continue;
            // Only knowledge recorded for exactly the current context counts. A candidate with no
            // entry for that key, or whose entry is not stable-positive, is skipped.
            final CandidateKnowledgeSnapshot.ExactContextKnowledge exact
                = knowledge.exactContexts().get(CandidateKnowledgeAccumulator.exactContextKey(current));
            if (!stablePositive(exact)) continue;

            int parentProposals = 0;
            for (StrategySpec.Parameter parameter : parent.parameters().values()) {
                if (parentProposals >= MAX_PROPOSALS_PER_PARENT) break;
                for (String proposed : boundedCandidateValues(parameter)) {
                    if (parentProposals >= MAX_PROPOSALS_PER_PARENT) break;
                    // Incremented before any filtering, so values rejected by the engine, preview,
                    // binding or dedupe still count.
                    proposals++;
                    final String relation = relationship(parent, candidateId, current,
                        coherent, parameter.key(), proposed, exact);
                    // The proposal names the single parent identity, the parameter key and one
                    // adjacent value, and is marked information-seeking.
                    final ObservedOptimizationQuestion.Proposal proposal
                        = new ObservedOptimizationQuestion.Proposal(
                            OptimizationHypothesis.TransformationClass.PARAMETER_REFINEMENT,
                            Set.of(parent.identity().value()), parameter.key(), proposed,
                            OptimizationHypothesis.Direction.INFORMATION_SEEKING,
                            1.0d, 0.0d, false, candidateId, relation);
                    final ObservedOptimizationQuestion question = question(parent,
                        candidateId, current, coherent, detection, exact, proposal,
                        relation);
                    final OptimizationHypothesisEngine.Result generated
                        = engine.generate(question, strategyPool, List.of());
                    for (OptimizationHypothesis hypothesis : generated.hypotheses()) {
                        final GeneratedCandidatePreviewService.Result preview
                            = previewService.preview(hypothesis, strategyPool,
                                constraints, actionId, subsystem);
                        // Only a ready preview carrying an UNBOUND spec goes on, because the
                        // binding authority is what turns it into a bound child of this parent.
                        if (!preview.ready() || preview.strategySpec() == null
                                || preview.strategySpec().binding().state()
                                    != StrategySpec.BindingState.UNBOUND) continue;
                        final FbbParameterRefinementBindingAuthority.Result rebound
                            = bindingAuthority.bind(parent, hypothesis,
                                preview.strategySpec());
                        if (rebound.status()
                                != FbbParameterRefinementBindingAuthority.Status.BOUND
                                || rebound.strategySpec() == null) continue;
                        // Synthesis runs on the rebound child, so the candidate reflects the bound
                        // spec rather than the unbound preview.
                        final GenerativeCandidateSynthesizer.Result synthesized
                            = new GenerativeCandidateSynthesizer().synthesize(
                                rebound.strategySpec(), actionId, subsystem);
                        if (!synthesized.synthesized() || synthesized.candidate() == null)
                            continue;
                        final StrategySpec boundChild = rebound.strategySpec();
                        final CandidateSpec boundCandidate
                            = synthesized.candidate().candidate();
                        // This preview is built from the bound child and synthesized candidate, so
                        // its ids, lineage and BOUND state describe what was actually bound.
                        // Validity is recomputed with the validator rather than copied from the
                        // earlier preview.
                        final GeneratedCandidatePreview boundPreview
                            = new GeneratedCandidatePreview(
                                boundCandidate.candidateId().value(),
                                boundChild.identity().value(),
                                new TreeSet<>(boundChild.lineage().parentSpecIdentities()),
                                hypothesis.identity(),
                                boundChild.lineage().transformationIdentity(),
                                StrategySpec.BindingState.BOUND,
                                new StrategySpecValidator().validate(boundChild).valid(),
                                boundChild.safety().maximumBlastRadius().name(),
                                boundChild.rollback().level().name(), false, false);
                        // Wraps the bound child and candidate as a ready preview result, keeping
                        // only the intent from the service's unbound preview.
                        final GeneratedCandidatePreviewService.Result boundResult
                            = new GeneratedCandidatePreviewService.Result(true,
                                GeneratedCandidatePreviewService.Reason.PREVIEW_READY,
                                preview.intent(), boundChild, boundCandidate,
                                boundPreview);
                        // A triple already present, from this call or an earlier one, is skipped
                        // before it counts toward the parent cap.
                        final String dedupe = question.identity() + '|'
                            + hypothesis.identity() + '|' + boundChild.identity().value();
                        if (!emitted.add(dedupe)) continue;
                        // Keep the dedupe history bounded, dropping the oldest entries first.
                        while (emitted.size() > 128)
                            emitted.remove(emitted.iterator().next());
                        previews.add(boundPreview);
                        chains.add(RuntimeOptimizationHypothesisBridge.Chain.create(
                            question, hypothesis, boundResult,
                            detection.runtimeBindingIdentity()));
                        // Only recorded chains count toward the parent cap, so a value whose
                        // hypotheses all fail does not use up the parent's allowance.
                        parentProposals++;
                    }
                }
            }
        }
        // When nothing survives, the number of values tried is still reported.
        if (chains.isEmpty())
            return new Result(Status.INSUFFICIENT_EVIDENCE,
                new RuntimeOptimizationHypothesisBridge.Result(
                    RuntimeOptimizationHypothesisBridge.Status.NO_HYPOTHESIS,
                    Set.of(RuntimeOptimizationHypothesisBridge.Reason
                        .ENGINE_NO_HYPOTHESIS), List.of(), List.of()),
                "no exact stable-positive supported parameter sensitivity gap", proposals);
        return new Result(Status.PREVIEW_GENERATED,
            new RuntimeOptimizationHypothesisBridge.Result(
                RuntimeOptimizationHypothesisBridge.Status.PREVIEW_GENERATED,
                Set.of(RuntimeOptimizationHypothesisBridge.Reason.PREVIEWS_READY),
                List.copyOf(previews), List.copyOf(chains)),
            "minimal parameter-refinement previews generated with exact FBB physical binding",
            proposals);
    }

    /**
     * Requires at least one positive and no negative eligible outcome, at least two independent
     * sessions, no unsafe, semantic or rollback failures, and no direction conflict of any kind.
     * For example, three positive outcomes from one session give false.
     */
    private static boolean stablePositive(
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact) {
        if (exact == null) return false;
        final CandidateKnowledgeSnapshot.EvidenceSupport support = exact.support();
        final CandidateKnowledgeSnapshot.EvidenceHazards hazards = exact.hazards();
        final CandidateKnowledgeSnapshot.DirectionSummary direction = exact.direction();
        return support.positiveEligible() > 0L && support.negativeEligible() == 0L
            && support.independentSessions() >= 2L
            && hazards.unsafe() == 0L && hazards.semanticFailures() == 0L
            && hazards.rollbackFailures() == 0L
            && direction.negativeEligible() == 0L
            && direction.conflictedUnits() == 0L
            && !direction.withinContextConflict()
            && direction.conflictRate() == 0.0d;
    }

    /**
     * Only INTEGER parameters with at least one mutation bound yield values: current minus one and
     * current plus one, each kept only if it is within its mutation bound and legal for the
     * parameter. For example, value 5 with lower 5 and upper 10 gives 4, which is below the lower
     * bound, and 6, so the result is just "6" when 6 is legal.
     */
    private static List<String> boundedCandidateValues(StrategySpec.Parameter parameter) {
        if (parameter == null) return List.of();
        if (parameter.type() == StrategySpec.ParameterType.BOOLEAN) return List.of();
        if (parameter.type() == StrategySpec.ParameterType.INTEGER
                && (!parameter.mutationLowerBound().isEmpty()
                || !parameter.mutationUpperBound().isEmpty())) {
            // An unparsable value or bound falls into the catch and yields no candidates.
            try {
                final BigDecimal current = new BigDecimal(parameter.value());
                // Rejects fractional values such as 2.5. A value like 5.0 passes, and its
                // neighbours keep the scale, as 4.0 and 6.0.
                if (current.stripTrailingZeros().scale() > 0) return List.of();
                final BigDecimal lower = parameter.mutationLowerBound().isEmpty()
                    ? null : new BigDecimal(parameter.mutationLowerBound());
                final BigDecimal upper = parameter.mutationUpperBound().isEmpty()
                    ? null : new BigDecimal(parameter.mutationUpperBound());
                final ArrayList<String> values = new ArrayList<>(2);
                final BigDecimal down = current.subtract(BigDecimal.ONE);
                if ((lower == null || down.compareTo(lower) >= 0)
                        && legal(parameter, down.toPlainString()))
                    values.add(down.toPlainString());
                final BigDecimal up = current.add(BigDecimal.ONE);
                if ((upper == null || up.compareTo(upper) <= 0)
                        && legal(parameter, up.toPlainString()))
                    values.add(up.toPlainString());
                return List.copyOf(values);
            } catch (RuntimeException invalid) {
                return List.of();
            }
        }
        return List.of();
    }

    /**
     * Rebuilds the parameter with the proposed value and the same bounds and domain. A constructor
     * exception counts as illegal.
     */
    private static boolean legal(StrategySpec.Parameter old, String value) {
        try {
            return new StrategySpec.Parameter(old.key(), old.type(), value,
                old.lowerBound(), old.upperBound(), old.domain(),
                old.mutationLowerBound(), old.mutationUpperBound()).valueIsLegal();
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Builds two sha256 identities. The observation covers candidate, strategy, context,
     * generation, source, support, direction and relationship. The evidence gap covers candidate,
     * strategy, context, field and value. Because the relationship hash includes the proposed
     * value, each adjacent value gives a distinct question identity. Freshness is bound to the
     * detection's generation, source, server session and reload epoch.
     */
    private static ObservedOptimizationQuestion question(StrategySpec parent,
            String candidateId, CurrentDecisionContext current,
            CoherentDecisionInputSnapshot coherent,
            ExperimentOpportunityDetection detection,
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact,
            ObservedOptimizationQuestion.Proposal proposal, String relation) {
        final StringBuilder observation = new StringBuilder(512);
        ContractValues.appendCanonical(observation, "kind",
            "parameter-sensitivity-v1");
        ContractValues.appendCanonical(observation, "candidate", candidateId);
        ContractValues.appendCanonical(observation, "strategy",
            parent.identity().value());
        ContractValues.appendCanonical(observation, "context",
            current.canonicalIdentity());
        ContractValues.appendCanonical(observation, "generation",
            Long.toString(coherent.generationId()));
        ContractValues.appendCanonical(observation, "source",
            detection.coherentSourceIdentity());
        ContractValues.appendCanonical(observation, "support",
            exact.support().toString());
        ContractValues.appendCanonical(observation, "direction",
            exact.direction().toString());
        ContractValues.appendCanonical(observation, "relationship", relation);
        final String observationIdentity = "sha256:"
            + ContractValues.sha256(observation.toString());

        final StringBuilder gap = new StringBuilder(384);
        ContractValues.appendCanonical(gap, "kind",
            "minimal-adjacent-parameter-sensitivity");
        ContractValues.appendCanonical(gap, "candidate", candidateId);
        ContractValues.appendCanonical(gap, "strategy", parent.identity().value());
        ContractValues.appendCanonical(gap, "context",
            current.canonicalIdentity());
        ContractValues.appendCanonical(gap, "field", proposal.targetField());
        ContractValues.appendCanonical(gap, "value", proposal.proposedValue());
        final String evidenceGap = "sha256:" + ContractValues.sha256(gap.toString());

        return new ObservedOptimizationQuestion(observationIdentity, parent.target(),
            current.canonicalIdentity(), evidenceGap,
            Set.of("stable-positive-exact-context",
                "parameter-sensitivity-unmeasured"), Set.of("target:" + parent.target()),
            Set.of("exact-context-causal-knowledge", "declared-mutation-bounds"),
            Set.of(current.canonicalIdentity()), true, false, false,
            "runtime-parameter-refinement:" + detection.detectionIdentity(),
            new OptimizationHypothesis.FreshnessBinding(
                Long.toString(detection.coherentGeneration()),
                detection.coherentSourceIdentity(),
                Long.toString(detection.serverSessionId()), detection.reloadEpoch()),
            List.of(proposal));
    }

    /**
     * Hashes the parent, context, generation, field, value, positive count and session count. The
     * result serves both as the proposal's relation and as part of the observation.
     */
    private static String relationship(StrategySpec parent, String candidateId,
            CurrentDecisionContext current, CoherentDecisionInputSnapshot coherent,
            String field, String value,
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact) {
        final StringBuilder out = new StringBuilder(384);
        ContractValues.appendCanonical(out, "kind",
            "parameter-refinement-adjacent-v1");
        ContractValues.appendCanonical(out, "candidate", candidateId);
        ContractValues.appendCanonical(out, "parent", parent.identity().value());
        ContractValues.appendCanonical(out, "context",
            current.canonicalIdentity());
        ContractValues.appendCanonical(out, "generation",
            Long.toString(coherent.generationId()));
        ContractValues.appendCanonical(out, "field", field);
        ContractValues.appendCanonical(out, "value", value);
        ContractValues.appendCanonical(out, "positive",
            Long.toString(exact.support().positiveEligible()));
        ContractValues.appendCanonical(out, "sessions",
            Long.toString(exact.support().independentSessions()));
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Blocked results always report zero proposals and a degraded-input delegate with no previews
     * or chains.
     */
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED,
            new RuntimeOptimizationHypothesisBridge.Result(
                RuntimeOptimizationHypothesisBridge.Status.DEGRADED_INPUT,
                Set.of(RuntimeOptimizationHypothesisBridge.Reason.SOURCE_DEGRADED),
                List.of(), List.of()), detail, 0);
    }
}
