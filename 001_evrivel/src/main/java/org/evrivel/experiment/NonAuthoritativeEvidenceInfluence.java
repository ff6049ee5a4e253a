/*
 * Describes how federated evidence bears on a candidate that is already in the local selection.
 * The candidate comes from the context's first evidence entry and must appear in the selection for
 * the same generation and decision context. Each evidence entry is then assessed with the
 * multidimensional knowledge policy, and the resulting directions are folded into one status. The
 * returned Descriptor always reports that it changes no selection, creates nothing and grants no
 * trust.
 */
package org.evrivel.experiment;

import java.util.List;

/**
 * Descriptive-only influence assessment. It can only describe an exact
 * already-existing local candidate; it does not change the selection, create
 * candidates, or grant trust or authority.
 */
public final class NonAuthoritativeEvidenceInfluence {
    public enum Status {
        NO_INFLUENCE,
        SUPPORTS_EXISTING_LOCAL_CANDIDATE,
        CAUTIONS_EXISTING_LOCAL_CANDIDATE,
        MIXED_EXTERNAL_EVIDENCE,
        BLOCKED
    }

    public record Descriptor(Status status,
                             CandidateId candidateId,
                             FederatedSelectionEvidenceContext.Context context,
                             ExperimentSelection selection,
                             String detail) {
        /**
         * Constant false regardless of status, so callers cannot obtain authority from a
         * descriptor.
         */
        public boolean changesSelection() { return false; }
        public boolean createsCandidateOrOpportunity() { return false; }
        public boolean grantsTrustOrAuthority() { return false; }
    }

    public Descriptor assess(FederatedSelectionEvidenceContext.Context context, ExperimentSelection selection) {
        // Null inputs throw; a context that is not ready returns BLOCKED with a null candidate id
        // instead.
        if (context == null || selection == null) throw new IllegalArgumentException("inputs required");
        if (context.status() != FederatedSelectionEvidenceContext.Status.CONTEXT_READY) {
            return result(Status.BLOCKED, null, context, selection, "evidence context is not ready");
        }
        // Only the first evidence entry names the candidate. The match needs an equal coherent
        // generation, an equal current context identity, and that candidate among the selection's
        // assessments.
        String candidateText = context.hint().evidence().get(0).entry().candidateId();
        CandidateId candidateId = new CandidateId(candidateText);
        boolean selectionMatches = selection.coherentGeneration() == context.coherentGeneration()
            && selection.currentContextIdentity().equals(context.decisionContext().canonicalIdentity())
            && selection.assessments().stream().anyMatch(a -> a.candidateId().equals(candidateId));
        if (!selectionMatches) {
            return result(Status.BLOCKED, candidateId, context, selection,
                "local selection does not contain the exact contextualized candidate/generation");
        }
        MultidimensionalCandidateKnowledgePolicy policy = new MultidimensionalCandidateKnowledgePolicy();
        List<MultidimensionalCandidateKnowledgePolicy.Assessment> assessments = context.hint().evidence().stream()
            .map(e -> policy.assess(e.entry().knowledge())).toList();
        // Each entry's knowledge is assessed separately, and these flags record whether any entry
        // produced each direction.
        boolean positive = assessments.stream().anyMatch(a -> a.direction() == MultidimensionalCandidateKnowledgePolicy.Direction.SUPPORT);
        boolean negative = assessments.stream().anyMatch(a -> a.direction() == MultidimensionalCandidateKnowledgePolicy.Direction.CAUTION);
        boolean internallyMixed = assessments.stream().anyMatch(a -> a.direction() == MultidimensionalCandidateKnowledgePolicy.Direction.MIXED);
        // Any MIXED entry, or both SUPPORT and CAUTION present, gives MIXED_EXTERNAL_EVIDENCE; for
        // example, SUPPORT plus CAUTION yields MIXED, and SUPPORT alone yields SUPPORTS. Entries
        // with none of these directions give NO_INFLUENCE.
        Status status = internallyMixed || (positive && negative) ? Status.MIXED_EXTERNAL_EVIDENCE
            : positive ? Status.SUPPORTS_EXISTING_LOCAL_CANDIDATE
            : negative ? Status.CAUTIONS_EXISTING_LOCAL_CANDIDATE : Status.NO_INFLUENCE;
        return result(status, candidateId, context, selection,
            "multidimensional descriptive evidence direction only; selection remains unchanged");
    }

    private static Descriptor result(Status status, CandidateId id,
                                     FederatedSelectionEvidenceContext.Context context,
                                     ExperimentSelection selection, String detail) {
        return new Descriptor(status, id, context, selection, detail);
    }
}
