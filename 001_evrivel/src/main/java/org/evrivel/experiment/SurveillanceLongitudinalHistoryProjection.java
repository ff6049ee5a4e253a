/*
 * Builds a read-only summary of two server tick-timing metrics across the durable comparison
 * records that share the latest record's exact scope, or reports why it cannot. `project` finds
 * the latest record in the snapshot by semantic identity and collects the compatible records up to
 * it. Those records must be in strictly increasing `currentEndSequence` order. Each record's forge
 * and minecraft metric deltas then go through a `MetricAccumulator` into `MetricHistory` counts.
 * The `Projection` gets a SHA-256 identity over its scope, latest record, count and both
 * histories. Because the record constructors reject any set classification or write flag, every
 * `Result` built here carries all authority flags false.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;

/** Projects immutable raw history only; no authority is derived from its shape. */
public final class SurveillanceLongitudinalHistoryProjection {
    /**
     * `PROJECTED` is the only status that `project` pairs with a non-null `Projection`. `BLOCKED`
     * and `INSUFFICIENT_HISTORY` always carry null.
     */
    public enum Status {PROJECTED, INSUFFICIENT_HISTORY, BLOCKED}
    public enum Direction {ALL_INCREASED, ALL_DECREASED, ALL_UNCHANGED, MIXED, UNAVAILABLE}

    /** Counts are facts of the evidence; the direction label is not a comparative trend. */
    public record MetricHistory(int observedCount, int increasedCount, int decreasedCount, int unchangedCount,
                                int unavailableCount, long latestDelta, String unit,
                                Direction direction, List<String> sourceComparisonIdentities) {
        /**
         * Null unit and null identity lists are normalised before validation, so a null unit is
         * checked as the empty string.
         */
        public MetricHistory {unit = unit ==null ? "" : unit;
            sourceComparisonIdentities = List.copyOf(sourceComparisonIdentities ==null ? List.of() : sourceComparisonIdentities);
            // `unavailableCount` is kept apart from `observedCount`: observed is exactly increased
            // plus decreased plus unchanged, and there is one source identity per observed delta,
            // not per unavailable one.
            if (observedCount < 0 || increasedCount < 0 || decreasedCount < 0 || unchangedCount < 0
                    || unavailableCount < 0 || observedCount != increasedCount + decreasedCount + unchangedCount
                    || direction ==null || sourceComparisonIdentities.size() != observedCount) {
                throw new IllegalArgumentException("exact raw metric history required");
            }
            // With no observed deltas, the history must look empty: zero delta, empty unit and
            // `UNAVAILABLE`. Once anything is observed, a real unit and a concrete direction are
            // required.
            if (observedCount==0) {
                if (latestDelta != 0 || !unit.isEmpty() || direction != Direction.UNAVAILABLE) {
                    throw new IllegalArgumentException("unavailable metric history carries observed facts");
                }
            } else if (unit.isBlank() || direction ==Direction.UNAVAILABLE) {
                throw new IllegalArgumentException("observed metric history requires unit and direction");
            }
        }
    }

