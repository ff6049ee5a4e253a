/*
 * Combines a longitudinal history projection, a descriptive uncertainty projection and a
 * raw-repetition preflight result into one envelope of qualification facts. bind first checks each
 * input's status. It then checks that all three describe the same surveillance partition, and
 * merges each metric's history and uncertainty facts through bindMetric. Any failed check returns
 * BLOCKED with no envelope. Otherwise the status depends on whether either metric has descriptive
 * uncertainty. Every record constructor re-checks its own invariants, and in all three records a
 * true causal, significance, confidence, regression or write flag throws, so these can only be
 * reported as absent.
 */
package org.evrivel.experiment;

import java.util.List;

public final class SurveillanceRegressionQualificationEnvelope {
    public enum Status {
        QUALIFICATION_FACTS_BOUND,
        INSUFFICIENT_DESCRIPTIVE_UNCERTAINTY,
        BLOCKED
    }

    /**
     * Per-metric facts, taken partly from the history side (counts, direction, latest delta, unit,
     * source identities) and partly from the uncertainty side (mean, variance, standard error,
     * range, availability). The constructor requires one source identity per observed delta. A
     * metric with no observations must carry only zero values, an empty unit and direction
     * UNAVAILABLE. An observed metric must have a unit, a real direction and minimum not above
     * maximum. Uncertainty must be available exactly when at least two deltas were observed:
     * observedCount 1 requires false, and observedCount 2 requires true.
     */
    public record MetricFacts(int observedCount, int unavailableCount,
                              SurveillanceLongitudinalHistoryProjection.Direction direction,
                              long latestDelta, double meanDelta, double sampleVariance, double standardError,
                              long minimumDelta, long maximumDelta, String unit,
                              boolean descriptiveUncertaintyAvailable,
                              List<String> sourceComparisonIdentities) {
        public MetricFacts {
            if (observedCount < 0 || unavailableCount < 0 || direction == null
                    || !Double.isFinite(meanDelta) || !Double.isFinite(sampleVariance) || sampleVariance < 0.0
                    || !Double.isFinite(standardError) || standardError < 0.0) {
                throw new IllegalArgumentException("bounded surveillance qualification metric facts required");
            }
            // A null unit becomes empty, so that the zero-observation branch can require an empty
            // unit with isEmpty.
            unit = unit == null ? "" : unit;
            // List.copyOf stores an unmodifiable copy and throws on null elements; a null list is
            // treated as empty.
            sourceComparisonIdentities = List.copyOf(sourceComparisonIdentities == null
                    ? List.of()
                    : sourceComparisonIdentities);
            // For example, observedCount 3 with only two identities throws, because each observed
            // delta must name the comparison it came from.
            if (sourceComparisonIdentities.size() != observedCount) {
                throw new IllegalArgumentException("exact metric source identities required");
            }
            if (observedCount == 0) {
                if (direction != SurveillanceLongitudinalHistoryProjection.Direction.UNAVAILABLE
                        || latestDelta != 0L || meanDelta != 0.0 || sampleVariance != 0.0
                        || standardError != 0.0 || minimumDelta != 0L || maximumDelta != 0L
                        || !unit.isEmpty() || descriptiveUncertaintyAvailable) {
                    throw new IllegalArgumentException(
                            "unavailable metric cannot carry observed qualification facts");
                }
            } else {
                ContractValues.requireText(unit, "metric unit");
                if (direction == SurveillanceLongitudinalHistoryProjection.Direction.UNAVAILABLE
                        || minimumDelta > maximumDelta
                        || descriptiveUncertaintyAvailable != (observedCount >= 2)) {
                    throw new IllegalArgumentException(
                            "observed qualification metric facts inconsistent");
                }
            }
        }
    }

