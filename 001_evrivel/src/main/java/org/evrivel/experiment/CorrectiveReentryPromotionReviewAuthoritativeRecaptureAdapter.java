/*
 * Turns a promotion-pipeline bridge result into input for the child promotion review. It first
 * re-evaluates the bridge preflight from the bridge facts and requires the supplied result to
 * match. Only a READY decision then pulls authoritative objects from the supplier, checks them
 * against the bridge facts and against each other, captures review facts and runs the review
 * policy. A supplier exception, a failed check or a capture exception each give BLOCK. Every
 * result hashes an identity from the bridge identity, the evidence-set identity, the review
 * identity and the status, and keeps all effect flags false.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * Analysis-only adaptation from an exact promotion-pipeline bridge result to the
 * existing child promotion review, using authoritative objects from a supplier.
 */
public final class CorrectiveReentryPromotionReviewAuthoritativeRecaptureAdapter {

    public enum Status { READY_FOR_EXISTING_PROMOTION_REVIEW, NEEDS_MORE_EVIDENCE, BLOCK, NO_ACTION }

    /** Authoritative objects supplied by the source; the evidence collection is copied. */
    public record AuthoritativeObjects(
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCandidateRegistration registration,
            Collection<CausalLearningRecord> childEvidence,
            CorrectiveOutcomeGovernanceFacts governance,
            CorrectiveRepairReadinessFacts readiness,
            CorrectiveRepairReadinessPolicy.Result readinessResult,
            String regressionIdentity,
            String diagnosisIdentity,
            CorrectiveChildPromotionReviewFacts.CurrentState currentState) {
        /**
         * Only the registry and the evidence are required here; the other components may be null
         * and are rejected later by valid. List.copyOf also throws on null elements and detaches
         * the record from the caller's collection.
         */
        public AuthoritativeObjects {
            Objects.requireNonNull(registry);
            Objects.requireNonNull(childEvidence);
            childEvidence = List.copyOf(childEvidence);
        }
    }

    public record Result(
            Status status,
            String adapterIdentity,
            String bridgeIdentity,
            String evidenceSetIdentity,
            CorrectiveChildPromotionReviewFacts reviewFacts,
            CorrectiveChildPromotionReviewPolicy.Result reviewResult,
            boolean promotionAttempted,
            boolean lifecycleWriteAttempted,
            boolean trustInherited,
            boolean evidenceInherited,
            boolean executionTriggered,
            boolean parentReleased,
            boolean p2cAttempted,
            boolean permanentApplied) {}

    public Result adapt(CorrectiveReentryPromotionPipelineBridgeFacts bridgeFacts,
                        CorrectiveReentryPromotionPipelineBridgePreflight.Result bridgeResult,
                        Supplier<AuthoritativeObjects> source) {
        var preflight = new CorrectiveReentryPromotionPipelineBridgePreflight();
        var expected = preflight.evaluate(bridgeFacts);
        // A supplied bridge result that differs from the recomputed one, including a null one,
        // blocks before any other check; out then uses an empty bridge identity.
        if (!expected.equals(bridgeResult)) return out(Status.BLOCK, bridgeResult, null, null, "");
        if (expected.decision() == CorrectiveReentryPromotionPipelineBridgePreflight
                .Decision.NEEDS_MORE_EVIDENCE) {
            return out(Status.NEEDS_MORE_EVIDENCE, bridgeResult, null, null, "");
        }
        // Any preflight decision other than the two handled here maps to NO_ACTION, and the
        // supplier is never called.
        if (expected.decision() != CorrectiveReentryPromotionPipelineBridgePreflight
                .Decision.READY_FOR_EXISTING_PROMOTION_PIPELINE) {
            return out(Status.NO_ACTION, bridgeResult, null, null, "");
        }
        AuthoritativeObjects objects;
        // A missing supplier or one that throws leaves objects null, which valid turns into BLOCK
        // instead of letting the exception escape.
        try { objects = source == null ? null : source.get(); }
        catch (RuntimeException e) { objects = null; }
        if (!valid(bridgeFacts, objects)) return out(Status.BLOCK, bridgeResult, null, null, "");
        CorrectiveChildPromotionReviewFacts reviewFacts;
        try {
            // Capture may throw on inconsistent inputs; this is caught and reported as BLOCK
            // rather than propagated.
            reviewFacts = CorrectiveChildPromotionReviewFacts.capture(objects.readiness(),
                    objects.readinessResult(), objects.governance(), objects.registration(),
                    objects.childEvidence(), objects.regressionIdentity(),
                    objects.diagnosisIdentity(), objects.currentState());
        } catch (RuntimeException e) { return out(Status.BLOCK, bridgeResult, null, null, ""); }
        var reviewResult = new CorrectiveChildPromotionReviewPolicy().evaluate(reviewFacts);
        // Recomputed from the same records that valid already matched against
        // facts.evidenceSetIdentity, so it equals the bridge's value.
        String evidence = evidenceSetIdentity(objects.childEvidence());
        return out(Status.READY_FOR_EXISTING_PROMOTION_REVIEW, bridgeResult, reviewFacts,
                reviewResult, evidence);
    }

