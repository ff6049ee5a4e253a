/*
 * Decides whether a manual actor may move a candidate from its current disposition, read from the
 * request's evidence, to a requested one. evaluate first runs shared gates in a fixed order:
 * actor, no-op, superseded source, coherent readiness, staleness, then critical hazard. A
 * per-target switch follows, and it returns the first check that fails. Only a path that passes
 * every check reaches allow, which builds the decision through ModernCandidateDecision.create.
 * Every return builds a Result, whose constructor requires a decision exactly when the outcome is
 * ALLOW, and the class keeps no fields, so calls to evaluate are independent of each other.
 */
package org.evrivel.experiment;

/**
 * Manual authority policy deciding whether a requested candidate disposition transition
 * is allowed, deferred, blocked or already effective. Only an allowed transition carries
 * a decision.
 */
public final class ModernCandidateDecisionPolicy {
    /**
     * evaluate returns DEFER when readiness or evidence thresholds fall short, and BLOCK when the
     * actor, decision reason, source disposition or hazard rule rules the move out.
     */
    public enum Outcome { ALLOW, DEFER, BLOCK, NO_OP }

    /**
     * DECISION_REASON_MISMATCH and INVALID_TRANSITION are returned by several target branches, so
     * the Result detail string is what tells which check produced them.
     */
    public enum Reason {
        ALLOWED,
        ALREADY_EFFECTIVE,
        COHERENT_INPUT_NOT_READY,
        COHERENT_INPUT_STALE,
        CRITICAL_HAZARD_REQUIRES_QUARANTINE,
        QUARANTINE_REASON_REQUIRED,
        TRUST_REQUIRES_POSITIVE_EVIDENCE,
        TRUST_REQUIRES_REPEATABILITY,
        TRUST_REQUIRES_APPLICABILITY,
        TRUST_REQUIRES_SEMANTIC_SAFETY_ROLLBACK,
        TRUST_REQUIRES_RESOLVED_EXECUTION,
        TRUST_CONTRADICTED,
        REJECTION_REQUIRES_NEGATIVE_EVIDENCE,
        REJECTION_CANNOT_MASK_SAFETY_HAZARD,
        REVERSAL_REQUIRES_EXPLICIT_REVIEW,
        SUPERSESSION_REQUIRES_SUCCESSOR,
        SUPERSEDED_IS_TERMINAL,
        DECISION_REASON_MISMATCH,
        INVALID_TRANSITION,
        ACTOR_NOT_MANUAL
    }

    /**
     * supersedingCandidateId is the only field the constructor lets be null, and only the
     * SUPERSEDED branch reads it. A timestamp of 0 is accepted; only negative values are rejected.
     */
    public record Request(
            ModernDecisionEvidence evidence,
            CandidateLifecycleSnapshot.CandidateDisposition requestedDisposition,
            ModernCandidateDecision.Reason decisionReason,
            ModernCandidateDecision.Actor actor,
            long timestampEpochMs,
            CandidateId supersedingCandidateId
    ) {
        public Request {
            if (evidence == null || requestedDisposition == null || decisionReason == null
                    || actor == null || timestampEpochMs < 0) {
                throw new IllegalArgumentException("complete decision request required");
            }
        }
    }

    /**
     * The constructor ties decision to ALLOW in both directions: ALLOW with a null decision
     * throws, and so does any other outcome carrying a decision.
     */
    public record Result(Outcome outcome, Reason reason, ModernCandidateDecision decision, String detail) {
        public Result {
            if (outcome == null || reason == null || detail == null) throw new IllegalArgumentException("complete policy result required");
            if ((outcome == Outcome.ALLOW) != (decision != null)) throw new IllegalArgumentException("only ALLOW carries a decision");
        }
    }

