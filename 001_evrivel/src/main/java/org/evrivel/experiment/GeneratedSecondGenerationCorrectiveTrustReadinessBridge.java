/*
 * Decides whether a second-generation corrective child promoted to EXPERIMENTAL is ready for
 * trust. `evaluate` accepts a COMMITTED, ALREADY_COMMITTED or NO_OP promotion whose disposition is
 * EXPERIMENTAL. It confirms in the coherent lifecycle that the child is EXPERIMENTAL and both
 * ancestors QUARANTINED, then delegates to a new child readiness bridge. The delegate's evidence
 * counts must then match the child's global direction counts in the coherent knowledge snapshot,
 * or the result is BLOCKED. The seven write and action flags are false in every result, and `map`
 * converts a policy outcome into a status.
 */
package org.evrivel.experiment;

public final class GeneratedSecondGenerationCorrectiveTrustReadinessBridge {
    /**
     * The trusted commit bridge acts only on ELIGIBLE. NOT_ELIGIBLE and INSUFFICIENT lead it to
     * answer NO_REQUEST, and BLOCKED leads it to block.
     */
    public enum Status { ELIGIBLE, NOT_ELIGIBLE, INSUFFICIENT, BLOCKED }

    public record Result(
            Status status,
            ModernCandidateDecisionPolicy.Reason reason,
            String evidenceIdentity,
            long positiveEvidence,
            long negativeEvidence,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean trusted,
            boolean scopeGrant,
            boolean reservation,
            boolean arm,
            boolean apply,
            String detail,
            GeneratedCorrectiveChildTrustReadinessBridge.Result readiness,
            GeneratedSecondGenerationCorrectiveProductivePromotionCommitBridge.Result promotion) {}

    /**
     * Unlike the other bridges this method is not synchronized. The class holds no fields, and a
     * new delegate is built on each call.
     */
    public Result evaluate(
            GeneratedSecondGenerationCorrectiveProductivePromotionCommitBridge.Result promotion,
            GeneratedCandidateRegistry.Snapshot registry,
            CandidateCatalog catalog,
            CandidateExecutorRegistry executors,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
        // NO_OP passes as well, provided a committed result exists and the disposition string is
        // exactly EXPERIMENTAL; any other disposition blocks.
        if (promotion == null
                || (promotion.status()
                                != GeneratedSecondGenerationCorrectiveProductivePromotionCommitBridge.Status.COMMITTED
                        && promotion.status()
                                != GeneratedSecondGenerationCorrectiveProductivePromotionCommitBridge.Status
                                        .ALREADY_COMMITTED
                        && promotion.status()
                                != GeneratedSecondGenerationCorrectiveProductivePromotionCommitBridge.Status.NO_OP)
                || promotion.committed() == null
                || !"EXPERIMENTAL".equals(promotion.disposition())
                || registry == null
                || coherent == null) {
            return blocked("exact child2 EXPERIMENTAL required");
        }
        GeneratedCandidateRegistration child =
                registry.registrations().get(promotion.candidateId());
        GeneratedCandidateRegistration p = child == null ? null : parent(child, registry);
        GeneratedCandidateRegistration o = p == null ? null : parent(p, registry);
        // Both ancestors must resolve. A child with only one generation of lineage blocks here.
        if (child == null || p == null || o == null) {
            return blocked("child2 trust lineage absent");
        }
        var s = coherent.lifecycle().candidates();
        var cl = s.get(child.candidate().candidateId().value());
        var pl = s.get(p.candidate().candidateId().value());
        var ol = s.get(o.candidate().candidateId().value());
        // The child must still be EXPERIMENTAL, so a child already TRUSTED or QUARANTINED in the
        // coherent lifecycle blocks.
        if (cl == null
                || cl.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                || pl == null
                || ol == null
                || pl.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || ol.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return blocked("child2 trust lifecycle drift");
        }
        var r = new GeneratedCorrectiveChildTrustReadinessBridge()
                .evaluate(
                        promotion.committed(),
                        registry,
                        catalog,
                        executors,
                        coherent,
                        current,
                        recapture);
        Status mapped =
                switch (r.status()) {
                    case ELIGIBLE -> Status.ELIGIBLE;
                    case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
                    case INSUFFICIENT -> Status.INSUFFICIENT;
                    case BLOCKED -> Status.BLOCKED;
                };
        // This cross-check runs after delegation and overrides the delegate's status. For example,
        // if the delegate reports 5 positive and 1 negative while the knowledge snapshot shows 5
        // and 2, the result is BLOCKED even if the delegate said ELIGIBLE. A missing knowledge
        // entry also blocks.
        CandidateKnowledgeSnapshot.CandidateKnowledge k =
                coherent.knowledge().candidates().get(child.candidate().candidateId().value());
        if (k == null
                || r.positiveEvidence() != k.global().direction().positiveEligible()
                || r.negativeEvidence() != k.global().direction().negativeEligible()) {
            return blocked("trust evidence counts changed");
        }
        // The seven false literals are, in order, lifecycleWrite, trustWrite, trusted, scopeGrant,
        // reservation, arm and apply.
        return new Result(
                mapped,
                r.reason(),
                r.evidenceIdentity(),
                r.positiveEvidence(),
                r.negativeEvidence(),
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                r.detail(),
                r,
                promotion);
    }

    /**
     * ALLOW maps to ELIGIBLE, DEFER to INSUFFICIENT, and BLOCK and NO_OP both to NOT_ELIGIBLE.
     * This mapping never yields BLOCKED, and `evaluate` does not call it.
     */
    public static Status map(ModernCandidateDecisionPolicy.Outcome o) {
        return switch (o) {
            case ALLOW -> Status.ELIGIBLE;
            case DEFER -> Status.INSUFFICIENT;
            case BLOCK, NO_OP -> Status.NOT_ELIGIBLE;
        };
    }

    /**
     * Resolves a parent by the first listed parent spec identity only; returns null when no
     * registration matches.
     */
    private static GeneratedCandidateRegistration parent(
            GeneratedCandidateRegistration c, GeneratedCandidateRegistry.Snapshot r) {
        String s = c.strategySpec().lineage().parentSpecIdentities().stream()
                .findFirst()
                .orElse("");
        return r.registrations().values().stream()
                .filter(x -> x.strategySpec().identity().value().equals(s))
                .findFirst()
                .orElse(null);
    }

    /**
     * A blocked result carries a null reason, an empty evidence identity and zero evidence counts,
     * so callers must not read the reason without a null check.
     */
    private static Result blocked(String d) {
        return new Result(Status.BLOCKED, null, "", 0, 0, false, false, false, false, false, false,
                false, d, null, null);
    }
}
