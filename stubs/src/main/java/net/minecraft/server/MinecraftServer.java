// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * A server. The host sets the public fields; {@link #tickServer} is one pass of its loop. Lifecycle
 * events go through ServerLifecycleHooks.
 */
public class MinecraftServer {
    /** tickTimes: nanoseconds of the last 100 ticks, at tickCount % 100 */
    public final long[] f_129748_ = new long[100];
    /** The world's data, or null. */
    public volatile WorldData worldData;
    /** The overworld, or null. */
    public volatile ServerLevel overworld;
    public volatile int playerCount;

    private final Path worldPath;
    private final boolean dedicated;
    private volatile int tickCount;

    public MinecraftServer(Path worldPath, boolean dedicated) {
        this.worldPath = worldPath;
        this.dedicated = dedicated;
    }

    /** One tick: START event, the tick, its time into the ring, END event. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // Does no world work and ignores hasTimeLeft, so the recorded time covers only the START
        // listeners, unlike Minecraft, which ticks its levels between the two events.
        final long start = System.nanoTime();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        final int completed = ++tickCount;
        f_129748_[completed % f_129748_.length] = System.nanoTime() - start;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** isDedicatedServer */
    public boolean m_6982_() {
        return dedicated;
    }

    /** getWorldData */
    public WorldData m_129910_() {
        return worldData;
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** getPlayerCount */
    public int m_7416_() {
        return playerCount;
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return worldPath.resolve(resource.getId());
    }
}
