/*
 * Folds causal learning records into a per-candidate knowledge snapshot at three levels: exact
 * contexts, targets and a candidate-wide global view. Records enter through a Builder, which drops
 * repeats of an experiment id, splits the rest by candidate id and then by a hashed key of target
 * identity and environment identity. Each ContextBuilder keeps record counts, per-session
 * directions and descriptors. On finish, every context is summarised, contexts sharing a target
 * identity are rolled up into target knowledge, and those targets are rolled up again into global
 * knowledge, with session ids gathered anew from the contexts. Sorted maps are used throughout, so
 * output order follows key order, and fixed bounds on records, candidates, contexts and targets
 * throw IllegalArgumentException when passed.
 */
package org.evrivel.experiment;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.observation.TickDurationProvenance;

/**
 * Pure, deterministic fold from valid causal learning authorities to candidate
 * knowledge evidence.
 */
public final class CandidateKnowledgeAccumulator {
    /**
     * Caps on input size; records, candidates and contexts are checked just after the new item is
     * added, so the first item that makes a count exceed its cap throws, while targets are checked
     * only at finish. MAX_CANDIDATES, for example, allows 4,096 distinct candidate ids and rejects
     * the 4,097th.
     */
    public static final int MAX_RECORDS = 1_000_000;
    public static final int MAX_CANDIDATES = 4_096;
    public static final int MAX_CONTEXTS_PER_CANDIDATE = 4_096;
    public static final int MAX_TARGETS_PER_CANDIDATE = 1_024;

    /**
     * Supplies the content hash that tells an identical repeat apart from a different record that
     * reuses the same experiment id.
     */
    private final CausalLearningRecordCodec codec = new CausalLearningRecordCodec();

    /**
     * The whole collection is checked against MAX_RECORDS before any record is folded, then one
     * Builder runs over it; repeats inside the collection are handled by the Builder, so N records
     * can yield fewer than N accepted experiments.
     */
    public CandidateKnowledgeSnapshot aggregate(Collection<CausalLearningRecord> input) {
        if (input == null) throw new IllegalArgumentException("records are required");
        if (input.size() > MAX_RECORDS) throw new IllegalArgumentException("record bound exceeded");
        Builder builder = newBuilder();
        for (CausalLearningRecord record : input) builder.accept(record);
        return builder.finish();
    }

    /**
     * Lets records be folded one at a time instead of all at once through aggregate; each call
     * gives a fresh builder with no shared state.
     */
    public Builder newBuilder() { return new Builder(); }

    /**
     * Holds all mutable state of one fold in plain TreeMaps, which are not synchronized, so a
     * builder is meant for one thread at a time.
     */
    public final class Builder {
        /**
         * Experiment id mapped to the hash of the first record seen with that id; its size is the
         * number of accepted records.
         */
        private final TreeMap<String, String> experimentHashes = new TreeMap<>();
        private final TreeMap<String, CandidateBuilder> candidates = new TreeMap<>();

        public void accept(CausalLearningRecord record) {
            if (record == null) throw new IllegalArgumentException("null causal record");
            String id = record.experimentId().value();
            String hash = codec.recordHash(record);
            // putIfAbsent keeps the first hash, so a later record with the same id is a no-op if
            // its hash matches and an error if it differs; replaying a record therefore never
            // counts it twice.
            String prior = experimentHashes.putIfAbsent(id, hash);
            if (prior != null) {
                if (!prior.equals(hash)) {
                    throw new IllegalArgumentException("conflicting ExperimentId " + id);
                }
                return;
            }
            // Tested after the new id is inserted, so the count already includes this record.
            if (experimentHashes.size() > MAX_RECORDS) {
                throw new IllegalArgumentException("record bound exceeded");
            }
            // Candidate builders are created on first sight of a candidate id and kept in a
            // TreeMap, so finish emits candidates in id order.
            CandidateBuilder candidate =
                    candidates.computeIfAbsent(record.candidateId().value(),
                            ignored -> new CandidateBuilder(record.candidateId().value()));
            if (candidates.size() > MAX_CANDIDATES) {
                throw new IllegalArgumentException("candidate bound exceeded");
            }
            candidate.add(record);
        }

        public long acceptedRecords() { return experimentHashes.size(); }

        /**
         * Only reads the candidate builders and builds fresh output maps, so calling it does not
         * reset the builder.
         */
        public CandidateKnowledgeSnapshot finish() {
            TreeMap<String, CandidateKnowledgeSnapshot.CandidateKnowledge> snapshots = new TreeMap<>();
            for (CandidateBuilder candidate : candidates.values()) {
                snapshots.put(candidate.candidateId, candidate.finish());
            }
            return new CandidateKnowledgeSnapshot(snapshots);
        }
    }

