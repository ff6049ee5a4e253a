/*
 * Runs one manual candidate decision through the policy and, only when the policy allows it,
 * records it as a disposition event and rebuilds the lifecycle view from the event log. A
 * non-ALLOW outcome returns at once without touching the store. An allowed decision is hashed and
 * checked against a strict read of the log. An existing event with the same id either confirms an
 * earlier commit or fails closed. Otherwise the evidence must match the coherent snapshot and the
 * log, the candidate's current disposition must equal the decision's previous one, and then the
 * event is appended and the log re-read for materialization. Store and runtime failures inside
 * that sequence become FAILED_CLOSED results.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.List;

/** Applies a policy-allowed manual action and reloads strict replayed authority. */
public final class ManualCandidateAuthorityService {
    /**
     * DEFERRED, BLOCKED and NO_OP come straight from the policy outcome; COMMITTED and
     * ALREADY_COMMITTED mean the event is in the log; FAILED_CLOSED covers conflicts, incoherent
     * evidence and store failures.
     */
    public enum Status {
        COMMITTED,
        ALREADY_COMMITTED,
        DEFERRED,
        BLOCKED,
        NO_OP,
        FAILED_CLOSED
    }

    /**
     * Only status and detail are required; appendResult and materialized stay null on every path
     * that returns before an append or a duplicate confirmation.
     */
    public record Result(
            Status status,
            ModernCandidateDecisionPolicy.Reason policyReason,
            String detail,
            CandidateDispositionEventStore.AppendResult appendResult,
            CandidateLifecycleMaterializedSnapshot materialized) {
        public Result {
            if (status == null || detail == null) {
                throw new IllegalArgumentException("complete result required");
            }
        }
    }

    /**
     * The reducer, codec and materializer are built per service instance, while the store and
     * policy come from the caller.
     */
    private final CandidateDispositionReducer reducer = new CandidateDispositionReducer();
    private final CandidateDispositionEventCodec codec = new CandidateDispositionEventCodec();
    private final CandidateDispositionEventStore store;
    private final CandidateLifecycleMaterializer materializer = new CandidateLifecycleMaterializer();
    private final ModernCandidateDecisionPolicy policy;

    public ManualCandidateAuthorityService(
            CandidateDispositionEventStore store,
            ModernCandidateDecisionPolicy policy) {
        if (store == null || policy == null) {
            throw new IllegalArgumentException("store/policy required");
        }
        this.store = store;
        this.policy = policy;
    }

    /**
     * Null request or coherent input, or a negative epoch, throws before the try block, so the
     * caller gets an exception rather than a FAILED_CLOSED result; a null
     * optimizationValueIdentity is allowed.
     */
    public Result apply(
            ModernCandidateDecisionPolicy.Request request,
            CoherentDecisionInputSnapshot coherent,
            String optimizationValueIdentity,
            long recoveryEpochMs) {
        if (request == null || coherent == null || recoveryEpochMs < 0) {
            throw new IllegalArgumentException(
                    "request/coherent input/non-negative epoch required");
        }
        // The policy call sits outside the try block, so an exception it throws reaches the caller
        // instead of becoming FAILED_CLOSED.
        ModernCandidateDecisionPolicy.Result policyResult = policy.evaluate(request);
        if (policyResult.outcome() != ModernCandidateDecisionPolicy.Outcome.ALLOW) {
            return new Result(
                    map(policyResult.outcome()),
                    policyResult.reason(),
                    policyResult.detail(),
                    null,
                    null);
        }
        ModernCandidateDecision decision = policyResult.decision();
        CandidateDispositionEvent event = CandidateDispositionEvent.fromDecision(decision);
        // The hash is computed once, up front, and serves both the duplicate comparison and the
        // append call.
        String eventHash = codec.eventHash(event);
        try {
            // The strict read is taken before any check so that duplicate detection, the coherence
            // check and the disposition check all see the same log contents.
            CandidateDispositionEventStore.StrictReadResult before =
                    store.inspectStrict();
            // A match is found by event id alone; only the first event with that id is considered.
            CandidateDispositionEvent duplicate =
                    before.events().stream()
                            .filter(existing -> existing.eventId().equals(event.eventId()))
                            .findFirst()
                            .orElse(null);
            if (duplicate != null) {
                // Same id with a different hash means the id already names other content, so
                // nothing is appended.
                if (!codec.eventHash(duplicate).equals(eventHash)) {
                    return new Result(
                            Status.FAILED_CLOSED,
                            policyResult.reason(),
                            "decision identity is already bound to different authority",
                            null,
                            null);
                }
                if (coherent.knowledge() == null) {
                    return new Result(
                            Status.FAILED_CLOSED,
                            policyResult.reason(),
                            "duplicate decision cannot be materialized without knowledge",
                            null,
                            null);
                }
                // A confirmed duplicate skips the coherence check and is materialized from the log
                // as it was read, because no new event is written.
                CandidateLifecycleMaterializedSnapshot snapshot =
                        materializer.materialize(coherent.knowledge(), before.events());
                // The append result is built here, with no call to the store, so the caller sees
                // the same shape of result as a real append that found the event already present.
                CandidateDispositionEventStore.AppendResult append =
                        new CandidateDispositionEventStore.AppendResult(
                                CandidateDispositionEventStore.AppendStatus.ALREADY_COMMITTED,
                                event.eventId(),
                                eventHash,
                                "same decision already committed");
                return new Result(
                        Status.ALREADY_COMMITTED,
                        policyResult.reason(),
                        append.detail(),
                        append,
                        snapshot);
            }
            // On any mismatch this throws IllegalArgumentException, which the catch below turns
            // into FAILED_CLOSED with an "authority unavailable" detail.
            CandidateKnowledgeSnapshot knowledge =
                    requireCoherent(
                            request.evidence(),
                            coherent,
                            optimizationValueIdentity,
                            before);
            CandidateLifecycleSnapshot.CandidateDisposition current =
                    reducer.effectiveDisposition(
                            decision.candidateId(), before.events());
            // If the replayed disposition no longer equals the decision's previous one, the
            // transition is refused as BLOCKED and the policy's reason is replaced with
            // INVALID_TRANSITION.
            if (current != decision.previousDisposition()) {
                return new Result(
                        Status.BLOCKED,
                        ModernCandidateDecisionPolicy.Reason.INVALID_TRANSITION,
                        "evidence current disposition is stale",
                        null,
                        null);
            }
            CandidateDispositionEventStore.AppendResult append =
                    store.append(event, eventHash, recoveryEpochMs);
            // Any append status other than COMMITTED or ALREADY_COMMITTED fails closed; the append
            // result is still returned so its status stays visible.
            if (append.status() != CandidateDispositionEventStore.AppendStatus.COMMITTED
                    && append.status() != CandidateDispositionEventStore.AppendStatus.ALREADY_COMMITTED) {
                return new Result(
                        Status.FAILED_CLOSED,
                        policyResult.reason(),
                        append.detail(),
                        append,
                        null);
            }
            // The log is read again after the append, so the snapshot includes the new event; this
            // uses events(recoveryEpochMs) rather than the strict read.
            List<CandidateDispositionEvent> after = store.events(recoveryEpochMs);
            CandidateLifecycleMaterializedSnapshot snapshot =
                    materializer.materialize(knowledge, after);
            // The store can still report ALREADY_COMMITTED here if it found the event itself, and
            // that is passed through instead of COMMITTED.
            return new Result(
                    append.status() == CandidateDispositionEventStore.AppendStatus.COMMITTED
                            ? Status.COMMITTED
                            : Status.ALREADY_COMMITTED,
                    policyResult.reason(),
                    append.detail(),
                    append,
                    snapshot);
        } catch (IOException | RuntimeException failure) {
            return new Result(
                    Status.FAILED_CLOSED,
                    policyResult.reason(),
                    "authority unavailable: " + failure.getMessage(),
                    null,
                    null);
        }
    }

