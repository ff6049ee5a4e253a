/*
 * Decides whether a reservation result can proceed, and whether it is a first reservation or a
 * replay of one already held. It checks the result's status, then re-runs the reservation with the
 * same inputs and requires a matching outcome. A ready result is turned directly into a reference.
 * A replay is resolved through an authority lookup, which must yield exactly one live, complete
 * reference. Every result is built by one helper that sets all side-effect flags false, so
 * classification only reports and never reserves, arms or writes.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Classifies an exact reservation as original, replay of an existing or armed reservation, stale, or blocked. */
public final class ReservationReplayClassificationContract {
    private final Recapture recapture;
    private final Authority authority;
    public enum Status { ORIGINAL_RESERVATION_READY, REPLAY_OF_EXISTING_RESERVATION, REPLAY_ALREADY_ARMED, REPLAY_STALE_OR_RELEASED, BLOCKED }
    public record Inputs(RuntimeAdmissionReservationBridge.Result reservation, RuntimeAdmissionReservationBridge.Inputs reservationInputs) {}
    public record Reference(String requestIdentity, String candidateId, String leaseIdentity, long generation, String contextIdentity, long session, long reload, String receiptHash, boolean armed, String authorityIdentity) {}
    public record Result(Status status, Reference reference, GeneratedAdmissionReservationBridge.Result original, boolean syntheticReservation, boolean newReservation, boolean renewed, boolean arm, boolean apply, boolean lifecycleWrite, boolean trustWrite, boolean evidenceWrite, String detail) {}
    /**
     * Seam that re-runs the reservation so its outcome can be compared with the one the caller
     * supplied; the public constructor uses a new RuntimeAdmissionReservationBridge for each call.
     */
    interface Recapture { RuntimeAdmissionReservationBridge.Result get(RuntimeAdmissionReservationBridge.Inputs inputs); }
    /**
     * Seam that resolves a replay to durable references; a thrown RuntimeException makes classify
     * block instead of failing.
     */
    interface Authority { Lookup find(Inputs inputs); }
    /**
     * exactOriginalKnown separates "the original was seen but is no longer live" from "nothing
     * could be found", so an empty list can mean stale or blocked.
     */
    record Lookup(List<Reference> references, boolean exactOriginalKnown) {}

    public ReservationReplayClassificationContract() { this(inputs -> new RuntimeAdmissionReservationBridge().reserve(inputs), new Existing()); }
    ReservationReplayClassificationContract(Recapture recapture, Authority authority) { this.recapture = recapture; this.authority = authority; }

    public Result classify(Inputs inputs) {
        // Both the reservation result and the inputs that produced it are needed, because the
        // inputs are replayed below.
        if (inputs == null || inputs.reservation() == null || inputs.reservationInputs() == null) return blocked("exact reservation required");
        var original = inputs.reservation();
        if (original.status() != RuntimeAdmissionReservationBridge.Status.RESERVATION_READY && original.status() != RuntimeAdmissionReservationBridge.Status.ALREADY_RESERVED) return blocked("ready or replay reservation required");
        var fresh = recapture.get(inputs.reservationInputs());
        // The re-run must agree on status, lease, request, child candidate and runtime trace; any
        // drift means the supplied result is no longer current, and nothing is classified.
        if (!same(original, fresh)) return blocked("reservation, admission, child, context, side, or trace mismatch");
        if (original.status() == RuntimeAdmissionReservationBridge.Status.RESERVATION_READY) {
            var bridge = original.reservation();
            // A ready result must carry an ALLOW_RESERVED admission reservation two levels down;
            // any other decision cannot stand as the original.
            if (bridge == null || bridge.reservation() == null || bridge.reservation().status() != AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED) return blocked("original ALLOW reservation required");
            var result = bridge.reservation();
            // A fresh original is never armed, and its authority identity is made from the receipt
            // hash, e.g. "original:" followed by that hash.
            return out(Status.ORIGINAL_RESERVATION_READY, new Reference(result.requestIdentity(), result.candidateId(), result.leaseIdentity(), result.leaseGeneration(), inputs.reservationInputs().admissionInputs().current().canonicalIdentity(), inputs.reservationInputs().admissionInputs().session(), inputs.reservationInputs().admissionInputs().reload(), result.receiptHash(), false, "original:" + result.receiptHash()), bridge, "exact original reservation");
        }
        Lookup lookup;
        try { lookup = authority.find(inputs); } catch (RuntimeException failure) { return blocked("reservation authority unavailable"); }
        if (lookup == null || lookup.references() == null) return blocked("exact original reservation reference unavailable");
        var references = lookup.references();
        // If the lookup finds no live references, the result depends on the known flag: true gives
        // REPLAY_STALE_OR_RELEASED with no reference, and false gives BLOCKED.
        if (references.isEmpty()) return lookup.exactOriginalKnown() ? out(Status.REPLAY_STALE_OR_RELEASED, null, null, "exact original no longer live") : blocked("exact original reservation reference unavailable");
        // Two or more references, for example duplicate receipts that match the same live
        // snapshot, cannot be told apart, so the classification refuses to choose one.
        if (references.size() != 1) return blocked("ambiguous original reservation references");
        var reference = references.get(0);
        // A reference counts as usable only with a non-blank lease and authority identity and a
        // generation of at least 1.
        if (reference == null || reference.leaseIdentity().isBlank() || reference.generation() <= 0L || reference.authorityIdentity().isBlank()) return blocked("partial reservation reference");
        return out(reference.armed() ? Status.REPLAY_ALREADY_ARMED : Status.REPLAY_OF_EXISTING_RESERVATION, reference, null, "exact durable replay");
    }

