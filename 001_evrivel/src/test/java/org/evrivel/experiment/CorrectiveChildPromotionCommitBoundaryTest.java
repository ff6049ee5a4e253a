/*
 * Builds one consistent chain of facts for a generated child of a quarantined parent and checks
 * that CorrectiveChildPromotionCommitBoundary answers a repeated commit with ALREADY_COMMITTED.
 * The facts pass through governance, repair readiness, the promotion facts and the authority
 * facts; each capture feeds the next policy, and each identity or decision identity is repeated in
 * the next current state. The commit writes to a disposition event log and a receipt store in the
 * temp folder.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;
import org.evrivel.experiment.CorrectiveChildPromotionReviewFacts.RuntimeSideDomain;
import org.evrivel.experiment.CorrectiveOutcomeGovernanceFacts.Status;
import org.evrivel.target.TargetIdentity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CorrectiveChildPromotionCommitBoundaryTest {
    @TempDir Path dir;

    /** A retry captured after the promotion event moved the log hash finds its receipt already committed. */
    @Test
    void retryAfterTheEventMovedTheLogFindsTheReceiptCommitted() throws Exception {
        var facts = authorityFacts();
        var events = new CandidateDispositionEventStore(dir.resolve("candidate-lifecycle-events.jsonl"));
        var receipts = new CorrectiveChildPromotionReceiptStore(dir.resolve("corrective-child-promotion-receipts.jsonl"));
        var preflight = new CorrectiveChildPromotionAuthorityPolicy().evaluate(facts);
        // The capture binds the facts to the event log's hash as it stands before any commit.
        var first = CorrectiveChildPromotionCommitBoundary.Capture.create(facts, events.inspectStrict().sha256());
        // The supplier hands back the same capture, so the state seen at commit time matches the
        // one captured.
        assertEquals(CorrectiveChildPromotionCommitBoundary.Status.COMMITTED, new CorrectiveChildPromotionCommitBoundary()
                .commit(new CorrectiveChildPromotionCommitBoundary.Inputs(preflight, first, () -> first, events, receipts, 1L))
                .status());

        // Taken after the first commit, so it carries the log hash that commit left behind.
        var retry = CorrectiveChildPromotionCommitBoundary.Capture.create(facts, events.inspectStrict().sha256());
        // The same preflight result is reused; the boundary must find the stored receipt and
        // report it instead of committing again.
        assertEquals(CorrectiveChildPromotionCommitBoundary.Status.ALREADY_COMMITTED, new CorrectiveChildPromotionCommitBoundary()
                .commit(new CorrectiveChildPromotionCommitBoundary.Inputs(preflight, retry, () -> retry, events, receipts, 2L))
                .status());
    }

    /** Facts for an AVAILABLE child of a quarantined parent with two accepted runs, allowed to ask for promotion. */
    private static CorrectiveChildPromotionAuthorityFacts authorityFacts() {
        CandidateSpec candidate = BootstrapStrategySpecs.historicalFbbCandidate();
        CandidateCatalogEntry entry = CandidateCatalog.modernDefaults().find(candidate.candidateId()).orElseThrow();
        StrategySpec fbb = BootstrapStrategySpecs.describeFbb(entry);
        String parentSpec = hash("parent-spec");
        // Copies the FBB spec field by field, replacing only the lineage with a MUTATION of
        // parentSpec, so the spec is a child of the parent hash.
        StrategySpec spec = new StrategySpec(fbb.family(), fbb.origin(), fbb.target(), fbb.group(), fbb.primitives(),
                fbb.parameters(), fbb.activationConditions(), fbb.invalidationConditions(), fbb.scope(),
                fbb.contextConstraints(), fbb.safety(), fbb.rollback(), fbb.binding(),
                new StrategySpec.Lineage(StrategySpec.LineageRelation.MUTATION, Set.of(parentSpec), "t", "r", 1),
                fbb.hypothesisIdentity(), fbb.compatibilityRequirements());
        // The child is registered for the dedicated server, the same side every current state
        // names below.
        var child = GeneratedCandidateRegistration.createV2(candidate, spec, "preview", "hypothesis", "transformation",
                "context", RuntimeSideDomain.DEDICATED_SERVER, "source");
        // The target is FriendlyByteBuf.writeVarInt (I)V in the network subsystem, under the
        // catalog entry's own target and group keys.
        TargetDescriptor target = TargetDescriptor.capture(new ExperimentTargetReference(
                entry.targetCompatibility().targetKey(), entry.targetCompatibility().groupKey(), "SERVER_TICK",
                TargetIdentity.Origin.VANILLA, "", "minecraft", "", "net.minecraft.network.FriendlyByteBuf",
                "writeVarInt", "(I)V", TargetIdentity.Subsystem.NETWORK, null, "", "", "", null, 1.0, ""));
        EnvironmentDescriptor environment = EnvironmentDescriptor.capture(new EnvironmentFingerprint(
                "1.20.1", "runtime", "world", "", "overworld", "DEDICATED_SERVER", "SERVER_TICK", 0, 0, 0L, Map.of()));
        // Two accepted runs; the second is the latest evidence and its record hash becomes the
        // causal hash.
        List<CausalLearningRecord> evidence = List.of(
                record(candidate, target, environment, "e1"), record(candidate, target, environment, "e2"));
        String causal = new CausalLearningRecordCodec().recordHash(evidence.get(1));
        String coherent = hash("coherent");
        // The parent is QUARANTINED, both statuses are VERIFIED, the scope is GLOBAL, and the
        // environment's fingerprint hash is the context.
        var governance = CorrectiveOutcomeGovernanceFacts.capture(new CandidateId("parent"), parentSpec,
                CandidateDisposition.QUARANTINED, hash("quarantine"), child, evidence.get(1), evidence, causal,
                Status.VERIFIED, Status.VERIFIED, CorrectiveOutcomeGovernanceFacts.Scope.GLOBAL,
                environment.fingerprintHash(), coherent, coherent, 1L, 1L, 0L, 0L);
        // Each policy evaluates the facts captured just before it, and its result goes into the
        // next capture.
        var governanceResult = new SuccessfulCorrectiveOutcomeGovernancePolicy().evaluate(governance, evidence.get(1));
        var readiness = CorrectiveRepairReadinessFacts.capture(governance, governanceResult, evidence);
        var readinessResult = new CorrectiveRepairReadinessPolicy().evaluate(readiness);
        String state = hash("state");
        String head = hash("registry");
        String fingerprint = GeneratedCandidateSemanticFingerprint.of(spec);
        // The current state echoes what the earlier steps produced: child AVAILABLE, parent
        // QUARANTINED, every side DEDICATED_SERVER, the spec identity and fingerprint, readiness
        // and governance identities, a READY registry with its head hash, and the child's
        // registration identity.
        var review = CorrectiveChildPromotionReviewFacts.capture(readiness, readinessResult, governance, child,
                evidence, hash("regression"), hash("diagnosis"), new CorrectiveChildPromotionReviewFacts.CurrentState(
                        CandidateDisposition.AVAILABLE, CandidateDisposition.QUARANTINED, "COMPATIBLE", "BOUND",
                        RuntimeSideDomain.DEDICATED_SERVER, RuntimeSideDomain.DEDICATED_SERVER,
                        RuntimeSideDomain.DEDICATED_SERVER, spec.identity().value(), fingerprint, state, state, state,
                        state, Status.VERIFIED, Status.VERIFIED, readiness.identity(),
                        readinessResult.decisionIdentity(), governance.identity(),
                        governanceResult.decisionIdentity(), 0, 0, false, false, true, true, true, false,
                        SemanticVerdict.PASS, SafetyVerdict.SAFE, state, state, GeneratedCandidateRegistry.Status.READY,
                        head, head, child.registrationIdentity(), coherent, coherent, 1L, 1L, 0L, 0L));
        var reviewResult = new CorrectiveChildPromotionReviewPolicy().evaluate(review);
        // The authority facts repeat the identity and scope from the previous stage, the candidate
        // id, dispositions, registry head, upstream identities and verdicts, all from the same
        // values.
        return CorrectiveChildPromotionAuthorityFacts.capture(review, reviewResult,
                new CorrectiveChildPromotionAuthorityFacts.CurrentState(review.identity(), candidate.candidateId(),
                        CandidateDisposition.AVAILABLE, CandidateDisposition.QUARANTINED,
                        CorrectiveChildPromotionAuthorityFacts.evidenceIdentity(review), 0, false, false,
                        reviewResult.scope(), spec.identity().value(), fingerprint,
                        GeneratedCandidateRegistry.Status.READY, head, child.registrationIdentity(), state, state,
                        state, readiness.identity(), readinessResult.decisionIdentity(), governance.identity(),
                        governanceResult.decisionIdentity(), SemanticVerdict.PASS, SafetyVerdict.SAFE,
                        Status.VERIFIED, Status.VERIFIED, "BOUND", "COMPATIBLE", coherent, 1L, 0L));
    }

    /**
     * Builds an accepted record for the candidate whose verdict resolves from SAFE, IMPROVED,
     * PASS, VALID and SUFFICIENT with no flags, and whose evidence hash differs per id.
     */
    private static CausalLearningRecord record(CandidateSpec candidate, TargetDescriptor target,
            EnvironmentDescriptor environment, String id) {
        String evidence = hash("evidence-" + id);
        return new CausalLearningRecord(2, new ExperimentId(id), candidate.candidateId(), candidate.canonicalForm(),
                candidate.candidateId().value(), candidate.implementationVersion(), target.targetKey(),
                target.groupKey(), environment.fingerprintHash(), ExperimentVerdictResolver.resolve(SafetyVerdict.SAFE,
                        PerformanceVerdict.IMPROVED, SemanticVerdict.PASS, ComparabilityVerdict.VALID,
                        EvidenceQuality.SUFFICIENT, Set.of()), LearningEligibility.ELIGIBLE,
                PerformanceVerdict.IMPROVED, SafetyVerdict.SAFE, SemanticVerdict.PASS, ComparabilityVerdict.VALID,
                EvidenceQuality.SUFFICIENT, Set.of(), "", "", true, 0L, 1L, 1L, evidence,
                CandidateDescriptor.capture(candidate), target, environment, CausalEffectVector.capture(Map.of(), evidence));
    }

    /**
     * A fixed digest per label, so each role gets its own repeatable prefixed hash.
     */
    private static String hash(String value) {
        return "sha256:" + ContractValues.sha256(value);
    }
}
