/*
 * Holds the facts for a GC review of one item, and checks its own identity. The constructor
 * rebuilds the canonical form from the retention facts identity, the approved classification
 * identity, the item identity and the sixteen flags. It rejects the instance unless both
 * canonicalForm and the "sha256:" identity match. capture derives item presence from the
 * classification entries and computes the form and identity, so it yields an instance that passes
 * this check. Direct construction passes only with matching strings.
 */
package org.evrivel.experiment;

public record SupersededParentGcReviewFacts(
        SupersededParentRetentionFacts retentionFacts,
        String approvedClassificationIdentity, GcReviewItemIdentity item,
        boolean itemPresentInClassification, boolean ownershipExact,
        boolean reconstructionRecipePresent, boolean reconstructionInputsCurrent,
        boolean soleRequiredCopy, boolean authoritativeConsumerDependency,
        boolean absencePreservesLifecycle, boolean absencePreservesCausalHistory,
        boolean absencePreservesLineage, boolean absencePreservesRecovery,
        boolean absencePreservesAuthority, boolean supersessionProvenanceCurrent,
        boolean quarantineProvenanceCurrent, boolean evidenceCurrent,
        boolean lineageCurrent, String canonicalForm, String identity) {
    public SupersededParentGcReviewFacts {
        // Checked first because the identity check below dereferences both values.
        if (retentionFacts == null || item == null) {
            throw new IllegalArgumentException("retention facts/item required");
        }
        // Only the identities of the retention facts and the item enter the form, not their other
        // fields. Argument position fixes each label from v0 to v17, so reordering changes every
        // identity.
        String expected = canonical(retentionFacts.identity(),
                approvedClassificationIdentity, item.identity(), itemPresentInClassification,
                ownershipExact, reconstructionRecipePresent, reconstructionInputsCurrent,
                soleRequiredCopy, authoritativeConsumerDependency, absencePreservesLifecycle,
                absencePreservesCausalHistory, absencePreservesLineage,
                absencePreservesRecovery, absencePreservesAuthority,
                supersessionProvenanceCurrent, quarantineProvenanceCurrent,
                evidenceCurrent, lineageCurrent);
        // A mismatch in either the form or its hash throws IllegalArgumentException.
        if (!expected.equals(canonicalForm)
                || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
            throw new IllegalArgumentException("GC review facts identity mismatch");
        }
    }

    public static SupersededParentGcReviewFacts capture(
            SupersededParentRetentionFacts retentionFacts, String approved,
            GcReviewItemIdentity item, boolean ownership, boolean recipe, boolean inputs,
            boolean sole, boolean consumer, boolean lifecycle, boolean causal,
            boolean lineageSafe, boolean recovery, boolean authority,
            boolean supersessionCurrent, boolean quarantineCurrent,
            boolean evidenceCurrent, boolean lineageCurrent) {
        // The item is present when some classification entry has the item's artifact identity and
        // the same category. An empty entry list gives false.
        boolean present = retentionFacts.classification().entries().stream()
                .anyMatch(entry -> entry.materialIdentity()
                        .equals(item.artifactIdentity())
                        && entry.classification() == item.category());
        String form = canonical(retentionFacts.identity(), approved, item.identity(),
                present, ownership, recipe, inputs, sole, consumer, lifecycle, causal,
                lineageSafe, recovery, authority, supersessionCurrent, quarantineCurrent,
                evidenceCurrent, lineageCurrent);
        return new SupersededParentGcReviewFacts(retentionFacts, approved, item, present,
                ownership, recipe, inputs, sole, consumer, lifecycle, causal, lineageSafe,
                recovery, authority, supersessionCurrent, quarantineCurrent, evidenceCurrent,
                lineageCurrent, form, "sha256:" + ContractValues.sha256(form));
    }

    /**
     * Each value is labelled by its position ("v0", "v1", …). String.valueOf turns a null into
     * "null", so a null approved identity still produces a form.
     */
    private static String canonical(Object... values) {
        StringBuilder b = new StringBuilder("superseded-parent-gc-review-facts-v1|");
        for (int i = 0; i < values.length; i++) {
            ContractValues.appendCanonical(b, "v" + i, String.valueOf(values[i]));
        }
        return b.toString();
    }
}
