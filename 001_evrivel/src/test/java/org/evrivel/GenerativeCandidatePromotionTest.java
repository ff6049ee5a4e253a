/*
 * Drives one server session through the mod's autonomous loop to check when generated candidates
 * get registered. It points the mod at the temporary folder, lists a single mod, starts a server,
 * seeds the causal-learning ledger with two accepted runs of the historical built-in candidate for
 * the live decision context, and makes the coordinator reload its inputs. Ticks then walk three
 * states in a fixed order: an armed pilot running to its verdict, a reservation of the built-in,
 * and an idle pass that writes registrations. The registry file under adaptive_optimization is
 * read back after each state.
 */
package org.evrivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.evrivel.experiment.BootstrapStrategySpecs;
import org.evrivel.experiment.CandidateDescriptor;
import org.evrivel.experiment.CandidateSpec;
import org.evrivel.experiment.CausalEffectVector;
import org.evrivel.experiment.CausalLearningLedgerStore;
import org.evrivel.experiment.CausalLearningRecord;
import org.evrivel.experiment.CausalLearningRecordCodec;
import org.evrivel.experiment.ComparabilityVerdict;
import org.evrivel.experiment.ContractValues;
import org.evrivel.experiment.CurrentDecisionContext;
import org.evrivel.experiment.EvidenceQuality;
import org.evrivel.experiment.ExperimentId;
import org.evrivel.experiment.ExperimentVerdict;
import org.evrivel.experiment.GeneratedCandidateRegistration;
import org.evrivel.experiment.GeneratedCandidateRegistry;
import org.evrivel.experiment.LearningEligibility;
import org.evrivel.experiment.PerformanceVerdict;
import org.evrivel.experiment.SafetyVerdict;
import org.evrivel.experiment.SemanticVerdict;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** The mod's server pass generates candidates of its own from the built-in's positive results. */
class GenerativeCandidatePromotionTest {
    // The mod's background threads may still write here after the test, so JUnit leaves it in place.
    @TempDir(cleanup = CleanupMode.NEVER)
    Path gameDir;

