/*
 * Stores each window-causal longitudinal seed as one checksummed line in its own file, named by
 * hashing the seed identity, and reads the files back. Before a new file is written, every
 * existing seed file in the directory is read. Persisting is blocked if any of those files is
 * unreadable, or if a different seed already holds the same key and sequence. One lock per
 * directory serializes persist and load across all seeds under a root. Encoding and decoding share
 * a fixed field order, and the decoder's Cursor consumes that order one field at a time.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Durable, checksummed journal for window-causal longitudinal seeds. A partition key and sequence can be
 * assigned to at most one seed.
 */
public final class DurableWindowCausalLongitudinalSeedJournal {

    public enum Status { PERSISTED, ALREADY_PERSISTED, LOADED, BLOCKED }
    /**
     * On a blocked load, seed may be the decoded but invalid record; it is null only when nothing
     * decoded.
     */
    public record Result(Status status, WindowCausalLongitudinalSeed seed, Path path, String detail) {}

    private static final String HEADER = "AO-WINDOW-CAUSAL-LONGITUDINAL-SEED-V1";
    /**
     * Keyed by directory rather than file, because the uniqueness scan in persist reads every seed
     * file and must not interleave with another write.
     */
    private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();
    private final Path directory;

    public DurableWindowCausalLongitudinalSeedJournal(Path root) {
        if (root == null) throw new IllegalArgumentException("AO root required");
        directory = root.toAbsolutePath().normalize()
                .resolve("benchmark/evidence/window-causal-longitudinal-seeds");
    }

