/*
 * Checks that a production semantic verifier result belongs to the current experiment observation,
 * the expected physical vector and the expected environment, and turns it into an experiment-side
 * Snapshot. A missing result or any binding mismatch gives an unavailable NOT_VERIFIED snapshot
 * that carries the reason. A matching result keeps its own verdict and gets a source tag plus a
 * checks string listing every identity it was matched on, so the verdict can be traced to the
 * exact evidence.
 */
package org.evrivel.experiment;

import org.evrivel.FbbProductionSemanticVerifier;
import org.evrivel.PhysicalVectorSpec;

/** Converts experiment-local observation to the production verifier evidence reference; it fabricates no semantic verdict. */
public final class FbbExperimentSemanticEvidence {
    /**
     * All four strings must be non-null, so callers pass "" rather than null when there is no
     * failure text; available is true only for PASS and FAIL.
     */
    public record Snapshot(SemanticVerdict verdict, String source, String checks, boolean available, String failure) {
        public Snapshot {
            if (verdict == null || source == null || checks == null || failure == null)
                throw new IllegalArgumentException("complete semantic snapshot required");
        }
    }
    private FbbExperimentSemanticEvidence() {}
    public static Snapshot evaluate(FbbProductionSemanticVerifier.VerificationResult result,
            ExperimentRuntimeObservation current, PhysicalVectorSpec expectedVector, String expectedEnvironmentIdentity) {
        // Missing caller inputs are treated as programming errors and throw, while a missing
        // verifier result is a normal outcome reported as unavailable.
        if (current == null || expectedVector == null || expectedEnvironmentIdentity == null) throw new IllegalArgumentException("current observation/vector/environment required");
        if (result == null) return unavailable("semantic verifier result unavailable");
        // An empty string means every binding check passed; otherwise it holds the first failing
        // reason.
        String mismatch = bindingMismatch(result, current, expectedVector, expectedEnvironmentIdentity);
        if (!mismatch.isEmpty()) return unavailable(mismatch);
        String source = "FBB_PRODUCTION_SEMANTIC_VERIFIER:" + result.evidenceIdentity();
        String checks = "evidence=" + result.evidenceIdentity() + ",candidate=" + result.candidateId() + ",implementation="
            + result.implementationIdentity() + ",vector=" + result.vectorIdentity() + ",environment=" + result.environmentIdentity()
            + ",session=" + result.serverSessionId() + ",reload=" + result.reloadEpoch() + ",verificationGeneration="
            + result.verificationGeneration() + ",probeSet=" + result.probeSetIdentity() + ":" + result.probeSetVersion()
            + ",probes=" + result.passedProbeCount() + "/" + result.probeCount() + ",hook=" + result.hookAttestation();
        // A FAIL with a blank reason gets the fixed text PRODUCTION_SEMANTIC_FAIL so the failure
        // field is never empty for FAIL, and NOT_VERIFIED stays unavailable even though its
        // bindings matched.
        return switch (result.verdict()) {
            case PASS -> new Snapshot(SemanticVerdict.PASS, source, checks, true, "");
            case FAIL -> new Snapshot(SemanticVerdict.FAIL, source, checks, true, result.reason().isBlank() ? "PRODUCTION_SEMANTIC_FAIL" : result.reason());
            case NOT_VERIFIED -> new Snapshot(SemanticVerdict.NOT_VERIFIED, source, checks, false, "");
        };
    }
    /**
     * The detail goes into the checks field, not failure, and a null detail is replaced by a
     * default message.
     */
    public static Snapshot unavailable(String detail) {
        return new Snapshot(SemanticVerdict.NOT_VERIFIED, "FBB_PRODUCTION_SEMANTIC_VERIFIER_REJECTED", detail == null ? "semantic evidence unavailable" : detail, false, "");
    }
    private static String bindingMismatch(FbbProductionSemanticVerifier.VerificationResult result,
            ExperimentRuntimeObservation current, PhysicalVectorSpec expectedVector, String expectedEnvironmentIdentity) {
        // The checks run in a fixed order and the first mismatch wins, so a result with both a
        // wrong mechanism and a stale timestamp reports "mechanism mismatch".
        if (!"FBB_VARINT_VECTOR".equals(result.mechanism())) return "mechanism mismatch";
        // The expected candidate is whatever key comes first in the modern default catalog
        // entries.
        if (!CandidateCatalog.modernDefaults().entries().firstKey().equals(result.candidateId())) return "candidate mismatch";
        String implementation = "org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1";
        if (!implementation.equals(result.implementationIdentity())) return "implementation mismatch";
        if (!expectedVector.vectorIdentity().equals(result.vectorIdentity())) return "vector mismatch";
        if (result.serverSessionId() != current.serverSessionId()) return "server session changed";
        if (result.reloadEpoch() != current.reloadEpoch()) return "reload generation changed";
        // Evidence verified before the observation was captured is stale, and equal timestamps are
        // accepted.
        if (result.verifiedAtEpochMs() < current.capturedAtEpochMs()) return "semantic evidence stale";
        // A malformed expectation, meaning anything other than "sha256:" plus 64 lowercase hex
        // digits, is reported before the equality check, so it never shows up as "environment
        // binding changed".
        if (!expectedEnvironmentIdentity.matches("sha256:[0-9a-f]{64}")) return "expected environment binding unavailable";
        if (!expectedEnvironmentIdentity.equals(result.environmentIdentity())) return "environment binding changed";
        // Only a PASS must show full probe coverage and an attested hook: 5 probes, 5 passed and 0
        // failed is accepted, while 5 probes with 4 passed, or 0 probes, is rejected; FAIL and
        // NOT_VERIFIED skip this check.
        if (result.verdict() == FbbProductionSemanticVerifier.Verdict.PASS && (result.probeCount() <= 0
                || result.passedProbeCount() != result.probeCount() || result.failedProbeCount() != 0
                || result.hookAttestation() != FbbProductionSemanticVerifier.HookAttestation.ATTESTED)) return "positive semantic evidence incomplete";
        return "";
    }
}
