/*
 * Checks that an existing response commit has converged on the lifecycle state expected for one
 * branch: partial revocation, full revocation or quarantine. verify() first requires a committed
 * bridge status and matching expected/current identities, then applies branch-specific route,
 * disposition, scope and compatibility rules. The result is either CONVERGED with exactly the one
 * path flag that belongs to the branch, or BLOCKED with none. out() builds every result and
 * derives a sha256 identity from the commit, candidate, branch, disposition, scope and status. The
 * write, child, execution, p2c and permanent flags in every result are false.
 */
package org.evrivel.experiment;

import java.util.Objects;

/** Convergence verifier for existing commits; never writes lifecycle, creates children or executes. */
public final class PostResponseLifecycleConvergenceVerifier {
    public enum Branch { PARTIAL_REVOCATION, FULL_REVOCATION, QUARANTINE }
    public enum Status { CONVERGED, BLOCKED }

    public record Facts(SurveillanceGateExistingResponseCommitBridge.Result commit, Branch branch,
            String expectedCommitIdentity, String currentCommitIdentity, String candidateId,
            String currentCandidateId, CandidateLifecycleSnapshot.CandidateDisposition disposition,
            String activeTrustedScope, String expectedRemainingScope, boolean historicalTrustPresent,
            boolean causalEvidencePresent, String lineageIdentity, String currentLineageIdentity,
            String registrationIdentity, String currentRegistrationIdentity, String runtimeIdentity,
            String currentRuntimeIdentity, String contextIdentity, String currentContextIdentity,
            boolean surveillanceCompatible, boolean trustReadinessCompatible,
            boolean correctiveReentryCompatible, boolean routeAmbiguous) {}

    public record Result(Status status, String identity, Branch branch,
            boolean surveillancePath, boolean trustReadinessPath, boolean correctiveReentryPath,
            boolean lifecycleWriteAttempted, boolean childCreated, boolean executionTriggered,
            boolean p2cAttempted, boolean permanentApplied) {}

    public Result verify(Facts f) {
        // A null facts, commit or branch blocks at once; out() tolerates a null f by hashing
        // "missing".
        if (f == null || f.commit() == null || f.branch() == null) return out(Status.BLOCKED, f, false, false, false);
        var c = f.commit();
        // Only COMMITTED, ALREADY_COMMITTED and RECONCILED count as committed; any other bridge
        // status blocks.
        boolean committed = c.status() == SurveillanceGateExistingResponseCommitBridge.Status.COMMITTED
                || c.status() == SurveillanceGateExistingResponseCommitBridge.Status.ALREADY_COMMITTED
                || c.status() == SurveillanceGateExistingResponseCommitBridge.Status.RECONCILED;
        // Commit identity and candidate id must match their current values and also be non-blank.
        // The lineage, registration, runtime and context pairs only need Objects.equals, so two
        // nulls pass. An ambiguous route, or missing historical trust or causal evidence, blocks
        // regardless of identities.
        boolean exact = committed && !f.routeAmbiguous()
                && Objects.equals(f.expectedCommitIdentity(), f.currentCommitIdentity())
                && f.expectedCommitIdentity() != null && !f.expectedCommitIdentity().isBlank()
                && Objects.equals(f.candidateId(), f.currentCandidateId())
                && f.candidateId() != null && !f.candidateId().isBlank()
                && f.historicalTrustPresent() && f.causalEvidencePresent()
                && Objects.equals(f.lineageIdentity(), f.currentLineageIdentity())
                && Objects.equals(f.registrationIdentity(), f.currentRegistrationIdentity())
                && Objects.equals(f.runtimeIdentity(), f.currentRuntimeIdentity())
                && Objects.equals(f.contextIdentity(), f.currentContextIdentity());
        if (!exact) return out(Status.BLOCKED, f, false, false, false);
        // Each branch demands its own route and disposition, and exactly one true compatibility
        // flag: surveillance, trust-readiness or corrective re-entry respectively.
        return switch (f.branch()) {
            // Partial revocation keeps the candidate TRUSTED with a non-blank active scope equal
            // to the expected remaining scope, for example "a" and "a" passes but "a" and "b"
            // blocks.
            case PARTIAL_REVOCATION -> c.route() == SurveillanceGateExistingResponseCommitBridge.Route.SCOPE_REVOCATION
                    && f.disposition() == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                    && !f.activeTrustedScope().isBlank()
                    && f.activeTrustedScope().equals(f.expectedRemainingScope())
                    && f.surveillanceCompatible() && !f.trustReadinessCompatible()
                    && !f.correctiveReentryCompatible()
                    ? out(Status.CONVERGED, f, true, false, false) : out(Status.BLOCKED, f, false, false, false);
            // Full revocation means the candidate was dropped to EXPERIMENTAL with both scopes
            // non-null and blank; only the trust-readiness path may be compatible.
            case FULL_REVOCATION -> c.route() == SurveillanceGateExistingResponseCommitBridge.Route.SCOPE_REVOCATION
                    && f.disposition() == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                    && f.activeTrustedScope() != null && f.activeTrustedScope().isBlank()
                    && f.expectedRemainingScope() != null && f.expectedRemainingScope().isBlank()
                    && !f.surveillanceCompatible() && f.trustReadinessCompatible()
                    && !f.correctiveReentryCompatible()
                    ? out(Status.CONVERGED, f, false, true, false) : out(Status.BLOCKED, f, false, false, false);
            // Quarantine requires the QUARANTINE route, a QUARANTINED disposition and a blank,
            // non-null active scope; the expected remaining scope is not consulted here.
            case QUARANTINE -> c.route() == SurveillanceGateExistingResponseCommitBridge.Route.QUARANTINE
                    && f.disposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                    && f.activeTrustedScope() != null && f.activeTrustedScope().isBlank()
                    && !f.surveillanceCompatible() && !f.trustReadinessCompatible()
                    && f.correctiveReentryCompatible()
                    ? out(Status.CONVERGED, f, false, false, true) : out(Status.BLOCKED, f, false, false, false);
        };
    }

    /**
     * The status is part of the hash input, so the same facts give different identities for
     * CONVERGED and BLOCKED. The branch in the result may be null.
     */
    private static Result out(Status s, Facts f, boolean surveillance, boolean readiness, boolean corrective) {
        var b = f == null ? null : f.branch();
        // Null fields are concatenated as the text "null", so a null and a literal "null" value
        // hash alike.
        String identity = "sha256:" + ContractValues.sha256("ao-post-response-lifecycle-convergence-v1|"
                + (f == null ? "missing" : f.expectedCommitIdentity() + "|" + f.candidateId() + "|" + b + "|"
                + f.disposition() + "|" + f.activeTrustedScope() + "|" + s));
        return new Result(s, identity, b, surveillance, readiness, corrective, false, false, false, false, false);
    }
}
