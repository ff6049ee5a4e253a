/*
 * Turns an ExperimentSelection and the signals behind it into a Gson JsonObject. Top-level
 * selection fields come first, followed by an observedEvidenceGapSignals array built from the
 * signal map and a candidates array built from the assessments. Each candidate nests its reasons
 * and its five value dimensions. Enums are written by name() and ids by their value() string, so
 * renaming a constant changes the output. Neither input is modified.
 */
package org.evrivel.experiment;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/** Display projection of a selection and its signals as JSON. */
public final class ExperimentSelectionDiagnostics {
    /**
     * Static-only utility; never instantiated.
     */
    private ExperimentSelectionDiagnostics() {
    }

    public static JsonObject toJson(ExperimentSelection selection, ExperimentSelectionSignals signals) {
        // Unlike the selection's own fields, these have no defaults; either being null is
        // rejected.
        if (selection == null || signals == null) {
            throw new IllegalArgumentException("selection/signals required");
        }
        JsonObject json = new JsonObject();
        json.addProperty("status", selection.status().name());
        json.addProperty("reason", selection.reason().name());
        // Written under the key selectionIdentity, not canonicalIdentity, so consumers must read
        // that name.
        json.addProperty("selectionIdentity", selection.canonicalIdentity());
        json.addProperty("coherentGeneration", selection.coherentGeneration());
        json.addProperty("coherentSourceIdentity", selection.coherentSourceIdentity());
        json.addProperty("currentContextIdentity", selection.currentContextIdentity());
        json.addProperty("signalsIdentity", selection.signalsIdentity());
        json.addProperty("allowedToRun", selection.allowedToRun());
        // The branch avoids calling value() on a null id, and writing JsonNull keeps the key
        // present in every output.
        if (selection.proposedCandidateId() == null) {
            json.add("proposedCandidateId", JsonNull.INSTANCE);
        } else {
            json.addProperty("proposedCandidateId", selection.proposedCandidateId().value());
        }
        json.addProperty("detail", selection.detail());
        JsonArray observedSignals = new JsonArray();
        // The map is a TreeMap copy, so signals appear in ascending candidate-id order. Each
        // canonicalIdentity is hashed again on every call.
        signals.opportunities().forEach((candidateId, opportunity) -> {
            JsonObject value = new JsonObject();
            value.addProperty("candidateId", candidateId);
            value.addProperty("kind", opportunity.kind().name());
            value.addProperty("observedDiscriminatorIdentity",
                    opportunity.observedDiscriminatorIdentity());
            value.addProperty("evidenceGapIdentity", opportunity.evidenceGapIdentity());
            value.addProperty("canonicalIdentity", opportunity.canonicalIdentity());
            observedSignals.add(value);
        });
        json.add("observedEvidenceGapSignals", observedSignals);
        JsonArray candidates = new JsonArray();
        // Candidates keep the assessment list order supplied by whoever built the selection.
        selection.assessments().forEach(candidate -> {
            JsonObject value = new JsonObject();
            value.addProperty("candidateId", candidate.candidateId().value());
            value.addProperty("disposition", candidate.disposition().name());
            // Always false here, mirroring CandidateAssessment.allowedToRun.
            value.addProperty("allowedToRun", candidate.allowedToRun());
            value.addProperty("opportunityIdentity", candidate.opportunityIdentity());
            value.addProperty("contextKey", candidate.contextKey());
            value.addProperty("effectiveLifecycleDisposition", candidate.effectiveLifecycleDisposition());
            value.addProperty("applicability", candidate.applicability());
            value.addProperty("bindingStatus", candidate.bindingStatus());
            JsonArray reasons = new JsonArray();
            // Reason names follow enum declaration order because assessments store reasons in an
            // EnumSet.
            candidate.reasons().forEach(reason -> reasons.add(reason.name()));
            value.add("reasons", reasons);
            JsonObject dimensions = new JsonObject();
            dimensions.addProperty("optimizationGain", candidate.value().optimizationGain().name());
            dimensions.addProperty("informationGain", candidate.value().informationGain().name());
            dimensions.addProperty("risk", candidate.value().risk().name());
            dimensions.addProperty("experimentCost", candidate.value().experimentCost().name());
            dimensions.addProperty("evidenceGap", candidate.value().evidenceGap().name());
            value.add("value", dimensions);
            candidates.add(value);
        });
        json.add("candidates", candidates);
        return json;
    }
}
