// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new ConcurrentHashMap<>();

    public void addPlayerInfo(UUID uuid, PlayerInfo info) {
        playerInfoMap.put(uuid, info);
    }

    /** getPlayerInfo; null for a player not in the list */
    public PlayerInfo m_104949_(UUID uuid) {
        return playerInfoMap.get(uuid);
    }
}
