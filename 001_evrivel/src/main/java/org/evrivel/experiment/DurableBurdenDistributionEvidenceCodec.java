/*
 * Turns burden-distribution evidence into bytes and back with DataOutputStream and
 * DataInputStream, using a fixed field order. Encoding and decoding walk the same sequence: a
 * schema int, four identity strings, then the nested observation with its phase windows,
 * per-dimension observations, overhead, exposure, and rollback and recovery phases. No field
 * carries a label, so each writer and its same-named reader must change together. Every decode
 * failure, whether truncation, a bad length, an unknown availability or trailing bytes, surfaces
 * as IllegalArgumentException.
 */
package org.evrivel.experiment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.OptionalDouble;
import java.util.OptionalLong;

final class DurableBurdenDistributionEvidenceCodec {

  /**
   * Writing goes to an in-memory buffer, so any IOException is rethrown as unchecked.
   */
  byte[] encode(DurableBurdenDistributionEvidenceStore.Evidence evidence) {
    try {
      var bytes = new ByteArrayOutputStream();
      var out = new DataOutputStream(bytes);
      out.writeInt(evidence.schemaVersion());
      text(out, evidence.semanticIdentity());
      text(out, evidence.recordIdentity());
      text(out, evidence.freshnessIdentity());
      text(out, evidence.comparabilityIdentity());
      observation(out, evidence.observation());
      // Flushing before toByteArray makes sure every byte written through the data stream is in
      // the array.
      out.flush();
      return bytes.toByteArray();
    } catch (IOException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  DurableBurdenDistributionEvidenceStore.Evidence decode(byte[] bytes) {
    // Null or empty input is rejected before any parsing.
    if (bytes == null || bytes.length == 0) {
      throw new IllegalArgumentException("evidence payload required");
    }
    try {
      var in = new DataInputStream(new ByteArrayInputStream(bytes));
      int schema = in.readInt();
      String semantic = text(in);
      String record = text(in);
      String freshness = text(in);
      // Fields are read in the order encode wrote them, but the Evidence constructor takes the
      // observation before freshness and comparability.
      String comparability = text(in);
      var observation = observation(in);
      // For a ByteArrayInputStream, available is the count of unread bytes, so any bytes after the
      // observation make the payload invalid instead of being ignored.
      if (in.available() != 0) {
        throw new IllegalArgumentException("trailing evidence payload");
      }
      return new DurableBurdenDistributionEvidenceStore.Evidence(
          schema,
          semantic,
          record,
          observation,
          freshness,
          comparability);
    } catch (IOException | RuntimeException malformed) {
      // Runtime exceptions are caught as well, so validation failures in nested constructors, such
      // as a DimensionObservation whose availability contradicts its fields, are reported as a
      // malformed payload.
      throw new IllegalArgumentException("malformed burden evidence payload", malformed);
    }
  }

  private static void observation(
      DataOutputStream out, HistoricalBurdenObservation o) throws IOException {
    // The layout is the schema, six identity strings, the reload generation as a long, then seven
    // more strings.
    out.writeInt(o.schemaVersion());
    for (String v : new String[] {
            o.observationIdentity(),
            o.candidateIdentity(),
            o.strategySpecIdentity(),
            o.contextIdentity(),
            o.runtimeSide(),
            o.sessionIdentity()
          }) {
      text(out, v);
    }
    out.writeLong(o.reloadGeneration());
    for (String v : new String[] {
            o.environmentIdentity(),
            o.coherentSourceIdentity(),
            o.implementationKey(),
            o.bindingIdentity(),
            o.physicalVectorIdentity(),
            o.sourceExperimentIdentity(),
            o.sourceMeasurementIdentity()
          }) {
      text(out, v);
    }
    // One string is written per WindowPhase in declaration order, and a missing phase is written
    // as empty text; the decoder cannot tell a missing entry from an empty identity.
    for (WindowPhase p : WindowPhase.values()) {
      text(out, o.sourceWindowIdentities().getOrDefault(p, ""));
    }
    // Every BurdenDimension must have an entry, because dimension dereferences its argument and
    // would throw on a missing one.
    for (BurdenDimension d : BurdenDimension.values()) {
      dimension(out, o.dimensions().get(d));
    }
    dimension(out, o.observerOverhead());
    exposure(out, o.actualExposure());
    phase(out, o.rollback());
    phase(out, o.recovery());
    text(out, o.provenanceIdentity());
  }

  private static HistoricalBurdenObservation observation(DataInputStream in)
      throws IOException {
    int schema = in.readInt();
    String identity = text(in);
    String candidate = text(in);
    String spec = text(in);
    String context = text(in);
    String side = text(in);
    String session = text(in);
    long reload = in.readLong();
    String environment = text(in);
    String coherent = text(in);
    String implementation = text(in);
    String binding = text(in);
    String physical = text(in);
    String experiment = text(in);
    String measurement = text(in);
    // Empty strings are left out of the map, which mirrors how encode wrote missing phases.
    var windows = new EnumMap<WindowPhase, String>(WindowPhase.class);
    for (WindowPhase p : WindowPhase.values()) {
      String v = text(in);
      if (!v.isEmpty()) windows.put(p, v);
    }
    var dimensions =
        new EnumMap<BurdenDimension, DimensionObservation>(
            BurdenDimension.class);
    // Exactly one observation is read per enum constant, so adding or reordering BurdenDimension
    // constants changes the format.
    for (BurdenDimension d : BurdenDimension.values()) {
      dimensions.put(d, dimension(in));
    }
    var overhead = dimension(in);
    var exposure = exposure(in);
    var rollback = phase(in);
    var recovery = phase(in);
    String provenance = text(in);
    return new HistoricalBurdenObservation(
        schema,
        identity,
        candidate,
        spec,
        context,
        side,
        session,
        reload,
        environment,
        coherent,
        implementation,
        binding,
        physical,
        experiment,
        measurement,
        windows,
        dimensions,
        overhead,
        exposure,
        rollback,
        recovery,
        provenance);
  }

  private static void dimension(DataOutputStream out, DimensionObservation d)
      throws IOException {
    // Availability is stored as its ordinal in one byte, so reordering that enum changes how
    // earlier payloads decode.
    out.writeByte(d.availability().ordinal());
    optional(out, d.rawObservation());
    optional(out, d.recognizedCausalDelta());
    text(out, d.unit());
    text(out, d.sourceIdentity());
  }

  private static DimensionObservation dimension(DataInputStream in) throws IOException {
    // Reading the byte unsigned keeps values above 127 positive; a byte of 200 stays 200 and fails
    // the bound check instead of indexing with a negative number.
    int ordinal = in.readUnsignedByte();
    if (ordinal >= DimensionObservation.Availability.values().length) {
      throw new IllegalArgumentException("unknown availability");
    }
    return new DimensionObservation(
        DimensionObservation.Availability.values()[ordinal],
        optional(in),
        optional(in),
        text(in),
        text(in));
  }

  private static void phase(DataOutputStream out, PhaseBurdenObservation p)
      throws IOException {
    // The presence flag comes first, so the reader knows whether eight latency bytes follow.
    out.writeBoolean(p.exactLatencyNs().isPresent());
    if (p.exactLatencyNs().isPresent()) out.writeLong(p.exactLatencyNs().getAsLong());
    for (BurdenDimension d : BurdenDimension.values()) {
      dimension(out, p.resourceDimensions().get(d));
    }
    text(out, p.sourceIdentity());
  }

  private static PhaseBurdenObservation phase(DataInputStream in) throws IOException {
    // Latency is read before the dimensions and source, matching the order the writer used.
    OptionalLong latency =
        in.readBoolean() ? OptionalLong.of(in.readLong()) : OptionalLong.empty();
    var dimensions =
        new EnumMap<BurdenDimension, DimensionObservation>(
            BurdenDimension.class);
    for (BurdenDimension d : BurdenDimension.values()) {
      dimensions.put(d, dimension(in));
    }
    return new PhaseBurdenObservation(latency, dimensions, text(in));
  }

  private static void exposure(DataOutputStream out, ExposureObservation e)
      throws IOException {
    out.writeLong(e.durationNs());
    text(out, e.sourceIdentity());
  }

  private static ExposureObservation exposure(DataInputStream in) throws IOException {
    // Java evaluates arguments left to right, so the duration is read before the source text, as
    // the writer wrote them.
    return new ExposureObservation(in.readLong(), text(in));
  }

  private static void optional(DataOutputStream out, OptionalDouble v)
      throws IOException {
    out.writeBoolean(v.isPresent());
    // doubleToLongBits keeps ordinary values bit-exact; any NaN is written as the canonical NaN.
    if (v.isPresent()) out.writeLong(Double.doubleToLongBits(v.getAsDouble()));
  }

  private static OptionalDouble optional(DataInputStream in) throws IOException {
    return in.readBoolean()
        ? OptionalDouble.of(Double.longBitsToDouble(in.readLong()))
        : OptionalDouble.empty();
  }

  private static void text(DataOutputStream out, String value) throws IOException {
    // The prefix is the number of UTF-8 bytes, not chars; "é" counts as 2. A null value throws
    // here.
    byte[] b = value.getBytes(StandardCharsets.UTF_8);
    out.writeInt(b.length);
    out.write(b);
  }

  private static String text(DataInputStream in) throws IOException {
    int n = in.readInt();
    // Negative lengths and lengths above 4 MiB (4 * 1024 * 1024) are rejected before allocating,
    // so a corrupt prefix cannot demand a huge buffer.
    if (n < 0 || n > 4 * 1024 * 1024) {
      throw new IllegalArgumentException("invalid text length");
    }
    byte[] b = in.readNBytes(n);
    // readNBytes returns fewer bytes at the end of the stream instead of throwing, so a short read
    // is turned into EOFException, which decode then wraps.
    if (b.length != n) throw new EOFException();
    return new String(b, StandardCharsets.UTF_8);
  }
}
