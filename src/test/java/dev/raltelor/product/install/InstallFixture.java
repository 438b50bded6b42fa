/*
 * Builds a real game directory for the installer tests. The constructor creates the raltelor
 * input, staging, reports and transactions folders and a mods folder holding a generated runtime
 * jar. convert writes a versioned demo mod into input and runs the simple-content converter on it
 * into a fresh staging folder. The returned Job carries both paths and their SHA-256 digests, and
 * it turns them into install selections that either add a mod or replace a given transaction. The
 * static helpers build the jar contents as sorted entry maps.
 */
package dev.raltelor.product.install;

import dev.raltelor.converter.conversion.ConversionResult;
import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.converter.conversion.SimpleContentConverter;
import dev.raltelor.converter.mapping.builtin.EmbeddedSimpleContentData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * A game directory as the installers expect it: the raltelor workspace and mods/ holding the
 * runtime jar, plus converted jobs staged from legacy jars written into raltelor/input.
 */
final class InstallFixture {
    /**
     * The first set includes raltelor_runtime, the mod id the constructor gives the runtime jar it
     * writes into mods.
     */
    static final InstallSession SESSION =
            new InstallSession(Set.of("minecraft", "forge", "raltelor_runtime"), Set.of(), false);

    final Path game;

    /** A converted job: the original in input and its staged jar, with both digests. */
    record Job(Path original, String originalSha256, Path staged, String stagedSha256) {
        /**
         * An add selection names no transaction to replace; replacing pins the given transaction.
         */
        InstallSelection add() {
            return new InstallSelection(original, originalSha256, staged, stagedSha256, Optional.empty());
        }

        InstallSelection replacing(Path transaction) {
            return new InstallSelection(original, originalSha256, staged, stagedSha256, Optional.of(transaction));
        }
    }

    InstallFixture(Path directory) throws IOException {
        // Using the real path keeps paths built from game comparable with paths the installers
        // resolve.
        game = Files.createDirectories(directory).toRealPath();
        for (String area : new String[] {"input", "staging", "reports", "transactions"}) {
            Files.createDirectories(game.resolve("raltelor").resolve(area));
        }
        Files.createDirectories(game.resolve("mods"));
        LegacyModJars.write(game.resolve("mods/raltelor-runtime.jar"), runtimeJar());
    }

    Path transactions() { return game.resolve("raltelor/transactions"); }

    Path mods() { return game.resolve("mods"); }

    /** Converts the legacy demo mod, at the given version, into staging/<uuid>/converted.jar. */
    Job convert(String version) throws Exception {
        Path original = LegacyModJars.write(game.resolve("raltelor/input/demo-" + version + ".jar"), legacy(version));
        // Each conversion gets its own random UUID folder, so staged jars from repeated versions
        // never collide; createDirectory fails if the folder already exists.
        Path staged = Files.createDirectory(game.resolve("raltelor/staging").resolve(UUID.randomUUID().toString()))
                .resolve("converted.jar");
        SimpleContentConverter converter = new SimpleContentConverter();
        ConversionResult result;
        // try-with-resources closes the prepared conversion after publish, or if publish throws.
        try (SimpleContentConverter.PreparedConversion prepared =
                converter.prepare(original, staged, EmbeddedSimpleContentData.load())) {
            result = converter.publish(prepared);
        }
        // The staged digest is read from the report's output map under "sha256" rather than
        // recomputed; the casts throw if the report has another shape.
        return new Job(original, AddOnlyInstaller.hash(original), staged,
                (String) ((Map<?, ?>) result.report().get("output")).get("sha256"));
    }

    /** The legacy demo mod; its mods.toml takes the version from the manifest. */
    static Map<String, byte[]> legacy(String version) {
        // The entries are copied into a TreeMap so the manifest can be replaced and the entries
        // stay in sorted order.
        Map<String, byte[]> entries = new TreeMap<>(LegacyModJars.simpleContent());
        entries.put("META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\nImplementation-Title: demo\r\n"
                + "Implementation-Version: " + version + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        return entries;
    }

    /** The runtime jar the inventory requires: one @Mod class and a Forge 47 mods.toml. */
    static Map<String, byte[]> runtimeJar() {
        Map<String, byte[]> entries = new TreeMap<>();
        entries.put("META-INF/mods.toml", """
                modLoader="javafml"
                loaderVersion="[47,)"
                license="MIT"
                [[mods]]
                modId="raltelor_runtime"
                version="0.1.1-SNAPSHOT"
                displayName="RalteLor Runtime"
                """.getBytes(StandardCharsets.UTF_8));
        entries.put("dev/raltelor/runtime/RalteLorRuntime.class", modClass("dev/raltelor/runtime/RalteLorRuntime",
                "raltelor_runtime"));
        return entries;
    }

    /** A public class annotated @Mod(modId) with only a default constructor. */
    static byte[] modClass(String name, String modId) {
        // Version 17 class files need stack map frames, so COMPUTE_FRAMES has ASM derive them
        // along with the maxs.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, "java/lang/Object", null);
        writer.visitAnnotation("Lnet/minecraftforge/fml/common/Mod;", true).visit("value", modId);
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        // The constructor only chains to Object's constructor and returns.
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }
}
