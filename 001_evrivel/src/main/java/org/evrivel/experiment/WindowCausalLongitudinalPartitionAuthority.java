/*
 * Checks that a generated benchmark binding, its PRE and EXPERIMENT window activity authorities
 * and its bound temporal metric domain all agree, and on success builds a record whose SHA-256
 * identity commits to each of those facts. bind runs its checks in a fixed order and returns the
 * first failing Status with a null authority, so callers must read status before using
 * authority(). The canonical constructor recomputes the identity through the same id helper that
 * bind uses and throws when the supplied identity differs. For that reason bind computes the
 * identity first and passes identical arguments to both. key() then projects the partition
 * coordinates used for longitudinal grouping.
 */
package org.evrivel.experiment;

/** Binds generated windows to durable activity and temporal-domain partition authority. */
public record WindowCausalLongitudinalPartitionAuthority(
        String bindingIdentity,
        String candidateId,
        String strategyIdentity,
        String canonicalContext,
        String runtimeSide,
        String preActivityAuthorityIdentity,
        String treatmentActivityAuthorityIdentity,
        RealTimeOptimizationBenchmarkObservationContract.Activity activity,
        String temporalDomainAuthorityIdentity,
        String metricDomain,
        String identity) {
    /** Partition-authority outcome states. */
    public enum Status {
        READY,
        ACTIVITY_AUTHORITY_REQUIRED,
        PHASE_MISMATCH,
        WINDOW_MISMATCH,
        ACTIVITY_MISMATCH,
        BINDING_MISMATCH,
        SIDE_MISMATCH,
        DOMAIN_MISMATCH,
        PARTITION_TYPE_MAPPING_REQUIRED,
        BLOCKED
    }

    /** Partition-authority result. */
    public record Result(Status status, WindowCausalLongitudinalPartitionAuthority authority, String detail) {}

    /** Validates exact partition facts. */
    public WindowCausalLongitudinalPartitionAuthority {
        // Each text fact passes through ContractValues.requireText, and the value it returns is
        // what gets stored and hashed, so the identity check below sees exactly the field values.
        bindingIdentity = req(bindingIdentity);
        candidateId = req(candidateId);
        strategyIdentity = req(strategyIdentity);
        canonicalContext = req(canonicalContext);
        runtimeSide = req(runtimeSide);
        preActivityAuthorityIdentity = req(preActivityAuthorityIdentity);
        treatmentActivityAuthorityIdentity = req(treatmentActivityAuthorityIdentity);
        temporalDomainAuthorityIdentity = req(temporalDomainAuthorityIdentity);
        metricDomain = req(metricDomain);
        // activity is an enum and is checked on its own; it must be non-null before id() calls
        // activity.name().
        if (activity == null) {
            throw new IllegalArgumentException("activity required");
        }
        var expected = id(
                bindingIdentity,
                candidateId,
                strategyIdentity,
                canonicalContext,
                runtimeSide,
                preActivityAuthorityIdentity,
                treatmentActivityAuthorityIdentity,
                activity,
                temporalDomainAuthorityIdentity,
                metricDomain);
        // An identity derived from any other combination of facts is rejected here, so a
        // constructed authority's identity always matches its own fields.
        if (!expected.equals(identity)) {
            throw new IllegalArgumentException("partition authority identity mismatch");
        }
    }

    /** Derives partition authority only from complete compatible authorities. */
    public static Result bind(
            GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding,
            HistoricalWindowActivityAuthority.Result preResult,
            HistoricalWindowActivityAuthority.Result treatmentResult,
            TemporalBenchmarkDomainAuthority.Result domainResult) {
        // Missing inputs produce a BLOCKED result rather than an exception.
        if (binding == null
                || preResult == null
                || treatmentResult == null
                || domainResult == null) {
            return out(Status.BLOCKED, "complete authorities required");
        }
        // Activity readiness is tested before the domain, so inputs with both problems report
        // ACTIVITY_AUTHORITY_REQUIRED.
        if (preResult.status() != HistoricalWindowActivityAuthority.Status.READY
                || preResult.authority() == null
                || treatmentResult.status()
                        != HistoricalWindowActivityAuthority.Status.READY
                || treatmentResult.authority() == null) {
            return out(Status.ACTIVITY_AUTHORITY_REQUIRED, "READY activity authorities required");
        }
        // Any domain status other than BOUND, or a BOUND result without an authority, is reported
        // as DOMAIN_MISMATCH.
        if (domainResult.status() != TemporalBenchmarkDomainAuthority.Status.BOUND
                || domainResult.authority() == null) {
            return out(Status.DOMAIN_MISMATCH, "BOUND temporal domain required");
        }
        final var pre = preResult.authority();
        final var treatment = treatmentResult.authority();
        final var domain = domainResult.authority();
        // Phases are checked before windows because same() also compares phase; swapped PRE and
        // EXPERIMENT arguments therefore report PHASE_MISMATCH rather than WINDOW_MISMATCH.
        if (pre.phase() != WindowPhase.PRE
                || treatment.phase() != WindowPhase.EXPERIMENT) {
            return out(Status.PHASE_MISMATCH, "PRE and EXPERIMENT activity authorities required");
        }
        // same() requires the phase and both monotonic nanosecond bounds to be exactly equal, so a
        // window whose end differs by 1 ns is a WINDOW_MISMATCH.
        if (!same(pre, binding.pre()) || !same(treatment, binding.treatment())) {
            return out(Status.WINDOW_MISMATCH, "activity authorities differ from bound windows");
        }
        // Both activity authorities and the domain must name the binding's experiment, and the
        // domain must also carry the binding's causal record identity and binding identity.
        if (!pre.experimentId().equals(binding.experimentId())
                || !treatment.experimentId().equals(binding.experimentId())
                || !domain.experimentId().equals(binding.experimentId())
                || !domain.causalRecordIdentity().equals(binding.causalRecordIdentity())
                || !domain.bindingIdentity().equals(binding.bindingIdentity())) {
            return out(Status.BINDING_MISMATCH, "partition authorities differ from binding");
        }
        // PRE and treatment must observe the same activity, which lets a single activity value
        // stand for the whole partition.
        if (pre.activity() != treatment.activity()) {
            return out(Status.ACTIVITY_MISMATCH, "PRE and treatment activity differ");
        }
        if (!domain.runtimeSide().equals(binding.runtimeSide())) {
            return out(Status.SIDE_MISMATCH, "runtime side differs from binding");
        }
        // The domain's metric facts must equal the fixed descriptor for its domain in identity,
        // metric-domain identity, unit, scale and direction.
        final var descriptor = NaturalRuntimeMetricsFeed.descriptor(domain.domain());
        if (!descriptor.metricIdentity().equals(domain.selectedMetricIdentity())
                || !descriptor.metricDomainIdentity().equals(domain.metricDomainIdentity())
                || !descriptor.unit().equals(domain.unit())
                || Double.doubleToLongBits(descriptor.nanosecondsPerUnit())
                        != Double.doubleToLongBits(domain.nanosecondsPerUnit())
                || descriptor.lowerIsBetter()
                        != (domain.direction()
                                == CompletedNaturalMetricSelection.Direction.LOWER_IS_BETTER)) {
            return out(Status.PARTITION_TYPE_MAPPING_REQUIRED,
                    "domain does not match CLOSED natural metric mapping");
        }
        // metricDomain comes from the descriptor, which equals domain.metricDomainIdentity() after
        // the check above; pre.activity() stands for both windows because they matched.
        final var identity = id(
                binding.bindingIdentity(),
                binding.candidateId(),
                binding.strategySpecIdentity(),
                binding.canonicalRuntimeContext(),
                binding.runtimeSide(),
                pre.identity(),
                treatment.identity(),
                pre.activity(),
                domain.identity(),
                descriptor.metricDomainIdentity());
        // The constructor re-derives the identity from these same arguments, so its identity check
        // passes.
        return new Result(
                Status.READY,
                new WindowCausalLongitudinalPartitionAuthority(
                        binding.bindingIdentity(),
                        binding.candidateId(),
                        binding.strategySpecIdentity(),
                        binding.canonicalRuntimeContext(),
                        binding.runtimeSide(),
                        pre.identity(),
                        treatment.identity(),
                        pre.activity(),
                        domain.identity(),
                        descriptor.metricDomainIdentity(),
                        identity),
                "complete window-causal longitudinal partition ready");
    }

    /** Returns the durable longitudinal key represented by this authority. */
    public RealTimeOptimizationBenchmarkLongitudinal.Key key() {
        // The key leaves out the binding, both activity-authority identities and the
        // temporal-domain identity. Authorities from different windows of the same candidate,
        // strategy, context, side, activity and metric domain therefore share one key.
        return new RealTimeOptimizationBenchmarkLongitudinal.Key(
                candidateId,
                strategyIdentity,
                canonicalContext,
                runtimeSide,
                activity,
                metricDomain);
    }

    private static boolean same(
            HistoricalWindowActivityAuthority authority, MeasurementWindow window) {
        return authority.phase() == window.phase()
                && authority.windowStartNs() == window.startMonotonicNs()
                && authority.windowEndNs() == window.endMonotonicNs();
    }

    private static String id(
            String binding,
            String candidate,
            String strategy,
            String context,
            String side,
            String pre,
            String treatment,
            RealTimeOptimizationBenchmarkObservationContract.Activity activity,
            String temporal,
            String metric) {
        // Fields are appended in a fixed labelled order after schema 1. Reordering, relabelling or
        // renaming an Activity constant (name() is hashed) changes every identity, and identities
        // computed the old way then fail the constructor check.
        final var out = new StringBuilder(768);
        ContractValues.appendCanonical(out, "schema", "1");
        ContractValues.appendCanonical(out, "binding", binding);
        ContractValues.appendCanonical(out, "candidate", candidate);
        ContractValues.appendCanonical(out, "strategy", strategy);
        ContractValues.appendCanonical(out, "context", context);
        ContractValues.appendCanonical(out, "side", side);
        ContractValues.appendCanonical(out, "preActivityAuthority", pre);
        ContractValues.appendCanonical(out, "treatmentActivityAuthority", treatment);
        ContractValues.appendCanonical(out, "activity", activity.name());
        ContractValues.appendCanonical(out, "temporalDomainAuthority", temporal);
        ContractValues.appendCanonical(out, "metricDomain", metric);
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    private static String req(String value) {
        return ContractValues.requireText(value, "partition fact");
    }

    /**
     * Failure results always carry a null authority.
     */
    private static Result out(Status status, String detail) {
        return new Result(status, null, detail);
    }
}
