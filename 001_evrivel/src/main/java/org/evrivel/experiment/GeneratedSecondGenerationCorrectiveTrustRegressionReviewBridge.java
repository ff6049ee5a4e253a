/*
 * Checks that a second-generation corrective child is TRUSTED while its parent and grandparent are
 * both QUARANTINED, then hands the trust-regression review to the first-generation review bridge
 * and relabels its answer. Lineage is found by following first-parent spec identities through the
 * registry snapshot, and dispositions come from the coherent lifecycle snapshot. Any failed check
 * returns BLOCKED before the inner review runs, and the class keeps no state between calls.
 */
package org.evrivel.experiment;

import java.util.List;

/**
 * Reviews a trust regression of a trusted second-generation corrective child whose parent and
 * grandparent are quarantined.
 */
public final class GeneratedSecondGenerationCorrectiveTrustRegressionReviewBridge {
    public enum Status {
        CONTINUE,
        REVOKE_SCOPE,
        QUARANTINE,
        INSUFFICIENT,
        BLOCKED
    }

    /**
     * Carries the inner review's fields plus the second-generation enrollment the review was based
     * on; review and enrollment are null only in results built by blocked.
     */
    public record Result(
            Status status,
            String responseIdentity,
            TrustedScopeRevocationRequest revocationPreview,
            TrustedStrategyRegressionResponseFacts responseFacts,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean revocationCommitted,
            boolean quarantineCommitted,
            String detail,
            GeneratedCorrectiveChildTrustRegressionReviewBridge.Result review,
            GeneratedSecondGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrollment) {}

    /**
     * Passes an empty unaffected scope to the full overload; every other argument goes through
     * unchanged.
     */
    public Result review(
            GeneratedSecondGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            List<TrustedStrategySurveillanceFacts.Evidence> evidence) {
        return review(enrolled, registry, recapture, coherent, current, evidence, "");
    }

    public Result review(
            GeneratedSecondGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            List<TrustedStrategySurveillanceFacts.Evidence> evidence,
            String unaffectedScope) {
        // The enrollment must exist, must not be BLOCKED and must hold its first-generation
        // enrollment; recapture and current are not checked here and reach the inner bridge as
        // given.
        if (enrolled == null
                || enrolled.status()
                        == GeneratedSecondGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Status
                                .BLOCKED
                || enrolled.enrollment() == null
                || registry == null
                || coherent == null
                || evidence == null)
            return blocked("complete child2 surveillance evidence required");
        // Each lineage step needs the one before it, so a missing child, parent or grandparent all
        // end in the same lineage-absent block.
        GeneratedCandidateRegistration child =
                registry.registrations().get(enrolled.candidateId());
        GeneratedCandidateRegistration parent = child == null ? null : parent(child, registry);
        GeneratedCandidateRegistration grandparent = parent == null ? null : parent(parent, registry);
        if (child == null || parent == null || grandparent == null)
            return blocked("child2 regression lineage absent");
        // States are keyed by candidate id string; a candidate with no entry counts as drift, just
        // like a wrong disposition.
        var states = coherent.lifecycle().candidates();
        var childLifecycle = states.get(child.candidate().candidateId().value());
        var parentLifecycle = states.get(parent.candidate().candidateId().value());
        var grandparentLifecycle = states.get(grandparent.candidate().candidateId().value());
        if (childLifecycle == null
                || childLifecycle.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                || parentLifecycle == null
                || grandparentLifecycle == null
                || parentLifecycle.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || grandparentLifecycle.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
            return blocked("child2 regression lifecycle drift");
        // A new first-generation bridge is built per call and given the enrollment nested inside
        // the second-generation one, so evidence and the unaffected scope are judged by that
        // bridge's rules.
        var child1Review =
                new GeneratedCorrectiveChildTrustRegressionReviewBridge()
                        .review(
                                enrolled.enrollment(),
                                registry,
                                recapture,
                                coherent,
                                current,
                                evidence,
                                unaffectedScope);
        // One-to-one status mapping; with no default branch, a new constant in the inner enum
        // stops compilation until it is mapped here.
        var status =
                switch (child1Review.status()) {
                    case CONTINUE -> Status.CONTINUE;
                    case REVOKE_SCOPE -> Status.REVOKE_SCOPE;
                    case QUARANTINE -> Status.QUARANTINE;
                    case INSUFFICIENT -> Status.INSUFFICIENT;
                    case BLOCKED -> Status.BLOCKED;
                };
        // Identity, revocation preview, response facts and detail come from the inner review,
        // while the four write and commit flags are fixed to false.
        return new Result(
                status,
                child1Review.responseIdentity(),
                child1Review.revocationPreview(),
                child1Review.responseFacts(),
                false,
                false,
                false,
                false,
                child1Review.detail(),
                child1Review,
                enrolled);
    }

    /**
     * Takes the first parent spec identity in the child's lineage and returns the first
     * registration whose spec identity equals it, or null if none does; further parents are
     * ignored, and among equal identities the map's iteration order decides.
     */
    private static GeneratedCandidateRegistration parent(
            GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot registry) {
        String specIdentity =
                child.strategySpec().lineage().parentSpecIdentities().stream()
                        .findFirst()
                        .orElse("");
        return registry.registrations().values().stream()
                .filter(x -> x.strategySpec().identity().value().equals(specIdentity))
                .findFirst()
                .orElse(null);
    }

    private static Result blocked(String detail) {
        return new Result(
                Status.BLOCKED, "", null, null, false, false, false, false, detail, null, null);
    }
}
