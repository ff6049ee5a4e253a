/*
 * Keeps one restart-experiment intent record in a single JSON file and moves it through its phases
 * across a world reload or process restart. persist checks that the scheduling policy result and
 * the pipeline handoff both approve a reload or restart boundary, derives a content-hashed intent,
 * and writes it only if no record exists yet. After the boundary, resume reloads the record and
 * compares it with freshly captured facts. It then marks the record START_REQUESTED, calls the
 * start sink, and writes it as FINALIZED once the sink returns a completion. Each write goes
 * through a forced temp file and an atomic move; persist, resume and recover are synchronized on
 * the instance.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

/** Durable same-boundary handoff owning its record through final receipt or explicit block. */
public final class RestartRequiredExperimentBoundary {
    private final Path path;
    /**
     * Called just before and just after the atomic replace in write, so a test can throw an
     * IOException at either point to simulate a crash; it defaults to a no-op.
     */
    private final FaultInjector faults;

    public enum Phase { PENDING_RESTART, START_REQUESTED, FINALIZED, BLOCKED }

    public enum Status { INTENT_DURABLE, RESUMED, ALREADY_RESUMED, FINALIZED, BLOCKED }

    public enum FaultPoint { BEFORE_REPLACE, AFTER_REPLACE }

    @FunctionalInterface
    public interface FaultInjector {
        FaultInjector NONE = point -> {
        };

        void at(FaultPoint point) throws IOException;
    }

    @FunctionalInterface
    public interface StartSink {
        Completion start(String experimentId, Intent intent);
    }

    public record Completion(String causalRecordIdentity, String causalResult, boolean rollbackVerified) {
        /**
         * Null causal identity and result become empty strings, so a finalized record never stores
         * null for them.
         */
        public Completion {
            causalRecordIdentity = text(causalRecordIdentity);
            causalResult = text(causalResult);
        }
    }

    /**
     * Facts recaptured after the boundary and compared field by field with the stored intent in
     * resume; side and lifecycle must be non-null.
     */
    public record Current(String candidateId, String specIdentity, String fingerprint,
            String registrationIdentity, String lineageIdentity, String target, String context,
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
            CandidateLifecycleSnapshot.CandidateDisposition lifecycle, String capabilityIntent) {
        public Current {
            Objects.requireNonNull(side);
            Objects.requireNonNull(lifecycle);
        }
    }

    /**
     * The durable record; after creation only phase and the three causal fields change, and only
     * through with.
     */
    public record Intent(String intentId, String experimentId, String requestIdentity,
            String schedulingIdentity, String candidateId, String specIdentity, String fingerprint,
            String registrationIdentity, String lineageIdentity, String target, String context,
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
            CandidateLifecycleSnapshot.CandidateDisposition lifecycle, String capabilityIntent,
            RestartRequiredExperimentSchedulingFacts.Boundary boundary, Phase phase,
            String causalRecordIdentity, String causalResult, boolean rollbackVerified) {
    }

    /**
     * out always sets trustedGranted, sustainedOwnership and permanentApply to false;
     * executionTriggered is true only for the resume call that moved the record out of
     * PENDING_RESTART.
     */
    public record Result(Status status, Intent intent, boolean executionTriggered,
            boolean trustedGranted, boolean sustainedOwnership, boolean permanentApply, String detail) {
    }

    public RestartRequiredExperimentBoundary(Path path) {
        this(path, FaultInjector.NONE);
    }

    public RestartRequiredExperimentBoundary(Path path, FaultInjector faults) {
        // A path without a file name is rejected because write builds the temp file's name from
        // it.
        if (path == null || path.getFileName() == null) {
            throw new IllegalArgumentException("intent path required");
        }
        this.path = path.toAbsolutePath().normalize();
        this.faults = faults == null ? FaultInjector.NONE : faults;
    }

