/*
 * Decides whether one generated candidate, described by its promotion facts, is allowed, deferred,
 * blocked or ignored. evaluate runs staged checks in order: source and registry health, staleness,
 * structural checks that block, duplicates that are no-ops, binding, then soft admission limits
 * that defer. Each stage returns once it holds a reason. decision() turns the outcome and reasons
 * into a Decision with a digest over them and the facts identity.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Pure validation and admission policy for one generated candidate preview.  Its
 * decisions never grant authority, evidence or executable authority.
 */
public final class GeneratedCandidatePromotionPolicy {
    public enum Outcome { ALLOW, DEFER, BLOCK, NO_OP }
    public enum Reason {
        ALLOW_NOVEL_SAFE_BOUND, DEGRADED_SOURCE, STALE_SOURCE, REGISTRY_DEGRADED,
        INVALID_PREVIEW_SPEC, IDENTITY_MISMATCH, MISSING_PROVENANCE, BOOTSTRAP_INELIGIBLE,
        INVALID_SAFETY, INVALID_ROLLBACK, LINEAGE_OR_RESOURCE_BOUND, CANDIDATE_CONFLICT,
        EXACT_DUPLICATE, SEMANTIC_DUPLICATE, UNBOUND, CONTEXT_IRRELEVANT, LOW_INFORMATION_VALUE,
        OBSERVATION_BUDGET_EXHAUSTED, GENERATION_BUDGET_EXHAUSTED, DOMINATED
    }
    /**
     * decision() sets all three grant flags to false, so no Decision built here grants authority,
     * evidence or execution.
     */
    public record Decision(Outcome outcome, Reason primaryReason, SortedSet<Reason> reasons,
                           String factsIdentity, String decisionIdentity,
                           boolean authorityGranted, boolean evidenceGranted, boolean executableAuthority) {}

