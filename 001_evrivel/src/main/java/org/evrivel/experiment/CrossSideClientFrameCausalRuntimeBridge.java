/*
 * Estimates how much an experiment's treatment changed client frame timing, using the recorded
 * runtime samples of a completed experiment, and stores each accepted estimate as a file named by
 * its content hash. observe checks the binding, samples and windows, then runs build for the
 * frame-interval and frame-spike domains. build aggregates the PRE, EXPERIMENT and RECOVERY
 * windows, predicts the untreated treatment-window mean by log-linear interpolation between the
 * two control means, and derives a self-hashing Evidence record. persist writes that record once
 * and accepts a later run only if its bytes match exactly. Every outcome is stored in a volatile
 * Snapshot that snapshot() returns without taking the lock.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/** Computes a drift-bounded client-frame causal effect only from completed runtime evidence. */
public final class CrossSideClientFrameCausalRuntimeBridge {
    /**
     * Outcome reported in a Snapshot; build itself yields only CAPTURED,
     * INSUFFICIENT_FRAME_EVIDENCE, CONTEXT_OR_WINDOW_MISMATCH, EXCESSIVE_CONTROL_DRIFT or BLOCKED,
     * and observe adds the other values.
     */
    public enum Status {
        CAPTURED,
        ALREADY_CAPTURED,
        NO_COMPLETED_BINDING,
        NO_HISTORICAL_SAMPLES,
        UNSUPPORTED_INTERVENTION_SIDE,
        INSUFFICIENT_FRAME_EVIDENCE,
        EXCESSIVE_CONTROL_DRIFT,
        CONTEXT_OR_WINDOW_MISMATCH,
        BLOCKED
    }

    /**
     * One derived client-frame effect, including the inputs it was computed from, so that a stored
     * record can be checked again without the source samples.
     */
    public record Evidence(
            String identity,
            String experimentId,
            String causalRecordIdentity,
            String bindingIdentity,
            String candidateId,
            String strategyIdentity,
            String canonicalContext,
            String interventionSide,
            String observedSide,
            NaturalRuntimeMetricsFeed.Domain domain,
            String metricIdentity,
            String metricDomainIdentity,
            String unit,
            double nanosecondsPerUnit,
            int preSamples,
            int treatmentSamples,
            int recoverySamples,
            double preMean,
            double predictedUntreatedMean,
            double treatmentMean,
            double recoveryMean,
            double controlDriftFraction,
            double causalDelta,
            double causalEffectFraction,
            double treatmentObserverOverheadInMetricUnits,
            double netCausalDelta,
            long preStartNs,
            long preEndNs,
            long treatmentStartNs,
            long treatmentEndNs,
            long recoveryStartNs,
            long recoveryEndNs,
            String modelIdentity) {
        /**
         * Rejects any record whose text fields fail requireText, whose domain is not one of the
         * two frame domains, whose observed side is not CLIENT, or whose PRE, treatment and
         * RECOVERY windows are not ordered with positive widths; windows may touch but not
         * overlap. interventionSide has no check here.
         */
        public Evidence {
            identity = req(identity);
            experimentId = req(experimentId);
            causalRecordIdentity = req(causalRecordIdentity);
            bindingIdentity = req(bindingIdentity);
            candidateId = req(candidateId);
            strategyIdentity = req(strategyIdentity);
            canonicalContext = req(canonicalContext);
            interventionSide = req(interventionSide);
            observedSide = req(observedSide);
            metricIdentity = req(metricIdentity);
            metricDomainIdentity = req(metricDomainIdentity);
            unit = req(unit);
            modelIdentity = req(modelIdentity);
            if (domain == null
                    || (domain != NaturalRuntimeMetricsFeed.Domain.FRAME_INTERVAL_MS
                                    && domain != NaturalRuntimeMetricsFeed.Domain.FRAME_SPIKE_MS)
                    || !OBSERVED_SIDE.equals(observedSide)
                    || preSamples < MIN_SAMPLES
                    || treatmentSamples < MIN_SAMPLES
                    || recoverySamples < MIN_SAMPLES
                    || !positive(nanosecondsPerUnit)
                    || !positive(preMean)
                    || !positive(predictedUntreatedMean)
                    || !positive(treatmentMean)
                    || !positive(recoveryMean)
                    || !finite(controlDriftFraction)
                    || controlDriftFraction < 0.0
                    || !finite(causalDelta)
                    || !finite(causalEffectFraction)
                    || !finite(treatmentObserverOverheadInMetricUnits)
                    || treatmentObserverOverheadInMetricUnits < 0.0
                    || !finite(netCausalDelta)
                    || preStartNs < 0
                    || preEndNs <= preStartNs
                    || treatmentStartNs < preEndNs
                    || treatmentEndNs <= treatmentStartNs
                    || recoveryStartNs < treatmentEndNs
                    || recoveryEndNs <= recoveryStartNs) {
                throw new IllegalArgumentException("complete client-frame causal evidence required");
            }
            // The placeholder "pending" skips this check so that build can make the draft it
            // hashes. Any other identity must equal the hash of the same fields. Because canonical
            // writes SELF in place of the identity, the placeholder copy hashes the same as the
            // record itself.
            if (!"pending".equals(identity)
                    && !canonical(new Evidence("pending", experimentId, causalRecordIdentity,
                            bindingIdentity, candidateId, strategyIdentity, canonicalContext,
                            interventionSide, observedSide, domain, metricIdentity,
                            metricDomainIdentity, unit, nanosecondsPerUnit, preSamples,
                            treatmentSamples, recoverySamples, preMean, predictedUntreatedMean,
                            treatmentMean, recoveryMean, controlDriftFraction, causalDelta,
                            causalEffectFraction, treatmentObserverOverheadInMetricUnits,
                            netCausalDelta, preStartNs, preEndNs, treatmentStartNs, treatmentEndNs,
                            recoveryStartNs, recoveryEndNs, modelIdentity), true).equals(identity)) {
                throw new IllegalArgumentException("client-frame causal evidence identity mismatch");
            }
        }
    }

