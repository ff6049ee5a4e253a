/*
 * Checks that one generated candidate registration is trusted right now and matches the durable
 * records exactly, and if so builds a hash-sealed provenance record for its sustained intent.
 * create runs its checks in a fixed order: inputs present, durable trust reconstructed, registry
 * healthy and registration at schema 2, durable registration, binding and ownership definition
 * unchanged, current capture and lifecycle in agreement, and finally the physical vector binding.
 * The first check that fails returns a Result with no handoff. On success it packs eighteen values
 * into a Handoff, whose own constructor recomputes and checks the canonical string and sha256
 * identity. Every Result built here has all six write flags false.
 */
package org.evrivel.experiment;

import java.util.Map;

import org.evrivel.PhysicalVectorSpec;

public final class TrustedSustainedIntentProvenanceHandoff {
    public enum Status { READY, NOT_TRUSTED, STALE, INCOMPLETE, BLOCKED }

    public record Handoff(
            String candidateId, String strategyIdentity, String registrationIdentity,
            String context, String runtimeSide, String sourceIdentity,
            String scopeIdentity, String scopeCanonical, String trustEventIdentity,
            String trustRequestIdentity, String trustReceiptIdentity,
            String reconstructionIdentity, String registryChainHead,
            String implementationIdentity, String vectorIdentity,
            long coherentGeneration, String coherentSourceIdentity,
            String lifecycleIdentity, String canonicalForm, String identity) {
        /**
         * Every Handoff, however it is built, must carry a canonicalForm equal to the one
         * recomputed from its eighteen fields and an identity of "sha256:" plus the hash of that
         * form. A record with an edited field but an old canonicalForm or identity therefore
         * throws instead of existing.
         */
        public Handoff {
            String canonical = canonical(candidateId, strategyIdentity, registrationIdentity,
                    context, runtimeSide, sourceIdentity, scopeIdentity, scopeCanonical,
                    trustEventIdentity, trustRequestIdentity, trustReceiptIdentity,
                    reconstructionIdentity, registryChainHead, implementationIdentity,
                    vectorIdentity, coherentGeneration, coherentSourceIdentity, lifecycleIdentity);
            // A negative generation is refused even when both hashes agree.
            if (coherentGeneration < 0 || !canonical.equals(canonicalForm)
                    || !("sha256:" + ContractValues.sha256(canonicalForm)).equals(identity))
                throw new IllegalArgumentException("sustained provenance handoff mismatch");
        }
        /**
         * Builds a valid Handoff from the fields alone by computing the canonical form and
         * identity that the compact constructor will then recompute and compare.
         */
        public static Handoff value(String candidateId, String strategyIdentity,
                String registrationIdentity, String context, String runtimeSide,
                String sourceIdentity, String scopeIdentity, String scopeCanonical,
                String trustEventIdentity, String trustRequestIdentity,
                String trustReceiptIdentity, String reconstructionIdentity,
                String registryChainHead, String implementationIdentity,
                String vectorIdentity, long coherentGeneration,
                String coherentSourceIdentity, String lifecycleIdentity) {
            String canonical = canonical(candidateId, strategyIdentity, registrationIdentity,
                    context, runtimeSide, sourceIdentity, scopeIdentity, scopeCanonical,
                    trustEventIdentity, trustRequestIdentity, trustReceiptIdentity,
                    reconstructionIdentity, registryChainHead, implementationIdentity,
                    vectorIdentity, coherentGeneration, coherentSourceIdentity, lifecycleIdentity);
            return new Handoff(candidateId, strategyIdentity, registrationIdentity,
                    context, runtimeSide, sourceIdentity, scopeIdentity, scopeCanonical,
                    trustEventIdentity, trustRequestIdentity, trustReceiptIdentity,
                    reconstructionIdentity, registryChainHead, implementationIdentity,
                    vectorIdentity, coherentGeneration, coherentSourceIdentity,
                    lifecycleIdentity, canonical, "sha256:" + ContractValues.sha256(canonical));
        }
    }
    /**
     * handoff is null for every status except READY, and detail carries the reason text.
     */
    public record Result(Status status, Handoff handoff, boolean intentWrite,
            boolean lifecycleWrite, boolean trustWrite, boolean ownershipWrite,
            boolean rollbackReadiness, boolean surveillanceWindow, String detail) {}

