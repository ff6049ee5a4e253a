/*
 * Packages one candidate's locally described knowledge for one exact context into a
 * hash-identified envelope, and judges received envelopes against the current decision context.
 * export checks the request step by step, picks one descriptor and builds a KnowledgeEnvelope,
 * whose constructor recomputes the identity hash. assessImport and assessTransferHint both verify
 * that identity again before handing the envelope's context to ContextApplicabilityMatcher or
 * EnvironmentKnowledgeTransferAssessment. They then map the result onto this class's eligibility
 * values. Checks that fail inside the three public methods come back as assessments carrying a
 * reason, and every grants method on the records returns false.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/** Non-authoritative descriptive knowledge exchange boundary. */
public final class SharedKnowledgeBoundary {
    /**
     * Hashed into every identity, and KnowledgeEnvelope rejects any other value, so changing it
     * changes all identities and makes envelopes built under the old value impossible to
     * construct.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Outcome of export and assessImport; even the eligible value marks the knowledge only as a
     * candidate and never as authority.
     */
    public enum ImportEligibility {
        ELIGIBLE_AS_CANDIDATE_KNOWLEDGE,
        INCOMPATIBLE,
        INSUFFICIENT_CONTEXT,
        BLOCKED
    }

    /**
     * Kept apart from ImportEligibility because directly applicable knowledge and a
     * hierarchy-level hint are reported as different outcomes.
     */
    public enum TransferHintEligibility {
        ELIGIBLE_AS_NON_AUTHORITATIVE_HINT,
        DIRECT_CONTEXT_KNOWLEDGE,
        INCOMPATIBLE,
        INSUFFICIENT_CONTEXT,
        BLOCKED
    }

    public record TransferHintAssessment(
            TransferHintEligibility eligibility, KnowledgeEnvelope envelope,
            EnvironmentKnowledgeTransferAssessment.Result transfer, String reason) {
        /**
         * Only eligibility and a non-blank reason are required; envelope and transfer may be null,
         * as in the early failure returns of assessTransferHint.
         */
        public TransferHintAssessment {
            if (eligibility == null || reason == null || reason.isBlank()) {
                throw new IllegalArgumentException("transfer hint assessment is incomplete");
            }
        }

        public boolean grantsProductiveAuthority() { return false; }
        public boolean grantsTrust() { return false; }
        public boolean grantsExperimentEligibility() { return false; }
    }

    /** Local authority categories that imported knowledge must never create. */
    public enum IncomingAuthority {
        PRODUCTIVE_TRUSTED,
        LOCAL_QUARANTINE,
        RECEIPT,
        ACTIVE_EXPERIMENT,
        TRANSIENT_RUNTIME_STATE,
        ROLLBACK_AUTHORITY,
        COMMIT_AUTHORITY,
        LIFECYCLE_AUTHORITY
    }

    public record ExportRequest(
            CandidateKnowledgeSnapshot.CandidateKnowledge knowledge,
            String exactContextKey,
            String sourceInstanceFingerprint,
            SortedMap<String, String> provenance,
            List<IncomingAuthority> incomingAuthority) {
        /**
         * Null strings become empty and are trimmed, so whitespace-only values fail export's
         * isEmpty checks; the authority list is deduplicated and sorted in declaration order, e.g.
         * [RECEIPT, PRODUCTIVE_TRUSTED, RECEIPT] becomes [PRODUCTIVE_TRUSTED, RECEIPT].
         */
        public ExportRequest {
            exactContextKey = textOrEmpty(exactContextKey);
            sourceInstanceFingerprint = textOrEmpty(sourceInstanceFingerprint);
            provenance = immutableSorted(provenance);
            incomingAuthority = incomingAuthority == null ? List.of()
                    : incomingAuthority.stream().distinct().sorted().toList();
        }
    }

    /**
     * strippedAuthority only names the authority that was asked for and dropped; it is left out of
     * the identity hash, so it can differ without breaking verification.
     */
    public record KnowledgeEnvelope(
            int schemaVersion,
            String knowledgeIdentity,
            String sourceInstanceFingerprint,
            SortedMap<String, String> provenance,
            CandidateDescriptor candidateDescriptor,
            CandidateKnowledgeSnapshot.ExactContextKnowledge exactContext,
            List<IncomingAuthority> strippedAuthority) {
        public KnowledgeEnvelope {
            if (schemaVersion != SCHEMA_VERSION) {
                throw new IllegalArgumentException("unsupported shared-knowledge schema");
            }
            knowledgeIdentity = requireText(knowledgeIdentity, "knowledgeIdentity");
            sourceInstanceFingerprint = requireText(sourceInstanceFingerprint, "sourceInstanceFingerprint");
            provenance = immutableSorted(provenance);
            if (candidateDescriptor == null || exactContext == null) {
                throw new IllegalArgumentException("candidate and exact context are required");
            }
            strippedAuthority = strippedAuthority == null ? List.of()
                    : strippedAuthority.stream().distinct().sorted().toList();
            // Recomputed from the normalized fields, so any changed field or provenance entry
            // makes construction fail; entry order does not matter because provenance is already
            // sorted.
            String expected = identity(sourceInstanceFingerprint, provenance, candidateDescriptor, exactContext);
            if (!expected.equals(knowledgeIdentity)) {
                throw new IllegalArgumentException("shared knowledge identity mismatch");
            }
        }

        public boolean grantsProductiveAuthority() { return false; }
    }