    public record Snapshot(
            Status status,
            String evidenceIdentity,
            String experimentId,
            String candidateId,
            String domain,
            double effectFraction,
            double netDelta,
            String detail) {}

    /**
     * Evidence requires exactly this observed side, so build always stamps it.
     */
    private static final String OBSERVED_SIDE = "CLIENT";
    /**
     * Schema tag hashed into each model identity; changing it changes every identity and file name
     * derived from it.
     */
    private static final String MODEL = "client-frame-log-linear-bracket-v1";
    /**
     * Largest allowed |recovery - pre| / pre. For example, pre 16 and recovery 20 give 0.25, which
     * passes; recovery 21 gives 0.3125, which is refused.
     */
    private static final double MAX_CONTROL_DRIFT = 0.30D;
    /**
     * Used in build and again in the Evidence constructor, so lowering it in only one place would
     * still reject records in the other.
     */
    private static final int MIN_SAMPLES = 4;
    /**
     * Written only by remember, inside the synchronized observe; volatile lets snapshot() read the
     * latest value without the lock.
     */
    private volatile Snapshot last =
            new Snapshot(Status.NO_COMPLETED_BINDING, "", "", "", "", 0.0D, 0.0D, "not evaluated");

    public Snapshot snapshot() {
        return last;
    }

