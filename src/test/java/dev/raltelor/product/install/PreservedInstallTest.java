package dev.raltelor.product.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.converter.conversion.SimpleContentConverter;
import dev.raltelor.converter.mapping.portable.PortableMappingBundle;
import dev.raltelor.converter.mapping.source.MappingInputsLoader;
import dev.raltelor.converter.mapping.source.MappingProfileFixture;
import dev.raltelor.converter.report.CanonicalReportWriter;
import dev.raltelor.converter.service.MappingData;
import dev.raltelor.converter.service.PreservedArtifactInspection;
import dev.raltelor.converter.service.PreservedArtifactRequest;
import dev.raltelor.product.controller.PreservedDeveloperForm;
import dev.raltelor.runtime.compat.logic.PreservedLogicAdapter;
import dev.raltelor.runtime.compat.registry.ModMetadataAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The preserved admission and add-only install through their real calls, an update over it, then
 * the recovery branches of the install and update journals.
 */
class PreservedInstallTest {
    private static final String ENTRY = "com/example/keep/KeepMod";

    @TempDir
    Path directory;
    private InstallFixture game;
    private MappingData data;

    /** An admitted candidate: the admission transaction and its plan pin. */
    private record Admitted(Path transaction, String pin) {
        PreservedInstallApproval approval() {
            return new PreservedInstallApproval(transaction, pin, UUID.randomUUID());
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        game = new InstallFixture(directory.resolve("game"));
        Path profile = MappingProfileFixture.write(Files.createDirectory(directory.resolve("profile")));
        // The candidate's entry class carries Forge's @Mod, so the target API declares it.
        addClass(directory.resolve("profile/target/api.jar"), "net/minecraftforge/fml/common/Mod", modAnnotation());
        Path bundle = PortableMappingBundle.export(new MappingInputsLoader().load(profile),
                directory.resolve("bundle")).toRealPath();
        data = MappingData.reviewedBundle(bundle, PortableMappingBundle.manifestFingerprint(bundle));
    }

    @Test
    void admittedCandidateIsInstalledAddOnlyAndUpdated() throws Exception {
        PreservedAdmissionStore store = new PreservedAdmissionStore();
        Admitted first = admit("1.0.0");
        assertEquals(PreservedAdmissionResult.State.RECHECKED_NOT_INSTALLABLE,
                store.inspect(game.game, first.transaction(), first.pin(), data).state());

        PreservedInstallApproval approval = first.approval();
        PreservedInstallResult installed = new PreservedAddOnlyInstaller().apply(game.game, approval, data,
                InstallFixture.SESSION);
        assertEquals(PreservedInstallResult.State.COMMITTED, installed.state(), () -> String.valueOf(installed.error()));
        assertTrue(installed.safeToClose());
        Path transaction = installed.transaction().orElseThrow();
        Path jar = game.mods().resolve("raltelor-keep-" + transaction.getFileName() + ".jar");
        assertEquals(Optional.of(jar), installed.installed());
        assertTrue(Files.isSameFile(jar, transaction.resolve("preserved-install-payload.jar")));
        assertEquals(AddOnlyInstaller.hash(transaction.resolve("preserved-install-v1.json")), installed.planSha256().orElseThrow());
        // A consent is single use.
        PreservedInstallResult reused = new PreservedAddOnlyInstaller().apply(game.game, approval, data, InstallFixture.SESSION);
        assertEquals(PreservedInstallResult.State.RECOVERY_REQUIRED, reused.state());
        assertTrue(reused.error().orElseThrow().message().startsWith("Approval was already used"));

        Admitted next = admit("1.0.1");
        PreservedUpdateInstaller updater = new PreservedUpdateInstaller();
        PreservedUpdatePreview preview = updater.preview(game.game, transaction, installed.planSha256().orElseThrow(),
                next.transaction(), next.pin(), data, InstallFixture.SESSION);
        assertTrue(preview.reviewed(), () -> String.valueOf(preview.error()));
        assertEquals("1.0.1", preview.identity().orElseThrow().replacementVersion());
        PreservedInstallResult updated = updater.apply(game.game, new PreservedUpdateApproval(next.approval(),
                transaction, installed.planSha256().orElseThrow()), data, InstallFixture.SESSION);
        assertEquals(PreservedInstallResult.State.COMMITTED, updated.state(), () -> String.valueOf(updated.error()));
        assertFalse(Files.exists(jar));
        assertTrue(Files.exists(updated.installed().orElseThrow()));
    }

