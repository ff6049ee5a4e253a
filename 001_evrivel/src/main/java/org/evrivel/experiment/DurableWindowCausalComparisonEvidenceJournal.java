/*
 * Stores each valid window-causal evidence record as one checksummed text file, and reads such
 * files back into evidence objects. A file is named by hashing the evidence identity. Persist
 * first rejects evidence whose identity does not match its canonical form, then serializes to one
 * line, then writes with create-new semantics and forces it to disk. A static lock per file path
 * serializes persist and load on the same file within the JVM. The reader checks the trailing
 * newline, checksum, header-specific field count and discriminator before it rebuilds the record,
 * and any mismatch or parse failure yields BLOCKED.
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
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.evrivel.observation.TickDurationProvenance;

/**
 * Durable, checksummed journal for window-causal evidence. WINDOW_CAUSAL_V2 records additionally keep
 * partition, candidate, strategy, context and activity, while WINDOW_CAUSAL_V1 records remain readable.
 */
public final class DurableWindowCausalComparisonEvidenceJournal {

    /**
     * BLOCKED covers every rejection: invalid input, a conflicting or corrupt existing file, and
     * any I/O or parse failure.
     */
    public enum Status { PERSISTED, ALREADY_PERSISTED, LOADED, BLOCKED }
    /**
     * The path is null when the call is blocked before a destination is computed, and evidence is
     * null on every blocked load.
     */
    public record Result(Status status, ScopedWindowCausalBenchmarkMeasurementEvidence.Evidence evidence,
            Path path, String detail) {}

    private static final String HEADER_V1 = "AO-WINDOW-CAUSAL-EVIDENCE-V1";
    private static final String HEADER_V2 = "AO-WINDOW-CAUSAL-EVIDENCE-V2";
    /**
     * Static, so every journal instance in the JVM shares the same monitor for a given absolute,
     * normalized path.
     */
    private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();
    private final Path directory;

    public DurableWindowCausalComparisonEvidenceJournal(Path root) {
        if (root == null) throw new IllegalArgumentException("AO root required");
        directory = root.toAbsolutePath().normalize().resolve("benchmark/evidence/comparisons");
    }

