/*
 * Turns a corrective child's READY_TO_APPLY preflight result into a start authorization. It first
 * checks that nothing has been written, applied or started yet, and that the arm and reservation
 * provenance still agree. It then delegates to a GeneratedReadyToApplyStartAuthorityHandoff held
 * by the bridge.
 */
package org.evrivel.experiment;

import java.nio.file.Path;

/** Authorizes corrective start only after exact READY_TO_APPLY with its preflight inputs. */
public final class GeneratedCorrectiveChildStartAuthorityHandoffBridge {
    public enum Status { PRE, BLOCKED, DUPLICATE_SUPPRESSED }
    public record Result(Status status, String childCandidateId, String experimentId,
            boolean startIntent, boolean physicalApply, boolean evidenceWrite,
            boolean trustWrite, String detail,
            GeneratedReadyToApplyStartAuthorityHandoff.Result start,
            GeneratedCorrectiveChildApplyPreflightHandoffBridge.Result ready) {}

    /**
     * One handoff instance lives as long as the bridge and is reused by every start call.
     */
    private final GeneratedReadyToApplyStartAuthorityHandoff start =
            new GeneratedReadyToApplyStartAuthorityHandoff();

    /**
     * Synchronized, so calls that share this bridge and its handoff instance run one at a time.
     */
    public synchronized Result start(
            GeneratedCorrectiveChildApplyPreflightHandoffBridge.Result ready,
            ExperimentCoordinator coordinator, DeterministicExperimentSources sources,
            DeterministicExperimentConfig config, Path journal) {
        // A result that already reports a physical write, an apply or a started experiment is
        // rejected, so a start is only authorized before any of these has happened.
        if (ready == null
                || ready.status() != GeneratedCorrectiveChildApplyPreflightHandoffBridge.Status.READY_TO_APPLY
                || ready.ready() == null || ready.armed() == null
                || ready.preflightInputs() == null || ready.physicalWrite()
                || ready.applied() || ready.experimentStarted()) {
            return blocked("exact corrective READY_TO_APPLY required");
        }
        GeneratedCorrectiveChildArmHandoffBridge.Result arm = ready.armed();
        // Provenance must agree: the ready result's child id equals the armed one, and the
        // reservation's registration identity equals that of the registration carried by its
        // handoff.
        if (!ready.childCandidateId().equals(arm.childCandidateId())
                || arm.reservation() == null || arm.reservation().handoff() == null
                || !arm.reservation().handoff().registration().registrationIdentity()
                .equals(arm.reservation().registrationIdentity())) {
            return blocked("corrective start provenance drift");
        }
        GeneratedReadyToApplyStartAuthorityHandoff.Result r = start.start(ready.ready(),
                arm.armBridge(), arm.armResult(), coordinator, ready.preflightInputs(),
                sources, config, journal);
        // START_AUTHORIZED is reported as PRE, and the other two statuses keep their names.
        Status status = switch (r.status()) {
            case START_AUTHORIZED -> Status.PRE;
            case DUPLICATE_SUPPRESSED -> Status.DUPLICATE_SUPPRESSED;
            case BLOCKED -> Status.BLOCKED;
        };
        return new Result(status, r.candidateId(), r.experimentId(), r.startIntent(),
                r.physicalApply(), r.evidenceWrite(), r.trustWrite(), r.detail(), r, ready);
    }

    private static Result blocked(String d) {
        return new Result(Status.BLOCKED, "", "", false, false, false, false, d, null, null);
    }
}
