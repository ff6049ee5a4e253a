/*
 * Turns a confirmed self-heal handoff into a corrective-synthesis preview without registering,
 * admitting or running a child. synthesize checks the handoff status, replays the handoff through
 * HandoffRecapture, and requires equal intent and trace identities. It then asks
 * SynthesisAuthority for an Outcome whose status string steers the result. An Outcome reporting
 * registration, admission, experiment or lifecycle activity is rejected. The default
 * ExistingSynthesis recovers self-healing input, runs the self-healing engine, and hashes input,
 * diagnosis, intent, child and spec into the synthesis identity.
 */
package org.evrivel.experiment;

/** Existing corrective-synthesis terminal bridge; it never registers, admits, executes, or promotes. */
public final class RuntimeRegressionExistingCorrectiveSynthesisBridge {
    interface HandoffRecapture {
        RuntimeRegressionExistingSelfHealHandoff.Result recapture(
                RuntimeRegressionExistingSelfHealHandoff.Inputs inputs);
    }

    /**
     * Seam producing the synthesis Outcome; a null return is reported as the authority being
     * unavailable.
     */
    interface SynthesisAuthority { Outcome synthesize(Inputs input); }

    /**
     * status is a plain string. synthesize tests only for "BLOCKED" and "NO_ACTION" and treats any
     * other value, such as "READY", as a preview once the four activity flags are all false.
     */
    record Outcome(String status, String identity, String child, String spec,
            boolean registration, boolean admission, boolean experiment,
            boolean lifecycle, String detail) {}

    public enum Status { READY_FOR_EXISTING_CORRECTIVE_SYNTHESIS, ALREADY_SYNTHESIZED,
            NO_SYNTHESIS_ACTION, BLOCKED }

    /**
     * existingSynthesisIdentity is optional: null or blank means no earlier synthesis; otherwise
     * it must equal the new identity. recoveryEpochMs is passed through to input recovery.
     */
    public record Inputs(RuntimeRegressionExistingSelfHealHandoff.Result handoff,
            RuntimeRegressionExistingSelfHealHandoff.Inputs handoffInputs,
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CurrentDecisionContext context, CoherentDecisionInputSnapshot coherent,
            CausalLearningLedgerStore ledger,
            SelfHealingDurableProvenanceStore.Snapshot provenance,
            long recoveryEpochMs, String existingSynthesisIdentity) {}

    /**
     * Every result built through out has all five activity flags false.
     */
    public record Result(Status status, String synthesisIdentity,
            String childCandidateId, String childSpecIdentity,
            String runtimeTraceIdentity, boolean childRegistered,
            boolean admissionAttempted, boolean experimentStarted,
            boolean lifecycleWrite, boolean parallelPersistence, String detail) {}

    private final HandoffRecapture recapture;
    private final SynthesisAuthority authority;

    public RuntimeRegressionExistingCorrectiveSynthesisBridge() {
        this(input -> new RuntimeRegressionExistingSelfHealHandoff().handoff(input),
                new ExistingSynthesis());
    }
    RuntimeRegressionExistingCorrectiveSynthesisBridge(HandoffRecapture recapture,
            SynthesisAuthority authority) { this.recapture = recapture; this.authority = authority; }

