/*
 * Connects Forge server lifecycle events to an ExperimentCoordinator and to a long chain of staged
 * bridges that detect, reserve, arm, run and learn from experiments. Each observe call records the
 * latest ExperimentRuntimeObservation and an exposure window per server under the lastByServer
 * lock, then pushes the observation into the coordinator and the semantic verifier. Tick handling
 * takes one of three branches: it advances a running autonomous experiment and processes its
 * completion, ticks an armed manual FBB pilot, or evaluates new opportunities while idle. Every
 * stage stores its newest result in a volatile field that a matching Optional getter exposes. The
 * generated-candidate stages do nothing, or cancel the autonomous admission, until
 * configureGeneratedOpportunitySources has supplied a registry and a catalog.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.versions.forge.ForgeVersion;

import org.evrivel.EvriVel;
import org.evrivel.FbbProductionSemanticVerifier;
import org.evrivel.FriendlyByteBufPilotIntervention;
import org.evrivel.PhysicalVectorSpec;
import org.evrivel.observation.FrameMonitor;
import org.evrivel.observation.ServerTickMonitor;
import org.evrivel.observation.ServerTickSnapshot;
import org.evrivel.target.TargetIdentity;

/**
 * Holds mutable per-server state and many latest-result fields, so one instance serves one mod
 * runtime. The three IdentityHashMap fields are guarded together by the lastByServer monitor. The
 * volatile fields are written one at a time, so a reader can see one stage's new result next to an
 * older result from another stage.
 */
public final class ExperimentRuntimeObservationBridge {
    /**
     * When neither the manual pilot nor an autonomous experiment is running, a tick is observed
     * only when the server counter from m_129921_ is a multiple of 20. For example, 40 and 60 are
     * observed and 41 through 59 are skipped. floorMod keeps the test correct if that counter were
     * negative.
     */
    private static final int PASSIVE_OBSERVE_EVERY_TICKS = 20;
    /**
     * 30_000_000_000 ns is 30 seconds. It is passed as the TTL to the built-in orchestrator, the
     * per-candidate generated orchestrator, the corrective reentry reservation and the causal
     * revalidation reservation.
     */
    private static final long AUTONOMOUS_RESERVATION_TTL_NANOS = 30_000_000_000L;
    /**
     * Caps how many sorted observed targets the two generated capture methods inspect in one call;
     * the 65th entry and later are not examined.
     */
    private static final int MAX_GENERATED_OBSERVED_TARGETS = 64;

    /**
     * Source of tick snapshots: observe uses snapshotSince for the session cursor, and
     * captureOpportunityInputs uses snapshotSession for the recent tick window. The same monitor
     * is handed to the FBB and client experiment sources and to the surveillance observation
     * bridge.
     */
    private final ServerTickMonitor monitor;
    /**
     * Central owner of experiment state. This bridge feeds it observations and calls its tick,
     * arm, cancel, start and decision-input refresh methods rather than keeping that state itself.
     */
    private final ExperimentCoordinator coordinator;
    /**
     * Read on each use and clamped with Math.max(0, ...), so a negative supplier value is recorded
     * as epoch 0.
     */
    private final LongSupplier reloadEpoch;
    /**
     * Exposure counter sampled into ExposureAnchor on every observation and passed, clamped at
     * zero, to armManualFbb.
     */
    private final LongSupplier exposure;
    /**
     * Read on each use. Every durable store in this class lives beside the journal through
     * resolveSibling, so moving the journal moves the ledgers, evidence files and lifecycle event
     * files with it.
     */
    private final Supplier<Path> journalPath;
    /**
     * Dry-run admission over the modern default catalog. It serves manual FBB arming and the
     * built-in autonomous admission gate; generated candidates get their own per-call services
     * instead.
     */
    private final ManualExperimentAdmissionDryRunService admission;
    /**
     * Wraps the pilot intervention. It is shared by every admission service built here and by the
     * causal revalidation preflight, reservation, arm and start stages.
     */
    private final FbbPhysicalStateProbe physicalProbe;
    private final ModernAutonomousExperimentSelector autonomousSelector;
    private final ExperimentOpportunityDetector opportunityDetector;
    /**
     * Reads past opportunity history from the causal learning ledger and the journal each time
     * opportunity inputs are captured.
     */
    private final ExperimentOpportunityHistoryReader opportunityHistoryReader =
            new ExperimentOpportunityHistoryReader();
    private final AutonomousExperimentAdmissionGate autonomousAdmissionGate;
    private final AutonomousExperimentOpportunityOrchestrator opportunityOrchestrator;
    /**
     * Keeps per-candidate evaluation state across ticks; its snapshot is exposed through
     * generatedAutonomousOpportunitySnapshot.
     */
    private final GeneratedCandidateAutonomousOpportunityOrchestrator generatedOpportunityOrchestrator =
            new GeneratedCandidateAutonomousOpportunityOrchestrator();
    /**
     * Second stage of the generated pipeline: it records reservation provenance in
     * requestGeneratedAutonomousAdmission, and evaluateGeneratedArmBoundary then asks it to arm or
     * cancel.
     */
    private final GeneratedCandidateArmBoundary generatedArmBoundary =
            new GeneratedCandidateArmBoundary();
    /**
     * Third stage: it receives armed provenance from the arm boundary, starts the experiment
     * through the coordinator, and its snapshot supplies the candidate id that the completion
     * handlers use.
     */
    private final GeneratedCandidateExperimentalExecutionBoundary generatedExecutionBoundary =
            new GeneratedCandidateExperimentalExecutionBoundary();
    /**
     * The four preview bridges below derive child strategies from parent strategies;
     * evaluateGenerativeCandidatePromotion runs each of them and promotes their chains one at a
     * time.
     */
    private final RuntimeVarintPrimitiveAddPreviewBridge varintPrimitiveAddPreview =
            new RuntimeVarintPrimitiveAddPreviewBridge();
    private final RuntimeParameterRefinementPreviewBridge parameterRefinementPreview =
            new RuntimeParameterRefinementPreviewBridge();
    private final RuntimeVarintPrimitiveRemovePreviewBridge varintPrimitiveRemovePreview =
            new RuntimeVarintPrimitiveRemovePreviewBridge();
    private final RuntimeFbbTraitRecombinationPreviewBridge fbbTraitRecombinationPreview =
            new RuntimeFbbTraitRecombinationPreviewBridge();
    private final RuntimeGenerativeCandidatePromotionOrchestrator generativePromotion =
            new RuntimeGenerativeCandidatePromotionOrchestrator();
    /**
     * Binds a completed runtime measurement to the generated execution snapshot; its READY results
     * feed the historical burden commit.
     */
    private final GeneratedCompletedExperimentBenchmarkBindingBridge
            completedBenchmarkBindingBridge =
            new GeneratedCompletedExperimentBenchmarkBindingBridge();
    private final HistoricalBurdenObservationAdapter historicalBurdenObservationAdapter =
            new HistoricalBurdenObservationAdapter();
    private final ProductiveHistoricalBurdenEvidenceCommitBridge
            historicalBurdenCommitBridge =
            new ProductiveHistoricalBurdenEvidenceCommitBridge();
    /**
     * The surveillance fields from here down form a chain: runtime evidence commit, longitudinal
     * comparison and commit, projections, qualification envelope, causal revalidation intent, then
     * its preflight, reservation, arm, start, completion binding and the regression response.
     */
    private final ProductiveSurveillanceRuntimeEvidenceCommitBridge
            surveillanceEvidenceCommitBridge =
            new ProductiveSurveillanceRuntimeEvidenceCommitBridge();
    private final ProductiveSurveillanceLongitudinalComparisonBridge
            surveillanceLongitudinalComparisonBridge =
            new ProductiveSurveillanceLongitudinalComparisonBridge();
    private final ProductiveSurveillanceLongitudinalEvidenceCommitBridge
            surveillanceLongitudinalEvidenceCommitBridge =
            new ProductiveSurveillanceLongitudinalEvidenceCommitBridge();
    private final SurveillanceLongitudinalHistoryProjection
            surveillanceLongitudinalHistoryProjection =
            new SurveillanceLongitudinalHistoryProjection();
    private final SurveillanceRegressionQualificationPreflight
            surveillanceRegressionQualificationPreflight =
            new SurveillanceRegressionQualificationPreflight();
    private final SurveillanceLongitudinalUncertaintyProjection
            surveillanceLongitudinalUncertaintyProjection =
            new SurveillanceLongitudinalUncertaintyProjection();
    private final SurveillanceRegressionQualificationEnvelope
            surveillanceRegressionQualificationEnvelope =
            new SurveillanceRegressionQualificationEnvelope();
    private final SurveillanceCausalRevalidationIntentBridge
            surveillanceCausalRevalidationIntentBridge =
            new SurveillanceCausalRevalidationIntentBridge();
    private final SurveillanceCausalRevalidationAdmissionPreflight
            surveillanceCausalRevalidationAdmissionPreflight =
            new SurveillanceCausalRevalidationAdmissionPreflight();
    private final SurveillanceCausalRevalidationReservationBridge
            surveillanceCausalRevalidationReservationBridge =
            new SurveillanceCausalRevalidationReservationBridge();
    private final SurveillanceCausalRevalidationArmBridge
            surveillanceCausalRevalidationArmBridge =
            new SurveillanceCausalRevalidationArmBridge();
    private final SurveillanceCausalRevalidationStartBridge
            surveillanceCausalRevalidationStartBridge =
            new SurveillanceCausalRevalidationStartBridge();
    private final SurveillanceCausalRevalidationCompletionBindingBridge
            surveillanceCausalRevalidationCompletionBindingBridge =
            new SurveillanceCausalRevalidationCompletionBindingBridge();
    private final SurveillanceCausalRegressionQualificationBridge
            surveillanceCausalRegressionQualificationBridge =
            new SurveillanceCausalRegressionQualificationBridge();
    private final SurveillanceCausalRegressionExistingResponseReviewBridge
            surveillanceCausalRegressionExistingResponseReviewBridge =
            new SurveillanceCausalRegressionExistingResponseReviewBridge();
    private final SurveillanceCausalRegressionExistingResponseCommitBridge
            surveillanceCausalRegressionExistingResponseCommitBridge =
            new SurveillanceCausalRegressionExistingResponseCommitBridge();
    private final NaturalSurveillanceCorrectiveSelfHealingRuntimeBridge
            naturalSurveillanceCorrectiveSelfHealingRuntimeBridge =
            new NaturalSurveillanceCorrectiveSelfHealingRuntimeBridge();
    private final GeneratedCorrectiveChildAutonomousReentryBridge
            naturalSurveillanceCorrectiveAutonomousReentryBridge =
            new GeneratedCorrectiveChildAutonomousReentryBridge();
    private final NaturalGeneratedCompletedOutcomeRuntimeBridge
            naturalGeneratedCompletedOutcomeRuntimeBridge =
            new NaturalGeneratedCompletedOutcomeRuntimeBridge();
    private final NaturalCorrectiveCompletedOutcomeRuntimeBridge
            naturalCorrectiveCompletedOutcomeRuntimeBridge =
            new NaturalCorrectiveCompletedOutcomeRuntimeBridge();
    /**
     * Enrollment, ownership, window opening and observation run in that order in
     * evaluateNaturalTrustedSurveillanceEnrollment. Ownership is built inline because the
     * constructor passes its owners() to the window bridge.
     */
    private final NaturalTrustedSurveillanceEnrollmentRuntimeBridge
            naturalTrustedSurveillanceEnrollment =
            new NaturalTrustedSurveillanceEnrollmentRuntimeBridge();
    private final NaturalTrustedSurveillanceOwnershipRuntimeBridge
            naturalTrustedSurveillanceOwnership =
            new NaturalTrustedSurveillanceOwnershipRuntimeBridge();
    /**
     * Assigned in the constructor because it needs the ownership bridge's owners, which the field
     * initializers have already created by then.
     */
    private final NaturalTrustedSurveillanceWindowOpenRuntimeBridge
            naturalTrustedSurveillanceWindows;
    /**
     * Assigned in the constructor after the window bridge, which it wraps together with the tick
     * monitor.
     */
    private final NaturalTrustedSurveillanceObservationRuntimeBridge
            naturalTrustedSurveillanceObservation;
    /**
     * Latest results of each stage, written from the event handlers and read through the Optional
     * getters. volatile makes each single write visible to other threads. Fields stay null until
     * their stage first runs or after a failure clears them.
     */
    private volatile NaturalTrustedSurveillanceEnrollmentRuntimeBridge.Result
            latestNaturalTrustedSurveillanceEnrollment;
    private volatile NaturalTrustedSurveillanceOwnershipRuntimeBridge.Result
            latestNaturalTrustedSurveillanceOwnership;
    private volatile NaturalTrustedSurveillanceWindowOpenRuntimeBridge.Result
            latestNaturalTrustedSurveillanceWindowOpen;
    private volatile NaturalTrustedSurveillanceObservationRuntimeBridge.Result
            latestNaturalTrustedSurveillanceObservation;
    private volatile ProductiveSurveillanceRuntimeEvidenceCommitBridge.Result
            latestProductiveSurveillanceRuntimeEvidenceCommit;
    private volatile ProductiveSurveillanceLongitudinalComparisonBridge.Result
            latestProductiveSurveillanceLongitudinalComparison;
    private volatile ProductiveSurveillanceLongitudinalEvidenceCommitBridge.Result
            latestProductiveSurveillanceLongitudinalEvidenceCommit;
    private volatile SurveillanceLongitudinalHistoryProjection.Result
            latestSurveillanceLongitudinalHistoryProjection;
    private volatile SurveillanceRegressionQualificationPreflight.Result
            latestSurveillanceRegressionQualificationPreflight;
    private volatile SurveillanceLongitudinalUncertaintyProjection.Result
            latestSurveillanceLongitudinalUncertaintyProjection;
    private volatile SurveillanceRegressionQualificationEnvelope.Result
            latestSurveillanceRegressionQualificationEnvelope;
    private volatile SurveillanceCausalRevalidationIntentBridge.Result
            latestSurveillanceCausalRevalidationIntent;
    private volatile SurveillanceCausalRevalidationAdmissionPreflight.Result
            latestSurveillanceCausalRevalidationAdmissionPreflight;
    private volatile SurveillanceCausalRevalidationReservationBridge.Result
            latestSurveillanceCausalRevalidationReservation;
    private volatile SurveillanceCausalRevalidationArmBridge.Result
            latestSurveillanceCausalRevalidationArm;
    private volatile SurveillanceCausalRevalidationStartBridge.Result
            latestSurveillanceCausalRevalidationStart;
    private volatile SurveillanceCausalRevalidationCompletionBindingBridge.Result
            latestSurveillanceCausalRevalidationCompletionBinding;
    private volatile SurveillanceCausalRegressionQualificationBridge.Result
            latestSurveillanceCausalRegressionQualification;
    private volatile SurveillanceCausalRegressionExistingResponseReviewBridge.Result
            latestSurveillanceCausalRegressionResponseReview;
    private volatile SurveillanceCausalRegressionExistingResponseCommitBridge.Result
            latestSurveillanceCausalRegressionResponseCommit;
    private volatile NaturalSurveillanceCorrectiveSelfHealingRuntimeBridge.Result
            latestNaturalSurveillanceCorrectiveSelfHealing;
    private volatile GeneratedCorrectiveChildAutonomousReentryBridge.Result
            latestNaturalSurveillanceCorrectiveAutonomousReentry;
    private volatile NaturalGeneratedCompletedOutcomeRuntimeBridge.Result
            latestNaturalGeneratedCompletedOutcome;
    private volatile NaturalCorrectiveCompletedOutcomeRuntimeBridge.Result
            latestNaturalCorrectiveCompletedOutcome;
    private volatile GeneratedCompletedExperimentBenchmarkBindingBridge.Result
            latestProductiveCompletedBenchmarkBinding;
    private volatile ProductiveHistoricalBurdenEvidenceCommitBridge.Result
            latestProductiveHistoricalBurdenCommit;
    /**
     * Null until configureGeneratedOpportunitySources runs. Each generated stage copies this field
     * and generatedCatalog into locals first, so one pass uses the same pair of suppliers
     * throughout.
     */
    private volatile Supplier<GeneratedCandidateRegistry> generatedRegistry;
    private volatile Supplier<CandidateCatalog> generatedCatalog;
    /**
     * Defaults to an empty list, so the key-based generated capture finds no profiler-observed
     * targets until configureGeneratedObservedTargets replaces it.
     */
    private volatile Supplier<? extends Collection<TargetIdentity>> generatedObservedTargets =
            List::of;
    /**
     * Null until configureClientGeneratedRuntime runs. Without it, the exact-target capture cannot
     * fall back to the client, and client-primary execution cancels the admission.
     */
    private volatile ClientGeneratedContextResolver clientGeneratedContextResolver;
    private volatile FrameMonitor clientFrameMonitor;
    /**
     * Monotonic counter behind the round-robin target choice in
     * captureNextGeneratedRuntimeContext; it advances once per successful call.
     */
    private final AtomicLong generatedTargetCursor = new AtomicLong();
    private final FbbProductionSemanticVerifier semanticVerifier;
    /**
     * Captures the environment identity hierarchy under the journal's parent directory whenever
     * runtimeFacts is built.
     */
    private final EnvironmentIdentityHierarchyStore environmentIdentityHierarchyStore =
            new EnvironmentIdentityHierarchyStore();
    /**
     * Guards manual FBB arming; armFbbPilot hands it the admission supplier and the coordinator
     * arm call.
     */
    private final ManualExperimentCommandGate commandGate = new ManualExperimentCommandGate();
    /**
     * Numbers manual arm requests, so they are named fbb-command-1, fbb-command-2 and so on within
     * this instance.
     */
    private final AtomicLong commandArmSequence = new AtomicLong();
    /**
     * Keyed by server reference identity. Its monitor also guards sourcesByServer and
     * exposureByServer, so the latest observation and its exposure window are updated together.
     */
    private final IdentityHashMap<MinecraftServer, ExperimentRuntimeObservation> lastByServer =
            new IdentityHashMap<>();
    /**
     * Lazily created experiment sources per server; source() fills it and onServerStopped drops
     * the entry.
     */
    private final IdentityHashMap<MinecraftServer, RuntimeFbbExperimentSources> sourcesByServer =
        new IdentityHashMap<>();
    /**
     * Last two exposure anchors per server; recoveryObservation reads them as one window.
     */
    private final IdentityHashMap<MinecraftServer, ExposureWindow> exposureByServer =
            new IdentityHashMap<>();
    /**
     * Counts the Throwables that handlers and admission paths swallow; errorCount() exposes the
     * total.
     */
    private final AtomicLong errorCount = new AtomicLong();

