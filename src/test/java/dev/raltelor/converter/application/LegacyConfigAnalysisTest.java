/*
 * Writes small legacy mod jars into a temporary directory and runs AnalysisService.analyze over
 * each one, checking the configuration inventory. The first test covers mixin configs found
 * directly and through the manifest's MixinConfigs header. The second turns malformed
 * configuration into findings and a PARTIAL status. The third checks the caps on values, declared
 * paths, list sizes and entry size. Helpers fold manifest lines, build a @Mod class with ASM, and
 * key or sort results so assertions do not depend on report order.
 */
package dev.raltelor.converter.application;

import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.converter.report.AnalysisStatus;
import dev.raltelor.converter.report.CompatibilityReport;
import dev.raltelor.converter.report.Finding;
import dev.raltelor.converter.report.StaticArtifact;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The configuration inventory of the analyse job, through AnalysisService as LegacyEngineService runs it. */
class LegacyConfigAnalysisTest {
    /**
     * The version is a placeholder in the first and third tests; the second test substitutes 1.0.
     */
    private static final String MODS_TOML = """
            modLoader="javafml"
            loaderVersion="[36,)"
            [[mods]]
            modId="examplemod"
            version="${file.jarVersion}"
            displayName="Example Mod"
            [[dependencies.examplemod]]
            modId="minecraft"
            mandatory=true
            versionRange="[1.16.5]"
            ordering="NONE"
            side="BOTH"
            """;

    /**
     * JUnit gives each test a fresh directory, so jar names never collide across tests.
     */
    @TempDir
    Path dir;

    @Test
    void readsManifestDeclaredMixinsWithoutFakePackagesOrMultiRelease() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Two configs in one comma-separated header; the second exists only through this header.
        entries.put("META-INF/MANIFEST.MF", manifest("Implementation-Version: 1.2.3",
                "MixinConfigs: examplemod.mixins.json, extra-config.json"));
        entries.put("META-INF/mods.toml", utf8(MODS_TOML));
        entries.put("com/example/ExampleMod.class", modClass());
        // Two mixins plus one client entry give the three declarations asserted below, with the
        // mixin list reported sorted.
        entries.put("examplemod.mixins.json", utf8("""
                {"package":"com.example.mixin","required":true,"compatibilityLevel":"JAVA_8",
                 "mixins":["B","A"],"client":["C"],"refmap":"examplemod.refmap.json"}"""));
        entries.put("extra-config.json", utf8("{\"package\":\"com.example.extra\",\"server\":[\"X\"]}"));
        // A versioned entry without the manifest attribute is not a multi-release jar.
        entries.put("META-INF/versions/9/com/example/Extra.class", modClass());

        CompatibilityReport report = new AnalysisService().analyze(jar("example-1.2.3.jar", entries));

