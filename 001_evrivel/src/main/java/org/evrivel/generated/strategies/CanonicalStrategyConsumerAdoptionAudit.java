/*
 * Maps boolean evidence about each strategy consumer to an adoption classification through an
 * ordered rule chain. current() applies the chain to a fixed evidence table for all seven
 * consumers and returns the findings sorted by enum order. No finding ever reports a write
 * attempt.
 */
package org.evrivel.generated.strategies;

import java.util.Collections;
import java.util.EnumMap;
import java.util.SortedMap;
import java.util.TreeMap;

/** Classifies generated-strategy consumers by canonical IR adoption. */
public final class CanonicalStrategyConsumerAdoptionAudit {
    public enum Classification {
        CANONICAL_IR_CONSUMER,
        LEGACY_COMPATIBILITY_CONSUMER,
        TRANSIENT_ONLY_CONSUMER,
        MISSING_CANONICAL_ADOPTION,
        BLOCKED,
    }

    public enum Consumer {
        APPLICABILITY_RESOLUTION,
        SELECTION_DECISION,
        EXPERIMENT_ADMISSION,
        ARM_EXECUTION,
        RESTART_REQUIRED_BOUNDARY,
        SURVEILLANCE_SELF_HEAL,
        DIAGNOSTICS_EXPORT,
    }

    public record Evidence(
            boolean durableDefinition,
            boolean v2Schema,
            boolean context,
            boolean side,
            boolean restartRequirement,
            boolean capabilities,
            boolean legacyDefinition,
            boolean runtimeOnly,
            boolean lifecycleTrustSeparate,
            boolean diagnosticsReadOnly,
            String source) {}

    public record Finding(
            Consumer consumer,
            Classification classification,
            String source,
            boolean writeAttempted) {}

    public Finding classify(Consumer consumer, Evidence e) {
        // Missing input is BLOCKED with fixed text. The consumer is kept even when it is null.
        if (consumer == null || e == null) {
            return new Finding(consumer, Classification.BLOCKED, "complete audit evidence required", false);
        }
        Classification c;
        // The rules are ordered and the legacy flag wins first. DIAGNOSTICS_EXPORT has
        // durableDefinition true but still classifies as legacy.
        if (e.legacyDefinition()) {
            c = Classification.LEGACY_COMPATIBILITY_CONSUMER;
        } else if (e.runtimeOnly() && !e.durableDefinition()) {
            c = Classification.TRANSIENT_ONLY_CONSUMER;
        } else if (!e.durableDefinition()) {
            c = Classification.BLOCKED;
        } else if (e.v2Schema() && e.context() && e.side() && e.restartRequirement() && e.capabilities()) {
            c = Classification.CANONICAL_IR_CONSUMER;
        } else {
            c = Classification.MISSING_CANONICAL_ADOPTION;
        }
        return new Finding(consumer, c, e.source() == null ? "" : e.source(), false);
    }

    public SortedMap<Consumer, Finding> current() {
        EnumMap<Consumer, Evidence> e = new EnumMap<>(Consumer.class);
        // In this table applicability resolution lacks restart and capabilities, so it classifies
        // as MISSING_CANONICAL_ADOPTION. Selection is TRANSIENT_ONLY_CONSUMER, admission and the
        // restart boundary are CANONICAL_IR_CONSUMER, ARM (missing context and side) and
        // surveillance (missing side and restart) are missing adoption, and diagnostics is legacy.
        e.put(Consumer.APPLICABILITY_RESOLUTION,
                new Evidence(true, true, true, true, false, false, false, false, true, false,
                        "GeneratedCandidateExperimentOpportunitySource uses durable spec/context but not complete restart/capability IR"));
        e.put(Consumer.SELECTION_DECISION,
                new Evidence(false, false, false, false, false, false, false, true, true, false,
                        "selection consumes decision/runtime projection, not strategy definition"));
        e.put(Consumer.EXPERIMENT_ADMISSION,
                new Evidence(true, true, true, true, true, true, false, false, true, false,
                        "DurableGeneratedCandidateOpportunityBridge requires v2 registration and exact context/side"));
        e.put(Consumer.ARM_EXECUTION,
                new Evidence(true, true, false, false, false, true, false, false, true, false,
                        "ARM/execution validates identity/fingerprint/binding but drops canonical context/side"));
        e.put(Consumer.RESTART_REQUIRED_BOUNDARY,
                new Evidence(true, true, true, true, true, true, false, false, true, false,
                        "RestartRequiredCandidateFacts carries spec, context, side and restart semantics"));
        e.put(Consumer.SURVEILLANCE_SELF_HEAL,
                new Evidence(true, true, true, false, false, true, false, false, true, false,
                        "self-heal uses durable spec but adapts context and omits full side/restart IR"));
        e.put(Consumer.DIAGNOSTICS_EXPORT,
                new Evidence(true, false, false, false, false, false, true, false, true, true,
                        "registry diagnostics is a legacy-compatible read-only subset"));

        TreeMap<Consumer, Finding> out = new TreeMap<>();
        // The TreeMap orders consumers by enum ordinal, and the result is wrapped unmodifiable.
        e.forEach((k, v) -> out.put(k, classify(k, v)));
        return Collections.unmodifiableSortedMap(out);
    }
}