    @Test
    void passRegistersChildrenOfThePositiveBuiltInOnlyWhileTheCoordinatorIsIdle() throws Exception {
        // Set before EvriVel is constructed, so the files the mod writes land under the temporary
        // folder that the later reads resolve against.
        System.setProperty("evrivel.gameDir", gameDir.toString());
        IModInfo info = new IModInfo() {
            public String getModId() { return "evrivel"; }
            public Object getVersion() { return "1.0.0"; }
        };
        ModList.of(List.of(), List.of(info));
        EvriVel evrivel = new EvriVel();
        MinecraftServer server = new MinecraftServer(gameDir.resolve("saves").resolve("generative"), true);
        server.worldData = () -> "generative";
        server.overworld = new ServerLevel(new ResourceKey<>(new ResourceLocation("minecraft:overworld")));
        server.playerCount = 1;
        // The about-to-start hook runs before the started hook, and 40 ticks follow before any
        // ledger record is written.
        ServerLifecycleHooks.handleServerAboutToStart(server);
        ServerLifecycleHooks.handleServerStarted(server);
        EvriVelStartTest.tick(server, 40);

        // Two accepted runs of the built-in in this context, from two server sessions, committed as
        // the coordinator commits a run's record.
        Path ao = gameDir.resolve("adaptive_optimization");
        // Captured from the running server, so each record's target key, group key and environment
        // fingerprint are those of the current context.
        CurrentDecisionContext current = evrivel.observationBridge.captureFbbAdmissionContext(server);
        CandidateSpec builtIn = BootstrapStrategySpecs.historicalFbbCandidate();
        CausalLearningLedgerStore ledger = new CausalLearningLedgerStore(ao.resolve("causal-learning-ledger.jsonl"));
        // Sessions 1 and 2 give each record its own experiment id, evidence hash and session
        // number, so the two records differ.
        for (long session = 1; session <= 2; session++) {
            String evidence = "sha256:" + ContractValues.sha256("evidence-" + session);
            CausalLearningRecord record = new CausalLearningRecord(2, new ExperimentId("accepted-" + session),
                    builtIn.candidateId(), builtIn.canonicalForm(), builtIn.candidateId().value(),
                    builtIn.implementationVersion(), current.target().targetKey(), current.target().groupKey(),
                    current.environment().fingerprintHash(), ExperimentVerdict.ACCEPT, LearningEligibility.ELIGIBLE,
                    PerformanceVerdict.IMPROVED, SafetyVerdict.SAFE, SemanticVerdict.PASS, ComparabilityVerdict.VALID,
                    EvidenceQuality.SUFFICIENT, Set.of(), "", "", true, 1L, 2L, session, evidence,
                    CandidateDescriptor.capture(builtIn), current.target(), current.environment(),
                    CausalEffectVector.capture(Map.of(), evidence));
            // The hash passed with each record is the one the codec derives from that same record.
            ledger.ingest(record, new CausalLearningRecordCodec().recordHash(record), 3L);
        }
        // Marking the inputs dirty first is what gives the refresh a reason to reload, so the two
        // new records are part of the coordinator's knowledge before the pilot is armed.
        evrivel.coordinator.markDecisionInputsDirty("ledger-commit");
        evrivel.coordinator.refreshDecisionInputsIfNeeded();

        // An armed experiment runs in place of the pass, to its verdict: no registration then.
        assertTrue(evrivel.observationBridge.armFbbPilot(server).armed());
        // Ticks one at a time until a completed runtime experiment appears; the 2000-tick bound
        // turns a hang into a failure of the assertion below.
        for (int i = 0; i < 2000 && evrivel.coordinator.latestCompletedRuntimeExperiment().isEmpty(); i++) {
            EvriVelStartTest.tick(server, 1);
        }
        assertTrue(evrivel.coordinator.latestCompletedRuntimeExperiment().isPresent());
        assertTrue(registrations(ao).isEmpty());

        // Once its inputs settle, the changed knowledge makes a pass reserve the built-in: no
        // registration then.
        for (int i = 0; i < 10 && evrivel.coordinator.operationallyIdle(); i++) {
            EvriVelStartTest.tick(server, 20);
        }
        assertFalse(evrivel.coordinator.operationallyIdle());
        assertTrue(registrations(ao).isEmpty());

        // Once the reservation is gone (its 30 s expiry, here cancelled), a pass registers the
        // VARINT_FAST child and the two adjacent cap refinements.
        evrivel.coordinator.cancelAutonomousAdmission();
        // One 20-tick step after the cancel is all the pass gets to write its registrations.
        EvriVelStartTest.tick(server, 20);
        List<GeneratedCandidateRegistration> registered = registrations(ao);
        // Every registration must carry schema version 2.
        assertEquals(Set.of(2), registered.stream().map(GeneratedCandidateRegistration::schemaVersion)
                .collect(Collectors.toSet()));
        // The expected set places the built-in at cap 69 with varintFast off: flipping the flag
        // gives cap=69,varintFast=true, and stepping the cap one each way gives 68 and 70. A
        // missing parameter would print as null and fail the match.
        assertEquals(Set.of("cap=69,varintFast=true", "cap=68,varintFast=false", "cap=70,varintFast=false"),
                registered.stream().map(r -> "cap=" + r.candidate().parameters().get("cap")
                        + ",varintFast=" + r.candidate().parameters().get("varintFast")).collect(Collectors.toSet()));

        // The next pass's generated opportunity source offers one of them and reserves it.
        EvriVelStartTest.tick(server, 20);
        var offered = evrivel.observationBridge.generatedAutonomousOpportunitySnapshot();
        // The selected id must be one of the registered children, which shows the offer came from
        // the generated source.
        assertEquals("ADMISSION_REQUESTED", offered.lastStatus());
        assertTrue(registered.stream().anyMatch(r -> r.candidate().candidateId().value()
                .equals(offered.selectedCandidate())));
        // Runs only if every assertion above passed.
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /**
     * Builds a fresh registry over the file on each call, so every check sees what the mod has
     * written by then; the tests compare results as sets, so the order of the map's values does
     * not matter.
     */
    private static List<GeneratedCandidateRegistration> registrations(Path ao) {
        return List.copyOf(new GeneratedCandidateRegistry(ao.resolve(GeneratedCandidateRegistry.FILE_NAME))
                .snapshot().registrations().values());
    }
}
