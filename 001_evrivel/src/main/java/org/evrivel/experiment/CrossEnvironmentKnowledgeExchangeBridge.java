/*
 * Publishes this installation's described candidate knowledge into a file-based shared pool and
 * imports pool entries that validate for the current decision context, reporting counts in a
 * Result that never grants authority or trust. exchange resolves the pool root, runs publish and
 * then importApplicable against one shared Counts accumulator, and turns the counts into a Status.
 * Both phases visit a rotating window chosen from the coherent generation id, so successive passes
 * reach different contexts, shards and files under fixed caps. persistTraceableInfluences then
 * keeps only those priority hints whose imported contributors can each be recorded in
 * CrossEnvironmentInfluenceStore, and rehashes the kept map.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Authority-free candidate-knowledge exchange between AO state and the OS shared pool.
 * Publishing remains limited to complete local knowledge/context described by the
 * canonical boundary. Importing stores only accepted candidate evidence; federated
 * interpretation and the existing adaptive authority then decide whether it can affect
 * a decision.
 */
public final class CrossEnvironmentKnowledgeExchangeBridge {
    /**
     * Hashed into provenance, pool identities and blocked identities, so changing it changes every
     * identity this class produces.
     */
    public static final String POLICY_VERSION = "cross-environment-knowledge-exchange-v1";
    /**
     * Per-pass caps: contexts exported per publish pass, files validated across all shards per
     * import pass, shards visited per import pass, and influences written inline into provenance.
     */
    private static final int MAX_EXPORT_CONTEXTS_PER_PASS = 16;
    private static final int MAX_IMPORT_FILES_PER_PASS = 64;
    private static final int MAX_CANDIDATE_SHARDS_PER_PASS = 24;
    private static final int MAX_INLINE_INFLUENCES = 12;

    /**
     * exchange derives every value from the counts except BLOCKED, which only blocked() produces.
     */
    public enum Status {
        EXCHANGED,
        PUBLISHED_ONLY,
        IMPORTED_ONLY,
        NO_CHANGE,
        BLOCKED
    }

    public record Result(
            Status status,
            int published,
            int alreadyPublished,
            int imported,
            int alreadyImported,
            int scanned,
            int rejected,
            String poolIdentity,
            String detail) {
        public Result {
            // A poolIdentity must be "sha256:" followed by 64 lowercase hex digits; blocked()
            // meets this by hashing its detail, so even failure results pass this check.
            if (status == null || published < 0 || alreadyPublished < 0 || imported < 0
                    || alreadyImported < 0 || scanned < 0 || rejected < 0
                    || poolIdentity == null || !poolIdentity.matches("sha256:[0-9a-f]{64}")
                    || detail == null || detail.isBlank()) {
                throw new IllegalArgumentException("complete exchange result required");
            }
        }

        /**
         * These three answers are fixed at false, whatever the counts say: an exchange carries no
         * authority, trust or local causal evidence.
         */
        public boolean grantsProductiveAuthority() {
            return false;
        }

        public boolean grantsTrust() {
            return false;
        }

        public boolean createsLocalCausalEvidence() {
            return false;
        }
    }

