/*
 * Three-valued comparability verdict: valid, invalid, or unknown.
 */
package org.evrivel.experiment;

public enum ComparabilityVerdict {
    VALID,
    INVALID,
    UNKNOWN
}
