package org.evrivel.experiment;

import java.util.function.Supplier;

/**
 * Verifies the multigenerational source lineage, then delegates registration to the
 * authoritative self-healing productive bridge.
 */
public final class GeneratedSecondGenerationSelfHealingProductiveBridge {
    public enum Status {
        REGISTERED,
        ALREADY_REGISTERED,
        DEFERRED,
        BLOCKED,
        STALE_DISCARDED,
        HEALTH_FAILURE
    }

    /**
     * productive holds the inner bridge's result and is null only when this class blocks before or
     * after delegating.
     */
    public record Result(
            Status status,
            String childCandidateId,
            String childSpecIdentity,
            String registrationIdentity,
            boolean lifecycleWrite,
            boolean trustInherited,
            boolean evidenceInherited,
            boolean quarantined,
            boolean admission,
            boolean reservation,
            boolean arm,
            boolean apply,
            String detail,
            GeneratedAuthoritativeSelfHealingProductiveBridge.Result productive) {}

    public Result commit(
            GeneratedCorrectiveOfCorrectiveSelfHealingInputRecoveryBridge.Result recovered,
            Supplier<GeneratedCorrectiveOfCorrectiveSelfHealingInputRecoveryBridge.Result> recapture,
            GeneratedEligibleQuarantinedCorrectiveChildIntentBridge.Result intent,
            GeneratedCandidateRegistry registry,
            CandidateCatalog bootstrapCatalog) {
        // bootstrapCatalog is not checked here and reaches the inner bridge as given.
        if (recovered == null
                || recovered.recovery() == null
                || intent == null
                || intent.preview() == null
                || recapture == null
                || registry == null)
            return blocked("exact second-generation productive facts required");
        var source =
                recovered.input() == null ? null : recovered.input().source();
        if (source == null) return blocked("recovered parent unavailable");
        // original is the source's first listed parent in the current snapshot; it must exist and
        // appear in the source's parent list.
        var original = parent(source, registry.snapshot());
        if (original == null
                || !source.strategySpec()
                        .lineage()
                        .parentSpecIdentities()
                        .contains(original.strategySpec().identity().value()))
            return blocked("multigenerational source lineage drift");
        var child =
                new GeneratedAuthoritativeSelfHealingProductiveBridge()
                        .commit(
                                recovered.recovery(),
                                () -> {
                                    // Each time the inner bridge asks for a recapture, the outer
                                    // supplier is called anew and only its recovery is passed on;
                                    // a null recapture yields null instead of a
                                    // NullPointerException.
                                    var fresh = recapture.get();
                                    return fresh == null ? null : fresh.recovery();
                                },
                                intent.preview(),
                                registry,
                                bootstrapCatalog);
        Status status =
                switch (child.status()) {
                    case REGISTERED -> Status.REGISTERED;
                    case ALREADY_REGISTERED -> Status.ALREADY_REGISTERED;
                    case DEFERRED -> Status.DEFERRED;
                    case BLOCKED -> Status.BLOCKED;
                    case STALE_DISCARDED -> Status.STALE_DISCARDED;
                    case HEALTH_FAILURE -> Status.HEALTH_FAILURE;
                };
        // On success the new child must appear in a fresh snapshot, list the source as a parent,
        // and the source must still list the original; if not, a BLOCKED result without the inner
        // result is returned.
        if (status == Status.REGISTERED || status == Status.ALREADY_REGISTERED) {
            var registered =
                    registry.snapshot().registrations().get(child.childCandidateId());
            if (registered == null
                    || !registered
                            .strategySpec()
                            .lineage()
                            .parentSpecIdentities()
                            .contains(source.strategySpec().identity().value())
                    || !source.strategySpec()
                            .lineage()
                            .parentSpecIdentities()
                            .contains(original.strategySpec().identity().value()))
                return blocked("registered lineage chain was not preserved");
        }
        var detail = child.detail();
        // For BLOCKED the engine re-evaluates the recovered input and its reason is appended, so a
        // detail "X" becomes "X; engine=Y".
        if (status == Status.BLOCKED) {
            var inner =
                    new org.evrivel.experiment.GeneratedStrategySelfHealingEngine()
                            .evaluate(recovered.input());
            detail += "; engine=" + inner.reason();
        }
        // lifecycleWrite, admission and arm are fixed false; evidenceInherited is true for any
        // non-zero evidence count, so 3 gives true and 0 false; reservation and apply report
        // reservationCreated and executionStarted.
        return new Result(
                status,
                child.childCandidateId(),
                child.childSpecIdentity(),
                child.registrationIdentity(),
                false,
                child.childTrusted(),
                child.childEvidenceCount() != 0,
                child.childQuarantined(),
                false,
                child.reservationCreated(),
                false,
                child.executionStarted(),
                detail,
                child);
    }

    /**
     * First-parent lookup used both for the source's parent here: first listed identity, first
     * matching registration, else null.
     */
    private static GeneratedCandidateRegistration parent(
            GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot registry) {
        String spec =
                child.strategySpec().lineage().parentSpecIdentities().stream()
                        .findFirst()
                        .orElse("");
        return registry.registrations().values().stream()
                .filter(x -> x.strategySpec().identity().value().equals(spec))
                .findFirst()
                .orElse(null);
    }

    /**
     * BLOCKED with empty identities, every flag false and no productive result.
     */
    private static Result blocked(String detail) {
        return new Result(
                Status.BLOCKED,
                "",
                "",
                "",
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                detail,
                null);
    }
}
