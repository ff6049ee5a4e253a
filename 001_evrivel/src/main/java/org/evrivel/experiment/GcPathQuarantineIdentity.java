/*
 * Content-addressed identity for a GC path quarantine. The canonical form joins nine inputs under
 * the prefix "gc-path-quarantine-v1|", and the identity is "sha256:" plus its hash. The
 * constructor rejects a null failure class and any canonicalForm or identity that does not match
 * the fields. create computes both values.
 */
package org.evrivel.experiment;

public record GcPathQuarantineIdentity(String gcRequestIdentity, String gcReviewIdentity, String itemIdentity,
                                       String category, String integrityVerificationIdentity,
                                       PostGcIntegrityFailureClass failureClass, String dependencyFacts,
                                       String reconstructionFacts, String policyVersion, String canonicalForm,
                                       String identity) {
    public GcPathQuarantineIdentity { if (failureClass == null) throw new IllegalArgumentException("failure class required");
        String c = canonical(gcRequestIdentity, gcReviewIdentity, itemIdentity, category, integrityVerificationIdentity, failureClass, dependencyFacts, reconstructionFacts, policyVersion);
        if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity)) throw new IllegalArgumentException("GC path quarantine identity mismatch"); }
    public static GcPathQuarantineIdentity create(String request, String review, String item, String category,
                                                  String verification, PostGcIntegrityFailureClass failure,
                                                  String dependency, String reconstruction, String version) {
        String c = canonical(request, review, item, category, verification, failure, dependency, reconstruction, version);
        return new GcPathQuarantineIdentity(request, review, item, category, verification, failure,
                dependency, reconstruction, version, c, "sha256:" + ContractValues.sha256(c));
    }
    private static String canonical(Object... values) {
        StringBuilder b = new StringBuilder("gc-path-quarantine-v1|");
        // Each value is labeled v0 to v8 by position and turned into text with String.valueOf, so
        // a null becomes "null". Reordering the arguments changes every identity.
        for (int i = 0; i < values.length; i++) ContractValues.appendCanonical(b, "v" + i, String.valueOf(values[i]));
        return b.toString();
    }
}
