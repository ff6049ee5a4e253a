/*
 * Gates a child3 modern decision before passing it to the second-generation eligibility check,
 * then re-checks the answer. evaluate rejects blocked or side-effecting decisions and resolves the
 * candidate in the registry. It walks up three parent links and requires all three ancestors to be
 * QUARANTINED in the coherent lifecycle snapshot. It then delegates to the second-generation
 * bridge and checks the returned evidence counts against the knowledge snapshot. Each failed gate
 * returns the shared blocked shape, and no path sets a request, commit or write flag.
 */
package org.evrivel.experiment;

import java.util.Map;

/** Evaluates promotion eligibility of a child3 candidate whose three ancestors are all quarantined. */
public final class GeneratedThirdGenerationCorrectivePromotionEligibilityBridge {
    public enum Status { ELIGIBLE, NOT_ELIGIBLE, INSUFFICIENT, BLOCKED }
    /**
     * The seven flags from promotionRequest through apply are false on every path; eligibility and
     * decision hold the second-generation result and the incoming decision, and both are null when
     * blocked.
     */
    public record Result(Status status, String candidateId, String classification,
            long positiveEvidence, long negativeEvidence, boolean promotionRequest,
            boolean promotionCommit, boolean lifecycleWrite, boolean trustWrite,
            boolean reservation, boolean arm, boolean apply, String detail,
            GeneratedSecondGenerationCorrectivePromotionEligibilityBridge.Result eligibility,
            GeneratedThirdGenerationCorrectiveModernDecisionReevaluationBridge.Result decision) {}

    public Result evaluate(
            GeneratedThirdGenerationCorrectiveModernDecisionReevaluationBridge.Result decision,
            GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog,
            CandidateExecutorRegistry executors, CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
        // A write or promotion flag already set on the incoming decision counts as a mismatch, so
        // only a non-blocked, read-only decision that carries a nested second-generation decision
        // goes on.
        if (decision == null || decision.status() == GeneratedThirdGenerationCorrectiveModernDecisionReevaluationBridge.Status.BLOCKED
                || decision.decision() == null || decision.lifecycleWrite() || decision.trustWrite()
                || decision.promotionRequest() || decision.promotionCommit()) return blocked("exact child3 modern decision required");
        // The candidate is looked up by its id key, while each ancestor is found by spec identity
        // through parent; a null registry leaves c3 null and falls into the drift block below.
        var c3 = registry == null ? null : registry.registrations().get(decision.candidateId());
        var c2 = c3 == null ? null : parent(c3, registry);
        var c1 = c2 == null ? null : parent(c2, registry);
        var o = c1 == null ? null : parent(c1, registry);
        // The outer and nested decision statuses must agree once mapped: for example an outer
        // SELECTABLE over a nested EXCLUDED compares ELIGIBLE with NOT_ELIGIBLE and is rejected.
        if (c3 == null || c2 == null || c1 == null || o == null || coherent == null
                || !matches(decision.status(), decision.decision().status())) {
            return blocked("child3 decision provenance drift");
        }
        var states = coherent.lifecycle().candidates();
        // Only the three ancestors are checked here; the candidate's own disposition is not read.
        if (!quarantined(states, c2) || !quarantined(states, c1) || !quarantined(states, o)) {
            return blocked("ancestor lifecycle drift");
        }
        var inner = new GeneratedSecondGenerationCorrectivePromotionEligibilityBridge().evaluate(
                decision.decision(), registry, catalog, executors, coherent, current, recapture);
        // The mapping is one-to-one, so the outer status equals the inner one unless the evidence
        // check below replaces it with BLOCKED.
        var status = switch (inner.status()) {
            case ELIGIBLE -> Status.ELIGIBLE;
            case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
            case INSUFFICIENT -> Status.INSUFFICIENT;
            case BLOCKED -> Status.BLOCKED;
        };
        // The inner counts must equal this candidate's global positive and negative eligible
        // counts in the knowledge snapshot; a missing knowledge entry or any difference blocks
        // even an ELIGIBLE result.
        var k3 = coherent.knowledge().candidates().get(c3.candidate().candidateId().value());
        if (k3 == null || inner.positiveEvidence() != k3.global().direction().positiveEligible()
                || inner.negativeEvidence() != k3.global().direction().negativeEligible()) {
            return blocked("causal evidence counts changed");
        }
        return new Result(status, inner.candidateId(), inner.classification(),
                inner.positiveEvidence(), inner.negativeEvidence(), false, false, false, false, false,
                false, false, inner.detail(), inner, decision);
    }

    /**
     * SELECTABLE becomes ELIGIBLE, EXCLUDED becomes NOT_ELIGIBLE and INSUFFICIENT_INFORMATION
     * becomes INSUFFICIENT.
     */
    public static Status map(GeneratedThirdGenerationCorrectiveModernDecisionReevaluationBridge.Status status) {
        return switch (status) {
            case SELECTABLE -> Status.ELIGIBLE;
            case EXCLUDED -> Status.NOT_ELIGIBLE;
            case INSUFFICIENT_INFORMATION -> Status.INSUFFICIENT;
            case BLOCKED -> Status.BLOCKED;
        };
    }

    private static boolean matches(GeneratedThirdGenerationCorrectiveModernDecisionReevaluationBridge.Status left,
            GeneratedSecondGenerationCorrectiveModernDecisionReevaluationBridge.Status right) {
        return map(left) == switch (right) {
            case SELECTABLE -> Status.ELIGIBLE;
            case EXCLUDED -> Status.NOT_ELIGIBLE;
            case INSUFFICIENT_INFORMATION -> Status.INSUFFICIENT;
            case BLOCKED -> Status.BLOCKED;
        };
    }

    /**
     * A candidate with no lifecycle entry counts as not quarantined.
     */
    private static boolean quarantined(Map<String,
            CandidateLifecycleMaterializedSnapshot.CandidateEntry> states,
            GeneratedCandidateRegistration candidate) {
        var entry = states.get(candidate.candidate().candidateId().value());
        return entry != null && entry.effectiveDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
    }

    /**
     * Uses only the first listed parent identity and returns the first registration whose spec
     * identity equals it, or null when none does; each call scans every registration.
     */
    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child,
            GeneratedCandidateRegistry.Snapshot registry) {
        var parent = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return registry.registrations().values().stream()
                .filter(c -> c.strategySpec().identity().value().equals(parent)).findFirst().orElse(null);
    }

    /**
     * Blocked results carry an empty candidate id, the classification BLOCKED and zero evidence on
     * both sides.
     */
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, "", "BLOCKED", 0, 0, false, false, false, false, false,
                false, false, detail, null, null);
    }
}
