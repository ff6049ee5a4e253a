/*
 * Registers a generated candidate, describes its target and the current environment, and asks the
 * opportunity source whether the candidate still offers an experiment. Knowledge enters through a
 * hand-built coherent decision snapshot whose knowledge part is aggregated from one run record.
 * Between the two evaluations, only the environment that record was taken in changes. A run from
 * the current world gives NO_OPPORTUNITY for ALREADY_TESTED_IN_CONTEXT, and a run from another
 * world must not give that reason.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.evrivel.target.TargetIdentity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratedCandidateExperimentOpportunitySourceTest {
    /**
     * One evidence hash is shared by every record and by its effect vector.
     */
    private static final String EVIDENCE = "sha256:" + ContractValues.sha256("evidence");

    @TempDir Path dir;

    /** Knowledge accumulated from a run in the current context removes the opportunity there, and only there. */
    @Test
    void candidateTestedInCurrentContextIsNoLongerOffered() {
        CandidateCatalog catalog = CandidateCatalog.modernDefaults();
        CandidateSpec candidate = BootstrapStrategySpecs.historicalFbbCandidate();
        CandidateCatalogEntry entry = catalog.find(candidate.candidateId()).orElseThrow();
        var registration = GeneratedCandidateRegistration.create(
                candidate, BootstrapStrategySpecs.describeFbb(entry), "preview", "hypothesis", "transformation");
        // The registry holds the one registration, and each evaluate call is given a fresh
        // snapshot of it.
        var registry = new GeneratedCandidateRegistry(dir.resolve(GeneratedCandidateRegistry.FILE_NAME));
        registry.append(registration);
        // The reference reuses the catalog entry's target and group keys, so the catalog entry,
        // the target and the records agree on where the candidate applies.
        TargetDescriptor target = TargetDescriptor.capture(new ExperimentTargetReference(
                entry.targetCompatibility().targetKey(), entry.targetCompatibility().groupKey(), "SERVER_TICK",
                TargetIdentity.Origin.VANILLA, "", "minecraft", "", "net.minecraft.network.FriendlyByteBuf",
                "writeVarInt", "(I)V", TargetIdentity.Subsystem.NETWORK, null, "", "", "", null, 1.0, ""));
        EnvironmentDescriptor here = environment("world-a");
        // The current context is captured in world-a, so only a record from world-a counts as
        // tested here.
        var current = CurrentDecisionContext.capture(here, target, 1L, Map.of());

        var tested = evaluate(registration, registry.snapshot(), catalog, current, record(candidate, target, here));
        assertEquals(GeneratedCandidateExperimentOpportunitySource.Status.NO_OPPORTUNITY, tested.status());
        assertEquals(Set.of(GeneratedCandidateExperimentOpportunitySource.Reason.ALREADY_TESTED_IN_CONTEXT),
                tested.reasons());

        // The second record is built for world-b, so its environment fingerprint and experiment id
        // come from world-b and not from the current world.
        var elsewhere = evaluate(registration, registry.snapshot(), catalog, current,
                record(candidate, target, environment("world-b")));
        // Only the absence of this reason is checked, not that an opportunity is offered, since
        // other reasons may still apply.
        assertFalse(elsewhere.reasons().contains(
                GeneratedCandidateExperimentOpportunitySource.Reason.ALREADY_TESTED_IN_CONTEXT));
    }

    private static GeneratedCandidateExperimentOpportunitySource.Result evaluate(
            GeneratedCandidateRegistration registration, GeneratedCandidateRegistry.Snapshot registry,
            CandidateCatalog catalog, CurrentDecisionContext current, CausalLearningRecord record) {
        // Every health part is READY and the lifecycle map is empty, so the knowledge aggregated
        // from the one record is the only input that varies.
        var coherent = new CoherentDecisionInputSnapshot(CoherentDecisionInputSnapshot.Status.READY, 1L,
                CoherentDecisionInputSnapshot.SourceTuple.unavailable(),
                new CandidateKnowledgeStore.Health(CandidateKnowledgeStore.Status.READY, 1, 1, "", 0, "", "", "", ""),
                new CandidateLifecycleStore.Health(CandidateLifecycleStore.Status.READY, 0, "", "", 0, 0, "", "", 0,
                        Map.of(), 0, 0, 0, "", ""),
                new CandidateKnowledgeAccumulator().aggregate(List.of(record)),
                new CandidateLifecycleMaterializedSnapshot(Map.of()), "", 0L, 0, 1L, "");
        // The freshness supplier is given the same registration, registry, snapshot, context and
        // clock values as the evaluation.
        return new GeneratedCandidateExperimentOpportunitySource().evaluate(registration, registry, catalog,
                coherent, current, CandidateExecutorRegistry.fbbDefaults(catalog),
                registration.strategySpec().target(), 1L, 1L,
                () -> GeneratedCandidateExperimentOpportunitySource.freshness(
                        registration, registry, coherent, current, 1L, 1L));
    }

    /** An eligible rejected run of the candidate on this target in this environment. */
    private static CausalLearningRecord record(CandidateSpec candidate, TargetDescriptor target,
            EnvironmentDescriptor environment) {
        // These records use schema 2 and carry candidate, target and environment descriptors,
        // which the schema-1 records in the other tests leave null; the world in the id keeps the
        // two records distinct.
        return new CausalLearningRecord(2, new ExperimentId("experiment-" + environment.worldIdentity()),
                candidate.candidateId(), candidate.canonicalForm(), candidate.candidateId().value(),
                candidate.implementationVersion(), target.targetKey(), target.groupKey(),
                environment.fingerprintHash(), ExperimentVerdict.REJECT, LearningEligibility.ELIGIBLE,
                PerformanceVerdict.REGRESSED, SafetyVerdict.UNSAFE, SemanticVerdict.NOT_VERIFIED,
                ComparabilityVerdict.VALID, EvidenceQuality.SUFFICIENT, Set.of(), "", "", null, 0L, 1L, 1L,
                EVIDENCE, CandidateDescriptor.capture(candidate), target, environment,
                CausalEffectVector.capture(Map.of(), EVIDENCE));
    }

    /**
     * Every fingerprint field except the world is fixed, so two environments differ in the world
     * alone.
     */
    private static EnvironmentDescriptor environment(String world) {
        return EnvironmentDescriptor.capture(new EnvironmentFingerprint(
                "1.20.1", "runtime", world, "", "overworld", "SERVER", "SERVER_TICK", 0, 0, 0L, Map.of()));
    }
}
