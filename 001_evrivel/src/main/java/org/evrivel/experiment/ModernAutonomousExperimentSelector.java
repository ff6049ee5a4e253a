/*
 * Picks at most one experiment candidate to propose. It first checks that the coherent snapshot
 * and the current context are usable and that the catalog has entries. It then assesses each
 * catalog entry against its knowledge, lifecycle, executor binding, target contract,
 * applicability, hazards and the observed opportunity stored under its id. Each assessment gets a
 * disposition and a value. The assessments are sorted so proposable ones come first, and the
 * leader is proposed unless the top two proposable values are equal. Every outcome, early exits
 * included, goes through result, which hashes a canonical text of the decision and the bounded
 * assessments.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

/** Pure selector over coherent existing evidence and explicit observed opportunities. */
public final class ModernAutonomousExperimentSelector {
  /**
   * Caps how many catalog entries are evaluated per call. Entries past the 128th in the catalog's
   * iteration order are never assessed and cannot be proposed.
   */
  public static final int MAX_CANDIDATES = 128;
  /**
   * Caps how many sorted assessments are reported and hashed. The proposal and the final status
   * are still chosen from the full evaluated list, so a candidate can drive the outcome without
   * being listed.
   */
  public static final int MAX_ASSESSMENTS = 16;

  /**
   * Hazard reason key. A positive count under it sets lowEss, which defers the candidate until a
   * SAMPLING_CONDITION_RECOVERED opportunity is observed.
   */
  private static final String SAMPLING_DEGRADED = "SAMPLING_DEGRADED";
  /**
   * Hazard reason key. A positive count under it sets exposureMismatch, which defers the candidate
   * until an EXPOSURE_CONDITION_CHANGED opportunity is observed.
   */
  private static final String WORKLOAD_DRIFT = "WORKLOAD_DRIFT";

  private final CandidateCatalog catalog;
  private final CandidateExecutorRegistry executors;
  private final DecisionCandidateAssessmentService assessments;

  public ModernAutonomousExperimentSelector(
      CandidateCatalog catalog, CandidateExecutorRegistry executors) {
    if (catalog == null || executors == null) {
      throw new IllegalArgumentException("dependencies required");
    }
    this.catalog = catalog;
    this.executors = executors;
    // The assessment service resolves candidates through the same catalog the selection loop
    // iterates, so resolution and iteration see the same entries.
    assessments =
        new DecisionCandidateAssessmentService(
            new CandidateResolver(catalog), new ContextApplicabilityMatcher());
  }

