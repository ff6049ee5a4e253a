package org.evrivel.experiment;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Durable, append-only set of accepted imported knowledge envelopes beneath the AO state root.
 * Each envelope is kept in canonical codec form as one immutable file named by its knowledge
 * identity. Imported records are read-only facts and never grant productive authority.
 */
public final class DurableImportedKnowledgeSource {
    public static final String POLICY_VERSION = "durable-imported-knowledge-v1";
    public static final Path RELATIVE_DIRECTORY = Path.of("shared-knowledge", "imported-knowledge");
    /** Per-file monitors shared by every source in the JVM; entries are never removed. */
    private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();
    private static final String FILE_PATTERN = "[0-9a-f]{64}\\.knowledge\\.json";

    public enum Status { STORED, ALREADY_STORED, CONFLICT, BLOCKED }

    public enum InspectionStatus { READY, EMPTY, BLOCKED }

    public record ImportedKnowledgeRecord(
            String knowledgeIdentity, SharedKnowledgeBoundary.KnowledgeEnvelope envelope) {
        public ImportedKnowledgeRecord {
            if (envelope == null || !envelope.knowledgeIdentity().equals(knowledgeIdentity)) {
                throw new IllegalArgumentException("imported record identity mismatch");
            }
        }
    }

    public record Result(Status status, ImportedKnowledgeRecord record, Path path, String detail) {
        public Result {
            if (status == null || detail == null || detail.isBlank()) {
                throw new IllegalArgumentException("status and detail are required");
            }
        }
    }

    public record Inspection(
            InspectionStatus status,
            List<ImportedKnowledgeRecord> records,
            String identity,
            String detail) {
        public Inspection {
            if (status == null || identity == null || detail == null) {
                throw new IllegalArgumentException("complete inspection required");
            }
            records = List.copyOf(records == null ? List.of() : records);
        }
    }

    private final Path directory;

    private DurableImportedKnowledgeSource(Path directory) {
        this.directory = directory;
    }

    public static DurableImportedKnowledgeSource fromAoStateRoot(Path aoStateRoot) {
        if (aoStateRoot == null) throw new IllegalArgumentException("AO state root required");
        return new DurableImportedKnowledgeSource(
                aoStateRoot.toAbsolutePath().normalize().resolve(RELATIVE_DIRECTORY));
    }

    public Path directory() {
        return directory;
    }

