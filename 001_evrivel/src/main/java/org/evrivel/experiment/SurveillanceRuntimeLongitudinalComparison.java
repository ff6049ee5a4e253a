/*
 * Compares one durable surveillance evidence record with the nearest earlier record in the same
 * snapshot that has the same binding fields and whose window ends before the current window
 * starts. The result is a raw delta for each of two end-of-window tick metrics. compare first
 * finds the current evidence by semantic identity, then walks backwards to find a compatible
 * predecessor, builds a MetricDelta for each metric and wraps them in a Comparison. That
 * Comparison's identity is a SHA-256 digest, and its constructor recomputes the digest and checks
 * it. Every Result is built through out, with all authority flags false, and the Comparison and
 * Result constructors reject any flag that is set.
 */
package org.evrivel.experiment;

import java.util.List;

public final class SurveillanceRuntimeLongitudinalComparison {
    /**
     * COMPARISON_READY is returned only with a built Comparison. INSUFFICIENT_HISTORY means no
     * compatible earlier window was found. BLOCKED covers missing input, a semantic-identity
     * clash, current evidence absent from the snapshot, and delta overflow.
     */
    public enum Status { COMPARISON_READY, INSUFFICIENT_HISTORY, BLOCKED }

    public enum Availability { OBSERVED, UNAVAILABLE }

    /**
     * An UNAVAILABLE delta must carry zero values and empty source identities. An OBSERVED delta
     * must name both sources, and a unit is required in both cases.
     */
    public record MetricDelta(Availability availability, long previousValue, long currentValue, long delta,
            String unit, String previousSourceIdentity, String currentSourceIdentity) {
        public MetricDelta {
            if (availability == null) throw new IllegalArgumentException("availability required");
            unit = ContractValues.requireText(unit, "metric unit");
            // Null source identities become empty strings before the checks, so the UNAVAILABLE
            // test can use isEmpty and a null OBSERVED identity fails the text check below.
            previousSourceIdentity = previousSourceIdentity == null ? "" : previousSourceIdentity;
            currentSourceIdentity = currentSourceIdentity == null ? "" : currentSourceIdentity;
            if (availability == Availability.UNAVAILABLE) {
                if (previousValue != 0 || currentValue != 0 || delta != 0
                        || !previousSourceIdentity.isEmpty() || !currentSourceIdentity.isEmpty()) {
                    throw new IllegalArgumentException("unavailable longitudinal metric carries facts");
                }
            } else {
                ContractValues.requireText(previousSourceIdentity, "previous metric sourceIdentity");
                ContractValues.requireText(currentSourceIdentity, "current metric sourceIdentity");
            }
        }

        /**
         * The unit still goes through requireText, so a blank unit throws even for an unavailable
         * delta.
         */
        public static MetricDelta unavailable(String unit) {
            return new MetricDelta(Availability.UNAVAILABLE, 0, 0, 0, unit, "", "");
        }

        /**
         * Falls back to an unavailable delta when either observation is missing, either one is not
         * OBSERVED, or the units differ. The unit is taken from current if it is non-blank,
         * otherwise from previous, otherwise "unknown".
         */
        public static MetricDelta observed(
                SurveillanceRuntimeObservationPayload.LongObservation previous,
                SurveillanceRuntimeObservationPayload.LongObservation current) {
            if (previous == null || current == null
                    || previous.availability() != SurveillanceRuntimeObservationPayload.Availability.OBSERVED
                    || current.availability() != SurveillanceRuntimeObservationPayload.Availability.OBSERVED
                    || !previous.unit().equals(current.unit())) {
                String unit = current != null && current.unit() != null && !current.unit().isBlank()
                        ? current.unit()
                        : previous != null && previous.unit() != null && !previous.unit().isBlank()
                        ? previous.unit() : "unknown";
                return unavailable(unit);
            }
            // The delta is current minus previous, so a positive value means the current window's
            // value is larger. For example, 50_000_000 then 62_500_000 gives 12_500_000.
            // subtractExact throws ArithmeticException on overflow, and compare turns that into
            // BLOCKED.
            long delta = Math.subtractExact(current.value(), previous.value());
            return new MetricDelta(Availability.OBSERVED, previous.value(), current.value(),
                    delta, current.unit(), previous.sourceIdentity(), current.sourceIdentity());
        }
    }

