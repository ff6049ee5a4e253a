/*
 * Builds deterministic identities and a decision context for targets observed on the client main
 * thread. targetKey and groupKey each write labelled fields through ContractValues.appendCanonical
 * under a schema tag and hash the text with ContractValues.sha256, so equal identities give equal
 * keys; matches recomputes and compares both. runtimeBindingIdentity and freshness bind a coherent
 * input snapshot to a current context. capture assembles the environment fingerprint, attributes
 * and target descriptor from the running game, the mod map and the shared identity store. The only
 * shared state is that single static store.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraft.SharedConstants;
import net.minecraftforge.versions.forge.ForgeVersion;

import org.evrivel.target.AttributionGroup;
import org.evrivel.target.TargetIdentity;

/** Runtime-context capture and identity derivations for CLIENT-observed targets. */
public final class ClientObservedTargetRuntimeContext {
    /**
     * CAPTURE_VERSION is stamped into the environment attributes and the context source map.
     * RUNTIME_SIDE and THREAD_ROLE enter every key, and runtimeBindingIdentity requires them to
     * match the current environment.
     */
    public static final String CAPTURE_VERSION = "client-observed-target-runtime-v1";
    public static final String THREAD_ROLE = "CLIENT_MAIN";
    public static final String RUNTIME_SIDE = CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.CLIENT.name();

    /**
     * One instance is reused by every capture call.
     */
    private static final EnvironmentIdentityHierarchyStore IDENTITY_STORE =
            new EnvironmentIdentityHierarchyStore();

    private ClientObservedTargetRuntimeContext() {}

    /**
     * Covers the full method-level identity, so two overloads of one method differ through their
     * descriptors. A new mod version also produces a new key. The schema tag is hashed as well, so
     * changing it changes every key.
     */
    public static ExperimentTargetKey targetKey(TargetIdentity identity) {
        if (identity == null) throw new IllegalArgumentException("target identity required");
        StringBuilder out = new StringBuilder(320);
        ContractValues.appendCanonical(out, "schema", "client-observed-target-key-v1");
        ContractValues.appendCanonical(out, "runtimeSide", RUNTIME_SIDE);
        ContractValues.appendCanonical(out, "threadRole", THREAD_ROLE);
        ContractValues.appendCanonical(out, "stable", identity.stableKey());
        ContractValues.appendCanonical(out, "origin", identity.origin().name());
        ContractValues.appendCanonical(out, "modId", identity.modId());
        ContractValues.appendCanonical(out, "modVersion", identity.modVersion());
        ContractValues.appendCanonical(out, "class", identity.className());
        ContractValues.appendCanonical(out, "method", identity.methodName());
        ContractValues.appendCanonical(out, "descriptor", identity.methodDescriptor());
        ContractValues.appendCanonical(out, "module", identity.moduleName());
        ContractValues.appendCanonical(out, "subsystem", identity.subsystem().name());
        return new ExperimentTargetKey("ao:client-observed-target:sha256:"
                + ContractValues.sha256(out.toString()));
    }

