/*
 * Builds a numbered diagnostic ZIP bundle in a diagnostics folder under the capture's directory,
 * either on one background thread through submit or on the caller's thread through exportNow. An
 * atomic flag lets only one submitted export run at a time. exportNow first reserves the next free
 * number by creating an empty hidden temporary file. It then gathers redacted sources and a
 * manifest within entry, byte and warning caps, writes and re-reads the ZIP, checks its final
 * size, and only then moves it to its numbered name. A failure before that move deletes the
 * temporary file, and the result is READY or DEGRADED depending on source completeness and whether
 * the coherent boundary changed during capture.
 */
package org.evrivel.diagnostics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.evrivel.experiment.AdaptiveSegmentedJsonlStore;
import org.evrivel.experiment.CandidateDispositionEventStore;
import org.evrivel.experiment.ModernCandidateAuthorityReadModel;

/**
 * Owns a one-thread executor for the lifetime of the service; close must be called to stop
 * accepting work.
 */
public final class DiagnosticExportService implements AutoCloseable {
    public static final int MAX_ENTRIES = 64;
    public static final int MAX_WARNINGS = 128;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, checked against the sum of uncompressed payloads and
     * then again with the manifest added.
     */
    public static final long MAX_UNCOMPRESSED_BYTES = 16L * 1024L * 1024L;
    /**
     * Applied to the finished compressed file on disk, which includes the manifest and ZIP
     * headers, after verification has passed.
     */
    public static final long MAX_ZIP_BYTES = 16L * 1024L * 1024L;
    /**
     * Matches finished bundles such as ao-diagnostic-0007.zip and hidden temporary files such as
     * .ao-diagnostic-0008.<random>.tmp, so a number held by an export still in progress also
     * counts as taken. At least four digits are required, matching the %04d format, and numbers
     * above 9999 simply keep more digits.
     */
    private static final Pattern NUMBERED = Pattern.compile(
            "^\\.?ao-diagnostic-(\\d{4,})(?:\\.zip|\\.[^.]+\\.tmp)$");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Set by a successful compareAndSet in submit and cleared when that task finishes or the
     * executor rejects it; exportNow called directly never reads or changes it.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean();
    private final ThreadPoolExecutor worker;

    public DiagnosticExportService() {
        // One core and one maximum thread with a queue of capacity one; AbortPolicy makes execute
        // throw RejectedExecutionException when the queue is full or the executor has been shut
        // down.
        this(new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(1), runnable -> {
                    Thread thread = new Thread(runnable, "AO2-diagnostic-export");
                    // A daemon thread does not keep the JVM alive, so an export still running at
                    // exit is abandoned; its priority is one step below normal.
                    thread.setDaemon(true);
                    thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy()));
    }

    /**
     * Accepts any executor; prestartAllCoreThreads starts the core thread here instead of on the
     * first submit.
     */
    DiagnosticExportService(ThreadPoolExecutor worker) {
        this.worker = worker;
        this.worker.prestartAllCoreThreads();
    }

    /**
     * Returns at once without waiting for the export. A null capture is rejected before the flag
     * is touched. The completion callback, if given, runs on the worker thread, and anything it
     * throws is swallowed.
     */
    public SubmitResult submit(DiagnosticExportCapture capture, Consumer<ExportResult> completion) {
        if (capture == null) {
            return new SubmitResult(SubmitStatus.REJECTED, "capture-required");
        }
        // Only one caller can move the flag from false to true, so a second submit gets BUSY and
        // nothing is queued for it.
        if (!inFlight.compareAndSet(false, true)) {
            return new SubmitResult(SubmitStatus.BUSY, "export-in-progress");
        }
        // The random UUID makes each ticket different even for the same capture; the ticket goes
        // only to the caller and is not the bundle id built later in build.
        String ticket = "sha256:" + DiagnosticRedactor.sha256(capture.requestedAtEpochMs() + "|"
                + capture.coherentBoundary().sourceIdentity() + "|" + UUID.randomUUID());
        try {
            worker.execute(() -> {
                ExportResult result;
                try {
                    result = exportNow(capture);
                } catch (Throwable failure) {
                    // Throwable is caught, Errors included, so the completion callback still
                    // receives a FAILED result, which carries only the exception's simple class
                    // name and not its message.
                    result = new ExportResult(false, null, "FAILED", failure.getClass().getSimpleName());
                } finally {
                    // Cleared in finally before the callback runs, so a callback may submit the
                    // next export straight away.
                    inFlight.set(false);
                }
                if (completion != null) {
                    try {
                        completion.accept(result);
                    } catch (Throwable ignored) {
                    }
                }
            });
            return new SubmitResult(SubmitStatus.ACCEPTED, ticket);
        } catch (java.util.concurrent.RejectedExecutionException rejected) {
            // The task will never run, so the flag has to be reset here; otherwise every later
            // submit would report BUSY.
            inFlight.set(false);
            return new SubmitResult(SubmitStatus.REJECTED, "worker-unavailable");
        }
    }

