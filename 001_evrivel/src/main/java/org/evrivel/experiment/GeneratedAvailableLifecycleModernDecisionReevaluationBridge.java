/*
 * Decides whether a registered generated candidate whose lifecycle was committed as AVAILABLE is
 * eligible. It first confirms that commit against the coherent snapshot's effective disposition,
 * then runs GeneratedCandidateModernDecisionInputBridge and maps its status one to one. A separate
 * ModernCandidateSelector pass checks whether the selector still tags the candidate
 * LIFECYCLE_ABSENT, and if so the result is forced to BLOCKED. Every result is built by out, which
 * fixes the write, experimental, trust, execution and authority flags to false.
 */
package org.evrivel.experiment;

/** In-memory only; re-evaluates through the existing modern decision pipeline. */
public final class GeneratedAvailableLifecycleModernDecisionReevaluationBridge {
    public enum Status {
        ELIGIBLE, NOT_ELIGIBLE, INSUFFICIENT, BLOCKED
    }

    /**
     * lifecycleAvailable is true only once the lifecycle gate has passed, and
     * lifecycleAbsentReason is true only when the selector contradicts that gate.
     */
    public record Result(
            Status status,
            String candidateId,
            String modernStatus,
            boolean lifecycleAvailable,
            boolean lifecycleAbsentReason,
            boolean lifecycleWrite,
            boolean experimental,
            boolean trusted,
            boolean executed,
            boolean authorityGranted,
            String detail) {}

    public Result evaluate(
            GeneratedRegistrationInitialLifecycleMaterializationBridge.Result lifecycle,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot registry,
            CandidateCatalog catalog,
            CandidateExecutorRegistry executors,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
        // Forwards null as transferHints to both the modern bridge and the selector.
        return evaluate(lifecycle, knowledge, registration, registry, catalog, executors, coherent, current, recapture, null);
    }

    public Result evaluate(
            GeneratedRegistrationInitialLifecycleMaterializationBridge.Result lifecycle,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot registry,
            CandidateCatalog catalog,
            CandidateExecutorRegistry executors,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            FederatedKnowledgePriorityHints.Result transferHints) {
        String id = registration == null ? "" : registration.candidate().candidateId().value();
        // The snapshot entry is looked up only when the coherent snapshot reports ready, so an
        // unready or missing snapshot leaves entry null and the gate below blocks.
        var entry = coherent == null || !coherent.ready()
                ? null : coherent.lifecycle().candidates().get(id);
        // The materialization result and the snapshot must agree: status AVAILABLE_COMMITTED or
        // ALREADY_COMMITTED, disposition string "AVAILABLE", and an effective snapshot disposition
        // of AVAILABLE; for example, a commit whose snapshot entry still shows another disposition
        // is blocked as stale.
        if (lifecycle == null || (lifecycle.status()
                != GeneratedRegistrationInitialLifecycleMaterializationBridge.Status.AVAILABLE_COMMITTED
                && lifecycle.status()
                != GeneratedRegistrationInitialLifecycleMaterializationBridge.Status.ALREADY_COMMITTED)
                || !"AVAILABLE".equals(lifecycle.disposition()) || entry == null
                || entry.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE) {
            return out(Status.BLOCKED, id, "BLOCKED", false, false,
                    "authoritative AVAILABLE lifecycle missing or stale");
        }
        var modern = new GeneratedCandidateModernDecisionInputBridge().evaluate(
                knowledge, registration, registry, catalog, executors, coherent, current,
                recapture, transferHints);
        // An exhaustive switch expression with no default, so adding a constant to the modern
        // bridge's status enum stops this from compiling until it is mapped.
        var resolved = switch (modern.status()) {
            case ELIGIBLE -> Status.ELIGIBLE;
            case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
            case INSUFFICIENT -> Status.INSUFFICIENT;
            case BLOCKED -> Status.BLOCKED;
        };
        boolean absent = false;
        // The contradiction check runs only when all four selector inputs are present; otherwise
        // absent stays false and the mapped modern status is returned.
        if (catalog != null && executors != null && coherent != null && current != null) {
            var selected = new ModernCandidateSelector(catalog, executors)
                    .select(coherent, current, transferHints);
            // Only shortlist entries with the same id string are scanned, so a candidate missing
            // from the shortlist counts as not absent.
            absent = selected.shortlist().stream()
                    .filter(c -> c.candidateId().value().equals(id))
                    .flatMap(c -> c.reasons().stream())
                    .anyMatch(r -> r
                            == ModernCandidateSelectionResult.CandidateReason.LIFECYCLE_ABSENT);
        }
        // The contradiction overrides any mapped status, ELIGIBLE included, while still reporting
        // the modern bridge's selectionStatus.
        if (absent) {
            return out(Status.BLOCKED, id, modern.selectionStatus(), true, true,
                    "selector contradicted authoritative lifecycle");
        }
        return out(resolved, id, modern.selectionStatus(), true, false,
                "existing modern decision re-evaluated with AVAILABLE lifecycle");
    }

    private static Result out(
            Status status,
            String id,
            String modern,
            boolean available,
            boolean absent,
            String detail) {
        return new Result(status, id, modern, available, absent, false, false, false,
                false, false, detail);
    }
}
