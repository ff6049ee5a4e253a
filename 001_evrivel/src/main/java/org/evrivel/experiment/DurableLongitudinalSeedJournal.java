/*
 * Writes, reloads and lists small seed records kept under benchmark/evidence/longitudinal-seeds
 * below a root directory. persist first reconstructs the referenced comparison evidence. From it,
 * it derives a partition key and two chained SHA-256 identities, then writes one checksummed line
 * to a file named after the hash of the seed identity. It refuses the write if it conflicts with
 * an existing record. load and listValidated reread records and, through valid, derive the
 * identities again from freshly reconstructed evidence, so a record counts only while its evidence
 * still reconstructs and matches. All three operations serialize on one lock object per directory
 * and report failures as BLOCKED results instead of throwing.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Persists only the minimal identities and inputs needed to classify one
 * existing durable comparison outcome at most once per longitudinal partition
 * sequence. Classifications and longitudinal status themselves are never persisted.
 */
public final class DurableLongitudinalSeedJournal {

    public enum Status {
        PERSISTED,
        ALREADY_PERSISTED,
        LOADED,
        BLOCKED
    }

    public enum DiscoveryStatus {
        LISTED,
        BLOCKED
    }

    /**
     * Every Result built here goes through result or blocked, which set all nine persistence and
     * write flags to false.
     */
    public record Result(Status status, Seed seed, Path path, boolean classificationPersisted,
            boolean longitudinalStatusPersisted, boolean projectionPersisted, boolean lifecycleWrite,
            boolean trustWrite, boolean executionWrite, boolean selfOverheadWrite, String detail) {}

    /** Read-only discovery over this store only; it never creates or rewrites an index. */
    public record DiscoveryResult(DiscoveryStatus status, List<Seed> seeds, boolean indexCreated,
            boolean filesystemWrite, boolean lifecycleWrite, boolean trustWrite, boolean executionWrite,
            boolean selfOverheadWrite, String detail) {
        public DiscoveryResult {
            // Copies the list, so callers cannot change the seeds of a result after it is built,
            // and a null list or null element fails at construction.
            seeds = List.copyOf(seeds);
        }
    }

    /**
     * identity is derived from classificationInputIdentity, comparisonEvidenceIdentity, key and
     * sequence; equality compares all components, including the policy and confidence values.
     */
    public record Seed(
            String identity,
            String classificationInputIdentity,
            String comparisonEvidenceIdentity,
            String comparisonIdentity,
            RealTimeOptimizationBenchmarkLongitudinal.Key key,
            RealTimeOptimizationBenchmarkSignificance.Policy policy,
            RealTimeOptimizationBenchmarkSignificance.Confidence confidence,
            long sequence) {}

    private final Path root;
    private final Path directory;
    /**
     * Keyed by the resolved seed directory, so journals built on the same root share one monitor
     * within this JVM; entries are never removed.
     */
    private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();

    public DurableLongitudinalSeedJournal(Path aoRoot) {
        if (aoRoot == null) throw new IllegalArgumentException("AO root required");
        // Normalizing makes different spellings of the same root resolve to the same directory,
        // and therefore to the same LOCKS key.
        this.root = aoRoot.toAbsolutePath().normalize();
        this.directory = root.resolve("benchmark/evidence/longitudinal-seeds");
    }

