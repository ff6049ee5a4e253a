/*
 * Runs the manual admission dry run against a candidate proposed by an experiment selection and
 * wraps the outcome in a shadow result recording what admission would decide, without leasing or
 * running anything. evaluate first checks that the selection proposed a candidate, that the
 * proposal carries its matching PROPOSABLE assessment free of hazard and lifecycle vetoes, and
 * that the selection was built from the same coherent generation, source identity and context as
 * the given inputs. Each failed check returns early with its own status and reason. Only then is
 * the injected AdmissionEvaluator called, and evaluated maps its decision to a status. Every path
 * ends in result, which hashes the fields into a canonical identity.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Evaluates a selected proposal with the real manual admission policy without acquiring leases or running candidates.
 */
public final class AutonomousAdmissionShadowEvaluator {
  /** Stable algorithm identifier. */
  public static final String ALGORITHM_ID = "ao-autonomous-admission-shadow-v1";

  /** Schema version. */
  public static final int VERSION = 1;
  /**
   * Seam over the dry run: the public constructor adapts dryRunCandidate to it, and the
   * package-private constructor lets code in this package supply another implementation.
   */
  @FunctionalInterface
  interface AdmissionEvaluator {
    /**
     * Evaluates.
     */
    ManualExperimentAdmissionDryRunService.Result evaluate(
        CandidateId candidateId,
        String requestId,
        ManualExperimentAdmissionRequest.AdmissionPurpose purpose,
        CoherentDecisionInputSnapshot coherent,
        CurrentDecisionContext current,
        ManualExperimentAdmissionDryRunService.SuppliedFacts suppliedFacts);
  }

  /**
   * The only state, set once in a constructor, so evaluate keeps nothing between calls.
   */
  private final AdmissionEvaluator admission;

  /** Creates a instance. */
  public AutonomousAdmissionShadowEvaluator(ManualExperimentAdmissionDryRunService admission) {
    // requireNonNull runs before the method reference is bound, so a null service fails here
    // instead of on the first evaluate.
    this.admission = Objects.requireNonNull(admission, "admission")::dryRunCandidate;
  }

  AutonomousAdmissionShadowEvaluator(AdmissionEvaluator admission) {
    this.admission = Objects.requireNonNull(admission, "admission");
  }

