/*
 * Runs the trusted-evidence validation campaign against a fake runtime port. Tests replace the
 * port's preflight and runtime view between ticks to simulate experiments finishing and world
 * sessions changing. The orchestrator commits each snapshot to a journal store and writes an
 * export, and its clock is a counter starting at 1000. The tests cover a full pass across two
 * sessions with one trusted commit, recovery from a journal copied while an arm was running,
 * preflight rejections that never arm, and cancellation.
 */
package org.evrivel.validation;

import org.evrivel.validation.RuntimeValidationOrchestrator.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class RuntimeValidationOrchestratorTest {
    private static final String ARTIFACT = "sha256:" + "a".repeat(64) + ";bytes=10";

    @TempDir Path dir;

    /** A runtime that passes every gate unless a test changes its fields. */
    static final class FakePort implements Port {
        /**
         * Tests replace these two fields to move the fake runtime forward.
         */
        Preflight preflight = preflightOf(1, "w1", "PASS");
        RuntimeView view = view(1, 0, 0, null);
        /**
         * Counters record how many times each port action ran, so tests can assert that nothing
         * was armed or committed twice.
         */
        int arms, commits, cancels;
        /**
         * Runs inside armOneFbbExperiment after the arm counter is incremented, letting a test
         * capture the journal in the middle of an arm.
         */
        Runnable onArm = () -> {};

        public Preflight preflight() { return preflight; }
        /**
         * Arms yield exp-1, exp-2 and so on in order, which is the id the tests put into the
         * completed view.
         */
        public Arm armOneFbbExperiment() { arms++; onArm.run(); return new Arm(true, arms, "exp-" + arms, ""); }
        public RuntimeView runtimeView() { return view; }
        public PolicyAssessment assessTrusted() { return new PolicyAssessment(true, "ALLOW", "two-eligible", "", Map.of()); }
        public AuthorityResult commitTrusted() {
            commits++;
            return new AuthorityResult(true, "COMMITTED", "", "TRUSTED", Map.of("trusted", "+1"), Map.of());
        }
        public void cancelExperimentSafely() { cancels++; }
    }

    static Preflight preflightOf(long session, String world, String verdict) {
        return new Preflight(true, true, "ready", ARTIFACT, "c1", world, session, 0, "EXPERIMENTAL",
            verdict, "sem-1", Map.of(), Map.of("lifecycle", "EXPERIMENTAL"));
    }

    /**
     * A null completedId means no experiment has completed in this view; otherwise the completed
     * experiment reports passing verdicts for the given session.
     */
    static RuntimeView view(long session, long reload, long started, String completedId) {
        CompletedExperiment done = completedId == null ? null : new CompletedExperiment(completedId, session, "ACCEPT",
            "ELIGIBLE", "IMPROVED", "SAFE", "PASS", "VALID", "SUFFICIENT", "VALID", "SUFFICIENT", Map.of());
        return new RuntimeView(true, ARTIFACT, "c1", "w1", session, reload, started, done);
    }

    private RuntimeValidationOrchestrator orchestrator(Path journal, Port port) {
        // incrementAndGet is used as the time source, so the first read is 1001 and every read is
        // later than the one before.
        AtomicLong clock = new AtomicLong(1_000);
        return new RuntimeValidationOrchestrator(new ValidationCampaignJournalStore(journal),
            new ValidationCampaignExporter(dir.resolve("exports")), port, clock::incrementAndGet);
    }

    @Test
    void campaignPassesBothExperimentsInTwoSessionsAndCommitsTrustedOnce() throws IOException {
        FakePort port = new FakePort();
        Path journal = dir.resolve("campaign.json");
        RuntimeValidationOrchestrator campaign = orchestrator(journal, port);

        assertEquals(CommandStatus.STARTED, campaign.runTrustedEvidence().status());
        // Experiment 1 completes in session 1, and the campaign must then wait for a new world
        // session before the second arm.
        port.view = view(1, 0, 1, "exp-1");
        campaign.tick();
        assertEquals(ValidationCampaignState.WAITING_WORLD_SESSION_CHANGE, campaign.status().state());
        // Session 2 with reload count 1 and a matching preflight lets the campaign arm the second
        // experiment.
        port.view = view(2, 1, 1, null);
        port.preflight = preflightOf(2, "w1", "PASS");
        campaign.tick();
        assertEquals(ValidationCampaignState.WAITING_EXPERIMENT_2, campaign.status().state());
        port.view = view(2, 1, 2, "exp-2");
        campaign.tick();
        // Two ticks after exp-2 completes are needed to reach PASS.
        campaign.tick();

        ValidationCampaignSnapshot done = campaign.status();
        assertEquals(ValidationCampaignState.PASS, done.state());
        // Two arms and one commit show that the trusted commit happens once per campaign, not once
        // per experiment.
        assertEquals(2, port.arms);
        assertEquals(1, port.commits);
        assertEquals("TRUSTED", done.lifecycleAfter());
        // The journal holds exactly the last snapshot, and the export is read-only.
        assertEquals(done, new ValidationCampaignJournalStore(journal).read().orElseThrow());
        Path export = Path.of(done.exportPath());
        assertTrue(Files.isRegularFile(export));
        // The export is checked through POSIX permissions, so this assertion needs a file system
        // that supports them.
        assertFalse(Files.getPosixFilePermissions(export).contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    void restartAtArmFenceFailsWithoutReplayAndNextCampaignIsNotStale() throws IOException {
        // crashed is filled from inside the arm, so it holds the journal as it stood while the arm
        // was running.
        Path journal = dir.resolve("campaign.json"), crashed = dir.resolve("crashed.json");
        FakePort first = new FakePort();
        // The file as it stood while ARM was running is what a crash would leave behind.
        first.onArm = () -> {
            try { Files.copy(journal, crashed, StandardCopyOption.REPLACE_EXISTING); }
            catch (IOException e) { throw new AssertionError(e); }
        };
        // This orchestrator runs to the end of its call, but only the copied file is used from
        // here on.
        orchestrator(journal, first).runTrustedEvidence();

        FakePort restarted = new FakePort();
        RuntimeValidationOrchestrator campaign = orchestrator(crashed, restarted);
        // Recovery finds the campaign stopped at the arm fence and fails instead of arming again,
        // so the restarted port counts no arm.
        CommandResult recovered = campaign.recoverAtStartup(true);
        assertEquals(CommandStatus.FAILED, recovered.status());
        assertEquals(ValidationCampaignState.FAILED, campaign.status().state());
        assertTrue(recovered.detail().contains("replay fence"));
        assertEquals(0, restarted.arms);

        // A new campaign starts at revision 1 of the next generation and is accepted.
        assertEquals(CommandStatus.STARTED, campaign.runTrustedEvidence().status());
        assertEquals(2, campaign.status().generation());
        // An older snapshot is refused, and a tampered file is not read.
        ValidationCampaignJournalStore store = new ValidationCampaignJournalStore(crashed);
        assertEquals(campaign.status(), store.read().orElseThrow());
        // Committing the older recovered snapshot over the newer one must throw, so stored
        // revisions only move forward.
        assertThrows(IOException.class, () -> store.commit(recovered.snapshot()));
        // Editing a stored value by hand must make read throw rather than return the altered
        // snapshot.
        Files.writeString(crashed, Files.readString(crashed).replace("\"c1\"", "\"c2\""));
        assertThrows(IOException.class, store::read);
    }

    @Test
    void preflightGatesEndCampaignBeforeArm() {
        FakePort semanticFail = new FakePort();
        // A FAIL semantic verdict at preflight ends the campaign as BLOCKED before any arm.
        semanticFail.preflight = preflightOf(1, "w1", "FAIL");
        RuntimeValidationOrchestrator blocked = orchestrator(dir.resolve("a.json"), semanticFail);
        assertEquals(CommandStatus.REJECTED, blocked.runTrustedEvidence().status());
        assertEquals(ValidationCampaignState.BLOCKED, blocked.status().state());

        FakePort noWorld = new FakePort();
        // An empty world at preflight gives EVIDENCE_MISSING rather than BLOCKED.
        noWorld.preflight = preflightOf(1, "", "PASS");
        RuntimeValidationOrchestrator missing = orchestrator(dir.resolve("b.json"), noWorld);
        assertEquals(CommandStatus.REJECTED, missing.runTrustedEvidence().status());
        assertEquals(ValidationCampaignState.EVIDENCE_MISSING, missing.status().state());
        assertEquals(0, semanticFail.arms + noWorld.arms);
    }

    @Test
    void cancelMakesSafeAndEndsActiveCampaign() {
        FakePort port = new FakePort();
        RuntimeValidationOrchestrator campaign = orchestrator(dir.resolve("campaign.json"), port);
        campaign.runTrustedEvidence();

        // Cancel calls the port's safe cancel once and ends the campaign; a second cancel on the
        // ended campaign is rejected and does not reach the port again.
        assertEquals(CommandStatus.CANCELLED, campaign.cancel().status());
        assertEquals(ValidationCampaignState.CANCELLED, campaign.status().state());
        assertEquals(1, port.cancels);
        assertEquals(CommandStatus.REJECTED, campaign.cancel().status());
    }
}
