/*
 * Checks that a non-authoritative influence descriptor was built for exactly this selection,
 * generation, context and candidate. It then maps the influence status one-to-one onto a Status
 * that annotates the selection. Any inconsistency yields BLOCKED; no path alters the selection,
 * and the Result queries answer false.
 */
package org.evrivel.experiment;

/**
 * Annotates an existing selection with a non-authoritative influence descriptor. This class neither
 * changes candidates nor scores.
 */
public final class EvidenceAwareSelectionPreflight {
  public enum Status {
    SELECTION_UNCHANGED,
    SELECTION_SUPPORTED,
    SELECTION_CAUTIONED,
    SELECTION_REVIEW_REQUIRED,
    BLOCKED,
  }

  public record Result(
      Status status,
      ExperimentSelection selection,
      NonAuthoritativeEvidenceInfluence.Descriptor influence,
      String detail) {

    public boolean changesSelectedCandidate() {
      return false;
    }

    public boolean changesScoreOrRanking() {
      return false;
    }

    public boolean grantsTrustOrExecution() {
      return false;
    }
  }

  public Result assess(
      ExperimentSelection selection,
      NonAuthoritativeEvidenceInfluence.Descriptor influence) {
    if (selection == null || influence == null) {
      throw new IllegalArgumentException("inputs required");
    }
    // All four checks must pass. The selection must equal the descriptor's own selection and match
    // its coherent generation and decision-context identity. A non-null candidate id must name one
    // of the selection's assessments, while a null candidate id skips that last check.
    if (!selection.equals(influence.selection())
        || selection.coherentGeneration() != influence.context().coherentGeneration()
        || !selection
            .currentContextIdentity()
            .equals(influence.context().decisionContext().canonicalIdentity())
        || (influence.candidateId() != null
            && selection.assessments().stream()
                .noneMatch(a -> a.candidateId().equals(influence.candidateId())))) {
      return result(
          Status.BLOCKED,
          selection,
          influence,
          "selection, candidate, generation, or context mismatch");
    }
    Status status =
        switch (influence.status()) {
          case NO_INFLUENCE -> Status.SELECTION_UNCHANGED;
          case SUPPORTS_EXISTING_LOCAL_CANDIDATE -> Status.SELECTION_SUPPORTED;
          case CAUTIONS_EXISTING_LOCAL_CANDIDATE -> Status.SELECTION_CAUTIONED;
          case MIXED_EXTERNAL_EVIDENCE -> Status.SELECTION_REVIEW_REQUIRED;
          case BLOCKED -> Status.BLOCKED;
        };
    return result(
        status,
        selection,
        influence,
        "existing selection annotated only; candidate and ranking remain unchanged");
  }

  /**
   * Single construction point for every Result built by assess.
   */
  private static Result result(
      Status status,
      ExperimentSelection selection,
      NonAuthoritativeEvidenceInfluence.Descriptor influence,
      String detail) {
    return new Result(status, selection, influence, detail);
  }
}
