/*
 * Admits a committed second-generation corrective child to trusted surveillance after checking its
 * scope and lineage, then delegates enrollment to the first-generation surveillance enrollment
 * bridge. The commit must be COMMITTED or ALREADY_COMMITTED and name the same scope identity as
 * the expected scope, whose health must be KNOWN. The child's lifecycle entry must be TRUSTED
 * under that scope while its parent and grandparent are QUARANTINED. The inner status is
 * relabelled, and the result keeps both the inner result and the commit it started from.
 */
package org.evrivel.experiment;

/** Enrolls a committed trusted second-generation corrective child into trusted surveillance. */
public final class GeneratedSecondGenerationCorrectiveTrustedSurveillanceEnrollmentBridge {
    public enum Status {
        ENROLLED,
        INSUFFICIENT,
        BLOCKED
    }

    /**
     * surveillanceDecision is copied from the inner result, or is the text BLOCKED when this class
     * blocks; the eight write and action flags are always false here.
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
            GeneratedCorrectiveChildTrustedSurveillanceEnrollmentBridge.Result enrollment,
            GeneratedSecondGenerationCorrectiveScopeBoundTrustedCommitBridge.Result commit) {}

    public Result enroll(
            GeneratedSecondGenerationCorrectiveScopeBoundTrustedCommitBridge.Result commit,
            TrustedAuthorityScope expectedScope,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext context) {
        // && binds tighter than ||, so the two status tests together reject any status that is
        // neither COMMITTED nor ALREADY_COMMITTED; a scope whose identity differs from the
        // commit's also ends in this block.
        if (commit == null
                || commit.status()
                                != GeneratedSecondGenerationCorrectiveScopeBoundTrustedCommitBridge
                                        .Status.COMMITTED
                        && commit.status()
                                != GeneratedSecondGenerationCorrectiveScopeBoundTrustedCommitBridge
                                        .Status.ALREADY_COMMITTED
                || commit.committed() == null
                || expectedScope == null
                || expectedScope.health() != TrustedAuthorityScope.Health.KNOWN
                || !expectedScope.identity().equals(commit.scopeIdentity())
                || registry == null
                || coherent == null) {
            return blocked("exact child2 TRUSTED scope required");
        }
        // The candidate id comes from the commit, so the lineage checked is that of the candidate
        // just committed.
        var child = registry.registrations().get(commit.candidateId());
        var parent = child == null ? null : parent(child, registry);
        var grandparent = parent == null ? null : parent(parent, registry);
        if (child == null || parent == null || grandparent == null) {
            return blocked("child2 surveillance lineage absent");
        }
        var states = coherent.lifecycle().candidates();
        var childLifecycle = states.get(child.candidate().candidateId().value());
        var parentLifecycle = states.get(parent.candidate().candidateId().value());
        var grandparentLifecycle = states.get(grandparent.candidate().candidateId().value());
        // Besides dispositions, the child's lifecycle scope identity must equal the expected one;
        // a TRUSTED child with no scope or with another scope is drift.
        if (childLifecycle == null
                || childLifecycle.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                || childLifecycle.authorityScope() == null
                || !childLifecycle.authorityScope().identity().equals(expectedScope.identity())
                || parentLifecycle == null
                || grandparentLifecycle == null
                || parentLifecycle.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || grandparentLifecycle.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return blocked("child2 trusted lifecycle drift");
        }
        // The inner bridge gets the first-generation commit nested in this one, along with the
        // same expected scope and decision context.
        var child1 =
                new GeneratedCorrectiveChildTrustedSurveillanceEnrollmentBridge()
                        .enroll(
                                commit.committed(),
                                expectedScope,
                                registry,
                                recapture,
                                coherent,
                                context);
        // Exhaustive switch without default: a new inner constant fails compilation until it is
        // mapped here.
        Status status =
                switch (child1.status()) {
                    case ENROLLED -> Status.ENROLLED;
                    case INSUFFICIENT -> Status.INSUFFICIENT;
                    case BLOCKED -> Status.BLOCKED;
                };
        // Candidate, scope, enrollment identity, decision and detail come from the inner result;
        // the regression review and quarantine commit bridges take this whole result as their
        // input.
        return new Result(
                status,
                child1.candidateId(),
                child1.scopeIdentity(),
                child1.enrollmentIdentity(),
                child1.surveillanceDecision(),
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                child1.detail(),
                child1,
                commit);
    }

    /**
     * First-parent lookup: the first listed parent spec identity, then the first registration with
     * that identity, or null.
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

    /**
     * BLOCKED with empty identities, decision text BLOCKED, every flag false and no nested
     * results.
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
