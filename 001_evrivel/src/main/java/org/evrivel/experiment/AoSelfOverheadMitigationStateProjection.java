/*
 * Rebuilds the lifecycle state of one partition's mitigation from its record file without writing
 * anything. reconstruct first requires a commit for the same key with OBSERVER_BOOKKEEPING work,
 * then reads the record named by the SHA-256 of the key, then asks the commit-boundary inspector
 * over the same directory. Only when both succeed does it group record lines by prefix and check
 * each KEEP and rollback fact against the commit and boundary identities. A missing record or a
 * legacy boundary gives LEGACY_OR_INSUFFICIENT, and any other conflict gives BLOCKED. Every write
 * flag in the returned Result is false.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

/**
 * Derives the authoritative lifecycle state of an exact-partition
 * mitigation solely from its immutable receipt, boundary, rollback, and
 * resolution facts.  Historical KEEP remains visible only as evidence.
 */
public final class AoSelfOverheadMitigationStateProjection {

    /**
     * When several values could apply, reconstruct picks ROLLED_BACK first, then
     * RECOVERY_REQUIRED, then ACTIVE_VERIFIED_KEPT, and falls back to ACTIVE_UNVERIFIED.
     */
    public enum State {
        ACTIVE_UNVERIFIED,
        ACTIVE_VERIFIED_KEPT,
        ROLLED_BACK,
        RECOVERY_REQUIRED,
        LEGACY_OR_INSUFFICIENT,
        BLOCKED
    }

    /**
     * Absolute, normalized directory holding the per-partition record files; it is also handed to
     * the boundary inspector.
     */
    private final Path directory;

    public AoSelfOverheadMitigationStateProjection(final Path directory) {
        // A null directory throws instead of giving a BLOCKED result, and whether the directory
        // exists is not checked here.
        if (directory == null) {
            throw new IllegalArgumentException(
                    "existing mitigation directory required");
        }
        this.directory = directory.toAbsolutePath().normalize();
    }

