/*
 * Pairs an executor registry with a selector and refuses construction unless the selector reports
 * using that exact registry, so every instance has already passed the check that
 * exactProductiveReference repeats.
 */
package org.evrivel.experiment;

/** Exact candidate selection and execution witnesses that must be provisioned together. */
public record CanonicalModernExecutorWiring(
        CandidateExecutorRegistry executors, ModernCandidateSelector selector) {
    public CanonicalModernExecutorWiring {
        if (executors == null || selector == null || !selector.usesExecutorRegistry(executors)) {
            throw new IllegalArgumentException("canonical selector/executor identity required");
        }
    }

    public boolean exactProductiveReference() {
        return selector.usesExecutorRegistry(executors);
    }
}
