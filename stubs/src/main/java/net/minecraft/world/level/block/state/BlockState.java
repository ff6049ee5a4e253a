// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class BlockState {
    private final boolean redstoneConductor;

    public BlockState(boolean redstoneConductor) {
        this.redstoneConductor = redstoneConductor;
    }

    /** isRedstoneConductor */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        // Ignores level and pos, unlike Minecraft, which asks the block's predicate, and that
        // predicate may read them.
        return redstoneConductor;
    }
}
