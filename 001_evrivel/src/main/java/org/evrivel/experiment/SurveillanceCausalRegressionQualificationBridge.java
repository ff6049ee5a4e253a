/*
 * Decides whether an already completed surveillance causal binding, together with the local causal
 * learning record it points at, is enough evidence to confirm a regression or a non-regression.
 * `qualify` runs a fixed chain of gates: binding status, record presence, canonical hash, a
 * field-by-field recapture against the binding, quality/exposure/rollback checks, effect-vector
 * consistency, both tick-duration deltas, then a classified verdict paired with its exact
 * diagnostic. Only after every gate passes does it compute a sha256 identity and build a
 * `Qualification`, whose constructor recomputes that identity and rejects any difference. Every
 * `Result` it returns has all five write flags false, and `Result` itself refuses anything else.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import org.evrivel.observation.TickDurationProvenance;

/** Converts CLOSED causal evidence into exact read-only regression authority. */
public final class SurveillanceCausalRegressionQualificationBridge {
    /** Deterministic qualification outcomes. */
    public enum Status {
        /**
         * Only the first two statuses carry a `Qualification`; the `Result` constructor enforces
         * that pairing, so the other three always come with an empty `qualified()`.
         */
        REGRESSION_CONFIRMED,
        NON_REGRESSION_CONFIRMED,
        INSUFFICIENT_EVIDENCE,
        STALE_OR_MISMATCHED,
        BLOCKED
    }

    /** Exact read-only causal authority. It never grants lifecycle, trust, revocation, quarantine or correctives. */
    public record Qualification(
        String identity,
        String completionBindingIdentity,
        String intentIdentity,
        String experimentId,
        String causalRecordIdentity,
        String evidenceHash,
        String candidateId,
        String registrationIdentity,
        String trustedScopeIdentity,
        ExperimentVerdict experimentVerdict,
        LearningEligibility learningEligibility,
        PerformanceVerdict performance,
        SafetyVerdict safety,
        SemanticVerdict semantics,
        ComparabilityVerdict comparability,
        EvidenceQuality evidenceQuality,
        String performanceDiagnostic,
        SortedMap<String, String> authoritativeCausalDeltaIdentities,
        boolean rollbackValid,
        boolean exposureSufficient,
        boolean causalAttributionConfirmed,
        boolean existingSignificanceAuthoritySatisfied,
        boolean regressionConfirmed,
        boolean lifecycleWrite,
        boolean trustWrite,
        boolean revocationWrite,
        boolean quarantineWrite,
        boolean correctiveWrite) {
        /**
         * Normalizes, validates and then re-derives the identity, so a `Qualification` can only
         * exist if its identity matches its own contents.
         */
        public Qualification {
            identity = ContractValues.requireText(identity, "qualification identity");
            completionBindingIdentity = ContractValues.requireText(
                completionBindingIdentity,
                "completion binding identity");
            intentIdentity = ContractValues.requireText(intentIdentity, "intent identity");
            experimentId = ContractValues.requireText(experimentId, "experimentId");
            causalRecordIdentity = ContractValues.requireText(causalRecordIdentity, "causal record identity");
            evidenceHash = ContractValues.requireText(evidenceHash, "evidenceHash");
            candidateId = ContractValues.requireText(candidateId, "candidateId");
            registrationIdentity = ContractValues.requireText(registrationIdentity, "registration identity");
            trustedScopeIdentity = ContractValues.requireText(trustedScopeIdentity, "trusted scope identity");
            Objects.requireNonNull(experimentVerdict, "experimentVerdict");
            Objects.requireNonNull(learningEligibility, "learningEligibility");
            Objects.requireNonNull(performance, "performance");
            Objects.requireNonNull(safety, "safety");
            Objects.requireNonNull(semantics, "semantics");
            Objects.requireNonNull(comparability, "comparability");
            Objects.requireNonNull(evidenceQuality, "evidenceQuality");
            // A null diagnostic becomes the empty string before the identity is recomputed, so
            // null and "" produce the same identity.
            performanceDiagnostic = performanceDiagnostic == null ? "" : performanceDiagnostic;
            // Copying into a new `TreeMap` fixes the key order to natural `String` order and
            // detaches the record from later changes to the caller's map; the unmodifiable wrapper
            // blocks writes through the accessor.
            authoritativeCausalDeltaIdentities = Collections.unmodifiableSortedMap(
                new TreeMap<>(Objects.requireNonNull(
                    authoritativeCausalDeltaIdentities,
                    "authoritative causal delta identities")));
            // Both confirmation flags must be true and all five write flags false, so a
            // `Qualification` can only express confirmed, read-only authority; any other
            // combination throws.
            if (!causalAttributionConfirmed
                || !existingSignificanceAuthoritySatisfied
                || lifecycleWrite
                || trustWrite
                || revocationWrite
                || quarantineWrite
                || correctiveWrite) {
                throw new IllegalArgumentException("read-only exact causal qualification required");
            }
            // The flag must agree with the verdict: `REGRESSED` with `regressionConfirmed` false
            // throws, and `IMPROVED` or `NO_EFFECT` with it true also throws.
            if (regressionConfirmed != (performance == PerformanceVerdict.REGRESSED)) {
                throw new IllegalArgumentException("regression flag must match CLOSED performance verdict");
            }
            // The identity is recomputed from the normalized fields (defaulted diagnostic, copied
            // map), so the caller must pass exactly what `identity(...)` yields for these values.
            String expected = SurveillanceCausalRegressionQualificationBridge.identity(
                completionBindingIdentity,
                intentIdentity,
                experimentId,
                causalRecordIdentity,
                evidenceHash,
                candidateId,
                registrationIdentity,
                trustedScopeIdentity,
                experimentVerdict,
                learningEligibility,
                performance,
                safety,
                semantics,
                comparability,
                evidenceQuality,
                performanceDiagnostic,
                authoritativeCausalDeltaIdentities,
                rollbackValid,
                exposureSufficient,
                causalAttributionConfirmed,
                existingSignificanceAuthoritySatisfied,
                regressionConfirmed);
            // Any single field changed after the identity was computed, including one delta entry
            // or one boolean, produces a different hash and lands here.
            if (!identity.equals(expected)) {
                throw new IllegalArgumentException("causal regression qualification identity mismatch");
            }
        }
    }