    private static final class CandidateBuilder {
        private final String candidateId;
        /**
         * Exact context key mapped to its builder; the key hashes target identity together with
         * environment identity, so records differing in either land in separate contexts.
         */
        private final TreeMap<String, ContextBuilder> contexts = new TreeMap<>();
        /**
         * Candidate descriptors by descriptor hash; the first descriptor with a given hash is kept
         * and later ones with that hash are ignored.
         */
        private final TreeMap<String, CandidateDescriptor> candidateDescriptors = new TreeMap<>();

        private CandidateBuilder(String candidateId) { this.candidateId = candidateId; }

        private void add(CausalLearningRecord record) {
            record.candidateDescriptorOptional().ifPresent(value -> candidateDescriptors
                    .putIfAbsent(value.descriptorHash(), value));
            // The constructor arguments come from the record that creates the context; later
            // records share its key and therefore its identities, but their raw target key and
            // environment hash are not compared against it.
            String contextKey = exactContextKey(record);
            contexts.computeIfAbsent(contextKey, ignored -> new ContextBuilder(contextKey,
                            targetIdentityKey(record), record.targetKey().value(),
                            record.environmentFingerprintHash()))
                    .add(record);
            // Checked after the add, so the 4,097th distinct context of one candidate throws.
            if (contexts.size() > MAX_CONTEXTS_PER_CANDIDATE) {
                throw new IllegalArgumentException("context bound exceeded for " + candidateId);
            }
        }

        /**
         * Each context is finished here for the exact map and finished again inside target(); both
         * passes read the same unchanged state and give equal results.
         */
        private CandidateKnowledgeSnapshot.CandidateKnowledge finish() {
            TreeMap<String, CandidateKnowledgeSnapshot.ExactContextKnowledge> exact = new TreeMap<>();
            TreeMap<String, List<ContextBuilder>> byTarget = new TreeMap<>();
            for (ContextBuilder builder : contexts.values()) {
                CandidateKnowledgeSnapshot.ExactContextKnowledge context = builder.finish();
                exact.put(context.contextKey(), context);
                // Builders, not finished contexts, are grouped, because the target rollup needs
                // each builder's session ids while a finished context carries only their count.
                byTarget.computeIfAbsent(context.targetIdentityKey(), ignored -> new ArrayList<>())
                        .add(builder);
            }
            // Target groups exist only after this grouping, so this bound is enforced at finish
            // rather than while records arrive.
            if (byTarget.size() > MAX_TARGETS_PER_CANDIDATE) {
                throw new IllegalArgumentException("target bound exceeded for " + candidateId);
            }
            TreeMap<String, CandidateKnowledgeSnapshot.TargetKnowledge> targets = new TreeMap<>();
            for (Map.Entry<String, List<ContextBuilder>> entry : byTarget.entrySet()) {
                targets.put(entry.getKey(), target(entry.getKey(), entry.getValue()));
            }
            // Global knowledge takes its counts from the finished targets and its session ids from
            // the contexts.
            return new CandidateKnowledgeSnapshot.CandidateKnowledge(candidateId, candidateDescriptors,
                    exact, targets, global(targets.values(), contexts.values()));
        }
    }

    private static final class ContextBuilder {
        private final String contextKey;
        private final String targetIdentityKey;
        private final String targetKey;
        private final String environmentHash;
        private final MutableSummary summary = new MutableSummary();
        /**
         * Server session id mapped to the directions seen in it, so sessions rather than records
         * can be counted as positive, negative or conflicted.
         */
        private final TreeMap<Long, SessionDirection> sessions = new TreeMap<>();
        /**
         * Schema versions seen: version 1 marks hash-only context and axes-only effects, version 2
         * or higher marks described context and complete effects, as passed to contextRichness and
         * effectRichness in finish.
         */
        private boolean schema1;
        private boolean schema2;
        private TargetDescriptor targetDescriptor;
        private EnvironmentDescriptor environmentDescriptor;

        private ContextBuilder(String contextKey, String targetIdentityKey,
                String targetKey, String environmentHash) {
            this.contextKey = contextKey; this.targetIdentityKey = targetIdentityKey;
            this.targetKey = targetKey; this.environmentHash = environmentHash;
        }

