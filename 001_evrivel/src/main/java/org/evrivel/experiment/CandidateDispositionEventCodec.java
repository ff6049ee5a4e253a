/*
 * Turns a candidate disposition event into compact UTF-8 JSON bytes and back, and derives a
 * content hash from those same bytes. encode writes the core fields first, then writes each
 * optional section only when the event carries it. decode checks the schema version first and
 * rebuilds each section it finds. Every field it reads goes through the require check, so an
 * absent field and a JSON null fail the same way. The three newest provenance sections store their
 * values under positional keys v0, v1 and so on rather than field names. eventHash hashes encode's
 * output, so the order of property writes is part of every hash.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * Compact JSON codec for {@link CandidateDispositionEvent}.
 *
 * <p>The encoder omits absent optional objects and writes every present
 * object's fields in a fixed order. The decoder accepts schema versions 1
 * through 8 and fails on unknown versions, missing or null fields, and an
 * embedded decision that names a superseding candidate without requesting
 * the superseded disposition.
 */
public final class CandidateDispositionEventCodec {
    /**
     * Gson's JsonObject keeps insertion order, so the sequence of addProperty calls below fixes
     * the byte layout. Reordering them changes eventHash for the same event. A null string value
     * is written as JSON null, which decode then rejects as missing, so such an event cannot be
     * decoded again.
     */
    public byte[] encode(CandidateDispositionEvent event) {
        if (event == null) throw new IllegalArgumentException("event is required");
        JsonObject o=new JsonObject();
        o.addProperty("schemaVersion",event.schemaVersion());o.addProperty("eventId",event.eventId());
        o.addProperty("candidateId",event.candidateId().value());o.addProperty("eventType",event.eventType().name());
        o.addProperty("reason",event.reason().name());o.addProperty("evidenceReference",event.evidenceReference());
        o.addProperty("timestampEpochMs",event.timestampEpochMs());o.addProperty("source",event.source().name());
        // The successor key is left out entirely when there is none. decode relies on that
        // absence, via has, to restore null.
        if(event.supersedingCandidateId()!=null)o.addProperty("supersedingCandidateId",event.supersedingCandidateId().value());
        if(event.modernDecision()!=null)o.add("modernDecision",encodeDecision(event.modernDecision()));
        // The two older provenance sections use named keys, so decode matches them by name and not
        // by position.
        if(event.autonomousQuarantineProvenance()!=null){final AutonomousQuarantineEventProvenance p=event.autonomousQuarantineProvenance();final JsonObject j=new JsonObject();
            j.addProperty("requestIdentity",p.requestIdentity());j.addProperty("preflightDecisionIdentity",p.preflightDecisionIdentity());j.addProperty("factsIdentity",p.factsIdentity());j.addProperty("lifecycleBaseIdentity",p.lifecycleBaseIdentity());j.addProperty("causalRecordIdentity",p.causalRecordIdentity());j.addProperty("policyVersion",p.policyVersion());
            o.add("autonomousQuarantine",j);}
        if(event.autonomousCorrectivePromotionProvenance()!=null){final AutonomousCorrectivePromotionEventProvenance p=event.autonomousCorrectivePromotionProvenance();final JsonObject j=new JsonObject();
            j.addProperty("promotionRequestIdentity",p.promotionRequestIdentity());j.addProperty("authorityDecisionIdentity",p.authorityDecisionIdentity());
            j.addProperty("authorityFactsIdentity",p.authorityFactsIdentity());j.addProperty("reviewIdentity",p.reviewIdentity());j.addProperty("evidenceSetIdentity",p.evidenceSetIdentity());j.addProperty("lifecycleBaseIdentity",p.lifecycleBaseIdentity());j.addProperty("effectiveScope",p.effectiveScope());j.addProperty("runtimeSide",p.runtimeSide());j.addProperty("parentCandidateId",p.parentCandidateId());j.addProperty("quarantineRequestIdentity",p.quarantineRequestIdentity());j.addProperty("policyVersion",p.policyVersion());
            o.add("autonomousCorrectivePromotion",j);}
        if(event.trustedAuthorityScope()!=null){final TrustedAuthorityScope s=event.trustedAuthorityScope();final JsonObject j=new JsonObject();
            // The scope carries its own schemaVersion, separate from the event's. decode reads it
            // back but does not range-check it.
            j.addProperty("schemaVersion",s.schemaVersion());j.addProperty("effectiveScope",s.effectiveScope());j.addProperty("runtimeSide",s.runtimeSide().name());j.addProperty("health",s.health().name());j.addProperty("provenance",s.provenance());j.addProperty("canonicalForm",s.canonicalForm());j.addProperty("identity",s.identity());
            o.add("trustedAuthorityScope",j);}
        if(event.autonomousCorrectiveSupersessionProvenance()!=null){final AutonomousCorrectiveSupersessionEventProvenance p=event.autonomousCorrectiveSupersessionProvenance();final JsonObject j=new JsonObject();
            // Keys come from array position: the first value is v0 and the fourteenth is v13.
            // decode passes v0 to v13 to the constructor in index order. Inserting or reordering
            // entries here would make stored events decode into different fields.
            final String[] v={p.supersessionRequestIdentity(),p.reviewIdentity(),p.reviewFactsIdentity(),p.lineageIdentity(),p.quarantineRequestIdentity(),p.trustRequestIdentity(),p.quarantineProvenance(),p.trustProvenance(),p.parentEvidenceSetIdentity(),p.childEvidenceSetIdentity(),p.coverageIdentity(),p.trustedScopeIdentity(),p.lifecycleBaseIdentity(),p.policyVersion()};for(int i=0;i<v.length;i++)j.addProperty("v"+i,v[i]);o.add("autonomousCorrectiveSupersession",j);}
        if(event.autonomousScopeTrustRevocationProvenance()!=null){final AutonomousScopeTrustRevocationProvenance p=event.autonomousScopeTrustRevocationProvenance();final JsonObject j=new JsonObject();
            // Thirteen values, so keys v0 to v12. decode reads exactly that range for this
            // section.
            final String[] v={p.requestIdentity(),p.authorityIdentity(),p.authorityFactsIdentity(),p.regressionResponseIdentity(),p.trustProvenanceIdentity(),p.priorScopeIdentity(),p.affectedScope(),p.remainingScope(),p.evidenceIdentity(),p.lifecycleBaseIdentity(),p.policyVersion(),p.canonicalForm(),p.identity()};for(int i=0;i<v.length;i++)j.addProperty("v"+i,v[i]);o.add("autonomousScopeTrustRevocation",j);}
        if(event.autonomousTrustedStrategyQuarantineProvenance()!=null){final AutonomousTrustedStrategyQuarantineProvenance p=event.autonomousTrustedStrategyQuarantineProvenance();final JsonObject j=new JsonObject();
            // Fourteen values, keys v0 to v13, with the three state strings at v8, v9 and v10.
            final String[] v={p.requestIdentity(),p.authorityIdentity(),p.authorityFactsIdentity(),p.regressionResponseIdentity(),p.trustedScopeIdentity(),p.trustProvenanceIdentity(),p.failureEvidenceIdentity(),p.lifecycleBaseIdentity(),p.correctnessState(),p.safetyState(),p.recoveryState(),p.policyVersion(),p.canonicalForm(),p.identity()};for(int i=0;i<v.length;i++)j.addProperty("v"+i,v[i]);o.add("autonomousTrustedStrategyQuarantine",j);}
        // toString gives Gson's compact form with no whitespace. Those exact bytes are what
        // eventHash digests.
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }
    public CandidateDispositionEvent decode(byte[] encoded){
        // An empty array is rejected here. Malformed JSON, or a top-level value that is not an
        // object, fails later inside Gson with its own exception type rather than
        // IllegalArgumentException.
        if(encoded==null||encoded.length==0)throw new IllegalArgumentException("encoded event is required");
        JsonObject o=JsonParser.parseString(new String(encoded,StandardCharsets.UTF_8)).getAsJsonObject();
        // The version is checked before any other field is read. For example, 9 or 0 fails with
        // "unsupported event schema" even if every other field is valid. The presence of optional
        // sections is not tied to the version.
        int version=integer(o,"schemaVersion");if(version<1||version>8)throw new IllegalArgumentException("unsupported event schema");
        // Enum valueOf throws IllegalArgumentException for any name that is not a constant, so
        // unknown event types fail here.
        CandidateDispositionEvent.EventType type=CandidateDispositionEvent.EventType.valueOf(text(o,"eventType"));
        // has is true for an explicit JSON null too. In that case text throws "missing
        // supersedingCandidateId" instead of yielding null.
        CandidateId successor=o.has("supersedingCandidateId")?new CandidateId(text(o,"supersedingCandidateId")):null;
        // The nested decision is decoded and validated before any core field besides version and
        // eventType is read.
        ModernCandidateDecision decision=o.has("modernDecision")?decodeDecision(o.getAsJsonObject("modernDecision")):null;
        AutonomousQuarantineEventProvenance autonomous=null;
        if(o.has("autonomousQuarantine")){final JsonObject j=o.getAsJsonObject("autonomousQuarantine");
            autonomous=new AutonomousQuarantineEventProvenance(text(j,"requestIdentity"),text(j,"preflightDecisionIdentity"),text(j,"factsIdentity"),text(j,"lifecycleBaseIdentity"),text(j,"causalRecordIdentity"),text(j,"policyVersion"));}
        AutonomousCorrectivePromotionEventProvenance promotion=null;
        if(o.has("autonomousCorrectivePromotion")){final JsonObject j=o.getAsJsonObject("autonomousCorrectivePromotion");promotion=new AutonomousCorrectivePromotionEventProvenance(text(j,"promotionRequestIdentity"),text(j,"authorityDecisionIdentity"),text(j,"authorityFactsIdentity"),text(j,"reviewIdentity"),text(j,"evidenceSetIdentity"),text(j,"lifecycleBaseIdentity"),text(j,"effectiveScope"),text(j,"runtimeSide"),text(j,"parentCandidateId"),text(j,"quarantineRequestIdentity"),text(j,"policyVersion"));}
        TrustedAuthorityScope scope=null;if(o.has("trustedAuthorityScope")){final JsonObject j=o.getAsJsonObject("trustedAuthorityScope");scope=new TrustedAuthorityScope(integer(j,"schemaVersion"),text(j,"effectiveScope"),CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(text(j,"runtimeSide")),TrustedAuthorityScope.Health.valueOf(text(j,"health")),text(j,"provenance"),text(j,"canonicalForm"),text(j,"identity"));}
        AutonomousCorrectiveSupersessionEventProvenance evolution=null;
        // The variable names here differ from the section names. This one holds the supersession
        // provenance.
        if(o.has("autonomousCorrectiveSupersession")){final JsonObject j=o.getAsJsonObject("autonomousCorrectiveSupersession");evolution=new AutonomousCorrectiveSupersessionEventProvenance(text(j,"v0"),text(j,"v1"),text(j,"v2"),text(j,"v3"),text(j,"v4"),text(j,"v5"),text(j,"v6"),text(j,"v7"),text(j,"v8"),text(j,"v9"),text(j,"v10"),text(j,"v11"),text(j,"v12"),text(j,"v13"));}
        AutonomousScopeTrustRevocationProvenance revocation=null;
        if(o.has("autonomousScopeTrustRevocation")){final JsonObject j=o.getAsJsonObject("autonomousScopeTrustRevocation");revocation=new AutonomousScopeTrustRevocationProvenance(text(j,"v0"),text(j,"v1"),text(j,"v2"),text(j,"v3"),text(j,"v4"),text(j,"v5"),text(j,"v6"),text(j,"v7"),text(j,"v8"),text(j,"v9"),text(j,"v10"),text(j,"v11"),text(j,"v12"));}
        AutonomousTrustedStrategyQuarantineProvenance trustedFailure=null;
        if(o.has("autonomousTrustedStrategyQuarantine")){final JsonObject j=o.getAsJsonObject("autonomousTrustedStrategyQuarantine");trustedFailure=new AutonomousTrustedStrategyQuarantineProvenance(text(j,"v0"),text(j,"v1"),text(j,"v2"),text(j,"v3"),text(j,"v4"),text(j,"v5"),text(j,"v6"),text(j,"v7"),text(j,"v8"),text(j,"v9"),text(j,"v10"),text(j,"v11"),text(j,"v12"),text(j,"v13"));}
        // Arguments evaluate left to right, so when several core fields are missing, the first one
        // in this list is the one named in the error.
        return new CandidateDispositionEvent(version,text(o,"eventId"),new CandidateId(text(o,"candidateId")),type,CandidateDispositionEvent.Reason.valueOf(text(o,"reason")),text(o,"evidenceReference"),number(o,"timestampEpochMs"),CandidateDispositionEvent.Source.valueOf(text(o,"source")),successor,decision,autonomous,promotion,scope,evolution,revocation,trustedFailure);
    }
    /**
     * Hashes the exact encoded text, so two events hash equal only if encode writes identical JSON
     * for them. The "sha256:" prefix is prepended to whatever ContractValues.sha256 returns. A
     * null event fails in encode with "event is required".
     */
    public String eventHash(CandidateDispositionEvent event){return "sha256:"+ContractValues.sha256(new String(encode(event),StandardCharsets.UTF_8));}
    /**
     * Writes the decision's fields in a fixed order, like the event itself, so this order is also
     * part of eventHash.
     */
    private static JsonObject encodeDecision(ModernCandidateDecision d){JsonObject o=new JsonObject();
        o.addProperty("decisionVersion",d.decisionVersion());o.addProperty("decisionId",d.decisionId());o.addProperty("candidateId",d.candidateId().value());
        o.addProperty("previousDisposition",d.previousDisposition().name());o.addProperty("requestedDisposition",d.requestedDisposition().name());o.addProperty("reason",d.reason().name());
        o.addProperty("evidenceIdentity",d.evidenceIdentity());o.addProperty("coherentGenerationId",d.coherentGenerationId());o.addProperty("coherentSourceIdentity",d.coherentSourceIdentity());
        o.addProperty("candidateKnowledgeIdentity",d.candidateKnowledgeIdentity());o.addProperty("candidateLifecycleIdentity",d.candidateLifecycleIdentity());o.addProperty("optimizationValueIdentity",d.optimizationValueIdentity());
        o.addProperty("contextApplicabilitySummary",d.contextApplicabilitySummary());o.addProperty("hazardSummary",d.hazardSummary());o.addProperty("actor",d.actor().name());o.addProperty("timestampEpochMs",d.timestampEpochMs());
        // The successor key is written only when present, mirroring the event-level rule.
        if(d.supersedingCandidateId()!=null)o.addProperty("supersedingCandidateId",d.supersedingCandidateId().value());return o;}
    /**
     * The requested disposition is read first so the successor rule is checked before the other
     * decision fields. A successor with any request other than SUPERSEDED is rejected. A
     * SUPERSEDED request with no successor passes this check.
     */
    private static ModernCandidateDecision decodeDecision(JsonObject o){CandidateLifecycleSnapshot.CandidateDisposition requested=CandidateLifecycleSnapshot.CandidateDisposition.valueOf(text(o,"requestedDisposition"));
        CandidateId superseding=o.has("supersedingCandidateId")?new CandidateId(text(o,"supersedingCandidateId")):null;
        if(requested!=CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED&&superseding!=null)throw new IllegalArgumentException("unexpected modern superseding candidate");
        return new ModernCandidateDecision(integer(o,"decisionVersion"),text(o,"decisionId"),new CandidateId(text(o,"candidateId")),CandidateLifecycleSnapshot.CandidateDisposition.valueOf(text(o,"previousDisposition")),requested,ModernCandidateDecision.Reason.valueOf(text(o,"reason")),text(o,"evidenceIdentity"),number(o,"coherentGenerationId"),text(o,"coherentSourceIdentity"),text(o,"candidateKnowledgeIdentity"),text(o,"candidateLifecycleIdentity"),text(o,"optimizationValueIdentity"),text(o,"contextApplicabilitySummary"),text(o,"hazardSummary"),ModernCandidateDecision.Actor.valueOf(text(o,"actor")),number(o,"timestampEpochMs"),superseding);}
    /**
     * Gson's getAsString also returns the text form of a numeric primitive, so a number stored
     * where a string is expected still decodes.
     */
    private static String text(JsonObject o,String name){require(o,name);return o.get(name).getAsString();}
    private static int integer(JsonObject o,String name){require(o,name);return o.get(name).getAsInt();}
    private static long number(JsonObject o,String name){require(o,name);return o.get(name).getAsLong();}
    /**
     * Shared guard for all field reads: an absent key and an explicit JSON null both fail with
     * "missing " plus the field name.
     */
    private static void require(JsonObject o,String name){if(!o.has(name)||o.get(name).isJsonNull())throw new IllegalArgumentException("missing "+name);}
}
