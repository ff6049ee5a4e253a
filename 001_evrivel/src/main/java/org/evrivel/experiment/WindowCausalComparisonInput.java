/*
 * Checks a chain of upstream authority results against one another and, when they all agree, packs
 * selected facts from them into a window-causal comparison input. These results are the pre and
 * treatment window aggregations, a bridge binding, a temporal domain, a causal delta, an
 * optimization overhead and a longitudinal partition. bind runs its checks in a fixed order, and
 * the first check that fails sets the returned status with no input attached. The compact
 * constructor checks completeness again and recomputes the SHA-256 identity over every other
 * field. So a record built outside bind must carry exactly the identity that id would derive for
 * it.
 */
package org.evrivel.experiment;

import org.evrivel.observation.TickDurationProvenance;

/**
 * The identity component is derived, not free: it must equal id(...) over the nine components
 * before it, or construction fails.
 */
public record WindowCausalComparisonInput(String experimentId, String causalRecordIdentity,
		String bindingIdentity, Observed pre, Observed treatment, Causal causal, Domain domain,
		OptimizationCost optimizationCost, Partition longitudinalPartition, String identity) {
	public WindowCausalComparisonInput {
		// The three string facts are replaced by whatever ContractValues.requireText returns for
		// them, so that helper decides what text is acceptable.
		experimentId = req(experimentId);
		causalRecordIdentity = req(causalRecordIdentity);
		bindingIdentity = req(bindingIdentity);
		// These checks mirror the gates in bind, so a record built directly still has at least two
		// samples per window, a finite effect and an available overhead reading. Double.isFinite
		// rejects NaN as well as both infinities.
		if (pre == null || treatment == null || causal == null || domain == null
				|| optimizationCost == null || longitudinalPartition == null
				|| pre.sampleCount() < 2 || treatment.sampleCount() < 2
				|| !Double.isFinite(causal.windowCausalEffect())
				|| optimizationCost.reading() == null
				|| !optimizationCost.reading().isAvailable()) {
			throw new IllegalArgumentException("complete window-causal input required");
		}
		// Recomputing the identity here ties it to the content: changing any component without
		// recomputing id makes the constructor throw.
		String expected = id(experimentId, causalRecordIdentity, bindingIdentity, pre, treatment,
				causal, domain, optimizationCost, longitudinalPartition);
		if (!expected.equals(identity)) {
			throw new IllegalArgumentException("window-causal input identity mismatch");
		}
	}

	/**
	 * Returns a Result whose status names the first failed check, in the order written below. Only
	 * the final path returns BOUND with a non-null input; every earlier exit goes through out and
	 * carries a null input plus a detail message.
	 */
	public static Result bind(
			CompletedNaturalMetricWindowAggregationAuthority.Result preResult,
			CompletedNaturalMetricWindowAggregationAuthority.Result treatmentResult,
			GeneratedCompletedExperimentBenchmarkBindingBridge.Binding bridgeBinding,
			TemporalBenchmarkDomainAuthority.Result temporalResult,
			BoundAuthoritativeCausalDelta.Result causalResult,
			NetCausalOptimizationOverheadAuthority.Result overheadResult,
			WindowCausalLongitudinalPartitionAuthority.Result partitionResult) {
		if (preResult == null || treatmentResult == null || bridgeBinding == null
				|| temporalResult == null || causalResult == null || overheadResult == null
				|| partitionResult == null) {
			return out(Status.BLOCKED, "complete authorities required");
		}
		// INSUFFICIENT_SAMPLES is tested before the general AGGREGATED test, so a short window
		// gets its own status instead of falling through to BLOCKED.
		if (preResult.status()
				== CompletedNaturalMetricWindowAggregationAuthority.Status.INSUFFICIENT_SAMPLES
				|| treatmentResult.status()
						== CompletedNaturalMetricWindowAggregationAuthority.Status.INSUFFICIENT_SAMPLES) {
			return out(Status.INSUFFICIENT_OBSERVATIONAL_SAMPLES,
					"two real samples per window required");
		}
		if (preResult.status()
				!= CompletedNaturalMetricWindowAggregationAuthority.Status.AGGREGATED
				|| treatmentResult.status()
						!= CompletedNaturalMetricWindowAggregationAuthority.Status.AGGREGATED
				|| preResult.authority() == null || treatmentResult.authority() == null) {
			return out(Status.BLOCKED, "observational aggregations required");
		}
		var pre = preResult.authority();
		var treatment = treatmentResult.authority();
		// The count is checked again on the authority itself, because an AGGREGATED status alone
		// is not taken as proof of two samples.
		if (pre.sampleCount() < 2 || treatment.sampleCount() < 2) {
			return out(Status.INSUFFICIENT_OBSERVATIONAL_SAMPLES,
					"two real samples per window required");
		}
		// Both aggregations must carry the bridge's experiment id, causal record identity and
		// binding identity.
		if (!binding(pre, bridgeBinding) || !binding(treatment, bridgeBinding)) {
			return out(Status.BINDING_MISMATCH, "observational binding mismatch");
		}
		if (pre.phase() != WindowPhase.PRE || treatment.phase() != WindowPhase.EXPERIMENT) {
			return out(Status.PHASE_MISMATCH, "PRE and EXPERIMENT required");
		}
		// Each window must match its bridge window exactly in phase, start and end nanoseconds; no
		// tolerance is applied.
		if (!window(pre, bridgeBinding.pre()) || !window(treatment, bridgeBinding.treatment())) {
			return out(Status.WINDOW_MISMATCH, "completed window mismatch");
		}
		if (pre.requestedDomain() != treatment.requestedDomain()) {
			return out(Status.DOMAIN_MISMATCH, "observational domains differ");
		}
		if (!metric(pre, treatment)) {
			return out(Status.METRIC_MISMATCH, "observational metric semantics differ");
		}
		if (pre.serverTickDurationProvenance()
				!= treatment.serverTickDurationProvenance()) {
			return out(Status.PROVENANCE_MISMATCH, "observational provenance differs");
		}
		// The domain support check comes after the mismatch checks, so a pair with differing
		// domains reports DOMAIN_MISMATCH rather than UNSUPPORTED_DOMAIN.
		if (pre.requestedDomain() != NaturalRuntimeMetricsFeed.Domain.SERVER_TICK_MSPT) {
			return out(Status.UNSUPPORTED_DOMAIN, "unsupported causal domain");
		}
		if (temporalResult.status() != TemporalBenchmarkDomainAuthority.Status.BOUND
				|| temporalResult.authority() == null) {
			return out(Status.DOMAIN_MISMATCH, "bound temporal domain required");
		}
		var temporal = temporalResult.authority();
		if (!binding(temporal, bridgeBinding)) {
			return out(Status.BINDING_MISMATCH, "temporal binding mismatch");
		}
		// Only pre's provenance is compared when picking the status. That is enough because pre
		// and treatment provenance were already required to be equal above.
		if (!domain(pre, temporal) || !domain(treatment, temporal)) {
			return out(pre.serverTickDurationProvenance()
					!= temporal.provenance() ? Status.PROVENANCE_MISMATCH
							: Status.DOMAIN_MISMATCH, "temporal semantics mismatch");
		}
		if (causalResult.status() != BoundAuthoritativeCausalDelta.Status.BOUND
				|| causalResult.authority() == null) {
			return out(Status.CAUSAL_EFFECT_MISMATCH, "bound causal delta required");
		}
		var causalAuthority = causalResult.authority();
		// The causal delta must share the bridge binding and be the exact delta the temporal
		// authority names. All six of its window bounds, recovery included, must also equal the
		// bridge's windows.
		if (!binding(causalAuthority, bridgeBinding)
				|| !temporal.boundDeltaIdentity().equals(causalAuthority.identity())
				|| !bounds(causalAuthority, bridgeBinding)) {
			return out(Status.CAUSAL_EFFECT_MISMATCH, "causal authority mismatch");
		}
		if (causalAuthority.provenance() != temporal.provenance()) {
			return out(Status.PROVENANCE_MISMATCH, "causal provenance mismatch");
		}
		// Both the causal and the temporal authority must be lower-is-better; the two checks use
		// different Direction enums.
		if (causalAuthority.direction()
				!= AuthoritativeCausalDelta.Direction.LOWER_IS_BETTER
				|| temporal.direction()
						!= CompletedNaturalMetricSelection.Direction.LOWER_IS_BETTER) {
			return out(Status.CAUSAL_EFFECT_MISMATCH, "causal direction mismatch");
		}
		// Only an overhead authority classified as bound-zero-by-construction is accepted here.
		if (overheadResult.status()
				!= NetCausalOptimizationOverheadAuthority.Status.BOUND_ZERO_BY_CONSTRUCTION
				|| overheadResult.authority() == null) {
			return out(Status.OVERHEAD_AUTHORITY_MISMATCH, "bound zero authority required");
		}
		var overheadAuthority = overheadResult.authority();
		// The overhead authority must point to this same temporal authority and this same causal
		// delta by identity, not just share the binding.
		if (!binding(overheadAuthority, bridgeBinding)
				|| !overheadAuthority.temporalDomainAuthorityIdentity()
						.equals(temporal.identity())
				|| !overheadAuthority.boundDeltaIdentity()
						.equals(causalAuthority.identity())) {
			return out(Status.OVERHEAD_AUTHORITY_MISMATCH, "overhead authority mismatch");
		}
		// The reading comes from the result, not the authority, and must be available; the
		// constructor checks this again.
		MetricReading overheadReading = overheadResult.optimizationOverheadReading();
		if (!overheadReading.isAvailable()) {
			return out(Status.OVERHEAD_AUTHORITY_MISMATCH, "overhead reading unavailable");
		}
		if (partitionResult.status() != WindowCausalLongitudinalPartitionAuthority.Status.READY
				|| partitionResult.authority() == null) {
			return out(Status.PARTITION_MISMATCH, "READY longitudinal partition required");
		}
		var partitionAuthority = partitionResult.authority();
		// The partition must match the bridge binding, plus the temporal authority's runtime side,
		// identity and metric domain identity.
		if (!partitionAuthority.bindingIdentity().equals(bridgeBinding.bindingIdentity())
				|| !partitionAuthority.runtimeSide().equals(temporal.runtimeSide())
				|| !partitionAuthority.temporalDomainAuthorityIdentity()
						.equals(temporal.identity())
				|| !partitionAuthority.metricDomain()
						.equals(temporal.metricDomainIdentity())) {
			return out(Status.PARTITION_MISMATCH,
					"longitudinal partition differs from bound authorities");
		}
		// The effect is converted from nanoseconds into the domain's unit. For example, a delta of
		// 2,500,000 ns with 1,000,000 ns per unit gives 2.5. A zero or NaN scale yields a
		// non-finite value, which the next check rejects.
		double effect = causalAuthority.causalDeltaNs() / temporal.nanosecondsPerUnit();
		if (!Double.isFinite(effect)) {
			return out(Status.CAUSAL_EFFECT_MISMATCH, "non-finite causal conversion");
		}
		// observerOverheadNs in Observed is filled from the aggregation's aoObserverOverhead.
		var preObserved = new Observed(pre.identity(), pre.sampleCount(),
				pre.workload(), pre.aoObserverOverhead());
		var treatmentObserved = new Observed(treatment.identity(), treatment.sampleCount(),
				treatment.workload(), treatment.aoObserverOverhead());
		var causalValue = new Causal(causalAuthority.identity(), effect);
		var domainValue = new Domain(temporal.identity(), temporal.domain(),
				temporal.selectedMetricIdentity(), temporal.metricDomainIdentity(),
				temporal.unit(), temporal.nanosecondsPerUnit(), temporal.direction(),
				temporal.provenance(), temporal.runtimeSide());
		var costValue = new OptimizationCost(overheadAuthority.identity(),
				overheadAuthority.classification(), overheadReading);
		var partitionValue = new Partition(partitionAuthority.identity(),
				partitionAuthority.candidateId(), partitionAuthority.strategyIdentity(),
				partitionAuthority.canonicalContext(), partitionAuthority.runtimeSide(),
				partitionAuthority.activity(), partitionAuthority.metricDomain());
		// The identity is computed from the same values passed to the constructor, so the
		// constructor's recomputation matches and does not throw on this path.
		var id = id(bridgeBinding.experimentId(), bridgeBinding.causalRecordIdentity(),
				bridgeBinding.bindingIdentity(), preObserved, treatmentObserved, causalValue,
				domainValue, costValue, partitionValue);
		return new Result(Status.BOUND, new WindowCausalComparisonInput(
				bridgeBinding.experimentId(), bridgeBinding.causalRecordIdentity(),
				bridgeBinding.bindingIdentity(), preObserved, treatmentObserved, causalValue,
				domainValue, costValue, partitionValue, id), "exact parallel input bound");
	}

	private static boolean binding(
			CompletedNaturalMetricWindowAggregationAuthority authority,
			GeneratedCompletedExperimentBenchmarkBindingBridge.Binding bridgeBinding) {
		// Each of the four binding overloads applies the same three-field comparison to a
		// different authority type.
		return authority.experimentId().equals(bridgeBinding.experimentId())
				&& authority.causalRecordIdentity().equals(bridgeBinding.causalRecordIdentity())
				&& authority.bindingIdentity().equals(bridgeBinding.bindingIdentity());
	}

	private static boolean binding(TemporalBenchmarkDomainAuthority authority,
			GeneratedCompletedExperimentBenchmarkBindingBridge.Binding bridgeBinding) {
		return authority.experimentId().equals(bridgeBinding.experimentId())
				&& authority.causalRecordIdentity().equals(bridgeBinding.causalRecordIdentity())
				&& authority.bindingIdentity().equals(bridgeBinding.bindingIdentity());
	}

	private static boolean binding(BoundAuthoritativeCausalDelta authority,
			GeneratedCompletedExperimentBenchmarkBindingBridge.Binding bridgeBinding) {
		return authority.experimentId().equals(bridgeBinding.experimentId())
				&& authority.causalRecordIdentity().equals(bridgeBinding.causalRecordIdentity())
				&& authority.bindingIdentity().equals(bridgeBinding.bindingIdentity());
	}

	private static boolean binding(NetCausalOptimizationOverheadAuthority authority,
			GeneratedCompletedExperimentBenchmarkBindingBridge.Binding bridgeBinding) {
		return authority.experimentId().equals(bridgeBinding.experimentId())
				&& authority.causalRecordIdentity().equals(bridgeBinding.causalRecordIdentity())
				&& authority.bindingIdentity().equals(bridgeBinding.bindingIdentity());
	}

	private static boolean window(
			CompletedNaturalMetricWindowAggregationAuthority authority, MeasurementWindow window) {
		// All three values must be exactly equal, phase as well as start and end.
		return authority.phase() == window.phase()
				&& authority.windowStartNs() == window.startMonotonicNs()
				&& authority.windowEndNs() == window.endMonotonicNs();
	}

	private static boolean metric(CompletedNaturalMetricWindowAggregationAuthority first,
			CompletedNaturalMetricWindowAggregationAuthority second) {
		// The scale is compared by bit pattern, so NaN matches NaN while 0.0 and -0.0 do not
		// match.
		return first.selectedMetricIdentity().equals(second.selectedMetricIdentity())
				&& first.metricDomainIdentity().equals(second.metricDomainIdentity())
				&& first.unit().equals(second.unit())
				&& Double.doubleToLongBits(first.nanosecondsPerUnit())
						== Double.doubleToLongBits(second.nanosecondsPerUnit())
				&& first.direction() == second.direction();
	}

	private static boolean domain(CompletedNaturalMetricWindowAggregationAuthority authority,
			TemporalBenchmarkDomainAuthority temporal) {
		// This is stricter than metric: it also requires the requested domain and the
		// tick-duration provenance to match the temporal authority.
		return authority.requestedDomain() == temporal.domain()
				&& authority.selectedMetricIdentity().equals(temporal.selectedMetricIdentity())
				&& authority.metricDomainIdentity().equals(temporal.metricDomainIdentity())
				&& authority.unit().equals(temporal.unit())
				&& Double.doubleToLongBits(authority.nanosecondsPerUnit())
						== Double.doubleToLongBits(temporal.nanosecondsPerUnit())
				&& authority.direction() == temporal.direction()
				&& authority.serverTickDurationProvenance() == temporal.provenance();
	}

	private static boolean bounds(BoundAuthoritativeCausalDelta authority,
			GeneratedCompletedExperimentBenchmarkBindingBridge.Binding bridgeBinding) {
		// All six bounds must match exactly; a difference in the recovery window alone is enough
		// to fail.
		return authority.preStartNs() == bridgeBinding.pre().startMonotonicNs()
				&& authority.preEndNs() == bridgeBinding.pre().endMonotonicNs()
				&& authority.treatmentStartNs() == bridgeBinding.treatment().startMonotonicNs()
				&& authority.treatmentEndNs() == bridgeBinding.treatment().endMonotonicNs()
				&& authority.recoveryStartNs() == bridgeBinding.recovery().startMonotonicNs()
				&& authority.recoveryEndNs() == bridgeBinding.recovery().endMonotonicNs();
	}

	private static Result out(Status status, String detail) {
		// Failure results never carry an input.
		return new Result(status, null, detail);
	}

	private static String req(String value) {
		return ContractValues.requireText(value, "window-causal fact");
	}

	/**
	 * Builds one canonical string of labelled pairs in a fixed order and returns the hash helper's
	 * output prefixed with "sha256:". Renaming a label, reordering pairs or changing the schema
	 * value changes every identity produced.
	 */
	private static String id(String experimentId, String recordId, String bindingId,
			Observed pre, Observed treatment, Causal causal, Domain domain,
			OptimizationCost cost, Partition partition) {
		StringBuilder sb = new StringBuilder(1280);
		ContractValues.appendCanonical(sb, "schema", "2");
		ContractValues.appendCanonical(sb, "experiment", experimentId);
		ContractValues.appendCanonical(sb, "record", recordId);
		ContractValues.appendCanonical(sb, "binding", bindingId);
		ContractValues.appendCanonical(sb, "preAggregation", pre.aggregationIdentity());
		ContractValues.appendCanonical(sb, "preCount", Integer.toString(pre.sampleCount()));
		// Workload, observer overhead and the overhead reading enter the hash through their
		// toString output, so their textual form is part of the identity.
		ContractValues.appendCanonical(sb, "preWorkload", pre.workload().toString());
		ContractValues.appendCanonical(sb, "preObserver", pre.observerOverheadNs().toString());
		ContractValues.appendCanonical(sb, "treatmentAggregation",
				treatment.aggregationIdentity());
		ContractValues.appendCanonical(sb, "treatmentCount",
				Integer.toString(treatment.sampleCount()));
		ContractValues.appendCanonical(sb, "treatmentWorkload",
				treatment.workload().toString());
		ContractValues.appendCanonical(sb, "treatmentObserver",
				treatment.observerOverheadNs().toString());
		ContractValues.appendCanonical(sb, "temporal", domain.temporalAuthorityIdentity());
		ContractValues.appendCanonical(sb, "delta", causal.boundDeltaIdentity());
		ContractValues.appendCanonical(sb, "domain", domain.requestedDomain().name());
		ContractValues.appendCanonical(sb, "metric", domain.selectedMetricIdentity());
		ContractValues.appendCanonical(sb, "mapped", domain.metricDomainIdentity());
		ContractValues.appendCanonical(sb, "unit", domain.unit());
		// Doubles are hashed via Double.toString, so 1000000.0 and 1.0E6 must print the same way
		// on both sides for identities to match; the same string is used for the effect below.
		ContractValues.appendCanonical(sb, "scale",
				Double.toString(domain.nanosecondsPerUnit()));
		ContractValues.appendCanonical(sb, "direction", domain.direction().name());
		ContractValues.appendCanonical(sb, "provenance", domain.provenance().name());
		ContractValues.appendCanonical(sb, "side", domain.runtimeSide());
		ContractValues.appendCanonical(sb, "effect", Double.toString(causal.windowCausalEffect()));
		ContractValues.appendCanonical(sb, "overheadAuthority", cost.authorityIdentity());
		ContractValues.appendCanonical(sb, "overheadClass", cost.classification().name());
		ContractValues.appendCanonical(sb, "overhead", cost.reading().toString());
		ContractValues.appendCanonical(sb, "partition", partition.authorityIdentity());
		ContractValues.appendCanonical(sb, "candidate", partition.candidateId());
		ContractValues.appendCanonical(sb, "strategy", partition.strategyIdentity());
		ContractValues.appendCanonical(sb, "context", partition.canonicalContext());
		ContractValues.appendCanonical(sb, "partitionSide", partition.runtimeSide());
		ContractValues.appendCanonical(sb, "activity", partition.activity().name());
		ContractValues.appendCanonical(sb, "partitionMetricDomain", partition.metricDomain());
		return "sha256:" + ContractValues.sha256(sb.toString());
	}

	/**
	 * BLOCKED covers missing or unusable inputs; the other non-BOUND values name the specific
	 * disagreement found.
	 */
	public enum Status { BOUND, INSUFFICIENT_OBSERVATIONAL_SAMPLES, BINDING_MISMATCH,
		PHASE_MISMATCH, WINDOW_MISMATCH, METRIC_MISMATCH, DOMAIN_MISMATCH,
		PROVENANCE_MISMATCH, CAUSAL_EFFECT_MISMATCH, OVERHEAD_AUTHORITY_MISMATCH,
		PARTITION_MISMATCH, UNSUPPORTED_DOMAIN, BLOCKED }
	/**
	 * input is non-null only when status is BOUND.
	 */
	public record Result(Status status, WindowCausalComparisonInput input, String detail) { }
	public record Observed(String aggregationIdentity, int sampleCount,
			RealTimeOptimizationBenchmarkHistory.Summary workload,
			RealTimeOptimizationBenchmarkHistory.Summary observerOverheadNs) { }
	/**
	 * windowCausalEffect is in the domain's unit, already divided by nanosecondsPerUnit.
	 */
	public record Causal(String boundDeltaIdentity, double windowCausalEffect) { }
	/**
	 * Holds the temporal authority's facts as they were when bound; every field enters the
	 * identity hash.
	 */
	public record Domain(String temporalAuthorityIdentity,
			NaturalRuntimeMetricsFeed.Domain requestedDomain, String selectedMetricIdentity,
			String metricDomainIdentity, String unit, double nanosecondsPerUnit,
			CompletedNaturalMetricSelection.Direction direction, TickDurationProvenance provenance,
			String runtimeSide) { }
	/**
	 * Pairs the overhead authority's identity and classification with the available reading taken
	 * from its result.
	 */
	public record OptimizationCost(String authorityIdentity,
			NetCausalOptimizationOverheadAuthority.Classification classification,
			MetricReading reading) { }
	/**
	 * Copies the READY partition authority's facts; its runtime side and metric domain were
	 * checked against the temporal authority before being copied.
	 */
	public record Partition(String authorityIdentity, String candidateId,
			String strategyIdentity, String canonicalContext, String runtimeSide,
			RealTimeOptimizationBenchmarkObservationContract.Activity activity,
			String metricDomain) { }
}
