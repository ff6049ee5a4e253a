/*
 * Holds the finished description of a diagnostic bundle and renders it as pretty-printed UTF-8
 * JSON. The constructor takes copies of the JSON sections and lists, and sorts file records by
 * entry name, so later changes by the caller and the order records arrived in do not change the
 * output. toJsonBytes writes fixed schema and flag fields, then the stored sections, warnings and
 * one object per FileRecord from FileRecord.toJson.
 */
package org.evrivel.diagnostics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stable JSON serializer for a diagnostic bundle manifest; file records are ordered by entry name. */
public final class DiagnosticManifest {
    /**
     * Written into every manifest as schemaVersion.
     */
    public static final int SCHEMA_VERSION = 1;
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    private final String bundleId;
    private final long requestedAtEpochMs;
    private final long capturedAtEpochMs;
    private final long completedAtEpochMs;
    private final String status;
    private final JsonObject environment;
    private final JsonObject identities;
    private final JsonObject summary;
    private final JsonObject limits;
    private final List<String> warnings;
    private final List<FileRecord> files;

    public DiagnosticManifest(
            String bundleId,
            long requestedAtEpochMs,
            long capturedAtEpochMs,
            long completedAtEpochMs,
            String status,
            JsonObject environment,
            JsonObject identities,
            JsonObject summary,
            JsonObject limits,
            List<String> warnings,
            List<FileRecord> files) {
        this.bundleId = bundleId;
        this.requestedAtEpochMs = requestedAtEpochMs;
        this.capturedAtEpochMs = capturedAtEpochMs;
        this.completedAtEpochMs = completedAtEpochMs;
        this.status = status;
        // Deep copies keep later edits by the caller out of the manifest; a null section fails
        // here with NullPointerException.
        this.environment = environment.deepCopy();
        this.identities = identities.deepCopy();
        this.summary = summary.deepCopy();
        this.limits = limits.deepCopy();
        // List.copyOf rejects a null list or a null warning.
        this.warnings = List.copyOf(warnings);
        var ordered = new ArrayList<>(files);
        // List.sort is stable, so records with a duplicate entryName keep their given order; a
        // null entryName fails the sort.
        ordered.sort(Comparator.comparing(FileRecord::entryName));
        this.files = List.copyOf(ordered);
    }

    /**
     * Builds a new tree on each call; for equal inputs the bytes are the same because every key is
     * added in a fixed order.
     */
    public byte[] toJsonBytes() {
        var root = new JsonObject();
        root.addProperty("schema", "ao-diagnostic-bundle");
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("bundleId", bundleId);
        root.addProperty("requestedAtEpochMs", requestedAtEpochMs);
        root.addProperty("capturedAtEpochMs", capturedAtEpochMs);
        root.addProperty("completedAtEpochMs", completedAtEpochMs);
        root.addProperty("status", status);
        root.addProperty("readOnly", true);
        root.addProperty("offlineBundle", true);
        // The manifest is not one of its own file records, so no hash of it appears in the file
        // list.
        root.addProperty("manifestIntegrity", "SELF_EXCLUDED_FROM_FILE_HASH_LIST");
        root.add("environment", environment);
        root.add("identities", identities);
        root.add("summary", summary);
        root.add("limits", limits);
        var warningArray = new JsonArray();
        warnings.forEach(warningArray::add);
        root.add("warnings", warningArray);
        var fileArray = new JsonArray();
        for (var file : files) {
            fileArray.add(file.toJson());
        }
        root.add("files", fileArray);
        // The trailing separator is the platform's, so the final bytes end in "\r\n" on Windows
        // and "\n" elsewhere.
        return (GSON.toJson(root) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Original and packaged size and hash are kept separately because redaction or truncation can
     * make them differ.
     */
    public record FileRecord(
            String entryName,
            String role,
            boolean required,
            String sourceStatus,
            long originalBytes,
            String originalSha256,
            long packagedBytes,
            String packagedSha256,
            boolean redacted,
            boolean truncated,
            boolean changedDuringCapture,
            String selection) {
        /**
         * A null string component becomes JSON null, which the shared Gson instance, without
         * serializeNulls, leaves out of the written object.
         */
        JsonObject toJson() {
            var out = new JsonObject();
            out.addProperty("entryName", entryName);
            out.addProperty("role", role);
            out.addProperty("required", required);
            out.addProperty("sourceStatus", sourceStatus);
            out.addProperty("originalBytes", originalBytes);
            out.addProperty("originalSha256", originalSha256);
            out.addProperty("packagedBytes", packagedBytes);
            out.addProperty("packagedSha256", packagedSha256);
            out.addProperty("redacted", redacted);
            out.addProperty("truncated", truncated);
            out.addProperty("changedDuringCapture", changedDuringCapture);
            out.addProperty("selection", selection);
            return out;
        }
    }
}
