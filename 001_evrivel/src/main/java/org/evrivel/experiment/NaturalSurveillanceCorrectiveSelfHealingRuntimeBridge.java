/*
 * Drives one quarantined corrective re-entry run from a regression-response review, its quarantine
 * commit and its revalidation completion, ending in registration of a corrective child through the
 * productive bridge. execute checks inputs and gates, then derives a Prepared registration,
 * recapture and adapted review. It hands those same values to the quarantine commit, corrective
 * review, intent preview, provenance commit, input recovery and productive commit, stopping at the
 * first non-success. Every outcome is a Result built by small factory methods that fill unused
 * identities with empty strings. The only shared state is the last REGISTERED productive result,
 * cleared at the start of each execute.
 */
package org.evrivel.experiment;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Runs quarantined self-healing from one exact durably committed regression-response quarantine.
 * No new quarantine decision is made here; the existing quarantine authority is
 * reused and every child is registered through the existing productive bridge.
 */
public final class NaturalSurveillanceCorrectiveSelfHealingRuntimeBridge {
    /**
     * Outcomes of execute. CORRECTIVE_CHILD_REGISTERED and ALREADY_REGISTERED come only from the
     * productive bridge. HEALTH_FAILURE comes from the quarantine, provenance or productive stage.
     * STALE_OR_MISMATCHED, BLOCKED, DEFERRED and NO_CORRECTIVE_ACTION can each arise at several
     * stages.
     */
    public enum Status {
        CORRECTIVE_CHILD_REGISTERED,
        ALREADY_REGISTERED,
        DEFERRED,
        NO_CORRECTIVE_ACTION,
        STALE_OR_MISMATCHED,
        BLOCKED,
        HEALTH_FAILURE
    }

    /**
     * Holds the productive result only when the most recent execute ended in REGISTERED. It is
     * volatile so another thread reading latestRegisteredProductive sees the write made by the
     * executing thread.
     */
    private volatile GeneratedAuthoritativeSelfHealingProductiveBridge.Result
            latestRegisteredProductive;

    /**
     * Bundles every collaborator for one execute call. epochMs must be zero or more, and initial
     * is the capture the gates are checked against. recapture supplies a fresh capture later, when
     * the productive bridge asks for recovery again.
     */
    public record Inputs(
            SurveillanceCausalRegressionExistingResponseReviewBridge.Result responseReview,
            SurveillanceCausalRegressionExistingResponseCommitBridge.Result responseCommit,
            SurveillanceCausalRevalidationCompletionBindingBridge.Result completion,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            GeneratedCandidateRegistry registryAuthority,
            CandidateCatalog catalog,
            CandidateDispositionEventStore events,
            CorrectiveChildTrustReceiptStore receipts,
            CausalLearningLedgerStore ledger,
            SelfHealingDurableProvenanceStore provenance,
            long epochMs) {
        /**
         * Only recapture is enforced here. Every other null component, and a negative epochMs, is
         * checked in execute and turns into a BLOCKED result rather than an exception.
         */
        public Inputs {
            Objects.requireNonNull(recapture, "recapture");
        }
    }

    /**
     * The outcome record. The identity fields are filled progressively: a run that stops early
     * carries only the identities reached so far, and the rest are empty strings.
     */
    public record Result(
            Status status,
            String responseRequestIdentity,
            String correctiveReviewIdentity,
            String correctiveIntentIdentity,
            String provenanceIdentity,
            String childCandidateId,
            String childSpecIdentity,
            String registrationIdentity,
            boolean provenanceWrite,
            boolean childRegistrationWrite,
            boolean childTrusted,
            boolean childEvidenceInherited,
            boolean childQuarantineInherited,
            boolean reservationCreated,
            boolean experimentStarted,
            boolean parentReleased,
            String detail) {
        /**
         * Normalises null strings to empty strings, so callers can compare identities without null
         * checks.
         */
        public Result {
            if (status == null) throw new IllegalArgumentException("status required");
            responseRequestIdentity = text(responseRequestIdentity);
            correctiveReviewIdentity = text(correctiveReviewIdentity);
            correctiveIntentIdentity = text(correctiveIntentIdentity);
            provenanceIdentity = text(provenanceIdentity);
            childCandidateId = text(childCandidateId);
            childSpecIdentity = text(childSpecIdentity);
            registrationIdentity = text(registrationIdentity);
            detail = text(detail);
            // This check turns any attempt to report a granted trust, inherited evidence or
            // quarantine, a reservation, a started experiment or a released parent into an
            // IllegalArgumentException. Because result() copies these flags straight from the
            // productive bridge, such a report surfaces as a thrown exception from execute instead
            // of a Result.
            if (childTrusted || childEvidenceInherited || childQuarantineInherited
                    || reservationCreated || experimentStarted || parentReleased) {
                throw new IllegalArgumentException("natural corrective trigger cannot grant "
                        + "trust/evidence/quarantine, execute, or release parent");
            }
        }
    }