    public Result persist(ScopedWindowCausalBenchmarkMeasurementEvidence.Evidence evidence) {
        // The canonical-identity check runs before any path or file work, so invalid evidence
        // never touches the disk.
        if (!valid(evidence)) return out(Status.BLOCKED, evidence, null, "valid window-causal evidence required");
        Path destination = path(evidence.identity());
        String encoded = encode(evidence);
        // Locking on the destination path makes the exists check and the create-new write one step
        // for callers in this JVM.
        synchronized (LOCKS.computeIfAbsent(destination, ignored -> new Object())) {
            try {
                Files.createDirectories(directory);
                if (Files.exists(destination)) {
                    var existing = read(destination);
                    // Both the decoded record and the exact file text must match, so a file that
                    // decodes equal but was written with different text still counts as a
                    // conflict; an existing file is never overwritten.
                    return existing != null && existing.equals(evidence)
                            && Files.readString(destination).equals(encoded)
                            ? out(Status.ALREADY_PERSISTED, existing, destination, "exact evidence already durable")
                            : out(Status.BLOCKED, evidence, destination, "identity conflict or corrupt record");
                }
                // CREATE_NEW makes the open fail if the file appeared after the exists check, and
                // that IOException becomes BLOCKED rather than a silent overwrite.
                try (FileChannel channel = FileChannel.open(destination,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                    ByteBuffer buffer = StandardCharsets.UTF_8.encode(encoded);
                    while (buffer.hasRemaining()) channel.write(buffer);
                    // Content and metadata are forced to the device before PERSISTED is returned.
                    channel.force(true);
                }
                return out(Status.PERSISTED, evidence, destination,
                        evidence.discriminator() + " evidence persisted");
            } catch (IOException | RuntimeException failure) {
                // If a write fails after the file was created, the leftover file lacks a valid
                // checksum or newline, so later persists of that identity return BLOCKED.
                return out(Status.BLOCKED, evidence, destination, "durable write failed closed");
            }
        }
    }

    public Result load(String identity) {
        if (identity == null || identity.isBlank()) return out(Status.BLOCKED, null, null, "identity required");
        Path source = path(identity);
        synchronized (LOCKS.computeIfAbsent(source, ignored -> new Object())) {
            try {
                var evidence = read(source);
                // The identity must match because the file name is only a hash; valid() then
                // re-derives the canonical identity from the decoded fields.
                return evidence != null && identity.equals(evidence.identity()) && valid(evidence)
                        ? out(Status.LOADED, evidence, source, "exact evidence loaded")
                        : out(Status.BLOCKED, null, source, "partial, corrupt, or conflicting record");
            } catch (IOException | RuntimeException failure) {
                // RuntimeException here covers malformed Base64, unknown enum names and bad
                // numbers raised while decoding.
                return out(Status.BLOCKED, null, source, "durable evidence unavailable or corrupt");
            }
        }
    }

    private static boolean valid(ScopedWindowCausalBenchmarkMeasurementEvidence.Evidence evidence) {
        // The identity must equal the canonical value computed from the record, so identity is
        // bound to content.
        return evidence != null
                && ScopedWindowCausalBenchmarkMeasurementEvidence.canonical(evidence).equals(evidence.identity());
    }

    private String encode(ScopedWindowCausalBenchmarkMeasurementEvidence.Evidence evidence) {
        ArrayList<String> values = new ArrayList<>();
        addBase(values, evidence);
        // Only the exact discriminator "WINDOW_CAUSAL_V2" adds the five extra fields and the V2
        // header.
        boolean v2 = "WINDOW_CAUSAL_V2".equals(evidence.discriminator());
        if (v2) {
            values.add(evidence.partitionAuthorityIdentity());
            values.add(evidence.candidateId());
            values.add(evidence.strategyIdentity());
            values.add(evidence.canonicalContext());
            values.add(evidence.activity().name());
        }
        // These six trailing fields come after the optional V2 block; read consumes them in the
        // same order.
        values.add(evidence.overheadClassification().name());
        values.add(Double.toString(evidence.workloadDelta()));
        values.add(Double.toString(evidence.windowCausalEffect()));
        values.add(Double.toString(evidence.aoObserverOverhead()));
        values.add(Double.toString(evidence.optimizationOverhead()));
        values.add(Double.toString(evidence.netBenefit()));
        // Line layout: header, then "|" plus one Base64url field per value, then "|" plus the
        // SHA-256 of everything before it, then a newline. That gives 29 segments before the
        // checksum for V1 (header, 22 base fields, 6 tail fields) and 34 for V2.
        StringBuilder body = new StringBuilder(v2 ? HEADER_V2 : HEADER_V1);
        // Base64url emits only letters, digits, '-' and '_', so no encoded field can contain the
        // '|' separator.
        for (String value : values) body.append('|').append(enc(value));
        return body + "|" + ContractValues.sha256(body.toString()) + "\n";
    }

    private static void addBase(List<String> values,
            ScopedWindowCausalBenchmarkMeasurementEvidence.Evidence evidence) {
        values.add(evidence.discriminator());
        values.add(evidence.identity());
        values.add(evidence.inputIdentity());
        values.add(evidence.comparisonIdentity());
        values.add(evidence.experimentId());
        values.add(evidence.causalRecordIdentity());
        values.add(evidence.bindingIdentity());
        values.add(evidence.preAggregationIdentity());
        values.add(evidence.treatmentAggregationIdentity());
        // Integer.toString and Double.toString output is read back by Integer.parseInt and
        // Double.parseDouble, which reproduce the same values.
        values.add(Integer.toString(evidence.preSampleCount()));
        values.add(Integer.toString(evidence.treatmentSampleCount()));
        values.add(evidence.boundDeltaIdentity());
        values.add(evidence.temporalDomainIdentity());
        values.add(evidence.overheadAuthorityIdentity());
        values.add(evidence.domain().name());
        values.add(evidence.selectedMetricIdentity());
        values.add(evidence.metricDomainIdentity());
        values.add(evidence.unit());
        values.add(Double.toString(evidence.nanosecondsPerUnit()));
        values.add(evidence.direction().name());
        values.add(evidence.provenance().name());
        values.add(evidence.runtimeSide());
    }

    private ScopedWindowCausalBenchmarkMeasurementEvidence.Evidence read(Path source) throws IOException {
        String payload = Files.readString(source, StandardCharsets.UTF_8);
        // A missing final newline marks a truncated file, reported as null, never as an exception.
        if (!payload.endsWith("\n")) return null;
        String content = payload.substring(0, payload.length() - 1);
        int split = content.lastIndexOf('|');
        // The checksum is the segment after the last '|'; it must equal the hash of all text
        // before that separator.
        if (split < 0 || !ContractValues.sha256(content.substring(0, split))
                .equals(content.substring(split + 1))) return null;
        // Limit -1 keeps trailing empty segments so the field count stays exact.
        String[] parts = content.substring(0, split).split("\\|", -1);
        // Header and segment count must agree, as in 29 segments for V1 or 34 for V2; for example,
        // a V1 header with 34 segments is rejected.
        boolean v1 = parts.length == 29 && HEADER_V1.equals(parts[0]);
        boolean v2 = parts.length == 34 && HEADER_V2.equals(parts[0]);
        if (!v1 && !v2) return null;
        int i = 1;
        String discriminator = dec(parts[i++]);
        // The decoded discriminator must name the same version as the header.
        if ((!v1 || !"WINDOW_CAUSAL_V1".equals(discriminator))
                && (!v2 || !"WINDOW_CAUSAL_V2".equals(discriminator))) return null;
        String identity = dec(parts[i++]);
        String inputIdentity = dec(parts[i++]);
        String comparisonIdentity = dec(parts[i++]);
        String experimentId = dec(parts[i++]);
        String causalRecordIdentity = dec(parts[i++]);
        String bindingIdentity = dec(parts[i++]);
        String preAggregationIdentity = dec(parts[i++]);
        String treatmentAggregationIdentity = dec(parts[i++]);
        // A non-numeric field throws NumberFormatException, which callers turn into BLOCKED.
        int preSamples = Integer.parseInt(dec(parts[i++]));
        int treatmentSamples = Integer.parseInt(dec(parts[i++]));
        String boundDeltaIdentity = dec(parts[i++]);
        String temporalDomainIdentity = dec(parts[i++]);
        String overheadAuthorityIdentity = dec(parts[i++]);
        NaturalRuntimeMetricsFeed.Domain domain = NaturalRuntimeMetricsFeed.Domain.valueOf(dec(parts[i++]));
        String selectedMetricIdentity = dec(parts[i++]);
        String metricDomainIdentity = dec(parts[i++]);
        String unit = dec(parts[i++]);
        double nsPerUnit = Double.parseDouble(dec(parts[i++]));
        CompletedNaturalMetricSelection.Direction direction =
                CompletedNaturalMetricSelection.Direction.valueOf(dec(parts[i++]));
        TickDurationProvenance provenance = TickDurationProvenance.valueOf(dec(parts[i++]));
        String runtimeSide = dec(parts[i++]);
        // V1 records carry no partition, candidate, strategy or context, so they load with empty
        // strings and a null activity.
        String partition = "";
        String candidate = "";
        String strategy = "";
        String context = "";
        var activity = (RealTimeOptimizationBenchmarkObservationContract.Activity) null;
        if (v2) {
            partition = dec(parts[i++]);
            candidate = dec(parts[i++]);
            strategy = dec(parts[i++]);
            context = dec(parts[i++]);
            activity = RealTimeOptimizationBenchmarkObservationContract.Activity.valueOf(dec(parts[i++]));
        }
        NetCausalOptimizationOverheadAuthority.Classification classification =
                NetCausalOptimizationOverheadAuthority.Classification.valueOf(dec(parts[i++]));
        double workloadDelta = Double.parseDouble(dec(parts[i++]));
        double windowCausalEffect = Double.parseDouble(dec(parts[i++]));
        double aoOverhead = Double.parseDouble(dec(parts[i++]));
        double optimizationOverhead = Double.parseDouble(dec(parts[i++]));
        double netBenefit = Double.parseDouble(dec(parts[i++]));
        // Confirms that decoding used exactly as many segments as the length check allowed for
        // this version.
        if (i != parts.length) return null;
        return new ScopedWindowCausalBenchmarkMeasurementEvidence.Evidence(discriminator, identity,
                inputIdentity, comparisonIdentity, experimentId, causalRecordIdentity, bindingIdentity,
                preAggregationIdentity, treatmentAggregationIdentity, preSamples, treatmentSamples,
                boundDeltaIdentity, temporalDomainIdentity, overheadAuthorityIdentity, domain,
                selectedMetricIdentity, metricDomainIdentity, unit, nsPerUnit, direction, provenance,
                runtimeSide, partition, candidate, strategy, context, activity, classification,
                workloadDelta, windowCausalEffect, aoOverhead, optimizationOverhead, netBenefit);
    }

    private Path path(String identity) {
        // The file name depends only on the identity hash, so any identity text gives one
        // fixed-format name inside the directory.
        return directory.resolve(ContractValues.sha256(identity) + ".window-causal");
    }
    private static String enc(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
    private static String dec(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }
    private static Result out(Status status, ScopedWindowCausalBenchmarkMeasurementEvidence.Evidence evidence,
            Path path, String detail) { return new Result(status, evidence, path, detail); }
}
