/*
 * Holds one record that freezes a promotion review, the policy result for it and a wide snapshot
 * of the child candidate's current state, all sealed under a canonical string and a sha256
 * identity. The usual path is capture, which checks that the result is a fresh evaluation of the
 * review, derives the frozen evidence identity and a count summary, builds the canonical form and
 * hashes it. The compact constructor then rebuilds the same canonical form from the normalized
 * fields and rejects the record unless both the stored form and the identity match. Any record
 * that is built therefore carries a self-consistent identity.
 */
package org.evrivel.experiment;

import java.util.StringJoiner;

/** Validated promotion authority snapshot, bound to its canonical form and sha256 identity. */
public record CorrectiveChildPromotionAuthorityFacts(
    int schemaVersion,
    CorrectiveChildPromotionReviewFacts review,
    CorrectiveChildPromotionReviewPolicy.Result reviewResult,
    String currentReviewIdentity,
    CandidateId currentChildCandidateId,
    CandidateLifecycleSnapshot.CandidateDisposition currentChildDisposition,
    CandidateLifecycleSnapshot.CandidateDisposition currentParentDisposition,
    CandidateLifecycleSnapshot.CandidateDisposition requestedTarget,
    String evidenceSetIdentity,
    String currentEvidenceSetIdentity,
    String evidenceSummary,
    int currentNegativeCount,
    boolean currentConflict,
    boolean currentUncertainty,
    String currentEffectiveReviewScope,
    String currentChildStrategyIdentity,
    String currentChildSemanticFingerprint,
    GeneratedCandidateRegistry.Status currentRegistryStatus,
    String currentRegistryHead,
    String currentRegistrationIdentity,
    String currentLifecycleStateIdentity,
    String currentCausalStateIdentity,
    String currentContextStateIdentity,
    String currentReadinessFactsIdentity,
    String currentReadinessDecisionIdentity,
    String currentGovernanceFactsIdentity,
    String currentGovernanceDecisionIdentity,
    SemanticVerdict currentCorrectness,
    SafetyVerdict currentSafety,
    CorrectiveOutcomeGovernanceFacts.Status currentRollbackStatus,
    CorrectiveOutcomeGovernanceFacts.Status currentRecoveryStatus,
    String currentBindingState,
    String currentApplicability,
    String currentCoherentSourceIdentity,
    long currentSessionId,
    long currentReloadEpoch,
    String canonicalForm,
    String identity) {
  // The constructor accepts only this value, and canonical writes it as the leading "schema"
  // entry, so the version is part of every identity.
  public static final int SCHEMA_VERSION = 1;

  /** Current state against which the authority facts are captured. */
  public record CurrentState(
      String reviewIdentity,
      CandidateId childCandidateId,
      CandidateLifecycleSnapshot.CandidateDisposition childDisposition,
      CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
      String evidenceSetIdentity,
      int negativeCount,
      boolean conflict,
      boolean uncertainty,
      String effectiveReviewScope,
      String childStrategyIdentity,
      String childSemanticFingerprint,
      GeneratedCandidateRegistry.Status registryStatus,
      String registryHead,
      String registrationIdentity,
      String lifecycleStateIdentity,
      String causalStateIdentity,
      String contextStateIdentity,
      String readinessFactsIdentity,
      String readinessDecisionIdentity,
      String governanceFactsIdentity,
      String governanceDecisionIdentity,
      SemanticVerdict correctness,
      SafetyVerdict safety,
      CorrectiveOutcomeGovernanceFacts.Status rollbackStatus,
      CorrectiveOutcomeGovernanceFacts.Status recoveryStatus,
      String bindingState,
      String applicability,
      String coherentSourceIdentity,
      long sessionId,
      long reloadEpoch) {}

  // Every instance passes through here, whether it comes from capture or from direct construction.
  // A hand-built record is accepted only if it carries exactly the canonical form and identity
  // that this constructor rebuilds.
  public CorrectiveChildPromotionAuthorityFacts {
    // Zero is accepted for the count, session and epoch; only negative values fail. Booleans need
    // no check, and String fields are checked by hash or text below.
    if (schemaVersion != SCHEMA_VERSION
        || review == null
        || reviewResult == null
        || currentChildCandidateId == null
        || currentChildDisposition == null
        || currentParentDisposition == null
        || requestedTarget == null
        || currentRegistryStatus == null
        || currentCorrectness == null
        || currentSafety == null
        || currentRollbackStatus == null
        || currentRecoveryStatus == null
        || currentNegativeCount < 0
        || currentSessionId < 0
        || currentReloadEpoch < 0) {
      throw new IllegalArgumentException("complete promotion authority facts required");
    }
    // These fields must be "sha256:" followed by 64 lowercase hex digits. Each field is
    // reassigned, so the canonical form below is built from the normalized values rather than the
    // raw arguments.
    currentReviewIdentity = hash(currentReviewIdentity);
    evidenceSetIdentity = hash(evidenceSetIdentity);
    currentEvidenceSetIdentity = hash(currentEvidenceSetIdentity);
    evidenceSummary = text(evidenceSummary);
    // A missing scope is stored as empty text instead of failing. Capture makes the same
    // substitution in its own canonical form, so the two forms agree.
    currentEffectiveReviewScope =
        currentEffectiveReviewScope == null ? "" : currentEffectiveReviewScope;
    currentChildStrategyIdentity = hash(currentChildStrategyIdentity);
    currentChildSemanticFingerprint = hash(currentChildSemanticFingerprint);
    currentRegistryHead = hash(currentRegistryHead);
    currentRegistrationIdentity = hash(currentRegistrationIdentity);
    currentLifecycleStateIdentity = hash(currentLifecycleStateIdentity);
    currentCausalStateIdentity = hash(currentCausalStateIdentity);
    currentContextStateIdentity = hash(currentContextStateIdentity);
    currentReadinessFactsIdentity = hash(currentReadinessFactsIdentity);
    currentReadinessDecisionIdentity = hash(currentReadinessDecisionIdentity);
    currentGovernanceFactsIdentity = hash(currentGovernanceFactsIdentity);
    currentGovernanceDecisionIdentity = hash(currentGovernanceDecisionIdentity);
    currentBindingState = text(currentBindingState);
    currentApplicability = text(currentApplicability);
    currentCoherentSourceIdentity = hash(currentCoherentSourceIdentity);
    // The review and the result enter only through review.identity() and decisionIdentity(), not
    // as whole objects. The argument order sets the keys v0 to v34, so this list must stay in step
    // with the one in capture.
    String expected =
        canonical(
            review.identity(),
            reviewResult.decisionIdentity(),
            currentReviewIdentity,
            currentChildCandidateId,
            currentChildDisposition,
            currentParentDisposition,
            requestedTarget,
            evidenceSetIdentity,
            currentEvidenceSetIdentity,
            evidenceSummary,
            currentNegativeCount,
            currentConflict,
            currentUncertainty,
            currentEffectiveReviewScope,
            currentChildStrategyIdentity,
            currentChildSemanticFingerprint,
            currentRegistryStatus,
            currentRegistryHead,
            currentRegistrationIdentity,
            currentLifecycleStateIdentity,
            currentCausalStateIdentity,
            currentContextStateIdentity,
            currentReadinessFactsIdentity,
            currentReadinessDecisionIdentity,
            currentGovernanceFactsIdentity,
            currentGovernanceDecisionIdentity,
            currentCorrectness,
            currentSafety,
            currentRollbackStatus,
            currentRecoveryStatus,
            currentBindingState,
            currentApplicability,
            currentCoherentSourceIdentity,
            currentSessionId,
            currentReloadEpoch);
    // Both checks must pass: the stored form must equal the rebuilt one, and the identity must be
    // "sha256:" plus the hash of that form. A change to any single field therefore makes
    // construction throw.
    if (!expected.equals(canonicalForm)
        || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
      throw new IllegalArgumentException("promotion authority identity mismatch");
    }
  }

  // Builds a record from a review, the policy result for it and the current state. The requested
  // target is always EXPERIMENTAL, and the schema, canonical form and identity are filled in here.
  public static CorrectiveChildPromotionAuthorityFacts capture(
      CorrectiveChildPromotionReviewFacts review,
      CorrectiveChildPromotionReviewPolicy.Result result,
      CurrentState current) {
    // Only null arguments are rejected here; the detailed checks on the fields happen in the
    // constructor.
    if (review == null || result == null || current == null) {
      throw new IllegalArgumentException("review/result/current state required");
    }
    // Runs the policy again with a fresh instance and requires equality with the supplied result.
    // A result produced for different review facts, or one that has been altered, is refused.
    var expected = new CorrectiveChildPromotionReviewPolicy().evaluate(review);
    if (!expected.equals(result)) {
      throw new IllegalArgumentException("promotion review result is not bound to review facts");
    }
    // Identity derived from the evidence listed in the review. It is stored next to the evidence
    // identity taken from the current state, so both values are kept side by side.
    String frozenEvidence = evidenceIdentity(review);
    // For counts of 5, 4, 3, 1 and 0 this gives "5 experiments / 4 eligible / 3 positive / 1
    // negative / 0 inconclusive".
    String summary =
        review.experimentCount()
            + " experiments / "
            + review.eligibleCount()
            + " eligible / "
            + review.positiveCount()
            + " positive / "
            + review.negativeCount()
            + " negative / "
            + review.inconclusiveCount()
            + " inconclusive";
    // This must match the constructor's rebuild value for value. Values are taken straight from
    // the current state, except that a null scope becomes empty text, as it does in the
    // constructor.
    String canonical =
        canonical(
            review.identity(),
            result.decisionIdentity(),
            current.reviewIdentity(),
            current.childCandidateId(),
            current.childDisposition(),
            current.parentDisposition(),
            CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL,
            frozenEvidence,
            current.evidenceSetIdentity(),
            summary,
            current.negativeCount(),
            current.conflict(),
            current.uncertainty(),
            current.effectiveReviewScope() == null ? "" : current.effectiveReviewScope(),
            current.childStrategyIdentity(),
            current.childSemanticFingerprint(),
            current.registryStatus(),
            current.registryHead(),
            current.registrationIdentity(),
            current.lifecycleStateIdentity(),
            current.causalStateIdentity(),
            current.contextStateIdentity(),
            current.readinessFactsIdentity(),
            current.readinessDecisionIdentity(),
            current.governanceFactsIdentity(),
            current.governanceDecisionIdentity(),
            current.correctness(),
            current.safety(),
            current.rollbackStatus(),
            current.recoveryStatus(),
            current.bindingState(),
            current.applicability(),
            current.coherentSourceIdentity(),
            current.sessionId(),
            current.reloadEpoch());
    // The raw scope is passed on, and the constructor replaces a null with empty text, which keeps
    // its rebuilt form equal to the canonical string above.
    return new CorrectiveChildPromotionAuthorityFacts(
        SCHEMA_VERSION,
        review,
        result,
        current.reviewIdentity(),
        current.childCandidateId(),
        current.childDisposition(),
        current.parentDisposition(),
        CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL,
        frozenEvidence,
        current.evidenceSetIdentity(),
        summary,
        current.negativeCount(),
        current.conflict(),
        current.uncertainty(),
        current.effectiveReviewScope(),
        current.childStrategyIdentity(),
        current.childSemanticFingerprint(),
        current.registryStatus(),
        current.registryHead(),
        current.registrationIdentity(),
        current.lifecycleStateIdentity(),
        current.causalStateIdentity(),
        current.contextStateIdentity(),
        current.readinessFactsIdentity(),
        current.readinessDecisionIdentity(),
        current.governanceFactsIdentity(),
        current.governanceDecisionIdentity(),
        current.correctness(),
        current.safety(),
        current.rollbackStatus(),
        current.recoveryStatus(),
        current.bindingState(),
        current.applicability(),
        current.coherentSourceIdentity(),
        current.sessionId(),
        current.reloadEpoch(),
        canonical,
        "sha256:" + ContractValues.sha256(canonical));
  }

  // Joins the review's evidence identities with "|" in iteration order, adds a fixed prefix and
  // hashes the result. For identities a and b the hashed text is "authority-evidence-v1|a|b", so
  // changing the order gives a different identity.
  public static String evidenceIdentity(CorrectiveChildPromotionReviewFacts review) {
    var joiner = new StringJoiner("|");
    review.evidenceIdentities().forEach(joiner::add);
    return "sha256:" + ContractValues.sha256("authority-evidence-v1|" + joiner);
  }

  // Writes the schema entry, then one entry per value keyed by its position. For example, the
  // third value goes under "v2".
  private static String canonical(Object... values) {
    var out = new StringBuilder(1536);
    ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
    for (int index = 0; index < values.length; index++) {
      // String.valueOf turns a null into "null" and uses each object's toString, so the canonical
      // form depends on how these types print themselves.
      ContractValues.appendCanonical(out, "v" + index, String.valueOf(values[index]));
    }
    return out.toString();
  }

  // Defers to ContractValues.requireText with the label "text", so failures here are reported
  // under that label.
  private static String text(String value) {
    return ContractValues.requireText(value, "text");
  }

  private static String hash(String value) {
    value = text(value);
    // The match covers the whole string, so uppercase hex, extra characters or a missing prefix
    // all throw.
    if (!value.matches("sha256:[0-9a-f]{64}")) {
      throw new IllegalArgumentException("hash required");
    }
    return value;
  }
}
