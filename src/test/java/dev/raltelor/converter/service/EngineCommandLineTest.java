/*
 * Exercises the engine's command-line entry point end to end. A mapping bundle is prepared from a
 * fixture profile, and its manifest fingerprint is scraped from the JSON printed on stdout. That
 * fingerprint is then passed back to the inspect and mappings commands. The run helper captures
 * both streams of each call into the out and err fields, so every assertion reads only the most
 * recent run. The second test tampers with the bundle and passes bad argument combinations,
 * checking exit codes 1 and 2 and the error prefixes written to stderr.
 */
package dev.raltelor.converter.service;

import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.converter.mapping.source.MappingProfileFixture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EngineCommandLineTest {
    @TempDir
    Path dir;

    /**
     * Hold the UTF-8 text of the last run call's stdout and stderr; each call overwrites them, so
     * read them before running again.
     */
    private String out;
    private String err;

    @Test
    void preparedBundleIsReviewedAndAuditsAJarFromTheCommandLine() throws IOException {
        Path profile = MappingProfileFixture.write(dir.resolve("profile"));
        Path bundle = dir.resolve("bundle");
        assertEquals(0, run("prepare-mappings", "--output", bundle.toString(), "--mapping-profile", profile.toString()), err);
        // The (?s) flag lets .* span newlines, so the whole output is replaced by the 64 lowercase
        // hex digits captured after "manifestSha256". If that key were missing the pattern would
        // not match, the full output would be returned unchanged, and the later fingerprint checks
        // would fail.
        String fingerprint = out.replaceAll("(?s).*\"manifestSha256\": \"([a-f0-9]{64})\".*", "$1");

        assertEquals(0, run("inspect-mapping-data", "--mapping-bundle", bundle.toString()), err);
        assertTrue(out.contains("\"manifestSha256\": \"" + fingerprint + "\""), out);
        assertTrue(out.contains("\"reportType\": \"LEGACY_MAPPING_DATA_REVIEW\""), out);

        Path jar = usesStacksTo(dir.resolve("uses.jar"));
        // The jar only calls func_200917_a; finding m_41487_ in the output shows the pinned bundle
        // resolved that legacy name.
        assertEquals(0, run("mappings", jar.toString(), "--mapping-bundle", bundle.toString(), "--manifest-sha256", fingerprint), err);
        assertTrue(out.contains("\"name\": \"m_41487_\""), out);
        // The enum's values() calls clone() on its array, which is no API symbol and no limit.
        assertTrue(out.contains("\"referencesTruncated\": false") && out.contains("\"analysisStatus\": \"COMPLETE\""), out);
    }

    @Test
    void changedBundleMissingDataAndBadArgumentsAreRefused() throws IOException {
        Path bundle = dir.resolve("bundle");
        run("prepare-mappings", "--output", bundle.toString(), "--mapping-profile", MappingProfileFixture.write(dir.resolve("profile")).toString());
        String fingerprint = out.replaceAll("(?s).*\"manifestSha256\": \"([a-f0-9]{64})\".*", "$1");
        Path jar = usesStacksTo(dir.resolve("uses.jar"));

        // Appending two bytes to legacy.api.index changes the bundle after its fingerprint was
        // taken, so the next run with the old fingerprint must be refused with exit code 1.
        Files.write(bundle.resolve("legacy.api.index"), new byte[] {0, 1}, java.nio.file.StandardOpenOption.APPEND);
        assertEquals(1, run("mappings", jar.toString(), "--mapping-bundle", bundle.toString(), "--manifest-sha256", fingerprint));
        assertTrue(err.startsWith("FAILED MAPPING_DATA_CHANGED: "), err);
        // With no mapping source given, the command fails with MAPPING_DATA_REQUIRED and a
        // remediation hint.
        assertEquals(1, run("mappings", jar.toString()));
        assertTrue(err.startsWith("FAILED MAPPING_DATA_REQUIRED: "), err);
        assertTrue(err.contains("remediation: Use prepare-mappings explicitly"), err);
        // Combining --builtin with --mapping-bundle is an invalid request and exits with 2, the
        // same code an unknown command gets.
        assertEquals(2, run("mappings", jar.toString(), "--builtin", "simple-content", "--mapping-bundle", bundle.toString()));
        assertTrue(err.startsWith("FAILED INVALID_REQUEST: "), err);
        assertEquals(2, run("unknown-job"));
        // A refused unknown command writes nothing to stdout.
        assertEquals("", out);
        assertEquals(0, run("help"));
        assertTrue(out.startsWith("usage: ") && err.isEmpty(), out);
    }

    private int run(String... args) {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // Both streams autoflush and use UTF-8, so the captured bytes are complete when run
        // returns and decode the way they were written.
        int status = EngineCommandLine.run(args, new PrintStream(stdout, true, StandardCharsets.UTF_8),
                new PrintStream(stderr, true, StandardCharsets.UTF_8));
        out = stdout.toString(StandardCharsets.UTF_8);
        err = stderr.toString(StandardCharsets.UTF_8);
        return status;
    }

    /** A jar whose class calls Item.Properties.stacksTo by its legacy SRG name, beside an enum. */
    private static Path usesStacksTo(Path jar) throws IOException {
        String properties = "net/minecraft/item/Item$Properties";
        // COMPUTE_MAXS makes ASM work out stack and locals, so the visitMaxs(0, 0) below is only a
        // placeholder.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, "com/example/Uses", null, "java/lang/Object", null);
        // One static method, stack, takes a Properties, pushes 16 and calls func_200917_a(int) on
        // it, returning the result.
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "stack",
                "(L" + properties + ";)L" + properties + ";", null, null);
        method.visitCode();
        method.visitVarInsn(Opcodes.ALOAD, 0);
        method.visitIntInsn(Opcodes.BIPUSH, 16);
        method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, properties, "func_200917_a", "(I)L" + properties + ";", false);
        method.visitInsn(Opcodes.ARETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
        writer.visitEnd();
        // The Shade enum's own compiled bytes are read from the test classpath under its
        // slash-separated binary name. They are packed into the jar so the analysis meets a real
        // enum beside the synthetic class.
        String shade = Shade.class.getName().replace('.', '/') + ".class";
        try (InputStream enumClass = Shade.class.getResourceAsStream("/" + shade)) {
            return LegacyModJars.write(jar, Map.of("com/example/Uses.class", writer.toByteArray(), shade, enumClass.readAllBytes()));
        }
    }

    /**
     * Used only as a source of a real enum class file for the test jar.
     */
    private enum Shade { LIGHT, DARK }
}