    public record Projection(String identity, String latestEvidenceRecordIdentity, String latestComparisonIdentity,
                             String definitionIdentity, String ownerIdentity, long leaseGeneration,
                             String candidateId, String registrationIdentity, String context, String runtimeSide,
                             String scopeIdentity, long serverSessionId, long reloadEpoch, String runtimeIdentity,
                             String observedTarget, int comparisonCount, MetricHistory forgeServerTickSpanNs,
                             MetricHistory minecraftServerTickDurationNs, boolean causalClassified,
                             boolean significanceClassified, boolean regressionClassified,
                             boolean safetyClassified, boolean correctnessClassified, boolean recoveryClassified,
                             boolean lifecycleWrite, boolean trustWrite, boolean executionWrite) {
        /**
         * Every scope field except `observedTarget` must be non-empty text. The target may be
         * absent and is stored as the empty string.
         */
        public Projection {identity = ContractValues.requireText(identity,"history projection identity");
            latestEvidenceRecordIdentity = ContractValues.requireText(latestEvidenceRecordIdentity,"latest evidence record identity");
            latestComparisonIdentity = ContractValues.requireText(latestComparisonIdentity,"latest comparison identity");
            definitionIdentity = ContractValues.requireText(definitionIdentity,"definition identity");
            ownerIdentity = ContractValues.requireText(ownerIdentity,"owner identity"); candidateId = ContractValues.requireText(candidateId,"candidateId");
            registrationIdentity = ContractValues.requireText(registrationIdentity,"registration identity");
            context = ContractValues.requireText(context,"context"); runtimeSide = ContractValues.requireText(runtimeSide,"runtime side");
            scopeIdentity = ContractValues.requireText(scopeIdentity,"scope identity"); runtimeIdentity = ContractValues.requireText(runtimeIdentity,"runtime identity");
            observedTarget = observedTarget ==null ? "" : observedTarget;
            // The nine classification and write flags must all be false. `comparisonCount` must be
            // at least 1, because a projection always covers the latest record.
            if (leaseGeneration < 0 || serverSessionId <= 0 || reloadEpoch < 0 || comparisonCount < 1
                    || forgeServerTickSpanNs ==null || minecraftServerTickDurationNs ==null
                    || causalClassified || significanceClassified || regressionClassified || safetyClassified
                    || correctnessClassified || recoveryClassified || lifecycleWrite || trustWrite || executionWrite) {
                throw new IllegalArgumentException("authority-neutral repeated history required");
            }
        }
    }

    public record Result(Status status, Projection projection, String detail, boolean significanceCalled,
                         boolean regressionCalled, boolean lifecycleWrite, boolean trustWrite, boolean executionWrite) {
        public Result {if (status==null) throw new IllegalArgumentException("status required"); detail = detail ==null ? "" : detail;
            // Any set authority flag is rejected, whatever the status. `out` always passes all
            // five as false.
            if (significanceCalled || regressionCalled || lifecycleWrite || trustWrite || executionWrite) {
                throw new IllegalArgumentException("raw history projection cannot grant authority");
            }
        }
    }

