/*
 * Immutable record of one natural runtime metric value chosen for one historical sample in an
 * experiment window, sealed by a hash over every field. capture builds it from a selection input
 * and a feed selection and computes the hash with the same id method that the compact constructor
 * recomputes. A record whose identity does not match its fields is rejected. The only direction
 * accepted is LOWER_IS_BETTER.
 */
package org.evrivel.experiment;

import org.evrivel.observation.TickDurationProvenance;

public record CompletedNaturalMetricSelection(String inputIdentity, String experimentId, String causalRecordIdentity,
        String bindingIdentity, WindowPhase phase, String windowIdentity, long windowStartNs, long windowEndNs,
        int sampleIndex, String historicalSampleIdentity, NaturalRuntimeMetricsFeed.Domain requestedDomain,
        double selectedValue, String selectedMetricIdentity, String metricDomainIdentity, String unit,
        double nanosecondsPerUnit, CompletedNaturalMetricSelection.Direction direction,
        TickDurationProvenance serverTickDurationProvenance, String identity) {
    /**
     * Single constant; the constructor rejects any other value, including null.
     */
    public enum Direction { LOWER_IS_BETTER }

    /**
     * Every text field must pass req; serverTickDurationProvenance is the only field allowed to be
     * null, and it is hashed as ABSENT.
     */
    public CompletedNaturalMetricSelection {
        inputIdentity=req(inputIdentity); experimentId=req(experimentId); causalRecordIdentity=req(causalRecordIdentity);
        bindingIdentity=req(bindingIdentity); windowIdentity=req(windowIdentity); historicalSampleIdentity=req(historicalSampleIdentity);
        selectedMetricIdentity=req(selectedMetricIdentity); metricDomainIdentity=req(metricDomainIdentity); unit=req(unit);
        // The window must be non-empty, with 0 <= start < end, so start 0 with end 0 is rejected;
        // the value must be finite, and the scale must be finite and above zero.
        if (phase == null || requestedDomain == null || direction != Direction.LOWER_IS_BETTER || sampleIndex < 0 || windowStartNs < 0L
                || windowEndNs <= windowStartNs || !Double.isFinite(selectedValue) || !Double.isFinite(nanosecondsPerUnit)
                || nanosecondsPerUnit <= 0d) throw new IllegalArgumentException("complete finite metric selection required");
        // The hash is recomputed from the fields as normalised by req above, so a null or altered
        // identity fails the equality check.
        String expected = id(inputIdentity, experimentId, causalRecordIdentity, bindingIdentity, phase, windowIdentity, windowStartNs,
                windowEndNs, sampleIndex, historicalSampleIdentity, requestedDomain, selectedValue, selectedMetricIdentity,
                metricDomainIdentity, unit, nanosecondsPerUnit, direction, serverTickDurationProvenance);
        if (!expected.equals(identity)) throw new IllegalArgumentException("metric selection identity mismatch");
    }

    /**
     * Hashes exactly the values it hands to the constructor, so the identity check there passes
     * whenever those values clear validation; otherwise the constructor throws
     * IllegalArgumentException.
     */
    static CompletedNaturalMetricSelection capture(HistoricalWindowSampleSelectionInput input,
            NaturalRuntimeMetricsFeed.Selection selected) {
        Direction direction = Direction.LOWER_IS_BETTER;
        String id = id(input.identity(), input.experimentId(), input.causalRecordIdentity(), input.bindingIdentity(),
                input.phase(), input.windowIdentity(), input.windowStartNs(), input.windowEndNs(), input.sampleIndex(),
                input.historicalSampleIdentity(), input.requestedDomain(), selected.reading().value(), selected.metricIdentity(),
                selected.metricDomainIdentity(), selected.unit(), selected.nanosecondsPerUnit(), direction,
                selected.serverTickDurationProvenance());
        return new CompletedNaturalMetricSelection(input.identity(), input.experimentId(), input.causalRecordIdentity(),
                input.bindingIdentity(), input.phase(), input.windowIdentity(), input.windowStartNs(), input.windowEndNs(),
                input.sampleIndex(), input.historicalSampleIdentity(), input.requestedDomain(), selected.reading().value(),
                selected.metricIdentity(), selected.metricDomainIdentity(), selected.unit(), selected.nanosecondsPerUnit(),
                direction, selected.serverTickDurationProvenance(), id);
    }

    /**
     * Field order, labels and the schema value all feed the hash, so changing any of them changes
     * every identity produced.
     */
    private static String id(String input, String experiment, String causal, String binding, WindowPhase phase, String window,
            long start, long end, int index, String historical, NaturalRuntimeMetricsFeed.Domain domain, double value,
            String metric, String mapped, String unit, double scale, Direction direction,
            TickDurationProvenance provenance) {
        StringBuilder out = new StringBuilder(512);
        ContractValues.appendCanonical(out, "schema", "2");
        ContractValues.appendCanonical(out, "input", input); ContractValues.appendCanonical(out, "experiment", experiment);
        ContractValues.appendCanonical(out, "causal", causal); ContractValues.appendCanonical(out, "binding", binding);
        ContractValues.appendCanonical(out, "phase", phase.name()); ContractValues.appendCanonical(out, "window", window);
        ContractValues.appendCanonical(out, "start", Long.toString(start)); ContractValues.appendCanonical(out, "end", Long.toString(end));
        ContractValues.appendCanonical(out, "index", Integer.toString(index)); ContractValues.appendCanonical(out, "historical", historical);
        // Doubles are rendered with Double.toString, for example 1.0 becomes "1.0", so the hash
        // depends on that exact text.
        ContractValues.appendCanonical(out, "domain", domain.name()); ContractValues.appendCanonical(out, "value", Double.toString(value));
        ContractValues.appendCanonical(out, "metric", metric); ContractValues.appendCanonical(out, "mapped", mapped);
        ContractValues.appendCanonical(out, "unit", unit); ContractValues.appendCanonical(out, "nsPerUnit", Double.toString(scale));
        ContractValues.appendCanonical(out, "direction", direction.name());
        ContractValues.appendCanonical(out, "serverTickDurationProvenance",
                provenance == null ? "ABSENT" : provenance.name());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    private static String req(String x) { return ContractValues.requireText(x, "selection fact"); }
}
