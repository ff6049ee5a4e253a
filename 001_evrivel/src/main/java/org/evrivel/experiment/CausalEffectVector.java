/*
 * Builds an immutable record of causal effect measurements for each tick-duration provenance,
 * sealed with a SHA-256 hash over a canonical text form. Optional per-provenance causal deltas
 * need v2 or later, and a client frame effect needs v3. The capture factories parse a flat string
 * evidence map into one effect per provenance, compute the hash and pass it to the canonical
 * constructor. The canonical constructor normalises every component, recomputes the hash and
 * rejects any mismatch. Every construction path reaches that check, so a factory must hash exactly
 * the values the constructor will see after normalisation.
 */
package org.evrivel.experiment;

import static org.evrivel.experiment.ContractValues.appendCanonical;
import static org.evrivel.experiment.ContractValues.requireText;
import static org.evrivel.experiment.ContractValues.sha256;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.evrivel.observation.TickDurationProvenance;

/** Hashed provenance-resolved causal effect vector. */
public record CausalEffectVector(
        int schemaVersion,
        Map<TickDurationProvenance, CausalProvenanceEffect> effectByProvenance,
        String evaluation,
        String performanceDiagnostic,
        String sourceEvidenceHash,
        Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas,
        CrossSideClientFrameCausalEffect clientFrameEffect,
        String vectorHash) {
    public static final int LEGACY_SCHEMA_VERSION = 1;
    public static final int SCHEMA_VERSION = 2;
    /**
     * Aliases v2; code that means "v2 with deltas" uses this name, and v3 is chosen only when a
     * client frame effect exists.
     */
    public static final int PREVIOUS_SCHEMA_VERSION = SCHEMA_VERSION;
    /** Adds the client frame effect; v1 and v2 remain readable. */
    public static final int CROSS_SIDE_SCHEMA_VERSION = 3;

    /** Constructor without causal deltas or client frame effect. */
    public CausalEffectVector(
            final int schemaVersion,
            final Map<TickDurationProvenance, CausalProvenanceEffect> effectByProvenance,
            final String evaluation,
            final String performanceDiagnostic,
            final String sourceEvidenceHash,
            final String vectorHash) {
        // The caller's vectorHash must be computed with an empty delta map and no client frame; at
        // v2 or v3 it still differs from a v1 hash because the schema version is part of the
        // hashed text.
        this(
                schemaVersion,
                effectByProvenance,
                evaluation,
                performanceDiagnostic,
                sourceEvidenceHash,
                Map.of(),
                null,
                vectorHash);
    }

    /** Constructor with per-domain causal deltas and no client frame effect. */
    public CausalEffectVector(
            final int schemaVersion,
            final Map<TickDurationProvenance, CausalProvenanceEffect> effectByProvenance,
            final String evaluation,
            final String performanceDiagnostic,
            final String sourceEvidenceHash,
            final Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas,
            final String vectorHash) {
        // Passing schemaVersion 3 here is accepted; the hash then records the client frame as
        // "ABSENT".
        this(
                schemaVersion,
                effectByProvenance,
                evaluation,
                performanceDiagnostic,
                sourceEvidenceHash,
                causalDeltas,
                null,
                vectorHash);
    }

    /**
     * Steps run in a fixed order: check the version, copy both maps into EnumMaps, apply the
     * per-version content rules, default null strings, then recompute the hash. The hash check
     * comes last because it must see the normalised values.
     */
    public CausalEffectVector {
        if (schemaVersion != LEGACY_SCHEMA_VERSION
                && schemaVersion != PREVIOUS_SCHEMA_VERSION
                && schemaVersion != CROSS_SIDE_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported causal effect vector schema");
        }
        // Copying into an EnumMap fixes iteration to enum declaration order and keeps later
        // changes to the caller's map out of the record.
        final var ordered = new EnumMap<TickDurationProvenance, CausalProvenanceEffect>(
                TickDurationProvenance.class);
        if (effectByProvenance != null) ordered.putAll(effectByProvenance);
        // Exactly one entry per enum constant is required. A null map is treated as empty, so it
        // fails here too.
        if (ordered.size() != TickDurationProvenance.values().length) {
            throw new IllegalArgumentException("all known effect provenances are required");
        }
        // The key and the effect's own provenance must agree, so an effect filed under the wrong
        // provenance is rejected.
        for (final var entry : ordered.entrySet()) {
            if (entry.getValue() == null || entry.getValue().provenance() != entry.getKey()) {
                throw new IllegalArgumentException("effect provenance identity mismatch");
            }
        }
        effectByProvenance = Collections.unmodifiableMap(ordered);
        // Unlike effects, deltas are optional: any subset of provenances, including none, is
        // allowed.
        final var orderedDeltas = new EnumMap<TickDurationProvenance, AuthoritativeCausalDelta>(
                TickDurationProvenance.class);
        if (causalDeltas != null) orderedDeltas.putAll(causalDeltas);
        for (final var entry : orderedDeltas.entrySet()) {
            if (entry.getValue() == null || entry.getValue().provenance() != entry.getKey()) {
                throw new IllegalArgumentException("causal delta provenance mismatch");
            }
        }
        // v1 vectors carry no deltas; v2 and v3 may carry zero or more.
        if (schemaVersion == LEGACY_SCHEMA_VERSION && !orderedDeltas.isEmpty()) {
            throw new IllegalArgumentException("vector v1 cannot contain absolute causal deltas");
        }
        // The rule only runs one way: a client frame requires v3, but a v3 vector may still have a
        // null client frame.
        if (schemaVersion < CROSS_SIDE_SCHEMA_VERSION && clientFrameEffect != null) {
            throw new IllegalArgumentException("client frame effect requires causal effect vector v3");
        }
        causalDeltas = Collections.unmodifiableMap(orderedDeltas);
        // Null and "" become the same stored value and so produce the same hash; these two
        // components are never null afterwards.
        evaluation = evaluation == null ? "" : evaluation;
        performanceDiagnostic = performanceDiagnostic == null ? "" : performanceDiagnostic;
        sourceEvidenceHash = requireText(sourceEvidenceHash, "sourceEvidenceHash");
        // The value must be "sha256:" followed by exactly 64 lowercase hex digits; uppercase hex
        // or a missing prefix fails.
        if (!sourceEvidenceHash.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException("sourceEvidenceHash must be lowercase SHA-256");
        }
        // The recomputed hash is compared with the supplied one, so changing any component without
        // re-hashing makes construction throw.
        final var expected = hash(
                schemaVersion,
                effectByProvenance,
                evaluation,
                performanceDiagnostic,
                sourceEvidenceHash,
                causalDeltas,
                clientFrameEffect);
        if (!expected.equals(vectorHash)) {
            throw new IllegalArgumentException("causal effect vector hash mismatch");
        }
    }

    /**
     * Builds a v1 vector with no deltas and no client frame. Effects are read under the evidence
     * prefixes "forge" and "minecraft", and null evidence is treated as an empty map.
     */
    public static CausalEffectVector capture(
            final Map<String, String> evidence, final String sourceEvidenceHash) {
        final var safeEvidence = evidence == null ? Map.<String, String>of() : evidence;
        final var effects = new EnumMap<TickDurationProvenance, CausalProvenanceEffect>(
                TickDurationProvenance.class);
        effects.put(
                TickDurationProvenance.FORGE_EVENT_SPAN,
                provenance(
                        safeEvidence, "forge", TickDurationProvenance.FORGE_EVENT_SPAN));
        effects.put(
                TickDurationProvenance.MINECRAFT_RECORDED,
                provenance(
                        safeEvidence, "minecraft", TickDurationProvenance.MINECRAFT_RECORDED));
        // Missing keys give "", the same value the constructor substitutes for null, so the hash
        // below matches the constructor's recomputation.
        final var evaluation = safeEvidence.getOrDefault("evaluation", "");
        final var diagnostic = safeEvidence.getOrDefault("performanceDiagnostic", "");
        final var hash = hash(
                LEGACY_SCHEMA_VERSION,
                effects,
                evaluation,
                diagnostic,
                sourceEvidenceHash,
                Map.of(),
                null);
        return new CausalEffectVector(
                LEGACY_SCHEMA_VERSION,
                effects,
                evaluation,
                diagnostic,
                sourceEvidenceHash,
                Map.of(),
                null,
                hash);
    }

    /** Rebuilds the vector with the given causal deltas at v2, or v3 when a client frame effect is present. */
    public static CausalEffectVector withCausalDeltas(
            final CausalEffectVector base,
            final Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas) {
        if (base == null) throw new IllegalArgumentException("base vector required");
        // The version follows only the base's client frame: v2 without one, even when the base was
        // v1, and v3 with one.
        final var version =
                base.clientFrameEffect() == null ? PREVIOUS_SCHEMA_VERSION : CROSS_SIDE_SCHEMA_VERSION;
        // Reuses the base's already-normalised effects and strings, so the constructor recomputes
        // over identical inputs.
        final var hash = hash(
                version,
                base.effectByProvenance(),
                base.evaluation(),
                base.performanceDiagnostic(),
                base.sourceEvidenceHash(),
                causalDeltas,
                base.clientFrameEffect());
        return new CausalEffectVector(
                version,
                base.effectByProvenance(),
                base.evaluation(),
                base.performanceDiagnostic(),
                base.sourceEvidenceHash(),
                causalDeltas,
                base.clientFrameEffect(),
                hash);
    }

    /** Captures the vector with causal deltas and any client frame effect found in the evidence. */
    public static CausalEffectVector capture(
            final Map<String, String> evidence,
            final String sourceEvidenceHash,
            final Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas) {
        // The v1 base is built only to reuse its parsed effects and defaulted strings, and its
        // hash is discarded. Its constructor checks sourceEvidenceHash, so a malformed value fails
        // here before deltas are considered.
        final var base = capture(evidence, sourceEvidenceHash);
        // Null deltas become an empty map, so hash() can look up each provenance without a null
        // check.
        final var safeDeltas = causalDeltas == null ? Map.<TickDurationProvenance, AuthoritativeCausalDelta>of() : causalDeltas;
        final var clientFrame = CrossSideClientFrameCausalEffect.fromEvidence(safeEvidence(evidence));
        // A null result from fromEvidence means no client frame was found, so the vector stays at
        // v2.
        final var version = clientFrame == null ? PREVIOUS_SCHEMA_VERSION : CROSS_SIDE_SCHEMA_VERSION;
        final var hash = hash(
                version,
                base.effectByProvenance(),
                base.evaluation(),
                base.performanceDiagnostic(),
                sourceEvidenceHash,
                safeDeltas,
                clientFrame);
        return new CausalEffectVector(
                version,
                base.effectByProvenance(),
                base.evaluation(),
                base.performanceDiagnostic(),
                sourceEvidenceHash,
                safeDeltas,
                clientFrame,
                hash);
    }

    /**
     * Lets fromEvidence receive an empty map instead of null.
     */
    private static Map<String, String> safeEvidence(final Map<String, String> evidence) {
        return evidence == null ? Map.of() : evidence;
    }

    /**
     * For key "forge" it reads the measurements under "pre.forge", "experiment.forge" and
     * "recovery.forge". It also reads "forge.effectFraction", "forge.recoveryDeviationFraction"
     * and "forge.performanceClassification", and the classification defaults to "".
     */
    private static CausalProvenanceEffect provenance(
            final Map<String, String> evidence,
            final String key,
            final TickDurationProvenance provenance) {
        return new CausalProvenanceEffect(
                provenance,
                measurement(evidence, "pre." + key),
                measurement(evidence, "experiment." + key),
                measurement(evidence, "recovery." + key),
                CausalNumericValue.parse(evidence.get(key + ".effectFraction")),
                CausalNumericValue.parse(
                        evidence.get(key + ".recoveryDeviationFraction")),
                evidence.getOrDefault(key + ".performanceClassification", ""));
    }

    /**
     * With no "<prefix>.availability" key, the summary is unavailable and no other field is read.
     * Once the tag exists, every numeric field is required, and valueOf throws
     * IllegalArgumentException for an unknown tag. For example, prefix "pre.forge" reads
     * "pre.forge.count", "pre.forge.meanNs" and so on.
     */
    private static CausalMeasurementSummary measurement(
            final Map<String, String> evidence, final String prefix) {
        final var tag = evidence.get(prefix + ".availability");
        if (tag == null) return CausalMeasurementSummary.unavailable();
        final var availability = EvidenceAvailability.valueOf(tag);
        return new CausalMeasurementSummary(
                availability,
                integer(evidence, prefix + ".count"),
                decimal(evidence, prefix + ".meanNs"),
                whole(evidence, prefix + ".p50Ns"),
                whole(evidence, prefix + ".p95Ns"),
                whole(evidence, prefix + ".p99Ns"),
                whole(evidence, prefix + ".maxNs"),
                decimal(evidence, prefix + ".overBudgetFraction"));
    }

    /**
     * Missing keys throw here. Malformed text throws NumberFormatException, which is also an
     * IllegalArgumentException.
     */
    private static int integer(final Map<String, String> values, final String key) {
        final var raw = values.get(key);
        if (raw == null) throw new IllegalArgumentException("missing effect value " + key);
        return Integer.parseInt(raw);
    }

    private static long whole(final Map<String, String> values, final String key) {
        final var raw = values.get(key);
        if (raw == null) throw new IllegalArgumentException("missing effect value " + key);
        return Long.parseLong(raw);
    }

    /**
     * Double.parseDouble accepts "NaN" and "Infinity", so they are rejected here explicitly.
     */
    private static double decimal(final Map<String, String> values, final String key) {
        final var raw = values.get(key);
        if (raw == null) throw new IllegalArgumentException("missing effect value " + key);
        final var value = Double.parseDouble(raw);
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("non-finite effect value " + key);
        }
        return value;
    }

    /**
     * The canonical order is the schema version, then each provenance's fields in enum order, then
     * deltas (v2+), the client frame (v3+), the two strings and the source hash. Changing any
     * label or this order changes every hash, and then every existing vector fails construction.
     */
    private static String hash(
            final int schemaVersion,
            final Map<TickDurationProvenance, CausalProvenanceEffect> effects,
            final String evaluation,
            final String diagnostic,
            final String evidenceHash,
            final Map<TickDurationProvenance, AuthoritativeCausalDelta> deltas,
            final CrossSideClientFrameCausalEffect clientFrameEffect) {
        final var canonical = new StringBuilder(1024);
        appendCanonical(canonical, "schemaVersion", Integer.toString(schemaVersion));
        for (final var provenance : TickDurationProvenance.values()) {
            final var effect = effects.get(provenance);
            // When called from a factory, a missing effect throws here before the constructor's
            // size check runs.
            if (effect == null) {
                throw new IllegalArgumentException("missing provenance " + provenance);
            }
            final var prefix = "provenance." + provenance.name();
            appendMeasurement(canonical, prefix + ".pre", effect.pre());
            appendMeasurement(canonical, prefix + ".experiment", effect.experiment());
            appendMeasurement(canonical, prefix + ".recovery", effect.recovery());
            appendCanonical(
                    canonical,
                    prefix + ".effectFraction",
                    effect.effectFraction().canonicalValue());
            appendCanonical(
                    canonical,
                    prefix + ".recoveryDeviationFraction",
                    effect.recoveryDeviationFraction().canonicalValue());
            appendCanonical(
                    canonical,
                    prefix + ".performanceClassification",
                    effect.performanceClassification());
        }
        // v1 never hashes deltas. An absent delta adds nothing, so a v2 vector with no deltas
        // differs from v1 only in the schemaVersion field.
        if (schemaVersion >= PREVIOUS_SCHEMA_VERSION) {
            for (final var provenance : TickDurationProvenance.values()) {
                final var delta = deltas.get(provenance);
                if (delta != null) {
                    appendCanonical(canonical, "causalDelta." + provenance.name(), delta.identity());
                }
            }
        }
        // At v3 the clientFrame field is always written, with "ABSENT" standing for null.
        if (schemaVersion >= CROSS_SIDE_SCHEMA_VERSION) {
            appendCanonical(
                    canonical,
                    "clientFrame",
                    clientFrameEffect == null ? "ABSENT" : clientFrameEffect.identity());
        }
        appendCanonical(canonical, "evaluation", evaluation);
        appendCanonical(canonical, "performanceDiagnostic", diagnostic);
        appendCanonical(canonical, "sourceEvidenceHash", evidenceHash);
        return "sha256:" + sha256(canonical.toString());
    }

    /**
     * These labels are separate from the evidence keys read in measurement(), for example
     * "maximumNs" here versus "maxNs" there. Renaming one set does not affect the other, but
     * renaming these changes every hash.
     */
    private static void appendMeasurement(
            final StringBuilder canonical,
            final String prefix,
            final CausalMeasurementSummary measurement) {
        appendCanonical(
                canonical, prefix + ".availability", measurement.availability().name());
        appendCanonical(canonical, prefix + ".count", Integer.toString(measurement.count()));
        // Doubles are rendered with Double.toString, so a mean of 2 hashes as "2.0".
        appendCanonical(canonical, prefix + ".meanNs", Double.toString(measurement.meanNs()));
        appendCanonical(canonical, prefix + ".p50Ns", Long.toString(measurement.p50Ns()));
        appendCanonical(canonical, prefix + ".p95Ns", Long.toString(measurement.p95Ns()));
        appendCanonical(canonical, prefix + ".p99Ns", Long.toString(measurement.p99Ns()));
        appendCanonical(canonical, prefix + ".maximumNs", Long.toString(measurement.maximumNs()));
        appendCanonical(
                canonical,
                prefix + ".overBudgetFraction01",
                Double.toString(measurement.overBudgetFraction01()));
    }
}