    /**
     * Checks that the evidence, the coherent snapshot and the live log all describe one boundary,
     * and returns the snapshot's knowledge for materialization. The snapshot must be ready and not
     * stale, and must carry knowledge and a lifecycle. The evidence must be ready and not stale
     * and must agree on generation id, source identity, knowledge and lifecycle payload hashes,
     * and value identity. The log's SHA-256, byte length and event count must equal those recorded
     * in the snapshot sources. The candidate's disposition in the snapshot must also equal the
     * evidence's current disposition.
     */
    private static CandidateKnowledgeSnapshot requireCoherent(
            ModernDecisionEvidence evidence,
            CoherentDecisionInputSnapshot coherent,
            String optimizationValueIdentity,
            CandidateDispositionEventStore.StrictReadResult authority) {
        // A null value identity is compared as empty text, so it only matches evidence whose
        // optimization value identity is empty.
        String valueIdentity =
                optimizationValueIdentity == null ? "" : optimizationValueIdentity;
        if (!coherent.ready()
                || coherent.stale()
                || coherent.knowledge() == null
                || coherent.lifecycle() == null
                || !evidence.coherentReady()
                || evidence.coherentStale()
                || evidence.coherentGenerationId() != coherent.generationId()
                || !evidence.coherentSourceIdentity()
                        .equals(
                                ModernDecisionEvidence.coherentSourceIdentity(
                                        coherent.sources()))
                || !evidence.candidateKnowledgeIdentity()
                        .equals(
                                coherent.sources().knowledgePayloadHash())
                || !evidence.candidateLifecycleIdentity()
                        .equals(
                                coherent.sources().lifecyclePayloadHash())
                || !evidence.optimizationValueIdentity().equals(valueIdentity)
                || !authority.sha256().equals(coherent.sources().eventLogHash())
                || authority.byteLength()
                        != coherent.sources().eventLogByteLength()
                || authority.events().size()
                        != coherent.sources().eventCount()) {
            throw new IllegalArgumentException(
                    "decision evidence is not from the current coherent boundary");
        }
        CandidateLifecycleMaterializedSnapshot.CandidateEntry entry =
                coherent.lifecycle().candidates().get(evidence.candidateId().value());
        // A candidate with no lifecycle entry is treated as AVAILABLE; for example, evidence
        // claiming any other disposition for an untracked candidate is rejected.
        CandidateLifecycleSnapshot.CandidateDisposition coherentDisposition =
                entry == null
                        ? CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
                        : entry.effectiveDisposition();
        if (coherentDisposition != evidence.currentDisposition()) {
            throw new IllegalArgumentException("decision evidence disposition is not coherent");
        }
        return coherent.knowledge();
    }

    /**
     * Only reached for non-ALLOW outcomes; ALLOW is mapped to an exception because an allowed
     * decision must go through the append path.
     */
    private static Status map(ModernCandidateDecisionPolicy.Outcome outcome) {
        return switch (outcome) {
            case DEFER -> Status.DEFERRED;
            case BLOCK -> Status.BLOCKED;
            case NO_OP -> Status.NO_OP;
            case ALLOW -> throw new IllegalArgumentException("ALLOW must append");
        };
    }
}
