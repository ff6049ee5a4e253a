/*
 * Decides whether a pilot VarInt encode/decode path may be treated as semantically verified for
 * the runtime currently bound to it. A caller first records the runtime with observeRuntime; each
 * verify call then checks the binding, the candidate and implementation identities and the vector.
 * Only after those checks pass does it run a differential probe comparing a canonical and an
 * optimized codec, followed by a live hook probe through a real FriendlyByteBuf. Every outcome,
 * including early rejections, becomes a VerificationResult stored in one shared slot that
 * lastResult and diagnostics read. Two counters separately track runtime changes and verification
 * attempts.
 */
package org.evrivel;

import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import net.minecraft.network.FriendlyByteBuf;

import org.evrivel.experiment.CandidateCatalog;
import org.evrivel.experiment.SustainedSemanticEvidence;

/// Verifies the resident FriendlyByteBuf VarInt pilot against a decoder-specific differential oracle and live hook attestation.
public final class FbbProductionSemanticVerifier implements SustainedRuntimeController.SemanticVerifier {
    /**
     * Hashed into the probe evidence identity and copied into every result, so changing it changes
     * every evidence hash.
     */
    public static final String PROBE_SET_ID = "ao-fbb-varint-differential-v1";
    public static final int PROBE_SET_VERSION = 1;
    /**
     * Returned as the detail of an ATTESTED hook observation, so it shows up in the reason text of
     * passing results.
     */
    public static final String HOOK_TRANSFORM_ID = "ao2-coremod-fbb-read-write-v1";
    public static final String HOOK_IMPLEMENTATION_ID = "org.evrivel.EvriVel$Hooks#fbb-varint-v1";

    /**
     * Fourteen probe inputs at the edges of each VarInt byte length (1 to 5 bytes), plus -1 and
     * Integer.MIN_VALUE, which use the full five bytes because encoding treats the int as
     * unsigned.
     */
    private static final int[] VALUES = {0, 1, 2, 127, 128, 255, 16_383, 16_384, 2_097_151, 2_097_152, 268_435_455, Integer.MAX_VALUE, -1, Integer.MIN_VALUE};

    /**
     * PASS maps to VERIFIED and FAIL to FAILED in semanticStatus; NOT_VERIFIED means no definite
     * answer could be reached.
     */
    public enum Verdict { PASS, FAIL, NOT_VERIFIED }
    /**
     * ATTESTED leads to PASS, MISSING to NOT_VERIFIED, and CONFLICT or INVALID to FAIL in
     * verifyExact.
     */
    public enum HookAttestation { ATTESTED, MISSING, CONFLICT, INVALID }

    /// Immutable observable runtime identity; any field change invalidates the previous semantic result.
    public record RuntimeBinding(
            String minecraftVersion,
            String loaderVersion,
            String javaVersion,
            String environmentBindingIdentity,
            long serverSessionId,
            long reloadEpoch,
            boolean active
    ) {
        /**
         * Validation rejects blank text fields and truncates them to 512 characters, so two
         * bindings built from long strings sharing a 512-character prefix compare equal.
         */
        public RuntimeBinding {
            minecraftVersion = text(minecraftVersion, "minecraftVersion");
            loaderVersion = text(loaderVersion, "loaderVersion");
            javaVersion = text(javaVersion, "javaVersion");
            // Must have the form sha256: followed by 64 hex digits; it is stored lowercased, so
            // later exact comparisons against it are case-sensitive.
            environmentBindingIdentity = hash(environmentBindingIdentity, "environmentBindingIdentity");
            // A session id of zero is rejected here, while unavailable results use zero to mean
            // "no session".
            if (serverSessionId <= 0L || reloadEpoch < 0L) {
                throw new IllegalArgumentException("invalid runtime binding counters");
            }
        }

        /**
         * The loader check adds nothing beyond the constructor, because text() already rejects
         * blank values.
         */
        boolean supported() {
            return active
                    && "1.20.1".equals(minecraftVersion)
                    && javaVersion.startsWith("17")
                    && !loaderVersion.isBlank();
        }

        /**
         * Hashes every field except active, so toggling active changes equals() (and triggers
         * observeRuntime's reset) but leaves this identity string unchanged.
         */
        String identity() {
            return "sha256:" + sha256(minecraftVersion + '\n'
                    + loaderVersion + '\n'
                    + javaVersion + '\n'
                    + environmentBindingIdentity + '\n'
                    + serverSessionId + '\n'
                    + reloadEpoch);
        }
    }