    /**
     * Runs on the caller's thread and throws IOException on any failure instead of returning a
     * FAILED result.
     */
    public ExportResult exportNow(DiagnosticExportCapture capture) throws IOException {
        Path directory = capture.aoDirectory().resolve("diagnostics").normalize();
        // The check compares against the path as given, so a directory such as a/../b, whose child
        // normalizes to b/diagnostics, does not start with a/../b and is refused.
        if (!directory.startsWith(capture.aoDirectory())) {
            throw new IOException("diagnostic directory escaped AO root");
        }
        Files.createDirectories(directory);
        // From here on a temporary file exists on disk, which is why every later step sits inside
        // the try whose finally removes it.
        Reservation reservation = reserve(directory);
        boolean published = false;
        try {
            Build build = build(capture, reservation.number());
            writeZip(reservation.temporary(), build.entries(), build.manifest());
            // Verification reads the file back before the size check, so a ZIP that cannot be
            // reread fails even when it is small.
            verifyZip(reservation.temporary(), build.entries().keySet());
            long zipBytes = Files.size(reservation.temporary());
            if (zipBytes > MAX_ZIP_BYTES) {
                throw new IOException("diagnostic ZIP exceeds final byte limit");
            }
            // published is set only after the move succeeds, so a failed move also deletes the
            // temporary file.
            moveWithoutOverwrite(reservation.temporary(), reservation.destination());
            published = true;
            return new ExportResult(true, reservation.destination().toAbsolutePath(), build.status(), "complete");
        } finally {
            if (!published) {
                Files.deleteIfExists(reservation.temporary());
            }
        }
    }

    public boolean inFlight() {
        return inFlight.get();
    }

    @Override
    public void close() {
        worker.shutdown();
    }

