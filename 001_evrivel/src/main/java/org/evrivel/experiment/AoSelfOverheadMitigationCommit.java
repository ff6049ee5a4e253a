/*
 * Commits a bounded observer-bookkeeping mitigation for one key by writing a single durable record
 * line to a file named for that key. Before writing, it re-runs the preflight and requires the
 * plan's bounds and flags to hold. It then derives intent, receipt and rollback identities by
 * SHA-256 hashing. Receipt and rollback are both hashed from the intent, so they are tied to the
 * key and the preflight identity. The file is created exclusively and forced to disk. If the file
 * already exists, its first line is compared with the freshly encoded record, which makes repeated
 * commits idempotent. Calls for the same file in this JVM are serialized on a shared per-path
 * monitor.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

public final class AoSelfOverheadMitigationCommit {
    /**
     * One monitor per resolved record path, shared by every instance in the JVM; entries are never
     * removed.
     */
    private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();
    private final Path directory;

    public enum Status { MITIGATION_COMMITTED, ALREADY_COMMITTED, BLOCKED }

    public AoSelfOverheadMitigationCommit(Path directory) {
        if (directory == null) throw new IllegalArgumentException("durable directory required");
        // Normalizing matters because lock keys come from this directory, so two spellings of the
        // same directory resolve to the same monitor.
        this.directory = directory.toAbsolutePath().normalize();
    }

    public Result commit(RealTimeOptimizationBenchmarkLongitudinal.Key key,
            AoSelfOverheadMitigationPreview.Result preview, AoSelfOverheadMitigationPreflight.Plan plan,
            AoSelfOverheadMitigationPreflight.Result preflight) {
        // The key may be null here; the blocked result then simply carries a null key.
        if (key == null || preview == null || plan == null || preflight == null) return blocked(key, "complete authority input required");
        // Re-run the preflight so a stale or altered preflight result cannot authorize a commit.
        AoSelfOverheadMitigationPreflight.Result recaptured = new AoSelfOverheadMitigationPreflight().check(key, preview, plan);
        // reductionFraction must lie in (0, 0.5]: for example 0.5 passes, while 0.0 or 0.51 block.
        if (!recaptured.equals(preflight)
                || preflight.status() != AoSelfOverheadMitigationPreflight.Status.READY_FOR_BOUNDED_MITIGATION
                || preflight.workClass() != AoSelfOverheadMitigationPreview.WorkClass.OBSERVER_BOOKKEEPING
                || plan.reductionFraction() <= 0.0 || plan.reductionFraction() > 0.5
                || !plan.requiredObservabilityPreserved()
                || !plan.reversible()
                || plan.globalEffect()) return blocked(key, "non-ready or drifted bounded mitigation");
        // Any change to the key or to the preflight identity changes all three derived identities.
        String intent = "sha256:" + ContractValues.sha256("ao-self-overhead-mitigation-intent-v1|"
                + key + "|" + preflight.identity());
        String receipt = "sha256:" + ContractValues.sha256(intent + "|COMMITTED|" + plan.reductionFraction());
        String rollback = "sha256:" + ContractValues.sha256(intent + "|ROLLBACK|" + plan.neutralStateIdentity());
        // Text fields are Base64url-encoded, whose alphabet has no '|', so the separator never
        // occurs inside a field; the double and the boolean are written as plain text.
        String encoded = encode(intent, receipt, rollback, key, plan);
        // Each key maps to exactly one file, so a second commit for the same key reaches the
        // replay path.
        Path path = directory.resolve(ContractValues.sha256(key.toString()) + ".mitigation");
        synchronized (LOCKS.computeIfAbsent(path, k -> new Object())) {
            try {
                Files.createDirectories(directory);
                // This existence check handles the common replay case; CREATE_NEW below still
                // fails if another process creates the file between this check and the open.
                if (Files.exists(path)) return replay(path, encoded, intent, receipt, rollback, key, plan);
                try (FileChannel c = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                    // The trailing newline lets lines appended later, such as the boundary, start
                    // on their own line.
                    ByteBuffer bytes = ByteBuffer.wrap((encoded + "\n").getBytes(StandardCharsets.UTF_8));
                    while (bytes.hasRemaining()) c.write(bytes);
                    // Content and metadata are forced to storage before MITIGATION_COMMITTED is
                    // reported.
                    c.force(true);
                }
                return result(Status.MITIGATION_COMMITTED, intent, receipt, rollback, key, plan, "durable partition-scoped reduction committed");
            } catch (FileAlreadyExistsException race) {
                return replay(path, encoded, intent, receipt, rollback, key, plan);
            } catch (IOException failure) { return blocked(key, "durable commit failed closed"); }
        }
    }

    /**
     * An identical first line yields ALREADY_COMMITTED with the freshly computed identities; any
     * other first line, including the empty string from an empty file, blocks.
     */
    private Result replay(Path path, String expected, String intent, String receipt, String rollback,
            RealTimeOptimizationBenchmarkLongitudinal.Key key, AoSelfOverheadMitigationPreflight.Plan plan) {
        try {
            // Only the first line holds the committed record. Lines appended after it, such as the
            // boundary line, do not take part in the comparison.
            return Files.readString(path, StandardCharsets.UTF_8).lines().findFirst().orElse("").equals(expected)
                    ? result(Status.ALREADY_COMMITTED, intent, receipt, rollback, key, plan, "exact durable receipt already committed")
                    : blocked(key, "conflicting or corrupt durable mitigation");
        } catch (IOException e) { return blocked(key, "durable replay read failed"); }
    }

    private String encode(String intent, String receipt, String rollback,
            RealTimeOptimizationBenchmarkLongitudinal.Key k, AoSelfOverheadMitigationPreflight.Plan p) {
        return String.join("|", encodeText(intent), encodeText(receipt), encodeText(rollback), encodeText(k.candidateId()), encodeText(k.strategyIdentity()),
                encodeText(k.canonicalContext()), encodeText(k.runtimeSide()), encodeText(k.activity().name()), encodeText(k.metricDomain()),
                Double.toString(p.reductionFraction()), encodeText(p.neutralStateIdentity()),
                Boolean.toString(p.requiredObservabilityPreserved()));
    }

    private String encodeText(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    private Result result(Status s, String intent, String receipt, String rollback,
            RealTimeOptimizationBenchmarkLongitudinal.Key key, AoSelfOverheadMitigationPreflight.Plan plan, String detail) {
        // Committed results always report observability preserved and every write flag false.
        return new Result(s, intent, receipt, rollback, key, AoSelfOverheadMitigationPreview.WorkClass.OBSERVER_BOOKKEEPING,
                plan.reductionFraction(), plan.neutralStateIdentity(), true, false, false, false, false, false, false,
                false, false, false, false, detail);
    }

    private Result blocked(RealTimeOptimizationBenchmarkLongitudinal.Key key, String detail) {
        // Blocked results carry empty identities, work class NONE and a zero fraction, so no later
        // stage can match them against a record.
        return new Result(Status.BLOCKED, "", "", "", key, AoSelfOverheadMitigationPreview.WorkClass.NONE,
                0.0, "", false, false, false, false, false, false, false, false, false, false, false, detail);
    }

    public record Result(Status status, String intentIdentity, String receiptIdentity, String rollbackIdentity,
            RealTimeOptimizationBenchmarkLongitudinal.Key key,
            AoSelfOverheadMitigationPreview.WorkClass workClass, double reductionFraction,
            String neutralStateIdentity, boolean requiredObservabilityPreserved,
            boolean profilingGlobalWrite, boolean workersGlobalWrite, boolean persistenceWrite,
            boolean snapshotWrite, boolean diagnosticsWrite, boolean candidateWrite,
            boolean lifecycleWrite, boolean trustWrite, boolean quarantineWrite,
            boolean executionWrite, String detail) {}
}
