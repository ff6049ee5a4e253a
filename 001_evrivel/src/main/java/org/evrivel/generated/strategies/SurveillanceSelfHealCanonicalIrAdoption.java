/*
 * Attaches canonical v2 strategy facts to a surveillance or self-heal signal without changing any
 * policy. It rebuilds the strategy IR for a candidate from the canonical snapshot and derives the
 * capabilities that IR requires. It then checks, in order, candidate and strategy identity, the
 * signal's context and side, and capability coverage, and the first mismatch picks a BLOCKED_*
 * status. Every Result passes the signal's regression, quarantine, self-heal and trust values
 * through unchanged, and its trust, quarantine, synthesis, legacy and store-write flags are false.
 */
package org.evrivel.generated.strategies;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.evrivel.experiment.GeneratedCandidateRegistry;
import org.evrivel.experiment.StrategySpec;

public final class SurveillanceSelfHealCanonicalIrAdoption {
    /**
     * Only READY_FOR_EXISTING_SURVEILLANCE sets existingBehaviorPreserved to true; each BLOCKED_*
     * status names the first check that failed.
     */
    public enum Status { READY_FOR_EXISTING_SURVEILLANCE, BLOCKED_PARTITION,
                         BLOCKED_IDENTITY, BLOCKED_CAPABILITY, BLOCKED }
    public record Signal(String context, String side,
                         SortedSet<String> availableCapabilities,
                         String regressionResult, String quarantineResult,
                         String selfHealResult, String trustIdentity) {
        /**
         * Copies the capabilities into a fresh TreeSet wrapped read-only, so null becomes an empty
         * set and later changes to the caller's set are not seen.
         */
        public Signal {
            availableCapabilities = Collections.unmodifiableSortedSet(new TreeSet<>(
                    availableCapabilities == null ? Set.of() : availableCapabilities));
        }
    }
    public record Result(Status status,
                         DurableStrategySpecV2Reconstruction.CanonicalStrategyIr strategyIr,
                         SortedSet<String> requiredCapabilities,
                         StrategySpec.Lineage lineage,
                         StrategySpec.OpenIdentity origin,
                         String transformationIdentity,
                         String adapterSourceIdentity,
                         boolean restartRequired,
                         String regressionResult,
                         String quarantineResult,
                         String selfHealResult,
                         String trustIdentity,
                         boolean trustChanged,
                         boolean quarantineChanged,
                         boolean correctiveSynthesisTriggered,
                         boolean legacyOrTransientReconstruction,
                         boolean existingBehaviorPreserved,
                         boolean storeWrite,
                         String detail) {}
    private final DurableStrategySpecV2Reconstruction reconstruction =
            new DurableStrategySpecV2Reconstruction();
    public Result adopt(GeneratedCandidateRegistry.Snapshot canonicalSnapshot,
                        String candidateId, String canonicalStrategyIdentity, Signal signal) {
        // The null signal is rejected before reconstruction; result() then fills all
        // signal-derived fields with empty strings.
        if (signal == null) {
            return result(Status.BLOCKED, null, Set.of(), signal, false, "signal required");
        }
        DurableStrategySpecV2Reconstruction.Result reconstructed =
                reconstruction.reconstruct(canonicalSnapshot, candidateId);
        // Any reconstruction status other than complete, or a missing IR, blocks with no IR and an
        // empty required set.
        if (reconstructed.status()
                != DurableStrategySpecV2Reconstruction.Status.RECONSTRUCTED_COMPLETE
                || reconstructed.strategyIr() == null) {
            return result(Status.BLOCKED, null, Set.of(), signal, false,
                    "canonical v2 IR required");
        }
        var ir = reconstructed.strategyIr();
        // The required set is computed before the identity checks, so the identity, partition and
        // capability failures still report it.
        SortedSet<String> required = required(ir);
        if (!ir.candidateIdentity().equals(candidateId)
                || !ir.strategyIdentity().equals(canonicalStrategyIdentity)) {
            return result(Status.BLOCKED_IDENTITY, ir, required, signal, false,
                    "candidate/strategy identity mismatch");
        }
        // Context and side must both equal the signal's; a signal from another context or side is
        // rejected even if its capabilities would suffice.
        if (!ir.canonicalRuntimeContext().equals(signal.context())
                || !ir.runtimeSide().equals(signal.side())) {
            return result(Status.BLOCKED_PARTITION, ir, required, signal, false,
                    "cross-context/side signal rejected");
        }
        // Extra offered capabilities are fine, missing ones block: required {a, b} passes with {a,
        // b, c} and blocks with {a}.
        if (!signal.availableCapabilities().containsAll(required)) {
            return result(Status.BLOCKED_CAPABILITY, ir, required, signal, false,
                    "corrective path capabilities incomplete");
        }
        return result(Status.READY_FOR_EXISTING_SURVEILLANCE, ir, required,
                signal, true, "canonical facts attached; existing policies unchanged");
    }
    /**
     * Union of compatibility requirements, allowed safety mechanisms, the rollback capability
     * identity and the binding's implementation key; duplicates collapse in the TreeSet, and the
     * result is read-only.
     */
    private static SortedSet<String> required(
            DurableStrategySpecV2Reconstruction.CanonicalStrategyIr ir) {
        TreeSet<String> values = new TreeSet<>(ir.compatibilityRequirements());
        values.addAll(ir.safety().allowedMechanisms());
        values.add(ir.rollback().capabilityIdentity());
        // A blank key is skipped, so it never becomes a capability that a signal has to offer.
        if (!ir.binding().implementationKey().isBlank()) {
            values.add(ir.binding().implementationKey());
        }
        return Collections.unmodifiableSortedSet(values);
    }
    private static Result result(Status status,
            DurableStrategySpecV2Reconstruction.CanonicalStrategyIr ir,
            Collection<String> required, Signal signal,
            boolean preserved, String detail) {
        // Copies required into a new sorted read-only set; IR-derived fields become null or ""
        // when ir is null, and restartRequired is true only for RESTART_REQUIRED.
        return new Result(status, ir,
                Collections.unmodifiableSortedSet(new TreeSet<>(required)),
                ir == null ? null : ir.lineage(),
                ir == null ? null : ir.origin(),
                ir == null ? "" : ir.transformationIdentity(),
                ir == null ? "" : ir.adapterSourceIdentity(),
                ir != null && ir.restartRequirement()
                        == StrategySpec.RuntimeCapability.RESTART_REQUIRED,
                signal == null ? "" : signal.regressionResult(),
                signal == null ? "" : signal.quarantineResult(),
                signal == null ? "" : signal.selfHealResult(),
                signal == null ? "" : signal.trustIdentity(),
                false, false, false, false, preserved, false, detail);
    }
}
