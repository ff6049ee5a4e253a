/*
 * Enrolls a newly trusted third-generation candidate for surveillance once its scope-bound trust
 * commit is confirmed. The commit must be COMMITTED or ALREADY_COMMITTED and must match an
 * expected scope of KNOWN health. The candidate's lineage is then walked three parents up, and the
 * lifecycle snapshot must show child3 TRUSTED under that same scope with all three ancestors
 * QUARANTINED. Only then does the second-generation surveillance enrollment bridge run, and its
 * result is re-wrapped with every write and action flag false.
 */
package org.evrivel.experiment;

import java.util.Map;

public final class GeneratedThirdGenerationCorrectiveTrustedSurveillanceEnrollmentBridge {
    public enum Status {
        ENROLLED,
        INSUFFICIENT,
        BLOCKED
    }

    /**
     * enrollment holds the nested second-generation result and commit holds the input commit; both
     * are null only in blocked results.
     */
    public record Result(
            Status status,
            String candidateId,
            String scopeIdentity,
            String enrollmentIdentity,
            String surveillanceDecision,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean evidenceWrite,
            boolean revocation,
            boolean quarantine,
            boolean reservation,
            boolean arm,
            boolean apply,
            String detail,
            GeneratedSecondGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrollment,
            GeneratedThirdGenerationCorrectiveScopeBoundTrustedCommitBridge.Result commit) {}

    public Result enroll(
            GeneratedThirdGenerationCorrectiveScopeBoundTrustedCommitBridge.Result commit,
            TrustedAuthorityScope expectedScope,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current) {
        // The scope is matched twice: here against the commit's scope identity, and below against
        // the scope recorded in child3's lifecycle entry. For example, a commit under scope S1
        // with an expected scope S2 stops here even when S2 is KNOWN.
        if (commit == null
                || (commit.status()
                                != GeneratedThirdGenerationCorrectiveScopeBoundTrustedCommitBridge
                                        .Status.COMMITTED
                        && commit.status()
                                != GeneratedThirdGenerationCorrectiveScopeBoundTrustedCommitBridge
                                        .Status.ALREADY_COMMITTED)
                || commit.committed() == null
                || expectedScope == null
                || expectedScope.health()
                        != TrustedAuthorityScope.Health.KNOWN
                || !expectedScope.identity().equals(commit.scopeIdentity())
                || registry == null
                || coherent == null) {
            return blocked("exact child3 TRUSTED scope required");
        }
        // Each parent call runs only when the previous link was found; a break anywhere blocks
        // with the same lineage message.
        var child3 = registry.registrations().get(commit.candidateId());
        var child2 = child3 == null ? null : parent(child3, registry);
        var child1 = child2 == null ? null : parent(child2, registry);
        var original = child1 == null ? null : parent(child1, registry);
        if (child3 == null || child2 == null || child1 == null || original == null) {
            return blocked("child3 surveillance lineage absent");
        }
        Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> entries =
                coherent.lifecycle().candidates();
        // child3 must be TRUSTED and must carry an authority scope whose identity equals the
        // expected one, so an entry with no scope blocks rather than matching by default. Each
        // ancestor must be QUARANTINED.
        var entry = entries.get(child3.candidate().candidateId().value());
        if (entry == null
                || entry.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                || entry.authorityScope() == null
                || !entry.authorityScope().identity().equals(expectedScope.identity())
                || !quarantined(entries, child2)
                || !quarantined(entries, child1)
                || !quarantined(entries, original)) {
            return blocked("child3 trusted lifecycle drift");
        }
        // Receives the nested second-generation commit plus the original expected scope, registry,
        // recapture, snapshot and context.
        var r =
                new GeneratedSecondGenerationCorrectiveTrustedSurveillanceEnrollmentBridge()
                        .enroll(
                                commit.committed(),
                                expectedScope,
                                registry,
                                recapture,
                                coherent,
                                current);
        // Exhaustive switch with no default; new delegate statuses must be mapped here.
        Status status =
                switch (r.status()) {
                    case ENROLLED -> Status.ENROLLED;
                    case INSUFFICIENT -> Status.INSUFFICIENT;
                    case BLOCKED -> Status.BLOCKED;
                };
        // Identity fields, decision and detail come from the delegate; the eight flags are not
        // copied and stay false.
        return new Result(
                status,
                r.candidateId(),
                r.scopeIdentity(),
                r.enrollmentIdentity(),
                r.surveillanceDecision(),
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                r.detail(),
                r,
                commit);
    }

    /**
     * A candidate absent from the lifecycle map counts as not quarantined.
     */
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
        return snapshot.registrations().values().stream()
                .filter(candidate -> candidate.strategySpec().identity().value().equals(parentIdentity))
                .findFirst()
                .orElse(null);
    }

    /**
     * Unlike the other string fields, surveillanceDecision is set to BLOCKED rather than left
     * empty.
     */
    private static Result blocked(String detail) {
        return new Result(
                Status.BLOCKED,
                "",
                "",
                "",
                "BLOCKED",
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                detail,
                null,
                null);
    }
}
