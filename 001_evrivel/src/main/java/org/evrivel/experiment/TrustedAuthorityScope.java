/*
 * Holds a scope together with its health, runtime side and provenance, and requires that the
 * canonical form and identity match a recomputation from those fields. Only KNOWN health may carry
 * a scope, which must end in "|" plus the side name with a side other than UNKNOWN. Any other
 * health requires an empty scope and the UNKNOWN side. known builds the context|SIDE form, and
 * unknown builds the placeholder with no scope.
 */
package org.evrivel.experiment;

public record TrustedAuthorityScope(
    int schemaVersion,
    String effectiveScope,
    CorrectiveChildPromotionReviewFacts.RuntimeSideDomain runtimeSide,
    TrustedAuthorityScope.Health health,
    String provenance,
    String canonicalForm,
    String identity) {
  /**
   * The constructor rejects every other schema version.
   */
  public static final int SCHEMA_VERSION = 1;

  public enum Health {
    KNOWN,
    UNKNOWN,
    INVALID,
    MISMATCH
  }

  public TrustedAuthorityScope {
    if (schemaVersion != SCHEMA_VERSION || runtimeSide == null || health == null) {
      throw new IllegalArgumentException("valid trust scope required");
    }
    // Null scope and provenance become "" before canonicalising, so null and "" produce the same
    // identity.
    effectiveScope = effectiveScope == null ? "" : effectiveScope;
    provenance = provenance == null ? "" : provenance;
    String c = canonical(effectiveScope, runtimeSide, health, provenance);
    // Both the stored canonical text and its hash must equal the recomputed ones, so neither can
    // be edited independently.
    if (!c.equals(canonicalForm)
        || !("sha256:" + ContractValues.sha256(c)).equals(identity)) {
      throw new IllegalArgumentException("trust scope identity mismatch");
    }
    // For example, context "alpha" with side X must yield scope "alpha|X" to be accepted as KNOWN.
    if (health == Health.KNOWN
        && (effectiveScope.isBlank()
            || runtimeSide == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
            || !effectiveScope.endsWith("|" + runtimeSide.name()))) {
      throw new IllegalArgumentException("known trust scope must bind context and side");
    }
    // UNKNOWN, INVALID and MISMATCH values are accepted only with an empty scope and the UNKNOWN
    // side, so they carry no context.
    if (health != Health.KNOWN
        && (!effectiveScope.isEmpty()
            || runtimeSide
                != CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN)) {
      throw new IllegalArgumentException("unhealthy scope cannot imply authority");
    }
  }

  public static TrustedAuthorityScope known(
      String context, CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
      String provenance) {
    context = ContractValues.requireText(context, "context");
    // Rejecting '|' in the context keeps exactly one separator in the scope, so the text after it
    // is always the side name.
    if (context.contains("|")
        || side == null
        || side == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) {
      throw new IllegalArgumentException("exact context and known side required");
    }
    String scope = context + "|" + side.name();
    provenance = ContractValues.requireText(provenance, "provenance");
    String c = canonical(scope, side, Health.KNOWN, provenance);
    return new TrustedAuthorityScope(
        SCHEMA_VERSION,
        scope,
        side,
        Health.KNOWN,
        provenance,
        c,
        "sha256:" + ContractValues.sha256(c));
  }

  public static TrustedAuthorityScope unknown() {
    String provenance = "historical-trusted-without-authoritative-scope";
    String c = canonical(
        "", CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN,
        Health.UNKNOWN, provenance);
    return new TrustedAuthorityScope(
        SCHEMA_VERSION,
        "",
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN,
        Health.UNKNOWN,
        provenance,
        c,
        "sha256:" + ContractValues.sha256(c));
  }

  /**
   * The side and health are turned into text with String.valueOf, and the fixed prefix versions
   * the canonical layout.
   */
  private static String canonical(
      String scope, Object side, Object health, String provenance) {
    StringBuilder b = new StringBuilder("trusted-authority-scope-v1|");
    ContractValues.appendCanonical(b, "scope", scope);
    ContractValues.appendCanonical(b, "side", String.valueOf(side));
    ContractValues.appendCanonical(b, "health", String.valueOf(health));
    ContractValues.appendCanonical(b, "provenance", provenance);
    return b.toString();
  }
}
