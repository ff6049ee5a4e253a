/*
 * Builds an immutable record of one finished experiment from a context, five component verdicts,
 * reasons, a time span, an effect summary and optional causal deltas. The private constructor
 * checks its inputs and copies the identifiers out of the context. It derives the overall verdict
 * through ExperimentVerdictResolver, so callers never supply it. Instances come only from the two
 * evaluate factories; the shorter one passes an empty causal-delta map. Getters hand back the
 * stored values, with reasons and causal deltas wrapped as unmodifiable views.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.evrivel.observation.TickDurationProvenance;

public final class ExperimentOutcome {
    public static final int SCHEMA_VERSION = 1;

    /**
     * These four identity fields are copied out of the context during construction, so the outcome
     * keeps no reference to the ExperimentContext itself.
     */
    private final ExperimentId experimentId;
    private final CandidateId candidateId;
    private final ExperimentTargetKey targetKey;
    private final String environmentFingerprintHash;
    /**
     * Never passed in: the constructor computes it from the component verdicts and the reason set.
     */
    private final ExperimentVerdict verdict;
    private final SafetyVerdict safetyVerdict;
    private final PerformanceVerdict performanceVerdict;
    private final SemanticVerdict semanticVerdict;
    private final ComparabilityVerdict comparabilityVerdict;
    private final EvidenceQuality evidenceQuality;
    /**
     * Unmodifiable view over a private EnumSet copy, so iteration follows ExperimentReason
     * declaration order and duplicates from the caller collapse.
     */
    private final Set<ExperimentReason> reasons;
    private final long startedAtEpochMs;
    private final long finishedAtEpochMs;
    private final SortedMap<String, String> effectSummary;
    /**
     * EnumMap keyed by provenance; the constructor guarantees each value's own provenance() equals
     * its key and that no value is null.
     */
    private final Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas;

    private ExperimentOutcome(ExperimentContext context, SafetyVerdict safetyVerdict,
                              PerformanceVerdict performanceVerdict, SemanticVerdict semanticVerdict,
                              ComparabilityVerdict comparabilityVerdict, EvidenceQuality evidenceQuality,
                              Set<ExperimentReason> reasons, long startedAtEpochMs, long finishedAtEpochMs,
                              Map<String, String> effectSummary,
                              Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas) {
        // Checked first because the next assignments dereference context; without this a null
        // would surface as NullPointerException rather than IllegalArgumentException.
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        if (startedAtEpochMs < 0L) {
            throw new IllegalArgumentException("startedAtEpochMs must be non-negative");
        }
        // Equal times are accepted, so a zero-length run is valid: start 1000 and finish 1000
        // pass, while finish 999 is rejected.
        if (finishedAtEpochMs < startedAtEpochMs) {
            throw new IllegalArgumentException("finishedAtEpochMs must not precede startedAtEpochMs");
        }
        experimentId = context.experimentId();
        candidateId = context.candidate().candidateId();
        targetKey = context.target().targetKey();
        environmentFingerprintHash = context.environment().fingerprintHash();
        this.safetyVerdict = require(safetyVerdict, "safetyVerdict");
        this.performanceVerdict = require(performanceVerdict, "performanceVerdict");
        this.semanticVerdict = require(semanticVerdict, "semanticVerdict");
        this.comparabilityVerdict = require(comparabilityVerdict, "comparabilityVerdict");
        this.evidenceQuality = require(evidenceQuality, "evidenceQuality");
        // EnumSet.copyOf throws IllegalArgumentException on an empty collection that is not itself
        // an EnumSet, so null and empty inputs both take the noneOf branch. A null element still
        // makes copyOf throw NullPointerException.
        EnumSet<ExperimentReason> reasonCopy = reasons == null
            ? EnumSet.noneOf(ExperimentReason.class)
            : reasons.isEmpty() ? EnumSet.noneOf(ExperimentReason.class) : EnumSet.copyOf(reasons);
        this.reasons = Collections.unmodifiableSet(reasonCopy);
        // Runs after all five require checks, so the resolver never sees a null component verdict.
        // It receives the same EnumSet that backs this.reasons.
        verdict = ExperimentVerdictResolver.resolve(safetyVerdict, performanceVerdict, semanticVerdict,
            comparabilityVerdict, evidenceQuality, reasonCopy);
        this.startedAtEpochMs = startedAtEpochMs;
        this.finishedAtEpochMs = finishedAtEpochMs;
        this.effectSummary = ContractValues.immutableSorted(effectSummary, "effectSummary");
        // The caller's map is copied, and a null map gives an empty one. The loop then rejects
        // null values and any delta whose provenance differs from its key. For example, an entry
        // stored under provenance A whose delta reports B throws.
        EnumMap<TickDurationProvenance, AuthoritativeCausalDelta> deltas =
            new EnumMap<>(TickDurationProvenance.class);
        if (causalDeltas != null) {
            deltas.putAll(causalDeltas);
        }
        for (Map.Entry<TickDurationProvenance, AuthoritativeCausalDelta> entry : deltas.entrySet()) {
            if (!(entry.getValue() != null && entry.getValue().provenance() == entry.getKey())) {
                throw new IllegalArgumentException("causal delta provenance mismatch");
            }
        }
        this.causalDeltas = Collections.unmodifiableMap(deltas);
    }

    public static ExperimentOutcome evaluate(ExperimentContext context, SafetyVerdict safetyVerdict,
                                             PerformanceVerdict performanceVerdict,
                                             SemanticVerdict semanticVerdict,
                                             ComparabilityVerdict comparabilityVerdict,
                                             EvidenceQuality evidenceQuality, Set<ExperimentReason> reasons,
                                             long startedAtEpochMs, long finishedAtEpochMs,
                                             Map<String, String> effectSummary) {
        // Convenience overload with no causal deltas; it forwards Map.of(), which the constructor
        // turns into an empty EnumMap.
        return evaluate(context, safetyVerdict, performanceVerdict, semanticVerdict, comparabilityVerdict,
            evidenceQuality, reasons, startedAtEpochMs, finishedAtEpochMs, effectSummary, Map.of());
    }

    public static ExperimentOutcome evaluate(ExperimentContext context, SafetyVerdict safetyVerdict,
                                             PerformanceVerdict performanceVerdict,
                                             SemanticVerdict semanticVerdict,
                                             ComparabilityVerdict comparabilityVerdict,
                                             EvidenceQuality evidenceQuality, Set<ExperimentReason> reasons,
                                             long startedAtEpochMs, long finishedAtEpochMs,
                                             Map<String, String> effectSummary,
                                             Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas) {
        // The only path that builds an instance, so every outcome passes the constructor's checks.
        return new ExperimentOutcome(context, safetyVerdict, performanceVerdict, semanticVerdict,
            comparabilityVerdict, evidenceQuality, reasons, startedAtEpochMs, finishedAtEpochMs,
            effectSummary, causalDeltas);
    }

    /**
     * Returns its argument so it can be used inline in field assignments. The message names the
     * missing field.
     */
    private static <T> T require(T value, String field) {
        if (value == null) {
            throw new IllegalArgumentException(field + " is required");
        }
        return value;
    }

    public ExperimentId experimentId() {
        return experimentId;
    }

    public CandidateId candidateId() {
        return candidateId;
    }

    public ExperimentTargetKey targetKey() {
        return targetKey;
    }

    public String environmentFingerprintHash() {
        return environmentFingerprintHash;
    }

    public ExperimentVerdict verdict() {
        return verdict;
    }

    public SafetyVerdict safetyVerdict() {
        return safetyVerdict;
    }

    public PerformanceVerdict performanceVerdict() {
        return performanceVerdict;
    }

    public SemanticVerdict semanticVerdict() {
        return semanticVerdict;
    }

    public ComparabilityVerdict comparabilityVerdict() {
        return comparabilityVerdict;
    }

    public EvidenceQuality evidenceQuality() {
        return evidenceQuality;
    }

    /**
     * Callers cannot add or remove reasons through this view.
     */
    public Set<ExperimentReason> reasons() {
        return reasons;
    }

    public long startedAtEpochMs() {
        return startedAtEpochMs;
    }

    public long finishedAtEpochMs() {
        return finishedAtEpochMs;
    }

    public SortedMap<String, String> effectSummary() {
        return effectSummary;
    }

    public Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas() {
        return causalDeltas;
    }
}
