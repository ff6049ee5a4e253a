/*
 * Turns the applicable part of a federated knowledge view into at most one signed tie-break bias
 * per candidate, with a hash identity for each hint and one for the whole set so the outcome can
 * be replayed. derive walks every group whose status is not blocked and keeps only imported
 * entries that qualify by classification or transfer status. It scores each kept entry with the
 * multidimensional policy and folds the results into a per-candidate Aggregate. Each Aggregate
 * becomes a Hint whose bias is the strength of its strongest tier, signed by direction. Result is
 * the read side, and its bias is zero when a candidate has no hint.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** Converts only applicable imported descriptive evidence into a replayable tie-break hint. */
public final class FederatedKnowledgePriorityHints {
  public enum Direction { SUPPORT, CAUTION, MIXED, NEUTRAL }

  /**
   * tieBreakBias is not range-checked here, but derive only produces values from -9 to 9.
   * importedEvidenceEntries counts entries, not distinct identities.
   */
  public record Hint(
      String candidateId, Direction direction, EnvironmentKnowledgeTransferAssessment.Tier strongestTier,
      int tieBreakBias, int importedEvidenceEntries, String identity, String detail) {
    public Hint {
      // Identity must be "sha256:" followed by exactly 64 lowercase hex digits, so uppercase hex
      // or a missing prefix is rejected.
      if (candidateId == null || candidateId.isBlank() || direction == null || strongestTier == null
          || importedEvidenceEntries < 0 || identity == null || !identity.matches("sha256:[0-9a-f]{64}")
          || detail == null || detail.isBlank()) {
        throw new IllegalArgumentException("complete federated priority hint required");
      }
    }
    public boolean grantsProductiveAuthority() { return false; }
    /** A hint may break only an otherwise-equal local selection tie; it never grants eligibility. */
    public boolean grantsEligibility() { return false; }
    public boolean changesLocalEvidence() { return false; }
  }

  public record Result(Map<String, Hint> hints, String identity) {
    public Result {
      // A null map becomes empty. The rest is copied into a TreeMap so iteration follows candidate
      // id order, then wrapped read-only so the caller's map cannot change it afterwards.
      hints = Collections.unmodifiableMap(new TreeMap<>(hints == null ? Map.of() : hints));
      if (identity == null || !identity.matches("sha256:[0-9a-f]{64}")) {
        throw new IllegalArgumentException("hint-set identity required");
      }
    }
    /**
     * Returns 0 for a null candidate or one without a hint, so a missing hint never moves a
     * candidate in either direction. Lookup uses the candidate's string value.
     */
    public int tieBreakBias(CandidateId candidate) {
      if (candidate == null) {
        return 0;
      }
      Hint hint = hints.get(candidate.value());
      return hint == null ? 0 : hint.tieBreakBias();
    }
    public boolean grantsProductiveAuthority() { return false; }
  }

