/*
 * Three outcomes of semantic checking: passed, failed, or not verified.
 */
package org.evrivel.experiment;

public enum SemanticVerdict {
    PASS,
    FAIL,
    NOT_VERIFIED,
}
