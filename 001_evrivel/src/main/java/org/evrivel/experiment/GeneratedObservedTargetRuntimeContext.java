package org.evrivel.experiment;

import java.util.Map;

import org.evrivel.diagnosis.TargetDiagnosisSnapshot;
import org.evrivel.target.AttributionGroup;
import org.evrivel.target.TargetIdentity;

public final class GeneratedObservedTargetRuntimeContext {
    /**
     * Recorded under the "target" entry of each decision context's capture metadata.
     */
    public static final String CAPTURE_VERSION =
            "generated-observed-target-runtime-v1";

    /**
     * Static utility; never instantiated.
     */
    private GeneratedObservedTargetRuntimeContext() {}

    /**
     * For the canonical target this returns the fixed key. For any other target it hashes a schema
     * label plus nine identity fields, so a change in any one of them, such as modVersion, gives a
     * new key. Reordering the appends changes every existing key.
     */
    public static ExperimentTargetKey targetKey(final TargetIdentity identity) {
        if (identity == null) {
            throw new IllegalArgumentException("target identity required");
        }
        if (isCanonicalFbb(identity)) {
            return new ExperimentTargetKey("ao:fbb-varint-hook");
        }
        final StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(
                out, "schema", "generated-observed-target-key-v1");
        // origin() and subsystem() are dereferenced via name(), so a null value for either throws
        // NullPointerException.
        ContractValues.appendCanonical(out, "stable", identity.stableKey());
        ContractValues.appendCanonical(out, "origin", identity.origin().name());
        ContractValues.appendCanonical(out, "modId", identity.modId());
        ContractValues.appendCanonical(
                out, "modVersion", identity.modVersion());
        ContractValues.appendCanonical(out, "class", identity.className());
        ContractValues.appendCanonical(out, "method", identity.methodName());
        ContractValues.appendCanonical(
                out, "descriptor", identity.methodDescriptor());
        ContractValues.appendCanonical(out, "module", identity.moduleName());
        ContractValues.appendCanonical(
                out, "subsystem", identity.subsystem().name());
        return new ExperimentTargetKey(
                "ao:observed-target:sha256:"
                        + ContractValues.sha256(out.toString()));
    }

    /**
     * The group key is coarser than the target key: only owner, module and subsystem are hashed,
     * so every method of one mod in one module and subsystem shares a group. The distinct schema
     * label keeps group hashes apart from target hashes.
     */
    public static ExperimentGroupKey groupKey(final TargetIdentity identity) {
        if (identity == null) {
            throw new IllegalArgumentException("target identity required");
        }
        if (isCanonicalFbb(identity)) {
            return new ExperimentGroupKey("ao:fbb-network");
        }
        final StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(
                out, "schema", "generated-observed-group-key-v1");
        ContractValues.appendCanonical(out, "owner", owner(identity));
        ContractValues.appendCanonical(out, "module", identity.moduleName());
        ContractValues.appendCanonical(
                out, "subsystem", identity.subsystem().name());
        return new ExperimentGroupKey(
                "ao:observed-group:sha256:"
                        + ContractValues.sha256(out.toString()));
    }

    /**
     * Recomputes both keys from the identity and compares the strings; any null argument returns
     * false instead of throwing.
     */
    public static boolean matches(
            final String targetKey,
            final String groupKey,
            final TargetIdentity identity) {
        if (identity == null || targetKey == null || groupKey == null) {
            return false;
        }
        return targetKey(identity).value().equals(targetKey)
                && groupKey(identity).value().equals(groupKey);
    }

    /**
     * The canonical target reuses the FBB reference. Others are captured with thread role
     * SERVER_TICK, the owner derived by owner(), and attribution family NONE.
     */
    public static TargetDescriptor descriptor(
            final FbbCanonicalRuntimeContext.RuntimeFacts facts,
            final TargetIdentity identity) {
        if (facts == null || identity == null) {
            throw new IllegalArgumentException("runtime facts/target required");
        }
        if (isCanonicalFbb(identity)) {
            return TargetDescriptor.capture(
                    FbbCanonicalRuntimeContext.targetReference(facts));
        }
        final ExperimentTargetReference reference =
                ExperimentTargetReference.capture(
                        targetKey(identity),
                        groupKey(identity),
                        "SERVER_TICK",
                        owner(identity),
                        AttributionGroup.Family.NONE,
                        identity);
        return TargetDescriptor.capture(reference);
    }

    /**
     * The canonical target delegates the whole context to FbbCanonicalRuntimeContext; others build
     * a descriptor and use the overload below.
     */
    public static CurrentDecisionContext current(
            final FbbCanonicalRuntimeContext.RuntimeFacts facts,
            final TargetIdentity identity) {
        if (isCanonicalFbb(identity)) {
            return FbbCanonicalRuntimeContext.current(facts);
        }
        return current(facts, descriptor(facts, identity));
    }

    /**
     * The environment always comes from the FBB runtime facts. Map.of rejects null values, so a
     * null descriptor hash or runtime side throws here.
     */
    public static CurrentDecisionContext current(
            final FbbCanonicalRuntimeContext.RuntimeFacts facts,
            final TargetDescriptor target) {
        if (facts == null || target == null) {
            throw new IllegalArgumentException(
                    "runtime facts/target descriptor required");
        }
        final EnvironmentDescriptor environment =
                EnvironmentDescriptor.capture(
                        FbbCanonicalRuntimeContext.environment(facts));
        return CurrentDecisionContext.capture(
                environment,
                target,
                facts.capturedAtEpochMs(),
                Map.of(
                        "environment", "fbb-canonical-runtime-v1",
                        "target", CAPTURE_VERSION,
                        "targetDescriptor", target.descriptorHash(),
                        "targetKey", target.targetKey().value(),
                        "runtimeSide", facts.runtimeSide()));
    }

