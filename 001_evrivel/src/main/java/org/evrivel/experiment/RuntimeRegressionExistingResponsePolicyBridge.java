/*
 * Chooses a regression response from surveillance evidence and reports it without committing
 * anything. evaluate requires all five inputs, replays the surveillance preflight from the adapted
 * evidence, envelope and surveillance facts, and requires it to equal the supplied one. The
 * response facts must then bind to the same surveillance facts, policy result, assessment identity
 * and evidence identity before TrustedStrategyRegressionResponsePolicy decides. The decision maps
 * to a Status, provenance is copied from the envelope and evidence, and the identity hashes
 * response, provenance and status. Every write flag is false.
 */
package org.evrivel.experiment;

/** Existing-owner regression-response terminal bridge.  It selects a response only. */
public final class RuntimeRegressionExistingResponsePolicyBridge {
    public enum Status { NO_RESPONSE_REQUIRED,
            READY_FOR_EXISTING_REVOCATION_OR_QUARANTINE_COMMIT,
            INSUFFICIENT, BLOCKED }

    /**
     * Ties a response back to its regression signal, evidence envelope, surveillance evidence,
     * surveillance preflight, activity and metric domain.
     */
    public record Provenance(String regressionSignalIdentity,
            String envelopeIdentity, String surveillanceEvidenceIdentity,
            String surveillancePreflightIdentity,
            RealTimeOptimizationBenchmarkObservationContract.Activity activity,
            String metricDomain) {}

    public record Result(Status status, String identity,
            TrustedStrategyRegressionResponsePolicy.Result response,
            Provenance provenance,
            boolean revocationWrite, boolean quarantineWrite,
            boolean lifecycleWrite, boolean executionWrite, String detail) {}

    public Result evaluate(
            RuntimeRegressionSurveillancePolicyPreflight.Result surveillance,
            RuntimeRegressionSurveillanceEvidenceAdapter.Result adapted,
            RuntimeRegressionEvidenceEnvelope.Result source,
            TrustedStrategySurveillanceFacts surveillanceFacts,
            TrustedStrategyRegressionResponseFacts responseFacts) {
        // Missing inputs count as INSUFFICIENT rather than BLOCKED.
        if (surveillance == null || adapted == null || source == null
                || surveillanceFacts == null || responseFacts == null) {
            return insufficient("complete response facts required");
        }
        // Checked before BLOCKED, so an insufficient surveillance result is reported as
        // INSUFFICIENT even when the adapted evidence or envelope is missing.
        if (surveillance.status()
                == RuntimeRegressionSurveillancePolicyPreflight.Status.INSUFFICIENT) {
            return insufficient("surveillance evidence insufficient");
        }
        if (surveillance.status()
                == RuntimeRegressionSurveillancePolicyPreflight.Status.BLOCKED
                || adapted.adapted() == null || source.envelope() == null) {
            return blocked("blocked or incomplete surveillance chain");
        }
        // Rebuilds the preflight from its own inputs; any difference from the supplied result is
        // treated as tampering.
        RuntimeRegressionSurveillancePolicyPreflight.Result recaptured =
                new RuntimeRegressionSurveillancePolicyPreflight().evaluate(
                adapted, source, surveillanceFacts);
        if (!surveillance.equals(recaptured)) {
            return blocked("surveillance policy preflight or runtime provenance tampered");
        }
        RuntimeRegressionSurveillanceEvidenceAdapter.Adapted adaptedEvidence =
                adapted.adapted();
        RuntimeRegressionEvidenceEnvelope.Envelope envelope = source.envelope();
        // The adapted evidence identity must equal both the current and the expected evidence
        // identities, so those two must also agree. runtimeSideExact must be true.
        if (!responseFacts.surveillanceFacts().equals(surveillanceFacts)
                || !responseFacts.surveillanceResult().equals(
                surveillance.policyResult())
                || !responseFacts.expectedAssessmentIdentity().equals(
                surveillance.policyResult().assessmentIdentity())
                || !responseFacts.currentEvidenceIdentity().equals(
                adaptedEvidence.identity())
                || !responseFacts.expectedEvidenceIdentity().equals(
                adaptedEvidence.identity())
                || !responseFacts.runtimeSideExact()) {
            return blocked("response facts do not bind exact surveillance and runtime evidence");
        }
        TrustedStrategyRegressionResponsePolicy.Result response =
                new TrustedStrategyRegressionResponsePolicy().evaluate(responseFacts);
        // The switch has no default, so a new decision constant stops compilation until it is
        // mapped. Both eligible gates map to one status, and response.decision() still tells them
        // apart.
        Status status = switch (response.decision()) {
            case ELIGIBLE_FOR_SCOPE_TRUST_REVOCATION_GATE,
                    ELIGIBLE_FOR_QUARANTINE_GATE ->
                Status.READY_FOR_EXISTING_REVOCATION_OR_QUARANTINE_COMMIT;
            case RETAIN_TRUST, NO_ACTION -> Status.NO_RESPONSE_REQUIRED;
            case NEEDS_MORE_EVIDENCE -> Status.INSUFFICIENT;
            case BLOCKED -> Status.BLOCKED;
        };
        Provenance provenance = new Provenance(envelope.regressionSignalIdentity(),
                envelope.identity(), adaptedEvidence.evidence().identity(),
                surveillance.identity(), envelope.scope().activity(),
                envelope.scope().metricDomain());
        // Provenance enters the hash through its record string form, which includes every
        // component. For given response, provenance and status the identity is therefore always
        // the same.
        String identity = "sha256:" + ContractValues.sha256(
                response.responseIdentity() + "|" + provenance + "|" + status);
        return new Result(status, identity, response, provenance,
                false, false, false, false,
                "CLOSED regression response policy evaluated without commit");
    }

    /**
     * Failures carry an empty identity and null response and provenance, with all write flags
     * false.
     */
    private static Result insufficient(String detail) {
        return new Result(Status.INSUFFICIENT, "", null, null, false, false,
                false, false, detail);
    }
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, "", null, null, false, false,
                false, false, detail);
    }
}
