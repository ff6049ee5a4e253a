/*
 * Merges two synthesized tools that share target, group, runtime and rollback into one tool whose
 * expansion adds at least one new primitive kind. compose runs its blocking and non-complementary
 * checks in order, builds the merged expansion, then delegates to
 * SynthesizedOptimizationTool.composed. Any runtime exception from that step becomes a BLOCKED
 * result instead of propagating.
 */
package org.evrivel.experiment;

import java.util.LinkedHashMap;
import java.util.List;

/** Composes only explicitly complementary tools on one coherent snapshot. */
public final class SynthesizedOptimizationToolComposer {

    public enum Status { COMPOSED, NOT_COMPLEMENTARY, BLOCKED }

    public record Result(
            Status status, SynthesizedOptimizationTool tool, String detail) {}

    public Result compose(
            SynthesizedOptimizationTool left,
            SynthesizedOptimizationTool right,
            CoherentDecisionInputSnapshot coherent) {
        if (left == null || right == null || coherent == null || !coherent.ready()) {
            return blocked("coherent tools required");
        }
        // Equal hashes give NOT_COMPLEMENTARY rather than BLOCKED, since nothing is wrong with the
        // inputs themselves.
        if (left.toolIdentity().equals(right.toolIdentity())) {
            return no("identical tools are not complementary");
        }
        if (!left.target().equals(right.target())
                || !left.group().equals(right.group())
                || left.runtimeCapability() != right.runtimeCapability()
                || left.rollbackLevel() != right.rollbackLevel()) {
            return blocked("tool execution contracts differ");
        }
        // Left's kinds come first, in their order, and right's new kinds are appended; for
        // example, left [a,b] and right [b,c] with an equal b give [a,b,c].
        var merged = new LinkedHashMap<String, StrategySpec.Primitive>();
        for (var primitive : left.expansion()) {
            merged.put(primitive.kind().value(), primitive);
        }
        boolean added = false;
        for (var primitive : right.expansion()) {
            var collision = merged.get(primitive.kind().value());
            if (collision != null && !collision.equals(primitive)) {
                return blocked("primitive definition conflict");
            }
            if (collision == null) {
                merged.put(primitive.kind().value(), primitive);
                added = true;
            }
        }
        // If all of right's kinds are already in left, nothing was added; more than sixteen kinds
        // would break the tool's bound. Both cases are reported as NOT_COMPLEMENTARY.
        if (!added || merged.size() > 16) {
            return no("composition adds no new bounded primitive");
        }
        try {
            return new Result(
                    Status.COMPOSED,
                    SynthesizedOptimizationTool.composed(
                            left, right, List.copyOf(merged.values()), coherent),
                    "composed tool is descriptive; every application remains subject "
                            + "to normal candidate lifecycle");
        } catch (RuntimeException invalid) {
            // Only the exception's class name is reported, not its message.
            return blocked("composed tool invalid: " + invalid.getClass().getSimpleName());
        }
    }

    private static Result no(String detail) {
        return new Result(Status.NOT_COMPLEMENTARY, null, detail);
    }

    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, null, detail);
    }
}
