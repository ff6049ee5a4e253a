/*
 * Runs one physical-intervention experiment at a time and keeps the durable records that let a
 * restart finish or abort it cleanly. Manual FBB arms and autonomous admissions pass through one
 * shared fence: an autonomous admission is reserved with a durable receipt, armed and then
 * started, while a manual arm is started from tickRuntimeFbb. A DeterministicSession then moves
 * through PRE, APPLYING, STABILIZING, EXPERIMENT, ROLLING_BACK, RECOVERY and EVALUATING on each
 * tick. It commits a journal entry for every phase change and writes a physical recovery record
 * around the apply and the rollback. At finalization it delivers a causal outbox to the ledger.
 * Persistence must be initialized, by recoverAtStartup or a session start, before the
 * receipt-based admission methods can work.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;
import org.evrivel.LegacyInterventionLane;
import org.evrivel.PhysicalVectorSpec;

public final class ExperimentCoordinator {
    /**
     * Logs runtime pilot failures, degraded decision-input refreshes, finalizations and phase
     * changes; phase changes are logged only for runtime-managed sessions.
     */
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /**
     * Coordination lane whose token a session holds while it may touch physical state.
     * startSession acquires or promotes it, and finish releases it unless the lane is retained
     * after a failed rollback.
     */
    private final LegacyInterventionLane lane;
    /**
     * Fixed FBB pilot. It seeds the driver registry, supplies the physical snapshot shown in
     * diagnostics, and is the target of emergencySafe on failure paths that have no session driver
     * at hand.
     */
    private final FriendlyByteBufPilotIntervention pilot;
    /**
     * Resolves drivers by implementation key, or by key plus physical vector.
     * registerPhysicalDriver adds entries under the coordinator lock, so lookups and registrations
     * never interleave.
     */
    private final PhysicalInterventionDriverRegistry physicalDrivers;
    /**
     * Method reference to resolvePhysicalDriverForAdmission, handed to FbbPhysicalStateProbe at
     * construction. Admission probes therefore resolve drivers through this coordinator's registry
     * and its lock.
     */
    private final FbbPhysicalStateProbe.DriverResolver admissionDriverResolver;
    /**
     * Polled on every readiness inspection. A false value makes the inspection fail with
     * LEGACY_RUNTIME_NOT_QUIESCENT, or with LOCAL_AND_LEGACY_NOT_READY when the local driver is
     * also not ready.
     */
    private final BooleanSupplier globalLegacyQuiescence;
    /**
     * Injected wall clock, read only through nowEpoch, which clamps negative readings to zero.
     * Phase timestamps inside a session come from sources.clock() instead.
     */
    private final LongSupplier epochMillis;
    /**
     * Injected monotonic clock, read only through nowMonotonic; reservation expiry and journal
     * abort stamps depend on it.
     */
    private final LongSupplier monotonicNanos;
    /**
     * Evaluates server-side sessions from window summaries; sessions whose environment side is
     * CLIENT use the frame evaluator on the next line.
     */
    private final PilotPerformanceEvaluator performanceEvaluator = new PilotPerformanceEvaluator();
    private final ClientFramePerformanceEvaluator clientFramePerformanceEvaluator = new ClientFramePerformanceEvaluator();
    /**
     * Run once per fully evaluated session over the pre, treatment and recovery summaries. Its
     * reasons seed the outcome's reason set.
     */
    private final ComparabilityValidator comparabilityValidator = new ComparabilityValidator();

    /**
     * Phase of the single coordinator state machine; OBSERVING means idle. Sessions write it on
     * each transition, and every abort, failure and recovery path resets it to OBSERVING.
     */
    private volatile ExperimentCoordinatorState state = ExperimentCoordinatorState.OBSERVING;
    /**
     * Set by remember() on every return of recoverAtStartup. admissionFacts reports
     * RecoveryFact.READY only when it is present and safe().
     */
    private volatile StartupRecoveryResult lastRecovery;
    /**
     * This and the following store fields are built by initializePersistence from the journal path
     * and stay null until recoverAtStartup or a session start runs. They are volatile so the
     * health accessors can read them without the lock.
     */
    private volatile ExperimentJournalStore journalStore;
    private volatile PhysicalInterventionRecoveryStore physicalRecoveryStore;
    private volatile CausalLearningLedgerStore causalLedgerStore;
    private volatile CausalLearningOutboxProcessor causalOutboxProcessor;
    /**
     * Absolute sibling of the journal file. initializePersistence compares it with the newly
     * derived path to decide whether the decision-input stores can be kept.
     */
    private volatile Path causalLedgerPath;
    private volatile CandidateKnowledgeStore candidateKnowledgeStore;
    /**
     * Must equal candidateDispositionEventStore.path(); productivePromotionCommitCapability
     * reports BLOCKED when they differ.
     */
    private volatile Path candidateDispositionEventPath;
    private volatile CandidateDispositionEventStore candidateDispositionEventStore;
    private volatile CandidateLifecycleStore candidateLifecycleStore;
    /**
     * Publisher of knowledge and lifecycle snapshots. It is kept across re-initialization when the
     * ledger and event paths are unchanged, so readers go on seeing one publisher.
     */
    private volatile CoherentDecisionInputPublisher coherentDecisionInputs;
    /**
     * Future of the latest background refresh started by markDecisionInputsDirty; only the newest
     * one is kept. It starts completed, so awaiting it before any refresh returns at once.
     */
    private volatile java.util.concurrent.CompletableFuture<Void> pendingDecisionInputRefresh =
            java.util.concurrent.CompletableFuture.completedFuture(null);
    /**
     * Last journal entry committed or re-read. The causal-record accessors decode its outbox, so
     * it must belong to the latest run for them to return anything.
     */
    private volatile ExperimentJournalEntry lastJournalEntry;
    /**
     * Written by observeRuntime without the lock. Manual-arm eligibility and context matching
     * compare it field by field with the observation captured at arm time.
     */
    private volatile ExperimentRuntimeObservation lastRuntimeObservation;
    /**
     * Becomes true only after recoverAtStartup gets past its physical recovery stage; the early
     * returns of that stage leave it false.
     */
    private volatile boolean restartRecoveryPerformed;
    private final java.util.concurrent.atomic.AtomicLong runtimeObservations = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong experimentsStarted = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Incremented only after a physical apply has been verified by read-back and its APPLIED
     * recovery record has been written.
     */
    private final java.util.concurrent.atomic.AtomicLong physicalApplications = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Tracks the lifecycle of manual-arm admission leases: creation, revalidation, session start
     * attempt and cancellation.
     */
    private final AdmissionRuntimeTelemetry admissionTelemetry = new AdmissionRuntimeTelemetry();
    /**
     * One counter for both manual arm generations and autonomous lease generations, so no two
     * leases ever share a generation. A next value that is not positive (after overflow) throws
     * instead of wrapping.
     */
    private long nextArmGeneration;
    /**
     * At most one manual arm. While it exists, autonomous reservations and starts are refused, and
     * tickRuntimeFbb keeps any active session alive only while the arm still matches the runtime.
     */
    private ManualArm manualArm;
    /**
     * Live autonomous reservation, from reserveAutonomousAdmission until a start consumes it or a
     * cancellation or expiry drops it. There is at most one at a time.
     */
    private PendingAutonomousAdmission pendingAutonomousAdmission;
    /**
     * Durable dedupe and decision log for autonomous admissions. It is null before persistence is
     * initialized, and the receipt methods then throw IOException.
     */
    private AutonomousAdmissionReceiptStore autonomousAdmissionReceipts;
    /**
     * Diagnostic only: the name of the last receipt append status, a restart-reconciliation
     * summary, or FAILED_ plus the exception's simple class name.
     */
    private String autonomousAdmissionPersistenceStatus = "NOT_INITIALIZED";
    /**
     * Externally held lease. While it is set, startSession promotes it instead of acquiring the
     * lane, readiness inspection skips the lane, and new reservations and validation leases are
     * refused.
     */
    private LegacyInterventionLane.LegacyQuiescenceLease validationQuiescenceLease;
    /**
     * Last issued generation and id; they stay after the arm clears so the fence rejection and the
     * runtime snapshot can still report them.
     */
    private long lastArmGeneration;
    private String lastArmId = "";
    /**
     * The one running session, or null when idle. The session clears it itself in finish, and the
     * shutdown and failure paths clear it when the session cannot.
     */
    private DeterministicSession deterministicSession;
    /**
     * A non-blank value marks the running session as autonomous; tickRuntimeAutonomous ticks only
     * such sessions and clears the value once the session ends.
     */
    private String activeAutonomousCandidateId = "";
    /**
     * Result of the latest finished session of either kind; lastRuntimeRun holds only
     * runtime-managed runs, and the test run accessors read this one.
     */
    private DeterministicRunResult lastDeterministicRun;
    private DeterministicRunResult lastRuntimeRun;
    /**
     * Set at finalization only when all three windows were closed; otherwise null, so partial
     * evidence is never exposed.
     */
    private CompletedRuntimeSampleEvidence lastRuntimeSampleEvidence;
    private volatile CoordinatedReadinessStatus coordinatedReadinessStatus = CoordinatedReadinessStatus.NOT_EVALUATED;
    /**
     * Driver being started, set only while startSession acquires the lane so the readiness
     * callback inspects that driver instead of the default FBB pilot; it is cleared in a finally
     * block.
     */
    private PhysicalInterventionDriver pendingReadinessDriver;

    public enum ManualArmStatus {
        ARMED_WAITING,
        REJECTED_ALREADY_ARMED,
        REJECTED_INVALID_SESSION,
        REJECTED_ADMISSION_DEFER,
        REJECTED_ADMISSION_BLOCK,
        REJECTED_ADMISSION_FAILURE
    }

    /** Outcome of the last coordinated readiness inspection. */
    public enum CoordinatedReadinessStatus {
        NOT_EVALUATED,
        READY,
        LOCAL_CANDIDATE_NOT_READY,
        LEGACY_RUNTIME_NOT_QUIESCENT,
        LOCAL_AND_LEGACY_NOT_READY,
        LANE_BUSY,
        INSPECTION_FAILED
    }

    /**
     * Result of armManualFbb; ARMED_WAITING is the only status that leaves an arm in place.
     */
    public record ManualArmResult(
            ManualArmStatus status,
            long armGeneration,
            String armId,
            String detail
    ) {
        /**
         * A null id or detail becomes empty, so the result never carries null text.
         */
        public ManualArmResult {
            Objects.requireNonNull(status, "status");
            armId = armId == null ? "" : armId;
            detail = detail == null ? "" : detail;
        }

        public boolean armed() {
            return status == ManualArmStatus.ARMED_WAITING;
        }
    }

    /**
     * Outcomes of armAutonomousAdmission. EXPIRED, STALE_REVALIDATION and IDENTITY_MISMATCH also
     * drop the reservation and append a terminal receipt; ALREADY_ARMED and NO_PENDING_RESERVATION
     * change nothing.
     */
    public enum AutonomousArmStatus {
        ARMED_NOT_STARTED,
        NO_PENDING_RESERVATION,
        ALREADY_ARMED,
        EXPIRED,
        STALE_REVALIDATION,
        IDENTITY_MISMATCH
    }

    /** Revalidated live coordinates from the exact reservation and current runtime observation. */
    public record AutonomousArmRequest(
            String admissionRequestIdentity,
            CandidateId candidateId,
            String leaseIdentity,
            ManualExperimentAdmissionPolicy.LeaseSeed revalidatedSeed,
            long serverSessionId,
            long reloadEpoch,
            String coherentSourceIdentity,
            String currentContextIdentity
    ) {
        /**
         * Rejects blank identities, a null candidate or seed, a server session id that is not
         * positive, and a negative reload epoch; reload epoch zero is accepted.
         */
        public AutonomousArmRequest {
            admissionRequestIdentity = ContractValues.requireText(admissionRequestIdentity, "admissionRequestIdentity");
            Objects.requireNonNull(candidateId, "candidateId");
            leaseIdentity = ContractValues.requireText(leaseIdentity, "leaseIdentity");
            Objects.requireNonNull(revalidatedSeed, "revalidatedSeed");
            coherentSourceIdentity = ContractValues.requireText(coherentSourceIdentity, "coherentSourceIdentity");
            currentContextIdentity = ContractValues.requireText(currentContextIdentity, "currentContextIdentity");
            if (serverSessionId <= 0L || reloadEpoch < 0L) {
                throw new IllegalArgumentException("active runtime identities required");
            }
        }
    }

    /** Result of consuming the live lease capability; it never proves experiment execution. */
    public record AutonomousArmResult(
            AutonomousArmStatus status,
            String candidateId,
            String admissionRequestIdentity,
            String leaseIdentity,
            long leaseGeneration,
            String detail
    ) {
        /**
         * Null text fields become empty. A status without a pending reservation carries a lease
         * generation of zero.
         */
        public AutonomousArmResult {
            Objects.requireNonNull(status, "status");
            candidateId = candidateId == null ? "" : candidateId;
            admissionRequestIdentity = admissionRequestIdentity == null ? "" : admissionRequestIdentity;
            leaseIdentity = leaseIdentity == null ? "" : leaseIdentity;
            detail = detail == null ? "" : detail;
        }

        public boolean armed() {
            return status == AutonomousArmStatus.ARMED_NOT_STARTED;
        }

        /**
         * Constant false: arming only consumes the lease; a session can begin only through one of
         * the start methods.
         */
        public boolean experimentStarted() {
            return false;
        }

        public boolean physicalApplied() {
            return false;
        }
    }

    /**
     * Outcomes of the start methods, in the order they are checked. STALE_REVALIDATION,
     * IDENTITY_MISMATCH and EXECUTOR_UNAVAILABLE also cancel the reservation; NO_ARMED_CAPABILITY
     * and a busy START_REJECTED leave it in place.
     */
    public enum AutonomousStartStatus {
        STARTED,
        NO_ARMED_CAPABILITY,
        STALE_REVALIDATION,
        IDENTITY_MISMATCH,
        EXECUTOR_UNAVAILABLE,
        START_REJECTED,
        FAILED_SAFE
    }

    /** Explicit start coordinates revalidated before an exact registered executor can run. */
    public record AutonomousStartRequest(
            String admissionRequestIdentity,
            CandidateId candidateId,
            String leaseIdentity,
            long leaseGeneration,
            String coherentSourceIdentity,
            String currentContextIdentity,
            long serverSessionId,
            long reloadEpoch,
            String executorImplementationKey,
            Map<String, String> physicalVector
    ) {
        /**
         * The physical vector is copied into an immutable map, with null becoming empty. Lease
         * generation and server session id must be positive because generations are issued from 1
         * and a live session is required.
         */
        public AutonomousStartRequest {
            admissionRequestIdentity = ContractValues.requireText(admissionRequestIdentity, "admissionRequestIdentity");
            Objects.requireNonNull(candidateId, "candidateId");
            leaseIdentity = ContractValues.requireText(leaseIdentity, "leaseIdentity");
            coherentSourceIdentity = ContractValues.requireText(coherentSourceIdentity, "coherentSourceIdentity");
            currentContextIdentity = ContractValues.requireText(currentContextIdentity, "currentContextIdentity");
            executorImplementationKey = ContractValues.requireText(executorImplementationKey, "executorImplementationKey");
            physicalVector = Map.copyOf(physicalVector == null ? Map.of() : physicalVector);
            if (leaseGeneration <= 0L || serverSessionId <= 0L || reloadEpoch < 0L) {
                throw new IllegalArgumentException("live generated execution identities required");
            }
        }
    }

    /**
     * Text fields are normalized to empty; started() is true only for STARTED.
     */
    public record AutonomousStartResult(
            AutonomousStartStatus status,
            String candidateId,
            String experimentId,
            String detail
    ) {
        public AutonomousStartResult {
            Objects.requireNonNull(status, "status");
            candidateId = candidateId == null ? "" : candidateId;
            experimentId = experimentId == null ? "" : experimentId;
            detail = detail == null ? "" : detail;
        }

        public boolean started() {
            return status == AutonomousStartStatus.STARTED;
        }
    }

    /**
     * A null sample or tick-pair count means the window has not been closed yet; exposure is null
     * for the recovery window, which records no exposure delta.
     */
    public record WindowEvidence(Integer samples, Integer tickPairs, Long exposure) {
    }

    /**
     * Flattened outcome for the runtime snapshot. outcome() fills every field with null when there
     * is no runtime run.
     */
    public record OutcomeSnapshot(
            String performance,
            String safety,
            String semantics,
            String comparability,
            String verdict,
            String learningEligibility,
            String reason,
            String performanceDiagnostic,
            String semanticSource,
            String semanticChecksPerformed,
            Boolean semanticEvidenceAvailable,
            String semanticFailure,
            Map<String, String> causalEvidence
    ) {
        public OutcomeSnapshot {
            // Copied immutably; a null map becomes empty.
            causalEvidence = Map.copyOf(causalEvidence == null ? java.util.Map.of() : causalEvidence);
        }
    }

    /** Diagnostics snapshot only; it never grants start authority. */
    public record RuntimeSnapshot(
            ExperimentCoordinatorState state,
            boolean armed,
            boolean automaticStartAllowed,
            String experimentId,
            LegacyInterventionLane.Mode laneMode,
            String laneOwner,
            long laneEpoch,
            boolean journalPresent,
            String journalState,
            long journalRevision,
            boolean serverObservationAvailable,
            long serverSessionId,
            long lastServerTickSequence,
            boolean lifecycleActive,
            String worldIdentity,
            String dimension,
            long reloadEpoch,
            int playerCount,
            boolean physicalFbbPack,
            boolean physicalVarintFastEnabled,
            int physicalVarintFastCap,
            boolean restartRecoveryPerformed,
            String restartRecoveryStatus,
            String abortReason,
            long runtimeObservations,
            long experimentsStarted,
            long physicalApplications,
            long legacyLearningWrites,
            CoordinatedReadinessStatus coordinatedReadinessStatus,
            Long armGeneration,
            String armId,
            String candidateId,
            String phase,
            Integer phaseTick,
            WindowEvidence pre,
            WindowEvidence experiment,
            WindowEvidence recovery,
            OutcomeSnapshot outcome,
            AdmissionRuntimeTelemetry.Snapshot admissionTelemetry
    ) {
    }

    /**
     * Results of recoverAtStartup. SAFE_BUT_JOURNAL_IO_FAILED is also used when physical recovery
     * is blocked or fails, and it is the only status that safe() reports as unsafe.
     */
    public enum StartupRecoveryStatus {
        NO_JOURNAL,
        TERMINAL_JOURNAL,
        ABORTED_NON_TERMINAL,
        ABORTED_CORRUPT,
        SAFE_BUT_JOURNAL_IO_FAILED
    }

    public record StartupRecoveryResult(
            StartupRecoveryStatus status,
            ExperimentJournalEntry durableEntry,
            Path quarantinedPath,
            String detail
    ) {
        public StartupRecoveryResult {
            Objects.requireNonNull(status, "status");
            detail = detail == null ? "" : detail;
        }

        public boolean safe() {
            return status != StartupRecoveryStatus.SAFE_BUT_JOURNAL_IO_FAILED;
        }
    }

    /**
     * Full record of a finished session. The windows are null for phases the session never closed;
     * legacyLearningWrites is always 0 as finish builds it.
     */
    public record DeterministicRunResult(
            ExperimentCoordinatorState finalState,
            List<ExperimentCoordinatorState> stateTrace,
            MeasurementWindow pre,
            MeasurementWindow experiment,
            MeasurementWindow recovery,
            ExperimentOutcome outcome,
            LearningEligibility learningEligibility,
            long preEndNs,
            long physicalApplyTimestampNs,
            long preExposureDelta,
            long experimentExposureDelta,
            boolean laneRetained,
            int legacyLearningWrites
    ) {
        public DeterministicRunResult {
            // The trace is copied before the null checks run, so a null trace fails with the
            // copy's exception.
            stateTrace = List.copyOf(stateTrace);
            Objects.requireNonNull(finalState, "finalState");
            Objects.requireNonNull(outcome, "outcome");
            Objects.requireNonNull(learningEligibility, "learningEligibility");
        }
    }

    /** Immutable projection of the exact runtime result that has reached durable finalization. */
    public record CompletedRuntimeExperiment(
            String experimentId,
            String causalRecordIdentity,
            long serverSessionId,
            ExperimentVerdict verdict,
            LearningEligibility learningEligibility,
            PerformanceVerdict performance,
            SafetyVerdict safety,
            SemanticVerdict semantics,
            ComparabilityVerdict comparability,
            EvidenceQuality evidenceQuality,
            boolean rollbackValid,
            boolean exposureSufficient,
            Map<String, String> evidence
    ) {
        /**
         * Rejects a blank experiment id, a null record identity, a server session id that is not
         * positive, or any missing verdict. An empty causal record identity is still accepted.
         */
        public CompletedRuntimeExperiment {
            if (experimentId == null || experimentId.isBlank() || causalRecordIdentity == null
                    || serverSessionId <= 0L
                    || verdict == null || learningEligibility == null || performance == null
                    || safety == null || semantics == null || comparability == null
                    || evidenceQuality == null) {
                throw new IllegalArgumentException("complete runtime experiment result required");
            }
            evidence = Map.copyOf(evidence == null ? Map.of() : evidence);
        }
    }

    /** Closed measurement boundaries of a finalized runtime experiment. */
    public record CompletedRuntimeMeasurement(
            String experimentId,
            String causalRecordIdentity,
            MeasurementWindow pre,
            MeasurementWindow treatment,
            MeasurementWindow recovery,
            long preEndNs,
            long physicalApplyTimestampNs,
            ExperimentVerdict verdict,
            LearningEligibility learningEligibility
    ) {
        /**
         * The boundaries must line up: preEndNs equals the pre window's end, the apply stamp is
         * strictly later, and treatment starts no earlier than the apply. For example pre ending
         * at 1000 with apply at 1001 and treatment starting at 1002 passes, while apply at 1000
         * throws.
         */
        public CompletedRuntimeMeasurement {
            experimentId = ContractValues.requireText(experimentId, "experimentId");
            causalRecordIdentity = ContractValues.requireText(
                    causalRecordIdentity, "causalRecordIdentity");
            Objects.requireNonNull(pre, "pre");
            Objects.requireNonNull(treatment, "treatment");
            Objects.requireNonNull(recovery, "recovery");
            Objects.requireNonNull(verdict, "verdict");
            Objects.requireNonNull(learningEligibility, "learningEligibility");
            if (pre.phase() != WindowPhase.PRE || treatment.phase() != WindowPhase.EXPERIMENT
                    || recovery.phase() != WindowPhase.RECOVERY
                    || preEndNs != pre.endMonotonicNs()
                    || physicalApplyTimestampNs <= preEndNs
                    || treatment.startMonotonicNs() < physicalApplyTimestampNs) {
                throw new IllegalArgumentException("closed runtime measurement boundaries mismatch");
            }
        }
    }

    /** Pre, treatment and recovery sample evidence of a finalized runtime experiment. */
    public record CompletedRuntimeSampleEvidence(
            String experimentId,
            MeasurementWindowEvidence pre,
            MeasurementWindowEvidence treatment,
            MeasurementWindowEvidence recovery
    ) {
        /**
         * Each evidence window must carry its matching phase; completeness is not required here
         * and is checked by complete().
         */
        public CompletedRuntimeSampleEvidence {
            experimentId = ContractValues.requireText(experimentId, "experimentId");
            Objects.requireNonNull(pre, "pre");
            Objects.requireNonNull(treatment, "treatment");
            Objects.requireNonNull(recovery, "recovery");
            if (pre.window().phase() != WindowPhase.PRE
                    || treatment.window().phase() != WindowPhase.EXPERIMENT
                    || recovery.window().phase() != WindowPhase.RECOVERY) {
                throw new IllegalArgumentException("runtime sample evidence phases mismatch");
            }
        }

        public boolean complete() {
            return pre.complete() && treatment.complete() && recovery.complete();
        }
    }

    /**
     * Statuses of candidateKnowledgeRefreshCapabilities: stores missing, installed wiring
     * inconsistent, or capabilities handed out.
     */
    public enum CandidateKnowledgeRefreshCapabilityStatus {
        REFRESH_CAPABILITIES_AVAILABLE,
        PERSISTENCE_NOT_INITIALIZED,
        BLOCKED
    }

    /**
     * Supplied with refresh capabilities; invoking it only marks the decision inputs as needing a
     * refresh and returns the resulting snapshot.
     */
    @FunctionalInterface
    public interface CandidateKnowledgeCoherencyInvalidation {
        CoherentDecisionInputSnapshot invalidate();
    }

    public record CandidateKnowledgeRefreshCapabilities(
            Path causalLedgerPath,
            CandidateKnowledgeStore knowledgeStore,
            long epochMs,
            CandidateKnowledgeCoherencyInvalidation coherencyInvalidation
    ) {
    }

    /**
     * The boolean flags report side effects performed by the accessor itself; the factory
     * refreshCapabilities always passes false for all of them.
     */
    public record CandidateKnowledgeRefreshCapabilityResult(
            CandidateKnowledgeRefreshCapabilityStatus status,
            CandidateKnowledgeRefreshCapabilities capabilities,
            boolean refresh,
            boolean ledgerAppend,
            boolean storeMutation,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean promotion,
            String detail
    ) {
    }

    /**
     * Statuses of initialAvailableCapabilities, checked in the order persistence, runtime capture,
     * then knowledge.
     */
    public enum InitialAvailableCapabilityStatus {
        INITIAL_AVAILABLE_CAPABILITIES_AVAILABLE,
        KNOWLEDGE_NOT_CURRENT,
        RUNTIME_NOT_CURRENT,
        PERSISTENCE_NOT_INITIALIZED,
        BLOCKED
    }

    public record InitialAvailableCapabilities(
            CandidateKnowledgeStore.LoadResult knowledge,
            Path dispositionEventPath,
            CandidateLifecycleStore lifecycleStore,
            long epochMs,
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedRegistrationInitialLifecycleMaterializationBridge.Recapture recapture
    ) {
    }

    /**
     * Side-effect flags are always false as built by initialAvailable; the caller performs any
     * writes itself with the returned capabilities.
     */
    public record InitialAvailableCapabilityResult(
            InitialAvailableCapabilityStatus status,
            InitialAvailableCapabilities capabilities,
            boolean knowledgeRefresh,
            boolean pathDerivation,
            boolean storeConstruction,
            boolean lifecycleWrite,
            boolean dispositionWrite,
            boolean trustWrite,
            boolean promotion,
            boolean reevaluation,
            boolean execution,
            String detail
    ) {
    }

    public enum PromotionPreviewClockStatus {
        PREVIEW_CLOCK_AVAILABLE,
        BLOCKED
    }

    /**
     * Epoch milliseconds captured once, so a preview and its later commit can refer to the same
     * instant.
     */
    public record PromotionPreviewClock(long capturedAtEpochMs) {
    }

    public record PromotionPreviewClockCapabilityResult(
            PromotionPreviewClockStatus status,
            PromotionPreviewClock clock,
            boolean publisherRefresh,
            boolean knowledgeWrite,
            boolean lifecycleWrite,
            boolean preview,
            boolean commit,
            String detail
    ) {
    }

    public enum ProductivePromotionCommitCapabilityStatus {
        COMMIT_CAPABILITY_AVAILABLE,
        PERSISTENCE_NOT_INITIALIZED,
        BLOCKED
    }

    public record ProductivePromotionCommitCapability(
            CandidateDispositionEventStore eventStore,
            long commitEpochMs
    ) {
    }

    /**
     * All side-effect flags are false as built by productiveCommitCapability; only the installed
     * store and a timestamp are handed out.
     */
    public record ProductivePromotionCommitCapabilityResult(
            ProductivePromotionCommitCapabilityStatus status,
            ProductivePromotionCommitCapability capability,
            boolean storeConstruction,
            boolean pathDerivation,
            boolean publisherRefresh,
            boolean dispositionWrite,
            boolean lifecycleWrite,
            boolean trustWrite,
            String detail
    ) {
    }

    /**
     * Pending or running manual arm. Its mutable flags are read and written only under the
     * coordinator lock.
     */
    private static final class ManualArm {
        final long generation;
        final String id;
        /**
         * Exposure count at arm time, clamped to at least zero; the start waits until the live
         * count exceeds it.
         */
        final long exposureBaseline;
        /**
         * Observation captured at arm time; runtimeContextMatches requires the latest observation
         * to agree with it on session, reload, players, world and dimension.
         */
        final ExperimentRuntimeObservation armedAt;
        final ExperimentContext context;
        final AdmissionLease admissionLease;
        /**
         * Called once, on the first eligible tick, to get the current lease seed for comparison
         * with the armed lease.
         */
        final Supplier<ManualExperimentAdmissionPolicy.LeaseSeed> admissionRevalidation;
        /**
         * Set just before startSession is attempted, so an arm never starts twice even if the
         * attempt throws.
         */
        boolean started;
        // Closed on the first revalidation attempt, whatever its outcome.
        boolean leaseConsumed;

        ManualArm(
                long generation,
                String id,
                long exposureBaseline,
                ExperimentRuntimeObservation armedAt,
                ExperimentContext context,
                AdmissionLease admissionLease,
                Supplier<ManualExperimentAdmissionPolicy.LeaseSeed> admissionRevalidation
        ) {
            this.generation = generation;
            this.id = id;
            this.exposureBaseline = exposureBaseline;
            this.armedAt = armedAt;
            this.context = context;
            this.admissionLease = admissionLease;
            this.admissionRevalidation = admissionRevalidation;
        }
    }

    /**
     * Live autonomous reservation. Its receipt hash refers to the ALLOW_RESERVED receipt that was
     * committed before this object was published.
     */
    private static final class PendingAutonomousAdmission {
        final AutonomousExperimentAdmissionRequest request;
        final AdmissionLease lease;
        final long serverSessionId;
        final long reloadEpoch;
        /**
         * Monotonic deadline, saturated at Long.MAX_VALUE; the reservation counts as expired once
         * nowMonotonic() reaches it.
         */
        final long expiresAtMonotonicNanos;
        final String receiptHash;
        /**
         * armAutonomousAdmission sets both flags together, and every start method requires both.
         */
        boolean armed;
        boolean leaseConsumed;
        PendingAutonomousAdmission(
                AutonomousExperimentAdmissionRequest request,
                AdmissionLease lease,
                long serverSessionId,
                long reloadEpoch,
                long expiresAtMonotonicNanos,
                String receiptHash
        ) {
            this.request = request;
            this.lease = lease;
            this.serverSessionId = serverSessionId;
            this.reloadEpoch = reloadEpoch;
            this.expiresAtMonotonicNanos = expiresAtMonotonicNanos;
            this.receiptHash = receiptHash;
        }
    }

    public record AutonomousAdmissionSnapshot(
            boolean present,
            String requestIdentity,
            String dedupeKey,
            String candidateId,
            String leaseIdentity,
            long leaseGeneration,
            long serverSessionId,
            long reloadEpoch,
            long expiresAtMonotonicNanos,
            String receiptHash,
            String persistenceStatus,
            boolean armed,
            boolean leaseConsumed
    ) {
        /**
         * Null text becomes empty so the snapshot prints without null checks.
         */
        public AutonomousAdmissionSnapshot {
            requestIdentity = requestIdentity == null ? "" : requestIdentity;
            dedupeKey = dedupeKey == null ? "" : dedupeKey;
            candidateId = candidateId == null ? "" : candidateId;
            leaseIdentity = leaseIdentity == null ? "" : leaseIdentity;
            receiptHash = receiptHash == null ? "" : receiptHash;
            persistenceStatus = persistenceStatus == null ? "" : persistenceStatus;
        }
    }

    /**
     * Uses the system wall clock and System.nanoTime.
     */
    public ExperimentCoordinator(
            LegacyInterventionLane lane,
            FriendlyByteBufPilotIntervention pilot,
            BooleanSupplier globalLegacyQuiescence
    ) {
        this(lane, pilot, globalLegacyQuiescence, System::currentTimeMillis, System::nanoTime);
    }

    /**
     * Builds the driver registry around the pilot and installs this coordinator's admission
     * resolver with FbbPhysicalStateProbe for that pilot.
     */
    public ExperimentCoordinator(
            LegacyInterventionLane lane,
            FriendlyByteBufPilotIntervention pilot,
            BooleanSupplier globalLegacyQuiescence,
            LongSupplier epochMillis,
            LongSupplier monotonicNanos
    ) {
        this.lane = Objects.requireNonNull(lane, "lane");
        this.pilot = Objects.requireNonNull(pilot, "pilot");
        this.physicalDrivers = PhysicalInterventionDriverRegistry.withFbb(pilot);
        this.admissionDriverResolver = this::resolvePhysicalDriverForAdmission;
        FbbPhysicalStateProbe.installDriverResolver(pilot, admissionDriverResolver);
        this.globalLegacyQuiescence = Objects.requireNonNull(globalLegacyQuiescence, "globalLegacyQuiescence");
        this.epochMillis = Objects.requireNonNull(epochMillis, "epochMillis");
        this.monotonicNanos = Objects.requireNonNull(monotonicNanos, "monotonicNanos");
    }

    /**
     * Adds a driver under the coordinator lock, so registration cannot interleave with a
     * resolution inside a start or a recovery.
     */
    public synchronized PhysicalInterventionDriverRegistry.Registration registerPhysicalDriver(
            PhysicalInterventionDriver driver
    ) {
        return physicalDrivers.register(driver);
    }

    public synchronized SortedMap<String, PhysicalInterventionDriver.Descriptor> physicalDriverDescriptors() {
        return physicalDrivers.descriptors();
    }

    /** Exact driver lookup for admission probes of a physical vector. */
    synchronized Optional<PhysicalInterventionDriver> resolvePhysicalDriverForAdmission(
            String implementationKey,
            Map<String, String> physicalVector
    ) {
        return physicalDrivers.resolve(implementationKey, physicalVector);
    }

    /**
     * Must run before new experiments: it first settles any unfinished physical intervention, then
     * resets in-memory arms and sessions, reconciles admission receipts and settles the journal.
     * Each return passes through remember(), which refreshes the decision inputs and records the
     * result.
     */
    public synchronized StartupRecoveryResult recoverAtStartup(Path journalPath) {
        // Rebuilds every store for this journal path, so physicalRecoveryStore and journalStore
        // below refer to it.
        initializePersistence(journalPath);
        try {
            var pendingPhysical = physicalRecoveryStore.read();
            // Only a PREPARED or APPLIED record, anything other than COMPLETE, needs work; a
            // COMPLETE record is left for the next session start to clear.
            if (pendingPhysical.isPresent()
                    && pendingPhysical.get().status() != PhysicalInterventionRecoveryStore.Status.COMPLETE) {
                var recovery = pendingPhysical.get();
                // The driver is looked up by key alone and must also report the recorded driver
                // identity; otherwise nothing is attempted and the result is the unsafe status,
                // which blocks admission through admissionFacts.
                PhysicalInterventionDriver driver = physicalDrivers
                        .resolve(recovery.implementationKey())
                        .orElse(null);
                if (driver == null
                        || !driver.descriptor().driverIdentity().equals(recovery.driverIdentity())) {
                    return remember(new StartupRecoveryResult(
                            StartupRecoveryStatus.SAFE_BUT_JOURNAL_IO_FAILED, null,
                            physicalRecoveryStore.path(),
                            "physical restart recovery blocked: exact driver unavailable; no new experiment authority"));
                }
                // Both restart recovery and a read-back of the captured state must succeed; if
                // recovery returns false, verify is skipped because of short-circuit evaluation.
                boolean exact = driver.recoverAfterRestart(recovery.captured())
                        && driver.verify(recovery.captured());
                if (!exact) {
                    driver.emergencyContain();
                    return remember(new StartupRecoveryResult(
                            StartupRecoveryStatus.SAFE_BUT_JOURNAL_IO_FAILED, null,
                            physicalRecoveryStore.path(),
                            "physical restart recovery failed exact read-back; containment attempted; no new experiment authority"));
                }
                // Rewrites the record as COMPLETE with the same identities and states, which lets
                // the next session start pass its unfinished-physical check and clear the record.
                physicalRecoveryStore.write(new PhysicalInterventionRecoveryStore.Entry(
                        1, PhysicalInterventionRecoveryStore.Status.COMPLETE,
                        recovery.experimentId(), recovery.driverIdentity(),
                        recovery.implementationKey(), recovery.captured(),
                        recovery.target(), nowEpoch()));
            }
        } catch (IOException | RuntimeException physicalRecoveryFailure) {
            // Any IO or runtime failure in this stage, including one thrown by the driver, reports
            // the unsafe status and returns before the in-memory reset and journal handling below.
            return remember(new StartupRecoveryResult(
                    StartupRecoveryStatus.SAFE_BUT_JOURNAL_IO_FAILED, null,
                    physicalRecoveryStore.path(),
                    "physical restart recovery unavailable: " + physicalRecoveryFailure));
        }
        // Past physical recovery, the pilot is forced safe and every in-memory arm, reservation
        // and session is dropped, whatever the journal holds.
        pilot.emergencySafe();
        state = ExperimentCoordinatorState.OBSERVING;
        deterministicSession = null;
        manualArm = null;
        pendingAutonomousAdmission = null;
        coordinatedReadinessStatus = CoordinatedReadinessStatus.NOT_EVALUATED;
        restartRecoveryPerformed = true;
        try {
            // Restart reconciliation of receipts; zero gives READY, and for example 3 gives
            // RECONCILED_RESTART_3. An IO failure is kept only in the status string and does not
            // stop recovery.
            int reconciled = autonomousAdmissionReceipts.reconcileRestart(nowEpoch());
            autonomousAdmissionPersistenceStatus = reconciled == 0
                    ? "READY" : "RECONCILED_RESTART_" + reconciled;
        } catch (IOException receiptFailure) {
            autonomousAdmissionPersistenceStatus =
                    "FAILED_" + receiptFailure.getClass().getSimpleName();
        }
        // Non-terminal journals are aborted; a pending terminal outbox gets one
        // delivery attempt before any new experiment can start.
        try {
            var existing = journalStore.read();
            if (existing.isEmpty()) {
                lastJournalEntry = null;
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.NO_JOURNAL, null, null,
                        "no prior experiment journal"));
            }
            ExperimentJournalEntry entry = existing.get();
            lastJournalEntry = entry;
            // A journal left mid-phase cannot be resumed: an aborted-restart entry is committed
            // over it and the result records that no learning happens.
            if (!entry.state().isTerminal()) {
                ExperimentJournalEntry aborted = entry.abortedRestart(nowEpoch(), nowMonotonic());
                journalStore.commit(aborted);
                lastJournalEntry = aborted;
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.ABORTED_NON_TERMINAL, aborted, null,
                        "non-terminal phase became ABORTED(RESTART); no learning"));
            }
            // A terminal journal whose outbox is not PENDING needs nothing more; its outcome is
            // not replayed.
            if (entry.causalOutbox().status() != CausalOutboxStatus.PENDING) {
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.TERMINAL_JOURNAL, entry, null,
                        "terminal journal retained; no outcome replay"));
            }
            try {
                // A pending outbox gets exactly one delivery attempt here; on success the durable
                // entry it returns becomes the last entry.
                var delivery = causalOutboxProcessor.process(
                        entry, nowEpoch(), nowMonotonic());
                lastJournalEntry = delivery.durableEntry();
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.TERMINAL_JOURNAL, lastJournalEntry, null,
                        "terminal outbox reconciled without physical outcome replay: "
                                + delivery.status()));
            } catch (IOException deliveryFailure) {
                try {
                    // Re-reads the journal to pick up any progress the failed delivery committed,
                    // falling back to the entry already read; the outbox stays pending for the
                    // next start.
                    lastJournalEntry = journalStore.read().orElse(entry);
                } catch (IOException ignored) {
                    lastJournalEntry = entry;
                }
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.TERMINAL_JOURNAL, lastJournalEntry, null,
                        "terminal outbox remains pending; no physical outcome replay: "
                                + deliveryFailure));
            }
        } catch (IOException malformedOrIo) {
            try {
                long epoch = nowEpoch();
                Path quarantined = journalStore.quarantineCorrupt(epoch).orElse(null);
                ExperimentJournalEntry aborted = ExperimentJournalEntry.corruptRestart(
                        1L, "corrupt-recovery-" + epoch, epoch,
                        nowMonotonic(), pilot.snapshot().varintFastCap());
                journalStore.commit(aborted);
                lastJournalEntry = aborted;
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.ABORTED_CORRUPT, aborted, quarantined,
                        "invalid journal quarantined; safe and no learning"));
            } catch (IOException recoveryFailure) {
                // If quarantine or the commit also fails, that failure is attached to the original
                // and the unsafe status carries the combined text.
                malformedOrIo.addSuppressed(recoveryFailure);
                return remember(new StartupRecoveryResult(
                        StartupRecoveryStatus.SAFE_BUT_JOURNAL_IO_FAILED, null, null,
                        malformedOrIo.toString()));
            }
        }
    }

    /**
     * Test entry point: fixed FBB vector, not runtime managed and not generated-authorized, so the
     * candidate's action must be FBB_PACK.
     */
    synchronized boolean startDeterministicForTest(
            ExperimentContext context,
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath
    ) throws IOException {
        return startSession(context, sources, config, journalPath, false, false);
    }

    /**
     * Overload for the fixed pilot target: FBB packing on, fast varint off, cap PILOT_CAP, under
     * the pilot's implementation key.
     */
    private boolean startSession(
            ExperimentContext context,
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath,
            boolean runtimeManaged,
            boolean generatedBindingAuthorized
    ) throws IOException {
        // Fixed FBB pilot target vector.
        java.util.Map<String, String> vector = java.util.Map.of(
                "ao2FbbPack", "true", "varintFastEnabled", "false",
                "varintFastCap", Integer.toString(FriendlyByteBufPilotIntervention.PILOT_CAP));
        return startSession(context, sources, config, journalPath, runtimeManaged,
                generatedBindingAuthorized,
                "org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1", vector);
    }

    /**
     * Overload for a target given as a pilot PhysicalState; its three fields become the string
     * vector, still under the pilot's implementation key.
     */
    private boolean startSession(
            ExperimentContext context,
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath,
            boolean runtimeManaged,
            boolean generatedBindingAuthorized,
            FriendlyByteBufPilotIntervention.PhysicalState expectedApplied
    ) throws IOException {
        java.util.Map<String, String> vector = java.util.Map.of(
                "ao2FbbPack", Boolean.toString(expectedApplied.ao2FbbPack()),
                "varintFastEnabled", Boolean.toString(expectedApplied.varintFastEnabled()),
                "varintFastCap", Integer.toString(expectedApplied.varintFastCap()));
        return startSession(context, sources, config, journalPath, runtimeManaged,
                generatedBindingAuthorized,
                "org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1", vector);
    }

    /**
     * Main start path. It returns false for any refusal that leaves nothing changed, and throws
     * only for bad arguments or failures after physical preparation. On success a session exists,
     * the lane is held, a PREPARED record is durable and the PRE window is open.
     */
    private boolean startSession(
            ExperimentContext context,
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath,
            boolean runtimeManaged,
            boolean generatedBindingAuthorized,
            String implementationKey,
            java.util.Map<String, String> physicalVector
    ) throws IOException {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(sources, "sources");
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(journalPath, "journalPath");
        // Refuses unless idle; a FINALIZED state left by a non-runtime session also blocks here.
        if (state != ExperimentCoordinatorState.OBSERVING || deterministicSession != null) {
            return false;
        }
        // Re-binds persistence to the given journal path before reading the prior journal.
        initializePersistence(journalPath);
        var prior = journalStore.read();
        if (prior.isPresent()) {
            ExperimentJournalEntry durable = prior.get();
            // A non-terminal prior journal means an experiment was never settled; recoverAtStartup
            // must abort it first.
            if (!durable.state().isTerminal()) {
                return false;
            }
            // A pending outbox gets one delivery attempt now; if it fails, the journal is re-read
            // for diagnostics and the start is refused.
            if (durable.causalOutbox().status() == CausalOutboxStatus.PENDING) {
                try {
                    durable = causalOutboxProcessor.process(
                            durable, nowEpoch(), nowMonotonic()).durableEntry();
                    lastJournalEntry = durable;
                } catch (IOException unavailable) {
                    lastJournalEntry = journalStore.read().orElse(durable);
                    return false;
                }
            }
            // The next experiment stays blocked until the prior terminal
            // evidence has been delivered to the ledger.
            if (durable.causalOutbox().status() == CausalOutboxStatus.PENDING
                    || durable.causalOutbox().status() == CausalOutboxStatus.FAILED_INVALID
                    || durable.causalOutbox().status() == CausalOutboxStatus.FAILED_CONFLICT) {
                return false;
            }
        }
        // An unfinished physical record blocks the start; a COMPLETE one is cleared so the new
        // PREPARED record starts from an empty store.
        var priorPhysical = physicalRecoveryStore.read();
        if (priorPhysical.isPresent()
                && priorPhysical.get().status() != PhysicalInterventionRecoveryStore.Status.COMPLETE) {
            return false;
        }
        if (priorPhysical.isPresent()) {
            physicalRecoveryStore.clear();
        }
        // Only generated-authorized starts may use an action other than FBB_PACK; manual and test
        // starts throw instead of returning false.
        if (!generatedBindingAuthorized && !"FBB_PACK".equals(context.candidate().actionId())) {
            throw new IllegalArgumentException(
                    "manual deterministic path only supports fixed FBB pilot");
        }
        // The driver must match both key and vector exactly; if none matches, the start is refused
        // before the lane is touched.
        PhysicalInterventionDriver driver = physicalDrivers.resolve(implementationKey, physicalVector)
                .orElse(null);
        if (driver == null) {
            return false;
        }
        DeterministicExperimentSources.GuardSnapshot initial = sources.guards().snapshot();
        // The guards must report a continuous context on the same session as the server tick
        // source, otherwise the session's serverSessionId would not match its guards.
        if (!initial.contextContinuous() || initial.serverSessionId() != sources.serverTicks().sessionId()) {
            return false;
        }
        // Cleared so that, if the lane never calls the readiness check, the status reads
        // NOT_EVALUATED instead of a stale value.
        coordinatedReadinessStatus = CoordinatedReadinessStatus.NOT_EVALUATED;
        // A transferred validation lease is promoted to the coordination lane;
        // otherwise the lane is acquired only if it is neutral.
        pendingReadinessDriver = driver;
        var reserved = validationQuiescenceLease;
        LegacyInterventionLane.AcquireResult acquired;
        try {
            // A held validation lease is promoted into a coordination token; otherwise the lane is
            // acquired only if it is neutral. In both cases the lane may call
            // inspectCoordinatedReadiness, which records its status as a side effect.
            acquired = java.util.Objects.nonNull(reserved)
                    ? lane.promoteQuiescenceLease(reserved, context.experimentId().value(),
                            nowMonotonic(), this::inspectCoordinatedReadiness)
                    : lane.tryAcquireIfNeutral(context.experimentId().value(),
                            this::inspectCoordinatedReadiness);
        } finally {
            pendingReadinessDriver = null;
        }
        // The validation lease is used once: it is cleared whether or not the promotion succeeded.
        validationQuiescenceLease = null;
        if (!acquired.acquired()) {
            return false;
        }
        // Captured before anything is applied; rollback and every neutrality check compare against
        // this state.
        PhysicalInterventionDriver.State captured = driver.snapshot();
        PhysicalInterventionDriver.State expectedApplied = driver.expectedAppliedState(physicalVector);
        // Journal revisions continue from the durable entry; it is re-read because the outbox
        // delivery above may have advanced it.
        long priorRevision = journalStore.read()
                .map(ExperimentJournalEntry::journalRevision)
                .orElse(0L);
        DeterministicSession session = new DeterministicSession(
                context, sources, config, acquired.token(), driver, captured, expectedApplied,
                priorRevision, runtimeManaged);
        // Published before the PREPARED write; the failure path below clears it again.
        deterministicSession = session;
        // Runtime and test results are cleared separately, so starting one kind of session leaves
        // the other kind's last result readable.
        if (runtimeManaged) {
            lastRuntimeRun = null;
            lastRuntimeSampleEvidence = null;
        } else {
            lastDeterministicRun = null;
        }
        try {
            // Written before PRE is entered, so a crash from here on leaves a non-COMPLETE record
            // that recoverAtStartup must settle.
            physicalRecoveryStore.write(new PhysicalInterventionRecoveryStore.Entry(
                    1, PhysicalInterventionRecoveryStore.Status.PREPARED,
                    context.experimentId().value(), driver.descriptor().driverIdentity(),
                    driver.descriptor().implementationKey(), captured, expectedApplied,
                    nowEpoch()));
            // Commits the PRE journal entry and opens the pre window.
            session.enterPre();
            experimentsStarted.incrementAndGet();
            return true;
        } catch (IOException | RuntimeException failure) {
            // Restore the captured state and mark recovery complete before
            // releasing the lane and rethrowing.
            try {
                // Rolls back only if the state drifted. COMPLETE is written only after a
                // successful read-back; otherwise the record stays PREPARED and later starts
                // refuse until startup recovery.
                if (!driver.verify(captured)) {
                    driver.rollback(acquired.token(), captured);
                }
                if (driver.verify(captured)) {
                    physicalRecoveryStore.write(new PhysicalInterventionRecoveryStore.Entry(
                            1, PhysicalInterventionRecoveryStore.Status.COMPLETE,
                            context.experimentId().value(), driver.descriptor().driverIdentity(),
                            driver.descriptor().implementationKey(), captured, expectedApplied,
                            nowEpoch()));
                }
            } catch (IOException | RuntimeException recoveryFailure) {
                // A failure during this cleanup is attached to the original failure, and the
                // driver is contained.
                failure.addSuppressed(recoveryFailure);
                driver.emergencyContain();
            }
            deterministicSession = null;
            // The lane is released and the state reset because enterPre may already have moved it
            // to PRE before the failure.
            lane.release(acquired.token());
            state = ExperimentCoordinatorState.OBSERVING;
            throw failure;
        }
    }

    synchronized void tickDeterministicForTest() throws IOException {
        if (deterministicSession == null) {
            throw new IllegalStateException("no deterministic run is active");
        }
        // Advances the test session by one phase step; the session may finish and clear itself
        // during this call.
        deterministicSession.tick();
    }

    synchronized DeterministicRunResult lastDeterministicRunForTest() {
        return lastDeterministicRun;
    }

    synchronized boolean deterministicRunActiveForTest() {
        return deterministicSession != null;
    }

    /**
     * Unsynchronized volatile read; the state may change right after it returns.
     */
    public ExperimentCoordinatorState state() {
        return state;
    }

    /**
     * True for a manual arm, pending or started, or for an autonomous reservation that has been
     * armed; an unarmed reservation does not count.
     */
    public synchronized boolean armed() {
        return manualArm != null
                || (pendingAutonomousAdmission != null && pendingAutonomousAdmission.armed);
    }

    public synchronized boolean manualFbbArmed() {
        return manualArm != null;
    }

    /** The id of a manual arm that has not started yet, else empty. */
    public synchronized String pendingManualFbbArmId() {
        return manualArm == null || manualArm.started ? "" : manualArm.id;
    }

    // Automatic starts are never allowed.
    public boolean canStartExperiment() {
        return false;
    }

    /**
     * Idle means no session, manual arm or reservation; a held validation lease or a non-OBSERVING
     * state is not considered here.
     */
    public synchronized boolean operationallyIdle() {
        return deterministicSession == null
                && manualArm == null
                && pendingAutonomousAdmission == null;
    }

    /**
     * An unstarted arm is dropped and its lease cancelled in telemetry, with manual-cancel as the
     * reason when none is given. A started arm is left for the session abort below to clear.
     */
    public synchronized void cancelManualFbb(String reason) {
        ManualArm arm = manualArm;
        if (arm != null && !arm.started) {
            admissionTelemetry.cancel(
                    arm.admissionLease,
                    reason == null || reason.isBlank() ? "manual-cancel" : reason);
            manualArm = null;
        }
        // Without a session there is nothing to abort, so only the state is reset.
        if (deterministicSession == null) {
            state = ExperimentCoordinatorState.OBSERVING;
            return;
        }
        try {
            deterministicSession.shutdownAbort();
        } catch (IOException | RuntimeException failure) {
            pilot.emergencySafe();
            deterministicSession.releaseLaneBestEffort();
            deterministicSession = null;
            manualArm = null;
            state = ExperimentCoordinatorState.OBSERVING;
            throw new IllegalStateException("experiment cancellation required emergency safe", failure);
        }
    }

    public synchronized boolean autonomousAdmissionDedupeSeen(String dedupeKey) throws IOException {
        // Without persistence there is no way to know whether a key was seen, so this throws
        // instead of answering false.
        if (autonomousAdmissionReceipts == null) throw new IOException("receipt store unavailable");
        return autonomousAdmissionReceipts.contains(dedupeKey);
    }

    public synchronized AutonomousAdmissionReservationResult recordAutonomousAdmissionDenial(
            AutonomousExperimentAdmissionRequest request,
            AutonomousAdmissionReceipt.Decision receiptDecision,
            AutonomousAdmissionReservationResult.Status status,
            String policyDecision,
            List<String> policyReasons,
            String policyEvidenceIdentity,
            String reason
    ) throws IOException {
        Objects.requireNonNull(request, "request");
        if (autonomousAdmissionReceipts == null) throw new IOException("receipt store unavailable");
        // The denial is recorded durably with an empty lease identity. An ALREADY_TERMINAL append
        // means the same dedupe key was already decided, so the caller gets DUPLICATE_SUPPRESSED
        // instead of the given status.
        var appended = autonomousAdmissionReceipts.appendInitial(request, receiptDecision,
                policyDecision, policyReasons, policyEvidenceIdentity, "", nowEpoch());
        autonomousAdmissionPersistenceStatus = appended.status().name();
        if (appended.status() == AutonomousAdmissionReceiptStore.AppendStatus.ALREADY_TERMINAL) {
            return autonomousResult(
                    AutonomousAdmissionReservationResult.Status.DUPLICATE_SUPPRESSED,
                    "DEDUPE_KEY_CONSUMED", request, null, appended.receipt(), policyReasons,
                    "same opportunity already decided");
        }
        return autonomousResult(status, reason, request, null, appended.receipt(), policyReasons,
                "admission denied without a live lease");
    }

    /**
     * Reservation order: TTL, persistence, dedupe, idle fence, binding check, durable receipt,
     * then publication. Each refusal before the receipt leaves no live reservation, and only the
     * binding check writes a durable denial.
     */
    public synchronized AutonomousAdmissionReservationResult reserveAutonomousAdmission(
            AutonomousExperimentAdmissionRequest request,
            ManualExperimentAdmissionPolicy.LeaseSeed seed,
            long serverSessionId,
            long reloadEpoch,
            long ttlNanos,
            String policyDecision,
            List<String> policyReasons,
            String policyEvidenceIdentity
    ) throws IOException {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(seed, "seed");
        // A zero or negative TTL would make the reservation expired on creation, so it is rejected
        // outright.
        if (ttlNanos <= 0L) {
            throw new IllegalArgumentException("positive TTL required");
        }
        if (autonomousAdmissionReceipts == null) throw new IOException("receipt store unavailable");
        // Dedupe is checked before the busy fence, so a repeated opportunity is reported as a
        // duplicate even while the coordinator is busy.
        if (autonomousAdmissionReceipts.contains(request.dedupeKey())) {
            AutonomousAdmissionReceipt existing = autonomousAdmissionReceipts
                    .latest(request.dedupeKey());
            return autonomousResult(
                    AutonomousAdmissionReservationResult.Status.DUPLICATE_SUPPRESSED,
                    "DEDUPE_KEY_CONSUMED", request, null, existing, policyReasons,
                    "same opportunity already decided");
        }
        // One fence for manual arms, reservations, sessions, validation leases and any non-idle
        // state; this rejection writes no receipt.
        if (pendingAutonomousAdmission != null
                || manualArm != null
                || deterministicSession != null
                || validationQuiescenceLease != null
                || state != ExperimentCoordinatorState.OBSERVING) {
            return new AutonomousAdmissionReservationResult(
                    AutonomousAdmissionReservationResult.Status.RESERVATION_CONFLICT,
                    "COORDINATOR_RESERVATION_BUSY",
                    request.requestIdentity(), request.dedupeKey(),
                    request.candidateId().value(), "", 0L, "", policyReasons,
                    "unified manual/autonomous/session fence rejected reservation");
        }
        // The request must bind the same runtime session and reload epoch, and the seed must name
        // the same candidate, coherent generation, source and context. A mismatch is recorded
        // durably as STALE_SELECTION.
        if (request.serverSessionId() != serverSessionId
                || request.reloadEpoch() != reloadEpoch
                || !seed.candidateId().equals(request.candidateId())
                || seed.coherentGenerationId() != request.coherentGeneration()
                || !seed.coherentSourceIdentity().equals(request.coherentSourceIdentity())
                || !seed.currentContextIdentity().equals(request.currentContextIdentity())) {
            return recordAutonomousAdmissionDenial(request,
                    AutonomousAdmissionReceipt.Decision.STALE_SELECTION,
                    AutonomousAdmissionReservationResult.Status.STALE_SELECTION,
                    policyDecision, policyReasons, policyEvidenceIdentity,
                    "LEASE_SEED_OR_RUNTIME_BINDING_MISMATCH");
        }
        // The generation is computed but committed to the counter only after the receipt append
        // succeeds, so an IO failure leaves the counter unchanged.
        long generation = nextArmGeneration + 1L;
        if (generation <= 0L) throw new IllegalStateException("admission generation exhausted");
        AdmissionLease candidateLease = AdmissionLease.create(seed, generation);
        var appended = autonomousAdmissionReceipts.appendInitial(request,
                AutonomousAdmissionReceipt.Decision.ALLOW_RESERVED,
                policyDecision, policyReasons, policyEvidenceIdentity,
                candidateLease.leaseIdentity(), nowEpoch());
        autonomousAdmissionPersistenceStatus = appended.status().name();
        if (appended.status() == AutonomousAdmissionReceiptStore.AppendStatus.ALREADY_TERMINAL) {
            return autonomousResult(
                    AutonomousAdmissionReservationResult.Status.DUPLICATE_SUPPRESSED,
                    "DEDUPE_KEY_CONSUMED", request, null, appended.receipt(), policyReasons,
                    "same opportunity already decided");
        }
        long created = nowMonotonic();
        // Saturating addition: with created at Long.MAX_VALUE minus 5 and a TTL of 10, the
        // deadline becomes Long.MAX_VALUE instead of wrapping negative.
        long expires = created > Long.MAX_VALUE - ttlNanos
                ? Long.MAX_VALUE : created + ttlNanos;
        nextArmGeneration = generation;
        // The in-memory publication is not visible to ARM/start until the RESERVED
        // receipt has been positively committed above.
        pendingAutonomousAdmission = new PendingAutonomousAdmission(
                request, candidateLease, serverSessionId, reloadEpoch,
                expires, appended.receipt().receiptHash());
        return autonomousResult(AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED,
                "ADMISSION_POLICY_ALLOW", request, candidateLease, appended.receipt(),
                policyReasons, "durable receipt committed before live reservation publication");
    }

    /**
     * Reports the live reservation, or an empty snapshot that still carries the persistence
     * status.
     */
    public synchronized AutonomousAdmissionSnapshot autonomousAdmissionSnapshot() {
        PendingAutonomousAdmission pending = pendingAutonomousAdmission;
        if (pending == null) {
            return new AutonomousAdmissionSnapshot(false, "", "", "", "", 0L,
                    0L, 0L, 0L, "", autonomousAdmissionPersistenceStatus, false, false);
        }
        return new AutonomousAdmissionSnapshot(true,
                pending.request.requestIdentity(), pending.request.dedupeKey(),
                pending.request.candidateId().value(), pending.lease.leaseIdentity(),
                pending.lease.armGeneration(), pending.serverSessionId,
                pending.reloadEpoch, pending.expiresAtMonotonicNanos,
                pending.receiptHash, autonomousAdmissionPersistenceStatus,
                pending.armed, pending.leaseConsumed);
    }

    /**
     * Arming checks, in order: a reservation exists, it is unused, it has not expired, the runtime
     * binding still matches, and the identities and revalidated seed match. Each failure after the
     * second check cancels the reservation with a terminal receipt.
     */
    public synchronized AutonomousArmResult armAutonomousAdmission(AutonomousArmRequest arm) {
        Objects.requireNonNull(arm, "arm");
        PendingAutonomousAdmission pending = pendingAutonomousAdmission;
        if (pending == null) {
            return autonomousArm(AutonomousArmStatus.NO_PENDING_RESERVATION, null,
                    "no live autonomous reservation");
        }
        // Either flag means the lease was already consumed; the reservation is not cancelled here.
        if (pending.armed || pending.leaseConsumed) {
            return autonomousArm(AutonomousArmStatus.ALREADY_ARMED, pending,
                    "live lease was already consumed by ARM");
        }
        if (nowMonotonic() >= pending.expiresAtMonotonicNanos) {
            // The result is built from the pending object first; cancelPendingAutonomous then
            // clears the field and appends an EXPIRED receipt.
            var result = autonomousArm(AutonomousArmStatus.EXPIRED, pending,
                    "live autonomous reservation expired before ARM");
            cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.EXPIRED);
            return result;
        }
        if (pending.serverSessionId != arm.serverSessionId()
                || pending.reloadEpoch != arm.reloadEpoch()
                || !pending.request.coherentSourceIdentity().equals(arm.coherentSourceIdentity())
                || !pending.request.currentContextIdentity().equals(arm.currentContextIdentity())) {
            var result = autonomousArm(AutonomousArmStatus.STALE_REVALIDATION, pending,
                    "session, reload, coherent source or context changed");
            cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
            return result;
        }
        if (!pending.request.requestIdentity().equals(arm.admissionRequestIdentity())
                || !pending.request.candidateId().equals(arm.candidateId())
                || !pending.lease.leaseIdentity().equals(arm.leaseIdentity())
                || !pending.lease.matches(arm.revalidatedSeed(), pending.lease.armGeneration())) {
            var result = autonomousArm(AutonomousArmStatus.IDENTITY_MISMATCH, pending,
                    "admission, candidate, lease or revalidated seed mismatch");
            cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
            return result;
        }
        // Consuming the lease writes no receipt; the reservation stays live until a start takes it
        // or a cancellation drops it.
        pending.leaseConsumed = true;
        pending.armed = true;
        lastArmGeneration = pending.lease.armGeneration();
        // Diagnostic id, for example generated-arm-7 for lease generation 7.
        lastArmId = "generated-arm-" + pending.lease.armGeneration();
        return autonomousArm(AutonomousArmStatus.ARMED_NOT_STARTED, pending,
                "live autonomous lease consumed; no session or execution started");
    }

    /**
     * Starts the fixed FBB pilot for an armed autonomous reservation. A missing arm or a busy
     * coordinator leaves the reservation in place; binding, identity and executor mismatches
     * cancel it. Once the checks pass, the reservation is consumed whatever startSession does.
     */
    public synchronized AutonomousStartResult startAutonomousExperiment(
            AutonomousStartRequest request,
            ExperimentContext context,
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath
    ) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(context, "context");
        PendingAutonomousAdmission pending = pendingAutonomousAdmission;
        if (pending == null || !pending.armed || !pending.leaseConsumed) {
            return autonomousStart(AutonomousStartStatus.NO_ARMED_CAPABILITY, request, context,
                    "no live armed autonomous capability");
        }
        if (state != ExperimentCoordinatorState.OBSERVING
                || deterministicSession != null
                || manualArm != null) {
            return autonomousStart(AutonomousStartStatus.START_REJECTED, request, context,
                    "coordinator is not idle");
        }
        if (pending.serverSessionId != request.serverSessionId()
                || pending.reloadEpoch != request.reloadEpoch()
                || !pending.request.coherentSourceIdentity().equals(request.coherentSourceIdentity())
                || !pending.request.currentContextIdentity().equals(request.currentContextIdentity())) {
            cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
            return autonomousStart(AutonomousStartStatus.STALE_REVALIDATION, request, context,
                    "session, reload, source or context changed after ARM");
        }
        if (!pending.request.requestIdentity().equals(request.admissionRequestIdentity())
                || !pending.request.candidateId().equals(request.candidateId())
                || !pending.lease.leaseIdentity().equals(request.leaseIdentity())
                || pending.lease.armGeneration() != request.leaseGeneration()
                || !context.candidate().candidateId().equals(request.candidateId())) {
            cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
            return autonomousStart(AutonomousStartStatus.IDENTITY_MISMATCH, request, context,
                    "ARM, lease or experiment context identity mismatch");
        }
        // Only the fixed pilot vector has an implemented executor here. containsAll lets the
        // request carry extra keys beyond these three.
        java.util.Map<String, String> expected = java.util.Map.of(
                "ao2FbbPack", "true", "varintFastEnabled", "false",
                "varintFastCap", Integer.toString(FriendlyByteBufPilotIntervention.PILOT_CAP));
        if (!"org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
                .equals(request.executorImplementationKey())
                || !request.physicalVector().entrySet().containsAll(expected.entrySet())) {
            cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
            return autonomousStart(AutonomousStartStatus.EXECUTOR_UNAVAILABLE, request, context,
                    "no exact implemented executor for generated StrategySpec");
        }
        // Cleared before the start so the capability is single use: a refused or failed start
        // cannot be retried with the same lease.
        pendingAutonomousAdmission = null;
        try {
            // Runs through the fixed-vector overload as a runtime-managed, generated-authorized
            // session, so the action does not have to be FBB_PACK.
            boolean started = startSession(context, sources, config, journalPath, true, true);
            if (!started) {
                return autonomousStart(AutonomousStartStatus.START_REJECTED, request, context,
                        "existing coordinator rejected start");
            }
            activeAutonomousCandidateId = request.candidateId().value();
            return autonomousStart(AutonomousStartStatus.STARTED, request, context,
                    "single-use generated capability entered existing causal experiment");
        } catch (IOException | RuntimeException failure) {
            // A failure forces the pilot safe; startSession's own cleanup has already released the
            // lane if the failure came after acquisition.
            pilot.emergencySafe();
            activeAutonomousCandidateId = "";
            return autonomousStart(AutonomousStartStatus.FAILED_SAFE, request, context,
                    failure.getClass().getSimpleName());
        }
    }

    /**
     * Starts an armed autonomous admission with a sealed parameter-refinement capability
     * through the existing experiment pipeline.
     */
    public synchronized AutonomousStartResult startAuthorizedParameterRefinementExperiment(
            FbbParameterRefinementExecutionAuthority.Capability capability,
            AutonomousStartRequest request,
            ExperimentContext context,
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath
    ) {
        // Same gate as startAutonomousExperiment, except that the sealed capability must also
        // match the request and it supplies the physical target instead of the fixed vector.
        Objects.requireNonNull(capability, "capability");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(context, "context");
        PendingAutonomousAdmission pending = pendingAutonomousAdmission;
        if (pending == null || !pending.armed || !pending.leaseConsumed) {
            return autonomousStart(AutonomousStartStatus.NO_ARMED_CAPABILITY, request, context,
                    "no live armed autonomous capability");
        }
        if (state != ExperimentCoordinatorState.OBSERVING
                || deterministicSession != null || manualArm != null) {
            return autonomousStart(AutonomousStartStatus.START_REJECTED, request, context,
                    "coordinator is not idle");
        }
        if (pending.serverSessionId != request.serverSessionId()
                || pending.reloadEpoch != request.reloadEpoch()
                || !pending.request.coherentSourceIdentity().equals(request.coherentSourceIdentity())
                || !pending.request.currentContextIdentity().equals(request.currentContextIdentity())) {
            cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
            return autonomousStart(AutonomousStartStatus.STALE_REVALIDATION, request, context,
                    "session, reload, source or context changed after ARM");
        }
        if (!pending.request.requestIdentity().equals(request.admissionRequestIdentity())
                || !pending.request.candidateId().equals(request.candidateId())
                || !pending.lease.leaseIdentity().equals(request.leaseIdentity())
                || pending.lease.armGeneration() != request.leaseGeneration()
                || !context.candidate().candidateId().equals(request.candidateId())
                || !capability.matches(request)) {
            cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
            return autonomousStart(AutonomousStartStatus.IDENTITY_MISMATCH, request, context,
                    "ARM, lease, experiment context or parameter capability mismatch");
        }
        // Consumed before the start, as in the other start paths.
        pendingAutonomousAdmission = null;
        try {
            // The capability's target PhysicalState becomes the vector through the PhysicalState
            // overload of startSession.
            boolean started = startSession(context, sources, config, journalPath,
                    true, true, capability.target());
            if (!started) {
                return autonomousStart(AutonomousStartStatus.START_REJECTED, request, context,
                        "existing coordinator rejected parameter-refinement start");
            }
            activeAutonomousCandidateId = request.candidateId().value();
            return autonomousStart(AutonomousStartStatus.STARTED, request, context,
                    "sealed parameter-refinement capability entered existing causal experiment");
        } catch (IOException | RuntimeException failure) {
            pilot.emergencySafe();
            activeAutonomousCandidateId = "";
            return autonomousStart(AutonomousStartStatus.FAILED_SAFE, request, context,
                    failure.getClass().getSimpleName());
        }
    }


    /** Starts an authorized generated physical capability through the existing experiment lifecycle. */
    public synchronized AutonomousStartResult startAuthorizedGeneratedPhysicalCapabilityExperiment(
            GeneratedPhysicalCapabilityExecutionAuthority.Capability capability,
            AutonomousStartRequest request,
            ExperimentContext context,
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath
    ) {
        // The executor key and vector come from the request, so the driver is resolved here. It
        // must exist, carry the capability's driver identity, and pass the player-intent
        // protection policy for this vector.
        Objects.requireNonNull(capability, "capability");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(context, "context");
        PendingAutonomousAdmission pending = pendingAutonomousAdmission;
        if (pending == null || !pending.armed || !pending.leaseConsumed) {
            return autonomousStart(AutonomousStartStatus.NO_ARMED_CAPABILITY, request, context,
                    "no live armed generated-physical capability");
        }
        if (state != ExperimentCoordinatorState.OBSERVING || deterministicSession != null || manualArm != null) {
            return autonomousStart(AutonomousStartStatus.START_REJECTED, request, context, "coordinator is not idle");
        }
        if (pending.serverSessionId != request.serverSessionId()
                || pending.reloadEpoch != request.reloadEpoch()
                || !pending.request.coherentSourceIdentity().equals(request.coherentSourceIdentity())
                || !pending.request.currentContextIdentity().equals(request.currentContextIdentity())) {
            cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
            return autonomousStart(AutonomousStartStatus.STALE_REVALIDATION, request, context,
                    "session, reload, source or context changed after generated-physical ARM");
        }
        // Resolved before the identity check so that a missing driver, a wrong identity or a
        // policy refusal all count as IDENTITY_MISMATCH.
        var driver = physicalDrivers.resolve(
                request.executorImplementationKey(), request.physicalVector()).orElse(null);
        if (!pending.request.requestIdentity().equals(request.admissionRequestIdentity())
                || !pending.request.candidateId().equals(request.candidateId())
                || !pending.lease.leaseIdentity().equals(request.leaseIdentity())
                || pending.lease.armGeneration() != request.leaseGeneration()
                || !context.candidate().candidateId().equals(request.candidateId())
                || !capability.matches(request)
                || driver == null
                || !driver.descriptor().driverIdentity().equals(capability.driverIdentity())
                || !new PlayerIntentProtectionPolicy().evaluate(
                        driver.descriptor(), request.physicalVector()).allowed()) {
            cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
            return autonomousStart(AutonomousStartStatus.IDENTITY_MISMATCH, request, context,
                    "ARM, generated driver, vector or player-intent policy mismatch");
        }
        pendingAutonomousAdmission = null;
        try {
            // Starts with the request's own implementation key and vector, so any registered
            // driver, not just the pilot, can run.
            boolean started = startSession(context, sources, config, journalPath,
                    true, true, request.executorImplementationKey(), request.physicalVector());
            if (!started) {
                return autonomousStart(AutonomousStartStatus.START_REJECTED, request, context,
                        "existing coordinator rejected generated physical capability start");
            }
            activeAutonomousCandidateId = request.candidateId().value();
            return autonomousStart(AutonomousStartStatus.STARTED, request, context,
                    "sealed generated physical capability entered existing causal experiment");
        } catch (IOException | RuntimeException failure) {
            // Contains the resolved driver itself rather than the pilot, since the session may
            // target a different driver.
            driver.emergencyContain();
            activeAutonomousCandidateId = "";
            return autonomousStart(AutonomousStartStatus.FAILED_SAFE, request, context,
                    failure.getClass().getSimpleName());
        }
    }

    /** Starts an armed trusted causal-revalidation capability through the existing experiment lifecycle. */
    public synchronized AutonomousStartResult startAuthorizedTrustedCausalRevalidationExperiment(
            FbbTrustedCausalRevalidationExecutionAuthority.Capability capability,
            AutonomousStartRequest request,
            ExperimentContext context,
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath
    ) {
        // Same gate as the parameter-refinement start, with a trusted causal-revalidation
        // capability supplying the target.
        Objects.requireNonNull(capability, "capability");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(context, "context");
        PendingAutonomousAdmission pending = pendingAutonomousAdmission;
        if (pending == null || !pending.armed || !pending.leaseConsumed) {
            return autonomousStart(AutonomousStartStatus.NO_ARMED_CAPABILITY, request, context,
                    "no live armed causal-revalidation capability");
        }
        if (state != ExperimentCoordinatorState.OBSERVING
                || deterministicSession != null || manualArm != null) {
            return autonomousStart(AutonomousStartStatus.START_REJECTED, request, context,
                    "coordinator is not idle");
        }
        if (pending.serverSessionId != request.serverSessionId()
                || pending.reloadEpoch != request.reloadEpoch()
                || !pending.request.coherentSourceIdentity().equals(request.coherentSourceIdentity())
                || !pending.request.currentContextIdentity().equals(request.currentContextIdentity())) {
            cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
            return autonomousStart(AutonomousStartStatus.STALE_REVALIDATION, request, context,
                    "session, reload, source or context changed after causal ARM");
        }
        if (!pending.request.requestIdentity().equals(request.admissionRequestIdentity())
                || !pending.request.candidateId().equals(request.candidateId())
                || !pending.lease.leaseIdentity().equals(request.leaseIdentity())
                || pending.lease.armGeneration() != request.leaseGeneration()
                || !context.candidate().candidateId().equals(request.candidateId())
                || !capability.matches(request)) {
            cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
            return autonomousStart(AutonomousStartStatus.IDENTITY_MISMATCH, request, context,
                    "ARM, lease, context or trusted causal capability mismatch");
        }
        // Consumed before the start, so a refused start cannot be retried with the same lease.
        pendingAutonomousAdmission = null;
        try {
            boolean started = startSession(context, sources, config, journalPath,
                    true, true, capability.target());
            if (!started) {
                return autonomousStart(AutonomousStartStatus.START_REJECTED, request, context,
                        "existing coordinator rejected trusted causal-revalidation start");
            }
            activeAutonomousCandidateId = request.candidateId().value();
            return autonomousStart(AutonomousStartStatus.STARTED, request, context,
                    "single-use TRUSTED surveillance revalidation entered existing causal experiment");
        } catch (IOException | RuntimeException failure) {
            pilot.emergencySafe();
            activeAutonomousCandidateId = "";
            return autonomousStart(AutonomousStartStatus.FAILED_SAFE, request, context,
                    failure.getClass().getSimpleName());
        }
    }

    /**
     * Both the request and the context must be non-null, which every caller checks first.
     */
    private static AutonomousStartResult autonomousStart(
            AutonomousStartStatus status,
            AutonomousStartRequest request,
            ExperimentContext context,
            String detail
    ) {
        return new AutonomousStartResult(status, request.candidateId().value(),
                context.experimentId().value(), detail);
    }

    /**
     * True only while a session runs and it was started by an autonomous path.
     */
    public synchronized boolean autonomousExperimentActive() {
        return deterministicSession != null && !activeAutonomousCandidateId.isBlank();
    }

    /**
     * Ticks an autonomous session only while the global coordination gate still grants its
     * candidate. A refusal aborts the session and releases the gate; a tick that finishes the
     * session clears the candidate id.
     */
    public synchronized void tickRuntimeAutonomous() {
        if (!autonomousExperimentActive()) {
            return;
        }
        try {
            var coordination = OptimizationCoordinationRuntimeGate.global()
                    .requireLive(activeAutonomousCandidateId);
            if (!coordination.granted()) {
                String candidate = activeAutonomousCandidateId;
                try {
                    // The abort runs first, and the finally block still releases the gate and
                    // clears the id if it throws; the throw is then handled by the outer catch.
                    deterministicSession.shutdownAbort();
                } finally {
                    OptimizationCoordinationRuntimeGate.global().release(candidate);
                    activeAutonomousCandidateId = "";
                }
                return;
            }
            deterministicSession.tick();
            // finish clears deterministicSession when the session reaches its end, which is how
            // completion is detected here.
            if (deterministicSession == null) {
                activeAutonomousCandidateId = "";
            }
        } catch (IOException | RuntimeException failure) {
            // After a tick failure the session is aborted; if that also fails, its driver is
            // contained and the lane released, or the pilot made safe when no session remains.
            try {
                if (deterministicSession != null) {
                    deterministicSession.shutdownAbort();
                }
            } catch (IOException | RuntimeException abortFailure) {
                if (deterministicSession != null) {
                    deterministicSession.driver.emergencyContain();
                    deterministicSession.releaseLaneBestEffort();
                } else {
                    pilot.emergencySafe();
                }
                deterministicSession = null;
                state = ExperimentCoordinatorState.OBSERVING;
            } finally {
                activeAutonomousCandidateId = "";
            }
        }
    }

    /**
     * With no reservation, every identity is empty and the generation is 0.
     */
    private static AutonomousArmResult autonomousArm(
            AutonomousArmStatus status,
            PendingAutonomousAdmission pending,
            String detail
    ) {
        return new AutonomousArmResult(status,
                pending == null ? "" : pending.request.candidateId().value(),
                pending == null ? "" : pending.request.requestIdentity(),
                pending == null ? "" : pending.lease.leaseIdentity(),
                pending == null ? 0L : pending.lease.armGeneration(), detail);
    }

    /**
     * Throws rather than reporting health when persistence has not been initialized.
     */
    public synchronized AutonomousAdmissionReceiptStore.Health autonomousAdmissionReceiptHealth()
            throws IOException {
        if (autonomousAdmissionReceipts == null) {
            throw new IOException("receipt store unavailable");
        }
        return autonomousAdmissionReceipts.health();
    }

    // Test-only seam for installing a receipt store.
    synchronized void setAutonomousAdmissionReceiptStoreForTest(
            AutonomousAdmissionReceiptStore store
    ) {
        this.autonomousAdmissionReceipts = Objects.requireNonNull(store, "store");
        this.autonomousAdmissionPersistenceStatus = "TEST_STORE_INSTALLED";
    }

    public synchronized List<AutonomousAdmissionReceipt> autonomousAdmissionReceiptsDiagnostic()
            throws IOException {
        if (autonomousAdmissionReceipts == null) throw new IOException("receipt store unavailable");
        return autonomousAdmissionReceipts.diagnosticReceipts();
    }

    /**
     * Called with the live runtime coordinates: expiry is checked first, then the session, reload
     * and context binding. A null context identity counts as changed.
     */
    public synchronized void maintainAutonomousAdmission(
            long serverSessionId,
            long reloadEpoch,
            String currentContextIdentity
    ) {
        PendingAutonomousAdmission pending = pendingAutonomousAdmission;
        if (pending == null) {
            return;
        }
        AutonomousAdmissionReceipt.Decision terminal = null;
        if (nowMonotonic() >= pending.expiresAtMonotonicNanos) {
            terminal = AutonomousAdmissionReceipt.Decision.EXPIRED;
        } else if (serverSessionId != pending.serverSessionId
                || reloadEpoch != pending.reloadEpoch
                || currentContextIdentity == null
                || !currentContextIdentity.equals(pending.request.currentContextIdentity())) {
            terminal = AutonomousAdmissionReceipt.Decision.CANCELLED;
        }
        if (terminal != null) {
            cancelPendingAutonomous(terminal);
        }
    }

    public synchronized void cancelAutonomousAdmission() {
        cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
    }

    /**
     * The reservation is cleared before the receipt append, so it is dropped even when the append
     * fails; the failure only shows in the persistence status.
     */
    private void cancelPendingAutonomous(
            AutonomousAdmissionReceipt.Decision terminal
    ) {
        PendingAutonomousAdmission pending = pendingAutonomousAdmission;
        if (pending == null) return;
        pendingAutonomousAdmission = null;
        try {
            var appended = autonomousAdmissionReceipts.appendTerminal(
                    pending.request.dedupeKey(), terminal, nowEpoch());
            autonomousAdmissionPersistenceStatus = appended.status().name();
        } catch (IOException failure) {
            autonomousAdmissionPersistenceStatus =
                    "FAILED_" + failure.getClass().getSimpleName();
        }
    }

    /**
     * Without a lease, the identity is empty and the generation 0; without a receipt, the hash is
     * empty.
     */
    private static AutonomousAdmissionReservationResult autonomousResult(
            AutonomousAdmissionReservationResult.Status status,
            String reason,
            AutonomousExperimentAdmissionRequest request,
            AdmissionLease lease,
            AutonomousAdmissionReceipt receipt,
            List<String> policyReasons,
            String detail
    ) {
        return new AutonomousAdmissionReservationResult(status, reason,
                request.requestIdentity(), request.dedupeKey(),
                request.candidateId().value(),
                lease == null ? "" : lease.leaseIdentity(),
                lease == null ? 0L : lease.armGeneration(),
                receipt == null ? "" : receipt.receiptHash(), policyReasons, detail);
    }

    /**
     * rollbackValid requires no ROLLBACK_FAILED reason, a neutral pilot and a released lane;
     * exposureSufficient requires SUFFICIENT quality without an INSUFFICIENT_EVIDENCE reason. The
     * record identity is the hash of the decoded outbox record, or empty.
     */
    public synchronized Optional<CompletedRuntimeExperiment> latestCompletedRuntimeExperiment() {
        DeterministicRunResult run = lastRuntimeRun;
        if (run == null) {
            return Optional.empty();
        }
        ExperimentOutcome outcome = run.outcome();
        boolean rollbackValid = !outcome.reasons().contains(ExperimentReason.ROLLBACK_FAILED)
                && pilot.snapshot().neutral() && !run.laneRetained();
        boolean exposureSufficient = outcome.evidenceQuality() == EvidenceQuality.SUFFICIENT
                && !outcome.reasons().contains(ExperimentReason.INSUFFICIENT_EVIDENCE);
        return Optional.of(new CompletedRuntimeExperiment(
                outcome.experimentId().value(), latestCausalRecordIdentity(outcome.experimentId().value()),
                lastRuntimeObservation == null ? 0L : inferRunSession(outcome),
                outcome.verdict(), run.learningEligibility(), outcome.performanceVerdict(),
                outcome.safetyVerdict(), outcome.semanticVerdict(), outcome.comparabilityVerdict(),
                outcome.evidenceQuality(), rollbackValid, exposureSufficient, outcome.effectSummary()));
    }

    /** Closed measurement boundaries of the latest finalized runtime run. */
    public synchronized Optional<CompletedRuntimeMeasurement> latestCompletedRuntimeMeasurement() {
        DeterministicRunResult run = lastRuntimeRun;
        // Only a FINALIZED run with all three windows closed can yield measurement boundaries.
        if (run == null
                || run.finalState() != ExperimentCoordinatorState.FINALIZED
                || run.pre() == null || run.experiment() == null
                || run.recovery() == null || run.outcome() == null) {
            return Optional.empty();
        }
        String experimentId = run.outcome().experimentId().value();
        String causalRecordIdentity = latestCausalRecordIdentity(experimentId);
        // Without a decodable causal record for this experiment, no measurement is exposed.
        if (causalRecordIdentity.isBlank()) return Optional.empty();
        try {
            return Optional.of(new CompletedRuntimeMeasurement(
                    experimentId, causalRecordIdentity,
                    run.pre(), run.experiment(), run.recovery(), run.preEndNs(),
                    run.physicalApplyTimestampNs(), run.outcome().verdict(),
                    run.learningEligibility()));
        } catch (IllegalArgumentException incomplete) {
            // A run whose boundaries break the record's rules, for example an abort before
            // treatment, simply yields no measurement.
            return Optional.empty();
        }
    }

    public synchronized Optional<CausalLearningRecord> latestCompletedRuntimeCausalRecord() {
        DeterministicRunResult run = lastRuntimeRun;
        ExperimentJournalEntry entry = lastJournalEntry;
        // The journal's outbox must belong to the same experiment and hold record bytes; a decode
        // failure or an id mismatch also returns empty.
        if (run == null || run.finalState() != ExperimentCoordinatorState.FINALIZED
                || run.outcome() == null || entry == null
                || entry.causalOutbox() == null
                || !entry.causalOutbox().experimentId().equals(run.outcome().experimentId().value())
                || entry.causalOutbox().canonicalRecordBytes().length == 0) {
            return Optional.empty();
        }
        try {
            CausalLearningRecord record = new CausalLearningRecordCodec()
                    .decode(entry.causalOutbox().canonicalRecordBytes());
            return record.experimentId().value().equals(run.outcome().experimentId().value())
                    ? Optional.of(record) : Optional.empty();
        } catch (RuntimeException malformed) {
            return Optional.empty();
        }
    }

    public synchronized Optional<CompletedRuntimeSampleEvidence> latestCompletedRuntimeSampleEvidence() {
        DeterministicRunResult run = lastRuntimeRun;
        CompletedRuntimeSampleEvidence evidence = lastRuntimeSampleEvidence;
        // The evidence windows must be the very objects stored in the run, compared by reference,
        // and all three must be complete.
        if (run == null
                || evidence == null
                || run.finalState() != ExperimentCoordinatorState.FINALIZED
                || run.outcome() == null
                || !evidence.experimentId().equals(run.outcome().experimentId().value())
                || evidence.pre().window() != run.pre()
                || evidence.treatment().window() != run.experiment()
                || evidence.recovery().window() != run.recovery()
                || !evidence.complete()) {
            return Optional.empty();
        }
        return Optional.of(evidence);
    }

    /**
     * Hash of the decoded outbox record of this experiment; empty when the journal entry is
     * missing, belongs to another experiment, has no bytes or cannot be decoded.
     */
    private String latestCausalRecordIdentity(
            String experimentId
    ) {
        ExperimentJournalEntry entry = lastJournalEntry;
        if (entry == null
                || entry.causalOutbox() == null
                || !entry.causalOutbox().experimentId().equals(experimentId)
                || entry.causalOutbox().canonicalRecordBytes().length == 0) {
            return "";
        }
        try {
            var decoder = new CausalLearningRecordCodec();
            return decoder.recordHash(
                    decoder.decode(entry.causalOutbox().canonicalRecordBytes()));
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Session id from the causal record, falling back to the last observed runtime session, or 0
     * with no observation.
     */
    private long inferRunSession(ExperimentOutcome outcome) {
        ExperimentJournalEntry entry = lastJournalEntry;
        if (entry != null && entry.causalOutbox() != null
                && entry.causalOutbox().experimentId().equals(outcome.experimentId().value())
                && entry.causalOutbox().canonicalRecordBytes().length > 0) {
            try {
                return new CausalLearningRecordCodec()
                        .decode(entry.causalOutbox().canonicalRecordBytes())
                        .serverSessionId();
            } catch (RuntimeException ignored) {
                // Fall back to the last observed runtime session.
            }
        }
        return lastRuntimeObservation == null ? 0L : lastRuntimeObservation.serverSessionId();
    }

    public LegacyInterventionLane.Mode laneMode() {
        return lane.mode();
    }

    /** Exposes the last coordinated readiness result without granting lane authority. */
    public CoordinatedReadinessStatus coordinatedReadinessStatus() {
        return coordinatedReadinessStatus;
    }

    /**
     * Performs the same coordinated readiness inspection used when acquiring the
     * lane for a real experiment, releasing the lane again afterwards.
     */
    public synchronized CoordinatedReadinessStatus inspectCoordinatedReadinessForAdmission(
            String admissionId
    ) {
        // Cleared first, so a lane that refuses without calling the check leaves NOT_EVALUATED.
        coordinatedReadinessStatus = CoordinatedReadinessStatus.NOT_EVALUATED;
        // A held validation lease already guarantees the lane, so readiness is inspected directly
        // without acquiring anything.
        if (validationQuiescenceLease != null) {
            inspectCoordinatedReadiness();
            return coordinatedReadinessStatus;
        }
        var acquired = lane.tryAcquireIfNeutral(
                admissionId, this::inspectCoordinatedReadiness);
        if (!acquired.acquired()) {
            // BUSY becomes LANE_BUSY; any other refusal keeps whatever status the inspection
            // wrote, or NOT_EVALUATED if it never ran.
            if (acquired.status() == LegacyInterventionLane.AcquireStatus.BUSY) {
                coordinatedReadinessStatus = CoordinatedReadinessStatus.LANE_BUSY;
            }
            return coordinatedReadinessStatus;
        }
        // The lane was acquired only to run the check, so it is released at once; a release that
        // fails overrides even a READY result.
        if (!lane.release(acquired.token())) {
            // A failed release is reported as an inspection failure.
            coordinatedReadinessStatus = CoordinatedReadinessStatus.INSPECTION_FAILED;
        }
        return coordinatedReadinessStatus;
    }

    /** Installs an already-held validation quiescence lease. */
    public synchronized void installValidationQuiescenceLease(
            LegacyInterventionLane.LegacyQuiescenceLease lease
    ) {
        if (lease == null) {
            throw new IllegalArgumentException("lease is required");
        }
        // Installs only when fully idle and no other lease is held; the lease is then consumed by
        // the next session start or readiness inspection path.
        if (manualArm != null || pendingAutonomousAdmission != null
                || deterministicSession != null || validationQuiescenceLease != null) {
            throw new IllegalStateException("coordinator is not available for a validation lease");
        }
        validationQuiescenceLease = lease;
    }

    public synchronized void clearValidationQuiescenceLease() {
        // Drops the reference only; nothing is released on the lane.
        validationQuiescenceLease = null;
    }

    public StartupRecoveryResult lastRecovery() {
        return lastRecovery;
    }

    public ExperimentJournalStore journalStore() {
        return journalStore;
    }

    /**
     * Not synchronized: reads the processor and last entry as volatile fields. Before persistence
     * exists it returns zero counters with status NOT_INITIALIZED.
     */
    public CausalLearningOutboxProcessor.Health causalPersistenceHealth() throws IOException {
        var processor = causalOutboxProcessor;
        if (processor == null) {
            return new CausalLearningOutboxProcessor.Health(
                    0L, 0L, 0L, 0L, 0L, 0L, 0L, "NOT_INITIALIZED");
        }
        return processor.health(lastJournalEntry, nowEpoch());
    }

    /**
     * Before persistence exists it reports DEGRADED with a not-initialized detail instead of
     * throwing.
     */
    public CandidateKnowledgeStore.Health candidateKnowledgeHealth() {
        var coherent = coherentDecisionInputs;
        if (coherent != null) {
            return coherent.snapshot().knowledgeHealth();
        }
        return new CandidateKnowledgeStore.Health(
                CandidateKnowledgeStore.Status.DEGRADED, 0L, 0L, "", 0L, "",
                "candidate-knowledge-core-v2",
                "not-initialized",
                "candidate knowledge startup integration has not run");
    }

    /**
     * Exposes the installed ledger path and knowledge store for a knowledge
     * refresh, without constructing stores or running the projector.
     */
    public synchronized CandidateKnowledgeRefreshCapabilityResult candidateKnowledgeRefreshCapabilities() {
        // All five pieces must already be installed; nothing is constructed here.
        if (causalLedgerPath == null || causalLedgerStore == null || candidateKnowledgeStore == null
                || causalOutboxProcessor == null || coherentDecisionInputs == null) {
            return refreshCapabilities(
                    CandidateKnowledgeRefreshCapabilityStatus.PERSISTENCE_NOT_INITIALIZED,
                    null, "persistence not initialized");
        }
        // The ledger path and the store's own path must agree, otherwise the capabilities are
        // withheld as BLOCKED.
        if (!causalLedgerPath.equals(causalLedgerStore.path())) {
            return refreshCapabilities(
                    CandidateKnowledgeRefreshCapabilityStatus.BLOCKED,
                    null, "installed causal ledger wiring mismatch");
        }
        return refreshCapabilities(
                CandidateKnowledgeRefreshCapabilityStatus.REFRESH_CAPABILITIES_AVAILABLE,
                new CandidateKnowledgeRefreshCapabilities(
                        causalLedgerPath, candidateKnowledgeStore,
                        nowEpoch(), this::invalidateAfterCandidateKnowledgeRefresh),
                "exact installed refresh capabilities");
    }

    /**
     * Marks the inputs stale without refreshing; without a publisher it returns a fallback
     * snapshot instead.
     */
    private synchronized CoherentDecisionInputSnapshot invalidateAfterCandidateKnowledgeRefresh() {
        CoherentDecisionInputPublisher publisher = coherentDecisionInputs;
        if (publisher == null) {
            return coherentDecisionInputSnapshot();
        }
        return publisher.markRefreshNeeded("candidate-knowledge-refreshed", nowEpoch());
    }

    /**
     * Refreshes synchronously only when something marked the inputs stale.
     */
    public synchronized CoherentDecisionInputSnapshot refreshDecisionInputsIfNeeded() {
        CoherentDecisionInputPublisher publisher = coherentDecisionInputs;
        if (publisher == null) {
            return coherentDecisionInputSnapshot();
        }
        return publisher.refreshIfNeeded("candidate-knowledge-refreshed", nowEpoch());
    }

    /**
     * Exposes already-installed dependencies needed for an initial AVAILABLE
     * lifecycle commit. Registration and runtime capture must still match.
     */
    public synchronized InitialAvailableCapabilityResult initialAvailableCapabilities(
            GeneratedCandidateRegistration registration,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current
    ) {
        // The publisher, disposition path and lifecycle store must already be installed.
        if (coherentDecisionInputs == null || candidateDispositionEventPath == null
                || candidateLifecycleStore == null) {
            return initialAvailable(
                    InitialAvailableCapabilityStatus.PERSISTENCE_NOT_INITIALIZED,
                    null, "persistence not initialized");
        }
        // The registration must be schema version 2, both captures must agree on session, reload
        // epoch, observed target and current canonical identity, and the registration must equal
        // the current registry entry for its candidate.
        if (registration == null || registration.schemaVersion() != 2 || captured == null || current == null
                || captured.serverSessionId() != current.serverSessionId()
                || captured.reloadEpoch() != current.reloadEpoch()
                || !captured.observedTargetKey().equals(current.observedTargetKey())
                || !captured.current().canonicalIdentity().equals(current.current().canonicalIdentity())
                || !registration.equals(current.registry().registrations()
                .get(registration.candidate().candidateId().value()))) {
            return initialAvailable(
                    InitialAvailableCapabilityStatus.RUNTIME_NOT_CURRENT,
                    null, "registration or runtime capture changed");
        }
        CandidateKnowledgeStore.LoadResult knowledge =
                coherentDecisionInputs.currentKnowledgeLoadResult();
        // Knowledge must be READY and already contain the candidate; otherwise nothing is handed
        // out.
        if (knowledge == null || !knowledge.ready()
                || !knowledge.snapshot().candidates().containsKey(
                registration.candidate().candidateId().value())) {
            return initialAvailable(
                    InitialAvailableCapabilityStatus.KNOWLEDGE_NOT_CURRENT,
                    null, "current READY knowledge LoadResult unavailable");
        }
        // Recaptures the registration for the materialization bridge only after every check
        // passed.
        GeneratedRegistrationInitialLifecycleMaterializationBridge.Recapture recapture =
                GeneratedRegistrationInitialLifecycleMaterializationBridge.capture(registration);
        return initialAvailable(
                InitialAvailableCapabilityStatus.INITIAL_AVAILABLE_CAPABILITIES_AVAILABLE,
                new InitialAvailableCapabilities(
                        knowledge, candidateDispositionEventPath, candidateLifecycleStore,
                        nowEpoch(), registration, current.registry(), recapture),
                "exact installed initial AVAILABLE capabilities");
    }

    private static InitialAvailableCapabilityResult initialAvailable(
            InitialAvailableCapabilityStatus status,
            InitialAvailableCapabilities capabilities,
            String detail
    ) {
        return new InitialAvailableCapabilityResult(status, capabilities,
                false, false, false, false, false, false, false, false, false, detail);
    }

    /** Invalidates reader inputs after an initial AVAILABLE lifecycle head has been materialized. */
    public synchronized CoherentDecisionInputSnapshot invalidateDecisionInputsAfterInitialAvailable() {
        // Marks the inputs stale only; the next refreshDecisionInputsIfNeeded rebuilds them.
        CoherentDecisionInputPublisher publisher = coherentDecisionInputs;
        if (publisher == null) return coherentDecisionInputSnapshot();
        return publisher.markRefreshNeeded("initial-available-materialized", nowEpoch());
    }

    /**
     * Unsynchronized and always available; it only reads the epoch clock.
     */
    public PromotionPreviewClockCapabilityResult promotionPreviewClock() {
        return new PromotionPreviewClockCapabilityResult(
                PromotionPreviewClockStatus.PREVIEW_CLOCK_AVAILABLE,
                new PromotionPreviewClock(nowEpoch()),
                false, false, false, false, false, "captured from coordinator epoch clock");
    }

    /** Exposes only the already-installed disposition event store. */
    public synchronized ProductivePromotionCommitCapabilityResult productivePromotionCommitCapability() {
        // Both the event store and its path must be installed, and the path check below must pass.
        if (candidateDispositionEventStore == null || candidateDispositionEventPath == null) {
            return productiveCommitCapability(
                    ProductivePromotionCommitCapabilityStatus.PERSISTENCE_NOT_INITIALIZED,
                    null, "persistence not initialized");
        }
        if (!candidateDispositionEventPath.equals(candidateDispositionEventStore.path())) {
            return productiveCommitCapability(
                    ProductivePromotionCommitCapabilityStatus.BLOCKED,
                    null, "installed disposition authority path mismatch");
        }
        return productiveCommitCapability(
                ProductivePromotionCommitCapabilityStatus.COMMIT_CAPABILITY_AVAILABLE,
                new ProductivePromotionCommitCapability(candidateDispositionEventStore, nowEpoch()),
                "exact installed productive disposition authority");
    }

    private static ProductivePromotionCommitCapabilityResult productiveCommitCapability(
            ProductivePromotionCommitCapabilityStatus status,
            ProductivePromotionCommitCapability capability,
            String detail
    ) {
        return new ProductivePromotionCommitCapabilityResult(status, capability,
                false, false, false, false, false, false, detail);
    }

    private static CandidateKnowledgeRefreshCapabilityResult refreshCapabilities(
            CandidateKnowledgeRefreshCapabilityStatus status,
            CandidateKnowledgeRefreshCapabilities capabilities,
            String detail
    ) {
        return new CandidateKnowledgeRefreshCapabilityResult(status, capabilities,
                false, false, false, false, false, false, detail);
    }

    public CandidateLifecycleStore.Health candidateLifecycleHealth() {
        var coherent = coherentDecisionInputs;
        if (coherent != null) {
            return coherent.snapshot().lifecycleHealth();
        }
        return new CandidateLifecycleStore.Health(
                CandidateLifecycleStore.Status.DEGRADED, 0L, "", "", 0L, 0L, "",
                "candidate-lifecycle-materialized-v2", 0L, java.util.Map.of(),
                0L, 0L, 0L, "not-initialized",
                "candidate lifecycle startup integration has not run");
    }

    /**
     * Without a publisher, a temporary one is built over file names relative to the working
     * directory and only its snapshot is returned; nothing is refreshed or kept.
     */
    public CoherentDecisionInputSnapshot coherentDecisionInputSnapshot() {
        CoherentDecisionInputPublisher publisher = coherentDecisionInputs;
        if (publisher != null) {
            return publisher.snapshot();
        }
        return new CoherentDecisionInputPublisher(
                Path.of("causal-learning-ledger.jsonl"),
                Path.of("candidate-lifecycle-events.jsonl"),
                new CandidateKnowledgeStore(Path.of("candidate-knowledge.json")),
                new CandidateLifecycleStore(Path.of("candidate-lifecycle.json"))).snapshot();
    }

    public Optional<CandidateLifecycleMaterializedSnapshot> candidateLifecycleSnapshot() {
        CoherentDecisionInputSnapshot snapshot = coherentDecisionInputSnapshot();
        // The lifecycle is exposed only when the coherent snapshot is ready.
        return snapshot.ready() ? snapshot.lifecycleOptional() : Optional.empty();
    }

    /**
     * Derives every store path from the journal path. For example a journal at
     * /data/exp/journal.json gives /data/exp/causal-learning-ledger.jsonl, with the lifecycle
     * events, knowledge, lifecycle and receipt files beside it. The journal and recovery stores
     * are rebuilt on every call.
     */
    private void initializePersistence(Path journalPath) {
        this.journalStore = new ExperimentJournalStore(journalPath);
        this.physicalRecoveryStore = new PhysicalInterventionRecoveryStore(journalPath);
        Path fileName = journalPath.getFileName();
        if (fileName == null) {
            throw new IllegalArgumentException("journalPath must name a file");
        }
        // Made absolute and normalized so that repeated calls with equal paths compare equal
        // below.
        Path ledgerPath = journalPath.toAbsolutePath()
                .normalize()
                .resolveSibling("causal-learning-ledger.jsonl");
        Path eventPath = ledgerPath.resolveSibling("candidate-lifecycle-events.jsonl");
        // When the ledger and event paths are unchanged and a publisher exists, the knowledge,
        // disposition and lifecycle stores and the publisher are kept; the ledger store and outbox
        // processor are always rebuilt because they bind the new journal store.
        boolean sameDecisionSources = coherentDecisionInputs != null
                && ledgerPath.equals(causalLedgerPath)
                && eventPath.equals(candidateDispositionEventPath);
        this.causalLedgerPath = ledgerPath;
        this.causalLedgerStore = new CausalLearningLedgerStore(ledgerPath);
        this.causalOutboxProcessor = new CausalLearningOutboxProcessor(
                journalStore, causalLedgerStore);
        if (!sameDecisionSources) {
            this.candidateKnowledgeStore = new CandidateKnowledgeStore(
                    ledgerPath.resolveSibling("candidate-knowledge.json"));
            this.candidateDispositionEventPath = eventPath;
            this.candidateDispositionEventStore =
                    new CandidateDispositionEventStore(eventPath);
            this.candidateLifecycleStore = new CandidateLifecycleStore(
                    ledgerPath.resolveSibling("candidate-lifecycle.json"));
            this.coherentDecisionInputs = new CoherentDecisionInputPublisher(
                    ledgerPath, eventPath,
                    candidateKnowledgeStore, candidateLifecycleStore);
        }

        Path receiptPath = ledgerPath.resolveSibling("autonomous-admission-receipts.jsonl");
        // The receipt store is rebuilt only when its path changes, so repeated initializations
        // keep the same store instance and its status.
        if (autonomousAdmissionReceipts == null
                || !autonomousAdmissionReceipts.path().equals(receiptPath)) {
            autonomousAdmissionReceipts = new AutonomousAdmissionReceiptStore(receiptPath);
            autonomousAdmissionPersistenceStatus = "INITIALIZED";
        }
    }

    /**
     * Creates the single manual arm after checking the session and the fence. The arm starts later
     * from tickRuntimeFbb, once exposure, guards and server ticks are healthy and the lease
     * revalidates.
     */
    public synchronized ManualArmResult armManualFbb(
            ExperimentRuntimeObservation observation,
            long currentExposure,
            Function<String, ExperimentContext> contextFactory,
            ManualExperimentAdmissionPolicy.LeaseSeed leaseSeed,
            Supplier<ManualExperimentAdmissionPolicy.LeaseSeed> admissionRevalidation
    ) {
        Objects.requireNonNull(observation, "observation");
        Objects.requireNonNull(contextFactory, "contextFactory");
        Objects.requireNonNull(leaseSeed, "leaseSeed");
        Objects.requireNonNull(admissionRevalidation, "admissionRevalidation");
        // Needs an active lifecycle, at least one player, and non-blank world and dimension
        // identities.
        if (!observation.lifecycleActive() || observation.playerCount() < 1
                || observation.worldIdentity().isBlank() || observation.dimension().isBlank()) {
            return new ManualArmResult(
                    ManualArmStatus.REJECTED_INVALID_SESSION,
                    0L, "", "active singleplayer/server session is required"
            );
        }
        if (manualArm != null
                || pendingAutonomousAdmission != null
                || deterministicSession != null
                || state != ExperimentCoordinatorState.OBSERVING) {
            // The rejection reports the current arm if one exists, otherwise the last issued
            // generation and id.
            return new ManualArmResult(
                    ManualArmStatus.REJECTED_ALREADY_ARMED,
                    manualArm == null ? lastArmGeneration : manualArm.generation,
                    manualArm == null ? lastArmId : manualArm.id,
                    "one manual FBB arm is already pending or active"
            );
        }
        // The counter is advanced before the overflow check, so a failure after this line still
        // consumes a generation.
        long generation = ++nextArmGeneration;
        if (generation <= 0L) {
            throw new IllegalStateException("arm generation exhausted");
        }
        // Id format, for example fbb-pilot-arm-3-5000 for generation 3 captured at epoch 5000; a
        // negative capture time becomes 0.
        String id = "fbb-pilot-arm-" + generation + "-" + Math.max(0L, observation.capturedAtEpochMs());
        ExperimentContext context = Objects.requireNonNull(contextFactory.apply(id), "context");
        // Manual arms exist only for the fixed pilot; another action throws and no arm is stored.
        if (!"FBB_PACK".equals(context.candidate().actionId())) {
            throw new IllegalArgumentException("manual arm supports only FBB_PACK");
        }
        AdmissionLease lease = AdmissionLease.create(leaseSeed, generation);
        manualArm = new ManualArm(
                generation, id, Math.max(0L, currentExposure), observation, context,
                lease, admissionRevalidation);
        admissionTelemetry.recordLeaseCreated(lease);
        lastArmGeneration = generation;
        lastArmId = id;
        return new ManualArmResult(ManualArmStatus.ARMED_WAITING, generation, id,
                "permission granted; waiting for exposure, health, neutrality and lane eligibility");
    }

    /**
     * Per-tick driver of the manual path: a running session is ticked or aborted; otherwise an
     * unstarted arm is checked for eligibility, revalidated once, then started. Any failure forces
     * the pilot safe and disarms.
     */
    public synchronized void tickRuntimeFbb(
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath
    ) {
        Objects.requireNonNull(sources, "sources");
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(journalPath, "journalPath");
        try {
            if (deterministicSession != null) {
                // Any running session is kept going only while a manual arm exists and the latest
                // observation still matches it; otherwise it is aborted.
                if (manualArm == null || !runtimeContextMatches(manualArm, lastRuntimeObservation)) {
                    deterministicSession.shutdownAbort();
                    return;
                }
                deterministicSession.tick();
                return;
            }
            ManualArm arm = manualArm;
            if (arm == null || arm.started || state != ExperimentCoordinatorState.OBSERVING) {
                return;
            }
            if (!runtimeEligible(arm, sources)) {
                return;
            }
            // Revalidation is single shot: a failed or mismatching check drops the arm for good.
            if (!revalidateAdmissionLease(arm)) {
                manualArm = null;
                return;
            }
            // Marked started before the attempt, so a throwing start cannot be retried from this
            // arm.
            arm.started = true;
            admissionTelemetry.startSessionAttempt(arm.admissionLease);
            boolean started = startSession(arm.context, sources, config, journalPath, true, false);
            admissionTelemetry.startSessionOutcome(arm.admissionLease, started);
            if (!started) {
                // A rejected start discards the arm; its lease is already consumed.
                manualArm = null;
            }
        } catch (IOException | RuntimeException failure) {
            // The pilot is forced safe, the lane released best effort, and an unstarted arm's
            // lease cancelled in telemetry before everything resets.
            LOGGER.error("[AO2 Experiment] runtime pilot failure; forcing safe and disarming", failure);
            pilot.emergencySafe();
            if (deterministicSession != null) {
                deterministicSession.releaseLaneBestEffort();
            }
            deterministicSession = null;
            if (manualArm != null && !manualArm.started) {
                admissionTelemetry.cancel(
                        manualArm.admissionLease,
                        "runtime-pilot-" + failure.getClass().getSimpleName());
            }
            manualArm = null;
            state = ExperimentCoordinatorState.OBSERVING;
        }
    }

    /**
     * Cancels any reservation with a durable receipt, drops the manual arm, aborts a running
     * session with containment on failure, and finally waits for the pending background refresh.
     */
    public synchronized void onRuntimeStopped() {
        cancelPendingAutonomous(AutonomousAdmissionReceipt.Decision.CANCELLED);
        ManualArm arm = manualArm;
        if (arm != null && !arm.started) {
            admissionTelemetry.cancel(arm.admissionLease, "runtime-stopped");
        }
        manualArm = null;
        if (deterministicSession == null) {
            state = ExperimentCoordinatorState.OBSERVING;
            // Blocks until the latest background decision-input refresh has finished; refresh
            // failures are swallowed there, so this does not throw for them.
            awaitPendingDecisionInputRefresh();
            return;
        }
        try {
            deterministicSession.shutdownAbort();
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("[AO2 Experiment] shutdown abort failed; forcing emergency containment", failure);
            if (deterministicSession != null) {
                deterministicSession.driver.emergencyContain();
                deterministicSession.releaseLaneBestEffort();
            } else {
                pilot.emergencySafe();
            }
            deterministicSession = null;
            state = ExperimentCoordinatorState.OBSERVING;
        } finally {
            if (arm != null) {
                manualArm = null;
            }
            // Cleared unconditionally, since no autonomous session can survive a runtime stop.
            activeAutonomousCandidateId = "";
            awaitPendingDecisionInputRefresh();
        }
    }

    private void awaitPendingDecisionInputRefresh() {
        var pending = pendingDecisionInputRefresh;
        if (pending != null) {
            // The future's exceptionally stage turns a refresh failure into a null result, so join
            // completes normally for those.
            pending.join();
        }
    }

    /**
     * Eligibility for a manual start: matching context, exposure above the arm baseline, healthy
     * guards on the same session, and a clean window of the last 20 server ticks.
     */
    private boolean runtimeEligible(ManualArm arm, DeterministicExperimentSources sources) {
        ExperimentRuntimeObservation current = lastRuntimeObservation;
        if (!runtimeContextMatches(arm, current)) {
            return false;
        }
        // Strictly greater: at a baseline of 40, a count of 40 is not yet eligible and 41 is.
        if (sources.exposure().currentCount() <= arm.exposureBaseline) {
            return false;
        }
        var guard = sources.guards().snapshot();
        if (!guard.contextContinuous()
                || guard.serverSessionId() != current.serverSessionId()
                || guard.safety() == SafetyVerdict.UNSAFE
                || guard.semantics() == SemanticVerdict.FAIL) {
            return false;
        }
        long sequence = sources.serverTicks().currentSequence();
        if (sequence <= 0L) {
            return false;
        }
        // Looks back 20 sequences: at sequence 100 it asks for ticks since 80, and at sequence 10
        // since 0.
        var recent = sources.serverTicks().snapshotSince(
                current.serverSessionId(), Math.max(0L, sequence - 20L));
        // The recent ticks must be active and non-empty, with no lost, anomalous, incomplete or
        // wrong-thread samples.
        return recent != null
                && recent.active()
                && !recent.samples().isEmpty()
                && recent.lostBeforeCursorCount() == 0L
                && recent.anomalyCount() == 0L
                && recent.incompletePairCount() == 0L
                && recent.threadViolationCount() == 0L;
    }

    /**
     * Single shot: the lease is marked consumed before the supplier runs, so even a throwing or
     * null result closes it.
     */
    private boolean revalidateAdmissionLease(ManualArm arm) {
        if (arm.leaseConsumed) {
            return false;
        }
        arm.leaseConsumed = true;
        admissionTelemetry.beginRevalidation(arm.admissionLease);
        try {
            var current = arm.admissionRevalidation.get();
            if (current == null) {
                admissionTelemetry.revalidationNoCurrentSeed(arm.admissionLease);
                return false;
            }
            boolean matches = arm.admissionLease.matches(current, arm.generation);
            if (matches) {
                admissionTelemetry.revalidationPassed(arm.admissionLease, current);
            } else {
                admissionTelemetry.revalidationMismatch(arm.admissionLease, current);
            }
            return matches;
        } catch (Throwable failure) {
            admissionTelemetry.revalidationException(arm.admissionLease, failure);
            return false;
        }
    }

    /**
     * Called by the lane during acquisition. It records the status as a side effect and returns
     * true only when the local driver is ready and the legacy runtime is quiescent.
     */
    private boolean inspectCoordinatedReadiness() {
        try {
            // Without a pending driver, inspect the registered FBB pilot driver.
            PhysicalInterventionDriver driver = pendingReadinessDriver;
            if (driver == null) {
                driver = physicalDrivers.resolve(
                        "org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1")
                        .orElse(null);
            }
            boolean localReady = driver != null && driver.readyControlState();
            boolean legacyQuiescent = globalLegacyQuiescence.getAsBoolean();
            // Status mapping: both ready gives READY, neither ready gives
            // LOCAL_AND_LEGACY_NOT_READY, only local ready gives LEGACY_RUNTIME_NOT_QUIESCENT, and
            // only legacy quiescent gives LOCAL_CANDIDATE_NOT_READY.
            coordinatedReadinessStatus = localReady && legacyQuiescent
                    ? CoordinatedReadinessStatus.READY
                    : (!localReady && !legacyQuiescent
                    ? CoordinatedReadinessStatus.LOCAL_AND_LEGACY_NOT_READY
                    : (localReady
                    ? CoordinatedReadinessStatus.LEGACY_RUNTIME_NOT_QUIESCENT
                    : CoordinatedReadinessStatus.LOCAL_CANDIDATE_NOT_READY));
            return localReady && legacyQuiescent;
        } catch (Throwable failure) {
            // A failure is recorded as INSPECTION_FAILED and then rethrown to the lane.
            coordinatedReadinessStatus = CoordinatedReadinessStatus.INSPECTION_FAILED;
            throw failure;
        }
    }

    /**
     * Unsynchronized pass-through to telemetry.
     */
    void recordCommandAdmission(
            String requestLiteral,
            ManualExperimentAdmissionDryRunService.Result result
    ) {
        admissionTelemetry.recordCommandAdmission(requestLiteral, result);
    }

    void recordFreshAdmissionRevalidation(
            String requestLiteral,
            ManualExperimentAdmissionDryRunService.Result result
    ) {
        admissionTelemetry.recordFreshRevalidationAdmission(requestLiteral, result);
    }

    public synchronized Optional<AdmissionLease> pendingAdmissionLease() {
        // Exposes the lease of the manual arm, whether it is pending or started.
        return manualArm == null
                ? Optional.empty()
                : Optional.of(manualArm.admissionLease);
    }

    /** Deterministic test seam through the production arm/lease boundary. */
    synchronized ManualArmResult armManualFbb(
            ExperimentRuntimeObservation observation,
            long currentExposure,
            Function<String, ExperimentContext> contextFactory
    ) {
        // The same seed serves as lease and revalidation, so the revalidation always matches.
        var seed = testLeaseSeed();
        return armManualFbb(
                observation, currentExposure, contextFactory, seed, () -> seed);
    }

    private ManualExperimentAdmissionPolicy.LeaseSeed testLeaseSeed() {
        // The seed names the first candidate in the default catalog.
        var catalog = CandidateCatalog.modernDefaults();
        var candidateId = new CandidateId(catalog.entries().firstKey());
        return new ManualExperimentAdmissionPolicy.LeaseSeed(
                "test-seed", "test-request",
                ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_CONTROLLED_TRIAL,
                candidateId, candidateId.value(), catalog.catalogIdentity(), 0L,
                "test-source", "test-context",
                CurrentDecisionContext.Availability.DESCRIBED,
                "", null, CandidateResolution.Status.RESOLVED,
                ContextAdmissionSufficiency.FULLY_DESCRIBED,
                ManualAdmissionFacts.TargetFact.COMPATIBLE,
                "test-binding", "test-probe");
    }

    public synchronized ManualExperimentAdmissionDryRunService.SuppliedFacts admissionFacts() {
        // The lane counts as available only in LEGACY mode; recovery is READY only after a safe
        // recovery result, and revalidation is always reported CURRENT.
        var laneFact = lane.mode() == LegacyInterventionLane.Mode.LEGACY
                ? ManualAdmissionFacts.LaneFact.AVAILABLE
                : ManualAdmissionFacts.LaneFact.BUSY;
        var recoveryFact = lastRecovery != null && lastRecovery.safe()
                ? ManualAdmissionFacts.RecoveryFact.READY
                : ManualAdmissionFacts.RecoveryFact.UNKNOWN;
        return new ManualExperimentAdmissionDryRunService.SuppliedFacts(
                laneFact, recoveryFact,
                ManualAdmissionFacts.RevalidationFact.CURRENT);
    }

    /**
     * Every field must be unchanged since arm time, including the player count, so a player
     * joining or leaving ends eligibility and aborts a running manual session.
     */
    private boolean runtimeContextMatches(ManualArm arm, ExperimentRuntimeObservation current) {
        return arm != null
                && current != null
                && current.lifecycleActive()
                && current.playerCount() >= 1
                && current.serverSessionId() == arm.armedAt.serverSessionId()
                && current.reloadEpoch() == arm.armedAt.reloadEpoch()
                && current.playerCount() == arm.armedAt.playerCount()
                && current.worldIdentity().equals(arm.armedAt.worldIdentity())
                && current.dimension().equals(arm.armedAt.dimension());
    }

    /**
     * Unsynchronized, so runtime hooks can report observations without taking the coordinator
     * lock.
     */
    public void observeRuntime(ExperimentRuntimeObservation observation) {
        lastRuntimeObservation = Objects.requireNonNull(observation, "observation");
        runtimeObservations.incrementAndGet();
    }

    /** Exact target currently governed by the semantic verifier, including active treatment. */
    public synchronized PhysicalVectorSpec semanticVerificationVector() {
        // During a pilot session, the target is parsed from the session's expected applied state
        // strings; otherwise the pilot's own expected state is used.
        if (deterministicSession != null
                && "org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
                        .equals(deterministicSession.driver.descriptor().implementationKey())) {
            var target = deterministicSession.expectedApplied;
            return new PhysicalVectorSpec(
                    Boolean.parseBoolean(target.value("ao2FbbPack")),
                    Boolean.parseBoolean(target.value("varintFastEnabled")),
                    Integer.parseInt(target.value("varintFastCap")));
        }
        var target = pilot.expectedAppliedState();
        return new PhysicalVectorSpec(
                target.ao2FbbPack(), target.varintFastEnabled(), target.varintFastCap());
    }

    /**
     * Diagnostic view built under the lock. Phase and phase tick are null without a session, and
     * window evidence comes from the live session or else from the last runtime run.
     */
    public synchronized RuntimeSnapshot runtimeSnapshot() {
        ExperimentJournalEntry journal = lastJournalEntry;
        ExperimentRuntimeObservation runtime = lastRuntimeObservation;
        var physical = pilot.snapshot();
        StartupRecoveryResult recovery = lastRecovery;
        ManualArm arm = manualArm;
        DeterministicSession session = deterministicSession;
        DeterministicRunResult run = lastRuntimeRun;
        ExperimentOutcome result = run == null ? null : run.outcome();
        return new RuntimeSnapshot(
                state,
                armed(),
                canStartExperiment(),
                lane.currentExperimentId(),
                lane.mode(),
                lane.currentExperimentId(),
                lane.currentEpoch(),
                journal != null,
                journal == null ? "NONE" : journal.state().name(),
                journal == null ? 0L : journal.journalRevision(),
                runtime != null,
                runtime == null ? 0L : runtime.serverSessionId(),
                runtime == null ? 0L : runtime.lastServerTickSequence(),
                runtime != null && runtime.lifecycleActive(),
                runtime == null ? "" : runtime.worldIdentity(),
                runtime == null ? "" : runtime.dimension(),
                runtime == null ? 0L : runtime.reloadEpoch(),
                runtime == null ? 0 : runtime.playerCount(),
                physical.ao2FbbPack(),
                physical.varintFastEnabled(),
                physical.varintFastCap(),
                restartRecoveryPerformed,
                recovery == null ? "NOT_RUN" : recovery.status().name(),
                journal == null ? "" : journal.reason(),
                runtimeObservations.get(),
                experimentsStarted.get(),
                physicalApplications.get(),
                run == null ? 0L : run.legacyLearningWrites(),
                coordinatedReadinessStatus,
                lastArmGeneration == 0L ? null : lastArmGeneration,
                arm == null ? lastArmId : arm.id,
                candidateId(session, run),
                session == null ? null : state.name(),
                session == null ? null : session.phaseTick(),
                evidence(session == null ? (run == null ? null : run.pre()) : session.pre, session == null ? (run == null ? null : Long.valueOf(run.preExposureDelta())) : Long.valueOf(session.preExposureDelta)),
                evidence(session == null ? (run == null ? null : run.experiment()) : session.experiment,
                        session == null ? (run == null ? null : Long.valueOf(run.experimentExposureDelta())) : Long.valueOf(session.experimentExposureDelta)),
                evidence(session == null ? (run == null ? null : run.recovery()) : session.recovery, null),
                outcome(result, run),
                admissionTelemetry.snapshot()
        );
    }

    /**
     * The live session's candidate wins over the last run's; empty when neither exists.
     */
    private String candidateId(DeterministicSession session, DeterministicRunResult run) {
        if (session != null) {
            return session.context.candidate().candidateId().value();
        }
        if (run != null) {
            return run.outcome().candidateId().value();
        }
        return "";
    }

    /**
     * Tick pairs count the server-tick samples contained in the window; an unclosed window has
     * null counts.
     */
    private WindowEvidence evidence(MeasurementWindow window, Long exposure) {
        if (window == null) {
            return new WindowEvidence(null, null, exposure);
        }
        return new WindowEvidence(
                window.summary().sampleCount(),
                window.summary().serverTickMeasurement().containedSamples().size(),
                exposure);
    }

    private OutcomeSnapshot outcome(ExperimentOutcome result, DeterministicRunResult run) {
        if (result == null || run == null) {
            return new OutcomeSnapshot(null, null, null, null, null, null, null, null,
                    null, null, null, null, Map.of());
        }
        // Only the first reason in the outcome's set order is shown.
        String reason = result.reasons().stream()
                .findFirst().map(Enum::name).orElse("");
        return new OutcomeSnapshot(
                result.performanceVerdict().name(),
                result.safetyVerdict().name(),
                result.semanticVerdict().name(),
                result.comparabilityVerdict().name(),
                result.verdict().name(),
                run.learningEligibility().name(),
                reason,
                result.effectSummary().get("performanceDiagnostic"),
                result.effectSummary().get("semanticSource"),
                result.effectSummary().get("semanticChecksPerformed"),
                optionalBoolean(result.effectSummary().get("semanticEvidenceAvailable")),
                result.effectSummary().get("semanticFailure"),
                result.effectSummary());
    }

    /**
     * Boolean.valueOf gives true only for true in any letter case; any other non-null text gives
     * false.
     */
    private Boolean optionalBoolean(String value) {
        return value == null ? null : Boolean.valueOf(value);
    }

    /**
     * Refreshes the decision inputs synchronously, tagged with the lower-cased status, before
     * storing the result.
     */
    private StartupRecoveryResult remember(StartupRecoveryResult result) {
        refreshDecisionInputs("startup-" + result.status().name().toLowerCase());
        lastRecovery = result;
        return result;
    }

    /**
     * Synchronous refresh on the caller's thread; a degraded snapshot is only logged.
     */
    private void refreshDecisionInputs(String reason) {
        CoherentDecisionInputPublisher publisher = coherentDecisionInputs;
        if (publisher == null) {
            return;
        }
        CoherentDecisionInputSnapshot snapshot = publisher.refresh(reason, nowEpoch());
        if (!snapshot.ready()) {
            LOGGER.warn("[AO2 DecisionInputs] coherent refresh degraded: {}",
                    snapshot.detail());
        }
    }

    /**
     * Marks decision inputs stale and refreshes them on a background thread;
     * refresh failures are only logged.
     */
    public void markDecisionInputsDirty(String reason) {
        CoherentDecisionInputPublisher publisher = coherentDecisionInputs;
        if (publisher == null) {
            return;
        }
        // Marks the inputs stale synchronously, then refreshes them on the common fork-join pool.
        // Only the newest future is kept, so onRuntimeStopped awaits just the latest refresh.
        publisher.markRefreshNeeded(reason, nowEpoch());
        pendingDecisionInputRefresh = java.util.concurrent.CompletableFuture.runAsync(() -> {
            CoherentDecisionInputSnapshot refreshed = publisher.refreshIfNeeded(reason, nowEpoch());
            if (!refreshed.ready()) {
                LOGGER.warn("[AO2 DecisionInputs] background refresh degraded: {}",
                        refreshed.detail());
            }
        }, java.util.concurrent.ForkJoinPool.commonPool()).exceptionally(failure -> {
            LOGGER.warn("[AO2 DecisionInputs] background refresh failed", failure);
            return null;
        });
    }

    void awaitDecisionInputRefreshForTest() {
        awaitPendingDecisionInputRefresh();
    }

    /**
     * A negative clock reading is clamped to 0.
     */
    private long nowEpoch() {
        return Math.max(0L, epochMillis.getAsLong());
    }

    private long nowMonotonic() {
        return Math.max(0L, monotonicNanos.getAsLong());
    }

    /**
     * One running experiment. As an inner class it writes the coordinator's state, journal,
     * recovery store, results and session field directly, always under the coordinator lock held
     * by its callers.
     */
    private final class DeterministicSession {
        private final ExperimentContext context;
        private final DeterministicExperimentSources sources;
        private final DeterministicExperimentConfig config;
        private final LegacyInterventionLane.CoordinatedToken token;
        private final PhysicalInterventionDriver driver;
        private final PhysicalInterventionDriver.State captured;
        private final PhysicalInterventionDriver.State expectedApplied;
        private final boolean runtimeManaged;
        /**
         * Measurement scope shared by all three windows, taken from the context's target and
         * environment fingerprint.
         */
        private final MeasurementScope scope;
        /**
         * Server session id at construction; the guards and the server tick source must keep
         * reporting it for the session to stay valid.
         */
        private final long serverSessionId;
        /**
         * Every state entered, starting with OBSERVING, copied into the run result at finish.
         */
        private final ArrayList<ExperimentCoordinatorState> trace = new ArrayList<>();
        /**
         * Journal revision, continued from the prior durable entry and incremented for each phase
         * and final entry.
         */
        private long revision;
        /**
         * Last stamp issued by orderedStampAfter; every journal and window stamp is strictly
         * greater than the previous one.
         */
        private long lastEventNs;
        private WindowAccumulator accumulator;
        /**
         * Server tick sequence at window open; closeWindow attaches the ticks recorded since then.
         */
        private long cursor;
        /**
         * Ticks in the current phase, reset when a window opens and after a successful apply.
         */
        private int phaseTicks;
        private int rollingSettlingTicks;
        /**
         * Exposure count at the latest window open; the pre and experiment deltas are measured
         * from it.
         */
        private long exposureStart;
        private long preExposureDelta;
        private long experimentExposureDelta;
        private long preEndNs;
        private long physicalApplyTimestampNs;
        private MeasurementWindow pre;
        private MeasurementWindow experiment;
        private MeasurementWindow recovery;
        private MeasurementWindowEvidence preSampleEvidence;
        private MeasurementWindowEvidence experimentSampleEvidence;
        private MeasurementWindowEvidence recoverySampleEvidence;
        /**
         * Safety and semantic observations written into the final outcome. A semantic FAIL is
         * sticky, and a PASS is kept against later unverified readings.
         */
        private SafetyVerdict observedSafety = SafetyVerdict.SAFE;
        private SemanticVerdict observedSemantics = SemanticVerdict.NOT_VERIFIED;
        private String semanticSource = "COORDINATOR_DEFAULT";
        private String semanticChecksPerformed = "NO_SEMANTIC_EVIDENCE_OBSERVED";
        private boolean semanticEvidenceAvailable;
        private String semanticFailure = "";
        /**
         * Snapshots after the verified apply and the verified rollback; they stay null when those
         * steps never happen, which the evidence records as unavailable.
         */
        private PhysicalInterventionDriver.State applied;
        private PhysicalInterventionDriver.State rolledBack;
        /**
         * Reasons of an abort started during treatment, read once the safe rollback finishes.
         */
        private EnumSet<ExperimentReason> pendingAbortReasons;

        DeterministicSession(
                ExperimentContext context,
                DeterministicExperimentSources sources,
                DeterministicExperimentConfig config,
                LegacyInterventionLane.CoordinatedToken token,
                PhysicalInterventionDriver driver,
                PhysicalInterventionDriver.State captured,
                PhysicalInterventionDriver.State expectedApplied,
                long priorRevision,
                boolean runtimeManaged
        ) {
            this.context = context;
            this.sources = sources;
            this.config = config;
            this.token = token;
            this.driver = Objects.requireNonNull(driver, "driver");
            this.captured = Objects.requireNonNull(captured, "captured");
            this.expectedApplied = Objects.requireNonNull(expectedApplied, "expectedApplied");
            this.runtimeManaged = runtimeManaged;
            this.revision = priorRevision;
            // Taken from the server tick source, which startSession already checked agrees with
            // the guards.
            this.serverSessionId = sources.serverTicks().sessionId();
            this.scope = new MeasurementScope(
                    context.target().targetKey(),
                    context.target().groupKey(),
                    context.target().threadRole(),
                    context.environment().fingerprintHash()
            );
            trace.add(ExperimentCoordinatorState.OBSERVING);
        }

        /**
         * Rollback settling keeps its own counter, so the reported tick follows the active phase.
         */
        int phaseTick() {
            return state == ExperimentCoordinatorState.ROLLING_BACK ? rollingSettlingTicks : phaseTicks;
        }

        void enterPre() throws IOException {
            // The PRE entry is committed and the window opened no earlier than the context's
            // creation time.
            transition(ExperimentCoordinatorState.PRE, false);
            openWindow(WindowPhase.PRE, context.createdAtMonotonicNs());
        }

        void tick() throws IOException {
            // Only measuring and rollback phases accept ticks; ticking any other state throws.
            switch (state) {
                case PRE -> tickPre();
                case STABILIZING -> tickStabilizing();
                case EXPERIMENT -> tickExperiment();
                case ROLLING_BACK -> tickRollbackSettling();
                case RECOVERY -> tickRecovery();
                default -> throw new IllegalStateException("state does not accept ticks: " + state);
            }
        }

        /**
         * Collects pre samples while the captured state holds. It then checks exposure and, for
         * driver-bound proofs, semantic evidence before applying the target, verifying it, and
         * moving to STABILIZING.
         */
        private void tickPre() throws IOException {
            // Before treatment, unhealthy guards simply end the run without treatment;
            // guardsHealthy does not abort here because treatment is not active.
            if (!guardsHealthy(false)) {
                finishWithoutTreatment(Set.of(ExperimentReason.INVALID_CONTEXT),
                        SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED);
                return;
            }
            // If the state drifted before treatment, it is rolled back and the run ends as
            // INVALID_CONTEXT; a failing rollback ends as ROLLBACK_FAILED instead.
            if (!driver.verify(captured)) {
                try {
                    driver.rollback(token, captured);
                    finishWithoutTreatment(Set.of(ExperimentReason.INVALID_CONTEXT),
                            SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED);
                } catch (RuntimeException failure) {
                    finishRollbackFailure();
                }
                return;
            }
            addSample(WindowPhase.PRE);
            phaseTicks++;
            // With preTicks 3, the third healthy tick closes the window.
            if (phaseTicks < config.preTicks()) {
                return;
            }
            preSampleEvidence = closeWindow();
            pre = preSampleEvidence.window();
            preEndNs = pre.endMonotonicNs();
            // For example a count rising from 40 to 55 gives 15; with a minimum of 20, the run
            // ends without treatment as INSUFFICIENT_EVIDENCE.
            preExposureDelta = delta(sources.exposure().currentCount(), exposureStart);
            if (preExposureDelta < config.minimumExposureDelta()) {
                finishWithoutTreatment(Set.of(ExperimentReason.INSUFFICIENT_EVIDENCE),
                        SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED);
                return;
            }
            // Driver-bound proofs need passing semantic evidence before the apply: a FAIL ends the
            // run as SEMANTIC_FAILURE, and missing or unverified evidence as
            // INSUFFICIENT_EVIDENCE.
            if (driver.descriptor().semanticProofMode()
                    == PhysicalInterventionDriver.SemanticProofMode.DRIVER_BOUND) {
                PhysicalInterventionDriver.DriverSemanticEvidence semantic;
                try {
                    semantic = driver.semanticEvidence();
                } catch (RuntimeException failure) {
                    semantic = PhysicalInterventionDriver.DriverSemanticEvidence.unavailable(
                            driver.descriptor().driverIdentity(),
                            "driver semantic verifier exception: "
                                    + failure.getClass().getSimpleName());
                }
                if (!semantic.evidenceAvailable()
                        || semantic.verdict() != SemanticVerdict.PASS) {
                    Set<ExperimentReason> reasons = semantic.verdict() == SemanticVerdict.FAIL
                            ? Set.of(ExperimentReason.SEMANTIC_FAILURE)
                            : Set.of(ExperimentReason.INSUFFICIENT_EVIDENCE);
                    finishWithoutTreatment(reasons, SafetyVerdict.UNKNOWN, semantic.verdict());
                    return;
                }
            }
            // APPLYING is journaled before the physical change, so a crash during the apply is
            // seen as non-terminal at restart.
            transition(ExperimentCoordinatorState.APPLYING, false);
            // Strictly after the pre window's end, which is what CompletedRuntimeMeasurement
            // requires of the apply stamp.
            physicalApplyTimestampNs = orderedStampAfter(preEndNs);
            try {
                driver.apply(token, captured, expectedApplied);
                applied = driver.snapshot();
                if (!driver.verify(expectedApplied)) {
                    throw new IllegalStateException("physical apply read-back mismatch");
                }
                // Record the applied state for crash recovery.
                markPhysicalStatus(PhysicalInterventionRecoveryStore.Status.APPLIED);
            } catch (IOException | RuntimeException failure) {
                try {
                    finishApplyFailure();
                    return;
                } catch (IOException | RuntimeException recoveryFailure) {
                    failure.addSuppressed(recoveryFailure);
                    driver.emergencyContain();
                    throw failure;
                }
            }
            physicalApplications.incrementAndGet();
            // The applied state is now confirmed in the journal; the stabilizing count starts from
            // zero.
            transition(ExperimentCoordinatorState.STABILIZING, true);
            phaseTicks = 0;
        }

        /**
         * Waits stabilizingTicks healthy ticks without sampling, aborting if the applied state
         * drifts.
         */
        private void tickStabilizing() throws IOException {
            if (!guardsHealthy(true)) {
                return;
            }
            if (!driver.verify(expectedApplied)) {
                abortTreatment(Set.of(ExperimentReason.SAFETY_VIOLATION),
                        SafetyVerdict.UNSAFE, SemanticVerdict.NOT_VERIFIED);
                return;
            }
            phaseTicks++;
            if (phaseTicks < config.stabilizingTicks()) {
                return;
            }
            transition(ExperimentCoordinatorState.EXPERIMENT, true);
            // The experiment window opens after the last event stamp, which also resets the
            // exposure start.
            openWindow(WindowPhase.EXPERIMENT, lastEventNs);
        }

        /**
         * Samples the treatment while the applied state holds; after experimentTicks it closes the
         * window and begins a normal rollback.
         */
        private void tickExperiment() throws IOException {
            if (!guardsHealthy(true)) {
                return;
            }
            if (!driver.verify(expectedApplied)) {
                abortTreatment(Set.of(ExperimentReason.SAFETY_VIOLATION),
                        SafetyVerdict.UNSAFE, SemanticVerdict.NOT_VERIFIED);
                return;
            }
            addSample(WindowPhase.EXPERIMENT);
            phaseTicks++;
            if (phaseTicks < config.experimentTicks()) {
                return;
            }
            experimentSampleEvidence = closeWindow();
            experiment = experimentSampleEvidence.window();
            // Measured from the count at experiment window open, not from the pre window.
            experimentExposureDelta = delta(sources.exposure().currentCount(), exposureStart);
            beginRollback(false);
        }

        /**
         * Rolls back to the captured state and verifies it. An abort then finishes immediately,
         * while a normal run resets the settling count and waits in ROLLING_BACK.
         */
        private void beginRollback(boolean abortImmediately) throws IOException {
            transition(ExperimentCoordinatorState.ROLLING_BACK, true);
            try {
                driver.rollback(token, captured);
                if (!driver.verify(captured)) {
                    throw new IllegalStateException("rollback read-back mismatch");
                }
                rolledBack = driver.snapshot();
                markPhysicalCompleteIfRecovered();
            } catch (RuntimeException failure) {
                finishRollbackFailure();
                return;
            }
            // An abort finishes right after a verified rollback; a normal run
            // settles before the recovery window opens.
            if (abortImmediately) {
                finishAfterSafeRollback(currentAbortReasons(), observedSafety, observedSemantics);
                return;
            }
            rollingSettlingTicks = 0;
        }

        /**
         * The captured state must still hold on every settling tick; a context or session change
         * ends the run as INVALID_CONTEXT after the safe rollback.
         */
        private void tickRollbackSettling() throws IOException {
            if (!driver.verify(captured)) {
                finishRollbackFailure();
                return;
            }
            var guard = sources.guards().snapshot();
            if (!guard.contextContinuous() || guard.serverSessionId() != serverSessionId) {
                finishAfterSafeRollback(Set.of(ExperimentReason.INVALID_CONTEXT),
                        SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED);
                return;
            }
            rollingSettlingTicks++;
            if (rollingSettlingTicks < config.rollbackSettlingTicks()) {
                return;
            }
            transition(ExperimentCoordinatorState.RECOVERY, false);
            openWindow(WindowPhase.RECOVERY, lastEventNs);
        }

        /**
         * Samples recovery while the captured state holds; after recoveryTicks it closes the
         * window and evaluates the run.
         */
        private void tickRecovery() throws IOException {
            if (!driver.verify(captured)) {
                finishRollbackFailure();
                return;
            }
            var guard = sources.guards().snapshot();
            if (!guard.contextContinuous() || guard.serverSessionId() != serverSessionId) {
                finishAfterSafeRollback(Set.of(ExperimentReason.INVALID_CONTEXT),
                        SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED);
                return;
            }
            addSample(WindowPhase.RECOVERY);
            phaseTicks++;
            if (phaseTicks < config.recoveryTicks()) {
                return;
            }
            recoverySampleEvidence = closeWindow();
            recovery = recoverySampleEvidence.window();
            transition(ExperimentCoordinatorState.EVALUATING, false);
            evaluateAndFinish();
        }

        /**
         * Returns false on any unhealthy condition, aborting the treatment when one is active.
         * Checks run in order: context continuity and session, semantic observation, safety,
         * semantic failure, and driver-bound semantic proof.
         */
        private boolean guardsHealthy(boolean treatmentActive) throws IOException {
            var guard = sources.guards().snapshot();
            if (!guard.contextContinuous() || guard.serverSessionId() != serverSessionId
                    || sources.serverTicks().sessionId() != serverSessionId) {
                if (treatmentActive) {
                    abortTreatment(Set.of(ExperimentReason.INVALID_CONTEXT),
                            SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED);
                }
                return false;
            }
            // Observed before the safety check so that a semantic FAIL is recorded even when the
            // tick aborts for safety.
            observeSemanticEvidence(guard);
            if (treatmentActive && guard.safety() == SafetyVerdict.UNSAFE) {
                abortTreatment(Set.of(ExperimentReason.SAFETY_VIOLATION),
                        SafetyVerdict.UNSAFE, observedSemantics);
                return false;
            }
            if (treatmentActive && observedSemantics == SemanticVerdict.FAIL) {
                abortTreatment(Set.of(ExperimentReason.SEMANTIC_FAILURE),
                        observedSafety, SemanticVerdict.FAIL);
                return false;
            }
            // Under driver-bound proof, a PASS must have been observed by this point of treatment,
            // or the treatment aborts as INSUFFICIENT_EVIDENCE.
            if (treatmentActive && driver.descriptor().semanticProofMode()
                    == PhysicalInterventionDriver.SemanticProofMode.DRIVER_BOUND
                    && observedSemantics != SemanticVerdict.PASS) {
                abortTreatment(Set.of(ExperimentReason.INSUFFICIENT_EVIDENCE),
                        observedSafety, SemanticVerdict.NOT_VERIFIED);
                return false;
            }
            return true;
        }

        private void abortTreatment(
                Set<ExperimentReason> reasons,
                SafetyVerdict safety,
                SemanticVerdict semantics
        ) throws IOException {
            // The reasons are stored before the rollback because finishAfterSafeRollback reads
            // them only after the rollback is verified.
            pendingAbortReasons = reasons.isEmpty()
                    ? EnumSet.noneOf(ExperimentReason.class)
                    : EnumSet.copyOf(reasons);
            observedSafety = safety;
            observedSemantics = semantics;
            beginRollback(true);
        }

        private Set<ExperimentReason> currentAbortReasons() {
            return pendingAbortReasons == null ? Set.of() : Set.copyOf(pendingAbortReasons);
        }

        /**
         * Combines comparability, exposure and performance into the final outcome. Comparability
         * reasons are joined by INSUFFICIENT_EVIDENCE for low exposure and by reasons mapped from
         * the performance diagnostic.
         */
        private void evaluateAndFinish() throws IOException {
            ComparabilityResult comparability = comparabilityValidator.validate(
                    List.of(pre.summary(), experiment.summary(), recovery.summary()),
                    context.validityContract(),
                    config.comparabilityPolicy()
            );
            // Both the pre and the treatment exposure must reach the minimum; for example 25 and
            // 18 against 20 is insufficient.
            boolean exposureSufficient = preExposureDelta >= config.minimumExposureDelta()
                    && experimentExposureDelta >= config.minimumExposureDelta();
            PilotPerformanceEvaluator.Result performance;
            // CLIENT sessions are judged from the full sample evidence by the frame evaluator; all
            // others from window summaries plus exposure evidence.
            if ("CLIENT".equals(context.environment().side())) {
                performance = clientFramePerformanceEvaluator.evaluate(
                        preSampleEvidence, experimentSampleEvidence, recoverySampleEvidence,
                        comparability, exposureSufficient, config.performanceThresholds());
            } else {
                performance = performanceEvaluator.evaluate(
                    pre.summary(), experiment.summary(), recovery.summary(), comparability,
                    exposureSufficient, config.performanceThresholds(),
                    new PilotPerformanceEvaluator.ExposureEvidence(
                        preExposureDelta, experimentExposureDelta, true));
            }
            Map<String, String> evidence = causalEvidence(performance.effectSummary());
            EnumSet<ExperimentReason> reasons = comparability.reasons().isEmpty()
                    ? EnumSet.noneOf(ExperimentReason.class)
                    : EnumSet.copyOf(comparability.reasons());
            if (!exposureSufficient) {
                reasons.add(ExperimentReason.INSUFFICIENT_EVIDENCE);
            }
            String performanceDiagnostic = performance.effectSummary()
                    .getOrDefault("performanceDiagnostic", "");
            // An exposure-mismatch diagnostic becomes WORKLOAD_DRIFT and a
            // low-effective-sample-size diagnostic becomes SAMPLING_DEGRADED.
            if ("UNCERTAIN_EXPOSURE_MISMATCH".equals(performanceDiagnostic)) {
                reasons.add(ExperimentReason.WORKLOAD_DRIFT);
            }
            if ("UNCERTAIN_LOW_EFFECTIVE_SAMPLE_SIZE".equals(performanceDiagnostic)) {
                reasons.add(ExperimentReason.SAMPLING_DEGRADED);
            }
            ExperimentOutcome outcome = ExperimentOutcome.evaluate(
                    context,
                    observedSafety,
                    performance.verdict(),
                    observedSemantics,
                    comparability.asExperimentAxis(),
                    performance.evidenceQuality(),
                    reasons,
                    context.createdAtEpochMs(),
                    sources.clock().epochMillis(),
                    evidence,
                    performance.causalDeltas()
            );
            finish(outcome, false);
        }

        /**
         * Ends a run that never applied a treatment, marking physical recovery complete first if
         * the captured state still holds.
         */
        private void finishWithoutTreatment(
                Set<ExperimentReason> reasons,
                SafetyVerdict safety,
                SemanticVerdict semantics
        ) throws IOException {
            markPhysicalCompleteIfRecovered();
            finish(incompleteOutcome(reasons, safety, semantics), false);
        }

        /**
         * Rolls back after a failed apply: a verified rollback ends as APPLY_FAILED and releases
         * the lane; a failing one contains the driver, ends as ROLLBACK_FAILED and keeps the lane.
         */
        private void finishApplyFailure() throws IOException {
            try {
                driver.rollback(token, captured);
                if (!driver.verify(captured)) {
                    throw new IllegalStateException("apply-failure rollback read-back mismatch");
                }
                rolledBack = driver.snapshot();
                markPhysicalCompleteIfRecovered();
                finish(incompleteOutcome(Set.of(ExperimentReason.APPLY_FAILED),
                        SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED), false);
            } catch (RuntimeException rollbackFailure) {
                driver.emergencyContain();
                finish(incompleteOutcome(Set.of(ExperimentReason.ROLLBACK_FAILED),
                        SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED), true);
            }
        }

        private void finishRollbackFailure() throws IOException {
            driver.emergencyContain();
            finish(incompleteOutcome(Set.of(ExperimentReason.ROLLBACK_FAILED),
                    SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED), true);
        }

        private void finishAfterSafeRollback(
                Set<ExperimentReason> reasons,
                SafetyVerdict safety,
                SemanticVerdict semantics
        ) throws IOException {
            finish(incompleteOutcome(reasons, safety, semantics), false);
        }

        /**
         * Fixed verdict for runs that were not evaluated: inconclusive performance, unknown
         * comparability, insufficient evidence, with a diagnostic of CYCLE_NOT_ELIGIBLE.
         */
        private ExperimentOutcome incompleteOutcome(
                Set<ExperimentReason> reasons,
                SafetyVerdict safety,
                SemanticVerdict semantics
        ) {
            return ExperimentOutcome.evaluate(
                    context,
                    safety,
                    PerformanceVerdict.INCONCLUSIVE,
                    semantics,
                    ComparabilityVerdict.UNKNOWN,
                    EvidenceQuality.INSUFFICIENT,
                    reasons,
                    context.createdAtEpochMs(),
                    sources.clock().epochMillis(),
                    causalEvidence(Map.of(
                            "evaluation",
                            "cycle-not-eligible-for-performance-evaluation",
                            "performanceDiagnostic", "CYCLE_NOT_ELIGIBLE"))
            );
        }

        /**
         * Single exit of every session. It re-verifies neutrality, prepares the outbox, commits
         * the terminal journal entry, releases the lane, publishes the run, then delivers the
         * outbox and clears the session.
         */
        private void finish(ExperimentOutcome outcome, boolean retainLane) throws IOException {
            // A final drift overrides whatever outcome was passed: the driver is contained, the
            // outcome becomes ROLLBACK_FAILED and the lane is kept.
            if (!driver.verify(captured)) {
                driver.emergencyContain();
                outcome = incompleteOutcome(Set.of(ExperimentReason.ROLLBACK_FAILED),
                        SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED);
                retainLane = true;
            } else {
                markPhysicalCompleteIfRecovered();
            }
            // Eligibility is derived from the final outcome, after any override above.
            LearningEligibility eligibility = CausalLearningGate.evaluate(outcome);
            // The outbox is prepared before the terminal commit so it is written inside the same
            // journal entry.
            CausalOutboxEntry outbox = causalOutboxProcessor.prepare(context, outcome, serverSessionId);
            // The terminal journal entry records finality; a failed lane release
            // afterwards only retains the lane.
            if (!state.mayTransitionTo(ExperimentCoordinatorState.FINALIZED)) {
                throw new IllegalStateException("cannot finalize from " + state);
            }
            state = ExperimentCoordinatorState.FINALIZED;
            trace.add(state);
            String reason = outcome.reasons().stream().findFirst().map(Enum::name).orElse("");
            // The final entry carries the next revision and an ordered stamp after the last event.
            ExperimentJournalEntry finalEntry = ExperimentJournalEntry.finalized(
                    ++revision, context.experimentId().value(), sources.clock().epochMillis(),
                    orderedStampAfter(lastEventNs), legacyJournalCap(), reason,
                    outcome.verdict(), eligibility, outcome.effectSummary(), outbox);
            journalStore.commit(finalEntry);
            lastJournalEntry = finalEntry;
            boolean laneRetained = retainLane;
            // A failed release keeps the lane and is reported through laneRetained instead of
            // throwing.
            if (!retainLane && !lane.release(token)) {
                laneRetained = true;
            }
            lastDeterministicRun = new DeterministicRunResult(
                    state, trace, pre, experiment, recovery, outcome, eligibility,
                    preEndNs, physicalApplyTimestampNs, preExposureDelta, experimentExposureDelta,
                    laneRetained, 0);
            // Runtime-managed runs also publish their sample evidence, clear the manual arm and
            // return the coordinator to OBSERVING; test runs stay FINALIZED.
            if (runtimeManaged) {
                lastRuntimeRun = lastDeterministicRun;
                if (preSampleEvidence != null && experimentSampleEvidence != null
                        && recoverySampleEvidence != null) {
                    lastRuntimeSampleEvidence = new CompletedRuntimeSampleEvidence(
                            context.experimentId().value(), preSampleEvidence,
                            experimentSampleEvidence, recoverySampleEvidence);
                } else {
                    lastRuntimeSampleEvidence = null;
                }
                manualArm = null;
                LOGGER.info(
                        "[AO2 Experiment] FINALIZED experiment={} verdict={} learning={} neutral={} laneRetained={}",
                        context.experimentId().value(), outcome.verdict(), eligibility, driver.verify(captured), laneRetained
                );
                state = ExperimentCoordinatorState.OBSERVING;
            }
            // Deliver the outbox only after the terminal commit. A failed
            // delivery leaves the committed journal entry pending for recovery.
            if (outbox.status() == CausalOutboxStatus.PENDING) {
                try {
                    var delivery = causalOutboxProcessor.process(
                            finalEntry, sources.clock().epochMillis(),
                            orderedStampAfter(lastEventNs));
                    lastJournalEntry = delivery.durableEntry();
                    // Delivery may commit further journal revisions, so the local counter is
                    // advanced to match.
                    revision = Math.max(revision, lastJournalEntry.journalRevision());
                    // Only a ledger commit that was acknowledged marks the decision inputs dirty
                    // for a background refresh.
                    if (delivery.status() == CausalLearningOutboxProcessor.ProcessStatus
                            .COMMITTED_AND_ACKNOWLEDGED) {
                        markDecisionInputsDirty(
                                "ledger-commit:" + context.experimentId().value());
                    }
                } catch (IOException deliveryFailure) {
                    try {
                        // After a failed delivery the journal is re-read to pick up partial
                        // progress; the entry stays pending for the next start or restart.
                        lastJournalEntry = journalStore.read().orElse(finalEntry);
                        revision = Math.max(revision, lastJournalEntry.journalRevision());
                    } catch (IOException ignored) {
                        lastJournalEntry = finalEntry;
                    }
                    LOGGER.warn("[AO2 Causal Ledger] terminal outbox remains pending experiment={}",
                            context.experimentId().value(), deliveryFailure);
                }
            }
            // The session ends even when delivery failed, since the terminal entry is already
            // durable.
            deterministicSession = null;
        }

        /**
         * Ends the session from whatever phase it is in: PRE finishes without treatment,
         * STABILIZING and EXPERIMENT abort with a rollback, and ROLLING_BACK and RECOVERY make
         * sure the state is restored and then finish. Every path reports INVALID_CONTEXT.
         */
        void shutdownAbort() throws IOException {
            if (state == ExperimentCoordinatorState.PRE) {
                finishWithoutTreatment(Set.of(ExperimentReason.INVALID_CONTEXT),
                        SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED);
                return;
            }
            if (state == ExperimentCoordinatorState.STABILIZING
                    || state == ExperimentCoordinatorState.EXPERIMENT) {
                abortTreatment(Set.of(ExperimentReason.INVALID_CONTEXT),
                        SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED);
                return;
            }
            if (state == ExperimentCoordinatorState.ROLLING_BACK
                    || state == ExperimentCoordinatorState.RECOVERY) {
                if (!driver.verify(captured)) {
                    // Rolls back only if the state drifted during settling or recovery.
                    driver.rollback(token, captured);
                }
                markPhysicalCompleteIfRecovered();
                finishAfterSafeRollback(Set.of(ExperimentReason.INVALID_CONTEXT),
                        SafetyVerdict.UNKNOWN, SemanticVerdict.NOT_VERIFIED);
                return;
            }
            // Any other phase cannot finish through the normal path, so the driver is contained
            // and the session dropped without a terminal entry.
            driver.emergencyContain();
            releaseLaneBestEffort();
            deterministicSession = null;
            state = ExperimentCoordinatorState.OBSERVING;
        }

        void releaseLaneBestEffort() {
            try {
                // A failed release is ignored: this is used only on paths that are already
                // failing.
                lane.release(token);
            } catch (RuntimeException ignored) {
                // Best effort; a failed release is ignored.
            }
        }

        /**
         * Opens a window that starts strictly after the floor and lasts the configured duration.
         * For example a start of 1001 with a duration of 5000 ends at 6001. The tick cursor,
         * exposure start and phase ticks are reset.
         */
        private void openWindow(WindowPhase phase, long floor) {
            long start = orderedStampAfter(floor);
            accumulator = new WindowAccumulator(
                    phase,
                    scope,
                    start,
                    safeAdd(start, config.measurementWindowDurationNs()),
                    config.subwindowDurationNs(),
                    config.maximumSamples()
            );
            cursor = sources.serverTicks().currentSequence();
            exposureStart = sources.exposure().currentCount();
            phaseTicks = 0;
        }

        /**
         * Merges this tick's semantic evidence into the sticky observation: FAIL always wins and
         * stays, a PASS with evidence replaces anything but FAIL, and unverified evidence
         * overwrites only an observation that is not already PASS.
         */
        private void observeSemanticEvidence(DeterministicExperimentSources.GuardSnapshot guard) {
            if (observedSemantics == SemanticVerdict.FAIL) {
                return;
            }
            SemanticVerdict verdict;
            String source;
            String checks;
            boolean available;
            String failure;
            // Driver-bound proofs take evidence from the driver, with an exception turned into
            // unavailable evidence; otherwise the guards' semantic fields are used.
            if (driver.descriptor().semanticProofMode()
                    == PhysicalInterventionDriver.SemanticProofMode.DRIVER_BOUND) {
                PhysicalInterventionDriver.DriverSemanticEvidence driverEvidence;
                try {
                    driverEvidence = driver.semanticEvidence();
                } catch (RuntimeException semanticFailure) {
                    driverEvidence = PhysicalInterventionDriver.DriverSemanticEvidence.unavailable(
                            driver.descriptor().driverIdentity(),
                            "driver semantic verifier exception: "
                                    + semanticFailure.getClass().getSimpleName());
                }
                verdict = driverEvidence.verdict();
                source = driverEvidence.source();
                checks = driverEvidence.checks();
                available = driverEvidence.evidenceAvailable();
                failure = driverEvidence.failure();
            } else {
                verdict = guard.semantics();
                source = guard.semanticSource();
                checks = guard.semanticChecksPerformed();
                available = guard.semanticEvidenceAvailable();
                failure = guard.semanticFailure();
            }
            if (verdict == SemanticVerdict.FAIL) {
                observedSemantics = SemanticVerdict.FAIL;
                semanticSource = source;
                semanticChecksPerformed = checks;
                semanticEvidenceAvailable = available;
                // A FAIL without failure text is recorded as SEMANTIC_VERIFIER_REPORTED_FAIL so
                // the failure is never blank.
                semanticFailure = failure == null || failure.isBlank()
                        ? "SEMANTIC_VERIFIER_REPORTED_FAIL"
                        : failure;
                return;
            }
            if (verdict == SemanticVerdict.PASS && available) {
                observedSemantics = SemanticVerdict.PASS;
                semanticSource = source;
                semanticChecksPerformed = checks;
                semanticEvidenceAvailable = true;
                semanticFailure = "";
                return;
            }
            if (observedSemantics == SemanticVerdict.PASS) {
                return;
            }
            observedSemantics = SemanticVerdict.NOT_VERIFIED;
            semanticSource = source;
            semanticChecksPerformed = checks;
            semanticEvidenceAvailable = false;
            semanticFailure = failure == null ? "" : failure;
        }

        /**
         * Builds the causal evidence map: performance evidence first, then the semantic fields,
         * then the captured, applied and rollback physical states, plus any cross-side client
         * frame effect. Later keys overwrite earlier ones with the same name.
         */
        private Map<String, String> causalEvidence(Map<String, String> performanceEvidence) {
            LinkedHashMap<String, String> evidence = new LinkedHashMap<>();
            if (performanceEvidence != null) {
                evidence.putAll(performanceEvidence);
            }
            evidence.put("semanticSource", semanticSource);
            evidence.put("semanticChecksPerformed", semanticChecksPerformed);
            evidence.put("semanticEvidenceAvailable", Boolean.toString(semanticEvidenceAvailable));
            evidence.put("semanticFailure", semanticFailure);
            appendPhysicalEvidence(evidence, "capturedPhysicalState", captured);
            appendPhysicalEvidence(evidence, "appliedPhysicalState", applied);
            appendPhysicalEvidence(evidence, "rollbackPhysicalState", rolledBack);
            CrossSideClientFrameCausalEffect.capture(context.environment().side(), preSampleEvidence,
                    experimentSampleEvidence, recoverySampleEvidence, config.performanceThresholds())
                    .ifPresent(value -> value.appendEvidence(evidence));
            return evidence;
        }

        /**
         * Always records whether the state exists. Pilot states get their three named fields;
         * other drivers get driver identity, implementation key, state identity and every value
         * under the prefix.
         */
        private void appendPhysicalEvidence(
                Map<String, String> evidence,
                String prefix,
                PhysicalInterventionDriver.State value
        ) {
            evidence.put(prefix + ".available", Boolean.toString(value != null));
            if (value == null) {
                return;
            }
            if ("org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
                    .equals(driver.descriptor().implementationKey())) {
                evidence.put(prefix + ".ao2FbbPack", value.value("ao2FbbPack"));
                evidence.put(prefix + ".varintFastEnabled", value.value("varintFastEnabled"));
                evidence.put(prefix + ".varintFastCap", value.value("varintFastCap"));
                return;
            }
            evidence.put(prefix + ".driverIdentity", driver.descriptor().driverIdentity());
            evidence.put(prefix + ".implementationKey", driver.descriptor().implementationKey());
            evidence.put(prefix + ".stateIdentity", value.identity());
            value.values().forEach((k, v) -> evidence.put(prefix + "." + k, v));
        }

        /**
         * Cap from the captured state, clamped to the range 8 to 1024: 2048 becomes 1024 and 4
         * becomes 8. Blank or unparsable text falls back to the pilot's current cap.
         */
        private int legacyJournalCap() {
            try {
                String cap = captured.value("varintFastCap");
                if (!cap.isBlank()) {
                    return Math.max(8, Math.min(1024, Integer.parseInt(cap)));
                }
            } catch (RuntimeException ignored) {
                // No parsable cap in the captured state; fall back to the pilot's cap.
            }
            return pilot.snapshot().varintFastCap();
        }

        /**
         * Rewrites the whole recovery record with the given status, using the session's clock
         * rather than the coordinator's.
         */
        private void markPhysicalStatus(
                PhysicalInterventionRecoveryStore.Status status
        ) throws IOException {
            if (physicalRecoveryStore == null) {
                throw new IOException("physical recovery store unavailable");
            }
            physicalRecoveryStore.write(new PhysicalInterventionRecoveryStore.Entry(
                    1, status, context.experimentId().value(),
                    driver.descriptor().driverIdentity(),
                    driver.descriptor().implementationKey(), captured, expectedApplied,
                    sources.clock().epochMillis()));
        }

        /**
         * COMPLETE is written only when the captured state is verified, so an unverified state
         * keeps the earlier status for startup recovery.
         */
        private void markPhysicalCompleteIfRecovered() throws IOException {
            if (driver.verify(captured)) {
                markPhysicalStatus(PhysicalInterventionRecoveryStore.Status.COMPLETE);
            }
        }

        /**
         * A null capture is skipped, so a window may hold fewer samples than ticks.
         */
        private void addSample(WindowPhase phase) {
            ExperimentSampleCapture sample = sources.samples().capture(
                    phase,
                    phaseTicks,
                    sources.clock().monotonicNanos()
            );
            if (sample != null) {
                accumulator.add(sample);
            }
        }

        /**
         * Attaches the server ticks since the window's opening cursor before closing; the
         * accumulator is then dropped until the next window opens.
         */
        private MeasurementWindowEvidence closeWindow() {
            accumulator.attachServerTickSnapshot(
                    sources.serverTicks().snapshotSince(serverSessionId, cursor),
                    config.serverTickOverBudgetThresholdNs());
            MeasurementWindowEvidence closed = accumulator.closeWithEvidence();
            accumulator = null;
            return closed;
        }

        /**
         * Validates the transition, records it in the trace, and commits a phase journal entry
         * with the next revision. The entry stores the legacy flags from the captured state and
         * the lane token's epoch.
         */
        private void transition(ExperimentCoordinatorState next, boolean physicalApplyConfirmed)
                throws IOException {
            if (!state.mayTransitionTo(next)) {
                throw new IllegalStateException("invalid transition " + state + " -> " + next);
            }
            state = next;
            trace.add(next);
            long entered = orderedStampAfter(lastEventNs);
            // Legacy flags come from the pre-intervention captured state, never the applied one.
            boolean legacyFbb = Boolean.parseBoolean(captured.value("ao2FbbPack"));
            boolean legacyVarint = Boolean.parseBoolean(captured.value("varintFastEnabled"));
            // Every phase change is committed to the journal.
            ExperimentJournalEntry phaseEntry = ExperimentJournalEntry.phase(
                    ++revision, context.experimentId().value(), next,
                    sources.clock().epochMillis(), entered, token.epoch(),
                    physicalApplyConfirmed, legacyFbb, legacyVarint, legacyJournalCap());
            journalStore.commit(phaseEntry);
            lastJournalEntry = phaseEntry;
            if (runtimeManaged) {
                LOGGER.info("[AO2 Experiment] {} experiment={} arm={} laneEpoch={}",
                        next, context.experimentId().value(), lastArmId, token.epoch());
            }
        }

        /**
         * Issues a stamp strictly greater than the clock, the last stamp and the floor. For
         * example a clock of 500, a last stamp of 700 and a floor of 650 give 701. The next call
         * with the clock still at 500 gives 702.
         */
        private long orderedStampAfter(long floor) {
            long clock = Math.max(0L, sources.clock().monotonicNanos());
            long base = Math.max(Math.max(clock, lastEventNs), floor);
            if (base == Long.MAX_VALUE) {
                throw new IllegalStateException("monotonic order exhausted");
            }
            lastEventNs = base + 1L;
            return lastEventNs;
        }

        /**
         * Throws instead of wrapping when a window end would pass Long.MAX_VALUE.
         */
        private long safeAdd(long left, long right) {
            if (Long.MAX_VALUE - left < right) {
                throw new IllegalStateException("timestamp overflow");
            }
            return left + right;
        }

        /**
         * A count that went backwards yields 0: going from 10 to 3 gives a delta of 0, not a
         * negative one.
         */
        private long delta(long end, long start) {
            return end < start ? 0L : end - start;
        }
    }
}