  public ExperimentSelection select(
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      ExperimentSelectionSignals signals) {
    if (coherent == null || current == null || signals == null) {
      throw new IllegalArgumentException("selection inputs required");
    }
    // Source and context identities are computed before any checks, so even the early degraded or
    // unavailable results carry them into the hash.
    String source = ModernDecisionEvidence.coherentSourceIdentity(coherent.sources());
    String context = current.canonicalIdentity();
    // The early exits are checked in order: an unready snapshot, then an unavailable context, then
    // an empty catalog. Each returns with no candidate and an empty assessment list, so the hash
    // covers only the header fields.
    if (!coherent.ready()) {
      return result(
          ExperimentSelection.Status.DEGRADED_INPUT,
          ExperimentSelection.Reason.COHERENT_INPUT_DEGRADED,
          coherent,
          source,
          context,
          signals,
          null,
          List.of(),
          "coherent input is not READY");
    }
    if (current.availability() == CurrentDecisionContext.Availability.UNAVAILABLE) {
      return result(
          ExperimentSelection.Status.INSUFFICIENT_INFORMATION,
          ExperimentSelection.Reason.CURRENT_CONTEXT_UNAVAILABLE,
          coherent,
          source,
          context,
          signals,
          null,
          List.of(),
          "current context unavailable");
    }
    if (catalog.entries().isEmpty()) {
      return result(
          ExperimentSelection.Status.NO_ACTION,
          ExperimentSelection.Reason.NO_CANDIDATES,
          coherent,
          source,
          context,
          signals,
          null,
          List.of(),
          "candidate catalog is empty");
    }

    List<ExperimentSelection.CandidateAssessment> evaluated = new ArrayList<>();
    for (CandidateCatalogEntry entry : catalog.entries().values()) {
      if (evaluated.size() == MAX_CANDIDATES) {
        break;
      }
      // Opportunities are looked up by the candidate id string. A missing key yields null, which
      // evaluate treats as having no observed opportunity.
      evaluated.add(evaluate(entry, coherent, current, signals.opportunities().get(entry.candidateId().value())));
    }
    // Ascending dispositionRank puts PROPOSABLE first. Risk, information gain and optimization
    // gain break ties by their natural order, and the candidate id string makes the order total
    // for distinct ids. Cost and gap are not sort keys.
    evaluated.sort(
        Comparator.comparingInt(
                (ExperimentSelection.CandidateAssessment value) -> dispositionRank(value.disposition()))
            .thenComparing(value -> value.value().risk())
            .thenComparing(value -> value.value().informationGain())
            .thenComparing(value -> value.value().optimizationGain())
            .thenComparing(value -> value.candidateId().value()));
    // This immutable prefix is taken after sorting, so it holds the best-ranked assessments, up to
    // 16 of them.
    List<ExperimentSelection.CandidateAssessment> bounded =
        List.copyOf(evaluated.subList(0, Math.min(MAX_ASSESSMENTS, evaluated.size())));
    List<ExperimentSelection.CandidateAssessment> proposable =
        evaluated.stream()
            .filter(value -> value.disposition() == ExperimentSelection.CandidateDisposition.PROPOSABLE)
            .toList();
    if (!proposable.isEmpty()) {
      ExperimentSelection.CandidateAssessment first = proposable.get(0);
      // Only the top two proposable entries are compared, using Value.equals. Sorting ignores cost
      // and gap, so two leaders can share every sort key. For example, both could be LOW risk,
      // RESOLVABLE and UNKNOWN optimization, but one has MODERATE cost and the other HIGH. Whether
      // those count as tied depends on equals; if they are not tied, the smaller id string wins.
      boolean tied = proposable.size() > 1 && first.value().equals(proposable.get(1).value());
      if (tied) {
        return result(
            ExperimentSelection.Status.NO_ACTION,
            ExperimentSelection.Reason.INDETERMINATE_LEADERS,
            coherent,
            source,
            context,
            signals,
            null,
            bounded,
            "equally valuable proposals require an external discriminator");
      }
      return result(
          ExperimentSelection.Status.PROPOSE_EXPERIMENT,
          ExperimentSelection.Reason.BEST_OBSERVABLE_EVIDENCE_GAP,
          coherent,
          source,
          context,
          signals,
          first.candidateId(),
          bounded,
          "proposal only; admission and execution remain separate");
    }
    // No candidate is proposable here. Deferral takes precedence over missing information: if any
    // candidate is DEFERRED, the result is DEFER with REPEAT_COOLDOWN, even when other candidates
    // lack information.
    boolean deferred =
        evaluated.stream()
            .anyMatch(value -> value.disposition() == ExperimentSelection.CandidateDisposition.DEFERRED);
    boolean missing =
        evaluated.stream()
            .anyMatch(
                value ->
                    value.disposition()
                        == ExperimentSelection.CandidateDisposition.INSUFFICIENT_INFORMATION);
    return result(
        deferred
            ? ExperimentSelection.Status.DEFER
            : missing
                ? ExperimentSelection.Status.INSUFFICIENT_INFORMATION
                : ExperimentSelection.Status.NO_ACTION,
        deferred
            ? ExperimentSelection.Reason.REPEAT_COOLDOWN
            : missing
                ? ExperimentSelection.Reason.INFORMATION_MISSING
                : signals.opportunities().isEmpty()
                    ? ExperimentSelection.Reason.NO_OBSERVABLE_EVIDENCE_GAP
                    : ExperimentSelection.Reason.ALL_CANDIDATES_BLOCKED,
        coherent,
        source,
        context,
        signals,
        null,
        bounded,
        deferred
            ? "candidate history requires cooldown or a changed observable condition"
            : missing
                ? "modern information is incomplete"
                : "no candidate has a safe observable evidence gap");
  }