    public ExperimentRuntimeObservationBridge(
            ServerTickMonitor monitor,
            ExperimentCoordinator coordinator,
            LongSupplier reloadEpoch,
            LongSupplier exposure,
            Supplier<Path> journalPath,
            FriendlyByteBufPilotIntervention pilot,
            FbbProductionSemanticVerifier semanticVerifier
    ) {
        // All seven inputs must be non-null. One check covers them all, so the message does not
        // say which input was missing.
        if (monitor == null || coordinator == null || reloadEpoch == null
                || exposure == null || journalPath == null || pilot == null
                || semanticVerifier == null) {
            throw new IllegalArgumentException("runtime bridge inputs are required");
        }
        this.monitor = monitor;
        this.coordinator = coordinator;
        this.reloadEpoch = reloadEpoch;
        this.exposure = exposure;
        this.journalPath = journalPath;
        this.semanticVerifier = semanticVerifier;
        // ownership was created by its field initializer before this body runs, so owners() is
        // available; the observation bridge built next then wraps these windows.
        this.naturalTrustedSurveillanceWindows =
                new NaturalTrustedSurveillanceWindowOpenRuntimeBridge(
                        this.naturalTrustedSurveillanceOwnership.owners());
        this.naturalTrustedSurveillanceObservation =
                new NaturalTrustedSurveillanceObservationRuntimeBridge(
                        monitor, this.naturalTrustedSurveillanceWindows);
                // One default catalog is shared by the manual admission service, the selector and
                // the detector. Each consumer gets its own executor registry from
                // fbbDefaults(catalog).
                CandidateCatalog catalog = CandidateCatalog.modernDefaults();
                this.physicalProbe = new FbbPhysicalStateProbe(pilot);
                this.admission = new ManualExperimentAdmissionDryRunService(
                    catalog,
                    CandidateExecutorRegistry.fbbDefaults(catalog),
                    physicalProbe);
        this.autonomousSelector = new ModernAutonomousExperimentSelector(
            catalog,
            CandidateExecutorRegistry.fbbDefaults(catalog));
        this.opportunityDetector = new ExperimentOpportunityDetector(
            catalog,
            CandidateExecutorRegistry.fbbDefaults(catalog));
        // The built-in autonomous gate combines the selector, the manual dry-run admission and the
        // coordinator, so built-in autonomous reservations are checked by the same admission
        // policy as manual arms.
        this.autonomousAdmissionGate =
            new AutonomousExperimentAdmissionGate(
                autonomousSelector, admission, coordinator);
        this.opportunityOrchestrator =
            new AutonomousExperimentOpportunityOrchestrator(
                opportunityDetector, autonomousSelector);
    }

    /**
     * LOWEST priority makes this listener run after higher-priority listeners for the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onServerStarted(ServerStartedEvent event) {
        try {
            MinecraftServer server = event.getServer();
            // A null observation means the monitor had no session or observe failed. In that case
            // no sources are created and no opportunity is evaluated at start-up.
            ExperimentRuntimeObservation observation = observe(server, true);
            if (observation != null) {
                // Creates the FBB experiment sources for this server now rather than on the first
                // armed tick.
                source(server);
                evaluateAutonomousOpportunity(server);
                EvriVel.onValidationRuntimeTick(server);
            }
        } catch (Throwable ignored) {
            errorCount.incrementAndGet();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onServerTickEnd(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires at both START and END; only END is handled, so each tick is
        // processed once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        try {
            MinecraftServer server = event.getServer();
            // Both flags are read before observing. A running autonomous experiment or an armed
            // pilot forces observation on every tick instead of every 20th.
            boolean pilotArmed = coordinator.manualFbbArmed();
            boolean generatedActive = coordinator.autonomousExperimentActive();
            if (!pilotArmed && !generatedActive
                    && Math.floorMod(server.m_129921_(), PASSIVE_OBSERVE_EVERY_TICKS) != 0) {
                return;
            }
            // observe records the observation, the exposure window and the coordinator's view
            // before any branch runs; a null result skips the tick.
            ExperimentRuntimeObservation observation = observe(server, true);
            if (observation == null) {
                return;
            }
            // An active autonomous experiment takes precedence over an armed pilot. Completion
            // handlers run here because the coordinator's latest completed experiment changes only
            // while it is being ticked.
            if (generatedActive) {
                coordinator.tickRuntimeAutonomous();
                // The execution boundary sees the post-tick runtime snapshot and the latest
                // completed experiment, or null, before the completion bridges read its snapshot.
                generatedExecutionBoundary.observeRuntime(
                        coordinator.runtimeSnapshot(),
                        coordinator.latestCompletedRuntimeExperiment().orElse(null));
                observeCompletedGeneratedBenchmarkBinding(observation);
                observeCompletedNaturalGeneratedOutcome(server);
                observeCompletedNaturalCorrectiveOutcome(server);
                observeCompletedSurveillanceCausalRevalidationBinding(server);
            } else if (pilotArmed) {
                // Manual pilot path: sources are created on first use, and the pilot runs with the
                // FBB pilot defaults against the current journal path.
                coordinator.tickRuntimeFbb(
                        source(server).sources(),
                        DeterministicExperimentConfig.fbbPilotDefaults(),
                        journalPath.get());
            } else {
                // Idle path: a DEFERRED generated outcome is retried first, then new opportunities
                // are evaluated.
                retryDeferredNaturalGeneratedOutcome(server);
                evaluateAutonomousOpportunity(server);
            }
            // Runs after whichever branch was taken, but is skipped when observe returned null or
            // a branch threw.
            EvriVel.onValidationRuntimeTick(server);
        } catch (Throwable ignored) {
            errorCount.incrementAndGet();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onServerStopped(ServerStoppedEvent event) {
        MinecraftServer server = event.getServer();
        ExperimentRuntimeObservation prior;
        // Entries are removed under the lock before anything else, so from here on
        // currentObservation for this server returns null and the generated captures fail fast.
        synchronized (lastByServer) {
            prior = lastByServer.remove(server);
            sourcesByServer.remove(server);
            exposureByServer.remove(server);
        }
        try {
            if (prior != null) {
                // A last observation with lifecycleActive=false lets the coordinator see the
                // session end. It keeps the prior session id, tick sequence, world, dimension and
                // player count, and takes fresh clocks and reload epoch.
                coordinator.observeRuntime(new ExperimentRuntimeObservation(
                        System.currentTimeMillis(),
                        System.nanoTime(),
                        prior.serverSessionId(),
                        prior.lastServerTickSequence(),
                        false,
                        prior.worldIdentity(),
                        prior.dimension(),
                        Math.max(0L, reloadEpoch.getAsLong()),
                        prior.playerCount()));
            }
            // The coordinator and the two surveillance bridges are stopped before the cached
            // results are cleared.
            coordinator.onRuntimeStopped();
            naturalTrustedSurveillanceObservation.onRuntimeStopped();
            naturalTrustedSurveillanceWindows.onRuntimeStopped();
            // Clears the causal revalidation, regression response, self-healing, reentry and
            // natural outcome results. Enrollment, evidence commit, projection, intent, burden and
            // benchmark binding results keep their last values, so the benchmark binding dedupe in
            // observeCompletedGeneratedBenchmarkBinding still sees them after a restart.
            latestSurveillanceCausalRevalidationAdmissionPreflight = null;
            latestSurveillanceCausalRevalidationReservation = null;
            latestSurveillanceCausalRevalidationArm = null;
            latestSurveillanceCausalRevalidationStart = null;
            latestSurveillanceCausalRevalidationCompletionBinding = null;
            latestSurveillanceCausalRegressionQualification = null;
            latestSurveillanceCausalRegressionResponseReview = null;
            latestSurveillanceCausalRegressionResponseCommit = null;
            latestNaturalSurveillanceCorrectiveSelfHealing = null;
            latestNaturalSurveillanceCorrectiveAutonomousReentry = null;
            latestNaturalGeneratedCompletedOutcome = null;
            latestNaturalCorrectiveCompletedOutcome = null;
            semanticVerifier.invalidateRuntime();
            EvriVel.onValidationRuntimeStopped(server);
        } catch (Throwable ignored) {
            errorCount.incrementAndGet();
        }
    }

    public long errorCount() { return errorCount.get(); }

    public void configureGeneratedOpportunitySources(
            Supplier<GeneratedCandidateRegistry> registry,
            Supplier<CandidateCatalog> catalog
    ) {
        // Both suppliers are required and are stored as two separate volatile writes.
        this.generatedRegistry = Objects.requireNonNull(registry, "registry");
        this.generatedCatalog = Objects.requireNonNull(catalog, "catalog");
    }

    public void configureGeneratedObservedTargets(
            Supplier<? extends Collection<TargetIdentity>> targets) {
        // A null supplier is rejected here. A supplier that later returns null or an empty
        // collection makes the key-based capture throw "profiler-observed generated targets
        // unavailable".
        this.generatedObservedTargets = Objects.requireNonNull(targets, "targets");
    }

    /**
     * Enables the client-side exact-target resolver together with the client
     * frame monitor used for client-primary generated experiments.
     */
    public void configureClientGeneratedRuntime(
            ClientGeneratedContextResolver resolver,
            FrameMonitor frames) {
        // Both parts are required together; the client-primary execution path needs the resolver
        // and the frame monitor at the same time.
        this.clientGeneratedContextResolver = Objects.requireNonNull(resolver, "resolver");
        this.clientFrameMonitor = Objects.requireNonNull(frames, "frames");
    }

    /**
     * Captures the next described runtime target in round-robin order. It does
     * not admit, arm or execute anything; a malformed observed target is skipped.
     */
    public CurrentDecisionContext captureNextGeneratedRuntimeContext(
            MinecraftServer server, Collection<TargetIdentity> observedTargets) {
        ExperimentRuntimeObservation observation = currentObservation(server);
        if (observation == null || !observation.lifecycleActive()) {
            throw new IllegalStateException("active runtime observation required");
        }
        FbbCanonicalRuntimeContext.RuntimeFacts facts =
                runtimeFacts(server, observation);
        // A TreeMap keyed by target key gives a stable order and removes duplicates. The FBB
        // target goes in first, and observed targets use putIfAbsent, so an observed target with
        // the same key does not replace it.
        TreeMap<String, TargetDescriptor> descriptors = new TreeMap<>();
        CurrentDecisionContext fbb = FbbCanonicalRuntimeContext.current(facts);
        if (fbb.availability() == CurrentDecisionContext.Availability.DESCRIBED
                && fbb.target() != null) {
            descriptors.put(fbb.target().targetKey().value(), fbb.target());
        }
        if (observedTargets != null) {
            // Copied and sorted by stableKey, so the same input set yields the same inspection
            // order whatever order the caller's collection has.
            ArrayList<TargetIdentity> sorted = new ArrayList<>(observedTargets);
            sorted.sort(Comparator.comparing(TargetIdentity::stableKey));
            int inspected = 0;
            for (TargetIdentity identity : sorted) {
                // The loop stops at the first null entry or once 64 entries have been inspected.
                if (identity == null || inspected++ >= MAX_GENERATED_OBSERVED_TARGETS) {
                    break;
                }
                try {
                    TargetDescriptor descriptor =
                            GeneratedObservedTargetRuntimeContext.descriptor(facts, identity);
                    // Descriptors with a blank class or method name are not offered as generated
                    // targets.
                    if (!descriptor.className().isBlank()
                            && !descriptor.methodName().isBlank()) {
                        descriptors.putIfAbsent(
                                descriptor.targetKey().value(), descriptor);
                    }
                } catch (RuntimeException ignored) {
                    // One malformed or truncated profiler frame must not hide
                    // the FBB fallback or another exact runtime target.
                }
            }
        }
        if (descriptors.isEmpty()) {
            throw new IllegalStateException("no described generated runtime target available");
        }
        // Example: with descriptors keyed a, b and c and a cursor of 7, floorMod(7, 3) = 1 selects
        // b, and the next call with cursor 8 selects c. floorMod keeps the index non-negative even
        // if the long counter wraps.
        List<TargetDescriptor> ordered = List.copyOf(descriptors.values());
        long sequence = generatedTargetCursor.getAndIncrement();
        int index = Math.floorMod(sequence, ordered.size());
        return GeneratedObservedTargetRuntimeContext.current(
                facts, ordered.get(index));
    }

    /**
     * Re-resolves the caller's descriptor by its target and group keys and accepts it only if the
     * fresh descriptorHash is unchanged, so a target whose description changed since the caller
     * saw it is rejected.
     */
    public CurrentDecisionContext captureGeneratedRuntimeContext(
            MinecraftServer server, TargetDescriptor target) {
        if (target == null) {
            throw new IllegalArgumentException("target descriptor required");
        }
        CurrentDecisionContext fresh = captureGeneratedRuntimeContext(
                server, target.targetKey().value(), target.groupKey().value());
        if (fresh.target() == null
                || !fresh.target().descriptorHash().equals(target.descriptorHash())) {
            throw new IllegalStateException("generated target descriptor drifted");
        }
        return fresh;
    }

