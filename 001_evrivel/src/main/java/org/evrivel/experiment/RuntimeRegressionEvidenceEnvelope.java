/*
 * Builds immutable, attribution-only runtime regression evidence once a governance preflight and a
 * regression signal are shown to agree. capture reruns BoundedRuntimeGovernancePreflight on the
 * runtime result and its key, and the supplied governance must equal that rerun before it hands
 * off to captureFacts. captureFacts checks every field of the review scope against the signal key.
 * It then requires four caller facts, each with a non-blank authority identity and a scope equal
 * to the key. The envelope identity is a SHA-256 over the signal, key and facts, and every
 * authority and write flag is false.
 */
package org.evrivel.experiment;

/** Immutable attribution-only runtime regression evidence produced after CLOSED governance preflight. */
public final class RuntimeRegressionEvidenceEnvelope {
    /**
     * EVIDENCE_READY comes only from the last return of captureFacts. INSUFFICIENT_EVIDENCE comes
     * only from a missing fact or identity, and every other rejection is BLOCKED. Each non-ready
     * result carries a null envelope.
     */
    public enum Status { EVIDENCE_READY, INSUFFICIENT_EVIDENCE, BLOCKED }

    /** Complete caller-authoritative facts accepted at the envelope boundary. */
    public record AuthoritativeFacts(
            RealTimeOptimizationBenchmarkLongitudinal.Key scope,
            SemanticVerdict correctness, String correctnessAuthorityIdentity,
            SafetyVerdict safety, String safetyAuthorityIdentity,
            TrustedStrategySurveillanceFacts.Health rollback,
            String rollbackAuthorityIdentity,
            TrustedStrategySurveillanceFacts.Health recovery,
            String recoveryAuthorityIdentity) {}

    /**
     * As built here, attributable is always true and the six authority and write flags are always
     * false. identity is "sha256:" followed by the hash of the joined material.
     */
    public record Envelope(String identity, String regressionSignalIdentity,
            RealTimeOptimizationBenchmarkLongitudinal.Key scope, boolean attributable,
            SemanticVerdict correctness, String correctnessAuthorityIdentity,
            SafetyVerdict safety, String safetyAuthorityIdentity,
            TrustedStrategySurveillanceFacts.Health rollback,
            String rollbackAuthorityIdentity,
            TrustedStrategySurveillanceFacts.Health recovery,
            String recoveryAuthorityIdentity,
            boolean authorityGranted, boolean persistenceWrite,
            boolean lifecycleWrite, boolean trustWrite,
            boolean quarantineWrite, boolean executionWrite) {}

    public record Result(Status status, Envelope envelope, String detail) {}

    public Result capture(BoundedRuntimeGovernancePreflight.Result governance,
            RuntimeLongitudinalStrategyProjectionRegressionSignalBridge.Result runtime,
            AuthoritativeFacts facts) {
        // The key is read before the preflight can be rerun, so a null at any level of the chain
        // returns BLOCKED instead of throwing.
        if (governance == null || runtime == null || runtime.signal() == null || runtime.signal().key() == null) {
            return blocked("runtime governance and signal required");
        }
        RealTimeOptimizationBenchmarkLongitudinal.Key key = runtime.signal().key();
        // Recomputes governance from the same runtime result and key, so a supplied governance
        // that differs from the recomputation fails the equals check below.
        BoundedRuntimeGovernancePreflight.Result recaptured =
                new BoundedRuntimeGovernancePreflight().evaluate(runtime, key, false);
        // The decision and scope checks are repeated inside captureFacts because that method is
        // public and can be reached without this recomputation.
        if (!governance.equals(recaptured)
                || governance.decision() != BoundedRuntimeGovernancePreflight.Decision.READY_FOR_BOUNDED_CORRECTIVE_REVIEW
                || governance.reviewScope() == null || !runtime.signal().attributable()) {
            return blocked("exact attributable corrective-review handoff required");
        }
        return captureFacts(governance, runtime.signal(), facts);
    }

