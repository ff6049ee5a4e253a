/*
 * Turns an EvidenceAwareSelectionPreflight result into a preview Decision by a one-to-one mapping
 * of its status. The selection and preflight pass through unchanged, and every change or grant
 * query on Result answers false.
 */
package org.evrivel.experiment;

/**
 * Maps a preflight result to an explicit preview decision. This class cannot change candidates,
 * ranking, schedule, or authority.
 */
public final class EvidenceAwareSelectionDecisionPreview {
  public enum Decision {
    KEEP_LOCAL_SELECTION,
    KEEP_WITH_SUPPORT,
    KEEP_WITH_CAUTION,
    DEFER_FOR_REVIEW,
    BLOCKED,
  }

  public record Result(
      Decision decision,
      ExperimentSelection selection,
      EvidenceAwareSelectionPreflight.Result preflight,
      String detail) {

    public boolean changesCandidate() {
      return false;
    }

    public boolean changesScoreOrRanking() {
      return false;
    }

    public boolean schedulesOrExecutes() {
      return false;
    }

    public boolean grantsTrustOrAuthority() {
      return false;
    }
  }

  /**
   * A null preflight throws. Every other input returns a Result, including BLOCKED.
   */
  public Result preview(EvidenceAwareSelectionPreflight.Result preflight) {
    if (preflight == null) {
      throw new IllegalArgumentException("preflight required");
    }
    Decision decision =
        switch (preflight.status()) {
          case SELECTION_UNCHANGED -> Decision.KEEP_LOCAL_SELECTION;
          case SELECTION_SUPPORTED -> Decision.KEEP_WITH_SUPPORT;
          case SELECTION_CAUTIONED -> Decision.KEEP_WITH_CAUTION;
          case SELECTION_REVIEW_REQUIRED -> Decision.DEFER_FOR_REVIEW;
          case BLOCKED -> Decision.BLOCKED;
        };
    return new Result(
        decision,
        preflight.selection(),
        preflight,
        "preview only; local selection remains authoritative and unchanged");
  }
}
