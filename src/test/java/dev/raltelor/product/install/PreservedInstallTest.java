/*
 * Runs the preserved flow against a real fixture game. A 1.16.5 mod is converted under the
 * logic-preserving profile with a reviewed mapping bundle, and the original and its candidate are
 * admitted through PreservedAdmissionStore. The admission is then installed add-only and later
 * replaced by an update. Crash injection passes a hook that throws IOException at a chosen
 * Boundary, leaving a journal that inspect, resume and recover must classify and then either
 * finish or roll back. setUp exports the shared mapping data once per test and pins it by its
 * manifest fingerprint; every admission, install, inspect and recover call receives it.
 */
package dev.raltelor.product.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltelor.converter.conversion.ConversionResult;
import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.converter.conversion.LogicMappingFixture;
import dev.raltelor.converter.mapping.portable.PortableMappingBundle;
import dev.raltelor.converter.mapping.source.MappingInputsLoader;
import dev.raltelor.converter.service.ConversionProfile;
import dev.raltelor.converter.service.ConversionRequest;
import dev.raltelor.converter.service.EngineOutcome;
import dev.raltelor.converter.service.LegacyEngineService;
import dev.raltelor.converter.service.MappingData;
import dev.raltelor.converter.service.PreservedArtifactInspection;
import dev.raltelor.converter.service.PreservedArtifactRequest;
import dev.raltelor.product.controller.PreservedDeveloperForm;
import dev.raltelor.runtime.compat.registry.ModMetadataAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The preserved admission and add-only install through their real calls, an update over it, then
 * the recovery branches of the install and update journals.
 */
class PreservedInstallTest {
    /**
     * Entry path of the mod's item class, used to swap the original's unconverted bytes into a
     * candidate.
     */
    private static final String HAMMER = "com/example/stone/Hammer.class";

    @TempDir
    Path directory;
    private InstallFixture game;
    private MappingData data;

    /** An admitted candidate: the admission transaction and its plan pin. */
    private record Admitted(Path transaction, String pin) {
        PreservedInstallApproval approval() {
            // Each call draws a new random UUID, so two approvals of one admission are distinct
            // consents; the journal test relies on this to apply again after a restore.
            return new PreservedInstallApproval(transaction, pin, UUID.randomUUID());
        }
    }

    /** An original and its candidate, as the preparation selects them. */
    private record Selected(Path original, Path candidate) {
        PreservedArtifactRequest request(MappingData data) throws IOException {
            // Both digests are computed from the files as they are now, so the request pins their
            // current bytes.
            return new PreservedArtifactRequest(original, AddOnlyInstaller.hash(original), candidate,
                    AddOnlyInstaller.hash(candidate), data);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        game = new InstallFixture(directory.resolve("game"));
        Path profile = LogicMappingFixture.write(Files.createDirectory(directory.resolve("profile")), LogicMappingFixture.BASE);
        Path bundle = PortableMappingBundle.export(new MappingInputsLoader().load(profile),
                directory.resolve("bundle")).toRealPath();
        // The data is pinned to the bundle's manifest fingerprint taken right after export.
        data = MappingData.reviewedBundle(bundle, PortableMappingBundle.manifestFingerprint(bundle));
    }

