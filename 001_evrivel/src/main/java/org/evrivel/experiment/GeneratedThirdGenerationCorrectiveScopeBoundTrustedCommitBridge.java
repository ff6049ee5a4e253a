/*
 * Commits a TRUSTED disposition for a child3 candidate through the second-generation commit bridge
 * once readiness is ELIGIBLE. commit rejects missing or blocked readiness and returns NO_REQUEST
 * for other non-eligible readiness. It then re-resolves the candidate and its three ancestors and
 * requires an authority scope with KNOWN health and quarantined ancestors. Finally it delegates
 * with the lifecycle event store and timestamp, and the inner result decides the status and the
 * trust fields.
 */
package org.evrivel.experiment;

import java.util.Map;

/** Commits a scope-bound TRUSTED disposition for an eligible child3 candidate whose ancestors are quarantined. */
public final class GeneratedThirdGenerationCorrectiveScopeBoundTrustedCommitBridge {
    public enum Status {
        COMMITTED, ALREADY_COMMITTED, NO_REQUEST, BLOCKED, STALE, HEALTH_FAILURE
    }
    /**
     * trustWrite and trusted come from the inner commit; surveillance, revocation, quarantine,
     * reservation, arm and apply are false on every path.
     */
    public record Result(Status status, String candidateId, String disposition,
            String scopeIdentity, long childTrustEvents, boolean trustWrite, boolean trusted,
            boolean surveillance, boolean revocation, boolean quarantine, boolean reservation,
            boolean arm, boolean apply, String detail,
            GeneratedSecondGenerationCorrectiveScopeBoundTrustedCommitBridge.Result committed,
            GeneratedThirdGenerationCorrectiveTrustReadinessBridge.Result readiness) {}

    /**
     * Synchronized on this instance, so two commits through the same bridge object run one after
     * another; each call builds its own inner bridge.
     */
    public synchronized Result commit(
            GeneratedThirdGenerationCorrectiveTrustReadinessBridge.Result readiness,
            GeneratedCandidateRegistry.Snapshot registry,
            CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            TrustedAuthorityScope authority, CandidateDispositionEventStore lifecycle,
            long timestampEpochMillis) {
        if (readiness == null || readiness.status()
                == GeneratedThirdGenerationCorrectiveTrustReadinessBridge.Status.BLOCKED
                || readiness.readiness() == null || readiness.promotion() == null) {
            return blocked("exact child3 trust readiness required");
        }
        // Unlike the preview bridge, NO_REQUEST here carries no candidate id.
        if (readiness.status() != GeneratedThirdGenerationCorrectiveTrustReadinessBridge.Status
                .ELIGIBLE) return noRequest("only ELIGIBLE readiness can commit TRUSTED");
        // The candidate id comes from the promotion result nested in readiness.
        var c3 = registry == null ? null : registry.registrations().get(readiness.promotion().candidateId());
        var c2 = c3 == null ? null : parent(c3, registry);
        var c1 = c2 == null ? null : parent(c2, registry);
        var o = c1 == null ? null : parent(c1, registry);
        // This method itself only yields BLOCKED or NO_REQUEST; STALE and HEALTH_FAILURE reach the
        // caller solely through the inner result.
        if (c3 == null || c2 == null || c1 == null || o == null || authority == null
                || authority.health() != TrustedAuthorityScope.Health.KNOWN || coherent == null) {
            return blocked("child3 lineage or exact scope absent");
        }
        var states = coherent.lifecycle().candidates();
        if (!quarantined(states, c2) || !quarantined(states, c1) || !quarantined(states, o)) {
            return blocked("ancestor quarantine drift");
        }
        // The nested second-generation readiness is forwarded, and the lifecycle store and
        // timestamp pass through unchanged.
        var inner = new GeneratedSecondGenerationCorrectiveScopeBoundTrustedCommitBridge().commit(
                readiness.readiness(), registry, coherent, current, recapture, authority,
                lifecycle, timestampEpochMillis);
        // One-to-one mapping over all six inner statuses.
        Status status = switch (inner.status()) {
            case COMMITTED -> Status.COMMITTED;
            case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
            case NO_REQUEST -> Status.NO_REQUEST;
            case BLOCKED -> Status.BLOCKED;
            case STALE -> Status.STALE;
            case HEALTH_FAILURE -> Status.HEALTH_FAILURE;
        };
        return new Result(status, inner.candidateId(), inner.disposition(),
                inner.scopeIdentity(), inner.childTrustEvents(), inner.trustWrite(),
                inner.trusted(), false, false, false, false, false, false, inner.detail(),
                inner, readiness);
    }

    private static boolean quarantined(Map<String,
            CandidateLifecycleMaterializedSnapshot.CandidateEntry> states,
            GeneratedCandidateRegistration candidate) {
        var entry = states.get(candidate.candidate().candidateId().value());
        return entry != null && entry.effectiveDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
    }

    /**
     * Only the first listed parent identity is used; null when no registration carries it.
     */
    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child,
            GeneratedCandidateRegistry.Snapshot registry) {
        var parent = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return registry.registrations().values().stream()
                .filter(c -> c.strategySpec().identity().value().equals(parent)).findFirst().orElse(null);
    }

    private static Result noRequest(String detail) {
        return new Result(Status.NO_REQUEST, "", "", "", 0L, false, false, false, false,
                false, false, false, false, detail, null, null);
    }
    /**
     * Blocked and NO_REQUEST results differ only in status and detail: an empty id, zero trust
     * events, every flag false and both nested results null.
     */
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, "", "", "", 0L, false, false, false, false,
                false, false, false, false, detail, null, null);
    }
}
