/*
 * Decides whether a historical burden observation may inform future refinement, using a freshness
 * decision and an optional comparability decision. evaluate first requires the freshness decision
 * to be about the same observation, then maps the freshness status; only CURRENT_EXACT freshness
 * goes on to classifyCurrent, which maps the comparability status. Every result is built by
 * decision, which hashes the schema version, the status and the three input identities into the
 * result's identity. The Decision record rejects any attempt to carry current refinement
 * authority.
 */
package org.evrivel.experiment;

/** Binds observation, freshness, and comparability without creating current cost authority. */
public final class BurdenEvidenceApplicability {
  /**
   * Hashed into every decision identity, so changing it changes the identity of every otherwise
   * identical decision.
   */
  public static final int SCHEMA_VERSION = 1;

  /** Closed applicability states for historical burden observations. */
  public enum Status {
    CURRENT_EXACT,
    CURRENT_COMPATIBLE,
    HISTORICAL_COMPATIBLE,
    NOT_COMPARABLE,
    STALE,
    BLOCKED
  }

  /** Immutable caller-independent applicability result. */
  public record Decision(
      Status status,
      String identity,
      String observationIdentity,
      String freshnessIdentity,
      String comparabilityIdentity,
      boolean currentRefinementAuthority,
      String detail) {
    /**
     * Missing input identities and detail become empty strings so the record never holds null
     * text; only identity itself must be real text.
     */
    public Decision {
      if (status == null) {
        throw new IllegalArgumentException("status required");
      }
      identity = ContractValues.requireText(identity, "identity");
      observationIdentity =
          observationIdentity == null ? "" : observationIdentity;
      freshnessIdentity = freshnessIdentity == null ? "" : freshnessIdentity;
      comparabilityIdentity =
          comparabilityIdentity == null ? "" : comparabilityIdentity;
      detail = detail == null ? "" : detail;
      // Rejecting true here means every Decision that exists reports false, whatever path built
      // it.
      if (currentRefinementAuthority) {
        throw new IllegalArgumentException(
            "applicability cannot grant current cost refinement authority");
      }
    }
  }

  /**
   * Classifies future refinement applicability only. The comparability decision
   * is an input and is never manufactured from cost totals, overlap, or names.
   */
  public Decision evaluate(
      HistoricalBurdenObservation observation,
      HistoricalBurdenFreshnessAuthority.Decision freshness,
      HistoricalBurdenComparabilityAuthority.Decision comparability) {
    // A null observation, a null freshness decision, or freshness about a different observation
    // all yield BLOCKED; decision copes with the null inputs by recording empty identities.
    if (observation == null
        || freshness == null
        || !observation
            .observationIdentity()
            .equals(freshness.observationIdentity())) {
      return decision(
          Status.BLOCKED,
          observation,
          freshness,
          comparability,
          "matching observation and freshness authority required");
    }
    // The switch expression has no default, so the freshness status enum gaining a constant
    // without a matching case here is a compile error rather than a silent fallthrough.
    return switch (freshness.status()) {
      case BLOCKED ->
          decision(
              Status.BLOCKED,
              observation,
              freshness,
              comparability,
              "freshness authority blocked");
      case STRUCTURAL_MISMATCH ->
          decision(
              Status.NOT_COMPARABLE,
              observation,
              freshness,
              comparability,
              "structural freshness mismatch");
      // Comparability is not consulted on this path, though its identity is still hashed into the
      // result.
      case NEEDS_REVALIDATION ->
          decision(
              Status.STALE,
              observation,
              freshness,
              comparability,
              "runtime drift requires revalidation; historical compatibility is not established");
      case CURRENT_EXACT -> classifyCurrent(observation, freshness, comparability);
    };
  }

  private static Decision classifyCurrent(
      HistoricalBurdenObservation observation,
      HistoricalBurdenFreshnessAuthority.Decision freshness,
      HistoricalBurdenComparabilityAuthority.Decision comparability) {
    // A null comparability means no comparison was asked for; the result keeps CURRENT_EXACT with
    // an empty comparability identity.
    if (comparability == null) {
      return decision(
          Status.CURRENT_EXACT,
          observation,
          freshness,
          null,
          "exact current identities; no cross-observation comparison requested");
    }
    return switch (comparability.status()) {
      case BLOCKED ->
          decision(
              Status.BLOCKED,
              observation,
              freshness,
              comparability,
              "comparability authority blocked");
      case NOT_COMPARABLE ->
          decision(
              Status.NOT_COMPARABLE,
              observation,
              freshness,
              comparability,
              "existing comparability authority rejected the evidence");
      // Insufficient evidence keeps CURRENT_EXACT instead of downgrading, but because the
      // comparability identity is hashed, this identity differs from the null-comparability case.
      case INSUFFICIENT_EVIDENCE ->
          decision(
              Status.CURRENT_EXACT,
              observation,
              freshness,
              comparability,
              "current identity is exact; compatibility evidence remains insufficient");
      case COMPARABLE ->
          decision(
              Status.CURRENT_COMPATIBLE,
              observation,
              freshness,
              comparability,
              "current evidence is structurally and dimensionally comparable");
    };
  }

  /**
   * Builds the result and its identity; detail is not hashed, so two results with equal status and
   * input identities share an identity even when their detail text differs.
   */
  private static Decision decision(
      Status status,
      HistoricalBurdenObservation observation,
      HistoricalBurdenFreshnessAuthority.Decision freshness,
      HistoricalBurdenComparabilityAuthority.Decision comparability,
      String detail) {
    String observationId =
        observation == null ? "" : observation.observationIdentity();
    String freshnessId = freshness == null ? "" : freshness.decisionIdentity();
    String comparabilityId =
        comparability == null ? "" : comparability.decisionIdentity();
    // Fields are appended in a fixed order (schema, status, observation, freshness,
    // comparability); reordering them changes every identity.
    StringBuilder out = new StringBuilder(512);
    ContractValues.appendCanonical(
        out, "schema", Integer.toString(SCHEMA_VERSION));
    ContractValues.appendCanonical(out, "status", status.name());
    ContractValues.appendCanonical(out, "observation", observationId);
    ContractValues.appendCanonical(out, "freshness", freshnessId);
    ContractValues.appendCanonical(out, "comparability", comparabilityId);
    return new Decision(
        status,
        "sha256:" + ContractValues.sha256(out.toString()),
        observationId,
        freshnessId,
        comparabilityId,
        false,
        detail);
  }
}