    /**
     * Resolves only the caller's exact target/group pair from the latest active
     * runtime observation, either as the FBB target or as a profiler-observed one.
     */
    public CurrentDecisionContext captureGeneratedRuntimeContext(
            MinecraftServer server, String targetKey, String groupKey) {
        // Blank keys are rejected before any runtime state is read.
        if (targetKey == null || targetKey.isBlank() || groupKey == null || groupKey.isBlank()) {
            throw new IllegalArgumentException("exact target/group required");
        }
        ExperimentRuntimeObservation observation = currentObservation(server);
        if (observation == null || !observation.lifecycleActive()) {
            throw new IllegalStateException("active runtime observation required");
        }
        FbbCanonicalRuntimeContext.RuntimeFacts facts =
                runtimeFacts(server, observation);
        CurrentDecisionContext fbb = FbbCanonicalRuntimeContext.current(facts);
        // The FBB canonical target wins when both keys match; the profiler-observed list is
        // consulted only otherwise.
        if (fbb.target() != null
                && fbb.target().targetKey().value().equals(targetKey)
                && fbb.target().groupKey().value().equals(groupKey)) {
            return fbb;
        }
        Collection<TargetIdentity> supplied = generatedObservedTargets.get();
        if (supplied == null || supplied.isEmpty()) {
            // Thrown as IllegalStateException, which captureExactGeneratedRuntimeContext catches
            // to try the client resolver.
            throw new IllegalStateException("profiler-observed generated targets unavailable");
        }
        ArrayList<TargetIdentity> sorted = new ArrayList<>(supplied);
        sorted.sort(Comparator.comparing(TargetIdentity::stableKey));
        int inspected = 0;
        for (TargetIdentity identity : sorted) {
            // Same ordering and bound of 64 as captureNextGeneratedRuntimeContext, so both methods
            // see the same prefix of the observed targets.
            if (identity == null || inspected++ >= MAX_GENERATED_OBSERVED_TARGETS) {
                break;
            }
            if (!GeneratedObservedTargetRuntimeContext.matches(targetKey, groupKey, identity)) {
                continue;
            }
            CurrentDecisionContext current =
                    GeneratedObservedTargetRuntimeContext.current(facts, identity);
            // The first matching identity with a DESCRIBED context is returned; matching
            // identities that are not described are passed over.
            if (current.availability() == CurrentDecisionContext.Availability.DESCRIBED) {
                return current;
            }
        }
        // Also an IllegalStateException, so it too triggers the client fallback.
        throw new IllegalStateException("exact generated target is not currently observable");
    }

    /**
     * Supplies a client-side context for exact keys. captureExactGeneratedRuntimeContext accepts
     * its result only when it is described, on the client runtime side, on the CLIENT_MAIN thread
     * role and for the same keys.
     */
    @FunctionalInterface
    public interface ClientGeneratedContextResolver {
        CurrentDecisionContext capture(String targetKey, String groupKey);
    }

    /**
     * Pairs a generated opportunity capture with the runtime side it was captured on.
     */
    public record SustainedIntentRuntimeCapture(
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture generated,
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain runtimeSide) {}

    /**
     * Captures the generated opportunity together with the side hosting it:
     * dedicated server, otherwise client.
     */
    public SustainedIntentRuntimeCapture captureSustainedIntentRuntime(
            MinecraftServer server) {
        // Local copies keep the null check and the capture on the same suppliers.
        Supplier<GeneratedCandidateRegistry> registry = generatedRegistry;
        Supplier<CandidateCatalog> catalog = generatedCatalog;
        if (registry == null || catalog == null) {
            throw new IllegalStateException("generated read models unavailable");
        }
        return new SustainedIntentRuntimeCapture(
            captureGeneratedOpportunity(server, registry, catalog),
            server.m_6982_()
                ? CorrectiveChildPromotionReviewFacts.RuntimeSideDomain
                    .DEDICATED_SERVER
                : CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.CLIENT);
    }

    /** Detects opportunities for the current runtime context. */
    public ExperimentOpportunityDetection detectExperimentOpportunities(
            MinecraftServer server) throws IOException {
        // Uses the detector built in the constructor with the default executors, over the FBB
        // admission context.
        return opportunityDetector.detect(captureOpportunityInputs(server));
    }

    public record GenerativeOpportunityCapture(
        ExperimentOpportunityDetection detection,
        GeneratedCandidateRegistry.Snapshot registry,
        CandidateCatalog catalog,
        Map<String, StrategySpec> strategies
    ) {
        /**
         * All four parts are required. The strategies are copied into a new TreeMap and wrapped
         * read-only, so they iterate by candidate id and later changes to the caller's map do not
         * show through.
         */
        public GenerativeOpportunityCapture {
            if (detection == null || registry == null || catalog == null
                || strategies == null) {
                throw new IllegalArgumentException(
                    "complete generative opportunity capture required");
            }
            strategies = Collections.unmodifiableSortedMap(new TreeMap<>(strategies));
        }
    }

    public GenerativeOpportunityCapture detectGenerativeExperimentOpportunities(
            MinecraftServer server) throws IOException {
        // Uses the FBB admission context; the two-argument overload accepts any described context,
        // such as one captured for an observed target.
        return detectGenerativeExperimentOpportunities(
            server, captureFbbAdmissionContext(server));
    }

    /**
     * Builds one decision snapshot from the generated registry, the current
     * catalog and the given described context. A degraded registry fails closed.
     */
    public GenerativeOpportunityCapture detectGenerativeExperimentOpportunities(
            MinecraftServer server, CurrentDecisionContext current) throws IOException {
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        Supplier<CandidateCatalog> catalogSource = generatedCatalog;
        // The context must be DESCRIBED, because the detector and the strategy lookup need a
        // concrete target.
        if (registrySource == null || catalogSource == null || current == null
            || current.availability() != CurrentDecisionContext.Availability.DESCRIBED) {
            throw new IllegalStateException("generated read models/current target unavailable");
        }
        GeneratedCandidateRegistry registryOwner = registrySource.get();
        CandidateCatalog catalog = catalogSource.get();
        if (registryOwner == null || catalog == null) {
            throw new IllegalStateException("generated read models unavailable");
        }
        // One snapshot is taken and used for the health check, the executors and the strategies,
        // so the returned capture reflects a single registry state.
        GeneratedCandidateRegistry.Snapshot registry = registryOwner.snapshot();
        if (registry.health().status()
            == GeneratedCandidateRegistry.Status.DEGRADED) {
            throw new IllegalStateException("generated registry degraded");
        }
        // A new detector is built per call over generated-aware executors, so candidates bound by
        // the registry can be detected next to the built-in FBB ones.
        CandidateExecutorRegistry executors = generatedAwareExecutors(catalog, registry);
        ExperimentOpportunityDetection detection =
            new ExperimentOpportunityDetector(catalog, executors)
                .detect(captureOpportunityInputs(server, current));
        // Built-in entries with a known bootstrap strategy are added first. A registration whose
        // candidate is visible in the catalog then overwrites any entry with the same candidate
        // id.
        TreeMap<String, StrategySpec> strategies = new TreeMap<>();
        for (CandidateCatalogEntry entry : catalog.entries().values()) {
            BootstrapStrategySpecs.describeKnown(entry).ifPresent(strategy ->
                strategies.put(entry.candidateId().value(), strategy));
        }
        for (GeneratedCandidateRegistration registration : registry.registrations().values()) {
            CandidateCatalogEntry visible = catalog.find(registration.candidate().candidateId())
                .orElse(null);
            // Registrations whose candidate is absent from the catalog contribute no strategy.
            if (visible == null) {
                continue;
            }
            strategies.put(
                registration.candidate().candidateId().value(),
                registration.strategySpec());
        }
        return new GenerativeOpportunityCapture(detection, registry, catalog, strategies);
    }

    /**
     * Starts from the FBB default bindings and adds one binding per registration whose strategy is
     * BOUND with a non-blank implementation key and whose candidate the catalog can find. Unbound
     * or unknown registrations get no executor.
     */
    public static CandidateExecutorRegistry generatedAwareExecutors(
        CandidateCatalog catalog, GeneratedCandidateRegistry.Snapshot registry
    ) {
        ArrayList<CandidateExecutorBinding> bindings =
            new ArrayList<>(CandidateExecutorRegistry.fbbDefaults(catalog).bindings().values());
        for (GeneratedCandidateRegistration registration : registry.registrations().values()) {
            StrategySpec spec = registration.strategySpec();
            if (spec.binding().state() != StrategySpec.BindingState.BOUND
                || spec.binding().implementationKey().isBlank()) {
                continue;
            }
            CandidateCatalogEntry entry = catalog.find(registration.candidate().candidateId())
                .orElse(null);
            if (entry == null) {
                continue;
            }
            bindings.add(CandidateExecutorBinding.fromCatalog(
                entry, spec.binding().implementationKey()));
        }
        return new CandidateExecutorRegistry(bindings);
    }

    private ExperimentOpportunityDetector.Inputs captureOpportunityInputs(
            MinecraftServer server
    ) throws IOException {
        // Convenience overload that captures the FBB admission context, so it throws when no
        // active observation exists.
        return captureOpportunityInputs(server, captureFbbAdmissionContext(server));
    }

    private ExperimentOpportunityDetector.Inputs captureOpportunityInputs(
            MinecraftServer server, CurrentDecisionContext context
    ) throws IOException {
        ExperimentRuntimeObservation observation = currentObservation(server);
        if (observation == null || !observation.lifecycleActive()) {
            throw new IllegalStateException("active runtime observation required");
        }
        if (context == null || context.availability()
                != CurrentDecisionContext.Availability.DESCRIBED) {
            throw new IllegalStateException("described runtime target context required");
        }
        // Takes the ticks of the recent window: the start is the last sequence minus 64, clamped
        // at zero. Example: last sequence 500 starts at 436; last sequence 30 starts at 0.
        ServerTickSnapshot ticks = monitor.snapshotSession(
                observation.serverSessionId(),
                Math.max(0L, observation.lastServerTickSequence() - 64L));
        if (ticks == null) {
            throw new IllegalStateException("server tick observation unavailable");
        }
        // The coherent snapshot is captured once and used both for the runtime binding and for the
        // returned inputs, so they describe the same decision generation.
        CoherentDecisionInputSnapshot coherent =
                coordinator.coherentDecisionInputSnapshot();
        ExperimentOpportunityRuntimeBinding binding =
                ExperimentOpportunityRuntimeBinding.capture(
                        coherent, context, observation, ticks);
        // The causal learning ledger sits beside the journal.
        Path ledger = journalPath.get().toAbsolutePath().normalize()
                .resolveSibling("causal-learning-ledger.jsonl");
        // Recovery uses the same runtime observation and binding as the detector inputs; it is
        // unavailable unless the exposure window ends at this observation.
        ExperimentOpportunityRecoveryObservation recovery =
                recoveryObservation(server, observation, binding);
        return new ExperimentOpportunityDetector.Inputs(
                coherent, context, observation, ticks, binding,
                opportunityHistoryReader.read(ledger, journalPath.get()), recovery);
    }

    /**
     * The snapshot getters below pass through the orchestrators' and boundaries' own snapshots
     * without caching them here.
     */
    public AutonomousExperimentOpportunityOrchestrator.Snapshot
    autonomousOpportunitySnapshot() {
        return opportunityOrchestrator.snapshot();
    }

    public GeneratedCandidateAutonomousOpportunityOrchestrator.Snapshot
    generatedAutonomousOpportunitySnapshot() {
        return generatedOpportunityOrchestrator.snapshot();
    }

    public GeneratedCandidateArmBoundary.Snapshot
    generatedArmBoundarySnapshot() {
        return generatedArmBoundary.snapshot();
    }

    public GeneratedCandidateExperimentalExecutionBoundary.Snapshot
    generatedExperimentalExecutionSnapshot() {
        return generatedExecutionBoundary.snapshot();
    }

    public Optional<GeneratedCompletedExperimentBenchmarkBindingBridge.Result>
    latestProductiveCompletedBenchmarkBinding() {
        return Optional.ofNullable(latestProductiveCompletedBenchmarkBinding);
    }

    /**
     * Binds a completed measurement to the generated execution snapshot and, for
     * a new binding of the same experiment, commits historical burden evidence.
     */
    private void observeCompletedGeneratedBenchmarkBinding(
            ExperimentRuntimeObservation runtime) {
        // Without a configured registry there is nothing to bind against.
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        if (registrySource == null) {
            return;
        }
        ExperimentCoordinator.CompletedRuntimeMeasurement measurement =
                coordinator.latestCompletedRuntimeMeasurement()
                        .orElse(null);
        if (measurement == null) {
            return;
        }
        GeneratedCandidateRegistry registry = registrySource.get();
        if (registry == null) {
            return;
        }
        GeneratedCompletedExperimentBenchmarkBindingBridge.Result result =
                completedBenchmarkBindingBridge.bind(
                        measurement,
                        generatedExecutionBoundary.snapshot(),
                        registry.snapshot());
        // Only a READY result that carries a binding proceeds; other statuses leave the stored
        // result unchanged.
        if (result.status()
                != GeneratedCompletedExperimentBenchmarkBindingBridge
                .Status.READY || result.binding() == null) {
            return;
        }
        GeneratedCompletedExperimentBenchmarkBindingBridge.Result prior =
                latestProductiveCompletedBenchmarkBinding;
        // A binding identity equal to the stored one means this completion was already processed,
        // so the burden commit runs once per new binding rather than once per tick.
        if (prior != null && prior.binding() != null
                && prior.binding().bindingIdentity()
                .equals(result.binding().bindingIdentity())) {
            return;
        }
        // Stored before the causal record check. A binding whose causal record is missing or
        // belongs to another experiment is therefore not retried, because the next pass sees the
        // same identity.
        latestProductiveCompletedBenchmarkBinding = result;
        CausalLearningRecord causal =
                coordinator.latestCompletedRuntimeCausalRecord()
                        .orElse(null);
        // The burden observation needs the causal record of the same experiment as the binding.
        if (causal == null || runtime == null
                || !causal.experimentId().value().equals(
                        result.binding().experimentId())) {
            return;
        }
        String coherent = ModernDecisionEvidence.coherentSourceIdentity(
                coordinator.coherentDecisionInputSnapshot().sources());
        String measurementIdentity = new CausalLearningRecordCodec()
                .recordHash(causal);
        // The session id is prefixed with "session:"; the measurement identity is the codec's hash
        // of the causal record.
        HistoricalBurdenObservationAdapter.RuntimeIdentities identities =
                new HistoricalBurdenObservationAdapter.RuntimeIdentities(
                        "session:" + causal.serverSessionId(),
                        runtime.reloadEpoch(),
                        causal.environmentFingerprintHash(),
                        coherent,
                        measurementIdentity);
        // The effect vector is passed as null when the causal record has none.
        HistoricalBurdenObservation observation =
                historicalBurdenObservationAdapter.reconstruct(
                        result.binding(), identities,
                        causal.effectVectorOptional().orElse(null));
        java.nio.file.Path evidencePath = journalPath.get()
                .toAbsolutePath().normalize()
                .resolveSibling("burden-distribution-evidence.jsonl");
        // A new store object is built for each commit over burden-distribution-evidence.jsonl
        // beside the journal.
        latestProductiveHistoricalBurdenCommit =
                historicalBurdenCommitBridge.commit(
                        observation,
                        new DurableBurdenDistributionEvidenceStore(
                                evidencePath));
    }

    public Optional<ProductiveHistoricalBurdenEvidenceCommitBridge.Result>
    latestProductiveHistoricalBurdenCommit() {
        return Optional.ofNullable(latestProductiveHistoricalBurdenCommit);
    }

    private void retryDeferredNaturalGeneratedOutcome(
            MinecraftServer server) {
        // Called on idle ticks. With no completed experiment there is nothing to retry.
        ExperimentCoordinator.CompletedRuntimeExperiment completed =
                coordinator.latestCompletedRuntimeExperiment().orElse(null);
        if (completed == null) {
            return;
        }
        NaturalGeneratedCompletedOutcomeRuntimeBridge.Result previous =
                latestNaturalGeneratedCompletedOutcome;
        // Skips only when the stored result is for this same experiment and not DEFERRED. With no
        // stored result, another experiment, or a DEFERRED status, the outcome is observed again.
        // Example: a DEFERRED result for experiment X is retried on every idle tick until its
        // status changes.
        if (previous != null
                && completed.experimentId().equals(previous.experimentId())
                && previous.status()
                    != NaturalGeneratedCompletedOutcomeRuntimeBridge
                        .Status.DEFERRED) {
            return;
        }
        observeCompletedNaturalGeneratedOutcome(server);
    }