    public Result persist(
            String evidenceIdentity,
            RealTimeOptimizationBenchmarkSignificance.Policy policy,
            RealTimeOptimizationBenchmarkSignificance.Confidence confidence,
            long sequence) {
        // Sequences start at 1, and zero or negative values block before any evidence is read.
        if (evidenceIdentity == null || evidenceIdentity.isBlank() || policy == null
                || confidence == null || sequence < 1)
            return blocked(null, null, "complete explicit seed facts required");
        DurableComparisonEvidenceRestartReconstruction.Result r =
                new DurableComparisonEvidenceRestartReconstruction(root)
                        .reconstruct(evidenceIdentity);
        if (r.status() != DurableComparisonEvidenceRestartReconstruction.Status.RECONSTRUCTED_ASSESSABLE)
            return blocked(null, null, "referenced comparison evidence is not valid");
        var e = r.evidence();
        var w = e.treatmentWindow();
        var key = new RealTimeOptimizationBenchmarkLongitudinal.Key(w.candidateId(), w.strategyIdentity(),
                w.canonicalContext(), w.runtimeSide(), w.activity(), e.metricDomain().identity());
        // Hashes the comparison identity together with the string forms of policy and confidence,
        // so any change in those forms changes every derived identity.
        String input = "sha256:" + ContractValues.sha256(e.comparisonIdentity() + "|" + policy + "|" + confidence);
        // Chains the input identity with the evidence identity, the key's string form and the
        // sequence; the same evidence at sequence 1 and at sequence 2 yields two different seed
        // identities and two different files.
        String id = "sha256:" + ContractValues.sha256(input + "|" + e.identity() + "|" + key + "|" + sequence);
        var seed = new Seed(id, input, e.identity(), e.comparisonIdentity(), key, policy, confidence, sequence);
        Path path = path(id);
        synchronized (LOCKS.computeIfAbsent(directory, ignored -> new Object())) {
            try {
                Files.createDirectories(directory);
                // Re-persisting succeeds only if the stored record decodes to an equal seed and
                // its text is byte-identical to a fresh encoding; a corrupt file makes read return
                // null, the equality fails, and the call blocks.
                if (Files.exists(path)) {
                    Seed old = read(path);
                    return seed.equals(old) && Files.readString(path).equals(encode(seed))
                            ? result(Status.ALREADY_PERSISTED, seed, path, "exact seed already durable")
                            : blocked(seed, path, "seed identity conflict or corrupt record");
                }
                // Scans every .seed file on each persist so that a (key, sequence) pair holds at
                // most one seed; any unreadable record blocks all new writes until it is resolved.
                try (Stream<Path> paths = Files.list(directory)) {
                    for (Path x : paths.filter(p -> p.getFileName().toString().endsWith(".seed")).toList()) {
                        Seed old = read(x);
                        if (old == null) return blocked(seed, x, "existing seed record corrupt");
                        if (old.key().equals(key) && old.sequence() == sequence && !old.equals(seed))
                            return blocked(seed, x, "partition sequence already assigned to conflicting seed");
                    }
                }
                String encoded = encode(seed);
                // CREATE_NEW makes the open fail if the file appeared in the meantime, and that
                // failure is caught below as BLOCKED. force(true) flushes data and metadata before
                // PERSISTED is reported. A write cut short leaves no trailing newline or checksum,
                // so read rejects the file.
                try (FileChannel c = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                    ByteBuffer b = StandardCharsets.UTF_8.encode(encoded);
                    while (b.hasRemaining()) c.write(b);
                    c.force(true);
                }
                return result(Status.PERSISTED, seed, path, "minimal longitudinal seed durably written");
            } catch (IOException | RuntimeException ex) {
                return blocked(seed, path, "seed persistence failed closed");
            }
        }
    }

    public Result load(String identity) {
        if (identity == null || identity.isBlank()) return blocked(null, null, "seed identity required");
        Path path = path(identity);
        synchronized (LOCKS.computeIfAbsent(directory, ignored -> new Object())) {
            try {
                Seed s = read(path);
                // The path comes from the hash of the requested identity, so the stored identity
                // must also equal the request, and valid must re-derive the same identities from
                // current evidence.
                if (s == null || !identity.equals(s.identity()) || !valid(s))
                    return blocked(s, path, "partial, corrupt, or contradictory seed");
                return result(Status.LOADED, s, path, "exact seed loaded");
            } catch (IOException | RuntimeException e) {
                return blocked(null, path, "seed unavailable or corrupt");
            }
        }
    }

