/*
 * Wires the mod's experiment, observation, operational-transfer, validation and diagnostic-export
 * parts over one state folder under the game directory, and holds the static entry points that
 * injected game code calls. The constructor recovers the ownership boundary, the experiment
 * journal, the operational transfer and the validation campaign in that order, then publishes the
 * instance through a volatile field that every static callback reads first. The lane and ownership
 * boundary are process-wide, and the Hooks switches form the physical vector they guard.
 * HotspotProfiler samples both main threads from loop boundaries, and Hooks holds the VarInt
 * codec, stream buffering and reload-epoch caches.
 */
package org.evrivel;

import io.netty.handler.codec.DecoderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.Command;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.versions.forge.ForgeVersion;

import org.evrivel.diagnosis.ObservationDiagnostics;
import org.evrivel.diagnosis.ServerTickDiagnosticReader;
import org.evrivel.diagnosis.TargetDiagnosisSnapshot;
import org.evrivel.diagnostics.DiagnosticExportCapture;
import org.evrivel.diagnostics.DiagnosticExportService;
import org.evrivel.experiment.AdmissionRuntimeTelemetry;
import org.evrivel.experiment.CandidateCatalog;
import org.evrivel.experiment.CandidateDispositionEventStore;
import org.evrivel.experiment.CandidateExecutorRegistry;
import org.evrivel.experiment.CandidateId;
import org.evrivel.experiment.CandidateLifecycleSnapshot;
import org.evrivel.experiment.CanonicalModernExecutorWiring;
import org.evrivel.experiment.ClientObservedTargetRuntimeContext;
import org.evrivel.experiment.CurrentDecisionContext;
import org.evrivel.experiment.ExperimentCoordinator;
import org.evrivel.experiment.ExperimentRuntimeObservation;
import org.evrivel.experiment.ExperimentRuntimeObservationBridge;
import org.evrivel.experiment.GeneralTrustedSurveillanceRuntimeResolver;
import org.evrivel.experiment.GeneratedCandidateRegistry;
import org.evrivel.experiment.ManualCandidateAuthorityService;
import org.evrivel.experiment.ManualTrustedAuthorityOperation;
import org.evrivel.experiment.ModernCandidateDecision;
import org.evrivel.experiment.ModernCandidateDecisionPolicy;
import org.evrivel.experiment.ModernCandidateSelector;
import org.evrivel.experiment.ModernDecisionEvidenceFactory;
import org.evrivel.experiment.NaturalRestartRequiredSchedulingRuntimeBridge;
import org.evrivel.observation.FrameMonitor;
import org.evrivel.observation.ServerTickMonitor;
import org.evrivel.observation.ServerTickObservationBridge;
import org.evrivel.observation.ServerTickSnapshot;
import org.evrivel.observation.TickMonitor;
import org.evrivel.target.AttributionGroupResolver;
import org.evrivel.target.StackTraceEvidence;
import org.evrivel.target.TargetIdentity;
import org.evrivel.target.TargetOwnershipResolver;
import org.evrivel.validation.RuntimeValidationOrchestrator;
import org.evrivel.validation.ValidationCampaignExporter;
import org.evrivel.validation.ValidationCampaignJournalStore;
import org.evrivel.validation.ValidationCampaignSnapshot;
import org.slf4j.Logger;

/**
 * Static entry points that the launch plugin injects into Minecraft classes, and the switches
 * behind them. Class initialisation touches no game or loader state, so any hook may run before
 * the mod is constructed: with every switch at its default each hook passes through or does
 * nothing.
 *
 * <p>Forge constructs the mod once: it builds the experiment, validation, transfer and export
 * parts over the state folder, registers their subscribers and the operator commands.
 */
@Mod("evrivel")
public final class EvriVel {
    private static final Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /**
     * The message goes in as a parameter of the "{}" pattern, so braces inside the message are
     * printed as they are rather than read as placeholders.
     */
    public static void log(String msg) {
        LOGGER.info("[AO2] {}", msg);
    }

    /**
     * The message is joined into the pattern and the throwable is passed last, so the logger
     * prints its stack trace after the text.
     */
    public static void logError(String msg, Throwable t) {
        LOGGER.error("[AO2] " + msg, t);
    }

    /** One-off observation diagnostics (e.g. the thread CPU-time probe); never blocks or throws. */
    public static void ao2_logObservationDiagnostic(String msg) {
        try {
            LOGGER.info("[AO2-diag] {}", msg);
        } catch (Throwable ignored) {
        }
    }

    /** The one lane shared by the coordinator, the pilot and the operational transfer. */
    static final LegacyInterventionLane INTERVENTION_LANE = new LegacyInterventionLane();

    /** Process-wide owner of the physical vector; absent-legacy until the mod recovers its store. */
    static final OperationalOwnershipBoundary OPERATIONAL_OWNERSHIP = new OperationalOwnershipBoundary();

    private static final String MOD_ID = "evrivel";
    /** What OperationalTransferService.recoverAtStartup answers while no runtime binding exists yet. */
    private static final String OPERATIONAL_RECOVERY_DEFERRED = "MODERN reconstruction deferred until runtime binding";
    /** Operator commands need the game's usual operator level. */
    private static final int OPERATOR_PERMISSION = 2;
    /** A legacy quiescence request the campaign makes lapses after the campaign's 30 s readiness bound. */
    private static final long QUIESCENCE_DEADLINE_NS = TimeUnit.SECONDS.toNanos(30);
    /**
     * With HTML escaping off, characters such as '<', '>', '=' and '&' inside identities and
     * details are written as they are in the exported JSON rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The mod Forge built; null before, so the static callbacks do nothing until then. */
    private static volatile EvriVel mod;

    /**
     * Every store, journal, export folder and restart marker built in the constructor is resolved
     * under this folder.
     */
    private final Path aoRoot;
    /**
     * The first key of the default modern catalog; the commands and the validation port always act
     * on this one candidate.
     */
    private final String pilotCandidateId;
    private final FriendlyByteBufPilotIntervention pilot;
    private final FbbProductionSemanticVerifier semanticVerifier;
    final ExperimentCoordinator coordinator;
    private final ServerTickMonitor serverTickMonitor;
    private final GeneratedCandidateRegistry generatedRegistry;
    final ExperimentRuntimeObservationBridge observationBridge;
    private final OperationalTransferService operationalTransfer;
    private final RuntimeValidationOrchestrator validation;
    private final DiagnosticExportService diagnosticExport;
    /** The server the runtime bridge last observed; null while none runs. */
    private volatile MinecraftServer runtimeServer;
    /**
     * True while the last transfer recovery answered with OPERATIONAL_RECOVERY_DEFERRED;
     * onOperationalRuntimeBindingReady retries the recovery only while it holds.
     */
    private volatile boolean operationalRecoveryDeferred;
    /**
     * Cached jar identity, null until a hash succeeds; a failed read is not cached, so the next
     * call tries again.
     */
    private volatile String knownArtifactIdentity;

