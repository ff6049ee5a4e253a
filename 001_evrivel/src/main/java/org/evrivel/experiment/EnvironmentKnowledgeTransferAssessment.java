/*
 * Classifies how far knowledge recorded in one environment applies to the current decision
 * context. assess first delegates to ContextApplicabilityMatcher: a mismatch becomes INCOMPATIBLE,
 * unknown critical facts become INSUFFICIENT, and exact or strong matches become
 * DIRECT_CONTEXT_KNOWLEDGE. Weaker matches become a TRANSFER_HINT only when the stable attributes
 * of both environments place them in a known tier. Each Result carries a sha256 transfer identity
 * built from the policy label, status, tier, both fingerprints and the applicability
 * classification. Its grant queries always answer false.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Map;

/**
 * Model-independent cross-environment applicability and honest knowledge-transfer tier. This can
 * only prioritize later local verification; it has no decay state, no trust, and no execution
 * authority.
 */
public final class EnvironmentKnowledgeTransferAssessment {

  public enum Status {
    DIRECT_CONTEXT_KNOWLEDGE,
    TRANSFER_HINT,
    INSUFFICIENT,
    INCOMPATIBLE
  }

  public enum Tier {
    SAME_SESSION,
    SAME_SERVER,
    SAME_WORLD,
    SAME_PACK_EXACT,
    SAME_PACK_FAMILY,
    SAME_HARDWARE_AND_JVM,
    SAME_HARDWARE,
    SAME_JVM,
    GLOBAL_COMPATIBLE,
    UNKNOWN
  }

  public record Result(
      Status status,
      Tier tier,
      ApplicabilityAssessment applicability,
      String sourceEnvironmentIdentity,
      String currentEnvironmentIdentity,
      String transferIdentity,
      String detail) {
    /**
     * Explicit canonical constructor: it rejects incomplete results and stores missing environment
     * identities as "" so callers never see null there.
     */
    public Result(
        Status status,
        Tier tier,
        ApplicabilityAssessment applicability,
        String sourceEnvironmentIdentity,
        String currentEnvironmentIdentity,
        String transferIdentity,
        String detail) {
      if (status == null
          || tier == null
          || applicability == null
          || transferIdentity == null
          || transferIdentity.isBlank()
          || detail == null
          || detail.isBlank()) {
        throw new IllegalArgumentException("complete transfer assessment required");
      }
      sourceEnvironmentIdentity = sourceEnvironmentIdentity == null ? "" : sourceEnvironmentIdentity;
      currentEnvironmentIdentity =
          currentEnvironmentIdentity == null ? "" : currentEnvironmentIdentity;
      this.status = status;
      this.tier = tier;
      this.applicability = applicability;
      this.sourceEnvironmentIdentity = sourceEnvironmentIdentity;
      this.currentEnvironmentIdentity = currentEnvironmentIdentity;
      this.transferIdentity = transferIdentity;
      this.detail = detail;
    }

    /**
     * True only for the two statuses that produce knowledge usable for prioritisation.
     * INSUFFICIENT and INCOMPATIBLE are never hints.
     */
    public boolean eligibleAsHint() {
      return status == Status.DIRECT_CONTEXT_KNOWLEDGE || status == Status.TRANSFER_HINT;
    }

    public boolean grantsProductiveAuthority() {
      return false;
    }

    public boolean grantsTrust() {
      return false;
    }

    public boolean grantsExperimentEligibility() {
      return false;
    }

    public boolean createsLocalCausalEvidence() {
      return false;
    }
  }

  /**
   * Shared across calls to assess. fallback builds its own instance instead.
   */
  private final ContextApplicabilityMatcher matcher = new ContextApplicabilityMatcher();

  public Result assess(
      CurrentDecisionContext current,
      EnvironmentDescriptor historicalEnvironment,
      TargetDescriptor historicalTarget,
      CandidateKnowledgeSnapshot.ContextRichness richness) {
    // Missing inputs still yield a Result rather than an exception. The applicability comes from
    // fallback, which may run the matcher on partial inputs.
    if (current == null
        || historicalEnvironment == null
        || historicalTarget == null
        || richness == null
        || current.environment() == null
        || current.target() == null) {
      return result(
          Status.INSUFFICIENT,
          Tier.UNKNOWN,
          fallback(current, historicalEnvironment, historicalTarget, richness),
          historicalEnvironment,
          current == null ? null : current.environment(),
          "complete source/current descriptors are required");
    }
    ApplicabilityAssessment base =
        matcher.assess(current, historicalEnvironment, historicalTarget, richness);
    if (base.classification() == ApplicabilityClassification.MISMATCH) {
      return result(
          Status.INCOMPATIBLE,
          Tier.UNKNOWN,
          base,
          historicalEnvironment,
          current.environment(),
          "critical side, target, dimension, or runtime contract mismatches");
    }
    if (base.classification() == ApplicabilityClassification.UNKNOWN) {
      return result(
          Status.INSUFFICIENT,
          Tier.UNKNOWN,
          base,
          historicalEnvironment,
          current.environment(),
          "critical applicability facts are unknown");
    }
    Tier tier = tier(historicalEnvironment.stableAttributes(), current.environment().stableAttributes());
    // Exact and strong matches return before the tier check, so a direct result can carry
    // Tier.UNKNOWN.
    if (base.classification() == ApplicabilityClassification.EXACT
        || base.classification() == ApplicabilityClassification.STRONG_MATCH) {
      return result(
          Status.DIRECT_CONTEXT_KNOWLEDGE,
          tier,
          base,
          historicalEnvironment,
          current.environment(),
          "descriptive context remains directly applicable; local authority still required");
    }
    // Reached only for the remaining weaker classifications. Without any shared or represented
    // provenance, they are too weak even to be a hint.
    if (tier == Tier.UNKNOWN) {
      return result(
          Status.INSUFFICIENT,
          tier,
          base,
          historicalEnvironment,
          current.environment(),
          "partial context lacks hierarchical/platform provenance");
    }
    return result(
        Status.TRANSFER_HINT,
        tier,
        base,
        historicalEnvironment,
        current.environment(),
        "compatible cross-environment knowledge may only prioritize later local work");
  }