    /**
     * Partition identity, provenance identities and both metrics' facts for one qualification. The
     * constructor requires text for every identity except observedTarget. It also requires a
     * non-negative lease generation and reload epoch, a positive server session, and at least one
     * comparison. rawRepetitionAvailable must be true, and every authority and write flag must be
     * false.
     */
    public record Envelope(
            String identity,
            String historyProjectionIdentity,
            String uncertaintyProjectionIdentity,
            String preflightIdentity,
            String latestEvidenceRecordIdentity,
            String latestComparisonIdentity,
            String definitionIdentity,
            String ownerIdentity,
            long leaseGeneration,
            String candidateId,
            String registrationIdentity,
            String context,
            String runtimeSide,
            String scopeIdentity,
            long serverSessionId,
            long reloadEpoch,
            String runtimeIdentity,
            String observedTarget,
            int comparisonCount,
            MetricFacts forgeServerTickSpanNs,
            MetricFacts minecraftServerTickDurationNs,
            boolean rawRepetitionAvailable,
            boolean descriptiveUncertaintyAvailable,
            boolean causalAuthorityAvailable,
            boolean significancePolicyAvailable,
            boolean confidenceAuthorityAvailable,
            boolean regressionClassified,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean executionWrite) {
        public Envelope {
            identity = ContractValues.requireText(identity, "qualification envelope identity");
            historyProjectionIdentity = ContractValues.requireText(
                    historyProjectionIdentity, "history projection identity");
            uncertaintyProjectionIdentity = ContractValues.requireText(
                    uncertaintyProjectionIdentity, "uncertainty projection identity");
            preflightIdentity = ContractValues.requireText(preflightIdentity, "preflight identity");
            latestEvidenceRecordIdentity = ContractValues.requireText(
                    latestEvidenceRecordIdentity, "latest evidence record identity");
            latestComparisonIdentity = ContractValues.requireText(
                    latestComparisonIdentity, "latest comparison identity");
            definitionIdentity = ContractValues.requireText(definitionIdentity, "definition identity");
            ownerIdentity = ContractValues.requireText(ownerIdentity, "owner identity");
            candidateId = ContractValues.requireText(candidateId, "candidateId");
            registrationIdentity = ContractValues.requireText(registrationIdentity, "registration identity");
            context = ContractValues.requireText(context, "context");
            runtimeSide = ContractValues.requireText(runtimeSide, "runtime side");
            scopeIdentity = ContractValues.requireText(scopeIdentity, "scope identity");
            runtimeIdentity = ContractValues.requireText(runtimeIdentity, "runtime identity");
            // observedTarget alone may be absent; null is stored as empty rather than rejected.
            observedTarget = observedTarget == null ? "" : observedTarget;
            if (leaseGeneration < 0L || serverSessionId <= 0L || reloadEpoch < 0L
                    || comparisonCount < 1 || forgeServerTickSpanNs == null
                    || minecraftServerTickDurationNs == null
                    || !rawRepetitionAvailable || causalAuthorityAvailable
                    || significancePolicyAvailable || confidenceAuthorityAvailable
                    || regressionClassified || lifecycleWrite || trustWrite || executionWrite) {
                throw new IllegalArgumentException("authority-neutral qualification envelope required");
            }
            // The envelope flag must equal the OR of the two metrics' flags. For example, forge
            // with one observation (false) and minecraft with three (true) require true.
            boolean expectedUncertainty = forgeServerTickSpanNs.descriptiveUncertaintyAvailable()
                    || minecraftServerTickDurationNs.descriptiveUncertaintyAvailable();
            if (descriptiveUncertaintyAvailable != expectedUncertainty) {
                throw new IllegalArgumentException("descriptive uncertainty availability mismatch");
            }
        }
    }

    /**
     * Outcome of bind. The envelope is null for every BLOCKED result from bind, and a null detail
     * is stored as empty. Any true authority flag throws, so a Result can only report these as not
     * granted.
     */
    public record Result(
            Status status,
            Envelope envelope,
            String detail,
            boolean causalityCalled,
            boolean significanceCalled,
            boolean confidenceGranted,
            boolean regressionCalled,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean executionWrite) {
        public Result {
            if (status == null) {
                throw new IllegalArgumentException("status required");
            }
            detail = detail == null ? "" : detail;
            if (causalityCalled || significanceCalled || confidenceGranted || regressionCalled
                    || lifecycleWrite || trustWrite || executionWrite) {
                throw new IllegalArgumentException(
                        "qualification envelope cannot grant downstream authority");
            }
        }
    }