    /**
     * Builds the parts in dependency order and publishes the instance and its event subscription
     * only at the end, so static callbacks and Forge events never see a half-built mod.
     */
    public EvriVel() {
        aoRoot = FMLPaths.GAMEDIR.get().resolve("adaptive_optimization");
        // The boundary is recovered before anything else because the pilot, the transfer service
        // and the physical access below all go through it, and they need its stored owner to be
        // known.
        OPERATIONAL_OWNERSHIP.recover(new OperationalOwnershipStore(aoRoot.resolve(OperationalOwnershipStore.FILE_NAME)));
        pilotCandidateId = CandidateCatalog.modernDefaults().entries().firstKey();
        pilot = new FriendlyByteBufPilotIntervention(INTERVENTION_LANE);
        semanticVerifier = FbbProductionSemanticVerifier.production();
        // No legacy writer runs beside the experiments, so the legacy runtime is quiescent
        // exactly while the physical vector is neutral.
        BooleanSupplier legacyNeutral = () -> pilot.snapshot().neutral();
        // The coordinator and the transfer service receive the same legacyNeutral supplier, so
        // both judge legacy quiescence from the pilot's current vector.
        coordinator = new ExperimentCoordinator(INTERVENTION_LANE, pilot, legacyNeutral);
        Path journal = aoRoot.resolve("experiment-journal.json");
        // A failed journal recovery is only logged: construction continues, so the other parts and
        // the commands still come up.
        try {
            ExperimentCoordinator.StartupRecoveryResult recovered = coordinator.recoverAtStartup(journal);
            log("experiment journal recovery: " + recovered.status() + " (" + recovered.detail() + ")");
        } catch (RuntimeException failure) {
            logError("experiment journal recovery failed; no experiment can start", failure);
        }

        // Registered before the runtime bridge: both close a tick at LOWEST, and the bridge reads
        // completed ticks.
        serverTickMonitor = new ServerTickMonitor();
        MinecraftForge.EVENT_BUS.register(new ServerTickObservationBridge(serverTickMonitor));
        generatedRegistry = new GeneratedCandidateRegistry(aoRoot.resolve(GeneratedCandidateRegistry.FILE_NAME));
        // Both suppliers read the registry at call time, so consumers see generated candidates
        // added after startup; the catalog supplier rebuilds the catalog from the defaults plus
        // the current snapshot on every call.
        Supplier<GeneratedCandidateRegistry> registry = () -> generatedRegistry;
        Supplier<CandidateCatalog> catalog = () -> CandidateCatalog.withGenerated(
                CandidateCatalog.modernDefaults(), generatedRegistry.snapshot());
        // The hooks give the reload epoch and, as the pilot's exposure, every VarInt call.
        observationBridge = new ExperimentRuntimeObservationBridge(serverTickMonitor, coordinator,
                Hooks.RELOAD_EPOCH::get, Hooks::ao2_varint_calls, () -> journal, pilot, semanticVerifier);
        // Attaching configures the bridge's observed-target and client-context sources, so it
        // comes before the bridge is registered and can receive ticks.
        HotspotProfiler.attach(observationBridge, aoRoot);
        observationBridge.configureGeneratedOpportunitySources(registry, catalog);
        GeneralTrustedSurveillanceRuntimeResolver.configure(registry, catalog, coordinator, observationBridge);
        MinecraftForge.EVENT_BUS.register(observationBridge);
        // The restart bridge takes the same registry and catalog suppliers as the observation
        // bridge, so both see one view of the generated candidates.
        NaturalRestartRequiredSchedulingRuntimeBridge restartScheduling = new NaturalRestartRequiredSchedulingRuntimeBridge(
                coordinator, observationBridge, () -> aoRoot.resolve("restart-required"));
        restartScheduling.configure(registry, catalog);
        MinecraftForge.EVENT_BUS.register(restartScheduling);

        // The intent lookup below re-reads this store on every call and takes the first intent
        // whose id matches; an unknown id yields an empty Optional.
        SustainedActivationIntentStore intents =
                new SustainedActivationIntentStore(aoRoot.resolve(SustainedActivationIntentStore.FILE_NAME));
        SustainedControllerJournal controllerJournal = new SustainedControllerJournal(aoRoot);
        // The controller factory builds one SustainedRuntimeController per activation, bound to
        // the intent, binding and baseline it is given; its physical access reads and writes the
        // Hooks switches through the ownership boundary.
        operationalTransfer = new OperationalTransferService(OPERATIONAL_OWNERSHIP, INTERVENTION_LANE,
                new OperationalTransferJournal(aoRoot.resolve(OperationalTransferJournal.FILE_NAME)),
                intentId -> intents.recover().intents().stream()
                        .filter(intent -> intent.intentId().equals(intentId)).findFirst(),
                this::operationalFacts,
                (intent, binding, baseline) -> new SustainedRuntimeController(
                        SustainedRuntimeController.boundaryView(OPERATIONAL_OWNERSHIP), intent, binding, baseline,
                        SustainedRuntimeController.SemanticVerifier.productionSource(semanticVerifier),
                        SustainedRuntimeController.CompatibilityVerifier.exact(() -> currentCompatibility(intent)),
                        new BoundarySustainedPhysicalAccess(OPERATIONAL_OWNERSHIP, binding, baseline,
                                EvriVel::physicalVector, EvriVel::writePhysicalVector),
                        controllerJournal, SustainedRuntimeController.DEFAULT_VERIFICATION_INTERVAL_NS),
                EvriVel::physicalVector,
                legacyNeutral,
                // The lane acquisition around the handback is its whole precondition.
                () -> true,
                OPERATIONAL_OWNERSHIP::recordReconciliationCacheInvalidation,
                System::currentTimeMillis);
        // Runs only once operationalTransfer is assigned; it may answer deferred, in which case
        // the runtime-binding callback finishes it later.
        recoverOperationalTransfer();

        validation = new RuntimeValidationOrchestrator(
                new ValidationCampaignJournalStore(aoRoot.resolve("validation-campaign-journal.json")),
                new ValidationCampaignExporter(aoRoot.resolve("validation-exports")),
                new ValidationPort(), System::currentTimeMillis);
        // The campaign is recovered after the transfer, so the port it was given can already reach
        // a recovered coordinator and lane.
        RuntimeValidationOrchestrator.CommandResult campaign = validation.recoverAtStartup(false);
        log("validation campaign recovery: " + campaign.status() + " (" + campaign.detail() + ")");
        diagnosticExport = new DiagnosticExportService();
        // The volatile write publishes every field assigned above; static callbacks that read mod
        // afterwards see the complete instance.
        mod = this;
        // Subscribes onServerStarted and onRegisterCommands; done last so no command can reach
        // validation or the coordinator before they exist.
        MinecraftForge.EVENT_BUS.register(this);
    }

    /** Called after every observed server tick: remembers the server and advances the campaign. */
    public static void onValidationRuntimeTick(MinecraftServer server) {
        // Reads the volatile field once, so the null check and the calls below act on the same
        // instance.
        EvriVel current = mod;
        if (current == null || server == null) {
            return;
        }
        // The remembered server is what the validation port reads for every preflight, arm and
        // authority commit.
        current.runtimeServer = server;
        current.validation.tick();
    }

    /** Called when a server stops; the campaign then sees no active runtime. */
    public static void onValidationRuntimeStopped(MinecraftServer server) {
        EvriVel current = mod;
        // Cleared only when the stopping server is the remembered one, so a stop event for any
        // other server leaves the current runtime in place.
        if (current != null && current.runtimeServer == server) {
            current.runtimeServer = null;
        }
    }

    /** Called on every observation once the semantic binding is current; finishes a deferred transfer recovery. */
    public static void onOperationalRuntimeBindingReady() {
        EvriVel current = mod;
        // Each retry re-runs the recovery, which sets the flag again; once a result other than
        // deferred comes back, later calls do nothing.
        if (current != null && current.operationalRecoveryDeferred) {
            current.recoverOperationalTransfer();
        }
    }

