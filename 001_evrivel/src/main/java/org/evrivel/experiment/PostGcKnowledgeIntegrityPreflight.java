/*
 * Keeps the outcome of the most recent integrity evaluation as one flattened snapshot. evaluate()
 * asks the policy for a result and, when facts are non-null, replaces the single volatile snapshot
 * with the facts and result combined. snapshot() reads that reference without locking. Null facts
 * still return the policy's result but leave the previous snapshot in place. All six attempt flags
 * in every snapshot are false.
 */
package org.evrivel.experiment;

/** Live one-slot holder/evaluator for post-GC knowledge-integrity facts. Inspection-only. */
public final class PostGcKnowledgeIntegrityPreflight {
    public record Snapshot(String gcRequestIdentity, String journalState, String deletedArtifactIdentity,
            String category, boolean reconstructionRequired, boolean reconstructionPerformed,
            String reconstructionInputs, String reconstructedIdentity,
            String parentDisposition, String childDisposition, String trustedScope,
            String quarantineStatus, String trustStatus, String supersessionStatus, String lineageStatus,
            String causalHistoryStatus, String lifecycleStatus, String decision, String reason,
            String integrityVerificationIdentity, boolean authoritativeHistoryIntact,
            boolean causalEvidenceIntact, boolean lineageIntact, boolean lifecycleIntact,
            boolean trustedScopeIntact, boolean deleteAttempted, boolean gcAttempted,
            boolean repairAttempted, boolean lifecycleWriteAttempted, boolean historyMutationAttempted,
            boolean executionTriggered) {}

    private final PostGcKnowledgeIntegrityPolicy policy = new PostGcKnowledgeIntegrityPolicy();
    /**
     * Starts as the empty() placeholder, so snapshot() never returns null, even before the first
     * evaluation.
     */
    private volatile Snapshot last = empty();

    /**
     * Synchronized so that concurrent evaluations run the policy and publish their snapshots one
     * at a time, and the last writer wins.
     */
    public synchronized PostGcKnowledgeIntegrityPolicy.Result evaluate(PostGcKnowledgeIntegrityFacts facts) {
        PostGcKnowledgeIntegrityPolicy.Result result = policy.evaluate(facts);
        // reconstructionRequired comes from the category being RECONSTRUCTIBLE_DERIVED, not from a
        // separate fact. The six intact flags from the facts become INTACT/MISMATCH strings, and
        // the six trailing attempt flags are fixed false.
        if (facts != null) last = new Snapshot(facts.gcRequestIdentity(), facts.journal().state().name(),
                facts.deletedArtifactIdentity(), facts.category().name(),
                facts.category() == RetentionClassification.Class.RECONSTRUCTIBLE_DERIVED,
                facts.reconstructionPerformed(), facts.reconstructionInputsIdentity(),
                facts.reconstructedSemanticIdentity(), facts.parentDisposition().name(),
                facts.childDisposition().name(), facts.trustedScope().identity(),
                state(facts.quarantineIntact()), state(facts.trustIntact()), state(facts.supersessionIntact()),
                state(facts.lineageIntact()), state(facts.causalEvidenceIntact()), state(facts.lifecycleIntact()),
                result.decision().name(), result.reason().name(), result.integrityVerificationIdentity(),
                result.authoritativeHistoryIntact(), result.causalEvidenceIntact(), result.lineageIntact(),
                result.lifecycleIntact(), result.trustedScopeIntact(), false, false, false, false, false, false);
        return result;
    }

    public Snapshot snapshot() { return last; }
    private static String state(boolean intact) { return intact ? "INTACT" : "MISMATCH"; }
    /**
     * Placeholder uses "" for identities and UNKNOWN for statuses, with decision NO_ACTION and
     * reason LIFECYCLE_OR_IDENTITY_MISMATCH.
     */
    private static Snapshot empty() { return new Snapshot("", "NONE", "", "UNKNOWN", false, false, "", "",
            "UNKNOWN", "UNKNOWN", "", "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN",
            "NO_ACTION", "LIFECYCLE_OR_IDENTITY_MISMATCH", "", false, false, false, false, false, false,
            false, false, false, false, false); }
}
