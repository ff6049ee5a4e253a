/*
 * Decides whether a completed experiment's recorded runtime and effect scope may be authorized by
 * cross-checking five inputs: a completed binding, its causal learning record, the candidate
 * registration, the experiment coordinator's latest completed sample evidence and a current
 * decision bundle. authorize runs a fixed chain of checks and returns at the first failure,
 * through out(), with a Status and a detail message; only when every check passes does it build
 * Facts. Facts recomputes its derived effect scope identity, canonical form and sha256 identity in
 * its constructor, so any Facts value must be internally consistent. Every identity string is
 * built from key/value pairs appended through ContractValues.appendCanonical, with the policy
 * version first. No Result produced here sets any of its write flags.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;

import org.evrivel.experiment.CorrectiveChildPromotionReviewFacts.RuntimeSideDomain;

/**
 * Authorizes only the already-recorded runtime/effect scope across the exact completed run,
 * bound execution, immutable registration and current bounded decision inputs.
 */
public final class GeneratedRuntimeEffectScopeAuthority {
    /**
     * This is the first pair of every canonical string and hashed identity built below, so
     * changing it changes every effect scope, sample evidence and facts identity.
     */
    public static final String POLICY_VERSION =
            "ao-generated-runtime-effect-scope-v1-r1";

    /**
     * As used by authorize: BLOCKED covers incomplete inputs, an uncanonical causal record and
     * conflicting provenance or scope; INSUFFICIENT covers a missing descriptor, side, catalog
     * entry, live target, declared scope or sample evidence; STALE_OR_MISMATCHED covers
     * registration, context, session or reload drift.
     */
    public enum Status { AUTHORIZED, INSUFFICIENT, STALE_OR_MISMATCHED, BLOCKED }