    /**
     * Observes the outcome of the latest completed generated experiment. Runs
     * without a measurement are only handled when they ended in a terminal hazard.
     */
    private void observeCompletedNaturalGeneratedOutcome(
            MinecraftServer server) {
        // Both suppliers are needed because the opportunity captures require the registry and the
        // catalog.
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        Supplier<CandidateCatalog> catalogSource = generatedCatalog;
        if (registrySource == null || catalogSource == null) {
            return;
        }
        ExperimentCoordinator.CompletedRuntimeExperiment completed =
                coordinator.latestCompletedRuntimeExperiment().orElse(null);
        ExperimentCoordinator.CompletedRuntimeMeasurement measurement =
                coordinator.latestCompletedRuntimeMeasurement()
                        .orElse(null);
        CausalLearningRecord causal =
                coordinator.latestCompletedRuntimeCausalRecord()
                        .orElse(null);
        // The completed experiment and its causal record are required; the measurement may still
        // be missing.
        if (completed == null || causal == null) {
            return;
        }
        // A failed semantic verdict, an unsafe safety verdict or a ROLLBACK_FAILED reason counts
        // as terminal, so such runs are observed even without a measurement.
        boolean terminalHazard =
                causal.semanticVerdict() == SemanticVerdict.FAIL
                        || causal.safetyVerdict() == SafetyVerdict.UNSAFE
                        || causal.experimentReasons().contains(
                                ExperimentReason.ROLLBACK_FAILED);
        if (measurement == null && !terminalHazard) {
            return;
        }
        try {
            // The candidate comes from the execution boundary's snapshot. A blank id means no
            // generated candidate owns the completed run.
            String candidateId = generatedExecutionBoundary.snapshot()
                    .candidateId();
            if (candidateId == null || candidateId.isBlank()) {
                return;
            }
            // The initial capture and the recapture supplier let the outcome bridge compare the
            // state before and after its own writes.
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial =
                    captureGeneratedOpportunity(
                            server,
                            registrySource,
                            catalogSource,
                            candidateId);
            latestNaturalGeneratedCompletedOutcome =
                    naturalGeneratedCompletedOutcomeRuntimeBridge.observe(
                            new NaturalGeneratedCompletedOutcomeRuntimeBridge
                                    .Inputs(
                                    completed,
                                    measurement,
                                    causal,
                                    generatedExecutionBoundary.snapshot(),
                                    initial,
                                    () -> captureGeneratedOpportunity(
                                        server,
                                        registrySource,
                                        catalogSource,
                                        candidateId),
                                    coordinator));
            // A knowledge refresh or lifecycle write changes the decision inputs, so the
            // coordinator refreshes them before later stages read them.
            if (latestNaturalGeneratedCompletedOutcome
                    .knowledgeRefresh()
                    || latestNaturalGeneratedCompletedOutcome
                    .lifecycleWrite()) {
                coordinator.refreshDecisionInputsIfNeeded();
            }
        } catch (RuntimeException failure) {
            /* A failed outcome step is dropped; a later cycle may retry it. */
            latestNaturalGeneratedCompletedOutcome = null;
        }
    }

    /**
     * Observes the outcome of the latest completed corrective experiment and
     * records lifecycle events for it.
     */
    private void observeCompletedNaturalCorrectiveOutcome(
            MinecraftServer server) {
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        Supplier<CandidateCatalog> catalogSource = generatedCatalog;
        if (registrySource == null || catalogSource == null) {
            return;
        }
        ExperimentCoordinator.CompletedRuntimeExperiment completed =
            coordinator.latestCompletedRuntimeExperiment().orElse(null);
        ExperimentCoordinator.CompletedRuntimeMeasurement measurement =
            coordinator.latestCompletedRuntimeMeasurement().orElse(null);
        CausalLearningRecord causal =
            coordinator.latestCompletedRuntimeCausalRecord().orElse(null);
        // Unlike the generated outcome, the corrective outcome requires a measurement.
        if (completed == null || measurement == null || causal == null) {
            return;
        }
        try {
            String candidateId = generatedExecutionBoundary.snapshot().candidateId();
            if (candidateId == null || candidateId.isBlank()) {
                return;
            }
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial =
                captureGeneratedOpportunity(
                    server, registrySource, catalogSource, candidateId);
            // The catalog is read again after the capture; the executors built next combine it
            // with the registry snapshot from the initial capture.
            CandidateCatalog catalog = catalogSource.get();
            if (catalog == null) {
                return;
            }
            CandidateExecutorRegistry executors =
                generatedAwareExecutors(catalog, initial.registry());
            // Lifecycle events are written to candidate-lifecycle-events.jsonl beside the journal.
            java.nio.file.Path eventPath = journalPath.get()
                .toAbsolutePath().normalize()
                .resolveSibling("candidate-lifecycle-events.jsonl");
            latestNaturalCorrectiveCompletedOutcome =
                naturalCorrectiveCompletedOutcomeRuntimeBridge.observe(
                    new NaturalCorrectiveCompletedOutcomeRuntimeBridge.Inputs(
                        completed,
                        measurement,
                        causal,
                        generatedExecutionBoundary.snapshot(),
                        initial,
                        () -> captureGeneratedOpportunity(
                            server,
                            registrySource,
                            catalogSource,
                            candidateId),
                        executors,
                        coordinator,
                        new CandidateDispositionEventStore(eventPath)));
            // Same refresh rule as the generated outcome: a knowledge refresh or lifecycle write
            // refreshes the decision inputs.
            if (latestNaturalCorrectiveCompletedOutcome.knowledgeRefresh()
                    || latestNaturalCorrectiveCompletedOutcome
                        .lifecycleWrite()) {
                coordinator.refreshDecisionInputsIfNeeded();
            }
        } catch (RuntimeException failure) {
            // A failure clears the stored corrective outcome, so the getter reports empty rather
            // than a stale result.
            latestNaturalCorrectiveCompletedOutcome = null;
        }
    }

    /**
     * Runs on autonomous-active ticks. It binds the completed revalidation experiment, qualifies
     * the regression, reviews and commits the existing response, runs corrective self-healing and
     * may reserve reentry for a productive corrective child.
     */
    private void observeCompletedSurveillanceCausalRevalidationBinding(
            MinecraftServer server) {
        SurveillanceCausalRevalidationIntentBridge.Result source =
            latestSurveillanceCausalRevalidationIntent;
        SurveillanceCausalRevalidationStartBridge.Result start =
            latestSurveillanceCausalRevalidationStart;
        // Requires an intent and a start result that reports the experiment as started; otherwise
        // nothing is bound and the earlier results stay as they are.
        if (source == null || source.intent() == null
                || start == null
                || !start.experimentStarted()) {
            return;
        }
        // The latest completed experiment, measurement and causal record are each passed as null
        // when absent; the binding bridge decides how to report that.
        latestSurveillanceCausalRevalidationCompletionBinding =
            surveillanceCausalRevalidationCompletionBindingBridge.bind(
                source,
                start,
                coordinator.latestCompletedRuntimeExperiment().orElse(null),
                coordinator.latestCompletedRuntimeMeasurement().orElse(null),
                coordinator.latestCompletedRuntimeCausalRecord()
                    .orElse(null));
        // Qualification uses the binding just computed together with the same causal record
        // source.
        latestSurveillanceCausalRegressionQualification =
                surveillanceCausalRegressionQualificationBridge.qualify(
                        latestSurveillanceCausalRevalidationCompletionBinding,
                        coordinator.latestCompletedRuntimeCausalRecord().orElse(null));

                Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
                Supplier<CandidateCatalog> catalogSource = generatedCatalog;
                if (registrySource == null || catalogSource == null) {
                // Without configured suppliers the review is cleared, but the binding and
                // qualification computed above are kept.
                latestSurveillanceCausalRegressionResponseReview = null;
                return;
                }
                try {
                // reviewedAt is captured before the review, and commitAt is captured again after
                // it, so the commit checks against the state that exists when it writes.
                GeneratedCandidateAutonomousOpportunityOrchestrator.Capture reviewedAt =
                        captureGeneratedOpportunity(server, registrySource, catalogSource);
                latestSurveillanceCausalRegressionResponseReview =
                        surveillanceCausalRegressionExistingResponseReviewBridge.review(
                                latestSurveillanceCausalRegressionQualification,
                                latestSurveillanceCausalRevalidationCompletionBinding,
                                source,
                                reviewedAt);
                GeneratedCandidateAutonomousOpportunityOrchestrator.Capture commitAt =
                        captureGeneratedOpportunity(server, registrySource, catalogSource);
                java.nio.file.Path eventPath = journalPath.get()
                        .toAbsolutePath().normalize()
                        .resolveSibling("candidate-lifecycle-events.jsonl");
                // Trust receipts are stored beside the lifecycle events file.
                java.nio.file.Path receiptPath = eventPath.resolveSibling(
                        "candidate-lifecycle-authority-receipts.jsonl");
                CandidateDispositionEventStore events =
                        new CandidateDispositionEventStore(eventPath);
                CorrectiveChildTrustReceiptStore receipts =
                        new CorrectiveChildTrustReceiptStore(receiptPath);
                // The commit uses the wall-clock time at this call.
                latestSurveillanceCausalRegressionResponseCommit =
                        surveillanceCausalRegressionExistingResponseCommitBridge.commit(
                                latestSurveillanceCausalRegressionResponseReview,
                                commitAt,
                                events,
                                receipts,
                                System.currentTimeMillis());
                                // After a lifecycle write the inputs are marked dirty and
                                // refreshed, so the captures that follow already see the committed
                                // event.
                                if (latestSurveillanceCausalRegressionResponseCommit.lifecycleWrite()) {
                                coordinator.markDecisionInputsDirty(
                                        "surveillance-causal-regression-existing-response-commit");
                                coordinator.refreshDecisionInputsIfNeeded();
                                }
                                // Self-healing needs the concrete registry and catalog objects,
                                // not only their snapshots; if either is null the self-healing
                                // result is cleared.
                                GeneratedCandidateRegistry registryAuthority = registrySource.get();
                                CandidateCatalog catalog = catalogSource.get();
                                if (registryAuthority == null || catalog == null) {
                                latestNaturalSurveillanceCorrectiveSelfHealing = null;
                                return;
                                }
                                // Captured after the possible refresh above, so self-healing
                                // starts from the post-commit state.
                                GeneratedCandidateAutonomousOpportunityOrchestrator.Capture correctiveAt =
                                        captureGeneratedOpportunity(server, registrySource, catalogSource);
                                // Self-healing provenance is stored beside the causal learning
                                // ledger.
                                java.nio.file.Path ledgerPath = journalPath.get()
                                        .toAbsolutePath().normalize()
                                        .resolveSibling("causal-learning-ledger.jsonl");
                                java.nio.file.Path provenancePath = ledgerPath.resolveSibling(
                                        "self-healing-durable-provenance.jsonl");
                                latestNaturalSurveillanceCorrectiveSelfHealing =
                                        naturalSurveillanceCorrectiveSelfHealingRuntimeBridge.execute(
                                                new NaturalSurveillanceCorrectiveSelfHealingRuntimeBridge.Inputs(
                                                        latestSurveillanceCausalRegressionResponseReview,
                                                        latestSurveillanceCausalRegressionResponseCommit,
                                                        latestSurveillanceCausalRevalidationCompletionBinding,
                                                        correctiveAt,
                                                        () -> captureGeneratedOpportunity(
                                                                server, registrySource, catalogSource),
                                                        registryAuthority,
                                                        catalog,
                                                        events,
                                                        receipts,
                                                        new CausalLearningLedgerStore(ledgerPath),
                                                        new SelfHealingDurableProvenanceStore(provenancePath),
                                                        System.currentTimeMillis()));
                                // A child registration marks the inputs dirty without an immediate
                                // refresh; later captures trigger it through the coordinator.
                                if (latestNaturalSurveillanceCorrectiveSelfHealing.childRegistrationWrite()) {
                                coordinator.markDecisionInputsDirty(
                                            "surveillance-natural-corrective-child-registration");
                                }
                                /*
                                 * Only a registered productive corrective child is handed
                                 * to the generated autonomous reservation path.
                                 */
                                latestNaturalSurveillanceCorrectiveAutonomousReentry = null;
                                // The reentry result was reset just above, so it is non-null only
                                // when this pass found a registered productive result.
                                GeneratedAuthoritativeSelfHealingProductiveBridge.Result productiveCorrective =
                                        naturalSurveillanceCorrectiveSelfHealingRuntimeBridge
                                                .latestRegisteredProductive()
                                                .orElse(null);
                                if (productiveCorrective != null) {
                                GeneratedCandidateAutonomousOpportunityOrchestrator.Capture reentryAt =
                                        captureGeneratedOpportunity(server, registrySource, catalogSource);
                                // The reservation goes through
                                // requestGeneratedAutonomousAdmission, the same gate path as the
                                // generated candidates, with the 30-second TTL.
                                latestNaturalSurveillanceCorrectiveAutonomousReentry =
                                        naturalSurveillanceCorrectiveAutonomousReentryBridge.reserve(
                                                productiveCorrective,
                                                reentryAt,
                                                () -> captureGeneratedOpportunity(
                                                        server, registrySource, catalogSource),
                                                (registration, opportunity, selection, request, ttl) ->
                                                        requestGeneratedAutonomousAdmission(
                                                                server,
                                                                registrySource,
                                                                catalogSource,
                                                                registration,
                                                                opportunity,
                                                                selection,
                                                                request,
                                                                ttl),
                                                AUTONOMOUS_RESERVATION_TTL_NANOS);
                                }
                } catch (RuntimeException ignored) {
                // Any runtime failure clears the review, commit, self-healing and reentry results,
                // while the binding and qualification from earlier in this call remain.
                latestSurveillanceCausalRegressionResponseReview = null;
                latestSurveillanceCausalRegressionResponseCommit = null;
                latestNaturalSurveillanceCorrectiveSelfHealing = null;
                latestNaturalSurveillanceCorrectiveAutonomousReentry = null;
                }
    }

    /**
     * Requests an autonomous admission reservation for the given selection in
     * the current runtime session. Any failure is returned as a blocked result.
     */
    public AutonomousAdmissionReservationResult requestAutonomousAdmission(
            MinecraftServer server,
            ExperimentSelection selection,
            ExperimentSelectionSignals observedSignals,
            long ttlNanos
    ) {
        try {
            ExperimentRuntimeObservation observation = currentObservation(server);
            if (observation == null || !observation.lifecycleActive()) {
                throw new IllegalStateException("active runtime observation required");
            }
            // Epoch clamped at zero and bound with the active session id into the request.
            long reload = Math.max(0L, reloadEpoch.getAsLong());
            AutonomousExperimentAdmissionRequest request =
                AutonomousExperimentAdmissionRequest.from(
                    selection, observedSignals,
                    observation.serverSessionId(), reload);
            return requestAutonomousAdmission(
                server, request, observedSignals, ttlNanos);
        } catch (Throwable failure) {
            errorCount.incrementAndGet();
            return bridgeFailure(failure);
        }
    }

    private AutonomousAdmissionReservationResult requestAutonomousAdmission(
            MinecraftServer server,
            AutonomousExperimentAdmissionRequest request,
            ExperimentSelectionSignals observedSignals,
            long ttlNanos
    ) {
        try {
            return autonomousAdmissionGate.request(
                request, observedSignals, () -> {
                    ExperimentRuntimeObservation freshObservation =
                            currentObservation(server);
                    if (freshObservation == null
                            || !freshObservation.lifecycleActive()) {
                        return null;
                    }
                    long freshReload = Math.max(0L, reloadEpoch.getAsLong());
                    return new AutonomousExperimentAdmissionGate.FreshInputs(
                            coordinator.coherentDecisionInputSnapshot(),
                            captureFbbAdmissionContext(server),
                            coordinator.admissionFacts(),
                            freshObservation.serverSessionId(),
                            freshReload);
                }, ttlNanos);
        } catch (Throwable failure) {
            // Failures become a BLOCKED result instead of propagating to the orchestrator
            // callback.
            errorCount.incrementAndGet();
            return bridgeFailure(failure);
        }
    }