  /**
   * Builds one candidate's assessment. Three flags are combined into the disposition with the
   * precedence blocked, then missing, then deferred. Every triggered reason is kept in the set, so
   * one candidate can carry several reasons.
   */
  private ExperimentSelection.CandidateAssessment evaluate(
      CandidateCatalogEntry entry,
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      ExperimentSelectionSignals.Opportunity opportunity) {
    CandidateId id = entry.candidateId();
    DecisionCandidateAssessment assessment = assessments.assess(coherent, current, id);
    CandidateKnowledgeSnapshot.CandidateKnowledge knowledge = coherent.knowledge().candidates().get(id.value());
    CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle =
        coherent.lifecycle().candidates().get(id.value());
    // The best-ranked exact context is used when one exists. Otherwise each of support, axes,
    // hazards and direction falls back to the global knowledge, or to null when there is no
    // knowledge.
    CandidateKnowledgeSnapshot.ExactContextKnowledge exact = bestContext(assessment, knowledge);
    CandidateKnowledgeSnapshot.GlobalCandidateKnowledge global =
        knowledge == null ? null : knowledge.global();
    CandidateKnowledgeSnapshot.EvidenceSupport support =
        exact != null ? exact.support() : global == null ? null : global.support();
    CandidateKnowledgeSnapshot.AxisDistributions axes =
        exact != null ? exact.axes() : global == null ? null : global.axes();
    CandidateKnowledgeSnapshot.EvidenceHazards hazards =
        exact != null ? exact.hazards() : global == null ? null : global.hazards();
    CandidateKnowledgeSnapshot.DirectionSummary direction =
        exact != null ? exact.direction() : global == null ? null : global.direction();

    EnumSet<ExperimentSelection.CandidateReason> reasons =
        EnumSet.noneOf(ExperimentSelection.CandidateReason.class);
    boolean blocked = false;
    boolean missing = false;
    boolean deferred = false;
    if (knowledge == null) {
      reasons.add(ExperimentSelection.CandidateReason.KNOWLEDGE_ABSENT);
      missing = true;
    }
    if (lifecycle == null) {
      reasons.add(ExperimentSelection.CandidateReason.LIFECYCLE_ABSENT);
      missing = true;
    }
    // Only AVAILABLE and EXPERIMENTAL lifecycle dispositions pass. Quarantined and superseded
    // candidates get their own reasons, and any other disposition is reported as incompatible.
    if (lifecycle != null) {
      CandidateLifecycleSnapshot.CandidateDisposition disposition = lifecycle.effectiveDisposition();
      if (disposition == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
        reasons.add(ExperimentSelection.CandidateReason.EFFECTIVE_QUARANTINE);
        blocked = true;
      } else if (disposition == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED) {
        reasons.add(ExperimentSelection.CandidateReason.EFFECTIVE_SUPERSEDED);
        blocked = true;
      } else if (disposition != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
          && disposition != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL) {
        reasons.add(ExperimentSelection.CandidateReason.LIFECYCLE_INCOMPATIBLE);
        blocked = true;
      }
    }
    CandidateResolution resolution = assessment.resolution();
    if (resolution.status() != CandidateResolution.Status.RESOLVED) {
      reasons.add(ExperimentSelection.CandidateReason.CANDIDATE_UNRESOLVED);
      blocked = true;
    }
    if (resolution.capability().availability()
        != ExecutionCapability.Availability.DESCRIBED) {
      reasons.add(ExperimentSelection.CandidateReason.CAPABILITY_UNAVAILABLE);
      blocked = true;
    }
    CandidateExecutorRegistry.Result binding = executors.resolve(resolution);
    if (!binding.bound()) {
      reasons.add(ExperimentSelection.CandidateReason.EXECUTOR_UNBOUND);
      blocked = true;
    }
    // When the entry requires transactional rollback, only EXACT or RESTART_RESTORE rollback
    // capability is accepted. Any other capability blocks the candidate.
    if (entry.transactionalRollbackRequired()
        && resolution.capability().rollback() != ExecutionCapability.RollbackCapability.EXACT
        && resolution.capability().rollback()
            != ExecutionCapability.RollbackCapability.RESTART_RESTORE) {
      reasons.add(ExperimentSelection.CandidateReason.ROLLBACK_UNRELIABLE);
      blocked = true;
    }
    TargetContractCompatibility.Result target =
        TargetContractCompatibility.assess(entry, current);
    // An incompatible target blocks the candidate, but an UNKNOWN target only marks it as missing
    // information.
    if (target == TargetContractCompatibility.Result.INCOMPATIBLE) {
      reasons.add(ExperimentSelection.CandidateReason.TARGET_INCOMPATIBLE);
      blocked = true;
    } else if (target == TargetContractCompatibility.Result.UNKNOWN) {
      reasons.add(ExperimentSelection.CandidateReason.TARGET_UNKNOWN);
      missing = true;
    }
    ApplicabilityClassification applicability = bestApplicability(assessment);
    // Truncated contexts mark the candidate as missing information even when the best
    // applicability found is a strong match.
    if (assessment.contextsTruncated()) {
      reasons.add(ExperimentSelection.CandidateReason.CONTEXTS_TRUNCATED);
      missing = true;
    }
    // bestApplicability returns null when the assessment has no contexts, and that case is treated
    // the same as UNKNOWN.
    if (applicability == ApplicabilityClassification.MISMATCH) {
      reasons.add(ExperimentSelection.CandidateReason.APPLICABILITY_MISMATCH);
      blocked = true;
    } else if (applicability == null
        || applicability == ApplicabilityClassification.UNKNOWN) {
      reasons.add(ExperimentSelection.CandidateReason.APPLICABILITY_UNKNOWN);
      missing = true;
    }
    // Any positive count of each hazard blocks the candidate. When hazards is null, these checks
    // are skipped and the risk later becomes UNKNOWN.
    if (hazards != null) {
      if (hazards.semanticFailures() > 0L) {
        reasons.add(ExperimentSelection.CandidateReason.SEMANTIC_HAZARD);
        blocked = true;
      }
      if (hazards.unsafe() > 0L) {
        reasons.add(ExperimentSelection.CandidateReason.SAFETY_HAZARD);
        blocked = true;
      }
      if (hazards.rollbackFailures() > 0L) {
        reasons.add(ExperimentSelection.CandidateReason.ROLLBACK_HAZARD);
        blocked = true;
      }
    }

    // Any negative eligible evidence blocks the candidate. Positive evidence alone never blocks. A
    // candidate with both positive and negative counts also gets CONTESTED_EVIDENCE, as does one
    // with a within-context conflict.
    boolean negative = direction != null && direction.negativeEligible() > 0L;
    boolean contested =
        direction != null
            && (direction.withinContextConflict()
                || direction.positiveEligible() > 0L && direction.negativeEligible() > 0L);
    boolean positive = direction != null && direction.positiveEligible() > 0L;
    boolean nearThreshold =
        count(axes, PerformanceVerdict.UNCERTAIN_NEAR_THRESHOLD.name()) > 0L;
    boolean lowEss = reasonCount(hazards, SAMPLING_DEGRADED) > 0L;
    boolean exposureMismatch = reasonCount(hazards, WORKLOAD_DRIFT) > 0L;
    long inconclusive = support == null ? 0L : support.inconclusive();
    if (negative) {
      reasons.add(ExperimentSelection.CandidateReason.ROBUST_NEGATIVE_COVERED);
      blocked = true;
    }
    if (contested) {
      reasons.add(ExperimentSelection.CandidateReason.CONTESTED_EVIDENCE);
      blocked = true;
    }
    // Each cooldown is lifted only by an opportunity of the matching kind. A candidate holds at
    // most one opportunity, so it may stay flagged as deferred for the cooldowns the opportunity
    // does not match.
    if (nearThreshold && !newContext(opportunity)) {
      reasons.add(ExperimentSelection.CandidateReason.UNCERTAIN_NEAR_THRESHOLD_COOLDOWN);
      deferred = true;
    }
    if (lowEss && !kind(opportunity, ExperimentSelectionSignals.Kind.SAMPLING_CONDITION_RECOVERED)) {
      reasons.add(ExperimentSelection.CandidateReason.LOW_ESS_REQUIRES_OBSERVED_RECOVERY);
      deferred = true;
    }
    if (exposureMismatch
        && !kind(opportunity, ExperimentSelectionSignals.Kind.EXPOSURE_CONDITION_CHANGED)) {
      reasons.add(ExperimentSelection.CandidateReason.EXPOSURE_MISMATCH_REQUIRES_OBSERVED_CHANGE);
      deferred = true;
    }
    // Two or more inconclusive results defer the candidate, while one does not. This check is
    // skipped when lowEss or exposureMismatch is set, since those cases have their own deferral
    // and lifting condition.
    if (inconclusive >= 2L
        && !newContext(opportunity)
        && !lowEss
        && !exposureMismatch) {
      reasons.add(ExperimentSelection.CandidateReason.REPEATED_INCONCLUSIVE_COOLDOWN);
      deferred = true;
    }

    // The gap comes from the opportunity kind alone, so it is recorded even when the opportunity
    // turns out not to be applicable.
    ExperimentSelection.EvidenceGap gap = gap(opportunity);
    boolean applicableOpportunity =
        opportunityApplicable(opportunity, knowledge, support, positive, lowEss, exposureMismatch,
            applicability, current);
    // Exactly one of these three reasons is added: no opportunity, an inapplicable opportunity, or
    // an observable gap together with its kind-specific reason.
    if (opportunity == null) {
      reasons.add(ExperimentSelection.CandidateReason.NO_OBSERVABLE_OPPORTUNITY);
    } else if (!applicableOpportunity) {
      reasons.add(ExperimentSelection.CandidateReason.OPPORTUNITY_NOT_APPLICABLE);
    } else {
      reasons.add(ExperimentSelection.CandidateReason.OBSERVABLE_EVIDENCE_GAP);
      reasons.add(opportunityReason(opportunity.kind()));
    }
    if (positive && opportunity == null) {
      reasons.add(ExperimentSelection.CandidateReason.ROBUST_POSITIVE_ALREADY_COVERED);
    }

    // An applicable opportunity overrides deferral but not blocking or missing information. For
    // example, lowEss plus near-threshold with a SAMPLING_CONDITION_RECOVERED opportunity is
    // flagged as deferred, yet the opportunity is applicable, so the candidate is PROPOSABLE.
    // Without any flags or an applicable opportunity, the disposition is NO_ACTION.
    ExperimentSelection.CandidateDisposition disposition =
        blocked
            ? ExperimentSelection.CandidateDisposition.NO_ACTION
            : missing
                ? ExperimentSelection.CandidateDisposition.INSUFFICIENT_INFORMATION
                : deferred && !applicableOpportunity
                    ? ExperimentSelection.CandidateDisposition.DEFERRED
                    : applicableOpportunity
                        ? ExperimentSelection.CandidateDisposition.PROPOSABLE
                        : ExperimentSelection.CandidateDisposition.NO_ACTION;
    // Negative evidence takes precedence over positive when setting the optimization gain, so a
    // contested candidate is NON_POSITIVE.
    ExperimentSelection.OptimizationGain optimization =
        negative
            ? ExperimentSelection.OptimizationGain.NON_POSITIVE
            : positive
                ? ExperimentSelection.OptimizationGain.SUPPORTED
                : ExperimentSelection.OptimizationGain.UNKNOWN;
    ExperimentSelection.InformationGain information =
        applicableOpportunity
            ? ExperimentSelection.InformationGain.RESOLVABLE
            : opportunity == null
                ? ExperimentSelection.InformationGain.NONE
                : ExperimentSelection.InformationGain.UNKNOWN;
    // LOW risk is reached only when hazards are present and the candidate is not blocked, which
    // implies all three hazard counts are zero.
    ExperimentSelection.Risk risk =
        blocked
            ? ExperimentSelection.Risk.BLOCKED
            : hazards == null ? ExperimentSelection.Risk.UNKNOWN : ExperimentSelection.Risk.LOW;
    // Cost depends only on rollback capability. Only EXACT yields MODERATE; RESTART_RESTORE and
    // every other capability yield HIGH.
    ExperimentSelection.ExperimentCost cost =
        resolution.capability().rollback() == ExecutionCapability.RollbackCapability.EXACT
            ? ExperimentSelection.ExperimentCost.MODERATE
            : ExperimentSelection.ExperimentCost.HIGH;
    // Empty strings stand for no opportunity and no exact context. The text UNKNOWN stands for a
    // missing lifecycle or applicability.
    return new ExperimentSelection.CandidateAssessment(
        id,
        disposition,
        reasons,
        new ExperimentSelection.Value(optimization, information, risk, cost, gap),
        opportunity == null ? "" : opportunity.canonicalIdentity(),
        exact == null ? "" : exact.contextKey(),
        lifecycle == null ? "UNKNOWN" : lifecycle.effectiveDisposition().name(),
        applicability == null ? "UNKNOWN" : applicability.name(),
        binding.status().name());
  }

