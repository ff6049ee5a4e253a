/*
 * Holds one immutable snapshot of an experiment's coordinator journal: schema and revision
 * numbers, the current state with its entry times, the control settings captured at start, the
 * final outcome, causal evidence and a causal outbox entry. Every factory goes through the
 * canonical constructor, so they all get the same validation and null defaults. Copying factories
 * add one to journalRevision, which a store can compare with what it last persisted. toJson and
 * fromJson round-trip the record through a Gson object, and parsed values pass through the same
 * constructor checks.
 */
package org.evrivel.experiment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The constructor and every factory pass components by position, so reordering them would silently
 * swap same-typed arguments such as the three booleans.
 */
public record ExperimentJournalEntry(
        int schemaVersion,
        long journalRevision,
        String experimentId,
        ExperimentCoordinatorState state,
        long stateEnteredEpochMs,
        long stateEnteredMonotonicNs,
        long laneEpoch,
        boolean physicalApplyConfirmed,
        boolean capturedFbbPack,
        boolean capturedVarintFastEnabled,
        int capturedVarintFastCap,
        String reason,
        String outcomeVerdict,
        String learningEligibility,
        Map<String, String> causalEvidence,
        CausalOutboxEntry causalOutbox,
        long lastCommitEpochMs) {

    /**
     * Every factory writes this version, while the constructor accepts any version from
     * MINIMUM_READABLE_SCHEMA_VERSION up to it, so schemaVersion 1, 2 or 3 passes.
     */
    public static final int SCHEMA_VERSION = 3;
    private static final int MINIMUM_READABLE_SCHEMA_VERSION = 1;

    /**
     * An instance exists only after every rule passes. The revision must be at least 1,
     * experimentId must be non-blank and is stored trimmed, and timestamps and lane epoch must not
     * be negative. Null text fields become empty strings, null evidence becomes an empty map and a
     * null outbox becomes CausalOutboxEntry.none().
     */
    public ExperimentJournalEntry(
            int schemaVersion,
            long journalRevision,
            String experimentId,
            ExperimentCoordinatorState state,
            long stateEnteredEpochMs,
            long stateEnteredMonotonicNs,
            long laneEpoch,
            boolean physicalApplyConfirmed,
            boolean capturedFbbPack,
            boolean capturedVarintFastEnabled,
            int capturedVarintFastCap,
            String reason,
            String outcomeVerdict,
            String learningEligibility,
            Map<String, String> causalEvidence,
            CausalOutboxEntry causalOutbox,
            long lastCommitEpochMs) {
        if (schemaVersion < MINIMUM_READABLE_SCHEMA_VERSION || schemaVersion > SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported journal schema");
        }
        if (journalRevision < 1) {
            throw new IllegalArgumentException("journalRevision must be positive");
        }
        experimentId = requireText(experimentId, "experimentId");
        Objects.requireNonNull(state, "state");
        if (stateEnteredEpochMs < 0 || stateEnteredMonotonicNs < 0 || laneEpoch < 0
                || lastCommitEpochMs < 0) {
            throw new IllegalArgumentException("journal timestamps/epoch must be non-negative");
        }
        // Bounds are inclusive: 8 and 1024 pass, while 7 and 1025 throw. Restart and finalized
        // factories pass their cap straight through, so safeCap must also lie in this range.
        if (capturedVarintFastCap < 8
                || capturedVarintFastCap > 1024) {
            throw new IllegalArgumentException("captured VarInt cap outside physical bounds");
        }
        reason = reason == null ? "" : reason;
        outcomeVerdict = outcomeVerdict == null ? "" : outcomeVerdict;
        learningEligibility = learningEligibility == null ? "" : learningEligibility;
        // Map.copyOf stores an immutable copy, so later changes to the caller's map do not reach
        // the entry. It throws NullPointerException on any null key or value.
        causalEvidence = Map.copyOf(causalEvidence == null ? Map.of() : causalEvidence);
        causalOutbox = causalOutbox == null ? CausalOutboxEntry.none() : causalOutbox;
        // This runs after nulls were turned into empty strings, so a FINALIZED entry with a null
        // or empty verdict or eligibility is refused.
        if (state == ExperimentCoordinatorState.FINALIZED
                && (outcomeVerdict.isEmpty() || learningEligibility.isEmpty())) {
            throw new IllegalArgumentException("terminal journal requires outcome and eligibility");
        }
        // Any state for which isTerminal() is false must carry an outbox whose status is NONE.
        if (!state.isTerminal() && causalOutbox.status() != CausalOutboxStatus.NONE) {
            throw new IllegalArgumentException("non-terminal journal cannot contain causal outbox");
        }
        // The outbox id must equal the already trimmed experimentId exactly.
        if (causalOutbox.status() != CausalOutboxStatus.NONE
                && !experimentId.equals(causalOutbox.experimentId())) {
            throw new IllegalArgumentException("journal/outbox experiment identity mismatch");
        }
        this.schemaVersion = schemaVersion;
        this.journalRevision = journalRevision;
        this.experimentId = experimentId;
        this.state = state;
        this.stateEnteredEpochMs = stateEnteredEpochMs;
        this.stateEnteredMonotonicNs = stateEnteredMonotonicNs;
        this.laneEpoch = laneEpoch;
        this.physicalApplyConfirmed = physicalApplyConfirmed;
        this.capturedFbbPack = capturedFbbPack;
        this.capturedVarintFastEnabled = capturedVarintFastEnabled;
        this.capturedVarintFastCap = capturedVarintFastCap;
        this.reason = reason;
        this.outcomeVerdict = outcomeVerdict;
        this.learningEligibility = learningEligibility;
        this.causalEvidence = causalEvidence;
        this.causalOutbox = causalOutbox;
        this.lastCommitEpochMs = lastCommitEpochMs;
    }

    /**
     * Builds a non-terminal entry with no outcome, evidence or outbox, and uses epochMs for both
     * the state entry time and lastCommitEpochMs. FINALIZED is refused so that terminal entries
     * come through a factory that supplies a verdict and eligibility.
     */
    public static ExperimentJournalEntry phase(
            long revision,
            String experimentId,
            ExperimentCoordinatorState state,
            long epochMs,
            long monotonicNs,
            long laneEpoch,
            boolean physicalApplyConfirmed,
            boolean fbb,
            boolean varint,
            int cap) {
        if (state == ExperimentCoordinatorState.FINALIZED) {
            throw new IllegalArgumentException("use terminal factory");
        }
        return new ExperimentJournalEntry(SCHEMA_VERSION, revision, experimentId, state,
                epochMs, monotonicNs, laneEpoch, physicalApplyConfirmed, fbb, varint, cap,
                "", "", "", Map.of(), CausalOutboxEntry.none(), epochMs);
    }

    /**
     * Turns this entry into a terminal ABORTED/RESTART/NOT_ELIGIBLE entry one revision later, e.g.
     * revision 7 becomes 8. Lane epoch drops to 0, all three flags become false, and evidence and
     * outbox are dropped, but the captured VarInt cap is kept. At Long.MAX_VALUE the increment
     * wraps negative and the constructor throws.
     */
    public ExperimentJournalEntry abortedRestart(long epochMs, long monotonicNs) {
        return new ExperimentJournalEntry(SCHEMA_VERSION, journalRevision + 1, experimentId,
                ExperimentCoordinatorState.FINALIZED, epochMs, monotonicNs, 0,
                false, false, false, capturedVarintFastCap, ExperimentReason.RESTART.name(),
                ExperimentVerdict.ABORTED.name(), LearningEligibility.NOT_ELIGIBLE.name(),
                Map.of(), CausalOutboxEntry.none(), epochMs);
    }

    /**
     * Needs no prior entry and uses recoveryId as the experiment id. Math.max lifts a revision of
     * 0 or below to 1, the lowest the constructor accepts, so -5 becomes 1 while 9 stays 9.
     */
    public static ExperimentJournalEntry corruptRestart(
            long revision,
            String recoveryId,
            long epochMs,
            long monotonicNs,
            int safeCap) {
        return new ExperimentJournalEntry(
                SCHEMA_VERSION,
                Math.max(1, revision),
                recoveryId,
                ExperimentCoordinatorState.FINALIZED,
                epochMs,
                monotonicNs,
                0,
                false,
                false,
                false,
                safeCap,
                ExperimentReason.RESTART.name(),
                ExperimentVerdict.ABORTED.name(),
                LearningEligibility.NOT_ELIGIBLE.name(),
                Map.of(),
                CausalOutboxEntry.none(),
                epochMs);
    }

    public static ExperimentJournalEntry finalized(
            long revision,
            String experimentId,
            long epochMs,
            long monotonicNs,
            int safeCap,
            String reason,
            ExperimentVerdict verdict,
            LearningEligibility eligibility,
            Map<String, String> causalEvidence) {
        return finalized(revision, experimentId, epochMs, monotonicNs, safeCap, reason,
                verdict, eligibility, causalEvidence, CausalOutboxEntry.none());
    }

    /**
     * Produces a FINALIZED entry with lane epoch 0 and all flags false, storing verdict and
     * eligibility by enum name. A non-NONE outbox must name the same experimentId.
     */
    public static ExperimentJournalEntry finalized(
            long revision,
            String experimentId,
            long epochMs,
            long monotonicNs,
            int safeCap,
            String reason,
            ExperimentVerdict verdict,
            LearningEligibility eligibility,
            Map<String, String> causalEvidence,
            CausalOutboxEntry causalOutbox) {
        Objects.requireNonNull(verdict, "verdict");
        Objects.requireNonNull(eligibility, "eligibility");
        return new ExperimentJournalEntry(SCHEMA_VERSION, revision, experimentId,
                ExperimentCoordinatorState.FINALIZED, epochMs, monotonicNs, 0,
                false, false, false, safeCap, reason == null ? "" : reason, verdict.name(),
                eligibility.name(), causalEvidence,
                causalOutbox, epochMs);
    }

    /**
     * Bumps the revision by one and restamps the entry and commit times with the new clock values.
     * Outcome, evidence and captured settings carry over, while laneEpoch and
     * physicalApplyConfirmed reset to 0 and false.
     */
    public ExperimentJournalEntry withCausalOutbox(
            CausalOutboxEntry next,
            long epochMs,
            long monotonicNs) {
        if (!state.isTerminal()) {
            throw new IllegalStateException("outbox updates require terminal journal");
        }
        return new ExperimentJournalEntry(
                SCHEMA_VERSION,
                journalRevision + 1,
                experimentId,
                state,
                epochMs,
                monotonicNs,
                0,
                false,
                capturedFbbPack,
                capturedVarintFastEnabled,
                capturedVarintFastCap,
                reason,
                outcomeVerdict,
                learningEligibility,
                causalEvidence,
                next,
                epochMs);
    }

    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        out.addProperty("schemaVersion", schemaVersion);
        out.addProperty("journalRevision", journalRevision);
        out.addProperty("experimentId", experimentId);
        out.addProperty("state", state.name());
        out.addProperty("stateEnteredEpochMs", stateEnteredEpochMs);
        out.addProperty("stateEnteredMonotonicNs", stateEnteredMonotonicNs);
        out.addProperty("laneEpoch", laneEpoch);
        out.addProperty("physicalApplyConfirmed", physicalApplyConfirmed);
        JsonObject captured = new JsonObject();
        captured.addProperty("ao2FbbPack", capturedFbbPack);
        captured.addProperty("varintFastEnabled", capturedVarintFastEnabled);
        captured.addProperty("varintFastCap", capturedVarintFastCap);
        out.add("capturedControlState", captured);
        out.addProperty("reason", reason);
        out.addProperty("outcomeVerdict", outcomeVerdict);
        out.addProperty("learningEligibility", learningEligibility);
        JsonObject evidence = new JsonObject();
        // Sorting through a TreeMap writes keys in a fixed order, so equal entries serialise to
        // identical text whatever the iteration order of the immutable map.
        for (Map.Entry<String, String> item : new TreeMap<>(causalEvidence).entrySet()) {
            evidence.addProperty(item.getKey(), item.getValue());
        }
        out.add("causalEvidence", evidence);
        out.add("causalOutbox", causalOutbox.toJson());
        out.addProperty("lastCommitEpochMs", lastCommitEpochMs);
        return out;
    }

    /**
     * Absent or JSON-null required fields throw IllegalArgumentException. Reason, verdict,
     * eligibility and evidence may be missing and become empty. An unknown state name makes
     * valueOf throw, and a causalOutbox that is missing or not an object is read as none.
     */
    public static ExperimentJournalEntry fromJson(JsonObject in) {
        if (in == null) {
            throw new IllegalArgumentException("journal JSON is required");
        }
        // Read first because three constructor arguments come from it; a missing or non-object
        // value throws.
        JsonObject captured = requireObject(in, "capturedControlState");
        return new ExperimentJournalEntry(
                requireInt(in, "schemaVersion"),
                requireLong(in, "journalRevision"),
                requireString(in, "experimentId"),
                ExperimentCoordinatorState.valueOf(requireString(in, "state")),
                requireLong(in, "stateEnteredEpochMs"),
                requireLong(in, "stateEnteredMonotonicNs"),
                requireLong(in, "laneEpoch"),
                requireBoolean(in, "physicalApplyConfirmed"),
                requireBoolean(captured, "ao2FbbPack"),
                requireBoolean(captured, "varintFastEnabled"),
                requireInt(captured, "varintFastCap"),
                optionalString(in, "reason"),
                optionalString(in, "outcomeVerdict"),
                optionalString(in, "learningEligibility"),
                optionalStringMap(in, "causalEvidence"),
                in.has("causalOutbox") && in.get("causalOutbox").isJsonObject()
                        ? CausalOutboxEntry.fromJson(in.getAsJsonObject("causalOutbox"))
                        : CausalOutboxEntry.none(),
                requireLong(in, "lastCommitEpochMs"));
    }

    /**
     * An absent or JSON-null map gives an empty map. A non-object value or a null member throws,
     * e.g. "null causalEvidence.k". Other members go through getAsString, so a number 5 becomes
     * "5".
     */
    private static Map<String, String> optionalStringMap(JsonObject in, String key) {
        if (!in.has(key) || in.get(key).isJsonNull()) {
            return Map.of();
        }
        if (!in.get(key).isJsonObject()) {
            throw new IllegalArgumentException("invalid " + key);
        }
        TreeMap<String, String> values = new TreeMap<>();
        for (Map.Entry<String, JsonElement> item
                : in.getAsJsonObject(key).entrySet()) {
            if (item.getValue() == null || item.getValue().isJsonNull()) {
                throw new IllegalArgumentException("null " + key + "." + item.getKey());
            }
            values.put(item.getKey(), item.getValue().getAsString());
        }
        return values;
    }

    private static JsonObject requireObject(JsonObject in, String key) {
        if (!in.has(key) || !in.get(key).isJsonObject()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return in.getAsJsonObject(key);
    }

    private static String requireString(JsonObject in, String key) {
        if (!in.has(key) || in.get(key).isJsonNull()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return in.get(key).getAsString();
    }

    /**
     * Missing and JSON null both give the empty string, matching how the constructor treats null
     * text.
     */
    private static String optionalString(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
    }

    private static long requireLong(JsonObject in, String key) {
        if (!in.has(key) || in.get(key).isJsonNull()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return in.get(key).getAsLong();
    }

    private static int requireInt(JsonObject in, String key) {
        if (!in.has(key) || in.get(key).isJsonNull()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return in.get(key).getAsInt();
    }

    private static boolean requireBoolean(JsonObject in, String key) {
        if (!in.has(key) || in.get(key).isJsonNull()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return in.get(key).getAsBoolean();
    }

    /**
     * Whitespace-only values count as missing; the entry keeps the trimmed value.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        return value.trim();
    }
}
