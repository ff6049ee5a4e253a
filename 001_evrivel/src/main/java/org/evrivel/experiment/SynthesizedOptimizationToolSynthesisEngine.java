package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * Extracts reusable tool vocabulary and creates at most one new composition per pass
 * from already-trusted primitive generations. Extraction never implies execution
 * authority.
 */
public final class SynthesizedOptimizationToolSynthesisEngine {

    public enum Status {
        UPDATED,
        NO_ELIGIBLE_PATTERN,
        BLOCKED
    }

    public record Result(Status status,
                         int candidatesExamined,
                         int extracted,
                         int composed,
                         int idempotent,
                         String lastToolIdentity,
                         String detail) {}

    private final SynthesizedOptimizationToolComposer composer = new SynthesizedOptimizationToolComposer();

    private String trustedLifecyclePayloadHash = "";

    private List<String> trustedCandidateIds = List.of();

    private boolean trustedLifecycleIndexInitialized;

    public synchronized Result evaluate(
            CoherentDecisionInputSnapshot coherent,
            GeneratedCandidateRegistry.Snapshot registry,
            SynthesizedOptimizationToolStore store) {
        if (coherent == null || registry == null || store == null || !coherent.ready()) {
            return blocked("coherent synthesis inputs required");
        }
        if (registry.health().status() == GeneratedCandidateRegistry.Status.DEGRADED
                || store.snapshot().health().status()
                        == SynthesizedOptimizationToolStore.Status.DEGRADED) {
            return blocked("synthesis source degraded");
        }
        int examined = 0;
        int extracted = 0;
        int composed = 0;
        int idempotent = 0;
        String last = "";
        for (String candidateId : trustedCandidateIds(coherent)) {
            var registration = registry.registrations().get(candidateId);
            if (registration == null) {
                continue;
            }
            examined++;
            if (!eligible(registration, coherent)) {
                continue;
            }
            var lifecycle = coherent.lifecycle().candidates().get(candidateId);
            try {
                SynthesizedOptimizationTool tool = SynthesizedOptimizationTool.extracted(
                        registration.strategySpec(), registration, lifecycle, coherent);
                var append = store.append(tool);
                if (append == SynthesizedOptimizationToolStore.AppendResult.APPENDED) {
                    extracted++;
                    last = tool.toolIdentity();
                } else if (append == SynthesizedOptimizationToolStore.AppendResult.IDEMPOTENT) {
                    idempotent++;
                }
            } catch (RuntimeException ignored) {
                // A malformed or now-unsafe source cannot be promoted in this pass.
            }
        }
        SynthesizedOptimizationToolResolver.Result active =
                new SynthesizedOptimizationToolResolver()
                        .resolve(store.snapshot(), coherent, registry);
        if (active.status() == SynthesizedOptimizationToolResolver.Status.ACTIVE) {
            TreeMap<String, List<SynthesizedOptimizationTool>> compatible =
                    new TreeMap<>();
            active.activeTools().values().forEach(tool -> compatible
                    .computeIfAbsent(compositionKey(tool), ignored -> new ArrayList<>())
                    .add(tool));
            search:
            for (List<SynthesizedOptimizationTool> tools : compatible.values()) {
                tools.sort(Comparator.comparing(SynthesizedOptimizationTool::toolIdentity));
                for (int i = 0; i < tools.size(); i++) {
                    for (int j = i + 1; j < tools.size(); j++) {
                        SynthesizedOptimizationToolComposer.Result result =
                                composer.compose(tools.get(i), tools.get(j), coherent);
                        if (result.status()
                                == SynthesizedOptimizationToolComposer.Status.COMPOSED) {
                            var append = store.append(result.tool());
                            if (append
                                    == SynthesizedOptimizationToolStore.AppendResult.APPENDED) {
                                composed++;
                                last = result.tool().toolIdentity();
                                break search;
                            }
                            if (append
                                    == SynthesizedOptimizationToolStore.AppendResult.IDEMPOTENT) {
                                idempotent++;
                            }
                        }
                    }
                }
            }
        }
        if (extracted + composed > 0) {
            return new Result(Status.UPDATED, examined, extracted, composed,
                    idempotent, last, "reusable tool language updated without granting lifecycle/execution authority");
        }
        return new Result(Status.NO_ELIGIBLE_PATTERN, examined, 0, 0, idempotent,
                last, "no new repeated TRUSTED multi-primitive pattern is currently eligible");
    }

    private static String compositionKey(SynthesizedOptimizationTool tool) {
        return tool.target() + "\u0000" + tool.group() + "\u0000"
                + tool.runtimeCapability().name() + "\u0000" + tool.rollbackLevel().name();
    }

    private List<String> trustedCandidateIds(CoherentDecisionInputSnapshot coherent) {
        String lifecycleHash = coherent.sources().lifecyclePayloadHash();
        if (trustedLifecycleIndexInitialized && lifecycleHash.equals(trustedLifecyclePayloadHash)) {
            return trustedCandidateIds;
        }
        ArrayList<String> next = new ArrayList<>();
        coherent.lifecycle().candidates().forEach((candidateId, lifecycle) -> {
            if (lifecycle != null
                    && lifecycle.effectiveDisposition()
                            == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                    && lifecycle.authorityScope() != null
                    && !lifecycle.dispositionEventIds().isEmpty()) {
                next.add(candidateId);
            }
        });
        next.sort(String::compareTo);
        trustedCandidateIds = List.copyOf(next);
        trustedLifecyclePayloadHash = lifecycleHash;
        trustedLifecycleIndexInitialized = true;
        return trustedCandidateIds;
    }

    private static boolean eligible(GeneratedCandidateRegistration registration,
            CoherentDecisionInputSnapshot coherent) {
        if (registration == null || registration.strategySpec() == null) {
            return false;
        }
        StrategySpec spec = registration.strategySpec();
        if (spec.primitives().size() < 2
                || spec.lineage().generation() <= 0
                || spec.safety() == null
                || spec.rollback() == null
                || spec.rollback().level() == StrategySpec.RollbackLevel.UNSUPPORTED
                || !new StrategySpecValidator().validate(spec).valid()) {
            return false;
        }
        String candidateId = registration.candidate().candidateId().value();
        var lifecycle = coherent.lifecycle().candidates().get(candidateId);
        var knowledge = coherent.knowledge().candidates().get(candidateId);
        return lifecycle != null
                && lifecycle.effectiveDisposition()
                        == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                && lifecycle.authorityScope() != null
                && !lifecycle.dispositionEventIds().isEmpty()
                && knowledge != null
                && SynthesizedOptimizationToolResolver.stable(knowledge.global());
    }

    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, 0, 0, 0, 0, "", detail);
    }
}
