/*
 * Builds tamper-evident records that tie a reconstructed trust commit to a candidate's ownership
 * definition, that definition to a lease on one live runtime session, and that lease to provenance
 * for a single observation. Each static factory checks its inputs against one another and flattens
 * the chosen facts into a positional array. It serializes that array with canonical and stores the
 * string along with a "sha256:" hash of it. Each compact constructor rebuilds the string from its
 * fields and rejects any record whose fields, canonicalForm and identity disagree. The intended
 * order is OwnershipDefinition.create, then LiveLease.capture, then ObservationProvenance.create;
 * assessLease and assessObservation then grade those records against current runtime data.
 */
package org.evrivel.experiment;

public final class SurveillanceOwnershipContracts {
  /**
   * Only nested types and static methods are used, so instances are never created.
   */
  private SurveillanceOwnershipContracts() {}

  /**
   * assessLease can return every one of these values; assessObservation only ever returns
   * LIVE_LEASE_ACTIVE or BLOCKED.
   */
  public enum State {
    DEFINED_NO_LIVE_LEASE,
    LIVE_LEASE_ACTIVE,
    LIVE_LEASE_STALE,
    RECOVERY_REQUIRED,
    BLOCKED
  }

  /**
   * Twelve fact fields plus canonicalForm and identity, which are both derived from those facts.
   */
  public record OwnershipDefinition(
      String trustReceiptIdentity,
      String trustRequestIdentity,
      String trustEventIdentity,
      String reconstructionIdentity,
      String candidateId,
      String registrationIdentity,
      String strategyIdentity,
      String semanticFingerprint,
      String context,
      String runtimeSide,
      String scopeIdentity,
      String scopeCanonical,
      String canonicalForm,
      String identity) {
    /**
     * Rebuilds the canonical string from the twelve facts in declaration order, which must match
     * the array order in create. Because String.valueOf turns null into "null", null facts do not
     * throw here; they only change the string.
     */
    public OwnershipDefinition {
      var canonical =
          canonical(
              "surveillance-ownership-definition-v1",
              trustReceiptIdentity,
              trustRequestIdentity,
              trustEventIdentity,
              reconstructionIdentity,
              candidateId,
              registrationIdentity,
              strategyIdentity,
              semanticFingerprint,
              context,
              runtimeSide,
              scopeIdentity,
              scopeCanonical);
      // Both checks are needed. The canonicalForm comparison pins every fact, and the identity
      // comparison pins the hash, including its "sha256:" prefix.
      if (!canonical.equals(canonicalForm)
          || !("sha256:" + ContractValues.sha256(canonical)).equals(identity)) {
        throw new IllegalArgumentException("surveillance ownership definition mismatch");
      }
    }

    public static OwnershipDefinition create(
        DurableTrustCommitReconstructionAuthority.Result reconstruction,
        GeneratedCandidateRegistration registration) {
      // Only a RECONSTRUCTED result that carries a receipt, a request and a commit is accepted,
      // together with a registration.
      if (reconstruction == null
          || reconstruction.status() != DurableTrustCommitReconstructionAuthority.Status.RECONSTRUCTED
          || reconstruction.receipt() == null
          || reconstruction.request() == null
          || reconstruction.commit() == null
          || registration == null) {
        throw new IllegalArgumentException("receipt-backed reconstruction required");
      }
      var receipt = reconstruction.receipt();
      var request = reconstruction.request();
      // Makes the receipt's request identity agree with both the request and the commit. It also
      // makes the candidate, registration, context and side agree with the registration, and the
      // scope with the request's trusted scope. After this, the receipt-sourced values stored
      // below equal their registration and request counterparts.
      if (!receipt.requestIdentity().equals(request.requestIdentity())
          || !receipt.requestIdentity().equals(reconstruction.commit().requestIdentity())
          || !receipt.candidateId().equals(registration.candidate().candidateId().value())
          || !receipt.registrationIdentity().equals(registration.registrationIdentity())
          || !receipt.context().equals(registration.canonicalRuntimeContext())
          || !receipt.runtimeSide().equals(registration.runtimeSide())
          || !receipt.scopeIdentity().equals(request.trustedScope().identity())) {
        throw new IllegalArgumentException("reconstruction definition facts drift");
      }
      // Array index fixes both the canonical key (index 0 becomes "v0") and the cast position in
      // the constructor call below. Each cast to String checks the element's runtime type, so a
      // non-String entry would throw ClassCastException.
      var fields =
          new Object[] {
            receipt.identity(),
            request.requestIdentity(),
            receipt.eventIdentity(),
            reconstruction.reconstructionIdentity(),
            receipt.candidateId(),
            receipt.registrationIdentity(),
            registration.strategySpec().identity().value(),
            GeneratedCandidateSemanticFingerprint.of(registration.strategySpec()),
            receipt.context(),
            receipt.runtimeSide(),
            receipt.scopeIdentity(),
            receipt.scopeCanonical()
          };
      // The string is built once and passed in as canonicalForm, and the compact constructor
      // rebuilds and compares it. Fields taken straight from this array therefore always pass.
      var canonical = canonical("surveillance-ownership-definition-v1", fields);
      return new OwnershipDefinition(
          (String) fields[0],
          (String) fields[1],
          (String) fields[2],
          (String) fields[3],
          (String) fields[4],
          (String) fields[5],
          (String) fields[6],
          (String) fields[7],
          (String) fields[8],
          (String) fields[9],
          (String) fields[10],
          (String) fields[11],
          canonical,
          "sha256:" + ContractValues.sha256(canonical));
    }
  }