    /**
     * Runs the corrective path in a fixed order: input checks, the regression-response quarantine
     * commit and completion gates, re-confirmation by the existing quarantine authority, corrective
     * review, intent, durable provenance, input recovery and productive registration. Each stage
     * can stop the run, and no later stage runs after a non-success. The Result constructor throws
     * if the productive bridge reports any trust, evidence, quarantine, reservation, execution or
     * parent release.
     */
    public Result execute(Inputs in) {
        // Cleared first so that every outcome other than REGISTERED, including ALREADY_REGISTERED
        // and thrown exceptions, leaves the accessor empty.
        latestRegisteredProductive = null;
        if (in == null
                || in.responseReview() == null
                || in.responseCommit() == null
                || in.completion() == null
                || in.initial() == null
                || in.registryAuthority() == null
                || in.catalog() == null
                || in.events() == null
                || in.receipts() == null
                || in.ledger() == null
                || in.provenance() == null
                || in.epochMs() < 0L) {
            return blocked("complete natural corrective runtime inputs required");
        }
        // When the review names a candidate, the run is pinned to that candidate before any status
        // gate is evaluated. As a result, a scope-revocation review whose target cannot be
        // observed returns STALE_OR_MISMATCHED rather than NO_CORRECTIVE_ACTION.
        if (in.responseReview().review() != null) {
            String exactCandidateId = in.responseReview().review().candidateId();
            var exactInitial = GeneralTrustedSurveillanceRuntimeResolver
                    .exactOrSupplied(in.initial(), exactCandidateId)
                    .orElse(null);
            // No usable capture for the reviewed candidate means the quarantined target cannot be
            // checked against current state, so the run stops as stale.
            if (exactInitial == null) {
                return stale("exact quarantined trusted target is not currently observable");
            }
            // Kept in a local because `in` is reassigned just below, so the lambda cannot capture
            // `in` itself. The new supplier first tries a capture for the exact candidate id and
            // falls back to the caller's supplier when that Optional is empty.
            var originalRecapture = in.recapture();
            in = new Inputs(
                    in.responseReview(),
                    in.responseCommit(),
                    in.completion(),
                    exactInitial,
                    () -> GeneralTrustedSurveillanceRuntimeResolver.capture(exactCandidateId)
                            .orElseGet(originalRecapture),
                    in.registryAuthority(),
                    in.catalog(),
                    in.events(),
                    in.receipts(),
                    in.ledger(),
                    in.provenance(),
                    in.epochMs());
        }
        // A scope-revocation review is a valid outcome, but it is not routed into this corrective
        // path, so it ends with no action instead of being blocked.
        if (in.responseReview().status()
                == SurveillanceCausalRegressionExistingResponseReviewBridge.Status
                        .SCOPE_REVOCATION_REVIEW_READY) {
            return noAction("scope revocation is intentionally not collapsed into "
                    + "quarantined corrective re-entry");
        }
        // Any other review status, or a missing review, also yields no action. This includes a
        // quarantine-ready status without a review body.
        if (in.responseReview().status()
                != SurveillanceCausalRegressionExistingResponseReviewBridge.Status
                        .QUARANTINE_REVIEW_READY
                || in.responseReview().review() == null) {
            return noAction("only an exact quarantine response enters quarantined self-healing");
        }
        // Both conditions must hold: the commit must report quarantineCommitted, and its status
        // must be QUARANTINE_COMMITTED, ALREADY_COMMITTED or RECONCILED. For example, a
        // QUARANTINE_COMMITTED status with quarantineCommitted false still blocks.
        if (!in.responseCommit().quarantineCommitted() || (
                in.responseCommit().status()
                        != SurveillanceCausalRegressionExistingResponseCommitBridge.Status
                                .QUARANTINE_COMMITTED
                        && in.responseCommit().status()
                                != SurveillanceCausalRegressionExistingResponseCommitBridge.Status
                                        .ALREADY_COMMITTED
                        && in.responseCommit().status()
                                != SurveillanceCausalRegressionExistingResponseCommitBridge.Status
                                        .RECONCILED)) {
            return blocked("durably committed AO55 quarantine required");
        }
        // The completion must carry a binding, because the rollback and recovery facts below read
        // it without further null checks. Its status must also be COMPLETION_BOUND or
        // ALREADY_BOUND.
        if (in.completion().binding() == null || (
                in.completion().status()
                        != SurveillanceCausalRevalidationCompletionBindingBridge.Status
                                .COMPLETION_BOUND
                        && in.completion().status()
                                != SurveillanceCausalRevalidationCompletionBindingBridge.Status
                                        .ALREADY_BOUND)) {
            return blocked("exact completed causal revalidation required");
        }

        // prepare rechecks the capture against the review. A null return means the registration,
        // runtime context or runtime side moved after the response was committed.
        Prepared prepared = prepare(in.responseReview(), in.initial());
        if (prepared == null) {
            return stale("registration/context/runtime-side drift after AO55 commit");
        }
        // The existing quarantine authority is re-run on the adapted review, not trusted from the
        // earlier commit result. Its health and stale outcomes are passed through unchanged, ahead
        // of the generic block.
        var quarantine = new GeneratedTrustedStrategyQuarantineCommitBridge().commit(
                prepared.existingReview(), prepared.registration(), in.initial().registry(),
                prepared.recapture(), in.events(), in.receipts(), in.epochMs());
        if (quarantine.status()
                == GeneratedTrustedStrategyQuarantineCommitBridge.Status.HEALTH_FAILURE) {
            return health(quarantine.detail());
        }
        if (quarantine.status()
                == GeneratedTrustedStrategyQuarantineCommitBridge.Status.STALE_DISCARDED) {
            return stale(quarantine.detail());
        }
        if (quarantine.status()
                != GeneratedTrustedStrategyQuarantineCommitBridge.Status.COMMITTED
                && quarantine.status()
                        != GeneratedTrustedStrategyQuarantineCommitBridge.Status.ALREADY_COMMITTED
                && quarantine.status()
                        != GeneratedTrustedStrategyQuarantineCommitBridge.Status.RECONCILED) {
            return blocked("existing quarantine authority did not confirm AO55 durable response: "
                    + quarantine.detail());
        }
        // A confirmed quarantine is still rejected if its request identity differs from the
        // regression-response commit's. This binds the child to that exact response.
        if (!quarantine.requestIdentity().equals(in.responseCommit().requestIdentity())) {
            return stale("AO55 response identity does not match existing quarantine authority");
        }

        // rollback depends only on rollbackValid. recovery is SUFFICIENT only when rollback is
        // valid and the recovery window has positive length. For example, rollbackValid true with
        // start 100 and end 100 gives rollback SUFFICIENT but recovery UNKNOWN. rollbackValid
        // false gives UNSAFE and UNKNOWN regardless of the timestamps.
        var binding = in.completion().binding();
        var rollback = binding.rollbackValid()
                ? QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus.SUFFICIENT
                : QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus.UNSAFE;
        var recovery = binding.rollbackValid()
                && binding.recoveryEndNs() > binding.recoveryStartNs()
                        ? QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus.SUFFICIENT
                        : QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus.UNKNOWN;
        var correctiveReview = new GeneratedQuarantinedCorrectiveReentryReviewBridge()
                .review(quarantine, prepared.registration(), in.initial().registry(),
                        prepared.recapture(), in.events(), rollback, recovery);
        // BLOCKED stops the run, and INSUFFICIENT defers it with the quarantine and review
        // identities. Any status other than ELIGIBLE ends as no action with those same identities.
        if (correctiveReview.status()
                == GeneratedQuarantinedCorrectiveReentryReviewBridge.Status.BLOCKED) {
            return blocked(correctiveReview.detail());
        }
        if (correctiveReview.status()
                == GeneratedQuarantinedCorrectiveReentryReviewBridge.Status.INSUFFICIENT) {
            return deferred(quarantine.requestIdentity(), correctiveReview.reviewIdentity(),
                    "", "", false, correctiveReview.detail());
        }
        if (correctiveReview.status()
                != GeneratedQuarantinedCorrectiveReentryReviewBridge.Status.ELIGIBLE) {
            return noAction(quarantine.requestIdentity(), correctiveReview.reviewIdentity(),
                    correctiveReview.detail());
        }

        // The intent is only previewed here. NO_INTENT means no action, and anything other than
        // INTENT_READY with a non-null intent is treated as a block, since intent.intent() is
        // dereferenced from here on.
        var intent = new GeneratedCorrectiveReentryIntentBridge().preview(
                correctiveReview, prepared.registration(), in.initial().registry(),
                prepared.recapture());
        if (intent.status() == GeneratedCorrectiveReentryIntentBridge.Status.NO_INTENT) {
            return noAction(quarantine.requestIdentity(), correctiveReview.reviewIdentity(),
                    intent.detail());
        }
        if (intent.status() != GeneratedCorrectiveReentryIntentBridge.Status.INTENT_READY
                || intent.intent() == null) {
            return blocked(intent.detail());
        }

        // The first durable write of this path. Its outcome decides whether later results report
        // provenanceWrite.
        var provenance = new NaturalSelfHealingDurableProvenanceCommitBridge().commit(
                intent, in.completion(), prepared.registration(), in.initial().registry(),
                in.catalog(), prepared.recapture(), in.initial().current(),
                in.initial().coherent(), in.ledger(), in.provenance(), in.epochMs());
        if (provenance.status()
                == NaturalSelfHealingDurableProvenanceCommitBridge.Status.HEALTH_FAILURE) {
            return health(provenance.detail());
        }
        if (provenance.status()
                == NaturalSelfHealingDurableProvenanceCommitBridge.Status.STALE_OR_MISMATCHED) {
            return stale(provenance.detail());
        }
        if (provenance.status() == NaturalSelfHealingDurableProvenanceCommitBridge.Status.BLOCKED) {
            return blocked(provenance.detail());
        }
        // An INSUFFICIENT provenance result defers with an empty provenance identity and
        // provenanceWrite false, even though the intent identity is already known.
        if (provenance.status()
                == NaturalSelfHealingDurableProvenanceCommitBridge.Status.INSUFFICIENT) {
            return deferred(quarantine.requestIdentity(), correctiveReview.reviewIdentity(),
                    intent.intent().identity(), "", false, provenance.detail());
        }

        // Recovery runs against the provenance snapshot taken after the commit above, so it can
        // see the provenance just written. Once provenance exists, a deferral at this stage or
        // later carries that provenance identity and its write flag.
        var recovered = new GeneratedSelfHealingInputRecoveryBridge().recover(
                intent, prepared.registration(), in.initial().registry(), prepared.recapture(),
                in.initial().current(), in.initial().coherent(), in.ledger(), in.catalog(),
                in.provenance().snapshot(), in.epochMs());
        if (recovered.status()
                == GeneratedSelfHealingInputRecoveryBridge.Status.INSUFFICIENT_INPUT) {
            return deferred(quarantine.requestIdentity(), correctiveReview.reviewIdentity(),
                    intent.intent().identity(), provenance.provenanceIdentity(),
                    provenance.durableWrite(), recovered.detail());
        }
        if (recovered.status()
                != GeneratedSelfHealingInputRecoveryBridge.Status.SELF_HEALING_INPUT_READY) {
            return blocked(recovered.detail());
        }
        // Copied because `in` may have been reassigned and is therefore not effectively final,
        // which a lambda requires. The supplier lets the productive bridge repeat input recovery
        // against a fresh capture.
        var exactInputs = in;
        var productive = new GeneratedAuthoritativeSelfHealingProductiveBridge().commit(
                recovered,
                () -> recaptureRecovery(
                        exactInputs, intent, prepared.registration()),
                intent,
                in.registryAuthority(),
                in.catalog());
        // Recorded before the Result is built, and only for REGISTERED. ALREADY_REGISTERED leaves
        // the accessor empty.
        if (productive.status()
                == GeneratedAuthoritativeSelfHealingProductiveBridge.Status.REGISTERED) {
            latestRegisteredProductive = productive;
        }
        // This switch has no default branch, so it must cover every productive status. If that
        // enum gains a constant, this method stops compiling until the new case is mapped. Only
        // REGISTERED reports childRegistrationWrite true.
        return switch (productive.status()) {
            case REGISTERED -> result(
                    Status.CORRECTIVE_CHILD_REGISTERED,
                    quarantine.requestIdentity(), correctiveReview.reviewIdentity(),
                    intent.intent().identity(), provenance.provenanceIdentity(), productive,
                    provenance.durableWrite(), true,
                    productive.detail());
            case ALREADY_REGISTERED -> result(
                    Status.ALREADY_REGISTERED,
                    quarantine.requestIdentity(), correctiveReview.reviewIdentity(),
                    intent.intent().identity(), provenance.provenanceIdentity(), productive,
                    provenance.durableWrite(), false,
                    productive.detail());
            case DEFERRED -> deferred(
                    quarantine.requestIdentity(), correctiveReview.reviewIdentity(),
                    intent.intent().identity(), provenance.provenanceIdentity(),
                    provenance.durableWrite(),
                    productive.detail());
            case STALE_DISCARDED -> stale(productive.detail());
            case HEALTH_FAILURE -> health(productive.detail());
            case BLOCKED -> blocked(productive.detail());
        };
    }

