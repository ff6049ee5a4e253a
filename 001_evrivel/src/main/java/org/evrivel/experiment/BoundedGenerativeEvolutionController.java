/*
 * Drives one lineage of generated strategy candidates through a repeating cycle and caps the loop
 * with small budgets. The cycle is: evaluate a causal result, pick one descendant, confirm its
 * registration, wait for reentry, then start and finish an experiment. Every public transition
 * method is synchronized and first checks State, answering out-of-order calls with REJECT and
 * INVALID_TRANSITION. Callers must therefore call begin, then evaluateResult, observeRegistration,
 * awaitOpportunity, observeReentry, observeExperimentStart and observeExperimentResult, and then
 * evaluateResult again. Counters, seen result and intent identities, and semantic fingerprints
 * persist across cycles to catch repeats and cycles. durableState and restore carry this state
 * across restarts, and snapshot reports it alongside the budget limits.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

public final class BoundedGenerativeEvolutionController {
    /**
     * Cap on each identity set; trimming drops the lexicographically smallest strings, so which
     * entries remain depends on their values, not on insertion order.
     */
    public static final int MAX_HISTORY = 16;
    private final Budgets budgets;
    /**
     * Proposes descendants for a result; evaluateResult consults it only after every budget check
     * has passed.
     */
    private final GeneratedStrategyEvolutionFeedbackEngine feedback=new GeneratedStrategyEvolutionFeedbackEngine();
    private String root="";
    /**
     * Candidate id that every incoming result, registration, reentry and experiment event is
     * matched against; it advances only when a descendant registers.
     */
    private String current="";
    private String lastResult="";
    private String lastIntent="";
    private String lastDescendant="";
    /**
     * Generation numbers read from strategy lineage; a selected child must be exactly
     * currentGeneration plus one.
     */
    private int rootGeneration;
    private int currentGeneration;
    /**
     * generations and descendants rise together, once per successful registration; experiments
     * rises once per started experiment.
     */
    private int generations;
    private int descendants;
    private int experiments;
    /**
     * Cumulative count of ABORTED or INCONCLUSIVE results, never reset, unlike the two consecutive
     * runs below.
     */
    private int failedOrInconclusive;
    private int noEffectRun;
    private int regressedRun;
    /**
     * Counts every REJECT raised through suppress, across all cycles; exceeding the budget turns
     * the next suppression into a stop.
     */
    private int suppressions;
    private State state=State.IDLE;
    private Reason reason=Reason.READY;
    /**
     * Descendant chosen by evaluateResult, held until observeExperimentResult clears it, and
     * returned in the intermediate actions.
     */
    private GeneratedStrategyEvolutionFeedbackEngine.Descendant pending;
    private final TreeSet<String> results=new TreeSet<>();
    private final TreeSet<String> intents=new TreeSet<>();
    /**
     * Fingerprints of the root and of every registered descendant; a proposed child matching one
     * ends the lineage as a semantic cycle.
     */
    private final TreeSet<String> fingerprints=new TreeSet<>();

    public BoundedGenerativeEvolutionController(){this(Budgets.v1());}
    public BoundedGenerativeEvolutionController(Budgets budgets){this.budgets=Objects.requireNonNull(budgets);}

    /**
     * Accepts only from IDLE, so begin can run once per controller; it seeds root and current from
     * the same registration and records the root fingerprint so a later child identical to the
     * root is caught.
     */
    public synchronized Action begin(GeneratedCandidateRegistration rootRegistration){
        if(state!=State.IDLE||rootRegistration==null)return action(Decision.REJECT,Reason.INVALID_TRANSITION,null);
        root=current=rootRegistration.candidate().candidateId().value();
        rootGeneration=currentGeneration=rootRegistration.strategySpec().lineage().generation();
        fingerprints.add(GeneratedCandidateSemanticFingerprint.of(rootRegistration.strategySpec()));
        state=State.RESULT_AVAILABLE;
        return action(Decision.CONTINUE,Reason.READY,null);
    }

    public synchronized Action evaluateResult(CausalLearningRecord causal,
            GeneratedStrategyEvolutionFeedbackEngine.Input input){
        // Early rejections below go through suppress or hold before the result is recorded, so a
        // duplicate or stale result does not touch the counters or the history.
        if(state!=State.RESULT_AVAILABLE)return action(Decision.REJECT,Reason.INVALID_TRANSITION,null);
        if(causal==null)return hold(Reason.NO_NEW_RESULT);
        // The record hash serves as the result identity; the same record evaluated twice is
        // suppressed and state stays RESULT_AVAILABLE for the next result.
        String id=new CausalLearningRecordCodec().recordHash(causal); if(results.contains(id))return suppress(Reason.DUPLICATE_RESULT);
        if(!causal.candidateId().value().equals(current)||input==null||input.source()==null||
                !input.source().candidate().candidateId().value().equals(current))return suppress(Reason.STALE_RESULT);
        if(input.knowledge()==null||!input.knowledge().candidates().containsKey(current))return hold(Reason.KNOWLEDGE_MISMATCH);
        // The result is recorded and counted before the budget checks, so the verdict that exceeds
        // a budget is itself what triggers the stop.
        results.add(id); trim(results); lastResult=id; state=State.EVALUATING_RESULT; countVerdict(causal);
        // With v1 budgets (maxFailedOrInconclusive 1), the second ABORTED or INCONCLUSIVE result
        // holds; an earlier one still proceeds to evolution.
        if((causal.experimentVerdict()==ExperimentVerdict.INCONCLUSIVE||causal.experimentVerdict()==ExperimentVerdict.ABORTED)&&
                failedOrInconclusive>budgets.maxFailedOrInconclusive())return hold(Reason.INCONCLUSIVE_BUDGET);
        // Strict greater-than: with v1 maxConsecutiveNoEffect 2, the third NO_EFFECT in a row
        // stops, while two in a row continue.
        if(noEffectRun>budgets.maxConsecutiveNoEffect())return stop(Reason.NO_EFFECT_BUDGET);
        if(regressedRun>budgets.maxConsecutiveRegressed())return stop(Reason.REGRESSION_BUDGET);
        // These use greater-or-equal against counts of work already done: with v1
        // maxAdditionalGenerations 2, the result after the second registration stops with
        // GENERATION_BUDGET.
        if(generations>=budgets.maxAdditionalGenerations())return stop(Reason.GENERATION_BUDGET);
        if(descendants>=budgets.maxDescendants())return stop(Reason.DESCENDANT_BUDGET);
        if(experiments>=budgets.maxExperiments())return stop(Reason.EXPERIMENT_BUDGET);
        GeneratedStrategyEvolutionFeedbackEngine.Result evaluated=feedback.evaluate(input);
        // With no descendant to try, an IMPROVED result ends the lineage keeping the current
        // candidate; anything else holds.
        if(evaluated.decision()!=GeneratedStrategyEvolutionFeedbackEngine.Decision.EVOLUTION_PREVIEW||
                evaluated.descendants().isEmpty())return causal.performanceVerdict()==PerformanceVerdict.IMPROVED?
                stop(Reason.RETAIN_CURRENT):hold(Reason.NO_EVOLUTION);
        // Sorting by intent identity makes the choice deterministic when the engine offers several
        // descendants.
        GeneratedStrategyEvolutionFeedbackEngine.Descendant selected=evaluated.descendants().stream()
                .sorted(Comparator.comparing(d->d.intent().identity())).findFirst().orElseThrow();
        // Set.add returns false for a repeat, so a repeated intent is suppressed and state is
        // rolled back from EVALUATING_RESULT to RESULT_AVAILABLE so another result can be tried.
        if(!intents.add(selected.intent().identity())){state=State.RESULT_AVAILABLE;return suppress(Reason.DUPLICATE_INTENT);}
        String fingerprint=GeneratedCandidateSemanticFingerprint.of(selected.strategySpec());
        if(fingerprints.contains(fingerprint))return stop(Reason.SEMANTIC_CYCLE);
        // Lineage must be a real step: a new candidate id, exactly one generation deeper, with the
        // evaluated source spec listed among its parents.
        if(selected.candidate().candidateId().value().equals(current)||
                selected.strategySpec().lineage().generation()!=currentGeneration+1||
                !selected.strategySpec().lineage().parentSpecIdentities().contains(
                    input.source().strategySpec().identity().value()))return stop(Reason.INVALID_LINEAGE);
        pending=selected; lastIntent=selected.intent().identity();
        state=State.EVOLUTION_ALLOWED; reason=Reason.READY;
        return action(Decision.CONTINUE,Reason.READY,selected);
    }

    public synchronized Action observeRegistration(
            GeneratedEvolutionRegistrationBoundary.Result value){
        // Each check below compares the boundary's report against the current parent and the
        // pending child and intent; any inherited evidence or execution authority is treated as a
        // failed registration.
        if(state!=State.EVOLUTION_ALLOWED||pending==null)return action(Decision.REJECT,Reason.INVALID_TRANSITION,null);
        if(value==null||value.status()!=GeneratedEvolutionRegistrationBoundary.Status.REGISTERED||
                !value.parentCandidateId().equals(current)||
                !value.descendantCandidateId().equals(pending.candidate().candidateId().value())||
                !value.evolutionIntentIdentity().equals(pending.intent().identity())||
                value.childEvidenceInherited()||value.executionAuthority())
            return suppress(Reason.REGISTRATION_FAILED);
        // Registration is the only place current advances, so later boundaries validate against
        // the child, and lastDescendant records it.
        descendants++; generations++; current=pending.candidate().candidateId().value();
        currentGeneration=pending.strategySpec().lineage().generation(); lastDescendant=current;
        fingerprints.add(GeneratedCandidateSemanticFingerprint.of(pending.strategySpec())); trim(fingerprints);
        state=State.DESCENDANT_REGISTERED; reason=Reason.READY;
        return action(Decision.CONTINUE,Reason.READY,pending);
    }

    /**
     * Pure state step from DESCENDANT_REGISTERED that hands the pending descendant back to the
     * caller without further checks.
     */
    public synchronized Action awaitOpportunity(){
        if(state!=State.DESCENDANT_REGISTERED)return action(Decision.REJECT,Reason.INVALID_TRANSITION,null);
        state=State.WAITING_OPPORTUNITY; return action(Decision.CONTINUE,Reason.READY,pending);
    }

    public synchronized Action observeReentry(GeneratedEvolutionReentryBoundary.Result value){
        if(state!=State.WAITING_OPPORTUNITY)return action(Decision.REJECT,Reason.INVALID_TRANSITION,null);
        // Reentry counts only when a slot is reserved for this exact child and generation while it
        // is still pending, with nothing inherited, armed or already executing.
        if(value==null||value.status()!=GeneratedEvolutionReentryBoundary.Status.ALLOW_RESERVED||
                !value.childCandidateId().equals(current)||value.generation()!=currentGeneration||
                !value.pending()||value.childEvidenceInherited()||value.armed()||value.executionStarted())
            return suppress(Reason.REENTRY_FAILED);
        state=State.EXPERIMENT_RESERVED; return action(Decision.CONTINUE,Reason.READY,pending);
    }

    public synchronized Action observeExperimentStart(
            GeneratedEvolvedExperimentalCycleBoundary.Result value){
        // Failures here hold rather than suppress, so they do not use up the suppression budget.
        if(state!=State.EXPERIMENT_RESERVED)return action(Decision.REJECT,Reason.INVALID_TRANSITION,null);
        if(value==null||value.status()!=GeneratedEvolvedExperimentalCycleBoundary.Status.STARTED||
                !value.childCandidateId().equals(current)||value.childGeneration()!=currentGeneration||
                value.parentEvidenceChanged()||value.permanentApplied()||value.secondEvolutionAttempted())
            return hold(Reason.EXPERIMENT_FAILED);
        // Checked again at start because the experiment counter rises here; with v1 maxExperiments
        // 2, a third start stops.
        if(experiments>=budgets.maxExperiments())return stop(Reason.EXPERIMENT_BUDGET);
        experiments++; state=State.EXPERIMENT_ACTIVE;
        return action(Decision.CONTINUE,Reason.READY,pending);
    }

    public synchronized Action observeExperimentResult(
            GeneratedEvolvedExperimentalCycleBoundary.Result value){
        if(state!=State.EXPERIMENT_ACTIVE)return action(Decision.REJECT,Reason.INVALID_TRANSITION,null);
        // The completed experiment must name its causal result, persist child evidence and leave
        // the parent untouched; rollback checks come after these.
        if(value==null||value.status()!=GeneratedEvolvedExperimentalCycleBoundary.Status.STARTED||
                !value.childCandidateId().equals(current)||value.childGeneration()!=currentGeneration||
                value.causalResultIdentity().isBlank()||value.causalResultStatus().isBlank()||
                !value.childEvidencePersisted()||value.parentEvidenceChanged()||value.permanentApplied()||
                value.secondEvolutionAttempted())return hold(Reason.EXPERIMENT_FAILED);
        // A result is accepted only when neutrality is verified and rollbackStatus is exactly
        // VERIFIED; otherwise the lineage holds.
        if(!value.neutralVerified()||!"VERIFIED".equals(value.rollbackStatus()))
            return hold(Reason.ROLLBACK_FAILED);
        // Once experiments reaches maxExperiments the lineage stops here; otherwise it returns to
        // RESULT_AVAILABLE to evaluate this experiment's result.
        pending=null; state=experiments>=budgets.maxExperiments()?State.STOPPED:State.RESULT_AVAILABLE;
        reason=state==State.STOPPED?Reason.EXPERIMENT_BUDGET:Reason.READY;
        return action(state==State.STOPPED?Decision.STOP:Decision.CONTINUE,reason,null);
    }

    /**
     * The sets are copied so the returned state does not share them with the controller; the
     * DurableState constructor bounds them again.
     */
    public synchronized DurableState durableState(){
        return new DurableState(root,current,rootGeneration,currentGeneration,generations,descendants,
            experiments,failedOrInconclusive,noEffectRun,regressedRun,suppressions,state,
            new TreeSet<>(results),new TreeSet<>(intents),new TreeSet<>(fingerprints),
            lastResult,lastIntent,lastDescendant,reason);
    }
    /**
     * Budgets are not part of DurableState and must be supplied again; a null state yields a fresh
     * IDLE controller. The pending descendant is not carried in DurableState, so a restored
     * controller starts with none.
     */
    public static BoundedGenerativeEvolutionController restore(Budgets budgets,DurableState d){
        BoundedGenerativeEvolutionController c=new BoundedGenerativeEvolutionController(budgets);
        if(d==null)return c;
        c.root=d.lineageRoot();c.current=d.currentCandidate();c.rootGeneration=d.rootGeneration();
        c.currentGeneration=d.currentGeneration();c.generations=d.generationsUsed();
        c.descendants=d.descendantsUsed();c.experiments=d.experimentsUsed();
        c.failedOrInconclusive=d.failedOrInconclusive();c.noEffectRun=d.consecutiveNoEffect();
        c.regressedRun=d.consecutiveRegressed();c.suppressions=d.duplicateOrStaleSuppressions();
        c.results.addAll(d.resultIdentities());c.intents.addAll(d.intentIdentities());
        c.fingerprints.addAll(d.semanticFingerprints());c.lastResult=d.lastResultIdentity();
        c.lastIntent=d.lastIntentIdentity();c.lastDescendant=d.lastDescendant();
        // States interrupted mid-transition cannot be resumed safely and are held for recovery.
        boolean unsafe=d.state()==State.EVALUATING_RESULT||
            d.state()==State.EVOLUTION_ALLOWED||
            d.state()==State.EXPERIMENT_RESERVED||d.state()==State.EXPERIMENT_ACTIVE;
        c.state=unsafe?State.HOLD:d.state();c.reason=unsafe?Reason.RECOVERY_REQUIRED:d.reason();
        return c;
    }
    /**
     * activeExperiment is true only in EXPERIMENT_ACTIVE, and the three trailing flags are always
     * false here.
     */
    public synchronized Snapshot snapshot(){
        return new Snapshot(root,current,currentGeneration,generations,budgets.maxAdditionalGenerations(),
            descendants,budgets.maxDescendants(),experiments,budgets.maxExperiments(),
            failedOrInconclusive,noEffectRun,regressedRun,suppressions,state,lastResult,lastIntent,
            lastDescendant,reason,state==State.EXPERIMENT_ACTIVE,false,false,false);
    }
    /**
     * NO_EFFECT and REGRESSED runs reset each other, and any other performance verdict resets
     * both, so only unbroken streaks reach the consecutive budgets.
     */
    private void countVerdict(CausalLearningRecord r){
        if(r.performanceVerdict()==PerformanceVerdict.NO_EFFECT){noEffectRun++;regressedRun=0;}
        else if(r.performanceVerdict()==PerformanceVerdict.REGRESSED){regressedRun++;noEffectRun=0;}
        else {noEffectRun=0;regressedRun=0;}
        if(r.experimentVerdict()==ExperimentVerdict.ABORTED||
            r.experimentVerdict()==ExperimentVerdict.INCONCLUSIVE)failedOrInconclusive++;
    }
    /**
     * hold and stop set state and reason; suppress leaves state alone unless its budget is
     * exceeded.
     */
    private Action hold(Reason r){state=State.HOLD;reason=r;return action(Decision.HOLD,r,null);}
    private Action stop(Reason r){state=State.STOPPED;reason=r;return action(Decision.STOP,r,null);}
    private Action suppress(Reason r){suppressions++;
        // With v1 maxDuplicateOrStaleSuppressions 2, the third suppression stops with
        // DUPLICATE_OR_STALE_BUDGET instead of rejecting.
        if(suppressions>budgets.maxDuplicateOrStaleSuppressions())return stop(Reason.DUPLICATE_OR_STALE_BUDGET);
        reason=r;return action(Decision.REJECT,r,null);}
    /**
     * Reports the state after the transition, and the intent is taken from the descendant when one
     * is given.
     */
    private Action action(Decision d,Reason r,
            GeneratedStrategyEvolutionFeedbackEngine.Descendant child){return new Action(d,r,state,current,
            currentGeneration,child==null?null:child.intent(),child);}
    private static void trim(TreeSet<String> set){while(set.size()>MAX_HISTORY)set.pollFirst();}
    /**
     * Used by DurableState to copy possibly null input into an unmodifiable set of at most
     * MAX_HISTORY entries.
     */
    private static SortedSet<String> bounded(Collection<String> source){
        TreeSet<String> s=new TreeSet<>(); if(source!=null)s.addAll(source);
        while(s.size()>MAX_HISTORY)s.pollFirst(); return Collections.unmodifiableSortedSet(s);}
    public enum State{IDLE,EVALUATING_RESULT,EVOLUTION_ALLOWED,DESCENDANT_REGISTERED,WAITING_OPPORTUNITY,
        EXPERIMENT_RESERVED,EXPERIMENT_ACTIVE,RESULT_AVAILABLE,HOLD,STOPPED}
    public enum Decision{CONTINUE,HOLD,STOP,REJECT}
    public enum Reason{READY,NO_NEW_RESULT,DUPLICATE_RESULT,STALE_RESULT,KNOWLEDGE_MISMATCH,NO_EVOLUTION,
        RETAIN_CURRENT,INCONCLUSIVE_BUDGET,REGRESSION_BUDGET,NO_EFFECT_BUDGET,GENERATION_BUDGET,
        DESCENDANT_BUDGET,EXPERIMENT_BUDGET,DUPLICATE_OR_STALE_BUDGET,DUPLICATE_INTENT,SEMANTIC_CYCLE,
        INVALID_LINEAGE,REGISTRATION_FAILED,REENTRY_FAILED,EXPERIMENT_FAILED,ROLLBACK_FAILED,
        RECOVERY_REQUIRED,INVALID_TRANSITION}
    public record Budgets(int maxAdditionalGenerations,int maxDescendants,int maxExperiments,
            int maxFailedOrInconclusive,int maxConsecutiveNoEffect,int maxConsecutiveRegressed,
            int maxDuplicateOrStaleSuppressions,int maxActiveCandidates,int maxConcurrentExperiments){
        /**
         * Every budget must lie in a small range (one to four, zero to four for failures, one to
         * eight for suppressions), and exactly one active candidate and one concurrent experiment
         * are allowed.
         */
        public Budgets{if(maxAdditionalGenerations<1||maxAdditionalGenerations>4||maxDescendants<1||
                maxDescendants>4||maxExperiments<1||maxExperiments>4||maxFailedOrInconclusive<0||
                maxFailedOrInconclusive>4||maxConsecutiveNoEffect<1||maxConsecutiveNoEffect>4||
                maxConsecutiveRegressed<1||maxConsecutiveRegressed>4||maxDuplicateOrStaleSuppressions<1||
                maxDuplicateOrStaleSuppressions>8||maxActiveCandidates!=1||maxConcurrentExperiments!=1)
                throw new IllegalArgumentException("bounded v1 budgets required");}
        /**
         * Values in declaration order: 2 generations, 2 descendants, 2 experiments, 1 failed or
         * inconclusive, 2 no-effect, 1 regressed, 2 suppressions, 1 active candidate, 1 concurrent
         * experiment.
         */
        public static Budgets v1(){return new Budgets(2,2,2,1,2,1,2,1,1);}}
    public record Action(Decision decision,Reason reason,State state,String candidateId,int generation,
        EvolutionIntent intent,
        GeneratedStrategyEvolutionFeedbackEngine.Descendant
            descendant){}
    public record DurableState(String lineageRoot,String currentCandidate,int rootGeneration,
            int currentGeneration,int generationsUsed,int descendantsUsed,int experimentsUsed,
            int failedOrInconclusive,int consecutiveNoEffect,int consecutiveRegressed,
            int duplicateOrStaleSuppressions,State state,SortedSet<String> resultIdentities,
            SortedSet<String> intentIdentities,SortedSet<String> semanticFingerprints,
            String lastResultIdentity,String lastIntentIdentity,String lastDescendant,Reason reason){
        /**
         * Normalizes all three identity sets, so a DurableState never holds null or more than
         * MAX_HISTORY entries per set, whoever builds it.
         */
        public DurableState{resultIdentities=BoundedGenerativeEvolutionController.bounded(resultIdentities);
            intentIdentities=BoundedGenerativeEvolutionController.bounded(intentIdentities);
            semanticFingerprints=BoundedGenerativeEvolutionController.bounded(semanticFingerprints);}}
    /**
     * Read-only view pairing each counter with its budget limit where the budget has one.
     */
    public record Snapshot(String lineageRoot,String currentCandidate,int currentGeneration,
            int generationsUsed,int maxGenerations,int descendantsUsed,int maxDescendants,
            int experimentsUsed,int maxExperiments,int failedOrInconclusive,int consecutiveNoEffect,
            int consecutiveRegressed,int duplicateOrStaleSuppressions,State state,String lastCausalResult,
            String lastEvolutionIntent,String lastDescendant,Reason stopOrHoldReason,
            boolean activeExperiment,boolean permanentApplied,boolean autoTrusted,boolean p2c){}
}
