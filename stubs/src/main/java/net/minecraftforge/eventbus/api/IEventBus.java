// Stand-in for the host (Forge 47 event bus): only what the project's code uses.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /**
     * A Class registers its static {@code @SubscribeEvent} methods; any other object registers its
     * instance ones.
     */
    void register(Object target);

    /** Calls every listener whose event parameter accepts the event, in priority order. */
    void post(Event event);
}
