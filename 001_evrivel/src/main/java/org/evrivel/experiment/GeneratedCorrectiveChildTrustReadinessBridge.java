/*
 * Checks whether a corrective child committed as EXPERIMENTAL is ready for trust. evaluate
 * validates the promotion result and confirms in the coherent lifecycle snapshot that the child is
 * EXPERIMENTAL and its parent QUARANTINED. It builds decision evidence for the child through
 * ModernDecisionEvidenceFactory and passes it to GeneratedExperimentalTrustReadinessBridge, whose
 * status is mapped one to one. The result keeps the promotion, and the scoped trust commit walks
 * that promotion to find the child registration.
 */
package org.evrivel.experiment;

/** Evaluates trust readiness for a committed corrective EXPERIMENTAL child. */
public final class GeneratedCorrectiveChildTrustReadinessBridge {
    public enum Status { ELIGIBLE, NOT_ELIGIBLE, INSUFFICIENT, BLOCKED }
    public record Result(Status status, ModernCandidateDecisionPolicy.Reason reason, String evidenceIdentity,
            long positiveEvidence, long negativeEvidence, boolean lifecycleWrite,
            boolean trustWrite, boolean trusted, boolean scopeGrant,
            boolean reservation, boolean arm, boolean apply, String detail,
            GeneratedExperimentalTrustReadinessBridge.Result readiness,
            GeneratedCorrectiveChildProductivePromotionCommitBridge.Result promotion) {}

    public Result evaluate(
            GeneratedCorrectiveChildProductivePromotionCommitBridge.Result promotion,
            GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog,
            CandidateExecutorRegistry executors, CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current, GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
        // COMMITTED, ALREADY_COMMITTED and NO_OP promotions are all accepted if the committed
        // result and preview are present and the disposition string is EXPERIMENTAL. The coherent
        // snapshot must also report ready.
        if (promotion == null || (promotion.status() != GeneratedCorrectiveChildProductivePromotionCommitBridge.Status.COMMITTED
                && promotion.status() != GeneratedCorrectiveChildProductivePromotionCommitBridge.Status.ALREADY_COMMITTED
                && promotion.status() != GeneratedCorrectiveChildProductivePromotionCommitBridge.Status.NO_OP)
                || promotion.committed() == null || promotion.preview() == null
                || !"EXPERIMENTAL".equals(promotion.disposition()) || registry == null
                || catalog == null || executors == null || coherent == null || !coherent.ready()) {
            return blocked("exact corrective EXPERIMENTAL required");
        }
        GeneratedCandidateRegistration child = promotion.preview().eligibility().decision().knowledge().finalized()
                .settled().correctiveMeasured().applied().started().ready().armed().reservation().handoff()
                .registration();
        // The lifecycle check reads the coherent snapshot rather than the promotion's disposition,
        // so a change after promotion is caught. A missing entry for either candidate is BLOCKED.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry childLife = coherent.lifecycle().candidates().get(child.candidate().candidateId().value());
        GeneratedCandidateRegistration parent = parent(child, registry);
        CandidateLifecycleMaterializedSnapshot.CandidateEntry parentLife = parent == null ? null : coherent.lifecycle().candidates().get(parent.candidate().candidateId().value());
        if (childLife == null || childLife.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                || parentLife == null || parentLife.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return blocked("corrective lifecycle provenance drift");
        }
        ModernDecisionEvidence evidence;
        // Evidence creation may reject the child with IllegalArgumentException, whose message
        // becomes the BLOCKED detail instead of propagating.
        try {
            evidence = new ModernDecisionEvidenceFactory(new ModernCandidateSelector(catalog, executors))
                    .create(coherent, current, child.candidate().candidateId()).evidence();
        } catch (IllegalArgumentException e) {
            return blocked(e.getMessage());
        }
        GeneratedExperimentalTrustReadinessBridge.Result result =
                new GeneratedExperimentalTrustReadinessBridge().evaluate(promotion.committed(),
                child, registry, coherent, current, recapture, evidence);
        // Positive and negative eligible counts are copied from the evidence built here. Every
        // write, trust, scope, reservation, arm and apply flag is false because this step only
        // evaluates.
        return new Result(switch (result.status()) {
            case ELIGIBLE -> Status.ELIGIBLE;
            case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
            case INSUFFICIENT -> Status.INSUFFICIENT;
            case BLOCKED -> Status.BLOCKED;
        }, result.reason(), result.evidenceIdentity(), evidence.positiveEligible(),
        evidence.negativeEligible(), false, false, false, false, false, false,
        false, result.detail(), result, promotion);
    }

    /**
     * ALLOW maps to ELIGIBLE, DEFER to INSUFFICIENT, and both BLOCK and NO_OP to NOT_ELIGIBLE, so
     * this mapping never yields BLOCKED.
     */
    static Status map(ModernCandidateDecisionPolicy.Outcome outcome) {
        return switch (outcome) {
            case ALLOW -> Status.ELIGIBLE;
            case DEFER -> Status.INSUFFICIENT;
            case BLOCK, NO_OP -> Status.NOT_ELIGIBLE;
        };
    }

    /**
     * Takes only the first parent spec identity from the child's lineage and returns the first
     * registration with that spec identity, or null.
     */
    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child,
            GeneratedCandidateRegistry.Snapshot registry) {
        String spec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return registry.registrations().values().stream().filter(r ->
                r.strategySpec().identity().value().equals(spec)).findFirst().orElse(null);
    }

    /**
     * Blocked results carry a null reason and zero evidence counts.
     */
    private static Result blocked(String d) {
        return new Result(Status.BLOCKED, null, "", 0, 0, false, false, false, false,
                false, false, false, d, null, null);
    }
}