    /** Latest is anchored by semantic identity; the exact partition is every compatible record up to and including it. */
    public Result project(DurableSurveillanceLongitudinalEvidenceStore.Snapshot snapshot,
                          DurableSurveillanceLongitudinalEvidenceStore.Evidence latest) {
        // A null snapshot, null latest record, or latest record without a comparison blocks before
        // any scanning.
        if (snapshot ==null || latest ==null || latest.comparison() ==null) return out(Status.BLOCKED,null,"durable longitudinal history and latest evidence required");
        List<DurableSurveillanceLongitudinalEvidenceStore.Evidence> all = snapshot.evidence(); int latestIndex = -1;
        for (int i = 0; i < all.size(); i++) {
            var candidate = all.get(i);
            // The scan stops at the first record sharing the latest semantic identity. That record
            // must be the same durable record, otherwise the history is inconsistent and the
            // result is blocked.
            if (!candidate.semanticIdentity().equals(latest.semanticIdentity())) continue;
            if (!candidate.recordIdentity().equals(latest.recordIdentity())) return out(Status.BLOCKED,null,"latest semantic identity maps to a different durable record");
            latestIndex = i; break;
        }
        if (latestIndex < 0) return out(Status.BLOCKED,null,"latest evidence is absent from durable history");
        // The latest record's own comparison is the anchor. Every partition member must match it
        // on all twelve scope fields checked by `compatible`.
        var anchor = latest.comparison(); List<DurableSurveillanceLongitudinalEvidenceStore.Evidence> partition = new ArrayList<>();
        // Starting at -1 means the first kept record needs a `currentEndSequence` of at least 0,
        // and each later one must be strictly greater. For example, sequences 4, 7, 7 block on the
        // third.
        long priorCurrentEnd = -1;
        for (int i = 0; i <= latestIndex; i++) {
            // Records after `latestIndex` are never considered, even if compatible, so the
            // partition is history up to and including the latest record.
            var evidence = all.get(i); var c = evidence.comparison(); if (!compatible(anchor,c)) continue;
            if (c.currentEndSequence() <= priorCurrentEnd) return out(Status.BLOCKED,null,"durable comparison order is not strictly increasing inside exact partition");
            priorCurrentEnd = c.currentEndSequence(); partition.add(evidence);
        }
        // This can happen when the record found at `latestIndex` carries a comparison that does
        // not match the anchor's scope.
        if (partition.isEmpty()) return out(Status.INSUFFICIENT_HISTORY,null,"no exact-partition longitudinal comparisons retained");
        // The partition's last element must be the latest record itself. A compatible record later
        // in the scan order would otherwise stand in for it.
        var last = partition.get(partition.size()-1); if (!last.recordIdentity().equals(latest.recordIdentity())) return out(Status.BLOCKED,null,"latest evidence is not the latest record in its exact partition");
        MetricAccumulator forge = new MetricAccumulator(), minecraft = new MetricAccumulator();
        for (var evidence : partition) {
            var c = evidence.comparison();
            // `add` throws when the unit changes between observed deltas. Any runtime failure
            // while accumulating either metric blocks the whole projection.
            try { forge.add(c.forgeServerTickSpanNs(), c.identity()); minecraft.add(c.minecraftServerTickDurationNs(), c.identity()); }
            catch (RuntimeException invalid) { return out(Status.BLOCKED,null,"metric units or raw longitudinal facts drifted inside exact partition"); }
        }
        // `finish` runs after the try block, so a failure while building a `MetricHistory` is not
        // turned into a `BLOCKED` result.
        MetricHistory forgeHistory = forge.finish(), minecraftHistory = minecraft.finish();
        // The identity changes whenever the scope, latest record, partition size, or any count,
        // delta, unit, direction or source list in either history changes.
        String identity = identity(anchor,latest.recordIdentity(),partition.size(),forgeHistory,minecraftHistory);
        return out(Status.PROJECTED,new Projection(identity,latest.recordIdentity(),anchor.identity(),anchor.definitionIdentity(),
                anchor.ownerIdentity(),anchor.leaseGeneration(),anchor.candidateId(),anchor.registrationIdentity(),anchor.context(),
                anchor.runtimeSide(),anchor.scopeIdentity(),anchor.serverSessionId(),anchor.reloadEpoch(),anchor.runtimeIdentity(),
                anchor.observedTarget(),partition.size(),forgeHistory,minecraftHistory,false,false,false,false,false,false,false,false,false),
                "exact repeated raw surveillance history projected read-only");
    }

    /**
     * Both comparisons must agree on all twelve scope fields: definition, owner, lease generation,
     * candidate, registration, context, side, scope, session, reload epoch, runtime and target.
     * Comparison-specific values such as identity and sequences are not checked.
     */
    private static boolean compatible(SurveillanceRuntimeLongitudinalComparison.Comparison a,
                                      SurveillanceRuntimeLongitudinalComparison.Comparison b) {
        return a.definitionIdentity().equals(b.definitionIdentity()) && a.ownerIdentity().equals(b.ownerIdentity())
                && a.leaseGeneration()==b.leaseGeneration() && a.candidateId().equals(b.candidateId())
                && a.registrationIdentity().equals(b.registrationIdentity()) && a.context().equals(b.context())
                && a.runtimeSide().equals(b.runtimeSide()) && a.scopeIdentity().equals(b.scopeIdentity())
                && a.serverSessionId()==b.serverSessionId() && a.reloadEpoch()==b.reloadEpoch()
                && a.runtimeIdentity().equals(b.runtimeIdentity()) && a.observedTarget().equals(b.observedTarget());
    }
    private static String identity(SurveillanceRuntimeLongitudinalComparison.Comparison anchor, String latestRecord,
                                   int count, MetricHistory forge, MetricHistory minecraft) {
        // The versioned prefix separates these hashes from other canonical strings built with the
        // same `ContractValues` helpers.
        StringBuilder out = new StringBuilder("surveillance-longitudinal-history-projection-v1|");
        ContractValues.appendCanonical(out,"definition",anchor.definitionIdentity()); ContractValues.appendCanonical(out,"owner",anchor.ownerIdentity());
        ContractValues.appendCanonical(out,"lease",Long.toString(anchor.leaseGeneration())); ContractValues.appendCanonical(out,"candidate",anchor.candidateId());
        ContractValues.appendCanonical(out,"registration",anchor.registrationIdentity()); ContractValues.appendCanonical(out,"context",anchor.context());
        ContractValues.appendCanonical(out,"side",anchor.runtimeSide()); ContractValues.appendCanonical(out,"scope",anchor.scopeIdentity());
        ContractValues.appendCanonical(out,"session",Long.toString(anchor.serverSessionId())); ContractValues.appendCanonical(out,"reload",Long.toString(anchor.reloadEpoch()));
        ContractValues.appendCanonical(out,"runtime",anchor.runtimeIdentity()); ContractValues.appendCanonical(out,"target",anchor.observedTarget());
        ContractValues.appendCanonical(out,"latestRecord",latestRecord); ContractValues.appendCanonical(out,"count",Integer.toString(count));
        // The histories enter the hash through the record `toString`, which lists every component,
        // including the source comparison identities.
        ContractValues.appendCanonical(out,"forge",forge.toString()); ContractValues.appendCanonical(out,"minecraft",minecraft.toString());
        return "sha256:"+ContractValues.sha256(out.toString());
    }