  /**
   * Evaluates admission shadow.
   */
  public AutonomousAdmissionShadowResult evaluate(
      ExperimentSelection selection, CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current, ManualExperimentAdmissionDryRunService.SuppliedFacts suppliedFacts) {
    Objects.requireNonNull(selection, "selection");
    Objects.requireNonNull(coherent, "coherent");
    Objects.requireNonNull(current, "current");
    Objects.requireNonNull(suppliedFacts, "supplied");
    // Any status other than PROPOSE_EXPERIMENT yields NOT_APPLICABLE with a null candidate, which
    // the result record requires, since it rejects NOT_APPLICABLE with a candidate.
    if (selection.status() != ExperimentSelection.Status.PROPOSE_EXPERIMENT) {
      return unevaluated(
          AutonomousAdmissionShadowResult.Status.NOT_APPLICABLE,
          AutonomousAdmissionShadowResult.Reason.SELECTION_DID_NOT_PROPOSE, selection, coherent,
          current, "selection did not propose a candidate");
    }
    // The assessment must both match the proposed id and be PROPOSABLE; an assessment for the same
    // id with another disposition does not count, and if several match, the first in list order is
    // used.
    CandidateId candidateId = selection.proposedCandidateId();
    ExperimentSelection.CandidateAssessment selected = selection.assessments().stream()
        .filter(candidate -> candidate.candidateId().equals(candidateId))
        .filter(
            candidate -> candidate.disposition() == ExperimentSelection.CandidateDisposition.PROPOSABLE)
        .findFirst().orElse(null);
    // A proposal lacking its own proposable assessment breaks the selection contract, so the
    // result blocks without consulting admission.
    if (selected == null) {
      return candidateFailure(
          AutonomousAdmissionShadowResult.Status.WOULD_BLOCK,
          AutonomousAdmissionShadowResult.Reason.SELECTION_CONTRACT_INVALID, selection,
          coherent, current, candidateId, "proposal does not carry its exact proposable assessment");
    }
    // Even a PROPOSABLE assessment is refused if it carries any of these six veto reasons, so
    // admission is never consulted for a vetoed candidate.
    if (selected.reasons().contains(ExperimentSelection.CandidateReason.SEMANTIC_HAZARD)
        || selected.reasons().contains(ExperimentSelection.CandidateReason.SAFETY_HAZARD)
        || selected.reasons().contains(ExperimentSelection.CandidateReason.ROLLBACK_HAZARD)
        || selected.reasons().contains(ExperimentSelection.CandidateReason.EFFECTIVE_QUARANTINE)
        || selected.reasons().contains(ExperimentSelection.CandidateReason.EFFECTIVE_SUPERSEDED)
        || selected.reasons().contains(ExperimentSelection.CandidateReason.LIFECYCLE_INCOMPATIBLE)) {
      return candidateFailure(
          AutonomousAdmissionShadowResult.Status.WOULD_BLOCK,
          AutonomousAdmissionShadowResult.Reason.SELECTION_CONTRACT_INVALID, selection,
          coherent, current, candidateId, "proposal carries a selection safety or lifecycle veto");
    }
    // The selection must have been built from exactly these inputs: the same generation id, the
    // same source identity recomputed from coherent.sources(), and the same context identity. Any
    // difference is reported as DEGRADED_INPUT instead of WOULD_BLOCK.
    String coherentSourceIdentity = ModernDecisionEvidence.coherentSourceIdentity(coherent.sources());
    if (selection.coherentGeneration() != coherent.generationId()
        || !selection.coherentSourceIdentity().equals(coherentSourceIdentity)
        || !selection.currentContextIdentity().equals(current.canonicalIdentity())) {
      return candidateFailure(
          AutonomousAdmissionShadowResult.Status.DEGRADED_INPUT,
          AutonomousAdmissionShadowResult.Reason.SELECTION_INPUT_MISMATCH, selection,
          coherent, current, candidateId, "selection/coherent/context identity mismatch");
    }
    // A FIRST_TRIAL evidence gap requests a controlled trial; every other gap is evaluated as a
    // retest.
    ManualExperimentAdmissionRequest.AdmissionPurpose purpose
        = selected.value().evidenceGap() == ExperimentSelection.EvidenceGap.FIRST_TRIAL
            ? ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_CONTROLLED_TRIAL
            : ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_RETEST;
    // Request identity is derived from the selection identity; it does not enter the result identity.
    String requestId = "shadow-" + ContractValues.sha256(selection.canonicalIdentity());
    // evaluated is also called inside this try, so a RuntimeException from the dry run or from
    // mapping its decision becomes a WOULD_BLOCK result whose detail is only the exception's
    // simple class name.
    try {
      ManualExperimentAdmissionDryRunService.Result evaluated = admission.evaluate(
          candidateId, requestId, purpose, coherent, current, suppliedFacts);
      // A null result, or any status other than EVALUATED, counts as a failed evaluation and
      // blocks.
      if (evaluated == null
          || evaluated.status() != ManualExperimentAdmissionDryRunService.Status.EVALUATED) {
        return candidateFailure(
            AutonomousAdmissionShadowResult.Status.WOULD_BLOCK,
            AutonomousAdmissionShadowResult.Reason.ADMISSION_EVALUATION_FAILED, selection,
            coherent, current, candidateId, "real admission dry run did not produce a decision");
      }
      return evaluated(selection, selected, evaluated);
    } catch (RuntimeException failure) {
      return candidateFailure(
          AutonomousAdmissionShadowResult.Status.WOULD_BLOCK,
          AutonomousAdmissionShadowResult.Reason.ADMISSION_EVALUATION_FAILED, selection,
          coherent, current, candidateId, failure.getClass().getSimpleName());
    }
  }

