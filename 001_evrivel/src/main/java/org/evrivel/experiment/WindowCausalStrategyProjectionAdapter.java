/*
 * Validates a projection envelope and copies its scalars into a flat Projection record carrying a
 * content hash. project rejects the following cases in order. A missing envelope, key or
 * assessment gives BLOCKED, and inconsistent stability facts give ENVELOPE_MISMATCH. A missing or
 * non-finite observer reading gives OBSERVER_UNAVAILABLE, and out-of-range uncertainty or
 * repetitions give ENVELOPE_MISMATCH again. It then builds the record twice: first with an empty
 * identity to feed canonicalIdentity, then with the resulting hash. canonicalIdentity is public,
 * so any holder of a Projection can recompute the hash and compare it with identity().
 */
package org.evrivel.experiment;

/** Construction boundary from a complete projection envelope to the compact strategy projection.
 * Every projection scalar is copied from the assessed envelope, and the projection identity is
 * derived canonically from those scalars. */
public final class WindowCausalStrategyProjectionAdapter {
    public enum Status {
        PROJECTED,
        ENVELOPE_MISMATCH,
        OBSERVER_UNAVAILABLE,
        BLOCKED
    }

    /**
     * canonicalIdentity reads every component except identity itself.
     */
    public record Projection(
            String identity,
            RealTimeOptimizationBenchmarkLongitudinal.Key key,
            String envelopeIdentity,
            String stabilityIdentity,
            String latestSeedIdentity,
            String latestComparisonIdentity,
            String latestSignificanceIdentity,
            RealTimeOptimizationBenchmarkLongitudinal.Status longitudinalStatus,
            int windowCount,
            int meaningfulCount,
            int negligibleCount,
            int regressionCount,
            int insufficientCount,
            double latestUncertainty,
            int latestRepetitions,
            double latestObserverOverhead,
            boolean evidenceInsufficient) {}

    public record Result(Status status, Projection projection, String detail) {}

    public Result project(WindowCausalProjectionEnvelope.Envelope envelope) {
        if (envelope == null
                || envelope.key() == null
                || envelope.assessment() == null) {
            return out(Status.BLOCKED, "complete projection envelope required");
        }
        var assessment = envelope.assessment();
        // The four class counts must add up to windowCount. For example, 3 meaningful, 1
        // negligible, 0 regression and 1 insufficient give 5, which passes only if windowCount is
        // 5.
        int classified = assessment.meaningfulCount()
                + assessment.negligibleCount()
                + assessment.regressionCount()
                + assessment.insufficientCount();
        // Besides the count sum, several conditions must hold. The envelope and assessment keys
        // must be equal, the stability identity must be non-blank, the envelope identity must be
        // sha256-prefixed, and the assessment status must be neither DUPLICATE nor BLOCKED.
        if (!envelope.key().equals(assessment.key())
                || envelope.stabilityIdentity() == null
                || envelope.stabilityIdentity().isBlank()
                || envelope.identity() == null
                || !envelope.identity().startsWith("sha256:")
                || classified != assessment.windowCount()
                || assessment.status()
                        == RealTimeOptimizationBenchmarkLongitudinal.Status.DUPLICATE
                || assessment.status()
                        == RealTimeOptimizationBenchmarkLongitudinal.Status.BLOCKED) {
            return out(Status.ENVELOPE_MISMATCH, "envelope stability facts mismatch");
        }
        if (!envelope.observerAvailable()
                || !Double.isFinite(envelope.latestObserverOverhead())) {
            return out(Status.OBSERVER_UNAVAILABLE, "finite observer scalar required");
        }
        // Uncertainty must be finite and at least 0, and repetitions must lie within 0 to 256
        // inclusive. For example, 257 repetitions or an uncertainty of -0.1 gives
        // ENVELOPE_MISMATCH.
        boolean uncertaintyValid = Double.isFinite(envelope.latestUncertainty())
                && envelope.latestUncertainty() >= 0.0;
        boolean repetitionsValid = envelope.latestRepetitions() >= 0
                && envelope.latestRepetitions() <= 256;
        if (!uncertaintyValid || !repetitionsValid) {
            // Zero uncertainty and zero repetitions are valid facts.
            return out(Status.ENVELOPE_MISMATCH, "bounded confidence facts required");
        }
        // canonicalIdentity never reads the placeholder identity, so its value does not affect the
        // hash.
        var draft = new Projection("", envelope.key(), envelope.identity(),
                envelope.stabilityIdentity(),
                envelope.latestSeedIdentity(), envelope.latestComparisonIdentity(),
                envelope.latestSignificanceIdentity(), assessment.status(),
                assessment.windowCount(), assessment.meaningfulCount(),
                assessment.negligibleCount(), assessment.regressionCount(),
                assessment.insufficientCount(), envelope.latestUncertainty(),
                envelope.latestRepetitions(), envelope.latestObserverOverhead(),
                envelope.evidenceInsufficient());
        String id = canonicalIdentity(draft);
        var projection = new Projection(id, draft.key(), draft.envelopeIdentity(),
                draft.stabilityIdentity(),
                draft.latestSeedIdentity(), draft.latestComparisonIdentity(),
                draft.latestSignificanceIdentity(), draft.longitudinalStatus(),
                draft.windowCount(), draft.meaningfulCount(), draft.negligibleCount(),
                draft.regressionCount(), draft.insufficientCount(), draft.latestUncertainty(),
                draft.latestRepetitions(), draft.latestObserverOverhead(),
                draft.evidenceInsufficient());
        return new Result(Status.PROJECTED, projection,
                "modern scalar strategy projection ready");
    }

