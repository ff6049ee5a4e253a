/*
 * Captures runtime observation points for open surveillance windows and closes a window only once
 * a later point exists. `evaluate` checks that the runtime matches the capture, that the commit
 * capability is available and that the ownership store is not corrupt. For each window from the
 * window-open bridge, it builds a decision bundle and a point, then lets
 * `SurveillanceWindowReadiness` pick the outcome. The first point per window is kept in
 * `startByWindow` between calls; a close keeps the payload in `pendingDurableByWindow` until
 * `acknowledgeDurable` receives its hash. Every public method is synchronized because both maps
 * are shared across calls.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.evrivel.observation.ServerTickMonitor;
import org.evrivel.observation.ServerTickSnapshot;

/**
 * Captures one ordered runtime point for every enrolled open window and closes a window only after a later
 * point exists. It never classifies payloads.
 */
public final class NaturalTrustedSurveillanceObservationRuntimeBridge {

    public enum Status {
        WINDOWS_CLOSED,
        WAITING_FOR_LATER_OBSERVATION,
        NO_OPEN_WINDOWS,
        INPUT_NOT_READY,
        BLOCKED
    }

    /**
     * The counters cover each outcome per window, and `windowIdentities` lists every open window
     * inspected, including ones that blocked.
     */
    public record Result(
            Status status,
            int windowsInspected,
            int startsCaptured,
            int waitingForLater,
            int windowsClosed,
            int windowsDiscarded,
            int blockedWindows,
            List<String> windowIdentities,
            List<String> payloadIdentities,
            boolean persistenceWrite,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean classifiedEvidenceWrite,
            boolean execution,
            String detail) {
        public Result {
            if (status == null) throw new IllegalArgumentException("status required");
            if (windowsInspected < 0 || startsCaptured < 0 || waitingForLater < 0
                    || windowsClosed < 0 || windowsDiscarded < 0 || blockedWindows < 0) {
                throw new IllegalArgumentException("non-negative counters required");
            }
            // `List.copyOf` also rejects null elements, so a list holding a null identity makes
            // construction throw.
            windowIdentities = List.copyOf(windowIdentities == null ? List.of() : windowIdentities);
            payloadIdentities = List.copyOf(payloadIdentities == null ? List.of() : payloadIdentities);
            detail = detail == null ? "" : detail;
            // Raw observation never grants write or execution authority; `out` always passes false
            // for these five flags.
            if (persistenceWrite || lifecycleWrite || trustWrite || classifiedEvidenceWrite || execution) {
                throw new IllegalArgumentException("raw surveillance observation cannot grant authority");
            }
        }
    }

    /**
     * Ties a payload to a close result that ended CLOSED or ALREADY_CLOSED, whose window and
     * provenance hashes match that payload exactly.
     */
    public record ClosedObservation(
            SurveillanceRuntimeObservationPayload payload,
            SurveillanceObservationWindowStateMachine.Result close) {
        public ClosedObservation {
            if (payload == null || close == null || close.window() == null
                    || close.provenance() == null
                    || (close.status() != SurveillanceObservationWindowStateMachine.Status.CLOSED
                    && close.status() != SurveillanceObservationWindowStateMachine.Status.ALREADY_CLOSED)
                    || !payload.matches(close.window())
                    || !payload.canonicalPayloadHash().equals(close.provenance().evidencePayloadHash())
                    || !payload.closeBindingHash().equals(close.provenance().closeBindingHash())) {
                throw new IllegalArgumentException("exact closed surveillance observation required");
            }
        }
    }

    private final ServerTickMonitor monitor;
    private final NaturalTrustedSurveillanceWindowOpenRuntimeBridge windowOpen;
    /**
     * Start point per window identity, kept between `evaluate` calls until the window ends, stops,
     * or no window is open.
     */
    private final Map<String, SurveillanceRuntimeObservationPayload.ObservationPoint> startByWindow = new HashMap<>();
    /**
     * Insertion order keeps pending observations in the order their windows closed, which
     * `pendingClosedObservations` preserves.
     */
    private final Map<String, ClosedObservation> pendingDurableByWindow = new LinkedHashMap<>();

