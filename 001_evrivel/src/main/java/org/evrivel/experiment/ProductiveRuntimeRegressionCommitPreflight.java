/*
 * Decides, without writing anything, whether a runtime regression response may go to the existing
 * commit authority. It checks the readiness status and requires every part of the response chain.
 * It then recomputes readiness from those parts and requires it to equal the supplied readiness.
 * Finally it requires the existing review to carry the same response, and requires the review
 * status to pair with the response decision. Every result reports authorityInvoked and all write
 * flags as false.
 */
package org.evrivel.experiment;

public final class ProductiveRuntimeRegressionCommitPreflight {

  public enum Status {
    READY_FOR_EXISTING_COMMIT,
    NO_PRODUCTIVE_ACTION,
    BLOCKED
  }

  public record Result(
      Status status,
      String identity,
      String runtimeTraceIdentity,
      boolean authorityInvoked,
      boolean lifecycleWrite,
      boolean revocationWrite,
      boolean quarantineWrite,
      boolean executionWrite,
      String detail) {}

  public Result evaluate(
      ProductiveRuntimeRegressionCommitBridge.Inputs input) {
    if (input == null || input.readiness() == null) {
      return blocked("response readiness required");
    }
    // This check runs before any other input is examined, so a chain with missing parts still
    // yields NO_PRODUCTIVE_ACTION here.
    if (input.readiness().status()
        == RuntimeRegressionExistingResponsePolicyBridge.Status.NO_RESPONSE_REQUIRED) {
      return out(Status.NO_PRODUCTIVE_ACTION,
          input.readiness().identity(), "CLOSED response requires no productive action");
    }
    if (input.readiness().status()
            != RuntimeRegressionExistingResponsePolicyBridge.Status
                .READY_FOR_EXISTING_REVOCATION_OR_QUARANTINE_COMMIT
        || input.surveillance() == null
        || input.adapted() == null
        || input.source() == null
        || input.surveillanceFacts() == null
        || input.responseFacts() == null) {
      return blocked("exact commit-ready response chain required");
    }
    // Readiness is rebuilt from the raw parts and compared with equals. A supplied readiness that
    // does not follow from the supplied parts is therefore blocked.
    RuntimeRegressionExistingResponsePolicyBridge.Result recaptured =
        new RuntimeRegressionExistingResponsePolicyBridge().evaluate(input.surveillance(),
            input.adapted(), input.source(), input.surveillanceFacts(), input.responseFacts());
    if (!input.readiness().equals(recaptured)) {
      return blocked("runtime response chain or provenance tampered");
    }
    GeneratedTrustRegressionReviewBridge.Result review = input.existingReview();
    // The review must hold equal response facts and an equal response result. Its response
    // identity must also equal the readiness response's identity.
    if (review == null
        || review.responseFacts() == null
        || review.responseResult() == null
        || !review.responseFacts().equals(input.responseFacts())
        || !review.responseResult().equals(input.readiness().response())
        || !review.responseIdentity().equals(input.readiness().response().responseIdentity())) {
      return blocked("existing corrective authority review mismatch");
    }
    // && binds tighter than ||. The result is eligible only for REVOKE_SCOPE with the scope
    // revocation decision, or QUARANTINE with the quarantine decision; a crossed pairing blocks.
    boolean eligible =
        review.status() == GeneratedTrustRegressionReviewBridge.Status.REVOKE_SCOPE
            && input.readiness().response().decision()
                == TrustedStrategyRegressionResponsePolicy.Decision.ELIGIBLE_FOR_SCOPE_TRUST_REVOCATION_GATE
            || review.status() == GeneratedTrustRegressionReviewBridge.Status.QUARANTINE
                && input.readiness().response().decision()
                    == TrustedStrategyRegressionResponsePolicy.Decision.ELIGIBLE_FOR_QUARANTINE_GATE;
    if (!eligible) {
      return blocked("existing review does not match CLOSED response authority");
    }
    return out(Status.READY_FOR_EXISTING_COMMIT,
        input.readiness().identity(), "exact existing commit gates recaptured read-only");
  }

  private static Result out(Status status, String trace, String detail) {
    // The identity is "sha256:" plus the digest of the status name and trace joined by "|", for
    // example "READY_FOR_EXISTING_COMMIT|" plus the readiness identity. The same readiness
    // therefore gets different identities for ready and for no-action results.
    String id = "sha256:" + ContractValues.sha256(status + "|" + trace);
    return new Result(status, id, trace, false, false, false, false, false, detail);
  }

  /**
   * Unlike out, this result has an empty identity and an empty trace.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, "", "", false, false, false, false, false, detail);
  }
}