    /**
     * Empty unless the most recent execute on this instance ended in REGISTERED.
     */
    public Optional<GeneratedAuthoritativeSelfHealingProductiveBridge.Result>
            latestRegisteredProductive() {
        return Optional.ofNullable(latestRegisteredProductive);
    }

    /**
     * The productive bridge calls this on demand. It rebuilds recovery from a new capture, using
     * the registration found there rather than the original one, but only when that registration
     * still has the same registration identity. It returns null for a throwing supplier, an
     * unready, incoherent or stale capture, a missing or re-registered candidate, or an unparsable
     * runtime side.
     */
    private GeneratedSelfHealingInputRecoveryBridge.Result recaptureRecovery(
            Inputs in, GeneratedCorrectiveReentryIntentBridge.Result intent,
            GeneratedCandidateRegistration originalRegistration) {
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
        try {
            fresh = in.recapture().get();
        } catch (RuntimeException failure) {
            return null;
        }
        if (fresh == null || !fresh.ready() || fresh.current() == null
                || fresh.coherent() == null || !fresh.coherent().ready()
                || fresh.coherent().stale()) {
            return null;
        }
        var registration = fresh.registry().registrations()
                .get(originalRegistration.candidate().candidateId().value());
        if (registration == null || !registration.registrationIdentity().equals(
                originalRegistration.registrationIdentity())) {
            return null;
        }
        var recapture = recapture(registration, fresh);
        return recapture == null ? null : new GeneratedSelfHealingInputRecoveryBridge().recover(
                intent, registration, fresh.registry(), recapture, fresh.current(),
                fresh.coherent(), in.ledger(), in.catalog(), in.provenance().snapshot(),
                in.epochMs());
    }

