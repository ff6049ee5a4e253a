/*
 * Decides, for each catalog candidate, whether the current server observation shows an experiment
 * opportunity, and packages the verdict with a SHA-256 identity. detect first runs a fixed chain
 * of gates: coherent input ready, ledger history matching the snapshot sources, runtime binding
 * fresh, tick window healthy, and context described. The first gate that fails returns an empty
 * result carrying a status and a reason. Otherwise it assesses up to MAX_ASSESSMENTS catalog
 * entries, checks each for an eligible surface, then tries the opportunity kinds in a fixed
 * priority order, recording one assessment per candidate. Every identity is built from canonical
 * appends hashed with sha256, so equal inputs give equal identities.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.evrivel.observation.ServerTickSnapshot;

/**
 * The catalog, executor registry and assessment service are set once in the constructor and only
 * read afterwards; detect keeps its working state in locals.
 */
public final class ExperimentOpportunityDetector {
    /**
     * Mixed into every identity and result hash, so changing this string changes every
     * discriminator and detection identity this class produces.
     */
    public static final String ALGORITHM_ID = "experiment-opportunity-detector-v2";
    /**
     * Lower bound on the snapshot's sample count checked by healthy; with 19 samples detect stops
     * with INSUFFICIENT_OBSERVATION and emits nothing.
     */
    public static final int MIN_HEALTHY_TICK_SAMPLES = 20;
    /**
     * The loop stops as soon as the assessment list holds this many entries, so catalog entries
     * past the 128th in iteration order are neither assessed nor reported.
     */
    public static final int MAX_ASSESSMENTS = 128;

    private final CandidateCatalog catalog;
    private final CandidateExecutorRegistry executors;
    private final DecisionCandidateAssessmentService assessmentService;

    /**
     * Bundles everything one detect call reads; the compact constructor rejects null for every
     * component except recoveryObservation.
     */
    public record Inputs(
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext currentContext,
            ExperimentRuntimeObservation runtime,
            ServerTickSnapshot serverTicks,
            ExperimentOpportunityRuntimeBinding runtimeBinding,
            ExperimentOpportunityHistory history,
            ExperimentOpportunityRecoveryObservation recoveryObservation) {
        public Inputs {
            if (coherent == null || currentContext == null || runtime == null || serverTicks == null
                    || runtimeBinding == null || history == null) {
                throw new IllegalArgumentException("complete detector inputs required");
            }
            // Null becomes the unavailable observation, so exposureChanged can call exactlyBound
            // and exposureDelta without a null check of its own.
            recoveryObservation = recoveryObservation == null
                    ? ExperimentOpportunityRecoveryObservation.unavailable() : recoveryObservation;
        }

        /**
         * For callers with no recovery observation; it delegates with the unavailable observation.
         */
        public Inputs(CoherentDecisionInputSnapshot coherent, CurrentDecisionContext currentContext,
                ExperimentRuntimeObservation runtime, ServerTickSnapshot serverTicks,
                ExperimentOpportunityRuntimeBinding runtimeBinding, ExperimentOpportunityHistory history) {
            this(coherent, currentContext, runtime, serverTicks, runtimeBinding, history,
                    ExperimentOpportunityRecoveryObservation.unavailable());
        }
    }

    /**
     * The assessment service is built here from the same catalog the loop in detect iterates, so
     * candidate resolution and iteration see one catalog.
     */
    public ExperimentOpportunityDetector(CandidateCatalog catalog, CandidateExecutorRegistry executors) {
        if (catalog == null || executors == null) {
            throw new IllegalArgumentException("detector dependencies required");
        }
        this.catalog = catalog;
        this.executors = executors;
        assessmentService = new DecisionCandidateAssessmentService(new CandidateResolver(catalog),
                new ContextApplicabilityMatcher());
    }

