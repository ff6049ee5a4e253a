package org.evrivel.experiment;

/** Closed summary quality of evidence. */
public enum EvidenceQuality {
    SUFFICIENT,
    INSUFFICIENT,
    /**
     * UNKNOWN is a distinct value, not an alias of INSUFFICIENT.
     */
    UNKNOWN
}
