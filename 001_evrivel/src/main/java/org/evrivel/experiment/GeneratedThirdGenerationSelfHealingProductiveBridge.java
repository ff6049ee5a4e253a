package org.evrivel.experiment;

import java.util.function.Supplier;

public final class GeneratedThirdGenerationSelfHealingProductiveBridge {
    public enum Status {
        REGISTERED,
        ALREADY_REGISTERED,
        DEFERRED,
        BLOCKED,
        STALE_DISCARDED,
        HEALTH_FAILURE
    }

    /**
     * lifecycleWrite and admission are false on every path; the other flags echo the delegate.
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
            GeneratedSecondGenerationSelfHealingProductiveBridge.Result productive) {}

    /**
     * Unlike the quarantine commit bridge, this method is not synchronized. bootstrap goes to the
     * delegate without a null check.
     */
    public Result commit(
            GeneratedThirdGenerationCorrectiveSelfHealingInputRecoveryBridge.Result recovered,
            Supplier<GeneratedThirdGenerationCorrectiveSelfHealingInputRecoveryBridge.Result>
                    recapture,
            GeneratedEligibleSecondGenerationQuarantinedCorrectiveIntentBridge.Result intent,
            GeneratedCandidateRegistry registry,
            CandidateCatalog bootstrap) {
        if (recovered == null
                || recovered.recovery() == null
                || intent == null
                || intent.preview() == null
                || recapture == null
                || registry == null) {
            return blocked("exact third-generation productive facts required");
        }
        // child2 is taken from the recovered input's source, so a null input is caught by the
        // lineage check below rather than by the first gate.
        var child2 = recovered.input() == null ? null : recovered.input().source();
        var snapshot = registry.snapshot();
        var child1 = child2 == null ? null : parent(child2, snapshot);
        var original = child1 == null ? null : parent(child1, snapshot);
        // The intent must name child2 as its quarantined parent, compared by candidate id.
        if (child2 == null
                || child1 == null
                || original == null
                || !intent.intent().quarantinedParent().equals(child2.candidate().candidateId())) {
            return blocked("third-generation source lineage drift");
        }
        var r =
                new GeneratedSecondGenerationSelfHealingProductiveBridge()
                        .commit(
                                recovered.recovery(),
                                () -> {
                                    // Adapts the third-generation recapture supplier for the
                                    // delegate: each call fetches a fresh result and hands on only
                                    // its nested recovery, passing a null fetch on as null.
                                    var fresh = recapture.get();
                                    return fresh == null ? null : fresh.recovery();
                                },
                                intent.preview(),
                                registry,
                                bootstrap);
        Status status =
                switch (r.status()) {
                    case REGISTERED -> Status.REGISTERED;
                    case ALREADY_REGISTERED -> Status.ALREADY_REGISTERED;
                    case DEFERRED -> Status.DEFERRED;
                    case BLOCKED -> Status.BLOCKED;
                    case STALE_DISCARDED -> Status.STALE_DISCARDED;
                    case HEALTH_FAILURE -> Status.HEALTH_FAILURE;
                };
        // Other outcomes skip this post-check and return the delegate's flags as reported.
        if ((status == Status.REGISTERED || status == Status.ALREADY_REGISTERED)) {
            // A new snapshot is read because the earlier one was taken before the delegate
            // registered the child and may not contain it.
            var child3 = registry.snapshot().registrations().get(r.childCandidateId());
            // Here each parent only has to appear somewhere in the child's parent list, which is
            // looser than parent, since parent follows only the first entry. For example, if
            // child3 lists specs X then S2, with S2 being child2's identity, this check passes
            // even though parent would have followed X.
            boolean expectedLineage =
                    child3 != null
                            && child3.strategySpec()
                                    .lineage()
                                    .parentSpecIdentities()
                                    .contains(child2.strategySpec().identity().value())
                            && child2.strategySpec()
                                    .lineage()
                                    .parentSpecIdentities()
                                    .contains(child1.strategySpec().identity().value())
                            && child1.strategySpec()
                                    .lineage()
                                    .parentSpecIdentities()
                                    .contains(original.strategySpec().identity().value());
            // A registered child that inherited trust, evidence or quarantine, or that reports
            // reservation, arm or apply, becomes a blocked result, so its child id is not returned
            // to the caller.
            if (!expectedLineage
                    || r.trustInherited()
                    || r.evidenceInherited()
                    || r.quarantined()
                    || r.reservation()
                    || r.arm()
                    || r.apply()) {
                return blocked("registered third-generation lineage or authority drift");
            }
        }
        return new Result(
                status,
                r.childCandidateId(),
                r.childSpecIdentity(),
                r.registrationIdentity(),
                false,
                r.trustInherited(),
                r.evidenceInherited(),
                r.quarantined(),
                false,
                r.reservation(),
                r.arm(),
                r.apply(),
                r.detail(),
                r);
    }

    // Finds the registration whose spec identity is the first listed parent spec.
    private static GeneratedCandidateRegistration parent(
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot snapshot) {
        String parentIdentity =
                registration.strategySpec().lineage().parentSpecIdentities().stream()
                        .findFirst()
                        .orElse("");
        return snapshot.registrations().values().stream()
                .filter(candidate -> candidate.strategySpec().identity().value().equals(parentIdentity))
                .findFirst()
                .orElse(null);
    }

    /**
     * Blocked results have empty identities, all flags false and no nested result.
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
