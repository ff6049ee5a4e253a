/*
 * Turns a CausalLearningRecord into UTF-8 JSON bytes and rebuilds it from those bytes, using
 * Gson's tree model and an encode/decode helper pair for each nested descriptor. Which fields
 * appear depends on schema numbers: the record's own schemaVersion gates the four descriptor
 * blocks, and the target and effect-vector descriptors each carry their own schemaVersion that
 * gates further fields. Decoding is strict: a required key that is absent, an unknown enum name or
 * a non-finite double stops it with an exception, and no partial record is returned. recordHash
 * depends on encode producing the same bytes for the same record, so field order and the sorting
 * of reasons matter.
 */
package org.evrivel.experiment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.evrivel.observation.TickDurationProvenance;
import org.evrivel.target.AttributionGroup;
import org.evrivel.target.TargetIdentity;

/**
 * Holds no fields, so one instance can be shared between callers; every helper is static and
 * builds fresh Gson objects on each call.
 */
public final class CausalLearningRecordCodec {
  /**
   * Writes the flat record fields first, then the descriptor blocks only when the record schema is
   * at least 2. Gson's JsonObject keeps insertion order, so the order of addProperty calls here is
   * the key order of the output, and that feeds recordHash. For example, a record with
   * schemaVersion 1 yields JSON with no candidateDescriptor, targetDescriptor,
   * environmentDescriptor or effectVector keys.
   */
  public byte[] encode(CausalLearningRecord record) {
    if (record == null) {
      throw new IllegalArgumentException("record is required");
    }

    JsonObject out = new JsonObject();
    out.addProperty("schemaVersion", record.schemaVersion());
    out.addProperty("experimentId", record.experimentId().value());
    out.addProperty("candidateId", record.candidateId().value());
    out.addProperty("candidateCanonicalForm", record.candidateCanonicalForm());
    out.addProperty("candidateCanonicalHash", record.candidateCanonicalHash());
    out.addProperty("implementationVersion", record.implementationVersion());
    out.addProperty("targetKey", record.targetKey().value());
    out.addProperty("groupKey", record.groupKey().value());
    out.addProperty("environmentFingerprintHash", record.environmentFingerprintHash());
    out.addProperty("experimentVerdict", record.experimentVerdict().name());
    out.addProperty("learningEligibility", record.learningEligibility().name());
    out.addProperty("performanceVerdict", record.performanceVerdict().name());
    out.addProperty("safetyVerdict", record.safetyVerdict().name());
    out.addProperty("semanticVerdict", record.semanticVerdict().name());
    out.addProperty("comparabilityVerdict", record.comparabilityVerdict().name());
    out.addProperty("evidenceQuality", record.evidenceQuality().name());
    JsonArray reasons = new JsonArray();
    // Reasons are written by enum name in sorted order, not set iteration order, so two equal
    // reason sets always give the same array and therefore the same hash.
    record.experimentReasons().stream().map(Enum::name).sorted().forEach(reasons::add);
    out.add("experimentReasons", reasons);
    out.addProperty("performanceDiagnostic", record.performanceDiagnostic());
    out.addProperty("semanticSource", record.semanticSource());
    // Keeps three states apart: true, false and unknown. An explicit JSON null is written for
    // unknown, so the key is always present and decode's require call finds it.
    if (record.semanticEvidenceAvailable() == null) {
      out.add("semanticEvidenceAvailable", JsonNull.INSTANCE);
    } else {
      out.addProperty("semanticEvidenceAvailable", record.semanticEvidenceAvailable());
    }
    out.addProperty("startedAtEpochMs", record.startedAtEpochMs());
    out.addProperty("finishedAtEpochMs", record.finishedAtEpochMs());
    out.addProperty("serverSessionId", record.serverSessionId());
    out.addProperty("evidenceHash", record.evidenceHash());
    // Schema 1 records carry none of the four descriptors. At 2 and above all four are written,
    // and each is passed straight to its encoder with no null check.
    if (record.schemaVersion() >= 2) {
      out.add("candidateDescriptor", encodeCandidate(record.candidateDescriptor()));
      out.add("targetDescriptor", encodeTarget(record.targetDescriptor()));
      out.add("environmentDescriptor", encodeEnvironment(record.environmentDescriptor()));
      out.add("effectVector", encodeEffectVector(record.effectVector()));
    }
    // Gson's toString gives compact JSON with no added whitespace; the text is then encoded as
    // UTF-8 bytes.
    return out.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Accepts record schemas 1, 2 and 3 only and reads every flat field with require, so a missing
   * key throws IllegalArgumentException naming that key. The four descriptors are decoded only for
   * schema 2 or higher and are left null for schema 1, matching what encode writes. Enum fields go
   * through valueOf, so a name not in the enum also throws IllegalArgumentException.
   */
  public CausalLearningRecord decode(byte[] encoded) {
    if (encoded == null || encoded.length == 0) {
      throw new IllegalArgumentException("encoded record is required");
    }
    // Input is decoded as UTF-8, the same charset encode uses. Valid JSON that is not an object,
    // such as an array or a bare number, is rejected just below.
    JsonElement parsed = JsonParser.parseString(new String(encoded, StandardCharsets.UTF_8));
    if (!parsed.isJsonObject()) {
      throw new IllegalArgumentException("record JSON object is required");
    }
    JsonObject in = parsed.getAsJsonObject();
    // The version is checked before any other field is read, so an unsupported schema fails with
    // one clear message rather than on some missing key.
    int schemaVersion = require(in, "schemaVersion").getAsInt();
    if (schemaVersion != 1
        && schemaVersion != 2
        && schemaVersion != 3) {
      throw new IllegalArgumentException("unsupported record schema");
    }

    // Reasons are gathered into an EnumSet, so repeated names in the array collapse to one member
    // and the array's order is lost.
    EnumSet<ExperimentReason> reasons = EnumSet.noneOf(ExperimentReason.class);
    JsonArray reasonArray = require(in, "experimentReasons").getAsJsonArray();
    for (JsonElement reason : reasonArray) {
      reasons.add(ExperimentReason.valueOf(reason.getAsString()));
    }
    // The key must exist, but its value may be JSON null, which becomes a null Boolean. That
    // mirrors the three states written by encode.
    JsonElement semanticEvidence = require(in, "semanticEvidenceAvailable");
    Boolean semanticEvidenceAvailable =
        semanticEvidence.isJsonNull() ? null : semanticEvidence.getAsBoolean();
    // Each descriptor is required once the schema is 2 or 3; for schema 1 the value is null and
    // the key is not looked up at all.
    CandidateDescriptor candidateDescriptor =
        schemaVersion >= 2 ? decodeCandidate(require(in, "candidateDescriptor").getAsJsonObject()) : null;
    TargetDescriptor targetDescriptor =
        schemaVersion >= 2 ? decodeTarget(require(in, "targetDescriptor").getAsJsonObject()) : null;
    EnvironmentDescriptor environmentDescriptor =
        schemaVersion >= 2
            ? decodeEnvironment(require(in, "environmentDescriptor").getAsJsonObject())
            : null;
    CausalEffectVector effectVector =
        schemaVersion >= 2 ? decodeEffectVector(require(in, "effectVector").getAsJsonObject()) : null;
    // Argument order must follow the CausalLearningRecord constructor exactly. Several neighbours
    // are plain Strings or longs, so a swap would still compile.
    return new CausalLearningRecord(
        schemaVersion,
        new ExperimentId(require(in, "experimentId").getAsString()),
        new CandidateId(require(in, "candidateId").getAsString()),
        require(in, "candidateCanonicalForm").getAsString(),
        require(in, "candidateCanonicalHash").getAsString(),
        require(in, "implementationVersion").getAsString(),
        new ExperimentTargetKey(require(in, "targetKey").getAsString()),
        new ExperimentGroupKey(require(in, "groupKey").getAsString()),
        require(in, "environmentFingerprintHash").getAsString(),
        ExperimentVerdict.valueOf(require(in, "experimentVerdict").getAsString()),
        LearningEligibility.valueOf(require(in, "learningEligibility").getAsString()),
        PerformanceVerdict.valueOf(require(in, "performanceVerdict").getAsString()),
        SafetyVerdict.valueOf(require(in, "safetyVerdict").getAsString()),
        SemanticVerdict.valueOf(require(in, "semanticVerdict").getAsString()),
        ComparabilityVerdict.valueOf(require(in, "comparabilityVerdict").getAsString()),
        EvidenceQuality.valueOf(require(in, "evidenceQuality").getAsString()),
        reasons,
        require(in, "performanceDiagnostic").getAsString(),
        require(in, "semanticSource").getAsString(),
        semanticEvidenceAvailable,
        require(in, "startedAtEpochMs").getAsLong(),
        require(in, "finishedAtEpochMs").getAsLong(),
        require(in, "serverSessionId").getAsLong(),
        require(in, "evidenceHash").getAsString(),
        candidateDescriptor,
        targetDescriptor,
        environmentDescriptor,
        effectVector);
  }

  /**
   * Hashes the exact text that encode produces and adds a "sha256:" prefix. Any change to key
   * order, to which fields are written or to how reasons are sorted changes every record hash.
   */
  public String recordHash(CausalLearningRecord record) {
    return "sha256:" + ContractValues.sha256(new String(encode(record), StandardCharsets.UTF_8));
  }

  /**
   * Gson's has and get look only at key presence. An explicit JSON null therefore passes this
   * check, and the getAs call that follows fails unless the caller tests isJsonNull first, as the
   * semanticEvidenceAvailable and clientFrameEffect paths do.
   */
  private static JsonElement require(JsonObject in, String key) {
    if (!in.has(key)) {
      throw new IllegalArgumentException("missing " + key);
    }
    JsonElement value = in.get(key);
    // On a key that has already passed has, get returns the stored element, which is JsonNull
    // rather than null for a JSON null. This branch adds a second guard but does not change which
    // inputs are accepted.
    if (value == null) {
      throw new IllegalArgumentException("missing " + key);
    }
    return value;
  }

  /**
   * Writes every candidate field with no version gating, so decodeCandidate requires all of them
   * whatever the descriptor's own schemaVersion is.
   */
  private static JsonObject encodeCandidate(CandidateDescriptor value) {
    JsonObject out = new JsonObject();
    out.addProperty("schemaVersion", value.schemaVersion());
    out.addProperty("candidateId", value.candidateId().value());
    out.addProperty("candidateCanonicalForm", value.candidateCanonicalForm());
    out.addProperty("candidateCanonicalHash", value.candidateCanonicalHash());
    out.addProperty("implementationVersion", value.implementationVersion());
    out.addProperty("actionId", value.actionId());
    out.addProperty("magnitude", value.magnitude());
    out.addProperty("variantReference", value.variantReference());
    out.addProperty("planReference", value.planReference());
    JsonObject parameters = new JsonObject();
    // Each parameter becomes a string property of a nested object, and stringMap reads it back
    // into a sorted map.
    value.parameters().forEach(parameters::addProperty);
    out.add("parameters", parameters);
    out.addProperty("ownershipDomain", value.ownershipDomain());
    out.addProperty("descriptorHash", value.descriptorHash());
    return out;
  }

  /**
   * Every field is required, including parameters, which must be a JSON object whose values all
   * read as strings.
   */
  private static CandidateDescriptor decodeCandidate(JsonObject in) {
    return new CandidateDescriptor(
        requiredInt(in, "schemaVersion"),
        new CandidateId(requiredString(in, "candidateId")),
        requiredString(in, "candidateCanonicalForm"),
        requiredString(in, "candidateCanonicalHash"),
        requiredString(in, "implementationVersion"),
        requiredString(in, "actionId"),
        requiredString(in, "magnitude"),
        requiredString(in, "variantReference"),
        requiredString(in, "planReference"),
        stringMap(in, "parameters"),
        requiredString(in, "ownershipDomain"),
        requiredString(in, "descriptorHash"));
  }

  /**
   * Fields added in target schema 2 (modVersion, methodDescriptor, minecraftVersion,
   * sourceStableKey, stableTargetIdentity) are written only when the descriptor's schemaVersion is
   * at least 2. They sit between the older fields rather than at the end, which keeps a fixed key
   * order per version.
   */
  private static JsonObject encodeTarget(TargetDescriptor value) {
    JsonObject out = new JsonObject();
    out.addProperty("schemaVersion", value.schemaVersion());
    out.addProperty("targetKey", value.targetKey().value());
    out.addProperty("groupKey", value.groupKey().value());
    out.addProperty("threadRole", value.threadRole());
    out.addProperty("origin", value.origin().name());
    out.addProperty("ownerId", value.ownerId());
    out.addProperty("modId", value.modId());
    // For schema 1 the key is left out entirely, not written as null. decodeTarget then takes its
    // schema 1 branch and never reads it.
    if (value.schemaVersion() >= 2) {
      out.addProperty("modVersion", value.modVersion());
    }
    out.addProperty("className", value.className());
    out.addProperty("methodName", value.methodName());
    if (value.schemaVersion() >= 2) {
      out.addProperty("methodDescriptor", value.methodDescriptor());
    }
    out.addProperty("subsystem", value.subsystem().name());
    out.addProperty("semanticFamily", value.semanticFamily().name());
    out.addProperty("moduleName", value.moduleName());
    out.addProperty("loader", value.loader());
    if (value.schemaVersion() >= 2) {
      out.addProperty("minecraftVersion", value.minecraftVersion());
    }
    out.addProperty("ownershipProvenance", value.ownershipProvenance().name());
    out.addProperty("ownershipConfidence01", value.ownershipConfidence01());
    // Both identity fields share one gate and are written right before descriptorHash, so the hash
    // stays the last key at every version.
    if (value.schemaVersion() >= 2) {
      out.addProperty("sourceStableKey", value.sourceStableKey());
      out.addProperty("stableTargetIdentity", value.stableTargetIdentity());
    }
    out.addProperty("descriptorHash", value.descriptorHash());
    return out;
  }

  /**
   * Reads schemaVersion first and chooses between two constructors. Schema 1 uses the shorter one
   * without the five later fields. Any other number, including values above 2, takes the longer
   * path.
   */
  private static TargetDescriptor decodeTarget(JsonObject in) {
    int schemaVersion = requiredInt(in, "schemaVersion");
    // Only an exact 1 takes this branch. A schema 1 descriptor that happens to contain the later
    // keys still has them ignored here.
    if (schemaVersion == 1) {
      return new TargetDescriptor(
          schemaVersion,
          new ExperimentTargetKey(requiredString(in, "targetKey")),
          new ExperimentGroupKey(requiredString(in, "groupKey")),
          requiredString(in, "threadRole"),
          TargetIdentity.Origin.valueOf(
              requiredString(in, "origin")),
          requiredString(in, "ownerId"),
          requiredString(in, "modId"),
          requiredString(in, "className"),
          requiredString(in, "methodName"),
          TargetIdentity.Subsystem.valueOf(
              requiredString(in, "subsystem")),
          AttributionGroup.Family.valueOf(
              requiredString(in, "semanticFamily")),
          requiredString(in, "moduleName"),
          requiredString(in, "loader"),
          TargetIdentity.OwnershipProvenance.valueOf(
              requiredString(in, "ownershipProvenance")),
          requiredDouble(in, "ownershipConfidence01"),
          requiredString(in, "descriptorHash"));
    }
    // The fields added in schema 2 are read with optionalString, so an absent key or JSON null
    // becomes an empty string rather than an error. The older fields stay required.
    return new TargetDescriptor(
        schemaVersion,
        new ExperimentTargetKey(requiredString(in, "targetKey")),
        new ExperimentGroupKey(requiredString(in, "groupKey")),
        requiredString(in, "threadRole"),
        TargetIdentity.Origin.valueOf(
            requiredString(in, "origin")),
        requiredString(in, "ownerId"),
        requiredString(in, "modId"),
        optionalString(in, "modVersion"),
        requiredString(in, "className"),
        requiredString(in, "methodName"),
        optionalString(in, "methodDescriptor"),
        TargetIdentity.Subsystem.valueOf(
            requiredString(in, "subsystem")),
        AttributionGroup.Family.valueOf(
            requiredString(in, "semanticFamily")),
        requiredString(in, "moduleName"),
        requiredString(in, "loader"),
        optionalString(in, "minecraftVersion"),
        TargetIdentity.OwnershipProvenance.valueOf(
            requiredString(in, "ownershipProvenance")),
        requiredDouble(in, "ownershipConfidence01"),
        optionalString(in, "sourceStableKey"),
        optionalString(in, "stableTargetIdentity"),
        requiredString(in, "descriptorHash"));
  }

  /**
   * Every environment field is written unconditionally; the environment schemaVersion is stored
   * but gates nothing in this codec.
   */
  private static JsonObject encodeEnvironment(EnvironmentDescriptor value) {
    JsonObject out = new JsonObject();
    out.addProperty("schemaVersion", value.schemaVersion());
    out.addProperty("minecraftVersion", value.minecraftVersion());
    out.addProperty("runtimeIdentity", value.runtimeIdentity());
    out.addProperty("worldIdentity", value.worldIdentity());
    out.addProperty("worldGeneration", value.worldGeneration());
    out.addProperty("dimension", value.dimension());
    out.addProperty("side", value.side());
    out.addProperty("threadRole", value.threadRole());
    out.addProperty("playerCountBucket", value.playerCountBucket());
    out.addProperty("entityWorkloadBucket", value.entityWorkloadBucket());
    out.addProperty("reloadEpoch", value.reloadEpoch());
    JsonObject attributes = new JsonObject();
    // Stable attributes go into a nested string-valued object, read back by stringMap into a
    // TreeMap ordered by key.
    value.stableAttributes().forEach(attributes::addProperty);
    out.add("stableAttributes", attributes);
    out.addProperty("canonicalForm", value.canonicalForm());
    out.addProperty("fingerprintHash", value.fingerprintHash());
    return out;
  }

  /**
   * The two buckets are read as ints and reloadEpoch as a long. A value that does not fit makes
   * Gson's getAsInt or getAsLong throw.
   */
  private static EnvironmentDescriptor decodeEnvironment(JsonObject in) {
    return new EnvironmentDescriptor(
        requiredInt(in, "schemaVersion"),
        requiredString(in, "minecraftVersion"),
        requiredString(in, "runtimeIdentity"),
        requiredString(in, "worldIdentity"),
        requiredString(in, "worldGeneration"),
        requiredString(in, "dimension"),
        requiredString(in, "side"),
        requiredString(in, "threadRole"),
        requiredInt(in, "playerCountBucket"),
        requiredInt(in, "entityWorkloadBucket"),
        requiredLong(in, "reloadEpoch"),
        stringMap(in, "stableAttributes"),
        requiredString(in, "canonicalForm"),
        requiredString(in, "fingerprintHash"));
  }

  /**
   * Writes one provenance entry for every TickDurationProvenance constant, in enum order, so the
   * effect map is expected to hold a value for each constant. The delta map may be sparse, and
   * deltas are written only for schema 2 and above. The client frame block is written only for
   * schema 3 and above.
   */
  private static JsonObject encodeEffectVector(CausalEffectVector value) {
    JsonObject out = new JsonObject();
    out.addProperty("schemaVersion", value.schemaVersion());
    JsonObject effects = new JsonObject();
    // Iterating over values() instead of the map's keys fixes the JSON key order to enum
    // declaration order, whatever kind of map the vector holds.
    for (TickDurationProvenance provenance : TickDurationProvenance.values()) {
      effects.add(provenance.name(), encodeProvenance(value.effectByProvenance().get(provenance)));
    }
    out.add("effectByProvenance", effects);
    out.addProperty("evaluation", value.evaluation());
    out.addProperty("performanceDiagnostic", value.performanceDiagnostic());
    out.addProperty("sourceEvidenceHash", value.sourceEvidenceHash());
    // For vector schema 1 the causalDeltas key is left out; decode then returns an empty delta
    // map.
    if (value.schemaVersion() >= 2) {
      JsonObject deltas = new JsonObject();
      for (TickDurationProvenance provenance : TickDurationProvenance.values()) {
        AuthoritativeCausalDelta delta = value.causalDeltas().get(provenance);
        // Provenances without a delta are skipped, not written as null. decode tests with has
        // before reading, so the two sides agree.
        if (delta != null) {
          deltas.add(provenance.name(), encodeDelta(delta));
        }
      }
      out.add("causalDeltas", deltas);
    }
    // At schema 3 the key is always present and holds either an object or JSON null; below 3 it is
    // left out, so decode never looks for it.
    if (value.schemaVersion() >= 3) {
      if (value.clientFrameEffect() == null) {
        out.add("clientFrameEffect", JsonNull.INSTANCE);
      } else {
        out.add("clientFrameEffect", encodeClientFrame(value.clientFrameEffect()));
      }
    }
    out.addProperty("vectorHash", value.vectorHash());
    return out;
  }

  /**
   * Requires an entry for every TickDurationProvenance constant, so JSON written when the enum had
   * fewer constants fails on the first missing name. Deltas and the client frame are read only
   * when the schema allows them. For schema 1 the result has an empty delta map and a null client
   * frame; for schema 2, deltas and a null client frame.
   */
  private static CausalEffectVector decodeEffectVector(JsonObject in) {
    JsonObject effectsJson = require(in, "effectByProvenance").getAsJsonObject();
    Map<TickDurationProvenance, CausalProvenanceEffect> effects =
        new EnumMap<>(TickDurationProvenance.class);
    // require on each constant's name makes the effect map complete: the decoded map always has
    // one entry per constant.
    for (TickDurationProvenance provenance : TickDurationProvenance.values()) {
      effects.put(
          provenance, decodeProvenance(require(effectsJson, provenance.name()).getAsJsonObject()));
    }
    // schemaVersion is read after the effect map because the effect map is decoded the same way at
    // every version.
    int schemaVersion = requiredInt(in, "schemaVersion");
    Map<TickDurationProvenance, AuthoritativeCausalDelta> deltas =
        new EnumMap<>(TickDurationProvenance.class);
    // At schema 2 and above the causalDeltas object itself is required, even when it is empty.
    if (schemaVersion >= 2) {
      JsonObject deltaJson = require(in, "causalDeltas").getAsJsonObject();
      for (TickDurationProvenance provenance : TickDurationProvenance.values()) {
        // Only the provenances present in the JSON are decoded, so the resulting EnumMap can hold
        // anywhere from zero to all of the constants.
        if (deltaJson.has(provenance.name())) {
          deltas.put(
              provenance, decodeDelta(require(deltaJson, provenance.name()).getAsJsonObject()));
        }
      }
    }
    // Stays null both for schemas below 3 and for a schema 3 vector whose clientFrameEffect is
    // JSON null.
    CrossSideClientFrameCausalEffect clientFrame = null;
    if (schemaVersion >= 3) {
      JsonElement client = require(in, "clientFrameEffect");
      if (!client.isJsonNull()) {
        clientFrame = decodeClientFrame(client.getAsJsonObject());
      }
    }
    return new CausalEffectVector(
        schemaVersion,
        effects,
        requiredString(in, "evaluation"),
        requiredString(in, "performanceDiagnostic"),
        requiredString(in, "sourceEvidenceHash"),
        deltas,
        clientFrame,
        requiredString(in, "vectorHash"));
  }

  /**
   * A flat list of every client-frame field with no null checks or version gates; the decoder
   * requires all of them.
   */
  private static JsonObject encodeClientFrame(CrossSideClientFrameCausalEffect value) {
    JsonObject out = new JsonObject();
    out.addProperty("interventionSide", value.interventionSide());
    out.addProperty("observedSide", value.observedSide());
    out.addProperty("preSamples", value.preSamples());
    out.addProperty("treatmentSamples", value.treatmentSamples());
    out.addProperty("recoverySamples", value.recoverySamples());
    out.addProperty("preMeanMs", value.preMeanMs());
    out.addProperty("predictedUntreatedMeanMs", value.predictedUntreatedMeanMs());
    out.addProperty("treatmentMeanMs", value.treatmentMeanMs());
    out.addProperty("recoveryMeanMs", value.recoveryMeanMs());
    out.addProperty("preP95Ms", value.preP95Ms());
    out.addProperty("predictedUntreatedP95Ms", value.predictedUntreatedP95Ms());
    out.addProperty("treatmentP95Ms", value.treatmentP95Ms());
    out.addProperty("recoveryP95Ms", value.recoveryP95Ms());
    out.addProperty("meanEffectFraction", value.meanEffectFraction());
    out.addProperty("p95EffectFraction", value.p95EffectFraction());
    out.addProperty("meanRecoveryDeviationFraction", value.meanRecoveryDeviationFraction());
    out.addProperty("p95RecoveryDeviationFraction", value.p95RecoveryDeviationFraction());
    out.addProperty("meanClassification", value.meanClassification());
    out.addProperty("p95Classification", value.p95Classification());
    out.addProperty("preStartNs", value.preStartNs());
    out.addProperty("preEndNs", value.preEndNs());
    out.addProperty("treatmentStartNs", value.treatmentStartNs());
    out.addProperty("treatmentEndNs", value.treatmentEndNs());
    out.addProperty("recoveryStartNs", value.recoveryStartNs());
    out.addProperty("recoveryEndNs", value.recoveryEndNs());
    out.addProperty("modelIdentity", value.modelIdentity());
    out.addProperty("identity", value.identity());
    return out;
  }

  /**
   * Every field is required. Each double goes through requiredDouble, so a NaN or infinite mean,
   * P95 or fraction makes decoding fail.
   */
  private static CrossSideClientFrameCausalEffect decodeClientFrame(JsonObject in) {
    return new CrossSideClientFrameCausalEffect(
        requiredString(in, "interventionSide"),
        requiredString(in, "observedSide"),
        requiredInt(in, "preSamples"),
        requiredInt(in, "treatmentSamples"),
        requiredInt(in, "recoverySamples"),
        requiredDouble(in, "preMeanMs"),
        requiredDouble(in, "predictedUntreatedMeanMs"),
        requiredDouble(in, "treatmentMeanMs"),
        requiredDouble(in, "recoveryMeanMs"),
        requiredDouble(in, "preP95Ms"),
        requiredDouble(in, "predictedUntreatedP95Ms"),
        requiredDouble(in, "treatmentP95Ms"),
        requiredDouble(in, "recoveryP95Ms"),
        requiredDouble(in, "meanEffectFraction"),
        requiredDouble(in, "p95EffectFraction"),
        requiredDouble(in, "meanRecoveryDeviationFraction"),
        requiredDouble(in, "p95RecoveryDeviationFraction"),
        requiredString(in, "meanClassification"),
        requiredString(in, "p95Classification"),
        requiredLong(in, "preStartNs"),
        requiredLong(in, "preEndNs"),
        requiredLong(in, "treatmentStartNs"),
        requiredLong(in, "treatmentEndNs"),
        requiredLong(in, "recoveryStartNs"),
        requiredLong(in, "recoveryEndNs"),
        requiredString(in, "modelIdentity"),
        requiredString(in, "identity"));
  }

  /**
   * Each delta records its own provenance as well as being keyed by it in causalDeltas.
   * decodeDelta reads the stored value and does not check it against the key.
   */
  private static JsonObject encodeDelta(AuthoritativeCausalDelta value) {
    JsonObject out = new JsonObject();
    out.addProperty("provenance", value.provenance().name());
    out.addProperty("mode", value.mode().name());
    out.addProperty("counterfactualMeanNs", value.counterfactualMeanNs());
    out.addProperty("observedTreatmentMeanNs", value.observedTreatmentMeanNs());
    out.addProperty("causalDeltaNs", value.causalDeltaNs());
    out.addProperty("effectFraction", value.effectFraction());
    out.addProperty("preStartNs", value.preStartNs());
    out.addProperty("preEndNs", value.preEndNs());
    out.addProperty("treatmentStartNs", value.treatmentStartNs());
    out.addProperty("treatmentEndNs", value.treatmentEndNs());
    out.addProperty("recoveryStartNs", value.recoveryStartNs());
    out.addProperty("recoveryEndNs", value.recoveryEndNs());
    out.addProperty("modelEvidenceIdentity", value.modelEvidenceIdentity());
    out.addProperty("unit", value.unit().name());
    out.addProperty("direction", value.direction().name());
    out.addProperty("identity", value.identity());
    return out;
  }

  /**
   * The three enum fields are parsed by name with valueOf, and the four doubles must be finite.
   */
  private static AuthoritativeCausalDelta decodeDelta(JsonObject in) {
    return new AuthoritativeCausalDelta(
        TickDurationProvenance.valueOf(requiredString(in, "provenance")),
        AuthoritativeCausalDelta.Mode.valueOf(requiredString(in, "mode")),
        requiredDouble(in, "counterfactualMeanNs"),
        requiredDouble(in, "observedTreatmentMeanNs"),
        requiredDouble(in, "causalDeltaNs"),
        requiredDouble(in, "effectFraction"),
        requiredLong(in, "preStartNs"),
        requiredLong(in, "preEndNs"),
        requiredLong(in, "treatmentStartNs"),
        requiredLong(in, "treatmentEndNs"),
        requiredLong(in, "recoveryStartNs"),
        requiredLong(in, "recoveryEndNs"),
        requiredString(in, "modelEvidenceIdentity"),
        AuthoritativeCausalDelta.Unit.valueOf(requiredString(in, "unit")),
        AuthoritativeCausalDelta.Direction.valueOf(requiredString(in, "direction")),
        requiredString(in, "identity"));
  }

  /**
   * The pre, experiment and recovery windows are each written as a measurement summary. The two
   * fractions go through encodeNumeric, so a value that is not finite keeps its kind without a
   * number.
   */
  private static JsonObject encodeProvenance(CausalProvenanceEffect value) {
    JsonObject out = new JsonObject();
    out.addProperty("provenance", value.provenance().name());
    out.add("pre", encodeMeasurement(value.pre()));
    out.add("experiment", encodeMeasurement(value.experiment()));
    out.add("recovery", encodeMeasurement(value.recovery()));
    // Fractions use the kind-tagged form instead of a plain double because requiredDouble refuses
    // non-finite numbers on the way back in.
    out.add("effectFraction", encodeNumeric(value.effectFraction()));
    out.add("recoveryDeviationFraction", encodeNumeric(value.recoveryDeviationFraction()));
    out.addProperty("performanceClassification", value.performanceClassification());
    return out;
  }

  /**
   * All three windows and both fractions are required objects. A JSON null in any of them passes
   * require and then fails at getAsJsonObject.
   */
  private static CausalProvenanceEffect decodeProvenance(JsonObject in) {
    return new CausalProvenanceEffect(
        TickDurationProvenance.valueOf(requiredString(in, "provenance")),
        decodeMeasurement(require(in, "pre").getAsJsonObject()),
        decodeMeasurement(require(in, "experiment").getAsJsonObject()),
        decodeMeasurement(require(in, "recovery").getAsJsonObject()),
        decodeNumeric(require(in, "effectFraction").getAsJsonObject()),
        decodeNumeric(require(in, "recoveryDeviationFraction").getAsJsonObject()),
        requiredString(in, "performanceClassification"));
  }

  /**
   * Percentiles and maximum are stored as whole nanoseconds while meanNs and overBudgetFraction01
   * are doubles, and decodeMeasurement reads them back with the same types.
   */
  private static JsonObject encodeMeasurement(CausalMeasurementSummary value) {
    JsonObject out = new JsonObject();
    out.addProperty("availability", value.availability().name());
    out.addProperty("count", value.count());
    out.addProperty("meanNs", value.meanNs());
    out.addProperty("p50Ns", value.p50Ns());
    out.addProperty("p95Ns", value.p95Ns());
    out.addProperty("p99Ns", value.p99Ns());
    out.addProperty("maximumNs", value.maximumNs());
    out.addProperty("overBudgetFraction01", value.overBudgetFraction01());
    return out;
  }

  /**
   * availability must name an EvidenceAvailability constant, and meanNs and overBudgetFraction01
   * must be finite.
   */
  private static CausalMeasurementSummary decodeMeasurement(JsonObject in) {
    return new CausalMeasurementSummary(
        EvidenceAvailability.valueOf(
            requiredString(in, "availability")),
        requiredInt(in, "count"),
        requiredDouble(in, "meanNs"),
        requiredLong(in, "p50Ns"),
        requiredLong(in, "p95Ns"),
        requiredLong(in, "p99Ns"),
        requiredLong(in, "maximumNs"),
        requiredDouble(in, "overBudgetFraction01"));
  }

  /**
   * Writes the kind and, only for FINITE, the number.
   */
  private static JsonObject encodeNumeric(CausalNumericValue value) {
    JsonObject out = new JsonObject();
    out.addProperty("kind", value.kind().name());
    // For any other kind the value key is omitted; decodeNumeric then supplies 0.0 instead of
    // reading one.
    if (value.kind() == CausalNumericValue.Kind.FINITE) {
      out.addProperty("value", value.finiteValue());
    }
    return out;
  }

  /**
   * For example, {"kind":"FINITE","value":0.25} decodes to (FINITE, 0.25). An object with any
   * other valid kind decodes to that kind with 0.0, and a stray value key is ignored.
   */
  private static CausalNumericValue decodeNumeric(JsonObject in) {
    CausalNumericValue.Kind kind =
        CausalNumericValue.Kind.valueOf(requiredString(in, "kind"));
    double value =
        kind == CausalNumericValue.Kind.FINITE ? requiredDouble(in, "value") : 0.0;
    return new CausalNumericValue(kind, value);
  }

  /**
   * Reads a required JSON object whose values must be strings or primitives convertible to string.
   * A nested object or array as a value makes getAsString throw.
   */
  private static SortedMap<String, String> stringMap(JsonObject in, String key) {
    JsonObject object = require(in, key).getAsJsonObject();
    // A TreeMap orders the keys by their natural String order, whatever order they had in the
    // JSON. A duplicate key keeps the last value put.
    SortedMap<String, String> values = new TreeMap<>();
    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
      values.put(entry.getKey(), entry.getValue().getAsString());
    }
    return values;
  }

  /**
   * Shares require's missing-key error. An explicit JSON null passes require and then fails in
   * getAsString.
   */
  private static String requiredString(JsonObject in, String key) {
    return require(in, key).getAsString();
  }

  /**
   * Returns an empty string for an absent key and for an explicit JSON null alike, so a decoded
   * descriptor cannot tell the two apart.
   */
  private static String optionalString(JsonObject in, String key) {
    return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
  }

  /**
   * Gson parses the primitive into an int; a fractional or out-of-range number is not checked here
   * beyond what getAsInt itself does.
   */
  private static int requiredInt(JsonObject in, String key) {
    return require(in, key).getAsInt();
  }

  private static long requiredLong(JsonObject in, String key) {
    return require(in, key).getAsLong();
  }

  /**
   * The only numeric reader that adds a check: finite values pass, and NaN or positive or negative
   * infinity are rejected.
   */
  private static double requiredDouble(JsonObject in, String key) {
    double value = require(in, key).getAsDouble();
    // Rejecting here means a decoded double field is always finite; CausalNumericValue is the
    // route for values that are not.
    if (!Double.isFinite(value)) {
      throw new IllegalArgumentException("non-finite " + key);
    }
    return value;
  }
}