    @Test
    void installJournalIsResumedOrRestoredAfterAnInterruption() throws Exception {
        Admitted admitted = admit("1.0.0");
        PreservedInstallApproval approval = admitted.approval();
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
        Path original = LegacyModJars.write(game.game.resolve("raltelor/input/keep.jar"), original("1.0.0"));
        Path candidate = LegacyModJars.write(Files.createDirectory(game.game.resolve("raltelor/staging/x"))
                .resolve("c.jar"), candidate(original("1.0.0"), "1.0.0"));
        PreservedAdmissionResult killed = new PreservedAdmissionStore((boundary, transaction) -> {
            if (boundary == PreservedAdmissionStore.Boundary.BEFORE_OBSERVATION) throw new IOException("killed");
        }).prepare(game.game, new PreservedArtifactRequest(original, AddOnlyInstaller.hash(original), candidate,
                AddOnlyInstaller.hash(candidate), data));
        assertEquals(PreservedAdmissionResult.State.RECOVERY_REQUIRED, killed.state());
        Path transaction = killed.transaction().orElseThrow();
        String pin = killed.planSha256().orElseThrow();
        PreservedAdmissionStore store = new PreservedAdmissionStore();
        assertEquals(PreservedAdmissionResult.State.INCOMPLETE, store.inspect(game.game, transaction, pin, data).state());
        assertEquals(PreservedAdmissionResult.State.RECHECKED_NOT_INSTALLABLE,
                store.resume(game.game, transaction, pin, data).state());
        assertEquals(PreservedAdmissionResult.State.RECHECKED_NOT_INSTALLABLE, store.inspect(game.game, transaction, pin, data).state());
    }

    @Test
    void updateJournalIsRestoredAfterAnInterruption() throws Exception {
        PreservedInstallApproval first = admit("1.0.0").approval();
        PreservedInstallResult installed = new PreservedAddOnlyInstaller().apply(game.game, first, data, InstallFixture.SESSION);
        Path previous = installed.transaction().orElseThrow();
        String previousPin = installed.planSha256().orElseThrow();
        PreservedUpdateApproval approval = new PreservedUpdateApproval(admit("1.0.1").approval(), previous, previousPin);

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
        Path original = LegacyModJars.write(game.game.resolve("raltelor/input/keep.jar"), original("1.0.0"));
        Map<String, Map<String, byte[]>> candidates = new TreeMap<>();
        candidates.put("PRESERVED_RESOURCE_DRIFT", candidate(original("1.0.0"), "1.0.0"));
        candidates.get("PRESERVED_RESOURCE_DRIFT").put("assets/keep/lang/en_us.json", text("{\"item.keep.gem\": \"Other\"}"));
        candidates.put("PRESERVED_CONTRACT_REJECTED", candidate(original("1.0.0"), "1.0.0"));
        candidates.get("PRESERVED_CONTRACT_REJECTED").put(ENTRY + ".class", entryClass(Opcodes.IFLE));
        candidates.put("PRESERVED_CANDIDATE_MANIFEST", candidate(original("1.0.0"), "1.0.0"));
        candidates.get("PRESERVED_CANDIDATE_MANIFEST").put("META-INF/MANIFEST.MF", ModMetadataAdapter.targetManifest("1.0.0"));
        candidates.put("PRESERVED_CLASS_SET", candidate(original("1.0.0"), "1.0.0"));
        candidates.get("PRESERVED_CLASS_SET").put("com/example/keep/Extra.class", InstallFixture.modClass("com/example/keep/Extra", "extra"));
        for (Map.Entry<String, Map<String, byte[]>> entry : candidates.entrySet()) {
            Path candidate = LegacyModJars.write(Files.createDirectory(game.game.resolve("raltelor/staging")
                    .resolve(UUID.randomUUID().toString())).resolve("c.jar"), entry.getValue());
            PreservedAdmissionResult refused = new PreservedAdmissionStore().prepare(game.game, new PreservedArtifactRequest(
                    original, AddOnlyInstaller.hash(original), candidate, AddOnlyInstaller.hash(candidate), data));
            assertEquals(PreservedAdmissionResult.State.RECOVERY_REQUIRED, refused.state());
            assertEquals(entry.getKey(), refused.error().orElseThrow().code());
        }

        // A typed admission path that the store did not make is refused with its reason.
        Path typed = Files.createDirectory(game.transactions().resolve(UUID.randomUUID().toString()));
        PreservedAdmissionResult unknown = new PreservedAdmissionStore().inspect(game.game, typed,
                AddOnlyInstaller.hash(original), data);
        assertEquals(PreservedAdmissionResult.State.RECOVERY_REQUIRED, unknown.state());
        assertTrue(unknown.error().orElseThrow().message().contains("admission-v1.json"));
        // One whose folder name the store never makes is refused by the form as that field.
        PreservedDeveloperForm form = new PreservedDeveloperForm();
        form.set(PreservedDeveloperForm.Field.ADMISSION, game.transactions().resolve("typed").toString());
        assertEquals(PreservedDeveloperForm.Field.ADMISSION,
                assertThrows(PreservedDeveloperForm.InvalidField.class, form::selection).field());
    }

    private PreservedAddOnlyInstaller crashing(PreservedAddOnlyInstaller.Boundary at) {
        return new PreservedAddOnlyInstaller((boundary, transaction) -> {
            if (boundary == at) throw new IOException("killed");
        });
    }