    /**
     * Catalog, executors and selector over one snapshot of the generated registry, the executors
     * holding the pilot's binding and every bound generated one; null before the mod is built.
     */
    public static CanonicalModernExecutorWiring modernExecutorWiringForReplay() {
        EvriVel current = mod;
        if (current == null) {
            return null;
        }
        // The catalog and the executors are both built from this single snapshot, so a registry
        // change between them cannot leave executors for candidates the catalog lacks.
        try {
            GeneratedCandidateRegistry.Snapshot generated = current.generatedRegistry.snapshot();
            CandidateCatalog catalog = CandidateCatalog.withGenerated(CandidateCatalog.modernDefaults(), generated);
            CandidateExecutorRegistry executors =
                    ExperimentRuntimeObservationBridge.generatedAwareExecutors(catalog, generated);
            return new CanonicalModernExecutorWiring(executors, new ModernCandidateSelector(catalog, executors));
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Deferral is recognised by comparing the result detail with OPERATIONAL_RECOVERY_DEFERRED; a
     * deferred answer is not logged, because onOperationalRuntimeBindingReady may retry on every
     * observation. An exception clears the flag, so a failed recovery is never retried.
     */
    private void recoverOperationalTransfer() {
        try {
            OperationalTransferService.Result result = operationalTransfer.recoverAtStartup();
            operationalRecoveryDeferred = OPERATIONAL_RECOVERY_DEFERRED.equals(result.detail());
            if (!operationalRecoveryDeferred) {
                log("operational transfer recovery: " + result.status() + " (" + result.detail() + ")");
            }
        } catch (RuntimeException failure) {
            operationalRecoveryDeferred = false;
            logError("operational transfer recovery failed", failure);
        }
    }

    /**
     * Facts the transfer service checks before acting on an intent, all taken from live state at
     * call time.
     */
    private OperationalTransferService.FreshFacts operationalFacts(
            OperationalActivationDecision decision, SustainedActivationIntent intent) {
        FbbProductionSemanticVerifier.RuntimeBinding runtime = semanticVerifier.currentRuntimeBindingSnapshot();
        // Without an active runtime binding every fact is false, the identity empty, the session
        // and epoch zero and the semantics null.
        if (runtime == null || !runtime.active()) {
            return new OperationalTransferService.FreshFacts(false, false, false, false, "", 0L, 0L, null);
        }
        FbbProductionSemanticVerifier.VerificationResult semantics = semanticVerifier.verifyExact(
                intent.candidateId().value(), intent.candidateImplementationVersion(),
                intent.environmentBindingIdentity(), intent.vector());
        // The four flags, in order: the candidate's effective disposition is TRUSTED, the
        // runtime's environment binding equals the intent's, the coordinator is operationally
        // idle, and the transfer's controllerState diagnostic reads "NONE".
        return new OperationalTransferService.FreshFacts(
                disposition(intent.candidateId().value()).filter(
                        CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED::equals).isPresent(),
                runtime.environmentBindingIdentity().equals(intent.environmentBindingIdentity()),
                coordinator.operationallyIdle(),
                "NONE".equals(operationalTransfer.diagnostics().get("controllerState").getAsString()),
                runtime.environmentBindingIdentity(), runtime.serverSessionId(), runtime.reloadEpoch(), semantics);
    }

    /** The intent's compatibility seen from the live runtime binding and the live owner binding. */
    private SustainedRuntimeController.CompatibilitySnapshot currentCompatibility(SustainedActivationIntent intent) {
        // Returns null when either the runtime binding or the sustained owner binding for the FBB
        // VarInt mechanism is missing; otherwise pairs the intent's identities with the owner's
        // generations.
        FbbProductionSemanticVerifier.RuntimeBinding runtime = semanticVerifier.currentRuntimeBindingSnapshot();
        SustainedOwnerBinding owner = OPERATIONAL_OWNERSHIP
                .sustainedOwnerBinding(OperationalOwnershipBoundary.Mechanism.FBB_VARINT_VECTOR).orElse(null);
        if (runtime == null || owner == null) {
            return null;
        }
        return new SustainedRuntimeController.CompatibilitySnapshot("FBB_VARINT_VECTOR",
                runtime.environmentBindingIdentity(), intent.candidateId().value(),
                intent.candidateImplementationVersion(), intent.catalogDefinitionIdentity(),
                intent.sustainedExecutorBindingIdentity(), intent.vectorIdentity(), owner.ownerGeneration(),
                owner.intentId(), owner.activationGeneration());
    }

    /**
     * The vector is exactly the three FBB VarInt switches in Hooks: the pack flag, the fast-path
     * flag and the current cap.
     */
    private static PhysicalVectorSpec physicalVector() {
        return new PhysicalVectorSpec(Hooks.AO2_FBB_PACK, Hooks.VARINT_FAST_ENABLED, Hooks.AO2_VARINT_FAST_CAP.get());
    }

    /**
     * The cap is stored before the two switches, so a hook thread that reads a switch as newly on
     * and then reads the cap sees the new cap.
     */
    private static void writePhysicalVector(PhysicalVectorSpec vector) {
        Hooks.AO2_VARINT_FAST_CAP.set(vector.cap());
        Hooks.VARINT_FAST_ENABLED = vector.varIntFastPathEnabled();
        Hooks.AO2_FBB_PACK = vector.fbbEnabled();
    }

    /** The candidate's effective disposition in the coherent lifecycle, if it has one. */
    private Optional<CandidateLifecycleSnapshot.CandidateDisposition> disposition(String candidateId) {
        return coordinator.candidateLifecycleSnapshot()
                .map(snapshot -> snapshot.candidates().get(candidateId))
                .map(entry -> entry.effectiveDisposition());
    }

    /** A server started: the profiler's diagnostics begin a new session. */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        HotspotProfiler.onServerStarted();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Builds /ao2 with three branches: fbb-pilot arm and cancel, trusted-evidence run, status,
        // cancel and export, and diagnostics export. The requires predicate checks
        // OPERATOR_PERMISSION on the whole tree, so every subcommand inherits it.
        event.getDispatcher().register(Commands.m_82127_("ao2")
                .requires(source -> source.m_6761_(OPERATOR_PERMISSION))
                .then(Commands.m_82127_("fbb-pilot")
                        .then(Commands.m_82127_("arm").executes(context -> armFbbPilot(context.getSource())))
                        .then(Commands.m_82127_("cancel").executes(context -> cancelFbbPilot(context.getSource()))))
                .then(Commands.m_82127_("trusted-evidence")
                        .then(Commands.m_82127_("run").executes(
                                context -> campaign(context.getSource(), validation.runTrustedEvidence())))
                        .then(Commands.m_82127_("status").executes(context -> campaignStatus(context.getSource())))
                        .then(Commands.m_82127_("cancel").executes(
                                context -> campaign(context.getSource(), validation.cancel())))
                        .then(Commands.m_82127_("export").executes(
                                context -> campaign(context.getSource(), validation.export()))))
                .then(Commands.m_82127_("diagnostics")
                        .then(Commands.m_82127_("export").executes(context -> exportDiagnostics(context.getSource())))));
    }

    /**
     * The reply names the arm id only when one was issued, e.g. "fbb-pilot STATUS ID: detail" or,
     * with an empty id, "fbb-pilot STATUS: detail".
     */
    private int armFbbPilot(CommandSourceStack source) {
        ExperimentCoordinator.ManualArmResult result = observationBridge.armFbbPilot(source.m_81377_());
        return report(source, result.armed(), "fbb-pilot " + result.status()
                + (result.armId().isEmpty() ? "" : " " + result.armId()) + ": " + result.detail());
    }

    /**
     * An empty pending id together with an armed coordinator means the arm has already started; in
     * every other case the bridge is told to cancel, and the reply tells whether a pending arm
     * existed.
     */
    private int cancelFbbPilot(CommandSourceStack source) {
        String pending = coordinator.pendingManualFbbArmId();
        // A started arm is left to its session: cancelling would abort it.
        if (pending.isEmpty() && coordinator.manualFbbArmed()) {
            return report(source, true, "fbb-pilot already started; it runs to its verdict");
        }
        observationBridge.cancelFbbPilot();
        return report(source, true, pending.isEmpty() ? "fbb-pilot: no arm pending"
                : "fbb-pilot: cancelled pending arm " + pending);
    }

    /**
     * Message shape: "trusted-evidence STATUS: detail", then " [campaignId STATE]" when the result
     * carries a snapshot, then the export path when there is one.
     */
    private static int campaign(CommandSourceStack source, RuntimeValidationOrchestrator.CommandResult result) {
        ValidationCampaignSnapshot snapshot = result.snapshot();
        return report(source, result.succeeded(), "trusted-evidence " + result.status() + ": " + result.detail()
                + (snapshot == null ? "" : " [" + snapshot.campaignId() + " " + snapshot.state() + "]")
                + (result.exportPath() == null ? "" : " " + result.exportPath()));
    }

    /**
     * A terminal campaign reports its terminal detail; a running one reports the last timeline
     * entry, or nothing after the colon when the timeline is empty.
     */
    private int campaignStatus(CommandSourceStack source) {
        ValidationCampaignSnapshot snapshot = validation.status();
        if (snapshot == null) {
            return report(source, false, "trusted-evidence: no campaign");
        }
        List<String> timeline = snapshot.timeline();
        return report(source, true, "trusted-evidence " + snapshot.campaignId() + " " + snapshot.state() + ": "
                + (snapshot.state().terminal() ? snapshot.terminalDetail()
                : timeline.isEmpty() ? "" : timeline.get(timeline.size() - 1)));
    }

    /**
     * The capture is built on the command's thread; the export itself finishes later and reports
     * through the callback. A failed capture becomes a failure reply, and the immediate reply
     * succeeds only when the submission was ACCEPTED.
     */
    private int exportDiagnostics(CommandSourceStack source) {
        DiagnosticExportService.SubmitResult submitted;
        try {
            submitted = diagnosticExport.submit(diagnosticCapture(source.m_81377_()), result ->
                    report(source, result.success(), "diagnostics export " + result.status() + ": "
                            + (result.path() == null ? result.detail() : result.path())));
        } catch (RuntimeException failure) {
            logError("diagnostic capture failed", failure);
            return report(source, false, "diagnostics export failed: " + failure.getMessage());
        }
        return report(source, submitted.status() == DiagnosticExportService.SubmitStatus.ACCEPTED,
                "diagnostics export " + submitted.status() + ": " + submitted.ticket());
    }

    /**
     * Returns Command.SINGLE_SUCCESS, which is 1, on success and 0 on failure; the two cases reach
     * the source through different calls.
     */
    private static int report(CommandSourceStack source, boolean success, String message) {
        if (success) {
            source.m_288197_(() -> Component.m_237113_(message), true);
            return Command.SINGLE_SUCCESS;
        }
        source.m_81352_(Component.m_237113_(message));
        return 0;
    }

    /**
     * The coherent boundary is passed both as the value taken now and as a supplier that takes it
     * again from the coordinator.
     */
    private DiagnosticExportCapture diagnosticCapture(MinecraftServer server) {
        return new DiagnosticExportCapture(aoRoot, FMLPaths.GAMEDIR.get().resolve("logs"), runtimeSnapshotJson(server),
                modVersion(), SharedConstants.m_183709_().m_132493_(), ForgeVersion.getVersion(),
                System.getProperty("java.version"), System.currentTimeMillis(),
                DiagnosticExportCapture.CoherentBoundary.from(coordinator.coherentDecisionInputSnapshot()),
                coordinator.candidateLifecycleSnapshot().orElse(null),
                () -> DiagnosticExportCapture.CoherentBoundary.from(coordinator.coherentDecisionInputSnapshot()),
                modJar());
    }

    /** The runtime state the diagnostic export summarises: coordinator, server ticks and diagnostics. */
    private String runtimeSnapshotJson(MinecraftServer server) {
        JsonObject root = new JsonObject();
        JsonObject experiment = GSON.toJsonTree(coordinator.runtimeSnapshot()).getAsJsonObject();
        experiment.addProperty("runtimeBridgeErrors", observationBridge.errorCount());
        root.add("experimentCoordinator", experiment);
        ServerTickSnapshot ticks = server == null ? null
                : ServerTickDiagnosticReader.retainedSnapshot(serverTickMonitor, server);
        if (ticks != null) {
            root.add("serverTickObservation", GSON.toJsonTree(ticks));
        }
        JsonObject diagnostics = HotspotProfiler.liveSnapshotJson();
        if (diagnostics != null) {
            root.add("diagnostics", diagnostics);
        }
        return GSON.toJson(root);
    }

    /**
     * Returns "" when the loader's mod list is not available or lists no mod with MOD_ID.
     */
    private static String modVersion() {
        ModList mods = ModList.get();
        if (mods != null) {
            for (IModInfo info : mods.getMods()) {
                if (MOD_ID.equals(info.getModId())) {
                    return String.valueOf(info.getVersion());
                }
            }
        }
        return "";
    }

    /** The file Forge loaded the mod from, or null. */
    private static Path modJar() {
        ModList mods = ModList.get();
        if (mods != null) {
            for (IModFileInfo file : mods.getModFiles()) {
                for (IModInfo info : file.getMods()) {
                    if (MOD_ID.equals(info.getModId())) {
                        return file.getFile().getFilePath();
                    }
                }
            }
        }
        return null;
    }

    /** "sha256:&lt;hex&gt;;bytes=&lt;n&gt;" of the mod's jar, read once; "" when it is no readable file. */
    private String artifactIdentity() {
        String known = knownArtifactIdentity;
        if (known != null) {
            return known;
        }
        Path jar = modJar();
        if (jar == null || !Files.isRegularFile(jar)) {
            return "";
        }
        try (InputStream in = Files.newInputStream(jar)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Reads in 64 KiB chunks; bytes grows after each digest update, so a 100 000-byte jar
            // is read as 65 536 plus 34 464 and ends with bytes=100000.
            byte[] buffer = new byte[64 << 10];
            long bytes = 0L;
            for (int read; (read = in.read(buffer)) >= 0; bytes += read) {
                digest.update(buffer, 0, read);
            }
            known = "sha256:" + HexFormat.of().formatHex(digest.digest()) + ";bytes=" + bytes;
        } catch (IOException | NoSuchAlgorithmException unreadable) {
            return "";
        }
        knownArtifactIdentity = known;
        return known;
    }

    /**
     * Keys come out sorted, primitives as their text and any other element as its JSON text;
     * {"b":1,"a":{"x":true}} becomes a={"x":true}, b=1.
     */
    private static Map<String, String> textMap(JsonObject json) {
        TreeMap<String, String> out = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            out.put(entry.getKey(), entry.getValue().isJsonPrimitive()
                    ? entry.getValue().getAsString() : entry.getValue().toString());
        }
        return out;
    }