    /**
     * A self-verifying snapshot: canonicalForm and identity must match what canonical() and sha256
     * yield for the other fields, so changing any field requires recomputing both.
     */
    public record Facts(String candidateId,
                        String registrationIdentity,
                        String strategySpecIdentity,
                        String experimentId,
                        String causalRecordIdentity,
                        String bindingIdentity,
                        String executionProvenanceIdentity,
                        String canonicalContext,
                        RuntimeSideDomain ownershipSide,
                        RuntimeSideDomain measurementSide,
                        RuntimeSideDomain currentSide,
                        String targetKey,
                        String groupKey,
                        String targetDescriptorIdentity,
                        String catalogDefinitionIdentity,
                        String declaredStrategyScope,
                        String sampleEvidenceIdentity,
                        String effectScope,
                        String effectScopeIdentity,
                        String adapterSourceIdentity,
                        long serverSessionId,
                        long reloadEpoch,
                        String canonicalForm,
                        String identity) {
        /**
         * Each required text is replaced by the value ContractValues.requireText returns for it,
         * so a bad field aborts construction before the derived identities are checked.
         */
        public Facts {
            candidateId = req(candidateId, "candidateId");
            registrationIdentity = req(registrationIdentity, "registrationIdentity");
            strategySpecIdentity = req(strategySpecIdentity, "strategySpecIdentity");
            experimentId = req(experimentId, "experimentId");
            causalRecordIdentity = req(causalRecordIdentity, "causalRecordIdentity");
            bindingIdentity = req(bindingIdentity, "bindingIdentity");
            executionProvenanceIdentity = req(executionProvenanceIdentity, "executionProvenanceIdentity");
            canonicalContext = req(canonicalContext, "canonicalContext");
            // UNKNOWN sides throw here, while authorize turns UNKNOWN into an INSUFFICIENT result
            // before construction is reached.
            if (ownershipSide == null || measurementSide == null || currentSide == null
                    || ownershipSide == RuntimeSideDomain.UNKNOWN
                    || measurementSide == RuntimeSideDomain.UNKNOWN
                    || currentSide == RuntimeSideDomain.UNKNOWN) {
                throw new IllegalArgumentException("known runtime sides required");
            }
            targetKey = req(targetKey, "targetKey");
            groupKey = req(groupKey, "groupKey");
            targetDescriptorIdentity = req(targetDescriptorIdentity, "targetDescriptorIdentity");
            catalogDefinitionIdentity = req(catalogDefinitionIdentity, "catalogDefinitionIdentity");
            declaredStrategyScope = req(declaredStrategyScope, "declaredStrategyScope");
            sampleEvidenceIdentity = req(sampleEvidenceIdentity, "sampleEvidenceIdentity");
            effectScope = req(effectScope, "effectScope");
            effectScopeIdentity = req(effectScopeIdentity, "effectScopeIdentity");
            adapterSourceIdentity = req(adapterSourceIdentity, "adapterSourceIdentity");
            // The session id must be positive, but the reload epoch may be zero: session 0 throws,
            // while reload 0 with session 1 is accepted.
            if (serverSessionId <= 0L || reloadEpoch < 0L) {
                throw new IllegalArgumentException("current runtime identity required");
            }
            // Recomputes the effect identity from the scope-defining fields only, so a caller
            // cannot pair these fields with an identity taken from another candidate or target.
            String expectedEffect = GeneratedRuntimeEffectScopeAuthority.effectScopeIdentity(
                    candidateId, strategySpecIdentity, canonicalContext, ownershipSide,
                    measurementSide, targetKey, groupKey, targetDescriptorIdentity,
                    catalogDefinitionIdentity, declaredStrategyScope, adapterSourceIdentity);
            if (!expectedEffect.equals(effectScopeIdentity)) {
                throw new IllegalArgumentException("effect scope identity mismatch");
            }
            // The identity must be exactly "sha256:" followed by the hash of the recomputed
            // canonical form, the same prefix authorize uses.
            String expected = GeneratedRuntimeEffectScopeAuthority.canonical(candidateId,
                    registrationIdentity, strategySpecIdentity, experimentId,
                    causalRecordIdentity, bindingIdentity, executionProvenanceIdentity,
                    canonicalContext, ownershipSide, measurementSide, currentSide,
                    targetKey, groupKey, targetDescriptorIdentity, catalogDefinitionIdentity,
                    declaredStrategyScope, sampleEvidenceIdentity, effectScope,
                    effectScopeIdentity, adapterSourceIdentity, serverSessionId, reloadEpoch);
            if (!expected.equals(canonicalForm)
                    || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
                throw new IllegalArgumentException("runtime effect scope facts mismatch");
            }
        }
    }