    public Result exchange(
            Path aoStateRoot,
            CandidateKnowledgeSnapshot.CandidateKnowledge localCandidate,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            long epochMs) {
        // Missing inputs, a coherent snapshot that is not ready, or a negative epoch give a
        // BLOCKED result before any file system access.
        if (aoStateRoot == null || localCandidate == null || coherent == null
                || !coherent.ready() || coherent.knowledge() == null || current == null
                || current.environment() == null || current.target() == null || epochMs < 0) {
            return blocked("current local knowledge/context required");
        }
        // Any exception, including a missing user home, an IOException while listing a shard, or a
        // rejected Result, turns into BLOCKED carrying only the exception's simple class name.
        try {
            Path pool = sharedPoolRoot();
            String poolIdentity = poolIdentity(pool);
            CrossEnvironmentInfluenceStore influences =
                    new CrossEnvironmentInfluenceStore(aoStateRoot);
            // One Counts object runs through both phases, so the final status reflects publishing
            // and importing together.
            Counts counts = new Counts();
            // Publishing runs first and reads this influence store, so exported provenance names
            // the imported knowledge that already influenced this candidate.
            publish(pool, localCandidate, coherent.generationId(), influences, counts);
            DurableImportedKnowledgeSource accepted =
                    DurableImportedKnowledgeSource.fromAoStateRoot(aoStateRoot);
            // The local candidate's own shard is visited first during import, ahead of the
            // rotating window of other candidates.
            importApplicable(pool, accepted, coherent, current, localCandidate.candidateId(),
                    counts);
            // Only new writes set the status: published 2 with imported 0 gives PUBLISHED_ONLY,
            // and a pass that finds everything already present gives NO_CHANGE.
            Status status = counts.published > 0 && counts.imported > 0 ? Status.EXCHANGED
                    : counts.published > 0 ? Status.PUBLISHED_ONLY
                    : counts.imported > 0 ? Status.IMPORTED_ONLY : Status.NO_CHANGE;
            return new Result(status, counts.published, counts.alreadyPublished,
                    counts.imported, counts.alreadyImported, counts.scanned, counts.rejected,
                    poolIdentity, "authority-free candidate knowledge exchange completed");
        } catch (Exception failure) {
            return blocked("exchange failed closed: " + failure.getClass().getSimpleName());
        }
    }