    /**
     * Coarser than targetKey: only owner, module and subsystem are hashed. Every method of one
     * owner in the same module and subsystem shares a group key, and the key survives mod version
     * changes.
     */
    public static ExperimentGroupKey groupKey(TargetIdentity identity) {
        if (identity == null) throw new IllegalArgumentException("target identity required");
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "schema", "client-observed-group-key-v1");
        ContractValues.appendCanonical(out, "runtimeSide", RUNTIME_SIDE);
        ContractValues.appendCanonical(out, "threadRole", THREAD_ROLE);
        ContractValues.appendCanonical(out, "owner", owner(identity));
        ContractValues.appendCanonical(out, "module", identity.moduleName());
        ContractValues.appendCanonical(out, "subsystem", identity.subsystem().name());
        return new ExperimentGroupKey("ao:client-observed-group:sha256:" + ContractValues.sha256(out.toString()));
    }

    /**
     * Returns false rather than throwing on null arguments. Both keys must match exactly.
     */
    public static boolean matches(String exactTargetKey, String exactGroupKey, TargetIdentity identity) {
        if (exactTargetKey == null || exactGroupKey == null || identity == null) return false;
        return targetKey(identity).value().equals(exactTargetKey)
                && groupKey(identity).value().equals(exactGroupKey);
    }

    /**
     * Throws unless the snapshot is ready and the context is DESCRIBED with a CLIENT side and
     * CLIENT_MAIN environment. Each hashed part changes the binding. For example, the same
     * snapshot with reload epoch 3 and then 4 gives two different identities.
     */
    public static String runtimeBindingIdentity(CoherentDecisionInputSnapshot coherent,
                                                CurrentDecisionContext current) {
        if (coherent == null || !coherent.ready() || current == null
                || current.availability() != CurrentDecisionContext.Availability.DESCRIBED
                || current.environment() == null || current.target() == null
                || !RUNTIME_SIDE.equals(current.environment().side())
                || !THREAD_ROLE.equals(current.environment().threadRole())) {
            throw new IllegalArgumentException("exact CLIENT coherent/current context required");
        }
        StringBuilder out = new StringBuilder(512);
        ContractValues.appendCanonical(out, "schema", "client-generated-runtime-binding-v1");
        ContractValues.appendCanonical(out, "generation", Long.toString(coherent.generationId()));
        ContractValues.appendCanonical(out, "source", ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()));
        ContractValues.appendCanonical(out, "context", current.canonicalIdentity());
        // A missing sessionId is hashed as the literal UNAVAILABLE, so all sessionless contexts
        // share this component.
        ContractValues.appendCanonical(out, "session", current.environment().stableAttributes()
                .getOrDefault("sessionId", "UNAVAILABLE"));
        ContractValues.appendCanonical(out, "reloadEpoch", Long.toString(current.environment().reloadEpoch()));
        ContractValues.appendCanonical(out, "target", current.target().descriptorHash());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Checks only for nulls, not readiness, availability or side. It uses the same generation,
     * source and session fallback as runtimeBindingIdentity, so the two stay aligned.
     */
    public static OptimizationHypothesis.FreshnessBinding freshness(
            CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current) {
        if (coherent == null || current == null || current.environment() == null) {
            throw new IllegalArgumentException("CLIENT freshness inputs required");
        }
        return new OptimizationHypothesis.FreshnessBinding(
                Long.toString(coherent.generationId()),
                ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()),
                current.environment().stableAttributes().getOrDefault("sessionId", "UNAVAILABLE"),
                current.environment().reloadEpoch());
    }

    /**
     * Inputs are normalised here: dimension goes through ContractValues.requireText, and negative
     * player count, reload epoch and capture time are clamped to zero. Attributes go into a
     * TreeMap, so they come out sorted by key whatever the insertion order.
     */
    public static CurrentDecisionContext capture(Path aoStateRoot, Path worldRoot, TargetIdentity identity,
                                                 String dimension, Map<String, String> mods, int playerCount,
                                                 long reloadEpoch, long capturedAtEpochMs) throws IOException {
        if (aoStateRoot == null || worldRoot == null || identity == null || mods == null) {
            throw new IllegalArgumentException("client context inputs required");
        }
        String exactDimension = ContractValues.requireText(dimension, "dimension");
        // The JVM start time, floored at 1, serves as the runtime session. Every capture within
        // one process therefore passes the same value to the store.
        long runtimeSession = Math.max(1L, ManagementFactory.getRuntimeMXBean().getStartTime());
        String minecraftVersion = SharedConstants.m_183709_().m_132493_();
        String forgeVersion = ForgeVersion.getVersion();
        EnvironmentIdentityHierarchy hierarchy = IDENTITY_STORE.capture(aoStateRoot, worldRoot,
                minecraftVersion, "forge", forgeVersion, mods, runtimeSession, RUNTIME_SIDE);
        // The three listed ids are passed as the relevant set. Whatever relevantVersions returns
        // is copied below as relevantMod.<id> attributes.
        ModEnvironmentFingerprint modFingerprint = ModEnvironmentFingerprint.capture(mods,
                List.of("minecraft", "forge", "evrivel"));
        SortedMap<String, String> attributes = new TreeMap<>();
        attributes.put("capture", CAPTURE_VERSION);
        attributes.put("loader", "forge");
        attributes.put("forgeVersion", forgeVersion);
        attributes.put("modCount", Integer.toString(modFingerprint.modCount()));
        attributes.put("modSetFingerprint", modFingerprint.fingerprintHash());
        modFingerprint.relevantVersions().forEach((id, version) -> attributes.put("relevantMod." + id, version));
        attributes.put("environmentHierarchy", hierarchy.identity());
        attributes.put("installationId", hierarchy.installationId());
        attributes.put("packFamilyId", hierarchy.packFamilyId());
        attributes.put("packExactId", hierarchy.packExactId());
        attributes.put("worldId", hierarchy.worldId());
        attributes.put("serverId", hierarchy.serverId());
        attributes.put("sessionId", hierarchy.sessionId());
        attributes.put("runtimeSide", hierarchy.runtimeSide());
        RuntimePlatformKnowledgeProfile platform = RuntimePlatformKnowledgeProfile.capture();
        attributes.put("hardwareProfileId", platform.hardwareIdentity());
        attributes.put("jvmProfileId", platform.jvmIdentity());
        attributes.put("platformProfileId", platform.identity());
        attributes.put("hardwareProcessorBucket", Integer.toString(platform.processorBucket()));
        attributes.put("hardwareMemoryGiBBucket", Long.toString(platform.maxMemoryGiBBucket()));
        attributes.put("hardwareArch", platform.osArch());
        // The runtime string falls back from java.runtime.version to java.version and then to
        // unknown, and always ends with |forge: plus the Forge version.
        EnvironmentFingerprint environment = new EnvironmentFingerprint(
                minecraftVersion,
                System.getProperty("java.runtime.version", System.getProperty("java.version", "unknown"))
                        + "|forge:" + forgeVersion,
                hierarchy.worldId(),
                "",
                exactDimension,
                hierarchy.runtimeSide(),
                THREAD_ROLE,
                Math.max(0, playerCount),
                0,
                Math.max(0L, reloadEpoch),
                attributes);
        // Reuses the same targetKey, groupKey and owner derivations, so the captured target's keys
        // agree with matches() for this identity.
        ExperimentTargetReference reference = ExperimentTargetReference.capture(targetKey(identity),
                groupKey(identity), THREAD_ROLE, owner(identity), AttributionGroup.Family.NONE, identity);
        TargetDescriptor target = TargetDescriptor.capture(reference);
        // Map.of rejects null values, so a null descriptor hash or hierarchy field makes this call
        // throw instead of producing a context.
        return CurrentDecisionContext.capture(EnvironmentDescriptor.capture(environment), target,
                Math.max(0L, capturedAtEpochMs), Map.of(
                        "environment", CAPTURE_VERSION,
                        "target", CAPTURE_VERSION,
                        "targetDescriptor", target.descriptorHash(),
                        "targetKey", target.targetKey().value(),
                        "runtimeSide", hierarchy.runtimeSide(),
                        "environmentHierarchy", hierarchy.identity(),
                        "packExactId", hierarchy.packExactId()));
    }

    /**
     * The owner is the mod id when it has non-blank text. Otherwise vanilla targets map to
     * minecraft and every other origin maps to unknown, so those non-vanilla targets share one
     * owner in their group key.
     */
    private static String owner(TargetIdentity identity) {
        if (identity.modId() != null && !identity.modId().isBlank()) return identity.modId();
        return identity.origin() == TargetIdentity.Origin.VANILLA ? "minecraft" : "unknown";
    }
}