    @Test
    void admittedCandidateIsInstalledAddOnlyAndUpdated() throws Exception {
        PreservedAdmissionStore store = new PreservedAdmissionStore();
        Admitted first = admit("1.0.0");
        // An admission is recorded but not installable on its own; a later inspect reports the
        // rechecked form of that state.
        assertEquals(PreservedAdmissionResult.State.RECHECKED_NOT_INSTALLABLE,
                store.inspect(game.game, first.transaction(), first.pin(), data).state());

        PreservedInstallApproval approval = first.approval();
        PreservedInstallResult installed = new PreservedAddOnlyInstaller().apply(game.game, approval, data,
                InstallFixture.SESSION);
        assertEquals(PreservedInstallResult.State.COMMITTED, installed.state(), () -> String.valueOf(installed.error()));
        assertTrue(installed.safeToClose());
        Path transaction = installed.transaction().orElseThrow();
        // The installed jar's name embeds the transaction folder name, so each install gets a
        // distinct file in mods.
        Path jar = game.mods().resolve("raltelor-stone-" + transaction.getFileName() + ".jar");
        assertEquals(Optional.of(jar), installed.installed());
        // isSameFile shows the jar in mods and the transaction's payload are one file, not two
        // copies.
        assertTrue(Files.isSameFile(jar, transaction.resolve("preserved-install-payload.jar")));
        // The plan pin returned by the install is the SHA-256 of the transaction's
        // preserved-install-v1.json.
        assertEquals(AddOnlyInstaller.hash(transaction.resolve("preserved-install-v1.json")), installed.planSha256().orElseThrow());
        // A consent is single use.
        PreservedInstallResult reused = new PreservedAddOnlyInstaller().apply(game.game, approval, data, InstallFixture.SESSION);
        assertEquals(PreservedInstallResult.State.RECOVERY_REQUIRED, reused.state());
        assertTrue(reused.error().orElseThrow().message().startsWith("Approval was already used"));

        Admitted next = admit("1.0.1");
        PreservedUpdateInstaller updater = new PreservedUpdateInstaller();
        // The preview takes the installed transaction and its pin together with the new admission
        // and its pin, and must come back reviewed before apply is called.
        PreservedUpdatePreview preview = updater.preview(game.game, transaction, installed.planSha256().orElseThrow(),
                next.transaction(), next.pin(), data, InstallFixture.SESSION);
        assertTrue(preview.reviewed(), () -> String.valueOf(preview.error()));
        assertEquals("1.0.1", preview.identity().orElseThrow().replacementVersion());
        PreservedInstallResult updated = updater.apply(game.game, new PreservedUpdateApproval(next.approval(),
                transaction, installed.planSha256().orElseThrow()), data, InstallFixture.SESSION);
        assertEquals(PreservedInstallResult.State.COMMITTED, updated.state(), () -> String.valueOf(updated.error()));
        // After the update the old jar is gone from mods and the replacement jar is present.
        assertFalse(Files.exists(jar));
        assertTrue(Files.exists(updated.installed().orElseThrow()));
    }

    @Test
    void installJournalIsResumedOrRestoredAfterAnInterruption() throws Exception {
        Admitted admitted = admit("1.0.0");
        PreservedInstallApproval approval = admitted.approval();
        // Throwing at PUBLISHED stops after the payload is published, so inspect later finds the
        // jar present but the install not committed.
        PreservedInstallResult killed = crashing(PreservedAddOnlyInstaller.Boundary.PUBLISHED)
                .apply(game.game, approval, data, InstallFixture.SESSION);
        assertEquals(PreservedInstallResult.State.RECOVERY_REQUIRED, killed.state());
        Path transaction = killed.transaction().orElseThrow();
        String pin = killed.planSha256().orElseThrow();
        PreservedAddOnlyInstaller installer = new PreservedAddOnlyInstaller();
        PreservedInstallResult partial = installer.inspect(game.game, transaction, pin, approval, data, InstallFixture.SESSION);
        assertEquals(PreservedInstallResult.State.PREPARED, partial.state(), () -> String.valueOf(partial.error()));
        assertTrue(partial.installed().isPresent());

        PreservedInstallResult restored = installer.recover(game.game, transaction, pin, approval, data,
                InstallFixture.SESSION, RecoveryAction.RESTORE);
        assertEquals(PreservedInstallResult.State.RESTORED, restored.state(), () -> String.valueOf(restored.error()));
        assertTrue(restored.safeToClose());
        assertFalse(Files.exists(partial.installed().orElseThrow()));
        // Once RESTORE has begun on a journal, RESUME on it is refused with a message starting
        // "Restoration started".
        PreservedInstallResult reapplied = installer.recover(game.game, transaction, pin, approval, data,
                InstallFixture.SESSION, RecoveryAction.RESUME);
        assertTrue(reapplied.error().orElseThrow().message().startsWith("Restoration started"));

        // Interrupted before the link: nothing is published yet, and RESUME completes it.
        PreservedInstallApproval again = admitted.approval();
        PreservedInstallResult early = crashing(PreservedAddOnlyInstaller.Boundary.BEFORE_PUBLISH)
                .apply(game.game, again, data, InstallFixture.SESSION);
        Path second = early.transaction().orElseThrow();
        PreservedInstallResult resumed = installer.recover(game.game, second, early.planSha256().orElseThrow(), again,
                data, InstallFixture.SESSION, RecoveryAction.RESUME);
        assertEquals(PreservedInstallResult.State.COMMITTED, resumed.state(), () -> String.valueOf(resumed.error()));

        // A mark that differs from its journal is never accepted.
        Files.writeString(second.resolve("install-committed.json"), "{}\n");
        assertEquals(PreservedInstallResult.State.RECOVERY_REQUIRED, installer.inspect(game.game, second,
                early.planSha256().orElseThrow(), again, data, InstallFixture.SESSION).state());
    }

