/*
 * Packages a closed surveillance observation and its payload facts into a hashed evidence
 * envelope. It does so only after the window, provenance and ownership definition agree field by
 * field and the window's owner still validates against the live owner registry. PayloadFacts and
 * Envelope each recompute their canonical text in their constructors and reject any instance whose
 * stored canonical form or sha256 identity differs. bind links the two: the facts' payload hash
 * must equal the one recorded in provenance, and the envelope's canonical form includes the facts'
 * identity. bind sets all four write flags false.
 */
package org.evrivel.experiment;

/** Binds one completed observation to exact surveillance evidence. */
public final class BoundSurveillanceEvidenceAdapter {
    public enum Status { BOUND_EVIDENCE_READY, BLOCKED }

    /**
     * Exact payload facts with their authorities, canonical form and content identity.
     */
    public record PayloadFacts(
            RealTimeOptimizationBenchmarkLongitudinal.Key scope,
            String regressionSignalIdentity,
            TrustedStrategySurveillanceFacts.Signal signal,
            SemanticVerdict correctness,
            SafetyVerdict safety,
            TrustedStrategySurveillanceFacts.Health rollback,
            TrustedStrategySurveillanceFacts.Health recovery,
            boolean causal,
            boolean fresh,
            String correctnessAuthority,
            String safetyAuthority,
            String rollbackAuthority,
            String recoveryAuthority,
            String signalAuthority,
            String causalityAuthority,
            String freshnessAuthority,
            String canonicalForm,
            String identity) {
        /**
         * Runs on every construction, including create, so a hand-built instance must supply the
         * exact canonical form and its "sha256:"-prefixed hash. Canonicalization runs before the
         * null checks, which works because String.valueOf renders null as "null"; the String
         * fields are not null-checked and canonicalize as that text.
         */
        public PayloadFacts {
            String p = BoundSurveillanceEvidenceAdapter.canonical(scope, regressionSignalIdentity, signal,
                    correctness, safety, rollback, recovery, causal, fresh,
                    correctnessAuthority, safetyAuthority, rollbackAuthority, recoveryAuthority,
                    signalAuthority, causalityAuthority, freshnessAuthority);
            if (scope == null || signal == null || correctness == null || safety == null
                    || rollback == null || recovery == null || !p.equals(canonicalForm)
                    || !("sha256:" + ContractValues.sha256(p)).equals(identity)) {
                throw new IllegalArgumentException("bound surveillance payload facts mismatch");
            }
        }
        /**
         * Computes the canonical form and identity so callers need not. The array order must match
         * the compact constructor's argument order, because keys v0 to v15 are assigned by
         * position and any reorder would fail the identity check.
         */
        public static PayloadFacts create(RealTimeOptimizationBenchmarkLongitudinal.Key scope,
                String regressionSignalIdentity, TrustedStrategySurveillanceFacts.Signal signal,
                SemanticVerdict correctness, SafetyVerdict safety,
                TrustedStrategySurveillanceFacts.Health rollback,
                TrustedStrategySurveillanceFacts.Health recovery, boolean causal,
                boolean fresh, String correctnessAuthority, String safetyAuthority,
                String rollbackAuthority, String recoveryAuthority, String signalAuthority,
                String causalityAuthority, String freshnessAuthority) {
            Object[] v = {scope, regressionSignalIdentity, signal, correctness, safety, rollback, recovery,
                    causal, fresh, correctnessAuthority, safetyAuthority, rollbackAuthority,
                    recoveryAuthority, signalAuthority, causalityAuthority, freshnessAuthority};
            String p = BoundSurveillanceEvidenceAdapter.canonical(v);
            return new PayloadFacts(scope, regressionSignalIdentity, signal, correctness, safety, rollback,
                    recovery, causal, fresh, correctnessAuthority, safetyAuthority,
                    rollbackAuthority, recoveryAuthority, signalAuthority, causalityAuthority,
                    freshnessAuthority, p, "sha256:" + ContractValues.sha256(p));
        }
        /** The payload hash is the content identity of these facts. */
        public String payloadHash() { return identity; }
    }

    /** Envelope binding the payload facts to the observation, window and owner authority chain. */
    public record Envelope(
            String payloadHash,
            String observationProvenanceIdentity,
            String windowIdentity,
            String ownerIdentity,
            String definitionIdentity,
            long leaseGeneration,
            String trustReceiptIdentity,
            String trustRequestIdentity,
            String runtimeIdentity,
            TrustedStrategySurveillanceFacts.Evidence legacyEvidence,
            String payloadFactsIdentity,
            String canonicalForm,
            String identity,
            boolean persisted,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean revocationWrite) {
        /**
         * legacyEvidence must be non-null because its identity is read here. Only that identity,
         * at position v9, enters the canonical form, not the evidence object itself.
         */
        public Envelope {
            String p = BoundSurveillanceEvidenceAdapter.canonical(payloadHash, observationProvenanceIdentity,
                    windowIdentity, ownerIdentity, definitionIdentity, leaseGeneration,
                    trustReceiptIdentity, trustRequestIdentity, runtimeIdentity,
                    legacyEvidence.identity(), payloadFactsIdentity);
            // Unlike PayloadFacts, no field is null-checked; only the canonical text and its hash
            // must match.
            if (!p.equals(canonicalForm)
                    || !("sha256:" + ContractValues.sha256(p)).equals(identity)) {
                throw new IllegalArgumentException("bound evidence envelope mismatch");
            }
        }
    }

