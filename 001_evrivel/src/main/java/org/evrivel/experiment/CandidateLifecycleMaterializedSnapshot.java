/*
 * Holds the materialized view of every candidate: its evidence lifecycle if there is one, its
 * effective disposition, and the events behind it. The outer record stores a sorted, read-only map
 * keyed by candidate id. Each CandidateEntry constructor checks that the disposition agrees with
 * the supersession edge, the event ids, the reasons and the trust scope. The sorted map keeps
 * iteration order, and with it Gson output, stable, which the codec's byte-for-byte round-trip
 * check relies on.
 */
package org.evrivel.experiment;

import org.evrivel.experiment.CandidateDispositionEvent.Reason;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateLifecycle;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Operational candidate view.
 */
public record CandidateLifecycleMaterializedSnapshot(Map<String, CandidateEntry> candidates) {
    public CandidateLifecycleMaterializedSnapshot {
        // The map is copied into a TreeMap so that entries are ordered by id whatever map type the
        // caller passes. A null map becomes empty.
        var copy = new TreeMap<String, CandidateEntry>();
        if (candidates != null) copy.putAll(candidates);
        candidates = Collections.unmodifiableMap(copy);
        // Each key must equal its entry's candidateId. A null entry value throws
        // NullPointerException here.
        for (var entry : candidates.entrySet())
            if (!entry.getKey().equals(entry.getValue().candidateId()))
                throw new IllegalArgumentException("candidate map identity mismatch");
    }

    public record CandidateEntry(
            String candidateId, CandidateLifecycle evidenceLifecycle,
            CandidateDisposition effectiveDisposition, List<String> dispositionEventIds,
            Set<Reason> dispositionReasons, String supersededByCandidateId,
            TrustedAuthorityScope authorityScope) {
        public CandidateEntry {
            candidateId = ContractValues.requireText(candidateId, "candidateId");
            if (evidenceLifecycle != null
                    && !candidateId.equals(evidenceLifecycle.candidateId()))
                throw new IllegalArgumentException("evidence lifecycle identity mismatch");
            if (effectiveDisposition == null)
                throw new IllegalArgumentException("effective disposition required");
            // List.copyOf makes the list immutable and throws NullPointerException on a null
            // element. Blank ids are then rejected by requireText.
            dispositionEventIds = dispositionEventIds == null ? List.of()
                    : List.copyOf(dispositionEventIds);
            for (var eventId : dispositionEventIds)
                ContractValues.requireText(eventId, "eventId");
            // Empty reason sets collapse to Set.of(). Other sets are copied into an EnumSet, which
            // keeps reasons in declaration order.
            dispositionReasons = dispositionReasons == null || dispositionReasons.isEmpty()
                    ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(dispositionReasons));
            boolean superseded = effectiveDisposition == CandidateDisposition.SUPERSEDED;
            // SUPERSEDED requires a successor id, and every other disposition must have none.
            if (superseded != (supersededByCandidateId != null))
                throw new IllegalArgumentException("superseded disposition/edge mismatch");
            if (supersededByCandidateId != null) {
                supersededByCandidateId = ContractValues.requireText(
                        supersededByCandidateId, "supersededByCandidateId");
                if (candidateId.equals(supersededByCandidateId))
                    throw new IllegalArgumentException("self supersession is invalid");
            }
            // Event ids and reasons must be both empty or both non-empty. One event always adds
            // one id and at least one reason.
            if (dispositionEventIds.isEmpty() != dispositionReasons.isEmpty())
                throw new IllegalArgumentException("event ids/reasons mismatch");
            // The two comparisons group left to right, giving (disposition is TRUSTED) != (scope
            // present). A scope is therefore required for TRUSTED and forbidden for anything else.
            if (effectiveDisposition == CandidateDisposition.TRUSTED != (authorityScope != null))
                throw new IllegalArgumentException("trust scope required only for TRUSTED");
        }

        /**
         * Fills in the scope for callers that have none: TRUSTED gets the unknown scope and every
         * other disposition gets null, which meets the check above.
         */
        public CandidateEntry(String candidateId, CandidateLifecycle evidenceLifecycle,
                CandidateDisposition effectiveDisposition, List<String> dispositionEventIds,
                Set<Reason> dispositionReasons, String supersededByCandidateId) {
            this(candidateId, evidenceLifecycle, effectiveDisposition, dispositionEventIds,
                    dispositionReasons, supersededByCandidateId,
                    effectiveDisposition == CandidateDisposition.TRUSTED
                            ? TrustedAuthorityScope.unknown() : null);
        }

        /** Disposition-only entries are valid before their evidence ledger exists. */
        public boolean evidenceAvailable() { return evidenceLifecycle != null; }
    }
}
