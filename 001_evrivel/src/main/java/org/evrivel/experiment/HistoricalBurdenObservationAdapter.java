/*
 * Builds a historical burden observation from a completed experiment binding, caller-supplied
 * runtime identities and optional causal effects. reconstruct hashes each of the three measurement
 * windows into an identity and fills one observation per burden dimension from treatment-window
 * metric means. It then adds observer overhead, exposure, and rollback and recovery records, and
 * hashes every field through identity, so the returned observation carries an id derived from its
 * content. windowId, canonicalMap and identity each return a "sha256:"-prefixed digest of
 * canonical text built with ContractValues.
 */
package org.evrivel.experiment;

import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalLong;
import java.util.TreeMap;

/** Reconstructs a historical burden observation from one closed experiment binding. */
public final class HistoricalBurdenObservationAdapter {
    /**
     * Runtime identities that the binding does not carry; all five feed both the identity digest
     * and the returned observation.
     */
    public record RuntimeIdentities(String sessionIdentity, long reloadGeneration, String environmentIdentity,
            String coherentSourceIdentity, String measurementIdentity) {}

    public HistoricalBurdenObservation reconstruct(GeneratedCompletedExperimentBenchmarkBindingBridge.Binding b,
            RuntimeIdentities runtime, CausalEffectVector effects) {
        // Only the binding and runtime identities are required; with null effects every measured
        // dimension is recorded without a causal delta.
        if (b == null || runtime == null) {
            throw new IllegalArgumentException("closed binding and runtime identities required");
        }
        final EnumMap<WindowPhase, String> windows = new EnumMap<>(WindowPhase.class);
        windows.put(WindowPhase.PRE, windowId(b.pre()));
        windows.put(WindowPhase.EXPERIMENT, windowId(b.treatment()));
        windows.put(WindowPhase.RECOVERY, windowId(b.recovery()));
        final EnumMap<BurdenDimension, DimensionObservation> dimensions = new EnumMap<>(BurdenDimension.class);
        // CPU work, lock contention and network have no metric source here, so they are marked
        // unavailable whatever the window holds.
        dimensions.put(BurdenDimension.CPU_WORK, DimensionObservation.unavailable());
        put(dimensions, BurdenDimension.GC, b.treatment(), MetricSignal.GC_ACTIVITY, "ratio", effects, null);
        put(dimensions, BurdenDimension.HEAP_MEMORY, b.treatment(), MetricSignal.HEAP_PRESSURE, "ratio", effects, null);
        dimensions.put(BurdenDimension.LOCK_CONTENTION, DimensionObservation.unavailable());
        dimensions.put(BurdenDimension.NETWORK, DimensionObservation.unavailable());
        put(dimensions, BurdenDimension.FRAME, b.treatment(), MetricSignal.FRAME_INTERVAL, "ms", effects, null);
        // Takes the first value of the causal delta map in that map's iteration order; only TICK
        // receives a delta, and every other dimension passes null.
        final AuthoritativeCausalDelta tick = effects == null ? null
                : effects.causalDeltas().values().stream().findFirst().orElse(null);
        put(dimensions, BurdenDimension.TICK, b.treatment(), MetricSignal.SERVER_TICK_DURATION, "ms", effects, tick);
        // Observer overhead is recorded as known, in nanoseconds, against the experiment window's
        // identity, with no availability check.
        final DimensionObservation overhead = DimensionObservation.known(
                b.treatment().summary().observerOverheadTotalNs(), "ns", windows.get(WindowPhase.EXPERIMENT));
        final ExposureObservation exposure =
                new ExposureObservation(b.treatment().summary().durationNs(), windows.get(WindowPhase.EXPERIMENT));
        // Rollback has no duration, no entries and an empty source identity, while recovery
        // carries the recovery window's duration.
        final PhaseBurdenObservation rollback = new PhaseBurdenObservation(OptionalLong.empty(), Map.of(), "");
        final PhaseBurdenObservation recovery =
                new PhaseBurdenObservation(OptionalLong.of(b.recovery().summary().durationNs()), Map.of(),
                        windows.get(WindowPhase.RECOVERY));
        final String vector = canonicalMap(b.physicalVector());
        final String provenance = b.executionProvenanceIdentity();
        // The id is hashed from exactly the values passed to the constructor below, including
        // schema 1, so the two argument lists must change together.
        final String id = identity(1, b.candidateId(), b.strategySpecIdentity(), b.canonicalRuntimeContext(),
                b.runtimeSide(), runtime.sessionIdentity(), runtime.reloadGeneration(), runtime.environmentIdentity(),
                runtime.coherentSourceIdentity(), b.implementationKey(), b.bindingIdentity(), vector,
                b.experimentId(), runtime.measurementIdentity(), windows, dimensions, overhead, exposure,
                rollback, recovery, provenance);
        return new HistoricalBurdenObservation(1, id, b.candidateId(), b.strategySpecIdentity(),
                b.canonicalRuntimeContext(), b.runtimeSide(), runtime.sessionIdentity(), runtime.reloadGeneration(),
                runtime.environmentIdentity(), runtime.coherentSourceIdentity(), b.implementationKey(),
                b.bindingIdentity(), vector, b.experimentId(), runtime.measurementIdentity(), windows,
                dimensions, overhead, exposure, rollback, recovery, provenance);
    }

