/*
 * Ranks every candidate known to a coherent decision snapshot and picks at most one to recommend.
 * The public select method first checks snapshot readiness and context availability. It then
 * builds a bounded, sorted universe of candidate ids from the catalog, knowledge and lifecycle
 * maps and runs evaluate on each id. evaluate combines the assessment service, executor registry,
 * catalog target check and lifecycle evidence into a disposition, a reason set, a rank vector and
 * an OptimizationValue. The ranked list is sorted by a fixed comparator, optionally extended with
 * federated tie-break bias; its head decides the status, and the first sixteen entries form the
 * shortlist.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.experiment.CandidateKnowledgeSnapshot.AxisDistributions;
import org.evrivel.experiment.CandidateKnowledgeSnapshot.CandidateKnowledge;
import org.evrivel.experiment.CandidateKnowledgeSnapshot.DirectionSummary;
import org.evrivel.experiment.CandidateKnowledgeSnapshot.EffectDistribution;
import org.evrivel.experiment.CandidateKnowledgeSnapshot.EvidenceHazards;
import org.evrivel.experiment.CandidateKnowledgeSnapshot.EvidenceSupport;
import org.evrivel.experiment.CandidateKnowledgeSnapshot.ExactContextKnowledge;
import org.evrivel.experiment.CandidateKnowledgeSnapshot.GlobalCandidateKnowledge;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateEvidenceState;
import org.evrivel.experiment.ModernCandidateSelectionResult.CandidateReason;
import org.evrivel.experiment.ModernCandidateSelectionResult.RankVector;
import org.evrivel.experiment.ModernCandidateSelectionResult.RankedCandidate;
import org.evrivel.observation.TickDurationProvenance;

/** Makes a local candidate selection from one coherent modern input snapshot. */
public final class ModernCandidateSelector {
  /** Maximum number of candidates considered in the selection universe. */
  public static final int MAX_CANDIDATES = 128;
  /** Maximum ranked candidates retained in the decision result. */
  public static final int MAX_SHORTLIST = 16;

  /**
   * Lower sorts first, so every more-is-better term is negated. SELECTABLE (0) leads
   * INSUFFICIENT_INFORMATION (1) and EXCLUDED (2). Then come stronger applicability and evidence
   * state, more positive and fewer negative eligible results, more improvements, and fewer
   * regressions and no-effects. An available effect magnitude sorts before a missing one, then a
   * larger conservative mean, homogeneous before heterogeneous, broader session, context and
   * target support, and lower conflict rate. There is no id term, so equality here means locally
   * indistinguishable.
   */
  private static final Comparator<RankedCandidate> LOCAL_RANKING =
      Comparator.<RankedCandidate>comparingInt(
              c -> dispositionStrength(c.disposition()))
          .thenComparingInt(c -> -c.rankVector().applicabilityStrength())
          .thenComparingInt(c -> -c.rankVector().evidenceStateStrength())
          .thenComparingLong(c -> -c.rankVector().positiveEligible())
          .thenComparingLong(c -> c.rankVector().negativeEligible())
          .thenComparingLong(c -> -c.rankVector().improved())
          .thenComparingLong(c -> c.rankVector().regressed())
          .thenComparingLong(c -> c.rankVector().noEffect())
          .thenComparingInt(c -> c.rankVector().effectMagnitudeAvailable() ? 0 : 1)
          .thenComparingDouble(c -> -c.rankVector().conservativeMeanEffectFraction())
          .thenComparingInt(c -> c.rankVector().heterogeneous() ? 1 : 0)
          .thenComparingLong(c -> -c.rankVector().independentSessions())
          .thenComparingLong(c -> -c.rankVector().independentExactContexts())
          .thenComparingLong(c -> -c.rankVector().independentTargets())
          .thenComparingDouble(c -> c.rankVector().conflictRate())
          .thenComparingInt(c -> -c.rankVector().informationGapCount());

  /**
   * Appending the candidate id makes the order total and repeatable: two candidates equal on every
   * local term still sort by id string, e.g. "a" before "b".
   */
  private static final Comparator<RankedCandidate> RANKING =
      LOCAL_RANKING.thenComparing(c -> c.candidateId().value());

  /**
   * All four collaborators are fixed at construction; the resolver and assessment service are
   * built here from the catalog given, so every lookup in evaluate works against that one catalog.
   */
  private final CandidateCatalog catalog;
  private final CandidateResolver resolver;
  private final CandidateExecutorRegistry executorRegistry;
  private final DecisionCandidateAssessmentService assessmentService;

  public ModernCandidateSelector(
      CandidateCatalog catalog, CandidateExecutorRegistry executorRegistry) {
    // Both collaborators are required up front because evaluate dereferences them for every
    // candidate.
    if (catalog == null || executorRegistry == null) {
      throw new IllegalArgumentException("selector dependencies are required");
    }
    this.catalog = catalog;
    this.resolver = new CandidateResolver(catalog);
    this.executorRegistry = executorRegistry;
    // The assessment service receives the same resolver instance held in this selector's field.
    this.assessmentService =
        new DecisionCandidateAssessmentService(resolver, new ContextApplicabilityMatcher());
  }