    /**
     * Returns null on any drift since the regression-response commit. This covers an unready or
     * stale capture, a missing or re-registered candidate, a canonical runtime context that differs
     * from the current one, an unparsable runtime side, and a response not judged eligible for the
     * quarantine gate.
     */
    private static Prepared prepare(
            SurveillanceCausalRegressionExistingResponseReviewBridge.Result reviewed,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
        // Same readiness rules as recaptureRecovery: the capture and its coherent view must be
        // ready, and the coherent view must not be stale.
        if (reviewed == null || reviewed.review() == null || capture == null
                || !capture.ready() || capture.current() == null || capture.coherent() == null
                || !capture.coherent().ready() || capture.coherent().stale()) {
            return null;
        }
        var review = reviewed.review();
        // Looked up by the candidate id from the review. The registration must still have the
        // reviewed registration identity and a canonical runtime context equal to the current
        // capture's canonical identity.
        var registration = capture.registry().registrations().get(review.candidateId());
        if (registration == null || !registration.registrationIdentity().equals(
                review.registrationIdentity()) || !registration.canonicalRuntimeContext().equals(
                        capture.current().canonicalIdentity())) {
            return null;
        }
        var recapture = recapture(registration, capture);
        if (recapture == null) return null;
        // Only a response already judged eligible for the quarantine gate is adapted
        // into a review for the existing quarantine authority.
        if (review.responseResult().decision()
                != TrustedStrategyRegressionResponsePolicy.Decision.ELIGIBLE_FOR_QUARANTINE_GATE) {
            return null;
        }
        // Builds a QUARANTINE review for the existing quarantine authority from the assessment
        // identity, response identity, revocation request, facts and response result. All five
        // boolean flags are false.
        var existingReview = new GeneratedTrustRegressionReviewBridge.Result(
                GeneratedTrustRegressionReviewBridge.Status.QUARANTINE,
                review.surveillanceResult().assessmentIdentity(),
                review.responseResult().responseIdentity(),
                review.responseResult().revocationRequest(),
                review.responseFacts(), review.responseResult(), false, false, false, false,
                false, "natural surveillance corrective handoff reuses CLOSED quarantine authority");
        // Carries one registration, recapture and adapted review, which every later stage of
        // execute receives so that all of them act on the same registration.
        return new Prepared(registration, recapture, existingReview);
    }

