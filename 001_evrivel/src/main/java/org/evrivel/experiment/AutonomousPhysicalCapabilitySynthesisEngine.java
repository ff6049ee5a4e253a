/*
 * Turns recorded capability gaps into registered physical drivers. For each gap in a described or
 * executable state, it finds a matching seed and builds a definition from one of four known latent
 * capability strings. The definition must pass the behavior-preservation policy and the driver's
 * semantic evidence check before it is appended to the store. A driver rebuilt from the store's
 * canonical copy is then registered with the coordinator. evaluate handles at most 16 gaps per
 * call and rotates a cursor so later calls resume further along the list, while rehydrate
 * re-registers drivers from definitions already stored.
 */
package org.evrivel.experiment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class AutonomousPhysicalCapabilitySynthesisEngine {
	/**
	 * Caps how many gaps one evaluate call visits, so a large gap set is worked through over
	 * several calls.
	 */
	public static final int MAX_GAPS_PER_PULSE = 16;
	/**
	 * Offset into the sorted gap list, kept between evaluate calls and always reduced modulo the
	 * current list size; rehydrate neither reads nor changes it.
	 */
	private int cursor;
	public enum Status { UPDATED, NO_SYNTHESIZABLE_GAP, BLOCKED }
	/**
	 * idempotent counts both duplicate store appends and idempotent registrations, so one
	 * definition can add 2 to it.
	 */
	public record Result(Status status, int examined, int synthesized, int registered, int idempotent, String lastDefinitionIdentity, String detail) {}
	public synchronized Result evaluate(AutonomousCapabilityGapStore.Snapshot gaps, ProactiveMiniOptimizerSeedStore.Snapshot seeds, SynthesizedPhysicalCapabilityStore store, ExperimentCoordinator coordinator) {
		if(gaps == null || seeds == null || store == null || coordinator == null) return new Result(Status.BLOCKED,0,0,0,0,"","physical capability synthesis inputs required");
		// All three stores must be healthy; a degraded one blocks the whole pass before any gap is
		// touched.
		if(gaps.health().status() == AutonomousCapabilityGapStore.Status.DEGRADED || seeds.health().status() == ProactiveMiniOptimizerSeedStore.Status.DEGRADED || store.snapshot().health().status() == SynthesizedPhysicalCapabilityStore.Status.DEGRADED) return new Result(Status.BLOCKED,0,0,0,0,"","physical capability synthesis store degraded");
		// Sorting by event identity gives a stable order across calls, which the cursor relies on
		// to mean the same position each time.
		var ordered = gaps.latestBySurfaceRevision().values().stream().filter(v -> v.state() == AutonomousCapabilityGapStore.State.DESCRIBED_NEEDS_MODERN_EXECUTOR || v.state() == AutonomousCapabilityGapStore.State.EXECUTABLE_READY).sorted(Comparator.comparing(AutonomousCapabilityGapStore.Event::eventIdentity)).toList();
		if(ordered.isEmpty()) return new Result(Status.NO_SYNTHESIZABLE_GAP,0,0,0,0,"","no described/executable capability surfaces to evaluate");
		int examined=0, synthesized=0, registered=0, idempotent=0; String last="";
		// Example: with 20 gaps and cursor 0 this call visits indexes 0 to 15; with only 5 gaps it
		// visits all 5 once.
		int count = Math.min(MAX_GAPS_PER_PULSE, ordered.size());
		for(int i=0;i<count;i++) {
			// Indexes wrap, so from cursor 16 over 20 gaps the visits are 16 to 19 and then 0 to
			// 11.
			var gap=ordered.get((cursor+i)%ordered.size()); examined++; var seed=findSeed(seeds,gap);
			// The gap still counts as examined even when it is skipped for lacking an exactly
			// bound seed.
			if(seed==null || !seed.exactTargetBound()) continue;
			for(String latent : gap.describedCapabilities()) {
				// Latent strings that synthesize does not recognise, or that arrive with the wrong
				// domain, give null and are skipped.
				var def=synthesize(latent,seed,gap); if(def==null) continue;
				var policy=new ModBehaviorPreservationPolicy().evaluate(def); if(!policy.allowed()) continue;
				SynthesizedLegacyHookPhysicalDriver driver;
				// A constructor exception means the definition cannot be bound, so only this
				// candidate is dropped.
				try { driver=new SynthesizedLegacyHookPhysicalDriver(def); } catch(RuntimeException invalid) { continue; }
				var semantic=driver.semanticEvidence(); if(!semantic.evidenceAvailable() || semantic.verdict()!=SemanticVerdict.PASS) continue;
				// These early returns skip the cursor update, so the next call restarts from the
				// same gaps.
				var write=store.append(def); if(write==SynthesizedPhysicalCapabilityStore.AppendResult.CONFLICT || write==SynthesizedPhysicalCapabilityStore.AppendResult.DEGRADED) return new Result(Status.BLOCKED,examined,synthesized,registered,idempotent,last,"generated physical capability persistence failed closed");
				// Any append result other than APPENDED, CONFLICT or DEGRADED is counted as
				// idempotent.
				if(write==SynthesizedPhysicalCapabilityStore.AppendResult.APPENDED) { synthesized++; last=def.definitionIdentity(); } else idempotent++;
				// Registration uses the store's canonical representative rather than the local
				// definition, so an already stored equivalent definition is what gets bound to the
				// driver.
				var canonical=store.canonicalDefinitionFor(def); if(canonical==null) return new Result(Status.BLOCKED,examined,synthesized,registered,idempotent,last,"generated physical capability lost canonical working-set representative");
				try { driver=new SynthesizedLegacyHookPhysicalDriver(canonical); } catch(RuntimeException invalid) { return new Result(Status.BLOCKED,examined,synthesized,registered,idempotent,last,"canonical generated physical capability could not be rebound"); }
				// Registration results other than the four named here leave every counter
				// unchanged and the loop continues.
				var reg=coordinator.registerPhysicalDriver(driver); if(reg==PhysicalInterventionDriverRegistry.Registration.REGISTERED) registered++; else if(reg==PhysicalInterventionDriverRegistry.Registration.IDEMPOTENT) idempotent++; else if(reg==PhysicalInterventionDriverRegistry.Registration.CONFLICT || reg==PhysicalInterventionDriverRegistry.Registration.REJECTED_POLICY) return new Result(Status.BLOCKED,examined,synthesized,registered,idempotent,last,"generated physical driver registration failed closed: "+reg);
			}
		}
		// Example: 20 gaps, cursor 16, count 16 gives (16+16)%20 = 12; when all gaps fit in one
		// call the cursor stays where it was.
		cursor=(cursor+count)%ordered.size();
		// Purely idempotent work, with nothing newly appended or registered, reports
		// NO_SYNTHESIZABLE_GAP.
		return new Result((synthesized<=0 && registered<=0)?Status.NO_SYNTHESIZABLE_GAP:Status.UPDATED,examined,synthesized,registered,idempotent,last,(synthesized<=0 && registered<=0)?"no exact target-bound safe primitive could close current gaps":"described mechanisms synthesized into policy-safe transactional drivers");
	}
	/**
	 * Not synchronized and never appends, so synthesized is always 0. Unlike evaluate, any
	 * registration result other than REGISTERED or IDEMPOTENT blocks the pass.
	 */
	public Result rehydrate(SynthesizedPhysicalCapabilityStore.Snapshot snapshot, ExperimentCoordinator coordinator) {
		if(snapshot==null || coordinator==null || snapshot.health().status()==SynthesizedPhysicalCapabilityStore.Status.DEGRADED) return new Result(Status.BLOCKED,0,0,0,0,"","generated physical capability rehydrate unavailable");
		int examined=0, registered=0, idempotent=0; String last="";
		// A runtime exception from policy, driver construction or registration skips only that
		// definition; the examined count has already been incremented.
		for(var def : snapshot.activeDefinitions()) { examined++; try { if(!new ModBehaviorPreservationPolicy().evaluate(def).allowed()) continue; var driver=new SynthesizedLegacyHookPhysicalDriver(def); var evidence=driver.semanticEvidence(); if(!evidence.evidenceAvailable() || evidence.verdict()!=SemanticVerdict.PASS) continue; var reg=coordinator.registerPhysicalDriver(driver); if(reg==PhysicalInterventionDriverRegistry.Registration.REGISTERED) { registered++; last=def.definitionIdentity(); } else if(reg==PhysicalInterventionDriverRegistry.Registration.IDEMPOTENT) idempotent++; else return new Result(Status.BLOCKED,examined,0,registered,idempotent,last,"rehydrate driver registration blocked: "+reg); } catch(RuntimeException ignored) {} }
		return new Result(registered>0?Status.UPDATED:Status.NO_SYNTHESIZABLE_GAP,examined,0,registered,idempotent,last,"generated physical drivers rehydrated from durable definitions");
	}
	/**
	 * Picks the seed whose surface key and pack id both equal the gap's, breaking ties by the
	 * smallest seed identity, or null when none match.
	 */
	private static ProactiveMiniOptimizerSeed findSeed(ProactiveMiniOptimizerSeedStore.Snapshot snapshot, AutonomousCapabilityGapStore.Event gap) { return snapshot.latestBySeedIdentity().values().stream().filter(v -> v.semanticSurfaceKey().equals(gap.semanticSurfaceKey()) && v.packExactId().equals(gap.packExactId())).sorted(Comparator.comparing(ProactiveMiniOptimizerSeed::seedIdentity)).findFirst().orElse(null); }
	/**
	 * Maps each of the four known latent capabilities, valid only in its own domain, to a fixed
	 * mechanism, driver id, primitive, subsystem, selector set and config, plus a probe program
	 * built from behavior rules.
	 */
	private static SynthesizedPhysicalCapabilityDefinition synthesize(String latent, ProactiveMiniOptimizerSeed seed, AutonomousCapabilityGapStore.Event gap) {
		if("ao:capability/latent/nbt-io-wrap-v1".equals(latent) && gap.domain()==ProactiveEcosystemSurface.Domain.IO) { String mechanism="ao:mechanism/nbt-io-wrap-v1"; var probe=GeneratedSemanticProbeProgram.streamIdentity(mechanism,behaviorInvariants("byte-for-byte-stream-equivalence","player-options-immutable"),behaviorForbidden("semantic-content-change","player-setting-mutation")); return SynthesizedPhysicalCapabilityDefinition.create(latent,mechanism,"ao:physical-driver/generated-nbt-io-wrap-v1","org.evrivel.generated.NbtIoWrap#physical-state-v1","ao:primitive/nbt-io-wrap-v1",ProactiveEcosystemSurface.Domain.IO,Set.of("subsystem:io:nbt-stream"),Set.of("ao:nbt-io-wrap-selector","ao:io-buffer-cap"),Map.of("enabled","true","cap","65536"),probe,seed,gap); }
		if("ao:capability/latent/resource-reload-io-wrap-v1".equals(latent) && gap.domain()==ProactiveEcosystemSurface.Domain.RESOURCE) { String mechanism="ao:mechanism/resource-reload-io-wrap-v1"; var probe=GeneratedSemanticProbeProgram.streamIdentity(mechanism,behaviorInvariants("byte-for-byte-resource-stream-equivalence","visual-output-equivalence","player-options-immutable"),behaviorForbidden("resource-content-change","visual-fidelity-change","visible-content-omission","player-setting-mutation")); return SynthesizedPhysicalCapabilityDefinition.create(latent,mechanism,"ao:physical-driver/generated-resource-reload-io-wrap-v1","org.evrivel.generated.ResourceReloadIoWrap#physical-state-v1","ao:primitive/resource-reload-io-wrap-v1",ProactiveEcosystemSurface.Domain.RESOURCE,Set.of("subsystem:resource-reload-io"),Set.of("ao:resource-reload-io-wrap-selector","ao:io-buffer-cap"),Map.of("enabled","true","cap","65536"),probe,seed,gap); }
		if("ao:capability/latent/json-reload-cache-v1".equals(latent) && gap.domain()==ProactiveEcosystemSurface.Domain.RESOURCE) { String mechanism="ao:mechanism/json-reload-cache-v1"; var probe=GeneratedSemanticProbeProgram.cacheIdentity(mechanism,behaviorInvariants("cached-json-value-identity-equivalence","reload-epoch-isolation","visual-output-equivalence","player-options-immutable"),behaviorForbidden("stale-value-cross-reload","resource-content-change","visual-fidelity-change","visible-content-omission","player-setting-mutation")); return SynthesizedPhysicalCapabilityDefinition.create(latent,mechanism,"ao:physical-driver/generated-json-reload-cache-v1","org.evrivel.generated.JsonReloadCache#physical-state-v1","ao:primitive/json-reload-cache-v1",ProactiveEcosystemSurface.Domain.RESOURCE,Set.of("subsystem:resource-reload-json"),Set.of("ao:json-reload-cache-selector","ao:json-cache-cap"),Map.of("enabled","true","cap","64"),probe,seed,gap); }
		if("ao:capability/latent/resource-location-cache-v1".equals(latent) && gap.domain()==ProactiveEcosystemSurface.Domain.RESOURCE) { String mechanism="ao:mechanism/resource-location-cache-v1"; var probe=GeneratedSemanticProbeProgram.cacheIdentity(mechanism,behaviorInvariants("resource-location-value-equivalence","reload-epoch-isolation","visual-output-equivalence","player-options-immutable"),behaviorForbidden("stale-value-cross-reload","resource-identity-change","visual-fidelity-change","visible-content-omission","player-setting-mutation")); return SynthesizedPhysicalCapabilityDefinition.create(latent,mechanism,"ao:physical-driver/generated-resource-location-cache-v1","org.evrivel.generated.ResourceLocationCache#physical-state-v1","ao:primitive/resource-location-cache-v1",ProactiveEcosystemSurface.Domain.RESOURCE,Set.of("subsystem:resource-location"),Set.of("ao:resource-location-cache-selector","ao:resource-location-cache-cap"),Map.of("enabled","true","cap","512"),probe,seed,gap); }
		return null;
	}
	/**
	 * The given invariants are merged with the policy's required ones into a sorted,
	 * duplicate-free, read-only set.
	 */
	private static SortedSet<String> behaviorInvariants(String... values) { var out=new TreeSet<String>(Arrays.asList(values)); out.addAll(new ModBehaviorPreservationPolicy().requiredInvariants()); return Collections.unmodifiableSortedSet(out); }
	/**
	 * Forbidden effects are merged the same way with the policy's required forbidden effects.
	 */
	private static SortedSet<String> behaviorForbidden(String... values) { var out=new TreeSet<String>(Arrays.asList(values)); out.addAll(new ModBehaviorPreservationPolicy().requiredForbiddenEffects()); return Collections.unmodifiableSortedSet(out); }
}
