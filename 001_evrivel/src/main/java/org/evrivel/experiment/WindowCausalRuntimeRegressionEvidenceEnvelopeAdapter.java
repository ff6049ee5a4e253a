/*
 * Admits a modern causal regression into the runtime regression-evidence envelope only when the
 * supplied governance can be regenerated from its own inputs. The first capture checks that the
 * derived current facts are READY and scoped to the expected key, then passes their authoritative
 * facts to the second capture. The second capture null-checks the chain and re-runs the governance
 * preflight. It then requires the fresh result to equal the supplied governance and requires a
 * bounded-corrective-review decision with a review scope. Any refusal returns a BLOCKED result
 * with no payload.
 */
package org.evrivel.experiment;

/** Bridge from modern causal governance into the regression-evidence envelope.
 *  It accepts authority only after recapturing governance from the projection, signal, and
 *  expected longitudinal key. Current governance identity is not enough. */
public final class WindowCausalRuntimeRegressionEvidenceEnvelopeAdapter {
    public RuntimeRegressionEvidenceEnvelope.Result capture(
            WindowCausalRuntimeGovernancePreflightAdapter.Result governance,
            WindowCausalStrategyProjectionAdapter.Result projected,
            WindowCausalRegressionSignalBridge.Result regressed,
            RealTimeOptimizationBenchmarkLongitudinal.Key expectedKey,
            WindowBoundCurrentRegressionFactsBridge.Result currentFacts) {
        // The authoritative facts and the evidence facts must both exist and carry exactly the
        // expected key as scope, and a mismatch in either blocks. Only the authoritative facts are
        // passed on.
        if (currentFacts == null
                || currentFacts.status() != WindowBoundCurrentRegressionFactsBridge.Status.READY
                || currentFacts.authoritativeFacts() == null
                || currentFacts.evidenceFacts() == null
                || !expectedKey.equals(currentFacts.authoritativeFacts().scope())
                || !expectedKey.equals(currentFacts.evidenceFacts().scope())) {
            return blocked("derived current window regression facts required");
        }
        return capture(governance, projected, regressed, expectedKey,
                currentFacts.authoritativeFacts());
    }

    /** Deprecated overload taking caller-supplied facts instead of derived current facts. */
    @Deprecated
    public RuntimeRegressionEvidenceEnvelope.Result capture(
            WindowCausalRuntimeGovernancePreflightAdapter.Result governance,
            WindowCausalStrategyProjectionAdapter.Result projected,
            WindowCausalRegressionSignalBridge.Result regressed,
            RealTimeOptimizationBenchmarkLongitudinal.Key expectedKey,
            RuntimeRegressionEvidenceEnvelope.AuthoritativeFacts externalFacts) {
        if (governance == null
                || projected == null
                || regressed == null
                || expectedKey == null
                || governance.status()
                        != WindowCausalRuntimeGovernancePreflightAdapter.Status.EVALUATED
                || governance.governance() == null) {
            return blocked("complete modern governance chain required");
        }
        // The reference is a fresh preflight, not the caller's copy. If the projection or
        // regression changed after the governance was computed, the regenerated governance differs
        // and the call blocks.
        var recaptured = new WindowCausalRuntimeGovernancePreflightAdapter().evaluate(
                projected, regressed, expectedKey, false);
        if (recaptured.status()
                        != WindowCausalRuntimeGovernancePreflightAdapter.Status.EVALUATED
                || !recaptured.governance().equals(governance.governance())) {
            // A governance summary/identity is insufficient proof; exact inputs
            // must regenerate the same governance.
            return blocked("modern governance does not recapture exact projection and regression");
        }
        // Recapture alone is not enough: an equal governance whose decision is anything but the
        // ready state still blocks.
        var decision = governance.governance().decision();
        if (decision
                        != BoundedRuntimeGovernancePreflight.Decision.READY_FOR_BOUNDED_CORRECTIVE_REVIEW
                || governance.governance().reviewScope() == null) {
            return blocked("modern regression is not ready for bounded corrective review");
        }
        return new RuntimeRegressionEvidenceEnvelope().captureFacts(
                governance.governance(), regressed.signal(), externalFacts);
    }

    private static RuntimeRegressionEvidenceEnvelope.Result blocked(String detail) {
        return new RuntimeRegressionEvidenceEnvelope.Result(
                RuntimeRegressionEvidenceEnvelope.Status.BLOCKED, null, detail);
    }
}