    public Result synthesize(Inputs input) {
        if (input == null || input.handoff() == null || input.handoffInputs() == null) {
            return blocked("exact self-heal handoff required");
        }
        // NO_SELF_HEAL_ACTION returns before any replay, keeping only the trace identity.
        if (input.handoff().status()
                == RuntimeRegressionExistingSelfHealHandoff.Status.NO_SELF_HEAL_ACTION) {
            return out(Status.NO_SYNTHESIS_ACTION, "", "", "",
                    input.handoff().runtimeTraceIdentity(),
                    "existing self-heal requires no synthesis");
        }
        if (input.handoff().status()
                != RuntimeRegressionExistingSelfHealHandoff.Status.READY_FOR_EXISTING_SELF_HEAL
                && input.handoff().status()
                != RuntimeRegressionExistingSelfHealHandoff.Status.ALREADY_IN_SELF_HEAL) {
            return blocked("ready CLOSED self-heal intent required");
        }
        // Replays the handoff so a changed intent or trace is caught before any synthesis work.
        RuntimeRegressionExistingSelfHealHandoff.Result reopened =
                recapture.recapture(input.handoffInputs());
        if (reopened == null
                || (reopened.status()
                != RuntimeRegressionExistingSelfHealHandoff.Status.READY_FOR_EXISTING_SELF_HEAL
                && reopened.status()
                != RuntimeRegressionExistingSelfHealHandoff.Status.ALREADY_IN_SELF_HEAL)
                || !input.handoff().intentIdentity().equals(reopened.intentIdentity())
                || !input.handoff().runtimeTraceIdentity().equals(reopened.runtimeTraceIdentity())) {
            return blocked("intent, parent, lineage, context, side, or trace mismatch");
        }
        Outcome outcome = authority.synthesize(input);
        // A null outcome and a BLOCKED outcome both end as BLOCKED. Only the latter has a detail
        // to pass on, so the null case gets a fixed message.
        if (outcome == null || "BLOCKED".equals(outcome.status())) {
            return blocked(outcome == null ? "existing synthesis authority unavailable"
                    : outcome.detail());
        }
        // Uses the replayed trace identity, which the check above proved equal to the supplied
        // one.
        if ("NO_ACTION".equals(outcome.status())) {
            return out(Status.NO_SYNTHESIS_ACTION, "", "", "",
                    reopened.runtimeTraceIdentity(), outcome.detail());
        }
        // The default authority copies the engine's registrationAttempted and executionAttempted
        // into these flags, so an engine that did either yields BLOCKED.
        if (outcome.registration() || outcome.admission() || outcome.experiment()
                || outcome.lifecycle()) {
            return blocked("synthesis preview exceeded non-productive authority");
        }
        // A recorded identity that matches makes a rerun report ALREADY_SYNTHESIZED with the same
        // child and spec; one that differs is BLOCKED.
        if (input.existingSynthesisIdentity() != null && !input.existingSynthesisIdentity().isBlank()) {
            if (!input.existingSynthesisIdentity().equals(outcome.identity())) {
                return blocked("existing synthesis identity mismatch");
            }
            return out(Status.ALREADY_SYNTHESIZED, outcome.identity(), outcome.child(),
                    outcome.spec(), reopened.runtimeTraceIdentity(),
                    "exact corrective preview already synthesized");
        }
        // Reached by any non-blocked, non-NO_ACTION outcome with all four activity flags false
        // when no earlier synthesis identity was given.
        return out(Status.READY_FOR_EXISTING_CORRECTIVE_SYNTHESIS, outcome.identity(),
                outcome.child(), outcome.spec(), reopened.runtimeTraceIdentity(), outcome.detail());
    }

    private static final class ExistingSynthesis implements SynthesisAuthority {
        @Override public Outcome synthesize(Inputs i) {
            // The handoff result wraps the corrective re-entry intent that input recovery
            // consumes.
            GeneratedCorrectiveReentryIntentBridge.Result intent = i.handoff().handoff();
            GeneratedSelfHealingInputRecoveryBridge.Result recovered =
                    new GeneratedSelfHealingInputRecoveryBridge().recover(
                    intent, i.registration(), i.registry(), i.recapture(), i.context(),
                    i.coherent(), i.ledger(), i.provenance(), i.recoveryEpochMs());
            // Insufficient input is a no-action case, while any other non-ready recovery status is
            // BLOCKED.
            if (recovered.status()
                    == GeneratedSelfHealingInputRecoveryBridge.Status.INSUFFICIENT_INPUT) {
                return new Outcome("NO_ACTION", "", "", "", false, false, false, false,
                        recovered.detail());
            }
            if (recovered.status()
                    != GeneratedSelfHealingInputRecoveryBridge.Status.SELF_HEALING_INPUT_READY) {
                return new Outcome("BLOCKED", "", "", "", false, false, false, false,
                        recovered.detail());
            }
            GeneratedStrategySelfHealingEngine.Result result =
                    new GeneratedStrategySelfHealingEngine().evaluate(recovered.input());
            // A preview needs the CORRECTIVE_PREVIEW decision together with a descendant, an
            // intent and a diagnosis. Anything else falls through to NO_ACTION, with the engine's
            // reason as detail.
            if (result.decision()
                    == GeneratedStrategySelfHealingEngine.Decision.CORRECTIVE_PREVIEW
                    && result.descendant() != null && result.correctiveIntent() != null
                    && result.diagnosis() != null) {
                // The identity covers recovered input, diagnosis, intent, child candidate id and
                // spec identity, so a change in any one of them yields a different identity, and a
                // rerun matches only if all five are unchanged.
                String identity = "sha256:" + ContractValues.sha256(
                        recovered.inputIdentity() + "|" + result.diagnosis().identity()
                        + "|" + result.correctiveIntent().identity() + "|"
                        + result.descendant().candidate().candidateId().value() + "|"
                        + result.descendant().strategySpec().identity().value());
                // Admission and lifecycle are reported false here. Registration and experiment
                // come from the engine, so the caller can reject a preview that went further.
                return new Outcome("READY", identity,
                        result.descendant().candidate().candidateId().value(),
                        result.descendant().strategySpec().identity().value(),
                        result.registrationAttempted(), false, result.executionAttempted(),
                        false, "existing corrective synthesis preview ready");
            }
            return new Outcome("NO_ACTION", "", "", "", false, false, false, false,
                    result.reason().name());
        }
    }

    private static Result out(Status s, String id, String child, String spec, String trace, String d) {
        return new Result(s, id, child, spec, trace, false, false, false, false, false, d);
    }
    private static Result blocked(String detail) { return out(Status.BLOCKED, "", "", "", "", detail); }
}