    /** Qualification result with fail-closed authority shortfalls. */
    public record Result(
        Status status,
        Qualification qualification,
        String detail,
        boolean lifecycleWrite,
        boolean trustWrite,
        boolean revocationWrite,
        boolean quarantineWrite,
        boolean correctiveWrite) {
        /**
         * Detail is defaulted to "" so it never needs a null check.
         */
        public Result {
            Objects.requireNonNull(status, "status");
            detail = detail == null ? "" : detail;
            // A qualification must be present exactly when the status is one of the two confirmed
            // ones: `BLOCKED` with a qualification throws, and `REGRESSION_CONFIRMED` with null
            // throws. Any true write flag throws as well.
            boolean qualified = status == Status.REGRESSION_CONFIRMED || status == Status.NON_REGRESSION_CONFIRMED;
            if (qualified != (qualification != null) || lifecycleWrite || trustWrite || revocationWrite
                || quarantineWrite || correctiveWrite) {
                throw new IllegalArgumentException("qualification result authority overflow");
            }
        }

        /**
         * Empty for `INSUFFICIENT_EVIDENCE`, `STALE_OR_MISMATCHED` and `BLOCKED`.
         */
        public Optional<Qualification> qualified() {
            return Optional.ofNullable(qualification);
        }
    }

    /** Compares a completed binding with the exact already-completed local causal record. */
    public Result qualify(
        SurveillanceCausalRevalidationCompletionBindingBridge.Result source,
        CausalLearningRecord causalRecord) {
        // Both `COMPLETION_BOUND` and `ALREADY_BOUND` are accepted, so rerunning against a source
        // that was already bound still qualifies. Any other status, or a missing binding, is
        // `BLOCKED` rather than insufficient.
        if (source == null
            || source.binding() == null
            || (source.status() != SurveillanceCausalRevalidationCompletionBindingBridge.Status.COMPLETION_BOUND
                && source.status()
                    != SurveillanceCausalRevalidationCompletionBindingBridge.Status.ALREADY_BOUND)) {
            return blocked("exact completed surveillance causal binding required");
        }
        // An absent record means evidence is missing, not invalid, so it reports
        // `INSUFFICIENT_EVIDENCE` instead of `BLOCKED`.
        if (causalRecord == null) {
            return insufficient("completed causal learning record is not available");
        }
        var binding = source.binding();
        String recordIdentity;
        // The canonical record hash serves as the causal record identity; a record the codec
        // cannot hash is treated as invalid input and blocked.
        try {
            recordIdentity = new CausalLearningRecordCodec().recordHash(causalRecord);
        } catch (RuntimeException invalid) {
            return blocked("causal record cannot be canonically hashed");
        }
        // Every value the binding captured must still equal the record's current value. One
        // difference in hash, ids, session, evidence hash or any of the seven verdicts reports
        // stale, before any quality gate runs.
        if (!recordIdentity.equals(binding.causalRecordIdentity())
            || !causalRecord.experimentId().value().equals(binding.experimentId())
            || !causalRecord.candidateId().value().equals(binding.candidateId())
            || causalRecord.serverSessionId() != binding.serverSessionId()
            || !causalRecord.evidenceHash().equals(binding.evidenceHash())
            || causalRecord.experimentVerdict() != binding.verdict()
            || causalRecord.learningEligibility() != binding.learningEligibility()
            || causalRecord.performanceVerdict() != binding.performance()
            || causalRecord.safetyVerdict() != binding.safety()
            || causalRecord.semanticVerdict() != binding.semantics()
            || causalRecord.comparabilityVerdict() != binding.comparability()
            || causalRecord.evidenceQuality() != binding.evidenceQuality()) {
            return stale("completion binding and causal record no longer recapture exactly");
        }
        // Quality gates run only after the recapture, so a mismatched record is reported as stale
        // rather than insufficient. All five conditions must hold: rollback valid, exposure
        // sufficient, `ELIGIBLE`, `VALID`, `SUFFICIENT`.
        if (!binding.rollbackValid()
            || !binding.exposureSufficient()
            || causalRecord.learningEligibility() != LearningEligibility.ELIGIBLE
            || causalRecord.comparabilityVerdict() != ComparabilityVerdict.VALID
            || causalRecord.evidenceQuality() != EvidenceQuality.SUFFICIENT) {
            return insufficient("causal experiment quality, exposure, rollback or learning eligibility insufficient");
        }
        // Without an effect vector there are no causal deltas to compare, so the record cannot
        // qualify.
        if (causalRecord.effectVectorOptional().isEmpty()) {
            return insufficient("authoritative causal effect vector unavailable");
        }
        CausalEffectVector effectVector = causalRecord.effectVectorOptional().orElseThrow();
        // The vector must be tied to the same evidence hash and carry the same diagnostic as the
        // record; otherwise it counts as stale.
        if (!effectVector.sourceEvidenceHash().equals(causalRecord.evidenceHash())
            || !effectVector.performanceDiagnostic().equals(causalRecord.performanceDiagnostic())) {
            return stale("causal effect vector no longer matches the bound record");
        }
        // Keys become the enum constant names and values become each delta's identity, so the map
        // has the same `String`-keyed, sorted shape as the binding's map.
        TreeMap<String, String> deltas = new TreeMap<>();
        for (var entry : effectVector.causalDeltas().entrySet()) {
            deltas.put(entry.getKey().name(), entry.getValue().identity());
        }
        // The rebuilt deltas must equal the binding's map exactly, with no extra or missing keys,
        // and must contain both the `FORGE_EVENT_SPAN` and `MINECRAFT_RECORDED` provenances.
        if (!deltas.equals(binding.authoritativeCausalDeltaIdentities())
            || !deltas.containsKey(TickDurationProvenance.FORGE_EVENT_SPAN.name())
            || !deltas.containsKey(TickDurationProvenance.MINECRAFT_RECORDED.name())) {
            return insufficient("both exact authoritative tick-duration causal deltas required");
        }
        PerformanceVerdict performance = causalRecord.performanceVerdict();
        // Only these three verdicts are decisive; any other `PerformanceVerdict` value is reported
        // as insufficient, not blocked.
        boolean classified = performance == PerformanceVerdict.REGRESSED
            || performance == PerformanceVerdict.IMPROVED
            || performance == PerformanceVerdict.NO_EFFECT;
        if (!classified) {
            return insufficient("CLOSED causal evaluator remained uncertain or inconclusive");
        }
        String diagnostic = causalRecord.performanceDiagnostic();
        // Each decisive verdict needs its own diagnostic string, exactly. For example, `REGRESSED`
        // with "EFFECT_BELOW_THRESHOLD" fails here and is blocked. The default arm is not reached
        // after the `classified` check.
        boolean significanceAuthority = switch (performance) {
            case REGRESSED -> "CONCORDANT_REGRESSION".equals(diagnostic);
            case IMPROVED -> "CONCORDANT_IMPROVEMENT".equals(diagnostic);
            case NO_EFFECT -> "EFFECT_BELOW_THRESHOLD".equals(diagnostic);
            default -> false;
        };
        if (!significanceAuthority) {
            return blocked("performance verdict lacks its exact CLOSED significance diagnostic");
        }
        // The regression flag is derived from the verdict, which satisfies the constructor's
        // flag-versus-verdict check.
        boolean regression = performance == PerformanceVerdict.REGRESSED;
        // The two trues are the attribution and significance flags, already established by the
        // gates above. The same values are passed to the constructor, which recomputes this hash
        // and compares it.
        String id = identity(
            binding.identity(),
            binding.intentIdentity(),
            binding.experimentId(),
            recordIdentity,
            causalRecord.evidenceHash(),
            binding.candidateId(),
            binding.registrationIdentity(),
            binding.trustedScopeIdentity(),
            causalRecord.experimentVerdict(),
            causalRecord.learningEligibility(),
            performance,
            causalRecord.safetyVerdict(),
            causalRecord.semanticVerdict(),
            causalRecord.comparabilityVerdict(),
            causalRecord.evidenceQuality(),
            diagnostic,
            deltas,
            binding.rollbackValid(),
            binding.exposureSufficient(),
            true,
            true,
            regression);
        Qualification qualification;
        // Constructor failures, such as blank text rejected by `requireText` or an identity
        // mismatch, are reported as blocked instead of propagating.
        try {
            qualification = new Qualification(
                id,
                binding.identity(),
                binding.intentIdentity(),
                binding.experimentId(),
                recordIdentity,
                causalRecord.evidenceHash(),
                binding.candidateId(),
                binding.registrationIdentity(),
                binding.trustedScopeIdentity(),
                causalRecord.experimentVerdict(),
                causalRecord.learningEligibility(),
                performance,
                causalRecord.safetyVerdict(),
                causalRecord.semanticVerdict(),
                causalRecord.comparabilityVerdict(),
                causalRecord.evidenceQuality(),
                diagnostic,
                deltas,
                binding.rollbackValid(),
                binding.exposureSufficient(),
                true,
                true,
                regression,
                false,
                false,
                false,
                false,
                false);
        } catch (RuntimeException invalid) {
            return blocked("causal regression qualification could not be bound canonically");
        }
        // Status and detail follow from the regression flag alone; all gates have already passed
        // and every write flag stays false.
        return new Result(
            regression ? Status.REGRESSION_CONFIRMED : Status.NON_REGRESSION_CONFIRMED,
            qualification,
            regression
                ? "CLOSED causal performance evaluator confirmed a material regression"
                : "CLOSED causal performance evaluator did not confirm a material regression",
            false,
            false,
            false,
            false,
            false);
    }

