// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    private final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();

    public void add(int x, int z, LevelChunk chunk) {
        chunks.put(new ChunkPos(x, z), chunk);
    }

    /** getChunk; null for a chunk that is not loaded (the client never loads on request) */
    public LevelChunk m_62227_(int x, int z, boolean load) {
        // The load flag is ignored here, so a missing chunk always gives null; the game's client
        // cache returns its empty chunk instead of null when load is true.
        return chunks.get(new ChunkPos(x, z));
    }
}
