package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Decides whether a recorded burden observation still matches the current runtime facts. evaluate
 * blocks when the observation, the complete current facts or the policy version is missing.
 * Otherwise it collects structural mismatch axes, and it collects drift axes only when there is no
 * mismatch. Current facts are reduced to their own hashed identity, and every outcome is built by
 * decision into a Decision whose identity hashes the policy, both identities, the status and the
 * axes. The comparability authority consumes these decisions, and the constructor forbids setting
 * any authority flag.
 */
public final class HistoricalBurdenFreshnessAuthority {
    public static final int SCHEMA_VERSION = 1;

    /**
     * CURRENT_EXACT means no mismatch and no drift, STRUCTURAL_MISMATCH means at least one
     * mismatch axis, NEEDS_REVALIDATION means only drift axes were found, and BLOCKED means the
     * inputs were incomplete.
     */
    public enum Status { CURRENT_EXACT, STRUCTURAL_MISMATCH, NEEDS_REVALIDATION, BLOCKED }
    public enum MismatchAxis { CANDIDATE, STRATEGY_SPEC, CONTEXT, RUNTIME_SIDE, IMPLEMENTATION, BINDING, PHYSICAL_VECTOR }
    public enum DriftAxis { SESSION, RELOAD_GENERATION, ENVIRONMENT, COHERENT_SOURCE, RUNTIME_PROVENANCE, EXPLICIT_DRIFT }

    public record CurrentFacts(String candidateIdentity, String strategySpecIdentity, String contextIdentity,
                               String runtimeSide, String sessionIdentity, long reloadGeneration, String environmentIdentity,
                               String coherentSourceIdentity, String implementationKey, String bindingIdentity,
                               String physicalVectorIdentity, String runtimeProvenanceIdentity) {
        /**
         * Complete means a non-negative reload generation and non-blank text in all eleven string
         * facts. Incomplete facts lead evaluate to BLOCKED.
         */
        boolean complete() {
            return reloadGeneration >= 0 && present(candidateIdentity) && present(strategySpecIdentity)
                    && present(contextIdentity) && present(runtimeSide) && present(sessionIdentity)
                    && present(environmentIdentity) && present(coherentSourceIdentity) && present(implementationKey)
                    && present(bindingIdentity) && present(physicalVectorIdentity) && present(runtimeProvenanceIdentity);
        }
        String identity() {
            final StringBuilder out = new StringBuilder(512);
            // Every value is appended under the same key "fact", so only the position identifies a
            // field, and reordering this array changes every current-facts identity. Null values
            // become empty strings so that incomplete facts on the BLOCKED path can still be
            // hashed.
            for (String value : new String[]{candidateIdentity, strategySpecIdentity, contextIdentity, runtimeSide,
                    sessionIdentity, Long.toString(reloadGeneration), environmentIdentity, coherentSourceIdentity,
                    implementationKey, bindingIdentity, physicalVectorIdentity, runtimeProvenanceIdentity}) {
                org.evrivel.experiment.ContractValues.appendCanonical(out, "fact", value == null ? "" : value);
            }
            return "sha256:" + org.evrivel.experiment.ContractValues.sha256(out.toString());
        }
    }

    public record Decision(Status status, String decisionIdentity, String observationIdentity, String currentFactsIdentity,
                           String freshnessPolicyVersion, Set<MismatchAxis> mismatchAxes, Set<DriftAxis> driftAxes,
                           String explicitDriftFactIdentity, boolean authorityGranted, boolean reuseAuthority,
                           boolean economicsAuthority, boolean executionAuthority, String detail) {
        public Decision(Status status, String decisionIdentity, String observationIdentity, String currentFactsIdentity,
                        String freshnessPolicyVersion, Set<MismatchAxis> mismatchAxes, Set<DriftAxis> driftAxes,
                        String explicitDriftFactIdentity, boolean authorityGranted, boolean reuseAuthority,
                        boolean economicsAuthority, boolean executionAuthority, String detail) {
            Objects.requireNonNull(status, "status");
            // Both axis sets are copied into unmodifiable EnumSets, with null treated as empty,
            // and any true authority flag is rejected.
            mismatchAxes = immutable(mismatchAxes, MismatchAxis.class); driftAxes = immutable(driftAxes, DriftAxis.class);
            detail = detail == null ? "" : detail;
            if (authorityGranted || reuseAuthority || economicsAuthority || executionAuthority) {
                throw new IllegalArgumentException("freshness decision cannot grant authority");
            }
            this.status = status; this.decisionIdentity = decisionIdentity; this.observationIdentity = observationIdentity;
            this.currentFactsIdentity = currentFactsIdentity; this.freshnessPolicyVersion = freshnessPolicyVersion;
            this.mismatchAxes = mismatchAxes; this.driftAxes = driftAxes; this.explicitDriftFactIdentity = explicitDriftFactIdentity;
            this.authorityGranted = authorityGranted; this.reuseAuthority = reuseAuthority;
            this.economicsAuthority = economicsAuthority; this.executionAuthority = executionAuthority;
            this.detail = detail;
        }
        private static <E extends Enum<E>> Set<E> immutable(Set<E> source, Class<E> type) {
            // The isEmpty check is needed because EnumSet.copyOf cannot infer the enum type from
            // an empty collection that is not already an EnumSet, so the empty case uses noneOf
            // with the explicit type.
            final EnumSet<E> copy = source == null || source.isEmpty() ? EnumSet.noneOf(type) : EnumSet.copyOf(source);
            return Collections.unmodifiableSet(copy);
        }
    }

