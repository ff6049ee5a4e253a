/*
 * Builds the contexts needed to decide on and run experiments against one fixed network target,
 * FriendlyByteBuf readVarInt on the server tick thread. All of them start from a RuntimeFacts
 * value, which validates and freezes the captured environment. targetIdentity, targetReference and
 * environment derive the target and fingerprint from those facts. current and
 * experimentForCandidate assemble the parts into a decision context or an experiment context. No
 * state is kept between calls; each method recomputes its parts from the facts passed in.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.evrivel.diagnosis.TargetDiagnosisSnapshot;
import org.evrivel.target.AttributionGroup;
import org.evrivel.target.TargetIdentity;

/**
 * Fail-closed capture contract for the canonical
 * {@code net.minecraft.network.FriendlyByteBuf.readVarInt()} target.
 */
public final class FbbCanonicalRuntimeContext {
  /**
   * Thread role stamped on both the target reference and the environment fingerprint.
   */
  public static final String THREAD_ROLE = "SERVER_TICK";
  public static final String TARGET_CLASS = "net.minecraft.network.FriendlyByteBuf";
  public static final String TARGET_METHOD = "readVarInt";
  public static final String TARGET_DESCRIPTOR = "()I";
  /**
   * Recorded as the capture attribute and as environment provenance, so changing it changes the
   * fingerprint attributes.
   */
  public static final String CAPTURE_VERSION = "fbb-canonical-runtime-v1";

  private FbbCanonicalRuntimeContext() {}

  /**
   * Raw runtime observations for one capture; platformProfile and identityHierarchy are optional
   * and, when present, add attributes to the environment fingerprint.
   */
  public record RuntimeFacts(
      String minecraftVersion,
      String forgeVersion,
      String javaRuntime,
      String worldIdentity,
      String worldGeneration,
      String dimension,
      int playerCountBucket,
      int entityWorkloadBucket,
      long reloadEpoch,
      Map<String, String> mods,
      Collection<String> relevantModIds,
      long capturedAtEpochMs,
      long capturedAtMonotonicNs,
      String runtimeSide,
      EnvironmentIdentityHierarchy identityHierarchy,
      RuntimePlatformKnowledgeProfile platformProfile) {
    public RuntimeFacts {
      minecraftVersion = ContractValues.requireText(minecraftVersion, "minecraftVersion");
      forgeVersion = ContractValues.requireText(forgeVersion, "forgeVersion");
      javaRuntime = ContractValues.requireText(javaRuntime, "javaRuntime");
      worldIdentity = ContractValues.requireText(worldIdentity, "worldIdentity");
      // worldGeneration is the only text field that may be missing; it becomes empty instead of
      // failing.
      worldGeneration = worldGeneration == null ? "" : worldGeneration;
      dimension = ContractValues.requireText(dimension, "dimension");
      // Buckets, reload epoch and both timestamps must be zero or more; any negative value rejects
      // the whole capture.
      if (playerCountBucket < 0 || entityWorkloadBucket < 0 || reloadEpoch < 0
          || capturedAtEpochMs < 0 || capturedAtMonotonicNs < 0) {
        throw new IllegalArgumentException("runtime counters/timestamps must be non-negative");
      }
      // Defensive immutable copies; Map.copyOf and List.copyOf throw NullPointerException on null
      // keys, values or elements.
      mods = Map.copyOf(mods == null ? Map.of() : mods);
      relevantModIds = List.copyOf(relevantModIds == null ? List.of() : relevantModIds);
      runtimeSide = ContractValues.requireText(runtimeSide, "runtimeSide");
      // The literal SERVER is accepted directly; any other side must map to a known
      // RuntimeSideDomain, otherwise construction fails.
      if (!"SERVER".equals(runtimeSide)
          && CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(runtimeSide)
              == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) {
        throw new IllegalArgumentException("runtimeSide is not represented");
      }
      // A hierarchy must describe the same side as the facts, because environment later takes the
      // side from the hierarchy.
      if (identityHierarchy != null && !identityHierarchy.runtimeSide().equals(runtimeSide)) {
        throw new IllegalArgumentException("identity hierarchy/runtime side mismatch");
      }
    }

    /**
     * Overload without a platform profile.
     */
    public RuntimeFacts(
        String minecraftVersion,
        String forgeVersion,
        String javaRuntime,
        String worldIdentity,
        String worldGeneration,
        String dimension,
        int playerCountBucket,
        int entityWorkloadBucket,
        long reloadEpoch,
        Map<String, String> mods,
        Collection<String> relevantModIds,
        long capturedAtEpochMs,
        long capturedAtMonotonicNs,
        String runtimeSide,
        EnvironmentIdentityHierarchy identityHierarchy) {
      this(minecraftVersion, forgeVersion, javaRuntime, worldIdentity, worldGeneration,
          dimension, playerCountBucket, entityWorkloadBucket, reloadEpoch, mods, relevantModIds,
          capturedAtEpochMs, capturedAtMonotonicNs, runtimeSide, identityHierarchy, null);
    }

    /**
     * Overload for server captures: the side defaults to SERVER, with neither a hierarchy nor a
     * platform profile.
     */
    public RuntimeFacts(
        String minecraftVersion,
        String forgeVersion,
        String javaRuntime,
        String worldIdentity,
        String worldGeneration,
        String dimension,
        int playerCountBucket,
        int entityWorkloadBucket,
        long reloadEpoch,
        Map<String, String> mods,
        Collection<String> relevantModIds,
        long capturedAtEpochMs,
        long capturedAtMonotonicNs) {
      this(minecraftVersion, forgeVersion, javaRuntime, worldIdentity, worldGeneration,
          dimension, playerCountBucket, entityWorkloadBucket, reloadEpoch, mods, relevantModIds,
          capturedAtEpochMs, capturedAtMonotonicNs, "SERVER", null, null);
    }
  }

