/*
 * Builds a read-only assessment of one candidate from a coherent decision snapshot. It looks up
 * the candidate's knowledge and lifecycle entries by id, asks the resolver for a resolution, and
 * has the matcher score each stored exact context against the current context. Both the number of
 * contexts and the dimensions kept per context are capped. The result records the kept counts, the
 * totals and truncation flags, so callers can tell when output was cut. The snapshot's status and
 * health fields are passed through into a health view.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;

/** Single-snapshot, read-only candidate assessment. */
public final class DecisionCandidateAssessmentService {
  /**
   * Upper bound on context assessments per candidate; contexts past this bound still count toward
   * the total but are never given to the matcher.
   */
  public static final int MAX_CONTEXTS = 32;
  /**
   * Cap on dimensions kept per context; for example, a context with 40 dimensions keeps the first
   * 32, is flagged truncated, and reports 40 as its total.
   */
  public static final int MAX_DIMENSIONS_PER_CONTEXT = 32;

  private final CandidateResolver resolver;
  private final ContextApplicabilityMatcher matcher;

  public DecisionCandidateAssessmentService(
      CandidateResolver resolver, ContextApplicabilityMatcher matcher) {
    // Both collaborators are checked here, so assess can use them without null checks.
    if (resolver == null || matcher == null) throw new IllegalArgumentException("dependencies required");
    this.resolver = resolver;
    this.matcher = matcher;
  }

  public DecisionCandidateAssessment assess(
      CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current, CandidateId candidateId) {
    if (coherent == null || current == null || candidateId == null) {
      throw new IllegalArgumentException("assessment inputs are required");
    }
    // A missing knowledge snapshot and a candidate absent from it both end as null, which later
    // gives zero contexts and a knowledge view marked not present.
    var knowledge =
        coherent.knowledgeOptional()
            .map(snapshot -> snapshot.candidates().get(candidateId.value()))
            .orElse(null);
    var lifecycle =
        coherent.lifecycleOptional()
            .map(snapshot -> snapshot.candidates().get(candidateId.value()))
            .orElse(null);
    // The resolver is told only whether a lifecycle entry exists, not what it contains.
    var resolution = resolver.resolve(candidateId, lifecycle != null);
    List<DecisionCandidateAssessment.ContextAssessment> contexts = new ArrayList<>();
    // The total comes from the full map before the cap: 50 stored contexts give totalContexts 50,
    // while at most 32 are assessed.
    int totalContexts = knowledge == null ? 0 : knowledge.exactContexts().size();
    if (knowledge != null) {
      for (var context : knowledge.exactContexts().values()) {
        // The cap is checked before assessing, so contexts beyond it cost no matcher call; which
        // contexts are kept follows the map's iteration order.
        if (contexts.size() == MAX_CONTEXTS) break;
        var full =
            matcher.assess(
                current,
                context.environmentDescriptor(),
                context.targetDescriptor(),
                context.contextRichness());
        // Taken from the untruncated assessment, so the reported total counts every dimension the
        // matcher produced.
        int totalDims = full.dimensions().size();
        // Only an oversized result is rebuilt, from its first 32 dimensions; otherwise the
        // matcher's assessment is used as is.
        var assessment =
            totalDims <= MAX_DIMENSIONS_PER_CONTEXT
                ? full
                : ApplicabilityAssessment.from(
                    full.dimensions().subList(0, MAX_DIMENSIONS_PER_CONTEXT));
        // The truncated flag compares the full count with the kept count, so it is true exactly
        // when dimensions were dropped.
        contexts.add(
            new DecisionCandidateAssessment.ContextAssessment(
                context.contextKey(),
                context.contextRichness(),
                assessment,
                context.support(),
                totalDims > assessment.dimensions().size(),
                totalDims));
      }
    }
    // The context truncation flag is true only when more exact contexts existed than were
    // assessed, e.g. 50 > 32.
    return new DecisionCandidateAssessment(
        candidateId,
        knowledgeView(knowledge),
        lifecycleView(lifecycle),
        resolution,
        current,
        contexts,
        totalContexts,
        totalContexts > contexts.size(),
        new DecisionCandidateAssessment.HealthView(
            coherent.status(), coherent.generationId(), coherent.sources(), coherent.knowledgeHealth(),
            coherent.lifecycleHealth(), coherent.lastReadyGenerationId(), coherent.detail()));
  }

  /**
   * With no knowledge entry, the view is marked absent and every other field is null; otherwise it
   * exposes the global richness and support values.
   */
  private static DecisionCandidateAssessment.KnowledgeView knowledgeView(
      CandidateKnowledgeSnapshot.CandidateKnowledge knowledge) {
    if (knowledge == null)
      return new DecisionCandidateAssessment.KnowledgeView(false, null, null, null);
    var global = knowledge.global();
    return new DecisionCandidateAssessment.KnowledgeView(
        true, global.contextRichness(), global.effectRichness(), global.support());
  }

  /**
   * An absent entry gives a not-present view whose superseded id is empty text. A present entry
   * with no evidence lifecycle still reports its effective disposition and superseded id, but has
   * null evidence state and recommended disposition.
   */
  private static DecisionCandidateAssessment.LifecycleView lifecycleView(
      CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle) {
    if (lifecycle == null)
      return new DecisionCandidateAssessment.LifecycleView(false, null, null, null, "");
    var global =
        lifecycle.evidenceLifecycle() == null ? null : lifecycle.evidenceLifecycle().global();
    return new DecisionCandidateAssessment.LifecycleView(
        true,
        global == null ? null : global.evidenceState(),
        global == null ? null : global.recommendedDisposition(),
        lifecycle.effectiveDisposition(),
        lifecycle.supersededByCandidateId());
  }
}
