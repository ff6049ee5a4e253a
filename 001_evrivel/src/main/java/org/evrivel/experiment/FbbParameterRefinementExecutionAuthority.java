/*
 * Decides whether a start request may run a generated FBB variant and, if so, mints a Capability
 * that carries the target physical state. Four registration kinds are recognised from origin,
 * schema version 2 and adapter source identity: parameter variant, structural add, structural
 * remove and recombination. Each must then pass checks for provenance, a live bound FBB binding
 * with exact rollback, agreement between registration, catalog entry and request, and a lossless
 * logical-to-physical parameter mapping. Structural and recombination kinds must also have the
 * exact primitive graph their kind requires. The Capability records the request's identities so
 * that a later request can be checked against it with matches.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Mints execution authority only from a generated FBB variant registration already bound to the exact live FBB vector. */
public final class FbbParameterRefinementExecutionAuthority {
    public enum Status { AUTHORIZED, NOT_PARAMETER_REFINEMENT, BLOCKED }
    /** Runtime authority bound to one exact start request and physical target state. */
    public static final class Capability {
        private final String candidateId, registrationIdentity, strategySpecIdentity, admissionRequestIdentity, leaseIdentity,
                coherentSourceIdentity, currentContextIdentity, executorImplementationKey, capabilityIdentity;
        private final long leaseGeneration, serverSessionId, reloadEpoch;
        private final Map<String, String> physicalVector; private final FriendlyByteBufPilotIntervention.PhysicalState target;
        private Capability(GeneratedCandidateRegistration registration, ExperimentCoordinator.AutonomousStartRequest request,
                FriendlyByteBufPilotIntervention.PhysicalState target) {
            candidateId = registration.candidate().candidateId().value(); registrationIdentity = registration.registrationIdentity();
            strategySpecIdentity = registration.strategySpec().identity().value(); admissionRequestIdentity = request.admissionRequestIdentity();
            leaseIdentity = request.leaseIdentity(); leaseGeneration = request.leaseGeneration(); coherentSourceIdentity = request.coherentSourceIdentity();
            currentContextIdentity = request.currentContextIdentity(); serverSessionId = request.serverSessionId(); reloadEpoch = request.reloadEpoch();
            // The copied vector is immutable, so later changes to the request's map do not alter
            // the capability.
            executorImplementationKey = request.executorImplementationKey(); physicalVector = Map.copyOf(request.physicalVector()); this.target = target;
            // The identity is a digest of every bound field joined with "|", so any change to the
            // lease, session, reload epoch or vector gives a different identity.
            capabilityIdentity = "sha256:" + ContractValues.sha256(candidateId + "|" + registrationIdentity + "|" + strategySpecIdentity + "|"
                    + admissionRequestIdentity + "|" + leaseIdentity + "|" + leaseGeneration + "|" + coherentSourceIdentity + "|"
                    + currentContextIdentity + "|" + serverSessionId + "|" + reloadEpoch + "|" + executorImplementationKey + "|" + physicalVector);
        }
        public String candidateId() { return candidateId; } public String registrationIdentity() { return registrationIdentity; }
        public String strategySpecIdentity() { return strategySpecIdentity; } public String capabilityIdentity() { return capabilityIdentity; }
        public FriendlyByteBufPilotIntervention.PhysicalState target() { return target; }
        /**
         * A null request never matches. Registration identity, spec identity and target are not
         * compared here; they are fixed when the capability is minted.
         */
        public boolean matches(ExperimentCoordinator.AutonomousStartRequest request) {
            return request != null && candidateId.equals(request.candidateId().value()) && admissionRequestIdentity.equals(request.admissionRequestIdentity())
                    && leaseIdentity.equals(request.leaseIdentity()) && leaseGeneration == request.leaseGeneration()
                    && coherentSourceIdentity.equals(request.coherentSourceIdentity()) && currentContextIdentity.equals(request.currentContextIdentity())
                    && serverSessionId == request.serverSessionId() && reloadEpoch == request.reloadEpoch()
                    && executorImplementationKey.equals(request.executorImplementationKey()) && physicalVector.equals(request.physicalVector());
        }
    }
    public record Result(Status status, Capability capability, String detail) {
        /**
         * A capability is present exactly when the status is AUTHORIZED, and a null detail is
         * stored as "".
         */
        public Result { Objects.requireNonNull(status, "status"); detail = detail == null ? "" : detail; if ((status == Status.AUTHORIZED) != (capability != null)) throw new IllegalArgumentException("only AUTHORIZED may carry capability"); }
    }
    public Result authorize(GeneratedCandidateRegistration registration, CandidateCatalogEntry entry, ExperimentCoordinator.AutonomousStartRequest request) {
        if (registration == null || entry == null || request == null) return blocked("registration, catalog entry and start request required");
        StrategySpec spec = registration.strategySpec();
        // Each flag needs the matching origin, schema version 2 and a specific adapter source
        // identity; structural add accepts either of two adapter sources.
        boolean parameterOwned = "PARAMETER_VARIANT".equals(spec.origin().value()) && registration.schemaVersion() == 2
                && "ao:runtime-parameter-refinement-bound-v1".equals(registration.adapterSourceIdentity());
        boolean structuralAddOwned = "MUTATED_DESCENDANT".equals(spec.origin().value())
                && registration.schemaVersion() == 2
                && ("ao:runtime-varint-primitive-add-bound-v1".equals(registration.adapterSourceIdentity()) || "ao:runtime-synthesized-tool-application-v1".equals(registration.adapterSourceIdentity()));
        boolean structuralRemoveOwned = "MUTATED_DESCENDANT".equals(spec.origin().value()) && registration.schemaVersion() == 2
                && "ao:runtime-varint-primitive-remove-bound-v1".equals(registration.adapterSourceIdentity());
        boolean recombinationOwned = "COMPOSED".equals(spec.origin().value()) && registration.schemaVersion() == 2
                && "ao:runtime-fbb-trait-recombination-bound-v1".equals(registration.adapterSourceIdentity());
        boolean structuralOwned = structuralAddOwned || structuralRemoveOwned;
        // Registrations that fit none of the four kinds are not refused as unsafe; they are
        // reported as outside this authority.
        if (!parameterOwned && !structuralOwned && !recombinationOwned) return new Result(Status.NOT_PARAMETER_REFINEMENT, null, "candidate is not owned by an exact modern FBB variant adapter");
        if (spec.hypothesisIdentity().isBlank()) return blocked("generated FBB variant hypothesis provenance is incomplete");
        // A recombination must be a COMPOSITION with exactly two parents, and every other kind a
        // MUTATION with exactly one.
        if (recombinationOwned) { if (spec.lineage().relation() != StrategySpec.LineageRelation.COMPOSITION || spec.lineage().parentSpecIdentities().size() != 2) return blocked("FBB recombination lineage/provenance is incomplete"); }
        else if (spec.lineage().relation() != StrategySpec.LineageRelation.MUTATION || spec.lineage().parentSpecIdentities().size() != 1) return blocked("FBB mutation lineage/provenance is incomplete");
        // The binding must target the FBB physical-state implementation, and the catalog entry
        // must offer live runtime execution with EXACT rollback.
        if (spec.binding().state() != StrategySpec.BindingState.BOUND || !"org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1".equals(spec.binding().implementationKey())
                || !entry.capability().liveRuntimeCapable() || entry.capability().rollback() != ExecutionCapability.RollbackCapability.EXACT)
            return blocked("exact live FBB binding with exact rollback required");
        // The candidate id, executor key and physical vector must agree three ways between
        // registration, catalog entry and start request.
        if (!registration.candidate().candidateId().equals(entry.candidateId()) || !entry.physicalVector().equals(spec.binding().physicalVector())
                || !request.candidateId().equals(registration.candidate().candidateId()) || !request.executorImplementationKey().equals(spec.binding().implementationKey())
                || !request.physicalVector().equals(spec.binding().physicalVector())) return blocked("registration/catalog/request physical binding mismatch");
        StrategySpec.Parameter cap = spec.parameters().get("cap"), fast = spec.parameters().get("varintFast"); Map<String, String> physical = spec.binding().physicalVector();
        // The comparisons are exact string matches, so a logical "TRUE" does not match a physical
        // "true" and is blocked.
        if (cap == null || fast == null || cap.type() != StrategySpec.ParameterType.INTEGER || fast.type() != StrategySpec.ParameterType.BOOLEAN
                || !cap.valueIsLegal() || !fast.valueIsLegal() || !physical.keySet().equals(Set.of("ao2FbbPack", "varintFastEnabled", "varintFastCap"))
                || !"true".equals(physical.get("ao2FbbPack")) || !cap.value().equals(physical.get("varintFastCap"))
                || !fast.value().equals(physical.get("varintFastEnabled"))) return blocked("logical FBB parameters are not losslessly bound to the physical vector");
        if (structuralOwned || recombinationOwned) {
            // Primitives are keyed by kind name, so two primitives of the same kind collapse into
            // the last one seen.
            TreeMap<String, StrategySpec.Primitive> primitives = new TreeMap<>(); for (StrategySpec.Primitive primitive : spec.primitives()) primitives.put(primitive.kind().value(), primitive);
            if (!structuralAddOwned && !recombinationOwned) {
                // A remove child must be BATCH only, allow BATCH but not VARINT_FAST, and have
                // varintFast "false".
                if (!primitives.keySet().equals(Set.of("BATCH")) || spec.safety() == null || !spec.safety().allowedMechanisms().contains("BATCH")
                        || spec.safety().allowedMechanisms().contains("VARINT_FAST") || !"false".equals(fast.value())) return blocked("structural FBB remove child is not the exact BATCH-only graph");
            } else { StrategySpec.Primitive varint = primitives.get("VARINT_FAST"); if (!primitives.keySet().equals(Set.of("BATCH", "VARINT_FAST")) || varint == null
                    || !varint.dependsOn().equals(Set.of("BATCH")) || spec.safety() == null || !spec.safety().allowedMechanisms().containsAll(primitives.keySet())
                    || (recombinationOwned && !spec.safety().allowedMechanisms().equals(primitives.keySet())) || !"true".equals(fast.value())) return blocked(recombinationOwned ? "recombined FBB child is not the exact BATCH+VARINT_FAST graph" : "structural FBB add child is not the exact VARINT_FAST graph"); }
        }
        // Parameter variants reach this point without any graph check; varintFast must be
        // literally "true" or "false", and a bad cap is caught below.
        final int value; final boolean varintFast; try { value = Integer.parseInt(cap.value()); if (!"true".equals(fast.value()) && !"false".equals(fast.value())) return blocked("varintFast is not an exact boolean"); varintFast = Boolean.parseBoolean(fast.value()); }
        catch (RuntimeException invalid) { return blocked("FBB parameter values are not exact"); }
        // The cap range 8..1024 is inclusive, so 1024 passes and 1025 is blocked.
        if (value < 8 || value > 1024) return blocked("cap exceeds implemented FBB physical bounds");
        // For example, cap "256" with varintFast "true" gives PhysicalState(true, true, 256).
        FriendlyByteBufPilotIntervention.PhysicalState target = new FriendlyByteBufPilotIntervention.PhysicalState(true, varintFast, value);
        return new Result(Status.AUTHORIZED, new Capability(registration, request, target), "exact modern FBB variant execution capability minted");
    }
    private static Result blocked(String detail) { return new Result(Status.BLOCKED, null, detail); }
}
