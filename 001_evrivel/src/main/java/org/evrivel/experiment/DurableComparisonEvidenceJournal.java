/*
 * Stores each closed scoped comparison evidence as its own file, named by the hash of its identity
 * and holding one '|'-separated line of Base64url fields plus a checksum of that line. persist and
 * load both revalidate evidence by recapturing it from its own baseline and treatment, and both
 * hold a per-path monitor shared by every instance in the JVM. A file is written once with
 * CREATE_NEW and never replaced; an existing file is accepted only if it decodes to equal evidence
 * and its text matches the new encoding exactly. Failures, I/O errors included, come back as
 * BLOCKED results instead of exceptions.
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

public final class DurableComparisonEvidenceJournal {
  /**
   * Static, so journal instances over the same path share one monitor; entries are created on
   * first use and kept.
   */
  private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();
  private final Path directory;

  /**
   * Evidence files live under benchmark/evidence/comparisons inside the absolute, normalized root.
   */
  public DurableComparisonEvidenceJournal(Path aoRoot) {
    if (aoRoot == null) throw new IllegalArgumentException("AO root required");
    directory =
        aoRoot.toAbsolutePath().normalize().resolve("benchmark/evidence/comparisons");
  }

  public Result persist(ScopedBenchmarkMeasurementEvidence.Evidence evidence) {
    if (!valid(evidence)) return blocked(evidence, null, "only exact CLOSED scoped evidence accepted");
    Path path = path(evidence.identity());
    String encoded = encode(evidence);
    // The existence check, read and create all run under this path's monitor, so persist and load
    // calls for one path within this JVM run one at a time; across processes only CREATE_NEW stops
    // a second creation.
    synchronized (LOCKS.computeIfAbsent(path, ignored -> new Object())) {
      try {
        Files.createDirectories(directory);
        // Comparing both the decoded object and the raw text means an equal record with a
        // different encoding, or a file changed after writing, is BLOCKED rather than accepted.
        if (Files.exists(path)) {
          ScopedBenchmarkMeasurementEvidence.Evidence loaded = read(path);
          return loaded != null && loaded.equals(evidence) && Files.readString(path).equals(encoded)
              ? result(
                  Status.ALREADY_PERSISTED,
                  loaded,
                  path,
                  "exact immutable evidence already durable")
              : blocked(evidence, path, "identity conflict or corrupt durable record");
        }
        // CREATE_NEW fails if the file already exists, and that IOException is caught below and
        // reported as BLOCKED.
        try (FileChannel channel =
            FileChannel.open(
                path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
          ByteBuffer buffer = StandardCharsets.UTF_8.encode(encoded);
          while (buffer.hasRemaining()) channel.write(buffer);
          // force(true) flushes content and metadata before PERSISTED is reported.
          channel.force(true);
        }
        return result(
            Status.PERSISTED,
            evidence,
            path,
            "canonical evidence durably written");
      } catch (IOException | RuntimeException ignored) {
        // If a partial file is left behind, read returns null for it, so later persist and load
        // calls for that identity report BLOCKED.
        return blocked(evidence, path, "durable evidence write failed closed");
      }
    }
  }

  public Result load(String identity) {
    // The file is found by hashing the identity, and the decoded record must carry exactly this
    // identity and still pass valid.
    if (identity == null || identity.isBlank()) return blocked(null, null, "identity required");
    Path path = path(identity);
    synchronized (LOCKS.computeIfAbsent(path, ignored -> new Object())) {
      try {
        ScopedBenchmarkMeasurementEvidence.Evidence evidence = read(path);
        return evidence != null && identity.equals(evidence.identity()) && valid(evidence)
            ? result(
                Status.LOADED,
                evidence,
                path,
                "exact durable evidence loaded")
            : blocked(null, path, "partial, corrupt, or conflicting record");
      } catch (IOException | RuntimeException ignored) {
        return blocked(null, path, "durable evidence unavailable or corrupt");
      }
    }
  }

  /**
   * Accepts only evidence whose three write flags are false, whose window keys equal the keys
   * inside its baseline and treatment aggregations, and which recaptures to an equal value from an
   * input built from its own fields, with the metric domain passed for both domain arguments.
   */
  private boolean valid(ScopedBenchmarkMeasurementEvidence.Evidence e) {
    if (e == null
        || e.lifecycleWrite()
        || e.trustWrite()
        || e.executionWrite()
        || !e.baselineWindow().equals(e.baseline().key())
        || !e.treatmentWindow().equals(e.treatment().key())) return false;
    RealTimeOptimizationBenchmarkComparison.Input input =
        new RealTimeOptimizationBenchmarkComparison.Input(
            e.baseline(), e.treatment(), e.metricDomain(), e.metricDomain(),
            e.optimizationOverhead());
    ScopedBenchmarkMeasurementEvidence.Result captured =
        new ScopedBenchmarkMeasurementEvidence().captureFromValidatedComparisonInput(input);
    return captured.status() == ScopedBenchmarkMeasurementEvidence.Status.CAPTURED
        && captured.evidence().equals(e);
  }

  /**
   * Field order here is the file format: read consumes fields in this same order, so any change
   * breaks existing files. The header token is written raw, each field after it Base64url-encoded,
   * and the SHA-256 of the whole body goes last after a final '|'.
   */
  private String encode(ScopedBenchmarkMeasurementEvidence.Evidence e) {
    StringBuilder s = new StringBuilder("AO-COMPARISON-EVIDENCE-V1");
    add(s, e.identity());
    add(s, e.comparisonIdentity());
    window(s, e.baselineWindow());
    window(s, e.treatmentWindow());
    add(s, e.metricDomain().identity());
    add(s, e.metricDomain().nanosecondsPerUnit());
    add(s, e.metricDomain().lowerWorkloadIsBetter());
    add(s, e.optimizationOverhead().availability().name());
    add(s, e.optimizationOverhead().value());
    aggregation(s, e.baseline());
    aggregation(s, e.treatment());
    add(s, e.lifecycleWrite());
    add(s, e.trustWrite());
    add(s, e.executionWrite());
    String body = s.toString();
    return body + "|" + ContractValues.sha256(body) + "\n";
  }

  private ScopedBenchmarkMeasurementEvidence.Evidence read(Path path) throws IOException {
    String raw = Files.readString(path, StandardCharsets.UTF_8);
    // A missing trailing newline or a checksum mismatch marks a partial or altered file, returned
    // as null rather than thrown.
    if (!raw.endsWith("\n")) return null;
    String line = raw.substring(0, raw.length() - 1);
    // The checksum is the text after the last '|'; Base64url output never contains '|', so this
    // split cannot cut inside a field.
    int cut = line.lastIndexOf('|');
    if (cut < 0
        || !ContractValues.sha256(line.substring(0, cut)).equals(line.substring(cut + 1)))
      return null;
    // A limit of -1 keeps trailing empty strings, so a field whose text encodes to nothing still
    // fills a slot and later fields stay aligned.
    String[] p = line.substring(0, cut).split("\\|", -1);
    Cursor c = new Cursor(p);
    if (!"AO-COMPARISON-EVIDENCE-V1".equals(c.next())) return null;
    String id =
        c.text();
    String comparison = c.text();
    RealTimeOptimizationBenchmarkHistory.WindowKey bw = window(c);
    RealTimeOptimizationBenchmarkHistory.WindowKey tw = window(c);
    RealTimeOptimizationBenchmarkComparison.MetricDomain domain =
        new RealTimeOptimizationBenchmarkComparison.MetricDomain(
            c.text(), c.decimal(), c.bool());
    // Enum fields are stored by name() and restored with valueOf, which throws on an unknown name
    // and so ends as BLOCKED.
    MetricReading overhead = new MetricReading(EvidenceAvailability.valueOf(c.text()), c.decimal());
    RealTimeOptimizationBenchmarkHistory.Aggregation baseline = aggregation(c, bw);
    RealTimeOptimizationBenchmarkHistory.Aggregation treatment = aggregation(c, tw);
    ScopedBenchmarkMeasurementEvidence.Evidence e =
        new ScopedBenchmarkMeasurementEvidence.Evidence(
            id,
            comparison,
            bw,
            tw,
            domain,
            overhead,
            baseline,
            treatment,
            c.bool(),
            c.bool(),
            c.bool());
    // Leftover fields mean the file does not match this layout, so it is treated as unreadable.
    return c.done() ? e : null;
  }

  private void window(StringBuilder s, RealTimeOptimizationBenchmarkHistory.WindowKey k) {
    add(s, k.candidateId());
    add(s, k.strategyIdentity());
    add(s, k.canonicalContext());
    add(s, k.runtimeSide());
    add(s, k.activity().name());
    add(s, k.windowStartNs());
    add(s, k.windowEndNs());
  }

  private RealTimeOptimizationBenchmarkHistory.WindowKey window(Cursor c) {
    return new RealTimeOptimizationBenchmarkHistory.WindowKey(
        c.text(),
        c.text(),
        c.text(),
        c.text(),
        RealTimeOptimizationBenchmarkObservationContract.Activity.valueOf(c.text()),
        c.integer(),
        c.integer());
  }

  private void aggregation(
      StringBuilder s, RealTimeOptimizationBenchmarkHistory.Aggregation a) {
    add(s, a.sampleCount());
    summary(s, a.workload());
    summary(s, a.attributableEffect());
    summary(s, a.aoObserverOverhead());
    add(s, a.causalEvidence());
    add(s, a.attributionInsufficient());
    add(s, a.lifecycleWrite());
    add(s, a.trustWrite());
    add(s, a.executionWrite());
  }

  private RealTimeOptimizationBenchmarkHistory.Aggregation aggregation(
      Cursor c, RealTimeOptimizationBenchmarkHistory.WindowKey k) {
    // The window key is not stored again per aggregation; it is taken from the window decoded
    // earlier, which is why valid requires these keys to match.
    return new RealTimeOptimizationBenchmarkHistory.Aggregation(
        k,
        (int) c.integer(),
        summary(c),
        summary(c),
        summary(c),
        c.bool(),
        c.bool(),
        c.bool(),
        c.bool(),
        c.bool());
  }

  private void summary(StringBuilder s, RealTimeOptimizationBenchmarkHistory.Summary v) {
    add(s, v.available());
    add(s, v.sampleCount());
    add(s, v.average());
  }

  private RealTimeOptimizationBenchmarkHistory.Summary summary(Cursor c) {
    return new RealTimeOptimizationBenchmarkHistory.Summary(c.bool(), (int) c.integer(), c.decimal());
  }

  /**
   * String.valueOf turns each value into text before encoding, so the string abc becomes the field
   * YWJj; numbers and booleans are read back by the matching parse in Cursor.
   */
  private void add(StringBuilder s, Object v) {
    String x = String.valueOf(v);
    s.append('|')
        .append(Base64.getUrlEncoder().withoutPadding().encodeToString(x.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Hashing the identity keeps arbitrary identity text out of the file name.
   */
  private Path path(String id) {
    return directory.resolve(ContractValues.sha256(id) + ".comparison");
  }

  private Result result(
      Status s, ScopedBenchmarkMeasurementEvidence.Evidence e, Path p, String d) {
    // All write flags in results from this journal are false, in blocked results too.
    return new Result(s, e, p, false, false, false, false, d);
  }

  private Result blocked(
      ScopedBenchmarkMeasurementEvidence.Evidence e, Path p, String d) {
    return new Result(Status.BLOCKED, e, p, false, false, false, false, d);
  }

  public enum Status {
    PERSISTED,
    ALREADY_PERSISTED,
    LOADED,
    BLOCKED
  }

  public record Result(
      Status status,
      ScopedBenchmarkMeasurementEvidence.Evidence evidence,
      Path path,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean executionWrite,
      boolean selfOverheadWrite,
      String detail) {}

  /**
   * Walks the split fields in order; next throws IllegalArgumentException past the end, which
   * persist and load catch and report as BLOCKED.
   */
  private static final class Cursor {
    private final String[] parts;
    private int index;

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

    long integer() {
      return Long.parseLong(text());
    }

    /**
     * Values come from Double.toString through String.valueOf, and that text parses back to the
     * same double, so averages survive the round trip.
     */
    double decimal() {
      return Double.parseDouble(text());
    }

    /**
     * parseBoolean gives false for any text other than true in any letter case, so a damaged
     * boolean is caught only by the checksum.
     */
    boolean bool() {
      return Boolean.parseBoolean(text());
    }

    boolean done() {
      return index == parts.length;
    }
  }
}
