/*
 * Records one manual activation decision and checks it when built. Six identity fields must be
 * prefixed SHA-256 hex, the actor and reason must be bounded text, and the owner generation must
 * advance by exactly one. decisionIdentity is the SHA-256 of every other field. A blank value is
 * filled in, and a supplied value must match, so a stored decision can be rebuilt and checked.
 * create derives the generations and intent fields and lets the constructor compute the identity.
 */
package org.evrivel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/** Immutable audit record linking a manual actor to an activation decision, identified by a SHA-256 of its fields. */
public record OperationalActivationDecision(
    String mechanism,
    String candidateId,
    String intentId,
    long activationGeneration,
    long expectedOwnerGeneration,
    long targetOwnerGeneration,
    String vectorIdentity,
    String transitionId,
    String manualActor,
    String reason,
    String environmentIdentity,
    long serverSessionId,
    long reloadEpoch,
    String semanticEvidenceIdentity,
    long createdAtEpochMs,
    String decisionIdentity
) {
    public OperationalActivationDecision {
        // Only one mechanism string is accepted; it also heads the hashed field list.
        if (!"FBB_VARINT_VECTOR".equals(mechanism)) throw new IllegalArgumentException("mechanism");
        // These checks only validate and keep the fields as given: the value must be "sha256:"
        // plus exactly 64 lowercase hex digits.
        hash(candidateId, "candidateId");
        hash(intentId, "intentId");
        hash(vectorIdentity, "vectorIdentity");
        hash(transitionId, "transitionId");
        hash(environmentIdentity, "environmentIdentity");
        hash(semanticEvidenceIdentity, "semanticEvidenceIdentity");
        // Text is kept untrimmed; it must be non-blank and at most 256 characters.
        manualActor = text(manualActor, "manualActor");
        reason = text(reason, "reason");
        // Target must be expected + 1, for example expected 4 with target 5; with 0 and 0 the
        // record is rejected.
        if (activationGeneration <= 0
            || expectedOwnerGeneration < 0
            || targetOwnerGeneration != expectedOwnerGeneration + 1
            || serverSessionId <= 0
            || reloadEpoch < 0
            || createdAtEpochMs < 0) throw new IllegalArgumentException("generation");
        String expected = identity(
            mechanism, candidateId, intentId, activationGeneration, expectedOwnerGeneration,
            targetOwnerGeneration, vectorIdentity, transitionId, manualActor, reason,
            environmentIdentity, serverSessionId, reloadEpoch, semanticEvidenceIdentity,
            createdAtEpochMs);
        // A blank identity is replaced by the computed one. Any other value must match exactly,
        // including the prefix and lowercase hex.
        if (decisionIdentity == null || decisionIdentity.isBlank()) decisionIdentity = expected;
        else if (!expected.equals(decisionIdentity)) throw new IllegalArgumentException("decision identity mismatch");
    }

    public static OperationalActivationDecision create(
        String candidateId, SustainedActivationIntent intent, long currentOwnerGeneration,
        String transitionId, String manualActor, String reason, String environmentIdentity,
        long serverSessionId, long reloadEpoch, String semanticEvidenceIdentity, long createdAt
    ) {
        // Passing an empty identity makes the constructor compute it. The generations are the
        // current owner generation and the next one after it.
        return new OperationalActivationDecision(
            "FBB_VARINT_VECTOR", candidateId, intent.intentId(), intent.activationGeneration(),
            currentOwnerGeneration, currentOwnerGeneration + 1, intent.vectorIdentity(),
            transitionId, manualActor, reason, environmentIdentity, serverSessionId, reloadEpoch,
            semanticEvidenceIdentity, createdAt, "");
    }

    private static String identity(Object... values) {
        try {
            StringBuilder builder = new StringBuilder();
            // Each value is written with String.valueOf and followed by a newline, so longs appear
            // in decimal and field order fixes the hash.
            for (Object value : values) builder.append(value).append('\n');
            // Hashes the UTF-8 bytes and returns lowercase hex with the "sha256:" prefix, which
            // matches the pattern checked by hash.
            return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(builder.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    private static void hash(String value, String name) { if (value == null || !value.matches("sha256:[0-9a-f]{64}")) throw new IllegalArgumentException(name); }
    /**
     * Returns the value unchanged, so surrounding spaces still count toward the hash.
     */
    private static String text(String value, String name) { if (value == null || value.isBlank() || value.length() > 256) throw new IllegalArgumentException(name); return value; }
}
