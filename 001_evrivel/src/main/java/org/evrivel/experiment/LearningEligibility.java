/*
 * Two plain constants, ELIGIBLE and NOT_ELIGIBLE, with no fields or behavior.
 */
package org.evrivel.experiment;

public enum LearningEligibility {
  ELIGIBLE,
  NOT_ELIGIBLE
}
