/*
 * Builds and checks a hash-sealed record of the server runtime state seen at the start and end of
 * a surveillance window. ObservationPoint.capture copies counters from an
 * ExperimentRuntimeObservation and takes tick timings from a ServerTickSnapshot only for the exact
 * last tick sequence. create checks both points against the open Window and then builds the
 * payload. Each record's constructor rebuilds its canonical text and rejects the instance unless
 * the stored canonical form and its "sha256:" hash match, so values must come from capture or
 * create. closeBindingHash then seals the end point together with the payload hash.
 */
package org.evrivel.experiment;

import org.evrivel.observation.ServerTickSample;
import org.evrivel.observation.ServerTickSnapshot;

public record SurveillanceRuntimeObservationPayload(String windowIdentity, String ownerIdentity,
                String definitionIdentity, long leaseGeneration, String openBindingHash, String candidateId,
                String registrationIdentity, String context, String runtimeSide, String scopeIdentity,
                long serverSessionId, long reloadEpoch, String runtimeIdentity, String observedTarget,
                ObservationPoint startObservation, ObservationPoint endObservation, String canonicalForm,
                String canonicalPayloadHash) {
    /**
     * Tells a measured tick metric apart from one for which no matching tick sample was found.
     */
    public enum Availability {
        OBSERVED,
        UNAVAILABLE
    }

    /**
     * A non-negative metric with a unit; the constructor enforces a strict shape for each
     * availability so that the canonical text fully describes the value.
     */
    public record LongObservation(Availability availability, long value, String unit, String sourceIdentity) {
        public LongObservation {
            if (availability == null)
                throw new IllegalArgumentException("availability required");
            unit = ContractValues.requireText(unit, "metric unit");
            // A null source becomes empty so the checks below and the canonical text never see
            // null.
            sourceIdentity = sourceIdentity == null ? "" : sourceIdentity;
            // An unavailable metric must be exactly value 0 with an empty source, as unavailable()
            // builds it. appendMetric writes no value for UNAVAILABLE, so a nonzero value here
            // would be lost from the hash.
            if (availability == Availability.UNAVAILABLE) {
                if (value != 0L || !sourceIdentity.isEmpty())
                    throw new IllegalArgumentException("unavailable metric cannot carry a value/source");
            } else {
                // An observed metric needs a non-blank source identity, and its value may be zero
                // but not negative.
                ContractValues.requireText(sourceIdentity, "observed metric sourceIdentity");
                if (value < 0L)
                    throw new IllegalArgumentException("observed metric must be non-negative");
            }
        }

        public static LongObservation observed(long value, String unit, String sourceIdentity) {
            return new LongObservation(Availability.OBSERVED, value, unit, sourceIdentity);
        }

        /**
         * The value is fixed at 0 and the source is empty, which are the only values the
         * constructor accepts for UNAVAILABLE.
         */
        public static LongObservation unavailable(String unit) {
            return new LongObservation(Availability.UNAVAILABLE, 0L, unit, "");
        }
    }

    /**
     * The runtime state at one server tick, sealed by canonicalForm and identity, which must equal
     * canonicalPoint over the other fields and its "sha256:" hash.
     */
    public record ObservationPoint(long serverSessionId, long reloadEpoch, long serverTickSequence,
                    boolean lifecycleActive, String worldIdentity, String dimension, int playerCount, String context,
                    String runtimeIdentity, String observedTarget,
                    LongObservation forgeServerTickSpanNs,
                    LongObservation minecraftServerTickDurationNs, String canonicalForm, String identity) {
        public ObservationPoint {
            // A session id of 0 or below is rejected, while the reload epoch, tick sequence and
            // player count may be zero.
            if (serverSessionId <= 0L || reloadEpoch < 0L || serverTickSequence < 0L || playerCount < 0) {
                throw new IllegalArgumentException("invalid runtime observation counters");
            }
            // Optional text is turned into an empty string before hashing, so null and "" give the
            // same canonical form and identity.
            worldIdentity = worldIdentity == null ? "" : worldIdentity;
            dimension = dimension == null ? "" : dimension;
            context = ContractValues.requireText(context, "observation context");
            runtimeIdentity = ContractValues.requireText(runtimeIdentity, "observation runtimeIdentity");
            observedTarget = observedTarget == null ? "" : observedTarget;
            if (forgeServerTickSpanNs == null || minecraftServerTickDurationNs == null) {
                throw new IllegalArgumentException("explicit metric availability required");
            }
            // The canonical text is rebuilt from the normalized fields. If canonicalForm or
            // identity differ in any way, even when they were built from the raw values before
            // null normalization, construction fails.
            String expected = canonicalPoint(serverSessionId, reloadEpoch, serverTickSequence, lifecycleActive,
                    worldIdentity, dimension, playerCount, context, runtimeIdentity, observedTarget,
                    forgeServerTickSpanNs, minecraftServerTickDurationNs);
            if (!expected.equals(canonicalForm)
                    || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
                throw new IllegalArgumentException("surveillance observation point mismatch");
            }
        }

        /**
         * Metrics are observed only when the snapshot is from the runtime's session and holds a
         * sample whose sequence equals the runtime's last tick sequence. In every other case both
         * metrics stay unavailable, and the point is still built.
         */
        public static ObservationPoint capture(ExperimentRuntimeObservation runtime, String context,
                        String runtimeIdentity, String observedTarget, ServerTickSnapshot snapshot) {
            if (runtime == null)
                throw new IllegalArgumentException("runtime observation required");
            // These defaults remain in place when the snapshot is null, belongs to another
            // session, or lacks the exact sample.
            LongObservation forge = LongObservation.unavailable("ns");
            LongObservation minecraft = LongObservation.unavailable("ns");
            if (snapshot != null && snapshot.sessionId() == runtime.serverSessionId()) {
                // Only an exact sequence match counts, and the first one wins. For example, if the
                // last tick is 42 and the snapshot only holds samples 40 and 41, both metrics are
                // reported unavailable rather than taken from a nearby tick.
                ServerTickSample exact = snapshot.samples().stream()
                                .filter(sample -> sample.sequence() == runtime.lastServerTickSequence())
                                .findFirst().orElse(null);
                if (exact != null) {
                    // Both metrics share one source identity, which hashes the whole sample, so
                    // the source points to that exact tick record.
                    String sampleIdentity = sampleIdentity(exact);
                    forge = LongObservation.observed(exact.forgeServerTickEventSpanNs(), "ns", sampleIdentity);
                    minecraft = LongObservation.observed(exact.minecraftRecordedServerTickDurationNs(), "ns",
                                    sampleIdentity);
                }
            }
            // The canonical text and hash are computed here with the same function the constructor
            // uses, so the constructor's check passes for captured points.
            String canonical = canonicalPoint(runtime.serverSessionId(), runtime.reloadEpoch(),
                            runtime.lastServerTickSequence(), runtime.lifecycleActive(), runtime.worldIdentity(),
                            runtime.dimension(), runtime.playerCount(), context, runtimeIdentity, observedTarget,
                            forge, minecraft);
            return new ObservationPoint(runtime.serverSessionId(), runtime.reloadEpoch(),
                            runtime.lastServerTickSequence(), runtime.lifecycleActive(), runtime.worldIdentity(),
                            runtime.dimension(), runtime.playerCount(), context, runtimeIdentity, observedTarget,
                            forge, minecraft, canonical, "sha256:" + ContractValues.sha256(canonical));
        }

        /**
         * True only for a live lifecycle whose session, reload epoch, context, runtime identity
         * and observed target all equal the window's. World, dimension, player count and metrics
         * are not compared.
         */
        public boolean matches(SurveillanceObservationWindowStateMachine.Window window) {
            return window != null && lifecycleActive && serverSessionId == window.serverSessionId()
                            && reloadEpoch == window.reloadEpoch()
                            && context.equals(window.context())
                            && runtimeIdentity.equals(window.runtimeIdentity())
                            && observedTarget.equals(window.observedTarget());
        }
    }

    /**
     * Validates a payload that pairs one window's binding with two observation points, then checks
     * the stored canonical form and hash against a rebuild.
     */
    public SurveillanceRuntimeObservationPayload {
        windowIdentity = ContractValues.requireText(windowIdentity, "windowIdentity");
        ownerIdentity = ContractValues.requireText(ownerIdentity, "ownerIdentity");
        definitionIdentity = ContractValues.requireText(definitionIdentity, "definitionIdentity");
        openBindingHash = ContractValues.requireText(openBindingHash, "openBindingHash");
        candidateId = ContractValues.requireText(candidateId, "candidateId");
        registrationIdentity = ContractValues.requireText(registrationIdentity, "registrationIdentity");
        context = ContractValues.requireText(context, "context");
        runtimeSide = ContractValues.requireText(runtimeSide, "runtimeSide");
        scopeIdentity = ContractValues.requireText(scopeIdentity, "scopeIdentity");
        runtimeIdentity = ContractValues.requireText(runtimeIdentity, "runtimeIdentity");
        // The observed target is normalized the same way ObservationPoint does it, so the equality
        // checks against the points below compare like with like.
        observedTarget = observedTarget == null ? "" : observedTarget;
        // A lease generation of 0 is allowed, but a session id must be positive.
        if (leaseGeneration < 0L || serverSessionId <= 0L || reloadEpoch < 0L
                        || startObservation == null || endObservation == null) {
            throw new IllegalArgumentException("complete surveillance payload required");
        }
        // The end must come from a strictly later tick. For example, start 10 with end 10 is
        // rejected, and start 10 with end 11 passes.
        if (endObservation.serverTickSequence() <= startObservation.serverTickSequence()) {
            throw new IllegalArgumentException("later distinct observation required");
        }
        // sameBinding ties the two points together, and comparing the start point to the payload's
        // own fields then pins both points to this binding. Lifecycle state is not checked here;
        // create checks it through ObservationPoint.matches.
        if (!sameBinding(startObservation, endObservation)
                        || startObservation.serverSessionId() != serverSessionId
                        || startObservation.reloadEpoch() != reloadEpoch
                        || !startObservation.context().equals(context)
                        || !startObservation.runtimeIdentity().equals(runtimeIdentity)
                        || !startObservation.observedTarget().equals(observedTarget)) {
            throw new IllegalArgumentException("surveillance payload runtime binding drift");
        }
        // The point hashes enter through their identity strings, so changing either point changes
        // the payload hash.
        String expected = canonicalPayload(windowIdentity, ownerIdentity, definitionIdentity, leaseGeneration,
                        openBindingHash, candidateId, registrationIdentity, context, runtimeSide, scopeIdentity,
                        serverSessionId, reloadEpoch, runtimeIdentity, observedTarget,
                        startObservation, endObservation);
        if (!expected.equals(canonicalForm)
                        || !("sha256:" + ContractValues.sha256(expected)).equals(canonicalPayloadHash)) {
            throw new IllegalArgumentException("surveillance runtime payload mismatch");
        }
    }

    /**
     * Both points must match the window, which also requires each of them to be lifecycle-active.
     * Tick ordering is not checked here; the constructor rejects an end that is not later than the
     * start.
     */
    public static SurveillanceRuntimeObservationPayload create(SurveillanceObservationWindowStateMachine.Window window,
                    ObservationPoint start, ObservationPoint end) {
        if (window == null || start == null || end == null
                        || !start.matches(window) || !end.matches(window)) {
            throw new IllegalArgumentException("exact open window observations required");
        }
        // The canonical text is built from the window's values in the same order the constructor
        // uses, so the rebuilt text matches.
        String canonical = canonicalPayload(window.identity(), window.ownerIdentity(),
                        window.definitionIdentity(), window.leaseGeneration(), window.openBindingHash(),
                        window.candidateId(), window.registrationIdentity(), window.context(),
                        window.runtimeSide(), window.scopeIdentity(), window.serverSessionId(),
                        window.reloadEpoch(), window.runtimeIdentity(), window.observedTarget(), start, end);
        return new SurveillanceRuntimeObservationPayload(window.identity(), window.ownerIdentity(),
                        window.definitionIdentity(), window.leaseGeneration(), window.openBindingHash(),
                        window.candidateId(), window.registrationIdentity(), window.context(),
                        window.runtimeSide(), window.scopeIdentity(), window.serverSessionId(),
                        window.reloadEpoch(), window.runtimeIdentity(), window.observedTarget(),
                        start, end, canonical, "sha256:" + ContractValues.sha256(canonical));
    }

    /**
     * Re-checks every binding field against the window and also requires both stored points to
     * still match it, including being lifecycle-active.
     */
    public boolean matches(SurveillanceObservationWindowStateMachine.Window window) {
        return window != null && windowIdentity.equals(window.identity())
                        && ownerIdentity.equals(window.ownerIdentity())
                        && definitionIdentity.equals(window.definitionIdentity())
                        && leaseGeneration == window.leaseGeneration()
                        && openBindingHash.equals(window.openBindingHash())
                        && candidateId.equals(window.candidateId())
                        && registrationIdentity.equals(window.registrationIdentity())
                        && context.equals(window.context())
                        && runtimeSide.equals(window.runtimeSide())
                        && scopeIdentity.equals(window.scopeIdentity())
                        && serverSessionId == window.serverSessionId()
                        && reloadEpoch == window.reloadEpoch()
                        && runtimeIdentity.equals(window.runtimeIdentity())
                        && observedTarget.equals(window.observedTarget())
                        && startObservation.matches(window) && endObservation.matches(window);
    }

    /**
     * Hashed under its own prefix, so this value can never equal a payload or point hash. It
     * covers the end point and the payload hash, and the payload hash already includes the start
     * point's identity.
     */
    public String closeBindingHash() {
        StringBuilder out = new StringBuilder("natural-surveillance-close-binding-v1|");
        ContractValues.appendCanonical(out, "window", windowIdentity);
        ContractValues.appendCanonical(out, "owner", ownerIdentity);
        ContractValues.appendCanonical(out, "leaseGeneration", Long.toString(leaseGeneration));
        ContractValues.appendCanonical(out, "runtimeIdentity", runtimeIdentity);
        ContractValues.appendCanonical(out, "endObservation", endObservation.identity());
        ContractValues.appendCanonical(out, "payload", canonicalPayloadHash);
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Compares only binding fields; tick sequence, world, players and metrics may differ between
     * the two points.
     */
    private static boolean sameBinding(ObservationPoint a, ObservationPoint b) {
        return a.serverSessionId() == b.serverSessionId() && a.reloadEpoch() == b.reloadEpoch()
                        && a.context().equals(b.context())
                        && a.runtimeIdentity().equals(b.runtimeIdentity())
                        && a.observedTarget().equals(b.observedTarget());
    }

    /**
     * Hashes every sample field under a versioned prefix. For example, two samples with equal
     * spans but different event timestamps still get different source identities.
     */
    private static String sampleIdentity(ServerTickSample sample) {
        StringBuilder out = new StringBuilder("surveillance-server-tick-sample-v1|");
        ContractValues.appendCanonical(out, "session", Long.toString(sample.sessionId()));
        ContractValues.appendCanonical(out, "sequence", Long.toString(sample.sequence()));
        ContractValues.appendCanonical(out, "tickCount", Integer.toString(sample.tickCount()));
        ContractValues.appendCanonical(out, "eventStartNs", Long.toString(sample.eventStartNs()));
        ContractValues.appendCanonical(out, "eventEndNs", Long.toString(sample.eventEndNs()));
        ContractValues.appendCanonical(out, "forgeSpanNs",
                        Long.toString(sample.forgeServerTickEventSpanNs()));
        ContractValues.appendCanonical(out, "minecraftDurationNs",
                        Long.toString(sample.minecraftRecordedServerTickDurationNs()));
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * The prefix, keys and field order all feed the identity, so reordering or renaming any entry
     * changes every point hash and makes stored points fail the constructor check.
     */
    private static String canonicalPoint(long session, long reload, long sequence, boolean active, String world,
                    String dimension, int players, String context, String runtimeIdentity,
                    String observedTarget, LongObservation forge, LongObservation minecraft) {
        StringBuilder out = new StringBuilder("surveillance-runtime-observation-point-v1|");
        ContractValues.appendCanonical(out, "session", Long.toString(session));
        ContractValues.appendCanonical(out, "reload", Long.toString(reload));
        ContractValues.appendCanonical(out, "sequence", Long.toString(sequence));
        ContractValues.appendCanonical(out, "active", Boolean.toString(active));
        ContractValues.appendCanonical(out, "world", world);
        ContractValues.appendCanonical(out, "dimension", dimension);
        ContractValues.appendCanonical(out, "players", Integer.toString(players));
        ContractValues.appendCanonical(out, "context", context);
        ContractValues.appendCanonical(out, "runtimeIdentity", runtimeIdentity);
        ContractValues.appendCanonical(out, "observedTarget", observedTarget);
        appendMetric(out, "forgeServerTickSpanNs", forge);
        appendMetric(out, "minecraftServerTickDurationNs", minecraft);
        return out.toString();
    }

    /**
     * The points appear only as their identity hashes; each point's own constructor has already
     * checked that identity against its full canonical form.
     */
    private static String canonicalPayload(String window, String owner, String definition, long leaseGeneration,
                    String openBinding, String candidate, String registration, String context, String side,
                    String scope, long session, long reload, String runtimeIdentity, String target,
                    ObservationPoint start, ObservationPoint end) {
        StringBuilder out = new StringBuilder("surveillance-runtime-observation-payload-v1|");
        ContractValues.appendCanonical(out, "window", window);
        ContractValues.appendCanonical(out, "owner", owner);
        ContractValues.appendCanonical(out, "definition", definition);
        ContractValues.appendCanonical(out, "leaseGeneration", Long.toString(leaseGeneration));
        ContractValues.appendCanonical(out, "openBinding", openBinding);
        ContractValues.appendCanonical(out, "candidate", candidate);
        ContractValues.appendCanonical(out, "registration", registration);
        ContractValues.appendCanonical(out, "context", context);
        ContractValues.appendCanonical(out, "runtimeSide", side);
        ContractValues.appendCanonical(out, "scope", scope);
        ContractValues.appendCanonical(out, "session", Long.toString(session));
        ContractValues.appendCanonical(out, "reload", Long.toString(reload));
        ContractValues.appendCanonical(out, "runtimeIdentity", runtimeIdentity);
        ContractValues.appendCanonical(out, "observedTarget", target);
        ContractValues.appendCanonical(out, "startObservation", start.identity());
        ContractValues.appendCanonical(out, "endObservation", end.identity());
        return out.toString();
    }

    /**
     * Writes four keyed entries per metric. An UNAVAILABLE metric with unit "ns" gives
     * availability UNAVAILABLE, unit ns, an empty value and an empty source, so it can never be
     * read as a measured 0.
     */
    private static void appendMetric(StringBuilder out, String key, LongObservation value) {
        ContractValues.appendCanonical(out, key + ".availability", value.availability().name());
        ContractValues.appendCanonical(out, key + ".unit", value.unit());
        ContractValues.appendCanonical(out, key + ".value",
                        value.availability() == Availability.OBSERVED
                                        ? Long.toString(value.value())
                                        : "");
        ContractValues.appendCanonical(out, key + ".source", value.sourceIdentity());
    }
}
