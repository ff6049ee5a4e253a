/*
 * Names the five delivery states of an outbox entry.
 */
package org.evrivel.experiment;

public enum CausalOutboxStatus {
    NONE,
    PENDING,
    ACKNOWLEDGED,
    FAILED_INVALID,
    FAILED_CONFLICT
}