  /**
   * Checks run from the narrowest scope to the broadest, and the first match wins. Example:
   * differing sessionId but equal worldId gives SAME_WORLD, even if the pack ids also match.
   */
  private static Tier tier(
      java.util.Map<String, String> source, java.util.Map<String, String> current) {
    if (same(source, current, "sessionId")) {
      return Tier.SAME_SESSION;
    }
    if (same(source, current, "serverId")) {
      return Tier.SAME_SERVER;
    }
    if (same(source, current, "worldId")) {
      return Tier.SAME_WORLD;
    }
    if (same(source, current, "packExactId")) {
      return Tier.SAME_PACK_EXACT;
    }
    if (same(source, current, "packFamilyId")) {
      return Tier.SAME_PACK_FAMILY;
    }
    // Both flags are computed before returning so that a combined hardware and JVM match outranks
    // either one alone.
    boolean hardware = same(source, current, "hardwareProfileId");
    boolean jvm = same(source, current, "jvmProfileId");
    if (hardware && jvm) {
      return Tier.SAME_HARDWARE_AND_JVM;
    }
    if (hardware) {
      return Tier.SAME_HARDWARE;
    }
    if (jvm) {
      return Tier.SAME_JVM;
    }
    // Both sides carry pack, hardware or JVM provenance, but none of it matches.
    if (represented(source) && represented(current)) {
      return Tier.GLOBAL_COMPATIBLE;
    }
    return Tier.UNKNOWN;
  }

  private static boolean represented(java.util.Map<String, String> values) {
    return present(values, "packExactId")
        || present(values, "packFamilyId")
        || present(values, "hardwareProfileId")
        || present(values, "jvmProfileId");
  }

  private static boolean same(
      java.util.Map<String, String> source, java.util.Map<String, String> current, String key) {
    String sourceValue = source == null ? null : source.get(key);
    String currentValue = current == null ? null : current.get(key);
    // A key counts as shared only when the source has a non-blank value equal to the current one.
    // Blank or missing values on both sides never match.
    return sourceValue != null && !sourceValue.isBlank() && sourceValue.equals(currentValue);
  }

  private static boolean present(java.util.Map<String, String> values, String key) {
    String value = values == null ? null : values.get(key);
    return value != null && !value.isBlank();
  }

  private static Result result(
      Status status,
      Tier tier,
      ApplicabilityAssessment applicability,
      EnvironmentDescriptor source,
      EnvironmentDescriptor current,
      String detail) {
    // Null descriptors, possible only on the INSUFFICIENT path, contribute "" to both the result
    // and the hash.
    String sourceId = source == null ? "" : source.fingerprintHash();
    String currentId = current == null ? "" : current.fingerprintHash();
    StringBuilder canonical = new StringBuilder(320);
    // The detail text is not part of the hash, so results with equal status, tier, fingerprints
    // and classification share one transfer identity.
    ContractValues.appendCanonical(
        canonical, "policy", "environment-knowledge-transfer-v1");
    ContractValues.appendCanonical(canonical, "status", status.name());
    ContractValues.appendCanonical(canonical, "tier", tier.name());
    ContractValues.appendCanonical(canonical, "source", sourceId);
    ContractValues.appendCanonical(canonical, "current", currentId);
    ContractValues.appendCanonical(canonical, "applicability", applicability.classification().name());
    return new Result(
        status,
        tier,
        applicability,
        sourceId,
        currentId,
        "sha256:" + ContractValues.sha256(canonical.toString()),
        detail);
  }

  private static ApplicabilityAssessment fallback(
      CurrentDecisionContext current,
      EnvironmentDescriptor historicalEnvironment,
      TargetDescriptor historicalTarget,
      CandidateKnowledgeSnapshot.ContextRichness richness) {
    // Runs the matcher only when current and richness exist. Any runtime failure from partial
    // descriptors is swallowed so the INSUFFICIENT result can still be built.
    try {
      if (current != null && richness != null) {
        return new ContextApplicabilityMatcher()
            .assess(current, historicalEnvironment, historicalTarget, richness);
      }
    } catch (RuntimeException ignored) {
      // Fall back to an explicit unknown assessment below.
    }
    // The last resort is a one-dimension assessment marking the mod fingerprint UNKNOWN because
    // the current value is unavailable.
    return ApplicabilityAssessment.from(
        List.of(
            new DimensionMatch(
                ContextDimension.MOD_FINGERPRINT,
                DimensionMatch.Status.UNKNOWN,
                true,
                DimensionMatch.ReasonCode.CURRENT_VALUE_UNAVAILABLE,
                "transfer-context")));
  }
}