    /**
     * Compares the supplied result with the re-run field by field; a null re-run never matches.
     */
    private static boolean same(RuntimeAdmissionReservationBridge.Result a, RuntimeAdmissionReservationBridge.Result b) {
        return b != null && a.status() == b.status() && a.leaseIdentity().equals(b.leaseIdentity()) && a.requestIdentity().equals(b.requestIdentity()) && a.childCandidateId().equals(b.childCandidateId()) && a.runtimeTraceIdentity().equals(b.runtimeTraceIdentity());
    }
    private static Result out(Status status, Reference reference, GeneratedAdmissionReservationBridge.Result original, String detail) { return new Result(status, reference, original, false, false, false, false, false, false, false, false, detail); }
    private static Result blocked(String detail) { return out(Status.BLOCKED, null, null, detail); }
    private static final class Existing implements Authority {
        @Override
        public Lookup find(Inputs inputs) {
            // Without a coordinator there is nothing to consult, so the lookup reports an unknown
            // original and classify blocks.
            var coordinator = inputs.reservationInputs().coordinator();
            if (coordinator == null) return new Lookup(List.of(), false);
            try {
                var original = inputs.reservation().reservation().reservation();
                var live = coordinator.autonomousAdmissionSnapshot();
                List<Reference> out = new ArrayList<>(); boolean known = false;
                for (var receipt : coordinator.autonomousAdmissionReceiptsDiagnostic()) {
                    // Only ALLOW_RESERVED receipts for the same request and candidate as the
                    // original reservation count.
                    if (receipt.decision() != AutonomousAdmissionReceipt.Decision.ALLOW_RESERVED || !receipt.requestIdentity().equals(original.requestIdentity()) || !receipt.candidateId().equals(original.candidateId())) continue;
                    // Any matching receipt proves the original existed, even if it is no longer
                    // the live lease.
                    known = true;
                    // A receipt becomes a reference only if it matches the single live snapshot on
                    // hash, lease, request, candidate, session and reload, and the snapshot is
                    // present. Generation and armed come from the snapshot. So a matching receipt
                    // whose lease was released sets known but adds nothing, which gives
                    // REPLAY_STALE_OR_RELEASED.
                    if (receipt.receiptHash().equals(live.receiptHash()) && receipt.leaseIdentity().equals(live.leaseIdentity()) && live.present() && live.requestIdentity().equals(receipt.requestIdentity()) && live.candidateId().equals(receipt.candidateId()) && live.serverSessionId() == receipt.serverSessionId() && live.reloadEpoch() == receipt.reloadEpoch()) out.add(new Reference(receipt.requestIdentity(), receipt.candidateId(), receipt.leaseIdentity(), live.leaseGeneration(), receipt.currentContextIdentity(), receipt.serverSessionId(), receipt.reloadEpoch(), receipt.receiptHash(), live.armed(), "receipt:" + receipt.receiptHash() + "|live:" + live.leaseIdentity()));
                }
                // An I/O failure or a missing nested value, such as no admission reservation on a
                // replayed result, yields an empty list with known false, which blocks instead of
                // reporting the original as stale.
                return new Lookup(out, known);
            } catch (IOException | NullPointerException failure) { return new Lookup(List.of(), false); }
        }
    }
}