  /** Whether this selector uses exactly the given registry instance. */
  public boolean usesExecutorRegistry(CandidateExecutorRegistry registry) {
    // Reference comparison, not equals: an equal but distinct registry instance returns false.
    return executorRegistry == registry;
  }

  /** Selects without federated tie-break hints. */
  public ModernCandidateSelectionResult select(
      CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current) {
    // A null hints argument selects the plain RANKING order, so any local tie between two
    // selectable leaders ends in NO_ACTION.
    return select(coherent, current, null);
  }

  /** Selects, letting federated hints break otherwise-equal local ties. */
  public ModernCandidateSelectionResult select(
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      FederatedKnowledgePriorityHints.Result federatedHints) {
    if (coherent == null || current == null) {
      throw new IllegalArgumentException("selection inputs are required");
    }
    // Both identities are computed before any gate so that even the early empty results carry
    // them.
    String sourceIdentity = sourceIdentity(coherent.sources());
    String contextIdentity = current.canonicalIdentity();
    // Gate order matters: an unready snapshot reports DEGRADED_INPUT before context availability
    // is considered, and neither gate reads knowledge or lifecycle data.
    if (!coherent.ready()) {
      return empty(ModernCandidateSelectionResult.Status.DEGRADED_INPUT,
          ModernCandidateSelectionResult.ResultReason.COHERENT_INPUT_NOT_READY,
          coherent, sourceIdentity, contextIdentity,
          "coherent input is not READY");
    }
    if (current.availability() == CurrentDecisionContext.Availability.UNAVAILABLE) {
      return empty(ModernCandidateSelectionResult.Status.INSUFFICIENT_INFORMATION,
          ModernCandidateSelectionResult.ResultReason.CURRENT_CONTEXT_UNAVAILABLE,
          coherent, sourceIdentity, contextIdentity,
          "current decision context is unavailable");
    }

    CandidateKnowledgeSnapshot knowledge = coherent.knowledge();
    CandidateLifecycleMaterializedSnapshot lifecycle = coherent.lifecycle();
    // The universe is the sorted union of ids from the catalog, knowledge and lifecycle maps. A
    // candidate present in only one source is still evaluated and flagged for the sources it
    // lacks.
    Universe universe = universe(knowledge.candidates(), lifecycle.candidates());
    // Returning here guarantees the ranked list below is non-empty, so taking its head is valid.
    if (universe.candidateIds().isEmpty()) {
      return empty(ModernCandidateSelectionResult.Status.NO_ACTION,
          ModernCandidateSelectionResult.ResultReason.NO_CANDIDATES,
          coherent, sourceIdentity, contextIdentity,
          "modern candidate universe is empty");
    }

    List<RankedCandidate> ranked = new ArrayList<>();
    for (String raw : universe.candidateIds()) {
      ranked.add(evaluate(coherent, current, new CandidateId(raw)));
    }
    // With hints, the bias is inserted between LOCAL_RANKING and the id term, and negation puts
    // higher bias first. For example, biases 3 and 1 on locally equal candidates order the one
    // with 3 first, whatever their ids.
    Comparator<RankedCandidate> ranking = federatedHints == null
        ? RANKING
        : LOCAL_RANKING
            .thenComparingInt(c -> -federatedHints.tieBreakBias(c.candidateId()))
            .thenComparing(c -> c.candidateId().value());
    ranked.sort(ranking);
    // Only a SELECTABLE head can become the selection; a head that is excluded or short of
    // information means nothing in the list is selectable.
    RankedCandidate first = ranked.get(0);
    boolean selected = first.disposition()
        == ModernCandidateSelectionResult.CandidateDisposition.SELECTABLE;
    // A tie matters only between two SELECTABLE leaders that LOCAL_RANKING cannot separate;
    // entries below second place are not examined.
    boolean sameLocalRank = selected && ranked.size() > 1
        && ranked.get(1).disposition()
            == ModernCandidateSelectionResult.CandidateDisposition.SELECTABLE
        && LOCAL_RANKING.compare(first, ranked.get(1)) == 0;
    // A tie counts as broken only when the hints give the two leaders different biases; equal
    // biases leave the order to the id, which is not treated as a meaningful difference.
    boolean hintDistinguishes = sameLocalRank && federatedHints != null
        && federatedHints.tieBreakBias(first.candidateId())
            != federatedHints.tieBreakBias(ranked.get(1).candidateId());
    boolean indistinguishableLeaders = sameLocalRank && !hintDistinguishes;
    // Example: leaders A and B are both SELECTABLE and equal locally, with no hints. selected
    // becomes false and the result is NO_ACTION with NO_MEANINGFUL_DIFFERENCE, even though A sorts
    // first by id.
    if (indistinguishableLeaders) {
      selected = false;
    }
    // Any INSUFFICIENT_INFORMATION candidate anywhere in the full ranking, not just in the
    // shortlist, turns a non-selection into INSUFFICIENT_INFORMATION instead of NO_ACTION.
    boolean informationGap = ranked.stream().anyMatch(candidate ->
        candidate.disposition()
            == ModernCandidateSelectionResult.CandidateDisposition.INSUFFICIENT_INFORMATION);
    // Precedence is selection, then an unresolved tie, then an information gap, then the plain
    // lack of a selectable candidate; the reason and the detail text below follow the same order.
    ModernCandidateSelectionResult.Status status = selected
        ? ModernCandidateSelectionResult.Status.SELECTED
        : indistinguishableLeaders
            ? ModernCandidateSelectionResult.Status.NO_ACTION
            : informationGap
                ? ModernCandidateSelectionResult.Status.INSUFFICIENT_INFORMATION
                : ModernCandidateSelectionResult.Status.NO_ACTION;
    ModernCandidateSelectionResult.ResultReason reason = selected
        ? ModernCandidateSelectionResult.ResultReason.SELECTED_BEST_ELIGIBLE
        : indistinguishableLeaders
            ? ModernCandidateSelectionResult.ResultReason.NO_MEANINGFUL_DIFFERENCE
            : informationGap
                ? ModernCandidateSelectionResult.ResultReason.INPUT_INFORMATION_INSUFFICIENT
                : ModernCandidateSelectionResult.ResultReason.NO_SELECTABLE_CANDIDATE;
    // The shortlist is an immutable copy of at most sixteen leading entries, and a later argument
    // reports whether entries were dropped: 20 ranked gives 16 kept and true.
    int shortlistSize = Math.min(MAX_SHORTLIST, ranked.size());
    List<RankedCandidate> shortlist = List.copyOf(ranked.subList(0, shortlistSize));
    // The candidate count and truncation flag describe the whole evaluated universe, and the
    // selected id is null whenever no candidate was chosen.
    return new ModernCandidateSelectionResult(status, reason, coherent.generationId(),
        sourceIdentity, contextIdentity, ranked.size(), universe.truncated(),
        selected ? first.candidateId() : null, shortlist, shortlistSize < ranked.size(),
        selected
            ? hintDistinguishes
                ? "highest locally eligible recommendation; non-authoritative transferred knowledge broke an otherwise-equal tie"
                : "highest deterministic eligible recommendation"
            : indistinguishableLeaders
                ? "NO_ACTION: leading candidates are not meaningfully distinguishable"
                : informationGap
                    ? "no confident recommendation: modern evidence is incomplete"
                    : "no candidate passed deterministic selection gates");
  }