  /**
   * Copies the definition's identity facts and pins one runtime session, reload epoch, observed
   * target, runtime identity, coherent generation and source identities, plus the caller's lease
   * generation.
   */
  public record LiveLease(
      String definitionIdentity,
      String trustReceiptIdentity,
      String trustRequestIdentity,
      String candidateId,
      String registrationIdentity,
      String context,
      String runtimeSide,
      String scopeIdentity,
      long serverSessionId,
      long reloadEpoch,
      String observedTarget,
      String runtimeIdentity,
      long coherentGeneration,
      String coherentSourceIdentity,
      String lifecycleIdentity,
      long leaseGeneration,
      String canonicalForm,
      String identity) {
    /**
     * Needs two separate capture objects that agree on session, epoch, target key and current
     * canonical identity, and a bundle matching the later capture.
     */
    public static LiveLease capture(
        OwnershipDefinition definition,
        GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle,
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial,
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
        long leaseGeneration) {
      // initial == current compares references. Passing the same capture twice is rejected even
      // though every field comparison would then succeed.
      if (definition == null
          || bundle == null
          || initial == null
          || current == null
          || initial == current
          || leaseGeneration < 0
          || initial.serverSessionId() != current.serverSessionId()
          || initial.reloadEpoch() != current.reloadEpoch()
          || !initial.observedTargetKey().equals(current.observedTargetKey())
          || !initial.current().canonicalIdentity().equals(current.current().canonicalIdentity())) {
        throw new IllegalArgumentException("independent current runtime capture required");
      }
      // Looks up the definition's candidate in the bundle's coherent lifecycle snapshot. The entry
      // must be TRUSTED, and its authority scope must match the definition's scope. The runtime
      // side is compared through the enum's name().
      var entry = bundle.coherent().lifecycle().candidates().get(definition.candidateId());
      if (entry == null
          || entry.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
          || entry.authorityScope() == null
          || !entry.authorityScope().identity().equals(definition.scopeIdentity())
          || bundle.serverSessionId() != current.serverSessionId()
          || bundle.reloadEpoch() != current.reloadEpoch()
          || !bundle.observedTargetKey().equals(current.observedTargetKey())
          || !definition.registrationIdentity().equals(bundle.recapture().registrationIdentity())
          || !definition.context().equals(bundle.recapture().context())
          || !definition.runtimeSide().equals(bundle.recapture().side().name())) {
        throw new IllegalArgumentException("exact live TRUSTED capability required");
      }
      // Fields 0 to 7 come from the definition and the rest from the bundle. Primitive longs are
      // boxed here and unboxed by the Long casts below, at indices 8, 9, 12 and 15.
      var fields =
          new Object[] {
            definition.identity(),
            definition.trustReceiptIdentity(),
            definition.trustRequestIdentity(),
            definition.candidateId(),
            definition.registrationIdentity(),
            definition.context(),
            definition.runtimeSide(),
            definition.scopeIdentity(),
            bundle.serverSessionId(),
            bundle.reloadEpoch(),
            bundle.observedTargetKey(),
            bundle.runtimeIdentity(),
            bundle.coherent().generationId(),
            ModernDecisionEvidence.coherentSourceIdentity(bundle.coherent().sources()),
            bundle.coherent().sources().lifecyclePayloadHash(),
            leaseGeneration
          };
      // Key numbering runs from v0 to v15 in the array order above, so reordering the array
      // changes every lease identity.
      var canonical = canonical("surveillance-live-lease-v1", fields);
      return new LiveLease(
          (String) fields[0],
          (String) fields[1],
          (String) fields[2],
          (String) fields[3],
          (String) fields[4],
          (String) fields[5],
          (String) fields[6],
          (String) fields[7],
          (Long) fields[8],
          (Long) fields[9],
          (String) fields[10],
          (String) fields[11],
          (Long) fields[12],
          (String) fields[13],
          (String) fields[14],
          (Long) fields[15],
          canonical,
          "sha256:" + ContractValues.sha256(canonical));
    }

    /**
     * Beyond the hash check, this rejects negative leaseGeneration, serverSessionId and
     * reloadEpoch. For example, a lease with reloadEpoch -1 throws even when its canonicalForm and
     * identity were computed from those same fields.
     */
    public LiveLease {
      var canonical =
          canonical(
              "surveillance-live-lease-v1",
              definitionIdentity,
              trustReceiptIdentity,
              trustRequestIdentity,
              candidateId,
              registrationIdentity,
              context,
              runtimeSide,
              scopeIdentity,
              serverSessionId,
              reloadEpoch,
              observedTarget,
              runtimeIdentity,
              coherentGeneration,
              coherentSourceIdentity,
              lifecycleIdentity,
              leaseGeneration);
      if (leaseGeneration < 0
          || serverSessionId < 0
          || reloadEpoch < 0
          || !canonical.equals(canonicalForm)
          || !("sha256:" + ContractValues.sha256(canonical)).equals(identity)) {
        throw new IllegalArgumentException("surveillance live lease mismatch");
      }
    }
  }

