/*
 * Builds an immutable, per-candidate view by joining lifecycle snapshot entries with the events of
 * a strictly read disposition journal. create sorts every journal event by timestamp and then
 * event id. For each candidate in the lifecycle snapshot, it keeps that candidate's newest
 * historyLimit events as HistoryEntry rows and reads the latest-decision fields from the last
 * event and its modern decision, if any. Only candidates in the lifecycle snapshot get a view, so
 * events for other candidates appear only in the overall event count. The nested records turn null
 * text into empty strings and reject invalid values in their compact constructors.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.evrivel.experiment.CandidateDispositionEventStore.StrictReadResult;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;

/** Pure, bounded projection over generation-bound lifecycle and strict modern authority. */
public record ModernCandidateAuthorityReadModel(Map<String, CandidateView> candidates, AuthorityHealth authorityHealth, int historyLimit) {
    /**
     * Copying into a TreeMap orders the views by candidate id, and the unmodifiable wrapper stops
     * callers from changing the record's map; the 1..256 bound repeats the check in create so
     * direct construction keeps the same rule.
     */
    public ModernCandidateAuthorityReadModel {
        candidates = Collections.unmodifiableMap(new TreeMap<>(candidates));
        if (authorityHealth == null || historyLimit < 1 || historyLimit > 256) {
            throw new IllegalArgumentException("valid authority health/history limit required");
        }
    }
    /**
     * Sums up the journal the model was read from: journalIdentity must be "sha256:" followed by
     * exactly 64 lowercase hex digits, and both counts must be zero or more.
     */
    public record AuthorityHealth(String status, long eventCount, String journalIdentity, long journalByteLength) {
        public AuthorityHealth {
            status = ContractValues.requireText(status, "status");
            journalIdentity = ContractValues.requireText(journalIdentity, "journalIdentity");
            if (!journalIdentity.matches("sha256:[0-9a-f]{64}") || eventCount < 0 || journalByteLength < 0) {
                throw new IllegalArgumentException("invalid authority health");
            }
        }
    }
    public record CandidateView(
            String candidateId,
            CandidateDisposition recommendedDisposition,
            CandidateDisposition effectiveDisposition,
            String lastAuthoritativeEventId,
            String lastDecisionIdentity,
            String lastReason,
            long coherentGenerationId,
            String coherentSourceIdentity,
            String candidateKnowledgeIdentity,
            String candidateLifecycleIdentity,
            String optimizationValueIdentity,
            String supersedingCandidateId,
            List<HistoryEntry> history,
            String authorityScope,
            String authorityScopeIdentity,
            String authorityScopeHealth,
            String authorityScopeProvenance) {
        /**
         * For views without an authority scope, the scope fields become empty and the scope health
         * becomes "NONE", which are the same values create writes when a lifecycle entry has no
         * authority scope.
         */
        public CandidateView(String candidateId, CandidateDisposition recommendedDisposition, CandidateDisposition effectiveDisposition,
                String lastAuthoritativeEventId, String lastDecisionIdentity, String lastReason, long coherentGenerationId,
                String coherentSourceIdentity, String candidateKnowledgeIdentity, String candidateLifecycleIdentity,
                String optimizationValueIdentity, String supersedingCandidateId, List<HistoryEntry> history) {
            this(candidateId,recommendedDisposition,effectiveDisposition,lastAuthoritativeEventId,lastDecisionIdentity,lastReason,
                    coherentGenerationId,coherentSourceIdentity,candidateKnowledgeIdentity,candidateLifecycleIdentity,
                    optimizationValueIdentity,supersedingCandidateId,history,"","","NONE","");
        }
        /**
         * Only candidateId, effectiveDisposition and authorityScopeHealth are required;
         * recommendedDisposition may stay null, and every other null text field becomes "", so
         * readers can compare strings without null checks.
         */
        public CandidateView {
            candidateId = ContractValues.requireText(candidateId, "candidateId");
            if (effectiveDisposition == null || coherentGenerationId < 0) {
                throw new IllegalArgumentException("effective disposition/generation required");
            }
            lastAuthoritativeEventId = textOrEmpty(lastAuthoritativeEventId);
            lastDecisionIdentity = textOrEmpty(lastDecisionIdentity);
            lastReason = textOrEmpty(lastReason);
            coherentSourceIdentity = textOrEmpty(coherentSourceIdentity);
            candidateKnowledgeIdentity = textOrEmpty(candidateKnowledgeIdentity);
            candidateLifecycleIdentity = textOrEmpty(candidateLifecycleIdentity);
            optimizationValueIdentity = textOrEmpty(optimizationValueIdentity);
            supersedingCandidateId = textOrEmpty(supersedingCandidateId);
            // List.copyOf makes the history immutable and detached from the caller's list, and it
            // throws if the list holds a null entry; a null list becomes an empty history.
            history = List.copyOf(history == null ? List.of() : history);
            authorityScope = textOrEmpty(authorityScope);
            authorityScopeIdentity = textOrEmpty(authorityScopeIdentity);
            authorityScopeHealth = ContractValues.requireText(authorityScopeHealth, "authorityScopeHealth");
            authorityScopeProvenance = textOrEmpty(authorityScopeProvenance);
        }
    }
    /**
     * One journal event as shown in a view; previousDisposition and requestedDisposition may be
     * null, which is what history() produces for events that carry no modern decision.
     */
    public record HistoryEntry(String eventId, String eventType, String decisionIdentity, String reason, long timestampEpochMs,
            CandidateDisposition previousDisposition, CandidateDisposition requestedDisposition, String supersedingCandidateId) {
        public HistoryEntry {
            eventId = ContractValues.requireText(eventId, "eventId");
            eventType = ContractValues.requireText(eventType, "eventType");
            decisionIdentity = textOrEmpty(decisionIdentity);
            reason = ContractValues.requireText(reason, "reason");
            supersedingCandidateId = textOrEmpty(supersedingCandidateId);
            if (timestampEpochMs < 0) throw new IllegalArgumentException("invalid history timestamp");
        }
    }