    public Result reconstruct(
            final RealTimeOptimizationBenchmarkLongitudinal.Key key,
            final AoSelfOverheadMitigationCommit.Result commit) {
        // A null key still yields a BLOCKED result, which carries the null key.
        if (key == null || commit == null || !key.equals(commit.key())
                || commit.workClass() != AoSelfOverheadMitigationPreview
                        .WorkClass.OBSERVER_BOOKKEEPING) {
            return blocked(key, "exact partition-scoped commit required");
        }
        // The record file name is the SHA-256 of key.toString() plus ".mitigation", the same
        // scheme the authority preflight uses to find its file.
        final Path path = this.directory.resolve(ContractValues.sha256(
                key.toString()) + ".mitigation");
        final List<String> lines;
        try {
            lines = Files.readAllLines(path,
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any IOException, a missing file included, is treated as legacy rather than blocked,
            // and it returns before the boundary is inspected.
            return legacy(
                    key, commit, "mitigation record unavailable");
        }
        final AoSelfOverheadMitigationCommitBoundary.Result inspected =
                new AoSelfOverheadMitigationCommitBoundary(this.directory)
                        .inspect(key, commit);
        if (inspected.status() == AoSelfOverheadMitigationCommitBoundary
                .Status.LEGACY_BOUNDARY_ABSENT) {
            return legacy(
                    key, commit,
                    "legacy commit has no immutable boundary");
        }
        // Any status other than SAME_BOUNDARY blocks, and so does SAME_BOUNDARY with a null
        // boundary.
        if (inspected.status() != AoSelfOverheadMitigationCommitBoundary
                .Status.SAME_BOUNDARY || inspected.boundary() == null) {
            return blocked(key,
                    "commit or immutable boundary conflicts");
        }
        final AoSelfOverheadMitigationCommitBoundary.Boundary boundary =
                inspected.boundary();
        // The catch below turns Base64 decode errors, NumberFormatException from parseDouble and
        // any other RuntimeException from the checks into BLOCKED.
        try {
            // Lines are grouped by exact prefix; lines with any other prefix are ignored.
            final List<String> keeps = lines.stream().filter(
                    x -> x.startsWith("KEEP_RECEIPT|")).toList();
            final List<String> keepIntents = lines.stream().filter(
                    x -> x.startsWith("KEEP_INTENT|")).toList();
            final List<String> rollbackIntents = lines.stream().filter(
                    x -> x.startsWith("ROLLBACK_INTENT|")).toList();
            final List<String> rollbackReceipts = lines.stream().filter(
                    x -> x.startsWith("ROLLBACK_RECEIPT|")).toList();
            // A second line of any one kind is a conflict even if both lines are identical.
            if (keeps.size() > 1 || keepIntents.size() > 1
                    || rollbackIntents.size() > 1
                    || rollbackReceipts.size() > 1) {
                return blocked(
                        key, "multiple incompatible authorities");
            }
            boolean kept = false;
            if (!keeps.isEmpty() || !keepIntents.isEmpty()) {
                // KEEP needs exactly one intent and exactly one receipt. For example, an intent
                // with no receipt gives keeps.size() == 0 and blocks, and the short-circuit stops
                // keeps.get(0) from being reached.
                if (keeps.size() != 1 || keepIntents.size() != 1
                        || !validKeep(
                                keepIntents.get(0), keeps.get(0), key,
                                commit, boundary)) {
                    return blocked(
                            key,
                            "KEEP facts contradict exact mitigation");
                }
                kept = true;
            }
            final boolean rollbackIntent = !rollbackIntents.isEmpty();
            final boolean rolled = !rollbackReceipts.isEmpty();
            if (rollbackIntent && !validRollbackIntent(
                    rollbackIntents.get(0), commit)) {
                return blocked(
                        key, "rollback intent conflicts");
            }
            if (rolled && !validRollbackReceipt(
                    rollbackReceipts.get(0), commit)) {
                return blocked(
                        key, "rollback receipt conflicts");
            }
            // A receipt with no intent blocks, while an intent with no receipt leaves recovery
            // pending.
            if (rolled && !rollbackIntent) {
                return blocked(
                        key, "rollback receipt lacks durable intent");
            }
            // A valid KEEP does not stop a rollback from winning. With a KEEP pair plus a rollback
            // intent and receipt, the state is ROLLED_BACK and historicalKeep is still true.
            final State state = rolled ? State.ROLLED_BACK
                    : rollbackIntent ? State.RECOVERY_REQUIRED
                    : kept ? State.ACTIVE_VERIFIED_KEPT
                    : State.ACTIVE_UNVERIFIED;
            return result(
                    state, key, commit, boundary.identity(),
                    kept, "authoritative state reconstructed read-only");
        } catch (final RuntimeException malformed) {
            return blocked(key, "malformed resolution facts");
        }
    }

    /**
     * The intent line must have 7 bar-separated fields: the encoded intent digest, an encoded
     * value used only inside the digest, the encoded receipt, boundary and rollback identities,
     * and a plain decimal fraction. The receipt line has 3 fields: a digest of intent plus
     * "MITIGATION_KEPT", then the intent again. The intent digest is recomputed from those fields
     * and the key, and the fraction must equal the commit's with exact double equality.
     */
    private boolean validKeep(
            final String intentLine, final String receiptLine,
            final RealTimeOptimizationBenchmarkLongitudinal.Key key,
            final AoSelfOverheadMitigationCommit.Result c,
            final AoSelfOverheadMitigationCommitBoundary.Boundary b) {
        // The -1 limit keeps trailing empty fields, so the field count is exact.
        final String[] i = intentLine.split("\\|", -1);
        final String[] r = receiptLine.split("\\|", -1);
        if (i.length != 7 || r.length != 3) {
            return false;
        }
        final String intent = decodeText(i[1]);
        final String receipt = decodeText(r[1]);
        return receipt.equals(
                "sha256:" + ContractValues.sha256(
                        intent + "|" + "MITIGATION_KEPT"))
                && intent.equals(decodeText(r[2]))
                && decodeText(i[3]).equals(c.receiptIdentity())
                && decodeText(i[4]).equals(b.identity())
                && decodeText(i[5]).equals(c.rollbackIdentity())
                && Double.parseDouble(i[6]) == c.reductionFraction()
                && intent.equals("sha256:" + ContractValues.sha256(
                        "KEEP_INTENT|" + decodeText(i[2]) + "|" + c.receiptIdentity()
                                + "|" + b.identity() + "|"
                                + c.rollbackIdentity() + "|"
                                + key + "|" + c.reductionFraction()));
    }

    /**
     * The rollback intent has 3 fields: the encoded rollback identity, then the encoded receipt
     * identity.
     */
    private boolean validRollbackIntent(
            final String line,
            final AoSelfOverheadMitigationCommit.Result c) {
        final String[] p = line.split("\\|", -1);
        return p.length == 3
                && decodeText(p[1]).equals(c.rollbackIdentity())
                && decodeText(p[2]).equals(c.receiptIdentity());
    }

    /**
     * The rollback receipt has 3 fields: the encoded rollback identity, then the encoded
     * neutral-state identity.
     */
    private boolean validRollbackReceipt(
            final String line,
            final AoSelfOverheadMitigationCommit.Result c) {
        final String[] p = line.split("\\|", -1);
        return p.length == 3
                && decodeText(p[1]).equals(c.rollbackIdentity())
                && decodeText(p[2]).equals(c.neutralStateIdentity());
    }

    /**
     * Uses the URL-safe Base64 decoder. Invalid input throws IllegalArgumentException, which
     * reconstruct's catch turns into BLOCKED.
     */
    private String decodeText(final String s) {
        return new String(Base64.getUrlDecoder().decode(s),
                StandardCharsets.UTF_8);
    }

    /**
     * Identities and the fraction come from the commit, and the boundary identity is passed in
     * separately so that legacy results can leave it empty.
     */
    private Result result(
            final State s,
            final RealTimeOptimizationBenchmarkLongitudinal.Key k,
            final AoSelfOverheadMitigationCommit.Result c,
            final String boundary, final boolean kept,
            final String detail) {
        return new Result(
                s, k, c.receiptIdentity(), boundary,
                c.rollbackIdentity(), c.reductionFraction(),
                c.workClass(), kept,
                false, false, false, false, false,
                false, detail);
    }

    /**
     * Keeps the commit's identities but has no boundary identity and no historical KEEP.
     */
    private Result legacy(
            final RealTimeOptimizationBenchmarkLongitudinal.Key k,
            final AoSelfOverheadMitigationCommit.Result c,
            final String detail) {
        return result(State.LEGACY_OR_INSUFFICIENT, k, c,
                "", false, detail);
    }

    /**
     * Clears every identity, sets the fraction to zero and the work class to NONE, but keeps the
     * given key, which may be null.
     */
    private Result blocked(
            final RealTimeOptimizationBenchmarkLongitudinal.Key k,
            final String detail) {
        return new Result(
                State.BLOCKED, k, "", "", "", 0.0,
                AoSelfOverheadMitigationPreview.WorkClass.NONE, false,
                false, false, false, false, false,
                false, detail);
    }

    public record Result(
            State state,
            RealTimeOptimizationBenchmarkLongitudinal.Key key,
            String mitigationReceiptIdentity, String boundaryIdentity,
            String rollbackIdentity, double reductionFraction,
            AoSelfOverheadMitigationPreview.WorkClass workClass,
            boolean historicalKeep,
            boolean mitigationWrite, boolean rollbackWrite,
            boolean lifecycleWrite, boolean trustWrite,
            boolean quarantineWrite, boolean candidatePromotion,
            String detail) {}
}
