/*
 * Records a diagnostic Snapshot of the latest evolution feedback engine run. observe() summarises
 * the evidence records owned by the source candidate into a causal hash, verdict status and
 * sufficiency. It also copies the engine's decision, reason, intents, previews and suppression
 * counts. The volatile field is replaced whole on each call, so snapshot() returns the last
 * complete one, and null input or result resets it to the empty snapshot.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Objects;

public final class GeneratedEvolutionFeedbackDiagnostics {
  public record Snapshot(
      String sourceCandidateId,
      String causalResultIdentity,
      String causalResultStatus,
      String evidenceSufficiency,
      String decision,
      String reason,
      int intentCount,
      List<String> transformations,
      List<String> previewIdentities,
      long duplicateSuppressions,
      long safetySuppressions,
      long boundsSuppressions,
      boolean registrationAttempted,
      boolean executionAuthority) {
    /**
     * List.copyOf gives unmodifiable copies and throws on a null list or null element.
     */
    public Snapshot {
      transformations = List.copyOf(transformations);
      previewIdentities = List.copyOf(previewIdentities);
    }
  }

  private volatile Snapshot last = empty();

  public void observe(
      GeneratedStrategyEvolutionFeedbackEngine.Input input,
      GeneratedStrategyEvolutionFeedbackEngine.Result result) {
    if (input == null || result == null) {
      last = empty();
      return;
    }
    var source = input.source();
    var sourceId = source == null ? "" : source.candidate().candidateId().value();
    // Keeps only non-null evidence records whose candidate id equals the source's. A null source
    // or null evidence list gives none.
    var owned =
        input.evidence() == null || source == null
            ? List.<CausalLearningRecord>of()
            : input.evidence().stream()
                .filter(Objects::nonNull)
                .filter(record -> record.candidateId().equals(source.candidate().candidateId()))
                .toList();
    // Uses the lexicographically smallest record hash, so the value does not depend on the order
    // of the evidence.
    var causal =
        owned.isEmpty()
            ? ""
            : owned.stream()
                .map(record -> new CausalLearningRecordCodec().recordHash(record))
                .sorted()
                .findFirst()
                .orElse("");
    // Distinct verdict names are sorted and joined with "+". For example, verdicts B, A, B give
    // "A+B".
    var status =
        owned.isEmpty()
            ? "ABSENT"
            : owned.stream()
                .map(record -> record.experimentVerdict().name())
                .sorted()
                .distinct()
                .reduce((a, b) -> a + "+" + b)
                .orElse("ABSENT");
    // SUFFICIENT requires at least one owned record and every owned record contributing causal
    // learning.
    var sufficiency =
        owned.isEmpty()
            ? "INSUFFICIENT"
            : owned.stream().allMatch(CausalLearningRecord::contributesCausalLearning)
                ? "SUFFICIENT"
                : "INSUFFICIENT";
    // The registrationAttempted and executionAuthority flags are always false in an observed
    // snapshot.
    last =
        new Snapshot(
            sourceId,
            causal,
            status,
            sufficiency,
            result.decision().name(),
            result.reason().name(),
            result.intents().size(),
            result.intents().stream().map(intent -> intent.transformation().name()).toList(),
            result.previews().stream().map(GeneratedCandidatePreview::candidateId).toList(),
            result.duplicateSuppressions(),
            result.safetySuppressions(),
            result.boundsSuppressions(),
            false,
            false);
  }

  public Snapshot snapshot() {
    return last;
  }

  /**
   * NOT_EVALUATED in decision and reason marks the reset state, as distinct from an observed run.
   */
  private static Snapshot empty() {
    return new Snapshot(
        "", "", "ABSENT", "INSUFFICIENT", "NOT_EVALUATED", "NOT_EVALUATED", 0, List.of(), List.of(),
        0, 0, 0, false, false);
  }
}
