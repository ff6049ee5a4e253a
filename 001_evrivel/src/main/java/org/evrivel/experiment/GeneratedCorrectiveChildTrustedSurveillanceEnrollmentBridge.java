/*
 * Enrolls a committed corrective child in trusted surveillance by delegating to the general
 * trusted surveillance enrollment bridge. Before delegating, it requires a COMMITTED or
 * ALREADY_COMMITTED scope-bound commit whose scope identity equals an expected scope with KNOWN
 * health. The coherent lifecycle must then show the child TRUSTED under that same scope identity,
 * and its parent, found through the first parent spec identity, QUARANTINED. A delegate status
 * other than SURVEILLANCE_ENROLLED becomes BLOCKED and keeps the delegate's detail. An enrolled
 * result maps to ENROLLED only when the decision is CONTINUE_SURVEILLANCE, and to INSUFFICIENT
 * otherwise. Every write, revocation, quarantine, reservation, arm and apply flag is false in all
 * results.
 */
package org.evrivel.experiment;

public final class GeneratedCorrectiveChildTrustedSurveillanceEnrollmentBridge {
    public enum Status { ENROLLED, INSUFFICIENT, BLOCKED }
    public record Result(Status status, String candidateId, String scopeIdentity, String enrollmentIdentity,
                         String surveillanceDecision, boolean lifecycleWrite, boolean trustWrite,
                         boolean evidenceWrite, boolean revocation, boolean quarantine, boolean reservation,
                         boolean arm, boolean apply, String detail,
                         GeneratedTrustedSurveillanceEnrollmentBridge.Result enrollment,
                         GeneratedCorrectiveChildScopeBoundTrustedCommitBridge.Result commit) {}
    public Result enroll(GeneratedCorrectiveChildScopeBoundTrustedCommitBridge.Result commit,
            TrustedAuthorityScope expectedScope, GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture, CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current) {
        // ALREADY_COMMITTED is accepted alongside COMMITTED, so a commit repeated against an
        // existing record can still be enrolled.
        if (commit == null || (commit.status() != GeneratedCorrectiveChildScopeBoundTrustedCommitBridge.Status.COMMITTED
                && commit.status() != GeneratedCorrectiveChildScopeBoundTrustedCommitBridge.Status.ALREADY_COMMITTED)
                || commit.committed() == null || commit.readiness() == null
                || expectedScope == null || expectedScope.health() != TrustedAuthorityScope.Health.KNOWN
                || !expectedScope.identity().equals(commit.scopeIdentity()))
            return blocked("exact corrective TRUSTED scope required");
        // The child registration is read from the end of the commit's readiness chain, the same
        // path the quarantine commit bridge uses.
        GeneratedCandidateRegistration child = commit.readiness().promotion().preview().eligibility().decision()
                .knowledge().finalized().settled().correctiveMeasured().applied().started().ready().armed()
                .reservation().handoff().registration();
        // A null coherent snapshot is tolerated here; it leaves childLife and parentLife null, so
        // the next check blocks.
        var childLife = coherent == null ? null : coherent.lifecycle().candidates().get(child.candidate().candidateId().value());
        GeneratedCandidateRegistration parent = parent(child, registry);
        var parentLife = parent == null || coherent == null ? null : coherent.lifecycle().candidates().get(
                parent.candidate().candidateId().value());
        // Both sides must hold at once: the child TRUSTED with exactly the expected scope
        // identity, and the parent still QUARANTINED.
        if (childLife == null || childLife.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                || childLife.authorityScope() == null
                || !childLife.authorityScope().identity().equals(expectedScope.identity())
                || parentLife == null || parentLife.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
            return blocked("corrective trusted lifecycle drift");
        // The delegate receives the inner committed record, not the corrective wrapper; the
        // wrapper is attached to the result below.
        var r = new GeneratedTrustedSurveillanceEnrollmentBridge().enroll(commit.committed(), child,
                registry, recapture, coherent, current);
        if (r.status() != GeneratedTrustedSurveillanceEnrollmentBridge.Status.SURVEILLANCE_ENROLLED)
            return blocked(r.detail());
        // The comparison is exact and null-tolerant, so a null or any other decision string gives
        // INSUFFICIENT.
        Status mapped = "CONTINUE_SURVEILLANCE".equals(r.surveillanceDecision()) ? Status.ENROLLED : Status.INSUFFICIENT;
        return new Result(mapped, r.candidateId(), r.scopeIdentity(), r.enrollmentIdentity(), r.surveillanceDecision(),
                false, false, false, false, false, false, false, false, r.detail(), r, commit);
    }
    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child,
            GeneratedCandidateRegistry.Snapshot registry) {
        // Unlike the quarantine bridge's copy, this lookup returns null for a missing child or
        // registry instead of dereferencing it.
        if (child == null || registry == null) return null;
        String spec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return registry.registrations().values().stream().filter(x ->
                x.strategySpec().identity().value().equals(spec)).findFirst().orElse(null);
    }
    private static Result blocked(String d) {
        // Blocked results report the surveillance decision as the string BLOCKED, carry empty
        // identities and null nested results, and set every flag false.
        return new Result(Status.BLOCKED, "", "", "", "BLOCKED", false, false, false, false,
                false, false, false, false, d, null, null);
    }
}