    /**
     * Stores the envelope of an import-eligible validation result. An existing file is never
     * overwritten: identical canonical bytes are ALREADY_STORED, different bytes are a CONFLICT.
     */
    public Result store(CanonicalSharedKnowledgeImportValidator.Result validated) {
        if (validated == null || validated.candidateFacts() == null
                || (validated.status()
                        != CanonicalSharedKnowledgeImportValidator.Status.IMPORT_ELIGIBLE_AS_CANDIDATE
                        && validated.status()
                        != CanonicalSharedKnowledgeImportValidator.Status.IMPORT_ELIGIBLE_AS_HINT)) {
            return new Result(Status.BLOCKED, null, null,
                    "only import-eligible validated knowledge is storable");
        }
        SharedKnowledgeBoundary.KnowledgeEnvelope envelope = validated.candidateFacts();
        Path path;
        String encoded;
        try {
            path = path(envelope.knowledgeIdentity());
            encoded = SharedKnowledgeEnvelopeCodec.encode(envelope);
        } catch (RuntimeException invalid) {
            return new Result(Status.BLOCKED, null, null, "invalid imported knowledge envelope");
        }
        ImportedKnowledgeRecord record =
                new ImportedKnowledgeRecord(envelope.knowledgeIdentity(), envelope);
        synchronized (LOCKS.computeIfAbsent(path, ignored -> new Object())) {
            if (Files.exists(path)) return replay(path, record, encoded);
            Path temporary = null;
            try {
                Files.createDirectories(directory);
                // Written to a temporary file in the same directory and forced, then moved into
                // place, so a file under the final name is always complete.
                temporary = Files.createTempFile(directory, "import-", ".tmp");
                try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                    var bytes = StandardCharsets.UTF_8.encode(encoded);
                    while (bytes.hasRemaining()) channel.write(bytes);
                    channel.force(true);
                }
                try {
                    Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    Files.move(temporary, path);
                }
                return new Result(Status.STORED, record, path,
                        "imported knowledge stored without authority");
            } catch (FileAlreadyExistsException race) {
                return replay(path, record, encoded);
            } catch (IOException | RuntimeException failure) {
                return new Result(Status.BLOCKED, record, path,
                        "import persistence failed closed: " + failure.getClass().getSimpleName());
            } finally {
                if (temporary != null) {
                    try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
                }
            }
        }
    }

    public Inspection inspectAll() {
        return inspect("");
    }

    public Inspection inspectCandidate(String candidateId) {
        if (candidateId == null || candidateId.isBlank()) {
            return blocked("candidate:", "candidate id required");
        }
        return inspect(candidateId);
    }

    /**
     * Read-only. Every stored file must decode, carry the identity its name states and re-encode
     * to exactly the stored bytes; a single failing file blocks the whole inspection.
     */
    private Inspection inspect(String candidateId) {
        String scope = candidateId.isEmpty() ? "all" : "candidate:" + candidateId;
        if (!Files.isDirectory(directory)) {
            return complete(scope, List.of());
        }
        TreeMap<String, ImportedKnowledgeRecord> records = new TreeMap<>();
        try (Stream<Path> stream = Files.list(directory)) {
            List<Path> files = stream
                    .filter(path -> path.getFileName().toString().matches(FILE_PATTERN))
                    .sorted()
                    .toList();
            for (Path file : files) {
                String name = file.getFileName().toString();
                String identity = "sha256:" + name.substring(0, 64);
                String text = Files.readString(file, StandardCharsets.UTF_8);
                SharedKnowledgeBoundary.KnowledgeEnvelope envelope =
                        SharedKnowledgeEnvelopeCodec.decode(text);
                if (!identity.equals(envelope.knowledgeIdentity())
                        || !SharedKnowledgeEnvelopeCodec.encode(envelope).equals(text)) {
                    return blocked(scope, "non-canonical or misnamed imported envelope");
                }
                if (candidateId.isEmpty()
                        || candidateId.equals(envelope.candidateDescriptor().candidateId().value())) {
                    records.put(identity, new ImportedKnowledgeRecord(identity, envelope));
                }
            }
        } catch (IOException | RuntimeException failure) {
            return blocked(scope, "corrupt, torn or forged imported envelope");
        }
        return complete(scope, List.copyOf(records.values()));
    }

    private static Inspection complete(String scope, List<ImportedKnowledgeRecord> records) {
        InspectionStatus status = records.isEmpty() ? InspectionStatus.EMPTY : InspectionStatus.READY;
        StringBuilder out = new StringBuilder(256 + records.size() * 80);
        ContractValues.appendCanonical(out, "policy", POLICY_VERSION);
        ContractValues.appendCanonical(out, "scope", scope);
        ContractValues.appendCanonical(out, "status", status.name());
        records.forEach(record ->
                ContractValues.appendCanonical(out, "knowledge", record.knowledgeIdentity()));
        return new Inspection(status, records, "sha256:" + ContractValues.sha256(out.toString()),
                records.isEmpty() ? "no imported knowledge stored" : "imported knowledge inspected");
    }

    private static Inspection blocked(String scope, String detail) {
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "policy", POLICY_VERSION);
        ContractValues.appendCanonical(out, "scope", scope);
        ContractValues.appendCanonical(out, "status", InspectionStatus.BLOCKED.name());
        ContractValues.appendCanonical(out, "detail", detail);
        return new Inspection(InspectionStatus.BLOCKED, List.of(),
                "sha256:" + ContractValues.sha256(out.toString()), detail);
    }

    private static Result replay(Path path, ImportedKnowledgeRecord expected, String encoded) {
        try {
            String existing = Files.readString(path, StandardCharsets.UTF_8);
            SharedKnowledgeEnvelopeCodec.decode(existing);
            return existing.equals(encoded)
                    ? new Result(Status.ALREADY_STORED, expected, path,
                            "exact imported knowledge already stored")
                    : new Result(Status.CONFLICT, expected, path,
                            "knowledge identity conflicts with stored envelope");
        } catch (IOException | RuntimeException failure) {
            return new Result(Status.BLOCKED, expected, path, "stored imported envelope is corrupt");
        }
    }

    /** "sha256:<hex>" becomes "<hex>.knowledge.json"; the pattern keeps names inside the directory. */
    private Path path(String identity) {
        if (identity == null || !identity.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid knowledge identity");
        }
        return directory.resolve(identity.substring("sha256:".length()) + ".knowledge.json");
    }
}