    /**
     * Translates a registration into the recapture key used by the decision-input bridges. valueOf
     * throws for an unknown or null side name, and that exception, like any other runtime failure
     * here, is mapped to null.
     */
    private static GeneratedCandidateModernDecisionInputBridge.Recapture recapture(
            GeneratedCandidateRegistration registration,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
        try {
            var side = CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(
                    registration.runtimeSide());
            return new GeneratedCandidateModernDecisionInputBridge.Recapture(
                    registration.registrationIdentity(),
                    registration.candidate().candidateId().value(),
                    registration.canonicalRuntimeContext(), side,
                    registration.adapterSourceIdentity());
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * Copies child identities and the guarded flags from the productive result.
     * childEvidenceInherited is true whenever the child evidence count is above zero, for example
     * 1. Any true flag makes the Result constructor throw.
     */
    private static Result result(Status status, String response, String review, String intent,
            String provenance,
            GeneratedAuthoritativeSelfHealingProductiveBridge.Result productive,
            boolean provenanceWrite, boolean registrationWrite, String detail) {
        return new Result(status, response, review, intent, provenance,
                productive.childCandidateId(), productive.childSpecIdentity(),
                productive.registrationIdentity(), provenanceWrite, registrationWrite,
                productive.childTrusted(), productive.childEvidenceCount() > 0,
                productive.childQuarantined(), productive.reservationCreated(),
                productive.executionStarted(), productive.parentReleased(), detail);
    }

    /**
     * Deferral never carries child identities or a registration write, but it keeps whatever
     * provenance write already happened.
     */
    private static Result deferred(String response, String review, String intent, String provenance,
            boolean provenanceWrite, String detail) {
        return new Result(Status.DEFERRED, response, review, intent, provenance,
                "", "", "", provenanceWrite, false, false, false, false, false, false,
                false, detail);
    }

    /**
     * Used for no-action outcomes reached before any identity exists.
     */
    private static Result noAction(String detail) {
        return noAction("", "", detail);
    }

    private static Result noAction(String response, String review, String detail) {
        return new Result(Status.NO_CORRECTIVE_ACTION, response, review, "", "", "", "", "",
                false, false, false, false, false, false, false, false, detail);
    }

    /**
     * The stale, blocked and health factories drop all identities and write flags, keeping only
     * the detail text.
     */
    private static Result stale(String detail) {
        return new Result(Status.STALE_OR_MISMATCHED, "", "", "", "", "", "", "",
                false, false, false, false, false, false, false, false, detail);
    }

    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, "", "", "", "", "", "", "",
                false, false, false, false, false, false, false, false, detail);
    }

    private static Result health(String detail) {
        return new Result(Status.HEALTH_FAILURE, "", "", "", "", "", "", "",
                false, false, false, false, false, false, false, false, detail);
    }

    /**
     * Maps null to the empty string and returns any other value unchanged.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Values checked together in prepare, so later stages never re-derive them independently.
     */
    private record Prepared(GeneratedCandidateRegistration registration,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            GeneratedTrustRegressionReviewBridge.Result existingReview) {
    }
}