        private void add(CausalLearningRecord record) {
            schema1 |= record.schemaVersion() == 1;
            schema2 |= record.schemaVersion() >= 2;
            // The first descriptor supplied fixes the context's descriptor; a later record
            // carrying an unequal one throws, while records without one leave it unchanged.
            record.targetDescriptorOptional().ifPresent(value -> {
                if (targetDescriptor != null && !targetDescriptor.equals(value)) {
                    throw new IllegalArgumentException("conflicting target descriptor in exact context");
                }
                targetDescriptor = value;
            });
            record.environmentDescriptorOptional().ifPresent(value -> {
                if (environmentDescriptor != null && !environmentDescriptor.equals(value)) {
                    throw new IllegalArgumentException("conflicting environment descriptor in exact context");
                }
                environmentDescriptor = value;
            });
            summary.add(record);
            SessionDirection session =
                    sessions.computeIfAbsent(record.serverSessionId(), ignored -> new SessionDirection());
            // A session can collect both flags from different records, which finish counts as
            // conflicted.
            if (positive(record)) session.positive = true;
            if (negative(record)) session.negative = true;
        }

        /**
         * Each session falls into at most one of the three counts, and one whose records were
         * neither eligible accepts nor eligible rejects counts in none. For example, session 7
         * with an accept and a reject, 8 with an accept and 9 inconclusive give 1 positive, 0
         * negative and 1 conflicted.
         */
        private CandidateKnowledgeSnapshot.ExactContextKnowledge finish() {
            long positiveSessions = sessions.values().stream()
                    .filter(v -> v.positive && !v.negative).count();
            long negativeSessions = sessions.values().stream()
                    .filter(v -> v.negative && !v.positive).count();
            long conflictedSessions = sessions.values().stream()
                    .filter(v -> v.positive && v.negative).count();
            // Record counts come first, then session counts and the record conflict rate; the
            // conflict flag is set when the context holds both accepted and rejected eligible
            // records, and the last flag is always false at this level.
            CandidateKnowledgeSnapshot.DirectionSummary direction =
                    new CandidateKnowledgeSnapshot.DirectionSummary(
                            summary.positive, summary.negative, positiveSessions, negativeSessions,
                            conflictedSessions, conflictRate(summary.positive, summary.negative),
                            summary.positive > 0 && summary.negative > 0, false);
            // In support, an exact context counts as one context and one target, and its
            // independent sessions equal its distinct server sessions.
            return new CandidateKnowledgeSnapshot.ExactContextKnowledge(contextKey,
                    targetIdentityKey, targetKey, environmentHash,
                    targetDescriptor, environmentDescriptor,
                    contextRichness(schema1, schema2), effectRichness(schema1, schema2),
                    summary.support(1, 1,
                    sessions.size()), summary.axes(), summary.hazards(), direction,
                    summary.finishEffects(), summary.finishCrossSideFrames());
        }
    }

    private static CandidateKnowledgeSnapshot.TargetKnowledge target(String targetIdentityKey,
            List<ContextBuilder> contexts) {
        MutableRollup rollup = new MutableRollup();
        for (ContextBuilder context : contexts) rollup.addContext(context);
        // Contexts arrive in context-key order, so the one with the smallest key labels the target
        // with its target key and descriptor; the list is never empty because a group is created
        // only when a builder is added to it.
        ContextBuilder first = contexts.get(0);
        // Support counts the group's contexts and one target, and the session counts are the union
        // of the contexts' session ids; each context is one direction unit.
        return new CandidateKnowledgeSnapshot.TargetKnowledge(targetIdentityKey, first.targetKey,
                first.targetDescriptor, rollup.contextRichness(),
                rollup.effectRichness(),
                rollup.support(contexts.size(), 1), rollup.axes.finish(), rollup.hazards.finish(),
                rollup.direction(false), rollup.effects.finish(), rollup.crossSideFrames.finish());
    }

    /**
     * Each target is one direction and effect unit here, so conflicts are judged between targets
     * rather than between records or contexts.
     */
    private static CandidateKnowledgeSnapshot.GlobalCandidateKnowledge global(
            Collection<CandidateKnowledgeSnapshot.TargetKnowledge> targets,
            Collection<ContextBuilder> contexts) {
        MutableRollup rollup = new MutableRollup();
        for (CandidateKnowledgeSnapshot.TargetKnowledge target : targets) rollup.addTarget(target);
        // Session ids are rebuilt from every context rather than summed from targets, so a session
        // that appears under two targets is counted once.
        rollup.sessionTokens.clear();
        for (ContextBuilder context : contexts) rollup.sessionTokens.addAll(context.summary.sessions);
        // rollup.contexts totals the targets' exact-context counts, and the target count is the
        // number of target summaries.
        return new CandidateKnowledgeSnapshot.GlobalCandidateKnowledge(
                rollup.contextRichness(), rollup.effectRichness(),
                rollup.support(rollup.contexts, targets.size()), rollup.axes.finish(),
                rollup.hazards.finish(), rollup.direction(true), rollup.effects.finish(),
                rollup.crossSideFrames.finish());
    }