    public Decision evaluate(HistoricalBurdenObservation observation, CurrentFacts current, String freshnessPolicyVersion,
                             String explicitDriftFactIdentity) {
        // A null drift fact is treated as empty. The fact is recorded in the identity exactly as
        // given, including blank text.
        final String driftFact = explicitDriftFactIdentity == null ? "" : explicitDriftFactIdentity;
        if (observation == null || current == null || !current.complete() || !present(freshnessPolicyVersion)) {
            return decision(Status.BLOCKED, observation, current, freshnessPolicyVersion, Set.of(), Set.of(), driftFact,
                    "complete observation, current facts, and policy version required");
        }
        // Each of these seven fields is compared for exact equality between the observation and
        // current facts. Current-side values are non-blank at this point because complete passed.
        final EnumSet<MismatchAxis> mismatch = EnumSet.noneOf(MismatchAxis.class);
        mismatch(mismatch, MismatchAxis.CANDIDATE, observation.candidateIdentity(), current.candidateIdentity());
        mismatch(mismatch, MismatchAxis.STRATEGY_SPEC, observation.strategySpecIdentity(), current.strategySpecIdentity());
        mismatch(mismatch, MismatchAxis.CONTEXT, observation.contextIdentity(), current.contextIdentity());
        mismatch(mismatch, MismatchAxis.RUNTIME_SIDE, observation.runtimeSide(), current.runtimeSide());
        mismatch(mismatch, MismatchAxis.IMPLEMENTATION, observation.implementationKey(), current.implementationKey());
        mismatch(mismatch, MismatchAxis.BINDING, observation.bindingIdentity(), current.bindingIdentity());
        mismatch(mismatch, MismatchAxis.PHYSICAL_VECTOR, observation.physicalVectorIdentity(), current.physicalVectorIdentity());
        // Structural mismatch returns early with an empty drift set, so drift is evaluated only
        // when the structure matches.
        if (!mismatch.isEmpty()) {
            return decision(Status.STRUCTURAL_MISMATCH, observation, current, freshnessPolicyVersion, mismatch, Set.of(),
                    driftFact, "exact structural identity mismatch");
        }
        final EnumSet<DriftAxis> drift = EnumSet.noneOf(DriftAxis.class);
        drift(drift, DriftAxis.SESSION, observation.sessionIdentity(), current.sessionIdentity());
        // For example, an observation from reload generation 3 checked against current generation
        // 4, with all else equal, gives NEEDS_REVALIDATION with the single axis RELOAD_GENERATION.
        if (observation.reloadGeneration() != current.reloadGeneration()) { drift.add(DriftAxis.RELOAD_GENERATION); }
        drift(drift, DriftAxis.ENVIRONMENT, observation.environmentIdentity(), current.environmentIdentity());
        drift(drift, DriftAxis.COHERENT_SOURCE, observation.coherentSourceIdentity(), current.coherentSourceIdentity());
        drift(drift, DriftAxis.RUNTIME_PROVENANCE, observation.provenanceIdentity(), current.runtimeProvenanceIdentity());
        // Any non-blank explicit drift fact forces revalidation even when every identity matches,
        // whereas a blank but non-empty fact adds no axis.
        if (!driftFact.isBlank()) { drift.add(DriftAxis.EXPLICIT_DRIFT); }
        final Status status = drift.isEmpty() ? Status.CURRENT_EXACT : Status.NEEDS_REVALIDATION;
        return decision(status, observation, current, freshnessPolicyVersion, Set.of(), drift, driftFact,
                status == Status.CURRENT_EXACT ? "exact current identities; no reuse authority" : "runtime drift requires revalidation");
    }

    private static Decision decision(Status status, HistoricalBurdenObservation observation, CurrentFacts current,
                                     String policy, Set<MismatchAxis> mismatch, Set<DriftAxis> drift, String driftFact,
                                     String detail) {
        final String observationId = observation == null ? "" : observation.observationIdentity();
        final String currentId = current == null ? "" : current.identity();
        // The policy is normalized here, not in evaluate, because the BLOCKED path can arrive with
        // a null policy.
        final String safePolicy = policy == null ? "" : policy;
        final StringBuilder out = new StringBuilder(768);
        org.evrivel.experiment.ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
        org.evrivel.experiment.ContractValues.appendCanonical(out, "policy", safePolicy);
        org.evrivel.experiment.ContractValues.appendCanonical(out, "observation", observationId);
        org.evrivel.experiment.ContractValues.appendCanonical(out, "current", currentId);
        org.evrivel.experiment.ContractValues.appendCanonical(out, "status", status.name());
        // Axes are sorted by enum order before appending, so the identity is the same whatever Set
        // implementation the caller passed. The mismatch and drift entries are distinguished by
        // their keys.
        mismatch.stream().sorted().forEach(v -> org.evrivel.experiment.ContractValues.appendCanonical(out, "mismatch", v.name()));
        drift.stream().sorted().forEach(v -> org.evrivel.experiment.ContractValues.appendCanonical(out, "drift", v.name()));
        org.evrivel.experiment.ContractValues.appendCanonical(out, "explicitDrift", driftFact);
        // The detail text is excluded from the identity, so only status, inputs and axes determine
        // the identity.
        final String id = "sha256:" + org.evrivel.experiment.ContractValues.sha256(out.toString());
        return new Decision(status, id, observationId, currentId, safePolicy, mismatch, drift, driftFact,
                false, false, false, false, detail);
    }
    /**
     * The observation value is the receiver of equals, so it must be non-null.
     */
    private static void mismatch(Set<MismatchAxis> out, MismatchAxis axis, String left, String right) { if (!left.equals(right)) { out.add(axis); } }
    private static void drift(Set<DriftAxis> out, DriftAxis axis, String left, String right) { if (!left.equals(right)) { out.add(axis); } }
    private static boolean present(String value) { return value != null && !value.isBlank(); }
}
