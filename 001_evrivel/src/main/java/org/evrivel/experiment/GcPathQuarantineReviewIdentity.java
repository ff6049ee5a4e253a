/*
 * Builds the identity of one quarantine review decision from a post-GC integrity failure response,
 * its result and a recommendation, as a fixed-order canonical string plus its sha256 hash. create
 * reads the integrity facts and the result. The compact constructor recomputes the canonical
 * string from the thirteen stored text fields and throws unless canonicalForm and identity both
 * match.
 */
package org.evrivel.experiment;

/** Fixed-order identity for one quarantine review decision. */
public record GcPathQuarantineReviewIdentity(
    String responseIdentity,
    String integrityVerificationIdentity,
    String gcRequestIdentity,
    String gcReviewIdentity,
    String itemIdentity,
    String artifactIdentity,
    String category,
    String failureClass,
    String affectedDomains,
    String reconstructionFacts,
    String dependencyFacts,
    String recommendedResponse,
    String policyVersion,
    String canonicalForm,
    String identity) {
  public GcPathQuarantineReviewIdentity {
    String c =
        canonical(
            responseIdentity,
            integrityVerificationIdentity,
            gcRequestIdentity,
            gcReviewIdentity,
            itemIdentity,
            artifactIdentity,
            category,
            failureClass,
            affectedDomains,
            reconstructionFacts,
            dependencyFacts,
            recommendedResponse,
            policyVersion);
    if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity))
      throw new IllegalArgumentException("quarantine review identity mismatch");
  }

  public static GcPathQuarantineReviewIdentity create(
      PostGcIntegrityFailureResponseFacts facts,
      PostGcIntegrityFailureResponsePolicy.Result result,
      String responseRecommendation) {
    var integrity = facts.integrityFacts();
    // Item and artifact identity both come from the deleted artifact identity. The enums go in
    // through String.valueOf while the record stores name(), so those two texts must agree for the
    // constructor check to pass. The policy version is hashed in, so changing POLICY_VERSION gives
    // every decision a new identity.
    String c =
        canonical(
            result.responseIdentity(),
            facts.integrityResult().integrityVerificationIdentity(),
            integrity.gcRequestIdentity(),
            integrity.gcReviewIdentity(),
            integrity.deletedArtifactIdentity(),
            integrity.deletedArtifactIdentity(),
            integrity.category(),
            facts.failureClass(),
            facts.affectedDomains(),
            facts.reconstructionFacts(),
            facts.dependencyFacts(),
            responseRecommendation,
            GcPathQuarantineReviewPolicy.POLICY_VERSION);
    return new GcPathQuarantineReviewIdentity(
        result.responseIdentity(),
        facts.integrityResult().integrityVerificationIdentity(),
        integrity.gcRequestIdentity(),
        integrity.gcReviewIdentity(),
        integrity.deletedArtifactIdentity(),
        integrity.deletedArtifactIdentity(),
        integrity.category().name(),
        facts.failureClass().name(),
        facts.affectedDomains(),
        facts.reconstructionFacts(),
        facts.dependencyFacts(),
        responseRecommendation,
        GcPathQuarantineReviewPolicy.POLICY_VERSION,
        c,
        "sha256:" + ContractValues.sha256(c));
  }

  private static String canonical(Object... values) {
    // This prefix differs from the one used for review facts, which keeps the two hash families
    // apart even when the values are equal.
    StringBuilder b = new StringBuilder("gc-path-quarantine-review-v1|");
    for (int i = 0; i < values.length; i++)
      ContractValues.appendCanonical(b, "v" + i, String.valueOf(values[i]));
    return b.toString();
  }
}