    /**
     * Record-level tallies for one exact context; inconclusive and aborted count every matching
     * record, eligible or not, while positive and negative count only eligible accepts and
     * rejects.
     */
    private static final class MutableSummary {
        long raw; long eligible; long positive; long negative; long inconclusive; long aborted;
        final TreeSet<Long> sessions = new TreeSet<>(); final AxisCounter axes = new AxisCounter();
        final HazardCounter hazards = new HazardCounter(); final EffectCounter effects = new EffectCounter();
        final CrossSideFrameEffectCounter crossSideFrames = new CrossSideFrameEffectCounter();
        void add(CausalLearningRecord r) { raw++; sessions.add(r.serverSessionId());
            if (r.learningEligibility() == LearningEligibility.ELIGIBLE) eligible++;
            if (positive(r)) positive++; if (negative(r)) negative++;
            if (r.experimentVerdict() == ExperimentVerdict.INCONCLUSIVE) inconclusive++;
            if (r.experimentVerdict() == ExperimentVerdict.ABORTED) aborted++;
            // Effects are tallied only when the record has an effect vector, and cross-side frame
            // effects only when that vector carries a client frame effect.
            axes.add(r); hazards.add(r); r.effectVectorOptional().ifPresent(vector -> { effects.add(vector);
                if (vector.clientFrameEffect() != null) crossSideFrames.add(vector.clientFrameEffect()); }); }
        CandidateKnowledgeSnapshot.EvidenceSupport support(long contexts, long targets, long independentSessions) {
            return new CandidateKnowledgeSnapshot.EvidenceSupport(raw, eligible, sessions.size(), positive,
                    negative, inconclusive, aborted, contexts, targets, independentSessions); }
        CandidateKnowledgeSnapshot.AxisDistributions axes() { return axes.finish(); }
        CandidateKnowledgeSnapshot.EvidenceHazards hazards() { return hazards.finish(); }
        Map<TickDurationProvenance, CandidateKnowledgeSnapshot.EffectDistribution> finishEffects() { return effects.finish(); }
        CandidateKnowledgeSnapshot.CrossSideFrameEffectDistribution finishCrossSideFrames() { return crossSideFrames.finish(); }
    }

