/*
 * Turns a third-generation causal finalization into a knowledge refresh by checking it against one
 * fresh capture and then delegating to the second-generation knowledge refresh bridge. refresh
 * accepts only a CAUSAL_FINALIZED or ALREADY_FINALIZED result and takes a single capture from
 * recapture. exact then verifies that the started child3, its three registered ancestors, the
 * experiment, the verdict and the runtime context all still agree. The delegate receives a
 * supplier fixed to that same capture, so what it reads is what was checked. Calls are serialized
 * per instance, and the result copies the delegate's figures while reporting every write,
 * promotion, reservation, arm and apply flag as false.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Supplier;

/** Refreshes global child3 knowledge only from a causally finalized child3 result. */
public final class GeneratedThirdGenerationCorrectiveCandidateKnowledgeRefreshBridge {
	public enum Status {
		KNOWLEDGE_READY,
		ALREADY_REFLECTED,
		BLOCKED
	}

	public record Result(
			Status status,
			String candidateId,
			String experimentId,
			String performance,
			long rawExperiments,
			long eligibleExperiments,
			boolean lifecycleWrite,
			boolean trustWrite,
			boolean promoted,
			boolean reservation,
			boolean arm,
			boolean apply,
			String detail,
			GeneratedSecondGenerationCorrectiveCandidateKnowledgeRefreshBridge.Result refreshed) {
	}

	/**
	 * Created once per bridge instance and shared by successive refresh calls, which the
	 * synchronized method keeps from running concurrently.
	 */
	private final GeneratedSecondGenerationCorrectiveCandidateKnowledgeRefreshBridge delegate =
			new GeneratedSecondGenerationCorrectiveCandidateKnowledgeRefreshBridge();

	public synchronized Result refresh(
			GeneratedThirdGenerationCorrectiveRecoveryCausalFinalizationBridge.Result finalized,
			Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
			Path ledger,
			CandidateKnowledgeStore knowledge,
			long epochMs) {
		if (finalized == null
				|| (finalized.status()
						!= GeneratedThirdGenerationCorrectiveRecoveryCausalFinalizationBridge.Status.CAUSAL_FINALIZED
						&& finalized.status()
								!= GeneratedThirdGenerationCorrectiveRecoveryCausalFinalizationBridge
										.Status.ALREADY_FINALIZED)
				|| finalized.finalized() == null || !finalized.causalFinalized() || recapture == null) {
			return blocked("exact child3 causal result required");
		}
		GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current;
		try {
			current = recapture.get();
		} catch (RuntimeException ignored) {
			// A failing recapture becomes a null capture, which exact rejects, so the call ends
			// BLOCKED with identity drift instead of propagating the exception.
			current = null;
		}
		if (!exact(finalized, current)) {
			return blocked("child3 causal identity drift");
		}
		// Copied to a final local so the lambda can capture it; the delegate gets this exact
		// capture rather than calling recapture again.
		final var captured = current;
		final var result = delegate.refresh(finalized.finalized(), () -> captured, ledger, knowledge, epochMs);
		return new Result(Status.valueOf(result.status().name()), result.candidateId(), result.experimentId(),
				result.performance(), result.rawExperiments(), result.eligibleExperiments(), false, false,
				false, false, false, false, result.detail(), result);
	}

	/**
	 * Returns true only when all of these hold: the capture has a registry; the nested settled and
	 * finalized results are present; the started child resolves with a full ancestry; the causal
	 * candidate id, experiment id and verdict match; the child's canonical runtime context equals
	 * the capture's; each lineage link holds; and child2, child1 and the original are all
	 * QUARANTINED. child3's own lifecycle state is not consulted.
	 */
	private static boolean exact(
			GeneratedThirdGenerationCorrectiveRecoveryCausalFinalizationBridge.Result finalized,
			GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
		if (current == null || current.registry() == null || finalized.finalized().settled() == null
				|| finalized.finalized().finalized() == null
				|| finalized.finalized().finalized().finalized() == null) {
			return false;
		}
		final var started = finalized.finalized().settled().measured().applied().started();
		final var causal = finalized.finalized().finalized().finalized();
		// The child is looked up by candidate id as the registrations map key, while its ancestors
		// are found by spec identity.
		final var child3 = current.registry().registrations().get(started.childCandidateId());
		final var child2 = child3 == null ? null : parent(child3, current.registry());
		final var child1 = child2 == null ? null : parent(child2, current.registry());
		final var original = child1 == null ? null : parent(child1, current.registry());
		if (child3 == null || child2 == null || child1 == null || original == null
				|| !causal.candidateId().equals(child3.candidate().candidateId().value())
				|| !causal.experimentId().equals(started.experimentId())
				|| !finalized.verdict().equals(causal.verdict())
				|| !child3.canonicalRuntimeContext().equals(current.current().canonicalIdentity())) {
			return false;
		}
		final var lifecycle = current.coherent().lifecycle().candidates();
		return child3.strategySpec().lineage().parentSpecIdentities()
				.contains(child2.strategySpec().identity().value())
				&& child2.strategySpec().lineage().parentSpecIdentities()
						.contains(child1.strategySpec().identity().value())
				&& child1.strategySpec().lineage().parentSpecIdentities()
						.contains(original.strategySpec().identity().value())
				&& quarantined(lifecycle, child2)
				&& quarantined(lifecycle, child1)
				&& quarantined(lifecycle, original);
	}

	/**
	 * A candidate absent from the lifecycle map counts as not quarantined.
	 */
	private static boolean quarantined(
			Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> lifecycle,
			GeneratedCandidateRegistration candidate) {
		final var entry = lifecycle.get(candidate.candidate().candidateId().value());
		return entry != null
				&& entry.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
	}

	private static GeneratedCandidateRegistration parent(
			GeneratedCandidateRegistration child,
			GeneratedCandidateRegistry.Snapshot registry) {
		final var identity = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
		return registry.registrations().values().stream()
				.filter(candidate -> candidate.strategySpec().identity().value().equals(identity)).findFirst().orElse(null);
	}

	private static Result blocked(String detail) {
		return new Result(Status.BLOCKED, "", "", "", 0L, 0L, false, false, false, false, false, false,
				detail, null);
	}
}
