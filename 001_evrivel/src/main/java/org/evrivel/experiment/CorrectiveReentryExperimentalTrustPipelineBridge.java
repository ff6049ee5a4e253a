/*
 * Maps an experimental promotion that has already been materialized onto the child trust pipeline.
 * It first checks the promotion result against the readiness facts. It then runs the readiness,
 * review and authority preflights in that order, and each stage passes its facts and result to the
 * next. The first stage that does not pass ends evaluation: its decision becomes the bridge
 * status, returned with the stage results computed so far. Every returned Result reports each
 * side-effect flag as false, so the only positive outcome is a derived trust request identity.
 */
package org.evrivel.experiment;

import java.util.Objects;

public final class CorrectiveReentryExperimentalTrustPipelineBridge {

    public static final String BRIDGE_VERSION = "ao-reentry-experimental-existing-trust-pipeline-bridge-v1";

    /**
     * Outcomes of evaluate: FORBIDDEN comes only from a direct commit request, and
     * ALLOW_TRUST_REQUEST only when the authority stage allows.
     */
    public enum Status {

        ALLOW_TRUST_REQUEST,
        NEEDS_MORE_EVIDENCE,
        NO_ACTION,
        BLOCK,
        FORBIDDEN
    }

    public record Inputs(
            CorrectiveReentryExistingPromotionPipelineBoundary.Result promotion,
            CorrectiveChildTrustReadinessFacts readinessFacts,
            CorrectiveChildTrustReviewFacts.CurrentState reviewCurrent,
            CorrectiveChildTrustAuthorityFacts.CurrentState authorityCurrent,
            boolean directTrustCommitRequested) {

        /**
         * Null components are rejected here, so evaluate and out can dereference them without
         * further checks.
         */
        public Inputs {
            Objects.requireNonNull(promotion);
            Objects.requireNonNull(readinessFacts);
            Objects.requireNonNull(reviewCurrent);
            Objects.requireNonNull(authorityCurrent);
        }
    }

    public record Result(
            Status status,
            String bridgeIdentity,
            String child,
            String promotionRequestIdentity,
            String evidenceSetIdentity,
            String effectiveScope,
            String runtimeSide,
            CorrectiveChildTrustReadinessPolicy.Result readinessResult,
            CorrectiveChildTrustReviewPolicy.Result reviewResult,
            CorrectiveChildTrustAuthorityPolicy.Result authorityResult,
            boolean trustRequestDerived,
            boolean trustedGranted,
            boolean lifecycleWriteAttempted,
            boolean parentReleased,
            boolean evidenceInherited,
            boolean executionTriggered,
            boolean p2cAttempted,
            boolean permanentApplied) {
    }