    /**
     * Sources are collected in a fixed order, and the global entry and byte caps are applied in
     * that same order. Earlier sources therefore claim space first and later ones are the ones
     * skipped, and the runtime snapshot is placed first.
     */
    private Build build(DiagnosticExportCapture capture, long number) throws IOException {
        DiagnosticRedactor redactor = new DiagnosticRedactor();
        DiagnosticSourceCollector collector = new DiagnosticSourceCollector(redactor);
        List<DiagnosticSourceCollector.Result> sources = new ArrayList<>();
        // capturedAt is taken before any source is read; completedAt is taken after all of them
        // are packaged.
        long capturedAt = System.currentTimeMillis();
        sources.add(runtimeResult(capture, redactor));
        Path ao = capture.aoDirectory();
        // The caps are written as shifts: 2L << 20 is 2,097,152 bytes, 512L << 10 is 524,288 bytes
        // and 4L << 20 is 4,194,304 bytes.
        sources.add(collector.collectJson(ao, ao.resolve("profile.json"), 2L << 20,
                "persistence/profile.json", "AO_PROFILE", false));
        sources.add(collector.collectJson(ao, ao.resolve("session.json"), 512L << 10,
                "persistence/session.json", "AO_SESSION", false));
        sources.add(collector.collectJson(ao, ao.resolve("experiment-journal.json"), 2L << 20,
                "persistence/experiment-journal.json", "EXPERIMENT_JOURNAL_AND_OUTBOX", false));
        // The 256 here matches causalLedgerMaxRecords reported by limits; the two are literals and
        // must be changed together.
        sources.add(collector.collectJsonl(ao, ao.resolve("causal-learning-ledger.jsonl"),
                256, 4L << 20, "persistence/causal-learning-ledger.jsonl",
                "CAUSAL_LEDGER", false));
        sources.add(collector.collectJson(ao, ao.resolve("candidate-knowledge.json"), 2L << 20,
                "persistence/candidate-knowledge.json", "CANDIDATE_KNOWLEDGE", false));
        sources.add(collector.collectJson(ao, ao.resolve("candidate-lifecycle.json"), 2L << 20,
                "persistence/candidate-lifecycle.json", "CANDIDATE_LIFECYCLE", false));
        sources.add(collector.collectJsonl(ao, ao.resolve("candidate-lifecycle-events.jsonl"),
                256, 2L << 20,
                "persistence/candidate-lifecycle-events.jsonl", "MODERN_DISPOSITION_AUTHORITY", false));
        Path influenceProvenance = ao.resolve("shared-knowledge").resolve("influence-provenance.jsonl");
        // The adaptive stores are added only when they exist, so an absent store leaves no
        // manifest record, whereas the fixed sources above are always added and always get one.
        if (AdaptiveSegmentedJsonlStore.exists(influenceProvenance)) {
            sources.add(collector.collectAdaptiveJsonl(ao, influenceProvenance,
                    512, 2L << 20,
                    "knowledge/cross-environment-influence.jsonl", "CROSS_ENVIRONMENT_INFLUENCE_PROVENANCE", false));
        }
        Path reusableKnowledge = ao.resolve("shared-knowledge").resolve("reusable-knowledge-imports.jsonl");
        if (AdaptiveSegmentedJsonlStore.exists(reusableKnowledge)) {
            sources.add(collector.collectAdaptiveJsonl(ao, reusableKnowledge,
                    1024, 4L << 20,
                    "knowledge/cross-environment-reusable-knowledge.jsonl",
                    "CROSS_ENVIRONMENT_REUSABLE_KNOWLEDGE", false));
        }
        // The four local logs share the same caps of 2,000 records and 512 KiB each; 2,000 is also
        // reported as aoLogMaxLines.
        for (String name : List.of("telemetry.jsonl", "events.jsonl", "actions.jsonl", "errors.jsonl")) {
            sources.add(collector.collectJsonl(ao, ao.resolve(name), 2_000, 512L << 10,
                    "persistence/" + name, "AO_LOCAL_LOG", false));
        }
        // This log is read relative to the capture's logs directory, not the directory used for
        // the other sources.
        sources.add(collector.collectAoLog(capture.logsDirectory(), capture.logsDirectory().resolve("latest.log"),
                2_000, 512L << 10, "logs/latest-ao.log", "AO_RELEVANT_RUNTIME_LOG"));
        sources.add(authorityReadModel(capture, redactor));
        DiagnosticExportCapture.CoherentBoundary end;
        try {
            // The boundary is read again after every source has been collected. Any failure,
            // including an Error, becomes null, which counts as a change and degrades the bundle.
            end = capture.coherentProbe().read();
        } catch (Throwable failure) {
            end = null;
        }

        List<String> warnings = new ArrayList<>();
        LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();
        List<DiagnosticManifest.FileRecord> records = new ArrayList<>();
        long total = 0L;
        boolean degraded = false;
        for (DiagnosticSourceCollector.Result source : sources) {
            addWarnings(warnings, source.warnings());
            // An unavailable required source aborts the whole export with an IOException, and
            // exportNow then deletes the temporary file.
            if (source.required() && !source.available()) {
                throw new IOException("required diagnostic source unavailable: " + source.entryName());
            }
            byte[] payload = source.payload();
            String sourceStatus = source.sourceStatus();
            // The entry count is checked before adding, so at most 64 payload entries are stored
            // besides the manifest. Skipping does not stop the loop: with 15 MiB stored, a 2 MiB
            // payload is dropped, but a later 512 KiB payload still fits and is kept.
            if (payload != null && (entries.size() >= MAX_ENTRIES || total + payload.length > MAX_UNCOMPRESSED_BYTES)) {
                payload = null;
                sourceStatus = "SKIPPED_GLOBAL_LIMIT";
                degraded = true;
                addWarning(warnings, "global bundle limit omitted " + source.entryName());
            }
            // A dropped or absent payload is recorded as 0 packaged bytes with hash UNKNOWN, while
            // the original size and hash still come from the source.
            long packagedBytes = payload == null ? 0L : payload.length;
            String packagedHash = payload == null ? "UNKNOWN" : DiagnosticSourceCollector.sha256(payload);
            if (payload != null) {
                // An unsafe name throws and ends the export, so every source entry name must be a
                // plain relative path using forward slashes.
                validateEntryName(source.entryName());
                entries.put(source.entryName(), payload);
                total += payload.length;
            }
            // Any source that is not READY, changed while being read, was truncated or is
            // unavailable marks the whole bundle DEGRADED, even though it is still written.
            if (!"READY".equals(sourceStatus) || source.changedDuringCapture() || source.truncated()
                    || !source.available()) {
                degraded = true;
            }
            records.add(new DiagnosticManifest.FileRecord(source.entryName(), source.role(), source.required(),
                    sourceStatus, source.originalBytes(), source.originalSha256(), packagedBytes,
                    packagedHash, source.redacted(), source.truncated(), source.changedDuringCapture(),
                    source.selection()));
        }

        // The boundary captured at request time is compared with the one read after collection; a
        // null end always counts as changed.
        boolean coherentChanged = end == null || !capture.coherentBoundary().sameGenerationAndSources(end);
        if (coherentChanged) {
            degraded = true;
            addWarning(warnings, "coherent decision input changed or became unavailable during capture");
        }
        JsonObject environment = environment(capture, warnings);
        // jarStatus is always present because both branches of environment set it, so this get
        // cannot return null.
        if ("UNKNOWN_ALLOWED".equals(environment.get("jarStatus").getAsString())
                || unknown(capture.aoVersion()) || unknown(capture.minecraftVersion())
                || unknown(capture.forgeVersion()) || unknown(capture.javaVersion())) {
            degraded = true;
        }
        JsonObject identities = identities(capture, end, coherentChanged);
        // The summary reads the packaged payloads by entry name, so a runtime snapshot dropped by
        // the global limit shows as UNAVAILABLE even if it was collected.
        JsonObject summary = summary(entries.get("runtime/runtime-snapshot.json"),
                entries.get("modern/authority-read-model.json"), coherentChanged);
        JsonObject limits = limits(total);
        String status = degraded ? "DEGRADED" : "READY";
        long completedAt = System.currentTimeMillis();
        // The id pads the number to four digits and appends the first 16 hex characters of a hash
        // of the request time and source identity. Number 7 gives ao-diagnostic-0007- followed by
        // those 16 characters, and the same capture always yields the same suffix.
        String bundleId = String.format(Locale.ROOT, "ao-diagnostic-%04d-%s", number,
                DiagnosticRedactor.sha256(capture.requestedAtEpochMs() + "|"
                        + capture.coherentBoundary().sourceIdentity()).substring(0, 16));
        DiagnosticManifest manifest = new DiagnosticManifest(bundleId, capture.requestedAtEpochMs(), capturedAt,
                completedAt, status, environment, identities, summary, limits, warnings, records);
        byte[] manifestBytes = manifest.toJsonBytes();
        // The manifest counts toward the same 16 MiB budget but is checked only after payloads
        // have filled it, so a nearly full bundle fails here rather than dropping further entries.
        if (total + manifestBytes.length > MAX_UNCOMPRESSED_BYTES) {
            throw new IOException("manifest exceeds remaining bundle byte limit");
        }
        return new Build(status, entries, manifestBytes);
    }

