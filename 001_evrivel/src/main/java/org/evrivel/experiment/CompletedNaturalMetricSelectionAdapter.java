/*
 * Turns a selection input and its matching historical evidence into a
 * CompletedNaturalMetricSelection, returning READY with the selection or BLOCKED with a null
 * selection and a detail. Any RuntimeException thrown while selecting or capturing is also turned
 * into BLOCKED, so callers always get a Result.
 */
package org.evrivel.experiment;

public final class CompletedNaturalMetricSelectionAdapter {
    public enum Status { READY, BLOCKED }
    public record Result(Status status, CompletedNaturalMetricSelection selection, String detail) { }
    public Result select(HistoricalWindowSampleSelectionInput input, HistoricalRuntimeSampleEvidence historical) {
        // The input must name exactly this historical sample's identity, otherwise nothing is read
        // from it.
        if (input == null || historical == null || !input.historicalSampleIdentity().equals(historical.identity()))
            return blocked("exact validated input and historical sample required");
        try {
            NaturalRuntimeMetricsFeed.Selection selected = NaturalRuntimeMetricsFeed.selection(input.requestedDomain(), historical.sample());
            // Only an available, finite, lower-is-better reading can be captured.
            if (!selected.reading().isAvailable() || !Double.isFinite(selected.reading().value()) || !selected.lowerIsBetter())
                return blocked("requested natural reading unavailable or incompatible");
            return new Result(Status.READY, CompletedNaturalMetricSelection.capture(input, selected), "CLOSED natural metric selection captured");
        } catch (RuntimeException invalid) { return blocked("invalid metric selection"); }
    }
    private static Result blocked(String detail) { return new Result(Status.BLOCKED, null, detail); }
}
