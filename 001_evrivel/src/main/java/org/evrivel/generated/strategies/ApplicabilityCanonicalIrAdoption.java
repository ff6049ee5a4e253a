/*
 * Reconstructs a candidate's canonical v2 strategy IR from a registry snapshot, derives the
 * capability set that IR requires, and checks the IR against a caller-supplied scope. The checks
 * run in a fixed order (identity, runtime side, context and target, capabilities), and the first
 * one that fails decides the status. Every Result passes the scope's existing applicability result
 * through unchanged and sets all side-effect and authority flags to false. The only state shared
 * between calls is the reconstruction helper.
 */
package org.evrivel.generated.strategies;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.evrivel.experiment.GeneratedCandidateRegistry;
import org.evrivel.experiment.StrategySpec;

/** Pure read-only canonical-v2 adoption for one durable applicability candidate. */
public final class ApplicabilityCanonicalIrAdoption {
    public enum Status {
        COMPATIBLE,
        INCOMPATIBLE_SIDE,
        INCOMPATIBLE_CONTEXT_TARGET,
        INCOMPATIBLE_CAPABILITY,
        BLOCKED,
    }

    public record CurrentScope(
            String context,
            String target,
            String side,
            SortedSet<String> capabilities,
            String existingApplicabilityResult) {
        /**
         * A null capability set becomes empty. The values are copied into a fresh TreeSet and
         * wrapped unmodifiable, so later changes to the caller's set cannot alter the containsAll
         * check in adopt.
         */
        public CurrentScope {
            capabilities = Collections.unmodifiableSortedSet(
                    new TreeSet<>(capabilities == null ? Set.of() : capabilities));
        }
    }

    public record Result(
            Status status,
            DurableStrategySpecV2Reconstruction.CanonicalStrategyIr strategyIr,
            SortedSet<String> requiredCapabilities,
            boolean restartRequired,
            String preservedApplicabilityResult,
            boolean executionAuthority,
            boolean legacyOrTransientReconstruction,
            boolean selectionChanged,
            boolean admissionChanged,
            boolean lifecycleChanged,
            boolean trustChanged,
            boolean executionTriggered,
            boolean storeWrite,
            String detail) {}

    private final DurableStrategySpecV2Reconstruction reconstruction =
            new DurableStrategySpecV2Reconstruction();

    public Result adopt(
            GeneratedCandidateRegistry.Snapshot canonical,
            String candidateId,
            String expectedStrategyIdentity,
            CurrentScope scope) {
        // With no scope there is no existing applicability result to read, so the preserved value
        // is empty. Reconstruction is not attempted.
        if (scope == null) return result(Status.BLOCKED, null, Set.of(), false, "", "scope required");
        DurableStrategySpecV2Reconstruction.Result restored = reconstruction.reconstruct(canonical, candidateId);
        // Any reconstruction outcome other than a complete one blocks. The result then carries no
        // IR and an empty required-capability set.
        if (restored.status()
                        != DurableStrategySpecV2Reconstruction.Status.RECONSTRUCTED_COMPLETE
                || restored.strategyIr() == null) {
            return result(Status.BLOCKED, null, Set.of(), false, scope.existingApplicabilityResult(), "canonical v2 IR required");
        }
        DurableStrategySpecV2Reconstruction.CanonicalStrategyIr ir = restored.strategyIr();
        // The required set and the restart flag are computed before any check, so every result
        // that has an IR reports both, even on a mismatch. The restart flag is only reported and
        // never affects compatibility here.
        SortedSet<String> required = required(ir);
        boolean restart = ir.restartRequirement() == StrategySpec.RuntimeCapability.RESTART_REQUIRED;
        // The identity check runs first. An IR that names a different candidate or strategy is
        // BLOCKED rather than reported as an incompatibility.
        if (!ir.candidateIdentity().equals(candidateId)
                || !ir.strategyIdentity().equals(expectedStrategyIdentity)) {
            return result(Status.BLOCKED, ir, required, restart, scope.existingApplicabilityResult(), "identity/IR mismatch");
        }
        if (!ir.runtimeSide().equals(scope.side())) {
            return result(Status.INCOMPATIBLE_SIDE, ir, required, restart, scope.existingApplicabilityResult(), "runtime side mismatch");
        }
        if (!ir.canonicalRuntimeContext().equals(scope.context())
                || !ir.target().equals(scope.target())) {
            return result(Status.INCOMPATIBLE_CONTEXT_TARGET, ir, required, restart, scope.existingApplicabilityResult(), "context/target mismatch");
        }
        // For example, scope capabilities {a,b,c} against required {a,d} give
        // INCOMPATIBLE_CAPABILITY because d is missing.
        if (!scope.capabilities().containsAll(required)) {
            return result(Status.INCOMPATIBLE_CAPABILITY, ir, required, restart, scope.existingApplicabilityResult(), "required capability unavailable");
        }
        return result(Status.COMPATIBLE, ir, required, restart, scope.existingApplicabilityResult(), "canonical facts compatible; existing applicability result preserved");
    }

    /**
     * Builds the union of compatibility requirements, allowed safety mechanisms, the rollback
     * capability identity, and the binding implementation key when that key is not blank. The
     * TreeSet sorts the entries and drops duplicates. For example, requirements {x}, mechanisms
     * {x,y}, rollback r and a blank key give {r,x,y}.
     */
    private static SortedSet<String> required(DurableStrategySpecV2Reconstruction.CanonicalStrategyIr ir) {
        TreeSet<String> r = new TreeSet<>(ir.compatibilityRequirements());
        r.addAll(ir.safety().allowedMechanisms());
        r.add(ir.rollback().capabilityIdentity());
        if (!ir.binding().implementationKey().isBlank()) r.add(ir.binding().implementationKey());
        return Collections.unmodifiableSortedSet(r);
    }

    /**
     * Copies the capabilities into a sorted unmodifiable set. All eight flags after the preserved
     * result are false, from executionAuthority through storeWrite.
     */
    private static Result result(
            Status s, DurableStrategySpecV2Reconstruction.CanonicalStrategyIr ir, Collection<String> caps,
            boolean restart, String preserved, String detail) {
        return new Result(
                s, ir, Collections.unmodifiableSortedSet(new TreeSet<>(caps)), restart,
                preserved, false, false, false, false, false,
                false, false, false, detail);
    }
}