    /** Writes the original and its logic-preserving candidate, then admits them through the store. */
    private Admitted admit(String version) throws Exception {
        Path original = LegacyModJars.write(game.game.resolve("raltelor/input/keep-" + version + ".jar"), original(version));
        Path candidate = LegacyModJars.write(Files.createDirectory(game.game.resolve("raltelor/staging")
                .resolve(UUID.randomUUID().toString())).resolve("candidate.jar"), candidate(original(version), version));
        PreservedAdmissionResult admitted = new PreservedAdmissionStore().prepare(game.game, new PreservedArtifactRequest(
                original, AddOnlyInstaller.hash(original), candidate, AddOnlyInstaller.hash(candidate), data));
        assertEquals(PreservedAdmissionResult.State.RECORDED_NOT_INSTALLABLE, admitted.state(),
                () -> String.valueOf(admitted.error()));
        PreservedArtifactInspection inspection = admitted.inspection().orElseThrow();
        assertEquals(Optional.of(new PreservedArtifactInspection.Identity("keep", version)), inspection.identity());
        assertEquals(1, inspection.classCount());
        assertEquals(2, inspection.methodCount());
        assertEquals("PASSED_SCOPED", ((Map<?, ?>) inspection.checks().get("targetLinkage")).get("status"));
        return new Admitted(admitted.transaction().orElseThrow(), admitted.planSha256().orElseThrow());
    }

    /** A Forge 1.16.5 mod with one owned class holding a little logic, a lang file and a pack. */
    private static Map<String, byte[]> original(String version) {
        Map<String, byte[]> entries = new TreeMap<>();
        entries.put("META-INF/MANIFEST.MF", text("Manifest-Version: 1.0\r\nImplementation-Version: " + version + "\r\n\r\n"));
        entries.put("META-INF/mods.toml", text("""
                modLoader="javafml"
                loaderVersion="[36,)"
                license="MIT"
                [[mods]]
                modId="keep"
                version="${file.jarVersion}"
                [[dependencies.keep]]
                    modId="forge"
                    mandatory=true
                    versionRange="[36,)"
                    ordering="NONE"
                    side="BOTH"
                """));
        entries.put("pack.mcmeta", text("{\"pack\": {\"description\": \"keep\", \"pack_format\": 6}}"));
        entries.put("assets/keep/lang/en_us.json", text("{\"item.keep.gem\": \"Gem\"}"));
        entries.put(ENTRY + ".class", entryClass(Opcodes.IFGE));
        return entries;
    }

    /**
     * The candidate the logic-preserving profile produces: the same classes and data, the target
     * mods.toml and pack, the profile manifest and its adapter bindings.
     */
    private static Map<String, byte[]> candidate(Map<String, byte[]> original, String version) throws Exception {
        Map<String, byte[]> entries = new TreeMap<>(original);
        entries.put("META-INF/mods.toml", SimpleContentConverter.targetMetadata(original.get("META-INF/mods.toml"), "keep", version));
        entries.put("META-INF/MANIFEST.MF", PreservedLogicAdapter.targetManifest(version));
        entries.put("pack.mcmeta", SimpleContentConverter.targetPack(original.get("pack.mcmeta")));
        entries.put("META-INF/raltelor/keep/adapters.json", text(new CanonicalReportWriter().toJsonTree(
                SimpleContentConverter.canonicalTree(PreservedLogicAdapter.bindingTree()))));
        return entries;
    }

    /** @Mod("keep") with a constructor and one static method that branches on the given test. */
    private static byte[] entryClass(int test) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, ENTRY, null, "java/lang/Object", null);
        writer.visitAnnotation("Lnet/minecraftforge/fml/common/Mod;", true).visit("value", "keep");
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        MethodVisitor clamp = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "clamp", "(I)I", null, null);
        org.objectweb.asm.Label low = new org.objectweb.asm.Label();
        clamp.visitVarInsn(Opcodes.ILOAD, 0);
        clamp.visitJumpInsn(test, low);
        clamp.visitInsn(Opcodes.ICONST_0);
        clamp.visitInsn(Opcodes.IRETURN);
        clamp.visitLabel(low);
        clamp.visitVarInsn(Opcodes.ILOAD, 0);
        clamp.visitInsn(Opcodes.IRETURN);
        clamp.visitMaxs(0, 0);
        clamp.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static byte[] modAnnotation() {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_ANNOTATION,
                "net/minecraftforge/fml/common/Mod", null, "java/lang/Object", new String[] {"java/lang/annotation/Annotation"});
        writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "value", "()Ljava/lang/String;", null, null).visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static void addClass(Path jar, String name, byte[] bytes) throws IOException {
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.put(entry.getName(), zip.readAllBytes());
        }
        entries.put(name + ".class", bytes);
        LegacyModJars.write(jar, entries);
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
