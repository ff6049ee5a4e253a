/*
 * Persists the latest journal entry as one JSON line. Each commit writes a sibling temporary file,
 * forces it to disk, renames it over the journal, then forces the directory where possible. Public
 * operations are synchronized and share lastCommittedRevision, so a commit must exceed both that
 * value and the revision on disk. An unparsable file blocks commits until quarantineCorrupt moves
 * it aside, and FaultInjector throws at named commit points.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Optional;

public final class ExperimentJournalStore {

    /**
     * Listed in the order commit reaches them.
     */
    public enum CommitPoint {
        BEFORE_TEMP_WRITE,
        AFTER_TEMP_WRITE,
        AFTER_TEMP_FORCE,
        BEFORE_MOVE,
        AFTER_MOVE
    }

    @FunctionalInterface
    public interface FaultInjector {
        FaultInjector NONE = point -> {
        };

        /**
         * Throwing here aborts the commit as a real I/O failure at that point would, including
         * temp-file cleanup before the move.
         */
        void at(CommitPoint point) throws IOException;
    }

    public record CommitResult(boolean atomicMoveUsed, boolean directoryForceSupported) {
    }

    private static final Gson GSON = new Gson();

    private final Path journalPath;
    private final Path temporaryPath;
    private final FaultInjector faults;
    /**
     * This is the highest revision read or committed by this instance, and it is reset to 0 by
     * quarantine.
     */
    private long lastCommittedRevision;

    public ExperimentJournalStore(Path journalPath) {
        this(journalPath, FaultInjector.NONE);
    }

    public ExperimentJournalStore(Path journalPath, FaultInjector faults) {
        if (journalPath == null) {
            throw new IllegalArgumentException("journalPath is required");
        }
        Path fileName = journalPath.getFileName();
        if (fileName == null) {
            throw new IllegalArgumentException("journalPath must name a file");
        }
        this.journalPath = journalPath.toAbsolutePath().normalize();
        // The temp file sits beside the journal so the rename stays in one directory, e.g.
        // journal.json gets journal.json.tmp.
        this.temporaryPath = this.journalPath.resolveSibling(fileName + ".tmp");
        this.faults = faults == null ? FaultInjector.NONE : faults;
    }

    public Path path() {
        return journalPath;
    }

    public synchronized Optional<ExperimentJournalEntry> read() throws IOException {
        if (!Files.isRegularFile(journalPath)) {
            return Optional.empty();
        }
        String raw = Files.readString(journalPath, StandardCharsets.UTF_8);
        try {
            JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
            ExperimentJournalEntry entry = ExperimentJournalEntry.fromJson(json);
            // Taking the maximum keeps the floor from dropping when the file holds an older
            // revision than one this instance wrote.
            lastCommittedRevision = Math.max(lastCommittedRevision, entry.journalRevision());
            return Optional.of(entry);
        } catch (RuntimeException malformed) {
            throw new IOException("invalid experiment journal", malformed);
        }
    }

    public synchronized CommitResult commit(ExperimentJournalEntry entry) throws IOException {
        if (entry == null) {
            throw new IllegalArgumentException("entry is required");
        }
        // Reading the disk catches revisions written by another store. For example, memory 5 and
        // disk 7 give a floor of 7, so the entry needs revision 8 or more.
        long durableRevision = durableRevisionOrZero();
        long floor = Math.max(lastCommittedRevision, durableRevision);
        if (entry.journalRevision() <= floor) {
            throw new IOException("journal revision must advance beyond " + floor);
        }
        Path directory = journalPath.getParent();
        if (directory == null) {
            throw new IOException("journal has no parent directory");
        }
        Files.createDirectories(directory);
        byte[] bytes = (GSON.toJson(entry.toJson()) + System.lineSeparator())
                .getBytes(StandardCharsets.UTF_8);
        boolean moved = false;
        try {
            faults.at(CommitPoint.BEFORE_TEMP_WRITE);
            try (FileChannel channel = FileChannel.open(temporaryPath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                // A channel write may take only part of the buffer, so this loops until every byte
                // is written.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                faults.at(CommitPoint.AFTER_TEMP_WRITE);
                // The bytes are forced to disk before the rename, so the journal name never points
                // at content that has not reached the disk.
                channel.force(true);
            }
            faults.at(CommitPoint.AFTER_TEMP_FORCE);
            faults.at(CommitPoint.BEFORE_MOVE);
            boolean atomic = true;
            try {
                Files.move(temporaryPath, journalPath, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                atomic = false;
                Files.move(temporaryPath, journalPath,
                        StandardCopyOption.REPLACE_EXISTING);
            }
            moved = true;
            // This is set before the AFTER_MOVE hook because the file is already replaced, so a
            // fault there cannot let the same revision commit twice.
            lastCommittedRevision = entry.journalRevision();
            faults.at(CommitPoint.AFTER_MOVE);
            boolean directoryForce = forceDirectoryIfSupported(directory);
            return new CommitResult(atomic, directoryForce);
        } finally {
            if (!moved) {
                Files.deleteIfExists(temporaryPath);
            }
        }
    }

    /**
     * Epoch 0 gives journal.json.corrupt-1970-01-01T00-00-00Z, with colons swapped for dashes, and
     * a taken name gets -1, -2 and so on. Resetting the revision lets the next commit start again
     * from 1.
     */
    public synchronized Optional<Path> quarantineCorrupt(long epochMs) throws IOException {
        if (!Files.exists(journalPath)) {
            return Optional.empty();
        }
        long safeEpoch = Math.max(0L, epochMs);
        String stamp = Instant.ofEpochMilli(safeEpoch).toString().replace(':', '-');
        Path quarantined = journalPath.resolveSibling(
                journalPath.getFileName() + ".corrupt-" + stamp);
        int suffix = 0;
        while (Files.exists(quarantined)) {
            quarantined = journalPath.resolveSibling(
                    journalPath.getFileName() + ".corrupt-" + stamp + "-" + ++suffix);
        }
        Files.move(journalPath, quarantined, StandardCopyOption.REPLACE_EXISTING);
        lastCommittedRevision = 0L;
        return Optional.of(quarantined);
    }

    private long durableRevisionOrZero() throws IOException {
        if (!Files.isRegularFile(journalPath)) {
            return 0L;
        }
        String raw = Files.readString(journalPath, StandardCharsets.UTF_8);
        try {
            return ExperimentJournalEntry.fromJson(JsonParser.parseString(raw).getAsJsonObject())
                    .journalRevision();
        } catch (RuntimeException malformed) {
            throw new IOException("cannot overwrite invalid experiment journal", malformed);
        }
    }

    /**
     * Returns false instead of failing when the directory cannot be opened or forced, since the
     * rename already happened; other I/O errors propagate.
     */
    private static boolean forceDirectoryIfSupported(Path directory) throws IOException {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
            return true;
        } catch (UnsupportedOperationException | AccessDeniedException unsupported) {
            return false;
        }
    }
}