    /**
     * Records the path from each hint to every accepted cross-environment record that
     * contributed to it. A hint without a complete 1:1 contributor set, or whose influence
     * record could not be stored, is omitted from a new hash-bound map.
     */
    public FederatedKnowledgePriorityHints.Result persistTraceableInfluences(
            Path aoStateRoot,
            DurableImportedKnowledgeSource accepted,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            FederatedKnowledgePriorityHints.Result hints,
            long epochMs) {
        // Invalid inputs, or no hints at all, give an empty retained map that still gets a freshly
        // computed identity.
        if (aoStateRoot == null || accepted == null || coherent == null || !coherent.ready()
                || coherent.knowledge() == null || current == null
                || current.environment() == null || hints == null || epochMs < 0
                || hints.hints().isEmpty()) {
            return traceableHintResult(hints, Map.of());
        }
        // With exactly one hint, inspection and derivation are scoped to that candidate; the empty
        // string marks the unscoped case that inspects every record.
        String scopedCandidate = hints.hints().size() == 1
                ? hints.hints().keySet().iterator().next() : "";
        DurableImportedKnowledgeSource.Inspection inspection = scopedCandidate.isBlank()
                ? accepted.inspectAll() : accepted.inspectCandidate(scopedCandidate);
        // Any inspection status other than READY drops every hint rather than keeping hints that
        // cannot be traced.
        if (inspection.status() != DurableImportedKnowledgeSource.InspectionStatus.READY) {
            return traceableHintResult(hints, Map.of());
        }
        try {
            FederatedKnowledgeView view = scopedCandidate.isBlank()
                    ? FederatedKnowledgeView.derive(coherent.knowledge(), inspection.records())
                    : FederatedKnowledgeView.deriveForCandidate(
                            coherent.knowledge(), inspection.records(), scopedCandidate);
            FederatedApplicabilityConsumptionPreflight.Result applicable =
                    new FederatedApplicabilityConsumptionPreflight().assess(view, current);
            // Accepted records keyed by knowledge identity, so each contributing entry can be
            // matched back to its stored envelope.
            TreeMap<String, DurableImportedKnowledgeSource.ImportedKnowledgeRecord> records =
                    new TreeMap<>();
            for (DurableImportedKnowledgeSource.ImportedKnowledgeRecord record
                    : inspection.records()) {
                records.put(record.knowledgeIdentity(), record);
            }
            TreeMap<String, java.util.List<
                    FederatedApplicabilityConsumptionPreflight.EntryAssessment>> contributors =
                    new TreeMap<>();
            // Groups marked as conflicting, incompatible or insufficient contribute no entries at
            // all.
            applicable.groups().values().forEach(group -> {
                if (group.status() == FederatedApplicabilityConsumptionPreflight
                        .Status.CONFLICT_REQUIRES_ISOLATION
                        || group.status() == FederatedApplicabilityConsumptionPreflight
                        .Status.INCOMPATIBLE
                        || group.status() == FederatedApplicabilityConsumptionPreflight
                        .Status.INSUFFICIENT) {
                    return;
                }
                // Only imported external entries count. An entry qualifies through an EXACT or
                // STRONG_MATCH classification, or a TRANSFER_HINT transfer status, and must also
                // have a transfer that is eligible as a hint, so an EXACT match without a transfer
                // is left out.
                group.entries().forEach(entry -> {
                    if (entry.entry().origin()
                            != FederatedKnowledgeView.Origin.IMPORTED_EXTERNAL_KNOWLEDGE) {
                        return;
                    }
                    boolean eligible = entry.applicability().classification()
                            == ApplicabilityClassification.EXACT
                            || entry.applicability().classification()
                            == ApplicabilityClassification.STRONG_MATCH
                            || entry.transfer() != null && entry.transfer().status()
                            == EnvironmentKnowledgeTransferAssessment.Status.TRANSFER_HINT;
                    if (eligible && entry.transfer() != null
                            && entry.transfer().eligibleAsHint()) {
                        contributors.computeIfAbsent(entry.entry().candidateId(),
                                ignored -> new java.util.ArrayList<>()).add(entry);
                    }
                });
            });
            CrossEnvironmentInfluenceStore store =
                    new CrossEnvironmentInfluenceStore(aoStateRoot);
            TreeMap<String, FederatedKnowledgePriorityHints.Hint> traceable = new TreeMap<>();
            // A hint is kept only when its contributors match its claimed imported evidence count
            // exactly; a hint claiming 3 entries with 2 traced contributors is dropped.
            hints.hints().forEach((candidateId, hint) -> {
                java.util.List<FederatedApplicabilityConsumptionPreflight.EntryAssessment>
                        sourceEntries = contributors.getOrDefault(candidateId, java.util.List.of());
                if (sourceEntries.isEmpty()
                        || sourceEntries.size() != hint.importedEvidenceEntries()) {
                    return;
                }
                boolean complete = true;
                for (FederatedApplicabilityConsumptionPreflight.EntryAssessment sourceEntry
                        : sourceEntries) {
                    // A contributor with no matching accepted record makes the hint incomplete.
                    DurableImportedKnowledgeSource.ImportedKnowledgeRecord imported = records.get(
                            sourceEntry.entry().knowledgeIdentity());
                    if (imported == null) {
                        complete = false;
                        break;
                    }
                    // One influence event is recorded per contributor, and bound to the hint
                    // identity. This loop stops at the first failure and does not undo events
                    // already recorded for earlier contributors.
                    CrossEnvironmentInfluenceStore.Result persisted = store.record(
                            candidateId,
                            current,
                            imported.envelope(),
                            sourceEntry.transfer(),
                            direction(sourceEntry.entry().knowledge()),
                            hint.identity(),
                            epochMs);
                    // ALREADY_STORED counts as success, so running the same hints again keeps
                    // them.
                    if (persisted.status() != CrossEnvironmentInfluenceStore.Status.STORED
                            && persisted.status()
                            != CrossEnvironmentInfluenceStore.Status.ALREADY_STORED) {
                        complete = false;
                        break;
                    }
                }
                if (complete) {
                    traceable.put(candidateId, hint);
                }
            });
            return traceableHintResult(hints, traceable);
        } catch (RuntimeException failure) {
            return traceableHintResult(hints, Map.of());
        }
    }

