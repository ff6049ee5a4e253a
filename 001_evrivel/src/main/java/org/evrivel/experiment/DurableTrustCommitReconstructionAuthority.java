/*
 * Rebuilds the outcome of an earlier general trust commit from durable state, writing nothing. It
 * finds the trust event by request identity and the committed receipt for it, then checks the
 * receipt against the event's fields and recomputed hash. From the receipt it rebuilds the request
 * and requires that its identity round-trips, and it requires the current lifecycle to show the
 * candidate TRUSTED under the same scope. Passing all checks yields an `ALREADY_COMMITTED` commit
 * result and a reconstruction hash. A missing receipt gives `LEGACY_RECONSTRUCTION_UNAVAILABLE`,
 * and every other failure, including exceptions, gives `BLOCKED`.
 */
package org.evrivel.experiment;

import java.io.IOException;

public final class DurableTrustCommitReconstructionAuthority {
    public enum Status {
        RECONSTRUCTED, LEGACY_RECONSTRUCTION_UNAVAILABLE, BLOCKED
    }

    /**
     * Results built through `result` always report no receipt write, no lifecycle write and no
     * surveillance.
     */
    public record Result(Status status,
            GeneralAutonomousTrustCommitBoundary.Result commit,
            GeneralTrustedScopeRequest request,
            TrustedCommitReceiptStore.Receipt receipt,
            String reconstructionIdentity,
            boolean receiptWrite,
            boolean lifecycleWrite,
            boolean surveillance,
            String detail) {}

    public Result reconstruct(String requestIdentity, CandidateDispositionEventStore events,
            TrustedCommitReceiptStore receipts, CoherentDecisionInputSnapshot coherent) {
        // The lifecycle view must be ready, not stale, and present before either store is read.
        if (requestIdentity == null || requestIdentity.isBlank()
                || events == null || receipts == null || coherent == null
                || !coherent.ready() || coherent.stale() || coherent.lifecycle() == null) {
            return blocked("complete current durable authority required");
        }
        try {
            // The first event whose id equals the request identity is used. Only an autonomous
            // general scoped-trust event with a scope qualifies.
            var strict = events.inspectStrict();
            var event = strict.events().stream().filter(e -> e.eventId().equals(requestIdentity))
                    .findFirst().orElse(null);
            if (event == null
                    || event.eventType() != CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION
                    || event.source() != CandidateDispositionEvent.Source.AUTONOMOUS_GENERAL_TRUST
                    || event.trustedAuthorityScope() == null) {
                return blocked("exact general trust event absent");
            }
            var inspection = receipts.inspect();
            // A corrupt receipt store blocks reconstruction even if the wanted entry could be
            // read.
            if (inspection.health() == TrustedCommitReceiptStore.Health.CORRUPT) {
                return blocked("trusted commit receipt authority corrupt");
            }
            var entry = inspection.entries().get(requestIdentity);
            // A matching event with no receipt entry is reported apart from `BLOCKED`, with an
            // empty reconstruction identity.
            if (entry == null) {
                return result(Status.LEGACY_RECONSTRUCTION_UNAVAILABLE, null, null, null, "",
                        "legacy trust event has no forward-only receipt");
            }
            if (entry.state() != TrustedCommitReceiptStore.State.COMMITTED) {
                return blocked("trusted commit receipt is not committed");
            }
            var receipt = entry.receipt();
            // The event hash is recomputed from the stored event, so the receipt must match the
            // event's current content.
            var eventHash = new CandidateDispositionEventCodec().eventHash(event);
            if (!receipt.eventIdentity().equals(event.eventId())
                    || !receipt.eventHash().equals(eventHash)
                    || !receipt.candidateId().equals(event.candidateId().value())
                    || !receipt.evidenceIdentity().equals(event.evidenceReference())
                    || !receipt.scopeIdentity().equals(event.trustedAuthorityScope().identity())
                    || !receipt.scopeCanonical().equals(event.trustedAuthorityScope().canonicalForm())) {
                return blocked("receipt and trust event binding mismatch");
            }
            // An unknown runtime side name makes `valueOf` throw `IllegalArgumentException`, which
            // the catch turns into `BLOCKED`.
            var request = new GeneralTrustedScopeRequest(event.candidateId(),
                    receipt.registrationIdentity(), receipt.context(),
                    CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(receipt.runtimeSide()),
                    receipt.sourceIdentity(), receipt.evidenceIdentity(),
                    receipt.readinessDecisionIdentity(), event.trustedAuthorityScope(),
                    receipt.requestBinding());
            // The rebuilt request must derive exactly the identity that was asked for.
            if (!request.requestIdentity().equals(requestIdentity)) {
                return blocked("canonical trust request binding mismatch");
            }
            // The lifecycle is looked up by candidate id value, and its scope must equal the
            // receipt's scope identity.
            var lifecycle = coherent.lifecycle().candidates().get(event.candidateId().value());
            if (lifecycle == null
                    || lifecycle.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                    || lifecycle.authorityScope() == null
                    || !lifecycle.authorityScope().identity().equals(receipt.scopeIdentity())) {
                return blocked("current lifecycle is not the exact durable TRUSTED scope");
            }
            // The event count reported is the size of the whole strict event list, not just this
            // candidate's events.
            var commit = new GeneralAutonomousTrustCommitBoundary.Result(
                    GeneralAutonomousTrustCommitBoundary.Status.ALREADY_COMMITTED,
                    requestIdentity, event.candidateId().value(), event.source().name(),
                    "TRUSTED", receipt.scopeIdentity(), strict.events().size(),
                    false, false, false, false, false,
                    "exact general scope-bound trust event reconstructed");
            // The identity binds the receipt identity, the recomputed event hash and the request
            // identity.
            String reconstruction = "sha256:" + ContractValues.sha256(
                    "durable-trust-reconstruction-v1|" + receipt.identity()
                            + "|" + eventHash + "|" + commit.requestIdentity());
            return result(Status.RECONSTRUCTED, commit, request, receipt, reconstruction,
                    "durable general trust commit reconstructed");
        } catch (IOException | RuntimeException failure) {
            // The exception message is appended as it is, so a message-less exception shows `null`
            // in the detail.
            return blocked("durable trust reconstruction unavailable: " + failure.getMessage());
        }
    }

    private static Result blocked(String detail) {
        return result(Status.BLOCKED, null, null, null, "", detail);
    }

    private static Result result(Status status, GeneralAutonomousTrustCommitBoundary.Result commit,
            GeneralTrustedScopeRequest request, TrustedCommitReceiptStore.Receipt receipt,
            String identity, String detail) {
        return new Result(status, commit, request, receipt, identity, false, false, false, detail);
    }
}