  /**
   * Maps ALLOW, DEFER and BLOCK one to one onto WOULD_ALLOW, WOULD_DEFER and WOULD_BLOCK with the
   * matching reason. Candidate, generation, source and context come from the dry run's assessment,
   * not the selection, and the semantic safety summary is the fixed "PASSED_SELECTION", because
   * evaluate only reaches here after its veto checks passed.
   */
  private static AutonomousAdmissionShadowResult evaluated(
      ExperimentSelection selection, ExperimentSelection.CandidateAssessment selected,
      ManualExperimentAdmissionDryRunService.Result evaluated) {
    ManualExperimentAdmissionPolicy.Decision decision = evaluated.decision();
    AutonomousAdmissionShadowResult.Status status;
    AutonomousAdmissionShadowResult.Reason reason;
    switch (decision.decision()) {
      case ALLOW -> {
        status = AutonomousAdmissionShadowResult.Status.WOULD_ALLOW;
        reason = AutonomousAdmissionShadowResult.Reason.ADMISSION_POLICY_ALLOW;
      }
      case DEFER -> {
        status = AutonomousAdmissionShadowResult.Status.WOULD_DEFER;
        reason = AutonomousAdmissionShadowResult.Reason.ADMISSION_POLICY_DEFER;
      }
      case BLOCK -> {
        status = AutonomousAdmissionShadowResult.Status.WOULD_BLOCK;
        reason = AutonomousAdmissionShadowResult.Reason.ADMISSION_POLICY_BLOCK;
      }
      // Thrown inside evaluate's try block, so an unrecognized decision surfaces as an
      // ADMISSION_EVALUATION_FAILED block with detail "IllegalStateException".
      default -> throw new IllegalStateException("unknown admission decision");
    }
    // Enum names in the policy's own order; that order feeds both the policy evidence hash and the
    // result hash.
    List<String> reasons =
        decision.reasons().stream().map(Enum::name).toList();
    String policyEvidence = policyEvidenceIdentity(evaluated, reasons);
    return result(
        status,
        reason,
        selection,
        evaluated.assessment().candidateId(),
        evaluated.assessment().health().generationId(),
        ModernDecisionEvidence.coherentSourceIdentity(evaluated.assessment().health().sources()),
        evaluated.assessment().currentContext().canonicalIdentity(),
        decision.decision().name(),
        reasons,
        policyEvidence,
        selected.applicability(),
        selected.effectiveLifecycleDisposition(),
        evaluated.executorBinding().status().name(),
        "PASSED_SELECTION",
        evaluated.facts().rollback().name(),
        evaluated.assessment().health().status().name(),
        "real admission policy evaluated read-only");
  }

  /**
   * Hashes the decision, its reasons and the catalog, binding and probe identities from the
   * dry-run facts into a "sha256:"-prefixed identity. The policy id and version written here are
   * literals, separate from this class's ALGORITHM_ID and VERSION.
   */
  private static String policyEvidenceIdentity(
      ManualExperimentAdmissionDryRunService.Result evaluated, List<String> reasons) {
    StringBuilder canonical = new StringBuilder(384);
    ContractValues.appendCanonical(canonical, "policy",
        "ao-manual-admission-policy-v1");
    ContractValues.appendCanonical(
        canonical, "version", Integer.toString(1));
    ContractValues.appendCanonical(
        canonical, "decision", evaluated.decision().decision().name());
    // Reasons are joined with commas: two reasons A and B give "A,B", and an empty list gives an
    // empty string.
    ContractValues.appendCanonical(canonical, "reasons", String.join(",", reasons));
    ContractValues.appendCanonical(
        canonical, "catalog", evaluated.facts().catalogIdentity());
    ContractValues.appendCanonical(
        canonical, "binding", evaluated.facts().executorBindingIdentity());
    ContractValues.appendCanonical(
        canonical, "probe", evaluated.facts().physicalProbeIdentity());
    return "sha256:" + ContractValues.sha256(canonical.toString());
  }