  /**
   * Collects knowledge, lifecycle, assessment, executor binding and target compatibility, then
   * picks the strongest context. Each gate adds a reason and marks the candidate excluded or short
   * of information. Finally it builds the rank vector and value. No gate returns early, so the
   * reason list records every finding even after exclusion.
   */
  private RankedCandidate evaluate(
      CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current, CandidateId id) {
    // Either map may lack the id because the universe is a union of sources; a null here becomes
    // KNOWLEDGE_ABSENT or LIFECYCLE_ABSENT below.
    CandidateKnowledge knowledge = coherent.knowledge().candidates().get(id.value());
    CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle =
        coherent.lifecycle().candidates().get(id.value());
    DecisionCandidateAssessment assessment =
        assessmentService.assess(coherent, current, id);
    CandidateResolution resolution = assessment.resolution();
    CandidateExecutorRegistry.Result binding = executorRegistry.resolve(resolution);
    // Without a catalog entry the target check is skipped and compatibility is UNKNOWN, which
    // later counts as missing information rather than exclusion.
    CandidateCatalogEntry catalogEntry = catalog.find(id).orElse(null);
    TargetContractCompatibility.Result target = catalogEntry == null
        ? TargetContractCompatibility.Result.UNKNOWN
        : TargetContractCompatibility.assess(catalogEntry, current);
    // The chosen context key also selects which lifecycle assessment applies, so the context
    // choice has to be made before evidenceLifecycle is called.
    ContextChoice choice = contextChoice(assessment, knowledge);
    CandidateLifecycleSnapshot.CandidateLifecycleAssessment evidenceLifecycle =
        evidenceLifecycle(lifecycle, choice.contextKey());
    CandidateEvidenceState evidenceState = evidenceLifecycle == null
        ? null : evidenceLifecycle.evidenceState();
    ExactContextKnowledge exact = choice.knowledge();
    GlobalCandidateKnowledge global = knowledge == null ? null : knowledge.global();
    // Support, direction and axes come from the chosen context's exact knowledge if present, else
    // the global summary, else zero-valued placeholders, so the gates below never see null.
    EvidenceSupport support = exact != null ? exact.support()
        : global == null ? emptySupport() : global.support();
    DirectionSummary direction = exact != null ? exact.direction()
        : global == null ? emptyDirection() : global.direction();
    AxisDistributions axes = exact != null ? exact.axes()
        : global == null ? emptyAxes() : global.axes();
    // Hazards are always read from the global summary, never from a single context.
    EvidenceHazards hazards = global == null ? emptyHazards() : global.hazards();
    // The policy is given the exact knowledge as chosen, null included; only its clientRegression
    // flag is read by the gates below.
    MultidimensionalCandidateKnowledgePolicy.Assessment multidimensional =
        new MultidimensionalCandidateKnowledgePolicy().assess(exact);

    // EnumSet keeps reasons unique and iterates in enum declaration order, so the reason list is
    // stable whichever gate fires first.
    EnumSet<CandidateReason> reasons = EnumSet.noneOf(CandidateReason.class);
    // Both flags only ever go from false to true; when both end up set, excluded decides the
    // disposition.
    boolean excluded = false;
    boolean insufficient = false;
    if (knowledge == null) {
      reasons.add(CandidateReason.KNOWLEDGE_ABSENT);
      insufficient = true;
    }
    if (lifecycle == null) {
      reasons.add(CandidateReason.LIFECYCLE_ABSENT);
      insufficient = true;
    }
    if (lifecycle != null) {
      // Quarantine, rejection and supersession are checked in that order, and at most one of them
      // is recorded.
      if (lifecycle.effectiveDisposition()
          == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
        reasons.add(CandidateReason.EFFECTIVE_QUARANTINE);
        excluded = true;
      } else if (lifecycle.effectiveDisposition()
          == CandidateLifecycleSnapshot.CandidateDisposition.REJECTED) {
        reasons.add(CandidateReason.EFFECTIVE_REJECTED);
        excluded = true;
      } else if (lifecycle.effectiveDisposition()
          == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED) {
        reasons.add(CandidateReason.EFFECTIVE_SUPERSEDED);
        excluded = true;
      }
      // The evidence-derived quarantine recommendation is recorded as a descriptive reason only
      // and does not change the disposition; only the effective disposition above can exclude.
      if (evidenceLifecycle != null
          && evidenceLifecycle.recommendedDisposition()
              == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
        reasons.add(CandidateReason.DESCRIPTIVE_QUARANTINE_RECOMMENDATION);
      }
    }
    if (resolution.status() != CandidateResolution.Status.RESOLVED) {
      reasons.add(CandidateReason.CANDIDATE_UNRESOLVED);
      excluded = true;
    }
    if (resolution.capability().availability()
        != ExecutionCapability.Availability.DESCRIBED) {
      reasons.add(CandidateReason.CAPABILITY_UNAVAILABLE);
      excluded = true;
    }
    if (!binding.bound()) {
      reasons.add(CandidateReason.EXECUTOR_UNBOUND);
      excluded = true;
    }
    // When the catalog demands transactional rollback, only EXACT or RESTART_RESTORE rollback
    // passes; any other rollback capability excludes the candidate.
    if (catalogEntry != null && catalogEntry.transactionalRollbackRequired()
        && resolution.capability().rollback() != ExecutionCapability.RollbackCapability.EXACT
        && resolution.capability().rollback()
            != ExecutionCapability.RollbackCapability.RESTART_RESTORE) {
      reasons.add(CandidateReason.ROLLBACK_UNRELIABLE);
      excluded = true;
    }
    // Known incompatibility excludes, while unknown compatibility (including a missing catalog
    // entry) only marks missing information.
    if (target == TargetContractCompatibility.Result.INCOMPATIBLE) {
      reasons.add(CandidateReason.TARGET_INCOMPATIBLE);
      excluded = true;
    } else if (target == TargetContractCompatibility.Result.UNKNOWN) {
      reasons.add(CandidateReason.TARGET_COMPATIBILITY_UNKNOWN);
      insufficient = true;
    }
    // A truncated context list means the best context may not have been seen, so it lowers
    // confidence rather than excluding.
    if (assessment.contextsTruncated()) {
      reasons.add(CandidateReason.CONTEXTS_TRUNCATED);
      insufficient = true;
    }
    // A null classification means the assessment listed no contexts. Only MISMATCH excludes;
    // EXACT, STRONG_MATCH and PARTIAL pass without adding a reason.
    if (choice.classification() == null) {
      reasons.add(CandidateReason.NO_CONTEXT_EVIDENCE);
      insufficient = true;
    } else if (choice.classification() == ApplicabilityClassification.MISMATCH) {
      reasons.add(CandidateReason.APPLICABILITY_MISMATCH);
      excluded = true;
    } else if (choice.classification() == ApplicabilityClassification.UNKNOWN) {
      reasons.add(CandidateReason.APPLICABILITY_UNKNOWN);
      insufficient = true;
    }
    if (support.eligibleExperiments() == 0L) {
      reasons.add(CandidateReason.NO_ELIGIBLE_EVIDENCE);
      insufficient = true;
    }
    // Missing positive evidence excludes only when eligible experiments exist. With 0 eligible and
    // 0 positive the candidate is INSUFFICIENT_INFORMATION; with 4 eligible and 0 positive it is
    // EXCLUDED.
    if (direction.positiveEligible() == 0L) {
      reasons.add(CandidateReason.NO_POSITIVE_CAUSAL_EVIDENCE);
      if (support.eligibleExperiments() > 0L) {
        excluded = true;
      }
    }
    // A single negative eligible result, a within-context conflict, a client regression flag, or a
    // CONTESTED or REJECTED evidence state is enough to exclude.
    if (direction.negativeEligible() > 0L || direction.withinContextConflict()
        || multidimensional.clientRegression()
        || evidenceState == CandidateEvidenceState.CONTESTED
        || evidenceState == CandidateEvidenceState.REJECTED) {
      reasons.add(CandidateReason.NEGATIVE_OR_CONTESTED_EVIDENCE);
      excluded = true;
    }
    // Any nonzero hazard count in the global summary excludes, regardless of how much positive
    // evidence exists.
    if (hazards.semanticFailures() > 0L) {
      reasons.add(CandidateReason.SEMANTIC_HAZARD);
      excluded = true;
    }
    if (hazards.unsafe() > 0L) {
      reasons.add(CandidateReason.SAFETY_HAZARD);
      excluded = true;
    }
    if (hazards.rollbackFailures() > 0L) {
      reasons.add(CandidateReason.ROLLBACK_HAZARD);
      excluded = true;
    }
    long semanticPass = OptimizationValue.count(axes.semantics(), "PASS");
    long safetySafe = OptimizationValue.count(axes.safety(), "SAFE");
    // Each positive result needs matching semantic and safety support. With 3 positive eligible
    // results but only 2 PASS semantics outcomes, SEMANTIC_SUPPORT_UNKNOWN is added and the
    // candidate is short of information.
    if (direction.positiveEligible() > 0L && semanticPass < direction.positiveEligible()) {
      reasons.add(CandidateReason.SEMANTIC_SUPPORT_UNKNOWN);
      insufficient = true;
    }
    if (direction.positiveEligible() > 0L && safetySafe < direction.positiveEligible()) {
      reasons.add(CandidateReason.SAFETY_SUPPORT_UNKNOWN);
      insufficient = true;
    }
    // Breadth below two independent sessions, contexts or targets is recorded as a reason only; it
    // feeds the rank vector's gap count but never changes the disposition.
    if (support.independentSessions() < 2L) reasons.add(CandidateReason.LOW_REPEATABILITY);
    if (support.independentExactContexts() < 2L) reasons.add(CandidateReason.CONTEXT_BREADTH_GAP);
    if (support.independentTargets() < 2L) reasons.add(CandidateReason.TARGET_BREADTH_GAP);

    // Exclusion outranks missing information, and a candidate becomes SELECTABLE only when no gate
    // set either flag.
    ModernCandidateSelectionResult.CandidateDisposition disposition = excluded
        ? ModernCandidateSelectionResult.CandidateDisposition.EXCLUDED
        : insufficient
            ? ModernCandidateSelectionResult.CandidateDisposition.INSUFFICIENT_INFORMATION
            : ModernCandidateSelectionResult.CandidateDisposition.SELECTABLE;
    // CANDIDATE_ELIGIBLE marks the selectable case, so it never appears alongside an exclusion or
    // an information-gap disposition.
    if (disposition == ModernCandidateSelectionResult.CandidateDisposition.SELECTABLE) {
      reasons.add(CandidateReason.CANDIDATE_ELIGIBLE);
    }
    OptimizationValue value = value(assessment, resolution, binding, target, catalogEntry, lifecycle,
        evidenceLifecycle, evidenceState, choice, support, direction, axes, hazards,
        knowledge != null);
    // The effect rank uses only the chosen context's exact knowledge, so a candidate with only
    // global knowledge ranks as having no effect magnitude.
    EffectRank effectRank = effectRank(choice.knowledge());
    // These fields feed LOCAL_RANKING. The performance counts come from the same axes the gates
    // used, so they follow the same exact, global or empty source.
    RankVector vector = new RankVector(
        evidenceStrength(evidenceState),
        applicabilityStrength(choice.classification()),
        direction.positiveEligible(), direction.negativeEligible(),
        OptimizationValue.count(axes.performance(), "IMPROVED"),
        OptimizationValue.count(axes.performance(), "REGRESSED"),
        OptimizationValue.count(axes.performance(), "NO_EFFECT"),
        effectRank.available(), effectRank.conservativeMean(),
        direction.crossContextHeterogeneity(), informationGapCount(support),
        support.independentSessions(), support.independentExactContexts(),
        support.independentTargets(), direction.conflictRate());
    // The reason set is copied into an immutable list in enum order for the result.
    return new RankedCandidate(id, disposition, List.copyOf(reasons), vector, value);
  }

