/*
 * Attaches and re-reads one immutable commit-boundary line in an existing mitigation record file.
 * attach first checks that the commit result is committed for the expected key and that the file's
 * first line carries its encoded identities. If no boundary exists yet, it captures wall-clock
 * time and a sequence one above the highest boundary sequence in the directory. It hashes those
 * together with the commit facts into a boundary identity and appends the line durably. inspect
 * runs the same checks without writing. Both run under one monitor per directory, because
 * allocating a sequence reads every record file in that directory.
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
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class AoSelfOverheadMitigationCommitBoundary {
    /**
     * Keyed by directory rather than by file, so sequence allocation and appends across all
     * partitions in a directory are serialized within the JVM.
     */
    private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();
    private final Path directory;

    public enum Status { BOUNDARY_COMMITTED, SAME_BOUNDARY, LEGACY_BOUNDARY_ABSENT, BLOCKED }

    public AoSelfOverheadMitigationCommitBoundary(Path directory) {
        if (directory == null) throw new IllegalArgumentException("existing mitigation directory required");
        this.directory = directory.toAbsolutePath().normalize();
    }

    public Result attach(RealTimeOptimizationBenchmarkLongitudinal.Key expectedKey,
            AoSelfOverheadMitigationCommit.Result commit) {
        if (!valid(expectedKey, commit)) return new Result(Status.BLOCKED, null, "exact committed receipt and partition required");
        Path path = path(expectedKey);
        synchronized (LOCKS.computeIfAbsent(directory, k -> new Object())) {
            try {
                // attach never creates the record file; the commit step must already have written
                // it.
                if (!Files.exists(path) || !commitLineMatches(path, commit)) {
                    return new Result(Status.BLOCKED, null, "committed record absent or mismatched");
                }
                Result existing = readBoundary(path, commit);
                // A SAME_BOUNDARY or BLOCKED reading is returned unchanged, so repeated attach
                // calls keep the original time and sequence instead of appending again.
                if (existing.status() != Status.LEGACY_BOUNDARY_ABSENT) return existing;
                // The time is captured here rather than accepted from the caller, and it becomes
                // part of the hashed identity.
                long at = System.currentTimeMillis();
                long sequence = nextSequence();
                Boundary boundary = create(commit, at, sequence);
                append(path, encode(boundary));
                return new Result(Status.BOUNDARY_COMMITTED, boundary,
                        "internally captured immutable commit boundary");
            } catch (IOException e) {
                return new Result(Status.BLOCKED, null, "boundary persistence failed closed");
            }
        }
    }

    public Result inspect(RealTimeOptimizationBenchmarkLongitudinal.Key expectedKey,
            AoSelfOverheadMitigationCommit.Result commit) {
        if (!valid(expectedKey, commit)) return new Result(Status.BLOCKED, null, "exact commit required");
        Path path = path(expectedKey);
        synchronized (LOCKS.computeIfAbsent(directory, k -> new Object())) {
            try {
                if (!Files.exists(path) || !commitLineMatches(path, commit)) {
                    return new Result(Status.BLOCKED, null, "commit record absent or mismatched");
                }
                return readBoundary(path, commit);
            } catch (IOException e) { return new Result(Status.BLOCKED, null, "boundary read failed closed"); }
        }
    }

    private Result readBoundary(Path path, AoSelfOverheadMitigationCommit.Result commit) throws IOException {
        // The commit line cannot match this prefix, because it starts with Base64url text, which
        // never contains '|'.
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8).stream()
                .filter(x -> x.startsWith("COMMIT_BOUNDARY|")).toList();
        if (lines.isEmpty()) return new Result(Status.LEGACY_BOUNDARY_ABSENT, null,
                "historical record has no boundary; no metadata inference");
        // More than one boundary line blocks every later attach and inspect for this file.
        if (lines.size() != 1) return new Result(Status.BLOCKED, null, "multiple boundaries violate immutability");
        try {
            // The -1 limit keeps trailing empty fields, so the count of 11 is exact: tag, intent,
            // receipt, rollback, key, activity:domain, fraction, neutral state, time, sequence,
            // identity.
            String[] p = lines.get(0).split("\\|", -1);
            if (p.length != 11) return new Result(Status.BLOCKED, null, "malformed boundary");
            long at = Long.parseLong(p[8]), seq = Long.parseLong(p[9]);
            // The key comes from the commit, not from the line; the stored key fields are checked
            // only through the re-encoding comparison below.
            Boundary boundary = new Boundary(decodeText(p[10]), decodeText(p[1]), decodeText(p[2]), decodeText(p[3]), commit.key(),
                    Double.parseDouble(p[6]), decodeText(p[7]), at, seq);
            Boundary recomputed = create(commit, at, seq);
            // Re-encoding must reproduce the stored line byte for byte, and the rebuilt boundary
            // must equal one recomputed from the commit with the stored time and sequence.
            return encode(boundary).equals(lines.get(0)) && boundary.equals(recomputed)
                    ? new Result(Status.SAME_BOUNDARY, boundary, "exact immutable boundary")
                    : new Result(Status.BLOCKED, null, "boundary cryptographic/fact mismatch");
        } catch (RuntimeException bad) { return new Result(Status.BLOCKED, null, "corrupt boundary"); }
    }

    private Boundary create(AoSelfOverheadMitigationCommit.Result c, long at, long seq) {
        // AoSelfOverheadMitigationEffectVerification.validBoundary rebuilds this same material in
        // this same order; changing either one breaks verification of existing boundaries.
        String material = c.intentIdentity() + "|" + c.receiptIdentity() + "|" + c.rollbackIdentity() + "|"
                + c.key() + "|" + c.reductionFraction() + "|" + c.neutralStateIdentity() + "|" + at + "|" + seq;
        return new Boundary("sha256:" + ContractValues.sha256(material), c.intentIdentity(), c.receiptIdentity(),
                c.rollbackIdentity(), c.key(), c.reductionFraction(), c.neutralStateIdentity(), at, seq);
    }

    private String encode(Boundary b) {
        return String.join("|", "COMMIT_BOUNDARY", encodeText(b.intentIdentity()), encodeText(b.receiptIdentity()),
                encodeText(b.rollbackIdentity()), encodeText(b.key().toString()),
                encodeText(b.key().activity().name() + ":" + b.key().metricDomain()),
                Double.toString(b.reductionFraction()), encodeText(b.neutralStateIdentity()),
                Long.toString(b.committedAtEpochMs()), Long.toString(b.commitSequence()), encodeText(b.identity()));
    }

    // The commit sequence is shared across every partition file in the directory.
    private long nextSequence() throws IOException {
        // With no boundaries the first sequence is 1; for example, existing sequences 3 and 7 give
        // 8. Lines with the wrong field count or an unparsable sequence are skipped.
        long max = 0;
        if (Files.exists(directory)) try (Stream<Path> paths = Files.list(directory)) {
            for (Path p : paths.filter(x -> x.getFileName().toString().endsWith(".mitigation")).toList()) {
                for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) if (line.startsWith("COMMIT_BOUNDARY|")) {
                    String[] v = line.split("\\|", -1); if (v.length == 11) try { max = Math.max(max, Long.parseLong(v[9])); } catch (NumberFormatException ignore) {}
                }
            }
        }
        return max + 1;
    }

    private boolean commitLineMatches(Path path, AoSelfOverheadMitigationCommit.Result c) throws IOException {
        // Only the first line is examined, and it must contain each of the four encoded commit
        // identities.
        String first = Files.readAllLines(path, StandardCharsets.UTF_8).stream().findFirst().orElse("");
        return first.contains(encodeText(c.intentIdentity())) && first.contains(encodeText(c.receiptIdentity()))
                && first.contains(encodeText(c.rollbackIdentity())) && first.contains(encodeText(c.neutralStateIdentity()));
    }

    private boolean valid(RealTimeOptimizationBenchmarkLongitudinal.Key k, AoSelfOverheadMitigationCommit.Result c) {
        // ALREADY_COMMITTED is accepted as well, so a replayed commit can still receive or inspect
        // its boundary.
        return k != null && c != null && k.equals(c.key()) && (c.status()
                == AoSelfOverheadMitigationCommit.Status.MITIGATION_COMMITTED || c.status()
                == AoSelfOverheadMitigationCommit.Status.ALREADY_COMMITTED)
                && c.workClass() == AoSelfOverheadMitigationPreview.WorkClass.OBSERVER_BOOKKEEPING;
    }

    private void append(Path path, String line) throws IOException {
        // Without CREATE this open fails when the file is missing, and the IOException becomes a
        // BLOCKED result.
        try (FileChannel c = FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            ByteBuffer b = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8));
            while (b.hasRemaining()) c.write(b); c.force(true);
        }
    }

    private Path path(RealTimeOptimizationBenchmarkLongitudinal.Key k) {
        // The same naming as the commit class, so both address the same file for a key.
        return directory.resolve(ContractValues.sha256(k.toString()) + ".mitigation");
    }
    private String encodeText(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }
    private String decodeText(String s) { return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8); }

    public record Boundary(String identity, String intentIdentity, String receiptIdentity, String rollbackIdentity,
            RealTimeOptimizationBenchmarkLongitudinal.Key key, double reductionFraction, String neutralStateIdentity,
            long committedAtEpochMs, long commitSequence) {}
    public record Result(Status status, Boundary boundary, String detail) {}
}
