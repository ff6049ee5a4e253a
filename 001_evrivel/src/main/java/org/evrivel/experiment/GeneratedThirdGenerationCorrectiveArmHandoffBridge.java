/*
 * Gates a child3 arm request on its registered three-level ancestry, then hands the embedded
 * admission to the second-generation arm handoff and re-wraps its answer. The ancestry is walked
 * from the child through the current capture's registry: parent, then grandparent, then original,
 * each found by its first listed parent spec identity. The delegate runs only after every link
 * resolves and appears in the lineage it descends from. Its status is mapped by enum name, and the
 * apply, experiment, trust and ancestor flags are reported false.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

/** Arms only the exact child3 reservation, without apply or trust transfer. */
public final class GeneratedThirdGenerationCorrectiveArmHandoffBridge {
	public enum Status {
		ARMED,
		ALREADY_ARMED,
		BLOCKED,
		STALE_DISCARDED,
		EXPIRED,
		CANCELLED,
		FAILED
	}

	public record Result(
			Status status,
			String childCandidateId,
			String reservationIdentity,
			boolean armed,
			boolean applied,
			boolean experimentStarted,
			boolean trusted,
			boolean ancestorsModified,
			String detail,
			GeneratedSecondGenerationCorrectiveArmHandoffBridge.Result arm) {
	}

	/**
	 * Uses the passed current capture for the ancestry check and forwards recapture, binding,
	 * coordinator, supplied facts and probe unchanged, so any recapture happens inside the
	 * delegate.
	 */
	public Result arm(
			GeneratedThirdGenerationCorrectiveAdmissionBridge.Result reservation,
			GeneratedCandidateRegistration child,
			GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
			Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
			String binding,
			ExperimentCoordinator coordinator,
			ManualExperimentAdmissionDryRunService.SuppliedFacts supplied,
			FbbPhysicalStateProbe probe) {
		if (reservation == null || reservation.admission() == null || child == null || current == null
				|| current.registry() == null) {
			return blocked("exact child3 reservation required");
		}
		final var parent = parent(child, current.registry());
		final var grandparent = parent == null ? null : parent(parent, current.registry());
		final var original = grandparent == null ? null : parent(grandparent, current.registry());
		if (parent == null || grandparent == null || original == null
				|| !child.strategySpec().lineage().parentSpecIdentities().contains(parent.strategySpec().identity().value())
				|| !parent.strategySpec().lineage().parentSpecIdentities()
						.contains(grandparent.strategySpec().identity().value())
				|| !grandparent.strategySpec().lineage().parentSpecIdentities()
						.contains(original.strategySpec().identity().value())) {
			return blocked("child3 lineage recapture drift");
		}
		final var result = new GeneratedSecondGenerationCorrectiveArmHandoffBridge().arm(reservation.admission(), child,
				current, recapture, binding, coordinator, supplied, probe);
		// Status.valueOf throws IllegalArgumentException if the delegate reports a status name
		// absent from this enum; the delegate's full result is kept as arm.
		return new Result(Status.valueOf(result.status().name()), result.childCandidateId(), result.reservationIdentity(),
				result.armed(), false, false, false, false, result.detail(), result);
	}

	/**
	 * Resolves the registration whose spec identity equals the child's first parent identity by
	 * scanning every registration, returning the first match or null; with no listed parent, the
	 * key falls back to an empty string.
	 */
	private static GeneratedCandidateRegistration parent(
			GeneratedCandidateRegistration child,
			GeneratedCandidateRegistry.Snapshot registry) {
		final var identity = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
		return registry.registrations().values().stream()
				.filter(candidate -> candidate.strategySpec().identity().value().equals(identity)).findFirst().orElse(null);
	}

	private static Result blocked(String detail) {
		return new Result(Status.BLOCKED, "", "", false, false, false, false, false, detail, null);
	}
}