    /**
     * Ties both record and window identities, the shared binding, the tick sequences and both
     * deltas to one digest. The constructor accepts the record only when identity equals the
     * digest of all the other fields.
     */
    public record Comparison(String identity,
            String previousRecordIdentity, String currentRecordIdentity,
            String previousWindowIdentity, String currentWindowIdentity,
            String definitionIdentity, String ownerIdentity, long leaseGeneration,
            String candidateId, String registrationIdentity, String context,
            String runtimeSide, String scopeIdentity, long serverSessionId,
            long reloadEpoch, String runtimeIdentity, String observedTarget,
            long previousEndSequence, long currentStartSequence, long currentEndSequence,
            MetricDelta forgeServerTickSpanNs, MetricDelta minecraftServerTickDurationNs,
            boolean regressionClassified, boolean safetyClassified,
            boolean correctnessClassified, boolean recoveryClassified,
            boolean lifecycleWrite, boolean trustWrite, boolean executionWrite) {
        public Comparison {
            identity = ContractValues.requireText(identity, "comparison identity");
            previousRecordIdentity = ContractValues.requireText(previousRecordIdentity, "previous record identity");
            currentRecordIdentity = ContractValues.requireText(currentRecordIdentity, "current record identity");
            previousWindowIdentity = ContractValues.requireText(previousWindowIdentity, "previous window identity");
            currentWindowIdentity = ContractValues.requireText(currentWindowIdentity, "current window identity");
            definitionIdentity = ContractValues.requireText(definitionIdentity, "definition identity");
            ownerIdentity = ContractValues.requireText(ownerIdentity, "owner identity");
            candidateId = ContractValues.requireText(candidateId, "candidateId");
            registrationIdentity = ContractValues.requireText(registrationIdentity, "registration identity");
            context = ContractValues.requireText(context, "context");
            runtimeSide = ContractValues.requireText(runtimeSide, "runtimeSide");
            scopeIdentity = ContractValues.requireText(scopeIdentity, "scope identity");
            runtimeIdentity = ContractValues.requireText(runtimeIdentity, "runtime identity");
            // A null target is stored as an empty string, so the digest below and the one built in
            // compare hash the same value.
            observedTarget = observedTarget == null ? "" : observedTarget;
            // Sequences must satisfy previousEnd < currentStart < currentEnd. For example, 100,
            // 101, 200 passes, while 101, 101, 200 fails because the windows touch.
            // serverSessionId must be positive, both deltas must be present, and every
            // classification and write flag must be false.
            if (leaseGeneration < 0 || serverSessionId <= 0 || reloadEpoch < 0
                    || previousEndSequence < 0 || currentStartSequence < 0
                    || currentEndSequence <= currentStartSequence
                    || previousEndSequence >= currentStartSequence
                    || forgeServerTickSpanNs == null || minecraftServerTickDurationNs == null
                    || regressionClassified || safetyClassified || correctnessClassified
                    || recoveryClassified || lifecycleWrite || trustWrite || executionWrite) {
                throw new IllegalArgumentException("authority-neutral exact longitudinal comparison required");
            }
            // The digest is recomputed from the normalized fields, so a caller cannot pair an
            // identity with fields it was not derived from. Changing any single field changes the
            // expected value.
            String expected = identityOf(previousRecordIdentity, currentRecordIdentity,
                    previousWindowIdentity, currentWindowIdentity, definitionIdentity,
                    ownerIdentity, leaseGeneration, candidateId, registrationIdentity, context,
                    runtimeSide, scopeIdentity, serverSessionId, reloadEpoch, runtimeIdentity,
                    observedTarget, previousEndSequence, currentStartSequence, currentEndSequence,
                    forgeServerTickSpanNs, minecraftServerTickDurationNs);
            if (!identity.equals(expected)) throw new IllegalArgumentException("surveillance longitudinal comparison mismatch");
        }
    }

    /**
     * Only the authority flags are validated here. Nothing checks that a comparison is present
     * exactly when status is COMPARISON_READY, and a null detail becomes an empty string.
     */
    public record Result(Status status, Comparison comparison, String detail,
            boolean regressionCalled, boolean lifecycleWrite, boolean trustWrite,
            boolean executionWrite) {
        public Result {
            if (status == null) throw new IllegalArgumentException("status required");
            detail = detail == null ? "" : detail;
            if (regressionCalled || lifecycleWrite || trustWrite || executionWrite) {
                throw new IllegalArgumentException("raw longitudinal comparison cannot grant authority");
            }
        }
    }

