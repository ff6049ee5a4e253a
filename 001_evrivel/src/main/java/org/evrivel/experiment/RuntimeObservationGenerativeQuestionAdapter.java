/*
 * Turns a detector read model and runtime side facts into
 * `RuntimeOptimizationQuestionSource.Inputs` that carry one candidate observation per qualifying
 * opportunity. `adapt` first blocks when parts are missing, when the detection identity or side
 * does not match the current one, or when the detection is stale or degraded. Only for a READY
 * detection does it build observations, and then only for opportunities that pass its filters.
 * Every path goes through `result`, which hashes the inputs and observations into an adapter
 * identity and always sets the registry, lifecycle, evidence and execution flags to false.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/// Converts a current detector read model and runtime observations into the
/// canonical observation contract. It performs no registry write, lifecycle
/// write, evidence grant, or execution.
public final class RuntimeObservationGenerativeQuestionAdapter {
  public enum Status { READY, INSUFFICIENT_OBSERVATION, BLOCKED }
  public record Inputs(
      ExperimentOpportunityDetection detection,
      String currentDetectionIdentity,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain observedSide,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain currentSide,
      Map<String, StrategySpec> strategies
  ) {}
  public record Result(
      Status status,
      RuntimeOptimizationQuestionSource.Inputs inputs,
      String adapterIdentity,
      boolean registryWrite,
      boolean lifecycleWrite,
      boolean evidenceGrant,
      boolean execution,
      String detail
  ) {
    /// Returns the observed context identities of all candidate observations.
    public Set<String> observedContextIdentities() {
      // `inputs` is null only when the detection was missing, because `result` builds no source
      // inputs without one.
      if (inputs == null) {
        return Set.of();
      }
      TreeSet<String> observed = new TreeSet<>();
      // Collects the union of every candidate's observed contexts; the TreeSet removes duplicates
      // and keeps them sorted.
      inputs.candidateObservations().values().forEach(value -> observed.addAll(value.observedContexts()));
      return java.util.Collections.unmodifiableSet(observed);
    }
  }

  public Result adapt(Inputs in) {
    if (in == null || in.detection() == null || in.observedSide() == null
        || in.currentSide() == null) {
      // `in` itself may be null here, so `result` checks every access for null.
      return result(Status.BLOCKED, in, Map.of(), "missing recapture");
    }
    ExperimentOpportunityDetection d = in.detection();
    // A null `currentDetectionIdentity` makes `equals` false and blocks. The two sides are
    // compared with `!=`, so they must be the same value.
    if (!d.detectionIdentity().equals(in.currentDetectionIdentity())
        || in.observedSide() != in.currentSide()
        || d.status() == ExperimentOpportunityDetection.Status.STALE_INPUT
        || d.status() == ExperimentOpportunityDetection.Status.DEGRADED_INPUT) {
      return result(Status.BLOCKED, in, Map.of(), "stale detection or cross-side observation");
    }
    TreeMap<String, RuntimeOptimizationQuestionSource.CandidateObservation> observations =
        new TreeMap<>();
    // Any other detection status skips the loop, which leaves the map empty and yields
    // INSUFFICIENT_OBSERVATION.
    if (d.status() == ExperimentOpportunityDetection.Status.READY) {
      for (Map.Entry<String, ExperimentSelectionSignals.Opportunity> e
          : d.signals().opportunities().entrySet()) {
        StrategySpec strategy = in.strategies() == null ? null : in.strategies().get(e.getKey());
        var opportunity = e.getValue();
        // `matching` holds every assessment for this candidate. The check below demands exactly
        // one, so a candidate with two assessments is skipped even if one of them qualifies.
        var matching = d.assessments().stream().filter(a -> a.candidateId().value().equals(e.getKey())).toList();
        var assessment = matching.stream()
            .filter(a -> a.candidateId().value().equals(e.getKey()))
            .filter(a -> a.status() == ExperimentOpportunityDetection.CandidateStatus.EMITTED
                && a.emittedKind() == opportunity.kind()
                && a.opportunityIdentity().equals(opportunity.canonicalIdentity()))
            .findFirst().orElse(null);
        // A candidate is skipped unless it has a strategy and exactly one emitted assessment whose
        // kind and identity equal the opportunity's, and the kind is NEW_CANONICAL_CONTEXT.
        if (strategy == null || assessment == null || matching.size() != 1
            || opportunity.kind() != ExperimentSelectionSignals.Kind.NEW_CANONICAL_CONTEXT) {
          continue;
        }
        TreeSet<String> parents = new TreeSet<>(java.util.Set.of(strategy.identity().value()));
        // The relation hashes the opportunity identity, the context identity and the side, so the
        // same opportunity seen on another side gets a different relation.
        String relation = "sha256:" + ContractValues.sha256(
            opportunity.canonicalIdentity() + "|" + d.contextIdentity() + "|" + in.observedSide());
        var proposal = new org.evrivel.experiment.ObservedOptimizationQuestion.Proposal(
            org.evrivel.experiment.OptimizationHypothesis.TransformationClass
                .CONTEXT_SPECIALIZATION,
            parents,
            "context",
            opportunity.observedDiscriminatorIdentity(),
            org.evrivel.experiment.OptimizationHypothesis.Direction
                .INFORMATION_SEEKING,
            1.0d,
            0.0d,
            false,
            "",
            relation);
        // The observation is keyed by candidate id with materialRelationship set and one proposal,
        // which is exactly what `RuntimeOptimizationQuestionSource.capture` requires before it
        // raises a question.
        observations.put(e.getKey(),
            new RuntimeOptimizationQuestionSource.CandidateObservation(
                opportunity.canonicalIdentity(), new TreeSet<>(assessment.reasons()),
                Set.of("target:" + strategy.target()), Set.of("context-identity"),
                Set.of(d.contextIdentity(), opportunity.observedDiscriminatorIdentity()),
                true, false, true,
                "runtime-observation:" + in.observedSide() + ":" + d.detectionIdentity(),
                List.of(proposal)));
      }
    }
    return result(observations.isEmpty() ? Status.INSUFFICIENT_OBSERVATION : Status.READY,
        in, observations, observations.isEmpty()
            ? "no canonical material relationship" : "canonical observations ready");
  }

  private static Result result(Status status, Inputs in,
      Map<String, RuntimeOptimizationQuestionSource.CandidateObservation> observations,
      String detail) {
    // With no detection there are no source inputs. A missing strategy map is replaced by an empty
    // one.
    ExperimentOpportunityDetection d = in == null ? null : in.detection();
    Map<String, StrategySpec> strategies =
        in == null || in.strategies() == null ? Map.of() : in.strategies();
    var inputs = d == null
        ? null
        : new RuntimeOptimizationQuestionSource.Inputs(d, strategies, observations);
    // The identity includes the observations map's text; TreeMap lists entries in key order, so
    // that text does not depend on insertion order.
    String id = "sha256:" + ContractValues.sha256("runtime-observation-question-adapter-v1|"
        + (d == null ? "missing" : d.detectionIdentity()) + "|"
        + (in == null ? "" : in.currentDetectionIdentity()) + "|"
        + String.valueOf(in == null ? "" : (Object) in.observedSide())
        + "|" + observations);
    return new Result(status, inputs, id, false, false, false, false, detail);
  }
}