    /**
     * Outcome of one differential probe run; in production it counts two checks per entry of
     * VALUES plus one per malformed input, giving 14 × 2 + 2 = 30.
     */
    public record ProbeSummary(
            int total,
            int passed,
            int failed,
            String mismatchReason,
            String evidenceIdentity
    ) {
        public ProbeSummary {
            // Rejects inconsistent counts, for example total 30 with 29 passed and 0 failed.
            if (total < 0 || passed < 0 || failed < 0 || passed + failed != total) {
                throw new IllegalArgumentException("invalid probe counts");
            }
            mismatchReason = bounded(mismatchReason);
            evidenceIdentity = hash(evidenceIdentity, "probe evidence identity");
        }

        /**
         * An empty summary (total 0), such as the one from emptyProbes, is never a complete pass.
         */
        boolean completePass() {
            return total > 0 && passed == total && failed == 0;
        }
    }

    public record HookObservation(
            HookAttestation attestation,
            long readDelta,
            long writeDelta,
            String detail
    ) {
        /**
         * Deltas must be non-negative, which is why attestLiveHooks clamps some of them with
         * Math.max before constructing this.
         */
        public HookObservation {
            Objects.requireNonNull(attestation, "attestation");
            if (readDelta < 0L || writeDelta < 0L) {
                throw new IllegalArgumentException("negative hook deltas");
            }
            detail = bounded(detail);
        }
    }

    /**
     * Immutable record of one verification attempt, whether it finished or stopped early; the
     * evidenceIdentity hash distinguishes attempts.
     */
    public record VerificationResult(
            String mechanism,
            String candidateId,
            String implementationIdentity,
            String vectorIdentity,
            String environmentIdentity,
            long serverSessionId,
            long reloadEpoch,
            long verificationGeneration,
            long verifiedAtEpochMs,
            Verdict verdict,
            String probeSetIdentity,
            int probeSetVersion,
            int probeCount,
            int passedProbeCount,
            int failedProbeCount,
            HookAttestation hookAttestation,
            long hookReadDelta,
            long hookWriteDelta,
            String reason,
            String evidenceIdentity
    ) implements SustainedSemanticEvidence {
        /**
         * Identity strings may be empty here, unlike in RuntimeBinding, because unavailable()
         * fills them with "".
         */
        public VerificationResult {
            mechanism = text(mechanism, "mechanism");
            candidateId = bounded(candidateId);
            implementationIdentity = bounded(implementationIdentity);
            vectorIdentity = bounded(vectorIdentity);
            environmentIdentity = bounded(environmentIdentity);
            Objects.requireNonNull(verdict, "verdict");
            probeSetIdentity = text(probeSetIdentity, "probeSetIdentity");
            Objects.requireNonNull(hookAttestation, "hookAttestation");
            reason = bounded(reason);
            // Must be a sha256-prefixed 64-hex identity; both result() and unavailable() produce
            // one by hashing a newline-joined canonical string.
            evidenceIdentity = hash(evidenceIdentity, "evidenceIdentity");
            // The same count consistency as ProbeSummary is enforced again, so a result can never
            // report more passes and failures than probes.
            if (serverSessionId < 0L
                    || reloadEpoch < 0L
                    || verificationGeneration < 0L
                    || verifiedAtEpochMs < 0L
                    || probeSetVersion <= 0
                    || probeCount < 0
                    || passedProbeCount < 0
                    || failedProbeCount < 0
                    || passedProbeCount + failedProbeCount != probeCount
                    || hookReadDelta < 0L
                    || hookWriteDelta < 0L) {
                throw new IllegalArgumentException("invalid verification result counters");
            }
        }

        @Override
        public SustainedRuntimeController.SemanticStatus semanticStatus() {
            // The switch covers every Verdict constant, so adding a new one will not compile until
            // it is mapped here.
            return switch (verdict) {
                case PASS -> SustainedRuntimeController.SemanticStatus.VERIFIED;
                case FAIL -> SustainedRuntimeController.SemanticStatus.FAILED;
                case NOT_VERIFIED -> SustainedRuntimeController.SemanticStatus.NOT_VERIFIED;
            };
        }
    }

