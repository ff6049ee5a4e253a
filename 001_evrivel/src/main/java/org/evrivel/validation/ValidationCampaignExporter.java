package org.evrivel.validation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

/**
 * Writes one snapshot as a read-only JSON file named after the campaign, revision and state. It
 * touches neither the journal nor the campaign, and never replaces an existing export.
 */
public final class ValidationCampaignExporter {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path exportDirectory;

    public ValidationCampaignExporter(Path exportDirectory) {
        this.exportDirectory = exportDirectory.toAbsolutePath().normalize();
    }

    /** Example name: trusted-evidence-6-1000-r12-PASS.json. */
    public Path export(ValidationCampaignSnapshot snapshot) throws IOException {
        String name = snapshot.campaignId() + "-r" + snapshot.revision() + "-" + snapshot.state().name() + ".json";
        byte[] bytes = (GSON.toJson(snapshot.toJson()) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(exportDirectory);
        Path destination = exportDirectory.resolve(name);
        Path temporary = exportDirectory.resolve("." + name + "." + UUID.randomUUID() + ".tmp");
        boolean published = false;
        try {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                channel.force(true);
            }
            temporary.toFile().setReadOnly();
            // Without REPLACE_EXISTING the move throws FileAlreadyExistsException if the name is
            // taken; within one directory it is still a rename.
            Files.move(temporary, destination);
            published = true;
            return destination;
        } finally {
            if (!published) {
                temporary.toFile().setWritable(true);
                Files.deleteIfExists(temporary);
            }
        }
    }
}