    private void evaluateAutonomousOpportunity(MinecraftServer server) {
        // Order matters: a generated execution already armed is advanced first, then surveillance
        // runs, and new opportunities are sought only when no autonomous experiment is active.
        try {
            // Advance an existing reservation before looking for a new opportunity.
            evaluateGeneratedExperimentalExecution(server);
            evaluateNaturalTrustedSurveillanceEnrollment(server);
            // An active autonomous experiment stops this pass after execution and surveillance, so
            // no second reservation is requested alongside it.
            if (coordinator.autonomousExperimentActive()) {
                return;
            }
            // Captured once and shared by the built-in orchestrator and the generative promotion.
            ExperimentOpportunityDetector.Inputs inputs =
                captureOpportunityInputs(server);
            // The orchestrator gets stillExact to confirm its selection against fresh state and
            // the private request method to reserve it.
            opportunityOrchestrator.evaluate(
                new AutonomousExperimentOpportunityOrchestrator.Inputs(
                    inputs,
                    (detection, selection, opportunity) ->
                        stillExact(server, detection, selection, opportunity),
                    (request, signals, ttl) ->
                        requestAutonomousAdmission(
                            server, request, signals, ttl),
                    AUTONOMOUS_RESERVATION_TTL_NANOS));
            // The arm boundary runs after the built-in orchestrator and before the generated
            // candidates are scanned.
            evaluateGeneratedArmBoundary(server);
            evaluateGeneratedAutonomousOpportunity(server);
            evaluateGenerativeCandidatePromotion(server, inputs);
        } catch (Throwable failure) {
            errorCount.incrementAndGet();
        }
    }

    /**
     * Registers the children the four preview bridges derive from stable-positive knowledge of
     * their parents in the current context. Only while the coordinator is idle: an append moves
     * the registry's chain head, which cancels a pending or armed generated reservation for good.
     * The orchestrator promotes one chain per call, so each chain goes in its own call.
     */
    private void evaluateGenerativeCandidatePromotion(
            MinecraftServer server, ExperimentOpportunityDetector.Inputs inputs
    ) throws IOException {
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        // Promotion needs a configured registry and an operationally idle coordinator.
        if (registrySource == null || !coordinator.operationallyIdle()) {
            return;
        }
        CurrentDecisionContext current = inputs.currentContext();
        // Throws on a degraded registry or an undescribed context, which ends the whole
        // evaluateAutonomousOpportunity pass through its catch.
        GenerativeOpportunityCapture capture =
                detectGenerativeExperimentOpportunities(server, current);
        // Each parent these FBB bridges accept, built-in or generated, is of the pilot's action.
        String actionId = FriendlyByteBufPilotIntervention.ACTION_ID;
        // current was already checked as DESCRIBED by the capture above, so its target is
        // available here.
        TargetIdentity.Subsystem subsystem = current.target().subsystem();
        // All four previews are computed before any promotion, from the same coherent snapshot,
        // detection and strategies. The refinement preview receives empty constraint sets and a
        // count of 1.
        List<Map.Entry<String, RuntimeOptimizationHypothesisBridge.Result>> previews = List.of(
            Map.entry(RuntimeVarintPrimitiveAddPreviewBridge.ADAPTER_IDENTITY,
                varintPrimitiveAddPreview.evaluate(inputs.coherent(), current,
                    capture.detection(), capture.strategies(), actionId, subsystem).delegate()),
            Map.entry(RuntimeParameterRefinementPreviewBridge.ADAPTER_IDENTITY,
                parameterRefinementPreview.evaluate(inputs.coherent(), current,
                    capture.detection(), capture.strategies(),
                    new StrategyMutationConstraints(Set.of(), Set.of(), Set.of(), Set.of(), 1),
                    actionId, subsystem).delegate()),
            Map.entry(RuntimeVarintPrimitiveRemovePreviewBridge.ADAPTER_IDENTITY,
                varintPrimitiveRemovePreview.evaluate(inputs.coherent(), current,
                    capture.detection(), capture.strategies(), actionId, subsystem).delegate()),
            Map.entry(RuntimeFbbTraitRecombinationPreviewBridge.ADAPTER_IDENTITY,
                fbbTraitRecombinationPreview.evaluate(inputs.coherent(), current,
                    capture.detection(), capture.strategies(), actionId, subsystem).delegate()));
        // When m_6982_ is true the side is DEDICATED_SERVER, otherwise CLIENT.
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side = server.m_6982_()
            ? CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.DEDICATED_SERVER
            : CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.CLIENT;
        RuntimeGenerativeCandidatePromotionOrchestrator.RuntimeState initial =
            generativeRuntimeState(inputs);
        // The recapture rebuilds the full opportunity inputs. A checked IOException is rewrapped
        // because Supplier cannot throw it.
        Supplier<RuntimeGenerativeCandidatePromotionOrchestrator.RuntimeState> recapture = () -> {
            try {
                return generativeRuntimeState(captureOpportunityInputs(server));
            } catch (IOException failure) {
                throw new IllegalStateException("runtime state unavailable", failure);
            }
        };
        for (Map.Entry<String, RuntimeOptimizationHypothesisBridge.Result> preview : previews) {
            RuntimeOptimizationHypothesisBridge.Result result = preview.getValue();
            // Example: a preview with three chains gives three orchestrate calls, each wrapping a
            // single-chain Result, with chain indexes 0, 1 and 2 in the PromotionContext. A new
            // default catalog is built for each call.
            for (int i = 0; i < result.chains().size(); i++) {
                generativePromotion.orchestrate(
                    new RuntimeOptimizationHypothesisBridge.Result(result.status(),
                        result.reasons(), result.previews(), List.of(result.chains().get(i))),
                    initial, recapture,
                    new RuntimeGenerativeCandidatePromotionOrchestrator.PromotionContext(
                        0, 0, i, side, preview.getKey()),
                    registrySource.get(), CandidateCatalog.modernDefaults());
            }
        }
    }

    private static RuntimeGenerativeCandidatePromotionOrchestrator.RuntimeState
    generativeRuntimeState(ExperimentOpportunityDetector.Inputs in) {
        // The generation id and session id are rendered as decimal strings; the remaining fields
        // are identity strings taken from the same inputs.
        return RuntimeGenerativeCandidatePromotionOrchestrator.RuntimeState.create(
            in.coherent().ready(), Long.toString(in.coherent().generationId()),
            ModernDecisionEvidence.coherentSourceIdentity(in.coherent().sources()),
            in.runtimeBinding().bindingIdentity(), in.currentContext().canonicalIdentity(),
            Long.toString(in.runtime().serverSessionId()), in.runtime().reloadEpoch());
    }

    private void evaluateNaturalTrustedSurveillanceEnrollment(
            MinecraftServer server
    ) {
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        Supplier<CandidateCatalog> catalogSource = generatedCatalog;
        if (registrySource == null || catalogSource == null) {
            return;
        }
        // Two captures are taken back to back; ownership receives both and the other bridges use
        // the second.
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured =
                captureGeneratedOpportunity(server, registrySource, catalogSource);
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current =
                captureGeneratedOpportunity(server, registrySource, catalogSource);
        latestNaturalTrustedSurveillanceEnrollment =
                naturalTrustedSurveillanceEnrollment.evaluate(current, coordinator);
        // The replay wiring is fetched once and passed to ownership, windows and observation.
        CanonicalModernExecutorWiring wiring =
                EvriVel.modernExecutorWiringForReplay();
        latestNaturalTrustedSurveillanceOwnership =
                naturalTrustedSurveillanceOwnership.evaluate(
                        captured, current, coordinator, wiring);
        latestNaturalTrustedSurveillanceWindowOpen =
                naturalTrustedSurveillanceWindows.evaluate(
                        current, coordinator, wiring);
        // The observation bridge receives the current runtime observation, which may be null after
        // a stop.
        latestNaturalTrustedSurveillanceObservation =
                naturalTrustedSurveillanceObservation.evaluate(
                        current,
                        currentObservation(server),
                        coordinator,
                        wiring);
                // These stages run in a fixed order and each reads the latest result written by
                // the stage before it, so one pass can move from committed evidence through
                // preflight, reservation and arm to start.
                commitPendingNaturalTrustedSurveillanceEvidence();
                evaluateSurveillanceCausalRevalidationAdmissionPreflight(server);
                evaluateSurveillanceCausalRevalidationReservation(server);
                evaluateSurveillanceCausalRevalidationArm(server);
                evaluateSurveillanceCausalRevalidationStart(server);
    }

    public Optional<NaturalTrustedSurveillanceEnrollmentRuntimeBridge.Result>
    latestNaturalTrustedSurveillanceEnrollment() {
        return Optional.ofNullable(latestNaturalTrustedSurveillanceEnrollment);
    }

    public Optional<NaturalTrustedSurveillanceOwnershipRuntimeBridge.Result>
    latestNaturalTrustedSurveillanceOwnership() {
        return Optional.ofNullable(latestNaturalTrustedSurveillanceOwnership);
    }

    public Optional<NaturalTrustedSurveillanceWindowOpenRuntimeBridge.Result>
    latestNaturalTrustedSurveillanceWindowOpen() {
        return Optional.ofNullable(latestNaturalTrustedSurveillanceWindowOpen);
    }

    public Optional<NaturalTrustedSurveillanceObservationRuntimeBridge.Result>
    latestNaturalTrustedSurveillanceObservation() {
        return Optional.ofNullable(latestNaturalTrustedSurveillanceObservation);
    }

    private void commitPendingNaturalTrustedSurveillanceEvidence() {
        List<NaturalTrustedSurveillanceObservationRuntimeBridge.ClosedObservation>
                pending = naturalTrustedSurveillanceObservation
                .pendingClosedObservations();
        // With no closed observations the projections and intent keep their previous values.
        if (pending.isEmpty()) {
            return;
        }
        java.nio.file.Path evidencePath = journalPath.get()
                .toAbsolutePath().normalize()
                .resolveSibling("surveillance-runtime-evidence.jsonl");
        // One store object serves the whole batch.
        DurableSurveillanceRuntimeEvidenceStore store =
                new DurableSurveillanceRuntimeEvidenceStore(evidencePath);
        for (NaturalTrustedSurveillanceObservationRuntimeBridge.ClosedObservation
                completed : pending) {
            ProductiveSurveillanceRuntimeEvidenceCommitBridge.Result committed =
                    surveillanceEvidenceCommitBridge.commit(
                            completed.payload(), completed.close(), store);
            // Overwritten for each item, so after the loop it holds the last item's commit result.
            latestProductiveSurveillanceRuntimeEvidenceCommit = committed;
            // Both newly committed and already committed evidence continue to the longitudinal
            // comparison, so an observation that was written before but not acknowledged is still
            // processed.
            if (committed.status()
                    == ProductiveSurveillanceRuntimeEvidenceCommitBridge
                            .Status.COMMITTED
                    || committed.status()
                            == ProductiveSurveillanceRuntimeEvidenceCommitBridge
                            .Status.ALREADY_COMMITTED) {
                latestProductiveSurveillanceLongitudinalComparison =
                        surveillanceLongitudinalComparisonBridge.evaluate(
                                committed, store);
                // Only a ready comparison produces longitudinal evidence, stored in a separate
                // file beside the runtime evidence.
                if (latestProductiveSurveillanceLongitudinalComparison.status()
                        == ProductiveSurveillanceLongitudinalComparisonBridge
                                .Status.COMPARISON_READY) {
                    java.nio.file.Path longitudinalPath = evidencePath
                            .resolveSibling(
                                    "surveillance-longitudinal-evidence.jsonl");
                    DurableSurveillanceLongitudinalEvidenceStore
                            longitudinalStore =
                            new DurableSurveillanceLongitudinalEvidenceStore(
                                    longitudinalPath);
                    latestProductiveSurveillanceLongitudinalEvidenceCommit =
                            surveillanceLongitudinalEvidenceCommitBridge
                                    .commit(
                                            latestProductiveSurveillanceLongitudinalComparison,
                                            longitudinalStore);
                    /*
                     * Projections are derived only after a durable longitudinal
                     * commit.
                     */
                    if (latestProductiveSurveillanceLongitudinalEvidenceCommit.status()
                            == ProductiveSurveillanceLongitudinalEvidenceCommitBridge
                                    .Status.COMMITTED
                            || latestProductiveSurveillanceLongitudinalEvidenceCommit.status()
                                    == ProductiveSurveillanceLongitudinalEvidenceCommitBridge
                                            .Status.ALREADY_COMMITTED) {
                                // readStrict can throw IOException, which this try catches
                                // together with runtime failures.
                                try {
                                DurableSurveillanceLongitudinalEvidenceStore.Snapshot
                                        longitudinalSnapshot =
                                        longitudinalStore.readStrict();
                                // History and uncertainty are projected from the same strict
                                // snapshot and the just-committed evidence.
                                latestSurveillanceLongitudinalHistoryProjection =
                                        surveillanceLongitudinalHistoryProjection
                                                .project(longitudinalSnapshot,
                                                        latestProductiveSurveillanceLongitudinalEvidenceCommit
                                                                .evidence());
                                latestSurveillanceLongitudinalUncertaintyProjection =
                                        surveillanceLongitudinalUncertaintyProjection
                                                .project(longitudinalSnapshot,
                                                        latestProductiveSurveillanceLongitudinalEvidenceCommit
                                                                .evidence());
                                // The preflight reads the history projection, and the envelope
                                // then binds history, uncertainty and preflight together; the
                                // intent derives only from that envelope.
                                latestSurveillanceRegressionQualificationPreflight =
                                        surveillanceRegressionQualificationPreflight
                                                .evaluate(latestSurveillanceLongitudinalHistoryProjection);
                                latestSurveillanceRegressionQualificationEnvelope =
                                        surveillanceRegressionQualificationEnvelope
                                                .bind(latestSurveillanceLongitudinalHistoryProjection,
                                                        latestSurveillanceLongitudinalUncertaintyProjection,
                                                        latestSurveillanceRegressionQualificationPreflight);
                                        latestSurveillanceCausalRevalidationIntent =
                                                surveillanceCausalRevalidationIntentBridge
                                                        .evaluate(latestSurveillanceRegressionQualificationEnvelope);
                                } catch (java.io.IOException | RuntimeException ignored) {
                                /* A projection fault clears the derived results. */
                                latestSurveillanceLongitudinalHistoryProjection = null;
                                latestSurveillanceLongitudinalUncertaintyProjection = null;
                                latestSurveillanceRegressionQualificationPreflight = null;
                                latestSurveillanceRegressionQualificationEnvelope = null;
                                        latestSurveillanceCausalRevalidationIntent = null;
                                        latestSurveillanceCausalRevalidationAdmissionPreflight = null;
                                }
                    }
                }
                // Acknowledged after a committed or already committed write, whether or not the
                // longitudinal steps succeeded.
                naturalTrustedSurveillanceObservation.acknowledgeDurable(
                        completed.payload().windowIdentity(),
                        completed.payload().canonicalPayloadHash());
            } else if (committed.status()
                    == ProductiveSurveillanceRuntimeEvidenceCommitBridge
                            .Status.CONFLICT
                    || committed.status()
                            == ProductiveSurveillanceRuntimeEvidenceCommitBridge
                            .Status.BLOCKED) {
                // Conflicting or blocked evidence is also acknowledged. Statuses other than these
                // four leave the observation unacknowledged.
                naturalTrustedSurveillanceObservation.acknowledgeDurable(
                        completed.payload().windowIdentity(),
                        completed.payload().canonicalPayloadHash());
            }
        }
    }

    private void evaluateSurveillanceCausalRevalidationAdmissionPreflight(
            MinecraftServer server) {
        SurveillanceCausalRevalidationIntentBridge.Result source =
                latestSurveillanceCausalRevalidationIntent;
        // Without an intent the preflight is cleared, which in turn clears the reservation, arm
        // and start stages later in the same pass.
        if (source == null) {
            latestSurveillanceCausalRevalidationAdmissionPreflight = null;
            return;
        }
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        Supplier<CandidateCatalog> catalogSource = generatedCatalog;
        if (registrySource == null || catalogSource == null) {
            latestSurveillanceCausalRevalidationAdmissionPreflight = null;
            return;
        }
        try {
            // Two successive captures are passed as captured and current so the bridge can compare
            // them.
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured =
                    captureGeneratedOpportunity(
                            server, registrySource, catalogSource);
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current =
                    captureGeneratedOpportunity(
                            server, registrySource, catalogSource);
            latestSurveillanceCausalRevalidationAdmissionPreflight =
                    surveillanceCausalRevalidationAdmissionPreflight.evaluate(
                            source,
                            captured,
                            current,
                            coordinator,
                            physicalProbe);
        } catch (RuntimeException failure) {
            latestSurveillanceCausalRevalidationAdmissionPreflight = null;
        }
    }

