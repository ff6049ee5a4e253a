/*
 * Rebuilds a self-healing engine input from a corrective re-entry intent and the durable stores,
 * and reports the outcome as a Result status. The recover method runs a fixed chain of gates: null
 * checks, intent readiness, provenance and registry health, exact agreement between registration,
 * registry, recapture, context and coherent snapshot, then provenance presence and identity
 * matches. Only after these does it read the causal ledger. Missing data ends in
 * INSUFFICIENT_INPUT, while drift, degradation, invalid identities or read failures end in
 * BLOCKED. On success it builds the evolution and self-healing inputs plus a hashed input
 * identity, and every Result path sets all write and attempt flags to false.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Reconstructs controlled intent and durable authority into canonical self-healing planner input.
 */
public final class GeneratedSelfHealingInputRecoveryBridge {

    public enum Status {
        SELF_HEALING_INPUT_READY,
        INSUFFICIENT_INPUT,
        BLOCKED
    }

    /**
     * Non-ready results carry a null input and assessment and empty strings for the identity and
     * binding fields, so callers must check status before reading anything beyond detail.
     */
    public record Result(
            Status status,
            GeneratedStrategySelfHealingEngine.Input input,
            GeneratedEvolutionRegistrationBoundary.PromotionAssessment assessment,
            String inputIdentity,
            String executorId,
            String implementationVersion,
            String implementationKey,
            boolean evidenceWrite,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean synthesisAttempted,
            boolean registrationAttempted,
            boolean childCreated,
            boolean executionTriggered,
            String detail) {}

    /**
     * Passes a null catalog, so corrective parent spec identities can only be resolved from the
     * registry's own registrations.
     */
    public Result recover(
            GeneratedCorrectiveReentryIntentBridge.Result intent,
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CurrentDecisionContext context,
            CoherentDecisionInputSnapshot coherent,
            CausalLearningLedgerStore ledger,
            SelfHealingDurableProvenanceStore.Snapshot provenance,
            long recoveryEpochMs) {
        return recover(intent, registration, registry, recapture, context, coherent, ledger,
                null, provenance, recoveryEpochMs);
    }