    /**
     * Gate order decides which outcome wins. Because the actor check comes before the no-op check,
     * a non-manual actor asking for the current disposition is blocked rather than told it is
     * already effective. Because the no-op check comes before the SUPERSEDED gate, asking for
     * SUPERSEDED on an already superseded candidate yields NO_OP.
     */
    public Result evaluate(Request request) {
        if (request == null) throw new IllegalArgumentException("request required");
        ModernDecisionEvidence e = request.evidence();
        CandidateLifecycleSnapshot.CandidateDisposition current = e.currentDisposition();
        CandidateLifecycleSnapshot.CandidateDisposition requested = request.requestedDisposition();
        if (request.actor() != ModernCandidateDecision.Actor.MANUAL_REVIEW
                && request.actor() != ModernCandidateDecision.Actor.ADMINISTRATIVE
                && request.actor() != ModernCandidateDecision.Actor.TEST) {
            return result(Outcome.BLOCK, Reason.ACTOR_NOT_MANUAL, "manual authority actor required");
        }
        if (current == requested) {
            return result(Outcome.NO_OP, Reason.ALREADY_EFFECTIVE, "requested disposition already effective");
        }
        if (current == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED) {
            return result(Outcome.BLOCK, Reason.SUPERSEDED_IS_TERMINAL, "superseded candidate must remain historical");
        }
        // Readiness is checked before staleness, so input that is both not ready and stale reports
        // COHERENT_INPUT_NOT_READY.
        if (!e.coherentReady()) {
            return result(Outcome.DEFER, Reason.COHERENT_INPUT_NOT_READY, "coherent input is not READY");
        }
        if (e.coherentStale()) {
            return result(Outcome.DEFER, Reason.COHERENT_INPUT_STALE, "coherent input is stale");
        }
        // With a critical hazard present, every requested target except QUARANTINED is blocked
        // here, before any per-target reason or source check runs.
        if (e.criticalHazard() && requested != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return result(Outcome.BLOCK, Reason.CRITICAL_HAZARD_REQUIRES_QUARANTINE,
                    "critical semantic/safety/rollback hazard dominates performance");
        }

        return switch (requested) {
            case QUARANTINED -> {
                // Without a critical hazard, only MANUAL_SAFETY_REVIEW can quarantine. With one,
                // the reason must still identify an observed hazard.
                if (!e.criticalHazard() && request.decisionReason() != ModernCandidateDecision.Reason.MANUAL_SAFETY_REVIEW) {
                    yield result(Outcome.DEFER, Reason.QUARANTINE_REASON_REQUIRED,
                            "quarantine requires a concrete hazard or manual safety review");
                }
                // Example: with safetyUnsafe true and semanticFailure false, reason
                // SEMANTIC_HAZARD is blocked here, while SAFETY_HAZARD or MANUAL_SAFETY_REVIEW
                // passes. Quarantine is reachable from any source except SUPERSEDED.
                if (!quarantineReasonMatches(e, request.decisionReason())) {
                    yield result(Outcome.BLOCK, Reason.DECISION_REASON_MISMATCH,
                            "decision reason does not identify the observed quarantine hazard");
                }
                yield allow(request);
            }
            case TRUSTED -> {
                // Checks run in this order: reason, source, resolution, applicability, positive
                // count, breadth, support, contradiction. The first failure wins, so a candidate
                // with zero positives and heterogeneous evidence gets DEFER with
                // TRUST_REQUIRES_POSITIVE_EVIDENCE, not BLOCK with TRUST_CONTRADICTED.
                if (request.decisionReason() != ModernCandidateDecision.Reason.POSITIVE_CAUSAL_EVIDENCE) {
                    yield result(Outcome.BLOCK, Reason.DECISION_REASON_MISMATCH,
                            "TRUSTED requires POSITIVE_CAUSAL_EVIDENCE reason");
                }
                if (current != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL) {
                    yield result(Outcome.BLOCK, Reason.INVALID_TRANSITION,
                            "TRUSTED requires current EXPERIMENTAL authority");
                }
                if (!e.fullyResolved()) {
                    yield result(Outcome.DEFER, Reason.TRUST_REQUIRES_RESOLVED_EXECUTION,
                            "candidate resolution/binding/target is incomplete");
                }
                if (e.applicability() != ApplicabilityClassification.EXACT
                        && e.applicability() != ApplicabilityClassification.STRONG_MATCH) {
                    yield result(Outcome.DEFER, Reason.TRUST_REQUIRES_APPLICABILITY,
                            "applicability is not sufficient for promotion");
                }
                if (e.positiveEligible() == 0) {
                    yield result(Outcome.DEFER, Reason.TRUST_REQUIRES_POSITIVE_EVIDENCE,
                            "positive causal evidence is required");
                }
                // Example: 3 positive eligible results from 1 independent session defer here.
                // Passing needs at least 2 positives, 2 sessions, 1 exact context and 1 target.
                if (e.positiveEligible() < 2 || e.independentSessions() < 2
                        || e.independentExactContexts() < 1 || e.independentTargets() < 1) {
                    yield result(Outcome.DEFER, Reason.TRUST_REQUIRES_REPEATABILITY,
                            "repeatability and evidence breadth are insufficient");
                }
                if (!e.semanticPass() || !e.safetySafe() || !e.rollbackReliable()) {
                    yield result(Outcome.DEFER, Reason.TRUST_REQUIRES_SEMANTIC_SAFETY_ROLLBACK,
                            "semantic, safety and rollback support must all be explicit");
                }
                // Any negative eligible count, heterogeneity or a non-empty information gap list
                // blocks promotion, even when every earlier threshold has been met.
                if (e.negativeEligible() > 0 || e.heterogeneous() || !e.informationGaps().isEmpty()) {
                    yield result(Outcome.BLOCK, Reason.TRUST_CONTRADICTED,
                            "negative, heterogeneous or unresolved evidence contradicts promotion");
                }
                yield allow(request);
            }
            case REJECTED -> {
                if (request.decisionReason() != ModernCandidateDecision.Reason.NEGATIVE_CAUSAL_EVIDENCE) {
                    yield result(Outcome.BLOCK, Reason.DECISION_REASON_MISMATCH,
                            "REJECTED requires NEGATIVE_CAUSAL_EVIDENCE reason");
                }
                if (current != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL) {
                    yield result(Outcome.BLOCK, Reason.INVALID_TRANSITION,
                            "REJECTED requires current EXPERIMENTAL authority");
                }
                if (e.criticalHazard()) {
                    yield result(Outcome.BLOCK, Reason.REJECTION_CANNOT_MASK_SAFETY_HAZARD,
                            "critical hazards require QUARANTINED, not REJECTED");
                }
                // Rejection needs at least one negative and zero positive eligible results. For
                // example, 3 negatives alongside 1 positive defers.
                if (e.negativeEligible() == 0 || e.positiveEligible() > 0) {
                    yield result(Outcome.DEFER, Reason.REJECTION_REQUIRES_NEGATIVE_EVIDENCE,
                            "repeatable negative causal evidence without positive contradiction is required");
                }
                yield allow(request);
            }
            case EXPERIMENTAL -> {
                // From AVAILABLE the only accepted reason is MANUAL_EXPERIMENTAL_REVIEW. From
                // QUARANTINED an explicit reversal reason is needed. From TRUSTED or REJECTED the
                // request falls through to the block below.
                if (current == CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE) {
                    if (request.decisionReason() != ModernCandidateDecision.Reason.MANUAL_EXPERIMENTAL_REVIEW) {
                        yield result(Outcome.BLOCK, Reason.DECISION_REASON_MISMATCH,
                                "EXPERIMENTAL requires MANUAL_EXPERIMENTAL_REVIEW reason");
                    }
                    yield allow(request);
                }
                if (current == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                        && explicitReversal(request.decisionReason())
                        && !e.criticalHazard()) {
                    yield allow(request);
                }
                yield result(Outcome.BLOCK, Reason.REVERSAL_REQUIRES_EXPLICIT_REVIEW,
                        "EXPERIMENTAL reversal requires explicit cleared safety review");
            }
            // AVAILABLE is reachable only from QUARANTINED or REJECTED with
            // VERIFIED_FALSE_POSITIVE or MANUAL_SAFETY_REVIEW. An EXPERIMENTAL or TRUSTED source
            // is blocked.
            case AVAILABLE -> (current == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                    || current == CandidateLifecycleSnapshot.CandidateDisposition.REJECTED)
                    && explicitReversal(request.decisionReason())
                    && !e.criticalHazard()
                    ? allow(request)
                    : result(Outcome.BLOCK, Reason.REVERSAL_REQUIRES_EXPLICIT_REVIEW,
                    "AVAILABLE reversal requires explicit cleared review");
            case SUPERSEDED -> {
                // Only a TRUSTED candidate can be superseded, and only by a non-null successor
                // whose id differs from its own. The reason is checked after those conditions
                // hold, so a wrong reason with a missing successor reports
                // SUPERSESSION_REQUIRES_SUCCESSOR.
                if (current == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                        && request.supersedingCandidateId() != null
                        && !e.candidateId().equals(request.supersedingCandidateId())) {
                    if (request.decisionReason() != ModernCandidateDecision.Reason.REPLACED_BY_SUCCESSOR) {
                        yield result(Outcome.BLOCK, Reason.DECISION_REASON_MISMATCH,
                                "SUPERSEDED requires REPLACED_BY_SUCCESSOR reason");
                    }
                    yield allow(request);
                }
                yield result(Outcome.BLOCK, Reason.SUPERSESSION_REQUIRES_SUCCESSOR,
                        "TRUSTED candidate and distinct successor are required");
            }
            // Catches any requested disposition not handled by a named case above.
            default -> result(Outcome.BLOCK, Reason.INVALID_TRANSITION, "transition is not defined");
        };
    }