    /**
     * A missing or unavailable metric makes the dimension unavailable. Otherwise the window mean
     * is used, and a delta is converted from ns to ms (2,500,000 ns becomes 2.5) with its identity
     * appended to the source after a "|".
     */
    private static void put(Map<BurdenDimension, DimensionObservation> out,
            BurdenDimension d, MeasurementWindow w, MetricSignal signal, String unit, CausalEffectVector vector,
            AuthoritativeCausalDelta delta) {
        final MetricSummary m = w.summary().metric(signal);
        if (m == null || !m.isAvailable()) {
            out.put(d, DimensionObservation.unavailable());
            return;
        }
        final String source = windowId(w);
        out.put(d, delta == null ? DimensionObservation.known(m.mean(), unit, source)
                : DimensionObservation.known(m.mean(), delta.causalDeltaNs() / 1_000_000.0, unit,
                        source + "|" + delta.identity()));
    }

    /**
     * Hashes only phase, bounds and the two sample counts, so two windows that agree on these get
     * the same id even when their sample values differ.
     */
    static String windowId(MeasurementWindow w) {
        return "sha256:" + ContractValues.sha256(w.phase() + "|" + w.startMonotonicNs() + "|"
                + w.endMonotonicNs() + "|" + w.summary().sampleCount() + "|" + w.summary().validSampleCount());
    }

    /**
     * Copying into a TreeMap sorts keys, so {b=2, a=1} and {a=1, b=2} give the same digest; a null
     * key makes TreeMap throw.
     */
    static String canonicalMap(Map<String, String> map) {
        final StringBuilder out = new StringBuilder();
        new TreeMap<>(map).forEach((k, v) -> ContractValues.appendCanonical(out, k, v));
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    static String identity(int schema, String candidate, String spec, String context, String side, String session,
            long reload, String environment, String coherent, String implementation, String binding, String physical,
            String experiment, String measurement, Map<WindowPhase, String> windows,
            Map<BurdenDimension, DimensionObservation> dimensions, DimensionObservation overhead,
            ExposureObservation exposure, PhaseBurdenObservation rollback, PhaseBurdenObservation recovery,
            String provenance) {
        // Schema is written first, then fourteen values under the same key "v", so each value is
        // identified only by its position; reordering the array changes every id.
        final StringBuilder out = new StringBuilder(2048);
        ContractValues.appendCanonical(out, "schema", Integer.toString(schema));
        for (final String v : new String[] {
                candidate, spec, context, side, session, Long.toString(reload), environment, coherent,
                implementation, binding, physical, experiment, measurement, provenance}) {
            ContractValues.appendCanonical(out, "v", v);
        }
        // Entries are sorted by enum key so the digest does not depend on how the maps iterate.
        windows.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e ->
                ContractValues.appendCanonical(out, "window." + e.getKey(), e.getValue()));
        dimensions.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e ->
                append(out, "dimension." + e.getKey(), e.getValue()));
        append(out, "observer", overhead);
        // Exposure, rollback and recovery are hashed through their toString text, so any change to
        // that text changes every id.
        ContractValues.appendCanonical(out, "exposure", exposure.toString());
        ContractValues.appendCanonical(out, "rollback", rollback.toString());
        ContractValues.appendCanonical(out, "recovery", recovery.toString());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    private static void append(StringBuilder out, String key, DimensionObservation d) {
        // All five observation fields are joined with "|" under one key.
        ContractValues.appendCanonical(out, key, d.availability() + "|" + d.rawObservation() + "|"
                + d.recognizedCausalDelta() + "|" + d.unit() + "|" + d.sourceIdentity());
    }
}