    /** Returns all validated seed records sorted by identity, or blocks on any invalid record. */
    public DiscoveryResult listValidated() {
        synchronized (LOCKS.computeIfAbsent(directory, ignored -> new Object())) {
            try {
                // A missing directory lists as empty rather than blocking, and discovery never
                // creates it.
                if (!Files.exists(directory))
                    return discovered(List.of(), "no durable seeds present");
                List<Seed> seeds = new ArrayList<>();
                try (Stream<Path> paths = Files.list(directory)) {
                    for (Path candidate : paths.filter(p -> p.getFileName().toString().endsWith(".seed")).toList()) {
                        Seed seed = read(candidate);
                        // The file name must equal the hash of the identity stored inside it, so a
                        // record that was copied or renamed blocks the whole listing rather than
                        // being skipped.
                        if (seed == null || !candidate.equals(path(seed.identity())) || !valid(seed))
                            return discoveryBlocked("owned seed record is corrupt, forged, or misplaced");
                        seeds.add(seed);
                    }
                }
                // Sorting makes the order independent of the order in which the filesystem lists
                // the files.
                seeds.sort(Comparator.comparing(Seed::identity));
                return discovered(seeds, "all owned seed records validated");
            } catch (IOException | RuntimeException e) {
                return discoveryBlocked("seed discovery failed closed");
            }
        }
    }

    /**
     * Repeats the derivation in persist, using the stored policy, confidence and sequence. The
     * evidence identity and the policy values are not compared directly, but both feed into the
     * hashes compared at the end. The method returns false whenever the evidence no longer
     * reconstructs as assessable.
     */
    private boolean valid(Seed s) {
        DurableComparisonEvidenceRestartReconstruction.Result r =
                new DurableComparisonEvidenceRestartReconstruction(root)
                        .reconstruct(s.comparisonEvidenceIdentity());
        if (r.status() != DurableComparisonEvidenceRestartReconstruction.Status.RECONSTRUCTED_ASSESSABLE)
            return false;
        var e = r.evidence();
        var w = e.treatmentWindow();
        var key = new RealTimeOptimizationBenchmarkLongitudinal.Key(w.candidateId(), w.strategyIdentity(),
                w.canonicalContext(), w.runtimeSide(), w.activity(), e.metricDomain().identity());
        String input = "sha256:" + ContractValues.sha256(e.comparisonIdentity() + "|" + s.policy() + "|"
                + s.confidence());
        String id = "sha256:" + ContractValues.sha256(input + "|" + e.identity() + "|" + key + "|" + s.sequence());
        return s.sequence() > 0 && s.key().equals(key)
                && s.comparisonIdentity().equals(e.comparisonIdentity())
                && s.classificationInputIdentity().equals(input) && s.identity().equals(id);
    }

    /**
     * Writes the version tag, then each field as unpadded URL-safe Base64 after a '|'. That
     * alphabet contains no '|', so splitting is unambiguous; for example, "x" is written as "|eA".
     * The SHA-256 of the whole body is appended after a final '|', followed by a newline.
     */
    private String encode(Seed s) {
        StringBuilder b = new StringBuilder("AO-LONGITUDINAL-SEED-V1");
        add(b, s.identity()); add(b, s.classificationInputIdentity()); add(b, s.comparisonEvidenceIdentity());
        add(b, s.comparisonIdentity()); add(b, s.key().candidateId()); add(b, s.key().strategyIdentity());
        add(b, s.key().canonicalContext());
        add(b, s.key().runtimeSide());
        // The order of fields here must match the order of the Cursor reads in read exactly.
        add(b, s.key().activity().name()); add(b, s.key().metricDomain());
        add(b, s.policy().meaningfulMinimum()); add(b, s.policy().regressionMaximum());
        add(b, s.policy().maximumUncertainty());
        add(b, s.policy().hysteresisBand()); add(b, s.policy().minimumRepetitions());
        add(b, s.confidence().uncertainty());
        add(b, s.confidence().repetitions());
        add(b, s.confidence().attributionComplete()); add(b, s.sequence());
        String body = b.toString();
        return body + "|" + ContractValues.sha256(body) + "\n";
    }

