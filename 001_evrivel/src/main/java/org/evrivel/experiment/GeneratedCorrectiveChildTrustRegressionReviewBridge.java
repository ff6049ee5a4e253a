/*
 * Reviews, from a list of surveillance evidence, whether a trusted corrective child should
 * continue, lose its scope or be quarantined. After checking the enrollment and that the parent
 * remains QUARANTINED, it delegates to GeneratedTrustRegressionReviewBridge and maps the verdict
 * one to one. The scope revocation commit bridge accepts only a REVOKE_SCOPE result from here, and
 * reads the inner review result carried in it.
 */
package org.evrivel.experiment;

import java.util.List;

/** Reviews trust regression of a corrective child enrolled in TRUSTED surveillance. */
public final class GeneratedCorrectiveChildTrustRegressionReviewBridge {
    public enum Status { CONTINUE, REVOKE_SCOPE, QUARANTINE, INSUFFICIENT, BLOCKED }
    public record Result(Status status, String responseIdentity,
            TrustedScopeRevocationRequest revocationPreview,
            TrustedStrategyRegressionResponseFacts responseFacts,
            boolean lifecycleWrite, boolean trustWrite, boolean revocationCommitted,
            boolean quarantineCommitted, String detail,
            GeneratedTrustRegressionReviewBridge.Result review) {}

    public Result review(GeneratedCorrectiveChildTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
            List<TrustedStrategySurveillanceFacts.Evidence> evidence) {
        // Forwards an empty unaffectedScope string to the full overload.
        return review(enrolled, registry, recapture, coherent, current, evidence, "");
    }

    public Result review(GeneratedCorrectiveChildTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
            List<TrustedStrategySurveillanceFacts.Evidence> evidence,
            String unaffectedScope) {
        // Only a BLOCKED enrollment status is rejected, so any other status proceeds if the
        // enrollment, commit and readiness parts are present. An empty evidence list is not
        // rejected here.
        if (enrolled == null || enrolled.status() == GeneratedCorrectiveChildTrustedSurveillanceEnrollmentBridge
                .Status.BLOCKED || enrolled.enrollment() == null || enrolled.commit() == null
                || enrolled.commit().readiness() == null || registry == null || coherent == null
                || evidence == null) return blocked("complete corrective surveillance evidence required");
        GeneratedCandidateRegistration child = enrolled.commit().readiness().promotion().preview().eligibility()
                .decision().knowledge().finalized().settled().correctiveMeasured().applied().started().ready()
                .armed().reservation().handoff().registration();
        GeneratedCandidateRegistration parent = parent(child, registry);
        // A missing parent registration or lifecycle entry blocks the review just as a
        // non-QUARANTINED parent does.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry parentLife = parent == null ? null : coherent.lifecycle().candidates()
                .get(parent.candidate().candidateId().value());
        if (parentLife == null || parentLife.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return blocked("corrective parent quarantine drift");
        }
        // The unaffectedScope string is passed to the delegate unchanged.
        GeneratedTrustRegressionReviewBridge.Result r = new GeneratedTrustRegressionReviewBridge()
                .review(enrolled.enrollment(), child, registry, recapture, coherent,
                current, evidence, unaffectedScope);
        // All write and commit flags are false because this step only previews a revocation and
        // response facts; committing them is done by other bridges.
        return new Result(switch (r.status()) {
            case CONTINUE -> Status.CONTINUE; case REVOKE_SCOPE -> Status.REVOKE_SCOPE;
            case QUARANTINE -> Status.QUARANTINE; case INSUFFICIENT -> Status.INSUFFICIENT;
            case BLOCKED -> Status.BLOCKED; }, r.responseIdentity(), r.revocationPreview(),
            r.responseFacts(), false, false, false, false, r.detail(), r);
    }

    /**
     * Resolves the parent from the first lineage parent spec identity only, and returns null when
     * no registration has that spec identity.
     */
    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child,
            GeneratedCandidateRegistry.Snapshot registry) {
        String spec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return registry.registrations().values().stream().filter(r ->
                r.strategySpec().identity().value().equals(spec)).findFirst().orElse(null);
    }

    private static Result blocked(String d) {
        return new Result(Status.BLOCKED, "", null, null, false, false, false, false, d, null);
    }
}