    /**
     * Rejects null inputs and a limit outside 1..256 before doing any work; an exception from any
     * view or history constructor aborts the whole build, so no partial model is returned.
     */
    public static ModernCandidateAuthorityReadModel create(CandidateLifecycleMaterializedSnapshot lifecycle,
            StrictReadResult authority, int historyLimit) {
        if (lifecycle == null || authority == null) throw new IllegalArgumentException("lifecycle and strict authority are required");
        if (historyLimit < 1 || historyLimit > 256) throw new IllegalArgumentException("history limit must be in [1,256]");
        // Sorting a copy leaves the strict read result's own event list unchanged.
        List<CandidateDispositionEvent> ordered = new ArrayList<>(authority.events());
        ordered.sort(ORDER);
        Map<String, CandidateView> views = new TreeMap<>();
        for (CandidateLifecycleMaterializedSnapshot.CandidateEntry candidate : lifecycle.candidates().values()) {
            // Each candidate rescans the full sorted list, so the cost is candidates times events;
            // filtering keeps the sorted order, so each candidate's events stay chronological.
            List<CandidateDispositionEvent> candidateEvents = ordered.stream()
                    .filter(event -> event.candidateId().value().equals(candidate.candidateId()))
                    .toList();
            // Keeps only the newest entries: with 300 events and a limit of 256, from is 44, so
            // indices 44 to 299 are kept; with 3 events, from is 0 and all are kept.
            int from = Math.max(0, candidateEvents.size() - historyLimit);
            List<HistoryEntry> history = new ArrayList<>();
            for (int index = from; index < candidateEvents.size(); index++) {
                history.add(history(candidateEvents.get(index)));
            }
            // Under ORDER, the last event has the latest timestamp, and among equal timestamps it
            // has the greatest event id.
            CandidateDispositionEvent last = candidateEvents.isEmpty() ? null : candidateEvents.get(candidateEvents.size() - 1);
            ModernCandidateDecision decision = last == null ? null : last.modernDecision();
            CandidateDisposition recommendation = candidate.evidenceLifecycle() == null
                    ? null : candidate.evidenceLifecycle().global().recommendedDisposition();
            // If there is no modern decision, the reason falls back to the last legacy event's
            // reason, or to "" if there are no events, and the generation becomes 0; the
            // superseding id comes from the lifecycle entry, not from the journal.
            views.put(candidate.candidateId(), new CandidateView(candidate.candidateId(), recommendation,
                    candidate.effectiveDisposition(), last == null ? "" : last.eventId(),
                    decision == null ? "" : decision.decisionId(),
                    decision == null ? (last == null ? "" : last.reason().name()) : decision.reason().name(),
                    decision == null ? 0 : decision.coherentGenerationId(),
                    decision == null ? "" : decision.coherentSourceIdentity(),
                    decision == null ? "" : decision.candidateKnowledgeIdentity(),
                    decision == null ? "" : decision.candidateLifecycleIdentity(),
                    decision == null ? "" : decision.optimizationValueIdentity(),
                    candidate.supersededByCandidateId() == null ? "" : candidate.supersededByCandidateId(), history,
                    candidate.authorityScope() == null ? "" : candidate.authorityScope().effectiveScope(),
                    candidate.authorityScope() == null ? "" : candidate.authorityScope().identity(),
                    candidate.authorityScope() == null ? "NONE" : candidate.authorityScope().health().name(),
                    candidate.authorityScope() == null ? "" : candidate.authorityScope().provenance()));
        }
        // The status is always "READY", and eventCount counts every journal event, including those
        // for candidates missing from the lifecycle snapshot.
        return new ModernCandidateAuthorityReadModel(views, new AuthorityHealth("READY", authority.events().size(),
                authority.sha256(), authority.byteLength()), historyLimit);
    }

