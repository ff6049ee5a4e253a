// Stand-in for the host (Forge 47): only what the project's code uses.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game bus: tick, server lifecycle and render events are posted here. */
    public static final IEventBus EVENT_BUS = new EventBus();
}
