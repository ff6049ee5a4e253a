/*
 * Captures the evidence for deciding what happens to a quarantined parent candidate once a child
 * repair exists, and seals it with a canonical string and a SHA-256 identity. capture derives the
 * supersession coverage from the child's trusted scope and builds the canonical form from 34
 * ordered values. It passes both to the canonical constructor, which recomputes the form and
 * rejects any record whose stored form or identity disagrees. A record built by hand must
 * therefore carry exactly the form and hash that capture would produce.
 */
package org.evrivel.experiment;

import java.util.List;

/** Captured source/session/reload-bound disposition evidence. */
public record QuarantinedParentDispositionFacts(CandidateId parent, CandidateId child, String lineageIdentity,
                                                String correctiveRegistrationIdentity, String parentStrategyIdentity,
                                                String parentFingerprint, String childStrategyIdentity,
                                                String childFingerprint, String quarantineRequestIdentity,
                                                String quarantineProvenance, String trustRequestIdentity,
                                                String trustProvenance, String parentEvidenceSetIdentity, String childEvidenceSetIdentity,
                                                CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
                                                CandidateLifecycleSnapshot.CandidateDisposition childDisposition,
                                                TrustedAuthorityScope childTrustedScope,
                                                ParentSupersessionScope coverage, boolean exactLineage, boolean registryHealthy,
                                                boolean specsUnchanged, boolean bindingValid, boolean applicabilityValid,
                                                boolean correctnessHealthy, boolean safetyHealthy, boolean childLateRegression,
                                                boolean foreignEvidence, boolean freshContext, boolean sourceCurrent,
                                                boolean sessionCurrent, boolean reloadCurrent, boolean parentOwnNewEvidence,
                                                boolean historicalCauseNoLongerApplies, String parentNegativeHistory,
                                                String canonicalForm, String identity) {
    // Validation runs on every construction, including the one in capture, so no instance exists
    // whose canonical form or identity differs from its components.
    public QuarantinedParentDispositionFacts {
        // Only these six object components are null-checked. A null String component is accepted
        // and enters the canonical form as the text "null" through String.valueOf.
        if (parent == null || child == null || parentDisposition == null || childDisposition == null || childTrustedScope == null || coverage == null) throw new IllegalArgumentException("complete disposition facts required");
        // This value order must match the array in capture exactly, because keys are positional
        // (v0 to v33). Moving, adding or dropping one value here without the same change there
        // makes every capture fail the identity check. The scope and the coverage contribute only
        // their identity strings.
        final var c = canonical(parent, child, lineageIdentity, correctiveRegistrationIdentity, parentStrategyIdentity, parentFingerprint,
                childStrategyIdentity, childFingerprint, quarantineRequestIdentity, quarantineProvenance, trustRequestIdentity, trustProvenance,
                parentEvidenceSetIdentity, childEvidenceSetIdentity, parentDisposition,
                childDisposition, childTrustedScope.identity(), coverage.identity(), exactLineage, registryHealthy, specsUnchanged,
                bindingValid, applicabilityValid, correctnessHealthy, safetyHealthy, childLateRegression, foreignEvidence, freshContext,
                sourceCurrent, sessionCurrent, reloadCurrent, parentOwnNewEvidence, historicalCauseNoLongerApplies, parentNegativeHistory);
        // The stored form must equal the recomputed one, and the identity must be the prefix
        // "sha256:" followed by the hash of that same form.
        if (!c.equals(canonicalForm) || !("sha256:"+ContractValues.sha256(c)).equals(identity)) throw new IllegalArgumentException("facts identity mismatch");
    }
    // Builds a sealed fact record from raw observations. The caller supplies the harmful scopes
    // and the trusted scope, and coverage is computed here rather than passed in. scope must be
    // non-null, because its health is read before the constructor's null check runs.
    public static QuarantinedParentDispositionFacts capture(CandidateId parent, CandidateId child, String lineage, String registration,
                                                            String parentStrategy, String parentFingerprint, String childStrategy,
                                                            String childFingerprint, String quarantineRequest, String quarantineProvenance,
                                                            String trustRequest, String trustProvenance, String parentEvidence,
                                                            String childEvidence, CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
                                                            CandidateLifecycleSnapshot.CandidateDisposition childDisposition,
                                                            TrustedAuthorityScope scope, List<String> harmfulScopes,
                                                            boolean exactLineage, boolean registryHealthy, boolean specsUnchanged,
                                                            boolean bindingValid, boolean applicabilityValid, boolean correctnessHealthy,
                                                            boolean safetyHealthy, boolean childLateRegression, boolean foreignEvidence,
                                                            boolean freshContext, boolean sourceCurrent, boolean sessionCurrent, boolean reloadCurrent,
                                                            boolean parentOwnNewEvidence, boolean historicalCauseNoLongerApplies,
                                                            String negativeHistory) {
        // Coverage comes only from the captured trusted scope, and only when its health is known.
        final var covered = scope.health()==TrustedAuthorityScope.Health.KNOWN?List.of(scope.effectiveScope()):List.<String>of();
        // Only the assessed coverage's identity enters the canonical form. The whole object is
        // stored in the record so that later readers can use its health and scope lists.
        final var coverage = ParentSupersessionScope.assess(harmfulScopes, covered);
        // Booleans are boxed and rendered by String.valueOf, so exactLineage=true becomes the text
        // "true" under its positional key.
        final var values = new Object[]{parent, child, lineage, registration, parentStrategy, parentFingerprint, childStrategy, childFingerprint,
                quarantineRequest, quarantineProvenance, trustRequest, trustProvenance, parentEvidence, childEvidence, parentDisposition, childDisposition,
                scope.identity(), coverage.identity(), exactLineage, registryHealthy, specsUnchanged, bindingValid, applicabilityValid,
                correctnessHealthy, safetyHealthy, childLateRegression, foreignEvidence, freshContext, sourceCurrent, sessionCurrent,
                reloadCurrent, parentOwnNewEvidence, historicalCauseNoLongerApplies, negativeHistory};
        final var c = canonical(values);
        // The identity passed here is derived from the same string c, so the constructor's
        // recomputation matches as long as the two value orders agree.
        return new QuarantinedParentDispositionFacts(parent, child, lineage, registration, parentStrategy, parentFingerprint, childStrategy,
                childFingerprint, quarantineRequest, quarantineProvenance, trustRequest, trustProvenance, parentEvidence, childEvidence,
                parentDisposition, childDisposition, scope,
                coverage, exactLineage, registryHealthy, specsUnchanged, bindingValid, applicabilityValid, correctnessHealthy, safetyHealthy,
                childLateRegression, foreignEvidence, freshContext, sourceCurrent, sessionCurrent, reloadCurrent, parentOwnNewEvidence,
                historicalCauseNoLongerApplies, negativeHistory, c, "sha256:"+ContractValues.sha256(c));
    }
    // Starts from a fixed versioned prefix, then appends each value through
    // ContractValues.appendCanonical under the key "v" plus its index. For a 34-value call the
    // keys run from v0 to v33.
    private static String canonical(Object... v) { final var b=new StringBuilder("quarantined-parent-disposition-facts-v1|"); for(int i=0;i<v.length;i++) ContractValues.appendCanonical(b,"v"+i,String.valueOf(v[i])); return b.toString(); }
}
