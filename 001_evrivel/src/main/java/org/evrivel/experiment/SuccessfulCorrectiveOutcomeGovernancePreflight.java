/*
 * Wraps the corrective-outcome policy and keeps a flattened, all-string view of the latest
 * evaluation. evaluate is synchronized, so each policy call and its snapshot update happen
 * together. last is volatile, so snapshot() sees the newest view without taking the lock.
 */
package org.evrivel.experiment;

public final class SuccessfulCorrectiveOutcomeGovernancePreflight {
    private final SuccessfulCorrectiveOutcomeGovernancePolicy policy = new SuccessfulCorrectiveOutcomeGovernancePolicy();
    private volatile Snapshot last = empty();

    public synchronized SuccessfulCorrectiveOutcomeGovernancePolicy.Result evaluate(
            CorrectiveOutcomeGovernanceFacts facts, CausalLearningRecord causal) {
        var result = policy.evaluate(facts, causal);
        // A null facts still yields a STALE_FACTS result, but the snapshot is not replaced, so
        // snapshot() keeps showing the previous evaluation.
        if (facts != null) {
            // The evidence summary reads, for example, "3 experiments / 2 eligible". The
            // repeatability field holds the policy's readiness label, and all authority flags are
            // written as false.
            last = new Snapshot(facts.parentCandidateId().value(), facts.childCandidateId().value(),
                    facts.causalResultIdentity(), facts.causalResult().name(),
                    facts.experimentCount() + " experiments / " + facts.eligibleEvidenceCount()
                            + " eligible", result.readiness(), facts.correctness().name(),
                    facts.safety().name(), result.consideredContext(), result.decision().name(),
                    result.reason().name(), false, false, false, false, false);
        }
        return result;
    }

    public Snapshot snapshot() { return last; }

    /**
     * Placeholder shown before any non-null evaluation; it reports NO_ACTION with STALE_FACTS.
     */
    private static Snapshot empty() {
        return new Snapshot("", "", "", "UNKNOWN", "0 experiments / 0 eligible", "NONE",
                "UNKNOWN", "UNKNOWN", "", "NO_ACTION", "STALE_FACTS",
                false, false, false, false, false);
    }

    public record Snapshot(String parent, String child, String causalResultIdentity,
                           String causalResultStatus, String childEvidenceSummary,
                           String repeatabilitySummary, String correctness, String safety,
                           String context, String decision, String reason,
                           boolean parentReleased, boolean childPromoted, boolean trustedGranted,
                           boolean permanentApplied, boolean productiveWriteAttempted) {}
}