  /**
   * Decides whether the observed opportunity addresses a real gap for this candidate. Each kind is
   * checked against the evidence that would make it informative.
   */
  private static boolean opportunityApplicable(
      ExperimentSelectionSignals.Opportunity opportunity,
      CandidateKnowledgeSnapshot.CandidateKnowledge knowledge,
      CandidateKnowledgeSnapshot.EvidenceSupport support,
      boolean positive,
      boolean lowEss,
      boolean exposureMismatch,
      ApplicabilityClassification applicability,
      CurrentDecisionContext current) {
    if (opportunity == null) {
      return false;
    }
    return switch (opportunity.kind()) {
      // A first trial applies only when knowledge and support exist and record zero raw
      // experiments.
      case FIRST_OBSERVABLE_TRIAL -> knowledge != null && support != null && support.rawExperiments() == 0L;
      // Repeatability applies only to positively supported candidates seen in fewer than two
      // independent sessions. For example, with one session it applies, and with two it does not.
      case REPEATABILITY_IN_NEW_SESSION -> positive && support != null && support.independentSessions() < 2L;
      case SAMPLING_CONDITION_RECOVERED -> lowEss;
      case EXPOSURE_CONDITION_CHANGED -> exposureMismatch;
      // A new context applies only if it is the current described context and the best
      // applicability is STRONG_MATCH or PARTIAL. EXACT applicability does not qualify here.
      case NEW_CANONICAL_CONTEXT ->
          current.availability() == CurrentDecisionContext.Availability.DESCRIBED
              && opportunity.observedDiscriminatorIdentity().equals(current.canonicalIdentity())
              && (applicability == ApplicabilityClassification.STRONG_MATCH
                  || applicability == ApplicabilityClassification.PARTIAL);
      // This kind is never applicable, so such a candidate is never proposable, though its gap is
      // still recorded as CAUSAL_REVALIDATION.
      case SURVEILLANCE_CAUSAL_REVALIDATION -> false;
    };
  }