    /**
     * Sorts the kept hints by candidate and hashes the policy tag, the source hints' identity and
     * each candidate's hint identity. The result differs from the source identity even when every
     * hint is kept. A null source hashes as an empty identity.
     */
    private static FederatedKnowledgePriorityHints.Result traceableHintResult(
            FederatedKnowledgePriorityHints.Result original,
            Map<String, FederatedKnowledgePriorityHints.Hint> retained) {
        TreeMap<String, FederatedKnowledgePriorityHints.Hint> canonical =
                new TreeMap<>(retained == null ? Map.of() : retained);
        StringBuilder identity = new StringBuilder(256 + canonical.size() * 96);
        ContractValues.appendCanonical(identity, "policy", "traceable-federated-hints-v1");
        ContractValues.appendCanonical(identity, "sourceHints",
                original == null ? "" : original.identity());
        canonical.forEach((candidate, hint) ->
                ContractValues.appendCanonical(identity, "candidate." + candidate,
                        hint.identity()));
        return new FederatedKnowledgePriorityHints.Result(canonical,
                "sha256:" + ContractValues.sha256(identity.toString()));
    }

    private void publish(
            Path pool,
            CandidateKnowledgeSnapshot.CandidateKnowledge candidate,
            long generation,
            CrossEnvironmentInfluenceStore influences,
            Counts counts) {
        // Only DESCRIBED contexts with both environment and target descriptors are exported,
        // sorted by context key so the rotation below is stable between passes.
        List<CandidateKnowledgeSnapshot.ExactContextKnowledge> contexts = candidate
                .exactContexts().values().stream()
                .filter(value -> value.contextRichness() == CandidateKnowledgeSnapshot.ContextRichness.DESCRIBED)
                .filter(value -> value.environmentDescriptor() != null
                        && value.targetDescriptor() != null)
                .sorted(Comparator.comparing(CandidateKnowledgeSnapshot.ExactContextKnowledge::contextKey))
                .toList();
        if (contexts.isEmpty()) {
            return;
        }
        // Rotation offset: generation 37 with 20 contexts gives start 17, so the pass visits 17,
        // 18, 19 and then 0 through 12, sixteen in all. floorMod keeps the start non-negative for
        // negative generations.
        int start = Math.floorMod((int) (generation % Integer.MAX_VALUE), contexts.size());
        int limit = Math.min(MAX_EXPORT_CONTEXTS_PER_PASS, contexts.size());
        SharedKnowledgeBoundary boundary = new SharedKnowledgeBoundary();
        for (int i = 0; i < limit; i++) {
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact = contexts.get((start + i) % contexts.size());
            try {
                // The installation comes from installationId, or else from the fingerprint hash. A
                // missing or malformed packExactId throws, and the catch below counts that context
                // as rejected.
                Map<String, String> attrs = exact.environmentDescriptor().stableAttributes();
                String installation = hashOr(attrs.get("installationId"),
                        exact.environmentDescriptor().fingerprintHash());
                String packExact = requiredHash(attrs, "packExactId");
                TreeMap<String, String> provenance = sourceProvenance(candidate, exact, attrs);
                // Influences recorded earlier for this candidate and exact pack are added to the
                // provenance, linking exports back to the imports behind them.
                List<CrossEnvironmentInfluenceStore.Event> direct =
                        influences.directInfluences(candidate.candidateId(), packExact);
                addInfluenceProvenance(provenance, direct);
                SharedKnowledgeBoundary.BoundaryAssessment approved = boundary.export(
                        new SharedKnowledgeBoundary.ExportRequest(candidate,
                                exact.contextKey(), installation, provenance, List.of()));
                // Anything the boundary does not rate as eligible candidate knowledge, or that
                // lacks an envelope, is counted as rejected and not written.
                if (approved.eligibility() != SharedKnowledgeBoundary.ImportEligibility
                        .ELIGIBLE_AS_CANDIDATE_KNOWLEDGE || approved.envelope() == null) {
                    counts.rejected++;
                    continue;
                }
                // Every approved context of one candidate goes to that candidate's single shard
                // directory.
                Path shard = candidateShard(pool, candidate.candidateId());
                CanonicalSharedKnowledgeExportStore.Result persisted =
                        CanonicalSharedKnowledgeExportStore.fromExactDirectory(shard)
                                .persist(approved);
                if (persisted.status() == CanonicalSharedKnowledgeExportStore.Status.PERSISTED) {
                    counts.published++;
                } else if (persisted.status()
                        == CanonicalSharedKnowledgeExportStore.Status.ALREADY_PERSISTED) {
                    counts.alreadyPublished++;
                } else {
                    counts.rejected++;
                }
            } catch (RuntimeException invalidContext) {
                counts.rejected++;
            }
        }
    }

