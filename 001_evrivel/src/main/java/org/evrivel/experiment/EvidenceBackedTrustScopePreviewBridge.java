/*
 * Builds an in-memory trust-scope request preview only after re-deriving, from the same inputs,
 * the authorizations the caller presents. The public preview reruns the runtime effect scope
 * authority, then the exact scope authority on that fresh runtime result, then the request bridge
 * on the fresh scope, stopping at the first stage that fails or whose fresh result differs from
 * the supplied one. Call counters in Result record which stages ran, and every write, commit,
 * promotion, surveillance and execution flag is false. The three collaborators are fields shared
 * by all calls on one instance.
 */
package org.evrivel.experiment;

/** In-memory preview from an evidence-authorized runtime effect scope; it never commits trust. */
public final class EvidenceBackedTrustScopePreviewBridge {
    /**
     * PREVIEW_READY only when every recomputed stage agrees; anything else is BLOCKED.
     */
    public enum Status { PREVIEW_READY, BLOCKED }
    /**
     * Each counter is 0 or 1 and shows how far the pipeline got; fresh results already computed
     * are kept on failure.
     */
    public record Result(Status status,
                         GeneratedEligibleTrustScopeRequestBridge.Result preview,
                         EvidenceBackedExactTrustScopeAuthority.Result recapturedAuthority,
                         GeneratedRuntimeEffectScopeAuthority.Result recapturedRuntimeScope,
                         int runtimeScopeCalls,
                         int authorityCalls, int previewCalls, boolean lifecycleWrite,
                         boolean dispositionWrite, boolean evidenceWrite, boolean trustWrite,
                         boolean trustCommit, boolean promotion, boolean surveillance,
                         boolean execution, String detail) {}

    private final GeneratedRuntimeEffectScopeAuthority runtimeScope = new GeneratedRuntimeEffectScopeAuthority();
    private final EvidenceBackedExactTrustScopeAuthority authority = new EvidenceBackedExactTrustScopeAuthority();
    private final GeneratedEligibleTrustScopeRequestBridge preview = new GeneratedEligibleTrustScopeRequestBridge();

    /** Compatibility/test-only preview without runtime effect proof. */
    Result preview(EvidenceBackedExactTrustScopeAuthority.Result authorized,
                   ReservationReplayExperimentalTrustReadinessBridge.Result readiness,
                   GeneratedCandidateRegistration registration,
                   GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle currentBundle) {
        // Compatibility preview: needs an authorized compatibility result and recomputes it
        // through the three-argument authorize with no runtime stage, so runtimeScopeCalls stays
        // 0.
        if (authorized == null
                || authorized.status() != EvidenceBackedExactTrustScopeAuthority.Status.SCOPE_AUTHORIZED
                || authorized.scope() == null || authorized.facts() == null
                || readiness == null || readiness.readiness() == null
                || registration == null || currentBundle == null) {
            return blocked(null, null, 0, 0, 0, "complete authorized exact compatibility scope required");
        }
        // Result is a record, so equality compares status, scope, facts, flags and detail; any
        // drift since the caller's authorization makes the two unequal.
        EvidenceBackedExactTrustScopeAuthority.Result fresh =
                authority.authorize(readiness, registration, currentBundle);
        if (fresh.status() != EvidenceBackedExactTrustScopeAuthority.Status.SCOPE_AUTHORIZED
                || !authorized.equals(fresh)) {
            return blocked(fresh, null, 0, 1, 0, "compatibility scope authority is stale, drifted, or tampered");
        }
        // The request is built from the freshly authorized scope, not the caller's copy.
        GeneratedEligibleTrustScopeRequestBridge.Result p = preview.preview(
                readiness.readiness(), registration, currentBundle.recapture(), fresh.scope());
        // The request must be ready and carry exactly the fresh scope; otherwise the request
        // bridge's own detail is returned.
        if (p.status() != GeneratedEligibleTrustScopeRequestBridge.Status.REQUEST_READY
                || p.request() == null
                || !p.request().trustedScope().equals(fresh.scope())) {
            return blocked(fresh, null, 0, 1, 1, p.detail());
        }
        return new Result(Status.PREVIEW_READY, p, fresh, null, 0, 1, 1,
                false, false, false, false, false, false, false, false,
                "legacy deterministic test preview ready; productive AO67 path requires runtime effect proof");
    }