    /**
     * The gates run in a fixed order, and the first one that fails decides the reported status.
     * Each domain that captures is persisted before the next domain is tried, so a write failure
     * on the spike domain returns BLOCKED even after the interval record was written.
     */
    public synchronized Snapshot observe(
            GeneratedCompletedExperimentBenchmarkBindingBridge.Result bindingResult,
            ExperimentCoordinator.CompletedRuntimeSampleEvidence samples,
            Path directory) {
        if (bindingResult == null
                || bindingResult.status()
                        != GeneratedCompletedExperimentBenchmarkBindingBridge.Status.READY
                || bindingResult.binding() == null) {
            return remember(Status.NO_COMPLETED_BINDING, "", null, "completed generated binding unavailable");
        }
        var binding = bindingResult.binding();
        // The samples must come from the binding's own experiment; otherwise their windows could
        // match by chance.
        if (samples == null || !samples.complete() || !binding.experimentId().equals(samples.experimentId())) {
            return remember(Status.NO_HISTORICAL_SAMPLES, binding.experimentId(), null, "complete historical runtime sidecars unavailable");
        }
        if (!"INTEGRATED_SERVER".equals(binding.runtimeSide())
                && !"CLIENT".equals(binding.runtimeSide())
                && !"CROSS_SIDE".equals(binding.runtimeSide())) {
            return remember(Status.UNSUPPORTED_INTERVENTION_SIDE, binding.experimentId(),
                    null, "client frames can only qualify integrated/client/cross-side intervention impact");
        }
        // same() compares whole windows, sample lists included, so a binding and samples taken
        // from different runs of equal windows are still rejected.
        if (!same(binding.pre(), samples.pre().window())
                || !same(binding.treatment(), samples.treatment().window())
                || !same(binding.recovery(), samples.recovery().window())) {
            return remember(Status.CONTEXT_OR_WINDOW_MISMATCH, binding.experimentId(),
                    null, "historical windows differ from completed binding");
        }
        Evidence best = null;
        String detail = "";
        // When both domains capture, best and detail end up holding the spike result, because it
        // is handled last. When only the interval captures, the spike failure does not overwrite
        // detail, because best is already set.
        for (NaturalRuntimeMetricsFeed.Domain domain : List.of(
                NaturalRuntimeMetricsFeed.Domain.FRAME_INTERVAL_MS,
                NaturalRuntimeMetricsFeed.Domain.FRAME_SPIKE_MS)) {
            var built = build(binding, samples, domain);
            if (built.status() == Status.CAPTURED && built.evidence() != null) {
                var persisted = persist(directory, built.evidence());
                if (persisted == PersistResult.BLOCKED) {
                    return remember(Status.BLOCKED, binding.experimentId(), null,
                            "durable client-frame evidence write failed closed");
                }
                best = built.evidence();
                detail = persisted == PersistResult.ALREADY
                        ? "exact client-frame causal evidence already durable"
                        : "exact client-frame causal evidence persisted";
            } else if (best == null) {
                detail = built.detail();
            }
        }
        // The loop keeps only the failing detail text, which is the spike one when both fail, and
        // not the status. The interval build is therefore repeated to report a status and detail
        // that belong together.
        if (best == null) {
            // Neither domain captured; report the frame-interval refusal.
            var interval = build(binding, samples, NaturalRuntimeMetricsFeed.Domain.FRAME_INTERVAL_MS);
            return remember(interval.status(), binding.experimentId(), null, interval.detail());
        }
        Path path = path(directory, best.identity());
        // persist reported PERSISTED or ALREADY just above, so a missing file at this point means
        // it went away in between, and the result is downgraded to BLOCKED.
        Status status = Files.exists(path) ? Status.CAPTURED : Status.BLOCKED;
        return remember(status, binding.experimentId(), best, detail);
    }

    private record BuildResult(Status status, Evidence evidence, String detail) {}