    /**
     * Sums finished summaries one level up; each added child is one unit for direction and effect
     * counts, and the richness flags record which kinds of child were seen.
     */
    private static final class MutableRollup {
        long raw; long eligible; long positive; long negative; long inconclusive; long aborted;
        long contexts; long positiveUnits; long negativeUnits; long conflictedUnits;
        final TreeSet<Long> sessionTokens = new TreeSet<>(); final AxisCounter axes = new AxisCounter();
        final HazardCounter hazards = new HazardCounter(); final EffectCounter effects = new EffectCounter();
        final CrossSideFrameEffectCounter crossSideFrames = new CrossSideFrameEffectCounter();
        /**
         * Which richness levels the children showed; contextRichness and effectRichness turn each
         * pair into HASH_ONLY, DESCRIBED or MIXED and AXES_ONLY, EFFECT_COMPLETE or MIXED.
         */
        boolean hashOnly; boolean described; boolean axesOnly; boolean effectComplete;
        void addContext(ContextBuilder builder) { var v = builder.finish();
            addCommon(v.support(), v.axes(), v.hazards(), v.contextRichness(), v.effectRichness());
            contexts++; directionUnit(v.direction()); effects.addDistribution(v.effectsByProvenance());
            crossSideFrames.add(v.crossSideFrameEffects());
            sessionTokens.addAll(builder.summary.sessions); }
        void addTarget(CandidateKnowledgeSnapshot.TargetKnowledge v) { addCommon(v.support(), v.axes(), v.hazards(),
                v.contextRichness(), v.effectRichness()); contexts += v.support().independentExactContexts();
                directionUnit(v.direction());
                effects.addDistribution(v.effectsByProvenance());
                crossSideFrames.add(v.crossSideFrameEffects()); }
        private void addCommon(CandidateKnowledgeSnapshot.EvidenceSupport s,
                CandidateKnowledgeSnapshot.AxisDistributions a, CandidateKnowledgeSnapshot.EvidenceHazards h,
                CandidateKnowledgeSnapshot.ContextRichness cr, CandidateKnowledgeSnapshot.EffectRichness er) {
            raw += s.rawExperiments(); eligible += s.eligibleExperiments(); positive += s.positiveEligible();
            negative += s.negativeEligible(); inconclusive += s.inconclusive(); aborted += s.aborted();
            // A MIXED child sets both flags, so any MIXED child makes the rollup MIXED; one
            // HASH_ONLY and one DESCRIBED child also give MIXED.
            axes.add(a); hazards.add(h); hashOnly |= cr != CandidateKnowledgeSnapshot.ContextRichness.DESCRIBED;
            described |= cr != CandidateKnowledgeSnapshot.ContextRichness.HASH_ONLY;
            axesOnly |= er != CandidateKnowledgeSnapshot.EffectRichness.EFFECT_COMPLETE;
            effectComplete |= er != CandidateKnowledgeSnapshot.EffectRichness.AXES_ONLY; }
        /**
         * Classifies a child by whether it has any eligible positive and any eligible negative
         * records: both makes it conflicted, one makes it positive or negative, neither leaves it
         * uncounted.
         */
        private void directionUnit(CandidateKnowledgeSnapshot.DirectionSummary d) { boolean p = d.positiveEligible() > 0;
            boolean n = d.negativeEligible() > 0; if (p && n) conflictedUnits++; else if (p) positiveUnits++; else if (n) negativeUnits++; }
        /**
         * Distinct sessions and independent sessions are both the size of the collected session-id
         * set.
         */
        CandidateKnowledgeSnapshot.EvidenceSupport support(long exactContexts, long targets) {
            return new CandidateKnowledgeSnapshot.EvidenceSupport(raw, eligible, sessionTokens.size(), positive,
                    negative, inconclusive, aborted, exactContexts, targets, sessionTokens.size()); }
        /**
         * The rate is conflicted units over all directional units, 0 when there are none; 2
         * positive, 1 negative and 1 conflicted child give 1/4 = 0.25. The first flag marks
         * conflicted children below the global level only; the second marks children pulling in
         * opposite directions.
         */
        CandidateKnowledgeSnapshot.DirectionSummary direction(boolean global) { long units=positiveUnits+negativeUnits+conflictedUnits;
            double conflicts = units==0?0:(double)conflictedUnits/units;
            return new CandidateKnowledgeSnapshot.DirectionSummary(positive,negative,positiveUnits,negativeUnits,conflictedUnits,
                    conflicts,!global&&conflictedUnits>0,positiveUnits>0&&negativeUnits>0); }
        CandidateKnowledgeSnapshot.ContextRichness contextRichness() {
            return CandidateKnowledgeAccumulator.contextRichness(hashOnly, described); }
        CandidateKnowledgeSnapshot.EffectRichness effectRichness() {
            return CandidateKnowledgeAccumulator.effectRichness(axesOnly, effectComplete); }
    }

    /**
     * Counts verdicts per axis by enum constant name; merging adds counts key by key, so a value
     * that no record or child produced is absent rather than zero.
     */
    private static final class AxisCounter {
        final TreeMap<String,Long> performance=new TreeMap<>(), safety=new TreeMap<>(), semantics=new TreeMap<>(),
                comparability=new TreeMap<>(), quality=new TreeMap<>();
        void add(CausalLearningRecord r){increment(performance,r.performanceVerdict().name());increment(safety,r.safetyVerdict().name());
            increment(semantics,r.semanticVerdict().name());increment(comparability,r.comparabilityVerdict().name());
            increment(quality,r.evidenceQuality().name());}
        void add(CandidateKnowledgeSnapshot.AxisDistributions a){merge(performance,a.performance());merge(safety,a.safety());
            merge(semantics,a.semantics());merge(comparability,a.comparability());merge(quality,a.evidenceQuality());}
        CandidateKnowledgeSnapshot.AxisDistributions finish(){return new CandidateKnowledgeSnapshot.AxisDistributions(performance,safety,semantics,comparability,quality);} }

    private static final class HazardCounter {
        long unsafe, semantic, rollback, restart; final TreeMap<String,Long> reasons=new TreeMap<>();
        /**
         * Restart aborts need both an ABORTED verdict and a RESTART reason; every reason on a
         * record is also tallied by name.
         */
        void add(CausalLearningRecord r){if(r.safetyVerdict()==SafetyVerdict.UNSAFE)unsafe++;
            if(r.semanticVerdict()==SemanticVerdict.FAIL)semantic++;
            if(r.experimentReasons().contains(ExperimentReason.ROLLBACK_FAILED))rollback++;
            if(r.experimentVerdict()==ExperimentVerdict.ABORTED
                    &&r.experimentReasons().contains(ExperimentReason.RESTART))restart++;
            for(ExperimentReason reason:r.experimentReasons())increment(reasons,reason.name());}
        void add(CandidateKnowledgeSnapshot.EvidenceHazards h){unsafe+=h.unsafe();semantic+=h.semanticFailures();
            rollback+=h.rollbackFailures();restart+=h.restartAborts();merge(reasons,h.reasonCounts());}
        CandidateKnowledgeSnapshot.EvidenceHazards finish(){return new CandidateKnowledgeSnapshot.EvidenceHazards(unsafe,semantic,rollback,restart,reasons);} }

