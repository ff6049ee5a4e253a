/*
 * Fixes a post-GC integrity failure response, its policy result, the identities the caller expects
 * and four attribution flags into one versioned canonical string and its sha256 identity. capture
 * re-runs PostGcIntegrityFailureResponsePolicy on the response facts and requires that result to
 * equal the one supplied, then builds the record. The compact constructor rebuilds the same string
 * and rejects any canonicalForm or identity that differs, so each instance, however it was
 * created, carries a matching pair.
 */
package org.evrivel.experiment;

/** Exact verified facts bound to one response identity. */
public record GcPathQuarantineReviewFacts(
    PostGcIntegrityFailureResponseFacts responseFacts,
    PostGcIntegrityFailureResponsePolicy.Result responseResult,
    String expectedResponseIdentity,
    String expectedGcRequestIdentity,
    String expectedItemIdentity,
    String expectedCategory,
    boolean attributableToGcPath,
    boolean repeatedCanonicalRisk,
    boolean unrelatedEnvironmentFailure,
    boolean missingInputRecoverable,
    String canonicalForm,
    String identity) {
  public GcPathQuarantineReviewFacts {
    if (responseFacts == null || responseResult == null)
      throw new IllegalArgumentException("response required");
    // Only the two response identities stand for the response objects here, so other changes to
    // those objects that keep both identities leave this canonical form unchanged.
    String c =
        canonical(
            responseFacts.identity(),
            responseResult.responseIdentity(),
            expectedResponseIdentity,
            expectedGcRequestIdentity,
            expectedItemIdentity,
            expectedCategory,
            attributableToGcPath,
            repeatedCanonicalRisk,
            unrelatedEnvironmentFailure,
            missingInputRecoverable);
    if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity))
      throw new IllegalArgumentException("quarantine review facts mismatch");
  }

  public static GcPathQuarantineReviewFacts capture(
      PostGcIntegrityFailureResponseFacts responseFacts,
      PostGcIntegrityFailureResponsePolicy.Result responseResult,
      String expectedResponseIdentity,
      String expectedGcRequestIdentity,
      String expectedItemIdentity,
      String expectedCategory,
      boolean attributableToGcPath,
      boolean repeatedCanonicalRisk,
      boolean unrelatedEnvironmentFailure,
      boolean missingInputRecoverable) {
    var expected = new PostGcIntegrityFailureResponsePolicy().evaluate(responseFacts);
    // A hand-built or stale result is refused here; the constructor on its own checks only the
    // canonical text and hash, not that the result follows from the facts.
    if (!expected.equals(responseResult)) throw new IllegalArgumentException("exact response required");
    String c =
        canonical(
            responseFacts.identity(),
            responseResult.responseIdentity(),
            expectedResponseIdentity,
            expectedGcRequestIdentity,
            expectedItemIdentity,
            expectedCategory,
            attributableToGcPath,
            repeatedCanonicalRisk,
            unrelatedEnvironmentFailure,
            missingInputRecoverable);
    return new GcPathQuarantineReviewFacts(
        responseFacts,
        responseResult,
        expectedResponseIdentity,
        expectedGcRequestIdentity,
        expectedItemIdentity,
        expectedCategory,
        attributableToGcPath,
        repeatedCanonicalRisk,
        unrelatedEnvironmentFailure,
        missingInputRecoverable,
        c,
        "sha256:" + ContractValues.sha256(c));
  }

  private static String canonical(Object... values) {
    // Each value is appended under the keys v0, v1 and so on in argument order through
    // String.valueOf, so a null becomes the text null and booleans become true or false;
    // reordering the arguments changes every identity.
    StringBuilder b = new StringBuilder("gc-path-quarantine-review-facts-v1|");
    for (int i = 0; i < values.length; i++)
      ContractValues.appendCanonical(b, "v" + i, String.valueOf(values[i]));
    return b.toString();
  }
}
