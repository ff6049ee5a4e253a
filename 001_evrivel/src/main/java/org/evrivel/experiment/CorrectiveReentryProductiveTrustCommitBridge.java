/*
 * Commits scoped trust for an experimental corrective child whose parent stays quarantined, after
 * re-checking the trust request against the current authority facts. commit first refuses any
 * request for parent release, execution, p2c or permanent apply. It then checks the request
 * against a re-evaluated authority policy and the commit state before delegating to the child
 * trust commit boundary, with a recapture supplier. The boundary's status is mapped to this
 * bridge's status, and the stored scoped-trust events for the request are counted alongside.
 */
package org.evrivel.experiment;

import java.util.Objects;
import java.util.function.Supplier;

public final class CorrectiveReentryProductiveTrustCommitBridge {
    /**
     * FORBIDDEN is used only for the four disallowed side requests. STALE corresponds to the
     * commit boundary's STALE_DISCARDED, and FAILED covers every commit status not mapped
     * explicitly.
     */
    public enum Status { COMMITTED, ALREADY_COMMITTED, RECONCILED, STALE, BLOCKED, FORBIDDEN, FAILED }

    public record CommitState(CorrectiveChildTrustAuthorityFacts facts, String lifecycleBase,
                              String registrationIdentity, String lineageIdentity,
                              String currentLineageIdentity) {
        /**
         * Facts must be present, and each text field must pass ContractValues.requireText. The
         * value that requireText returns is the one kept.
         */
        public CommitState {
            Objects.requireNonNull(facts);
            lifecycleBase = ContractValues.requireText(lifecycleBase, "lifecycle base");
            registrationIdentity = ContractValues.requireText(registrationIdentity, "registration");
            lineageIdentity = ContractValues.requireText(lineageIdentity, "lineage");
            currentLineageIdentity = ContractValues.requireText(currentLineageIdentity, "current lineage");
        }
    }

    public record Inputs(CorrectiveReentryExperimentalTrustPipelineBridge.Result trustRequest,
                         CommitState initial,
                         Supplier<CommitState> recapture, TrustedAuthorityScope requestedScope,
                         boolean parentReleaseRequested, boolean executionRequested,
                         boolean p2cRequested, boolean permanentApplyRequested,
                         CandidateDispositionEventStore events, CorrectiveChildTrustReceiptStore receipts,
                         long epochMs) {
        /**
         * Every collaborator is mandatory, and epochMs must be zero or more. The four requested
         * flags are not checked here; commit rejects them itself.
         */
        public Inputs {
            Objects.requireNonNull(trustRequest);
            Objects.requireNonNull(initial);
            Objects.requireNonNull(recapture);
            Objects.requireNonNull(requestedScope);
            Objects.requireNonNull(events);
            Objects.requireNonNull(receipts);
            if (epochMs < 0L) throw new IllegalArgumentException("epoch");
        }
    }

    /**
     * effectiveTrustEvents counts the stored scoped-trust events for this request, read after the
     * commit. The parentReleased through permanentApplied flags are always false.
     */
    public record Result(Status status, String trustRequestIdentity, String child, String scope,
                         String scopeIdentity, CorrectiveChildTrustCommitBoundary.Status commitStatus,
                         String materializedDisposition, String materializedScopeIdentity,
                         long effectiveTrustEvents, boolean trustedGranted,
                         boolean parentReleased, boolean evidenceInherited, boolean executionTriggered,
                         boolean p2cAttempted, boolean permanentApplied) {}

