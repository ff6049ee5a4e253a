/*
 * Checks that a finalized causal result is reflected in Candidate Knowledge and reports it, with
 * trusted, promoted, executed and permanentApply false on every path. The path-based refresh
 * matches the finalized result against its registration and requires exactly one ledger record for
 * the experiment. It then loads or rebuilds the knowledge store from the ledger and reads the
 * candidate's support counts. The capability-based overload first validates the refresh
 * capabilities, then delegates and invalidates coherency only when new knowledge became ready.
 * Every failure, including I/O, is returned as BLOCKED with a detail instead of being thrown.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

public final class GeneratedCausalResultCandidateKnowledgeRefreshBridge {
  public enum Status {
    KNOWLEDGE_READY,
    ALREADY_REFLECTED,
    BLOCKED
  }

  /**
   * BLOCKED results built by out carry empty performance and zero counts. The four boolean flags
   * are false on every path.
   */
  public record Result(
      Status status,
      String candidateId,
      String experimentId,
      String performance,
      long rawExperiments,
      long eligibleExperiments,
      boolean trusted,
      boolean promoted,
      boolean executed,
      boolean permanentApply,
      String detail) {}

  /**
   * Synchronized so calls on one bridge do not interleave the existence check, store load and
   * ledger scan.
   */
  public synchronized Result refresh(
      GeneratedRecoveryCausalFinalizationBridge.Result finalized,
      GeneratedCandidateRegistration registration,
      Path ledgerPath,
      CandidateKnowledgeStore knowledgeStore,
      long epochMs) {
    // Only schema version 2 registrations are accepted, the epoch must be non-negative, and the
    // finalized candidate must be the registered candidate.
    if (finalized == null
        || !finalized.causalResultFinalized()
        || registration == null
        || registration.schemaVersion() != 2
        || ledgerPath == null
        || knowledgeStore == null
        || epochMs < 0
        || !finalized.candidateId().equals(registration.candidate().candidateId().value())) {
      return out(Status.BLOCKED, finalized, "finalized durable identity mismatch");
    }
    try {
      // The whole ledger is scanned, collecting every record whose experiment id matches the
      // finalized one.
      ArrayList<CausalLearningRecord> exact = new ArrayList<>();
      new CandidateKnowledgeLedgerReader()
          .scan(
              ledgerPath,
              record -> {
                if (record.experimentId().value().equals(finalized.experimentId())) {
                  exact.add(record);
                }
              });
      // Zero or duplicate records for the experiment both block, as does a record that belongs to
      // another candidate.
      if (exact.size() != 1
          || !exact.get(0).candidateId().value().equals(finalized.candidateId())) {
        return out(Status.BLOCKED, finalized, "exact causal ledger record unavailable");
      }
      // Existence is checked before loadOrRebuild, so it reflects the store file as it was before
      // this refresh.
      boolean existed = Files.exists(knowledgeStore.path());
      CandidateKnowledgeStore.LoadResult before =
          knowledgeStore.loadOrRebuild(ledgerPath, epochMs);
      // previous counts the store file only when the load reused it as bound to the ledger; a
      // rebuilt file did not reflect the ledger yet. ALREADY_REFLECTED therefore means the store
      // file existed beforehand, bound to this ledger, with at least one raw experiment for the
      // candidate.
      long previous =
          "loaded".equals(before.health().action()) ? raw(before, finalized.candidateId()) : 0L;
      // No second load happens, so the result reflects the single loadOrRebuild above.
      CandidateKnowledgeStore.LoadResult refreshed = before;
      if (!refreshed.ready()) {
        return out(Status.BLOCKED, finalized, refreshed.health().detail());
      }
      CandidateKnowledgeSnapshot.CandidateKnowledge knowledge =
          refreshed.snapshot().candidates().get(finalized.candidateId());
      // The candidate must show at least one raw experiment in its global support.
      if (knowledge == null || knowledge.global().support().rawExperiments() < 1) {
        return out(Status.BLOCKED, finalized, "candidate knowledge missing exact fact");
      }
      String performance = exact.get(0).performanceVerdict().name();
      long raw = knowledge.global().support().rawExperiments();
      long eligible = knowledge.global().support().eligibleExperiments();
      // Example: store existed and was loaded with 3 raw experiments and the reloaded count is 3,
      // so ALREADY_REFLECTED. If the file was rebuilt instead, previous is 0 and the result is
      // KNOWLEDGE_READY even with equal counts.
      return new Result(
          existed && previous == raw && previous > 0
              ? Status.ALREADY_REFLECTED
              : Status.KNOWLEDGE_READY,
          finalized.candidateId(),
          finalized.experimentId(),
          performance,
          raw,
          eligible,
          false,
          false,
          false,
          false,
          "existing Candidate Knowledge rebuilt from authoritative ledger");
    } catch (IOException | RuntimeException failure) {
      return out(Status.BLOCKED, finalized, failure.getClass().getSimpleName());
    }
  }

  public synchronized Result refresh(
      GeneratedRecoveryCausalFinalizationBridge.Result finalized,
      GeneratedCandidateRegistration registration,
      ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult capabilities) {
    // Refresh capabilities must be available and every mutation flag false, and a coherency
    // invalidation must be present. PERSISTENCE_NOT_INITIALIZED gets its own detail text.
    if (capabilities == null
        || capabilities.status()
            != ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityStatus
                .REFRESH_CAPABILITIES_AVAILABLE
        || capabilities.capabilities() == null
        || capabilities.refresh()
        || capabilities.ledgerAppend()
        || capabilities.storeMutation()
        || capabilities.lifecycleWrite()
        || capabilities.trustWrite()
        || capabilities.promotion()
        || capabilities.capabilities().coherencyInvalidation() == null) {
      return out(
          Status.BLOCKED,
          finalized,
          capabilities != null
                  && capabilities.status()
                      == ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityStatus
                          .PERSISTENCE_NOT_INITIALIZED
              ? "persistence not initialized"
              : "exact refresh capabilities required");
    }
    var exact = capabilities.capabilities();
    Result result =
        refresh(
            finalized,
            registration,
            exact.causalLedgerPath(),
            exact.knowledgeStore(),
            exact.epochMs());
    // ALREADY_REFLECTED and BLOCKED leave coherency untouched; only new knowledge triggers
    // invalidation.
    if (result.status() == Status.KNOWLEDGE_READY) {
      exact.coherencyInvalidation().invalidate();
    }
    return result;
  }

  /**
   * Returns 0 when the load is not ready or the candidate is absent, which makes the
   * ALREADY_REFLECTED test fail.
   */
  private static long raw(CandidateKnowledgeStore.LoadResult result, String candidateId) {
    if (result == null || !result.ready()) return 0L;
    CandidateKnowledgeSnapshot.CandidateKnowledge value =
        result.snapshot().candidates().get(candidateId);
    return value == null ? 0L : value.global().support().rawExperiments();
  }

  /**
   * A null finalized result gives empty candidate and experiment ids rather than throwing.
   */
  private static Result out(
      Status status, GeneratedRecoveryCausalFinalizationBridge.Result finalized, String detail) {
    return new Result(
        status,
        finalized == null ? "" : finalized.candidateId(),
        finalized == null ? "" : finalized.experimentId(),
        "",
        0,
        0,
        false,
        false,
        false,
        false,
        detail);
  }
}
