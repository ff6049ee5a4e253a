/*
 * Produces an admission verdict for a manual experiment request without acquiring a lease or
 * running anything. dryRun maps command text to a request, while dryRunCandidate builds a mapped
 * request from an exact candidate id. Both then assess the candidate against the coherent inputs
 * and current context and hand off to evaluateMapped. evaluateMapped looks up the catalog entry,
 * target compatibility, executor binding and physical probe, and reduces each to a fact value. It
 * passes these with the caller's supplied facts and two hashed identities to the admission policy.
 * Every intermediate is kept in the Result, whose allowedToRun is always false.
 */
package org.evrivel.experiment;

import java.util.Objects;

/**
 * Evaluates a preselected manual request without acquiring a lease or exposing invocation access.
 */
public final class ManualExperimentAdmissionDryRunService {
    /**
     * MAPPING_FAILED means the command text could not be mapped, so no assessment or policy
     * evaluation took place.
     */
    public enum Status { EVALUATED, MAPPING_FAILED }

    /**
     * Lane, recovery and revalidation facts come from the caller rather than being probed here,
     * and all three are mandatory.
     */
    public record SuppliedFacts(
            ManualAdmissionFacts.LaneFact lane,
            ManualAdmissionFacts.RecoveryFact recovery,
            ManualAdmissionFacts.RevalidationFact revalidation) {
        public SuppliedFacts {
            if (lane == null || recovery == null || revalidation == null) {
                throw new IllegalArgumentException("supplied facts are required");
            }
        }
    }

    /**
     * Result keeps three invariants. EVALUATED requires all six evaluation fields to be non-null.
     * MAPPING_FAILED requires at least one of them to be null. The status must be EVALUATED
     * exactly when the mapping succeeded.
     */
    public record Result(
            Status status,
            ManualExperimentRequestMapper.Result mapping,
            DecisionCandidateAssessment assessment,
            TargetContractCompatibility.Result targetCompatibility,
            CandidateExecutorRegistry.Result executorBinding,
            FbbPhysicalStateProbe.PhysicalProbeSnapshot physicalProbe,
            ManualAdmissionFacts facts,
            ManualExperimentAdmissionPolicy.Decision decision) {
        public Result {
            if (status == null || mapping == null) {
                throw new IllegalArgumentException("status/mapping required");
            }
            boolean evaluated = status == Status.EVALUATED;
            if (evaluated
                    != (assessment != null
                            && targetCompatibility != null
                            && executorBinding != null
                            && physicalProbe != null
                            && facts != null
                            && decision != null)) {
                throw new IllegalArgumentException(
                        "evaluated result fields are inconsistent");
            }
            if (evaluated != mapping.mapped()) {
                throw new IllegalArgumentException("mapping/evaluation status mismatch");
            }
        }

        /** Dry-run only: this type has no execution or lease acquisition capability. */
        public boolean allowedToRun() {
            // Returns false unconditionally, so no dry-run result can be treated as permission to
            // run.
            return false;
        }
    }

    private final CandidateCatalog catalog;
    private final ManualExperimentRequestMapper mapper;
    private final DecisionCandidateAssessmentService assessments;
    private final CandidateExecutorRegistry executors;
    private final FbbPhysicalStateProbe probe;
    private final ManualExperimentAdmissionPolicy policy;

    /**
     * Wires the default collaborators, and the candidate resolver inside the assessment service
     * reads the same catalog this service uses for lookups.
     */
    public ManualExperimentAdmissionDryRunService(
            CandidateCatalog catalog,
            CandidateExecutorRegistry executors,
            FbbPhysicalStateProbe probe) {
        this(
                catalog,
                new ManualExperimentRequestMapper(),
                new DecisionCandidateAssessmentService(
                        new CandidateResolver(catalog),
                        new ContextApplicabilityMatcher()),
                executors,
                probe,
                new ManualExperimentAdmissionPolicy());
    }

