/*
 * Commits a TRUSTED disposition for a corrective child only when its trust readiness is ELIGIBLE,
 * the trusted authority scope reports KNOWN health, and the child's parent is still QUARANTINED in
 * the coherent lifecycle snapshot. commit checks those inputs and builds a scope request preview
 * through GeneratedEligibleTrustScopeRequestBridge. It then hands the request to
 * GeneralAutonomousTrustCommitBoundary. Finally it re-reads the disposition event store to confirm
 * that exactly one scoped trust event exists for this child and scope.
 */
package org.evrivel.experiment;

/** Commits corrective TRUSTED only through the scoped trust commit boundary. */
public final class GeneratedCorrectiveChildScopeBoundTrustedCommitBridge {
    public enum Status { COMMITTED, ALREADY_COMMITTED, NO_REQUEST, BLOCKED, STALE, HEALTH_FAILURE }

    public record Result(Status status, String candidateId, String disposition,
            String scopeIdentity, long childTrustEvents, boolean trustWrite,
            boolean trusted, boolean surveillance, boolean revocation,
            boolean quarantine, boolean reservation, boolean arm, boolean apply,
            String detail,
            GeneralAutonomousTrustCommitBoundary.Result committed,
            GeneratedCorrectiveChildTrustReadinessBridge.Result readiness) {}

    /**
     * Synchronized, so on one bridge instance the commit and the event count that verifies it run
     * without another commit through the same bridge in between.
     */
    public synchronized Result commit(
            GeneratedCorrectiveChildTrustReadinessBridge.Result readiness,
            GeneratedCandidateRegistry.Snapshot registry,
            CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture, TrustedAuthorityScope scope,
            CandidateDispositionEventStore store, long epochMs) {
        // A BLOCKED readiness, or one missing its readiness or promotion part, is rejected as
        // BLOCKED. A well-formed NOT_ELIGIBLE or INSUFFICIENT readiness falls through to
        // NO_REQUEST below, so callers can tell a broken input from a plain refusal.
        if (readiness == null
                || readiness.status() == GeneratedCorrectiveChildTrustReadinessBridge.Status.BLOCKED
                || readiness.readiness() == null || readiness.promotion() == null
                || store == null) {
            return blocked("exact corrective trust readiness required");
        }
        if (readiness.status()
                != GeneratedCorrectiveChildTrustReadinessBridge.Status.ELIGIBLE) {
            return noRequest("only ELIGIBLE readiness can commit TRUSTED");
        }
        // The child registration is recovered by walking the promotion's provenance chain back to
        // its registration handoff.
        GeneratedCandidateRegistration child = readiness.promotion().preview().eligibility().decision()
                .knowledge().finalized().settled().correctiveMeasured().applied().started().ready()
                .armed().reservation().handoff().registration();
        GeneratedCandidateRegistration parent = parent(child, registry);
        // The parent's lifecycle entry is looked up by candidate id in the coherent snapshot. A
        // missing parent, snapshot or entry leaves it null, which the next check turns into
        // BLOCKED.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry parentLife = parent == null || coherent == null
                ? null : coherent.lifecycle().candidates().get(parent.candidate()
                .candidateId().value());
        if (scope == null || scope.health() != TrustedAuthorityScope.Health.KNOWN
                || parentLife == null || parentLife.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return blocked("exact known scope or parent quarantine absent");
        }
        GeneratedEligibleTrustScopeRequestBridge.Result request = new
                GeneratedEligibleTrustScopeRequestBridge()
                .preview(readiness.readiness(), child, recapture, scope);
        if (request.status()
                != GeneratedEligibleTrustScopeRequestBridge.Status.REQUEST_READY) {
            return blocked(request.detail());
        }
        GeneralAutonomousTrustCommitBoundary.Result r = new
                GeneralAutonomousTrustCommitBoundary().commit(request,
                readiness.readiness(), child, recapture, coherent, store, epochMs);
        // Each boundary status maps to one bridge status, with STALE_DISCARDED reported as STALE.
        Status status = switch (r.status()) {
            case COMMITTED -> Status.COMMITTED;
            case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
            case BLOCKED -> Status.BLOCKED;
            case STALE_DISCARDED -> Status.STALE;
            case HEALTH_FAILURE -> Status.HEALTH_FAILURE;
        };
        // The count is taken after the commit, so it includes the event just written. count
        // returns -1 when the strict store read throws, which also fails the exactness check
        // below.
        long count = count(store, child.candidate().candidateId(), scope);
        // A success stands only if the boundary reports TRUSTED and exactly one matching event
        // exists. For example, ALREADY_COMMITTED with two matching events becomes BLOCKED.
        if ((status == Status.COMMITTED || status == Status.ALREADY_COMMITTED)
                && (!"TRUSTED".equals(r.disposition()) || count != 1)) {
            return blocked("non-exact scoped trust commit");
        }
        // trustWrite is true only for a fresh COMMITTED, while trusted is also true for
        // ALREADY_COMMITTED. The surveillance, revocation, quarantine, reservation, arm and apply
        // flags are always false.
        return new Result(status, child.candidate().candidateId().value(), r.disposition(),
                r.scopeIdentity(), count, status == Status.COMMITTED,
                status == Status.COMMITTED || status == Status.ALREADY_COMMITTED,
                false, false, false, false, false, false, r.detail(), r, readiness);
    }

    private static long count(CandidateDispositionEventStore store,
            CandidateId child, TrustedAuthorityScope scope) {
        try {
            return store.inspectStrict().events().stream()
                    .filter(event -> event.candidateId().equals(child)
                            && event.eventType() == CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION
                            && event.trustedAuthorityScope() != null
                            && event.trustedAuthorityScope().identity()
                            .equals(scope.identity()))
                    .count();
        } catch (Exception e) { return -1; }
    }

    /**
     * Matches only the first parent spec identity in the child's lineage against registered spec
     * identities, and returns the first match or null.
     */
    private static GeneratedCandidateRegistration parent(
            GeneratedCandidateRegistration child,
            GeneratedCandidateRegistry.Snapshot registry) {
        if (child == null || registry == null) return null;
        String spec = child.strategySpec().lineage().parentSpecIdentities().stream()
                .findFirst().orElse("");
        return registry.registrations().values().stream().filter(r ->
                r.strategySpec().identity().value().equals(spec)).findFirst().orElse(null);
    }

    private static Result noRequest(String d) {
        return new Result(Status.NO_REQUEST, "", "", "", 0, false, false, false, false,
                false, false, false, false, d, null, null);
    }

    private static Result blocked(String d) {
        return new Result(Status.BLOCKED, "", "", "", 0, false, false, false, false,
                false, false, false, false, d, null, null);
    }
}
