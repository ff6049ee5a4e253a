/*
 * Builds and checks the full set of facts that the promotion policy reads for one generated
 * candidate. capture decides how the candidate overlaps the bootstrap catalog and the registry
 * snapshot. It writes every field into a canonical key/value string and hands that string and its
 * "sha256:" digest to the constructor. The constructor normalizes its inputs, rebuilds the string
 * and rejects any mismatch. captureEvolution extends capture with an evolution intent, and
 * dominatedBy re-projects material-variant facts as dominated, so every instance's canonical form
 * and identity agree with its fields.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Complete field projection supplied to the promotion policy.  These facts carry
 * identities only, and their canonical form and identity are checked on construction.
 */
public record GeneratedCandidatePromotionFacts(
        int schemaVersion, GeneratedCandidatePreview preview, StrategySpec strategySpec,
        CandidateSpec candidate, OptimizationHypothesis hypothesis, EvolutionIntent evolutionIntent,
        SortedSet<String> sourceObservationIdentities, Freshness freshness,
        String currentContextIdentity, boolean contextRelevant, double informationValue01,
        int registrationsForObservation, int registrationsForGeneration, int fanOutPosition,
        Overlap overlap, String overlapCandidateId, String registryStatus, String registryChainHead,
        String catalogIdentity, String semanticFingerprint, String canonicalForm, String identity) {
    /**
     * The constructor accepts only this version, but canonical() writes the literal "1", so the
     * two must change together.
     */
    public static final int SCHEMA_VERSION = 1;

    public enum Freshness { READY, STALE, DEGRADED }
    /**
     * capture yields NOVEL, EXACT_DUPLICATE, SEMANTIC_EQUIVALENT, MATERIAL_VARIANT or CONFLICT;
     * here DOMINATED is produced only by dominatedBy.
     */
    public enum Overlap { NOVEL, EXACT_DUPLICATE, SEMANTIC_EQUIVALENT, MATERIAL_VARIANT, DOMINATED, CONFLICT }

    /**
     * Parameters are normalized before the canonical string is rebuilt from them. A caller's
     * canonicalForm must therefore already reflect the same normalization: sorted observations,
     * and empty strings for a null overlap id or chain head.
     */
    public GeneratedCandidatePromotionFacts {
        if (schemaVersion != SCHEMA_VERSION || preview == null || strategySpec == null
                || candidate == null || hypothesis == null || freshness == null || overlap == null) {
            throw new IllegalArgumentException("complete promotion facts required");
        }
        // A null set becomes empty, and the TreeSet copy sorts and de-duplicates the identities so
        // canonical() lists them in one order.
        sourceObservationIdentities = Collections.unmodifiableSortedSet(new TreeSet<>(
                sourceObservationIdentities == null ? Set.of() : sourceObservationIdentities));
        // The bound applies after de-duplication, so 17 entries containing one repeat pass as 16.
        if (sourceObservationIdentities.size()
                > GeneratedCandidatePromotionLimits.MAX_OBSERVATION_IDENTITIES) {
            throw new IllegalArgumentException("too many observations");
        }
        // These identities go through ContractValues.requireText. By contrast, overlapCandidateId
        // and registryChainHead may stay empty, as for a NOVEL candidate that has no overlap id.
        currentContextIdentity = text(currentContextIdentity);
        overlapCandidateId = overlapCandidateId == null ? "" : overlapCandidateId;
        registryStatus = text(registryStatus);
        registryChainHead = registryChainHead == null ? "" : registryChainHead;
        catalogIdentity = text(catalogIdentity);
        semanticFingerprint = text(semanticFingerprint);
        // Double.isFinite is required because NaN fails every comparison: NaN < 0.0 and NaN > 1.0
        // are both false, so the range test alone would admit it.
        if (!Double.isFinite(informationValue01) || informationValue01 < 0.0
                || informationValue01 > 1.0 || registrationsForObservation < 0
                || registrationsForGeneration < 0 || fanOutPosition < 0) {
            throw new IllegalArgumentException("invalid bounded promotion facts");
        }
        String expected = canonical(preview, strategySpec, candidate, hypothesis, evolutionIntent, sourceObservationIdentities, freshness,
                currentContextIdentity, contextRelevant, informationValue01, registrationsForObservation,
                registrationsForGeneration, fanOutPosition, overlap, overlapCandidateId, registryStatus,
                registryChainHead, catalogIdentity, semanticFingerprint);
        // Changing any field without recomputing both the canonical form and its "sha256:"
        // identity is rejected here.
        if (!expected.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
            throw new IllegalArgumentException("promotion facts identity mismatch");
        }
    }

    /** Capture the complete policy input, classifying overlap against the catalog and registry. */
    public static GeneratedCandidatePromotionFacts capture(
            GeneratedCandidatePreview preview, StrategySpec strategySpec, CandidateSpec candidate,
            OptimizationHypothesis hypothesis, Collection<String> sourceObservationIdentities,
            Freshness freshness, String currentContextIdentity, boolean contextRelevant,
            double informationValue01, int registrationsForObservation,
            int registrationsForGeneration, int fanOutPosition, CandidateCatalog bootstrapCatalog,
            GeneratedCandidateRegistry.Snapshot registry) {
        // Both snapshots are required because overlap, registry status, chain head and catalog
        // identity are all read from them.
        if (bootstrapCatalog == null || registry == null) {
            throw new IllegalArgumentException("catalog/registry snapshot required");
        }
        String fingerprint = GeneratedCandidateSemanticFingerprint.of(strategySpec);
        Overlap overlap = Overlap.NOVEL;
        String overlapId = "";
        // The bootstrap catalog is checked first. A registry id or fingerprint match found below
        // overwrites this result, because later assignments win.
        CandidateCatalogEntry bootstrapId = bootstrapCatalog.find(candidate.candidateId()).orElse(null);
        if (bootstrapId != null) {
            // A same-id catalog entry with the same canonical form is an exact duplicate; a
            // different form under that id is a conflict.
            overlap = bootstrapId.candidateCanonicalForm().equals(candidate.canonicalForm())
                    ? Overlap.EXACT_DUPLICATE : Overlap.CONFLICT;
            overlapId = bootstrapId.candidateId().value();
        }
        // Registrations are scanned in the map's iteration order. An id match or fingerprint match
        // ends the scan. A matching target and group only records a material variant and keeps
        // scanning, so the last such registration supplies overlapId unless a later id or
        // fingerprint match replaces it.
        for (GeneratedCandidateRegistration registration : registry.registrations().values()) {
            if (registration.candidate().candidateId().equals(candidate.candidateId())) {
                // Unlike the catalog check, a registry id match is exact only if both the
                // candidate and the strategy spec canonical forms agree.
                overlap = registration.candidate().canonicalForm().equals(candidate.canonicalForm())
                        && registration.strategySpec().canonicalForm().equals(strategySpec.canonicalForm())
                        ? Overlap.EXACT_DUPLICATE : Overlap.CONFLICT;
                overlapId = registration.candidate().candidateId().value();
                break;
            }
            if (GeneratedCandidateSemanticFingerprint.of(registration.strategySpec()).equals(fingerprint)) {
                overlap = Overlap.SEMANTIC_EQUIVALENT;
                overlapId = registration.candidate().candidateId().value();
                break;
            }
            // This guard stops a catalog EXACT_DUPLICATE or CONFLICT from being downgraded.
            // Example: the catalog marks CONFLICT and a registration shares only target and group,
            // so overlap stays CONFLICT.
            if ((overlap == Overlap.NOVEL || overlap == Overlap.MATERIAL_VARIANT)
                    && registration.strategySpec().target().equals(strategySpec.target())
                    && registration.strategySpec().group().equals(strategySpec.group())) {
                overlap = Overlap.MATERIAL_VARIANT;
                overlapId = registration.candidate().candidateId().value();
            }
        }
        // Built from a sorted copy of the observations and a null evolution intent, which matches
        // what the constructor rebuilds from the same arguments.
        String c = canonical(preview, strategySpec, candidate, hypothesis, null, new TreeSet<>(
                        sourceObservationIdentities == null ? Set.of() : sourceObservationIdentities), freshness,
                currentContextIdentity, contextRelevant, informationValue01, registrationsForObservation,
                registrationsForGeneration, fanOutPosition, overlap, overlapId, registry.health().status().name(),
                registry.health().chainHead(), bootstrapCatalog.catalogIdentity(), fingerprint);
        return new GeneratedCandidatePromotionFacts(SCHEMA_VERSION, preview, strategySpec, candidate,
                hypothesis, null, new TreeSet<>(sourceObservationIdentities == null ? Set.of()
                        : sourceObservationIdentities), freshness, currentContextIdentity, contextRelevant,
                informationValue01, registrationsForObservation, registrationsForGeneration, fanOutPosition,
                overlap, overlapId, registry.health().status().name(), registry.health().chainHead(),
                bootstrapCatalog.catalogIdentity(), fingerprint, c, "sha256:" + ContractValues.sha256(c));
    }

    /** Capture policy facts including the evolution intent. */
    public static GeneratedCandidatePromotionFacts captureEvolution(
            GeneratedCandidatePreview preview, StrategySpec strategySpec, CandidateSpec candidate,
            OptimizationHypothesis policyHypothesis, EvolutionIntent evolutionIntent,
            Collection<String> sourceObservationIdentities, Freshness freshness,
            String currentContextIdentity, boolean contextRelevant, double informationValue01,
            int registrationsForObservation, int registrationsForGeneration, int fanOutPosition,
            CandidateCatalog bootstrapCatalog, GeneratedCandidateRegistry.Snapshot registry) {
        // capture is reused for its overlap classification and normalized observations. The string
        // must then be rebuilt, because only capture's derived fields carry over and the intent
        // has to be included.
        GeneratedCandidatePromotionFacts base = capture(preview, strategySpec, candidate,
                policyHypothesis, sourceObservationIdentities, freshness, currentContextIdentity,
                contextRelevant, informationValue01, registrationsForObservation,
                registrationsForGeneration, fanOutPosition, bootstrapCatalog, registry);
        // Only the evolutionIntent entry differs from the base string, so attaching an intent
        // always changes the identity.
        String c = canonical(preview, strategySpec, candidate, policyHypothesis, evolutionIntent,
                base.sourceObservationIdentities, freshness, currentContextIdentity,
                contextRelevant, informationValue01, registrationsForObservation,
                registrationsForGeneration, fanOutPosition, base.overlap, base.overlapCandidateId,
                base.registryStatus, base.registryChainHead, base.catalogIdentity, base.semanticFingerprint);
        return new GeneratedCandidatePromotionFacts(SCHEMA_VERSION, preview, strategySpec, candidate,
                policyHypothesis, evolutionIntent, base.sourceObservationIdentities, freshness,
                currentContextIdentity, contextRelevant, informationValue01, registrationsForObservation,
                registrationsForGeneration, fanOutPosition, base.overlap, base.overlapCandidateId,
                base.registryStatus, base.registryChainHead, base.catalogIdentity, base.semanticFingerprint,
                c, "sha256:" + ContractValues.sha256(c));
    }

    /** Re-project a material variant as dominated by the given candidate. */
    public GeneratedCandidatePromotionFacts dominatedBy(String dominatingCandidateId) {
        if (overlap != Overlap.MATERIAL_VARIANT) {
            throw new IllegalStateException("only a material variant can be dominated");
        }
        String id = text(dominatingCandidateId);
        // Every other field is reused as-is, so the result differs from this record only in
        // overlap, overlap id, canonical form and identity.
        String c = canonical(preview, strategySpec, candidate, hypothesis, evolutionIntent, sourceObservationIdentities, freshness,
                currentContextIdentity, contextRelevant, informationValue01, registrationsForObservation,
                registrationsForGeneration, fanOutPosition, Overlap.DOMINATED, id, registryStatus,
                registryChainHead, catalogIdentity, semanticFingerprint);
        return new GeneratedCandidatePromotionFacts(SCHEMA_VERSION, preview, strategySpec, candidate,
                hypothesis, evolutionIntent, sourceObservationIdentities, freshness, currentContextIdentity,
                contextRelevant, informationValue01, registrationsForObservation, registrationsForGeneration,
                fanOutPosition, Overlap.DOMINATED, id, registryStatus, registryChainHead, catalogIdentity,
                semanticFingerprint, c, "sha256:" + ContractValues.sha256(c));
    }

    /**
     * Fields are written in a fixed order under fixed keys, and both the order and the keys are
     * part of the identity, so reordering or renaming any entry changes every digest.
     */
    private static String canonical(GeneratedCandidatePreview p, StrategySpec s, CandidateSpec c,
                                    OptimizationHypothesis h, EvolutionIntent evolution, Collection<String> observations, Freshness f,
                                    String context, boolean relevant, double info, int po, int pg, int fan,
                                    Overlap overlap, String overlapId, String registry, String chain,
                                    String catalog, String fingerprint) {
        StringBuilder out = new StringBuilder(2048);
        add(out, "schema", "1"); add(out, "preview", GeneratedCandidateRegistration.previewIdentity(p));
        add(out, "spec", s.identity().value()); add(out, "candidate", c.candidateId().value());
        add(out, "hypothesis", h.identity()); add(out, "evolutionIntent",
                evolution == null ? "" : evolution.identity());
        // Entries follow the collection's iteration order, and callers pass sorted sets so the
        // same identities always give the same string.
        observations.forEach(v -> add(out, "observation", v));
        add(out, "freshness", f.name()); add(out, "context", context); add(out, "relevant", Boolean.toString(relevant));
        // Double.toString fixes the text of the value, e.g. 0.25 becomes "0.25".
        add(out, "info", Double.toString(info)); add(out, "perObservation", Integer.toString(po));
        add(out, "perGeneration", Integer.toString(pg)); add(out, "fan", Integer.toString(fan));
        add(out, "overlap", overlap.name()); add(out, "overlapId", overlapId);
        add(out, "registry", registry); add(out, "chain", chain); add(out, "catalog", catalog);
        add(out, "semantic", fingerprint); return out.toString();
    }
    private static void add(StringBuilder out, String k, String v) {
        ContractValues.appendCanonical(out, k, v == null ? "" : v); }
    private static String text(String v) { return ContractValues.requireText(v, "promotion identity"); }
}
