/*
 * Turns stable, exact-context positive evidence about a bound strategy with several primitives
 * into preview-only child strategies that each drop one leaf primitive. evaluate first checks that
 * the coherent snapshot, the current context and the detection describe the same inputs. It then
 * walks candidates in key order, filters parents with eligibleParent and stablePositive, and picks
 * removable leaves with removableLeafPrimitives. For each leaf it builds a question holding one
 * PRIMITIVE_REMOVE proposal and passes it through the hypothesis engine and the preview service.
 * validUnboundAblation rejects any child that is not UNBOUND or that differs from its parent in
 * more than the removed primitive; the emitted set persists across calls, which is why evaluate is
 * synchronized.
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

/** Generates bounded multi-primitive leaf ablations as UNBOUND previews only. */
public final class RuntimePrimitiveAblationPreviewBridge {
  public static final String ADAPTER_IDENTITY = "ao:runtime-primitive-ablation-preview-v1";
  /**
   * Checked only before each removable primitive, and the count grows only when a preview is
   * emitted. So if one primitive yields no valid child, the next leaf is tried, while one
   * primitive whose hypotheses give several valid children can emit more than one.
   */
  private static final int MAX_PROPOSALS_PER_PARENT = 1;

  /**
   * BLOCKED means null or stale input, INSUFFICIENT_EVIDENCE means the input was fresh but nothing
   * was emitted, and PREVIEW_GENERATED means at least one chain was produced.
   */
  public enum Status { PREVIEW_GENERATED, INSUFFICIENT_EVIDENCE, BLOCKED }

  public record Result(Status status, RuntimeOptimizationHypothesisBridge.Result delegate,
                       String detail, int proposalsEvaluated) {
    /**
     * A null status or delegate and a negative count are rejected, while a null detail becomes an
     * empty string.
     */
    public Result {
      if (status == null || delegate == null) throw new IllegalArgumentException("result fields required");
      detail = detail == null ? "" : detail;
      if (proposalsEvaluated < 0) throw new IllegalArgumentException("negative proposal count");
    }
  }

  private final OptimizationHypothesisEngine engine = new OptimizationHypothesisEngine();
  private final GeneratedCandidatePreviewService previewService = new GeneratedCandidatePreviewService();
  /**
   * Dedupe keys kept in insertion order across calls, so the oldest key is evicted first once the
   * bound of 128 is exceeded.
   */
  private final LinkedHashSet<String> emitted = new LinkedHashSet<>();

