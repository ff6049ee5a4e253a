/*
 * Classifies each selection evidence hint against the current decision context and a coherent
 * input snapshot, giving one Context per hint key. contextualize walks the hints map and hands
 * each hint to one. one runs its checks in a fixed order: the hint's own status, then whether
 * coherent inputs are present, then whether all evidence names one candidate/context that matches
 * the referent and exists in coherent knowledge, then per-entry applicability. Each Context
 * records the snapshot's generation id, and its three capability flags are constant false.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class FederatedSelectionEvidenceContext {
    /**
     * CONTEXT_READY needs every check in one to pass. HINT_NOT_ACTIONABLE echoes an upstream
     * BLOCKED or NOT_ELIGIBLE hint, BLOCKED means coherent inputs are missing, and
     * HINT_CONTEXT_MISMATCH covers identity or applicability failures.
     */
    public enum Status { CONTEXT_READY, HINT_CONTEXT_MISMATCH, HINT_NOT_ACTIONABLE, BLOCKED }

    public record Context(String referent, Status status, SelectionEvidenceHintInput.Hint hint,
                          CurrentDecisionContext decisionContext, long coherentGeneration, String detail) {
        /**
         * These flags return false whatever the status, CONTEXT_READY included.
         */
        public boolean createsCandidateKnowledge() { return false; }
        public boolean createsSelectionSignals() { return false; }
        public boolean grantsProductiveAuthority() { return false; }
    }

    public record Result(Map<String, Context> contexts) {
        /**
         * Copying into a TreeMap sorts iteration by key and detaches the result from the caller's
         * map before wrapping it read-only.
         */
        public Result { contexts = Collections.unmodifiableMap(new TreeMap<>(contexts)); }
        public boolean grantsProductiveAuthority() { return false; }
    }

    public Result contextualize(SelectionEvidenceHintInput.Result hints,
                                CurrentDecisionContext current, CoherentDecisionInputSnapshot coherent) {
        // All three inputs are required even when hints is empty and no Context would be built.
        if (hints == null || current == null || coherent == null) {
            throw new IllegalArgumentException("hints, current, and coherent inputs are required");
        }
        TreeMap<String, Context> out = new TreeMap<>();
        // Each hint key maps to exactly one Context, so failing hints stay in the result with
        // their status instead of being dropped.
        hints.hints().forEach((key, hint) -> out.put(key, one(hint, current, coherent)));
        return new Result(out);
    }

    private static Context one(SelectionEvidenceHintInput.Hint hint, CurrentDecisionContext current,
                               CoherentDecisionInputSnapshot coherent) {
        // Checked first, so an upstream-blocked hint reports HINT_NOT_ACTIONABLE even when
        // coherent inputs are also missing.
        if (hint.status() == SelectionEvidenceHintInput.Status.BLOCKED
                || hint.status() == SelectionEvidenceHintInput.Status.NOT_ELIGIBLE) {
            return result(hint, Status.HINT_NOT_ACTIONABLE, current, coherent,
                    "conflict, insufficiency, or no influence cannot contextualize selection");
        }
        // Empty evidence counts as BLOCKED here, which is what makes the get(0) calls below safe.
        if (!coherent.ready() || coherent.knowledge() == null
                || current.environment() == null || current.target() == null || hint.evidence().isEmpty()) {
            return result(hint, Status.BLOCKED, current, coherent, "coherent local decision inputs are unavailable");
        }
        // The first evidence entry fixes the candidate and context key that every other entry must
        // repeat.
        String candidateId = hint.evidence().get(0).entry().candidateId();
        String contextKey = hint.evidence().get(0).entry().contextKey();
        boolean consistent = hint.evidence().stream().allMatch(value ->
                candidateId.equals(value.entry().candidateId())
                        && contextKey.equals(value.entry().contextKey()));
        // The referent must be exactly "candidateId|contextKey". For candidate "c1" and context
        // "k2" only "c1|k2" passes.
        if (!consistent || !hint.referent().equals(candidateId + "|" + contextKey)
                || !coherent.knowledge().candidates().containsKey(candidateId)) {
            return result(hint, Status.HINT_CONTEXT_MISMATCH, current, coherent,
                    "hint referent is not an existing coherent local candidate/context");
        }
        ContextApplicabilityMatcher matcher = new ContextApplicabilityMatcher();
        EnvironmentKnowledgeTransferAssessment transferAssessment =
                new EnvironmentKnowledgeTransferAssessment();
        // Every evidence entry must pass. EXACT or STRONG_MATCH always passes. A weaker match
        // passes only for imported external knowledge whose transfer assessment returns
        // TRANSFER_HINT, so a single local weak entry fails the whole hint.
        boolean applicable = hint.evidence().stream().allMatch(value -> {
            var knowledge = value.entry().knowledge();
            ApplicabilityAssessment verified = matcher.assess(current, knowledge.environmentDescriptor(),
                    knowledge.targetDescriptor(), knowledge.contextRichness());
            ApplicabilityClassification classification = verified.classification();
            if (classification == ApplicabilityClassification.EXACT
                    || classification == ApplicabilityClassification.STRONG_MATCH) {
                return true;
            }
            if (value.entry().origin() != FederatedKnowledgeView.Origin.IMPORTED_EXTERNAL_KNOWLEDGE) {
                return false;
            }
            EnvironmentKnowledgeTransferAssessment.Result verifiedTransfer =
                    transferAssessment.assess(current, knowledge.environmentDescriptor(),
                            knowledge.targetDescriptor(), knowledge.contextRichness());
            return verifiedTransfer.status()
                    == EnvironmentKnowledgeTransferAssessment.Status.TRANSFER_HINT;
        });
        if (!applicable) {
            return result(hint, Status.HINT_CONTEXT_MISMATCH, current, coherent,
                    "hint side/runtime/target is incompatible or hierarchy transfer is not proven");
        }
        return result(hint, Status.CONTEXT_READY, current, coherent,
                "non-authoritative evidence hint contextualized; local selection gates remain authoritative");
    }

    private static Context result(SelectionEvidenceHintInput.Hint hint, Status status,
                                  CurrentDecisionContext current, CoherentDecisionInputSnapshot coherent, String detail) {
        // The snapshot's generationId is stored even for BLOCKED contexts created because the
        // snapshot was not ready.
        return new Context(hint.referent(), status, hint, current, coherent.generationId(), detail);
    }
}
