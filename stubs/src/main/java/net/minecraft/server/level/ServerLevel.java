// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;

public class ServerLevel {
    private final ResourceKey<ServerLevel> dimension;

    public ServerLevel(ResourceKey<ServerLevel> dimension) {
        this.dimension = dimension;
    }

    /** dimension */
    public ResourceKey<ServerLevel> m_46472_() {
        return dimension;
    }
}
