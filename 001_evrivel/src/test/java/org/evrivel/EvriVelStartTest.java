package org.evrivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.evrivel.experiment.ExperimentCoordinator;
import org.evrivel.experiment.ExperimentJournalStore;
import org.evrivel.validation.ValidationCampaignJournalStore;
import org.evrivel.validation.ValidationCampaignSnapshot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** The mod as Forge builds it, driven by a stand-in server through the game bus and its commands. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EvriVelStartTest {
    // The mod's background threads may still write here after the last test, so JUnit leaves it in place.
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path gameDir;
    static EvriVel evrivel;
    static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    static MinecraftServer server;
    static CommandSourceStack operator;

    @BeforeAll
    static void buildMod() throws Exception {
        System.setProperty("evrivel.gameDir", gameDir.toString());
        Path jar = Files.write(Files.createDirectories(gameDir.resolve("mods")).resolve("evrivel.jar"),
                "mod".getBytes(StandardCharsets.UTF_8));
        IModInfo info = new IModInfo() {
            public String getModId() { return "evrivel"; }
            public Object getVersion() { return "1.0.0"; }
        };
        IModFile file = new IModFile() {
            public cpw.mods.jarhandling.SecureJar getSecureJar() { return null; }
            public Path getFilePath() { return jar; }
            public net.minecraftforge.forgespi.language.ModFileScanData getScanResult() { return null; }
        };
        IModFileInfo fileInfo = new IModFileInfo() {
            public IModFile getFile() { return file; }
            public List<IModInfo> getMods() { return List.of(info); }
            public String moduleName() { return "evrivel"; }
        };
        ModList.of(List.of(fileInfo), List.of(info));
        evrivel = new EvriVel();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
        server = startServer();
        operator = new CommandSourceStack(server, 4);
    }

    static MinecraftServer startServer() {
        MinecraftServer started = new MinecraftServer(gameDir.resolve("saves").resolve("world"), false);
        started.worldData = () -> "world";
        started.overworld = new ServerLevel(new ResourceKey<>(new ResourceLocation("minecraft:overworld")));
        started.playerCount = 1;
        ServerLifecycleHooks.handleServerAboutToStart(started);
        ServerLifecycleHooks.handleServerStarted(started);
        return started;
    }

    /** Server ticks with network traffic between them, as players cause it. */
    static void tick(int ticks) {
        tick(server, ticks);
    }

    static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The launch plugin routes FriendlyByteBuf's VarInt methods to these hooks; the
            // stand-in buffer is not transformed here, so the traffic calls them directly.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            EvriVel.Hooks.ao2_writeVarInt(buf, 300 + i);
            EvriVel.Hooks.ao2_readVarInt(buf);
            buf.release();
            server.tickServer(() -> true);
        }
    }

    static String run(String command) throws CommandSyntaxException {
        int before = operator.messages().size();
        COMMANDS.execute(command, operator);
        List<String> messages = operator.messages();
        return String.join("\n", messages.subList(before, messages.size()));
    }

    @Test
    @Order(1)
    void builtModObservesTheStartedServerAndItsTicks() {
        tick(40);
        var observation = evrivel.observationBridge.currentObservation(server);
        assertNotNull(observation);
        assertTrue(observation.lifecycleActive() && observation.serverSessionId() > 0);
        assertEquals(40L, observation.lastServerTickSequence());
        assertEquals("world", observation.worldIdentity());
    }

    @Test
    @Order(2)
    void fbbPilotArmedByCommandRunsToAJournaledVerdict() throws Exception {
        assertThrows(CommandSyntaxException.class,
                () -> COMMANDS.execute("ao2 fbb-pilot arm", new CommandSourceStack(server, 0)));
        String cancelled = run("ao2 fbb-pilot arm");
        assertTrue(cancelled.startsWith("fbb-pilot ARMED_WAITING fbb-pilot-arm-1-"), cancelled);
        assertEquals("fbb-pilot: cancelled pending arm " + cancelled.substring(
                "fbb-pilot ARMED_WAITING ".length(), cancelled.indexOf(':')), run("ao2 fbb-pilot cancel"));
        String armed = run("ao2 fbb-pilot arm");
        assertTrue(armed.startsWith("fbb-pilot ARMED_WAITING fbb-pilot-arm-2-"), armed);
        for (int i = 0; i < 200 && evrivel.coordinator.runtimeSnapshot().experimentsStarted() == 0; i++) {
            tick(1);
        }
        // A started arm is not cancelled: the run below still reaches its verdict.
        assertEquals("fbb-pilot already started; it runs to its verdict", run("ao2 fbb-pilot cancel"));
        for (int i = 0; i < 2000 && evrivel.coordinator.latestCompletedRuntimeExperiment().isEmpty(); i++) {
            tick(1);
        }
        // Each measurement window spans 10 s of wall clock, which a 20 TPS server fills; these
        // ticks take milliseconds, so the treatment windows stay empty and the verdict is
        // inconclusive. The treatment was still applied through the shared lane and rolled back.
        ExperimentCoordinator.CompletedRuntimeExperiment completed =
                evrivel.coordinator.latestCompletedRuntimeExperiment().orElseThrow();
        assertEquals(armed.substring("fbb-pilot ARMED_WAITING ".length(), armed.indexOf(':')), completed.experimentId());
        assertEquals("true", completed.evidence().get("appliedPhysicalState.ao2FbbPack"));
        assertTrue(completed.rollbackValid() && !EvriVel.Hooks.AO2_FBB_PACK);
        var journal = new ExperimentJournalStore(gameDir.resolve("adaptive_optimization/experiment-journal.json"))
                .read().orElseThrow();
        assertEquals(completed.experimentId(), journal.experimentId());
        assertTrue(journal.state().isTerminal());
        assertEquals(completed.verdict().name(), journal.outcomeVerdict());
    }

    @Test
    @Order(3)
    void trustedEvidenceCampaignRunsThroughThePort() throws Exception {
        String started = run("ao2 trusted-evidence run");
        ValidationCampaignSnapshot journaled = new ValidationCampaignJournalStore(
                gameDir.resolve("adaptive_optimization/validation-campaign-journal.json")).read().orElseThrow();
        assertTrue(started.contains("[" + journaled.campaignId() + " " + journaled.state() + "]"), started);
        // The port saw the jar, the active session, the world and the pilot candidate; the pilot
        // is no EXPERIMENTAL candidate yet, so the campaign stops there.
        for (String gate : List.of("artifact", "runtime", "world", "candidate")) {
            assertTrue(journaled.gateMatrix().get(gate).startsWith("PASS"), gate);
        }
        assertTrue(journaled.gateMatrix().get("lifecycle.experimental").startsWith("FAIL|"));
        String status = run("ao2 trusted-evidence status");
        assertEquals("trusted-evidence " + journaled.campaignId() + " " + journaled.state() + ": "
                + journaled.terminalDetail(), status);
    }

    @Test
    @Order(4)
    void diagnosticExportWritesAZipWithJournalAndSnapshot() throws Exception {
        int before = operator.messages().size();
        assertTrue(run("ao2 diagnostics export").startsWith("diagnostics export ACCEPTED"));
        String done = null;
        for (int i = 0; i < 200 && done == null; i++) {
            Thread.sleep(50);
            List<String> messages = operator.messages();
            done = messages.size() > before + 1 ? messages.get(before + 1) : null;
        }
        assertNotNull(done);
        Path zip = Path.of(done.substring(done.indexOf(": ") + 2));
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            assertNotNull(archive.getEntry("persistence/experiment-journal.json"));
            String snapshot = new String(archive.getInputStream(archive.getEntry("runtime/runtime-snapshot.json"))
                    .readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(snapshot.contains("\"experimentCoordinator\"") && snapshot.contains("\"serverTickObservation\"")
                    && snapshot.contains("\"diagnostics\""), snapshot);
        }
    }

    @Test
    @Order(5)
    void secondStartRecoversTheCoordinatorsJournal() {
        String experimentId = evrivel.coordinator.latestCompletedRuntimeExperiment().orElseThrow().experimentId();
        ServerLifecycleHooks.handleServerStopped(server);
        EvriVel restarted = new EvriVel();
        ExperimentCoordinator.StartupRecoveryResult recovered = restarted.coordinator.lastRecovery();
        assertEquals(ExperimentCoordinator.StartupRecoveryStatus.TERMINAL_JOURNAL, recovered.status());
        assertEquals(experimentId, recovered.durableEntry().experimentId());
    }
}
