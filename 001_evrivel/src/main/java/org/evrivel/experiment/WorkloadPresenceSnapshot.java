/*
 * Validates and stores the presence counts and shares produced by sampling. The constructor
 * rejects bad counts before any share is normalized. The stored shares are the values returned by
 * ContractValues.unit, not the raw arguments.
 */
package org.evrivel.experiment;

/** Workload-presence counts and shares gathered from sampling. */
public record WorkloadPresenceSnapshot(
        long exactTargetPresences,
        long groupPresences,
        long eligibleSamples,
        long roleSamples,
        double exactTargetPresenceShare01,
        double groupPresenceShare01,
        double exactTargetRecentPresenceShare01,
        double groupRecentPresenceShare01,
        double roleCpuWeightedExactPresenceProxy01,
        double roleCpuWeightedGroupPresenceProxy01,
        double trendConsistency01) {
    public WorkloadPresenceSnapshot(long exactTargetPresences, long groupPresences, long eligibleSamples,
            long roleSamples, double exactTargetPresenceShare01, double groupPresenceShare01,
            double exactTargetRecentPresenceShare01, double groupRecentPresenceShare01,
            double roleCpuWeightedExactPresenceProxy01,
            double roleCpuWeightedGroupPresenceProxy01, double trendConsistency01) {
        // This check runs first, so a negative count is reported as such rather than as exceeding
        // its denominator.
        if (exactTargetPresences < 0L || groupPresences < 0L || eligibleSamples < 0L || roleSamples < 0L) {
            throw new IllegalArgumentException("presence counts must be non-negative");
        }
        // Counts must nest so that the exact count is at most eligible, the group count is at most
        // eligible, and eligible is at most role. With 100 role samples and 80 eligible, an exact
        // count of 90 throws. The exact and group counts are never compared with each other.
        if (exactTargetPresences > eligibleSamples || groupPresences > eligibleSamples
                || eligibleSamples > roleSamples) {
            throw new IllegalArgumentException("presence counts cannot exceed their sampling denominator");
        }
        // Shares are normalized independently of the counts. Nothing requires, say,
        // exactTargetPresenceShare01 to equal exactTargetPresences divided by eligibleSamples.
        exactTargetPresenceShare01 =
                ContractValues.unit(exactTargetPresenceShare01, "exactTargetPresenceShare01");
        groupPresenceShare01 = ContractValues.unit(groupPresenceShare01, "groupPresenceShare01");
        exactTargetRecentPresenceShare01 =
                ContractValues.unit(exactTargetRecentPresenceShare01, "exactTargetRecentPresenceShare01");
        groupRecentPresenceShare01 =
                ContractValues.unit(groupRecentPresenceShare01, "groupRecentPresenceShare01");
        roleCpuWeightedExactPresenceProxy01 = ContractValues.unit(
                roleCpuWeightedExactPresenceProxy01, "roleCpuWeightedExactPresenceProxy01");
        roleCpuWeightedGroupPresenceProxy01 = ContractValues.unit(
                roleCpuWeightedGroupPresenceProxy01, "roleCpuWeightedGroupPresenceProxy01");
        trendConsistency01 = ContractValues.unit(trendConsistency01, "trendConsistency01");
        // Fields are assigned from the normalized locals, so the accessors return the normalized
        // shares.
        this.exactTargetPresences = exactTargetPresences;
        this.groupPresences = groupPresences;
        this.eligibleSamples = eligibleSamples;
        this.roleSamples = roleSamples;
        this.exactTargetPresenceShare01 = exactTargetPresenceShare01;
        this.groupPresenceShare01 = groupPresenceShare01;
        this.exactTargetRecentPresenceShare01 = exactTargetRecentPresenceShare01;
        this.groupRecentPresenceShare01 = groupRecentPresenceShare01;
        this.roleCpuWeightedExactPresenceProxy01 = roleCpuWeightedExactPresenceProxy01;
        this.roleCpuWeightedGroupPresenceProxy01 = roleCpuWeightedGroupPresenceProxy01;
        this.trendConsistency01 = trendConsistency01;
    }

    /** Alias for the group recent-presence share. */
    public double recentPresenceShare01() {
        return groupRecentPresenceShare01;
    }
}
