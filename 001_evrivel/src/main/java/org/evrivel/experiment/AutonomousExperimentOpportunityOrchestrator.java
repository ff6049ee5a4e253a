/*
 * Runs one opportunity evaluation at a time through a chain of gates: detector, then a per-runtime
 * material fence that skips unchanged input, then the selector, then a caller-supplied freshness
 * check. It ends by building an `AutonomousExperimentAdmissionRequest` and handing it to an
 * admission sink. Each outcome becomes a `Result`, which is stored as the last result and bumps
 * the matching counter; `snapshot` reports these. The evaluation methods and `snapshot` are
 * synchronized, so they share the counters, the last result and the fence map under one lock.
 * Exceptions raised inside the gates are caught and reported as FAILED.
 */
package org.evrivel.experiment;

import static org.evrivel.experiment.ContractValues.appendCanonical;
import static org.evrivel.experiment.ContractValues.sha256;

import java.util.LinkedHashMap;
import java.util.Objects;

/** Reducer for detection, material input and stale-opportunity gates into one admission request handoff. */
public final class AutonomousExperimentOpportunityOrchestrator {
    /**
     * Upper bound on remembered runtime keys; `putFence` evicts the earliest-inserted key once a
     * ninth is added.
     */
    private static final int MAX_RUNTIME_FENCES = 8;

    private final ExperimentOpportunityDetector detector;
    private final SelectionEngine selector;
    /**
     * Default insertion-ordered LinkedHashMap. Re-putting an existing key does not move it, so
     * eviction removes the key first inserted, not the one least recently updated.
     */
    private final LinkedHashMap<String, String> lastFenceByRuntime = new LinkedHashMap<>();
    private long invocations;
    private long materialEvaluations;
    private long unchanged;
    private long noAction;
    private long staleDiscards;
    private long admissionRequests;
    /**
     * Seeded so that `snapshot` before any evaluation reports DETECTION_NOT_READY with detail "not
     * invoked".
     */
    private Result last = result(Status.DETECTION_NOT_READY, "", "", "", "", "", null, "not invoked");

    public enum Status {
        DETECTION_NOT_READY,
        UNCHANGED_MATERIAL_INPUT,
        NO_ACTION,
        STALE_DISCARDED,
        ADMISSION_REQUESTED,
        FAILED
    }

    /**
     * Package-private seam: the public constructor adapts a `ModernAutonomousExperimentSelector`
     * through a method reference, while the package constructor accepts any engine.
     */
    @FunctionalInterface
    interface SelectionEngine {
        ExperimentSelection select(
                CoherentDecisionInputSnapshot coherent,
                CurrentDecisionContext current,
                ExperimentSelectionSignals signals);
    }

    /**
     * Returning false turns an otherwise valid proposal into STALE_DISCARDED before any request is
     * built.
     */
    @FunctionalInterface
    public interface ExactFreshness {
        boolean stillExact(
                ExperimentOpportunityDetection detection,
                ExperimentSelection selection,
                ExperimentSelectionSignals.Opportunity opportunity);
    }

    /**
     * Called at most once per evaluation, and only after the request has been built; its result is
     * stored in the `Result` and its status and reason form the detail text.
     */
    @FunctionalInterface
    public interface AdmissionSink {
        AutonomousAdmissionReservationResult request(
                AutonomousExperimentAdmissionRequest request,
                ExperimentSelectionSignals signals,
                long reservationTtlNanos);
    }

    /** One complete material-boundary evaluation. */
    public record Inputs(
            ExperimentOpportunityDetector.Inputs detectorInputs,
            ExactFreshness freshness,
            AdmissionSink admission,
            long reservationTtlNanos) {
        /**
         * Mirrors the checks in `evaluateDetected`, so invalid inputs fail when the record is
         * built rather than during an evaluation.
         */
        public Inputs {
            Objects.requireNonNull(detectorInputs, "detectorInputs");
            Objects.requireNonNull(freshness, "freshness");
            Objects.requireNonNull(admission, "admission");
            if (reservationTtlNanos <= 0) {
                throw new IllegalArgumentException("positive reservation TTL required");
            }
        }
    }

    /** One non-authorizing observation; an accepted reservation does not imply armed/running. */
    public record Result(
            Status status,
            String materialFenceIdentity,
            String detectionIdentity,
            String selectionIdentity,
            String requestIdentity,
            String candidateId,
            AutonomousAdmissionReservationResult reservation,
            String detail) {
        /**
         * Null strings are normalized to "", leaving `reservation` as the only component that can
         * be null; `snapshot` relies on this.
         */
        public Result {
            Objects.requireNonNull(status, "status");
            materialFenceIdentity = materialFenceIdentity == null ? "" : materialFenceIdentity;
            detectionIdentity = detectionIdentity == null ? "" : detectionIdentity;
            selectionIdentity = selectionIdentity == null ? "" : selectionIdentity;
            requestIdentity = requestIdentity == null ? "" : requestIdentity;
            candidateId = candidateId == null ? "" : candidateId;
            detail = detail == null ? "" : detail;
        }

        /**
         * Fixed at false for every status, including ADMISSION_REQUESTED: a result never grants
         * permission to arm or run.
         */
        public boolean armed() {
            return false;
        }

        public boolean allowedToRun() {
            return false;
        }
    }

