// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** The client; the last one constructed is the instance. */
public class Minecraft {
    private static volatile Minecraft instance;

    /** level; null while no world is joined */
    public volatile ClientLevel f_91073_;
    /** player; null while no world is joined */
    public volatile LocalPlayer f_91074_;
    /** screen; null while no screen is open */
    public volatile Screen f_91080_;
    /** gameDirectory */
    public final File f_91069_;
    /** particleEngine */
    public final ParticleEngine f_91061_ = new ParticleEngine();
    /** options */
    public final Options f_91066_ = new Options();
    /** Whether the game is paused; the host sets it. */
    public volatile boolean paused;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int fps;
    private int frames;
    private long lastFpsTime = System.currentTimeMillis();

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getConnection; null while no player is in a world */
    public ClientPacketListener m_91403_() {
        final LocalPlayer player = f_91074_;
        return player == null ? null : player.connection;
    }

    /** isSingleplayer: no integrated server runs in this stand-in */
    public boolean m_257720_() {
        return false;
    }

    /** isPaused */
    public boolean m_91104_() {
        return paused;
    }

    /** getFps: frames counted over the last whole second */
    public int m_260875_() {
        return fps;
    }

    /** Runs the task now on the client thread (the one that built the client), else at the start of its next pass of the loop. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** One pass of the client loop: queued tasks, a game tick, then a frame. */
    public void runTick(boolean renderLevel) {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        final ClientLevel level = f_91073_;
        if (level != null) level.tickTime();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // Only the AFTER_SKY stage is posted here; Forge posts a RenderLevelStageEvent for each of
        // many stages of every frame.
        if (renderLevel && f_91073_ != null) {
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY));
        }
        frames++;
        final long now = System.currentTimeMillis();
        if (now - lastFpsTime >= 1000L) {
            fps = frames;
            frames = 0;
            lastFpsTime = now;
        }
    }
}
