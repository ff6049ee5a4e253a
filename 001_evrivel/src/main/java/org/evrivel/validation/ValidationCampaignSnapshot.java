package org.evrivel.validation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One committed revision of a validation campaign. The journal and the export both write it
 * through toJson, with map keys sorted so equal snapshots give equal bytes.
 */
public record ValidationCampaignSnapshot(
        int schemaVersion, String campaignId, String profileId, long generation, long revision,
        ValidationCampaignState state, boolean authorized, long createdAtEpochMs, long updatedAtEpochMs,
        String artifactIdentity, String candidateId, String worldIdentity,
        long firstSessionId, long secondSessionId, long baselineExperimentsStarted, int experimentsAttempted,
        String firstExperimentId, String secondExperimentId, String lifecycleBefore, String lifecycleAfter,
        String terminalDetail, String exportPath, List<String> timeline,
        Map<String, String> gateMatrix, Map<String, String> semanticEvidence,
        Map<String, String> experimentOne, Map<String, String> experimentTwo,
        Map<String, String> authorityDelta, Map<String, String> persistenceBefore,
        Map<String, String> persistenceAfter) {

    public ValidationCampaignSnapshot {
        campaignId = text(campaignId); profileId = text(profileId);
        artifactIdentity = text(artifactIdentity); candidateId = text(candidateId); worldIdentity = text(worldIdentity);
        firstExperimentId = text(firstExperimentId); secondExperimentId = text(secondExperimentId);
        lifecycleBefore = text(lifecycleBefore); lifecycleAfter = text(lifecycleAfter);
        terminalDetail = text(terminalDetail); exportPath = text(exportPath);
        timeline = List.copyOf(timeline == null ? List.of() : timeline);
        gateMatrix = copy(gateMatrix); semanticEvidence = copy(semanticEvidence);
        experimentOne = copy(experimentOne); experimentTwo = copy(experimentTwo);
        authorityDelta = copy(authorityDelta); persistenceBefore = copy(persistenceBefore);
        persistenceAfter = copy(persistenceAfter);
    }

    JsonObject toJson() {
        JsonObject j = new JsonObject();
        j.addProperty("schemaVersion", schemaVersion);
        j.addProperty("campaignId", campaignId);
        j.addProperty("profileId", profileId);
        j.addProperty("generation", generation);
        j.addProperty("revision", revision);
        j.addProperty("state", state.name());
        j.addProperty("authorized", authorized);
        j.addProperty("createdAtEpochMs", createdAtEpochMs);
        j.addProperty("updatedAtEpochMs", updatedAtEpochMs);
        j.addProperty("artifactIdentity", artifactIdentity);
        j.addProperty("candidateId", candidateId);
        j.addProperty("worldIdentity", worldIdentity);
        j.addProperty("firstSessionId", firstSessionId);
        j.addProperty("secondSessionId", secondSessionId);
        j.addProperty("baselineExperimentsStarted", baselineExperimentsStarted);
        j.addProperty("experimentsAttempted", experimentsAttempted);
        j.addProperty("firstExperimentId", firstExperimentId);
        j.addProperty("secondExperimentId", secondExperimentId);
        j.addProperty("lifecycleBefore", lifecycleBefore);
        j.addProperty("lifecycleAfter", lifecycleAfter);
        j.addProperty("terminalDetail", terminalDetail);
        j.addProperty("exportPath", exportPath);
        JsonArray lines = new JsonArray();
        timeline.forEach(lines::add);
        j.add("timeline", lines);
        j.add("gateMatrix", mapJson(gateMatrix));
        j.add("semanticEvidence", mapJson(semanticEvidence));
        j.add("experimentOne", mapJson(experimentOne));
        j.add("experimentTwo", mapJson(experimentTwo));
        j.add("authorityDelta", mapJson(authorityDelta));
        j.add("persistenceBefore", mapJson(persistenceBefore));
        j.add("persistenceAfter", mapJson(persistenceAfter));
        return j;
    }

    /**
     * A missing member, a wrong type or an unknown state throws a RuntimeException.
     */
    static ValidationCampaignSnapshot fromJson(JsonObject j) {
        List<String> lines = new ArrayList<>();
        for (JsonElement line : j.getAsJsonArray("timeline")) lines.add(line.getAsString());
        return new ValidationCampaignSnapshot(
            j.get("schemaVersion").getAsInt(), j.get("campaignId").getAsString(), j.get("profileId").getAsString(),
            j.get("generation").getAsLong(), j.get("revision").getAsLong(),
            ValidationCampaignState.valueOf(j.get("state").getAsString()), j.get("authorized").getAsBoolean(),
            j.get("createdAtEpochMs").getAsLong(), j.get("updatedAtEpochMs").getAsLong(),
            j.get("artifactIdentity").getAsString(), j.get("candidateId").getAsString(), j.get("worldIdentity").getAsString(),
            j.get("firstSessionId").getAsLong(), j.get("secondSessionId").getAsLong(),
            j.get("baselineExperimentsStarted").getAsLong(), j.get("experimentsAttempted").getAsInt(),
            j.get("firstExperimentId").getAsString(), j.get("secondExperimentId").getAsString(),
            j.get("lifecycleBefore").getAsString(), j.get("lifecycleAfter").getAsString(),
            j.get("terminalDetail").getAsString(), j.get("exportPath").getAsString(), lines,
            map(j, "gateMatrix"), map(j, "semanticEvidence"), map(j, "experimentOne"), map(j, "experimentTwo"),
            map(j, "authorityDelta"), map(j, "persistenceBefore"), map(j, "persistenceAfter"));
    }

    private static JsonObject mapJson(Map<String, String> values) {
        JsonObject j = new JsonObject();
        new TreeMap<>(values).forEach(j::addProperty);
        return j;
    }

    private static Map<String, String> map(JsonObject j, String name) {
        Map<String, String> out = new TreeMap<>();
        j.getAsJsonObject(name).entrySet().forEach(e -> out.put(e.getKey(), e.getValue().getAsString()));
        return out;
    }

    private static Map<String, String> copy(Map<String, String> values) {
        return Map.copyOf(values == null ? Map.of() : values);
    }

    private static String text(String value) { return value == null ? "" : value; }
}
