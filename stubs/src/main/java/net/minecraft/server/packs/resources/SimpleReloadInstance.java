// Stand-in for the host (Minecraft 1.20.1): what the launch plugin patches, for a host that runs it.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;

/** One reload of the given listeners over the given resources; it starts when constructed. */
public class SimpleReloadInstance {
    private final CompletableFuture<Void> allDone;

    public SimpleReloadInstance(List<SimpleJsonResourceReloadListener> listeners, Map<ResourceLocation, Resource> resources, Executor background, Executor game) {
        final CompletableFuture<?>[] futures = new CompletableFuture<?>[listeners.size()];
        for (int i = 0; i < futures.length; i++) {
            // Nothing makes the listeners wait for each other, so each one applies as soon as its
            // own prepare finishes, unlike Minecraft, which waits until every listener has
            // prepared.
            futures[i] = listeners.get(i).reload(resources, background, game);
        }
        this.allDone = CompletableFuture.allOf(futures);
    }

    public CompletableFuture<?> done() {
        return allDone;
    }
}