    public Result persist(WindowCausalLongitudinalSeed seed) {
        // Seeds whose identity differs from their canonical form never reach the disk.
        if (!valid(seed)) return new Result(Status.BLOCKED, seed, null, "canonical modern seed required");
        Path path = path(seed.identity());
        String encoded = encode(seed);
        synchronized (LOCKS.computeIfAbsent(directory, ignored -> new Object())) {
            try {
                Files.createDirectories(directory);
                if (Files.exists(path)) {
                    WindowCausalLongitudinalSeed existing = read(path);
                    // The decoded record and the exact text must both match; any other existing
                    // file under this name blocks, and it is never replaced.
                    return seed.equals(existing) && Files.readString(path).equals(encoded)
                            ? new Result(Status.ALREADY_PERSISTED, seed, path, "exact seed already durable")
                            : new Result(Status.BLOCKED, seed, path, "seed identity conflict or corrupt record");
                }
                // Runs only for new identities; the cost grows with the number of seed files,
                // since each one is fully read and checksummed.
                try (Stream<Path> files = Files.list(directory)) {
                    for (Path candidate : files
                            .filter(p -> p.getFileName().toString().endsWith(".window-seed"))
                            .toList()) {
                        WindowCausalLongitudinalSeed old = read(candidate);
                        // One corrupt seed file blocks every later persist in the directory until
                        // it is dealt with.
                        if (old == null) return new Result(Status.BLOCKED, seed, candidate, "existing seed corrupt");
                        // Equal key plus equal sequence with a different seed is a conflict; an
                        // identical seed under another name is allowed.
                        if (old.key().equals(seed.key()) && old.sequence() == seed.sequence()
                                && !old.equals(seed)) return new Result(Status.BLOCKED, seed, candidate,
                                        "partition sequence already assigned");
                    }
                }
                // CREATE_NEW turns any race with an outside writer into an IOException, so the
                // result is BLOCKED, not an overwrite.
                try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE)) {
                    ByteBuffer buffer = StandardCharsets.UTF_8.encode(encoded);
                    while (buffer.hasRemaining()) channel.write(buffer);
                    channel.force(true);
                }
                return new Result(Status.PERSISTED, seed, path, "modern seed persisted");
            } catch (IOException | RuntimeException failure) {
                return new Result(Status.BLOCKED, seed, path, "seed persistence failed closed");
            }
        }
    }

    public Result load(String identity) {
        if (identity == null || identity.isBlank()) return new Result(Status.BLOCKED, null, null, "seed identity required");
        Path path = path(identity);
        synchronized (LOCKS.computeIfAbsent(directory, ignored -> new Object())) {
            try {
                WindowCausalLongitudinalSeed seed = read(path);
                // The identity must match because the file name is only a hash; valid() then
                // re-checks the canonical identity.
                return seed != null && identity.equals(seed.identity()) && valid(seed)
                        ? new Result(Status.LOADED, seed, path, "exact modern seed loaded")
                        : new Result(Status.BLOCKED, seed, path, "partial, corrupt, or contradictory seed");
            } catch (IOException | RuntimeException failure) {
                return new Result(Status.BLOCKED, null, path, "seed unavailable or corrupt");
            }
        }
    }

    private static boolean valid(WindowCausalLongitudinalSeed seed) {
        return seed != null && WindowCausalLongitudinalSeed.canonical(seed).equals(seed.identity());
    }

    private String encode(WindowCausalLongitudinalSeed s) {
        // Writes 31 fields after the header, in the order the constructor call in read consumes
        // them; reordering one side breaks every stored file.
        StringBuilder b = new StringBuilder(HEADER);
        add(b, s.discriminator()); add(b, s.identity()); add(b, s.evidenceIdentity());
        add(b, s.comparisonIdentity()); add(b, s.key().candidateId()); add(b, s.key().strategyIdentity());
        add(b, s.key().canonicalContext()); add(b, s.key().runtimeSide()); add(b, s.key().activity().name());
        add(b, s.key().metricDomain()); add(b, s.significanceIdentity());
        add(b, s.classification().name()); add(b, s.policy().meaningfulMinimum());
        add(b, s.policy().regressionMaximum()); add(b, s.policy().maximumUncertainty());
        add(b, s.policy().hysteresisBand()); add(b, s.policy().minimumRepetitions());
        add(b, s.confidence().uncertainty()); add(b, s.confidence().repetitions());
        add(b, s.confidence().attributionComplete()); add(b, s.workloadDelta());
        add(b, s.windowCausalEffect()); add(b, s.observerOverhead()); add(b, s.optimizationOverhead());
        add(b, s.netBenefit()); add(b, s.experimentId()); add(b, s.causalRecordIdentity());
        add(b, s.bindingIdentity()); add(b, s.preAggregationIdentity()); add(b, s.treatmentAggregationIdentity());
        // As in the evidence journal, the checksum covers the header and all fields and follows
        // the last '|'.
        add(b, s.sequence()); String body = b.toString(); return body + "|" + ContractValues.sha256(body) + "\n";
    }

    private WindowCausalLongitudinalSeed read(Path path) throws IOException {
        String payload = Files.readString(path);
        if (!payload.endsWith("\n")) return null;
        String c = payload.substring(0, payload.length() - 1); int split = c.lastIndexOf('|');
        if (split < 0 || !ContractValues.sha256(c.substring(0, split)).equals(c.substring(split + 1))) return null;
        Cursor r = new Cursor(c.substring(0, split).split("\\|", -1));
        // Both the header and the first field, the discriminator, must match before any seed field
        // is decoded.
        if (!HEADER.equals(r.next()) || !"WINDOW_CAUSAL_LONGITUDINAL_SEED_V1".equals(r.text())) return null;
        // Java evaluates constructor arguments left to right, so the cursor reads fields in the
        // same order encode wrote them.
        var seed = new WindowCausalLongitudinalSeed("WINDOW_CAUSAL_LONGITUDINAL_SEED_V1", r.text(), r.text(),
                r.text(),
                new RealTimeOptimizationBenchmarkLongitudinal.Key(r.text(), r.text(), r.text(), r.text(),
                        RealTimeOptimizationBenchmarkObservationContract.Activity.valueOf(r.text()), r.text()),
                r.text(), RealTimeOptimizationBenchmarkSignificance.Classification.valueOf(r.text()),
                new RealTimeOptimizationBenchmarkSignificance.Policy(r.decimal(), r.decimal(), r.decimal(),
                        r.decimal(), r.integer()),
                new RealTimeOptimizationBenchmarkSignificance.Confidence(r.decimal(), r.integer(), r.bool()),
                r.decimal(), r.decimal(), r.decimal(), r.decimal(), r.decimal(), r.text(), r.text(), r.text(),
                r.text(), r.text(), r.longValue());
        // Leftover segments mean a layout mismatch, reported as null; too few segments make next()
        // throw, which callers report as BLOCKED.
        return r.done() ? seed : null;
    }

    private static void add(StringBuilder b, Object v) {
        // String.valueOf renders numbers and booleans as their standard text, which the Cursor
        // parses back.
        b.append('|').append(Base64.getUrlEncoder().withoutPadding()
                .encodeToString(String.valueOf(v).getBytes(StandardCharsets.UTF_8)));
    }
    private Path path(String identity) {
        return directory.resolve(ContractValues.sha256(identity) + ".window-seed");
    }

    /**
     * Sequential reader over the split segments; each typed getter decodes one Base64url field and
     * advances the index.
     */
    private static final class Cursor {
        final String[] parts; int index; Cursor(String[] p) { this.parts = p; }
        String next() { if (index >= parts.length) throw new IllegalArgumentException(); return parts[index++]; }
        String text() { return new String(Base64.getUrlDecoder().decode(next()), StandardCharsets.UTF_8); }
        double decimal() { return Double.parseDouble(text()); }
        int integer() { return Integer.parseInt(text()); }
        long longValue() { return Long.parseLong(text()); }
        /**
         * Boolean.parseBoolean yields false for any text other than "true", ignoring case, so it
         * never throws.
         */
        boolean bool() { return Boolean.parseBoolean(text()); }
        boolean done() { return index == parts.length; }
    }
}