    /**
     * Runs the checks in a fixed order: non-null inputs, input statuses, partition agreement, then
     * per-metric agreement. Only after all of them pass does it build the envelope, so an Envelope
     * exists only for fully agreeing inputs.
     */
    public Result bind(
            SurveillanceLongitudinalHistoryProjection.Result history,
            SurveillanceLongitudinalUncertaintyProjection.Result uncertainty,
            SurveillanceRegressionQualificationPreflight.Result preflight) {
        if (history == null || uncertainty == null || preflight == null) {
            return out(Status.BLOCKED, null,
                    "history, uncertainty, and raw preflight required");
        }
        // The preflight must be RAW_REPETITION_EVIDENCE_READY, so a preflight that found no
        // observed metric blocks here even when the history is PROJECTED.
        if (history.status() != SurveillanceLongitudinalHistoryProjection.Status.PROJECTED
                || history.projection() == null
                || preflight.status() != SurveillanceRegressionQualificationPreflight.Status
                .RAW_REPETITION_EVIDENCE_READY
                || preflight.projection() == null) {
            return out(Status.BLOCKED, null,
                    "exact repeated raw surveillance projection required");
        }
        // Unlike history and preflight, the uncertainty result is accepted in any status other
        // than BLOCKED, provided it carries a projection.
        if (uncertainty.status() == SurveillanceLongitudinalUncertaintyProjection.Status.BLOCKED
                || uncertainty.projection() == null) {
            return out(Status.BLOCKED, null,
                    "exact descriptive uncertainty projection required");
        }
        SurveillanceLongitudinalHistoryProjection.Projection h = history.projection();
        SurveillanceLongitudinalUncertaintyProjection.Projection u = uncertainty.projection();
        // The preflight's projection must equal this history projection, so a preflight evaluated
        // over a different history is rejected. The comparison count and latest record and
        // comparison identities must also match the uncertainty side.
        if (!preflight.projection().equals(h) || !samePartition(h, u)
                || h.comparisonCount() != u.comparisonCount()
                || !h.latestEvidenceRecordIdentity().equals(u.latestEvidenceRecordIdentity())
                || !h.latestComparisonIdentity().equals(u.latestComparisonIdentity())) {
            return out(Status.BLOCKED, null,
                    "history, uncertainty, and preflight do not bind to the same exact surveillance partition");
        }
        MetricFacts forge;
        MetricFacts minecraft;
        // bindMetric throws on a field mismatch, and the MetricFacts constructor throws on
        // inconsistent facts. Catching RuntimeException turns either case into a BLOCKED result
        // instead of an exception for the caller.
        try {
            forge = bindMetric(h.forgeServerTickSpanNs(), u.forgeServerTickSpanNs());
            minecraft = bindMetric(h.minecraftServerTickDurationNs(), u.minecraftServerTickDurationNs());
        } catch (RuntimeException mismatch) {
            return out(Status.BLOCKED, null,
                    "history and uncertainty metric facts or source identities disagree");
        }
        boolean descriptive = forge.descriptiveUncertaintyAvailable()
                || minecraft.descriptiveUncertaintyAvailable();
        // The identity is computed from the merged metric facts before the envelope is built,
        // because the envelope requires it as its first component.
        String identity = identity(h, u, preflight, forge, minecraft);
        // The arguments after minecraft are rawRepetitionAvailable true, the derived descriptive
        // flag, and then seven authority and write flags, all false, as the Envelope constructor
        // demands.
        Envelope envelope = new Envelope(
                identity,
                h.identity(),
                u.identity(),
                preflight.identity(),
                h.latestEvidenceRecordIdentity(),
                h.latestComparisonIdentity(),
                h.definitionIdentity(),
                h.ownerIdentity(),
                h.leaseGeneration(),
                h.candidateId(),
                h.registrationIdentity(),
                h.context(),
                h.runtimeSide(),
                h.scopeIdentity(),
                h.serverSessionId(),
                h.reloadEpoch(),
                h.runtimeIdentity(),
                h.observedTarget(),
                h.comparisonCount(),
                forge,
                minecraft,
                true,
                descriptive,
                false,
                false,
                false,
                false,
                false,
                false,
                false);
        // Even without descriptive uncertainty, an envelope is still returned; only the status and
        // detail differ.
        return out(descriptive
                        ? Status.QUALIFICATION_FACTS_BOUND
                        : Status.INSUFFICIENT_DESCRIPTIVE_UNCERTAINTY,
                envelope,
                descriptive
                        ? "repetition and descriptive uncertainty bound exactly; causal, significance-policy, and confidence authorities remain absent"
                        : "repetition bound exactly but two observed deltas in one metric are still required for descriptive uncertainty");
    }