    /**
     * Parses the runtime snapshot JSON text from the capture, redacts it and serializes it again
     * with a trailing line separator; the size and hash in the result describe these redacted
     * bytes, not the raw text. A parse or redaction RuntimeException becomes a failed result
     * marked required.
     */
    private static DiagnosticSourceCollector.Result runtimeResult(DiagnosticExportCapture capture,
            DiagnosticRedactor redactor) {
        try {
            JsonElement parsed = JsonParser.parseString(capture.runtimeSnapshotJson());
            byte[] payload = (GSON.toJson(redactor.redact(parsed)) + System.lineSeparator())
                    .getBytes(StandardCharsets.UTF_8);
            // Over 4,194,304 bytes, no payload is kept, and the record says TRUNCATED with
            // METADATA_ONLY selection.
            if (payload.length > 4L << 20) {
                return new DiagnosticSourceCollector.Result("runtime/runtime-snapshot.json",
                        "RUNTIME_AND_MODERN_STATE", true, null, "TRUNCATED", payload.length,
                        DiagnosticSourceCollector.sha256(payload), true, true, false,
                        "METADATA_ONLY", List.of("runtime snapshot exceeds byte limit"));
            }
            return new DiagnosticSourceCollector.Result("runtime/runtime-snapshot.json",
                    "RUNTIME_AND_MODERN_STATE", true, payload, "READY", payload.length,
                    DiagnosticSourceCollector.sha256(payload), true, false, false,
                    "IMMUTABLE_CAPTURE", List.of());
        } catch (RuntimeException malformed) {
            return DiagnosticSourceCollector.Result.failed("runtime/runtime-snapshot.json",
                    "RUNTIME_AND_MODERN_STATE", true, malformed);
        }
    }