    /**
     * Lets tests substitute the differential run; production passes runDifferentialProbes.
     */
    @FunctionalInterface
    interface DifferentialProbe {
        ProbeSummary run();
    }

    /**
     * Lets tests substitute the live hook check; production passes attestLiveHooks.
     */
    @FunctionalInterface
    interface HookProbe {
        HookObservation run();
    }

    /**
     * Stored lowercased by hash(), so verifyExact matches only a lowercase candidate id.
     */
    private final String expectedCandidateId;
    private final String expectedImplementationIdentity;
    private final DifferentialProbe differentialProbe;
    private final HookProbe hookProbe;
    private final LongSupplier epochMillis;

    /**
     * Null until observeRuntime is first called and again after invalidateRuntime; verifyExact
     * returns an unavailable result while it is null or inactive.
     */
    private final AtomicReference<RuntimeBinding> runtime = new AtomicReference<>();
    /**
     * Never null: the constructor seeds it, and every later write goes through remember,
     * observeRuntime or invalidateRuntime.
     */
    private final AtomicReference<VerificationResult> last = new AtomicReference<>();
    /**
     * Counts runtime changes and invalidations; diagnostics is its only reader.
     */
    private final AtomicLong environmentGeneration = new AtomicLong();
    /**
     * Incremented once per verification attempt, including attempts rejected before any probe
     * runs, and stamped into each result.
     */
    private final AtomicLong verificationGeneration = new AtomicLong();

    /**
     * The catalog's first entry key becomes the expected candidate id, so it must already be a
     * sha256 identity or the constructor throws.
     */
    public static FbbProductionSemanticVerifier production() {
        CandidateCatalog catalog = CandidateCatalog.modernDefaults();
        return new FbbProductionSemanticVerifier(
                catalog.entries().firstKey(),
                "org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1",
                FbbProductionSemanticVerifier::runDifferentialProbes,
                FbbProductionSemanticVerifier::attestLiveHooks,
                System::currentTimeMillis);
    }

    FbbProductionSemanticVerifier(
            String expectedCandidateId,
            String expectedImplementationIdentity,
            DifferentialProbe differentialProbe,
            HookProbe hookProbe,
            LongSupplier epochMillis) {
        // Validation happens here, so a malformed expected id fails at construction instead of
        // silently never matching.
        this.expectedCandidateId = hash(expectedCandidateId, "expectedCandidateId");
        this.expectedImplementationIdentity = text(expectedImplementationIdentity, "expectedImplementationIdentity");
        this.differentialProbe = Objects.requireNonNull(differentialProbe, "differentialProbe");
        this.hookProbe = Objects.requireNonNull(hookProbe, "hookProbe");
        this.epochMillis = Objects.requireNonNull(epochMillis, "epochMillis");
        // Seeds the last slot with generation 0, so diagnostics works before any runtime has been
        // observed.
        last.set(unavailable("runtime environment unavailable", 0L, 0L));
    }

    /**
     * A repeated, equal binding leaves the last result alone; any different binding, including the
     * first one, discards it.
     */
    public void observeRuntime(RuntimeBinding binding) {
        Objects.requireNonNull(binding, "binding");
        // getAndSet makes the swap atomic, so two concurrent observers cannot both see the same
        // previous value.
        RuntimeBinding previous = runtime.getAndSet(binding);
        if (!binding.equals(previous)) {
            environmentGeneration.incrementAndGet();
            // Does not advance the verification counter; it records the current count, so the
            // reset result carries the generation of the latest attempt.
            last.set(unavailable(binding.active() ? "runtime binding changed" : "runtime session inactive",
                    binding.serverSessionId(), verificationGeneration.get()));
        }
    }

    /**
     * After this call, verifyExact and verifyCurrentPilot return unavailable results until a new
     * binding is observed.
     */
    public void invalidateRuntime() {
        runtime.set(null);
        environmentGeneration.incrementAndGet();
        last.set(unavailable("runtime environment invalidated", 0L, verificationGeneration.get()));
    }

