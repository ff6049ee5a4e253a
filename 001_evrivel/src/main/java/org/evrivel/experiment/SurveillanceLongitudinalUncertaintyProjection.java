/*
 * Builds a descriptive, authority-free summary of repeated metric deltas from one durable
 * longitudinal history. `project` first finds the caller's latest evidence by semantic identity
 * and checks that it is the same durable record. It then gathers the earlier records whose
 * comparisons match the latest one's partition fields, in snapshot order. Both metrics of each
 * gathered comparison go into a one-pass accumulator, which yields mean, sample variance, standard
 * error, range and source identities. The records `MetricUncertainty`, `Projection` and `Result`
 * reject any causal, significance, regression or write flag, so every outcome stays descriptive
 * only.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;

/** Descriptive-only uncertainty over exactly one compatible longitudinal history. */
public final class SurveillanceLongitudinalUncertaintyProjection {
    /** Projection availability without authority. */
    public enum Status { UNCERTAINTY_ESTIMATE_READY, INSUFFICIENT_OBSERVATIONS, BLOCKED }

    /**
     * Per-metric summary over one partition; the constructor rejects states the accumulator must
     * never produce.
     */
    public record MetricUncertainty(
            int observedCount,
            int unavailableCount,
            double meanDelta,
            double sampleVariance,
            double standardError,
            long minimumDelta,
            long maximumDelta,
            long latestDelta,
            String unit,
            // Availability is a semantic distinction, not equivalent to variance > 0:
            // two identical observed comparisons render zero sample variance yet are available.
            boolean uncertaintyAvailable,
            List<String> sourceComparisonIdentities) {
        /**
         * Unit and identity list are normalised before validation, so a null unit or list is
         * treated as empty rather than failing.
         */
        public MetricUncertainty {
            unit = unit == null ? "" : unit;
            // There is one source identity per observed delta; unavailable deltas add no source,
            // so the list size must equal observedCount, not observedCount plus unavailableCount.
            sourceComparisonIdentities = List.copyOf(sourceComparisonIdentities == null ? List.of() : sourceComparisonIdentities);
            if (observedCount < 0
                    || unavailableCount < 0
                    || !Double.isFinite(meanDelta)
                    || !Double.isFinite(sampleVariance)
                    || sampleVariance < 0.0d
                    || !Double.isFinite(standardError)
                    || standardError < 0.0d
                    || sourceComparisonIdentities.size() != observedCount) {
                throw new IllegalArgumentException("bounded descriptive uncertainty required");
            }
            // A metric with no observed delta must be all zeros with an empty unit; only
            // unavailableCount may be non-zero.
            if (observedCount == 0) {
                if (meanDelta != 0.0d
                        || sampleVariance != 0.0d
                        || standardError != 0.0d
                        || minimumDelta != 0L
                        || maximumDelta != 0L
                        || latestDelta != 0L
                        || !unit.isEmpty()
                        || uncertaintyAvailable) {
                    throw new IllegalArgumentException("unavailable metric cannot carry observed facts");
                }
            } else {
                ContractValues.requireText(unit, "metric unit");
                if (minimumDelta > maximumDelta) {
                    throw new IllegalArgumentException("metric delta range invalid");
                }
                // Availability is tied exactly to the observation count: one observation is never
                // available, and two or more always are.
                if (uncertaintyAvailable != observedCount >= 2) {
                    throw new IllegalArgumentException("sample variance availability requires two observations");
                }
                if (observedCount == 1
                        && (sampleVariance != 0.0d || standardError != 0.0d)) {
                    throw new IllegalArgumentException("single observation cannot claim sampled uncertainty");
                }
            }
        }
    }

    /**
     * Output record carrying the partition key copied from the anchor comparison, the comparison
     * count and both metric summaries.
     */
    public record Projection(
            String identity,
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
            MetricUncertainty forgeServerTickSpanNs,
            MetricUncertainty minecraftServerTickDurationNs,
            boolean causalAvailable,
            boolean significanceAvailable,
            boolean regressionClassified,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean executionWrite) {
        /**
         * Every required text field is checked, and the stored value is whatever requireText
         * returns.
         */
        public Projection {
            identity = ContractValues.requireText(identity, "uncertainty projection identity");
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
            // A null observed target is stored as an empty string and accepted, unlike the other
            // text fields.
            observedTarget = observedTarget == null ? "" : observedTarget;
            // comparisonCount must be at least one because a projection is only built from a
            // non-empty partition; serverSessionId must be strictly positive while epochs and
            // lease may be zero.
            if (leaseGeneration < 0L
                    || serverSessionId <= 0L
                    || reloadEpoch < 0L
                    || comparisonCount < 1
                    || forgeServerTickSpanNs == null
                    || minecraftServerTickDurationNs == null
                    || causalAvailable
                    || significanceAvailable
                    || regressionClassified
                    || lifecycleWrite
                    || trustWrite
                    || executionWrite) {
                throw new IllegalArgumentException("authority-neutral uncertainty projection required");
            }
        }
    }