    /**
     * Source and context identities are computed before any gate, so even empty results carry them
     * into the result hash. The gates run in order and the first failure wins: a ready snapshot
     * whose ledger hash differs from the history returns STALE_INPUT with LEDGER_BOUNDARY_MISMATCH
     * without runtime or ticks being checked.
     */
    public ExperimentOpportunityDetection detect(Inputs in) {
        String source = ModernDecisionEvidence.coherentSourceIdentity(in.coherent().sources());
        String context = in.currentContext().canonicalIdentity();
        // Built empty by unsupported() and handed to whichever result is returned.
        Map<ExperimentSelectionSignals.Kind, String> unsupported = unsupported();
        if (!in.coherent().ready()) return empty(ExperimentOpportunityDetection.Status.DEGRADED_INPUT,
                "COHERENT_INPUT_NOT_READY", in, source, context, unsupported);
        if (!historyMatches(in)) return empty(ExperimentOpportunityDetection.Status.STALE_INPUT,
                "LEDGER_BOUNDARY_MISMATCH", in, source, context, unsupported);
        if (!freshRuntime(in)) return empty(ExperimentOpportunityDetection.Status.STALE_INPUT,
                "RUNTIME_BINDING_MISMATCH", in, source, context, unsupported);
        if (!healthy(in.serverTicks())) return empty(
                ExperimentOpportunityDetection.Status.INSUFFICIENT_OBSERVATION,
                "HEALTHY_TICK_WINDOW_REQUIRED", in, source, context, unsupported);
        if (in.currentContext().availability() != CurrentDecisionContext.Availability.DESCRIBED) return empty(
                ExperimentOpportunityDetection.Status.INSUFFICIENT_OBSERVATION,
                "DESCRIBED_CONTEXT_REQUIRED", in, source, context, unsupported);
        // The TreeMap keeps opportunities ordered by candidate value, so the signals identity does
        // not depend on catalog iteration order; a later entry with the same id value would
        // overwrite an earlier one.
        TreeMap<String, ExperimentSelectionSignals.Opportunity> opportunities = new TreeMap<>();
        List<ExperimentOpportunityDetection.CandidateAssessment> assessments = new ArrayList<>();
        for (CandidateCatalogEntry entry : catalog.entries().values()) {
            if (assessments.size() == MAX_ASSESSMENTS) break;
            CandidateId id = entry.candidateId();
            DecisionCandidateAssessment assessed = assessmentService.assess(in.coherent(), in.currentContext(), id);
            List<String> reasons = new ArrayList<>();
            // Ineligible candidates are recorded as NOT_APPLICABLE with every reason
            // eligibleSurface gathered, then skipped before any gap test.
            if (!eligibleSurface(entry, assessed, in.currentContext(), reasons)) {
                assessments.add(candidate(id, ExperimentOpportunityDetection.CandidateStatus.NOT_APPLICABLE,
                        null, null, reasons));
                continue;
            }
            // Knowledge may be absent from the map; bestSupport then receives null and uses
            // knowledge only as a fallback when no context exists.
            CandidateKnowledgeSnapshot.CandidateKnowledge knowledge =
                    in.coherent().knowledge().candidates().get(id.value());
            CandidateKnowledgeSnapshot.EvidenceSupport support = bestSupport(assessed, knowledge);
            ApplicabilityClassification applicability = bestApplicability(assessed);
            // True when some context is an EXACT match already backed by at least one raw
            // experiment; this blocks the NEW_CANONICAL_CONTEXT branch.
            boolean exactCovered = assessed.contexts().stream().anyMatch(value ->
                    value.applicability().classification() == ApplicabilityClassification.EXACT
                            && value.support().rawExperiments() > 0L);
            ExperimentSelectionSignals.Opportunity opportunity = null;
            ExperimentSelectionSignals.Kind kind = null;
            // The branches are tried in priority order and at most one fires: recovered sampling
            // wins over a changed exposure, which wins over the three support-based kinds.
            ExperimentOpportunityRecoveryGap recoveryGap = in.history().recoveryGap(id);
            if (samplingRecovered(recoveryGap, in)) {
                kind = ExperimentSelectionSignals.Kind.SAMPLING_CONDITION_RECOVERED;
                opportunity = recoveryOpportunity(kind, id, in, recoveryGap, samplingObservationIdentity(in));
            } else if (exposureChanged(recoveryGap, in)) {
                kind = ExperimentSelectionSignals.Kind.EXPOSURE_CONDITION_CHANGED;
                opportunity = recoveryOpportunity(kind, id, in, recoveryGap,
                        in.recoveryObservation().canonicalIdentity());
            } else if (support != null && support.rawExperiments() == 0L) {
                kind = ExperimentSelectionSignals.Kind.FIRST_OBSERVABLE_TRIAL;
                opportunity = opportunity(kind, id, in, source, context, "zero-applicable-causal-trials");
            } else if (!exactCovered && support != null && support.rawExperiments() > 0L
                    && (applicability == ApplicabilityClassification.STRONG_MATCH
                            || applicability == ApplicabilityClassification.PARTIAL)) {
                kind = ExperimentSelectionSignals.Kind.NEW_CANONICAL_CONTEXT;
                opportunity = opportunity(kind, id, in, source, context, "uncovered-canonical-context");
            } else if (support != null && support.positiveEligible() > 0L && support.independentSessions() < 2L
                    && !in.history().positiveSessions(id).isEmpty()
                    && !in.history().positiveSessions(id).contains(in.runtime().serverSessionId())) {
                kind = ExperimentSelectionSignals.Kind.REPEATABILITY_IN_NEW_SESSION;
                opportunity = opportunity(kind, id, in, source, context,
                        "positive-single-session-repeatability-gap");
            }
            // Eligible candidates that match no branch are ALREADY_COVERED rather than
            // NOT_APPLICABLE.
            if (opportunity == null) {
                reasons.add("NO_SUPPORTED_OBSERVABLE_GAP");
                assessments.add(candidate(id, ExperimentOpportunityDetection.CandidateStatus.ALREADY_COVERED,
                        null, null, reasons));
            } else {
                opportunities.put(id.value(), opportunity);
                reasons.add("OBSERVED_" + kind.name());
                assessments.add(candidate(id, ExperimentOpportunityDetection.CandidateStatus.EMITTED,
                        kind, opportunity, reasons));
            }
        }
        // READY is returned even with no opportunities; only the reason tells the two cases apart.
        ExperimentSelectionSignals signals = new ExperimentSelectionSignals(opportunities);
        return result(ExperimentOpportunityDetection.Status.READY,
                opportunities.isEmpty() ? "NO_SUPPORTED_OPPORTUNITY" : "OBSERVED_OPPORTUNITIES",
                in, source, context, signals, assessments, unsupported,
                "observational signals only; sampling/exposure sources are exact and fail-closed");
    }

