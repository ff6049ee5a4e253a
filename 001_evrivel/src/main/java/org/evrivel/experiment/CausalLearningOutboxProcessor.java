/*
 * Drives one terminal journal entry's causal outbox to the ledger and back. prepare turns an
 * outcome into a pending or invalid outbox entry. process re-checks the stored canonical bytes,
 * commits an attempt entry to the journal, ingests the record into the ledger and commits the
 * ledger's verdict as an acknowledged, conflict or invalid entry. Each journal commit is derived
 * from the previous one, and the returned durableEntry is the last one committed. Fault hooks
 * between steps can stop the sequence; a rerun then relies on the ledger answering
 * ALREADY_COMMITTED for the same hash.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Objects;

/**
 * Executes the server-crash-safe handoff:
 *
 * <ol>
 * <li>record the next attempt of the PENDING outbox entry and commit the experiment journal;</li>
 * <li>append the canonical record to the ledger and fsync;</li>
 * <li>commit the ACKNOWLEDGED outbox entry to the experiment journal.</li>
 * </ol>
 *
 * Returning to step 1/2 after a crash is safe because the ledger is idempotent
 * on the stable experiment identity and rejects a different hash under that
 * identity.
 */
public final class CausalLearningOutboxProcessor {

  /**
   * Hooks fire in pairs with no work between them: AFTER_PENDING_DURABLE with
   * BEFORE_LEDGER_APPEND, and AFTER_LEDGER_DURABLE with BEFORE_ACK_COMMIT. An IOException thrown
   * from a hook leaves process with the journal at its last commit.
   */
  public enum FaultPoint {
    AFTER_PENDING_DURABLE,
    BEFORE_LEDGER_APPEND,
    AFTER_LEDGER_DURABLE,
    BEFORE_ACK_COMMIT,
  }

  public enum ProcessStatus {
    NO_ACTION,
    COMMITTED_AND_ACKNOWLEDGED,
    ALREADY_COMMITTED_AND_ACKNOWLEDGED,
    FAILED_INVALID,
    FAILED_CONFLICT,
  }

  @FunctionalInterface
  public interface FaultInjector {
    FaultInjector NONE = point -> {};

    void at(FaultPoint point) throws IOException;
  }

  private final ExperimentJournalStore journal;
  private final CausalLearningLedgerStore ledger;
  private final FaultInjector faults;
  private final CausalOutcomeConsumer consumer = new CausalOutcomeConsumer();
  private final CausalLearningRecordCodec codec = new CausalLearningRecordCodec();

  public CausalLearningOutboxProcessor(
      ExperimentJournalStore journal, CausalLearningLedgerStore ledger) {
    this(journal, ledger, FaultInjector.NONE);
  }

  public CausalLearningOutboxProcessor(
      ExperimentJournalStore journal, CausalLearningLedgerStore ledger, FaultInjector faults) {
    this.journal = Objects.requireNonNull(journal, "journal");
    this.ledger = Objects.requireNonNull(ledger, "ledger");
    this.faults = faults == null ? FaultInjector.NONE : faults;
  }

  /** Builds and validates the canonical record for a terminal outcome. */
  public CausalOutboxEntry prepare(
      ExperimentContext context, ExperimentOutcome outcome, long serverSessionId) {
    LearningEligibility eligibility = CausalLearningGate.evaluate(outcome);
    CausalEvidenceMetadata evidence =
        CausalEvidenceMetadata.capture(
            serverSessionId, eligibility, outcome.effectSummary(), outcome.causalDeltas());
    CausalOutcomeConsumptionResult consumed = consumer.consume(context, outcome, evidence);
    // A rejected consumption returns an invalid entry whose detail reads "STATUS: detail" instead
    // of throwing.
    if (!consumed.accepted()) {
      return CausalOutboxEntry.invalid(
          outcome == null ? "" : outcome.experimentId().value(),
          consumed.status() + ": " + consumed.detail());
    }
    // An accepted result with no record makes orElseThrow throw NoSuchElementException.
    return CausalOutboxEntry.pending(consumed.acceptedRecord().orElseThrow(), codec);
  }

