/*
 * Maps verified quarantine review facts to one decision and reason by checking rules in a fixed
 * order, where the first matching rule wins: identity checks, upstream no-action, unrelated
 * environment failure, a recoverable missing input, unknown failures, then the known path-risk
 * classes. Each non-null result carries a review identity built by GcPathQuarantineReviewIdentity
 * with the decision name as recommendation. Every attempt flag in the result is false.
 */
package org.evrivel.experiment;

/** Evaluates verified facts without performing quarantine, GC, repair, or lifecycle work. */
public final class GcPathQuarantineReviewPolicy {
  public static final String POLICY_VERSION = "ao-gc-path-quarantine-review-v1";

  public enum Decision {
    QUARANTINE_PATH,
    RETAIN_UNDER_REVIEW,
    NEEDS_MORE_EVIDENCE,
    NO_ACTION,
    BLOCKED
  }

  public enum Reason {
    VERIFIED_PATH_RISK,
    PASS_OR_NO_ACTION,
    RECOVERABLE_INPUT_GAP,
    UNRELATED_ENVIRONMENT_FAILURE,
    ATTRIBUTION_NOT_PROVEN,
    UNKNOWN_UNSAFE_PATH,
    IDENTITY_MISMATCH
  }

  public record Result(
      Decision decision,
      Reason reason,
      String quarantineReviewIdentity,
      boolean quarantinePersisted,
      boolean gcMutationAttempted,
      boolean repairAttempted,
      boolean lifecycleWriteAttempted,
      boolean historyMutationAttempted,
      boolean executionTriggered) {}

  public Result evaluate(GcPathQuarantineReviewFacts facts) {
    // Null facts block with an empty review identity, since there is nothing to hash.
    if (facts == null) return out(null, Decision.BLOCKED, Reason.IDENTITY_MISMATCH);
    var response = facts.responseFacts();
    var integrity = response.integrityFacts();
    // The expected category is compared with the enum's name(), so callers must pass the constant
    // name.
    if (!facts.responseResult().responseIdentity().equals(facts.expectedResponseIdentity())
        || !integrity.gcRequestIdentity().equals(facts.expectedGcRequestIdentity())
        || !integrity.deletedArtifactIdentity().equals(facts.expectedItemIdentity())
        || !integrity.category().name().equals(facts.expectedCategory()))
      return out(facts, Decision.BLOCKED, Reason.IDENTITY_MISMATCH);
    // An upstream no-action wins over every later flag, including an unrelated environment
    // failure.
    if (facts.responseResult().decision()
        == PostGcIntegrityFailureResponsePolicy.Decision.NO_ACTION) {
      return out(facts, Decision.NO_ACTION, Reason.PASS_OR_NO_ACTION);
    }
    if (facts.unrelatedEnvironmentFailure()) {
      return out(
          facts, Decision.RETAIN_UNDER_REVIEW, Reason.UNRELATED_ENVIRONMENT_FAILURE);
    }
    // A missing input that is not recoverable falls through; it is not a path-risk class, so it
    // ends in NEEDS_MORE_EVIDENCE with ATTRIBUTION_NOT_PROVEN.
    if (response.failureClass()
            == PostGcIntegrityFailureClass.RECONSTRUCTION_INPUT_MISSING
        && facts.missingInputRecoverable()) {
      return out(facts, Decision.NEEDS_MORE_EVIDENCE, Reason.RECOVERABLE_INPUT_GAP);
    }
    if (response.failureClass()
        == PostGcIntegrityFailureClass.UNKNOWN_INTEGRITY_FAILURE) {
      // Unknown failures quarantine the path only when attributable or repeated; otherwise block.
      return out(
          facts,
          facts.attributableToGcPath() || facts.repeatedCanonicalRisk()
              ? Decision.QUARANTINE_PATH
              : Decision.BLOCKED,
          Reason.UNKNOWN_UNSAFE_PATH);
    }
    // Example: LINEAGE_INTEGRITY_LOSS with attributableToGcPath false and repeatedCanonicalRisk
    // true quarantines the path with VERIFIED_PATH_RISK; the same class with both flags false ends
    // in NEEDS_MORE_EVIDENCE.
    boolean pathRisk =
        response.failureClass() == PostGcIntegrityFailureClass.AUXILIARY_DEPENDENCY_DISCOVERED
            || response.failureClass()
                == PostGcIntegrityFailureClass.DERIVED_RECONSTRUCTION_MISMATCH
            || response.failureClass()
                == PostGcIntegrityFailureClass.LIFECYCLE_INTEGRITY_LOSS
            || response.failureClass()
                == PostGcIntegrityFailureClass.CAUSAL_HISTORY_INTEGRITY_LOSS
            || response.failureClass() == PostGcIntegrityFailureClass.LINEAGE_INTEGRITY_LOSS
            || response.failureClass() == PostGcIntegrityFailureClass.TRUST_SCOPE_INTEGRITY_LOSS
            || response.failureClass() == PostGcIntegrityFailureClass.QUARANTINE_PROVENANCE_INTEGRITY_LOSS
            || response.failureClass()
                == PostGcIntegrityFailureClass.SUPERSESSION_PROVENANCE_INTEGRITY_LOSS
            || response.failureClass()
                == PostGcIntegrityFailureClass.UNRELATED_MUTATION_DETECTED;
    if (pathRisk && (facts.attributableToGcPath() || facts.repeatedCanonicalRisk())) {
      return out(facts, Decision.QUARANTINE_PATH, Reason.VERIFIED_PATH_RISK);
    }
    return out(facts, Decision.NEEDS_MORE_EVIDENCE, Reason.ATTRIBUTION_NOT_PROVEN);
  }

  private static Result out(
      GcPathQuarantineReviewFacts facts, Decision decision, Reason reason) {
    // The decision name is hashed as the recommendation, so the same facts yield different review
    // identities for different decisions.
    String id =
        facts == null
            ? ""
            : GcPathQuarantineReviewIdentity.create(
                    facts.responseFacts(), facts.responseResult(), decision.name())
                .identity();
    return new Result(decision, reason, id, false, false, false, false, false, false);
  }
}
