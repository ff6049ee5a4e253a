/*
 * Maps boolean coverage evidence for each strategy consumer to a closure classification. current()
 * runs classify over a fixed table covering all seven consumers defined by
 * CanonicalStrategyConsumerAdoptionAudit. In that table five consumers have full coverage,
 * selection is decision-only and diagnostics is read-only. Every Finding reports that no write,
 * refactor, lifecycle, trust or execution change happened.
 */
package org.evrivel.generated.strategies;

import java.util.Collections;
import java.util.EnumMap;
import java.util.SortedMap;
import java.util.TreeMap;

/** Static final canonical-IR consumer closure for the generated strategy stack. */
public final class CanonicalConsumerAdoptionClosureAudit {
    public enum Classification {
        ADOPTION_COMPLETE,
        INTENTIONALLY_OUT_OF_SCOPE,
        REMAINING_GAP,
        BLOCKED,
    }

    public record Coverage(
            boolean productiveDefinitionConsumer,
            boolean identity,
            boolean contextTarget,
            boolean sideRuntime,
            boolean restartRequirement,
            boolean capabilities,
            boolean lineageProvenance,
            boolean decisionOnly,
            boolean diagnosticsReadOnly,
            boolean redefinesStrategyFacts,
            String evidence) {}

    public record Finding(
            CanonicalStrategyConsumerAdoptionAudit.Consumer consumer,
            Classification classification,
            String evidence,
            boolean writeAttempted,
            boolean refactorAttempted,
            boolean lifecycleChanged,
            boolean trustChanged,
            boolean executionChanged) {}

    public Finding classify(
            CanonicalStrategyConsumerAdoptionAudit.Consumer consumer, Coverage c) {
        // Missing input yields BLOCKED with fixed evidence text instead of the coverage's own
        // evidence.
        if (consumer == null || c == null) return result(consumer, Classification.BLOCKED, "complete closure evidence required");
        // The two out-of-scope rules are checked before productivity and completeness. A consumer
        // that is diagnostics read-only and does not redefine strategy facts is out of scope even
        // if it is productive and its coverage is incomplete.
        if (c.decisionOnly() && !c.productiveDefinitionConsumer())
            return result(consumer, Classification.INTENTIONALLY_OUT_OF_SCOPE, c.evidence());
        if (c.diagnosticsReadOnly() && !c.redefinesStrategyFacts())
            return result(consumer, Classification.INTENTIONALLY_OUT_OF_SCOPE, c.evidence());
        // A non-productive consumer that matches neither out-of-scope rule counts as a gap.
        if (!c.productiveDefinitionConsumer())
            return result(consumer, Classification.REMAINING_GAP, c.evidence());
        // All six facets must be true. For example, full coverage with only lineageProvenance
        // false classifies as REMAINING_GAP.
        boolean complete = c.identity() && c.contextTarget() && c.sideRuntime()
                && c.restartRequirement() && c.capabilities() && c.lineageProvenance();
        return result(consumer, complete
                ? Classification.ADOPTION_COMPLETE : Classification.REMAINING_GAP, c.evidence());
    }

    public SortedMap<CanonicalStrategyConsumerAdoptionAudit.Consumer, Finding> current() {
        EnumMap<CanonicalStrategyConsumerAdoptionAudit.Consumer, Coverage> c =
                new EnumMap<>(CanonicalStrategyConsumerAdoptionAudit.Consumer.class);
        // The first seven flags are true, and decisionOnly, diagnosticsReadOnly and
        // redefinesStrategyFacts are false, so this entry reaches ADOPTION_COMPLETE.
        Coverage full = new Coverage(true, true, true, true, true, true, true, false, false, false, "closed canonical IR contract");
        c.put(CanonicalStrategyConsumerAdoptionAudit.Consumer.APPLICABILITY_RESOLUTION, full);
        c.put(CanonicalStrategyConsumerAdoptionAudit.Consumer.EXPERIMENT_ADMISSION, full);
        c.put(CanonicalStrategyConsumerAdoptionAudit.Consumer.ARM_EXECUTION, full);
        c.put(CanonicalStrategyConsumerAdoptionAudit.Consumer.RESTART_REQUIRED_BOUNDARY, full);
        c.put(CanonicalStrategyConsumerAdoptionAudit.Consumer.SURVEILLANCE_SELF_HEAL, full);
        c.put(CanonicalStrategyConsumerAdoptionAudit.Consumer.SELECTION_DECISION,
                new Coverage(false, false, false, false, false, false, false, true, false, false,
                        "decision projection does not consume structural strategy definition"));
        c.put(CanonicalStrategyConsumerAdoptionAudit.Consumer.DIAGNOSTICS_EXPORT,
                new Coverage(false, false, false, false, false, false, false, false, true, false,
                        "read-only compatibility projection does not redefine strategy facts"));
        TreeMap<CanonicalStrategyConsumerAdoptionAudit.Consumer, Finding> out = new TreeMap<>();
        // The TreeMap orders consumers by enum ordinal. With this table the result is five
        // ADOPTION_COMPLETE findings plus SELECTION_DECISION and DIAGNOSTICS_EXPORT as
        // INTENTIONALLY_OUT_OF_SCOPE.
        c.forEach((k, v) -> out.put(k, classify(k, v)));
        return Collections.unmodifiableSortedMap(out);
    }

    private static Finding result(
            CanonicalStrategyConsumerAdoptionAudit.Consumer c, Classification x, String e) {
        // Null evidence text becomes empty.
        return new Finding(c, x, e == null ? "" : e, false, false, false, false, false);
    }
}
