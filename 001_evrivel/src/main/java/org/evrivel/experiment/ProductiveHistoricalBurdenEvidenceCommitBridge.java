/*
 * Commits one burden observation to a DurableBurdenDistributionEvidenceStore and turns the store's
 * answer into a Result of its own. commit wraps the observation as store evidence, appends it and
 * maps each store status to the matching bridge status. out sets all four call and write flags of
 * every Result to false.
 */
package org.evrivel.experiment;

import java.io.IOException;

public final class ProductiveHistoricalBurdenEvidenceCommitBridge {
  public enum Status {
    COMMITTED,
    ALREADY_COMMITTED,
    CONFLICT,
    BLOCKED,
    STORE_FAILURE
  }

  public record Result(
      Status status,
      HistoricalBurdenObservation observation,
      DurableBurdenDistributionEvidenceStore.Evidence evidence,
      long sequence,
      String chainHead,
      boolean selectorCalled,
      boolean admissionCalled,
      boolean trustCalled,
      boolean lifecycleWrite,
      String detail) {}

  public Result commit(
      HistoricalBurdenObservation observation,
      DurableBurdenDistributionEvidenceStore store) {
    // Null input is BLOCKED without touching the store, and the Result carries no evidence.
    if (observation == null || store == null) {
      return out(
          Status.BLOCKED,
          observation,
          null,
          0L,
          "",
          "complete final observation and store required");
    }
    try {
      DurableBurdenDistributionEvidenceStore.Evidence evidence =
          DurableBurdenDistributionEvidenceStore.Evidence.create(observation, "", "");
      DurableBurdenDistributionEvidenceStore.AppendResult appended = store.append(evidence);
      // With no default, this switch covers the store's four append statuses; only COMMITTED
      // reports a sequence, and the others report 0 along with the store's chain head.
      return switch (appended.status()) {
        case COMMITTED ->
            out(
                Status.COMMITTED,
                observation,
                evidence,
                appended.sequence(),
                appended.chainHead(),
                "final burden observation committed at creation time");
        case ALREADY_COMMITTED ->
            out(
                Status.ALREADY_COMMITTED,
                observation,
                evidence,
                0L,
                appended.chainHead(),
                "exact creation callback replay suppressed");
        case CONFLICT ->
            out(
                Status.CONFLICT,
                observation,
                evidence,
                0L,
                appended.chainHead(),
                "semantic identity payload conflict");
        case BLOCKED ->
            out(Status.BLOCKED, observation, evidence, 0L, appended.chainHead(), appended.detail());
      };
    } catch (IOException | RuntimeException failure) {
      // Failures from Evidence.create land here as well as failures from append, and STORE_FAILURE
      // returns no evidence and an empty chain head.
      return out(
          Status.STORE_FAILURE,
          observation,
          null,
          0L,
          "",
          "durable burden store failed closed");
    }
  }

  private static Result out(
      Status s,
      HistoricalBurdenObservation o,
      DurableBurdenDistributionEvidenceStore.Evidence e,
      long sequence,
      String head,
      String detail) {
    return new Result(s, o, e, sequence, head, false, false, false, false, detail);
  }
}
