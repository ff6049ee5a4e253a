/*
 * Confirms that a newly registered generated candidate has an `AVAILABLE` lifecycle entry, built
 * from existing knowledge and the event log. `materialize` first proves that the registration, the
 * ready registry, the ready knowledge snapshot and a fresh recapture all describe the same
 * candidate. It then asks the lifecycle store to load or rebuild and checks the candidate's
 * effective disposition. Whether the lifecycle file existed before the call decides between
 * `ALREADY_COMMITTED` and `AVAILABLE_COMMITTED`. Every result reports no experimental, trusted,
 * evidence, execution or promotion effect.
 */
package org.evrivel.experiment;

import java.nio.file.Files;
import java.nio.file.Path;

public final class GeneratedRegistrationInitialLifecycleMaterializationBridge {
    public enum Status { AVAILABLE_COMMITTED, ALREADY_COMMITTED, BLOCKED }
    public record Recapture(String candidateId, String specIdentity, String fingerprint,
                            String registrationIdentity, String context, String side,
                            String source, String lineageIdentity) {}
    public record Result(Status status, String candidateId, String disposition, long eventCount,
                         boolean experimental, boolean trusted, boolean evidenceGranted,
                         boolean executed, boolean promoted, String detail) {}

    public synchronized Result materialize(
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot registry,
            CandidateKnowledgeStore.LoadResult knowledge,
            Path eventLog,
            CandidateLifecycleStore lifecycle,
            Recapture now,
            long epochMs
    ) {
        // A negative `epochMs` is rejected together with stale provenance or a missing log or
        // store.
        if (!exact(registration, registry, knowledge, now) || eventLog == null || lifecycle == null || epochMs < 0L)
            return out(Status.BLOCKED, registration, "", 0L, "stale or incomplete registration provenance");
        try {
            // Existence is checked before the load, so the returned status reflects the file's
            // state before this call.
            boolean existed = Files.exists(lifecycle.path());
            var result = lifecycle.loadOrRebuild(knowledge, eventLog, epochMs);
            if (!result.ready()) return out(Status.BLOCKED, registration, "", 0L, result.health().detail());
            // The entry is looked up by the recapture's candidate id, which `exact` has already
            // tied to the registration.
            var entry = result.snapshot().candidates().get(now.candidateId());
            // A missing entry, or any disposition other than `AVAILABLE`, blocks. The actual
            // disposition name and event count are still reported when an entry exists.
            if (entry == null || entry.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE)
                return out(Status.BLOCKED, registration, entry == null ? "" : entry.effectiveDisposition().name(),
                        result.health().sourceDispositionEventCount(), "existing lifecycle is absent or incompatible");
            return out(existed ? Status.ALREADY_COMMITTED : Status.AVAILABLE_COMMITTED, registration, "AVAILABLE",
                    result.health().sourceDispositionEventCount(), "existing lifecycle materialized from knowledge and event authority");
        } catch (RuntimeException failure) {
            // Only the exception's simple class name is reported as detail.
            return out(Status.BLOCKED, registration, "", 0L, failure.getClass().getSimpleName());
        }
    }

    /**
     * The lineage identity here hashes the lineage object's whole string form, prefixed with
     * "sha256:".
     */
    public static Recapture capture(GeneratedCandidateRegistration g) {
        return new Recapture(g.candidate().candidateId().value(), g.strategySpec().identity().value(),
                GeneratedCandidateSemanticFingerprint.of(g.strategySpec()), g.registrationIdentity(),
                g.canonicalRuntimeContext(), g.runtimeSide(), g.adapterSourceIdentity(),
                "sha256:" + ContractValues.sha256(g.strategySpec().lineage().toString()));
    }

    private static boolean exact(GeneratedCandidateRegistration g, GeneratedCandidateRegistry.Snapshot registry,
                                 CandidateKnowledgeStore.LoadResult knowledge, Recapture now) {
        // The registration must be schema version 2, the registry's health must be `READY`, and
        // the knowledge load must be ready.
        if (g == null || g.schemaVersion() != 2 || registry == null
                || registry.health().status() != GeneratedCandidateRegistry.Status.READY
                || knowledge == null || !knowledge.ready() || now == null) return false;
        GeneratedCandidateRegistration durable = registry.registrations().get(now.candidateId());
        // The registration must equal the durable registry entry, and the supplied recapture must
        // equal a fresh capture of it. For example, a changed fingerprint or lineage string fails.
        // The knowledge snapshot must also already contain the candidate.
        return g.equals(durable) && now.equals(capture(g))
                && knowledge.snapshot().candidates().containsKey(now.candidateId());
    }

    /**
     * A null registration yields an empty candidate id, and the five effect flags are always
     * false.
     */
    private static Result out(Status status, GeneratedCandidateRegistration g, String disposition,
                              long events, String detail) {
        return new Result(status, g == null ? "" : g.candidate().candidateId().value(), disposition, events,
                false, false, false, false, false, detail);
    }
}