    public record BoundaryAssessment(
            ImportEligibility eligibility,
            KnowledgeEnvelope envelope,
            ApplicabilityAssessment applicability,
            List<String> reasons) {
        public BoundaryAssessment {
            if (eligibility == null) throw new IllegalArgumentException("eligibility is required");
            // A null list becomes empty; the copy means later changes to the caller's list do not
            // reach the assessment.
            reasons = reasons == null ? List.of() : List.copyOf(reasons);
        }

        public boolean grantsProductiveAuthority() { return false; }
    }

    public BoundaryAssessment export(ExportRequest request) {
        if (request == null || request.knowledge() == null) {
            return result(ImportEligibility.INSUFFICIENT_CONTEXT, null, null, "local knowledge is unavailable");
        }
        // A missing value counts as insufficient context, while a present but malformed
        // fingerprint is blocked further down.
        if (request.exactContextKey().isEmpty() || request.sourceInstanceFingerprint().isEmpty() || request.provenance().isEmpty()) {
            return result(ImportEligibility.INSUFFICIENT_CONTEXT, null, null,
                    "context, source fingerprint, and provenance are required");
        }
        // The whole string must be "sha256:" plus 64 lowercase hex digits, so uppercase hex or any
        // extra text is blocked.
        if (!validFingerprint(request.sourceInstanceFingerprint())) {
            return result(ImportEligibility.BLOCKED, null, null,
                    "source instance fingerprint must be a non-sensitive sha256 identity");
        }
        // Only the entry named by the key is exported, and only if it is DESCRIBED and carries
        // both an environment and a target descriptor.
        var exact = request.knowledge().exactContexts().get(request.exactContextKey());
        if (exact == null || exact.contextRichness() != CandidateKnowledgeSnapshot.ContextRichness.DESCRIBED
                || exact.environmentDescriptor() == null || exact.targetDescriptor() == null) {
            return result(ImportEligibility.INSUFFICIENT_CONTEXT, null, null,
                    "described environment and target context are required");
        }
        CandidateDescriptor descriptor = selectDescriptor(request.knowledge());
        if (descriptor == null) {
            return result(ImportEligibility.INSUFFICIENT_CONTEXT, null, null, "stable candidate lineage is unavailable");
        }
        // The chosen descriptor's candidate id must equal the knowledge's own candidateId;
        // otherwise the two disagree and export is blocked.
        if (!descriptor.candidateId().value().equals(request.knowledge().candidateId())) {
            return result(ImportEligibility.BLOCKED, null, null, "candidate identity and lineage disagree");
        }
        if (!allowedSide(exact.environmentDescriptor().side())) {
            return result(ImportEligibility.BLOCKED, null, null, "side provenance is not an exact supported side");
        }
        // The identity is computed here with the same inputs the constructor uses, so the
        // constructor's identity check passes for any request that reached this point.
        var envelope = new KnowledgeEnvelope(SCHEMA_VERSION,
                identity(request.sourceInstanceFingerprint(), request.provenance(), descriptor, exact),
                request.sourceInstanceFingerprint(), request.provenance(), descriptor, exact, request.incomingAuthority());
        // Requested authority never reaches any grant; it is only recorded in strippedAuthority
        // and changes the reason text.
        return result(ImportEligibility.ELIGIBLE_AS_CANDIDATE_KNOWLEDGE, envelope, null,
                request.incomingAuthority().isEmpty() ? "descriptive knowledge exported"
                        : "descriptive knowledge exported; incoming authority stripped");
    }

    public BoundaryAssessment assessImport(KnowledgeEnvelope envelope, CurrentDecisionContext current) {
        if (envelope == null || current == null || current.environment() == null || current.target() == null) {
            return result(ImportEligibility.INSUFFICIENT_CONTEXT, envelope, null,
                    "current or imported context is unavailable");
        }
        // Verifying again here means an envelope object whose fields no longer hash to its stored
        // identity is blocked instead of assessed.
        String expected = identity(envelope.sourceInstanceFingerprint(), envelope.provenance(),
                envelope.candidateDescriptor(), envelope.exactContext());
        if (!expected.equals(envelope.knowledgeIdentity())) {
            return result(ImportEligibility.BLOCKED, envelope, null, "imported knowledge identity failed verification");
        }
        var applicability = new ContextApplicabilityMatcher().assess(current, envelope.exactContext().environmentDescriptor(),
                envelope.exactContext().targetDescriptor(), envelope.exactContext().contextRichness());
        // PARTIAL is treated like UNKNOWN rather than as a weak match; only EXACT and STRONG_MATCH
        // are eligible, and the exhaustive enum switch fails to compile if a classification is
        // added without a case.
        return switch (applicability.classification()) {
            case EXACT, STRONG_MATCH -> result(ImportEligibility.ELIGIBLE_AS_CANDIDATE_KNOWLEDGE, envelope,
                    applicability, "compatible descriptive knowledge; local evaluation remains required");
            case MISMATCH -> result(ImportEligibility.INCOMPATIBLE, envelope, applicability,
                    "critical context dimension is incompatible");
            case UNKNOWN, PARTIAL -> result(ImportEligibility.INSUFFICIENT_CONTEXT, envelope, applicability,
                    "applicability is not proven by represented facts");
        };
    }