    /** Shape-independent terminal bridge after exact authority-owned governance/runtime binding. */
    public Result captureFacts(BoundedRuntimeGovernancePreflight.Result governance,
            RealTimeOptimizationBenchmarkRegressionSignal.Result signal,
            AuthoritativeFacts facts) {
        // Only an attributable REGRESSION_SIGNAL with a key can proceed; any other signal value is
        // BLOCKED, not INSUFFICIENT_EVIDENCE.
        if (governance == null || signal == null || signal.key() == null
                || signal.signal() != RealTimeOptimizationBenchmarkRegressionSignal.Signal.REGRESSION_SIGNAL
                || !signal.attributable()) {
            return blocked("exact attributable regression facts required");
        }
        RealTimeOptimizationBenchmarkLongitudinal.Key key = signal.key();
        if (governance.decision() != BoundedRuntimeGovernancePreflight.Decision.READY_FOR_BOUNDED_CORRECTIVE_REVIEW
                || governance.reviewScope() == null) {
            return blocked("bounded corrective-review governance required");
        }
        BoundedRuntimeGovernancePreflight.ReviewScope scope = governance.reviewScope();
        // Each partition field of the review scope must match the signal key. The runtime side is
        // compared after mapping through RuntimeSideDomain.from, activity by reference, and the
        // rest with equals.
        if (!scope.regressionSignalIdentity().equals(signal.identity())
                || !scope.candidateId().value().equals(key.candidateId())
                || !scope.strategyIdentity().equals(key.strategyIdentity())
                || !scope.context().equals(key.canonicalContext())
                || scope.runtimeSide() != CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(key.runtimeSide())
                || scope.activity() != key.activity()
                || !scope.metricDomain().equals(key.metricDomain())) {
            return blocked("signal and governance partition mismatch");
        }
        // Missing facts are reported as INSUFFICIENT_EVIDENCE, not BLOCKED, so absent evidence can
        // be told apart from mismatched evidence. blank treats whitespace-only identities such as
        // " " as missing.
        if (facts == null || facts.correctness() == null || blank(facts.correctnessAuthorityIdentity())
                || facts.safety() == null || blank(facts.safetyAuthorityIdentity())
                || facts.rollback() == null || blank(facts.rollbackAuthorityIdentity())
                || facts.recovery() == null || blank(facts.recoveryAuthorityIdentity())) {
            return new Result(Status.INSUFFICIENT_EVIDENCE, null,
                    "all caller-authoritative facts and identities required");
        }
        // Runs after the completeness check, so a complete fact set scoped to another key is
        // BLOCKED.
        if (facts.scope() == null || !key.equals(facts.scope())) {
            return blocked("authoritative facts belong to another partition");
        }
        // Joins ten values with "|" in a fixed order using their string forms. The same signal,
        // key and facts therefore always produce the same identity, and any change to one value,
        // or to its string form, changes it.
        String material = signal.identity() + "|" + key + "|"
                + facts.correctness() + "|" + facts.correctnessAuthorityIdentity()
                + "|" + facts.safety() + "|" + facts.safetyAuthorityIdentity()
                + "|" + facts.rollback() + "|" + facts.rollbackAuthorityIdentity()
                + "|" + facts.recovery() + "|" + facts.recoveryAuthorityIdentity();
        Envelope envelope = new Envelope("sha256:" + ContractValues.sha256(material),
                signal.identity(), key, true, facts.correctness(), facts.correctnessAuthorityIdentity(),
                facts.safety(), facts.safetyAuthorityIdentity(), facts.rollback(), facts.rollbackAuthorityIdentity(),
                facts.recovery(), facts.recoveryAuthorityIdentity(), false, false, false, false, false, false);
        return new Result(Status.EVIDENCE_READY, envelope,
                "authority-neutral runtime regression evidence ready");
    }

    private static boolean blank(String value) { return value == null || value.isBlank(); }
    private static Result blocked(String detail) { return new Result(Status.BLOCKED, null, detail); }
}
