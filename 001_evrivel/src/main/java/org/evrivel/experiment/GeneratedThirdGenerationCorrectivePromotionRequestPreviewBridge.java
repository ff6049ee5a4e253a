/*
 * Turns an ELIGIBLE child3 eligibility result into a promotion request preview and writes nothing.
 * preview passes non-eligible results back as NO_REQUEST. Otherwise it re-resolves the candidate
 * and its three ancestors and requires those ancestors to be QUARANTINED. It then delegates to the
 * second-generation preview bridge and accepts only a ready preview for a move from AVAILABLE to
 * EXPERIMENTAL.
 */
package org.evrivel.experiment;

import java.util.Map;

/** Previews only the request the child3 candidate itself would justify. */
public final class GeneratedThirdGenerationCorrectivePromotionRequestPreviewBridge {
    public enum Status { PREVIEW_READY, NO_REQUEST, BLOCKED }
    /**
     * requestedFrom and requestedTo are empty unless the status is PREVIEW_READY; every write,
     * commit, reservation, arm and apply flag is false on all paths.
     */
    public record Result(Status status, String candidateId, String requestedFrom,
            String requestedTo, String policyOutcome, String logicalIdentity,
            boolean lifecycleWrite, boolean lifecycleCommit, boolean trustWrite,
            boolean reservation, boolean arm, boolean apply, String detail,
            GeneratedSecondGenerationCorrectivePromotionRequestPreviewBridge.Result preview,
            GeneratedThirdGenerationCorrectivePromotionEligibilityBridge.Result eligibility) {}

    public Result preview(GeneratedThirdGenerationCorrectivePromotionEligibilityBridge.Result eligibility,
            GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog,
            CandidateExecutorRegistry executors, CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            long timestampEpochMillis) {
        if (eligibility == null || eligibility.status()
                == GeneratedThirdGenerationCorrectivePromotionEligibilityBridge.Status.BLOCKED
                || eligibility.eligibility() == null || eligibility.decision() == null) {
            return blocked("exact child3 eligibility required");
        }
        // NOT_ELIGIBLE and INSUFFICIENT stop here as NO_REQUEST and keep the candidate id; this
        // happens before the registry is read, so a null registry does not block them.
        if (eligibility.status() != GeneratedThirdGenerationCorrectivePromotionEligibilityBridge
                .Status.ELIGIBLE) return noRequest(eligibility.candidateId(),
                "only ELIGIBLE creates a request");
        // The lineage is resolved again from the registry and lifecycle snapshot passed in now, so
        // a change since eligibility that breaks the chain or lifts a quarantine blocks the
        // preview.
        var c3 = registry == null ? null : registry.registrations().get(eligibility.candidateId());
        var c2 = c3 == null ? null : parent(c3, registry);
        var c1 = c2 == null ? null : parent(c2, registry);
        var o = c1 == null ? null : parent(c1, registry);
        if (c3 == null || c2 == null || c1 == null || o == null || coherent == null) {
            return blocked("child3 preview lineage absent");
        }
        var states = coherent.lifecycle().candidates();
        if (!quarantined(states, c2) || !quarantined(states, c1) || !quarantined(states, o)) {
            return blocked("ancestor quarantine drift");
        }
        // The nested second-generation eligibility and the timestamp are forwarded unchanged.
        var inner = new GeneratedSecondGenerationCorrectivePromotionRequestPreviewBridge().preview(
                eligibility.eligibility(), registry, catalog, executors, coherent, current,
                recapture, timestampEpochMillis);
        // Any other inner outcome, an inner NO_REQUEST included, becomes BLOCKED with the inner
        // detail; for example a ready inner preview from AVAILABLE to any target other than
        // EXPERIMENTAL is blocked rather than passed on.
        if (inner.status()
                != GeneratedSecondGenerationCorrectivePromotionRequestPreviewBridge.Status
                .PREVIEW_READY || inner.preview() == null
                || !"AVAILABLE".equals(inner.requestedFrom())
                || !"EXPERIMENTAL".equals(inner.requestedTo())) {
            return blocked(inner.detail());
        }
        return new Result(Status.PREVIEW_READY, inner.candidateId(), inner.requestedFrom(),
                inner.requestedTo(), inner.policyOutcome(), inner.logicalIdentity(), false,
                false, false, false, false, false, inner.detail(), inner, eligibility);
    }

    private static boolean quarantined(Map<String,
            CandidateLifecycleMaterializedSnapshot.CandidateEntry> states,
            GeneratedCandidateRegistration candidate) {
        var entry = states.get(candidate.candidate().candidateId().value());
        return entry != null && entry.effectiveDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
    }

    /**
     * Uses only the first listed parent identity and returns null when no registration carries
     * that spec identity.
     */
    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child,
            GeneratedCandidateRegistry.Snapshot registry) {
        var parent = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return registry.registrations().values().stream()
                .filter(c -> c.strategySpec().identity().value().equals(parent)).findFirst().orElse(null);
    }

    /**
     * NO_REQUEST keeps the id but leaves every request field empty and both nested results null.
     */
    private static Result noRequest(String id, String detail) {
        return new Result(Status.NO_REQUEST, id, "", "", "", "", false, false, false, false,
                false, false, detail, null, null);
    }

    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, "", "", "", "", "", false, false, false, false,
                false, false, detail, null, null);
    }
}