  /**
   * Packs every dimension the gates looked at into an OptimizationValue for reporting. It decides
   * nothing and changes no disposition, and the cost and cooldown dimensions are always reported
   * as unavailable.
   */
  private static OptimizationValue value(
      DecisionCandidateAssessment assessment,
      CandidateResolution resolution,
      CandidateExecutorRegistry.Result binding,
      TargetContractCompatibility.Result target,
      CandidateCatalogEntry catalogEntry,
      CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle,
      CandidateLifecycleSnapshot.CandidateLifecycleAssessment evidenceLifecycle,
      CandidateEvidenceState evidenceState,
      ContextChoice choice,
      EvidenceSupport support,
      DirectionSummary direction,
      AxisDistributions axes,
      EvidenceHazards hazards,
      boolean knowledgePresent) {
    // A TreeMap without a comparator orders effects by the provenance's natural ordering, so the
    // value lists them in a fixed order regardless of the source map's iteration order.
    SortedMap<TickDurationProvenance, OptimizationValue.Effect> effects =
        new TreeMap<>();
    Map<TickDurationProvenance, EffectDistribution> sourceEffects =
        choice.knowledge() == null ? Map.of() : choice.knowledge().effectsByProvenance();
    sourceEffects.forEach((provenance, effect) -> effects.put(provenance,
        new OptimizationValue.Effect(effect.sourceUnits(), effect.observations(),
            effect.finiteEffectSourceUnits(), effect.meanEffectFraction(),
            effect.minimumEffectFraction(), effect.maximumEffectFraction())));
    // Dimension availability depends only on whether candidate knowledge exists, not on whether it
    // holds evidence; that distinction is carried by Information below.
    OptimizationValue.Performance performance = new OptimizationValue.Performance(
        knowledgePresent ? OptimizationValue.DimensionAvailability.AVAILABLE
            : OptimizationValue.DimensionAvailability.UNKNOWN,
        OptimizationValue.count(axes.performance(), "IMPROVED"),
        OptimizationValue.count(axes.performance(), "REGRESSED"),
        OptimizationValue.count(axes.performance(), "NO_EFFECT"),
        OptimizationValue.count(axes.performance(), "INCONCLUSIVE"),
        direction.positiveEligible(), direction.negativeEligible(), effects);
    OptimizationValue.Confidence confidence = new OptimizationValue.Confidence(
        knowledgePresent ? OptimizationValue.DimensionAvailability.AVAILABLE
            : OptimizationValue.DimensionAvailability.UNKNOWN,
        support.rawExperiments(), support.eligibleExperiments(),
        support.independentSessions(), support.independentExactContexts(),
        support.independentTargets(), direction.positiveUnits(), direction.negativeUnits(),
        direction.conflictedUnits(), direction.conflictRate(),
        direction.withinContextConflict(), direction.crossContextHeterogeneity());
    OptimizationValue.Applicability applicability =
        new OptimizationValue.Applicability(choice.classification(), choice.contextKey(),
            choice.exact(), choice.strong(), choice.partial(), choice.unknown(),
            choice.mismatch(), assessment.totalContexts(), assessment.contextsTruncated());
    long semanticPass = OptimizationValue.count(axes.semantics(), "PASS");
    long semanticFail = OptimizationValue.count(axes.semantics(), "FAIL");
    long safetySafe = OptimizationValue.count(axes.safety(), "SAFE");
    long safetyUnsafe = OptimizationValue.count(axes.safety(), "UNSAFE");
    OptimizationValue.SemanticSafety semanticSafety = new OptimizationValue.SemanticSafety(
        knowledgePresent ? OptimizationValue.DimensionAvailability.AVAILABLE
            : OptimizationValue.DimensionAvailability.UNKNOWN,
        semanticPass, OptimizationValue.count(axes.semantics(), "NOT_VERIFIED"), semanticFail,
        safetySafe, OptimizationValue.count(axes.safety(), "UNKNOWN"), safetyUnsafe,
        hazards.semanticFailures(), hazards.unsafe(),
        hazards.semanticFailures() > 0L || hazards.unsafe() > 0L
            || semanticFail > 0L || safetyUnsafe > 0L);
    ExecutionCapability.RollbackCapability rollback = resolution.capability().rollback();
    // Any recorded rollback failure, or NONE or BEST_EFFORT rollback, makes recovery UNRELIABLE.
    // EXACT or RESTART_RESTORE without failures is RELIABLE, and any other capability is UNKNOWN.
    OptimizationValue.Recovery.Reliability reliability =
        hazards.rollbackFailures() > 0L
            || rollback == ExecutionCapability.RollbackCapability.NONE
            || rollback == ExecutionCapability.RollbackCapability.BEST_EFFORT
                ? OptimizationValue.Recovery.Reliability.UNRELIABLE
                : rollback == ExecutionCapability.RollbackCapability.EXACT
                    || rollback == ExecutionCapability.RollbackCapability.RESTART_RESTORE
                    ? OptimizationValue.Recovery.Reliability.RELIABLE
                    : OptimizationValue.Recovery.Reliability.UNKNOWN;
    OptimizationValue.Recovery recovery = new OptimizationValue.Recovery(
        rollback, hazards.rollbackFailures(), hazards.restartAborts(), reliability);
    // A missing executor or ownership lane becomes empty strings, so those execution fields are
    // never null.
    OptimizationValue.Execution execution = new OptimizationValue.Execution(
        resolution.status(), resolution.capability().availability(),
        resolution.capability().lifecycleType(), binding.status(), binding.reason(),
        target, resolution.capability().executor() == null ? "" : resolution.capability().executor().executorId(),
        resolution.capability().executor() == null ? "" : resolution.capability().executor().implementationVersion(),
        resolution.capability().ownershipLane() == null ? "" : resolution.capability().ownershipLane().owner(),
        resolution.capability().ownershipLane() == null ? "" : resolution.capability().ownershipLane().lane(),
        catalogEntry != null && catalogEntry.transactionalRollbackRequired(),
        resolution.provenance());
    // Without a lifecycle entry, the record reports absence with null states and an empty
    // superseded id.
    OptimizationValue.Lifecycle lifecycleValue = lifecycle == null
        ? new OptimizationValue.Lifecycle(false, null, null, null, "")
        : new OptimizationValue.Lifecycle(true, evidenceState,
            evidenceLifecycle == null ? null : evidenceLifecycle.recommendedDisposition(),
            lifecycle.effectiveDisposition(), lifecycle.supersededByCandidateId());
    // Availability is UNKNOWN when knowledge is absent, EVIDENCE_GAP when knowledge has zero
    // eligible experiments, and otherwise AVAILABLE; the summary text below follows the same three
    // cases.
    OptimizationValue.Information.Availability informationAvailability = !knowledgePresent
        ? OptimizationValue.Information.Availability.UNKNOWN
        : support.eligibleExperiments() == 0L
            ? OptimizationValue.Information.Availability.EVIDENCE_GAP
            : OptimizationValue.Information.Availability.AVAILABLE;
    OptimizationValue.Information information = new OptimizationValue.Information(
        informationAvailability, support.rawExperiments(), support.eligibleExperiments(),
        support.independentSessions() < 2L, support.independentExactContexts() < 2L,
        support.independentTargets() < 2L, !knowledgePresent
            ? "candidate knowledge unavailable"
            : support.eligibleExperiments() == 0L
                ? "no eligible causal evidence" : "bounded modern evidence available");
    return new OptimizationValue(performance, confidence, applicability,
        semanticSafety, recovery, execution, lifecycleValue, information,
        OptimizationValue.UnavailableDimension.unavailable("no trustworthy modern experiment-cost model"),
        OptimizationValue.UnavailableDimension.unavailable("no modern cooldown/duplication evidence"));
  }

