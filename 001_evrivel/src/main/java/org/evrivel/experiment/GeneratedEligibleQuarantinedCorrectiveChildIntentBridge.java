/*
 * Turns an enrolled, quarantined corrective child into a corrective reentry intent preview. The
 * child registration is taken from deep inside the enrollment commit, and its parent is the first
 * registry entry whose spec matches the child's first lineage parent spec. Both child and parent
 * must be QUARANTINED in the coherent lifecycle snapshot. The work is then delegated to
 * GeneratedCorrectiveReentryIntentBridge. A ready intent must name the child as its quarantined
 * parent and carry the review's lineage identity. The delegate's status is mapped one to one, and
 * every action flag is false.
 */
package org.evrivel.experiment;

/**
 * Bridges a trusted enrolled quarantined corrective child to the existing
 * corrective reentry intent preview, requiring both the child and its parent
 * to be QUARANTINED.
 */
public final class GeneratedEligibleQuarantinedCorrectiveChildIntentBridge {
    public enum Status {
        INTENT_READY,
        NO_INTENT,
        BLOCKED
    }

    /**
     * Wraps the delegate's intent, budget, detail and full result. The eight boolean flags are
     * false on every path.
     */
    public record Result(Status status,
                         CorrectiveReentryIntent intent,
                         String intentIdentity,
                         int budget,
                         boolean lifecycleWrite,
                         boolean trustWrite,
                         boolean evidenceInherited,
                         boolean synthesis,
                         boolean registration,
                         boolean reservation,
                         boolean arm,
                         boolean apply,
                         String detail,
                         GeneratedCorrectiveReentryIntentBridge.Result preview) { }

    public Result preview(GeneratedCorrectiveChildTrustedSurveillanceEnrollmentBridge.Result enrolled,
                          GeneratedQuarantinedCorrectiveChildReentryReviewBridge.Result review,
                          GeneratedCandidateRegistry.Snapshot registry,
                          GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
                          CoherentDecisionInputSnapshot coherent) {
        // A stale coherent snapshot blocks the call as surely as a missing input does.
        if (enrolled == null || enrolled.commit() == null || enrolled.commit().readiness() == null
                || review == null || review.review() == null
                || registry == null || coherent == null || coherent.stale()) {
            return blocked("complete corrective-child intent recapture required");
        }
        // Walks the commit's readiness chain back to the registration handoff to recover the child
        // registration.
        GeneratedCandidateRegistration child = enrolled.commit().readiness().promotion()
                .preview().eligibility().decision().knowledge().finalized().settled()
                .correctiveMeasured().applied().started().ready().armed().reservation()
                .handoff().registration();
        // Resolves the parent from the registry snapshot rather than from the review.
        GeneratedCandidateRegistration parent = parent(child, registry);
        var childLife = coherent.lifecycle().candidates().get(child.candidate().candidateId().value());
        var parentLife = parent == null ? null : coherent.lifecycle().candidates()
                .get(parent.candidate().candidateId().value());
        // Requires a resolved parent that the child's lineage lists, with both candidates
        // QUARANTINED in the same coherent snapshot.
        if (parent == null || !child.strategySpec().lineage().parentSpecIdentities()
                .contains(parent.strategySpec().identity().value())
                || childLife == null || childLife.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || parentLife == null || parentLife.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return blocked("corrective-of-corrective lineage drift");
        }
        // The recapture argument is passed through to the delegate unchecked.
        var intentResult = new GeneratedCorrectiveReentryIntentBridge()
                .preview(review.review(), child, registry, recapture);
        // For a ready intent, the quarantined candidate must be the child itself, and its lineage
        // must match the review's lineage identity.
        if (intentResult.status() == GeneratedCorrectiveReentryIntentBridge.Status.INTENT_READY
                && (intentResult.intent() == null
                || !intentResult.intent().quarantinedParent().equals(
                        child.candidate().candidateId())
                || !intentResult.intent().lineageIdentity().equals(
                        review.review().reviewFacts().lineageIdentity()))) {
            return blocked("intent parentage was not preserved");
        }
        // The switch has no default branch, so it must cover every status of the delegate.
        Status resolved = switch (intentResult.status()) {
            case INTENT_READY -> Status.INTENT_READY;
            case NO_INTENT -> Status.NO_INTENT;
            case BLOCKED -> Status.BLOCKED;
        };
        // The intent identity is blank when the delegate produced no intent. The budget and detail
        // are copied from the delegate unchanged.
        return new Result(resolved, intentResult.intent(),
                intentResult.intent() == null ? "" : intentResult.intent().identity(),
                intentResult.budget(), false, false, false, false, false, false, false, false,
                intentResult.detail(), intentResult);
    }

    /**
     * Only the first parent spec in the lineage is considered. When several registrations share
     * that spec, the registry map's iteration order decides which one is returned.
     */
    private static GeneratedCandidateRegistration parent(
            GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot registry) {
        String spec = child.strategySpec().lineage().parentSpecIdentities().stream()
                .findFirst().orElse("");
        return registry.registrations().values().stream()
                .filter(x -> x.strategySpec().identity().value().equals(spec))
                .findFirst().orElse(null);
    }

    /**
     * A blocked result carries no intent, no identity and no delegate result.
     */
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, null, "", 1,
                false, false, false, false, false, false, false, false, detail, null);
    }
}