    public Result preview(EvidenceBackedExactTrustScopeAuthority.Result authorized,
                          ReservationReplayExperimentalTrustReadinessBridge.Result readiness,
                          GeneratedCandidateRegistration registration,
                          GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle currentBundle,
                          GeneratedRuntimeEffectScopeAuthority.Result authorizedRuntimeScope,
                          ExperimentCoordinator coordinator) {
        if (authorized == null
                || authorized.status() != EvidenceBackedExactTrustScopeAuthority.Status.SCOPE_AUTHORIZED
                || authorized.scope() == null || authorized.facts() == null
                || readiness == null || readiness.readiness() == null
                || registration == null || currentBundle == null || coordinator == null
                || authorizedRuntimeScope == null
                || authorizedRuntimeScope.status() != GeneratedRuntimeEffectScopeAuthority.Status.AUTHORIZED
                || authorizedRuntimeScope.binding() == null || authorizedRuntimeScope.causal() == null) {
            return blocked(null, null, 0, 0, 0, "complete authorized exact runtime/effect scope required");
        }
        // The runtime authority runs first on the supplied binding and causal inputs; its result
        // must be AUTHORIZED and equal to the supplied one.
        var freshRuntime = runtimeScope.authorize(authorizedRuntimeScope.binding(),
                authorizedRuntimeScope.causal(), registration, coordinator, currentBundle);
        if (freshRuntime.status() != GeneratedRuntimeEffectScopeAuthority.Status.AUTHORIZED
                || !authorizedRuntimeScope.equals(freshRuntime)) {
            return blocked(null, freshRuntime, 1, 0, 0,
                    "runtime ownership/measurement/effect scope is stale, drifted, or tampered");
        }
        // Uses freshRuntime, which equals the caller's runtime result at this point, so a mismatch
        // here comes from readiness, registration or bundle drift.
        EvidenceBackedExactTrustScopeAuthority.Result fresh =
                authority.authorize(readiness, registration, currentBundle, freshRuntime);
        if (fresh.status() != EvidenceBackedExactTrustScopeAuthority.Status.SCOPE_AUTHORIZED
                || !authorized.equals(fresh)) {
            // Counters 1, 1, 0: runtime and authority ran, preview did not.
            return blocked(fresh, freshRuntime, 1, 1, 0,
                    "scope authority is stale, drifted, or tampered");
        }
        GeneratedEligibleTrustScopeRequestBridge.Result p = preview.preview(
                readiness.readiness(), registration, currentBundle.recapture(), fresh.scope());
        if (p.status() != GeneratedEligibleTrustScopeRequestBridge.Status.REQUEST_READY
                || p.request() == null
                || !p.request().trustedScope().equals(fresh.scope())) {
            return blocked(fresh, freshRuntime, 1, 1, 1, p.detail());
        }
        // Counters 1, 1, 1 mark all three stages as run.
        return new Result(Status.PREVIEW_READY, p, fresh, freshRuntime, 1, 1, 1,
                false, false, false, false, false, false, false, false,
                "existing exact scope-bound trust preview ready with runtime effect-scope proof");
    }

    /**
     * Shared BLOCKED builder; preview is always null, and callers pass whichever fresh results and
     * counts they reached.
     */
    private static Result blocked(EvidenceBackedExactTrustScopeAuthority.Result fresh,
                                  GeneratedRuntimeEffectScopeAuthority.Result runtime,
                                  int runtimeCalls, int authorityCalls,
                                  int previewCalls, String detail) {
        return new Result(Status.BLOCKED, null, fresh, runtime,
                runtimeCalls, authorityCalls, previewCalls,
                false, false, false, false, false, false, false, false, detail);
    }
}