  /**
   * Counts how many assessed contexts fall into each applicability class and picks the strongest.
   * Only a strictly stronger class replaces the current best, so among equal classes the first in
   * the assessment's order wins; contexts PARTIAL, EXACT, EXACT pick the first EXACT.
   */
  private static ContextChoice contextChoice(
      DecisionCandidateAssessment assessment, CandidateKnowledge knowledge) {
    DecisionCandidateAssessment.ContextAssessment best = null;
    int exact = 0;
    int strong = 0;
    int partial = 0;
    int unknown = 0;
    int mismatch = 0;
    for (DecisionCandidateAssessment.ContextAssessment candidate : assessment.contexts()) {
      switch (candidate.applicability().classification()) {
        case EXACT -> exact++;
        case STRONG_MATCH -> strong++;
        case PARTIAL -> partial++;
        case UNKNOWN -> unknown++;
        case MISMATCH -> mismatch++;
      }
      if (best == null || applicabilityStrength(candidate.applicability().classification())
          > applicabilityStrength(best.applicability().classification())) {
        best = candidate;
      }
    }
    // An empty key stands for no context, and no exact knowledge is looked up for it.
    String key = best == null ? "" : best.contextKey();
    ExactContextKnowledge exactKnowledge = knowledge == null || key.isEmpty()
        ? null : knowledge.exactContexts().get(key);
    return new ContextChoice(best == null ? null : best.applicability().classification(),
        key, exactKnowledge, exact, strong, partial, unknown, mismatch);
  }