  /**
   * Only a terminal entry with a PENDING outbox is processed. Any other entry commits nothing and
   * reports its stored failure status, or NO_ACTION. A non-terminal entry whose outbox already
   * failed still reports that failure.
   */
  public synchronized ProcessResult process(
      ExperimentJournalEntry terminal, long epochMs, long monotonicNs) throws IOException {
    Objects.requireNonNull(terminal, "terminal");
    CausalOutboxEntry outbox = terminal.causalOutbox();
    if (!terminal.state().isTerminal()
        || outbox.status() != CausalOutboxStatus.PENDING) {
      ProcessStatus status =
          outbox.status() == CausalOutboxStatus.FAILED_INVALID
              ? ProcessStatus.FAILED_INVALID
              : outbox.status() == CausalOutboxStatus.FAILED_CONFLICT
                  ? ProcessStatus.FAILED_CONFLICT
                  : ProcessStatus.NO_ACTION;
      return new ProcessResult(status, terminal, null, outbox.detail());
    }

    final CausalLearningRecord record;
    try {
      record = codec.decode(outbox.canonicalRecordBytes());
      // The decoded record must match the outbox's schema version, experiment id and hash, as well
      // as the journal entry's id. Any mismatch or decode error commits FAILED_INVALID before the
      // ledger is touched, so a corrupt outbox never reaches the ledger.
      if (record.schemaVersion() != outbox.recordSchemaVersion()
          || !record.experimentId().value().equals(outbox.experimentId())
          || !codec.recordHash(record).equals(outbox.recordHash())
          || !terminal.experimentId().equals(outbox.experimentId())) {
        throw new IllegalArgumentException("outbox identity/hash mismatch");
      }
    } catch (RuntimeException invalid) {
      CausalOutboxEntry failed =
          outbox.failedInvalid("corrupt outbox: " + invalid.getMessage());
      ExperimentJournalEntry durable = terminal.withCausalOutbox(failed, epochMs, monotonicNs);
      journal.commit(durable);
      return new ProcessResult(ProcessStatus.FAILED_INVALID, durable, null, failed.detail());
    }

    // The attempt is made durable before the ledger append, so the journal holds the attempt
    // before any ledger bytes exist.
    CausalOutboxEntry attempted = outbox.nextAttempt();
    ExperimentJournalEntry attemptEntry =
        terminal.withCausalOutbox(attempted, epochMs, monotonicNs);
    journal.commit(attemptEntry);
    faults.at(FaultPoint.AFTER_PENDING_DURABLE);

    faults.at(FaultPoint.BEFORE_LEDGER_APPEND);
    // epochMs serves both as the journal time and as the ledger's commit time. An IOException from
    // the ledger propagates with the journal left at attemptEntry.
    CausalLearningLedgerStore.IngestResult ingested =
        ledger.ingest(record, attempted.recordHash(), epochMs);
    // A conflict or corrupt verdict is final for this call: it is committed as a failed outbox and
    // the acknowledgement step is skipped.
    if (ingested.status() == CausalLearningLedgerStore.IngestStatus.CONFLICT) {
      CausalOutboxEntry conflict = attempted.conflict(ingested.detail());
      ExperimentJournalEntry conflictEntry =
          attemptEntry.withCausalOutbox(conflict, epochMs, monotonicNs);
      journal.commit(conflictEntry);
      return new ProcessResult(
          ProcessStatus.FAILED_CONFLICT, conflictEntry, ingested, ingested.detail());
    }
    if (ingested.status() == CausalLearningLedgerStore.IngestStatus.REJECTED_CORRUPT) {
      CausalOutboxEntry failed = attempted.failedInvalid(ingested.detail());
      ExperimentJournalEntry failedEntry =
          attemptEntry.withCausalOutbox(failed, epochMs, monotonicNs);
      journal.commit(failedEntry);
      return new ProcessResult(
          ProcessStatus.FAILED_INVALID, failedEntry, ingested, ingested.detail());
    }
    faults.at(FaultPoint.AFTER_LEDGER_DURABLE);

    faults.at(FaultPoint.BEFORE_ACK_COMMIT);
    // COMMITTED and ALREADY_COMMITTED are both acknowledged, with the status name as detail; only
    // the returned status tells a first commit from a replay.
    CausalOutboxEntry acknowledged = attempted.acknowledged(ingested.status().name());
    ExperimentJournalEntry ackEntry =
        attemptEntry.withCausalOutbox(acknowledged, epochMs, monotonicNs);
    journal.commit(ackEntry);
    ProcessStatus status =
        ingested.status() == CausalLearningLedgerStore.IngestStatus.COMMITTED
            ? ProcessStatus.COMMITTED_AND_ACKNOWLEDGED
            : ProcessStatus.ALREADY_COMMITTED_AND_ACKNOWLEDGED;
    return new ProcessResult(status, ackEntry, ingested, acknowledged.detail());
  }

  /**
   * Not synchronized; it reads only the ledger's synchronized health and the given entry. Pending
   * and acknowledged are 0 or 1 because they describe that one entry, and a null entry counts as
   * neither.
   */
  public Health health(ExperimentJournalEntry current, long epochMs) throws IOException {
    CausalLearningLedgerStore.Health ledgerHealth = ledger.health(epochMs);
    CausalOutboxStatus status =
        current == null ? CausalOutboxStatus.NONE : current.causalOutbox().status();
    return new Health(
        ledgerHealth.ledgerRecords(),
        ledgerHealth.uniqueExperimentIds(),
        status == CausalOutboxStatus.PENDING ? 1 : 0,
        status == CausalOutboxStatus.ACKNOWLEDGED ? 1 : 0,
        ledgerHealth.duplicatesSuppressed(),
        ledgerHealth.conflicts(),
        ledgerHealth.corruptRecords(),
        ledgerHealth.lastIngestStatus());
  }

  /**
   * ledgerResult is null when the ledger was not called, which happens on an early return or an
   * invalid outbox.
   */
  public record ProcessResult(
      ProcessStatus status,
      ExperimentJournalEntry durableEntry,
      CausalLearningLedgerStore.IngestResult ledgerResult,
      String detail) {}

  public record Health(
      long ledgerRecords,
      long uniqueExperimentIds,
      long outboxPending,
      long outboxAcknowledged,
      long duplicatesSuppressed,
      long conflicts,
      long corruptRecords,
      String lastIngestStatus) {}
}
