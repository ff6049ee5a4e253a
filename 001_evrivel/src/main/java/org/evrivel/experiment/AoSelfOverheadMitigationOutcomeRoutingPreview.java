/*
 * Maps a verified mitigation effect verdict to a routing decision, but only after the
 * verification, commit and commit boundary are shown to share the expected partition key and refer
 * to one another. route runs every consistency check first, including a recomputation of the
 * boundary identity hash in validBoundary. Any mismatch returns BLOCKED with an empty identity.
 * Otherwise the verdict selects a route, and the inputs plus the route are hashed into an
 * identity. Both paths build the Result through result, which sets every authority and write flag
 * to false.
 */
package org.evrivel.experiment;

/** Routes verified mitigation preview evidence without authority. */
public final class AoSelfOverheadMitigationOutcomeRoutingPreview {
  public enum Route {
    KEEP_MITIGATION_PREVIEW,
    ROLLBACK_MITIGATION_PREVIEW,
    OBSERVE_MORE,
    INSUFFICIENT,
    BLOCKED
  }

  /**
   * The identity strings echo the inputs, or are empty where an input was null; every boolean flag
   * is false in each Result built here.
   */
  public record Result(
      Route route,
      String identity,
      RealTimeOptimizationBenchmarkLongitudinal.Key key,
      String verificationIdentity,
      String receiptIdentity,
      String boundaryIdentity,
      String rollbackIdentity,
      boolean authorityGranted,
      boolean mitigationWrite,
      boolean rollbackWrite,
      boolean secondThrottle,
      boolean benchmarkWrite,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean quarantineWrite,
      boolean executionWrite,
      String detail) {}

  public Result route(
      RealTimeOptimizationBenchmarkLongitudinal.Key expectedKey,
      AoSelfOverheadMitigationEffectVerification.Result verification,
      AoSelfOverheadMitigationCommit.Result commit,
      AoSelfOverheadMitigationCommitBoundary.Result boundary) {
    // Null checks come first so that short-circuit evaluation never calls an accessor on a null
    // input; boundary.boundary() must be tested before its key or identity is read.
    if (expectedKey == null
        || verification == null
        || commit == null
        || boundary == null
        || boundary.boundary() == null
        || !expectedKey.equals(verification.key())
        || !expectedKey.equals(commit.key())
        || !expectedKey.equals(boundary.boundary().key())
        || !verification.receiptIdentity().equals(commit.receiptIdentity())
        || !verification.boundaryIdentity().equals(boundary.boundary().identity())
        || !validBoundary(commit, boundary.boundary())) {
      // The identity is empty here, but result still copies whatever input identities are
      // available, so the caller can see what was rejected.
      return result(Route.BLOCKED, "", expectedKey, verification, commit, boundary,
          "receipt, boundary, rollback, or partition mismatch");
    }
    // The switch expression has no default, so it must name every verdict constant; a BLOCKED
    // verdict still receives a hashed identity, unlike the mismatch path above.
    Route route =
        switch (verification.verdict()) {
      case MITIGATION_HELPED -> Route.KEEP_MITIGATION_PREVIEW;
      case MITIGATION_REGRESSED -> Route.ROLLBACK_MITIGATION_PREVIEW;
      case NO_MEANINGFUL_CHANGE -> Route.OBSERVE_MORE;
      case INSUFFICIENT_EVIDENCE -> Route.INSUFFICIENT;
      case BLOCKED -> Route.BLOCKED;
    };
    // Key, verification identity, receipt, boundary identity, rollback identity and route are
    // joined with '|' and hashed, so the same evidence routed differently yields a different id.
    String id = "sha256:"
        + ContractValues.sha256(expectedKey + "|" + verification.identity() + "|"
            + commit.receiptIdentity() + "|" + boundary.boundary().identity() + "|"
            + commit.rollbackIdentity() + "|" + route);
    return result(route, id, expectedKey, verification, commit, boundary,
        "routing preview only; zero authority");
  }

  /**
   * Rebuilds the material the boundary identity must hash: the commit's intent, receipt, rollback,
   * key, reduction fraction and neutral state, plus the boundary's commit time and sequence. It
   * also requires the boundary's receipt and rollback identities to equal the commit's. The field
   * order and separators must match those used when the boundary identity was created, or every
   * call ends in BLOCKED.
   */
  private boolean validBoundary(
      AoSelfOverheadMitigationCommit.Result commit,
      AoSelfOverheadMitigationCommitBoundary.Boundary boundary) {
    String material = commit.intentIdentity() + "|" + commit.receiptIdentity()
        + "|" + commit.rollbackIdentity() + "|" + commit.key() + "|"
        + commit.reductionFraction() + "|" + commit.neutralStateIdentity() + "|"
        + boundary.committedAtEpochMs() + "|" + boundary.commitSequence();
    return boundary.identity().equals("sha256:" + ContractValues.sha256(material))
        && boundary.receiptIdentity().equals(commit.receiptIdentity())
        && boundary.rollbackIdentity().equals(commit.rollbackIdentity());
  }

  /**
   * Tolerates null inputs because the BLOCKED path can be reached before any null check has
   * passed.
   */
  private Result result(
      Route route,
      String id,
      RealTimeOptimizationBenchmarkLongitudinal.Key key,
      AoSelfOverheadMitigationEffectVerification.Result verification,
      AoSelfOverheadMitigationCommit.Result commit,
      AoSelfOverheadMitigationCommitBoundary.Result boundary,
      String detail) {
    return new Result(
        route, id, key,
        verification == null ? "" : verification.identity(),
        commit == null ? "" : commit.receiptIdentity(),
        boundary == null || boundary.boundary() == null ? "" : boundary.boundary().identity(),
        commit == null ? "" : commit.rollbackIdentity(),
        false, false, false, false, false, false, false, false, false, detail);
  }
}