    /**
     * The refusals run cheapest first: sample counts, metric and phase agreement, positive means,
     * drift, then window order. The effect is computed only after all of them pass.
     */
    private BuildResult build(
            GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding,
            ExperimentCoordinator.CompletedRuntimeSampleEvidence samples,
            NaturalRuntimeMetricsFeed.Domain domain) {
        var pre = aggregate(binding, samples.pre(), domain);
        var treatment = aggregate(binding, samples.treatment(), domain);
        var recovery = aggregate(binding, samples.recovery(), domain);
        if (pre == null
                || treatment == null
                || recovery == null
                || pre.sampleCount() < MIN_SAMPLES
                || treatment.sampleCount() < MIN_SAMPLES
                || recovery.sampleCount() < MIN_SAMPLES) {
            return new BuildResult(Status.INSUFFICIENT_FRAME_EVIDENCE, null,
                    "at least four exact frame samples are required in PRE/TREATMENT/RECOVERY");
        }
        // All three aggregates must describe the same metric in the same unit and scale; otherwise
        // the means could not be compared.
        if (!sameMetric(pre, treatment)
                || !sameMetric(pre, recovery)
                || pre.phase() != WindowPhase.PRE
                || treatment.phase() != WindowPhase.EXPERIMENT
                || recovery.phase() != WindowPhase.RECOVERY) {
            return new BuildResult(Status.CONTEXT_OR_WINDOW_MISMATCH, null,
                    "frame metric semantics or phases differ");
        }
        double preMean = pre.workload().average();
        double treatmentMean = treatment.workload().average();
        double recoveryMean = recovery.workload().average();
        if (!positive(preMean) || !positive(treatmentMean) || !positive(recoveryMean)) {
            return new BuildResult(Status.INSUFFICIENT_FRAME_EVIDENCE, null,
                    "positive finite frame means required");
        }
        // Relative drift between the two untreated controls. A large drift means the baseline
        // moved during the run and the interpolated counterfactual cannot be relied on.
        double drift = Math.abs(recoveryMean - preMean) / preMean;
        if (!finite(drift) || drift > MAX_CONTROL_DRIFT) {
            return new BuildResult(Status.EXCESSIVE_CONTROL_DRIFT, null,
                    "PRE/RECOVERY client frame drift exceeds conservative 30% bound");
        }
        double preCenter = center(pre.windowStartNs(), pre.windowEndNs());
        double treatmentCenter = center(treatment.windowStartNs(), treatment.windowEndNs());
        double recoveryCenter = center(recovery.windowStartNs(), recovery.windowEndNs());
        // Uses window midpoints, so the interpolation weight below stays between 0 and 1.
        if (!(preCenter < treatmentCenter && treatmentCenter < recoveryCenter)) {
            return new BuildResult(Status.CONTEXT_OR_WINDOW_MISMATCH, null,
                    "treatment is not bracketed by untreated controls");
        }
        // Log-linear interpolation equals pre^(1-alpha) * recovery^alpha. With centres 50, 150 and
        // 250, alpha = 0.5; with pre 16 and recovery 20, predicted = sqrt(320) ≈ 17.89.
        double alpha = (treatmentCenter - preCenter) / (recoveryCenter - preCenter);
        double predicted = Math.exp(Math.log(preMean)
                + alpha * (Math.log(recoveryMean) - Math.log(preMean)));
        if (!positive(predicted)) {
            return new BuildResult(Status.BLOCKED, null, "counterfactual frame mean is invalid");
        }
        // Positive means treatment lowered the metric. With treatment 15: delta ≈ 2.89 and
        // fraction = 1 - 15/17.89 ≈ 0.16.
        double causalDelta = predicted - treatmentMean;
        double effectFraction = 1.0D - treatmentMean / predicted;
        // Converts observer overhead from nanoseconds into metric units. For example, 200000 ns at
        // 1e6 ns per unit gives 0.2, so the net delta is ≈ 2.69.
        double observerMetric = treatment.aoObserverOverhead().average()
                / treatment.nanosecondsPerUnit();
        double netDelta = causalDelta - observerMetric;
        String modelIdentity = modelIdentity(binding, pre, treatment, recovery,
                domain, preMean, predicted, treatmentMean, recoveryMean, drift);
        // Built with the placeholder identity so that canonical can hash it; the Evidence
        // constructor validates these values once here and again when the final record is made.
        Evidence draft = new Evidence("pending", binding.experimentId(),
                binding.causalRecordIdentity(), binding.bindingIdentity(),
                binding.candidateId(), binding.strategySpecIdentity(),
                binding.canonicalRuntimeContext(), binding.runtimeSide(), OBSERVED_SIDE, domain,
                pre.selectedMetricIdentity(), pre.metricDomainIdentity(), pre.unit(),
                pre.nanosecondsPerUnit(), pre.sampleCount(), treatment.sampleCount(),
                recovery.sampleCount(), preMean, predicted, treatmentMean, recoveryMean, drift,
                causalDelta, effectFraction, observerMetric, netDelta, pre.windowStartNs(),
                pre.windowEndNs(), treatment.windowStartNs(), treatment.windowEndNs(),
                recovery.windowStartNs(), recovery.windowEndNs(), modelIdentity);
        String identity = canonical(draft, true);
        Evidence evidence = new Evidence(identity, draft.experimentId(),
                draft.causalRecordIdentity(), draft.bindingIdentity(), draft.candidateId(),
                draft.strategyIdentity(), draft.canonicalContext(), draft.interventionSide(),
                draft.observedSide(), draft.domain(), draft.metricIdentity(),
                draft.metricDomainIdentity(), draft.unit(), draft.nanosecondsPerUnit(),
                draft.preSamples(), draft.treatmentSamples(), draft.recoverySamples(),
                draft.preMean(), draft.predictedUntreatedMean(), draft.treatmentMean(),
                draft.recoveryMean(), draft.controlDriftFraction(), draft.causalDelta(),
                draft.causalEffectFraction(), draft.treatmentObserverOverheadInMetricUnits(),
                draft.netCausalDelta(), draft.preStartNs(), draft.preEndNs(),
                draft.treatmentStartNs(), draft.treatmentEndNs(), draft.recoveryStartNs(),
                draft.recoveryEndNs(), draft.modelIdentity());
        return new BuildResult(Status.CAPTURED, evidence,
                "client frame effect bound to exact completed experiment");
    }

