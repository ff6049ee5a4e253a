/*
 * Runs once every EVERY_TICKS server ticks and looks at generated candidates whose strategy needs
 * a process restart, turning at most one per pass into a durable intent file plus a PENDING
 * witness file under the root directory. Each pass first re-reads existing witness files and marks
 * any PENDING one RESTART_OBSERVED when a new process launch is seen. It then refuses to schedule
 * anything while any witness is still PENDING or RESTART_OBSERVED. `configure` must be called
 * before passes can do work, and `snapshot` exposes the counters and the outcome of the latest
 * pass.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Runtime-thread wake that turns an already generated RESTART_REQUIRED candidate into an exact
 * process-bootstrap intent only after current target/capability/phase evidence is available.
 *
 * <p>The bridge collates the existing general surveillance resolver, lifecycle/capability
 * catalog, coordinator admission, restart policies and exact restart boundary, then persists a
 * durable witness for the already launched process.
 */
public final class NaturalRestartRequiredSchedulingRuntimeBridge {
    /**
     * Passes run only when server.m_129921_() modulo this value is zero, so with a value of 100
     * they run at 0, 100, 200 and so on.
     */
    private static final int EVERY_TICKS = 100;
    /**
     * Caps both how many registrations one pass examines and how many witness files it re-reads,
     * which bounds the work done on the server thread.
     */
    private static final int MAX_CANDIDATES_PER_PASS = 8;

    private final ExperimentCoordinator coordinator;
    private final ExperimentRuntimeObservationBridge observationBridge;
    private final Supplier<Path> rootSupplier;
    /**
     * Volatile because `configure` may run on a different thread from the tick handler; until it
     * is called both suppliers are null and every pass stops early.
     */
    private volatile Supplier<GeneratedCandidateRegistry> registrySupplier;
    private volatile Supplier<CandidateCatalog> catalogSupplier;
    /**
     * Running offset that rotates the first registration examined, so successive passes walk
     * across a list larger than MAX_CANDIDATES_PER_PASS.
     */
    private long cursor;
    /**
     * Cumulative counters copied into each Snapshot; they are never reset.
     */
    private long passes;
    private long examined;
    private long durable;
    private long restartObserved;
    private long blocked;

    public record Snapshot(long passes, long candidatesExamined, long intentsDurable,
            long restartWitnessesObserved, long blocked, String candidateId, String intentId,
            String detail) {
        /**
         * Replaces null text fields with empty strings, so readers of a Snapshot never need null
         * checks.
         */
        public Snapshot {
            candidateId = candidateId == null ? "" : candidateId;
            intentId = intentId == null ? "" : intentId;
            detail = detail == null ? "" : detail;
        }
    }

    /**
     * Volatile so `snapshot` and the tick handler see the latest value; "NOT_RUN" stays until the
     * first pass records something.
     */
    private volatile Snapshot last = new Snapshot(0, 0, 0, 0, 0, "", "", "NOT_RUN");

