/*
 * Checks that a second-generation corrective child is in an open recovery before causal
 * finalization runs. `finish` first requires a settling result that is an open, unsampled
 * recovery. It then takes one recapture and, in `exact`, confirms the child's two-level lineage,
 * runtime identity and both ancestors' QUARANTINED state against it. The delegate then receives a
 * supplier that returns that same capture, so it works on exactly the state that was checked. The
 * delegate's status maps one-to-one, and the knowledge, lifecycle and trust write flags are false
 * in every result built here.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

public final class GeneratedSecondGenerationCorrectiveRecoveryCausalFinalizationBridge {
    public enum Status { CAUSAL_FINALIZED, ALREADY_FINALIZED, BLOCKED }
    public record Result(Status status, String verdict, boolean baselineRestored, long physicalApplications,
            boolean causalFinalized, boolean knowledgeWrite, boolean lifecycleWrite, boolean trustWrite,
            String detail, GeneratedCorrectiveChildRecoveryCausalFinalizationBridge.Result finalized,
            GeneratedSecondGenerationCorrectivePostRollbackSettlingBridge.Result settled) {}
    /**
     * One delegate instance is reused across calls; because `finish` is synchronized, calls on one
     * bridge never run through it at the same time.
     */
    private final GeneratedCorrectiveChildRecoveryCausalFinalizationBridge delegate =
            new GeneratedCorrectiveChildRecoveryCausalFinalizationBridge();
    public synchronized Result finish(
            GeneratedSecondGenerationCorrectivePostRollbackSettlingBridge.Result settled,
            ExperimentCoordinator coordinator, FriendlyByteBufPilotIntervention pilot,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            BooleanSupplier fresh, BooleanSupplier sufficient, Runnable advance, int maxTicks) {
        // Only RECOVERY_OPEN or ALREADY_OPEN pass. A result whose recovery was already sampled, or
        // whose inner settled result is null, is rejected before any recapture is taken.
        if (settled == null || (settled.status() != GeneratedSecondGenerationCorrectivePostRollbackSettlingBridge
                .Status.RECOVERY_OPEN && settled.status()
                != GeneratedSecondGenerationCorrectivePostRollbackSettlingBridge.Status.ALREADY_OPEN)
                || settled.settled() == null || settled.recoverySampled() || recapture == null) {
            return blocked("exact unsampled child2 RECOVERY required", coordinator);
        }
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c;
        // A recapture that throws a RuntimeException is treated like a null capture, so `exact`
        // returns false and the call is BLOCKED instead of the exception propagating.
        try { c = recapture.get(); } catch (RuntimeException e) { c = null; }
        if (!exact(settled, c)) {
            return blocked("child2 recovery lineage or settling identity drift", coordinator);
        }
        // This effectively final copy lets the lambda capture it. The delegate gets this checked
        // capture instead of calling `recapture` again, which could return different state.
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture authoritative = c;
        GeneratedCorrectiveChildRecoveryCausalFinalizationBridge.Result r =
                delegate.finish(settled.settled(), coordinator, pilot, () -> authoritative, fresh,
                        sufficient, advance, maxTicks);
        Status mapped = switch (r.status()) {
            case CAUSAL_FINALIZED -> Status.CAUSAL_FINALIZED;
            case ALREADY_FINALIZED -> Status.ALREADY_FINALIZED;
            case BLOCKED -> Status.BLOCKED;
        };
        // The three false literals are knowledgeWrite, lifecycleWrite and trustWrite. Both the
        // delegate's result and the incoming settled result are kept for the caller.
        return new Result(mapped, r.verdict(), r.baselineRestored(), r.physicalApplications(),
                r.causalFinalized(), false, false, false, r.detail(), r, settled);
    }
    /**
     * Finds the child by the child candidate id of the applied start, then its parent and
     * grandparent through `parent`. The child's canonical runtime context must equal the capture's
     * current canonical identity, and the child must share runtime side and adapter source
     * identity with its parent. A missing lifecycle entry for either ancestor fails the check just
     * as a wrong disposition does.
     */
    private static boolean exact(
            GeneratedSecondGenerationCorrectivePostRollbackSettlingBridge.Result s,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c) {
        // These null checks protect the chained lookups below; the applied start is the only
        // source of the child id.
        if (c == null || c.registry() == null || s.measured() == null || s.measured().applied() == null) return false;
        GeneratedCandidateRegistration child = c.registry().registrations().get(s.measured().applied()
                .started().childCandidateId());
        GeneratedCandidateRegistration p = child == null ? null : parent(child, c.registry());
        GeneratedCandidateRegistration o = p == null ? null : parent(p, c.registry());
        if (child == null || p == null || o == null
                || !child.canonicalRuntimeContext().equals(c.current().canonicalIdentity())
                || !child.runtimeSide().equals(p.runtimeSide())
                || !child.adapterSourceIdentity().equals(p.adapterSourceIdentity())) return false;
        var states = c.coherent().lifecycle().candidates();
        var ps = states.get(p.candidate().candidateId().value());
        var os = states.get(o.candidate().candidateId().value());
        return ps != null && os != null && ps.effectiveDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                && os.effectiveDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
    }
    /**
     * Uses only the first parent spec identity listed in the lineage and returns the first
     * registration whose spec identity equals it, or null when none matches.
     */
    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration c,
            GeneratedCandidateRegistry.Snapshot r) {
        String s = c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return r.registrations().values().stream().filter(x -> x.strategySpec().identity().value()
                .equals(s)).findFirst().orElse(null);
    }
    /**
     * When a coordinator is given, a blocked result still carries its current physical application
     * count; otherwise the count is 0.
     */
    private static Result blocked(String d, ExperimentCoordinator c) { return new Result(Status.BLOCKED, "",
            false, c == null ? 0L : c.runtimeSnapshot().physicalApplications(), false, false, false, false,
            d, null, null); }
}