    /**
     * Returns null when any single sample cannot be captured or selected, or when the aggregation
     * authority does not report AGGREGATED. A window is therefore used whole or not at all, and
     * build treats null as insufficient evidence.
     */
    private CompletedNaturalMetricWindowAggregationAuthority aggregate(
            GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding,
            MeasurementWindowEvidence evidence,
            NaturalRuntimeMetricsFeed.Domain domain) {
        // Each sample's selection input is tied to this window identity and to the sample's index,
        // so every sample is bound to its position in its own window.
        String windowIdentity = HistoricalWindowSampleSelectionAdapter.windowIdentity(evidence);
        ArrayList<CompletedNaturalMetricSelection> selections = new ArrayList<>();
        var selector = new CompletedNaturalMetricSelectionAdapter();
        for (int i = 0; i < evidence.samples().size(); i++) {
            var historical = evidence.samples().get(i);
            HistoricalWindowSampleSelectionInput input;
            try {
                input = HistoricalWindowSampleSelectionInput.capture(binding,
                        evidence.window().phase(), windowIdentity,
                        evidence.window().startMonotonicNs(),
                        evidence.window().endMonotonicNs(), i, historical.identity(), domain);
            } catch (RuntimeException invalid) {
                return null;
            }
            var selected = selector.select(input, historical);
            if (selected.status() != CompletedNaturalMetricSelectionAdapter.Status.READY
                    || selected.selection() == null) {
                return null;
            }
            selections.add(selected.selection());
        }
        var aggregated = CompletedNaturalMetricWindowAggregationAuthority.aggregate(evidence, selections);
        return aggregated.status()
                        == CompletedNaturalMetricWindowAggregationAuthority.Status.AGGREGATED
                ? aggregated.authority() : null;
    }

    private enum PersistResult { PERSISTED, ALREADY, BLOCKED }