    public Result create(DurableTrustCommitReconstructionAuthority.Result reconstruction,
            GeneratedCandidateRegistration registration, GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current,
            SurveillanceOwnershipContracts.OwnershipDefinition definition) {
        // Any null authority returns INCOMPLETE before anything is dereferenced.
        if (reconstruction == null || registration == null || registry == null
                || current == null || definition == null)
            return out(Status.INCOMPLETE, "complete reconstructed trust authorities required");
        // Trust counts only when the reconstruction reports RECONSTRUCTED and carries a receipt,
        // request and commit; receipt and request are read further down.
        if (reconstruction.status() != DurableTrustCommitReconstructionAuthority.Status.RECONSTRUCTED
                || reconstruction.receipt() == null || reconstruction.request() == null
                || reconstruction.commit() == null)
            return out(Status.NOT_TRUSTED, "exact durable trust absent");
        // Only schema version 2 registrations are handled, and registry health must be present and
        // READY because its chain head goes into the handoff.
        if (registration.schemaVersion() != 2
                || registry.health() == null
                || registry.health().status() != GeneratedCandidateRegistry.Status.READY)
            return out(Status.BLOCKED, "registration v2 and healthy registry required");
        // The passed registration must equal the one the registry stores under its candidate id; a
        // missing entry gives null, which fails equals and so reports STALE.
        GeneratedCandidateRegistration durable = registry.registrations().get(
                registration.candidate().candidateId().value());
        // The stored v2 binding is looked up by registration identity and must have the same
        // binding identity as one freshly derived from the registration.
        RegistrationV2BindingRecord binding = registry.bindings().get(registration.registrationIdentity());
        if (!registration.equals(durable) || binding == null || !binding.bindingIdentity()
                .equals(RegistrationV2BindingRecord.from(registration).bindingIdentity()))
            return out(Status.STALE, "durable registration or v2 binding drift");
        SurveillanceOwnershipContracts.OwnershipDefinition expected;
        // Rebuilds the ownership definition from the reconstruction and registration. If that
        // throws, the two inputs disagree, which is reported as BLOCKED rather than STALE.
        try { expected = SurveillanceOwnershipContracts.OwnershipDefinition.create(reconstruction, registration); }
        catch (RuntimeException invalid) { return out(Status.BLOCKED, "trust reconstruction and registration mismatch"); }
        // The caller's definition must equal the rebuilt one; its fields, not the raw inputs,
        // supply most of the handoff below.
        if (!expected.equals(definition)) return out(Status.STALE, "trusted ownership definition drift");

        TrustedCommitReceiptStore.Receipt receipt = reconstruction.receipt();
        var request = reconstruction.request();
        var recapture = current.recapture();
        // The bundle must hold the very same registry snapshot object (a reference comparison, not
        // equals) and a ready coherent input. Receipt and request must name the registration's
        // adapter source. The recapture's registration, candidate, context, side and source, plus
        // the current context identity, must all match the registration; the side is compared by
        // enum name against the registration's string.
        if (recapture == null || current.current() == null || current.coherent() == null
                || !current.coherent().ready() || current.registry() != registry
                || !registration.adapterSourceIdentity().equals(receipt.sourceIdentity())
                || !registration.adapterSourceIdentity().equals(request.sourceIdentity())
                || !registration.registrationIdentity().equals(recapture.registrationIdentity())
                || !registration.candidate().candidateId().value().equals(recapture.candidateId())
                || !registration.canonicalRuntimeContext().equals(recapture.context())
                || !registration.runtimeSide().equals(recapture.side().name())
                || !registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
                || !registration.canonicalRuntimeContext().equals(current.current().canonicalIdentity()))
            return out(Status.STALE, "current context, side, source or registration drift");
        // A missing lifecycle snapshot is treated the same as a missing candidate entry.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle = current.coherent().lifecycle() == null
                ? null : current.coherent().lifecycle().candidates().get(registration.candidate().candidateId().value());
        // The candidate must currently be TRUSTED, with an authority scope whose identity is the
        // scope named in the durable receipt.
        if (lifecycle == null
                || lifecycle.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                || lifecycle.authorityScope() == null
                || !lifecycle.authorityScope().identity().equals(receipt.scopeIdentity()))
            return out(Status.NOT_TRUSTED, "current exact trusted scope absent");

        // The strategy must be BOUND to a non-blank implementation key, with a vector map that
        // passes exactVector.
        StrategySpec.Binding physical = registration.strategySpec().binding();
        if (physical.state() != StrategySpec.BindingState.BOUND
                || physical.implementationKey().isBlank()
                || !exactVector(physical.physicalVector()))
            return out(Status.BLOCKED, "exact sustained physical binding unavailable");
        // exactVector has already proved that these three values parse, so these calls cannot
        // throw here.
        PhysicalVectorSpec vector = new PhysicalVectorSpec(
                Boolean.parseBoolean(physical.physicalVector().get("ao2FbbPack")),
                Boolean.parseBoolean(physical.physicalVector().get("varintFastEnabled")),
                Integer.parseInt(physical.physicalVector().get("varintFastCap")));
        // A well-formed vector is still refused when PhysicalVectorSpec reports it inactive.
        if (!vector.active()) return out(Status.BLOCKED, "sustained vector is not active");
        // The arguments follow the same order as the Handoff fields, because the constructor
        // recomputes the form from those fields and throws if it differs. The two
        // coherentSourceIdentity calls, here and in the next statement, therefore have to return
        // the same value.
        String canonical = canonical(definition.candidateId(), definition.strategyIdentity(),
                definition.registrationIdentity(), definition.context(), definition.runtimeSide(),
                receipt.sourceIdentity(), definition.scopeIdentity(), definition.scopeCanonical(),
                definition.trustEventIdentity(), definition.trustRequestIdentity(),
                definition.trustReceiptIdentity(), definition.reconstructionIdentity(),
                registry.health().chainHead(), physical.implementationKey(), vector.vectorIdentity(),
                current.coherent().generationId(),
                ModernDecisionEvidence.coherentSourceIdentity(current.coherent().sources()),
                current.coherent().sources().lifecyclePayloadHash());
        return new Result(Status.READY, new Handoff(definition.candidateId(),
                definition.strategyIdentity(), definition.registrationIdentity(), definition.context(),
                definition.runtimeSide(), receipt.sourceIdentity(), definition.scopeIdentity(),
                definition.scopeCanonical(), definition.trustEventIdentity(),
                definition.trustRequestIdentity(), definition.trustReceiptIdentity(),
                definition.reconstructionIdentity(), registry.health().chainHead(),
                physical.implementationKey(), vector.vectorIdentity(), current.coherent().generationId(),
                ModernDecisionEvidence.coherentSourceIdentity(current.coherent().sources()),
                current.coherent().sources().lifecyclePayloadHash(), canonical,
                "sha256:" + ContractValues.sha256(canonical)), false,false,false,false,false,false,
                "exact trusted sustained intent provenance ready");
    }
    /**
     * Accepts only a map with exactly these three keys, where both flags are spelled exactly
     * "true" or "false" and the cap parses to a value from 8 to 1024 inclusive. For example
     * {ao2FbbPack=true, varintFastEnabled=false, varintFastCap=64} passes, while "TRUE", a fourth
     * key or a cap of 4 fails. A null map or an unparsable cap throws inside the try and gives
     * false.
     */
    private static boolean exactVector(Map<String,String> vector) {
        try { return vector.size() == 3 && vector.containsKey("ao2FbbPack")
                && vector.containsKey("varintFastEnabled") && vector.containsKey("varintFastCap")
                && ("true".equals(vector.get("ao2FbbPack")) || "false".equals(vector.get("ao2FbbPack")))
                && ("true".equals(vector.get("varintFastEnabled")) || "false".equals(vector.get("varintFastEnabled")))
                && Integer.parseInt(vector.get("varintFastCap")) >= 8
                && Integer.parseInt(vector.get("varintFastCap")) <= 1024; }
        catch (RuntimeException e) { return false; }
    }
    /**
     * Appends the parts after a versioned prefix, keying each by its position (v0, v1, and so on)
     * through ContractValues.appendCanonical, so reordering the arguments changes both the form
     * and the hash. String.valueOf turns a null part into "null" and the generation long into its
     * decimal text.
     */
    private static String canonical(Object... parts) {
        StringBuilder b = new StringBuilder("trusted-sustained-intent-provenance-handoff-v1|");
        for (int i = 0; i < parts.length; i++) ContractValues.appendCanonical(b, "v" + i, String.valueOf(parts[i]));
        return b.toString();
    }
    /**
     * Failure result: no handoff, and all write flags false.
     */
    private static Result out(Status s, String d) { return new Result(s,null,false,false,false,false,false,false,d); }
}
