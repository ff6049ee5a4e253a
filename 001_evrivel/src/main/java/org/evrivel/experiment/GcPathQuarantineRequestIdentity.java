/*
 * Content-addressed identity for a quarantine request, built the same way over thirteen values
 * under the prefix "gc-path-quarantine-request-v1|". create copies the review identity fields from
 * a GcPathQuarantineReviewIdentity, adds path and reason, and pins the policy version to the
 * commit boundary's POLICY_VERSION.
 */
package org.evrivel.experiment;

public record GcPathQuarantineRequestIdentity(String quarantineReviewIdentity, String responseIdentity,
                                              String integrityVerificationIdentity, String gcRequestIdentity,
                                              String gcReviewIdentity, String itemIdentity,
                                              String artifactIdentity, String category, String failureClass,
                                              String affectedDomains, String pathIdentity,
                                              String reason, String policyVersion,
                                              String canonicalForm, String identity) {
    /**
     * The constructor recomputes the canonical form and hash and rejects any mismatch. It checks
     * no particular policy version, so only create pins it.
     */
    public GcPathQuarantineRequestIdentity { String c = canonical(quarantineReviewIdentity, responseIdentity, integrityVerificationIdentity, gcRequestIdentity, gcReviewIdentity, itemIdentity, artifactIdentity, category, failureClass, affectedDomains, pathIdentity, reason, policyVersion);
        if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity)) throw new IllegalArgumentException("quarantine request identity mismatch"); }
    /**
     * Two requests with the same review and path but different reasons get different identities.
     * The commit boundary relies on this to detect a conflicting stored record.
     */
    public static GcPathQuarantineRequestIdentity create(GcPathQuarantineReviewIdentity r, String path, String reason) { String version = GcPathQuarantineCommitBoundary.POLICY_VERSION; String c = canonical(r.identity(), r.responseIdentity(), r.integrityVerificationIdentity(), r.gcRequestIdentity(), r.gcReviewIdentity(), r.itemIdentity(), r.artifactIdentity(), r.category(), r.failureClass(), r.affectedDomains(), path, reason, version); return new GcPathQuarantineRequestIdentity(r.identity(), r.responseIdentity(), r.integrityVerificationIdentity(), r.gcRequestIdentity(), r.gcReviewIdentity(), r.itemIdentity(), r.artifactIdentity(), r.category(), r.failureClass(), r.affectedDomains(), path, reason, version, c, "sha256:" + ContractValues.sha256(c)); }
    /**
     * Values are labeled v0 to v12 by position, so the argument order here must match the field
     * order used in the constructor.
     */
    private static String canonical(Object... values) { StringBuilder b = new StringBuilder("gc-path-quarantine-request-v1|"); for (int i = 0; i < values.length; i++) ContractValues.appendCanonical(b, "v" + i, String.valueOf(values[i])); return b.toString(); }
}
