/*
 * Captures and verifies the facts used to decide one corrective child's outcome. capture derives
 * tallies, ownership, conflict and uncertainty flags and the combined semantic and safety verdicts
 * from the child's registration and its causal records, then builds a canonical string and its
 * sha256 identity and passes all of it to the canonical constructor. The constructor checks the
 * required fields and text and hash formats, rejects negative counts, session ids and epochs, and
 * rebuilds the canonical string from the components. A record built by hand whose fields disagree
 * with canonicalForm or identity is therefore rejected. canonicalValues is the single layout both
 * paths share.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

/** Immutable, coherent facts used to decide one child outcome. */
public record CorrectiveOutcomeGovernanceFacts(
        int schemaVersion,
        CandidateId parentCandidateId,
        String parentStrategyIdentity,
        CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
        String quarantineRequestIdentity,
        CandidateId childCandidateId,
        String childStrategyIdentity,
        String childSemanticFingerprint,
        SortedSet<String> lineageParentIdentities,
        String causalResultIdentity,
        String currentCausalResultIdentity,
        PerformanceVerdict causalResult,
        SortedSet<String> childEvidenceIdentities,
        int experimentCount,
        int eligibleEvidenceCount,
        int positiveCount,
        int negativeCount,
        int inconclusiveCount,
        boolean exactChildOwnership,
        boolean evidenceConflict,
        boolean uncertainty,
        Status rollbackStatus,
        Status recoveryStatus,
        SemanticVerdict correctness,
        SafetyVerdict safety,
        String bindingState,
        String contextIdentity,
        Scope scope,
        String coherentSourceIdentity,
        String currentCoherentSourceIdentity,
        long sessionId,
        long currentSessionId,
        long reloadEpoch,
        long currentReloadEpoch,
        String canonicalForm,
        String identity) {

    /**
     * The constructor accepts only this version, but canonicalValues writes the schema entry as
     * the literal "1", so the two must change together.
     */
    public static final int SCHEMA_VERSION = 1;

    public CorrectiveOutcomeGovernanceFacts {
        // Only object-typed fields are null-checked here; the string fields are checked by text
        // and hash below, and null sets are accepted and become empty.
        if (schemaVersion != SCHEMA_VERSION || parentCandidateId == null
                || parentDisposition == null || childCandidateId == null
                || causalResult == null || rollbackStatus == null || recoveryStatus == null
                || correctness == null || safety == null || scope == null) {
            throw new IllegalArgumentException("complete governance facts required");
        }
        // parentStrategyIdentity and the binding, context and coherent fields only need text,
        // while the quarantine, child strategy, fingerprint and causal identities must also have
        // the sha256 hash form.
        parentStrategyIdentity = text(parentStrategyIdentity);
        quarantineRequestIdentity = hash(quarantineRequestIdentity);
        childStrategyIdentity = hash(childStrategyIdentity);
        childSemanticFingerprint = hash(childSemanticFingerprint);
        // Copying into a sorted, unmodifiable set makes the repeated lineage and evidence entries
        // in the canonical string independent of the caller's iteration order.
        lineageParentIdentities = immutable(lineageParentIdentities);
        causalResultIdentity = hash(causalResultIdentity);
        currentCausalResultIdentity = hash(currentCausalResultIdentity);
        childEvidenceIdentities = immutable(childEvidenceIdentities);
        bindingState = text(bindingState);
        contextIdentity = text(contextIdentity);
        coherentSourceIdentity = text(coherentSourceIdentity);
        currentCoherentSourceIdentity = text(currentCoherentSourceIdentity);
        // Zero is allowed everywhere; only negative values fail.
        if (experimentCount < 0 || eligibleEvidenceCount < 0 || positiveCount < 0
                || negativeCount < 0 || inconclusiveCount < 0
                || sessionId < 0 || currentSessionId < 0
                || reloadEpoch < 0 || currentReloadEpoch < 0) {
            throw new IllegalArgumentException("invalid counts");
        }
        // The grouped strings must be joined in exactly the order capture uses, e.g.
        // experimentCount 3, eligible 2, positive 1, negative 1, inconclusive 1 gives "3|2|1|1|1";
        // any other order changes expected and fails the check below.
        var expected = canonicalValues(parentCandidateId, parentStrategyIdentity,
                parentDisposition, quarantineRequestIdentity, childCandidateId,
                childStrategyIdentity, childSemanticFingerprint, lineageParentIdentities,
                causalResultIdentity, currentCausalResultIdentity, causalResult,
                childEvidenceIdentities,
                experimentCount + "|" + eligibleEvidenceCount + "|" + positiveCount + "|"
                        + negativeCount + "|" + inconclusiveCount,
                exactChildOwnership + "|" + evidenceConflict
                        + "|" + uncertainty,
                rollbackStatus + "|" + recoveryStatus,
                correctness + "|" + safety, bindingState, contextIdentity,
                scope, coherentSourceIdentity, currentCoherentSourceIdentity,
                sessionId + "|" + currentSessionId + "|"
                        + reloadEpoch + "|" + currentReloadEpoch);
        // identity must be "sha256:" plus the digest of the rebuilt string, so changing any single
        // field without recomputing both canonicalForm and identity throws here.
        if (!expected.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
            throw new IllegalArgumentException("governance facts identity mismatch");
        }
    }

    /**
     * child and causalResult must be non-null; evidence may be null or hold nulls, and the
     * remaining identity strings are only validated when the constructor runs.
     */
    public static CorrectiveOutcomeGovernanceFacts capture(
            CandidateId parentCandidateId,
            String parentStrategySpecIdentity,
            CandidateLifecycleSnapshot.CandidateDisposition parentCandidateDisposition,
            String quarantineRequestIdentity,
            GeneratedCandidateRegistration child,
            CausalLearningRecord causalResult,
            Collection<CausalLearningRecord> evidence,
            String currentCausalResultIdentity,
            Status rollbackStatus,
            Status recoveryStatus,
            Scope scope,
            String contextIdentity,
            String coherentSnapshot,
            String currentCoherentSnapshot,
            long serverSessionId,
            long currentServerSessionId,
            long reloadEpoch,
            long currentReloadEpoch) {
        Objects.requireNonNull(child);
        Objects.requireNonNull(causalResult);
        // Null records are dropped, and every remaining record is hashed into evidenceIdentities,
        // including records of other candidates; duplicate records collapse in the set but are
        // each counted again in own.
        var all = evidence == null ? List.<CausalLearningRecord>of()
                : evidence.stream().filter(Objects::nonNull).toList();
        SortedSet<String> evidenceIdentities = new TreeSet<>();
        var codec = new CausalLearningRecordCodec();
        all.forEach(value -> evidenceIdentities.add(codec.recordHash(value)));
        // own keeps only records whose candidate id equals the child's; all tallies, flags and
        // verdicts below are computed from own alone.
        var own = all.stream()
                .filter(value -> value.candidateId().equals(child.candidate().candidateId()))
                .toList();
        var eligibleCount = (int) own.stream()
                .filter(CausalLearningRecord::contributesCausalLearning)
                .count();
        var positiveCount = (int) own.stream()
                .filter(value -> value.performanceVerdict() == PerformanceVerdict.IMPROVED)
                .count();
        // NO_EFFECT counts as negative. A record can also be counted as inconclusive through its
        // experiment verdict, e.g. IMPROVED with experiment verdict INCONCLUSIVE adds to both
        // positive and inconclusive, so the tallies need not sum to own.size().
        var negativeCount = (int) own.stream()
                .filter(value -> value.performanceVerdict() == PerformanceVerdict.REGRESSED
                        || value.performanceVerdict() == PerformanceVerdict.NO_EFFECT)
                .count();
        var inconclusiveCount = (int) own.stream()
                .filter(value -> value.performanceVerdict() == PerformanceVerdict.INCONCLUSIVE
                        || value.experimentVerdict() == ExperimentVerdict.INCONCLUSIVE)
                .count();
        // Conflict needs at least one of each side, e.g. one IMPROVED and one NO_EFFECT record
        // gives true, while two IMPROVED give false.
        boolean conflict = positiveCount > 0 && negativeCount > 0;
        // A single own record with non-sufficient quality, invalid comparability, or either marker
        // in its diagnostic text makes the whole set uncertain; an empty own gives false.
        boolean uncertain = own.stream().anyMatch(value -> value.evidenceQuality()
                != EvidenceQuality.SUFFICIENT
                || value.comparabilityVerdict() != ComparabilityVerdict.VALID
                || value.performanceDiagnostic().contains("UNCERTAIN")
                || value.performanceDiagnostic().contains("NEAR_THRESHOLD"));
        // True only when every non-null evidence record belongs to the child and the causal result
        // does too; empty evidence still gives true when the causal result is the child's.
        boolean exactOwnership = own.size() == all.size()
                && causalResult.candidateId().equals(child.candidate().candidateId());
        // allMatch is true on an empty stream, so no own evidence yields PASS; otherwise the first
        // non-PASS verdict in encounter order is kept, and orElseThrow cannot fire because
        // allMatch failing means such a verdict exists.
        var semantic = own.stream().allMatch(value -> value.semanticVerdict() == SemanticVerdict.PASS)
                ? SemanticVerdict.PASS : own.stream().map(CausalLearningRecord::semanticVerdict)
                        .filter(value -> value != SemanticVerdict.PASS).findFirst().orElseThrow();
        // Same rule as the semantic verdict: SAFE for empty or all-safe evidence, else the first
        // non-SAFE verdict in encounter order.
        var safety = own.stream().allMatch(value -> value.safetyVerdict() == SafetyVerdict.SAFE)
                ? SafetyVerdict.SAFE : own.stream().map(CausalLearningRecord::safetyVerdict)
                        .filter(value -> value != SafetyVerdict.SAFE).findFirst().orElseThrow();
        CandidateId childId = child.candidate().candidateId();
        String childSpecIdentity = child.strategySpec().identity().value();
        String childFingerprint = GeneratedCandidateSemanticFingerprint.of(child.strategySpec());
        SortedSet<String> lineage = new TreeSet<>(child.strategySpec().lineage().parentSpecIdentities());
        // The constructor runs hash on this value, so the codec's record hash must come out in the
        // sha256 hex form or capture throws.
        String causalIdentity = codec.recordHash(causalResult);
        String bindingState = child.strategySpec().binding().state().name();
        String runtime = serverSessionId + "|" + currentServerSessionId
                + "|" + reloadEpoch + "|" + currentReloadEpoch;
        // own.size() becomes experimentCount, so the experiment count reflects only the child's
        // own records.
        String counts = own.size() + "|" + eligibleCount + "|" + positiveCount
                + "|" + negativeCount + "|" + inconclusiveCount;
        String flags = exactOwnership + "|" + conflict + "|" + uncertain;
        String recoveryStatuses = rollbackStatus + "|" + recoveryStatus;
        String correctnessAndSafety = semantic + "|" + safety;
        String canonical = canonicalValues(parentCandidateId, parentStrategySpecIdentity,
                parentCandidateDisposition, quarantineRequestIdentity, childId, childSpecIdentity,
                childFingerprint, lineage, causalIdentity, currentCausalResultIdentity,
                causalResult.performanceVerdict(), evidenceIdentities, counts, flags, recoveryStatuses,
                correctnessAndSafety, bindingState, contextIdentity,
                scope, coherentSnapshot, currentCoherentSnapshot, runtime);
        return new CorrectiveOutcomeGovernanceFacts(SCHEMA_VERSION, parentCandidateId,
                parentStrategySpecIdentity, parentCandidateDisposition, quarantineRequestIdentity,
                childId, childSpecIdentity, childFingerprint, lineage, causalIdentity,
                currentCausalResultIdentity, causalResult.performanceVerdict(), evidenceIdentities,
                own.size(), eligibleCount, positiveCount, negativeCount, inconclusiveCount,
                exactOwnership, conflict, uncertain, rollbackStatus, recoveryStatus, semantic, safety,
                bindingState, contextIdentity, scope, coherentSnapshot,
                currentCoherentSnapshot, serverSessionId, currentServerSessionId, reloadEpoch,
                currentReloadEpoch, canonical, "sha256:" + ContractValues.sha256(canonical));
    }

    /**
     * Appends labelled entries in a fixed order, with one lineageParent or evidence entry per
     * sorted element and the context/scope and coherent pairs joined by "|"; reordering entries
     * changes every identity previously computed.
     */
    private static String canonicalValues(
            CandidateId parent,
            String parentSpec,
            CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
            String quarantine,
            CandidateId child,
            String childSpec,
            String childFingerprint,
            Collection<String> lineage,
            String causal,
            String currentCausal,
            PerformanceVerdict performance,
            Collection<String> evidence,
            String counts,
            String flags,
            String recovery,
            String correctnessAndSafety,
            String binding,
            String context,
            Scope scope,
            String coherent,
            String currentCoherent,
            String runtime) {
        var builder = new StringBuilder(1024);
        ContractValues.appendCanonical(builder, "schema", "1");
        ContractValues.appendCanonical(builder, "parent", parent.value());
        ContractValues.appendCanonical(builder, "parentSpec", parentSpec);
        ContractValues.appendCanonical(builder, "parentDisposition", parentDisposition.name());
        ContractValues.appendCanonical(builder, "quarantine", quarantine);
        ContractValues.appendCanonical(builder, "child", child.value());
        ContractValues.appendCanonical(builder, "childSpec", childSpec);
        ContractValues.appendCanonical(builder, "fingerprint", childFingerprint);
        lineage.forEach(value -> ContractValues.appendCanonical(builder, "lineageParent", value));
        ContractValues.appendCanonical(builder, "result", causal);
        ContractValues.appendCanonical(builder, "currentResult", currentCausal);
        ContractValues.appendCanonical(builder, "verdict", performance.name());
        evidence.forEach(value -> ContractValues.appendCanonical(builder, "evidence", value));
        ContractValues.appendCanonical(builder, "counts", counts);
        ContractValues.appendCanonical(builder, "flags", flags);
        ContractValues.appendCanonical(builder, "recovery", recovery);
        ContractValues.appendCanonical(builder, "correctnessSafety", correctnessAndSafety);
        ContractValues.appendCanonical(builder, "binding", binding);
        ContractValues.appendCanonical(builder, "context", context + "|" + scope);
        ContractValues.appendCanonical(builder, "coherent", coherent + "|" + currentCoherent);
        ContractValues.appendCanonical(builder, "runtime", runtime);
        return builder.toString();
    }

    /**
     * A null collection becomes an empty set instead of failing, so lineage and evidence are
     * optional.
     */
    private static SortedSet<String> immutable(Collection<String> values) {
        var value = new TreeSet<String>();
        if (values != null) {
            value.addAll(values);
        }
        return Collections.unmodifiableSortedSet(value);
    }

    private static String text(String value) { return ContractValues.requireText(value, "text"); }

    /**
     * Requires exactly "sha256:" followed by 64 lowercase hex digits; uppercase digits or any
     * other prefix are rejected.
     */
    private static String hash(String value) {
        value = text(value);
        if (!value.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException("hash required");
        }
        return value;
    }

    /**
     * Constant names enter the canonical string through string concatenation, so renaming one
     * changes every identity.
     */
    public enum Status { VERIFIED, PENDING, FAILED }

    /**
     * Like Status, the scope name is written into the context entry, so renaming a constant
     * changes identities.
     */
    public enum Scope { GLOBAL, CONTEXT_EXACT, UNREPRESENTABLE }
}
