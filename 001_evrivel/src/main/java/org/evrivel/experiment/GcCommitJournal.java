/*
 * Keeps a two-step intent/complete journal in a single file of at most two JSON lines, each
 * carrying a SHA-256 identity over state, request, item and target. intent creates the file with
 * an INTENT line, and complete appends a COMPLETE line for the same triple. Both first call
 * inspect, which re-reads and checks the whole file. Any parse failure, identity mismatch, wrong
 * line order or changed triple reads as CORRUPT. The methods synchronize on the instance, so calls
 * through one journal object do not interleave.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

public final class GcCommitJournal {
    public enum Health { ABSENT, READY, CORRUPT }

    /**
     * MISMATCH appears only together with CORRUPT. A READY journal is INTENT after one line and
     * COMPLETE after two.
     */
    public enum State { NONE, INTENT, COMPLETE, MISMATCH }

    public record Inspection(Health health, State state, String request, String item, String target) {}

    private final Path path;

    public GcCommitJournal(Path path) {
        if (path == null || path.getFileName() == null) {
            throw new IllegalArgumentException("journal file required");
        }
        // An absolute path with a file name always has a parent, which write needs for
        // createDirectories.
        this.path = path.toAbsolutePath().normalize();
    }

    public synchronized Inspection inspect() {
        if (!Files.exists(path)) {
            return new Inspection(Health.ABSENT, State.NONE, "", "", "");
        }
        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            // An empty or over-long file is CORRUPT. An empty file therefore also blocks intent,
            // since it fails the corrupt check.
            if (lines.isEmpty() || lines.size() > 2) {
                return new Inspection(Health.CORRUPT, State.MISMATCH, "", "", "");
            }
            String request = "";
            String item = "";
            String target = "";
            State finalState = State.NONE;
            for (int index = 0; index < lines.size(); index++) {
                JsonObject entry = JsonParser.parseString(lines.get(index)).getAsJsonObject();
                String state = entry.get("state").getAsString();
                String entryRequest = entry.get("request").getAsString();
                String entryItem = entry.get("item").getAsString();
                String entryTarget = entry.get("target").getAsString();
                String identity = entry.get("identity").getAsString();
                // The identity is recomputed from the line's own fields. For example, state
                // INTENT, request r, item i and target t hash the text "INTENT|r|i|t".
                String expected = "sha256:" + ContractValues.sha256(state + "|" + entryRequest + "|" + entryItem + "|" + entryTarget);
                if (!expected.equals(identity) || index == 0 && !state.equals("INTENT")
                        || index == 1 && !state.equals("COMPLETE")
                        || index > 0 && (!request.equals(entryRequest) || !item.equals(entryItem)
                        || !target.equals(entryTarget))) {
                    // Thrown only so that the shared catch turns it into CORRUPT.
                    throw new IOException("journal mismatch");
                }
                request = entryRequest;
                item = entryItem;
                target = entryTarget;
                finalState = state.equals("COMPLETE") ? State.COMPLETE : State.INTENT;
            }
            return new Inspection(Health.READY, finalState, request, item, target);
        } catch (Exception ignored) {
            return new Inspection(Health.CORRUPT, State.MISMATCH, "", "", "");
        }
    }

    public synchronized void intent(String request, String item, String target) throws IOException {
        // The corrupt check runs before the existence check, so a corrupt file is reported as
        // corrupt rather than as already initialized.
        if (inspect().health() == Health.CORRUPT) {
            throw new IOException("corrupt journal");
        }
        if (Files.exists(path)) {
            throw new IOException("journal already initialized");
        }
        // CREATE_NEW fails if the file appears between the existence check and this write.
        write("INTENT", request, item, target, StandardOpenOption.CREATE_NEW);
    }

    public synchronized void complete(String request, String item, String target) throws IOException {
        Inspection inspection = inspect();
        // Completion needs a READY journal in state INTENT with the identical triple. A second
        // complete fails because the state is already COMPLETE.
        if (inspection.health() != Health.READY || inspection.state() != State.INTENT
                || !inspection.request().equals(request)
                || !inspection.item().equals(item) || !inspection.target().equals(target)) {
            throw new IOException("completion without exact intent");
        }
        write("COMPLETE", request, item, target, StandardOpenOption.APPEND);
    }

    private void write(String state, String request, String item, String target,
                       StandardOpenOption mode) throws IOException {
        Files.createDirectories(path.getParent());
        JsonObject entry = new JsonObject();
        entry.addProperty("state", state);
        entry.addProperty("request", request);
        entry.addProperty("item", item);
        entry.addProperty("target", target);
        entry.addProperty("identity", "sha256:" + ContractValues.sha256(state + "|" + request + "|" + item + "|" + target));
        // The trailing newline keeps each entry on its own line for readAllLines in inspect.
        Files.writeString(path, entry + "\n", StandardCharsets.UTF_8,
                mode, StandardOpenOption.WRITE);
    }
}
