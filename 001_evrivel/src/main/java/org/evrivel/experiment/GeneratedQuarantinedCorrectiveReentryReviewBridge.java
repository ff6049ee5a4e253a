/*
 * Decides whether a quarantined generated candidate is eligible for corrective re-entry, without
 * writing anything. `review` first checks that every input is present, that the quarantine commit
 * is in an accepted state, and that the registration matches both the durable registry entry and
 * the fresh recapture. It then reads the disposition event log strictly and finds the matching
 * quarantine event and its provenance. It rebuilds the candidate's lifecycle from those events and
 * captures the facts for `QuarantinedTrustedStrategyCorrectiveReentryPreflight`, whose decision it
 * maps onto `Status`. Missing input, drift, an absent event, or any `IOException` or
 * `RuntimeException` along the way ends in `BLOCKED`.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Map;

public final class GeneratedQuarantinedCorrectiveReentryReviewBridge {
    public enum Status { ELIGIBLE, NOT_ELIGIBLE, INSUFFICIENT, BLOCKED }
    /**
     * The child, intent, lifecycle, evidence, trust and rehabilitation flags are always false
     * here. Only `executionTriggered` and `releaseAttempted` are copied from the preflight result.
     */
    public record Result(Status status, String reviewIdentity, String reason, QuarantinedTrustedStrategyCorrectiveReentryFacts reviewFacts,
                         QuarantinedTrustedStrategyCorrectiveReentryPolicy.Result reviewResult, boolean childCreated,
                         boolean intentCreated, boolean lifecycleWrite, boolean evidenceWrite, boolean trustWrite,
                         boolean executionTriggered, boolean releaseAttempted, boolean rehabilitationAttempted, String detail) {}
    public Result review(GeneratedTrustedStrategyQuarantineCommitBridge.Result quarantine, GeneratedCandidateRegistration registration,
                         GeneratedCandidateRegistry.Snapshot registry, GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
                         CandidateDispositionEventStore events, QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus rollback,
                         QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus recovery) {
        // All seven inputs are required; a null `rollback` or `recovery` status blocks the review
        // just like a null store.
        if (quarantine == null || registration == null || registry == null || recapture == null || events == null || rollback == null || recovery == null)
            return blocked("complete corrective re-entry review facts required");
        // Only `COMMITTED`, `ALREADY_COMMITTED` and `RECONCILED` quarantine results may be
        // reviewed; any other status blocks before the event log is touched.
        if (quarantine.status() != GeneratedTrustedStrategyQuarantineCommitBridge.Status.COMMITTED
                && quarantine.status() != GeneratedTrustedStrategyQuarantineCommitBridge.Status.ALREADY_COMMITTED
                && quarantine.status() != GeneratedTrustedStrategyQuarantineCommitBridge.Status.RECONCILED)
            return blocked("exact quarantine commit required");
        // The registration must equal the registry entry stored under its candidate id. It must
        // also agree with the recapture on registration identity, candidate id, runtime context,
        // side and source identity. The side is compared against the recapture side's enum name.
        boolean exact = registration.equals(registry.registrations().get(registration.candidate().candidateId().value()))
                && registration.registrationIdentity().equals(recapture.registrationIdentity())
                && registration.candidate().candidateId().value().equals(recapture.candidateId())
                && registration.canonicalRuntimeContext().equals(recapture.context())
                && registration.runtimeSide().equals(recapture.side().name())
                && registration.adapterSourceIdentity().equals(recapture.sourceIdentity());
        if (!exact) return blocked("corrective re-entry recapture drift");
        try {
            // Strict inspection may throw `IOException`, which the catch below turns into a
            // blocked result.
            var read = events.inspectStrict();
            // The quarantine event is the first one for this candidate with the quarantine event
            // type whose event id equals the commit's request identity.
            var event = read.events().stream().filter(e -> e.candidateId().equals(registration.candidate().candidateId())
                    && e.eventType() == CandidateDispositionEvent.EventType.AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE
                    && e.eventId().equals(quarantine.requestIdentity())).findFirst().orElse(null);
            if (event == null || event.autonomousTrustedStrategyQuarantineProvenance() == null)
                return blocked("current quarantine provenance is absent");
            // The lifecycle is rebuilt from an empty knowledge snapshot plus all events read. If
            // no entry exists for the candidate, reading its disposition below throws, and the
            // catch reports `BLOCKED`.
            var entry = new CandidateLifecycleMaterializer().materialize(new CandidateKnowledgeSnapshot(Map.of()), read.events()).candidates().get(registration.candidate().candidateId().value());
            var provenance = event.autonomousTrustedStrategyQuarantineProvenance();
            // Trust history counts only when this candidate has a `SCOPED_TRUST_REPRESENTATION`
            // event whose id equals the provenance's trust provenance identity.
            boolean history = read.events().stream().anyMatch(e -> e.candidateId().equals(event.candidateId())
                && e.eventType() == CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION
                && e.eventId().equals(provenance.trustProvenanceIdentity()));
            // Scope matching accepts an event of any type for this candidate, as long as it
            // carries a trusted authority scope whose identity equals the provenance's scope
            // identity.
            boolean scope = read.events().stream().anyMatch(e -> e.candidateId().equals(event.candidateId())
                    && e.trustedAuthorityScope() != null
                    && e.trustedAuthorityScope().identity().equals(provenance.trustedScopeIdentity()));
            // Lineage is computed both from the supplied registration and from the registry's
            // stored registration, and both values go into the facts.
            String lineage = lineageIdentity(registration);
            String currentLineage = lineageIdentity(registry.registrations().get(registration.candidate().candidateId().value()));
            // The trailing boolean arguments are fixed constants, so only the event-derived
            // values, the lineage values and the two recovery statuses vary between calls.
            var facts = QuarantinedTrustedStrategyCorrectiveReentryFacts.capture(event, event.eventId(), entry.effectiveDisposition(),
                    provenance.requestIdentity(), provenance.identity(), provenance.failureEvidenceIdentity(), history, scope,
                    lineage, currentLineage, rollback, recovery, false, false, true, true, true, true, true, true, true, true);
            var reviewed = new QuarantinedTrustedStrategyCorrectiveReentryPreflight().evaluate(facts);
            // The switch has one arm for every decision: `RETAIN_QUARANTINE` and `NO_ACTION` both
            // become `NOT_ELIGIBLE`.
            Status status = switch (reviewed.decision()) {
                case ELIGIBLE_FOR_CORRECTIVE_REENTRY -> Status.ELIGIBLE;
                case RETAIN_QUARANTINE, NO_ACTION -> Status.NOT_ELIGIBLE;
                case NEEDS_MORE_EVIDENCE -> Status.INSUFFICIENT;
                case BLOCKED -> Status.BLOCKED;
            };
            // The reason field holds the preflight reason's enum name, and the detail prefixes
            // that same reason.
            return new Result(status, reviewed.reentryIdentity(), reviewed.reason().name(), facts, reviewed, false, false,
                    false, false, false, reviewed.executionTriggered(), reviewed.releaseAttempted(), false, "existing corrective re-entry review: " + reviewed.reason());
        } catch (IOException | RuntimeException e) { return blocked("authoritative corrective re-entry recapture failed"); }
    }

    /**
     * The lineage fields are joined with "|" in a fixed order: relation, the string form of the
     * parent identities, transformation, reason, generation. The result of `ContractValues.sha256`
     * is prefixed with "sha256:", so any change to one field changes the identity.
     */
    private static String lineageIdentity(GeneratedCandidateRegistration registration) {
        var l = registration.strategySpec().lineage();
        return "sha256:" + ContractValues.sha256(l.relation() + "|" + l.parentSpecIdentities()
                + "|" + l.transformationIdentity() + "|" + l.reasonIdentity() + "|" + l.generation());
    }

    /**
     * A blocked result carries empty identity and reason strings, null facts and review, and all
     * flags false; only the detail text differs.
     */
    private static Result blocked(String d) { return new Result(Status.BLOCKED, "", "", null, null, false, false, false, false, false, false, false, false, d); }
}