    /**
     * Follows the same null and identity checks as assessImport, but uses the transfer assessment,
     * which can also accept hierarchy-compatible contexts as hints.
     */
    public TransferHintAssessment assessTransferHint(
            KnowledgeEnvelope envelope, CurrentDecisionContext current) {
        if (envelope == null || current == null || current.environment() == null
                || current.target() == null) {
            return new TransferHintAssessment(
                    TransferHintEligibility.INSUFFICIENT_CONTEXT, envelope, null,
                    "current or imported transfer context is unavailable");
        }
        var expected = identity(envelope.sourceInstanceFingerprint(), envelope.provenance(),
                envelope.candidateDescriptor(), envelope.exactContext());
        if (!expected.equals(envelope.knowledgeIdentity())) {
            return new TransferHintAssessment(TransferHintEligibility.BLOCKED, envelope, null,
                    "imported knowledge identity failed verification");
        }
        var exact = envelope.exactContext();
        var transfer = new EnvironmentKnowledgeTransferAssessment().assess(current,
                exact.environmentDescriptor(), exact.targetDescriptor(), exact.contextRichness());
        return switch (transfer.status()) {
            case DIRECT_CONTEXT_KNOWLEDGE -> new TransferHintAssessment(
                    TransferHintEligibility.DIRECT_CONTEXT_KNOWLEDGE, envelope, transfer,
                    "directly applicable descriptive knowledge; local authority remains required");
            case TRANSFER_HINT -> new TransferHintAssessment(
                    TransferHintEligibility.ELIGIBLE_AS_NON_AUTHORITATIVE_HINT, envelope,
                    transfer, "hierarchy-compatible transfer hint; never local causal evidence or authority");
            case INCOMPATIBLE -> new TransferHintAssessment(
                    TransferHintEligibility.INCOMPATIBLE, envelope, transfer,
                    "critical current/source context is incompatible");
            case INSUFFICIENT -> new TransferHintAssessment(
                    TransferHintEligibility.INSUFFICIENT_CONTEXT, envelope, transfer,
                    "transfer provenance is insufficient");
        };
    }

    /**
     * Sorting by descriptorHash and taking the lowest makes the choice independent of map
     * iteration order; an empty variant map yields null, which export reports as missing lineage.
     */
    private static CandidateDescriptor selectDescriptor(CandidateKnowledgeSnapshot.CandidateKnowledge knowledge) {
        return knowledge.describedCandidateVariants().values().stream()
                .sorted(Comparator.comparing(CandidateDescriptor::descriptorHash))
                .findFirst().orElse(null);
    }

    /**
     * Fields go into the canonical string in a fixed order, and provenance keys go in the order of
     * the map that is passed, which is sorted at both call sites. Candidate and context enter
     * through toString, so any change to those toString outputs changes every identity.
     */
    private static String identity(String source, Map<String, String> provenance, CandidateDescriptor candidate,
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact) {
        var out = new StringBuilder(1024);
        ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "sourceInstance", source);
        provenance.forEach((key, value) -> ContractValues.appendCanonical(out, "provenance." + key, value));
        ContractValues.appendCanonical(out, "candidateDescriptor", candidate.toString());
        ContractValues.appendCanonical(out, "exactContext", exact.toString());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    private static BoundaryAssessment result(ImportEligibility eligibility, KnowledgeEnvelope envelope,
            ApplicabilityAssessment applicability, String reason) {
        return new BoundaryAssessment(eligibility, envelope, applicability, List.of(reason));
    }

    /**
     * The comparison is exact and case-sensitive, so "client" is blocked; a null side returns
     * false.
     */
    private static boolean allowedSide(String side) {
        return "CLIENT".equals(side) || "INTEGRATED_SERVER".equals(side)
                || "DEDICATED_SERVER".equals(side) || "CROSS_SIDE".equals(side);
    }

    private static boolean validFingerprint(String value) {
        return value.matches("sha256:[0-9a-f]{64}");
    }

    private static String textOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The value is returned untrimmed; only blank or null values are rejected.
     */
    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(name + " is required");
        return value;
    }

    /**
     * The copy is sorted and unmodifiable, so later edits to the caller's map cannot change a
     * record or its identity.
     */
    private static SortedMap<String, String> immutableSorted(Map<String, String> values) {
        var copy = new TreeMap<String, String>();
        if (values != null) copy.putAll(values);
        return Collections.unmodifiableSortedMap(copy);
    }
}