  /**
   * Returns the exact-context lifecycle assessment for the chosen key when one exists, otherwise
   * the global one, or null when the candidate has no lifecycle entry or no evidence lifecycle.
   */
  private static CandidateLifecycleSnapshot.CandidateLifecycleAssessment evidenceLifecycle(
      CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle, String contextKey) {
    if (lifecycle == null || lifecycle.evidenceLifecycle() == null) return null;
    if (contextKey != null && !contextKey.isEmpty()) {
      CandidateLifecycleSnapshot.CandidateLifecycleAssessment exact =
          lifecycle.evidenceLifecycle().exactContexts().get(contextKey);
      if (exact != null) return exact;
    }
    return lifecycle.evidenceLifecycle().global();
  }

  private Universe universe(
      Map<String, CandidateKnowledge> knowledge,
      Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> lifecycle) {
    // A TreeSet collapses ids shared by several sources and sorts them, so the bounded list keeps
    // the lexicographically smallest ids.
    TreeSet<String> candidates = new TreeSet<>();
    // The non-short-circuit | makes all three sources get scanned, even after one has already
    // reported truncation.
    boolean truncated = addSource(candidates, catalog.entries())
        | addSource(candidates, knowledge)
        | addSource(candidates, lifecycle);
    List<String> bounded = new ArrayList<>(Math.min(MAX_CANDIDATES, candidates.size()));
    // Keeps MAX_CANDIDATES ids and marks truncation on finding one more; 130 distinct ids keep the
    // first 128 and set truncated.
    for (String candidate : candidates) {
      if (bounded.size() == MAX_CANDIDATES) {
        truncated = true;
        break;
      }
      bounded.add(candidate);
    }
    return new Universe(List.copyOf(bounded), truncated);
  }

