/*
 * Binds a lease seed to a positive arm generation under an identity derived as a SHA-256 over the
 * seed's identity and the generation. The constructor recomputes that identity on every
 * construction. A blank identity is filled in, and a given one must match.
 */
package org.evrivel.experiment;

public record AdmissionLease(
    String leaseIdentity,
    ManualExperimentAdmissionPolicy.LeaseSeed seed,
    long armGeneration) {
  public AdmissionLease {
    if (seed == null || armGeneration <= 0L) {
      throw new IllegalArgumentException("lease seed and positive arm generation required");
    }
    StringBuilder canonical = new StringBuilder(160);
    ContractValues.appendCanonical(canonical, "seed", seed.leaseSeedIdentity());
    ContractValues.appendCanonical(
        canonical, "armGeneration", Long.toString(armGeneration));
    String expected = "sha256:" + ContractValues.sha256(canonical.toString());
    // create passes "", so it always takes this branch; a deserialised or hand-built lease with a
    // wrong identity is rejected below.
    if (leaseIdentity == null || leaseIdentity.isEmpty()) {
      leaseIdentity = expected;
    }
    if (!expected.equals(leaseIdentity)) {
      throw new IllegalArgumentException("lease identity mismatch");
    }
  }

  public static AdmissionLease create(ManualExperimentAdmissionPolicy.LeaseSeed seed, long armGeneration) {
    return new AdmissionLease("", seed, armGeneration);
  }

  /**
   * Compares the generation and seed equality directly rather than the stored identity string.
   */
  public boolean matches(ManualExperimentAdmissionPolicy.LeaseSeed current, long currentArmGeneration) {
    return armGeneration == currentArmGeneration
        && seed.equals(current);
  }
}
