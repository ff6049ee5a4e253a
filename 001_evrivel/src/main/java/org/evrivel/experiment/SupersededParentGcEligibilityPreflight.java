/*
 * Wraps the GC eligibility policy and keeps a string view of the latest evaluation. The view
 * copies parent and child ids, dispositions, scope, provenance identities, the classification
 * entries and identity, and the policy's decision, reason and review identity. The synchronized
 * evaluate serializes each policy call with its snapshot update, and the volatile field lets
 * snapshot() read without locking.
 */
package org.evrivel.experiment;

public final class SupersededParentGcEligibilityPreflight {
    private final SupersededParentGcEligibilityPolicy policy = new SupersededParentGcEligibilityPolicy();
    private volatile Snapshot last = empty();

    public synchronized SupersededParentGcEligibilityPolicy.Result evaluate(
            SupersededParentRetentionFacts facts) {
        var result = policy.evaluate(facts);
        // Null facts leave the previous snapshot in place. The classification is stored as the
        // entries list's toString text, and the action flags are written as false.
        if (facts != null) last = new Snapshot(facts.parent().value(), facts.child().value(),
                facts.parentDisposition().name(), facts.childDisposition().name(),
                facts.childScope().identity(), facts.supersessionEventIdentity(),
                facts.lineageIdentity(), facts.quarantineProvenance(),
                facts.parentEvidenceSetIdentity(), facts.classification().entries().toString(),
                facts.classification().identity(), result.decision().name(),
                result.reason().name(), result.reviewIdentity(),
                false, false, false, false, false, false, false, false, false, false, false);
        return result;
    }

    public Snapshot snapshot() { return last; }

    /**
     * Shown before any non-null evaluation; it reports NO_ACTION with NO_REVIEWABLE_MATERIAL.
     */
    private static Snapshot empty() {
        return new Snapshot("", "", "UNKNOWN", "UNKNOWN", "", "", "", "", "", "", "",
                "NO_ACTION", "NO_REVIEWABLE_MATERIAL", "",
                false, false, false, false, false, false, false, false, false, false, false);
    }

    public record Snapshot(String parent, String child, String parentDisposition,
                           String childDisposition, String scopeIdentity,
                           String supersessionEvent, String lineage, String quarantineProvenance,
                           String parentEvidence, String classification,
                           String classificationIdentity, String decision, String reason,
                           String reviewIdentity, boolean deleteAttempted,
                           boolean compactionAttempted, boolean lifecycleWriteAttempted,
                           boolean historyRemoved, boolean lineageRemoved, boolean evidenceRemoved,
                           boolean parentReleased, boolean parentRehabilitated,
                           boolean p2cAttempted, boolean executionTriggered,
                           boolean permanentApplied) {}
}
