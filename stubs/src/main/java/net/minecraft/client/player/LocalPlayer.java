// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;

public class LocalPlayer extends Entity {
    public final ClientPacketListener connection;

    public LocalPlayer(UUID uuid, ClientPacketListener connection) {
        // Eye height stays at the standing 1.62 here; the game's changes with pose, such as when
        // crouching.
        super(uuid, 1.62F);
        this.connection = connection;
    }
}
