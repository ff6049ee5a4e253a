/*
 * Records one stack sample: the thread role, both timestamps, a four-second window slot, and up to
 * MAX_FRAMES frames describing how each frame was attributed. Both the record's compact
 * constructor and the class constructor normalise their inputs, so strings are never null and
 * counters never negative. toJson serialises the sample and then each frame in order.
 */
package org.evrivel.target;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public final class StackTraceEvidence {
    /**
     * Shared limit: the resolver walks no deeper than this, and the constructor truncates longer
     * lists to it.
     */
    public static final int MAX_FRAMES = 8;

    public record Frame(
            int index,
            String className,
            String methodName,
            boolean eligible,
            String excludedReason,
            TargetIdentity identity,
            AttributionGroup.Family semanticFamily,
            String groupStableKey
    ) {
        /**
         * Null or padded strings are trimmed to non-null, a negative index becomes 0, and a null
         * family becomes NONE; identity alone may stay null.
         */
        public Frame {
            index = Math.max(0, index);
            className = clean(className);
            methodName = clean(methodName);
            excludedReason = clean(excludedReason);
            semanticFamily = semanticFamily == null ? AttributionGroup.Family.NONE : semanticFamily;
            groupStableKey = clean(groupStableKey);
        }

        JsonObject toJson() {
            JsonObject out = new JsonObject();
            out.addProperty("index", index);
            out.addProperty("className", className);
            out.addProperty("methodName", methodName);
            out.addProperty("eligible", eligible);
            // Written as the inverse of eligible, so consumers can read either flag.
            out.addProperty("excluded", !eligible);
            out.addProperty("excludedReason", excludedReason);
            if (identity != null) {
                JsonObject owner = new JsonObject();
                owner.addProperty("origin", identity.origin().name());
                owner.addProperty("modId", identity.modId());
                owner.addProperty("provenance", identity.provenance().name());
                owner.addProperty("confidence01", identity.ownershipConfidence01());
                out.add("resolvedOwner", owner);
                out.addProperty("subsystem", identity.subsystem().name());
            } else {
                // Without an identity an empty owner object and UNKNOWN subsystem are written, so
                // every frame has the same keys.
                out.add("resolvedOwner", new JsonObject());
                out.addProperty("subsystem", TargetIdentity.Subsystem.UNKNOWN.name());
            }
            out.addProperty("semanticFamily", semanticFamily.name());
            out.addProperty("groupStableKey", groupStableKey);
            return out;
        }
    }

    private final String threadRole;
    private final long sampledAtEpochMs;
    private final long sampledAtNanoTime;
    /**
     * Index of the four-second bucket the sample falls in, as computed by the caller.
     */
    private final long windowSlot;
    private final List<Frame> frames;

    public StackTraceEvidence(
            String threadRole,
            long sampledAtEpochMs,
            long sampledAtNanoTime,
            long windowSlot,
            List<Frame> frames
    ) {
        this.threadRole = clean(threadRole);
        // Negative times and slots are clamped to zero.
        this.sampledAtEpochMs = Math.max(0L, sampledAtEpochMs);
        this.sampledAtNanoTime = Math.max(0L, sampledAtNanoTime);
        this.windowSlot = Math.max(0L, windowSlot);
        // Keeps only the first MAX_FRAMES entries and stores an unmodifiable copy, so later
        // changes to the caller's list do not show here.
        this.frames = frames == null ? List.of() : List.copyOf(frames.size() <= MAX_FRAMES ? frames : frames.subList(0, MAX_FRAMES));
    }

    public String threadRole() {
        return threadRole;
    }

    public long sampledAtEpochMs() {
        return sampledAtEpochMs;
    }

    public long sampledAtNanoTime() {
        return sampledAtNanoTime;
    }

    public long windowSlot() {
        return windowSlot;
    }

    public List<Frame> frames() {
        return frames;
    }

    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        out.addProperty("threadRole", threadRole);
        out.addProperty("sampledAtEpochMs", sampledAtEpochMs);
        out.addProperty("sampledAtNanoTime", sampledAtNanoTime);
        out.addProperty("windowSlot", windowSlot);
        JsonArray frameArray = new JsonArray();
        for (Frame frame : frames) {
            frameArray.add(frame.toJson());
        }
        out.add("frames", frameArray);
        return out;
    }

    /**
     * Maps null to an empty string and trims surrounding whitespace.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
