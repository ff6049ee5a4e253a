/*
 * Estimates how an intervention changed client frame intervals by comparing the treatment window
 * against a baseline predicted from the pre and recovery windows around it. capture reduces each
 * window to a sample count, mean and nearest-rank p95 of its usable frame-interval readings. It
 * rejects runs whose recovery drifted too far from pre, interpolates pre and recovery in log space
 * at the treatment window's midpoint, and classifies the relative effects against a threshold.
 * Every value is bound into a SHA-256 model identity, which is wrapped in an outer identity; the
 * constructor recomputes both, so a value that appendEvidence writes and fromEvidence reads back
 * must reproduce the same hashes.
 */
package org.evrivel.experiment;

import static org.evrivel.experiment.ContractValues.appendCanonical;
import static org.evrivel.experiment.ContractValues.requireText;
import static org.evrivel.experiment.ContractValues.sha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * Effect fractions are 1 - treatment / predicted, so a positive value means shorter frame
 * intervals under treatment than the baseline predicts; recovery deviation fractions are |recovery
 * - pre| / pre and so cannot be negative.
 */
public record CrossSideClientFrameCausalEffect(
        String interventionSide,
        String observedSide,
        int preSamples,
        int treatmentSamples,
        int recoverySamples,
        double preMeanMs,
        double predictedUntreatedMeanMs,
        double treatmentMeanMs,
        double recoveryMeanMs,
        double preP95Ms,
        double predictedUntreatedP95Ms,
        double treatmentP95Ms,
        double recoveryP95Ms,
        double meanEffectFraction,
        double p95EffectFraction,
        double meanRecoveryDeviationFraction,
        double p95RecoveryDeviationFraction,
        String meanClassification,
        String p95Classification,
        long preStartNs,
        long preEndNs,
        long treatmentStartNs,
        long treatmentEndNs,
        long recoveryStartNs,
        long recoveryEndNs,
        String modelIdentity,
        String identity)
{
    /**
     * The only accepted observedSide, and also one of the three accepted intervention sides.
     */
    public static final String OBSERVED_SIDE = "CLIENT";
    /**
     * Schema tag hashed first into every model identity; changing it changes all model identities,
     * so previously stored evidence would then fail the constructor's identity check.
     */
    public static final String MODEL = "client-frame-log-linear-bracket-v1";
    /**
     * Namespace for every key that appendEvidence writes and fromEvidence reads.
     */
    private static final String PREFIX = "clientFrame.";

    /**
     * Any broken rule throws IllegalArgumentException, so an instance exists only if every field
     * is valid and both hashes match the values.
     */
    public CrossSideClientFrameCausalEffect
    {
        interventionSide = requireText(interventionSide, "interventionSide");
        observedSide = requireText(observedSide, "observedSide");
        meanClassification = requireText(meanClassification, "meanClassification");
        p95Classification = requireText(p95Classification, "p95Classification");
        modelIdentity = requireText(modelIdentity, "modelIdentity");
        identity = requireText(identity, "identity");
        // The three windows must be ordered in time: pre starts at or after zero, each window ends
        // after it starts, and each later window starts no earlier than the previous one ends, so
        // touching windows are allowed but overlapping ones are not.
        if (!OBSERVED_SIDE.equals(observedSide)
                || !supportedSide(interventionSide)
                || preSamples < minimumSamples()
                || treatmentSamples < minimumSamples()
                || recoverySamples < minimumSamples()
                || !positive(preMeanMs)
                || !positive(predictedUntreatedMeanMs)
                || !positive(treatmentMeanMs)
                || !positive(recoveryMeanMs)
                || !positive(preP95Ms)
                || !positive(predictedUntreatedP95Ms)
                || !positive(treatmentP95Ms)
                || !positive(recoveryP95Ms)
                || !finite(meanEffectFraction)
                || !finite(p95EffectFraction)
                || !finite(meanRecoveryDeviationFraction)
                || meanRecoveryDeviationFraction < 0.0d
                || !finite(p95RecoveryDeviationFraction)
                || p95RecoveryDeviationFraction < 0.0d
                || preStartNs < 0
                || preEndNs <= preStartNs
                || treatmentStartNs < preEndNs
                || treatmentEndNs <= treatmentStartNs
                || recoveryStartNs < treatmentEndNs
                || recoveryEndNs <= recoveryStartNs
                || !validClassification(meanClassification)
                || !validClassification(p95Classification))
            throw new IllegalArgumentException("complete cross-side CLIENT frame causal effect required");
        // Recomputing the hash from the fields means any altered field, such as a rounded mean,
        // yields a different model identity and is rejected.
        var expectedModel = modelIdentity(interventionSide, preSamples, treatmentSamples, recoverySamples,
                preMeanMs, predictedUntreatedMeanMs, treatmentMeanMs, recoveryMeanMs, preP95Ms,
                predictedUntreatedP95Ms, treatmentP95Ms, recoveryP95Ms, meanEffectFraction,
                p95EffectFraction, meanRecoveryDeviationFraction, p95RecoveryDeviationFraction,
                meanClassification, p95Classification, preStartNs, preEndNs, treatmentStartNs, treatmentEndNs,
                recoveryStartNs, recoveryEndNs);
        if (!expectedModel.equals(modelIdentity))
            throw new IllegalArgumentException("client frame model identity mismatch");
        // The outer identity depends only on the model identity and the intervention side.
        var expected = identity(modelIdentity, interventionSide);
        if (!expected.equals(identity))
            throw new IllegalArgumentException("client frame effect identity mismatch");
    }

    /**
     * Returns empty instead of throwing for any input it cannot use, so callers treat absence as
     * no measurable effect.
     */
    public static Optional<CrossSideClientFrameCausalEffect> capture(
            String interventionSide,
            MeasurementWindowEvidence pre,
            MeasurementWindowEvidence treatment,
            MeasurementWindowEvidence recovery,
            PilotPerformanceEvaluator.Thresholds thresholds)
    {
        // All three windows must be complete, be in the PRE, EXPERIMENT and RECOVERY phases
        // respectively, and share the pre window's target, group and thread role.
        if (!supportedSide(interventionSide)
                || pre == null || treatment == null || recovery == null
                || !pre.complete() || !treatment.complete() || !recovery.complete()
                || thresholds == null
                || pre.window().phase() != WindowPhase.PRE
                || treatment.window().phase() != WindowPhase.EXPERIMENT
                || recovery.window().phase() != WindowPhase.RECOVERY
                || !sameTarget(pre.window(), treatment.window())
                || !sameTarget(pre.window(), recovery.window()))
            return Optional.empty();
        var preStats = stats(pre);
        var treatmentStats = stats(treatment);
        var recoveryStats = stats(recovery);
        // The constructor applies the same 30-sample floor, so a record built here is never
        // rejected on sample counts.
        if (preStats.samples < minimumSamples()
                || treatmentStats.samples < minimumSamples()
                || recoveryStats.samples < minimumSamples())
            return Optional.empty();
        // Drift measures how far recovery returned from pre; for example, a pre mean of 16.0 and a
        // recovery mean of 17.6 give 0.1, which is rejected if the threshold's maximum recovery
        // deviation is below 0.1, because an unstable baseline cannot support the interpolation.
        var meanDrift = deviation(preStats.mean, recoveryStats.mean);
        var p95Drift = deviation(preStats.p95, recoveryStats.p95);
        if (!finite(meanDrift) || !finite(p95Drift)
                || meanDrift > thresholds.maximumRecoveryDeviationFraction()
                || p95Drift > thresholds.maximumRecoveryDeviationFraction())
            return Optional.empty();
        // Window midpoints must strictly increase, otherwise the interpolation weight below would
        // fall outside (0, 1).
        var preCenter = center(pre.window());
        var treatmentCenter = center(treatment.window());
        var recoveryCenter = center(recovery.window());
        if (!(preCenter < treatmentCenter && treatmentCenter < recoveryCenter))
            return Optional.empty();
        // Untreated baseline at the treatment center, interpolated in log space between pre and recovery.
        var alpha = (treatmentCenter - preCenter) / (recoveryCenter - preCenter);
        // alpha is where the treatment midpoint sits within the pre-to-recovery span; midpoints at
        // 0, 10 s and 40 s give 0.25. This check also catches values that floating-point rounding
        // pushes to an edge.
        if (!finite(alpha) || alpha <= 0.0d || alpha >= 1.0d) return Optional.empty();
        // With pre 16 ms, recovery 20 ms and alpha 0.5, the prediction is exp((ln 16 + ln 20) / 2)
        // = sqrt(320), about 17.89 ms: a geometric rather than arithmetic blend.
        var predictedMean = logInterpolate(preStats.mean, recoveryStats.mean, alpha);
        var predictedP95 = logInterpolate(preStats.p95, recoveryStats.p95, alpha);
        if (!positive(predictedMean) || !positive(predictedP95)) return Optional.empty();
        // A treatment mean of 14.31 ms against a predicted 17.89 ms gives 1 - 0.80, an effect of
        // about 0.2.
        var meanEffect = 1.0d - treatmentStats.mean / predictedMean;
        var p95Effect = 1.0d - treatmentStats.p95 / predictedP95;
        if (!finite(meanEffect) || !finite(p95Effect)) return Optional.empty();
        // The same minimum effect fraction classifies both the mean and the p95, so the two can
        // disagree; for example, the mean can be IMPROVED while the p95 is NO_EFFECT.
        var meanClass = classify(meanEffect, thresholds.minimumEffectFraction());
        var p95Class = classify(p95Effect, thresholds.minimumEffectFraction());
        // Hashes exactly the values passed to the constructor below, so its recomputation yields
        // the same identity.
        var model = modelIdentity(interventionSide, preStats.samples, treatmentStats.samples,
                recoveryStats.samples, preStats.mean, predictedMean, treatmentStats.mean, recoveryStats.mean,
                preStats.p95, predictedP95, treatmentStats.p95, recoveryStats.p95, meanEffect, p95Effect,
                meanDrift, p95Drift, meanClass, p95Class,
                pre.window().startMonotonicNs(), pre.window().endMonotonicNs(),
                treatment.window().startMonotonicNs(), treatment.window().endMonotonicNs(),
                recovery.window().startMonotonicNs(), recovery.window().endMonotonicNs());
        return Optional.of(new CrossSideClientFrameCausalEffect(
                interventionSide, OBSERVED_SIDE,
                preStats.samples, treatmentStats.samples, recoveryStats.samples,
                preStats.mean, predictedMean, treatmentStats.mean, recoveryStats.mean,
                preStats.p95, predictedP95, treatmentStats.p95, recoveryStats.p95,
                meanEffect, p95Effect, meanDrift, p95Drift, meanClass, p95Class,
                pre.window().startMonotonicNs(), pre.window().endMonotonicNs(),
                treatment.window().startMonotonicNs(), treatment.window().endMonotonicNs(),
                recovery.window().startMonotonicNs(), recovery.window().endMonotonicNs(),
                model, identity(model, interventionSide)));
    }

    /**
     * Overwrites any existing keys of the same names. The available marker is what fromEvidence
     * looks for. Doubles are written with Double.toString, which Double.parseDouble reads back to
     * the identical value, so the stored hashes can be reproduced.
     */
    public void appendEvidence(Map<String, String> out)
    {
        if (out == null)
            throw new IllegalArgumentException("evidence map required");
        out.put(PREFIX + "available", "true");
        out.put(PREFIX + "interventionSide", interventionSide);
        out.put(PREFIX + "observedSide", observedSide);
        out.put(PREFIX + "preSamples", Integer.toString(preSamples));
        out.put(PREFIX + "treatmentSamples", Integer.toString(treatmentSamples));
        out.put(PREFIX + "recoverySamples", Integer.toString(recoverySamples));
        out.put(PREFIX + "preMeanMs", Double.toString(preMeanMs));
        out.put(PREFIX + "predictedUntreatedMeanMs", Double.toString(predictedUntreatedMeanMs));
        out.put(PREFIX + "treatmentMeanMs", Double.toString(treatmentMeanMs));
        out.put(PREFIX + "recoveryMeanMs", Double.toString(recoveryMeanMs));
        out.put(PREFIX + "preP95Ms", Double.toString(preP95Ms));
        out.put(PREFIX + "predictedUntreatedP95Ms", Double.toString(predictedUntreatedP95Ms));
        out.put(PREFIX + "treatmentP95Ms", Double.toString(treatmentP95Ms));
        out.put(PREFIX + "recoveryP95Ms", Double.toString(recoveryP95Ms));
        out.put(PREFIX + "meanEffectFraction", Double.toString(meanEffectFraction));
        out.put(PREFIX + "p95EffectFraction", Double.toString(p95EffectFraction));
        out.put(PREFIX + "meanRecoveryDeviationFraction",
                Double.toString(meanRecoveryDeviationFraction));
        out.put(PREFIX + "p95RecoveryDeviationFraction",
                Double.toString(p95RecoveryDeviationFraction));
        out.put(PREFIX + "meanClassification", meanClassification);
        out.put(PREFIX + "p95Classification", p95Classification);
        out.put(PREFIX + "preStartNs", Long.toString(preStartNs));
        out.put(PREFIX + "preEndNs", Long.toString(preEndNs));
        out.put(PREFIX + "treatmentStartNs", Long.toString(treatmentStartNs));
        out.put(PREFIX + "treatmentEndNs", Long.toString(treatmentEndNs));
        out.put(PREFIX + "recoveryStartNs", Long.toString(recoveryStartNs));
        out.put(PREFIX + "recoveryEndNs", Long.toString(recoveryEndNs));
        out.put(PREFIX + "modelIdentity", modelIdentity);
        out.put(PREFIX + "identity", identity);
    }

    /**
     * Returns null when the map or the available marker is missing. Otherwise each key must pass
     * requireText, numeric text must parse (NumberFormatException is an IllegalArgumentException),
     * and the constructor rechecks every rule and both hashes.
     */
    static CrossSideClientFrameCausalEffect fromEvidence(Map<String, String> evidence)
    {
        if (evidence == null || !"true".equals(evidence.get(PREFIX + "available"))) return null;
        return new CrossSideClientFrameCausalEffect(
                req(evidence, "interventionSide"), req(evidence, "observedSide"),
                integer(evidence, "preSamples"), integer(evidence, "treatmentSamples"),
                integer(evidence, "recoverySamples"), decimal(evidence, "preMeanMs"),
                decimal(evidence, "predictedUntreatedMeanMs"), decimal(evidence, "treatmentMeanMs"),
                decimal(evidence, "recoveryMeanMs"), decimal(evidence, "preP95Ms"),
                decimal(evidence, "predictedUntreatedP95Ms"), decimal(evidence, "treatmentP95Ms"),
                decimal(evidence, "recoveryP95Ms"), decimal(evidence, "meanEffectFraction"),
                decimal(evidence, "p95EffectFraction"), decimal(evidence, "meanRecoveryDeviationFraction"),
                decimal(evidence, "p95RecoveryDeviationFraction"),
                req(evidence, "meanClassification"), req(evidence, "p95Classification"),
                whole(evidence, "preStartNs"), whole(evidence, "preEndNs"),
                whole(evidence, "treatmentStartNs"), whole(evidence, "treatmentEndNs"),
                whole(evidence, "recoveryStartNs"), whole(evidence, "recoveryEndNs"),
                req(evidence, "modelIdentity"), req(evidence, "identity"));
    }

    /**
     * Sample count, arithmetic mean and nearest-rank 95th percentile of the usable readings from
     * one window.
     */
    private record Stats(int samples, double mean, double p95)
    {
    }

    /**
     * Skips null entries, ineligible samples, and readings that are unavailable, zero, negative or
     * non-finite.
     */
    private static Stats stats(MeasurementWindowEvidence evidence)
    {
        var values = new ArrayList<Double>();
        for (var historical : evidence.samples()) {
            if (historical == null || historical.sample() == null
                    || !historical.sample().eligible())
                continue;
            var reading = historical.sample().frameIntervalMs();
            if (reading != null && reading.isAvailable() && positive(reading.value()))
                values.add(reading.value());
        }
        // An empty window yields zero samples, which capture then rejects through the sample
        // floor.
        if (values.isEmpty()) return new Stats(0, 0.0d, 0.0d);
        // Sorting is required so that the p95 index selects a rank.
        Collections.sort(values);
        double sum = 0.0d;
        for (var value : values) sum += value;
        // Nearest-rank index ceil(n * 0.95) - 1, clamped to the list: n = 30 gives ceil(28.5) - 1
        // = 28, the 29th smallest value; n = 1 gives 0.
        int p95Index = Math.max(0, Math.min(values.size() - 1,
                (int) Math.ceil(values.size() * 0.95d) - 1));
        return new Stats(values.size(), sum / values.size(), values.get(p95Index));
    }

    private static boolean sameTarget(MeasurementWindow a, MeasurementWindow b)
    {
        return a.targetKey().equals(b.targetKey())
                && a.groupKey().equals(b.groupKey())
                && a.threadRole().equals(b.threadRole());
    }

    /**
     * The floor is 30 readings per window.
     */
    private static int minimumSamples()
    {
        return (int) Math.ceil(30.0d);
    }

    /**
     * Computed in double so an odd span keeps its half: start 1000 and end 3001 give 2000.5.
     */
    private static double center(MeasurementWindow window)
    {
        return window.startMonotonicNs()
                + (window.endMonotonicNs() - window.startMonotonicNs()) / 2.0d;
    }

    /**
     * Requires positive inputs for the logarithms; the means and p95s are positive because stats
     * keeps only positive readings.
     */
    private static double logInterpolate(double pre, double recovery, double alpha)
    {
        return Math.exp(Math.log(pre) + alpha * (Math.log(recovery) - Math.log(pre)));
    }

    /**
     * Relative absolute change, measured against pre; for example, pre 20 and recovery 18 give
     * 0.1.
     */
    private static double deviation(double pre, double recovery)
    {
        return Math.abs(recovery - pre) / pre;
    }

    /**
     * The boundaries are symmetric and inclusive: with threshold 0.05, an effect of 0.05 is
     * IMPROVED, -0.05 is REGRESSED and 0.03 is NO_EFFECT. With a threshold of 0, an effect of
     * exactly 0 is IMPROVED because that test runs first.
     */
    private static String classify(double effect, double threshold)
    {
        if (effect >= threshold) return "IMPROVED";
        if (effect <= -threshold) return "REGRESSED";
        return "NO_EFFECT";
    }

    private static boolean supportedSide(String side)
    {
        return OBSERVED_SIDE.equals(side)
                || "INTEGRATED_SERVER".equals(side)
                || "CROSS_SIDE".equals(side);
    }

    private static boolean validClassification(String value)
    {
        return "IMPROVED".equals(value)
                || "REGRESSED".equals(value)
                || "NO_EFFECT".equals(value);
    }

    /**
     * Labels and their order are part of the hashed text, so renaming or reordering any entry
     * changes every model identity. Doubles are concatenated using the same text as
     * Double.toString.
     */
    private static String modelIdentity(String side,
            int preSamples, int treatmentSamples, int recoverySamples,
            double preMean, double predictedMean, double treatmentMean, double recoveryMean,
            double preP95, double predictedP95, double treatmentP95, double recoveryP95,
            double meanEffect, double p95Effect, double meanDrift, double p95Drift,
            String meanClass, String p95Class,
            long preStart, long preEnd, long treatmentStart, long treatmentEnd,
            long recoveryStart, long recoveryEnd)
    {
        var out = new StringBuilder(1024);
        appendCanonical(out, "schema", MODEL);
        appendCanonical(out, "interventionSide", side);
        appendCanonical(out, "observedSide", OBSERVED_SIDE);
        appendCanonical(out, "samples",
                preSamples + ":" + treatmentSamples + ":" + recoverySamples);
        appendCanonical(out, "means",
                preMean + ":" + predictedMean + ":" + treatmentMean + ":" + recoveryMean);
        appendCanonical(out, "p95",
                preP95 + ":" + predictedP95 + ":" + treatmentP95 + ":" + recoveryP95);
        appendCanonical(out, "effects", meanEffect + ":" + p95Effect);
        appendCanonical(out, "drift", meanDrift + ":" + p95Drift);
        appendCanonical(out, "classification", meanClass + ":" + p95Class);
        appendCanonical(out, "pre", preStart + ":" + preEnd);
        appendCanonical(out, "treatment", treatmentStart + ":" + treatmentEnd);
        appendCanonical(out, "recovery", recoveryStart + ":" + recoveryEnd);
        return "sha256:" + sha256(out.toString());
    }

    /**
     * Wraps the model identity with its own schema tag, so the outer identity changes whenever any
     * measured value does.
     */
    private static String identity(String modelIdentity, String side)
    {
        var out = new StringBuilder(256);
        appendCanonical(out, "schema", "cross-side-client-frame-causal-effect-v1");
        appendCanonical(out, "model", modelIdentity);
        appendCanonical(out, "side", side);
        appendCanonical(out, "observedSide", OBSERVED_SIDE);
        return "sha256:" + sha256(out.toString());
    }

    /**
     * Prefixes the key for both the lookup and the name used in the error message.
     */
    private static String req(Map<String, String> values, String key)
    {
        return requireText(values.get(PREFIX + key), PREFIX + key);
    }

    private static int integer(Map<String, String> values, String key)
    {
        return Integer.parseInt(req(values, key));
    }

    private static long whole(Map<String, String> values, String key)
    {
        return Long.parseLong(req(values, key));
    }

    /**
     * Double.parseDouble accepts "NaN" and "Infinity", so these values are rejected here
     * explicitly.
     */
    private static double decimal(Map<String, String> values, String key)
    {
        var parsed = Double.parseDouble(req(values, key));
        if (!finite(parsed)) throw new IllegalArgumentException("non-finite " + PREFIX + key);
        return parsed;
    }

    private static boolean finite(double value)
    {
        return Double.isFinite(value);
    }

    /**
     * Excludes NaN, the infinities and zero.
     */
    private static boolean positive(double value)
    {
        return finite(value) && value > 0.0d;
    }
}
