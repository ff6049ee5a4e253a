/*
 * Decides whether the production FBB candidate's strategy binding can be semantically probed right
 * now, returning a capability Result. resolve runs an ordered chain of checks: complete inputs, an
 * exact v2 registration binding, the FBB candidate and implementation key, binding metadata,
 * current context and runtime side, and an active verifier binding. It then probes the physical
 * state twice and compares the verifier binding before and after, to catch anything that changed
 * during capture. Each failed check returns early with its own status and detail. Only the
 * AVAILABLE outcome carries an applicability hash over the bound identities.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.evrivel.FbbProductionSemanticVerifier;
import org.evrivel.PhysicalVectorSpec;

public final class FbbStrategyBindingSemanticProbeAdapter {
        public static final String ADAPTER_ID =
                        "ao:fbb-strategy-binding-semantic-probe-adapter:v1";
        public static final String VERIFIER_KIND =
                        "org.evrivel.FbbProductionSemanticVerifier#exact-current-pilot-v1";

        private final FbbPhysicalStateProbe probe;
        private final FbbProductionSemanticVerifier verifier;

        public FbbStrategyBindingSemanticProbeAdapter(
                        FbbPhysicalStateProbe probe,
                        FbbProductionSemanticVerifier verifier) {
                this.probe = Objects.requireNonNull(probe, "probe");
                this.verifier = Objects.requireNonNull(verifier, "verifier");
        }

        public StrategyBindingSemanticProbeCapability.Result resolve(
                        GeneratedCandidateRegistration registration,
                        RegistrationV2BindingResolutionContract.Result durableBinding,
                        CurrentDecisionContext currentContext,
                        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain currentSide) {
                // An UNKNOWN runtime side is treated the same as a missing one, and result
                // tolerates the null inputs passed here.
                if (registration == null || durableBinding == null || currentContext == null
                                || currentSide == null
                                || currentSide == CorrectiveChildPromotionReviewFacts
                                .RuntimeSideDomain.UNKNOWN) {
                        return result(
                                        StrategyBindingSemanticProbeCapability.Status.BLOCKED,
                                        registration, durableBinding, currentContext, currentSide,
                                        null, "complete current inputs required");
                }
                // Requires schema 2, an exact resolved status, a non-null record, and the same
                // registration identity on the registration, the resolution result and the record
                // itself.
                if (registration.schemaVersion() != 2 || durableBinding.status()
                                != RegistrationV2BindingResolutionContract.Status
                                .BINDING_RESOLVED_EXACT
                                || durableBinding.binding() == null
                                || !registration.registrationIdentity().equals(
                                                durableBinding.registrationIdentity())
                                || !registration.registrationIdentity().equals(durableBinding
                                                .binding().registrationIdentity())) {
                        return result(
                                        StrategyBindingSemanticProbeCapability.Status.BLOCKED,
                                        registration, durableBinding, currentContext, currentSide,
                                        null, "exact v2 registration binding required");
                }
                StrategySpec spec = registration.strategySpec();
                StrategySpec.Binding binding = spec.binding();
                // A mismatch on candidate or implementation key yields NOT_APPLICABLE rather than
                // BLOCKED, because this adapter covers only the production FBB candidate.
                if (!registration.candidate().candidateId().equals(BootstrapStrategySpecs
                                .historicalFbbCandidate().candidateId())) {
                        return result(
                                        StrategyBindingSemanticProbeCapability
                                                        .Status.NOT_APPLICABLE,
                                        registration, durableBinding, currentContext, currentSide,
                                        null, "candidate is not the exact production FBB candidate");
                }
                if (!"org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
                                .equals(binding.implementationKey())) {
                        return result(
                                        StrategyBindingSemanticProbeCapability
                                                        .Status.NOT_APPLICABLE,
                                        registration, durableBinding, currentContext, currentSide,
                                        null, "strategy is not exactly bound to FBB");
                }
                // The binding must be BOUND with non-blank executor id and version, and its vector
                // must pass expectedVector.
                if (binding.state() != StrategySpec.BindingState.BOUND
                                || binding.executorId().isBlank()
                                || binding.implementationVersion().isBlank()
                                || !expectedVector(binding.physicalVector())) {
                        return result(
                                        StrategyBindingSemanticProbeCapability.Status.BLOCKED,
                                        registration, durableBinding, currentContext, currentSide,
                                        null, "FBB implementation metadata is incomplete or incompatible");
                }
                RegistrationV2BindingRecord runtime = durableBinding.binding();
                if (currentContext.availability() != CurrentDecisionContext
                                .Availability.DESCRIBED) {
                        return result(
                                        StrategyBindingSemanticProbeCapability
                                                        .Status
                                                        .CURRENT_STATE_UNAVAILABLE,
                                        registration, durableBinding, currentContext, currentSide,
                                        null,
                                        "current environment/target binding unavailable");
                }
                // A durable binding recorded for another context or side is STALE. The side is
                // compared by enum name against the stored string.
                if (!runtime.canonicalRuntimeContext().equals(currentContext.canonicalIdentity())
                                || !runtime.runtimeSide().equals(currentSide.name())) {
                        return result(
                                        StrategyBindingSemanticProbeCapability.Status.STALE,
                                        registration, durableBinding, currentContext, currentSide,
                                        null, "durable runtime binding is not current");
                }
                // Captured before probing so it can be compared again at the end and passed to the
                // AVAILABLE result.
                FbbProductionSemanticVerifier.RuntimeBinding verifierBinding = verifier
                                .currentRuntimeBindingSnapshot();
                if (verifierBinding == null || !verifierBinding.active()) {
                        return result(
                                        StrategyBindingSemanticProbeCapability
                                                        .Status
                                                        .CURRENT_STATE_UNAVAILABLE,
                                        registration, durableBinding, currentContext, currentSide,
                                        null,
                                        "current verifier runtime binding unavailable");
                }
                // Builds a BOUND registry result from the declared binding. Because the key was
                // already checked as the FBB key, probe takes its direct FBB path, and the vector
                // is copied into a TreeMap.
                CandidateExecutorBinding executor = new CandidateExecutorBinding(
                                registration.candidate().candidateId(),
                                new ExecutionCapability.ExecutorDescriptor(binding.executorId(),
                                                binding.implementationVersion()),
                                binding.implementationKey(),
                                new TreeMap<>(binding.physicalVector()));
                CandidateExecutorRegistry.Result exact = new CandidateExecutorRegistry.Result(
                                CandidateExecutorRegistry.Status.BOUND,
                                CandidateExecutorRegistry.Reason.EXACT_IDENTITY,
                                executor);
                // Two consecutive readings must both be READY. On the FBB key, READY guarantees
                // that all three typed values are present.
                FbbPhysicalStateProbe.PhysicalProbeSnapshot first = probe.probe(exact);
                FbbPhysicalStateProbe.PhysicalProbeSnapshot second = probe.probe(exact);
                if (first.status() != FbbPhysicalStateProbe.ProbeStatus.READY
                                || second.status() != FbbPhysicalStateProbe.ProbeStatus.READY) {
                        return result(
                                        StrategyBindingSemanticProbeCapability
                                                        .Status
                                                        .CURRENT_STATE_UNAVAILABLE,
                                        registration, durableBinding, currentContext, currentSide,
                                        null, "current FBB physical state unavailable");
                }
                PhysicalVectorSpec firstVector = vector(first);
                PhysicalVectorSpec secondVector = vector(second);
                // Any difference between the two readings means the state moved during capture,
                // which is reported as STALE.
                if (!firstVector.equals(secondVector)) {
                        return result(
                                        StrategyBindingSemanticProbeCapability.Status.STALE,
                                        registration, durableBinding, currentContext, currentSide,
                                        null, "FBB physical state changed during capture");
                }
                // The live state must be active and must match the declared strings exactly. For
                // example, a declared cap "64" matches a state cap of 64, but "064" does not,
                // because matches compares Integer.toString output.
                if (!firstVector.active() || !matches(first, binding.physicalVector())) {
                        return result(
                                        StrategyBindingSemanticProbeCapability
                                                        .Status
                                                        .CURRENT_STATE_UNAVAILABLE,
                                        registration, durableBinding, currentContext, currentSide,
                                        firstVector,
                                        "declared FBB binding is not the active current physical state");
                }
                // A verifier binding that changed since its first capture makes the result STALE,
                // even when the physical readings agree.
                if (!verifierBinding.equals(verifier.currentRuntimeBindingSnapshot())) {
                        return result(
                                        StrategyBindingSemanticProbeCapability.Status.STALE,
                                        registration, durableBinding, currentContext, currentSide,
                                        firstVector,
                                        "verifier runtime binding changed during capture");
                }
                return result(
                                StrategyBindingSemanticProbeCapability.Status.AVAILABLE,
                                registration, durableBinding, currentContext, currentSide,
                                firstVector,
                                "exact current FBB semantic probe capability available",
                                verifierBinding);
        }

        /**
         * Requires exactly three entries, at least one of pack or fast set to "true", and a cap
         * key. For example, {ao2FbbPack:"false", varintFastEnabled:"true", varintFastCap:"64"}
         * passes, while both flags "false" fails; the cap's value is not parsed here.
         */
        private static boolean expectedVector(Map<String, String> vector) {
                return vector.size() == 3
                                && ("true".equals(vector.get("ao2FbbPack"))
                                                || "true".equals(vector
                                                                .get("varintFastEnabled")))
                                && vector.containsKey("varintFastCap");
        }

        private static boolean matches(
                        FbbPhysicalStateProbe.PhysicalProbeSnapshot state,
                        Map<String, String> vector) {
                // Compares text forms, so a declared flag must be lowercase "true" or "false" to
                // match Boolean.toString.
                return Boolean.toString(state.ao2FbbPack()).equals(vector.get("ao2FbbPack"))
                                && Boolean.toString(state.varintFastEnabled())
                                                .equals(vector.get("varintFastEnabled"))
                                && Integer.toString(state.varintFastCap())
                                                .equals(vector.get("varintFastCap"));
        }

        private static PhysicalVectorSpec vector(
                        FbbPhysicalStateProbe.PhysicalProbeSnapshot state) {
                return new PhysicalVectorSpec(state.ao2FbbPack(), state.varintFastEnabled(),
                                state.varintFastCap());
        }

        /**
         * Outcomes other than AVAILABLE use a fresh verifier snapshot for the environment
         * identity, which may be null and then gives "".
         */
        private StrategyBindingSemanticProbeCapability.Result result(
                        StrategyBindingSemanticProbeCapability.Status status,
                        GeneratedCandidateRegistration registration,
                        RegistrationV2BindingResolutionContract.Result durable,
                        CurrentDecisionContext current,
                        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
                        PhysicalVectorSpec physical,
                        String detail) {
                return result(status, registration, durable, current, side, physical, detail,
                                verifier.currentRuntimeBindingSnapshot());
        }

        private StrategyBindingSemanticProbeCapability.Result result(
                        StrategyBindingSemanticProbeCapability.Status status,
                        GeneratedCandidateRegistration registration,
                        RegistrationV2BindingResolutionContract.Result durable,
                        CurrentDecisionContext current,
                        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
                        PhysicalVectorSpec physical,
                        String detail,
                        FbbProductionSemanticVerifier.RuntimeBinding verifierBinding) {
                // Each field falls back to "" when its source is null, because early BLOCKED
                // results are built from incomplete inputs.
                StrategySpec spec = registration == null ? null : registration.strategySpec();
                RegistrationV2BindingRecord binding = durable == null ? null : durable.binding();
                String strategy = spec == null ? "" : spec.identity().value();
                String implementation = spec == null ? "" : spec.binding().implementationKey();
                String physicalIdentity = physical == null ? "" : physical.vectorIdentity();
                String environment = verifierBinding == null ? ""
                                : verifierBinding.environmentBindingIdentity();
                String context = current == null ? "" : current.canonicalIdentity();
                String runtimeSide = side == null ? "" : side.name();
                String source = binding == null ? "" : binding.adapterSourceIdentity();
                String applicability = "";
                // Only AVAILABLE gets an applicability value. It is the SHA-256 of nine labelled
                // fields appended in this fixed order, prefixed "sha256:", so changing any field
                // or the order changes the hash. Every other status leaves it "".
                if (status == StrategyBindingSemanticProbeCapability.Status.AVAILABLE) {
                        StringBuilder canonical = new StringBuilder(512);
                        ContractValues.appendCanonical(canonical, "strategy", strategy);
                        ContractValues.appendCanonical(canonical, "implementation", implementation);
                        ContractValues.appendCanonical(canonical, "physical", physicalIdentity);
                        ContractValues.appendCanonical(canonical,
                                        "environmentBinding", environment);
                        ContractValues.appendCanonical(canonical, "verifier", VERIFIER_KIND);
                        ContractValues.appendCanonical(canonical, "adapter", ADAPTER_ID);
                        ContractValues.appendCanonical(canonical, "context", context);
                        ContractValues.appendCanonical(canonical, "side", runtimeSide);
                        ContractValues.appendCanonical(canonical, "source", source);
                        applicability = "sha256:" + ContractValues.sha256(canonical.toString());
                }
                String candidate = registration == null ? ""
                                : registration.candidate().candidateId().value();
                String registrationIdentity = registration == null ? ""
                                : registration.registrationIdentity();
                // The verifier label joins VERIFIER_KIND and ADAPTER_ID with '@'. The five boolean
                // flags are passed as false in every outcome.
                return new StrategyBindingSemanticProbeCapability.Result(status,
                                candidate, registrationIdentity, strategy, implementation,
                                physicalIdentity, environment, VERIFIER_KIND + '@' + ADAPTER_ID,
                                context, runtimeSide, source, applicability, physical,
                                false, false, false, false, false,
                                detail);
        }
}
