/*
 * Checks that a refreshed candidate, its durable registration, the coherent snapshot, the current
 * context and a recapture all describe the same candidate and context. It then asks a
 * ModernCandidateSelector to pick from the catalog and maps its answer to one of four statuses. A
 * failed check yields BLOCKED without running the selector. Every result is built by out(), which
 * sets all write, trust, execution, promotion and apply flags false.
 */
package org.evrivel.experiment;

/** Evaluates exactly one fresh pure modern decision input for one trusted generated candidate; it repairs and authorizes nothing. */
public final class GeneratedCandidateModernDecisionInputBridge {
    public enum Status { ELIGIBLE, NOT_ELIGIBLE, INSUFFICIENT, BLOCKED }

    /**
     * Holds the values re-read at evaluation time; exact() compares each field against the
     * registration.
     */
    public record Recapture(String registrationIdentity, String candidateId, String context,
                            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side, String sourceIdentity) {}
    public record Result(Status status, String candidateId, long coherentGeneration, String selectionStatus,
                         String reason, boolean lifecycleWrite, boolean trusted,
                         boolean executed, boolean promotionCommitted, boolean permanentApply) {}

    /** Pure modern selection uses only coherent knowledge, current context, and source capabilities. */
    public Result evaluate(GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result refreshed,
                           GeneratedCandidateRegistration registration,
                           GeneratedCandidateRegistry.Snapshot registry,
                           CandidateCatalog catalog, CandidateExecutorRegistry executors,
                           CoherentDecisionInputSnapshot coherent,
                           CurrentDecisionContext current, Recapture recapture) {
        // Performs the same check and selection with no external priority hints.
        return evaluate(refreshed, registration, registry, catalog, executors, coherent, current, recapture, null);
    }

    public Result evaluate(GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result refreshed,
                           GeneratedCandidateRegistration registration,
                           GeneratedCandidateRegistry.Snapshot registry,
                           CandidateCatalog catalog, CandidateExecutorRegistry executors,
                           CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
                           Recapture recapture, FederatedKnowledgePriorityHints.Result externalHints) {
        // Any mismatch, or a missing catalog or executor registry, stops here before selection.
        if (!exact(refreshed, registration, registry, coherent, current, recapture)
                || catalog == null || executors == null) {
            return out(Status.BLOCKED, refreshed, coherent, "BLOCKED", "stale generated decision input");
        }
        ModernCandidateSelectionResult selected = new ModernCandidateSelector(catalog, executors)
                .select(coherent, current, externalHints);
        // ELIGIBLE only when the selector chose this very candidate. For example, a SELECTED
        // result naming c1 while the refresh is for c2 becomes NOT_ELIGIBLE, and
        // INSUFFICIENT_INFORMATION or DEGRADED_INPUT becomes INSUFFICIENT.
        Status status = selected.status() == ModernCandidateSelectionResult.Status.SELECTED
                && selected.selectedCandidateId() != null
                && selected.selectedCandidateId().value().equals(refreshed.candidateId()) ? Status.ELIGIBLE :
                (selected.status() == ModernCandidateSelectionResult.Status.INSUFFICIENT_INFORMATION
                || selected.status() == ModernCandidateSelectionResult.Status.DEGRADED_INPUT ? Status.INSUFFICIENT : Status.NOT_ELIGIBLE);
        // The selector's status and reason are kept in the result as their enum names.
        return out(status, refreshed, coherent, selected.status().name(), selected.reason().name());
    }

    private static boolean exact(GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result r,
                                 GeneratedCandidateRegistration g,
                                 GeneratedCandidateRegistry.Snapshot registry,
                                 CoherentDecisionInputSnapshot coherent,
                                 CurrentDecisionContext current, Recapture now) {
        // The refresh must be KNOWLEDGE_READY or ALREADY_REFLECTED, the registration must use
        // schema version 2, the registry must be READY and the coherent snapshot ready.
        if (r == null || (r.status() != GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY
                && r.status() != GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.ALREADY_REFLECTED)
                || g == null || g.schemaVersion() != 2 || registry == null
                || registry.health().status() != GeneratedCandidateRegistry.Status.READY
                || coherent == null || !coherent.ready() || current == null || now == null) return false;
        // The registry entry for this candidate must equal the supplied registration, so a stale
        // or altered registration object fails.
        GeneratedCandidateRegistration durable = registry.registrations().get(r.candidateId());
        // Registration identity, context, runtime side name and adapter source must match the
        // recapture. The context must also match the current canonical identity, and the coherent
        // knowledge must contain the candidate.
        return durable != null && durable.equals(g) && r.candidateId().equals(now.candidateId())
                && g.registrationIdentity().equals(now.registrationIdentity())
                && g.canonicalRuntimeContext().equals(now.context())
                && g.runtimeSide().equals(now.side().name())
                && g.adapterSourceIdentity().equals(now.sourceIdentity())
                && g.canonicalRuntimeContext().equals(current.canonicalIdentity())
                && coherent.knowledge().candidates().containsKey(r.candidateId());
    }

    private static Result out(Status status, GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result r,
                              CoherentDecisionInputSnapshot coherent, String selection, String reason) {
        // Null inputs give an empty candidate id and generation 0, so a BLOCKED result can still
        // be built.
        return new Result(status, r == null ? "" : r.candidateId(), coherent == null ? 0 : coherent.generationId(),
                selection, reason, false, false, false, false, false);
    }
}
