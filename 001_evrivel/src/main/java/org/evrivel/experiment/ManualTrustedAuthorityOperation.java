/*
 * Applies a manual-review TRUSTED decision for one candidate in this order: it takes a timestamp
 * from the injected clock, builds an evidence bundle with the factory, turns both into a policy
 * request, and passes that to the authority service's apply. The service's status is translated
 * one-to-one into this class's Status. Only a fresh COMMITTED triggers the callback, and a
 * callback failure leaves the status COMMITTED while adding a retry notice to the detail. Any
 * RuntimeException elsewhere on that path is caught and reported as FAILED_CLOSED, with neither
 * evidence nor an authority result.
 */
package org.evrivel.experiment;

import java.util.Objects;
import java.util.function.LongSupplier;

/** Manual TRUSTED authority request; runs the committed callback after a fresh commit. */
public final class ManualTrustedAuthorityOperation {
    public enum Status {
        COMMITTED,
        ALREADY_COMMITTED,
        DEFERRED,
        BLOCKED,
        NO_OP,
        FAILED_CLOSED
    }

    public record Result(
            Status status,
            String detail,
            ModernDecisionEvidence evidence,
            ManualCandidateAuthorityService.Result authority) {
        public Result {
            if (status == null || detail == null) {
                throw new IllegalArgumentException("complete manual authority result required");
            }
        }

        /**
         * Counts a repeat commit as success alongside a fresh one, so this alone does not tell a
         * caller whether the callback ran.
         */
        public boolean committed() {
            return status == Status.COMMITTED || status == Status.ALREADY_COMMITTED;
        }
    }

    private final ModernDecisionEvidenceFactory evidenceFactory;
    private final ManualCandidateAuthorityService authority;
    private final LongSupplier clock;
    private final Runnable committedCallback;

    public ManualTrustedAuthorityOperation(
            ModernDecisionEvidenceFactory evidenceFactory,
            ManualCandidateAuthorityService authority,
            LongSupplier clock,
            Runnable committedCallback) {
        this.evidenceFactory = Objects.requireNonNull(evidenceFactory, "evidenceFactory");
        this.authority = Objects.requireNonNull(authority, "authority");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.committedCallback = Objects.requireNonNull(committedCallback, "committedCallback");
    }

    /** Applies a manual-review TRUSTED decision; any runtime failure yields FAILED_CLOSED. */
    public Result request(
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            CandidateId candidateId,
            String actorIdentity) {
        try {
            // Negative clock readings are clamped to zero, and the same instant feeds both the
            // policy request and apply.
            long now = Math.max(0L, clock.getAsLong());
            var bundle = evidenceFactory.create(coherent, current, candidateId);
            var request = new ModernCandidateDecisionPolicy.Request(
                    bundle.evidence(), CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED,
                    ModernCandidateDecision.Reason.POSITIVE_CAUSAL_EVIDENCE,
                    ModernCandidateDecision.Actor.MANUAL_REVIEW, now, null);
            var applied = authority.apply(request, coherent,
                    bundle.optimizationValueIdentity(), now);
            var status = map(applied.status());
            // ALREADY_COMMITTED skips the callback, so the refresh runs once per fresh commit.
            if (status == Status.COMMITTED) {
                try {
                    committedCallback.run();
                } catch (RuntimeException refreshFailure) {
                    // The commit has already happened, so the status stays COMMITTED rather than
                    // FAILED_CLOSED and only the detail records the failed refresh.
                    return new Result(status, applied.detail()
                            + "; authority committed but coherent refresh must retry: "
                            + refreshFailure.getMessage(), bundle.evidence(), applied);
                }
            }
            return new Result(status, applied.detail(), bundle.evidence(), applied);
        } catch (RuntimeException failure) {
            // The actor identity is used only in this message, and a null exception message
            // appears as "null" through string concatenation.
            return new Result(Status.FAILED_CLOSED,
                    "manual TRUSTED authority unavailable for " + normalizeActor(actorIdentity)
                            + ": " + failure.getMessage(), null, null);
        }
    }

    /**
     * Null or blank actors become a fixed placeholder, and the rest are trimmed and cut to 128
     * characters, so a 200-character name keeps its first 128.
     */
    private static String normalizeActor(String actor) {
        if (actor == null || actor.isBlank()) {
            return "unknown-manual-actor";
        }
        String value = actor.trim();
        return value.length() <= 128 ? value : value.substring(0, 128);
    }

    private static Status map(ManualCandidateAuthorityService.Status status) {
        return switch (status) {
            case COMMITTED -> Status.COMMITTED;
            case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
            case DEFERRED -> Status.DEFERRED;
            case BLOCKED -> Status.BLOCKED;
            case NO_OP -> Status.NO_OP;
            case FAILED_CLOSED -> Status.FAILED_CLOSED;
        };
    }
}