    public record Snapshot(
            long invocations,
            long materialEvaluations,
            long unchanged,
            long noAction,
            long staleDiscards,
            long admissionRequests,
            String lastStatus,
            String lastMaterialFenceIdentity,
            String lastDetectionIdentity,
            String lastSelectionIdentity,
            String lastRequestIdentity,
            String lastCandidateId,
            String lastReservationStatus,
            String detail) {}

    public AutonomousExperimentOpportunityOrchestrator(
            ExperimentOpportunityDetector detector,
            ModernAutonomousExperimentSelector selector) {
        this.detector = Objects.requireNonNull(detector, "detector");
        ModernAutonomousExperimentSelector exactSelector = Objects.requireNonNull(selector, "selector");
        this.selector = exactSelector::select;
    }

    /**
     * Leaves the detector null, so instances built this way can use `evaluateDetected` but make
     * `evaluate` throw.
     */
    AutonomousExperimentOpportunityOrchestrator(SelectionEngine selector) {
        this.detector = null;
        this.selector = Objects.requireNonNull(selector, "selector");
    }

    /** Runs detection and then the material-input, selection and freshness gates; any failure becomes FAILED. */
    public synchronized Result evaluate(Inputs inputs) {
        Objects.requireNonNull(inputs, "inputs");
        // Thrown before the try block, so it reaches the caller instead of becoming FAILED, and
        // `invocations` is not incremented.
        if (detector == null) {
            throw new IllegalStateException("detector unavailable");
        }
        // Counts only `evaluate` calls; direct `evaluateDetected` calls do not touch this counter.
        invocations++;
        try {
            ExperimentOpportunityDetection detection = detector.detect(inputs.detectorInputs());
            return evaluateDetected(
                    detection,
                    inputs.detectorInputs().coherent(),
                    inputs.detectorInputs().currentContext(),
                    inputs.freshness(),
                    inputs.admission(),
                    inputs.reservationTtlNanos());
        } catch (Throwable failure) {
            // Catches Throwable, Errors included, and keeps only the exception's simple class name
            // as detail. Argument failures from `evaluateDetected` land here too, since that call
            // is inside the try.
            return remember(
                    result(Status.FAILED, "", "", "", "", "", null, failure.getClass().getSimpleName()));
        }
    }

    synchronized Result evaluateDetected(
            ExperimentOpportunityDetection detection,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            ExactFreshness freshness,
            AdmissionSink admission,
            long reservationTtlNanos) {
        Objects.requireNonNull(detection, "detection");
        Objects.requireNonNull(coherent, "coherent");
        Objects.requireNonNull(current, "current");
        Objects.requireNonNull(freshness, "freshness");
        Objects.requireNonNull(admission, "admission");
        // These checks run before the method's own try block, so a direct caller receives the
        // exception rather than a FAILED result.
        if (reservationTtlNanos <= 0) {
            throw new IllegalArgumentException("positive reservation TTL required");
        }
        try {
            // A non-ready detection records no fence, so the next READY detection for the same
            // runtime is always evaluated.
            if (detection.status() != ExperimentOpportunityDetection.Status.READY) {
                return remember(
                        result(
                                Status.DETECTION_NOT_READY,
                                "",
                                detection.detectionIdentity(),
                                "",
                                "",
                                "",
                                null,
                                detection.reason()));
            }
            String runtimeKey = runtimeKey(detection);
            String fence = materialFence(detection);
            // The selector is skipped when this runtime's last fence is identical. For example, a
            // new coherent generation with the same opportunities still changes the fence and is
            // re-evaluated.
            if (fence.equals(lastFenceByRuntime.get(runtimeKey))) {
                unchanged++;
                return remember(
                        result(
                                Status.UNCHANGED_MATERIAL_INPUT,
                                fence,
                                detection.detectionIdentity(),
                                "",
                                "",
                                "",
                                null,
                                "same material opportunity set"));
            }

            // The fence is stored before selection, so identical material input that ended in
            // NO_ACTION, STALE_DISCARDED or a selector failure returns UNCHANGED_MATERIAL_INPUT on
            // the next call.
            putFence(runtimeKey, fence);
            materialEvaluations++;
            ExperimentSelectionSignals signals = detection.signals();
            ExperimentSelection selection = selector.select(coherent, current, signals);
            if (selection.status() != ExperimentSelection.Status.PROPOSE_EXPERIMENT) {
                noAction++;
                return remember(
                        result(
                                Status.NO_ACTION,
                                fence,
                                detection.detectionIdentity(),
                                selection.canonicalIdentity(),
                                "",
                                "",
                                null,
                                selection.status().name() + ":" + selection.reason().name()));
            }
            CandidateId candidate = selection.proposedCandidateId();
            // Looked up by the candidate's string value; a candidate absent from the detected
            // signals is treated as stale, like a failed freshness check.
            ExperimentSelectionSignals.Opportunity opportunity =
                    signals.opportunities().get(candidate.value());
            if (opportunity == null
                    || !freshness.stillExact(detection, selection, opportunity)) {
                staleDiscards++;
                return remember(
                        result(
                                Status.STALE_DISCARDED,
                                fence,
                                detection.detectionIdentity(),
                                selection.canonicalIdentity(),
                                "",
                                candidate.value(),
                                null,
                                "opportunity no longer exact"));
            }
            // `from` re-checks the proposal against the signals and may throw
            // IllegalArgumentException; that becomes FAILED before `admissionRequests` is
            // incremented.
            AutonomousExperimentAdmissionRequest request =
                    AutonomousExperimentAdmissionRequest.from(
                            selection,
                            signals,
                            detection.serverSessionId(),
                            detection.reloadEpoch());
            // Counted before the sink runs, so a sink that throws still counts as a request while
            // the result becomes FAILED.
            admissionRequests++;
            AutonomousAdmissionReservationResult reservation =
                    admission.request(request, signals, reservationTtlNanos);
            return remember(
                    result(
                            Status.ADMISSION_REQUESTED,
                            fence,
                            detection.detectionIdentity(),
                            selection.canonicalIdentity(),
                            request.requestIdentity(),
                            candidate.value(),
                            reservation,
                            reservation.status().name() + ":" + reservation.reason()));
        } catch (Throwable failure) {
            return remember(
                    result(Status.FAILED, "", "", "", "", "", null, failure.getClass().getSimpleName()));
        }
    }

