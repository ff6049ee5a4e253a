/*
 * Promotes a corrective child to EXPERIMENTAL through the existing commit boundary, but only after
 * recapturing authoritative state and confirming it still equals the recapture the caller
 * supplied. promote refuses forbidden requests first. It then turns the current state into review
 * facts and a commit capture and runs the authority preflight. Next it commits with a supplier
 * that repeats the same capture on demand. Afterwards it reads the event store for the child's
 * materialized disposition and the count of promotion events for the request, and result folds
 * everything into a Result keyed by a hashed handoff identity.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Supplier;

/** Authoritative-capture front door for existing corrective-child promotion. */
public final class CorrectiveReentryExistingPromotionPipelineBoundary {
    /**
     * Hashed as the first field of every handoff identity, so changing it changes all handoff
     * identities.
     */
    public static final String BRIDGE_VERSION =
            "ao-authoritative-recapture-existing-promotion-pipeline-bridge-v1";
    public enum Status { COMMITTED, ALREADY_COMMITTED, RECONCILED, STALE_BLOCKED,
        PREFLIGHT_BLOCKED, FORBIDDEN, FAILED }
    public record AuthoritativePromotionState(
            CorrectiveReentryPromotionReviewAuthoritativeRecaptureAdapter.AuthoritativeObjects reviewObjects,
            CorrectiveChildPromotionAuthorityFacts.CurrentState authorityState,
            String lifecycleBaseIdentity) {
        public AuthoritativePromotionState {
            Objects.requireNonNull(reviewObjects); Objects.requireNonNull(authorityState);
            // Construction throws unless the base identity has the form sha256: followed by 64
            // lowercase hex digits.
            lifecycleBaseIdentity = CorrectiveReentryExistingPromotionPipelineBoundary
                    .hash(lifecycleBaseIdentity);
        }
    }
    public record Inputs(CorrectiveReentryPromotionPipelineBridgeFacts bridgeFacts,
            CorrectiveReentryPromotionPipelineBridgePreflight.Result bridgePreflight,
            CorrectiveReentryPromotionReviewAuthoritativeRecaptureAdapter.Result recapture,
            Supplier<AuthoritativePromotionState> current,
            CandidateLifecycleSnapshot.CandidateDisposition requestedTarget,
            boolean executionRequested, boolean p2cRequested, boolean permanentApplyRequested,
            CandidateDispositionEventStore eventStore, CorrectiveChildPromotionReceiptStore receiptStore,
            long commitEpochMs) {
        public Inputs {
            Objects.requireNonNull(bridgeFacts); Objects.requireNonNull(bridgePreflight);
            Objects.requireNonNull(recapture); Objects.requireNonNull(current);
            Objects.requireNonNull(requestedTarget); Objects.requireNonNull(eventStore);
            Objects.requireNonNull(receiptStore);
            // Zero is accepted; only negative commit times are rejected.
            if (commitEpochMs < 0L) throw new IllegalArgumentException("commit epoch");
        }
    }
    /**
     * The six trailing booleans are always false, and commitStatus is null when no commit ran.
     */
    public record Result(Status status, String handoffIdentity, String recaptureIdentity,
            String child, String registrationIdentity, String lineageIdentity,
            String evidenceSetIdentity, String effectiveScope, String runtimeSide,
            String promotionPreflightIdentity, String promotionRequestIdentity,
            CorrectiveChildPromotionCommitBoundary.Status commitStatus,
            CandidateLifecycleSnapshot.CandidateDisposition materializedDisposition,
            long effectivePromotionEvents, boolean trustedGranted, boolean parentReleased,
            boolean evidenceInherited, boolean executionTriggered, boolean p2cAttempted,
            boolean permanentApplied) {}

    public Result promote(Inputs in) {
        // Any other target, or a request for execution, p2c or permanent apply, is refused before
        // the state supplier is read.
        if (in.requestedTarget() != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                || in.executionRequested() || in.p2cRequested() || in.permanentApplyRequested())
            return blocked(Status.FORBIDDEN, in, null, null, null);
        Captured first = capture(in, read(in.current()));
        // Stale covers a throwing supplier, an adapter that is not ready, a failed fact capture,
        // or a recapture that differs by equals from the one in the inputs.
        if (first == null || !first.recapture().equals(in.recapture()))
            return blocked(Status.STALE_BLOCKED, in, first, null, null);
        var preflight = new CorrectiveChildPromotionAuthorityPreflight().evaluate(first.facts());
        if (preflight.decision()
                != CorrectiveChildPromotionAuthorityPolicy.Decision.ALLOW_PROMOTION_REQUEST)
            return blocked(Status.PREFLIGHT_BLOCKED, in, first, preflight, null);
        // The supplier given to the commit reruns read and capture on each call and yields null
        // when either fails.
        var commit = new CorrectiveChildPromotionCommitBoundary().commit(
                new CorrectiveChildPromotionCommitBoundary.Inputs(preflight,
                        first.commitCapture(), () -> freshCapture(in), in.eventStore(),
                        in.receiptStore(), in.commitEpochMs()));
        // Disposition and count are read back whatever the commit status, so they reflect the
        // stored events even after a stale or blocked commit.
        var disposition = materialized(in.eventStore(), first.facts().review().childCandidateId());
        long count = promotionCount(in.eventStore(), preflight.promotionRequestIdentity());
        Status status = switch (commit.status()) {
            case COMMITTED -> Status.COMMITTED;
            case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
            case RECONCILED -> Status.RECONCILED;
            case STALE_DISCARDED -> Status.STALE_BLOCKED;
            // A blocked commit or a child already at the target both report PREFLIGHT_BLOCKED; any
            // unlisted commit status becomes FAILED.
            case BLOCKED, ALREADY_AT_TARGET -> Status.PREFLIGHT_BLOCKED;
            default -> Status.FAILED;
        };
        return result(status, in, first, preflight, commit, disposition, count);
    }

