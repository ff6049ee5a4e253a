/*
 * Maps each group status from the applicability preflight onto a planner-influence category with a
 * fixed detail text, keeping the source assessment alongside. Both switches are exhaustive over
 * their enums without a default, so a new constant must be handled there before the code compiles.
 * Output is a key-sorted read-only map whose records report no authority, selection or promotion.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Converts applicability outcomes into descriptive planner-influence categories only. */
public final class FederatedCandidateInfluencePreview {
  public enum Influence {
    LOCAL_EVIDENCE_ONLY, IMPORTED_HINT_ELIGIBLE, COMBINED_HINT_ELIGIBLE,
    ISOLATE_CONFLICT, NO_INFLUENCE
  }

  public record GroupPreview(String semanticKey, Influence influence,
      FederatedApplicabilityConsumptionPreflight.GroupAssessment source, String detail) {
    public boolean grantsProductiveAuthority() { return false; }
    public boolean selectsCandidate() { return false; }
    public boolean promotesCandidate() { return false; }
  }
  public record Result(Map<String, GroupPreview> groups) {
    /**
     * Sorted by key through the TreeMap copy, then made read-only.
     */
    public Result { groups = Collections.unmodifiableMap(new TreeMap<>(groups)); }
    public boolean grantsProductiveAuthority() { return false; }
  }

  public Result preview(FederatedApplicabilityConsumptionPreflight.Result applicability) {
    // A null input throws rather than yielding an empty preview.
    if (applicability == null) throw new IllegalArgumentException("applicability required");
    TreeMap<String, GroupPreview> out = new TreeMap<>();
    applicability.groups().forEach((key, group) -> {
      // INCOMPATIBLE and INSUFFICIENT both become NO_INFLUENCE, so the influence alone cannot tell
      // them apart; the kept source assessment still holds the original status.
      Influence influence = switch (group.status()) {
        case LOCALLY_APPLICABLE_LOCAL -> Influence.LOCAL_EVIDENCE_ONLY;
        case LOCALLY_APPLICABLE_IMPORTED -> Influence.IMPORTED_HINT_ELIGIBLE;
        case COEXIST_APPLICABLE -> Influence.COMBINED_HINT_ELIGIBLE;
        case CONFLICT_REQUIRES_ISOLATION -> Influence.ISOLATE_CONFLICT;
        case INCOMPATIBLE, INSUFFICIENT -> Influence.NO_INFLUENCE;
      };
      // The detail text follows the influence and is not copied from the source group's detail.
      out.put(key, new GroupPreview(key, influence, group, detail(influence)));
    });
    return new Result(out);
  }

  private static String detail(Influence influence) {
    return switch (influence) {
      case LOCAL_EVIDENCE_ONLY -> "local evidence remains local and non-authoritative here";
      case IMPORTED_HINT_ELIGIBLE -> "external knowledge may only inform a later hint";
      case COMBINED_HINT_ELIGIBLE -> "separate local/external provenance may inform a later hint";
      case ISOLATE_CONFLICT -> "conflicting provenance and facts remain isolated";
      case NO_INFLUENCE -> "incompatible or insufficient knowledge has no influence";
    };
  }
}
