/*
 * Turns one context's historical candidate knowledge into a direction (SUPPORT, CAUTION, MIXED or
 * NEUTRAL), a conservative effect estimate and a hash identity, without changing any input. assess
 * reads hazard counters, server-side eligibility counts and optional cross-side frame
 * classifications and effects, then feeds every derived flag into a canonical string whose SHA-256
 * becomes the Assessment identity. A null snapshot takes the neutral path instead, which hashes a
 * short NO_KNOWLEDGE text. The Assessment constructor rejects any result that lacks a direction or
 * a well-formed identity.
 */
package org.evrivel.experiment;

import java.util.Map;

/** Canonical, side-effect-free combination of historical candidate knowledge dimensions. A
 * server-side frame improvement can support continued study, but the learner must not become locally
 * optimistic when a fair cross-side comparison has a client-side regression. */
public final class MultidimensionalCandidateKnowledgePolicy {
  public enum Direction {
    SUPPORT,
    CAUTION,
    MIXED,
    NEUTRAL
  }

  public record Assessment(
      Direction direction,
      boolean serverPositive,
      boolean serverNegative,
      boolean clientPositive,
      boolean clientNegative,
      boolean hazard,
      boolean crossSidePresent,
      boolean conservativeEffectAvailable,
      double conservativeEffectFraction,
      String identity) {
    /**
     * The identity must be "sha256:" followed by exactly 64 lowercase hex digits, and the effect
     * fraction must be finite only when an effect is flagged as available.
     */
    public Assessment {
      if (direction == null
          || identity == null
          || !identity.matches("sha256:[0-9a-f]{64}")
          || (conservativeEffectAvailable && !Double.isFinite(conservativeEffectFraction)))
        throw new IllegalArgumentException("complete multidimensional knowledge assessment required");
    }

    /** Knowledge assessments never grant authority. */
    public boolean grantsAuthority() {
      return false;
    }

    /**
     * True when the cross-side data is present and has at least one mean or p95 REGRESSED
     * classification.
     */
    public boolean clientRegression() {
      return clientNegative;
    }
  }