    public Result evaluate(Inputs in) {
        // This is checked before anything else, so a direct commit request is FORBIDDEN even when
        // the promotion would otherwise block, and the result carries no stage results.
        if (in.directTrustCommitRequested()) {
            return out(Status.FORBIDDEN, in, null, null, null);
        }
        var p = in.promotion();
        var f = in.readinessFacts();
        // Any single failing condition blocks. The promotion must have reached a committed state,
        // materialized exactly one EXPERIMENTAL promotion event and recorded no side effect. It
        // must also name the same child, registration, request and evidence set as the readiness
        // facts, whose child must be EXPERIMENTAL under a QUARANTINED parent.
        if ((p.status() != CorrectiveReentryExistingPromotionPipelineBoundary.Status.COMMITTED
                && p.status() != CorrectiveReentryExistingPromotionPipelineBoundary.Status.ALREADY_COMMITTED
                && p.status() != CorrectiveReentryExistingPromotionPipelineBoundary.Status.RECONCILED)
                || p.materializedDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                || p.effectivePromotionEvents() != 1
                || p.trustedGranted()
                || p.parentReleased()
                || p.evidenceInherited()
                || p.executionTriggered()
                || p.p2cAttempted()
                || p.permanentApplied()
                || !p.child().equals(f.childCandidateId().value())
                || !p.registrationIdentity().equals(f.registrationIdentity())
                || !p.promotionRequestIdentity().equals(f.promotionProvenanceIdentity())
                || !p.evidenceSetIdentity().equals(f.evidenceSetIdentity())
                || f.childDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                || f.parentDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return out(Status.BLOCK, in, null, null, null);
        }
        var readiness = new CorrectiveChildTrustReadinessPreflight().evaluate(f);
        // Only READY_FOR_TRUST_REVIEW continues; NEEDS_MORE_EVIDENCE keeps its meaning, and every
        // other readiness decision becomes NO_ACTION.
        if (readiness.decision() != CorrectiveChildTrustReadinessPolicy.Decision.READY_FOR_TRUST_REVIEW) {
            return out(
                    readiness.decision() == CorrectiveChildTrustReadinessPolicy.Decision.NEEDS_MORE_EVIDENCE
                            ? Status.NEEDS_MORE_EVIDENCE
                            : Status.NO_ACTION,
                    in,
                    readiness,
                    null,
                    null);
        }
        CorrectiveChildTrustReviewFacts reviewFacts;
        // Any RuntimeException from the capture becomes BLOCK, carrying the readiness result
        // already computed; the exception itself is discarded.
        try {
            reviewFacts = CorrectiveChildTrustReviewFacts.capture(
                    f,
                    readiness,
                    in.reviewCurrent());
        } catch (RuntimeException stale) {
            return out(Status.BLOCK, in, readiness, null, null);
        }
        var review = new CorrectiveChildTrustReviewPreflight().evaluate(reviewFacts);
        // Same mapping as the readiness step, keyed on ELIGIBLE_FOR_PRODUCTIVE_TRUST_GATE.
        if (review.decision() != CorrectiveChildTrustReviewPolicy.Decision.ELIGIBLE_FOR_PRODUCTIVE_TRUST_GATE) {
            return out(
                    review.decision() == CorrectiveChildTrustReviewPolicy.Decision.NEEDS_MORE_EVIDENCE
                            ? Status.NEEDS_MORE_EVIDENCE
                            : Status.NO_ACTION,
                    in,
                    readiness,
                    review,
                    null);
        }
        CorrectiveChildTrustAuthorityFacts authorityFacts;
        // As with the review capture, a thrown RuntimeException blocks and keeps the readiness and
        // review results.
        try {
            authorityFacts = CorrectiveChildTrustAuthorityFacts.capture(
                    reviewFacts,
                    review,
                    in.authorityCurrent());
        } catch (RuntimeException stale) {
            return out(Status.BLOCK, in, readiness, review, null);
        }
        var authority = new CorrectiveChildTrustAuthorityPreflight().evaluate(authorityFacts);
        // ALLOW_TRUST_REQUEST passes through, DEFER is reported as NEEDS_MORE_EVIDENCE, and any
        // other authority decision blocks.
        var status = authority.decision() == CorrectiveChildTrustAuthorityPolicy.Decision.ALLOW_TRUST_REQUEST
                ? Status.ALLOW_TRUST_REQUEST
                : authority.decision() == CorrectiveChildTrustAuthorityPolicy.Decision.DEFER
                        ? Status.NEEDS_MORE_EVIDENCE
                        : Status.BLOCK;
        return out(status, in, readiness, review, authority);
    }

    /**
     * Builds every Result. Stages that did not run are passed as null, and those nulls decide
     * which scope and request identity are reported.
     */
    private static Result out(
            Status status,
            Inputs in,
            CorrectiveChildTrustReadinessPolicy.Result readiness,
            CorrectiveChildTrustReviewPolicy.Result review,
            CorrectiveChildTrustAuthorityPolicy.Result authority) {
        var f = in.readinessFacts();
        // Without an authority result, the scope comes from the readiness facts.
        var scope = authority == null ? f.effectiveScope() : authority.effectiveScope();
        var request = authority == null ? "" : authority.trustRequestIdentity();
        // Even under ALLOW_TRUST_REQUEST, no request counts as derived if the authority supplied a
        // blank request identity.
        var derived = status == Status.ALLOW_TRUST_REQUEST && !request.isBlank();
        // Hashes the version, the promotion, the facts, each stage identity, the request and the
        // status, with empty strings for stages that did not run. A FORBIDDEN result therefore
        // hashes a string ending "<facts identity>|||||FORBIDDEN", which differs from a BLOCK on
        // the same inputs.
        var identity = "sha256:" + ContractValues.sha256(
                BRIDGE_VERSION + "|" + in.promotion().handoffIdentity()
                + "|" + in.promotion().promotionRequestIdentity() + "|" + f.identity()
                + "|" + (readiness == null ? "" : readiness.decisionIdentity())
                + "|" + (review == null ? "" : review.reviewIdentity())
                + "|" + (authority == null ? "" : authority.decisionIdentity())
                + "|" + request + "|" + status);
        // promotionRequestIdentity is taken from the readiness facts; the guard in evaluate ties
        // it to the promotion's request identity on every path except FORBIDDEN, which returns
        // before that check. Every flag after trustRequestDerived is fixed false here.
        return new Result(
                status,
                identity,
                f.childCandidateId().value(),
                f.promotionProvenanceIdentity(),
                f.evidenceSetIdentity(),
                scope,
                f.runtimeSide().name(),
                readiness,
                review,
                authority,
                derived,
                false,
                false,
                false,
                false,
                false,
                false,
                false);
    }
}
