/*
 * Writes each validated knowledge envelope to its own file under the state root, in canonical
 * encoding. A file is created exclusively and forced to disk, under a JVM-wide monitor for that
 * path, and an existing file is only compared, never replaced. Inspection lists the matching files
 * in name order and checks that each decodes, matches its name and re-encodes byte for byte. It
 * then filters the envelopes by candidate id and hashes the policy, scope, status and record
 * identities into an inspection identity. Any failure during a store or an inspection yields
 * BLOCKED instead of an exception.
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
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Durable, append-only set of accepted imported knowledge envelopes beneath the AO state root.
 * Each envelope is kept in canonical codec form as one immutable file named by its knowledge
 * identity. Imported records are read-only facts and never grant productive authority.
 */
public final class DurableImportedKnowledgeSource {
    /**
     * This value enters every inspection identity, so changing it changes every identity even when
     * the stored files stay the same.
     */
    private static final String POLICY_VERSION = "durable-imported-knowledge-v1";
    private static final Path RELATIVE_DIRECTORY = Path.of("shared-knowledge", "imported-knowledge");
    /** Per-file monitors shared by every source in the JVM; entries are never removed. */
    private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();
    /**
     * Exactly 64 lowercase hex characters followed by the suffix; inspection skips any file that
     * does not match this pattern.
     */
    private static final String FILE_PATTERN = "[0-9a-f]{64}\\.knowledge\\.json";

    public enum Status { STORED, ALREADY_STORED, CONFLICT, BLOCKED }

    public enum InspectionStatus { READY, EMPTY, BLOCKED }

    public record ImportedKnowledgeRecord(
            String knowledgeIdentity, SharedKnowledgeBoundary.KnowledgeEnvelope envelope) {}

    public record Result(Status status) {}

    public record Inspection(
            InspectionStatus status, List<ImportedKnowledgeRecord> records, String identity) {}

    private final Path directory;

    /**
     * The constructor is private; instances come only from fromAoStateRoot, which fixes the
     * directory beneath the normalized root.
     */
    private DurableImportedKnowledgeSource(Path directory) {
        this.directory = directory;
    }

    public static DurableImportedKnowledgeSource fromAoStateRoot(Path aoStateRoot) {
        return new DurableImportedKnowledgeSource(
                aoStateRoot.toAbsolutePath().normalize().resolve(RELATIVE_DIRECTORY));
    }