    private static final class EffectCounter {
        /**
         * EnumMap keeps provenances in declaration order, and only provenances that ever received
         * an effect get an entry.
         */
        final EnumMap<TickDurationProvenance,EffectStats> values=new EnumMap<>(TickDurationProvenance.class);
        void add(CausalEffectVector vector){for(TickDurationProvenance p:TickDurationProvenance.values()){CausalProvenanceEffect e=vector.effectByProvenance().get(p);
            if(e!=null)values.computeIfAbsent(p,ignored->new EffectStats()).add(e);}}
        void addDistribution(Map<TickDurationProvenance,CandidateKnowledgeSnapshot.EffectDistribution> distributions){
            for(Map.Entry<TickDurationProvenance,CandidateKnowledgeSnapshot.EffectDistribution> entry
                    :distributions.entrySet()){
                CandidateKnowledgeSnapshot.EffectDistribution d=entry.getValue();
                values.computeIfAbsent(entry.getKey(),ignored->new EffectStats()).add(d);}}
        /**
         * Copied into a TreeMap, which orders enum keys by declaration order as well.
         */
        Map<TickDurationProvenance,CandidateKnowledgeSnapshot.EffectDistribution> finish(){TreeMap<TickDurationProvenance,CandidateKnowledgeSnapshot.EffectDistribution> out=new TreeMap<>();values.forEach((k,v)->out.put(k,v.finish()));return out;} }

    /**
     * Running statistics for one provenance; only finite values enter sums, minima and maxima,
     * while units and observations count every input.
     */
    private static final class EffectStats {
        long units, observations, finiteEffectUnits, finiteEffectObservations,
                finiteRecoveryUnits, finiteRecoveryObservations;
        /**
         * Sums use BigDecimal so adding many doubles loses no precision before the single division
         * in finish.
         */
        BigDecimal effectSum=BigDecimal.ZERO, recoverySum=BigDecimal.ZERO;
        double effectMin=Double.POSITIVE_INFINITY,effectMax=Double.NEGATIVE_INFINITY;
        double recoveryMin=Double.POSITIVE_INFINITY,recoveryMax=Double.NEGATIVE_INFINITY;
        final TreeMap<String,Long> classifications=new TreeMap<>();
        void add(CausalProvenanceEffect value){units++;observations++;
            if(value.effectFraction().kind()==CausalNumericValue.Kind.FINITE)
                addEffect(value.effectFraction().finiteValue(),1);
            if(value.recoveryDeviationFraction().kind()==CausalNumericValue.Kind.FINITE)
                addRecovery(value.recoveryDeviationFraction().finiteValue(),1);
            increment(classifications,value.performanceClassification());}
        /**
         * A child distribution counts as one unit and contributes its mean as one value, so
         * higher-level means are unweighted means of child means and min and max range over child
         * means. For example, child means 0.1 from nine observations and 0.5 from one give mean
         * 0.3, min 0.1 and max 0.5.
         */
        void add(CandidateKnowledgeSnapshot.EffectDistribution value){units++;observations+=value.observations();
            if(value.finiteEffectSourceUnits()>0)
                addEffect(value.meanEffectFraction(),value.finiteEffectObservations());
            if(value.finiteRecoverySourceUnits()>0)
                addRecovery(value.meanRecoveryDeviationFraction(),value.finiteRecoveryObservations());
            merge(classifications,value.performanceClassifications());}
        private void addEffect(double value,long observationCount){finiteEffectUnits++;
            finiteEffectObservations+=observationCount;effectSum=effectSum.add(BigDecimal.valueOf(value));
            effectMin=Math.min(effectMin,value);effectMax=Math.max(effectMax,value);}
        private void addRecovery(double value,long observationCount){finiteRecoveryUnits++;
            finiteRecoveryObservations+=observationCount;recoverySum=recoverySum.add(BigDecimal.valueOf(value));
            recoveryMin=Math.min(recoveryMin,value);recoveryMax=Math.max(recoveryMax,value);}
        /**
         * Mean, min and max are null when no finite value arrived; otherwise the mean is the sum
         * divided by the finite unit count to 34 significant digits under DECIMAL128, then
         * converted to double.
         */
        CandidateKnowledgeSnapshot.EffectDistribution finish(){return new CandidateKnowledgeSnapshot.EffectDistribution(
                units,observations,finiteEffectUnits,finiteEffectObservations,finiteRecoveryUnits,
                finiteRecoveryObservations,
                finiteEffectUnits==0?null:effectSum.divide(BigDecimal.valueOf(finiteEffectUnits),MathContext.DECIMAL128).doubleValue(),
                finiteEffectUnits==0?null:effectMin,finiteEffectUnits==0?null:effectMax,
                finiteRecoveryUnits==0?null:recoverySum.divide(BigDecimal.valueOf(finiteRecoveryUnits),MathContext.DECIMAL128).doubleValue(),
                finiteRecoveryUnits==0?null:recoveryMin,finiteRecoveryUnits==0?null:recoveryMax,
                classifications);}}