    /**
     * Compares the fields both projections carry (counts, latest delta, unit, source identities)
     * and throws on any difference. Direction comes only from history, and the statistics and
     * availability come only from uncertainty; the MetricFacts constructor then checks these
     * against the counts.
     */
    private static MetricFacts bindMetric(
            SurveillanceLongitudinalHistoryProjection.MetricHistory history,
            SurveillanceLongitudinalUncertaintyProjection.MetricUncertainty uncertainty) {
        if (history.observedCount() != uncertainty.observedCount()
                || history.unavailableCount() != uncertainty.unavailableCount()
                || history.latestDelta() != uncertainty.latestDelta()
                || !history.unit().equals(uncertainty.unit())
                || !history.sourceComparisonIdentities()
                .equals(uncertainty.sourceComparisonIdentities())) {
            throw new IllegalArgumentException("metric projection mismatch");
        }
        return new MetricFacts(
                history.observedCount(),
                history.unavailableCount(),
                history.direction(),
                history.latestDelta(),
                uncertainty.meanDelta(),
                uncertainty.sampleVariance(),
                uncertainty.standardError(),
                uncertainty.minimumDelta(),
                uncertainty.maximumDelta(),
                history.unit(),
                uncertainty.uncertaintyAvailable(),
                history.sourceComparisonIdentities());
    }

    /**
     * Compares all twelve partition fields. The projection identities and comparison count are not
     * part of this check; bind compares the count separately.
     */
    private static boolean samePartition(
            SurveillanceLongitudinalHistoryProjection.Projection h,
            SurveillanceLongitudinalUncertaintyProjection.Projection u) {
        return h.definitionIdentity().equals(u.definitionIdentity())
                && h.ownerIdentity().equals(u.ownerIdentity())
                && h.leaseGeneration() == u.leaseGeneration()
                && h.candidateId().equals(u.candidateId())
                && h.registrationIdentity().equals(u.registrationIdentity())
                && h.context().equals(u.context())
                && h.runtimeSide().equals(u.runtimeSide())
                && h.scopeIdentity().equals(u.scopeIdentity())
                && h.serverSessionId() == u.serverSessionId()
                && h.reloadEpoch() == u.reloadEpoch()
                && h.runtimeIdentity().equals(u.runtimeIdentity())
                && h.observedTarget().equals(u.observedTarget());
    }

    /**
     * Builds a versioned, labelled string from the three input identities, the latest identities,
     * the count and both MetricFacts. A record's toString lists every component, so any change in
     * a metric's facts changes the hashed text. The result is the SHA-256 text prefixed with
     * "sha256:".
     */
    private static String identity(
            SurveillanceLongitudinalHistoryProjection.Projection history,
            SurveillanceLongitudinalUncertaintyProjection.Projection uncertainty,
            SurveillanceRegressionQualificationPreflight.Result preflight,
            MetricFacts forge,
            MetricFacts minecraft) {
        StringBuilder out = new StringBuilder(
                "surveillance-regression-qualification-envelope-v1|");
        ContractValues.appendCanonical(out, "history", history.identity());
        ContractValues.appendCanonical(out, "uncertainty", uncertainty.identity());
        ContractValues.appendCanonical(out, "preflight", preflight.identity());
        ContractValues.appendCanonical(out, "latestRecord",
                history.latestEvidenceRecordIdentity());
        ContractValues.appendCanonical(out, "latestComparison",
                history.latestComparisonIdentity());
        ContractValues.appendCanonical(out, "count", Integer.toString(history.comparisonCount()));
        ContractValues.appendCanonical(out, "forge", forge.toString());
        ContractValues.appendCanonical(out, "minecraft", minecraft.toString());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Forces all seven authority and write flags to false, the only values the Result constructor
     * accepts.
     */
    private static Result out(Status status, Envelope envelope, String detail) {
        return new Result(status, envelope, detail,
                false, false, false, false, false, false, false);
    }
}
