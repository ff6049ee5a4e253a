/*
 * Decides, fail-closed, whether an optimization may run by checking that it leaves player-chosen
 * options, requested visual fidelity and visible content untouched. Each evaluate overload runs
 * its checks in a fixed order and returns the first failing check as a BLOCKED result, so the
 * Reason reported depends on that order. The other overloads build on the single-descriptor check:
 * a vector is judged only after its descriptor passes, a tool by each descriptor the kernel
 * matches to it, and a program only after its tool passes. Every Result carries a hash identity
 * built from the policy version, the reason and a material string.
 */
package org.evrivel.experiment;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;

/**
 * Fail-closed protection policy for any executable optimization that can affect player-visible preferences.
 * <p>
 * The object is stateless. It evaluates physical drivers, physical vectors, strategies, tools and programs.
 */
public final class PlayerIntentProtectionPolicy {
    /**
     * Enters every identity hash, so changing it changes the policyIdentity of every Result even
     * for unchanged inputs.
     */
    public static final String POLICY_VERSION = "ao-player-intent-v2";

    public static final String FORBID_PLAYER_OPTIONS = "player-options-immutable";

    public static final String FORBID_VISUAL_FIDELITY = "visual-fidelity-immutable";

    public static final String FORBID_VISIBLE_CONTENT_OMISSION = "visible-content-omission-forbidden";

    /**
     * Render strategies must list this value, or the short form "visual-equivalence", among their
     * semantic invariants to pass.
     */
    public static final String REQUIRE_VISUAL_EQUIVALENCE = "visual-output-equivalence";

    /**
     * Only NONE and READ_ONLY let a driver pass the first descriptor check; UNKNOWN is treated the
     * same as a mutation.
     */
    public enum PlayerPreferenceImpact {
        NONE, READ_ONLY, MUTATES_PLAYER_SETTINGS, UNKNOWN
    }

    /**
     * For a render-related driver only INTERNAL_EQUIVALENT and USER_VISIBLE_EQUIVALENCE_VERIFIED
     * pass; NOT_VISUAL passes only when the driver is not render-related.
     */
    public enum VisualImpact {
        NOT_VISUAL, INTERNAL_EQUIVALENT, USER_VISIBLE_EQUIVALENCE_VERIFIED, FIDELITY_CHANGE, CONTENT_OMISSION, UNKNOWN
    }

    public enum Decision {
        ALLOWED, BLOCKED
    }

    /**
     * The first two values label ALLOWED results; the other eight name the check that blocked.
     */
    public enum Reason {
        KNOWN_SAFE_CAPABILITY,
        EXPLICIT_SAFE_CONTRACT,
        PLAYER_OPTIONS_MUTATION,
        VISUAL_FIDELITY_CHANGE,
        VISIBLE_CONTENT_OMISSION,
        RENDER_WITHOUT_VISUAL_EQUIVALENCE,
        PROTECTED_PHYSICAL_VECTOR,
        REVERSIBILITY_NOT_PROVEN,
        UNKNOWN_OR_UNCONTRACTED_CAPABILITY,
        MISSING_INPUT
    }

    public record Result(Decision decision, Reason reason, String policyIdentity, String detail) {
        /**
         * Rejects a missing decision or reason and passes policyIdentity through
         * ContractValues.requireText; a null detail becomes an empty string so callers can read
         * detail without a null check.
         */
        public Result {
            Objects.requireNonNull(decision, "decision");
            Objects.requireNonNull(reason, "reason");
            policyIdentity = ContractValues.requireText(policyIdentity, "policyIdentity");
            detail = detail == null ? "" : detail;
        }

        public boolean allowed() {
            return decision == Decision.ALLOWED;
        }
    }