    /**
     * Carries the verdict together with the inputs that were checked; the five booleans record
     * which writes the result performs, and authorize passes false for all of them.
     */
    public record Result(Status status,
                         Facts facts,
                         GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding,
                         CausalLearningRecord causal,
                         boolean lifecycleWrite,
                         boolean dispositionWrite,
                         boolean evidenceWrite,
                         boolean trustWrite,
                         boolean executionWrite,
                         String detail) {
        public Result {
            if (status == null) throw new IllegalArgumentException("status required");
            // A null detail becomes the empty string, so callers can read detail without a null
            // check.
            detail = detail == null ? "" : detail;
            // Enforces that facts are present exactly when the status is AUTHORIZED; out() relies
            // on this by always passing null facts.
            if ((status == Status.AUTHORIZED) != (facts != null)) {
                throw new IllegalArgumentException("AUTHORIZED alone carries facts");
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failing check decides the returned status, so
     * moving a check can change which status a caller sees for the same inputs.
     */
    public Result authorize(GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding,
                            CausalLearningRecord causal,
                            GeneratedCandidateRegistration registration,
                            ExperimentCoordinator coordinator,
                            GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current) {
        // A bundle that is not ready or is marked stale is treated like a missing input and
        // blocked.
        if (binding == null || causal == null || registration == null || coordinator == null
                || current == null || current.current() == null || current.registry() == null
                || current.catalog() == null || current.coherent() == null
                || !current.coherent().ready() || current.coherent().stale()) {
            return out(Status.BLOCKED, binding, causal, "complete current effect-scope inputs required");
        }
        // The registration is looked up by candidate id in the current registry; a missing entry
        // gives null, which fails the equality check below.
        GeneratedCandidateRegistration durable = current.registry().registrations()
                .get(registration.candidate().candidateId().value());
        // The passed registration must equal the durable one, use schema version 2, and agree with
        // the binding on registration identity, strategy spec identity, candidate id, runtime
        // context and adapter source identity; its context must also equal the live context's
        // canonical identity.
        if (!registration.equals(durable) || registration.schemaVersion() != 2 || !registration.registrationIdentity().equals(binding.registrationIdentity()) || !registration.strategySpec().identity().value().equals(binding.strategySpecIdentity()) || !registration.candidate().candidateId().value().equals(binding.candidateId()) || !registration.canonicalRuntimeContext().equals(binding.canonicalRuntimeContext()) || !registration.adapterSourceIdentity().equals(binding.adapterSourceIdentity()) || !registration.canonicalRuntimeContext().equals(current.current().canonicalIdentity())) {
            return out(Status.STALE_OR_MISMATCHED, binding, causal,
                    "registration, execution provenance, or current context drifted");
        }
        String causalIdentity;
        // A record the codec cannot hash is rejected as uncanonical instead of letting the
        // exception escape authorize.
        try {
            causalIdentity = new CausalLearningRecordCodec().recordHash(causal);
        } catch (RuntimeException malformed) {
            return out(Status.BLOCKED, binding, causal, "causal record is not canonical");
        }
        // The binding must name this causal record's experiment, candidate and freshly computed
        // record hash, so a binding cannot be paired with another run's result.
        if (!binding.experimentId().equals(causal.experimentId().value())
                || !binding.causalRecordIdentity().equals(causalIdentity)
                || !binding.candidateId().equals(causal.candidateId().value())) {
            return out(Status.BLOCKED, binding, causal, "completed binding belongs to another causal result");
        }
        // Both descriptors are optional on the record; either one missing means there is too
        // little to check, not a conflict.
        var environment = causal.environmentDescriptorOptional().orElse(null);
        var target = causal.targetDescriptorOptional().orElse(null);
        if (environment == null || target == null) {
            return out(Status.INSUFFICIENT, binding, causal, "descriptive causal environment and target are required");
        }
        // The session id comes from the causal record and the reload epoch from its environment
        // descriptor; both must match the current bundle.
        if (current.serverSessionId() != causal.serverSessionId()
                || current.reloadEpoch() != environment.reloadEpoch()) {
            return out(Status.STALE_OR_MISMATCHED, binding, causal,
                    "completed result belongs to another live session or reload epoch");
        }

        // Four sides are derived from strings: ownership from the registration, measurement from
        // the causal environment, bound execution from the binding, and live from the current
        // environment, where a missing environment counts as UNKNOWN.
        RuntimeSideDomain owner = side(registration.runtimeSide());
        RuntimeSideDomain measured = side(environment.side());
        RuntimeSideDomain bound = side(binding.runtimeSide());
        RuntimeSideDomain live = current.current().environment() == null
                ? RuntimeSideDomain.UNKNOWN
                : side(current.current().environment().side());
        if (owner == RuntimeSideDomain.UNKNOWN || measured == RuntimeSideDomain.UNKNOWN
                || bound == RuntimeSideDomain.UNKNOWN || live == RuntimeSideDomain.UNKNOWN) {
            return out(Status.INSUFFICIENT, binding, causal, "known runtime sides required");
        }
        // The chained comparisons require all four sides to be the same value.
        if (owner != measured || measured != bound || bound != live) {
            return out(Status.BLOCKED, binding, causal,
                    "ownership, measurement, bound execution, and current sides differ");
        }

        // The catalog entry and the live target descriptor supply the current scope; the entry's
        // definition hash later becomes part of the effect identity.
        CandidateCatalogEntry entry = current.catalog().find(registration.candidate().candidateId()).orElse(null);
        TargetDescriptor liveTarget = current.current().target();
        if (entry == null || liveTarget == null) {
            return out(Status.INSUFFICIENT, binding, causal, "current exact target scope is unavailable");
        }
        // Target and group must agree across the catalog's compatibility keys, the strategy spec's
        // strings, the measured descriptor and the causal record, and the live descriptor hash
        // must equal the measured one.
        if (!causal.targetKey().equals(entry.targetCompatibility().targetKey())
                || !causal.groupKey().equals(entry.targetCompatibility().groupKey())
                || !registration.strategySpec().target().equals(causal.targetKey().value())
                || !registration.strategySpec().group().equals(causal.groupKey().value())
                || !target.targetKey().equals(causal.targetKey())
                || !target.groupKey().equals(causal.groupKey())
                || !liveTarget.descriptorHash().equals(target.descriptorHash())) {
            return out(Status.BLOCKED, binding, causal,
                    "candidate target, measured target, and current target scope differ");
        }
        // The declared scope feeds both the effect scope text and its identity, so an empty or
        // whitespace-only scope cannot be authorized.
        if (registration.strategySpec().scope().isBlank()) {
            return out(Status.INSUFFICIENT, binding, causal, "generated strategy has no declared effect scope");
        }

        // Only the coordinator's latest completed run is consulted; if another run has completed
        // since, the next check blocks.
        var samples = coordinator.latestCompletedRuntimeSampleEvidence().orElse(null);
        if (samples == null) {
            return out(Status.INSUFFICIENT, binding, causal,
                    "exact completed measurement provenance is unavailable");
        }
        // The three windows must match the binding field by field through sameWindow, and the
        // evidence must report itself complete.
        if (!samples.experimentId().equals(binding.experimentId())
                || !sameWindow(samples.pre().window(), binding.pre())
                || !sameWindow(samples.treatment().window(), binding.treatment())
                || !sameWindow(samples.recovery().window(), binding.recovery())
                || !samples.complete()) {
            return out(Status.BLOCKED, binding, causal,
                    "completed measurement provenance belongs to another run");
        }
        // Beyond matching windows, every individual sample must come from the causal record's
        // session, reload epoch, world and dimension.
        if (!samplesBelongTo(samples, causal, environment)) {
            return out(Status.BLOCKED, binding, causal,
                    "historical measurement samples do not belong to the causal environment");
        }
        // At this point all four sides are equal, so passing owner and measured (and live below)
        // records the same side under separate keys.
        String sampleIdentity = sampleEvidenceIdentity(samples);
        String effectIdentity = effectScopeIdentity(binding.candidateId(),
                binding.strategySpecIdentity(), registration.canonicalRuntimeContext(),
                owner, measured, causal.targetKey().value(), causal.groupKey().value(),
                target.descriptorHash(), entry.definitionHash(),
                registration.strategySpec().scope(), registration.adapterSourceIdentity());
        // Readable scope text joined by bars: context C, owner side name S, target T, group G and
        // declared scope P give "C|S|T|G|P".
        String effectScope = registration.canonicalRuntimeContext() + "|" + owner.name()
                + "|" + causal.targetKey().value() + "|" + causal.groupKey().value()
                + "|" + registration.strategySpec().scope();
        // The argument order must match the Facts constructor's, because the constructor
        // recomputes this string from its fields and rejects any difference.
        String canonical = canonical(binding.candidateId(), registration.registrationIdentity(),
                binding.strategySpecIdentity(), binding.experimentId(), causalIdentity,
                binding.bindingIdentity(), binding.executionProvenanceIdentity(),
                registration.canonicalRuntimeContext(), owner, measured, live,
                causal.targetKey().value(), causal.groupKey().value(), target.descriptorHash(),
                entry.definitionHash(), registration.strategySpec().scope(), sampleIdentity,
                effectScope, effectIdentity, registration.adapterSourceIdentity(),
                current.serverSessionId(), current.reloadEpoch());
        // The same values that built canonical are passed here, so the constructor's recomputation
        // succeeds.
        Facts facts = new Facts(binding.candidateId(), registration.registrationIdentity(),
                binding.strategySpecIdentity(), binding.experimentId(), causalIdentity,
                binding.bindingIdentity(), binding.executionProvenanceIdentity(),
                registration.canonicalRuntimeContext(), owner, measured, live,
                causal.targetKey().value(), causal.groupKey().value(), target.descriptorHash(),
                entry.definitionHash(), registration.strategySpec().scope(), sampleIdentity,
                effectScope, effectIdentity, registration.adapterSourceIdentity(),
                current.serverSessionId(), current.reloadEpoch(), canonical,
                "sha256:" + ContractValues.sha256(canonical));
        // Authorization only returns facts; every write flag is false, as in the non-authorized
        // results.
        return new Result(Status.AUTHORIZED, facts, binding, causal, false, false, false,
                false, false, "exact ownership side, measurement side, and effect scope authorized");
    }

    /**
     * True only when both windows are non-null and agree on phase, start and end times, target,
     * group, thread role and sample list, checked in that order.
     */
    private static boolean sameWindow(MeasurementWindow left, MeasurementWindow right) {
        return left != null && right != null && left.phase() == right.phase()
                && left.startMonotonicNs() == right.startMonotonicNs()
                && left.endMonotonicNs() == right.endMonotonicNs()
                && left.targetKey().equals(right.targetKey())
                && left.groupKey().equals(right.groupKey())
                && left.threadRole().equals(right.threadRole())
                && left.samples().equals(right.samples());
    }

    /**
     * Pools the samples of all three windows and rejects an empty pool, so evidence with no
     * samples cannot pass.
     */
    private static boolean samplesBelongTo(
            ExperimentCoordinator.CompletedRuntimeSampleEvidence samples,
            CausalLearningRecord causal,
            EnvironmentDescriptor environment) {
        List<HistoricalRuntimeSampleEvidence> all = new ArrayList<>();
        all.addAll(samples.pre().samples());
        all.addAll(samples.treatment().samples());
        all.addAll(samples.recovery().samples());
        if (all.isEmpty()) return false;
        for (HistoricalRuntimeSampleEvidence historical : all) {
            var observation = historical.runtimeObservation();
            // One sample from another session, reload epoch, world or dimension rejects the whole
            // evidence.
            if (observation.serverSessionId() != causal.serverSessionId()
                    || observation.reloadEpoch() != environment.reloadEpoch()
                    || !observation.worldIdentity().equals(environment.worldIdentity())
                    || !observation.dimension().equals(environment.dimension())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes the policy, the experiment id and each window in pre, treatment, recovery order, so
     * reordering windows or samples changes the identity.
     */
    private static String sampleEvidenceIdentity(
            ExperimentCoordinator.CompletedRuntimeSampleEvidence evidence) {
        StringBuilder out = new StringBuilder(2048);
        add(out, "policy", POLICY_VERSION);
        add(out, "experiment", evidence.experimentId());
        appendWindow(out, "pre", evidence.pre());
        appendWindow(out, "treatment", evidence.treatment());
        appendWindow(out, "recovery", evidence.recovery());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Samples are keyed by position, for example pre.sample.0 then pre.sample.1; window target,
     * group and thread role are left out because sameWindow has already checked them against the
     * binding.
     */
    private static void appendWindow(StringBuilder out, String prefix,
                                     MeasurementWindowEvidence evidence) {
        add(out, prefix + ".phase", evidence.window().phase().name());
        add(out, prefix + ".start", evidence.window().startMonotonicNs());
        add(out, prefix + ".end", evidence.window().endMonotonicNs());
        for (int i = 0; i < evidence.samples().size(); i++) {
            add(out, prefix + ".sample." + i, evidence.samples().get(i).identity());
        }
    }


    /**
     * Leaves out session, reload epoch, experiment and sample evidence, so the same candidate,
     * sides, target and declared scope give the same identity across runs.
     */
    private static String effectScopeIdentity(String candidateId,
                                              String strategySpecIdentity,
                                              String context,
                                              RuntimeSideDomain ownershipSide,
                                              RuntimeSideDomain measurementSide,
                                              String targetKey,
                                              String groupKey,
                                              String targetDescriptorIdentity,
                                              String catalogDefinitionIdentity,
                                              String declaredScope,
                                              String sourceIdentity) {
        StringBuilder out = new StringBuilder(1024);
        add(out, "policy", POLICY_VERSION);
        add(out, "candidate", candidateId);
        add(out, "strategy", strategySpecIdentity);
        add(out, "context", context);
        add(out, "ownershipSide", ownershipSide.name());
        add(out, "measurementSide", measurementSide.name());
        add(out, "target", targetKey);
        add(out, "group", groupKey);
        add(out, "targetDescriptor", targetDescriptorIdentity);
        add(out, "catalogDefinition", catalogDefinitionIdentity);
        add(out, "declaredScope", declaredScope);
        add(out, "source", sourceIdentity);
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Returns the unhashed string; callers hash it themselves, and both authorize and the Facts
     * constructor depend on this exact key order.
     */
    private static String canonical(String candidateId, String registrationIdentity,
                                    String strategySpecIdentity, String experimentId,
                                    String causalRecordIdentity, String bindingIdentity,
                                    String executionProvenanceIdentity,
                                    String canonicalContext,
                                    RuntimeSideDomain ownershipSide,
                                    RuntimeSideDomain measurementSide,
                                    RuntimeSideDomain currentSide, String targetKey,
                                    String groupKey, String targetDescriptorIdentity,
                                    String catalogDefinitionIdentity,
                                    String declaredStrategyScope,
                                    String sampleEvidenceIdentity, String effectScope,
                                    String effectScopeIdentity,
                                    String adapterSourceIdentity, long serverSessionId,
                                    long reloadEpoch) {
        StringBuilder out = new StringBuilder(2048);
        add(out, "policy", POLICY_VERSION);
        add(out, "candidate", candidateId);
        add(out, "registration", registrationIdentity);
        add(out, "strategy", strategySpecIdentity);
        add(out, "experiment", experimentId);
        add(out, "causal", causalRecordIdentity);
        add(out, "binding", bindingIdentity);
        add(out, "executionProvenance", executionProvenanceIdentity);
        add(out, "context", canonicalContext);
        add(out, "ownershipSide", ownershipSide.name());
        add(out, "measurementSide", measurementSide.name());
        add(out, "currentSide", currentSide.name());
        add(out, "target", targetKey);
        add(out, "group", groupKey);
        add(out, "targetDescriptor", targetDescriptorIdentity);
        add(out, "catalogDefinition", catalogDefinitionIdentity);
        add(out, "declaredScope", declaredStrategyScope);
        add(out, "sampleEvidence", sampleEvidenceIdentity);
        add(out, "effectScope", effectScope);
        add(out, "effectScopeIdentity", effectScopeIdentity);
        add(out, "source", adapterSourceIdentity);
        add(out, "session", serverSessionId);
        add(out, "reload", reloadEpoch);
        return out.toString();
    }

    /**
     * Maps a side string through RuntimeSideDomain.from; authorize treats an UNKNOWN result as
     * insufficient.
     */
    private static RuntimeSideDomain side(String value) { return RuntimeSideDomain.from(value); }
    private static String req(String v, String n) { return ContractValues.requireText(v, n); }
    /**
     * String.valueOf writes longs in decimal, so session and reload become text before canonical
     * appending.
     */
    private static void add(StringBuilder out, String key, Object value) {
        ContractValues.appendCanonical(out, key, String.valueOf(value));
    }
    /**
     * Builds every non-authorized result with null facts, which the Result invariant requires, and
     * keeps the inputs for diagnosis.
     */
    private static Result out(Status status,
                              GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding,
                              CausalLearningRecord causal,
                              String detail) {
        return new Result(status, null, binding, causal, false, false, false, false, false, detail);
    }
}