    private void evaluateSurveillanceCausalRevalidationReservation(
            MinecraftServer server) {
        SurveillanceCausalRevalidationIntentBridge.Result source =
                latestSurveillanceCausalRevalidationIntent;
        SurveillanceCausalRevalidationAdmissionPreflight.Result preflight =
                latestSurveillanceCausalRevalidationAdmissionPreflight;
        if (source == null
                || source.intent() == null
                || preflight == null) {
            latestSurveillanceCausalRevalidationReservation = null;
            return;
        }
        SurveillanceCausalRevalidationReservationBridge.Result existing =
                latestSurveillanceCausalRevalidationReservation;
        // A ready reservation for the same intent is kept when the coordinator still holds the
        // same request, lease identity and lease generation. Otherwise it is reserved again, so an
        // expired or replaced lease is noticed on the next pass.
        if (existing != null
                && existing.status()
                        == SurveillanceCausalRevalidationReservationBridge.Status
                                .RESERVATION_READY
                && existing.intentIdentity().equals(source.intent().identity())) {
            ExperimentCoordinator.AutonomousAdmissionSnapshot snapshot =
                    coordinator.autonomousAdmissionSnapshot();
            if (snapshot.present()
                    && snapshot.requestIdentity().equals(
                            existing.requestIdentity())
                    && snapshot.leaseIdentity().equals(
                            existing.leaseIdentity())
                    && snapshot.leaseGeneration()
                            == existing.leaseGeneration()) {
                return;
            }
        }
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        Supplier<CandidateCatalog> catalogSource = generatedCatalog;
        if (registrySource == null || catalogSource == null) {
            latestSurveillanceCausalRevalidationReservation = null;
            return;
        }
        try {
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured =
                    captureGeneratedOpportunity(
                            server, registrySource, catalogSource);
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current =
                    captureGeneratedOpportunity(
                            server, registrySource, catalogSource);
            latestSurveillanceCausalRevalidationReservation =
                    surveillanceCausalRevalidationReservationBridge.reserve(
                            source,
                            preflight,
                            captured,
                            current,
                            coordinator,
                            physicalProbe,
                            AUTONOMOUS_RESERVATION_TTL_NANOS);
        } catch (RuntimeException failure) {
            latestSurveillanceCausalRevalidationReservation = null;
        }
    }

    private void evaluateSurveillanceCausalRevalidationArm(
            MinecraftServer server) {
        SurveillanceCausalRevalidationIntentBridge.Result source =
                latestSurveillanceCausalRevalidationIntent;
        SurveillanceCausalRevalidationReservationBridge.Result reservation =
                latestSurveillanceCausalRevalidationReservation;
        if (source == null
                || source.intent() == null
                || reservation == null) {
            latestSurveillanceCausalRevalidationArm = null;
            return;
        }
        SurveillanceCausalRevalidationArmBridge.Result existing =
                latestSurveillanceCausalRevalidationArm;
        // An armed result is reused only when it matches the current intent, request, lease and
        // generation and the coordinator reports that lease as armed and consumed; any difference
        // leads to arming again.
        if (existing != null
                && existing.armed()
                && existing.intentIdentity().equals(source.intent().identity())
                && existing.requestIdentity().equals(
                        reservation.requestIdentity())
                && existing.leaseIdentity().equals(reservation.leaseIdentity())
                && existing.leaseGeneration() == reservation.leaseGeneration()) {
            ExperimentCoordinator.AutonomousAdmissionSnapshot snapshot =
                    coordinator.autonomousAdmissionSnapshot();
            if (snapshot.present()
                    && snapshot.armed()
                    && snapshot.leaseConsumed()
                    && snapshot.requestIdentity().equals(
                            existing.requestIdentity())
                    && snapshot.leaseIdentity().equals(
                            existing.leaseIdentity())
                    && snapshot.leaseGeneration()
                            == existing.leaseGeneration()) {
                return;
            }
        }
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        Supplier<CandidateCatalog> catalogSource = generatedCatalog;
        if (registrySource == null || catalogSource == null) {
            latestSurveillanceCausalRevalidationArm = null;
            return;
        }
        try {
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured =
                    captureGeneratedOpportunity(
                            server, registrySource, catalogSource);
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current =
                    captureGeneratedOpportunity(
                            server, registrySource, catalogSource);
            latestSurveillanceCausalRevalidationArm =
                    surveillanceCausalRevalidationArmBridge.arm(
                            source,
                            reservation,
                            captured,
                            current,
                            coordinator,
                            physicalProbe);
        } catch (RuntimeException failure) {
            latestSurveillanceCausalRevalidationArm = null;
        }
    }

    /**
     * Starts the causal revalidation experiment once its intent, reservation and
     * arm are all present, using the FBB runtime sources.
     */
    private void evaluateSurveillanceCausalRevalidationStart(
            MinecraftServer server) {
        SurveillanceCausalRevalidationIntentBridge.Result causalSource =
                latestSurveillanceCausalRevalidationIntent;
        SurveillanceCausalRevalidationReservationBridge.Result reservation =
                latestSurveillanceCausalRevalidationReservation;
        SurveillanceCausalRevalidationArmBridge.Result arm =
                latestSurveillanceCausalRevalidationArm;
        // Every earlier stage must be present and the arm must report armed; otherwise the start
        // result is cleared.
        if (causalSource == null
                || causalSource.intent() == null
                || reservation == null
                || arm == null
                || !arm.armed()) {
            latestSurveillanceCausalRevalidationStart = null;
            return;
        }
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        Supplier<CandidateCatalog> catalogSource = generatedCatalog;
        if (registrySource == null || catalogSource == null) {
            latestSurveillanceCausalRevalidationStart = null;
            return;
        }
        try {
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured =
                    captureGeneratedOpportunity(
                            server, registrySource, catalogSource);
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current =
                    captureGeneratedOpportunity(
                            server, registrySource, catalogSource);
            // An observation that disappeared between the checks clears the start result.
            ExperimentRuntimeObservation observation =
                    currentObservation(server);
            if (observation == null) {
                latestSurveillanceCausalRevalidationStart = null;
                return;
            }
            FbbCanonicalRuntimeContext.RuntimeFacts facts =
                    runtimeFacts(server, observation);
            // Unlike the reservation and arm stages, this stage does not reuse its previous
            // result, so start is invoked on every pass that reaches here. The experiment factory
            // builds FBB candidate experiments from the runtime facts captured just above.
            latestSurveillanceCausalRevalidationStart =
                    surveillanceCausalRevalidationStartBridge.start(
                            causalSource,
                            reservation,
                            arm,
                            captured,
                            current,
                            coordinator,
                            physicalProbe,
                            (id, candidate) ->
                                    FbbCanonicalRuntimeContext.experimentForCandidate(
                                            id, facts, candidate),
                            source(server).sources(),
                            DeterministicExperimentConfig.fbbPilotDefaults(),
                            journalPath.get());
        } catch (RuntimeException failure) {
            latestSurveillanceCausalRevalidationStart = null;
        }
    }

    /**
     * The getters from here down wrap the corresponding volatile fields; each returns empty while
     * its stage has not run or after it was cleared.
     */
    public Optional<ProductiveSurveillanceRuntimeEvidenceCommitBridge.Result>
    latestProductiveSurveillanceRuntimeEvidenceCommit() {
        return Optional.ofNullable(latestProductiveSurveillanceRuntimeEvidenceCommit);
    }

    public Optional<ProductiveSurveillanceLongitudinalComparisonBridge.Result>
    latestProductiveSurveillanceLongitudinalComparison() {
        return Optional.ofNullable(latestProductiveSurveillanceLongitudinalComparison);
    }

    public Optional<ProductiveSurveillanceLongitudinalEvidenceCommitBridge.Result>
    latestProductiveSurveillanceLongitudinalEvidenceCommit() {
        return Optional.ofNullable(latestProductiveSurveillanceLongitudinalEvidenceCommit);
    }

    public Optional<SurveillanceLongitudinalHistoryProjection.Result>
    latestSurveillanceLongitudinalHistoryProjection() {
        return Optional.ofNullable(latestSurveillanceLongitudinalHistoryProjection);
    }

    public Optional<SurveillanceRegressionQualificationPreflight.Result>
    latestSurveillanceRegressionQualificationPreflight() {
        return Optional.ofNullable(latestSurveillanceRegressionQualificationPreflight);
    }

    public Optional<SurveillanceLongitudinalUncertaintyProjection.Result>
    latestSurveillanceLongitudinalUncertaintyProjection() {
        return Optional.ofNullable(latestSurveillanceLongitudinalUncertaintyProjection);
    }

    public Optional<SurveillanceRegressionQualificationEnvelope.Result>
    latestSurveillanceRegressionQualificationEnvelope() {
        return Optional.ofNullable(latestSurveillanceRegressionQualificationEnvelope);
    }

    public Optional<SurveillanceCausalRevalidationIntentBridge.Result>
    latestSurveillanceCausalRevalidationIntent() {
        return Optional.ofNullable(latestSurveillanceCausalRevalidationIntent);
    }

    public Optional<SurveillanceCausalRevalidationAdmissionPreflight.Result>
    latestSurveillanceCausalRevalidationAdmissionPreflight() {
        return Optional.ofNullable(latestSurveillanceCausalRevalidationAdmissionPreflight);
    }

    public Optional<SurveillanceCausalRevalidationReservationBridge.Result>
    latestSurveillanceCausalRevalidationReservation() {
        return Optional.ofNullable(
                latestSurveillanceCausalRevalidationReservation);
    }

    public Optional<SurveillanceCausalRevalidationArmBridge.Result>
    latestSurveillanceCausalRevalidationArm() {
        return Optional.ofNullable(latestSurveillanceCausalRevalidationArm);
    }

    public Optional<SurveillanceCausalRevalidationStartBridge.Result>
    latestSurveillanceCausalRevalidationStart() {
        return Optional.ofNullable(
                latestSurveillanceCausalRevalidationStart);
    }

    public Optional<SurveillanceCausalRevalidationCompletionBindingBridge.Result>
    latestSurveillanceCausalRevalidationCompletionBinding() {
        return Optional.ofNullable(
                latestSurveillanceCausalRevalidationCompletionBinding);
    }

    public Optional<SurveillanceCausalRegressionQualificationBridge.Result>
    latestSurveillanceCausalRegressionQualification() {
        return Optional.ofNullable(latestSurveillanceCausalRegressionQualification);
    }

    public Optional<SurveillanceCausalRegressionExistingResponseReviewBridge.Result>
    latestSurveillanceCausalRegressionResponseReview() {
        return Optional.ofNullable(latestSurveillanceCausalRegressionResponseReview);
    }

    public Optional<SurveillanceCausalRegressionExistingResponseCommitBridge.Result>
    latestSurveillanceCausalRegressionResponseCommit() {
        return Optional.ofNullable(latestSurveillanceCausalRegressionResponseCommit);
    }

    public Optional<NaturalSurveillanceCorrectiveSelfHealingRuntimeBridge.Result>
    latestNaturalSurveillanceCorrectiveSelfHealing() {
        return Optional.ofNullable(latestNaturalSurveillanceCorrectiveSelfHealing);
        }

        public Optional<GeneratedCorrectiveChildAutonomousReentryBridge.Result>
        latestNaturalSurveillanceCorrectiveAutonomousReentry() {
        return Optional.ofNullable(latestNaturalSurveillanceCorrectiveAutonomousReentry);
    }

    public Optional<NaturalGeneratedCompletedOutcomeRuntimeBridge.Result>
    latestNaturalGeneratedCompletedOutcome() {
        return Optional.ofNullable(latestNaturalGeneratedCompletedOutcome);
    }

        public Optional<NaturalCorrectiveCompletedOutcomeRuntimeBridge.Result>
        latestNaturalCorrectiveCompletedOutcome() {
            return Optional.ofNullable(latestNaturalCorrectiveCompletedOutcome);
    }

    private void evaluateGeneratedAutonomousOpportunity(MinecraftServer server) {
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        Supplier<CandidateCatalog> catalogSource = generatedCatalog;
        if (registrySource == null || catalogSource == null) {
            return;
        }
        // One registry object is used for the scan; each candidate's capture reads the suppliers
        // again.
        GeneratedCandidateRegistry registry = registrySource.get();
        if (registry == null) {
            return;
        }
        int inspected = 0;
        for (GeneratedCandidateRegistration registration :
                registry.snapshot().registrations().values()) {
            // Example: with 40 registrations, the first 32 are evaluated in snapshot order and the
            // rest wait for a later pass.
            if (inspected++ >= 32) {
                // Bounds the work done in one pass over a large registry.
                return;
            }
            String candidateId = registration.candidate().candidateId().value();
            try {
                GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial =
                        captureGeneratedOpportunity(
                                server, registrySource, catalogSource, candidateId);
                // Each candidate gets an initial capture, a recapture supplier and the shared
                // generated admission request path.
                GeneratedCandidateAutonomousOpportunityOrchestrator.Result result =
                        generatedOpportunityOrchestrator.evaluateCandidate(
                        new GeneratedCandidateAutonomousOpportunityOrchestrator.Inputs(
                                initial,
                                () -> captureGeneratedOpportunity(
                                        server, registrySource, catalogSource, candidateId),
                                (candidateRegistration, opportunity, selection, request, ttl) ->
                                        requestGeneratedAutonomousAdmission(
                                                server,
                                                registrySource,
                                                catalogSource,
                                                candidateRegistration,
                                                opportunity,
                                                selection,
                                                request,
                                                ttl),
                                AUTONOMOUS_RESERVATION_TTL_NANOS),
                        registration.candidate().candidateId());
                // The pass stops once a candidate has requested admission or a reservation is
                // pending, so later candidates are not evaluated while one is outstanding.
                if (result.status()
                        == GeneratedCandidateAutonomousOpportunityOrchestrator
                        .Status.ADMISSION_REQUESTED
                        || result.pendingReservationPresent()) {
                    return;
                }
            } catch (RuntimeException ignored) {
                // A failure on one candidate only skips that candidate.
            }
        }
    }

    /**
     * Captures the exact requested target from the server runtime and falls back
     * to the client resolver when the server cannot describe it.
     */
    private CurrentDecisionContext captureExactGeneratedRuntimeContext(
            MinecraftServer server, String targetKey, String groupKey) {
        try {
            // Only IllegalStateException triggers the client fallback; other exceptions from the
            // server capture propagate.
            return captureGeneratedRuntimeContext(server, targetKey, groupKey);
        } catch (IllegalStateException serverUnavailable) {
            ClientGeneratedContextResolver resolver =
                    clientGeneratedContextResolver;
            if (resolver == null) {
                throw serverUnavailable;
            }
            CurrentDecisionContext client =
                    resolver.capture(targetKey, groupKey);
            // The client context must be described, carry an environment and a target, come from
            // the client runtime side on the CLIENT_MAIN thread role, and match both keys exactly.
            if (client != null
                    && client.availability()
                            == CurrentDecisionContext.Availability.DESCRIBED
                    && client.environment() != null
                    && client.target() != null
                    && ClientObservedTargetRuntimeContext.RUNTIME_SIDE.equals(
                            client.environment().side())
                    && "CLIENT_MAIN".equals(
                            client.environment().threadRole())
                    && targetKey.equals(client.target().targetKey().value())
                    && groupKey.equals(client.target().groupKey().value())) {
                return client;
            }
            // An unusable client result rethrows the server's original exception, so the caller
            // sees why the server capture failed.
            throw serverUnavailable;
        }
    }

    private GeneratedCandidateAutonomousOpportunityOrchestrator.Capture
    captureGeneratedOpportunity(
            MinecraftServer server,
            Supplier<GeneratedCandidateRegistry> registrySource,
            Supplier<CandidateCatalog> catalogSource
    ) {
        // A null candidate id selects the FBB admission context.
        return captureGeneratedOpportunity(
            server, registrySource, catalogSource, null);
    }