    /**
     * Applies only to gaps with one of the two sampling diagnostics whose environment fingerprint
     * matches the current one. Recovery then needs both current tick series to be available, each
     * with an effective sample size of at least 30.
     */
    private static boolean samplingRecovered(ExperimentOpportunityRecoveryGap gap, Inputs in) {
        if (gap == null || (!"UNCERTAIN_LOW_EFFECTIVE_SAMPLE_SIZE".equals(gap.diagnostic())
                && !"SAMPLING_DEGRADED".equals(gap.diagnostic()))
                || !sameEnvironment(gap, in)) return false;
        ServerTickWindowMeasurement current = currentMeasurement(in.serverTicks());
        if (current == null) return false;
        ServerTickStatistics forge = current.forgeServerTickEventSpan();
        ServerTickStatistics minecraft = current.minecraftRecordedServerTickDuration();
        if (!forge.isAvailable() || !minecraft.isAvailable()
                || forge.effectiveSampleSize() < 30.0 || minecraft.effectiveSampleSize() < 30.0) return false;
        // Historical figures are taken pessimistically across the pre and experiment phases of
        // both series: lowest ESS, highest lag-one autocorrelation and highest variance. Any
        // missing or unparsable key makes a figure null, and the check then fails.
        Double historicalEss = minimum(gap.evidence(), "pre.forge.effectiveSampleSize",
                "experiment.forge.effectiveSampleSize", "pre.minecraft.effectiveSampleSize",
                "experiment.minecraft.effectiveSampleSize");
        Double historicalLag = maximum(gap.evidence(), "pre.forge.lagOneAutocorrelation",
                "experiment.forge.lagOneAutocorrelation", "pre.minecraft.lagOneAutocorrelation",
                "experiment.minecraft.lagOneAutocorrelation");
        Double historicalVariance = maximum(gap.evidence(), "pre.forge.sampleVarianceNs2",
                "experiment.forge.sampleVarianceNs2", "pre.minecraft.sampleVarianceNs2",
                "experiment.minecraft.sampleVarianceNs2");
        // A historical ESS already at or above 30 means sampling was not the limit, so no recovery
        // is claimed.
        if (historicalEss == null || historicalLag == null || historicalVariance == null
                || historicalEss >= 30.0) return false;
        // Current figures use the same pessimistic pairing. Example: historical ESS 18, lag 0.6
        // and variance 4e6 against current ESS 35, lag 0.4 and variance 3e6 passes. An equal lag
        // fails, because the lag test is strict.
        double currentEss = Math.min(forge.effectiveSampleSize(), minecraft.effectiveSampleSize());
        double currentLag = Math.max(forge.lagOneAutocorrelation(), minecraft.lagOneAutocorrelation());
        double currentVariance = Math.max(forge.sampleVarianceNs2(), minecraft.sampleVarianceNs2());
        return currentEss > historicalEss && currentLag < historicalLag && currentVariance <= historicalVariance;
    }

