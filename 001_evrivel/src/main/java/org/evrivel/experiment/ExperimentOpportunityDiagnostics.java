/*
 * Serializes one opportunity detection into a Gson object for diagnostics. It copies the
 * detection's scalar fields, adds a fixed list of supported signal kinds, and expands the
 * unsupported-source map and the per-candidate assessments into arrays. The allowedToRun field is
 * always reported as false.
 */
package org.evrivel.experiment;

public final class ExperimentOpportunityDiagnostics {
  private ExperimentOpportunityDiagnostics() {}

  /**
   * A null detection is rejected up front rather than emitted as an empty object. Gson's
   * addProperty stores a JSON null for a null string, so any null text field appears as null
   * rather than being omitted.
   */
  public static com.google.gson.JsonObject toJson(ExperimentOpportunityDetection value) {
    if (value == null) throw new IllegalArgumentException("detection required");
    var json = new com.google.gson.JsonObject();
    json.addProperty("status", value.status().name());
    json.addProperty("reason", value.reason());
    json.addProperty("detectionIdentity", value.detectionIdentity());
    json.addProperty("coherentGeneration", value.coherentGeneration());
    json.addProperty("coherentSourceIdentity", value.coherentSourceIdentity());
    json.addProperty("contextIdentity", value.contextIdentity());
    json.addProperty("runtimeBindingIdentity", value.runtimeBindingIdentity());
    json.addProperty("serverSessionId", value.serverSessionId());
    json.addProperty("reloadEpoch", value.reloadEpoch());
    json.addProperty("firstObservedSequence", value.firstObservedSequence());
    json.addProperty("lastObservedSequence", value.lastObservedSequence());
    json.addProperty("signalsIdentity", value.signals().canonicalIdentity());
    // This is hard-coded to false, so the output reports no run permission whatever the
    // detection's status.
    json.addProperty("allowedToRun", false);
    json.addProperty("detail", value.detail());
    // The supported kinds are a fixed list of five enum names written in this order; they are not
    // read from the detection.
    var supported = new com.google.gson.JsonArray();
    supported.add(ExperimentSelectionSignals.Kind.FIRST_OBSERVABLE_TRIAL.name());
    supported.add(ExperimentSelectionSignals.Kind.REPEATABILITY_IN_NEW_SESSION.name());
    supported.add(ExperimentSelectionSignals.Kind.SAMPLING_CONDITION_RECOVERED.name());
    supported.add(ExperimentSelectionSignals.Kind.EXPOSURE_CONDITION_CHANGED.name());
    supported.add(ExperimentSelectionSignals.Kind.NEW_CANONICAL_CONTEXT.name());
    json.add("supportedKinds", supported);
    var unsupported = new com.google.gson.JsonArray();
    // Each unsupported source becomes an object holding its kind name and reason, added in the
    // map's own iteration order.
    value
        .unsupportedSources()
        .forEach(
            (kind, reason) -> {
              var item = new com.google.gson.JsonObject();
              item.addProperty("kind", kind.name());
              item.addProperty("reason", reason);
              unsupported.add(item);
            });
    json.add("unsupportedSources", unsupported);
    var assessments = new com.google.gson.JsonArray();
    value
        .assessments()
        .forEach(
            assessment -> {
              var item = new com.google.gson.JsonObject();
              item.addProperty("candidateId", assessment.candidateId().value());
              item.addProperty("status", assessment.status().name());
              // An assessment may have no emitted kind, and calling name() on null would throw, so
              // a JSON null is written explicitly.
              if (assessment.emittedKind() == null) {
                item.add("emittedKind", com.google.gson.JsonNull.INSTANCE);
              } else {
                item.addProperty("emittedKind", assessment.emittedKind().name());
              }
              item.addProperty("opportunityIdentity", assessment.opportunityIdentity());
              var reasons = new com.google.gson.JsonArray();
              assessment.reasons().forEach(reasons::add);
              item.add("reasons", reasons);
              assessments.add(item);
            });
    json.add("assessments", assessments);
    return json;
  }
}
