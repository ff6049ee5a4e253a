/*
 * Builds a candidate's ModernDecisionEvidence from a coherent input snapshot and the current
 * decision context. It runs the selector, finds the candidate in the resulting shortlist and
 * reduces that candidate's OptimizationValue into counts, flags and defaulted dispositions. From
 * these it derives sorted information-gap codes and a separate value identity hashed over the
 * ranked candidate and context. The evidence, the value identity and the full selection result are
 * returned together in a Bundle.
 */
package org.evrivel.experiment;

import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateEvidenceState;
import org.evrivel.experiment.CandidateResolution.Status;

public final class ModernDecisionEvidenceFactory {
  private final ModernCandidateSelector selector;

  /**
   * The bundle requires all three parts to be non-null. The value identity is repeated outside the
   * evidence so callers can use it directly.
   */
  public record Bundle(ModernDecisionEvidence evidence, String optimizationValueIdentity, ModernCandidateSelectionResult selection) {
    public Bundle {
      if (evidence == null || optimizationValueIdentity == null || selection == null) {
        throw new IllegalArgumentException("complete decision evidence bundle required");
      }
    }
  }

  public ModernDecisionEvidenceFactory(ModernCandidateSelector selector) {
    if (selector == null) throw new IllegalArgumentException("selector required");
    this.selector = selector;
  }