    /**
     * Returns null instead of throwing for every failure; promote treats null as stale, and
     * freshCapture passes it to the commit.
     */
    private Captured capture(Inputs in, AuthoritativePromotionState state) {
        if (state == null) return null;
        var adapter = new CorrectiveReentryPromotionReviewAuthoritativeRecaptureAdapter();
        // Review objects come from the already-read state, so facts and commit capture rest on a
        // single supplier call.
        var recapture = adapter.adapt(in.bridgeFacts(), in.bridgePreflight(), state::reviewObjects);
        if (recapture.status()
                != CorrectiveReentryPromotionReviewAuthoritativeRecaptureAdapter
                    .Status.READY_FOR_EXISTING_PROMOTION_REVIEW
                || recapture.reviewFacts() == null || recapture.reviewResult() == null) return null;
        // Runtime exceptions from fact capture or Capture.create become null.
        try {
            var facts = CorrectiveChildPromotionAuthorityFacts.capture(recapture.reviewFacts(),
                    recapture.reviewResult(), state.authorityState());
            return new Captured(recapture, facts,
                    CorrectiveChildPromotionCommitBoundary.Capture.create(facts,
                            state.lifecycleBaseIdentity()));
        } catch (RuntimeException invalid) {
            return null;
        }
    }
    private CorrectiveChildPromotionCommitBoundary.Capture freshCapture(Inputs in) {
        var next = capture(in, read(in.current()));
        return next == null ? null : next.commitCapture();
    }
    private static AuthoritativePromotionState read(Supplier<AuthoritativePromotionState> source) {
        try { return source.get(); } catch (RuntimeException failure) { return null; }
    }
    /**
     * A store read failure reports AVAILABLE, the same value blocked uses.
     */
    private static CandidateLifecycleSnapshot.CandidateDisposition materialized(
            CandidateDispositionEventStore store, CandidateId child) {
        try {
            return new CandidateDispositionReducer()
                    .effectiveDisposition(child, store.inspectStrict().events());
        } catch (IOException failure) { return CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE; }
    }
    /**
     * Counts AUTONOMOUS_CORRECTIVE_PROMOTION events whose event id equals the promotion request
     * identity, for example 1 after a single committed promotion; a read failure gives 0.
     */
    private static long promotionCount(CandidateDispositionEventStore store, String request) {
        try { return store.inspectStrict().events().stream().filter(event -> event.eventType()
                == CandidateDispositionEvent.EventType.AUTONOMOUS_CORRECTIVE_PROMOTION
                && event.eventId().equals(request)).count(); }
        catch (IOException failure) { return 0L; }
    }
    /**
     * Blocked results report AVAILABLE and zero events without reading the store.
     */
    private static Result blocked(Status status, Inputs in, Captured captured,
            CorrectiveChildPromotionAuthorityPolicy.Result preflight,
            CorrectiveChildPromotionCommitBoundary.Result commit) {
        return result(status, in, captured, preflight, commit,
                CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE, 0L);
    }
    private static Result result(Status status, Inputs in, Captured captured,
            CorrectiveChildPromotionAuthorityPolicy.Result preflight,
            CorrectiveChildPromotionCommitBoundary.Result commit,
            CandidateLifecycleSnapshot.CandidateDisposition materialized, long count) {
        // Fields come from the recaptured review facts when a capture exists, otherwise from the
        // bridge facts; lineage always comes from the bridge facts.
        var review = captured == null ? null : captured.recapture().reviewFacts();
        String recapture = in.recapture().adapterIdentity();
        String child = review == null ? in.bridgeFacts().currentChildCandidateId()
                : review.childCandidateId().value();
        String reg = review == null ? in.bridgeFacts().registrationIdentity()
                : review.registrationIdentity();
        String lineage = in.bridgeFacts().lineageIdentity();
        String evidence = review == null ? in.bridgeFacts().evidenceSetIdentity()
                : captured.recapture().evidenceSetIdentity();
        String scope = preflight == null ? "" : preflight.effectiveScope();
        String side = review == null ? in.bridgeFacts().currentRuntimeSide() : review.currentRuntimeSide().name();
        String preflightIdentity = preflight == null ? "" : preflight.decisionIdentity();
        String request = preflight == null ? "" : preflight.promotionRequestIdentity();
        // The disposition enters only the handoff hash, as UNKNOWN when no review exists.
        String disposition = review == null ? "UNKNOWN" : review.childDisposition().name();
        // The request identity and status are not hashed, so results that differ only in those
        // share a handoff identity.
        String handoff = "sha256:" + ContractValues.sha256(BRIDGE_VERSION + "|" + recapture
                + "|" + child + "|" + reg + "|" + lineage + "|" + disposition + "|" + evidence
                + "|" + scope + "|" + side + "|" + preflightIdentity);
        return new Result(status, handoff, recapture, child, reg, lineage, evidence, scope,
                side, preflightIdentity, request, commit == null ? null : commit.status(),
                materialized, count, false, false, false, false, false, false);
    }
    private record Captured(CorrectiveReentryPromotionReviewAuthoritativeRecaptureAdapter.Result
            recapture, CorrectiveChildPromotionAuthorityFacts facts,
            CorrectiveChildPromotionCommitBoundary.Capture commitCapture) {}
    private static String hash(String value) {
        value = ContractValues.requireText(value, "lifecycle base");
        // Runs after requireText, and returns the value as requireText gave it.
        if (!value.matches("sha256:[0-9a-f]{64}")) throw new IllegalArgumentException("hash required");
        return value;
    }
}