    /**
     * With a modern decision, the row takes the decision's id, reason and both dispositions;
     * without one, the id is empty, the reason is the event's own, the previous disposition is
     * null and the requested one is inferred by legacyRequested. The superseding id always comes
     * from the event itself.
     */
    private static HistoryEntry history(CandidateDispositionEvent event) {
        ModernCandidateDecision decision = event.modernDecision();
        return new HistoryEntry(event.eventId(), event.eventType().name(),
                decision == null ? "" : decision.decisionId(),
                decision == null ? event.reason().name() : decision.reason().name(),
                event.timestampEpochMs(), decision == null ? null : decision.previousDisposition(),
                decision == null ? legacyRequested(event) : decision.requestedDisposition(),
                event.supersedingCandidateId() == null ? "" : event.supersedingCandidateId().value());
    }
    /** Disposition requested by a legacy event that carries no modern decision payload. */
    private static CandidateDisposition legacyRequested(CandidateDispositionEvent event) {
        // The switch expression must cover every event type, so adding a type means adding a case
        // here. A MODERN_DECISION event with no payload throws, which makes create fail for the
        // whole model.
        return switch (event.eventType()) {
            case QUARANTINE, AUTONOMOUS_QUARANTINE -> CandidateDisposition.QUARANTINED;
            case AUTONOMOUS_CORRECTIVE_PROMOTION -> CandidateDisposition.EXPERIMENTAL;
            case SCOPED_TRUST_REPRESENTATION -> CandidateDisposition.TRUSTED;
            // If the revocation leaves no remaining scope, the candidate falls back to
            // EXPERIMENTAL; if some scope is left, it stays TRUSTED within that scope.
            case AUTONOMOUS_SCOPE_TRUST_REVOCATION ->
                    event.autonomousScopeTrustRevocationProvenance().remainingScope().isEmpty()
                            ? CandidateDisposition.EXPERIMENTAL : CandidateDisposition.TRUSTED;
            case AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE -> CandidateDisposition.QUARANTINED;
            case RELEASE_QUARANTINE -> CandidateDisposition.AVAILABLE;
            case SUPERSEDE -> CandidateDisposition.SUPERSEDED;
            case MODERN_DECISION ->
                    throw new IllegalArgumentException("missing modern decision payload");
        };
    }
    private static String textOrEmpty(String value) { return value == null ? "" : value; }
    /**
     * Breaking timestamp ties by event id makes the ordering, and so the choice of the last event,
     * independent of the order in which the journal returned its events.
     */
    private static final java.util.Comparator<CandidateDispositionEvent> ORDER = java.util.Comparator
        .comparingLong(CandidateDispositionEvent::timestampEpochMs)
        .thenComparing(CandidateDispositionEvent::eventId);
}
