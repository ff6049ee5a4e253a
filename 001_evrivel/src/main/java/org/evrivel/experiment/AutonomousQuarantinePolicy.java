/*
 * Pure decision over one facts record and its causal record. evaluate runs ordered checks and
 * returns at the first that applies, so the order sets precedence: record ownership and staleness
 * first, then lifecycle, freshness, whether the claimed reason is backed, recovery, binding, scope
 * and context, drift and evidence, and finally hazard or regression. result hashes the policy
 * version, facts identity, decision and reason into a repeatable decision identity. It adds a
 * quarantine request identity only when the decision is ALLOW_QUARANTINE. Result refuses any set
 * write, persist or release flag, so every result reports that nothing was changed.
 */
package org.evrivel.experiment;

/** Pure, side-effect-free autonomous containment preflight decision policy. */
public final class AutonomousQuarantinePolicy {
  /**
   * Part of every decision hash, so changing this string changes all decision identities.
   */
  public static final String POLICY_VERSION = "ao-autonomous-quarantine-v1-preflight";

  public enum Decision { ALLOW_QUARANTINE, DEFER, BLOCK, NO_ACTION }
  public enum Reason {
    STRONG_CAUSAL_REGRESSION, CORRECTNESS_OR_SAFETY_HAZARD, ALREADY_QUARANTINED, STALE_FACTS,
    RECOVERY_REQUIRED, INSUFFICIENT_EVIDENCE, UNCERTAIN_EVIDENCE, ORDINARY_NEGATIVE_RESULT,
    CONTEXT_SCOPE_UNREPRESENTABLE, CONTEXT_AMBIGUOUS, BENIGN_ENVIRONMENT_DRIFT,
    LIFECYCLE_TRANSITION_FORBIDDEN, BINDING_INCOHERENT, REASON_MISMATCH
  }

  public record Result(Decision decision, Reason reason, String decisionIdentity,
      String quarantineRequestIdentity, boolean writeAttempted, boolean eventPersisted,
      boolean releaseAttempted) {
    public Result {
      if (writeAttempted || eventPersisted || releaseAttempted) {
        throw new IllegalArgumentException("preflight cannot write");
      }
    }
  }

