// Stand-in for the host (Minecraft 1.20.1): what the launch plugin patches, for a host that runs it.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** A file of a resource pack. */
public class Resource {
    private final Path file;

    public Resource(Path file) {
        this.file = file;
    }

    public InputStream open() throws IOException {
        return Files.newInputStream(file);
    }
}