    /**
     * Checks one driver descriptor in order: preference impact, fidelity, content omission, render
     * equivalence, reversibility, then semantic-proof binding. A null descriptor blocks with empty
     * material, so all such results share one identity.
     */
    public Result evaluate(PhysicalInterventionDriver.Descriptor descriptor) {
        if (descriptor == null) {
            return blocked(Reason.MISSING_INPUT, "physical driver descriptor unavailable", "");
        }
        if (descriptor.playerPreferenceImpact() == PlayerPreferenceImpact.MUTATES_PLAYER_SETTINGS
                || descriptor.playerPreferenceImpact() == PlayerPreferenceImpact.UNKNOWN) {
            return blocked(Reason.PLAYER_OPTIONS_MUTATION,
                    "physical driver may mutate or cannot prove preservation of player-selected options",
                    descriptor.driverIdentity());
        }
        // Tested before content omission, so an UNKNOWN visual impact is reported as a fidelity
        // change.
        if (descriptor.visualImpact() == VisualImpact.FIDELITY_CHANGE
                || descriptor.visualImpact() == VisualImpact.UNKNOWN) {
            return blocked(Reason.VISUAL_FIDELITY_CHANGE, "physical driver may alter requested visual fidelity",
                    descriptor.driverIdentity());
        }
        if (descriptor.visualImpact() == VisualImpact.CONTENT_OMISSION) {
            return blocked(Reason.VISIBLE_CONTENT_OMISSION,
                    "physical driver may omit legitimate visible content",
                    descriptor.driverIdentity());
        }
        // A render-related driver that reaches here can only have NOT_VISUAL impact, since
        // FIDELITY_CHANGE, UNKNOWN and CONTENT_OMISSION already returned, and it still needs one
        // of the two equivalence values.
        if (descriptor.renderRelated()
                && descriptor.visualImpact() != VisualImpact.INTERNAL_EQUIVALENT
                && descriptor.visualImpact() != VisualImpact.USER_VISIBLE_EQUIVALENCE_VERIFIED) {
            return blocked(Reason.RENDER_WITHOUT_VISUAL_EQUIVALENCE,
                    "render driver lacks an explicit visual-equivalence contract", descriptor.driverIdentity());
        }
        // Exact readback, exact restart recovery and a rollback level other than UNSUPPORTED must
        // all hold; any single failure blocks.
        if (!descriptor.exactReadbackRequired()
                || !descriptor.restartRecoveryExact()
                || descriptor.rollbackLevel() == StrategySpec.RollbackLevel.UNSUPPORTED) {
            return blocked(Reason.REVERSIBILITY_NOT_PROVEN,
                    "generated physical driver lacks exact readback/recovery/rollback",
                    descriptor.driverIdentity());
        }
        // An EXTERNAL_BOUND_GUARD proof mode is accepted only together with the one hard-coded
        // implementation key; other proof modes skip this check.
        if (descriptor.semanticProofMode()
                == PhysicalInterventionDriver.SemanticProofMode.EXTERNAL_BOUND_GUARD
                && !"org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
                        .equals(descriptor.implementationKey())) {
            return blocked(Reason.UNKNOWN_OR_UNCONTRACTED_CAPABILITY,
                    "external semantic guard is only bound for the historical FBB driver; general drivers require driver-bound semantic proof",
                    descriptor.driverIdentity());
        }
        // Passing drivers are labelled KNOWN_SAFE_CAPABILITY when their key is that hard-coded one
        // and EXPLICIT_SAFE_CONTRACT otherwise; the label also changes the identity hash.
        return allowed("org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
                        .equals(descriptor.implementationKey())
                ? Reason.KNOWN_SAFE_CAPABILITY
                : Reason.EXPLICIT_SAFE_CONTRACT, descriptor.driverIdentity());
    }

    /**
     * A descriptor block is returned unchanged, so its reason and identity take precedence over
     * any vector problem.
     */
    public Result evaluate(PhysicalInterventionDriver.Descriptor descriptor, Map<String, String> physicalVector) {
        Result descriptorResult = evaluate(descriptor);
        if (!descriptorResult.allowed()) {
            return descriptorResult;
        }
        // An absent or empty vector blocks rather than passing with nothing to check.
        if (physicalVector == null || physicalVector.isEmpty()) {
            return blocked(Reason.UNKNOWN_OR_UNCONTRACTED_CAPABILITY, "physical vector unavailable",
                    descriptor.driverIdentity());
        }
        // Blocks on the first protected key in the map's iteration order and puts that key into
        // the material, so different offending keys yield different identities.
        for (String key : physicalVector.keySet()) {
            if (looksLikeProtectedPlayerOption(key)) {
                return blocked(Reason.PROTECTED_PHYSICAL_VECTOR,
                        "physical vector addresses a protected player option: " + key,
                        descriptor.driverIdentity() + "|" + key);
            }
        }
        // Keeps the descriptor's allowed reason but hashes a "|vector" material, so the identity
        // differs from that of the bare descriptor check.
        return allowed(descriptorResult.reason(), descriptor.driverIdentity() + "|vector");
    }