  /**
   * Used when no candidate was proposed: the candidate is null, there are no admission reasons,
   * the policy evidence is empty, and the per-candidate fields are UNKNOWN or NOT_EVALUATED.
   * Freshness still comes from the coherent snapshot's status.
   */
  private static AutonomousAdmissionShadowResult unevaluated(
      AutonomousAdmissionShadowResult.Status status,
      AutonomousAdmissionShadowResult.Reason reason, ExperimentSelection selection,
      CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current, String detail) {
    return result(status, reason, selection, null, coherent.generationId(),
        ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()),
        current.canonicalIdentity(), "NOT_EVALUATED", List.of(), "", "UNKNOWN", "UNKNOWN",
        "UNKNOWN", "NOT_EVALUATED", "NOT_EVALUATED", coherent.status().name(), detail);
  }

  /**
   * Used when a candidate was proposed but not evaluated: the shadow reason becomes the single
   * admission reason, and applicability, lifecycle and binding are looked up in the selection's
   * assessments for that candidate.
   */
  private static AutonomousAdmissionShadowResult candidateFailure(
      AutonomousAdmissionShadowResult.Status status,
      AutonomousAdmissionShadowResult.Reason reason, ExperimentSelection selection,
      CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
      CandidateId candidateId, String detail) {
    return result(status, reason, selection, candidateId, coherent.generationId(),
        ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()),
        current.canonicalIdentity(), "NOT_EVALUATED", List.of(reason.name()), "",
        candidateValue(selection, candidateId, true), candidateValue(selection, candidateId, false),
        candidateBinding(selection, candidateId), "NOT_EVALUATED", "UNKNOWN",
        coherent.status().name(), detail);
  }

  /**
   * Returns applicability when the flag is true, otherwise the effective lifecycle disposition,
   * from the first assessment with this id whatever its disposition, or "UNKNOWN" when none
   * matches.
   */
  private static String candidateValue(
      ExperimentSelection selection, CandidateId candidateId, boolean applicability) {
    return selection.assessments().stream()
        .filter(candidate -> candidate.candidateId().equals(candidateId)).findFirst()
        .map(candidate
            -> applicability ? candidate.applicability() : candidate.effectiveLifecycleDisposition())
        .orElse("UNKNOWN");
  }

  /**
   * Same lookup as candidateValue, for the binding status.
   */
  private static String candidateBinding(ExperimentSelection selection, CandidateId candidateId) {
    return selection.assessments().stream()
        .filter(candidate -> candidate.candidateId().equals(candidateId)).findFirst()
        .map(ExperimentSelection.CandidateAssessment::bindingStatus).orElse("UNKNOWN");
  }

  /**
   * Builds the canonical text in a fixed key order and hashes it. detail is not part of it, so two
   * results differing only in detail share an identity; the request id is not part of it either.
   */
  private static AutonomousAdmissionShadowResult result(
      AutonomousAdmissionShadowResult.Status status,
      AutonomousAdmissionShadowResult.Reason reason, ExperimentSelection selection,
      CandidateId candidateId, long generation, String coherentSourceIdentity,
      String currentContextIdentity, String admissionDecision, List<String> admissionReasons,
      String policyEvidenceIdentity, String applicability, String lifecycleDisposition,
      String bindingStatus, String semanticSafetySummary, String rollbackSummary,
      String freshnessStatus, String detail) {
    // Copied once here so the list that is hashed is the same list handed to the record.
    List<String> reasons = new ArrayList<>(admissionReasons);
    StringBuilder canonical = new StringBuilder(768);
    ContractValues.appendCanonical(canonical, "algorithm", ALGORITHM_ID);
    ContractValues.appendCanonical(
        canonical, "version", Integer.toString(VERSION));
    ContractValues.appendCanonical(
        canonical, "selection", selection.canonicalIdentity());
    ContractValues.appendCanonical(
        canonical, "candidate", candidateId == null ? "" : candidateId.value());
    // The generation is written as a decimal string, for example 7 becomes "7".
    ContractValues.appendCanonical(canonical, "generation", Long.toString(generation));
    ContractValues.appendCanonical(canonical, "source", coherentSourceIdentity);
    ContractValues.appendCanonical(canonical, "context", currentContextIdentity);
    ContractValues.appendCanonical(canonical, "status", status.name());
    ContractValues.appendCanonical(canonical, "reason", reason.name());
    ContractValues.appendCanonical(canonical, "decision", admissionDecision);
    ContractValues.appendCanonical(
        canonical, "admissionReasons", String.join(",", reasons));
    ContractValues.appendCanonical(
        canonical, "policyEvidence", policyEvidenceIdentity);
    ContractValues.appendCanonical(canonical, "applicability", applicability);
    ContractValues.appendCanonical(canonical, "lifecycle", lifecycleDisposition);
    ContractValues.appendCanonical(canonical, "binding", bindingStatus);
    ContractValues.appendCanonical(
        canonical, "semanticSafety", semanticSafetySummary);
    ContractValues.appendCanonical(canonical, "rollback", rollbackSummary);
    ContractValues.appendCanonical(canonical, "freshness", freshnessStatus);
    String identity = "sha256:" + ContractValues.sha256(canonical.toString());
    return new AutonomousAdmissionShadowResult(status, reason,
        selection.canonicalIdentity(), candidateId,
        generation, coherentSourceIdentity, currentContextIdentity,
        admissionDecision, reasons, policyEvidenceIdentity, applicability,
        lifecycleDisposition, bindingStatus, semanticSafetySummary,
        rollbackSummary, freshnessStatus, identity, detail);
  }
}
