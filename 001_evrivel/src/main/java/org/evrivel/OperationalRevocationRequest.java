/*
 * Trimmed, validated request to revoke an activation binding; activationGeneration must be
 * positive and lifecycleGeneration zero or more.
 */
package org.evrivel;

import java.util.Objects;

record OperationalRevocationRequest(
    String transitionId,
    String intentId,
    long activationGeneration,
    String reason,
    long lifecycleGeneration
) {
    OperationalRevocationRequest {
        transitionId = require(transitionId, "transitionId");
        intentId = require(intentId, "intentId");
        reason = require(reason, "reason");
        if (activationGeneration <= 0 || lifecycleGeneration < 0) {
            throw new IllegalArgumentException("invalid generation");
        }
    }

    /**
     * Null throws NullPointerException naming the field; values blank after trimming or over 512
     * characters throw IllegalArgumentException.
     */
    private static String require(String value, String name) {
        String v = Objects.requireNonNull(value, name).trim();
        if (v.isEmpty() || v.length() > 512) {
            throw new IllegalArgumentException(name);
        }
        return v;
    }
}
