/*
 * Runs a two-experiment validation campaign as a state machine that is saved after every step.
 * Each step copies the current snapshot into a Mutable, edits it, and commit writes the frozen
 * result to the journal before it becomes current. runTrustedEvidence checks the preflight gates
 * and arms experiment 1. After that, repeated tick calls poll the Port through the quiescence
 * handoff, experiment completion, a new world session, the second experiment, and then a policy
 * assessment and one authority commit. Before each single-use Port call the campaign is committed
 * into a fence state, so the call is never repeated. Terminal states release recorded quiescence
 * leases and export automatically.
 */
package org.evrivel.validation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.LongSupplier;

/**
 * Every public method is synchronized on the instance, so commands and ticks always see and
 * replace the same current snapshot. Failures are caught as Throwable and turned into FAILED
 * results or FAILED terminal snapshots rather than being thrown to the caller.
 */
public final class RuntimeValidationOrchestrator {
    public enum CommandStatus { STARTED, RESUMED, ALREADY_RUNNING, REJECTED, CANCELLED, EXPORTED, FAILED }

    /**
     * exportPath is null except in results built by export(). status must be non-null, and a null
     * detail becomes an empty string.
     */
    public record CommandResult(CommandStatus status, String detail, ValidationCampaignSnapshot snapshot, Path exportPath) {
        public CommandResult {
            Objects.requireNonNull(status, "status");
            detail = detail == null ? "" : detail;
        }
        /**
         * ALREADY_RUNNING, REJECTED and FAILED count as not succeeded, so a caller can treat them
         * all as "nothing started or finished".
         */
        public boolean succeeded() {
            return status == CommandStatus.STARTED || status == CommandStatus.RESUMED
                || status == CommandStatus.CANCELLED || status == CommandStatus.EXPORTED;
        }
    }

    /**
     * All strings are normalised to "" and both maps are copied into immutable maps, so the
     * preflight gates can call isBlank and equals without null checks. Map.copyOf throws on null
     * keys or values.
     */
    public record Preflight(boolean available, boolean coherentReady, String detail, String artifactIdentity,
                            String candidateId, String worldIdentity, long serverSessionId,
                            long experimentsStarted, String lifecycle, String semanticVerdict,
                            String semanticEvidenceIdentity, Map<String, String> semanticEvidence,
                            Map<String, String> persistence) {
        public Preflight {
            detail = text(detail); artifactIdentity = text(artifactIdentity);
            candidateId = text(candidateId); worldIdentity = text(worldIdentity);
            lifecycle = text(lifecycle); semanticVerdict = text(semanticVerdict);
            semanticEvidenceIdentity = text(semanticEvidenceIdentity);
            semanticEvidence = Map.copyOf(semanticEvidence == null ? Map.of() : semanticEvidence);
            persistence = Map.copyOf(persistence == null ? Map.of() : persistence);
        }
    }

    /**
     * Result of the single ARM call. When armed is false, arm() blocks the campaign without
     * retrying.
     */
    public record Arm(boolean armed, long generation, String experimentId, String detail) {
        public Arm { experimentId = text(experimentId); detail = text(detail); }
    }

    /**
     * When ready is false, a status of "LEGACY_RUNTIME_NOT_QUIESCENT" makes arm() request a
     * quiescence handoff instead of blocking straight away.
     */
    public record CoordinatedReadiness(boolean ready, String status, String detail) {
        public CoordinatedReadiness {
            status = text(status); detail = text(detail);
        }
    }

    /**
     * status is compared as plain strings. A value outside REQUESTED, GRANTED, EXPIRED, CANCELLED
     * and FAILED_FENCED, such as the default port's "UNSUPPORTED", is neither accepted nor failed.
     */
    public record QuiescenceHandoff(long generation, String status, String detail) {
        public QuiescenceHandoff {
            status = text(status); detail = text(detail);
        }
        /**
         * arm() keeps waiting only when the request comes back REQUESTED or GRANTED. Any other
         * status ends the campaign BLOCKED.
         */
        public boolean requestedOrGranted() {
            return "REQUESTED".equals(status) || "GRANTED".equals(status);
        }
        public boolean granted() { return "GRANTED".equals(status); }
        /**
         * observeQuiescence blocks the campaign on these three statuses. Any other status that is
         * not GRANTED makes it return and poll again on the next tick.
         */
        public boolean failed() {
            return "EXPIRED".equals(status) || "CANCELLED".equals(status)
                || "FAILED_FENCED".equals(status);
        }
    }

    /**
     * Polled only while no matching completion is visible. It lets observeExperiment spot an ARM
     * that was used up without starting an experiment.
     */
    public record ArmRuntimeStatus(boolean armed, long experimentsStarted, String coordinatorState,
                                   String leaseState, String lastEvent, String detail) {
        public ArmRuntimeStatus {
            coordinatorState = text(coordinatorState); leaseState = text(leaseState);
            lastEvent = text(lastEvent); detail = text(detail);
        }
    }

    /**
     * All strings become "" when null and evidence is copied, so passes() and contradicted() can
     * compare with equals without null checks.
     */
    public record CompletedExperiment(String experimentId, long serverSessionId, String verdict,
                                      String learningEligibility, String performance, String safety,
                                      String semantics, String comparability, String evidenceQuality,
                                      String rollback, String exposure, Map<String, String> evidence) {
        public CompletedExperiment {
            experimentId = text(experimentId); verdict = text(verdict);
            learningEligibility = text(learningEligibility); performance = text(performance);
            safety = text(safety); semantics = text(semantics); comparability = text(comparability);
            evidenceQuality = text(evidenceQuality); rollback = text(rollback); exposure = text(exposure);
            evidence = Map.copyOf(evidence == null ? Map.of() : evidence);
        }
        /**
         * Evidence entries are copied first and the fixed keys are put afterwards, so a fixed key
         * such as "verdict" replaces any evidence entry with the same name. The returned copy is
         * immutable.
         */
        public Map<String, String> diagnosticMap() {
            LinkedHashMap<String,String> out = new LinkedHashMap<>(evidence);
            out.put("experimentId", experimentId); out.put("serverSessionId", Long.toString(serverSessionId));
            out.put("verdict", verdict); out.put("learningEligibility", learningEligibility);
            out.put("performance", performance); out.put("safety", safety); out.put("semantics", semantics);
            out.put("comparability", comparability); out.put("evidenceQuality", evidenceQuality);
            out.put("rollback", rollback); out.put("exposure", exposure);
            return Map.copyOf(out);
        }
        /**
         * All nine fields must match. observeExperiment gates seven of them one by one, so
         * comparability and evidenceQuality show up only through this combined check.
         */
        public boolean passes() {
            return "ACCEPT".equals(verdict) && "ELIGIBLE".equals(learningEligibility)
                && "IMPROVED".equals(performance) && "SAFE".equals(safety) && "PASS".equals(semantics)
                && "VALID".equals(comparability) && "SUFFICIENT".equals(evidenceQuality)
                && "VALID".equals(rollback) && "SUFFICIENT".equals(exposure);
        }
        /**
         * Decides BLOCKED versus EVIDENCE_MISSING for an experiment that did not pass. For
         * example, a performance value other than IMPROVED, with every other field passing, is not
         * contradicted and ends as EVIDENCE_MISSING.
         */
        public boolean contradicted() { return "FAIL".equals(semantics) || "UNSAFE".equals(safety) || "INVALID".equals(rollback) || "REJECT".equals(verdict); }
    }