    /**
     * Enums are passed by name and the two booleans become "VALID"/"INVALID" and
     * "SUFFICIENT"/"INSUFFICIENT", so the campaign records only strings.
     */
    private static RuntimeValidationOrchestrator.CompletedExperiment completedExperiment(
            ExperimentCoordinator.CompletedRuntimeExperiment completed) {
        return new RuntimeValidationOrchestrator.CompletedExperiment(completed.experimentId(),
                completed.serverSessionId(), completed.verdict().name(), completed.learningEligibility().name(),
                completed.performance().name(), completed.safety().name(), completed.semantics().name(),
                completed.comparability().name(), completed.evidenceQuality().name(),
                completed.rollbackValid() ? "VALID" : "INVALID",
                completed.exposureSufficient() ? "SUFFICIENT" : "INSUFFICIENT", completed.evidence());
    }

    /**
     * The trusted-evidence campaign's view of the runtime: the observation bridge, the
     * coordinator, the shared lane and the semantic verifier, on the server last observed.
     */
    private final class ValidationPort implements RuntimeValidationOrchestrator.Port {
        /**
         * The remembered server is read once, so the observation and the semantic refresh use the
         * same server even if a stop clears the field meanwhile.
         */
        @Override
        public RuntimeValidationOrchestrator.Preflight preflight() {
            MinecraftServer server = runtimeServer;
            ExperimentRuntimeObservation observation = observationBridge.currentObservation(server);
            boolean active = observation != null && observation.lifecycleActive();
            // Verifies the pilot vector afresh while the session is active.
            observationBridge.refreshSemanticEvidence(server);
            FbbProductionSemanticVerifier.VerificationResult semantic = semanticVerifier.lastResult();
            ExperimentCoordinator.RuntimeSnapshot runtime = coordinator.runtimeSnapshot();
            // With no observation the world identity is "" and the session id 0; a candidate
            // without a disposition is reported as "".
            return new RuntimeValidationOrchestrator.Preflight(active,
                    coordinator.coherentDecisionInputSnapshot().ready(),
                    active ? "runtime session active" : "no active runtime session",
                    artifactIdentity(), pilotCandidateId,
                    observation == null ? "" : observation.worldIdentity(),
                    observation == null ? 0L : observation.serverSessionId(),
                    runtime.experimentsStarted(),
                    disposition(pilotCandidateId).map(Enum::name).orElse(""),
                    semantic.verdict().name(), semantic.evidenceIdentity(), textMap(semanticVerifier.diagnostics()),
                    Map.of("experimentJournal", runtime.journalState(),
                            "restartRecovery", runtime.restartRecoveryStatus()));
        }

        @Override
        public RuntimeValidationOrchestrator.Arm armOneFbbExperiment() {
            // Arms on the remembered server, which is null while none runs; the bridge's result
            // then carries the failure status.
            ExperimentCoordinator.ManualArmResult armed = observationBridge.armFbbPilot(runtimeServer);
            return new RuntimeValidationOrchestrator.Arm(armed.armed(), armed.armGeneration(), armed.armId(),
                    armed.status() + ": " + armed.detail());
        }

        @Override
        public RuntimeValidationOrchestrator.RuntimeView runtimeView() {
            // The same defaults as preflight apply when there is no observation: "" for the world
            // and 0 for the session id and reload epoch.
            ExperimentRuntimeObservation observation = observationBridge.currentObservation(runtimeServer);
            return new RuntimeValidationOrchestrator.RuntimeView(
                    observation != null && observation.lifecycleActive(), artifactIdentity(), pilotCandidateId,
                    observation == null ? "" : observation.worldIdentity(),
                    observation == null ? 0L : observation.serverSessionId(),
                    observation == null ? 0L : observation.reloadEpoch(),
                    coordinator.runtimeSnapshot().experimentsStarted(),
                    coordinator.latestCompletedRuntimeExperiment().map(EvriVel::completedExperiment).orElse(null));
        }

        @Override
        public RuntimeValidationOrchestrator.CoordinatedReadiness coordinatedReadiness() {
            // Only READY counts as ready; the status name and the lane mode are kept as the detail
            // either way.
            ExperimentCoordinator.CoordinatedReadinessStatus status =
                    coordinator.inspectCoordinatedReadinessForAdmission("trusted-evidence-readiness");
            return new RuntimeValidationOrchestrator.CoordinatedReadiness(
                    status == ExperimentCoordinator.CoordinatedReadinessStatus.READY, status.name(),
                    "lane mode " + coordinator.laneMode());
        }

        @Override
        public RuntimeValidationOrchestrator.ArmRuntimeStatus armRuntimeStatus() {
            // The last admission event type is reported, or "" when telemetry has recorded none.
            ExperimentCoordinator.RuntimeSnapshot runtime = coordinator.runtimeSnapshot();
            AdmissionRuntimeTelemetry.Snapshot telemetry = runtime.admissionTelemetry();
            List<AdmissionRuntimeTelemetry.Event> events = telemetry.events();
            return new RuntimeValidationOrchestrator.ArmRuntimeStatus(runtime.armed(), runtime.experimentsStarted(),
                    runtime.state().name(), telemetry.lease().state().name(),
                    events.isEmpty() ? "" : events.get(events.size() - 1).type().name(), runtime.abortReason());
        }

        @Override
        public RuntimeValidationOrchestrator.QuiescenceHandoff requestLegacyQuiescence(int slot) {
            // The request lapses at the current nanoTime plus QUIESCENCE_DEADLINE_NS; the slot
            // number makes the request name distinct for each experiment in the campaign.
            LegacyInterventionLane.QuiescenceSnapshot requested = INTERVENTION_LANE.requestQuiescence(
                    "trusted-evidence-experiment-" + slot, System.nanoTime() + QUIESCENCE_DEADLINE_NS);
            return new RuntimeValidationOrchestrator.QuiescenceHandoff(
                    requested.generation(), requested.status().name(), requested.detail());
        }

        @Override
        public RuntimeValidationOrchestrator.QuiescenceHandoff legacyQuiescenceStatus(long generation) {
            // Refreshing with the current time lets the lane apply the request's deadline; the
            // generation asked about is not passed to the lane here.
            LegacyInterventionLane.QuiescenceSnapshot current = INTERVENTION_LANE.refreshQuiescence(System.nanoTime());
            return new RuntimeValidationOrchestrator.QuiescenceHandoff(
                    current.generation(), current.status().name(), current.detail());
        }

        @Override
        public boolean acquireCoordinatedValidationWindow(long generation) {
            // No granted lease for the generation at this time, or a coordinator that refuses the
            // lease with IllegalStateException, both mean the window is not acquired.
            LegacyInterventionLane.LegacyQuiescenceLease lease =
                    INTERVENTION_LANE.grantedLease(generation, System.nanoTime());
            if (lease == null) {
                return false;
            }
            try {
                coordinator.installValidationQuiescenceLease(lease);
                return true;
            } catch (IllegalStateException busy) {
                return false;
            }
        }

        @Override
        public void releaseLegacyQuiescence(long generation, String reason) {
            // The lane request is cancelled before the coordinator drops its lease, so the lane no
            // longer grants that generation once the coordinator has let it go.
            INTERVENTION_LANE.cancelQuiescence(generation, reason);
            coordinator.clearValidationQuiescenceLease();
        }

        @Override
        public RuntimeValidationOrchestrator.PolicyAssessment assessTrusted() {
            // Only evaluates the policy for a manual TRUSTED decision with positive causal
            // evidence; nothing is recorded. Any RuntimeException, including missing wiring,
            // becomes an unavailable assessment.
            try {
                ModernDecisionEvidenceFactory.Bundle evidence = trustedEvidence();
                ModernCandidateDecisionPolicy.Result result = new ModernCandidateDecisionPolicy().evaluate(
                        new ModernCandidateDecisionPolicy.Request(evidence.evidence(),
                                CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED,
                                ModernCandidateDecision.Reason.POSITIVE_CAUSAL_EVIDENCE,
                                ModernCandidateDecision.Actor.MANUAL_REVIEW, System.currentTimeMillis(), null));
                return new RuntimeValidationOrchestrator.PolicyAssessment(true, result.outcome().name(),
                        result.reason().name(), result.detail(),
                        Map.of("optimizationValueIdentity", evidence.optimizationValueIdentity()));
            } catch (RuntimeException unavailable) {
                return new RuntimeValidationOrchestrator.PolicyAssessment(false, "", "",
                        "TRUSTED evidence unavailable: " + unavailable.getMessage(), Map.of());
            }
        }

        @Override
        public RuntimeValidationOrchestrator.AuthorityResult commitTrusted() {
            // Fails closed with FAILED_CLOSED when the mod wiring or the remembered server is
            // missing, before any store is opened.
            CanonicalModernExecutorWiring wiring = modernExecutorWiringForReplay();
            if (wiring == null || runtimeServer == null) {
                return new RuntimeValidationOrchestrator.AuthorityResult(false, "FAILED_CLOSED",
                        "runtime or modern wiring unavailable", "", Map.of(), Map.of());
            }
            // A committed decision is appended to candidate-lifecycle-events.jsonl, and the
            // callback then marks the coordinator's decision inputs dirty so its next snapshot
            // reflects the new authority.
            ManualTrustedAuthorityOperation.Result result = new ManualTrustedAuthorityOperation(
                    new ModernDecisionEvidenceFactory(wiring.selector()),
                    new ManualCandidateAuthorityService(
                            new CandidateDispositionEventStore(aoRoot.resolve("candidate-lifecycle-events.jsonl")),
                            new ModernCandidateDecisionPolicy()),
                    System::currentTimeMillis,
                    () -> coordinator.markDecisionInputsDirty("manual TRUSTED authority committed"))
                    .request(coordinator.coherentDecisionInputSnapshot(),
                            observationBridge.captureFbbAdmissionContext(runtimeServer),
                            new CandidateId(pilotCandidateId), "trusted-evidence campaign");
            // The pilot's disposition after the commit, or "" when nothing was materialized or the
            // pilot has no entry in it.
            String after = result.authority() == null || result.authority().materialized() == null ? ""
                    : Optional.ofNullable(result.authority().materialized().candidates().get(pilotCandidateId))
                            .map(entry -> entry.effectiveDisposition().name()).orElse("");
            return new RuntimeValidationOrchestrator.AuthorityResult(result.committed(), result.status().name(),
                    result.detail(), after, Map.of("disposition", after), Map.of());
        }

