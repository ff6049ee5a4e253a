/*
 * Certifies that every sample in one historical measurement window shares a single activity class,
 * either active gameplay or idle/background, and binds this with a SHA-256 identity. derive runs
 * its checks in order: inputs present, sidecars complete, window not empty, sample count and order
 * matching, and activity uniform. It returns a Result whose status names the first failed check,
 * with a null authority unless the status is READY. The compact constructor recomputes the
 * identity and rejects any instance whose fields disagree with it.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;

/** Finite, homogeneous activity authority for one canonical historical measurement window. */
@SuppressWarnings("PMD.CompactConstructorMissingLocalValidation")
public record HistoricalWindowActivityAuthority(String experimentId, WindowPhase phase,
        String windowIdentity, long windowStartNs, long windowEndNs,
        List<String> historicalSampleIdentities, int sampleCount,
        RealTimeOptimizationBenchmarkObservationContract.Activity activity, String identity) {
    public enum Status { READY, INCOMPLETE_EVIDENCE, EMPTY_WINDOW, ACTIVITY_MISMATCH, WINDOW_MISMATCH, BLOCKED }
    public record Result(Status status, HistoricalWindowActivityAuthority authority, String detail) {}

    /**
     * Sample identities are copied into an immutable list; the record requires start >= 0, end >
     * start, and a sample count of at least 1 that equals the list size.
     */
    public HistoricalWindowActivityAuthority {
        experimentId = ContractValues.requireText(experimentId, "experimentId");
        windowIdentity = ContractValues.requireText(windowIdentity, "windowIdentity");
        historicalSampleIdentities = List.copyOf(historicalSampleIdentities);
        if (phase == null || windowStartNs < 0L || windowEndNs <= windowStartNs
                || sampleCount < 1 || sampleCount != historicalSampleIdentities.size() || activity == null) {
            throw new IllegalArgumentException("complete historical activity authority required");
        }
        final String expected = id(experimentId, phase, windowIdentity, windowStartNs, windowEndNs,
                historicalSampleIdentities, sampleCount, activity);
        if (!expected.equals(identity)) throw new IllegalArgumentException("historical activity identity mismatch");
    }

    /**
     * Bad inputs map to a status instead of an exception, but window bounds are not checked here,
     * so a window whose end is not after its start makes the constructor throw.
     */
    public static Result derive(String experimentId, MeasurementWindowEvidence evidence) {
        if (experimentId == null || experimentId.isBlank() || evidence == null)
            return out(Status.BLOCKED, "experiment and historical window required");
        if (!evidence.complete())
            return out(Status.INCOMPLETE_EVIDENCE, "historical sidecars incomplete");
        final MeasurementWindow window = evidence.window();
        if (window.samples().isEmpty()) return out(Status.EMPTY_WINDOW, "historical window is empty");
        if (evidence.samples().size() != window.samples().size())
            return out(Status.WINDOW_MISMATCH, "historical samples differ from window");
        final ArrayList<String> identities = new ArrayList<>();
        RealTimeOptimizationBenchmarkObservationContract.Activity homogeneous = null;
        // Evidence sample i must equal window sample i, and the first sample fixes the activity;
        // ACTIVE, ACTIVE, IDLE returns ACTIVITY_MISMATCH at the third sample.
        for (int i = 0; i < evidence.samples().size(); i++) {
            final HistoricalRuntimeSampleEvidence historical = evidence.samples().get(i);
            if (historical == null || !historical.sample().equals(window.samples().get(i)))
                return out(Status.WINDOW_MISMATCH, "historical sample order differs from window");
            final var current = historical.sample().context().isActiveGameplay()
                    ? RealTimeOptimizationBenchmarkObservationContract.Activity.ACTIVE_GAMEPLAY
                    : RealTimeOptimizationBenchmarkObservationContract.Activity.IDLE_OR_BACKGROUND;
            if (homogeneous == null) homogeneous = current;
            else if (homogeneous != current)
                return out(Status.ACTIVITY_MISMATCH, "window contains mixed activity");
            identities.add(historical.identity());
        }
        // Uses the selection adapter's digest, so both classes name the same window with the same
        // string.
        final String windowIdentity = HistoricalWindowSampleSelectionAdapter.windowIdentity(evidence);
        final String identity = id(experimentId, window.phase(), windowIdentity, window.startMonotonicNs(),
                window.endMonotonicNs(), identities, identities.size(), homogeneous);
        return new Result(Status.READY, new HistoricalWindowActivityAuthority(experimentId, window.phase(),
                windowIdentity, window.startMonotonicNs(), window.endMonotonicNs(), identities,
                identities.size(), homogeneous, identity), "homogeneous historical activity ready");
    }

    /**
     * Each sample identity is hashed under its index, so reordering the samples changes the id;
     * the count is hashed as well, even though it equals the list size.
     */
    private static String id(String experiment, WindowPhase phase, String window, long start, long end,
            List<String> historical, int count,
            RealTimeOptimizationBenchmarkObservationContract.Activity activity) {
        final StringBuilder out = new StringBuilder(512);
        ContractValues.appendCanonical(out, "schema", "1");
        ContractValues.appendCanonical(out, "experiment", experiment);
        ContractValues.appendCanonical(out, "phase", phase.name());
        ContractValues.appendCanonical(out, "window", window);
        ContractValues.appendCanonical(out, "bounds", start + ":" + end);
        for (int i = 0; i < historical.size(); i++) ContractValues.appendCanonical(out, "historical." + i, historical.get(i));
        ContractValues.appendCanonical(out, "count", Integer.toString(count));
        ContractValues.appendCanonical(out, "activity", activity.name());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    private static Result out(Status status, String detail) { return new Result(status, null, detail); }
}
