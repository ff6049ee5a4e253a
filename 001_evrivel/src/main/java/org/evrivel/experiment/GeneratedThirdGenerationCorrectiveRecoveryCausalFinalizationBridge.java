/*
 * Finishes child3 recovery once post-rollback settling has opened recovery and recovery has not
 * yet been sampled. finish takes one fresh capture and checks that it still shows the same
 * candidate lineage, in the current runtime context, with quarantined ancestors. It then runs the
 * second-generation finalization against that same capture. The inner status maps one-to-one, and
 * the outer result reports no knowledge, promotion, lifecycle or trust write.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Recaptures recovery state and finalizes child3 recovery through the second-generation bridge. */
public final class GeneratedThirdGenerationCorrectiveRecoveryCausalFinalizationBridge {
    public enum Status { CAUSAL_FINALIZED, ALREADY_FINALIZED, BLOCKED }
    /**
     * baselineRestored, physicalApplications and causalFinalized come from the inner result; when
     * blocked here, physicalApplications is read from the coordinator instead.
     */
    public record Result(Status status, String verdict, boolean baselineRestored,
            long physicalApplications, boolean causalFinalized, boolean knowledgeWrite,
            boolean promotion, boolean lifecycleWrite, boolean trustWrite, String detail,
            GeneratedSecondGenerationCorrectiveRecoveryCausalFinalizationBridge.Result finalized) {}
    /**
     * One delegate per bridge instance, reused for every call; calls through finish reach it one
     * at a time because finish is synchronized on this instance.
     */
    private final GeneratedSecondGenerationCorrectiveRecoveryCausalFinalizationBridge delegate
            = new GeneratedSecondGenerationCorrectiveRecoveryCausalFinalizationBridge();

    public synchronized Result finish(
            GeneratedThirdGenerationCorrectivePostRollbackSettlingBridge.Result settled,
            ExperimentCoordinator coordinator, FriendlyByteBufPilotIntervention serial,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture>
                    capture, BooleanSupplier runtime,
            BooleanSupplier structural, Runnable tick, int maxTicks) {
        // Both RECOVERY_OPEN and ALREADY_OPEN are accepted, but a result whose recovery was
        // already sampled is rejected.
        if (settled == null || !(settled.status()
                == GeneratedThirdGenerationCorrectivePostRollbackSettlingBridge.Status.RECOVERY_OPEN
                || settled.status()
                == GeneratedThirdGenerationCorrectivePostRollbackSettlingBridge.Status.ALREADY_OPEN)
                || settled.settled() == null || settled.recoverySampled() || capture == null) {
            return blocked("exact unsampled child3 RECOVERY required", coordinator);
        }
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
        // The supplier is called exactly once; a RuntimeException from it becomes a null capture,
        // which exact rejects, so the failure ends as BLOCKED instead of propagating.
        try { fresh = capture.get(); } catch (RuntimeException failure) { fresh = null; }
        if (!exact(settled, fresh)) return blocked("child3 recovery lineage or settling drift", coordinator);
        // The delegate gets a supplier pinned to the capture checked above, so it finalizes
        // against the validated state and not a later one.
        var authoritative = fresh;
        var inner = delegate.finish(settled.settled(), coordinator, serial, () -> authoritative,
                runtime, structural, tick, maxTicks);
        var status = switch (inner.status()) {
            case CAUSAL_FINALIZED -> Status.CAUSAL_FINALIZED;
            case ALREADY_FINALIZED -> Status.ALREADY_FINALIZED;
            case BLOCKED -> Status.BLOCKED;
        };
        return new Result(status, inner.verdict(), inner.baselineRestored(),
                inner.physicalApplications(), inner.causalFinalized(), false, false, false,
                false, inner.detail(), inner);
    }

    private static boolean exact(
            GeneratedThirdGenerationCorrectivePostRollbackSettlingBridge.Result settled,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh) {
        if (fresh == null || fresh.registry() == null || settled.settled().measured() == null
                || settled.settled().measured().applied() == null) return false;
        // The candidate is taken from the child id recorded when the measured application started,
        // so a registry that no longer holds that child fails the check.
        var c3 = fresh.registry().registrations().get(settled.settled().measured().applied()
                .started().childCandidateId());
        var c2 = c3 == null ? null : parent(c3, fresh.registry());
        var c1 = c2 == null ? null : parent(c2, fresh.registry());
        var o = c1 == null ? null : parent(c1, fresh.registry());
        if (c3 == null || c2 == null || c1 == null || o == null) return false;
        var states = fresh.coherent().lifecycle().candidates();
        // The candidate's runtime context must equal the current canonical identity, each link
        // must list its parent's spec identity among its parents, and all three ancestors must be
        // QUARANTINED; a missing lifecycle entry fails.
        return c3.canonicalRuntimeContext().equals(fresh.current().canonicalIdentity())
                && c3.strategySpec().lineage().parentSpecIdentities().contains(c2.strategySpec().identity().value())
                && c2.strategySpec().lineage().parentSpecIdentities().contains(c1.strategySpec().identity().value())
                && c1.strategySpec().lineage().parentSpecIdentities().contains(o.strategySpec().identity().value())
                && states.get(c2.candidate().candidateId().value()) != null
                && states.get(c2.candidate().candidateId().value()).effectiveDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                && states.get(c1.candidate().candidateId().value()) != null
                && states.get(c1.candidate().candidateId().value()).effectiveDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                && states.get(o.candidate().candidateId().value()) != null
                && states.get(o.candidate().candidateId().value()).effectiveDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
    }

    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child,
            GeneratedCandidateRegistry.Snapshot registry) {
        // Only the first listed parent identity is used, and each lookup scans every registration.
        var parent = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return registry.registrations().values().stream()
                .filter(c -> c.strategySpec().identity().value().equals(parent)).findFirst().orElse(null);
    }
    /**
     * A null coordinator yields zero physical applications.
     */
    private static Result blocked(String detail, ExperimentCoordinator coordinator) {
        return new Result(Status.BLOCKED, "", false, coordinator == null ? 0
                : coordinator.runtimeSnapshot().physicalApplications(), false, false, false,
                false, false, detail, null);
    }
}