  /**
   * Produces the decision context for the canonical target: the environment fingerprint and target
   * descriptor are derived from the facts, and the epoch-millisecond capture time is passed along
   * as the context time.
   */
  public static CurrentDecisionContext current(RuntimeFacts facts) {
    if (facts == null) throw new IllegalArgumentException("runtime facts are required");
    EnvironmentFingerprint environment = environment(facts);
    TargetDescriptor target = TargetDescriptor.capture(targetReference(facts));
    // A TreeMap keeps the provenance keys sorted; the hierarchy adds three more entries when
    // present.
    TreeMap<String, String> provenance = new TreeMap<>();
    provenance.put("environment", CAPTURE_VERSION);
    provenance.put("target", "canonical-friendly-byte-buf-read-varint");
    if (facts.identityHierarchy() != null) {
      provenance.put("environmentHierarchy", facts.identityHierarchy().identity());
      provenance.put("packExactId", facts.identityHierarchy().packExactId());
      provenance.put("runtimeSide", facts.identityHierarchy().runtimeSide());
    }
    return CurrentDecisionContext.capture(EnvironmentDescriptor.capture(environment), target,
        facts.capturedAtEpochMs(), provenance);
  }

  /**
   * Experiment context with a built-in default candidate whose parameters are the fixed map below.
   */
  public static ExperimentContext experiment(String experimentId, RuntimeFacts facts) {
    return experimentForCandidate(experimentId, facts, new CandidateSpec(
        "FBB_PACK", "pilot-v1", "fixed", null, null, Map.of("cap", "69", "varintFast", "false")));
  }

  /** Builds the experiment context for the canonical target with the given candidate. */
  public static ExperimentContext experimentForCandidate(
      String experimentId, RuntimeFacts facts, CandidateSpec candidate) {
    // Blank ids, null facts and null candidates fail before any context part is built.
    if (experimentId == null || experimentId.isBlank()) {
      throw new IllegalArgumentException("experimentId is required");
    }
    if (facts == null) throw new IllegalArgumentException("runtime facts are required");
    if (candidate == null) throw new IllegalArgumentException("candidate is required");
    // Combines the predeclared target reference, a frozen UNKNOWN diagnosis with zero confidence,
    // the candidate, the environment fingerprint and fixed safety and validity limits. The
    // timestamps are the facts' epoch and monotonic capture times.
    return new ExperimentContext(
        new ExperimentId(experimentId),
        targetReference(facts),
        new FrozenDiagnosis(TargetDiagnosisSnapshot.DiagnosisKind.UNKNOWN, 0.0,
            TargetDiagnosisSnapshot.EvidenceLocality.NONE, TargetDiagnosisSnapshot.Trend.SPORADIC,
            "bounded FBB executor; exact transformed target is predeclared"),
        candidate,
        environment(facts),
        new SafetyEnvelope(100_000L, 0.05, 0.10, 0.10, true),
        new ValidityContract(120, 0.20, 0.20, true, true, true),
        facts.capturedAtEpochMs(),
        facts.capturedAtMonotonicNs());
  }

