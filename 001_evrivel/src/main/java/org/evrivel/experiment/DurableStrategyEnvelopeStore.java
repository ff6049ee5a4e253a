/*
 * Saves generated strategy candidates as one-line JSON envelopes, one file per strategy identity
 * digest, and reads them back with full revalidation. persist turns a registration into an
 * Envelope through create, takes a lock for the target path, and either confirms an existing
 * identical record or writes a temp file and moves it into place, then rereads it through read.
 * read checks the file shape, rebuilds both records through their checking constructors, decodes
 * the Base64 payload into a StrategySpec and cross-checks identity, canonical form, context and
 * runtime side. The lock map is static, so every instance in the JVM shares one monitor per
 * normalised file path.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.evrivel.experiment.CorrectiveChildPromotionReviewFacts.RuntimeSideDomain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

public final class DurableStrategyEnvelopeStore {
    public static final int ENVELOPE_SCHEMA_VERSION = 1;

    /**
     * PERSISTED and ALREADY_PERSISTED come only from persist, READY only from read, ABSENT only
     * from inspect when no file exists, and BLOCKED from every rejection.
     */
    public enum Status { PERSISTED, ALREADY_PERSISTED, READY, ABSENT, BLOCKED }

    public record Provenance(
            String origin,
            String hypothesisIdentity,
            String previewIdentity,
            String transformationIdentity,
            String lineageRelation,
            String parentIdentities,
            int generation,
            String canonicalForm,
            String identity
    ) {
        /**
         * The constructor recomputes the canonical string from the seven input fields and rejects
         * a negative generation, a canonicalForm that differs from it, or an identity other than
         * "sha256:" plus its hash; records rebuilt from disk pass through here too, so an edited
         * field fails.
         */
        public Provenance {
            var value = canonical(origin, hypothesisIdentity, previewIdentity,
                    transformationIdentity, lineageRelation, parentIdentities, generation);
            if (generation < 0 || !value.equals(canonicalForm)
                    || !("sha256:" + ContractValues.sha256(value)).equals(identity)) {
                throw new IllegalArgumentException("strategy provenance mismatch");
            }
        }

        /**
         * Builds the exact canonical string the constructor will recheck, joining parent
         * identities with commas (parents a and b become "a,b"), so the returned record passes its
         * own validation.
         */
        static Provenance from(GeneratedCandidateRegistration registration) {
            var spec = registration.strategySpec();
            var parents = String.join(",", spec.lineage().parentSpecIdentities());
            var value = canonical(spec.origin().value(), registration.hypothesisIdentity(),
                    registration.previewIdentity(), registration.transformationIdentity(),
                    spec.lineage().relation().name(), parents, spec.lineage().generation());
            return new Provenance(spec.origin().value(), registration.hypothesisIdentity(),
                    registration.previewIdentity(), registration.transformationIdentity(),
                    spec.lineage().relation().name(), parents, spec.lineage().generation(),
                    value, "sha256:" + ContractValues.sha256(value));
        }
    }

    public record Envelope(
            int envelopeSchemaVersion,
            String strategyIdentity,
            String context,
            String runtimeSide,
            Provenance provenance,
            String strategyCanonicalForm,
            String strategyPayloadHash,
            String strategyPayloadBase64,
            String canonicalForm,
            String checksum
    ) {
        /**
         * The checksum covers the provenance identity rather than its fields and leaves
         * strategyPayloadBase64 out; read ties the payload in by decoding it and comparing its
         * canonical form.
         */
        public Envelope {
            var value = canonical(envelopeSchemaVersion, strategyIdentity, context, runtimeSide,
                    provenance.identity(), strategyCanonicalForm, strategyPayloadHash);
            if (envelopeSchemaVersion != ENVELOPE_SCHEMA_VERSION
                    || provenance == null
                    || !strategyPayloadHash.equals("sha256:" + ContractValues.sha256(strategyCanonicalForm))
                    || !value.equals(canonicalForm)
                    || !("sha256:" + ContractValues.sha256(value)).equals(checksum)) {
                throw new IllegalArgumentException("durable strategy envelope mismatch");
            }
        }
    }

    /**
     * envelope and strategy are null for BLOCKED and ABSENT; path is null only when a request is
     * blocked before a path can be derived.
     */
    public record Result(Status status, Envelope envelope, StrategySpec strategy, Path path, String detail) {}

    /**
     * One monitor object per file path, shared across instances; entries are never removed.
     */
    private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();
    private final Path directory;
    /**
     * With HTML escaping off, characters such as < and = stay literal in the stored JSON.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public DurableStrategyEnvelopeStore(Path directory) {
        if (directory == null) throw new IllegalArgumentException("strategy directory required");
        // Normalising to an absolute path makes equivalent directory arguments produce equal file
        // paths, and so the same lock keys.
        this.directory = directory.toAbsolutePath().normalize();
    }

    public Path directory() { return directory; }

    public Result persist(GeneratedCandidateRegistration registration) {
        if (!validRegistration(registration)) {
            return blocked(null, "exact v2 strategy applicability required");
        }
        // The envelope is built before locking because its strategy identity picks the file.
        var expected = create(registration);
        var path = path(expected.strategyIdentity());
        synchronized (LOCKS.computeIfAbsent(path, ignored -> new Object())) {
            // An existing file counts as already persisted only if it validates as READY and
            // equals the new envelope exactly; a conflicting or corrupt file is reported as
            // BLOCKED and left untouched.
            if (Files.exists(path)) {
                var old = read(path);
                return old.status() == Status.READY && old.envelope().equals(expected)
                        ? new Result(Status.ALREADY_PERSISTED, old.envelope(), old.strategy(),
                        path, "exact strategy already durable")
                        : blocked(path, "strategy identity conflict or corrupt record");
            }
            Path temporary = null;
            try {
                Files.createDirectories(directory);
                // The temp file sits in the target directory so the later move stays on one file
                // system.
                temporary = Files.createTempFile(directory, "strategy-", ".tmp");
                // The trailing newline is required by read's single-line check.
                Files.writeString(temporary, gson.toJson(expected) + "\n",
                        StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
                try {
                    // An atomic move is tried first; file systems that reject it fall back to a
                    // plain move.
                    Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    Files.move(temporary, path);
                }
                // Rereading validates what actually landed on disk rather than what was meant to
                // be written.
                var reopened = read(path);
                return reopened.status() == Status.READY && reopened.envelope().equals(expected)
                        ? new Result(Status.PERSISTED, reopened.envelope(), reopened.strategy(),
                        path, "canonical strategy durable")
                        : blocked(path, "written strategy failed validation");
            } catch (IOException | RuntimeException failure) {
                // I/O and runtime failures become BLOCKED results carrying the failure message
                // instead of propagating.
                return blocked(path, "strategy store unavailable: " + failure.getMessage());
            } finally {
                // After a successful move the temp path no longer exists and this delete does
                // nothing; after a failure it removes the leftover.
                if (temporary != null) {
                    try { Files.deleteIfExists(temporary); }
                    catch (IOException ignored) {}
                }
            }
        }
    }

    public Result inspect(String strategyIdentity) {
        if (strategyIdentity == null || strategyIdentity.isBlank()) {
            return blocked(null, "strategy identity required");
        }
        var path = path(strategyIdentity);
        // A missing file is ABSENT; a present one is fully validated by read.
        return Files.exists(path) ? read(path)
                : new Result(Status.ABSENT, null, null, path, "absent");
    }

    private Result read(Path path) {
        try {
            var text = Files.readString(path, StandardCharsets.UTF_8);
            // The file must hold exactly one line ending in a newline: "{...}\n" passes, while
            // "{...}" without the newline or "{a}\n{b}\n" are blocked.
            if (text.isEmpty() || !text.endsWith("\n")
                    || text.indexOf('\n') != text.length() - 1) {
                return blocked(path, "torn or multi-record strategy file");
            }
            var raw = gson.fromJson(text, Envelope.class);
            // Rebuilding through the record constructors forces the provenance and checksum checks
            // on the loaded values.
            var envelope = new Envelope(raw.envelopeSchemaVersion(), raw.strategyIdentity(),
                    raw.context(), raw.runtimeSide(),
                    new Provenance(raw.provenance().origin(), raw.provenance().hypothesisIdentity(),
                            raw.provenance().previewIdentity(), raw.provenance().transformationIdentity(),
                            raw.provenance().lineageRelation(), raw.provenance().parentIdentities(),
                            raw.provenance().generation(), raw.provenance().canonicalForm(),
                            raw.provenance().identity()),
                    raw.strategyCanonicalForm(), raw.strategyPayloadHash(),
                    raw.strategyPayloadBase64(), raw.canonicalForm(), raw.checksum());
            var decoded = gson.fromJson(new String(Base64.getDecoder()
                    .decode(envelope.strategyPayloadBase64()), StandardCharsets.UTF_8), StrategySpec.class);
            // The decoded spec is copied through the StrategySpec constructor before its identity
            // and canonical form are compared with the envelope.
            var strategy = reconstruct(decoded);
            // valueOf throws for an unknown side name; like every other failure here, the catch
            // turns it into BLOCKED.
            if (!strategy.identity().value().equals(envelope.strategyIdentity())
                    || !strategy.canonicalForm().equals(envelope.strategyCanonicalForm())
                    || envelope.context().isBlank()
                    || RuntimeSideDomain.valueOf(envelope.runtimeSide()) == RuntimeSideDomain.UNKNOWN) {
                return blocked(path, "strategy payload or applicability mismatch");
            }
            return new Result(Status.READY, envelope, strategy, path, "validated");
        } catch (Exception invalid) {
            return blocked(path, "invalid strategy record: " + invalid.getMessage());
        }
    }

    private Envelope create(GeneratedCandidateRegistration registration) {
        var spec = registration.strategySpec();
        var provenance = Provenance.from(registration);
        var payload = Base64.getEncoder().encodeToString(
                gson.toJson(spec).getBytes(StandardCharsets.UTF_8));
        // The payload hash is taken over the spec's canonical form, not over the Base64 JSON.
        var payloadHash = "sha256:" + ContractValues.sha256(spec.canonicalForm());
        var value = canonical(ENVELOPE_SCHEMA_VERSION, spec.identity().value(),
                registration.canonicalRuntimeContext(), registration.runtimeSide(),
                provenance.identity(), spec.canonicalForm(), payloadHash);
        return new Envelope(ENVELOPE_SCHEMA_VERSION, spec.identity().value(),
                registration.canonicalRuntimeContext(), registration.runtimeSide(), provenance,
                spec.canonicalForm(), payloadHash, payload, value,
                "sha256:" + ContractValues.sha256(value));
    }

    private static StrategySpec reconstruct(StrategySpec spec) {
        return new StrategySpec(spec.family(), spec.origin(), spec.target(), spec.group(),
                spec.primitives(), spec.parameters(), spec.activationConditions(),
                spec.invalidationConditions(), spec.scope(), spec.contextConstraints(),
                spec.safety(), spec.rollback(), spec.binding(), spec.lineage(),
                spec.hypothesisIdentity(), spec.compatibilityRequirements());
    }

    /**
     * Accepts only schema version 2 registrations with a spec, a non-blank context and adapter
     * source, and a runtime side other than UNKNOWN.
     */
    private static boolean validRegistration(GeneratedCandidateRegistration registration) {
        return registration != null
                && registration.schemaVersion() == 2
                && registration.strategySpec() != null
                && !registration.canonicalRuntimeContext().isBlank()
                && !registration.adapterSourceIdentity().isBlank()
                && RuntimeSideDomain.valueOf(registration.runtimeSide())
                != RuntimeSideDomain.UNKNOWN;
    }

    /**
     * "sha256:abc" resolves to directory/abc.json; any identity without that prefix resolves to
     * invalid.json.
     */
    private Path path(String identity) {
        var digest = identity != null && identity.startsWith("sha256:")
                ? identity.substring(7) : "invalid";
        return directory.resolve(digest + ".json");
    }

    private static Result blocked(Path path, String detail) {
        return new Result(Status.BLOCKED, null, null, path, detail);
    }

    /**
     * Each value is appended under the positional key v0, v1 and so on after a fixed prefix;
     * String.valueOf turns null into "null", so a null field is hashed rather than rejected.
     */
    private static String canonical(Object... values) {
        var builder = new StringBuilder("durable-strategy-envelope-v1|");
        for (var index = 0; index < values.length; index++) {
            ContractValues.appendCanonical(builder, "v" + index, String.valueOf(values[index]));
        }
        return builder.toString();
    }
}
