/*
 * Maps a detector read model and separately captured candidate observations to canonical
 * optimization questions, keeping no state between calls. `capture` returns early for stale,
 * degraded or otherwise non-READY detections. For a READY detection it raises a question for each
 * opportunity that has both a strategy and an observation with a material relationship and at
 * least one proposal, then sorts the questions by identity and keeps at most eight. The `Inputs`
 * and `CandidateObservation` constructors copy their collections into sorted, unmodifiable forms,
 * so iteration order and derived identities stay stable.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/// Pure adapter from a current detector read model plus separately captured
/// candidate observations to canonical optimization questions.
public final class RuntimeOptimizationQuestionSource {
  public enum Status { READY, INSUFFICIENT_OBSERVATION, DEGRADED_INPUT }
  public enum Reason {
    QUESTIONS_READY,
    DETECTOR_INSUFFICIENT,
    STALE_BINDING,
    DEGRADED_DETECTOR,
    NO_STRATEGY,
    NO_OBSERVED_RELATIONSHIP,
    NO_SIGNAL
  }

  /// Candidate-scoped runtime facts. A question is only raised when
  /// `materialRelationship` is set and at least one proposal is present.
  public record CandidateObservation(
      String evidenceIdentity,
      Set<String> patternIdentities,
      Set<String> targetTraits,
      Set<String> availableObservables,
      Set<String> observedContexts,
      boolean materialRelationship,
      boolean directionalSupport,
      boolean contextDiscriminator,
      String provenanceIdentity,
      List<ObservedOptimizationQuestion.Proposal> proposals
  ) {
    /**
     * Both identities must pass `ContractValues.requireText`, and so must every set element,
     * through `immutable`. A null proposal list becomes empty, which means `capture` raises no
     * question for this observation.
     */
    public CandidateObservation {
      evidenceIdentity = ContractValues.requireText(evidenceIdentity, "evidenceIdentity");
      patternIdentities = immutable(patternIdentities);
      targetTraits = immutable(targetTraits);
      availableObservables = immutable(availableObservables);
      observedContexts = immutable(observedContexts);
      provenanceIdentity = ContractValues.requireText(provenanceIdentity, "provenanceIdentity");
      proposals = List.copyOf(proposals == null ? List.of() : proposals);
    }
  }

  public record Inputs(
      ExperimentOpportunityDetection detection,
      Map<String, StrategySpec> strategiesByCandidateId,
      Map<String, CandidateObservation> candidateObservations
  ) {
    public Inputs {
      if (detection == null) {
        throw new IllegalArgumentException("detection");
      }
      // Null maps become empty, and the TreeMap copies sort entries by candidate id.
      strategiesByCandidateId = Collections.unmodifiableSortedMap(
          new TreeMap<>(strategiesByCandidateId == null ? Map.of() : strategiesByCandidateId));
      candidateObservations = Collections.unmodifiableSortedMap(
          new TreeMap<>(candidateObservations == null ? Map.of() : candidateObservations));
    }
  }

  /// Bounded questions; identical current observations regenerate identical IDs.
  public record Result(Status status, List<ObservedOptimizationQuestion> questions, Set<Reason> reasons) { }

  public Result capture(Inputs inputs) {
    ExperimentOpportunityDetection d = inputs.detection();
    // Stale and degraded detections both yield DEGRADED_INPUT but with different reasons, so
    // callers can tell them apart.
    if (d.status() == ExperimentOpportunityDetection.Status.STALE_INPUT) {
      return result(Status.DEGRADED_INPUT, List.of(), Reason.STALE_BINDING);
    }
    if (d.status() == ExperimentOpportunityDetection.Status.DEGRADED_INPUT) {
      return result(Status.DEGRADED_INPUT, List.of(), Reason.DEGRADED_DETECTOR);
    }
    if (d.status() != ExperimentOpportunityDetection.Status.READY) {
      return result(Status.INSUFFICIENT_OBSERVATION, List.of(), Reason.DETECTOR_INSUFFICIENT);
    }
    ArrayList<ObservedOptimizationQuestion> out = new ArrayList<>();
    EnumSet<Reason> reasons = EnumSet.noneOf(Reason.class);
    for (Map.Entry<String, ExperimentSelectionSignals.Opportunity> signal : d.signals().opportunities().entrySet()) {
      String candidateId = signal.getKey();
      StrategySpec strategy = inputs.strategiesByCandidateId().get(candidateId);
      if (strategy == null) {
        reasons.add(Reason.NO_STRATEGY);
        continue;
      }
      CandidateObservation observed = inputs.candidateObservations().get(candidateId);
      // A missing observation, one without a material relationship, and one without proposals are
      // all reported the same way.
      if (observed == null || !observed.materialRelationship() || observed.proposals().isEmpty()) {
        reasons.add(Reason.NO_OBSERVED_RELATIONSHIP);
        continue;
      }
      ExperimentSelectionSignals.Opportunity opportunity = signal.getValue();
      StringBuilder source = new StringBuilder();
      ContractValues.appendCanonical(source, "detection", d.detectionIdentity());
      ContractValues.appendCanonical(source, "opportunity", opportunity.canonicalIdentity());
      ContractValues.appendCanonical(source, "evidence", observed.evidenceIdentity());
      // The identity depends only on the detection, opportunity and evidence identities, so
      // identical current observations regenerate identical question ids.
      String observationIdentity = "sha256:" + ContractValues.sha256(source.toString());
      // Generation and session id are bound as decimal strings, which ties each question to the
      // detection snapshot it came from.
      var freshness = new OptimizationHypothesis.FreshnessBinding(
          Long.toString(d.coherentGeneration()), d.coherentSourceIdentity(),
          Long.toString(d.serverSessionId()), d.reloadEpoch());
      // The material relationship is passed as the literal true because the filter above has
      // already required it.
      out.add(new ObservedOptimizationQuestion(observationIdentity, strategy.target(), d.contextIdentity(),
          opportunity.evidenceGapIdentity(), observed.patternIdentities(), observed.targetTraits(),
          observed.availableObservables(), observed.observedContexts(), true,
          observed.directionalSupport(), observed.contextDiscriminator(), observed.provenanceIdentity(),
          freshness, observed.proposals()));
    }
    // Sorting by identity before the cap makes the result independent of the opportunity map's
    // order. For example, with ten questions the two with the largest identities are dropped, and
    // no reason records the drop.
    out.sort(Comparator.comparing(ObservedOptimizationQuestion::identity));
    if (out.size() > 8) {
      out.subList(8, out.size()).clear();
    }
    if (out.isEmpty()) {
      // Reasons stay empty only when the detection had no opportunities at all, because every
      // skipped opportunity adds a reason.
      if (reasons.isEmpty()) {
        reasons.add(Reason.NO_SIGNAL);
      }
      return new Result(Status.INSUFFICIENT_OBSERVATION, List.of(), Collections.unmodifiableSet(reasons));
    }
    // QUESTIONS_READY can appear alongside NO_STRATEGY or NO_OBSERVED_RELATIONSHIP when only some
    // opportunities qualified.
    reasons.add(Reason.QUESTIONS_READY);
    return new Result(Status.READY, List.copyOf(out), Collections.unmodifiableSet(reasons));
  }

  private static Result result(Status status, List<ObservedOptimizationQuestion> q, Reason r) {
    return new Result(status, q, Collections.unmodifiableSet(EnumSet.of(r)));
  }

  /**
   * A null collection yields an empty set. The TreeSet removes duplicates and sorts, so two
   * observations with the same strings in different orders compare equal.
   */
  private static Set<String> immutable(Collection<String> s) {
    TreeSet<String> c = new TreeSet<>();
    if (s != null) {
      for (String v : s) {
        c.add(ContractValues.requireText(v, "runtime observation"));
      }
    }
    return Collections.unmodifiableSet(c);
  }
}