    public Result compare(DurableSurveillanceRuntimeEvidenceStore.Snapshot snapshot,
            DurableSurveillanceRuntimeEvidenceStore.Evidence current) {
        // The payload is needed below for compatibility and sequence checks, so evidence without
        // one is blocked up front.
        if (snapshot == null || current == null || current.payload() == null) {
            return out(Status.BLOCKED, null, "durable current surveillance evidence required");
        }
        List<DurableSurveillanceRuntimeEvidenceStore.Evidence> all = snapshot.evidence();
        int currentIndex = -1;
        // Takes the first entry whose semantic identity matches. If that entry has a different
        // record identity, the scan stops and blocks instead of looking for another match. The
        // predecessor search depends on the snapshot's list order.
        for (int i = 0; i < all.size(); i++) {
            DurableSurveillanceRuntimeEvidenceStore.Evidence candidate = all.get(i);
            if (candidate.semanticIdentity().equals(current.semanticIdentity())) {
                if (!candidate.recordIdentity().equals(current.recordIdentity())) {
                    return out(Status.BLOCKED, null, "current semantic identity maps to a different durable record");
                }
                currentIndex = i;
                break;
            }
        }
        // The current evidence must itself be in the snapshot, otherwise its position, and so
        // "earlier", is undefined.
        if (currentIndex < 0) return out(Status.BLOCKED, null, "current evidence is not present in durable snapshot");
        SurveillanceRuntimeObservationPayload now = current.payload();
        // Walk backwards to the nearest compatible window that ends before the current one starts.
        DurableSurveillanceRuntimeEvidenceStore.Evidence previous = null;
        // Scans from the entry just before current back to index 0 and stops at the first match.
        // The result is the nearest entry in list order, not necessarily the one with the smallest
        // tick gap. A candidate with a null payload fails compatible and is skipped.
        for (int earlier = currentIndex - 1; earlier >= 0; earlier--) {
            DurableSurveillanceRuntimeEvidenceStore.Evidence candidate = all.get(earlier);
            if (compatible(candidate.payload(), now)
                    && candidate.payload().endObservation().serverTickSequence()
                    < now.startObservation().serverTickSequence()) {
                previous = candidate;
                break;
            }
        }
        if (previous == null) {
            // No delta is produced without a predecessor, and this is reported separately from
            // BLOCKED.
            return out(Status.INSUFFICIENT_HISTORY, null,
                    "no earlier non-overlapping surveillance window exists under the exact live binding");
        }
        // The catch handles only overflow from subtractExact. IllegalArgumentException from the
        // record constructors is not caught and propagates to the caller.
        try {
            SurveillanceRuntimeObservationPayload before = previous.payload();
            // Both metrics are read from each window's end observation, so the delta compares
            // end-of-window values rather than whole-window totals.
            MetricDelta forge = MetricDelta.observed(before.endObservation().forgeServerTickSpanNs(),
                    now.endObservation().forgeServerTickSpanNs());
            MetricDelta minecraft = MetricDelta.observed(before.endObservation().minecraftServerTickDurationNs(),
                    now.endObservation().minecraftServerTickDurationNs());
            // Binding fields come from the current payload. compatible has already made them equal
            // to the previous payload's, so either side yields the same digest. The argument order
            // must match the Comparison constructor's own identityOf call.
            String identity = identityOf(previous.recordIdentity(), current.recordIdentity(),
                    before.windowIdentity(), now.windowIdentity(), now.definitionIdentity(),
                    now.ownerIdentity(), now.leaseGeneration(), now.candidateId(), now.registrationIdentity(),
                    now.context(), now.runtimeSide(), now.scopeIdentity(), now.serverSessionId(),
                    now.reloadEpoch(), now.runtimeIdentity(), now.observedTarget(),
                    before.endObservation().serverTickSequence(), now.startObservation().serverTickSequence(),
                    now.endObservation().serverTickSequence(), forge, minecraft);
            // Every classification and write flag is passed as false, since the constructor would
            // reject any true value.
            Comparison comparison = new Comparison(identity, previous.recordIdentity(), current.recordIdentity(),
                    before.windowIdentity(), now.windowIdentity(), now.definitionIdentity(), now.ownerIdentity(),
                    now.leaseGeneration(), now.candidateId(), now.registrationIdentity(), now.context(),
                    now.runtimeSide(), now.scopeIdentity(), now.serverSessionId(), now.reloadEpoch(),
                    now.runtimeIdentity(), now.observedTarget(), before.endObservation().serverTickSequence(),
                    now.startObservation().serverTickSequence(), now.endObservation().serverTickSequence(),
                    forge, minecraft, false, false, false, false, false, false, false);
            return out(Status.COMPARISON_READY, comparison,
                    "exact compatible windows compared as raw observed deltas only");
        } catch (ArithmeticException overflow) {
            return out(Status.BLOCKED, null, "observed metric delta overflow");
        }
    }

