/*
 * Turns an optimization hypothesis and a pool of parent strategies into a preview. It derives the
 * generative intent, composes or mutates the parents into a child strategy, and finds a candidate
 * identity by synthesis or by the materializer's preview. Each failing step returns a not-ready
 * Result with a specific reason and no strategy, candidate or preview. Nothing is registered, and
 * the preview's productive and authority flags are passed false.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.target.TargetIdentity;

/** Previews an existing generative product without registering, expanding, or granting authority. */
public final class GeneratedCandidatePreviewService {
    public enum Reason { PREVIEW_READY, HYPOTHESIS_INTENT_MISMATCH, PARENT_MISSING, TRANSFORMATION_REJECTED, NOT_MATERIALIZABLE }
    public record Result(boolean ready, Reason reason, GenerativeIntent intent,
                         StrategySpec strategySpec, CandidateSpec candidate, GeneratedCandidatePreview preview) {}

    public Result preview(OptimizationHypothesis hypothesis, Collection<StrategySpec> strategies,
                          StrategyMutationConstraints constraints, String actionId,
                          TargetIdentity.Subsystem subsystem) {
        Map<String, StrategySpec> pool = new TreeMap<>();
        // Strategies are keyed by identity in a TreeMap, so a later strategy with the same
        // identity replaces an earlier one; null strategies give an empty pool.
        if (strategies != null) strategies.forEach(p -> pool.put(p.identity().value(), p));
        // A null hypothesis, or any parent identity missing from the pool, is rejected before an
        // intent exists, so the intent in that result is null.
        if (hypothesis == null || !pool.keySet().containsAll(hypothesis.parentStrategyIdentities()))
            return reject(Reason.PARENT_MISSING, null);
        GenerativeIntent intent = GenerativeIntent.from(hypothesis, pool);
        if (!intent.hypothesisIdentity().equals(hypothesis.identity()))
            return reject(Reason.HYPOTHESIS_INTENT_MISMATCH, intent);
        StrategySpec child;
        String transform;
        // Composition uses all parents in the hypothesis's order; every other transformation class
        // mutates only the first parent identity under the given constraints.
        if (hypothesis.transformationClass() == OptimizationHypothesis.TransformationClass.COMPOSITION) {
            List<StrategySpec> parents = hypothesis.parentStrategyIdentities().stream().map(pool::get).toList();
            var result = new StrategyCompositionEngine().compose(parents, hypothesis.identity());
            if (!result.created()) return reject(Reason.TRANSFORMATION_REJECTED, intent);
            child = result.child(); transform = result.compositionIdentity();
        } else {
            var result = new StrategyMutationEngine().mutate(pool.get(hypothesis.parentStrategyIdentities().first()), intent.toMutationIntent(), constraints);
            if (!result.created()) return reject(Reason.TRANSFORMATION_REJECTED, intent);
            child = result.child(); transform = result.transformationIdentity();
        }
        var candidate = new GenerativeCandidateSynthesizer().synthesize(child, actionId, subsystem);
        // A synthesized candidate is used directly; otherwise the materializer's preview is tried,
        // and an empty preview means NOT_MATERIALIZABLE.
        CandidateSpec identityPreview = candidate.synthesized() ? candidate.candidate().candidate()
                : new GenerativeCandidateMaterializer().previewCandidate(child, actionId).orElse(null);
        if (identityPreview == null) return reject(Reason.NOT_MATERIALIZABLE, intent);
        // validatorValid records the validator's verdict but does not block the preview; safety
        // and rollback are reported by enum name.
        var preview = new GeneratedCandidatePreview(identityPreview.candidateId().value(), child.identity().value(),
                new TreeSet<>(child.lineage().parentSpecIdentities()), hypothesis.identity(), transform,
                child.binding().state(), new StrategySpecValidator().validate(child).valid(),
                child.safety().maximumBlastRadius().name(), child.rollback().level().name(), false, false);
        return new Result(true, Reason.PREVIEW_READY, intent, child, identityPreview, preview);
    }

    private static Result reject(Reason reason, GenerativeIntent intent) {
        return new Result(false, reason, intent, null, null, null);
    }
}
