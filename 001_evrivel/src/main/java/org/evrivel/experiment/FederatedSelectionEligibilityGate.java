/*
 * Maps each group's influence class from a candidate influence preview one-to-one onto an
 * eligibility label, keeping the source preview and a fixed detail note. The result keeps the
 * preview's keys in sorted order.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Federated influence boundary before selection; selection itself remains separate. */
public final class FederatedSelectionEligibilityGate {
  public enum Eligibility {
    ELIGIBLE_LOCAL_INPUT, ELIGIBLE_IMPORTED_HINT, ELIGIBLE_COMBINED_HINT,
    BLOCKED_CONFLICT, NOT_ELIGIBLE
  }

  public record GroupEligibility(
      String semanticKey, Eligibility eligibility,
      FederatedCandidateInfluencePreview.GroupPreview source, String detail) {
    public boolean selectsCandidate() { return false; }
    public boolean grantsProductiveAuthority() { return false; }
    public boolean trustedOrPromoted() { return false; }
  }

  public record Result(Map<String, GroupEligibility> groups) {
    /**
     * Sorted, read-only copy of the given map.
     */
    public Result { groups = Collections.unmodifiableMap(new TreeMap<>(groups)); }
    public boolean grantsProductiveAuthority() { return false; }
  }

  public Result assess(FederatedCandidateInfluencePreview.Result preview) {
    if (preview == null) {
      throw new IllegalArgumentException("preview required");
    }
    TreeMap<String, GroupEligibility> out = new TreeMap<>();
    preview.groups().forEach((key, source) -> {
      // The switch names every influence constant, so a new constant in the preview enum fails to
      // compile until it gets a label here. A conflict maps to BLOCKED_CONFLICT, not NOT_ELIGIBLE.
      Eligibility eligibility = switch (source.influence()) {
        case LOCAL_EVIDENCE_ONLY -> Eligibility.ELIGIBLE_LOCAL_INPUT;
        case IMPORTED_HINT_ELIGIBLE -> Eligibility.ELIGIBLE_IMPORTED_HINT;
        case COMBINED_HINT_ELIGIBLE -> Eligibility.ELIGIBLE_COMBINED_HINT;
        case ISOLATE_CONFLICT -> Eligibility.BLOCKED_CONFLICT;
        case NO_INFLUENCE -> Eligibility.NOT_ELIGIBLE;
      };
      out.put(key, new GroupEligibility(key, eligibility, source,
          "evidence/hint eligibility only; no selection authority"));
    });
    return new Result(out);
  }
}