        @Override
        public void cancelExperimentSafely() {
            observationBridge.cancelFbbPilot();
        }

        /**
         * Throws IllegalStateException when wiring is unavailable; assessTrusted turns that into
         * an unavailable assessment.
         */
        private ModernDecisionEvidenceFactory.Bundle trustedEvidence() {
            CanonicalModernExecutorWiring wiring = modernExecutorWiringForReplay();
            if (wiring == null) {
                throw new IllegalStateException("modern executor wiring unavailable");
            }
            CurrentDecisionContext context = observationBridge.captureFbbAdmissionContext(runtimeServer);
            return new ModernDecisionEvidenceFactory(wiring.selector()).create(
                    coordinator.coherentDecisionInputSnapshot(), context, new CandidateId(pilotCandidateId));
        }
    }

    /**
     * Replaces the file with exactly these bytes through a sibling temp file, so a crash leaves the old
     * or the new content. Callers carry their own checksum and re-read the file afterwards.
     */
    public static void atomicWritePlain(Path path, byte[] bytes) throws IOException {
        // Missing parent directories are created first; a relative path is made absolute only to
        // find its parent.
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        // The temp file sits beside the target, "state.json" becoming "state.json.tmp", so the
        // move stays within one directory.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.write(tmp, bytes);
        try {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Injected at the head of client loop methods: a boundary of the client's main thread for the profiler. */
    public static void ao2_onClientLoopBoundary() {
        try {
            HotspotProfiler.onLoopBoundary(HotspotProfiler.ObservedThreadRole.CLIENT_MAIN);
        } catch (Throwable ignored) {
            // A hook never fails the loop it observes.
        }
    }

    /** Injected at the head of server loop methods: a boundary of the server's main thread for the profiler. */
    public static void ao2_onServerLoopBoundary() {
        try {
            HotspotProfiler.onLoopBoundary(HotspotProfiler.ObservedThreadRole.SERVER_MAIN);
        } catch (Throwable ignored) {
            // A hook never fails the loop it observes.
        }
    }

    /**
     * Injected at index 0 of every SimpleReloadInstance constructor, before super(), so it must
     * not touch the instance. Starts a new reload epoch.
     */
    public static void ao2_onReloadBegin() {
        try {
            Hooks.onReloadBegin();
        } catch (Throwable ignored) {
            // A hook never fails the reload it observes.
        }
    }

    /**
     * Samples the client's and the server's main thread from their loop boundaries. A boundary
     * passes the sampling gate at most once a sampling interval; the background sampler then takes
     * that thread's stack, resolves its first frame outside the mod to a target and the whole stack
     * to attribution groups, and the diagnostics count every step. Until the mod attaches it there
     * is no profiler and the boundaries do nothing.
     */
    public static final class HotspotProfiler {
        /**
         * The ordinal indexes the per-role slots in nextSampleNs and observedThreadIds.
         */
        public enum ObservedThreadRole { CLIENT_MAIN, SERVER_MAIN }

        /**
         * Set once by start and never cleared; the static entry points treat null as no profiler.
         */
        private static volatile HotspotProfiler instance;

        private final ObservationDiagnostics diagnostics =
                new ObservationDiagnostics();
        private final TargetOwnershipResolver resolver =
                new TargetOwnershipResolver();
        /**
         * Stack captures run on this scheduler's thread, never on the observed loop thread.
         */
        private final AO2Scheduler sampler = new AO2Scheduler();
        /**
         * Used to read the observed thread's stack by id from the sampler thread.
         */
        private final ThreadMXBean threads =
                ManagementFactory.getThreadMXBean();
        /** Driven by the client loop boundary; the client's generated experiments read frames from it. */
        private final FrameMonitor frames = new FrameMonitor();
        /**
         * How long each stack capture held the observed thread, written by the sampler thread alone;
         * its p99 is the observation overhead the sampling interval answers to.
         */
        private final TickMonitor sampleCost = new TickMonitor();
        /** By role ordinal: the earliest nanoTime of the next sample, and the thread its boundary last ran on. */
        private final AtomicLongArray nextSampleNs =
                new AtomicLongArray(ObservedThreadRole.values().length);
        /**
         * Holds 0 until a boundary reports its thread; 0 never equals a running thread's id, so
         * the first boundary always registers its thread.
         */
        private final AtomicLongArray observedThreadIds =
                new AtomicLongArray(ObservedThreadRole.values().length);

        private HotspotProfiler() {
            // Long.MIN_VALUE lets the first boundary of each role pass the interval check at any
            // nanoTime.
            for (int i = 0; i < nextSampleNs.length(); i++) nextSampleNs.set(i, Long.MIN_VALUE);
        }

        /**
         * Starts the profiler and gives the bridge what it observes: the server's observed targets,
         * and the client's, with the client frames. aoRoot is the state folder whose installation
         * identity a client context carries. A dedicated server never samples a client target, so
         * there the client resolver describes nothing.
         */
        public static void attach(ExperimentRuntimeObservationBridge bridge, Path aoRoot) {
            // The server-side source reports the targets diagnosed on the server main thread; the
            // client-side resolver looks up targets diagnosed on the client main thread.
            HotspotProfiler profiler = start();
            bridge.configureGeneratedObservedTargets(() -> profiler.observedTargets(ObservedThreadRole.SERVER_MAIN));
            bridge.configureClientGeneratedRuntime(
                    (targetKey, groupKey) -> profiler.clientContext(bridge, aoRoot, targetKey, groupKey),
                    profiler.frames);
        }

        /**
         * Synchronized, so concurrent callers share one profiler; a second attach reuses it.
         */
        static synchronized HotspotProfiler start() {
            if (instance == null) instance = new HotspotProfiler();
            return instance;
        }

        /** A server started: its diagnostics begin a new session. */
        public static void onServerStarted() {
            HotspotProfiler profiler = instance;
            if (profiler == null) return;
            // The thread ids are reset after the new session starts, so the next boundary reports
            // its thread to the new session.
            profiler.diagnostics.initSession();
            // The new session knows no thread yet: the next boundary of each role tells it.
            for (int i = 0; i < profiler.observedThreadIds.length(); i++) profiler.observedThreadIds.set(i, 0L);
        }

        /** The diagnostics' live snapshot, or null before the profiler starts. */
        public static JsonObject liveSnapshotJson() {
            HotspotProfiler profiler = instance;
            // The snapshot is taken at the current nanoTime and wall-clock time.
            return profiler == null ? null
                    : profiler.diagnostics.liveSnapshotJson(System.nanoTime(), System.currentTimeMillis());
        }

        static void onLoopBoundary(ObservedThreadRole role) {
            HotspotProfiler profiler = instance;
            // Reads the volatile instance once, so a boundary before attach costs only that read.
            if (profiler != null) profiler.boundary(role, Thread.currentThread().getId(), System.nanoTime());
        }

        /**
         * Runs on the observed loop thread. Every boundary is counted, then the client gate, the
         * interval and the compare-and-set decide whether this boundary dispatches a sample; only
         * the winner computes the next interval.
         */
        private void boundary(ObservedThreadRole role, long threadId, long nowNs) {
            int slot = role.ordinal();
            diagnostics.recordBoundary(role, threadId);
            // Reports a role's thread only when it changes, so the diagnostics learn of a new main
            // thread without a call on every boundary.
            if (observedThreadIds.get(slot) != threadId) {
                observedThreadIds.set(slot, threadId);
                diagnostics.observeThread(role, threadId);
            }
            // Frames are counted before the client gate, so a paused or worldless client still
            // advances the frame monitor.
            if (role == ObservedThreadRole.CLIENT_MAIN) frames.onFrame(nowNs);
            diagnostics.recordSamplingCheck(role);
            ObservationDiagnostics.PipelineGate gate =
                    role == ObservedThreadRole.CLIENT_MAIN ? ClientState.gate() : null;
            if (gate != null) {
                reject(role, gate);
                return;
            }
            long next = nextSampleNs.get(slot);
            // A sample in flight leaves next at Long.MAX_VALUE, so every boundary until its
            // finally runs is rejected here as an interval rejection.
            if (nowNs < next) {
                diagnostics.recordRejectedInterval(role);
                return;
            }
            // Of two threads at one role's boundary at once, one takes the sample.
            if (!nextSampleNs.compareAndSet(slot, next, Long.MAX_VALUE)) {
                reject(role, ObservationDiagnostics.PipelineGate.DISPATCH_CAS);
                return;
            }
            // If samplingIntervalNs or dispatch throws, intervalNs stays 0 and the finally reopens
            // the slot at once, so the role is never left blocked at Long.MAX_VALUE.
            long intervalNs = 0L;
            try {
                // Always asks for the fastest rate: the diagnostics slow it once the evidence
                // suffices, the sampler queues up or the samples cost too much. No loop budget or
                // regulation is measured here, so both count as slack.
                intervalNs = diagnostics.samplingIntervalNs(role, nowNs, true, true, 0.0d, 0.0d,
                        sampler.queued(), sampleCost.snapshot().p99Ns());
                dispatch(role, threadId, nowNs);
            } finally {
                // The next sample is allowed from nowNs plus the interval, e.g. a 10 ms interval
                // at nowNs 1 000 000 000 gives 1 010 000 000.
                nextSampleNs.set(slot, nowNs + intervalNs);
            }
        }

        private void reject(ObservedThreadRole role, ObservationDiagnostics.PipelineGate gate) {
            diagnostics.recordRejectedOtherGate(role);
            diagnostics.recordPipelineGate(role, gate);
        }

        /**
         * A drop is detected by the sampler's drop counter changing across submit; an unchanged
         * counter counts as accepted and scheduled.
         */
        private void dispatch(ObservedThreadRole role, long threadId, long nowNs) {
            diagnostics.recordEnqueueAttempt(role);
            // The heartbeat is given the boundary's time before submitting, so the scheduler sees
            // the loop's clock ahead of the new task.
            sampler.heartbeat(nowNs);
            long dropped = sampler.dropped();
            sampler.submit(AO2Scheduler.TaskKind.IOISH, () -> sample(role, threadId));
            if (sampler.dropped() == dropped) {
                diagnostics.recordEnqueueAccepted(role);
                diagnostics.onSampleScheduled(role, nowNs);
            } else {
                diagnostics.recordSamplerDrop();
            }
            diagnostics.recordSamplerQueueDepth(sampler.queued());
        }

        /** Runs on the sampler thread. */
        private void sample(ObservedThreadRole role, long threadId) {
            // The time taken by getThreadInfo alone is recorded as the sample cost whose p99 feeds
            // the interval; ownership and group resolution are timed separately.
            long startNs = System.nanoTime();
            diagnostics.recordSampleExecuted(role);
            ThreadInfo info =
                    threads.getThreadInfo(threadId, StackTraceEvidence.MAX_FRAMES);
            long threadSampleNs = System.nanoTime() - startNs;
            sampleCost.recordDurationNs(threadSampleNs);
            diagnostics.recordThreadInfoFound(role, info != null);
            // A thread that has ended or cannot be found yields null, and the sample stops after
            // counting it.
            if (info == null) return;
            StackTraceElement[] stack = info.getStackTrace();
            TargetIdentity identity = null;
            long ownershipNs = 0L;
            // The identity stays null when every frame belongs to the mod; the groups are still
            // resolved from the whole stack.
            StackTraceElement frame = externalFrame(stack);
            if (frame != null) {
                diagnostics.recordExternalFrameFound(role);
                long resolveStart = System.nanoTime();
                identity = resolver.resolve(frame);
                ownershipNs = System.nanoTime() - resolveStart;
                diagnostics.recordIdentityResult(role,
                        identity.origin() != TargetIdentity.Origin.UNKNOWN);
            }
            long groupStart = System.nanoTime();
            AttributionGroupResolver.Resolution groups = AttributionGroupResolver
                    .resolve(stack, role.name(), resolver, startNs, System.currentTimeMillis());
            diagnostics.recordGroupResolutionCosts(System.nanoTime() - groupStart,
                    groups.ownershipResolveNs(), groups.groupClassificationNs());
            diagnostics.recordSample(startNs, role, identity, groups.groups(), groups.stackEvidence(), info,
                    threads, resolver, threadSampleNs, ownershipNs);
            diagnostics.recordAccepted(role);
        }

        /** The first frame outside the mod, as the diagnostics pick a lock owner's. */
        private static StackTraceElement externalFrame(StackTraceElement[] stack) {
            // Returns the first frame whose class name does not start with "org.evrivel.", or null
            // when all frames are the mod's.
            for (StackTraceElement frame : stack) {
                if (!frame.getClassName().startsWith("org.evrivel.")) return frame;
            }
            return null;
        }

        /**
         * Identities of the targets currently diagnosed for the role, in the order the diagnostics
         * list them.
         */
        private List<TargetIdentity> observedTargets(ObservedThreadRole role) {
            return diagnostics.diagnoses(role, System.nanoTime()).stream()
                    .map(TargetDiagnosisSnapshot::identity).toList();
        }

        /**
         * The client context of a target sampled on the client's main thread with these keys, in
         * the current server's latest observation; null when no such target is observed.
         */
        private CurrentDecisionContext clientContext(ExperimentRuntimeObservationBridge bridge, Path aoRoot,
                                                     String targetKey, String groupKey) {
            // The server comes from the lifecycle hooks rather than the remembered runtime server,
            // since this runs for the client role.
            MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            ExperimentRuntimeObservation observation = bridge.currentObservation(server);
            if (observation == null || !observation.lifecycleActive()) return null;
            for (TargetIdentity identity : observedTargets(ObservedThreadRole.CLIENT_MAIN)) {
                if (!ClientObservedTargetRuntimeContext.matches(targetKey, groupKey, identity)) {
                    continue;
                }
                // The mod-id-to-version map is built only once a target matches, sorted by mod id.
                TreeMap<String, String> mods = new TreeMap<>();
                ModList.get().getMods().forEach(info -> mods.put(info.getModId(), String.valueOf(info.getVersion())));
                try {
                    return ClientObservedTargetRuntimeContext.capture(aoRoot,
                            server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_), identity,
                            observation.dimension(), mods, observation.playerCount(), observation.reloadEpoch(),
                            observation.capturedAtEpochMs());
                } catch (IOException unavailable) {
                    return null;
                }
            }
            return null;
        }

        /** Reads the client alone, so that a dedicated server never loads a client class. */
        private static final class ClientState {
            /**
             * Returns the first gate that applies in the order: no client, no world, paused; null
             * lets the boundary go on to sampling.
             */
            static ObservationDiagnostics.PipelineGate gate() {
                Minecraft client = Minecraft.m_91087_();
                if (client == null) return ObservationDiagnostics.PipelineGate.CLIENT_INACTIVE;
                if (client.f_91073_ == null) return ObservationDiagnostics.PipelineGate.NO_WORLD;
                if (client.m_91104_()) return ObservationDiagnostics.PipelineGate.PAUSED;
                return null;
            }
        }
    }

    /**
     * Capacity-bounded LRU map whose entries belong to one reload epoch: moving to another epoch
     * drops everything stored before, so no value outlives its reload.
     */
    public static final class EpochLRUCache<K, V> {
        /**
         * Access order: get moves an entry to the end, so iteration starts at the least recently
         * used entry and trim removes it first.
         */
        private final LinkedHashMap<K, V> map = new LinkedHashMap<>(16, 0.75f, true);
        private int cap;
        private long epoch;

        public EpochLRUCache(int cap, long epoch) {
            // A cap of zero or less becomes 1, so the cache always keeps at least the entry just
            // put.
            this.cap = Math.max(1, cap);
            this.epoch = epoch;
        }

        /**
         * Synchronized like the writers because an access-ordered get reorders the map.
         */
        public synchronized V get(K key) {
            return map.get(key);
        }

        public synchronized void put(K key, V value) {
            map.put(key, value);
            trim();
        }

        /**
         * An equal epoch changes nothing; any other epoch, smaller or larger, empties the map.
         */
        public synchronized void setEpoch(long epoch) {
            if (epoch != this.epoch) {
                this.epoch = epoch;
                map.clear();
            }
        }

        public synchronized void setCap(int cap) {
            this.cap = Math.max(1, cap);
            trim();
        }

        public synchronized void clear() {
            map.clear();
        }

        /**
         * Removes from the least recently used end until size fits; with cap 2, put a, put b, get
         * a, put c removes b.
         */
        private void trim() {
            Iterator<K> eldest = map.keySet().iterator();
            while (map.size() > cap && eldest.hasNext()) {
                eldest.next();
                eldest.remove();
            }
        }
    }

    public static final class Hooks {
        private Hooks() {}

        /**
         * The string fbbSemanticImplementationIdentity returns for the VarInt hooks below.
         */
        static final String FBB_IMPLEMENTATION_IDENTITY = "org.evrivel.EvriVel$Hooks#fbb-varint-v1";

        // Every switch starts off and every cap inside its clamp range, which is the ready state
        // of each mechanism. The caps match the vectors the mechanisms apply.
        public static volatile boolean AO2_FBB_PACK = false;
        public static volatile boolean VARINT_FAST_ENABLED = false;
        /**
         * Starts at the pilot's cap; the fast write path applies only to values below it and below
         * 1024.
         */
        public static final AtomicInteger AO2_VARINT_FAST_CAP =
                new AtomicInteger(FriendlyByteBufPilotIntervention.PILOT_CAP);
        public static volatile boolean NBTIO_STREAM_WRAP_ENABLED = false;
        public static volatile boolean AO2_NBT_PACK = false;
        public static volatile boolean RELOAD_IO_WRAP_ENABLED = false;
        public static volatile boolean RELOAD_ACTIVE = false;
        public static volatile boolean JSON_RELOAD_CACHE_ENABLED = false;
        public static volatile boolean AO2_RELOAD_PACK = false;
        public static volatile boolean AO2_RL_PACK = false;
        /**
         * Buffer size for the NBT stream wrappers and for the reload prefetch stream.
         */
        public static final AtomicInteger AO2_IO_BUF_CAP = new AtomicInteger(65536);
        public static final AtomicInteger AO2_JSON_CACHE_CAP = new AtomicInteger(64);
        public static final AtomicInteger AO2_RL_CACHE_CAP = new AtomicInteger(512);
        /**
         * Both caches take the caps' starting values and epoch 0; later changes to the caps are
         * not read by the caches themselves.
         */
        public static final EpochLRUCache<Object, Object> AO2_JSON_KEY_CACHE =
                new EpochLRUCache<>(AO2_JSON_CACHE_CAP.get(), 0L);
        public static final EpochLRUCache<String, ResourceLocation> AO2_RL_CACHE =
                new EpochLRUCache<>(AO2_RL_CACHE_CAP.get(), 0L);

        /**
         * One counter over all threads, incremented by both VarInt hooks.
         */
        private static final LongAdder VARINT_CALLS = new LongAdder();
        // The FBB hook counts are kept per thread: the live attestation makes one write and one
        // read on its own thread and must see exactly those two calls, whatever network threads
        // do meanwhile.
        private static final ThreadLocal<long[]> FBB_CALLS = ThreadLocal.withInitial(() -> new long[2]);
        /** Encodings of 0..1023, the largest VarInt cap: one byte, or the first byte then the second. */
        private static final short[] SMALL_VARINTS = new short[1024];

        /**
         * Guards the epoch increment, the outstanding-future count and RELOAD_ACTIVE together.
         */
        private static final Object RELOAD_LOCK = new Object();
        private static final AtomicLong RELOAD_EPOCH = new AtomicLong();
        /**
         * Read and written only under RELOAD_LOCK.
         */
        private static long outstandingReloadFutures;

        /**
         * The first read-ahead of a reload resource stream; later ones double from here.
         */
        private static final int PREFETCH_FIRST_WINDOW = 32;
        /**
         * Per-thread spare buffer lent to one Ao2LazyPrefetchedIn at a time.
         */
        private static final ThreadLocal<byte[]> PREFETCH_SCRATCH = new ThreadLocal<>();

        static {
            for (int value = 0; value < SMALL_VARINTS.length; value++) {
                // Values below 128 keep their single byte; larger ones store the low seven bits
                // with the continuation bit in the high byte and value>>>7 in the low byte. For
                // 300 that is 172 then 2, the two bytes of 300's VarInt.
                SMALL_VARINTS[value] = (short) (value < 128 ? value : ((value & 127) | 128) << 8 | value >>> 7);
            }
        }

        /**
         * The write runs through the ownership boundary's bounded experiment write for the FBB
         * VarInt mechanism, and its boolean result is returned unchanged.
         */
        static boolean boundedExperimentFbbVarintPhysicalWrite(OperationalOwnershipBoundary ownership, Runnable write) {
            return ownership.boundedExperimentWrite(OperationalOwnershipBoundary.Mechanism.FBB_VARINT_VECTOR, write);
        }

        static String fbbSemanticImplementationIdentity() {
            return FBB_IMPLEMENTATION_IDENTITY;
        }

        /** Calls of ao2_readVarInt made by the current thread. */
        static long fbbReadHookCalls() {
            // Index 0 of the thread's counter array counts reads and index 1 counts writes.
            return FBB_CALLS.get()[0];
        }

        /** Calls of ao2_writeVarInt made by the current thread. */
        static long fbbWriteHookCalls() {
            return FBB_CALLS.get()[1];
        }

        /** VarInt hook calls, reads and writes, on all threads. */
        public static long ao2_varint_calls() {
            // A sum over LongAdder cells, so it may miss calls that are in progress.
            return VARINT_CALLS.sum();
        }

        /**
         * Replaces FriendlyByteBuf.readVarInt. Decodes at most five 7-bit groups; a fifth byte
         * with its continuation bit set fails with "VarInt too big" after five bytes are consumed,
         * and an exhausted buffer fails as readByte does.
         */
        public static int ao2_readVarInt(FriendlyByteBuf buf) {
            // Both counters grow on every call, whichever path decodes.
            FBB_CALLS.get()[0]++;
            VARINT_CALLS.increment();
            if (AO2_FBB_PACK || VARINT_FAST_ENABLED) {
                // Unrolled: the same bytes are consumed and the same failures raised as below.
                byte read = buf.readByte();
                // A non-negative signed byte has its continuation bit clear; for bytes 0xAC 0x02,
                // 0xAC is negative, result becomes 44, then 2 is non-negative, giving 44 | 2<<7 =
                // 300.
                if (read >= 0) {
                    return read;
                }
                int result = read & 127;
                read = buf.readByte();
                if (read >= 0) {
                    return result | read << 7;
                }
                result |= (read & 127) << 7;
                read = buf.readByte();
                if (read >= 0) {
                    return result | read << 14;
                }
                result |= (read & 127) << 14;
                read = buf.readByte();
                if (read >= 0) {
                    return result | read << 21;
                }
                result |= (read & 127) << 21;
                read = buf.readByte();
                if (read >= 0) {
                    // The fifth byte shifted by 28 loses its bits beyond the int, just as the
                    // loop's fifth group does, so both paths return the same value.
                    return result | read << 28;
                }
                throw new DecoderException("VarInt too big");
            }
            int result = 0;
            int count = 0;
            byte read;
            do {
                // Checked before reading, so a value whose fifth byte still has its continuation
                // bit fails only after five bytes were consumed, as the fast path does.
                if (count >= 5) {
                    throw new DecoderException("VarInt too big");
                }
                read = buf.readByte();
                result |= (read & 127) << (7 * count++);
            } while ((read & 128) != 0);
            return result;
        }

        /**
         * Replaces the body of FriendlyByteBuf.writeVarInt, which then returns the buffer itself.
         * Writes one to five bytes, negatives taking five. On the fast path, values below the
         * VarInt cap come from a table of their encodings.
         */
        public static void ao2_writeVarInt(FriendlyByteBuf buf, int value) {
            FBB_CALLS.get()[1]++;
            VARINT_CALLS.increment();
            // The table is used only with a switch on, for values from 0 to below both the cap and
            // 1024; any other value, including every negative, takes the loop.
            if ((AO2_FBB_PACK || VARINT_FAST_ENABLED)
                    && value >= 0 && value < AO2_VARINT_FAST_CAP.get() && value < SMALL_VARINTS.length) {
                short encoded = SMALL_VARINTS[value];
                if (value < 128) {
                    buf.writeByte(encoded);
                } else {
                    // The short sign-extends when shifted, but writeByte keeps only the low eight
                    // bits, so 300 still writes 172 and then 2.
                    buf.writeByte(encoded >>> 8);
                    buf.writeByte(encoded);
                }
                return;
            }
            int work = value;
            // The unsigned shift empties the top bits, so a negative value ends after five bytes;
            // -1 writes FF FF FF FF 0F.
            while ((work & -128) != 0) {
                buf.writeByte((work & 127) | 128);
                work >>>= 7;
            }
            buf.writeByte(work);
        }

        /** Entry of NbtIo.readCompressed(InputStream, ...): buffers the stream when wrapping is on. */
        public static InputStream ao2_nbt_in(InputStream in) {
            // A null stream, wrapping off or a stream already wrapped is returned as is, so a
            // stream is never buffered twice.
            if (in == null || !NBTIO_STREAM_WRAP_ENABLED || in instanceof Ao2BufferedIn) {
                return in;
            }
            try {
                // A cap of 0 makes the buffer empty and the constructor throw; any construction
                // failure falls back to the unwrapped stream.
                return new Ao2BufferedIn(in, new byte[AO2_IO_BUF_CAP.get()]);
            } catch (Throwable failure) {
                return in;
            }
        }

        /** Entry of NbtIo.writeCompressed(OutputStream, ...): buffers the stream when wrapping is on. */
        public static OutputStream ao2_nbt_out(OutputStream out) {
            // Same rules as ao2_nbt_in: null, wrapping off or an existing wrapper returns the
            // caller's stream.
            if (out == null || !NBTIO_STREAM_WRAP_ENABLED || out instanceof Ao2BufferedOut) {
                return out;
            }
            try {
                return new Ao2BufferedOut(out, new byte[AO2_IO_BUF_CAP.get()]);
            } catch (Throwable failure) {
                return out;
            }
        }

        /** Every return of Resource.open(): reads ahead lazily when reload IO wrapping is on. */
        public static InputStream ao2_wrap_resource_in(InputStream in) {
            // Wrapping depends only on RELOAD_IO_WRAP_ENABLED, not on RELOAD_ACTIVE.
            if (in == null || !RELOAD_IO_WRAP_ENABLED || in instanceof Ao2LazyPrefetchedIn) {
                return in;
            }
            try {
                // The stream borrows this thread's scratch buffer when it first reads; an invalid
                // cap makes the constructor throw and the raw stream is returned.
                return new Ao2LazyPrefetchedIn(in, PREFETCH_SCRATCH, PREFETCH_FIRST_WINDOW, AO2_IO_BUF_CAP.get());
            } catch (Throwable failure) {
                return in;
            }
        }

        /**
         * Every future a SimpleReloadInstance method returns. The same future is returned; the
         * reload stays active until every tracked future has completed.
         */
        public static CompletableFuture<?> ao2_track_reload_future(CompletableFuture<?> future) {
            // A null future is returned without being counted.
            if (future == null) {
                return null;
            }
            try {
                synchronized (RELOAD_LOCK) {
                    // Each tracked future counts once and keeps the reload marked active until
                    // reloadFutureDone brings the count back to zero.
                    outstandingReloadFutures++;
                    RELOAD_ACTIVE = true;
                }
                // An already completed future runs its callback at once, so the count may drop
                // back before this method returns.
                future.whenComplete((value, failure) -> reloadFutureDone());
            } catch (Throwable failure) {
                logError("reload future tracking failed", failure);
            }
            return future;
        }

        private static void reloadFutureDone() {
            synchronized (RELOAD_LOCK) {
                // The positive check keeps the count from going below zero; only the decrement
                // that reaches zero clears RELOAD_ACTIVE.
                if (outstandingReloadFutures > 0 && --outstandingReloadFutures == 0) {
                    RELOAD_ACTIVE = false;
                }
            }
        }

        static void onReloadBegin() {
            long epoch;
            synchronized (RELOAD_LOCK) {
                // The epoch is bumped and the reload marked active under the lock; the caches are
                // moved to the new epoch afterwards.
                epoch = RELOAD_EPOCH.incrementAndGet();
                RELOAD_ACTIVE = true;
            }
            AO2_JSON_KEY_CACHE.setEpoch(epoch);
            AO2_RL_CACHE.setEpoch(epoch);
        }

        /**
         * Replaces new ResourceLocation(String) in SimpleJsonResourceReloadListener. With the
         * cache on, an equal location parsed earlier in the same reload epoch is reused.
         */
        public static ResourceLocation ao2_rl_fromString(String text) {
            // With the cache off or a null text, the constructor runs exactly as in the replaced
            // code.
            if (!AO2_RL_PACK || text == null) {
                return new ResourceLocation(text);
            }
            // The cache is keyed by the text, so only the same string in the same epoch returns
            // the earlier location.
            ResourceLocation cached = AO2_RL_CACHE.get(text);
            if (cached != null) {
                return cached;
            }
            ResourceLocation created = new ResourceLocation(text);
            AO2_RL_CACHE.put(text, created);
            return created;
        }

        /**
         * Replaces Map.put in SimpleJsonResourceReloadListener and returns exactly what put
         * returns. With the JSON reload cache on, string and location keys are interned per reload
         * epoch; identity maps keep the caller's key.
         */
        public static Object ao2_map_put(Map<Object, Object> map, Object key, Object value) {
            // Keys are interned only with both switches on, for String or ResourceLocation keys;
            // an IdentityHashMap compares by reference, so swapping in an equal but different
            // instance would change which entry put finds.
            if (JSON_RELOAD_CACHE_ENABLED && AO2_RELOAD_PACK && !(map instanceof IdentityHashMap)
                    && (key instanceof String || key instanceof ResourceLocation)) {
                // The first key seen in an epoch is stored as its own value; each later equal key
                // is replaced by that first instance before put.
                Object interned = AO2_JSON_KEY_CACHE.get(key);
                if (interned != null) {
                    key = interned;
                } else {
                    AO2_JSON_KEY_CACHE.put(key, key);
                }
            }
            return map.put(key, value);
        }

        /** JSON values cached for one reload epoch; a cache for another epoch starts empty. */
        public static final class JsonCache {
            /**
             * The epoch these values belong to; a holder with a different epoch is a different
             * cache.
             */
            public final long epoch;
            public final Map<Object, Object> map = new ConcurrentHashMap<>();

            public JsonCache(long epoch) {
                this.epoch = epoch;
            }
        }

        /** Buffered input that returns exactly the delegate's bytes. */
        public static final class Ao2BufferedIn extends InputStream {
            private final InputStream in;
            private final byte[] buffer;
            private int pos;
            private int count;

            public Ao2BufferedIn(InputStream in, byte[] buffer) {
                if (in == null || buffer == null || buffer.length == 0) {
                    throw new IllegalArgumentException("stream and non-empty buffer required");
                }
                this.in = in;
                this.buffer = buffer;
            }

            /**
             * Resets the buffer before reading, so a false return leaves it empty; a delegate that
             * returns 0 is asked again until it gives bytes or end of stream.
             */
            private boolean fill() throws IOException {
                pos = 0;
                count = 0;
                int read = in.read(buffer, 0, buffer.length);
                while (read == 0) {
                    read = in.read(buffer, 0, buffer.length);
                }
                if (read < 0) {
                    return false;
                }
                count = read;
                return true;
            }

            @Override
            public int read() throws IOException {
                // Refills only once every buffered byte has been handed out, which keeps the byte
                // order the delegate's.
                if (pos >= count && !fill()) {
                    return -1;
                }
                return buffer[pos++] & 255;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Bounds are checked before anything is read, so bad arguments consume nothing.
                Objects.checkFromIndexSize(off, len, b.length);
                if (len == 0) {
                    return 0;
                }
                int buffered = count - pos;
                if (buffered <= 0) {
                    // With nothing buffered, a request at least as large as the buffer reads
                    // straight from the delegate; with a 65 536-byte buffer, a 100 000-byte read
                    // skips the copy.
                    if (len >= buffer.length) {
                        return in.read(b, off, len);
                    }
                    if (!fill()) {
                        return -1;
                    }
                    buffered = count;
                }
                // At most the buffered bytes are returned, even when len asks for more, as
                // InputStream allows.
                int n = Math.min(buffered, len);
                System.arraycopy(buffer, pos, b, off, n);
                pos += n;
                return n;
            }

            @Override
            public void close() throws IOException {
                // The buffered bytes are discarded before the delegate closes.
                pos = 0;
                count = 0;
                in.close();
            }
        }

        /** Buffered output; flush and close pass every byte on in order. */
        public static final class Ao2BufferedOut extends OutputStream {
            private final OutputStream out;
            private final byte[] buffer;
            private int count;
            private boolean closed;

            public Ao2BufferedOut(OutputStream out, byte[] buffer) {
                if (out == null || buffer == null || buffer.length == 0) {
                    throw new IllegalArgumentException("stream and non-empty buffer required");
                }
                this.out = out;
                this.buffer = buffer;
            }

            /**
             * Writes the buffered bytes in one call and empties the buffer; an empty buffer writes
             * nothing.
             */
            private void drain() throws IOException {
                if (count > 0) {
                    out.write(buffer, 0, count);
                    count = 0;
                }
            }

            @Override
            public void write(int b) throws IOException {
                // The buffer is drained only when full, just before the byte that would not fit.
                if (count >= buffer.length) {
                    drain();
                }
                buffer[count++] = (byte) b;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Objects.checkFromIndexSize(off, len, b.length);
                // A write at least as large as the buffer drains the buffered bytes first, so they
                // reach the delegate ahead of it.
                if (len >= buffer.length) {
                    drain();
                    out.write(b, off, len);
                    return;
                }
                // With an 8-byte buffer holding 5 bytes, a 4-byte write does not fit in the 3 free
                // bytes, so the 5 are drained and the 4 buffered.
                if (len > buffer.length - count) {
                    drain();
                }
                System.arraycopy(b, off, buffer, count, len);
                count += len;
            }

            @Override
            public void flush() throws IOException {
                // The buffer is drained before the delegate is flushed, so the flush covers every
                // byte written.
                drain();
                out.flush();
            }

            @Override
            public void close() throws IOException {
                // A second close does nothing; the delegate closes even when the final drain
                // throws.
                if (closed) {
                    return;
                }
                closed = true;
                try {
                    drain();
                } finally {
                    out.close();
                }
            }
        }

        /**
         * Reads ahead lazily: nothing is read before the first read call, the first read-ahead is
         * the given first window, and each later one doubles up to the buffer size. The buffer is
         * borrowed from the thread's scratch slot when free and handed back on close.
         */
        public static final class Ao2LazyPrefetchedIn extends InputStream {
            private final InputStream in;
            private final ThreadLocal<byte[]> scratch;
            /**
             * The full buffer length; window grows toward it.
             */
            private final int bufferSize;
            private int window;
            private byte[] buffer;
            private int pos;
            private int count;
            /**
             * Once set, every later fill throws "Stream closed".
             */
            private boolean closed;

            public Ao2LazyPrefetchedIn(InputStream in, ThreadLocal<byte[]> scratch, int firstWindow, int bufferSize) {
                if (in == null || scratch == null || firstWindow <= 0 || bufferSize <= 0) {
                    throw new IllegalArgumentException("stream, scratch slot and positive sizes required");
                }
                this.in = in;
                this.scratch = scratch;
                this.bufferSize = bufferSize;
                // A first window larger than the buffer is cut to the buffer size.
                this.window = Math.min(firstWindow, bufferSize);
            }

            /**
             * Allocation waits until the first fill, so a stream that is never read takes no
             * buffer.
             */
            private boolean fill() throws IOException {
                if (closed) {
                    throw new IOException("Stream closed");
                }
                if (buffer == null) {
                    byte[] borrowed = scratch.get();
                    // Only a scratch buffer of exactly bufferSize is taken; the slot is emptied,
                    // so another stream on the same thread allocates its own instead of sharing.
                    if (borrowed != null && borrowed.length == bufferSize) {
                        scratch.set(null);
                        buffer = borrowed;
                    } else {
                        buffer = new byte[bufferSize];
                    }
                }
                pos = 0;
                count = 0;
                // Reads at most the current window; with the first window of 32 and a 65 536-byte
                // buffer, the windows run 32, 64, 128 and reach 65 536 on the twelfth fill.
                int read = in.read(buffer, 0, window);
                while (read == 0) {
                    read = in.read(buffer, 0, window);
                }
                // The window doubles on every fill, including one that reaches end of stream.
                window = Math.min(bufferSize, window * 2);
                if (read < 0) {
                    return false;
                }
                count = read;
                return true;
            }

            @Override
            public int read() throws IOException {
                if (pos >= count && !fill()) {
                    return -1;
                }
                return buffer[pos++] & 255;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                Objects.checkFromIndexSize(off, len, b.length);
                if (len == 0) {
                    return 0;
                }
                // Refills only when the buffer is used up, so a read returns at most the rest of
                // the current window.
                if (pos >= count && !fill()) {
                    return -1;
                }
                int n = Math.min(count - pos, len);
                System.arraycopy(buffer, pos, b, off, n);
                pos += n;
                return n;
            }

            @Override
            public void close() throws IOException {
                if (closed) {
                    return;
                }
                closed = true;
                // The buffer is detached before the delegate closes, so a failing close still
                // hands it back.
                byte[] owned = buffer;
                buffer = null;
                pos = 0;
                count = 0;
                try {
                    in.close();
                } finally {
                    byte[] held = scratch.get();
                    // The buffer returns to the closing thread's slot unless that slot already
                    // holds one of the same length.
                    if (owned != null && (held == null || held.length != owned.length)) {
                        scratch.set(owned);
                    }
                }
            }
        }
    }
}