    /**
     * Every binding field must match exactly, with strings compared by equals and numbers by ==. A
     * null payload on either side is never compatible. Window identities and tick sequences are
     * left out here and checked in compare and in the Comparison constructor.
     */
    private static boolean compatible(SurveillanceRuntimeObservationPayload previous,
            SurveillanceRuntimeObservationPayload current) {
        return previous != null && current != null
                && previous.definitionIdentity().equals(current.definitionIdentity())
                && previous.ownerIdentity().equals(current.ownerIdentity())
                && previous.leaseGeneration() == current.leaseGeneration()
                && previous.candidateId().equals(current.candidateId())
                && previous.registrationIdentity().equals(current.registrationIdentity())
                && previous.context().equals(current.context())
                && previous.runtimeSide().equals(current.runtimeSide())
                && previous.scopeIdentity().equals(current.scopeIdentity())
                && previous.serverSessionId() == current.serverSessionId()
                && previous.reloadEpoch() == current.reloadEpoch()
                && previous.runtimeIdentity().equals(current.runtimeIdentity())
                && previous.observedTarget().equals(current.observedTarget());
    }

    /**
     * Builds a canonical text made of a versioned prefix followed by labeled fields in a fixed
     * order, then hashes it. Long values are written in decimal, and each MetricDelta goes in
     * through its record toString, which lists all of its components. Reordering or relabeling any
     * field changes every identity, so previously computed identities no longer match recomputed
     * ones.
     */
    private static String identityOf(
            String previousRecordIdentity, String currentRecordIdentity,
            String previousWindowIdentity, String currentWindowIdentity,
            String definitionIdentity, String ownerIdentity, long leaseGeneration,
            String candidateId, String registrationIdentity, String context,
            String runtimeSide, String scopeIdentity, long serverSessionId,
            long reloadEpoch, String runtimeIdentity, String observedTarget,
            long previousEndSequence, long currentStartSequence,
            long currentEndSequence, MetricDelta forge, MetricDelta minecraft) {
        StringBuilder out = new StringBuilder("surveillance-runtime-longitudinal-comparison-v1|");
        ContractValues.appendCanonical(out, "previousRecord", previousRecordIdentity);
        ContractValues.appendCanonical(out, "currentRecord", currentRecordIdentity);
        ContractValues.appendCanonical(out, "previousWindow", previousWindowIdentity);
        ContractValues.appendCanonical(out, "currentWindow", currentWindowIdentity);
        ContractValues.appendCanonical(out, "definition", definitionIdentity);
        ContractValues.appendCanonical(out, "owner", ownerIdentity);
        ContractValues.appendCanonical(out, "leaseGeneration", Long.toString(leaseGeneration));
        ContractValues.appendCanonical(out, "candidate", candidateId);
        ContractValues.appendCanonical(out, "registration", registrationIdentity);
        ContractValues.appendCanonical(out, "context", context);
        ContractValues.appendCanonical(out, "runtimeSide", runtimeSide);
        ContractValues.appendCanonical(out, "scope", scopeIdentity);
        ContractValues.appendCanonical(out, "session", Long.toString(serverSessionId));
        ContractValues.appendCanonical(out, "reload", Long.toString(reloadEpoch));
        ContractValues.appendCanonical(out, "runtime", runtimeIdentity);
        ContractValues.appendCanonical(out, "target", observedTarget);
        ContractValues.appendCanonical(out, "previousEnd", Long.toString(previousEndSequence));
        ContractValues.appendCanonical(out, "currentStart", Long.toString(currentStartSequence));
        ContractValues.appendCanonical(out, "currentEnd", Long.toString(currentEndSequence));
        ContractValues.appendCanonical(out, "forge", forge.toString());
        ContractValues.appendCanonical(out, "minecraft", minecraft.toString());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Every exit of compare goes through this helper, which passes false for each authority flag
     * so no Result it builds can carry one.
     */
    private static Result out(Status status, Comparison comparison, String detail) {
        return new Result(status, comparison, detail, false, false, false, false);
    }
}