    /**
     * Applies to exposure-mismatch or workload-drift gaps in the same environment, and only when
     * the recovery observation is bound exactly to the current runtime binding and runtime.
     */
    private static boolean exposureChanged(ExperimentOpportunityRecoveryGap gap, Inputs in) {
        if (gap == null || (!"UNCERTAIN_EXPOSURE_MISMATCH".equals(gap.diagnostic())
                && !"WORKLOAD_DRIFT".equals(gap.diagnostic())) || !sameEnvironment(gap, in)
                || !in.recoveryObservation().exactlyBound(in.runtimeBinding(), in.runtime())) return false;
        Long pre = number(gap.evidence(), "exposure.preDelta");
        Long experiment = number(gap.evidence(), "exposure.experimentDelta");
        Long preCount = number(gap.evidence(), "pre.forge.count");
        Long experimentCount = number(gap.evidence(), "experiment.forge.count");
        // All four historical numbers, plus the current delta and span, must be positive, which
        // also keeps every division below away from zero.
        if (pre == null || experiment == null || preCount == null || experimentCount == null
                || pre <= 0L || experiment <= 0L || preCount <= 0L || experimentCount <= 0L
                || in.recoveryObservation().exposureDelta() <= 0L
                || in.recoveryObservation().sequenceSpan() <= 0L) return false;
        // Each historical phase's rate is its exposure delta per forge tick count.
        double preRate = pre / (double) preCount;
        double experimentRate = experiment / (double) experimentCount;
        // The historical phases must have disagreed by more than 20 percent, or there was no
        // mismatch to resolve.
        if (relativeMismatch(preRate, experimentRate) <= 0.20) return false;
        double currentRate = in.recoveryObservation().exposureDelta()
                / (double) in.recoveryObservation().sequenceSpan();
        // The current rate must sit within 20 percent of the phases' mean while differing by more
        // than 20 percent from at least one phase. Example: pre 1.0 and experiment 2.0 (mismatch
        // 0.5) give a mean of 1.5; a current rate of 1.5 gives 0 against the mean and 0.5 against
        // the experiment phase, so the result is true.
        double balancedRate = (preRate + experimentRate) / 2.0;
        return relativeMismatch(currentRate, balancedRate) <= 0.20
                && (relativeMismatch(currentRate, preRate) > 0.20
                || relativeMismatch(currentRate, experimentRate) > 0.20);
    }

