/*
 * Encodes a longitudinal evidence record into a compact big-endian binary form and decodes it
 * back. The layout is codec version, schema version, two identities, then every comparison field
 * in fixed order, with each string as a length-prefixed UTF-8 run and each metric as an
 * availability ordinal, three longs and three strings. Each writer and reader pair must list
 * fields in identical order, since nothing in the payload names a field; any change to one side
 * needs the same change on the other and a new CODEC_VERSION, or older payloads are misread.
 * Decoding wraps every failure in an IllegalArgumentException.
 */
package org.evrivel.experiment;

import org.evrivel.experiment.DurableSurveillanceLongitudinalEvidenceStore.Evidence;
import org.evrivel.experiment.SurveillanceRuntimeLongitudinalComparison.Availability;
import org.evrivel.experiment.SurveillanceRuntimeLongitudinalComparison.Comparison;
import org.evrivel.experiment.SurveillanceRuntimeLongitudinalComparison.MetricDelta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class DurableSurveillanceLongitudinalEvidenceCodec {
    private static final int CODEC_VERSION = 1;
    /**
     * Bounds each decoded string at 4 MiB so a corrupt length prefix cannot drive an unbounded
     * read; only decoding enforces it.
     */
    private static final int MAX_TEXT_BYTES = 4 * 1024 * 1024;

    public byte[] encode(Evidence evidence) {
        if (evidence == null) throw new IllegalArgumentException("longitudinal evidence required");
        try {
            var bytes = new ByteArrayOutputStream();
            try (var out = new DataOutputStream(bytes)) {
                out.writeInt(CODEC_VERSION);
                out.writeInt(evidence.schemaVersion());
                text(out, evidence.semanticIdentity());
                text(out, evidence.recordIdentity());
                comparison(out, evidence.comparison());
            }
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException("in-memory longitudinal encoding failed", impossible);
        }
    }

    public Evidence decode(byte[] payload) {
        if (payload == null) throw new IllegalArgumentException("longitudinal payload required");
        try (var in = new DataInputStream(new ByteArrayInputStream(payload))) {
            var codec = in.readInt();
            if (codec != CODEC_VERSION) throw new IllegalArgumentException("unsupported longitudinal codec");
            var schema = in.readInt();
            var semanticIdentity = text(in);
            var recordIdentity = text(in);
            var comparison = comparison(in);
            // On a ByteArrayInputStream, available() is the exact count of unread bytes, so any
            // bytes after the last field reject the payload.
            if (in.available() != 0) throw new IllegalArgumentException("trailing longitudinal payload");
            return new Evidence(schema, semanticIdentity, recordIdentity, comparison);
        } catch (IOException | RuntimeException malformed) {
            throw new IllegalArgumentException("malformed longitudinal evidence payload", malformed);
        }
    }

    private static void comparison(DataOutputStream out,
                                   Comparison value) throws IOException {
        text(out, value.identity());
        text(out, value.previousRecordIdentity());
        text(out, value.currentRecordIdentity());
        text(out, value.previousWindowIdentity());
        text(out, value.currentWindowIdentity());
        text(out, value.definitionIdentity());
        text(out, value.ownerIdentity());
        out.writeLong(value.leaseGeneration());
        text(out, value.candidateId());
        text(out, value.registrationIdentity());
        text(out, value.context());
        text(out, value.runtimeSide());
        text(out, value.scopeIdentity());
        out.writeLong(value.serverSessionId());
        out.writeLong(value.reloadEpoch());
        text(out, value.runtimeIdentity());
        text(out, value.observedTarget());
        out.writeLong(value.previousEndSequence());
        out.writeLong(value.currentStartSequence());
        out.writeLong(value.currentEndSequence());
        metric(out, value.forgeServerTickSpanNs());
        metric(out, value.minecraftServerTickDurationNs());
        out.writeBoolean(value.regressionClassified());
        out.writeBoolean(value.safetyClassified());
        out.writeBoolean(value.correctnessClassified());
        out.writeBoolean(value.recoveryClassified());
        out.writeBoolean(value.lifecycleWrite());
        out.writeBoolean(value.trustWrite());
        out.writeBoolean(value.executionWrite());
    }

    /**
     * Java evaluates arguments left to right, so the reads happen in the listed order, which must
     * mirror the writer above field by field.
     */
    private static Comparison comparison(DataInputStream in) throws IOException {
        return new Comparison(text(in), text(in), text(in), text(in), text(in), text(in), text(in),
                in.readLong(), text(in), text(in), text(in), text(in), text(in), in.readLong(),
                in.readLong(), text(in), text(in), in.readLong(), in.readLong(), in.readLong(),
                metric(in), metric(in), in.readBoolean(), in.readBoolean(), in.readBoolean(),
                in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean());
    }

    private static void metric(DataOutputStream out, MetricDelta value) throws IOException {
        // The availability is stored as its enum ordinal in one byte, so reordering Availability
        // constants changes what stored bytes mean.
        out.writeByte(value.availability().ordinal());
        out.writeLong(value.previousValue());
        out.writeLong(value.currentValue());
        out.writeLong(value.delta());
        text(out, value.unit());
        text(out, value.previousSourceIdentity());
        text(out, value.currentSourceIdentity());
    }

    private static MetricDelta metric(DataInputStream in) throws IOException {
        // readUnsignedByte yields 0 to 255, so only the upper bound needs checking; with three
        // constants, 3 is already rejected.
        var ordinal = in.readUnsignedByte();
        if (ordinal >= Availability.values().length) {
            throw new IllegalArgumentException("unknown longitudinal metric availability");
        }
        return new MetricDelta(Availability.values()[ordinal], in.readLong(), in.readLong(),
                in.readLong(), text(in), text(in), text(in));
    }

    private static void text(DataOutputStream out, String value) throws IOException {
        // The format has no null marker, so null is rejected while an empty string is written as
        // length 0 with no bytes.
        if (value == null) throw new IllegalArgumentException("canonical longitudinal text required");
        var bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String text(DataInputStream in) throws IOException {
        var length = in.readInt();
        // A negative length or one above the cap is rejected before any bytes are read.
        if (length < 0 || length > MAX_TEXT_BYTES) {
            throw new IllegalArgumentException("invalid longitudinal text length");
        }
        var bytes = in.readNBytes(length);
        // readNBytes returns fewer bytes at end of stream; a short read becomes EOFException,
        // which decode reports as malformed.
        if (bytes.length != length) throw new EOFException();
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