    /**
     * Reports the reservation status as "" when the last result carries no reservation.
     */
    public synchronized Snapshot snapshot() {
        return new Snapshot(
                invocations,
                materialEvaluations,
                unchanged,
                noAction,
                staleDiscards,
                admissionRequests,
                last.status().name(),
                last.materialFenceIdentity(),
                last.detectionIdentity(),
                last.selectionIdentity(),
                last.requestIdentity(),
                last.candidateId(),
                last.reservation() == null ? "" : last.reservation().status().name(),
                last.detail());
    }

    /**
     * Hashes the runtime identity fields plus each opportunity's candidate, kind and evidence gap,
     * in the map's iteration order. An opportunity's canonical identity is not included, so a
     * change only there does not alter the fence.
     */
    static String materialFence(ExperimentOpportunityDetection detection) {
        StringBuilder canonical = new StringBuilder(512);
        appendCanonical(canonical, "generation", Long.toString(detection.coherentGeneration()));
        appendCanonical(canonical, "source", detection.coherentSourceIdentity());
        appendCanonical(canonical, "context", detection.contextIdentity());
        appendCanonical(canonical, "session", Long.toString(detection.serverSessionId()));
        appendCanonical(canonical, "reload", Long.toString(detection.reloadEpoch()));
        detection.signals().opportunities().forEach((candidate, opportunity) -> {
            appendCanonical(canonical, "candidate", candidate);
            appendCanonical(canonical, "kind", opportunity.kind().name());
            appendCanonical(canonical, "evidenceGapIdentity", opportunity.evidenceGapIdentity());
        });
        return "sha256:" + sha256(canonical.toString());
    }

    /**
     * A plain joined key such as "ctx|7|2"; one fence is remembered per context, session and
     * reload epoch.
     */
    private static String runtimeKey(ExperimentOpportunityDetection detection) {
        return detection.contextIdentity()
                + "|"
                + detection.serverSessionId()
                + "|"
                + detection.reloadEpoch();
    }

    /**
     * The new fence is inserted first and the oldest keys are trimmed afterwards, so the map holds
     * at most eight entries after each call.
     */
    private void putFence(String runtimeKey, String fence) {
        lastFenceByRuntime.put(runtimeKey, fence);
        while (lastFenceByRuntime.size() > MAX_RUNTIME_FENCES) {
            String first = lastFenceByRuntime.keySet().iterator().next();
            lastFenceByRuntime.remove(first);
        }
    }

    /**
     * Every return path in the gates goes through here, so `snapshot` always reflects the latest
     * outcome.
     */
    private Result remember(Result result) {
        last = result;
        return result;
    }

    private static Result result(
            Status status,
            String fence,
            String detection,
            String selection,
            String request,
            String candidate,
            AutonomousAdmissionReservationResult reservation,
            String detail) {
        return new Result(status, fence, detection, selection, request, candidate, reservation, detail);
    }
}