    private GeneratedCandidateAutonomousOpportunityOrchestrator.Capture
    captureGeneratedOpportunity(
            MinecraftServer server,
            Supplier<GeneratedCandidateRegistry> registrySource,
            Supplier<CandidateCatalog> catalogSource,
            String candidateId
    ) {
        // Throws when the runtime is not active, which the generated stages catch or let end their
        // pass.
        ExperimentRuntimeObservation observation = currentObservation(server);
        if (observation == null || !observation.lifecycleActive()) {
            throw new IllegalStateException("active runtime observation required");
        }
        GeneratedCandidateRegistry registry = registrySource.get();
        CandidateCatalog catalog = catalogSource.get();
        if (registry == null || catalog == null) {
            throw new IllegalStateException("generated read models unavailable");
        }
        CurrentDecisionContext current;
        // A candidate id resolves the catalog entry's target compatibility keys, and the exact
        // runtime or client context for those keys is captured.
        if (candidateId != null && !candidateId.isBlank()) {
            GeneratedCandidateRegistration registration =
                registry.snapshot().registrations().get(candidateId);
            if (registration == null) {
                throw new IllegalStateException("generated candidate unavailable");
            }
            CandidateCatalogEntry entry = catalog.find(
                registration.candidate().candidateId()).orElse(null);
            if (entry == null) {
                throw new IllegalStateException(
                        "generated catalog definition unavailable");
            }
            current = captureExactGeneratedRuntimeContext(
                server,
                entry.targetCompatibility().targetKey().value(),
                entry.targetCompatibility().groupKey().value());
        } else {
            current = captureFbbAdmissionContext(server);
        }
        // An empty string is used when the context has no target.
        String targetKey = current.target() == null
            ? "" : current.target().targetKey().value();
        // A fresh registry snapshot is taken for the capture, separate from the one used above to
        // find the registration.
        return new GeneratedCandidateAutonomousOpportunityOrchestrator.Capture(
            registry.snapshot(),
            catalog,
            coordinator.coherentDecisionInputSnapshot(),
            current,
            targetKey,
            observation.serverSessionId(),
            Math.max(0L, reloadEpoch.getAsLong()));
    }

    private AutonomousAdmissionReservationResult requestGeneratedAutonomousAdmission(
            MinecraftServer server,
            Supplier<GeneratedCandidateRegistry> registrySource,
            Supplier<CandidateCatalog> catalogSource,
            GeneratedCandidateRegistration registration,
            GeneratedCandidateExperimentOpportunitySource.Result opportunity,
            ExperimentSelection selection,
            AutonomousExperimentAdmissionRequest request,
            long ttlNanos
    ) {
        String candidateId = registration.candidate().candidateId().value();
        // The selector, admission service and gate are built per call over the opportunity's own
        // catalog and executors, so generated candidates are judged against their selector catalog
        // rather than the built-in one.
        ModernAutonomousExperimentSelector selector =
                new ModernAutonomousExperimentSelector(
                        opportunity.selectorCatalog(), opportunity.selectorExecutors());
        ManualExperimentAdmissionDryRunService generatedAdmission =
                new ManualExperimentAdmissionDryRunService(
                        opportunity.selectorCatalog(),
                        opportunity.selectorExecutors(),
                        physicalProbe);
        AutonomousExperimentAdmissionGate gate =
                new AutonomousExperimentAdmissionGate(
                        selector, generatedAdmission, coordinator);
        AutonomousAdmissionReservationResult result = gate.request(
            request, opportunity.signals(), () -> {
                // The fresh-input supplier returns null, which the gate receives instead of fresh
                // inputs, when the registration's identity changed since the opportunity was
                // computed.
                GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh =
                    captureGeneratedOpportunity(
                        server, registrySource, catalogSource, candidateId);
                GeneratedCandidateRegistration current =
                    fresh.registry().registrations().get(candidateId);
                if (current == null
                    || !current.registrationIdentity().equals(
                        registration.registrationIdentity())) {
                    return null;
                }
                CandidateCatalogEntry entry = fresh.catalog().find(
                    current.candidate().candidateId()).orElse(null);
                // Executors hold a single binding for this candidate, or none when the catalog no
                // longer has its entry.
                CandidateExecutorRegistry executors = entry == null
                    ? new CandidateExecutorRegistry(List.of())
                    : new CandidateExecutorRegistry(List.of(
                        CandidateExecutorBinding.fromCatalog(
                            entry,
                            current.strategySpec().binding()
                                .implementationKey())));
                // The opportunity is evaluated again over fresh state; the freshness supplier lets
                // the source check the same identities again during evaluation.
                GeneratedCandidateExperimentOpportunitySource.Result freshOpportunity =
                    new GeneratedCandidateExperimentOpportunitySource().evaluate(
                        current, fresh.registry(), fresh.catalog(),
                        fresh.coherent(), fresh.current(), executors,
                        fresh.observedTargetKey(), fresh.serverSessionId(),
                        fresh.reloadEpoch(),
                        () -> GeneratedCandidateExperimentOpportunitySource.freshness(
                            current, fresh.registry(), fresh.coherent(),
                            fresh.current(), fresh.serverSessionId(),
                            fresh.reloadEpoch()));
                // Fresh inputs are given only while the opportunity is still a
                // FIRST_OBSERVABLE_TRIAL with the same opportunity, signal and selector-catalog
                // identities.
                if (freshOpportunity.status()
                        != GeneratedCandidateExperimentOpportunitySource
                        .Status.FIRST_OBSERVABLE_TRIAL
                    || !freshOpportunity.opportunityIdentity().equals(
                        opportunity.opportunityIdentity())
                    || !freshOpportunity.signals().canonicalIdentity().equals(
                        opportunity.signals().canonicalIdentity())
                    || !freshOpportunity.selectorCatalog().catalogIdentity().equals(
                        opportunity.selectorCatalog().catalogIdentity())) {
                    return null;
                }
                return new AutonomousExperimentAdmissionGate.FreshInputs(
                    freshOpportunity.selectorInput(),
                    fresh.current(),
                    coordinator.admissionFacts(),
                    fresh.serverSessionId(),
                    fresh.reloadEpoch());
            }, ttlNanos);
        if (result.status()
                == AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED) {
            // Record the provenance observed at reservation for the arm boundary;
            // on failure the reservation is cancelled.
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture =
                captureGeneratedOpportunity(
                    server, registrySource, catalogSource, candidateId);
            // If provenance cannot be recorded, the reservation is cancelled and a BLOCKED result
            // replaces the allowed one.
            try {
                String runtimeBinding = runtimeBindingIdentity(
                        server, capture.current());
                generatedArmBoundary.observeReservation(
                    registration,
                    opportunity,
                    selection,
                    request,
                    result,
                    capture,
                    runtimeBinding);
            } catch (RuntimeException failure) {
                coordinator.cancelAutonomousAdmission();
                return bridgeFailure(failure);
            }
        }
        return result;
    }

    private void evaluateGeneratedArmBoundary(MinecraftServer server) {
        // Nothing to arm until requestGeneratedAutonomousAdmission has recorded a reservation.
        if (!generatedArmBoundary.hasReservationProvenance()) {
            return;
        }
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        Supplier<CandidateCatalog> catalogSource = generatedCatalog;
        if (registrySource == null || catalogSource == null) {
            // With no configured suppliers, or no candidate in the arm snapshot, the reservation
            // is cancelled rather than left to expire.
            coordinator.cancelAutonomousAdmission();
            return;
        }
        String candidateId = generatedArmBoundary.snapshot().candidateId();
        if (candidateId == null || candidateId.isBlank()) {
            coordinator.cancelAutonomousAdmission();
            return;
        }
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current =
            captureGeneratedOpportunity(
                server, registrySource, catalogSource, candidateId);
        // The runtime binding identity is computed from the same capture the boundary evaluates.
        String runtimeBinding = runtimeBindingIdentity(server, current.current());
        // The boundary receives the coordinator's arm and cancel actions; it decides which one to
        // call after checking the seed again.
        GeneratedCandidateArmBoundary.Result result =
            generatedArmBoundary.evaluate(
            new GeneratedCandidateArmBoundary.Inputs(
                current,
                runtimeBinding,
                () -> captureGeneratedOpportunity(
                    server, registrySource, catalogSource, candidateId),
                (opportunity, selection, request, context) ->
                    revalidateGeneratedArmSeed(opportunity, request, context),
                coordinator::armAutonomousAdmission,
                coordinator::cancelAutonomousAdmission));
        // Armed provenance is handed to the execution boundary, which
        // evaluateGeneratedExperimentalExecution picks up at the start of a later pass.
        if (result.armed()) {
            generatedExecutionBoundary.observeArmed(
                    generatedArmBoundary.armedProvenanceForExecution());
        }
    }

    private void evaluateGeneratedExperimentalExecution(MinecraftServer server) {
        if (!generatedExecutionBoundary.hasArmedProvenance()) {
            return;
        }
        Supplier<GeneratedCandidateRegistry> registrySource = generatedRegistry;
        Supplier<CandidateCatalog> catalogSource = generatedCatalog;
        if (registrySource == null || catalogSource == null) {
            coordinator.cancelAutonomousAdmission();
            return;
        }
        // The execution snapshot's candidate is preferred; the arm boundary's candidate covers the
        // case where the execution boundary has not recorded one yet.
        String candidateId = generatedExecutionBoundary.snapshot().candidateId();
        if (candidateId == null || candidateId.isBlank()) {
            candidateId = generatedArmBoundary.snapshot().candidateId();
        }
        if (candidateId == null || candidateId.isBlank()) {
            coordinator.cancelAutonomousAdmission();
            return;
        }
        // Effectively final copy for the lambdas below.
        String exactCandidateId = candidateId;
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current =
            captureGeneratedOpportunity(
                server, registrySource, catalogSource, exactCandidateId);
        ExperimentRuntimeObservation observation = currentObservation(server);
        // A missing observation or target returns without cancelling, so the reservation stays in
        // place for the next pass.
        if (observation == null || current.current().target() == null) {
            return;
        }
        TargetDescriptor exactTarget = current.current().target();
        // Client-primary means the captured context came from the client runtime side.
        boolean clientPrimary =
                current.current().environment() != null
                        && ClientObservedTargetRuntimeContext.RUNTIME_SIDE.equals(
                                current.current().environment().side());
        if (clientPrimary) {
            ClientGeneratedContextResolver resolver =
                    clientGeneratedContextResolver;
            FrameMonitor frames = clientFrameMonitor;
            // A client-primary execution without the client resolver and frame monitor cannot
            // proceed, so the reservation is cancelled.
            if (resolver == null || frames == null) {
                coordinator.cancelAutonomousAdmission();
                return;
            }
            String exactTargetKey = exactTarget.targetKey().value();
            String exactGroupKey = exactTarget.groupKey().value();
            // Client sources combine frame and tick monitors with suppliers for the current
            // observation and a fresh client context for the same keys.
            DeterministicExperimentSources clientSources =
                    new RuntimeClientExperimentSources(
                                    frames,
                                    monitor,
                                    server,
                                    () -> currentObservation(server),
                                    () -> resolver.capture(exactTargetKey, exactGroupKey),
                                    current.current())
                            .sources();
            generatedExecutionBoundary.evaluate(
                    new GeneratedCandidateExperimentalExecutionBoundary.Inputs(
                            current,
                            () -> captureGeneratedOpportunity(
                                    server, registrySource, catalogSource, exactCandidateId),
                            () -> runtimeBindingIdentity(
                                    server,
                                    captureGeneratedOpportunity(
                                                    server,
                                                    registrySource,
                                                    catalogSource,
                                                    exactCandidateId)
                                            .current()),
                            (opportunity, selection, request, context) ->
                                    revalidateGeneratedArmSeed(opportunity, request, context),
                            (id, candidate) ->
                                    GeneratedObservedTargetRuntimeContext.experimentForCandidate(
                                            id,
                                            Objects.requireNonNull(
                                                    resolver.capture(exactTargetKey, exactGroupKey),
                                                    "fresh CLIENT context"),
                                            candidate,
                                            System.nanoTime()),
                            clientSources,
                            DeterministicExperimentConfig.clientFrameDefaults(),
                            journalPath.get(),
                            coordinator::startAutonomousExperiment,
                            coordinator::startAuthorizedParameterRefinementExperiment,
                            coordinator::startAuthorizedGeneratedPhysicalCapabilityExperiment,
                            coordinator::physicalDriverDescriptors,
                            coordinator::cancelAutonomousAdmission));
            // Client execution uses the client frame defaults and must not fall through to the FBB
            // server path below.
            return;
        }
        // Server path: facts and the exact target are fixed from this pass and used for candidate
        // experiments with the FBB sources and pilot defaults.
        FbbCanonicalRuntimeContext.RuntimeFacts facts =
                runtimeFacts(server, observation);
        generatedExecutionBoundary.evaluate(
                new GeneratedCandidateExperimentalExecutionBoundary.Inputs(
                        current,
                        () -> captureGeneratedOpportunity(
                                server, registrySource, catalogSource, exactCandidateId),
                        () -> runtimeBindingIdentity(
                                server,
                                captureGeneratedOpportunity(
                                                server, registrySource, catalogSource, exactCandidateId)
                                        .current()),
                        (opportunity, selection, request, context) ->
                                revalidateGeneratedArmSeed(opportunity, request, context),
                        (id, candidate) ->
                                GeneratedObservedTargetRuntimeContext
                                        .experimentForCandidate(
                                                id, facts, exactTarget, candidate),
                        source(server).sources(),
                        DeterministicExperimentConfig.fbbPilotDefaults(),
                        journalPath.get(),
                        coordinator::startAutonomousExperiment,
                        coordinator::startAuthorizedParameterRefinementExperiment,
                        coordinator::startAuthorizedGeneratedPhysicalCapabilityExperiment,
                        coordinator::physicalDriverDescriptors,
                        coordinator::cancelAutonomousAdmission));
    }

    /**
     * Binding identity for the FBB admission context.
     */
    private String runtimeBindingIdentity(MinecraftServer server) {
        return runtimeBindingIdentity(server, captureFbbAdmissionContext(server));
    }

    private String runtimeBindingIdentity(
            MinecraftServer server, CurrentDecisionContext current
    ) {
        // Client contexts derive their binding from the coherent snapshot alone; server contexts
        // build the full opportunity inputs, which also read ticks and the ledger history, to
        // obtain it.
        if (current != null
                && current.environment() != null
                && ClientObservedTargetRuntimeContext.RUNTIME_SIDE.equals(
                        current.environment().side())) {
            return ClientObservedTargetRuntimeContext.runtimeBindingIdentity(
                    coordinator.coherentDecisionInputSnapshot(), current);
        }
        try {
            return captureOpportunityInputs(server, current).runtimeBinding().bindingIdentity();
        } catch (IOException failure) {
            // The checked IOException is rewrapped so callers inside lambdas and suppliers can
            // propagate it.
            throw new IllegalStateException("runtime binding unavailable", failure);
        }
    }

    private ManualExperimentAdmissionPolicy.LeaseSeed revalidateGeneratedArmSeed(
            GeneratedCandidateExperimentOpportunitySource.Result opportunity,
            AutonomousExperimentAdmissionRequest request,
            CurrentDecisionContext current) {
        // A dry run over the opportunity's selector catalog and executors with the current context
        // and admission facts.
        ManualExperimentAdmissionDryRunService service =
            new ManualExperimentAdmissionDryRunService(
                opportunity.selectorCatalog(), opportunity.selectorExecutors(),
                physicalProbe);
        ManualExperimentAdmissionDryRunService.Result evaluated =
            service.dryRunCandidate(
                request.candidateId(),
                request.requestIdentity(),
                request.policyPurpose(),
                opportunity.selectorInput(),
                current,
                coordinator.admissionFacts());
        // The seed is returned only for an EVALUATED and allowed decision; any other outcome
        // yields null.
        return evaluated.status()
                == ManualExperimentAdmissionDryRunService.Status.EVALUATED
                && evaluated.decision().allowed()
            ? evaluated.decision().leaseSeed().orElse(null) : null;
    }

