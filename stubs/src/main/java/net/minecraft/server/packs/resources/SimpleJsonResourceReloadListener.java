// Stand-in for the host (Minecraft 1.20.1): what the launch plugin patches, for a host that runs it.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;

/**
 * Loads the "ns:DIRECTORY/NAME.json" resources as "ns:NAME" on the background executor, then
 * applies them on the game executor. The values are the JSON texts.
 */
public abstract class SimpleJsonResourceReloadListener {
    private final String directory;

    protected SimpleJsonResourceReloadListener(String directory) {
        this.directory = directory;
    }

    public CompletableFuture<Void> reload(Map<ResourceLocation, Resource> resources, Executor background, Executor game) {
        return CompletableFuture.supplyAsync(() -> prepare(resources), background).thenAcceptAsync(this::apply, game);
    }

    protected Map<ResourceLocation, String> prepare(Map<ResourceLocation, Resource> resources) {
        final Map<ResourceLocation, String> texts = new HashMap<>();
        final String prefix = directory + "/";
        for (Map.Entry<ResourceLocation, Resource> e : resources.entrySet()) {
            final String file = e.getKey().toString();
            final int colon = file.indexOf(':');
            final String path = file.substring(colon + 1);
            if (!path.startsWith(prefix) || !path.endsWith(".json")) continue;
            final String id = file.substring(0, colon + 1) + path.substring(prefix.length(), path.length() - ".json".length());
            // A read failure here throws and fails the whole reload, unlike Minecraft, which logs
            // the file that it couldn't parse and goes on.
            try (InputStream in = e.getValue().open()) {
                // Keeps the raw text, unlike Minecraft, which parses each file with Gson into a
                // JsonElement.
                texts.put(new ResourceLocation(id), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException ex) {
                throw new UncheckedIOException("Couldn't read data file " + id + " from " + file, ex);
            }
        }
        return texts;
    }

    protected abstract void apply(Map<ResourceLocation, String> texts);
}
