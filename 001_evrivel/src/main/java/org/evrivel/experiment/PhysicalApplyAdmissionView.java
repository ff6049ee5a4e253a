/*
 * Holds the minimal admission facts for physically applying one candidate. Candidate id, context
 * and adapter source identity are run through ContractValues.requireText, and the runtime side
 * must be neither null nor UNKNOWN.
 */
package org.evrivel.experiment;

public record PhysicalApplyAdmissionView(String candidateId, String context,
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side, String adapterSourceIdentity) {
    public PhysicalApplyAdmissionView {
        candidateId = ContractValues.requireText(candidateId, "candidate id");
        context = ContractValues.requireText(context, "context");
        if (side == null || side == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) throw new IllegalArgumentException("known side required");
        adapterSourceIdentity = ContractValues.requireText(adapterSourceIdentity, "adapter source identity");
    }
}