  /**
   * Ranks contexts by applicability strength, strongest first, then by ascending context key. It
   * looks up only the top key in the exact contexts, so if that key has no exact entry the result
   * is null, even when a lower-ranked key has one.
   */
  private static CandidateKnowledgeSnapshot.ExactContextKnowledge bestContext(
      DecisionCandidateAssessment assessment,
      CandidateKnowledgeSnapshot.CandidateKnowledge knowledge) {
    if (knowledge == null) {
      return null;
    }
    return assessment.contexts().stream()
        .sorted(
            Comparator.comparingInt(
                    (DecisionCandidateAssessment.ContextAssessment value) ->
                        -applicabilityStrength(value.applicability().classification()))
                .thenComparing(DecisionCandidateAssessment.ContextAssessment::contextKey))
        .map(DecisionCandidateAssessment.ContextAssessment::contextKey)
        .findFirst()
        .map(key -> knowledge.exactContexts().get(key))
        .orElse(null);
  }

  /**
   * Returns the strongest classification across all contexts, or null when there are none.
   */
  private static ApplicabilityClassification bestApplicability(
      DecisionCandidateAssessment assessment) {
    return assessment.contexts().stream()
        .map(value -> value.applicability().classification())
        .max(Comparator.comparingInt(ModernAutonomousExperimentSelector::applicabilityStrength))
        .orElse(null);
  }

