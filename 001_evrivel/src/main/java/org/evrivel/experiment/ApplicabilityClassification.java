/*
 * Applicability outcomes that ApplicabilityAssessment derives from its dimension matches.
 */
package org.evrivel.experiment;

public enum ApplicabilityClassification {
  EXACT,
  STRONG_MATCH,
  PARTIAL,
  UNKNOWN,
  MISMATCH
}
