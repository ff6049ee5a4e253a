/*
 * Captures a self-checking record of the facts used to judge whether a corrective child
 * candidate's repair is ready. capture keeps only the supplied causal learning records whose
 * candidate is the governance facts' child and derives counts, context and evidence sets, and
 * flags from them. It then builds a canonical string over every field, together with its sha256
 * identity. The compact constructor normalizes the fields, recomputes that canonical form and
 * rejects any record whose canonicalForm or identity differs. A record built outside capture must
 * therefore supply both values computed exactly as canonical does, with arguments in the same
 * order.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Most facts come in stored/current pairs (source identity, session, reload epoch) so a policy can
 * detect staleness. The counts and the two sets cover only records owned by the child.
 * canonicalForm and identity must equal the values recomputed from the other fields, or
 * construction fails.
 */
public record CorrectiveRepairReadinessFacts(
        int schemaVersion,
        String governanceFactsIdentity,
        String governanceDecisionIdentity,
        SuccessfulCorrectiveOutcomeGovernancePolicy.Decision governanceDecision,
        CandidateId parentCandidateId,
        CandidateId childCandidateId,
        String childStrategyIdentity,
        String childSemanticFingerprint,
        CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
        SortedSet<String> evidenceIdentities,
        SortedSet<String> contextIdentities,
        int experimentCount,
        int eligibleCount,
        int positiveCount,
        int negativeCount,
        int inconclusiveCount,
        boolean exactChildOwnership,
        boolean lineageMatches,
        boolean conflict,
        boolean uncertainty,
        CorrectiveOutcomeGovernanceFacts.Status rollbackStatus,
        CorrectiveOutcomeGovernanceFacts.Status recoveryStatus,
        SemanticVerdict correctness,
        SafetyVerdict safety,
        String bindingState,
        CorrectiveOutcomeGovernanceFacts.Scope scope,
        String coherentSourceIdentity,
        String currentCoherentSourceIdentity,
        long sessionId,
        long currentSessionId,
        long reloadEpoch,
        long currentReloadEpoch,
        String canonicalForm,
        String identity) {
    /**
     * capture passes the literal 1, and canonical writes "1" under the schema key, so these three
     * values move together.
     */
    public static final int SCHEMA_VERSION = 1;

    public CorrectiveRepairReadinessFacts {
        // Only enum and id fields are null-checked here. String fields are checked below through
        // hash and text, and the two sets may be null because immutable turns null into an empty
        // set.
        if (schemaVersion != SCHEMA_VERSION
                || governanceDecision == null
                || parentCandidateId == null
                || childCandidateId == null
                || parentDisposition == null
                || rollbackStatus == null
                || recoveryStatus == null
                || correctness == null
                || safety == null
                || scope == null) {
            throw new IllegalArgumentException("complete readiness facts required");
        }
        // Normalization runs before the identity check, so the canonical form is recomputed from
        // the stored values. Each of these four strings must match sha256: followed by 64
        // lowercase hex digits, or construction throws IllegalArgumentException.
        governanceFactsIdentity = hash(governanceFactsIdentity);
        governanceDecisionIdentity = hash(governanceDecisionIdentity);
        childStrategyIdentity = hash(childStrategyIdentity);
        childSemanticFingerprint = hash(childSemanticFingerprint);
        // Copying into a new TreeSet makes canonical iterate in sorted order, and later changes to
        // the caller's set do not reach this record.
        evidenceIdentities = immutable(evidenceIdentities);
        contextIdentities = immutable(contextIdentities);
        bindingState = text(bindingState);
        coherentSourceIdentity = text(coherentSourceIdentity);
        currentCoherentSourceIdentity = text(currentCoherentSourceIdentity);
        // Only the sign is checked. The counts are not compared with each other or with the set
        // sizes.
        if (experimentCount < 0
                || eligibleCount < 0
                || positiveCount < 0
                || negativeCount < 0
                || inconclusiveCount < 0
                || sessionId < 0
                || currentSessionId < 0
                || reloadEpoch < 0
                || currentReloadEpoch < 0) {
            throw new IllegalArgumentException("invalid readiness counts");
        }
        // The arguments follow the component order without schemaVersion, canonicalForm and
        // identity. capture uses the same order, which is what lets its precomputed form match;
        // reordering either call makes every capture fail with an identity mismatch.
        var expected = canonical(
                governanceFactsIdentity,
                governanceDecisionIdentity,
                governanceDecision,
                parentCandidateId,
                childCandidateId,
                childStrategyIdentity,
                childSemanticFingerprint,
                parentDisposition,
                evidenceIdentities,
                contextIdentities,
                experimentCount,
                eligibleCount,
                positiveCount,
                negativeCount,
                inconclusiveCount,
                exactChildOwnership,
                lineageMatches,
                conflict,
                uncertainty,
                rollbackStatus,
                recoveryStatus,
                correctness,
                safety,
                bindingState,
                scope,
                coherentSourceIdentity,
                currentCoherentSourceIdentity,
                sessionId,
                currentSessionId,
                reloadEpoch,
                currentReloadEpoch);
        // Both checks must pass: canonicalForm must equal the recomputed string exactly, and
        // identity must be the prefix sha256: plus ContractValues.sha256 of that string.
        if (!expected.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
            throw new IllegalArgumentException("readiness identity mismatch");
        }
    }

    /**
     * Null evidence is treated as empty, and null entries are dropped before ownership is counted,
     * so they never make ownership false. Example: three records are supplied and two belong to
     * the child, one IMPROVED and contributing and one REGRESSED. That gives experimentCount 2,
     * positive 1, negative 1 and conflict true, and exactChildOwnership is false because 2 differs
     * from 3.
     */
    public static CorrectiveRepairReadinessFacts capture(
            CorrectiveOutcomeGovernanceFacts g,
            SuccessfulCorrectiveOutcomeGovernancePolicy.Result decision,
            Collection<CausalLearningRecord> evidence) {
        Objects.requireNonNull(g);
        Objects.requireNonNull(decision);
        var codec = new CausalLearningRecordCodec();
        var supplied = evidence == null
                ? List.<CausalLearningRecord>of()
                : evidence.stream().filter(Objects::nonNull).toList();
        // Records for any other candidate, the parent included, are left out of every count below
        // but still make ownership false.
        var owned =
                supplied.stream().filter(r -> r.candidateId().equals(g.childCandidateId())).toList();
        var ids = new TreeSet<String>();
        var contexts = new TreeSet<String>();
        for (var r : owned) {
            // The evidence set holds record hashes and the context set holds environment
            // fingerprints, so duplicate records or shared environments collapse to one entry.
            ids.add(codec.recordHash(r));
            contexts.add(r.environmentFingerprintHash());
        }
        // eligible and positive require contributesCausalLearning, but negative and inconclusive
        // count every owned record. A non-contributing REGRESSED record still counts as negative.
        var eligible =
                (int) owned.stream().filter(CausalLearningRecord::contributesCausalLearning).count();
        var positive = (int) owned.stream()
                .filter(
                        r -> r.contributesCausalLearning()
                                && r.performanceVerdict() == PerformanceVerdict.IMPROVED)
                .count();
        var negative = (int) owned.stream()
                .filter(
                        r -> r.performanceVerdict() == PerformanceVerdict.REGRESSED
                                || r.performanceVerdict() == PerformanceVerdict.NO_EFFECT)
                .count();
        // One record can count as both negative and inconclusive, for example NO_EFFECT
        // performance with an INCONCLUSIVE experiment verdict.
        var inconclusive = (int) owned.stream()
                .filter(
                        r -> r.performanceVerdict() == PerformanceVerdict.INCONCLUSIVE
                                || r.experimentVerdict() == ExperimentVerdict.INCONCLUSIVE)
                .count();
        var conflict = positive > 0 && negative > 0;
        // A single owned record with evidence quality other than SUFFICIENT, or comparability
        // other than VALID, makes the whole set uncertain. With no owned records the flag stays
        // false.
        var uncertainty = owned.stream()
                .anyMatch(
                        r -> r.evidenceQuality() != EvidenceQuality.SUFFICIENT
                                || r.comparabilityVerdict() != ComparabilityVerdict.VALID);
        // This is true when nothing was supplied, since 0 equals 0.
        var ownership = owned.size() == supplied.size();
        var lineage = g.lineageParentIdentities().contains(g.parentStrategyIdentity());
        // This form is computed from the raw inputs and checked again by the constructor after
        // normalization.
        var canonical = canonical(
                g.identity(),
                decision.decisionIdentity(),
                decision.decision(),
                g.parentCandidateId(),
                g.childCandidateId(),
                g.childStrategyIdentity(),
                g.childSemanticFingerprint(),
                g.parentDisposition(),
                ids,
                contexts,
                owned.size(),
                eligible,
                positive,
                negative,
                inconclusive,
                ownership,
                lineage,
                conflict,
                uncertainty,
                g.rollbackStatus(),
                g.recoveryStatus(),
                g.correctness(),
                g.safety(),
                g.bindingState(),
                g.scope(),
                g.coherentSourceIdentity(),
                g.currentCoherentSourceIdentity(),
                g.sessionId(),
                g.currentSessionId(),
                g.reloadEpoch(),
                g.currentReloadEpoch());
        return new CorrectiveRepairReadinessFacts(
                1,
                g.identity(),
                decision.decisionIdentity(),
                decision.decision(),
                g.parentCandidateId(),
                g.childCandidateId(),
                g.childStrategyIdentity(),
                g.childSemanticFingerprint(),
                g.parentDisposition(),
                ids,
                contexts,
                owned.size(),
                eligible,
                positive,
                negative,
                inconclusive,
                ownership,
                lineage,
                conflict,
                uncertainty,
                g.rollbackStatus(),
                g.recoveryStatus(),
                g.correctness(),
                g.safety(),
                g.bindingState(),
                g.scope(),
                g.coherentSourceIdentity(),
                g.currentCoherentSourceIdentity(),
                g.sessionId(),
                g.currentSessionId(),
                g.reloadEpoch(),
                g.currentReloadEpoch(),
                canonical,
                "sha256:" + ContractValues.sha256(canonical));
    }

    /**
     * Each argument is written under the key v plus its index. Index 0 is the governance facts
     * identity, 8 the evidence set and 9 the context set. A collection writes one entry per
     * element under the same key, so an empty set writes nothing and elements come in iteration
     * order. Other values are written through String.valueOf, so enums and ids appear as their
     * toString.
     */
    private static String canonical(Object... values) {
        var b = new StringBuilder(1024);
        ContractValues.appendCanonical(b, "schema", "1");
        for (var i = 0; i < values.length; i++) {
            var value = values[i];
            if (value instanceof Collection<?> c) {
                for (var item : c) {
                    ContractValues.appendCanonical(b, "v" + i, String.valueOf(item));
                }
            } else {
                ContractValues.appendCanonical(b, "v" + i, String.valueOf(value));
            }
        }
        return b.toString();
    }

    /**
     * A null collection becomes an empty sorted set, and duplicates collapse. The result is
     * read-only.
     */
    private static SortedSet<String> immutable(Collection<String> v) {
        var out = new TreeSet<String>();
        if (v != null) {
            out.addAll(v);
        }
        return Collections.unmodifiableSortedSet(out);
    }

    private static String text(String v) {
        return ContractValues.requireText(v, "text");
    }

    /**
     * The value passes the text requirement first, so an unset hash fails there before the pattern
     * check.
     */
    private static String hash(String v) {
        v = text(v);
        if (!v.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException("hash required");
        }
        return v;
    }
}
