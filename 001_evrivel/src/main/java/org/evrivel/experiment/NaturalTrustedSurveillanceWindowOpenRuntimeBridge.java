/*
 * Opens session-local surveillance observation windows for ownership definitions whose live owner
 * is still current and passes callback validation. evaluate reads the ownership definition store,
 * which sits next to the productive disposition event store. For each definition it resolves the
 * matching schema-2 registration and the exact runtime capture, builds a decision bundle, and asks
 * the live owner registry to validate the owner. It then either re-reports the window already
 * recorded for that owner or opens a new one through the shared state machine. The owner-to-window
 * map and the state machine are shared state. onWindowTerminal prunes the map, and
 * onRuntimeStopped resets both; every public method is synchronized on the bridge.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class NaturalTrustedSurveillanceWindowOpenRuntimeBridge {
    /**
     * Upper bound on store entries visited per evaluate call; entries past the first 128 in the
     * store's iteration order are not visited in that call.
     */
    public static final int MAX_DEFINITIONS_INSPECTED = 128;

    /**
     * WINDOWS_OPEN needs at least one opened or already-open window; NO_CURRENT_LIVE_OWNER means
     * the entries were scanned but none produced a window; INPUT_NOT_READY and BLOCKED return
     * before any scan, with zero counters.
     */
    public enum Status { WINDOWS_OPEN, NO_CURRENT_LIVE_OWNER, INPUT_NOT_READY, BLOCKED }

    public record Result(
            Status status,
            int definitionsInspected,
            int ownerValidations,
            int windowsOpened,
            int windowsAlreadyOpen,
            List<String> definitionIdentities,
            List<String> ownerIdentities,
            List<String> windowIdentities,
            boolean persistenceWrite,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean evidenceWrite,
            boolean schedulerInstall,
            boolean execution,
            String detail) {
        /**
         * Rejects a null status and negative counters, copies the three lists and maps null to
         * empty, maps a null detail to "", and throws if any authority flag is true, so every
         * Result reports no downstream writes, scheduling or execution.
         */
        public Result {
            if (status == null) throw new IllegalArgumentException("status required");
            if (definitionsInspected < 0 || ownerValidations < 0 || windowsOpened < 0 || windowsAlreadyOpen < 0) {
                throw new IllegalArgumentException("non-negative counters required");
            }
            definitionIdentities = immutable(definitionIdentities);
            ownerIdentities = immutable(ownerIdentities);
            windowIdentities = immutable(windowIdentities);
            detail = detail == null ? "" : detail;
            if (persistenceWrite || lifecycleWrite || trustWrite || evidenceWrite || schedulerInstall || execution) {
                throw new IllegalArgumentException("window-open bridge cannot grant downstream authority");
            }
        }
        /**
         * Copies into a new ArrayList before wrapping, so later changes to the caller's list do
         * not show through the returned view.
         */
        private static List<String> immutable(List<String> values) {
            return Collections.unmodifiableList(new ArrayList<>(values == null ? List.of() : values));
        }
    }

    private final SurveillanceLiveOwnerRegistry owners;
    /**
     * Owner identity to the identity of the window this bridge opened for it in the current
     * runtime session; insertion order is kept. An entry stops a second openWindow call for the
     * same owner.
     */
    private final Map<String, String> openWindowByOwner = new LinkedHashMap<>();
    /**
     * Not final because onRuntimeStopped swaps in a fresh state machine.
     */
    private SurveillanceObservationWindowStateMachine windows;

    public NaturalTrustedSurveillanceWindowOpenRuntimeBridge(SurveillanceLiveOwnerRegistry owners) {
        if (owners == null) throw new IllegalArgumentException("live owner registry required");
        this.owners = owners;
        this.windows = new SurveillanceObservationWindowStateMachine(owners);
    }

    /**
     * Precondition chain: all inputs non-null, wiring an exact productive reference, capture
     * ready, commit capability available, and store not corrupt. Only a corrupt store yields
     * BLOCKED; the other failures yield INPUT_NOT_READY.
     */
    public synchronized Result evaluate(GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
                                        ExperimentCoordinator coordinator,
                                        CanonicalModernExecutorWiring wiring) {
        if (current == null || coordinator == null || wiring == null
                || !wiring.exactProductiveReference() || !current.ready()) {
            return out(Status.INPUT_NOT_READY, 0, 0, 0, 0, List.of(), List.of(), List.of(),
                    "current exact runtime input required");
        }
        ExperimentCoordinator.ProductivePromotionCommitCapabilityResult capability =
                coordinator.productivePromotionCommitCapability();
        if (capability.status() != ExperimentCoordinator.ProductivePromotionCommitCapabilityStatus.COMMIT_CAPABILITY_AVAILABLE
                || capability.capability() == null) {
            return out(Status.INPUT_NOT_READY, 0, 0, 0, 0, List.of(), List.of(), List.of(),
                    "productive disposition authority unavailable");
        }
        CandidateDispositionEventStore events = capability.capability().eventStore();
        SurveillanceOwnershipDefinitionStore store = new SurveillanceOwnershipDefinitionStore(
                NaturalTrustedSurveillanceOwnershipRuntimeBridge.ownershipPath(events.path()));
        SurveillanceOwnershipDefinitionStore.Inspection inspection = store.inspect();
        if (inspection.health() == SurveillanceOwnershipDefinitionStore.Health.CORRUPT) {
            return out(Status.BLOCKED, 0, 0, 0, 0, List.of(), List.of(), List.of(),
                    "surveillance ownership authority corrupt");
        }

        // inspected counts every visited entry, including skipped ones. validations counts the
        // bundles handed to validateForCallback. opened and already count only the windows that
        // end up reported.
        int inspected = 0, validations = 0, opened = 0, already = 0;
        ArrayList<String> definitions = new ArrayList<>();
        ArrayList<String> ownerIds = new ArrayList<>();
        ArrayList<String> windowIds = new ArrayList<>();
        for (SurveillanceOwnershipDefinitionStore.Entry entry : inspection.entries().values()) {
            // Checked before incrementing, so inspected never exceeds MAX_DEFINITIONS_INSPECTED.
            if (inspected >= MAX_DEFINITIONS_INSPECTED) break;
            inspected++;
            SurveillanceOwnershipContracts.OwnershipDefinition definition = entry.definition();
            Optional<SurveillanceLiveOwnerRegistry.LiveOwner> ownerOpt = owners.current(definition.identity());
            // Definitions with no current live owner are skipped before any validation is counted.
            if (ownerOpt.isEmpty()) continue;
            SurveillanceLiveOwnerRegistry.LiveOwner owner = ownerOpt.get();
            // Linear scan for the first registration whose identity equals the definition's;
            // registrations other than schema version 2 are skipped.
            GeneratedCandidateRegistration registration = current.registry().registrations().values().stream()
                    .filter(value -> value.registrationIdentity().equals(definition.registrationIdentity()))
                    .findFirst()
                    .orElse(null);
            if (registration == null || registration.schemaVersion() != 2) continue;
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture exactCurrent =
                    GeneralTrustedSurveillanceRuntimeResolver.exactOrSupplied(current, registration.candidate().candidateId().value())
                            .orElse(null);
            if (exactCurrent == null) continue;
            final GeneratedCandidateModernDecisionInputBridge.Recapture recapture;
            // RuntimeSideDomain.valueOf throws IllegalArgumentException for an unknown runtime
            // side name; this and any other construction failure skip only this definition.
            try {
                recapture = new GeneratedCandidateModernDecisionInputBridge.Recapture(
                        registration.registrationIdentity(),
                        registration.candidate().candidateId().value(),
                        registration.canonicalRuntimeContext(),
                        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(registration.runtimeSide()),
                        registration.adapterSourceIdentity());
            } catch (RuntimeException invalid) {
                continue;
            }
            GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle = bundle(exactCurrent, wiring, recapture);
            // Counted before the outcome is known, so failed validations still count.
            validations++;
            SurveillanceLiveOwnerRegistry.Result validation = owners.validateForCallback(owner.ownerIdentity(), bundle, store);
            if (validation.status() != SurveillanceLiveOwnerRegistry.Status.CALLBACK_VALID || validation.owner() == null) continue;
            // An owner that already holds a window from this session is reported with that stored
            // window identity instead of opening another.
            String existing = openWindowByOwner.get(owner.ownerIdentity());
            if (existing != null) {
                already++;
                definitions.add(definition.identity());
                ownerIds.add(owner.ownerIdentity());
                windowIds.add(existing);
                continue;
            }
            // The binding hash ties the open request to this owner's lease generation and runtime
            // identity.
            String openBindingHash = openBindingHash(definition, owner, exactCurrent, bundle);
            SurveillanceObservationWindowStateMachine.Result result = windows.openWindow(
                    owner.ownerIdentity(), definition, bundle, store, openBindingHash);
            // Only an OPENED status with a non-null window is recorded; any other outcome leaves
            // no map entry and is not counted.
            if (result.status() == SurveillanceObservationWindowStateMachine.Status.OPENED
                    && result.window() != null) {
                openWindowByOwner.put(owner.ownerIdentity(), result.window().identity());
                opened++;
                definitions.add(definition.identity());
                ownerIds.add(owner.ownerIdentity());
                windowIds.add(result.window().identity());
            }
        }

        // The inspected and validations counts are kept in this result, but the lists are empty.
        if (opened <= 0 && already <= 0) {
            return out(Status.NO_CURRENT_LIVE_OWNER, inspected, validations, 0, 0, List.of(), List.of(), List.of(),
                    "no current live owner available for window open");
        }
        return out(Status.WINDOWS_OPEN, inspected, validations, opened, already,
                definitions, ownerIds, windowIds, "current live owners hold exact session-local observation windows");
    }

    /**
     * Drops every recorded window and the old state machine. A reference obtained earlier from
     * windows() still points at the previous instance.
     */
    public synchronized void onRuntimeStopped() {
        openWindowByOwner.clear();
        windows = new SurveillanceObservationWindowStateMachine(owners);
    }

    public synchronized SurveillanceObservationWindowStateMachine windows() {
        return windows;
    }

    /**
     * Two-argument remove clears the entry only while it still maps to this window's identity, so
     * a terminal notice for an older window cannot erase a newer one for the same owner.
     */
    public synchronized void onWindowTerminal(SurveillanceObservationWindowStateMachine.Window window) {
        if (window != null) openWindowByOwner.remove(window.ownerIdentity(), window.identity());
    }

    private static GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle(
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            CanonicalModernExecutorWiring wiring,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
        // Colon-joined session key; for example, session "s1", epoch 3, target "t" and context "c"
        // give "s1:3:t:c".
        String runtimeIdentity = current.serverSessionId() + ":" + current.reloadEpoch() + ":"
                + current.observedTargetKey() + ":" + current.current().canonicalIdentity();
        return new GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle(
                current.coherent(),
                wiring,
                current.registry(),
                current.catalog(),
                current.current(),
                recapture,
                current.serverSessionId(),
                current.reloadEpoch(),
                current.observedTargetKey(),
                runtimeIdentity);
    }

    private static String openBindingHash(
            SurveillanceOwnershipContracts.OwnershipDefinition definition,
            SurveillanceLiveOwnerRegistry.LiveOwner owner,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle) {
        // Versioned prefix plus labelled fields in a fixed order, then hashed; reordering fields
        // or changing the prefix changes every hash. A new lease generation or runtime identity
        // gives a different value.
        StringBuilder canonical = new StringBuilder("natural-surveillance-open-binding-v1|");
        ContractValues.appendCanonical(canonical, "definition", definition.identity());
        ContractValues.appendCanonical(canonical, "owner", owner.ownerIdentity());
        ContractValues.appendCanonical(canonical, "leaseGeneration", Long.toString(owner.leaseGeneration()));
        ContractValues.appendCanonical(canonical, "runtimeIdentity", bundle.runtimeIdentity());
        ContractValues.appendCanonical(canonical, "context", current.current().canonicalIdentity());
        ContractValues.appendCanonical(canonical, "candidate", definition.candidateId());
        ContractValues.appendCanonical(canonical, "registration", definition.registrationIdentity());
        ContractValues.appendCanonical(canonical, "scope", definition.scopeIdentity());
        return "sha256:" + ContractValues.sha256(canonical.toString());
    }

    /**
     * Fills all six authority flags with false, which the Result constructor requires.
     */
    private static Result out(Status status, int inspected, int validations, int opened, int already,
                              List<String> definitions, List<String> owners, List<String> windows, String detail) {
        return new Result(status, inspected, validations, opened, already, definitions, owners, windows,
                false, false, false, false, false, false, detail);
    }
}
