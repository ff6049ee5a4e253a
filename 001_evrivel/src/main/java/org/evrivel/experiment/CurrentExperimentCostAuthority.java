/*
 * Decides whether a proposed experiment has a usable cost, based on the current selection, the
 * autonomous admission request and a manual dry-run admission result. evaluate runs a fixed chain
 * of binding checks, and the first failure returns a zero-cost decision marked BLOCKED (the
 * evidence disagrees) or UNAVAILABLE (the evidence is consistent but cannot bound cost). On
 * success, the rollback capability maps to a cost tier and a fixed bound of 0.5 or 1.0. Every
 * identity in the result is the text "sha256:" followed by a SHA-256 hash of a canonical key/value
 * string built with appendCanonical. The decision identity hashes all the others, so a change in
 * any input evidence changes it.
 */
package org.evrivel.experiment;

import static org.evrivel.experiment.ContractValues.appendCanonical;
import static org.evrivel.experiment.ContractValues.requireText;
import static org.evrivel.experiment.ContractValues.sha256;

import java.util.Objects;

/**
 * Converts one proposable selection and one exact evaluated dry run into a current
 * experiment-cost decision.
 *
 * <p>This is a current-target-only structural prior derived from the rollback capability. The
 * normalized value is therefore a conservative risk bound, not a blended economic score.
 */
public final class CurrentExperimentCostAuthority {
  /**
   * This value is hashed into every decision identity, so changing it changes all decisionIdentity
   * values even when the inputs are the same.
   */
  public static final int SCHEMA_VERSION = 1;
  /**
   * Used when rollback is EXACT, which maps to tier MODERATE.
   */
  public static final double MODERATE_STRUCTURAL_BOUND_01 = 0.5;
  /**
   * Used for every known rollback other than EXACT, which map to tier HIGH.
   */
  public static final double HIGH_STRUCTURAL_BOUND_01 = 1.0;

  /**
   * Only READY may carry available=true and a non-zero cost, as the Decision constructor enforces.
   */
  public enum Status {
    READY,
    UNAVAILABLE,
    BLOCKED
  }

  public enum Source {
    CURRENT_STRUCTURAL_PRIOR
  }

  public record Decision(
      Status status,
      Source source,
      boolean available,
      double experimentCost01,
      ExperimentSelection.ExperimentCost tier,
      String candidateIdentity,
      String requestIdentity,
      String selectionIdentity,
      String admissionEvidenceIdentity,
      String capabilityIdentity,
      String decisionIdentity,
      boolean economicsAuthority,
      String detail) {
    /**
     * The constructor ties the flags together: available holds exactly when status is READY,
     * economicsAuthority equals available, and a decision that is not available must report a cost
     * of exactly 0.0. The cost must be finite and lie in [0, 1]. Identity fields except
     * decisionIdentity may be null and are stored as "".
     */
    public Decision {
      Objects.requireNonNull(status, "status");
      Objects.requireNonNull(source, "source");
      Objects.requireNonNull(tier, "tier");
      candidateIdentity = safe(candidateIdentity);
      requestIdentity = safe(requestIdentity);
      selectionIdentity = safe(selectionIdentity);
      admissionEvidenceIdentity = safe(admissionEvidenceIdentity);
      capabilityIdentity = safe(capabilityIdentity);
      decisionIdentity = requireText(decisionIdentity, "decisionIdentity");
      detail = detail == null ? "" : detail;
      if (!Double.isFinite(experimentCost01) || experimentCost01 < 0 || experimentCost01 > 1) {
        throw new IllegalArgumentException("bounded experiment cost required");
      }
      if (available != (status == Status.READY)) {
        throw new IllegalArgumentException("only READY can expose experiment economics");
      }
      if (economicsAuthority != available) {
        throw new IllegalArgumentException("economics authority must match availability");
      }
      if (!available && experimentCost01 != 0.0) {
        throw new IllegalArgumentException("unavailable economics cannot expose a cost");
      }
    }
  }

