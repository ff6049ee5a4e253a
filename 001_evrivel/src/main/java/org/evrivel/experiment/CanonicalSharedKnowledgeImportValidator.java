/*
 * Checks a shared-knowledge envelope already placed in the import directory and classifies how it
 * may be used locally, without registering anything. validate maps the identity to a file and
 * requires the stored text to be the canonical encoding of an envelope with that identity. It then
 * checks that provenance and the local context are present and asks a SharedKnowledgeBoundary for
 * an import assessment. When that assessment reports insufficient context, it asks the boundary
 * for a transfer-hint assessment before choosing between hint, incompatible and insufficient
 * context.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class CanonicalSharedKnowledgeImportValidator {
    public static final Path RELATIVE_DIRECTORY =
            Path.of("evrivel", "shared-knowledge", "import");
    private final Path directory;

    public enum Status { IMPORT_ELIGIBLE_AS_CANDIDATE, IMPORT_ELIGIBLE_AS_HINT, IMPORT_INCOMPATIBLE, IMPORT_INSUFFICIENT_CONTEXT, BLOCKED }

    public record Result(Status status,
                         SharedKnowledgeBoundary.KnowledgeEnvelope candidateFacts,
                         ApplicabilityAssessment applicability,
                         Path source,
                         String detail) {
        public Result {
            if (status == null || detail == null || detail.isBlank()) {
                throw new IllegalArgumentException("status and detail are required");
            }
        }

        /**
         * Fixed to false for every result, whatever the status.
         */
        public boolean grantsProductiveAuthority() { return false; }
    }

    private final SharedKnowledgeBoundary boundary = new SharedKnowledgeBoundary();

    public CanonicalSharedKnowledgeImportValidator(Path instanceRoot) {
        if (instanceRoot == null) throw new IllegalArgumentException("instanceRoot is required");
        directory = instanceRoot.toAbsolutePath().normalize().resolve(RELATIVE_DIRECTORY);
    }

    private CanonicalSharedKnowledgeImportValidator(Path exactDirectory, boolean exact) {
        if (!exact || exactDirectory == null) throw new IllegalArgumentException("exact directory required");
        directory = exactDirectory.toAbsolutePath().normalize();
    }

    public static CanonicalSharedKnowledgeImportValidator fromExactDirectory(Path exactDirectory) {
        return new CanonicalSharedKnowledgeImportValidator(exactDirectory, true);
    }

    public Path directory() { return directory; }

    public Result validate(String knowledgeIdentity, CurrentDecisionContext localContext) {
        Path source;
        try { source = path(knowledgeIdentity); } catch (RuntimeException invalid) {
            return blocked(null, null, "invalid knowledge identity");
        }
        // Unlike the export store, a missing file here is BLOCKED rather than a separate absent
        // status; non-regular files such as directories are refused the same way.
        if (!Files.isRegularFile(source)) return blocked(null, source, "canonical import envelope is absent");
        try {
            String encoded = Files.readString(source);
            SharedKnowledgeBoundary.KnowledgeEnvelope envelope = SharedKnowledgeEnvelopeCodec.decode(encoded);
            // The identity must match the one the file is named for, and the text must equal the
            // re-encoded envelope, so an edited or reordered file is blocked even if it decodes.
            if (!knowledgeIdentity.equals(envelope.knowledgeIdentity())
                    || !encoded.equals(SharedKnowledgeEnvelopeCodec.encode(envelope))) {
                return blocked(envelope, source, "non-canonical, conflicting, or authority-bearing envelope");
            }
            // Checked before the boundary is consulted, so the boundary never sees empty
            // provenance or a null environment or target.
            if (envelope.provenance().isEmpty() || localContext == null
                    || localContext.environment() == null || localContext.target() == null) {
                return new Result(Status.IMPORT_INSUFFICIENT_CONTEXT, envelope, null, source,
                        "provenance or destination context is insufficient");
            }
            var assessment = boundary.assessImport(envelope, localContext);
            // As a switch expression without a default, it must name every eligibility constant;
            // adding one to the enum needs a new case here.
            return switch (assessment.eligibility()) {
                case ELIGIBLE_AS_CANDIDATE_KNOWLEDGE -> new Result(
                        Status.IMPORT_ELIGIBLE_AS_CANDIDATE, envelope, assessment.applicability(),
                        source, "validated candidate facts; no knowledge or authority was registered");
                case INCOMPATIBLE -> new Result(Status.IMPORT_INCOMPATIBLE, envelope,
                        assessment.applicability(), source, "destination context is incompatible");
                case INSUFFICIENT_CONTEXT -> {
                    // Reached only when the import reports insufficient context; for the
                    // incompatible and insufficient outcomes, a missing transfer falls back to the
                    // import assessment's applicability.
                    var transfer = boundary.assessTransferHint(envelope, localContext);
                    yield transfer.eligibility() == SharedKnowledgeBoundary.TransferHintEligibility.ELIGIBLE_AS_NON_AUTHORITATIVE_HINT
                            ? new Result(Status.IMPORT_ELIGIBLE_AS_HINT, envelope, transfer.transfer().applicability(),
                                    source, "validated hierarchy-compatible external hint; no local causal evidence or authority registered")
                            : transfer.eligibility() == SharedKnowledgeBoundary.TransferHintEligibility.INCOMPATIBLE
                                    ? new Result(Status.IMPORT_INCOMPATIBLE, envelope,
                                    transfer.transfer() == null ? assessment.applicability() : transfer.transfer().applicability(),
                                    source, "destination transfer context is incompatible")
                                    : new Result(Status.IMPORT_INSUFFICIENT_CONTEXT, envelope,
                                    transfer.transfer() == null ? assessment.applicability() : transfer.transfer().applicability(),
                                    source, "destination applicability is insufficient for candidate admission or transfer hint");
                }
                case BLOCKED -> blocked(envelope, source, "shared boundary blocked import");
            };
        } catch (IOException | RuntimeException failure) {
            // Any read, decode or boundary failure lands here with a null envelope, even if
            // decoding had already succeeded.
            return blocked(null, source, "corrupt, torn, forged, or unsupported envelope");
        }
    }

    private Path path(String identity) {
        // Same rule as the export store: sha256: plus 64 lowercase hex digits, stored as those
        // digits with .knowledge.json.
        if (identity == null || !identity.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid knowledge identity");
        }
        return directory.resolve(identity.substring("sha256:".length()) + ".knowledge.json");
    }

    private static Result blocked(SharedKnowledgeBoundary.KnowledgeEnvelope envelope, Path source, String detail) {
        // Blocked results never carry applicability.
        return new Result(Status.BLOCKED, envelope, null, source, detail);
    }
}
