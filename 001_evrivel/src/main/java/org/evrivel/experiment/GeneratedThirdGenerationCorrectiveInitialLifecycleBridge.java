/*
 * Advances a child3 from refreshed knowledge to its initial lifecycle by validating the refresh
 * against the supplied registry, the loaded knowledge and one fresh capture, then delegating to
 * the second-generation initial lifecycle bridge. materialize requires a KNOWLEDGE_READY or
 * ALREADY_REFLECTED refresh that carries its inner result, plus a ready knowledge load. exact
 * refuses any difference between the supplied and recaptured registrations. The delegate receives
 * the same capture that was checked. Its status is mapped by name, both the delegate result and
 * the input refresh are kept, and the trust, promotion, reservation, arm, apply and event-write
 * flags are reported false.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Supplier;

/** Materializes child3 lifecycle only after child3 knowledge and recursive quarantine. */
public final class GeneratedThirdGenerationCorrectiveInitialLifecycleBridge {
	public enum Status {
		AVAILABLE,
		ALREADY_AVAILABLE,
		BLOCKED
	}

	public record Result(
			Status status,
			String candidateId,
			String disposition,
			long eventCount,
			boolean lifecycleEventWrite,
			boolean trusted,
			boolean promoted,
			boolean reservation,
			boolean arm,
			boolean apply,
			String detail,
			GeneratedSecondGenerationCorrectiveInitialLifecycleBridge.Result materialized,
			GeneratedThirdGenerationCorrectiveCandidateKnowledgeRefreshBridge.Result refreshed) {
	}

	/**
	 * A single delegate is reused across calls, and the synchronized materialize keeps one
	 * knowledge-to-lifecycle step in flight per instance.
	 */
	private final GeneratedSecondGenerationCorrectiveInitialLifecycleBridge delegate =
			new GeneratedSecondGenerationCorrectiveInitialLifecycleBridge();

	public synchronized Result materialize(
			GeneratedThirdGenerationCorrectiveCandidateKnowledgeRefreshBridge.Result refreshed,
			CandidateKnowledgeStore.LoadResult knowledge,
			GeneratedCandidateRegistry.Snapshot registry,
			Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
			Path eventLog,
			CandidateLifecycleStore lifecycle,
			long epochMs) {
		if (refreshed == null || (refreshed.status()
						!= GeneratedThirdGenerationCorrectiveCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY
						&& refreshed.status()
								!= GeneratedThirdGenerationCorrectiveCandidateKnowledgeRefreshBridge
										.Status.ALREADY_REFLECTED)
				|| refreshed.refreshed() == null || knowledge == null || !knowledge.ready()
				|| recapture == null) {
			return blocked("exact child3 knowledge required");
		}
		GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current;
		try {
			current = recapture.get();
		} catch (RuntimeException ignored) {
			// An exception from recapture leaves current null, which exact treats as drift.
			current = null;
		}
		if (!exact(refreshed, knowledge, registry, current)) {
			return blocked("child3 lifecycle identity drift");
		}
		final var captured = current;
		final var result = delegate.materialize(refreshed.refreshed(), knowledge, registry, () -> captured,
				eventLog, lifecycle, epochMs);
		return new Result(Status.valueOf(result.status().name()), result.candidateId(), result.disposition(),
				result.eventCount(), false, false, false, false, false, false, result.detail(), result,
				refreshed);
	}

	private static boolean exact(
			GeneratedThirdGenerationCorrectiveCandidateKnowledgeRefreshBridge.Result refreshed,
			CandidateKnowledgeStore.LoadResult knowledge,
			GeneratedCandidateRegistry.Snapshot registry,
			GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
		// Map equality requires the caller's registry snapshot to hold exactly the same
		// registrations as the fresh capture, so a snapshot taken before any registration change
		// is refused.
		if (current == null || registry == null || !registry.registrations().equals(current.registry().registrations())) {
			return false;
		}
		final var child3 = registry.registrations().get(refreshed.candidateId());
		final var child2 = child3 == null ? null : parent(child3, registry);
		final var child1 = child2 == null ? null : parent(child2, registry);
		final var original = child1 == null ? null : parent(child1, registry);
		// The knowledge entry is looked up only once child3 resolves, and its global raw
		// experiment count must equal the one the refresh reported; for example, a refresh
		// reporting 4 against a stored count of 5 blocks.
		final var entry = child3 == null ? null
				: knowledge.snapshot().candidates().get(refreshed.candidateId());
		// child3 must keep child2's runtime side and adapter source identity; ancestry here comes
		// only from the parent lookups, with no separate lineage containment check.
		if (child3 == null || child2 == null || child1 == null || original == null || entry == null
				|| entry.global().support().rawExperiments() != refreshed.rawExperiments()
				|| !child3.canonicalRuntimeContext().equals(current.current().canonicalIdentity())
				|| !child3.runtimeSide().equals(child2.runtimeSide())
				|| !child3.adapterSourceIdentity().equals(child2.adapterSourceIdentity())) {
			return false;
		}
		final var lifecycle = current.coherent().lifecycle().candidates();
		// child3 itself need not be quarantined; only its three ancestors are checked.
		return quarantined(lifecycle, child2) && quarantined(lifecycle, child1) && quarantined(lifecycle, original);
	}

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
		return new Result(Status.BLOCKED, "", "", 0L, false, false, false, false, false, false, detail, null,
				null);
	}
}
