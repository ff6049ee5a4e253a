/*
 * Builds the materialized snapshot by joining evaluator evidence with disposition events. The
 * events are first checked by the reducer, then sorted into one fixed order. That order sets the
 * order of event ids in each entry and decides which supersession or trust-scope event is applied
 * last. The candidate set is the union of evidence ids, event subjects and superseding ids. The
 * reducer gives each candidate's effective disposition, and the trust scope is then forced to
 * agree with it.
 */
package org.evrivel.experiment;

import org.evrivel.experiment.CandidateDispositionEvent.EventType;
import org.evrivel.experiment.CandidateDispositionEvent.Reason;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Combines evaluated lifecycle evidence with the effective disposition of each candidate. */
public final class CandidateLifecycleMaterializer {
    public static final String ALGORITHM_VERSION = "candidate-lifecycle-materialized-v2";
    public static final String DISPOSITION_REDUCER_VERSION = "candidate-disposition-reducer-v2";
    /**
     * Events are ordered by timestamp and ties are broken by eventId. Events at (100,"b"),
     * (100,"a") and (50,"c") end up as c, a, b. Output therefore does not depend on the
     * collection's iteration order.
     */
    private static final Comparator<CandidateDispositionEvent> EVENT_ORDER =
            Comparator.comparingLong(CandidateDispositionEvent::timestampEpochMs)
                    .thenComparing(CandidateDispositionEvent::eventId);
    private final CandidateLifecycleEvaluator evaluator = new CandidateLifecycleEvaluator();
    private final CandidateDispositionReducer reducer = new CandidateDispositionReducer();

    public CandidateLifecycleMaterializedSnapshot materialize(CandidateKnowledgeSnapshot knowledge,
            Collection<CandidateDispositionEvent> events) {
        if (knowledge == null || events == null)
            throw new IllegalArgumentException("knowledge/events required");
        // The reducer checks the events before any evaluation, so invalid events fail before
        // evidence is computed.
        reducer.validate(events);
        var evidence = evaluator.evaluate(knowledge);
        List<CandidateDispositionEvent> ordered = new ArrayList<>(events);
        ordered.sort(EVENT_ORDER);
        Set<String> candidateIds = new TreeSet<>(evidence.candidates().keySet());
        for (var event : ordered) {
            candidateIds.add(event.candidateId().value());
            // A candidate that appears only as a superseding target still gets an entry. It has no
            // events of its own, so its id and reason lists stay empty together.
            if (event.supersedingCandidateId() != null)
                candidateIds.add(event.supersedingCandidateId().value());
        }
        var entries = new TreeMap<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry>();
        for (String candidateId : candidateIds) {
            var typed = new CandidateId(candidateId);
            List<String> eventIds = new ArrayList<>();
            EnumSet<Reason> reasons = EnumSet.noneOf(Reason.class);
            String supersededBy = null;
            TrustedAuthorityScope trustScope = null;
            // Every candidate scans the full ordered list, so cost grows with candidates times
            // events. Later events overwrite supersededBy and trustScope, so the latest matching
            // event wins.
            for (var event : ordered) {
                if (!event.candidateId().equals(typed)) continue;
                eventIds.add(event.eventId());
                reasons.add(event.reason());
                if (event.eventType() == EventType.SUPERSEDE)
                    supersededBy = event.supersedingCandidateId().value();
                else if (event.eventType() == EventType.MODERN_DECISION
                        && event.modernDecision().requestedDisposition() == CandidateDisposition.SUPERSEDED)
                    supersededBy = event.supersedingCandidateId().value();
                if (event.eventType() == EventType.SCOPED_TRUST_REPRESENTATION)
                    trustScope = event.trustedAuthorityScope();
                if (event.eventType()
                        == EventType.AUTONOMOUS_SCOPE_TRUST_REVOCATION) {
                    // remaining scope is "<scope>|<RuntimeSideDomain>"; empty means nothing is left
                    String remaining = event.autonomousScopeTrustRevocationProvenance()
                            .remainingScope();
                    // The split is at the last '|', so "a|b|D" yields scope "a|b" and domain name
                    // "D". A value with no '|' makes substring throw, and an unknown domain name
                    // makes valueOf throw.
                    trustScope = remaining.isEmpty() ? null
                            : TrustedAuthorityScope.known(
                                    remaining.substring(0, remaining.lastIndexOf('|')),
                                    CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(
                                            remaining.substring(remaining.lastIndexOf('|') + 1)),
                                    "AUTONOMOUS_SCOPE_TRUST_REVOCATION|" + event.eventId());
                }
            }
            var disposition = reducer.effectiveDisposition(typed, ordered);
            // A TRUSTED candidate that no scope event has touched gets the unknown scope. Any
            // other disposition drops its scope, which meets CandidateEntry's TRUSTED-iff-scope
            // rule.
            if (disposition == CandidateDisposition.TRUSTED && trustScope == null)
                trustScope = TrustedAuthorityScope.unknown();
            if (disposition != CandidateDisposition.TRUSTED) trustScope = null;
            // CandidateEntry also requires supersededBy to be non-null exactly when the reducer
            // returns SUPERSEDED. The constructor throws if the two disagree.
            entries.put(candidateId, new CandidateLifecycleMaterializedSnapshot.CandidateEntry(
                    candidateId, evidence.candidates().get(candidateId), disposition, eventIds, reasons,
                    supersededBy, trustScope));
        }
        return new CandidateLifecycleMaterializedSnapshot(entries);
    }

}
