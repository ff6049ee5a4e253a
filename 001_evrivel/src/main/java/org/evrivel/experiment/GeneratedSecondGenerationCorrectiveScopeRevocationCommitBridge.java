/*
 * Guards the scope revocation commit for a second-generation corrective child that is currently
 * TRUSTED. `commit` requires a REVOKE_SCOPE review made on the same enrollment result that is
 * passed in. It then checks in the coherent lifecycle that the child is TRUSTED and that its
 * parent and grandparent are QUARANTINED. The inner enrollment and review go to a new child
 * revocation bridge, whose status maps one-to-one. Results built here report no quarantine commit,
 * corrective synthesis, reservation, arm or apply.
 */
package org.evrivel.experiment;

public final class GeneratedSecondGenerationCorrectiveScopeRevocationCommitBridge {
    public enum Status { COMMITTED, ALREADY_COMMITTED, RECONCILED, NO_REVOCATION, BLOCKED, STALE_DISCARDED,
            HEALTH_FAILURE }
    public record Result(Status status, String disposition, String remainingScope, long eventCount,
            boolean lifecycleWrite, boolean quarantineCommitted, boolean correctiveSynthesis,
            boolean reservation, boolean arm, boolean apply, String detail,
            GeneratedCorrectiveChildScopeRevocationCommitBridge.Result committed) {}
    public synchronized Result commit(
            GeneratedSecondGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedSecondGenerationCorrectiveTrustRegressionReviewBridge.Result review,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture, CoherentDecisionInputSnapshot coherent,
            CandidateDispositionEventStore events, CorrectiveChildTrustReceiptStore receipts, long epochMs) {
        // The equals check ties the review to this exact enrollment; a review built from a
        // different enrollment result blocks.
        if (enrolled == null || enrolled.enrollment() == null || review == null
                || review.status() != GeneratedSecondGenerationCorrectiveTrustRegressionReviewBridge.Status
                .REVOKE_SCOPE || review.review() == null
                || !enrolled.equals(review.enrollment()) || registry == null || coherent == null) {
            return blocked("exact child2 REVOKE_SCOPE preview required");
        }
        GeneratedCandidateRegistration child = registry.registrations().get(enrolled.candidateId());
        GeneratedCandidateRegistration p = child == null ? null : parent(child, registry);
        GeneratedCandidateRegistration o = p == null ? null : parent(p, registry);
        var s = coherent.lifecycle().candidates();
        // Each lookup yields null as soon as an earlier lineage step is missing. That lets the
        // single check below cover both missing registrations and missing lifecycle entries.
        var cl = child == null ? null : s.get(child.candidate().candidateId().value());
        var pl = p == null ? null : s.get(p.candidate().candidateId().value());
        var ol = o == null ? null : s.get(o.candidate().candidateId().value());
        // The child must still be TRUSTED, and both ancestors QUARANTINED. If the child has
        // already lost trust, the call blocks here instead of reaching the delegate.
        if (cl == null || cl.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED || pl == null || ol == null
                || pl.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || ol.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return blocked("child2 revocation lineage drift");
        }
        // The event and receipt stores, `recapture` and the timestamp are passed through
        // unchecked; the delegate uses them.
        var r = new GeneratedCorrectiveChildScopeRevocationCommitBridge().commit(enrolled.enrollment(),
                review.review(), registry, recapture, coherent, events, receipts, epochMs);
        Status mapped = switch (r.status()) {
            case COMMITTED -> Status.COMMITTED;
            case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
            case RECONCILED -> Status.RECONCILED;
            case NO_REVOCATION -> Status.NO_REVOCATION;
            case BLOCKED -> Status.BLOCKED;
            case STALE_DISCARDED -> Status.STALE_DISCARDED;
            case HEALTH_FAILURE -> Status.HEALTH_FAILURE;
        };
        // lifecycleWrite comes from the delegate. The five false literals are quarantineCommitted,
        // correctiveSynthesis, reservation, arm and apply.
        return new Result(mapped, r.disposition(), r.remainingScope(), r.eventCount(), r.lifecycleWrite(),
                false, false, false, false, false, r.detail(), r);
    }
    /**
     * Resolves a parent by the first listed parent spec identity only; returns null when no
     * registration matches.
     */
    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration c,
            GeneratedCandidateRegistry.Snapshot r) {
        String s = c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return r.registrations().values().stream().filter(x -> x.strategySpec().identity().value()
                .equals(s)).findFirst().orElse(null);
    }
    private static Result blocked(String d) {
        return new Result(Status.BLOCKED, "", "", 0, false, false, false, false, false, false, d, null);
    }
}