    public NaturalTrustedSurveillanceObservationRuntimeBridge(
            ServerTickMonitor monitor,
            NaturalTrustedSurveillanceWindowOpenRuntimeBridge windowOpen) {
        if (monitor == null || windowOpen == null) {
            throw new IllegalArgumentException("monitor and window-open bridge required");
        }
        this.monitor = monitor;
        this.windowOpen = windowOpen;
    }

    public synchronized Result evaluate(
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            ExperimentRuntimeObservation runtime,
            ExperimentCoordinator coordinator,
            CanonicalModernExecutorWiring wiring) {
        // The runtime must be lifecycle-active and the wiring must be the exact productive
        // reference before any point is captured.
        if (current == null || runtime == null || coordinator == null || wiring == null
                || !current.ready() || !runtime.lifecycleActive()
                || !wiring.exactProductiveReference()) {
            return out(Status.INPUT_NOT_READY, 0, 0, 0, 0, 0, 0, List.of(), List.of(),
                    "exact active runtime input required");
        }
        // A point from another server session or reload epoch would not describe the captured
        // state, so both must match.
        if (runtime.serverSessionId() != current.serverSessionId()
                || runtime.reloadEpoch() != current.reloadEpoch()) {
            return out(Status.INPUT_NOT_READY, 0, 0, 0, 0, 0, 0, List.of(), List.of(),
                    "runtime observation does not match current capture");
        }
        ExperimentCoordinator.ProductivePromotionCommitCapabilityResult capability =
                coordinator.productivePromotionCommitCapability();
        if (capability.status() != ExperimentCoordinator.ProductivePromotionCommitCapabilityStatus
                .COMMIT_CAPABILITY_AVAILABLE || capability.capability() == null) {
            return out(Status.INPUT_NOT_READY, 0, 0, 0, 0, 0, 0, List.of(), List.of(),
                    "productive disposition authority unavailable");
        }
        CandidateDispositionEventStore events = capability.capability().eventStore();
        // The ownership store path is derived from the disposition event store path, like the
        // receipt store's path in the enrollment bridge.
        SurveillanceOwnershipDefinitionStore store = new SurveillanceOwnershipDefinitionStore(
                NaturalTrustedSurveillanceOwnershipRuntimeBridge.ownershipPath(events.path()));
        SurveillanceOwnershipDefinitionStore.Inspection inspection = store.inspect();
        // A corrupt ownership store blocks every window, because each window's definition is
        // looked up in it.
        if (inspection.health() == SurveillanceOwnershipDefinitionStore.Health.CORRUPT) {
            return out(Status.BLOCKED, 0, 0, 0, 0, 0, 0, List.of(), List.of(),
                    "surveillance ownership authority corrupt");
        }
        List<SurveillanceObservationWindowStateMachine.Window> open = windowOpen.windows().openWindows();
        if (open.isEmpty()) {
            // With nothing open, all saved starts are dropped so that stale points cannot pair
            // with a later window.
            startByWindow.clear();
            return out(Status.NO_OPEN_WINDOWS, 0, 0, 0, 0, 0, 0, List.of(), List.of(),
                    "no live surveillance window is open");
        }
        int inspected = 0;
        int starts = 0;
        int waiting = 0;
        int closed = 0;
        int discarded = 0;
        int blocked = 0;
        ArrayList<String> windowsOut = new ArrayList<>();
        ArrayList<String> payloadsOut = new ArrayList<>();
        for (SurveillanceObservationWindowStateMachine.Window window : open) {
            inspected++;
            windowsOut.add(window.identity());
            SurveillanceOwnershipDefinitionStore.Entry entry =
                    inspection.entries().get(window.definitionIdentity());
            // The window's definition must be present and carry the same identity; otherwise the
            // window counts as blocked.
            if (entry == null || entry.definition() == null
                    || !entry.definition().identity().equals(window.definitionIdentity())) {
                blocked++;
                continue;
            }
            GeneratedCandidateRegistration registration = current.registry().registrations().values().stream()
                    .filter(value -> value.registrationIdentity().equals(window.registrationIdentity()))
                    .findFirst().orElse(null);
            // Unlike the enrollment bridge, a missing or non-version-2 registration counts as
            // blocked here rather than being skipped.
            if (registration == null || registration.schemaVersion() != 2) {
                blocked++;
                continue;
            }
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture exactCurrent =
                    GeneralTrustedSurveillanceRuntimeResolver.exactOrSupplied(
                            current, registration.candidate().candidateId().value()).orElse(null);
            // When no exact capture resolves, the window is skipped without touching any counter
            // except `inspected`.
            if (exactCurrent == null) continue;
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture;
            try {
                recapture = new GeneratedCandidateModernDecisionInputBridge.Recapture(
                        registration.registrationIdentity(),
                        registration.candidate().candidateId().value(),
                        registration.canonicalRuntimeContext(),
                        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(
                                registration.runtimeSide()),
                        registration.adapterSourceIdentity());
            } catch (RuntimeException invalid) {
                blocked++;
                continue;
            }
            GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle =
                    bundle(exactCurrent, wiring, recapture);
            // The point is captured on every pass; whether it becomes a start, is ignored, or
            // completes a payload depends on the readiness result.
            SurveillanceRuntimeObservationPayload.ObservationPoint point =
                    observationPoint(runtime, exactCurrent, bundle);
            // Null the first time a window is seen, which readiness reports as
            // WAITING_FOR_FIRST_OBSERVATION.
            SurveillanceRuntimeObservationPayload.ObservationPoint start =
                    startByWindow.get(window.identity());
            SurveillanceWindowReadiness.Result readiness =
                    SurveillanceWindowReadiness.evaluate(window, start, point);
            switch (readiness.status()) {
                case WAITING_FOR_FIRST_OBSERVATION -> {
                    // The first point becomes the window's start and counts as both a start and a
                    // waiting window.
                    startByWindow.put(window.identity(), point);
                    starts++;
                    waiting++;
                }
                case WAITING_FOR_LATER_OBSERVATION -> waiting++;
                case READY_TO_CLOSE -> {
                    SurveillanceRuntimeObservationPayload payload = readiness.payload();
                    // The close receives the definition, bundle and ownership store, so it is
                    // bound to the same authority that was checked above.
                    SurveillanceObservationWindowStateMachine.Result close =
                            windowOpen.windows().closeWindowWithPayload(
                                    window.identity(), entry.definition(), bundle, store, payload);
                    if (close.status() == SurveillanceObservationWindowStateMachine.Status.CLOSED
                            || close.status() == SurveillanceObservationWindowStateMachine.Status.ALREADY_CLOSED) {
                        closed++;
                        payloadsOut.add(payload.canonicalPayloadHash());
                        // `putIfAbsent` keeps the first pending observation for a window until it
                        // is acknowledged, even if the same window closes again.
                        pendingDurableByWindow.putIfAbsent(
                                window.identity(), new ClosedObservation(payload, close));
                        startByWindow.remove(window.identity());
                        // Notifies the window-open bridge that this window has ended, after its
                        // start has been dropped.
                        windowOpen.onWindowTerminal(window);
                    } else if (close.status() == SurveillanceObservationWindowStateMachine.Status.DISCARDED) {
                        discarded++;
                        startByWindow.remove(window.identity());
                        windowOpen.onWindowTerminal(window);
                    } else {
                        // Any other close status leaves the start in place, so a later call can
                        // try closing the same window again.
                        blocked++;
                    }
                }
                case STALE -> {
                    // A stale window's definition is invalidated, and the window counts as
                    // discarded, not blocked.
                    windowOpen.windows().invalidate(window.definitionIdentity(), readiness.detail());
                    discarded++;
                    startByWindow.remove(window.identity());
                    windowOpen.onWindowTerminal(window);
                }
                case BLOCKED -> blocked++;
                default -> {
                }
            }
        }
        // Precedence is blocked, then closed, then waiting: 2 closed and 1 blocked window returns
        // BLOCKED, still reporting closed = 2.
        if (blocked > 0) {
            return out(Status.BLOCKED, inspected, starts, waiting, closed, discarded, blocked,
                    windowsOut, payloadsOut, "one or more surveillance windows failed exact raw-observation binding");
        }
        if (closed > 0) {
            return out(Status.WINDOWS_CLOSED, inspected, starts, waiting, closed, discarded, 0,
                    windowsOut, payloadsOut, "real ordered runtime observations closed surveillance windows without classification");
        }
        // Also returned when windows were only discarded or skipped, with `waiting` possibly zero.
        return out(Status.WAITING_FOR_LATER_OBSERVATION, inspected, starts, waiting, 0, discarded, 0,
                windowsOut, payloadsOut, "open surveillance windows are waiting for a later exact runtime observation");
    }