    private void importApplicable(
            Path pool,
            DurableImportedKnowledgeSource accepted,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            String preferredCandidate,
            Counts counts) throws IOException {
        // Candidates are sorted by id, and the preferred one is moved to the front if present.
        java.util.ArrayList<String> candidates =
                new java.util.ArrayList<>(coherent.knowledge().candidates().keySet());
        candidates.sort(String::compareTo);
        if (candidates.remove(preferredCandidate)) {
            candidates.add(0, preferredCandidate);
        }
        // Above the cap, the preferred id is kept first and 23 others follow from a
        // generation-based start. With 30 candidates and generation 35, the start is 5 and the
        // list wraps around. The preferred id is added here even if the snapshot did not list it.
        if (candidates.size() > MAX_CANDIDATE_SHARDS_PER_PASS) {
            java.util.ArrayList<String> bounded = new java.util.ArrayList<>();
            bounded.add(preferredCandidate);
            int remaining = MAX_CANDIDATE_SHARDS_PER_PASS - 1;
            int size = candidates.size();
            int start = Math.floorMod((int) (coherent.generationId()
                    % Integer.MAX_VALUE), size);
            for (int i = 0; i < size && remaining > 0; i++) {
                String value = candidates.get((start + i) % size);
                if (!value.equals(preferredCandidate) && !bounded.contains(value)) {
                    bounded.add(value);
                    remaining--;
                }
            }
            candidates = bounded;
        }
        // Mirrors the publish side: installationId when hash-shaped, else the fingerprint. This
        // lets the loop recognise files this installation wrote.
        String rawInstallation = current.environment().stableAttributes()
                .get("installationId");
        String localInstallation = rawInstallation != null
                && rawInstallation.matches("sha256:[0-9a-f]{64}")
                ? rawInstallation : current.environment().fingerprintHash();
        // A single file budget is shared across all shards, and each shard also takes at most 16
        // files.
        int remainingFiles = MAX_IMPORT_FILES_PER_PASS;
        for (String candidateId : candidates) {
            if (remainingFiles <= 0) break;
            Path shard = candidateShard(pool, candidateId);
            // Shards that were never published are skipped. Exceptions here and in validation are
            // not caught per file, so they reach exchange and block the whole result.
            if (!Files.isDirectory(shard)) continue;
            List<Path> files;
            try (Stream<Path> stream = Files.list(shard)) {
                // Only regular files named as 64 hex digits plus ".knowledge.json" are considered,
                // sorted by name so the rotation is repeatable.
                files = stream.filter(item -> Files.isRegularFile(item))
                        .filter(path -> path.getFileName().toString()
                                .matches("[0-9a-f]{64}\\.knowledge\\.json"))
                        .sorted(Comparator.comparing(path ->
                                path.getFileName().toString()))
                        .toList();
            }
            if (files.isEmpty()) continue;
            // The offset adds a per-candidate hash code to the generation, so shards rotate out of
            // step with one another. With a sum of 123 and 10 files, the start is index 3.
            int start = Math.floorMod((int) ((coherent.generationId()
                    + ContractValues.sha256(candidateId).hashCode()) % Integer.MAX_VALUE),
                    files.size());
            CanonicalSharedKnowledgeImportValidator validator =
                    CanonicalSharedKnowledgeImportValidator.fromExactDirectory(shard);
            // With 5 files of budget left and 40 files in the shard, only 5 are visited.
            int perShard = Math.min(16, Math.min(files.size(), remainingFiles));
            for (int i = 0; i < perShard; i++) {
                Path file = files.get((start + i) % files.size());
                String name = file.getFileName().toString();
                // The expected knowledge identity comes from the file name, which the validator
                // checks against the file's content.
                String identity = "sha256:" + name.substring(0, 64);
                // Skipped files still count as scanned and use up budget, so files published by
                // this installation reduce what gets imported.
                counts.scanned++;
                remainingFiles--;
                CanonicalSharedKnowledgeImportValidator.Result validated =
                        validator.validate(identity, current);
                // Knowledge published by this installation is skipped silently.
                if (validated.candidateFacts() != null && validated.candidateFacts()
                        .sourceInstanceFingerprint().equals(localInstallation)) {
                    continue;
                }
                // Only the two import-eligible statuses are stored. Any other status counts as
                // rejected.
                if (validated.status() != CanonicalSharedKnowledgeImportValidator.Status
                        .IMPORT_ELIGIBLE_AS_CANDIDATE
                        && validated.status()
                        != CanonicalSharedKnowledgeImportValidator.Status.IMPORT_ELIGIBLE_AS_HINT) {
                    counts.rejected++;
                    continue;
                }
                // A stored record is only candidate evidence, and later interpretation decides
                // whether it affects a decision.
                DurableImportedKnowledgeSource.Result stored = accepted.store(validated);
                if (stored.status() == DurableImportedKnowledgeSource.Status.STORED) {
                    counts.imported++;
                } else if (stored.status() == DurableImportedKnowledgeSource.Status.ALREADY_STORED) {
                    counts.alreadyImported++;
                } else {
                    counts.rejected++;
                }
            }
        }
    }