    /**
     * False when the current context has no environment; otherwise the gap's fingerprint hash must
     * equal the current one as a string.
     */
    private static boolean sameEnvironment(ExperimentOpportunityRecoveryGap gap, Inputs in) {
        return in.currentContext().environment() != null
                && gap.environmentFingerprintHash().equals(
                        in.currentContext().environment().fingerprintHash());
    }

    /**
     * Measures the span from the first sample's start to the last sample's end; it yields null for
     * no samples, for a last end of Long.MAX_VALUE, or for an end before the start.
     */
    private static ServerTickWindowMeasurement currentMeasurement(ServerTickSnapshot snapshot) {
        if (snapshot.samples().isEmpty()) return null;
        long start = snapshot.samples().get(0).eventStartNs();
        long end = snapshot.samples().get(snapshot.samples().size() - 1).eventEndNs();
        if (end == Long.MAX_VALUE || end < start) return null;
        // The exclusive end is end + 1, which the MAX_VALUE check above keeps from overflowing.
        return ServerTickMeasurementAdapter.measure(snapshot, start, end + 1L, 50_000_000L);
    }

    /**
     * All-or-nothing: a single missing or rejected key returns null rather than a minimum over the
     * keys that remain.
     */
    private static Double minimum(Map<String, String> evidence, String... keys) {
        Double result = null;
        for (String key : keys) {
            Double value = decimal(evidence, key);
            if (value == null) return null;
            result = result == null ? value : Math.min(result, value);
        }
        return result;
    }

    /**
     * Same all-or-nothing rule as minimum, taking the largest value instead.
     */
    private static Double maximum(Map<String, String> evidence, String... keys) {
        Double result = null;
        for (String key : keys) {
            Double value = decimal(evidence, key);
            if (value == null) return null;
            result = result == null ? value : Math.max(result, value);
        }
        return result;
    }

