/*
 * Checks that AutonomousCapabilityCoverageEngine reports an update when driver coverage of a
 * stored seed changes, and no change when coverage returns to a state it had before.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutonomousCapabilityCoverageEngineTest {
    @TempDir Path dir;

    /** A seed whose coverage comes back to an earlier state is not blocked on the event already stored. */
    @Test
    void coverageReturningToAnEarlierStateDoesNotBlock() {
        String pack = "sha256:" + ContractValues.sha256("pack");
        var seeds = new ProactiveMiniOptimizerSeedStore(dir.resolve(ProactiveMiniOptimizerSeedStore.FILE_NAME));
        // The single stored seed is a server network subsystem root.
        seeds.append(ProactiveMiniOptimizerSeed.from(ProactiveEcosystemSurface.create("server:network",
                ProactiveEcosystemSurface.Kind.SUBSYSTEM_ROOT, "minecraft", "1.20.1",
                ProactiveEcosystemSurface.Domain.NETWORK, "", "", "", "SERVER", pack, pack,
                Set.of("tick"), Set.of()), 1L));
        List<PhysicalInterventionDriver.Descriptor> drivers =
                new ArrayList<>(List.of(FbbPhysicalInterventionDriver.templateDescriptor()));
        // The kernel copies the list through its supplier on each call, so clearing or refilling
        // drivers changes what the next evaluate sees.
        var kernel = new GeneratedCapabilityKernel(() -> List.copyOf(drivers));
        var store = new AutonomousCapabilityGapStore(dir.resolve(AutonomousCapabilityGapStore.FILE_NAME));
        var engine = new AutonomousCapabilityCoverageEngine();

        // Evaluation 1 covers the network seed with the template driver, 2 runs with no driver at
        // all, and 3 restores the same driver, matching evaluation 1.
        assertEquals(AutonomousCapabilityCoverageEngine.Status.UPDATED, engine.evaluate(seeds.snapshot(), kernel, store, 1L).status());
        drivers.clear();
        assertEquals(AutonomousCapabilityCoverageEngine.Status.UPDATED, engine.evaluate(seeds.snapshot(), kernel, store, 2L).status());
        drivers.add(FbbPhysicalInterventionDriver.templateDescriptor());
        assertEquals(AutonomousCapabilityCoverageEngine.Status.NO_CHANGE, engine.evaluate(seeds.snapshot(), kernel, store, 3L).status());
    }
}
