/*
 * Maps per-candidate evidence counts into lifecycle assessments at three nested scopes: exact
 * context, target and global. For each candidate, every exact context is assessed from its own
 * counts first. Each target then combines its own counts with the states of the exact contexts
 * whose knowledge names that target. The global scope is then judged from the target states plus
 * its own counts. Separately at every scope, hazard counts alone decide whether quarantine is
 * recommended. Every result lands in key-sorted TreeMaps, so the same input always yields the same
 * ordering.
 */
package org.evrivel.experiment;

import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Pure, deterministic v1 lifecycle policy. Counts are facts; this class maps validated facts to
 * explicit states, reasons, and hazard-only quarantine recommendations.
 */
public final class CandidateLifecycleEvaluator {

    /**
     * Identifies the policy that produced a snapshot, so stored results can be told apart from
     * results of other policies.
     */
    public static final String ALGORITHM_VERSION = "candidate-lifecycle-evidence-v1";

    /**
     * Minimum number of eligible experiments and distinct units needed before an exact context can
     * be called TRUSTED or REJECTED.
     */
    static final long MIN_REPEATABLE_UNITS = 2;
    /**
     * Minimum breadth (independent sessions, exact contexts, or trusted/rejected children)
     * required for trust or rejection; exactTrust and explainTrustGap also compare unit counts
     * against these thresholds.
     */
    static final long MIN_BREADTH_UNITS = 2;

    /**
     * Rejects a null snapshot and any entry whose map key differs from the candidate's own id; a
     * null candidate value also fails here, before evaluateCandidate could dereference it.
     */
    public CandidateLifecycleSnapshot evaluate(CandidateKnowledgeSnapshot knowledge) {
        if (knowledge == null) {
            throw new IllegalArgumentException("candidate knowledge is required");
        }
        // A TreeMap keeps candidates in key order regardless of the input map's iteration order.
        TreeMap<String, CandidateLifecycleSnapshot.CandidateLifecycle> out = new TreeMap<>();
        for (var entry : knowledge.candidates().entrySet()) {
            var c = entry.getValue();
            if (c == null || !entry.getKey().equals(c.candidateId())) {
                throw new IllegalArgumentException("candidate knowledge identity mismatch");
            }
            out.put(entry.getKey(), evaluateCandidate(c));
        }
        return new CandidateLifecycleSnapshot(out);
    }

    /**
     * Exact contexts must be assessed before targets, because assessTarget reads the finished
     * exact states; global comes last because it reads the target states.
     */
    private CandidateLifecycleSnapshot.CandidateLifecycle evaluateCandidate(
            CandidateKnowledgeSnapshot.CandidateKnowledge c) {
        TreeMap<String, CandidateLifecycleSnapshot.CandidateLifecycleAssessment> exact = new TreeMap<>();
        for (var entry : c.exactContexts().entrySet()) {
            if (entry.getValue() == null || !entry.getKey().equals(entry.getValue().contextKey())) {
                throw new IllegalArgumentException("exact-context knowledge identity mismatch");
            }
            exact.put(entry.getKey(), assessExact(entry.getValue()));
        }
        TreeMap<String, CandidateLifecycleSnapshot.CandidateLifecycleAssessment> targets = new TreeMap<>();
        for (var entry : c.targets().entrySet()) {
            if (entry.getValue() == null || !entry.getKey().equals(entry.getValue().targetIdentityKey())) {
                throw new IllegalArgumentException("target knowledge identity mismatch");
            }
            targets.put(entry.getKey(), assessTarget(entry.getValue(), c.exactContexts(), exact));
        }
        var global = assessGlobal(c, targets);
        return new CandidateLifecycleSnapshot.CandidateLifecycle(c.candidateId(), exact, targets, global);
    }

