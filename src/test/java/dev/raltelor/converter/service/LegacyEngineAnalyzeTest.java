/*
 * Builds a small Forge-style mod jar containing a manifest, a mods.toml with a version
 * placeholder, an @Mod-annotated class and a mixin config. It runs the service's analyse job on
 * that jar and checks the report's mod identity, mixin list and findings. The same service
 * instance then analyses a plain text file, which must fail with INPUT_NOT_JAR instead of
 * completing.
 */
package dev.raltelor.converter.service;

import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.converter.report.CompatibilityReport;
import dev.raltelor.converter.report.Finding;
import dev.raltelor.converter.report.StaticArtifact;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The analyse job as the conversion screen starts it. */
class LegacyEngineAnalyzeTest {
    @TempDir
    Path dir;

    @Test
    void analysesALegacyModJarAndRefusesAFileThatIsNotOne() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // The manifest's Implementation-Version supplies 2.0.1, which the report returns as
        // modVersion because mods.toml only carries the ${file.jarVersion} placeholder.
        entries.put("META-INF/MANIFEST.MF", utf8("Manifest-Version: 1.0\r\nImplementation-Version: 2.0.1\r\n\r\n"));
        entries.put("META-INF/mods.toml", utf8("""
                modLoader="javafml"
                loaderVersion="[36,)"
                [[mods]]
                modId="legacymod"
                version="${file.jarVersion}"
                """));
        entries.put("com/example/LegacyMod.class", modClass());
        // The config lists one mixin under com.example.mixin; only the config's path is asserted,
        // not the mixin class.
        entries.put("legacymod.mixins.json", utf8("{\"package\":\"com.example.mixin\",\"mixins\":[\"M\"]}"));
        Path jar = LegacyModJars.write(dir.resolve("legacymod-2.0.1.jar"), entries);
        LegacyEngineService engine = new LegacyEngineService();

        EngineOutcome<CompatibilityReport> outcome = run(engine, jar);
        assertEquals(EngineOutcome.Status.COMPLETED, outcome.status());
        CompatibilityReport report = outcome.value().orElseThrow();
        assertEquals("legacymod", report.modId());
        assertEquals("2.0.1", report.modVersion());
        assertEquals(List.of("legacymod.mixins.json"), report.analysis().mixins().stream().map(StaticArtifact::path).toList());
        // Only the presence of LB-F003 is checked, so other findings may appear alongside it.
        assertTrue(report.findings().stream().map(Finding::code).toList().contains("LB-F003"));

        EngineOutcome<CompatibilityReport> refused = run(engine, Files.writeString(dir.resolve("readme.txt"), "text"));
        assertEquals(EngineOutcome.Status.FAILED, refused.status());
        assertEquals("INPUT_NOT_JAR", refused.error().orElseThrow().code());
    }

    private static EngineOutcome<CompatibilityReport> run(LegacyEngineService engine, Path input) throws Exception {
        // The analyse handle's completion stage is awaited for at most 60 seconds; a timeout
        // throws and fails the test.
        return engine.analyze(input).completion().toCompletableFuture().get(60, TimeUnit.SECONDS);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] modClass() {
        // With flags 0 nothing is computed, which is enough because the class has no methods, only
        // an annotation.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/example/LegacyMod", null, "java/lang/Object", null);
        AnnotationVisitor mod = writer.visitAnnotation("Lnet/minecraftforge/fml/common/Mod;", true);
        mod.visit("value", "legacymod");
        mod.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }
}
