/*
 * Maps one item's review facts to a decision and a reason through an ordered chain of checks, and
 * the first check that fires decides. State and drift checks come first and return BLOCKED, then
 * category, ownership and absence-proof checks return RETAIN. Only a reconstructible-derived item
 * with a recipe and current inputs, or an auxiliary item, reaches ELIGIBLE_FOR_PRODUCTIVE_GC_GATE.
 * Every outcome is built by out, which derives a deterministic review identity and sets every
 * effect flag to false. The class keeps no state, so repeated calls with equal facts give equal
 * results.
 */
package org.evrivel.experiment;

/** Pure item-specific review-only GC admissibility policy. */
public final class SupersededParentGcReviewPolicy {
    public static final String POLICY_VERSION = "ao-superseded-parent-gc-review-v1";
    public enum Decision {ELIGIBLE_FOR_PRODUCTIVE_GC_GATE,RETAIN,NEEDS_MORE_EVIDENCE,BLOCKED,NO_ACTION}
    public enum Reason {EXACT_RECONSTRUCTIBLE_ITEM,EXACT_AUXILIARY_ITEM,PERMANENT_CLASSIFICATION,
        UNKNOWN_OWNERSHIP,RECIPE_MISSING,RECONSTRUCTION_INPUTS_DRIFT,SOLE_COPY_OR_AUTHORITATIVE_CONSUMER,
        ABSENCE_SAFETY_NOT_PROVEN,PARENT_OR_CHILD_STATE_DRIFT,CLASSIFICATION_OR_ITEM_DRIFT,
        PROVENANCE_EVIDENCE_OR_LINEAGE_DRIFT}
    /**
     * Drift is checked before retention, so a permanent item with stale evidence yields BLOCKED
     * with PROVENANCE_EVIDENCE_OR_LINEAGE_DRIFT, not RETAIN with PERMANENT_CLASSIFICATION.
     */
    public Result evaluate(SupersededParentGcReviewFacts f) {
        // Null facts still produce a result: item identity "" and the literal "missing" in place
        // of the facts identity in the hash.
        if (f == null) return out(null, Decision.BLOCKED, Reason.CLASSIFICATION_OR_ITEM_DRIFT);
        var r = f.retentionFacts();
        if (r.parentDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED
            || r.childDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
            || r.childScope().health() != TrustedAuthorityScope.Health.KNOWN)
            return out(f, Decision.BLOCKED, Reason.PARENT_OR_CHILD_STATE_DRIFT);
        // Three classification identities must agree (the approved one, the one in the retention
        // facts and the item's own), the item's parent must equal the retention parent, and the
        // item must be present in the classification.
        if (!f.approvedClassificationIdentity().equals(r.classification().identity())
            || !f.item().classificationIdentity().equals(r.classification().identity())
            || !f.item().parent().equals(r.parent()) || !f.itemPresentInClassification())
            return out(f, Decision.BLOCKED, Reason.CLASSIFICATION_OR_ITEM_DRIFT);
        if (!f.supersessionProvenanceCurrent() || !f.quarantineProvenanceCurrent()
            || !f.evidenceCurrent() || !f.lineageCurrent())
            return out(f, Decision.BLOCKED, Reason.PROVENANCE_EVIDENCE_OR_LINEAGE_DRIFT);
        var c = f.item().category();
        if (c == RetentionClassification.Class.AUTHORITATIVE_PERMANENT
            || c == RetentionClassification.Class.CAUSAL_HISTORY_PERMANENT
            || c == RetentionClassification.Class.LINEAGE_PERMANENT)
            return out(f, Decision.RETAIN, Reason.PERMANENT_CLASSIFICATION);
        // An UNKNOWN_RETAIN category and inexact ownership are both treated as unknown ownership.
        if (c == RetentionClassification.Class.UNKNOWN_RETAIN || !f.ownershipExact())
            return out(f, Decision.RETAIN, Reason.UNKNOWN_OWNERSHIP);
        if (f.item().authoritative() || f.soleRequiredCopy() || f.authoritativeConsumerDependency())
            return out(f, Decision.RETAIN, Reason.SOLE_COPY_OR_AUTHORITATIVE_CONSUMER);
        if (!f.absencePreservesLifecycle() || !f.absencePreservesCausalHistory()
            || !f.absencePreservesLineage() || !f.absencePreservesRecovery()
            || !f.absencePreservesAuthority())
            return out(f, Decision.RETAIN, Reason.ABSENCE_SAFETY_NOT_PROVEN);
        // A missing or blank recipe asks for more evidence rather than blocking, while drifted
        // reconstruction inputs block outright.
        if (c == RetentionClassification.Class.RECONSTRUCTIBLE_DERIVED) {
            if (!f.reconstructionRecipePresent() || f.item().reconstructionRecipeIdentity().isBlank())
                return out(f, Decision.NEEDS_MORE_EVIDENCE, Reason.RECIPE_MISSING);
            if (!f.reconstructionInputsCurrent())
                return out(f, Decision.BLOCKED, Reason.RECONSTRUCTION_INPUTS_DRIFT);
            return out(f, Decision.ELIGIBLE_FOR_PRODUCTIVE_GC_GATE,
                Reason.EXACT_RECONSTRUCTIBLE_ITEM);
        }
        if (c == RetentionClassification.Class.AUXILIARY_REVIEWABLE)
            return out(f, Decision.ELIGIBLE_FOR_PRODUCTIVE_GC_GATE, Reason.EXACT_AUXILIARY_ITEM);
        // Any category not matched above falls back to RETAIN with the permanent reason.
        return out(f, Decision.RETAIN, Reason.PERMANENT_CLASSIFICATION);
    }
    private static Result out(SupersededParentGcReviewFacts f, Decision d, Reason r) {
        String item = f == null ? "" : f.item().identity();
        // The hash covers the policy tag, facts identity, item, decision and reason, so equal
        // facts and outcomes always give the same review identity, which the commit boundary
        // compares against its capture.
        String id = "sha256:" + ContractValues.sha256(
            "ao-superseded-parent-gc-review-v1|" + (f == null ? "missing" : f.identity())
                + "|" + item + "|" + d + "|" + r);
        return new Result(d,r,item,id,false,false,false,false,false,false,false,false,false,false);
    }
    /** Review decisions never imply deletion, compaction, release, or execution authority. */
    public record Result(Decision decision,Reason reason,String itemIdentity,String gcReviewIdentity,
        boolean deleteAttempted,boolean compactionAttempted,boolean mutationAttempted,
        boolean historyRemoved,boolean lineageRemoved,boolean evidenceRemoved,
        boolean lifecycleWriteAttempted,boolean parentReleased,boolean executionTriggered,
        boolean permanentApplied) {}
}