    public Result recover(
            GeneratedCorrectiveReentryIntentBridge.Result intent,
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
            CurrentDecisionContext context,
            CoherentDecisionInputSnapshot coherent,
            CausalLearningLedgerStore ledger,
            CandidateCatalog catalog,
            SelfHealingDurableProvenanceStore.Snapshot provenance,
            long recoveryEpochMs) {
        // A missing authority is treated as a blocking fault rather than missing data; catalog is
        // optional and deliberately not checked here.
        if (intent == null || registration == null || registry == null || recapture == null
                || context == null || coherent == null || ledger == null || provenance == null) {
            return blocked("complete recovery authorities required");
        }
        if (intent.status()
                != GeneratedCorrectiveReentryIntentBridge.Status.INTENT_READY
                || intent.intent() == null || intent.intentFacts() == null
                || intent.intentResult() == null) {
            return blocked("exact corrective intent required");
        }
        // ABSENT is tested before the general health gate, so absent provenance is reported as
        // insufficient, while any other non-READY health blocks.
        if (provenance.health() == SelfHealingDurableProvenanceStore.Health.ABSENT) {
            return insufficient("durable provenance absent");
        }
        if (provenance.health()
                != SelfHealingDurableProvenanceStore.Health.READY
                || registry.health().status()
                == GeneratedCandidateRegistry.Status.DEGRADED) {
            return blocked("durable authority degraded");
        }
        // Keyed by the candidate id string; if no registration is stored, current is null and the
        // equality check below fails, which blocks.
        GeneratedCandidateRegistration current = registry.registrations()
                .get(registration.candidate().candidateId().value());
        var p = provenance.entries().get(registration.candidate().candidateId().value());
        // Requires the stored registration to equal the supplied one, and the recapture to agree
        // on registration identity, candidate id, context, side name and source. The current
        // context must also match, and the coherent snapshot must be ready and not stale.
        boolean exact = registration.equals(current)
                && registration.registrationIdentity().equals(recapture.registrationIdentity())
                && registration.candidate().candidateId().value().equals(recapture.candidateId())
                && registration.canonicalRuntimeContext().equals(recapture.context())
                && registration.runtimeSide().equals(recapture.side().name())
                && registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
                && context.canonicalIdentity().equals(recapture.context())
                && coherent.ready() && !coherent.stale();
        // Drift is checked before a missing provenance entry, so a mismatched registration blocks
        // even when no entry exists.
        if (!exact) return blocked("registration/context/side/source drift");
        if (p == null) return insufficient("parent provenance absent");
        // Every mandatory presence must be KNOWN; the specialist owner alone may also be
        // KNOWN_NONE, which later becomes an empty owner string.
        if (p.bindingPresence()
                        != SelfHealingDurableProvenanceStore.Presence.KNOWN
                || p.assessmentPresence()
                        != SelfHealingDurableProvenanceStore.Presence.KNOWN
                || p.evolutionPresence()
                        != SelfHealingDurableProvenanceStore.Presence.KNOWN
                || p.environmentalPresence()
                        != SelfHealingDurableProvenanceStore.Presence.KNOWN
                || p.specialistOwnerPresence()
                        == SelfHealingDurableProvenanceStore.OwnerPresence.UNKNOWN
                || p.failedRepairPresence()
                        != SelfHealingDurableProvenanceStore.Presence.KNOWN
                || p.previousDiagnosisPresence()
                        != SelfHealingDurableProvenanceStore.Presence.KNOWN) {
            return insufficient("mandatory provenance is UNKNOWN");
        }
        var i = intent.intent();
        // The provenance entry must describe the same intent, quarantine request, context, runtime
        // side and adapter source as the live intent and registration.
        if (!p.intentIdentity().equals(i.identity())
                || !p.quarantineIdentity().equals(i.quarantineRequestIdentity())
                || !p.contextIdentity().equals(i.contextIdentity())
                || !p.runtimeSide().equals(i.runtimeSide())
                || !p.sourceIdentity().equals(registration.adapterSourceIdentity())) {
            return blocked("intent/quarantine/context/side/source provenance mismatch");
        }
        // Ledger reads, hashing and lookups below are wrapped so any IOException or
        // RuntimeException becomes a blocked result instead of propagating.
        try {
            // Primary and composition evidence must not share an identity; a single hash listed in
            // both sets blocks recovery.
            if (!Collections.disjoint(p.primaryCausalEvidenceIdentities(),
                    p.compositionEvidenceIdentities())) {
                return blocked("primary/composition evidence crossed");
            }
            // Strict selection of this candidate's primary records at recoveryEpochMs;
            // INSUFFICIENT maps to insufficient and any other non-READY health blocks.
            var selected = ledger.selectStrict(registration.candidate().candidateId(),
                    p.primaryCausalEvidenceIdentities(), recoveryEpochMs);
            if (selected.health()
                    == CausalLearningLedgerStore.SelectionHealth.INSUFFICIENT) {
                return insufficient("primary causal pair missing");
            }
            if (selected.health()
                    != CausalLearningLedgerStore.SelectionHealth.READY) {
                return blocked("primary causal authority invalid");
            }
            // Only records that contribute causal learning count. At least one IMPROVED and one
            // REGRESSED are needed, so two improved and zero regressed records yield insufficient.
            long good = selected.records().stream()
                    .filter(r -> r.contributesCausalLearning()
                            && r.performanceVerdict() == PerformanceVerdict.IMPROVED).count();
            long bad = selected.records().stream()
                    .filter(r -> r.contributesCausalLearning()
                            && r.performanceVerdict() == PerformanceVerdict.REGRESSED).count();
            if (good < 1 || bad < 1) {
                return insufficient("exact good and regressed causal pair unavailable");
            }
            // Reads the whole ledger and indexes it by codec record hash so composition identities
            // can be resolved as hashes; if two records share a hash, the later one wins.
            var read = ledger.inspectStrict(recoveryEpochMs);
            var byHash = new HashMap<String, CausalLearningRecord>();
            var codec = new CausalLearningRecordCodec();
            for (CausalLearningRecord r : read.records()) {
                byHash.put(codec.recordHash(r), r);
            }
            List<CausalLearningRecord> compositionEvidence = new ArrayList<>();
            for (String h : p.compositionEvidenceIdentities()) {
                CausalLearningRecord r = byHash.get(h);
                if (r == null) return blocked("composition evidence identity invalid");
                compositionEvidence.add(r);
            }
            List<StrategySpec> parents = new ArrayList<>();
            // Each parent identity is looked up first among registry strategy specs and then among
            // catalog entries via describeKnown. An unresolved identity blocks, and the order of
            // parents follows the provenance list.
            for (String id : p.compositionParentSpecIdentities()) {
                StrategySpec found = registry.registrations().values().stream()
                        .filter(r -> r.strategySpec().identity().value().equals(id))
                        .map(GeneratedCandidateRegistration::strategySpec).findFirst().orElse(null);
                if (found == null && catalog != null) {
                    for (CandidateCatalogEntry entry : catalog.entries().values()) {
                        var described = BootstrapStrategySpecs.describeKnown(entry);
                        if (described.isPresent()
                                && described.orElseThrow().identity().value().equals(id)) {
                            found = described.orElseThrow();
                            break;
                        }
                    }
                }
                if (found == null) {
                    return blocked("corrective parent identity invalid");
                }
                parents.add(found);
            }
            // The candidate must exist in the current lifecycle with an effective QUARANTINED
            // disposition, and the context must have a target, because its subsystem is passed to
            // the evolution input.
            CandidateLifecycleMaterializedSnapshot.CandidateEntry entry = coherent.lifecycle()
                    .candidates().get(registration.candidate().candidateId().value());
            if (entry == null || entry.effectiveDisposition()
                    != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                    || context.target() == null) {
                return blocked("current parent lifecycle/context invalid");
            }
            // The rollback and recovery flags are true only when the review facts report
            // SUFFICIENT; any other status gives false.
            boolean rollback = intent.intentFacts().reviewFacts().rollbackStatus()
                    == QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus.SUFFICIENT;
            boolean recovery = intent.intentFacts().reviewFacts().recoveryStatus()
                    == QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus.SUFFICIENT;
            // KNOWN_NONE maps the owner to an empty string; otherwise the stored owner is used.
            String owner = p.specialistOwnerPresence()
                    == SelfHealingDurableProvenanceStore.OwnerPresence.KNOWN_NONE
                    ? "" : p.specialistOwner();
            // Uses the same filter as the regressed count, so this list holds at least one record;
            // it feeds both the evolution input and the knowledge aggregation.
            var regressionEvidence = selected.records().stream()
                    .filter(r -> r.contributesCausalLearning()
                            && r.performanceVerdict() == PerformanceVerdict.REGRESSED).toList();
            // The constructor arguments are positional; the bound flag comes from the
            // registration's binding state, and rollback and recovery come from the review facts
            // above.
            var evolution = new org.evrivel.experiment
                            .GeneratedStrategyEvolutionFeedbackEngine.Input(registration, regressionEvidence,
                            new org.evrivel.experiment.CandidateKnowledgeAccumulator()
                                    .aggregate(regressionEvidence), recapture.context(),
                            p.mutationConstraints(), parents,
                            compositionEvidence, p.existingSemanticFingerprints(),
                            p.existingCandidateIds(), p.ancestorSpecIdentities(),
                            registration.candidate().actionId(), context.target().subsystem(),
                            registration.strategySpec().binding().state()
                                    == StrategySpec.BindingState.BOUND,
                            rollback, true, true, recovery);
            // The literal is the equals receiver, so a null correctnessState gives false rather
            // than an exception; only the exact text PASS counts.
            boolean correctness = "PASS".equals(intent.intentFacts().reviewFacts()
                    .quarantineEvent().autonomousTrustedStrategyQuarantineProvenance()
                    .correctnessState());
            // Receives all selected primary records, both improved and regressed, not just the
            // regression subset, and the lifecycle payload hash is passed in two positions.
            var input = new GeneratedStrategySelfHealingEngine.Input(registration,
                    selected.records(), coherent.knowledge(), coherent.lifecycle(),
                    coherent.lifecycleHealth().payloadHash(), coherent.lifecycleHealth()
                    .payloadHash(), true, false, rollback, recovery,
                    registration.strategySpec().binding().state()
                            == StrategySpec.BindingState.BOUND, correctness,
                    recapture.context(), p.environmentalDelta(), owner, evolution,
                    p.failedRepairFingerprints(), p.previousDiagnosisIdentities(),
                    p.ancestorSpecIdentities());
            // Hashes the intent, selection, provenance, registration and lifecycle payload
            // identities joined by a bar, so a change in any of them yields a different input
            // identity.
            String identity = "sha256:" + org.evrivel.experiment
                    .ContractValues.sha256(i.identity() + "|" + selected.identity()
                    + "|" + p.identity() + "|" + registration.registrationIdentity()
                    + "|" + coherent.lifecycleHealth().payloadHash());
            StrategySpec.Binding b = registration.strategySpec().binding();
            // The executor, version and key are copied from the registration's binding, and the
            // assessment comes from the provenance entry.
            return new Result(Status.SELF_HEALING_INPUT_READY, input, p.assessment(),
                    identity, b.executorId(), b.implementationVersion(),
                    b.implementationKey(), false, false, false, false, false, false,
                    false, "exact durable self-healing input recovered");
        } catch (IOException | RuntimeException failure) {
            return blocked("authoritative recovery failed");
        }
    }

    private static Result insufficient(String d) { return out(Status.INSUFFICIENT_INPUT, d); }
    private static Result blocked(String d) { return out(Status.BLOCKED, d); }
    /**
     * Shared builder for non-ready outcomes: null input and assessment, empty strings and all
     * flags false, with only status and detail set.
     */
    private static Result out(Status s, String d) {
        return new Result(s, null, null, "", "", "", "", false, false, false, false,
                false, false, false, d);
    }
}
