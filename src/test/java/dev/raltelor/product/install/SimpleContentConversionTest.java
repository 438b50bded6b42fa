/*
 * Runs a legacy mod jar through the engine's convert job and checks the staged jar against the
 * installer's validator, an exact entry list and the runtime's plan reader. The source entries
 * from LegacyModJars are written to a temporary jar and converted with the built-in simple-content
 * mapping and the input's own hash. The output is then scanned with SafeJarReader into a captured
 * archive. Copied asset and data entries must match the source bytes exactly, and the generated
 * metadata, tag, plan and class entries must all be present with nothing extra.
 */
package dev.raltelor.product.install;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.conversion.ConversionResult;
import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.converter.conversion.SimpleContentConverter;
import dev.raltelor.converter.service.ConversionRequest;
import dev.raltelor.converter.service.EngineOutcome;
import dev.raltelor.converter.service.LegacyEngineService;
import dev.raltelor.converter.service.MappingData;
import dev.raltelor.runtime.SimpleContentPlan;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine's convert job stages a jar that holds exactly what the installer and the runtime check. */
class SimpleContentConversionTest {
    @TempDir
    Path directory;

    @Test
    void convertedLegacyModPassesTheStagedArtifactCheck() throws Exception {
        Map<String, byte[]> source = LegacyModJars.simpleContent();
        Path input = LegacyModJars.write(directory.resolve("demo-1.0.0.jar"), source);
        Path output = directory.resolve("converted.jar");
        EngineOutcome<ConversionResult> outcome;
        try (LegacyEngineService engine = new LegacyEngineService()) {
            // The request carries the input's hash as an Optional, and the completion is waited on
            // for at most two minutes, so a hung job fails with a timeout instead of blocking. The
            // outcome is taken before the engine is closed by try-with-resources.
            outcome = engine.convert(new ConversionRequest(input, output, MappingData.builtinSimpleContent(),
                            Optional.of(SimpleContentConverter.hash(Files.readAllBytes(input)))))
                    .completion().toCompletableFuture().get(2, TimeUnit.MINUTES);
        }
        // The message supplier is only evaluated on failure, so the outcome's error is printed
        // only when the status is not COMPLETED.
        assertEquals(EngineOutcome.Status.COMPLETED, outcome.status(), () -> String.valueOf(outcome.error()));
        ConversionResult result = outcome.value().orElseThrow();
        assertTrue(result.converted());
        // The report is a nested map: the sha256 under "output" must equal a fresh hash of the
        // written file. That value is then reused as the expected hash for the validator.
        String sha256 = (String) ((Map<?, ?>) result.report().get("output")).get("sha256");
        assertEquals(SimpleContentConverter.hash(Files.readAllBytes(output)), sha256);
        assertTrue(result.report().get("transformationLog") instanceof Map<?, ?>);

        // Validation is checked against the hash the report published, and must yield mod id
        // "demo" and version "1.0.0".
        assertEquals(new StagedArtifactValidator.ValidatedCandidate("demo", "1.0.0"),
                StagedArtifactValidator.validate(output, sha256));
        SimpleContentConverter.CapturedArchive staged = new SimpleContentConverter.CapturedArchive();
        new SafeJarReader().scan(output, staged);
        Set<String> copied = Set.of("assets/demo/blockstates/polished_stone.json",
                "assets/demo/models/block/polished_stone.json", "assets/demo/models/item/polished_stone.json",
                "assets/demo/models/item/gem.json", "assets/demo/textures/block/polished_stone.png",
                "assets/demo/textures/item/gem.png", "assets/demo/lang/en_us.json",
                "data/demo/recipes/polished_stone.json");
        Set<String> generated = Set.of("META-INF/MANIFEST.MF", "META-INF/mods.toml", "pack.mcmeta",
                "META-INF/raltelor/demo/content.json", "META-INF/raltelor/demo/adapters.json",
                "data/minecraft/tags/blocks/mineable/pickaxe.json", "dev/raltelor/generated/demo/ConvertedMod.class");
        // Set equality makes any extra or missing staged entry fail, whatever the order of the
        // entries.
        assertEquals(union(copied, generated), staged.entries.keySet());
        // Each copied path must be byte-identical to its source entry, and the path is the failure
        // message.
        copied.forEach(path -> assertArrayEquals(source.get(path), staged.entries.get(path), path));

        SimpleContentPlan plan = SimpleContentPlan.read(
                new ByteArrayInputStream(staged.entries.get("META-INF/raltelor/demo/content.json")), "demo");
        // The plan read back from content.json lists gem with no block and the MISC tab, and
        // polished_stone tied to demo:polished_stone with BUILDING_BLOCKS. Both items stack to 64.
        assertEquals(List.of(
                new SimpleContentPlan.ItemDefinition("gem", null,
                        new SimpleContentPlan.ItemProperties(64, 0, false, "COMMON", "MISC")),
                new SimpleContentPlan.ItemDefinition("polished_stone", "demo:polished_stone",
                        new SimpleContentPlan.ItemProperties(64, 0, false, "COMMON", "BUILDING_BLOCKS"))), plan.items());
        assertEquals(List.of(new SimpleContentPlan.BlockDefinition("polished_stone",
                new SimpleContentPlan.BlockProperties("STONE", 1.5f, 6.0f, "STONE", false, false))), plan.blocks());
        // The plan declares the hum sound even though no sound file is among the copied entries.
        assertEquals(List.of(new SimpleContentPlan.SoundDefinition("hum", "demo:hum")), plan.sounds());
    }

    /**
     * Builds a sorted TreeSet of both inputs; a path present in both would appear once.
     */
    private static Set<String> union(Set<String> first, Set<String> second) {
        java.util.TreeSet<String> all = new java.util.TreeSet<>(first);
        all.addAll(second);
        return all;
    }
}