    /**
     * envelope is null exactly when status is BLOCKED.
     */
    public record Result(Status status, Envelope envelope, String detail) {}

    /** Binds only when the exact completed observation still belongs to the exact authority. */
    public Result bind(
            SurveillanceObservationWindowStateMachine.Result completed,
            SurveillanceOwnershipContracts.OwnershipDefinition definition,
            PayloadFacts facts,
            SurveillanceLiveOwnerRegistry owners,
            SurveillanceOwnershipDefinitionStore store,
            GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current) {
        // Only a CLOSED observation with both a window and provenance can be bound; these null
        // checks come first because every later step dereferences these arguments.
        if (completed == null
                || completed.status() != SurveillanceObservationWindowStateMachine.Status.CLOSED
                || completed.window() == null
                || completed.provenance() == null
                || definition == null
                || facts == null
                || owners == null
                || store == null
                || current == null) {
            return blocked("completed exact observation required");
        }
        SurveillanceObservationWindowStateMachine.Window window = completed.window();
        SurveillanceOwnershipContracts.ObservationProvenance provenance =
                completed.provenance();
        RealTimeOptimizationBenchmarkLongitudinal.Key key = facts.scope();
        // Validates the window's owner against the current bundle and definition store, so an
        // owner that is no longer live fails here even when the window itself matches.
        SurveillanceLiveOwnerRegistry.Result validation =
                owners.validateForCallback(window.ownerIdentity(), current, store);
        // Every link must agree: the definition with the window and provenance, the lease
        // generation across window and provenance, the trust receipt and request, and the key's
        // candidate, strategy, context and runtime side. The window's runtime must match the live
        // owner, and the facts' hash must match the provenance payload hash. Short-circuit order
        // null-checks validation.owner() before its runtime identity is read.
        if (validation.status() != SurveillanceLiveOwnerRegistry.Status.CALLBACK_VALID
                || validation.owner() == null
                || !definition.identity().equals(window.definitionIdentity())
                || !definition.identity().equals(provenance.definitionIdentity())
                || window.leaseGeneration() != provenance.leaseGeneration()
                || !definition.trustReceiptIdentity().equals(provenance.trustReceiptIdentity())
                || !definition.trustRequestIdentity().equals(provenance.trustRequestIdentity())
                || !definition.candidateId().equals(key.candidateId())
                || !definition.strategyIdentity().equals(key.strategyIdentity())
                || !definition.context().equals(key.canonicalContext())
                || !definition.runtimeSide().equals(key.runtimeSide())
                || !window.runtimeIdentity().equals(validation.owner().runtimeIdentity())
                || !facts.payloadHash().equals(provenance.evidencePayloadHash())) {
            return blocked("payload, window or live owner binding mismatch");
        }
        // Maps the key's runtime side string into the domain that the evidence record needs;
        // UNKNOWN means no mapping exists.
        var side = CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(
                key.runtimeSide());
        if (side == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) {
            return blocked("runtime side cannot map to surveillance evidence");
        }
        // The evidence takes the key's candidate and context, the mapped side and the fact values;
        // none of the facts' authority strings are passed to it.
        TrustedStrategySurveillanceFacts.Evidence evidence =
                TrustedStrategySurveillanceFacts.Evidence.create(
                        key.candidateId(),
                        key.canonicalContext(),
                        side,
                        facts.signal(),
                        facts.correctness(),
                        facts.safety(),
                        facts.rollback(),
                        facts.recovery(),
                        facts.causal(),
                        facts.fresh());
        // The array doubles as the envelope's constructor arguments, so its order must match the
        // Envelope constructor's canonical call. window.leaseGeneration() is boxed to Long here
        // and unboxed by the cast below.
        Object[] v = {facts.payloadHash(), provenance.identity(), window.identity(),
                window.ownerIdentity(), definition.identity(), window.leaseGeneration(),
                definition.trustReceiptIdentity(), definition.trustRequestIdentity(),
                window.runtimeIdentity(), evidence.identity(), facts.identity()};
        String p = canonical(v);
        // Passes evidence itself in the v9 slot; the constructor recomputes the canonical text
        // from evidence.identity(), which yields the same p and hash, so the check passes.
        Envelope envelope = new Envelope(
                (String) v[0], (String) v[1], (String) v[2], (String) v[3], (String) v[4],
                (Long) v[5], (String) v[6], (String) v[7], (String) v[8],
                evidence, (String) v[10], p, "sha256:" + ContractValues.sha256(p),
                false, false, false, false);
        return new Result(Status.BOUND_EVIDENCE_READY, envelope,
                "completed observation payload bound to current owner");
    }

    private static Result blocked(String d) { return new Result(Status.BLOCKED, null, d); }
    /**
     * Each value is rendered with String.valueOf and keyed by its position after the versioned
     * prefix. For example, three values produce keys v0, v1 and v2, so the argument order is part
     * of the identity.
     */
    private static String canonical(Object... v) {
        StringBuilder b = new StringBuilder("bound-surveillance-evidence-v1|");
        for (int i = 0; i < v.length; i++) {
            ContractValues.appendCanonical(b, "v" + i, String.valueOf(v[i]));
        }
        return b.toString();
    }
}