    /**
     * Tracks mean and p95 frame effects with sums, minima and maxima, but recovery deviations only
     * through sums for their means.
     */
    private static final class CrossSideFrameEffectCounter {
        long units,observations;BigDecimal meanEffectSum=BigDecimal.ZERO,p95EffectSum=BigDecimal.ZERO,
                meanRecoverySum=BigDecimal.ZERO,p95RecoverySum=BigDecimal.ZERO;
        double meanEffectMin=Double.POSITIVE_INFINITY,meanEffectMax=Double.NEGATIVE_INFINITY,
                p95EffectMin=Double.POSITIVE_INFINITY,p95EffectMax=Double.NEGATIVE_INFINITY;
        final TreeMap<String,Long> classifications=new TreeMap<>();
        void add(CrossSideClientFrameCausalEffect value){if(value==null)return;units++;observations++;
            meanEffectSum=meanEffectSum.add(BigDecimal.valueOf(value.meanEffectFraction()));
            p95EffectSum=p95EffectSum.add(BigDecimal.valueOf(value.p95EffectFraction()));
            meanRecoverySum=meanRecoverySum.add(BigDecimal.valueOf(value.meanRecoveryDeviationFraction()));
            p95RecoverySum=p95RecoverySum.add(BigDecimal.valueOf(value.p95RecoveryDeviationFraction()));
            meanEffectMin=Math.min(meanEffectMin,value.meanEffectFraction());
            meanEffectMax=Math.max(meanEffectMax,value.meanEffectFraction());
            p95EffectMin=Math.min(p95EffectMin,value.p95EffectFraction());
            p95EffectMax=Math.max(p95EffectMax,value.p95EffectFraction());
            // Both classifications share one map, kept apart by the "mean." and "p95." prefixes.
            increment(classifications,"mean."+value.meanClassification());
            increment(classifications,"p95."+value.p95Classification());}
        /**
         * Nulls and empty distributions are skipped so they add no unit; here, unlike EffectStats,
         * min and max come from the child's own min and max rather than its mean.
         */
        void add(CandidateKnowledgeSnapshot.CrossSideFrameEffectDistribution value){if(value==null||value.sourceUnits()==0)return;
            units++;observations+=value.observations();
            meanEffectSum=meanEffectSum.add(BigDecimal.valueOf(value.meanMeanEffectFraction().doubleValue()));
            p95EffectSum=p95EffectSum.add(BigDecimal.valueOf(value.meanP95EffectFraction().doubleValue()));
            meanRecoverySum=meanRecoverySum.add(BigDecimal.valueOf(
                    value.meanMeanRecoveryDeviationFraction().doubleValue()));
            p95RecoverySum=p95RecoverySum.add(BigDecimal.valueOf(
                    value.meanP95RecoveryDeviationFraction().doubleValue()));
            meanEffectMin=Math.min(meanEffectMin,value.minimumMeanEffectFraction().doubleValue());
            meanEffectMax=Math.max(meanEffectMax,value.maximumMeanEffectFraction().doubleValue());
            p95EffectMin=Math.min(p95EffectMin,value.minimumP95EffectFraction().doubleValue());
            p95EffectMax=Math.max(p95EffectMax,value.maximumP95EffectFraction().doubleValue());
            merge(classifications,value.classifications());}
        /**
         * With no units, the empty distribution is returned instead of dividing by zero.
         */
        CandidateKnowledgeSnapshot.CrossSideFrameEffectDistribution finish(){if(units==0)
                return CandidateKnowledgeSnapshot.CrossSideFrameEffectDistribution.empty();
            return new CandidateKnowledgeSnapshot.CrossSideFrameEffectDistribution(
                    units,observations,meanEffectSum.divide(BigDecimal.valueOf(units),MathContext.DECIMAL128).doubleValue(),
                    meanEffectMin,meanEffectMax,
                    p95EffectSum.divide(BigDecimal.valueOf(units),MathContext.DECIMAL128).doubleValue(),
                    p95EffectMin,p95EffectMax,
                    meanRecoverySum.divide(BigDecimal.valueOf(units),MathContext.DECIMAL128).doubleValue(),
                    p95RecoverySum.divide(BigDecimal.valueOf(units),MathContext.DECIMAL128).doubleValue(),
                    classifications);}}

