/*
 * Looks up a registration identity in a registry snapshot and reports whether the snapshot's
 * embedded binding for it is exact, absent, conflicting or unusable. resolve first checks the
 * snapshot health, then finds the owning registration by scanning all registrations. It then
 * recomputes the expected binding from that owner and compares digests. The Result never reports a
 * write, since every flag is false.
 */
package org.evrivel.experiment;

import java.util.Objects;

/** Pure resolver: the embedded registry record is the binding's only durable owner. */
public final class RegistrationV2BindingResolutionContract {
  public enum Status { BINDING_RESOLVED_EXACT, BINDING_ABSENT, BINDING_CONFLICT, BLOCKED }

  public record Result(
      Status status,
      String registrationIdentity,
      RegistrationV2BindingRecord binding,
      boolean registryWrite,
      boolean admissionReconstructed,
      boolean replay,
      boolean physicalApply,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean executionWrite,
      String detail) {}

  public Result resolve(String registrationIdentity, GeneratedCandidateRegistry.Snapshot snapshot) {
    if (registrationIdentity == null || registrationIdentity.isBlank() || snapshot == null
        || snapshot.health() == null) {
      return out(Status.BLOCKED, registrationIdentity, null, "exact owner and snapshot required");
    }
    // A degraded registry maps to BINDING_CONFLICT only when its detail is exactly the text
    // binding conflict; any other degraded detail is BLOCKED.
    if (snapshot.health().status() == GeneratedCandidateRegistry.Status.DEGRADED) {
      return out(
          "binding conflict".equals(snapshot.health().detail()) ? Status.BINDING_CONFLICT
              : Status.BLOCKED,
          registrationIdentity,
          null,
          snapshot.health().detail());
    }
    // Owners are matched by registration identity rather than by map key, so two candidates that
    // share one identity are caught as ambiguous.
    var owners =
        snapshot.registrations().values().stream()
            .filter(r -> registrationIdentity.equals(r.registrationIdentity()))
            .toList();
    var binding = snapshot.bindings().get(registrationIdentity);
    if (owners.size() > 1) {
      return out(Status.BINDING_CONFLICT, registrationIdentity, null, "ambiguous registration owner");
    }
    if (owners.isEmpty()) {
      // A binding with no owner is misowned and blocks. When there is neither an owner nor a
      // binding, the binding is simply absent.
      return out(
          binding == null ? Status.BINDING_ABSENT : Status.BLOCKED,
          registrationIdentity,
          null,
          binding == null ? "owner absent" : "misowned binding");
    }
    var owner = owners.get(0);
    if (binding == null) {
      return out(
          Status.BINDING_ABSENT,
          registrationIdentity,
          null,
          owner.schemaVersion() == 1 ? "legacy v1 has no binding" : "binding absent");
    }
    if (owner.schemaVersion() != 2 || binding.bindingSchemaVersion() != 1
        || !registrationIdentity.equals(binding.registrationIdentity())) {
      return out(Status.BLOCKED, registrationIdentity, null, "schema or owner mismatch");
    }
    RegistrationV2BindingRecord expected;
    try {
      // from rejects a non-v2 owner or invalid fields by throwing, and that is reported as BLOCKED
      // rather than propagated.
      expected = RegistrationV2BindingRecord.from(owner);
    } catch (RuntimeException invalid) {
      return out(Status.BLOCKED, registrationIdentity, null, "invalid durable owner");
    }
    // The stored binding's constructor already matched its digest to its own fields, so equal
    // digests mean the stored fields equal those derived from the owner.
    if (!Objects.equals(expected.bindingIdentity(), binding.bindingIdentity())) {
      return out(Status.BINDING_CONFLICT, registrationIdentity, null, "owner binding facts conflict");
    }
    return out(Status.BINDING_RESOLVED_EXACT, registrationIdentity, binding, "exact durable v2 binding");
  }

  private static Result out(Status s, String owner, RegistrationV2BindingRecord b, String detail) {
    return new Result(s, owner == null ? "" : owner, b, false, false, false, false, false, false,
        false, detail == null ? "" : detail);
  }
}
