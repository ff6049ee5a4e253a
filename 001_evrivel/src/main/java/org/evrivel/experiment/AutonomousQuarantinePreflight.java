/*
 * Wraps the policy and keeps the last evaluation as a snapshot. evaluate is synchronized, so the
 * policy call and the snapshot update from the same call happen together. snapshot() reads the
 * volatile field without locking and returns whatever the most recent evaluate stored.
 */
package org.evrivel.experiment;

/** Synchronous, in-memory containment preflight bound to one exact owned causal snapshot. */
public final class AutonomousQuarantinePreflight {
  private final AutonomousQuarantinePolicy policy = new AutonomousQuarantinePolicy();
  private volatile Snapshot last = empty();

  public synchronized AutonomousQuarantinePolicy.Result evaluate(
      AutonomousQuarantineFacts facts, CausalLearningRecord causal) {
    AutonomousQuarantinePolicy.Result result = policy.evaluate(facts, causal);
    // Null facts reset the snapshot to empty even though the policy returned BLOCK STALE_FACTS.
    // The regressionIdentity field holds the facts' causal record hash.
    last = facts == null ? empty() : new Snapshot(facts.candidateId().value(),
        facts.causalRecordIdentity(), facts.lifecycleBaseIdentity(), facts.rollbackStatus().name(),
        facts.recoveryStatus().name(), facts.safety().name(), facts.correctness().name(),
        facts.evidenceSufficiency().name(), result.decision().name(), result.reason().name(),
        result.quarantineRequestIdentity(), false, false, false);
    return result;
  }

  public Snapshot snapshot() { return last; }

  /**
   * This is the value before any evaluate call and after one with null facts. Its reason "MISSING"
   * is not a policy Reason constant.
   */
  private static Snapshot empty() {
    return new Snapshot("", "", "", "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN",
        "NO_ACTION", "MISSING", "", false, false, false);
  }

  public record Snapshot(String candidate, String regressionIdentity, String lifecycleBase,
      String rollbackStatus, String recoveryStatus, String safety, String correctness,
      String evidenceSufficiency, String policyResult, String reason, String quarantineRequestIdentity,
      boolean writeAttempted, boolean eventPersisted, boolean releaseAttempted) {}
}
