/*
 * Holds one finished experiment's outcome for causal learning and refuses to build unless every
 * field agrees with the others. The compact constructor checks, in order: the schema version, the
 * identity keys, the candidate hash recomputed from its canonical form, and the verdict and
 * eligibility recomputed from the causal axes. It then checks the timestamps, the evidence hash
 * format, and finally the descriptors and effect vector, which schemas 2 and 3 require and schema
 * 1 forbids. Because every check runs at construction, any existing instance already satisfies
 * them, and the methods below only read the verified fields.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/** Self-contained, integrity-checked controlled effect for causal learning. */
public record CausalLearningRecord(
        int schemaVersion, ExperimentId experimentId, CandidateId candidateId,
        String candidateCanonicalForm, String candidateCanonicalHash,
        String implementationVersion, ExperimentTargetKey targetKey,
        ExperimentGroupKey groupKey, String environmentFingerprintHash,
        ExperimentVerdict experimentVerdict,
        LearningEligibility learningEligibility,
        PerformanceVerdict performanceVerdict, SafetyVerdict safetyVerdict,
        SemanticVerdict semanticVerdict, ComparabilityVerdict comparabilityVerdict,
        EvidenceQuality evidenceQuality, Set<ExperimentReason> experimentReasons,
        String performanceDiagnostic, String semanticSource,
        Boolean semanticEvidenceAvailable, long startedAtEpochMs,
        long finishedAtEpochMs, long serverSessionId, String evidenceHash,
        CandidateDescriptor candidateDescriptor, TargetDescriptor targetDescriptor,
        EnvironmentDescriptor environmentDescriptor,
        CausalEffectVector effectVector) {
    /**
     * Schema 1 records carry no descriptors or effect vector; schemas 2 and 3 need both and differ
     * only in which effect-vector schema they accept.
     */
    public static final int LEGACY_SCHEMA_VERSION = 1;
    public static final int PREVIOUS_SCHEMA_VERSION = 2;
    public static final int SCHEMA_VERSION = 3;

    /**
     * Reassigning a parameter in this compact constructor changes what the record stores, so the
     * values returned by requireText, the frozen reason set and the empty-string defaults below
     * become the field values.
     */
    public CausalLearningRecord {
        if (schemaVersion != LEGACY_SCHEMA_VERSION
                && schemaVersion != PREVIOUS_SCHEMA_VERSION
                && schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported record schema");
        }
        if (experimentId == null || candidateId == null || targetKey == null
                || groupKey == null) {
            throw new IllegalArgumentException("record identity is incomplete");
        }
        candidateCanonicalForm = ContractValues.requireText(
                candidateCanonicalForm, "candidateCanonicalForm");
        candidateCanonicalHash = ContractValues.requireText(
                candidateCanonicalHash, "candidateCanonicalHash");
        // The candidate id, the stored hash and a fresh "sha256:"-prefixed hash of the canonical
        // form must be one and the same string, so a record cannot name one candidate while
        // carrying another candidate's canonical form.
        String recomputedCandidateHash = "sha256:"
                + ContractValues.sha256(candidateCanonicalForm);
        if (!recomputedCandidateHash.equals(candidateCanonicalHash)
                || !recomputedCandidateHash.equals(candidateId.value())) {
            throw new IllegalArgumentException(
                    "candidate canonical identity mismatch");
        }
        implementationVersion = ContractValues.requireText(
                implementationVersion, "implementationVersion");
        environmentFingerprintHash = ContractValues.requireText(
                environmentFingerprintHash, "environmentFingerprintHash");
        if (experimentVerdict == null || learningEligibility == null
                || performanceVerdict == null || safetyVerdict == null
                || semanticVerdict == null || comparabilityVerdict == null
                || evidenceQuality == null) {
            throw new IllegalArgumentException("all causal axes are required");
        }
        // Null and empty both become an empty EnumSet, because EnumSet.copyOf throws on an empty
        // ordinary collection; the copy is then wrapped read-only, so changes to the caller's set
        // cannot reach the record.
        EnumSet<ExperimentReason> reasonCopy = experimentReasons == null
                || experimentReasons.isEmpty()
                ? EnumSet.noneOf(ExperimentReason.class)
                : EnumSet.copyOf(experimentReasons);
        experimentReasons = Collections.unmodifiableSet(reasonCopy);
        // The supplied verdict is not taken on trust: it is recomputed from the axes and reasons,
        // and any difference rejects the record.
        ExperimentVerdict recomputedVerdict = ExperimentVerdictResolver.resolve(
                safetyVerdict, performanceVerdict, semanticVerdict,
                comparabilityVerdict, evidenceQuality, reasonCopy);
        if (experimentVerdict != recomputedVerdict) {
            throw new IllegalArgumentException("experiment verdict differs from causal axes");
        }
        // Eligibility is recomputed the same way; for example, an ACCEPT whose comparability is
        // anything but VALID must arrive as NOT_ELIGIBLE, or construction fails.
        boolean learnableVerdict = experimentVerdict == ExperimentVerdict.ACCEPT
                || experimentVerdict == ExperimentVerdict.REJECT;
        boolean causallyUsable = comparabilityVerdict == ComparabilityVerdict.VALID
                && evidenceQuality == EvidenceQuality.SUFFICIENT
                && !ExperimentVerdictResolver.hasLearningInvalidatingReason(reasonCopy);
        LearningEligibility recomputedEligibility = learnableVerdict
                && causallyUsable
                ? LearningEligibility.ELIGIBLE
                : LearningEligibility.NOT_ELIGIBLE;
        if (learningEligibility != recomputedEligibility) {
            throw new IllegalArgumentException(
                    "learning eligibility differs from causal axes");
        }
        // Missing text becomes an empty string, which matters below because the effect vector's
        // diagnostic is compared with equals against this value.
        performanceDiagnostic = performanceDiagnostic == null
                ? "" : performanceDiagnostic;
        semanticSource = semanticSource == null ? "" : semanticSource;
        // A null Boolean counts as no evidence, so a semantic PASS needs an explicit TRUE.
        if (semanticVerdict == SemanticVerdict.PASS
                && !Boolean.TRUE.equals(semanticEvidenceAvailable)) {
            throw new IllegalArgumentException(
                    "semantic PASS requires available positive evidence");
        }
        // A zero start and a finish equal to the start are allowed; only negative values and a
        // finish before the start fail.
        if (startedAtEpochMs < 0L || finishedAtEpochMs < startedAtEpochMs
                || serverSessionId < 0L) {
            throw new IllegalArgumentException("record timestamps/session are invalid");
        }
        evidenceHash = ContractValues.requireText(evidenceHash, "evidenceHash");
        // The pattern requires the sha256: prefix followed by exactly 64 lowercase hex digits, so
        // an uppercase digest is rejected.
        if (!evidenceHash.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException(
                    "evidenceHash must be a lowercase SHA-256 identity");
        }
        if (schemaVersion == LEGACY_SCHEMA_VERSION) {
            if (candidateDescriptor != null || targetDescriptor != null
                    || environmentDescriptor != null || effectVector != null) {
                throw new IllegalArgumentException(
                        "schema1 cannot contain schema2 capabilities");
            }
        } else {
            if (candidateDescriptor == null || targetDescriptor == null
                    || environmentDescriptor == null || effectVector == null) {
                throw new IllegalArgumentException(
                        "schema2 descriptors/effect vector are required");
            }
            // Each descriptor must repeat the record's own identity fields exactly, so the record
            // and its descriptors cannot disagree about the candidate, target, environment or
            // evidence.
            if (!candidateDescriptor.candidateId().equals(candidateId)
                    || !candidateDescriptor.candidateCanonicalForm().equals(
                            candidateCanonicalForm)
                    || !candidateDescriptor.candidateCanonicalHash().equals(
                            candidateCanonicalHash)
                    || !candidateDescriptor.implementationVersion().equals(
                            implementationVersion)) {
                throw new IllegalArgumentException(
                        "record/candidate descriptor mismatch");
            }
            if (!targetDescriptor.targetKey().equals(targetKey)
                    || !targetDescriptor.groupKey().equals(groupKey)) {
                throw new IllegalArgumentException(
                        "record/target descriptor mismatch");
            }
            if (!environmentDescriptor.fingerprintHash().equals(
                    environmentFingerprintHash)) {
                throw new IllegalArgumentException(
                        "record/environment descriptor mismatch");
            }
            if (!effectVector.sourceEvidenceHash().equals(evidenceHash)
                    || !effectVector.performanceDiagnostic().equals(
                            performanceDiagnostic)) {
                throw new IllegalArgumentException("record/effect vector mismatch");
            }
            // Record v2 pairs only with effect vector LEGACY_SCHEMA_VERSION, while record v3
            // accepts SCHEMA_VERSION or CROSS_SIDE_SCHEMA_VERSION, so a record schema and its
            // vector schema cannot be mixed.
            if (schemaVersion == PREVIOUS_SCHEMA_VERSION
                    && effectVector.schemaVersion() != CausalEffectVector.LEGACY_SCHEMA_VERSION) {
                throw new IllegalArgumentException(
                        "record v2 requires effect vector v1");
            }
            if (schemaVersion == SCHEMA_VERSION
                    && effectVector.schemaVersion() != CausalEffectVector.SCHEMA_VERSION
                    && effectVector.schemaVersion()
                            != CausalEffectVector.CROSS_SIDE_SCHEMA_VERSION) {
                throw new IllegalArgumentException(
                        "record v3 requires effect vector v2 or v3");
            }
        }
    }

    /**
     * This reads the eligibility that the constructor has already matched against the recomputed
     * value.
     */
    public boolean contributesCausalLearning() {
        return learningEligibility == LearningEligibility.ELIGIBLE;
    }

    /**
     * Both availability flags depend only on the schema, because the constructor makes the
     * descriptors and vector present exactly when the schema is 2 or higher.
     */
    public boolean contextDescriptorAvailable() {
        return schemaVersion >= PREVIOUS_SCHEMA_VERSION;
    }

    public boolean effectVectorAvailable() {
        return schemaVersion >= PREVIOUS_SCHEMA_VERSION;
    }

    /**
     * These return empty only for schema 1 records, where the constructor forced all four parts to
     * be null.
     */
    public Optional<CandidateDescriptor> candidateDescriptorOptional() {
        return Optional.ofNullable(candidateDescriptor);
    }

    public Optional<TargetDescriptor> targetDescriptorOptional() {
        return Optional.ofNullable(targetDescriptor);
    }

    public Optional<EnvironmentDescriptor> environmentDescriptorOptional() {
        return Optional.ofNullable(environmentDescriptor);
    }

    public Optional<CausalEffectVector> effectVectorOptional() {
        return Optional.ofNullable(effectVector);
    }
}