  /**
   * The selector runs on every call, so the returned selection reflects the same coherent and
   * current inputs that the evidence describes.
   */
  public Bundle create(
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      CandidateId candidateId) {
    if (coherent == null || current == null || candidateId == null) {
      throw new IllegalArgumentException("coherent/current/candidate required");
    }
    ModernCandidateSelectionResult selection = selector.select(coherent, current);
    // Only the shortlist is searched, and the first entry with an equal candidate id is used. A
    // candidate that the selector ranked out of the shortlist causes an exception.
    ModernCandidateSelectionResult.RankedCandidate ranked = selection.shortlist().stream()
        .filter(entry -> candidateId.equals(entry.candidateId()))
        .findFirst()
        .orElseThrow(() ->
            new IllegalArgumentException("candidate is absent from bounded modern assessment"));
    OptimizationValue value = ranked.value();
    OptimizationValue.Confidence confidence = value.confidence();
    OptimizationValue.SemanticSafety semantics = value.semanticSafety();
    OptimizationValue.Recovery recovery = value.recovery();
    OptimizationValue.Execution execution = value.execution();
    OptimizationValue.Lifecycle lifecycle = value.lifecycle();
    long positive = value.performance().positiveEligible();
    long negative = value.performance().negativeEligible();
    // A pass needs at least one positive-eligible sample and pass support covering all of them.
    // For example, positive 3 with semanticPass 3 gives true, semanticPass 2 gives false, and
    // positive 0 always gives false.
    boolean semanticPass = positive > 0 && semantics.semanticPass() >= positive;
    boolean safetySafe = positive > 0 && semantics.safetySafe() >= positive;
    // A single failure or hazard is enough to set the failure flag, regardless of how many passes
    // there are.
    boolean semanticFailure = semantics.semanticFail() > 0 || semantics.semanticHazards() > 0;
    boolean safetyUnsafe = semantics.safetyUnsafe() > 0 || semantics.unsafeHazards() > 0;
    boolean rollbackReliable = recovery.reliability() == OptimizationValue.Recovery.Reliability.RELIABLE;
    boolean rollbackFailure = recovery.rollbackFailures() > 0;
    // Conflict within one context and heterogeneity across contexts are merged into one flag.
    boolean heterogeneous = confidence.withinContextConflict() || confidence.crossContextHeterogeneity();
    // Null lifecycle fields default to NEW and AVAILABLE, and a null applicability defaults to
    // UNKNOWN. Both NEW and UNKNOWN then produce gap entries.
    CandidateEvidenceState evidenceState =
        lifecycle.evidenceState() == null ? CandidateEvidenceState.NEW : lifecycle.evidenceState();
    CandidateDisposition currentDisposition =
        lifecycle.effectiveDisposition() == null ? CandidateDisposition.AVAILABLE : lifecycle.effectiveDisposition();
    CandidateDisposition recommended =
        lifecycle.recommendedDisposition() == null ? CandidateDisposition.AVAILABLE : lifecycle.recommendedDisposition();
    ApplicabilityClassification applicability =
        value.applicability().bestClassification() == null
            ? ApplicabilityClassification.UNKNOWN
            : value.applicability().bestClassification();
    Set<String> gaps = gaps(
        evidenceState,
        applicability,
        execution,
        positive,
        confidence,
        semanticPass,
        safetySafe,
        rollbackReliable,
        heterogeneous);
    String valueIdentity = optimizationValueIdentity(ranked, current);
    // The knowledge and lifecycle payload hashes are passed as identities, so the evidence
    // constructor throws unless they are in sha256 form.
    ModernDecisionEvidence evidence = ModernDecisionEvidence.create(
        candidateId,
        coherent.ready(),
        coherent.stale(),
        coherent.generationId(),
        ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()),
        coherent.sources().knowledgePayloadHash(),
        coherent.sources().lifecyclePayloadHash(),
        valueIdentity,
        currentDisposition,
        recommended,
        evidenceState,
        applicability,
        execution.resolutionStatus(),
        execution.bindingStatus().name(),
        execution.targetCompatibility().name(),
        positive,
        negative,
        confidence.independentSessions(),
        confidence.independentExactContexts(),
        confidence.independentTargets(),
        semanticPass,
        semanticFailure,
        safetySafe,
        safetyUnsafe,
        rollbackReliable,
        rollbackFailure,
        heterogeneous,
        execution.resolutionStatus() != Status.RESOLVED,
        execution.resolutionStatus() == Status.EVENT_ONLY,
        gaps);
    return new Bundle(evidence, valueIdentity, selection);
  }

  /**
   * Each unmet readiness condition adds its own fixed code. The codes are independent, so one
   * candidate can collect several at once.
   */
  private static Set<String> gaps(
      CandidateEvidenceState state,
      ApplicabilityClassification applicability,
      OptimizationValue.Execution execution,
      long positive,
      OptimizationValue.Confidence confidence,
      boolean semanticPass,
      boolean safetySafe,
      boolean rollbackReliable,
      boolean heterogeneous) {
    TreeSet<String> gaps = new TreeSet<>();
    if (state != CandidateEvidenceState.TRUSTED) gaps.add("EXACT_SCOPE_NOT_TRUSTED");
    if (applicability != ApplicabilityClassification.EXACT
        && applicability != ApplicabilityClassification.STRONG_MATCH) {
      gaps.add("APPLICABILITY_NOT_EXACT_OR_STRONG");
    }
    // The thresholds are at least two positive samples, at least two independent sessions, and at
    // least one exact context and one exact target. For example, with positive 1 and sessions 2,
    // only the first of these gaps is added.
    if (positive < 2) gaps.add("POSITIVE_ELIGIBLE_LT_2");
    if (confidence.independentSessions() < 2) gaps.add("INDEPENDENT_SESSIONS_LT_2");
    if (confidence.independentExactContexts() < 1) gaps.add("NO_EXACT_CONTEXT");
    if (confidence.independentTargets() < 1) gaps.add("NO_EXACT_TARGET");
    if (!semanticPass) gaps.add("SEMANTIC_PASS_SUPPORT_INSUFFICIENT");
    if (!safetySafe) gaps.add("SAFETY_SAFE_SUPPORT_INSUFFICIENT");
    if (!rollbackReliable) gaps.add("ROLLBACK_NOT_RELIABLE");
    if (heterogeneous) gaps.add("HETEROGENEOUS_OR_CONTESTED");
    // Any one of unresolved status, an unbound executor or an incompatible target adds this single
    // combined code.
    if (execution.resolutionStatus() != Status.RESOLVED
        || execution.bindingStatus() != CandidateExecutorRegistry.Status.BOUND
        || execution.targetCompatibility() != TargetContractCompatibility.Result.COMPATIBLE) {
      gaps.add("EXECUTION_NOT_FULLY_RESOLVED");
    }
    // The set returned here is unordered, but ModernDecisionEvidence sorts it before storing and
    // hashing.
    return Set.copyOf(gaps);
  }

  /**
   * The hash covers the candidate, the current context identity, the disposition, the reasons, the
   * rank vector and each value component's toString. The same candidate therefore gets a different
   * identity under a different context, or when any rendered component changes.
   */
  private static String optimizationValueIdentity(
      ModernCandidateSelectionResult.RankedCandidate ranked,
      CurrentDecisionContext current) {
    StringBuilder out = new StringBuilder(2048);
    ContractValues.appendCanonical(out, "schema", "modern-decision-value-v1");
    ContractValues.appendCanonical(out, "candidate", ranked.candidateId().value());
    ContractValues.appendCanonical(out, "currentContext", current.canonicalIdentity());
    ContractValues.appendCanonical(out, "disposition", ranked.disposition().name());
    // Copying the reasons into an EnumSet drops duplicates and orders them by enum declaration, so
    // the hash does not depend on the order that ranked.reasons() returns.
    EnumSet<ModernCandidateSelectionResult.CandidateReason> reasons =
        EnumSet.noneOf(ModernCandidateSelectionResult.CandidateReason.class);
    reasons.addAll(ranked.reasons());
    for (ModernCandidateSelectionResult.CandidateReason reason : reasons) {
      ContractValues.appendCanonical(out, "reason", reason.name());
    }
    ContractValues.appendCanonical(out, "rank", ranked.rankVector().toString());
    ContractValues.appendCanonical(out, "performance", ranked.value().performance().toString());
    ContractValues.appendCanonical(out, "confidence", ranked.value().confidence().toString());
    ContractValues.appendCanonical(out, "applicability", ranked.value().applicability().toString());
    ContractValues.appendCanonical(out, "semanticSafety", ranked.value().semanticSafety().toString());
    ContractValues.appendCanonical(out, "recovery", ranked.value().recovery().toString());
    ContractValues.appendCanonical(out, "execution", ranked.value().execution().toString());
    ContractValues.appendCanonical(out, "lifecycle", ranked.value().lifecycle().toString());
    ContractValues.appendCanonical(out, "information", ranked.value().information().toString());
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