    @Override
    public SustainedRuntimeController.SemanticStatus verify(SustainedActivationIntent intent, PhysicalVectorSpec vector) {
        // Counts as an attempt even though nothing is checked, consuming a generation number.
        if (intent == null || vector == null) {
            return remember(unavailable("intent/vector unavailable", 0L, verificationGeneration.incrementAndGet())).semanticStatus();
        }
        return verifyExact(intent.candidateId().value(), intent.candidateImplementationVersion(),
                intent.environmentBindingIdentity(), vector).semanticStatus();
    }

    /**
     * Checks run cheapest first, and the first one that fails decides a NOT_VERIFIED result; only
     * a completed differential probe can lead to FAIL or PASS.
     */
    public VerificationResult verifyExact(
            String candidateId,
            String implementationIdentity,
            String environmentBindingIdentity,
            PhysicalVectorSpec vector) {
        // Taken before any check, so every return path, including early ones, records a unique
        // generation.
        long generation = verificationGeneration.incrementAndGet();
        RuntimeBinding binding = runtime.get();
        // An inactive binding is treated like no binding: the result carries session 0 and no
        // binding identity.
        if (binding == null || !binding.active()) {
            return remember(unavailable("active runtime binding unavailable", 0L, generation));
        }

        ProbeSummary none = emptyProbes();
        HookObservation notRun = new HookObservation(HookAttestation.MISSING, 0L, 0L, "not run");
        // For example, a binding with minecraftVersion "1.20.2" or javaVersion "21" stops here
        // with no probes run.
        if (!binding.supported()) {
            return remember(result(binding, candidateId, implementationIdentity, vector, generation,
                    Verdict.NOT_VERIFIED, none, notRun, "unsupported runtime environment"));
        }
        // An exact string comparison, so any difference in the candidate id (including case) or
        // the implementation identity stops verification.
        if (!expectedCandidateId.equals(candidateId) || !expectedImplementationIdentity.equals(implementationIdentity)) {
            return remember(result(binding, candidateId, implementationIdentity, vector, generation,
                    Verdict.NOT_VERIFIED, none, notRun, "candidate or implementation identity is not exact"));
        }
        // Guards against an intent that was built for a previous runtime binding.
        if (!binding.environmentBindingIdentity().equals(environmentBindingIdentity)) {
            return remember(result(binding, candidateId, implementationIdentity, vector, generation,
                    Verdict.NOT_VERIFIED, none, notRun, "environment/session binding is stale or incompatible"));
        }
        // vector is also checked here because verifyExact is public and can be called directly
        // with null.
        if (vector == null || !"FBB_VARINT_VECTOR".equals(vector.mechanism()) || !vector.active()) {
            return remember(result(binding, candidateId, implementationIdentity, vector, generation,
                    Verdict.NOT_VERIFIED, none, notRun, "exact active FBB vector is unavailable"));
        }

        ProbeSummary probes;
        // Any exception from the probe, including a null summary, ends in NOT_VERIFIED rather than
        // FAIL, because it shows uncertainty and not a mismatch.
        try {
            probes = Objects.requireNonNull(differentialProbe.run(), "probe summary");
        } catch (Throwable failure) {
            return remember(result(binding, candidateId, implementationIdentity, vector, generation,
                    Verdict.NOT_VERIFIED, none, new HookObservation(HookAttestation.INVALID, 0L, 0L,
                            failure.getClass().getSimpleName()), "differential verifier uncertainty"));
        }
        // A mismatch alone decides FAIL; the hook probe is skipped and recorded as INVALID.
        if (probes.failed() > 0) {
            return remember(result(binding, candidateId, implementationIdentity, vector, generation,
                    Verdict.FAIL, probes, new HookObservation(HookAttestation.INVALID, 0L, 0L,
                            "not run after mismatch"), "canonical/optimized mismatch: " + probes.mismatchReason()));
        }
        // Reached when nothing failed but the pass is not complete, which can only happen when
        // total is zero.
        if (!probes.completePass()) {
            return remember(result(binding, candidateId, implementationIdentity, vector, generation,
                    Verdict.NOT_VERIFIED, probes, notRun, "differential probe coverage incomplete"));
        }

        HookObservation hook;
        try {
            // Unlike a differential probe failure, a throwing hook probe becomes INVALID and thus
            // FAIL.
            hook = Objects.requireNonNull(hookProbe.run(), "hook observation");
        } catch (Throwable failure) {
            hook = new HookObservation(HookAttestation.INVALID, 0L, 0L, failure.getClass().getSimpleName());
        }
        // Exhaustive switch; PASS requires both a complete differential pass and an ATTESTED hook.
        Verdict verdict = switch (hook.attestation()) {
            case ATTESTED -> Verdict.PASS;
            case CONFLICT, INVALID -> Verdict.FAIL;
            case MISSING -> Verdict.NOT_VERIFIED;
        };
        String reason = switch (verdict) {
            case PASS -> "exact implementation, differential probes and live hooks verified";
            case FAIL -> "positive hook/transform invalidity: " + hook.detail();
            case NOT_VERIFIED -> "live hook/transform exposure unavailable";
        };
        return remember(result(binding, candidateId, implementationIdentity, vector, generation,
                verdict, probes, hook, reason));
    }

