/*
 * Turns a shadow admission result into a flat Gson JsonObject for diagnostics, copying each record
 * field under a fixed key and adding the two authorization flags taken from the record's methods;
 * the result's canonical identity is exposed under the key "shadowIdentity".
 */
package org.evrivel.experiment;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Typed diagnostic projection for shadow admission results.
 */
public final class AutonomousAdmissionShadowDiagnostics {
  private AutonomousAdmissionShadowDiagnostics() {}

  /**
   * Projects result.
   */
  public static JsonObject toJson(AutonomousAdmissionShadowResult result) {
    // A null result is rejected with IllegalArgumentException instead of producing an empty
    // object.
    if (result == null) {
      throw new IllegalArgumentException("result required");
    }
    JsonObject root = new JsonObject();
    root.addProperty("status", result.status().name());
    root.addProperty("reason", result.reason().name());
    root.addProperty("shadowIdentity", result.canonicalIdentity());
    root.addProperty("selectionIdentity", result.selectionIdentity());
    // Calling value() on a null candidate would throw, so the absent case is written as an
    // explicit JSON null, which keeps the "candidateId" key present in every output.
    if (result.candidateId() == null) {
      root.add("candidateId", JsonNull.INSTANCE);
    } else {
      root.addProperty("candidateId", result.candidateId().value());
    }
    root.addProperty("coherentGeneration", result.coherentGeneration());
    root.addProperty("coherentSourceIdentity", result.coherentSourceIdentity());
    root.addProperty("currentContextIdentity", result.currentContextIdentity());
    root.addProperty("admissionDecision", result.admissionDecision());
    JsonArray reasons = new JsonArray();
    // Reasons are copied in list order; an empty list yields an empty JSON array.
    result.admissionReasons().forEach(reasons::add);
    root.add("admissionReasons", reasons);
    root.addProperty("policyEvidenceIdentity", result.policyEvidenceIdentity());
    root.addProperty("applicability", result.applicability());
    root.addProperty("lifecycleDisposition", result.lifecycleDisposition());
    root.addProperty("bindingStatus", result.bindingStatus());
    root.addProperty("semanticSafety", result.semanticSafetySummary());
    root.addProperty("rollback", result.rollbackSummary());
    root.addProperty("freshness", result.freshnessStatus());
    // Both flags come from record methods that return false for every result, whatever its status.
    root.addProperty("allowedToAcquireLease", result.allowedToAcquireLease());
    root.addProperty("allowedToRun", result.allowedToRun());
    root.addProperty("detail", result.detail());
    return root;
  }
}
