/*
 * Hands a second-generation corrective child from its apply preflight to the start authority.
 * `start` resolves child, parent and original in the capture's registry. It requires each link to
 * appear in the lower spec's parent list, then calls the shared delegate with the preflight,
 * coordinator, sources, config and journal path. The delegate's status maps one-to-one.
 * lifecycleWrite is false in every result, while the other flags come from the delegate.
 */
package org.evrivel.experiment;

import java.nio.file.Path;

public final class GeneratedSecondGenerationCorrectiveStartHandoffBridge {
    public enum Status { PRE, BLOCKED, DUPLICATE_SUPPRESSED }
    public record Result(Status status, String childCandidateId, String experimentId, boolean startIntent,
            boolean physicalApply, boolean evidenceWrite, boolean lifecycleWrite, boolean trustWrite,
            String detail, GeneratedCorrectiveChildStartAuthorityHandoffBridge.Result start) {}
    /**
     * A single delegate is reused; `start` is synchronized, so calls on one bridge reach it one at
     * a time.
     */
    private final GeneratedCorrectiveChildStartAuthorityHandoffBridge delegate =
            new GeneratedCorrectiveChildStartAuthorityHandoffBridge();
    public synchronized Result start(
            GeneratedSecondGenerationCorrectiveApplyPreflightBridge.Result ready,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture, ExperimentCoordinator coordinator,
            DeterministicExperimentSources sources, DeterministicExperimentConfig config, Path journal) {
        // Only the presence of the preflight, capture and registry is checked before the lineage
        // walk.
        if (ready == null || ready.preflight() == null || capture == null || capture.registry() == null) {
            return blocked("exact child2 READY_TO_APPLY required");
        }
        GeneratedCandidateRegistration child = capture.registry().registrations()
                .get(ready.childCandidateId());
        GeneratedCandidateRegistration parent = child == null ? null : parent(child, capture.registry());
        GeneratedCandidateRegistration original = parent == null ? null : parent(parent, capture.registry());
        // Beyond the first-parent lookup, each link's identity must be contained in the lower
        // spec's parent list.
        if (child == null || parent == null || original == null
                || !child.strategySpec().lineage().parentSpecIdentities()
                .contains(parent.strategySpec().identity().value())
                || !parent.strategySpec().lineage().parentSpecIdentities()
                        .contains(original.strategySpec().identity().value())) {
            return blocked("child2 start lineage drift");
        }
        // Coordinator, sources, config and journal are not checked here; the delegate receives
        // them as given.
        var r = delegate.start(ready.preflight(), coordinator, sources, config, journal);
        Status mapped = switch (r.status()) {
            case PRE -> Status.PRE;
            case BLOCKED -> Status.BLOCKED;
            case DUPLICATE_SUPPRESSED -> Status.DUPLICATE_SUPPRESSED;
        };
        // The delegate decides startIntent, physicalApply, evidenceWrite and trustWrite;
        // lifecycleWrite is fixed to false.
        return new Result(mapped, r.childCandidateId(), r.experimentId(), r.startIntent(),
                r.physicalApply(), r.evidenceWrite(), false, r.trustWrite(), r.detail(), r);
    }
    /**
     * Uses only the first parent spec identity and returns the first registration whose identity
     * matches, or null.
     */
    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child,
            GeneratedCandidateRegistry.Snapshot registry) {
        String spec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return registry.registrations().values().stream().filter(x -> x.strategySpec().identity().value()
                .equals(spec)).findFirst().orElse(null);
    }
    private static Result blocked(String d) { return new Result(Status.BLOCKED, "", "", false, false,
            false, false, false, d, null); }
}
