/*
 * Writes a registry file by hand with MAX_RECORDS hash-chained registration lines, then checks the
 * registry still accepts a binding for the last one and reloads as READY. Each line is a JSON
 * envelope around the Base64 JSON of a registration.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratedCandidateRegistryTest {
    @TempDir Path dir;

    /** A registry holding its maximum of registrations still takes the binding of one of them. */
    @Test
    void fullRegistryPersistsABindingAndStaysReady() throws Exception {
        CandidateCatalogEntry entry = CandidateCatalog.modernDefaults()
                .find(BootstrapStrategySpecs.historicalFbbCandidate().candidateId()).orElseThrow();
        StrategySpec spec = BootstrapStrategySpecs.describeFbb(entry);
        // disableHtmlEscaping keeps characters such as Base64's "=" padding literal in the JSON.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        StringBuilder lines = new StringBuilder();
        String previous = "";
        GeneratedCandidateRegistration registration = null;
        // The lines the registry's append writes, one per registration.
        for (int i = 1; i <= GeneratedCandidateRegistry.MAX_RECORDS; i++) {
            // Only the cap parameter, set to i, differs, giving each registration a distinct spec.
            registration = GeneratedCandidateRegistration.createV2(new CandidateSpec("FBB_PACK", "pilot-v1",
                    "fixed", null, null, Map.of("cap", Integer.toString(i), "varintFast", "false")), spec,
                    "preview", "hypothesis", "transformation", "context",
                    CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.DEDICATED_SERVER, "source");
            String payload = Base64.getEncoder().encodeToString(gson.toJson(registration).getBytes(StandardCharsets.UTF_8));
            // The hash covers schema, sequence, previous hash and payload in canonical form; the
            // first line has an empty previous, and each hash becomes the next line's previous.
            StringBuilder material = new StringBuilder();
            ContractValues.appendCanonical(material, "schema", "1");
            ContractValues.appendCanonical(material, "sequence", Integer.toString(i));
            ContractValues.appendCanonical(material, "previous", previous);
            ContractValues.appendCanonical(material, "payload", payload);
            JsonObject envelope = new JsonObject();
            envelope.addProperty("schemaVersion", 1);
            envelope.addProperty("sequence", i);
            envelope.addProperty("previousHash", previous);
            envelope.addProperty("payloadBase64", payload);
            previous = "sha256:" + ContractValues.sha256(material.toString());
            envelope.addProperty("recordHash", previous);
            lines.append(gson.toJson(envelope)).append('\n');
        }
        Path file = dir.resolve(GeneratedCandidateRegistry.FILE_NAME);
        Files.writeString(file, lines);
        GeneratedCandidateRegistry registry = new GeneratedCandidateRegistry(file);
        // Loading must count every hand-written line as a registration before the binding is
        // tried.
        assertEquals(GeneratedCandidateRegistry.MAX_RECORDS, registry.snapshot().health().generatedCandidateCount());

        // The binding is for the last registration written, where i equals MAX_RECORDS.
        assertEquals(GeneratedCandidateRegistry.BindingAppendResult.BINDING_PERSISTED,
                registry.appendBinding(RegistrationV2BindingRecord.from(registration)));
        // A fresh registry reading the same file checks that the appended binding left it valid.
        assertEquals(GeneratedCandidateRegistry.Status.READY,
                new GeneratedCandidateRegistry(file).snapshot().health().status());
    }
}
