/*
 * Folds a history of candidate disposition events into one disposition per candidate, with every
 * candidate starting as AVAILABLE. Both public methods replay events sorted by timestamp and then
 * event id, so the result does not depend on the order of the input collection.
 * effectiveDisposition first validates the whole history, then replays only the requested
 * candidate's events. validate replays every candidate under strict preconditions and records
 * supersession edges so it can reject repeated supersession and cycles. Both report bad input by
 * throwing IllegalArgumentException.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Order-independent reducer for append-only explicit candidate dispositions. */
public final class CandidateDispositionReducer {
  /**
   * Ties on timestamp are broken by event id, so two events in the same millisecond with ids "b"
   * and "a" always replay as "a" then "b".
   */
  private static final Comparator<CandidateDispositionEvent> ORDER =
      Comparator.comparingLong(CandidateDispositionEvent::timestampEpochMs)
          .thenComparing(CandidateDispositionEvent::eventId);

  public CandidateLifecycleSnapshot.CandidateDisposition effectiveDisposition(
      CandidateId candidateId, Collection<CandidateDispositionEvent> events) {
    if (candidateId == null || events == null) {
      throw new IllegalArgumentException("candidate/events required");
    }
    // Validation covers every candidate in the collection, so a bad transition for any other
    // candidate also makes this call throw.
    validate(events);
    // A candidate with no matching events keeps this starting value and is reported as AVAILABLE.
    CandidateLifecycleSnapshot.CandidateDisposition state =
        CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE;
    for (CandidateDispositionEvent event : ordered(events)) {
      if (!event.candidateId().equals(candidateId)) {
        continue;
      }
      // These transitions mirror validate but without its precondition checks, which have already
      // passed; the remaining guards only stop quarantine and release from moving a candidate out
      // of SUPERSEDED.
      state = switch (event.eventType()) {
        case QUARANTINE -> state
            == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED ? state
                : CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
        case AUTONOMOUS_QUARANTINE -> state
            == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED ? state
                : CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
        // Promotion changes only AVAILABLE into EXPERIMENTAL, and any other state is left as it
        // was.
        case AUTONOMOUS_CORRECTIVE_PROMOTION -> state
            == CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
                ? CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL : state;
        case SCOPED_TRUST_REPRESENTATION ->
            CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED;
        // Revocation that leaves an empty remaining scope drops the candidate to EXPERIMENTAL,
        // while a non-empty remaining scope keeps it TRUSTED.
        case AUTONOMOUS_SCOPE_TRUST_REVOCATION ->
            event.autonomousScopeTrustRevocationProvenance()
                .remainingScope().isEmpty()
                ? CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                : CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED;
        case AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE ->
            CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
        case RELEASE_QUARANTINE -> state
            == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED ? state
                : CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE;
        case SUPERSEDE -> CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED;
        // The decision's requested disposition is taken as is, because validate has already
        // checked that its previous disposition matched the replayed state.
        case MODERN_DECISION ->
            event.modernDecision().requestedDisposition();
      };
    }
    return state;
  }