    public static String canonicalIdentity(Projection p) {
        // A null projection, key or status yields an empty string rather than a hash, and that
        // string never equals a real sha256-prefixed identity.
        if (p == null || p.key() == null || p.longitudinalStatus() == null) return "";
        // A temporary Assessment is rebuilt from the projection so that its string form enters the
        // hash. The flag after the counts is true only when insufficientCount is 0, and the
        // remaining five flags are fixed false. Changing that type's string form changes every
        // projection identity.
        var assessment = new RealTimeOptimizationBenchmarkLongitudinal.Assessment(
                p.longitudinalStatus(), p.key(), p.windowCount(), p.meaningfulCount(),
                p.negligibleCount(), p.regressionCount(), p.insufficientCount(),
                p.insufficientCount() == 0, false, false, false, false, false);
        // Entries go in a fixed order under schema 1, so reordering or renaming them changes every
        // identity.
        StringBuilder x = new StringBuilder(768);
        ContractValues.appendCanonical(x, "schema", "1");
        ContractValues.appendCanonical(x, "key", p.key().toString());
        ContractValues.appendCanonical(x, "envelope", p.envelopeIdentity());
        ContractValues.appendCanonical(x, "stability", p.stabilityIdentity());
        ContractValues.appendCanonical(x, "latestSeed", p.latestSeedIdentity());
        ContractValues.appendCanonical(x, "comparison", p.latestComparisonIdentity());
        ContractValues.appendCanonical(x, "significance", p.latestSignificanceIdentity());
        ContractValues.appendCanonical(x, "assessment", assessment.toString());
        ContractValues.appendCanonical(x, "uncertainty", Double.toString(p.latestUncertainty()));
        ContractValues.appendCanonical(x, "repetitions", Integer.toString(p.latestRepetitions()));
        ContractValues.appendCanonical(x, "observer", Double.toString(p.latestObserverOverhead()));
        ContractValues.appendCanonical(x, "insufficient", Boolean.toString(p.evidenceInsufficient()));
        return "sha256:" + ContractValues.sha256(x.toString());
    }

    private static Result out(Status s, String d) {
        return new Result(s, null, d);
    }
}