    /**
     * Shared by the EXPERIMENTAL and AVAILABLE reversal paths. MANUAL_SAFETY_REVIEW also counts as
     * a quarantine reason, so it is accepted in both directions.
     */
    private static boolean explicitReversal(ModernCandidateDecision.Reason reason) {
        return reason == ModernCandidateDecision.Reason.VERIFIED_FALSE_POSITIVE
                || reason == ModernCandidateDecision.Reason.MANUAL_SAFETY_REVIEW;
    }

    /**
     * MANUAL_SAFETY_REVIEW matches unconditionally; each hazard-specific reason matches only when
     * its own evidence flag is set.
     */
    private static boolean quarantineReasonMatches(ModernDecisionEvidence evidence,
                                                   ModernCandidateDecision.Reason reason) {
        if (reason == ModernCandidateDecision.Reason.MANUAL_SAFETY_REVIEW) return true;
        return (evidence.semanticFailure() && reason == ModernCandidateDecision.Reason.SEMANTIC_HAZARD)
                || (evidence.safetyUnsafe() && reason == ModernCandidateDecision.Reason.SAFETY_HAZARD)
                || (evidence.rollbackFailure() && reason == ModernCandidateDecision.Reason.ROLLBACK_HAZARD);
    }

    /**
     * Passes every request field to create, including a null supersedingCandidateId for
     * non-SUPERSEDED targets. Any exception thrown by create is not caught here and propagates out
     * of evaluate.
     */
    private static Result allow(Request request) {
        return new Result(Outcome.ALLOW, Reason.ALLOWED,
                ModernCandidateDecision.create(request.evidence(), request.requestedDisposition(),
                        request.decisionReason(), request.actor(), request.timestampEpochMs(),
                        request.supersedingCandidateId()),
                "transition allowed by modern decision policy");
    }

    /**
     * Used for every non-ALLOW outcome; passing a null decision satisfies the Result invariant.
     */
    private static Result result(Outcome outcome, Reason reason, String detail) {
        return new Result(outcome, reason, null, detail);
    }
}