  public Assessment assess(final CandidateKnowledgeSnapshot.ExactContextKnowledge knowledge) {
    if (knowledge == null) return neutral();
    // Any unsafe, semantic or rollback failure counts as a hazard, which below cancels server
    // support and forces a server negative whatever the eligibility counts say.
    final boolean hazard =
        knowledge.hazards().unsafe() > 0L
            || knowledge.hazards().semanticFailures() > 0L
            || knowledge.hazards().rollbackFailures() > 0L;
    final boolean serverPositive = knowledge.direction().positiveEligible() > 0L && !hazard;
    final boolean serverNegative =
        knowledge.direction().negativeEligible() > 0L || hazard;
    final var cross = knowledge.crossSideFrameEffects();
    // Cross-side data only counts when it reports at least one source unit; otherwise both client
    // flags stay false and its effects are ignored.
    final boolean crossPresent = cross != null && cross.sourceUnits() > 0L;
    final boolean clientPositive =
        crossPresent
            && (count(cross.classifications(), "mean.IMPROVED") > 0L
                || count(cross.classifications(), "p95.IMPROVED") > 0L);
    final boolean clientNegative =
        crossPresent
            && (count(cross.classifications(), "mean.REGRESSED") > 0L
                || count(cross.classifications(), "p95.REGRESSED") > 0L);
    // The hazard check is repeated here so a client improvement alone cannot give SUPPORT under a
    // hazard. For example, a server positive with a client p95 regression gives MIXED, and a
    // client improvement with a hazard gives CAUTION.
    final boolean positive = (serverPositive || clientPositive) && !hazard;
    final boolean negative = serverNegative || clientNegative;
    final Direction direction =
        positive && negative
            ? Direction.MIXED
            : positive ? Direction.SUPPORT : negative ? Direction.CAUTION : Direction.NEUTRAL;
    boolean effectAvailable = false;
    // The conservative effect is the smallest finite mean effect across every provenance plus the
    // cross-side mean and p95 effects. For example, provenance effects 0.12 and -0.03 with a
    // cross-side mean of 0.05 give -0.03.
    double conservative = Double.POSITIVE_INFINITY;
    for (final var effect : knowledge.effectsByProvenance().values()) {
      if (effect != null
          && effect.finiteEffectSourceUnits() > 0L
          && effect.meanEffectFraction() != null
          && Double.isFinite(effect.meanEffectFraction())) {
        effectAvailable = true;
        conservative = Math.min(conservative, effect.meanEffectFraction());
      }
    }
    if (crossPresent) {
      if (finite(cross.meanMeanEffectFraction())) {
        effectAvailable = true;
        conservative = Math.min(conservative, cross.meanMeanEffectFraction());
      }
      if (finite(cross.meanP95EffectFraction())) {
        effectAvailable = true;
        conservative = Math.min(conservative, cross.meanP95EffectFraction());
      }
    }
    // With no usable effect the infinity start value is replaced by 0.0, so the canonical text and
    // the record hold a finite number.
    if (!effectAvailable) conservative = 0.0;
    // Every derived flag and the effect go into the canonical text in a fixed order, so two inputs
    // that yield the same assessment in the same context hash to the same identity.
    final var canonical = new StringBuilder(512);
    ContractValues.appendCanonical(
        canonical, "policy", "multidimensional-candidate-knowledge-influence-v1");
    ContractValues.appendCanonical(canonical, "context", knowledge.contextKey());
    ContractValues.appendCanonical(canonical, "direction", direction.name());
    ContractValues.appendCanonical(
        canonical, "serverPositive", Boolean.toString(serverPositive));
    ContractValues.appendCanonical(
        canonical, "serverNegative", Boolean.toString(serverNegative));
    ContractValues.appendCanonical(
        canonical, "clientPositive", Boolean.toString(clientPositive));
    ContractValues.appendCanonical(
        canonical, "clientNegative", Boolean.toString(clientNegative));
    ContractValues.appendCanonical(canonical, "hazard", Boolean.toString(hazard));
    ContractValues.appendCanonical(
        canonical, "crossSidePresent", Boolean.toString(crossPresent));
    ContractValues.appendCanonical(
        canonical, "conservativeEffectAvailable", Boolean.toString(effectAvailable));
    ContractValues.appendCanonical(
        canonical, "conservativeEffect", Double.toString(conservative));
    // Cross-side counts and classifications are hashed only when present, so absent cross data
    // adds no keys.
    if (crossPresent) {
      ContractValues.appendCanonical(
          canonical, "crossSourceUnits", Long.toString(cross.sourceUnits()));
      ContractValues.appendCanonical(
          canonical, "crossObservations", Long.toString(cross.observations()));
      ContractValues.appendCanonical(
          canonical, "crossClassifications", cross.classifications().toString());
    }
    return new Assessment(
        direction,
        serverPositive,
        serverNegative,
        clientPositive,
        clientNegative,
        hazard,
        crossPresent,
        effectAvailable,
        conservative,
        "sha256:" + ContractValues.sha256(canonical.toString()));
  }

  /**
   * Used for a null snapshot; its canonical text carries a state key instead of a context, so it
   * differs from the text of any assessed snapshot.
   */
  private static Assessment neutral() {
    final var canonical = new StringBuilder();
    ContractValues.appendCanonical(
        canonical, "policy", "multidimensional-candidate-knowledge-influence-v1");
    ContractValues.appendCanonical(canonical, "state", "NO_KNOWLEDGE");
    return new Assessment(
        Direction.NEUTRAL,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        0.0,
        "sha256:" + ContractValues.sha256(canonical.toString()));
  }

  /**
   * A missing map or key counts as zero, and negative counts are clamped to zero so they cannot
   * mark a classification as seen.
   */
  private static long count(final Map<String, Long> values, final String key) {
    if (values == null) return 0L;
    final Long value = values.get(key);
    return value == null ? 0L : Math.max(0L, value);
  }

  private static boolean finite(final Double value) {
    return value != null && Double.isFinite(value);
  }
}