  public Result derive(FederatedApplicabilityConsumptionPreflight.Result applicable) {
    if (applicable == null) {
      throw new IllegalArgumentException("applicable federated view required");
    }
    TreeMap<String, Aggregate> aggregates = new TreeMap<>();
    applicable.groups().values().forEach(group -> {
      // Conflicting, incompatible or insufficient groups add nothing, so a candidate whose
      // imported evidence lies only in such groups gets no hint.
      if (group.status() == FederatedApplicabilityConsumptionPreflight.Status.CONFLICT_REQUIRES_ISOLATION
          || group.status() == FederatedApplicabilityConsumptionPreflight.Status.INCOMPATIBLE
          || group.status() == FederatedApplicabilityConsumptionPreflight.Status.INSUFFICIENT) {
        return;
      }
      group.entries().forEach(entry -> {
        if (entry.entry().origin() != FederatedKnowledgeView.Origin.IMPORTED_EXTERNAL_KNOWLEDGE) {
          return;
        }
        // An entry qualifies by an EXACT or STRONG_MATCH classification, or else by a non-null
        // transfer assessment whose status is TRANSFER_HINT.
        boolean eligible = entry.applicability().classification() == ApplicabilityClassification.EXACT
            || entry.applicability().classification() == ApplicabilityClassification.STRONG_MATCH
            || (entry.transfer() != null && entry.transfer().status()
                == EnvironmentKnowledgeTransferAssessment.Status.TRANSFER_HINT);
        if (!eligible) {
          return;
        }
        CandidateKnowledgeSnapshot.ExactContextKnowledge knowledge = entry.entry().knowledge();
        MultidimensionalCandidateKnowledgePolicy.Assessment multidimensional =
            new MultidimensionalCandidateKnowledgePolicy().assess(knowledge);
        // MIXED sets both flags, so one mixed entry already forces the candidate to MIXED and a
        // zero bias.
        boolean positive = multidimensional.direction() == MultidimensionalCandidateKnowledgePolicy.Direction.SUPPORT
            || multidimensional.direction() == MultidimensionalCandidateKnowledgePolicy.Direction.MIXED;
        boolean negative = multidimensional.direction() == MultidimensionalCandidateKnowledgePolicy.Direction.CAUTION
            || multidimensional.direction() == MultidimensionalCandidateKnowledgePolicy.Direction.MIXED;
        // Without a transfer assessment the entry counts as SAME_SESSION, the strongest tier (9).
        EnvironmentKnowledgeTransferAssessment.Tier tier = entry.transfer() == null
            ? EnvironmentKnowledgeTransferAssessment.Tier.SAME_SESSION
            : entry.transfer().tier();
        // Keying by candidate id folds all of one candidate's contexts together, and the TreeMap
        // emits hints in id order.
        aggregates.computeIfAbsent(entry.entry().candidateId(), ignored -> new Aggregate())
            .add(positive, negative, tier, multidimensional.identity(),
                multidimensional.crossSidePresent(), multidimensional.clientPositive(),
                multidimensional.clientNegative());
      });
    });
    TreeMap<String, Hint> hints = new TreeMap<>();
    aggregates.forEach((candidate, aggregate) -> {
      // Direction comes from the OR over all entries. One supporting and one cautioning entry give
      // MIXED even though neither was mixed alone.
      Direction direction = aggregate.positive && aggregate.negative ? Direction.MIXED
          : aggregate.positive ? Direction.SUPPORT
          : aggregate.negative ? Direction.CAUTION : Direction.NEUTRAL;
      int strength = tierStrength(aggregate.strongest);
      // Only SUPPORT and CAUTION carry a bias. Example: supporting entries at SAME_PACK_FAMILY (5)
      // and SAME_SERVER (8) give strongest SAME_SERVER and bias +8. The same entries cautioning
      // give -8, and MIXED or NEUTRAL give 0.
      int bias = direction == Direction.SUPPORT ? strength
          : direction == Direction.CAUTION ? -strength : 0;
      // The hash also covers the client flags and cross-side count, which Hint does not carry, so
      // two hints with equal bias but different evidence get different identities.
      StringBuilder canonical = new StringBuilder(256);
      ContractValues.appendCanonical(canonical, "policy", "federated-priority-hint-v1");
      ContractValues.appendCanonical(canonical, "candidate", candidate);
      ContractValues.appendCanonical(canonical, "direction", direction.name());
      ContractValues.appendCanonical(canonical, "tier", aggregate.strongest.name());
      ContractValues.appendCanonical(canonical, "bias", Integer.toString(bias));
      ContractValues.appendCanonical(canonical, "entries", Integer.toString(aggregate.entries));
      // TreeSet.toString lists identities sorted and deduplicated, so entry order does not change
      // the hash.
      ContractValues.appendCanonical(canonical, "multidimensionalIdentities",
          aggregate.multidimensionalIdentities.toString());
      ContractValues.appendCanonical(canonical, "crossSideEntries", Integer.toString(aggregate.crossSideEntries));
      ContractValues.appendCanonical(canonical, "clientPositive", Boolean.toString(aggregate.clientPositive));
      ContractValues.appendCanonical(canonical, "clientNegative", Boolean.toString(aggregate.clientNegative));
      hints.put(candidate, new Hint(candidate, direction, aggregate.strongest, bias, aggregate.entries,
          "sha256:" + ContractValues.sha256(canonical.toString()),
          "imported multidimensional descriptive evidence may break only an otherwise-equal local selection tie; "
              + "never grants authority"));
    });
    StringBuilder set = new StringBuilder(256 + hints.size() * 80);
    ContractValues.appendCanonical(set, "policy", "federated-priority-hint-set-v1");
    // The set identity covers every hint identity in candidate order, so a change to any single
    // hint changes it.
    hints.forEach((candidate, hint) -> ContractValues.appendCanonical(set, "candidate." + candidate,
        hint.identity()));
    return new Result(hints, "sha256:" + ContractValues.sha256(set.toString()));
  }

  /**
   * Ranks tiers from 9 (SAME_SESSION) down to 0 (UNKNOWN). SAME_HARDWARE and SAME_JVM share 3, and
   * no tier maps to 2. A null tier throws rather than scoring zero.
   */
  private static int tierStrength(EnvironmentKnowledgeTransferAssessment.Tier tier) {
    return switch (tier) {
      case SAME_SESSION -> 9;
      case SAME_SERVER -> 8;
      case SAME_WORLD -> 7;
      case SAME_PACK_EXACT -> 6;
      case SAME_PACK_FAMILY -> 5;
      case SAME_HARDWARE_AND_JVM -> 4;
      case SAME_HARDWARE, SAME_JVM -> 3;
      case GLOBAL_COMPATIBLE -> 1;
      case UNKNOWN -> 0;
    };
  }

  /**
   * Per-candidate accumulator used only inside derive. It starts with all flags false and at
   * UNKNOWN, strength 0.
   */
  private static final class Aggregate {
    private boolean positive;
    private boolean negative;
    private boolean clientPositive;
    private boolean clientNegative;
    private int entries;
    private int crossSideEntries;
    private final TreeSet<String> multidimensionalIdentities = new TreeSet<>();
    private EnvironmentKnowledgeTransferAssessment.Tier strongest =
        EnvironmentKnowledgeTransferAssessment.Tier.UNKNOWN;
    void add(boolean suggestedPositive, boolean suggestedNegative,
        EnvironmentKnowledgeTransferAssessment.Tier suggestedTier,
        String multidimensionalIdentity, boolean crossSidePresent,
        boolean suggestedClientPositive, boolean suggestedClientNegative) {
      positive |= suggestedPositive;
      negative |= suggestedNegative;
      clientPositive |= suggestedClientPositive;
      clientNegative |= suggestedClientNegative;
      entries++;
      if (crossSidePresent) {
        crossSideEntries++;
      }
      // Null or blank multidimensional identities still count as entries but leave no trace in the
      // identity set.
      if (multidimensionalIdentity != null && !multidimensionalIdentity.isBlank()) {
        multidimensionalIdentities.add(multidimensionalIdentity);
      }
      // Strictly greater keeps the first tier seen on a tie, so between SAME_HARDWARE and SAME_JVM
      // the one added first stays strongest.
      if (tierStrength(suggestedTier) > tierStrength(strongest)) {
        strongest = suggestedTier;
      }
    }
  }
}