  /**
   * Copies at most MAX_CANDIDATES + 1 keys from one source and returns true only when a further
   * key exists. Example: 129 keys are all added and false is returned; 130 keys add 129 and return
   * true, and the bounding loop in universe still sees the overflow.
   */
  private static boolean addSource(TreeSet<String> out, Map<String, ?> source) {
    int inspected = 0;
    for (String candidateId : source.keySet()) {
      if (inspected++ == MAX_CANDIDATES + 1) return true;
      out.add(candidateId);
    }
    return false;
  }

  private static ModernCandidateSelectionResult empty(
      ModernCandidateSelectionResult.Status status,
      ModernCandidateSelectionResult.ResultReason reason,
      CoherentDecisionInputSnapshot coherent,
      String sourceIdentity, String contextIdentity, String detail) {
    // Used by the gates that stop before ranking: zero candidates, no truncation, no selection and
    // an empty shortlist, but with the generation and identity fields still filled.
    return new ModernCandidateSelectionResult(status, reason, coherent.generationId(),
        sourceIdentity, contextIdentity, 0, false, null, List.of(), false, detail);
  }

  private static int dispositionStrength(ModernCandidateSelectionResult.CandidateDisposition value) {
    // Lower values sort earlier in LOCAL_RANKING, so selectable candidates always precede the
    // others.
    return switch (value) {
      case SELECTABLE -> 0;
      case INSUFFICIENT_INFORMATION -> 1;
      case EXCLUDED -> 2;
    };
  }