    /**
     * completed is compared by experiment id and may be null while an experiment is still running.
     */
    public record RuntimeView(boolean active, String artifactIdentity, String candidateId, String worldIdentity,
                              long serverSessionId, long reloadEpoch, long experimentsStarted,
                              CompletedExperiment completed) {
        public RuntimeView { artifactIdentity=text(artifactIdentity); candidateId=text(candidateId); worldIdentity=text(worldIdentity); }
    }

    /**
     * PENDING keeps the session-2 barrier waiting until its deadline, FAIL ends the campaign
     * BLOCKED, and NOT_VERIFIED ends it EVIDENCE_MISSING.
     */
    public enum Session2ReadinessStatus { PENDING, PASS, FAIL, NOT_VERIFIED }

    public record Session2Readiness(Session2ReadinessStatus status, long serverSessionId, long reloadEpoch, boolean coherentReady,
                                    String detail, Map<String,String> semanticEvidence) {
        public Session2Readiness {
            Objects.requireNonNull(status, "status");
            detail = text(detail);
            semanticEvidence = Map.copyOf(semanticEvidence == null ? Map.of() : semanticEvidence);
            // A negative identity throws here, so a Port that returns one makes the tick fail
            // closed through its catch block.
            if (serverSessionId < 0 || reloadEpoch < 0) {
                throw new IllegalArgumentException("invalid session-2 readiness identity");
            }
        }
    }

    /**
     * evidence entries are copied into authorityDelta under keys prefixed with "evidence.".
     */
    public record PolicyAssessment(boolean available, String outcome, String reason, String detail, Map<String,String> evidence) {
        public PolicyAssessment {
            outcome=text(outcome); reason=text(reason); detail=text(detail);
            evidence=Map.copyOf(evidence==null?Map.of():evidence);
        }
        /**
         * An unavailable assessment is never allowed, whatever its outcome says. evaluateTrusted
         * checks available first and returns early in that case.
         */
        public boolean allowed() { return available && "ALLOW".equals(outcome); }
    }

    /**
     * committed decides between the PASS and BLOCKED terminal states. The two maps are merged into
     * the snapshot's authorityDelta and persistenceAfter.
     */
    public record AuthorityResult(boolean committed, String status, String detail, String lifecycleAfter,
                                  Map<String,String> authorityDelta, Map<String,String> persistenceAfter) {
        public AuthorityResult {
            status=text(status); detail=text(detail); lifecycleAfter=text(lifecycleAfter);
            authorityDelta=Map.copyOf(authorityDelta==null?Map.of():authorityDelta);
            persistenceAfter=Map.copyOf(persistenceAfter==null?Map.of():persistenceAfter);
        }
    }

    /**
     * Everything the orchestrator needs from the running system. With the default methods, a port
     * always reports ready, answers every handoff with UNSUPPORTED, never grants a coordinated
     * window, and ignores releases.
     */
    public interface Port {
        Preflight preflight();
        Arm armOneFbbExperiment();
        RuntimeView runtimeView();
        /**
         * Because the default is always ready, arm() skips the quiescence path and goes straight
         * to the ARM fence.
         */
        default CoordinatedReadiness coordinatedReadiness() {
            return new CoordinatedReadiness(true, "READY", "test/compatibility port ready");
        }
        /** Observation polled on every tick while an experiment is awaited; unlike ARM, it may be called repeatedly. */
        default ArmRuntimeStatus armRuntimeStatus() { RuntimeView view=runtimeView(); return new ArmRuntimeStatus(true, view.experimentsStarted(), "UNKNOWN", "PENDING", "", "status unavailable"); }
        default QuiescenceHandoff requestLegacyQuiescence(int slot) { return new QuiescenceHandoff(0, "UNSUPPORTED", "port does not support handoff"); }
        default QuiescenceHandoff legacyQuiescenceStatus(long generation) { return new QuiescenceHandoff(generation, "UNSUPPORTED", "port does not support handoff"); }
        /**
         * Returning false makes observeQuiescence release the lease and end the campaign BLOCKED.
         */
        default boolean acquireCoordinatedValidationWindow(long generation) { return false; }
        default void releaseLegacyQuiescence(long generation, String reason) {}
        /** Derives readiness from a fresh preflight; anything other than PASS or FAIL stays PENDING. */
        default Session2Readiness session2Readiness(long expectedSessionId, long expectedReloadEpoch) {
            // The default takes a fresh preflight on every call, which runs once per tick while
            // the session-2 barrier is open.
            Preflight fresh = preflight();
            Session2ReadinessStatus status = "PASS".equals(fresh.semanticVerdict())
                ? Session2ReadinessStatus.PASS : "FAIL".equals(fresh.semanticVerdict())
                ? Session2ReadinessStatus.FAIL : Session2ReadinessStatus.PENDING;
            // The reload epoch echoes the expected value while the session id comes from the fresh
            // preflight. For this default, the exact check in observeSessionChange therefore
            // depends only on the session id.
            return new Session2Readiness(status, fresh.serverSessionId(), expectedReloadEpoch,
                fresh.coherentReady(), fresh.detail(), fresh.semanticEvidence());
        }
        /**
         * Called on each tick in EVALUATING_TRUSTED until it reports available.
         */
        PolicyAssessment assessTrusted();
        /**
         * Called at most once per campaign, after the COMMITTING_TRUSTED fence has been saved to
         * the journal.
         */
        AuthorityResult commitTrusted();
        void cancelExperimentSafely();
    }

