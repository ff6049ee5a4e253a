/*
 * Builds an ExperimentOpportunityHistory by scanning the causal ledger once and optionally reading
 * the experiment journal. A ledger record adds its session to its candidate's set only if it
 * contributes causal learning, has an IMPROVED verdict and carries a positive session id. The
 * scan's fingerprint supplies the ledger hash, length and record count. The journal can add at
 * most one recovery gap, and only from a finalized journal whose causal outbox record decodes and
 * matches that journal.
 */
package org.evrivel.experiment;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Streams the causal ledger once; only positive eligible IMPROVED records survive. */
public final class ExperimentOpportunityHistoryReader {
  public ExperimentOpportunityHistory read(java.nio.file.Path ledgerPath) throws java.io.IOException {
    // Without a journal path, no recovery gap is read.
    return read(ledgerPath, null);
  }

  public ExperimentOpportunityHistory read(
      java.nio.file.Path ledgerPath, java.nio.file.Path journalPath) throws java.io.IOException {
    var positive = new HashMap<String, LinkedHashSet<Long>>();
    var fp =
        new CandidateKnowledgeLedgerReader()
            .scan(
                ledgerPath,
                record -> {
                  if (!record.contributesCausalLearning()
                      || record.performanceVerdict() != PerformanceVerdict.IMPROVED
                      || record.serverSessionId() <= 0L) return;
                  var sessions =
                      positive.computeIfAbsent(
                          record.candidateId().value(), ignored -> new LinkedHashSet<>());
                  // Keeps the first 128 distinct sessions in ledger order and drops later ones.
                  // This matches the limit the history constructor enforces, which would otherwise
                  // throw.
                  if (sessions.size() < 128) sessions.add(record.serverSessionId());
                });
    var frozen = new HashMap<String, Set<Long>>();
    positive.forEach((candidate, sessions) -> frozen.put(candidate, Set.copyOf(sessions)));
    var gaps = readRecoveryGap(journalPath);
    return new ExperimentOpportunityHistory(
        fp.sha256(), fp.byteLength(), fp.recordCount(), frozen, gaps);
  }

  private static Map<String, ExperimentOpportunityRecoveryGap> readRecoveryGap(
      java.nio.file.Path journalPath) throws java.io.IOException {
    if (journalPath == null) return Map.of();
    var journalOptional = new ExperimentJournalStore(journalPath).read();
    if (journalOptional.isEmpty()
        || journalOptional.get().state() != ExperimentCoordinatorState.FINALIZED) return Map.of();
    var journal = journalOptional.get();
    var outbox = journal.causalOutbox();
    if (outbox.status() == CausalOutboxStatus.NONE
        || outbox.status() == CausalOutboxStatus.FAILED_INVALID) return Map.of();
    try {
      var codec = new CausalLearningRecordCodec();
      var record = codec.decode(outbox.canonicalRecordBytes());
      // The record is ignored unless its hash, experiment id and evidence hash all agree with the
      // journal.
      if (!outbox.recordHash().equals(codec.recordHash(record))
          || !journal.experimentId().equals(record.experimentId().value())
          || !record
              .evidenceHash()
              .equals(CausalEvidenceMetadata.computeEvidenceHash(journal.causalEvidence())))
        return Map.of();
      // Experiment reasons take precedence over the performance diagnostic; for example, a record
      // carrying both SAMPLING_DEGRADED and WORKLOAD_DRIFT yields SAMPLING_DEGRADED.
      var diagnostic =
          record.experimentReasons().contains(ExperimentReason.SAMPLING_DEGRADED)
              ? "SAMPLING_DEGRADED"
              : record.experimentReasons().contains(ExperimentReason.WORKLOAD_DRIFT)
                  ? "WORKLOAD_DRIFT"
                  : record.performanceDiagnostic();
      // Only these four diagnostics describe a recoverable gap, and any other value yields no gap.
      if (!"UNCERTAIN_LOW_EFFECTIVE_SAMPLE_SIZE".equals(diagnostic)
          && !"SAMPLING_DEGRADED".equals(diagnostic)
          && !"UNCERTAIN_EXPOSURE_MISMATCH".equals(diagnostic)
          && !"WORKLOAD_DRIFT".equals(diagnostic)) return Map.of();
      var gap =
          new ExperimentOpportunityRecoveryGap(
              record.candidateId(),
              diagnostic,
              record.evidenceHash(),
              record.environmentFingerprintHash(),
              record.serverSessionId(),
              journal.causalEvidence());
      return Map.of(record.candidateId().value(), gap);
    } catch (RuntimeException invalid) {
      return Map.of();
    }
  }
}
