/*
 * Turns a superseded-parent GC review into a request identity for exactly one item and one
 * mutation target. It first recomputes the review from the same facts and requires the supplied
 * review to equal it. The review must also mark the item ELIGIBLE_FOR_PRODUCTIVE_GC_GATE. Nothing
 * is mutated; mutationAttempted is always false.
 */
package org.evrivel.experiment;

public final class SupersededParentGcAuthorityPolicy {
    public static final String POLICY_VERSION = "ao-superseded-parent-productive-gc-authority-v1";
    public enum Decision { ALLOW_EXACT_GC_REQUEST, BLOCK, NO_ACTION }
    public enum Reason { EXACT_REVIEWED_ITEM, REVIEW_NOT_ELIGIBLE, REVIEW_MISMATCH }

    public record Result(Decision decision, Reason reason, String gcRequestIdentity,
                         String decisionIdentity, boolean mutationAttempted) {}

    public Result evaluate(SupersededParentGcReviewFacts facts,
                           SupersededParentGcReviewPolicy.Result review,
                           String mutationTarget) {
        // Missing inputs or a blank target are reported as REVIEW_MISMATCH with an empty request
        // identity.
        if (facts == null || review == null || mutationTarget == null || mutationTarget.isBlank()) {
            return out(facts, Decision.BLOCK, Reason.REVIEW_MISMATCH, "");
        }
        // A review that was computed from other facts or altered afterwards fails this equality
        // check and is blocked.
        var recomputed = new SupersededParentGcReviewPolicy().evaluate(facts);
        if (!recomputed.equals(review)) return out(facts, Decision.BLOCK, Reason.REVIEW_MISMATCH, "");
        if (review.decision()
                != SupersededParentGcReviewPolicy.Decision.ELIGIBLE_FOR_PRODUCTIVE_GC_GATE) {
            return out(facts, Decision.NO_ACTION, Reason.REVIEW_NOT_ELIGIBLE, "");
        }
        GcReviewItemIdentity item = facts.item();
        // The request binds the review identity, every item field, its dependencies joined by
        // commas in list order, and the target. Changing any of these, including the dependency
        // order, gives a different request.
        var request = "sha256:" + ContractValues.sha256(POLICY_VERSION + "|"
                + review.gcReviewIdentity() + "|" + item.classificationIdentity() + "|"
                + item.parent() + "|" + item.identity() + "|"
                + item.artifactIdentity() + "|" + item.category() + "|"
                + item.ownership() + "|" + item.reconstructionRecipeIdentity() + "|"
                + item.reconstructionInputsIdentity() + "|"
                + String.join(",", item.dependencies()) + "|" + mutationTarget);
        return out(facts, Decision.ALLOW_EXACT_GC_REQUEST, Reason.EXACT_REVIEWED_ITEM, request);
    }

    /**
     * The request string is part of the decision identity hash; it is empty for every outcome
     * except ALLOW_EXACT_GC_REQUEST.
     */
    private static Result out(SupersededParentGcReviewFacts facts, Decision decision,
                              Reason reason, String request) {
        String identity = "sha256:" + ContractValues.sha256(POLICY_VERSION + "|"
                + (facts == null ? "missing" : facts.identity()) + "|" + decision
                + "|" + reason + "|" + request);
        return new Result(decision, reason, request, identity, false);
    }
}