  /**
   * Strength ordering used by both bestContext and bestApplicability. Null ranks lowest, at 0.
   */
  private static int applicabilityStrength(ApplicabilityClassification value) {
    return value == null
        ? 0
        : switch (value) {
          case EXACT -> 5;
          case STRONG_MATCH -> 4;
          case PARTIAL -> 3;
          case UNKNOWN -> 2;
          case MISMATCH -> 1;
        };
  }

  /**
   * A lower rank sorts earlier, so PROPOSABLE assessments lead the list and NO_ACTION ones trail
   * it.
   */
  private static int dispositionRank(ExperimentSelection.CandidateDisposition value) {
    return switch (value) {
      case PROPOSABLE -> 0;
      case DEFERRED -> 1;
      case INSUFFICIENT_INFORMATION -> 2;
      case NO_ACTION -> 3;
    };
  }

  private static long count(CandidateKnowledgeSnapshot.AxisDistributions axes, String key) {
    // Reads the performance distribution by verdict name. Missing axes or a missing key both count
    // as 0.
    return axes == null ? 0L : axes.performance().getOrDefault(key, 0L);
  }

  private static long reasonCount(CandidateKnowledgeSnapshot.EvidenceHazards hazards, String key) {
    // Missing hazards or a missing reason key both count as 0, so neither sets lowEss nor
    // exposureMismatch.
    return hazards == null ? 0L : hazards.reasonCounts().getOrDefault(key, 0L);
  }