    /**
     * Every outcome of project, including blocked ones, is wrapped here; projection is null except
     * on the success path.
     */
    public record Result(
            Status status,
            Projection projection,
            String detail,
            boolean confidenceGranted,
            boolean significanceCalled,
            boolean regressionCalled,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean executionWrite) {
        /**
         * The constructor rejects any true authority flag, so a Result can never claim confidence,
         * significance, a regression call or a write.
         */
        public Result {
            if (status == null) throw new IllegalArgumentException("status required");
            detail = detail == null ? "" : detail;
            if (confidenceGranted || significanceCalled || regressionCalled || lifecycleWrite || trustWrite || executionWrite) {
                throw new IllegalArgumentException("descriptive uncertainty cannot grant authority");
            }
        }
    }

    /**
     * Consumes a durable snapshot and the caller's selected latest evidence. The
     * first record with the latest's semantic identity must be the same record;
     * a different record under that semantic identity blocks the projection.
     */
    public Result project(
            DurableSurveillanceLongitudinalEvidenceStore.Snapshot snapshot,
            DurableSurveillanceLongitudinalEvidenceStore.Evidence latest) {
        // A missing snapshot, latest evidence or latest comparison blocks at once instead of
        // throwing.
        if (snapshot == null || latest == null || latest.comparison() == null) {
            return out(Status.BLOCKED, null, "durable longitudinal history and latest evidence required");
        }
        List<DurableSurveillanceLongitudinalEvidenceStore.Evidence> all = snapshot.evidence();
        int latestIndex = -1;
        // Scans in snapshot order and stops at the first record with the latest's semantic
        // identity; later records sharing that semantic identity are never examined.
        for (int i = 0; i < all.size(); i++) {
            DurableSurveillanceLongitudinalEvidenceStore.Evidence candidate = all.get(i);
            if (candidate.semanticIdentity().equals(latest.semanticIdentity())) {
                if (!candidate.recordIdentity().equals(latest.recordIdentity())) {
                    return out(Status.BLOCKED, null, "latest semantic identity maps to a different durable record");
                }
                latestIndex = i;
                break;
            }
        }
        // latestIndex stays -1 only when no record carries the latest's semantic identity.
        if (latestIndex < 0) {
            return out(Status.BLOCKED, null, "latest evidence is absent from durable history");
        }

        // The latest comparison is the anchor whose partition fields decide which earlier records
        // belong to the history.
        SurveillanceRuntimeLongitudinalComparison.Comparison anchor = latest.comparison();
        List<DurableSurveillanceLongitudinalEvidenceStore.Evidence> partition = new ArrayList<>();
        // Starting at -1 lets a first sequence of zero pass; each further compatible record must
        // end strictly later. For example, sequences 3, 7, 7 block on the third.
        long priorCurrentEnd = -1L;
        // Records after the latest are excluded, so the history is the snapshot prefix up to and
        // including the latest record.
        for (int i = 0; i <= latestIndex; i++) {
            DurableSurveillanceLongitudinalEvidenceStore.Evidence evidence = all.get(i);
            SurveillanceRuntimeLongitudinalComparison.Comparison comparison = evidence.comparison();
            // Incompatible records are skipped silently; only an ordering fault inside the
            // partition blocks.
            if (!compatible(anchor, comparison)) {
                continue;
            }
            if (comparison.currentEndSequence() <= priorCurrentEnd) {
                return out(Status.BLOCKED, null, "durable comparison order is not strictly increasing inside exact partition");
            }
            priorCurrentEnd = comparison.currentEndSequence();
            partition.add(evidence);
        }
        // Reached when even the record at latestIndex fails compatibility with the anchor, leaving
        // the prefix with no match.
        if (partition.isEmpty()) {
            return out(Status.INSUFFICIENT_OBSERVATIONS, null, "no exact-partition longitudinal comparisons retained");
        }
        // The record found by semantic identity may hold a comparison that does not match the
        // anchor, so the partition's last entry can be an older record; that case blocks.
        if (!partition.get(partition.size() - 1).recordIdentity().equals(latest.recordIdentity())) {
            return out(Status.BLOCKED, null, "latest evidence is not the latest record in its exact partition");
        }

        // One accumulator per metric; both receive every partition record, each deciding
        // independently whether that delta counts as observed.
        MetricAccumulator forge = new MetricAccumulator();
        MetricAccumulator minecraft = new MetricAccumulator();
        for (DurableSurveillanceLongitudinalEvidenceStore.Evidence evidence : partition) {
            SurveillanceRuntimeLongitudinalComparison.Comparison comparison = evidence.comparison();
            // Any RuntimeException from add, such as a unit change between records, blocks the
            // whole projection instead of dropping a record.
            try {
                forge.add(comparison.forgeServerTickSpanNs(), comparison.identity());
                minecraft.add(comparison.minecraftServerTickDurationNs(), comparison.identity());
            } catch (RuntimeException invalid) {
                return out(Status.BLOCKED, null, "metric units or raw longitudinal facts drifted inside exact partition");
            }
        }

        MetricUncertainty forgeFacts = forge.finish();
        MetricUncertainty minecraftFacts = minecraft.finish();
        // The identity is derived from the partition key, latest record, count and both summaries,
        // so a change to any of them yields a different identity.
        String identity = identity(anchor, latest.recordIdentity(), partition.size(), forgeFacts, minecraftFacts);
        // All six authority flags are passed as false, because the Projection constructor rejects
        // true.
        Projection projection = new Projection(
                identity,
                latest.recordIdentity(),
                anchor.identity(),
                anchor.definitionIdentity(),
                anchor.ownerIdentity(),
                anchor.leaseGeneration(),
                anchor.candidateId(),
                anchor.registrationIdentity(),
                anchor.context(),
                anchor.runtimeSide(),
                anchor.scopeIdentity(),
                anchor.serverSessionId(),
                anchor.reloadEpoch(),
                anchor.runtimeIdentity(),
                anchor.observedTarget(),
                partition.size(),
                forgeFacts,
                minecraftFacts,
                false,
                false,
                false,
                false,
                false,
                false);
        // The estimate is ready when either metric alone has two observed deltas. For example,
        // forge with 2 observed and minecraft with 0 is ready; 1 and 1 is not, and the projection
        // is still returned with the insufficient status.
        return out(
                forgeFacts.uncertaintyAvailable() || minecraftFacts.uncertaintyAvailable()
                        ? Status.UNCERTAINTY_ESTIMATE_READY
                        : Status.INSUFFICIENT_OBSERVATIONS,
                projection,
                forgeFacts.uncertaintyAvailable() || minecraftFacts.uncertaintyAvailable()
                        ? "descriptive repeated-delta uncertainty projected without causal or significance authority"
                        : "at least two observed deltas in one metric are required for sample variance");
    }