  /**
   * Binds one observation window, its open and close binding hashes and its payload hash to a
   * specific definition and lease, including the lease's generation.
   */
  public record ObservationProvenance(
      String definitionIdentity,
      String leaseIdentity,
      long leaseGeneration,
      String trustReceiptIdentity,
      String trustRequestIdentity,
      String candidateId,
      String registrationIdentity,
      String context,
      String runtimeSide,
      String scopeIdentity,
      long serverSessionId,
      long reloadEpoch,
      String observedTarget,
      String runtimeIdentity,
      String windowIdentity,
      String openBindingHash,
      String closeBindingHash,
      String evidencePayloadHash,
      String canonicalForm,
      String identity) {
    public static ObservationProvenance create(
        OwnershipDefinition definition,
        LiveLease lease,
        String window,
        String open,
        String close,
        String payload) {
      // Only the lease's definition identity is compared here. The lease's other copied facts were
      // already pinned by its own hash when the lease was constructed.
      if (definition == null
          || lease == null
          || !definition.identity().equals(lease.definitionIdentity())) {
        throw new IllegalArgumentException("exact definition and lease required");
      }
      // Just the four caller-supplied strings are checked, since every other field comes from an
      // already-constructed record.
      for (var value : new String[] {window, open, close, payload}) {
        ContractValues.requireText(value, "observation fact");
      }
      // Identity facts come from the definition and runtime facts from the lease. lease.identity()
      // is included, so any lease change yields a different provenance identity.
      var fields =
          new Object[] {
            definition.identity(),
            lease.identity(),
            lease.leaseGeneration(),
            definition.trustReceiptIdentity(),
            definition.trustRequestIdentity(),
            definition.candidateId(),
            definition.registrationIdentity(),
            definition.context(),
            definition.runtimeSide(),
            definition.scopeIdentity(),
            lease.serverSessionId(),
            lease.reloadEpoch(),
            lease.observedTarget(),
            lease.runtimeIdentity(),
            window,
            open,
            close,
            payload
          };
      var canonical = canonical("surveillance-observation-provenance-v1", fields);
      return new ObservationProvenance(
          (String) fields[0],
          (String) fields[1],
          (Long) fields[2],
          (String) fields[3],
          (String) fields[4],
          (String) fields[5],
          (String) fields[6],
          (String) fields[7],
          (String) fields[8],
          (String) fields[9],
          (Long) fields[10],
          (Long) fields[11],
          (String) fields[12],
          (String) fields[13],
          (String) fields[14],
          (String) fields[15],
          (String) fields[16],
          (String) fields[17],
          canonical,
          "sha256:" + ContractValues.sha256(canonical));
    }

    /**
     * Hashes canonicalForm itself rather than the rebuilt string. This is equivalent, because the
     * first condition has already required the two strings to be equal.
     */
    public ObservationProvenance {
      if (!canonical(
                  "surveillance-observation-provenance-v1",
                  definitionIdentity,
                  leaseIdentity,
                  leaseGeneration,
                  trustReceiptIdentity,
                  trustRequestIdentity,
                  candidateId,
                  registrationIdentity,
                  context,
                  runtimeSide,
                  scopeIdentity,
                  serverSessionId,
                  reloadEpoch,
                  observedTarget,
                  runtimeIdentity,
                  windowIdentity,
                  openBindingHash,
                  closeBindingHash,
                  evidencePayloadHash)
              .equals(canonicalForm)
          || !("sha256:" + ContractValues.sha256(canonicalForm)).equals(identity)) {
        throw new IllegalArgumentException("surveillance observation provenance mismatch");
      }
    }
  }