    /**
     * The checks run in order, so zero observations win over everything else. For example,
     * observed 3 with increased 2 and unchanged 1 matches no "all" case and gives `MIXED`.
     */
    private static Direction direction(int observed, int increased, int decreased, int unchanged) {
        if (observed==0) return Direction.UNAVAILABLE; if (increased==observed) return Direction.ALL_INCREASED;
        if (decreased==observed) return Direction.ALL_DECREASED; if (unchanged==observed) return Direction.ALL_UNCHANGED;
        return Direction.MIXED;
    }
    /**
     * Every result goes through here with all authority flags false, so the `Result` constructor
     * never rejects a result built by `project`.
     */
    private static Result out(Status status, Projection projection, String detail) {
        return new Result(status,projection,detail,false,false,false,false,false);
    }
    /**
     * Folds one metric across the partition in scan order. A separate instance is used per metric,
     * so forge and minecraft units may differ from each other.
     */
    private static final class MetricAccumulator {
        int observed, increased, decreased, unchanged, unavailable; long latestDelta; String unit = ""; final List<String> sources = new ArrayList<>();
        void add(SurveillanceRuntimeLongitudinalComparison.MetricDelta metric, String comparisonIdentity) {
            // Unavailable deltas are only counted. They do not set the unit, change `latestDelta`
            // or add a source identity.
            if (metric.availability()==SurveillanceRuntimeLongitudinalComparison.Availability.UNAVAILABLE) { unavailable++; return; }
            // The first observed unit fixes the metric's unit. For example, "ns" followed by "ms"
            // throws "metric unit drift".
            if (unit.isEmpty()) unit = metric.unit(); else if (!unit.equals(metric.unit())) throw new IllegalArgumentException("metric unit drift");
            // `latestDelta` is overwritten on each observed delta, so it holds the last observed
            // value. For example, deltas +5, -2, unavailable, +3 give observed 3, increased 2,
            // decreased 1, unavailable 1 and `latestDelta` 3.
            observed++; latestDelta = metric.delta(); if (metric.delta()>0) increased++; else if (metric.delta()<0) decreased++; else unchanged++;
            sources.add(comparisonIdentity);
        }
        /**
         * When nothing was observed, delta and unit are forced to 0 and empty, which is what the
         * `MetricHistory` constructor requires for an `UNAVAILABLE` history.
         */
        MetricHistory finish() { return new MetricHistory(observed,increased,decreased,unchanged,unavailable,observed==0?0L:latestDelta,observed==0?"":unit,direction(observed,increased,decreased,unchanged),sources); }
    }
}