    public synchronized Result persist(
            RestartRequiredExperimentSchedulingFacts facts,
            RestartRequiredExperimentSchedulingPolicy.Result policy,
            RestartBoundaryExistingExperimentPipelinePreflight.Result handoff,
            String requestIdentity, String registrationIdentity, String lineageIdentity,
            String capabilityIntent) throws IOException {
        Objects.requireNonNull(facts);
        Objects.requireNonNull(policy);
        Objects.requireNonNull(handoff);
        // Only the two scheduled-boundary decisions qualify, so READY_FOR_LIVE_EXPERIMENT is
        // refused here.
        boolean restart = policy.decision() == RestartRequiredExperimentSchedulingPolicy.Decision.READY_FOR_WORLD_RELOAD_SCHEDULE
                || policy.decision() == RestartRequiredExperimentSchedulingPolicy.Decision.READY_FOR_PROCESS_RESTART_SCHEDULE;
        boolean ready = handoff.decision() == RestartBoundaryExistingExperimentPipelinePreflight.Decision.READY_PENDING_WORLD_RELOAD_BOUNDARY
                || handoff.decision() == RestartBoundaryExistingExperimentPipelinePreflight.Decision.READY_PENDING_PROCESS_RESTART_BOUNDARY;
        // Re-evaluating the policy on the same facts and requiring an equal Result rejects a
        // result that does not belong to these facts, because its schedulingIdentity hashes the
        // facts identity, decision and reason.
        if (!restart || !ready || !new RestartRequiredExperimentSchedulingPolicy().evaluate(facts).equals(policy)) {
            return out(Status.BLOCKED, null, false, "restart scheduling authority mismatch");
        }
        RestartRequiredCandidateFacts c = facts.classificationFacts();
        String lineage = lineage(c.spec());
        // The caller's lineage identity must equal the one recomputed from the spec, so a null
        // lineageIdentity also blocks.
        if (!lineage.equals(lineageIdentity) || capabilityIntent == null || capabilityIntent.isBlank()) {
            return out(Status.BLOCKED, null, false, "lineage or capability intent missing");
        }
        // Thirteen fields are joined with "|", and a null entry is written as "null". The same
        // inputs always give the same intent id, which makes a repeated persist idempotent.
        var canonical = String.join("|", requestIdentity, policy.schedulingIdentity(), c.candidateId().value(),
                c.spec().identity().value(), GeneratedCandidateSemanticFingerprint.of(c.spec()),
                registrationIdentity, lineage, c.bindingTarget(), c.contextScope(),
                c.runtimeSide().name(), c.lifecycle().name(), capabilityIntent,
                facts.requestedBoundary().name());
        var id = "sha256:" + ContractValues.sha256("restart-experiment-intent-v1|" + canonical);
        // The experiment id is the 16 characters that follow the seven-character "sha256:" prefix
        // of the intent id.
        var intent = new Intent(id, "restart-experiment-" + id.substring(7, 23), requestIdentity,
                policy.schedulingIdentity(), c.candidateId().value(), c.spec().identity().value(),
                GeneratedCandidateSemanticFingerprint.of(c.spec()), registrationIdentity, lineage,
                c.bindingTarget(), c.contextScope(), c.runtimeSide(), c.lifecycle(), capabilityIntent,
                facts.requestedBoundary(), Phase.PENDING_RESTART, "", "", false);
        var existing = read();
        // The file holds one record. A matching id returns the stored record in whatever phase it
        // has reached, and a different id blocks without overwriting it.
        if (existing != null) {
            return existing.intentId().equals(id)
                    ? out(Status.INTENT_DURABLE, existing, false, "intent already durable")
                    : out(Status.BLOCKED, existing, false, "another durable intent exists");
        }
        write(intent);
        return out(Status.INTENT_DURABLE, intent, false, "pending restart");
    }

    public synchronized Result resume(Current current, boolean restartConditionApplied, StartSink sink)
            throws IOException {
        var i = read();
        if (i == null) {
            return out(Status.BLOCKED, null, false, "no durable intent");
        }
        // A finalized record is reported before current facts are checked, so later drift cannot
        // block it.
        if (i.phase() == Phase.FINALIZED) {
            return out(Status.FINALIZED, i, false, "final receipt already durable");
        }
        // Drift or a missing restart condition blocks without touching the file, so the record
        // stays resumable.
        if (!restartConditionApplied || !matches(i, current)) {
            return out(Status.BLOCKED, i, false, "authoritative recapture drift or restart condition absent");
        }
        // Only the call that finds PENDING_RESTART writes START_REQUESTED, and it does so before
        // the sink runs. A crash after the start therefore leaves START_REQUESTED, and the next
        // resume calls the sink again and reports ALREADY_RESUMED.
        boolean winner = i.phase() == Phase.PENDING_RESTART;
        if (winner) {
            i = with(i, Phase.START_REQUESTED, "", "", false);
            write(i);
        }
        var completion = sink.start(i.experimentId(), i);
        // A null completion leaves the record in START_REQUESTED so that a later resume retries
        // the sink.
        if (completion == null) {
            return out(winner ? Status.RESUMED : Status.ALREADY_RESUMED, i, winner, "start receipt pending recovery");
        }
        i = with(i, Phase.FINALIZED, completion.causalRecordIdentity(), completion.causalResult(),
                completion.rollbackVerified());
        write(i);
        return out(winner ? Status.RESUMED : Status.ALREADY_RESUMED, i, winner, "bounded experiment finalized");
    }

