/*
 * Fixed numeric thresholds shared by the promotion facts and policy; the class holds only
 * constants and cannot be instantiated.
 */
package org.evrivel.experiment;

/** Data-only bounded thresholds used by the pure promotion policy. */
public final class GeneratedCandidatePromotionLimits {
    /**
     * The policy compares with >=, so a limit of 1 defers as soon as one registration exists.
     */
    public static final int MAX_REGISTRATIONS_PER_OBSERVATION = 1;
    public static final int MAX_REGISTRATIONS_PER_COHERENT_GENERATION = 4;
    public static final double MIN_INFORMATION_VALUE_01 = 0.25d;
    public static final double MAX_EXPERIMENT_COST_01 = 0.75d;
    public static final int MAX_OBSERVATION_IDENTITIES = 16;
    private GeneratedCandidatePromotionLimits() {}
}
