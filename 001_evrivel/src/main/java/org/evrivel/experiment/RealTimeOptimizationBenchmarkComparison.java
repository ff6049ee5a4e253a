/*
 * Compares a baseline and a treatment benchmark aggregation over the same window key and metric
 * domain. When both carry enough causal evidence and an overhead reading is available, it computes
 * a signed workload delta and a net benefit. assess blocks incompatible inputs and reports
 * insufficient evidence for missing or unready ones. Otherwise it returns an Assessment with
 * causal set to true and meaningfulDecision and all three write flags set to false.
 */
package org.evrivel.experiment;

/**
 * Derives an explicit workload-domain delta and net benefit only from two
 * compatible, high-quality summaries, every required metric, and an authoritative
 * optimization-overhead input.
 */
public final class RealTimeOptimizationBenchmarkComparison {

	public enum Status { NET_BENEFIT_ASSESSABLE, INSUFFICIENT_EVIDENCE, BLOCKED }
	public record MetricDomain(
		String identity, double nanosecondsPerUnit, boolean lowerWorkloadIsBetter
	) {
		public MetricDomain {
			// The identity is trimmed first, so a whitespace-only identity counts as blank; a
			// non-finite, zero or negative unit is also rejected.
			identity = text(identity);
			if (identity.isBlank() || !Double.isFinite(nanosecondsPerUnit)
				|| nanosecondsPerUnit <= 0.0) {
				throw new IllegalArgumentException("explicit metric domain and unit required");
			}
		}
	}
	public record Input(
		RealTimeOptimizationBenchmarkHistory.Aggregation baseline,
		RealTimeOptimizationBenchmarkHistory.Aggregation treatment,
		MetricDomain baselineDomain, MetricDomain treatmentDomain,
		MetricReading optimizationOverhead
	) {
		public Input {
			if (baselineDomain == null || treatmentDomain == null || optimizationOverhead == null) {
				throw new IllegalArgumentException("comparison contract required");
			}
		}
	}
	public record Assessment(
		RealTimeOptimizationBenchmarkHistory.Aggregation baseline,
		RealTimeOptimizationBenchmarkHistory.Aggregation treatment,
		String metricDomain,
		double workloadDelta,
		double attributableEffect,
		double aoObserverOverhead,
		double optimizationOverhead,
		double netBenefit,
		boolean causal,
		boolean meaningfulDecision,
		boolean lifecycleWrite,
		boolean trustWrite,
		boolean executionWrite
	) {}

	public record Result(
		Status status, Assessment assessment, String identity, String detail
	) {}

	public Result assess(Input input) {
		if (input == null || input.baseline() == null || input.treatment() == null) {
			// Results built by result() carry an empty identity.
			return result(Status.INSUFFICIENT_EVIDENCE, null, "compatible baseline and treatment required");
		}
		// The windows must match on candidate, strategy, context, runtime side and activity. The
		// two domains must also agree exactly on identity, unit and direction, with the unit
		// compared as an exact double.
		if (!compatible(input.baseline().key(), input.treatment().key())
			|| !input.baselineDomain().identity().equals(input.treatmentDomain().identity())
			|| input.baselineDomain().nanosecondsPerUnit() != input.treatmentDomain().nanosecondsPerUnit()
			|| input.baselineDomain().lowerWorkloadIsBetter()
				!= input.treatmentDomain().lowerWorkloadIsBetter()) {
			return result(Status.BLOCKED, null, "cross identity, context, side, activity, or metric domain");
		}
		// Only the baseline domain goes into the identity, because the preceding check has already
		// made both domains equal.
		var identity = "sha256:" + ContractValues.sha256(input.baseline().key() + "|"
			+ input.treatment().key() + "|" + input.baselineDomain() + "|"
			+ input.optimizationOverhead());
		if (!ready(input.baseline()) || !ready(input.treatment())
			|| !input.optimizationOverhead().isAvailable()) {
			return new Result(Status.INSUFFICIENT_EVIDENCE, null, identity,
				"causal attribution, summaries, or authoritative overhead unavailable");
		}
		// Example: a baseline average of 120 and a treatment average of 100 give a raw delta of
		// 20. If lower workload is better that counts as a gain of 20; otherwise it is flipped to
		// -20.
		double rawWorkloadDelta = input.baseline().workload().average()
			- input.treatment().workload().average();
		double workloadDelta = input.baselineDomain().lowerWorkloadIsBetter()
			? rawWorkloadDelta : -rawWorkloadDelta;
		// Observer overhead is divided by the domain unit so it can be subtracted from the
		// workload terms; for example, 500 ns at 250 ns per unit gives 2 units.
		double observer = input.treatment().aoObserverOverhead().average()
			/ input.treatmentDomain().nanosecondsPerUnit();
		double attributable = input.treatment().attributableEffect().average();
		double explicit = input.optimizationOverhead().value();
		// Net benefit is delta plus attributable minus observer minus explicit overhead, for
		// example 20 + 3 - 2 - 1 = 20.
		var assessment = new Assessment(input.baseline(), input.treatment(),
			input.baselineDomain().identity(), workloadDelta, attributable, observer, explicit,
			workloadDelta + attributable - observer - explicit, true, false, false, false, false);
		return new Result(Status.NET_BENEFIT_ASSESSABLE, assessment, identity,
			"numeric assessment only; no meaningfulness or action verdict");
	}

	/**
	 * Ready requires at least two samples, all three metrics available, causal evidence present
	 * and attribution not flagged as insufficient.
	 */
	private boolean ready(RealTimeOptimizationBenchmarkHistory.Aggregation aggregation) {
		return aggregation.sampleCount() >= 2 && aggregation.workload().available()
			&& aggregation.attributableEffect().available()
			&& aggregation.aoObserverOverhead().available() && aggregation.causalEvidence()
			&& !aggregation.attributionInsufficient();
	}

	private boolean compatible(
		RealTimeOptimizationBenchmarkHistory.WindowKey left,
		RealTimeOptimizationBenchmarkHistory.WindowKey right
	) {
		return left.candidateId().equals(right.candidateId())
			&& left.strategyIdentity().equals(right.strategyIdentity())
			&& left.canonicalContext().equals(right.canonicalContext())
			&& left.runtimeSide().equals(right.runtimeSide())
			&& left.activity() == right.activity();
	}

	private Result result(Status status, Assessment assessment, String detail) {
		return new Result(status, assessment, "", detail);
	}

	private static String text(String value) { return value == null ? "" : value.trim(); }
}
