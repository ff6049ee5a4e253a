/*
 * Converts a federated selection gate's groups into purely descriptive evidence hints. capture
 * walks every group, maps its eligibility onto a hint Status and keeps the group's source entries
 * as evidence. It sets the external marker when any entry was imported from outside. Each hint and
 * the Result answer false to every trust, promotion, eligibility, execution, candidate-knowledge
 * and selection query.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class SelectionEvidenceHintInput {
  public static final String EXTERNAL_MARKER = "NON_AUTHORITATIVE_EXTERNAL_HINT";

  public enum Status {
    VALID_LOCAL_EVIDENCE_HINT,
    VALID_IMPORTED_EVIDENCE_HINT,
    VALID_COMBINED_EVIDENCE_HINT,
    BLOCKED,
    NOT_ELIGIBLE
  }

  public record Hint(
      String referent,
      Status status,
      String externalMarker,
      List<FederatedApplicabilityConsumptionPreflight.EntryAssessment> evidence,
      String detail) {
    public Hint {
      // List.copyOf makes the evidence unmodifiable and throws NullPointerException for a null
      // list or null entries.
      evidence = List.copyOf(evidence);
    }

    public boolean grantsTrust() {
      return false;
    }

    public boolean grantsPromotion() {
      return false;
    }

    public boolean grantsExperimentEligibility() {
      return false;
    }

    public boolean grantsExecutionAuthority() {
      return false;
    }

    public boolean isCandidateKnowledge() {
      return false;
    }

    public boolean isExperimentSelectionSignal() {
      return false;
    }
  }

  public record Result(Map<String, Hint> hints) {
    public Result {
      // Copying into a TreeMap orders hints by key, so iteration is stable; a null key throws.
      hints = Collections.unmodifiableMap(new TreeMap<>(hints));
    }

    public boolean grantsProductiveAuthority() {
      return false;
    }
  }

  public Result capture(FederatedSelectionEligibilityGate.Result gate) {
    if (gate == null) {
      throw new IllegalArgumentException("gate required");
    }
    TreeMap<String, Hint> out = new TreeMap<>();
    gate.groups()
        .forEach(
            (key, value) -> {
              Status status =
                  switch (value.eligibility()) {
                    case ELIGIBLE_LOCAL_INPUT -> Status.VALID_LOCAL_EVIDENCE_HINT;
                    case ELIGIBLE_IMPORTED_HINT -> Status.VALID_IMPORTED_EVIDENCE_HINT;
                    case ELIGIBLE_COMBINED_HINT -> Status.VALID_COMBINED_EVIDENCE_HINT;
                    case BLOCKED_CONFLICT -> Status.BLOCKED;
                    case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
                  };
              List<FederatedApplicabilityConsumptionPreflight.EntryAssessment> evidence =
                  value.source().source().entries();
              // One imported entry marks the whole hint. With none, or with an empty entry list,
              // the marker is the empty string.
              boolean containsImported =
                  evidence.stream()
                      .anyMatch(
                          entry ->
                              entry.entry().origin()
                                  == FederatedKnowledgeView.Origin.IMPORTED_EXTERNAL_KNOWLEDGE);
              out.put(
                  key,
                  new Hint(
                      key,
                      status,
                      containsImported ? EXTERNAL_MARKER : "",
                      evidence,
                      "structural evidence hint only; no scoring or selection semantics"));
            });
    // A gate with no groups yields an empty result.
    return new Result(out);
  }
}