    /**
     * Compatibility is equality of every partition field; comparison identity, sequences and
     * metric values are deliberately not compared.
     */
    private static boolean compatible(
            SurveillanceRuntimeLongitudinalComparison.Comparison a,
            SurveillanceRuntimeLongitudinalComparison.Comparison b) {
        return a.definitionIdentity().equals(b.definitionIdentity())
                && a.ownerIdentity().equals(b.ownerIdentity())
                && a.leaseGeneration() == b.leaseGeneration()
                && a.candidateId().equals(b.candidateId())
                && a.registrationIdentity().equals(b.registrationIdentity())
                && a.context().equals(b.context())
                && a.runtimeSide().equals(b.runtimeSide())
                && a.scopeIdentity().equals(b.scopeIdentity())
                && a.serverSessionId() == b.serverSessionId()
                && a.reloadEpoch() == b.reloadEpoch()
                && a.runtimeIdentity().equals(b.runtimeIdentity())
                && a.observedTarget().equals(b.observedTarget());
    }

    /**
     * Builds a labelled field sequence behind a fixed version prefix and returns its SHA-256
     * digest with a "sha256:" prefix.
     */
    private static String identity(
            SurveillanceRuntimeLongitudinalComparison.Comparison anchor,
            String latestRecord,
            int count,
            MetricUncertainty forge,
            MetricUncertainty minecraft) {
        StringBuilder out = new StringBuilder("surveillance-longitudinal-uncertainty-v1|");
        ContractValues.appendCanonical(out, "definition", anchor.definitionIdentity());
        ContractValues.appendCanonical(out, "owner", anchor.ownerIdentity());
        ContractValues.appendCanonical(out, "lease", Long.toString(anchor.leaseGeneration()));
        ContractValues.appendCanonical(out, "candidate", anchor.candidateId());
        ContractValues.appendCanonical(out, "registration", anchor.registrationIdentity());
        ContractValues.appendCanonical(out, "context", anchor.context());
        ContractValues.appendCanonical(out, "side", anchor.runtimeSide());
        ContractValues.appendCanonical(out, "scope", anchor.scopeIdentity());
        ContractValues.appendCanonical(out, "session", Long.toString(anchor.serverSessionId()));
        ContractValues.appendCanonical(out, "reload", Long.toString(anchor.reloadEpoch()));
        ContractValues.appendCanonical(out, "runtime", anchor.runtimeIdentity());
        ContractValues.appendCanonical(out, "target", anchor.observedTarget());
        ContractValues.appendCanonical(out, "latestRecord", latestRecord);
        ContractValues.appendCanonical(out, "count", Integer.toString(count));
        // The record's generated toString includes every component, so any change in count,
        // moments, range, unit, availability or sources changes the digest.
        ContractValues.appendCanonical(out, "forge", forge.toString());
        ContractValues.appendCanonical(out, "minecraft", minecraft.toString());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Single factory for results so every path passes all authority flags as false.
     */
    private static Result out(Status status, Projection projection, String detail) {
        return new Result(status, projection, detail, false, false, false, false, false, false);
    }

    /**
     * Single-pass accumulator for one metric across the partition in order; finish turns its state
     * into a MetricUncertainty.
     */
    private static final class MetricAccumulator {
        int observed;
        /**
         * Counts UNAVAILABLE deltas, which otherwise leave mean, range and sources untouched.
         */
        int unavailable;
        double mean;
        /**
         * Running sum of squared deviations from the running mean, used to derive sample variance
         * without storing all values.
         */
        double m2;
        long min;
        long max;
        /**
         * Holds the last observed delta in partition order, which is the one nearest the latest
         * record that had an available value.
         */
        long latest;
        String unit = "";
        final List<String> sources = new ArrayList<>();

        void add(SurveillanceRuntimeLongitudinalComparison.MetricDelta metric, String comparisonIdentity) {
            if (metric.availability() == SurveillanceRuntimeLongitudinalComparison.Availability.UNAVAILABLE) {
                unavailable++;
                return;
            }
            // The first observed delta fixes the unit; a later different unit throws, and project
            // turns that into BLOCKED.
            if (unit.isEmpty()) unit = metric.unit();
            else if (!unit.equals(metric.unit())) throw new IllegalArgumentException("metric unit drift");
            long value = metric.delta();
            observed++;
            latest = value;
            // The first observation seeds range and mean directly; later ones update them
            // incrementally.
            if (observed == 1) {
                min = max = value;
                mean = value;
                m2 = 0.0d;
            } else {
                min = Math.min(min, value);
                max = Math.max(max, value);
                // Mean and m2 are updated with the deviation before and after the mean moves.
                // Tracing 10, 20, 30: mean 10 then 15 (m2 10*5=50) then 20 (m2 50+15*10=200).
                double delta = (double) value - mean;
                mean += delta / observed;
                double delta2 = (double) value - mean;
                m2 += delta * delta2;
            }
            // The source is recorded only for observed deltas, keeping the list the same size as
            // observed.
            sources.add(comparisonIdentity);
        }

        MetricUncertainty finish() {
            // With nothing observed the result is the all-zero form the MetricUncertainty
            // constructor demands; only unavailable is carried.
            if (observed == 0) {
                return new MetricUncertainty(0, unavailable, 0.0d, 0.0d, 0.0d, 0L, 0L, 0L, "", false, List.of());
            }
            // Sample variance divides by n-1; with the trace 10, 20, 30 this gives 200/2=100.
            double variance = observed >= 2 ? m2 / (observed - 1) : 0.0d;
            // Tiny negative rounding error is clamped to zero; larger negative values are rejected below.
            if (variance < 0.0d && variance > -1e-9d) variance = 0.0d;
            if (!Double.isFinite(variance) || variance < 0.0d) {
                throw new IllegalArgumentException("non-finite sample variance");
            }
            // Standard error of the mean is sqrt(variance/n); for the trace that is sqrt(100/3),
            // about 5.77, and zero when only one delta is observed.
            double standardError = observed >= 2 ? Math.sqrt(variance / observed) : 0.0d;
            return new MetricUncertainty(
                    observed,
                    unavailable,
                    mean,
                    variance,
                    standardError,
                    min,
                    max,
                    latest,
                    unit,
                    observed >= 2,
                    sources);
        }
    }
}