    /**
     * Hash-shaped source attributes are copied under source-prefixed keys, and malformed or
     * missing ones are left out. runtimeSide is copied verbatim whenever it is not blank.
     */
    private static TreeMap<String, String> sourceProvenance(
            CandidateKnowledgeSnapshot.CandidateKnowledge candidate,
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact,
            Map<String, String> attrs) {
        TreeMap<String, String> out = new TreeMap<>();
        out.put("exchangePolicy", POLICY_VERSION);
        out.put("sourceKnowledgeKind", "CANDIDATE_CAUSAL_KNOWLEDGE");
        out.put("sourceCandidateId", candidate.candidateId());
        out.put("sourceContextKey", exact.contextKey());
        out.put("sourceEnvironmentIdentity", exact.environmentDescriptor().fingerprintHash());
        copyHash(attrs, out, "installationId", "sourceInstallationId");
        copyHash(attrs, out, "packFamilyId", "sourcePackFamilyId");
        copyHash(attrs, out, "packExactId", "sourcePackExactId");
        copyHash(attrs, out, "worldId", "sourceWorldId");
        copyHash(attrs, out, "serverId", "sourceServerId");
        copyHash(attrs, out, "sessionId", "sourceSessionId");
        if (attrs.get("runtimeSide") != null && !attrs.get("runtimeSide").isBlank()) {
            out.put("sourceRuntimeSide", attrs.get("runtimeSide"));
        }
        return out;
    }

    /**
     * The DAG root hashes every influence in order, but only the first 12 are written inline. With
     * 15 influences, the count is 15, the inline count is 12, and the root covers all 15.
     */
    private static void addInfluenceProvenance(
            TreeMap<String, String> provenance, List<CrossEnvironmentInfluenceStore.Event> influences) {
        provenance.put("directInfluenceCount", Integer.toString(influences.size()));
        StringBuilder root = new StringBuilder(256 + influences.size() * 80);
        ContractValues.appendCanonical(root, "policy", "cross-environment-influence-dag-v1");
        int visible = Math.min(MAX_INLINE_INFLUENCES, influences.size());
        for (int i = 0; i < influences.size(); i++) {
            CrossEnvironmentInfluenceStore.Event event = influences.get(i);
            ContractValues.appendCanonical(root, "event." + i, event.eventIdentity());
            if (i < visible) {
                provenance.put("influence." + i + ".eventIdentity", event.eventIdentity());
                provenance.put("influence." + i + ".knowledgeIdentity",
                        event.sourceKnowledgeIdentity());
                provenance.put("influence." + i + ".sourcePackExactId",
                        event.sourcePackExactId());
                provenance.put("influence." + i + ".sourcePackFamilyId",
                        event.sourcePackFamilyId());
                provenance.put("influence." + i + ".tier", event.transferTier().name());
                provenance.put("influence." + i + ".direction", event.direction().name());
            }
        }
        provenance.put("directInfluenceDagRoot", "sha256:"
                + ContractValues.sha256(root.toString()));
        provenance.put("directInfluenceInlineCount", Integer.toString(visible));
    }

