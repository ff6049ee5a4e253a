/*
 * Turns a sampled stack trace into attribution groups plus per-frame evidence. resolve walks at
 * most StackTraceEvidence.MAX_FRAMES frames from the top. It skips infrastructure and wrapper
 * frames, resolves each remaining frame's owner through the supplied TargetOwnershipResolver, and
 * maps it to an AttributionGroup with fromIdentity. It times the ownership and classification
 * steps separately. Family classification by class-name prefix is memoised in a shared, capped
 * cache.
 */
package org.evrivel.target;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class AttributionGroupResolver {
    /**
     * Once the cache holds this many class names, new ones are classified on every call instead of
     * stored.
     */
    private static final int CLASSIFICATION_CACHE_CAP = 4096;
    /**
     * Keyed by the lower-cased class name and shared by all threads.
     */
    private static final ConcurrentHashMap<String, AttributionGroup.Family> CLASSIFICATION_CACHE = new ConcurrentHashMap<>();

    public record Resolution(
            TargetIdentity rawIdentity,
            List<AttributionGroup> groups,
            long ownershipResolveNs,
            long groupClassificationNs,
            StackTraceEvidence stackEvidence
    ) {}

    private AttributionGroupResolver() {
    }

    public static Resolution resolve(
            StackTraceElement[] stack,
            String threadRole,
            TargetOwnershipResolver ownershipResolver
    ) {
        // Stamps the sample with the current clocks.
        return resolve(stack, threadRole, ownershipResolver, System.nanoTime(), System.currentTimeMillis());
    }

    public static Resolution resolve(
            StackTraceElement[] stack,
            String threadRole,
            TargetOwnershipResolver ownershipResolver,
            long sampledAtNanoTime,
            long sampledAtEpochMs
    ) {
        // Window slots are four-second buckets of the sample's nano time.
        if (stack == null || stack.length == 0 || ownershipResolver == null) {
            // A missing stack or resolver yields no identity, no groups, zero timings, and
            // evidence with an empty frame list.
            return new Resolution(null, List.of(), 0L, 0L,
                    new StackTraceEvidence(threadRole, sampledAtEpochMs, sampledAtNanoTime, sampledAtNanoTime / 4_000_000_000L, List.of()));
        }
        TargetIdentity raw = null;
        LinkedHashMap<String, AttributionGroup> groups = new LinkedHashMap<>();
        ArrayList<StackTraceEvidence.Frame> frames = new ArrayList<>();
        long ownershipResolveNs = 0L;
        long groupClassificationNs = 0L;
        // Frames beyond MAX_FRAMES are neither resolved nor recorded; a 20-frame stack is cut to
        // 8.
        int depth = Math.min(StackTraceEvidence.MAX_FRAMES, stack.length);
        for (int i = 0; i < depth; i++) {
            StackTraceElement frame = stack[i];
            String excludedReason = exclusionReason(frame);
            if (!excludedReason.isEmpty()) {
                // Excluded frames still appear in the evidence, marked not eligible with their
                // reason, but are never resolved.
                frames.add(new StackTraceEvidence.Frame(i,
                        frame == null ? "" : frame.getClassName(),
                        frame == null ? "" : frame.getMethodName(),
                        false,
                        excludedReason,
                        null,
                        AttributionGroup.Family.NONE,
                        ""));
                continue;
            }
            long ownershipStart = System.nanoTime();
            TargetIdentity identity = ownershipResolver.resolve(frame);
            // Clamping keeps a negative clock difference from reducing the total.
            ownershipResolveNs += Math.max(0L, System.nanoTime() - ownershipStart);
            // The raw identity is the first one resolved from an eligible frame, not the most
            // common one.
            if (raw == null) {
                raw = identity;
            }
            long classificationStart = System.nanoTime();
            AttributionGroup group = fromIdentity(identity, threadRole);
            groupClassificationNs += Math.max(0L, System.nanoTime() - classificationStart);
            if (group != null) {
                // Groups are deduplicated by stable key; the map keeps first-seen order, so groups
                // nearer the top of the stack come first.
                groups.putIfAbsent(group.stableKey(), group);
            }
            frames.add(new StackTraceEvidence.Frame(i,
                    frame.getClassName(),
                    frame.getMethodName(),
                    true,
                    "",
                    identity,
                    semanticFamily(identity),
                    group == null ? "" : group.stableKey()));
        }
        StackTraceEvidence evidence = new StackTraceEvidence(threadRole, sampledAtEpochMs, sampledAtNanoTime,
                sampledAtNanoTime / 4_000_000_000L, frames);
        // Copies the groups into an unmodifiable list.
        return new Resolution(raw, List.copyOf(groups.values()), ownershipResolveNs, groupClassificationNs, evidence);
    }

    public static AttributionGroup fromIdentity(TargetIdentity identity, String threadRole) {
        // Returns null for a null identity, and resolve then adds no group for that frame.
        if (identity == null) {
            return null;
        }
        AttributionGroup.Family family = semanticFamily(identity);
        TargetIdentity.Subsystem subsystem = identity.subsystem();
        String owner = identity.modId();
        // With an unknown origin, a NONE family is widened to LIBRARY_UNKNOWN and the owner is
        // derived from the family or the class name instead of the mod id.
        if (identity.origin() == TargetIdentity.Origin.UNKNOWN) {
            if (family == AttributionGroup.Family.NONE) {
                family = AttributionGroup.Family.LIBRARY_UNKNOWN;
            }
            owner = semanticOwner(identity, family);
        } else if (identity.origin() == TargetIdentity.Origin.VANILLA && owner.isEmpty()) {
            // A vanilla identity with no mod id is owned by "minecraft".
            owner = "minecraft";
        }
        return new AttributionGroup(identity.origin(), owner, threadRole, subsystem, family);
    }

    public static AttributionGroup.Family semanticFamily(TargetIdentity identity) {
        if (identity == null) {
            return AttributionGroup.Family.NONE;
        }
        String className = identity.className().toLowerCase(Locale.ROOT);
        // Tested before the cache because it depends on origin, while cache entries depend only on
        // the class name.
        if (identity.origin() == TargetIdentity.Origin.VANILLA
                && className.startsWith("net.minecraft.world.ticks.")) {
            return AttributionGroup.Family.SCHEDULED_TICKING;
        }
        AttributionGroup.Family cached = CLASSIFICATION_CACHE.get(className);
        if (cached != null) {
            return cached;
        }
        AttributionGroup.Family classified = classifyFamily(className);
        // The result is returned whether or not it could be stored.
        if (CLASSIFICATION_CACHE.size() < CLASSIFICATION_CACHE_CAP) {
            AttributionGroup.Family previous = CLASSIFICATION_CACHE.putIfAbsent(className, classified);
            // Another thread stored this class name first, and its value is returned so all
            // callers agree.
            if (previous != null) {
                return previous;
            }
        }
        return classified;
    }

    /**
     * Expects a lower-cased name and tests prefixes in order, returning the first match. Any
     * "java.util." class, including java.util.concurrent, counts as collections.
     */
    private static AttributionGroup.Family classifyFamily(String className) {
        if (className.startsWith("java.io.")
                || className.startsWith("java.nio.file.")
                || className.startsWith("sun.nio.fs.")) {
            return AttributionGroup.Family.JDK_FILESYSTEM;
        }
        if (className.startsWith("java.util.")
                || className.startsWith("java.util.stream.")) {
            return AttributionGroup.Family.JDK_COLLECTIONS;
        }
        if (className.startsWith("java.lang.reflect.")
                || className.startsWith("jdk.internal.reflect.")) {
            return AttributionGroup.Family.JVM_REFLECTION;
        }
        if (className.startsWith("org.lwjgl.opengl.")
                || className.startsWith("org.lwjgl.system.")) {
            return AttributionGroup.Family.NATIVE_GRAPHICS;
        }
        if (className.startsWith("com.mojang.brigadier.")
                || className.startsWith("net.minecraft.commands.")
                || className.startsWith("net.minecraft.server.commands.")) {
            return AttributionGroup.Family.COMMAND_EXECUTION;
        }
        return AttributionGroup.Family.NONE;
    }

    public static boolean excludesCpuCompute(TargetIdentity identity) {
        return semanticFamily(identity) == AttributionGroup.Family.JDK_FILESYSTEM;
    }

    static boolean eligible(StackTraceElement frame) {
        return exclusionReason(frame).isEmpty();
    }

    /**
     * Returns an empty string for eligible frames, or a fixed reason code. It matches the class
     * name as given, without lower-casing.
     */
    static String exclusionReason(StackTraceElement frame) {
        if (frame == null || frame.getClassName() == null || frame.getMethodName() == null) {
            return "INVALID_FRAME";
        }
        String name = frame.getClassName();
        if (name.startsWith("org.evrivel.")) {
            return "AO_INFRASTRUCTURE";
        }
        if (name.equals("java.lang.Thread")) {
            return "THREAD_WRAPPER";
        }
        // These prefixes also match nested and inner classes of the listed types.
        if (name.startsWith("java.util.concurrent.ThreadPoolExecutor")
                || name.startsWith("java.util.concurrent.ForkJoinWorkerThread")
                || name.startsWith("java.util.concurrent.FutureTask")) {
            return "SCHEDULER_WRAPPER";
        }
        if (name.startsWith("java.lang.invoke.")) {
            return "INVOKE_SCAFFOLDING";
        }
        return "";
    }

    /**
     * JDK families map to "jdk", LWJGL to "lwjgl", and commands to "command". Otherwise the owner
     * is the class name's first two segments, lower-cased: "org.sample.util.Helper" gives
     * "org.sample", and "a.Foo" gives "a".
     */
    private static String semanticOwner(TargetIdentity identity, AttributionGroup.Family family) {
        if (family == AttributionGroup.Family.JDK_FILESYSTEM
                || family == AttributionGroup.Family.JDK_COLLECTIONS
                || family == AttributionGroup.Family.JVM_REFLECTION) {
            return "jdk";
        }
        if (family == AttributionGroup.Family.NATIVE_GRAPHICS) {
            return "lwjgl";
        }
        if (family == AttributionGroup.Family.COMMAND_EXECUTION) {
            return "command";
        }
        String className = identity.className();
        int first = className.indexOf('.');
        // A name with no dot, or one that starts with a dot, has no usable package prefix.
        if (first <= 0) {
            return "library";
        }
        int second = className.indexOf('.', first + 1);
        return (second > first ? className.substring(0, second) : className.substring(0, first)).toLowerCase(Locale.ROOT);
    }
}