  /** Validates a complete, order-independent transition history before commit. */
  public void validate(Collection<CandidateDispositionEvent> events) {
    if (events == null) {
      throw new IllegalArgumentException("events required");
    }
    // ids catches reused event ids, states holds each candidate's replayed disposition, and edges
    // maps a superseded candidate to the candidate that superseded it.
    Map<String, CandidateDispositionEvent> ids = new HashMap<>();
    Map<CandidateId, CandidateLifecycleSnapshot.CandidateDisposition> states =
        new HashMap<>();
    Map<CandidateId, CandidateId> edges = new HashMap<>();
    for (CandidateDispositionEvent event : ordered(events)) {
      // putIfAbsent returns the earlier event with the same id, so a second event that reuses an
      // id fails even if its other fields differ.
      if (event == null
          || ids.putIfAbsent(event.eventId(), event) != null) {
        throw new IllegalArgumentException("duplicate or null event in history");
      }
      // A candidate that has not appeared yet counts as AVAILABLE.
      CandidateLifecycleSnapshot.CandidateDisposition state = states.getOrDefault(
          event.candidateId(), CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE);
      switch (event.eventType()) {
        case QUARANTINE -> {
          if (state == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED) {
            throw new IllegalArgumentException("quarantine after supersession");
          }
          states.put(event.candidateId(), CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED);
        }
        case AUTONOMOUS_QUARANTINE -> {
          if (state == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED) {
            throw new IllegalArgumentException("autonomous quarantine after supersession");
          }
          states.put(event.candidateId(), CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED);
        }
        case AUTONOMOUS_CORRECTIVE_PROMOTION -> {
          if (state != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE) {
            throw new IllegalArgumentException("corrective promotion requires AVAILABLE");
          }
          states.put(event.candidateId(), CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL);
        }
        // Because of this rule, a candidate can only become trusted by first being promoted, for
        // example AVAILABLE to EXPERIMENTAL by corrective promotion and then to TRUSTED.
        case SCOPED_TRUST_REPRESENTATION -> {
          if (state != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
              && state != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED) {
            throw new IllegalArgumentException(
                "scoped trust representation requires EXPERIMENTAL or TRUSTED");
          }
          states.put(event.candidateId(), CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED);
        }
        case AUTONOMOUS_SCOPE_TRUST_REVOCATION -> {
          if (state != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED) {
            throw new IllegalArgumentException("scope trust revocation requires TRUSTED");
          }
          states.put(event.candidateId(),
              event.autonomousScopeTrustRevocationProvenance()
                  .remainingScope().isEmpty()
                  ? CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                  : CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED);
        }
        case AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE -> {
          if (state != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED) {
            throw new IllegalArgumentException("trusted strategy quarantine requires TRUSTED");
          }
          states.put(event.candidateId(), CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED);
        }
        case RELEASE_QUARANTINE -> {
          if (state != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            throw new IllegalArgumentException("release requires active quarantine");
          }
          states.put(event.candidateId(), CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE);
        }
        case SUPERSEDE -> {
          // The edge check also catches a candidate that a modern decision superseded earlier and
          // later moved to another state, because its edge stays in the map.
          if (state == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED
              || edges.containsKey(event.candidateId())) {
            throw new IllegalArgumentException("candidate already superseded");
          }
          edges.put(event.candidateId(), event.supersedingCandidateId());
          // The cycle check runs after the new edge is added, so the new edge itself can close the
          // loop that gets detected.
          ensureAcyclic(edges, event.candidateId());
          states.put(event.candidateId(),
              CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED);
        }
        case MODERN_DECISION -> {
          ModernCandidateDecision decision = event.modernDecision();
          // For example, a decision that claims QUARANTINED as its previous state while the replay
          // has AVAILABLE is rejected as stale.
          if (decision.previousDisposition() != state) {
            throw new IllegalArgumentException(
                "modern decision previous disposition is stale");
          }
          // An edge is recorded only when the requested state is SUPERSEDED, so any other modern
          // decision leaves the supersession graph unchanged.
          if (decision.requestedDisposition()
              == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED) {
            if (edges.containsKey(event.candidateId())) {
              throw new IllegalArgumentException("candidate already superseded");
            }
            edges.put(event.candidateId(), decision.supersedingCandidateId());
            ensureAcyclic(edges, event.candidateId());
          }
          states.put(event.candidateId(), decision.requestedDisposition());
        }
      }
    }
  }

  private static List<CandidateDispositionEvent> ordered(
      Collection<CandidateDispositionEvent> events) {
    // Sorting a new list leaves the caller's collection in its original order.
    List<CandidateDispositionEvent> out = new ArrayList<>(events);
    out.sort(ORDER);
    return out;
  }

  /**
   * Walks supersession edges from start and fails on the first candidate visited twice. With A→B
   * and B→C the walk visits A, B and C and then stops on null, while A→B with B→A returns to A and
   * throws. The step limit of edges.size() + 1 covers the longest chain without a cycle, which is
   * every key plus one final target.
   */
  private static void ensureAcyclic(
      Map<CandidateId, CandidateId> edges, CandidateId start) {
    Set<CandidateId> seen = new HashSet<>();
    CandidateId current = start;
    for (int remaining = edges.size() + 1;
        current != null && remaining-- > 0; current = edges.get(current)) {
      if (!seen.add(current)) {
        throw new IllegalArgumentException("supersession cycle");
      }
    }
    if (current != null) {
      throw new IllegalArgumentException("supersession traversal bound exceeded");
    }
  }
}
