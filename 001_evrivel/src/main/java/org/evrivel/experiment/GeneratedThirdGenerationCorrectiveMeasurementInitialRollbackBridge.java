/*
 * Starts measurement and initial rollback for a physically applied child3 by revalidating its
 * ancestry against one fresh capture and then delegating to the second-generation measurement
 * bridge. measure accepts only an APPLIED result whose physical part is present, whose applied
 * flag is set and which records exactly one physical application. exact looks up the started child
 * and walks three ancestors by first parent spec identity. It then requires a matching runtime
 * context, intact lineage links and QUARANTINED lifecycle state for all three ancestors. Timing
 * and sample thresholds pass through untouched, and the wrapper reports settling, causal
 * finalization and evidence, lifecycle and trust writes as false.
 */
package org.evrivel.experiment;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/**
 * Holds one delegate instance and serializes measure calls on it; the wrapper itself does no
 * ticking or rollback.
 */
public final class GeneratedThirdGenerationCorrectiveMeasurementInitialRollbackBridge {
	public enum Status {
		ROLLING_BACK,
		ALREADY_ROLLING_BACK,
		BLOCKED,
		INSUFFICIENT
	}

	public record Result(
			Status status,
			ExperimentCoordinator.WindowEvidence measurement,
			boolean baselineRestored,
			long physicalApplications,
			boolean settlingStarted,
			boolean causalFinalized,
			boolean evidenceWrite,
			boolean lifecycleWrite,
			boolean trustWrite,
			String detail,
			GeneratedSecondGenerationCorrectiveMeasurementInitialRollbackBridge.Result measured) {
	}

	private final GeneratedSecondGenerationCorrectiveMeasurementInitialRollbackBridge delegate =
			new GeneratedSecondGenerationCorrectiveMeasurementInitialRollbackBridge();

	public synchronized Result measure(
			GeneratedThirdGenerationCorrectivePhysicalApplyBridge.Result applied,
			ExperimentCoordinator coordinator,
			FriendlyByteBufPilotIntervention pilot,
			Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
			BooleanSupplier fresh,
			Runnable advance,
			int maxTicks,
			int minimumSamples,
			int minimumTickPairs,
			long minimumExposure) {
		// physicalApplications must be exactly 1L, so a result recording zero or a repeated
		// application, such as 2, is blocked before any capture is taken.
		if (applied == null
				|| applied.status() != GeneratedThirdGenerationCorrectivePhysicalApplyBridge.Status.APPLIED
				|| applied.physical() == null || !applied.applied() || applied.physicalApplications() != 1L
				|| recapture == null) {
			return blocked("exact child3 APPLIED required", coordinator);
		}
		GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current;
		try {
			current = recapture.get();
		} catch (RuntimeException ignored) {
			// A throwing recapture yields null, which exact rejects, producing a blocked result
			// instead of an exception.
			current = null;
		}
		if (!exact(applied, current)) {
			return blocked("child3 measurement lineage or APPLY drift", coordinator);
		}
		final var captured = current;
		// The delegate sees a supplier fixed to the capture just validated; fresh, advance and the
		// tick, sample, tick-pair and exposure minimums are forwarded unchecked.
		final var result = delegate.measure(applied.physical(), coordinator, pilot, () -> captured,
				fresh, advance, maxTicks, minimumSamples, minimumTickPairs, minimumExposure);
		return new Result(Status.valueOf(result.status().name()), result.measurement(), result.baselineRestored(),
				result.physicalApplications(), false, false, false, false, false, result.detail(), result);
	}

	private static boolean exact(
			GeneratedThirdGenerationCorrectivePhysicalApplyBridge.Result applied,
			GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
		if (current == null || current.registry() == null || applied.physical().started() == null) {
			return false;
		}
		final var child3 = current.registry().registrations().get(applied.physical().started().childCandidateId());
		final var child2 = child3 == null ? null : parent(child3, current.registry());
		final var child1 = child2 == null ? null : parent(child2, current.registry());
		final var original = child1 == null ? null : parent(child1, current.registry());
		if (child3 == null || child2 == null || child1 == null || original == null) {
			return false;
		}
		// A missing lifecycle entry for any ancestor fails the check through the null tests below,
		// before any disposition is compared.
		final var lifecycle = current.coherent().lifecycle().candidates();
		final var child2State = lifecycle.get(child2.candidate().candidateId().value());
		final var child1State = lifecycle.get(child1.candidate().candidateId().value());
		final var originalState = lifecycle.get(original.candidate().candidateId().value());
		return child3.canonicalRuntimeContext().equals(current.current().canonicalIdentity())
				&& child3.strategySpec().lineage().parentSpecIdentities()
						.contains(child2.strategySpec().identity().value())
				&& child2.strategySpec().lineage().parentSpecIdentities()
						.contains(child1.strategySpec().identity().value())
				&& child1.strategySpec().lineage().parentSpecIdentities()
						.contains(original.strategySpec().identity().value())
				&& child2State != null && child1State != null && originalState != null
				&& child2State.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
				&& child1State.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
				&& originalState.effectiveDisposition()
						== CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
	}

	private static GeneratedCandidateRegistration parent(
			GeneratedCandidateRegistration child,
			GeneratedCandidateRegistry.Snapshot registry) {
		final var identity = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
		return registry.registrations().values().stream()
				.filter(candidate -> candidate.strategySpec().identity().value().equals(identity)).findFirst().orElse(null);
	}

	/**
	 * Blocked results carry no measurement; the physical application count is read from the
	 * coordinator's runtime snapshot so callers still see the live count, or 0 when no coordinator
	 * was given.
	 */
	private static Result blocked(String detail, ExperimentCoordinator coordinator) {
		return new Result(Status.BLOCKED, null, false,
				coordinator == null ? 0L : coordinator.runtimeSnapshot().physicalApplications(), false, false, false,
				false, false, detail, null);
	}
}