  public synchronized Result evaluate(CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
                                      ExperimentOpportunityDetection detection,
                                      Map<String, StrategySpec> strategiesByCandidateId,
                                      String actionId, TargetIdentity.Subsystem subsystem) {
    // Missing input yields a BLOCKED result with zero proposals rather than an exception.
    if (coherent == null || current == null || detection == null || strategiesByCandidateId == null
        || actionId == null || subsystem == null) return blocked("incomplete primitive-ablation input");
    // Each freshness check ties the detection to the same generation, source digest and context
    // identity as the supplied snapshot and context. A blank runtime binding is also refused,
    // because every emitted chain carries it.
    if (!coherent.ready() || current.availability() != CurrentDecisionContext.Availability.DESCRIBED
        || detection.status() != ExperimentOpportunityDetection.Status.READY
        || detection.coherentGeneration() != coherent.generationId()
        || !detection.coherentSourceIdentity().equals(ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()))
        || !detection.contextIdentity().equals(current.canonicalIdentity())
        || detection.runtimeBindingIdentity().isBlank()) return blocked("stale or incomplete primitive-ablation freshness");
    ArrayList<RuntimeOptimizationHypothesisBridge.Chain> chains = new ArrayList<>();
    ArrayList<GeneratedCandidatePreview> previews = new ArrayList<>();
    int proposals = 0;
    // Duplicate specs are collapsed and the rest sorted by identity, so the engine and preview
    // service see the same pool whatever order the map iterates in.
    List<StrategySpec> strategyPool = strategiesByCandidateId.values().stream().distinct()
        .sorted(Comparator.comparing(v -> v.identity().value())).toList();
    // Iterating a sorted copy makes candidate order deterministic, which fixes which parents are
    // reached before the limit of 8 chains.
    for (Map.Entry<String, StrategySpec> entry : new TreeMap<>(strategiesByCandidateId).entrySet()) {
      // The chain limit is checked only at the start of each parent, so a parent's own emissions
      // can carry the count past 8.
      if (chains.size() >= 8) break;
      String candidateId = entry.getKey(); StrategySpec parent = entry.getValue();
      if (!eligibleParent(parent)) continue;
      CandidateKnowledgeSnapshot.CandidateKnowledge knowledge = coherent.knowledge().candidates().get(candidateId);
      if (knowledge == null) continue;
      // Exact-context knowledge is keyed as the accumulator keys the current context. Any other
      // context is ignored.
      CandidateKnowledgeSnapshot.ExactContextKnowledge exact = knowledge.exactContexts().get(CandidateKnowledgeAccumulator.exactContextKey(current));
      if (!stablePositive(exact)) continue;
      // All of the parent's primitive kinds, passed as mutation constraints alongside the
      // removable subset.
      SortedSet<String> existingKinds = new TreeSet<>();
      for (StrategySpec.Primitive primitive : parent.primitives()) existingKinds.add(primitive.kind().value());
      SortedSet<String> removable = removableLeafPrimitives(parent);
      if (removable.isEmpty()) continue;
      int parentProposals = 0;
      for (String primitiveIdentity : removable) {
        if (parentProposals >= MAX_PROPOSALS_PER_PARENT) break;
        StrategySpec.Primitive primitive = primitive(parent, primitiveIdentity);
        if (primitive == null) continue;
        // Counts every leaf actually attempted, even when the engine or preview produces nothing,
        // so the result can separate "nothing tried" (0) from "tried and rejected".
        proposals += 1;
        String relation = relationship(parent, candidateId, current, coherent, primitiveIdentity, exact);
        // The proposal names only the parent strategy and the removed primitive kind, and carries
        // the relationship digest built from the same evidence counts that the question records.
        ObservedOptimizationQuestion.Proposal proposal = new ObservedOptimizationQuestion.Proposal(
            OptimizationHypothesis.TransformationClass.PRIMITIVE_REMOVE, Set.of(parent.identity().value()),
            primitiveIdentity, primitiveIdentity, OptimizationHypothesis.Direction.INFORMATION_SEEKING,
            1.0, 0.0, false, candidateId, relation);
        ObservedOptimizationQuestion question = question(parent, candidateId, current, coherent, detection,
            exact, proposal, relation);
        // Describes the primitive being removed, drawn from the parent's own binding, target and
        // safety invariants, so the engine has a capability to reason about.
        OptimizationPrimitiveCapability capability = existingPrimitiveCapability(parent, primitive);
        OptimizationHypothesisEngine.Result generated = engine.generate(question, strategyPool, List.of(capability));
        // Restricts the mutation to the parent's kinds, the removable leaves and the current
        // context only.
        StrategyMutationConstraints constraints = new StrategyMutationConstraints(
            existingKinds, removable, Set.of(current.canonicalIdentity()), Set.of(), 1);
        for (OptimizationHypothesis hypothesis : generated.hypotheses()) {
          GeneratedCandidatePreviewService.Result preview = previewService.preview(
              hypothesis, strategyPool, constraints, actionId, subsystem);
          if (!validUnboundAblation(parent, primitiveIdentity, hypothesis, preview)) continue;
          // Because the question identity digests the generation, the same ablation found again in
          // a later generation gets a new key and is emitted again.
          String dedupe = question.identity() + "|" + hypothesis.identity() + "|"
              + preview.strategySpec().identity().value();
          if (!emitted.add(dedupe)) continue;
          while (emitted.size() > 128) emitted.remove(emitted.iterator().next());
          previews.add(preview.preview());
          chains.add(RuntimeOptimizationHypothesisBridge.Chain.create(
              question, hypothesis, preview, detection.runtimeBindingIdentity()));
          parentProposals += 1;
        }
      }
    }
    // Both outcome lists stay empty, but the attempted-proposal count is still reported.
    if (chains.isEmpty()) return new Result(Status.INSUFFICIENT_EVIDENCE,
        new RuntimeOptimizationHypothesisBridge.Result(RuntimeOptimizationHypothesisBridge.Status.NO_HYPOTHESIS,
            Set.of(RuntimeOptimizationHypothesisBridge.Reason.ENGINE_NO_HYPOTHESIS), List.of(), List.of()),
        "no exact stable-positive multi-primitive leaf ablation is currently available", proposals);
    // The lists are copied into unmodifiable lists, so later changes to the local buffers cannot
    // leak into the result.
    return new Result(Status.PREVIEW_GENERATED, new RuntimeOptimizationHypothesisBridge.Result(
        RuntimeOptimizationHypothesisBridge.Status.PREVIEW_GENERATED,
        Set.of(RuntimeOptimizationHypothesisBridge.Reason.PREVIEWS_READY), List.copyOf(previews),
        List.copyOf(chains)), "primitive-remove ablation preview generated; child intentionally remains UNBOUND",
        proposals);
  }

  /**
   * A parent must be BOUND, carry safety settings and EXACT rollback, and have at least two
   * primitives so that removing one still leaves one. Its lineage generation must be below 8 (7
   * passes, 8 fails), and it must pass the validator.
   */
  private static boolean eligibleParent(StrategySpec parent) {
    return parent != null && parent.binding().state() == StrategySpec.BindingState.BOUND
        && parent.safety() != null && parent.rollback() != null
        && parent.rollback().level() == StrategySpec.RollbackLevel.EXACT && parent.primitives().size() >= 2
        && parent.lineage().generation() < 8
        && new StrategySpecValidator().validate(parent).valid();
  }

  /**
   * A primitive is a removable leaf when its kind is among the safety-allowed mechanisms and no
   * other primitive lists that kind in dependsOn. For example, with A and B where B depends on A
   * and both are allowed, only B is returned. The result is sorted by kind, so removal order is
   * alphabetical.
   */
  private static SortedSet<String> removableLeafPrimitives(StrategySpec parent) {
    TreeSet<String> removable = new TreeSet<>();
    for (StrategySpec.Primitive candidate : parent.primitives()) {
      String kind = candidate.kind().value();
      if (!parent.safety().allowedMechanisms().contains(kind)) continue;
      boolean requiredByAnother = parent.primitives().stream().filter(other -> other != candidate)
          .anyMatch(other -> other.dependsOn().contains(kind));
      if (!requiredByAnother) removable.add(kind);
    }
    return Collections.unmodifiableSortedSet(removable);
  }

  /**
   * Returns the first primitive whose kind matches, or null, which evaluate treats as a skip.
   */
  private static StrategySpec.Primitive primitive(StrategySpec parent, String identity) {
    for (StrategySpec.Primitive primitive : parent.primitives()) if (primitive.kind().value().equals(identity)) return primitive;
    return null;
  }

  /**
   * The parameter schema maps each parameter name to the name of its value type, in key order.
   */
  private static OptimizationPrimitiveCapability existingPrimitiveCapability(StrategySpec parent,
                                                                            StrategySpec.Primitive primitive) {
    TreeMap<String, String> parameterSchema = new TreeMap<>();
    primitive.parameters().forEach((key, value) -> parameterSchema.put(key, value.type().name()));
    return OptimizationPrimitiveCapability.create(primitive.kind().value(),
        Set.of("existing-bound-primitive", "ablation-preview"), Set.of("target:" + parent.target()), Set.of(),
        parameterSchema, Set.of(parent.binding().implementationKey()), parent.safety().semanticInvariants(),
        Set.of());
  }

  /**
   * The child must be UNBOUND and a MUTATED_DESCENDANT created by MUTATION from exactly this
   * parent. It must have exactly one fewer primitive and none of the removed kind. Every other
   * structural field must equal the parent's, and the child must itself validate.
   */
  private static boolean validUnboundAblation(StrategySpec parent, String removedPrimitive,
                                              OptimizationHypothesis hypothesis,
                                              GeneratedCandidatePreviewService.Result preview) {
    if (hypothesis.transformationClass() != OptimizationHypothesis.TransformationClass.PRIMITIVE_REMOVE
        || preview == null || !preview.ready() || preview.strategySpec() == null || preview.preview() == null)
      return false;
    StrategySpec child = preview.strategySpec();
    if (child.binding().state() != StrategySpec.BindingState.UNBOUND
        || !"MUTATED_DESCENDANT".equals(child.origin().value())
        || child.lineage().relation() != StrategySpec.LineageRelation.MUTATION
        || !child.lineage().parentSpecIdentities().equals(Set.of(parent.identity().value()))
        || child.primitives().size() != parent.primitives().size() - 1
        || child.primitives().stream().anyMatch(p -> p.kind().value().equals(removedPrimitive))) return false;
    return child.family().equals(parent.family()) && child.target().equals(parent.target())
        && child.group().equals(parent.group()) && child.parameters().equals(parent.parameters())
        && child.activationConditions().equals(parent.activationConditions())
        && child.invalidationConditions().equals(parent.invalidationConditions())
        && child.scope().equals(parent.scope()) && child.contextConstraints().equals(parent.contextConstraints())
        && Objects.equals(child.safety(), parent.safety())
        && Objects.equals(child.rollback(), parent.rollback())
        && child.compatibilityRequirements().equals(parent.compatibilityRequirements())
        && new StrategySpecValidator().validate(child).valid();
  }

  /**
   * Requires at least one positive and zero negative eligible units, at least two independent
   * sessions, no unsafe, semantic or rollback hazards, and no conflict of any kind. For example, 3
   * positive, 0 negative and 2 sessions with clean hazards passes, but the same with 1 session
   * fails.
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
   * Builds two digests. The observation identity covers the evidence, generation and relationship,
   * so it changes when evidence or generation changes. The evidence gap covers only the candidate,
   * strategy, context and primitive, so it stays the same across generations.
   */
  private static ObservedOptimizationQuestion question(StrategySpec parent, String candidateId,
                                                       CurrentDecisionContext current,
                                                       CoherentDecisionInputSnapshot coherent,
                                                       ExperimentOpportunityDetection detection,
                                                       CandidateKnowledgeSnapshot.ExactContextKnowledge exact,
                                                       ObservedOptimizationQuestion.Proposal proposal,
                                                       String relation) {
    StringBuilder observation = new StringBuilder(512);
    ContractValues.appendCanonical(observation, "kind", "primitive-ablation-v1");
    ContractValues.appendCanonical(observation, "candidate", candidateId);
    ContractValues.appendCanonical(observation, "strategy", parent.identity().value());
    ContractValues.appendCanonical(observation, "context", current.canonicalIdentity());
    ContractValues.appendCanonical(observation, "generation", Long.toString(coherent.generationId()));
    ContractValues.appendCanonical(observation, "source", detection.coherentSourceIdentity());
    ContractValues.appendCanonical(observation, "support", exact.support().toString());
    ContractValues.appendCanonical(observation, "direction", exact.direction().toString());
    ContractValues.appendCanonical(observation, "relationship", relation);
    String observationIdentity = "sha256:" + ContractValues.sha256(observation.toString());
    StringBuilder gap = new StringBuilder(384);
    ContractValues.appendCanonical(gap, "kind", "leaf-primitive-ablation-unmeasured");
    ContractValues.appendCanonical(gap, "candidate", candidateId);
    ContractValues.appendCanonical(gap, "strategy", parent.identity().value());
    ContractValues.appendCanonical(gap, "context", current.canonicalIdentity());
    ContractValues.appendCanonical(gap, "primitive", proposal.targetField());
    String evidenceGap = "sha256:" + ContractValues.sha256(gap.toString());
    return new ObservedOptimizationQuestion(observationIdentity, parent.target(),
        current.canonicalIdentity(), evidenceGap,
        Set.of("stable-positive-exact-context", "primitive-ablation-unmeasured"),
        Set.of("target:" + parent.target()), Set.of("exact-context-causal-knowledge",
            "bound-parent-structure"), Set.of(current.canonicalIdentity()), true, false, false,
        "runtime-primitive-ablation:" + detection.detectionIdentity(),
        new OptimizationHypothesis.FreshnessBinding(Long.toString(detection.coherentGeneration()),
            detection.coherentSourceIdentity(), Long.toString(detection.serverSessionId()),
            detection.reloadEpoch()), List.of(proposal));
  }

  /**
   * The relationship digest ties one removed primitive to the parent, the context, the generation,
   * and the positive and session counts that justified it. A change in any of these yields a
   * different relation value.
   */
  private static String relationship(StrategySpec parent, String candidateId,
                                     CurrentDecisionContext current,
                                     CoherentDecisionInputSnapshot coherent,
                                     String primitiveIdentity,
                                     CandidateKnowledgeSnapshot.ExactContextKnowledge exact) {
    StringBuilder out = new StringBuilder(384);
    ContractValues.appendCanonical(out, "kind", "primitive-remove-ablation-v1");
    ContractValues.appendCanonical(out, "candidate", candidateId);
    ContractValues.appendCanonical(out, "parent", parent.identity().value());
    ContractValues.appendCanonical(out, "context", current.canonicalIdentity());
    ContractValues.appendCanonical(out, "generation", Long.toString(coherent.generationId()));
    ContractValues.appendCanonical(out, "primitive", primitiveIdentity);
    ContractValues.appendCanonical(out, "positive", Long.toString(exact.support().positiveEligible()));
    ContractValues.appendCanonical(out, "sessions", Long.toString(exact.support().independentSessions()));
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  /**
   * Every blocked result reports degraded input with zero proposals, because it is returned before
   * any candidate is examined.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, new RuntimeOptimizationHypothesisBridge.Result(
        RuntimeOptimizationHypothesisBridge.Status.DEGRADED_INPUT,
        Set.of(RuntimeOptimizationHypothesisBridge.Reason.SOURCE_DEGRADED), List.of(), List.of()), detail, 0);
  }
}