    /**
     * Stores the envelope of an import-eligible validation result. An existing file is never
     * overwritten: identical canonical bytes are ALREADY_STORED, different bytes are a CONFLICT.
     */
    public Result store(CanonicalSharedKnowledgeImportValidator.Result validated) {
        SharedKnowledgeBoundary.KnowledgeEnvelope envelope = validated.candidateFacts();
        Path path = path(envelope.knowledgeIdentity());
        // The envelope is encoded before locking; this string is both what is written and what an
        // existing file is compared against.
        String encoded = SharedKnowledgeEnvelopeCodec.encode(envelope);
        // The monitor is keyed by the resolved file path, so stores of different identities do not
        // wait for each other. The monitor only orders threads in this JVM; other processes are
        // handled by CREATE_NEW below.
        synchronized (LOCKS.computeIfAbsent(path, ignored -> new Object())) {
            try {
                Files.createDirectories(directory);
                // An existing file is compared rather than rewritten.
                if (Files.exists(path)) return replay(path, encoded);
                // CREATE_NEW fails if another process created the file after the check above;
                // that is a replay too.
                try (FileChannel channel = FileChannel.open(path,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                    var bytes = StandardCharsets.UTF_8.encode(encoded);
                    while (bytes.hasRemaining()) channel.write(bytes);
                    // force(true) flushes content and metadata before STORED is reported.
                    channel.force(true);
                } catch (FileAlreadyExistsException race) {
                    return replay(path, encoded);
                }
                return new Result(Status.STORED);
            } catch (IOException | RuntimeException failure) {
                // Failures here include directory creation and partial writes; callers see only
                // BLOCKED, with no detail.
                return new Result(Status.BLOCKED);
            }
        }
    }

    public Inspection inspectAll() {
        return inspect("");
    }

    public Inspection inspectCandidate(String candidateId) {
        return inspect(candidateId);
    }

    /**
     * Read-only. Every stored file must decode, carry the identity its name states and re-encode
     * to exactly the stored bytes; a single failing file blocks the whole inspection.
     */
    private Inspection inspect(String candidateId) {
        // An empty candidate id means all candidates, so inspectCandidate("") gives the same scope
        // and identity as inspectAll.
        String scope = candidateId.isEmpty() ? "all" : "candidate:" + candidateId;
        // A directory that was never created inspects as EMPTY, not BLOCKED.
        if (!Files.isDirectory(directory)) {
            return complete(scope, List.of());
        }
        TreeMap<String, ImportedKnowledgeRecord> records = new TreeMap<>();
        try (Stream<Path> stream = Files.list(directory)) {
            // Sorting by path fixes the order files are read in.
            List<Path> files = stream
                    .filter(path -> path.getFileName().toString().matches(FILE_PATTERN))
                    .sorted()
                    .toList();
            for (Path file : files) {
                String name = file.getFileName().toString();
                // The identity is rebuilt from the file name and must equal the envelope's own
                // identity, so a renamed file is rejected.
                String identity = "sha256:" + name.substring(0, 64);
                String text = Files.readString(file, StandardCharsets.UTF_8);
                SharedKnowledgeBoundary.KnowledgeEnvelope envelope =
                        SharedKnowledgeEnvelopeCodec.decode(text);
                // Every file is verified before the candidate filter, so a bad file belonging to
                // another candidate still blocks this inspection.
                if (!identity.equals(envelope.knowledgeIdentity())
                        || !SharedKnowledgeEnvelopeCodec.encode(envelope).equals(text)) {
                    return blocked(scope, "non-canonical or misnamed imported envelope");
                }
                if (candidateId.isEmpty()
                        || candidateId.equals(envelope.candidateDescriptor().candidateId().value())) {
                    // Keyed by identity, so the records list comes out in identity order.
                    records.put(identity, new ImportedKnowledgeRecord(identity, envelope));
                }
            }
        } catch (IOException | RuntimeException failure) {
            return blocked(scope, "corrupt, torn or forged imported envelope");
        }
        return complete(scope, List.copyOf(records.values()));
    }

    private static Inspection complete(String scope, List<ImportedKnowledgeRecord> records) {
        // READY means at least one record survived the filter; no matching files gives EMPTY.
        InspectionStatus status = records.isEmpty() ? InspectionStatus.EMPTY : InspectionStatus.READY;
        StringBuilder out = new StringBuilder(256 + records.size() * 80);
        ContractValues.appendCanonical(out, "policy", POLICY_VERSION);
        ContractValues.appendCanonical(out, "scope", scope);
        ContractValues.appendCanonical(out, "status", status.name());
        records.forEach(record ->
                ContractValues.appendCanonical(out, "knowledge", record.knowledgeIdentity()));
        // Example: an empty scan of all candidates hashes
        // "6:policy=29:durable-imported-knowledge-v1;5:scope=3:all;6:status=5:EMPTY;" and prefixes
        // the result with "sha256:".
        return new Inspection(status, records, "sha256:" + ContractValues.sha256(out.toString()));
    }

    /**
     * A blocked inspection's identity covers the detail text but no records, so the two failure
     * texts above give different identities.
     */
    private static Inspection blocked(String scope, String detail) {
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "policy", POLICY_VERSION);
        ContractValues.appendCanonical(out, "scope", scope);
        ContractValues.appendCanonical(out, "status", InspectionStatus.BLOCKED.name());
        ContractValues.appendCanonical(out, "detail", detail);
        return new Inspection(InspectionStatus.BLOCKED, List.of(),
                "sha256:" + ContractValues.sha256(out.toString()));
    }

    /**
     * The existing file must still decode. If it does, it is ALREADY_STORED only when its text
     * equals the new encoding exactly, otherwise CONFLICT. A read or decode failure is BLOCKED.
     */
    private static Result replay(Path path, String encoded) {
        try {
            String existing = Files.readString(path, StandardCharsets.UTF_8);
            SharedKnowledgeEnvelopeCodec.decode(existing);
            return new Result(existing.equals(encoded) ? Status.ALREADY_STORED : Status.CONFLICT);
        } catch (IOException | RuntimeException failure) {
            return new Result(Status.BLOCKED);
        }
    }

    /** "sha256:<hex>" becomes "<hex>.knowledge.json"; the envelope fixes that identity form. */
    private Path path(String identity) {
        // Stripping the prefix by length assumes the identity starts with "sha256:"; the remainder
        // becomes the file name that FILE_PATTERN later matches.
        return directory.resolve(identity.substring("sha256:".length()) + ".knowledge.json");
    }
}