    /**
     * Strategy checks run in order: complete inputs, exact binding, reversibility, protected
     * vector keys, then render rules. This overload does not read the impact enums; whether a
     * strategy is render-related is inferred by isRenderRelated from its strings.
     */
    public Result evaluate(StrategySpec spec) {
        if (spec == null || spec.binding() == null || spec.safety() == null || spec.rollback() == null) {
            return blocked(Reason.MISSING_INPUT, "strategy/binding/safety/rollback unavailable", "");
        }
        if (spec.binding().state() != StrategySpec.BindingState.BOUND) {
            return blocked(Reason.UNKNOWN_OR_UNCONTRACTED_CAPABILITY,
                    "only an exact bound implementation can cross the player-intent boundary", spec.identity().value());
        }
        // Reversible state, exact readback, a rollback level other than UNSUPPORTED and rollback
        // verification are all required; any one missing blocks.
        if (!spec.safety().reversibleStateRequired()
                || !spec.safety().exactReadbackRequired()
                || spec.rollback().level() == StrategySpec.RollbackLevel.UNSUPPORTED
                || !spec.rollback().verificationRequired()) {
            return blocked(Reason.REVERSIBILITY_NOT_PROVEN,
                    "strategy does not require reversible state, exact readback and verified rollback",
                    spec.identity().value());
        }
        for (String key : spec.binding().physicalVector().keySet()) {
            if (looksLikeProtectedPlayerOption(key)) {
                return blocked(Reason.PROTECTED_PHYSICAL_VECTOR,
                        "strategy physical vector addresses protected player option: " + key,
                        spec.identity().value() + "|" + key);
            }
        }
        // Runs after the vector check, so a render strategy that also touches a protected option
        // reports PROTECTED_PHYSICAL_VECTOR.
        if (isRenderRelated(spec)) {
            if (!spec.safety().semanticInvariants().contains(REQUIRE_VISUAL_EQUIVALENCE)
                    && !spec.safety().semanticInvariants().contains("visual-equivalence")) {
                return blocked(Reason.RENDER_WITHOUT_VISUAL_EQUIVALENCE,
                        "render strategy lacks visual-output-equivalence semantic invariant", spec.identity().value());
            }
            // Either of these two entries in forbiddenEffects blocks a render strategy, reported
            // as VISUAL_FIDELITY_CHANGE.
            if (spec.safety().forbiddenEffects().contains("allow-visual-fidelity-change")
                    || spec.safety().forbiddenEffects().contains("allow-visible-content-omission")) {
                return blocked(Reason.VISUAL_FIDELITY_CHANGE,
                        "render strategy contains an incompatible visual safety declaration", spec.identity().value());
            }
        }
        return allowed("org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
                        .equals(spec.binding().implementationKey())
                ? Reason.KNOWN_SAFE_CAPABILITY
                : Reason.EXPLICIT_SAFE_CONTRACT, spec.identity().value());
    }

    /**
     * A tool passes only when the kernel maps it to at least one capability and each descriptor
     * the kernel matches to it passes the single-descriptor check; the first failing result is
     * returned as is. With no matching descriptors the loop does nothing and the tool is allowed.
     */
    public Result evaluate(SynthesizedOptimizationTool tool, GeneratedCapabilityKernel kernel) {
        if (tool == null || kernel == null) {
            return blocked(Reason.MISSING_INPUT, "tool/kernel unavailable", "");
        }
        SortedSet<String> capabilities = kernel.capabilitiesFor(tool);
        if (capabilities.isEmpty()) {
            return blocked(Reason.UNKNOWN_OR_UNCONTRACTED_CAPABILITY,
                    "tool has no currently registered policy-safe executable capability", tool.toolIdentity());
        }
        for (PhysicalInterventionDriver.Descriptor descriptor : kernel.matchingDriverDescriptors(tool)) {
            Result result = evaluate(descriptor);
            if (!result.allowed()) {
                return result;
            }
        }
        return allowed(Reason.EXPLICIT_SAFE_CONTRACT, tool.toolIdentity());
    }

