/*
 * Checks that a corrective child registered under an already-corrective parent still matches its
 * registry parent and durable ancestry. If so, it hands the child to the existing self-healing
 * input recovery and relabels that outcome. Any null authority or lineage mismatch yields BLOCKED
 * with no nested recovery.
 */
package org.evrivel.experiment;

/** Projects recursively registered corrective descendants into the existing self-healing gate. */
public final class GeneratedCorrectiveOfCorrectiveSelfHealingInputRecoveryBridge {
    public enum Status { SELF_HEALING_INPUT_READY, INSUFFICIENT, BLOCKED }
    /**
     * The eight booleans from lifecycleWrite to apply are false in every result built here.
     * recovery holds the delegate's full result, or null when this bridge blocks before
     * delegating.
     */
    public record Result(Status status, GeneratedStrategySelfHealingEngine.Input input, String inputIdentity,
        boolean lifecycleWrite, boolean trustWrite, boolean evidenceWrite, boolean synthesis,
        boolean registration, boolean reservation, boolean arm, boolean apply, String detail,
        GeneratedSelfHealingInputRecoveryBridge.Result recovery) {}

    public Result recover(GeneratedCorrectiveChildTrustedSurveillanceEnrollmentBridge.Result enrolled,
            GeneratedEligibleQuarantinedCorrectiveChildIntentBridge.Result intent,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CurrentDecisionContext context, CoherentDecisionInputSnapshot coherent,
            CausalLearningLedgerStore ledger, SelfHealingDurableProvenanceStore.Snapshot provenance,
            long epochMs) {
        // recapture, context, coherent and ledger are not checked here; they pass unchanged to the
        // delegate.
        if (enrolled == null || enrolled.commit() == null || enrolled.commit().readiness() == null
                || intent == null || intent.preview() == null || intent.intent() == null
                || registry == null || provenance == null) return blocked("complete second-generation recovery authorities required");
        GeneratedCandidateRegistration child = enrolled.commit().readiness().promotion().preview()
                .eligibility().decision().knowledge().finalized().settled().correctiveMeasured()
                .applied().started().ready().armed().reservation().handoff().registration();
        GeneratedCandidateRegistration parent = parent(child, registry);
        // An absent provenance entry for the child's candidate id skips the durable ancestry check
        // below.
        SelfHealingDurableProvenanceStore.Provenance p = provenance.entries().get(child.candidate().candidateId().value());
        // All three must hold: a parent was found, the intent's quarantinedParent equals the
        // child's own candidate id, and the child's lineage lists the parent's spec identity.
        if (parent == null || !intent.intent().quarantinedParent().equals(child.candidate().candidateId())
                || !child.strategySpec().lineage().parentSpecIdentities().contains(parent.strategySpec().identity().value())) return blocked("immediate corrective parentage drift");
        // Ancestry is enforced only when evolution presence is KNOWN. In that case both the parent
        // candidate id and the parent spec identity must appear among the recorded ancestors.
        if (p != null && p.evolutionPresence() == SelfHealingDurableProvenanceStore.Presence.KNOWN
                && (!p.ancestorCandidateIds().contains(parent.candidate().candidateId().value())
                || !p.ancestorSpecIdentities().contains(parent.strategySpec().identity().value())))
            return blocked("multigenerational durable lineage is incomplete");
        GeneratedSelfHealingInputRecoveryBridge.Result r = new GeneratedSelfHealingInputRecoveryBridge().recover(
                intent.preview(), child, registry, recapture, context, coherent, ledger,
                provenance, epochMs);
        var status = switch (r.status()) {
            case SELF_HEALING_INPUT_READY -> Status.SELF_HEALING_INPUT_READY;
            case INSUFFICIENT_INPUT -> Status.INSUFFICIENT;
            case BLOCKED -> Status.BLOCKED;
        };
        return new Result(status, r.input(), r.inputIdentity(), false, false, false, false, false,
            false, false, false, r.detail(), r);
    }

    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child,
            GeneratedCandidateRegistry.Snapshot registry) {
        // Only the first listed parent spec identity is searched for, and with none listed the key
        // is the empty string. The first registration whose spec identity matches wins, or null if
        // none does.
        String spec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
        return registry.registrations().values().stream()
            .filter(x -> x.strategySpec().identity().value().equals(spec)).findFirst().orElse(null);
    }

    private static Result blocked(String d) { return new Result(Status.BLOCKED, null, "", false, false, false, false, false, false, false, false, d, null); }
}