    /**
     * A missing key reaches parseDouble as null and fails like malformed text. Non-finite values
     * and values below -1.0 also give null, while -1.0 itself is kept.
     */
    private static Double decimal(Map<String, String> evidence, String key) {
        try {
            double value = Double.parseDouble(evidence.get(key));
            return Double.isFinite(value) && value >= -1.0 ? value : null;
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * Same null-on-failure convention for whole numbers; there is no range check here, since
     * exposureChanged rejects values that are not positive.
     */
    private static Long number(Map<String, String> evidence, String key) {
        try {
            return Long.parseLong(evidence.get(key));
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * Absolute difference divided by the larger value, symmetric in its arguments, and 0 when the
     * larger value is 0. Example: 1.0 and 1.3 give 0.3 / 1.3, about 0.23, which exceeds the 0.20
     * thresholds used above.
     */
    private static double relativeMismatch(double left, double right) {
        double maximum = Math.max(left, right);
        double difference = left >= right ? left - right : right - left;
        return maximum == 0.0 ? 0.0 : difference / maximum;
    }

    /**
     * Hashes the runtime binding plus each series' count, ESS, lag and variance, so the
     * discriminator changes whenever the measured window changes; with no measurement only the
     * binding is hashed.
     */
    private static String samplingObservationIdentity(Inputs in) {
        ServerTickWindowMeasurement measurement = currentMeasurement(in.serverTicks());
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "runtimeBinding", in.runtimeBinding().bindingIdentity());
        if (measurement != null) {
            appendStatistics(out, "forge", measurement.forgeServerTickEventSpan());
            appendStatistics(out, "minecraft", measurement.minecraftRecordedServerTickDuration());
        }
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    private static void appendStatistics(StringBuilder out, String prefix,
                                         ServerTickStatistics value) {
        ContractValues.appendCanonical(out, prefix + ".count", Integer.toString(value.count()));
        ContractValues.appendCanonical(out, prefix + ".ess",
                Double.toString(value.effectiveSampleSize()));
        ContractValues.appendCanonical(out, prefix + ".lag1",
                Double.toString(value.lagOneAutocorrelation()));
        ContractValues.appendCanonical(out, prefix + ".variance",
                Double.toString(value.sampleVarianceNs2()));
    }

    /**
     * Reuses identity's slots twice. The discriminator puts the binding identity in the source
     * slot and the observation identity in the gap slot, tying it to the current run. The evidence
     * gap puts the historical gap identity and session there instead, tying it to the past gap
     * being resolved.
     */
    private static ExperimentSelectionSignals.Opportunity recoveryOpportunity(
            ExperimentSelectionSignals.Kind kind, CandidateId id, Inputs in,
            ExperimentOpportunityRecoveryGap gap, String observationIdentity) {
        String discriminator = identity("recovery-observation", kind, id,
                in.runtimeBinding().bindingIdentity(), in.currentContext().canonicalIdentity(),
                in.runtime().serverSessionId(), in.runtime().reloadEpoch(), observationIdentity);
        String evidenceGap = identity("historical-gap", kind, id, gap.canonicalIdentity(),
                in.currentContext().canonicalIdentity(), gap.historicalSessionId(),
                in.runtime().reloadEpoch(), gap.diagnostic());
        return new ExperimentSelectionSignals.Opportunity(kind, discriminator, evidenceGap);
    }

    /**
     * Checks every condition rather than stopping at the first, so NOT_APPLICABLE records list all
     * failures; a candidate is eligible exactly when no reason was added. Executor resolution runs
     * even for unresolved candidates.
     */
    private boolean eligibleSurface(CandidateCatalogEntry entry, DecisionCandidateAssessment assessed,
                                    CurrentDecisionContext current, List<String> reasons) {
        if (assessed.resolution().status() != CandidateResolution.Status.RESOLVED) reasons.add("UNRESOLVED");
        CandidateExecutorRegistry.Result binding = executors.resolve(assessed.resolution());
        if (!binding.bound()) reasons.add("UNBOUND");
        if (TargetContractCompatibility.assess(entry, current)
                != TargetContractCompatibility.Result.COMPATIBLE) reasons.add("TARGET_NOT_COMPATIBLE");
        if (!assessed.knowledge().present()) reasons.add("KNOWLEDGE_ABSENT");
        if (!assessed.lifecycle().present()) reasons.add("LIFECYCLE_ABSENT");
        if (assessed.contextsTruncated()) reasons.add("CONTEXTS_TRUNCATED");
        return reasons.isEmpty();
    }

    /**
     * Takes the support of the strongest-classified context; the sort is stable, so among equal
     * ranks the first in assessment order wins. With no contexts it falls back to the global
     * support, or null when the knowledge or its global part is missing.
     */
    private static CandidateKnowledgeSnapshot.EvidenceSupport bestSupport(DecisionCandidateAssessment assessed,
                                                                          CandidateKnowledgeSnapshot.CandidateKnowledge knowledge) {
        return assessed.contexts().stream()
                .sorted((a, b) -> Integer.compare(strength(b.applicability().classification()),
                        strength(a.applicability().classification())))
                .map(DecisionCandidateAssessment.ContextAssessment::support).findFirst().orElse(
                        knowledge == null || knowledge.global() == null ? null : knowledge.global().support());
    }

    /**
     * Null when there are no contexts, which fails both classification tests in detect.
     */
    private static ApplicabilityClassification bestApplicability(DecisionCandidateAssessment assessed) {
        return assessed.contexts().stream().map(value -> value.applicability().classification())
                .max((a, b) -> Integer.compare(strength(a), strength(b))).orElse(null);
    }

    /**
     * Ranks classifications for sorting; null ranks lowest at 0, below MISMATCH.
     */
    private static int strength(ApplicabilityClassification value) {
        if (value == null) return 0;
        return switch (value) {
            case EXACT -> 5;
            case STRONG_MATCH -> 4;
            case PARTIAL -> 3;
            case UNKNOWN -> 2;
            case MISMATCH -> 1;
        };
    }

    /**
     * The history must describe exactly the ledger the snapshot came from: same hash, byte length
     * and record count.
     */
    private static boolean historyMatches(Inputs in) {
        CoherentDecisionInputSnapshot.SourceTuple sources = in.coherent().sources();
        return in.history().ledgerHash().equals(sources.ledgerHash())
                && in.history().ledgerByteLength() == sources.ledgerByteLength()
                && in.history().ledgerRecordCount() == sources.ledgerRecordCount();
    }

    /**
     * Every check must hold: lifecycle and tick source active, the same session on both, matching
     * reload epochs, and a binding that matches all four inputs. An absent environment maps to -1,
     * so a runtime reload epoch of -1 still matches when there is no environment.
     */
    private static boolean freshRuntime(Inputs in) {
        return in.runtime().lifecycleActive()
                && in.serverTicks().active()
                && in.runtime().serverSessionId() == in.serverTicks().sessionId()
                && in.runtime().reloadEpoch()
                        == (in.currentContext().environment() == null ? -1L
                                : in.currentContext().environment().reloadEpoch())
                && in.runtimeBinding().exactlyMatches(in.coherent(), in.currentContext(),
                        in.runtime(), in.serverTicks());
    }

    /**
     * Needs at least 20 samples with zero lost, anomaly, incomplete-pair and thread-violation
     * counts; any single nonzero count rejects the window.
     */
    private static boolean healthy(ServerTickSnapshot ticks) {
        return ticks.samples().size() >= MIN_HEALTHY_TICK_SAMPLES
                && ticks.lostBeforeCursorCount() == 0L
                && ticks.anomalyCount() == 0L
                && ticks.incompletePairCount() == 0L
                && ticks.threadViolationCount() == 0L;
    }

    /**
     * For NEW_CANONICAL_CONTEXT the discriminator is the raw context identity, so every candidate
     * in one context shares it; the other kinds hash session and reload into it. The evidence gap
     * uses session 0 except for REPEATABILITY_IN_NEW_SESSION, so only that kind's gap identity
     * changes with each new server session.
     */
    private static ExperimentSelectionSignals.Opportunity opportunity(ExperimentSelectionSignals.Kind kind,
                                                                      CandidateId id, Inputs in,
                                                                      String source, String context,
                                                                      String gap) {
        String discriminator = kind == ExperimentSelectionSignals.Kind.NEW_CANONICAL_CONTEXT
                ? context
                : identity("observed", kind, id, source, context, in.runtime().serverSessionId(),
                in.runtime().reloadEpoch(), gap);
        String evidenceGap = identity("gap", kind, id, source, context,
                kind == ExperimentSelectionSignals.Kind.REPEATABILITY_IN_NEW_SESSION
                        ? in.runtime().serverSessionId() : 0L,
                in.runtime().reloadEpoch(), gap);
        return new ExperimentSelectionSignals.Opportunity(kind, discriminator, evidenceGap);
    }

    /**
     * Fields are appended in a fixed order under fixed labels; reordering or relabeling them
     * changes every hash this class emits.
     */
    private static String identity(String type, ExperimentSelectionSignals.Kind kind, CandidateId id,
                                   String source, String context, long session, long reload, String gap) {
        StringBuilder out = new StringBuilder(384);
        ContractValues.appendCanonical(out, "algorithm", ALGORITHM_ID);
        ContractValues.appendCanonical(out, "type", type);
        ContractValues.appendCanonical(out, "kind", kind.name());
        ContractValues.appendCanonical(out, "candidate", id.value());
        ContractValues.appendCanonical(out, "source", source);
        ContractValues.appendCanonical(out, "context", context);
        ContractValues.appendCanonical(out, "session", Long.toString(session));
        ContractValues.appendCanonical(out, "reload", Long.toString(reload));
        ContractValues.appendCanonical(out, "gap", gap);
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Candidates that are not emitted carry an empty opportunity identity.
     */
    private static ExperimentOpportunityDetection.CandidateAssessment candidate(CandidateId id,
            ExperimentOpportunityDetection.CandidateStatus status, ExperimentSelectionSignals.Kind kind,
            ExperimentSelectionSignals.Opportunity opportunity, List<String> reasons) {
        return new ExperimentOpportunityDetection.CandidateAssessment(id, status, kind,
                opportunity == null ? "" : opportunity.canonicalIdentity(), reasons);
    }

    private static Map<ExperimentSelectionSignals.Kind, String> unsupported() {
        EnumMap<ExperimentSelectionSignals.Kind, String> result =
                new EnumMap<>(ExperimentSelectionSignals.Kind.class);
        return result;
    }

    /**
     * Gate failures go through the shared result path with none() signals and no assessments, so
     * they still get a hash covering status and reason.
     */
    private static ExperimentOpportunityDetection empty(ExperimentOpportunityDetection.Status status,
            String reason, Inputs in, String source, String context,
            Map<ExperimentSelectionSignals.Kind, String> unsupported) {
        return result(status, reason, in, source, context, ExperimentSelectionSignals.none(),
                List.of(), unsupported, "no signal emitted from incomplete or stale observation");
    }

    /**
     * The hash covers algorithm, status, reason, generation, source, context, session, reload,
     * tick sequence range, binding and signals. It does not cover the assessments, the unsupported
     * map or the detail text, so changing only those keeps the same identity.
     */
    private static ExperimentOpportunityDetection result(ExperimentOpportunityDetection.Status status,
            String reason, Inputs in, String source, String context, ExperimentSelectionSignals signals,
            List<ExperimentOpportunityDetection.CandidateAssessment> assessments,
            Map<ExperimentSelectionSignals.Kind, String> unsupported, String detail) {
        StringBuilder canonical = new StringBuilder(512);
        ContractValues.appendCanonical(canonical, "algorithm", ALGORITHM_ID);
        ContractValues.appendCanonical(canonical, "status", status.name());
        ContractValues.appendCanonical(canonical, "reason", reason);
        ContractValues.appendCanonical(canonical, "generation", Long.toString(in.coherent().generationId()));
        ContractValues.appendCanonical(canonical, "source", source);
        ContractValues.appendCanonical(canonical, "context", context);
        ContractValues.appendCanonical(canonical, "session", Long.toString(in.runtime().serverSessionId()));
        ContractValues.appendCanonical(canonical, "reload", Long.toString(in.runtime().reloadEpoch()));
        ContractValues.appendCanonical(canonical, "firstSequence", Long.toString(in.serverTicks().firstAvailableSequence()));
        ContractValues.appendCanonical(canonical, "lastSequence", Long.toString(in.serverTicks().lastAvailableSequence()));
        ContractValues.appendCanonical(canonical, "runtimeBinding", in.runtimeBinding().bindingIdentity());
        ContractValues.appendCanonical(canonical, "signals", signals.canonicalIdentity());
        return new ExperimentOpportunityDetection(status, reason,
                "sha256:" + ContractValues.sha256(canonical.toString()), in.coherent().generationId(),
                source, context, in.runtimeBinding().bindingIdentity(), in.runtime().serverSessionId(),
                in.runtime().reloadEpoch(), in.serverTicks().firstAvailableSequence(),
                in.serverTicks().lastAvailableSequence(), signals, assessments, unsupported, detail);
    }
}