    private boolean stillExact(
            MinecraftServer server,
            ExperimentOpportunityDetection detection,
            ExperimentSelection selection,
            ExperimentSelectionSignals.Opportunity opportunity
    ) {
        try {
            // Captures fresh inputs and checks that the selected opportunity, coherent generation
            // and source, context, session, epoch and runtime binding all still equal what the
            // detection saw.
            ExperimentOpportunityDetector.Inputs fresh =
                captureOpportunityInputs(server);
            ExperimentRuntimeObservation runtime = fresh.runtime();
            String source = ModernDecisionEvidence.coherentSourceIdentity(
                fresh.coherent().sources());
            ExperimentSelectionSignals.Opportunity selected =
                detection.signals().opportunities()
                    .get(selection.proposedCandidateId().value());
            return selected != null
                && selected.equals(opportunity)
                && detection.coherentGeneration()
                    == fresh.coherent().generationId()
                && detection.coherentSourceIdentity().equals(source)
                && detection.contextIdentity().equals(
                    fresh.currentContext().canonicalIdentity())
                && detection.serverSessionId()
                    == runtime.serverSessionId()
                && detection.reloadEpoch() == runtime.reloadEpoch()
                && detection.runtimeBindingIdentity().equals(
                    fresh.runtimeBinding().bindingIdentity());
        } catch (Throwable ignored) {
            // Any failure, including an inactive runtime, counts as not exact, so the orchestrator
            // does not reserve.
            return false;
        }
    }

    private static AutonomousAdmissionReservationResult bridgeFailure(Throwable failure) {
        // A BLOCKED result with reason AUTONOMOUS_ADMISSION_BRIDGE_FAILED, empty identity strings,
        // zero and no reasons, carrying only the simple class name of the failure.
        return new AutonomousAdmissionReservationResult(
            AutonomousAdmissionReservationResult.Status.BLOCKED,
            "AUTONOMOUS_ADMISSION_BRIDGE_FAILED", "", "", "", "", 0L, "",
            List.of(), failure.getClass().getSimpleName());
    }

    public void cancelFbbPilot() {
        // Cancels with a fixed reason string, whatever the pilot's current state.
        coordinator.cancelManualFbb("validation-campaign-cancel");
    }

    /**
     * Re-runs the production semantic verifier while the runtime session for
     * this server is active.
     */
    public void refreshSemanticEvidence(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ExperimentRuntimeObservation observation;
        synchronized (lastByServer) {
            observation = lastByServer.get(server);
        }
        // Returns silently when there is no active observation for this server.
        if (observation == null || !observation.lifecycleActive()) {
            return;
        }
        semanticVerifier.verifyCurrentPilot(
                new PhysicalVectorSpec(true, false, FriendlyByteBufPilotIntervention.PILOT_CAP));
    }

    /** Latest runtime observation recorded for this server, or null. */
    public ExperimentRuntimeObservation currentObservation(
            MinecraftServer server) {
        // Every call to observe in this class passes active=true, so a stored observation is
        // active until onServerStopped removes it.
        if (server == null) {
            return null;
        }
        ExperimentRuntimeObservation observation;
        synchronized (lastByServer) {
            observation = lastByServer.get(server);
        }
        return observation;
    }

    /**
     * Admission context built from the latest active runtime observation of
     * this server.
     */
    public CurrentDecisionContext captureFbbAdmissionContext(MinecraftServer server) {
        // Unlike currentObservation, a null server throws IllegalArgumentException and a missing
        // observation throws IllegalStateException.
        if (server == null) {
            throw new IllegalArgumentException("server is required");
        }
        ExperimentRuntimeObservation observation;
        synchronized (lastByServer) {
            observation = lastByServer.get(server);
        }
        if (observation == null || !observation.lifecycleActive()) {
            throw new IllegalStateException(
                    "active FBB runtime observation is required");
        }
        return FbbCanonicalRuntimeContext.current(
                runtimeFacts(server, observation));
    }

    /**
     * Operator command entry for arming the FBB pilot. Admission is evaluated
     * server-side from current evidence.
     */
    public ExperimentCoordinator.ManualArmResult armFbbPilot(MinecraftServer server) {
        try {
            ExperimentRuntimeObservation observation = observe(server, true);
            // Without a tick session the arm is rejected before any admission is evaluated.
            if (observation == null) {
                return new ExperimentCoordinator.ManualArmResult(
                        ExperimentCoordinator.ManualArmStatus.REJECTED_INVALID_SESSION,
                        0L,
                        "",
                        "server tick session is unavailable");
            }
            // Makes sure sources exist for the pilot before arming.
            source(server);
            String requestId = "fbb-command-" + commandArmSequence.incrementAndGet();
            // Facts are captured once, so every pilot context the arm creates uses the runtime
            // facts from arm time.
            FbbCanonicalRuntimeContext.RuntimeFacts facts =
                    runtimeFacts(server, observation);
            // The gate evaluates admission through the first supplier and, given a seed, arms the
            // coordinator with the observation, current exposure, context factory and a supplier
            // that checks the lease seed again later.
            return commandGate.arm(
                    () -> evaluateFbbAdmission(server, requestId),
                    seed -> coordinator.armManualFbb(
                            observation,
                            Math.max(0L, exposure.getAsLong()),
                            id -> RuntimeFbbPilotContextFactory.create(id, facts),
                            seed,
                            () -> currentLeaseSeed(server, requestId)));
        } catch (Throwable ignored) {
            // Any failure is counted and reported as an invalid session with a message naming the
            // bridge.
            errorCount.incrementAndGet();
            return new ExperimentCoordinator.ManualArmResult(
                    ExperimentCoordinator.ManualArmStatus.REJECTED_INVALID_SESSION,
                    0L,
                    "",
                    "runtime bridge could not prepare the manual arm");
        }
    }

    private ManualExperimentAdmissionPolicy.Decision evaluateFbbAdmission(
            MinecraftServer server, String requestId
    ) {
        ManualExperimentAdmissionDryRunService.Result result =
                admission.dryRun(
                        "fbb-pilot",
                        requestId,
                        ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_CONTROLLED_TRIAL,
                        coordinator.coherentDecisionInputSnapshot(),
                        captureFbbAdmissionContext(server),
                        coordinator.admissionFacts());
        // The admission result is recorded on the coordinator whatever its status.
        coordinator.recordCommandAdmission("fbb-pilot", result);
        // Only an EVALUATED result yields a decision; other statuses return null.
        return result.status()
                == ManualExperimentAdmissionDryRunService.Status.EVALUATED
                ? result.decision() : null;
    }

    private ManualExperimentAdmissionPolicy.LeaseSeed currentLeaseSeed(
            MinecraftServer server, String requestId
    ) {
        ManualExperimentAdmissionDryRunService.Result result =
                admission.dryRun(
                        "fbb-pilot",
                        requestId,
                        ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_CONTROLLED_TRIAL,
                        coordinator.coherentDecisionInputSnapshot(),
                        captureFbbAdmissionContext(server),
                        coordinator.admissionFacts());
        // The same dry run as evaluateFbbAdmission, but recorded as a fresh revalidation rather
        // than as a command admission.
        coordinator.recordFreshAdmissionRevalidation("fbb-pilot", result);
        ManualExperimentAdmissionPolicy.Decision decision =
                result.status() == ManualExperimentAdmissionDryRunService.Status.EVALUATED
                        ? result.decision() : null;
        // A seed is returned only for an allowed decision.
        return decision != null && decision.allowed()
                ? decision.leaseSeed().orElse(null) : null;
    }

    private ExperimentRuntimeObservation observe(MinecraftServer server, boolean active) {
        try {
            // Only the session id and last available sequence of this snapshot are used; a null
            // snapshot means no tick session exists and nothing is recorded.
            ServerTickSnapshot cursor =
                monitor.snapshotSince(server, Long.MAX_VALUE);
            if (cursor == null) {
                return null;
            }
            // Missing level data is recorded as empty strings rather than failing the observation.
            String world = server.m_129910_() == null
                ? "" : server.m_129910_().m_5462_();
            String dimension = server.m_129783_() == null
                ? "" : server.m_129783_().m_46472_().m_135782_().toString();
            ExperimentRuntimeObservation observation =
                new ExperimentRuntimeObservation(
                    System.currentTimeMillis(),
                    System.nanoTime(),
                    cursor.sessionId(),
                    cursor.lastAvailableSequence(),
                    active,
                    world,
                    dimension,
                    Math.max(0L, reloadEpoch.getAsLong()),
                    Math.max(0, server.m_7416_()));
            // The exposure window and the latest observation are updated under one lock, so
            // recoveryObservation sees them consistently.
            synchronized (lastByServer) {
                long currentExposure = Math.max(0L, exposure.getAsLong());
                ExposureWindow prior = exposureByServer.get(server);
                ExposureAnchor current = new ExposureAnchor(
                        observation.serverSessionId(),
                        observation.reloadEpoch(),
                        observation.lastServerTickSequence(),
                        currentExposure);
                // A new session or epoch, or a sequence that did not advance, restarts the window
                // at the current anchor. Example: prior last at sequence 100 and current 120 gives
                // window 100 to 120; a repeat at 120 resets it to 120 to 120, which
                // recoveryObservation reports as unavailable.
                if (prior == null
                        || prior.last().sessionId() != current.sessionId()
                        || prior.last().reloadEpoch() != current.reloadEpoch()
                        || prior.last().sequence() >= current.sequence()) {
                    exposureByServer.put(server,
                            new ExposureWindow(current, current));
                } else {
                    exposureByServer.put(server,
                            new ExposureWindow(prior.last(), current));
                }
                lastByServer.put(server, observation);
            }
            // The coordinator observes only after the maps are updated. If a later step throws,
            // the observation stays stored even though null is returned.
            coordinator.observeRuntime(observation);
            // The admission context built from this observation provides the environment identity
            // for admission upkeep and for the verifier binding.
            CurrentDecisionContext currentContext =
                    captureFbbAdmissionContext(server);
            String environmentIdentity = currentContext.canonicalIdentity();
            coordinator.maintainAutonomousAdmission(
                    observation.serverSessionId(),
                    observation.reloadEpoch(),
                    environmentIdentity);
            // The verifier is bound to the game version, Forge version, Java runtime version,
            // environment identity, session, epoch and lifecycle flag.
            semanticVerifier.observeRuntime(
                new FbbProductionSemanticVerifier.RuntimeBinding(
                    SharedConstants.m_183709_().m_132493_(),
                    ForgeVersion.getVersion(),
                    System.getProperty("java.runtime.version",
                        System.getProperty("java.version", "unknown")),
                    environmentIdentity,
                    observation.serverSessionId(),
                    observation.reloadEpoch(),
                    observation.lifecycleActive()));
            EvriVel.onOperationalRuntimeBindingReady();
            return observation;
        } catch (Throwable ignored) {
            // Failures are counted and reported as a null observation, which callers treat as no
            // session.
            errorCount.incrementAndGet();
            return null;
        }
    }

    /**
     * Builds the exposure window between the two latest observations of the
     * current session and reload epoch; unavailable unless it ends at the given
     * runtime observation and spans more than one tick sequence.
     */
    private ExperimentOpportunityRecoveryObservation
    recoveryObservation(
            MinecraftServer server,
            ExperimentRuntimeObservation runtime,
            ExperimentOpportunityRuntimeBinding binding
    ) {
        synchronized (lastByServer) {
            ExposureWindow window = exposureByServer.get(server);
            // Example: window 100 to 120 in the same session and epoch, ending at the runtime's
            // last sequence 120, yields sequences 100 and 120 with their two exposure counters.
            if (window == null
                    || window.first().sequence() >= window.last().sequence()
                    || window.last().sessionId() != runtime.serverSessionId()
                    || window.last().reloadEpoch() != runtime.reloadEpoch()
                    || window.last().sequence()
                        != runtime.lastServerTickSequence()) {
                return ExperimentOpportunityRecoveryObservation.unavailable();
            }
            return new ExperimentOpportunityRecoveryObservation(
                    true,
                    window.last().sessionId(),
                    window.last().reloadEpoch(),
                    window.first().sequence(),
                    window.last().sequence(),
                    window.first().counter(),
                    window.last().counter(),
                    binding.bindingIdentity());
        }
    }

    /**
     * One sample of the exposure counter at a tick sequence within a session and reload epoch.
     */
    private record ExposureAnchor(
            long sessionId, long reloadEpoch, long sequence, long counter) {}

    /**
     * The previous and latest anchors; first equals last right after a reset.
     */
    private record ExposureWindow(ExposureAnchor first, ExposureAnchor last) {}

    private RuntimeFbbExperimentSources source(MinecraftServer server) {
        RuntimeFbbExperimentSources sources;
        synchronized (lastByServer) {
            // Created once per server under the lock. The observation supplier locks lastByServer
            // again when called; Java monitors are reentrant, so this also works from inside a
            // locked section.
            sources = sourcesByServer.computeIfAbsent(
                    server,
                    key -> new RuntimeFbbExperimentSources(
                        monitor,
                        key,
                        exposure,
                        () -> {
                            ExperimentRuntimeObservation observation;
                            synchronized (lastByServer) {
                                observation = lastByServer.get(key);
                            }
                            return observation;
                        },
                        coordinator::semanticVerificationVector,
                        (observation, vector) -> {
                            // Semantic evidence pairs the verifier result with the verifier's
                            // current runtime identity, so a result can be matched to the binding
                            // it was produced under.
                            FbbProductionSemanticVerifier.VerificationResult result =
                                    semanticVerifier.verifyCurrentPilot(vector);
                            return new RuntimeFbbExperimentSources.BoundSemanticEvidence(
                                    result,
                                    semanticVerifier.currentRuntimeIdentity());
                        }));
        }
        return sources;
    }

    private FbbCanonicalRuntimeContext.RuntimeFacts runtimeFacts(
            MinecraftServer server,
            ExperimentRuntimeObservation observation
    ) {
        if (server == null || observation == null) {
            throw new IllegalArgumentException("server/runtime observation required");
        }
        // Mod ids map to their version strings, sorted by id for a stable identity.
        TreeMap<String, String> mods = new TreeMap<>();
        ModList.get().getMods().forEach(info -> mods.put(
                info.getModId(), String.valueOf(info.getVersion())));
        // This path uses INTEGRATED_SERVER for the non-dedicated case, unlike
        // captureSustainedIntentRuntime and the promotion, which use CLIENT.
        String runtimeSide = server.m_6982_()
                ? CorrectiveChildPromotionReviewFacts.RuntimeSideDomain
                .DEDICATED_SERVER.name()
                : CorrectiveChildPromotionReviewFacts.RuntimeSideDomain
                .INTEGRATED_SERVER.name();
        EnvironmentIdentityHierarchy identityHierarchy = null;
        // The hierarchy is stored under the journal's parent directory. With no parent, or on any
        // IO or runtime failure, the facts carry a null hierarchy instead of failing.
        try {
            Path journal = journalPath.get().toAbsolutePath().normalize();
            Path stateRoot = journal.getParent();
            Path worldRoot = server.m_129843_(LevelResource.f_78182_)
                    .toAbsolutePath().normalize();
            if (stateRoot != null) {
                identityHierarchy = environmentIdentityHierarchyStore.capture(
                        stateRoot,
                        worldRoot,
                        SharedConstants.m_183709_().m_132493_(),
                        "forge",
                        ForgeVersion.getVersion(),
                        mods,
                        observation.serverSessionId(),
                        runtimeSide);
            }
        } catch (IOException | RuntimeException unavailable) {
            identityHierarchy = null;
        }
        // The player count is clamped at zero, and the next field is 1 when any player is present,
        // else 0; an empty string and a fixed list of three platform ids complete the facts.
        return new FbbCanonicalRuntimeContext.RuntimeFacts(
                SharedConstants.m_183709_().m_132493_(),
                ForgeVersion.getVersion(),
                System.getProperty("java.runtime.version",
                        System.getProperty("java.version", "unknown")),
                observation.worldIdentity(),
                "",
                observation.dimension(),
                Math.max(0, observation.playerCount()),
                observation.playerCount() > 0 ? 1 : 0,
                Math.max(0L, observation.reloadEpoch()),
                mods,
                List.of("minecraft", "forge", "evrivel"),
                Math.max(0L, observation.capturedAtEpochMs()),
                Math.max(0L, observation.capturedAtMonotonicNs()),
                runtimeSide,
                identityHierarchy,
                RuntimePlatformKnowledgeProfile.capture());
    }
}
