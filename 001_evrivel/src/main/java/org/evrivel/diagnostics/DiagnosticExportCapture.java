/*
 * Validates and canonicalizes everything a diagnostic export needs before packaging starts, and
 * builds the coherent boundary that records which generation and data sources the export reflects.
 * The compact constructor rewrites its inputs: directories become absolute and normalized, blank
 * version texts become UNKNOWN, negative timestamps fail, and an absent probe is replaced by one
 * that returns the captured boundary. CoherentBoundary.from condenses a decision-input snapshot
 * into a boundary whose sourceIdentity hashes all eight source fields, so a later probe read can
 * be checked against the captured one with sameGenerationAndSources.
 */
package org.evrivel.diagnostics;

import java.nio.file.Path;
import java.util.Objects;

import org.evrivel.experiment.CandidateLifecycleMaterializedSnapshot;
import org.evrivel.experiment.CoherentDecisionInputSnapshot;

/**
 * Read-only export context captured before any resource is packaged.
 *
 * <p>Directories are normalized to absolute paths, blank version texts become {@code UNKNOWN},
 * and a missing coherent probe falls back to returning the captured boundary.</p>
 */
public record DiagnosticExportCapture(
        Path aoDirectory,
        Path logsDirectory,
        String runtimeSnapshotJson,
        String aoVersion,
        String minecraftVersion,
        String forgeVersion,
        String javaVersion,
        long requestedAtEpochMs,
        CoherentBoundary coherentBoundary,
        CandidateLifecycleMaterializedSnapshot lifecycleSnapshot,
        CoherentProbe coherentProbe,
        Path jarPath) {
    /**
     * Each reassignment replaces the component value before the record fields are set; zero is an
     * accepted timestamp and only negative values are rejected.
     */
    public DiagnosticExportCapture {
        aoDirectory = normalize(aoDirectory, "aoDirectory");
        logsDirectory = normalize(logsDirectory, "logsDirectory");
        runtimeSnapshotJson = Objects.requireNonNull(runtimeSnapshotJson, "runtimeSnapshotJson");
        aoVersion = text(aoVersion);
        minecraftVersion = text(minecraftVersion);
        forgeVersion = text(forgeVersion);
        javaVersion = text(javaVersion);
        if (requestedAtEpochMs < 0) {
            throw new IllegalArgumentException("invalid requestedAtEpochMs");
        }
        coherentBoundary = Objects.requireNonNull(coherentBoundary, "coherentBoundary");
        // The coherentBoundary parameter is reassigned above, so it is not effectively final and
        // cannot be captured by the lambda directly; this local copy can be.
        var capturedBoundary = coherentBoundary;
        // With the default probe, a later read returns the same boundary, so
        // sameGenerationAndSources against the captured boundary is always true.
        coherentProbe = coherentProbe == null ? () -> capturedBoundary : coherentProbe;
        // The jar path is optional: null stays null, and any other value gets the same absolute,
        // normalized form as the directories.
        jarPath = jarPath == null ? null : jarPath.toAbsolutePath().normalize();
    }

    /**
     * A supplier of a fresh boundary, read after capture so it can be compared with
     * coherentBoundary.
     */
    @FunctionalInterface
    public interface CoherentProbe {
        CoherentBoundary read();
    }

    public record CoherentBoundary(
            String status,
            boolean ready,
            boolean stale,
            long generationId,
            long lastReadyGenerationId,
            String sourceIdentity,
            String ledgerHash,
            long ledgerByteLength,
            long ledgerRecordCount,
            String knowledgePayloadHash,
            String eventLogHash,
            long eventLogByteLength,
            long eventCount,
            String lifecyclePayloadHash) {
        /**
         * Hash texts and status share the UNKNOWN fallback; ids and counts may be zero but never
         * negative.
         */
        public CoherentBoundary {
            status = text(status);
            sourceIdentity = text(sourceIdentity);
            ledgerHash = text(ledgerHash);
            knowledgePayloadHash = text(knowledgePayloadHash);
            eventLogHash = text(eventLogHash);
            lifecyclePayloadHash = text(lifecyclePayloadHash);
            if (generationId < 0
                    || lastReadyGenerationId < 0
                    || ledgerByteLength < 0
                    || ledgerRecordCount < 0
                    || eventLogByteLength < 0
                    || eventCount < 0) {
                throw new IllegalArgumentException("invalid coherent boundary");
            }
        }

        /**
         * sourceIdentity joins the raw source fields with '|' before any UNKNOWN substitution,
         * e.g. hash "ab", length 10, count 2, and so on give "ab|10|2|..." hashed as
         * "sha256:<hex>".
         */
        public static CoherentBoundary from(CoherentDecisionInputSnapshot snapshot) {
            Objects.requireNonNull(snapshot, "snapshot");
            var source = snapshot.sources();
            String canonical = source.ledgerHash() + '|' + source.ledgerByteLength()
                    + '|' + source.ledgerRecordCount() + '|' + source.knowledgePayloadHash()
                    + '|' + source.eventLogHash() + '|' + source.eventLogByteLength()
                    + '|' + source.eventCount() + '|' + source.lifecyclePayloadHash();
            return new CoherentBoundary(
                    snapshot.status().name(),
                    snapshot.ready(),
                    snapshot.stale(),
                    snapshot.generationId(),
                    snapshot.lastReadyGenerationId(),
                    "sha256:" + DiagnosticRedactor.sha256(canonical),
                    source.ledgerHash(),
                    source.ledgerByteLength(),
                    source.ledgerRecordCount(),
                    source.knowledgePayloadHash(),
                    source.eventLogHash(),
                    source.eventLogByteLength(),
                    source.eventCount(),
                    source.lifecyclePayloadHash());
        }

        /**
         * Only generation and source identity are compared; status, ready, stale and
         * lastReadyGenerationId may differ. A null argument yields false.
         */
        public boolean sameGenerationAndSources(CoherentBoundary other) {
            return other != null
                    && generationId == other.generationId
                    && sourceIdentity.equals(other.sourceIdentity);
        }
    }

    /**
     * A null path fails with IllegalArgumentException naming the component, unlike the
     * NullPointerException for runtimeSnapshotJson.
     */
    private static Path normalize(Path value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " is required");
        }
        // The caller may pass a relative or noncanonical path; always record one absolute, normalized form.
        return value.toAbsolutePath().normalize();
    }

    /**
     * Non-blank text is kept unchanged, including any leading or trailing spaces.
     */
    private static String text(String value) {
        return value == null || value.isBlank() ? "UNKNOWN" : value;
    }
}