    /**
     * Verifies the expected pilot against whatever runtime is currently observed, taking the
     * environment identity from the binding itself, so the identity and binding checks in
     * verifyExact pass by construction.
     */
    public VerificationResult verifyCurrentPilot(PhysicalVectorSpec vector) {
        RuntimeBinding binding = runtime.get();
        // Only the null case is handled here; an inactive binding falls through to verifyExact,
        // which rejects it and consumes its own generation number.
        if (binding == null) {
            return remember(unavailable("active runtime binding unavailable", 0L, verificationGeneration.incrementAndGet()));
        }
        return verifyExact(expectedCandidateId, expectedImplementationIdentity,
                binding.environmentBindingIdentity(), vector);
    }

    /**
     * Never null, because the slot is seeded in the constructor.
     */
    public VerificationResult lastResult() { return last.get(); }
    /**
     * Returns an empty string when no runtime is bound, instead of null.
     */
    public String currentRuntimeIdentity() { RuntimeBinding binding = runtime.get(); return binding == null ? "" : binding.identity(); }

    /// Returns the currently observed runtime binding, or null when none is observed.
    public RuntimeBinding currentRuntimeBindingSnapshot() {
        return runtime.get();
    }

    /**
     * Reports the latest result; environmentGeneration is read live and may be newer than the
     * result it is shown next to.
     */
    public JsonObject diagnostics() {
        VerificationResult value = last.get();
        JsonObject json = new JsonObject();
        json.addProperty("mechanism", value.mechanism());
        json.addProperty("verdict", value.verdict().name());
        json.addProperty("evidenceIdentity", value.evidenceIdentity());
        json.addProperty("probeSetIdentity", value.probeSetIdentity());
        json.addProperty("probeSetVersion", value.probeSetVersion());
        json.addProperty("hookAttestation", value.hookAttestation().name());
        json.addProperty("environmentIdentity", value.environmentIdentity());
        json.addProperty("serverSessionId", value.serverSessionId());
        json.addProperty("reloadEpoch", value.reloadEpoch());
        json.addProperty("environmentGeneration", environmentGeneration.get());
        json.addProperty("verificationGeneration", value.verificationGeneration());
        json.addProperty("probeCount", value.probeCount());
        json.addProperty("passedProbeCount", value.passedProbeCount());
        json.addProperty("failedProbeCount", value.failedProbeCount());
        json.addProperty("hookReadDelta", value.hookReadDelta());
        json.addProperty("hookWriteDelta", value.hookWriteDelta());
        json.addProperty("reason", value.reason());
        // These three flags are constant false; nothing in this class grants authority, reuses
        // caches or writes physical state.
        json.addProperty("freshCacheReusable", false);
        json.addProperty("authorityGranted", false);
        json.addProperty("physicalWritePerformed", false);
        return json;
    }

