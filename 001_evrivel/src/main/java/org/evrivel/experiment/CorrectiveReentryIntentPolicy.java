/*
 * Decides whether a reviewed quarantine may produce one corrective reentry intent. evaluate
 * re-runs the review policy and confirms that each recorded identity still equals its current
 * value. It then maps the review decision and checks the one-intent budget, descendant ambiguity
 * and foreign evidence before creating the intent. Every outcome is sealed with a decision
 * identity, and no Result reports an attempted side effect.
 */
package org.evrivel.experiment;

public final class CorrectiveReentryIntentPolicy {

    public static final String POLICY_VERSION = "ao-corrective-reentry-intent-v1";

    public enum Decision {

        ALLOW_CORRECTIVE_REENTRY_INTENT,
        DEFER,
        BLOCK,
        NO_ACTION
    }

    public enum Reason {

        EXACT_BOUNDED_INTENT,
        REVIEW_NOT_ELIGIBLE,
        REVIEW_DEFERRED,
        STALE_OR_MISMATCH,
        BUDGET_EXHAUSTED,
        ACTIVE_DESCENDANT_AMBIGUITY,
        FOREIGN_EVIDENCE
    }

    public record Result(
            Decision decision,
            Reason reason,
            String decisionIdentity,
            CorrectiveReentryIntent intent,
            int maximumDescendantIntents,
            boolean synthesisAttempted,
            boolean childRegistrationAttempted,
            boolean lifecycleWriteAttempted,
            boolean releaseAttempted,
            boolean trustRestoreAttempted,
            boolean executionTriggered,
            boolean p2cAttempted,
            boolean permanentApplied) {
    }

    public Result evaluate(CorrectiveReentryIntentFacts f) {
        // Null facts block as a mismatch instead of throwing; the decision identity then hashes an
        // empty facts identity.
        if (f == null) {
            return out(null, Decision.BLOCK, Reason.STALE_OR_MISMATCH, null);
        }
        var review = new QuarantinedTrustedStrategyCorrectiveReentryPolicy()
                .evaluate(f.reviewFacts());
        var p = f.reviewFacts().quarantineEvent()
                .autonomousTrustedStrategyQuarantineProvenance();
        // Staleness is checked before the review decision. A changed review, or a moved
        // quarantine, evidence, scope, lineage, strategy, fingerprint, runtime or context, blocks
        // even where the review itself says NO_ACTION.
        if (!review.equals(f.reviewResult())
                || !review.reentryIdentity().equals(f.expectedReviewIdentity())
                || !p.identity().equals(f.currentQuarantineProvenanceIdentity())
                || !p.failureEvidenceIdentity()
                        .equals(f.currentRegressionEvidenceIdentity())
                || !p.trustedScopeIdentity().equals(f.currentTrustedScopeIdentity())
                || !f.reviewFacts().lineageIdentity().equals(f.currentLineageIdentity())
                || !f.strategyIdentity().equals(f.currentStrategyIdentity())
                || !f.semanticFingerprint().equals(f.currentSemanticFingerprint())
                || !f.runtimeSide().equals(f.currentRuntimeSide())
                || !f.contextIdentity().equals(f.currentContextIdentity())) {
            return out(f, Decision.BLOCK, Reason.STALE_OR_MISMATCH, null);
        }
        if (review.decision()
                == QuarantinedTrustedStrategyCorrectiveReentryPolicy.Decision.NO_ACTION) {
            return out(f, Decision.NO_ACTION, Reason.REVIEW_NOT_ELIGIBLE, null);
        }
        // Both waiting review outcomes defer rather than block.
        if (review.decision()
                == QuarantinedTrustedStrategyCorrectiveReentryPolicy.Decision
                        .NEEDS_MORE_EVIDENCE
                || review.decision()
                        == QuarantinedTrustedStrategyCorrectiveReentryPolicy.Decision
                                .RETAIN_QUARANTINE) {
            return out(f, Decision.DEFER, Reason.REVIEW_DEFERRED, null);
        }
        // Any review decision not handled above, other than eligibility, blocks.
        if (review.decision()
                != QuarantinedTrustedStrategyCorrectiveReentryPolicy.Decision
                        .ELIGIBLE_FOR_CORRECTIVE_REENTRY) {
            return out(f, Decision.BLOCK, Reason.REVIEW_NOT_ELIGIBLE, null);
        }
        // Exactly one intent may be allowed. A maximum of 1 with 0 consumed passes, but 1
        // consumed, or a maximum of 2 with 0 consumed, both report BUDGET_EXHAUSTED.
        if (f.maximumDescendantIntents() != 1
                || f.consumedDescendantIntents() >= f.maximumDescendantIntents()) {
            return out(f, Decision.BLOCK, Reason.BUDGET_EXHAUSTED, null);
        }
        if (f.activeDescendantAmbiguity()) {
            return out(f, Decision.BLOCK, Reason.ACTIVE_DESCENDANT_AMBIGUITY, null);
        }
        if (f.foreignEvidence()) {
            return out(f, Decision.BLOCK, Reason.FOREIGN_EVIDENCE, null);
        }
        // Only this path attaches an intent; every other Result carries null.
        var intent = CorrectiveReentryIntent.create(f);
        return out(
                f,
                Decision.ALLOW_CORRECTIVE_REENTRY_INTENT,
                Reason.EXACT_BOUNDED_INTENT,
                intent);
    }

    private static Result out(
            CorrectiveReentryIntentFacts f,
            Decision d,
            Reason r,
            CorrectiveReentryIntent i) {
        // For null facts blocking, this hashes
        // "|BLOCK|STALE_OR_MISMATCH||ao-corrective-reentry-intent-v1".
        var c = (f == null ? "" : f.identity()) + "|" + d + "|" + r + "|"
                + (i == null ? "" : i.identity()) + "|" + POLICY_VERSION;
        // maximumDescendantIntents is reported as 1 whatever the facts held, and every attempt
        // flag is false.
        return new Result(
                d,
                r,
                "sha256:" + ContractValues.sha256(c),
                i,
                1,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false);
    }
}