    private Seed read(Path p) throws IOException {
        String raw = Files.readString(p);
        // A missing trailing newline is treated as a truncated write and reported as corrupt by
        // returning null.
        if (!raw.endsWith("\n")) return null;
        String line = raw.substring(0, raw.length() - 1);
        // The last '|' separates the checksum, which is safe because neither hex digits nor Base64
        // fields contain '|'.
        int cut = line.lastIndexOf('|');
        if (cut < 0 || !ContractValues.sha256(line.substring(0, cut)).equals(line.substring(cut + 1))) return null;
        // The -1 limit keeps trailing empty fields; an empty string encodes to an empty field and
        // would otherwise be dropped, which would change the field count.
        Cursor c = new Cursor(line.substring(0, cut).split("\\|", -1));
        if (!"AO-LONGITUDINAL-SEED-V1".equals(c.next())) return null;
        String id = c.text();
        String input = c.text();
        String evidence = c.text();
        String comparison = c.text();
        var key = new RealTimeOptimizationBenchmarkLongitudinal.Key(c.text(), c.text(), c.text(), c.text(),
                RealTimeOptimizationBenchmarkObservationContract.Activity.valueOf(c.text()), c.text());
        var policy = new RealTimeOptimizationBenchmarkSignificance.Policy(c.decimal(), c.decimal(), c.decimal(),
                c.decimal(), c.integer());
        var confidence = new RealTimeOptimizationBenchmarkSignificance.Confidence(c.decimal(), c.integer(),
                c.bool());
        Seed s = new Seed(id, input, evidence, comparison, key, policy, confidence, c.longValue());
        // Extra fields after the sequence make the record invalid.
        return c.done() ? s : null;
    }

    private void add(StringBuilder b, Object v) {
        // String.valueOf turns a null field into the text "null", which then decodes back as that
        // text rather than as null.
        b.append('|').append(Base64.getUrlEncoder().withoutPadding()
                .encodeToString(String.valueOf(v).getBytes(StandardCharsets.UTF_8)));
    }

    private Path path(String id) {
        // Hashing the identity gives a fixed-length file name whatever characters the identity
        // contains.
        return directory.resolve(ContractValues.sha256(id) + ".seed");
    }

    private Result result(Status s, Seed x, Path p, String d) {
        return new Result(s, x, p, false, false, false, false, false, false, false, d);
    }

    private Result blocked(Seed x, Path p, String d) {
        return new Result(Status.BLOCKED, x, p, false, false, false, false, false, false, false, d);
    }

    private DiscoveryResult discovered(List<Seed> seeds, String d) {
        return new DiscoveryResult(DiscoveryStatus.LISTED, seeds, false, false, false, false, false, false, d);
    }

    private DiscoveryResult discoveryBlocked(String d) {
        return new DiscoveryResult(DiscoveryStatus.BLOCKED, List.of(), false, false, false, false, false,
                false, d);
    }

    /**
     * Reads the split fields in order; next throws IllegalArgumentException when the fields run
     * out, and the callers catch it as a failed read.
     */
    private static final class Cursor {
        final String[] parts;
        int index;
        Cursor(String[] p) {
            this.parts = p;
        }
        String next() {
            if (index >= parts.length) throw new IllegalArgumentException();
            return parts[index++];
        }
        String text() {
            return new String(Base64.getUrlDecoder().decode(next()), StandardCharsets.UTF_8);
        }
        double decimal() {
            return Double.parseDouble(text());
        }
        int integer() {
            return Integer.parseInt(text());
        }
        long longValue() {
            return Long.parseLong(text());
        }
        boolean bool() {
            return Boolean.parseBoolean(text());
        }
        boolean done() {
            return index == parts.length;
        }
    }
}