    /**
     * Reasons start from the support and hazard facts, then exactState appends state-specific
     * reasons to the same mutable set before it is packaged.
     */
    private CandidateLifecycleSnapshot.CandidateLifecycleAssessment assessExact(
            CandidateKnowledgeSnapshot.ExactContextKnowledge k) {
        var reasons = baseReasons(k.support(), k.hazards());
        var d = disposition(k.hazards());
        var state = exactState(k, d, reasons);
        return assessment(
                CandidateLifecycleSnapshot.Scope.EXACT_CONTEXT, k.contextKey(), state, reasons, d, k.contextRichness(),
                k.effectRichness(), k.support());
    }

    /**
     * Decision order matters: no history wins over everything, then quarantine, then conflict,
     * then trust, promise, rejection, and finally EXPERIMENTAL as the fallback.
     */
    private CandidateLifecycleSnapshot.CandidateEvidenceState exactState(
            CandidateKnowledgeSnapshot.ExactContextKnowledge k, Disposition d,
            EnumSet<CandidateLifecycleSnapshot.EvidenceReason> reasons) {
        var s = k.support();
        var dir = k.direction();
        // With zero raw experiments the state is NEW even if hazards were counted, so the
        // quarantine branch is never reached for an unexercised context.
        if (s.rawExperiments() == 0) {
            return CandidateLifecycleSnapshot.CandidateEvidenceState.NEW;
        }
        // A quarantined context can only be PROMISING or EXPERIMENTAL; it is never TRUSTED,
        // REJECTED or CONTESTED, whatever its other counts say.
        if (d.recommended == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.QUARANTINE_HAZARD_PRESENT);
            if (dir.positiveEligible() > 0) {
                reasons.add(CandidateLifecycleSnapshot.EvidenceReason.POSITIVE_CAUSAL_EVIDENCE_PRESENT);
                return CandidateLifecycleSnapshot.CandidateEvidenceState.PROMISING;
            }
            return CandidateLifecycleSnapshot.CandidateEvidenceState.EXPERIMENTAL;
        }
        // Because && binds tighter than ||, this is conflict flag, or any conflicted unit, or both
        // positive and negative eligible evidence; for example positiveEligible 3 and
        // negativeEligible 1 gives CONTESTED.
        if (dir.withinContextConflict()
                || dir.conflictedUnits() > 0
                || dir.positiveEligible() > 0
                        && dir.negativeEligible() > 0) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.ELIGIBLE_ACCEPT_AND_REJECT_IN_SAME_SCOPE);
            return CandidateLifecycleSnapshot.CandidateEvidenceState.CONTESTED;
        }
        // Every positive eligible experiment must be matched by semantic PASS and safety SAFE
        // counts; with positiveEligible 2 but only 1 PASS, this is false and trust fails.
        boolean postureSupportsPositive = count(k.axes().semantics(), SemanticVerdict.PASS.name())
                        >= dir.positiveEligible()
                && count(k.axes().safety(), SafetyVerdict.SAFE.name()) >= dir.positiveEligible();
        // Example: positiveEligible 2, positiveUnits 2, independentSessions 2, no negatives,
        // DESCRIBED context, EFFECT_COMPLETE effect and posture support gives TRUSTED; dropping to
        // 1 session falls through to PROMISING.
        boolean trusted = dir.positiveEligible() >= MIN_REPEATABLE_UNITS
                && dir.positiveUnits() >= MIN_REPEATABLE_UNITS
                && s.independentSessions() >= MIN_BREADTH_UNITS
                && dir.negativeEligible() == 0
                && k.contextRichness() == CandidateKnowledgeSnapshot.ContextRichness.DESCRIBED
                && k.effectRichness() == CandidateKnowledgeSnapshot.EffectRichness.EFFECT_COMPLETE
                && postureSupportsPositive;
        if (trusted) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.POSITIVE_CAUSAL_EVIDENCE_PRESENT);
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.TRUST_REQUIREMENTS_SATISFIED);
            return CandidateLifecycleSnapshot.CandidateEvidenceState.TRUSTED;
        }
        // Positive but not yet trusted evidence; explainTrustGap records which trust requirements
        // fell short so the caller can see why.
        if (dir.positiveEligible() > 0 && dir.negativeEligible() == 0) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.POSITIVE_CAUSAL_EVIDENCE_PRESENT);
            explainTrustGap(k, reasons);
            return CandidateLifecycleSnapshot.CandidateEvidenceState.PROMISING;
        }
        // Mirror of the trust rule for negatives: at least 2 negative eligible experiments over 2
        // units and 2 sessions, no positives, PASS and SAFE covering every negative, and NO_EFFECT
        // plus REGRESSED performance counts covering every negative.
        boolean rejected = dir.negativeEligible() >= MIN_REPEATABLE_UNITS
                && dir.negativeUnits() >= MIN_REPEATABLE_UNITS
                && s.independentSessions() >= MIN_BREADTH_UNITS
                && dir.positiveEligible() == 0
                && count(k.axes().semantics(), SemanticVerdict.PASS.name()) >= dir.negativeEligible()
                && count(k.axes().safety(), SafetyVerdict.SAFE.name()) >= dir.negativeEligible()
                && (count(k.axes().performance(), PerformanceVerdict.NO_EFFECT.name())
                                + count(k.axes().performance(), PerformanceVerdict.REGRESSED.name())
                        >= dir.negativeEligible());
        if (rejected) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.NEGATIVE_CAUSAL_EVIDENCE_PRESENT);
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.REJECTION_REQUIREMENTS_SATISFIED);
            return CandidateLifecycleSnapshot.CandidateEvidenceState.REJECTED;
        }
        // Negative evidence too thin for rejection stays EXPERIMENTAL but is flagged so it is not
        // mistaken for an absence of data.
        if (dir.negativeEligible() > 0) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.NEGATIVE_CAUSAL_EVIDENCE_PRESENT);
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.INSUFFICIENT_REPEATABILITY);
        }
        return CandidateLifecycleSnapshot.CandidateEvidenceState.EXPERIMENTAL;
    }

    /**
     * Combines this target's own counts with the states of exact contexts that belong to it;
     * exactKnowledge supplies each child's target key, exact supplies its computed state.
     */
    private CandidateLifecycleSnapshot.CandidateLifecycleAssessment assessTarget(
            CandidateKnowledgeSnapshot.TargetKnowledge t,
            Map<String, CandidateKnowledgeSnapshot.ExactContextKnowledge> exactKnowledge,
            Map<String, CandidateLifecycleSnapshot.CandidateLifecycleAssessment> exact) {
        var reasons = baseReasons(t.support(), t.hazards());
        var d = disposition(t.hazards());
        // trusted counts TRUSTED children only; positive counts TRUSTED and PROMISING children, so
        // trusted never exceeds positive.
        long trusted = 0, positive = 0, rejected = 0, contested = 0;
        for (var child : exact.entrySet()) {
            var childKnowledge = exactKnowledge.get(child.getKey());
            // Children whose knowledge is missing or that belong to another target are skipped, so
            // a target sees only its own exact contexts.
            if (childKnowledge == null
                    || !t.targetIdentityKey().equals(childKnowledge.targetIdentityKey())) {
                continue;
            }
            var childAssessment = child.getValue();
            switch (childAssessment.evidenceState()) {
                case TRUSTED -> {
                    trusted++;
                    positive++;
                }
                case PROMISING -> positive++;
                case REJECTED -> rejected++;
                case CONTESTED -> contested++;
                default -> {}
            }
        }
        CandidateLifecycleSnapshot.CandidateEvidenceState state;
        if (t.support().rawExperiments() == 0) {
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.NEW;
        } else if (d.recommended == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.QUARANTINE_HAZARD_PRESENT);
            // Quarantine caps the target at PROMISING or EXPERIMENTAL; positive evidence from
            // either a child or the target's own direction counts.
            state = (positive > 0 || t.direction().positiveEligible() > 0)
                    ? CandidateLifecycleSnapshot.CandidateEvidenceState.PROMISING
                    : CandidateLifecycleSnapshot.CandidateEvidenceState.EXPERIMENTAL;
        } else if (contested > 0
                || t.direction().withinContextConflict()
                || t.direction().conflictedUnits() > 0) {
            // A single contested child makes the whole target CONTESTED, ahead of any
            // heterogeneity or trust check.
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.CHILD_SCOPE_CONTESTED);
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.CONTESTED;
        } else if (positive > 0 && rejected > 0 || t.direction().crossContextHeterogeneity()) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.CROSS_CONTEXT_HETEROGENEITY);
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.CONTEXT_DEPENDENT;
        } else if (trusted >= MIN_BREADTH_UNITS
                && t.support().independentExactContexts() >= MIN_BREADTH_UNITS
                && t.support().independentSessions() >= MIN_BREADTH_UNITS
                && rejected == 0) {
            // Target trust needs at least 2 trusted children plus 2 independent exact contexts and
            // 2 sessions in the target's own support.
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.TRUST_REQUIREMENTS_SATISFIED);
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.TRUSTED;
        } else if (positive > 0 || t.direction().positiveEligible() > 0) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.POSITIVE_CAUSAL_EVIDENCE_PRESENT);
            // PROMISING targets with fewer than 2 trusted children are marked as lacking breadth;
            // other unmet trust conditions are not recorded here.
            if (trusted < MIN_BREADTH_UNITS) {
                reasons.add(CandidateLifecycleSnapshot.EvidenceReason.INSUFFICIENT_CONTEXT_BREADTH);
            }
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.PROMISING;
        } else if (rejected >= MIN_BREADTH_UNITS
                && t.support().independentExactContexts() >= MIN_BREADTH_UNITS
                && t.support().independentSessions() >= MIN_BREADTH_UNITS) {
            // Rejection mirrors trust at this scope: 2 rejected children with 2 independent exact
            // contexts and 2 sessions.
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.REJECTION_REQUIREMENTS_SATISFIED);
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.REJECTED;
        } else {
            // Negative evidence that misses rejection breadth leaves the target EXPERIMENTAL with
            // a breadth reason.
            if (rejected > 0 || t.direction().negativeEligible() > 0) {
                reasons.add(CandidateLifecycleSnapshot.EvidenceReason.NEGATIVE_CAUSAL_EVIDENCE_PRESENT);
                reasons.add(CandidateLifecycleSnapshot.EvidenceReason.INSUFFICIENT_CONTEXT_BREADTH);
            }
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.EXPERIMENTAL;
        }
        return assessment(
                CandidateLifecycleSnapshot.Scope.TARGET, t.targetIdentityKey(), state, reasons, d,
                t.contextRichness(), t.effectRichness(), t.support());
    }

    /**
     * Global state is derived from target states and the candidate's global counts; it has no
     * TRUSTED or REJECTED outcome, only NEW, PROMISING, EXPERIMENTAL, CONTESTED or
     * CONTEXT_DEPENDENT.
     */
    private CandidateLifecycleSnapshot.CandidateLifecycleAssessment assessGlobal(
            CandidateKnowledgeSnapshot.CandidateKnowledge c,
            Map<String, CandidateLifecycleSnapshot.CandidateLifecycleAssessment> targets) {
        var g = c.global();
        var reasons = baseReasons(g.support(), g.hazards());
        var d = disposition(g.hazards());
        long positive = 0, negative = 0, contested = 0, contextual = 0;
        for (var target : targets.values()) {
            switch (target.evidenceState()) {
                // TRUSTED and PROMISING targets are pooled, so one trusted target and one
                // promising target both just count as positive.
                case TRUSTED, PROMISING -> positive++;
                case REJECTED -> negative++;
                case CONTESTED -> contested++;
                case CONTEXT_DEPENDENT -> contextual++;
                default -> {}
            }
        }
        CandidateLifecycleSnapshot.CandidateEvidenceState state;
        if (g.support().rawExperiments() == 0) {
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.NEW;
        } else if (d.recommended == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.QUARANTINE_HAZARD_PRESENT);
            state = (positive > 0 || g.direction().positiveEligible() > 0)
                    ? CandidateLifecycleSnapshot.CandidateEvidenceState.PROMISING
                    : CandidateLifecycleSnapshot.CandidateEvidenceState.EXPERIMENTAL;
        } else if (contested > 0
                || g.direction().withinContextConflict()
                || g.direction().conflictedUnits() > 0) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.CHILD_SCOPE_CONTESTED);
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.CONTESTED;
        } else if (contextual > 0 || positive > 0 && negative > 0 || g.direction().crossContextHeterogeneity()) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.CROSS_TARGET_HETEROGENEITY);
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.CONTEXT_DEPENDENT;
        } else if (positive > 0 || g.direction().positiveEligible() > 0) {
            // Positive evidence at global scope stays PROMISING and is tagged so callers know
            // trust is unavailable at this scope.
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.POSITIVE_CAUSAL_EVIDENCE_PRESENT);
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.CANDIDATE_APPLICABILITY_SCOPE_GAP);
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.GLOBAL_TRUST_UNAVAILABLE);
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.PROMISING;
        } else if (negative > 0 || g.direction().negativeEligible() > 0) {
            // Negative evidence at global scope likewise stays EXPERIMENTAL, tagged to show
            // rejection is unavailable here.
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.NEGATIVE_CAUSAL_EVIDENCE_PRESENT);
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.CANDIDATE_APPLICABILITY_SCOPE_GAP);
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.GLOBAL_REJECTION_UNAVAILABLE);
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.EXPERIMENTAL;
        } else {
            // Reached when history exists but no target or global direction count is positive or
            // negative, such as targets that are all NEW or EXPERIMENTAL.
            state = CandidateLifecycleSnapshot.CandidateEvidenceState.EXPERIMENTAL;
        }
        return assessment(
                CandidateLifecycleSnapshot.Scope.GLOBAL, c.candidateId(), state, reasons, d, g.contextRichness(),
                g.effectRichness(), g.support());
    }

    /**
     * Adds one reason per unmet trust requirement checked here; several can apply at once, for
     * example a context that is both not DESCRIBED and short of PASS verdicts.
     */
    private static void explainTrustGap(
            CandidateKnowledgeSnapshot.ExactContextKnowledge k,
            EnumSet<CandidateLifecycleSnapshot.EvidenceReason> reasons) {
        if (k.support().independentSessions() < MIN_BREADTH_UNITS
                || k.direction().positiveUnits() < MIN_BREADTH_UNITS) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.INSUFFICIENT_REPEATABILITY);
        }
        if (k.contextRichness() != CandidateKnowledgeSnapshot.ContextRichness.DESCRIBED) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.MODERN_DESCRIBED_CONTEXT_REQUIRED);
        }
        if (k.effectRichness() != CandidateKnowledgeSnapshot.EffectRichness.EFFECT_COMPLETE) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.EFFECT_COMPLETE_EVIDENCE_REQUIRED);
        }
        if (count(k.axes().semantics(), SemanticVerdict.PASS.name()) < k.direction().positiveEligible()) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.SEMANTIC_PASS_SUPPORT_INSUFFICIENT);
        }
        if (count(k.axes().safety(), SafetyVerdict.SAFE.name()) < k.direction().positiveEligible()) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.SAFETY_SAFE_SUPPORT_INSUFFICIENT);
        }
    }

    /**
     * Reasons derived from support and hazards alone, shared by all three scopes before any state
     * is chosen.
     */
    private static EnumSet<CandidateLifecycleSnapshot.EvidenceReason> baseReasons(
            CandidateKnowledgeSnapshot.EvidenceSupport s, CandidateKnowledgeSnapshot.EvidenceHazards h) {
        var reasons = EnumSet.noneOf(CandidateLifecycleSnapshot.EvidenceReason.class);
        if (s.rawExperiments() == 0) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.NO_CAUSAL_HISTORY);
        }
        // Example: rawExperiments 3, eligibleExperiments 0 and inconclusive 3 yields both
        // NO_ELIGIBLE_EVIDENCE and INCONCLUSIVE_ONLY_HISTORY.
        if (s.rawExperiments() > 0 && s.eligibleExperiments() == 0) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.NO_ELIGIBLE_EVIDENCE);
        }
        if (s.rawExperiments() > 0 && s.inconclusive() == s.rawExperiments()) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.INCONCLUSIVE_ONLY_HISTORY);
        }
        if (s.rawExperiments() > 0 && s.aborted() == s.rawExperiments()) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.ABORTED_ONLY_HISTORY);
        }
        // Restart aborts are noted as a reason but, unlike the hazards in disposition, never
        // contribute to quarantine.
        if (h.restartAborts() > 0) {
            reasons.add(CandidateLifecycleSnapshot.EvidenceReason.RESTART_ABORT_IS_NON_QUARANTINING);
        }
        return reasons;
    }

    /**
     * Quarantine is recommended if and only if at least one of unsafe, semantic-failure or
     * rollback-failure counts is positive; each positive count adds its own reason.
     */
    private static Disposition disposition(CandidateKnowledgeSnapshot.EvidenceHazards h) {
        var reasons = EnumSet.noneOf(CandidateLifecycleSnapshot.DispositionReason.class);
        if (h.unsafe() > 0) {
            reasons.add(CandidateLifecycleSnapshot.DispositionReason.UNSAFE_OBSERVED);
        }
        if (h.semanticFailures() > 0) {
            reasons.add(CandidateLifecycleSnapshot.DispositionReason.SEMANTIC_FAIL_OBSERVED);
        }
        if (h.rollbackFailures() > 0) {
            reasons.add(CandidateLifecycleSnapshot.DispositionReason.ROLLBACK_FAILURE_OBSERVED);
        }
        return new Disposition(
                reasons.isEmpty()
                        ? CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
                        : CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
                reasons);
    }

    /**
     * Packages the scope, key, chosen state, collected reasons, disposition and richness/support
     * facts into one assessment record.
     */
    private static CandidateLifecycleSnapshot.CandidateLifecycleAssessment assessment(
            CandidateLifecycleSnapshot.Scope scope, String key,
            CandidateLifecycleSnapshot.CandidateEvidenceState state,
            EnumSet<CandidateLifecycleSnapshot.EvidenceReason> reasons, Disposition d,
            CandidateKnowledgeSnapshot.ContextRichness context, CandidateKnowledgeSnapshot.EffectRichness effect,
            CandidateKnowledgeSnapshot.EvidenceSupport support) {
        return new CandidateLifecycleSnapshot.CandidateLifecycleAssessment(
                scope, key, state, reasons, d.recommended, d.reasons, context, effect, support);
    }

    /**
     * Reads a verdict tally from a map keyed by enum names; a null map or missing key gives 0 and
     * a negative stored value is clamped to 0, so comparisons against eligible counts stay well
     * defined.
     */
    private static long count(Map<String, Long> values, String key) {
        if (values == null) {
            return 0;
        }
        Long v = values.get(key);
        return v == null ? 0 : Math.max(0, v);
    }

    /**
     * Pairs the recommended disposition with the hazard reasons that produced it, so both come
     * from one disposition call.
     */
    private record Disposition(
            CandidateLifecycleSnapshot.CandidateDisposition recommended,
            EnumSet<CandidateLifecycleSnapshot.DispositionReason> reasons) {}
}
