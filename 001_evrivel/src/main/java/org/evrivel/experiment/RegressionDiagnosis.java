/*
 * Holds a regression diagnosis for one candidate as a value that carries proof of its own content:
 * a fixed-order canonical text of the fields and a "sha256:" identity over that text. create()
 * derives both from the raw inputs. The compact constructor normalizes the fields, rebuilds the
 * canonical text and rejects any record whose stored text or identity differs. Both paths
 * therefore have to normalize in the same way.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

public record RegressionDiagnosis(
        int schemaVersion,
        CandidateId candidateId,
        String strategySpecIdentity,
        SortedSet<String> previousGoodEvidence,
        String regressionEvidence,
        String failingContext,
        String lastKnownGoodContext,
        String environmentalDelta,
        String suspectedTransformation,
        String safetyCorrectnessStatus,
        Confidence confidence,
        String canonicalForm,
        String identity) {
    /**
     * The constructor accepts only this version. canonical() writes the literal "1" under
     * "schema", so changing this constant alone leaves the canonical text as it is.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * canonical() writes the constant's name(), so renaming a constant changes the identity of
     * every diagnosis that uses it.
     */
    public enum Confidence { INSUFFICIENT, SUFFICIENT }
    public RegressionDiagnosis {
        // These three are checked before canonical() runs, because canonical() dereferences both
        // candidateId and confidence.
        if (schemaVersion != SCHEMA_VERSION || candidateId == null || confidence == null) {
            throw new IllegalArgumentException("complete diagnosis required");
        }
        strategySpecIdentity = ContractValues.requireText(strategySpecIdentity, "strategySpecIdentity");
        // The evidence is copied into a sorted, unmodifiable set, so input order and duplicates do
        // not affect identity. For example, ["b", "a", "a"] becomes {a, b}.
        previousGoodEvidence = immutable(previousGoodEvidence);
        regressionEvidence = ContractValues.requireText(regressionEvidence, "regressionEvidence");
        failingContext = ContractValues.requireText(failingContext, "failingContext");
        lastKnownGoodContext = ContractValues.requireText(lastKnownGoodContext, "lastKnownGoodContext");
        // Null and "" are one value here: create() hashes "" for a null delta, and this line makes
        // the stored field agree with that hash.
        environmentalDelta = environmentalDelta == null ? "" : environmentalDelta;
        suspectedTransformation = suspectedTransformation == null ? "" : suspectedTransformation;
        safetyCorrectnessStatus = ContractValues.requireText(safetyCorrectnessStatus, "safetyCorrectnessStatus");
        // The canonical text is recomputed from the normalized fields and not taken on trust, so a
        // record rebuilt from stored data with any edited field fails the check below.
        String expected = canonical(candidateId, strategySpecIdentity, previousGoodEvidence,
                regressionEvidence, failingContext, lastKnownGoodContext, environmentalDelta,
                suspectedTransformation, safetyCorrectnessStatus, confidence);
        // The identity is the "sha256:" prefix followed by ContractValues.sha256 of the canonical
        // text, which is the same formula create() uses.
        if (!expected.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
            throw new IllegalArgumentException("diagnosis identity mismatch");
        }
    }
    /**
     * A null candidate or confidence fails inside canonical() with a NullPointerException, before
     * the constructor's IllegalArgumentException check is reached.
     */
    public static RegressionDiagnosis create(
            CandidateId candidate,
            String strategySpec,
            Collection<String> previousGood,
            String regressionEvidence,
            String failingContext,
            String lastKnownGoodContext,
            String environmentalDelta,
            String suspectedTransformation,
            String safetyStatus,
            Confidence confidence) {
        SortedSet<String> good = immutable(previousGood);
        // The null-to-"" mapping here must match the constructor's, or the stored canonical form
        // would not equal the recomputed one.
        String envelope = canonical(candidate, strategySpec, good, regressionEvidence,
                failingContext, lastKnownGoodContext, environmentalDelta == null ? "" : environmentalDelta,
                suspectedTransformation == null ? "" : suspectedTransformation,
                safetyStatus, confidence);
        // The raw delta and transformation are passed through, and the constructor maps null to ""
        // in the same way as the envelope.
        return new RegressionDiagnosis(SCHEMA_VERSION, candidate, strategySpec, good,
                regressionEvidence, failingContext, lastKnownGoodContext, environmentalDelta,
                suspectedTransformation, safetyStatus, confidence, envelope,
                "sha256:" + ContractValues.sha256(envelope));
    }
    private static String canonical(
            CandidateId candidate,
            String strategy,
            Collection<String> previousGood,
            String regressionEvidence,
            String failingContext,
            String lastKnownGoodContext,
            String delta,
            String transformation,
            String safety,
            Confidence confidence) {
        StringBuilder output = new StringBuilder(512);
        ContractValues.appendCanonical(output, "schema", "1");
        ContractValues.appendCanonical(output, "candidate", candidate.value());
        ContractValues.appendCanonical(output, "spec", strategy);
        // Evidence entries are written in the collection's iteration order, and both callers pass
        // the sorted set. With two entries {a, b}, "previousGood" is written twice, first for a
        // and then for b.
        previousGood.forEach(value -> ContractValues.appendCanonical(output, "previousGood", value));
        ContractValues.appendCanonical(output, "regression", regressionEvidence);
        ContractValues.appendCanonical(output, "failingContext", failingContext);
        ContractValues.appendCanonical(output, "lastGoodContext", lastKnownGoodContext);
        ContractValues.appendCanonical(output, "environmentalDelta", delta);
        ContractValues.appendCanonical(output, "transformation", transformation);
        ContractValues.appendCanonical(output, "safetyCorrectness", safety);
        ContractValues.appendCanonical(output, "confidence", confidence.name());
        return output.toString();
    }
    /**
     * A null collection gives an empty set. A null element makes TreeSet's natural ordering throw
     * a NullPointerException.
     */
    private static SortedSet<String> immutable(Collection<String> values) {
        TreeSet<String> copy = new TreeSet<>();
        if (values != null) {
            copy.addAll(values);
        }
        return Collections.unmodifiableSortedSet(copy);
    }
}