    /** Checks the authoritative objects against the bridge facts and each other. */
    private static boolean valid(CorrectiveReentryPromotionPipelineBridgeFacts facts,
                                 AuthoritativeObjects o) {
        // A degraded registry rejects even when every identity matches.
        if (o == null || o.registration() == null || o.governance() == null
                || o.readiness() == null || o.readinessResult() == null
                || o.currentState() == null || o.registry().health().status()
                == GeneratedCandidateRegistry.Status.DEGRADED) return false;
        String child = facts.currentChildCandidateId();
        // The registration is looked up by the child id from the bridge facts, and its identity
        // must match the supplied registration and the bridge facts; the strategy identity and
        // semantic fingerprint must also agree with the bridge.
        var registered = o.registry().registrations().get(child);
        if (registered == null || !registered.registrationIdentity()
                .equals(o.registration().registrationIdentity())
                || !registered.registrationIdentity().equals(facts.registrationIdentity())
                || !o.registration().candidate().candidateId().value().equals(child)
                || !o.registration().strategySpec().identity().value()
                .equals(facts.strategyIdentity())
                || !GeneratedCandidateSemanticFingerprint.of(o.registration().strategySpec())
                .equals(facts.semanticFingerprint())) return false;
        // Each record must belong to the child. Hashes go into a sorted set, so record order and
        // duplicate records do not affect the comparison with the readiness evidence identities,
        // and an empty evidence collection is rejected.
        var codec = new CausalLearningRecordCodec();
        SortedSet<String> ids = new TreeSet<>();
        for (var r : o.childEvidence()) {
            if (r == null || !r.candidateId().value().equals(child)) return false;
            ids.add(codec.recordHash(r));
        }
        if (ids.isEmpty() || !ids.equals(o.readiness().evidenceIdentities())
                || !evidenceSetIdentity(o.childEvidence())
                .equals(facts.evidenceSetIdentity())) return false;
        // The readiness result is recomputed and must equal the supplied one. The parent must
        // match the bridge's governance cycle, and both the governance facts and the current state
        // must show the parent as QUARANTINED.
        return o.readiness().childCandidateId().value().equals(child)
                && o.readiness().parentCandidateId().value().equals(facts.readinessFacts()
                .governanceFacts().cycle().parentCandidateId())
                && o.readinessResult().equals(new CorrectiveRepairReadinessPolicy()
                .evaluate(o.readiness()))
                && o.governance().childCandidateId().value().equals(child)
                && o.governance().parentDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                && o.currentState().currentParentDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                && o.currentState().currentRegistrationIdentity()
                .equals(facts.registrationIdentity());
    }

    /**
     * Null collections and null records are skipped. Hashes are sorted and deduplicated, so
     * records [a, b, a] and [b, a] give the same identity, and an empty input hashes the prefix
     * string alone.
     */
    public static String evidenceSetIdentity(Collection<CausalLearningRecord> evidence) {
        var codec = new CausalLearningRecordCodec();
        SortedSet<String> ids = new TreeSet<>();
        for (var r : evidence == null ? List.<CausalLearningRecord>of() : evidence) {
            if (r != null) ids.add(codec.recordHash(r));
        }
        var b = new StringBuilder("corrective-reentry-authoritative-evidence-set-v1|");
        ids.forEach(id -> ContractValues.appendCanonical(b, "evidence", id));
        return "sha256:" + ContractValues.sha256(b.toString());
    }

    /**
     * Null review facts contribute an empty string, so the early BLOCK, NO_ACTION and
     * NEEDS_MORE_EVIDENCE results differ in identity only by bridge identity and status.
     */
    private static Result out(Status status,
            CorrectiveReentryPromotionPipelineBridgePreflight.Result bridge,
            CorrectiveChildPromotionReviewFacts review,
            CorrectiveChildPromotionReviewPolicy.Result result,
            String evidence) {
        String bridgeIdentity = bridge == null ? "" : bridge.bridgeIdentity();
        return new Result(status, "sha256:" + ContractValues.sha256(bridgeIdentity + "|"
                + evidence + "|" + (review == null ? "" : review.identity()) + "|" + status),
                bridgeIdentity, evidence, review, result, false, false, false, false,
                false, false, false, false);
    }
}