  public Decision evaluate(
      AutonomousExperimentAdmissionRequest request,
      ExperimentSelection selection,
      ManualExperimentAdmissionDryRunService.Result admission) {
    // Nothing can be cross-checked without all three inputs, so the tier is UNKNOWN. The helper
    // accepts null inputs and leaves their identities empty.
    if (request == null || selection == null || admission == null) {
      return unavailable(
          Status.BLOCKED,
          request,
          selection,
          admission,
          ExperimentSelection.ExperimentCost.UNKNOWN,
          "complete current selection and admission evidence required");
    }
    // The request must name the candidate this selection actually proposes, and it must carry this
    // selection's canonical identity. A request built against an older selection is blocked here.
    if (selection.status() != ExperimentSelection.Status.PROPOSE_EXPERIMENT
        || selection.proposedCandidateId() == null
        || !selection.proposedCandidateId().equals(request.candidateId())
        || !selection.canonicalIdentity().equals(request.selectionIdentity())) {
      return unavailable(
          Status.BLOCKED,
          request,
          selection,
          admission,
          ExperimentSelection.ExperimentCost.UNKNOWN,
          "request is not bound to the current proposed candidate");
    }

    // Takes the first assessment for the requested candidate whose disposition is PROPOSABLE.
    // Assessments for the same candidate with other dispositions are ignored.
    ExperimentSelection.CandidateAssessment selected =
        selection.assessments().stream()
            .filter(value -> value.candidateId().equals(request.candidateId()))
            .filter(value -> value.disposition() == ExperimentSelection.CandidateDisposition.PROPOSABLE)
            .findFirst()
            .orElse(null);
    if (selected == null) {
      return unavailable(
          Status.BLOCKED,
          request,
          selection,
          admission,
          ExperimentSelection.ExperimentCost.UNKNOWN,
          "current selection lacks an exact proposable assessment");
    }
    // From this point, failures report the selection's own cost tier rather than UNKNOWN, because
    // a matching assessment has been found. Both the dry-run mapping's request and its assessment
    // must name the requested candidate.
    if (admission.status() != ManualExperimentAdmissionDryRunService.Status.EVALUATED
        || admission.mapping() == null
        || !admission.mapping().mapped()
        || admission.mapping().request() == null
        || admission.assessment() == null
        || admission.facts() == null
        || !admission.mapping().request().candidateId().equals(request.candidateId())
        || !admission.assessment().candidateId().equals(request.candidateId())) {
      return unavailable(
          Status.BLOCKED,
          request,
          selection,
          admission,
          selected.value().experimentCost(),
          "dry-run evidence is not bound to the selected candidate");
    }

    // A capability that is not DESCRIBED counts as missing information rather than conflicting
    // evidence, so the status is UNAVAILABLE.
    ExecutionCapability capability = admission.assessment().resolution().capability();
    if (capability.availability() != ExecutionCapability.Availability.DESCRIBED) {
      return unavailable(
          Status.UNAVAILABLE,
          request,
          selection,
          admission,
          selected.value().experimentCost(),
          "candidate execution capability is unavailable");
    }
    // The switch covers every rollback value, so a newly added constant fails compilation here
    // instead of silently choosing a tier.
    ExperimentSelection.ExperimentCost expectedTier =
        switch (capability.rollback()) {
          case EXACT -> ExperimentSelection.ExperimentCost.MODERATE;
          case BEST_EFFORT, RESTART_RESTORE, NONE -> ExperimentSelection.ExperimentCost.HIGH;
          case UNKNOWN -> ExperimentSelection.ExperimentCost.UNKNOWN;
        };
    // The tier mismatch check runs before the UNKNOWN check. Rollback UNKNOWN with a selection
    // tier of MODERATE is therefore BLOCKED, while UNKNOWN in both places falls through to
    // UNAVAILABLE.
    if (selected.value().experimentCost() != expectedTier) {
      return unavailable(
          Status.BLOCKED,
          request,
          selection,
          admission,
          selected.value().experimentCost(),
          "selection cost tier disagrees with current execution capability");
    }
    if (expectedTier == ExperimentSelection.ExperimentCost.UNKNOWN) {
      return unavailable(
          Status.UNAVAILABLE,
          request,
          selection,
          admission,
          expectedTier,
          "current rollback capability cannot bound experiment cost");
    }

    // Only MODERATE or HIGH can reach this point. For example, EXACT rollback gives MODERATE and a
    // bound of 0.5, and NONE gives HIGH and 1.0.
    double bound =
        expectedTier == ExperimentSelection.ExperimentCost.MODERATE
            ? MODERATE_STRUCTURAL_BOUND_01
            : HIGH_STRUCTURAL_BOUND_01;
    String capabilityIdentity =
        capabilityIdentity(capability, admission.assessment().resolution().provenance());
    String evidenceIdentity = admissionEvidenceIdentity(admission);
    // The decision identity is computed from the same values passed to the Decision, so it changes
    // whenever the tier, bound, candidate, request, selection, evidence or capability changes.
    String decisionIdentity =
        identity(
            Status.READY,
            expectedTier,
            bound,
            request.candidateId().value(),
            request.requestIdentity(),
            selection.canonicalIdentity(),
            evidenceIdentity,
            capabilityIdentity);
    return new Decision(
        Status.READY,
        Source.CURRENT_STRUCTURAL_PRIOR,
        true,
        bound,
        expectedTier,
        request.candidateId().value(),
        request.requestIdentity(),
        selection.canonicalIdentity(),
        evidenceIdentity,
        capabilityIdentity,
        decisionIdentity,
        true,
        "current structural experiment-cost prior bound to exact selection and admission evidence");
  }