    public Decision evaluate(GeneratedCandidatePromotionFacts facts) {
        // A null facts record is blocked as a degraded source with an empty facts identity, and no
        // field is read.
        if (facts == null) return decision(Outcome.BLOCK, Reason.DEGRADED_SOURCE, Set.of(Reason.DEGRADED_SOURCE), "");
        EnumSet<Reason> reasons = EnumSet.noneOf(Reason.class);
        if (facts.freshness() == GeneratedCandidatePromotionFacts.Freshness.DEGRADED) reasons.add(Reason.DEGRADED_SOURCE);
        if ("DEGRADED".equals(facts.registryStatus())) reasons.add(Reason.REGISTRY_DEGRADED);
        // EnumSet iterates in declaration order, so with both degraded flags set the primary
        // reason is DEGRADED_SOURCE.
        if (!reasons.isEmpty()) return decision(Outcome.BLOCK, reasons.iterator().next(), reasons, facts.identity());
        if (facts.freshness() == GeneratedCandidatePromotionFacts.Freshness.STALE) return decision(Outcome.DEFER, Reason.STALE_SOURCE, Set.of(Reason.STALE_SOURCE), facts.identity());
        StrategySpec spec = facts.strategySpec(); GeneratedCandidatePreview preview = facts.preview(); CandidateSpec candidate = facts.candidate(); OptimizationHypothesis hypothesis = facts.hypothesis();
        // From here reasons accumulate instead of returning, so a blocked decision lists every
        // structural failure at once.
        if (!new StrategySpecValidator().validate(spec).valid() || !preview.validatorValid()) reasons.add(Reason.INVALID_PREVIEW_SPEC);
        // The candidate must be reproducible: materializing the spec for the same action id has to
        // yield an equal CandidateSpec.
        CandidateSpec reproduced = new GenerativeCandidateMaterializer().previewCandidate(spec, candidate.actionId()).orElse(null);
        if (reproduced == null || !candidate.equals(reproduced) || !preview.candidateId().equals(candidate.candidateId().value())
                || !preview.strategySpecIdentity().equals(spec.identity().value())
                || !facts.semanticFingerprint().equals(GeneratedCandidateSemanticFingerprint.of(spec))) reasons.add(Reason.IDENTITY_MISMATCH);
        EvolutionIntent evolution = facts.evolutionIntent();
        boolean provenanceMatches = preview.hypothesisIdentity().equals(hypothesis.identity())
                && spec.hypothesisIdentity().equals(hypothesis.identity());
        // With an evolution intent, the intent's identity replaces the hypothesis identity, and
        // the spec's parents and generation must also agree with it.
        if (evolution != null) {
            // A composition must name exactly the spec's parents; other
            // transformations only need their parent among them.
            boolean parents = evolution.transformation()
                    == org.evrivel.experiment.EvolutionIntent.Transformation.COMPOSITION
                    ? evolution.compositionParentIdentities()
                    .equals(spec.lineage().parentSpecIdentities())
                    : spec.lineage().parentSpecIdentities()
                    .contains(evolution.parentStrategyIdentity().value());
            provenanceMatches = preview.hypothesisIdentity().equals(evolution.identity())
                && spec.hypothesisIdentity().equals(evolution.identity())
                && parents && evolution.requestedGeneration()
                == spec.lineage().generation();
        }
        if (!provenanceMatches
                || !preview.transformationIdentity().equals(spec.lineage().transformationIdentity())
                || !preview.parentStrategyIdentities().equals(spec.lineage().parentSpecIdentities())) reasons.add(Reason.IDENTITY_MISMATCH);
        // An empty observation set always fails here, as does any observation the hypothesis does
        // not list.
        if (hypothesis.provenanceIdentity().isBlank() || hypothesis.evidenceGapIdentity().isBlank()
                || facts.sourceObservationIdentities().isEmpty()
                || !hypothesis.sourceObservationIdentities().containsAll(facts.sourceObservationIdentities())) reasons.add(Reason.MISSING_PROVENANCE);
        if (evolution != null && (!evolution.evidenceIdentities()
                .containsAll(facts.sourceObservationIdentities())
                || !evolution.canonicalContext().equals(
                facts.currentContextIdentity()))) reasons.add(Reason.MISSING_PROVENANCE);
        if (spec.lineage().relation() == StrategySpec.LineageRelation.BOOTSTRAP
                || "BUILTIN_BOOTSTRAP".equals(spec.origin().value())) reasons.add(Reason.BOOTSTRAP_INELIGIBLE);
        // Relies on BlastRadius declaration order: any radius declared after SUBSYSTEM is too
        // wide.
        if (spec.safety() == null || spec.safety().maximumBlastRadius().ordinal() > StrategySpec.BlastRadius.SUBSYSTEM.ordinal()
                || !spec.safety().reversibleStateRequired()) reasons.add(Reason.INVALID_SAFETY);
        if (spec.rollback() == null || spec.rollback().level() == StrategySpec.RollbackLevel.UNSUPPORTED) reasons.add(Reason.INVALID_ROLLBACK);
        // Generations 1 through 8 and fan-out positions 0 through 15 pass; e.g. generation 9 or
        // position 16 blocks.
        if (spec.lineage().generation() < 1 || spec.lineage().generation() > 8 || facts.fanOutPosition() >= 16) reasons.add(Reason.LINEAGE_OR_RESOURCE_BOUND);
        if (facts.overlap() == GeneratedCandidatePromotionFacts.Overlap.CONFLICT) reasons.add(Reason.CANDIDATE_CONFLICT);
        // Example: INVALID_SAFETY together with CANDIDATE_CONFLICT blocks with primary
        // INVALID_SAFETY, the earlier constant.
        if (!reasons.isEmpty()) return decision(Outcome.BLOCK, reasons.iterator().next(), reasons, facts.identity());
        // Duplicates are checked only after the blocking checks, so a duplicate that also fails
        // validation is blocked rather than ignored.
        if (facts.overlap() == GeneratedCandidatePromotionFacts.Overlap.EXACT_DUPLICATE) return decision(Outcome.NO_OP, Reason.EXACT_DUPLICATE, Set.of(Reason.EXACT_DUPLICATE), facts.identity());
        if (facts.overlap() == GeneratedCandidatePromotionFacts.Overlap.SEMANTIC_EQUIVALENT) return decision(Outcome.NO_OP, Reason.SEMANTIC_DUPLICATE, Set.of(Reason.SEMANTIC_DUPLICATE), facts.identity());
        // An unbound spec is deferred before the admission limits, so those limits never appear
        // alongside UNBOUND.
        if (spec.binding().state() != StrategySpec.BindingState.BOUND) return decision(Outcome.DEFER, Reason.UNBOUND, Set.of(Reason.UNBOUND), facts.identity());
        if (facts.overlap() == GeneratedCandidatePromotionFacts.Overlap.DOMINATED) reasons.add(Reason.DOMINATED);
        if (!facts.contextRelevant()) reasons.add(Reason.CONTEXT_IRRELEVANT);
        if (facts.informationValue01() < GeneratedCandidatePromotionLimits.MIN_INFORMATION_VALUE_01) reasons.add(Reason.LOW_INFORMATION_VALUE);
        // With limits of 1 and 4, one earlier registration for the observation, or four for the
        // generation, defers the candidate.
        if (facts.registrationsForObservation() >= GeneratedCandidatePromotionLimits.MAX_REGISTRATIONS_PER_OBSERVATION) reasons.add(Reason.OBSERVATION_BUDGET_EXHAUSTED);
        if (facts.registrationsForGeneration() >= GeneratedCandidatePromotionLimits.MAX_REGISTRATIONS_PER_COHERENT_GENERATION) reasons.add(Reason.GENERATION_BUDGET_EXHAUSTED);
        if (!reasons.isEmpty()) return decision(Outcome.DEFER, reasons.iterator().next(), reasons, facts.identity());
        return decision(Outcome.ALLOW, Reason.ALLOW_NOVEL_SAFE_BOUND, Set.of(Reason.ALLOW_NOVEL_SAFE_BOUND), facts.identity());
    }
    /**
     * Reasons are copied into a sorted set so the digest lists them in enum order whatever the
     * input order. The digest covers outcome, primary reason, each reason and facts identity, so
     * identical inputs always give the same decision identity.
     */
    private static Decision decision(Outcome o, Reason primary, Collection<Reason> reasons, String facts) {
        TreeSet<Reason> ordered = new TreeSet<>(reasons); StringBuilder b = new StringBuilder();
        ContractValues.appendCanonical(b, "outcome", o.name()); ContractValues.appendCanonical(b, "primary", primary.name());
        ordered.forEach(r -> ContractValues.appendCanonical(b, "reason", r.name())); ContractValues.appendCanonical(b, "facts", facts);
        return new Decision(o, primary, Collections.unmodifiableSortedSet(ordered), facts, "sha256:" + ContractValues.sha256(b.toString()), false, false, false);
    }
}