    /**
     * Measured with the injected clock from the moment session 2 is first detected. The deadline
     * is stored in the gate matrix, so it survives later ticks.
     */
    static final long SESSION_2_READINESS_TIMEOUT_MS = 30_000L;

    private final ValidationCampaignJournalStore journal;
    private final ValidationCampaignExporter exporter;
    private final Port port;
    private final LongSupplier clock;
    /**
     * The last snapshot that reached the journal, or null before recovery or a first start. It is
     * replaced only by the return value of commit, after journal.commit succeeded.
     */
    private ValidationCampaignSnapshot current;
    /**
     * Raised past the highest generation seen, so each new campaign id and generation is larger
     * than the one recovered or started before.
     */
    private long nextGeneration;

    /**
     * The journal is not read here. recoverAtStartup loads any earlier campaign.
     */
    public RuntimeValidationOrchestrator(ValidationCampaignJournalStore journal, ValidationCampaignExporter exporter,
                                         Port port, LongSupplier clock) {
        this.journal = Objects.requireNonNull(journal, "journal");
        this.exporter = Objects.requireNonNull(exporter, "exporter");
        this.port = Objects.requireNonNull(port, "port");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** Startup recovery is terminal and never replays an authority operation. */
    public synchronized CommandResult recoverAtStartup(boolean autoResume) {
        try {
            Optional<ValidationCampaignSnapshot> recovered = journal.read();
            if (recovered.isEmpty()) return result(CommandStatus.REJECTED, "no campaign journal", null);
            // Restoring the generation makes the next runTrustedEvidence use the recovered
            // generation plus one.
            current = recovered.get(); nextGeneration = current.generation();
            // A campaign that was still running cannot be resumed after a restart. Its detail only
            // records whether the saved state was a replay fence.
            if (!current.state().terminal()) {
                String detail = current.state().replayFence()
                    ? "restart encountered a single-use replay fence; operation was not replayed"
                    : "trusted-evidence requires same-JVM independent sessions; restart cannot resume safely";
                // terminal also releases any recorded quiescence generations and tries an export,
                // so a recovered active campaign ends saved as FAILED.
                terminal(ValidationCampaignState.FAILED, detail);
                return result(CommandStatus.FAILED, detail, current);
            }
            // A terminal campaign is loaded for status and export only, and the command is
            // reported as REJECTED.
            return result(CommandStatus.REJECTED, "terminal campaign recovered read-only", current);
        } catch (Throwable failure) {
            // current may still be null here, or hold the recovered snapshot, depending on where
            // the failure happened.
            return result(CommandStatus.FAILED, "campaign recovery failed closed: " + failure.getMessage(), current);
        }
    }

    public synchronized CommandResult runTrustedEvidence() {
        // Only one campaign can be active at a time. A terminal or missing current lets a new
        // generation start.
        if (current != null && !current.state().terminal())
            return result(CommandStatus.ALREADY_RUNNING, "campaign is already active", current);
        // Kept so that a failure before the new generation reaches the journal restores the
        // earlier terminal snapshot instead of leaving a half-built one.
        ValidationCampaignSnapshot previousTerminal = current;
        boolean newGenerationCommitted = false;
        try {
            Preflight preflight = Objects.requireNonNull(port.preflight(), "preflight");
            // Example: nextGeneration 0 gives generation 1; a recovered generation 4 gives 5, and
            // with now 1234 the id becomes "trusted-evidence-5-1234". Math.max keeps the
            // generation at least 1.
            long now = now(); long generation = Math.max(nextGeneration + 1, 1);
            nextGeneration = generation; String campaignId = "trusted-evidence-" + generation + "-" + now;
            Mutable value = Mutable.fresh(campaignId, generation, now, preflight);
            // The first journal write of the new generation. From here on, failures are recorded
            // as FAILED on this campaign.
            current = commit(value, ValidationCampaignState.PREFLIGHT, "explicit campaign authorization accepted");
            newGenerationCommitted = true;
            // A non-null return means preflightFailure has already committed a terminal state, so
            // only the result is built here.
            ValidationCampaignState failed = preflightFailure(preflight); if (failed != null)
                return result(CommandStatus.REJECTED, current.terminalDetail(), current);
            // arm(1) leaves the campaign in WAITING_QUIESCENCE_1, WAITING_EXPERIMENT_1 or a
            // terminal state, and the result below reports which.
            arm(1);
            return result(current.state().terminal() ? CommandStatus.REJECTED : CommandStatus.STARTED,
                current.state().terminal() ? current.terminalDetail()
                    : current.state() == ValidationCampaignState.WAITING_QUIESCENCE_1
                        ? "experiment 1 awaiting legacy-owner quiescence handoff"
                        : "experiment 1 armed", current);
        } catch (Throwable failure) {
            String failureDetail = "campaign start failed closed: " + failure.getMessage();
            // Once the new generation is saved, the failure is persisted as FAILED. Before that,
            // the previous terminal snapshot is put back.
            if (newGenerationCommitted) fail(failureDetail); else current = previousTerminal;
            return result(CommandStatus.FAILED, failureDetail, current);
        }
    }

    public synchronized void tick() {
        // Ticks on an idle or finished campaign do nothing, so the caller may tick at any rate.
        if (current == null || current.state().terminal()) return;
        try {
            switch (current.state()) {
                case WAITING_QUIESCENCE_1 -> observeQuiescence(1);
                case WAITING_EXPERIMENT_1 -> observeExperiment(1);
                case WAITING_WORLD_SESSION_CHANGE -> observeSessionChange();
                case WAITING_QUIESCENCE_2 -> observeQuiescence(2);
                case WAITING_EXPERIMENT_2 -> observeExperiment(2);
                case EVALUATING_TRUSTED -> evaluateTrusted();
                // Each of these states is entered and left within one synchronized call. A tick
                // that finds one means that call stopped before leaving it, so the campaign ends
                // FAILED without repeating the reserved operation.
                case PREFLIGHT, ARMING_EXPERIMENT_1, ARMING_EXPERIMENT_2, COMMITTING_TRUSTED -> terminal(ValidationCampaignState.FAILED,
                    "in-process replay fence remained unresolved; no operation replayed");
                // States not listed are left unchanged on this tick.
                default -> {}
            }
        } catch (Throwable failure) { fail("campaign tick failed closed: " + failure.getMessage()); }
    }

    public synchronized CommandResult cancel() {
        if (current == null || current.state().terminal()) return result(CommandStatus.REJECTED, "no active campaign", current);
        try {
            // Leases are released before the experiment is cancelled, using the generations
            // recorded in the gate matrix.
            releasePendingQuiescence("campaign cancelled");
            port.cancelExperimentSafely();
            terminal(ValidationCampaignState.CANCELLED, "cancelled by explicit command; physical state made safe");
            return result(CommandStatus.CANCELLED, current.terminalDetail(), current);
        } catch (Throwable failure) {
            // If any step throws, the campaign is still driven to FAILED, and detail() then
            // reports that terminal detail.
            fail("safe cancellation failed closed: " + failure.getMessage());
            return result(CommandStatus.FAILED, detail(), current);
        }
    }

    public synchronized CommandResult export() {
        // Export works in any state, including an active campaign. The state is kept and only
        // exportPath and the timeline change.
        if (current == null) return result(CommandStatus.REJECTED, "no campaign to export", null);
        try {
            // The exporter receives the snapshot from before exportPath is updated, so the
            // exported content holds the previous export path.
            Path path = exporter.export(current);
            Mutable value = new Mutable(current); value.exportPath = path.toAbsolutePath().toString();
            current = commit(value, current.state(), "manual read-only export completed");
            return new CommandResult(CommandStatus.EXPORTED, "exported", current, path);
        } catch (Throwable failure) { return result(CommandStatus.FAILED, "export failed: " + failure.getMessage(), current); }
    }

    public synchronized ValidationCampaignSnapshot status() { return current; }

    /**
     * Every gate is written to the matrix before any decision, so the journal shows the outcome of
     * each gate even when the campaign stops. Returns null only when all checks pass.
     */
    private ValidationCampaignState preflightFailure(Preflight value) throws IOException {
        Mutable update = new Mutable(current);
        // A blank or badly shaped artifact identity fails this gate and leads to EVIDENCE_MISSING
        // below.
        boolean artifactVerified = verifiedArtifactIdentity(value.artifactIdentity());
        gate(update, "artifact", artifactVerified, value.artifactIdentity());
        gate(update, "runtime", value.available() && value.serverSessionId() > 0, value.detail());
        gate(update, "world", !value.worldIdentity().isBlank(), value.worldIdentity());
        gate(update, "candidate", !value.candidateId().isBlank(), value.candidateId());
        gate(update, "coherent", value.coherentReady(), Boolean.toString(value.coherentReady()));
        gate(update, "lifecycle.experimental", "EXPERIMENTAL".equals(value.lifecycle()), value.lifecycle());
        gate(update, "semantic.pass", "PASS".equals(value.semanticVerdict()), value.semanticVerdict());
        current = commit(update, ValidationCampaignState.PREFLIGHT, "preflight gates evaluated");
        // The checks run in a fixed priority. Missing identity data wins over the coherence and
        // lifecycle checks. For example, a semantic verdict of "PENDING" with everything else
        // valid reaches the last branch and ends EVIDENCE_MISSING.
        if (!value.available() || value.serverSessionId() <= 0 || value.worldIdentity().isBlank()
            || !artifactVerified || value.candidateId().isBlank()) {
            terminal(ValidationCampaignState.EVIDENCE_MISSING, "artifact/session/world/candidate unavailable");
        } else if (!value.coherentReady() || !"EXPERIMENTAL".equals(value.lifecycle())) {
            terminal(ValidationCampaignState.BLOCKED, "coherent EXPERIMENTAL candidate required");
        } else if ("FAIL".equals(value.semanticVerdict())) terminal(ValidationCampaignState.BLOCKED, "semantic verifier reported FAIL");
        else if (!"PASS".equals(value.semanticVerdict())) terminal(ValidationCampaignState.EVIDENCE_MISSING, "semantic PASS unavailable");
        else return null;
        // Returns the terminal state just committed, such as BLOCKED or EVIDENCE_MISSING.
        return current.state();
    }

    private void arm(int slot) throws IOException {
        // experimentsAttempted is saved in the snapshot and raised only just before the ARM call,
        // so across both slots at most two ARM calls can ever be reserved.
        if (current.experimentsAttempted() >= 2) {
            terminal(ValidationCampaignState.BLOCKED, "two-experiment campaign limit reached");
            return;
        }
        CoordinatedReadiness readiness = Objects.requireNonNull(port.coordinatedReadiness(), "coordinated readiness");
        Mutable readinessUpdate = new Mutable(current);
        gate(readinessUpdate, "experiment" + slot + ".coordinatedReadiness", readiness.ready(),
            readiness.status() + ":" + readiness.detail());
        // The readiness gate is committed before any branching, so a rejected readiness is
        // recorded with its status and detail.
        current = commit(readinessUpdate, current.state(),
            "canonical coordinated readiness evaluated before experiment " + slot + " ARM");
        if (!readiness.ready()) {
            if ("LEGACY_RUNTIME_NOT_QUIESCENT".equals(readiness.status())) {
                QuiescenceHandoff handoff = Objects.requireNonNull(port.requestLegacyQuiescence(slot), "quiescence handoff");
                Mutable waiting = new Mutable(current);
                // The handoff generation is stored as text in the gate matrix.
                // quiescenceGeneration reads it back for later status polls and for releases.
                waiting.gateMatrix.put("experiment" + slot + ".quiescenceGeneration", Long.toString(handoff.generation()));
                gate(waiting, "experiment" + slot + ".quiescenceRequested", handoff.requestedOrGranted(),
                    handoff.status() + ":" + handoff.detail());
                // The waiting state is committed even when the request was refused. The terminal
                // call that follows then replaces it and releases the recorded generation.
                current = commit(waiting, slot == 1 ? ValidationCampaignState.WAITING_QUIESCENCE_1
                    : ValidationCampaignState.WAITING_QUIESCENCE_2,
                    "legacy quiescence handoff requested generation=" + handoff.generation());
                if (!handoff.requestedOrGranted()) terminal(ValidationCampaignState.BLOCKED,
                    "experiment " + slot + " quiescence request rejected: " + handoff.status() + " (" + handoff.detail() + ")");
                return;
            }
            terminal(ValidationCampaignState.BLOCKED,
                "experiment " + slot + " pre-ARM readiness rejected: " + readiness.status()
                    + " (" + readiness.detail() + ")");
            return;
        }
        // The attempt count and the ARMING fence are saved before the Port call. If ARM throws,
        // the campaign is already marked as having used this slot.
        Mutable before = new Mutable(current); before.experimentsAttempted++;
        ValidationCampaignState fence = slot == 1 ? ValidationCampaignState.ARMING_EXPERIMENT_1
            : ValidationCampaignState.ARMING_EXPERIMENT_2;
        current = commit(before, fence, "single-use ARM call reserved for experiment " + slot);
        Arm arm = Objects.requireNonNull(port.armOneFbbExperiment(), "arm result");
        if (!arm.armed()) {
            // quiescenceGeneration returns 0 when no handoff was recorded for this slot.
            port.releaseLegacyQuiescence(quiescenceGeneration(slot), "ARM rejected");
            terminal(ValidationCampaignState.BLOCKED, "experiment " + slot + " ARM rejected without retry: " + arm.detail());
            return;
        }
        Mutable after = new Mutable(current);
        // The experiment id is what observeExperiment matches later against the completed
        // experiment.
        if (slot == 1) after.firstExperimentId = arm.experimentId(); else after.secondExperimentId = arm.experimentId();
        gate(after, "experiment" + slot + ".arm", true, arm.experimentId() + " generation=" + arm.generation());
        current = commit(after, slot == 1 ? ValidationCampaignState.WAITING_EXPERIMENT_1 : ValidationCampaignState.WAITING_EXPERIMENT_2,
            "experiment " + slot + " armed exactly once");
    }

    private void observeQuiescence(int slot) throws IOException {
        // Reads the generation saved by arm(). A missing or unreadable value gives 0.
        long generation = quiescenceGeneration(slot);
        QuiescenceHandoff handoff = Objects.requireNonNull(port.legacyQuiescenceStatus(generation), "quiescence status");
        if (handoff.failed()) {
            terminal(ValidationCampaignState.BLOCKED,
                "experiment " + slot + " quiescence handoff failed: " + handoff.status() + " (" + handoff.detail() + ")");
            return;
        }
        // REQUESTED, or any other status that is neither granted nor failed, returns without a
        // commit, so waiting ticks add nothing to the timeline.
        if (!handoff.granted()) return;
        // Without the coordinated window the lease is released at once, so the legacy owner is not
        // left paused.
        if (!port.acquireCoordinatedValidationWindow(generation)) {
            port.releaseLegacyQuiescence(generation, "coordinated window acquisition failed");
            terminal(ValidationCampaignState.BLOCKED,
                "experiment " + slot + " could not acquire exact coordinated validation window");
            return;
        }
        Mutable update = new Mutable(current);
        gate(update, "experiment" + slot + ".quiescenceGranted", true,
            "generation=" + generation + ":" + handoff.detail());
        // The state stays WAITING_QUIESCENCE. arm() then checks coordinated readiness again and
        // either takes the ARM fence or, if still not quiescent, requests another handoff.
        current = commit(update, current.state(), "legacy quiescence lease installed for ARM");
        arm(slot);
    }

    private long quiescenceGeneration(int slot) {
        // Missing or non-numeric values give 0, which releasePendingQuiescence treats as "no
        // handoff to release".
        String value = current.gateMatrix().getOrDefault("experiment" + slot + ".quiescenceGeneration", "");
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private void observeExperiment(int slot) throws IOException {
        RuntimeView view = Objects.requireNonNull(port.runtimeView(), "runtime view");
        String expected = slot == 1 ? current.firstExperimentId() : current.secondExperimentId();
        CompletedExperiment completed = view.completed();
        // A completion is accepted only when its id matches the ARM result for this slot. Any
        // other completion is ignored, and the arm-status checks below run instead.
        if (completed != null && expected.equals(completed.experimentId())) {
            long expectedSession = slot == 1 ? current.firstSessionId() : current.secondSessionId();
            Mutable update = new Mutable(current); Map<String,String> diagnostic = completed.diagnosticMap();
            // All diagnostics, including the raw evidence, go into the per-slot experiment map of
            // the snapshot.
            if (slot == 1) update.experimentOne.putAll(diagnostic); else update.experimentTwo.putAll(diagnostic);
            boolean identity = completed.serverSessionId() == expectedSession;
            // Exactly one experiment must have started since the baseline. For example, a baseline
            // of 7 requires 8. For slot 2 the baseline is reset when session 2 is verified.
            boolean singleStart = view.experimentsStarted() == current.baselineExperimentsStarted() + 1L;
            gate(update, "experiment" + slot + ".session", identity, Long.toString(completed.serverSessionId()));
            gate(update, "experiment" + slot + ".singleStart", singleStart,
                current.baselineExperimentsStarted() + " -> " + view.experimentsStarted());
            gate(update, "experiment" + slot + ".accept", "ACCEPT".equals(completed.verdict()), completed.verdict());
            gate(update, "experiment" + slot + ".eligible", "ELIGIBLE".equals(completed.learningEligibility()), completed.learningEligibility());
            gate(update, "experiment" + slot + ".improved", "IMPROVED".equals(completed.performance()), completed.performance());
            gate(update, "experiment" + slot + ".safe", "SAFE".equals(completed.safety()), completed.safety());
            gate(update, "experiment" + slot + ".semantic", "PASS".equals(completed.semantics()), completed.semantics());
            gate(update, "experiment" + slot + ".rollback", "VALID".equals(completed.rollback()), completed.rollback());
            gate(update, "experiment" + slot + ".exposure", "SUFFICIENT".equals(completed.exposure()), completed.exposure());
            // The gates are committed before the decision, so a failing experiment leaves its full
            // gate matrix in the journal.
            current = commit(update, current.state(), "experiment " + slot + " FINALIZED observed");
            if (identity && singleStart && completed.passes()) {
                if (slot == 1) {
                    Mutable waiting = new Mutable(current);
                    // The operator now has to change the world session. observeSessionChange waits
                    // for a new server session id.
                    current = commit(waiting, ValidationCampaignState.WAITING_WORLD_SESSION_CHANGE,
                        "experiment 1 accepted; leave and re-enter the same world without closing JVM");
                } else {
                    Mutable evaluating = new Mutable(current);
                    current = commit(evaluating, ValidationCampaignState.EVALUATING_TRUSTED,
                        "two eligible experiments from independent sessions observed");
                }
            } else {
                // There is no retry. A contradicted result ends BLOCKED; any other shortfall, such
                // as a session mismatch, ends EVIDENCE_MISSING.
                terminal(completed.contradicted() ? ValidationCampaignState.BLOCKED
                    : ValidationCampaignState.EVIDENCE_MISSING,
                    "experiment " + slot + " failed required gate matrix; no retry");
            }
            return;
        }
        ArmRuntimeStatus armStatus = Objects.requireNonNull(port.armRuntimeStatus(), "arm runtime status");
        // Compares the started count with the baseline to tell whether this ARM ever produced a
        // start.
        boolean noStart = armStatus.experimentsStarted() == current.baselineExperimentsStarted();
        boolean explicitlyConsumed = "CANCELLED".equals(armStatus.leaseState())
            || "INVALIDATED".equals(armStatus.leaseState())
            || "START_SESSION_REJECTED".equals(armStatus.lastEvent());
        // Example: armed false with the started count still at the baseline ends BLOCKED. Armed
        // false with the count already advanced keeps waiting for the completion.
        if (explicitlyConsumed || (!armStatus.armed() && noStart)) {
            Mutable rejected = new Mutable(current);
            gate(rejected, "experiment" + slot + ".start", false,
                armStatus.lastEvent() + ":" + armStatus.detail());
            current = commit(rejected, current.state(), "experiment " + slot + " ARM ended without a start");
            terminal(ValidationCampaignState.BLOCKED,
                "experiment " + slot + " ARM consumed without start: " + armStatus.leaseState()
                    + "/" + armStatus.lastEvent() + " (" + armStatus.detail() + "); no retry");
        }
    }

    private void observeSessionChange() throws IOException {
        RuntimeView view = Objects.requireNonNull(port.runtimeView(), "runtime view");
        // Returns quietly while the runtime is inactive, has no session, or is still in experiment
        // 1's session, so the operator has time to re-enter the world.
        if (!view.active() || view.serverSessionId() <= 0 || view.serverSessionId()==current.firstSessionId()) return;
        // The new session must show the same world, artifact and candidate recorded at preflight,
        // and the artifact must still pass the format check.
        if (!current.worldIdentity().equals(view.worldIdentity())
            || !current.artifactIdentity().equals(view.artifactIdentity())
            || !verifiedArtifactIdentity(view.artifactIdentity())
            || !current.candidateId().equals(view.candidateId())) {
            terminal(ValidationCampaignState.BLOCKED, "world/artifact/candidate changed before experiment 2"); return;
        }
        // Each value reads as 0 when absent, and a detected session of 0 marks the barrier as not
        // yet opened.
        long detectedSession = longGate("session2.detectedSessionId");
        long detectedReload = longGate("session2.detectedReloadEpoch");
        long deadline = longGate("session2.readinessDeadlineEpochMs");
        if (detectedSession == 0L) {
            Mutable detected = new Mutable(current);
            detected.gateMatrix.put("session2.detectedSessionId", Long.toString(view.serverSessionId()));
            detected.gateMatrix.put("session2.detectedReloadEpoch", Long.toString(view.reloadEpoch()));
            // Example: session 2 detected at clock 1000 gives a stored deadline of 31000.
            detected.gateMatrix.put("session2.readinessDeadlineEpochMs", Long.toString(boundedDeadline(now())));
            current = commit(detected, ValidationCampaignState.WAITING_WORLD_SESSION_CHANGE,
                "session 2 detected; bounded fresh-readiness barrier opened");
            detectedSession = view.serverSessionId(); detectedReload = view.reloadEpoch();
            // Reread after the commit so that the local value is the one just stored.
            deadline = longGate("session2.readinessDeadlineEpochMs");
        }
        // The barrier is tied to the first session and reload epoch it saw. Any change while it is
        // open ends the campaign rather than restarting the wait.
        if (view.serverSessionId()!=detectedSession || view.reloadEpoch()!=detectedReload) {
            terminal(ValidationCampaignState.BLOCKED, "session/reload changed while session-2 readiness barrier was active"); return;
        }
        Session2Readiness readiness = Objects.requireNonNull(
            port.session2Readiness(detectedSession, detectedReload), "session 2 readiness");
        boolean exact = readiness.serverSessionId()==detectedSession && readiness.reloadEpoch()==detectedReload;
        String observation = readiness.status().name()+"|exact="+exact+"|coherent="+readiness.coherentReady()
            +"|session="+readiness.serverSessionId()+"|reload="+readiness.reloadEpoch();
        // The observation string is committed only when it changes, so repeated PENDING polls do
        // not grow the timeline or the revision.
        if (!observation.equals(current.gateMatrix().get("session2.readinessObservation"))) {
            Mutable observed = new Mutable(current);
            gate(observed, "session2.readinessExact", exact, readiness.serverSessionId()+"/"+readiness.reloadEpoch());
            observed.gateMatrix.put("session2.readinessStatus", readiness.status().name());
            observed.gateMatrix.put("session2.readinessObservation", observation);
            current = commit(observed, ValidationCampaignState.WAITING_WORLD_SESSION_CHANGE,
                "session 2 readiness observed: " + readiness.status());
        }
        if (exact && readiness.status()==Session2ReadinessStatus.FAIL) {
            terminal(ValidationCampaignState.BLOCKED, "session 2 exact semantic verifier reported FAIL: "+readiness.detail()); return;
        }
        if (exact && readiness.status()==Session2ReadinessStatus.NOT_VERIFIED) {
            terminal(ValidationCampaignState.EVIDENCE_MISSING, "session 2 exact semantic verifier terminally NOT_VERIFIED: "+readiness.detail()); return;
        }
        // Past the FAIL and NOT_VERIFIED checks, a non-PENDING status can only be PASS. That
        // status must also come with coherent readiness and an exact session and reload match.
        if (exact && readiness.status()!=Session2ReadinessStatus.PENDING && readiness.coherentReady()) {
            Mutable update = new Mutable(current); update.secondSessionId = view.serverSessionId();
            // The started count in session 2 becomes the new baseline, so experiment 2's
            // single-start check counts from here.
            update.baselineExperimentsStarted = view.experimentsStarted();
            update.semanticEvidence.putAll(readiness.semanticEvidence());
            gate(update, "sessions.independent", true, current.firstSessionId()+" != "+view.serverSessionId());
            current = commit(update, ValidationCampaignState.WAITING_WORLD_SESSION_CHANGE, "independent session 2 verified");
            arm(2); return;
        }
        // The deadline is checked only after readiness was not accepted on this tick. A PASS that
        // arrives exactly at the deadline still arms.
        if (now() >= deadline) {
            terminal(ValidationCampaignState.EVIDENCE_MISSING,
                "session 2 fresh semantic/coherent readiness timed out: "+readiness.status()
                +" exact="+exact+" coherent="+readiness.coherentReady());
        }
    }

    private long longGate(String key) {
        if (current == null) return 0L;
        // A missing key reads as "0". A malformed value also yields 0.
        try { return Long.parseLong(current.gateMatrix().getOrDefault(key, "0")); }
        catch (NumberFormatException ignored) { return 0L; }
    }
    private long boundedDeadline(long start) {
        // Saturates at Long.MAX_VALUE instead of overflowing when the start time is within 30000
        // of the maximum.
        return start > Long.MAX_VALUE - SESSION_2_READINESS_TIMEOUT_MS
            ? Long.MAX_VALUE : start + SESSION_2_READINESS_TIMEOUT_MS;
    }
    static boolean verifiedArtifactIdentity(String identity) {
        // Needs "sha256:" plus exactly 64 hex digits, then ";bytes=" with a positive count without
        // leading zeros. For example, bytes=0 and bytes=012 both fail.
        return identity != null && identity.matches("sha256:[0-9A-Fa-f]{64};bytes=[1-9][0-9]*");
    }

    private void evaluateTrusted() throws IOException {
        PolicyAssessment assessment = Objects.requireNonNull(port.assessTrusted(), "policy assessment");
        // An unavailable assessment commits nothing, and the same state is polled again on the
        // next tick.
        if (!assessment.available()) return;
        Mutable evaluated = new Mutable(current); evaluated.authorityDelta.put("policyOutcome", assessment.outcome());
        evaluated.authorityDelta.put("policyReason", assessment.reason()); evaluated.authorityDelta.put("policyDetail", assessment.detail());
        assessment.evidence().forEach((k,v)->evaluated.authorityDelta.put("evidence."+k,v));
        gate(evaluated, "trusted.policy", assessment.allowed(), assessment.outcome()+":"+assessment.reason());
        current = commit(evaluated, ValidationCampaignState.EVALUATING_TRUSTED, "TRUSTED evaluated through ModernDecisionEvidence and existing policy");
        // An outcome of "BLOCK" ends the campaign BLOCKED. Any other outcome that is not allowed
        // ends it EVIDENCE_MISSING.
        if (!assessment.allowed()) { terminal("BLOCK".equals(assessment.outcome()) ? ValidationCampaignState.BLOCKED : ValidationCampaignState.EVIDENCE_MISSING,
            "TRUSTED policy did not ALLOW: "+assessment.outcome()+"/"+assessment.reason()); return; }
        // The fence is saved before commitTrusted, so a later tick or a restart finds
        // COMMITTING_TRUSTED and does not call it again.
        current = commit(new Mutable(current), ValidationCampaignState.COMMITTING_TRUSTED, "single-use authority commit reserved");
        AuthorityResult authority = Objects.requireNonNull(port.commitTrusted(), "authority result");
        Mutable committed = new Mutable(current); committed.lifecycleAfter = authority.lifecycleAfter();
        committed.authorityDelta.putAll(authority.authorityDelta()); committed.persistenceAfter.putAll(authority.persistenceAfter());
        committed.authorityDelta.put("commitStatus", authority.status()); committed.authorityDelta.put("commitDetail", authority.detail());
        // The gate records whether the Port reported a commit. The status text goes into both the
        // gate and authorityDelta.
        gate(committed, "trusted.authorityDeltaExactlyOne", authority.committed(), authority.status());
        current = commit(committed, ValidationCampaignState.COMMITTING_TRUSTED, "authority operation returned "+authority.status());
        if (!authority.committed()) terminal(ValidationCampaignState.BLOCKED, "TRUSTED authority was not committed: "+authority.status());
        else terminal(ValidationCampaignState.PASS, "two eligible independent experiments and one policy-authorized TRUSTED event");
    }

    /**
     * This is the single path to a terminal state. It releases leases, saves the terminal detail
     * and state, then tries an automatic export.
     */
    private void terminal(ValidationCampaignState state, String detail) throws IOException {
        releasePendingQuiescence(detail);
        Mutable value = new Mutable(current); value.terminalDetail = detail;
        current = commit(value, state, detail);
        try { Path path = exporter.export(current); Mutable exported = new Mutable(current);
            exported.exportPath = path.toAbsolutePath().toString(); gate(exported, "autoExport", true, path.getFileName().toString());
            current = commit(exported, state, "automatic terminal export completed"); }
        catch (IOException exportFailure) { Mutable failedExport = new Mutable(current);
            gate(failedExport, "autoExport", false, exportFailure.getMessage());
            current = commit(failedExport, state, "automatic terminal export failed"); }
    }

    private void releasePendingQuiescence(String reason) {
        if (current == null) return;
        long first = quiescenceGeneration(1), second = quiescenceGeneration(2);
        if (first > 0) port.releaseLegacyQuiescence(first, reason);
        // The second generation is skipped when it equals the first, so the same lease is not
        // released twice by this method.
        if (second > 0 && second != first) port.releaseLegacyQuiescence(second, reason);
    }

    private void fail(String detail) {
        if (current == null) return;
        // Used inside catch blocks. If the journal write fails, current keeps the last snapshot
        // that was committed.
        try { terminal(ValidationCampaignState.FAILED, detail); } catch (IOException ignored) {}
    }

    private ValidationCampaignSnapshot commit(Mutable value, ValidationCampaignState state, String event) throws IOException {
        // revision goes up by one on every commit. updatedAtEpochMs never falls below
        // createdAtEpochMs, even if the clock goes backwards.
        long now = now(); value.state = state; value.revision++; value.updatedAtEpochMs = Math.max(value.createdAtEpochMs, now);
        value.timeline.add(now + "|" + state.name() + "|" + text(event));
        // Keeps at most 256 timeline entries by dropping the oldest one.
        if (value.timeline.size() > 256) value.timeline.remove(0);
        // The snapshot is returned only after journal.commit succeeds. Callers assign it to
        // current, so memory never runs ahead of the journal.
        ValidationCampaignSnapshot snapshot = value.freeze(); journal.commit(snapshot); return snapshot;
    }
    private static void gate(Mutable value, String name, boolean pass, String detail) {
        // Stored as "PASS|detail" or "FAIL|detail". A gate with the same name is overwritten by a
        // later evaluation.
        value.gateMatrix.put(name, (pass ? "PASS" : "FAIL") + "|" + text(detail));
    }
    private CommandResult result(CommandStatus status, String detail, ValidationCampaignSnapshot snapshot) {
        return new CommandResult(status, detail, snapshot, null);
    }
    private String detail() { return current == null ? "" : current.terminalDetail(); }
    /**
     * A negative clock reading is clamped to 0.
     */
    private long now() { return Math.max(0L, clock.getAsLong()); }
    private static String text(String value) { return value == null ? "" : value; }

    /**
     * An editable field-by-field copy of a snapshot. Each step builds one, changes it, and passes
     * it to commit, which freezes it.
     */
    private static final class Mutable {
        int schemaVersion = 1; String campaignId, profileId = "trusted-evidence"; long generation, revision, createdAtEpochMs, updatedAtEpochMs;
        ValidationCampaignState state; boolean authorized; String artifactIdentity = "", candidateId = "", worldIdentity = "";
        long firstSessionId, secondSessionId, baselineExperimentsStarted; int experimentsAttempted;
        String firstExperimentId = "", secondExperimentId = "", lifecycleBefore = "", lifecycleAfter = "", terminalDetail = "", exportPath = "";
        ArrayList<String> timeline = new ArrayList<>(); LinkedHashMap<String,String> gateMatrix = new LinkedHashMap<>();
        LinkedHashMap<String,String> semanticEvidence = new LinkedHashMap<>(); LinkedHashMap<String,String> experimentOne = new LinkedHashMap<>();
        LinkedHashMap<String,String> experimentTwo = new LinkedHashMap<>(); LinkedHashMap<String,String> authorityDelta = new LinkedHashMap<>();
        LinkedHashMap<String,String> persistenceBefore = new LinkedHashMap<>(); LinkedHashMap<String,String> persistenceAfter = new LinkedHashMap<>();
        /**
         * Records the starting identity, the first session and the experiment baseline from the
         * preflight. The "verdict" and "evidenceIdentity" keys replace any preflight evidence
         * entries with those names.
         */
        static Mutable fresh(String id, long generation, long now, Preflight p) {
            Mutable x = new Mutable(); x.campaignId = id; x.generation = generation; x.revision = 0; x.createdAtEpochMs = now; x.updatedAtEpochMs = now;
            x.state = ValidationCampaignState.PREFLIGHT; x.authorized = true; x.artifactIdentity = p.artifactIdentity(); x.candidateId = p.candidateId();
            x.worldIdentity = p.worldIdentity(); x.firstSessionId = p.serverSessionId(); x.baselineExperimentsStarted = p.experimentsStarted();
            x.lifecycleBefore = p.lifecycle(); x.semanticEvidence.putAll(p.semanticEvidence()); x.semanticEvidence.put("verdict",p.semanticVerdict());
            x.semanticEvidence.put("evidenceIdentity",p.semanticEvidenceIdentity()); x.persistenceBefore.putAll(p.persistence()); return x;
        }
        Mutable() {}
        /**
         * Copies every field and collection, so edits to this object never touch the snapshot it
         * came from.
         */
        Mutable(ValidationCampaignSnapshot x) {
            schemaVersion = x.schemaVersion(); campaignId=x.campaignId(); profileId=x.profileId(); generation=x.generation(); revision=x.revision();
            state=x.state(); authorized=x.authorized(); createdAtEpochMs=x.createdAtEpochMs(); updatedAtEpochMs=x.updatedAtEpochMs();
            artifactIdentity=x.artifactIdentity(); candidateId=x.candidateId(); worldIdentity=x.worldIdentity(); firstSessionId=x.firstSessionId();
            secondSessionId=x.secondSessionId(); baselineExperimentsStarted=x.baselineExperimentsStarted(); experimentsAttempted=x.experimentsAttempted();
            firstExperimentId=x.firstExperimentId(); secondExperimentId=x.secondExperimentId(); lifecycleBefore=x.lifecycleBefore(); lifecycleAfter=x.lifecycleAfter();
            terminalDetail=x.terminalDetail(); exportPath=x.exportPath(); timeline.addAll(x.timeline()); gateMatrix.putAll(x.gateMatrix());
            semanticEvidence.putAll(x.semanticEvidence()); experimentOne.putAll(x.experimentOne()); experimentTwo.putAll(x.experimentTwo());
            authorityDelta.putAll(x.authorityDelta()); persistenceBefore.putAll(x.persistenceBefore()); persistenceAfter.putAll(x.persistenceAfter());
        }
        /**
         * Collections are copied into immutable lists and maps for the snapshot the journal
         * stores.
         */
        ValidationCampaignSnapshot freeze() {
            return new ValidationCampaignSnapshot(schemaVersion, campaignId, profileId, generation, revision, state, authorized, createdAtEpochMs, updatedAtEpochMs,
                artifactIdentity, candidateId, worldIdentity, firstSessionId, secondSessionId, baselineExperimentsStarted, experimentsAttempted,
                firstExperimentId, secondExperimentId, lifecycleBefore, lifecycleAfter, terminalDetail, exportPath, List.copyOf(timeline),
                Map.copyOf(gateMatrix), Map.copyOf(semanticEvidence), Map.copyOf(experimentOne), Map.copyOf(experimentTwo),
                Map.copyOf(authorityDelta), Map.copyOf(persistenceBefore), Map.copyOf(persistenceAfter));
        }
    }
}
