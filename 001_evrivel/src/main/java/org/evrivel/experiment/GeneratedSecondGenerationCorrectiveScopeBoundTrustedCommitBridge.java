/*
 * Guards the scope-bound TRUSTED commit for a second-generation corrective child. `commit` rejects
 * a BLOCKED or incomplete readiness and answers NO_REQUEST for any readiness other than ELIGIBLE.
 * It then resolves child, parent and grandparent in the registry and requires a scope with KNOWN
 * health and both ancestors QUARANTINED. Only then does a new child commit bridge perform the
 * commit using the readiness' inner result, and its status maps one-to-one. The surveillance,
 * revocation, quarantine, reservation, arm and apply flags are false in every result built here.
 */
package org.evrivel.experiment;

public final class GeneratedSecondGenerationCorrectiveScopeBoundTrustedCommitBridge {
    public enum Status {
        COMMITTED,
        ALREADY_COMMITTED,
        NO_REQUEST,
        BLOCKED,
        STALE,
        HEALTH_FAILURE
    }

    public record Result(Status status, String candidateId, String disposition, String scopeIdentity,
            long childTrustEvents, boolean trustWrite, boolean trusted, boolean surveillance, boolean revocation,
            boolean quarantine, boolean reservation, boolean arm, boolean apply, String detail,
            GeneratedCorrectiveChildScopeBoundTrustedCommitBridge.Result committed,
            GeneratedSecondGenerationCorrectiveTrustReadinessBridge.Result readiness) {}

    public synchronized Result commit(GeneratedSecondGenerationCorrectiveTrustReadinessBridge.Result readiness,
            GeneratedCandidateRegistry.Snapshot registry, CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current, GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            TrustedAuthorityScope scope, CandidateDispositionEventStore store, long epochMs) {
        // The order matters: BLOCKED or missing inner results give BLOCKED here. A NOT_ELIGIBLE or
        // INSUFFICIENT readiness reaches the next check and becomes NO_REQUEST, not BLOCKED.
        if (readiness == null
                || readiness.status() == GeneratedSecondGenerationCorrectiveTrustReadinessBridge.Status.BLOCKED
                || readiness.readiness() == null || readiness.promotion() == null) {
            return blocked("exact child2 trust readiness required");
        }
        if (readiness.status()
                != GeneratedSecondGenerationCorrectiveTrustReadinessBridge.Status.ELIGIBLE) {
            return noRequest("only ELIGIBLE readiness can commit TRUSTED");
        }
        // The child is looked up by the promotion's candidate id, so the promotion must belong to
        // the same candidate the inner readiness describes.
        GeneratedCandidateRegistration child = registry == null ? null
                : registry.registrations().get(readiness.promotion().candidateId());
        GeneratedCandidateRegistration p = child == null ? null : parent(child, registry);
        GeneratedCandidateRegistration o = p == null ? null : parent(p, registry);
        // A null `coherent` is only rejected here, after the lineage lookup. A scope with any
        // health other than KNOWN blocks before the delegate is reached.
        if (child == null || p == null || o == null || scope == null
                || scope.health() != TrustedAuthorityScope.Health.KNOWN || coherent == null) {
            return blocked("child2 lineage or exact scope absent");
        }
        var states = coherent.lifecycle().candidates();
        var pl = states.get(p.candidate().candidateId().value());
        var ol = states.get(o.candidate().candidateId().value());
        // Only the two ancestors are checked here; the child's own disposition is left to the
        // delegate.
        if (pl == null || ol == null
                || pl.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || ol.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return blocked("ancestor quarantine drift");
        }
        // A new child bridge is built on each call, so this class keeps no commit state between
        // calls.
        var r = new GeneratedCorrectiveChildScopeBoundTrustedCommitBridge().commit(readiness.readiness(),
                registry, coherent, current, recapture, scope, store, epochMs);
        Status mapped = switch (r.status()) {
            case COMMITTED -> Status.COMMITTED;
            case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
            case NO_REQUEST -> Status.NO_REQUEST;
            case BLOCKED -> Status.BLOCKED;
            case STALE -> Status.STALE;
            case HEALTH_FAILURE -> Status.HEALTH_FAILURE;
        };
        // The delegate supplies trustWrite and trusted. The six false literals are surveillance,
        // revocation, quarantine, reservation, arm and apply.
        return new Result(mapped, r.candidateId(), r.disposition(), r.scopeIdentity(),
                r.childTrustEvents(), r.trustWrite(), r.trusted(), false, false, false, false, false, false,
                r.detail(), r, readiness);
    }

    /**
     * Uses only the first listed parent spec identity; returns null when no registration has that
     * identity.
     */
    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration c,
            GeneratedCandidateRegistry.Snapshot r) {
        String s = c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return r.registrations().values().stream().filter(x -> x.strategySpec().identity().value()
                .equals(s)).findFirst().orElse(null);
    }
    /**
     * NO_REQUEST differs from BLOCKED only in status. Both carry empty strings, zero trust events
     * and null inner results.
     */
    private static Result noRequest(String d) {
        return new Result(Status.NO_REQUEST, "", "", "", 0, false, false, false, false, false, false,
                false, false, d, null, null);
    }
    private static Result blocked(String d) {
        return new Result(Status.BLOCKED, "", "", "", 0, false, false, false, false, false, false, false,
                false, d, null, null);
    }
}
