/*
 * Captures a flat schema 1 record of a promotion result and its facts. Statuses and reasons are
 * read as enum names, and all three authority and evidence flags are fixed false.
 */
package org.evrivel.experiment;

public record GeneratedCandidatePromotionDiagnostics(
        int schema, String policyStatus, String primaryReason, String candidateId,
        String strategySpecIdentity, String decisionIdentity,
        String registrationIdentity, String registryHealth,
        boolean authorityGranted, boolean evidenceGranted, boolean executableAuthority) {
    public static GeneratedCandidatePromotionDiagnostics capture(
            GeneratedCandidatePromotionService.Result result, GeneratedCandidatePromotionFacts facts) {
        // A null result, decision, registry health or facts part makes this call throw.
        return new GeneratedCandidatePromotionDiagnostics(1, result.status().name(),
                result.decision().primaryReason().name(), facts.candidate().candidateId().value(),
                facts.strategySpec().identity().value(), result.decision().decisionIdentity(),
                result.registrationIdentity(), result.registryHealth().status().name(), false, false, false);
    }
}