  public Result evaluate(AutonomousQuarantineFacts facts, CausalLearningRecord causal) {
    // The causal record must hash to the value captured in the facts. A record that changed after
    // capture is therefore blocked as stale. Null facts give BLOCK with a facts id of "missing".
    if (facts == null || causal == null
        || !new CausalLearningRecordCodec().recordHash(causal).equals(facts.causalRecordIdentity())
        || !causal.candidateId().equals(facts.candidateId())) {
      return result(facts, Decision.BLOCK, Reason.STALE_FACTS);
    }
    // This runs before the freshness checks, so a quarantined candidate gives NO_ACTION even when
    // its session or reload epoch is out of date.
    if (facts.lifecycleDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
      return result(facts, Decision.NO_ACTION, Reason.ALREADY_QUARANTINED);
    }
    if (facts.lifecycleDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED) {
      return result(facts, Decision.BLOCK, Reason.LIFECYCLE_TRANSITION_FORBIDDEN);
    }
    // Captured and current values must all match: a reloadEpoch of 3 against a currentReloadEpoch
    // of 4 gives BLOCK STALE_FACTS.
    if (!facts.coherentSourceIdentity().equals(facts.currentCoherentSourceIdentity())
        || facts.sessionId() != facts.currentSessionId()
        || facts.reloadEpoch() != facts.currentReloadEpoch()) {
      return result(facts, Decision.BLOCK, Reason.STALE_FACTS);
    }
    boolean correctnessHazard = facts.correctness() == AutonomousQuarantineFacts.Correctness.VIOLATED;
    boolean safetyHazard = facts.safety() == AutonomousQuarantineFacts.Safety.UNSAFE;
    boolean causalRollbackIncident = causal.experimentReasons().contains(ExperimentReason.ROLLBACK_FAILED);
    // A rollback incident needs all three: the claimed reason, a FAILED rollback status and
    // ROLLBACK_FAILED among the causal record's experiment reasons.
    boolean rollbackIncident = facts.quarantineReason()
        == AutonomousQuarantineFacts.Reason.ROLLBACK_INCIDENT
        && facts.rollbackStatus() == AutonomousQuarantineFacts.Status.FAILED
        && causalRollbackIncident;
    // Each hazard reason must be backed by its fact. CAUSAL_REGRESSION is not checked here; it is
    // checked after the hazard and evidence gates.
    if ((facts.quarantineReason() == AutonomousQuarantineFacts.Reason.CORRECTNESS_VIOLATION
            && !correctnessHazard)
        || (facts.quarantineReason() == AutonomousQuarantineFacts.Reason.UNSAFE_BEHAVIOR
            && !safetyHazard)
        || (facts.quarantineReason() == AutonomousQuarantineFacts.Reason.ROLLBACK_INCIDENT
            && !rollbackIncident)) {
      return result(facts, Decision.BLOCK, Reason.REASON_MISMATCH);
    }
    boolean directSafetyHazard = correctnessHazard || safetyHazard || rollbackIncident;
    // A physically applied candidate without a direct hazard needs both rollback and recovery
    // VERIFIED. A hazard skips this gate, so it can still lead to quarantine.
    if (facts.physicalApplication() && !directSafetyHazard
        && (facts.rollbackStatus() != AutonomousQuarantineFacts.Status.VERIFIED
            || facts.recoveryStatus() != AutonomousQuarantineFacts.Status.VERIFIED)) {
      return result(facts, Decision.BLOCK, Reason.RECOVERY_REQUIRED);
    }
    if (!"BOUND".equals(facts.bindingState())) {
      return result(facts, Decision.BLOCK, Reason.BINDING_INCOHERENT);
    }
    // Only GLOBAL scope can be quarantined; CONTEXT_SPECIFIC and UNKNOWN both defer.
    if (facts.scope() != AutonomousQuarantineFacts.Scope.GLOBAL) {
      return result(facts, Decision.DEFER, Reason.CONTEXT_SCOPE_UNREPRESENTABLE);
    }
    if (!facts.contextUnambiguous()) {
      return result(facts, Decision.DEFER, Reason.CONTEXT_AMBIGUOUS);
    }
    // This runs before the hazard branch, so UNSAFE safety together with benign drift still gives
    // NO_ACTION.
    if (facts.benignEnvironmentDrift()) {
      return result(facts, Decision.NO_ACTION, Reason.BENIGN_ENVIRONMENT_DRIFT);
    }
    if (!directSafetyHazard
        && facts.evidenceSufficiency() == AutonomousQuarantineFacts.EvidenceSufficiency.INSUFFICIENT) {
      return result(facts, Decision.DEFER, Reason.INSUFFICIENT_EVIDENCE);
    }
    // The diagnostic is matched by substring, so any diagnostic text containing UNCERTAIN or
    // NEAR_THRESHOLD defers a case with no hazard.
    if (!directSafetyHazard
        && (facts.evidenceSufficiency() == AutonomousQuarantineFacts.EvidenceSufficiency.UNCERTAIN
            || causal.performanceDiagnostic().contains("UNCERTAIN")
            || causal.performanceDiagnostic().contains("NEAR_THRESHOLD"))) {
      return result(facts, Decision.DEFER, Reason.UNCERTAIN_EVIDENCE);
    }
    boolean hazard = directSafetyHazard;
    if (hazard) {
      // A hazard whose claimed reason passed the earlier check can still be CAUSAL_REGRESSION. For
      // example, VIOLATED correctness claimed as CAUSAL_REGRESSION reaches this point and is
      // blocked.
      if (facts.quarantineReason() != AutonomousQuarantineFacts.Reason.CORRECTNESS_VIOLATION
          && facts.quarantineReason() != AutonomousQuarantineFacts.Reason.UNSAFE_BEHAVIOR
          && facts.quarantineReason() != AutonomousQuarantineFacts.Reason.ROLLBACK_INCIDENT) {
        return result(facts, Decision.BLOCK, Reason.REASON_MISMATCH);
      }
      return result(facts, Decision.ALLOW_QUARANTINE, Reason.CORRECTNESS_OR_SAFETY_HAZARD);
    }
    // A contributing REGRESSED verdict allows quarantine only when the claimed reason is
    // CAUSAL_REGRESSION.
    if (causal.performanceVerdict() == PerformanceVerdict.REGRESSED
        && causal.contributesCausalLearning()) {
      if (facts.quarantineReason() != AutonomousQuarantineFacts.Reason.CAUSAL_REGRESSION) {
        return result(facts, Decision.BLOCK, Reason.REASON_MISMATCH);
      }
      return result(facts, Decision.ALLOW_QUARANTINE, Reason.STRONG_CAUSAL_REGRESSION);
    }
    return result(facts, causal.experimentVerdict() == ExperimentVerdict.INCONCLUSIVE
            ? Decision.DEFER : Decision.NO_ACTION,
        causal.experimentVerdict() == ExperimentVerdict.INCONCLUSIVE
            ? Reason.UNCERTAIN_EVIDENCE : Reason.ORDINARY_NEGATIVE_RESULT);
  }

  /**
   * The same facts identity, decision and reason always give the same decision id. The request id
   * is filled only for ALLOW_QUARANTINE, which evaluate never returns for null facts, so source is
   * non-null there.
   */
  private static Result result(AutonomousQuarantineFacts source, Decision outcome, Reason why) {
    String factsId = source == null ? "missing" : source.identity();
    String canonical = POLICY_VERSION + "|" + factsId + "|" + outcome + "|" + why;
    String decisionId = "sha256:" + ContractValues.sha256(canonical);
    String requestId = outcome == Decision.ALLOW_QUARANTINE
            ? "sha256:" + ContractValues.sha256("quarantine-request|" + factsId + "|" + source.lifecycleBaseIdentity())
            : "";
    return new Result(outcome, why, decisionId, requestId, false, false, false);
  }
}
