/*
 * Commits a quarantine for a corrective child by delegating to the general trusted-strategy
 * quarantine commit bridge, but only after confirming that the child's parent is still
 * quarantined. The child registration is pulled out of the enrollment's readiness chain. Its
 * parent is found in the registry through the child's first parent spec identity, and the parent's
 * effective disposition is read from the coherent lifecycle snapshot. The delegate's status maps
 * one to one, and its result is kept as the quarantine field. The parent-modified,
 * corrective-cycle, reservation, arm and apply flags are always false.
 */
package org.evrivel.experiment;

public final class GeneratedCorrectiveChildTrustedQuarantineCommitBridge {
    public enum Status { COMMITTED, ALREADY_COMMITTED, RECONCILED, NO_QUARANTINE, BLOCKED, STALE_DISCARDED, HEALTH_FAILURE }
    public record Result(Status status, String disposition, long eventCount, boolean lifecycleWrite,
                         boolean historyRetained, boolean evidenceRetained, boolean parentModified,
                         boolean correctiveCycleStarted, boolean reservation, boolean arm, boolean apply,
                         String detail, GeneratedTrustedStrategyQuarantineCommitBridge.Result quarantine) {}
    public Result commit(GeneratedCorrectiveChildTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedCorrectiveChildTrustRegressionReviewBridge.Result review,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent, CandidateDispositionEventStore events,
            CorrectiveChildTrustReceiptStore receipts, long epochMs) {
        // Only these inputs are checked here; recapture, events and receipts are passed to the
        // delegate unchecked.
        if (enrolled == null || enrolled.commit() == null || enrolled.commit().readiness() == null
                || review == null || review.review() == null || registry == null || coherent == null)
            return blocked("complete corrective quarantine facts required");
        // The child registration sits at the end of the readiness chain, reached through
        // promotion, knowledge, corrective measurement, start, arm, reservation and handoff.
        GeneratedCandidateRegistration child = enrolled.commit().readiness().promotion().preview()
                .eligibility().decision().knowledge().finalized().settled().correctiveMeasured().applied()
                .started().ready().armed().reservation().handoff().registration();
        GeneratedCandidateRegistration parent = parent(child, registry);
        var parentLife = parent == null ? null : coherent.lifecycle().candidates().get(
                parent.candidate().candidateId().value());
        // A parent that is absent from the registry or from the lifecycle yields null and blocks,
        // the same as a parent in any disposition other than QUARANTINED.
        if (parentLife == null || parentLife.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
            return blocked("corrective parent quarantine drift");
        var r = new GeneratedTrustedStrategyQuarantineCommitBridge().commit(review.review(), child,
                registry, recapture, events, receipts, epochMs);
        // The switch is exhaustive over the delegate's seven statuses, each mapped to the
        // same-named status here.
        Status mapped = switch (r.status()) {
            case COMMITTED -> Status.COMMITTED; case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
            case RECONCILED -> Status.RECONCILED; case NO_QUARANTINE -> Status.NO_QUARANTINE;
            case BLOCKED -> Status.BLOCKED; case STALE_DISCARDED -> Status.STALE_DISCARDED;
            case HEALTH_FAILURE -> Status.HEALTH_FAILURE;
        };
        // The five false values are parentModified, correctiveCycleStarted, reservation, arm and
        // apply; the other facts are copied from the delegate.
        return new Result(mapped, r.disposition(), r.eventCount(), r.lifecycleWrite(), r.historyRetained(),
                r.evidenceRetained(), false, false, false, false, false, r.detail(), r);
    }
    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child,
            GeneratedCandidateRegistry.Snapshot registry) {
        // Only the first listed parent spec identity is used; when the list is empty, the empty
        // string is used as the spec.
        String spec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return registry.registrations().values().stream().filter(x ->
                x.strategySpec().identity().value().equals(spec)).findFirst().orElse(null);
    }
    /**
     * A blocked result carries an empty disposition, zero events, every flag false, no quarantine
     * result and only the given detail.
     */
    private static Result blocked(String d) { return new Result(Status.BLOCKED, "", 0, false, false, false,
            false, false, false, false, false, d, null); }
}