  private static boolean kind(
      ExperimentSelectionSignals.Opportunity opportunity, ExperimentSelectionSignals.Kind kind) {
    // Treats a null opportunity as matching no kind, which lets the cooldown checks call it
    // without a null test.
    return opportunity != null && opportunity.kind() == kind;
  }

  private static boolean newContext(ExperimentSelectionSignals.Opportunity opportunity) {
    return kind(opportunity, ExperimentSelectionSignals.Kind.NEW_CANONICAL_CONTEXT);
  }

  private static ExperimentSelection.EvidenceGap gap(
      ExperimentSelectionSignals.Opportunity opportunity) {
    // Maps each opportunity kind to a gap one to one. No opportunity gives NONE.
    return opportunity == null
        ? ExperimentSelection.EvidenceGap.NONE
        : switch (opportunity.kind()) {
          case FIRST_OBSERVABLE_TRIAL -> ExperimentSelection.EvidenceGap.FIRST_TRIAL;
          case REPEATABILITY_IN_NEW_SESSION -> ExperimentSelection.EvidenceGap.REPEATABILITY;
          case SAMPLING_CONDITION_RECOVERED -> ExperimentSelection.EvidenceGap.SAMPLING;
          case EXPOSURE_CONDITION_CHANGED -> ExperimentSelection.EvidenceGap.EXPOSURE;
          case NEW_CANONICAL_CONTEXT -> ExperimentSelection.EvidenceGap.NEW_CONTEXT;
          case SURVEILLANCE_CAUSAL_REVALIDATION ->
              ExperimentSelection.EvidenceGap.CAUSAL_REVALIDATION;
        };
  }