  /**
   * Describes the target as a vanilla network method with exact package ownership at full
   * confidence 1.0; only the Minecraft version comes from the facts, and it is passed in two
   * places.
   */
  public static TargetIdentity targetIdentity(RuntimeFacts facts) {
    if (facts == null) throw new IllegalArgumentException("runtime facts are required");
    return new TargetIdentity(
        TargetIdentity.Origin.VANILLA,
        "minecraft",
        facts.minecraftVersion(),
        TARGET_CLASS,
        TARGET_METHOD,
        TARGET_DESCRIPTOR,
        TargetIdentity.Subsystem.NETWORK,
        "minecraft",
        "forge",
        facts.minecraftVersion(),
        TargetIdentity.OwnershipProvenance.PACKAGE_EXACT,
        1.0);
  }

  /**
   * Uses fixed target and group keys and owner id; null facts fail inside targetIdentity with
   * IllegalArgumentException.
   */
  public static ExperimentTargetReference targetReference(RuntimeFacts facts) {
    return ExperimentTargetReference.capture(
        new ExperimentTargetKey("ao:fbb-varint-hook"),
        new ExperimentGroupKey("ao:fbb-network"),
        THREAD_ROLE,
        "evrivel",
        AttributionGroup.Family.NONE,
        targetIdentity(facts));
  }

  /**
   * Builds the fingerprint from the facts. Mods are summarised into a count, a set hash and
   * relevant versions, all stored as sorted string attributes. Hierarchy and platform details are
   * added when present.
   */
  public static EnvironmentFingerprint environment(RuntimeFacts facts) {
    if (facts == null) throw new IllegalArgumentException("runtime facts are required");
    ModEnvironmentFingerprint mods =
        ModEnvironmentFingerprint.capture(facts.mods(), facts.relevantModIds());
    SortedMap<String, String> attributes = new TreeMap<>();
    attributes.put("capture", CAPTURE_VERSION);
    attributes.put("forgeVersion", facts.forgeVersion());
    attributes.put("loader", "forge");
    attributes.put("modCount", Integer.toString(mods.modCount()));
    attributes.put("modSetFingerprint", mods.fingerprintHash());
    // Each relevant mod gets its own key; e.g. id foo with version 1 becomes relevantMod.foo=1.
    mods.relevantVersions().forEach((id, version) -> attributes.put("relevantMod." + id, version));
    String worldIdentity = facts.worldIdentity();
    String side = facts.runtimeSide();
    // When a hierarchy exists, its world id replaces the facts' world identity in the fingerprint;
    // the side stays the same value, as RuntimeFacts enforces.
    if (facts.identityHierarchy() != null) {
      EnvironmentIdentityHierarchy identity = facts.identityHierarchy();
      worldIdentity = identity.worldId();
      side = identity.runtimeSide();
      attributes.put("environmentHierarchy", identity.identity());
      attributes.put("installationId", identity.installationId());
      attributes.put("packFamilyId", identity.packFamilyId());
      attributes.put("packExactId", identity.packExactId());
      attributes.put("worldId", identity.worldId());
      attributes.put("serverId", identity.serverId());
      attributes.put("sessionId", identity.sessionId());
      attributes.put("runtimeSide", identity.runtimeSide());
    }
    // Processor and memory buckets are stored as decimal strings because every attribute value is
    // a string.
    if (facts.platformProfile() != null) {
      RuntimePlatformKnowledgeProfile platform = facts.platformProfile();
      attributes.put("hardwareProfileId", platform.hardwareIdentity());
      attributes.put("jvmProfileId", platform.jvmIdentity());
      attributes.put("platformProfileId", platform.identity());
      attributes.put("hardwareProcessorBucket", Integer.toString(platform.processorBucket()));
      attributes.put("hardwareMemoryGiBBucket", Long.toString(platform.maxMemoryGiBBucket()));
      attributes.put("hardwareArch", platform.osArch());
    }
    // The runtime field joins the Java and Forge versions; e.g. javaRuntime J and forgeVersion F
    // give J|forge:F.
    return new EnvironmentFingerprint(
        facts.minecraftVersion(),
        facts.javaRuntime() + "|forge:" + facts.forgeVersion(),
        worldIdentity,
        facts.worldGeneration(),
        facts.dimension(),
        side,
        THREAD_ROLE,
        facts.playerCountBucket(),
        facts.entityWorkloadBucket(),
        facts.reloadEpoch(),
        attributes);
  }
}