    public NaturalRestartRequiredSchedulingRuntimeBridge(ExperimentCoordinator coordinator,
            ExperimentRuntimeObservationBridge observationBridge, Supplier<Path> rootSupplier) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.observationBridge = Objects.requireNonNull(observationBridge, "observationBridge");
        this.rootSupplier = Objects.requireNonNull(rootSupplier, "rootSupplier");
    }

    public void configure(Supplier<GeneratedCandidateRegistry> registry,
            Supplier<CandidateCatalog> catalog) {
        registrySupplier = Objects.requireNonNull(registry, "registry");
        catalogSupplier = Objects.requireNonNull(catalog, "catalog");
    }

    /**
     * Lowest priority makes this handler run after other END-phase listeners for the same tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onServerTickEnd(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // A null server or any tick off the EVERY_TICKS cadence skips the pass entirely, and no
        // counters change.
        if (server == null
                || Math.floorMod(server.m_129921_(), EVERY_TICKS) != 0) {
            return;
        }
        try {
            // Any Throwable, errors included, is absorbed here so that a failed pass never
            // propagates into the server tick loop; it counts as blocked and is recorded with its
            // simple class name.
            pulse(server);
        } catch (Throwable failure) {
            blocked++;
            remember("", "", "FAILED_SAFE:" + failure.getClass().getSimpleName());
        }
    }

    public synchronized Snapshot snapshot() {
        return last;
    }

    /**
     * Synchronized with `snapshot`, so a reader sees a stable value. Each call records exactly one
     * outcome via `remember`, unless `schedule` has already recorded one.
     */
    private synchronized void pulse(MinecraftServer server) throws IOException {
        passes++;
        // The volatile suppliers are read once into locals, so the null check and the later `get`
        // use the same pair even if `configure` runs concurrently.
        Supplier<GeneratedCandidateRegistry> rs = registrySupplier;
        Supplier<CandidateCatalog> cs = catalogSupplier;
        if (rs == null || cs == null || coordinator.autonomousExperimentActive()) {
            remember("", "", "RUNTIME_OR_SOURCES_UNAVAILABLE");
            return;
        }
        GeneratedCandidateRegistry registry = rs.get();
        CandidateCatalog catalog = cs.get();
        if (registry == null || catalog == null) {
            remember("", "", "READ_MODELS_UNAVAILABLE");
            return;
        }
        // Witnesses are observed before the outstanding check. A PENDING witness promoted here
        // becomes RESTART_OBSERVED, which still counts as outstanding, so scheduling stays blocked
        // in this pass.
        observeExistingWitnesses(server, registry);
        if (hasOutstandingRestartExperiment()) {
            remember("", "", "OUTSTANDING_RESTART_EXPERIMENT_EXISTS");
            return;
        }

        ArrayList<GeneratedCandidateRegistration> registrations =
                new ArrayList<>(registry.snapshot().registrations().values());
        // Sorting by candidate id gives a deterministic order, so the rotating cursor means the
        // same thing from pass to pass whatever order the registry map returns.
        registrations.sort(Comparator.comparing(r -> r.candidate().candidateId().value()));
        if (registrations.isEmpty()) {
            remember("", "", "NO_GENERATED_CANDIDATES");
            return;
        }
        // floorMod keeps the start valid even after the cursor wraps negative. Example: 10
        // registrations and cursor 3 give start 3, and the loop visits indexes 3 through 9 and
        // then 0.
        int start = Math.floorMod(cursor++, registrations.size());
        for (int i = 0, limit = Math.min(MAX_CANDIDATES_PER_PASS, registrations.size());
                i < limit;
                i++) {
            GeneratedCandidateRegistration registration = registrations.get(
                    (start + i) % registrations.size());
            examined++;
            // Only schema-2 registrations declared RESTART_REQUIRED are considered; every other
            // one still counts toward `examined` and uses up one of the slots in this pass.
            if (registration.schemaVersion() != 2
                    || registration.strategySpec().safety().runtimeCapability()
                            != StrategySpec.RuntimeCapability.RESTART_REQUIRED) {
                continue;
            }
            String candidateId = registration.candidate().candidateId().value();
            Path intentPath = intentPath(candidateId);
            // An existing intent file means this candidate was already handled, so each candidate
            // id gets at most one intent from this bridge.
            if (Files.exists(intentPath)) {
                continue;
            }
            // The first successful schedule ends the pass, so one pass never produces more than
            // one durable intent.
            if (schedule(server, registration, catalog, intentPath)) {
                return;
            }
        }
        remember("", "", "NO_RESTART_REQUIRED_SCHEDULE_READY");
    }

    /**
     * Runs a chain of gates and returns false at the first failure. Only a non-ready preflight
     * handoff or a failed persist also increments `blocked`; the other gates fail silently.
     * Returns true only after both the intent and the PENDING witness have been written.
     */
    private boolean schedule(MinecraftServer server, GeneratedCandidateRegistration registration,
            CandidateCatalog catalog, Path intentPath) throws IOException {
        String candidateId = registration.candidate().candidateId().value();
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture =
                GeneralTrustedSurveillanceRuntimeResolver.capture(candidateId).orElse(null);
        // Both the overall capture and its coherent part must be ready; without a capture there is
        // no lifecycle, target or canonical identity to build facts from.
        if (capture == null || !capture.ready() || !capture.coherent().ready()) {
            return false;
        }
        CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle =
                capture.coherent().lifecycle().candidates().get(candidateId);
        // Only AVAILABLE or EXPERIMENTAL lifecycle dispositions may be scheduled; a candidate
        // missing from the lifecycle snapshot is skipped.
        if (lifecycle == null
                || (lifecycle.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
                        && lifecycle.effectiveDisposition()
                                != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)) {
            return false;
        }
        CandidateCatalogEntry entry = catalog.find(registration.candidate().candidateId()).orElse(null);
        // The catalog must describe a RESTART_REQUIRED capability with a non-empty physical
        // vector, because the vector is used to resolve the driver below.
        if (entry == null
                || entry.capability().availability() != ExecutionCapability.Availability.DESCRIBED
                || entry.capability().lifecycleType() != ExecutionCapability.LifecycleType.RESTART_REQUIRED
                || entry.physicalVector().isEmpty()) {
            return false;
        }
        StrategySpec spec = registration.strategySpec();
        if (!new ModBehaviorPreservationPolicy().evaluate(spec).allowed()) {
            return false;
        }
        String implementationKey = spec.binding().implementationKey();
        PhysicalInterventionDriver driver = coordinator.resolvePhysicalDriverForAdmission(
                implementationKey, entry.physicalVector()).orElse(null);
        // The resolved driver must be a restart-staged driver at the process-restart boundary
        // whose descriptor also declares RESTART_REQUIRED and exact restart recovery; any other
        // driver, or none, rejects the candidate.
        if (!(driver instanceof RestartStagedPhysicalInterventionDriver staged)
                || staged.boundary() != RestartStagedPhysicalInterventionDriver.Boundary.PROCESS_RESTART
                || driver.descriptor().runtimeCapability() != StrategySpec.RuntimeCapability.RESTART_REQUIRED
                || !driver.descriptor().restartRecoveryExact()) {
            return false;
        }

        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side;
        // `valueOf` throws on a null or unrecognised side name; that case is treated as a
        // rejection rather than a pass failure.
        try {
            side = CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(registration.runtimeSide());
        } catch (RuntimeException invalid) {
            return false;
        }
        if (side == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) {
            return false;
        }
        // Maps the catalog's rollback kind to candidate facts: NONE and BEST_EFFORT count as
        // unsupported, EXACT as live rollback, and RESTART_RESTORE as rollback through a process
        // restart.
        RestartRequiredCandidateFacts.RollbackSemantics rollback = switch (entry.capability().rollback()) {
            case NONE, BEST_EFFORT -> RestartRequiredCandidateFacts.RollbackSemantics.UNSUPPORTED;
            case EXACT -> RestartRequiredCandidateFacts.RollbackSemantics.LIVE;
            case RESTART_RESTORE -> RestartRequiredCandidateFacts.RollbackSemantics.PROCESS_RESTART;
            case UNKNOWN -> RestartRequiredCandidateFacts.RollbackSemantics.UNKNOWN;
        };
        RestartRequiredCandidateFacts facts = RestartRequiredCandidateFacts.capture(
                registration.candidate().candidateId(), spec,
                spec.identity().value(), GeneratedCandidateSemanticFingerprint.of(spec),
                implementationKey, implementationKey, side, side,
                registration.canonicalRuntimeContext(), capture.current().canonicalIdentity(),
                lifecycle.effectiveDisposition(), lifecycle.effectiveDisposition(),
                RestartRequiredCandidateFacts.ActivationSemantics.PROCESS_BOOTSTRAP,
                rollback, false, rollback == RestartRequiredCandidateFacts.RollbackSemantics.LIVE, true);
        RestartRequiredCandidatePolicy.Result classification =
                new RestartRequiredCandidatePolicy().evaluate(facts);
        // Only a PROCESS_RESTART_REQUIRED classification continues; its identity is carried into
        // the scheduling facts.
        if (classification.decision()
                != RestartRequiredCandidatePolicy.Decision.PROCESS_RESTART_REQUIRED) {
            return false;
        }
        RestartRequiredExperimentSchedulingFacts schedulingFacts =
                RestartRequiredExperimentSchedulingFacts.capture(facts, classification,
                        classification.identity(),
                        RestartRequiredExperimentSchedulingFacts.Boundary.PROCESS_RESTART,
                        spec.identity().value(), GeneratedCandidateSemanticFingerprint.of(spec),
                        side, capture.current().canonicalIdentity(),
                        lifecycle.effectiveDisposition(), implementationKey,
                        capture.current().target().targetKey().value());
        RestartRequiredExperimentSchedulingPolicy.Result scheduling =
                new RestartRequiredExperimentSchedulingPolicy().evaluate(schedulingFacts);
        // Capabilities are fixed to the current capture's target key; the scheduling result is
        // passed on to the preflight without its decision being checked here.
        RestartBoundaryExistingExperimentPipelinePreflight.ExistingCapabilities capabilities =
                new RestartBoundaryExistingExperimentPipelinePreflight.ExistingCapabilities(false,
                        false, true, capture.current().target().targetKey().value());
        RestartBoundaryExistingExperimentPipelinePreflight.Result handoff =
                new RestartBoundaryExistingExperimentPipelinePreflight().evaluate(schedulingFacts,
                        scheduling, scheduling.schedulingIdentity(), candidateId,
                        spec.identity().value(), GeneratedCandidateSemanticFingerprint.of(spec),
                        implementationKey, lifecycle.effectiveDisposition(), side,
                        capture.current().canonicalIdentity(), capabilities);
        if (handoff.decision()
                != RestartBoundaryExistingExperimentPipelinePreflight.Decision
                        .READY_PENDING_PROCESS_RESTART_BOUNDARY) {
            blocked++;
            return false;
        }

        // Both identities are computed only after every gate has passed, so they reflect exactly
        // the facts that were admitted.
        String requestIdentity = requestIdentity(registration, capture, scheduling, entry, driver);
        String capabilityIntent = capabilityIntent(registration, entry, driver);
        RestartRequiredExperimentBoundary boundary =
                new RestartRequiredExperimentBoundary(intentPath);
        // The boundary writes the intent file at intentPath; from then on the existence check in
        // `pulse` skips this candidate.
        RestartRequiredExperimentBoundary.Result persisted = boundary.persist(schedulingFacts,
                scheduling, handoff, requestIdentity, registration.registrationIdentity(),
                RestartRequiredExperimentBoundary.lineageIdentity(spec), capabilityIntent);
        if (persisted.status() != RestartRequiredExperimentBoundary.Status.INTENT_DURABLE
                || persisted.intent() == null) {
            blocked++;
            remember(candidateId, "", "INTENT_BLOCKED:" + persisted.detail());
            return false;
        }
        ExperimentRuntimeObservation observation = currentObservation(server);
        // If the runtime lifecycle is inactive at this point, the intent stays on disk without a
        // witness, and later passes skip this candidate because its intent file exists.
        if (observation == null || !observation.lifecycleActive()) {
            return false;
        }
        RestartRequiredRuntimeWitnessStore witnessStore =
                new RestartRequiredRuntimeWitnessStore(witnessPath(candidateId));
        // The witness records this process's start time, server session and reload epoch;
        // `observeExistingWitnesses` later compares them to detect a restart.
        RestartRequiredRuntimeWitnessStore.Witness witness =
                RestartRequiredRuntimeWitnessStore.Witness.create(persisted.intent().intentId(),
                        candidateId, RestartRequiredExperimentSchedulingFacts.Boundary
                                .PROCESS_RESTART,
                        processStartEpochMs(), observation.serverSessionId(),
                        observation.reloadEpoch(),
                        RestartRequiredRuntimeWitnessStore.Status.PENDING,
                        System.currentTimeMillis());
        witnessStore.write(witness);
        durable++;
        remember(candidateId, persisted.intent().intentId(), "PROCESS_RESTART_INTENT_DURABLE");
        return true;
    }

    /**
     * Promotes PENDING witnesses to RESTART_OBSERVED once the process or session has changed and
     * the candidate's current canonical identity still matches its registration. At most
     * MAX_CANDIDATES_PER_PASS witness files are read, in directory-listing order, and each
     * per-file failure increments `blocked` without stopping the others.
     */
    private void observeExistingWitnesses(MinecraftServer server,
            GeneratedCandidateRegistry registry) {
        Path root = root();
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> stream = Files.list(root)) {
            for (Path witnessPath : stream
                    .filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().endsWith(".witness.json"))
                    .limit(MAX_CANDIDATES_PER_PASS).toList()) {
                try {
                    RestartRequiredRuntimeWitnessStore store =
                            new RestartRequiredRuntimeWitnessStore(witnessPath);
                    RestartRequiredRuntimeWitnessStore.Witness witness = store.read();
                    if (witness == null
                            || witness.status() != RestartRequiredRuntimeWitnessStore.Status
                                    .PENDING) {
                        continue;
                    }
                    GeneratedCandidateRegistration registration =
                            registry.snapshot().registrations().get(witness.candidateId());
                    if (registration == null) {
                        continue;
                    }
                    ExperimentRuntimeObservation observation = currentObservation(server);
                    if (observation == null || !observation.lifecycleActive()) {
                        continue;
                    }
                    // For a PROCESS_RESTART boundary, a different JVM start time proves a
                    // relaunch. For any other boundary, the same process must report a different
                    // server session.
                    boolean changed = witness.boundary()
                            == RestartRequiredExperimentSchedulingFacts.Boundary
                                    .PROCESS_RESTART
                            ? processStartEpochMs() != witness.sourceProcessStartEpochMs()
                            : processStartEpochMs() == witness.sourceProcessStartEpochMs()
                                    && observation.serverSessionId()
                                            != witness.sourceServerSessionId();
                    if (!changed) {
                        continue;
                    }
                    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture exact =
                            GeneralTrustedSurveillanceRuntimeResolver
                                    .capture(witness.candidateId()).orElse(null);
                    // The fresh capture must agree with the registration's canonical runtime
                    // context, so a restart into a different context leaves the witness PENDING.
                    if (exact == null
                            || !registration.canonicalRuntimeContext().equals(
                                    exact.current().canonicalIdentity())) {
                        continue;
                    }
                    store.write(witness.withStatus(
                            RestartRequiredRuntimeWitnessStore.Status.RESTART_OBSERVED,
                            System.currentTimeMillis()));
                    restartObserved++;
                    remember(witness.candidateId(), witness.intentId(),
                            "RESTART_OBSERVED_AWAITING_CAUSAL_RESUME");
                } catch (IOException | RuntimeException ignored) {
                    blocked++;
                }
            }
        } catch (IOException ignored) {
            blocked++;
        }
    }

    /**
     * Fails closed: a PENDING or RESTART_OBSERVED witness, an unreadable witness or an unlistable
     * directory all count as outstanding. Only the first 64 witness files are checked, and a
     * missing root means nothing is outstanding.
     */
    private boolean hasOutstandingRestartExperiment() {
        Path root = root();
        if (!Files.isDirectory(root)) {
            return false;
        }
        try (Stream<Path> stream = Files.list(root)) {
            for (Path path : stream
                    .filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().endsWith(".witness.json"))
                    .limit(64)
                    .toList()) {
                try {
                    RestartRequiredRuntimeWitnessStore.Witness witness =
                            new RestartRequiredRuntimeWitnessStore(path).read();
                    if (witness != null
                            && (witness.status() == RestartRequiredRuntimeWitnessStore.Status.PENDING
                                    || witness.status()
                                            == RestartRequiredRuntimeWitnessStore.Status
                                                    .RESTART_OBSERVED)) {
                        return true;
                    }
                } catch (IOException | RuntimeException ignored) {
                    return true;
                }
            }
        } catch (IOException unavailable) {
            return true;
        }
        return false;
    }

    private ExperimentRuntimeObservation currentObservation(MinecraftServer server) {
        return observationBridge.currentObservation(server);
    }

    /**
     * Resolves the root on every call and tries to create it. Creation failure is ignored because
     * both witness scans check `isDirectory`, and intent and witness I/O would fail on their own.
     */
    private Path root() {
        Path root = Objects.requireNonNull(rootSupplier.get(), "restart root")
                .toAbsolutePath().normalize();
        try {
            Files.createDirectories(root);
        } catch (IOException ignored) {
            // Callers check whether the directory exists.
        }
        return root;
    }

    private Path intentPath(String candidateId) {
        return root().resolve(key(candidateId) + ".intent.json");
    }

    private Path witnessPath(String candidateId) {
        return root().resolve(key(candidateId) + ".witness.json");
    }

    /**
     * Hashing the candidate id gives a fixed-length file name, and the intent and witness files
     * for one candidate share this key.
     */
    private static String key(String candidateId) {
        return ContractValues.sha256(ContractValues.requireText(candidateId, "candidateId"));
    }

    /**
     * The JVM start time differs between launches, which is what identifies a new process in the
     * witness check; negative values are clamped to zero.
     */
    private static long processStartEpochMs() {
        return Math.max(0L, ManagementFactory.getRuntimeMXBean().getStartTime());
    }

    private static String requestIdentity(GeneratedCandidateRegistration registration,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture,
            RestartRequiredExperimentSchedulingPolicy.Result scheduling,
            CandidateCatalogEntry entry, PhysicalInterventionDriver driver) {
        // Includes the process start time, so the same candidate and facts yield a different
        // request identity in each launched process.
        String material = registration.registrationIdentity()
                + "|" + registration.strategySpec().identity().value()
                + "|" + capture.current().canonicalIdentity()
                + "|" + ModernDecisionEvidence.coherentSourceIdentity(
                        capture.coherent().sources())
                + "|" + scheduling.schedulingIdentity()
                + "|" + entry.definitionHash()
                + "|" + driver.descriptor().driverIdentity()
                + "|" + processStartEpochMs();
        // The version tag inside the hashed text keeps this hash apart from the capability-intent
        // hash even when the material matches.
        return "sha256:" + ContractValues.sha256("natural-restart-required-request-v1|"
                + material);
    }

    private static String capabilityIntent(GeneratedCandidateRegistration registration,
            CandidateCatalogEntry entry, PhysicalInterventionDriver driver) {
        // Unlike the request identity, this material has no process start time, so it stays the
        // same across restarts for the same candidate, driver, vector and target.
        String material = registration.candidate().candidateId().value()
                + "|" + GeneratedCandidateSemanticFingerprint.of(registration.strategySpec())
                + "|" + driver.descriptor().driverIdentity()
                + "|" + driver.descriptor().implementationKey()
                + "|" + entry.physicalVector()
                + "|" + entry.targetCompatibility().targetKey().value();
        return "sha256:" + ContractValues.sha256("restart-capability-intent-v1|" + material);
    }

    /**
     * Called inside the synchronized pass and also from the tick handler's failure path; it always
     * copies the current counters together with the given ids and detail.
     */
    private void remember(String candidateId, String intentId, String detail) {
        last = new Snapshot(passes, examined, durable, restartObserved, blocked, candidateId,
                intentId, detail);
    }
}
