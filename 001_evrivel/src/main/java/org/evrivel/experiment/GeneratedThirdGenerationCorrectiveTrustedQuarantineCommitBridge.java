/*
 * Checks that a third-generation quarantine commit still matches its enrollment, review and
 * lineage, then lets the second-generation quarantine commit bridge perform the commit against the
 * event and receipt stores. The review must wrap the very enrollment passed in, and the registry
 * must yield a four-step lineage. The lifecycle snapshot must show child3 TRUSTED over three
 * QUARANTINED ancestors; otherwise blocked answers. The nested result is mapped onto this class's
 * Status and Result, keeping the write fields it reports and forcing the further-generation and
 * action flags to false.
 */
package org.evrivel.experiment;

import java.util.Map;

public final class GeneratedThirdGenerationCorrectiveTrustedQuarantineCommitBridge {
    public enum Status {
        COMMITTED,
        ALREADY_COMMITTED,
        RECONCILED,
        NO_QUARANTINE,
        BLOCKED,
        STALE_DISCARDED,
        HEALTH_FAILURE
    }

    /**
     * ancestorsModified, fourthGenerationStarted, reservation, arm and apply are false on every
     * path here. committed holds the nested result, or null when this class blocks.
     */
    public record Result(
            Status status,
            String disposition,
            long eventCount,
            boolean lifecycleWrite,
            boolean historyRetained,
            boolean evidenceRetained,
            boolean ancestorsModified,
            boolean fourthGenerationStarted,
            boolean reservation,
            boolean arm,
            boolean apply,
            String detail,
            GeneratedSecondGenerationCorrectiveTrustedQuarantineCommitBridge.Result committed) {}

    /**
     * synchronized serializes commits made through one instance; separate instances are not
     * coordinated by this lock.
     */
    public synchronized Result commit(
            GeneratedThirdGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedThirdGenerationCorrectiveTrustRegressionReviewBridge.Result review,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent,
            CandidateDispositionEventStore events,
            CorrectiveChildTrustReceiptStore receipts,
            long epochMs) {
        // The review must carry an enrollment equal to enrolled, compared component by component
        // as records, so a review built from a different enrollment is rejected. enrolled's own
        // status is not read, and recapture, events and receipts go to the delegate unchecked.
        if (enrolled == null
                || enrolled.enrollment() == null
                || review == null
                || review.review() == null
                || !enrolled.equals(review.enrollment())
                || registry == null
                || coherent == null) {
            return blocked("complete child3 quarantine facts required");
        }
        // A null link short-circuits the check below before any lifecycle lookup for that link.
        GeneratedCandidateRegistration child3 =
                registry.registrations().get(enrolled.candidateId());
        GeneratedCandidateRegistration child2 = child3 == null ? null : parent(child3, registry);
        GeneratedCandidateRegistration child1 = child2 == null ? null : parent(child2, registry);
        GeneratedCandidateRegistration original = child1 == null ? null : parent(child1, registry);
        Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> entries =
                coherent.lifecycle().candidates();
        // All eight failures share one detail, so the message does not say which link or
        // disposition failed.
        if (child3 == null
                || child2 == null
                || child1 == null
                || original == null
                || !trusted(entries, child3)
                || !quarantined(entries, child2)
                || !quarantined(entries, child1)
                || !quarantined(entries, original)) {
            return blocked("child3 quarantine lineage drift");
        }
        // The nested enrollment and nested review are passed rather than their third-generation
        // wrappers, and epochMs is passed unchanged.
        var r =
                new GeneratedSecondGenerationCorrectiveTrustedQuarantineCommitBridge()
                        .commit(
                                enrolled.enrollment(),
                                review.review(),
                                registry,
                                recapture,
                                coherent,
                                events,
                                receipts,
                                epochMs);
        // Exhaustive mapping with no default; a new second-generation status must be added here to
        // compile.
        Status status =
                switch (r.status()) {
                    case COMMITTED -> Status.COMMITTED;
                    case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
                    case RECONCILED -> Status.RECONCILED;
                    case NO_QUARANTINE -> Status.NO_QUARANTINE;
                    case BLOCKED -> Status.BLOCKED;
                    case STALE_DISCARDED -> Status.STALE_DISCARDED;
                    case HEALTH_FAILURE -> Status.HEALTH_FAILURE;
                };
        // disposition, eventCount, lifecycleWrite, historyRetained and evidenceRetained are copied
        // from the delegate, unlike the review bridge, which fixes its write flags at false.
        return new Result(
                status,
                r.disposition(),
                r.eventCount(),
                r.lifecycleWrite(),
                r.historyRetained(),
                r.evidenceRetained(),
                false,
                false,
                false,
                false,
                false,
                r.detail(),
                r);
    }

    private static boolean trusted(
            Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> entries,
            GeneratedCandidateRegistration registration) {
        var entry = entries.get(registration.candidate().candidateId().value());
        return entry != null
                && entry.effectiveDisposition()
                        == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED;
    }

    private static boolean quarantined(
            Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> entries,
            GeneratedCandidateRegistration registration) {
        var entry = entries.get(registration.candidate().candidateId().value());
        return entry != null
                && entry.effectiveDisposition()
                        == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
    }

    // Finds the registration whose spec identity is the first listed parent spec.
    private static GeneratedCandidateRegistration parent(
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot snapshot) {
        String parentIdentity =
                registration.strategySpec().lineage().parentSpecIdentities().stream()
                        .findFirst()
                        .orElse("");
        // The whole registry is scanned on each call, so walking three generations costs three
        // full scans.
        return snapshot.registrations().values().stream()
                .filter(candidate -> candidate.strategySpec().identity().value().equals(parentIdentity))
                .findFirst()
                .orElse(null);
    }

    /**
     * Blocked results report an empty disposition, zero events, every flag false and no nested
     * result.
     */
    private static Result blocked(String detail) {
        return new Result(
                Status.BLOCKED,
                "",
                0,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                detail,
                null);
    }
}
