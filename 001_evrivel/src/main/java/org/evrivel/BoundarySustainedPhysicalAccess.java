/*
 * Gives one owner binding gated access to a physical vector. actuate checks the asserted binding,
 * then passes the write to the operational ownership boundary either as an apply of the binding's
 * own vector identity or as a rollback to the stored baseline; any other request is denied. The
 * inspector and a deferred mutation go to the boundary, which decides whether the write runs.
 */
package org.evrivel;

import java.util.Objects;
import java.util.function.Supplier;

final class BoundarySustainedPhysicalAccess implements SustainedRuntimeController.PhysicalAccess {
    @FunctionalInterface
    interface VectorMutation {
        void set(PhysicalVectorSpec vector);
    }

    private final OperationalOwnershipBoundary boundary;
    private final SustainedOwnerBinding binding;
    private final SustainedRollbackBaseline rollbackBaseline;
    private final Supplier<PhysicalVectorSpec> inspector;
    private final VectorMutation mutation;

    BoundarySustainedPhysicalAccess(
            OperationalOwnershipBoundary boundary,
            SustainedOwnerBinding binding,
            SustainedRollbackBaseline rollbackBaseline,
            Supplier<PhysicalVectorSpec> inspector,
            VectorMutation mutation
    ) {
        this.boundary = Objects.requireNonNull(boundary, "boundary");
        this.binding = Objects.requireNonNull(binding, "binding");
        this.rollbackBaseline = Objects.requireNonNull(rollbackBaseline, "rollbackBaseline");
        this.inspector = Objects.requireNonNull(inspector, "inspector");
        this.mutation = Objects.requireNonNull(mutation, "mutation");
        // The baseline must belong to the same binding, so a rollback can only target this owner's
        // baseline.
        if (!binding.equals(rollbackBaseline.binding())) {
            throw new IllegalArgumentException("rollback baseline must match exact owner binding");
        }
    }

    @Override
    public PhysicalVectorSpec inspect() {
        return inspector.get();
    }

    @Override
    public ActuationReceipt actuate(SustainedOwnerBinding asserted, PhysicalVectorSpec requested) {
        Objects.requireNonNull(asserted, "asserted");
        Objects.requireNonNull(requested, "requested");
        if (!binding.equals(asserted)) {
            return denied(requested);
        }
        // This check comes before the baseline match, so a request sharing the binding's vector
        // identity always takes the apply path, even when it equals the baseline.
        if (requested.vectorIdentity().equals(binding.vectorIdentity())) {
            return boundary.authorizedModernApply(
                    asserted,
                    requested,
                    inspector,
                    () -> mutation.set(requested)
            );
        }
        // A request with any other identity is accepted only as an exact match of the baseline
        // vector.
        if (requested.equals(rollbackBaseline.vector())) {
            return boundary.authorizedModernRollback(
                    asserted,
                    rollbackBaseline,
                    inspector,
                    () -> mutation.set(requested)
            );
        }
        return denied(requested);
    }

    /**
     * Denials carry no observed vectors, since the inspector is not called before denying.
     */
    private static ActuationReceipt denied(PhysicalVectorSpec requested) {
        return new ActuationReceipt(
                ActuationReceipt.Outcome.DENIED_BY_OWNER,
                ActuationReceipt.Reason.OPERATIONAL_OWNER_DENIED,
                requested,
                null,
                null
        );
    }
}
