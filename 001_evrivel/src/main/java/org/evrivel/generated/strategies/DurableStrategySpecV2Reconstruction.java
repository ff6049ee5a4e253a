/*
 * Rebuilds a complete strategy description, CanonicalStrategyIr, for one candidate using only the
 * fields stored in a snapshot's v2 registration. reconstruct checks snapshot health and looks up
 * the registration. It routes v1 to LEGACY_INCOMPLETE and other non-2 versions to BLOCKED, then
 * requires safety, rollback, primitives and real context, side and adapter source values. It
 * recomputes the semantic fingerprint from the stored StrategySpec and copies the remaining fields
 * into the IR. Every result reports no write, migration, lifecycle, trust or execution effect.
 */
package org.evrivel.generated.strategies;

import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;

import org.evrivel.experiment.CandidateSpec;
import org.evrivel.experiment.GeneratedCandidateRegistration;
import org.evrivel.experiment.GeneratedCandidateRegistry;
import org.evrivel.experiment.GeneratedCandidateSemanticFingerprint;
import org.evrivel.experiment.PlanReference;
import org.evrivel.experiment.StrategySpec;
import org.evrivel.experiment.VariantReference;

/** Reconstructs a full strategy definition exclusively from durable v2 registries, never from current runtime state. */
public final class DurableStrategySpecV2Reconstruction {
    public enum Status { RECONSTRUCTED_COMPLETE, LEGACY_INCOMPLETE, BLOCKED }

    /**
     * Flattens fields from the registration, its StrategySpec and its CandidateSpec into one
     * record. restartRequirement is the safety's runtimeCapability, and the safety object is also
     * kept whole.
     */
    public record CanonicalStrategyIr(int registrationSchemaVersion, int strategySchemaVersion, int candidateSchemaVersion,
        String strategyIdentity, String candidateIdentity, String semanticFingerprint, StrategySpec.OpenIdentity family, StrategySpec.OpenIdentity origin,
        List<StrategySpec.Primitive> primitives, SortedMap<String, StrategySpec.Parameter> parameters, String candidateAction, String candidateImplementationVersion,
        String candidateMagnitude, String variantReference, String planReference, SortedMap<String, String> candidateParameters,
        String target, String group, String scope, SortedSet<String> activationConditions, SortedSet<String> invalidationConditions,
        SortedSet<String> contextConstraints, String canonicalRuntimeContext, String runtimeSide, StrategySpec.Lineage lineage,
        String hypothesisIdentity, String transformationIdentity, String adapterSourceIdentity, StrategySpec.RuntimeCapability restartRequirement,
        SortedSet<String> compatibilityRequirements, StrategySpec.Safety safety, StrategySpec.Rollback rollback, StrategySpec.Binding binding) {}
    public record Result(Status status, CanonicalStrategyIr strategyIr, String detail, boolean writeAttempted,
        boolean migrationAttempted, boolean lifecycleChanged, boolean trustChanged, boolean executionTriggered) {}

    public Result reconstruct(GeneratedCandidateRegistry.Snapshot snapshot, String candidateIdentity) {
        // A degraded snapshot is refused outright rather than read partially.
        if (snapshot == null || candidateIdentity == null || candidateIdentity.isBlank()
            || snapshot.health().status() == GeneratedCandidateRegistry.Status.DEGRADED) return blocked("validated durable registry snapshot required");
        GeneratedCandidateRegistration registration = snapshot.registrations().get(candidateIdentity);
        if (registration == null) return blocked("durable registration absent");
        // v1 gives LEGACY_INCOMPLETE rather than BLOCKED, so callers can tell an old-schema record
        // from a failure; either way no IR is returned. DurableReopenLegacyRetentionClassification
        // treats both as a block.
        if (registration.schemaVersion() == 1) return result(Status.LEGACY_INCOMPLETE, null, "v1 lacks durable runtime context and side");
        if (registration.schemaVersion() != 2) return blocked("unsupported registration schema");
        StrategySpec spec = registration.strategySpec(); CandidateSpec candidate = registration.candidate();
        // ABSENT and UNKNOWN mark facts the registration does not actually hold. Any of them, a
        // missing safety or rollback, or an empty primitive list stops reconstruction.
        if (spec.safety() == null || spec.rollback() == null || spec.primitives().isEmpty()
            || registration.canonicalRuntimeContext().equals("ABSENT") || registration.runtimeSide().equals("UNKNOWN")
            || registration.adapterSourceIdentity().equals("ABSENT")) return blocked("complete durable structural facts required");
        final String fingerprint;
        // The fingerprint is recomputed from the stored spec rather than read back, so a spec the
        // fingerprint code rejects blocks instead of yielding an IR without a fingerprint.
        try { fingerprint = GeneratedCandidateSemanticFingerprint.of(spec); }
        catch (RuntimeException invalid) { return blocked("semantic fingerprint cannot be recaptured"); }
        // The IR records the registration's schema version but sets the strategy and candidate
        // schema versions to 1. Absent variant or plan references become empty strings.
        CanonicalStrategyIr ir = new CanonicalStrategyIr(registration.schemaVersion(), 1,
            1, spec.identity().value(), candidate.candidateId().value(), fingerprint, spec.family(),
            spec.origin(), spec.primitives(), spec.parameters(), candidate.actionId(), candidate.implementationVersion(),
            candidate.magnitude(), candidate.variantReference().map(VariantReference::value).orElse(""),
            candidate.planReference().map(PlanReference::value).orElse(""), candidate.parameters(), spec.target(), spec.group(),
            spec.scope(), spec.activationConditions(), spec.invalidationConditions(), spec.contextConstraints(),
            registration.canonicalRuntimeContext(), registration.runtimeSide(), spec.lineage(), spec.hypothesisIdentity(),
            registration.transformationIdentity(), registration.adapterSourceIdentity(), spec.safety().runtimeCapability(),
            spec.compatibilityRequirements(), spec.safety(), spec.rollback(), spec.binding());
        return result(Status.RECONSTRUCTED_COMPLETE, ir, "recaptured exclusively from durable v2 registration");
    }
    private static Result blocked(String detail){return result(Status.BLOCKED, null, detail);}
    /**
     * All effect flags are false for every outcome.
     */
    private static Result result(Status status, CanonicalStrategyIr ir, String detail){return new Result(status, ir, detail, false, false, false, false, false);}
}