    /**
     * Writes a record at most once. An existing file counts as ALREADY only if its text equals the
     * new encoding byte for byte; any difference, or any I/O or runtime failure, gives BLOCKED.
     */
    private PersistResult persist(Path directory, Evidence evidence) {
        if (directory == null || evidence == null) {
            return PersistResult.BLOCKED;
        }
        Path p = path(directory, evidence.identity());
        String encoded = encode(evidence);
        try {
            Files.createDirectories(directory);
            if (Files.exists(p)) {
                String existing = Files.readString(p, StandardCharsets.UTF_8);
                return existing.equals(encoded) ? PersistResult.ALREADY : PersistResult.BLOCKED;
            }
            // CREATE_NEW fails if another writer created the file after the exists check. That
            // IOException maps to BLOCKED rather than overwriting the file.
            try (FileChannel channel = FileChannel.open(p,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                ByteBuffer bytes = StandardCharsets.UTF_8.encode(encoded);
                // A single write call may write only part of the buffer, so the loop repeats until
                // the buffer is empty.
                while (bytes.hasRemaining()) {
                    channel.write(bytes);
                }
                // Forces content and metadata to the storage device before PERSISTED is reported.
                channel.force(true);
            }
            return PersistResult.PERSISTED;
        } catch (IOException | RuntimeException failure) {
            return PersistResult.BLOCKED;
        }
    }

    /**
     * The name is the hash of the identity string, which is itself already a prefixed hash, so
     * equal records always share a single file.
     */
    private static Path path(Path directory, String identity) {
        return directory.resolve(ContractValues.sha256(identity) + ".client-frame-causal");
    }

    /**
     * Stores the full canonical body with the real identity, not its hash, so the file can be
     * checked again. persist compares against this exact text.
     */
    private static String encode(Evidence e) {
        return canonical(e, false) + "\n";
    }

    /**
     * Failure snapshots carry empty identity fields and zero numbers, with a null experiment id
     * turned into an empty string; only captured evidence fills them.
     */
    private Snapshot remember(Status status, String experimentId, Evidence evidence, String detail) {
        Snapshot snapshot = evidence == null
                ? new Snapshot(status, "", experimentId == null ? "" : experimentId,
                        "", "", 0.0D, 0.0D, detail)
                : new Snapshot(status, evidence.identity(), evidence.experimentId(),
                        evidence.candidateId(), evidence.domain().name(),
                        evidence.causalEffectFraction(), evidence.netCausalDelta(), detail);
        last = snapshot;
        return snapshot;
    }

    /**
     * The a == b shortcut also treats two null windows as equal; one null and one non-null window
     * is a mismatch.
     */
    private static boolean same(MeasurementWindow a, MeasurementWindow b) {
        return a == b
                || (a != null
                        && b != null
                        && a.phase() == b.phase()
                        && a.targetKey().equals(b.targetKey())
                        && a.groupKey().equals(b.groupKey())
                        && a.threadRole().equals(b.threadRole())
                        && a.startMonotonicNs() == b.startMonotonicNs()
                        && a.endMonotonicNs() == b.endMonotonicNs()
                        && a.samples().equals(b.samples()));
    }

    /**
     * Compares the unit scale by raw bits, so two NaN values count as equal while 0.0 and -0.0 do
     * not.
     */
    private static boolean sameMetric(
            CompletedNaturalMetricWindowAggregationAuthority a,
            CompletedNaturalMetricWindowAggregationAuthority b) {
        return a.requestedDomain() == b.requestedDomain()
                && a.selectedMetricIdentity().equals(b.selectedMetricIdentity())
                && a.metricDomainIdentity().equals(b.metricDomainIdentity())
                && a.unit().equals(b.unit())
                && Double.doubleToLongBits(a.nanosecondsPerUnit())
                        == Double.doubleToLongBits(b.nanosecondsPerUnit())
                && a.direction() == b.direction();
    }

    /**
     * Adds half the width to start instead of halving start + end, which keeps the long addition
     * from overflowing near Long.MAX_VALUE.
     */
    private static double center(long start, long end) {
        return start + (end - start) / 2.0D;
    }

    /**
     * Hashes the aggregation identities together with the derived numbers, so evidence from
     * different aggregations never shares a model identity.
     */
    private static String modelIdentity(
            GeneratedCompletedExperimentBenchmarkBindingBridge.Binding b,
            CompletedNaturalMetricWindowAggregationAuthority pre,
            CompletedNaturalMetricWindowAggregationAuthority treatment,
            CompletedNaturalMetricWindowAggregationAuthority recovery,
            NaturalRuntimeMetricsFeed.Domain domain,
            double preMean,
            double predicted,
            double treatmentMean,
            double recoveryMean,
            double drift) {
        StringBuilder out = new StringBuilder(1024);
        ContractValues.appendCanonical(out, "schema", MODEL);
        ContractValues.appendCanonical(out, "binding", b.bindingIdentity());
        ContractValues.appendCanonical(out, "domain", domain.name());
        ContractValues.appendCanonical(out, "preAggregation", pre.identity());
        ContractValues.appendCanonical(out, "treatmentAggregation", treatment.identity());
        ContractValues.appendCanonical(out, "recoveryAggregation", recovery.identity());
        ContractValues.appendCanonical(out, "preMean", Double.toString(preMean));
        ContractValues.appendCanonical(out, "predicted", Double.toString(predicted));
        ContractValues.appendCanonical(out, "treatmentMean", Double.toString(treatmentMean));
        ContractValues.appendCanonical(out, "recoveryMean", Double.toString(recoveryMean));
        ContractValues.appendCanonical(out, "controlDrift", Double.toString(drift));
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * The key order and key names define both the identity hash and the file text; changing either
     * breaks the match against every stored file, which persist then reports as BLOCKED. With
     * replaceIdentity, SELF stands in for the identity so that the hash does not depend on itself.
     */
    private static String canonical(Evidence e, boolean replaceIdentity) {
        StringBuilder out = new StringBuilder(2048);
        ContractValues.appendCanonical(out, "schema", "client-frame-causal-v1");
        ContractValues.appendCanonical(out, "identity", replaceIdentity ? "SELF" : e.identity());
        ContractValues.appendCanonical(out, "experiment", e.experimentId());
        ContractValues.appendCanonical(out, "causalRecord", e.causalRecordIdentity());
        ContractValues.appendCanonical(out, "binding", e.bindingIdentity());
        ContractValues.appendCanonical(out, "candidate", e.candidateId());
        ContractValues.appendCanonical(out, "strategy", e.strategyIdentity());
        ContractValues.appendCanonical(out, "context", e.canonicalContext());
        ContractValues.appendCanonical(out, "interventionSide", e.interventionSide());
        ContractValues.appendCanonical(out, "observedSide", e.observedSide());
        ContractValues.appendCanonical(out, "domain", e.domain().name());
        ContractValues.appendCanonical(out, "metric", e.metricIdentity());
        ContractValues.appendCanonical(out, "mappedMetric", e.metricDomainIdentity());
        ContractValues.appendCanonical(out, "unit", e.unit());
        ContractValues.appendCanonical(out, "nsPerUnit", Double.toString(e.nanosecondsPerUnit()));
        ContractValues.appendCanonical(out, "samples", e.preSamples() + ":" + e.treatmentSamples() + ":" + e.recoverySamples());
        // Doubles are joined with Java's shortest round-trip decimal form, so any change in a
        // computed mean gives a new identity.
        ContractValues.appendCanonical(out, "means", e.preMean() + ":" + e.predictedUntreatedMean() + ":" + e.treatmentMean() + ":" + e.recoveryMean());
        ContractValues.appendCanonical(out, "controlDrift", Double.toString(e.controlDriftFraction()));
        ContractValues.appendCanonical(out, "causalDelta", Double.toString(e.causalDelta()));
        ContractValues.appendCanonical(out, "effectFraction", Double.toString(e.causalEffectFraction()));
        ContractValues.appendCanonical(out, "observerOverhead", Double.toString(e.treatmentObserverOverheadInMetricUnits()));
        ContractValues.appendCanonical(out, "netDelta", Double.toString(e.netCausalDelta()));
        ContractValues.appendCanonical(out, "pre", e.preStartNs() + ":" + e.preEndNs());
        ContractValues.appendCanonical(out, "treatment", e.treatmentStartNs() + ":" + e.treatmentEndNs());
        ContractValues.appendCanonical(out, "recovery", e.recoveryStartNs() + ":" + e.recoveryEndNs());
        ContractValues.appendCanonical(out, "model", e.modelIdentity());
        String body = out.toString();
        return replaceIdentity ? "sha256:" + ContractValues.sha256(body) : body;
    }

    private static String req(String value) {
        return ContractValues.requireText(value, "client-frame causal fact");
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }

    /**
     * Excludes zero, negatives, NaN and both infinities, so later divisions by these values and
     * their logarithms stay finite.
     */
    private static boolean positive(double value) {
        return finite(value) && value > 0.0D;
    }
}