    /**
     * The forbidden-flag check runs first, so such a request is refused even when its trust
     * request would otherwise be blocked.
     */
    public Result commit(Inputs in) {
        if (in.parentReleaseRequested() || in.executionRequested()
                || in.p2cRequested() || in.permanentApplyRequested()) {
            return blocked(Status.FORBIDDEN, in, null);
        }
        CorrectiveReentryExperimentalTrustPipelineBridge.Result trust = in.trustRequest();
        CommitState state = in.initial();
        CorrectiveChildTrustAuthorityFacts facts = state.facts();
        CorrectiveChildTrustAuthorityPolicy.Result authority = trust.authorityResult();
        // Every field the trust request carries must match the current facts, and the re-run
        // authority policy must reproduce the same result. The child must be EXPERIMENTAL with a
        // QUARANTINED parent, and the commit state's registration and lineage must be current. Any
        // mismatch yields BLOCKED without touching the stores.
        if (trust.status() != CorrectiveReentryExperimentalTrustPipelineBridge.Status.ALLOW_TRUST_REQUEST
                || !trust.trustRequestDerived() || authority == null
                || authority.decision() != CorrectiveChildTrustAuthorityPolicy.Decision.ALLOW_TRUST_REQUEST
                || !new CorrectiveChildTrustAuthorityPolicy().evaluate(facts).equals(authority)
                || !trust.child().equals(facts.currentChild().value())
                || !trust.promotionRequestIdentity().equals(facts.currentPromotion())
                || !trust.evidenceSetIdentity().equals(facts.currentEvidenceSet())
                || !trust.effectiveScope().equals(facts.effectiveScope())
                || !trust.runtimeSide().equals(facts.runtimeSide().name())
                || !authority.trustRequestIdentity().equals(trust.authorityResult().trustRequestIdentity())
                || facts.currentDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                || facts.parentDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || !state.registrationIdentity().equals(facts.currentRegistration())
                || !state.lineageIdentity().equals(state.currentLineageIdentity())
                || !in.requestedScope().equals(facts.requestedScope())) return blocked(Status.BLOCKED, in, null);

        // The initial capture is built from the same facts just checked. fresh(in) is handed over
        // as the commit boundary's recapture source.
        CorrectiveChildTrustCommitBoundary.Capture initial =
                CorrectiveChildTrustCommitBoundary.Capture.create(facts, state.lifecycleBase());
        CorrectiveChildTrustCommitBoundary.Result result =
                new CorrectiveChildTrustCommitBoundary().commit(new CorrectiveChildTrustCommitBoundary.Inputs(
                        authority, initial, () -> fresh(in), in.events(), in.receipts(), in.epochMs()));
        // Any commit status without an explicit case maps to FAILED through default.
        Status outcome = switch (result.status()) {
            case COMMITTED -> Status.COMMITTED;
            case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
            case RECONCILED -> Status.RECONCILED;
            case STALE_DISCARDED -> Status.STALE;
            case BLOCKED -> Status.BLOCKED;
            default -> Status.FAILED;
        };
        // The count is read after the commit returns, and an event store failure yields zero
        // instead of failing the result.
        long count = count(in, trust.authorityResult().trustRequestIdentity());
        return new Result(outcome, result.request(), result.child(), result.scope(), result.scopeIdentity(),
                result.status(), result.materializedDisposition(), result.materializedScopeIdentity(),
                count, result.trustedGranted(), false, false, false, false, false);
    }

    /**
     * Returns null when the supplier throws or returns null, or when the recaptured registration
     * or lineage identity no longer matches its current value.
     */
    private CorrectiveChildTrustCommitBoundary.Capture fresh(Inputs in) {
        try {
            CommitState s = in.recapture().get();
            if (s == null || !s.registrationIdentity().equals(s.facts().currentRegistration())
                    || !s.lineageIdentity().equals(s.currentLineageIdentity())) return null;
            return CorrectiveChildTrustCommitBoundary.Capture.create(s.facts(), s.lifecycleBase());
        } catch (RuntimeException e) { return null; }
    }

    /**
     * Only SCOPED_TRUST_REPRESENTATION events whose event id equals the trust request identity are
     * counted. Any exception, checked or unchecked, gives 0.
     */
    private static long count(Inputs in, String request) {
        try {
            return in.events().inspectStrict().events().stream()
                    .filter(e -> e.eventType() == CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION
                            && e.eventId().equals(request))
                    .count();
        } catch (Exception e) { return 0L; }
    }

    /**
     * Takes the request and scope identities from the authority result when one is present, and
     * empty text otherwise. Nothing is materialized, and every flag is false.
     */
    private static Result blocked(Status status, Inputs in,
                                  CorrectiveChildTrustCommitBoundary.Status commit) {
        CorrectiveReentryExperimentalTrustPipelineBridge.Result trust = in.trustRequest();
        CorrectiveChildTrustAuthorityPolicy.Result authority = trust.authorityResult();
        String request = authority == null ? "" : authority.trustRequestIdentity();
        return new Result(status, request, trust.child(), trust.effectiveScope(),
                authority == null ? "" : authority.scopeIdentity(), commit,
                "", "", 0L, false, false, false, false, false, false);
    }
}
