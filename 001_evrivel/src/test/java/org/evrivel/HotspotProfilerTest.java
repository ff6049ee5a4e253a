/*
 * Checks the hotspot profiler's live JSON snapshot in two scenarios: server-thread attribution and
 * the client pipeline's gate counters. Each scenario is a public static Runnable handed to
 * EvriVelHooksTest.runPatched by its test, so its body runs under that loader rather than in the
 * test method. The helpers role and names search the snapshot's roles array and its nested lists
 * for one matching string.
 */
package org.evrivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import examplemod.BusyWork;

import java.io.File;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Runs each scenario through EvriVelHooksTest's loader, so the stand-in loops call the patched-in boundaries. */
class HotspotProfilerTest {

    /** A server loop whose ticks spend their time in another mod's method. */
    public static final class ServerLoopScenario implements Runnable {
        @Override
        public void run() {
            // Started before the first tick, so every tick of the loop can be sampled.
            EvriVel.HotspotProfiler.start();
            MinecraftServer server = new MinecraftServer(Path.of("world"), true);
            // A 20-second deadline: the loop ticks and spins in BusyWork until the SERVER_MAIN
            // role names BusyWork among its targets; if time runs out, the assertion after the
            // loop fails and prints the role's JSON.
            long deadline = System.nanoTime() + 20_000_000_000L;
            JsonObject role;
            do {
                server.tickServer(() -> true);
                BusyWork.spin(2_000_000);
                role = role("SERVER_MAIN");
            } while (!names(role, "targets", "identity", "className", BusyWork.class.getName())
                    && System.nanoTime() < deadline);
            assertTrue(names(role, "targets", "identity", "className", BusyWork.class.getName()), role.toString());
            // Its owner is no loaded mod, so the group is named after the class's package.
            assertTrue(names(role, "groups", "group", "ownerModId", "examplemod"), role.toString());
        }
    }

    /** A client loop refused by each client gate, then sampled once and refused within the interval. */
    public static final class ClientGateScenario implements Runnable {
        @Override
        public void run() {
            EvriVel.HotspotProfiler.start();
            // Called before any Minecraft exists, the first of six crossings: this one is refused
            // as client-inactive, the runTick with no level as no-world, the paused one as paused,
            // then one is accepted and the last falls within the interval.
            EvriVel.ao2_onClientLoopBoundary();
            Minecraft client = new Minecraft(new File("."));
            client.runTick(false);
            client.f_91073_ = new ClientLevel();
            client.paused = true;
            client.runTick(false);
            client.paused = false;
            client.runTick(false);
            client.runTick(false);
            JsonObject pipeline = EvriVel.HotspotProfiler.liveSnapshotJson().getAsJsonObject("pipeline")
                    .getAsJsonObject("client");
            assertEquals(1L, pipeline.get("rejectedClientInactiveCount").getAsLong(), pipeline.toString());
            assertEquals(1L, pipeline.get("rejectedNoWorldCount").getAsLong(), pipeline.toString());
            assertEquals(1L, pipeline.get("rejectedPausedCount").getAsLong(), pipeline.toString());
            // Three, one for each of the three gate refusals counted above.
            assertEquals(3L, pipeline.get("rejectedOtherGateCount").getAsLong(), pipeline.toString());
            assertEquals(1L, pipeline.get("enqueueAcceptedCount").getAsLong(), pipeline.toString());
            assertEquals(1L, pipeline.get("rejectedByIntervalCount").getAsLong(), pipeline.toString());
        }
    }

    /**
     * Returns the first role whose threadRole equals the name; when none matches it throws an
     * AssertionError carrying the name, so a missing role fails the scenario instead of yielding
     * null.
     */
    private static JsonObject role(String name) {
        for (JsonElement role : EvriVel.HotspotProfiler.liveSnapshotJson().getAsJsonArray("roles")) {
            if (name.equals(role.getAsJsonObject().get("threadRole").getAsString())) return role.getAsJsonObject();
        }
        throw new AssertionError(name);
    }

    /**
     * Entries without the member object are skipped; once the member exists, its key is expected
     * to be present.
     */
    private static boolean names(JsonObject role, String list, String member, String key, String value) {
        for (JsonElement entry : role.getAsJsonArray(list)) {
            JsonObject named = entry.getAsJsonObject().getAsJsonObject(member);
            if (named != null && value.equals(named.get(key).getAsString())) return true;
        }
        return false;
    }

    @Test
    void serverLoopSamplesAreAttributedToTheClassItRuns() throws Exception {
        EvriVelHooksTest.runPatched(ServerLoopScenario.class);
    }

    @Test
    void clientGatesAndTheSamplingIntervalRefuseAndAreCounted() throws Exception {
        EvriVelHooksTest.runPatched(ClientGateScenario.class);
    }
}