    /**
     * Builds the read model only when the captured boundary is ready and a lifecycle snapshot is
     * present. The event log is read strictly, and its hash, byte length and event count must all
     * equal the values in the captured boundary; otherwise a SOURCE_MISMATCH record with no
     * payload is returned.
     */
    private static DiagnosticSourceCollector.Result authorityReadModel(DiagnosticExportCapture capture,
            DiagnosticRedactor redactor) {
        String entry = "modern/authority-read-model.json";
        try {
            if (!capture.coherentBoundary().ready() || capture.lifecycleSnapshot() == null) {
                return DiagnosticSourceCollector.Result.missing(entry, "MODERN_6G_READ_MODEL", false,
                        "coherent lifecycle unavailable");
            }
            Path eventPath = capture.aoDirectory().resolve("candidate-lifecycle-events.jsonl");
            CandidateDispositionEventStore.StrictReadResult authority =
                    new CandidateDispositionEventStore(eventPath).inspectStrict();
            boolean exact = authority.sha256().equals(capture.coherentBoundary().eventLogHash())
                    && authority.byteLength() == capture.coherentBoundary().eventLogByteLength()
                    && authority.events().size() == capture.coherentBoundary().eventCount();
            if (!exact) {
                return new DiagnosticSourceCollector.Result(entry, "MODERN_6G_READ_MODEL", false, null,
                        "SOURCE_MISMATCH", authority.byteLength(), authority.sha256(), true, false,
                        true, "NONE", List.of("6G authority did not match captured coherent boundary"));
            }
            ModernCandidateAuthorityReadModel readModel = ModernCandidateAuthorityReadModel.create(
                    capture.lifecycleSnapshot(), authority, 256);
            byte[] payload = (GSON.toJson(redactor.redact(GSON.toJsonTree(readModel)))
                    + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
            return new DiagnosticSourceCollector.Result(entry, "MODERN_6G_READ_MODEL", false, payload,
                    "READY", authority.byteLength(), authority.sha256(), true, false, false,
                    "BOUNDED_HISTORY_256", List.of());
        } catch (Throwable failure) {
            // Throwable is caught and turned into a non-required failed record, so a problem here
            // degrades the bundle instead of aborting it.
            return DiagnosticSourceCollector.Result.failed(entry, "MODERN_6G_READ_MODEL", false, failure);
        }
    }

    /**
     * Collects version strings, operating system properties and the identity of the JAR. Each
     * unknown version, and a JAR that is missing or unreadable, adds a warning.
     */
    private static JsonObject environment(DiagnosticExportCapture capture, List<String> warnings) {
        JsonObject out = new JsonObject();
        out.addProperty("aoVersion", capture.aoVersion());
        out.addProperty("minecraftVersion", capture.minecraftVersion());
        out.addProperty("forgeVersion", capture.forgeVersion());
        out.addProperty("javaVersion", capture.javaVersion());
        out.addProperty("osName", System.getProperty("os.name", "UNKNOWN"));
        out.addProperty("osArch", System.getProperty("os.arch", "UNKNOWN"));
        out.addProperty("availableProcessors", Runtime.getRuntime().availableProcessors());
        Path jar = capture.jarPath();
        if (jar != null && Files.isRegularFile(jar)) {
            try {
                // READY is set before size and hash are read; if either throws, jarUnknown
                // overwrites all four properties, since addProperty replaces an existing key.
                out.addProperty("jarStatus", "READY");
                out.addProperty("jarFileName", jar.getFileName().toString());
                out.addProperty("jarBytes", Files.size(jar));
                out.addProperty("jarSha256", DiagnosticSourceCollector.sha256(jar));
            } catch (IOException failure) {
                jarUnknown(out, warnings, "JAR identity could not be read");
            }
        } else {
            jarUnknown(out, warnings, "JAR code source is not a regular file");
        }
        // Map.of has no defined iteration order, so these warnings may appear in a different order
        // from run to run.
        for (Map.Entry<String, String> version : Map.of("AO", capture.aoVersion(),
                "Minecraft", capture.minecraftVersion(), "Forge", capture.forgeVersion(),
                "Java", capture.javaVersion()).entrySet()) {
            if (unknown(version.getValue())) {
                addWarning(warnings, version.getKey() + " version is UNKNOWN_ALLOWED");
            }
        }
        return out;
    }

    /**
     * Writes placeholders for the jar's name, size and hash. build treats UNKNOWN_ALLOWED as a
     * reason to mark the bundle DEGRADED.
     */
    private static void jarUnknown(JsonObject out, List<String> warnings, String warning) {
        out.addProperty("jarStatus", "UNKNOWN_ALLOWED");
        out.addProperty("jarFileName", "UNKNOWN");
        out.addProperty("jarBytes", 0L);
        out.addProperty("jarSha256", "UNKNOWN");
        addWarning(warnings, warning);
    }

    /**
     * Identities come from the boundary captured at request time. The ending generation is -1 and
     * the ending source identity is UNKNOWN when the second probe failed.
     */
    private static JsonObject identities(DiagnosticExportCapture capture, DiagnosticExportCapture.CoherentBoundary end,
            boolean changed) {
        DiagnosticExportCapture.CoherentBoundary start = capture.coherentBoundary();
        JsonObject out = new JsonObject();
        out.addProperty("coherentStatus", start.status());
        out.addProperty("coherentReady", start.ready());
        out.addProperty("coherentStale", start.stale());
        out.addProperty("coherentGenerationId", start.generationId());
        out.addProperty("coherentSourceIdentity", start.sourceIdentity());
        out.addProperty("ledgerIdentity", start.ledgerHash());
        out.addProperty("knowledgeIdentity", start.knowledgePayloadHash());
        out.addProperty("authorityIdentity", start.eventLogHash());
        out.addProperty("lifecycleIdentity", start.lifecyclePayloadHash());
        out.addProperty("changedDuringCapture", changed);
        out.addProperty("endingGenerationId", end == null ? -1L : end.generationId());
        out.addProperty("endingSourceIdentity", end == null ? "UNKNOWN" : end.sourceIdentity());
        return out;
    }

    /**
     * Condenses the packaged runtime and authority payloads into listed fields only, leaving
     * absent keys out rather than writing nulls. A parse failure in one part marks just that part
     * MALFORMED.
     */
    private static JsonObject summary(byte[] runtime, byte[] authorityReadModel,
            boolean coherentChanged) {
        JsonObject out = new JsonObject();
        out.addProperty("coherentChangedDuringCapture", coherentChanged);
        if (runtime == null) {
            out.addProperty("runtimeStatus", "UNAVAILABLE");
            return out;
        }
        try {
            JsonObject root = JsonParser.parseString(new String(runtime, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A root or coordinator value that is not a JSON object throws a RuntimeException,
            // which is caught below as MALFORMED.
            JsonObject coordinator = root.has("experimentCoordinator")
                    ? root.getAsJsonObject("experimentCoordinator") : new JsonObject();
            out.addProperty("runtimeStatus", "AVAILABLE");
            copy(coordinator, out, "state", "armed", "automaticStartAllowed", "laneMode",
                    "journalState", "physicalFbbPack", "physicalVarintFastEnabled",
                    "experimentsStarted", "physicalApplications", "legacyLearningWrites",
                    "candidateId", "armGeneration", "worldIdentity", "serverSessionId",
                    "dimension", "restartRecoveryStatus", "runtimeBridgeErrors");
            if (coordinator.has("manualAdmission")) {
                out.add("manualAdmission", coordinator.get("manualAdmission").deepCopy());
            }
            if (coordinator.has("coherentDecisionInputs")) {
                out.add("coherentDecisionInputs", coordinator.get("coherentDecisionInputs").deepCopy());
            }
            if (coordinator.has("modernSelection")) {
                out.add("modernSelection", coordinator.get("modernSelection").deepCopy());
            }
            if (coordinator.has("candidateKnowledge")) {
                out.add("candidateKnowledge", coordinator.get("candidateKnowledge").deepCopy());
            }
            if (coordinator.has("candidateLifecycle")) {
                out.add("candidateLifecycle", coordinator.get("candidateLifecycle").deepCopy());
            }
            if (root.has("serverTickObservation")) {
                out.add("serverTickObservation", root.get("serverTickObservation").deepCopy());
            }
            // diagnostics is copied only when it is an object; any other shape is skipped without
            // a warning.
            if (root.has("diagnostics") && root.get("diagnostics").isJsonObject()) {
                JsonObject diagnostic = root.getAsJsonObject("diagnostics");
                JsonObject compact = new JsonObject();
                copy(diagnostic, compact, "kind", "sessionLocal", "readOnly", "windowDurationMs",
                        "windowCount", "globalPressure", "overhead");
                out.add("observation", compact);
            }
        } catch (RuntimeException malformed) {
            // Fields copied before the failure stay in the summary, and runtimeStatus is
            // overwritten from AVAILABLE to MALFORMED.
            out.addProperty("runtimeStatus", "MALFORMED");
        }
        if (authorityReadModel == null) {
            out.addProperty("modernAuthorityStatus", "UNAVAILABLE");
        } else {
            try {
                JsonObject read = JsonParser.parseString(new String(authorityReadModel, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                out.addProperty("modernAuthorityStatus", "AVAILABLE");
                if (read.has("authorityHealth")) {
                    out.add("authorityHealth", read.get("authorityHealth").deepCopy());
                }
                JsonObject identities = new JsonObject();
                // Candidates are keyed by id; non-object values are skipped, and a missing
                // candidates object yields an empty identities object.
                if (read.has("candidates") && read.get("candidates").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> candidate : read.getAsJsonObject("candidates").entrySet()) {
                        if (!candidate.getValue().isJsonObject()) {
                            continue;
                        }
                        JsonObject source = candidate.getValue().getAsJsonObject();
                        JsonObject item = new JsonObject();
                        copy(source, item, "recommendedDisposition", "effectiveDisposition",
                                "lastAuthoritativeEventId", "lastDecisionIdentity", "lastReason",
                                "coherentGenerationId", "coherentSourceIdentity",
                                "candidateKnowledgeIdentity", "candidateLifecycleIdentity",
                                "optimizationValueIdentity", "supersedingCandidateId");
                        identities.add(candidate.getKey(), item);
                    }
                }
                out.add("modernCandidateDecisionIdentities", identities);
            } catch (RuntimeException malformed) {
                out.addProperty("modernAuthorityStatus", "MALFORMED");
            }
        }
        return out;
    }

    /**
     * Deep copies keep the summary from sharing JSON nodes with the parsed sources; keys missing
     * from the source are skipped.
     */
    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (from.has(key)) {
                to.add(key, from.get(key).deepCopy());
            }
        }
    }

    /**
     * Reports the caps to readers of the manifest. The 256, 256 and 2,000 here are literals that
     * repeat values passed in build and authorityReadModel and do not follow them automatically.
     */
    private static JsonObject limits(long totalPayloadBytes) {
        JsonObject out = new JsonObject();
        out.addProperty("maxEntries", MAX_ENTRIES);
        out.addProperty("maxWarnings", MAX_WARNINGS);
        out.addProperty("maxUncompressedBytes", MAX_UNCOMPRESSED_BYTES);
        out.addProperty("maxZipBytes", MAX_ZIP_BYTES);
        out.addProperty("payloadBytes", totalPayloadBytes);
        out.addProperty("causalLedgerMaxRecords", 256);
        out.addProperty("authorityMaxEvents", 256);
        out.addProperty("aoLogMaxLines", 2_000);
        return out;
    }

    /**
     * Takes the highest number among matching names and adds one. With ao-diagnostic-0003.zip and
     * .ao-diagnostic-0005.x.tmp present, the next number is 6. A number too long for a long sets
     * max to Long.MAX_VALUE - 1, and addExact throws ArithmeticException instead of wrapping to a
     * negative value.
     */
    private static Reservation reserve(Path directory) throws IOException {
        long max = 0L;
        try (Stream<Path> paths = Files.list(directory)) {
            for (Path path : paths.toList()) {
                Matcher match = NUMBERED.matcher(path.getFileName().toString());
                if (!match.matches()) {
                    continue;
                }
                try {
                    max = Math.max(max, Long.parseLong(match.group(1)));
                } catch (NumberFormatException ignored) {
                    max = Long.MAX_VALUE - 1L;
                }
            }
        }
        long number = Math.addExact(max, 1L);
        String stem = String.format(Locale.ROOT, "ao-diagnostic-%04d", number);
        Path destination = directory.resolve(stem + ".zip");
        Path temporary = directory.resolve("." + stem + "." + UUID.randomUUID() + ".tmp");
        // createFile fails if the name already exists. The file it creates is what later scans of
        // the directory see as a taken number.
        Files.createFile(temporary);
        return new Reservation(number, temporary, destination);
    }

    /**
     * Writes the manifest first, then the payloads sorted by name through the TreeMap, so the
     * entry order does not depend on collection order. TRUNCATE_EXISTING is used because reserve
     * has already created the file.
     */
    private static void writeZip(Path temporary, Map<String, byte[]> entries, byte[] manifest)
            throws IOException {
        TreeMap<String, byte[]> ordered = new TreeMap<>(entries);
        try (OutputStream output = Files.newOutputStream(temporary,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
             ZipOutputStream zip = new ZipOutputStream(output, StandardCharsets.UTF_8)) {
            writeEntry(zip, "manifest.json", manifest);
            for (Map.Entry<String, byte[]> entry : ordered.entrySet()) {
                writeEntry(zip, entry.getKey(), entry.getValue());
            }
        }
    }

    private static void writeEntry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        validateEntryName(name);
        ZipEntry entry = new ZipEntry(name);
        // A fixed timestamp keeps entry times independent of when the bundle is written.
        entry.setTime(0L);
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * Reopens the written file, checks each entry name, rejects duplicates and reads every entry
     * to its end. It then requires the set of names to equal the payload names plus manifest.json
     * exactly.
     */
    private static void verifyZip(Path path, Set<String> payloadNames) throws IOException {
        Set<String> expected = new HashSet<>(payloadNames);
        expected.add("manifest.json");
        Set<String> actual = new HashSet<>();
        try (ZipFile zip = new ZipFile(path.toFile(), StandardCharsets.UTF_8)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            byte[] buffer = new byte[32 << 10];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                validateEntryName(entry.getName());
                if (!actual.add(entry.getName())) {
                    throw new IOException("duplicate ZIP entry");
                }
                try (InputStream input = zip.getInputStream(entry)) {
                    // Reading through the inflater makes corrupt compressed data surface here as
                    // an IOException.
                    while (input.read(buffer) >= 0) {
                        // Drains the entry to confirm it can be read back.
                    }
                }
            }
        }
        if (!actual.equals(expected)) {
            throw new IOException("ZIP entry set mismatch");
        }
    }

    /**
     * Rejects blank names, leading or embedded backslashes, colons and NUL characters. After that,
     * the normalized path must equal the name exactly: logs/latest-ao.log passes, while a/./b
     * (normalizes to a/b), a trailing-slash name such as a/, and ../x are refused.
     */
    static void validateEntryName(String name) throws IOException {
        if (name == null || name.isBlank() || name.startsWith("/") || name.startsWith("\\")
                || name.contains("\\") || name.contains(":") || name.contains("\0")) {
            throw new IOException("unsafe ZIP entry name");
        }
        Path normalized = Path.of(name).normalize();
        if (normalized.isAbsolute() || normalized.startsWith("..")
                || !normalized.toString().replace('\\', '/').equals(name)) {
            throw new IOException("unsafe ZIP entry traversal");
        }
    }

    /**
     * The atomic move is tried first; if it is not supported, a plain move without
     * REPLACE_EXISTING is used, which throws if the destination already exists.
     */
    private static void moveWithoutOverwrite(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException unsupported) {
            Files.move(source, destination);
        }
    }

    private static void addWarnings(List<String> warnings, List<String> incoming) {
        for (String warning : incoming) {
            addWarning(warnings, warning);
        }
    }

    /**
     * Warnings past 128 are dropped silently, keeping the earliest ones.
     */
    private static void addWarning(List<String> warnings, String warning) {
        if (warnings.size() < MAX_WARNINGS) {
            warnings.add(warning);
        }
    }

    /**
     * Null, blank or any letter case of "unknown" all count as unknown.
     */
    private static boolean unknown(String value) {
        return value == null || value.isBlank() || "UNKNOWN".equalsIgnoreCase(value);
    }

    public enum SubmitStatus { ACCEPTED, BUSY, REJECTED }
    /**
     * ticket holds either the sha256 ticket of an accepted export or a short reason code for BUSY
     * and REJECTED.
     */
    public record SubmitResult(SubmitStatus status, String ticket) { }
    /**
     * path is null when success is false; status is READY, DEGRADED or FAILED.
     */
    public record ExportResult(boolean success, Path path, String status, String detail) { }

    /**
     * The temporary file already exists when a Reservation is returned, and the destination is
     * where it is moved on success.
     */
    private record Reservation(long number, Path temporary, Path destination) { }

    /**
     * The manifest bytes are kept apart from entries so that writeZip can place manifest.json
     * first and verifyZip can add it to the expected name set.
     */
    private record Build(String status, Map<String, byte[]> entries, byte[] manifest) { }
}