    /**
     * Freezes an UNKNOWN diagnosis with zero confidence and no evidence locality. It uses constant
     * safety and validity limits and takes both timestamps from the runtime facts.
     */
    public static ExperimentContext experimentForCandidate(
            final String experimentId,
            final FbbCanonicalRuntimeContext.RuntimeFacts facts,
            final TargetDescriptor target,
            final CandidateSpec candidate) {
        if (experimentId == null || experimentId.isBlank()) {
            throw new IllegalArgumentException("experimentId is required");
        }
        if (facts == null || target == null || candidate == null) {
            throw new IllegalArgumentException(
                    "runtime target/candidate required");
        }
        // The reference is rebuilt field by field from the descriptor rather than recaptured from
        // an identity.
        final ExperimentTargetReference reference = reference(target);
        return new ExperimentContext(
                new ExperimentId(experimentId),
                reference,
                new FrozenDiagnosis(
                        TargetDiagnosisSnapshot.DiagnosisKind.UNKNOWN,
                        0.0d,
                        TargetDiagnosisSnapshot.EvidenceLocality.NONE,
                        TargetDiagnosisSnapshot.Trend.SPORADIC,
                        "bounded generated executor; exact profiler-observed "
                                + "target frozen at PRE"),
                candidate,
                FbbCanonicalRuntimeContext.environment(facts),
                new SafetyEnvelope(100_000L, 0.05d, 0.10d, 0.10d, true),
                new ValidityContract(120, 0.20d, 0.20d, true, true, true),
                facts.capturedAtEpochMs(),
                facts.capturedAtMonotonicNs());
    }

    /**
     * Requires a DESCRIBED context carrying both environment and target, plus a non-negative
     * caller-supplied monotonic time. The epoch time comes from the context itself.
     */
    public static ExperimentContext experimentForCandidate(
            final String experimentId,
            final CurrentDecisionContext current,
            final CandidateSpec candidate,
            final long capturedAtMonotonicNs) {
        if (experimentId == null || experimentId.isBlank()) {
            throw new IllegalArgumentException("experimentId is required");
        }
        if (current == null
                || current.availability()
                        != CurrentDecisionContext.Availability.DESCRIBED
                || current.environment() == null
                || current.target() == null
                || candidate == null
                || capturedAtMonotonicNs < 0L) {
            throw new IllegalArgumentException(
                    "exact generated current context/candidate required");
        }
        // Copies the eleven environment fields positionally into the fingerprint constructor, so
        // their order must follow its parameter order.
        final EnvironmentDescriptor e = current.environment();
        final EnvironmentFingerprint environment =
                new EnvironmentFingerprint(
                        e.minecraftVersion(),
                        e.runtimeIdentity(),
                        e.worldIdentity(),
                        e.worldGeneration(),
                        e.dimension(),
                        e.side(),
                        e.threadRole(),
                        e.playerCountBucket(),
                        e.entityWorkloadBucket(),
                        e.reloadEpoch(),
                        e.stableAttributes());
        return new ExperimentContext(
                new ExperimentId(experimentId),
                reference(current.target()),
                new FrozenDiagnosis(
                        TargetDiagnosisSnapshot.DiagnosisKind.UNKNOWN,
                        0.0d,
                        TargetDiagnosisSnapshot.EvidenceLocality.NONE,
                        TargetDiagnosisSnapshot.Trend.SPORADIC,
                        "bounded generated executor; exact trusted "
                                + "profiler-observed target frozen at PRE"),
                candidate,
                environment,
                new SafetyEnvelope(100_000L, 0.05d, 0.10d, 0.10d, true),
                new ValidityContract(120, 0.20d, 0.20d, true, true, true),
                current.capturedAtEpochMs(),
                capturedAtMonotonicNs);
    }

    /**
     * Copies eighteen descriptor fields positionally. Many are strings, so a swapped pair would
     * still compile and would silently mislabel the reference.
     */
    private static ExperimentTargetReference reference(
            final TargetDescriptor target) {
        return new ExperimentTargetReference(
                target.targetKey(),
                target.groupKey(),
                target.threadRole(),
                target.origin(),
                target.ownerId(),
                target.modId(),
                target.modVersion(),
                target.className(),
                target.methodName(),
                target.methodDescriptor(),
                target.subsystem(),
                target.semanticFamily(),
                target.moduleName(),
                target.loader(),
                target.minecraftVersion(),
                target.ownershipProvenance(),
                target.ownershipConfidence01(),
                target.sourceStableKey());
    }

    /**
     * All four must match exactly: the class name, readVarInt, descriptor ()I (no arguments,
     * returns int) and subsystem NETWORK. The same method reported under another subsystem is
     * hashed like any other target.
     */
    private static boolean isCanonicalFbb(
            final TargetIdentity identity) {
        return "net.minecraft.network.FriendlyByteBuf"
                        .equals(identity.className())
                && "readVarInt"
                        .equals(identity.methodName())
                && "()I"
                        .equals(identity.methodDescriptor())
                && identity.subsystem()
                        == TargetIdentity.Subsystem.NETWORK;
    }

    /**
     * Returns a non-blank modId first, then "minecraft" for VANILLA origin, else "unknown". For
     * example, a vanilla target with blank modId yields "minecraft", and a non-vanilla one with
     * null modId yields "unknown".
     */
    private static String owner(final TargetIdentity identity) {
        if (identity.modId() != null && !identity.modId().isBlank()) {
            return identity.modId();
        }
        if (identity.origin() == TargetIdentity.Origin.VANILLA) {
            return "minecraft";
        }
        return "unknown";
    }
}
