/*
 * Builds and checks a content-addressed snapshot of everything needed to review promoting a
 * corrective child candidate. It holds earlier readiness and governance results, parent and child
 * lineage, evidence counts, runtime sides, and paired recorded and current values of registry,
 * lifecycle, session and related state. capture derives scope, evidence side, side compatibility
 * and binding flags from its inputs, flattens all values into a positional array, and turns it
 * into a keyed canonical string whose SHA-256 becomes the identity. The compact constructor
 * normalizes the fields, rebuilds that same string from them, and rejects the record unless
 * canonicalForm and identity both match. CurrentState only groups the externally observed values
 * that capture copies in.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

/** Identity-bound facts for reviewing the promotion of a corrective child candidate. */
public record CorrectiveChildPromotionReviewFacts(
        int schemaVersion,
        String readinessFactsIdentity,
        String readinessDecisionIdentity,
        CorrectiveRepairReadinessPolicy.Decision readinessDecision,
        String governanceFactsIdentity,
        String governanceDecisionIdentity,
        SuccessfulCorrectiveOutcomeGovernancePolicy.Decision governanceDecision,
        CandidateId parentCandidateId,
        String parentStrategyIdentity,
        CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
        String quarantineRequestIdentity,
        String regressionIdentity,
        String diagnosisIdentity,
        CandidateId childCandidateId,
        String childStrategyIdentity,
        String childSemanticFingerprint,
        String currentChildStrategyIdentity,
        String currentChildSemanticFingerprint,
        int childGeneration,
        SortedSet<String> lineageParentIdentities,
        String registrationIdentity,
        CandidateLifecycleSnapshot.CandidateDisposition childDisposition,
        CandidateLifecycleSnapshot.CandidateDisposition currentParentDisposition,
        String bindingState,
        String currentBindingState,
        String applicability,
        ReviewScope reviewScope,
        String scopedContext,
        RuntimeSideDomain candidateRuntimeSide,
        RuntimeSideDomain evidenceRuntimeSide,
        RuntimeSideDomain currentRuntimeSide,
        RuntimeSideDomain targetRuntimeSide,
        RuntimeSideCompatibility runtimeSideCompatibility,
        String effectiveReviewScope,
        SortedSet<String> evidenceIdentities,
        SortedSet<String> contextIdentities,
        int experimentCount,
        int eligibleCount,
        int positiveCount,
        int negativeCount,
        int inconclusiveCount,
        int currentNegativeCount,
        int currentInconclusiveCount,
        boolean currentConflict,
        boolean currentUncertainty,
        boolean currentExactChildOwnership,
        boolean currentLineageMatches,
        boolean currentScopeRepresentable,
        boolean currentHeterogeneousContexts,
        SemanticVerdict currentCorrectness,
        SafetyVerdict currentSafety,
        boolean exactCandidateBinding,
        boolean exactEvidenceBinding,
        boolean exactChildOwnership,
        boolean lineageMatches,
        boolean conflict,
        boolean uncertainty,
        CorrectiveOutcomeGovernanceFacts.Status rollbackStatus,
        CorrectiveOutcomeGovernanceFacts.Status recoveryStatus,
        SemanticVerdict correctness,
        SafetyVerdict safety,
        String causalStateIdentity,
        String currentCausalStateIdentity,
        String contextStateIdentity,
        String currentContextStateIdentity,
        CorrectiveOutcomeGovernanceFacts.Status currentRollbackStatus,
        CorrectiveOutcomeGovernanceFacts.Status currentRecoveryStatus,
        String currentReadinessFactsIdentity,
        String currentReadinessDecisionIdentity,
        String currentGovernanceFactsIdentity,
        String currentGovernanceDecisionIdentity,
        String lifecycleStateIdentity,
        String currentLifecycleStateIdentity,
        GeneratedCandidateRegistry.Status registryStatus,
        String registryHead,
        String currentRegistryHead,
        String currentRegistrationIdentity,
        String coherentSourceIdentity,
        String currentCoherentSourceIdentity,
        long sessionId,
        long currentSessionId,
        long reloadEpoch,
        long currentReloadEpoch,
        String canonicalForm,
        String identity) {

    // The constructor rejects any other version, and canonical writes this value as the first
    // entry, so changing it changes every identity.
    public static final int SCHEMA_VERSION = 1;

    // capture only ever maps governance scopes to the GLOBAL, EXACT and UNREPRESENTABLE constants;
    // CONTEXT_FAMILY can reach a record only through the canonical constructor.
    public enum ReviewScope { GLOBAL_OR_BROADLY_APPLICABLE, EXACT_CONTEXT_ONLY, CONTEXT_FAMILY, UNREPRESENTABLE_OR_UNKNOWN }

    // Runtime side as recorded on the candidate, the evidence, the current runtime and the target.
    // UNKNOWN absorbs every value that cannot be resolved.
    public enum RuntimeSideDomain {
        CLIENT,
        INTEGRATED_SERVER,
        DEDICATED_SERVER,
        CROSS_SIDE,
        UNKNOWN;

        /**
         * Maps a side string to a constant by exact, case-sensitive name, so "CLIENT" gives CLIENT
         * while "client", a blank string or null all give UNKNOWN.
         */
        public static RuntimeSideDomain from(String value) {
            if (value == null) return UNKNOWN;
            try {
                return RuntimeSideDomain.valueOf(value);
            } catch (IllegalArgumentException ignored) {
                return UNKNOWN;
            }
        }
    }

    // Result of compatibility: UNKNOWN when any side is unresolved, otherwise COMPATIBLE only when
    // all four sides agree.
    public enum RuntimeSideCompatibility { COMPATIBLE, MISMATCH, UNKNOWN }

    /** Current external state captured alongside the review facts. */
    public record CurrentState(
            CandidateLifecycleSnapshot.CandidateDisposition childDisposition,
            CandidateLifecycleSnapshot.CandidateDisposition currentParentDisposition,
            String applicability,
            String currentBindingState,
            RuntimeSideDomain candidateRuntimeSide,
            RuntimeSideDomain currentRuntimeSide,
            RuntimeSideDomain targetRuntimeSide,
            String currentChildStrategyIdentity,
            String currentChildSemanticFingerprint,
            String causalStateIdentity,
            String currentCausalStateIdentity,
            String contextStateIdentity,
            String currentContextStateIdentity,
            CorrectiveOutcomeGovernanceFacts.Status currentRollbackStatus,
            CorrectiveOutcomeGovernanceFacts.Status currentRecoveryStatus,
            String currentReadinessFactsIdentity,
            String currentReadinessDecisionIdentity,
            String currentGovernanceFactsIdentity,
            String currentGovernanceDecisionIdentity,
            int currentNegativeCount,
            int currentInconclusiveCount,
            boolean currentConflict,
            boolean currentUncertainty,
            boolean currentExactChildOwnership,
            boolean currentLineageMatches,
            boolean currentScopeRepresentable,
            boolean currentHeterogeneousContexts,
            SemanticVerdict currentCorrectness,
            SafetyVerdict currentSafety,
            String lifecycleStateIdentity,
            String currentLifecycleStateIdentity,
            GeneratedCandidateRegistry.Status registryStatus,
            String registryHead,
            String currentRegistryHead,
            String currentRegistrationIdentity,
            String coherentSourceIdentity,
            String currentCoherentSourceIdentity,
            long sessionId,
            long currentSessionId,
            long reloadEpoch,
            long currentReloadEpoch) {
    }

    // Validation runs in a fixed order: required references first, then normalization of
    // identities, text and sets, then count bounds, and finally recomputation of the canonical
    // form from the normalized values. Normalizing before recomputing is what lets capture's raw
    // inputs and the stored fields yield the same string.
    public CorrectiveChildPromotionReviewFacts {
        // Only enum and id fields are null-checked here; string identities are checked below by
        // hash() or text(), and the sets accept null as empty.
        if (schemaVersion != SCHEMA_VERSION || readinessDecision == null || governanceDecision == null
                || parentCandidateId == null || parentDisposition == null || childCandidateId == null
                || childDisposition == null || currentParentDisposition == null || reviewScope == null
                || rollbackStatus == null || recoveryStatus == null || correctness == null || safety == null
                || currentCorrectness == null || currentSafety == null || registryStatus == null
                || candidateRuntimeSide == null || evidenceRuntimeSide == null || currentRuntimeSide == null
                || targetRuntimeSide == null || runtimeSideCompatibility == null || currentRollbackStatus == null
                || currentRecoveryStatus == null) {
            throw new IllegalArgumentException("complete promotion review facts required");
        }
        // Every identity field must already be a "sha256:" prefix followed by exactly 64 lowercase
        // hex digits. Uppercase digits or a missing prefix throw rather than being converted.
        readinessFactsIdentity = hash(readinessFactsIdentity);
        readinessDecisionIdentity = hash(readinessDecisionIdentity);
        governanceFactsIdentity = hash(governanceFactsIdentity);
        governanceDecisionIdentity = hash(governanceDecisionIdentity);
        parentStrategyIdentity = hash(parentStrategyIdentity);
        quarantineRequestIdentity = hash(quarantineRequestIdentity);
        regressionIdentity = hash(regressionIdentity);
        diagnosisIdentity = hash(diagnosisIdentity);
        childStrategyIdentity = hash(childStrategyIdentity);
        childSemanticFingerprint = hash(childSemanticFingerprint);
        currentChildStrategyIdentity = hash(currentChildStrategyIdentity);
        currentChildSemanticFingerprint = hash(currentChildSemanticFingerprint);
        registrationIdentity = hash(registrationIdentity);
        // Binding state, applicability and effective scope are free text and only go through
        // text(), not the hash format check.
        bindingState = text(bindingState);
        currentBindingState = text(currentBindingState);
        applicability = text(applicability);
        // Unlike the other strings, scopedContext may be empty. Mapping null to "" keeps the
        // canonical entry "" rather than String.valueOf's "null", which is what capture produces
        // for non-exact scopes.
        scopedContext = scopedContext == null ? "" : scopedContext;
        effectiveReviewScope = text(effectiveReviewScope);
        // Copies are sorted and deduplicated, so canonical iterates set items in natural string
        // order regardless of the caller's collection.
        evidenceIdentities = immutable(evidenceIdentities);
        contextIdentities = immutable(contextIdentities);
        lineageParentIdentities = immutable(lineageParentIdentities);
        causalStateIdentity = hash(causalStateIdentity);
        currentCausalStateIdentity = hash(currentCausalStateIdentity);
        contextStateIdentity = hash(contextStateIdentity);
        currentContextStateIdentity = hash(currentContextStateIdentity);
        currentReadinessFactsIdentity = hash(currentReadinessFactsIdentity);
        currentReadinessDecisionIdentity = hash(currentReadinessDecisionIdentity);
        currentGovernanceFactsIdentity = hash(currentGovernanceFactsIdentity);
        currentGovernanceDecisionIdentity = hash(currentGovernanceDecisionIdentity);
        lifecycleStateIdentity = hash(lifecycleStateIdentity);
        currentLifecycleStateIdentity = hash(currentLifecycleStateIdentity);
        registryHead = hash(registryHead);
        currentRegistryHead = hash(currentRegistryHead);
        currentRegistrationIdentity = hash(currentRegistrationIdentity);
        coherentSourceIdentity = hash(coherentSourceIdentity);
        currentCoherentSourceIdentity = hash(currentCoherentSourceIdentity);
        // All counts, the generation, and the session and epoch numbers must be zero or positive.
        // Zero is allowed everywhere, for example a review with no experiments.
        if (childGeneration < 0 || experimentCount < 0 || eligibleCount < 0 || positiveCount < 0
                || negativeCount < 0 || inconclusiveCount < 0 || currentNegativeCount < 0
                || currentInconclusiveCount < 0 || sessionId < 0 || currentSessionId < 0
                || reloadEpoch < 0 || currentReloadEpoch < 0) throw new IllegalArgumentException("invalid promotion review counts");
        // The arguments follow exactly the same positional order as values(); canonical keys
        // entries by position, so reordering either list breaks every identity check.
        String expected = canonical(readinessFactsIdentity, readinessDecisionIdentity, readinessDecision,
                governanceFactsIdentity, governanceDecisionIdentity, governanceDecision, parentCandidateId,
                parentStrategyIdentity, parentDisposition, quarantineRequestIdentity, regressionIdentity,
                diagnosisIdentity, childCandidateId, childStrategyIdentity, childSemanticFingerprint,
                currentChildStrategyIdentity, currentChildSemanticFingerprint, childGeneration,
                lineageParentIdentities, registrationIdentity, childDisposition, currentParentDisposition,
                bindingState, currentBindingState, applicability, reviewScope, scopedContext,
                candidateRuntimeSide, evidenceRuntimeSide, currentRuntimeSide, targetRuntimeSide,
                runtimeSideCompatibility, effectiveReviewScope, evidenceIdentities, contextIdentities,
                experimentCount, eligibleCount, positiveCount, negativeCount, inconclusiveCount,
                currentNegativeCount, currentInconclusiveCount, currentConflict, currentUncertainty,
                currentExactChildOwnership, currentLineageMatches, currentScopeRepresentable,
                currentHeterogeneousContexts, currentCorrectness, currentSafety, exactCandidateBinding,
                exactEvidenceBinding, exactChildOwnership, lineageMatches, conflict, uncertainty,
                rollbackStatus, recoveryStatus, correctness, safety, causalStateIdentity,
                currentCausalStateIdentity, contextStateIdentity, currentContextStateIdentity,
                currentRollbackStatus, currentRecoveryStatus, currentReadinessFactsIdentity,
                currentReadinessDecisionIdentity, currentGovernanceFactsIdentity,
                currentGovernanceDecisionIdentity, lifecycleStateIdentity, currentLifecycleStateIdentity,
                registryStatus, registryHead, currentRegistryHead, currentRegistrationIdentity,
                coherentSourceIdentity, currentCoherentSourceIdentity, sessionId, currentSessionId,
                reloadEpoch, currentReloadEpoch);
        // canonicalForm and identity are not part of the hashed content. Both must equal what the
        // fields produce, so editing any single field without recomputing both fails here.
        if (!expected.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
            throw new IllegalArgumentException("promotion review identity mismatch");
        }
    }

    // Assembles the facts from a readiness result, governance facts, the child registration, the
    // evidence records and the current external state. It computes the canonical string and
    // identity first, and the constructor then verifies them against the normalized fields.
    public static CorrectiveChildPromotionReviewFacts capture(CorrectiveRepairReadinessFacts readiness,
            CorrectiveRepairReadinessPolicy.Result readinessResult, CorrectiveOutcomeGovernanceFacts governance,
            GeneratedCandidateRegistration child, Collection<CausalLearningRecord> evidence,
            String regressionIdentity, String diagnosisIdentity, CurrentState current) {
        // Evidence may be null and regression and diagnosis identities are left to the
        // constructor's hash check; every other input is mandatory.
        if (readiness == null || readinessResult == null || governance == null || child == null
                || current == null) throw new IllegalArgumentException("promotion review inputs required");
        // Null records are dropped, so a null collection, an empty one and one containing only
        // nulls all count as no evidence.
        List<CausalLearningRecord> supplied = evidence == null ? List.of()
                : evidence.stream().filter(Objects::nonNull).toList();
        StrategySpec spec = child.strategySpec();
        // This switch expression has no default branch, so every constant of the governance scope
        // type must appear here for the code to compile.
        ReviewScope scope = switch (governance.scope()) {
            case GLOBAL -> ReviewScope.GLOBAL_OR_BROADLY_APPLICABLE;
            case CONTEXT_EXACT -> ReviewScope.EXACT_CONTEXT_ONLY;
            case UNREPRESENTABLE -> ReviewScope.UNREPRESENTABLE_OR_UNKNOWN;
        };
        // A scoped context is carried only for exact-context reviews; every other scope records
        // "".
        String context = scope == ReviewScope.EXACT_CONTEXT_ONLY ? readinessResult.scopedContext() : "";
        // The evidence side is resolved from the filtered records only; see evidenceSide for how
        // mixed or missing sides collapse to UNKNOWN.
        RuntimeSideDomain evidenceSide = evidenceSide(supplied);
        RuntimeSideCompatibility sideCompatibility = compatibility(current.candidateRuntimeSide(),
                evidenceSide, current.currentRuntimeSide(), current.targetRuntimeSide());
        // The candidate side is appended to the context, for example "" with CLIENT gives
        // "GLOBAL|CLIENT", while "ctx-A" with DEDICATED_SERVER gives "ctx-A|DEDICATED_SERVER".
        String effectiveScope = (context.isBlank() ? "GLOBAL" : context) + "|" + current.candidateRuntimeSide();
        CausalLearningRecordCodec codec = new CausalLearningRecordCodec();
        TreeSet<String> currentEvidenceIdentities = new TreeSet<>();
        // Re-hashes each supplied record with the codec; duplicates collapse in the TreeSet, so
        // two identical records count as one identity.
        supplied.forEach(record -> currentEvidenceIdentities.add(codec.recordHash(record)));
        // Evidence is exact only when the re-hashed set equals the readiness evidence set and
        // every record belongs to the child candidate. With no records this holds only if
        // readiness also recorded no evidence, because allMatch is true on an empty stream.
        boolean exactEvidence = currentEvidenceIdentities.equals(readiness.evidenceIdentities())
                && supplied.stream().allMatch(record -> record.candidateId().equals(child.candidate().candidateId()));
        // values() mirrors the constructor's argument list position by position; the stored
        // evidence field below is the readiness set, not the recomputed one.
        Object[] values = values(readiness, readinessResult, governance, child, regressionIdentity, diagnosisIdentity,
                current, spec, scope, context, evidenceSide, sideCompatibility, effectiveScope, exactEvidence);
        String canonical = canonical(values);
        // The exactCandidateBinding argument is true only when readiness, governance and the
        // registration agree on the child id and readiness and governance agree on the parent id.
        return new CorrectiveChildPromotionReviewFacts(SCHEMA_VERSION, readiness.identity(),
                readinessResult.decisionIdentity(), readinessResult.decision(), readiness.governanceFactsIdentity(),
                readiness.governanceDecisionIdentity(), readiness.governanceDecision(),
                governance.parentCandidateId(), governance.parentStrategyIdentity(),
                governance.parentDisposition(), governance.quarantineRequestIdentity(), regressionIdentity,
                diagnosisIdentity, child.candidate().candidateId(), spec.identity().value(),
                GeneratedCandidateSemanticFingerprint.of(spec), current.currentChildStrategyIdentity(),
                current.currentChildSemanticFingerprint(), spec.lineage().generation(),
                new TreeSet<>(spec.lineage().parentSpecIdentities()), child.registrationIdentity(),
                current.childDisposition(), current.currentParentDisposition(), spec.binding().state().name(),
                current.currentBindingState(), current.applicability(), scope, context,
                current.candidateRuntimeSide(), evidenceSide, current.currentRuntimeSide(),
                current.targetRuntimeSide(), sideCompatibility, effectiveScope, readiness.evidenceIdentities(),
                readiness.contextIdentities(), readiness.experimentCount(), readiness.eligibleCount(),
                readiness.positiveCount(), readiness.negativeCount(), readiness.inconclusiveCount(),
                current.currentNegativeCount(), current.currentInconclusiveCount(), current.currentConflict(),
                current.currentUncertainty(), current.currentExactChildOwnership(),
                current.currentLineageMatches(), current.currentScopeRepresentable(),
                current.currentHeterogeneousContexts(), current.currentCorrectness(), current.currentSafety(),
                readiness.childCandidateId().equals(governance.childCandidateId())
                        && readiness.childCandidateId().equals(child.candidate().candidateId())
                        && readiness.parentCandidateId().equals(governance.parentCandidateId()),
                exactEvidence, readiness.exactChildOwnership(), readiness.lineageMatches(),
                readiness.conflict(), readiness.uncertainty(), readiness.rollbackStatus(),
                readiness.recoveryStatus(), readiness.correctness(), readiness.safety(),
                current.causalStateIdentity(), current.currentCausalStateIdentity(),
                current.contextStateIdentity(), current.currentContextStateIdentity(),
                current.currentRollbackStatus(), current.currentRecoveryStatus(),
                current.currentReadinessFactsIdentity(), current.currentReadinessDecisionIdentity(),
                current.currentGovernanceFactsIdentity(), current.currentGovernanceDecisionIdentity(),
                current.lifecycleStateIdentity(), current.currentLifecycleStateIdentity(),
                current.registryStatus(), current.registryHead(), current.currentRegistryHead(),
                current.currentRegistrationIdentity(), current.coherentSourceIdentity(),
                current.currentCoherentSourceIdentity(), current.sessionId(), current.currentSessionId(),
                current.reloadEpoch(), current.currentReloadEpoch(), canonical, "sha256:"
                        + ContractValues.sha256(canonical));
    }

    // Returns the raw, not yet normalized values in constructor order. The constructor rebuilds
    // the canonical string from its normalized fields, so each element here must render
    // identically to its normalized counterpart or construction fails with an identity mismatch.
    private static Object[] values(CorrectiveRepairReadinessFacts r,
            CorrectiveRepairReadinessPolicy.Result rr, CorrectiveOutcomeGovernanceFacts g,
            GeneratedCandidateRegistration child, String regression, String diagnosis, CurrentState c,
            StrategySpec spec, ReviewScope scope, String context, RuntimeSideDomain evidenceSide,
            RuntimeSideCompatibility sideCompatibility, String effectiveScope, boolean exactEvidence) {
        // Collections inside this array are expanded item by item by canonical, and null elements
        // are rendered as "null".
        return new Object[] { r.identity(), rr.decisionIdentity(), rr.decision(), r.governanceFactsIdentity(),
                r.governanceDecisionIdentity(), r.governanceDecision(), g.parentCandidateId(),
                g.parentStrategyIdentity(), g.parentDisposition(), g.quarantineRequestIdentity(), regression,
                diagnosis, child.candidate().candidateId(), spec.identity().value(),
                GeneratedCandidateSemanticFingerprint.of(spec), c.currentChildStrategyIdentity(),
                c.currentChildSemanticFingerprint(), spec.lineage().generation(),
                spec.lineage().parentSpecIdentities(), child.registrationIdentity(), c.childDisposition(),
                c.currentParentDisposition(), spec.binding().state().name(), c.currentBindingState(),
                c.applicability(), scope, context, c.candidateRuntimeSide(), evidenceSide,
                c.currentRuntimeSide(), c.targetRuntimeSide(), sideCompatibility, effectiveScope,
                r.evidenceIdentities(), r.contextIdentities(), r.experimentCount(), r.eligibleCount(),
                r.positiveCount(), r.negativeCount(), r.inconclusiveCount(), c.currentNegativeCount(),
                c.currentInconclusiveCount(), c.currentConflict(), c.currentUncertainty(),
                c.currentExactChildOwnership(), c.currentLineageMatches(), c.currentScopeRepresentable(),
                c.currentHeterogeneousContexts(), c.currentCorrectness(), c.currentSafety(),
                r.childCandidateId().equals(g.childCandidateId())
                        && r.childCandidateId().equals(child.candidate().candidateId())
                        && r.parentCandidateId().equals(g.parentCandidateId()), exactEvidence,
                r.exactChildOwnership(), r.lineageMatches(), r.conflict(), r.uncertainty(),
                r.rollbackStatus(), r.recoveryStatus(), r.correctness(), r.safety(), c.causalStateIdentity(),
                c.currentCausalStateIdentity(), c.contextStateIdentity(), c.currentContextStateIdentity(),
                c.currentRollbackStatus(), c.currentRecoveryStatus(),
                c.currentReadinessFactsIdentity(), c.currentReadinessDecisionIdentity(),
                c.currentGovernanceFactsIdentity(), c.currentGovernanceDecisionIdentity(),
                c.lifecycleStateIdentity(), c.currentLifecycleStateIdentity(), c.registryStatus(),
                c.registryHead(), c.currentRegistryHead(), c.currentRegistrationIdentity(),
                c.coherentSourceIdentity(), c.currentCoherentSourceIdentity(), c.sessionId(),
                c.currentSessionId(), c.reloadEpoch(), c.currentReloadEpoch() };
    }

    // Reduces all records to a single side: records with no environment descriptor or an
    // unrecognized side make the whole result UNKNOWN.
    private static RuntimeSideDomain evidenceSide(Collection<CausalLearningRecord> evidence) {
        // Stays null until the first record is seen, so empty evidence falls through to UNKNOWN at
        // the end.
        RuntimeSideDomain result = null;
        for (CausalLearningRecord record : evidence) {
            RuntimeSideDomain next = record.environmentDescriptorOptional()
                    .map(EnvironmentDescriptor::side)
                    .map(RuntimeSideDomain::from)
                    .orElse(RuntimeSideDomain.UNKNOWN);
            // Stops at the first unresolved record rather than skipping it, so one unknown record
            // outweighs any number of known ones.
            if (next == RuntimeSideDomain.UNKNOWN) return RuntimeSideDomain.UNKNOWN;
            // Disagreement also yields UNKNOWN, not a mismatch. For example CLIENT then CLIENT
            // gives CLIENT, while CLIENT then DEDICATED_SERVER gives UNKNOWN.
            if (result != null && result != next) return RuntimeSideDomain.UNKNOWN;
            result = next;
        }
        return result == null ? RuntimeSideDomain.UNKNOWN : result;
    }

    // CROSS_SIDE gets no special treatment and has to equal the other three sides like any other
    // constant.
    private static RuntimeSideCompatibility compatibility(RuntimeSideDomain candidate,
            RuntimeSideDomain evidence, RuntimeSideDomain current, RuntimeSideDomain target) {
        // Any unresolved side makes compatibility unknowable, so UNKNOWN takes priority over
        // MISMATCH.
        if (candidate == null || evidence == null || current == null || target == null
                || candidate == RuntimeSideDomain.UNKNOWN || evidence == RuntimeSideDomain.UNKNOWN
                || current == RuntimeSideDomain.UNKNOWN || target == RuntimeSideDomain.UNKNOWN) {
            return RuntimeSideCompatibility.UNKNOWN;
        }
        // All four sides must be identical. CLIENT, CLIENT, CLIENT with target INTEGRATED_SERVER
        // gives MISMATCH.
        return candidate == evidence && evidence == current && current == target
                ? RuntimeSideCompatibility.COMPATIBLE : RuntimeSideCompatibility.MISMATCH;
    }

    // Serializes the values as keyed entries through ContractValues.appendCanonical. Keys are "v"
    // followed by the position, so {"a", {x, y}} becomes schema, v0=a, v1=x, v1=y. An empty
    // collection adds no entry at all.
    private static String canonical(Object... values) {
        StringBuilder out = new StringBuilder(2048);
        // The schema entry comes first so that a version change alters every canonical string.
        ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            // Each collection element is written under the collection's own key, so the element
            // order of that collection affects the result.
            if (value instanceof Collection<?> items) {
                for (Object item : items) ContractValues.appendCanonical(out, "v" + i, String.valueOf(item));
            } else ContractValues.appendCanonical(out, "v" + i, String.valueOf(value));
        }
        return out.toString();
    }

    // A null input becomes an empty set. A null element would make TreeSet's natural-ordering
    // addAll throw NullPointerException.
    private static SortedSet<String> immutable(Collection<String> values) {
        TreeSet<String> copy = new TreeSet<>();
        if (values != null) copy.addAll(values);
        // Returns a read-only view over a private copy, so the record's sets cannot be changed
        // after construction.
        return Collections.unmodifiableSortedSet(copy);
    }

    // Plain text validation is delegated to ContractValues.requireText with the label "text";
    // hash() builds on it.
    private static String text(String value) { return ContractValues.requireText(value, "text"); }

    // Checks text first, then the exact hash shape, and returns the value unchanged.
    private static String hash(String value) {
        value = text(value);
        // String.matches needs the whole value to match, so trailing characters, whitespace or
        // uppercase hex digits are rejected.
        if (!value.matches("sha256:[0-9a-f]{64}")) throw new IllegalArgumentException("hash required");
        return value;
    }
}
