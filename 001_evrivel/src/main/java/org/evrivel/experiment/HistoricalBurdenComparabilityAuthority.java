/*
 * Decides whether two historical burden observations, each paired with its freshness decision, can
 * be compared, and produces a content-addressed Decision. evaluate first checks the inputs, then
 * checks that both sides share the same structural identity, then compares every BurdenDimension
 * in turn. The overall status becomes COMPARABLE only when both freshness decisions are
 * CURRENT_EXACT and at least one dimension is comparable. Every result goes through decision,
 * which hashes a canonical text of the inputs and outcome into the decision identity. The result
 * never carries any downstream authority flag set to true.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public final class HistoricalBurdenComparabilityAuthority {
    public static final int SCHEMA_VERSION = 1;

    /**
     * BLOCKED means inputs are missing or mismatched, NOT_COMPARABLE means the structural
     * identities differ, and INSUFFICIENT_EVIDENCE covers any other case that is not COMPARABLE.
     */
    public enum Status { COMPARABLE, NOT_COMPARABLE, INSUFFICIENT_EVIDENCE, BLOCKED }
    public enum DimensionStatus { COMPARABLE, NOT_COMPARABLE, INSUFFICIENT_EVIDENCE }
    /**
     * Which values a dimension carries: RAW is a raw observation, CAUSAL is a recognized causal
     * delta, RAW_AND_CAUSAL is both, and NONE is neither or no observation at all.
     */
    public enum Channel { RAW, CAUSAL, RAW_AND_CAUSAL, NONE }

    public record DimensionDecision(BurdenDimension dimension, DimensionStatus status, Channel channelA, Channel channelB,
                                    String unitA, String unitB) {
        public DimensionDecision { Objects.requireNonNull(dimension); Objects.requireNonNull(status);
            // Null units become empty strings so that the identity text in decision never contains
            // "null".
            Objects.requireNonNull(channelA); Objects.requireNonNull(channelB); unitA = unitA == null ? "" : unitA; unitB = unitB == null ? "" : unitB; }
    }

    public record Decision(Status status, String decisionIdentity, String observationAIdentity, String freshnessAIdentity,
                           String observationBIdentity, String freshnessBIdentity, Map<BurdenDimension, DimensionDecision> dimensions,
                           boolean conflictAuthority, boolean reuseAuthority, boolean confidenceAuthority,
                           boolean economicsAuthority, boolean executionAuthority, String detail) {
        public Decision(Status status, String decisionIdentity, String observationAIdentity, String freshnessAIdentity,
                        String observationBIdentity, String freshnessBIdentity, Map<BurdenDimension, DimensionDecision> dimensions,
                        boolean conflictAuthority, boolean reuseAuthority, boolean confidenceAuthority, boolean economicsAuthority,
                        boolean executionAuthority, String detail) {
            // The dimensions map is copied into an unmodifiable EnumMap, and null becomes an empty
            // map. Any authority flag set to true is rejected, so a comparability decision can
            // only be built with all five flags false.
            Objects.requireNonNull(status); dimensions = immutable(dimensions); detail = detail == null ? "" : detail;
            if (conflictAuthority || reuseAuthority || confidenceAuthority || economicsAuthority || executionAuthority) {
                throw new IllegalArgumentException("comparability cannot grant downstream authority");
            }
            this.status = status; this.decisionIdentity = decisionIdentity; this.observationAIdentity = observationAIdentity;
            this.freshnessAIdentity = freshnessAIdentity; this.observationBIdentity = observationBIdentity;
            this.freshnessBIdentity = freshnessBIdentity; this.dimensions = dimensions;
            this.conflictAuthority = conflictAuthority; this.reuseAuthority = reuseAuthority;
            this.confidenceAuthority = confidenceAuthority; this.economicsAuthority = economicsAuthority;
            this.executionAuthority = executionAuthority; this.detail = detail;
        }
        private static Map<BurdenDimension, DimensionDecision> immutable(Map<BurdenDimension, DimensionDecision> input) {
            // The EnumMap keeps entries in enum declaration order regardless of the caller's map
            // type.
            final EnumMap<BurdenDimension, DimensionDecision> copy = new EnumMap<>(BurdenDimension.class);
            if (input != null) { copy.putAll(input); }
            return Collections.unmodifiableMap(copy);
        }
    }

    public Decision evaluate(HistoricalBurdenObservation a, HistoricalBurdenFreshnessAuthority.Decision freshA,
                             HistoricalBurdenObservation b, HistoricalBurdenFreshnessAuthority.Decision freshB) {
        // A side is valid only when both parts are present, its freshness decision was made for
        // that same observation identity, and it is not BLOCKED.
        if (!valid(a, freshA) || !valid(b, freshB)) {
            return decision(Status.BLOCKED, a, freshA, b, freshB, Map.of(), "complete matching observation/freshness inputs required");
        }
        // The freshness authority compares each observation with current facts, while
        // structuralMismatch compares the two observations directly on the same seven fields, so
        // either route yields NOT_COMPARABLE with no per-dimension detail.
        if (freshA.status() == HistoricalBurdenFreshnessAuthority.Status.STRUCTURAL_MISMATCH
                || freshB.status() == HistoricalBurdenFreshnessAuthority.Status.STRUCTURAL_MISMATCH || structuralMismatch(a, b)) {
            return decision(Status.NOT_COMPARABLE, a, freshA, b, freshB, Map.of(), "structural identity mismatch");
        }
        final EnumMap<BurdenDimension, DimensionDecision> dimensions = new EnumMap<>(BurdenDimension.class);
        int comparable = 0;
        // Every dimension gets an entry, even when evidence is missing, so the identity covers the
        // full set of dimensions.
        for (BurdenDimension dimension : BurdenDimension.values()) {
            final DimensionDecision d = compare(dimension, a.dimensions().get(dimension), b.dimensions().get(dimension));
            dimensions.put(dimension, d);
            if (d.status() == DimensionStatus.COMPARABLE) { comparable++; }
        }
        final boolean exact = freshA.status() == HistoricalBurdenFreshnessAuthority.Status.CURRENT_EXACT
                && freshB.status() == HistoricalBurdenFreshnessAuthority.Status.CURRENT_EXACT;
        // A dimension counts only if it is comparable. For example, both sides CURRENT_EXACT with
        // zero comparable dimensions gives INSUFFICIENT_EVIDENCE, and so does one side
        // NEEDS_REVALIDATION with three comparable dimensions.
        final Status status = exact && comparable > 0 ? Status.COMPARABLE : Status.INSUFFICIENT_EVIDENCE;
        return decision(status, a, freshA, b, freshB, dimensions,
                status == Status.COMPARABLE ? "structural and dimensional comparability only"
                        : "freshness or comparable evidence insufficient");
    }

    private static DimensionDecision compare(BurdenDimension dimension, DimensionObservation a, DimensionObservation b) {
        // Missing data takes precedence over a dimension that does not apply. UNAVAILABLE on one
        // side and NOT_APPLICABLE on the other gives INSUFFICIENT_EVIDENCE, not NOT_COMPARABLE.
        if (a == null || b == null || a.availability() == DimensionObservation.Availability.UNAVAILABLE
                || b.availability() == DimensionObservation.Availability.UNAVAILABLE) {
            return new DimensionDecision(dimension, DimensionStatus.INSUFFICIENT_EVIDENCE, channel(a), channel(b), unit(a), unit(b));
        }
        if (a.availability() == DimensionObservation.Availability.NOT_APPLICABLE
                || b.availability() == DimensionObservation.Availability.NOT_APPLICABLE) {
            return new DimensionDecision(dimension, DimensionStatus.NOT_COMPARABLE, channel(a), channel(b), unit(a), unit(b));
        }
        final Channel ca = channel(a);
        final Channel cb = channel(b);
        // Both units and channels must match exactly, and NONE is excluded. For example, unit "ms"
        // with RAW on one side and RAW_AND_CAUSAL on the other is NOT_COMPARABLE, while RAW on
        // both sides is COMPARABLE.
        final DimensionStatus status = a.unit().equals(b.unit()) && ca == cb && ca != Channel.NONE
                ? DimensionStatus.COMPARABLE : DimensionStatus.NOT_COMPARABLE;
        return new DimensionDecision(dimension, status, ca, cb, a.unit(), b.unit());
    }

    private static Channel channel(DimensionObservation d) {
        if (d == null) { return Channel.NONE; }
        final boolean raw = d.rawObservation().isPresent(), causal = d.recognizedCausalDelta().isPresent();
        return raw && causal ? Channel.RAW_AND_CAUSAL : raw ? Channel.RAW : causal ? Channel.CAUSAL : Channel.NONE;
    }
    /**
     * A missing observation reports an empty unit, matching what the DimensionDecision constructor
     * does with null.
     */
    private static String unit(DimensionObservation d) { return d == null ? "" : d.unit(); }

    private static boolean structuralMismatch(HistoricalBurdenObservation a, HistoricalBurdenObservation b) {
        return !a.candidateIdentity().equals(b.candidateIdentity()) || !a.strategySpecIdentity().equals(b.strategySpecIdentity())
                || !a.contextIdentity().equals(b.contextIdentity()) || !a.runtimeSide().equals(b.runtimeSide())
                || !a.implementationKey().equals(b.implementationKey()) || !a.bindingIdentity().equals(b.bindingIdentity())
                || !a.physicalVectorIdentity().equals(b.physicalVectorIdentity());
    }
    private static boolean valid(HistoricalBurdenObservation o, HistoricalBurdenFreshnessAuthority.Decision f) {
        return o != null && f != null && o.observationIdentity().equals(f.observationIdentity())
                && f.status() != HistoricalBurdenFreshnessAuthority.Status.BLOCKED;
    }
    private static Decision decision(Status status, HistoricalBurdenObservation a, HistoricalBurdenFreshnessAuthority.Decision fa,
                                     HistoricalBurdenObservation b, HistoricalBurdenFreshnessAuthority.Decision fb,
                                     Map<BurdenDimension, DimensionDecision> dimensions, String detail) {
        // Null inputs, which are possible only on the BLOCKED path, are recorded as empty
        // identities so that a decision can still be hashed.
        final String ai = a == null ? "" : a.observationIdentity(), bi = b == null ? "" : b.observationIdentity();
        final String fai = fa == null ? "" : fa.decisionIdentity(), fbi = fb == null ? "" : fb.decisionIdentity();
        final StringBuilder out = new StringBuilder(1536);
        ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "observationA", ai); ContractValues.appendCanonical(out, "freshnessA", fai);
        ContractValues.appendCanonical(out, "observationB", bi); ContractValues.appendCanonical(out, "freshnessB", fbi);
        ContractValues.appendCanonical(out, "status", status.name());
        // Entries are sorted by dimension key so the identity text does not depend on map
        // iteration order. Each value joins status, both channels and both units with "|". The
        // detail text is not part of the identity.
        dimensions.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e ->
                ContractValues.appendCanonical(out, "dimension." + e.getKey(), e.getValue().status() + "|"
                        + e.getValue().channelA() + "|" + e.getValue().channelB() + "|" + e.getValue().unitA() + "|" + e.getValue().unitB()));
        return new Decision(status, "sha256:" + ContractValues.sha256(out.toString()), ai,
                fai, bi, fbi, dimensions, false, false, false, false, false, detail);
    }
}