        assertEquals("1.2.3", report.modVersion());
        assertEquals(AnalysisStatus.COMPLETE, report.assessment().analysisStatus());
        Map<String, StaticArtifact> mixins = byPath(report.analysis().mixins());
        // byPath collects into a TreeMap, so the keys come back in alphabetical order.
        assertEquals(List.of("examplemod.mixins.json", "extra-config.json"), List.copyOf(mixins.keySet()));
        StaticArtifact main = mixins.get("examplemod.mixins.json");
        assertTrue(main.parsed() && !main.partial());
        assertEquals(3, main.declarationCount());
        assertEquals(List.of("A", "B"), main.attributes().get("mixins"));
        // The boolean required flag is reported as the string "true".
        assertEquals(List.of("true"), main.attributes().get("required"));
        // Found only through the manifest's MixinConfigs, in the second pass.
        assertEquals(List.of("X"), mixins.get("extra-config.json").attributes().get("server"));
        assertTrue(codes(report).contains("LB-F003"));
        // The marker counts each of the two configuration files once.
        assertEquals(2, report.markers().stream().filter(m -> m.id().equals("MIXIN_CONFIGURATION"))
                .findFirst().orElseThrow().occurrenceCount());
        // String[].clone() has the owner "[Ljava/lang/String;", which is no package.
        assertTrue(report.analysis().packagesUsed().stream().noneMatch(p -> p.startsWith("[")));
        // Neither the package list nor the dependency list may take the array owner for a package.
        assertTrue(report.analysis().thirdPartyDependencies().stream().noneMatch(d -> d.identifier().startsWith("[")));
        assertFalse(report.archive().multiRelease());
    }

    @Test
    void badConfigurationBecomesDiagnosticsAndPartialAnalysis() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("META-INF/MANIFEST.MF", manifest("MixinConfigs: absent.json"));
        entries.put("META-INF/mods.toml", utf8(MODS_TOML.replace("${file.jarVersion}", "1.0")));
        // The trailing comma makes this invalid JSON, giving an LB-C001 error and an unparsed
        // artifact.
        entries.put("broken.mixins.json", utf8("{\"mixins\":[\"A\",]}"));
        // The wrongly typed values give two LB-C002 warnings with this path as evidence, while the
        // file still counts as parsed but partial.
        entries.put("typed.mixins.json", utf8("{\"package\":7,\"mixins\":[\"A\",1],\"plugin\":null}"));
        // A lone 0xE9 byte is not valid UTF-8, so this file fails like the broken JSON one.
        entries.put("latin.mixins.json", new byte[] {'{', '"', (byte) 0xE9, '"', ':', '1', '}'});
        // Comments and the blank line are dropped and runs of spaces collapse; the unrecognised
        // line is still kept, giving three rules.
        entries.put("META-INF/accesstransformer.cfg", utf8("""
                # comment
                public   net.minecraft.block.Block field_1   # trailing comment
                public-f net.minecraft.item.Item func_2(I)V

                this is not a rule at all
                """));
        // The non-string value keeps only its key, "two", and marks the coremods artifact partial
        // with an LB-C008 warning.
        entries.put("META-INF/coremods.json", utf8("{\"one\":\"scripts/one.js\",\"two\":3}"));

        CompatibilityReport report = new AnalysisService().analyze(jar("bad.jar", entries));

        assertEquals(AnalysisStatus.PARTIAL, report.assessment().analysisStatus());
        // Groups configuration findings by "code/severity", keeping each finding's first evidence
        // item.
        Map<String, List<String>> findings = report.findings().stream().filter(f -> f.category().equals("configuration"))
                .collect(Collectors.groupingBy(f -> f.code() + "/" + f.severity(),
                        Collectors.mapping(f -> f.evidence().get(0), Collectors.toList())));
        // Lists are sorted first because evidence order within a group is not part of the
        // contract.
        assertEquals(Map.of(
                "LB-C001/ERROR", List.of("broken.mixins.json", "latin.mixins.json"),
                "LB-C002/WARNING", List.of("typed.mixins.json", "typed.mixins.json"),
                "LB-C003/ERROR", List.of("absent.json"),
                "LB-C008/WARNING", List.of("META-INF/coremods.json")), sorted(findings));
        Map<String, StaticArtifact> mixins = byPath(report.analysis().mixins());
        assertFalse(mixins.get("broken.mixins.json").parsed());
        assertTrue(mixins.get("typed.mixins.json").parsed() && mixins.get("typed.mixins.json").partial());
        assertEquals(2, mixins.get("typed.mixins.json").declarationCount());
        // A declared but missing config still yields an artifact, neither parsed nor complete,
        // plus an LB-C003 error.
        assertTrue(mixins.get("absent.json").partial() && !mixins.get("absent.json").parsed());
        StaticArtifact at = report.analysis().accessTransformers().get(0);
        assertEquals(3, at.declarationCount());
        assertEquals(List.of("public net.minecraft.block.Block field_1",
                "public-f net.minecraft.item.Item func_2(I)V", "this is not a rule at all"), at.attributes().get("rules"));
        StaticArtifact coremods = report.analysis().coremods().get(0);
        assertTrue(coremods.partial());
        assertEquals(List.of("one=scripts/one.js", "two"), coremods.attributes().get("declarations"));
        assertTrue(codes(report).containsAll(List.of("LB-F002", "LB-F003", "LB-F004")));
    }

    @Test
    void configurationIsBoundedAsTheCallersAsk() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // 300 declared names, m000.json through m299.json, none of which exists in the jar.
        String declared = IntStream.range(0, 300).mapToObj(i -> String.format("m%03d.json", i))
                .collect(Collectors.joining(","));
        // 5000 characters are cut to 4096 in the reported attributes.
        entries.put("META-INF/MANIFEST.MF", manifest("Implementation-Title: " + "t".repeat(5000),
                "MixinConfigs: " + declared));
        entries.put("META-INF/mods.toml", utf8(MODS_TOML));
        // 40 names plus the one client entry give the 41 declarations asserted below, while only
        // 16 mixin names are kept.
        String names = IntStream.range(0, 40).mapToObj(i -> "\"M" + (char) ('A' + i % 26) + i + "\"")
                .collect(Collectors.joining(","));
        entries.put("big.mixins.json", utf8("{\"mixins\":[" + names + "],\"client\":[\"C\"]}"));

        CompatibilityReport report = new AnalysisService().analyze(jar("bounded.jar", entries));

        var manifest = report.analysis().manifest();
        assertEquals(4096, manifest.attributes().get("Implementation-Title").length());
        assertTrue(manifest.valuesTruncated());
        // Declared paths stop at 256 (m000..m255), with a warning; each missing one is an error.
        assertTrue(codes(report).contains("LB-C004"));
        // Only the first 256 declared paths are followed, and each missing one adds one error.
        assertEquals(256, report.findings().stream().filter(f -> f.code().equals("LB-C003")).count());
        Map<String, StaticArtifact> mixins = byPath(report.analysis().mixins());
        assertTrue(mixins.containsKey("m255.json") && !mixins.containsKey("m256.json"));
        StaticArtifact big = mixins.get("big.mixins.json");
        assertEquals(41, big.declarationCount());
        assertEquals(16, big.attributes().get("mixins").size());
        assertTrue(big.truncated());

        // A configuration entry above the 1 MiB cap the analysis passes refuses the whole jar.
        entries.put("big.mixins.json", utf8("{\"mixins\":[\"" + "x".repeat(1 << 20) + "\"]}"));
        assertEquals("ENTRY_SIZE_LIMIT", assertThrows(InputRejectedException.class,
                () -> new AnalysisService().analyze(jar("huge.jar", entries))).reasonCode());
    }

    private static Map<String, List<String>> sorted(Map<String, List<String>> findings) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        // Map.equals ignores order, so only the lists need sorting.
        findings.forEach((key, value) -> result.put(key, value.stream().sorted().toList()));
        return result;
    }

    private static List<String> codes(CompatibilityReport report) {
        return report.findings().stream().map(Finding::code).toList();
    }

    private static Map<String, StaticArtifact> byPath(List<StaticArtifact> artifacts) {
        // On a duplicate path the first artifact is kept.
        return artifacts.stream().collect(Collectors.toMap(StaticArtifact::path, Function.identity(),
                (a, b) -> a, java.util.TreeMap::new));
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] manifest(String... lines) {
        // Manifest lines end in CRLF, and the final blank line ends the main section.
        StringBuilder text = new StringBuilder("Manifest-Version: 1.0\r\n");
        for (String line : lines) {
            // Manifest lines hold at most 72 bytes; longer ones continue after a leading space.
            for (int start = 0; start < line.length(); start += 70) {
                text.append(start == 0 ? "" : " ").append(line, start, Math.min(line.length(), start + 70)).append("\r\n");
            }
        }
        return utf8(text.append("\r\n").toString());
    }

    /** A @Mod("examplemod") class whose one method calls String[].clone(). */
    private static byte[] modClass() {
        // Flag 0 computes no frames or maxima, so visitMaxs gives stack 1 and one local (the
        // argument) by hand; Java 8 straight-line code needs no frames.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/example/ExampleMod", null, "java/lang/Object", null);
        AnnotationVisitor mod = writer.visitAnnotation("Lnet/minecraftforge/fml/common/Mod;", true);
        mod.visit("value", "examplemod");
        mod.visitEnd();
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "copy",
                "([Ljava/lang/String;)[Ljava/lang/String;", null, null);
        method.visitCode();
        method.visitVarInsn(Opcodes.ALOAD, 0);
        // The owner is an array descriptor, the case the package assertions of the first test
        // exercise.
        method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "[Ljava/lang/String;", "clone", "()Ljava/lang/Object;", false);
        method.visitTypeInsn(Opcodes.CHECKCAST, "[Ljava/lang/String;");
        method.visitInsn(Opcodes.ARETURN);
        method.visitMaxs(1, 1);
        method.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    private Path jar(String name, Map<String, byte[]> entries) throws IOException {
        // Written under the per-test directory with the given entries in map order.
        return LegacyModJars.write(dir.resolve(name), entries);
    }
}