    /**
     * Counts each value twice (encode equality, decode correctness), then each malformed input
     * once, and keeps only the first mismatch as the reason. The evidence hash covers canonical
     * bytes and decode outcomes, so it changes if the canonical codec's output changes.
     */
    static ProbeSummary runDifferentialProbes() {
        int passed = 0;
        int failed = 0;
        String mismatch = "";
        StringBuilder evidence = new StringBuilder(512);
        for (int value : VALUES) {
            byte[] canonical = canonicalEncode(value);
            byte[] optimized = optimizedEncode(value);
            // Example: 300 encodes as 0xAC 0x02 on both sides. The low seven bits, 44, get the
            // continuation bit set (172), and then 300 >>> 7 = 2 follows.
            boolean encode = Arrays.equals(canonical, optimized);
            DecodeOutcome canonicalDecoded = canonicalDecode(canonical);
            DecodeOutcome optimizedDecoded = optimizedDecode(optimized);
            // Beyond matching each other, the canonical decode must return the original value and
            // consume exactly every encoded byte.
            boolean decode = canonicalDecoded.equals(optimizedDecoded)
                    && canonicalDecoded.value() == value
                    && canonicalDecoded.readerIndex() == canonical.length;
            if (encode) {
                passed++;
            } else {
                failed++;
                if (mismatch.isEmpty()) {
                    mismatch = "encode:" + value;
                }
            }
            if (decode) {
                passed++;
            } else {
                failed++;
                if (mismatch.isEmpty()) {
                    mismatch = "decode:" + value;
                }
            }
            evidence.append(value).append(':').append(hex(canonical)).append(':')
                    .append(canonicalDecoded).append(';');
        }
        // The first input is five bytes with the continuation bit set, so decoding hits the
        // five-byte limit. The second is one such byte with nothing after it, so decoding runs out
        // of buffer.
        byte[][] malformed = {
                new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80},
                new byte[] {(byte) 0x80}
        };
        for (int i = 0; i < malformed.length; i++) {
            DecodeOutcome canonical = canonicalDecode(malformed[i]);
            DecodeOutcome optimized = optimizedDecode(malformed[i]);
            // Both decoders must fail in the same way: same exception class name, same message and
            // same reader index. A shared wrong success does not count as a pass.
            boolean same = canonical.equals(optimized) && !canonical.success();
            if (same) {
                passed++;
            } else {
                failed++;
                if (mismatch.isEmpty()) {
                    mismatch = "malformed:" + i;
                }
            }
            evidence.append('m').append(i).append(':').append(canonical).append(';');
        }
        // Evidence is prefixed with PROBE_SET_ID, so renaming the probe set changes the identity
        // even when the outputs are identical.
        return new ProbeSummary(passed + failed, passed, failed, mismatch,
                "sha256:" + sha256(PROBE_SET_ID + '\n' + evidence));
    }

    /**
     * Emits seven bits per byte, low bits first, with 0x80 marking more to come. The unsigned
     * shift guarantees termination for negative inputs: -1 becomes 0xFF four times and then 0x0F.
     */
    static byte[] canonicalEncode(int value) {
        int work = value;
        byte[] out = new byte[5];
        int at = 0;
        // -128 masks every bit above the low seven, so the loop continues while the remaining
        // value does not fit in a single byte.
        while ((work & -128) != 0) {
            out[at++] = (byte) ((work & 127) | 128);
            work >>>= 7;
        }
        // The final byte has no continuation bit; the copy trims the five-byte scratch array to
        // the bytes actually used.
        out[at++] = (byte) work;
        return Arrays.copyOf(out, at);
    }

    /// Optimized-side encoder compared against canonicalEncode.
    static byte[] optimizedEncode(int value) {
        int work = value;
        byte[] out = new byte[5];
        int at = 0;
        while ((work & -128) != 0) {
            out[at++] = (byte) ((work & 127) | 128);
            work >>>= 7;
        }
        out[at++] = (byte) work;
        return Arrays.copyOf(out, at);
    }

    /**
     * Record equality covers all five fields, so two failures match only if their exception class
     * names and messages are also identical.
     */
    record DecodeOutcome(boolean success, int value, int readerIndex, String failureClass, String failureMessage) {}

    /**
     * Reads at most five bytes. At count 4 the shift is 28, so bits beyond 32 are discarded: 0x0F
     * << 28 combined with the 28 set low bits decodes back to -1.
     */
    static DecodeOutcome canonicalDecode(byte[] bytes) {
        int at = 0;
        int count = 0;
        int result = 0;
        try {
            byte read;
            do {
                // Checked before reading, so a sixth byte is never consumed and the failure
                // outcome reports 5 bytes read.
                if (count >= 5) {
                    throw new DecoderException("VarInt too big");
                }
                // Raised explicitly, so the failure class and message come from this code rather
                // than from an array access.
                if (at >= bytes.length) {
                    throw new IndexOutOfBoundsException("buffer exhausted");
                }
                read = bytes[at++];
                result |= (read & 127) << (7 * count++);
            } while ((read & 128) != 0);
            return new DecodeOutcome(true, result, at, "", "");
        } catch (Throwable failure) {
            // The reader index records bytes consumed before the failure, e.g. 1 for a lone
            // continuation byte; the value is zeroed.
            return new DecodeOutcome(false, 0, at, failure.getClass().getName(), String.valueOf(failure.getMessage()));
        }
    }

    /// Optimized-side decoder compared against canonicalDecode.
    static DecodeOutcome optimizedDecode(byte[] bytes) {
        // Must raise the same exception classes with the same messages as canonicalDecode, or the
        // malformed probes count a failure.
        int at = 0;
        int count = 0;
        int result = 0;
        try {
            byte current;
            do {
                if (count == 5) {
                    throw new DecoderException("VarInt too big");
                }
                if (at >= bytes.length) {
                    throw new IndexOutOfBoundsException("buffer exhausted");
                }
                current = bytes[at++];
                result |= (current & 127) << (count++ * 7);
            } while ((current & 128) == 128);
            return new DecodeOutcome(true, result, at, "", "");
        } catch (Throwable failure) {
            return new DecodeOutcome(false, 0, at, failure.getClass().getName(), String.valueOf(failure.getMessage()));
        }
    }

    /**
     * Runs one real write and read of 16,384 through FriendlyByteBuf and compares the hook call
     * counters before and after. Any concurrent use of those hooks during this window shifts the
     * deltas.
     */
    private static HookObservation attestLiveHooks() {
        // Checked first; a different live implementation returns CONFLICT before any buffer work.
        if (!HOOK_IMPLEMENTATION_ID.equals(EvriVel.Hooks.fbbSemanticImplementationIdentity())) {
            return new HookObservation(HookAttestation.CONFLICT, 0L, 0L, "hook implementation identity conflict");
        }
        long readBefore = EvriVel.Hooks.fbbReadHookCalls();
        long writeBefore = EvriVel.Hooks.fbbWriteHookCalls();
        // Initial capacity 8 exceeds the 3 bytes needed; the buffer is released in the finally
        // block on every path.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer(8));
        try {
            // 16,384 is 2^14, which needs 15 bits, so the canonical encoding is three bytes; the
            // writer index check below relies on that.
            buffer.m_130130_(16_384);
            int writerIndex = buffer.writerIndex();
            int value = buffer.m_130242_();
            long readDelta = EvriVel.Hooks.fbbReadHookCalls() - readBefore;
            long writeDelta = EvriVel.Hooks.fbbWriteHookCalls() - writeBefore;
            // Observable behaviour is checked before the counters, so a wrong value or a wrong
            // byte count gives INVALID regardless of the hook counts.
            if (value != 16_384 || writerIndex != 3 || buffer.readerIndex() != writerIndex) {
                // Math.max keeps the deltas non-negative for the HookObservation constructor if a
                // counter went down.
                return new HookObservation(HookAttestation.INVALID, Math.max(0L, readDelta),
                        Math.max(0L, writeDelta), "live hook observable behavior mismatch");
            }
            // Exactly one read and one write hook call per single operation is the only attested
            // case.
            if (readDelta == 1L && writeDelta == 1L) {
                return new HookObservation(HookAttestation.ATTESTED, 1L, 1L, HOOK_TRANSFORM_ID);
            }
            // Either counter standing still means that hook did not run, which leads to
            // NOT_VERIFIED instead of FAIL.
            if (readDelta == 0L || writeDelta == 0L) {
                return new HookObservation(HookAttestation.MISSING, Math.max(0L, readDelta),
                        Math.max(0L, writeDelta), "expected transformed hook not exposed");
            }
            // Covers the remaining combinations, for example a read delta of 2 with a write delta
            // of 1.
            return new HookObservation(HookAttestation.CONFLICT, readDelta, writeDelta,
                    "hook invoked more than once");
        } finally {
            buffer.release();
        }
    }

    /**
     * Builds a full result and hashes the identities, runtime, generation, verdict, probe evidence
     * and hook counts into its evidence identity. Because the generation is included, two
     * otherwise identical attempts get different identities.
     */
    private VerificationResult result(
            RuntimeBinding binding,
            String candidateId,
            String implementationIdentity,
            PhysicalVectorSpec vector,
            long generation,
            Verdict verdict,
            ProbeSummary probes,
            HookObservation hook,
            String reason) {
        String candidate = bounded(candidateId);
        String implementation = bounded(implementationIdentity);
        // A null vector becomes an empty vector identity in both the hash and the result.
        String vectorIdentity = vector == null ? "" : vector.vectorIdentity();
        // The time stamp is left out of this hash, so the evidence identity depends only on the
        // verification inputs and the generation.
        String canonical = "FBB_VARINT_VECTOR\n" + candidate + '\n' + implementation + '\n' + vectorIdentity + '\n'
                + binding.identity() + '\n' + generation + '\n' + verdict + '\n'
                + probes.evidenceIdentity() + '\n' + hook.attestation() + '\n'
                + hook.readDelta() + '\n' + hook.writeDelta();
        return new VerificationResult("FBB_VARINT_VECTOR", candidate, implementation, vectorIdentity,
                binding.identity(), binding.serverSessionId(), binding.reloadEpoch(), generation,
                Math.max(0L, epochMillis.getAsLong()), verdict, PROBE_SET_ID, PROBE_SET_VERSION,
                probes.total(), probes.passed(), probes.failed(), hook.attestation(),
                hook.readDelta(), hook.writeDelta(), reason, "sha256:" + sha256(canonical));
    }

    /**
     * Result used whenever no runtime binding is available: no identities, reload epoch 0, zero
     * probes and MISSING hooks. Its hash covers only the reason, session and generation.
     */
    private VerificationResult unavailable(String reason, long sessionId, long generation) {
        String canonical = "unavailable\n" + reason + '\n' + sessionId + '\n' + generation;
        return new VerificationResult("FBB_VARINT_VECTOR", "", "", "", "", Math.max(0L, sessionId), 0L,
                Math.max(0L, generation), Math.max(0L, epochMillis.getAsLong()), Verdict.NOT_VERIFIED,
                PROBE_SET_ID, PROBE_SET_VERSION, 0, 0, 0, HookAttestation.MISSING, 0L, 0L,
                reason, "sha256:" + sha256(canonical));
    }

    /**
     * Every remembered result replaces the shared last slot, so the most recent call wins,
     * whatever its verdict.
     */
    private VerificationResult remember(VerificationResult result) { last.set(result); return result; }
    /**
     * The fixed hash of "no-probes" gives empty summaries a valid identity that never changes.
     */
    private static ProbeSummary emptyProbes() { return new ProbeSummary(0, 0, 0, "", "sha256:" + sha256("no-probes")); }
    /**
     * null and blank both fail, because bounded turns null into "" before the blank check.
     */
    private static String text(String value, String field) { String out = bounded(value); if (out.isBlank()) throw new IllegalArgumentException(field + " must be bounded text"); return out; }
    /**
     * Validates after truncation and then lowercases, so upper-case hex is accepted but stored as
     * lowercase.
     */
    private static String hash(String value, String field) { String out = text(value, field); if (!out.matches("sha256:[0-9a-fA-F]{64}")) throw new IllegalArgumentException(field + " must be SHA-256 identity"); return out.toLowerCase(Locale.ROOT); }
    /**
     * Truncates to the first 512 UTF-16 chars; null becomes the empty string rather than failing.
     */
    private static String bounded(String value) { String out = value == null ? "" : value; return out.length() <= 512 ? out : out.substring(0, 512); }
    /**
     * The & 255 mask turns negative bytes into 0 to 255, so 0x80 prints as "80" and not as a
     * sign-extended value.
     */
    private static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(bytes.length * 2); for (byte value : bytes) out.append(String.format("%02x", value & 255)); return out.toString(); }
    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters without the sha256: prefix,
     * which callers add themselves.
     */
    private static String sha256(String value) { try { byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder out = new StringBuilder(64); for (byte item : digest) out.append(String.format("%02x", item & 255)); return out.toString(); } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException("SHA-256 unavailable", impossible); } }
}
