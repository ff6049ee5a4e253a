/*
 * Writes boundary-approved knowledge envelopes as write-once files named by their content
 * identity, and reads them back with canonical checks. persist checks the assessment, strips the
 * envelope's last component, encodes the result and creates the file under a per-path lock. An
 * existing file is accepted only if its text matches exactly. reopen resolves the same file name
 * and requires both the identity and the re-encoded text to match what is stored. Failures come
 * back as BLOCKED results rather than exceptions.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Crash-safe export/reload of already admitted candidate knowledge. It carries
 * no local causal/productive authority and never bypasses the shared-knowledge boundary validator.
 */
public final class CanonicalSharedKnowledgeExportStore {
    public static final int SCHEMA_VERSION = 1;
    public static final Path RELATIVE_DIRECTORY =
            Path.of("evrivel", "shared-knowledge", "export");
    /**
     * Static, so every store in the JVM that resolves the same normalized path shares one monitor;
     * entries are never removed.
     */
    private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();
    private final Path directory;

    public enum Status { PERSISTED, ALREADY_PERSISTED, FOUND, ABSENT, BLOCKED }

    public record Result(Status status, SharedKnowledgeBoundary.KnowledgeEnvelope envelope,
            Path path, String detail) {
        /**
         * Every result needs a non-blank detail; envelope and path may be null, as in blocked
         * results made before a path exists.
         */
        public Result {
            if (status == null || detail == null || detail.isBlank()) {
                throw new IllegalArgumentException("status and detail are required");
            }
        }
    }

    public CanonicalSharedKnowledgeExportStore(Path instanceRoot) {
        if (instanceRoot == null) throw new IllegalArgumentException("instanceRoot is required");
        // Resolving against the normalized absolute root gives two stores for the same root equal
        // paths, so they share lock entries.
        directory = instanceRoot.toAbsolutePath().normalize().resolve(RELATIVE_DIRECTORY);
    }

    private CanonicalSharedKnowledgeExportStore(Path exactDirectory, boolean exact) {
        if (!exact || exactDirectory == null) throw new IllegalArgumentException("exact directory required");
        directory = exactDirectory.toAbsolutePath().normalize();
    }

    public static CanonicalSharedKnowledgeExportStore fromExactDirectory(Path exactDirectory) {
        return new CanonicalSharedKnowledgeExportStore(exactDirectory, true);
    }

    public Path directory() { return directory; }

    public Result persist(SharedKnowledgeBoundary.BoundaryAssessment approved) {
        // All four conditions must hold; a null, ineligible, envelope-less or authority-granting
        // assessment is blocked before any path or lock is touched.
        if (approved == null
                || approved.eligibility()
                        != SharedKnowledgeBoundary.ImportEligibility.ELIGIBLE_AS_CANDIDATE_KNOWLEDGE
                || approved.envelope() == null || approved.grantsProductiveAuthority()) {
            return blocked(null, null, "only boundary-approved candidate knowledge is exportable");
        }
        SharedKnowledgeBoundary.KnowledgeEnvelope sanitized = sanitize(approved.envelope());
        Path path = path(sanitized.knowledgeIdentity());
        String encoded = SharedKnowledgeEnvelopeCodec.encode(sanitized);
        Object lock = LOCKS.computeIfAbsent(path, ignored -> new Object());
        synchronized (lock) {
            try {
                Files.createDirectories(directory);
                // Within this process the lock makes this check and the create below one step per
                // path.
                if (Files.exists(path)) return replay(path, sanitized, encoded);
                // CREATE_NEW fails if the file appeared after the check, for example written by
                // another process; that case goes to replay instead of overwriting.
                try (FileChannel channel = FileChannel.open(path,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                    var bytes = StandardCharsets.UTF_8.encode(encoded);
                    while (bytes.hasRemaining()) channel.write(bytes);
                    // Forces content and metadata to storage before PERSISTED is returned.
                    channel.force(true);
                } catch (FileAlreadyExistsException race) {
                    return replay(path, sanitized, encoded);
                }
                return new Result(Status.PERSISTED, sanitized, path,
                        "canonical immutable export envelope persisted");
            } catch (IOException | RuntimeException failure) {
                return blocked(sanitized, path,
                        "export persistence failed closed: " + failure.getClass().getSimpleName());
            }
        }
    }

    public Result reopen(String knowledgeIdentity) {
        Path path;
        try {
            path = path(knowledgeIdentity);
        } catch (RuntimeException invalid) {
            return blocked(null, null, "invalid knowledge identity");
        }
        if (!Files.exists(path)) {
            return new Result(Status.ABSENT, null, path, "export envelope is absent");
        }
        try {
            var envelope = SharedKnowledgeEnvelopeCodec.decode(Files.readString(path));
            // Comparing the re-encoded envelope with the file text rejects a file that decodes but
            // is not canonical, as well as one stored under another identity's name.
            if (!knowledgeIdentity.equals(envelope.knowledgeIdentity())
                    || !SharedKnowledgeEnvelopeCodec.encode(envelope).equals(Files.readString(path))) {
                return blocked(envelope, path, "non-canonical or conflicting export envelope");
            }
            return new Result(Status.FOUND, envelope, path, "canonical export envelope reopened");
        } catch (IOException | RuntimeException failure) {
            return blocked(null, path, "corrupt or torn export envelope");
        }
    }

    private Result replay(Path path, SharedKnowledgeBoundary.KnowledgeEnvelope expected,
                          String encoded) {
        try {
            String existing = Files.readString(path);
            var decoded = SharedKnowledgeEnvelopeCodec.decode(existing);
            // Both the exact text and the decoded value must match; a same-named file with other
            // content is a conflict, not a duplicate.
            if (existing.equals(encoded) && decoded.equals(expected)) {
                return new Result(Status.ALREADY_PERSISTED, decoded, path,
                        "exact knowledge identity already persisted");
            }
            return blocked(expected, path, "knowledge identity conflicts with durable facts");
        } catch (IOException | RuntimeException failure) {
            return blocked(expected, path, "existing export envelope is corrupt or torn");
        }
    }

    private static SharedKnowledgeBoundary.KnowledgeEnvelope sanitize(
            SharedKnowledgeBoundary.KnowledgeEnvelope envelope) {
        // Keeps the first six components as they are and replaces the last with an empty list, so
        // the exported envelope never includes it.
        return new SharedKnowledgeBoundary.KnowledgeEnvelope(
                envelope.schemaVersion(), envelope.knowledgeIdentity(),
                envelope.sourceInstanceFingerprint(), envelope.provenance(),
                envelope.candidateDescriptor(), envelope.exactContext(), List.of());
    }

    private Path path(String identity) {
        // Only sha256: followed by exactly 64 lowercase hex digits passes. The prefix is dropped,
        // so the file name is the 64 digits plus .knowledge.json, directly inside the directory.
        if (identity == null || !identity.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid knowledge identity");
        }
        return directory.resolve(identity.substring("sha256:".length()) + ".knowledge.json");
    }

    private static Result blocked(SharedKnowledgeBoundary.KnowledgeEnvelope envelope,
                                  Path path, String detail) {
        return new Result(Status.BLOCKED, envelope, path, detail);
    }
}