    /**
     * A one-to-one mapping from the policy's direction to the hint direction. The switch has no
     * default, so it fails to compile if either side gains a constant the other lacks.
     */
    private static FederatedKnowledgePriorityHints.Direction direction(
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact) {
        return switch (new MultidimensionalCandidateKnowledgePolicy()
                .assess(exact).direction()) {
            case SUPPORT -> FederatedKnowledgePriorityHints.Direction.SUPPORT;
            case CAUTION -> FederatedKnowledgePriorityHints.Direction.CAUTION;
            case MIXED -> FederatedKnowledgePriorityHints.Direction.MIXED;
            case NEUTRAL -> FederatedKnowledgePriorityHints.Direction.NEUTRAL;
        };
    }

    /**
     * The evrivel.sharedKnowledgeRoot property overrides the default under the user home. A
     * relative override resolves against the working directory. A missing home throws, which
     * exchange turns into BLOCKED.
     */
    private static Path sharedPoolRoot() {
        String override = System.getProperty("evrivel.sharedKnowledgeRoot", "")
                .trim();
        Path root;
        if (!override.isEmpty()) {
            root = Path.of(override);
        } else {
            String home = System.getProperty("user.home", "").trim();
            if (home.isEmpty()) {
                throw new IllegalStateException("user home unavailable");
            }
            root = Path.of(home).resolve(".evrivel")
                    .resolve("shared-knowledge").resolve("candidate-v1");
        }
        return root.toAbsolutePath().normalize();
    }

    /**
     * Shards are laid out as the first two hex characters of the candidate digest, then the full
     * digest, which caps entries per top-level directory.
     */
    private static Path candidateShard(Path pool, String candidateId) {
        String digest = ContractValues.sha256(ContractValues.requireText(candidateId, "candidateId"));
        return pool.resolve(digest.substring(0, 2)).resolve(digest);
    }

    /**
     * Depends only on the policy version and the normalized pool path, so the same pool always
     * reports the same identity.
     */
    private static String poolIdentity(Path pool) {
        return "sha256:" + ContractValues.sha256(
                POLICY_VERSION + "|" + pool.toString());
    }

    /**
     * Throws unless the key holds a sha256-prefixed hex identity. publish catches this per
     * context.
     */
    private static String requiredHash(Map<String, String> values, String key) {
        String value = values == null ? null : values.get(key);
        if (value == null || !value.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException(key + " sha256 identity required");
        }
        return value;
    }

    /**
     * Takes the first argument that is well formed, so a malformed installationId falls back to a
     * valid fingerprint. Throws when neither is well formed.
     */
    private static String hashOr(String value, String fallback) {
        if (value != null && value.matches("sha256:[0-9a-f]{64}")) return value;
        if (fallback != null && fallback.matches("sha256:[0-9a-f]{64}")) return fallback;
        throw new IllegalArgumentException("source identity required");
    }

    /**
     * Silently skips missing or malformed values rather than failing the export.
     */
    private static void copyHash(
            Map<String, String> from, Map<String, String> to, String source, String destination) {
        String value = from.get(source);
        if (value != null && value.matches("sha256:[0-9a-f]{64}")) {
            to.put(destination, value);
        }
    }

    /**
     * The identity hashes the detail, so different failure reasons give distinct pool identities.
     */
    private static Result blocked(String detail) {
        String identity = "sha256:" + ContractValues.sha256(
                POLICY_VERSION + "|blocked|" + detail);
        return new Result(Status.BLOCKED, 0, 0, 0, 0, 0, 0, identity, detail);
    }

    /**
     * A mutable tally created fresh for each exchange call and written only on the calling thread.
     */
    private static final class Counts {
        private int published;
        private int alreadyPublished;
        private int imported;
        private int alreadyImported;
        private int scanned;
        private int rejected;
    }
}
