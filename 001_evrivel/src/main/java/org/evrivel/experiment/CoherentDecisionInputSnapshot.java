/*
 * Immutable record of one published generation: status, generation id, source identity, both store
 * health values, the optional Knowledge and Lifecycle snapshots, and refresh metadata. The
 * canonical constructor enforces the publication rules. Health, sources and status are required,
 * numbers must be non-negative, and the two data snapshots appear together or not at all. READY
 * needs them and DEGRADED forbids them. SourceTuple normalizes its own hashes and counts the same
 * way, and unavailable gives the empty tuple used when nothing was verified.
 */
package org.evrivel.experiment;

import java.util.Objects;
import java.util.Optional;

/**
 * Published provenance for one ledger/Knowledge/lifecycle generation.
 */
public record CoherentDecisionInputSnapshot(
        Status status,
        long generationId,
        SourceTuple sources,
        CandidateKnowledgeStore.Health knowledgeHealth,
        CandidateLifecycleStore.Health lifecycleHealth,
        CandidateKnowledgeSnapshot knowledge,
        CandidateLifecycleMaterializedSnapshot lifecycle,
        String refreshReason,
        long refreshedAtEpochMs,
        int refreshAttempts,
        long lastReadyGenerationId,
        String detail
) {
    /**
     * READY must carry both data snapshots and DEGRADED must carry neither. STALE may carry both
     * or neither, since the constructor only forbids a half pair.
     */
    public enum Status { READY, STALE, DEGRADED }

    /** Source identity published on every ready generation, including an explicit unavailable tuple. */
    public record SourceTuple(
            String ledgerHash,
            long ledgerByteLength,
            long ledgerRecordCount,
            String knowledgePayloadHash,
            String eventLogHash,
            long eventLogByteLength,
            long eventCount,
            String lifecyclePayloadHash
    ) {
        /**
         * Null hashes become empty strings and negative lengths or counts are rejected, so an
         * unavailable tuple is recognized by its empty hashes rather than by nulls.
         */
        public SourceTuple(
                String ledgerHash,
                long ledgerByteLength,
                long ledgerRecordCount,
                String knowledgePayloadHash,
                String eventLogHash,
                long eventLogByteLength,
                long eventCount,
                String lifecyclePayloadHash
        ) {
            this.ledgerHash = text(ledgerHash);
            this.knowledgePayloadHash = text(knowledgePayloadHash);
            this.eventLogHash = text(eventLogHash);
            this.lifecyclePayloadHash = text(lifecyclePayloadHash);
            if (ledgerByteLength < 0 || ledgerRecordCount < 0
                    || eventLogByteLength < 0 || eventCount < 0) {
                throw new IllegalArgumentException("source counts must be non-negative");
            }
            this.ledgerByteLength = ledgerByteLength;
            this.ledgerRecordCount = ledgerRecordCount;
            this.eventLogByteLength = eventLogByteLength;
            this.eventCount = eventCount;
        }

        /**
         * All hashes are empty and all counts zero; the publisher uses this at startup and
         * whenever a refresh degrades.
         */
        public static SourceTuple unavailable() {
            return new SourceTuple("", 0, 0, "", "", 0, 0, "");
        }

        private static String text(String value) { return value == null ? "" : value; }
    }

    /**
     * Null reason and detail become empty strings before any check. Negative generation, time,
     * attempt and last-ready values are rejected, but generation 0 is accepted for the startup
     * snapshot.
     */
    public CoherentDecisionInputSnapshot(
            Status status,
            long generationId,
            SourceTuple sources,
            CandidateKnowledgeStore.Health knowledgeHealth,
            CandidateLifecycleStore.Health lifecycleHealth,
            CandidateKnowledgeSnapshot knowledge,
            CandidateLifecycleMaterializedSnapshot lifecycle,
            String refreshReason,
            long refreshedAtEpochMs,
            int refreshAttempts,
            long lastReadyGenerationId,
            String detail
    ) {
        this.status = Objects.requireNonNull(status, "status");
        this.sources = Objects.requireNonNull(sources, "sources");
        this.knowledgeHealth = Objects.requireNonNull(knowledgeHealth, "knowledgeHealth");
        this.lifecycleHealth = Objects.requireNonNull(lifecycleHealth, "lifecycleHealth");
        refreshReason = refreshReason == null ? "" : refreshReason;
        detail = detail == null ? "" : detail;
        if (generationId < 0 || refreshedAtEpochMs < 0
                || refreshAttempts < 0 || lastReadyGenerationId < 0) {
            throw new IllegalArgumentException("generation/refresh metadata must be non-negative");
        }
        // Checked first, so a lone knowledge or lifecycle snapshot is refused for every status,
        // STALE included.
        if ((knowledge == null) != (lifecycle == null)) {
            throw new IllegalArgumentException("knowledge and lifecycle must be published together");
        }
        if (status == Status.READY && (knowledge == null || lifecycle == null)) {
            throw new IllegalArgumentException("READY requires both coherent snapshots");
        }
        if (status == Status.DEGRADED && (knowledge != null || lifecycle != null)) {
            throw new IllegalArgumentException("DEGRADED cannot publish partial or stale decision data");
        }
        this.knowledge = knowledge;
        this.lifecycle = lifecycle;
        this.refreshReason = refreshReason;
        this.detail = detail;
        this.generationId = generationId;
        this.refreshedAtEpochMs = refreshedAtEpochMs;
        this.refreshAttempts = refreshAttempts;
        this.lastReadyGenerationId = lastReadyGenerationId;
    }

    /**
     * STALE reports false here even though it may still carry the previous data.
     */
    public boolean ready() { return status == Status.READY; }
    public boolean stale() { return status == Status.STALE; }

    /**
     * Empty for DEGRADED and for a STALE snapshot without data.
     */
    public Optional<CandidateKnowledgeSnapshot> knowledgeOptional() {
        return Optional.ofNullable(knowledge);
    }

    public Optional<CandidateLifecycleMaterializedSnapshot> lifecycleOptional() {
        return Optional.ofNullable(lifecycle);
    }
}
