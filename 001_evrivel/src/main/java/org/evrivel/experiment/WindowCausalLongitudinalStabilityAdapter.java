/*
 * Turns a list of durable seeds for one partition into a single longitudinal stability assessment
 * with its own SHA-256 identity. assess re-verifies every seed's hash, orders the seeds by
 * sequence, and requires one shared key and unique sequences. It then trims to the newest seeds
 * the V1 budget allows and passes their classifications to
 * RealTimeOptimizationBenchmarkLongitudinal.assessFacts. The class holds no state, so each call is
 * independent.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/** Assembles durable V2 seeds into one bounded longitudinal stability assessment. */
public final class WindowCausalLongitudinalStabilityAdapter {
    /** Assesses the longitudinal stability of the supplied seeds of one partition. */
    public Result assess(List<WindowCausalLongitudinalSeed> supplied) {
        // A null or empty list reports INSUFFICIENT_EVIDENCE, the same status as too few
        // repetitions.
        if (supplied == null || supplied.isEmpty()) {
            return out(Status.INSUFFICIENT_EVIDENCE, "modern seeds required");
        }
        // The list is copied so that sorting never reorders the caller's list.
        var seeds = new ArrayList<>(supplied);
        for (WindowCausalLongitudinalSeed seed : seeds) {
            // The hash is recomputed, so a seed still carrying the "pending" placeholder, or one
            // edited after hashing, fails here.
            if (seed == null
                    || !WindowCausalLongitudinalSeed.canonical(seed).equals(seed.identity())) {
                return out(Status.INVALID_SEED, "canonical modern seeds required");
            }
        }
        seeds.sort(Comparator.comparingLong(WindowCausalLongitudinalSeed::sequence));
        // After the ascending sort, the reference key comes from the lowest-sequence seed.
        final var key = seeds.get(0).key();
        final var sequences = new HashSet<Long>();
        for (WindowCausalLongitudinalSeed seed : seeds) {
            if (!key.equals(seed.key())) {
                return out(Status.KEY_MISMATCH, "all seeds must share exact partition");
            }
            // Key and duplicate checks share one pass, so whichever problem appears first in
            // sequence order decides the status.
            if (!sequences.add(seed.sequence())) {
                return out(Status.DUPLICATE_SEQUENCE, "duplicate partition sequence");
            }
        }
        final int maxWindows = RealTimeOptimizationBenchmarkLongitudinal.Budget.v1()
                .maxWindowsPerPartition();
        // Keep only the most recent seeds within the partition window budget.
        if (seeds.size() > maxWindows) {
            // Validation above covers every supplied seed, including those dropped here. For
            // example, with sequences 1 to 7 and a budget of 5, seeds 3 to 7 are kept.
            seeds = new ArrayList<>(seeds.subList(seeds.size() - maxWindows, seeds.size()));
        }
        final List<RealTimeOptimizationBenchmarkSignificance.Classification> classifications =
                seeds.stream().map(WindowCausalLongitudinalSeed::classification).toList();
        // Minimum repetitions come from the newest kept seed's policy; older seeds' policies are
        // not consulted.
        final int minimum = seeds.get(seeds.size() - 1).policy().minimumRepetitions();
        final var assessment = RealTimeOptimizationBenchmarkLongitudinal.assessFacts(
                key, classifications, minimum);
        final var identities = seeds.stream().map(WindowCausalLongitudinalSeed::identity).toList();
        final var ordered = seeds.stream().map(WindowCausalLongitudinalSeed::sequence).toList();
        final var identity = id(key, identities, ordered, minimum, assessment);
        // Only INSUFFICIENT_EVIDENCE passes through; every other assessment status becomes
        // ASSESSED.
        final var status = assessment.status()
                == RealTimeOptimizationBenchmarkLongitudinal.Status.INSUFFICIENT_EVIDENCE
                ? Status.INSUFFICIENT_EVIDENCE
                : Status.ASSESSED;
        return new Result(
                status,
                key,
                identities,
                ordered,
                assessment,
                identity,
                "CLOSED longitudinal stability assessed from durable seeds");
    }

    private static String id(
            RealTimeOptimizationBenchmarkLongitudinal.Key key,
            List<String> identities,
            List<Long> ordered,
            int minimum,
            Object assessment) {
        final var value = new StringBuilder(768);
        ContractValues.appendCanonical(value, "schema", "1");
        ContractValues.appendCanonical(value, "key", key.toString());
        // Seed identity and sequence are hashed per position, so the same seeds in a different
        // order would give a different identity.
        for (int index = 0; index < identities.size(); index++) {
            ContractValues.appendCanonical(value, "seed." + index, identities.get(index));
            ContractValues.appendCanonical(value, "sequence." + index, ordered.get(index).toString());
        }
        ContractValues.appendCanonical(value, "minimum", Integer.toString(minimum));
        ContractValues.appendCanonical(value, "assessment", assessment.toString());
        return "sha256:" + ContractValues.sha256(value.toString());
    }

    private static Result out(Status status, String detail) {
        // Failure results carry a null key and assessment, empty lists, and an empty identity.
        return new Result(status, null, List.of(), List.of(), null, "", detail);
    }

    /** Assessment assembly states. */
    public enum Status {
        ASSESSED,
        INSUFFICIENT_EVIDENCE,
        KEY_MISMATCH,
        DUPLICATE_SEQUENCE,
        INVALID_SEED,
        BLOCKED
    }

    /** Bounded assessment result. */
    public record Result(
            Status status,
            RealTimeOptimizationBenchmarkLongitudinal.Key key,
            List<String> orderedSeedIdentities,
            List<Long> sequences,
            RealTimeOptimizationBenchmarkLongitudinal.Assessment assessment,
            String identity,
            String detail) {
        /** Defensively copies ordered evidence identities and sequence numbers. */
        public Result {
            // List.copyOf rejects null lists and null elements, and the stored lists are
            // unmodifiable.
            orderedSeedIdentities = List.copyOf(orderedSeedIdentities);
            sequences = List.copyOf(sequences);
        }
    }
}
