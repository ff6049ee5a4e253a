/*
 * Applies the same complete-reconstruction and required-capability derivation as the applicability
 * adopter, but checks the IR against a separate runtime authority. The order is identity, then
 * context and side, then restart requirement, then capabilities. Only the final ready outcome
 * marks hot-apply as allowed and existing execution as preserved. Lifecycle and trust identities
 * are copied from the authority into every result, and execution and store writes are always
 * reported as false.
 */
package org.evrivel.generated.strategies;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.evrivel.experiment.GeneratedCandidateRegistry;
import org.evrivel.experiment.StrategySpec;

/** Pure ARM adoption using durable facts plus separate runtime authority only. */
public final class ArmExecutionCanonicalIrAdoption {
    public enum Status {
        READY_FOR_EXISTING_EXECUTION,
        BLOCKED_CONTEXT_SIDE,
        BLOCKED_RESTART_REQUIRED,
        BLOCKED_CAPABILITY,
        BLOCKED_IDENTITY,
        BLOCKED,
    }

    public record RuntimeAuthority(
            String context,
            String side,
            SortedSet<String> availableCapabilities,
            String lifecycleIdentity,
            String trustIdentity) {
        /**
         * A null capability set becomes empty. Copying and wrapping the set keeps the containsAll
         * check independent of later changes to the caller's set.
         */
        public RuntimeAuthority {
            availableCapabilities = Collections.unmodifiableSortedSet(
                    new TreeSet<>(availableCapabilities == null ? Set.of() : availableCapabilities));
        }
    }

    public record Result(
            Status status,
            DurableStrategySpecV2Reconstruction.CanonicalStrategyIr strategyIr,
            SortedSet<String> requiredCapabilities,
            String lifecycleIdentity,
            String trustIdentity,
            boolean legacyOrTransientReconstruction,
            boolean hotApplyAllowed,
            boolean existingExecutionBehaviorPreserved,
            boolean executionTriggered,
            boolean storeWrite,
            String detail) {}

    private final DurableStrategySpecV2Reconstruction reconstruction =
            new DurableStrategySpecV2Reconstruction();

    public Result adopt(
            GeneratedCandidateRegistry.Snapshot canonical,
            String candidateId,
            String expectedStrategyIdentity,
            RuntimeAuthority runtime) {
        // A null authority blocks before reconstruction. result then reports empty lifecycle and
        // trust identities.
        if (runtime == null)
            return result(Status.BLOCKED, null, Set.of(), null, false, "runtime authority required");
        DurableStrategySpecV2Reconstruction.Result restored = reconstruction.reconstruct(canonical, candidateId);
        if (restored.status()
                        != DurableStrategySpecV2Reconstruction.Status.RECONSTRUCTED_COMPLETE
                || restored.strategyIr() == null) {
            // The authority is passed even when blocking here, so its lifecycle and trust
            // identities still appear in the result.
            return result(Status.BLOCKED, null, Set.of(), runtime, false, "complete canonical v2 IR required");
        }
        DurableStrategySpecV2Reconstruction.CanonicalStrategyIr ir = restored.strategyIr();
        SortedSet<String> required = required(ir);
        if (!ir.candidateIdentity().equals(candidateId)
                || !ir.strategyIdentity().equals(expectedStrategyIdentity)) {
            return result(Status.BLOCKED_IDENTITY, ir, required, runtime, false, "candidate/strategy identity mismatch");
        }
        if (!ir.canonicalRuntimeContext().equals(runtime.context())
                || !ir.runtimeSide().equals(runtime.side())) {
            return result(Status.BLOCKED_CONTEXT_SIDE, ir, required, runtime, false, "authorized context/side mismatch");
        }
        // A restart-required strategy blocks even if every capability is available, because this
        // path only allows hot-apply.
        if (ir.restartRequirement() == StrategySpec.RuntimeCapability.RESTART_REQUIRED) {
            return result(Status.BLOCKED_RESTART_REQUIRED, ir, required, runtime, false, "restart-required strategy cannot hot-apply");
        }
        if (!runtime.availableCapabilities().containsAll(required)) {
            return result(Status.BLOCKED_CAPABILITY, ir, required, runtime, false, "required capabilities unavailable");
        }
        return result(Status.READY_FOR_EXISTING_EXECUTION, ir, required, runtime, true,
                "canonical facts compatible; existing execution behavior unchanged");
    }

    /**
     * Computes the same union as ApplicabilityCanonicalIrAdoption.required. If only one copy is
     * changed, the two adopters will demand different capability sets for the same IR.
     */
    private static SortedSet<String> required(DurableStrategySpecV2Reconstruction.CanonicalStrategyIr ir) {
        TreeSet<String> r = new TreeSet<>(ir.compatibilityRequirements());
        r.addAll(ir.safety().allowedMechanisms());
        r.add(ir.rollback().capabilityIdentity());
        if (!ir.binding().implementationKey().isBlank()) r.add(ir.binding().implementationKey());
        return Collections.unmodifiableSortedSet(r);
    }

    /**
     * hot is true only from the ready branch. existingExecutionBehaviorPreserved is derived from
     * the status, and the legacy, executionTriggered and storeWrite flags are always false.
     */
    private static Result result(
            Status s, DurableStrategySpecV2Reconstruction.CanonicalStrategyIr ir, Collection<String> required,
            RuntimeAuthority runtime, boolean hot, String d) {
        return new Result(s, ir, Collections.unmodifiableSortedSet(new TreeSet<>(required)),
                runtime == null ? "" : runtime.lifecycleIdentity(),
                runtime == null ? "" : runtime.trustIdentity(), false, hot,
                s == Status.READY_FOR_EXISTING_EXECUTION, false, false, d);
    }
}
