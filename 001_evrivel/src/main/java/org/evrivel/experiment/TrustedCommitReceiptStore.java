/*
 * Keeps an append-only, newline-delimited JSON journal of receipts, keyed by request identity, and
 * moves each request from PENDING to COMMITTED. A caller builds a Receipt, calls prepare to record
 * it as PENDING, and later calls commit once the matching disposition event is in the event store.
 * Every read or write goes through inspect, which replays the whole file and enforces the allowed
 * transitions. All public operations synchronize on the store instance, so calls on one instance
 * run one at a time.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Crash-safe prepare/commit receipt journal. */
public final class TrustedCommitReceiptStore {
	public enum State { PENDING, COMMITTED }
	public enum Health { ABSENT, READY, CORRUPT }
	public enum WriteStatus { WRITTEN, ALREADY_PRESENT, CONFLICT }
	/**
	 * The last two components are derived: canonicalForm is the prefixed, keyed text of the 17
	 * fields before them, and identity is "sha256:" plus the hash of that text.
	 */
	public record Receipt(String requestIdentity, String registrationIdentity, String sourceIdentity, String readinessDecisionIdentity,
			String candidateId, String context, String runtimeSide, String scopeCanonical, String scopeIdentity, long coherentGeneration,
			String coherentSourceIdentity, String knowledgeIdentity, String lifecycleIdentity, String evidenceIdentity,
			String eventIdentity, String eventHash, String requestBinding, String canonicalForm, String identity) {
		/**
		 * Recomputes the canonical text from the 17 content fields and rejects the receipt if
		 * canonicalForm or identity differ, so no Receipt can exist whose identity does not match
		 * its fields.
		 */
		public Receipt { String c = canonical(requestIdentity, registrationIdentity, sourceIdentity, readinessDecisionIdentity, candidateId, context, runtimeSide, scopeCanonical, scopeIdentity, coherentGeneration, coherentSourceIdentity, knowledgeIdentity, lifecycleIdentity, evidenceIdentity, eventIdentity, eventHash, requestBinding); if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity)) throw new IllegalArgumentException("trusted commit receipt identity mismatch"); }
		/**
		 * Fills eventIdentity and requestBinding from the request identity. The field list is
		 * repeated for the constructor, so the order here must match canonical's order exactly.
		 */
		public static Receipt create(GeneralTrustedScopeRequest request, CoherentDecisionInputSnapshot coherent, String eventHash) { String c = canonical(request.requestIdentity(), request.registrationIdentity(), request.sourceIdentity(), request.readinessDecisionIdentity(), request.candidateId().value(), request.context(), request.runtimeSide().name(), request.trustedScope().canonicalForm(), request.trustedScope().identity(), coherent.generationId(), ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()), coherent.sources().knowledgePayloadHash(), coherent.sources().lifecyclePayloadHash(), request.readinessEvidenceIdentity(), request.requestIdentity(), eventHash, request.requestIdentity()); return new Receipt(request.requestIdentity(), request.registrationIdentity(), request.sourceIdentity(), request.readinessDecisionIdentity(), request.candidateId().value(), request.context(), request.runtimeSide().name(), request.trustedScope().canonicalForm(), request.trustedScope().identity(), coherent.generationId(), ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()), coherent.sources().knowledgePayloadHash(), coherent.sources().lifecyclePayloadHash(), request.readinessEvidenceIdentity(), request.requestIdentity(), eventHash, request.requestIdentity(), c, "sha256:" + ContractValues.sha256(c)); }
	}
	public record Entry(State state, Receipt receipt) {}
	/**
	 * Copies entries into a TreeMap and wraps it, so iteration is sorted by request identity and
	 * later changes to the caller's map are not seen.
	 */
	public record Inspection(Health health, Map<String, Entry> entries, String detail) { public Inspection { entries = Collections.unmodifiableMap(new TreeMap<>(entries)); } }
	private final Path path;
	/**
	 * A path with no file name, such as a filesystem root, is rejected. Normalizing to an absolute
	 * path ensures that append's getParent() call has a parent directory to create.
	 */
	public TrustedCommitReceiptStore(Path path) { if (path == null || path.getFileName() == null) throw new IllegalArgumentException("receipt path required"); this.path = path.toAbsolutePath().normalize(); }
	public Path path() { return path; }
	/**
	 * A missing file gives ABSENT, and an empty file gives READY with no entries. A non-empty file
	 * must end in a newline, or it is treated as a torn final write. A request may have at most
	 * two lines: a later line must carry the same identity, follow a PENDING entry and itself be
	 * COMMITTED, so PENDING then COMMITTED is accepted, while a second PENDING or anything after
	 * COMMITTED fails. Any parse, enum, decode or transition failure becomes CORRUPT, with no
	 * entries and the exception message as detail.
	 */
	public synchronized Inspection inspect() { if (!Files.exists(path)) return new Inspection(Health.ABSENT, Map.of(), "absent"); try { byte[] bytes = Files.readAllBytes(path); if (bytes.length != 0 && bytes[bytes.length - 1] != '\n') throw new IOException("truncated"); TreeMap<String, Entry> entries = new TreeMap<>(); for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) { if (line.isEmpty()) continue; JsonObject object = JsonParser.parseString(line).getAsJsonObject(); State state = State.valueOf(object.get("state").getAsString()); Receipt receipt = decode(object); Entry old = entries.get(receipt.requestIdentity()); if (old != null && (!old.receipt().identity().equals(receipt.identity()) || old.state() == State.COMMITTED || state != State.COMMITTED)) throw new IOException("invalid receipt transition"); entries.put(receipt.requestIdentity(), new Entry(state, receipt)); } return new Inspection(Health.READY, entries, "ready"); } catch (Exception failure) { return new Inspection(Health.CORRUPT, Map.of(), failure.getMessage()); } }
	/**
	 * ABSENT is treated as an empty journal. An existing entry with the same identity returns
	 * ALREADY_PRESENT whatever its state, so repeating a prepare is harmless. A different identity
	 * under the same request gives CONFLICT, and nothing is written in either case.
	 */
	public synchronized WriteStatus prepare(Receipt receipt) throws IOException { Inspection inspection = inspect(); if (inspection.health() == Health.CORRUPT) throw new IOException("corrupt receipt journal"); Entry old = inspection.entries().get(receipt.requestIdentity()); if (old != null) return old.receipt().identity().equals(receipt.identity()) ? WriteStatus.ALREADY_PRESENT : WriteStatus.CONFLICT; append(State.PENDING, receipt); return WriteStatus.WRITTEN; }
	/**
	 * The linked event is checked before the journal is read, so a mismatched event gives CONFLICT
	 * even when the journal is corrupt. Only the first event whose id equals eventIdentity is
	 * considered. Its type, source, recomputed hash, candidate, evidence reference and scope
	 * identity must all match the receipt. Committing then needs an earlier prepare with an
	 * identical receipt: a missing entry gives CONFLICT and an entry already committed gives
	 * ALREADY_PRESENT.
	 */
	public synchronized WriteStatus commit(Receipt receipt, CandidateDispositionEventStore eventStore) throws IOException { if (eventStore == null) return WriteStatus.CONFLICT; CandidateDispositionEvent linked = eventStore.inspectStrict().events().stream().filter(e -> e.eventId().equals(receipt.eventIdentity())).findFirst().orElse(null); if (linked == null || linked.eventType() != CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION || linked.source() != CandidateDispositionEvent.Source.AUTONOMOUS_GENERAL_TRUST || !new CandidateDispositionEventCodec().eventHash(linked).equals(receipt.eventHash()) || !linked.candidateId().value().equals(receipt.candidateId()) || !linked.evidenceReference().equals(receipt.evidenceIdentity()) || linked.trustedAuthorityScope() == null || !linked.trustedAuthorityScope().identity().equals(receipt.scopeIdentity())) return WriteStatus.CONFLICT; Inspection inspection = inspect(); if (inspection.health() == Health.CORRUPT) throw new IOException("corrupt receipt journal"); Entry old = inspection.entries().get(receipt.requestIdentity()); if (old == null || !old.receipt().identity().equals(receipt.identity())) return WriteStatus.CONFLICT; if (old.state() == State.COMMITTED) return WriteStatus.ALREADY_PRESENT; append(State.COMMITTED, receipt); return WriteStatus.WRITTEN; }
	/**
	 * write may store only part of the buffer, hence the loop. force(true) flushes data and
	 * metadata before returning. Each record ends in a newline, which is the marker inspect uses
	 * to tell a complete last line from a truncated one.
	 */
	private void append(State state, Receipt receipt) throws IOException { JsonObject object = encode(state, receipt); byte[] bytes = (object + "\n").getBytes(StandardCharsets.UTF_8); Files.createDirectories(path.getParent()); try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) { ByteBuffer buffer = ByteBuffer.wrap(bytes); while (buffer.hasRemaining()) channel.write(buffer); channel.force(true); } }
	/**
	 * Stores only the 17 content fields as v0 to v16, with the generation as a decimal string.
	 * canonicalForm and identity are not written and are rebuilt by decode.
	 */
	private static JsonObject encode(State state, Receipt r) { JsonObject o = new JsonObject(); o.addProperty("state", state.name()); String[] values = new String[] { r.requestIdentity(), r.registrationIdentity(), r.sourceIdentity(), r.readinessDecisionIdentity(), r.candidateId(), r.context(), r.runtimeSide(), r.scopeCanonical(), r.scopeIdentity(), Long.toString(r.coherentGeneration()), r.coherentSourceIdentity(), r.knowledgeIdentity(), r.lifecycleIdentity(), r.evidenceIdentity(), r.eventIdentity(), r.eventHash(), r.requestBinding() }; for (int i = 0; i < values.length; i++) o.addProperty("v" + i, values[i]); return o; }
	/**
	 * Expects exactly keys v0 to v16, and a missing key or a non-numeric v9 throws. Because the
	 * canonical text and hash are recomputed from the stored values, the Receipt constructor check
	 * always passes here.
	 */
	private static Receipt decode(JsonObject o) { String[] v = new String[17]; for (int i = 0; i < v.length; i++) v[i] = o.get("v" + i).getAsString(); String c = canonical(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], Long.parseLong(v[9]), v[10], v[11], v[12], v[13], v[14], v[15], v[16]); return new Receipt(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], Long.parseLong(v[9]), v[10], v[11], v[12], v[13], v[14], v[15], v[16], c, "sha256:" + ContractValues.sha256(c)); }
	/**
	 * Each value goes through String.valueOf, so a null field becomes "null" and the generation
	 * long becomes its decimal text. The key for each value is its position, as in v0, v1 and so
	 * on.
	 */
	private static String canonical(Object... values) { StringBuilder out = new StringBuilder("trusted-commit-receipt-v1|"); for (int i = 0; i < values.length; i++) ContractValues.appendCanonical(out, "v" + i, String.valueOf(values[i])); return out.toString(); }
}