  /**
   * Builds an unavailable decision using whatever inputs exist, leaving identities empty for
   * missing parts. The cost and the hashed bound are both 0.0, which satisfies the Decision rule
   * for unavailable results. The decision identity is still a "sha256:" hash even when every input
   * is null.
   */
  private static Decision unavailable(
      Status status,
      AutonomousExperimentAdmissionRequest request,
      ExperimentSelection selection,
      ManualExperimentAdmissionDryRunService.Result admission,
      ExperimentSelection.ExperimentCost tier,
      String detail) {
    // This checks candidateId for null separately, because a request can exist without one.
    String candidate =
        request == null || request.candidateId() == null ? "" : request.candidateId().value();
    String requestId = request == null ? "" : request.requestIdentity();
    String selectionId = selection == null ? "" : selection.canonicalIdentity();
    String evidence = admission == null ? "" : admissionEvidenceIdentity(admission);
    String capability =
        admission == null || admission.assessment() == null
            ? ""
            : capabilityIdentity(
                admission.assessment().resolution().capability(),
                admission.assessment().resolution().provenance());
    String decision =
        identity(status, tier, 0.0, candidate, requestId, selectionId, evidence, capability);
    return new Decision(
        status,
        Source.CURRENT_STRUCTURAL_PRIOR,
        false,
        0.0,
        tier,
        candidate,
        requestId,
        selectionId,
        evidence,
        capability,
        decision,
        false,
        detail);
  }

  /**
   * Produces "" unless the dry run was EVALUATED and has facts. Otherwise it hashes the candidate
   * and every fact enum name and identity in a fixed order, so any change in the facts changes the
   * identity.
   */
  private static String admissionEvidenceIdentity(
      ManualExperimentAdmissionDryRunService.Result admission) {
    if (admission == null
        || admission.status() != ManualExperimentAdmissionDryRunService.Status.EVALUATED
        || admission.facts() == null) {
      return "";
    }
    ManualAdmissionFacts facts = admission.facts();
    var canonical = new StringBuilder(512);
    appendCanonical(canonical, "candidate", admission.assessment().candidateId().value());
    appendCanonical(canonical, "candidateSpec", facts.candidateSpec().name());
    appendCanonical(canonical, "target", facts.target().name());
    appendCanonical(canonical, "ownership", facts.ownership().name());
    appendCanonical(canonical, "rollback", facts.rollback().name());
    appendCanonical(canonical, "executor", facts.executor().name());
    appendCanonical(canonical, "probe", facts.physicalProbe().name());
    appendCanonical(canonical, "lane", facts.lane().name());
    appendCanonical(canonical, "recovery", facts.recovery().name());
    appendCanonical(canonical, "revalidation", facts.revalidation().name());
    appendCanonical(canonical, "catalog", facts.catalogIdentity());
    appendCanonical(canonical, "binding", facts.executorBindingIdentity());
    appendCanonical(canonical, "physical", facts.physicalProbeIdentity());
    return "sha256:" + sha256(canonical.toString());
  }

  /**
   * The ownership lane and executor sections are appended only when present, so an absent lane
   * hashes differently from a lane with empty values. A null provenance is hashed as "".
   */
  private static String capabilityIdentity(ExecutionCapability capability, String provenance) {
    if (capability == null) {
      return "";
    }
    var canonical = new StringBuilder(384);
    appendCanonical(canonical, "availability", capability.availability().name());
    appendCanonical(canonical, "lifecycle", capability.lifecycleType().name());
    appendCanonical(canonical, "rollback", capability.rollback().name());
    appendCanonical(canonical, "reason", capability.reason().name());
    if (capability.ownershipLane() != null) {
      appendCanonical(canonical, "owner", capability.ownershipLane().owner());
      appendCanonical(canonical, "lane", capability.ownershipLane().lane());
      appendCanonical(canonical, "exclusive", Boolean.toString(capability.ownershipLane().exclusive()));
    }
    if (capability.executor() != null) {
      appendCanonical(canonical, "executor", capability.executor().executorId());
      appendCanonical(canonical, "implementation", capability.executor().implementationVersion());
    }
    appendCanonical(canonical, "provenance", safe(provenance));
    return "sha256:" + sha256(canonical.toString());
  }

  /**
   * The key order here defines the canonical form. Reordering or renaming keys changes every
   * decision identity, just as changing SCHEMA_VERSION does. The bound is written with
   * Double.toString, so 0.5 hashes as "0.5" and 1.0 as "1.0".
   */
  private static String identity(
      Status status,
      ExperimentSelection.ExperimentCost tier,
      double bound,
      String candidate,
      String request,
      String selection,
      String evidence,
      String capability) {
    var canonical = new StringBuilder(640);
    appendCanonical(canonical, "schema", Integer.toString(SCHEMA_VERSION));
    appendCanonical(canonical, "source", Source.CURRENT_STRUCTURAL_PRIOR.name());
    appendCanonical(canonical, "status", status.name());
    appendCanonical(canonical, "tier", tier.name());
    appendCanonical(canonical, "bound", Double.toString(bound));
    appendCanonical(canonical, "candidate", safe(candidate));
    appendCanonical(canonical, "request", safe(request));
    appendCanonical(canonical, "selection", safe(selection));
    appendCanonical(canonical, "admissionEvidence", safe(evidence));
    appendCanonical(canonical, "capability", safe(capability));
    return "sha256:" + sha256(canonical.toString());
  }

  /**
   * Maps null to "", so missing values hash as empty fields instead of failing.
   */
  private static String safe(String value) {
    return value == null ? "" : value;
  }
}
