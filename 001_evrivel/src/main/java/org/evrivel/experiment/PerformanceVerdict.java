/*
 * Lists the five outcome labels a performance verdict can take.
 */
package org.evrivel.experiment;

public enum PerformanceVerdict {
    IMPROVED,
    REGRESSED,
    NO_EFFECT,
    UNCERTAIN_NEAR_THRESHOLD,
    INCONCLUSIVE
}
