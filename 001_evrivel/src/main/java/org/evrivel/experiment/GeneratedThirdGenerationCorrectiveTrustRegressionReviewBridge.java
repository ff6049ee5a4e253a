/*
 * Screens a third-generation trust regression review, then hands the actual review to the
 * second-generation review bridge. The enrollment is checked first. Next the candidate's lineage
 * is walked three parents up through the registry, and the lifecycle dispositions of that chain
 * are compared with the expected shape. Any failure returns a result from blocked. Only after all
 * checks does the second-generation bridge run, and its answer is re-wrapped in this class's own
 * Status and Result together with the enrollment it came from.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Map;

public final class GeneratedThirdGenerationCorrectiveTrustRegressionReviewBridge {
    public enum Status {
        CONTINUE,
        REVOKE_SCOPE,
        QUARANTINE,
        INSUFFICIENT,
        BLOCKED
    }

    /**
     * The four write and commit flags are false on every path in this class. review holds the
     * nested second-generation result and enrollment holds the input enrollment; both are null
     * only in blocked results.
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
            GeneratedSecondGenerationCorrectiveTrustRegressionReviewBridge.Result review,
            GeneratedThirdGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrollment) {}

    /**
     * Forwards every argument, with an empty string as unaffectedScope.
     */
    public Result review(
            GeneratedThirdGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            List<TrustedStrategySurveillanceFacts.Evidence> evidence) {
        return review(enrolled, registry, recapture, coherent, current, evidence, "");
    }

    public Result review(
            GeneratedThirdGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            List<TrustedStrategySurveillanceFacts.Evidence> evidence,
            String unaffectedScope) {
        // An INSUFFICIENT enrollment still passes this gate as long as its nested enrollment is
        // present. recapture, current and unaffectedScope are not checked here and reach the
        // delegate as given.
        if (enrolled == null
                || enrolled.status()
                        == GeneratedThirdGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Status
                                .BLOCKED
                || enrolled.enrollment() == null
                || registry == null
                || coherent == null
                || evidence == null) {
            return blocked("complete child3 surveillance evidence required");
        }
        // child3 comes from the enrollment's candidate id. Each further parent call runs only when
        // the link before it was found, so one break leaves every later link null.
        GeneratedCandidateRegistration child3 =
                registry.registrations().get(enrolled.candidateId());
        GeneratedCandidateRegistration child2 = child3 == null ? null : parent(child3, registry);
        GeneratedCandidateRegistration child1 = child2 == null ? null : parent(child2, registry);
        GeneratedCandidateRegistration original = child1 == null ? null : parent(child1, registry);
        if (child3 == null || child2 == null || child1 == null || original == null) {
            return blocked("child3 regression lineage absent");
        }
        Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> entries =
                coherent.lifecycle().candidates();
        // The expected shape is child3 TRUSTED with all three ancestors QUARANTINED. A candidate
        // with no lifecycle entry fails its check, so a child1 missing from the map blocks just as
        // a TRUSTED child1 would.
        if (!trusted(entries, child3)
                || !quarantined(entries, child2)
                || !quarantined(entries, child1)
                || !quarantined(entries, original)) {
            return blocked("child3 regression lifecycle drift");
        }
        var r =
                new GeneratedSecondGenerationCorrectiveTrustRegressionReviewBridge()
                        .review(
                                enrolled.enrollment(),
                                registry,
                                recapture,
                                coherent,
                                current,
                                evidence,
                                unaffectedScope);
        // There is no default branch, so adding a constant to the second-generation status without
        // mapping it here fails compilation.
        Status status =
                switch (r.status()) {
                    case CONTINUE -> Status.CONTINUE;
                    case REVOKE_SCOPE -> Status.REVOKE_SCOPE;
                    case QUARANTINE -> Status.QUARANTINE;
                    case INSUFFICIENT -> Status.INSUFFICIENT;
                    case BLOCKED -> Status.BLOCKED;
                };
        // These flags are fixed at false rather than copied from r. The remaining fields come
        // straight from the nested review.
        return new Result(
                status,
                r.responseIdentity(),
                r.revocationPreview(),
                r.responseFacts(),
                false,
                false,
                false,
                false,
                r.detail(),
                r,
                enrolled);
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
        // Only the first listed parent spec is followed; with parents listed as P1 then P2, P2 is
        // never visited.
        String parentIdentity =
                registration.strategySpec().lineage().parentSpecIdentities().stream()
                        .findFirst()
                        .orElse("");
        // If several registrations share that identity, the first in the map's iteration order
        // wins. No match returns null, which callers read as a broken lineage.
        return snapshot.registrations().values().stream()
                .filter(candidate -> candidate.strategySpec().identity().value().equals(parentIdentity))
                .findFirst()
                .orElse(null);
    }

    private static Result blocked(String detail) {
        return new Result(
                Status.BLOCKED,
                "",
                null,
                null,
                false,
                false,
                false,
                false,
                detail,
                null,
                null);
    }
}