    /**
     * Shared shape for the three non-qualifying outcomes: no qualification, all write flags false.
     */
    private static Result insufficient(String detail) {
        return new Result(Status.INSUFFICIENT_EVIDENCE, null, detail, false, false, false, false, false);
    }

    /**
     * Used when the binding and the record, or the record and its effect vector, no longer agree.
     */
    private static Result stale(String detail) {
        return new Result(Status.STALE_OR_MISMATCHED, null, detail, false, false, false, false, false);
    }

    /**
     * Used for invalid or unusable input and for failed canonical binding.
     */
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, null, detail, false, false, false, false, false);
    }

    /**
     * Builds a labelled, ordered canonical string of every qualification field except the write
     * flags and hashes it. The result is deterministic for equal inputs whatever the delta map's
     * iteration order.
     */
    private static String identity(
        String completionBinding,
        String intent,
        String experiment,
        String causalRecord,
        String evidenceHash,
        String candidate,
        String registration,
        String trustedScope,
        ExperimentVerdict experimentVerdict,
        LearningEligibility learningEligibility,
        PerformanceVerdict performance,
        SafetyVerdict safety,
        SemanticVerdict semantics,
        ComparabilityVerdict comparability,
        EvidenceQuality quality,
        String diagnostic,
        Map<String, String> deltas,
        boolean rollbackValid,
        boolean exposureSufficient,
        boolean causal,
        boolean significance,
        boolean regression) {
        // The versioned prefix and the fixed label order are part of the hash input; changing any
        // label, prefix or order changes every identity, and `Qualification` instances built with
        // the old format would then fail their constructor check.
        StringBuilder out = new StringBuilder("surveillance-causal-regression-qualification-v1|");
        ContractValues.appendCanonical(out, "completionBinding", completionBinding);
        ContractValues.appendCanonical(out, "intent", intent);
        ContractValues.appendCanonical(out, "experiment", experiment);
        ContractValues.appendCanonical(out, "causalRecord", causalRecord);
        ContractValues.appendCanonical(out, "evidenceHash", evidenceHash);
        ContractValues.appendCanonical(out, "candidate", candidate);
        ContractValues.appendCanonical(out, "registration", registration);
        ContractValues.appendCanonical(out, "trustedScope", trustedScope);
        ContractValues.appendCanonical(out, "experimentVerdict", experimentVerdict.name());
        ContractValues.appendCanonical(out, "learningEligibility", learningEligibility.name());
        ContractValues.appendCanonical(out, "performance", performance.name());
        ContractValues.appendCanonical(out, "safety", safety.name());
        ContractValues.appendCanonical(out, "semantics", semantics.name());
        ContractValues.appendCanonical(out, "comparability", comparability.name());
        ContractValues.appendCanonical(out, "quality", quality.name());
        ContractValues.appendCanonical(out, "diagnostic", diagnostic);
        // Re-sorting into a `TreeMap` makes the hash independent of the caller's map order. Each
        // entry is labelled "delta." plus its key, so different keys cannot collide with the fixed
        // labels.
        for (var entry : new TreeMap<>(deltas).entrySet()) {
            ContractValues.appendCanonical(out, "delta." + entry.getKey(), entry.getValue());
        }
        ContractValues.appendCanonical(out, "rollbackValid", Boolean.toString(rollbackValid));
        ContractValues.appendCanonical(out, "exposureSufficient", Boolean.toString(exposureSufficient));
        ContractValues.appendCanonical(out, "causal", Boolean.toString(causal));
        ContractValues.appendCanonical(out, "significance", Boolean.toString(significance));
        ContractValues.appendCanonical(out, "regression", Boolean.toString(regression));
        // The digest is prefixed with "sha256:", which the constructor's equality check expects as
        // part of the identity text.
        return "sha256:" + ContractValues.sha256(out.toString());
    }
}