  /**
   * Check order sets priority. A missing definition gives BLOCKED before the recovery flag is
   * consulted, and the flag beats all lease data. For example, a definition with the flag true and
   * a null lease gives RECOVERY_REQUIRED, not DEFINED_NO_LIVE_LEASE. A null current bundle with a
   * lease present gives LIVE_LEASE_STALE.
   */
  public static State assessLease(
      OwnershipDefinition definition,
      LiveLease lease,
      GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current,
      long currentGeneration,
      boolean relaunchOrUnresolvedRecovery) {
    if (definition == null) {
      return State.BLOCKED;
    }
    if (relaunchOrUnresolvedRecovery) {
      return State.RECOVERY_REQUIRED;
    }
    if (lease == null) {
      return State.DEFINED_NO_LIVE_LEASE;
    }
    if (current == null) {
      return State.LIVE_LEASE_STALE;
    }
    // entry may be null if the candidate is absent, and the exact conjunction below handles that
    // without a separate branch.
    var entry = current.coherent().lifecycle().candidates().get(definition.candidateId());
    // Every condition must hold. Any drift gives STALE rather than BLOCKED; for example,
    // currentGeneration 4 against a lease generated at 3 is stale.
    boolean exact =
        definition.identity().equals(lease.definitionIdentity())
            && currentGeneration == lease.leaseGeneration()
            && lease.serverSessionId() == current.serverSessionId()
            && lease.reloadEpoch() == current.reloadEpoch()
            && lease.observedTarget().equals(current.observedTargetKey())
            && lease.runtimeIdentity().equals(current.runtimeIdentity())
            && entry != null
            && entry.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
            && entry.authorityScope() != null
            && entry.authorityScope().identity().equals(definition.scopeIdentity());
    return exact ? State.LIVE_LEASE_ACTIVE : State.LIVE_LEASE_STALE;
  }

  /**
   * The caller supplies leaseState, normally the result of assessLease. Anything other than
   * LIVE_LEASE_ACTIVE blocks, as does a stale predecessor. The generation must agree three ways:
   * current 5, lease 5 and observation 4 gives BLOCKED. The identity checks tie the observation to
   * this definition, this lease and the same trust receipt and request.
   */
  public static State assessObservation(
      ObservationProvenance observation,
      OwnershipDefinition definition,
      LiveLease lease,
      State leaseState,
      long currentGeneration,
      boolean stalePredecessor) {
    if (observation == null
        || definition == null
        || lease == null
        || leaseState != State.LIVE_LEASE_ACTIVE
        || stalePredecessor
        || currentGeneration != lease.leaseGeneration()
        || observation.leaseGeneration() != lease.leaseGeneration()
        || !observation.definitionIdentity().equals(definition.identity())
        || !observation.leaseIdentity().equals(lease.identity())
        || !observation.trustReceiptIdentity().equals(definition.trustReceiptIdentity())
        || !observation.trustRequestIdentity().equals(definition.trustRequestIdentity())) {
      return State.BLOCKED;
    }
    return State.LIVE_LEASE_ACTIVE;
  }

  // Builds "prefix|" followed by each field appended under the positional key "v<index>".
  private static String canonical(String prefix, Object... fields) {
    var builder = new StringBuilder(prefix + "|");
    for (int i = 0; i < fields.length; i++) {
      // String.valueOf(Object) renders null as "null" and boxed longs as decimal text. For
      // example, canonical("p", "a", 7L) starts from "p|" and appends the pairs ("v0", "a") and
      // ("v1", "7").
      ContractValues.appendCanonical(builder, "v" + i, String.valueOf(fields[i]));
    }
    return builder.toString();
  }
}
