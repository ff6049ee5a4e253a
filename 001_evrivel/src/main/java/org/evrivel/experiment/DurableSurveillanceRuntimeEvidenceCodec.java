/*
 * Converts runtime evidence to and from a fixed-order binary layout using DataOutputStream and
 * DataInputStream. The layout is a schema int, two identity strings, the observation payload with
 * its two observation points and their metrics, and then the provenance. Each write helper has a
 * read twin that must consume the same fields in the same order, and the readers pass values
 * straight into record constructors whose argument order follows that layout. decode requires the
 * input to be fully consumed and reports every failure as IllegalArgumentException.
 */
package org.evrivel.experiment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class DurableSurveillanceRuntimeEvidenceCodec {
    /**
     * Per-string limit applied on read, in bytes, checked before any buffer is allocated.
     */
    private static final int MAX_TEXT_BYTES = 4 * 1024 * 1024;

    byte[] encode(DurableSurveillanceRuntimeEvidenceStore.Evidence evidence) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The order of these writes is the format. decode reads the same sequence, and
            // changing one side alone misaligns every later field.
            out.writeInt(evidence.schemaVersion());
            text(out, evidence.semanticIdentity());
            text(out, evidence.recordIdentity());
            payload(out, evidence.payload());
            provenance(out, evidence.provenance());
            out.flush();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    DurableSurveillanceRuntimeEvidenceStore.Evidence decode(byte[] bytes) {
        // Null or zero-length input is rejected before reading. Any shorter input ends in
        // EOFException inside the try block.
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("surveillance evidence payload required");
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            int schema = in.readInt();
            String semanticIdentity = text(in);
            String recordIdentity = text(in);
            SurveillanceRuntimeObservationPayload payload = payload(in);
            SurveillanceOwnershipContracts.ObservationProvenance provenance = provenance(in);
            // For a byte-array-backed stream, available() is the number of unread bytes, so a
            // nonzero value means trailing data after a complete record.
            if (in.available() != 0) {
                throw new IllegalArgumentException("trailing surveillance evidence payload");
            }
            return new DurableSurveillanceRuntimeEvidenceStore.Evidence(
                    schema, semanticIdentity, recordIdentity, payload, provenance);
        } catch (IOException | RuntimeException malformed) {
            throw new IllegalArgumentException(
                    "malformed surveillance evidence payload", malformed);
        }
    }

    private static void payload(
            DataOutputStream out, SurveillanceRuntimeObservationPayload payload) throws IOException {
        // The payload layout interleaves strings with three longs: lease generation, server
        // session and reload epoch. The reader below must match these positions exactly.
        text(out, payload.windowIdentity());
        text(out, payload.ownerIdentity());
        text(out, payload.definitionIdentity());
        out.writeLong(payload.leaseGeneration());
        text(out, payload.openBindingHash());
        text(out, payload.candidateId());
        text(out, payload.registrationIdentity());
        text(out, payload.context());
        text(out, payload.runtimeSide());
        text(out, payload.scopeIdentity());
        out.writeLong(payload.serverSessionId());
        out.writeLong(payload.reloadEpoch());
        text(out, payload.runtimeIdentity());
        text(out, payload.observedTarget());
        point(out, payload.startObservation());
        point(out, payload.endObservation());
        text(out, payload.canonicalForm());
        text(out, payload.canonicalPayloadHash());
    }

    private static SurveillanceRuntimeObservationPayload payload(DataInputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the nested reads consume the
        // stream in exactly the written order.
        return new SurveillanceRuntimeObservationPayload(
                text(in), text(in), text(in), in.readLong(), text(in), text(in), text(in), text(in),
                text(in), text(in), in.readLong(), in.readLong(), text(in), text(in),
                point(in), point(in), text(in), text(in));
    }

    private static void point(
            DataOutputStream out, SurveillanceRuntimeObservationPayload.ObservationPoint point)
            throws IOException {
        // A point starts with three longs and a boolean, then mixes strings, an int player count
        // and two metrics in the order the reader expects.
        out.writeLong(point.serverSessionId());
        out.writeLong(point.reloadEpoch());
        out.writeLong(point.serverTickSequence());
        out.writeBoolean(point.lifecycleActive());
        text(out, point.worldIdentity());
        text(out, point.dimension());
        out.writeInt(point.playerCount());
        text(out, point.context());
        text(out, point.runtimeIdentity());
        text(out, point.observedTarget());
        metric(out, point.forgeServerTickSpanNs());
        metric(out, point.minecraftServerTickDurationNs());
        text(out, point.canonicalForm());
        text(out, point.identity());
    }

    private static SurveillanceRuntimeObservationPayload.ObservationPoint point(DataInputStream in)
            throws IOException {
        // Relies on left-to-right argument evaluation, like the payload reader.
        return new SurveillanceRuntimeObservationPayload.ObservationPoint(
                in.readLong(), in.readLong(), in.readLong(), in.readBoolean(), text(in),
                text(in), in.readInt(), text(in), text(in), text(in), metric(in), metric(in),
                text(in), text(in));
    }

    private static void metric(
            DataOutputStream out, SurveillanceRuntimeObservationPayload.LongObservation metric)
            throws IOException {
        // Availability is stored as its enum ordinal in one byte. Reordering the enum constants
        // changes the meaning of bytes already stored.
        out.writeByte(metric.availability().ordinal());
        out.writeLong(metric.value());
        text(out, metric.unit());
        text(out, metric.sourceIdentity());
    }

    private static SurveillanceRuntimeObservationPayload.LongObservation metric(DataInputStream in)
            throws IOException {
        // The unsigned byte ranges from 0 to 255. Any value at or beyond the number of
        // Availability constants is rejected instead of indexing out of range.
        int ordinal = in.readUnsignedByte();
        if (ordinal >= SurveillanceRuntimeObservationPayload.Availability.values().length) {
            throw new IllegalArgumentException("unknown surveillance metric availability");
        }
        return new SurveillanceRuntimeObservationPayload.LongObservation(
                SurveillanceRuntimeObservationPayload.Availability.values()[ordinal],
                in.readLong(), text(in), text(in));
    }

    private static void provenance(
            DataOutputStream out, SurveillanceOwnershipContracts.ObservationProvenance provenance)
            throws IOException {
        // The provenance layout is mostly strings, with longs for lease generation, server session
        // and reload epoch at fixed positions.
        text(out, provenance.definitionIdentity());
        text(out, provenance.leaseIdentity());
        out.writeLong(provenance.leaseGeneration());
        text(out, provenance.trustReceiptIdentity());
        text(out, provenance.trustRequestIdentity());
        text(out, provenance.candidateId());
        text(out, provenance.registrationIdentity());
        text(out, provenance.context());
        text(out, provenance.runtimeSide());
        text(out, provenance.scopeIdentity());
        out.writeLong(provenance.serverSessionId());
        out.writeLong(provenance.reloadEpoch());
        text(out, provenance.observedTarget());
        text(out, provenance.runtimeIdentity());
        text(out, provenance.windowIdentity());
        text(out, provenance.openBindingHash());
        text(out, provenance.closeBindingHash());
        text(out, provenance.evidencePayloadHash());
        text(out, provenance.canonicalForm());
        text(out, provenance.identity());
    }

    private static SurveillanceOwnershipContracts.ObservationProvenance provenance(
            DataInputStream in) throws IOException {
        // The argument order mirrors the provenance writer field for field.
        return new SurveillanceOwnershipContracts.ObservationProvenance(
                text(in), text(in), in.readLong(), text(in), text(in), text(in), text(in), text(in),
                text(in), text(in), in.readLong(), in.readLong(), text(in), text(in), text(in),
                text(in), text(in), text(in), text(in), text(in));
    }

    private static void text(DataOutputStream out, String value) throws IOException {
        // Each string is a 4-byte big-endian byte count followed by UTF-8 bytes; for example, "ab"
        // becomes 00 00 00 02 61 62.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String text(DataInputStream in) throws IOException {
        int length = in.readInt();
        // A negative or oversized length is rejected before readNBytes allocates the buffer.
        if (length < 0 || length > MAX_TEXT_BYTES) {
            throw new IllegalArgumentException("invalid text length");
        }
        byte[] bytes = in.readNBytes(length);
        // readNBytes returns fewer bytes at end of stream, so a short read is turned into
        // EOFException.
        if (bytes.length != length) {
            throw new EOFException();
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
