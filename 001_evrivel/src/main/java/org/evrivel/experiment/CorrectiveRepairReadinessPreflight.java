/*
 * Wraps the readiness policy and keeps a display snapshot of the latest evaluation with non-null
 * facts. evaluate is synchronized, so each policy call and its snapshot replacement happen
 * together. The volatile field lets snapshot() read the newest value without a lock. Before any
 * evaluation, snapshot() returns a fixed empty one.
 */
package org.evrivel.experiment;

public final class CorrectiveRepairReadinessPreflight {
    private final CorrectiveRepairReadinessPolicy policy = new CorrectiveRepairReadinessPolicy();
    private volatile Snapshot last = empty();

    public synchronized CorrectiveRepairReadinessPolicy.Result evaluate(
            CorrectiveRepairReadinessFacts f) {
        var r = policy.evaluate(f);
        // Null facts still get a policy result, but the previous snapshot stays in place.
        if (f != null) {
            last = new Snapshot(
                    f.childCandidateId().value(),
                    f.parentCandidateId().value(),
                    f.governanceDecisionIdentity(),
                    f.experimentCount() + " experiments / " + f.eligibleCount()
                        + " eligible / " + f.positiveCount() + " positive",
                    f.positiveCount() >= 2 ? "REPEATED_POSITIVE" : "INSUFFICIENT",
                    r.scopedContext(),
                    r.decision().name(),
                    r.reason().name(),
                    false,
                    false,
                    false,
                    false,
                    false);
        }
        return r;
    }

    public Snapshot snapshot() {
        return last;
    }

    private static Snapshot empty() {
        return new Snapshot("", "", "", "0 experiments", "NONE", "", "NOT_READY", "GOVERNANCE_NOT_CONSIDERED", false, false, false, false, false);
    }

    public record Snapshot(
            String child,
            String parent,
            String governanceIdentity,
            String evidenceCounts,
            String repeatabilityStatus,
            String scope,
            String decision,
            String reason,
            boolean promotionAttempted,
            boolean trustedGranted,
            boolean parentReleased,
            boolean lifecycleWriteAttempted,
            boolean permanentApplied) {}
}