    /** Drops all captured start points when the runtime stops. */
    public synchronized void onRuntimeStopped() {
        // Pending closed observations survive a stop, so they can still be acknowledged
        // afterwards.
        startByWindow.clear();
    }

    /** Closed observations not yet acknowledged as durably stored. */
    public synchronized List<ClosedObservation> pendingClosedObservations() {
        // A snapshot in close order; acknowledging later does not change the returned list.
        return List.copyOf(pendingDurableByWindow.values());
    }

    /** Removes the pending observation only when the payload hash matches exactly. */
    public synchronized boolean acknowledgeDurable(String windowIdentity, String payloadHash) {
        ClosedObservation pending = pendingDurableByWindow.get(windowIdentity);
        // A missing window, a null hash or a different hash leaves the entry pending and returns
        // false.
        if (pending == null || payloadHash == null
                || !pending.payload().canonicalPayloadHash().equals(payloadHash)) {
            return false;
        }
        pendingDurableByWindow.remove(windowIdentity);
        return true;
    }

    private SurveillanceRuntimeObservationPayload.ObservationPoint observationPoint(
            ExperimentRuntimeObservation runtime,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle) {
        // The snapshot is taken one tick before the last recorded sequence: a last sequence of 42
        // reads tick 41, while 0 stays 0 rather than becoming -1.
        long sequence = runtime.lastServerTickSequence();
        ServerTickSnapshot snapshot = monitor.snapshotSession(
                runtime.serverSessionId(), sequence == 0 ? 0L : sequence - 1L);
        return SurveillanceRuntimeObservationPayload.ObservationPoint.capture(
                runtime,
                current.current().canonicalIdentity(),
                bundle.runtimeIdentity(),
                current.observedTargetKey(),
                snapshot);
    }

    private static GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle(
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            CanonicalModernExecutorWiring wiring,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
        // Joins session, reload epoch, target key and canonical identity with colons, so session
        // 7, epoch 3, target t and identity c give "7:3:t:c".
        String runtimeIdentity = current.serverSessionId() + ":" + current.reloadEpoch()
                + ":" + current.observedTargetKey() + ":" + current.current().canonicalIdentity();
        return new GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle(
                current.coherent(), wiring, current.registry(), current.catalog(), current.current(),
                recapture, current.serverSessionId(), current.reloadEpoch(),
                current.observedTargetKey(), runtimeIdentity);
    }

    /**
     * Single construction point for results, so every returned result is built with all authority
     * flags false.
     */
    private static Result out(
            Status status, int inspected, int starts, int waiting, int closed, int discarded,
            int blocked, List<String> windows, List<String> payloads, String detail) {
        return new Result(status, inspected, starts, waiting, closed, discarded, blocked,
                windows, payloads, false, false, false, false, false, detail);
    }
}
