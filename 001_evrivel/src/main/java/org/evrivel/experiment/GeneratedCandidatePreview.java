/*
 * Holds a read-only preview of a generated candidate. The constructor rejects blank text fields, a
 * null binding state and any attempt to mark the preview as productive or authority-granting.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

public record GeneratedCandidatePreview(
        String candidateId, String strategySpecIdentity,
        SortedSet<String> parentStrategyIdentities, String hypothesisIdentity,
        String transformationIdentity, StrategySpec.BindingState bindingState,
        boolean validatorValid, String safetySummary, String rollbackSummary,
        boolean productiveRegistration, boolean authorityGranted) {
    public GeneratedCandidatePreview {
        candidateId = ContractValues.requireText(candidateId, "candidateId");
        strategySpecIdentity = ContractValues.requireText(strategySpecIdentity, "strategySpecIdentity");
        // The set is copied into a new sorted set and wrapped unmodifiable, so later changes to
        // the caller's set don't reach the preview.
        parentStrategyIdentities = Collections.unmodifiableSortedSet(new TreeSet<>(parentStrategyIdentities));
        hypothesisIdentity = ContractValues.requireText(hypothesisIdentity, "hypothesisIdentity");
        transformationIdentity = ContractValues.requireText(transformationIdentity, "transformationIdentity");
        if (bindingState == null) throw new IllegalArgumentException("bindingState");
        safetySummary = ContractValues.requireText(safetySummary, "safetySummary");
        rollbackSummary = ContractValues.requireText(rollbackSummary, "rollbackSummary");
        // These flags can only be false, because a true value throws; every instance therefore
        // carries no authority.
        if (productiveRegistration || authorityGranted) throw new IllegalArgumentException("preview cannot grant authority");
    }
}