  private static ExperimentSelection.CandidateReason opportunityReason(
      ExperimentSelectionSignals.Kind kind) {
    return switch (kind) {
      case FIRST_OBSERVABLE_TRIAL -> ExperimentSelection.CandidateReason.FIRST_TRIAL_QUESTION;
      case REPEATABILITY_IN_NEW_SESSION ->
          ExperimentSelection.CandidateReason.REPEATABILITY_QUESTION;
      case SAMPLING_CONDITION_RECOVERED ->
          ExperimentSelection.CandidateReason.SAMPLING_RECOVERY_OBSERVED;
      case EXPOSURE_CONDITION_CHANGED ->
          ExperimentSelection.CandidateReason.EXPOSURE_CHANGE_OBSERVED;
      case NEW_CANONICAL_CONTEXT -> ExperimentSelection.CandidateReason.NEW_CONTEXT_OBSERVED;
      case SURVEILLANCE_CAUSAL_REVALIDATION ->
          ExperimentSelection.CandidateReason.SURVEILLANCE_CAUSAL_REVALIDATION;
    };
  }

  private static ExperimentSelection result(
      ExperimentSelection.Status status,
      ExperimentSelection.Reason reason,
      CoherentDecisionInputSnapshot coherent,
      String source,
      String context,
      ExperimentSelectionSignals signals,
      CandidateId candidate,
      List<ExperimentSelection.CandidateAssessment> assessments,
      String detail) {
    // The canonical text lists fixed fields in a fixed order, then each bounded assessment in
    // sorted order. Any change to the order, the status, the reasons or the assessment set changes
    // the digest. The value 384 is only the initial capacity.
    StringBuilder canonical = new StringBuilder(384);
    ContractValues.appendCanonical(
        canonical, "algorithm", "modern-experiment-selection-v1");
    ContractValues.appendCanonical(canonical, "status", status.name());
    ContractValues.appendCanonical(canonical, "reason", reason.name());
    ContractValues.appendCanonical(canonical, "generation", Long.toString(coherent.generationId()));
    ContractValues.appendCanonical(canonical, "source", source);
    ContractValues.appendCanonical(canonical, "context", context);
    ContractValues.appendCanonical(canonical, "signals", signals.canonicalIdentity());
    ContractValues.appendCanonical(
        canonical, "candidate", candidate == null ? "" : candidate.value());
    // Only the bounded assessments are hashed, so candidates beyond the first 16 do not affect the
    // digest.
    for (ExperimentSelection.CandidateAssessment assessment : assessments) {
      ContractValues.appendCanonical(
          canonical,
          "assessment." + assessment.candidateId().value(),
          assessment.disposition().name()
              + "|"
              + assessment.value()
              + "|"
              + assessment.reasons()
              + "|"
              + assessment.opportunityIdentity());
    }
    // The assessments list is passed as given, so on early exits the selection holds an empty list
    // and no candidate.
    return new ExperimentSelection(
        status,
        reason,
        coherent.generationId(),
        source,
        context,
        signals.canonicalIdentity(),
        candidate,
        assessments,
        "sha256:" + ContractValues.sha256(canonical.toString()),
        detail);
  }
}