    public Result evaluate(GeneratedMiniOptimizerProgram program, SynthesizedOptimizationTool tool,
            GeneratedCapabilityKernel kernel) {
        if (program == null || tool == null || kernel == null) {
            return blocked(Reason.MISSING_INPUT, "program/tool/kernel unavailable", "");
        }
        Result toolResult = evaluate(tool, kernel);
        if (!toolResult.allowed()) {
            return toolResult;
        }
        // The program must declare exactly the kernel's current capability set for the tool: one
        // identity missing or extra blocks, so a program built against an earlier mapping is
        // refused.
        if (!program.requiredCapabilityIdentities().equals(kernel.capabilitiesFor(tool))) {
            return blocked(Reason.UNKNOWN_OR_UNCONTRACTED_CAPABILITY,
                    "program capability set differs from current policy-safe kernel mapping",
                    program.programIdentity());
        }
        return allowed(Reason.EXPLICIT_SAFE_CONTRACT, program.programIdentity());
    }

    /**
     * A strategy is render-related if its target, group, scope, any allowed mechanism or any
     * primitive kind contains a render keyword.
     */
    private static boolean isRenderRelated(StrategySpec spec) {
        if (containsRender(spec.target()) || containsRender(spec.group()) || containsRender(spec.scope())) {
            return true;
        }
        for (String mechanism : spec.safety().allowedMechanisms()) {
            if (containsRender(mechanism)) {
                return true;
            }
        }
        for (StrategySpec.Primitive primitive : spec.primitives()) {
            if (containsRender(primitive.kind().value())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive substring test, so keywords also match inside longer words: "dataModel"
     * lowercases to "datamodel", contains "model" and counts as render-related. Null counts as not
     * render-related.
     */
    private static boolean containsRender(String value) {
        if (value == null) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.contains("render")
                || lower.contains("shader")
                || lower.contains("visual")
                || lower.contains("texture")
                || lower.contains("model")
                || lower.contains("framebuffer");
    }

    /**
     * Normalizes before matching so spelling variants collide: "Render_Distance" becomes
     * "renderdistance" and "options.fov" becomes "optionsfov", both protected. A null key counts
     * as protected.
     */
    private static boolean looksLikeProtectedPlayerOption(String key) {
        if (key == null) {
            return true;
        }
        String normalized = key.toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(".", "");
        // Substring matches, so short fragments such as "fov" or "clouds" protect any key
        // containing them; the one prefix rule is a key starting with "options".
        return normalized.contains("renderdistance")
                || normalized.contains("simulationdistance")
                || normalized.contains("graphicsmode")
                || normalized.contains("graphicsquality")
                || normalized.contains("resolution")
                || normalized.contains("fullscreen")
                || normalized.contains("vsync")
                || normalized.contains("frameratelimit")
                || normalized.contains("fpscap")
                || normalized.contains("mipmap")
                || normalized.contains("particles")
                || normalized.contains("clouds")
                || normalized.contains("entitydistance")
                || normalized.contains("biomeblend")
                || normalized.contains("fov")
                || normalized.contains("guiscale")
                || normalized.contains("shaderselection")
                || normalized.contains("shaderenabled")
                || normalized.contains("resourcepackselection")
                || normalized.contains("soundvolume")
                || normalized.contains("keybind")
                || normalized.contains("playeroption")
                || normalized.startsWith("options");
    }

    /**
     * Every allowed result carries the same fixed detail text; only reason and material vary
     * between them.
     */
    private static Result allowed(Reason reason, String material) {
        return new Result(Decision.ALLOWED, reason, identity(reason, material),
                "player options, requested visual fidelity and visible content are invariant");
    }

    private static Result blocked(Reason reason, String detail, String material) {
        return new Result(Decision.BLOCKED, reason, identity(reason, material), detail);
    }

    /**
     * Hashes a canonical encoding of policy version, reason name and material, with a null
     * material encoded as an empty string. Detail is not hashed, so results with equal reason and
     * material share an identity even when their details differ.
     */
    private static String identity(Reason reason, String material) {
        StringBuilder out = new StringBuilder();
        ContractValues.appendCanonical(out, "policy", POLICY_VERSION);
        ContractValues.appendCanonical(out, "reason", reason.name());
        ContractValues.appendCanonical(out, "material", material == null ? "" : material);
        return "player-intent-policy:sha256:" + ContractValues.sha256(out.toString());
    }
}