    @Test
    void admissionJournalIsResumedAfterAnInterruption() throws Exception {
        // The hook throws just before the observation step, leaving an admission journal that
        // inspect reports as INCOMPLETE and resume can finish.
        PreservedAdmissionResult killed = new PreservedAdmissionStore((boundary, transaction) -> {
            if (boundary == PreservedAdmissionStore.Boundary.BEFORE_OBSERVATION) throw new IOException("killed");
        }).prepare(game.game, convert("1.0.0").request(data));
        assertEquals(PreservedAdmissionResult.State.RECOVERY_REQUIRED, killed.state());
        Path transaction = killed.transaction().orElseThrow();
        String pin = killed.planSha256().orElseThrow();
        PreservedAdmissionStore store = new PreservedAdmissionStore();
        assertEquals(PreservedAdmissionResult.State.INCOMPLETE, store.inspect(game.game, transaction, pin, data).state());
        assertEquals(PreservedAdmissionResult.State.RECHECKED_NOT_INSTALLABLE,
                store.resume(game.game, transaction, pin, data).state());
        // A later inspect gives the same state as resume did, so the resumed result is persisted.
        assertEquals(PreservedAdmissionResult.State.RECHECKED_NOT_INSTALLABLE, store.inspect(game.game, transaction, pin, data).state());
    }

    @Test
    void updateJournalIsRestoredAfterAnInterruption() throws Exception {
        PreservedInstallApproval first = admit("1.0.0").approval();
        PreservedInstallResult installed = new PreservedAddOnlyInstaller().apply(game.game, first, data, InstallFixture.SESSION);
        Path previous = installed.transaction().orElseThrow();
        String previousPin = installed.planSha256().orElseThrow();
        PreservedUpdateApproval approval = new PreservedUpdateApproval(admit("1.0.1").approval(), previous, previousPin);

        // Throwing at RETIRED leaves the old jar removed while the update is uncommitted, which
        // inspect reports as PARTIAL.
        PreservedInstallResult killed = new PreservedUpdateInstaller((boundary, transaction) -> {
            if (boundary == PreservedUpdateInstaller.Boundary.RETIRED) throw new IOException("killed");
        }).apply(game.game, approval, data, InstallFixture.SESSION);
        Path transaction = killed.transaction().orElseThrow();
        String pin = killed.planSha256().orElseThrow();
        PreservedUpdateInstaller updater = new PreservedUpdateInstaller();
        PreservedInstallResult partial = updater.inspect(game.game, transaction, pin, approval, data, InstallFixture.SESSION);
        assertEquals(PreservedInstallResult.State.PARTIAL, partial.state(), () -> String.valueOf(partial.error()));
        assertFalse(Files.exists(installed.installed().orElseThrow()));

        PreservedInstallResult restored = updater.recover(game.game, transaction, pin, approval, data,
                InstallFixture.SESSION, RecoveryAction.RESTORE);
        assertEquals(PreservedInstallResult.State.RESTORED, restored.state(), () -> String.valueOf(restored.error()));
        assertTrue(Files.exists(installed.installed().orElseThrow()));
        // With its successor restored, the predecessor is committed again.
        assertEquals(PreservedInstallResult.State.COMMITTED, new PreservedAddOnlyInstaller().inspect(game.game, previous,
                previousPin, first, data, InstallFixture.SESSION).state());
    }