    /**
     * Returns null when no record exists and throws IOException when the stored record is
     * unreadable or fails its hash check.
     */
    public synchronized Intent recover() throws IOException {
        return read();
    }

    /**
     * registrationIdentity is the only field compared in a null-tolerant way; side and lifecycle
     * are enum identity checks.
     */
    private static boolean matches(Intent i, Current c) {
        return c != null && i.candidateId().equals(c.candidateId())
                && i.specIdentity().equals(c.specIdentity())
                && i.fingerprint().equals(c.fingerprint())
                && Objects.equals(i.registrationIdentity(), c.registrationIdentity())
                && i.lineageIdentity().equals(c.lineageIdentity())
                && i.target().equals(c.target())
                && i.context().equals(c.context())
                && i.side() == c.side()
                && i.lifecycle() == c.lifecycle()
                && i.capabilityIntent().equals(c.capabilityIntent());
    }

    private static String lineage(StrategySpec s) {
        return "sha256:" + ContractValues.sha256(s.lineage().toString());
    }

    /**
     * Exposes the same derivation persist uses, so callers can supply a matching lineageIdentity.
     */
    public static String lineageIdentity(StrategySpec s) {
        return lineage(s);
    }

    /**
     * Copies every identity field unchanged, so intentId and experimentId survive each phase
     * change.
     */
    private static Intent with(
            Intent i, Phase p, String cr, String result, boolean rollback) {
        return new Intent(i.intentId(), i.experimentId(), i.requestIdentity(), i.schedulingIdentity(),
                i.candidateId(), i.specIdentity(), i.fingerprint(), i.registrationIdentity(),
                i.lineageIdentity(), i.target(), i.context(), i.side(), i.lifecycle(),
                i.capabilityIntent(), i.boundary(), p, cr, result, rollback);
    }

    private static Result out(Status s, Intent i, boolean execution, String d) {
        return new Result(s, i, execution, false, false, false, d);
    }

    /**
     * A missing file means no intent. Malformed JSON, a missing schemaVersion or recordHash, or a
     * hash mismatch all surface as IOException.
     */
    private Intent read() throws IOException {
        if (!Files.exists(path)) {
            return null;
        }
        try {
            return decode(JsonParser.parseString(Files.readString(path)).getAsJsonObject());
        } catch (RuntimeException e) {
            throw new IOException("invalid restart intent", e);
        }
    }

    private void write(Intent i) throws IOException {
        Path parent = path.getParent();
        Files.createDirectories(parent);
        // For example, intent.json is staged as intent.json.tmp in the same directory, which keeps
        // the move within one file system.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temp, encode(i) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        try (var c = FileChannel.open(temp, StandardOpenOption.WRITE)) {
            // The temp file's content is flushed to disk before the rename, so a crash cannot
            // leave the record name pointing at unwritten data.
            c.force(true);
        }
        // The order of steps means a crash at either fault point leaves the record file holding
        // either the complete old content or the complete new content.
        faults.at(FaultPoint.BEFORE_REPLACE);
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        faults.at(FaultPoint.AFTER_REPLACE);
    }

    private static JsonObject encode(Intent i) {
        var j = new Gson().toJsonTree(i).getAsJsonObject();
        j.addProperty("schemaVersion", 1);
        // The hash covers Intent.toString, the record's generated form of every component, so
        // editing any field in the file breaks it.
        j.addProperty("recordHash", "sha256:" + ContractValues.sha256(i.toString()));
        return j;
    }

    private static Intent decode(JsonObject j) {
        var i = new Gson().fromJson(j, Intent.class);
        if (j.get("schemaVersion").getAsInt() != 1
                || !j.get("recordHash").getAsString().equals("sha256:" + ContractValues.sha256(i.toString()))) {
            throw new IllegalArgumentException("intent hash mismatch");
        }
        return i;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
