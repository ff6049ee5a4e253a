/*
 * Holds the positive session history taken from the causal ledger, together with the ledger's
 * hash, byte length and record count, plus any recovery gaps keyed by candidate id. The compact
 * constructor copies both maps into sorted, unmodifiable form and enforces their invariants. The
 * two lookups then answer per candidate.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Positive history derived from the causal ledger. Each candidate retains at most 128 session identities. */
public record ExperimentOpportunityHistory(
    String ledgerHash,
    long ledgerByteLength,
    long ledgerRecordCount,
    Map<String, Set<Long>> positiveEligibleSessions,
    Map<String, ExperimentOpportunityRecoveryGap> recoveryGaps) {
  /**
   * Null maps become empty, and a null session set counts as empty. A candidate's sessions are
   * rejected if there are more than 128 or if any id is not positive, so callers must cap their
   * input before constructing.
   */
  public ExperimentOpportunityHistory {
    ledgerHash = ContractValues.requireText(ledgerHash, "ledgerHash");
    if (ledgerByteLength < 0 || ledgerRecordCount < 0)
      throw new IllegalArgumentException("negative ledger boundary");
    var copy = new TreeMap<String, Set<Long>>();
    if (positiveEligibleSessions != null) {
      positiveEligibleSessions.forEach(
          (candidate, sessions) -> {
            ContractValues.requireText(candidate, "candidateId");
            var bounded = new TreeSet<>(sessions == null ? Set.<Long>of() : sessions);
            if (bounded.size() > 128 || bounded.stream().anyMatch(v -> v == null || v <= 0))
              throw new IllegalArgumentException("invalid/broad positive session set");
            copy.put(candidate, Collections.unmodifiableSet(bounded));
          });
    }
    positiveEligibleSessions = Collections.unmodifiableMap(copy);
    var gaps = new TreeMap<String, ExperimentOpportunityRecoveryGap>();
    if (recoveryGaps != null) gaps.putAll(recoveryGaps);
    gaps.forEach(
        (candidate, gap) -> {
          ContractValues.requireText(candidate, "recovery candidateId");
          // Each gap must be stored under its own candidate id; for example, key "a" holding a gap
          // for candidate "b" throws.
          if (gap == null || !candidate.equals(gap.candidateId().value()))
            throw new IllegalArgumentException("recovery gap candidate mismatch");
        });
    recoveryGaps = Collections.unmodifiableMap(gaps);
  }

  public ExperimentOpportunityHistory(
      String ledgerHash,
      long ledgerByteLength,
      long ledgerRecordCount,
      Map<String, Set<Long>> positiveEligibleSessions) {
    this(ledgerHash, ledgerByteLength, ledgerRecordCount, positiveEligibleSessions, Map.of());
  }

  /**
   * Returns an empty set, never null, for a null or unknown candidate.
   */
  public Set<Long> positiveSessions(CandidateId candidateId) {
    return candidateId == null
        ? Set.of()
        : positiveEligibleSessions.getOrDefault(candidateId.value(), Set.of());
  }

  /**
   * Unlike positiveSessions, this yields null for a missing gap or a null candidate.
   */
  public ExperimentOpportunityRecoveryGap recoveryGap(CandidateId candidateId) {
    return candidateId == null ? null : recoveryGaps.get(candidateId.value());
  }
}
