/*
 * Binds a completed experiment's temporal domain authority, benchmark binding and causal delta
 * into a record stating that optimization overhead adds zero beyond the measured delta. bind runs
 * its checks in a fixed order, and the first failure decides the status: missing input, shared
 * identities, treatment window, domain, delta identity, provenance, unit and scale, then
 * direction. On success it computes a content hash with id and constructs the record. The record
 * constructor recomputes the same hash and rejects any mismatch, so an instance can only hold
 * facts that match its identity. Result exposes a zero reading only for the bound status and an
 * unavailable reading otherwise.
 */
package org.evrivel.experiment;

import org.evrivel.observation.TickDurationProvenance;

/**
 * Typed carrier for optimization overhead that is contained within the
 * already-bound treatment delta. A caller can distinguish this explicitly zero
 * correction from blocked/unavailable authority.
 */
public record NetCausalOptimizationOverheadAuthority(String experimentId,
    String causalRecordIdentity,
    String bindingIdentity,
    String temporalDomainAuthorityIdentity,
    String boundDeltaIdentity,
    long treatmentStartNs,
    long treatmentEndNs,
    String runtimeSide,
    NaturalRuntimeMetricsFeed.Domain domain,
    String unit,
    double nanosecondsPerUnit,
    CompletedNaturalMetricSelection.Direction direction,
    TickDurationProvenance provenance,
    Classification classification,
    String identity) {
    /**
     * Single constant; the constructor rejects any other value, including null.
     */
    public enum Classification {
        /**
         * Steady-state optimization work in the same domain and direction as
         * the bound effect is already part of the causal delta.
         */
        INCLUDED_IN_CAUSAL_DELTA_ZERO_BY_CONSTRUCTION
    }

    public enum Status {
        BOUND_ZERO_BY_CONSTRUCTION,
        BINDING_MISMATCH,
        TREATMENT_WINDOW_MISMATCH,
        DOMAIN_MISMATCH,
        PROVENANCE_MISMATCH,
        UNIT_MISMATCH,
        DIRECTION_MISMATCH,
        NOT_NET_CAUSAL_EFFECT,
        UNSUPPORTED_DOMAIN,
        BLOCKED
    }

    /**
     * authority is non-null only on the BOUND_ZERO_BY_CONSTRUCTION path; every failing status is
     * built with null.
     */
    public record Result(Status status, NetCausalOptimizationOverheadAuthority authority, String detail) {
        /** Zero when bound with an authority, otherwise unavailable. */
        public MetricReading optimizationOverheadReading() {
            return status == Status.BOUND_ZERO_BY_CONSTRUCTION && authority != null
                ? MetricReading.available(0.0)
                : MetricReading.unavailable();
        }
    }

    /**
     * Requires text in each string field, a start of at least 0 with a strictly later end (start
     * 100 with end 100 fails), all enums non-null, and a finite positive scale. It then checks
     * identity against a fresh hash of every other field.
     */
    public NetCausalOptimizationOverheadAuthority {
        experimentId = req(experimentId);
        causalRecordIdentity = req(causalRecordIdentity);
        bindingIdentity = req(bindingIdentity);
        temporalDomainAuthorityIdentity = req(temporalDomainAuthorityIdentity);
        boundDeltaIdentity = req(boundDeltaIdentity);
        runtimeSide = req(runtimeSide);
        unit = req(unit);
        if (treatmentStartNs < 0L || treatmentEndNs <= treatmentStartNs || domain == null || direction == null
            || provenance == null || classification != Classification.INCLUDED_IN_CAUSAL_DELTA_ZERO_BY_CONSTRUCTION
            || !Double.isFinite(nanosecondsPerUnit) || nanosecondsPerUnit <= 0.0) {
            throw new IllegalArgumentException("complete net causal overhead authority required");
        }
        String expected = id(experimentId, causalRecordIdentity, bindingIdentity, temporalDomainAuthorityIdentity,
            boundDeltaIdentity, treatmentStartNs, treatmentEndNs, runtimeSide, domain, unit, nanosecondsPerUnit,
            direction, provenance, classification);
        if (!expected.equals(identity)) {
            throw new IllegalArgumentException("net causal overhead identity mismatch");
        }
    }

    /** This is not an estimate: included steady-state overhead has zero independent contribution by construction. */
    public MetricReading optimizationOverheadReading() {
        // Unconditional, because construction only succeeds with the zero-by-construction
        // classification.
        return MetricReading.available(0.0);
    }

    public static Result bind(TemporalBenchmarkDomainAuthority temporal,
        GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding,
        BoundAuthoritativeCausalDelta delta) {
        if (temporal == null || binding == null || delta == null) {
            return out(Status.BLOCKED, "complete authorities required");
        }
        // Both the temporal authority and the delta must carry the binding's experiment, causal
        // record and binding identities exactly.
        if (!temporal.experimentId().equals(binding.experimentId())
            || !temporal.causalRecordIdentity().equals(binding.causalRecordIdentity())
            || !temporal.bindingIdentity().equals(binding.bindingIdentity())
            || !delta.experimentId().equals(binding.experimentId())
            || !delta.causalRecordIdentity().equals(binding.causalRecordIdentity())
            || !delta.bindingIdentity().equals(binding.bindingIdentity())) {
            return out(Status.BINDING_MISMATCH, "authorities do not share exact completed binding");
        }
        MeasurementWindow treatment = binding.treatment();
        // The apply time must be strictly after the pre window end and no later than the treatment
        // start, and the delta must span exactly the treatment window. For example, with preEnd
        // 1000 and treatment start 2000, apply 1500 passes and apply 2500 fails.
        if (treatment.phase() != WindowPhase.EXPERIMENT
            || binding.physicalApplyTimestampNs() <= binding.preEndNs()
            || binding.physicalApplyTimestampNs() > treatment.startMonotonicNs()
            || delta.treatmentStartNs() != treatment.startMonotonicNs()
            || delta.treatmentEndNs() != treatment.endMonotonicNs()) {
            return out(Status.TREATMENT_WINDOW_MISMATCH, "apply/treatment boundary is not exact");
        }
        // Only the server-tick domain is supported; any other domain fails closed.
        if (temporal.domain() != NaturalRuntimeMetricsFeed.Domain.SERVER_TICK_MSPT) {
            return out(Status.UNSUPPORTED_DOMAIN, "only observed server tick causal domain is closed");
        }
        // The temporal authority must name this exact delta by identity, not just a compatible
        // one.
        if (!temporal.boundDeltaIdentity().equals(delta.identity())) {
            return out(Status.NOT_NET_CAUSAL_EFFECT, "temporal authority does not bind exact causal delta");
        }
        if (temporal.provenance() != delta.provenance()) {
            return out(Status.PROVENANCE_MISMATCH, "temporal and causal provenance differ");
        }
        NaturalRuntimeMetricsFeed.Descriptor descriptor = NaturalRuntimeMetricsFeed.descriptor(temporal.domain());
        // doubleToLongBits compares exact bit patterns, so the scale must equal the descriptor's
        // value bit for bit; a nearly equal double fails.
        if (!temporal.unit().equals(descriptor.unit())
            || Double.doubleToLongBits(temporal.nanosecondsPerUnit()) != Double.doubleToLongBits(descriptor.nanosecondsPerUnit())
            || delta.unit() != AuthoritativeCausalDelta.Unit.NANOSECONDS) {
            return out(Status.UNIT_MISMATCH, "domain scale cannot bind causal nanoseconds");
        }
        // Both sides must be lower-is-better; a matching higher-is-better pair is still rejected.
        if (temporal.direction() != CompletedNaturalMetricSelection.Direction.LOWER_IS_BETTER
            || delta.direction() != AuthoritativeCausalDelta.Direction.LOWER_IS_BETTER) {
            return out(Status.DIRECTION_MISMATCH, "causal and natural directions differ");
        }
        Classification classification = Classification.INCLUDED_IN_CAUSAL_DELTA_ZERO_BY_CONSTRUCTION;
        // Uses the same id function and arguments that the constructor recomputes, so the identity
        // check there passes.
        String identity = id(binding.experimentId(), binding.causalRecordIdentity(), binding.bindingIdentity(),
            temporal.identity(), delta.identity(), treatment.startMonotonicNs(), treatment.endMonotonicNs(),
            binding.runtimeSide(), temporal.domain(), temporal.unit(), temporal.nanosecondsPerUnit(), temporal.direction(),
            temporal.provenance(), classification);
        NetCausalOptimizationOverheadAuthority authority = new NetCausalOptimizationOverheadAuthority(
            binding.experimentId(), binding.causalRecordIdentity(), binding.bindingIdentity(), temporal.identity(),
            delta.identity(), treatment.startMonotonicNs(), treatment.endMonotonicNs(), binding.runtimeSide(),
            temporal.domain(), temporal.unit(), temporal.nanosecondsPerUnit(), temporal.direction(),
            temporal.provenance(), classification, identity);
        return new Result(Status.BOUND_ZERO_BY_CONSTRUCTION, authority,
            "same-domain steady-state cost is included in observed treatment");
    }

    private static Result out(Status status, String detail) { return new Result(status, null, detail); }
    /**
     * Every string field shares one requireText label, so a failure does not name which field was
     * empty.
     */
    private static String req(String value) { return ContractValues.requireText(value, "net causal overhead fact"); }

    private static String id(String experiment,
        String causal,
        String binding,
        String temporal,
        String delta,
        long start,
        long end,
        String side,
        NaturalRuntimeMetricsFeed.Domain domain,
        String unit,
        double scale,
        CompletedNaturalMetricSelection.Direction direction,
        TickDurationProvenance provenance,
        Classification classification) {
        // Labelled fields in a fixed order after schema "1". The window is written as "start:end",
        // for example "2000:5000"; the scale is written with Double.toString (1.0 becomes "1.0"),
        // and enums by name. Renaming a constant or reordering appends changes every identity. The
        // capacity 640 is only an initial size.
        StringBuilder out = new StringBuilder(640);
        ContractValues.appendCanonical(out, "schema", "1");
        ContractValues.appendCanonical(out, "experiment", experiment);
        ContractValues.appendCanonical(out, "causal", causal);
        ContractValues.appendCanonical(out, "binding", binding);
        ContractValues.appendCanonical(out, "temporalDomain", temporal);
        ContractValues.appendCanonical(out, "boundDelta", delta);
        ContractValues.appendCanonical(out, "treatment", start + ":" + end);
        ContractValues.appendCanonical(out, "runtimeSide", side);
        ContractValues.appendCanonical(out, "domain", domain.name());
        ContractValues.appendCanonical(out, "unit", unit);
        ContractValues.appendCanonical(out, "nsPerUnit", Double.toString(scale));
        ContractValues.appendCanonical(out, "direction", direction.name());
        ContractValues.appendCanonical(out, "provenance", provenance.name());
        ContractValues.appendCanonical(out, "classification", classification.name());
        return "sha256:" + ContractValues.sha256(out.toString());
    }
}
