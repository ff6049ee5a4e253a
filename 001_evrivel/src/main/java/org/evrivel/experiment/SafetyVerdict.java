package org.evrivel.experiment;

/** Outcome of a safety check. */
public enum SafetyVerdict {
    SAFE,
    UNSAFE,
    /**
     * UNKNOWN lets a check report no decision rather than forcing SAFE or UNSAFE.
     */
    UNKNOWN
}
