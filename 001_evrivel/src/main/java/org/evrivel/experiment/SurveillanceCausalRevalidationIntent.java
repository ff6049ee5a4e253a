/*
 * Holds a hashed, non-authoritative request to causally revalidate a surveillance variation, built
 * from a regression qualification envelope. The static factory copies the envelope's facts and the
 * varied metric names, computes the content identity with the private identity helper, and passes
 * every authority and write flag as false. The compact constructor then re-derives that identity
 * from the stored fields and rejects any record whose identity, flags or counters do not match. So
 * a direct constructor call can only succeed with the exact identity that create would compute for
 * the same facts.
 */
package org.evrivel.experiment;

import java.util.List;

/**
 * The identity covers the envelope identities, the runtime coordinates, the comparison count, the
 * metric list and the reason. It does not cover definitionIdentity, ownerIdentity,
 * leaseGeneration, observedTarget or the boolean flags, so two intents can share an identity while
 * differing in those fields.
 */
public record SurveillanceCausalRevalidationIntent(
        String identity, String qualificationEnvelopeIdentity,
        String latestEvidenceRecordIdentity, String latestComparisonIdentity,
        String definitionIdentity, String ownerIdentity, long leaseGeneration,
        String candidateId, String registrationIdentity, String context,
        String runtimeSide, String scopeIdentity, long serverSessionId,
        long reloadEpoch, String runtimeIdentity, String observedTarget,
        int comparisonCount, List<String> observedMetricIdentities,
        String reason, boolean causalAuthorityGranted,
        boolean admissionRequested, boolean experimentStarted,
        boolean regressionClassified, boolean lifecycleWrite,
        boolean trustWrite, boolean executionWrite) {
    /**
     * create always stamps this reason, but the constructor accepts any non-blank reason, provided
     * the identity was hashed with that same reason.
     */
    public static final String REASON =
            "SURVEILLANCE_LONGITUDINAL_VARIATION_REQUIRES_CAUSAL_REVALIDATION";
    /**
     * Validation order matters: fields are normalised first, then the numeric and flag rules are
     * checked, then each metric, and the identity comparison runs last over the normalised values.
     */
    public SurveillanceCausalRevalidationIntent {
        identity = ContractValues.requireText(identity, "causal revalidation intent identity");
        qualificationEnvelopeIdentity = ContractValues.requireText(qualificationEnvelopeIdentity, "qualification envelope identity");
        latestEvidenceRecordIdentity = ContractValues.requireText(latestEvidenceRecordIdentity, "latest evidence record identity");
        latestComparisonIdentity = ContractValues.requireText(latestComparisonIdentity, "latest comparison identity");
        definitionIdentity = ContractValues.requireText(definitionIdentity, "definition identity");
        ownerIdentity = ContractValues.requireText(ownerIdentity, "owner identity");
        candidateId = ContractValues.requireText(candidateId, "candidateId");
        registrationIdentity = ContractValues.requireText(registrationIdentity, "registration identity");
        context = ContractValues.requireText(context, "context");
        runtimeSide = ContractValues.requireText(runtimeSide, "runtime side");
        scopeIdentity = ContractValues.requireText(scopeIdentity, "scope identity");
        runtimeIdentity = ContractValues.requireText(runtimeIdentity, "runtime identity");
        // A null target becomes an empty string rather than an error; the target is never hashed,
        // so this normalisation cannot affect the identity check.
        observedTarget = observedTarget == null ? "" : observedTarget;
        reason = ContractValues.requireText(reason, "causal revalidation reason");
        // List.copyOf makes the list unmodifiable and throws on null elements. A null list becomes
        // empty here only to be rejected by the isEmpty check below.
        observedMetricIdentities = List.copyOf(observedMetricIdentities == null
                ? List.of() : observedMetricIdentities);
        // Rejects a negative lease generation or reload epoch, a server session id of zero or
        // less, and a comparison count below one. For example, serverSessionId 0 or
        // comparisonCount 0 fails. Any authority or write flag set to true also fails.
        if (leaseGeneration < 0 || serverSessionId <= 0 || reloadEpoch < 0
                || comparisonCount < 1 || observedMetricIdentities.isEmpty()
                || causalAuthorityGranted || admissionRequested
                || experimentStarted || regressionClassified || lifecycleWrite
                || trustWrite || executionWrite) {
            throw new IllegalArgumentException(
                    "authority-neutral causal revalidation intent required");
        }
        // Each metric name must itself be non-blank; an entry that is only whitespace or empty is
        // refused here, after the list-level checks.
        for (String metric : observedMetricIdentities) {
            ContractValues.requireText(metric, "observed metric identity");
        }
        // The identity is recomputed from the same fields in the same order as in create, so any
        // edited field or reordered metric list produces a mismatch.
        String expected = identity(qualificationEnvelopeIdentity,
                latestEvidenceRecordIdentity, latestComparisonIdentity,
                candidateId, registrationIdentity, context, runtimeSide,
                scopeIdentity, serverSessionId, reloadEpoch,
                runtimeIdentity, comparisonCount, observedMetricIdentities,
                reason);
        if (!identity.equals(expected)) {
            throw new IllegalArgumentException(
                    "causal revalidation intent identity mismatch");
        }
    }

    public static SurveillanceCausalRevalidationIntent create(
            SurveillanceRegressionQualificationEnvelope.Envelope envelope,
            List<String> observedMetricIdentities) {
        if (envelope == null) {
            throw new IllegalArgumentException("qualification envelope required");
        }
        // The same null-to-empty copy as the constructor. An empty result still reaches the
        // constructor, which rejects it.
        List<String> metrics = List.copyOf(observedMetricIdentities == null
                ? List.of() : observedMetricIdentities);
        String identity = identity(envelope.identity(),
                envelope.latestEvidenceRecordIdentity(),
                envelope.latestComparisonIdentity(), envelope.candidateId(),
                envelope.registrationIdentity(), envelope.context(),
                envelope.runtimeSide(), envelope.scopeIdentity(),
                envelope.serverSessionId(), envelope.reloadEpoch(),
                envelope.runtimeIdentity(), envelope.comparisonCount(),
                metrics, REASON);
        // The seven trailing false values fill causalAuthorityGranted through executionWrite in
        // declaration order, which the constructor requires.
        return new SurveillanceCausalRevalidationIntent(identity,
                envelope.identity(), envelope.latestEvidenceRecordIdentity(),
                envelope.latestComparisonIdentity(), envelope.definitionIdentity(),
                envelope.ownerIdentity(), envelope.leaseGeneration(),
                envelope.candidateId(), envelope.registrationIdentity(),
                envelope.context(), envelope.runtimeSide(),
                envelope.scopeIdentity(), envelope.serverSessionId(),
                envelope.reloadEpoch(), envelope.runtimeIdentity(),
                envelope.observedTarget(), envelope.comparisonCount(),
                metrics, REASON, false, false, false, false,
                false, false, false);
    }

    /**
     * Builds a versioned canonical string of labelled values and returns its SHA-256 digest
     * prefixed with "sha256:".
     */
    private static String identity(String envelope, String latestRecord,
            String latestComparison, String candidate, String registration,
            String context, String side, String scope, long session,
            long reload, String runtime, int count,
            List<String> metrics, String reason) {
        StringBuilder out = new StringBuilder(
                "surveillance-causal-revalidation-intent-v1|");
        ContractValues.appendCanonical(out, "envelope", envelope);
        ContractValues.appendCanonical(out, "latestRecord", latestRecord);
        ContractValues.appendCanonical(out, "latestComparison", latestComparison);
        ContractValues.appendCanonical(out, "candidate", candidate);
        ContractValues.appendCanonical(out, "registration", registration);
        ContractValues.appendCanonical(out, "context", context);
        ContractValues.appendCanonical(out, "side", side);
        ContractValues.appendCanonical(out, "scope", scope);
        // Numbers are rendered in decimal, so session 42 and reload 3 contribute "42" and "3"
        // under their labels.
        ContractValues.appendCanonical(out, "session", Long.toString(session));
        ContractValues.appendCanonical(out, "reload", Long.toString(reload));
        ContractValues.appendCanonical(out, "runtime", runtime);
        ContractValues.appendCanonical(out, "count", Integer.toString(count));
        // Metrics are keyed by position, so the list order is part of the identity. For example,
        // [forgeServerTickSpanNs, minecraftServerTickDurationNs] gives metric.0 and metric.1, and
        // swapping them changes the hash.
        for (int i = 0; i < metrics.size(); i++) {
            ContractValues.appendCanonical(out, "metric." + i, metrics.get(i));
        }
        ContractValues.appendCanonical(out, "reason", reason);
        return "sha256:" + ContractValues.sha256(out.toString());
    }
}