  private static int applicabilityStrength(ApplicabilityClassification value) {
    // Null (no context) maps to 0, below MISMATCH, so any assessed context outranks having none;
    // contextChoice uses the same scale to pick the best context.
    if (value == null) return 0;
    return switch (value) {
      case EXACT -> 5;
      case STRONG_MATCH -> 4;
      case PARTIAL -> 3;
      case UNKNOWN -> 2;
      case MISMATCH -> 1;
    };
  }

  private static int evidenceStrength(CandidateEvidenceState value) {
    // Null and REJECTED both map to 0, so a candidate with no evidence state ties with a rejected
    // one on this term.
    if (value == null) return 0;
    return switch (value) {
      case TRUSTED -> 6;
      case PROMISING -> 5;
      case CONTEXT_DEPENDENT -> 4;
      case EXPERIMENTAL -> 3;
      case NEW -> 2;
      case CONTESTED -> 1;
      case REJECTED -> 0;
    };
  }

  private static EffectRank effectRank(ExactContextKnowledge knowledge) {
    // Without exact knowledge, or without a conservative effect from the policy, the rank is
    // unavailable with mean 0.0. That mean only matters after the availability term, which already
    // sorts such candidates behind those with a magnitude.
    if (knowledge == null) return new EffectRank(false, 0.0d);
    MultidimensionalCandidateKnowledgePolicy.Assessment assessment =
        new MultidimensionalCandidateKnowledgePolicy().assess(knowledge);
    return assessment.conservativeEffectAvailable()
        ? new EffectRank(true, assessment.conservativeEffectFraction())
        : new EffectRank(false, 0.0d);
  }

  private static int informationGapCount(EvidenceSupport support) {
    // Counts breadth gaps from 0 to 3 using the same below-two thresholds as the breadth reasons
    // in evaluate; 1 session, 3 contexts and 1 target give 2.
    int gaps = 0;
    if (support.independentSessions() < 2L) gaps++;
    if (support.independentExactContexts() < 2L) gaps++;
    if (support.independentTargets() < 2L) gaps++;
    return gaps;
  }

  /** SHA-256 identity of the source tuple used for this decision. */
  private static String sourceIdentity(CoherentDecisionInputSnapshot.SourceTuple source) {
    // Each source field is appended under a fixed label in a fixed order, so the same tuple always
    // yields the same canonical text and hash; changing a label or the order changes every
    // identity.
    StringBuilder canonical = new StringBuilder(256);
    ContractValues.appendCanonical(canonical, "ledgerHash", source.ledgerHash());
    ContractValues.appendCanonical(canonical, "ledgerBytes", Long.toString(source.ledgerByteLength()));
    ContractValues.appendCanonical(canonical, "ledgerRecords", Long.toString(source.ledgerRecordCount()));
    ContractValues.appendCanonical(canonical, "knowledge", source.knowledgePayloadHash());
    ContractValues.appendCanonical(canonical, "events", source.eventLogHash());
    ContractValues.appendCanonical(canonical, "eventBytes", Long.toString(source.eventLogByteLength()));
    ContractValues.appendCanonical(canonical, "eventCount", Long.toString(source.eventCount()));
    ContractValues.appendCanonical(canonical, "lifecycle", source.lifecyclePayloadHash());
    return "sha256:" + ContractValues.sha256(canonical.toString());
  }

  private static EvidenceSupport emptySupport() {
    // Zero-valued support used when neither exact nor global knowledge exists, so zero eligible
    // experiments triggers NO_ELIGIBLE_EVIDENCE.
    return new EvidenceSupport(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
  }

  private static DirectionSummary emptyDirection() {
    // With zero positive eligible results, NO_POSITIVE_CAUSAL_EVIDENCE is added, and the semantic
    // and safety support checks are skipped.
    return new DirectionSummary(0L, 0L, 0L, 0L, 0L, 0.0d, false, false);
  }

  private static AxisDistributions emptyAxes() {
    return new AxisDistributions(Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
  }

  private static EvidenceHazards emptyHazards() {
    // Zero hazards mean a candidate without global knowledge is never excluded by the hazard
    // gates; the information gates hold it back instead.
    return new EvidenceHazards(0L, 0L, 0L, 0L, Map.of());
  }

  /**
   * candidateIds is sorted and bounded to MAX_CANDIDATES, and truncated tells whether any source
   * scan or the bound dropped ids.
   */
  private record Universe(List<String> candidateIds, boolean truncated) {}

  private record EffectRank(boolean available, double conservativeMean) {}

  /**
   * Carries the chosen classification (null when no context), its key (empty when none), its exact
   * knowledge (null when absent) and the per-class context counts reported in Applicability.
   */
  private record ContextChoice(
      ApplicabilityClassification classification,
      String contextKey,
      ExactContextKnowledge knowledge,
      int exact,
      int strong,
      int partial,
      int unknown,
      int mismatch) {}
}