    /**
     * Only eligible records count as direction evidence: ACCEPT is positive, REJECT negative, and
     * any other verdict neither.
     */
    private static final class SessionDirection { boolean positive; boolean negative; }
    private static boolean positive(CausalLearningRecord r) { return r.learningEligibility()==LearningEligibility.ELIGIBLE
            && r.experimentVerdict()==ExperimentVerdict.ACCEPT; }
    private static boolean negative(CausalLearningRecord r) { return r.learningEligibility()==LearningEligibility.ELIGIBLE
            && r.experimentVerdict()==ExperimentVerdict.REJECT; }
    /**
     * A described environment is identified by its descriptor's fingerprint hash, otherwise by the
     * record's environment fingerprint hash; the differing prefixes keep the two forms apart even
     * when the hash strings are equal.
     */
    private static String exactContextKey(CausalLearningRecord r) {
        String environmentIdentity = r.environmentDescriptorOptional()
                .map(value -> "described:" + value.fingerprintHash())
                .orElse("hash-only:" + r.environmentFingerprintHash());
        return exactContextKey(targetIdentityKey(r), environmentIdentity);
    }

    /**
     * The key under which the records of experiments run in this current context are stored.
     * An absent descriptor gives an empty identity, which no stored key is built from.
     */
    public static String exactContextKey(CurrentDecisionContext current) {
        return exactContextKey(current.target() == null ? "" : "described:" + current.target().descriptorHash(),
                current.environment() == null ? "" : "described:" + current.environment().fingerprintHash());
    }

    /**
     * Both identities are written in canonical form under their field names, and the key is
     * "sha256:" followed by the hash of that text, so an equal pair always yields an equal key.
     */
    private static String exactContextKey(String targetIdentity, String environmentIdentity) {
        StringBuilder c=new StringBuilder();
        ContractValues.appendCanonical(c,"targetIdentity",targetIdentity);
        ContractValues.appendCanonical(c,"environmentIdentity",environmentIdentity);
        return "sha256:"+ContractValues.sha256(c.toString());
    }

    /**
     * Without a target descriptor, identity falls back to target key plus group key, so one target
     * key used in two groups gives two identities.
     */
    private static String targetIdentityKey(CausalLearningRecord r) {
        return r.targetDescriptorOptional()
                .<String>map(value -> "described:" + value.descriptorHash())
                .orElse("hash-only:" + r.targetKey().value() + ":" + r.groupKey().value());
    }

    /**
     * With neither flag set the result falls through to HASH_ONLY, as it does for AXES_ONLY in
     * effectRichness.
     */
    private static CandidateKnowledgeSnapshot.ContextRichness contextRichness(
            boolean hashOnly, boolean described) {
        if (hashOnly && described) return CandidateKnowledgeSnapshot.ContextRichness.MIXED;
        return described ? CandidateKnowledgeSnapshot.ContextRichness.DESCRIBED
                : CandidateKnowledgeSnapshot.ContextRichness.HASH_ONLY;
    }

    private static CandidateKnowledgeSnapshot.EffectRichness effectRichness(
            boolean axesOnly, boolean complete) {
        if (axesOnly && complete) return CandidateKnowledgeSnapshot.EffectRichness.MIXED;
        return complete ? CandidateKnowledgeSnapshot.EffectRichness.EFFECT_COMPLETE
                : CandidateKnowledgeSnapshot.EffectRichness.AXES_ONLY;
    }

    /**
     * Gives 0 with no votes or when one side is absent and 1.0 for an even split; 3 accepts and 1
     * reject give 2*1/4 = 0.5.
     */
    private static double conflictRate(long positive,long negative){long total=positive+negative;return total==0?0:2.0*Math.min(positive,negative)/total;}
    /**
     * Adds one, or in merge a source count, to a key's tally, starting a missing key at the added
     * amount.
     */
    private static void increment(Map<String,Long> values,String key){values.merge(key,1L,Long::sum);}
    private static void merge(Map<String,Long> target,Map<String,Long> source){source.forEach((key,value)->target.merge(key,value,Long::sum));}
}
