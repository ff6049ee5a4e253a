// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.commands;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Who runs a command: a player or the console of a server, with a permission level. The host
 * builds it; what is sent to it is kept in order, as chat or the console would show it.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public CommandSourceStack(MinecraftServer server, int permissionLevel) {
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // Ignores allowLogging; when it is true the game may also relay the message to operators
        // and the server log.
        messages.add(String.valueOf(message.get()));
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        messages.add(String.valueOf(message));
    }

    /** Every message sent to this source so far. */
    public List<String> messages() {
        return messages;
    }
}
