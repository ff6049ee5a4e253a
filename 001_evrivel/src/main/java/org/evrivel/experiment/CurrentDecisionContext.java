/*
 * Records the environment and target a decision is made against, with availability derived from
 * which descriptors are present, and hashes that description into a canonical identity. The
 * constructor recomputes availability, so a declared state can never disagree with the
 * descriptors. capture and unavailable build consistent instances without the caller choosing an
 * availability.
 */
package org.evrivel.experiment;

import static org.evrivel.experiment.ContractValues.appendCanonical;
import static org.evrivel.experiment.ContractValues.immutableSorted;
import static org.evrivel.experiment.ContractValues.sha256;

import java.util.Map;
import java.util.SortedMap;

/** Immutable description of the current decision context. */
public record CurrentDecisionContext(
        int schemaVersion,
        CurrentDecisionContext.Availability availability,
        EnvironmentDescriptor environment,
        TargetDescriptor target,
        long capturedAtEpochMs,
        SortedMap<String, String> provenance)
{
    public static final int SCHEMA_VERSION = 1;

    public enum Availability { DESCRIBED, PARTIAL, UNAVAILABLE }

    /**
     * Provenance is normalised through immutableSorted before the other checks run.
     */
    public CurrentDecisionContext
    {
        if (schemaVersion != SCHEMA_VERSION) throw new IllegalArgumentException("unsupported current context schema");
        if (availability == null) throw new IllegalArgumentException("availability is required");
        if (capturedAtEpochMs < 0) throw new IllegalArgumentException("capturedAtEpochMs must be non-negative");
        provenance = immutableSorted(provenance, "provenance");
        // A missing environment with a target present derives UNAVAILABLE, which passes this check
        // but is then rejected by the descriptor check below.
        var derived = deriveAvailability(environment, target);
        if (availability != derived) {
            throw new IllegalArgumentException("availability must equal derived state " + derived);
        }
        if (availability == Availability.UNAVAILABLE && (environment != null || target != null)) {
            throw new IllegalArgumentException("UNAVAILABLE cannot carry descriptors");
        }
    }

    /**
     * Passes both descriptors as null, which is the only combination the constructor accepts for
     * UNAVAILABLE.
     */
    public static CurrentDecisionContext unavailable(long capturedAtEpochMs, Map<String, String> provenance)
    {
        return new CurrentDecisionContext(SCHEMA_VERSION, Availability.UNAVAILABLE, null, null,
                capturedAtEpochMs, immutableSorted(provenance, "provenance"));
    }

    public static CurrentDecisionContext capture(EnvironmentDescriptor environment, TargetDescriptor target,
                                                 long capturedAtEpochMs, Map<String, String> provenance)
    {
        var availability = deriveAvailability(environment, target);
        // A missing environment discards any target that was supplied, since an unavailable
        // context may not carry descriptors.
        if (availability == Availability.UNAVAILABLE) return unavailable(capturedAtEpochMs, provenance);
        return new CurrentDecisionContext(SCHEMA_VERSION, availability, environment, target,
                capturedAtEpochMs, immutableSorted(provenance, "provenance"));
    }

    /** Provenance and capture time are not part of the identity. */
    public String canonicalIdentity()
    {
        // Absent descriptors hash as empty strings, so two contexts with the same availability and
        // descriptor hashes share an identity.
        var out = new StringBuilder(192);
        appendCanonical(out, "schemaVersion", Integer.toString(schemaVersion));
        appendCanonical(out, "availability", availability.name());
        appendCanonical(out, "environment", environment == null ? "" : environment.fingerprintHash());
        appendCanonical(out, "target", target == null ? "" : target.descriptorHash());
        return "sha256:" + sha256(out.toString());
    }

    private static Availability deriveAvailability(EnvironmentDescriptor environment, TargetDescriptor target)
    {
        if (environment == null) return Availability.UNAVAILABLE;
        // A target whose stable target identity is empty counts as absent, so the context is only
        // PARTIAL.
        if (target == null || target.stableTargetIdentity().isEmpty()) return Availability.PARTIAL;
        return Availability.DESCRIBED;
    }
}
