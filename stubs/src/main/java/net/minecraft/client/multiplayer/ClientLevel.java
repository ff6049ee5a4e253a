// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel implements BlockGetter {
    private static final BlockState AIR = new BlockState(false);

    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private volatile long gameTime;

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
    }

    /** Advances the game time by one tick. */
    public void tickTime() {
        gameTime++;
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        return entities;
    }

    /** getChunkSource */
    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** getBlockState; air where no block was set */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Reads a flat map with no chunks or height limit; the game gives void air outside the
        // build height.
        return blocks.getOrDefault(pos, AIR);
    }
}