    /**
     * Package-private so collaborators can be supplied directly; every argument is checked for
     * null.
     */
    ManualExperimentAdmissionDryRunService(
            CandidateCatalog catalog,
            ManualExperimentRequestMapper mapper,
            DecisionCandidateAssessmentService assessments,
            CandidateExecutorRegistry executors,
            FbbPhysicalStateProbe probe,
            ManualExperimentAdmissionPolicy policy) {
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.assessments = Objects.requireNonNull(assessments, "assessments");
        this.executors = Objects.requireNonNull(executors, "executors");
        this.probe = Objects.requireNonNull(probe, "probe");
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    /** Dry-runs a command-provided candidate with fail-closed mapping. */
    public Result dryRun(
            String commandCandidate,
            String requestId,
            ManualExperimentAdmissionRequest.AdmissionPurpose purpose,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            SuppliedFacts supplied) {
        // On a mapping failure the method returns before any assessment, binding or probe call.
        ManualExperimentRequestMapper.Result mapping =
                mapper.map(commandCandidate, requestId, purpose);
        if (!mapping.mapped()) {
            return mappingFailure(mapping);
        }
        // The assessment is made for the candidate the mapper resolved, not for the raw command
        // text.
        DecisionCandidateAssessment assessment = assessments.assess(
                coherent, current, mapping.request().candidateId());
        return evaluateMapped(mapping, assessment, supplied);
    }

    /**
     * Dry-runs one preselected exact candidate identity.
     */
    public Result dryRunCandidate(
            CandidateId candidateId,
            String requestId,
            ManualExperimentAdmissionRequest.AdmissionPurpose purpose,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            SuppliedFacts supplied) {
        // Checked here because candidateId.value() is read on the next line.
        Objects.requireNonNull(candidateId, "candidateId");
        // The spec identity is set to the id's own value, so candidateSpec compares that value
        // with the catalog entry's id value.
        ManualExperimentAdmissionRequest request = new ManualExperimentAdmissionRequest(
                requestId, candidateId, purpose, candidateId.value());
        // The mapper is bypassed and a MAPPED result is built directly, so evaluateMapped's
        // mapping checks pass.
        ManualExperimentRequestMapper.Result mapping =
                new ManualExperimentRequestMapper.Result(
                        ManualExperimentRequestMapper.Status.MAPPED,
                        request,
                        "preselected exact candidate identity");
        DecisionCandidateAssessment assessment =
                assessments.assess(coherent, current, candidateId);
        return evaluateMapped(mapping, assessment, supplied);
    }

    /** Evaluates a mapped request and immutable supplied facts. */
    public Result evaluateMapped(
            ManualExperimentRequestMapper.Result mapping,
            DecisionCandidateAssessment assessment,
            SuppliedFacts supplied) {
        // A failed mapping is rejected here by an exception; callers with unmapped requests are
        // expected to use dryRun, which returns a MAPPING_FAILED result instead.
        if (mapping == null || !mapping.mapped() || assessment == null || supplied == null) {
            throw new IllegalArgumentException(
                    "mapped request, assessment and facts are required");
        }
        ManualExperimentAdmissionRequest request = mapping.request();
        // The assessment must be for the same candidate as the request, otherwise the facts would
        // describe a different candidate.
        if (!request.candidateId().equals(assessment.candidateId())) {
            throw new IllegalArgumentException("mapping/assessment candidate mismatch");
        }
        // A candidate missing from the catalog yields UNKNOWN target compatibility and, in
        // candidateSpec, UNKNOWN spec identity.
        CandidateCatalogEntry entry = catalog.find(request.candidateId()).orElse(null);
        TargetContractCompatibility.Result target =
                entry == null
                        ? TargetContractCompatibility.Result.UNKNOWN
                        : TargetContractCompatibility.assess(
                                entry, assessment.currentContext());
        CandidateExecutorRegistry.Result binding = executors.resolve(
                assessment.resolution());
        // The probe is called with whatever the registry returned, including an unbound result.
        FbbPhysicalStateProbe.PhysicalProbeSnapshot physical = probe.probe(binding);
        // The last three arguments are the catalog identity and the hashed binding and probe
        // identities computed below.
        ManualAdmissionFacts facts = new ManualAdmissionFacts(
                candidateSpec(request, entry),
                targetFact(target),
                ownership(assessment, binding),
                rollback(assessment),
                executor(binding),
                physicalProbe(physical),
                supplied.lane(),
                supplied.recovery(),
                supplied.revalidation(),
                catalog.catalogIdentity(),
                bindingIdentity(binding),
                probeIdentity(physical));
        ManualExperimentAdmissionPolicy.Decision decision =
                policy.evaluate(request, assessment, facts);
        return new Result(
                Status.EVALUATED,
                mapping,
                assessment,
                target,
                binding,
                physical,
                facts,
                decision);
    }

    private static Result mappingFailure(
            ManualExperimentRequestMapper.Result mapping) {
        return new Result(
                Status.MAPPING_FAILED,
                mapping,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * MATCH only when the request's spec identity equals the catalog entry's candidate id value
     * exactly.
     */
    private static ManualAdmissionFacts.IdentityFact candidateSpec(
            ManualExperimentAdmissionRequest request, CandidateCatalogEntry entry) {
        if (entry == null) {
            return ManualAdmissionFacts.IdentityFact.UNKNOWN;
        }
        return request.candidateSpecIdentity().equals(entry.candidateId().value())
                ? ManualAdmissionFacts.IdentityFact.MATCH
                : ManualAdmissionFacts.IdentityFact.MISMATCH;
    }

    /**
     * A one-to-one translation from compatibility result to fact value.
     */
    private static ManualAdmissionFacts.TargetFact targetFact(
            TargetContractCompatibility.Result target) {
        return switch (target) {
            case COMPATIBLE -> ManualAdmissionFacts.TargetFact.COMPATIBLE;
            case INCOMPATIBLE -> ManualAdmissionFacts.TargetFact.INCOMPATIBLE;
            case UNKNOWN -> ManualAdmissionFacts.TargetFact.UNKNOWN;
        };
    }

    private static ManualAdmissionFacts.CompatibilityFact ownership(
            DecisionCandidateAssessment assessment,
            CandidateExecutorRegistry.Result binding) {
        // An unbound executor gives UNKNOWN even when the capability names an owner. Only the
        // exact owner "evrivel" is COMPATIBLE.
        ExecutionCapability capability = assessment.resolution().capability();
        if (!binding.bound()) {
            return ManualAdmissionFacts.CompatibilityFact.UNKNOWN;
        }
        // A capability with no ownership lane is UNKNOWN; the owner comparison is exact and
        // case-sensitive, and a null owner gives INCOMPATIBLE.
        return capability.ownershipLane() == null
                ? ManualAdmissionFacts.CompatibilityFact.UNKNOWN
                : "evrivel".equals(
                        capability.ownershipLane().owner())
                        ? ManualAdmissionFacts.CompatibilityFact.COMPATIBLE
                        : ManualAdmissionFacts.CompatibilityFact.INCOMPATIBLE;
    }

    private static ManualAdmissionFacts.SufficiencyFact rollback(
            DecisionCandidateAssessment assessment) {
        // Any real rollback mode counts as sufficient, including best effort and restart restore;
        // only NONE is INSUFFICIENT.
        return switch (assessment.resolution().capability().rollback()) {
            case EXACT, BEST_EFFORT, RESTART_RESTORE ->
                    ManualAdmissionFacts.SufficiencyFact.SUFFICIENT;
            case NONE -> ManualAdmissionFacts.SufficiencyFact.INSUFFICIENT;
            case UNKNOWN -> ManualAdmissionFacts.SufficiencyFact.UNKNOWN;
        };
    }

    private static ManualAdmissionFacts.ExecutorFact executor(
            CandidateExecutorRegistry.Result binding) {
        // Only the BOUND status counts as AVAILABLE; every other registry status is UNAVAILABLE.
        return binding.status() == CandidateExecutorRegistry.Status.BOUND
                ? ManualAdmissionFacts.ExecutorFact.AVAILABLE
                : ManualAdmissionFacts.ExecutorFact.UNAVAILABLE;
    }

    private static ManualAdmissionFacts.ProbeFact physicalProbe(
            FbbPhysicalStateProbe.PhysicalProbeSnapshot probe) {
        return switch (probe.status()) {
            case READY -> ManualAdmissionFacts.ProbeFact.READY;
            case UNKNOWN -> ManualAdmissionFacts.ProbeFact.UNKNOWN;
            case INCOMPATIBLE ->
                    ManualAdmissionFacts.ProbeFact.INCOMPATIBLE;
        };
    }

    /**
     * An unbound result gets readable text built from its status and reason names. A bound result
     * gets a SHA-256 over the canonical candidate id, executor id, implementation version and
     * implementation key, so a change to any of them changes the identity.
     */
    private static String bindingIdentity(
            CandidateExecutorRegistry.Result result) {
        if (!result.bound()) {
            return "binding:" + result.status().name() + ":"
                    + result.reason().name();
        }
        CandidateExecutorBinding binding = result.binding();
        StringBuilder canonical = new StringBuilder(192);
        ContractValues.appendCanonical(
                canonical, "candidate", binding.candidateId().value());
        ContractValues.appendCanonical(
                canonical, "executor", binding.executor().executorId());
        ContractValues.appendCanonical(
                canonical,
                "version",
                binding.executor().implementationVersion());
        ContractValues.appendCanonical(
                canonical, "implementation", binding.implementationKey());
        return "sha256:" + ContractValues.sha256(canonical.toString());
    }

    /**
     * Hashes the probe status, implementation key, configuration values and three state flags into
     * one identity, so a change in any of them changes the facts identity the policy sees.
     */
    private static String probeIdentity(
            FbbPhysicalStateProbe.PhysicalProbeSnapshot probe) {
        StringBuilder canonical = new StringBuilder(192);
        ContractValues.appendCanonical(canonical, "status", probe.status().name());
        ContractValues.appendCanonical(
                canonical, "implementation", probe.implementationKey());
        ContractValues.appendCanonical(
                canonical, "pack", String.valueOf(probe.ao2FbbPack()));
        ContractValues.appendCanonical(
                canonical, "fast", String.valueOf(probe.varintFastEnabled()));
        ContractValues.appendCanonical(
                canonical, "cap", String.valueOf(probe.varintFastCap()));
        ContractValues.appendCanonical(
                canonical,
                "observable",
                Boolean.toString(probe.observable()));
        ContractValues.appendCanonical(
                canonical, "neutral", Boolean.toString(probe.neutral()));
        ContractValues.appendCanonical(
                canonical,
                "quiescent",
                Boolean.toString(probe.quiescent()));
        // Provenance entries are added only for a READY probe whose implementation key differs
        // from this exact string; the entries go in in the provenance map's iteration order, and
        // that order affects the hash.
        if (probe.status() == FbbPhysicalStateProbe.ProbeStatus.READY
                && !"org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
                        .equals(probe.implementationKey())) {
            probe.provenance()
                    .forEach(
                            (key, value) -> {
                                ContractValues.appendCanonical(
                                        canonical, "provenance.key", key);
                                ContractValues.appendCanonical(
                                        canonical, "provenance.value", value);
                            });
        }
        return "sha256:" + ContractValues.sha256(canonical.toString());
    }
}
