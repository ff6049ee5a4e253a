/*
 * Holds the evidence for one candidate: knowledge and lifecycle views, the resolution, the current
 * context, a possibly truncated list of per-context assessments, and input health. Each record's
 * constructor rejects inconsistent combinations, so a value that exists is already internally
 * consistent. allowedToRun is fixed at false, so no assessment built from this type can itself
 * grant execution.
 */
package org.evrivel.experiment;

import static org.evrivel.experiment.ContractValues.requireText;

import java.util.List;
import java.util.Objects;

/** Exact candidate evidence assessment. {@code allowedToRun} is always false. */
public record DecisionCandidateAssessment(
    CandidateId candidateId,
    DecisionCandidateAssessment.KnowledgeView knowledge,
    DecisionCandidateAssessment.LifecycleView lifecycle,
    CandidateResolution resolution,
    CurrentDecisionContext currentContext,
    List<DecisionCandidateAssessment.ContextAssessment> contexts,
    int totalContexts,
    boolean contextsTruncated,
    DecisionCandidateAssessment.HealthView health) {
  /**
   * Every component except the context list is required. A null list is accepted and treated as
   * empty.
   */
  public DecisionCandidateAssessment {
    if (candidateId == null
        || knowledge == null
        || lifecycle == null
        || resolution == null
        || currentContext == null
        || health == null) {
      throw new IllegalArgumentException("assessment fields are required");
    }
    // List.copyOf makes the stored list unmodifiable and detached from the caller's list. The
    // explicit null scan runs after the copy and reports the record's own error message.
    contexts = List.copyOf(contexts == null ? List.of() : contexts);
    if (contexts.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException("contexts must not contain null");
    }
    // totalContexts counts all contexts, including omitted ones. For example, 3 kept with a total
    // of 5 requires contextsTruncated=true, 3 kept with a total of 3 requires false, and a total
    // of 2 is rejected.
    if (totalContexts < contexts.size()) {
      throw new IllegalArgumentException("invalid context count");
    }
    if (contextsTruncated != totalContexts > contexts.size()) {
      throw new IllegalArgumentException("truncation must reflect omitted contexts");
    }
  }

  public boolean allowedToRun() {
    return false;
  }

  public record KnowledgeView(
      boolean present,
      CandidateKnowledgeSnapshot.ContextRichness richness,
      CandidateKnowledgeSnapshot.EffectRichness effectRichness,
      CandidateKnowledgeSnapshot.EvidenceSupport support) {
    /**
     * Either all three summary parts are present together or none is. A summary with only some
     * parts is rejected in both directions.
     */
    public KnowledgeView {
      if (present && (richness == null || effectRichness == null || support == null)) {
        throw new IllegalArgumentException("present knowledge requires a summary");
      }
      if (!present && (richness != null || effectRichness != null || support != null)) {
        throw new IllegalArgumentException("absent knowledge cannot carry a summary");
      }
    }
  }

  public record LifecycleView(
      boolean present,
      CandidateLifecycleSnapshot.CandidateEvidenceState evidenceState,
      CandidateLifecycleSnapshot.CandidateDisposition recommendedDisposition,
      CandidateLifecycleSnapshot.CandidateDisposition effectiveDisposition,
      String supersededByCandidateId) {
    public LifecycleView {
      // A null supersededByCandidateId is normalised first, so null counts as absent in the check
      // below.
      supersededByCandidateId = supersededByCandidateId == null ? "" : supersededByCandidateId;
      // A present lifecycle needs only the effective disposition. The evidence state and
      // recommended disposition may still be null.
      if (present && effectiveDisposition == null) {
        throw new IllegalArgumentException("present lifecycle requires effective disposition");
      }
      if (!present
          && (evidenceState != null
              || recommendedDisposition != null
              || effectiveDisposition != null
              || !supersededByCandidateId.isEmpty())) {
        throw new IllegalArgumentException("absent lifecycle cannot carry state");
      }
    }
  }

  public record ContextAssessment(
      String contextKey,
      CandidateKnowledgeSnapshot.ContextRichness richness,
      ApplicabilityAssessment applicability,
      CandidateKnowledgeSnapshot.EvidenceSupport support,
      boolean dimensionsTruncated,
      int totalDimensions) {
    public ContextAssessment {
      contextKey = requireText(contextKey, "contextKey");
      if (richness == null || applicability == null || support == null) {
        throw new IllegalArgumentException("context assessment fields are required");
      }
      // Applies the same truncation rule as the outer record, but to the applicability dimensions.
      // For example, 2 listed dimensions with totalDimensions 4 must set dimensionsTruncated.
      if (totalDimensions < applicability.dimensions().size()) {
        throw new IllegalArgumentException("invalid dimension count");
      }
      if (dimensionsTruncated != totalDimensions > applicability.dimensions().size()) {
        throw new IllegalArgumentException("dimension truncation must reflect omitted dimensions");
      }
    }
  }

  public record HealthView(
      CoherentDecisionInputSnapshot.Status status,
      long generationId,
      CoherentDecisionInputSnapshot.SourceTuple sources,
      CandidateKnowledgeStore.Health knowledgeHealth,
      CandidateLifecycleStore.Health lifecycleHealth,
      long lastReadyGenerationId,
      String detail) {
    public HealthView {
      if (status == null || sources == null || knowledgeHealth == null || lifecycleHealth == null) {
        throw new IllegalArgumentException("health fields are required");
      }
      // Generation ids of zero are allowed, and only negative values are rejected.
      if (generationId < 0 || lastReadyGenerationId < 0) {
        throw new IllegalArgumentException("generation ids must be non-negative");
      }
      detail = detail == null ? "" : detail;
    }
  }
}