    @Test
    void onlyAnExactCandidateOfTheOriginalIsAdmitted() throws Exception {
        Selected selected = convert("1.0.0");
        Map<String, byte[]> converted = LegacyModJars.read(selected.candidate());
        // Each key is the error code the store must return for the candidate built under it; the
        // TreeMap runs them in key order.
        Map<String, Map<String, byte[]>> candidates = new TreeMap<>();
        candidates.put("PRESERVED_RESOURCE_DRIFT", new TreeMap<>(converted));
        // Changing one language string is enough to count as resource drift.
        candidates.get("PRESERVED_RESOURCE_DRIFT").put("assets/stone/lang/en_us.json", text("{\"item.stone.hammer\": \"Other\"}"));
        // The original's item calls the game by its 1.16.5 names, which the target does not declare.
        candidates.put("PRESERVED_CONTRACT_REJECTED", new TreeMap<>(converted));
        candidates.get("PRESERVED_CONTRACT_REJECTED").put(HAMMER, LegacyModJars.read(selected.original()).get(HAMMER));
        candidates.put("PRESERVED_CANDIDATE_MANIFEST", new TreeMap<>(converted));
        // Replacing the candidate's manifest with the target manifest for 1.0.0 makes it differ
        // from what conversion wrote.
        candidates.get("PRESERVED_CANDIDATE_MANIFEST").put("META-INF/MANIFEST.MF", ModMetadataAdapter.targetManifest("1.0.0"));
        candidates.put("PRESERVED_CLASS_SET", new TreeMap<>(converted));
        // An extra class not present in the original changes the candidate's class set.
        candidates.get("PRESERVED_CLASS_SET").put("com/example/stone/Extra.class", InstallFixture.modClass("com/example/stone/Extra", "extra"));
        for (Map.Entry<String, Map<String, byte[]>> entry : candidates.entrySet()) {
            // Each tampered candidate is written to its own new staging folder, so the cases do
            // not share files.
            Path candidate = LegacyModJars.write(Files.createDirectory(game.game.resolve("raltelor/staging")
                    .resolve(UUID.randomUUID().toString())).resolve("c.jar"), entry.getValue());
            PreservedAdmissionResult refused = new PreservedAdmissionStore().prepare(game.game,
                    new Selected(selected.original(), candidate).request(data));
            assertEquals(PreservedAdmissionResult.State.RECOVERY_REQUIRED, refused.state());
            assertEquals(entry.getKey(), refused.error().orElseThrow().code());
        }

        // A typed admission path that the store did not make is refused with its reason.
        Path typed = Files.createDirectory(game.transactions().resolve(UUID.randomUUID().toString()));
        PreservedAdmissionResult unknown = new PreservedAdmissionStore().inspect(game.game, typed,
                AddOnlyInstaller.hash(selected.original()), data);
        assertEquals(PreservedAdmissionResult.State.RECOVERY_REQUIRED, unknown.state());
        assertTrue(unknown.error().orElseThrow().message().contains("admission-v1.json"));
        // One whose folder name the store never makes is refused by the form as that field.
        PreservedDeveloperForm form = new PreservedDeveloperForm();
        // selection() throws InvalidField, whose field() must name ADMISSION.
        form.set(PreservedDeveloperForm.Field.ADMISSION, game.transactions().resolve("typed").toString());
        assertEquals(PreservedDeveloperForm.Field.ADMISSION,
                assertThrows(PreservedDeveloperForm.InvalidField.class, form::selection).field());
    }

    private PreservedAddOnlyInstaller crashing(PreservedAddOnlyInstaller.Boundary at) {
        return new PreservedAddOnlyInstaller((boundary, transaction) -> {
            // Only the chosen boundary throws; the hook lets every other boundary pass.
            if (boundary == at) throw new IOException("killed");
        });
    }

    /** Converts the original at the version as Prepare... does, then admits both through the store. */
    private Admitted admit(String version) throws Exception {
        PreservedAdmissionResult admitted = new PreservedAdmissionStore().prepare(game.game, convert(version).request(data));
        // A fresh admission must end RECORDED_NOT_INSTALLABLE, with identity stone at the given
        // version, two classes, and target linkage PASSED_SCOPED.
        assertEquals(PreservedAdmissionResult.State.RECORDED_NOT_INSTALLABLE, admitted.state(),
                () -> String.valueOf(admitted.error()));
        PreservedArtifactInspection inspection = admitted.inspection().orElseThrow();
        assertEquals(Optional.of(new PreservedArtifactInspection.Identity("stone", version)), inspection.identity());
        assertEquals(2, inspection.classCount());
        assertEquals("PASSED_SCOPED", ((Map<?, ?>) inspection.checks().get("targetLinkage")).get("status"));
        return new Admitted(admitted.transaction().orElseThrow(), admitted.planSha256().orElseThrow());
    }

    /**
     * Writes the 1.16.5 mod at the version to the input folder and converts it into a staging
     * folder under the logic-preserving profile, as Prepare... does.
     */
    private Selected convert(String version) throws Exception {
        Path original = LegacyModJars.write(game.game.resolve("raltelor/input/stone-" + version + ".jar"),
                LogicMappingFixture.stackedItemMod(version));
        Path candidate = Files.createDirectory(game.game.resolve("raltelor/staging")
                .resolve(UUID.randomUUID().toString())).resolve("converted.jar");
        try (LegacyEngineService engine = new LegacyEngineService()) {
            // The original's digest is passed as the expected input hash, and join waits for the
            // job with no time limit; try-with-resources closes the engine afterwards.
            EngineOutcome<ConversionResult> converted = engine.convert(new ConversionRequest(original, candidate, data,
                    Optional.of(AddOnlyInstaller.hash(original)), ConversionProfile.LOGIC_PRESERVING_V1))
                    .completion().toCompletableFuture().join();
            assertEquals(EngineOutcome.Status.COMPLETED, converted.status(), () -> String.valueOf(converted.error()));
        }
        return new Selected(original, candidate);
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
