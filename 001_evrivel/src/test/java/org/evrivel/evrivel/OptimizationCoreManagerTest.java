/*
 * Drives OptimizationCoreManager's client handlers with stub game objects in a temp game folder
 * and checks what they write under adaptive_lua_modules and what they do to loaded chunks. loadMod
 * puts the nested client subscribers on the game bus, and ticking the stub client through runTick
 * sets the cycle going once a world is joined. Steps run on the manager's threads, so each check
 * polls files for up to ten seconds, and the ordered tests share the manager's state.
 */
package org.evrivel.evrivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;
import org.luaj.vm2.lib.jse.JsePlatform;

/** The handlers keep static state (counters, cycle step, game folder), so the tests run in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OptimizationCoreManagerTest {
    // The manager's own worker threads may still write here after the last test, so JUnit leaves it in place.
    @TempDir(cleanup = CleanupMode.NEVER) static Path gameDir;

    @BeforeAll
    static void loadMod() {
        // Set before any handler runs, so the manager writes under the temp folder.
        System.setProperty("evrivel.gameDir", gameDir.toString());
        // As Forge does on a client: each client subscriber of the FORGE bus goes on the game bus
        for (Class<?> type : OptimizationCoreManager.class.getDeclaredClasses()) {
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            // Only nested classes marked for the FORGE bus that list Dist.CLIENT are registered;
            // any other subscriber is skipped.
            if (sub != null && sub.bus() == Mod.EventBusSubscriber.Bus.FORGE
                    && Arrays.asList(sub.value()).contains(Dist.CLIENT)) {
                MinecraftForge.EVENT_BUS.register(type);
            }
        }
    }

    @Test
    @Order(1)
    void aTickWithNoWorldDoesNothing() {
        // joinWorld is not used, so no level or player is assigned; 80 ticks, two steps' worth,
        // must still create nothing.
        Minecraft mc = new Minecraft(gameDir.toFile());
        tick(mc, 80);
        assertFalse(Files.exists(gameDir.resolve("adaptive_lua_modules")));
    }

    @Test
    @Order(2)
    void clientTicksRunTheLuaModuleCycle() throws Exception {
        // A player at 8,64,12 with ping 42 moving 0.5 along Z, two entities, two chunks of 24
        // blocks and 7 particles feed the expected metrics.
        Minecraft mc = joinWorld(0F);
        mc.f_91074_.setDeltaMovement(new Vec3(0, 0, 0.5));
        for (double x : new double[] {10, 200}) {
            Entity entity = new Entity(UUID.randomUUID(), 1.62F);
            entity.setPos(x, 64, 12);
            mc.f_91073_.addEntity(entity);
        }
        mc.f_91073_.m_7726_().add(0, 0, new LevelChunk(24));
        mc.f_91073_.m_7726_().add(1, 0, new LevelChunk(24));
        mc.f_91061_.particleCount = 7;
        Files.createDirectories(gameDir.resolve("mods"));
        Files.writeString(gameDir.resolve("mods/a.jar"), "");
        Path base = gameDir.resolve("adaptive_lua_modules");
        Path principal = base.resolve("principal");
        Path generated = base.resolve("generated");
        Path metrics = base.resolve("metrics.txt");

        tick(mc, 1); // the cycle starts on the first tick in a world, then takes a step every 40 ticks
        await(() -> Files.isDirectory(principal));
        tick(mc, 39);
        // Ticks total 40 when ping appears, 80 when particles appear and 120 when the five
        // baseline modules exist.
        await(() -> read(metrics).contains("ping="));
        tick(mc, 40);
        await(() -> read(metrics).contains("particles="));
        tick(mc, 40);
        await(() -> generated.toFile().list().length == 5);

        // blocks=48 is two chunks of 24, chunkDensity=24.0 matches 24 in each, ping=42 comes from
        // joinWorld, installedMods=1 from the one jar and particles=7 from particleCount; fps,
        // memory and events vary, hence the regex.
        assertTrue(read(metrics).matches("fps=\\d+\nentities=2\nmemoryMB=\\d+\nblocks=48\nchunkDensity=24.0\n"
                + "playerSpeed=0.5\ncameraYaw=0.0\nguiOpen=false\nevents=\\d+\ncull=1\ninstalledMods=1\n"
                + "ping=42\nparticles=7\n"), read(metrics));
        assertEquals(Set.of("MainOptimization_network.lua", "MainOptimization_entities.lua", "MainOptimization_fps.lua",
                "MainOptimization_baseline.lua", "MainOptimization_chunk_visibility.lua"),
                Set.of(generated.toFile().list()));

        Path seed = generated.resolve("Seed.lua");
        Path ran = gameDir.resolve("ran.txt");
        // Once this file and the two extra modules are placed, the next step must append a
        // mutation marker to both modules.
        Files.writeString(principal.resolve("MainOptimization_mutate.lua"), "-- mutation is on\n");
        // Seed.lua writes ran.txt when run, so that file later proves the mutated module was
        // executed.
        Files.writeString(seed, "local f = io.open(\"" + ran + "\", \"w\")\nf:write(\"ran\")\nf:close()\n");
        Path probe = generated.resolve("Probe.lua");
        // Probe has no code, so the appended mutation text alone must load and run as valid Lua,
        // which the loadfile call checks.
        Files.writeString(probe, "-- a module with no code\n");
        tick(mc, 40);
        await(() -> read(seed).contains("-- Mutation: adaptive"));
        await(() -> read(probe).contains("-- Mutation: adaptive"));
        JsePlatform.standardGlobals().loadfile(probe.toString()).call(); // its mutation runs without a Lua error
        tick(mc, 40);
        // Tick 240 mutates the principal module, and tick 280 leaves three Branch_MainOpt_ files.
        await(() -> read(principal.resolve("MainOptimization.lua")).contains("-- Mutation: adaptive"));
        tick(mc, 40);
        await(() -> generated.toFile().list((d, n) -> n.startsWith("Branch_MainOpt_")).length == 3);
        tick(mc, 80); // replacement by score, then every module is run
        await(() -> read(ran).equals("ran"));
    }

    @Test
    @Order(3)
    void afterTheSkyLoadedChunksOutsideTheViewAreMarkedUnsaved() {
        Minecraft mc = joinWorld(180F); // facing -Z
        mc.f_91073_.setBlock(new BlockPos(8, 65, 6), new BlockState(true)); // hides chunk 0,-5
        Map<String, LevelChunk> loaded = new TreeMap<>();
        // The player stands in chunk 0,0 facing -Z: 0,-3 and -2,-5 stay saved, while 0,-5 is
        // hidden by the block, 0,3 lies behind, 3,0 to the side and 0,-12 farthest ahead.
        for (String xz : new String[] {"0,0", "0,-3", "-2,-5", "0,-5", "0,3", "3,0", "0,-12"}) {
            String[] p = xz.split(",");
            loaded.put(xz, new LevelChunk(24));
            mc.f_91073_.m_7726_().add(Integer.parseInt(p[0]), Integer.parseInt(p[1]), loaded.get(xz));
        }

        tick(mc, 40); // the culler takes the view once every 40 ticks
        // The render stage is posted by hand after the ticks, as the render pass would raise it.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY));

        assertEquals(Set.of("0,-5", "0,3", "3,0", "0,-12"), loaded.entrySet().stream()
                .filter(e -> e.getValue().isUnsaved()).map(Map.Entry::getKey).collect(Collectors.toSet()));
    }

    /**
     * Each call makes a new client with a fresh level and a local player at 8,64,12 turned to the
     * given yaw.
     */
    private static Minecraft joinWorld(float yaw) {
        Minecraft mc = new Minecraft(gameDir.toFile());
        ClientPacketListener connection = new ClientPacketListener();
        LocalPlayer player = new LocalPlayer(UUID.randomUUID(), connection);
        player.setPos(8, 64, 12);
        player.setYRot(yaw);
        // Keyed by the player's own m_20148_ value, so this player's ping reads as 42.
        connection.addPlayerInfo(player.m_20148_(), new PlayerInfo(42));
        mc.f_91073_ = new ClientLevel();
        mc.f_91074_ = player;
        return mc;
    }

    private static void tick(Minecraft mc, int ticks) {
        for (int i = 0; i < ticks; i++) mc.runTick(false);
    }

    /** The cycle's steps run on the manager's own threads. */
    private static void await(BooleanSupplier done) {
        // Polls every 10 ms and fails with "timed out" once ten seconds pass without the condition
        // holding.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            // A missing or unreadable file reads as empty, so a wait on its content keeps polling
            // until it appears.
            return "";
        }
    }
}
